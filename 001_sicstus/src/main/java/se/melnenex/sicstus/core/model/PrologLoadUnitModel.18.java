/*
 * Builds a static model of one Prolog load unit without running any Prolog code. Directive terms
 * are split into conjuncts and matched against known forms (operators, module, load directives,
 * declarations, flags, CHR). Unmatched directives are kept as generic ones.
 * Conditional-compilation tests are judged to be certainly true, certainly false or undecided.
 * Culprit terms for each predicate are written into an early map by the include-tree building
 * thread while it holds the big lock, and are read from a separate late map once the model is
 * initialized. Conditional skipping is driven by a stack of states whose head frame decides
 * whether terms are currently skipped.
 */
package se.melnenex.sicstus.core.model;

import com.github.krukow.clj_lang.PersistentHashSet;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import se.melnenex.sicstus.core.ErrorWithFormatArgs;
import se.melnenex.sicstus.core.IProblemRequestor;
import se.melnenex.sicstus.core.ISourceCharsProvider;
import se.melnenex.sicstus.core.PrologModelException;
import se.melnenex.sicstus.scanner.CSTNodeTokenComment;
import se.melnenex.sicstus.scanner.IName;
import se.melnenex.sicstus.scanner.IQualifiedFunctorReference;
import se.melnenex.sicstus.scanner.Name;
import se.melnenex.sicstus.scanner.Term;
import se.melnenex.sicstus.utils.PersistentUtils;
import se.melnenex.sicstus.utils.Utils;

public final class PrologLoadUnitModel implements ISourceCharsProvider {
    /**
     * Target for errors raised while directives are being added; addDirective uses it to report
     * E_DIRECTIVE_NOT_ALONE.
     */
    private IProblemRequestor earlyProblemRequestor;

    /**
     * Filled only during initialization by savePredicateCulpritInfo; each value is the triple
     * {head, rawTerm, predicateIndicator}. If this is null, saving becomes a no-op.
     */
    private Map<PrologModelPredicate, Term[]> earlyPredicateCulpritInfo = new HashMap<PrologModelPredicate, Term[]>();
    /**
     * Read by getPredicateCulpritInfo after initialization, where it is asserted non-null.
     */
    private Map<PrologModelPredicate, Term[]> latePredicateCulpritInfo;

    /**
     * When false, det/1 and nondet/1 are not recognized by addOneDirective and end up as generic
     * directives.
     */
    private boolean processDeterminacyDirectives = true;
    /**
     * When false, is/2 directives are not recognized and fall through to the generic path.
     */
    private boolean processIsDirectives = true;

    /**
     * Immutable result of tryParseLoadDirective that is handed unchanged to addLoadDirective.
     * iName is compared against include when the directive is wrapped in initialization/1.
     */
    private static class LoadDirectiveParts {
        final IName iName;
        final Term iSymbolicPathsTerm;
        final Term iImportsTerm;
        final Term iOptionsTerm;
        final Term iRawTerm;
        final Set<LoadDirectiveFlag> iFlags;
        final IName iModContext;
	public LoadDirectiveParts(IName name,
				  Term symbolicPathsTerm,
				  Term importsTerm,
				  Term optionsTerm,
				  Term rawTerm,
				  Set<LoadDirectiveFlag> flags,
				  IName modContext) {
	    this.iName = name;
	    this.iSymbolicPathsTerm = symbolicPathsTerm;
	    this.iImportsTerm = importsTerm;
	    this.iOptionsTerm = optionsTerm;
	    this.iRawTerm = rawTerm;
	    this.iFlags = flags;
	    this.iModContext = modContext;
	}
    }

    /**
     * FALSE is returned only when a goal is certain to fail, and UNKNOWN whenever static analysis
     * cannot decide. The extra TRUE variants carry control information that the combining rules in
     * evaluateConditionalTest rely on.
     */
    static enum EvaluationResult {
	TRUE,
	FALSE,
	UNKNOWN,
	ERROR,
	// just like TRUE, but there was a cut somewhere along the
	// way.
	CUT_TRUE,
	// just like TRUE, but there was an -> somewhere along the
	// way, but no cut.
	IF_TRUE,
    }

