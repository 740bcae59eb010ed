/*
 * Opens the dump and resolves reference paths to the targets. A ForkingPathFinder wraps a
 * DijkstraPathFinder whose ObjectFilter reads the dump's path. The paths are then rendered as the
 * named report in the configured report dir and as a retained-heap view. ANALYSIS_STARTED fires
 * before the dump is opened, and REPORTING_STARTED fires only once resolving has returned.
 */
package eu.evmevex.agent;

import eu.evmevex.agent.log.Logger;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.List;

/**
 * Writes the running agent's leak report for a reference dump: the paths come from a forked
 * analyzer, or from this process when forking fails.
 */
public class ReportWriter {

	private static final Logger log = Logger.getLogger(ReportWriter.class);

	private final File dumpFile;

	public ReportWriter(File dumpFile) {
		this.dumpFile = dumpFile;
	}

	public void write(List targets) {
		Agent agent = Agent.getInstance();
		agent.fireProgressEvent(EvmevexStatus.EVMEVEX_STATUS_ANALYSIS_STARTED);
		DumpFile dump;
		try {
			dump = new DumpFile(dumpFile);
		} catch (IOException e) {
			// An unreadable dump ends the run here: the failure is logged and notified, and
			// REPORTING_STARTED never fires.
			log.error("Cannot open dump " + dumpFile, e);
			ReportNotifier.reportFailed();
			return;
		}
		try {
			// One resolver instance is shared by the filter and both renderers.
			TaggedClassResolver resolver = new TaggedClassResolver();
			Resolver finder = new ForkingPathFinder(new DijkstraPathFinder(new ObjectFilter(dump.getPath(), resolver)));
			// The dump must be set before resolve is called.
			finder.setDump(dump);
			Collection paths = finder.resolve(targets);
			agent.fireProgressEvent(EvmevexStatus.EVMEVEX_STATUS_REPORTING_STARTED);
			new LabelRenderer(DumpFiles.REPORT_NAME, agent.getConfiguration().getReportDir().getPath(), resolver).accept(paths);
			new RetainedHeapView(resolver).accept(paths);
		} finally {
			// The dump is closed even when resolving or rendering throws; that exception still
			// reaches the caller.
			dump.close();
		}
	}
}
