package eu.evmevex.agent;

/**
 * A value that only grows, such as the number of garbage collections.
 */
public interface Counter {
	int getValue();
}
