// Stand-in for the server's pubsub exception: a pubsub request that fails with a stanza error.
package telnolor.pubsub.exceptions;

import telnolor.component2.exceptions.ComponentException;
import telnolor.xmpp.Authorization;

public class PubSubException extends ComponentException {

	public PubSubException(Authorization errorCondition) {
		super(errorCondition);
	}
}
