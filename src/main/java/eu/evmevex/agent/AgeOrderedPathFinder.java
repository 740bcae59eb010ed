/*
 * Finds reference paths from root objects down to sampled objects of several allocations at once.
 * For each allocation it marks the objects whose age lies closest to the mean age of all requested
 * objects as start nodes. It then grows a best-first search outward through the records that refer
 * to them, giving every node a per-allocation count of steps from the nearest start node. Each
 * root the search reaches is expanded back down along falling counts into one path per allocation
 * it reaches. The nodes map, the queue and the copied id list are shared by all steps and are
 * reset at the start of each resolve.
 */
package eu.evmevex.agent;

import eu.evmevex.agent.log.Logger;
import eu.evmevex.agent.tools.StopWatch;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.Queue;
import java.util.Set;

public class AgeOrderedPathFinder implements Resolver {

    private final static Logger LOG = Logger.getLogger(AgeOrderedPathFinder.class);

    /**
     * Must be set through setDump before resolve; fetchRecords and pollNode both query it.
     */
    private Dump dump;

    /**
     * Copy of the requested ids whose order fixes the position of each allocation in every
     * PathNode count array; it stays intact while the caller's list shrinks.
     */
    private List<Integer> allocationIds;

    /**
     * Search nodes keyed by record index, so a record reached from several sources is one node
     * whose counts are lowered in place.
     */
    Map<Integer, PathNode> nodes = new HashMap<Integer, PathNode>();

    /**
     * Ordered by PathNode.compareTo: non-klass nodes first, smallest positive count first,
     * non-root addresses before root ones on ties.
     */
    private Queue<PathNode> queue = new PriorityQueue<PathNode>();

    /**
     * Records of each requested allocation, filled by fetchRecords and read again by
     * processAllocation when seeding.
     */
    private Map<Integer, List<DumpRecord>> recordsByAllocation = new HashMap<Integer, List<DumpRecord>>();

    private Filter restrictor;

    public AgeOrderedPathFinder(Filter restrictor) {
        if (restrictor == null) {
            throw new NullPointerException("Path Restrictor must be specified");
        }
        this.restrictor = restrictor;
    }

    @Override
    public void setDump(Dump dump) {
        if (dump == null) {
            throw new IllegalArgumentException("Dump must be specified");
        }
        this.dump = dump;
    }

    @Override
    public Collection<ReferencePath> resolve(List<Integer> allocationIds) {
        // The copy is taken because collectPaths removes handled ids from the caller's list while
        // PathNode positions must stay fixed; nodes is cleared because each node's array length
        // was set from the previous id list.
        this.allocationIds = new ArrayList<Integer>(allocationIds);
        nodes.clear();
        queue.clear();
        Collection<ReferencePath> result = new LinkedList<ReferencePath>();

        seedStartNodes(allocationIds);

        // Each call handles one root; the loop ends when every requested id has been handled or
        // the queue runs dry, so ids no root reaches simply yield no path.
        boolean clean = collectPaths(allocationIds, result);

        while (!clean && !queue.isEmpty()) {
            clean = collectPaths(allocationIds, result);
        }
        return result;
    }

