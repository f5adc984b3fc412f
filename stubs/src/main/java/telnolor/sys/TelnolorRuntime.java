// Stand-in for the server's runtime: the stand-in has no session manager, so nobody is online; a test may put its own in place.
package telnolor.sys;

import telnolor.xmpp.BareJID;
import telnolor.xmpp.JID;

public class TelnolorRuntime {

	private static TelnolorRuntime runtime = new TelnolorRuntime();

	public static TelnolorRuntime getTelnolorRuntime() {
		return runtime;
	}

	public static void setTelnolorRuntime(TelnolorRuntime telnolorRuntime) {
		runtime = telnolorRuntime;
	}

	public boolean isJidOnline(JID jid) {
		return false;
	}

	public boolean isJidOnlineLocally(JID jid) {
		return false;
	}

	public boolean isJidOnlineLocally(BareJID jid) {
		return false;
	}
}
