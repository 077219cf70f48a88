/*
 * Records Prolog declaration directives (multifile, dynamic, public, volatile, mode, and the CHR
 * rule, constraint, option and type forms) into a load-unit model and reports problems found along
 * the way. Most entry points flatten the directive argument into a list of indicator terms with
 * Term.asList, parse those into qualified functor references, and report duplicates. They then
 * hand off to an overload that builds the directive element, adds it to the model and attaches it
 * to each named predicate, creating the predicate when none exists locally yet. Warnings about a
 * directive being too late or redundant are chosen by inspecting the existing predicate's clauses
 * and earlier directives. Every report goes through the shared earlyProblemRequestor field.
 */
package se.melnenex.sicstus.core.model;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import se.melnenex.sicstus.core.ErrorWithFormatArgs;
import se.melnenex.sicstus.core.IProblemRequestor;
import se.melnenex.sicstus.core.ISourceCharsProvider;
import se.melnenex.sicstus.core.PrologCore;
import se.melnenex.sicstus.core.WarningDirectiveTooLateInFile;
import se.melnenex.sicstus.scanner.IName;
import se.melnenex.sicstus.scanner.IQualifiedFunctorReference;
import se.melnenex.sicstus.scanner.Name;
import se.melnenex.sicstus.scanner.Term;
import se.melnenex.sicstus.utils.Utils;

public final class PrologLoadUnitModel implements ISourceCharsProvider {
    /**
     * piList, when given, must line up index by index with preds, because the i-th indicator term
     * is used as the culprit for the i-th predicate; without it the whole directive term is
     * blamed. The directive element is added once, before any predicate is examined.
     */
    private void addMultifileDirective(List<IQualifiedFunctorReference> preds, Term rawTerm, List<Term> piList, IName modContext) {
        PrologModelMultifileDirective directive = new PrologModelMultifileDirective(preds, piList, rawTerm, modContext, this);
        addModelElement(directive, true, rawTerm.isRecovered());

        for (int i = 0; i < preds.size(); i++) {
            IQualifiedFunctorReference p = preds.get(i);

            // A null result means the predicate is not yet known locally, so none of the warning
            // checks apply and it is defined further down.
            PrologModelPredicate predicate = getCurrentLocalPredicate(p);
            Term pi = piList != null ? piList.get(i) : null;
            Term culprit = pi != null ? pi : rawTerm;
            if (predicate != null) {
                WarningDirectiveTooLateInFile warning;
                // warned is reset for every predicate, so at most one of the three checks below
                // reports for a given predicate; the first matching one wins.
                boolean warned = false;
                IProblemRequestor problemRequestor = earlyProblemRequestor;
                // For example, if foo/1 already has clauses and no multifile declaration,
                // E_MULTIFILE_DIRECTIVE_AFTER_FIRST_CLAUSE is reported and the declaration and
                // redundancy checks are skipped.
                if (!warned && !predicate.isDeclaredMultifile() && predicate.hasClauses()) {
                    warning = new WarningDirectiveTooLateInFile(IProblemRequestor.E_MULTIFILE_DIRECTIVE_AFTER_FIRST_CLAUSE, directive, predicate);
                    reportEarlyError(warning, culprit, problemRequestor);
                    warned = true;
                }
                if (!warned && !predicate.isDeclaredMultifile()) {
                    // Only warn about other *predicate-defining* directives.
                    PrologModelDirective[] directives = predicate.getDirectives();
                    for (PrologModelDirective d : directives) {
                        if (d.isPredicateDefining()) {
                            warning = new WarningDirectiveTooLateInFile(IProblemRequestor.E_MULTIFILE_DIRECTIVE_AFTER_DECLARATION,
                                    directive, d);
                            reportEarlyError(warning, culprit, problemRequestor);
                            warned = true;
                            break;
                        }
                    }
                }
                // Only an earlier multifile directive whose model belongs to this same unit makes
                // this one redundant; multifile directives recorded from other units do not
                // trigger the report.
                if (!warned && predicate.isDeclaredMultifile()) {
                    PrologModelDirective[] directives = predicate.getDirectives();
                    for (PrologModelDirective d : directives) {
                        if (d instanceof PrologModelMultifileDirective && d.getModel().getUnit().equals(getUnit())) {
                            reportEarlyError(IProblemRequestor.E_MULTIFILE_DIRECTIVE_REDUNDANT, culprit, problemRequestor);
                            warned = true;
                            break;
                        }
                    }
                }
            }

            // The directive is attached to the predicate in every case, even after a warning has
            // been reported; definePredicate gets the same culprit and indicator used for the
            // warnings.
            if (predicate == null) {
                predicate = definePredicate(p, culprit, rawTerm, pi);
            }
            predicate.addMultifileDirective(directive);
        }
    }

