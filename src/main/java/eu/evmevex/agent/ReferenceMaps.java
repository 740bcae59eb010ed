package eu.evmevex.agent;

public class ReferenceMaps {

	/**
	 * The collection itself, or an empty one for null.
	 */
	public static BinCollection of(BinCollection bins) {
		return bins == null ? new ReferenceIndex() : bins;
	}
}
