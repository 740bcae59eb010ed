/*
 * Checked exception that HttpPostClient throws when encoding, connecting or finalizing a request
 * fails, usually wrapping the cause.
 */
package eu.evmevex.agent;

public class HttpPostException extends Exception {
	private static final long serialVersionUID = -452534644458008259L;

	public HttpPostException() {
		super();
	}

	public HttpPostException(String message, Throwable cause) {
		super(message, cause);
	}

	public HttpPostException(String message) {
		super(message);
	}

	public HttpPostException(Throwable cause) {
		super(cause);
	}
}
