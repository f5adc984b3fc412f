/*
 * Tracks the cluster's member JIDs in a sorted list guarded by its own lock, and maps a hash code,
 * such as a service JID's, to one member by index. Setting the clustered component adds this
 * member's own JID to that list, so it takes part in the mapping. Subclasses build command data
 * with prepareCommandData, and NodeConfigRefreshCommand reads the same keys on the receiving
 * member to make the repository forget cached configs or the root node list. Most hooks here are
 * pass-through defaults that subclasses can override.
 */
package telnolor.pubsub.cluster;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;

import telnolor.cluster.api.ClusterCommandException;
import telnolor.cluster.api.ClusterControllerIfc;
import telnolor.cluster.api.CommandListenerAbstract;
import telnolor.component2.exceptions.ComponentException;
import telnolor.pubsub.AbstractNodeConfig;
import telnolor.pubsub.PubSubConfig;
import telnolor.pubsub.repository.RepositoryException;
import telnolor.pubsub.repository.cached.NodeSubscriptions;
import telnolor.server.Packet;
import telnolor.xml.Element;
import telnolor.xmpp.BareJID;
import telnolor.xmpp.JID;

public abstract class AbstractStrategy implements StrategyIfc {

	private static final Logger log = Logger.getLogger(
			AbstractStrategy.class.getCanonicalName());
	protected static final String NODE_ATTR = "node";
	protected static final String NODE_CONFIG_REFRESH_CMD =
			"node-config-refresh-pubsub-cmd";
	protected final static String[] PUBSUB_PATH = {"iq", "pubsub"};
	/**
	 * Re-sorted after each addition, so the order, and thus the index a hash maps to, depends only
	 * on which JIDs are present and not on the order they connected in.
	 */
	private final CopyOnWriteArrayList<JID> nodes = new CopyOnWriteArrayList<>();
	/**
	 * Pubsub child element names that isNodeConfigure treats as node configuration; it is
	 * protected so subclasses can extend the set.
	 */
	protected final Set<String> nodeConfigureElemNames = new HashSet<>();
	private final AtomicInteger idCounter = new AtomicInteger();
	protected ClusterControllerIfc cl_controller;
	protected PubSubConfig config;
	protected JID localNodeJid;
	protected PubSubComponentClusteredIfc pubSubComponent;

	protected AbstractStrategy() {
		nodeConfigureElemNames.add("create");
		nodeConfigureElemNames.add("configure");
		nodeConfigureElemNames.add("default");
		nodeConfigureElemNames.add("delete");
	}

	@Override
	public void nodeConnected(JID node) {
		synchronized (nodes) {
			// addIfAbsent returns false for a duplicate, which skips the re-sort.
			if (nodes.addIfAbsent(node)) {
				sortNodes(nodes);
			}
		}
	}

	@Override
	public void nodeDisconnected(JID node) {
		synchronized (nodes) {
			// Removing one entry leaves the rest in sorted order, so no re-sort is needed here.
			nodes.remove(node);
		}
	}

	@Override
	public List<JID> getAllNodes() {
		// Read under the list's lock, so a connect never shows an empty or half re-sorted list.
		synchronized (nodes) {
			return new ArrayList<>(nodes);
		}
	}

	@Override
	public JID getLocalNodeJid() {
		return localNodeJid;
	}

	/**
	 * The remainder lies between -(size-1) and size-1, so its absolute value is a valid index. For
	 * example, hash -7 with 3 nodes gives -7 % 3 = -1, which is index 1. An empty list throws
	 * ArithmeticException. The list is read under its lock, so a connect or disconnect cannot
	 * empty or shrink it between size and get.
	 */
	protected JID getNodeForHashCode(int hash_code) {
		synchronized (nodes) {
			return nodes.get(Math.abs(hash_code % nodes.size()));
		}
	}

	/**
	 * The same service JID maps to the same member only while membership stays unchanged; any
	 * connect or disconnect can move it to another member.
	 */
	public JID getNodeForServiceJid(JID serviceJid) {
		return getNodeForHashCode(serviceJid.hashCode());
	}

