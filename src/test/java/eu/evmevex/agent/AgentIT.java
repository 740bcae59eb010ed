/*
 * Starts child JVMs with the built jar and native library from target and checks what users would
 * see: exit codes and messages, the HTML and dot report of a leaking app, the status file and the
 * status command, and an offline analysis of the dump. The class setup compiles App and builds the
 * test agent jar into one shared temp dir, which every child run uses as its working directory and
 * output store.
 */
package eu.evmevex.agent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import javax.tools.ToolProvider;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Runs target/evmevex.jar as its users do. The leak run begins behind the licence check, which
 * always refuses: PostLicenceAgent builds what premain builds after it.
 */
public class AgentIT {

	static final File TARGET = new File("target").getAbsoluteFile();
	static final String JAR = new File(TARGET, "evmevex.jar").getPath();
	static final String LIBRARY = "-agentpath:" + new File(TARGET, "libevmevex.so");
	static final String APP = "import java.util.*;\n"
			+ "public class App {\n"
			+ "    static List<Object> keep = new ArrayList<Object>();\n"
			+ "    static class Leak { long a, b; }\n"
			+ "    public static void main(String[] args) throws Exception {\n"
			+ "        long end = System.currentTimeMillis() + Long.parseLong(args[0]);\n"
			+ "        while (System.currentTimeMillis() < end) {\n"
			+ "            for (int i = 0; i < 200; i++) keep.add(new Leak());\n"
			+ "            for (int i = 0; i < 2000; i++) { byte[] garbage = new byte[64]; }\n"
			+ "            Thread.sleep(10);\n"
			+ "        }\n"
			+ "    }\n"
			+ "}\n";

	static File dir;
	static File testAgent;

