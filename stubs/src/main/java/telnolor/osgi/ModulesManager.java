// Stand-in for the server's modules manager service: the OSGi service with which a bundle registers its classes.
package telnolor.osgi;

public interface ModulesManager {

	void registerClass(Class<?> cls);

	void unregisterClass(Class<?> cls);

	void update();
}
