/*
 * Defines a cluster distribution strategy for the clustered pub-sub component. It picks the
 * cluster nodes that handle each packet, tracks nodes joining and leaving, and filters outgoing
 * packets and error replies. It also wraps node configuration and subscriptions for the cached
 * repository.
 */
package telnolor.pubsub.cluster;

import java.util.List;
import java.util.Map;

import telnolor.cluster.api.ClusterControllerIfc;
import telnolor.component2.exceptions.ComponentException;
import telnolor.pubsub.AbstractNodeConfig;
import telnolor.pubsub.PubSubConfig;
import telnolor.pubsub.exceptions.PubSubException;
import telnolor.pubsub.repository.cached.NodeSubscriptions;
import telnolor.server.Packet;
import telnolor.xmpp.BareJID;
import telnolor.xmpp.JID;

public interface StrategyIfc {

	/**
	 * Returning true makes the component drop the outgoing packet.
	 */
	boolean filterOutPacket(Packet packet);
	
	/**
	 * The list may contain the local node JID, which the component removes from the list when
	 * other nodes are also listed.
	 */
	List<JID> getNodesForPacket(Packet packet) throws PubSubException;
	
	List<JID> getAllNodes();
	
	JID getLocalNodeJid();
	
	boolean isLocalNode(BareJID serviceJid, String nodeName);
	
	void nodeConfigurationChanged(BareJID serviceJid, String nodeName);
	
	void nodeConnected(JID jid);
	
	void nodeDisconnected(JID jid);
	
	/**
	 * Called after each packet the component handles locally.
	 */
	void packetProcessed();
	
	void setClusterController(ClusterControllerIfc clusterController);
	
	void setConfig(PubSubConfig config);
	
	void setProperties(Map<String, Object> params);
	
	void setPubSubComponentClustered(PubSubComponentClusteredIfc pubSubComponent);
	
	/**
	 * Returning true lets the component send the error reply.
	 */
	boolean sendException(Packet p, ComponentException e);
	
	AbstractNodeConfig wrapNodeConfig(BareJID serviceJid, String nodeName, AbstractNodeConfig config);
	
	NodeSubscriptions wrapNodeSubscriptions(telnolor.pubsub.repository.NodeSubscriptions subscriptions);
	
	boolean isOnlineLocally(JID jid);
}
