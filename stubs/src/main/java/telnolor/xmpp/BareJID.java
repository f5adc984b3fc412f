// Stand-in for the server's bare address (localpart@domain): compared, hashed and sorted by its text.
package telnolor.xmpp;

public class BareJID implements Comparable<BareJID> {

	private final String localpart;
	private final String domain;
	private final String text;

	protected BareJID(String localpart, String domain) {
		this.localpart = localpart;
		this.domain = domain;
		this.text = localpart == null ? domain : localpart + "@" + domain;
	}

	/**
	 * Parses the address without checking it; a resource part is dropped.
	 */
	public static BareJID bareJIDInstanceNS(String jid) {
		String bare = jid.split("/", 2)[0];
		int at = bare.indexOf('@');
		return at < 0 ? new BareJID(null, bare) : new BareJID(bare.substring(0, at), bare.substring(at + 1));
	}

	public String getLocalpart() {
		return localpart;
	}

	public String getDomain() {
		return domain;
	}

	@Override
	public String toString() {
		return text;
	}

	@Override
	public boolean equals(Object o) {
		return o != null && o.getClass() == getClass() && o.toString().equals(toString());
	}

	@Override
	public int hashCode() {
		return toString().hashCode();
	}

	@Override
	public int compareTo(BareJID o) {
		return toString().compareTo(o.toString());
	}
}
