/*
 * Supplies the data an HTML heap report needs: allocation sites, leaking-object counts from the
 * agent's statistics, and retained sizes per root. prepareOutput computes retained sizes for every
 * root key at once, and the per-id lookups and the heap summary read that result.
 */
package eu.evmevex.agent;

import eu.evmevex.agent.collect.GenCounter;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class RetainedHeapView extends AbstractHtmlReporter {

    public RetainedHeapView(ClassResolver resolver) {
        super(resolver);
    }

    /**
     * Root id to retained bytes; empty until prepareOutput runs, so lookups before then give null.
     */
    private Map retainedByIndex = new HashMap();

    private Map computeRetained(Map pathsByRoot) {
        Map map = new HashMap();
        // The two arrays are parallel: retained[i] is read back as the size for the root in
        // index[i].
        long[] index = new long[pathsByRoot.size()];
        long[] retained = new long[pathsByRoot.size()];
        int i = 0;
        for (Iterator it = pathsByRoot.keySet().iterator(); it.hasNext();) {
            Integer key = ((Integer) it.next());
            index[i++] = key.intValue();
        }
        GenCounter.calculateRetainedHeap(index, retained);
        for (i = 0; i < index.length; i++) {
            map.put((int) index[i], Long.valueOf(retained[i]));
        }
        return map;
    }

    @Override
    protected AllocationSite allocationSite(Integer allocId) {
        return Agent.getInstance().getAllocationSites().getAllocationSite(allocId.intValue());
    }

    @Override
    protected String leakingObjectsCount(Integer allocId) {
        AbstractSnapshot snap = Agent.getInstance().getStatistic().getStatistics(allocId.intValue());
        // A root without statistics counts as 0 objects.
        return String.valueOf(snap == null ? 0l : snap.getSize());
    }

    @Override
    protected Long retainedSize(Integer allocId) {
        return (Long) retainedByIndex.get(allocId);
    }

    @Override
    protected void prepareOutput(Map pathsByRoot) {
        retainedByIndex = computeRetained(pathsByRoot);
    }

    @Override
    protected String heapInfo(Map pathsByRoot) {
        String template = loadTemplate("heapInfoOnline");
        ProcessInfo pInfo = ProcessInfoFactory.create();
        String totalHeap = ByteFormatter.formatBytes(pInfo.getMaxHeap());
        // Occupied heap is the sum of the retained sizes of all roots, shown against the JVM's max
        // heap, both formatted like "1.5G".
        return template.replace("<%occupiedHeap%>", ByteFormatter.formatBytes(totalRetained(pathsByRoot)))
                .replace("<%totalHeap%>", totalHeap);
    }

    private long totalRetained(Map map) {
        long total = 0;
        for (Iterator it = map.keySet().iterator(); it.hasNext();) {
            Integer key = (Integer) it.next();
            Long retained = retainedSize(key);
            // Roots with no computed size add nothing.
            if (retained != null) {
                total += retained.longValue();
            }
        }
        return total;
    }

    @Override
    protected String renderReference(ClassDescriptor descriptor, DumpRecord record, int shift) {
        return String
                .format(
                        "<p style=\"margin-left:%dpx\">in <span class=\"highlight\">%s</span> of <span class=\"highlight\">%s</span></p>",
                        shift, descriptor.getFieldName(record.size), toDottedName(descriptor.getName()));
    }

}
