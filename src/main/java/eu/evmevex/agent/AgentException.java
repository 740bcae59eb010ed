/*
 * Checked exception for agent failures, offering the four usual Exception constructors over
 * message and cause.
 */
package eu.evmevex.agent;

public class AgentException extends Exception {

	private static final long serialVersionUID = 1L;

	public AgentException() {
		super();
	}

	public AgentException(String message, Throwable cause) {
		super(message, cause);
	}

	public AgentException(String message) {
		super(message);
	}

	public AgentException(Throwable cause) {
		super(cause);
	}

	
}
