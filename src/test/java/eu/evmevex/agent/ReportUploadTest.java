/*
 * Tests the agent's HTTP posts against a local Netty server whose handler saves each request under
 * a per-path folder numbered from 1. Each test binds the server to a free loopback port and points
 * the configuration's update server URL, report folder and customer key at it, then releases the
 * server afterwards. received polls until the handler has written a request's attributes file, and
 * the tests compare the saved bytes and attributes with what was sent. The tests cover the report
 * notifier, the stats file upload, the stats uploader tool and HttpPostClient, including failures
 * with no server.
 */
package eu.evmevex.agent;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URI;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Properties;
import java.util.concurrent.Executors;

import org.jboss.netty.bootstrap.ServerBootstrap;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.Channels;
import org.jboss.netty.channel.socket.nio.NioServerSocketChannelFactory;
import org.jboss.netty.handler.codec.http.HttpChunkAggregator;
import org.jboss.netty.handler.codec.http.HttpRequestDecoder;
import org.jboss.netty.handler.codec.http.HttpResponseEncoder;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import eu.evmevex.stubs.UpdateServer;

/**
 * The agent's posts to the update server, received by the UpdateServer stand-in (its handler in
 * the pipeline UpdateServer.main builds, on a bootstrap the test releases).
 */
public class ReportUploadTest {

	/**
	 * Fresh folders per test for what the server saves and for the agent's report output.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private ServerBootstrap server;
	private Channel channel;
	private int port;
	private File saved, reportDir;
	private Configuration configuration;

	/**
	 * The chunk aggregator joins chunked bodies of up to 64 MiB before the handler sees a request,
	 * so uploaded files arrive whole.
	 */
	@Before
	public void start() throws Exception {
		port = freePort();
		saved = tmp.newFolder("saved");
		reportDir = tmp.newFolder("report");
		final UpdateServer handler = new UpdateServer(saved);
		server = new ServerBootstrap(new NioServerSocketChannelFactory(Executors.newCachedThreadPool(),
				Executors.newCachedThreadPool()));
		server.setPipelineFactory(() -> Channels.pipeline(new HttpRequestDecoder(),
				new HttpChunkAggregator(64 * 1024 * 1024), new HttpResponseEncoder(), handler));
		channel = server.bind(new InetSocketAddress("127.0.0.1", port));
		configuration = new Configuration();
		configuration.configure("updateServerUrl=http://127.0.0.1:" + port, "reportDir=" + reportDir, "customer=CK1");
		Agent.register(new Agent(null, configuration, null));
	}

	/**
	 * Closes the listening channel with a 5 s limit and then shuts down the executors, so the
	 * server threads do not outlive the test.
	 */
	@After
	public void stop() {
		Agent.setInstance(null);
		channel.close().awaitUninterruptibly(5000);
		server.releaseExternalResources();
	}

	/**
	 * Binds port 0 to let the OS choose a free port, closes the socket and returns the port
	 * number; unbound, it also serves as an address with no server.
	 */
	private static int freePort() throws Exception {
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}

	private File write(File dir, String name, String text) throws Exception {
		File f = new File(dir, name);
		Files.write(f.toPath(), text.getBytes("UTF-8"));
		return f;
	}

	/** The folder the stand-in saved its n-th request to (it counts over all paths). */
	private File received(String path, int n) {
		// Waits up to 5 s, yielding between checks, because the handler saves the request on its
		// own threads after the client returns.
		File dir = new File(new File(saved, path), String.valueOf(n));
		for (long end = System.currentTimeMillis() + 5000; !new File(dir, "attributes.properties").isFile();) {
			if (System.currentTimeMillis() > end) {
				fail("nothing saved in " + dir);
			}
			Thread.yield();
		}
		return dir;
	}

	private static Properties attributes(File dir) throws Exception {
		Properties p = new Properties();
		try (InputStream in = new FileInputStream(new File(dir, "attributes.properties"))) {
			p.load(in);
		}
		return p;
	}

	private static void assertSameBytes(File expected, File actual) throws Exception {
		assertArrayEquals(Files.readAllBytes(expected.toPath()), Files.readAllBytes(actual.toPath()));
	}

