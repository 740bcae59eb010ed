/*
 * Decodes records of a given type from a stream into a collection, and is meant to run on its own
 * thread. run skips to the marker bytes and lets DumpCodec read into results. Whatever comes
 * before the marker or after the records is echoed to LOG's writer. Failures are logged, not
 * thrown, so results may hold only part of the data.
 */
package eu.evmevex.agent;

import eu.evmevex.agent.log.Logger;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.util.Collection;

public class StreamReceiver implements Runnable {

    private final InputStream input;
    private final Collection results;
    Class type;

    static Logger LOG = Logger.getLogger(StreamReceiver.class);

    public StreamReceiver(InputStream input, Collection results, Class type) {
        this.input = input;
        this.results = results;
        this.type = type;
    }

    @Override
    public void run() {
        try {
            // DataInputStream has no buffer of its own, so the bytes findMagic consumes from input
            // are also gone for cs, and decoding starts right after the marker.
            CodecStream cs = new CodecStream(new DataInputStream(input));
            DumpCodec dc = DumpCodec.forType(type);
            if(findMagic(input)) {
                dc.read(cs, results);
            }
            copyRemaining(input);
        } catch (IOException ioe) {
            LOG.error("Receiving data failed.", ioe);
        } catch (RuntimeException e) {
            LOG.error("Forked process failed badly.", e);
        }

    }

    private void copyRemaining(InputStream it) throws IOException {
        PrintWriter pw = LOG.getOut();
        if(pw != null) {
            int d;
            while((d = it.read()) >= 0) {
                pw.write(d);
            }
        }
    }

    // Skips (and echoes) bytes until the 0xCAFEBABE marker is found.
    private boolean findMagic(InputStream it) throws IOException {
        PrintWriter pw = LOG.getOut();
        for(int d; (d = it.read()) >= 0; ) {
            if (d == 202 && it.read() == 254 && it.read() == 186
                    && it.read() == 190) {
                return true;
            }
            if (pw != null)
                pw.write(d);
        }
        return false;
    }
}
