/*
 * Runs members a, b and c with one shared in-memory DAO and the default strategy, and checks
 * routing as printed by the launcher. Cluster lines name members by host alone. A create runs on
 * b, a subscribe or publish on blog runs on a, messages stay local and presence reaches all three
 * members. Further tests check that a member rereads node configuration per packet, and that
 * configure and delete send a refresh to the node's owner.
 */
package telnolor.pubsub.cluster;

import static org.junit.Assert.*;

import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import telnolor.pubsub.PubSubComponent;
import telnolor.pubsub.repository.InMemoryPubSubDAO;
import telnolor.server.XMPPServer;
import telnolor.xmpp.BareJID;

/**
 * Members a, b and c, made and joined by the launcher. The service pubsub.example.com falls to b;
 * the node blog to a, sports to c.
 */
public class ClusterTest {

	private static final BareJID SVC_JID = BareJID.bareJIDInstanceNS("pubsub.example.com");
	private final InMemoryPubSubDAO dao = new InMemoryPubSubDAO();
	private XMPPServer server;
	private int ids = 0;

	/**
	 * A fresh launcher for each test, with only the DAO set.
	 */
	@Before
	public void start() throws Exception {
		server = new XMPPServer(List.of("a", "b", "c"), Map.of(PubSubComponent.PUBSUB_DAO_KEY, dao));
	}

	@After
	public void stop() throws Exception {
		server.stop();
	}

	/**
	 * The sender gets the resource r and the target is always the service.
	 */
	private String iq(String member, String from, String request) {
		return server.line(member + " <iq type='set' id='i" + (++ids) + "' from='" + from + "/r' to='pubsub.example.com'>"
				+ "<pubsub xmlns='http://jabber.org/protocol/pubsub'>" + request + "</pubsub></iq>");
	}

	private static int count(String out, String regex) {
		Matcher m = Pattern.compile(regex, Pattern.MULTILINE).matcher(out);
		int n = 0;
		while (m.find()) {
			n++;
		}
		return n;
	}

	private CachedPubSubRepositoryClustered repo(String member) {
		return (CachedPubSubRepositoryClustered) server.getMember(member).getPubSubRepository();
	}

	@Test
	public void testComponentTakesMemberJids() throws Exception {
		assertEquals(PartitionedStrategy.class, server.getMember("a").getComponentInfo().getComponentData().get(
				"PubSubClusteringStrategy"));
		assertTrue(server.getMember("a").getDiscoDescription().endsWith(" acs-clustered"));
		// The forward to a carries no data, so the printed line ends at the command name.
		String out = iq("b", "bob@example.com", "<subscribe node='blog'/>");
		assertEquals(1, count(out, "^cluster b -> a: packet-forward-pubsub-cmd$"));
		// With a gone, the subscribe is processed by exactly one remaining member.
		server.line("- a");
		out = iq("b", "bob@example.com", "<subscribe node='blog'/>");
		assertEquals(0, count(out, "^a processed"));
		assertEquals(1, count(out, " processed"));
	}

	@Test
	public void testRouting() throws Exception {
		// The create enters at c and is run and answered on b.
		String out = iq("c", "alice@example.com", "<create node='blog'/>");
		assertEquals(1, count(out, "^b processed: .*create"));
		assertEquals(1, count(out, "^b sent: <iq type='result'"));
		iq("b", "bob@example.com", "<subscribe node='blog'/>");
		// Only a processes the publish, and it notifies bob, who subscribed through b.
		out = iq("c", "alice@example.com", "<publish node='blog'><item id='1'/></publish>");
		assertEquals(1, count(out, "^a processed: "));
		assertEquals(1, count(out, "^a sent: <message from='pubsub.example.com' to='bob@example.com'>"));
		assertEquals(1, count(out, " processed"));
		out = server.line("c <message from='bob@example.com/r' to='pubsub.example.com'/>");
		assertEquals(1, count(out, "^c processed from sess-man@c: <message"));
		assertEquals(1, count(out, " processed"));
		// Two commands go from b to the other members, and all three process the presence.
		out = server.line("b <presence from='carol@example.com/r' to='pubsub.example.com'/>");
		assertEquals(3, count(out, " processed"));
		assertEquals(2, count(out, "^cluster b -> "));
	}

	@Test
	public void testRemoteNodesAreReadPerPacket() throws Exception {
		iq("b", "alice@example.com", "<create node='blog'/>");
		assertNotNull(repo("b").getNodeConfig(SVC_JID, "blog"));
		assertNull(repo("b").getNodeConfig(SVC_JID, "sports"));
		// b keeps answering from its cache until it handles a packet, here the message below.
		dao.deleteNode(SVC_JID, dao.getNodeId(SVC_JID, "blog"));
		assertNotNull(repo("b").getNodeConfig(SVC_JID, "blog"));
		server.line("b <message from='bob@example.com/r' to='pubsub.example.com'/>");
		assertNull(repo("b").getNodeConfig(SVC_JID, "blog"));
		// Creating, deleting and creating blog again must succeed, so the delete leaves nothing
		// behind that refuses the second create.
		iq("c", "alice@example.com", "<create node='blog'/>");
		iq("c", "alice@example.com", "<delete node='blog'/>");
		String out = iq("c", "alice@example.com", "<create node='blog'/>");
		assertEquals(1, count(out, "^b sent: <iq type='result'"));
	}

	@Test
	public void testConfigureAndDeleteRefreshTheOwner() throws Exception {
		iq("b", "alice@example.com", "<create node='blog'/>");
		// The subscribe runs on a, which reads blog and caches it without a collection.
		iq("a", "bob@example.com", "<subscribe node='blog'/>");
		assertNull(repo("a").getNodeConfig(SVC_JID, "blog").getCollection());
		String out = iq("c", "alice@example.com", "<configure node='blog'><x xmlns='jabber:x:data' type='submit'>"
				+ "<field var='pubsub#collection'><value>feeds</value></field></x></configure>");
		// The refresh goes from b to a with the new collection and the node name, and a's cache
		// takes the collection.
		assertEquals(1, count(out, "^cluster b -> a: node-config-refresh-pubsub-cmd .*new-collection=feeds.*node=blog"));
		assertEquals("feeds", repo("a").getNodeConfig(SVC_JID, "blog").getCollection());
		out = iq("c", "alice@example.com", "<delete node='blog'/>");
		// A delete also sends a refresh to a, after which a no longer holds blog.
		assertEquals(1, count(out, "^cluster b -> a: node-config-refresh-pubsub-cmd .*node=blog"));
		assertNull(repo("a").getNodeConfig(SVC_JID, "blog"));
	}
}
