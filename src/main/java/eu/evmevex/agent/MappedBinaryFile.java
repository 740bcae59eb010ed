package eu.evmevex.agent;

import eu.evmevex.agent.log.Logger;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.UncheckedIOException;
import java.nio.ByteOrder;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;

/**
 * Read-only little-endian view of a whole file through memory mapping. Writes throw
 * UnsupportedOperationException.
 */
public class MappedBinaryFile implements BinaryStream {
    // One buffer cannot be more than 2 gb => 512m ints
    MappedByteBuffer buffer;
    Logger logger = Logger.getLogger(MappedBinaryFile.class);

    public MappedBinaryFile(File file) {
        // The mapping stays valid after the channel and its file are closed. If opening or mapping
        // fails, the constructor throws UncheckedIOException.
        try (FileChannel channel = new RandomAccessFile(file, "r").getChannel()) {
            buffer = channel.map(FileChannel.MapMode.READ_ONLY, 0, file.length());
            buffer.order(ByteOrder.LITTLE_ENDIAN);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Override
    public int readInt() {
        return buffer.getInt();
    }

    @Override
    public long readLong() {
        return buffer.getLong();
    }

    @Override
    public void seek(long position) {
        // The int cast is sound because a single mapping is below 2 GB.
        buffer.position((int) position);
    }

    @Override
    public void writeInt(int i) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void writeLong(long l) {
        throw new UnsupportedOperationException();
    }

    @Override
    public long getPosition() {
        return buffer.position();
    }
}
