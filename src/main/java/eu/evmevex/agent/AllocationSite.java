/*
 * Holds one allocation point, stores it in data streams as three UTF strings and an int, and shows
 * it in two text forms.
 */
package eu.evmevex.agent;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Where objects are allocated: class, method and line.
 */
public class AllocationSite {

	private final String className;
	private final String methodName;
	private final String methodSignature;
	private final int lineNumber;

	public AllocationSite(String className, String methodName, String methodSignature, int lineNumber) {
		this.className = className;
		this.methodName = methodName;
		this.methodSignature = methodSignature;
		this.lineNumber = lineNumber;
	}

	public AllocationSite(DataInputStream in) throws IOException {
		// Reads the fields in the order write emits them; if one changes without the other, stored
		// sites read back shifted.
		this(in.readUTF(), in.readUTF(), in.readUTF(), in.readInt());
	}

	public void write(DataOutputStream out) throws IOException {
		out.writeUTF(className);
		out.writeUTF(methodName);
		out.writeUTF(methodSignature);
		out.writeInt(lineNumber);
	}

	/**
	 * The allocation point as the report shows it, for example "com.foo.App.run, line 12".
	 */
	public String describe() {
		return className.replace('/', '.') + "." + methodName + ", line " + lineNumber;
	}

	@Override
	public String toString() {
		// Unlike describe, keeps the class name as given and adds the method signature.
		return className + "." + methodName + methodSignature + ":" + lineNumber;
	}
}
