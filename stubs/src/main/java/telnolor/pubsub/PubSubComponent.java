// Stand-in for the server's publish-subscribe component: a plain pubsub service (create, configure, delete, subscribe, publish, presence) that the plug-in extends.
package telnolor.pubsub;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import telnolor.component2.PacketWriter;
import telnolor.component2.exceptions.ComponentException;
import telnolor.conf.ConfigurationException;
import telnolor.pubsub.exceptions.PubSubException;
import telnolor.pubsub.modules.CapsModule;
import telnolor.pubsub.modules.NodeConfigModule;
import telnolor.pubsub.modules.NodeDeleteModule;
import telnolor.pubsub.modules.PresenceCollectorModule;
import telnolor.pubsub.modules.PublishItemModule;
import telnolor.pubsub.repository.InMemoryPubSubDAO;
import telnolor.pubsub.repository.PubSubDAO;
import telnolor.pubsub.repository.RepositoryException;
import telnolor.pubsub.repository.cached.CachedPubSubRepository;
import telnolor.server.ComponentInfo;
import telnolor.server.Packet;
import telnolor.server.XMPPServer;
import telnolor.util.TimerTask;
import telnolor.xml.Element;
import telnolor.xmpp.Authorization;
import telnolor.xmpp.BareJID;
import telnolor.xmpp.StanzaType;

public class PubSubComponent {

	/**
	 * The setting that holds the PubSubDAO object, the database of the cluster.
	 */
	public static final String PUBSUB_DAO_KEY = "pubsub-dao";
	public static final String VIRT_HOSTS_KEY = "virt-hosts";
	private static final String[] PUBSUB_PATH = {"iq", "pubsub"};

	/**
	 * The component's own modules by the type they are registered under.
	 */
	protected static class ComponentModules {

		private final Map<Class<?>, Object> modules = new ConcurrentHashMap<>();

		/**
		 * Unless replace is set, a module registered already under the type stays and is returned.
		 */
		public <T> T register(Class<T> type, T module, boolean replace) {
			Object old = replace ? modules.put(type, module) : modules.putIfAbsent(type, module);
			return replace || old == null ? module : type.cast(old);
		}
	}

	protected final PubSubConfig componentConfig = new PubSubConfig();
	protected final ComponentModules modulesManager = new ComponentModules();
	protected CachedPubSubRepository pubsubRepository;
	protected Integer maxRepositoryCacheSize = 2000;
	protected CapsModule capsModule;
	protected PresenceCollectorModule presenceCollectorModule;
	protected PublishItemModule publishNodeModule;
	protected NodeConfigModule nodeConfigModule;
	protected NodeDeleteModule nodeDeleteModule;
	private final BareJID defHostName = BareJID.bareJIDInstanceNS(XMPPServer.getDefHostName());
	private String name = "pubsub";
	private List<String> vHosts;
	private final List<Packet> processed = new CopyOnWriteArrayList<>();
	private final List<Packet> sent = new CopyOnWriteArrayList<>();
	private final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(r -> {
		Thread thread = new Thread(r, "pubsub-timer");
		thread.setDaemon(true);
		return thread;
	});

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public BareJID getDefHostName() {
		return defHostName;
	}

	public boolean isLocalDomain(String domain) {
		return vHosts.contains(domain);
	}

	public CachedPubSubRepository getPubSubRepository() {
		return pubsubRepository;
	}

	public PresenceCollectorModule getPresenceCollector() {
		return presenceCollectorModule;
	}

	/**
	 * What this member processed, oldest first.
	 */
	public List<Packet> getProcessedPackets() {
		return processed;
	}

	/**
	 * What this member sent out, oldest first.
	 */
	public List<Packet> getSentPackets() {
		return sent;
	}

	public Map<String, Object> getDefaults(Map<String, Object> compSettings) {
		Map<String, Object> props = new HashMap<>();
		props.put("persistent-pep", false);
		props.put(VIRT_HOSTS_KEY, defHostName.getDomain());
		props.put(PUBSUB_DAO_KEY, new InMemoryPubSubDAO());
		return props;
	}

	/**
	 * Reads the settings, builds the repository on the DAO and registers the modules.
	 */
	public void setProperties(Map<String, Object> props) throws ConfigurationException {
		if (props.containsKey("persistent-pep")) {
			componentConfig.setPepPersistent((Boolean) props.get("persistent-pep"));
		}
		if (props.containsKey(VIRT_HOSTS_KEY)) {
			vHosts = Arrays.asList(((String) props.get(VIRT_HOSTS_KEY)).split(","));
		}
		if (props.containsKey(PUBSUB_DAO_KEY)) {
			pubsubRepository = createPubSubRepository((PubSubDAO) props.get(PUBSUB_DAO_KEY));
			componentConfig.setPubSubRepository(pubsubRepository);
		}
		init();
	}

	protected CachedPubSubRepository createPubSubRepository(PubSubDAO pubSubDAO) {
		return new CachedPubSubRepository(pubSubDAO, maxRepositoryCacheSize);
	}

	protected boolean isRegistered(Class<?> type) {
		return modulesManager.modules.containsKey(type);
	}

