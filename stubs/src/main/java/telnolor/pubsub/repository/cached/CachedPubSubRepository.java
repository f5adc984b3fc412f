// Stand-in for the server's cached pubsub repository: a node cache and root-collection sets filled from the DAO.
package telnolor.pubsub.repository.cached;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import telnolor.pubsub.AbstractNodeConfig;
import telnolor.pubsub.repository.PubSubDAO;
import telnolor.pubsub.repository.RepositoryException;
import telnolor.xml.Element;
import telnolor.xmpp.BareJID;

public class CachedPubSubRepository<T> {

	protected final PubSubDAO<T> dao;
	/**
	 * Cached nodes by createKey(service, node name), the oldest dropped past the cache size.
	 */
	protected final Map<String, Node> nodes;
	private final Map<BareJID, Set<String>> rootCollections = new ConcurrentHashMap<>();

	public CachedPubSubRepository(PubSubDAO<T> dao, Integer maxCacheSize) {
		this.dao = dao;
		this.nodes = Collections.synchronizedMap(new LinkedHashMap<String, Node>() {
			@Override
			protected boolean removeEldestEntry(Map.Entry<String, Node> eldest) {
				return size() > maxCacheSize;
			}
		});
	}

	protected String createKey(BareJID serviceJid, String nodeName) {
		return serviceJid + "/" + nodeName;
	}

	/**
	 * The cached node, read from the DAO on a miss; null when the node does not exist.
	 */
	protected Node getNode(BareJID serviceJid, String nodeName) throws RepositoryException {
		String key = createKey(serviceJid, nodeName);
		Node node = nodes.get(key);
		if (node == null) {
			T id = dao.getNodeId(serviceJid, nodeName);
			if (id == null) {
				return null;
			}
			node = new Node<T>(id, serviceJid, dao.parseConfig(nodeName, dao.getNodeConfig(serviceJid, id)),
					new NodeAffiliations(dao.getNodeAffiliations(serviceJid, id)), wrapNodeSubscriptions(dao.
					getNodeSubscriptions(serviceJid, id)));
			nodes.put(key, node);
		}
		return node;
	}

	protected NodeSubscriptions wrapNodeSubscriptions(telnolor.pubsub.repository.NodeSubscriptions nodeSubscriptions) {
		return new NodeSubscriptions(nodeSubscriptions);
	}

	/**
	 * A copy of the node's config, so a change to it stays out of the cache until update.
	 */
	public AbstractNodeConfig getNodeConfig(BareJID serviceJid, String nodeName) throws RepositoryException {
		Node node = getNode(serviceJid, nodeName);
		return node == null ? null : dao.parseConfig(nodeName, node.getNodeConfig().toString());
	}

	public NodeSubscriptions getNodeSubscriptions(BareJID serviceJid, String nodeName) throws RepositoryException {
		return getNode(serviceJid, nodeName).getNodeSubscriptions();
	}

	public void createNode(BareJID serviceJid, String nodeName, BareJID owner, String nodeConfig) throws
			RepositoryException {
		dao.createNode(serviceJid, nodeName, owner, nodeConfig);
	}

	public void update(BareJID serviceJid, String nodeName, AbstractNodeConfig nodeConfig) throws RepositoryException {
		Node<T> node = getNode(serviceJid, nodeName);
		String text = nodeConfig.toString();
		dao.updateNodeConfig(serviceJid, node.getNodeId(), text);
		node.setNodeConfig(dao.parseConfig(nodeName, text));
	}

	public void deleteNode(BareJID serviceJid, String nodeName) throws RepositoryException {
		Node<T> node = getNode(serviceJid, nodeName);
		dao.deleteNode(serviceJid, node.getNodeId());
		forgetConfiguration(serviceJid, nodeName);
	}

	public void addSubscription(BareJID serviceJid, String nodeName, BareJID jid) throws RepositoryException {
		Node<T> node = getNode(serviceJid, nodeName);
		node.getNodeSubscriptions().addSubscription(jid);
		dao.addSubscription(serviceJid, node.getNodeId(), jid);
	}

	public void addItem(BareJID serviceJid, String nodeName, String id, Element item) throws RepositoryException {
		Node<T> node = getNode(serviceJid, nodeName);
		dao.writeItem(serviceJid, node.getNodeId(), id, item.toString());
	}

	/**
	 * Drops the node from the cache, so it is read from the DAO again.
	 */
	public void forgetConfiguration(BareJID serviceJid, String nodeName) {
		nodes.remove(createKey(serviceJid, nodeName));
	}

	/**
	 * The names of the service's nodes that belong to no collection, read again from the DAO when
	 * the set is empty.
	 */
	public Set<String> getRootCollectionSet(BareJID serviceJid) throws RepositoryException {
		Set<String> set = rootCollections.computeIfAbsent(serviceJid, k -> ConcurrentHashMap.newKeySet());
		if (set.isEmpty()) {
			set.addAll(Arrays.asList(dao.getRootNodes(serviceJid)));
		}
		return set;
	}

	public void addToRootCollection(BareJID serviceJid, String nodeName) throws RepositoryException {
		getRootCollectionSet(serviceJid).add(nodeName);
	}

	public void removeFromRootCollection(BareJID serviceJid, String nodeName) throws RepositoryException {
		getRootCollectionSet(serviceJid).remove(nodeName);
	}
}
