/*
 * Turns an ObjectSnapshot and a maximum age into an AllocationFeatures sample, and reports the
 * dimension.
 */
package eu.evmevex.agent;

public interface ClusterFactory {
	AllocationFeatures createSample(ObjectSnapshot snap, int maxAge);
	int getDimension();	
}
