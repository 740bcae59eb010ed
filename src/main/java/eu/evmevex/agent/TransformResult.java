/*
 * An empty class with no members, returned by Transformer.loadClass.
 */
package eu.evmevex.agent;

public class TransformResult {
}
