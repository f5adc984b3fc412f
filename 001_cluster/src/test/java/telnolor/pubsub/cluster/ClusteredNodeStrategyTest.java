/*
 * Runs the three members with ClusteredNodeStrategy, where the asserts expect every member to
 * process each pubsub packet while only one answer, one notification per subscriber and one item
 * write come out. Further tests cover presence counted on one member, users online elsewhere,
 * persistent PEP node creation, a component lacking its publish module, and refresh commands sent
 * on configuration. restoreRuntime puts back a default runtime because one test replaces the
 * global one.
 */
package telnolor.pubsub.cluster;

import static org.junit.Assert.*;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Test;

import telnolor.cluster.api.InProcessClusterController;
import telnolor.pubsub.modules.PublishItemModule;
import telnolor.server.Packet;
import telnolor.sys.TelnolorRuntime;
import telnolor.xml.Element;
import telnolor.xmpp.BareJID;
import telnolor.xmpp.JID;

public class ClusteredNodeStrategyTest extends ClusterTestCase {

	private static final String STRATEGY = ClusteredNodeStrategy.class.getName();

	@After
	public void restoreRuntime() {
		TelnolorRuntime.setTelnolorRuntime(new TelnolorRuntime());
	}

	private void startClustered(Object... more) throws Exception {
		// Only the first extra key and value are used; without them, persistent-pep is set to
		// false.
		Object[] settings = {"pubsub-strategy-class", STRATEGY, "refresh-cmd-delay", 100L, "virt-hosts", "example.com",
				more.length > 0 ? more[0] : "persistent-pep", more.length > 0 ? more[1] : false};
		start(settings);
		assertEquals(ClusteredNodeStrategy.class, server.getMember("a").getComponentInfo().getComponentData().get(
				"PubSubClusteringStrategy"));
		// Setup leaves blog with subscribers bob, entering at b, and dave, entering at a. The last
		// subscribe must run on all three members but be answered once, by a.
		iq("a", "<create node='blog'/>");
		iq("b", "bob@example.com", SVC, "<subscribe node='blog'/>");
		String out = iq("a", "dave@example.com", SVC, "<subscribe node='blog'/>");
		assertEquals(3, count(out, " processed"));
		assertEquals(1, count(out, "^a sent: <iq type='result'"));
		assertEquals(1, count(out, " sent"));
	}

	@Test
	public void testPublishGoesToEveryMember() throws Exception {
		startClustered();
		// Resets the counter so the setup's writes do not count.
		itemWrites = 0;
		String out = iq("c", "<publish node='blog'><item><entry>hi</entry></item></publish>");
		// Each member prints the item it processed; a single distinct id means all three handled
		// the item under the same id.
		Matcher ids = Pattern.compile("^\\w processed.*<item id='([^']+)'", Pattern.MULTILINE).matcher(out);
		Set<String> seen = new HashSet<>();
		while (ids.find()) {
			seen.add(ids.group(1));
		}
		assertEquals(1, seen.size());
		assertEquals(3, count(out, " processed"));
		assertEquals(1, count(out, "sent: <iq type='result'"));
		assertEquals(1, count(out, "sent: <message .*to='bob@example.com'>"));
		assertEquals(1, count(out, "sent: <message .*to='dave@example.com'>"));
		// Only one write reaches the shared DAO, although three members processed the publish.
		assertEquals(1, itemWrites);
		// A node that does not exist is refused once, by a, with nothing else sent.
		out = iq("a", "<publish node='nosuch'><item/></publish>");
		assertEquals(1, count(out, "^a sent: <iq type='error'.*<item-not-found"));
		assertEquals(1, count(out, " sent"));
		out = iq("a", "<retract node='blog'><item id='1'/></retract>");
		assertEquals(1, count(out, "^a sent: <iq type='error'"));
	}

	@Test
	public void testPresenceCountsOnOneMember() throws Exception {
		startClustered();
		String out = server.line("a <presence from='carol@example.com/r' to='pubsub.example.com'/>");
		assertEquals(3, count(out, " processed"));
		// The presence is processed on all three members, yet only one member's presence collector
		// holds the user.
		assertEquals(1, availableOn("carol@example.com/r"));
	}

