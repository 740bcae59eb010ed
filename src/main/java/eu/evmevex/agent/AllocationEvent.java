package eu.evmevex.agent;

import java.lang.ref.WeakReference;

/**
 * One recorded allocation. The object is held weakly, so the event does not keep it alive.
 */
public class AllocationEvent {

	private final int allocationId;
	private final WeakReference<Object> object;
	private final String className;
	private final String methodName;
	private final String methodSignature;
	private final int lineNumber;

	public AllocationEvent(int allocationId, Object object, String className, String methodName, String methodSignature, int lineNumber) {
		this.allocationId = allocationId;
		this.object = new WeakReference<Object>(object);
		this.className = className;
		this.methodName = methodName;
		this.methodSignature = methodSignature;
		this.lineNumber = lineNumber;
	}

	/**
	 * Null once the object is gone.
	 */
	public Object getObject() {
		return object.get();
	}

	public AllocationSite getAllocationSite() {
		return new AllocationSite(className, methodName, methodSignature, lineNumber);
	}
}
