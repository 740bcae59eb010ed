/*
 * Pid, resident memory and heap figures for the current process.
 */
package eu.evmevex.agent;

public interface ProcessInfo {

    int getPid();

    long getResidentMemory();

    long getUsedHeap();

    long getMaxHeap();
}
