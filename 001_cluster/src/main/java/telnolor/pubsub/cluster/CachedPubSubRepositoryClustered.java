/*
 * Extends the cached pubsub repository for a cluster: nodes the strategy reports as local go
 * through the parent cache, while other nodes are read straight from the DAO into a per-thread map
 * that lasts until clearRemoteNodes empties it. Updates and root collection changes are passed on
 * to the strategy after the parent applies them. The refresh methods drop cached entries so later
 * reads no longer see the old config, and node configs and subscriptions returned from here pass
 * through the strategy's wrappers.
 */
package telnolor.pubsub.cluster;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import telnolor.pubsub.AbstractNodeConfig;
import telnolor.pubsub.repository.PubSubDAO;
import telnolor.pubsub.repository.RepositoryException;
import telnolor.pubsub.repository.cached.CachedPubSubRepository;
import telnolor.pubsub.repository.cached.Node;
import telnolor.pubsub.repository.cached.NodeAffiliations;
import telnolor.pubsub.repository.cached.NodeSubscriptions;
import telnolor.xmpp.BareJID;

public class CachedPubSubRepositoryClustered<T> extends CachedPubSubRepository<T> {

	private static final Logger log = Logger.getLogger(
			CachedPubSubRepositoryClustered.class.getCanonicalName());
	/**
	 * Each thread has its own map from createKey to remote node, so one thread's loads never
	 * appear in another's; entries stay until clearRemoteNodes runs on that same thread.
	 */
	private ThreadLocal<Map<String, Node>> remoteNodes = new ThreadLocal<>();
	private StrategyIfc strategy;

	public CachedPubSubRepositoryClustered(PubSubDAO dao, Integer maxCacheSize,
																				 StrategyIfc strategy) {
		super(dao, maxCacheSize);
		this.strategy = strategy;
	}

	@Override
	public void addToRootCollection(BareJID service, String node_name) throws
			RepositoryException {
		super.addToRootCollection(service, node_name);
		// A null node name tells the strategy the root collection changed rather than one node.
		strategy.nodeConfigurationChanged(service, null);
	}

	@Override
	public void removeFromRootCollection(BareJID service, String node_name) throws
			RepositoryException {
		super.removeFromRootCollection(service, node_name);
		strategy.nodeConfigurationChanged(service, null);
	}

	/**
	 * Empties the cached root collection set in place; a null set means none is held, and a
	 * repository failure is only logged.
	 */
	public void refreshRootNodeList(BareJID serviceJid) {
		try {
			Set<String> list = getRootCollectionSet(serviceJid);
			if (list != null) {
				list.clear();
			}
		} catch (RepositoryException ex) {
			Logger.getLogger(CachedPubSubRepositoryClustered.class.getName()).log(
					Level.SEVERE, null, ex);
		}
	}

	/**
	 * Drops the node's config, the root collection set, the new collection's config and the old
	 * collection's config. For example, moving node a from collection c1 to c2 forgets a, then c2,
	 * then c1, found because c1's cached children still list a.
	 */
	public void refreshNodeConfig(BareJID serviceJid, String nodeName,
																String new_collection) {
		try {
			forgetConfiguration(serviceJid, nodeName);
			Set<String> rootCollection = this.getRootCollectionSet(serviceJid);
			if (rootCollection != null) {
				// As in refreshRootNodeList, a null set means nothing is held for this service.
				rootCollection.clear();
			}
			if (new_collection != null) {
				this.forgetConfiguration(serviceJid, new_collection);
			}
			String old_collection = null;
			Set<String> allChildren = new HashSet<>();
			// Scans cached nodes for a collection listing nodeName as a child; if several do, the
			// last one met wins.
			for (Map.Entry<String, Node> entry : this.nodes.entrySet()) {
				Node node = entry.getValue();
				AbstractNodeConfig nodeConfig = node.getNodeConfig();
				if (nodeConfig.isCollectionSet()) {
					// Only this collection's own children are checked.
					allChildren.clear();
					String[] children = nodeConfig.getChildren();
					if (children != null) {
						allChildren.addAll(Arrays.asList(children));
					}
					if (allChildren.contains(nodeName)) {
						old_collection = nodeConfig.getNodeName();
					}
				}
			}
			// When old and new collection are the same, it was already forgotten above.
			if (old_collection != null && !old_collection.equals(new_collection)) {
				this.forgetConfiguration(serviceJid, old_collection);
			}
		} catch (RepositoryException ex) {
			Logger.getLogger(CachedPubSubRepositoryClustered.class.getName()).log(
					Level.SEVERE, null, ex);
		}
	}

	@Override
	public void update(BareJID serviceJid, String node, AbstractNodeConfig nodeConfig) throws
			RepositoryException {
		super.update(serviceJid, node, nodeConfig);
		strategy.nodeConfigurationChanged(serviceJid, node);
	}

	@Override
	protected Node getNode(BareJID service, String nodeName) throws
			RepositoryException {
		final String key = createKey(service, nodeName);
		Node node = null;
		// Local nodes use the parent's cache; remote ones are built from the DAO and cached only
		// for the calling thread.
		if (isLocalNode(service, nodeName)) {
			node = super.getNode(service, nodeName);
		} else {
			Map<String, Node> remote = remoteNodes.get();
			if (remote == null) {
				remote = new HashMap<String, Node>();
				remoteNodes.set(remote);
			}
			node = remote.get(key);
			if (node == null) {
				T nodeId = dao.getNodeId(service, nodeName);
				// An unknown node id or an unparsable config returns null and caches nothing, so
				// the next call asks the DAO again.
				if (nodeId == null) {
					return null;
				}
				String config = dao.getNodeConfig(service, nodeId);
				AbstractNodeConfig nodeConfig = dao.parseConfig(nodeName, config);
				if (nodeConfig == null) {
					return null;
				}
				NodeAffiliations affs = new NodeAffiliations(dao.getNodeAffiliations(
						service, nodeId));
				NodeSubscriptions subs = wrapNodeSubscriptions(dao.getNodeSubscriptions(
						service, nodeId));
				node = new Node<T>(nodeId, service, nodeConfig, affs, subs);
				remote.put(key, node);
			}
		}
		return node;
	}

	@Override
	public AbstractNodeConfig getNodeConfig(BareJID service, String nodeName) throws
			RepositoryException {
		AbstractNodeConfig conf = super.getNodeConfig(service, nodeName);
		if (conf != null) {
			// Only a found config is wrapped; a missing one is returned as null.
			conf = strategy.wrapNodeConfig(service, nodeName, conf);
		}
		return conf;
	}

	/**
	 * Clears only the calling thread's map, so it must run on the thread that loaded the remote
	 * nodes.
	 */
	public void clearRemoteNodes() {
		Map<String, Node> remote = remoteNodes.get();
		if (remote != null) {
			remote.clear();
		}
	}

	protected boolean isLocalNode(BareJID service, String nodename) {
		return strategy.isLocalNode(service, nodename);
	}

	@Override
	protected NodeSubscriptions wrapNodeSubscriptions(
			telnolor.pubsub.repository.NodeSubscriptions nodeSubscriptions) {
		return strategy.wrapNodeSubscriptions(nodeSubscriptions);
	}

}
