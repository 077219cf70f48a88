/*
 * Offers a refactoring that declares one predicate as documented by another. It inserts a
 * directive built from COLON_MINUS, IS and DOCUMENTED_AS terms around the two head references.
 * Placement uses the predicate directive group, with the offset of the predicate's first clause in
 * this load unit as the hint.
 */
package se.melnenex.sicstus.core;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.jface.text.IDocument;

import se.melnenex.sicstus.core.model.PrologLoadUnitModel;
import se.melnenex.sicstus.core.model.PrologModelClause;
import se.melnenex.sicstus.core.model.PrologModelPredicate;
import se.melnenex.sicstus.editor.PrologEditor;
import se.melnenex.sicstus.editor.RefactoringCommandUtil;
import se.melnenex.sicstus.scanner.AbstractCreatePredRefDeclaratonDirectiveRefactoring;
import se.melnenex.sicstus.scanner.IFunctorReference;
import se.melnenex.sicstus.scanner.IQualifiedFunctorReference;
import se.melnenex.sicstus.scanner.Name;
import se.melnenex.sicstus.utils.Utils;

public class CreateDocumentedAsRefactoring extends
		AbstractCreatePredRefDeclaratonDirectiveRefactoring {

	private final IFunctorReference iDocumenterPredRef;
	private final IDocument iDocument;

	public CreateDocumentedAsRefactoring(IQualifiedFunctorReference predRef, IQualifiedFunctorReference documenterPredRef,
			PrologLoadUnitModel model, PrologEditor editor, IDocument document) {
		super(predRef, model, editor);
		// The documenter must have a name and an arity from 0 to 255; this is checked only when
		// asserts are enabled.
		assert Utils
				.invariant(documenterPredRef != null
						&& documenterPredRef.getName() != null
						&& documenterPredRef.getArity() >= 0
						&& documenterPredRef.getArity() <= 255);
		iDocumenterPredRef = documenterPredRef;
		iDocument = document;
	}

	/**
	 * The label shows the documenter in its quoted predicate-reference form.
	 */
	@Override
	public String getName() {
		return "Declare predicate documented as "
				+ RefactoringCommandUtil.writeqPredRef(getDocumenterPredRef());
	}

	/**
	 * The nesting is COLON_MINUS(IS(head of the predicate, DOCUMENTED_AS(head of the
	 * documenter))), so the documenter appears only as the argument of DOCUMENTED_AS.
	 */
	@Override
	public ITerm getDirectiveTerm() {
		return CreateTermUtils.t(Name.COLON_MINUS, CreateTermUtils.t(
				Name.IS,
				RefactoringCommandUtil.getHeadRef(getPredRef()),
				CreateTermUtils.t(Name.DOCUMENTED_AS,
						RefactoringCommandUtil
								.getHeadRef(getDocumenterPredRef()))));
	}


	public IFunctorReference getDocumenterPredRef() {
		return iDocumenterPredRef;
	}

	/**
	 * Takes the group's insertion point near the hint and snaps it to the last safe line offset.
	 * If the result is negative, the raw hint is used.
	 */
	@Override
	protected int getInsertionOffset() throws CoreException {
		final int insertOffsetHint = getInsertOffsetHint();
		int insertOffset = getModel().getLastSafeLineOffset(RefactoringCommandUtil.getDirectiveInsertionPoint(getDirectiveGroup(), insertOffsetHint, getModel()));
		return (insertOffset >= 0) ? insertOffset : insertOffsetHint;
	}


	/**
	 * The first clause in this load unit wins. Clauses from other units are skipped, since their
	 * offsets point into other text.
	 */
	@Override
	public int getInsertOffsetHint() {
		PrologModelPredicate pred = getModel().getLocalPredicate(
				getPredRef());
		IPrologLoadUnitHandle unit = getModel().getUnit();
		if (pred != null) {
			for (PrologModelClause cl : pred.getClauses()) {
				if (unit.equals(cl.getModel().getUnit())) {
					return cl.getOffset();
				}
			}
		}
		return super.getInsertOffsetHint();
	}

	
	@Override
	public RefactoringCommandUtil.DirectiveGroup getDirectiveGroup() {
		return RefactoringCommandUtil.DirectiveGroup.PREDICATE;
	}
	
	
	@Override
	public IDocument getDocument() {
		return iDocument;
	}

	}
