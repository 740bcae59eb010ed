/*
 * Empty progress event type that adds no data and no behaviour.
 */
package eu.evmevex.agent;

public class NullProgressEvent implements ProgressEvent {}
