package eu.evmevex.agent;

public interface ClusterFactory {
	AllocationFeatures createSample(ObjectSnapshot snap, int id);
	int getDimension();	
}
