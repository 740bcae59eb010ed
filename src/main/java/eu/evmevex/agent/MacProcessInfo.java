/*
 * Mac process information: pid parsing is inherited, the status file is skipped, and resident
 * memory is always 0.
 */
package eu.evmevex.agent;

public class MacProcessInfo extends LinuxProcessInfo {

    public MacProcessInfo() {
        super(false);
    }

    @Override
    public long getResidentMemory() {
        return 0;
    }
}
