/*
 * Unit tests for allocation statistics: the tag layout, live counts per age, snapshot
 * serialization, leak selection by RatioStrategy, stats file round trips, and generation tracking.
 * FixedAge replaces the store's age source with a settable field, and the statistic helper uses it
 * to place a chosen number of tags at each age. Each test may install the store and an Agent, and
 * reset clears both afterwards.
 */
package eu.evmevex.agent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Test;

public class StatisticsTest {

	/**
	 * Fixed allocation site for every statistic built here; the stats-file test checks that it is
	 * restored from the file.
	 */
	static final AllocationSite SITE = new AllocationSite("com/example/App", "run", "()V", 12);

	/** The store the statistics take their age from, set by the test. */
	static class FixedAge extends StatisticStore {
		/**
		 * Value that getValue returns; tests assign it to move the current age.
		 */
		int age;

		@Override
		public int getValue() {
			return age;
		}
	}

	final FixedAge age = new FixedAge();

	@After
	public void reset() {
		MutableClassStatistic.setStore(null);
		Agent.setInstance(null);
	}

	/**
	 * For each index a, sets the age to a and takes instancesPerAge[a] tags; for example (1, 2, 2,
	 * 1) gives two objects at age 0 and one at age 1, and leaves the age at 1.
	 */
	MutableClassStatistic statistic(int siteHash, int classIndex, int... instancesPerAge) {
		MutableClassStatistic.setStore(age);
		MutableClassStatistic s = new MutableClassStatistic(String.class, ObjectIds.createAllocationId(siteHash, classIndex), SITE);
		for (int a = 0; a < instancesPerAge.length; a++) {
			age.age = a;
			for (int i = 0; i < instancesPerAge[a]; i++) {
				s.getTag();
			}
		}
		return s;
	}

	@Test
	public void tagLayoutRoundTrip() {
		// A tag packs the allocation id (site hash and class index 42), the age 7 and the object
		// index 99, and each must come back unchanged.
		int allocation = ObjectIds.createAllocationId("site".hashCode(), 42);
		long tag = ObjectIds.objectTag(allocation, 7, 99);
		assertEquals(allocation, ObjectIds.getAllocationId(tag));
		assertEquals(allocation, ObjectIds.getStatisticsIndex(tag));
		assertEquals(7, ObjectIds.getAge(tag));
		assertEquals(99, ObjectIds.getObjectIndex(tag));
		assertEquals(42L, ObjectIds.classIndexOf(tag));
		assertEquals(42, ObjectIds.getClassTag(allocation));
		assertFalse(ObjectIds.isGenerated(tag));
		// A generated tag has no allocation id (-1) but still yields its class index 13, while a
		// bare value 13 counts as the class of classes.
		long generated = TestDumps.generated(13, 5);
		assertTrue(ObjectIds.isGenerated(generated));
		assertEquals(-1, ObjectIds.getAllocationId(generated));
		assertEquals(13L, ObjectIds.classIndexOf(generated));
		assertEquals(ObjectIds.CLASS_OF_CLASSES, ObjectIds.classIndexOf(13));
		assertTrue(ObjectIds.getSerial(tag) > 0);
	}

	@Test
	public void liveCountPerAgeFollowsAddAndFree() {
		// Starts with two objects at age 0 and one at age 1, then takes a fourth tag while the age
		// is still 1.
		MutableClassStatistic s = statistic(1, 2, 2, 1);
		long fourth = s.getTag();
		assertEquals(4, s.getObjectCount());
		s.removeObject(ObjectIds.getObjectIndex(fourth));
		// Freeing the fourth object and slot 1 leaves one object in each of the bins for age 0 and
		// age 1.
		s.removeObject(1);
		assertEquals(1, ((Bin) s.refs.get(0)).count());
		assertEquals(1, ((Bin) s.refs.get(1)).count());
		age.age = 2;
		s.getTag();
		ObjectSnapshot snapshot = new ObjectSnapshot(s);
		assertEquals(1, snapshot.getTotalSize());
		assertEquals(2, snapshot.getAge());
		// Freeing slot 3 empties the age-1 bin, which becomes null, and the next tag taken at age
		// 2 reuses slot 3.
		s.removeObject(3);
		assertNull(s.refs.get(1));
		assertEquals(1, s.attributes.size());
		assertEquals(ObjectIds.objectTag(s.getObjectId(), 2, 3), s.getTag());
	}

