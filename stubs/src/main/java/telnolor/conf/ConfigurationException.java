// Stand-in for the server's configuration exception: settings that a component cannot use.
package telnolor.conf;

public class ConfigurationException extends Exception {

	public ConfigurationException(String message) {
		super(message);
	}
}
