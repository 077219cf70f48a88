/*
 * Static checks for a Prolog load unit that send problem reports to an IProblemRequestor.
 * Finite-domain constraint and indexical bodies are flattened with an explicit stack into
 * primitive goals, and each is classified and checked so that all its variables occur in the head.
 * Goals of clauses and directives are handed to PrePostGoalVisitor, and singleton variable names
 * are warned about. Determinism analysis runs over the whole model and its results are reported
 * per local predicate: clause warnings for indexing clashes and nondeterminate clauses, then a
 * predicate-level result placed on a region chosen by predicateCulpritRegion. Error kinds set to
 * ignore are skipped before any reporting work starts.
 */
package se.melnenex.sicstus.core.model;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.List;
import java.util.Set;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.text.IRegion;
import se.melnenex.sicstus.core.ErrorWithFormatArgs;
import se.melnenex.sicstus.core.IError;
import se.melnenex.sicstus.core.IProblemRequestor;
import se.melnenex.sicstus.core.ISourceCharsProvider;
import se.melnenex.sicstus.core.ITerm;
import se.melnenex.sicstus.core.IVariableTerm;
import se.melnenex.sicstus.core.PrologModelManager;
import se.melnenex.sicstus.core.Severity;
import se.melnenex.sicstus.core.WarningNamedSingletonVariable;
import se.melnenex.sicstus.core.WarningSingletonVariable;
import se.melnenex.sicstus.scanner.IName;
import se.melnenex.sicstus.scanner.IQualifiedFunctorReference;
import se.melnenex.sicstus.scanner.Name;
import se.melnenex.sicstus.scanner.Term;
import se.melnenex.sicstus.utils.Utils;

/**
 * In the finite-domain checks problemRequestor may be null; results are then computed and nothing
 * is reported.
 */
public final class PrologLoadUnitModel implements ISourceCharsProvider
{
    /**
     * Per-model store read only by isIgnored through getPreferenceStore; the determinacy checks
     * read severities from the global PrologModelManager instead.
     */
    private final IPreferenceStore iPreferenceStore;

    /*
     * checking indexicals
     */

    private boolean checkIndexicals(Term body,
				    PrologModelClause clause,
				    Set<IName> variableNames,
				    IProblemRequestor problemRequestor,
				    SubMonitor monitor)
    {
	// Stays true only while every leaf indexical passes; a failure does not stop the loop, so
	// every leaf is checked and every problem is reported in one pass.
	boolean ok = true;
        // Explicit stack of right operands still to visit, so long comma chains need no recursion.
        List<ITerm> todo = new ArrayList<>();
        todo.add(body);
        do {
            ITerm tmp = todo.remove(todo.size()-1);
            // Descends left through ','/2 and pushes each right operand; for (A,B),C this pushes C
            // then B and keeps A, so popping yields A, B, C in source order.
            while (Term.isCompound(tmp, Name.COMMA, 2)) {
                todo.add(tmp.getArg(1));
		tmp = tmp.getArg(0);
	    }

	    // variableNames serves as the head-variable set that every variable of each leaf must
	    // belong to.
	    if (!checkIndexical(tmp, clause, variableNames, problemRequestor))
		ok = false;
        } while (!todo.isEmpty());
	return ok;
    }

    /*
     * checking constraint bodies
     */

