/*
 * Runs the three members with the default PartitionedStrategy, in which each node has one owning
 * member. Requests are forwarded to that owner with packet-forward-pubsub-cmd, presence goes to
 * every member, and all members place a node alike, also while one of them is gone. Lower-level
 * tests call the strategy's hash placement directly and inject forwarded packets. Others check
 * that a member's cached node configuration follows refresh commands and is reread for each
 * packet.
 */
package telnolor.pubsub.cluster;

import static org.junit.Assert.*;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

import telnolor.conf.ConfigurationException;
import telnolor.server.XMPPServer;
import telnolor.xml.Element;
import telnolor.xmpp.JID;

public class PartitionedStrategyTest extends ClusterTestCase {

	@Test
	public void testComponentSetUp() throws Exception {
		start();
		// With no strategy setting, the component reports PartitionedStrategy.
		assertEquals(PartitionedStrategy.class, server.getMember("a").getComponentInfo().getComponentData().get(
				"PubSubClusteringStrategy"));
		assertTrue(server.getMember("a").getDiscoDescription().endsWith(" acs-clustered"));
		try {
			// An unknown strategy class must make the launcher throw ConfigurationException;
			// reaching fail means it did not.
			new XMPPServer(List.of("a"), Map.of("pubsub-strategy-class", "telnolor.pubsub.cluster.NoSuchStrategy"));
			fail();
		} catch (ConfigurationException e) {
		}
	}

	@Test
	public void testRequestsGoToOwners() throws Exception {
		start();
		// The create enters at c and runs on b, the owner of the service, carried as a forward
		// with permission AUTH.
		String out = iq("c", "<create node='blog'/>");
		assertEquals(1, count(out, "^b processed from sess-man@c: .*create"));
		assertEquals(1, count(out, "^cluster sess-man@c -> pubsub@b: packet-forward-pubsub-cmd \\{perm=AUTH\\}$"));
		// Subscribing to blog runs on a alone, the node's owner.
		out = iq("b", "bob@example.com", SVC, "<subscribe node='blog' jid='bob@example.com'/>");
		assertEquals(1, count(out, "^a processed from sess-man@b"));
		assertEquals(1, count(out, " processed"));
		out = iq("c", "<publish node='blog'><item id='1'/></publish>");
		assertEquals(1, count(out, " processed"));
		assertEquals(1, count(out, "^a sent: <message from='pubsub.example.com' to='bob@example.com'>"));
		assertEquals(1, count(out, "^a sent: <iq type='result'"));
		// sports belongs to c and was never made, so c answers item-not-found.
		out = iq("b", "<publish node='sports'><item/></publish>");
		assertEquals(1, count(out, "^c sent: <iq type='error'.*<item-not-found"));
		// A message to the service is handled where it enters, with no cluster command.
		out = server.line("c <message from='bob@example.com/r' to='pubsub.example.com'/>");
		assertEquals(1, count(out, "^c processed from sess-man@c: <message"));
		assertEquals(1, count(out, " processed"));
		assertEquals(0, count(out, "^cluster"));
	}

	@Test
	public void testPresenceGoesToEveryMember() throws Exception {
		start();
		// Presence entering at b is sent to both other members, so all three count the user
		// available.
		String out = server.line("b <presence from='carol@example.com/r' to='pubsub.example.com'/>");
		assertEquals(3, count(out, " processed"));
		assertEquals(2, count(out, "^cluster pubsub@b -> "));
		assertEquals(3, availableOn("carol@example.com/r"));
	}

	/**
	 * Subscribes through the entry member and returns the one member that processed the request;
	 * no processing member, or two of them, fails the test.
	 */
	private String owner(String entry, String node) {
		Matcher m = Pattern.compile("^(\\w) processed", Pattern.MULTILINE).matcher(iq(entry, "<subscribe node='" + node
				+ "'/>"));
		assertTrue(m.find());
		String owner = m.group(1);
		assertFalse(m.find());
		return owner;
	}

	@Test
	public void testMembersPlaceNodesAlike() throws Exception {
		start();
		Map<String, String> owners = new HashMap<>();
		// Every node must get the same owner whichever member it enters by, and the four nodes
		// must cover all three members.
		for (String node : List.of("news", "blog", "sports", "weather")) {
			owners.put(node, owner("a", node));
			assertEquals(owners.get(node), owner("b", node));
			assertEquals(owners.get(node), owner("c", node));
		}
		assertEquals(3, new HashSet<>(owners.values()).size());
		// While b is out, no node goes to b and a and c still agree; after b rejoins, every node
		// returns to its first owner.
		server.line("- b");
		for (String node : owners.keySet()) {
			assertNotEquals("b", owner("a", node));
			assertEquals(owner("a", node), owner("c", node));
		}
		server.line("+ b");
		for (String node : owners.keySet()) {
			assertEquals(owners.get(node), owner("a", node));
		}
	}

