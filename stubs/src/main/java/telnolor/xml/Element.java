// Stand-in for the server's XML element: a parsed stanza tree, read from and written back as XML text.
package telnolor.xml;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Node;
import org.xml.sax.InputSource;
import org.xml.sax.helpers.DefaultHandler;

public class Element {

	private final String name;
	private final Map<String, String> attributes = new LinkedHashMap<>();
	private final List<Element> children = new ArrayList<>();
	private String cdata;

	/**
	 * The name is interned, so callers may compare element names with ==.
	 */
	public Element(String name) {
		this.name = name.intern();
	}

	/**
	 * Reads one element from XML text with the JDK's DOM parser. Namespace declarations are kept
	 * as plain attributes.
	 */
	public static Element parse(String xml) {
		try {
			DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
			builder.setErrorHandler(new DefaultHandler());
			return fromDom(builder.parse(new InputSource(new StringReader(xml))).getDocumentElement());
		} catch (Exception e) {
			throw new IllegalArgumentException("Bad XML: " + xml, e);
		}
	}

	private static Element fromDom(org.w3c.dom.Element dom) {
		Element result = new Element(dom.getTagName());
		for (int i = 0; i < dom.getAttributes().getLength(); i++) {
			Node att = dom.getAttributes().item(i);
			result.setAttribute(att.getNodeName(), att.getNodeValue());
		}
		for (Node n = dom.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof org.w3c.dom.Element) {
				result.addChild(fromDom((org.w3c.dom.Element) n));
			} else if (n.getNodeType() == Node.TEXT_NODE && !n.getNodeValue().isBlank()) {
				result.cdata = (result.cdata == null ? "" : result.cdata) + n.getNodeValue();
			}
		}
		return result;
	}

	public String getName() {
		return name;
	}

	public String getAttributeStaticStr(String attName) {
		return attributes.get(attName);
	}

	public void setAttribute(String attName, String value) {
		attributes.put(attName, value);
	}

	public String getCData() {
		return cdata;
	}

	public void setCData(String cdata) {
		this.cdata = cdata;
	}

	public List<Element> getChildren() {
		return children;
	}

	public Element addChild(Element child) {
		children.add(child);
		return this;
	}

	public Element getChild(String childName) {
		for (Element child : children) {
			if (child.name.equals(childName)) {
				return child;
			}
		}
		return null;
	}

	/**
	 * The element at the path, whose first name is this element's own; null when a step is missing.
	 */
	public Element findChildStaticStr(String[] path) {
		Element elem = path[0].equals(name) ? this : null;
		for (int i = 1; i < path.length && elem != null; i++) {
			elem = elem.getChild(path[i]);
		}
		return elem;
	}

	public List<Element> getElemChildrenStaticStr(String[] path) {
		Element elem = findChildStaticStr(path);
		return elem == null ? null : elem.children;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder("<").append(name);
		attributes.forEach((k, v) -> sb.append(' ').append(k).append("='").append(escape(v)).append('\''));
		if (cdata == null && children.isEmpty()) {
			return sb.append("/>").toString();
		}
		sb.append('>').append(cdata == null ? "" : escape(cdata));
		children.forEach(sb::append);
		return sb.append("</").append(name).append('>').toString();
	}

	private static String escape(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("'", "&apos;");
	}
}
