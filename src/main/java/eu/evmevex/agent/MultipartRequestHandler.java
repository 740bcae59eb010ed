/*
 * Receives a multipart HTTP POST, stores its file uploads on disk and hands them on as one
 * UploadedParts message. messageReceived is a small state machine: the first message of a request
 * must be an HttpRequest, and if that request is chunked, the following messages are HttpChunks
 * fed to the decoder until the last one. When the body is complete, collectParts moves each
 * finished upload into a new directory and the list is sent upstream. Decoder errors are gathered
 * in errors and reported by sendResponse, which always answers with status 200.
 */
package eu.evmevex.agent;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.buffer.ChannelBuffers;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelFuture;
import org.jboss.netty.channel.ChannelFutureListener;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.ChannelStateEvent;
import org.jboss.netty.channel.Channels;
import org.jboss.netty.channel.ExceptionEvent;
import org.jboss.netty.channel.MessageEvent;
import org.jboss.netty.channel.SimpleChannelUpstreamHandler;
import org.jboss.netty.channel.UpstreamMessageEvent;
import org.jboss.netty.handler.codec.http.multipart.DefaultHttpDataFactory;
import org.jboss.netty.handler.codec.http.DefaultHttpResponse;
import org.jboss.netty.handler.codec.http.multipart.DiskAttribute;
import org.jboss.netty.handler.codec.http.multipart.DiskFileUpload;
import org.jboss.netty.handler.codec.http.multipart.FileUpload;
import org.jboss.netty.handler.codec.http.HttpChunk;
import org.jboss.netty.handler.codec.http.multipart.HttpDataFactory;
import org.jboss.netty.handler.codec.http.multipart.HttpPostRequestDecoder;
import org.jboss.netty.handler.codec.http.HttpRequest;
import org.jboss.netty.handler.codec.http.HttpResponse;
import org.jboss.netty.handler.codec.http.HttpResponseStatus;
import org.jboss.netty.handler.codec.http.HttpVersion;
import org.jboss.netty.handler.codec.http.multipart.InterfaceHttpData;
import org.jboss.netty.util.CharsetUtil;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.file.Files;
import java.util.LinkedList;
import java.util.List;

public class MultipartRequestHandler extends SimpleChannelUpstreamHandler {

    /**
     * Kept so sendResponse can read the Connection header and protocol version of the request
     * being answered.
     */
    private volatile HttpRequest request;

    /**
     * True between a chunked request and its last chunk; while set, every message is treated as an
     * HttpChunk.
     */
    private volatile boolean chunked = false;
    /**
     * Buffer that stores the response content
     */
    private final StringBuilder errors = new StringBuilder();

    private static final HttpDataFactory factory =
            new DefaultHttpDataFactory(
                    DefaultHttpDataFactory.MINSIZE); // Disk if MINSIZE

    static {
        DiskFileUpload.deleteOnExitTemporaryFile = true; // should delete
        // on exit (in normal exit)
        DiskFileUpload.baseDirectory = null; // system temp directory
        DiskAttribute.deleteOnExitTemporaryFile = true; // should delete on
        // exit (in normal exit)
        DiskAttribute.baseDirectory = null; // system temp directory
    }

    /**
     * Decoder for the current request; it holds the upload data until collectParts moves it, and
     * is cleaned when the next request starts or the channel closes.
     */
    private HttpPostRequestDecoder decoder = null;

    @Override
    public void channelClosed(ChannelHandlerContext ctx, ChannelStateEvent e) {
        if (decoder != null)
            decoder.cleanFiles();
    }

