/*
 * Measures samples and centroids by straight-line distance over their feature vectors, converting
 * samples with DoubleVector.fromSample so all three distance methods share centerDistance. min and
 * max instead order samples by magnitude, which KMeans.initCentroids folds over all samples to
 * seed its first two centroids.
 */
package eu.evmevex.agent;

/**
 * {@link SampleMetric} implementation where distance is defined as Euclidean distance between vectors.
 */
public class EuclideanDistance implements SampleMetric {

    /* (non-Javadoc)
     * @see eu.evmevex.agent.SampleMetric#sampleDistance(eu.evmevex.agent.AllocationFeatures, eu.evmevex.agent.AllocationFeatures)
     */
    @Override
    public double sampleDistance(AllocationFeatures sample0, AllocationFeatures sample1) {
        return centerDistance(DoubleVector.fromSample(sample0), DoubleVector.fromSample(sample1));
    }

    /* (non-Javadoc)
     * @see eu.evmevex.agent.SampleMetric#sampleToCenterDistance(eu.evmevex.agent.AllocationFeatures, eu.evmevex.agent.DoubleVector)
     */
    @Override
    public double sampleToCenterDistance(AllocationFeatures sample, DoubleVector center) {
        return centerDistance(DoubleVector.fromSample(sample), center);
    }

    /* (non-Javadoc)
     * @see eu.evmevex.agent.SampleMetric#centerDistance(eu.evmevex.agent.DoubleVector, eu.evmevex.agent.DoubleVector)
     */
    @Override
    public double centerDistance(DoubleVector vector0, DoubleVector vector1) {
        // Example: (0,3) and (4,0) give sqrt(16+9) = 5; vectors of unequal length are rejected
        // rather than truncated.
        if (vector0.size() != vector1.size()) throw new IllegalArgumentException("Cannot calculate distance between different number of features.");
        double sum = 0.0;
        for(int i = 0; i < vector0.size(); i++) {
            double d = Math.abs(vector0.getValues()[i]-vector1.getValues()[i]);
            sum += d*d;
        }
        return Math.sqrt(sum);
    }

    /* (non-Javadoc)
     * @see eu.evmevex.agent.SampleMetric#min(eu.evmevex.agent.AllocationFeatures, eu.evmevex.agent.AllocationFeatures)
     */
    @Override
    public AllocationFeatures min(AllocationFeatures sample0, AllocationFeatures sample1) {
        // Strict comparison: on equal magnitudes sample1 is returned, here and in max.
        return magnitude(sample0) < magnitude(sample1) ? sample0 : sample1;
    }

    /* (non-Javadoc)
     * @see eu.evmevex.agent.SampleMetric#max(eu.evmevex.agent.AllocationFeatures, eu.evmevex.agent.AllocationFeatures)
     */
    @Override
    public AllocationFeatures max(AllocationFeatures sample0, AllocationFeatures sample1) {
        return magnitude(sample0) > magnitude(sample1) ? sample0 : sample1;
    }

    /**
     * Square root of the plain feature sum; because the root keeps order for non-negative sums,
     * min and max in effect compare sums, so features (3,1) outrank (2,1).
     */
    private double magnitude(AllocationFeatures sample) {
        int sum = 0;
        for (int feature : sample.getFeatures()) {
            sum += feature;
        }
        return Math.sqrt(sum);
    }
}
