/*
 * Progress event holding the list of detected nodes; toString reports only their count.
 */
package eu.evmevex.agent;

import java.util.List;

public class LeakDetectedEvent implements ProgressEvent {

	public final List events;

	public LeakDetectedEvent(List events) {
		this.events = events;
	}
	
	public String toString() {
		return "LeakDetectedEvent(" +events.size() +" nodes)";
	}
}
