/*
 * Turns a collection of reference paths into a dot graph. accept creates a fresh DotGraph holding
 * a navy "Root" node, writes each path through writePath, then writes the graph out through
 * finish. A path becomes an edge from Root to its first record, edges between consecutive records,
 * coloured marker nodes for records flagged as leaks, and a closing edge from the last record's
 * address to its tag. The graph field is created only in accept, so writePath and finish need
 * accept to have set it first; subclasses supply the edge label text.
 */
package eu.evmevex.agent;

import java.util.Collection;
import java.util.Iterator;

public abstract class AbstractDotReporter implements CollectionHandler {
	
	private final String graphName;
	private final String outputDir;
	private DotGraph graph;
	
	protected ClassResolver resolver;
	
	public AbstractDotReporter(String graphName, String outputDir, ClassResolver resolver) {
		this.graphName = graphName;
		this.outputDir = outputDir;
		this.resolver = resolver;
	}

	/* (non-Javadoc)
	 * @see eu.evmevex.agent.CollectionHandler#accept(java.util.Collection)
	 */
	public void accept(Collection records) {
		graph = new DotGraph(graphName, outputDir);
		
		graph.addNode("Root", "style=filled fillcolor=navy");
		
		// The raw collection is cast unchecked, so an element that is not a Candidates fails with
		// ClassCastException here.
		for (Candidates path : (Collection<Candidates>)records) {
			writePath(path);
		}
		
		finish();
	}
	
	public void writePath(Candidates path) {
		// An empty path draws nothing; the check also keeps the first iter.next() below from
		// failing.
		if (path.isEmpty()) {
			return;
		}
		
		DumpRecord from = null;
		DumpRecord to = null;
		boolean firstRoot = true;
		
		Iterator<DumpRecord> iter = path.iterator();
		
		to = iter.next();
		writeRoot(to);
		
		while (iter.hasNext()) {
			from = to;
			to = iter.next();
			
			writeEdge(from, to);
			if (to.leak) {
				// firstRoot is reset for each path, so the first leak record of every path is
				// drawn red and any later ones greenyellow.
				writeRootMarker(to, firstRoot);
				firstRoot = false;
			}
		}
		
		writeLastEdge(to);		
	}
	
	private void writeRoot(DumpRecord root) {
		// Records that are classes are labelled as a Java local variable rather than by address
		// and class.
		String rootLabel = root.isKlass() ? localVariableLabel() : referenceLabel(root);
		graph.addEdge("Root", rootLabel);
	}	
	
	private void writeEdge(DumpRecord from, DumpRecord to) {
		String fromLabel = from.isKlass() ? localVariableLabel() : leakLabel(from);
		String toLabel = to.isKlass() ? localVariableLabel() : referenceLabel(to);
		String edgeLabel = edgeLabel(from);
		// Edges leaving a class record carry an empty label.
		graph.addEdge(fromLabel, toLabel, from.isKlass() ? "" : edgeLabel );
	}	


	private String leakLabel(DumpRecord from) {
		String fromClass = describeClass(from.getAddressValue(), from.address);
		return String.format("\"%d%s\"", from.address, fromClass);
	}

	private String referenceLabel(DumpRecord to) {
		String referee = describeClass(to.getAddressValue(), to.address);
		return String.format("\"%d%s\"", to.address, referee); 
	}	
		

	
	protected String localVariableLabel() {
		return "\"Java local variable\"";
	}


	private void writeRootMarker(DumpRecord root, boolean first) {
		String referee = describeClass(ObjectIds.classIdOf(root.tag), root.tag);		
		graph.addNode(String.format("%d%s", root.tag, referee), "style=filled fillcolor=" + (first ? "red" : "greenyellow")); 
	}
	
	
	private void writeLastEdge(DumpRecord last) {
		String leakRoot = describeClass(last.getAddressValue(), last.address);
		String referee = describeClass(ObjectIds.classIdOf(last.tag), last.tag);
		String from = String.format("\"%d%s\"", last.address, leakRoot);
		String to = String.format("\"%d%s\"", last.tag, referee);
		String edge = edgeLabel(last);
		graph.addEdge(from, to, edge);
	}	
	
	protected String simpleClassName(String name) {
		// For "Ljava/util/Map$Entry;" the dollar and dots become slashes, the text after the last
		// slash is "Entry;", and dropping ";" leaves "Entry".
		String klassName = name.replace('$', '/').replace('.', '/');
		return klassName.substring(klassName.lastIndexOf('/') + 1).replace(";", "");
	}	
	
	

	public void finish() {
		graph.write();
	}
	
	protected abstract String edgeLabel(DumpRecord rec);
	
	/**
	 * When the resolver finds nothing the label reads "Unknown " plus the id.
	 */
	protected String describeClass(Long id, Long address) {
		ClassDescriptor descriptor = resolver.resolve(id, address);
		return (descriptor == null) ?
				"Unknown " + id : simpleClassName(descriptor.getName());
		
	}	
}
