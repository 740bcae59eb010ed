/*
 * Resolves paths remotely: resolve uploads the dump set by setDump, with its targets, tags,
 * restricts and index files, to the configured analysis host and port. It passes a stream on the
 * paths file beside the dump to the upload, then decodes DumpRecord entries from that file.
 * setDump must be called before resolve.
 */
package eu.evmevex.agent;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;

public class RemoteDumpAnalyzer implements Resolver {
    File dumpFile;

    @Override
    public void setDump(Dump d) {
        dumpFile = new File(d.getPath());
    }

    @Override
    public Collection resolve(List allocationIds) {
        String base = dumpFile.getAbsolutePath();
        File targets = DumpFiles.targetsFile(base);
        File tags = DumpFiles.tagsFile(base);
        File restricts = DumpFiles.restrictsFile(base);
        File index = DumpFiles.indexFile(base);
        File paths = DumpFiles.pathsFile(base);

        Agent agent = Agent.getInstance();
        Configuration cfg = agent.getConfiguration();

        String host = cfg.getRemoteAnalysisHost();
        int port = cfg.getRemoteAnalysisPort();

        MultipartUploader mu =
                new MultipartUploader(host, port, "/formpostmultipart");
        // The paths file is overwritten on each call, and an upload failure becomes an
        // UncheckedIOException.
        try (OutputStream out = new FileOutputStream(paths)) {
            mu.upload(out,
                    new NamedFile(dumpFile, "dump"),
                    new NamedFile(targets, "targets"),
                    new NamedFile(tags, "tags"),
                    new NamedFile(restricts, "restricts"),
                    new NamedFile(index, "index"));
            out.flush();
        } catch (IOException ioe) {
            // no paths without the upload's answer
            throw new UncheckedIOException(ioe);
        }
        try {
            final Collection result = new LinkedList();
            Thread t = new Thread(
                    new StreamReceiver(new FileInputStream(paths), result,
                            DumpRecord.class));
            t.start();
            // join waits for the receiver to read the whole file, so result is complete when
            // returned; an interruption, or a paths file that cannot be opened, gives null
            // instead.
            t.join();
            return result;
        } catch (InterruptedException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }
}