    /**
     * Flag set given to addLoadDirective when a directive term is itself a binary full-stop term.
     */
    private static final EnumSet<LoadDirectiveFlag> FULL_STOP_FLAGS;

    /**
     * Immutable frame of the conditional-compilation stack. Of its fields, only skipping is read
     * here, and only from the top frame in inConditionalSkip.
     */
    final private class ConditionalState {
	final boolean skipping;
	final boolean seenTrue;
	final private boolean seenElse;
	private final Term matchingDirective;
	public ConditionalState(boolean skip,
				boolean seenTrue,
				boolean seenElse,
				Term rawTerm) {
	    this.skipping = skip;
	    this.seenTrue = seenTrue;
	    this.seenElse = seenElse;
	    this.matchingDirective = rawTerm;
	}
	public boolean isSkipping() {
	    return this.skipping;
	}
	public boolean isSeenTrue() {
	    return seenTrue;
	}
	public Term getMatchingDirective() {
	    return matchingDirective;
	}
	public boolean isSeenElse() {
	    return seenElse;
	}
    }


    /**
     * Only acts on references to foreign/2 or foreign/3. Every local clause of that arity whose
     * first argument is an atom must name a symbol listed in the second argument of some
     * foreign_resource/2 clause in the same module; otherwise E_FOREIGN_SYMBOL_NOT_REFERENCED is
     * reported at that argument. Example: foreign(f, c_f) with foreign_resource(r, [g]) reports f.
     * The raw term passed on is always null here.
     */
    private void reportLateDefineError_foreign(IQualifiedFunctorReference predRef,
					       PrologModelPredicate locallyDefinedPredicate,
					       IProblemRequestor problemRequestor) {
	Term rawTerm = null;
	if (Name.FOREIGN.equals(predRef.getName()) &&
	    (predRef.getArity() == 2 ||
	     predRef.getArity() == 3) &&
	    true) {
	    PrologModelPredicate foreignResourceDecl;
	    foreignResourceDecl = getLocalPredicateResolve(Name.FOREIGN_RESOURCE,
							   2, predRef.getModule());
	    for (PrologModelClause clause : locallyDefinedPredicate.getClauses()) {
		Term clauseHead;
		clauseHead = clause.getHead();
		// Clauses of the other arity are skipped, so foreign/3 clauses are ignored while checking
		// foreign/2.
		if (clauseHead.getArity() != predRef.getArity()) {
		    continue;
		}
		Term foreignSymbolTerm;
		foreignSymbolTerm = clauseHead.getArg(0);
		IName definedSymbol;
		definedSymbol = Term.getAtomName(foreignSymbolTerm);
		// A non-atom symbol argument, such as a variable, is skipped rather than reported.
		if (definedSymbol == null) {
		    continue;
		}
		boolean found = false;
		if (foreignResourceDecl != null) {
		    // The labelled break ends the scan over all foreign_resource clauses at the first
		    // matching symbol.
		    symbolSearch:
		    for (PrologModelClause foreignClause : foreignResourceDecl.getClauses()) {
			Term frHead;
			frHead = foreignClause.getHead();
			if (frHead == null) {
			    assert Utils.invariant(false);
			    continue;
			}
			if (frHead.getArity() != 2) {
			    continue;
			}
			List<Term> symbols;
			// A second argument that Term.asList does not turn into a list (null result)
			// contributes no symbols.
			symbols = Term.asList(frHead.getArg(1));
			if (symbols == null) {
			    continue;
			}
			for (Term symbol : symbols) {
			    IName symbolName;
			    symbolName = Term.getAtomName(symbol);
			    if (definedSymbol.equals(symbolName)) {
				found = true;
				break symbolSearch;
			    }
			}
		    }
		    if (!found) {
			reportLateError(new ErrorWithFormatArgs(IProblemRequestor.E_FOREIGN_SYMBOL_NOT_REFERENCED,
								definedSymbol), foreignSymbolTerm, rawTerm, problemRequestor);
		    }
		}
		else {
		    // With no foreign_resource/2 predicate at all, every atom symbol of a matching clause
		    // is reported.
		    reportLateError(new ErrorWithFormatArgs(IProblemRequestor.E_FOREIGN_SYMBOL_NOT_REFERENCED,
							    definedSymbol), foreignSymbolTerm, rawTerm, problemRequestor);
		}
	    }
	}
    }


