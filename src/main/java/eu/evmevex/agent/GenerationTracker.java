package eu.evmevex.agent;

import java.util.Map;

/**
 * Snapshots the statistics once for each new value of its counter and runs leak detection on the
 * snapshot in a thread of its own. While one detection still runs, no new one starts.
 */
public class GenerationTracker {

	private final Counter counter;
	private int lastGeneration;
	private Thread detection;

	public GenerationTracker(Counter counter) {
		this.counter = counter;
		this.lastGeneration = counter.getValue();
	}

	/**
	 * Returns true when a new generation was tracked.
	 */
	public synchronized boolean trackGeneration(Map statistics) {
		int generation = counter.getValue();
		if (generation <= lastGeneration || (detection != null && detection.isAlive())) {
			return false;
		}
		lastGeneration = generation;
		detection = new Thread(new LeakSuspectsTask(StatsFile.fromMap(statistics)), "Evmevex leak detection");
		detection.setDaemon(true);
		detection.start();
		return true;
	}
}
