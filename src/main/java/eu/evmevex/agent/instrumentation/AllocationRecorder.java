/*
 * Static hook that instrumented code calls after each allocation; it forwards events to the
 * installed listener and does nothing while none is set.
 */
package eu.evmevex.agent.instrumentation;

import eu.evmevex.agent.AllocationEvent;
import eu.evmevex.agent.EventListener;

public class AllocationRecorder {
	public static EventListener listener;
	
	
	
	
	
	public static void recordAllocation(Object createdObject, String className, String methodName, String methodSignature, int lineNumber, int allocationId) {
		if (listener == null) { //We are not ready yet
			return;
		}
		// The allocation id passed in becomes the event's first argument, with the created object
		// second.
		listener.onEvent(new AllocationEvent(allocationId, createdObject, className, methodName, methodSignature, lineNumber));
	}
}
