/*
 * Stand-in for the maker's update server, which is not available. It takes the agent's multipart
 * posts to /report, /usageStats and /checkUpdate, keeps what it receives in a folder and answers
 * from what it was sent. It knows nothing of the real server's answers.
 */
package eu.evmevex.stubs;

import org.jboss.netty.bootstrap.ServerBootstrap;
import org.jboss.netty.buffer.ChannelBuffers;
import org.jboss.netty.channel.ChannelFuture;
import org.jboss.netty.channel.ChannelFutureListener;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.Channels;
import org.jboss.netty.channel.ExceptionEvent;
import org.jboss.netty.channel.MessageEvent;
import org.jboss.netty.channel.SimpleChannelUpstreamHandler;
import org.jboss.netty.channel.socket.nio.NioServerSocketChannelFactory;
import org.jboss.netty.handler.codec.http.DefaultHttpResponse;
import org.jboss.netty.handler.codec.http.HttpChunkAggregator;
import org.jboss.netty.handler.codec.http.HttpHeaders;
import org.jboss.netty.handler.codec.http.HttpMethod;
import org.jboss.netty.handler.codec.http.HttpRequest;
import org.jboss.netty.handler.codec.http.HttpRequestDecoder;
import org.jboss.netty.handler.codec.http.HttpResponse;
import org.jboss.netty.handler.codec.http.HttpResponseEncoder;
import org.jboss.netty.handler.codec.http.HttpResponseStatus;
import org.jboss.netty.handler.codec.http.HttpVersion;
import org.jboss.netty.handler.codec.http.multipart.Attribute;
import org.jboss.netty.handler.codec.http.multipart.DefaultHttpDataFactory;
import org.jboss.netty.handler.codec.http.multipart.FileUpload;
import org.jboss.netty.handler.codec.http.multipart.HttpPostRequestDecoder;
import org.jboss.netty.handler.codec.http.multipart.InterfaceHttpData;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.Executors;

public class UpdateServer extends SimpleChannelUpstreamHandler {

	private static final List<String> PATHS = Arrays.asList("/report", "/usageStats", "/checkUpdate");
	private static final Charset UTF8 = Charset.forName("UTF-8");

	private final File folder;
	private final DefaultHttpDataFactory factory = new DefaultHttpDataFactory(DefaultHttpDataFactory.MINSIZE);
	private int requestCount;

	public UpdateServer(File folder) {
		this.folder = folder;
	}

	public static void main(String[] args) {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 19000;
		File folder = new File(args.length > 1 ? args[1] : "update-server-data");
		final UpdateServer handler = new UpdateServer(folder);
		ServerBootstrap bootstrap = new ServerBootstrap(new NioServerSocketChannelFactory(
				Executors.newCachedThreadPool(), Executors.newCachedThreadPool()));
		bootstrap.setPipelineFactory(() -> Channels.pipeline(new HttpRequestDecoder(),
				new HttpChunkAggregator(64 * 1024 * 1024), new HttpResponseEncoder(), handler));
		bootstrap.bind(new InetSocketAddress(port));
		System.out.println("Update server stand-in on port " + port + ", saving to " + folder.getAbsolutePath());
	}

	@Override
	public void messageReceived(ChannelHandlerContext ctx, MessageEvent e) throws Exception {
		HttpRequest request = (HttpRequest) e.getMessage();
		String path = new URI(request.getUri()).getPath();
		HttpResponseStatus status = HttpResponseStatus.OK;
		StringBuilder answer = new StringBuilder();
		if (!PATHS.contains(path)) {
			status = HttpResponseStatus.NOT_FOUND;
			answer.append("Unknown path ").append(path).append('\n');
		} else if (!HttpMethod.POST.equals(request.getMethod())) {
			status = HttpResponseStatus.METHOD_NOT_ALLOWED;
			answer.append("Only POST is accepted\n");
		} else {
			HttpPostRequestDecoder decoder = null;
			try {
				decoder = new HttpPostRequestDecoder(factory, request);
				File dir = nextDir(path.substring(1));
				save(decoder.getBodyHttpDatas(), dir, answer);
			} catch (Exception ex) {
				status = HttpResponseStatus.BAD_REQUEST;
				answer.setLength(0);
				answer.append("Cannot read request: ").append(ex).append('\n');
			} finally {
				if (decoder != null) {
					decoder.cleanFiles();
				}
			}
		}
		System.out.println(request.getMethod() + " " + path + " -> " + status.getCode());
		respond(ctx, request, status, answer.toString());
	}

	private void save(List<InterfaceHttpData> datas, File dir, StringBuilder answer) throws IOException {
		Properties attributes = new Properties();
		for (InterfaceHttpData data : datas) {
			String name = data.getName();
			if (data instanceof Attribute) {
				String value = ((Attribute) data).getValue();
				attributes.setProperty(name, value);
				answer.append(name).append('=').append(value).append('\n');
			} else if (data instanceof FileUpload) {
				if (!name.matches("[A-Za-z0-9_.-]+") || name.startsWith(".")) {
					throw new IOException("Bad part name " + name);
				}
				byte[] bytes = ((FileUpload) data).get();
				Files.write(new File(dir, name).toPath(), bytes);
				answer.append(name).append(": ").append(bytes.length).append(" bytes\n");
			}
		}
		OutputStream out = new FileOutputStream(new File(dir, "attributes.properties"));
		try {
			attributes.store(out, null);
		} finally {
			out.close();
		}
	}

	private synchronized File nextDir(String name) throws IOException {
		File dir;
		do {
			dir = new File(new File(folder, name), String.valueOf(++requestCount));
		} while (dir.exists());
		if (!dir.mkdirs()) {
			throw new IOException("Cannot create " + dir);
		}
		return dir;
	}

	private void respond(ChannelHandlerContext ctx, HttpRequest request, HttpResponseStatus status, String text) {
		HttpResponse response = new DefaultHttpResponse(HttpVersion.HTTP_1_1, status);
		byte[] body = text.getBytes(UTF8);
		response.setHeader(HttpHeaders.Names.CONTENT_TYPE, "text/plain; charset=UTF-8");
		response.setHeader(HttpHeaders.Names.CONTENT_LENGTH, body.length);
		response.setContent(ChannelBuffers.wrappedBuffer(body));
		ChannelFuture future = ctx.getChannel().write(response);
		if (!HttpHeaders.isKeepAlive(request)) {
			future.addListener(ChannelFutureListener.CLOSE);
		}
	}

	@Override
	public void exceptionCaught(ChannelHandlerContext ctx, ExceptionEvent e) {
		System.out.println("Error: " + e.getCause());
		e.getChannel().close();
	}
}
