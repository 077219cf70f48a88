package se.melnenex.sicstus.core;

/**
 * Registered through ISystemPropertyManager.addChangeListener to receive each system property
 * change.
 */
public interface ISystemPropertyChangeListener {

    /**
     * Notifies this ISystemPropertyChangeListener that some system properties
     * have been changed.
     * 
     * @param event
     *            {@link ISystemPropertyChangeEvent}
     */
    void systemPropertyChanged(ISystemPropertyChangeEvent event);
}
