/*
 * Extends the pub-sub component to run across a cluster, with a pluggable strategy, built from a
 * configured class name, choosing the cluster nodes that must handle each incoming packet.
 * processPacket forwards the packet's element and permissions to the other chosen nodes through
 * the cluster controller under a named command. When the local node is among the chosen nodes, it
 * also handles the packet itself, then clears the repository's remote-node data and tells the
 * strategy. Packets forwarded from other nodes arrive through the inner listener, which rebuilds
 * them and puts them on the component queue. The strategy also filters outgoing packets and error
 * replies, and setProperties must create it before init, setClusterController or packet handling,
 * all of which dereference it.
 */
package telnolor.pubsub.cluster;

import java.util.HashMap;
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
import telnolor.component2.exceptions.ComponentException;
import telnolor.conf.ConfigurationException;
import telnolor.licence.LicenceChecker;
import telnolor.osgi.ModulesManagerImpl;
import telnolor.pubsub.PubSubComponent;
import telnolor.pubsub.cluster.modules.PresenceCollectorModuleClustered;
import telnolor.pubsub.exceptions.PubSubException;
import telnolor.pubsub.modules.CapsModule;
import telnolor.pubsub.modules.PresenceCollectorModule;
import telnolor.pubsub.modules.PublishItemModule;
import telnolor.pubsub.repository.PubSubDAO;
import telnolor.pubsub.repository.cached.CachedPubSubRepository;
import telnolor.server.ComponentInfo;
import telnolor.server.Packet;
import telnolor.server.Permissions;
import telnolor.server.XMPPServer;
import telnolor.util.TelnolorStringprepException;
import telnolor.xml.Element;
import telnolor.xmpp.JID;

