package telnolor.pubsub.cluster;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import telnolor.cluster.api.ClusterCommandException;
import telnolor.cluster.api.ClusterControllerIfc;
import telnolor.cluster.api.CommandListenerAbstract;
import telnolor.pubsub.AbstractNodeConfig;
import telnolor.pubsub.modules.NodeConfigModule;
import telnolor.pubsub.modules.NodeDeleteModule;
import telnolor.pubsub.repository.RepositoryException;
import telnolor.server.Packet;
import telnolor.xml.Element;
import telnolor.xmpp.BareJID;
import telnolor.xmpp.JID;

/**
 * Partitions pubsub nodes across cluster members by hashing over the sorted list of connected
 * members. Every member computes the same owner as long as they share the same membership.
 */
public class PartitionedStrategy
		implements StrategyIfc,
		NodeConfigModule.NodeConfigurationChangedHandler,
		NodeDeleteModule.NodeDeleteHandler {

	private static final Logger log = Logger.getLogger( PartitionedStrategy.class.getCanonicalName() );

	private static final String NODE = "node";

	private static final String REFRESH_CMD = "node-config-refresh-pubsub-cmd";

	private static final String[] IQ_PUBSUB_PATH = new String[] { "iq", "pubsub" };

	private final Set<String> excludedElementNames = new HashSet<String>();

	private NodeConfigRefreshListener refreshListener = new NodeConfigRefreshListener();

	/**
	 * List of connected JIDs for sending refresh command, this list is sorted
	 */
	private CopyOnWriteArrayList<JID> connectedNodes = new CopyOnWriteArrayList<JID>();

	private ClusterControllerIfc clusterController;

	private JID localNodeJid;

	private PubSubComponentClustered pubSubComponent;

	public PartitionedStrategy() {
		excludedElementNames.add( "create" );
		excludedElementNames.add( "configure" );
		excludedElementNames.add( "default" );
		excludedElementNames.add( "delete" );
	}

	/**
	 * Add new node and sort nodes
	 *
	 * @param from
	 */
	@Override
	public void nodeConnected( final JID from ) {
		// Adding and sorting under one lock keeps concurrent connects from interleaving the clear
		// and re-add done in sortJids.
		synchronized ( this.connectedNodes ) {
			// Only a newly added JID triggers a re-sort; a duplicate leaves the list unchanged.
			if ( connectedNodes.addIfAbsent( from ) ) {
				sortJids( connectedNodes );
			}
		}
	}

	/**
	 * Remove node on disconnect
	 *
	 * @param from
	 */
	@Override
	public void nodeDisconnected( final JID from ) {
		synchronized ( this.connectedNodes ) {
			this.connectedNodes.remove( from );
		}
	}

	@Override
	public void onConfigurationChanged( final Packet packet, final String nodeName ) {
		sendRefreshCommand( packet.getStanzaTo(), nodeName );
	}

	@Override
	public void onNodeDeleted( final Packet packet, final String nodeName ) {
		sendRefreshCommand( packet.getStanzaTo(), nodeName );
	}

	/**
	 * Method returns connected nodes
	 *
	 * @return sorted list of connected cluster nodes
	 */
	@Override
	public List<JID> getAllNodes() {
		return this.connectedNodes;
	}

	@Override
	public JID getLocalNodeJid() {
		return this.localNodeJid;
	}

	/**
	 * Method returns node jid
	 *
	 * @param serviceJid
	 * @return cluster node responsible for the service jid
	 */
	public JID getNodeForServiceJid( final JID serviceJid ) {
		// Routes by service JID alone. At least one node must be connected, otherwise the modulo
		// divides by zero; setLocalNodeJid registers the local member. The list is read under its
		// lock, so a connect or disconnect cannot empty or shrink it between size and get.
		int hash = serviceJid.hashCode();
		synchronized ( this.connectedNodes ) {
			int idx = Math.abs( ( hash ) % this.connectedNodes.size() );
			return this.connectedNodes.get( idx );
		}
	}

	public JID getNodeForServiceNode( final JID serviceJid, final String node ) {
		// Example: a service hash of 1 and a node hash of 2 give 23 * (391 + 1) + 2 = 9018. With 3
		// members, 9018 % 3 = 0, so the first JID in the sorted list owns the node.
		int hash = Math.abs( 23 * ( 17 * 23 + serviceJid.hashCode() ) + ( node.hashCode() ) );
		synchronized ( this.connectedNodes ) {
			int idx = Math.abs( hash % this.connectedNodes.size() );
			return this.connectedNodes.get( idx );
		}
	}

	/**
	 * Method returns nodes where packet or part of it will be forwarded
	 *
	 * @param packet
	 * @return cluster nodes which should process the packet
	 */
	@Override
	public List<JID> getNodesForPacket( final Packet packet ) {
		// Presence goes to every member as a fresh copy, because processPacket removes the local
		// JID from the returned list. It is copied under the list's lock, never mid re-sort.
		if ( packet.getElemName() == "presence" ) {
			synchronized ( this.connectedNodes ) {
				return new ArrayList<JID>( this.connectedNodes );
			}
		} else if ( packet.getElemName() == "message" ) {
			// Messages are always handled locally.
			return Collections.singletonList( this.localNodeJid );
		} else if ( packet.getElemName() == "iq" ) {
			JID serviceJid = packet.getStanzaTo();
			List<Element> pubsubChildren = packet.getElemChildrenStaticStr( IQ_PUBSUB_PATH );
			Element pubsubElem = ( pubsubChildren != null && !pubsubChildren.isEmpty() ) ? pubsubChildren.get( 0 ) : null;
			String node = ( pubsubElem != null ) ? pubsubElem.getAttributeStaticStr( NODE ) : null;

			// A request is routed by service JID only when its first pubsub child is create,
			// configure, default or delete, or when it carries no node attribute.
			if ( node != null && pubsubElem != null && !this.isExcludedElement( pubsubElem ) ) {
				return Collections.singletonList( this.getNodeForServiceNode( serviceJid, node ) );
			} else {
				return Collections.singletonList( this.getNodeForServiceJid( serviceJid ) );
			}
		} else {
			log.log( Level.SEVERE, "received unknown packet = {0}", packet );
			return null;
		}
	}

	@Override
	public boolean isLocalNode( final BareJID serviceJid, final String node ) {
		// Must use the same hash as iq routing for node requests, so that a node is read from the
		// shared cache only on its owner.
		return this.localNodeJid.equals( this.getNodeForServiceNode( JID.jidInstance( serviceJid ), node ) );
	}

	@Override
	public void setClusterController( final ClusterControllerIfc cl_controller ) {
		// The listener is removed from any previous controller so refresh commands are not
		// registered twice.
		if ( clusterController != null ) {
			clusterController.removeCommandListener( this.refreshListener );
		}
		this.clusterController = cl_controller;
		this.clusterController.setCommandListener( this.refreshListener );
	}

	@Override
	public void setPubSubComponentClustered( final PubSubComponentClustered pubSubComponent ) {
		this.pubSubComponent = pubSubComponent;
		// Registers the local member in connectedNodes, so routing has at least this entry until
		// it is disconnected.
		this.setLocalNodeJid( JID.jidInstance( pubSubComponent.getDefHostName() ) );
	}

	/**
	 * Sets local node jid and registers it as a connected node
	 *
	 * @param localNodeJid
	 */
	protected void setLocalNodeJid( final JID localNodeJid ) {
		this.localNodeJid = localNodeJid;
		this.nodeConnected( localNodeJid );
	}

	/**
	 * Send the refresh command to the cluster node responsible for the changed pubsub node
	 */
	private void sendRefreshCommand( final JID service, final String nodeName ) {
		Map<String, String> data = new HashMap<String, String>();
		data.put( "service-jid", service.toString() );
		data.put( NODE, nodeName );
		try {
			AbstractNodeConfig nodeConfig = this.pubSubComponent.getPubSubRepository().getNodeConfig( service.getBareJID(), nodeName );
			if ( nodeConfig != null ) {
				String newCollection = nodeConfig.getCollection();
				if ( newCollection != null )
					data.put( "new-collection", newCollection );
			}
		} catch (RepositoryException ex) {
			log.log( Level.SEVERE, null, ex );
		}
		// Only the owner of the pubsub node receives the refresh. new-collection is left out when
		// the config is not found or has no collection.
		JID recp = this.getNodeForServiceNode( service, nodeName );
		this.clusterController.sendToNodes( REFRESH_CMD, data, this.localNodeJid, new JID[] { recp } );
	}

	/**
	 * Method sorts collection of Jids
	 *
	 * @param jids
	 */
	private void sortJids( final List<JID> jids ) {
		JID[] array = jids.toArray( new JID[jids.size()] );
		Arrays.sort( array );
		jids.clear();
		jids.addAll( Arrays.asList( array ) );
	}

	private boolean isExcludedElement( final Element pubsubElement ) {
		return this.excludedElementNames.contains( pubsubElement.getName() );
	}

	private class NodeConfigRefreshListener
			extends CommandListenerAbstract {

		public NodeConfigRefreshListener() {
			super( REFRESH_CMD );
		}

		@Override
		public void executeCommand( final JID fromNode, final Set<JID> visitedNodes, final Map<String, String> data, final Queue<Element> results )
				throws ClusterCommandException {
			// refresh cached configuration of the changed node
			JID jid = JID.jidInstanceNS( data.get( "service-jid" ) );
			String nodeName = data.get( NODE );
			String newCollection = data.get( "new-collection" );
			pubSubComponent.getPubSubRepository().refreshNodeConfig( jid.getBareJID(), nodeName, newCollection );
		}
	}
}
