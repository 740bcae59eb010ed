/*
 * Dot reporter whose edge labels are a record's type followed by its size in brackets, so type T
 * and size 3 give "T[3]".
 */
package eu.evmevex.agent;

public class IndexedDotReporter extends AbstractDotReporter {

	
	public IndexedDotReporter(String graphName, String outputDir, ClassResolver resolver) {
		super(graphName, outputDir, resolver);
	}	
	
	@Override
	protected String edgeLabel(DumpRecord rec) {
		return String.format("%s[%d]", rec.type, rec.size);
	}
	

}
