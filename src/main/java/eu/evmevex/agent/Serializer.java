/*
 * Binary format: an int count, then one (int key, element) pair per entry, with the keys in the
 * order the collection's keys() returns them. A TagSet is written as a count followed by its ints.
 * Elements go through reflection, so an element type needs a public write(DataOutputStream) method
 * and a public constructor taking a DataInputStream. That constructor must read exactly the bytes
 * write produced, or every later key is misread. Reading always yields a ReferenceIndex or a
 * HashMap, whatever type was written.
 */
package eu.evmevex.agent;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.Map;

/**
 * Writes and reads keyed collections. Elements are read through their (DataInputStream)
 * constructor and written with their write(DataOutputStream) method.
 */
public class Serializer {

	public static void write(DataOutputStream out, BinCollection bins) throws IOException {
		int[] keys = bins.keys();
		// Example: keys 3 and 7 are written as the int 2, then the int 3 with element 3's bytes,
		// then the int 7 with element 7's bytes.
		out.writeInt(keys.length);
		for (int key : keys) {
			out.writeInt(key);
			writeElement(out, bins.get(key));
		}
	}

	public static BinCollection read(DataInputStream in, Class type) throws IOException {
		BinCollection bins = new ReferenceIndex();
		// A count of zero or below yields an empty collection without reading further.
		for (int n = in.readInt(); n > 0; n--) {
			int key = in.readInt();
			bins.put(key, readElement(in, type));
		}
		return bins;
	}

	public static BinCollection readAs(DataInputStream in, Class type) throws IOException {
		return read(in, type);
	}

	/**
	 * A null set is written as an empty one.
	 */
	public static void write(DataOutputStream out, TagSet tags) throws IOException {
		int[] values = tags == null ? new int[0] : tags.toArray();
		out.writeInt(values.length);
		for (int value : values) {
			out.writeInt(value);
		}
	}

	public static TagSet read(DataInputStream in) throws IOException {
		// The set is filled as an Attributes instance, so callers get that subtype and not a plain
		// TagSet.
		TagSet tags = new Attributes();
		for (int n = in.readInt(); n > 0; n--) {
			tags.add(in.readInt());
		}
		return tags;
	}

	/**
	 * Integer keys; null values are left out.
	 */
	public static void writeMap(DataOutputStream out, Map map) throws IOException {
		BinCollection bins = new ReferenceIndex();
		for (Object o : map.entrySet()) {
			Map.Entry e = (Map.Entry) o;
			if (e.getValue() != null) {
				// Every non-null value's key must be an Integer, or the cast throws a
				// ClassCastException; the ReferenceIndex also puts the pairs in ascending key
				// order.
				bins.put((Integer) e.getKey(), e.getValue());
			}
		}
		write(out, bins);
	}

	public static Map readMap(DataInputStream in, Class type) throws IOException {
		Map map = new HashMap();
		BinCollection bins = read(in, type);
		for (int key : bins.keys()) {
			map.put(key, bins.get(key));
		}
		return map;
	}

	private static void writeElement(DataOutputStream out, Object element) throws IOException {
		try {
			element.getClass().getMethod("write", DataOutputStream.class).invoke(element, out);
		} catch (InvocationTargetException e) {
			// An IOException thrown inside the element's write is rethrown unchanged; any other
			// cause is wrapped in a new IOException.
			throw e.getCause() instanceof IOException ? (IOException) e.getCause() : new IOException(e.getCause());
		} catch (ReflectiveOperationException e) {
			throw new IOException("Cannot write " + element.getClass().getName(), e);
		}
	}

	private static Object readElement(DataInputStream in, Class type) throws IOException {
		try {
			// getConstructor only finds public constructors, so a non-public one surfaces as the
			// "Cannot read" IOException.
			return type.getConstructor(DataInputStream.class).newInstance(in);
		} catch (InvocationTargetException e) {
			throw e.getCause() instanceof IOException ? (IOException) e.getCause() : new IOException(e.getCause());
		} catch (ReflectiveOperationException e) {
			throw new IOException("Cannot read " + type.getName(), e);
		}
	}
}
