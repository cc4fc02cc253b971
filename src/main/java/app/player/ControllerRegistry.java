/*
 * Holds one lazily created registry whose navigationManager field is read through a getter;
 * getInstance builds the instance at most once under a double-checked class lock.
 */
package app.player;

/**
 * Lazily created singleton holding the current {@link Navigator}.
 */
public final class ControllerRegistry {

	public static ControllerRegistry instance;
	public Navigator navigationManager; 

	public static ControllerRegistry getInstance() {
		if (instance == null) {
			synchronized (ControllerRegistry.class) {
				if (instance == null) {
					instance = new ControllerRegistry();
				}
			}
		}
		return instance;
	}

	public final Navigator getNavigationManager() {
		return navigationManager;
	}

	public interface Navigator {

	}
}
