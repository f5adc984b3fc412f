// Stand-in for the server's pubsub database: held in memory and shared by all members of one cluster.
package telnolor.pubsub.repository;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import telnolor.xmpp.BareJID;

public class InMemoryPubSubDAO implements PubSubDAO<Long> {

	private final AtomicLong lastId = new AtomicLong();
	private final Map<Long, Row> rows = new ConcurrentHashMap<>();

	private static class Row {

		private final BareJID serviceJid;
		private final String nodeName;
		private volatile String config;
		private final Map<BareJID, String> affiliations = new ConcurrentHashMap<>();
		private final NodeSubscriptions subscriptions = new NodeSubscriptions();
		private final Map<String, String> items = new ConcurrentHashMap<>();

		private Row(BareJID serviceJid, String nodeName, String config) {
			this.serviceJid = serviceJid;
			this.nodeName = nodeName;
			this.config = config;
		}
	}

	private Row row(Long nodeId) {
		return nodeId == null ? null : rows.get(nodeId);
	}

	@Override
	public Long createNode(BareJID serviceJid, String nodeName, BareJID owner, String nodeConfig) {
		Row row = new Row(serviceJid, nodeName, nodeConfig);
		row.affiliations.put(owner, "owner");
		long id = lastId.incrementAndGet();
		rows.put(id, row);
		return id;
	}

	@Override
	public Long getNodeId(BareJID serviceJid, String nodeName) {
		return rows.entrySet().stream().filter(e -> e.getValue().serviceJid.equals(serviceJid) && e.getValue().nodeName.
				equals(nodeName)).map(Map.Entry::getKey).findFirst().orElse(null);
	}

	@Override
	public String getNodeConfig(BareJID serviceJid, Long nodeId) {
		Row row = row(nodeId);
		return row == null ? null : row.config;
	}

	@Override
	public Map<BareJID, String> getNodeAffiliations(BareJID serviceJid, Long nodeId) {
		return new HashMap<>(row(nodeId).affiliations);
	}

	@Override
	public NodeSubscriptions getNodeSubscriptions(BareJID serviceJid, Long nodeId) {
		return new NodeSubscriptions(row(nodeId).subscriptions);
	}

	@Override
	public String[] getRootNodes(BareJID serviceJid) throws RepositoryException {
		return rows.values().stream().filter(row -> row.serviceJid.equals(serviceJid) && parseCollection(row) == null).map(
				row -> row.nodeName).sorted().toArray(String[]::new);
	}

	private String parseCollection(Row row) {
		try {
			return parseConfig(row.nodeName, row.config).getCollection();
		} catch (RepositoryException e) {
			return null;
		}
	}

	@Override
	public void updateNodeConfig(BareJID serviceJid, Long nodeId, String nodeConfig) {
		row(nodeId).config = nodeConfig;
	}

	@Override
	public void addSubscription(BareJID serviceJid, Long nodeId, BareJID jid) {
		row(nodeId).subscriptions.addSubscription(jid);
	}

	@Override
	public void writeItem(BareJID serviceJid, Long nodeId, String id, String item) {
		row(nodeId).items.put(id, item);
	}

	@Override
	public void deleteNode(BareJID serviceJid, Long nodeId) {
		rows.remove(nodeId);
	}
}
