// Stand-in for the server's configuration of a leaf node, the node that holds items.
package telnolor.pubsub;

public class LeafNodeConfig extends AbstractNodeConfig {

	public LeafNodeConfig(String nodeName) {
		super(nodeName);
	}
}
