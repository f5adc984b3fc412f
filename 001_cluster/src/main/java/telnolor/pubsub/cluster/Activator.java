/*
 * Registers the clustered pubsub component and both strategy classes with a ModulesManager OSGi
 * service once one is available, whether it exists at bundle start or is registered later. The
 * classes are unregistered and the service reference released when that service is unregistering
 * or the bundle stops.
 */
package telnolor.pubsub.cluster;

import java.util.logging.Logger;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceEvent;
import org.osgi.framework.ServiceListener;
import org.osgi.framework.ServiceReference;

import telnolor.osgi.ModulesManager;

public class Activator
		implements BundleActivator, ServiceListener {

	private static final Logger log = Logger.getLogger(
			Activator.class.getCanonicalName());
	private BundleContext bundleContext = null;
	private Class<PubSubComponentClustered> componentClass = null;
	private Class[] modulesClasses = null;
	private ModulesManager modulesManager = null;
	private ServiceReference serviceReference = null;

	/**
	 * Does nothing until a manager is held; update is called once, after all classes are
	 * registered.
	 */
	private void registerModules() {
		if (modulesManager != null) {
			modulesManager.registerClass(componentClass);
			for (Class cl : this.modulesClasses) {
				modulesManager.registerClass(cl);
			}
			modulesManager.update();
		}
	}

	@Override
	public void serviceChanged(ServiceEvent se) {
		if (se.getType() == ServiceEvent.REGISTERED) {
			// Only the first registration is taken; later ones are ignored while a manager is
			// held.
			if (this.serviceReference == null) {
				this.serviceReference = se.getServiceReference();
				this.modulesManager = (ModulesManager) this.bundleContext.
						getService(this.serviceReference);
				registerModules();
			}
		} else if ((se.getType() == ServiceEvent.UNREGISTERING) && (this.
				serviceReference == se.getServiceReference())) {
			unregisterModules();
			this.bundleContext.ungetService(this.serviceReference);
			this.modulesManager = null;
			this.serviceReference = null;
		}
	}

	@Override
	public void start(BundleContext bc) throws Exception {
		synchronized (this) {
			this.bundleContext = bc;
			this.componentClass = PubSubComponentClustered.class;
			this.modulesClasses = new Class[]{PartitionedStrategy.class, ClusteredNodeStrategy.class};
			// Listening starts before the lookup, so a manager registered in between still reaches
			// serviceChanged, whose null check skips it if the lookup already found one.
			bc.addServiceListener(this, "(&(objectClass="
					+ ModulesManager.class.getName() + "))");
			this.serviceReference = bc.getServiceReference(ModulesManager.class.
					getName());
			if (this.serviceReference != null) {
				this.modulesManager = ((ModulesManager) bc.getService(
						this.serviceReference));
				registerModules();
			}
		}
	}

	@Override
	public void stop(BundleContext bc) throws Exception {
		synchronized (this) {
			if (this.modulesManager != null) {
				unregisterModules();
				this.bundleContext.ungetService(this.serviceReference);
				this.modulesManager = null;
				this.serviceReference = null;
			}
			// Cleared only after unregisterModules above, which still reads them.
			this.componentClass = null;
			this.modulesClasses = null;
		}
	}

	private void unregisterModules() {
		if (modulesManager != null) {
			modulesManager.unregisterClass(componentClass);
			for (Class cl : this.modulesClasses) {
				modulesManager.unregisterClass(cl);
			}
			modulesManager.update();
		}
	}
}
