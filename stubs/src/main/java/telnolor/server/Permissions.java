// Stand-in for the server's packet permissions: what the router grants the stanza's sender.
package telnolor.server;

public enum Permissions {
	AUTH
}