public class PubSubComponentClustered extends PubSubComponent implements ClusteredComponentIfc,
		PubSubComponentClusteredIfc {

	private final static Logger log = Logger.getLogger(PubSubComponentClustered.class.getCanonicalName());

	/**
	 * Command name used both when sending with sendToNodes and when constructing the listener, so
	 * the sending and receiving nodes match on it.
	 */
	private static final String FORWARD_COMMAND_NAME = "packet-forward-pubsub-cmd";

	/**
	 * Key in the command data that carries the Permissions enum name, which the receiving node
	 * turns back into the enum with valueOf.
	 */
	private static final String PERM_KEY = "perm";

	private static final String DEFAULT_STRATEGY_CLASS = PartitionedStrategy.class.getCanonicalName();

	private static final String PROP_STRATEGY_CLASS = "pubsub-strategy-class";

	private ForwardedPacketListener commandListener = new ForwardedPacketListener();

	private ClusterControllerIfc clusterController;

	private StrategyIfc strategy;

	private ComponentInfo componentInfo = null;

	private LicenceChecker licenceChecker = LicenceChecker.getLicenceChecker("acs");

	@Override
	protected boolean addOutPacket(Packet packet) {
		// A true result from the strategy drops the packet, and false is returned because nothing
		// was queued.
		if (!strategy.filterOutPacket(packet)) {
			return super.addOutPacket(packet);
		}

		return false;
	}

	@Override
	public PublishItemModule getPublishItemModule() {
		return publishNodeModule;
	}

	public void nodeConnected(String node) {
		// Builds the JID the strategy uses for a cluster node from the component name and the node
		// name, with no resource.
		JID jid = JID.jidInstanceNS(getName(), node, null);
		strategy.nodeConnected(jid);
	}

	public void nodeDisconnected(String node) {
		JID jid = JID.jidInstanceNS(getName(), node, null);
		strategy.nodeDisconnected(jid);
	}

	// ~--- methods
	// --------------------------------------------------------------

	@Override
	public void processPacket(Packet packet) {
		if (log.isLoggable(Level.FINEST))
			log.log(Level.FINEST, "Received packet: {0}", packet);

		try {
			List<JID> nodes = strategy.getNodesForPacket(packet);

			// The result decides both whether the packet is forwarded and whether it is also
			// handled here.
			boolean processLocally = nodes.contains(strategy.getLocalNodeJid());

			if (log.isLoggable(Level.FINEST)) {
				StringBuilder sb = new StringBuilder();

				for (JID node : nodes) {
					if (sb.length() > 0) {
						sb.append(", ");
					}
					sb.append(node.toString());
				}
				log.log(Level.FINEST, "packet, processLocally: {0}, will be processed by nodes: [{1}]", new Object[] {
						processLocally, sb.toString() });
			}

			// Example: with local node A, the list [A] gives local handling only, [A, B] forwards
			// to B and handles on A, and [B] only forwards to B.
			if (processLocally) {
				if (nodes.size() == 1) {
					nodes = null;
				} else {
					// Removes the local node so the packet is not forwarded back to this node.
					nodes.remove(strategy.getLocalNodeJid());
				}
			} 

			if (nodes != null) {
				Map<String, String> params = new HashMap<String, String>();

				if (packet.getPermissions() != null) {
					params.put(PERM_KEY, packet.getPermissions().name());
				}

				// The command's origin is the local node when this node also handles the packet;
				// otherwise it is the packet's own sender.
				clusterController.sendToNodes(FORWARD_COMMAND_NAME, params, packet.getElement(), (processLocally ? strategy.getLocalNodeJid() : packet.getPacketFrom()),
						null, nodes.toArray(new JID[nodes.size()])); 
			}

			// Local handling runs after forwarding, and the repository's remote-node data is
			// cleared after each locally handled packet.
			if (processLocally) {
				super.processPacket(packet);
				getPubSubRepository().clearRemoteNodes();
				strategy.packetProcessed();
			}
		} catch (PubSubException ex) {
			// Error replies still pass through the strategy, which may suppress them.
			sendException(packet, ex);
		}
	}

	@Override
	public ComponentInfo getComponentInfo() {
		componentInfo = super.getComponentInfo();

		// Reports the strategy class, or null when setProperties has not yet created a strategy.
		componentInfo.getComponentData().put("PubSubClusteringStrategy", (strategy != null) ? strategy.getClass() : null);

		return componentInfo;
	}

	// ~--- get methods
	// ----------------------------------------------------------

	@Override
	public Map<String, Object> getDefaults(Map<String, Object> compSettings) {
		Map<String, Object> props = super.getDefaults(compSettings);

		props.put(PROP_STRATEGY_CLASS, DEFAULT_STRATEGY_CLASS);

		return props;
	}

	@Override
	public String getDiscoDescription() {
		return super.getDiscoDescription() + " acs-clustered";
	}

	@Override
	public CachedPubSubRepositoryClustered getPubSubRepository() {
		// The cast holds because createPubSubRepository always builds the clustered repository.
		return (CachedPubSubRepositoryClustered) pubsubRepository;
	}

	// ~--- methods
	// --------------------------------------------------------------

	@Override
	protected void init() {
		// Registers the caps module and the clustered presence collector only when none is
		// registered, then gives the collector the strategy before the parent init runs.
		if (!isRegistered(CapsModule.class)) {
			final CapsModule capsModule = new CapsModule(componentConfig, getWriter());
			this.capsModule = registerModule(capsModule);
		}

		if (!isRegistered(PresenceCollectorModule.class)) {
			PresenceCollectorModuleClustered clusteredPresenceCollector = new PresenceCollectorModuleClustered(componentConfig,
					getWriter(), capsModule);
			presenceCollectorModule = modulesManager.register(PresenceCollectorModule.class, clusteredPresenceCollector, false);
		}

		((PresenceCollectorModuleClustered) presenceCollectorModule).setStrategy(strategy);

		super.init();
	}

	@Override
	protected void sendException(Packet packet, ComponentException e) {
		// The strategy decides whether the error reply is sent at all.
		if (strategy.sendException(packet, e))
			super.sendException(packet, e);
	}

	// ~--- set methods
	// ----------------------------------------------------------

	public void setClusterController(ClusterControllerIfc cl_controller) {
		// Unregisters the listener from any earlier controller so it is not left attached to two
		// controllers.
		if (clusterController != null) {
			clusterController.removeCommandListener(commandListener);
		}

		clusterController = cl_controller;
		clusterController.setCommandListener(commandListener);

		strategy.setClusterController(cl_controller);
	}

	@SuppressWarnings("unchecked")
	@Override
	public void setProperties(Map<String, Object> props) throws ConfigurationException {
		// A strategy is built only when the map holds more than one entry, so a map with zero or
		// one entry keeps the current strategy.
		if (props.size() > 1) {
			String strategyClassName = (String) props.get(PROP_STRATEGY_CLASS);

			try {
				// Resolves the configured class through the modules manager, creates it with its
				// no-argument constructor, then configures it with the properties, the component
				// config and this component.
				Class<? extends StrategyIfc> strategyClass = (Class<? extends StrategyIfc>) ModulesManagerImpl.getInstance().forName(
						strategyClassName);
				strategy = strategyClass.newInstance();
				strategy.setProperties(props);
				strategy.setConfig(componentConfig);
				strategy.setPubSubComponentClustered(this);

				// Covers the case where the cluster controller was set before the strategy
				// existed.
				if (clusterController != null) {
					strategy.setClusterController(clusterController);
				}
			} catch (Exception e) {
				// Under OSGi the severe log is skipped, but the configuration error is thrown in
				// both cases.
				if (!XMPPServer.isOSGi()) {
					log.log(Level.SEVERE, "Cannot instance clustering strategy class: " + strategyClassName, e);
				}
				throw new ConfigurationException("Cannot instance clustering strategy class: " + strategyClassName);
			}
		}

		super.setProperties(props);
	}

	@SuppressWarnings("unchecked")
	@Override
	protected CachedPubSubRepository createPubSubRepository(PubSubDAO pubSubDB) {
		// The repository receives whatever strategy exists when it is created, so it depends on
		// setProperties having run first.
		return new CachedPubSubRepositoryClustered(pubSubDB, maxRepositoryCacheSize, strategy);
	}

	// ~--- inner classes
	// -------------------------------------------------------

	private class ForwardedPacketListener extends CommandListenerAbstract {

		public ForwardedPacketListener() {
			super(FORWARD_COMMAND_NAME);
		}

		@Override
		public void executeCommand(JID fromNode, Set<JID> visitedNodes, Map<String, String> data, Queue<Element> packets)
				throws ClusterCommandException {
			// Each forwarded element is handled on its own, so a failure in one is logged and the
			// loop goes on with the rest.
			for (Element elemPacket : packets) {
				try {
					if (log.isLoggable(Level.FINEST)) {
						log.log(Level.FINEST, "processing forwarded packet = {0}", elemPacket.toString());
					}

					Packet pack = Packet.packetInstance(elemPacket);

					// The rebuilt packet takes the sending cluster node as its from address.
					pack.setPacketFrom(fromNode);

					if (data != null && data.get(PERM_KEY) != null) {
						pack.setPermissions(Permissions.valueOf(data.get(PERM_KEY)));
					}

					// Calls the inherited non-blocking add, which returns false when the packet
					// could not be queued, and the packet is then dropped with only a log entry.
					if (!PubSubComponentClustered.super.addPacketNB(pack)) {
						log.log(Level.FINE, "forwarded packet dropped due to component queue overflow = {0}", elemPacket.toString());
					} else {
						if (log.isLoggable(Level.FINEST)) {
							log.log(Level.FINEST, "forwarded packet added to processing queue of component = {0}", elemPacket.toString());
						}
					}
				} catch (TelnolorStringprepException ex) {
					log.log(Level.FINEST, "Addressing problem, stringprep failed for packet: {0}", elemPacket);
				} catch (Throwable e) {
					log.log(Level.SEVERE, "Exception processing forwarded packet = " + elemPacket.toString(), e);
				}
			}
		}
	}
}
