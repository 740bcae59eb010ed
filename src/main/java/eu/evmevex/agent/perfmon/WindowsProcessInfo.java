/*
 * Caches the process id from a native call at construction, then answers each resident-memory
 * request with a native private-memory query for that id.
 */
package eu.evmevex.agent.perfmon;

import eu.evmevex.agent.MemoryStats;

public class WindowsProcessInfo extends MemoryStats {

    private int pid = 0;

    public WindowsProcessInfo() {
        pid = getProcessId();
    }

    public int getPid() {
        return pid;
    }

    @Override
    public long getResidentMemory() {
        return getUsedPrivateMemory(pid);
    }

    private native int getProcessId();

    private native long getUsedPrivateMemory(int pid);
}
