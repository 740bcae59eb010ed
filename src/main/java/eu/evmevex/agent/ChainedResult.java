package eu.evmevex.agent;

/**
 * A result that carries the result of a delegate transformer.
 */
public class ChainedResult extends TransformResult {
	public TransformResult delegateResult;
}