    private void checkConstraintBody(Term body,
				     PrologModelClause clause,
				     Set<IName> headVariables,
				     IProblemRequestor problemRequestor,
				     SubMonitor monitor)
    {
	boolean ok = true;
        // Same stack traversal as checkIndexicals, but over the finite-domain connectives instead
        // of ','/2.
        List<ITerm> todo = new ArrayList<>();
        todo.add(body);
        do {
            ITerm tmp = todo.remove(todo.size()-1);
	    // Set when any connective was stripped in this pass, so the inner loop repeats until only
	    // a primitive is left.
	    boolean unwrapped;

	    // unwrap the left operand until no connective is left
	    do {
		// Repeating the whole pass is needed because connectives nest in any order: for #\ (A #/\
		// B) the negation loop yields A #/\ B, the conjunction loop pushes B and keeps A, and only
		// the next pass finds nothing to strip.
		unwrapped = false;

		// Unary negation has a single operand, so it is stripped without pushing anything.
		unwrap_negation:
		while (Term.isCompound(tmp, Name.HASH_BACKSLASH, 1)) {
		    tmp = tmp.getArg(0);
		    unwrapped = true;
		}

		// For each binary connective the right operand is pushed and the left one kept, as with
		// ','/2 in checkIndexicals.
		unwrap_conjunction:
		while (Term.isCompound(tmp,Name.HASH_SLASH_BACKSLASH,2)) {
		    todo.add(tmp.getArg(1));
		    tmp = tmp.getArg(0);
		    unwrapped = true;
		}

		unwrap_disjunction:
		while (Term.isCompound(tmp,Name.HASH_BACKSLASH_SLASH,2)) {
		    todo.add(tmp.getArg(1));
		    tmp = tmp.getArg(0);
		    unwrapped = true;
		}

		unwrap_implication:
		while (Term.isCompound(tmp,Name.HASH_EQUAL_GT,2)) {
		    todo.add(tmp.getArg(1));
		    tmp = tmp.getArg(0);
		    unwrapped = true;
		}

		unwrap_reverse_implication:
		while (Term.isCompound(tmp,Name.HASH_BACKSLASH,2)) {
		    todo.add(tmp.getArg(1));
		    tmp = tmp.getArg(0);
		    unwrapped = true;
		}

		unwrap_equivalence:
		while (Term.isCompound(tmp,Name.HASH_LT_EQUAL_GT,2)) {
		    todo.add(tmp.getArg(1));
		    tmp = tmp.getArg(0);
		    unwrapped = true;
		}
	    } while (unwrapped);

	    // Each primitive left after unwrapping is checked on its own against headVariables.
	    if (!checkConstraintBodyPrimitive(tmp, clause, headVariables, problemRequestor))
		ok = false;
        } while (!todo.isEmpty());
    }

    /**
     * Classifies one primitive of a constraint body and returns false for an invalid one. For
     * shapes that may mention variables the whole term is kept in checkVarsTerm and passed to
     * checkFDBodyVars at the end, so a recognised shape can still fail on a variable missing from
     * the head.
     */
    public boolean checkConstraintBodyPrimitive(ITerm body,
						PrologModelClause clause,
						Set<IName> headVariables,
						IProblemRequestor problemRequestor) {
	boolean ok = true;
	ITerm checkVarsTerm = null;

	assert Utils.expect(body instanceof Term);

	// A bare variable is accepted, but it still must occur in the head.
	if (Term.isVariable(body)) {
	    // bad but OK
	    checkVarsTerm = body;
	}
        else if (Term.isNumber(body)) {
	    /* B Must be integer */
	    /* 0: FALSE,  1: TRUE */
	    if (Term.asIntegerTerm(body, 0L, 1L) == null) {
		assert Utils.noop(); /* no error detected */
		// A number is accepted only as an integer from 0 to 1; for example 2 or 0.5 makes the
		// result false, and no problem is reported for it.
		ok = false;
	    }
        }
        else if (Term.isAtom(body,Name.TRUE)) {
	    assert Utils.noop(); /* no error detected */
	}
        else if (Term.isAtom(body,Name.FALSE)) {
	    assert Utils.noop(); /* no error detected */
	}
        else if (Term.isCompound(body,Name.IN)) {
	    assert Utils.noop(); /* no error detected */
	    // in, element and table are matched by name at any arity and only checked for head
	    // variables.
	    checkVarsTerm = body;
	}
        else if (Term.isCompound(body,Name.ELEMENT)) {
	    assert Utils.noop(); /* no error detected */
	    checkVarsTerm = body;
	}
        else if (Term.isCompound(body,Name.TABLE)) {
	    assert Utils.noop(); /* no error detected */
	    checkVarsTerm = body;
	}
        else if (Term.isCompound(body, Name.HASH_EQUAL, 2) ||
		 Term.isCompound(body, Name.HASH_BACKSLASH_EQUAL, 2) ||
		 Term.isCompound(body, Name.HASH_LT, 2) ||
		 Term.isCompound(body, Name.HASH_EQUAL_LT, 2) ||
		 Term.isCompound(body, Name.HASH_GT, 2) ||
		 Term.isCompound(body, Name.HASH_GT_EQUAL, 2))
	{
	    assert Utils.noop(); /* no error detected */
	    // The six comparison constraints are accepted at arity 2 and their variables are checked.
	    checkVarsTerm = body;
	}
	else if (Term.isCallable(body, Name.RELATION, 3)) {
	    // relation/3 is reported as a legacy compiled indexical but leaves ok true, and its
	    // variables go unchecked because checkVarsTerm stays null.
	    if (problemRequestor != null) {
		IQualifiedFunctorReference ref =
		    PrologLoadUnitModelManager.makePredicateKey(Name.RELATION, 3, null);
		reportLateError
		    (new ErrorFDLegacyCompilerIndexical
		     (IProblemRequestor.E_FD_LEGACY_COMPILED_INDEXICAL,
		     ref, new Object[]{ref}, clause, body), body, problemRequestor);
	    }
        }
        else {
	    // Anything else is an invalid constraint body; the problem is placed on body within the
	    // whole clause term.
	    ok = false;
	    if (problemRequestor != null) {
		reportLateError(IProblemRequestor.E_FD_INVALID_CONSTRAINT_BODY,
				body,
				clause.getTerm().getTerm(),
				problemRequestor);
	    }
	}

	// Runs even when checkVarsTerm is null, which checkFDBodyVars treats as nothing to check.
	if (!checkFDBodyVars(checkVarsTerm, headVariables, clause, problemRequestor))
	    ok = false;

	return ok;
    }

