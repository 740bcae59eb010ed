package eu.evmevex.agent;

/**
 * The detection counter: leak detection runs once for each garbage collection generation.
 */
public class StatisticSource extends StatisticStore {
}
