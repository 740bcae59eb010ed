package eu.evmevex.agent;

public class LabelRenderer extends AbstractDotReporter {


	public LabelRenderer(String fileName, String title, ClassResolver resolver) {
		super(fileName, title, resolver);
	}

    @Override
    protected String edgeLabel(DumpRecord am) {
        ClassDescriptor ak = heap.resolve(am.getAddressValue(), am.address);
        if ((am.isField() || am.type == 'S') && (ak != null)) {
            return ak.getFieldName(am.size);
        } else {
            return String.format("%c[%d]", am.type, am.size);
        }
    }

}
