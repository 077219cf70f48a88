/*
 * Carries one system property change from a property manager to its listeners: the variable name,
 * its value and an int type code, all fixed at construction.
 */
package se.melnenex.sicstus.core;

import java.util.EventObject;

/**
 * A change of one system property, sent by a {@link ISystemPropertyManager} to its listeners.
 */
public class SystemPropertyChangeEvent extends EventObject implements ISystemPropertyChangeEvent {

    private static final long serialVersionUID = 1L;

    private final String variableName;
    private final String value;
    private final int type;

    public SystemPropertyChangeEvent(ISystemPropertyManager source, String variableName, String value, int type) {
        // The manager becomes the event source, which listeners read back through getSource;
        // EventObject rejects a null source with IllegalArgumentException.
        super(source);
        this.variableName = variableName;
        this.value = value;
        this.type = type;
    }

    @Override
    public String getValue() {
        return value;
    }

    @Override
    public String getVariableName() {
        return variableName;
    }

    @Override
    public int getType() {
        return type;
    }
}