	@Test
	public void testUserOnlineElsewhereIsLeftToItsSession() throws Exception {
		startClustered();
		// With every JID reported online, the publish sends no notification and the presence is
		// recorded nowhere.
		TelnolorRuntime.setTelnolorRuntime(new TelnolorRuntime() {
			@Override
			public boolean isJidOnline(JID jid) {
				return true;
			}
		});
		String out = iq("c", "<publish node='blog'><item/></publish>");
		assertEquals(0, count(out, "<message"));
		server.line("a <presence from='carol@example.com/r' to='pubsub.example.com'/>");
		assertEquals(0, availableOn("carol@example.com/r"));
	}

	@Test
	public void testPersistentPepMakesTheNodeFirst() throws Exception {
		startClustered("persistent-pep", true);
		// The publish targets alice's own bare JID; with persistent-pep on, the node mood must
		// exist in the DAO afterwards.
		String out = iq("a", "alice@example.com", "alice@example.com", "<publish node='mood'><item/></publish>");
		assertNotNull(dao.getNodeId(BareJID.bareJIDInstanceNS("alice@example.com"), "mood"));
		assertEquals(1, count(out, "sent: <iq type='result'"));
		assertEquals(3, count(out, " processed"));

		// A component outside the launcher that has no publish module; a publish arriving from
		// sess-man@a must end in internal-server-error.
		PubSubComponentClustered component = new PubSubComponentClustered() {
			@Override
			public PublishItemModule getPublishItemModule() {
				return null;
			}
		};
		Map<String, Object> props = component.getDefaults(new java.util.HashMap<>());
		props.putAll(Map.of("pubsub-strategy-class", STRATEGY, "persistent-pep", true));
		component.setProperties(props);
		// A null peer gives this component a cluster of its own.
		component.setClusterController(new InProcessClusterController(component.getDefHostName().getDomain(), null));
		Packet packet = Packet.packetInstance(Element.parse("<iq type='set' id='p' from='alice@example.com/r' "
				+ "to='alice@example.com'><pubsub xmlns='http://jabber.org/protocol/pubsub'><publish node='mood'/></pubsub></iq>"));
		packet.setPacketFrom(JID.jidInstanceNS("sess-man@a"));
		component.processPacket(packet);
		assertEquals(1, count(component.getSentPackets().toString(), "<iq type='error'.*<internal-server-error"));
	}

	@Test
	public void testRefreshCommands() throws Exception {
		startClustered();
		// The node is made straight in the DAO, bypassing every member; c still lists it, so its
		// root collection is read from the DAO.
		dao.createNode(SVC_JID, "old", SVC_JID, "<x/>");
		assertFalse(repo("c").getRootCollectionSet(SVC_JID).isEmpty());
		// The report is taken once here, so the report read after stop covers only what follows.
		server.report();
		// Creating nodes sends no refresh command.
		String out = iq("a", "<create node='n1'/>") + iq("c", "<create node='n2'/>");
		assertEquals(0, count(out, "node-config-refresh"));
		// The change enters at c and is followed by b sending node-config-refresh for blog to a
		// and to c.
		out = iq("c", "<configure node='blog'><x xmlns='jabber:x:data'/></configure>");
		assertEquals(1, count(out, "^cluster pubsub@b -> pubsub@a: node-config-refresh-pubsub-cmd .*node=blog"));
		assertEquals(1, count(out, "^cluster pubsub@b -> pubsub@c: node-config-refresh-pubsub-cmd .*node=blog"));
		// After stopping, the report must hold one refresh carrying the service JID per other
		// member and no other cluster line; c's root collection then holds all three nodes.
		server.stop();
		out = server.report();
		assertEquals(1, count(out, "^cluster pubsub@b -> pubsub@a: node-config-refresh-pubsub-cmd \\{service-jid=pubsub"));
		assertEquals(1, count(out, "^cluster pubsub@b -> pubsub@c: node-config-refresh-pubsub-cmd \\{service-jid=pubsub"));
		assertEquals(2, count(out, "^cluster"));
		assertTrue(repo("c").getRootCollectionSet(SVC_JID).containsAll(List.of("old", "n1", "n2")));
	}
}
