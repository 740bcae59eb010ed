/*
 * Reads, writes and uploads stats snapshots. A saved file is a zip holding one entry named after
 * the file. The entry contains the format version, session id, customer key and the serialized
 * records. Files are named after the snapshot date, and that name is parsed back into the date
 * when loading. load handles versions 1 and 2, and loadLegacy reads an older unzipped layout that
 * has no version or session id. fromMap builds a snapshot from live statistics and resets them as
 * it goes.
 */
package eu.evmevex.agent;

import eu.evmevex.agent.log.Logger;
import eu.evmevex.agent.tools.StopWatch;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

public class StatsFile {

    private static Logger log = Logger.getLogger(StatsFile.class);
    private SimpleDateFormat dateFormat;

    public StatsFile() {
        // The same pattern is used to name dumped files and to read the date back from file names,
        // so the two must stay in step.
        dateFormat = new SimpleDateFormat("yyyyMMddHHmmssSSS");
    }

    /**
     * Any failure while writing or reporting is only logged as a warning, so dump still returns
     * the file.
     */
    private void saveAndReport(File file, StatSnapshot snapshot) {
        try {
            writeBytes(file, zipWithEntry(serialize(snapshot), file.getName()));
            Configuration configuration = Agent.getInstance().getConfiguration();
            // Uploads only when usage reporting is enabled and an update server URL is configured.
            if (configuration.usageReport() && configuration.getUpdateServerUrl() != null) {
                report(configuration, file);
            }
        } catch (Exception e) {
            log.warn("Failed to write out stats.", e);
        }

    }

    /**
     * Posts a stats file to the update server's /usageStats.
     */
    public static void report(Configuration configuration, File file) throws HttpPostException {
        HttpPostClient post = new HttpPostClient(configuration.getUpdateServerUrl().resolve("/usageStats"), true);
        post.addAttribute("customerKey", configuration.getCustomerKey())
            .addAttribute("folderName", file.getAbsoluteFile().getParentFile().getName())
            .addFile("content", file)
            .send();
    }

    private void writeBytes(File file, byte[] data) throws IOException {
        BufferedOutputStream out = null;
        try {
            out = new BufferedOutputStream(new FileOutputStream(file));
            out.write(data);
            out.flush();
            out.close();
        }
        finally {
            if (out != null)
                out.close();
        }
    }

