// Stand-in for the server's node configuration: the data-form fields of one pubsub node, kept as form text.
package telnolor.pubsub;

import java.util.LinkedHashMap;
import java.util.Map;

import telnolor.xml.Element;

public abstract class AbstractNodeConfig {

	private final String nodeName;
	private final Map<String, String[]> fields = new LinkedHashMap<>();

	protected AbstractNodeConfig(String nodeName) {
		this.nodeName = nodeName;
	}

	public String getNodeName() {
		return nodeName;
	}

	public void setValue(String var, Object value) {
		fields.put(var, value instanceof String[] ? (String[]) value : new String[]{String.valueOf(value)});
	}

	/**
	 * Takes each field of a jabber:x:data form.
	 */
	public void apply(Element form) {
		for (Element field : form.getChildren()) {
			setValue(field.getAttributeStaticStr("var"), field.getChildren().stream().map(Element::getCData).map(
					v -> v == null ? "" : v).toArray(String[]::new));
		}
	}

	private String getValue(String var) {
		String[] values = fields.get(var);
		return values == null || values.length == 0 || values[0].isEmpty() ? null : values[0];
	}

	/**
	 * The collection this node belongs to, or null.
	 */
	public String getCollection() {
		return getValue("pubsub#collection");
	}

	public String[] getChildren() {
		return fields.get("pubsub#children");
	}

	/**
	 * True when this node is a collection.
	 */
	public boolean isCollectionSet() {
		return "collection".equals(getValue("pubsub#node_type"));
	}

	public boolean isPersistItems() {
		String persist = getValue("pubsub#persist_items");
		return persist == null || persist.equals("true") || persist.equals("1");
	}

	@Override
	public String toString() {
		Element form = new Element("x");
		form.setAttribute("xmlns", "jabber:x:data");
		fields.forEach((var, values) -> {
			Element field = new Element("field");
			field.setAttribute("var", var);
			for (String value : values) {
				Element v = new Element("value");
				v.setCData(value);
				field.addChild(v);
			}
			form.addChild(field);
		});
		return form.toString();
	}
}