	@SuppressWarnings("unchecked")
	protected <T> T registerModule(T module) {
		return modulesManager.register((Class<T>) module.getClass(), module, false);
	}

	/**
	 * Registers each module that is not registered yet.
	 */
	protected void init() {
		if (!isRegistered(CapsModule.class)) {
			capsModule = registerModule(new CapsModule(componentConfig, getWriter()));
		}
		if (!isRegistered(PresenceCollectorModule.class)) {
			presenceCollectorModule = registerModule(new PresenceCollectorModule(componentConfig, getWriter(), capsModule));
		}
		if (!isRegistered(PublishItemModule.class)) {
			publishNodeModule = registerModule(new PublishItemModule(componentConfig, getWriter()));
		}
		if (!isRegistered(NodeConfigModule.class)) {
			nodeConfigModule = registerModule(new NodeConfigModule(componentConfig));
		}
		if (!isRegistered(NodeDeleteModule.class)) {
			nodeDeleteModule = registerModule(new NodeDeleteModule(componentConfig));
		}
	}

	protected PacketWriter getWriter() {
		return this::addOutPacket;
	}

	/**
	 * A presence goes to the presence collector. An iq's first pubsub child is the request: create,
	 * configure, delete, subscribe or publish on the node it names, answered with a result.
	 */
	public void processPacket(Packet packet) {
		processed.add(packet);
		try {
			if (packet.getElemName() == "presence") {
				presenceCollectorModule.process(packet);
				return;
			}
			if (packet.getElemName() != "iq" || packet.getType() == StanzaType.result || packet.getType() ==
					StanzaType.error) {
				return;
			}
			List<Element> children = packet.getElemChildrenStaticStr(PUBSUB_PATH);
			Element action = children == null || children.isEmpty() ? null : children.get(0);
			String node = action == null ? null : action.getAttributeStaticStr("node");
			if (node == null) {
				throw new PubSubException(Authorization.BAD_REQUEST);
			}
			BareJID service = packet.getStanzaTo().getBareJID();
			AbstractNodeConfig config = pubsubRepository.getNodeConfig(service, node);
			if (action.getName() == "create") {
				if (config != null) {
					throw new PubSubException(Authorization.CONFLICT);
				}
				pubsubRepository.createNode(service, node, packet.getStanzaFrom().getBareJID(),
						"<x xmlns='jabber:x:data'/>");
				pubsubRepository.addToRootCollection(service, node);
			} else if (config == null) {
				throw new PubSubException(Authorization.ITEM_NOT_FOUND);
			} else if (action.getName() == "configure") {
				nodeConfigModule.configure(packet, service, node, config, action.getChild("x"));
			} else if (action.getName() == "delete") {
				nodeDeleteModule.delete(packet, service, node);
			} else if (action.getName() == "subscribe") {
				pubsubRepository.addSubscription(service, node, packet.getStanzaFrom().getBareJID());
			} else if (action.getName() == "publish") {
				publishNodeModule.publish(service, node, config, action);
			} else {
				throw new PubSubException(Authorization.FEATURE_NOT_IMPLEMENTED);
			}
			addOutPacket(reply(packet, "result", null));
		} catch (PubSubException e) {
			sendException(packet, e);
		} catch (RepositoryException e) {
			sendException(packet, new PubSubException(Authorization.INTERNAL_SERVER_ERROR));
		}
	}

	private Packet reply(Packet packet, String type, Element child) {
		Element elem = new Element(packet.getElemName());
		elem.setAttribute("type", type);
		if (packet.getAttributeStaticStr("id") != null) {
			elem.setAttribute("id", packet.getAttributeStaticStr("id"));
		}
		if (child != null) {
			elem.addChild(child);
		}
		return Packet.packetInstance(elem, packet.getStanzaTo(), packet.getStanzaFrom());
	}

	/**
	 * Sends the error reply.
	 */
	protected void sendException(Packet packet, ComponentException e) {
		Element condition = new Element(e.getErrorCondition().getCondition());
		condition.setAttribute("xmlns", "urn:ietf:params:xml:ns:xmpp-stanzas");
		Element error = new Element("error").addChild(condition);
		error.setAttribute("type", e.getErrorCondition().getErrorType());
		addOutPacket(reply(packet, "error", error));
	}

	/**
	 * Sends the packet out of the component.
	 */
	protected boolean addOutPacket(Packet packet) {
		return sent.add(packet);
	}

	/**
	 * Takes the packet into processing.
	 */
	public boolean addPacketNB(Packet packet) {
		processPacket(packet);
		return true;
	}

	public void addTimerTask(TimerTask task, long delay) {
		timer.schedule(task, delay, TimeUnit.MILLISECONDS);
	}

	/**
	 * Runs the pending timer tasks, then stops the timer.
	 */
	public void stop() throws InterruptedException {
		timer.shutdown();
		timer.awaitTermination(1, TimeUnit.HOURS);
	}

	public ComponentInfo getComponentInfo() {
		return new ComponentInfo(getName());
	}

	public String getDiscoDescription() {
		return "Publish-Subscribe";
	}
}