    /**
     * Pops nodes until one is a root, expanding every non-root on the way, then builds paths from
     * that root to each still-pending allocation it reaches. Returns true once the pending list
     * passed in is empty. Every allocation the root's counts reach is removed from pending even
     * when no path to it was built, so each id is answered by the first root that reaches it.
     */
    private boolean collectPaths(List<Integer> allocationIds, Collection<ReferencePath> result) {
        LOG.debug("More allocations to find " + allocationIds.size());
        if (queue.isEmpty()) {
            return allocationIds.isEmpty();
        }
        PathNode node = pollNode();
        // pollNode returns null for every non-root it expands, so this keeps going until a root
        // turns up or nothing is left.
        while (node == null && !queue.isEmpty()) {
            node = pollNode();
        }
        assert node == null || restrictor.isRoot(node.ref);
        if (node == null) {
            return allocationIds.isEmpty();
        }
        // Positions in this.allocationIds whose count is non-zero at this root, that is, the
        // allocations this root reaches.
        List<Integer> paths = node.nonZeroIndexes();
        LinkedList<PathNode> initialPath = new LinkedList<PathNode>();
        initialPath.add(node);
        Set<Integer> searchingIds = new HashSet<Integer>();
        // Only ids still pending are searched; ids an earlier root already answered are skipped.
        for (int i : paths) {
            Integer allocationId = this.allocationIds.get(i);
            if (allocationIds.contains(allocationId)) {
                searchingIds.add(allocationId);
            }
        }
        // The same filter kept as positions, read only by the debug log below.
        Set<Integer> searchingIndecises = new HashSet<Integer>();
        for (int i : paths) {
            if (allocationIds.contains(this.allocationIds.get(i))) {
                searchingIndecises.add(i);
            }
        }
        // expandPaths strikes ids from searchingIds as it finds them, so afterwards the set holds
        // only ids no found path covered, and the debug output appears only then.
        Collection<LinkedList<PathNode>> fullPaths = expandPaths(initialPath, searchingIds);
        if (!searchingIds.isEmpty()) {
            LOG.debug("Searched for %d indecises : %s", searchingIndecises.size(), searchingIndecises);
            LOG.debug("Found %d: ", fullPaths.size());
        }
        for (LinkedList<PathNode> path : fullPaths) {
            ReferencePath referencePath = new ReferencePath();
            for (PathNode n : path) {
                referencePath.add(n.ref);
            }
            result.add(referencePath);
        }
        // get returns an Integer, so remove(Object) is chosen and the id is removed by value, not
        // by position. Example: with this.allocationIds [7, 3] and position 1, the value 3 is
        // removed from the pending list.
        for (int i : paths) {
            allocationIds.remove(this.allocationIds.get(i));

        }
        return allocationIds.isEmpty();
    }

    /**
     * Depth-first walk from the path's last node toward start nodes, returning one full path per
     * searched id found. A path ends at a node marked leak whose allocation is searched. Otherwise
     * it steps to nodes whose address equals the last node's tag, the reverse of the step pollNode
     * takes, but only where some searched id has a positive count below the current node's, so
     * each step moves closer to a start node. searchingIds shrinks as ids are found, which tells
     * the caller what is left.
     */
    private Collection<LinkedList<PathNode>> expandPaths(LinkedList<PathNode> path, Set<Integer> searchingIds) {
        Collection<LinkedList<PathNode>> result = new LinkedList<LinkedList<PathNode>>();
        PathNode lastNode = path.getLast();
        if (lastNode.ref.leak && searchingIds.contains(ObjectIds.getAllocationId(lastNode.ref.tag))) {
            result.add(path);
            // Struck here so later branches stop looking for an allocation this path already
            // reached.
            searchingIds.remove(ObjectIds.getAllocationId(lastNode.ref.tag));
        }
        if (searchingIds.isEmpty()) {
            return result;
        }
        List<PathNode> referees = nodesAtAddress(lastNode.ref.tag);
        for (PathNode referee : referees) {
            // Skips a node already on this path; equality is decided by the wrapped record.
            if (path.contains(referee)) {
                continue;
            }
            // The child call gets its own set, so the ids it found are struck from this level's
            // set afterwards by removeVisitedPaths.
            Set<Integer> reachableIds = referee.reachableIds(searchingIds, lastNode);
            if (!reachableIds.isEmpty()) {
                LinkedList<PathNode> newPath = new LinkedList<PathNode>(path);
                newPath.add(referee);
                Collection<LinkedList<PathNode>> expandedPaths = expandPaths(newPath, reachableIds);
                result.addAll(expandedPaths);
                removeVisitedPaths(searchingIds, expandedPaths);
            }
            if (searchingIds.isEmpty()) {
                break;
            }
        }

        return result;
    }

    private void removeVisitedPaths(Set<Integer> searchingIds, Collection<LinkedList<PathNode>> expandedPaths) {
        for (LinkedList<PathNode> path : expandedPaths) {
            removeVisitedPath(searchingIds, path);
        }
    }

    private void removeVisitedPath(Set<Integer> searchingIds, LinkedList<PathNode> path) {
        for (PathNode node : path) {
            removeVisitedNode(searchingIds, node);
        }
    }

    /**
     * Strikes the allocation of every node on a returned path, not only of its last node, so an id
     * whose object lies mid-path also counts as found.
     */
    private void removeVisitedNode(Set<Integer> searchingIds, PathNode node) {
        searchingIds.remove(ObjectIds.getAllocationId(node.ref.tag));
    }

