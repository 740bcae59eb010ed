/*
 * Maps a class tag plus an object tag to a ClassDescriptor.
 */
package eu.evmevex.agent;

public interface ClassResolver {

	public ClassDescriptor resolve(long classTag, long tag);
}
