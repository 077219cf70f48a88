package se.melnenex.sicstus.core;

/**
 * Describes one change to a named system property. getType returns VARIABLE_CHANGED (1),
 * VARIABLE_CREATED (2) or VARIABLE_DELETED (3), and getValue gives the new value.
 */
public interface ISystemPropertyChangeEvent {
    
    /**
     * A constant indicating the variable has changed.
     */
    public int VARIABLE_CHANGED = 1;

    /**
     * A constant indicating the variable has been created.
     */
    public int VARIABLE_CREATED = 2;

    /**
     * A constant indicating the variable has been deleted.
     */
    public int VARIABLE_DELETED = 3;
    
    /**
     * Returns the new value of the variable.
     * 
     * @return new value of the variable
     */
    String getValue();

    /**
     * Returns the name of the variable.
     * 
     * @return the name of the variable
     */
    String getVariableName();

    /**
     * Returns the source of the change
     * 
     * @return the source of the change
     */
    Object getSource();

    /**
     * Returns the type of the event.
     * 
     * @return type of event (value, created, or deleted)
     * @see #VARIABLE_CHANGED
     * @see #VARIABLE_CREATED
     * @see #VARIABLE_DELETED
     */
    int getType();
}
