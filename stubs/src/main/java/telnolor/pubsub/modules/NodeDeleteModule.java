// Stand-in for the server's node-delete module: deletes a node and tells its handlers.
package telnolor.pubsub.modules;

import java.util.concurrent.CopyOnWriteArrayList;

import telnolor.pubsub.PubSubConfig;
import telnolor.pubsub.repository.RepositoryException;
import telnolor.pubsub.repository.cached.CachedPubSubRepository;
import telnolor.server.Packet;
import telnolor.xmpp.BareJID;

public class NodeDeleteModule {

	public interface NodeDeleteHandler {

		void onNodeDeleted(Packet packet, String nodeName);
	}

	private final PubSubConfig config;
	private final CopyOnWriteArrayList<NodeDeleteHandler> handlers = new CopyOnWriteArrayList<>();

	public NodeDeleteModule(PubSubConfig config) {
		this.config = config;
	}

	public void addNodeDeleteHandler(NodeDeleteHandler handler) {
		handlers.addIfAbsent(handler);
	}

	public void delete(Packet packet, BareJID serviceJid, String nodeName) throws RepositoryException {
		CachedPubSubRepository repository = config.getPubSubRepository();
		repository.deleteNode(serviceJid, nodeName);
		repository.removeFromRootCollection(serviceJid, nodeName);
		for (NodeDeleteHandler handler : handlers) {
			handler.onNodeDeleted(packet, nodeName);
		}
	}
}
