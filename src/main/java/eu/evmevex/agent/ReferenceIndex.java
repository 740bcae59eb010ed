/*
 * Keeps int-keyed values in a TreeMap, so keys(), values() and accept always walk them in
 * ascending key order. Every access to the map holds the instance lock. The methods that hand out
 * contents return copies, so callers can iterate without holding the lock.
 */
package eu.evmevex.agent;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.TreeMap;

/**
 * A BinCollection in key order.
 */
public class ReferenceIndex implements BinCollection {

	private final Map<Integer, Object> entries = new TreeMap<Integer, Object>();

	public ReferenceIndex() {
	}

	public ReferenceIndex(int capacity) {
	}

	public synchronized void put(int key, Object value) {
		entries.put(key, value);
	}

	public synchronized Object get(int key) {
		return entries.get(key);
	}

	public synchronized void remove(int key) {
		entries.remove(key);
	}

	public synchronized int size() {
		return entries.size();
	}

	public synchronized int[] keys() {
		int[] keys = new int[entries.size()];
		int i = 0;
		for (Integer key : entries.keySet()) {
			keys[i++] = key;
		}
		return keys;
	}

	public synchronized Collection values() {
		return new ArrayList<Object>(entries.values());
	}

	public void forEach(BinVisitor visitor) {
		accept(visitor);
	}

	public boolean accept(BinVisitor visitor) {
		// The entries are copied under the lock and visited outside it, so a visitor that calls
		// put or remove on this index does not break the iteration; it still sees the entries as
		// they stood at the copy.
		ArrayList<Map.Entry<Integer, Object>> copy;
		synchronized (this) {
			copy = new ArrayList<Map.Entry<Integer, Object>>(entries.entrySet());
		}
		for (Map.Entry<Integer, Object> e : copy) {
			// Returns true as soon as a visitor answers false, and false once every entry was
			// visited, which includes an empty index.
			if (!visitor.visit(e.getKey(), e.getValue())) {
				return true;
			}
		}
		return false;
	}
}
