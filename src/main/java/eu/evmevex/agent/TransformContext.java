/*
 * An empty class with no members; Transformer.configure takes it as its argument.
 */
package eu.evmevex.agent;

public class TransformContext {
}
