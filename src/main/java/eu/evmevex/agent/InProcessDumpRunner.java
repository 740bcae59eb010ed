package eu.evmevex.agent;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.List;

/**
 * Finds the paths in this process, or on the analysis server when remoteAnalysisHost is set, and
 * writes the DOT graph and the HTML leak report into the report dir.
 */
public class InProcessDumpRunner implements DumpRunner {

	private final File dumpFile;

	public InProcessDumpRunner(File dumpFile) {
		this.dumpFile = dumpFile;
	}

	public void run(List targets) throws IOException {
		AgentContext context = new AgentContext(dumpFile);
		ClassResolver resolver = context.getClassResolver();
		Dump dump = context.getDump();
		try {
			Resolver finder = Agent.getInstance().getConfiguration().doRemoteAnalysis() ? new RemoteDumpAnalyzer()
					: new DijkstraPathFinder(new ObjectFilter(context.getDumpPath(), resolver));
			finder.setDump(dump);
			Collection paths = finder.resolve(targets);
			String reportDir = Agent.getInstance().getConfiguration().getReportDir().getPath();
			new LabelRenderer(DumpFiles.REPORT_NAME, reportDir, resolver).accept(paths);
			new OfflineHtmlReporter(context).accept(paths);
		} finally {
			dump.close();
		}
	}
}
