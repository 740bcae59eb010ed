/*
 * A BufferedBinaryFile that stores values least significant byte first, reusing the parent's
 * window, flushing and length tracking. Only the encoding in the four read and write methods
 * differs. The constructor takes the buffer size in kilobytes first, the reverse of the parent's
 * argument order.
 */
package eu.evmevex.agent;

import java.io.RandomAccessFile;

public class LittleEndianBufferedFile extends BufferedBinaryFile {

    public LittleEndianBufferedFile(int bufferSize, RandomAccessFile file) {
        super(file, bufferSize);
    }

    @Override
    public int readInt() {
        refillIfNeeded();

        byte b1 = buffer[bufferPos++];
        byte b2 = buffer[bufferPos++];
        byte b3 = buffer[bufferPos++];
        byte b4 = buffer[bufferPos++];

        // Example: bytes FF 01 00 00 give b1 = 0xFF, masked to 255, plus b2 = 1 shifted to 256,
        // for 511.
        return ((b4 << 24) & 0xff000000) +
                ((b3 << 16) & 0xff0000) +
                ((b2 << 8) & 0x00ff00) +
                ((b1 << 0) & 0x0000ff);
    }

    @Override
    public long readLong() {
        // Java evaluates the left operand first, so the first int read is the low word; both words
        // are masked to unsigned before being combined.
        return (readInt() & 0xFFFFFFFFL) + ((readInt() & 0xFFFFFFFFL) << 32);
    }

    @Override
    public void writeInt(int v) {
        reserveBytes(4);
        dirty = true;
        buffer[bufferPos++] = (byte) ((v >>> 0) & 0xFF);
        buffer[bufferPos++] = (byte) ((v >>> 8) & 0xFF);
        buffer[bufferPos++] = (byte) ((v >>> 16) & 0xFF);
        buffer[bufferPos++] = (byte) ((v >>> 24) & 0xFF);
        updateLength();
    }

    @Override
    public void writeLong(long v) {
        reserveBytes(8);
        dirty = true;
        // Writes the lowest byte first, the mirror of readLong.
        buffer[bufferPos++] = (byte) ((int) (v >>> 0) & 0xFF);
        buffer[bufferPos++] = (byte) ((int) (v >>> 8) & 0xFF);
        buffer[bufferPos++] = (byte) ((int) (v >>> 16) & 0xFF);
        buffer[bufferPos++] = (byte) ((int) (v >>> 24) & 0xFF);
        buffer[bufferPos++] = (byte) ((int) (v >>> 32) & 0xFF);
        buffer[bufferPos++] = (byte) ((int) (v >>> 40) & 0xFF);
        buffer[bufferPos++] = (byte) ((int) (v >>> 48) & 0xFF);
        buffer[bufferPos++] = (byte) ((int) (v >>> 56) & 0xFF);
        updateLength();
    }

}
