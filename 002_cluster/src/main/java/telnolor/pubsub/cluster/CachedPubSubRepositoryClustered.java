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

/**
 * Cache that keeps nodes owned by this cluster member in the shared cache. Every other node is
 * loaded straight from the DAO into a per-thread map, which lives until clearRemoteNodes is
 * called.
 */
public class CachedPubSubRepositoryClustered
		extends CachedPubSubRepository<Long> {

	private static final Logger log = Logger.getLogger( CachedPubSubRepositoryClustered.class.getCanonicalName() );

	/**
	 * All remotely available nodes from single processing
	 */
	private ThreadLocal<Map<String,Node>> remoteNodes = new ThreadLocal<Map<String,Node>>();

	private StrategyIfc strategy;

	public CachedPubSubRepositoryClustered( final PubSubDAO directRepository, final Integer maxCacheSize, final StrategyIfc strategy ) {
		super(directRepository, maxCacheSize);
		this.strategy = strategy;
	}

	public void refreshNodeConfig( BareJID serviceJid, String nodeName, String newCollection ) {

		// A RepositoryException is only logged, and the refresh steps after the failing one are
		// skipped.
		try {
			// refresh correct node config
			this.forgetConfiguration(serviceJid, nodeName);

			// because of root collection changes we have to refresh all root
			// collections..
			// (a null set means nothing is held for this service)
			Set<String> rootCollection = getRootCollectionSet(serviceJid);
			if (rootCollection != null)
				rootCollection.clear();

			// refresh information about collection if present
			if (newCollection != null)
				this.forgetConfiguration(serviceJid, newCollection);

			// find old collection for node and refresh its existence
			String oldCollection = null;
			HashSet<String> allChildren = new HashSet<String>();
			// If several collections list the node as a child, the last one visited wins.
			for ( Map.Entry<String, Node> entry : this.nodes.entrySet() ) {
				AbstractNodeConfig nodeConfig = entry.getValue().getNodeConfig();
				if (nodeConfig.isCollectionSet()) {
					// only the children of the current collection are checked
					allChildren.clear();
					String[] children = nodeConfig.getChildren();
					if (children != null) {
						allChildren.addAll( Arrays.asList(children) );
					}

					if (allChildren.contains(nodeName)) {
						oldCollection = nodeConfig.getNodeName();
					}
				}
			}

			// The old collection is skipped when it equals the new one, because that one was
			// already forgotten above.
			if ((oldCollection != null) && (!oldCollection.equals(newCollection))) {
				this.forgetConfiguration(serviceJid, oldCollection);
			}
		} catch (RepositoryException ex) {
			Logger.getLogger(CachedPubSubRepositoryClustered.class.getName()).log(Level.SEVERE, null, ex);
		}
	}

	@Override
	protected Node getNode( final BareJID serviceJid, final String nodeName ) throws RepositoryException {
		String key = createKey( serviceJid, nodeName );
		if ( this.isLocalNode( serviceJid, nodeName ) ) {
			return super.getNode( serviceJid, nodeName );
		} else {
			Node node = null;
			// Each thread gets its own map, so remote nodes loaded while handling one request are
			// not seen by other threads.
			Map<String, Node> remote = this.remoteNodes.get();
			if ( remote == null ) {
				remote = new HashMap<String, Node>();
				this.remoteNodes.set( remote );
			}
			node = remote.get( key );
			if ( node == null ) {
				// Node not in cache, load it from database
				Long node_id = dao.getNodeId( serviceJid, nodeName );
				String configurationData = dao.getNodeConfig( serviceJid, node_id );
				AbstractNodeConfig nodeConfig = dao.parseConfig( nodeName, configurationData );

				// A missing node is not put in the map, so later lookups for it go to the DAO
				// again.
				if ( nodeConfig == null ) {
					return null; // Node not found
				}
				NodeAffiliations nodeAffiliations = new NodeAffiliations( dao.getNodeAffiliations( serviceJid, node_id ) );
				NodeSubscriptions nodeSubscriptions = new NodeSubscriptions( dao.getNodeSubscriptions( serviceJid, node_id ) );
				node = new Node( node_id, serviceJid, nodeConfig, nodeAffiliations, nodeSubscriptions );
				remote.put( key, node );
			}
			return node;
		}
	}

	/**
	 * Clear all remote nodes cached by the current thread. This method should be called every time processing of a single request completes.
	 */
	public void clearRemoteNodes() {
		Map<String, Node> remote = this.remoteNodes.get();
		if ( remote != null ) {
			remote.clear();
		}
	}

	/**
	 * Method indicates if we are calling "local" pubsub node. If the result is true, it means that the node is "our" local node and storage of the data is
	 * correct.
	 *
	 * @param serviceJid
	 * @param name
	 * @return <code>true</code> if the node is on local service.
	 */
	protected boolean isLocalNode( final BareJID serviceJid, final String name ) {
		return this.strategy.isLocalNode( serviceJid, name );
	}

}
