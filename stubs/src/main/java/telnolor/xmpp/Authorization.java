// Stand-in for the server's stanza error conditions: what an error reply carries.
package telnolor.xmpp;

public enum Authorization {
	BAD_REQUEST("modify", "bad-request"),
	CONFLICT("cancel", "conflict"),
	FEATURE_NOT_IMPLEMENTED("cancel", "feature-not-implemented"),
	INTERNAL_SERVER_ERROR("wait", "internal-server-error"),
	ITEM_NOT_FOUND("cancel", "item-not-found");

	private final String errorType;
	private final String condition;

	Authorization(String errorType, String condition) {
		this.errorType = errorType;
		this.condition = condition;
	}

	public String getErrorType() {
		return errorType;
	}

	public String getCondition() {
		return condition;
	}
}
