package eu.evmevex.agent;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * Applies "name=value" settings to the @Setting methods of a subclass, from the settings file and
 * from argument lists. An unknown name or a bad value is reported and skipped.
 */
public abstract class BaseSettings {

	public static final String SETTINGS_FILE = "evmevex.properties";

	/**
	 * Applies the settings file beside the agent jar (or in the current dir), when there is one.
	 * Blank lines and lines starting with '#' are skipped.
	 */
	public void configure() {
		File file = new File(getAgentLocationOrCurrentDir(), SETTINGS_FILE);
		if (!file.isFile()) {
			return;
		}
		List<String> lines = new ArrayList<String>();
		try (BufferedReader reader = new BufferedReader(new FileReader(file))) {
			String line;
			while ((line = reader.readLine()) != null) {
				line = line.trim();
				if (line.length() > 0 && !line.startsWith("#")) {
					lines.add(line);
				}
			}
		} catch (IOException e) {
			System.err.println("Evmevex: Cannot read settings file " + file.getAbsolutePath());
		}
		configure(lines.toArray(new String[0]));
	}

	public void configure(String... settings) {
		for (String setting : settings) {
			int eq = setting.indexOf('=');
			String name = (eq < 0 ? setting : setting.substring(0, eq)).trim();
			String value = eq < 0 ? "" : setting.substring(eq + 1).trim();
			Method method = findSetter(name);
			if (method == null) {
				System.err.println("Evmevex: Unknown setting '" + name + "' ignored");
				continue;
			}
			try {
				method.setAccessible(true);
				method.invoke(this, convert(value, method.getParameterTypes()[0]));
			} catch (Exception e) {
				System.err.println("Evmevex: Invalid value '" + value + "' for setting '" + name + "' ignored");
			}
		}
	}

	private Method findSetter(String name) {
		for (Class<?> c = getClass(); c != null; c = c.getSuperclass()) {
			for (Method method : c.getDeclaredMethods()) {
				Setting setting = method.getAnnotation(Setting.class);
				if (setting != null && setting.name().equals(name)) {
					return method;
				}
			}
		}
		return null;
	}

	private static Object convert(String value, Class<?> type) {
		if (type == int.class || type == Integer.class) {
			return Integer.valueOf(value);
		}
		if (type == long.class || type == Long.class) {
			return Long.valueOf(value);
		}
		if (type == boolean.class || type == Boolean.class) {
			return Boolean.valueOf(value);
		}
		return value;
	}

	/**
	 * The folder of the agent jar, or the current folder when the classes don't come from a jar.
	 */
	public static File getAgentLocationOrCurrentDir() {
		String jar = AgentLocator.getAgentJarPath();
		return jar != null ? new File(jar).getParentFile() : new File(System.getProperty("user.dir"));
	}
}
