/*
 * Finds one reference path per requested allocation with a unit-weight shortest-path search. For
 * each allocation it tries candidate ages in order of closeness to the mean age of all requested
 * objects, seeds the objects of that age at weight 1, and spreads outward through the records that
 * refer to each node. The search stops when a non-klass root is reached or a klass entry is
 * dequeued, and the node where it stopped is kept in paths. constructPath then walks back through
 * nodes by following each record's tag down to the seeded object, and resetNodes clears weights
 * before the next allocation.
 */
package eu.evmevex.agent;

import eu.evmevex.agent.log.Logger;
import eu.evmevex.agent.tools.StopWatch;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.SortedSet;
import java.util.TreeSet;

public class DijkstraPathFinder implements Resolver {

    private final static Logger LOG = Logger.getLogger(DijkstraPathFinder.class);

    private Dump dump;

    private Filter restrictor;

    /**
     * Keyed by record address; an entry's ref is the record through which it was first reached,
     * whose tag is the address of the node one step nearer the start.
     */
    Map<Long, WeightedNode> nodes = new HashMap<Long, WeightedNode>();

    /**
     * Ordered by QueueEntry: klass entries last, then lowest weight, then non-root addresses
     * first, then creation order.
     */
    private PriorityQueue<QueueEntry> queue = new PriorityQueue<QueueEntry>(100);

    private Map<Integer, List<DumpRecord>> recordsByAllocation = new HashMap<Integer, List<DumpRecord>>();

    /**
     * End node of the found path per allocation; an allocation missing here gets an empty path.
     */
    Map<Integer, WeightedNode> paths = new HashMap<Integer, WeightedNode>();

    private List<Integer> allocationIds;

    /**
     * Running sum in a long plus a count; with no values, average() is 0.0 divided by 0, which is
     * NaN.
     */
    static class AverageAccumulator {
        long sum = 0;
        long count = 0;

        private AverageAccumulator() {
        }

        void add(int value) {
            sum += value;
            count++;
        }

        double average() {
            return ((double) sum) / count;
        }
    }

    public DijkstraPathFinder(Filter restrictor) {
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
        // Kept as given and only read, by processQueueEntry when it marks leak records.
        this.allocationIds = allocationIds;
        paths.clear();
        Collection<ReferencePath> result = new LinkedList<ReferencePath>();
        double average = averageAge(allocationIds);
        LOG.debug("averageAge: %f", average);
        int target = allocationIds.size();
        int count = 1;
        for (int allocation : allocationIds) {
            LOG.info("Starting processing %d (%d/%d)", allocation, count++, target);
            ReferencePath path = findPath(allocation, average);
            // An allocation with no records or no reachable root gives an empty path and is left
            // out of the result.
            if (!path.isEmpty()) {
                result.add(path);
            }
        }
        return result;
    }

    private double averageAge(List<Integer> allocationIds) {
        fetchRecords(allocationIds);
        AverageAccumulator averageAccumulator = new AverageAccumulator();
        for (List<DumpRecord> records : recordsByAllocation.values()) {
            for (DumpRecord record : records) {
                averageAccumulator.add(ObjectIds.getAge(record.tag));
            }
        }
        return averageAccumulator.average();
    }

    private void fetchRecords(List<Integer> allocationIds) {
        recordsByAllocation.clear();
        StopWatch.TaskTimer timer = StopWatch.getInstance().getTimer("getRecordsByAllocationId");
        for (Integer allocationId : allocationIds) {
            timer.start();
            List<DumpRecord> referees = dump.getRecordsOfType(allocationId);
            timer.stop();
            // Allocations without records are not stored, so findPath gets null for them and
            // warns.
            if (!referees.isEmpty()) {
                recordsByAllocation.put(allocationId, referees);
            }
        }
    }

    /**
     * Tries each age in turn until one leads to a path, then builds it and resets node weights.
     * Weights are reset only after the loop, so nodes reached while trying an earlier age keep
     * their weight during later tries and are not queued again.
     */
    private ReferencePath findPath(int allocationId, final double averageAge) {
        final StopWatch stopWatch = StopWatch.getInstance();
        stopWatch.start("getRecordsByAllocationId");
        List<DumpRecord> targetNodes = recordsByAllocation.get(allocationId);
        stopWatch.stop("getRecordsByAllocationId");
        if (targetNodes == null || targetNodes.isEmpty()) {
            LOG.warn("There are no target objects for allocationId %d!\n", allocationId);
            return new ReferencePath();
        }
        Collection<Integer> ages = sortedAges(targetNodes);

        for (Integer age : sortByDistance(ages, averageAge)) {
            stopWatch.start("fillStartNodes");
            fillStartNodes(targetNodes, allocationId, age);
            stopWatch.stop("fillStartNodes");

            stopWatch.start("Dijkstra shortestPath");
            runDijkstra();
            stopWatch.stop("Dijkstra shortestPath");
            if (paths.containsKey(allocationId)) {
                break;
            }
        }
        stopWatch.start("constructPath");
        ReferencePath path = constructPath(paths.get(allocationId));
        stopWatch.stop("constructPath");
        resetNodes();
        return path;
    }

    private Collection<Integer> sortByDistance(Collection<Integer> ages, final double averageAge) {
        ArrayList<Integer> list = new ArrayList<Integer>(ages);
        Collections.sort(list, new Comparator<Integer>() {

            public int compare(Integer a, Integer b) {
                return (int) Math.signum(Math.abs(a - averageAge) - Math.abs(b - averageAge));
            }

        });
        return list;
    }

