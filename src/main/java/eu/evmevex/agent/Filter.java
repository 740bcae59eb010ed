package eu.evmevex.agent;

import java.io.File;
import java.io.IOException;

/**
 * Rules for path finding: which records are roots or excluded, and which allocations may be
 * targets.
 */
public interface Filter {
	boolean isRoot(DumpRecord record);

	boolean isExcluded(DumpRecord record);

	boolean accepts(int allocationId);

	boolean accepts(DumpRecord record);

	void load();

	void dump(File file) throws IOException;

	void prepare();
}
