/*
 * Groups the records that a clustering step assigned to one index, and keeps the center vector it
 * computed for them. toString scans the members with a Euclidean metric to report the count, the
 * extremes and the center. containsId finds a record by its allocation id with a linear scan.
 */
package eu.evmevex.agent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class Cluster {

    public int size() {
        return samples.size();
    }

    /**
     * assign must run parallel to allRecords, where assign[i] is the cluster index of record i.
     * Records with assign {0,1,0} and index 0 keep the first and third. size only sets the initial
     * capacity.
     */
    public Cluster(List allRecords, int[] assign, int index, int size, DoubleVector center) {
        samples = new ArrayList(size);
        for (int i = 0; i < allRecords.size(); i++) {
            if (assign[i] == index) {
                samples.add(allRecords.get(i));
            }
        }
        this.center = center;
    }

    public DoubleVector getCenter() {
        return center;
    }

    public List getSamples() {
        return samples;
    }

    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("Count: ").append(samples.size());

        // The first sample seeds both extremes, so this needs at least one sample.
        AllocationFeatures min = (AllocationFeatures) samples.get(0);
        AllocationFeatures max = min;
        SampleMetric metric = new EuclideanDistance();
        for (Object object : samples) {
            AllocationFeatures s = (AllocationFeatures) object;
            min = metric.min(min, s);
            max = metric.max(max, s);
        }

        sb.append(", Min: ").append(Arrays.toString(min.getFeatures()));
        sb.append(", Center: ").append(getCenter());
        sb.append(", Max: ").append(Arrays.toString(max.getFeatures()));


        return sb.toString();
    }

    public boolean containsId(Integer id) {

        for (Object sample : getSamples()) {
            AllocationFeatures ai = (AllocationFeatures) sample;
            // id.equals is called on the argument, so id must not be null.
            if (id.equals(ai.getAllocId())) {
                return true;
            }
        }
        return false;
    }

    List samples;
    DoubleVector center;
}
