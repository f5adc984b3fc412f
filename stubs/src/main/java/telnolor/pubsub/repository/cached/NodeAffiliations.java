// Stand-in for the server's cached affiliations of one node.
package telnolor.pubsub.repository.cached;

import java.util.Map;

import telnolor.xmpp.BareJID;

public class NodeAffiliations {

	private final Map<BareJID, String> affiliations;

	public NodeAffiliations(Map<BareJID, String> affiliations) {
		this.affiliations = affiliations;
	}
}
