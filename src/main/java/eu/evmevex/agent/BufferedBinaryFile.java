/*
 * A BinaryStream over a RandomAccessFile that reads and writes through one in-memory window of the
 * file. bufferStart is the file offset of buffer[0], bufferPos is the cursor inside the window and
 * bufferLength counts its valid bytes. Writes mark the window dirty, and it is written back before
 * the window moves, in getFileLength and in finalize. Values are big-endian; subclasses change the
 * byte order and reuse refillIfNeeded, reserveBytes and updateLength.
 */
package eu.evmevex.agent;

import java.io.IOException;
import java.io.RandomAccessFile;

public class BufferedBinaryFile implements BinaryStream {

    public final static int BUFFER_SIZE_KB = 1024;
    byte[] buffer;
    int bufferLength = 0;
    int bufferPos = 0;
    long bufferStart = 0;
    boolean dirty = false;
    RandomAccessFile file;


    public BufferedBinaryFile(RandomAccessFile file) {
        this(file, 1);
    }

    public BufferedBinaryFile(RandomAccessFile file, int bufferSizeKb) {
        this.file = file;
        // Both fields are still 0 here, so this yields 0; fill then resets bufferStart to the
        // file's current pointer.
        bufferStart = getPosition();
        bufferLength = bufferSizeKb * 1024;
        buffer = new byte[bufferLength];
        fill();
    }

    @Override
    public int readInt() {
        refillIfNeeded();

        return ((buffer[bufferPos++] << 24) & 0xff000000) +
                ((buffer[bufferPos++] << 16) & 0xff0000) +
                ((buffer[bufferPos++] << 8) & 0x00ff00) +
                ((buffer[bufferPos++] << 0) & 0x0000ff);
    }

    @Override
    public long readLong() {
        return ((long) readInt() << 32) + (readInt() & 0xFFFFFFFFL);
    }

    @Override
    public void seek(long pos) throws IOException {
        // A target inside the window only moves the cursor. Example with a 1024-byte buffer at
        // bufferStart 4096: seek(4100) sets bufferPos to 4, while seek(5120) flushes and reloads
        // from 5120.
        if (pos >= bufferStart && pos < bufferStart + buffer.length) {
            bufferPos = (int) (pos - bufferStart);
        } else {
            // outside the current buffer: flush it and refill from the new position
            flushBuffer();
            bufferStart = pos;
            file.seek(pos);
            fill();
        }
    }

    @Override
    public long getPosition() {
        return bufferStart + bufferPos;
    }


    protected void refillIfNeeded() {
        if (bufferPos == buffer.length) {
            fill();
        }
    }

    private void fill() {
        try {
            // Dirty bytes must go to their own offset before bufferStart changes.
            flushBuffer();
            bufferStart = this.file.getFilePointer();
            // read returns the number of bytes read, which is fewer than the buffer size near the
            // end of the file and -1 at the end.
            bufferLength = file.read(buffer);
            bufferPos = 0;
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public void writeInt(int v) {
        // When fewer than 4 bytes remain in the window, it is moved to the file pointer so the
        // value fits.
        reserveBytes(4);
        dirty = true;
        buffer[bufferPos++] = (byte) ((v >>> 24) & 0xFF);
        buffer[bufferPos++] = (byte) ((v >>> 16) & 0xFF);
        buffer[bufferPos++] = (byte) ((v >>> 8) & 0xFF);
        buffer[bufferPos++] = (byte) ((v >>> 0) & 0xFF);
        updateLength();
    }

    @Override
    public void writeLong(long v) {
        reserveBytes(8);
        dirty = true;
        buffer[bufferPos++] = (byte) ((int) (v >>> 56) & 0xFF);
        buffer[bufferPos++] = (byte) ((int) (v >>> 48) & 0xFF);
        buffer[bufferPos++] = (byte) ((int) (v >>> 40) & 0xFF);
        buffer[bufferPos++] = (byte) ((int) (v >>> 32) & 0xFF);
        buffer[bufferPos++] = (byte) ((int) (v >>> 24) & 0xFF);
        buffer[bufferPos++] = (byte) ((int) (v >>> 16) & 0xFF);
        buffer[bufferPos++] = (byte) ((int) (v >>> 8) & 0xFF);
        buffer[bufferPos++] = (byte) ((int) (v >>> 0) & 0xFF);
        updateLength();
    }

    protected void reserveBytes(int count) {
        if (buffer.length - bufferPos < count) {
            fill();
        }
    }

    private void flushBuffer() {
        if (dirty) {
            try {
                // The file pointer has moved past the window after fill's read, so it is
                // repositioned to the window start before writing.
                file.seek(bufferStart);
                file.write(buffer, 0, bufferLength);
                dirty = false;
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }
    }

    @Override
    protected void finalize() {
        // Writes back pending changes if the object is garbage-collected before they were flushed.
        flushBuffer();
    }

    /**
     * Returns the length of this file.
     *
     * @return the length of this file, measured in bytes.
     * @throws IOException if an I/O error occurs
     */
    public long getFileLength() throws IOException {
        // Flushes first so that the reported length includes buffered writes.
        flushBuffer();
        return file.length();
    }

    protected void updateLength(){
        // Grows the valid length to cover bytes written past it, but only in a window that is not
        // full. Example: a window that read 100 bytes gets a writeInt at cursor 100; bufferLength
        // becomes 104, so flushBuffer writes all of them.
        if (bufferLength < buffer.length && bufferLength < bufferPos) bufferLength = bufferPos;
    }
}
