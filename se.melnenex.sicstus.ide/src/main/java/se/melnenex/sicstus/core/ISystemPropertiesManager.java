/*
 * Manages named path variables whose values are string arrays. Names and whole value arrays are
 * checked separately through validation methods that return a status, and registered listeners are
 * told about variable changes.
 */
package se.melnenex.sicstus.core;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;

/**
 * Manages named, multi-valued path variables.
 */
public interface ISystemPropertiesManager {

    /**
     * Replaces all values for the name at once and can fail with a CoreException.
     */
    public void setValue(String name, String[] value)
	    throws CoreException;

    public String[] getValues(String name);

    public String[] getPathVariableNames();

    public void addChangeListener(IFileSearchPathVariableChangeListener listener);

    public void removeChangeListener(IFileSearchPathVariableChangeListener listener);

    boolean isDefined(String name);

    IStatus validateName(String name);

    IStatus validateValue(String[] values);
}
