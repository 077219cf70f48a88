package se.melnenex.sicstus.core.model;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.eclipse.core.runtime.SubMonitor;
import se.melnenex.sicstus.core.ErrorWithFormatArgs;
import se.melnenex.sicstus.core.IProblemRequestor;
import se.melnenex.sicstus.core.ISourceCharsProvider;
import se.melnenex.sicstus.core.PrologCore;
import se.melnenex.sicstus.core.WarningUndefinedPredicateHeadReference;
import se.melnenex.sicstus.core.WarningUndefinedPredicateReference;
import se.melnenex.sicstus.editor.PortrayedTermUtils;
import se.melnenex.sicstus.preferences.PreferenceConstants;
import se.melnenex.sicstus.scanner.IQualifiedFunctorReference;
import se.melnenex.sicstus.scanner.Name;
import se.melnenex.sicstus.scanner.Term;
import se.melnenex.sicstus.scanner.Writer;
import se.melnenex.sicstus.utils.Pair;
import se.melnenex.sicstus.utils.Utils;

public final class PrologLoadUnitModel implements ISourceCharsProvider {

    private final List<PrologModelComment> comments = new ArrayList<PrologModelComment>();

    private void reportLateCommentWarnings(PrologModelComment comment,
                                           PrologModelComment[] comments,
                                           int i,
                                           SubMonitor monitor,
                                           IProblemRequestor problemRequestor)
    {
        {
            if (comment.isRecovered()) {
                return;
            }

            String commentText = comment.getText();
            int commentLength = commentText.length();
            if (commentLength <= 1) {
                return;
            }
            
            if (commentText.charAt(0) == '%') {
                if (PortrayedTermUtils.isLibDocSingleLineComment(commentText)) {
                    checkInvalidTabCharacterInMarkupError(comment, problemRequestor);
                }
            } else {
                boolean warnInBipsDocs = getPreferenceStore().getBoolean(PreferenceConstants.P_VERIFY_BIPS_DOCS);
                if (warnInBipsDocs && PrologCore.isBipsMarkupBracketedComment(commentText)) {
                    checkInvalidTabCharacterInMarkupError(comment, problemRequestor);
                }
            }
        }
    }

    private void checkInvalidTabCharacterInMarkupError(PrologModelComment comment,
                                                       IProblemRequestor problemRequestor)
    {
        String commentText = comment.getText();
        int fromIndex = 0;
        int tabOffset;
        while ((tabOffset = commentText.indexOf('\u0009', fromIndex)) >= 0) {
            reportLateError(new InvalidTabCharacterInMarkupError(tabOffset, comment),
                            comment.getOffset() + tabOffset,
                            1,
                            problemRequestor);
            fromIndex = tabOffset + Character.charCount('\u0009');
        }
    }

    private void reportLateDirectiveWarnings2(PrologModelDirective directive,
                                              List<PrologModelTextElement> existingTextElements,
                                              int thisDirectiveIdx,
                                              SubMonitor monitor,
                                              IProblemRequestor problemRequestor)
    {
        if (directive instanceof IPrologModelPredicateIndicatorDirective) {
            reportLatePrologModelPredicateIndicatorDirective2(directive,
                                                              existingTextElements,
                                                              thisDirectiveIdx,
                                                              monitor,
                                                              problemRequestor);
        } else if (directive instanceof PrologModelOperatorDirective) {
            // only interested in preceding clause(s)
            assert Utils.noop();
            for (int i=thisDirectiveIdx - 1; i>=0; i--) {
                PrologModelElement e = existingTextElements.get(i);
                if (e instanceof PrologModelClause) {
                    reportLateError(IProblemRequestor.E_LATE_OPERATOR_DIRECTIVE,
                                    null,
                                    directive.getTerm().getTerm(),
                                    problemRequestor);

                    break;
                }
            }
        } else {
            assert Utils.noop();
            
        }
    }
        
