package eu.evmevex.agent;

import java.util.TreeSet;

/**
 * A set of ints in ascending order.
 */
public class TagSet {

	protected final TreeSet<Integer> tags = new TreeSet<Integer>();

	public synchronized void add(int tag) {
		tags.add(tag);
	}

	public synchronized int size() {
		return tags.size();
	}

	public synchronized int[] toArray() {
		int[] result = new int[tags.size()];
		int i = 0;
		for (Integer tag : tags) {
			result[i++] = tag;
		}
		return result;
	}

	/**
	 * Visits the ints until the visitor returns false.
	 */
	public void forEach(IndexVisitor visitor) {
		for (int tag : toArray()) {
			if (!visitor.visit(tag)) {
				return;
			}
		}
	}
}
