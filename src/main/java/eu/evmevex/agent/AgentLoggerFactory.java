/*
 * Netty logger factory that wraps a new agent Logger, looked up by the requested name, in an
 * AgentLogger.
 */
package eu.evmevex.agent;

import org.jboss.netty.logging.InternalLogger;
import org.jboss.netty.logging.InternalLoggerFactory;
import eu.evmevex.agent.log.Logger;

public class AgentLoggerFactory extends InternalLoggerFactory {

	@Override
	public InternalLogger newInstance(String name) {
		return new AgentLogger(Logger.getLogger(name));
	}
}
