package eu.evmevex.agent;

/**
 * Transformer which runs the base implementation and then forwards each call to an optional delegate
 *
 */
public class DelegatingTransformer extends BaseTransformer implements Transformer {
	protected Transformer delegate;

	@Override
	public TransformResult loadClass(String name, boolean isSystemClass) {
		TransformResult result = super.loadClass(name, isSystemClass);
		
		// This assumes the base result is a ChainedResult; the delegate's result is attached to it
		// rather than returned.
		if (delegate != null) {
			((ChainedResult)result).delegateResult = delegate.loadClass(name, isSystemClass);
		}
		
		return result;
	}
	
	@Override
	public void configure(TransformContext context) {
		// The base runs before the delegate, here and in initialize.
		super.configure(context);
		if (delegate != null) {
			delegate.configure(context);
		}
	}

	public void initialize() {
		super.initialize();
		if (delegate != null) {
			delegate.initialize();
		}
	}
}
