/*
 * Presence collector that asks the clustering strategy, rather than its own local data, whether a
 * user is available on this node.
 */
package telnolor.pubsub.cluster.modules;

import telnolor.component2.PacketWriter;
import telnolor.pubsub.PubSubConfig;
import telnolor.pubsub.cluster.StrategyIfc;
import telnolor.pubsub.modules.CapsModule;
import telnolor.pubsub.modules.PresenceCollectorModule;
import telnolor.xmpp.JID;

public class PresenceCollectorModuleClustered extends PresenceCollectorModule {

	/**
	 * The component's init sets this, and isAvailableLocally dereferences it, so setStrategy must
	 * run first.
	 */
	private StrategyIfc strategy;
	
	public PresenceCollectorModuleClustered(PubSubConfig config, PacketWriter packetWriter, CapsModule capsModule) {
		super(config, packetWriter, capsModule);
	}
	
	public void setStrategy(StrategyIfc strategy) {
		this.strategy = strategy;
	}
	
	@Override
	protected boolean isAvailableLocally(JID jid) {
		return this.strategy.isOnlineLocally(jid);
	}

}
