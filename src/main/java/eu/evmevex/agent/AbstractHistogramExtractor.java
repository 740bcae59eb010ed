/*
 * Turns a map or collection of integer-keyed bins into a fixed-length int vector for subclasses
 * building AllocationFeatures samples. setScale must run before either toVector overload, since
 * both read the shared scale field to map each key to an index. setCumulative chooses between
 * summing counts per index and marking occupied indices with 1.
 */
package eu.evmevex.agent;

import java.util.Map;

public abstract class AbstractHistogramExtractor implements ClusterFactory {

    private int binCount = 96;
    /**
     * Bins per key unit, set by setScale; until then it is 0 and every key maps to index 0.
     */
    private double scale;

    private boolean cumulative = false;

    public AbstractHistogramExtractor(int binCount) {
        this.binCount = binCount;
    }

    protected int[] toVector(Map<Integer, Bin> histo) {
        final int[] vector = new int[getBinCount()];
        for (Map.Entry<Integer, Bin> e : histo.entrySet()) {
            if (e.getValue().count() == 0) {
                continue;
            }
            // Example: with 256 bins and max 1024 the scale is 0.25, so key 500 lands at index
            // 125, and key 1100 gives 275, clamped to 255.
            int innerKey = (int) Math.floor(e.getKey() * scale);
            int binIdx;
            if (innerKey < 0)
                binIdx = 0; // hack
            else
                binIdx = Math.min(innerKey, getBinCount() - 1);
            if (isCumulative()) {
                vector[binIdx] += e.getValue().count();
            } else {
                // Presence mode: an index ends at 1 once any positive count lands there, however
                // many keys share it.
                vector[binIdx] = Math.max(vector[binIdx], Math.min(e.getValue().count(), 1));
            }
        }
        return vector;
    }
    
    // same as above, but visits the bins of the collection
    protected int[] toVector(BinCollection bins) {
        final int[] vector = new int[getBinCount()];
        bins.forEach(new BinVisitor<Bin>() {
            @Override
            public boolean visit(int key, Bin b) {
                if (b.count() == 0) {
                    return true;
                }
                int innerKey = (int) Math.floor(key * scale);
                int binIdx;
                if (innerKey < 0)
                    binIdx = 0; // hack
                else
                    binIdx = Math.min(innerKey, getBinCount() - 1);
                if (isCumulative()) {
                    vector[binIdx] += b.count();
                } else {
                    vector[binIdx] = Math.max(vector[binIdx], Math.min(b.count(), 1));
                }
                return true;
            }

        });
        return vector;
    }

    protected int getBinCount() {
        return binCount;
    }

    /**
     * Reads exactly 32 entries from startFrom, so the vector needs at least startFrom+32 of them;
     * with 0/1 entries the entry at startFrom becomes bit 31 and the last becomes bit 0.
     */
    public static int packBits(int[] vector, int startFrom) {
        int sum = 0;
        for (int i = startFrom; i < startFrom + 32; i++)
            sum = (sum << 1) + vector[i];
        return sum;
    }

    public void setScale(int max) {
        scale = ((double) binCount) / max;
    }

    public void setCumulative(boolean cumulative) {
        this.cumulative = cumulative;
    }

    public boolean isCumulative() {
        return cumulative;
    }

}