    @Override
    public void messageReceived(ChannelHandlerContext ctx, MessageEvent e) throws URISyntaxException {
        if (!chunked) {
            // A leftover decoder from the previous request on this connection has its temporary
            // files removed before being replaced.
            if (decoder != null) {
                decoder.cleanFiles();
                decoder = null;
            }
            request = (HttpRequest) e.getMessage();
            URI uri = new URI(request.getUri());
            System.out.println(uri.getPath());

            // A malformed body ends the request with an answer and a closed connection, while a
            // non-POST request is answered and the connection is left to sendResponse's keep-alive
            // rule.
            try {
                decoder = new HttpPostRequestDecoder(factory, request);
            } catch (HttpPostRequestDecoder.ErrorDataDecoderException e1) {
                e1.printStackTrace();
                sendResponse(e.getChannel());
                Channels.close(e.getChannel());
                return;
            } catch (HttpPostRequestDecoder.IncompatibleDataDecoderException e1) {
                // Not a POST: answer and stop here
                sendResponse(e.getChannel());
                return;
            }

            if (request.isChunked()) {
                chunked = true;
            } else {
                // For a non-chunked request the whole body is already in the decoder, so the parts
                // can be collected at once; null means collectParts has already answered and
                // closed the channel.
                List parts = collectParts(e.getChannel());
                if (parts != null)
                    ctx.sendUpstream(new UpstreamMessageEvent(ctx.getChannel(), new UploadedParts(parts), null));
            }
        } else {
            HttpChunk chunk = (HttpChunk) e.getMessage();

            try {
                decoder.offer(chunk);
            } catch (HttpPostRequestDecoder.ErrorDataDecoderException e1) {
                e1.printStackTrace();
                errors.append(e1.getMessage());
                sendResponse(e.getChannel());
                Channels.close(e.getChannel());
                return;
            }

            // Parts are collected only after the last chunk, since getBodyHttpDatas fails with
            // NotEnoughDataDecoderException while the body is incomplete.
            if (chunk.isLast()) {
                chunked = false;
                List parts = collectParts(e.getChannel());
                if (parts != null)
                    ctx.sendUpstream(new UpstreamMessageEvent(ctx.getChannel(), new UploadedParts(parts), null));
            }
        }
    }

    /**
     * Returns the stored uploads as NamedFile objects in body order, or null after answering and
     * closing the channel when the body cannot be read or the directory cannot be made.
     */
    private List collectParts(Channel channel) {
        final List bodyHttpDatas;
        final List parts = new LinkedList();
        final File dir;
        try {
            bodyHttpDatas = decoder.getBodyHttpDatas();
            // each upload gets a new folder in the current dir, so no existing file is overwritten
            dir = Files.createTempDirectory(new File("").toPath(), "upload").toFile();
        } catch (HttpPostRequestDecoder.NotEnoughDataDecoderException | IOException e1) {
            e1.printStackTrace();
            errors.append(e1.getMessage());
            // Ask to stop and send to client as HttpResponse
            sendResponse(channel);
            Channels.close(channel);
            return null;
        }
        for (Object bodyHttpData : bodyHttpDatas) {

            // Form fields that are not file uploads, and uploads that are incomplete or fail to
            // move, come back as null and are left out.
            NamedFile part = toPart((InterfaceHttpData) bodyHttpData, dir);
            if (part != null) parts.add(part);
        }
        return parts;
    }

    private NamedFile toPart(InterfaceHttpData data, File dir) {
        NamedFile part = null;
        if (data.getHttpDataType() == InterfaceHttpData.HttpDataType.FileUpload) {
            final FileUpload fileUpload = (FileUpload) data;
            if (fileUpload.isCompleted()) {
                try {
                    // keep only the plain file name sent by the client
                    File dest = new File(dir, new File(fileUpload.getFilename()).getName());
                    fileUpload.renameTo(dest);
                    // The part keeps the form field name, such as "dump", which
                    // UploadedParts.getDumpFile looks for.
                    part = new NamedFile(dest, fileUpload.getName());
                    System.out.println("Wrote file: " + dest.getAbsolutePath());
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return part;
    }

    private void sendResponse(Channel channel) {
        // errors is emptied once read, so each answer carries only the messages gathered since the
        // previous one.
        ChannelBuffer buf = ChannelBuffers.copiedBuffer(errors.toString(), CharsetUtil.UTF_8);
        errors.setLength(0);
        // The connection closes after this answer if the client sent Connection: close, or spoke
        // HTTP/1.0 without Connection: keep-alive; for example an HTTP/1.1 request with no
        // Connection header stays open and gets a Content-Length.
        boolean close = "close".equalsIgnoreCase(request.getHeader("Connection")) ||
                request.getProtocolVersion().equals(HttpVersion.HTTP_1_0) &&
                        !"keep-alive".equalsIgnoreCase(request.getHeader("Connection"));

        HttpResponse response = new DefaultHttpResponse(HttpVersion.HTTP_1_1, HttpResponseStatus.OK);
        response.setContent(buf);
        response.setHeader("Content-Type", "text/plain; charset=UTF-8");

        if (!close) {
            // There's no need to add 'Content-Length' header
            // if this is the last response.
            response.setHeader("Content-Length", String.valueOf(buf.readableBytes()));
        }

        ChannelFuture future = channel.write(response);
        // Close the non-keep-alive connection after the write operation is done.
        if (close) {
            future.addListener(ChannelFutureListener.CLOSE);
        }
    }

    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, ExceptionEvent e) {
        // Closing the channel here also triggers channelClosed, which removes the decoder's
        // temporary files.
        e.getCause().printStackTrace();
        System.err.println(errors.toString());
        e.getChannel().close();
    }

}
