/*
 * Routes pubsub stanzas across cluster nodes so that requests that publish or manage subscriptions
 * reach every node, while a copy arriving from another node is handled only here.
 * getNodesForPacket picks the target nodes. For a non-get copy it stores the stanza id in a
 * per-thread slot: filterOutPacket reads it to drop the matching result or error, and
 * wrapNodeConfig reads it to switch off item persistence. packetProcessed clears the slot after
 * each packet. Subscriptions used for publishing are cut down to recipients online on this node or
 * hashed to it. Configuration changes are pushed to the other nodes by a cluster command.
 */
package telnolor.pubsub.cluster;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import telnolor.cluster.api.ClusterControllerIfc;
import telnolor.component2.exceptions.ComponentException;
import telnolor.pubsub.AbstractNodeConfig;
import telnolor.pubsub.LeafNodeConfig;
import telnolor.pubsub.exceptions.PubSubException;
import telnolor.pubsub.modules.PublishItemModule;
import telnolor.pubsub.repository.cached.NodeSubscriptions;
import telnolor.pubsub.repository.stateless.UsersSubscription;
import telnolor.server.Packet;
import telnolor.sys.TelnolorRuntime;
import telnolor.util.TimerTask;
import telnolor.xml.Element;
import telnolor.xmpp.Authorization;
import telnolor.xmpp.BareJID;
import telnolor.xmpp.JID;
import telnolor.xmpp.StanzaType;

