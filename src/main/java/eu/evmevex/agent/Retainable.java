/*
 * A one-method contract: implementers answer isRetained with a boolean.
 */
package eu.evmevex.agent;

public interface Retainable {
	boolean isRetained();
}
