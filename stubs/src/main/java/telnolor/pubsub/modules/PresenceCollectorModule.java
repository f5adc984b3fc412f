// Stand-in for the server's presence collector: counts who is available to the pubsub service.
package telnolor.pubsub.modules;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import telnolor.component2.PacketWriter;
import telnolor.pubsub.PubSubConfig;
import telnolor.server.Packet;
import telnolor.xmpp.JID;
import telnolor.xmpp.StanzaType;

public class PresenceCollectorModule {

	private final Set<JID> available = ConcurrentHashMap.newKeySet();

	public PresenceCollectorModule(PubSubConfig config, PacketWriter packetWriter, CapsModule capsModule) {
	}

	/**
	 * An available presence counts its sender when isAvailableLocally says so; an unavailable one
	 * takes the sender out.
	 */
	public void process(Packet presence) {
		JID jid = presence.getStanzaFrom();
		if (presence.getType() == StanzaType.unavailable) {
			available.remove(jid);
		} else if (presence.getType() == null && isAvailableLocally(jid)) {
			available.add(jid);
		}
	}

	public boolean isJidAvailable(JID jid) {
		return available.contains(jid);
	}

	protected boolean isAvailableLocally(JID jid) {
		return true;
	}
}
