/*
 * Reads fixed 24-byte records from a dump file through MappedBinaryFile and uses a SqliteDumpIndex
 * on the same path to find the run of records for a tag or a type. Lookups by tag and by type both
 * walk an index range with IndexRangeIterator, filter the records by values decoded through
 * ObjectIds, and sort the result by pid. getRecord and both iterators share the one recordReader
 * position, so an iterator must be used up before any other seek or read on the reader.
 */
package eu.evmevex.agent;

import eu.evmevex.agent.log.Logger;
import eu.evmevex.agent.reference.dump.SqliteDumpIndex;
import eu.evmevex.agent.tools.StopWatch;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class DumpFile implements Dump , Iterable<DumpRecord> {

    private static final Logger log = Logger.getLogger(DumpFile.class);

    BinaryStream recordReader;

    long recordCount = 0;

    private RandomAccessFile file;

    private String path = null;

    private DumpIndex index;

    /**
     * Per-tag result cache keyed by the boxed long tag. Lists are returned as stored, so a caller
     * that changes one changes later results. Nothing here clears it, so it grows with each
     * distinct tag.
     */
    private Map cache = new HashMap();

    /**
     * The file is opened read-only first, so a missing file throws FileNotFoundException before
     * anything else. If building the reader or the index then throws an unchecked exception or
     * Error, the RandomAccessFile is closed before rethrowing.
     */
    public DumpFile(File dumpFile) throws FileNotFoundException {
        file = new RandomAccessFile(dumpFile, "r");
        this.path = dumpFile.getAbsolutePath();
        try {
            this.recordReader = new MappedBinaryFile(dumpFile);
            // The remainder is discarded: a 100-byte file gives 4 records, and its trailing 4
            // bytes are never read by the sequential iterator.
            this.recordCount = dumpFile.length() / DumpRecord.RECORD_SIZE;
            this.index = new SqliteDumpIndex(dumpFile.getAbsolutePath());
        } catch (RuntimeException | Error e) {
            try { file.close(); } catch (IOException ioe) {}
            throw e;
        }
    }

    /**
     * Tag 0 returns a fresh empty list that is not cached. Otherwise the index gives an offset and
     * count, the records in that run are filtered on the pid and serial decoded from their
     * address, and the result is sorted by pid. The list is cached even when empty, so a repeated
     * miss skips the index.
     */
    public List<DumpRecord> getRecordsByTag(long tag) {
        List recordsByTag = new LinkedList();

        if (tag == 0) {
            return recordsByTag;
        }

        if (cache.containsKey(tag)) {
            return (List) cache.get(tag);
        }

        StopWatch stopWatch = StopWatch.getInstance();
        StopWatch.TaskTimer timer = stopWatch.start("dumpIndex.getIndexes");
        // The index lookup is timed under "dumpIndex.getIndexes" in the shared StopWatch.
        IndexRecord range = index.lookupIndex(tag);
        timer.stop();

        if (range == null) {
            assert recordsByTag.size() == 0 : String.format("getDumpRecordByIndex: indexRecord = 0; result.size() = %d", recordsByTag.size());
        } else {
            int seq = 0;

            for (Iterator i = iterateRange(range); i.hasNext(); seq++) {
                DumpRecord record = (DumpRecord) i.next();
                // With assertions on, every record in the run must carry the requested tag; the
                // message gives its position as range.offset + seq * 24.
                assert record.tag == tag : String.format("getDumpRecordByIndex: Requested tag: %d (index: %d), " +
                        "returned tag: %d", tag, range.offset + seq * DumpRecord.RECORD_SIZE, record.tag);
                // A record is kept only when its pid is 0 or GENERATED_PID, or its serial is positive.
                int pid = ObjectIds.getPid(record.address);
                int serial = ObjectIds.getSerial(record.address);
                if (pid == 0 || pid == ObjectIds.GENERATED_PID || serial > 0) {
                    recordsByTag.add(record);
                }
            }
            // Collections.sort is stable, so records with equal pids keep their order from the
            // index run.
            Collections.sort(recordsByTag, new Comparator() {
                public int compare(Object p1, Object p2) {
                    DumpRecord r1 = (DumpRecord) p1;
                    DumpRecord r2 = (DumpRecord) p2;
                    long n1 = ObjectIds.getPid(r1.address);
                    long n2 = ObjectIds.getPid(r2.address);
                    if (n1 < n2) return -1;
                    if (n1 > n2) return 1;
                    return 0;
                }
            });
        }

        cache.put(tag, recordsByTag);
        return recordsByTag;
    }

    /**
     * Seeks to idx, a reader position (DumpRecord.index is taken from that same position), and
     * decodes one record there. A failed seek is only logged, and the record is then read from
     * wherever the reader stood.
     */
    public DumpRecord getRecord(int idx) {
        try {
            recordReader.seek(idx);

        } catch (IOException e) {
            log.warn("Can't find Dump record for idx " + idx);
        }
        DumpRecord record = new DumpRecord(recordReader);
		assert record.index == idx;
        return record;
    }

    public long getCount() {
        return recordCount;
    }

    public void close() {
        try {
            index.close();
            file.close();
        } catch (IOException e) {
        }
    }

    /**
     * Each call creates an iterator that moves the shared reader back to position 0.
     */
    public Iterator iterator() {
        return new SequentialRecordIterator();
    }

    public Iterator iterateRange(IndexRecord range) {
        return new IndexRangeIterator(range);
    }

    /**
     * Reads exactly range.count records starting at range.offset. The seek happens in the
     * constructor, so no other reads on recordReader may occur between construction and the last
     * next(). A failed seek is silently ignored.
     */
    class IndexRangeIterator implements  Iterable, Iterator {

        int count = 0;

        int position = 0;

        public IndexRangeIterator(IndexRecord range) {
            count = range.count;
            try {
                recordReader.seek(range.offset);
            } catch (IOException e) {
            }
        }

        public boolean hasNext() {
            return position < count;
        }

        /**
         * Decoding a record moves the shared reader forward by 24 bytes, so consecutive calls read
         * consecutive records.
         */
        public DumpRecord readNext() {
			position++;
			return new DumpRecord(recordReader);
        }

        public void remove() {
			throw new UnsupportedOperationException();
        }

        /**
         * Returns itself, so one instance can be walked by a for-each loop only once.
         */
        public Iterator iterator() {
            return this;
        }

        public Object next() {
            return readNext();
        }
    }

    class SequentialRecordIterator implements Iterator {

        long position = 0;

        public SequentialRecordIterator() {
            try {
                recordReader.seek(0);
            } catch (IOException e) {
            }
        }

        public boolean hasNext() {
            // Stops after recordCount records, the number of whole 24-byte records in the file.
            return position < recordCount;
        }

        public DumpRecord readNext() {
			position++;
			return new DumpRecord(recordReader);
        }

        public void remove() {
			throw new UnsupportedOperationException();
        }

        public Object next() {
            return readNext();
        }
    }

    /**
     * Walks every index run registered for the type and keeps records whose tag decodes to that
     * type and is neither excluded nor ignored by ObjectIds, then sorts by pid. Unlike
     * getRecordsByTag, there is no pid or serial filter and no caching.
     */
    public List<DumpRecord> getRecordsOfType(int type) {
        List records = new LinkedList();

        for (Iterator i = index.getIndexesByType(type).iterator(); i.hasNext();) {
            IndexRecord range = (IndexRecord) i.next();
            for (Iterator j = iterateRange(range); j.hasNext();) {
                DumpRecord record = (DumpRecord) j.next();
                // The type is checked again on each record instead of trusting the run it came
                // from.
                if (ObjectIds.getType(record.tag) == type) {
                    if (!ObjectIds.isExcludedTag(record.tag) && !ObjectIds.isIgnoredTag(record.tag)) {
                        records.add(record);
                    }
                }
            }
        }
        Collections.sort(records, new Comparator() {
            public int compare(Object p1, Object p2) {
                DumpRecord r1 = (DumpRecord) p1;
                DumpRecord r2 = (DumpRecord) p2;
                long n1 = ObjectIds.getPid(r1.address);
                long n2 = ObjectIds.getPid(r2.address);
                if (n1 < n2) return -1;
                if (n1 > n2) return 1;
                return 0;
            }
        });
        return records;
    }

    public String getPath() {
        return path;
    }

    public long getRecordCount() {
        return recordCount;
    }
}
