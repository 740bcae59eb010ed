package eu.evmevex.agent;

import java.lang.management.ManagementFactory;

/**
 * Facts about the running process that seed its session id.
 */
public class Environment {

	public final String sessionSeed = System.getProperty("user.name") + "@" + ManagementFactory.getRuntimeMXBean().getName();
}
