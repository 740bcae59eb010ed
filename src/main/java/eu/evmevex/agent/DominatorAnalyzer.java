/*
 * Locates where a leak is held. The path finder turns allocation ids into reference paths through
 * a dump, and these paths become an integer graph rooted at a synthetic vertex. The nearest common
 * dominator of the path ends gives the leak source tag, and records after that tag on each path
 * are marked as leaks. resolve drives these steps in a fixed order and leaves state in the graph
 * and tagToId fields, which the later steps read.
 */
package eu.evmevex.agent;

import eu.evmevex.agent.log.Logger;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class DominatorAnalyzer  implements Resolver {

    /**
     * The synthetic root vertex. Dominators are computed from it, and valid records get an extra
     * arc from it.
     */
    private static final int FIRST_ID = 1;
    private static final Logger LOGGER = Logger.getLogger(DominatorAnalyzer.class);
    private Filter validityFilter;
    private DijkstraPathFinder pathFinder;

    private DominatorGraph graph;
    /**
     * Maps both record addresses and tags, boxed as Long, to vertex ids. The same long value
     * therefore always becomes the same vertex, which joins the paths together. The map is cleared
     * on each build.
     */
    private Map tagToId = new HashMap();



    public DominatorAnalyzer(Filter validityFilter) {
        this.validityFilter = validityFilter;
        pathFinder = new DijkstraPathFinder(validityFilter);
    }

    /**
     * Gives the path finder the dump it searches when resolve is called.
     */
    public void setDump(Dump dump) {
        LOGGER.debug("Dump has %d records", dump.getRecordCount());
        pathFinder.setDump(dump);
    }

    /**
     * Turns every path record into an arc from its address vertex to its tag vertex.
     */
    private DominatorGraph buildGraph(Collection candidates) {
        // Ids are incremented before each assignment, so new vertices get 2, 3, and so on, and
        // currentId ends as the highest id. For example, with a valid record at address A and tag
        // T: A becomes 2, arc 1 to 2 is added, T becomes 3, arc 2 to 3 is added, edges is 2 and
        // the vertex count is 3.
        int currentId = FIRST_ID;
        tagToId.clear();

        int edges = 0;
        List link = new ArrayList();

        for (Iterator i = candidates.iterator(); i.hasNext();) {
            Candidates currentPath = (Candidates) i.next();
            for (DumpRecord rec: (Iterable<DumpRecord>) currentPath) {
                long address = rec.address;
                Integer fromIdx = (Integer) tagToId.get(address);
                if (fromIdx == null) {
                    currentId++;
                    fromIdx = currentId;
                    tagToId.put(address, fromIdx);

                    // valid records are additionally linked from the root vertex
                    if (validityFilter.accepts(rec)) {
                        // Arcs are stored flat as (from, to) pairs, so link always holds twice as
                        // many entries as edges counts.
                        link.add(FIRST_ID);
                        link.add(fromIdx);
                        edges++;
                    }
                }

                long tag = rec.tag;
                Integer toIdx = (Integer) tagToId.get(tag);
                if (toIdx == null) {
                    currentId++;
                    toIdx = currentId;
                    tagToId.put(tag, toIdx);
                }

                link.add(fromIdx);
                link.add(toIdx);
                edges++;

                if (edges % 100000 == 0)
                    LOGGER.debug(edges + " arcs converted");
            }
        }

        int[] arcs = new int[link.size()];
        int i = 0;
        for (Object anArc: link) {
            arcs[i++] = (Integer) anArc;
        }
        LOGGER.debug(String.valueOf(edges));

        DominatorGraph graph = new DominatorGraph();
        // The vertex count passed is the highest assigned id, because ids run densely from 1 to
        // currentId.
        graph.buildGraph(currentId, edges, arcs, false);
        LOGGER.debug("Graph built");
        return graph;
    }

    /**
     * The steps must run in this order. The graph field has to be set before commonDominator uses
     * it, and computeDominators records the DFS order that nearestCommonDominator later reads.
     */
    public Collection resolve(List allocations) {
        for (Integer alloc: (List<Integer>) allocations) {
            LOGGER.debug("Allocation %d; classTag %d; valid? %s", alloc, ObjectIds.getClassTag(alloc), validityFilter.accepts(alloc));
        }


        Collection candidates = pathFinder.resolve(allocations);
        graph = buildGraph(candidates);
        // The result is indexed by vertex id and holds each vertex's immediate dominator id; the
        // root maps to itself.
        int[] dominators = graph.computeDominators(FIRST_ID);


        // dominatorIds and commonDominator read the first path, so candidates must not be empty
        // here.
        Integer commonDominator = commonDominator(dominatorIds(candidates), dominators);
        long leakSourceTag = tagForId(commonDominator);

        LOGGER.debug("Found dominator tag " + leakSourceTag);
        markLeaks(candidates, allocations, leakSourceTag);
        return candidates;
    }

    /**
     * On each path, records up to and including the first one whose tag equals leakSourceTag are
     * skipped. The remaining records are marked as leaks when their address matches a target class
     * tag. If no record matches, the skip consumes the whole path and nothing on it is marked.
     */
    private void markLeaks(Collection candidates, List allocations, long leakSourceTag) {
        List targetClasses = toClassTags(allocations);
        LOGGER.debug("TargetClasses : " + targetClasses);
        for (Iterator i = candidates.iterator(); i.hasNext();) {
            Iterator current = ((Candidates) i.next()).iterator();
            DumpRecord record = (DumpRecord) current.next();

            // The record whose tag matched is not itself checked, because the marking loop starts
            // after it.
            while (record.tag != leakSourceTag && current.hasNext()) {
                record = (DumpRecord) current.next();
            }

            while (current.hasNext()) {
                DumpRecord leakCandidate = (DumpRecord) current.next();
                // Overwrites the flag on every later record. The address is narrowed to int so it
                // can be compared with the Integer class tags.
                leakCandidate.leak = targetClasses.contains((int) leakCandidate.getAddressValue());
                if (leakCandidate.leak) {
                    LOGGER.debug("Marking as leak : " + leakCandidate);
                }
            }
        }
    }

    /**
     * Converts allocation ids to class tags, keeping their order and any duplicates.
     */
    private List toClassTags(List allocations) {
        List targetClasses = new ArrayList(allocations.size());
        for (Integer allocationId: (List<Integer>) allocations) {
            targetClasses.add(ObjectIds.getClassTag(allocationId));
        }
        return targetClasses;
    }

    /**
     * Reverse lookup by a linear scan. Ids are unique per build, so at most one entry matches; 0
     * is returned when none does.
     */
    private long tagForId(int commonDominator) {
        for (Object o: tagToId.entrySet()) {
            Map.Entry<Long, Integer> entry = (Map.Entry<Long,Integer>) o;
            if (entry.getValue().equals(commonDominator)) {
                return entry.getKey();
            }
        }
        return 0;
    }

    /**
     * Takes the last record of each path and looks up the vertex id of that record's tag, giving
     * one id per path in iteration order.
     */
    private int[] dominatorIds(Collection candidates) {
        int[] dominatorIDs = new int[candidates.size()];
        int idx = 0;
        for (Iterator i = candidates.iterator(); i.hasNext();) {
            Iterator current = ((Candidates) i.next()).iterator();
            DumpRecord dominator = null;
            while (current.hasNext()) {
                dominator = (DumpRecord) current.next();
            }
            dominatorIDs[idx++] = (Integer) tagToId.get(dominator.tag);
        }
        return dominatorIDs;
    }

    /**
     * Folds the ids pairwise through nearestCommonDominator, so three ends a, b and c give
     * ncd(ncd(a, b), c). A single path returns its own end.
     */
    private Integer commonDominator(int[] dominators, int[] dominatorTree) {
        int rootID = dominators[0];
        for (int k = 1; k < dominators.length; k++) {
            rootID = graph.nearestCommonDominator(rootID, dominators[k], dominatorTree);
        }
        LOGGER.debug("NCD found: "+ rootID);
        
        return rootID;
    }
}
