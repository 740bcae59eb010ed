/*
 * Starts the analysis pipeline on a Netty server bound to a free loopback port. It uploads the
 * TestDumps dump as multipart parts and compares the answer with a local ForkedDumpRunner run. It
 * also checks how ResponseStreamHandler copies answers, a plain GET, an upload without targets,
 * and a remote analysis by InProcessDumpRunner with and without a server. uploaded gathers every
 * dump name so that stopServer can remove the server's folders.
 */
package eu.evmevex.agent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.UncheckedIOException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Executors;

import org.jboss.netty.bootstrap.ServerBootstrap;
import org.jboss.netty.buffer.ChannelBuffers;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.socket.nio.NioServerSocketChannelFactory;
import org.jboss.netty.handler.codec.embedder.DecoderEmbedder;
import org.jboss.netty.handler.codec.http.DefaultHttpChunk;
import org.jboss.netty.handler.codec.http.DefaultHttpResponse;
import org.jboss.netty.handler.codec.http.HttpChunk;
import org.jboss.netty.handler.codec.http.HttpResponse;
import org.jboss.netty.handler.codec.http.HttpResponseStatus;
import org.jboss.netty.handler.codec.http.HttpVersion;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The analysis server's pipeline (as AnalysisServer.main wires it, but on a bootstrap the test can
 * release) answering uploads of the TestDumps dump. The server writes each upload into a new folder
 * of the current dir; each dump gets a unique name, and those folders are deleted afterwards.
 */
public class AnalysisServerTest {

	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	private static final List<Integer> TARGETS = Arrays.asList(TestDumps.ALLOC_A, TestDumps.ALLOC_B);
	private static final List<String> uploaded = new ArrayList<String>();
	private static ServerBootstrap server;
	private static Channel channel;
	private static int port;

	@BeforeClass
	public static void startServer() throws Exception {
		// A free port number is taken by binding port 0 and closing that socket before the server
		// binds to the number.
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		server = new ServerBootstrap(new NioServerSocketChannelFactory(Executors.newCachedThreadPool(),
				Executors.newCachedThreadPool()));
		server.setPipelineFactory(new AnalysisPipelineFactory());
		channel = server.bind(new InetSocketAddress("127.0.0.1", port));
	}

	@AfterClass
	public static void stopServer() {
		channel.close().awaitUninterruptibly(5000);
		server.releaseExternalResources();
		// Deletes each entry in the current dir that either bears an uploaded name or is a
		// directory holding a file of that name. A directory is emptied one level down before it
		// is deleted.
		for (File f : new File(".").listFiles()) {
			for (String base : uploaded) {
				if (f.getName().equals(base) || new File(f, base).isFile()) {
					for (File part : f.isDirectory() ? f.listFiles() : new File[0]) {
						part.delete();
					}
					f.delete();
				}
			}
		}
	}

	@After
	public void resetAgent() {
		Agent.setInstance(null);
	}

	/** The TestDumps dump under a unique name, with an empty path filter to make it complete. */
	private static File dump() throws Exception {
		File dir = tmp.newFolder();
		File made = TestDumps.create(dir);
		String base = "ast" + System.nanoTime() + ".refs";
		for (File f : dir.listFiles()) {
			// Each file TestDumps made is renamed with the dump's name replaced by the unique
			// base, so the side files stay named after the dump.
			assertTrue(f.renameTo(new File(dir, f.getName().replace(made.getName(), base))));
		}
		uploaded.add(base);
		File dump = new File(dir, base);
		DumpFiles.restrictsFile(dump.getPath()).createNewFile();
		return dump;
	}

