/*
 * Priority-queue entry for the shortest-path search, pairing a node with its weight and
 * allocation, ordered so klass nodes come last, lower weights first, non-root addresses before
 * root ones, and earlier-created entries first.
 */
package eu.evmevex.agent;

import java.util.concurrent.atomic.AtomicLong;

public class QueueEntry implements Comparable<QueueEntry> {
	/**
	 * Shared by all instances, so order reflects creation across every search in this JVM.
	 */
	final static AtomicLong sequence = new AtomicLong();
	final long order = sequence.getAndIncrement();
	public final WeightedNode node;
	public final int weight;
	public final int allocationId;

	public QueueEntry(WeightedNode node, int weight, int allocationId) {
		this.node = node;
		this.weight = weight;
		this.allocationId = allocationId;
	}

	public int compareEntry(QueueEntry other) {
		if (node.ref.isKlass()) {
			return other.node.ref.isKlass() ? compareByWeight(other) : 1;
		}
		return other.node.ref.isKlass() ? -1 : compareByWeight(other);
	}

	private int compareByRoot(QueueEntry other) {
		if (ObjectIds.isRootAddress(node.ref.address)) {
			return ObjectIds.isRootAddress(other.node.ref.address) ? compareByOrder(other) : 1;
		}
		return ObjectIds.isRootAddress(other.node.ref.address) ? -1 : compareByOrder(other);
	}

	private int compareByWeight(QueueEntry other) {
		int diff = weight - other.weight;
		// The identity check keeps an entry equal to itself.
		if (diff == 0 && other != this) {
			diff = compareByRoot(other);
		}
		return diff;
	}

	private int compareByOrder(QueueEntry other) {
		return (int) (order - other.order);
	}

	@Override
	public String toString() {
		return String.format("Node : %s, allocationId: %d, weight: %d", node, allocationId, weight);
	}

	@Override
	public int compareTo(QueueEntry other) {
		return compareEntry(other);
	}
}
