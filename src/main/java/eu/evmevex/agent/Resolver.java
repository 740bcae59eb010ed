package eu.evmevex.agent;

import java.util.Collection;
import java.util.List;

/**
 * Turns a list of allocation ids into a collection of paths; setDump gives it the dump to read.
 */
public interface Resolver {
	public void setDump(Dump dump);
	
	public Collection resolve(List<Integer> allocationIds);
}
