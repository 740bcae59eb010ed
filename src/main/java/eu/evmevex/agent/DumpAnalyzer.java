/*
 * Command-line entry that analyses a heap dump file: it sets up configuration, registers an Agent
 * built from it and configures logging, then picks an in-process or forked runner and feeds it the
 * targets read from the store kept beside the dump. Options after the dump path choose forking and
 * an output file, and output defaults to standard out. An optional performance monitor writes to
 * the report directory during the run. Stopwatch timings are logged at the end.
 */
package eu.evmevex.agent;

import eu.evmevex.Evmevex;
import eu.evmevex.agent.log.Logger;
import eu.evmevex.agent.tools.StopWatch;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;

public class DumpAnalyzer {

	/**
	 * Where results go; parseArgs never leaves it null, and when main ends it is flushed, and
	 * closed unless it is standard out.
	 */
	private static OutputStream out = null;
	private static boolean forked = false;

	public static void main(String[] args) {
		StopWatch watch = StopWatch.getInstance();
		watch.start(DumpAnalyzer.class.getSimpleName());
		if (args.length == 0) {
			printUsage();
			return;
		}
		File dumpFile = new File(args[0]);
		if (!(dumpFile.isFile() && dumpFile.canRead())) {
			System.out.println("Cannot read dump file: " + args[0]);
			return;
		}
		Configuration configuration = new Configuration();
		configuration.configure();
		Agent agent = new Agent(null, configuration, null);
		Agent.register(agent);
		Logger.configure();
		parseArgs(args);

		if (configuration.doPerfMon()) {
			PerformanceMonitor perfMon = startPerfMonitor(configuration);
			if (perfMon != null) {
				agent.attachMonitor(perfMon);
			}
		}

		DumpRunner runner;
		if (forked) {
			runner = new ForkedDumpRunner(dumpFile, out);
		} else {
			runner = new InProcessDumpRunner(dumpFile);
		}
		try {
			// A missing companion file is reported with a hint that every file sharing the dump
			// path's prefix is needed.
			runner.run(new BirthPlaceStore(dumpFile.getAbsolutePath()).readTargets());
		} catch (FileNotFoundException e) {
			System.out.println(e.getMessage());
			System.out.println("Please ensure you copied all files starting with '"
					+ dumpFile.getAbsolutePath() + "'!");
		} catch (IllegalArgumentException e) {
			System.out.println("Error processing dump file: " + e.getMessage());
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				out.flush();
				if (out != System.out) {
					out.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		watch.stop(DumpAnalyzer.class.getSimpleName());
		watch.logTimes();
		System.out.println("Done!");
	}

	private static PerformanceMonitor startPerfMonitor(Configuration configuration) {
		try {
			File reportDir = configuration.getReportDir();
			PerformanceMonitor perfMon = new PerformanceMonitor(new PrintStream(new File(reportDir, configuration
					.perfFileName())), configuration.perfPollTimeMs());
			perfMon.start();
			return perfMon;
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		return null;
	}

	private static void parseArgs(String[] args) {
		if (args.length > 1) {
			// Stops before the last argument, so -out always has a following value; matching uses
			// contains, so --fork also counts, and a later -out replaces an earlier one.
			for (int i = 0; i < args.length - 1; i++) {
				if (args[i].contains("-fork")) {
					forked = true;
				} else if (args[i].contains("-out") && (args.length > i + 1)) {
					File file = new File(args[i + 1]);
					try {
						out = new BufferedOutputStream(new FileOutputStream(file));
					} catch (FileNotFoundException e) {
						e.printStackTrace();
					}
				}
			}
		}
		// Also reached when the named output file cannot be opened.
		if (out == null) {
			out = System.out;
		}
	}

	private static void printUsage() {
		System.out.println("Usage:");
		System.out.print(Evmevex.class.getName());
		System.out.println(" <dump file>");
	}
}
