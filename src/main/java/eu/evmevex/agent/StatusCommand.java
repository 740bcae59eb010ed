/*
 * Prints one line per agent status file in the status dir. With a pid argument it reads only that
 * file; otherwise it reads every name NumericNameFilter accepts. Each file's first line is parsed
 * as the status and its second line is shown as the customer.
 */
package eu.evmevex.agent;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.Arrays;

/**
 * Shows the status each agent process wrote through its ProgressReporter.
 */
public class StatusCommand {

	public static void run(String[] args) {
		String[] pids;
		if (args.length > 0) {
			if (!new File(ProgressReporter.STATUS_DIR, args[0]).isFile()) {
				System.out.println("No evmevex agent with pid " + args[0] + ".");
				return;
			}
			pids = new String[] { args[0] };
		} else {
			pids = ProgressReporter.STATUS_DIR.list(new NumericNameFilter());
			if (pids == null || pids.length == 0) {
				System.out.println("No evmevex agent has reported a status.");
				return;
			}
			// The pids are strings, so the sort is lexicographic: "100" is listed before "99".
			Arrays.sort(pids);
		}
		for (String pid : pids) {
			try (BufferedReader reader = new BufferedReader(new FileReader(new File(ProgressReporter.STATUS_DIR, pid)))) {
				EvmevexStatus status = EvmevexStatus.parse(reader.readLine());
				System.out.println("pid " + pid + ": " + status + ", customer " + reader.readLine());
			} catch (IOException | RuntimeException e) {
				System.out.println("pid " + pid + ": unreadable status");
			}
		}
	}
}
