/*
 * Progress event carrying one ratio value, shown by TrayNotifier in its tooltip.
 */
package eu.evmevex.agent;

public class MaxRatioEvent implements ProgressEvent {

	public final double ratio;

	public MaxRatioEvent(double ratio) {
		this.ratio = ratio;
	}
	
	public String toString() {
		return "MaxRatioEvent(" +ratio +")";
	}
}
