/*
 * Holds a snapshot of an object's per-age reference bins, label, allocation site and attributes,
 * and writes itself to a data stream that any version up to 4 can be read back from. Copies come
 * from another snapshot by cloning its bins, and copyFrom overlays a newer snapshot's bins and
 * drops its listed ages. Reading goes through a cached header so the superclass constructor and
 * the later fields share one pass over the stream.
 */
package eu.evmevex.agent;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class ObjectSnapshot extends AbstractSnapshot implements Retainable {

	private static final long CURRENT_VERSION = 4;
	/**
	 * Retention marker; copied from the source snapshot, and always false for snapshots read from
	 * a stream.
	 */
	private final boolean flag;

	/**
	 * Creates a copy of the given snapshot and clears the state of the original.
	 */
	public ObjectSnapshot(AbstractSnapshot copy) {
		super(copy.objectId, copy.site, copy.getLabel());
		state = copy.state;
		flag = copy.isFlagged();
		if (copy.attributes != null) {
			attributes = new Attributes(copy.attributes);
		}

		refs = new ReferenceIndex(copy.refs.size());
		// Each bin is stored as its clone under the same age, not as the source's instance.
		copy.refs.forEach(new BinVisitor<Bin>() {
			@Override
			public boolean visit(int age, Bin bin) {
				ObjectSnapshot.this.refs.put(age, (Bin) bin.clone());
				return true;
			}
		});
		copy.clearState();
	}

	public ObjectSnapshot(DataInputStream is) throws IOException {
		super(SnapshotHeader.read(is).objectId, 
				SnapshotHeader.read(is).info, 
				SnapshotHeader.read(is).label);
		flag = false;
		state = SnapshotHeader.read(is).status;
		refs = SnapshotHeader.read(is).refs;
		attributes = SnapshotHeader.read(is).tags;
		// Clears the cached header so the next object in the stream reads its own instead of
		// reusing this one.
		SnapshotHeader.reset();
	}

	/**
	 * Field order must match SnapshotHeader.read: version, id, reported flag, bins, site, label,
	 * attributes.
	 */
	public void write(DataOutputStream os) throws IOException {
		os.writeLong(CURRENT_VERSION);
		os.writeInt(objectId);
		// Only REPORTED survives a round trip; any other status reads back as NONE.
		os.writeInt(isReported() ? 1 : 0);
		Serializer.write(os, refs);
		site.write(os);
		os.writeUTF(label);
		Serializer.write(os, attributes);
	}

	@Override
	public boolean isRetained() {
		return isFlagged();
	}

	public boolean isReported() {
		return state == Status.REPORTED;
	}

	@Override
	protected boolean isFlagged() {
		return flag;
	}
	
	/**
	 * Because this does nothing, copying an ObjectSnapshot leaves the source intact.
	 */
	@Override
	protected void clearState() {
		// no-op
	}

	public BinCollection getRefMap() {
		return ReferenceMaps.of(refs);
	}

	/**
	 * Builds a copy of this snapshot with the source's bins laid over it. Every age named in
	 * the source's attributes is then dropped. The removal runs after the copy, so it wins for
	 * ages in both.
	 */
	public ObjectSnapshot copyFrom(ObjectSnapshot source) {
		ObjectSnapshot nss = new ObjectSnapshot(this);
		source.getRefMap().forEach(new CopyListener(nss));
		if (source.attributes != null) {
			source.attributes.forEach(new RemoveListener(nss));
		}
		nss.attributes = null;
		return nss;
	}

	static final class CopyListener implements BinVisitor<Bin> {
		private final ObjectSnapshot nss;

		private CopyListener(ObjectSnapshot s) {
			this.nss = s;
		}

		@Override
		public boolean visit(int age, Bin bin) {
			// An empty bin deletes that age rather than storing an empty entry.
			if (bin.count() > 0) {
				nss.refs.put(age, bin);
			} else {
				nss.refs.remove(age);
			}
			return true;
		}

	}

	static final class RemoveListener implements IndexVisitor {
		private final ObjectSnapshot nss;

		private RemoveListener(ObjectSnapshot s) {
			this.nss = s;
		}

		@Override
		public boolean visit(int age) {
			nss.refs.remove(age);
			return true;
		}

	}

	static class SnapshotHeader {
		int objectId;
		AbstractSnapshot.Status status;
		BinCollection refs;
		AllocationSite info = null;
		String label = null;
		TagSet tags;

		static SnapshotHeader instance = null;

		private SnapshotHeader() {
		}

		public static SnapshotHeader read(DataInputStream is) throws IOException {
			if (instance == null) {
				// Filled in a local and cached only once fully read, so a failed read leaves no
				// stale header behind.
				SnapshotHeader instance = new SnapshotHeader();
				long version = is.readLong();
				// A stream written by a later version is refused; older ones are read using the
				// version gates below.
				if (version > CURRENT_VERSION) {
					throw new IllegalArgumentException("Object in the stream (" + version
                            + ") is newer than current code version (" + CURRENT_VERSION	+ ")!");
				}
				instance.objectId = is.readInt();
				instance.status = is.readInt() == 1 ? Status.REPORTED : Status.NONE;
				instance.refs = Serializer.readAs(is, Bin.class);

				// to support older versions
				if (version >= 2) {
					instance.info = new AllocationSite(is);
				}
				if (version >= 3) {
					instance.label = is.readUTF();
				}
				if (version >= 4) {
					instance.tags = Serializer.read(is);
				}
				SnapshotHeader.instance = instance;
			}
			return instance;
		}

		public static void reset() {
			instance = null;
		}
	}

}
