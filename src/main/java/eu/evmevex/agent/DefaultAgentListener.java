/*
 * Writes each progress event to the log at info level, using the event's toString.
 */
package eu.evmevex.agent;

import eu.evmevex.agent.log.Logger;

/**
 * Logs every progress event.
 */
public class DefaultAgentListener implements ProgressListener {

	private static final Logger log = Logger.getLogger(DefaultAgentListener.class);

	@Override
	public void onProgressEvent(ProgressEvent event) {
		log.info("Progress: " + event);
	}
}
