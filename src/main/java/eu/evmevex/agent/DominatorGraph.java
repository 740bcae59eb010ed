package eu.evmevex.agent;

/**
 * Vertices are 1..vertexCount, and index 0 means "not reached".
 */
public class DominatorGraph {
    /**
     * Offsets by vertex id: arcStart into predecessors, vertexStart into successors. Entry
     * vertexCount+1 is the end sentinel.
     */
    int arcStart[], vertexStart[];
	int vertexCount=0;
	private int arcCount;

    private int[] predecessors;
    private int[] successors;
    private int[] dfsIndex;
    private int[] vertexOfIndex;
    private int[] parentIndex;

    // Computes the immediate dominator of every vertex reachable from rootId.
    // Internally vertices are handled by their DFS order index.
    public int[] computeDominators(int rootId) {
        int arraySize = vertexCount + 1;
		int[] dominatorOfVertex = new int[arraySize];
        // immediate dominator, by DFS index
        int[] idom = new int[arraySize];
		dfsIndex = new int[arraySize];
		vertexOfIndex = new int[arraySize];
		parentIndex = new int[arraySize];
        // label used for path compression, by DFS index
		int[] label = new int[arraySize];
        // semidominator, by DFS index
		int[] semi = new int[arraySize];
		for (int j=vertexCount; j>=0; --j) semi[j] = label[j] = j;
        long start = System.currentTimeMillis();
        // The root gets DFS index 1, and reachable vertices get 1..reachedCount.
        int reachedCount = runDfs(rootId, dfsIndex, vertexOfIndex, parentIndex);
		System.out.println("preDFSp built in " + (System.currentTimeMillis() - start));
		for (int i = 1; i <= vertexCount; i++) {
			if (dfsIndex[i] == 0) System.out.printf(" %d has index 0%n", i);
		}

		// Semidominators are computed in reverse DFS order. The root is skipped.
		for (int k=reachedCount; k>1; --k) {
			idom[k] = parentIndex[k];
			int u=vertexOfIndex[k];
			for (int lk=arcStart[u], sz=arcStart[u+1]; lk<sz; ++lk) {
				int p = dfsIndex[predecessors[lk]];
				if (p == 0) continue;
				int q;
				// Here p has not been processed yet, so its semidominator is still p itself.
				if (p <= k) {
					q = p;
				} else {
					// compressPath rewrites parent entries only above k, so entries still to be
					// read by idom[k] = parentIndex[k] stay DFS tree parents.
					compressPath(p, parentIndex, label, k);
					q = label[p];
				}
				if (semi[q] < semi[k]) semi[k] = semi[q];
			}
			// From now on the label carries the semidominator, so later compressions see it.
			label[k] = semi[k];
		}

		idom[1]=1; dominatorOfVertex[rootId] = rootId;

		// Increasing order makes idom final for every ancestor. The walk climbs from the parent
		// until the index is not above the semidominator.
		for (int k=2; k<=reachedCount; k++) {
			int ecl;
			for (ecl=idom[k]; ecl>semi[k]; ecl=idom[ecl]);
			idom[k]=ecl;
			dominatorOfVertex[vertexOfIndex[k]] = vertexOfIndex[idom[k]];
		}
        for (int i = 1; i<= vertexCount; i++) {
            int indexOfI = dfsIndex[i];
            int domI = dominatorOfVertex[i];
            int indexOfDomI  = dfsIndex[domI];
            if (indexOfDomI >= indexOfI) {
                System.out.printf("For vertex %d, with index %d, dominator is %d with index %d%n", i, indexOfI, domI, indexOfDomI);
            }
        }
        // Adjacency is released, so buildGraph must run again before another computeDominators.
        // dfsIndex and vertexOfIndex stay for nearestCommonDominator.
        arcStart = null;
        vertexStart = null;
        predecessors = null;
        successors = null;
		return dominatorOfVertex;
	}

