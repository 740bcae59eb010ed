/*
 * prepare fills the rules with the reference classes and the excluded classes, and dump stores
 * them as a properties file. prepare must run first, or dump writes an empty rule set. accepts
 * checks an allocation's class against the excludeClasses list, and isRoot defers to the record.
 */
package eu.evmevex.agent;

import eu.evmevex.agent.collect.stats.RuntimeStatistic;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.List;
import java.util.Properties;

/**
 * The running agent's filter: classes named by the excludeClasses setting never become targets,
 * and references held by weak, soft and phantom references are no holding paths. dump writes
 * these rules for ObjectFilter.
 */
public class HeapDumper implements Filter {

	/**
	 * Names use slashes, the same form in which the excluded classes are compared.
	 */
	static final String REFERENCE_CLASSES = "java/lang/ref/WeakReference,java/lang/ref/SoftReference,java/lang/ref/PhantomReference";

	private final TaggedClassResolver resolver;
	private final Configuration settings;
	private final Properties rules = new Properties();

	public HeapDumper(TaggedClassResolver resolver, Configuration settings, RuntimeStatistic collector) {
		this.resolver = resolver;
		this.settings = settings;
	}

	public void prepare() {
		rules.setProperty("pathExclusions", REFERENCE_CLASSES);
		// Joins the excluded class names with commas, the same separator pathExclusions uses.
		rules.setProperty("invalidTargets", String.join(",", (List<String>) settings.getExcludeClasses()));
	}

	public void dump(File file) throws IOException {
		try (OutputStream out = new FileOutputStream(file)) {
			rules.store(out, "Evmevex path filter");
		}
	}

	public void load() {
	}

	public boolean accepts(int allocationId) {
		ClassDescriptor descriptor = resolver.resolve(ObjectIds.toClassIndex(allocationId), 0);
		// Resolves the class from the allocation id, and an unknown class is accepted. Names are
		// compared with slashes, so java.util.HashMap matches the entry java/util/HashMap.
		return descriptor == null || !settings.getExcludeClasses().contains(descriptor.getName().replace('.', '/'));
	}

	public boolean accepts(DumpRecord record) {
		// The allocation id is taken from the record's tag, so records and ids are judged by the
		// same rule.
		return accepts(ObjectIds.getAllocationId(record.tag));
	}

	public boolean isRoot(DumpRecord record) {
		return record.isRoot();
	}

	public boolean isExcluded(DumpRecord record) {
		return false;
	}
}
