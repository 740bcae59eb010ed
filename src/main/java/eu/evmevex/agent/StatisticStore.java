package eu.evmevex.agent;

import java.lang.management.GarbageCollectorMXBean;
import java.lang.management.ManagementFactory;
import java.util.List;

/**
 * The age counter of the statistics: the number of garbage collections so far, read when asked, so
 * an object tagged after a collection never gets the age before it.
 */
public class StatisticStore implements Counter {

	private static final List<GarbageCollectorMXBean> COLLECTORS = ManagementFactory.getGarbageCollectorMXBeans();

	@Override
	public int getValue() {
		long count = 0;
		for (GarbageCollectorMXBean gc : COLLECTORS) {
			count += Math.max(0, gc.getCollectionCount());
		}
		return (int) count;
	}
}
