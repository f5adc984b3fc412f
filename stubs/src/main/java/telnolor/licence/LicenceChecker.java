// Stand-in for the server's licence checker: it holds no licence, and the licence server it stands for refuses every check.
package telnolor.licence;

public class LicenceChecker {

	private final String code;

	private LicenceChecker(String code) {
		this.code = code;
	}

	/**
	 * A checker for the licensed feature with this code; no licence is held for it.
	 */
	public static LicenceChecker getLicenceChecker(String code) {
		return new LicenceChecker(code);
	}
}
