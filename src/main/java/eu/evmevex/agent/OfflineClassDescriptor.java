/*
 * ClassDescriptor built from a class name string alone. Field names are just the decimal index, so
 * field 3 is named "3".
 */
package eu.evmevex.agent;

public class OfflineClassDescriptor implements ClassDescriptor {

	String className;

	public OfflineClassDescriptor(String className) {
		this.className = className;
	}

	public String getName() {
		return className;
	}

	public String getFieldName(int i) {
		return String.valueOf(i);
	}

	@Override
	public boolean isArray() {
		// A '[' anywhere in the name makes it count as an array.
		return className.contains("[");
	}

	@Override
	public Object getComponentType() {
		if (!isArray()) {
			return null;
		}
		// Strips one array level: "[Ljava/lang/String;" gives "java/lang/String", "[I" gives "I",
		// and "[[I" gives "[I".
		if (className.startsWith("[L")) {
			return new OfflineClassDescriptor(className.substring(2, className.length() - 1));
		} else {
			return new OfflineClassDescriptor(className.substring(1));
		}
	}

	public boolean equals(Object c) {
		if (c == null) {
			return false;
		}

		if (c instanceof OfflineClassDescriptor) {
			return className.equals(((OfflineClassDescriptor) c).className);
		}

		// Also equals a plain String holding the same name.
		if (c instanceof String) {
			return className.equals(c);
		}

		return super.equals(c);
	}

	@Override
	public int hashCode() {
		return className.hashCode();
	}

	@Override
	public String toString() {
		return String.format("%s (Offline)", className);
	}
}
