// Stand-in for the server's publish module: stores published items and notifies the node's subscribers.
package telnolor.pubsub.modules;

import java.util.UUID;

import telnolor.component2.PacketWriter;
import telnolor.pubsub.AbstractNodeConfig;
import telnolor.pubsub.PubSubConfig;
import telnolor.pubsub.exceptions.PubSubException;
import telnolor.pubsub.repository.RepositoryException;
import telnolor.pubsub.repository.cached.CachedPubSubRepository;
import telnolor.pubsub.repository.stateless.UsersSubscription;
import telnolor.server.Packet;
import telnolor.xml.Element;
import telnolor.xmpp.Authorization;
import telnolor.xmpp.BareJID;
import telnolor.xmpp.JID;

public class PublishItemModule {

	private final PubSubConfig config;
	private final PacketWriter packetWriter;

	public PublishItemModule(PubSubConfig config, PacketWriter packetWriter) {
		this.config = config;
		this.packetWriter = packetWriter;
	}

	/**
	 * Creates the PEP node of the user with default config unless it exists.
	 */
	public void ensurePepNode(BareJID toJid, String nodeName, BareJID ownerJid) throws PubSubException {
		try {
			CachedPubSubRepository repository = config.getPubSubRepository();
			if (repository.getNodeConfig(toJid, nodeName) == null) {
				repository.createNode(toJid, nodeName, ownerJid, "<x xmlns='jabber:x:data'/>");
				repository.addToRootCollection(toJid, nodeName);
			}
		} catch (RepositoryException e) {
			throw new PubSubException(Authorization.INTERNAL_SERVER_ERROR);
		}
	}

	/**
	 * Stores the items when the given config persists them, then sends each of the node's
	 * subscriptions for publish an event message.
	 */
	public void publish(BareJID serviceJid, String nodeName, AbstractNodeConfig nodeConfig, Element publish) throws
			RepositoryException {
		CachedPubSubRepository repository = config.getPubSubRepository();
		Element items = new Element("items");
		items.setAttribute("node", nodeName);
		for (Element item : publish.getChildren()) {
			if (item.getAttributeStaticStr("id") == null) {
				item.setAttribute("id", UUID.randomUUID().toString());
			}
			if (nodeConfig.isPersistItems()) {
				repository.addItem(serviceJid, nodeName, item.getAttributeStaticStr("id"), item);
			}
			items.addChild(item);
		}
		Element event = new Element("event").addChild(items);
		event.setAttribute("xmlns", "http://jabber.org/protocol/pubsub#event");
		for (UsersSubscription subscription : repository.getNodeSubscriptions(serviceJid, nodeName).
				getSubscriptionsForPublish()) {
			packetWriter.write(Packet.packetInstance(new Element("message").addChild(event), JID.jidInstance(serviceJid),
					JID.jidInstance(subscription.getJid())));
		}
	}
}
