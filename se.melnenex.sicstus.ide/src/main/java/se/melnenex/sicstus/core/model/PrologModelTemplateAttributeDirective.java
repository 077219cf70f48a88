/*
 * Models a template-attribute directive for one predicate. The reference, reference term,
 * indicator, attribute term, raw term, module context and model are stored by the shared
 * superclass, and only a display name is added.
 */
package se.melnenex.sicstus.core.model;

import se.melnenex.sicstus.scanner.IName;
import se.melnenex.sicstus.scanner.IQualifiedFunctorReference;
import se.melnenex.sicstus.scanner.PredRefTerm;
import se.melnenex.sicstus.scanner.Term;

public final class PrologModelTemplateAttributeDirective extends AbstractPrologModelPredicateIsDirective {

	public PrologModelTemplateAttributeDirective(final IQualifiedFunctorReference ref, PredRefTerm predRefTerm, Term predIndicator, Term attributeTerm, Term rawTerm, final IName moduleContext, final PrologLoadUnitModel model) {
		super(ref, predRefTerm, predIndicator, attributeTerm, rawTerm, moduleContext, model);
	}

	@Override
	public final String getName() {
		return "template attribute directive";
	}
}
