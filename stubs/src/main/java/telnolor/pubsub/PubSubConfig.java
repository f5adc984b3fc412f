// Stand-in for the server's pubsub configuration: the settings and repository that the component's modules share.
package telnolor.pubsub;

import telnolor.pubsub.repository.cached.CachedPubSubRepository;

public class PubSubConfig {

	private boolean pepPersistent = false;
	private CachedPubSubRepository pubSubRepository;

	public boolean isPepPeristent() {
		return pepPersistent;
	}

	void setPepPersistent(boolean pepPersistent) {
		this.pepPersistent = pepPersistent;
	}

	public CachedPubSubRepository getPubSubRepository() {
		return pubSubRepository;
	}

	void setPubSubRepository(CachedPubSubRepository pubSubRepository) {
		this.pubSubRepository = pubSubRepository;
	}
}
