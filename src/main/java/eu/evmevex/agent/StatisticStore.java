package eu.evmevex.agent;

import eu.evmevex.agent.collect.GenCounter;

/**
 * The age counter of the statistics: the number of garbage collections so far.
 */
public class StatisticStore implements Counter {

	@Override
	public int getValue() {
		return GenCounter.getGcCount();
	}
}