    /**
     * Builds the whole zip in memory with a single entry named after the target file.
     */
    private byte[] zipWithEntry(byte[] data, String name) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ZipOutputStream zip = new ZipOutputStream(bytes);
        zip.putNextEntry(new ZipEntry(name));
        zip.write(data);
        zip.closeEntry();
        zip.flush();
        zip.close();
        return bytes.toByteArray();
    }

    /**
     * The layout must match load: a long version, a UTF session id, a UTF customer key, then the
     * records.
     */
    private byte[] serialize(StatSnapshot snapshot) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeLong(StatSnapshot.version);
        out.writeUTF(snapshot.getSessionId());
        // The customer key comes from the current configuration, not from the snapshot, with a
        // fallback when none is set.
        String customerKey = Agent.getInstance().getConfiguration().getCustomerKey();
        out.writeUTF(customerKey == null ? "Unknown" : customerKey);
        Serializer.write(out, snapshot.getRecordStore());
        out.flush();
        out.close();
        return bytes.toByteArray();
    }


    public StatSnapshot load(File file) throws AgentException {
        DataInputStream in = null;
        try {
            final ZipInputStream zipIn = new ZipInputStream(new BufferedInputStream(new FileInputStream(file)));
            in = new DataInputStream(zipIn);
            // Moves the stream to the first entry; without this step the reads would find no entry
            // data.
            zipIn.getNextEntry();
            long version = in.readLong();
            String sessionId = "Legacy V1";

            // Only versions 1 up to the current version are accepted. For example, 0 or 3 throws
            // here and is rethrown as an AgentException.
            if (version <= 0 || version > StatSnapshot.version)
                throw new IllegalStateException("Unknown version in stat file.");

            // Only version 2 files carry a session id; version 1 files keep the placeholder.
            if (version >= StatSnapshot.version) {
                sessionId = in.readUTF();
            }

            return readStats(in, file, sessionId);
        } catch (Exception e) {
            // Every failure, including an unknown version or a non-zip file, becomes an
            // AgentException, which callers can answer by trying loadLegacy.
            throw new AgentException(e);
        } finally {
            if (in != null)
                try {
                    in.close();
                } catch (IOException e) {
                    log.warn("Failed to close input stream", e);
                }
        }
    }

    /**
     * The shared tail of both layouts: customer key, records, then the date taken from the file
     * name.
     */
    private StatSnapshot readStats(DataInputStream in, File file, String sessionId) throws IOException {
        String customerKey = in.readUTF();

        final BinCollection records = Serializer.read(in, ObjectSnapshot.class);
        return new StatSnapshot(records, customerKey, parseFileDate(file), sessionId);
    }

    /**
     * Reads the file as a plain data stream with no zip, version or session id. It returns null
     * after logging any failure.
     */
    public StatSnapshot loadLegacy(File file) {
        DataInputStream in = null;
        try {
            final BufferedInputStream fileIn = new BufferedInputStream(new FileInputStream(file));
            in = new DataInputStream(fileIn);

            return readStats(in, file, "Legacy");
        } catch (Exception e) {
            log.error("Failed to read in stats.", e);
        } finally {
            if (in != null)
                try {
                    in.close();
                } catch (IOException e) {
                    log.warn("Failed to close input stream", e);
                }
        }

        return null;
    }


    /**
     * Each entry's statistic is copied into a snapshot record and then reset. Calling this twice
     * therefore gives counts gathered since the previous call. The date is the current time, and
     * the customer key and session come from configuration.
     */
    public static StatSnapshot fromMap(Map map) {
        final BinCollection records = new ReferenceIndex();
        for (Object o: map.entrySet()) {
            final Map.Entry<Integer, MutableClassStatistic> statistic = (Map.Entry<Integer, MutableClassStatistic>) o;
            final MutableClassStatistic value = statistic.getValue();

            records.put(statistic.getKey(), new ObjectSnapshot(value));
            value.reset();
        }

        Configuration configuration = Agent.getInstance().getConfiguration();

        return new StatSnapshot(records, configuration.getCustomerKey(), new Date(), configuration.getSessionId());
    }

    /**
     * Sorting the ids logs the records in ascending id order.
     */
    public void logRecords(StatSnapshot snapshot) {
        int[] ids = snapshot.getClassTags();
        Arrays.sort(ids);

        for (Integer id : ids) {
            log.debug(snapshot.getRecord(id).toString());
        }
    }

    /**
     * Returns null, and writes nothing, when no working directory is configured. Otherwise it
     * returns the file even if writing failed.
     */
    public File dump(StatSnapshot snapshot) {
        StopWatch.TaskTimer timer = StopWatch.getInstance().start("dumpStatistics");

        File workingDir = Agent.getInstance().getConfiguration().getWorkingDir();
        if (workingDir == null)
            return null;

        File file = new File(workingDir, fileNameFor(snapshot));
        log.debug("Dumping stats to %s", file.getAbsolutePath());
        log.debug("Stat size is %d", snapshot.size());
        saveAndReport(file, snapshot);
        timer.stop();
        return file;
    }

    /**
     * The name is the snapshot date as a 17-digit timestamp down to milliseconds, with no
     * extension.
     */
    private String fileNameFor(StatSnapshot snapshot) {
        return dateFormat.format(snapshot.getDate());
    }

    /**
     * Parses the file name back into a date. If the name does not match the pattern, it logs a
     * warning and uses the current time instead.
     */
    private Date parseFileDate(File file) {
        Date date;
        try {
            date = dateFormat.parse(file.getName());
        } catch (ParseException e) {
            log.warn("Unknown file format: ", e, file.getName());
            date = new Date();
        }
        return date;
    }

}
