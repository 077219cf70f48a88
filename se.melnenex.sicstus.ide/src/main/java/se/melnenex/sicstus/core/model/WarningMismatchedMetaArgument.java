/*
 * Offers quick fixes for a predicate reference whose arguments don't match the expected
 * meta-argument modes. collectProposals merges per-position overrides into a copy of the expected
 * modes and builds a refactoring that adds a meta_predicate directive. It then looks for the first
 * meta_predicate directive of the local predicate, accepting it only if it is not recovered and
 * belongs to the same model. When that directive's indicator can be located inside its term, a
 * term rewrite replaces just the mode arguments that change. Otherwise the add-directive proposal
 * is offered, and the rewrite reuses its preview text.
 */
package se.melnenex.sicstus.core.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.text.contentassist.ICompletionProposal;

import se.melnenex.sicstus.core.AbstractWarningPredRef;
import se.melnenex.sicstus.core.CallableTerm;
import se.melnenex.sicstus.core.CreateMetaDirectiveRefactoring;
import se.melnenex.sicstus.core.IError;
import se.melnenex.sicstus.core.IProblemRequestor;
import se.melnenex.sicstus.core.ITerm;
import se.melnenex.sicstus.core.NumberTerm;
import se.melnenex.sicstus.core.PrologCore;
import se.melnenex.sicstus.core.TermSelector;
import se.melnenex.sicstus.core.TermUtils;
import se.melnenex.sicstus.editor.PrologRefactoring;
import se.melnenex.sicstus.editor.PrologSourceViewerConfiguration;
import se.melnenex.sicstus.editor.RefactoringCorrectionProposal;
import se.melnenex.sicstus.editor.RewriteTermRefactoring;
import se.melnenex.sicstus.scanner.IQualifiedFunctorReference;
import se.melnenex.sicstus.scanner.Term;
import se.melnenex.sicstus.utils.Utils;

public class WarningMismatchedMetaArgument extends AbstractWarningPredRef {

    /**
     * Expected meta info for each argument position, indexed from 0. iOverrides replaces single
     * positions by index.
     */
    private final MetaInfo[] iArgs;
    private final Map<Integer, MetaInfo> iOverrides;

    public WarningMismatchedMetaArgument(IError pParent,
                                         IQualifiedFunctorReference pPredRef,
                                         MetaInfo[] pArgs,
                                         Map<Integer, MetaInfo> pOverrides,
                                         Object[] pFormatArguments) {
	super(pParent, pPredRef, pFormatArguments);
	iArgs = pArgs;
	iOverrides = pOverrides;
    }

    public WarningMismatchedMetaArgument(IError pParent,
                                         IQualifiedFunctorReference pPredRef,
                                         MetaInfo[] pArgs,
                                         Object[] pFormatArguments) {
	// An empty map means no overrides, so getOrDefault later falls back to iArgs at every
	// position.
	this(pParent, pPredRef, pArgs, Collections.<Integer,MetaInfo>emptyMap(), pFormatArguments);
    }

