package eu.evmevex.agent;

/**
 * The ages whose instances all died since the last snapshot.
 */
public class Attributes extends TagSet {

	public Attributes() {
	}

	public Attributes(TagSet copy) {
		for (int tag : copy.toArray()) {
			add(tag);
		}
	}
}
