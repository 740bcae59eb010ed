/*
 * Read-only view of dump records, addressable by address.
 */
package eu.evmevex.agent;

public interface Candidates extends Iterable<DumpRecord> {
	public boolean isEmpty();
	public int size();
	public boolean contains(long address);
	
	public DumpRecord first();
}
