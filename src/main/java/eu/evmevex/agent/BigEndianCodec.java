/*
 * Static helpers that read and write 32- and 64-bit values most significant byte first at an
 * offset in a byte array. The write methods return the offset just past the last byte written, so
 * calls can be chained; the read methods do not report an advanced offset.
 */
package eu.evmevex.agent;

public class BigEndianCodec {
    public static int readInt(byte[] buffer, int bufferPos) {
        // Each byte is sign-extended when shifted, and the mask keeps only its 8 bits; for
        // example, bytes 00 00 01 FF give 256 + 255 = 511, whereas an unmasked FF would contribute
        // -1.
        return ((buffer[bufferPos++] << 24) & 0xff000000) +
                ((buffer[bufferPos++] << 16) & 0xff0000) +
                ((buffer[bufferPos++] << 8) & 0x00ff00) +
                ((buffer[bufferPos++] << 0) & 0x0000ff);
    }

    public static long readLong(byte[] buffer, int bufferPos) {
        // The low word is masked to unsigned so that a negative low int does not subtract from the
        // high word.
        return ((long) readInt(buffer, bufferPos) << 32) + (readInt(buffer, bufferPos + 4) & 0xFFFFFFFFL);
    }


    public static int writeInt(int v, byte[] buffer, int bufferPos) {

        buffer[bufferPos++] = (byte) ((v >>> 24) & 0xFF);
        buffer[bufferPos++] = (byte) ((v >>> 16) & 0xFF);
        buffer[bufferPos++] = (byte) ((v >>> 8) & 0xFF);
        buffer[bufferPos++] = (byte) ((v >>> 0) & 0xFF);
        return bufferPos;
    }

    public static int writeLong(long v, byte[] buffer, int bufferPos) {
        buffer[bufferPos++] = (byte) ((int) (v >>> 56) & 0xFF);
        buffer[bufferPos++] = (byte) ((int) (v >>> 48) & 0xFF);
        buffer[bufferPos++] = (byte) ((int) (v >>> 40) & 0xFF);
        buffer[bufferPos++] = (byte) ((int) (v >>> 32) & 0xFF);
        buffer[bufferPos++] = (byte) ((int) (v >>> 24) & 0xFF);
        buffer[bufferPos++] = (byte) ((int) (v >>> 16) & 0xFF);
        buffer[bufferPos++] = (byte) ((int) (v >>> 8) & 0xFF);
        buffer[bufferPos++] = (byte) ((int) (v >>> 0) & 0xFF);
        return bufferPos;
    }
}
