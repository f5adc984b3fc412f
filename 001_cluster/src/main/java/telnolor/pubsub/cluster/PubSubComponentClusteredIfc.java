/*
 * Exposes to a strategy the parts of the clustered pub-sub component it needs: name, domain
 * checks, default host, clustered repository, timer scheduling and the publish module.
 */
package telnolor.pubsub.cluster;

import telnolor.pubsub.modules.PublishItemModule;
import telnolor.util.TimerTask;
import telnolor.xmpp.BareJID;

public interface PubSubComponentClusteredIfc {

	public String getName();

	public boolean isLocalDomain(String domain);

	public BareJID getDefHostName();

	public CachedPubSubRepositoryClustered getPubSubRepository();

	public void addTimerTask(TimerTask task, long delay);

	public PublishItemModule getPublishItemModule();
}
