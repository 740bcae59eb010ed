package eu.evmevex.agent;

public class IndexedDotReporter extends AbstractDotReporter {

	
	public IndexedDotReporter(String graphName, String outputDir, ClassResolver heap) {
		super(graphName, outputDir, heap);
	}	
	
	@Override
	protected String edgeLabel(DumpRecord rec) {
		// The edge label is the record type followed by its size in brackets.
		String edgeLabel = String.format("%s[%d]", rec.type, rec.size);
		return edgeLabel;
	}
	

}
