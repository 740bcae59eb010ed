/*
 * Labels dump graph edges with the resolved field name for field or 'S' records, else with type
 * and size, e.g. type A with size 3 gives "A[3]".
 */
package eu.evmevex.agent;

public class LabelRenderer extends AbstractDotReporter {


	public LabelRenderer(String graphName, String outputDir, ClassResolver resolver) {
		super(graphName, outputDir, resolver);
	}

    @Override
    protected String edgeLabel(DumpRecord rec) {
        ClassDescriptor descriptor = resolver.resolve(rec.getAddressValue(), rec.address);
        if ((rec.isField() || rec.type == 'S') && (descriptor != null)) {
            return descriptor.getFieldName(rec.size);
        } else {
            return String.format("%c[%d]", rec.type, rec.size);
        }
    }

}
