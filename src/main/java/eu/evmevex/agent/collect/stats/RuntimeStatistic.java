/*
 * Tracks allocation events reported by instrumented code and groups the objects into statistics
 * keyed by allocation site and class. enqueue places events on a bounded queue once the age
 * counter reaches the configured first tagging generation; a daemon thread takes them off, assigns
 * class indexes, finds or creates the matching MutableClassStatistic and has native code tag the
 * object. freeInstances, a static entry point that works on the instance set by createInstance,
 * removes freed objects from their statistics and then advances generation tracking. stopTracking
 * detaches the recorder listener and ends the worker, which createReferenceDump requires first.
 */
package eu.evmevex.agent.collect.stats;

import eu.evmevex.agent.AllocationEvent;
import eu.evmevex.agent.AllocationSite;
import eu.evmevex.agent.AbstractSnapshot;
import eu.evmevex.agent.Configuration;
import eu.evmevex.agent.Counter;
import eu.evmevex.agent.GenerationTracker;
import eu.evmevex.agent.LeakDetectedEvent;
import eu.evmevex.agent.MutableClassStatistic;
import eu.evmevex.agent.ObjectIds;
import eu.evmevex.agent.EvmevexStatus;
import eu.evmevex.agent.ProgressEvent;
import eu.evmevex.agent.ProgressListener;
import eu.evmevex.agent.collect.GenCounter;
import eu.evmevex.agent.instrumentation.AllocationRecorder;
import eu.evmevex.agent.log.Logger;

import java.io.PrintWriter;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.WeakHashMap;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

public final class RuntimeStatistic implements ProgressListener {
    /**
     * Initial capacity of the statistics map.
     */
    static int mapCapacity = 10000;

    /**
     * Set only by createInstance; freeInstances dereferences it, so createInstance must run before
     * any call to freeInstances.
     */
    private static RuntimeStatistic instance = null;
    private static final Logger logger = Logger.getLogger(RuntimeStatistic.class);

    private Map<Integer, MutableClassStatistic> statisticsByIndex;
    private int taggedGenerations;
    /**
     * Maps Class to its Integer index; as a WeakHashMap it is not thread-safe, so every access is
     * guarded by synchronizing on it.
     */
    private Map classIndexes;
    private AtomicInteger classIndexCounter;
    protected BlockingQueue newObjectsQueue;
    private Thread trackerThread;
    private GenerationTracker detectionTracker;
    private Counter ageCounter;
    /**
     * Latches to true once the age counter reaches firstTaggingGeneration and is never reset.
     */
    private boolean taggingStarted = false;
    private int firstTaggingGeneration = 0;

    /** Collection of data which will be used for debugging purposes **/
    public static final AtomicLong presentedCount = new AtomicLong(0);
    public static final AtomicLong rejectedCount = new AtomicLong(0);
    public static final AtomicLong collectedBeforeTagging = new AtomicLong(0);

    public RuntimeStatistic(Configuration conf, Counter detectionCounter, Counter ageCounter) {
        this.statisticsByIndex = new ConcurrentHashMap<Integer, MutableClassStatistic>(mapCapacity);
        this.taggedGenerations = 0;
        this.classIndexes = new WeakHashMap();
        this.classIndexCounter = new AtomicInteger(0);
        this.detectionTracker = new GenerationTracker(detectionCounter);
        this.ageCounter = ageCounter;

        this.newObjectsQueue = new ArrayBlockingQueue(conf.getNewObjectsQueueMaxSize());

        this.firstTaggingGeneration = conf.firstTaggingGeneration();

        // The worker is a daemon, so it does not keep the JVM alive; it is started before the
        // first tagObject call below.
        trackerThread = new Thread(new TrackingWorker(), "Evmevex Instance tracker-1.");
        trackerThread.setDaemon(true);
        trackerThread.start();
        
        // Tags the RuntimeStatistic Class object itself on the constructing thread, bypassing both
        // the queue and the tagging-generation gate.
        tagObject(new AllocationEvent(-1, getClass(), getClass().getName(), "clazz", "clazz", -1));
    }

