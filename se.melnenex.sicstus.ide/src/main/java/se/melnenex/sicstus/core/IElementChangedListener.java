/*
 * Callback that receives an ElementChangedEvent when model elements change.
 */
package se.melnenex.sicstus.core;

public interface IElementChangedListener {

	public void elementChanged(ElementChangedEvent event);
	
}