	@Test(timeout = 30000)
	public void reportNotifierPostsTheReportFiles() throws Exception {
		File html = write(reportDir, DumpFiles.getReportHtmlName(), "<html>com.example.LeakA</html>");
		File dot = write(reportDir, DumpFiles.getReportDotName(), "digraph \"evmevex_report\" {}");
		ReportNotifier notifier = new ReportNotifier(configuration);

		notifier.onProgressEvent(EvmevexStatus.EVMEVEX_STATUS_REPORTED);
		File first = received("report", 1);
		assertSameBytes(html, new File(first, "reportHtml"));
		assertSameBytes(dot, new File(first, "reportDot"));
		assertFalse(new File(first, "reportPerf").exists());
		Properties attributes = attributes(first);
		assertEquals("CK1", attributes.getProperty("customerKey"));
		// The attributes identify the post: the customer key from the configuration, the session
		// id and a watch value.
		assertEquals(configuration.getSessionId(), attributes.getProperty("sid"));
		assertNotNull(attributes.getProperty("watch"));

		File perf = write(reportDir, configuration.perfFileName(), "time,heap\n1,2\n");
		notifier.onProgressEvent(EvmevexStatus.EVMEVEX_STATUS_REPORTED);
		assertSameBytes(perf, new File(received("report", 2), "reportPerf"));
	}

	@Test(timeout = 30000)
	public void reportNotifierSwallowsAnUnreachableServer() throws Exception {
		write(reportDir, DumpFiles.getReportHtmlName(), "<html/>");
		configuration.configure("updateServerUrl=http://127.0.0.1:" + freePort());
		new ReportNotifier(configuration).onProgressEvent(EvmevexStatus.EVMEVEX_STATUS_REPORTED);
	}

	@Test(timeout = 30000)
	public void statsDumpPostsTheFileOnlyWithUsageReport() throws Exception {
		File notSent = new StatsFile().dump(StatsFile.fromMap(new HashMap()));
		assertFalse(new File(saved, "usageStats").exists());

		configuration.configure("usageReport=true");
		Thread.sleep(2); // stats files are named by the millisecond
		File sent = new StatsFile().dump(StatsFile.fromMap(new HashMap()));
		assertFalse(sent.equals(notSent));
		File dir = received("usageStats", 1);
		assertSameBytes(sent, new File(dir, "content"));
		assertEquals(sent.getParentFile().getName(), attributes(dir).getProperty("folderName"));
		assertEquals("CK1", attributes(dir).getProperty("customerKey"));
	}

	@Test(timeout = 30000)
	public void statUploaderPostsAStatsFileToTheConfiguredServer() throws Exception {
		File stats = new StatsFile().dump(StatsFile.fromMap(new HashMap()));
		File settingsDir = tmp.newFolder("settings");
		write(settingsDir, "evmevex.properties", "updateServerUrl=http://127.0.0.1:" + port + "\n");
		String userDir = System.getProperty("user.dir");
		System.setProperty("user.dir", settingsDir.getPath());
		try {
			eu.evmevex.agent.tools.StatUploader.main(new String[] { stats.getPath() });
		} finally {
			System.setProperty("user.dir", userDir);
		}
		assertSameBytes(stats, new File(received("usageStats", 1), "content"));
	}

	@Test(timeout = 30000)
	public void httpPostClientReturnsTheAnswer() throws Exception {
		// The server answers by echoing the attributes it received, one per line.
		String answer = new HttpPostClient(new URI("http://127.0.0.1:" + port + "/checkUpdate"))
				.addAttribute("customerKey", "CK1").execute();
		assertEquals("customerKey=CK1\n", answer);
	}

	/** The live threads of client channel factories: their boss and their connect timer. */
	private static long clientFactoryThreads() {
		// Counts threads by name prefix, so the result includes threads from every client factory
		// in the JVM.
		return Thread.getAllStackTraces().keySet().stream()
				.filter(t -> t.getName().startsWith("New I/O boss") || t.getName().startsWith("Hashed wheel timer")).count();
	}

	@Test(timeout = 30000)
	public void httpPostClientFailsWithoutAServerAndReleasesItsThreads() throws Exception {
		long before = clientFactoryThreads();
		try {
			new HttpPostClient(new URI("http://127.0.0.1:" + freePort() + "/checkUpdate")).execute();
			fail("no server, no answer");
		} catch (HttpPostException expected) {
		}
		for (long end = System.currentTimeMillis() + 5000; clientFactoryThreads() > before;) {
			if (System.currentTimeMillis() > end) {
				fail("the client's factory threads stay alive");
			}
			Thread.sleep(50);
		}
	}
}
