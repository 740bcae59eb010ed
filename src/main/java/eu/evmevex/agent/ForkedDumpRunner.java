package eu.evmevex.agent;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.List;

/**
 * Finds the paths in this process and writes them to a stream in the paths format, for the
 * process or client that asked.
 */
public class ForkedDumpRunner implements DumpRunner {

	private final AgentContext context;
	private final Dump dump;
	private final OutputStream out;

	public ForkedDumpRunner(File dumpFile, OutputStream out) {
		this.context = new AgentContext(dumpFile);
		this.dump = null;
		this.out = out;
	}

	public ForkedDumpRunner(Dump dump, OutputStream out) {
		this.context = new AgentContext(new File(dump.getPath()));
		this.dump = dump;
		this.out = out;
	}

	public void run(List targets) throws IOException {
		Dump d = dump != null ? dump : context.getDump();
		try {
			Resolver finder = new DijkstraPathFinder(new ObjectFilter(d.getPath(), context.getClassResolver()));
			finder.setDump(d);
			new DumpWriter(out).accept(finder.resolve(targets));
		} finally {
			d.close();
		}
	}
}
