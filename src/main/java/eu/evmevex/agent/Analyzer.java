package eu.evmevex.agent;

import java.io.File;
import java.util.List;

/**
 * Finds leak candidates in a statistics snapshot or a stats file.
 */
public interface Analyzer {
	List analyze(File file);

	List findLeakCandidates(StatSnapshot snapshot);
}
