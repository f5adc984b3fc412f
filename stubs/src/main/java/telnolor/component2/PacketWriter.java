// Stand-in for the server's packet writer: how a module sends a packet out of its component.
package telnolor.component2;

import telnolor.server.Packet;

public interface PacketWriter {

	void write(Packet packet);
}
