/*
 * Runs path resolution in a separate Java process started from the agent jar on the same dump,
 * then reads the paths it writes to a temp file. Any exception, including a non-zero exit code,
 * makes resolve fall back to the delegate, or to an empty list when there is none. A shutdown hook
 * kills the child if this JVM exits while waiting, and a pumper thread copies the child's output
 * to the log writer.
 */
package eu.evmevex.agent;

import eu.evmevex.agent.log.Logger;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class ForkingPathFinder implements Resolver {

    Dump dump;
    static Logger LOG = Logger.getLogger(ForkingPathFinder.class);

    /**
     * May be null; both setDump and the fallback in resolve check for that.
     */
    Resolver delegate;

    public ForkingPathFinder(Resolver delegate) {
        this.delegate = delegate;
    }

    @Override
    public void setDump(Dump dump) {
        this.dump = dump;
        // The delegate gets the same dump so it can run when forking fails.
        if (this.delegate != null) {
            delegate.setDump(dump);
        }
    }

    @Override
    public Collection<ReferencePath> resolve(List<Integer> allocationIds) {
        try {
            return forkPaths(allocationIds);
        } catch (Exception e) {
            if (this.delegate != null) {
                LOG.warn("Forking failed. Falling back to %s.", this.delegate.getClass().getName());
                return this.delegate.resolve(allocationIds);
            }
            return Collections.emptyList();
        }
    }

    private Collection<ReferencePath> forkPaths(List<Integer> allocationIds) throws IOException, InterruptedException {
        Collection<ReferencePath> result = new LinkedList<ReferencePath>();
        ProcessBuilder builder = new ProcessBuilder();
        // Uses the java binary of the running JVM so the child runs on the same runtime.
        String java = System.getProperty("java.home") + File.separatorChar + "bin" + File.separatorChar + "java";
        File temp = File.createTempFile("evmevex", "paths");
        // Removed when this JVM exits, not once the paths have been read.
        temp.deleteOnExit();
        builder.command(java, "-Xmx128m", "-jar", AgentLocator.getAgentJarPath(), dump.getPath(), "-fork", "-out",
            temp.getAbsolutePath());
        logCommand(builder.command());
        // Merges stderr into stdout so one pumper drains both; a pipe nobody reads can fill and
        // stall the child.
        builder.redirectErrorStream(true);
        Process process;
        ProcessKiller pk = null;
        try {
            process = builder.start();
            pk = new ProcessKiller(process);
            // Registered only while waiting and removed in finally, so a later exit of this JVM
            // does not try to kill a finished child.
            Runtime.getRuntime().addShutdownHook(pk);
            Thread copyThread = new Thread(new OutputPumper(process.getInputStream()));
            copyThread.start();
            int exitValue = process.waitFor();
            if (exitValue != 0) {
                copyThread.interrupt();
                throw new IOException("Forked process returned " + exitValue);
            }
            // Waits for the pumper so all child output is written out before the paths are read.
            copyThread.join();
            DumpCodec<DumpRecord> codec = DumpCodec.forClass(DumpRecord.class);
            result = codec.read(temp);
        } catch (IOException e) {
            LOG.error("Forking failed.", e);
            throw e;
        } catch (InterruptedException e) {
            LOG.error("Interrupted", e);
            throw e;
        } finally {
            if (pk != null) {
                Runtime.getRuntime().removeShutdownHook(pk);
            }
        }
        LOG.debug("Receiveid %d paths from forked analyzer.", result.size());
        markStartNodes(result, allocationIds);
        return result;
    }

    private void logCommand(List<String> command) {
        StringBuilder builder = new StringBuilder();
        for (String cmd : command) {
            builder.append(cmd).append(" ");
        }
        LOG.debug(builder.toString());
    }

    /**
     * Sets each record's leak flag from whether its allocation is among the requested ids.
     */
    private void markStartNodes(Collection<ReferencePath> result, List<Integer> allocationIds) {
        for (Candidates path : result) {
            for (DumpRecord node : path) {
                node.leak = allocationIds.contains(ObjectIds.getAllocationId(node.tag));
            }
        }
    }

    static class ProcessKiller extends Thread {

        Process process;

        ProcessKiller(Process process) {
            super();
            this.process = process;
        }

        @Override
        public void run() {
            process.destroy();
        }
    }

    static class OutputPumper implements Runnable {
        /**
         * Reads byte by byte until end of stream, which comes when the child closes its output.
         */
        InputStream input;

        public OutputPumper(InputStream input) {
            this.input = input;
        }

        @Override
        public void run() {
            // When the logger has no writer, the child's output is still read, and dropped.
            PrintWriter out = LOG.getOut();
            try {
                int b = -1;
                while ((b = input.read()) >= 0) {
                    if (out != null) out.write(b);
                }
            } catch (IOException e) {
                LOG.warn("Dumping process output failed", e);
            }
        }

    }
}
