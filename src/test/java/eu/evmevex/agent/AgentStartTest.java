/*
 * Unit tests that run inside the test JVM: the usage text of Evmevex.main, how Configuration
 * converts and skips settings, the order in which listeners get events, and a status written by
 * ProgressReporter being read back by StatusCommand. After each test the shared Agent instance is
 * cleared.
 */
package eu.evmevex.agent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import eu.evmevex.Evmevex;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;

public class AgentStartTest {

	@After
	public void reset() {
		Agent.setInstance(null);
	}

	/**
	 * Swaps System.out for a byte buffer and restores it in finally, so a throwing runnable cannot
	 * leave the output captured.
	 */
	static String captureOut(Runnable run) {
		PrintStream saved = System.out;
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		System.setOut(new PrintStream(bytes, true));
		try {
			run.run();
		} finally {
			System.setOut(saved);
		}
		return bytes.toString();
	}

	@Test
	public void noArgumentPrintsUsage() {
		String out = captureOut(() -> Evmevex.main(new String[0]));
		assertTrue(out, out.startsWith("Usage: Evmevex"));
	}

	@Test
	public void settingsAreConvertedAndABadValueIsSkipped() {
		Configuration configuration = new Configuration();
		configuration.configure("logLevel=INFO", "perfPollTime=abc", "newObjectsQueueMaxSize=7", "perfMonitor=true",
				"reportDir=/tmp/evmevex-settings", "noSuchSetting=1", "excludeClasses=com.foo.A, com.foo.B");
		assertEquals("INFO", configuration.getLogLevel());
		// The unparsable perfPollTime is skipped and 1000 remains, and the unknown setting throws
		// nothing.
		assertEquals(1000, configuration.perfPollTimeMs());
		assertEquals(7, configuration.getNewObjectsQueueMaxSize());
		assertTrue(configuration.doPerfMon());
		assertEquals(new File("/tmp/evmevex-settings"), configuration.getReportDir());
		// The list is split on commas and trimmed, and dots become slashes: " com.foo.B" becomes
		// "com/foo/B".
		assertTrue(configuration.getExcludeClasses().contains("com/foo/B"));
		configuration.configure("updateServerUrl=http://localhost:19000");
		// Setting null clears the URL that configure set just before.
		configuration.setUpdateServerUrl(null);
		assertNull(configuration.getUpdateServerUrl());
	}

	@Test
	public void listenersGetEachEventInTheOrderAdded() {
		Agent agent = new Agent(null, new Configuration(), null);
		List<String> seen = new ArrayList<String>();
		agent.addListener(e -> seen.add("first " + e));
		agent.addListener(e -> seen.add("second " + e));
		agent.fireProgressEvent(EvmevexStatus.EVMEVEX_STATUS_RUNNING);
		agent.publish(EvmevexStatus.EVMEVEX_STATUS_REPORTED);
		// fireProgressEvent and publish both deliver each event to every listener in the order the
		// listeners were added.
		assertEquals("[first EVMEVEX_STATUS_RUNNING, second EVMEVEX_STATUS_RUNNING, first EVMEVEX_STATUS_REPORTED, "
				+ "second EVMEVEX_STATUS_REPORTED]", seen.toString());
	}

	@Test
	public void statusWrittenByTheReporterIsShownByStatus() {
		Configuration configuration = new Configuration();
		configuration.setCustomerKey("K1");
		new ProgressReporter(configuration).onProgressEvent(new LeakDetectedEvent(new ArrayList()));
		String pid = String.valueOf(ProcessInfoFactory.create().getPid());
		try {
			// The reporter writes a real file for this JVM's pid, so the finally block deletes it.
			// The pid 999999999 is expected to have no file.
			assertEquals("pid " + pid + ": EVMEVEX_STATUS_LEAK_DETECTED, customer K1", captureOut(() -> StatusCommand.run(new String[] { pid })).trim());
			assertTrue(captureOut(() -> StatusCommand.run(new String[0])).contains("pid " + pid + ": EVMEVEX_STATUS_LEAK_DETECTED"));
			assertEquals("No evmevex agent with pid 999999999.", captureOut(() -> StatusCommand.run(new String[] { "999999999" })).trim());
		} finally {
			new File(ProgressReporter.STATUS_DIR, pid).delete();
		}
	}
}
