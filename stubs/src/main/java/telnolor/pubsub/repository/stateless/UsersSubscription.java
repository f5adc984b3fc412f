// Stand-in for the server's subscription of one user to a node.
package telnolor.pubsub.repository.stateless;

import telnolor.xmpp.BareJID;

public class UsersSubscription {

	private final BareJID jid;

	public UsersSubscription(BareJID jid) {
		this.jid = jid;
	}

	public BareJID getJid() {
		return jid;
	}
}
