package eu.evmevex.agent;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * A reference dump with the files beside it, opened when first asked for.
 */
public class AgentContext {

	private final File dumpFile;
	private Dump dump;
	private ClassResolver classResolver;

	public AgentContext(File dumpFile) {
		this.dumpFile = dumpFile;
	}

	public String getDumpPath() {
		return dumpFile.getAbsolutePath();
	}

	public Dump getDump() throws FileNotFoundException {
		if (dump == null) {
			dump = new DumpFile(dumpFile);
		}
		return dump;
	}

	public BirthPlaceStore getTargets() {
		return getBirthPlaceStore();
	}

	public BirthPlaceStore getBirthPlaceStore() {
		return new BirthPlaceStore(getDumpPath());
	}

	/**
	 * Class names from the class tags file. A malformed file is an IllegalArgumentException.
	 */
	public ClassResolver getClassResolver() throws FileNotFoundException {
		if (classResolver == null) {
			try {
				classResolver = new OfflineClassResolver(getDumpPath());
			} catch (FileNotFoundException e) {
				throw e;
			} catch (IOException e) {
				throw new IllegalArgumentException(e.getMessage(), e);
			}
		}
		return classResolver;
	}
}
