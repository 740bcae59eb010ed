/*
 * Callback that receives each AllocationEvent passed to it.
 */
package eu.evmevex.agent;

public interface EventListener {
    void onEvent(AllocationEvent evt);
}
