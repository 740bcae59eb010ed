package eu.evmevex.agent;

import org.jboss.netty.bootstrap.ClientBootstrap;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelFuture;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.Channels;
import org.jboss.netty.channel.MessageEvent;
import org.jboss.netty.channel.SimpleChannelHandler;
import org.jboss.netty.channel.socket.nio.NioClientSocketChannelFactory;
import org.jboss.netty.handler.codec.http.DefaultHttpRequest;
import org.jboss.netty.handler.codec.http.HttpClientCodec;
import org.jboss.netty.handler.codec.http.HttpMethod;
import org.jboss.netty.handler.codec.http.multipart.HttpPostRequestEncoder;
import org.jboss.netty.handler.codec.http.HttpRequest;
import org.jboss.netty.handler.codec.http.HttpResponse;
import org.jboss.netty.handler.codec.http.HttpVersion;
import org.jboss.netty.handler.stream.ChunkedWriteHandler;
import eu.evmevex.agent.log.Logger;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLConnection;
import java.nio.charset.Charset;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * Http post request sender.
 * <p/>
 * Response is returned as {@link java.lang.String} returned for the {@link
 * HttpPostClient#execute()}.
 *
 */
public class HttpPostClient {

	private final static Logger logger = Logger.getLogger(HttpPostClient.class);

	private URI uri;
	private HttpRequest request;
	private HttpPostRequestEncoder encoder;
	private NioClientSocketChannelFactory channelFactory;

	public HttpPostClient(URI uri) throws HttpPostException {
		this(uri, false);
	}

	/**
	 * Each client owns a channel factory backed by two cached thread pools. The POST request line
	 * carries the full URI. The chunked flag decides whether the encoder streams the body in
	 * parts.
	 */
	public HttpPostClient(URI uri, boolean chunked) throws HttpPostException {
		this.uri = uri;
		this.channelFactory = new NioClientSocketChannelFactory(Executors.newCachedThreadPool(), Executors.newCachedThreadPool());
		this.request = new DefaultHttpRequest(HttpVersion.HTTP_1_1, HttpMethod.POST, uri.toASCIIString());
		this.request.setHeader("Host", uri.getHost());
		// The server is asked to close after replying; writeRequest waits on that close before
		// releasing resources.
		this.request.setHeader("Connection", "close");

		try {
			// Encoder setup failures are logged and rethrown as HttpPostException, so a half-built
			// client is never returned.
			this.encoder = new HttpPostRequestEncoder(this.request, chunked);
		} catch (HttpPostRequestEncoder.ErrorDataEncoderException e) {
			logger.warn("Failed to create Http client.", e);
			throw new HttpPostException(e);
		}
	}

	/**
	 * @param parameter Parameter name.
	 * @param value     Parameter value.
	 */
	public HttpPostClient addAttribute(String parameter, String value) throws HttpPostException {
		try {
			encoder.addBodyAttribute(parameter, value);
		} catch (HttpPostRequestEncoder.ErrorDataEncoderException e) {
			logger.warn("Failed to add parameter %s with value %s to the request.", e, parameter, value);
			throw new HttpPostException(e);
		}
		return this;
	}

	/**
	 * Adds file to the post request. Will try to guess the content type of the file based on file name,
	 * as determined by {@link java.net.URLConnection#guessContentTypeFromName(String)}
	 *
	 * @param parameterName Parameter name
	 * @param file          File to add into request
	 */
	public HttpPostClient addFile(String parameterName, File file) throws HttpPostException {
		return addFile(parameterName, file, URLConnection.guessContentTypeFromName(file.getName()));
	}

	/**
	 * Adds file to the post request.
	 *
	 * @param parameterName Parameter name
	 * @param file          File to add into request
	 * @param mimeType      File mime type.
	 */
	public HttpPostClient addFile(String parameterName, File file, String mimeType) throws HttpPostException {
		try {
			encoder.addBodyFileUpload(parameterName, file, mimeType, false);
		} catch (HttpPostRequestEncoder.ErrorDataEncoderException e) {
			logger.warn("Failed to add file %s to the request.", e, file.getAbsolutePath());
			throw new HttpPostException(e);
		}
		return this;
	}

	/**
	 * Sends the request to the uri set in constructor.
	 *
	 * @return response text as returned from the server.
	 */
	public String execute() throws HttpPostException {
		ChannelFuture future = connect();
		ResponseHandler handler = new ResponseHandler();
		// The handler is appended after HttpClientCodec so it receives decoded HttpResponse
		// objects. It is added before the request is written so no reply is missed.
		future.getChannel().getPipeline().addLast("result", handler);

		writeRequest(future);

		// Null when no response message reached the handler before writeRequest returned.
		return handler.getResponse();
	}

	/**
	 * Sends request to the uri, but ignores response.
	 */
	public void send() throws HttpPostException {
		writeRequest(connect());
	}

	/**
	 * finalizeRequest must run before the request is written, because it completes the headers
	 * and, when not chunked, the body. The chunked body follows only if the header write finishes
	 * within 30 seconds.
	 */
	private void writeRequest(ChannelFuture future) throws HttpPostException {
		try {
			encoder.finalizeRequest();
		} catch (HttpPostRequestEncoder.ErrorDataEncoderException e) {
			logger.warn("Failed to finalize request.", e);
			future.getChannel().close();
			channelFactory.releaseExternalResources();
			throw new HttpPostException(e);
		}

		Channel channel = future.getChannel();
		if (channel.write(request).awaitUninterruptibly(30, TimeUnit.SECONDS)) {
			if (encoder.isChunked()) {
				// consumes data progressively
				channel.write(encoder).awaitUninterruptibly(30, TimeUnit.SECONDS);
			}
		}

		logger.debug(request.toString());

		// This waits at most 2 seconds for the server-side close, then closes and releases the
		// factory's resources. A second execute or send on this instance would reuse a released
		// factory.
		channel.getCloseFuture().awaitUninterruptibly(2, TimeUnit.SECONDS);
		channel.close();
		channelFactory.releaseExternalResources();
	}

	private ChannelFuture connect() throws HttpPostException {
		ClientBootstrap bootstrap = new ClientBootstrap(channelFactory);
		// The connect timeout is 2000 ms. ChunkedWriteHandler sits after the codec so a chunked
		// encoder can be written as a stream.
		bootstrap.setOption("connectTimeoutMillis", 2000);
		bootstrap.setPipeline(Channels.pipeline(new HttpClientCodec(), new ChunkedWriteHandler()));

		// The URI must carry an explicit port. getPort() returns -1 otherwise, and
		// InetSocketAddress rejects that.
		ChannelFuture future = bootstrap.connect(new InetSocketAddress(uri.getHost(), uri.getPort()));
		// The wait is bounded by the connect timeout. On failure the factory is released and the
		// cause is rethrown wrapped.
		future.awaitUninterruptibly();
		if (!future.isSuccess()) {
			logger.warn("Failed to connect to %s.", uri.toString());
			channelFactory.releaseExternalResources();
			throw new HttpPostException(future.getCause());
		}
		return future;
	}

	static class ResponseHandler extends SimpleChannelHandler {
		private String response;

		private ResponseHandler() {
		}

		@Override
		public void messageReceived(ChannelHandlerContext ctx, MessageEvent e) {
			// The body is decoded with the platform default charset. If several messages arrive,
			// the last one wins.
			this.response = ((HttpResponse)e.getMessage()).getContent().toString(Charset.defaultCharset());
		}

		public String getResponse() {
			return response;
		}
	}

	/**
	 * Manual check against a local endpoint with DEBUG logging.
	 */
	public static void main(String[] args) throws HttpPostException, URISyntaxException {
		Configuration configuration = new Configuration();
		configuration.configure();
		configuration.configure("logLevel=DEBUG");

		String result = new HttpPostClient(new URI("http://localhost:19000/checkUpdate"))
			.addAttribute("customerKey", "CUSTOMER_KEY")
			.execute();
		System.out.println(result);
	}
}