    /**
     * Returns the {head, rawTerm, predicateIndicator} triple recorded for the predicate, or null
     * if none was recorded. It may be called from other threads, but only after initialization and
     * never while the caller already holds the big lock.
     */
    Term[] getPredicateCulpritInfo(PrologModelPredicate predicate) {
	assert !Thread.holdsLock(getBigLock()); // Would deadlock
	assert isInitialized();
	// Concurrent access after initialization
	synchronized (getBigLock()) {
	    assert this.latePredicateCulpritInfo != null;
	    Term[] result = this.latePredicateCulpritInfo.get(predicate);
	    return result;
	}
    }

    /**
     * Records the culprit head, raw term and predicate indicator of a
     * predicate while the model is initializing.<br>
     * 
     * Must be called while holding getBigLock().
     */
    private void savePredicateCulpritInfo(PrologModelPredicate predicate, Term head, Term rawTerm,
	    Term predicateIndicator) {
	// Only the include-tree building thread writes culprit info, and only during initialization.
	assert Thread.holdsLock(this.getBigLock());
	assert Utils.expect(getIncludeTreeBuildingThread() == Thread.currentThread());
	assert isInitializing();
	// A null map means the early phase is already over; release builds silently drop the info.
	if (earlyPredicateCulpritInfo == null) {
	    assert Utils.unexpected(); // Make sure this happens only in case of
				       // bugs.
	    return;
	}
	// A second save for the same predicate replaces the earlier triple.
	earlyPredicateCulpritInfo.put(predicate, new Term[] { head, rawTerm, predicateIndicator });
    }

    /**
     * Unpacks name, arity and module from the reference and delegates to the full overload.
     */
    private PrologModelPredicate definePredicate(IQualifiedFunctorReference predicateRef, Term head, Term rawTerm,
	    Term predicateIndicator) {
	return definePredicate(predicateRef.getName(), predicateRef.getArity(), predicateRef.getModule(), head, rawTerm,
		predicateIndicator);
    }

    private void addComment(CSTNodeTokenComment node) {
	// Wraps the scanner comment node in a model comment tied to this load unit.
	addComment(new PrologModelComment(node, this));
    }

    private void addComment(PrologModelComment comment) {
	getCommentsInternal().add(comment);
    }

    private void addFDClause(Term head, IName explicitHeadModule, Term body, Term rawTerm, IName module) {
	// FD clauses never carry an explicit body module, so null is passed on.
	IName explicitbBodyModule = null;
	addClause(head, explicitHeadModule, body, explicitbBodyModule, rawTerm, module, ClauseType.FD);
    }

    private void addDCGClause(Term head, IName explicitHeadModule, Term body, IName explicitbBodyModule, Term rawTerm,
	    IName module) {
	Term nonterminal;
	// A pushback head (NT, Pushback) is reduced to NT. For example, a, [x] --> b is recorded as a
	// clause for a, and the pushback list is dropped.
	if (Term.isCompound(head, Name.COMMA, 2)) {
	    // For error reporting, pick out nonterminal from (nonterminal , args)
	    nonterminal = head.getArg(0);
	    @SuppressWarnings("unused")
            Term argsTerm = head.getArg(1);
	} else {
	    nonterminal = head;
	}
	addClause(nonterminal, explicitHeadModule, body, explicitbBodyModule, rawTerm, module,
		ClauseType.DCG);
    }

