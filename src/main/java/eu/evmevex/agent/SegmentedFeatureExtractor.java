/*
 * Reduces a snapshot's reference map to three features by building a 256-bin cumulative histogram
 * scaled to max and summing bins 0-63, 64-191 and 192-255. Example: with max 1000, key 300 maps to
 * bin 76 and adds to the second feature.
 */
package eu.evmevex.agent;

/**
* Segmented allocation site mappers.
* 
*/
public class SegmentedFeatureExtractor extends AbstractHistogramExtractor {
    private static final int[] SEGMENT_SIZES = {64, 128, 64};

    public SegmentedFeatureExtractor() {
        super(SEGMENT_SIZES[0] + SEGMENT_SIZES[1] + SEGMENT_SIZES[2]);
        setCumulative(true);
    }

    @Override
    public AllocationFeatures createSample(ObjectSnapshot o, int max) {
        // Must come before toVector, which reads the scale this sets.
        setScale(max);
        int[] vector = toVector(o.getRefMap());
        int pos = 0;
        int[] features = new int[SEGMENT_SIZES.length];
        for (int i = 0; i < SEGMENT_SIZES.length; i++)
            for (int j = 0; j < SEGMENT_SIZES[i]; j++)
                features[i] += vector[pos++];
        return new AllocationFeatures(o.getObjectId(), features);
    }

    @Override
    public int getDimension() {
        return SEGMENT_SIZES.length;
    }
}
