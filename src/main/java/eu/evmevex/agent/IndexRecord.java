/*
 * Immutable pair of a start position and a record count describing one run of dump records.
 */
package eu.evmevex.agent;

public class IndexRecord {

	public final int offset;

	public final int count;

	public IndexRecord(int offset, int count) {
		this.offset = offset;
		this.count = count;
	}

}
