package eu.evmevex.agent;

import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Random;
import java.util.Set;

/**
 * K-means over allocation samples. The cluster count k can shrink during a run when a cluster ends
 * up with no members.
 */
public class KMeans {
    DoubleVector[] centroids;
    int[] clusterSizes;
    /**
     * desired number of clusters
     */
    int k = 2;
    SampleMetric distance = new EuclideanDistance();

    public KMeans(int clusterCount) {
        k = clusterCount;
        // Sized by the initial k. k only ever shrinks, so the array stays large enough.
        clusterSizes = new int[k];
    }

    public Cluster[] cluster(List<AllocationFeatures> samples) {
        Cluster[] clusters;
        // A result with any empty cluster is discarded and the whole run is repeated. Centroids
        // past the first two are random, so a retry can start differently.
        do {
        // obtain cluster with perhaps less clusters than k
            clusters = runKMeans(samples);
            boolean clustersAreOk = true;
            for (Cluster c: clusters) {
                if (c.samples.size() == 0) {
                    clustersAreOk = false;
                    break;
                }
            }
            if (clustersAreOk) {
                break;
            }
        } while (true);
        return clusters;
    }

    // Runs k-means iterations and builds the resulting clusters
    private Cluster[] runKMeans(List<AllocationFeatures> samples) {
        initCentroids(samples);
        int[] membership = new int[samples.size()];
        // Iteration cap. Because of short-circuiting, limit is decremented only when centroids
        // changed, and it goes below zero only when the cap ran out.
        int limit = 100;
        do {
            assignClusters(samples, membership);
        } while (updateCentroids(samples, membership)  && limit-- > 0);
        if (limit < 0){
            System.err.println("K-Means finished because 100 iterations didn't suffice to clusterize");
        }
        // k here may be smaller than the constructor value if empty clusters were dropped.
        // clusterSizes[i] comes from the last updateCentroids.
        Cluster[] clusters = new Cluster[k];
        for (int i = 0; i < k; i++) {
            clusters[i] = new Cluster(samples, membership, i, clusterSizes[i], centroids[i]);
        }
        return clusters;
    }

    // This updates the centroids from the current cluster membership
    private boolean updateCentroids(List<AllocationFeatures> samples, int[] membership) {
        // Calculate counts for new centroids
        DoubleVector[] new_centroids = new DoubleVector[k];
        for (int c = 0; c < k; c++) {
            // The count is rebuilt from scratch on every update.
            this.clusterSizes[c] = 0;
            List<AllocationFeatures> clusterMembers = new LinkedList<>();
            for(int i = 0; i < membership.length; i++)
                if (membership[i] == c) {
                    clusterMembers.add(samples.get(i));
                    clusterSizes[c]++;
                }
            if (clusterMembers.isEmpty()) {
                //there are more clusters than samples
                new_centroids[c] = null;
            } else {
                new_centroids[c] = DoubleVector.average(clusterMembers);
            }
        }

        // check if they changed
        boolean changed = false;
        boolean empty = false;
        for (int c = 0; c < k; c++) {
            // An empty cluster counts as a change, so the loop reassigns samples under the reduced
            // k before clusters are built, if the cap allows.
            if (new_centroids[c] == null) {
                empty = true;
                changed = true;
            } else if(!new_centroids[c].equals(centroids[c])) {
                changed = true;
            }
            centroids[c] = new_centroids[c];
        }
        if (empty) {
            dropEmptyCentroids();
        }
        return changed;
    }

    // removes the centroids of empty clusters and shrinks k accordingly
    private void dropEmptyCentroids() {
        List<DoubleVector> l = new LinkedList<>();

        for (DoubleVector vector: centroids)
            if (vector != null)
                l.add(vector);

        // The remaining centroids keep their relative order. Until the next assignClusters,
        // membership indices still use the old numbering.
        k = l.size();
        centroids = new DoubleVector[k];
        centroids = l.toArray(centroids);
    }

    // This assigns each row to the nearest centroid
    private void assignClusters(List<AllocationFeatures> samples, int[] membership) {
        for(int row = 0; row < samples.size(); row++) {
            membership[row] = nearestCentroid(samples.get(row));
        }
    }

    private int nearestCentroid(AllocationFeatures sample) {
        // Needs at least one centroid. The strict < sends ties to the lowest index.
        int nearest = 0;
        double d0 = distance.sampleToCenterDistance(sample, centroids[0]);
        for (int c = 1; c < k; c++) {
            double d1 = distance.sampleToCenterDistance(sample, centroids[c]);
            if (d1 < d0) {
                nearest = c;
                d0 = d1;
            }
        }
        return nearest;
    }

    /**
     * select k samples as centroids. We select the sample with smallest magnitude as first centroid, and
     * the sample with largest magnitude as second centroid.
     *
     * @param toCluster samples to pick the centroids from
     */
    private void initCentroids(List<AllocationFeatures> toCluster) {
        centroids = new DoubleVector[k];

        // Only k >= 2 seeds the first two centroids, deterministically, from the smallest- and
        // largest-magnitude samples.
        if (k >= 2) {
            //to make runs reproducible, we do not use randomly selected samples
            AllocationFeatures min, max;
            // The sample list must be non-empty, or get(0) throws.
            min = max = toCluster.get(0);
            for (AllocationFeatures sample: toCluster) {
                min = distance.min(min, sample);
                max = distance.max(max, sample);
            }
            centroids[0] = DoubleVector.fromSample(min);
            centroids[1] = DoubleVector.fromSample(max);
        }
        if (k > 2) {
            // other centroids are picked randomly, we at least make them unique among themselves
            Set<DoubleVector> centSet = new HashSet<DoubleVector>();
            Set<DoubleVector> distinct = new HashSet<DoubleVector>();
            for (AllocationFeatures sample: toCluster)
                distinct.add(DoubleVector.fromSample(sample));
            Random rnd = new Random();
            for (int i = 2; i < k; i++) {
                // A duplicate pick repeats index i while a distinct vector is left to draw. Once all
                // are taken, duplicates are kept and their empty clusters dropped later. Matches
                // against centroids 0 and 1 are not checked.
                centroids[i] = DoubleVector.fromSample(toCluster.get(rnd.nextInt(toCluster.size())));
                if (centSet.contains(centroids[i]) && centSet.size() < distinct.size()) {
                    i--;
                } else {
                    centSet.add(centroids[i]);
                }
            }
        }
    }
}