    /**
     * Returns early with a malformed-argument error when the argument cannot be turned into a
     * list. A null result from parsePredicateIndicators means no directive element is added at
     * all.
     */
    private void addDynamicDirective(Term arg, Term rawTerm, IName modContext) {
        IProblemRequestor problemRequestor = earlyProblemRequestor;
        List<Term> piList = Term.asList(arg, true, true, true);
        if (piList == null) {
            reportEarlyError(IProblemRequestor.E_MALFORMED_DIRECTIVE_ARGUMENT, arg, rawTerm, problemRequestor);
            return;
        }

        List<IQualifiedFunctorReference> preds = parsePredicateIndicators(piList, modContext, rawTerm, problemRequestor);
        if (preds != null) {
            reportDuplicatePredicateIndicators(rawTerm, piList, preds, problemRequestor);
            addDynamicDirective(preds, rawTerm, piList, modContext);
        }
    }

    /**
     * For each predicate, a too-late warning is issued when clauses exist without a prior dynamic
     * declaration, and a redundancy warning when it is already declared dynamic. A predicate with
     * neither condition, or with none defined yet, passes silently; the directive is always
     * attached.
     */
    private void addDynamicDirective(List<IQualifiedFunctorReference> preds, Term rawTerm, List<Term> piList, IName modContext) {
        PrologModelDynamicDirective directive = new PrologModelDynamicDirective(preds, piList, rawTerm, modContext, this);
        addModelElement(directive, true, rawTerm.isRecovered());

        for (int i = 0; i < preds.size(); i++) {
            boolean warned = false;
            IQualifiedFunctorReference p = preds.get(i);
            PrologModelPredicate predicate = getCurrentLocalPredicate(p);
            Term pi = piList != null ? piList.get(i) : null;
            Term culprit = pi != null ? pi : rawTerm;

            IProblemRequestor problemRequestor = earlyProblemRequestor;

            if (predicate != null && !predicate.isDeclaredDynamic() && predicate.hasClauses()) {
                reportEarlyError(new WarningDirectiveTooLateInFile(
                        IProblemRequestor.E_DYNAMIC_DIRECTIVE_AFTER_FIRST_CLAUSE,
                        directive,
                        predicate),
                        culprit, problemRequestor);
                warned = true;
            }

            if (predicate == null) {
                predicate = definePredicate(p, culprit, rawTerm, pi);
            } else if (!warned && predicate.isDeclaredDynamic()) {
                reportEarlyError(IProblemRequestor.E_DYNAMIC_DIRECTIVE_REDUNDANT, culprit, problemRequestor);
                warned = true;
            }
            predicate.addDynamicDirective(directive);
        }
    }

    /**
     * Runs the same list, parse and duplicate pipeline as the dynamic and volatile directives,
     * with no too-late or redundancy checks at this level.
     */
    void addPublicDirective(Term arg, Term rawTerm, IName modContext) {
        List<Term> piList = Term.asList(arg, true, true, false);
        if (piList == null) {
            reportEarlyError(IProblemRequestor.E_MALFORMED_DIRECTIVE_ARGUMENT, arg, rawTerm, earlyProblemRequestor);
            return;
        }

        List<IQualifiedFunctorReference> preds = parsePredicateIndicators(piList, modContext, rawTerm, earlyProblemRequestor);
        if (preds != null) {
            reportDuplicatePredicateIndicators(rawTerm, piList, preds, earlyProblemRequestor);
            addPublicDirective(preds, rawTerm, piList, modContext);
        }
    }

