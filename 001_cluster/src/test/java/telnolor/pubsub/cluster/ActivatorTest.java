/*
 * Runs an embedded Felix framework, installs a bundle whose manifest names the plug-in's
 * Activator, and checks that the activator registers its three classes with a ModulesManager
 * service only while the bundle is started and such a service is registered. Removing either one
 * must unregister the classes again. The anonymous manager records every call in the registered
 * list, and each check compares that list, in order, with the expected classes.
 */
package telnolor.pubsub.cluster;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.jar.Attributes;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import org.apache.felix.framework.Felix;
import org.junit.Test;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.ServiceRegistration;

import telnolor.osgi.ModulesManager;

public class ActivatorTest {

	/**
	 * registerClass appends and unregisterClass removes one occurrence, so a class registered
	 * twice, or unregistered without being registered, shows up in the equality checks.
	 */
	private final List<Class<?>> registered = new ArrayList<>();
	private final ModulesManager manager = new ModulesManager() {
		@Override
		public void registerClass(Class<?> cls) {
			registered.add(cls);
		}

		@Override
		public void unregisterClass(Class<?> cls) {
			registered.remove(cls);
		}

		@Override
		public void update() {
		}
	};

	private void assertRegistered() {
		assertEquals(List.of(PubSubComponentClustered.class, PartitionedStrategy.class, ClusteredNodeStrategy.class),
				registered);
	}

	/**
	 * A bundle whose activator is the plug-in's, its classes taken from the class path.
	 */
	@Test
	public void testBundleRegistersWithTheModulesManager() throws Exception {
		// Cleaning the storage on first init drops bundles cached by an earlier run. The extra
		// system packages let the bundle import both packages from the class path, so the
		// activator hands over the same Class objects the test compares against.
		Felix felix = new Felix(Map.of(Constants.FRAMEWORK_STORAGE, "target/felix", Constants.FRAMEWORK_STORAGE_CLEAN,
				Constants.FRAMEWORK_STORAGE_CLEAN_ONFIRSTINIT, Constants.FRAMEWORK_SYSTEMPACKAGES_EXTRA,
				"telnolor.osgi,telnolor.pubsub.cluster"));
		felix.start();
		try {
			File jar = new File("target/cluster-activator.jar");
			Manifest manifest = new Manifest();
			Attributes attributes = manifest.getMainAttributes();
			attributes.put(Attributes.Name.MANIFEST_VERSION, "1.0");
			attributes.putValue(Constants.BUNDLE_MANIFESTVERSION, "2");
			attributes.putValue(Constants.BUNDLE_SYMBOLICNAME, "cluster");
			attributes.putValue(Constants.BUNDLE_ACTIVATOR, Activator.class.getName());
			attributes.putValue(Constants.IMPORT_PACKAGE, "org.osgi.framework,telnolor.osgi,telnolor.pubsub.cluster");
			// The jar holds only the manifest; every class the activator needs comes through its
			// imports.
			new JarOutputStream(new FileOutputStream(jar), manifest).close();
			BundleContext context = felix.getBundleContext();
			Bundle bundle = context.installBundle(jar.toURI().toString());
			bundle.start();
			// Starting the bundle before any manager service exists must register nothing.
			assertTrue(registered.isEmpty());
			ServiceRegistration<?> service = context.registerService(ModulesManager.class.getName(), manager, null);
			assertRegistered();
			service.unregister();
			assertTrue(registered.isEmpty());
			service = context.registerService(ModulesManager.class.getName(), manager, null);
			assertRegistered();
			// Stopping the bundle while the service stays must withdraw the classes, and starting
			// it again must register them anew.
			bundle.stop();
			assertTrue(registered.isEmpty());
			bundle.start();
			assertRegistered();
			bundle.stop();
			service.unregister();
			assertTrue(registered.isEmpty());
		} finally {
			felix.stop();
			felix.waitForStop(10000);
		}
	}
}