	/**
	 * Changing a byte of a written snapshot makes reading throw IllegalArgumentException, while
	 * the unchanged bytes read back with the same object id.
	 */
	@Test
	public void snapshotIsReadAfterARejectedStreamAndMergesWithoutAttributes() throws Exception {
		ObjectSnapshot snapshot = new ObjectSnapshot(statistic(1, 3, 2, 1));
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		snapshot.write(new DataOutputStream(bytes));
		byte[] newer = bytes.toByteArray();
		newer[7] = 5;
		assertThrows(IllegalArgumentException.class, () -> new ObjectSnapshot(new DataInputStream(new ByteArrayInputStream(newer))));
		ObjectSnapshot read = new ObjectSnapshot(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
		assertEquals(snapshot.getObjectId(), read.getObjectId());
		// The statistic holds 2 objects at age 0 and 1 at age 1; after both copies the count is
		// still 3, so copying does not add up counts.
		assertEquals(3, read.copyFrom(snapshot.copyFrom(snapshot)).getObjectCount());
	}

	/**
	 * Five identical samples with k = 4 must produce a single cluster; the timeout fails the test
	 * if clustering does not end.
	 */
	@Test(timeout = 10000)
	public void kMeansEndsWithFewerDistinctSamplesThanClusters() {
		assertEquals(1, new KMeans(4).cluster(Collections.nCopies(5, new AllocationFeatures(1, new int[] { 3 }))).length);
	}

	@Test
	public void maxHeapIsTheHeapLimit() {
		assertEquals(Runtime.getRuntime().maxMemory(), ProcessInfoFactory.create().getMaxHeap());
	}

	/**
	 * Instances per age: the leak has 50, 50, 50, 10, the garbage 0, 0, 5, 500, and the other 0,
	 * 0, 10, 10; only the leak, with survivors at the oldest ages, may be selected.
	 */
	@Test
	public void ratioStrategyCutsAtTheFirstLargeGap() {
		Map<Integer, MutableClassStatistic> stats = new HashMap<Integer, MutableClassStatistic>();
		MutableClassStatistic leak = statistic(1, 3, 50, 50, 50, 10);
		MutableClassStatistic garbage = statistic(2, 4, 0, 0, 5, 500);
		MutableClassStatistic other = statistic(3, 5, 0, 0, 10, 10);
		stats.put(leak.getObjectId(), leak);
		stats.put(garbage.getObjectId(), garbage);
		stats.put(other.getObjectId(), other);
		// RatioStrategy reads its settings through Agent.getInstance, so a default agent is
		// installed.
		Agent.setInstance(new Agent(null, new Configuration(), null));
		List candidates = new RatioStrategy().findLeakCandidates(StatsFile.fromMap(stats));
		assertEquals(1, candidates.size());
		assertEquals(leak.getObjectId(), ((ObjectSnapshot) candidates.get(0)).getObjectId());
	}

	@Test
	public void statsFileIsWrittenAndReadBackAndAPlainFileFallsBack() throws Exception {
		File dir = Files.createTempDirectory("stats").toFile();
		Configuration configuration = new Configuration();
		configuration.configure("reportDir=" + dir);
		Agent.setInstance(new Agent(null, configuration, null));
		Map<Integer, MutableClassStatistic> stats = new HashMap<Integer, MutableClassStatistic>();
		MutableClassStatistic leak = statistic(1, 3, 50, 50, 50, 10);
		stats.put(leak.getObjectId(), leak);
		stats.put(7, statistic(2, 4, 0, 0, 1, 500));
		// The file is written under the report folder set above, and analyzing it must find the
		// same single leak together with its site.
		File file = new StatsFile().dump(StatsFile.fromMap(stats));

		List candidates = new RatioStrategy().analyze(file);
		assertEquals(1, candidates.size());
		assertEquals(leak.getObjectId(), ((ObjectSnapshot) candidates.get(0)).getObjectId());
		assertEquals(SITE.toString(), ((ObjectSnapshot) candidates.get(0)).site.toString());

		// Writes a file in the older layout, a UTF header followed by the serialized record store,
		// and analyze must still find the one leak.
		File legacy = new File(dir, "20260101120000000");
		try (DataOutputStream out = new DataOutputStream(new FileOutputStream(legacy))) {
			out.writeUTF("K");
			Serializer.write(out, StatsFile.fromMap(stats).getRecordStore());
		}
		assertEquals(1, new RatioStrategy().analyze(legacy).size());
	}

	/**
	 * The tracker must report true once when the age moves from 0 to 1 and false again while it
	 * stays at 1.
	 */
	@Test
	public void trackerTriggersOncePerNewGeneration() throws InterruptedException {
		FixedAge counter = new FixedAge();
		GenerationTracker tracker = new GenerationTracker(counter);
		Configuration configuration = new Configuration();
		// Statistic dumps are disabled, so a new generation does not write stats files.
		configuration.setDumpStatistics(false);
		Agent.setInstance(new Agent(null, configuration, null));
		Map stats = new HashMap();
		assertFalse(tracker.trackGeneration(stats));
		counter.age = 1;
		assertTrue(tracker.trackGeneration(stats));
		assertFalse(tracker.trackGeneration(stats));
		// Waits up to 5 s for the leak detection thread started by the new generation, so it
		// finishes before reset clears the agent.
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			if (t.getName().equals("Evmevex leak detection")) {
				t.join(5000);
			}
		}
	}
}
