/*
 * Runs an analysis on an uploaded dump and answers the HTTP client with the resulting paths file.
 * handleUpstream reacts only to upstream messages carrying UploadedParts, which
 * MultipartRequestHandler emits once a multipart POST is fully decoded. It builds an AgentContext
 * from the part named "dump" and runs a ForkedDumpRunner that writes into a paths file derived
 * from the dump path. sendFile then returns that file. A failed run is answered with status 500
 * and the exception text instead, and each response written closes the channel once sent.
 */
package eu.evmevex.agent;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.buffer.ChannelBuffers;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelEvent;
import org.jboss.netty.channel.ChannelFutureListener;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.ChannelUpstreamHandler;
import org.jboss.netty.channel.UpstreamMessageEvent;
import org.jboss.netty.handler.codec.http.DefaultHttpResponse;
import org.jboss.netty.handler.codec.http.HttpResponse;
import org.jboss.netty.handler.codec.http.HttpResponseStatus;
import org.jboss.netty.handler.codec.http.HttpVersion;
import org.jboss.netty.util.CharsetUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;

public class AnalysisRequestHandler implements ChannelUpstreamHandler {

    public void handleUpstream(ChannelHandlerContext ctx, ChannelEvent e) throws IOException {
        // Any other event, including plain HTTP messages and channel state changes, is neither
        // handled nor passed further up the pipeline.
        if (e instanceof UpstreamMessageEvent && ((UpstreamMessageEvent) e).getMessage() instanceof UploadedParts) {
            UploadedParts parts = (UploadedParts)((UpstreamMessageEvent) e).getMessage();

            AgentContext context = new AgentContext(parts.getDumpFile());
            File pathsFile = DumpFiles.pathsFile(context.getDumpPath());

            System.out.println("Begin analysis with: " + context.getDumpPath());
            // Listing the paths file among the uploaded parts keeps it with them, so
            // UploadedParts.deleteAll removes it as well.
            parts.parts.add(new NamedFile(pathsFile, "paths"));
            OutputStream out = new FileOutputStream(pathsFile);
            DumpRunner dr = new ForkedDumpRunner(context.getDump(), out);
            try {
                // The runner writes its output into out, which is the paths file; only after run
                // returns normally is the file flushed, closed and sent.
                dr.run(context.getTargets().asList());
            } catch (IOException ioe) {
                ioe.printStackTrace();
                out.close();
                // the client gets the error, not the partial paths file
                ChannelBuffer error = ChannelBuffers.copiedBuffer(ioe.toString(), CharsetUtil.UTF_8);
                HttpResponse response = new DefaultHttpResponse(HttpVersion.HTTP_1_1, HttpResponseStatus.INTERNAL_SERVER_ERROR);
                response.setContent(error);
                response.setHeader("Content-Length", String.valueOf(error.readableBytes()));
                ctx.getChannel().write(response).addListener(ChannelFutureListener.CLOSE);
                return;
            }
            out.flush();
            out.close();
            sendFile(ctx.getChannel(), pathsFile);
        }
    }

    private void sendFile(Channel channel, File file) {
        try {
            RandomAccessFile raf = new RandomAccessFile(file, "r");
            MappedByteBuffer buffer;
            // The whole file is mapped in one piece from offset 0, and the same length becomes
            // Content-Length, so the header matches the mapped bytes.
            buffer = raf.getChannel().map(
                    FileChannel.MapMode.READ_ONLY, 0, file.length());
            // the mapping stays valid after the file is closed
            raf.close();
            ChannelBuffer content = ChannelBuffers.wrappedBuffer(buffer);

            HttpResponse response =
                    new DefaultHttpResponse(HttpVersion.HTTP_1_1,
                            HttpResponseStatus.OK);
            response.setContent(content);
            response.setHeader("Content-Type",
                    "text/plain; charset=UTF-8");
            response.setHeader("Content-Length", String.valueOf(file.length()));

            channel.write(response).addListener(ChannelFutureListener.CLOSE);
        } catch (FileNotFoundException fnfe) {
            fnfe.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
