// Stand-in for the server's pubsub database access: nodes, their configs as text, affiliations, subscriptions and items.
package telnolor.pubsub.repository;

import java.util.Map;

import telnolor.pubsub.AbstractNodeConfig;
import telnolor.pubsub.CollectionNodeConfig;
import telnolor.pubsub.LeafNodeConfig;
import telnolor.xml.Element;
import telnolor.xmpp.BareJID;

/**
 * A node that does not exist has a null id and a null config.
 */
public interface PubSubDAO<T> {

	T createNode(BareJID serviceJid, String nodeName, BareJID owner, String nodeConfig) throws RepositoryException;

	T getNodeId(BareJID serviceJid, String nodeName) throws RepositoryException;

	String getNodeConfig(BareJID serviceJid, T nodeId) throws RepositoryException;

	Map<BareJID, String> getNodeAffiliations(BareJID serviceJid, T nodeId) throws RepositoryException;

	NodeSubscriptions getNodeSubscriptions(BareJID serviceJid, T nodeId) throws RepositoryException;

	/**
	 * The nodes of the service that belong to no collection.
	 */
	String[] getRootNodes(BareJID serviceJid) throws RepositoryException;

	void updateNodeConfig(BareJID serviceJid, T nodeId, String nodeConfig) throws RepositoryException;

	void addSubscription(BareJID serviceJid, T nodeId, BareJID jid) throws RepositoryException;

	void writeItem(BareJID serviceJid, T nodeId, String id, String item) throws RepositoryException;

	void deleteNode(BareJID serviceJid, T nodeId) throws RepositoryException;

	/**
	 * Reads a config from its form text; null text gives null.
	 */
	default AbstractNodeConfig parseConfig(String nodeName, String nodeConfig) throws RepositoryException {
		if (nodeConfig == null) {
			return null;
		}
		try {
			Element form = Element.parse(nodeConfig);
			AbstractNodeConfig config = new LeafNodeConfig(nodeName);
			config.apply(form);
			if (config.isCollectionSet()) {
				config = new CollectionNodeConfig(nodeName);
				config.apply(form);
			}
			return config;
		} catch (IllegalArgumentException e) {
			throw new RepositoryException("Bad config of node " + nodeName, e);
		}
	}
}