    /**
     * Splits a comma conjunction depth-first into its conjuncts and hands each to addOneDirective,
     * stopping at the first one that is not recognized. If several were recognized,
     * E_DIRECTIVE_NOT_ALONE is reported, but all of them stay added. Example: in :- dynamic(p/1),
     * foo. the dynamic part is added, foo stops the loop, the error is reported and the whole raw
     * term is also stored as a generic directive.
     */
    private void addDirective(Term directiveTerm, Term rawTerm, IName directiveModule) throws PrologModelException {
        PrologLoadUnitModelManager.Parts termParts = getModule(directiveTerm, directiveModule);
	// If the module qualification cannot be resolved, the directive is dropped entirely, not even
	// stored as generic.
	if (termParts == null) {
	    return;
	}
	LinkedList<PrologLoadUnitModelManager.Parts> todo = new LinkedList<PrologLoadUnitModelManager.Parts>(
                Arrays.asList(new PrologLoadUnitModelManager.Parts[] { termParts }));
	int directives = 0;
	while (!todo.isEmpty()) {
            PrologLoadUnitModelManager.Parts top = todo.pop();
            // Each popped entry is resolved again, so a prefix such as m:(a, b) reaches both a and
            // b.
            PrologLoadUnitModelManager.Parts topParts = getModule(top.getTerm(), top.getModule());
	    if (topParts == null) {
		// Directive not recognized as one by static means. Treat
		// as generic.
		break;
	    }
	    Term topTerm;
	    topTerm = topParts.getTerm();
	    IName topModule;
	    topModule = topParts.getModule();
	    if (topTerm.isCompound(Name.COMMA, 2)) {
                // The right conjunct is pushed before the left so that the left one is popped
                // first, keeping source order.
                todo.push(new PrologLoadUnitModelManager.Parts(topTerm
                        .getArg(1), topModule));
                todo.push(new PrologLoadUnitModelManager.Parts(topTerm
                        .getArg(0), topModule));
		continue;
	    } else {
		boolean success = addOneDirective(topTerm, rawTerm, topModule);
		if (success) {
		    directives++;
		    continue;
		}
                // The unrecognized conjunct is pushed back so that the queue is non-empty when the
                // loop ends.
                todo.push(topParts);
		break;
	    }
	}

	if (todo.isEmpty()) {
	    assert Utils.expect(directives > 0);
	    // Each recognized directive stays added even though the combination is reported.
	    if (directives > 1) {
		IProblemRequestor problemRequestor = earlyProblemRequestor;
		reportEarlyError(IProblemRequestor.E_DIRECTIVE_NOT_ALONE, directiveTerm, rawTerm, problemRequestor);
	    }
	} else {
	    if (directives > 0) {
		IProblemRequestor problemRequestor = earlyProblemRequestor;
		assert Utils.happens();
		reportEarlyError(IProblemRequestor.E_DIRECTIVE_NOT_ALONE, directiveTerm, rawTerm, problemRequestor);
	    } else {
		// Nothing recognized -- no error reported
		// OK this is a generic directive
		assert Utils.happens();
	    }
	    // The whole raw term is stored under the module resolved from the original directive, not
	    // the module of the failing conjunct.
	    addGenericDirective(rawTerm, termParts.getModule());
	}
    }

