/*
 * Contract for named lists of file search paths: read merged values, list names, apply validated
 * changes and notify listeners. FileSearchPathVariableManager implements it, returning predefined
 * values followed by user values.
 */
package se.melnenex.sicstus.core;

import java.util.Map;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;

public interface IFileSearchPathVariableManager {

	/**
	 * A null or empty array removes the variable.
	 */
	public abstract void setValues(final Map<String, String[]> changes) throws CoreException;

	public abstract String[] getValues(String varName);

	public abstract String[] getPathVariableNames(boolean excludePredefined);

	public abstract void addChangeListener(
			IFileSearchPathVariablesChangeListener iQFVAdapter);

	@Deprecated
	public abstract void removeChangeListener(
			IFileSearchPathVariablesChangeListener listener);

	public abstract IStatus validateName(String newName);

	public abstract IStatus validateValue(String[] newValue);

	void setPredefinedValues(Map<String, String[]> changes) throws CoreException;

}
