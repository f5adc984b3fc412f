// Stand-in for the server's exception for an address that fails its checks.
package telnolor.util;

public class TelnolorStringprepException extends Exception {

	public TelnolorStringprepException(String message) {
		super(message);
	}
}
