// Stand-in for the server's component exception: a failure answered with a stanza error.
package telnolor.component2.exceptions;

import telnolor.xmpp.Authorization;

public class ComponentException extends Exception {

	private final Authorization errorCondition;

	public ComponentException(Authorization errorCondition) {
		super(errorCondition.getCondition());
		this.errorCondition = errorCondition;
	}

	public Authorization getErrorCondition() {
		return errorCondition;
	}
}
