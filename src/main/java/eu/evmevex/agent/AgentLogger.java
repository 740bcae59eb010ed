/*
 * Adapts Netty's internal logging onto the agent's own Logger, so that Netty messages end up in
 * the agent log. Each level check returns true, so Netty never skips a call because of its level.
 * Debug and info messages that carry a Throwable are passed on at warn level, together with their
 * cause.
 */
package eu.evmevex.agent;

import org.jboss.netty.logging.AbstractInternalLogger;
import eu.evmevex.agent.log.Logger;

public class AgentLogger extends AbstractInternalLogger {

	private final Logger logger;

	public AgentLogger(Logger logger) {
		this.logger = logger;
	}

	@Override
	public boolean isDebugEnabled() {
		return true;
	}

	@Override
	public boolean isInfoEnabled() {
		return true;
	}

	@Override
	public boolean isWarnEnabled() {
		return true;
	}

	@Override
	public boolean isErrorEnabled() {
		return true;
	}

	@Override
	public void debug(String msg) {
		logger.debug(msg);
	}

	@Override
	public void debug(String msg, Throwable cause) {
		// The cause is kept by logging at warn level, as is done for info with a cause.
		logger.warn(msg, cause);
	}

	@Override
	public void info(String msg) {
		logger.info(msg);
	}

	@Override
	public void info(String msg, Throwable cause) {
		logger.warn(msg, cause);
	}

	@Override
	public void warn(String msg) {
		logger.warn(msg);
	}

	@Override
	public void warn(String msg, Throwable cause) {
		logger.warn(msg, cause);
	}

	@Override
	public void error(String msg) {
		logger.error(msg);
	}

	@SuppressWarnings("deprecation")
	@Override
	public void error(String msg, Throwable cause) {
		logger.error(msg, cause);
	}
}
