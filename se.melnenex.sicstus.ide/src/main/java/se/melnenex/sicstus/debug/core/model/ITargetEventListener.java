/*
 * Callback for events from the Prolog debug target, such as the thread's suspend and resume
 * notices.
 */
package se.melnenex.sicstus.debug.core.model;

public interface ITargetEventListener {

	void handleEvent(TargetEvent event);

}
