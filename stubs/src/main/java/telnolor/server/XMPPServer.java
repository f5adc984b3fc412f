// Stand-in for the server's main class: the launcher, which runs a cluster of pubsub members in one JVM and feeds them stanzas from standard input.
package telnolor.server;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.felix.framework.Felix;
import org.osgi.framework.Constants;
import org.osgi.framework.launch.Framework;

import telnolor.cluster.api.ClusteredComponentIfc;
import telnolor.cluster.api.InProcessClusterController;
import telnolor.osgi.ModulesManager;
import telnolor.osgi.ModulesManagerImpl;
import telnolor.pubsub.PubSubComponent;
import telnolor.pubsub.repository.InMemoryPubSubDAO;
import telnolor.xml.Element;
import telnolor.xmpp.JID;

/**
 * Usage: XMPPServer [--bundle JAR] [key=value ...] member...
 * <p>
 * Each line of standard input is "member stanza", "- member" (it leaves) or "+ member" (it comes
 * back). After each line it prints what each member processed and sent and the cluster commands
 * that passed.
 */
public class XMPPServer {

	private static final String COMPONENT_CLASS = "telnolor.pubsub.cluster.PubSubComponentClustered";
	/**
	 * The server's packages, which a bundle imports from the framework.
	 */
	private static final String HOST_PACKAGES = "telnolor.cluster.api,telnolor.component2,"
			+ "telnolor.component2.exceptions,telnolor.conf,telnolor.licence,telnolor.osgi,telnolor.pubsub,"
			+ "telnolor.pubsub.exceptions,telnolor.pubsub.modules,telnolor.pubsub.repository,"
			+ "telnolor.pubsub.repository.cached,telnolor.pubsub.repository.stateless,telnolor.server,telnolor.sys,"
			+ "telnolor.util,telnolor.xml,telnolor.xmpp";
	private static boolean osgi = false;
	private static String defHostName = "localhost";
	private final Map<String, PubSubComponent> members = new LinkedHashMap<>();
	private InProcessClusterController cluster;

	public static boolean isOSGi() {
		return osgi;
	}

	/**
	 * The host name of the member being made.
	 */
	public static String getDefHostName() {
		return defHostName;
	}

	/**
	 * Makes one member for each host name, as the server makes its pubsub component, and connects
	 * each to the others. They share one database unless the settings give one.
	 */
	public XMPPServer(List<String> hostNames, Map<String, Object> settings) throws Exception {
		InMemoryPubSubDAO dao = new InMemoryPubSubDAO();
		for (String host : hostNames) {
			defHostName = host;
			PubSubComponent component = (PubSubComponent) ModulesManagerImpl.getInstance().forName(COMPONENT_CLASS).
					getDeclaredConstructor().newInstance();
			component.setName("pubsub");
			Map<String, Object> props = component.getDefaults(new HashMap<>());
			props.put(PubSubComponent.PUBSUB_DAO_KEY, dao);
			props.putAll(settings);
			component.setProperties(props);
			cluster = new InProcessClusterController(host, cluster);
			((ClusteredComponentIfc) component).setClusterController(cluster);
			members.put(host, component);
		}
		hostNames.forEach(host -> changeMembership(host, true));
	}

	public PubSubComponent getMember(String host) {
		return members.get(host);
	}

	public InProcessClusterController getCluster() {
		return cluster;
	}

	private void changeMembership(String host, boolean connected) {
		members.forEach((other, component) -> {
			if (!other.equals(host)) {
				if (connected) {
					((ClusteredComponentIfc) component).nodeConnected(host);
				} else {
					((ClusteredComponentIfc) component).nodeDisconnected(host);
				}
			}
		});
	}

