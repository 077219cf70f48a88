/*
 * Callback that receives an array of target status updates from the Prolog debug target.
 */
package se.melnenex.sicstus.debug.core.model;

public interface IPrologStatusEventListener {

	void statusChanged(PrologDebugTarget.PrologStatus[] statuses);

}
