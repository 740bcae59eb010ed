package eu.evmevex.agent;

/**
 * Open-addressed, fixed-size LRU cache that assigns short ids to objects and
 * maps the ids back to the objects.
 * <p>
 * Note that clear(), and assignId() when it has to rehash, drop all mappings,
 * so ids returned earlier are no longer valid after them.
 */

public class ShortKeyCache {

	private static final Object REMOVED_VALUE = new Object();
	private static final short REMOVED_KEY = -2;
	/**
	 * Marks an empty slot and a missing head or tail
	 */
	private static final short EMPTY_KEY = -1;
	private static final int INITIAL_PROBE = 2;

	private final int capacity;
	private final int tableSize;
	private final int rehashThreshold;
	private final Object[] values;
	private final short[] next;
	private final short[] prev;
	private final short[] keys;
	private final short[] buckets;

	private int size;
	private int occupied;
	private short tail;
	private short head;

	public ShortKeyCache() {
		this(1024);
	}

	/**
	 * @param capacity
	 *            how many items can this cache store at a time before old
	 *            entries are removed LRU-style.
	 */
	public ShortKeyCache(int capacity) {
		this.capacity = capacity;
		this.tableSize = capacity * 2 * 2 + 3;
		this.rehashThreshold = tableSize / 2;
		if (tableSize > Short.MAX_VALUE) {
			throw new IllegalArgumentException("cache size too large");
		}
		this.values = new Object[tableSize];
		this.next = new short[tableSize];
		this.prev = new short[tableSize];
		this.keys = new short[tableSize];
		this.buckets = new short[tableSize];
		clear();
	}

	private static void fillObjects(Object[] array, Object fillValue) {
		for (int i = 0; i < array.length; i++) {
			array[i] = fillValue;
		}
	}

	private static void fillShorts(short[] array, short fillValue) {
		for (int i = 0; i < array.length; i++) {
			array[i] = fillValue;
		}
	}

	/** Clear any ids assigned by this cache */
	final public void clear() {
		occupied = 0;
		size = 0;
		head = EMPTY_KEY;
		tail = EMPTY_KEY;
		fillObjects(values, null);
		fillShorts(keys, EMPTY_KEY);
		fillShorts(buckets, EMPTY_KEY);
	}

	final public short assignId(Object item) {
		int codeHash = item.hashCode();
		int hash = codeHash & 0x7fffffff;
		int idx = hash % tableSize;
		int startIdx = idx;
		int j = 1;
		int sign = 1;

		// 1) Find an item or insertion slot for it
		int usableFree = -1;
		Object value;
		while ((value = values[idx]) != null) {
			if (value == REMOVED_VALUE) {
				if (usableFree == -1) {
					usableFree = idx;
				}
			} else if (value.equals(item)) { // check code equality
				// Move this guy to end of queue
				short itemId = keys[idx];
				if (idx == tail) {
					// Special case, already last item
					return itemId;
				}

				// Not the last, have to reposition
				if (head == idx) {
					head = next[head];
				} else {
					short heir = next[idx];
					short parent = prev[idx];
					next[parent] = heir;
					prev[heir] = parent;
				}
				// Insert at tail
				prev[idx] = tail;
				next[tail] = (short) idx;
				tail = (short) idx;

				return itemId;
			}
			idx = Math.abs((startIdx + (sign == 1 ? 1 : -1) * j * j)
					% tableSize);
			j += (sign == 1 ? 0 : 1);
			sign = (sign == 1 ? 0 : 1);
		}

		// Reuse the first removed slot, if any
		if (usableFree != -1) {
			idx = usableFree;
		} else {
			// Check for occupancy so we dont bloat the hash
			if (occupied == rehashThreshold) {
				// Too many used slots, start over
				clear();
				return assignId(item);
			}
			occupied++;
		}

		// 2) Evict the least recently used entry when full
		int entrySlot = idx;
		if (size == capacity) {
			// Remove LRU
			values[head] = REMOVED_VALUE;
			keys[head] = REMOVED_KEY;
			head = next[head];
		} else {
			// Map not full
			if (size == 0) {
				head = (short) entrySlot;
			}
			size += 1;
		}

		// 3) Pick a slot for the key
		int key = hash & 0x7fff;
		while (true) {
			// Check map state
			idx = key % tableSize;
			startIdx = idx;
			j = 1;
			sign = 1;
			usableFree = -1;
			short keySlot;
			while ((keySlot = buckets[idx]) != EMPTY_KEY) {
				short curKey = keys[keySlot];
				if (curKey == REMOVED_KEY) {
					if (usableFree == -1) {
						usableFree = idx;
					}
				} else if (curKey == key) {
					break;
				}
				idx = Math.abs((startIdx + (sign == 1 ? 1 : -1) * j * j)
						% tableSize);
				j += (sign == 1 ? 0 : 1);
				sign = (sign == 1 ? 0 : 1);
			}

			if (keySlot != EMPTY_KEY) {
				key++;
				continue; // Existing clash, find another
			}
			if (usableFree != -1) {
				idx = usableFree;
			}
			break;
		}

		// 4) Write values to slot
		values[entrySlot] = item;
		buckets[idx] = (short) entrySlot;
		keys[entrySlot] = (short) key;

		// 5) Insert at tail
		if (tail != EMPTY_KEY) {
			prev[entrySlot] = tail;
			next[tail] = (short) entrySlot;
		}
		tail = (short) entrySlot;

		return (short) key;
	}

	/**
	 * @param key
	 *            an assigned key from assignId()
	 * @return the object with that key, or null if there is none
	 */
	public Object valueFor(short key) {
		int idx = key % tableSize;
		int startIdx = idx;
		int j = 1;
		int sign = 1;
		short itemSlot;
		while ((itemSlot = buckets[idx]) != EMPTY_KEY) {
			if (keys[itemSlot] == key) {
				return values[itemSlot];
			}
			idx = Math.abs((startIdx + (sign == 1 ? 1 : -1) * j * j)
					% tableSize);
			j += (sign == 1 ? 0 : 1);
			sign = (sign == 1 ? 0 : 1);
		}

		return null;
	}
}
