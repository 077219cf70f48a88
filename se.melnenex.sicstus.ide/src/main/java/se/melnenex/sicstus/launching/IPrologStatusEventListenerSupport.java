package se.melnenex.sicstus.launching;

import se.melnenex.sicstus.debug.core.model.IPrologStatusEventListener;
import se.melnenex.sicstus.debug.core.model.PrologDebugTarget;

/**
 * help methods for passing of {@link IPrologStatusEventListener} to super class such class can, for example, perform
 * an action when Prolog is ready
 */
public interface IPrologStatusEventListenerSupport {

    /**
     * get the {@link PrologDebugTarget.PrologStatus} instance for a give status type
     * 
     * @param statusType
     *            the status type
     * @return the {@link PrologDebugTarget.PrologStatus} instance for {@code statusType}
     */
    PrologDebugTarget.PrologStatus getStatus(final String statusType);

    /**
     * get the {@link PrologDebugTarget.PrologStatus} instances
     * 
     * @return the {@link PrologDebugTarget.PrologStatus} instances
     */
    PrologDebugTarget.PrologStatus[] getStatuses();

    /**
     * register a new status event listener
     * 
     * @param listener
     *            the new status event listener
     */
    void registerStatusEventListener(final IPrologStatusEventListener listener);

    /**
     * un register a status event listener
     * 
     * 
     * @param listener
     *            to be removed status event listener
     */
    void unRegisterStatusEventListener(final IPrologStatusEventListener listener);
}
