/*
 * Fixed-length vector of doubles, built from a sample's features, from raw values, or as the mean
 * of a list of samples. Cluster keeps one as its center. ratios compares two vectors component by
 * component, and equality and hashing go by the array contents.
 */
package eu.evmevex.agent;

import java.util.Arrays;
import java.util.List;

public class DoubleVector {

    /**
     * Copies the features element by element, so the vector does not share the sample's array.
     */
    public static DoubleVector fromSample(AllocationFeatures sample) {
        DoubleVector vec = new DoubleVector(sample.getFeatureCount());
        for (int i = 0; i < sample.getFeatureCount(); i++) {
            vec.values[i] = sample.getFeatures()[i];
        }

        return vec;
    }

    private double[] values;

    private DoubleVector(int k) {
        values = new double[k];
    }

    /**
     * An empty list yields a one-element zero vector. Otherwise the length comes from the first
     * sample: [2,4] and [4,8] sum to [6,12], then divide by 2 to give [3,6].
     */
    public static DoubleVector average(List samples) {
        if (samples.isEmpty()) {
            return new DoubleVector(1);
        }
        DoubleVector vec = new DoubleVector(((AllocationFeatures) samples.get(0)).getFeatureCount());

        for (Object object : samples) {
            AllocationFeatures p = (AllocationFeatures) object;
            for (int i = 0; i < vec.values.length; i++) {
                vec.values[i] += p.getFeatures()[i];
            }
        }

        for (int i = 0; i < vec.values.length; i++) {
            vec.values[i] = vec.values[i] / samples.size();
        }

        return vec;
    }

    public static DoubleVector fromValues(double... values) {
        DoubleVector vec = new DoubleVector(values.length);
        for (int i = 0; i < vec.values.length; i++) {
            vec.values[i] = values[i];
        }

        return vec;
    }

    /**
     * Returns the internal array itself, so writing to it changes this vector, its equality and
     * its hashCode.
     */
    public double[] getValues() {
        return values;
    }

    public int size() {
        return values.length;
    }

    /**
     * Each entry is the larger value divided by the smaller, so it is at least 1 for positive
     * values: 2 and 8 give 4. A zero minimum gives Infinity, and two zeros give NaN. other must
     * have at least size() entries.
     */
    public double[] ratios(DoubleVector other) {
        double[] ratios = new double[size()];
        for (int i = 0; i < ratios.length; i++) {
            ratios[i] = Math.max(values[i], other.getValues()[i]) /
                    Math.min(values[i], other.getValues()[i]);
        }

        return ratios;
    }

    public String toString() {
        StringBuilder sb = new StringBuilder("[");
        for (double v : values) {
            sb.append(v).append(',');
        }
        // Turns the trailing comma into the closing bracket. With no values, the opening "["
        // itself is replaced, giving "]".
        sb.setCharAt(sb.length() - 1, ']');
        return sb.toString();
    }

    public int hashCode() {
        int prime = 31;
        int result = 1;
        result = prime * result + Arrays.hashCode(values);
        return result;
    }

    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        DoubleVector other = (DoubleVector) obj;
        if (!Arrays.equals(values, other.values))
            return false;
        return true;
    }
}
