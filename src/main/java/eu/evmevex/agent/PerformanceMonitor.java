/*
 * Daemon thread that prints one space-separated line per interval: elapsed milliseconds, max heap,
 * used heap, resident memory and GC count. As a progress listener, it queues the class names of
 * leaked objects from LeakDetectedEvents, and the sampling loop drains that queue onto the next
 * line, so each name queued between samples appears once. The loop runs until the thread is
 * interrupted while sleeping.
 */
package eu.evmevex.agent;

import eu.evmevex.agent.collect.GenCounter;
import eu.evmevex.agent.log.Logger;

import java.io.PrintStream;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.LinkedBlockingQueue;

public class PerformanceMonitor extends Thread implements ProgressListener {

    private static final Logger log = Logger.getLogger(PerformanceMonitor.class);

    private final long interval;

    private final PrintStream out;

    public PerformanceMonitor(PrintStream out, long interval) {
        // As a daemon, a running monitor does not keep the JVM alive.
        setDaemon(true);
        this.out = out;
        this.interval = interval;
    }

    @Override
    public void run() {
        ProcessInfo pi = ProcessInfoFactory.create();
        log.info("PerformanceMonitor started for process Id : "+pi.getPid());
        try {
            out.println("# time maxmemory totalmemory freememory generation <totalmemory at the time of report> reported_class");
            String sep = " ";
            long start = System.currentTimeMillis();
            while (true) {
                out.print(System.currentTimeMillis() - start);
                out.print(sep);
                out.print(pi.getMaxHeap());
                out.print(sep);
                out.print(pi.getUsedHeap());
                out.print(sep);
                out.print(pi.getResidentMemory());
                out.print(sep);
                out.print(GenCounter.getGcCount());
                // When names are pending, used heap is printed again before them. Each name is then
                // followed by a comma.
                if (reportedClasses.peek() != null) {
                    out.print(sep);
                    out.print(pi.getUsedHeap());
                    out.print(sep);
                }
                // Drains everything queued so far; a name offered during the drain may land on
                // this line or the next.
                String name = null;
                while ((name = (String) reportedClasses.poll()) != null) {
                    out.print(name);
                    out.print(",");
                }

                out.println();
                Thread.sleep(interval);
            }
        } catch (InterruptedException e) {
            log.debug("PerformanceMonitor Finished.");
        }
    }

    /**
     * LinkedBlockingQueue is thread-safe, so the listener can offer names from another thread
     * while this thread polls them.
     */
    Queue reportedClasses = new LinkedBlockingQueue();

    @Override
    public void onProgressEvent(ProgressEvent event) {
        if (event instanceof LeakDetectedEvent) {
            for (ObjectSnapshot snapShot : (List<ObjectSnapshot>) ((LeakDetectedEvent) event).events) {
                // Snapshots without a class name are skipped.
                if (snapShot.getClassName() != null) {
                    reportedClasses.offer(snapShot.getClassName());
                }
            }
        }

    }
}