    /**
     * Returns false if any variable of checkVarsTerm is missing from headVariables, reporting each
     * such variable at its own position; a null term gives true. Membership is tested by variable
     * name.
     */
    private boolean checkFDBodyVars(ITerm checkVarsTerm,
				    Set<IName> headVariables,
				    PrologModelClause clause,
				    IProblemRequestor problemRequestor)
    {
	boolean ok = true;
	if (checkVarsTerm != null) { // may be null due to an error (!)
	    for (ITerm v : Term.variables(checkVarsTerm)) {
		if (!headVariables.contains(v.getName())) {
		    ok = false;
		    if (problemRequestor != null) {
			reportLateError
			    (IProblemRequestor.E_FD_BODY_VARIABLE_NOT_IN_HEAD,
			     v, clause.getTerm().getTerm(), problemRequestor);
		    }
		}
	    }
	}
	return ok;
    }

    private boolean checkIndexical(ITerm indexical,
				   PrologModelClause clause,
				   Set<IName> headVariables,
				   IProblemRequestor problemRequestor)
    {
        // Stays null for a non-callable indexical, so its variables are not checked after that
        // error.
        ITerm checkVarsTerm = null;
	boolean ok = true;

        // A null indexical returns false without any report.
        if (indexical == null) {
	    return false;
        } else if (!Term.isCallable(indexical)) {
	    if (problemRequestor != null) {
		reportLateError(IProblemRequestor.E_FD_INVALID_INDEXICAL,
				indexical,
				clause.getTerm().getTerm(),
				problemRequestor);
	    }
	    ok = false;
	}
	else {
	    IName name = indexical.getName();
	    int arity = indexical.getArity();

	    // A callable term without a name or with negative arity is rejected without a report.
	    if (name == null		|| arity < 0) {
		assert Utils.tellme();
		return false;
	    }

	    // The whole callable term is scanned, so variables in any argument must be head variables.
	    checkVarsTerm = indexical;
	}

	if (!checkFDBodyVars(checkVarsTerm, headVariables, clause, problemRequestor))
	    ok = false;

	return ok;
    }

    /* goal checking */

    protected void doVisitGoals(PrologModelClause clause,
				ITermVarInfoExtension termVarInfo,
				SubMonitor sm,
				Set<IQualifiedFunctorReference> undefinedPredicates,
				Set<IQualifiedFunctorReference> warnedAboutNondynamicPredicates,
				Boolean[] hasNonLocalCut,
				IProblemRequestor problemRequestor)
    {
	// The two predicate sets are handed straight to the visitor, so callers can share the same
	// sets over several calls.
	PrePostGoalVisitor visitor = new PrePostGoalVisitor(clause,
							    termVarInfo,
							    sm,
							    undefinedPredicates,
							    warnedAboutNondynamicPredicates,
							    problemRequestor);
	visitor.run();
	// hasNonLocalCut is an out-parameter: after run() its first element receives the visitor's
	// non-local cut flag, so it must be read after run(); a null array skips this.
	if (hasNonLocalCut != null)
	    hasNonLocalCut[0] = visitor.getGoalVisitorParameters().getHasNonlocalCut();
    }

