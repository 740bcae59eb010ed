/*
 * A contract with three methods: loadClass, configure with a context, and initialize.
 */
package eu.evmevex.agent;

public interface Transformer {
	TransformResult loadClass(String name, boolean isSystemClass);

	void configure(TransformContext context);

	void initialize();
}
