/*
 * A mutable instance count that can be cloned and stored in data streams as one four-byte int.
 */
package eu.evmevex.agent;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * A count of live instances.
 */
public class Bin implements Cloneable {

	private int count;

	public Bin(int count) {
		this.count = count;
	}

	public Bin(DataInputStream in) throws IOException {
		this(in.readInt());
	}

	public void write(DataOutputStream out) throws IOException {
		out.writeInt(count);
	}

	public int count() {
		return count;
	}

	/**
	 * Accepts negative deltas too; nothing here stops the count going below zero.
	 */
	public void add(int delta) {
		count += delta;
	}

	@Override
	public Object clone() {
		// Returns a fresh Bin, so changes to the copy leave this one alone.
		return new Bin(count);
	}

	@Override
	public String toString() {
		return String.valueOf(count);
	}
}
