/*
 * Builds a small reference dump in a temporary folder before each test and checks each stage that
 * reads it. The stages checked are the HTML and dot report, the forked runner and its path codec,
 * the object filter rules, the shortest-path and dominator finders, the index and the dump file
 * lookups. The setup registers an Agent whose only configured setting is the report folder, and
 * the teardown clears it, so every test starts without a shared agent. The helpers tags and pathOf
 * turn record lists and paths into tag lists that can be compared directly.
 */
package eu.evmevex.agent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import eu.evmevex.agent.reference.dump.SqliteDumpIndex;

public class DumpAnalysisTest {

	/**
	 * Fresh temporary folder per test; the dump, the filter file and the report subfolder all live
	 * here.
	 */
	File dir;
	/**
	 * Dump file written by TestDumps.create; its path also locates the side files (filter,
	 * classes, index) that the readers open.
	 */
	File dump;

	/**
	 * The agent must be registered before any stage runs, because the report writer takes its
	 * report folder from the registered configuration.
	 */
	@Before
	public void createDump() throws Exception {
		dir = Files.createTempDirectory("dump").toFile();
		dump = TestDumps.create(dir);
		Configuration configuration = new Configuration();
		configuration.configure("reportDir=" + new File(dir, "report"));
		Agent.register(new Agent(null, configuration, null));
	}

	/**
	 * Clearing the instance keeps one test's agent and report folder from leaking into the next
	 * test.
	 */
	@After
	public void reset() {
		Agent.setInstance(null);
	}

	/**
	 * Walks the path in iteration order, so for the chain HOLDER → NODE → A1 the list is [HOLDER,
	 * NODE, A1].
	 */
	static List<Long> tags(Candidates path) {
		List<Long> tags = new ArrayList<Long>();
		for (DumpRecord record : path) {
			tags.add(record.tag);
		}
		return tags;
	}

	/**
	 * Full in-process run on the birth-place targets: exactly two leaks are reported, each with
	 * its allocation line and holding classes, and the unrelated object named Other appears in
	 * neither output.
	 */
	@Test
	public void reportNamesEachLeakItsAllocationPointAndHoldingChain() throws Exception {
		new InProcessDumpRunner(dump).run(new BirthPlaceStore(dump.getPath()).readTargets());
		String html = new String(Files.readAllBytes(new File(dir, "report/evmevex_report.html").toPath()));
		assertTrue(html.contains("Evmevex found 2 leaks"));
		assertTrue(html.contains("com.example.LeakA") && html.contains("com.example.App.fillA, line 17"));
		assertTrue(html.contains("Class LeakA in package com.example"));
		assertTrue(html.contains("com.example.LeakB") && html.contains("com.example.App.fillB, line 23"));
		assertTrue(html.contains("com.example.Node") && html.contains("com.example.Holder"));
		assertFalse(html.contains("Other"));
		String dot = new String(Files.readAllBytes(new File(dir, "report/evmevex_report.dot").toPath()));
		// Dot node names are the object tag followed by the simple class name, so each edge checks
		// both ends of one reference.
		assertTrue(dot.contains("\"" + TestDumps.HOLDER + "Holder\" -> \"" + TestDumps.NODE + "Node\""));
		assertTrue(dot.contains("\"" + TestDumps.NODE + "Node\" -> \"" + TestDumps.A1 + "LeakA\""));
		assertTrue(dot.contains("\"" + TestDumps.HOLDER + "Holder\" -> \"" + TestDumps.B1 + "LeakB\""));
		assertFalse(dot.contains("Other"));
	}

	/**
	 * The forked runner streams paths to a file, and the codec must read them back in the order of
	 * the allocation ids given.
	 */
	@Test
	public void forkedRunnerWritesThePathsThatTheCodecReadsBack() throws Exception {
		File out = new File(dir, "paths");
		try (java.io.FileOutputStream stream = new java.io.FileOutputStream(out)) {
			new ForkedDumpRunner(dump, stream).run(Arrays.asList(TestDumps.ALLOC_A, TestDumps.ALLOC_B));
		}
		List<ReferencePath> paths = new ArrayList<ReferencePath>(DumpCodec.forClass(DumpRecord.class).read(out));
		assertEquals(2, paths.size());
		assertEquals(Arrays.asList(TestDumps.HOLDER, TestDumps.NODE, TestDumps.A1), tags(paths.get(0)));
		assertEquals(Arrays.asList(TestDumps.HOLDER, TestDumps.B1), tags(paths.get(1)));
		// first() yields the leaked object A1, the last record the iterator visits, not the root
		// HOLDER.
		assertEquals(TestDumps.A1, paths.get(0).first().tag);
	}