    void addCHRRule(Term name, Term actualRule, Term pragma, Term rawTerm, IName modContext) {
        addModelElement(new PrologModelCHRRuleDirective(name, actualRule, pragma, rawTerm, modContext, this),
                true, rawTerm.isRecovered());
    }

    /**
     * Unlike the other indicator directives, each element is parsed on its own here, so plain and
     * template forms can be mixed in one list.
     */
    void addCHRConstraintDirective(Term arg, Term rawTerm, IName modContext) {
        List<Term> piList = Term.asList(arg, true, true, false);
        if (piList == null) {
            reportEarlyError(IProblemRequestor.E_MALFORMED_DIRECTIVE_ARGUMENT, arg, rawTerm, earlyProblemRequestor);
            return;
        }
        List<IQualifiedFunctorReference> predRefs = new ArrayList<IQualifiedFunctorReference>(piList.size());
        // The loop keeps going after a bad indicator so that every invalid element gets its own
        // error, but a single error means no directive element is added.
        boolean error = false;
        for (Term indicatorTerm : piList) {
            IQualifiedFunctorReference indicator;
            // For example, foo/2 takes the plain path, while foo/bar (non-integer arity) or any
            // non-slash compound is parsed with the template flag set.
            if (Term.isCompound(indicatorTerm, Name.SLASH, 2) &&
                    Term.isAtom(indicatorTerm.getArg(0)) &&
                    Term.isInteger(indicatorTerm.getArg(1))) {
                // Plain Name/Arity indicator; anything else is parsed as a template indicator.
                indicator = parsePredicateIndicator(indicatorTerm, modContext, false);
            } else {
                indicator = parsePredicateIndicator(indicatorTerm, modContext, true);
            }
            if (indicator == null) {
                reportEarlyError(IProblemRequestor.E_INVALID_PREDICATE_INDICATOR, 
                        indicatorTerm, rawTerm, earlyProblemRequestor);
                error = true;
            } else {
                predRefs.add(indicator);
            }
        }
        // predRefs is always non-null here, so only the error flag decides whether the directive
        // is recorded.
        if (!error && predRefs != null) {
            reportDuplicatePredicateIndicators(rawTerm, piList, predRefs, earlyProblemRequestor);
            addCHRConstraintDirective(predRefs, rawTerm, piList, modContext);
        }
    }

    /**
     * Name.CHECK_GUARD_BINDINGS and Name.DEBUG accept Name.ON or Name.OFF as the value, and
     * Name.OPTIMIZE accepts Name.FULL or Name.OFF. Option names are compared with ==, so they must
     * be the shared Name instances.
     */
    void addCHROptionDirective(Term arg1, Term arg2, Term rawTerm, IName modContext) {
        boolean arg1Ok = false;
        if (Term.isAtom(arg1)) {
            IName optionName = arg1.getName(); 
            if (optionName == Name.CHECK_GUARD_BINDINGS) {
                arg1Ok = true;
                if (!Term.isAtom(arg2, Name.ON) && !Term.isAtom(arg2, Name.OFF)) {
                    // The allowed values in the message are built from the Name constants, and the
                    // error is pinned to arg2 inside rawTerm.
                    reportEarlyError(new ErrorWithFormatArgs(IProblemRequestor.E_ARGUMENT_MUST_BE_ONE_OF,
                            "" + Name.ON + " and " + Name.OFF), arg2, rawTerm, earlyProblemRequestor); 
                    return;
                }
            }
            else if (optionName == Name.OPTIMIZE) {
                arg1Ok = true;
                if (!Term.isAtom(arg2, Name.FULL) && !Term.isAtom(arg2, Name.OFF)) {
                    reportEarlyError(new ErrorWithFormatArgs(IProblemRequestor.E_ARGUMENT_MUST_BE_ONE_OF,
                            "" + Name.FULL + " and " + Name.OFF), arg2, rawTerm, earlyProblemRequestor); 
                    return;
                }
            }
            else if (optionName == Name.DEBUG) {
                arg1Ok = true;
                if (!Term.isAtom(arg2, Name.ON) && !Term.isAtom(arg2, Name.OFF)) {
                    reportEarlyError(new ErrorWithFormatArgs(IProblemRequestor.E_ARGUMENT_MUST_BE_ONE_OF,
                            "" + Name.ON + " and " + Name.OFF), arg2, rawTerm, earlyProblemRequestor); 
                    return;
                }
            }
        }
        // Reached with arg1Ok false when arg1 is not an atom or is not one of the three known
        // options. The error then lists all three option names against arg1, and the element is
        // added only when both arguments pass.
        if (!arg1Ok) {
            reportEarlyError(new ErrorWithFormatArgs(IProblemRequestor.E_ARGUMENT_MUST_BE_ONE_OF,
                    "" + Name.CHECK_GUARD_BINDINGS + ", " + Name.OPTIMIZE + " and " + Name.DEBUG), 
                    arg1, rawTerm, earlyProblemRequestor); 
            return;
        }
        addModelElement(new PrologModelCHROptionDirective(arg1, arg2, rawTerm, modContext, this),
                true, rawTerm.isRecovered());
    }

