/*
 * Picks leak candidates by total size. It keeps classes with more than one instance that have not
 * been reported, sorts them from largest to smallest total, and cuts the list at the first step
 * between neighbours whose size ratio exceeds 3.5. If no step is that large, it returns nothing
 * and publishes the largest ratio seen.
 */
package eu.evmevex.agent;

import eu.evmevex.agent.log.Logger;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;

public class RatioStrategy extends AbstractStatsAnalyzer {

    private static final Logger LOG = Logger.getLogger(RatioStrategy.class);

    public List findLeakCandidates(final StatSnapshot snapshot) {
        List sortedCollection = new LinkedList();

        for (ObjectSnapshot snap : (Collection<ObjectSnapshot>) snapshot.getRecords()) {
            // Single-instance classes and classes already reported are never candidates.
            if (snap.getInstanceCount() > 1 && !snap.isReported())
                sortedCollection.add(snap);
        }

        if (sortedCollection.isEmpty())
            return sortedCollection;


        Collections.sort(sortedCollection, new Comparator<ObjectSnapshot>() {
            public int compare(ObjectSnapshot b, ObjectSnapshot b1) {
                // Reversed operands sort by total size in descending order.
                return b1.getTotalSize() - b.getTotalSize();
            }
        });

        return cutAtFirstLargeGap(sortedCollection);
    }

    /**
     * Requires a non-empty list. A single entry skips the loop and returns an empty list after
     * publishing a ratio of -1.
     */
    private List cutAtFirstLargeGap(List sortedCollection) {
        List leakCandidates = new ArrayList();
        ObjectSnapshot prev = (ObjectSnapshot) sortedCollection.get(0);
        leakCandidates.add(prev);
        double maxRatio = -1;
        for (int i = 1; i < sortedCollection.size(); i++) {
            ObjectSnapshot current = (ObjectSnapshot)sortedCollection.get(i);
            double ratio = (double)prev.getTotalSize() /(double)current.getTotalSize();
            if (ratio > maxRatio)
                maxRatio = ratio;

            // maxRatio is a running maximum, but the method returns as soon as it passes 3.5, so
            // this triggers at the first large gap. For totals 1000, 900 and 200, the ratios are
            // about 1.1 and then 4.5, so the result is [1000, 900].
            if (maxRatio > 3.5D) {
                return leakCandidates;
            } else {
                leakCandidates.add(current);
                prev = current;
            }

        }

        LOG.debug("maxRatio was " + maxRatio);
        recordResult(new MaxRatioEvent(maxRatio));
        return Collections.emptyList();
    }

}
