/*
 * Runs against the native library that the test runner loads with -agentpath, calling it through
 * the GenCounter methods and the classes built on them. The tests share one RuntimeStatistic and
 * one temporary report folder created once per class. They run in name order (a_ to e_), so
 * objects tagged by earlier tests are still present in later dumps and lookups. waitFor repeatedly
 * triggers garbage collection until the background statistic catches up, and tagOf searches the
 * statistic's bins to recover the tag given to an object.
 */
package eu.evmevex.agent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import eu.evmevex.agent.collect.GenCounter;
import eu.evmevex.agent.collect.stats.RuntimeStatistic;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The native stand-in through its Java callers; surefire loads it with -agentpath.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class NativeLibraryTest {

	/**
	 * Class of the objects that the tests allocate and tag; d_ maps class tag 60000 to this
	 * class's descriptor.
	 */
	static class Held {
	}

	/**
	 * Static field that keeps the c_ object reachable, so the dump shows a static reference from
	 * this test class to it.
	 */
	static Held held;
	static RuntimeStatistic statistic;
	/**
	 * Report folder shared by all tests: reference dumps, filter files and the JMX URL file are
	 * written here.
	 */
	static File dir;

	/**
	 * The store must be set on MutableClassStatistic before the statistic is created, and the
	 * agent is installed so that callers of Agent.getInstance see this statistic.
	 */
	@BeforeClass
	public static void startStatistic() throws Exception {
		dir = Files.createTempDirectory("native").toFile();
		Configuration configuration = new Configuration();
		configuration.configure("reportDir=" + dir);
		StatisticStore store = new StatisticStore();
		MutableClassStatistic.setStore(store);
		statistic = RuntimeStatistic.createInstance(configuration, new StatisticSource(), store);
		Agent.setInstance(new Agent(null, configuration, statistic));
	}

	/**
	 * Clears both globals, so later test classes do not see this statistic or its store.
	 */
	@AfterClass
	public static void reset() {
		Agent.setInstance(null);
		MutableClassStatistic.setStore(null);
	}

	/**
	 * Polls up to 100 times, each time forcing a garbage collection and sleeping 50 ms (about 5 s
	 * in all), then fails if the condition still does not hold.
	 */
	static void waitFor(java.util.function.BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
			System.gc();
			Thread.sleep(50);
		}
		assertTrue(condition.getAsBoolean());
	}

	/**
	 * Sums live objects over every class statistic; the map values are cast to AbstractSnapshot to
	 * read the count.
	 */
	static int liveCount() {
		int count = 0;
		for (Object s : statistic.getStatisticsMap().values()) {
			count += ((AbstractSnapshot) s).getObjectCount();
		}
		return count;
	}

	/**
	 * Tags an object with class tag 60000 and checks the native lookups both ways; tag 0 finds no
	 * object.
	 */
	@Test
	public void a_taggedObjectsAndClassesAreFoundByTag() {
		Object object = new Object();
		GenCounter.tagMe(object, Held.class, ObjectIds.objectTag(ObjectIds.createAllocationId(5, 60000), 1, 1), 60000);
		assertSame(object, GenCounter.getObjectByTag(ObjectIds.objectTag(ObjectIds.createAllocationId(5, 60000), 1, 1)));
		assertSame(Held.class, GenCounter.getClassByTag(60000));
		assertNull(GenCounter.getObjectByTag(0));
		// The field list of ArrayList must include elementData, which shows that instance fields
		// are reported by name.
		assertTrue(new java.util.HashSet<String>(java.util.Arrays.asList(GenCounter.getClassFields(ArrayList.class))).contains("elementData"));
	}

	/**
	 * Enqueues 100 held objects, waits until the live count reaches 100, then drops them and waits
	 * for the freed objects to be subtracted.
	 */
	@Test
	public void b_freedObjectsLeaveTheStatistics() throws Exception {
		List<Object> objects = new ArrayList<Object>();
		for (int i = 0; i < 100; i++) {
			Object o = new Held();
			objects.add(o);
			statistic.enqueue(new AllocationEvent(-1, o, "NativeLibraryTest", "b", "()V", 1));
		}
		waitFor(() -> liveCount() >= 100);
		objects.clear();
		waitFor(() -> liveCount() < 100);
	}

	/**
	 * Tags one object held only by the static field, dumps references to an absolute path and a
	 * relative one, then reads the absolute dump back.
	 */
	@Test
	public void c_referenceDumpHoldsTheEdgesSortedWithAnIndex() throws Exception {
		held = new Held();
		statistic.enqueue(new AllocationEvent(-1, held, "NativeLibraryTest", "c", "()V", 2));
		// Enqueueing is asynchronous, so the test waits until the object has a tag with a non-zero
		// object slot.
		waitFor(() -> ObjectIds.getObjectIndex(tagOf(held)) > 0);
		long tag = tagOf(held);
		statistic.prepareDump();
		String path = new File(dir, "test.refs").getPath();
		GenCounter.createReferenceDump(path);
		// A bare file name checks that a relative path in the working directory also works;
		// deleteOnExit removes it afterwards.
		File plain = new File("plain.refs");
		plain.deleteOnExit();
		GenCounter.createReferenceDump(plain.getPath());
		assertTrue(plain.isFile());
		// Class tags go into the side file that OfflineClassResolver reads below.
		GenCounter.dumpClassTags(DumpFiles.getClassTagsFile(path));

		DumpFile dump = new DumpFile(new File(path));
		try {
			// Every record's tag must be no smaller than the one before it, so the dump is sorted
			// by tag.
			long previous = Long.MIN_VALUE;
			for (DumpRecord record : dump) {
				assertTrue(record.tag >= previous);
				previous = record.tag;
			}
			// Exactly one record points at the object, and it is static, so it comes from the
			// field held of this class.
			List<DumpRecord> holders = dump.getRecordsByTag(tag);
			assertEquals(1, holders.size());
			DumpRecord fromClass = holders.get(0);
			assertTrue(fromClass.isStatic());
			ClassDescriptor holder = new OfflineClassResolver(path).resolve(fromClass.getAddressValue(), fromClass.address);
			assertEquals(NativeLibraryTest.class.getName().replace('.', '/'), holder.getName());
			// For a static record the size value is passed to getFieldName as the field's
			// position, and it must resolve to held.
			assertEquals("held", new TaggedClassResolver().resolve(fromClass.getAddressValue(), fromClass.address).getFieldName(fromClass.size));
			assertEquals(1, dump.getRecordsOfType(ObjectIds.getAllocationId(tag)).size());
		} finally {
			dump.close();
		}
	}

	/**
	 * Class that d_ tags under class tag 60001 and names in excludeClasses.
	 */
	static class Excluded {
	}

	/**
	 * The dumper rejects allocation ids whose class index is 60001 (Excluded) and accepts 60000;
	 * the restrictor file it writes must make ObjectFilter apply the same rule.
	 */
	@Test
	public void d_heapDumperAcceptsOnlyTargetsNotExcludedAndWritesThatRuleForObjectFilter() throws Exception {
		GenCounter.tagMe(new Excluded(), Excluded.class, ObjectIds.objectTag(ObjectIds.createAllocationId(5, 60001), 1, 1), 60001);
		Configuration settings = new Configuration();
		settings.configure("excludeClasses=" + Excluded.class.getName());
		HeapDumper dumper = new HeapDumper(new TaggedClassResolver(), settings, statistic);
		dumper.prepare();
		assertTrue(dumper.accepts(ObjectIds.createAllocationId(7, 60000)));
		assertTrue(!dumper.accepts(ObjectIds.createAllocationId(7, 60001)));

		String path = new File(dir, "filter.refs").getPath();
		dumper.dump(DumpFiles.getPathRestrictorFile(path));
		// The classes file maps each class tag to its JVM descriptor, so the offline resolver can
		// find Excluded by name.
		try (java.io.FileWriter w = new java.io.FileWriter(DumpFiles.getClassesFile(path))) {
			w.write("60000 L" + Held.class.getName().replace('.', '/') + ";\n60001 L" + Excluded.class.getName().replace('.', '/') + ";\n");
		}
		ObjectFilter filter = new ObjectFilter(path, new OfflineClassResolver(path));
		assertTrue(filter.accepts(ObjectIds.createAllocationId(7, 60000)));
		assertTrue(!filter.accepts(ObjectIds.createAllocationId(7, 60001)));
	}

	/**
	 * Registers the status bean, reads the service URL that the registrar writes to jmxUrl, and
	 * queries the bean over a remote JMX connection.
	 */
	@Test(timeout = 60000)
	public void e_onlineStatusAnswersOverJmxAtTheUrlWritten() throws Exception {
		// Creates the platform MBean server before the registrar thread uses it.
		java.lang.management.ManagementFactory.getPlatformMBeanServer();
		File url = new File(dir, "jmx.url");
		Agent.getInstance().getConfiguration().configure("jmxUrl=" + url);
		eu.evmevex.agent.jmx.EvmevexOnlineStatus status = new eu.evmevex.agent.jmx.EvmevexOnlineStatus(statistic);
		status.onProgressEvent(EvmevexStatus.EVMEVEX_STATUS_RUNNING);
		Thread registrar = new Thread(new MBeanRegistrar(status));
		registrar.start();
		// Joining the thread ensures the URL file is complete before it is read.
		registrar.join();
		javax.management.MBeanServerConnection connection = javax.management.remote.JMXConnectorFactory
				.connect(new javax.management.remote.JMXServiceURL(new String(Files.readAllBytes(url.toPath())))).getMBeanServerConnection();
		javax.management.ObjectName name = new javax.management.ObjectName("eu.evmevex.agent:type=EvmevexOnlineStatus");
		assertEquals("EVMEVEX_STATUS_RUNNING", connection.getAttribute(name, "Status"));
		assertEquals(statistic.getStatisticsCount(), connection.getAttribute(name, "NumberOfClassesWithLiveInstances"));
		// The first line of classStatistics names a class that was counted, which shows that the
		// earlier tests' objects are still counted.
		assertTrue(((String[]) connection.invoke(name, "classStatistics", null, null))[0].contains("class=" + Held.class.getName()));
	}

	/** The tag the statistic gave the object: found back through the native lookup. */
	static long tagOf(Object object) {
		// Tries every slot from 1 to 0xFFF and every age from 0 to 63 for each statistic, skipping
		// ages with no bin, and compares by identity; 0 means no tag was found.
		for (Object s : statistic.getStatisticsMap().values()) {
			MutableClassStatistic stat = (MutableClassStatistic) s;
			for (int slot = 1; slot < 0x1000; slot++) {
				for (int age = 0; age < 64; age++) {
					long tag = ObjectIds.objectTag(stat.getObjectId(), age, slot);
					if (stat.refs.get(age) != null && GenCounter.getObjectByTag(tag) == object) {
						return tag;
					}
				}
			}
		}
		return 0;
	}
}
