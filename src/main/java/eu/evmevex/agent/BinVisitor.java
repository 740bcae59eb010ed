package eu.evmevex.agent;

/**
 * Visits the entries of a BinCollection; returning false stops the visit.
 */
public interface BinVisitor<T> {
	boolean visit(int key, T value);
}