	private static byte[] upload(File dump, boolean withTargets) throws Exception {
		String p = dump.getPath();
		List<NamedFile> parts = new ArrayList<NamedFile>(Arrays.asList(new NamedFile(dump, "dump"),
				new NamedFile(DumpFiles.tagsFile(p), "tags"), new NamedFile(DumpFiles.restrictsFile(p), "restricts"),
				new NamedFile(DumpFiles.indexFile(p), "index")));
		if (withTargets) {
			// The targets part goes in right after the dump, giving the order dump, targets, tags,
			// restricts, index.
			parts.add(1, new NamedFile(DumpFiles.targetsFile(p), "targets"));
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		new MultipartUploader("127.0.0.1", port, "/formpostmultipart").upload(out, parts.toArray(new NamedFile[0]));
		return out.toByteArray();
	}

	private static List<String> tags(byte[] pathsFile) throws Exception {
		File f = tmp.newFile();
		Files.write(f.toPath(), pathsFile);
		List<String> tags = new ArrayList<String>();
		for (ReferencePath path : DumpCodec.forClass(DumpRecord.class).read(f)) {
			StringBuilder b = new StringBuilder();
			for (DumpRecord r : path) {
				// Each record becomes its hex tag, a "!" if it is the leak, and a space, so the
				// lists can be compared as strings.
				b.append(Long.toHexString(r.tag)).append(r.leak ? "!" : "").append(' ');
			}
			tags.add(b.toString());
		}
		return tags;
	}

	@Test(timeout = 60000)
	public void uploadAnswersTheSamePathsAsALocalRun() throws Exception {
		File dump = dump();
		ByteArrayOutputStream local = new ByteArrayOutputStream();
		new ForkedDumpRunner(dump, local).run(TARGETS);
		List<String> expected = tags(local.toByteArray());
		assertEquals(2, expected.size());
		File same = new File(dump.getName());
		// A file with the dump's name in the current dir must keep "kept", so the upload has to
		// land in a new folder.
		Files.write(same.toPath(), "kept".getBytes());

		assertEquals(expected, tags(upload(dump, true)));
		assertEquals("kept", new String(Files.readAllBytes(same.toPath())));
	}

	@Test
	public void answerIsCopiedWithoutTheBuffersSpareBytes() throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		DecoderEmbedder<Object> client = new DecoderEmbedder<Object>(new ResponseStreamHandler(out));
		HttpResponse plain = new DefaultHttpResponse(HttpVersion.HTTP_1_1, HttpResponseStatus.OK);
		plain.setContent(ChannelBuffers.dynamicBuffer());
		plain.getContent().writeBytes("ab".getBytes());
		HttpResponse chunked = new DefaultHttpResponse(HttpVersion.HTTP_1_1, HttpResponseStatus.OK);
		chunked.setChunked(true);
		client.offer(plain);
		client.offer(chunked);
		// The slice (1, 2) of "xcdx" is "cd". Together with the plain answer "ab", this gives
		// "abcd" only if just the readable bytes of each buffer are copied and no spare capacity
		// is.
		client.offer(new DefaultHttpChunk(ChannelBuffers.wrappedBuffer("xcdx".getBytes()).slice(1, 2)));
		client.offer(HttpChunk.LAST_CHUNK);
		assertEquals("abcd", out.toString());
	}

	@Test(timeout = 60000)
	public void getAndUploadWithoutTargetsLeaveTheServerAnswering() throws Exception {
		HttpURLConnection get = (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/").openConnection();
		get.setConnectTimeout(5000);
		get.setReadTimeout(5000);
		// A plain GET must get a 200, and the following upload must still get its two paths.
		assertEquals(200, get.getResponseCode());
		get.disconnect();
		assertEquals(2, tags(upload(dump(), true)).size());

		// An upload without targets is answered with the error text, and the next full upload
		// still gets two paths.
		assertTrue(new String(upload(dump(), false), "UTF-8").contains("Can't read targets"));
		assertEquals(2, tags(upload(dump(), true)).size());
	}

	@Test(timeout = 60000)
	public void remoteAnalysisWritesTheReport() throws Exception {
		File reportDir = tmp.newFolder();
		Configuration configuration = new Configuration();
		configuration.configure("remoteAnalysisHost=127.0.0.1", "remoteAnalysisPort=" + port,
				"reportDir=" + reportDir);
		// The registered Agent's remote host and port point InProcessDumpRunner at this server,
		// and the report lands in reportDir.
		Agent.register(new Agent(null, configuration, null));

		new InProcessDumpRunner(dump()).run(TARGETS);

		String html = new String(Files.readAllBytes(new File(reportDir, DumpFiles.getReportHtmlName()).toPath()), "UTF-8");
		String dot = new String(Files.readAllBytes(new File(reportDir, DumpFiles.getReportDotName()).toPath()), "UTF-8");
		for (String leak : new String[] { "LeakA", "LeakB" }) {
			assertTrue(html, html.contains("com.example." + leak));
			// Each leak's node must be filled red in the dot graph.
			assertTrue(dot, dot.contains(leak + "\" [style=filled fillcolor=red]"));
		}
	}

	@Test(timeout = 60000, expected = UncheckedIOException.class)
	public void remoteAnalysisFailsWithoutAServer() throws Exception {
		int closed;
		try (ServerSocket s = new ServerSocket(0)) {
			// The port is closed again before use, so nothing listens on it, and the run is
			// expected to throw UncheckedIOException.
			closed = s.getLocalPort();
		}
		Configuration configuration = new Configuration();
		configuration.configure("remoteAnalysisHost=127.0.0.1", "remoteAnalysisPort=" + closed,
				"reportDir=" + tmp.newFolder());
		Agent.register(new Agent(null, configuration, null));

		new InProcessDumpRunner(dump()).run(TARGETS);
	}
}
