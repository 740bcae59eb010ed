/*
 * Pairs an allocation id with its feature vector, the sample type the extractors produce and
 * KMeans and the metrics consume.
 */
package eu.evmevex.agent;

import java.util.Arrays;

public class AllocationFeatures {
    private int allocId;
    private int[] features;

    public AllocationFeatures(int allocId, int[] features) {
        this.allocId = allocId;
        this.features = features;
    }

    public int getAllocId() {
        return allocId;
    }

    /**
     * Returns the stored array itself, so edits by a caller change this sample.
     */
    public int[] getFeatures() {
        return features;
    }

    public int getFeatureCount() {
        return features.length;
    }

    @Override
    public String toString() {
        return "[allocId=" + allocId + ", feats=" + Arrays.toString(features) + "]";
    }

}