    /**
     * Linear scan over all known nodes; sorting makes the referees with the smallest counts be
     * tried first.
     */
    private List<PathNode> nodesAtAddress(long address) {
        List<PathNode> result = new ArrayList<PathNode>();
        for (PathNode node : nodes.values()) {
            if (node.ref.address == address) {
                result.add(node);
            }
        }
        Collections.sort(result);
        return result;
    }

    /**
     * Precondition: the queue is not empty, since the polled value is dereferenced at once. A root
     * is returned for path building; any other node is expanded by relaxing each record whose tag
     * equals its address, and null is returned. Excluded and klass records are skipped, so they
     * never enter the search.
     */
    private PathNode pollNode() {
        PathNode source = queue.poll();
        if (restrictor.isRoot(source.ref)) {
            LOG.debug("Found root " + source);
            return source;
        }
        StopWatch stopWatch = StopWatch.getInstance();
        stopWatch.start("getReferees");
        List<DumpRecord> referees = dump.getRecordsByTag(source.ref.address);
        stopWatch.stop("getReferees");
        boolean propagateId = !referees.isEmpty() && !ObjectIds.isRootAddress(referees.get(0).address);
        for (DumpRecord refee : referees) {
            if (restrictor.isExcluded(refee) || refee.isKlass()) {
                continue;
            }
            // Keyed by record index, so a record met through several sources shares one node.
            PathNode target = nodes.get(refee.index);
            if (target == null) {
                target = new PathNode(refee);
                nodes.put(refee.index, target);
            }
            // Requeued when any count drops, taken out first so no changed key stays in the heap.
            if (target.relaxFrom(source)) {
                final PathNode relaxed = target;
                queue.removeIf(queued -> queued == relaxed);
                queue.add(target);
            }
        }
        return null;
    }

    /**
     * The average is taken over every record of every requested allocation and then used to pick
     * one age per allocation.
     */
    private void seedStartNodes(List<Integer> allocationIds) {
        double average = averageAgeOf(allocationIds);
        LOG.debug("Average age: " + average);
        for (Integer allocationId : allocationIds) {
            processAllocation(allocationId, average);
        }
    }

    private double averageAgeOf(List<Integer> allocationIds) {
        fetchRecords(allocationIds);
        return averageOf(gatherRecordAges());
    }

    private void fetchRecords(List<Integer> allocationIds) {
        // Cleared first so records from an earlier resolve call do not enter the average.
        recordsByAllocation.clear();
        StopWatch stopWatch = StopWatch.getInstance();
        for (Integer allocationId : allocationIds) {
            stopWatch.start("getRecordsByAllocationId");
            List<DumpRecord> referees = dump.getRecordsOfType(allocationId);
            stopWatch.stop("getRecordsByAllocationId");
            recordsByAllocation.put(allocationId, referees);
        }
    }

    /**
     * Ages of all records of all allocations pooled together, so the mean weighs each allocation
     * by its record count. Example: three records aged 2 and one aged 10 give a mean of 4.
     */
    private List<Integer> gatherRecordAges() {
        List<Integer> result = new ArrayList<Integer>();
        for (List<DumpRecord> records : recordsByAllocation.values()) {
            List<Integer> ages = toAges(records);
            LOG.debug("Subaverage " + averageOf(ages));
            result.addAll(ages);
        }
        return result;
    }

    /**
     * Seeds the records of the single age closest to the average among this allocation's records.
     * An allocation without records is only logged and gets no start node, so no path can be found
     * for it.
     */
    private void processAllocation(Integer allocationId, double average) {
        LOG.info("Starting processing " + allocationId);
        final StopWatch stopWatch = StopWatch.getInstance();
        List<DumpRecord> targetNodes = recordsByAllocation.get(allocationId);
        if (targetNodes == null || targetNodes.isEmpty()) {
            LOG.warn("There are no target objects for allocationId %d!\n", allocationId);
            return;
        }

        List<Integer> knownAges = toAges(targetNodes);
        List<Integer> entryAges = sortByDistance(knownAges, average);
        stopWatch.start("fillStartNodes");
        // Only the closest age is used; on a tie the age met first in the records wins, because
        // Collections.sort is stable.
        fillStartNodes(targetNodes, allocationId, entryAges.iterator().next());
        stopWatch.stop("fillStartNodes");

    }

