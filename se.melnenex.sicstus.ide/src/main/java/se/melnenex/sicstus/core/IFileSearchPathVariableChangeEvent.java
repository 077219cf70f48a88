/*
 * Change event for one file search path variable: its name, new value, source, and whether it was
 * created, changed or deleted.
 */
package se.melnenex.sicstus.core;

public interface IFileSearchPathVariableChangeEvent {

	public static enum EventType {
		VARIABLE_DELETED,
		VARIABLE_CHANGED,
		VARIABLE_CREATED;
	};

	/**
	 * Aliases for the enum values, usable without the EventType qualifier.
	 */
	public static final EventType VARIABLE_CHANGED = EventType.VARIABLE_CHANGED;
	public static final EventType VARIABLE_CREATED = EventType.VARIABLE_CREATED;

	public static final EventType VARIABLE_DELETED = EventType.VARIABLE_DELETED;
	
	public abstract String[] getValue();

	public abstract String getVariableName();

	public abstract Object getSource();
	
	public abstract EventType getType();

}
