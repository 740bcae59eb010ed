package eu.evmevex.agent;

import java.util.Iterator;
import java.util.LinkedList;

/**
 * One reference chain, from the root-side record to the leaking object's record: each record's
 * tag is the address of the next.
 */
public class ReferencePath implements Candidates {

	private final LinkedList<DumpRecord> records = new LinkedList<DumpRecord>();

	public void add(DumpRecord record) {
		records.add(record);
	}

	public boolean isEmpty() {
		return records.isEmpty();
	}

	public int size() {
		return records.size();
	}

	public boolean contains(long address) {
		for (DumpRecord record : records) {
			if (record.address == address) {
				return true;
			}
		}
		return false;
	}

	/**
	 * The record of the leaking object: the first record flagged as leak, else the last one.
	 */
	public DumpRecord first() {
		for (DumpRecord record : records) {
			if (record.leak) {
				return record;
			}
		}
		return records.getLast();
	}

	public Iterator<DumpRecord> iterator() {
		return records.iterator();
	}

	@Override
	public String toString() {
		return records.toString();
	}
}
