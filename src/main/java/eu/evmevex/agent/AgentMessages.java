/*
 * Prints the agent's console messages as single lines: the start notice on standard output, the
 * failure notices on standard error.
 */
package eu.evmevex.agent;

/**
 * The messages a user of the agent sees on the console.
 */
public class AgentMessages {

	public static void agentStarted(String version, int daysLeft) {
		// A null version adds nothing, so only one space follows the agent name.
		System.out.println("Evmevex agent " + (version == null ? "" : version + " ") + "started. License valid for " + daysLeft + " more days.");
	}

	public static void workingDirMissing(String dir) {
		System.err.println("Evmevex: cannot create the working directory in " + dir + ". Set reportDir to a writable folder.");
	}

	public static void nativeLibraryMissing() {
		System.err.println("Evmevex: the native agent library is missing. Start java with -agentpath:<path to libevmevex.so> as well as -javaagent.");
	}

	public static void instrumentationFailed() {
		System.err.println("Evmevex: instrumenting a class failed; it runs uninstrumented. See the log for details.");
	}
}
