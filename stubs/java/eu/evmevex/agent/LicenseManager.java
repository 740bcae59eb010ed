/*
 * Stand-in for the maker's licensing, which is not available and for which no key may be made. It
 * reads a licence file (customerKey, expirationDate) when one is beside the agent jar, and its
 * check always refuses.
 */
package eu.evmevex.agent;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class LicenseManager {

	public static final String LICENSE_FILE = "evmevex.license";

	private final Properties properties = new Properties();

	public void load() {
		File file = new File(BaseSettings.getAgentLocationOrCurrentDir(), LICENSE_FILE);
		if (!file.isFile()) {
			return;
		}
		try (InputStream in = new FileInputStream(file)) {
			properties.load(in);
		} catch (IOException e) {
			System.err.println("Evmevex: cannot read licence file " + file.getAbsolutePath());
		}
	}

	public Properties getProperties() {
		return properties;
	}

	public String getCustomerKey() {
		return properties.getProperty("customerKey");
	}

	/**
	 * Always refuses: the maker's licence check is not part of this build.
	 */
	public boolean isValid() {
		System.err.println("Evmevex: no valid licence. This build's licence check always refuses; the agent stops.");
		return false;
	}
}
