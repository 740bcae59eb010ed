/*
 * Marker interface, with no methods, shared by every progress event type.
 */
package eu.evmevex.agent;

public interface ProgressEvent {}
