/*
 * Models a module directive in which the declared module name is passed to the superclass as the
 * module context. The exported predicate references and their indicator terms become its predicate
 * list, and it reports that it does not define them.
 */
package se.melnenex.sicstus.core.model;

import java.util.List;

import se.melnenex.sicstus.scanner.IName;
import se.melnenex.sicstus.scanner.IQualifiedFunctorReference;
import se.melnenex.sicstus.scanner.Term;

/**
 * Represents a module directive.
 */
public class PrologModelModuleDirective extends PrologModelPredicateIndicatorDirective {

	public PrologModelModuleDirective(final IName declaredModule, final List<IQualifiedFunctorReference> exportPreds, final List<Term> piList, Term rawTerm, final PrologLoadUnitModel model) {
		super(exportPreds, piList, rawTerm, declaredModule, model);
	}

	@Override
	public String getName() {
		return "module";
	}

	@Override
	public final boolean isPredicateDefining() {
		return false;
	}
}
