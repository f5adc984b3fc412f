// Stand-in for the server's configuration of a collection node, whose children are other nodes.
package telnolor.pubsub;

public class CollectionNodeConfig extends AbstractNodeConfig {

	public CollectionNodeConfig(String nodeName) {
		super(nodeName);
	}
}
