/*
 * Loads a stats file into a snapshot and hands it to the subclass's findLeakCandidates. If the
 * current loader fails, it falls back to the legacy unzipped format.
 */
package eu.evmevex.agent;

import java.io.File;
import java.util.List;

public abstract class AbstractStatsAnalyzer implements Analyzer {
    public List analyze(File file) {
        StatsFile statsFile = new StatsFile();
        StatSnapshot data;
        try {
            data = statsFile.load(file);
        } catch (AgentException e) {
            data = statsFile.loadLegacy(file);
        }
        return findLeakCandidates(data);
    }

    protected void recordResult(ProgressEvent event) {
        Agent.getInstance().publish(event);
    }
}
