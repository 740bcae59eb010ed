/*
 * Classifies dump records and class ids against three class lists read from an optional properties
 * file under the keys pathExclusions, roots and invalidTargets, each a comma-separated list of
 * class names. The constructor resolves the file and loads it at once, and a missing or unreadable
 * file leaves every list empty. Checks resolve classes through ClassResolver and match them with
 * List.contains against OfflineClassDescriptor entries, so matching rests on descriptor equality.
 */
package eu.evmevex.agent;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

public class ObjectFilter implements Filter {
	File configFile;
	ClassResolver index;
	
	private List pathExclusions = new ArrayList();
	private List invalidTargets = new ArrayList();
	private List roots = new ArrayList();

	public ObjectFilter(String file, ClassResolver index) {
		this.index = index;
		this.configFile = DumpFiles.getFilterFile(file);
		if (!configFile.exists() || !configFile.canRead()) {
			// With no config file, load returns at once.
			configFile = null;
		};
		
		load();
	}

	public boolean isRoot(DumpRecord o) {
		if (o.isRoot()) {
			return true;
		}
		
		// A record whose class can't be resolved is neither a root nor excluded.
		ClassDescriptor aClass = index.resolve(o.getAddressValue(), o.address);
		if (aClass == null) {
			return false;
		}
		return roots.contains(aClass);
	}

	public boolean isExcluded(DumpRecord o) {
		ClassDescriptor aClass = index.resolve(o.getAddressValue(), o.address);
		if (aClass == null) {
			return false;
		}
		return pathExclusions.contains(aClass);
	}
	
	public boolean accepts(int id) {
		// The id is mapped to a class index first; unknown classes pass, and an array is rejected
		// when its component type is listed.
		id = ObjectIds.toClassIndex(id);
		ClassDescriptor aClass = index.resolve(id,0);
		if (aClass == null) {
			return true;
		}
		
		if (invalidTargets.contains(aClass)) return false;
		
		if ((aClass.isArray()) && (invalidTargets.contains(aClass.getComponentType()))) {
			return false;
		}
		return true;
	}

	/**
	 * Records accepted as valid starts of a path are its roots.
	 */
	public boolean accepts(DumpRecord o) {
		return isRoot(o);
	}

	public void prepare() {
	}

	@Override
	public void load() {
		if (configFile == null) return;
		
		Properties props = new Properties();
		InputStream in = null;
		try {
			in = new BufferedInputStream(new FileInputStream(configFile));
			props.load(in );
			
			loadList(props, "pathExclusions", pathExclusions);
			loadList(props, "roots", roots);
			loadList(props, "invalidTargets", invalidTargets);
		} catch (IOException e) {
			
		} finally {
			if (in != null) { try { in.close();} catch (IOException e) {} }
		}
	}
	
	private void loadList(Properties props, String name, List list) {
		String content = props.getProperty(name);
		if (content == null)  return;
		// Names are not trimmed, so "a, b" stores " b".
		String[] classNames = content.split(",");
		for (String cn : classNames) {
			list.add(new OfflineClassDescriptor(cn));
		}
	}

	@Override
	public void dump(File s) {
		throw new UnsupportedOperationException("Can't dump offline.");
	}
}
