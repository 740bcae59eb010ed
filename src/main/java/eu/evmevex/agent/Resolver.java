package eu.evmevex.agent;

import java.util.Collection;
import java.util.List;

/**
 * Turns a list of paths into a collection; a Dump can register as a listener.
 */
public interface Resolver {
	public void addListener(Dump dump);
	
	public Collection resolve(List<Integer> paths);
}