	/**
	 * The pumper must consume all its input even when the logger has no writer; otherwise a forked
	 * process could block on a full output pipe.
	 */
	@Test
	public void forkedOutputIsDrainedWithoutALogWriter() throws Exception {
		// Logger.out is static, so it is nulled through reflection and restored in finally to keep
		// later tests logging.
		java.lang.reflect.Field out = eu.evmevex.agent.log.Logger.class.getDeclaredField("out");
		out.setAccessible(true);
		Object writer = out.get(null);
		out.set(null, null);
		try {
			ByteArrayInputStream output = new ByteArrayInputStream(new byte[100000]);
			new ForkingPathFinder.OutputPumper(output).run();
			assertEquals(0, output.available());
		} finally {
			out.set(null, writer);
		}
	}

	/**
	 * An empty target list written to the store must read back as empty, not as null or a failure.
	 */
	@Test
	public void noTargetsWrittenAreReadBackAsNone() throws Exception {
		BirthPlaceStore store = new BirthPlaceStore(dump.getPath());
		store.writeTargets(new ArrayList<Integer>());
		assertTrue(store.readTargets().isEmpty());
	}

	/**
	 * One root record and one field record flagged as leak go through the codec and back.
	 */
	@Test
	public void codecKeepsEveryFieldAndTheLeakFlag() {
		ReferencePath path = new ReferencePath();
		path.add(new DumpRecord(24, 0, 'R', 0, TestDumps.HOLDER));
		DumpRecord leak = new DumpRecord(48, TestDumps.HOLDER, 'F', 1, TestDumps.B1);
		leak.leak = true;
		path.add(leak);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		new DumpCodec<DumpRecord>(DumpRecord.class).write(new CodecStream(new DataOutputStream(bytes)), Arrays.asList(path));
		List<ReferencePath> read = new ArrayList<ReferencePath>();
		DumpCodec.forType(DumpRecord.class).read(new CodecStream(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()))), read);
		Iterator<DumpRecord> records = read.get(0).iterator();
		// The expected text for the root record is spelled out, so its fields are checked one by
		// one; the leak record only has to print the same before and after.
		assertEquals("24: 0 R 0 " + TestDumps.HOLDER + " 2", records.next().toString());
		assertEquals(leak.toString(), records.next().toString());
		// Exactly two records come back, so the codec adds no record and drops none.
		assertFalse(records.hasNext());
	}

	/**
	 * Writes the filter file in slash-separated class names, then checks each of the three rules
	 * against records from the test dump.
	 */
	@Test
	public void objectFilterRules() throws Exception {
		try (FileWriter w = new FileWriter(DumpFiles.getFilterFile(dump.getPath()))) {
			w.write("roots=com/example/Node\npathExclusions=com/example/Holder\ninvalidTargets=com/example/LeakB\n");
		}
		ObjectFilter filter = new ObjectFilter(dump.getPath(), new OfflineClassResolver(dump.getPath()));
		// A record of kind 'R' counts as a root whatever its target.
		assertTrue(filter.isRoot(new DumpRecord(0, 0, 'R', 0, TestDumps.HOLDER)));
		// A record whose holder is NODE counts as a root because Node is listed under roots, while
		// HOLDER → NODE is not a root.
		assertTrue(filter.isRoot(new DumpRecord(0, TestDumps.NODE, 'F', 0, TestDumps.A1)));
		assertFalse(filter.isRoot(new DumpRecord(0, TestDumps.HOLDER, 'F', 0, TestDumps.NODE)));
		// Holder is a path exclusion, so a record held by HOLDER is excluded and one held by NODE
		// is not.
		assertTrue(filter.isExcluded(new DumpRecord(0, TestDumps.HOLDER, 'F', 1, TestDumps.B1)));
		assertFalse(filter.isExcluded(new DumpRecord(0, TestDumps.NODE, 'F', 0, TestDumps.A1)));
		// LeakB is an invalid target, so only the allocation id of LeakA is accepted.
		assertTrue(filter.accepts(TestDumps.ALLOC_A));
		assertFalse(filter.accepts(TestDumps.ALLOC_B));
	}

	/**
	 * For LeakA the finder returns a single path of three records, matching the chain HOLDER →
	 * NODE → A1.
	 */
	@Test
	public void theShortestChainIsFound() throws Exception {
		DumpFile file = new DumpFile(dump);
		try {
			DijkstraPathFinder finder = new DijkstraPathFinder(new ObjectFilter(dump.getPath(), new OfflineClassResolver(dump.getPath())));
			finder.setDump(file);
			Collection<ReferencePath> paths = finder.resolve(new ArrayList<Integer>(Arrays.asList(TestDumps.ALLOC_A)));
			assertEquals(1, paths.size());
			assertEquals(3, paths.iterator().next().size());
		} finally {
			file.close();
		}
	}

	/**
	 * Resolving another target in between, or the same targets twice, must not change the output,
	 * so neither the finder nor the analyzer may keep state that alters later results.
	 */
	@Test
	public void resolvingAgainGivesTheSamePathsAndLeakMarks() throws Exception {
		DumpFile file = new DumpFile(dump);
		try {
			ObjectFilter filter = new ObjectFilter(dump.getPath(), new OfflineClassResolver(dump.getPath()));
			DijkstraPathFinder finder = new DijkstraPathFinder(filter);
			DominatorAnalyzer analyzer = new DominatorAnalyzer(filter);
			finder.setDump(file);
			analyzer.setDump(file);
			// B's younger object reaches no root, so its path comes from the older one.
			List<Integer> b = Arrays.asList(TestDumps.ALLOC_B), both = Arrays.asList(TestDumps.ALLOC_A, TestDumps.ALLOC_B);
			String first = finder.resolve(b).toString();
			finder.resolve(Arrays.asList(TestDumps.ALLOC_A));
			assertEquals(first, finder.resolve(b).toString());
			first = analyzer.resolve(both).toString();
			assertEquals(first, analyzer.resolve(both).toString());
		} finally {
			file.close();
		}
	}

	/**
	 * Queries on a closed index return null or an empty list instead of throwing.
	 */
	@Test
	public void failedIndexQueriesFindNothing() {
		SqliteDumpIndex index = new SqliteDumpIndex(dump.getPath());
		index.close();
		assertNull(index.lookupIndex(TestDumps.A1));
		assertTrue(index.getIndexesByType(TestDumps.ALLOC_A).isEmpty());
	}

	/**
	 * Checks lookups by allocation id and by tag on the sorted dump, where LeakA has two records
	 * and tag 0 finds none.
	 */
	@Test
	public void dumpFileFindsRunsByTagAndDropsRecordsWithoutAnObjectSlot() throws Exception {
		DumpFile file = new DumpFile(dump);
		try {
			assertEquals(2, file.getRecordsOfType(TestDumps.ALLOC_A).size());
			assertEquals(Arrays.asList(TestDumps.NODE), tags(pathOf(file.getRecordsByTag(TestDumps.NODE))));
			assertEquals(Arrays.asList(TestDumps.A1), tags(pathOf(file.getRecordsByTag(TestDumps.A1))));
			assertTrue(file.getRecordsByTag(0).isEmpty());
		} finally {
			file.close();
		}
		// A tag with object slot 0 (allocation ALLOC_A, age 1, slot 0) counts as excluded, which
		// is why such records are dropped.
		assertTrue(ObjectIds.isExcludedTag(ObjectIds.objectTag(TestDumps.ALLOC_A, 1, 0)));
	}

	/**
	 * The sample main writes a fixed file under /tmp and prints its length; deleting the file
	 * first means the size check cannot pass on an older file.
	 */
	@Test
	public void ageOrderedSampleWritesElevenRecordsToItsFile() {
		File file = new File("/tmp/test.ref");
		file.delete();
		String out = AgentStartTest.captureOut(() -> {
			try {
				AgeOrderedPathFinder.main(new String[0]);
			} catch (java.io.IOException e) {
				throw new RuntimeException(e);
			}
		});
		// The printed number and the file size must both be 264 bytes.
		assertEquals("264", out.trim());
		assertEquals(264, file.length());
	}

	/**
	 * Copies records in list order into a ReferencePath, so tags can compare lookup results like
	 * paths.
	 */
	static ReferencePath pathOf(List<DumpRecord> records) {
		ReferencePath path = new ReferencePath();
		for (DumpRecord record : records) {
			path.add(record);
		}
		return path;
	}
}
