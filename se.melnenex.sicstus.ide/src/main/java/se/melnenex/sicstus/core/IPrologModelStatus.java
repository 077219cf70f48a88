package se.melnenex.sicstus.core;

import org.eclipse.core.runtime.IStatus;

/**
 * Used to represent internal Prolog model status objects.
 * 
 * IPrologModelStatus are used to record errors in the Prolog model.
 * 
 * @see IPrologModelStatusConstants
 */
public interface IPrologModelStatus extends IStatus {

}