    public void enqueue(AllocationEvent allocationEvent) {
        // With firstTaggingGeneration 3, events are ignored while the counter reads 0 to 2; at 3
        // the flag latches and stays true even if the counter later drops. A null ageCounter keeps
        // tagging off.
        taggingStarted = taggingStarted || (ageCounter != null && ageCounter.getValue() >= firstTaggingGeneration);
        if (taggingStarted) {
	        presentedCount.incrementAndGet();
	        // offer does not block: when the queue is full the event is dropped and only counted
	        // in rejectedCount.
	        if (!newObjectsQueue.offer(allocationEvent))
	            rejectedCount.incrementAndGet();
        }
    }

    final class TrackingWorker implements Runnable {
        private TrackingWorker() {}

        public void run() {
            while (true) {
                try {
                    // take blocks until an event arrives; interrupting the thread, as stopTracking
                    // does, makes it throw and ends the loop.
                    tagObject((AllocationEvent) newObjectsQueue.take());
                } catch (InterruptedException e) {
                    return;
                }
            }
        }
    }

    private void tagObject(AllocationEvent allocationEvent) {
    	if (allocationEvent == null) {
            return;
        }
        
        Object obj = allocationEvent.getObject();
        // An event that yields no object is only counted, never tagged.
        if (obj == null) {
            collectedBeforeTagging.incrementAndGet();
            return;
        }
        AllocationSite allocationSite = allocationEvent.getAllocationSite();
        Class clazz = obj.getClass();

        Integer classIndex = getClassIndex(clazz);
        // The statistics index combines the hash of the allocation site's text with the class
        // index, so all objects of one class from one site share a single statistic.
        int statisticsIndex = ObjectIds.createAllocationId(allocationSite.toString().hashCode(), classIndex);
        MutableClassStatistic stats = getOrCreateStatistics(clazz, statisticsIndex, allocationEvent);

        long tag = stats.getTag();
        // A statistic reporting tag -1 means the object is left untagged.
        if (tag == -1)
            return;
        
        GenCounter.tagMe(obj, clazz, tag, classIndex);
    }

    public int getClassIndex(Class clazz) {
        synchronized(this.classIndexes) {
	        Integer classIndex = (Integer) this.classIndexes.get(clazz);
	        if (classIndex == null) {
	            // The counter starts at 0 and is incremented before use, so the first class seen
	            // gets index 1.
	            classIndex = Integer.valueOf(this.classIndexCounter.incrementAndGet());
	            Integer previousValue = (Integer)this.classIndexes.put(clazz, classIndex);
	            if (previousValue != null) {
	            	logger.warn("Index of class %s was changed from %d to %d", clazz, previousValue, classIndex);
	            }
	        }
	        return classIndex.intValue();
        }
    }

    /**
     * A statistic is created and stored the first time an index is seen; later calls return the
     * stored one.
     */
    private MutableClassStatistic getOrCreateStatistics(Class clazz, int statisticsIndex, AllocationEvent allocationEvent) {
        MutableClassStatistic clst = (MutableClassStatistic) this.getStatisticsMap().get(statisticsIndex);
        if (clst == null) {
            clst = new MutableClassStatistic(clazz, statisticsIndex, allocationEvent.getAllocationSite());
            this.getStatisticsMap().put(statisticsIndex, clst);
        }

        return clst;
    }

    public static void freeInstances(long[] objectTags, int usedArraySize) {
        // Only the first usedArraySize entries of objectTags are read; the array may be longer.
        for (int i = 0; i < usedArraySize; i++) {
        	// Each tag is decoded into a statistics index and an object index; a tag whose
        	// statistic no longer exists, for example after the map was cleared, is logged and
        	// skipped.
        	int statisticsIndex = ObjectIds.getStatisticsIndex(objectTags[i]);
			MutableClassStatistic st = (MutableClassStatistic)instance.getStatisticsMap().get(statisticsIndex);
			if (st != null) {
				int objectIndex = ObjectIds.getObjectIndex(objectTags[i]);
				st.removeObject(objectIndex);
			}
			else {
				int classIndex = ObjectIds.getClassIndexFromTag(objectTags[i]);
				logger.warn("Cannot find statistics for class index %d (tag: %d)", classIndex, objectTags[i]);
			}
        }
        
        // Generation tracking is advanced once per batch, after every freed object has been
        // removed.
        instance.updateTaggingGeneration();
    }
    
