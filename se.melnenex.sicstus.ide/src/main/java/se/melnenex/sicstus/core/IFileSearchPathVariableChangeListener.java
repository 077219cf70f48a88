/*
 * Callback that takes a single file search path variable change event.
 */
package se.melnenex.sicstus.core;

public interface IFileSearchPathVariableChangeListener {

	public abstract void pathVariableChanged(
			IFileSearchPathVariableChangeEvent event);

}
