/*
 * Reads and writes collections of reference paths through a CodecStream, and write and read must
 * keep the same field order and widths. Only read(File) checks the magic header; the stream
 * methods neither write nor read it. Reading builds ReferencePath objects and appends them to the
 * collection passed in.
 */
package eu.evmevex.agent;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Collection;
import java.util.LinkedList;

/**
 * The paths format: a path count, then per path its record count and records (index, address,
 * type, size, tag and leak flag). A file of paths starts with DumpWriter.MAGIC_HEADER.
 */
public class DumpCodec<T> {

	private final Class<T> type;

	public DumpCodec(Class<T> type) {
		this.type = type;
	}

	public static DumpCodec forType(Class type) {
		return new DumpCodec(type);
	}

	public static <T> DumpCodec<T> forClass(Class<T> type) {
		return new DumpCodec<T>(type);
	}

	public Class<T> getType() {
		return type;
	}

	public void write(CodecStream out, Collection paths) {
		out.writeInt(paths.size());
		// The elements must be Candidates; anything else fails here with a ClassCastException.
		for (Candidates path : (Collection<Candidates>) paths) {
			out.writeInt(path.size());
			for (DumpRecord record : path) {
				out.writeInt(record.index);
				out.writeLong(record.address);
				// Each record takes index int, address long, type int, size int, tag long and leak
				// boolean, which is 4+8+4+4+8+1 = 29 bytes.
				out.writeInt(record.type);
				out.writeInt(record.size);
				out.writeLong(record.tag);
				out.writeBoolean(record.leak);
			}
		}
	}

	public void read(CodecStream in, Collection paths) {
		for (int n = in.readInt(); n > 0; n--) {
			ReferencePath path = new ReferencePath();
			for (int r = in.readInt(); r > 0; r--) {
				// The type, widened to an int on write, is narrowed back to a char here. Java
				// evaluates arguments left to right, so the reads keep the written order.
				DumpRecord record = new DumpRecord(in.readInt(), in.readLong(), (char) in.readInt(), in.readInt(), in.readLong());
				record.leak = in.readBoolean();
				path.add(record);
			}
			paths.add(path);
		}
	}

	/**
	 * Reads a paths file written by DumpWriter.
	 */
	public Collection<ReferencePath> read(File file) throws IOException {
		try (DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(file)))) {
			// A file that does not start with the header, such as a text file, fails here before
			// any record is read.
			if (in.readInt() != DumpWriter.MAGIC_HEADER) {
				throw new IOException("Not a paths file: " + file);
			}
			Collection<ReferencePath> paths = new LinkedList<ReferencePath>();
			read(new CodecStream(in), paths);
			return paths;
		}
	}
}
