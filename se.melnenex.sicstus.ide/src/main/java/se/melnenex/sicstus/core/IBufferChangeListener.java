/*
 * Callbacks that a buffer invokes before and after its contents change.
 */
package se.melnenex.sicstus.core;

public interface IBufferChangeListener {
	
	void bufferChanged(IBuffer buffer);

	void bufferAboutToBeChanged(IBuffer buffer);

}
