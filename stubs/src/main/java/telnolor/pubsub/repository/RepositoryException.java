// Stand-in for the server's repository exception: the pubsub store cannot do what was asked.
package telnolor.pubsub.repository;

public class RepositoryException extends Exception {

	public RepositoryException(String message, Throwable cause) {
		super(message, cause);
	}
}
