package eu.evmevex.agent;

/**
 * Checked exception used to wrap lower-level failures such as encoder and connect errors.
 */
public class AgentException2 extends Exception {
	private static final long serialVersionUID = -452534644458008259L;

	public AgentException2() {
		super();
	}

	public AgentException2(String message, Throwable cause) {
		super(message, cause);
	}

	public AgentException2(String message) {
		super(message);
	}

	public AgentException2(Throwable cause) {
		super(cause);
	}
}
