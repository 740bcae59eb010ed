/*
 * Copies the span from start up to end of a byte array into a new array of length end minus start;
 * reversed bounds throw.
 */
package eu.evmevex.agent;

public class ByteArrays {

    public static byte[] copyRange(byte[] original, int start, int end) {
        int length = end - start;
        if (length < 0) throw new IllegalArgumentException(start + " > " + end);
        byte[] copy = new byte[length];
        System.arraycopy(original, start, copy, 0, Math.min(original.length
                - start, length));
        return copy;
    }
}
