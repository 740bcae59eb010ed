/*
 * Adds up wall-clock time per named task, keeping one TaskTimer per name in a map that getTimer
 * fills on first use. start and stop find the same timer by name, so a stop for a name must follow
 * a start for it. The reports print each timer's total, invocation count and integer average.
 * printTimes splits the report into lines for the StopWatchMBean interface.
 */
package eu.evmevex.agent.tools;

import eu.evmevex.agent.log.Logger;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class StopWatch implements StopWatchMBean {

    public static class TaskTimer {
        long startTime = 0;
        long totalTime = 0;
        int invocationCount = 0;

        public void start() {
            this.startTime = System.currentTimeMillis();
        }

        public void stop() {
            // A startTime of 0 marks an idle timer, so calling stop without a start throws;
            // resetting it below restores that state.
            if (startTime == 0) {
                throw new IllegalStateException("Task wasn't started");
            }

            // A timer started at 1000 ms and stopped at 1250 ms adds 250 ms to the total.
            totalTime += System.currentTimeMillis() - startTime;
            invocationCount++;
            startTime = 0;
        }

        @Override
        public String toString() {
            // The average uses integer division, so 250 ms over 3 invocations shows 83. With zero
            // invocations it shows 0, which avoids dividing by zero.
            return String.format("Total time: %d ms; Invocation count: %d; Time per invocation: %d",
                                 totalTime, invocationCount, invocationCount > 0 ? totalTime / invocationCount : 0);
        }
    }


    private Map timers = new HashMap();
    private static StopWatch instance;

    public static StopWatch getInstance() {
        // The instance is created on first request and returned again on every later call.
        if (instance == null) {
            instance = new StopWatch();
        }

        return instance;
    }

    public TaskTimer getTimer(String taskName) {
        TaskTimer timer = (TaskTimer) timers.get(taskName);

        if (timer == null) {
            timer = new TaskTimer();
            timers.put(taskName, timer);
        }

        return timer;
    }

    public TaskTimer start(String taskName) {
        TaskTimer timer = getTimer(taskName);
        timer.start();

        return timer;
    }

    public void stop(String taskName) {
        TaskTimer timer = getTimer(taskName);
        timer.stop();
    }

    public void logTimes() {
        Logger l = Logger.getLogger(StopWatch.class);
        for (Iterator i = timers.entrySet().iterator(); i.hasNext();) {
            Map.Entry e = (Map.Entry) i.next();
            l.info("Task: %s; %s", e.getKey(), e.getValue());
        }
    }

    public String getTimesReport() {
        StringBuilder report = new StringBuilder();

        for (Iterator i = timers.entrySet().iterator(); i.hasNext();) {
            Map.Entry e = (Map.Entry) i.next();

            report.append(String.format("Task: %s; %s%n", e.getKey(), e.getValue()));
        }

        return report.toString();
    }

    public String[] printTimes() {
        String report = getTimesReport();

        // An empty report yields the single element "[None]". Otherwise the report is split on the
        // platform line separator, which is what %n wrote after each entry.
        return report.length() > 0 ? report.split(System.lineSeparator()) : new String[]{"[None]"};
    }
}