    /**
     * Orders ages by distance from the average; signum turns the double difference into -1, 0 or 1
     * for the comparator. Example: average 10.4 and ages [8, 11, 10] give distances 2.4, 0.6 and
     * 0.4, so the order is [10, 11, 8].
     */
    private List<Integer> sortByDistance(List<Integer> ages, final double average) {
        ArrayList<Integer> list = new ArrayList<Integer>(ages);
        Collections.sort(list, new Comparator<Integer>() {

            public int compare(Integer a, Integer b) {
                return (int) Math.signum(Math.abs(a - average) - Math.abs(b - average));
            }

        });
        return list;
    }

    /**
     * Summed in a long so many large ages cannot overflow an int; an empty collection gives 0.0
     * divided by 0, which is NaN.
     */
    private double averageOf(Collection<Integer> values) {
        long sum = 0;
        for (Integer i : values) {
            sum += i;
        }
        return (double) sum / values.size();
    }

    private List<Integer> toAges(Collection<DumpRecord> targetNodes) {
        List<Integer> result = new ArrayList<Integer>(targetNodes.size());
        for (DumpRecord node : targetNodes) {
            result.add(ObjectIds.getAge(node.tag));
        }
        return result;
    }

    /**
     * Marks every record of this allocation with the chosen age as a leak, gives its node a count
     * of 1 for the allocation and queues it. A record already known keeps its node, which then
     * holds counts for more than one allocation.
     */
    private void fillStartNodes(List<DumpRecord> referees, int allocationId, int entryAge) {
        LOG.debug("Filling start nodes for %d with %d old ones.", allocationId, entryAge);
        for (DumpRecord node : referees) {
            if (ObjectIds.getAge(node.tag) != entryAge) {
                continue;
            }
            node.leak = true;
            assert allocationId == ObjectIds.getAllocationId(node.tag);

            PathNode nodeToAdd = nodes.get(node.index);
            if (nodeToAdd == null) {
                nodeToAdd = new PathNode(node);
                nodes.put(node.index, nodeToAdd);
            }
            nodeToAdd.increment(allocationId);
            queue.add(nodeToAdd);
        }

        LOG.info("Start nodes fill. Queue is now %d nodes big\n", queue.size());
    }

    /**
     * Search node wrapping one record, with one step count per requested allocation: 1 at a start
     * node, one more per hop away, 0 while unreached.
     */
    class PathNode implements Comparable<PathNode> {
        public DumpRecord ref;

        /**
         * Length is fixed at construction from allocationIds.size(), so nodes cannot outlive a
         * change of the id list.
         */
        private int[] allocationCounts;

        public PathNode(DumpRecord ref) {
            allocationCounts = new int[allocationIds.size()];
            this.ref = ref;
        }

        /**
         * The position comes from indexOf, so the id must be in allocationIds; otherwise indexOf
         * yields -1 and the array access throws.
         */
        public void increment(int allocationId) {
            int index = allocationIds.indexOf(allocationId);
            allocationCounts[index]++;
        }

        /**
         * An id is reachable through this node when this node has been reached for it and sits
         * strictly nearer its start node than lastNode. Example: a count of 2 here and 3 at
         * lastNode qualifies; 3 and 3 does not.
         */
        public Set<Integer> reachableIds(Set<Integer> searchingIds, PathNode lastNode) {
            Set<Integer> reachableIds = new HashSet<Integer>();
            for (Integer id : searchingIds) {
                int idx = allocationIds.indexOf(id);
                int myCount = allocationCounts[idx];
                int lastNodeCount = lastNode.allocationCounts[idx];
                if (myCount > 0 && myCount < lastNodeCount) {
                    reachableIds.add(id);
                }
            }
            return reachableIds;
        }

        public List<Integer> nonZeroIndexes() {
            List<Integer> result = new ArrayList<Integer>();
            for (int i = 0; i < allocationCounts.length; i++) {
                if (allocationCounts[i] != 0) {
                    result.add(i);
                }
            }
            return result;
        }

