/*
 * Describes a Prolog module by its name, its exported predicate references and the load unit that
 * defines it, optionally with the model it came from. Every constructor funnels into the protected
 * one, which deduplicates the exports through a set and snapshots that set into the array returned
 * by getExports. isExported answers from the set. getModel maps the defining model to its include
 * root model rather than returning the defining model itself, and returns null when no model was
 * given.
 */
package se.melnenex.sicstus.core.model;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import se.melnenex.sicstus.core.IPrologLoadUnitHandle;
import se.melnenex.sicstus.scanner.IName;
import se.melnenex.sicstus.scanner.IQualifiedFunctorReference;

public class PrologModelModule implements IModuleInfo {

	private static final List<IQualifiedFunctorReference> EMPTY_LIST = Collections.emptyList();

	private final IName iName;
	private final Set<IQualifiedFunctorReference> iExportsSet;
	private final IQualifiedFunctorReference[] iExports;
	private final IPrologLoadUnitHandle iUnit;
	private final PrologLoadUnitModel iModel;

	/**
	 * Creates a PrologModelModule.
	 * 
	 * @param name
	 *            name of the module
	 * @param exportPreds
	 *            exported predicates
	 * @param unit
	 *            unit defining the module
	 * @param model
	 *            model defining the module
	 */
	protected PrologModelModule(IName name, List<IQualifiedFunctorReference> exportPreds, IPrologLoadUnitHandle unit, PrologLoadUnitModel model) {
		assert name != null;
		assert exportPreds != null;
		iName = name;
		// Copying into a HashSet drops duplicate exports, so the array built next follows the
		// set's iteration order, not the order of the export list.
		iExportsSet = new HashSet<IQualifiedFunctorReference>(exportPreds);
		iExports = iExportsSet.toArray(new IQualifiedFunctorReference[0]);
		iUnit = unit;
		iModel = model;
	}

	public PrologModelModule(IName name, List<IQualifiedFunctorReference> exportPreds, IPrologLoadUnitHandle unit) {
		// A module built this way has no model, so both getDefiningModel and getModel return null.
		this(name, exportPreds, unit, null);
	}

	public PrologModelModule(IName name, List<IQualifiedFunctorReference> exportPreds, PrologLoadUnitModel model) {
		// The unit is read from the model, so model must not be null here.
		this(name, exportPreds, model.getUnit(), model);
	}

	public PrologModelModule(IName name, IPrologLoadUnitHandle unit) {
		this(name, EMPTY_LIST, unit);
	}

	public PrologModelModule(IName name, PrologLoadUnitModel model) {
		this(name, EMPTY_LIST, model);
	}

	@Override
	public IName getName() {
		return iName;
	}

	@Override
	public IQualifiedFunctorReference[] getExports() {
		return iExports;
	}

	public boolean isExported(IQualifiedFunctorReference predRef) {
		synchronized (iExportsSet) {
			return iExportsSet.contains(predRef);
		}
	}

	@Override
	public IPrologLoadUnitHandle getUnit() {
		return iUnit;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder("<");
		sb.append(super.toString());
		sb.append(" ");
		sb.append(getName());
		sb.append(">");
		return sb.toString();
	}
	
	public PrologLoadUnitModel getDefiningModel() {
		return iModel;
	}
	
	/**
	 * Returns the include root model of the defining model, or <code>null</code> if there is no defining model.
	 */
	public PrologLoadUnitModel getModel() {
		return iModel != null ? iModel.getIncludeRootModel() : null;
	}
}
