/*
 * Carries one change of a file search path variable from its manager, which becomes the event
 * source, to the listeners: the variable's name, its value as a string array and the kind of
 * change, all fixed when the event is built.
 */
package se.melnenex.sicstus.core;

import java.util.EventObject;

/**
 * A change of one file search path variable, sent by a {@link IFileSearchPathVariableManager} to
 * its listeners.
 */
public class FileSearchPathVariableChangeEvent extends EventObject implements IFileSearchPathVariableChangeEvent {

	private static final long serialVersionUID = 1L;

	private final String variableName;
	private final String[] value;
	private final EventType type;

	public FileSearchPathVariableChangeEvent(IFileSearchPathVariableManager source, String variableName,
			String[] value, EventType type) {
		super(source);
		this.variableName = variableName;
		// The array is kept without a copy, and getValue returns that same array, so a change made
		// to it by the sender or any listener is seen by all of them.
		this.value = value;
		this.type = type;
	}

	@Override
	public String[] getValue() {
		return value;
	}

	@Override
	public String getVariableName() {
		return variableName;
	}

	@Override
	public EventType getType() {
		return type;
	}
}
