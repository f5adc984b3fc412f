// Stand-in for the server's node-configuration module: applies a config form and tells its handlers.
package telnolor.pubsub.modules;

import java.util.concurrent.CopyOnWriteArrayList;

import telnolor.pubsub.AbstractNodeConfig;
import telnolor.pubsub.PubSubConfig;
import telnolor.pubsub.repository.RepositoryException;
import telnolor.server.Packet;
import telnolor.xml.Element;
import telnolor.xmpp.BareJID;

public class NodeConfigModule {

	public interface NodeConfigurationChangedHandler {

		void onConfigurationChanged(Packet packet, String nodeName);
	}

	private final PubSubConfig config;
	private final CopyOnWriteArrayList<NodeConfigurationChangedHandler> handlers = new CopyOnWriteArrayList<>();

	public NodeConfigModule(PubSubConfig config) {
		this.config = config;
	}

	public void addNodeConfigurationChangedHandler(NodeConfigurationChangedHandler handler) {
		handlers.addIfAbsent(handler);
	}

	public void configure(Packet packet, BareJID serviceJid, String nodeName, AbstractNodeConfig nodeConfig,
			Element form) throws RepositoryException {
		if (form != null) {
			nodeConfig.apply(form);
		}
		config.getPubSubRepository().update(serviceJid, nodeName, nodeConfig);
		for (NodeConfigurationChangedHandler handler : handlers) {
			handler.onConfigurationChanged(packet, nodeName);
		}
	}
}
