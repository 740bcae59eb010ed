/*
 * Callback for progress events, implemented here by ReportNotifier and TrayNotifier.
 */
package eu.evmevex.agent;

public interface ProgressListener {
	public void onProgressEvent(ProgressEvent event);
}