    private void reportLatePrologModelPredicateIndicatorDirective2(PrologModelDirective directive,
                                                  List<PrologModelTextElement> existingTextElements,
                                                  int thisDirectiveIdx,
                                                  SubMonitor monitor,
                                                  IProblemRequestor problemRequestor)
    {
        assert Utils.invariant(directive instanceof IPrologModelPredicateIndicatorDirective);
        assert Utils.invariant(directive.getModel() == this);
        assert Utils.invariant(existingTextElements.get(thisDirectiveIdx) == directive);

        if (directive instanceof PrologModelUseModuleDirective) {
            PrologModelUseModuleDirective loadDirective = (PrologModelUseModuleDirective) directive;

            reportImportConflicts(loadDirective, monitor, problemRequestor);
            
            boolean shouldBeFirst = false;
            switch ($SWITCH_TABLE$se$sics$sicstus$core$model$PrologLoadUnitModel$LoadDirectiveFlag()[loadDirective.getLoadType().ordinal()]) {
            case 1:
                // only interested in preceding clause(s) or non-load directives
                shouldBeFirst = true;
                break;
            case 2:
                assert Utils.invariant(false);
                break;

            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
                // no such warnings
                break;

            case 10:
                assert Utils.invariant(false);
                break;
            default:
                assert Utils.invariant(false);
                break;
            }
            
            if (shouldBeFirst) {
                for (int i=thisDirectiveIdx - 1; i>=0; i--) {
                    PrologModelTextElement e = existingTextElements.get(i);
                    assert Utils.invariant(e.getModel() == this);
                    boolean doWarn;
                    
                    doWarn = false;
                    
                    if (e instanceof PrologModelClause) {
                        doWarn = true;
                    } else {
                        boolean allowedToPrecede = false;
                        if (e instanceof PrologModelUseModuleDirective) {
                            PrologModelUseModuleDirective precedingLoadDirective = (PrologModelUseModuleDirective) e;
                            switch ($SWITCH_TABLE$se$sics$sicstus$core$model$PrologLoadUnitModel$LoadDirectiveFlag()[precedingLoadDirective.getLoadType().ordinal()]) {
                            case 1:
                                // precedence OK
                                allowedToPrecede = true;
                                break;
                            case 2:
                                assert Utils.invariant(false);
                                break;
                            case 3:
                                // precedence OK
                                allowedToPrecede = true;
                                break;
                            case 4:
                            case 5:
                            case 6:
                            case 7:
                            case 8:
                            case 9:
                                // not relevant
                                break;

                            case 10:
                                assert Utils.invariant(false);
                                break;
                            default:
                                assert Utils.invariant(false);
                                break;
                            }
                        } else if (e instanceof PrologModelConditionalDirective) {
                            allowedToPrecede = true;
                        } else if (e instanceof PrologModelMetaPredicateDirective) {
                            allowedToPrecede = true;
                        } else if (e instanceof PrologModelModuleDirective) {
                            allowedToPrecede = true;
                        } else if (e instanceof PrologModelPublicDirective) {
                            allowedToPrecede = true;
                        } else {
                            assert Utils.noop();
                        }
                        if (! allowedToPrecede) {
                            doWarn = true;
                        }
                    }
                    if (doWarn) {
                        reportLateError(IProblemRequestor.E_LATE_MODULE_IMPORT,
                                        null,
                                        directive.getTerm().getTerm(),
                                        problemRequestor);

                        break;
                    }
                }
            }
        } else {
            reportLateIndicatorDirectiveWarnings(directive, problemRequestor);
        }
        
        if (directive instanceof PrologModelDocumentedAsDirective) {
            reportLateDocumentedAsDirectiveWarnings((PrologModelDocumentedAsDirective)directive, problemRequestor);
        }
    }

