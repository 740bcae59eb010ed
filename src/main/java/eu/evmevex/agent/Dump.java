/*
 * Read access to a set of dump records that can be iterated in order or queried by tag, type or
 * index, with a source path and a close step.
 */
package eu.evmevex.agent;

import java.util.List;

public interface Dump extends Iterable<DumpRecord> {

	public List<DumpRecord> getRecordsByTag(long tag);

	public List<DumpRecord> getRecordsOfType(int type);

	public void close();

	public DumpRecord getRecord(int idx);

	public String getPath();

	long getRecordCount();
}
