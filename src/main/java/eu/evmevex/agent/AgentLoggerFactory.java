package eu.evmevex.agent;

import eu.evmevex.agent.io.netty.logging.InternalLogger;
import eu.evmevex.agent.io.netty.logging.InternalLoggerFactory;
import eu.evmevex.agent.log.Logger;

public class AgentLoggerFactory extends InternalLoggerFactory {

	@Override
	public InternalLogger newInstance(String name) {
		return new AgentLogger(Logger.getLogger(name));
	}
}
