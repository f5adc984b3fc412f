// Stand-in for the server's modules manager: finds a class registered by a bundle, else on the class path.
package telnolor.osgi;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ModulesManagerImpl implements ModulesManager {

	private static final Logger log = Logger.getLogger(ModulesManagerImpl.class.getCanonicalName());
	private static final ModulesManagerImpl instance = new ModulesManagerImpl();
	private final Map<String, Class<?>> classes = new ConcurrentHashMap<>();

	public static ModulesManagerImpl getInstance() {
		return instance;
	}

	@Override
	public void registerClass(Class<?> cls) {
		classes.put(cls.getName(), cls);
	}

	@Override
	public void unregisterClass(Class<?> cls) {
		classes.remove(cls.getName(), cls);
	}

	@Override
	public void update() {
		log.log(Level.CONFIG, "Classes registered by bundles: {0}", classes.keySet());
	}

	public Class<?> forName(String className) throws ClassNotFoundException {
		Class<?> cls = classes.get(className);
		return cls != null ? cls : Class.forName(className);
	}
}