	@BeforeClass
	public static void buildAppAndTestAgent() throws Exception {
		dir = Files.createTempDirectory("agent-it").toFile();
		File source = new File(dir, "App.java");
		try (FileWriter w = new FileWriter(source)) {
			w.write(APP);
		}
		// The compiler's run returns 0 on success, so any compile error fails the whole class.
		assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "--release", "8", "-nowarn", "-d", dir.getPath(), source.getPath()));
		testAgent = new File(dir, "testagent.jar");
		Manifest manifest = new Manifest();
		manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
		// The test agent jar holds only the PostLicenceAgent class file. Its boot class path names
		// evmevex-boot.jar, and the leak run puts the main jar on -cp for everything else.
		manifest.getMainAttributes().putValue("Premain-Class", PostLicenceAgent.class.getName());
		manifest.getMainAttributes().putValue("Boot-Class-Path", new File(TARGET, "evmevex-boot.jar").getPath());
		try (JarOutputStream jar = new JarOutputStream(new FileOutputStream(testAgent), manifest)) {
			String name = PostLicenceAgent.class.getName().replace('.', '/') + ".class";
			jar.putNextEntry(new JarEntry(name));
			jar.write(Files.readAllBytes(new File(TARGET, "test-classes/" + name).toPath()));
		}
	}

	/**
	 * Runs the java of the current java.home with stderr merged into a temp file in dir. It waits
	 * without a timeout and returns the exit code, the full output and the child's pid.
	 */
	static Run run(File workDir, String... command) throws Exception {
		List<String> args = new ArrayList<String>(Arrays.asList(System.getProperty("java.home") + "/bin/java"));
		args.addAll(Arrays.asList(command));
		File out = File.createTempFile("out", ".txt", dir);
		Process process = new ProcessBuilder(args).directory(workDir).redirectErrorStream(true).redirectOutput(out).start();
		int exit = process.waitFor();
		return new Run(exit, new String(Files.readAllBytes(out.toPath())), process.pid());
	}

	static class Run {
		final int exit;
		final String out;
		final long pid;

		Run(int exit, String out, long pid) {
			this.exit = exit;
			this.out = out;
			this.pid = pid;
		}
	}

	@Test
	public void agentStopsWithoutTheNativeLibraryAndAtTheLicenceCheck() throws Exception {
		// Without -agentpath the agent is expected to end the JVM with exit code 3 and name the
		// missing native library.
		Run noLibrary = run(dir, "-javaagent:" + JAR, "-cp", dir.getPath(), "App", "10");
		assertEquals(3, noLibrary.exit);
		assertTrue(noLibrary.out, noLibrary.out.contains("native agent library is missing"));
		// With the library loaded, the bad perfPollTime is reported but startup goes on until the
		// licence check, which ends the run with exit code 255.
		Run noLicence = run(dir, LIBRARY, "-javaagent:" + JAR + "=logLevel=INFO,perfPollTime=abc", "-cp", dir.getPath(), "App", "10");
		assertEquals(255, noLicence.exit);
		assertTrue(noLicence.out, noLicence.out.contains("Invalid value 'abc' for setting 'perfPollTime'"));
		assertTrue(noLicence.out, noLicence.out.contains("no valid licence"));
	}

	@Test
	public void leakingAppGetsAReportWithTheHoldingChainAndItsDumpAnalysesOffline() throws Exception {
		File reportDir = new File(dir, "report");
		// Runs for 15000 ms in a 256 MB heap, with the performance monitor polling every 100 ms.
		Run app = run(dir, "-Xmx256m", LIBRARY, "-javaagent:" + testAgent + "=reportDir=" + reportDir + ",perfMonitor=true,perfPollTime=100",
				"-cp", JAR + File.pathSeparator + dir, "App", "15000");
		assertEquals(app.out, 0, app.exit);
		assertFalse(app.out, app.out.contains("instrumenting a class failed"));
		String html = new String(Files.readAllBytes(new File(reportDir, "evmevex_report.html").toPath()));
		assertTrue(html, html.contains("Leak of <span class=\"highlight\">App$Leak</span>"));
		assertTrue(html, html.contains("App.main, line 8"));
		assertTrue(html, html.contains("keep</span> of <span class=\"highlight\">App</span>"));
		assertTrue(html, html.contains("elementData</span> of <span class=\"highlight\">java.util.ArrayList</span>"));
		String dot = new String(Files.readAllBytes(new File(reportDir, "evmevex_report.dot").toPath()));
		assertTrue(dot, dot.contains("App\" -> ") && dot.contains("[label=\"keep\"]"));
		// The status file is named by the child's pid and is deleted after the check so that it
		// does not stay in the shared status dir.
		File status = new File(ProgressReporter.STATUS_DIR, String.valueOf(app.pid));
		assertTrue(new String(Files.readAllBytes(status.toPath())).startsWith("EVMEVEX_STATUS_REPORTED"));
		assertTrue(run(dir, "-jar", JAR, "status", String.valueOf(app.pid)).out.contains("EVMEVEX_STATUS_REPORTED"));
		status.delete();

		File workingDir = new File(reportDir, app.pid + "_evmevex");
		// Clears the shared Agent instance before the statistics are analysed in this JVM.
		Agent.setInstance(null);
		boolean named = false;
		for (File stats : workingDir.listFiles((d, name) -> name.matches("[0-9]{17}"))) {
			for (Object candidate : new RatioStrategy().analyze(stats)) {
				named |= ((ObjectSnapshot) candidate).site.toString().startsWith("App.main([Ljava/lang/String;)V:8");
			}
		}
		assertTrue(named);
		// The perf file must have more than two lines.
		assertTrue(Files.readAllLines(new File(reportDir, app.pid + "_evmevex.perf").toPath()).size() > 2);

		File dump = workingDir.listFiles((d, name) -> name.endsWith(".refs"))[0];
		File offline = new File(dir, "offline");
		offline.mkdirs();
		// The properties file and the copied jar both sit in dir, which is also the child's
		// working directory; the offline report is then expected in the offline folder.
		try (FileWriter w = new FileWriter(new File(dir, "evmevex.properties"))) {
			w.write("reportDir=" + offline + "\n");
		}
		File jarWithSettings = new File(dir, "evmevex.jar");
		Files.copy(new File(JAR).toPath(), jarWithSettings.toPath());
		Run analysis = run(dir, "-jar", jarWithSettings.getPath(), dump.getPath());
		assertTrue(analysis.out, analysis.out.contains("Done!"));
		String offlineHtml = new String(Files.readAllBytes(new File(offline, "evmevex_report.html").toPath()));
		assertTrue(offlineHtml.contains("App$Leak") && offlineHtml.contains("java.util.ArrayList") && offlineHtml.contains(">App</span>"));
	}

	@Test
	public void dumpCommandsOfTheJar() throws Exception {
		File dump = TestDumps.create(dir);
		File paths = new File(dir, "fork.paths");
		// The -fork -out form writes its paths file, which must decode to exactly two paths.
		Run fork = run(dir, "-jar", JAR, dump.getPath(), "-fork", "-out", paths.getPath());
		assertTrue(fork.out, fork.out.contains("Done!"));
		assertEquals(2, DumpCodec.forClass(DumpRecord.class).read(paths).size());
		Run list = run(dir, "-cp", JAR, "eu.evmevex.agent.ReferenceDumpTool", dump.getPath(), "referees", String.valueOf(TestDumps.NODE));
		// The referees listing, trimmed, must be exactly this one line.
		assertEquals("24: " + TestDumps.HOLDER + " F 0 " + TestDumps.NODE + " 5", list.out.trim());
		assertTrue(run(dir, "-jar", JAR, new File(dir, "missing.refs").getPath()).out.contains("Cannot read dump file"));
		// Without its targets file the dump can no longer be analysed, and the jar says so.
		DumpFiles.targetsFile(dump.getPath()).delete();
		assertTrue(run(dir, "-jar", JAR, dump.getPath()).out.contains("Can't read targets from"));
	}
}
