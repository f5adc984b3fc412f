// Stand-in for the server's component information: the component's name and data about it.
package telnolor.server;

import java.util.LinkedHashMap;
import java.util.Map;

public class ComponentInfo {

	private final String name;
	private final Map<String, Object> componentData = new LinkedHashMap<>();

	public ComponentInfo(String name) {
		this.name = name;
	}

	public Map<String, Object> getComponentData() {
		return componentData;
	}

	@Override
	public String toString() {
		return name + " " + componentData;
	}
}
