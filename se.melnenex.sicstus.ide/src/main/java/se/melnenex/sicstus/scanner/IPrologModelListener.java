/*
 * Callback that receives an array of load-unit models reported as changed.
 */
package se.melnenex.sicstus.scanner;

import se.melnenex.sicstus.core.model.PrologLoadUnitModel;

public interface IPrologModelListener {

	public abstract void modelsChanged (PrologLoadUnitModel[] models);

}
