/*
 * Manages single-valued named system properties. Callers can set, read, list, check and validate
 * them, listen for changes, or take every property at once as one map.
 */
package se.melnenex.sicstus.core;

import com.github.krukow.clj_lang.PersistentHashMap;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;

public interface ISystemPropertyManager {

    void setValue(String name, String value)
	    throws CoreException;

    String getValue(String name);

    String[] getSystemPropertyNames();

    void addChangeListener(ISystemPropertyChangeListener listener);

    void removeChangeListener(ISystemPropertyChangeListener listener);

    boolean isDefined(String name);

    IStatus validateName(String name);

    IStatus validateValue(String value);

    /**
     * The persistent map is immutable, so updating it yields a new map instead of changing this
     * one.
     */
    PersistentHashMap<String, String> getSystemProperties();

}
