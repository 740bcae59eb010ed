/*
 * Resolves class tags from a text file found through DumpFiles.getClassesFile. The whole file is
 * loaded in the constructor into a map from numeric id to class name, with each line holding an
 * id, a space and a name. When a class tag names java/lang/Class, the object tag is looked up
 * instead, so a Class object resolves to the class it represents.
 */
package eu.evmevex.agent;

import eu.evmevex.agent.tools.StopWatch;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class OfflineClassResolver implements ClassResolver {

	private Map classNames;

	public OfflineClassResolver(String path) throws IOException {
		this(DumpFiles.getClassesFile(path));
	}

	private OfflineClassResolver(File file) throws IOException {
		if (file == null) {
			throw new NullPointerException();
		}

		// A missing or unreadable file fails with FileNotFoundException before any parsing.
		if (!file.isFile() || !file.canRead()) {
			throw new FileNotFoundException("Can't read classes from " + file.getAbsolutePath());
		}

		classNames = new HashMap();
		BufferedReader classFile = null;
		try {
			classFile = new BufferedReader(new FileReader(file));
			String line;
			while ((line = classFile.readLine()) != null) {
				String parts[] = line.split(" ");
				try {
					// Any bad line aborts loading with IOException, whether it is blank, has a
					// non-numeric id or lacks a second field. For an id that appears twice, the
					// first name wins.
					Long objectIdNum = new Long(parts[0].trim());
					if (!classNames.containsKey(objectIdNum)) {
						String className = parts[1];
						// A descriptor such as "Ljava/util/List;" becomes "java/util/List"; array
						// names such as "[Ljava/util/List;" are kept whole.
						if (className.startsWith("L") && className.endsWith(";")) {
							className = className.substring(1, className.length() - 1);
						}
						classNames.put(objectIdNum, className);
					}
				} catch (Exception e) {
					throw new IOException("Invalid file format!");
				}
			}
		} finally {
			if (classFile != null) {
				classFile.close();
			}
		}
	}

	@Override
	public ClassDescriptor resolve(long classTag, long tag) {
		StopWatch stopWatch = StopWatch.getInstance();
		stopWatch.start("Offline getClassByTag");

		// An unknown classTag gives null, and so does an unknown tag behind java/lang/Class.
		String className = (String) classNames.get(classTag);
		if ("java/lang/Class".equals(className)) {
			className = (String) classNames.get(tag);
		}
		stopWatch.stop("Offline getClassByTag");
		return (className != null) ? new OfflineClassDescriptor(className) : null;
	}
}
