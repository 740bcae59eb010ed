/*
 * Reports heap from the running JVM: used is allocated total minus free, and max is the JVM's
 * limit.
 */
package eu.evmevex.agent;

public abstract class MemoryStats implements ProcessInfo {
	
	public long getUsedHeap() {
	    return Runtime.getRuntime().totalMemory()-Runtime.getRuntime().freeMemory();
	}

	public long getMaxHeap() {
	    return Runtime.getRuntime().maxMemory();
	}
	
}
