// Stand-in for the server's subscriptions of one node, as the database holds them.
package telnolor.pubsub.repository;

import java.util.Map;
import java.util.concurrent.ConcurrentSkipListMap;

import telnolor.pubsub.repository.stateless.UsersSubscription;
import telnolor.xmpp.BareJID;

public class NodeSubscriptions {

	private final Map<BareJID, UsersSubscription> subscriptions = new ConcurrentSkipListMap<>();

	public NodeSubscriptions() {
	}

	public NodeSubscriptions(NodeSubscriptions source) {
		subscriptions.putAll(source.subscriptions);
	}

	public void addSubscription(BareJID jid) {
		subscriptions.put(jid, new UsersSubscription(jid));
	}

	/**
	 * The subscribers that a publish on the node notifies.
	 */
	public UsersSubscription[] getSubscriptionsForPublish() {
		return subscriptions.values().toArray(new UsersSubscription[0]);
	}
}
