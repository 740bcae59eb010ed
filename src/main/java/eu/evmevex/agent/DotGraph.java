/*
 * Collects node and edge lines in memory and writes them, in the order added, as one Graphviz
 * digraph named after the graph. Nothing reaches the file until write is called.
 */
package eu.evmevex.agent;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import eu.evmevex.agent.log.Logger;

/**
 * A directed graph written as <dir>/<name>.dot. Node names are quoted unless they already are.
 */
public class DotGraph {

	private static final Logger log = Logger.getLogger(DotGraph.class);

	private final String name;
	private final String dir;
	private final List<String> lines = new ArrayList<String>();

	public DotGraph(String name, String dir) {
		this.name = name;
		this.dir = dir;
	}

	public void addNode(String node, String attributes) {
		lines.add(quote(node) + " [" + attributes + "];");
	}

	public void addEdge(String from, String to) {
		lines.add(quote(from) + " -> " + quote(to) + ";");
	}

	public void addEdge(String from, String to, String label) {
		lines.add(quote(from) + " -> " + quote(to) + " [label=" + quote(label) + "];");
	}

	public File write() {
		File file = new File(dir, name + ".dot");
		// Creates the output folder when it does not exist yet, so opening the writer does not
		// fail on a missing folder.
		file.getParentFile().mkdirs();
		try (FileWriter writer = new FileWriter(file)) {
			writer.write("digraph " + quote(name) + " {\n");
			for (String line : lines) {
				writer.write("  " + line + "\n");
			}
			writer.write("}\n");
		} catch (IOException e) {
			// A failed write is only logged. The file is returned anyway and may be missing or cut
			// short.
			log.error("Cannot write graph " + file.getAbsolutePath(), e);
		}
		return file;
	}

	private static String quote(String s) {
		// Escapes inner double quotes, so a"b becomes "a\"b". A string that already starts with a
		// quote is passed through untouched, inner quotes included.
		return s.startsWith("\"") ? s : "\"" + s.replace("\"", "\\\"") + "\"";
	}
}
