package eu.evmevex.agent;

import java.io.File;
import java.net.URI;
import java.net.URL;

/**
 * Finds the jar the agent's classes come from. The class resource is used, since classes on the
 * boot class path have no code source.
 */
public class AgentLocator {

	/**
	 * Returns null when the classes are not loaded from a jar.
	 */
	public static String getAgentJarPath() {
		URL url = AgentLocator.class.getResource("AgentLocator.class");
		if (url == null || !"jar".equals(url.getProtocol())) {
			return null;
		}
		String path = url.getPath();
		try {
			return new File(new URI(path.substring(0, path.indexOf("!/")))).getAbsolutePath();
		} catch (Exception e) {
			return null;
		}
	}
}
