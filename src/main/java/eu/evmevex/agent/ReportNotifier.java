/*
 * Uploads the finished leak report once the REPORTED status event arrives, and only if an update
 * server URL is configured. The upload carries the customer key (or "unknown"), the StopWatch
 * times report, the session id, and whichever of the dot, HTML and perf report files can be read.
 * reportWritten fires that REPORTED event through the Agent, which sets off the upload. Upload
 * failures are logged and are not rethrown.
 */
package eu.evmevex.agent;

import eu.evmevex.agent.log.Logger;
import eu.evmevex.agent.tools.StopWatch;

import java.io.File;

public class ReportNotifier implements ProgressListener {

	private static final Logger log = Logger.getLogger(ReportNotifier.class);
	private Configuration config;

	public ReportNotifier(Configuration config) {
		this.config = config;
	}

	@Override
	public void onProgressEvent(ProgressEvent event) {
		// Comparing by identity works because the status values are enum constants.
		if (event == EvmevexStatus.EVMEVEX_STATUS_REPORTED) {
			try {
				if (config.getUpdateServerUrl() != null) {
					String clientKey = config.getCustomerKey();
					HttpPostClient post = new HttpPostClient(config.getUpdateServerUrl().resolve("/report"), true).addAttribute("customerKey", clientKey == null? "unknown" : clientKey).addAttribute("watch",
							StopWatch.getInstance().getTimesReport()).addAttribute("sid", config.getSessionId());

					File f = reportFile(DumpFiles.getReportDotName());
					// Files that are missing or unreadable are left out, and the post is still
					// sent with the rest.
					if (f.canRead()) {
						post.addFile("reportDot", f);
					}

					f = reportFile(DumpFiles.getReportHtmlName());
					if (f.canRead()) {
						post.addFile("reportHtml", f);
					}

					f = reportFile(config.perfFileName());
					if (f.canRead()) {
						post.addFile("reportPerf", f);
					}

					post.send();
				}
			} catch (HttpPostException e) {
				log.warn("Evmevex report notification to central server failed", e);
			}
		}
	}

	/**
	 * Tells the user where the report is and moves the agent's status to reported.
	 */
	public static void reportWritten(String path) {
		System.out.println("Evmevex: leak report written to " + path);
		Agent.getInstance().fireProgressEvent(EvmevexStatus.EVMEVEX_STATUS_REPORTED);
	}

	/**
	 * Prints only, and fires no status event, so no upload follows a failed write.
	 */
	public static void reportFailed() {
		System.err.println("Evmevex: writing the leak report failed. See the log for details.");
	}

	/**
	 * Each report file name is resolved inside the configured report directory.
	 */
	private File reportFile(String name) {
		return new File(config.getReportDir(), name);
	}
}
