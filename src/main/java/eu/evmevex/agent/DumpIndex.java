/*
 * Finds the runs of dump records for a tag or a type, with a close step.
 */
package eu.evmevex.agent;

import java.util.List;

public interface DumpIndex {
	public IndexRecord lookupIndex(long tag);
	
	public List<IndexRecord> getIndexesByType(int type);

	public void close();
}
