/*
 * Wraps either a DataInputStream or a DataOutputStream, chosen at construction. Each IOException
 * becomes an UncheckedIOException, so DumpCodec can read and write records without checked
 * exceptions.
 */
package eu.evmevex.agent;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;

/**
 * Reads or writes the values of the paths format over one data stream.
 */
public class CodecStream {

	private final DataInputStream in;
	private final DataOutputStream out;

	public CodecStream(DataInputStream in) {
		this.in = in;
		// A stream built for reading has no output, so its write methods throw a
		// NullPointerException; the same holds for the read methods of a stream built for writing.
		this.out = null;
	}

	public CodecStream(DataOutputStream out) {
		this.in = null;
		this.out = out;
	}

	public void writeInt(int value) {
		try {
			out.writeInt(value);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	public void writeLong(long value) {
		try {
			out.writeLong(value);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	public void writeBoolean(boolean value) {
		try {
			out.writeBoolean(value);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/**
	 * Reading past the end raises an EOFException, which reaches the caller wrapped as an
	 * UncheckedIOException.
	 */
	public int readInt() {
		try {
			return in.readInt();
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	public long readLong() {
		try {
			return in.readLong();
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	public boolean readBoolean() {
		try {
			return in.readBoolean();
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}
}
