/*
 * Distance measures between samples and centers, plus per-pair min and max; Cluster.toString folds
 * samples through min and max.
 */
package eu.evmevex.agent;

public interface SampleMetric {

    double sampleDistance(AllocationFeatures sample, AllocationFeatures other);
    double centerDistance(DoubleVector a, DoubleVector b);
    double sampleToCenterDistance(AllocationFeatures sample, DoubleVector center);

    AllocationFeatures min(AllocationFeatures a, AllocationFeatures b);
    AllocationFeatures max(AllocationFeatures a, AllocationFeatures b);
}
