package eu.evmevex.agent;

import eu.evmevex.agent.collect.GenCounter;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class RetainedHeapView extends AbstractHtmlReporter {

    public RetainedHeapView(ClassResolver resolver) {
        super(resolver);
    }

    private Map retainedByIndex = new HashMap();

    /**
     * Keys must be Integers. They are widened to long for GenCounter, which fills the parallel
     * retained array, and the results are keyed back by int.
     */
    private Map computeRetained(Map m) {
        Map map = new HashMap();
        long[] index = new long[m.size()];
        long[] retained = new long[m.size()];
        int i = 0;
        for (Iterator it = m.keySet().iterator(); it.hasNext();) {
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
    protected AllocationSite classInfo(Integer allocId) {
        return Agent.getInstance().getAllocationSites().getAllocationSite(allocId.intValue());
    }

    @Override
    protected String leakingObjectsCount(Integer allocId) {
        AbstractSnapshot snap = Agent.getInstance().getStatistic().getStatistics(allocId.intValue());
        return String.valueOf(snap == null ? 0l : snap.getSize());
    }

    @Override
    protected Long allocationId(Integer allocId) {
        return (Long) retainedByIndex.get(allocId);
    }

    @Override
    protected void prepareOutput(Map m) {
        retainedByIndex = computeRetained(m);
    }

    @Override
    protected String heapInfo(Map retained) {
        String template = loadTemplate("heapInfoOnline");
        ProcessInfo pInfo = ProcessInfoFactory.create();
        String totalHeap = ByteFormatter.formatBytes(pInfo.getMaxHeap());
        return template.replace("<%occupiedHeap%>", ByteFormatter.formatBytes(totalRetained(retained)))
                .replace("<%totalHeap%>", totalHeap);
    }

    /**
     * Sums the retained values of the map's keys, skipping keys with no computed value.
     */
    private long totalRetained(Map map) {
        long total = 0;
        for (Iterator it = map.keySet().iterator(); it.hasNext();) {
            Integer key = (Integer) it.next();
            Long allocId = allocationId(key);
            if (allocId != null) {
                total += allocId.longValue();
            }
        }
        return total;
    }

    @Override
    protected String renderReference(ClassDescriptor ak, DumpRecord am, int shift) {
        return String
                .format(
                        "<p style=\"margin-left:%dpx\">in <span class=\"highlight\">%s</span> of <span class=\"highlight\">%s</span></p>",
                        shift, ak.getFieldName(am.size), toDottedName(ak.getName()));
    }

}