    protected void doVisitGoals(PrologModelDirective directive,
				ITermVarInfoExtension termVarInfo,
				SubMonitor sm,
				Set<IQualifiedFunctorReference> undefinedPredicates,
				Set<IQualifiedFunctorReference> warnedAboutNondynamicPredicates,
				IProblemRequestor problemRequestor)
    {
	// Directives get the same visitor, but no cut result is passed back.
	new PrePostGoalVisitor(directive,
			       termVarInfo,
			       sm, undefinedPredicates,
			       warnedAboutNondynamicPredicates,
			       problemRequestor).run();
    }
    /*
     * error/warning preferences
     */

    public boolean isIgnored(IError problem) {
	final String severity = getPreferenceStore().getString(problem.getSeverityPreferenceKey());
	// Only the text "ignore", in any letter case, counts as ignored; any other stored value does
	// not.
	final boolean isIgnored = "ignore".equalsIgnoreCase(severity);
	return isIgnored;
    }

    public IPreferenceStore getPreferenceStore() {
        return iPreferenceStore;
    }

    /* singleton variables checking */

    private void reportSingletonWarnings
            (ITermVarInfoExtension termVarInfo, IProblemRequestor problemRequestor) {
        // When singleton warnings are suppressed the per-variable checks are skipped entirely.
        if (getSuppressSingletonWarnings()) {
            return;
        }
        for (IVariableTerm variable : termVarInfo.getVariables()) {
            IName varName = variable.getName();
            // A singleton is warned about unless its name is anonymous, marked as a named
            // singleton, or generated; a singleton with no name is skipped.
            if (termVarInfo.isSingleton(variable)) {
                if (varName == null) {
                    assert Utils.unexpected();
                    continue;
                }
                if (Name.isAnonymousName(varName))
                    continue;
                if (Name.isNamedSingletonName(varName))
                    continue;
                if (Name.isGeneratedVariableName(varName))
                    continue;
                /*
                 * warning reported here
                 */
                reportEarlyError
                    (new WarningSingletonVariable
                     (IProblemRequestor.E_SINGLETON_VARIABLE, variable),
                     variable, problemRequestor);
            } else {
                // A variable that occurs more than once but carries a named-singleton name gets
                // the opposite warning, E_NAMED_SINGLETON_VARIABLE.
                assert Utils.expect(!Name.isAnonymousName(varName));
                if (Name.isNamedSingletonName(varName))
		    /*
		     * warning reported here
		     */ {
			reportEarlyError
			(new WarningNamedSingletonVariable
			 (IProblemRequestor.E_NAMED_SINGLETON_VARIABLE, variable),
			 variable, problemRequestor);
		}
            }
        }
    }

    /* directive iterator traversal*/

    private Term findEarliersIndicator(PrologModelPredicate pred) {
        // verify earlier declaration; we use the earliest indicator
        final IQualifiedFunctorReference predRef = pred.getPredRef();
        // Smallest offset seen so far; starting at MAX_VALUE lets the first eligible indicator
        // always win.
        int earliestIndicatorOffset = Integer.MAX_VALUE;
        Term earliestIndicator = null;
        for (PrologModelDirective d : pred.getDirectives()) {
	    assert d.getModel() == this || Utils.tellme();
	    // generic test for PrologModelPredicateIndicatorDirective:
            if (d instanceof PrologModelPredicateIndicatorDirective &&
                !(d instanceof PrologModelGoalExpansionDirective)
	    ) {
                // Only predicate-indicator directives other than goal-expansion ones count; for
                // indicators at offsets 120 and 40 the one at 40 is kept.
                Term[] indicatorTerms = ((PrologModelPredicateIndicatorDirective) d).
                    getPredRefIndicators(predRef);
                if (indicatorTerms != null) {
                    for (Term indicator : indicatorTerms) {
                        // Recovered indicators are never chosen, and ones whose directive belongs
                        // to another model fail the offset test; null is returned when none
                        // qualifies.
                        if (indicator.isRecovered()) {
                            // no declarations as they may be nonexistent
                            // or obscured; that's OK
                            assert Utils.happens();
                        } else if (indicator.getOffset() < earliestIndicatorOffset && d.getModel() == this) {
                            earliestIndicator = indicator;
                            earliestIndicatorOffset = indicator.getOffset();
                        }
                    }
                }
            } else {
                assert Utils.expect(d instanceof PrologModelGoalExpansionDirective);
            }
        }
        return earliestIndicator;
    }