	@Override
	public void setClusterController(ClusterControllerIfc cl_controller) {
		this.cl_controller = cl_controller;
	}

	@Override
	public void setConfig(PubSubConfig config) {
		this.config = config;
	}

	protected void setLocalNodeJid(JID nodeJid) {
		this.localNodeJid = nodeJid;
		nodeConnected(localNodeJid);
	}

	@Override
	public void setPubSubComponentClustered(
			PubSubComponentClusteredIfc component) {
		this.pubSubComponent = component;
		// The member JID is the component name at the default host's domain, with no resource.
		setLocalNodeJid(JID.jidInstanceNS(pubSubComponent.getName(), pubSubComponent.
				getDefHostName().getDomain(), null));
	}

	@Override
	public void packetProcessed() {
	}

	@Override
	public boolean sendException(Packet packet, ComponentException ex) {
		return true;
	}

	@Override
	public AbstractNodeConfig wrapNodeConfig(BareJID serviceJid, String nodeName,
																					 AbstractNodeConfig nodeConfig) {
		return nodeConfig;
	}

	@Override
	public NodeSubscriptions wrapNodeSubscriptions(
			telnolor.pubsub.repository.NodeSubscriptions nodeSubscriptions) {
		return new NodeSubscriptions(nodeSubscriptions);
	}

	/**
	 * Callers hold the list's lock; clear and addAll are separate steps, so an unlocked reader
	 * could see the list empty in between.
	 */
	private void sortNodes(List<JID> list) {
		final JID[] array = list.toArray(new JID[list.size()]);
		Arrays.sort(array);
		list.clear();
		list.addAll(Arrays.asList(array));
	}

	/**
	 * Builds the map a cluster command carries. For service pubsub.example.com and node news whose
	 * collection is feeds, it holds service-jid, node=news, userId=news and new-collection=feeds;
	 * with a null node name it holds service-jid and a userId from the counter, such as 1, then 2
	 * on the next call.
	 */
	protected Map<String, String> prepareCommandData(BareJID serviceJid,
																									 String nodeName) {
		Map<String, String> data = new HashMap<>();
		data.put("service-jid", serviceJid.toString());
		if (nodeName != null) {
			data.put(NODE_ATTR, nodeName);
			data.put("userId", nodeName);
			// The owner also forgets the config of the collection that the node's config now names.
			try {
				AbstractNodeConfig nodeConfig = pubSubComponent.getPubSubRepository().getNodeConfig(serviceJid, nodeName);
				if (nodeConfig != null && nodeConfig.getCollection() != null) {
					data.put("new-collection", nodeConfig.getCollection());
				}
			} catch (RepositoryException ex) {
				log.log(Level.SEVERE, null, ex);
			}
		} else {
			data.put("userId", String.valueOf(idCounter.incrementAndGet()));
		}
		return data;
	}

	protected boolean isNodeConfigure(Element pubsub) {
		return nodeConfigureElemNames.contains(pubsub.getName());
	}

	/**
	 * Handles the refresh command on a receiving member, reading the keys that prepareCommandData
	 * writes.
	 */
	protected class NodeConfigRefreshCommand extends CommandListenerAbstract {

		public NodeConfigRefreshCommand() {
			super(NODE_CONFIG_REFRESH_CMD);
		}

		@Override
		public void executeCommand(JID fromNode, Set<JID> visitedNodes,
															 Map<String, String> data, Queue<Element> results) throws
				ClusterCommandException {
			JID serviceJid = JID.jidInstanceNS(data.get("service-jid"));
			String nodeName = data.get(NODE_ATTR);
			String new_collection = data.get("new-collection");
			// A node name means one node's config changed; without one, only the root node list is
			// refreshed.
			if (nodeName != null) {
				pubSubComponent.getPubSubRepository().refreshNodeConfig(serviceJid.
						getBareJID(), nodeName, new_collection);
			} else {
				pubSubComponent.getPubSubRepository().refreshRootNodeList(serviceJid.
						getBareJID());
			}
		}
	}
}
