// Stand-in for the server's full address (bare address with a resource): compared, hashed and sorted by its text.
package telnolor.xmpp;

import telnolor.util.TelnolorStringprepException;

public class JID implements Comparable<JID> {

	private static final String VALID = "([^@/\\s\"&'<>:]+@)?[^@/\\s\"&'<>]+(/.+)?";
	private final BareJID bareJid;
	private final String resource;

	private JID(BareJID bareJid, String resource) {
		this.bareJid = bareJid;
		this.resource = resource;
	}

	/**
	 * Checks the address: a bad one throws.
	 */
	public static JID jidInstance(String jid) throws TelnolorStringprepException {
		if (jid == null || !jid.matches(VALID)) {
			throw new TelnolorStringprepException("Bad address: " + jid);
		}
		return jidInstanceNS(jid);
	}

	public static JID jidInstanceNS(String jid) {
		String[] parts = jid.split("/", 2);
		return new JID(BareJID.bareJIDInstanceNS(parts[0]), parts.length > 1 ? parts[1] : null);
	}

	public static JID jidInstanceNS(String localpart, String domain, String resource) {
		return new JID(new BareJID(localpart, domain), resource);
	}

	public static JID jidInstance(BareJID bareJid) {
		return new JID(bareJid, null);
	}

	public BareJID getBareJID() {
		return bareJid;
	}

	public String getLocalpart() {
		return bareJid.getLocalpart();
	}

	public String getDomain() {
		return bareJid.getDomain();
	}

	@Override
	public String toString() {
		return resource == null ? bareJid.toString() : bareJid + "/" + resource;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof JID && o.toString().equals(toString());
	}

	@Override
	public int hashCode() {
		return toString().hashCode();
	}

	@Override
	public int compareTo(JID o) {
		return toString().compareTo(o.toString());
	}
}
