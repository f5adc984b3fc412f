// Stand-in for the server's cached node: its id, config, affiliations and subscriptions.
package telnolor.pubsub.repository.cached;

import telnolor.pubsub.AbstractNodeConfig;
import telnolor.xmpp.BareJID;

public class Node<T> {

	private final T nodeId;
	private final BareJID serviceJid;
	private AbstractNodeConfig nodeConfig;
	private final NodeAffiliations nodeAffiliations;
	private final NodeSubscriptions nodeSubscriptions;

	public Node(T nodeId, BareJID serviceJid, AbstractNodeConfig nodeConfig, NodeAffiliations nodeAffiliations,
			NodeSubscriptions nodeSubscriptions) {
		this.nodeId = nodeId;
		this.serviceJid = serviceJid;
		this.nodeConfig = nodeConfig;
		this.nodeAffiliations = nodeAffiliations;
		this.nodeSubscriptions = nodeSubscriptions;
	}

	public T getNodeId() {
		return nodeId;
	}

	public AbstractNodeConfig getNodeConfig() {
		return nodeConfig;
	}

	public void setNodeConfig(AbstractNodeConfig nodeConfig) {
		this.nodeConfig = nodeConfig;
	}

	public NodeSubscriptions getNodeSubscriptions() {
		return nodeSubscriptions;
	}
}
