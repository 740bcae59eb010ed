package eu.evmevex.agent;

import eu.evmevex.agent.collect.stats.RuntimeStatistic;

/**
 * Hands each recorded allocation to the runtime statistic's queue.
 */
public class AllocationStatisticListener implements EventListener {

	private final RuntimeStatistic statistic;

	public AllocationStatisticListener(RuntimeStatistic statistic) {
		this.statistic = statistic;
	}

	@Override
	public void onEvent(AllocationEvent evt) {
		statistic.enqueue(evt);
	}
}