	/**
	 * Recursion depth follows the depth of the DFS tree, so the thread's stack size bounds it.
	 */
	private void dfs(int t, DfsState st) {
		int parentDFSIndex = st.orderIndex;
		st.preDFS[st.orderIndex]=t;
		st.preDFSIndexLookup[t]=st.orderIndex++;
		if (st.orderIndex % 100000 == 0) {
			System.out.println("rpreDFSp " + st.orderIndex);
		}
		for (int i2 = vertexStart[t], end = vertexStart[t+1]; i2<end; ++i2) {
			int i = successors[i2];
			// A lookup of 0 means unvisited, which is why indices start at 1.
			if (st.preDFSIndexLookup[i]==0) {
				// Written at the child's future index, before recursion advances orderIndex.
				st.preDFSp[st.orderIndex] = parentDFSIndex;
				dfs(i, st);
			}
		}
	}

	// Path compression: links v to its ancestor above k, keeping the smallest label on the way.
	void compressPath(int v, int[] parentn, int[] label, int k) {
		int p;
		if ((p=parentn[v]) > k) {
			compressPath(p, parentn, label, k);
			if (label[p] < label[v]) label[v] = label[p];
			parentn[v] = parentn[p];
		}
	}

	private int runDfs(int rootId, int[] indexLookup, int[] preDFS, int[] parent) {
		DfsState state = new DfsState();
        state.preDFSIndexLookup=indexLookup;
		state.preDFS=preDFS;
		state.preDFSp=parent;
		state.orderIndex =1;
		for (int i2=vertexCount; i2>=0; --i2) {
            indexLookup[i2]=0;
        }
		dfs(rootId, state);
        // orderIndex is one past the last index handed out.
        return state.orderIndex -1;
	}

    // arcs holds (from, to) pairs; builds predecessor and successor lists in compressed form.
    public void buildGraph(int vertexCount, int arcCount, final int[] arcs, final boolean staysConstant) {
		if (true)
		System.out.printf("Building graph for %d vertices and %d arcs...%n", vertexCount, arcCount);
		this.vertexCount =vertexCount;
		this.arcCount =arcCount;
		this.arcStart =new int[this.vertexCount+2];
		this.vertexStart =new int[this.vertexCount+2];
		this.predecessors =new int[this.arcCount];
		this.successors =new int[this.arcCount];

		for (int j=this.vertexCount+1; j>=0; --j)
            vertexStart[j]=arcStart[j]=0;

		// Counting pass: in-degree is counted into arcStart, out-degree into vertexStart.
		for (int i=0; i<arcs.length-1;) {
			int first = arcs[i++];
			int second = arcs[i++];
			++arcStart[second];
			++vertexStart[first];
		}

		vertexStart[0]=arcStart[0]=0;
		// Prefix sums make each entry the end offset of its vertex's block. With in-degrees 0, 0,
		// 2, 1 for vertices 0 to 3, arcStart becomes 0, 0, 2, 3, 3. The fill below then moves
		// vertex 2 to 0 and vertex 3 to 2.
		for (int j=1; j<=this.vertexCount+1; ++j) {
            arcStart[j] += arcStart[j-1];
			vertexStart[j] += vertexStart[j-1];
		}
		// Filling from the back keeps arcs in input order within each block.
		int arcIndex =arcs.length-1;

		for (int u, v; arcIndex >0;) {
			v = arcs[arcIndex --];
            u = arcs[arcIndex --];
			predecessors[--arcStart[v]] =u;
            successors[--vertexStart[u]] =v;
		}

	}

    // Walks both vertices up the dominator tree until they meet.
    public int nearestCommonDominator(int u, int v, int[] tree) {
        int a = dfsIndex[u];
        int b = dfsIndex[v];


        while (a != b) {
            while (a < b) {
                int ap = dfsIndex[tree[vertexOfIndex[b]]];
                assert ap < b;
                b = ap;
            }
            while (b < a) {
                int bp = dfsIndex[tree[vertexOfIndex[a]]];
                assert bp < a;
                a = bp;
            }

        }

        return vertexOfIndex[a];
    }

    /**
     * preDFSp holds the DFS tree parent by DFS index.
     */
    static class DfsState {
        int[] preDFSIndexLookup;
        int[] preDFS;
        int orderIndex;
        int[] preDFSp;

        private DfsState() {}
    }

}