public class ClusteredNodeStrategy
		extends AbstractStrategy
		implements StrategyIfc {

	private static final Logger log = Logger.getLogger(ClusteredNodeStrategy.class.getCanonicalName());
	/**
	 * Element path under the stanza root, used with findChildStaticStr to find the publish element
	 * of an iq.
	 */
	private static final String[] PUBLISH_PATH = { "iq", "pubsub", "publish" };
	/**
	 * Names of pubsub children that make an iq with a node go to all nodes rather than only the
	 * local one.
	 */
	public static final String[] FORWARD_ELEMENTS = { "publish", "subscribe", "unsubscribe", "options", "default" };

	private final Set<String> forwardElements = new HashSet<String>(Arrays.asList(FORWARD_ELEMENTS));
	private NodeConfigRefreshCommand nodeConfigRefreshCommand = new NodeConfigRefreshCommand();
	/**
	 * Delay in milliseconds (60 000 by default) before a service-wide refresh command is sent;
	 * setProperties may replace it.
	 */
	private long refreshCmdDelay = 60 * 1000L;
	/**
	 * At most one pending service-wide refresh task per service JID; a task removes its own entry
	 * when it runs.
	 */
	private final ConcurrentMap<BareJID, TimerTask> refreshTimers = new ConcurrentHashMap<BareJID, TimerTask>();
	/**
	 * Id of the packet whose result should be filtered out, stored per thread so the filter can
	 * read it - only <tt>iq</tt> results and errors are checked */
	private final ThreadLocal<String> idToFilter = new ThreadLocal<String>();

	@Override
	public boolean filterOutPacket(final Packet packet) {
		if (packet.getElemName() == "iq" && (packet.getType() == StanzaType.result || packet.getType() == StanzaType.error)) {
			final String filteredId = idToFilter.get();
			// Nothing is filtered on a thread where getNodesForPacket stored no id, so ordinary
			// results pass through.
			if (filteredId != null) {
				final String id = packet.getAttributeStaticStr("id");
				// A result without an id never matches, so only the reply to the recorded copy is
				// dropped.
				boolean filtered = id != null && id.equals(filteredId);
				if (log.isLoggable(Level.FINEST)) {
					log.log(Level.FINEST, "filtering result: {0}, idToFilter: {1}, for packet: {2}", new Object[]{filtered, filteredId, packet});
				}
				return filtered;
			}
		}
		return false;
	}

	@Override
	public List<JID> getNodesForPacket(final Packet packet) throws PubSubException {
		if (log.isLoggable(Level.FINEST)) {
			log.log(Level.FINEST, "getting nodes for packet = {0}", packet);
		}
		// Presence sent by the pubsub component itself, which is a copy from another node, stays
		// local; any other presence goes to every node.
		if (packet.getElemName() == "presence") {
			if (log.isLoggable(Level.FINEST)) {
				log.log(Level.FINEST, "getting nodes for presence packet = {0}", pubSubComponent.getName().equals(packet.getPacketFrom().getLocalpart()));
			}
			if (pubSubComponent != null && pubSubComponent.getName().equals(packet.getPacketFrom().getLocalpart())) {
				return Collections.singletonList(getLocalNodeJid());
			} else {
				return getAllNodes();
			}
		} else if (packet.getElemName() == "message") {
			if (log.isLoggable(Level.FINEST)) {
				log.log(Level.FINEST, "getting nodes for message packet = {0}", getLocalNodeJid());
			}
			// Messages are always handled on this node only.
			return Collections.singletonList(getLocalNodeJid());
		} else if (packet.getElemName() == "iq") {
			if (log.isLoggable(Level.FINEST)) {
				log.log(Level.FINEST, "getting nodes for IQ packet = {0}", packet);
			}
			final JID serviceJid = packet.getStanzaTo();
			final List<Element> pubsubChildren = packet.getElemChildrenStaticStr(PUBSUB_PATH);
			// Only the first pubsub child supplies the node name and the configure check, but
			// every child is checked against forwardElements below.
			final Element pubsubElem = (pubsubChildren == null || pubsubChildren.isEmpty()) ? null : pubsubChildren.get(0);

			if (log.isLoggable(Level.FINEST)) {
				log.log(Level.FINEST, "getting nodes for IQ packet, serviceJid: {0}, pubsubChildren: {1}, pubsubElem: {2} ",
						new Object[] { serviceJid, pubsubChildren, pubsubElem });
			}
			if (pubsubElem == null) {
				log.log(Level.FINEST, "return empty element");
				// An iq with no pubsub child is handled locally.
				return Collections.singletonList(getLocalNodeJid());
			}
			final String node = pubsubElem.getAttributeStaticStr("node");
			if (node != null && !isNodeConfigure(pubsubElem)) {
				log.log(Level.FINEST, "in else so  node != null OR !configure");
				boolean isForwardElement = false;
				if (pubsubChildren != null) {
					for (Element ch : pubsubChildren) {
						// The flag is set once any child name is in forwardElements; later
						// children cannot clear it.
						isForwardElement |= forwardElements.contains(ch.getName());
					}
				}
				final Element pubEl = packet.getElement().findChildStaticStr(PUBLISH_PATH);
				final boolean isCopy = pubSubComponent != null && pubSubComponent.getName().equals(packet.getPacketFrom().getLocalpart());
				// A copy from the pubsub component on another cluster node, or a request with no
				// forwarded child, is handled only here. For a copy of non-get type the id is
				// recorded, so its reply is filtered out and wrapNodeConfig turns off item persistence.
				if (isCopy || (pubEl == null && !isForwardElement)) {
					if (packet.getType() != StanzaType.get && isCopy) {
						this.idToFilter.set(packet.getAttributeStaticStr("id"));
					}
					log.log(Level.FINEST, "return local node 179");
					return Collections.singletonList(getLocalNodeJid());
				} else {
					if (log.isLoggable(Level.FINEST)) {
						log.log(Level.FINEST, "Publish packet not from pubusb component");
					}
					// Items without an id get a random UUID before the packet is returned for all
					// nodes, so the id is fixed here once and not chosen again further on.
					final List<Element> items = pubEl != null ? pubEl.getChildren() : null;
					if (items != null) {
						for (Element itemEl : items) {
							if (itemEl.getAttributeStaticStr("id") == null) {
								itemEl.setAttribute("id", UUID.randomUUID().toString());
							}
						}
					}
					// For a persistent PEP request (the target JID has a localpart), the PEP node
					// is created if it is missing before the fan-out. Without a publish module the
					// request fails with internal-server-error.
					if (packet.getStanzaTo().getLocalpart() != null && this.config.isPepPeristent()) {
						if (log.isLoggable(Level.FINEST)) {
							log.log(Level.FINEST, "getting nodes for persistent PEP packet, localpart: {0}, persist: {1}",
									new Object[] { packet.getStanzaTo().getLocalpart(), this.config.isPepPeristent() });
						}
						PublishItemModule publishItemModule = pubSubComponent.getPublishItemModule();
						if (publishItemModule == null) {
							log.log(Level.FINEST, "no pep module!");
							throw new PubSubException( Authorization.INTERNAL_SERVER_ERROR );
						}
						log.log(Level.FINEST, "return module pep");
						publishItemModule.ensurePepNode(packet.getStanzaTo().getBareJID(), node, packet.getStanzaFrom().getBareJID());
					}
					log.log(Level.FINEST, "return all nodees 172");
					return getAllNodes();
				}
			} else {
				log.log(Level.FINEST, "in node == null OR configure");

				// Without a node or when configuring, route by service JID
				final JID jid = getNodeForServiceJid(serviceJid);

				if (log.isLoggable(Level.FINEST)) {
					log.log(Level.FINEST, "getting nodes for configuration packet = {0}", jid);
				}
				log.log(Level.FINEST, "return empty node or config");
				return Collections.singletonList(jid);
			}
		}
		log.log(Level.SEVERE, "received unknown packet = {0}", packet);
		// Stanzas other than presence, message and iq get null after the severe log.
		return null;
	}

	@Override
	public boolean isLocalNode(final BareJID serviceJid, final String nodeName) {
		// Every service node counts as local under this strategy, because publish and subscribe
		// requests reach all nodes.
		return true;
	}
	
	@Override
	public void nodeConfigurationChanged(final BareJID serviceJid, final String nodeName) {
		final List<JID> nodes = getAllNodes();
		// Only the other nodes are notified, because this node already holds the change.
		nodes.remove(getLocalNodeJid());

		if (log.isLoggable(Level.FINEST)) {
			log.log(Level.FINEST, "notifying cluster nodes {0} that node {1} changed configuration", new Object[]{nodes, nodeName});
		}
		// A change without a node name is service-wide: commands are delayed and merged, so a
		// burst of changes for one service sends one command after refreshCmdDelay.
		if (nodeName == null) {
			// The containsKey check avoids building a task in the common case; putIfAbsent below
			// still ensures only one task is scheduled when two threads race.
			if (!refreshTimers.containsKey(serviceJid)) {
				final TimerTask refreshTask = new TimerTask() {
					@Override
					public void run() {
						try {
							final Map<String, String> params = prepareCommandData(serviceJid, nodeName);

							// The node list is the one captured when the task was created, not the
							// cluster membership at send time.
							cl_controller.sendToNodes(NODE_CONFIG_REFRESH_CMD, params, getLocalNodeJid(),
									nodes.toArray(new JID[nodes.size()]));
						} finally {
							// remove(key, this) deletes only this task's entry, so a change
							// arriving after this point schedules a fresh task.
							refreshTimers.remove(serviceJid, this);
						}
					}
				};
				if (refreshTimers.putIfAbsent(serviceJid, refreshTask) == null) {
					pubSubComponent.addTimerTask(refreshTask, refreshCmdDelay);
				}
			}
		} else {
			final Map<String, String> params = prepareCommandData(serviceJid, nodeName);
			// A change to a named node is sent at once without merging.
			cl_controller.sendToNodes(NODE_CONFIG_REFRESH_CMD, params, getLocalNodeJid(), nodes.toArray(new JID[nodes.size()]));
		}
	}

	@Override
	public boolean sendException(final Packet packet, ComponentException e) {
		// For a publish copied from another node's pubsub component, this returns false and skips
		// the parent handling, so the copy does not produce its own error reply.
		if (pubSubComponent.getName().equals(packet.getPacketFrom().getLocalpart()) &&
				packet.getElement().findChildStaticStr(PUBLISH_PATH) != null) {
			return false;
		}

		return super.sendException(packet, e);
	}

	@Override
	public void setClusterController(ClusterControllerIfc cl_controller) {
		if (this.cl_controller != null) {
			// The listener is detached from the previous controller before replacement, so it is
			// never registered with two controllers.
			this.cl_controller.removeCommandListener(nodeConfigRefreshCommand);
		}
		super.setClusterController(cl_controller);
		this.cl_controller.setCommandListener(nodeConfigRefreshCommand);
	}

	@Override
	public void setProperties(final Map<String, Object> props) {
		if (props.containsKey("refresh-cmd-delay")) {
			// The value must be a Long; any other type fails the cast with ClassCastException.
			refreshCmdDelay = (Long) props.get("refresh-cmd-delay");
		}
	}

	private boolean isNodeForJid(BareJID jid) {
		// The bare JID's hash picks one owning node; this node owns the JID only if it is that
		// pick.
		JID headNode = getNodeForHashCode(jid.hashCode());
		return localNodeJid.equals(headNode);
	}

	@Override
	public boolean isOnlineLocally(JID recipientJID) {
		TelnolorRuntime runtime = TelnolorRuntime.getTelnolorRuntime();
		// For a local-domain user who is online somewhere in the cluster, the session decides;
		// otherwise ownership falls back to the JID hash.
		if (pubSubComponent.isLocalDomain(recipientJID.getDomain()) && runtime.isJidOnline(recipientJID)) {
			return runtime.isJidOnlineLocally(recipientJID);
		} else {
			return isNodeForJid(recipientJID.getBareJID());
		}
	}

	@Override
	public AbstractNodeConfig wrapNodeConfig(BareJID serviceJid, String nodeName, AbstractNodeConfig config) {
		// Persistence is disabled only for leaf nodes while a copy id is set on this thread,
		// because the node that sent the copy stores the item.
		if (config instanceof LeafNodeConfig && idToFilter.get() != null) {
			((LeafNodeConfig) config).setValue("pubsub#persist_items", false);
			if (log.isLoggable(Level.FINEST)) {
				log.log(Level.FINEST, "forcing item to ignore persistence setting for node {0}" +
						" as item it will be saved by other cluster node", nodeName);
			}
		}

		return config;
	}

	@Override
	public NodeSubscriptions wrapNodeSubscriptions(telnolor.pubsub.repository.NodeSubscriptions nodeSubscriptions) {
		return new NodeSubscriptions(nodeSubscriptions) {
			@Override
			public UsersSubscription[] getSubscriptionsForPublish() {
				UsersSubscription[] subscriptions = super.getSubscriptionsForPublish();
				// Null or empty input is returned unchanged.
				if (subscriptions == null || subscriptions.length == 0) {
					return subscriptions;
				}

				TelnolorRuntime runtime = TelnolorRuntime.getTelnolorRuntime();
				List<UsersSubscription> filteredSubscriptions = new ArrayList<UsersSubscription>();
				for (int i = 0; i < subscriptions.length; i++) {
					UsersSubscription sub = subscriptions[i];
					// The same rule as isOnlineLocally is applied per subscriber, so each
					// subscriber is kept by exactly one node: the one holding its session or, if
					// offline or remote, the hash owner.
					if (pubSubComponent.isLocalDomain(sub.getJid().getDomain()) && runtime.isJidOnline(JID.jidInstance(sub.getJid()))) {
						if (runtime.isJidOnlineLocally(sub.getJid())) {
							filteredSubscriptions.add(sub);
						}
					} else {
						if (isNodeForJid(sub.getJid())) {
							filteredSubscriptions.add(sub);
						}
					}
				}
				return filteredSubscriptions.toArray(new UsersSubscription[filteredSubscriptions.size()]);
			}
		};
	}

	@Override
	public void packetProcessed() {
		// The id is cleared before the parent runs, so a later packet on the same pooled thread is
		// not filtered and does not lose persistence.
		this.idToFilter.remove();
		super.packetProcessed();
	}
}
