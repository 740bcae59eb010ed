package eu.evmevex.agent;

/**
 * Live instances of one allocation site and class, counted per age (the GC generation they were
 * tagged in).
 */
public abstract class AbstractSnapshot {

	public enum Status {
		NONE, REPORTED
	}

	/** The allocation id. */
	protected int objectId;
	protected AllocationSite site;
	/** The class name. */
	protected String label;
	protected Status state = Status.NONE;
	/** Live instance count (a Bin) per age. */
	protected BinCollection refs = new ReferenceIndex();
	/** Ages whose instances all died since the last snapshot. */
	protected TagSet attributes;

	protected AbstractSnapshot(int objectId, AllocationSite site, String label) {
		this.objectId = objectId;
		this.site = site;
		this.label = label;
	}

	public String getLabel() {
		return label;
	}

	protected abstract boolean isFlagged();

	protected void clearState() {
		state = Status.NONE;
	}

	public int getObjectId() {
		return objectId;
	}

	public String getClassName() {
		return label;
	}

	/**
	 * All live instances.
	 */
	public int getObjectCount() {
		int count = 0;
		for (Object bin : refs.values()) {
			count += ((Bin) bin).count();
		}
		return count;
	}

	public int getSize() {
		return getObjectCount();
	}

	public int getInstanceCount() {
		return getObjectCount();
	}

	/**
	 * The newest age with live instances, 0 when there is none.
	 */
	public int getAge() {
		int[] ages = refs.keys();
		return ages.length == 0 ? 0 : ages[ages.length - 1];
	}

	/**
	 * Live instances that survived a whole generation: those at least two ages older than the
	 * newest. Instances of the age before the newest may still wait for their free to be counted.
	 */
	public int getTotalSize() {
		int newest = getAge();
		int total = 0;
		for (int age : refs.keys()) {
			if (age < newest - 1) {
				total += ((Bin) refs.get(age)).count();
			}
		}
		return total;
	}

	@Override
	public String toString() {
		return String.format("id=%d, class=%s, site=%s, instances=%d, survivors=%d, age=%d", objectId, label, site, getInstanceCount(),
				getTotalSize(), getAge());
	}
}
