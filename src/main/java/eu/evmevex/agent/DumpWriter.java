/*
 * Writes each collection it is handed as DumpRecord entries through DumpCodec onto the wrapped
 * stream, then flushes. Unless writeHeader is false, every accept call first writes MAGIC_HEADER,
 * which StreamReceiver scans for before decoding. A flush failure surfaces as
 * UncheckedIOException.
 */
package eu.evmevex.agent;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.util.Collection;

public class DumpWriter implements CollectionHandler {
    public static final int MAGIC_HEADER = 0xcafebabe;
    OutputStream output;
    private boolean writeHeader = true;

    public DumpWriter(OutputStream output) {
        this.output = output;
    }

    public DumpWriter(OutputStream output, boolean writeHeader) {
        this.output = output;
        this.writeHeader = writeHeader;
    }

    @Override
    public void accept(Collection col) {
        CodecStream cs = new CodecStream(new DataOutputStream(output));
        if (writeHeader) {
            cs.writeInt(MAGIC_HEADER);
        }
        DumpCodec dc = new DumpCodec(DumpRecord.class);
        dc.write(cs, col);
        try {
            output.flush();
        } catch (IOException ioe) {
            throw new UncheckedIOException(ioe);
        }
    }
}
