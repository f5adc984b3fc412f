// Stand-in for the server's cluster controller: sends named commands to other members.
package telnolor.cluster.api;

import java.util.Map;
import java.util.Set;

import telnolor.xml.Element;
import telnolor.xmpp.JID;

public interface ClusterControllerIfc {

	void sendToNodes(String command, Map<String, String> data, JID fromNode, JID... toNodes);

	void sendToNodes(String command, Map<String, String> data, Element packet, JID fromNode, Set<JID> visitedNodes,
			JID... toNodes);

	void sendToNodes(String command, Element packet, JID fromNode, Set<JID> visitedNodes, JID... toNodes);

	void setCommandListener(CommandListenerAbstract listener);

	void removeCommandListener(CommandListenerAbstract listener);
}