    private void updateTaggingGeneration() {
        // taggedGenerations grows only when the tracker reports true for the current statistics
        // map.
        if (detectionTracker.trackGeneration(this.getStatisticsMap())) {
            this.taggedGenerations += 1;
        }
    }

    public int getStatisticsCount() {
        return this.getStatisticsMap().size();
    }

    public AbstractSnapshot getStatistics(int index) {
        return (AbstractSnapshot) this.getStatisticsMap().get(index);
    }

    public void dumpStatistics(PrintWriter writer) {
    	// Copying the keys into a TreeSet prints statistics in ascending index order; statistics
    	// with no live objects are skipped.
    	Set<Integer> orderedIndexes = new TreeSet<Integer>(this.getStatisticsMap().keySet());
    	for (Integer i : orderedIndexes) {
            AbstractSnapshot statistic = (AbstractSnapshot) this.getStatisticsMap().get(i);
            if (statistic != null && statistic.getObjectCount() != 0) {
                writer.println(statistic.toString());
            }
        }
    }

    public boolean isTrackerAlive() {
        return this.trackerThread.isAlive();
    }

    public void stopTracking() {
        // Clearing the listener first stops AllocationRecorder from producing new events while the
        // worker shuts down.
        AllocationRecorder.listener = null;
        trackerThread.interrupt();
        try {
            trackerThread.join();
        } catch (InterruptedException e) {
            // If the caller is interrupted while waiting for the worker, its interrupt flag is
            // restored and the queue is still cleared.
            Thread.currentThread().interrupt();
        }

        // Events still waiting in the queue are discarded untagged.
        newObjectsQueue.clear();
    }

    /**
     * The native reference dump refuses to run while the tracker thread is alive.
     */
    public void prepareDump() {
        if (isTrackerAlive()) {
            stopTracking();
        }
    }

    /**
     * Throws NullPointerException when no statistic exists for the index.
     */
    public AllocationSite getAllocationSite(int statisticsIndex) {
        return ((MutableClassStatistic) this.getStatisticsMap().get(statisticsIndex)).allocationSite;
    }

    public int getQueueSize() {
        return this.newObjectsQueue.size();
    }

    public int getTaggedGenerations() {
        return this.taggedGenerations;
    } 

    public Map getStatisticsMap() {
    	return this.statisticsByIndex;
    }

    @Deprecated
    public static RuntimeStatistic createInstance(Configuration conf, Counter detectionCounter, Counter ageCounter) {
        instance = new RuntimeStatistic(conf, detectionCounter, ageCounter);
        return instance;
    }

    /**
     * @see eu.evmevex.agent.ProgressListener#onProgressEvent(eu.evmevex.agent.ProgressEvent)
     */
    public void onProgressEvent(ProgressEvent event) {
        if (event instanceof LeakDetectedEvent) {
            if (isTrackerAlive()) {
                stopTracking();
            }

            logger.debug("Total %d objects were presented to us after warm-up", presentedCount.get());
            logger.debug("Of them %d objects were rejected from queue due to size constraints", rejectedCount.get());
            logger.debug("And %d objects were already collected before tagging", collectedBeforeTagging.get());
        }

        if (event == EvmevexStatus.EVMEVEX_STATUS_REPORTED) getStatisticsMap().clear(); // we do not need track any
        // instances anymore.
    }
    
    /**
     * Equals the highest class index handed out so far, since indexes are assigned consecutively
     * from 1.
     */
    public int getClassCount() {
    	return this.classIndexCounter.get();
    }
}
