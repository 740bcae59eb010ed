/*
 * Process information for Linux. The pid is parsed from the runtime name, and resident memory is
 * read from the VmRSS line of /proc/self/status; heap figures are inherited. If the status file
 * can't be read at construction, it is dropped and resident memory reads as 0.
 */
package eu.evmevex.agent;

import eu.evmevex.agent.log.Logger;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.management.ManagementFactory;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class LinuxProcessInfo extends MemoryStats {

    private static final Logger log = Logger.getLogger(LinuxProcessInfo.class);

    private int pid = 0;

    private File statusFile;

    public LinuxProcessInfo() {
        this(true);
    }

    /**
     * Subclasses pass false to skip the status file; statusFile then stays null, and
     * getResidentMemory returns 0 unless overridden.
     */
    protected LinuxProcessInfo(boolean checkStatusFile) {
        readPid();
        if (checkStatusFile) {
            this.statusFile = new File("/proc/self/status");
            if (!statusFile.canRead()) {
                log.warn("Cannot read memory usage from /proc.");
                statusFile = null;
            }
        }
    }

    /**
     * Expects the runtime name in pid@host form, so "12345@box" gives 12345. Any other form leaves
     * pid at 0.
     */
    protected void readPid() {
        String pidLine = ManagementFactory.getRuntimeMXBean().getName();
        Matcher m = Pattern.compile("^([0-9]+)@.+$", Pattern.CASE_INSENSITIVE).matcher(pidLine);
        if (m.matches()) {
            pid = Integer.parseInt(m.group(1));
        }
    }

    public int getPid() {
        return pid;
    }

    /**
     * Rescans the file on every call. The text after "VmRSS:" is split on a single space. "kB"
     * multiplies by 1024 and "mB" (any case) by 1048576; any other unit returns the number
     * unchanged. So "VmRSS:   2048 kB" gives 2097152. If there is no VmRSS line, or reading fails,
     * the result is 0.
     */
    public long getResidentMemory() {
        if (statusFile == null) {
            return 0;
        }
        BufferedReader br = null;
        try {
            br = new BufferedReader(new InputStreamReader(new FileInputStream(statusFile)));
            String line;
            while ((line = br.readLine()) != null) {
                if (line.startsWith("VmRSS:")) {
                    line = line.substring("VmRSS:".length()).trim();
                    String parts[] = line.split(" ");
                    long amt = Long.valueOf(parts[0]);
                    if ("kB".equalsIgnoreCase(parts[1])) {
                        return 1024 * amt;
                    } else if ("mB".equalsIgnoreCase(parts[1])) {
                        return 1024 * 1024 * amt;
                    }
                    return amt;
                }
            }
            return 0;
        } catch (IOException e) {
            log.warn("Cannot read memory usage from /proc.", e);
            return 0;
        } finally {
            if (br != null) {
                try {
                    br.close();
                } catch (IOException e) {
                }
            }
        }
    }
}
