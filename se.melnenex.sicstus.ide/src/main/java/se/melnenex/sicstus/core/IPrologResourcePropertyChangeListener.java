package se.melnenex.sicstus.core;

/**
 * Callback for changes to resource properties such as the states in IPrologResourceProperties2.
 */
public interface IPrologResourcePropertyChangeListener {

    /**
     * Notifies this IPrologResourcePropertyChangeListener that some properties have been
     * changed.
     * 
     * @param event
     */
    void resourcePropertyChanged(PrologResourcePropertyChangeEvent event);
}
