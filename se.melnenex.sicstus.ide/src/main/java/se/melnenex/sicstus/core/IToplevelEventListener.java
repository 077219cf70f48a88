package se.melnenex.sicstus.core;

/**
 * A listener for {@code ToplevelEvent}s.
 */
public interface IToplevelEventListener {

    /**
     * Notifies this listener that a toplevel event has been triggered.
     * 
     * @param event
     *            {@link ToplevelEvent}
     */
    void handleToplevelEvent(ToplevelEvent event);

}
