// Stand-in for the server's cached subscriptions of one node, which a clustering strategy may narrow.
package telnolor.pubsub.repository.cached;

public class NodeSubscriptions extends telnolor.pubsub.repository.NodeSubscriptions {

	public NodeSubscriptions(telnolor.pubsub.repository.NodeSubscriptions source) {
		super(source);
	}
}
