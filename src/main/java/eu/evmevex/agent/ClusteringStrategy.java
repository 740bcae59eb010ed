/*
 * Splits the classes in a snapshot into two k-means clusters by their age-based features and
 * returns the classes of one cluster as leak candidates. It does so only when the two cluster
 * centres lie far enough apart relative to the oldest age. Each decision's normalized distance is
 * published as an event. The zero centroid built at construction is used both to scale the
 * distance and to choose which cluster counts as the leak.
 */
package eu.evmevex.agent;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

public class ClusteringStrategy extends AbstractStatsAnalyzer {
    private static final int MIN_CLUSTER_SIZE = 2;
    /**
     * The normalized centre distance must be strictly above this for any class to be reported.
     */
    public static final double DEFAULT_THRESHOLD = 0.3d;
    private ClusterFactory featureExtractor;
    private double threshold;
    /**
     * An all-zero vector whose dimension matches the feature extractor; it is fixed for the life
     * of the strategy.
     */
    private final DoubleVector centroid;

    public ClusteringStrategy() {
        this(new SingleFeatureExtractor(), DEFAULT_THRESHOLD);
    }

    protected ClusteringStrategy(ClusterFactory featureExtractor, double threshold) {
        this.featureExtractor = featureExtractor;
        this.threshold = threshold;
        // Must come after featureExtractor is assigned, because createInitialCentroid reads its
        // dimension.
        this.centroid = createInitialCentroid();
    }

    public List findLeakCandidates(StatSnapshot snapshot) {
        // The oldest age in the snapshot is the scale for both feature extraction and distance
        // normalization.
        int maxAge = snapshot.getMaxValue();
        List samples = extractFeatures(snapshot, maxAge);
        // With fewer than two samples there is nothing to split, so the result is an empty list.
        if (samples.size() >= MIN_CLUSTER_SIZE) {
            Cluster[] clusters = new KMeans(2).cluster(samples);
            Cluster c = pickCluster(clusters, maxAge);
            if (c != null) {
                return collectClasses(c, snapshot);
            }
        }
        return Collections.emptyList();
    }

    /**
     * Maps each sample in the chosen cluster back to its snapshot record by the sample's
     * allocation id.
     */
    private List collectClasses(Cluster c, StatSnapshot snapshot) {
        List result = new ArrayList(c.size());
        for (AllocationFeatures sample : (List<AllocationFeatures>) c.getSamples()) {
            result.add(snapshot.getRecord(sample.getAllocId()));
        }
        return result;
    }

    /**
     * Returns null when clustering produced fewer than two clusters, or when the clusters are too
     * close. The caller turns a null into an empty result.
     */
    private Cluster pickCluster(Cluster[] clusters, int maxAge) {
        Cluster leakCluster = null;
        if (clusters.length == 2) {
            SampleMetric sampleMetric = new EuclideanDistance();
            double distance = sampleMetric.centerDistance(clusters[0].getCenter(), clusters[1].getCenter());
            // Divides by the distance from the zero centroid to an all-maxAge vector. For example,
            // with one dimension, maxAge 100 and centres at 10 and 60, the distance is 50 / 100 =
            // 0.5.
            distance /= computeDistance(sampleMetric, maxAge);

            // With the default threshold, the 0.5 from the example exceeds 0.3, so a leak is
            // reported.
            boolean leakFound = distance > threshold;
            recordResult(new MaxRatioEvent(distance));
            if (leakFound) {
                double d1 = sampleMetric.centerDistance(centroid, clusters[0].getCenter());
                double d2 = sampleMetric.centerDistance(centroid, clusters[1].getCenter());
                // The cluster farther from the zero centroid, that is the one with older features,
                // is taken as the leak. In the example, the centre at 60 wins.
                leakCluster = d1 > d2 ? clusters[0] : clusters[1];
            }
        } else if (clusters.length > 2) {
            throw new IllegalStateException("Only 2 clusters are supported for now!");
        }
        return leakCluster;
    }

    private List extractFeatures(StatSnapshot snapshot, int maxAge) {
        List samples = new ArrayList(snapshot.size());
        for (ObjectSnapshot snap : (Collection<ObjectSnapshot>)snapshot.getRecords()) {
            // Classes with no live instances are left out, so they never influence the clustering.
            if (snap.getInstanceCount() == 0)
                continue;
            samples.add(featureExtractor.createSample(snap, maxAge));
        }
        return samples;
    }

    private DoubleVector createInitialCentroid() {
        double[] vals = new double[featureExtractor.getDimension()];
        for (int i = 0; i < vals.length; i++) {
            vals[i] = 0d;
        }
        return DoubleVector.fromValues(vals);
    }

    /**
     * Gives the Euclidean length of an all-maxAge vector. For a dimension of 2 and maxAge 10, that
     * is sqrt(200), about 14.1.
     */
    private double computeDistance(SampleMetric sampleMetric, int maxAge) {
        double[] vals = new double[featureExtractor.getDimension()];
        for (int i = 0; i < vals.length; i++) {
            vals[i] = maxAge;
        }
        DoubleVector oldAge = DoubleVector.fromValues(vals);
        return sampleMetric.centerDistance(centroid, oldAge);
    }

    @Override
    public String toString() {
        return "FeatureStrategy: " + featureExtractor.getClass().getName() + ", threshold: " + threshold;
    }
}