    /**
     * Dispatches one already split directive on its name and arity, returning true only when a
     * handler took it. A known name with the wrong arity, such as dynamic/2, returns false, so the
     * caller treats the directive as generic.
     */
    private boolean addOneDirective(Term directiveTerm, Term rawTerm, IName directiveModule) throws PrologModelException {
        PrologLoadUnitModelManager.Parts parts = getModule(directiveTerm, directiveModule);
	if (parts == null) {
	    return false;
	}
	Term term = parts.getTerm();
	IName module = parts.getModule();

	IName name = term.getName();
	int arity = term.getArity();

	if (Name.OP.equals(name) && arity == 3) {
	    addOperatorDirective(term.getArg(0), term.getArg(1), term.getArg(2), rawTerm, module);
	    return true;
        } else if (Name.MODULE.equals(name)) {
	    switch (arity) {
	    case 2:
		addModuleDirective(term.getArg(0), term.getArg(1), null, term, rawTerm, module);
		return true;
	    case 3:
		addModuleDirective(term.getArg(0), term.getArg(1), term.getArg(2), term, rawTerm, module);
		return true;
	    }
	} else {
	    LoadDirectiveParts loadDirectiveParts = null;
	    // Load directives are tried before the name table, so any term tryParseLoadDirective
	    // accepts is handled as a load.
	    if ((loadDirectiveParts = tryParseLoadDirective(term, module, rawTerm)) != null) {
		addLoadDirective(loadDirectiveParts);
		return true;
	    } else if (Name.INITIALIZATION.equals(name)
		    && arity == 1
		    && (loadDirectiveParts = tryParseLoadDirective(term.getArg(0), module, rawTerm)) != null
		    && !Name.INCLUDE.equals(loadDirectiveParts.iName) // initialization(include...)
							    // does not make much
							    // sense.
		    ) {
		addLoadDirective(loadDirectiveParts);
		return true;
	    } else if (Name.FULL_STOP.equals(name)) {
		// Dubious combo (:- consult. etc...)
		/* A.full_stop() is parsed like that however. */
		switch (arity) {
		case 2:
		    // The whole binary full-stop term stands in as the paths term, with no imports or
		    // options.
		    addLoadDirective(term, null, null, rawTerm, FULL_STOP_FLAGS, module);
		    return true;
		}
	    } else if (Name.DISCONTIGUOUS.equals(name)) {
		switch (arity) {
		case 1:
		    addDiscontiguousDirective(term.getArg(0), rawTerm, module);
		    return true;
		}
	    } else if (Name.MULTIFILE.equals(name)) {
		switch (arity) {
		case 1:
		    addMultifileDirective(term.getArg(0), rawTerm, module);
		    return true;
		}
	    } else if (Name.DYNAMIC.equals(name)) {
		switch (arity) {
		case 1:
		    addDynamicDirective(term.getArg(0), rawTerm, module);
		    return true;
		}
	    } else if (Name.PUBLIC.equals(name)) {
		switch (arity) {
		case 1:
		    addPublicDirective(term.getArg(0), rawTerm, module);
		    return true;
		}
	    } else if (Name.VOLATILE.equals(name)) {
		switch (arity) {
		case 1:
		    addVolatileDirective(term.getArg(0), rawTerm, module);
		    return true;
		}
	    } else if (Name.MODE.equals(name)) {
		switch (arity) {
		case 1:
		    addModeDirective(term.getArg(0), rawTerm, module);
		    return true;
		}
	    } else if (processIsDirectives
		    && Name.IS.equals(name) && arity == 2) {
		addIsDirective(term, rawTerm, module);
		return true;
	    } else if (processDeterminacyDirectives
		    && Name.DET.equals(name) && arity == 1) {
		switch (arity) {
		case 1:
		    addDetDirective(term.getArg(0), rawTerm, module);
		    return true;
		}
	    } else if (processDeterminacyDirectives
		    && Name.NONDET.equals(name) && arity == 1) {
		switch (arity) {
		case 1:
		    addNonDetDirective(term.getArg(0), rawTerm, module);
		    return true;
		}
	    } else if (Name.META_PREDICATE.equals(name)) {
		switch (arity) {
		case 1:
		    addMetaPredicateDirective(term.getArg(0), rawTerm, module);
		    return true;
		}
	    } else if (Name.BLOCK.equals(name)) {
		switch (arity) {
		case 1:
		    addBlockDirective(term.getArg(0), rawTerm, module);
		    return true;
		}
	    } else if (Name.SET_PROLOG_FLAG.equals(name)) {
		// syntax is set_prolog_flag(+Flag, +Value), cf. Ref
		// Manual.
		switch (arity) {
		case 2:
		    // Recognized only when addSetPrologFlagDirective accepts the flag and value; otherwise
		    // the directive falls through to false.
		    if (addSetPrologFlagDirective(term.getArg(0), term.getArg(1), rawTerm, module)) {
			return true;
		    }
		}
	    } else if (Name.CHR_CONSTRAINT.equals(name) && isCHRPredicatesEnabled()) {
		/* :- chr_constraint(Specs) */
		switch (arity) {
		case 1:
		    addCHRConstraintDirective(term.getArg(0), rawTerm, module);
		    return true;
		}
	    } else if (Name.CHR_OPTION.equals(name) && isCHRPredicatesEnabled()) {
		switch (arity) {
		case 2:
		    addCHROptionDirective(term.getArg(0), term.getArg(1), rawTerm, module);
		    return true;
		}
	    } else if (Name.CHR_TYPE.equals(name) && isCHRPredicatesEnabled()) {
		switch (arity) {
		case 1:
		    addCHRTypeDirective(term.getArg(0), rawTerm, module);
		    return true;
		}
	    }
	}
	// Not recognized.
	return false;
    }

