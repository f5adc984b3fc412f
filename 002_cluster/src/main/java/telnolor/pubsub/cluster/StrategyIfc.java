package telnolor.pubsub.cluster;

import java.util.List;

import telnolor.cluster.api.ClusterControllerIfc;
import telnolor.server.Packet;
import telnolor.xmpp.BareJID;
import telnolor.xmpp.JID;

/**
 * Decides which cluster member handles a packet or a pubsub node. All members must give the same
 * answer for the same membership.
 */
public interface StrategyIfc {

	/**
	 * The result may include the local member. A list with more than one entry must be mutable,
	 * because the component removes the local JID from it.
	 */
	public List<JID> getNodesForPacket( Packet packet );

	public List<JID> getAllNodes();

	/**
	 * Method returns local node jid
	 *
	 * @return jid of the local cluster node
	 */
	public JID getLocalNodeJid();

	/**
	 * Method indicates if we are asking for "local" node.
	 * If result is true it means that node is "our" local node and storage of the data is correct.
	 * @param serviceJid
	 * @param nodeName
	 * @return <code>true</code> if the node is handled by the local cluster node
	 */
	public boolean isLocalNode(BareJID serviceJid, String nodeName);

	public void nodeConnected( JID jid );

	public void nodeDisconnected( JID jid );

	public void setClusterController( ClusterControllerIfc clusterController );

	public void setPubSubComponentClustered( PubSubComponentClustered component );

}