    /**
     * Perform determinism analysis of this model, report its results
     * and return them.
     */
    private DeterminismAnalyzer.DeterminismAnalysisResult analyzeDeterminacy(IProblemRequestor problemRequestor) {
        // The analyzer runs over this whole model; the result is reported and then returned so the
        // caller can use it further.
        DeterminismAnalyzer.DeterminismAnalysisResult determinismResult =
            new DeterminismAnalyzer().analyze(this);
        reportDeterminacy(determinismResult, problemRequestor);
        return determinismResult;
    }

    private void reportMode(ModeAnalysisResult modeResult, IProblemRequestor problemRequestor) {
        // Visits every local predicate, though the per-predicate reportMode reports nothing.
        for (PrologModelPredicate pred : getLocalPredicates()) {
            reportMode(pred, modeResult, problemRequestor);
        }
    }

    /**
     * Report possible problems with determinism -- indexing clashes
     * and determinate predicates with possibly nondeterminate clauses.
     */
    private void
    reportDeterminacy( DeterminismAnalyzer.DeterminismAnalysisResult determinismResult
                     , IProblemRequestor problemRequestor
                     ) {
        // Clause-level checks stay enabled if either of the two clause error kinds has a severity
        // other than IGNORE.
        boolean ignoreClauseDeterminacy = true;
        for (IError e : Utils.iterable(IProblemRequestor.E_CLAUSE_INDEXING_CLASH,
                                       IProblemRequestor.E_CLAUSE_NONDET)) {
            if (!isIgnoredInPreferences(e)) {
                ignoreClauseDeterminacy = false;
                break;
            }
        }
        /*If the following flag is set, we may skip the computation alltogether.*/
        boolean ignorePredDeterminacy = true;
        // Likewise for the three predicate-level error kinds.
        for (IError e : Utils.iterable(IProblemRequestor.E_PREDICATE_DETERMINACY_FAILS,
                                       IProblemRequestor.E_PREDICATE_DETERMINACY_INFO,
                                       IProblemRequestor.E_PREDICATE_DETERMINACY_NONDET)) {
            if (!isIgnoredInPreferences(e)) {
                ignorePredDeterminacy = false;
                break;
            }
        }

        // With all five kinds ignored, no predicate is visited at all.
        if (ignorePredDeterminacy && ignoreClauseDeterminacy) {
            return;
        }
        for (PrologModelPredicate pred : getLocalPredicates()) {
            reportDeterminacy(pred, determinismResult,
                              ignoreClauseDeterminacy, ignorePredDeterminacy,
                              problemRequestor);
        }
    }

