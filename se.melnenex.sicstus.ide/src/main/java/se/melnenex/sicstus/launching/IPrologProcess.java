/*
 * Describes a Prolog top-level as an Eclipse debug IProcess that also supports status listeners,
 * exposes a MultiStreamProxy for its output, and accepts goals, plain text and Request objects.
 */
package se.melnenex.sicstus.launching;

import java.io.BufferedReader;

import org.eclipse.debug.core.model.IProcess;

import se.melnenex.sicstus.debug.core.model.IRequestListener;
import se.melnenex.sicstus.debug.core.model.PrologDebugTarget;
import se.melnenex.sicstus.debug.core.model.Request;

public interface IPrologProcess extends IProcess,
        IPrologStatusEventListenerSupport {

    static final String GOAL_PREFIX = ":-\n";
    static final String GOAL_SUFFIX = "\n";
    
    MultiStreamProxy getMultiStreamProxy();

    void setToplevelEventStream(final BufferedReader eventStream);

    void runWhenCreated(final Runnable runnable);

    void register();

    /**
     * Convenience overload that forwards to the two-argument sendGoal with a null request
     * listener.
     */
    default void sendGoal(final String goal) {
        sendGoal(goal, null);
    }
    void sendGoal(final String goal, IRequestListener reqView);

    // also send non-goal text
    void sendText(String text);
    
    @Override
    PrologDebugTarget.PrologStatus getStatus(String statusType);

    Request sendRequest(final Request request);

    /**
     * Callback that receives each piece of output text together with its stream identifier and the
     * OutputMonitor that delivered it.
     */
    interface IEventStreamListener {
        void streamAppended(String streamIdentifier, String text, MultiStreamProxy.OutputMonitor source);
    }
    

}
