/*
 * Callback run with a Request whose reply has been set, as PrologTargetThread uses for its stack
 * requests.
 */
package se.melnenex.sicstus.debug.core.model;

public interface IRequestListener {

	public abstract void handleReply(Request request);

}
