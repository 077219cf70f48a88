package se.melnenex.sicstus.core;

import se.melnenex.sicstus.scanner.IName;

/**
 * An eclipse project in the Prolog model.
 * 
 */
public interface IPrologProject {
	
	/**
	 * Resolves the library search path alias configured for this project.
	 * 
	 * @return the resolved library search path alias, or <code>null</code>
	 *         if there is no such mapping
	 */
    IName resolveLibrarySearchPathAlias();
	
	/**
	 * Answers true if this project is a reference project.
	 * 
	 * @return true if this project is configured as a reference project
	 */
	boolean isReferenceProject();

    /**
     * @return The underlying Eclipse project.
     */
    org.eclipse.core.resources.IProject getProject();

}