        /**
         * Lowers each count to the source's count plus one wherever the source has reached that
         * allocation and this node is unreached or farther away. Example: source [1, 0, 4] and
         * this node [0, 0, 9] become [2, 0, 5], and true is returned.
         */
        public boolean relaxFrom(PathNode source) {
            boolean updated = false;
            for (int i = 0; i < allocationCounts.length; i++) {
                if (source.allocationCounts[i] == 0) {
                    continue;
                }
                if (allocationCounts[i] == 0 || allocationCounts[i] > source.allocationCounts[i] + 1) {
                    updated = true;
                    allocationCounts[i] = source.allocationCounts[i] + 1;
                }
            }
            return updated;
        }

        /**
         * Smallest positive count; a node with all zeros yields Integer.MAX_VALUE and so sorts
         * after every reached node.
         */
        private int minCount() {
            int minCount = Integer.MAX_VALUE;
            for (int i : allocationCounts) {
                if (i > 0 && i < minCount) {
                    minCount = i;
                }
            }
            return minCount;
        }

        /**
         * Klass records sort after all others; within each group the smaller minimum count comes
         * first, and compareByRoot breaks ties.
         */
        public int compareNodes(PathNode other) {
            if (ref.isKlass()) {
                return other.ref.isKlass() ? compareByMinCount(other) : 1;
            }
            return other.ref.isKlass() ? -1 : compareByMinCount(other);
        }

        /**
         * Puts a node at a root address after one that is not; two of the same kind compare equal.
         */
        private int compareByRoot(PathNode other) {
            if (ObjectIds.isRootAddress(ref.address)) {
                return ObjectIds.isRootAddress(other.ref.address) ? 0 : 1;
            }
            return ObjectIds.isRootAddress(other.ref.address) ? -1 : 0;
        }

        private int compareByMinCount(PathNode other) {
            int diff = minCount() - other.minCount();
            if (diff == 0 && other != this) {
                diff = compareByRoot(other);
            }
            return diff;
        }

        /**
         * Depends on the wrapped record only, matching equals, so path.contains in expandPaths
         * compares records.
         */
        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            result = prime * result + ((ref == null) ? 0 : ref.hashCode());
            return result;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj)
                return true;
            if (obj == null)
                return false;
            if (getClass() != obj.getClass())
                return false;
            PathNode other = (PathNode) obj;
            if (ref == null) {
                if (other.ref != null)
                    return false;
            } else if (!ref.equals(other.ref))
                return false;
            return true;
        }

        @Override
        public String toString() {
            StringBuilder builder = new StringBuilder("Node [ref=" + ref + ", allocations=");
            for (int i : allocationCounts) {
                builder.append(i).append("; ");
            }
            builder.append("]");
            return builder.toString();
        }

        @Override
        public int compareTo(PathNode other) {
            return compareNodes(other);
        }
    }

    /**
     * Writes a fixed set of eleven sample records to a file through a little-endian buffered
     * writer and prints the resulting file length.
     */
    public static void main(String[] args) throws IOException {
        RandomAccessFile file = new RandomAccessFile(new File("/tmp/test.ref"), "rw");
        BufferedBinaryFile bbf = new LittleEndianBufferedFile(24, file);
        long initial = 17596481011712L;
        new DumpRecord(1, initial + 100, 'F', 1, initial + 1).write(bbf);
        new DumpRecord(2, initial + 100, 'F', 2, initial + 2).write(bbf);
        new DumpRecord(3, initial + 200, 'F', 1, initial + 100).write(bbf);
        new DumpRecord(4, initial + 300, 'F', 1, initial + 200).write(bbf);
        new DumpRecord(5, initial + 400, 'F', 1, initial + 200).write(bbf);
        new DumpRecord(6, initial + 1000, 'F', 1, initial + 300).write(bbf);
        new DumpRecord(7, initial + 1000, 'F', 2, initial + 400).write(bbf);
        new DumpRecord(8, initial + 500, 'F', 1, initial + 3).write(bbf);
        new DumpRecord(11, initial + 500, 'F', 2, initial + 500).write(bbf);
        new DumpRecord(9, initial + 1000, 'F', 3, initial + 500).write(bbf);
        new DumpRecord(10, 0, 'F', 1, initial + 1000).write(bbf);
        System.out.println(bbf.getFileLength());
        file.close();
    }
}
