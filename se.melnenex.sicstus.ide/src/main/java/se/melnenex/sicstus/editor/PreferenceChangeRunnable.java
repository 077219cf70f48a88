/*
 * Wraps one preference change event with its listener so the change can be handled later as a
 * Runnable. When run, it passes the event's key, old value and new value to
 * firePropertyChangeEvent on the adapter held by the listener.
 */
package se.melnenex.sicstus.editor;

import org.eclipse.core.runtime.preferences.IEclipsePreferences;

/* Forwards a preference change event to the adapter owning the listener. */
class PreferenceChangeRunnable implements Runnable {
    final private PrologEditor.EclipsePreferencesAdapter.PreferenceChangeListener listener;
    final private IEclipsePreferences.PreferenceChangeEvent event;
    
    PreferenceChangeRunnable(PrologEditor.EclipsePreferencesAdapter.PreferenceChangeListener listener,
            IEclipsePreferences.PreferenceChangeEvent event) {
        this.listener = listener;
        this.event = event;
    }
    
    @Override
    public void run() {
        listener.adapter.firePropertyChangeEvent(event.getKey(), 
                                                 event.getOldValue(), event.getNewValue());
    }
}