    private EvaluationResult evaluateConditionalTest_(Term term, IName module, IProblemRequestor problemRequestor) {
	// Starts evaluation with an empty set of ancestor predicates.
	return evaluateConditionalTest(term, module, PersistentHashSet.<IQualifiedFunctorReference>emptySet(),
		problemRequestor);
    }

    private EvaluationResult evaluateConditionalTest(Term term, IName module,
	    PersistentHashSet<IQualifiedFunctorReference> ancestorRefs, IProblemRequestor problemRequestor) {
	/**
         * Note: Returns false conclusively only if the term is certain to
         * fail.<br>
         * 
         * If module is null, caller does not yet know the module context for
         * term.<br>
         * 
         * Handles the following goal forms, and combinations thereof:<br>
         * A goal possibly with module prefix.<br>
         * <code>current_prolog_flag(dialect, Dialect)</code><br>
         * <code>Goal , Goal</code><br>
         * <code>(Cond -> Then)</code><br>
         * <code>(Left ; Right)</code><br>
         * <code>\+Goal</code><br>
         * A call to a static predicate with at most one clause.<br>
         */
	IQualifiedFunctorReference predRef = PrologLoadUnitModelManager.makePredicateKey(term, module);
	if (predRef == null) {
	    // Should be runtime-flagged
	    return EvaluationResult.UNKNOWN;
	}
	// recursiveRefs is the predicate set for this path and is passed to every subgoal, which
	// guards unfolding against recursion and excessive depth.
	PersistentHashSet<IQualifiedFunctorReference> recursiveRefs = PersistentUtils.cons(ancestorRefs, predRef);
	// Depth cap: once five predicates lie on the path, the result is UNKNOWN.
	if (ancestorRefs.size() >= 5) {
	    return EvaluationResult.UNKNOWN;
	}
	// If predRef is already on the path, the set does not grow. Example: for p :- p, evaluating p
	// gives {p}, and the body p again gives {p}, whose size 1 equals the ancestor size 1, so the
	// result is UNKNOWN.
	if (recursiveRefs.size() == ancestorRefs.size()) {
	    // Should be runtime-flagged
	    return EvaluationResult.UNKNOWN;
	}
        PrologLoadUnitModelManager.Parts parts = getModule(term, module);
	if (parts == null) {
	    // Give up
	    return EvaluationResult.UNKNOWN;
	}
	module = parts.getModule();
	term = parts.getTerm();
	if (Term.isCompound(term, Name.COMMA, 2)) {
	    // (Left , Right)
	    EvaluationResult leftResult = evaluateConditionalTest(term.getArg(0), module, recursiveRefs, problemRequestor);
	    // A TRUE or IF_TRUE left side yields the right side's result. A CUT_TRUE left side yields
	    // CUT_TRUE only if the right side is some form of true. Every other case, including a
	    // CUT_TRUE left with a FALSE right, ends as UNKNOWN.
	    switch (leftResult) {
	    case TRUE:
	    case IF_TRUE:
		// Sure, need to test rest
		return evaluateConditionalTest(term.getArg(1), module, recursiveRefs, problemRequestor);
	    case FALSE:
		// Sure
		return EvaluationResult.FALSE;
	    case CUT_TRUE: {
		switch (evaluateConditionalTest(term.getArg(1),
						module,
						recursiveRefs,
						problemRequestor)) {
		case TRUE:
		case CUT_TRUE:
		case IF_TRUE:
		    return EvaluationResult.CUT_TRUE;
		case ERROR:
		case FALSE:
		case UNKNOWN:
		    break;
		}
		break;
	    }
	    case ERROR:
	    case UNKNOWN:
		break;
	    }
	} else if (Term.isCallable(term, Name.CUT, 0)) {
	    // A bare cut succeeds, but marks the result so that enclosing forms can tell a cut
	    // occurred.
	    return EvaluationResult.CUT_TRUE;
	} else if (Term.isCompound(term, Name.MINUS_GT, 2)) {
	    // (Cond ->Then)
	    switch (evaluateConditionalTest(term.getArg(0), module, recursiveRefs, problemRequestor)) {
	    case FALSE:
		// arg 1 determined false.
		// This means that ( Cond -> Then ) is (conclusively) false.
		return EvaluationResult.FALSE;
	    case ERROR:
		break;
	    case TRUE:
	    case CUT_TRUE:
	    case IF_TRUE: {
		// Then is the only clause to be tried.
		EvaluationResult thenResult;
		thenResult = evaluateConditionalTest(term.getArg(1), module, recursiveRefs, problemRequestor);
		switch (thenResult) {
		case TRUE:
		case IF_TRUE:
		    return EvaluationResult.TRUE;
		case FALSE:
		case UNKNOWN:
		case ERROR:
		case CUT_TRUE:
		    break;
		default:assert Utils.invariant(false);
		}
		// Reached for FALSE, UNKNOWN, ERROR or CUT_TRUE from Then, which are passed through
		// unchanged.
		return thenResult;
	    }
	    case UNKNOWN:
		break;
	    }
	} else if (term.isCompound(Name.SEMICOLON, 2)) {
	    // (Left ; Right)
	    EvaluationResult leftResult;
	    leftResult = evaluateConditionalTest(term.getArg(0), module, recursiveRefs, problemRequestor);
	    switch (leftResult) {
	    case TRUE:
	    case CUT_TRUE:
		// Already certain,
		return leftResult;
	    case FALSE:
		// Right actually needs testing.
		return evaluateConditionalTest(term.getArg(1), module, recursiveRefs, problemRequestor);
	    // Here the left side was (C -> T) with C true, so the Else branch is never tried.
	    case IF_TRUE:
		// (Cond ->Then) ; Else
		// Might still be able to runtime-flag.
		// But for now let's go with true.
		return EvaluationResult.TRUE;
	    case ERROR:
	    case UNKNOWN:
		break;
	    }
	} else if (Term.isCompound(term, Name.BACKSLASH_PLUS, 1)) {
	    // \+ Goal
	    EvaluationResult argResult;
	    argResult = evaluateConditionalTest(term.getArg(0), module, recursiveRefs, problemRequestor);
	    // Only a certain result of the argument is inverted; ERROR or UNKNOWN stays undecided.
	    switch (argResult) {
	    case TRUE:
	    case CUT_TRUE:
	    case IF_TRUE:
		// Arg is certain, negation is false
		return EvaluationResult.FALSE;
	    case FALSE:
		// Arg is certain to be false, thus TRUE.
		return EvaluationResult.TRUE;
	    case ERROR:
	    case UNKNOWN:
		break;
	    }
	} else if (term.isCompound(Name.CURRENT_PROLOG_FLAG, 2)) {
	    Term flag = term.getArg(0);
	    Term value = term.getArg(1);
	    // With the dialect flag and an atom value, spider or sicstus give TRUE and any other atom
	    // gives FALSE. A non-atom value or any other flag ends as UNKNOWN.
	    if (flag.isAtom(Name.DIALECT) && value.isAtom()) {
		if (value.isAtom(Name.SPIDER)) {
		    return EvaluationResult.TRUE;
		} else if (value.isAtom(Name.SICSTUS)) {
		    return EvaluationResult.TRUE;
		} else {
		    return EvaluationResult.FALSE;
		}
	    }
	} else {
	    // The atoms true and otherwise always succeed, while false and fail always fail.
	    if (term.getArity() == 0 && (Name.TRUE.equals(term.getName()) ||
					 Name.OTHERWISE.equals(term.getName()))) {
		return EvaluationResult.TRUE;
	    } else if (term.getArity() == 0 && (Name.FALSE.equals(term.getName()) ||
						Name.FAIL.equals(term.getName()))) {

		return EvaluationResult.FALSE;
	    } else if (Term.isCompound(term, Name.COLON, 2)) {
		/* Module-qualified something */
		IName m;
		m = Term.getAtomName(term);
		if (m != null) {
		    return evaluateConditionalTest(term.getArg(1), m, recursiveRefs, problemRequestor);
		}
	    }
	    else if (getBuiltinInfo(predRef) != null) {
		/* Builtins are not evaluated further. */
		assert Utils.noop();
	    } else if (Term.isCallable(term)) {
		PrologModelPredicate pred;
		pred = getCurrentLocalPredicate(predRef);
		// The predicate is looked up in this unit first and, if not found there, among predicates
		// already loaded from other files.
		if (pred == null) {
		    // See if we recognize stuff from another file
		    pred = findCurrentLoadedPredicate(predRef, null);
		}
		// Only a defined static predicate that is not declared dynamic, multifile or discontiguous
		// and has at most one clause is unfolded. No clauses gives FALSE, a fact gives TRUE, and a
		// rule evaluates its body in the clause's body module. For example, debug_build :- true
		// gives TRUE.
		if (pred != null &&
		    pred.isDefined(false) &&
		    !pred.isDeclaredDynamic() &&
		    !pred.isDeclaredMultifile() &&
		    !pred.isDeclaredDiscontiguous() &&
		    pred.getClauses().length <= 1) {
		    PrologModelClause[] clauses = pred.getClauses();
		    if (clauses.length == 0) {
			return EvaluationResult.FALSE;
		    } else {
			PrologModelClause clause;
			clause = clauses[0];
			// A single recovered clause is not trusted, so evaluation ends as UNKNOWN.
			if (clause.isRecovered()) {
			    // There should not be a recovered one to the
			    // exclusion of all others.
			} else {
			    Term body;
			    body = clause.getBody();
			    if (body == null) {
				return EvaluationResult.TRUE;
			    } else {
				return evaluateConditionalTest(body, clause.getBodyModule(), recursiveRefs, problemRequestor);
			    }
			}
		    }
		}
	    }
	}
	// Every case that was not decided above ends as undecided.
	return EvaluationResult.UNKNOWN;
    }

    /**
     * Only the head frame of the stack decides. An empty stack means no conditional is open, so
     * nothing is skipped.
     */
    private boolean inConditionalSkip(LinkedList<ConditionalState> conditionalStack) {
	if (!conditionalStack.isEmpty()) {
	    return conditionalStack.getFirst().isSkipping();
	} else {
	    return false;
	}
    }

}
