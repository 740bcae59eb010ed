/*
 * Builds an HTML leak report from reference paths. accept groups the paths by the allocation root
 * of their leak record, lets the subclass prepareOutput, then fills the main template's
 * placeholders and writes the result to the configured report dir, telling ReportNotifier whether
 * writing succeeded. Each allocation becomes one leak-details block with class, package, object
 * count, allocation point and an indented holding chain. The combined leak section is encrypted
 * and hex encoded before insertion. Templates are read from the classpath under /html/, and
 * subclasses supply heap info, counts, allocation sites and how each reference is rendered.
 */
package eu.evmevex.agent;

import eu.evmevex.agent.log.Logger;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public abstract class AbstractHtmlReporter implements CollectionHandler {

	private static final Logger log = Logger.getLogger(AbstractHtmlReporter.class); 
	

	private final ClassResolver resolver;


	public AbstractHtmlReporter(ClassResolver resolver) {
		this.resolver = resolver;
	}

	/* (non-Javadoc)
	 * @see eu.evmevex.agent.CollectionHandler#accept(java.util.Collection)
	 */
	public void accept(Collection records) {
		// Grouping also trims each path in place, dropping the records after its leak record.
		Map<Integer, Candidates> pathsByRoot = groupPathsByRoot(records);
		
		if (pathsByRoot.isEmpty()) {
			log.warn("Called reporter without any paths to report");
			return;
		}
		
		log.debug("Going to report paths for allocations: " + pathsByRoot.keySet());
		
		try {
			prepareOutput(pathsByRoot);
			writeHtml(pathsByRoot);
		} catch (Exception e) {
			log.error("Html report failed.", e);
			ReportNotifier.reportFailed();
		} 
	}
	

	private void writeHtml(Map<Integer, Candidates> pathsByRoot) {
		String result = mainTemplate();
		
		int leaks = pathsByRoot.size();
		
		Configuration config = Agent.context().getConfiguration();
		
		String customerKey = config.getCustomerKey();
		String sid = config.getSessionId();
		
		String heapInfo = heapInfo(pathsByRoot);
		
		result = result.replace("<%sessionId%>", sid);
		result = result.replace("<%leakCount%>", String.valueOf(leaks));
		result = result.replace("<%heapInfo%>", heapInfo);
		result = result.replace("<%messages%>", messages());
		// Exactly one leak gives "leak"; zero or several give "leaks".
		result = result.replace("<%leakWord%>", leaks == 1 ? "leak" : "leaks");
		result = result.replace("<%customerKey%>", customerKey == null ? "unknown" : customerKey);
		result = result.replace("<%leakReport%>", renderLeakReport(pathsByRoot));
		
		writeReportFile(result);
		
	}
	
	protected String messages() {
		return "";
	}


	private String renderLeakReport(Map<Integer, Candidates> pathsByRoot) {
		String template = leakReportTemplate();
		
		StringBuilder sb = new StringBuilder();
		
		for (Map.Entry<Integer, Candidates> entry : pathsByRoot.entrySet()) {
			String leak = renderLeak(entry.getKey(), entry.getValue());
			sb.append(leak);
		}
		
		String result = template.replace("<%leakDetails%>", sb.toString());
		
		try {
			// If encryption fails the leak section is inserted unencrypted.
			return HexEncoder.encode(ReportEncryptor.encrypt(result));
		} catch (GeneralSecurityException gse) {
			log.error("Failed to encrypt report!", gse);
			return result;
		}
	}


	private String renderLeak(Integer allocationPoint, Candidates path) {
		String className;
		String packageName;
		String simpleClassName;
		String template;
		String leakingClassName;
		String leakingObjectsCount;
		String birthPlace;
		
		template = leakDetailsTemplate();
		
		leakingClassName = leakingClassName(path);
		
		
		// "java.util.HashMap" gives package "java.util" and simple name "HashMap"; a name without
		// a dot gets an empty package.
		if (leakingClassName.contains(".")) {
			className = leakingClassName;
			packageName = className.substring(0, className.lastIndexOf('.'));
			simpleClassName = className.substring(className.lastIndexOf('.') + 1);
		} else {
			packageName = "";
			simpleClassName = leakingClassName;
		}

		
		leakingObjectsCount = leakingObjectsCount(allocationPoint);
		birthPlace = allocationPoint(allocationPoint);
		
		template = template.replace("<%leakingClassFull%>", leakingClassName);
		template = template.replace("<%leakingClass%>", simpleClassName);
		template = template.replace("<%leakingObjectsCount%>", leakingObjectsCount);
		template = template.replace("<%leakingClassPackage%>", packageName);
		template = template.replace("<%allocationPoint%>", birthPlace);
		

		return fillHoldingChain(path, template);
	}
	 

	private String fillHoldingChain(Candidates path, String template) {
		List<String> references = holdingChain(path);
		
		// With 13 references the first 10 fill the main chain and the remaining 3 go into the
		// extra-chain template; renderExtraChain starts at index 10, so it must match this limit.
		final int limit = 10;
		StringBuilder clipped;
		if (references.size() > limit) {
			clipped = joinLines(references.subList(0, limit));			
			template = template.replace("<%leakHoldingChain%>", clipped);
			
			template = template.replace("<%leakHoldingChainMore%>", renderExtraChain(references));
		} else {
			template = template.replace("<%leakHoldingChain%>", joinLines(references));
			template = template.replace("<%leakHoldingChainMore%>", "");
		}
		return template;
	}



	private String renderExtraChain(List<String> references) {
		String template = extraChainTemplate();
		
		template = template.replace("<%leakHoldingChain%>", joinLines(references.subList(10, references.size())));
		return template;
	}

	private StringBuilder joinLines(List<String> references) {
		StringBuilder result = new StringBuilder();
		
		for (String line : references) {
			result.append(line);
		}
		return result;
	}

	/**
	 * The path is reversed so that the leak record, which groupPathsByRoot left last, comes first.
	 */
	private List<String> holdingChain(Candidates path) {
		
		List<DumpRecord> ordered = new LinkedList<DumpRecord>();
		for (DumpRecord record : path) {
			ordered.add(0, record);
		}
		
		List<String> result = new ArrayList<String>();
		
		// The counter advances only for rendered references, so skipped records add no indentation
		// level.
		int i = 1;
		for (DumpRecord rec : ordered) {
			String reference = holdingReference(rec, i);
			if (reference != null) {
				result.add(reference);
				i++;
			}
		}
		return result;
	}


	private void writeReportFile(String html) {
		try {
			File outputDir = Agent.context().getConfiguration().getReportDir();
			
			// When the dir is null, or is neither writable nor creatable, the report is dropped
			// after logging and no notification is sent.
			if (outputDir == null || !(outputDir.canWrite() || outputDir.mkdirs())) {
				log.error("Unable to create report dir " + outputDir);
				return;
			}
			
			File output = new File(outputDir, DumpFiles.reportFileName());
			
			try (FileWriter writer = new FileWriter(output)) {
				writer.write(html);
			}
			
			ReportNotifier.reportWritten(output.getAbsolutePath());
		} catch (IOException ioe) {
			log.error("Error writing report file!", ioe);
			ReportNotifier.reportFailed();
		}
	}

	private String mainTemplate() {
		return loadTemplate("main");
	}
	
	private String leakReportTemplate() {
		return loadTemplate("leakReport");
	}
	
	
	private String leakDetailsTemplate() {
		return loadTemplate("leakDetails");
	}	
	
	private String extraChainTemplate() {
		return loadTemplate("extraLeakChain");
	}	

	

	protected String loadTemplate(String templateName) {
		try {
			BufferedInputStream in = new BufferedInputStream(this.getClass().getResourceAsStream("/html/" + templateName + ".html"));
			byte[] bytes = in.readAllBytes();
			in.close();
			// The bytes are decoded with the platform default charset.
			return new String(bytes);
		} catch (IOException ioe) {
			// A read failure yields an empty template, so that report section comes out blank.
			log.error("Error reading report template!", ioe);
			return "";
		}
	}
	
	
	protected String leakingClassName(Candidates candidates) {
		// The leaking class is taken from the class id encoded in the first record's tag; -1 is
		// passed as the address.
		Long classId = ObjectIds.classIdOf(candidates.first().tag);
		return describeClass(classId, -1L);
	}
	
	protected String describeClass(Long id, Long address) {
		ClassDescriptor descriptor = resolver.resolve(id, address);
		
		return (descriptor == null) ? 
			"Unknown class " + id : toDottedName(descriptor.getName());
		
	}

	/**
	 * "java/util/List;" becomes "java.util.List".
	 */
	protected String toDottedName(String name) {
		return name.replace('/', '.').replace(";", "");
	}	
	
	protected String allocationPoint(Integer allocationId) {
		AllocationSite info = allocationSite(allocationId);
		return (info == null) ? "Unknown" : info.describe();
	}

	
	protected abstract String heapInfo(Map<Integer, Candidates> results);
	
	protected abstract String leakingObjectsCount(Integer allocation);

	protected abstract AllocationSite allocationSite(Integer allocationId);
	
	protected abstract Long retainedSize(Integer allocationId);
	
	
	protected abstract String renderReference(ClassDescriptor descriptor, DumpRecord record, int shift);
	
	
	protected abstract void prepareOutput(Map<Integer, Candidates> pathsByRoot);

	
	
	/**
	 * Indentation is 10 pixels per level, so the third reference is shifted 30px. Only class
	 * records, and field or static records whose class resolves, produce a line; all others return
	 * null and are skipped by holdingChain.
	 */
	private String holdingReference(DumpRecord record, int i) {
		String holdingChainLabel = null;
		int shift = i*10;
		
		if (record.isKlass()) {
			holdingChainLabel = "<p style=\"margin-left:" + shift + "px\">in Java local variable</p>";
		} else {
			ClassDescriptor descriptor = resolver.resolve(record.getAddressValue(), record.address);
			if ((record.isField() || record.isStatic()) && descriptor != null) {
				holdingChainLabel = renderReference(descriptor, record, shift);
			} else {
				holdingChainLabel = null;
			}
		}
		return holdingChainLabel;
	}
	
	
	/**
	 * Each path is cut after its first leak record, or kept whole with its last record as root
	 * when none is flagged. The key is the allocation root from that record's tag, so a later path
	 * with the same root replaces an earlier one.
	 */
	private Map<Integer, Candidates> groupPathsByRoot(Collection records) {
		Map<Integer, Candidates> pathsByRoot = new HashMap<Integer, Candidates>();
		
		for (Candidates path : (Collection<Candidates>)records) {
			DumpRecord root = null;
			if (path.isEmpty()) {
				continue;
			}
			
			Iterator<DumpRecord> iter = path.iterator();
			
			root = iter.next();
			while (!root.leak && iter.hasNext()) {
				root = iter.next();
			}
			
			/*
			 * After reaching the root, remove the remaining records of the path.
			 */
			while (iter.hasNext()) {
				iter.next();
				iter.remove();
			}
			
			Integer allocation = ObjectIds.rootOf(root.tag);
			
			pathsByRoot.put(allocation, path);
		}

		return pathsByRoot;
	}
	 

}
