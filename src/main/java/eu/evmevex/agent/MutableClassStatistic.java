package eu.evmevex.agent;

/**
 * The live statistic of one allocation site and class. Each tagged object gets a slot; its tag
 * carries the slot and the age it was tagged in, so a freed tag finds its count again.
 */
public class MutableClassStatistic extends AbstractSnapshot {

	private static final int MAX_SLOT = 0xFFFFF;

	private static StatisticStore store;

	public final AllocationSite allocationSite;

	/** Age of each used slot. */
	private int[] slotAges = new int[16];
	/** Freed slots, reused first. */
	private int[] freeSlots = new int[16];
	private int freeCount = 0;
	private int nextSlot = 1;

	public MutableClassStatistic(Class clazz, int statisticsIndex, AllocationSite allocationSite) {
		super(statisticsIndex, allocationSite, clazz.getName());
		this.allocationSite = allocationSite;
		this.attributes = new Attributes();
	}

	public static void setStore(StatisticStore statisticStore) {
		store = statisticStore;
	}

	/**
	 * Counts one more live instance of the current age and returns its tag, or -1 when all slots
	 * are taken.
	 */
	public synchronized long getTag() {
		int slot;
		if (freeCount > 0) {
			slot = freeSlots[--freeCount];
		} else if (nextSlot <= MAX_SLOT) {
			slot = nextSlot++;
		} else {
			return -1;
		}
		int age = Math.min(store == null ? 0 : store.getValue(), 0x7FF);
		if (slot >= slotAges.length) {
			slotAges = java.util.Arrays.copyOf(slotAges, Math.max(slot + 1, slotAges.length * 2));
		}
		slotAges[slot] = age;
		Bin bin = (Bin) refs.get(age);
		if (bin == null) {
			refs.put(age, new Bin(1));
		} else {
			bin.add(1);
		}
		return ObjectIds.objectTag(objectId, age, slot);
	}

	/**
	 * Counts the instance in that slot as dead and frees the slot.
	 */
	public synchronized void removeObject(int slot) {
		if (slot <= 0 || slot >= nextSlot) {
			return;
		}
		int age = slotAges[slot];
		Bin bin = (Bin) refs.get(age);
		if (bin != null) {
			bin.add(-1);
			if (bin.count() <= 0) {
				refs.remove(age);
				attributes.add(age);
			}
		}
		if (freeCount == freeSlots.length) {
			freeSlots = java.util.Arrays.copyOf(freeSlots, freeSlots.length * 2);
		}
		freeSlots[freeCount++] = slot;
	}

	/**
	 * Starts a new interval: forgets the ages that died since the last snapshot.
	 */
	public synchronized void reset() {
		attributes = new Attributes();
	}

	@Override
	protected boolean isFlagged() {
		return false;
	}
}