    /**
     * Distinct ages, so each age is tried once; the ascending order also settles equally distant
     * ages, since the sort after it is stable.
     */
    private Collection<Integer> sortedAges(List<DumpRecord> targetNodes) {
        SortedSet<Integer> result = new TreeSet<Integer>();
        for (DumpRecord node : targetNodes) {
            result.add(ObjectIds.getAge(node.tag));
        }
        return result;
    }

    private void resetNodes() {
        for (WeightedNode node : nodes.values()) {
            node.reset();
        }
    }

    private void runDijkstra() {
        QueueEntry entry = null;
        while ((entry = pollQueue()) != null) {
            processQueueEntry(entry);
        }
    }

    /**
     * Starts at the end node from paths and follows ref.tag to the next node until it reaches a
     * leaf start node or an address with no node; a null argument gives an empty path.
     */
    private ReferencePath constructPath(WeightedNode node) {
        ReferencePath path = new ReferencePath();
        while (node != null) {
            DumpRecord ref = node.ref;
            path.add(ref);
            if (node.leaf) {
                break;
            }
            node = nodes.get(ref.tag);
            assert node == null || node.ref.address == ref.tag : node + "/" + ref;
        }
        return path;
    }

    /**
     * Seeds each record of the given age at weight 1, marks it as leaf and leak, and points its
     * node's ref back at this record so constructPath stops there.
     */
    private void fillStartNodes(List<DumpRecord> referees, int allocationId, int age) {
        LOG.debug("Filling start nodes for %d with %d old ones.", allocationId, age);
        for (DumpRecord node : referees) {
            if (ObjectIds.getAge(node.tag) != age) {
                continue;
            }

            assert allocationId == ObjectIds.getAllocationId(node.tag);

            WeightedNode wfNode = nodes.get(node.address);
            if (wfNode == null) {
                wfNode = new WeightedNode(node, true);
                nodes.put(node.address, wfNode);
            }
            // Skip twins
            if (!wfNode.hasWeight()) {
                queue.add(new QueueEntry(wfNode, 1, allocationId));
                wfNode.update(1, node);
                wfNode.leaf = true;
                wfNode.ref.leak = true;
            }
        }

        LOG.info("Start nodes fill. Queue is %d nodes big for age %d\n", queue.size(), age);
    }

    /**
     * A dequeued klass entry ends the search with that node as path end; because klass entries
     * sort last, this happens only when no other entry is waiting. Otherwise each non-excluded
     * record whose tag is this node's address is relaxed, and reaching a non-klass root empties
     * the queue.
     */
    private void processQueueEntry(QueueEntry entry) {
        if (entry.node.ref.isKlass()) {
            LOG.debug("Got K reference from queue");
            paths.put(entry.allocationId, entry.node);
            clearQueue();
            return;
        }
        StopWatch stopWatch = StopWatch.getInstance();
        stopWatch.start("getReferees");
        List<DumpRecord> referees = dump.getRecordsByTag(entry.node.ref.address);
        stopWatch.stop("getReferees");
        for (DumpRecord refNode : referees) {
            if (restrictor.isExcluded(refNode)) {
                continue;
            }
            stopWatch.start("processNode");
            // Flags the record as a leak when its allocation is one of the requested ones, so
            // built paths also mark other requested objects met on the way.
            refNode.leak = allocationIds.contains(ObjectIds.getAllocationId(refNode.tag));
            // A fresh wrapper per record; relaxChild stores it only when no node exists yet at
            // that address.
            WeightedNode wn = new WeightedNode(refNode, false);
            boolean hasPath = relax(entry, wn);
            stopWatch.stop("processNode");
            if (hasPath) {
                clearQueue();
                break;
            }
        }
    }

    /**
     * The root test uses the record just reached, so a root ends the search even when its node
     * already had a weight; then relaxChild hands back the unstored wrapper, whose ref still
     * points one step back.
     */
    private boolean relax(QueueEntry entry, WeightedNode wn) {
        WeightedNode child = relaxChild(entry, wn);
        if (restrictor.isRoot(wn.ref) && !wn.ref.isKlass()) {
            paths.put(entry.allocationId, child);
            return true;
        }
        return false;
    }

    private void clearQueue() {
        queue.clear();
    }

    private QueueEntry pollQueue() {
        return queue.poll();
    }

    /**
     * Gives a node its weight only the first time it is reached; since every step costs 1 and the
     * queue pops the lowest weight first, that weight is its fewest steps from a start node. The
     * node's ref becomes the record that reached it, so its tag is the parent's address, as the
     * assert checks.
     */
    private WeightedNode relaxChild(QueueEntry parent, WeightedNode child) {

        int allocation = parent.allocationId;
        int weight = parent.weight + 1;

        WeightedNode node = child;
        if (nodes.containsKey(child.ref.address)) {
            node = nodes.get(child.ref.address);
        } else {
            nodes.put(child.ref.address, child);
        }
        if (!node.hasWeight()) {
            node.update(weight, child.ref);
            queue.add(new QueueEntry(node, weight, allocation));
            assert node.ref.tag == parent.node.ref.address : node + "/" + child + "->" + parent;
            return node;
        }
        return child;
    }
}
