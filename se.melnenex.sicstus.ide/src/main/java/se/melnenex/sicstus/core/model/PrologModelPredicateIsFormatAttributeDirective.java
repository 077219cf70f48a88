/*
 * Models a format-attribute directive for one predicate. Besides the terms stored by the shared
 * superclass, it records two argument positions, one for the format control argument and one for
 * the format arguments, both fixed at construction.
 */
package se.melnenex.sicstus.core.model;

import se.melnenex.sicstus.scanner.IName;
import se.melnenex.sicstus.scanner.IQualifiedFunctorReference;
import se.melnenex.sicstus.scanner.PredRefTerm;
import se.melnenex.sicstus.scanner.Term;

public final class PrologModelPredicateIsFormatAttributeDirective extends AbstractPrologModelPredicateIsDirective {

	/**
	 * Both positions are stored exactly as given; nothing here checks them against the predicate's
	 * arity.
	 */
	private final int iFormatControlArgNo;
	private final int iFormatArgsArgNo;

	public PrologModelPredicateIsFormatAttributeDirective(final IQualifiedFunctorReference ref, final int formatControlArgNo, final int formatArgsArgNo, PredRefTerm predRefTerm, Term predIndicator, Term attributeTerm, Term rawTerm, final IName moduleContext, final PrologLoadUnitModel model) {
		super(ref, predRefTerm, predIndicator, attributeTerm, rawTerm, moduleContext, model);

		iFormatControlArgNo = formatControlArgNo;
		iFormatArgsArgNo = formatArgsArgNo;
	}

	@Override
	public final String getName() {
		return "format attribute directive";
	}

	public int getFormatControlArgNo() {
		return iFormatControlArgNo;
	}

	public int getFormatArgsArgNo() {
		return iFormatArgsArgNo;
	}
}
