/*
 * Thin facade that forwards element-change listener registration and removal to the model manager
 * singleton, fetched once per instance.
 */
package se.melnenex.sicstus.core;

public class PrologModel {
	final PrologModelManager manager = PrologModelManager.getPrologModelManager();
	
	public void addElementChangedListener(IElementChangedListener listener) {
		manager.addElementChangedListener(listener);
	}

	public void removeElementChangedListener(IElementChangedListener listener) {
		manager.removeElementChangedListener(listener);
	}
}
