/*
 * Base of the cluster tests. start builds a launcher with members a, b and c that all use one
 * in-memory DAO, and iq sends a pubsub iq through a member and returns the launcher's printed
 * lines. count, availableOn and repo then inspect the outcome. stop runs after every test, so each
 * test calls start at most once.
 */
package telnolor.pubsub.cluster;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;

import telnolor.pubsub.PubSubComponent;
import telnolor.pubsub.repository.InMemoryPubSubDAO;
import telnolor.server.XMPPServer;
import telnolor.xmpp.BareJID;
import telnolor.xmpp.JID;

/**
 * Members a, b and c, made and joined by the launcher. The service pubsub.example.com falls to b;
 * the nodes blog, feeds and tech to a, sports to c.
 */
abstract class ClusterTestCase {

	static final String SVC = "pubsub.example.com";
	static final BareJID SVC_JID = BareJID.bareJIDInstanceNS(SVC);
	int itemWrites = 0;
	/**
	 * Shared by all members, so itemWrites counts writes from any of them, and nodes put straight
	 * into it are visible to every member.
	 */
	final InMemoryPubSubDAO dao = new InMemoryPubSubDAO() {
		@Override
		public void writeItem(BareJID serviceJid, Long nodeId, String id, String item) {
			itemWrites++;
			super.writeItem(serviceJid, nodeId, id, item);
		}
	};
	XMPPServer server;
	private int ids = 0;

	/**
	 * Settings come as key, value pairs put after the DAO entry, so a repeated key, or the DAO key
	 * itself, overrides the earlier value; an odd count fails with ArrayIndexOutOfBoundsException.
	 */
	void start(Object... settings) throws Exception {
		Map<String, Object> map = new HashMap<>();
		map.put(PubSubComponent.PUBSUB_DAO_KEY, dao);
		for (int i = 0; i < settings.length; i += 2) {
			map.put((String) settings[i], settings[i + 1]);
		}
		server = new XMPPServer(List.of("a", "b", "c"), map);
	}

	@After
	public void stop() throws Exception {
		// Null when start was never called or threw.
		if (server != null) {
			server.stop();
		}
	}

	/**
	 * Sends a pubsub iq from a client of the member and gives what the launcher prints.
	 */
	String iq(String member, String from, String to, String request) {
		// The counter gives ids i1, i2 and so on within one test; the sender always gets the
		// resource r.
		return server.line(member + " <iq type='set' id='i" + (++ids) + "' from='" + from + "/r' to='" + to
				+ "'><pubsub xmlns='http://jabber.org/protocol/pubsub'>" + request + "</pubsub></iq>");
	}

	String iq(String member, String request) {
		return iq(member, "alice@example.com", SVC, request);
	}

	static int count(String out, String regex) {
		// MULTILINE lets ^ and $ anchor at each printed line; matches are counted without overlap.
		Matcher m = Pattern.compile(regex, Pattern.MULTILINE).matcher(out);
		int n = 0;
		while (m.find()) {
			n++;
		}
		return n;
	}

	/**
	 * On how many members the presence collector counts the user available.
	 */
	int availableOn(String jid) {
		return (int) List.of("a", "b", "c").stream().filter(member -> server.getMember(member).getPresenceCollector().
				isJidAvailable(JID.jidInstanceNS(jid))).count();
	}

	CachedPubSubRepositoryClustered repo(String member) {
		return (CachedPubSubRepositoryClustered) server.getMember(member).getPubSubRepository();
	}
}
