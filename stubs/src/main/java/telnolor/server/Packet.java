// Stand-in for the server's packet: a stanza element with its addresses, type, sender and permissions.
package telnolor.server;

import java.util.List;

import telnolor.util.TelnolorStringprepException;
import telnolor.xml.Element;
import telnolor.xmpp.JID;
import telnolor.xmpp.StanzaType;

public class Packet {

	private final Element elem;
	private final JID stanzaFrom;
	private final JID stanzaTo;
	private JID packetFrom;
	private Permissions permissions;

	private Packet(Element elem, JID stanzaFrom, JID stanzaTo) {
		this.elem = elem;
		this.stanzaFrom = stanzaFrom;
		this.stanzaTo = stanzaTo;
	}

	/**
	 * Reads the addresses from the element's attributes; a bad one throws.
	 */
	public static Packet packetInstance(Element elem) throws TelnolorStringprepException {
		String from = elem.getAttributeStaticStr("from");
		String to = elem.getAttributeStaticStr("to");
		return new Packet(elem, from == null ? null : JID.jidInstance(from), to == null ? null : JID.jidInstance(to));
	}

	/**
	 * Sets the given addresses on the element.
	 */
	public static Packet packetInstance(Element elem, JID stanzaFrom, JID stanzaTo) {
		elem.setAttribute("from", stanzaFrom.toString());
		elem.setAttribute("to", stanzaTo.toString());
		return new Packet(elem, stanzaFrom, stanzaTo);
	}

	public Element getElement() {
		return elem;
	}

	public String getElemName() {
		return elem.getName();
	}

	public String getAttributeStaticStr(String name) {
		return elem.getAttributeStaticStr(name);
	}

	public List<Element> getElemChildrenStaticStr(String[] path) {
		return elem.getElemChildrenStaticStr(path);
	}

	public StanzaType getType() {
		String type = elem.getAttributeStaticStr("type");
		return type == null ? null : StanzaType.valueOf(type);
	}

	public JID getStanzaFrom() {
		return stanzaFrom;
	}

	public JID getStanzaTo() {
		return stanzaTo;
	}

	public JID getPacketFrom() {
		return packetFrom;
	}

	public void setPacketFrom(JID packetFrom) {
		this.packetFrom = packetFrom;
	}

	public Permissions getPermissions() {
		return permissions;
	}

	public void setPermissions(Permissions permissions) {
		this.permissions = permissions;
	}

	@Override
	public String toString() {
		return elem.toString();
	}
}