    /** Warns when a documented_as directive refers to the predicate itself or to an undocumented predicate.
     */
    private void reportLateDocumentedAsDirectiveWarnings(PrologModelDocumentedAsDirective directive,
                                                         IProblemRequestor problemRequestor) {

        IQualifiedFunctorReference documenterRef = directive.getDocumenterRef();
        PrologModelPredicate documenterPred;
        
        if (documenterRef != null && (documenterPred = getLocalPredicateResolve(documenterRef)) != null) {
            if (documenterPred == getLocalPredicateResolve(directive.getPredRef())) {
                reportLateError(new ErrorWithFormatArgs(IProblemRequestor.E_DOCUMENTED_AS_ITSELF, directive.getPredRef()),
                                        directive.getDocumenterRefTerm(), directive.getTerm().getTerm(), problemRequestor);
            } else {
                Pair<PrologModelElement[], PrologModelTerm> docInfo = documenterPred.getDocumentationHelper();
                if (docInfo.getA().length == 0) {                  // The documenter does not have documentation
                    reportLateError(new ErrorWithFormatArgs(IProblemRequestor.E_DOCUMENTED_AS_UNDOCUMENTED, directive.getPredRef(), documenterPred.getPredRef()),
                                    directive.getDocumenterRefTerm(), directive.getTerm().getTerm(), problemRequestor);
                } else {
                    assert Utils.noop();
                }
            }
        }
    }

