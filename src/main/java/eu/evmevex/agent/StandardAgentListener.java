package eu.evmevex.agent;

/**
 * Tells the user on the console when the agent's status changes and when a leak is detected.
 */
public class StandardAgentListener implements ProgressListener {

	@Override
	public void onProgressEvent(ProgressEvent event) {
		if (event instanceof EvmevexStatus || event instanceof LeakDetectedEvent) {
			System.out.println("Evmevex: " + event);
		}
	}
}
