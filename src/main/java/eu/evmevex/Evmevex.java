/*
 * Command-line entry point that picks a mode from the first argument. "server" hands every
 * argument to AnalysisServer, "status" hands the rest to StatusCommand, and anything else is
 * treated as a dump path for DumpAnalyzer.
 */
package eu.evmevex;

import eu.evmevex.agent.AnalysisServer;
import eu.evmevex.agent.DumpAnalyzer;
import eu.evmevex.agent.StatusCommand;

import java.util.Arrays;

public class Evmevex {

    public static void main(String[] args) {
        // With no arguments at all, only the usage text is printed.
        if (args.length > 0)
            if ("server".equals(args[0])) {
                AnalysisServer.main(args);
            } else if ("status".equals(args[0])) {
                // The "status" word itself is dropped, so StatusCommand sees only what follows it,
                // such as a pid.
                StatusCommand.run(Arrays.copyOfRange(args, 1, args.length));
            } else {
                DumpAnalyzer.main(args);
            }
        else {
            System.out.println("Usage: Evmevex [parameters]\n");
            System.out.println("Parameters:");
            System.out.println(" <reference dump path> - start offline analysis on dump");
            System.out.println(" status [pid] - show evmevex status; if pid is provided, then show for this pid only");
        }
    }
}
