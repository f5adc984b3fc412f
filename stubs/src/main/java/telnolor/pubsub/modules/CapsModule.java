// Stand-in for the server's entity-capabilities module: registered with the component; nothing here asks it anything.
package telnolor.pubsub.modules;

import telnolor.component2.PacketWriter;
import telnolor.pubsub.PubSubConfig;

public class CapsModule {

	public CapsModule(PubSubConfig config, PacketWriter packetWriter) {
	}
}