	@Test
	public void testNegativeHashPlacement() {
		PartitionedStrategy strategy = new PartitionedStrategy();
		// Members connect in the order c, a, b. The expected owners agree with members taken in
		// name order a, b, c and indexed by the hash's absolute value modulo 3: 7 mod 3 is 1,
		// giving b, and 3 mod 3 is 0, giving a.
		for (String member : List.of("c", "a", "b")) {
			strategy.nodeConnected(JID.jidInstanceNS("pubsub", member, null));
		}
		assertEquals("pubsub@b", strategy.getNodeForHashCode(-7).toString());
		assertEquals("pubsub@a", strategy.getNodeForHashCode(-3).toString());
	}

	@Test
	public void testForwardedPacketWithUnknownPermissionIsSkipped() throws Exception {
		start();
		iq("b", "<create node='blog'/>");
		// The report is taken once here, so the report below covers only the injected commands.
		server.report();
		Element subscribe = Element.parse("<iq type='set' id='x' from='bob@example.com/r' to='pubsub.example.com'>"
				+ "<pubsub xmlns='http://jabber.org/protocol/pubsub'><subscribe node='blog'/></pubsub></iq>");
		// NOPE is sent first; only the AUTH forward is expected to run and be answered with id x.
		for (String perm : List.of("NOPE", "AUTH")) {
			server.getCluster().sendToNodes("packet-forward-pubsub-cmd", Map.of("perm", perm), subscribe, JID.
					jidInstanceNS("sess-man@b"), null, JID.jidInstanceNS("pubsub@a"));
		}
		String out = server.report();
		assertEquals(1, count(out, "^a processed from sess-man@b"));
		assertEquals(1, count(out, "^a sent: <iq type='result' id='x'"));
	}

	@Test
	public void testConfigureRefreshesOwner() throws Exception {
		start();
		iq("b", "<create node='blog'/>");
		iq("a", "bob@example.com", SVC, "<subscribe node='blog'/>");
		// After the subscribe, a holds blog's configuration, with no collection set yet.
		assertNull(repo("a").getNodeConfig(SVC_JID, "blog").getCollection());
		// The configure runs on b, which then sends a refresh naming the new collection to a, and
		// a's cached configuration shows it.
		String out = iq("c", "<configure node='blog'><x xmlns='jabber:x:data' type='submit'><field var='pubsub#collection'>"
				+ "<value>feeds</value></field></x></configure>");
		assertEquals(1, count(out, "^b processed"));
		assertEquals(1, count(out, "^cluster pubsub@b -> pubsub@a: node-config-refresh-pubsub-cmd .*new-collection=feeds"));
		assertEquals("feeds", repo("a").getNodeConfig(SVC_JID, "blog").getCollection());
	}

	@Test
	public void testRefreshForgetsTheOldCollection() throws Exception {
		start();
		// A collection node's form: node_type is collection and the children value is filled in by
		// format.
		String collection = "<x><field var='pubsub#node_type'><value>collection</value></field>"
				+ "<field var='pubsub#children'><value>%s</value></field></x>";
		dao.createNode(SVC_JID, "feeds", SVC_JID, String.format(collection, "blog"));
		dao.createNode(SVC_JID, "tech", SVC_JID, String.format(collection, "other"));
		assertNotNull(repo("a").getNodeConfig(SVC_JID, "feeds"));
		assertNotNull(repo("a").getNodeConfig(SVC_JID, "tech"));
		// The DAO loses feeds, but a's cache still answers for it.
		dao.deleteNode(SVC_JID, dao.getNodeId(SVC_JID, "feeds"));
		assertNotNull(repo("a").getNodeConfig(SVC_JID, "feeds"));
		// Refreshing blog with a null collection makes a drop feeds, the collection that listed
		// blog as its child.
		repo("a").refreshNodeConfig(SVC_JID, "blog", null);
		assertNull(repo("a").getNodeConfig(SVC_JID, "feeds"));
	}

	@Test
	public void testRemoteNodesAreReadPerPacket() throws Exception {
		start();
		iq("b", "<create node='blog'/>");
		assertNotNull(repo("b").getNodeConfig(SVC_JID, "blog"));
		assertNull(repo("b").getNodeConfig(SVC_JID, "sports"));
		// After the DAO loses blog, b still answers from what it read before.
		dao.deleteNode(SVC_JID, dao.getNodeId(SVC_JID, "blog"));
		assertNotNull(repo("b").getNodeConfig(SVC_JID, "blog"));
		// Handling any packet makes b reread its configuration, so blog is gone.
		server.line("b <message from='bob@example.com/r' to='pubsub.example.com'/>");
		assertNull(repo("b").getNodeConfig(SVC_JID, "blog"));
	}
}
