package eu.evmevex.agent;

import java.io.IOException;
import java.util.List;

/**
 * Finds the reference paths of the target allocations in a dump and hands them on.
 */
public interface DumpRunner {
	void run(List targets) throws IOException;
}
