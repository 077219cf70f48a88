package se.melnenex.sicstus.core;

/**
 * Receives every change produced by one setValues call as a single array.
 */
public interface IFileSearchPathVariablesChangeListener {

	/**
	 * If this method changes any predefined variable values the effect of this
	 * change should be visible to other listenerrs <b>after</b> receiving all
	 * changes specified by <code>changes</code>.
	 * 
	 * @param changes
	 */
	public abstract void pathVariablesChanged(
			IFileSearchPathVariableChangeEvent[] changes);

}
