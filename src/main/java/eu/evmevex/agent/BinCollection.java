package eu.evmevex.agent;

import java.util.Collection;

/**
 * Values keyed by int.
 */
public interface BinCollection {
	void put(int key, Object value);

	Object get(int key);

	void remove(int key);

	int size();

	int[] keys();

	Collection values();

	/**
	 * Visits the entries in key order until the visitor returns false.
	 */
	void forEach(BinVisitor visitor);

	/**
	 * Like forEach; true when the visitor stopped the visit.
	 */
	boolean accept(BinVisitor visitor);
}
