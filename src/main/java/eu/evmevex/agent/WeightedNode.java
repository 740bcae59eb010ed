/*
 * Search node for the shortest-path finder holding a record, a weight where -1 means not yet
 * reached, and a leaf flag for start nodes.
 */
package eu.evmevex.agent;

public class WeightedNode {
	private int weight = -1;
	public boolean leaf;
	public DumpRecord ref;

	public WeightedNode(DumpRecord ref, boolean isLeaf) {
		this.ref = ref;
		leaf = isLeaf;
	}

	public boolean hasWeight() {
		return weight != -1;
	}

	public void update(int weight, DumpRecord ref) {
		this.weight = weight;
		this.ref = ref;
	}

	public void reset() {
		weight = -1;
		leaf = false;
	}

	@Override
	public String toString() {
		return String.format("Node(weight:%d, ref:%s, leaf:%s)", weight, ref, leaf);
	}

}