    @Override
    public ICompletionProposal[] collectProposals(PrologSourceViewerConfiguration.PrologAssistContext pPrologAssistContext) {
	List<ICompletionProposal> res = new ArrayList<>();

	final PrologLoadUnitModel model = pPrologAssistContext.getModel();
	if (getArgs() != null &&
            model != null) {
	    final IQualifiedFunctorReference predRef = getPredRef();
	    if (predRef != null) {
                final CreateMetaDirectiveRefactoring createMetaRefactoring;
                PrologRefactoring modifyExistingMetaRefactoring = null;
                // Some arguments have overrides
                final MetaInfo[] argsWithOverrides = getArgs().clone();
                for (Map.Entry<Integer,MetaInfo> e : getOverrides().entrySet()) {
                    final int overrideIndex = e.getKey();
                    assert Utils.invariant(overrideIndex < argsWithOverrides.length);
                    // With assertions disabled, an override index at or past the array length is
                    // dropped rather than written.
                    if (overrideIndex < argsWithOverrides.length) {
                        argsWithOverrides[overrideIndex] = e.getValue();
                    }
                }

                // Always built, because it is both the fallback proposal and the source of the
                // modify proposal's preview text.
                createMetaRefactoring = new CreateMetaDirectiveRefactoring(predRef,
                                                                           argsWithOverrides,
                                                                           model,
                                                                           pPrologAssistContext.getDocument(),
                                                                           pPrologAssistContext.getEditor());
                final PrologModelPredicate predicate = model.getLocalPredicate(predRef);
                PrologModelMetaPredicateDirective existingMetaPredicateDirective = null;
                if (predicate != null) {
                    // Only the first meta_predicate directive is examined. The loop stops there
                    // even if that directive is recovered or from another model, and then
                    // existingMetaPredicateDirective stays null.
                    findMeta: for (PrologModelDirective d : predicate.getDirectives()) {
                        if (d instanceof PrologModelMetaPredicateDirective) {
                            final PrologModelMetaPredicateDirective metaDirective = (PrologModelMetaPredicateDirective)d;
                            assert Utils.expect(!metaDirective.isRecovered());
                            if (!metaDirective.isRecovered()) {
                                assert Utils.expect(metaDirective.getModel() == model);
                                if (metaDirective.getModel() == model) {
                                    existingMetaPredicateDirective = metaDirective;
                                }
                            }
                            break findMeta;
                        }
                    }
                }
                if (existingMetaPredicateDirective != null) {
                    final String name = "Modify existing meta_predicate directive";
                    final Term[] indicators = existingMetaPredicateDirective.getPredRefIndicators(predRef);
                    final PrologModelTextElement textElement = existingMetaPredicateDirective;
                    List<Term> unwrappedIndicators = new ArrayList<>();
                    if (indicators != null) {
                        assert Utils.invariant(indicators.length > 0);
                        assert Utils.expect(indicators.length == 1);
                        // Unwrap module
                        for (Term wrapped : indicators) {
                            // Indicators may be module-qualified. getModule strips the module
                            // using the directive's module context, so only the bare indicator is
                            // looked for in the directive term.
                            PrologLoadUnitModelManager.Parts parts = PrologLoadUnitModelManager.getModule(wrapped, textElement.getModuleContext());
                            assert Utils.expect(parts != null);
                            if (parts != null) {
                                unwrappedIndicators.add(parts.getTerm());
                            }
                        }
                    }
                    Term textElementTerm = textElement.getTerm().getTerm();
                    final Term from = textElementTerm;
                    // Paths are computed once against the directive term and reused in
                    // createSubstitutions to pick the same indicators out of pOldTerm. If none are
                    // found, no modify proposal is made and the add proposal is used instead.
                    final List<TermSelector> indicatorPaths = TermUtils.pathTo(from, unwrappedIndicators);
                    if (!indicatorPaths.isEmpty()) {
                        modifyExistingMetaRefactoring = new RewriteTermRefactoring(name,
                                                                                   textElementTerm,
                                                                                   from,
                                                                                   model,
                                                                                   pPrologAssistContext.getDocument()) {
                            @Override
                            public String getAdditionalProposalInfo(IProgressMonitor pMonitor) throws CoreException {
                                // Shows the same preview text as the add-directive refactoring.
                                return createMetaRefactoring.getAdditionalProposalInfo(pMonitor);
                            }

                            @Override
                            protected List<Map<ITerm, ITerm>> createSubstitutions(ITerm pOldTerm,
                                                                                  ITerm pTextTerm) {
                                Map<ITerm, ITerm> substitutions = new HashMap<>();
                                List<Term> oldIndicators = TermUtils.select((Term)pOldTerm, indicatorPaths);
                                for (Term oldIndicator : oldIndicators) {
                                    assert Utils.invariant(Term.isCallable(oldIndicator, predRef.getName(), predRef.getArity()));
                                    assert Utils.invariant(Term.isCallable(oldIndicator, predRef.getName(), getArgs().length));
                                    // An indicator whose name or arity differs from the predicate
                                    // stops the scan, and whatever substitutions were gathered so
                                    // far are returned.
                                    if (!Term.isCallable(oldIndicator, predRef.getName(), predRef.getArity())) {
                                        break;
                                    }
                                    // Problems from re-parsing go into this local requestor, which
                                    // is not read afterwards.
                                    final IProblemRequestor problemRequestor = new CollectingProblemRequestor();
                                    final MetaPredicateIndicator meh = PrologCore.parseModeIndicator(oldIndicator,
                                                                                                     textElement.getModuleContext(),
                                                                                                     MetaPredicateIndicator.Type.META,
                                                                                                     problemRequestor,
                                                                                                     model);
                                    assert Utils.expect(meh != null);
                                    assert Utils.expect(meh == null || meh.getPredRef().equals(predRef));
                                    if (meh != null) {
                                        final MetaInfo[] oldModeIndicators = meh.getArgIndicators();
                                        for (int i = 0; i < oldIndicator.getArity(); i++) {
                                            final MetaInfo oldModeIndicator = oldModeIndicators[i];
                                            final Term oldModeTerm = oldIndicator.getArg(i);
                                            // Each position uses its override if present,
                                            // otherwise the expected mode. Example: an override
                                            // making position 1 a closure with 2 suppressed
                                            // arguments rewrites that argument to the number 2.
                                            final MetaInfo newMode = getOverrides().getOrDefault(i, getArgs()[i]);
                                            if (newMode.equals(oldModeIndicator)) {
                                                // no change
                                                assert Utils.noop();
                                            } else if (newMode.isMeta() || oldModeIndicator.isMeta()) {
                                                final ITerm newModeTerm;
                                                if (newMode.isClosure()) {
                                                    newModeTerm = NumberTerm.create(newMode.getSuppressedArguments());
                                                } else {
                                                    // A non-closure mode is written as a callable term
                                                    // built from getMode().
                                                    newModeTerm = CallableTerm.create(newMode.getMode());
                                                }
                                                assert Utils.invariant(!substitutions.containsKey(oldModeTerm));
                                                substitutions.put(oldModeTerm, newModeTerm);
                                            } else {
                                                assert Utils.noop();
                                            }
                                        }
                                    }
                                }
                                return Collections.singletonList(substitutions);
                            }
                        };
                        res.add(new RefactoringCorrectionProposal("Modify existing meta_predicate directive", modifyExistingMetaRefactoring));
                    }
                }
                // The add proposal appears only when no modify proposal was built, so the two are
                // never offered together.
                if (modifyExistingMetaRefactoring == null) {
                    res.add(new RefactoringCorrectionProposal("Add a meta_predicate directive", createMetaRefactoring));
                }
            }
	}

	ICompletionProposal[] superProposals = super.collectProposals(pPrologAssistContext);
	// The superclass is expected to contribute nothing here, but its result is still appended.
	assert Utils.expect(superProposals != null && superProposals.length == 0);
	Collections.addAll(res, superProposals);

	return res.toArray(NO_PROPOSALS);
    }

    /**
     * Both collectProposals and createSubstitutions read the modes through getArgs and
     * getOverrides, so overriding these changes the merged modes and the per-position choice
     * alike.
     */
    protected MetaInfo[] getArgs() {
	return iArgs;
    }

    protected Map<Integer, MetaInfo> getOverrides() {
	return iOverrides;
    }
}
