/*
 * Writes a small reference dump and its companion files so that tests can read them back. create
 * sorts the hand-made records by tag and writes them to the dump in that order, noting each tag's
 * first byte offset and record count. It then stores those runs in an SQLite index, split by
 * whether ObjectIds.isGenerated calls the tag generated. The tags, targets and birth-places files
 * follow, each named by DumpFiles from the dump's path.
 */
package eu.evmevex.agent;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Builds a reference dump by hand: records through DumpRecord.write, the index through SQLite,
 * and the companion files. Two target allocations, each held from a root through its own chain of
 * fields, an unrelated object held by a root, and a younger LeakB held only by an unreachable Other:
 * root -> Holder -(0)-> Node -(0,1)-> LeakA x2; Holder -(1)-> LeakB; root -> Other; Other' -> LeakB'.
 */
public class TestDumps {

	public static final int ALLOC_A = ObjectIds.createAllocationId(111, 3);
	public static final int ALLOC_B = ObjectIds.createAllocationId(222, 4);
	public static final long HOLDER = generated(2, 1), NODE = generated(5, 2), OTHER = generated(6, 3);
	public static final long A1 = ObjectIds.objectTag(ALLOC_A, 1, 1), A2 = ObjectIds.objectTag(ALLOC_A, 1, 2);
	public static final long B1 = ObjectIds.objectTag(ALLOC_B, 2, 1), B2 = ObjectIds.objectTag(ALLOC_B, 1, 2);

	/**
	 * Packs 0xFFFFF above bit 44, the class index from bit 28 and the serial below it;
	 * generated(2, 1) is (0xFFFFFL << 44) | 0x20000001. Neither part is masked, so serials must
	 * stay below 2^28 and class indices below 2^16.
	 */
	static long generated(int classIndex, int serial) {
		return (0xFFFFFL << 44) | ((long) classIndex << 28) | serial;
	}

	/**
	 * The create table statements have no "if not exists", so the index file for this dir must not
	 * already hold these tables, as it would after an earlier call.
	 */
	public static File create(File dir) throws Exception {
		File dump = new File(dir, "test.refs");
		List<DumpRecord> records = new ArrayList<DumpRecord>();
		records.add(new DumpRecord(0, 0, 'R', 0, HOLDER));
		records.add(new DumpRecord(0, HOLDER, 'F', 0, NODE));
		records.add(new DumpRecord(0, NODE, 'F', 0, A1));
		records.add(new DumpRecord(0, NODE, 'F', 1, A2));
		records.add(new DumpRecord(0, HOLDER, 'F', 1, B1));
		records.add(new DumpRecord(0, 0, 'R', 0, OTHER));
		// Serial 4 makes this source differ from OTHER, and no record points at it.
		records.add(new DumpRecord(0, generated(6, 4), 'F', 0, B2));
		// Sorting puts all records of one tag next to each other. The bookkeeping below needs
		// that, since it keeps each tag only as a start offset and a count.
		records.sort(Comparator.comparingLong(r -> r.tag));

		Map<Long, int[]> runs = new HashMap<Long, int[]>();
		try (RandomAccessFile file = new RandomAccessFile(dump, "rw")) {
			LittleEndianBufferedFile out = new LittleEndianBufferedFile(24, file);
			for (int i = 0; i < records.size(); i++) {
				records.get(i).write(out);
				int[] run = runs.computeIfAbsent(records.get(i).tag, t -> new int[] { 0, 0 });
				// Only a tag's first record sets the offset: records at positions 2 and 3 of one
				// tag give {2 * RECORD_SIZE, 2}.
				if (run[1]++ == 0) {
					run[0] = i * DumpRecord.RECORD_SIZE;
				}
			}
			out.getFileLength();
		}
		try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + DumpFiles.getIndexFileName(dump.getPath()));
				Statement s = c.createStatement()) {
			s.execute("create table DUMP_INDEX(target_tag integer, alloc_id integer, offset integer, record_count integer)");
			s.execute("create table DUMP_INDEX_GENERATED(target_tag integer, offset integer, record_count integer)");
			PreparedStatement agent = c.prepareStatement("insert into DUMP_INDEX values (?, ?, ?, ?)");
			PreparedStatement generated = c.prepareStatement("insert into DUMP_INDEX_GENERATED values (?, ?, ?)");
			for (Map.Entry<Long, int[]> run : runs.entrySet()) {
				long tag = run.getKey();
				// Parameter positions differ between the tables because the agent table has the
				// extra alloc_id column. For agent tags, offset and count bind at 3 and 4; for
				// generated tags they bind at 2 and 3.
				PreparedStatement p = ObjectIds.isGenerated(tag) ? generated : agent;
				int i = 1;
				p.setLong(i++, tag);
				if (p == agent) {
					p.setInt(i++, ObjectIds.getAllocationId(tag));
				}
				p.setInt(i++, run.getValue()[0]);
				p.setInt(i, run.getValue()[1]);
				p.execute();
			}
		}
		try (FileWriter w = new FileWriter(DumpFiles.tagsFile(dump.getPath()))) {
			// These indices match those passed to generated above: 2 for HOLDER, 5 for NODE, and 6
			// for OTHER and for the unrooted record's source.
			w.write("1 Ljava/lang/Class;\n2 Lcom/example/Holder;\n3 Lcom/example/LeakA;\n4 Lcom/example/LeakB;\n5 Lcom/example/Node;\n6 Lcom/example/Other;\n");
		}
		try (FileWriter w = new FileWriter(DumpFiles.targetsFile(dump.getPath()))) {
			// Both ids are written in decimal on one line, separated by a comma and a space, with
			// no trailing newline.
			w.write(ALLOC_A + ", " + ALLOC_B);
		}
		Map<Integer, AllocationSite> sites = new HashMap<Integer, AllocationSite>();
		sites.put(ALLOC_A, new AllocationSite("com/example/App", "fillA", "()V", 17));
		sites.put(ALLOC_B, new AllocationSite("com/example/App", "fillB", "()V", 23));
		// Maps each of the two target allocation ids to its AllocationSite, in the form
		// Serializer.writeMap writes.
		try (DataOutputStream out = new DataOutputStream(new FileOutputStream(DumpFiles.getBirthPlacesFile(dump.getPath())))) {
			Serializer.writeMap(out, sites);
		}
		return dump;
	}
}
