/*
 * Stages of the agent's lifecycle, sent to listeners as progress events. parse uses Enum.valueOf
 * and throws IllegalArgumentException for unknown names.
 */
package eu.evmevex.agent;

public enum EvmevexStatus implements ProgressEvent {
    EVMEVEX_STATUS_INACTIVE,
    EVMEVEX_STATUS_RUNNING,
    EVMEVEX_STATUS_LEAK_DETECTED,
    EVMEVEX_STATUS_ANALYSIS_STARTED,
    EVMEVEX_STATUS_REPORTING_STARTED,
    EVMEVEX_STATUS_REPORTED,
    ;

	public static EvmevexStatus[] copyValues() {
		return values().clone();
	}

	public static EvmevexStatus parse(String name) {
		return valueOf(EvmevexStatus.class, name);
	}
}