    private void reportLateIndicatorDirectiveWarnings(PrologModelDirective directive,
                                             IProblemRequestor problemRequestor)
    {
        assert Utils.invariant(directive instanceof IPrologModelPredicateIndicatorDirective);

        IPrologModelPredicateIndicatorDirective indicatorDirective =
            (IPrologModelPredicateIndicatorDirective)directive;
        
        Term[] indicators = indicatorDirective.getIndicators();
        if (indicators == null) {
            // Nothing to warn about
            return;
        }

        PrologModelModuleDirective moduleDirective =
            (indicatorDirective instanceof PrologModelModuleDirective) ?
            (PrologModelModuleDirective) indicatorDirective :
            null;
        PrologModelPublicDirective publicDirective =
            (indicatorDirective instanceof PrologModelPublicDirective) ?
            (PrologModelPublicDirective) indicatorDirective :
            null;
        PrologModelMetaPredicateDirective metaDirective =
            (indicatorDirective instanceof PrologModelMetaPredicateDirective) ?
            (PrologModelMetaPredicateDirective) indicatorDirective :
            null;
        PrologModelPseudoMetaPredicateDirective pseudoMetaDirective =
            (indicatorDirective instanceof PrologModelPseudoMetaPredicateDirective) ?
            (PrologModelPseudoMetaPredicateDirective) indicatorDirective :
            null;
        PrologModelModeDirective modeDirective =
            (indicatorDirective instanceof PrologModelModeDirective) ?
            (PrologModelModeDirective) indicatorDirective :
            null;
        AbstractPrologModelDetDirective detDirective =
            (indicatorDirective instanceof AbstractPrologModelDetDirective) ?
            (AbstractPrologModelDetDirective) indicatorDirective :
            null;
        PrologModelBlockDirective blockDirective =
            (indicatorDirective instanceof PrologModelBlockDirective) ?
            (PrologModelBlockDirective) indicatorDirective :
            null;
        
        IQualifiedFunctorReference[] predRefArray = indicatorDirective.getPredRefs();
        assert Utils.invariant(predRefArray != null && predRefArray.length == indicators.length);
        List<IQualifiedFunctorReference> predicateRefs =
            Arrays.asList(indicatorDirective.getPredRefs());
        assert Utils.invariant(indicators.length == predicateRefs.size());
            {
            int j = 0;
            for (IQualifiedFunctorReference predRef: predicateRefs) {
                j++;
                Term indicator = indicators[j-1];
                assert Utils.expect(predRef != null);
                if (predRef == null) {
                    continue;
                }
                PrologModelPredicate localPred = getLocalPredicateResolve(predRef);

                if (localPred != null && localPred.isDefined(false)) {
                    assert Utils.happens();

                    if (metaDirective != null || pseudoMetaDirective != null) {


                        if (localPred.getClausesCount() == 0) {
                            boolean isOK = false;
                            isOK |= localPred.isDeclaredDynamic();
                            isOK |= localPred.isDeclaredMultifile();
                            
                            if (! isOK) {
                                reportLateError(metaDirective != null ?
                                                IProblemRequestor.E_META_OF_CLAUSELESS_PREDICATE :
                                                IProblemRequestor.E_PSEUDO_META_OF_CLAUSELESS_PREDICATE,
                                                indicator,
                                                directive.getTerm().getTerm(),
                                                problemRequestor);

                            }
                        }
                
                    } else if (blockDirective != null) {
                        if (! localPred.hasClauses()) {
                            boolean foundNonBlockDefinition = false;
                            for (PrologModelDirective d: localPred.getDirectives()) {
                                if (d.isPredicateDefining() && ! (d instanceof PrologModelBlockDirective)) {
                                    foundNonBlockDefinition = true;
                                    break;
                                }
                            }
                            if (! foundNonBlockDefinition) {
                                reportLateError(new WarningUndefinedPredicateHeadReference(IProblemRequestor.E_BLOCK_OF_UNDEFINED_PREDICATE,
                                                                                           predRef,
                                                                                           indicator,
                                                                                           blockDirective),
                                                indicator,
                                                blockDirective.getTerm().getTerm(),
                                                problemRequestor);
                            }
                            
                        }
                    } else if (publicDirective != null) {
                        // N.B. since the publicDirective is local we can look in the
                        // export list
                        PrologModelModule module = getRootModel().getModule(localPred.getModule());
                        if (module != null) { // should never be null since it is local...
                            for (IQualifiedFunctorReference export: module.getExports()) {
                                if (export.getName()==localPred.getName() && export.getArity()==localPred.getArity()) {
                                    reportLateError(new ErrorWithFormatArgs(IProblemRequestor.E_PUBLIC_OF_EXPORTED_PREDICATE, new Writer().writeq(indicator), module.getName()),
                                                    indicator,
                                                    publicDirective.getTerm().getTerm(),
                                                    problemRequestor);
                                    break;
                                }
                            }
                        }
                    }
                    continue;
                } else if (localPred != null && localPred.isDefined(true)) {
                    assert Utils.happens();
                    
                } else {
                    IQualifiedFunctorReference resolvedNonLocalReference = resolveNonLocalReferenceResolve(predRef);
                    if (resolvedNonLocalReference != null) {
                        {
                            // builtin predicates shadowed
                            IQualifiedFunctorReference builtinRef = getBuiltinReference(predRef);

                            if (builtinRef != null) {
                                if (builtinRef.getModule().equals(directive.getModuleContext())) {
                                    // builtin is visible in local module
                                    assert Utils.happens();
                                } else {
                                    if (moduleDirective != null) {
                                        reportLateError(IProblemRequestor.E_EXPORT_OF_BUILTIN_PREDICATE,
                                                    indicator,
                                                    directive.getTerm().getTerm(),
                                                        problemRequestor);
                                    } else if (publicDirective != null) {
                                        reportLateError(IProblemRequestor.E_PUBLIC_OF_BUILTIN_PREDICATE,
                                                        indicator,
                                                        directive.getTerm().getTerm(),
                                                        problemRequestor);
                                    } else {
                                        reportLateError(IProblemRequestor.E_DECLARATION_OF_BUILTIN_PREDICATE,
                                                        indicator,
                                                        directive.getTerm().getTerm(),
                                                        problemRequestor);
                                    }
                                }
                                continue;
                            }
                        }

                        if (publicDirective != null) {
                            reportLateError(IProblemRequestor.E_PUBLIC_OF_NON_LOCAL_PREDICATE,
                                            indicator,
                                            directive.getTerm().getTerm(),
                                            problemRequestor);

                            continue;
                        } else if (metaDirective != null) {
                            reportLateError(IProblemRequestor.E_DECLARATION_OF_NON_LOCAL_PREDICATE,
                                            indicator,
                                            directive.getTerm().getTerm(),
                                            problemRequestor);
                            continue;
                        } else if (modeDirective != null) {
                            reportLateError(IProblemRequestor.E_MODE_OF_NON_LOCAL_PREDICATE,
                                            indicator,
                                            directive.getTerm().getTerm(),
                                            problemRequestor);
                            continue;
                        } else if (moduleDirective != null) {

                            assert Utils.happens();
                        } else {

                            assert Utils.happens();
                        }

                    } else {
                        if (moduleDirective != null) {
                            if (Name.COLON.equals(predRef.getName()) &&
                                predRef.getArity() == 2 &&
                                Name.PROLOG.equals(moduleDirective.getModuleContext())) {
                            
                                // Exporting (module) colon/2 is not diagnosable.
                            } else {
                                reportLateError(new WarningUndefinedPredicateReference(IProblemRequestor.E_EXPORT_OF_UNDEFINED_PREDICATE,
                                                                                       predRef,
                                                                                       indicator,
                                                                                       moduleDirective),
                                                indicator,
                                                moduleDirective.getTerm().getTerm(),
                                                problemRequestor);
                            }
                        } else if (publicDirective != null) {
                            reportLateError(new WarningUndefinedPredicateReference(IProblemRequestor.E_PUBLIC_OF_UNDEFINED_PREDICATE,
                                                                                   predRef,
                                                                                   indicator,
                                                                                   publicDirective),
                                            indicator,
                                            publicDirective.getTerm().getTerm(),
                                            problemRequestor);
                        } else if (metaDirective != null) {
                            assert Utils.unexpected();
                            reportLateError(new WarningUndefinedPredicateHeadReference(IProblemRequestor.E_META_OF_UNDEFINED_PREDICATE,
                                                                                       predRef,
                                                                                       indicator, metaDirective),
                                    indicator,
                                    directive.getTerm().getTerm(),
                                    problemRequestor);
                        } else if (pseudoMetaDirective != null) {
                            reportLateError(new WarningUndefinedPredicateHeadReference(IProblemRequestor.E_PSEUDO_META_OF_UNDEFINED_PREDICATE,
                                                                                       predRef,
                                                                                       indicator, pseudoMetaDirective),
                                    indicator,
                                    directive.getTerm().getTerm(),
                                    problemRequestor);
                        } else if (modeDirective != null) {
                            reportLateError(new WarningUndefinedPredicateHeadReference(IProblemRequestor.E_DECLARATION_OF_UNDEFINED_PREDICATE,
                                    predRef,
                                            indicator,
                                            modeDirective),
                                    indicator,
                                    directive.getTerm().getTerm(),
                                    problemRequestor);
                        } else if (detDirective != null) {
                            reportLateError(new WarningUndefinedPredicateReference(IProblemRequestor.E_DECLARATION_OF_UNDEFINED_PREDICATE,
                                    predRef,
                                            indicator,
                                            detDirective),
                                    indicator,
                                    detDirective.getTerm().getTerm(),
                                    problemRequestor);
                        } else if (directive instanceof AbstractPrologModelPredicateAttributeDirective) {
                            if (((AbstractPrologModelPredicateAttributeDirective)directive).requireDefined()) {
                                boolean allowUndefined = false; // by default everything requires definition

                                if (localPred != null) {
                                    if (localPred.isDeclaredHook()) {
                                        allowUndefined = true;
                                    }
                                }
                                
                                if (! allowUndefined) {
                                    reportLateError(new WarningUndefinedPredicateReference(IProblemRequestor.E_DECLARATION_OF_UNDEFINED_PREDICATE,
                                                                                           predRef,
                                                                                           indicator,
                                                                                           directive),
                                                    indicator,
                                                    directive.getTerm().getTerm(),
                                                    problemRequestor);
                                }
                            } else {
                                assert Utils.noop();
                            }
                        } else {
                            assert Utils.unexpected();
                        }
                    }
                }
            }
        }
    }
}
