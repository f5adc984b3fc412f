/*
 * Partitions pubsub work so that each pair of service JID and node name is owned by one cluster
 * node, picked by hashing the pair. getNodesForPacket sends an iq that names a node to that owner,
 * sends node-less or configure requests to the owner of the service JID, and keeps messages and
 * component presence local. isLocalNode uses the same hash, so routing and ownership agree. A
 * configuration change notifies only the owner, and nothing is sent when the owner is this node.
 */
package telnolor.pubsub.cluster;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import telnolor.cluster.api.ClusterControllerIfc;
import telnolor.server.Packet;
import telnolor.util.TimerTask;
import telnolor.xml.Element;
import telnolor.xmpp.BareJID;
import telnolor.xmpp.JID;

public class PartitionedStrategy extends AbstractStrategy implements StrategyIfc {

	private static final Logger log = Logger.getLogger(PartitionedStrategy.class.getCanonicalName());

	/**
	 * Listener registered with the cluster controller; setClusterController moves it from the old
	 * controller to the new one.
	 */
	private NodeConfigRefreshCommand configRefreshCommand = new NodeConfigRefreshCommand();
	private long refreshCmdDelay = 60 * 1000L;
	/**
	 * One pending service-wide refresh task per service JID, cleared by the task itself.
	 */
	private final ConcurrentMap<BareJID, TimerTask> refreshTimers = new ConcurrentHashMap<BareJID, TimerTask>();

	@Override
	public boolean filterOutPacket(final Packet packet) {
		// Each request goes to a single owner, so there are no duplicate replies to drop.
		return false;
	}

	public JID getNodeForServiceNode(JID serviceJid, String node) {
		// The arithmetic is int and may wrap. Example: service hash 10 and node hash 5 give
		// (391+10)*23+5 = 9228, which is passed to getNodeForHashCode.
		int hash = Math.abs((391 + serviceJid.hashCode()) * 23 + node.hashCode());
		return getNodeForHashCode(hash);
	}

	@Override
	public List<JID> getNodesForPacket(final Packet packet) {
		if (packet.getElemName() == "presence") {
			if (pubSubComponent != null && pubSubComponent.getName().equals(packet.getPacketFrom().getLocalpart())) {
				return Collections.singletonList(getLocalNodeJid());
			} else {
				// Presence not sent by the pubsub component reaches every node, because owners are
				// spread over the cluster.
				return getAllNodes();
			}
		} else if (packet.getElemName() == "message") {
			return Collections.singletonList(getLocalNodeJid());
		} else if (packet.getElemName() == "iq") {
			final JID serviceJid = packet.getStanzaTo();
			final List<Element> pubsubChildren = packet.getElemChildrenStaticStr(PUBSUB_PATH);
			final Element pubsubElem = (pubsubChildren == null || pubsubChildren.isEmpty()) ? null : pubsubChildren.get(0);

			if (pubsubElem == null) {
				return Collections.singletonList(getLocalNodeJid());
			}
			final String node = pubsubElem.getAttributeStaticStr("node");
			if (node != null && !isNodeConfigure(pubsubElem)) {
				// The owner of this service and node handles the request.
				return Collections.singletonList(getNodeForServiceNode(serviceJid, node));
			} else {
				// Without a node or when configuring, route by service JID
				return Collections.singletonList(getNodeForServiceJid(serviceJid));
			}

		}
		log.log(Level.SEVERE, "received unknown packet = {0}", packet);
		return null;
	}

	@Override
	public boolean isLocalNode(BareJID serviceJid, String node) {
		// The same hash as getNodesForPacket, so a node counts as local exactly when requests for
		// it are routed here.
		JID nodeJid = getNodeForServiceNode(JID.jidInstance(serviceJid), node);
		return getLocalNodeJid().equals(nodeJid);
	}

	@Override
	public boolean isOnlineLocally(JID recipientJID) {
		// Each publish runs only on the owning node, so every subscriber is treated as reachable
		// from here.
		return true;
	}

	@Override
	public void setClusterController(ClusterControllerIfc cl_controller) {
		if (this.cl_controller != null) {
			this.cl_controller.removeCommandListener(configRefreshCommand);
		}
		super.setClusterController(cl_controller);
		this.cl_controller.setCommandListener(configRefreshCommand);
	}

	@Override
	public void setProperties(final Map<String, Object> props) {
		if (props.containsKey("refresh-cmd-delay")) {
			refreshCmdDelay = (Long) props.get("refresh-cmd-delay");
		}
	}

	@Override
	public void nodeConfigurationChanged(final BareJID serviceJid, final String nodeName) {
		final JID nodeJid = (nodeName == null) ? getNodeForServiceJid(JID.jidInstance(serviceJid))
				: getNodeForServiceNode(JID.jidInstance(serviceJid), nodeName);
		// When this node owns the changed node or service, no command is needed.
		if (getLocalNodeJid().equals(nodeJid)) {
			return;
		}

		if (log.isLoggable(Level.FINEST)) {
			log.log(Level.FINEST, "notifying cluster node {0} that node {1} changed configuration", new Object[]{nodeJid, nodeName});
		}
		if (nodeName == null) {
			// Service-wide changes are merged per service and sent after refreshCmdDelay;
			// putIfAbsent keeps racing threads to one scheduled task.
			if (!refreshTimers.containsKey(serviceJid)) {
				final TimerTask refreshTask = new TimerTask() {
					@Override
					public void run() {
						try {
							final Map<String, String> params = prepareCommandData(serviceJid, nodeName);

							cl_controller.sendToNodes(NODE_CONFIG_REFRESH_CMD, params, getLocalNodeJid(), new JID[] { nodeJid });
						} finally {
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
			// A change to a named node goes to its owner at once.
			cl_controller.sendToNodes(NODE_CONFIG_REFRESH_CMD, params, getLocalNodeJid(), new JID[] { nodeJid });
		}
	}
}
