/*
 * Callback that receives a raw Collection to process.
 */
package eu.evmevex.agent;

import java.util.Collection;

public interface CollectionHandler {
	
	public void accept (Collection obj);

}
