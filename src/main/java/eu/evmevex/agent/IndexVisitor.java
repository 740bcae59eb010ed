package eu.evmevex.agent;

/**
 * Visits the ints of a TagSet; returning false stops the visit.
 */
public interface IndexVisitor {
	boolean visit(int index);
}
