/*
 * Leaves every class as it is: loadClass returns an empty ChainedResult and the setup methods do
 * nothing.
 */
package eu.evmevex.agent;

/**
 * A transformer that changes nothing.
 */
public class BaseTransformer implements Transformer {

	public TransformResult loadClass(String name, boolean isSystemClass) {
		return new ChainedResult();
	}

	public void configure(TransformContext context) {
	}

	public void initialize() {
	}
}
