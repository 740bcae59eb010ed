/*
 * Fallback process information that reports pid 0 and resident memory 0; heap figures are
 * inherited.
 */
package eu.evmevex.agent;

public class NullProcessInfo extends MemoryStats {

    public int getPid() {
        return 0;
    }

    public long getResidentMemory() {
        return 0;
    }
}
