package eu.evmevex.agent;

/**
* Feature extractor that produces a single feature per snapshot.
* 
*/
public class SingleFeatureExtractor implements ClusterFactory {
    /**
     * max is unused here, and the sample always has exactly one feature.
     */
    public AllocationFeatures createSample(ObjectSnapshot o, int max) {
        int[] f = new int[1];
        f[0] = o.getAge();
        return new AllocationFeatures(o.getObjectId(), f);
    }
    
    
    @Override
    public int getDimension() {
        return 1;
    }
};
