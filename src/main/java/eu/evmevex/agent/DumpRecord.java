/*
 * One 24-byte dump entry: an 8-byte address, a 4-byte type code, a 4-byte size and an 8-byte tag,
 * read and written in that order through a BinaryStream. Equality and hashing use only address,
 * type and size, so records with different tags or positions compare equal.
 */
package eu.evmevex.agent;

public class DumpRecord {

    final public static int RECORD_SIZE = 24;

    final public int index; // offset in the file

    final public long address;

    final public char type;

    final public int size;

    final public long tag;

    public boolean leak = false;

    public DumpRecord(BinaryStream file) {
    	// The index is captured before the fields are read, so it is the stream position where
    	// this record starts.
    	index = (int) file.getPosition();
        address = file.readLong();
        // The type is stored as a 4-byte int but kept as a char, so only its low 16 bits survive;
        // write() widens it back to an int.
        type = (char) file.readInt();
        size = file.readInt();
        tag = file.readLong();
    }

    public DumpRecord(int offset, long address, char type, int size, long tag) {
        this.index = offset;
        this.address = address;
        this.type = type;
        this.size = size;
		this.tag = tag;
    }

    public void write(BinaryStream raf) {
        write(raf, false);
    }

	/**
	 * With writeIndex, a 4-byte index comes first and the entry becomes 28 bytes. That is not the
	 * layout the stream constructor reads, which expects the plain 24 bytes.
	 */
	public void write(BinaryStream raf, boolean writeIndex) {
		if (writeIndex)
			raf.writeInt(index);
		raf.writeLong(address);
		raf.writeInt(type);
		raf.writeInt(size);
		raf.writeLong(tag);
	}

    public String toString() {
        return String.format("%d: %d %c %d %d %d%s", index, address, type, size, tag, getTagValue(),
                leak ? " leak" : "");
    }

    public boolean equals(Object other) {
        if (!(other instanceof DumpRecord))
            return false;
        DumpRecord another = (DumpRecord) other;
        return address == another.address && type == another.type && size == another.size;
    }

    public int hashCode() {
        // Uses the same three fields as equals, so equal records hash alike. For example, address
        // 2, type 'K' (75) and size 16 give 2*37 + 75*13 + 16 = 1065.
        return (int) (address * 37 + type * 13 + size);
    }

    public boolean isKlass() {
        return type == 'K';
    }

	public boolean isField() {
	    return type == 'F';
	}

    public boolean isStatic() {
        return type == 'S';
    }

    public boolean isRoot() {
        return address == 0;
    }


    public long getTagValue() {
		return ObjectIds.classIndexOf(tag);
	}

	 public long getAddressValue() {
		return ObjectIds.classIndexOf(address);
	}

}
