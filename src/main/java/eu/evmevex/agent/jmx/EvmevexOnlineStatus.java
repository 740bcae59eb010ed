/*
 * Exposes the agent's leak-detection state to JMX monitoring by turning statistics and counters
 * into getter values and string arrays. Most getters read live from the injected RuntimeStatistic,
 * from static counters on RuntimeStatistic, or from the Agent singleton's configuration. Only the
 * last max ratio and the status are held here; onProgressEvent updates them and the getters read
 * them back.
 */
package eu.evmevex.agent.jmx;

import eu.evmevex.agent.Agent;
import eu.evmevex.agent.ProgressListener;
import eu.evmevex.agent.LeakDetectedEvent;
import eu.evmevex.agent.MaxRatioEvent;
import eu.evmevex.agent.EvmevexStatus;
import eu.evmevex.agent.ProgressEvent;
import eu.evmevex.agent.collect.GenCounter;
import eu.evmevex.agent.collect.stats.RuntimeStatistic;

import java.io.ByteArrayOutputStream;
import java.io.PrintWriter;

public class EvmevexOnlineStatus implements EvmevexOnlineStatusMBean, ProgressListener {

    private final RuntimeStatistic runtimeStatistic;

    public EvmevexOnlineStatus(RuntimeStatistic runtimeStatistic) {
        this.runtimeStatistic = runtimeStatistic;
    }

    @Override
    public long getCurrentPeriod() {
        return GenCounter.getGcCount();
    }

    @Override
    public int getNumberOfClassesWithLiveInstances() {
        return runtimeStatistic.getStatisticsCount();
    }

    @Override
    public String[] classStatistics() {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        // Autoflush is on, so each println from dumpStatistics is pushed into the byte buffer
        // before stream.toString() reads it.
        PrintWriter writer = new PrintWriter(stream, true);
        runtimeStatistic.dumpStatistics(writer);
        // Each dumped line becomes one array element; a dump that wrote nothing yields the single
        // entry "[None]".
        return tokenizedStringToArray(stream.toString(), "\n");
    }

    @Override
    public String[] getClassStatistic(int i) {
        // Splits the chosen statistic's toString output into its comma-separated fields.
        return tokenizedStringToArray(runtimeStatistic.getStatistics(i).toString(), ",");
    }

    private String[] tokenizedStringToArray(String str, String delimiter) {
        // split drops trailing empty strings, so "a\nb\n" with "\n" gives {"a","b"}, while ""
        // never reaches split and gives {"[None]"}.
        return str.length() > 0 ? str.split(delimiter) : new String[] { "[None]" };
    }

    @Override
    public int getNumberOfTimesLeakDetectionRan() {
         return runtimeStatistic.getTaggedGenerations();
    }

    @Override
    public int getPendingObjectsCount() {
        return runtimeStatistic.getQueueSize();
    }

    @Override
    public int getStatisticCount() {
        return runtimeStatistic.getStatisticsMap().size();
    }

    /**
     * Stays -1 until the first MaxRatioEvent arrives.
     */
    private double lastMaxRatio = -1;
    /**
     * Reported as inactive until a status or leak event replaces it.
     */
    private EvmevexStatus status = EvmevexStatus.EVMEVEX_STATUS_INACTIVE;

    public double getLastMaxRatio() {
        return lastMaxRatio;
    }

    @Override
    public void onProgressEvent(ProgressEvent event) {
        // A ratio event leaves the status alone. A later EvmevexStatus event overwrites a
        // leak-detected status. Other event types are ignored.
        if (event instanceof MaxRatioEvent) {
            lastMaxRatio = ((MaxRatioEvent) event).ratio;
        } else if (event instanceof LeakDetectedEvent) {
            status = EvmevexStatus.EVMEVEX_STATUS_LEAK_DETECTED;
        } else if (event instanceof EvmevexStatus) {
            status = (EvmevexStatus) event;
        }
    }

    @Override
    public int getFirstTaggingPeriod() {
        // Looked up on every call, so it follows the configuration the Agent currently holds.
        return Agent.getInstance().getConfiguration().firstTaggingGeneration();
    }

    @Override
    public String getStatus() {
        return status.toString();
    }

	@Override
	public long getTotalObjectsToQueue() {
		// This and the next two getters read static counters on RuntimeStatistic, not the injected
		// instance.
		return RuntimeStatistic.presentedCount.get();
	}

	@Override
	public long getRejectedObjectes() {
		return RuntimeStatistic.rejectedCount.get();
	}

	@Override
	public long getDeadInQueue() {
		return RuntimeStatistic.collectedBeforeTagging.get();
	}    
}
