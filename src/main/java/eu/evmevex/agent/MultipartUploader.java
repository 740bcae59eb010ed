/*
 * Client side of remote analysis: sends a set of files as one multipart POST to a fixed host, port
 * and path, and waits until the server closes the connection. upload builds a Netty client whose
 * pipeline comes from UploadPipelineFactory, given the caller's output stream. postParts connects,
 * encodes the readable parts and writes them, and upload then releases the client's threads and
 * the factory's temporary data. main is a command-line entry that uploads a dump file with its
 * companion files and passes System.out as the stream.
 */
package eu.evmevex.agent;

import org.jboss.netty.bootstrap.ClientBootstrap;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelFuture;
import org.jboss.netty.channel.socket.nio.NioClientSocketChannelFactory;
import org.jboss.netty.handler.codec.http.multipart.DefaultHttpDataFactory;
import org.jboss.netty.handler.codec.http.DefaultHttpRequest;
import org.jboss.netty.handler.codec.http.multipart.DiskAttribute;
import org.jboss.netty.handler.codec.http.multipart.DiskFileUpload;
import org.jboss.netty.handler.codec.http.multipart.HttpDataFactory;
import org.jboss.netty.handler.codec.http.HttpMethod;
import org.jboss.netty.handler.codec.http.multipart.HttpPostRequestEncoder;
import org.jboss.netty.handler.codec.http.HttpRequest;
import org.jboss.netty.handler.codec.http.HttpVersion;
import eu.evmevex.agent.log.Logger;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.concurrent.Executors;

@Deprecated
public class MultipartUploader {
    /**
     * Absolute request URI built from host, port and the path given to the constructor.
     */
    URI uri;
    String host;
    int port;

    static final Logger LOG = Logger.getLogger(MultipartUploader.class);

    public MultipartUploader(String host, int port, String uri) {
        this.host = host;
        this.port = port;
        try {
            this.uri = new URI(String.format("http://%s:%d%s", this.host, this.port, uri));
        } catch (URISyntaxException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public void upload(OutputStream paths, NamedFile... parts) throws IOException {
        ClientBootstrap bootstrap = new ClientBootstrap(
                new NioClientSocketChannelFactory(
                        Executors.newCachedThreadPool(),
                        Executors.newCachedThreadPool()));
        bootstrap.setPipelineFactory(new UploadPipelineFactory(paths));
        HttpDataFactory factory =
                new DefaultHttpDataFactory(
                        DefaultHttpDataFactory.MINSIZE); // Disk if MINSIZE

        // These static settings apply to every DiskFileUpload and DiskAttribute in the JVM, not
        // just this upload.
        DiskFileUpload.deleteOnExitTemporaryFile = true; // should delete
        // on exit (in normal
        // exit)
        DiskFileUpload.baseDirectory = null; // system temp directory
        DiskAttribute.deleteOnExitTemporaryFile = true; // should delete on
        // exit (in normal exit)
        DiskAttribute.baseDirectory = null; // system temp directory

        // If postParts throws, the two cleanup steps below are skipped; postParts releases the
        // bootstrap itself on a failed connect.
        postParts(bootstrap, host, port, factory, parts);

        // Shut down executor threads to exit.
        bootstrap.releaseExternalResources();
        // Delete temporary files (if not completed yet)
        factory.cleanAllHttpDatas();
    }

    /**
     * Set more HTTP headers
     *
     * @param request
     */
    private void setHeaders(HttpRequest request, String host) {
        request.setHeader("Host", host);
        // Connection: close asks the server to close after answering, which is the event postParts
        // waits for.
        request.setHeader("Connection", "close");
        request.setHeader("Accept-Encoding", "gzip,deflate");
    }

    /**
     * Posts the given files as a multipart form and waits until the server
     * closes the connection. A failed connect is an IOException.
     */
    private void postParts(ClientBootstrap bootstrap, String host, int port,
                           HttpDataFactory factory, NamedFile... parts) throws IOException {
        ChannelFuture future = bootstrap.connect(new InetSocketAddress(host,
                port));
        Channel channel = future.awaitUninterruptibly().getChannel();
        // A failed connect releases the client threads here and reaches the caller as an
        // IOException carrying the cause.
        if (!future.isSuccess()) {
            future.getCause().printStackTrace();
            bootstrap.releaseExternalResources();
            throw new IOException(future.getCause());
        }

        // Prepare the HTTP request.
        HttpRequest request = new DefaultHttpRequest(HttpVersion.HTTP_1_1,
                HttpMethod.POST, uri.toASCIIString());
        setHeaders(request, host);

        HttpPostRequestEncoder bodyRequestEncoder = null;
        try {
            // Create the form encoder (mandatory)
            bodyRequestEncoder = new HttpPostRequestEncoder(factory, request,
                    true);

            for (NamedFile part : parts) {
                // Companion files that the dump lacks, such as an absent path filter, are left out.
                if (part.file.canRead()) {
                    // Every part is sent with the same content type whatever it holds, under its
                    // NamedFile name as the form field.
                    bodyRequestEncoder.addBodyFileUpload(part.name, part.file, "application/x-zip-compressed", false);
                }
            }

            // finalize request
            bodyRequestEncoder.finalizeRequest();

            // write the request
            channel.write(request);
            // test if chunked
            if (bodyRequestEncoder.isChunked()) {
                // Chunked: no end of content
                channel.write(bodyRequestEncoder).awaitUninterruptibly();
            }

            // Wait for the server to close the connection.
            channel.getCloseFuture().awaitUninterruptibly();
        } catch (HttpPostRequestEncoder.ErrorDataEncoderException e) {
            // An encoding failure is only logged; the method returns normally, so the caller's
            // output stream receives no response.
            LOG.error("Preparing request failed.", e);
            channel.close().awaitUninterruptibly();
            return;
        } finally {
            // clean all HttpDatas (remove temp files if needed)
            if (bodyRequestEncoder != null) {
                // Runs on every path, including the normal one after the server has closed the
                // connection.
                bodyRequestEncoder.cleanFiles();
            }
        }
    }

    public static void main(String[] args) throws IOException {
        if (args.length != 2) {
            System.err.println("Usage: " + MultipartUploader.class.getSimpleName()
                    + " baseURI Filepath");
            return;
        }

        // Basic settings
        URI uri;
        String baseUri = args[0];
        String filePath = args[1];
        try {
            uri = new URI(baseUri);
        } catch (URISyntaxException e1) {
            System.err.println("Error: " + e1.getMessage());
            return;
        }

        String host = uri.getHost() == null ? "localhost" : uri.getHost();
        int port = uri.getPort();
        if (port == -1) port = 80;

        File file = new File(filePath);
        if (!file.canRead()) {
            System.err.println("A correct path is needed");
            return;
        }
        // The companion files are derived from the dump path; any that cannot be read are skipped
        // in postParts.
        File targets = DumpFiles.targetsFile(filePath);
        File tags = DumpFiles.tagsFile(filePath);
        File restricts = DumpFiles.restrictsFile(filePath);
        File index = DumpFiles.indexFile(filePath);

        MultipartUploader mu = new MultipartUploader(host, port, "/formpostmultipart");
        mu.upload(System.out, new NamedFile(file, "dump"), new NamedFile(targets, "targets"),
                new NamedFile(tags, "tags"), new NamedFile(restricts, "restricts"),  new NamedFile(index, "index"));
    }

}
