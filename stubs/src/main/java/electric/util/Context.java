// Stand-in for outside code: the settings handed to the service transport when it starts.
package electric.util;

import java.util.HashMap;
import java.util.Map;

/**
 * Named settings of the service transport (for example "registryRoot" and "docBase").
 */
public class Context {

	private final Map<String, String> properties = new HashMap<>();

	public void setProperty(String name, String value) {
		properties.put(name, value);
	}
}
