/*
 * Checks one statistics snapshot for leaks: it optionally dumps the snapshot, asks RatioStrategy
 * for candidates, estimates their combined size, and publishes a LeakDetectedEvent only when that
 * size is large relative to the maximum heap. The estimate asks GenCounter for per-object sizes
 * and scales each by its record's instance count.
 */
package eu.evmevex.agent;

import eu.evmevex.agent.collect.GenCounter;
import eu.evmevex.agent.log.Logger;
import eu.evmevex.agent.tools.StopWatch;

import java.util.List;

/*
 * Job that actually detects leaks
 */
public class LeakSuspectsTask implements Runnable {
    private static final Logger LOG = Logger.getLogger(LeakSuspectsTask.class);

    StatSnapshot snapshot;
    public LeakSuspectsTask(StatSnapshot stats) {
        snapshot = stats;
    }

    public void run() {
        if (Agent.getInstance().getConfiguration().isDumpStatistics()) {
            new StatsFile().dump(snapshot);
        }
        List<ObjectSnapshot> leakCandidates = new RatioStrategy().findLeakCandidates(snapshot);
        
        // One percent threshold: with a 1,000,000,000-byte max heap the candidates must total over
        // 10,000,000 bytes; an empty list is never published.
        if (estimateRetainedSize(leakCandidates) * 100L > ProcessInfoFactory.create().getMaxHeap()) {
            for (ObjectSnapshot leakCandidate : leakCandidates) {
                LOG.debug("Calling onEvent with " + leakCandidate);
            }
            if (!leakCandidates.isEmpty()) {
                Agent.getInstance().publish(new LeakDetectedEvent(leakCandidates));
            }
        }
    }
    
    private long estimateRetainedSize(List<ObjectSnapshot> leakCandidates) {
        if(leakCandidates.isEmpty()) return 0;

        StopWatch watch = StopWatch.getInstance();
        watch.start("retainedHeap");
        long[] allocIds = new long[leakCandidates.size()];
        long[] objectSizes = new long[leakCandidates.size()];
        int pos = 0;
        for(ObjectSnapshot record: leakCandidates) {
            // objectSizes is read back by position, so index i in both arrays refers to the same
            // candidate.
            allocIds[pos++] = record.getObjectId();
        }
        GenCounter.calculateObjectsSizes(allocIds, objectSizes);
        watch.stop("retainedHeap");
        
        long totalConsumed = 0;
        for (int i = 0; i < pos; i++) {
            // The record is looked up again in the snapshot by id rather than taken from the
            // candidate list.
            ObjectSnapshot record = snapshot.getRecord((int) allocIds[i]);
            // Per-object size times record.getInstanceCount(). Example: 48 bytes and 1,000 give 48,000.
            long expectedConsumed = objectSizes[i] * record.getInstanceCount();

            LOG.debug("For class %s size of 1 object was %d, total size %d", record.getClassName(), objectSizes[i], expectedConsumed);
            totalConsumed += expectedConsumed;
        }
        long maxHeap = ProcessInfoFactory.create().getMaxHeap();
        // The third value is a fraction, not a percent: 0.05 means five percent of the heap.
        LOG.info("We have %d leak suspects. Totally they consume approx. %s. This is %.2f of total heap of %s", leakCandidates.size(),
                ByteFormatter.formatBytes(totalConsumed), ((float)totalConsumed / maxHeap), ByteFormatter.formatBytes(maxHeap));
        return totalConsumed;
    }
}