    private boolean isIgnoredInPreferences(IError errorType) {
        // Severity comes from the global PrologModelManager, not from this model's store as in
        // isIgnored.
        if (PrologModelManager.getPrologModelManager().getPreferenceSeverity(errorType)
            == Severity.IGNORE) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Reports one predicate: clause warnings only when clause checks are enabled and the
     * predicate's domain is nondeterminate, then a predicate-level result when those kinds are
     * enabled.
     */
    private void
    reportDeterminacy( PrologModelPredicate pred
                     , DeterminismAnalyzer.DeterminismAnalysisResult determinismResult
                     , boolean ignoreClauseDeterminacy
                     , boolean ignorePredDeterminacy
                     , IProblemRequestor problemRequestor
                     ) {
        final DeterminismAnalyzer.NumberOfSolutionsDomain predDomain =
            determinismResult.getPredDomain(pred);
        assert predDomain != null;
        boolean reportPredAnalysisResult = true;
        // A predicate with a declared domain gets no clause warnings and only the info kind at
        // predicate level.
        final boolean reportErrors = !determinismResult.hasDeclaredDomain(pred);
        /* indexed by clause indexes. Which flags clauses that already has a warning.*/
        BitSet warnedClauses = null;
        // clauseDomains should hold one entry per clause, unless the domain is declared or the
        // predicate is undefined with no clauses.
        if (!ignoreClauseDeterminacy &&predDomain!=null && predDomain.isNondeterminate()) {
            PrologModelClause[] clauses = pred.getClauses();
            final DeterminismAnalyzer.GoalDomainEnum[] clauseDomains =
                determinismResult.getPredClauseDomains().get(pred);
            assert Utils.expect((clauseDomains != null && clauseDomains.length == clauses.length) ||
                                determinismResult.hasDeclaredDomain(pred) ||
                                (clauseDomains==null && clauses.length==0 && !pred.isDefined(false)));

            if (reportErrors && clauseDomains != null) {
                if (warnedClauses == null) {
                    warnedClauses = new BitSet(clauseDomains.length);
                }
                // reportIndexing
                for (final int[] bucket : determinismResult.getIndexBuckets(pred)) {
                    if (bucket.length > 1) {
                        __fori:
                        for (int i = 0, n = bucket.length; i+1 < n; i++) {
                            int clauseNumber = bucket[i];
                            int secondClauseNumber = bucket[i+1];
                            // Indexes that are not strictly increasing, or that pass the clause
                            // array, end the pair loop for this bucket.
                            if (! (clauseNumber < secondClauseNumber)) {
                                assert Utils.unexpected();
                                break __fori;
                            }
                            if (! (secondClauseNumber < clauses.length)) {
                                assert Utils.unexpected();
                                break __fori;
                            }
                            final DeterminismAnalyzer.GoalDomainEnum clauseDomain = clauseDomains[clauseNumber];
                            if (clauseDomain == null) {
                                assert Utils.noop();
                                continue;
                            }
                            // Only the earlier clause of a pair is examined and flagged, and only
                            // when its domain may succeed without a cut.
                            if (!clauseDomain.maySucceedWithoutCut()) {
                                continue;
                            }
                            PrologModelClause clause = clauses[clauseNumber];
                            // A clause from another model has no location here, so it is skipped
                            // and left unflagged.
                            if (clause.getModel() != this) {
                                // we can't give the location in a predicate-level
                                // message.  skip it.
                                continue;
                            }
                            warnedClauses.set(clauseNumber);
                            // Clause numbers are shown 1-based.
                            reportLateError(new ErrorWithFormatArgs
                                            (IProblemRequestor.E_CLAUSE_INDEXING_CLASH,
                                             pred.getPredRef(),
                                             clauseNumber + 1,
                                             secondClauseNumber + 1),
                                            clause.getHead(),
                                            clause.getTerm().getTerm(),
                                            problemRequestor);
                        }
                    }
                }
                // checkNondeterminism
                __for:
                for (int clauseNumber = 0, n = clauseDomains.length; clauseNumber < n; clauseNumber++) {
                    // A clause already warned about an indexing clash gets no second,
                    // nondeterminism warning.
                    if (warnedClauses.get(clauseNumber)) {
                        // already warned becuase of indexing problem
                        continue;
                    }
                    DeterminismAnalyzer.GoalDomainEnum clauseDomain = clauseDomains[clauseNumber];
                    if (clauseDomain == null) {
                        continue;
                    } else {
                    final DeterminismAnalyzer.NumberOfSolutionsDomain clauseSolutions = clauseDomain.getSolutions();
                    // Only clauses with TOP or MORE_THAN_ONE solutions are warned about.
                    switch (clauseSolutions) {
                    case TOP:
                    case MORE_THAN_ONE:
                        // A clause index past the clause array ends the whole loop.
                        if (clauseNumber >= clauses.length) {
                            assert Utils.unexpected();
                            break __for;
                        }
                        PrologModelClause clause = clauses[clauseNumber];
                        // Only clauses defined in this model are reported and flagged.
                        if (clause.getModel() == this) {
                            warnedClauses.set(clauseNumber);
                            reportLateError(
                                    new ErrorWithFormatArgs
                                            (IProblemRequestor.E_CLAUSE_NONDET,
                                                    pred.getPredRef(),
                                                    clauseNumber + 1,
                                                    clauseSolutions),
                                            clause.getHead(),
                                            clause.getTerm().getTerm(),
                                            problemRequestor);
                        }
                        break;
                    default:
                        break;
                    }
                }
                }
            }
        }
        if (!ignorePredDeterminacy) {
            // report determinacy
            boolean reportTrivialDomain = true;
            boolean reportDeclaredDomain = true;
            if (predDomain != null) {
                if (predDomain == DeterminismAnalyzer.NumberOfSolutionsDomain.TOP) {
                    // trivial domain
                }
                if (determinismResult.hasDeclaredDomain(pred)) {
                    // declared
                }
                // report predicate determinism result
                if (reportPredAnalysisResult) {
                    PrologModelClause[] clauses = pred.getClauses();
                    if (clauses != null && clauses.length > 0) {
                        // Nothing is reported when no region is found, since this problem is
                        // placed only by region, with a null term.
                        IRegion culpritRegion = predicateCulpritRegion(pred);
                        if (culpritRegion != null) {
                            IError error;
                            // Kind chosen: a failing predicate gives FAILS, or INFO when its
                            // domain is declared; a nondeterminate one gives NONDET, or INFO when
                            // declared; anything else gives INFO.
                            if (predDomain.isUnsuccessful()) {
                                if (pred.getClauses().length > 0 && reportErrors) {
                                    error = IProblemRequestor.E_PREDICATE_DETERMINACY_FAILS;
                                } else {
                                    error = IProblemRequestor.E_PREDICATE_DETERMINACY_INFO;
                                }
                            } else if (predDomain.isNondeterminate() && reportErrors) {
                                error = IProblemRequestor.E_PREDICATE_DETERMINACY_NONDET;
                            } else {
                                error = IProblemRequestor.E_PREDICATE_DETERMINACY_INFO;
                            }
                            reportLateError(new ErrorWithFormatArgs
                                            (error,
                                             pred.getPredRef(),
                                             predDomain),
                                            null,
                                            culpritRegion,
                                            problemRequestor);
                        }
                    }
                }
            }
        }
    }

    private void reportMode(PrologModelPredicate pred, ModeAnalysisResult modeResult, IProblemRequestor problemRequestor) {
      // mode problems are not reported
    }

    /**
     * Search for culprit region for determinacy errors and the like.
     *
     * @param pred
     * @return a region describing a "place to go to" for changing
     *         the definition, or null if unknown
     */
    private IRegion predicateCulpritRegion(PrologModelPredicate pred) {
        // Set only on the last fallback path, where a recovered raw term makes the result null.
        Term rawTerm = null;
        { /* look for a culprit */
            // Order of preference: the culprit region of the first clause in this model, then the
            // predicate's declaration region in this unit, then the culprit info triple.
            IRegion culpritRegion =  getClauseCulpritRegion(getFirstClauseInThisModel(pred));
            if (culpritRegion == null) {
                culpritRegion =  pred.getDeclarationRegion(getUnit());
            }
            if (culpritRegion != null) {
                // found
            } else {
                // info holds head, raw term and predicate indicator at indexes 0 to 2; the
                // indicator region wins if present, otherwise the head's name region, or failing
                // that the head's whole region.
                Term[] info = getPredicateCulpritInfo(pred);
                if (info != null) {
                    Term head = info[0];
                    rawTerm = info[1];
                    Term pi = info[2];
                    assert (head != null || pi != null) && rawTerm != null;
                    if (pi != null) {
                        assert Utils.unexpected();
                        culpritRegion = pi.getRegion();
                    } else if (head != null) {
                        culpritRegion = head.getNameRegion();
                        if (culpritRegion == null) {
                            culpritRegion = head.getRegion();
                        }
                    } else {
                        assert Utils.unexpected();
                    }
                } else {
                    // predicate culprit not in this program
                    assert Utils.expect(pred.getModel() != this);
                    // caller responsible for finding out from where
                }
            }
            // Only applies when rawTerm was set by the info branch; the earlier region sources are
            // never discarded here.
            if (rawTerm != null && rawTerm.isRecovered()) {
                culpritRegion = null;
            }
            return culpritRegion;
        }
    }

}