    /**
     * The CHR type directive is recorded without validating arg1.
     */
    void addCHRTypeDirective(Term arg1, Term rawTerm, IName modContext) {
        addModelElement(new PrologModelCHRTypeDirective(arg1, rawTerm, modContext, this),
        true, rawTerm.isRecovered());
    }

    void addVolatileDirective(Term arg, Term rawTerm, IName modContext) {
        List<Term> piList = Term.asList(arg, true, true, false);
        if (piList == null) {
            reportEarlyError(IProblemRequestor.E_MALFORMED_DIRECTIVE_ARGUMENT, arg, rawTerm, earlyProblemRequestor);
            return;
        }

        List<IQualifiedFunctorReference> preds = parsePredicateIndicators(piList, modContext, rawTerm, earlyProblemRequestor);
        if (preds != null) {
            reportDuplicatePredicateIndicators(rawTerm, piList, preds, earlyProblemRequestor);
            addVolatileDirective(preds, rawTerm, piList, modContext);
        }
    }

    /**
     * Mode indicators are parsed by PrologCore.parseModeIndicators into MetaPredicateIndicator
     * values rather than plain references. A duplicate only produces a report; the directive is
     * still added with the full list.
     */
    private void addModeDirective(Term arg, Term rawTerm, IName modContext) {
        List<Term> indicators = Term.asList(arg, true, true, false);
        IProblemRequestor problemRequestor = earlyProblemRequestor;
        if (indicators == null) {
            reportEarlyError(IProblemRequestor.E_MALFORMED_DIRECTIVE_ARGUMENT, arg, rawTerm, problemRequestor);
            return;
        }

        List<MetaPredicateIndicator> preds = PrologCore.parseModeIndicators(indicators, modContext, rawTerm,
                problemRequestor, this);
        if (preds != null) {
            List<MetaPredicateIndicator> metaIndicators = preds;
            // The duplicate scan runs only when the counts match, because it pairs the n-th meta
            // indicator with the n-th source term to locate each report.
            if (metaIndicators != null &&
                    indicators != null &&
                    metaIndicators.size() == indicators.size()) {
                // Maps each predicate reference to the first meta indicator seen for it. For
                // example, two modes for foo/1 in one directive report the second term with the
                // first indicator passed as existing.
                Map<IQualifiedFunctorReference, MetaPredicateIndicator> s = new HashMap<IQualifiedFunctorReference, MetaPredicateIndicator>();
                ListIterator<Term> iter = indicators.listIterator();
                for (MetaPredicateIndicator metaIndicator : metaIndicators) {
                    assert iter.hasNext();
                    Term indicator = iter.next();
                    IQualifiedFunctorReference ref = metaIndicator.getPredRef();
                    MetaPredicateIndicator existing = s.get(ref);
                    if (existing != null) {
                        reportDuplicateMetaDirective(ref, existing,
                                metaIndicator, rawTerm, indicator, problemRequestor, false);
                    } else {
                        assert Utils.expect(!s.containsKey(ref));
                        s.put(ref, metaIndicator);
                    }
                }
            }
            addModeDirective(preds, rawTerm, indicators, modContext);
        }
    }

    /**
     * Shared by every handler here and read at each call, so whichever requestor is assigned when
     * a directive is processed receives its reports.
     */
    private IProblemRequestor earlyProblemRequestor;
}