	/**
	 * Takes one input line, a stanza coming from a client of the member through its session
	 * manager, and gives what to print.
	 */
	public String line(String line) {
		String[] parts = line.trim().split("\\s+", 2);
		try {
			if (parts[0].equals("-") || parts[0].equals("+")) {
				changeMembership(parts[1], parts[0].equals("+"));
			} else if (!members.containsKey(parts[0]) || parts.length < 2) {
				return "error: expected <member> <stanza>, - <member> or + <member>\n";
			} else {
				Packet packet = Packet.packetInstance(Element.parse(parts[1]));
				packet.setPacketFrom(JID.jidInstanceNS("sess-man", parts[0], null));
				packet.setPermissions(Permissions.AUTH);
				members.get(parts[0]).processPacket(packet);
			}
		} catch (Exception e) {
			return "error: " + e + "\n" + report();
		}
		return report();
	}

	/**
	 * What each member processed and sent and the commands that passed, since the last report.
	 */
	public String report() {
		StringBuilder out = new StringBuilder();
		members.forEach((host, component) -> {
			drain(component.getProcessedPackets()).forEach(p -> out.append(host).append(" processed").append(p.
					getPacketFrom() == null ? "" : " from " + p.getPacketFrom()).append(": ").append(p).append('\n'));
			drain(component.getSentPackets()).forEach(p -> out.append(host).append(" sent: ").append(p).append('\n'));
		});
		drain(cluster.getPassed()).forEach(c -> out.append("cluster ").append(c.from()).append(" -> ").append(c.to()).
				append(": ").append(c.name()).append(c.data() == null ? "" : " " + c.data()).append('\n'));
		return out.toString();
	}

	private static <T> List<T> drain(List<T> list) {
		List<T> taken = new ArrayList<>(list);
		list.subList(0, taken.size()).clear();
		return taken;
	}

	/**
	 * Waits for the members' pending timer tasks.
	 */
	public void stop() throws InterruptedException {
		for (PubSubComponent component : members.values()) {
			component.stop();
		}
	}

	public static void main(String[] args) throws Exception {
		Map<String, Object> settings = new HashMap<>();
		List<String> hostNames = new ArrayList<>();
		Framework felix = null;
		for (int i = 0; i < args.length; i++) {
			if (args[i].equals("--bundle")) {
				felix = startBundle(args[++i]);
			} else if (args[i].contains("=")) {
				String[] setting = args[i].split("=", 2);
				settings.put(setting[0], setting[1].matches("-?\\d+") ? (Object) Long.valueOf(setting[1]) : setting[1].
						matches("true|false") ? (Object) Boolean.valueOf(setting[1]) : setting[1]);
			} else {
				hostNames.add(args[i]);
			}
		}
		XMPPServer server = new XMPPServer(hostNames, settings);
		server.members.forEach((host, component) -> System.out.println(host + " started: " + component.
				getComponentInfo() + ", " + component.getDiscoDescription()));
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		for (String line; (line = in.readLine()) != null; ) {
			if (!line.isBlank()) {
				System.out.print("> " + line + "\n" + server.line(line));
			}
		}
		System.out.println("> end of input: pending timer tasks");
		server.stop();
		System.out.print(server.report());
		if (felix != null) {
			felix.stop();
			felix.waitForStop(0);
		}
	}

	/**
	 * Starts the framework with the modules manager as its service, and the jar as a bundle in it.
	 */
	private static Framework startBundle(String jar) throws Exception {
		Map<String, String> config = new HashMap<>();
		config.put(Constants.FRAMEWORK_SYSTEMPACKAGES_EXTRA, HOST_PACKAGES);
		config.put(Constants.FRAMEWORK_STORAGE, new File(System.getProperty("java.io.tmpdir"), "telnolor-felix").getPath());
		config.put(Constants.FRAMEWORK_STORAGE_CLEAN, Constants.FRAMEWORK_STORAGE_CLEAN_ONFIRSTINIT);
		Framework felix = new Felix(config);
		felix.start();
		felix.getBundleContext().registerService(ModulesManager.class.getName(), ModulesManagerImpl.getInstance(), null);
		felix.getBundleContext().installBundle(new File(jar).toURI().toString()).start();
		osgi = true;
		return felix;
	}
}
