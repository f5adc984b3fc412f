// Stand-in for the server's cluster controller: carries commands between the members of one JVM and keeps what passed.
package telnolor.cluster.api;

import java.util.ArrayDeque;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import telnolor.xml.Element;
import telnolor.xmpp.JID;

public class InProcessClusterController implements ClusterControllerIfc {

	private static final Logger log = Logger.getLogger(InProcessClusterController.class.getCanonicalName());

	/**
	 * One command as it passed from one member to another.
	 */
	public record Command(JID from, JID to, String name, Map<String, String> data) {
	}

	private final Map<String, InProcessClusterController> members;
	private final List<Command> passed;
	private final Map<String, CommandListenerAbstract> listeners = new ConcurrentHashMap<>();

	/**
	 * The controller of the member with this host name; it joins the cluster of the peer, or starts
	 * one when the peer is null.
	 */
	public InProcessClusterController(String hostName, InProcessClusterController peer) {
		members = peer == null ? new ConcurrentHashMap<>() : peer.members;
		passed = peer == null ? new CopyOnWriteArrayList<>() : peer.passed;
		members.put(hostName, this);
	}

	/**
	 * The commands that passed in the whole cluster, oldest first.
	 */
	public List<Command> getPassed() {
		return passed;
	}

	@Override
	public void sendToNodes(String command, Map<String, String> data, JID fromNode, JID... toNodes) {
		send(command, data, null, fromNode, toNodes);
	}

	@Override
	public void sendToNodes(String command, Map<String, String> data, Element packet, JID fromNode,
			Set<JID> visitedNodes, JID... toNodes) {
		send(command, data, packet, fromNode, toNodes);
	}

	@Override
	public void sendToNodes(String command, Element packet, JID fromNode, Set<JID> visitedNodes, JID... toNodes) {
		send(command, null, packet, fromNode, toNodes);
	}

	/**
	 * Delivers to the listener of the command on the member whose host name is the target's domain,
	 * with copies of the data and the packet, as if they had crossed the network.
	 */
	private void send(String command, Map<String, String> data, Element packet, JID fromNode, JID[] toNodes) {
		for (JID to : toNodes) {
			passed.add(new Command(fromNode, to, command, data == null ? null : new HashMap<>(data)));
			InProcessClusterController member = members.get(to.getDomain());
			CommandListenerAbstract listener = member == null ? null : member.listeners.get(command);
			if (listener == null) {
				log.log(Level.WARNING, "No listener for {0} on {1}", new Object[]{command, to});
				continue;
			}
			Queue<Element> packets = new ArrayDeque<>();
			if (packet != null) {
				packets.add(Element.parse(packet.toString()));
			}
			try {
				listener.executeCommand(fromNode, new HashSet<>(Collections.singleton(fromNode)),
						data == null ? null : new HashMap<>(data), packets);
			} catch (ClusterCommandException e) {
				log.log(Level.WARNING, "Command " + command + " failed on " + to, e);
			}
		}
	}

	@Override
	public void setCommandListener(CommandListenerAbstract listener) {
		listeners.put(listener.getName(), listener);
	}

	@Override
	public void removeCommandListener(CommandListenerAbstract listener) {
		listeners.remove(listener.getName(), listener);
	}
}
