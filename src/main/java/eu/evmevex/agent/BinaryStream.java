/*
 * Positioned reader and writer of int and long values; positions are byte offsets.
 */
package eu.evmevex.agent;

import java.io.IOException;

public interface BinaryStream {
    int readInt();

    long readLong();

    void seek(long position) throws IOException;

    void writeInt(int i);

    void writeLong(long l);

    long getPosition();
}
