/*
 * Offers a refactoring that inserts a declaration of a predicate's determinacy. The declaration is
 * a directive built from COLON_MINUS and IS terms around the predicate's head reference and a
 * determinacy atom taken from DeterminismAnalyzer's solution-count result. The directive belongs
 * to the predicate directive group, and the offset of the predicate's first clause in this load
 * unit serves as the placement hint. getAdditionalProposalInfo renders the directive as it would
 * be written at the insertion point and wraps it in an HTML pre block for the proposal preview.
 */
package se.melnenex.sicstus.core;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.jface.text.IDocument;

import se.melnenex.sicstus.core.model.DeterminismAnalyzer;
import se.melnenex.sicstus.core.model.PrologLoadUnitModel;
import se.melnenex.sicstus.core.model.PrologModelClause;
import se.melnenex.sicstus.core.model.PrologModelPredicate;
import se.melnenex.sicstus.editor.PortrayedTermUtils;
import se.melnenex.sicstus.editor.PrologEditor;
import se.melnenex.sicstus.editor.RefactoringCommandUtil;
import se.melnenex.sicstus.ide.plugin.PluginLog;
import se.melnenex.sicstus.scanner.AbstractCreatePredRefDeclaratonDirectiveRefactoring;
import se.melnenex.sicstus.scanner.IName;
import se.melnenex.sicstus.scanner.IQualifiedFunctorReference;
import se.melnenex.sicstus.scanner.Name;
import se.melnenex.sicstus.utils.Utils;

public class CreateDeterminacyRefactoring extends
		AbstractCreatePredRefDeclaratonDirectiveRefactoring {

	private final IDocument iDocument;

	public CreateDeterminacyRefactoring(IQualifiedFunctorReference predRef,
			PrologLoadUnitModel model, PrologEditor editor, IDocument document) {
		super(predRef, model, editor);
		iDocument = document;
	}

	@Override
	public String getName() {
		return "Declare predicate determinacy XX";
	}


	@Override
	public String getAdditionalProposalInfo(IProgressMonitor monitor) throws CoreException {
		RefactoringCommandUtil.PortrayOptions.PortrayedTerm portrayedTerm = getPortrayedTerm();

		// Two progress units: one for portraying the term, or one for the superclass fallback if
		// portraying fails.
		SubMonitor sm = SubMonitor.convert(monitor, 2);

		ITerm term = portrayedTerm.getTerm();

		String text;
		PrologLoadUnitModel model = getModel();
		try {
			boolean implicitEOL = QUOTE_NEWLINES;

			// A non-positive insertion offset, including 0, is replaced by Integer.MAX_VALUE
			// before being passed to portrayElement as the syntax offset.
			int syntaxOffset = getInsertionOffset();
			if (syntaxOffset <= 0) 
				syntaxOffset = Integer.MAX_VALUE;
			
			text = PortrayedTermUtils.portrayElement(term, model.getContentsDocument(),
									model, implicitEOL, syntaxOffset, OUTPUT_FULL_STOP, sm.split(1));
		}
		catch(CoreException e) {
			PluginLog.logError(e);
			return super.getAdditionalProposalInfo(sm.split(1));
		}

		StringBuilder sb = new StringBuilder();
		sb.append("<pre>");
		sb.append(PrologCore.htmlQuote(text, false));
		sb.append("</pre>");

		return sb.toString();
	}

	private static final boolean OUTPUT_FULL_STOP = true;
	private static final boolean QUOTE_NEWLINES = true;

	/**
	 * The nesting is COLON_MINUS(IS(head reference, atom from getDeterminacyName)), which yields a
	 * single directive term.
	 */
	@Override
	public ITerm getDirectiveTerm() {
		return CreateTermUtils.t(Name.COLON_MINUS, 
					CreateTermUtils.t(Name.IS, RefactoringCommandUtil.getHeadRef(getPredRef()), 
							CreateTermUtils.t(getDeterminacyName())));
	}

	/**
	 * Maps the analyser's solution-count domain to a name: ZERO to FAILING, ONE to DET,
	 * ZERO_OR_ONE to SEMIDET, ONE_OR_MORE to MULTI and ZERO_OR_MORE to NONDET. The result falls
	 * back to NONDET, the name that covers every solution count, in three cases: the predicate has
	 * no local definition, the analysis returns null, or an unlisted domain value reaches the
	 * default branch.
	 */
	protected IName getDeterminacyName() {
		PrologModelPredicate pred = getModel().getLocalPredicate(getPredRef());
		if (pred != null) {
			DeterminismAnalyzer.NumberOfSolutionsDomain analysisResult = DeterminismAnalyzer.getPredicateDomain(pred);
			assert(Utils.ignore(analysisResult)); // Only used when asserts enabled
			if (analysisResult != null) {
				switch (analysisResult) {
					case ZERO:
						return Name.FAILING;
					case ONE:
						return Name.DET;
					case ZERO_OR_ONE:
						return Name.SEMIDET;
					case ONE_OR_MORE:
						return Name.MULTI;
					case ZERO_OR_MORE:
						return Name.NONDET;
					default: 
						assert(Utils.unexpected());
				}
			}
		}
		return Name.NONDET;
	}


	/**
	 * Asks RefactoringCommandUtil for this group's directive insertion point near the hint, then
	 * snaps it to the model's last safe line offset. If that yields a negative offset, the hint
	 * itself is used.
	 */
	@Override
	protected int getInsertionOffset() throws CoreException {
		final int insertOffsetHint = getInsertOffsetHint();
		int insertOffset = getModel().getLastSafeLineOffset(RefactoringCommandUtil.getDirectiveInsertionPoint(getDirectiveGroup(), insertOffsetHint, getModel()));
		return (insertOffset >= 0) ? insertOffset : insertOffsetHint;
	}


	/**
	 * Returns the offset of the first clause whose model belongs to this load unit, skipping
	 * clauses from other units. It falls back to the superclass hint when the predicate is not
	 * local or has no clause in this unit.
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
