/*
 * Routes each incoming pubsub packet across cluster members: the strategy picks the members that
 * should handle it, remote members get the packet element through the cluster controller under a
 * forward command, and the local member processes it through the base component. Forwarded packets
 * arrive in the inner listener, which processes them without routing them again. After each local
 * processing, the clustered repository's per-thread cache of remote nodes is cleared. The strategy
 * is created in the constructor, is handed the cluster controller along with this component, and
 * is registered in init for node configuration and deletion events.
 */
package telnolor.pubsub.cluster;

import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import telnolor.cluster.api.ClusterCommandException;
import telnolor.cluster.api.ClusterControllerIfc;
import telnolor.cluster.api.ClusteredComponentIfc;
import telnolor.cluster.api.CommandListenerAbstract;
import telnolor.licence.LicenceChecker;
import telnolor.pubsub.PubSubComponent;
import telnolor.pubsub.repository.PubSubDAO;
import telnolor.pubsub.repository.cached.CachedPubSubRepository;
import telnolor.server.ComponentInfo;
import telnolor.server.Packet;
import telnolor.util.TelnolorStringprepException;
import telnolor.xml.Element;
import telnolor.xmpp.JID;

public class PubSubComponentClustered
		extends PubSubComponent
		implements ClusteredComponentIfc {

	private static final Logger log = Logger.getLogger( PubSubComponentClustered.class.getCanonicalName() );

	private static final String FORWARD_CMD = "packet-forward-pubsub-cmd";

	private PacketForwardListener forwardListener = new PacketForwardListener();

	private ClusterControllerIfc clusterController;
	private StrategyIfc strategy;

	private ComponentInfo componentInfo = null;

	private LicenceChecker licenceChecker;

	/**
	 * Handing this component to the strategy sets the local member JID from the default host name
	 * and adds it to the connected list, so routing has at least that member.
	 */
	public PubSubComponentClustered() {
		this.strategy = new PartitionedStrategy();
		this.strategy.setPubSubComponentClustered( this );
		this.licenceChecker = LicenceChecker.getLicenceChecker( "acs-pubsub" );
	}

	/**
	 * Note node has been connected
	 *
	 * @param jid
	 */
	@Override
	public void nodeConnected( final String jid ) {
		JID nodeJid = JID.jidInstanceNS( jid );
		this.strategy.nodeConnected( nodeJid );
	}

	/**
	 * Note if node has been disconnected
	 *
	 * @param jid
	 */
	@Override
	public void nodeDisconnected( final String jid ) {
		JID nodeJid = JID.jidInstanceNS( jid );
		this.strategy.nodeDisconnected( nodeJid );
	}

	@Override
	public void processPacket( final Packet packet ) {
		if ( log.isLoggable( Level.FINEST ) ) {
			log.log( Level.FINEST, "Received packet: {0}", packet );
		}
		// For presence the strategy returns a fresh copy of all members, so removing the local JID
		// below leaves the strategy's own list untouched.
		List<JID> nodes = this.strategy.getNodesForPacket( packet );
		boolean processLocally = nodes.contains( this.strategy.getLocalNodeJid() );
		if ( processLocally ) {
			// Message and iq results are singleton lists, which throw on remove, so a one-element
			// list naming this member is dropped instead; for example, an iq hashed to this member
			// is processed here and forwarded nowhere.
			if ( nodes.size() == 1 ) {
				nodes = null;
			} else {
				nodes.remove( this.strategy.getLocalNodeJid() );
			}
		}
		if ( nodes != null ) {
			// The local JID is passed as the sender, and the whole packet element goes to every
			// remaining member.
			this.clusterController.sendToNodes( FORWARD_CMD, packet.getElement(), this.strategy.getLocalNodeJid(), null, nodes.toArray( new JID[nodes.size()] ) );
		}
		if ( processLocally ) {
			super.processPacket( packet );
			// Clearing afterwards stops remote nodes loaded for this request from being reused by
			// the thread's next request.
			this.getPubSubRepository().clearRemoteNodes();
		}
	}

	@Override
	public ComponentInfo getComponentInfo() {
		this.componentInfo = super.getComponentInfo();
		componentInfo.getComponentData().put( "PubSubClusteringStrategy", ( this.strategy != null ) ? this.strategy.getClass() : null );
		return this.componentInfo;
	}

	@Override
	public String getDiscoDescription() {
		return super.getDiscoDescription() + " acs-clustered";
	}

	/**
	 * Returns our clustered version of the repository.
	 * 
	 * @return clustered pubsub repository
	 */
	public CachedPubSubRepositoryClustered getPubSubRepository() {
		// The cast relies on createPubSubRepository below building the clustered repository.
		return (CachedPubSubRepositoryClustered) this.pubsubRepository;
	}

	@Override
	public void setClusterController( final ClusterControllerIfc cl_controller ) {
		// The listener is removed from a replaced controller so it no longer delivers forwarded
		// packets here; the strategy does the same with its own listener.
		if ( this.clusterController != null ) {
			this.clusterController.removeCommandListener( this.forwardListener );
		}
		this.clusterController = cl_controller;
		this.clusterController.setCommandListener( this.forwardListener );
		this.strategy.setClusterController( cl_controller );
	}

	@Override
	protected void init() {
		super.init();
		// The strategy tells the owner of a configured or deleted node to refresh its cache.
		this.nodeConfigModule.addNodeConfigurationChangedHandler( (PartitionedStrategy) this.strategy );
		this.nodeDeleteModule.addNodeDeleteHandler( (PartitionedStrategy) this.strategy );
	}

	@Override
	protected CachedPubSubRepository createPubSubRepository( final PubSubDAO directRepository ) {
		// The repository shares this strategy, so its local-node check matches how packets are
		// routed.
		return new CachedPubSubRepositoryClustered( directRepository, this.maxRepositoryCacheSize, this.strategy );
	}

	private class PacketForwardListener
			extends CommandListenerAbstract {

		public PacketForwardListener() {
			super( FORWARD_CMD );
		}

		@Override
		public void executeCommand( final JID fromNode, final Set<JID> visitedNodes, final Map<String, String> data, final Queue<Element> packets )
				throws ClusterCommandException {
			// Each queued element is one forwarded packet; a stringprep failure skips only that
			// element.
			for ( Element element : packets ) {
				try {
					Packet packet = Packet.packetInstance( element );
					// Calls the superclass directly, bypassing the routing in processPacket above,
					// so a forwarded packet is not forwarded again. The remote nodes it loaded are
					// dropped after it, as in processPacket.
					PubSubComponentClustered.super.processPacket( packet );
					PubSubComponentClustered.this.getPubSubRepository().clearRemoteNodes();
				} catch (TelnolorStringprepException e) {
					log.warning( "Addressing problem, stringprep failed for packet: " + element );
				}

			}
		}

	}
}
