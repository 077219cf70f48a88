package se.melnenex.sicstus.core.model;

import java.math.BigInteger;
import se.melnenex.sicstus.core.ErrorWithFormatArgs;
import se.melnenex.sicstus.core.IProblemRequestor;
import se.melnenex.sicstus.core.ISourceCharsProvider;
import se.melnenex.sicstus.scanner.AbstractPrologTextTermVisitor;
import se.melnenex.sicstus.scanner.IName;
import se.melnenex.sicstus.scanner.IntegerTerm;
import se.melnenex.sicstus.scanner.Name;
import se.melnenex.sicstus.scanner.Term;
import se.melnenex.sicstus.utils.Utils;

/**
 * Implements ISourceCharsProvider. The methods shown check calls to particular built-in goals and
 * report suspected runtime problems through reportLateError and the problem requestor held in
 * GoalVisitorParameters.
 */
public final class PrologLoadUnitModel implements ISourceCharsProvider {

    /**
     * Checks a three-argument goal with term, name and arity arguments. If the name or arity
     * argument is definitely unbound, the term argument must be bound. If the term argument is
     * unbound, the name and arity must be valid. The shared hasWarned flag means at most one
     * problem is reported for the goal, and the earliest check that fires wins.
     */
    private void reportGoalWarnings_functor(
            Term goal,
            AbstractPrologTextTermVisitor.Context p,
            GoalVisitorParameters goalVisitorParameters) {
        // The context may adjust the arity, so both the adjusted arity and the raw arity must be 3
        // before the arguments are read.
        int arity = p.adjustArity(goal.getArity());
        if (arity == 3 && goal.getArity() == 3) {
            Term term = goal;
            /*const*/Term termArgTerm = (goal.getArity() >= 1) ? term.getArg(0) : null;
            /*const*/Term nameArgTerm = (goal.getArity() >= 2) ? term.getArg(1) : null;
            /*const*/Term arityArgTerm = (goal.getArity() >= 3) ? term.getArg(2) : null;
            /*const*/boolean termArgTermIsVariableAtRuntime = isDefinitelyUnboundVariableAtRuntime(termArgTerm, p, goalVisitorParameters.getTermVarInfo());
            /*const*/boolean nameArgTermIsVariableAtRuntime = isDefinitelyUnboundVariableAtRuntime(nameArgTerm, p, goalVisitorParameters.getTermVarInfo());
            /*const*/boolean arityArgTermIsVariableAtRuntime = isDefinitelyUnboundVariableAtRuntime(arityArgTerm, p, goalVisitorParameters.getTermVarInfo());
            /*const*/boolean modeTermMustBeNonvar = (nameArgTermIsVariableAtRuntime || arityArgTermIsVariableAtRuntime);
            /*const*/boolean modeNameArityMustBeValid = termArgTermIsVariableAtRuntime;
            // A value of -1 here, like null for the two names below, means the value is not known
            // statically, so the later comparisons skip it.
            int arityArg = -1;
            int termArity = -1;
            IName termArgName = null;
            IName nameArgName = null;
            boolean hasWarned = false;
            /*const*/{
                // An unbound term argument is only an error when the name or arity is also
                // unbound, because then neither calling mode can succeed.
                if (termArgTermIsVariableAtRuntime) {
                    if (modeTermMustBeNonvar && !hasWarned) {
                        hasWarned = true;
                        reportLateError(IProblemRequestor.E_IS_UNBOUND, termArgTerm, goal, goalVisitorParameters.getProblemRequestor());
                    }
                } else if (MetaInfo.isMetaArgumentVariable(termArgTerm, goalVisitorParameters.getHeadMetaArgs())) {
                    // accept meta-argument as compatible
                    termArity = 2;
                    // A meta-argument variable will hold a module-qualified goal, so it is treated
                    // as a term named Name.COLON with arity 2 for the name and arity comparisons
                    // below.
                    termArgName = Name.COLON;
                } else if (termArgTerm != null && !termArgTerm.isVariable()) {
                    // A bound, non-variable term argument supplies its real arity and name for
                    // comparison with the other two arguments.
                    termArity = termArgTerm.getArity();
                    termArgName = Term.getName(termArgTerm);
                }
                else {
                    assert Utils.noop();
                }
            }
            /*const*/{
                // An unbound name is only an error when the term argument is also unbound, which
                // is the mode where the name must be supplied.
                if (nameArgTermIsVariableAtRuntime) {
                    if (modeNameArityMustBeValid && !hasWarned) {
                        hasWarned = true;
                        reportLateError(IProblemRequestor.E_IS_UNBOUND, nameArgTerm, goal, goalVisitorParameters.getProblemRequestor());
                    }
                } else if (MetaInfo.isMetaArgumentVariable(nameArgTerm, goalVisitorParameters.getHeadMetaArgs())
                        || Term.isCompound(nameArgTerm)) {
                    // a meta-argument or compound name cannot be atomic
                    if (modeNameArityMustBeValid) {
                        // If the term is unbound, the error is an invalid atomic argument. In
                        // either other mode the call is reported as one that will fail.
                        if (!hasWarned) {
                            hasWarned = true;
                            reportLateError(IProblemRequestor.E_INVALID_ATOMIC_ARGUMENT, nameArgTerm, goal, goalVisitorParameters.getProblemRequestor());
                        }
                    } else if (modeTermMustBeNonvar) {
                        if (!hasWarned) {
                            hasWarned = true;
                            reportLateError(IProblemRequestor.E_WILL_FAIL, nameArgTerm, goal, goalVisitorParameters.getProblemRequestor());
                        }
                    } else {
                        if (!hasWarned) {
                            hasWarned = true;
                            reportLateError(IProblemRequestor.E_WILL_FAIL, nameArgTerm, goal, goalVisitorParameters.getProblemRequestor());
                        }
                    }
                } else if (nameArgTerm != null && !nameArgTerm.isVariable()) {
                    // Only atomic names are recorded for comparison. A non-atomic value cannot
                    // reach this point because compound terms were handled above.
                    if (Term.isAtomic(nameArgTerm)) {
                        nameArgName = Term.getAtomName(nameArgTerm);
                    } else {
                        assert Utils.unexpected();
                    }
                } else {
                    assert Utils.noop();
                }
            }
            // Warn for incompatible non-variable arguments
            if (termArgName != null && nameArgName != null) {
                // IName values are compared with != (by reference), and a mismatch is reported as
                // a certain failure at the name argument.
                if (termArgName != nameArgName) {
                    if (!hasWarned) {
                        hasWarned = true;
                        reportLateError(IProblemRequestor.E_WILL_FAIL, nameArgTerm, goal, goalVisitorParameters.getProblemRequestor());
                    }
                }
            }
            /*const*/{
                /*const*/boolean arityIsKnownInteger;
                // Only integer literals in the range 0 to 255 set arityArg. For example, 300 makes
                // arityIsKnownInteger true but leaves arityArg at -1, so the check below fires.
                BigInteger i = null;
                if (arityArgTerm instanceof IntegerTerm &&
                (i = ((IntegerTerm)arityArgTerm).getBigInteger()) != null) {
                    arityIsKnownInteger = true;
                    if (i.signum() >= 0 && i.compareTo(BigInteger.valueOf(255)) <= 0) {
                        arityArg = i.intValue();
                    }
                } else {
                    arityIsKnownInteger = false;
                }
                // This fires for an integer literal out of range, or for any argument that cannot
                // be an integer at runtime, such as an atom.
                if ((arityIsKnownInteger && arityArg == -1) ||
                            !canBeIntegerAtRuntime(arityArgTerm, p, goalVisitorParameters.getTermVarInfo(), goalVisitorParameters.getHeadMetaArgs())) {
                    if (!hasWarned) {
                        // If the term argument is unbound, the arity must be a valid integer, so
                        // the error carries the bounds 0 and 255. If the arity may still be a
                        // variable at runtime, nothing is reported. Otherwise the goal is reported
                        // as one that will fail.
                        if (modeNameArityMustBeValid) {
                            hasWarned = true;
                            reportLateError(new ErrorWithFormatArgs(IProblemRequestor.E_INVALID_INTEGER_ARGUMENT, Integer.valueOf(0), Integer.valueOf(255)), arityArgTerm, goal, goalVisitorParameters.getProblemRequestor());
                        } else if (canBeVariableAtRuntime(arityArgTerm, p, goalVisitorParameters.getTermVarInfo(), goalVisitorParameters.getHeadMetaArgs())) {
                            assert Utils.noop();
                        } else if (modeTermMustBeNonvar) {
                            hasWarned = true;
                            reportLateError(IProblemRequestor.E_WILL_FAIL, arityArgTerm, goal, goalVisitorParameters.getProblemRequestor());
                        } else {
                            hasWarned = true;
                            reportLateError(IProblemRequestor.E_WILL_FAIL, arityArgTerm, goal, goalVisitorParameters.getProblemRequestor());
                        }
                    }
                }
                // the arity argument must match the arity of the term argument
                if (arityArg >= 0 && termArity >= 0) {
                    if (arityArg != termArity) {
                        if (!hasWarned) {
                            hasWarned = true;
                            reportLateError(IProblemRequestor.E_WILL_FAIL, goal, goalVisitorParameters.getProblemRequestor());
                        }
                    }
                }
            }
            // This runs only if nothing was reported yet. A positive arity with a number as the
            // name, as in the arguments _, 42, 1, is reported as an invalid atom argument at the
            // name.
            if (!hasWarned
                     && arityArg > 0
                     && Term.isNumber(nameArgTerm)
                     ) {
                hasWarned = true;
                reportLateError(IProblemRequestor.E_INVALID_ATOM_ARGUMENT, nameArgTerm, goal, goalVisitorParameters.getProblemRequestor());
            }
        }
    } // reportGoalWarnings_functor

    /**
     * Checks a two-argument goal. A second argument that is definitely bound is reported as a
     * failure, with a separate error when it is a meta-argument variable. A first argument that is
     * definitely unbound is reported as unbound.
     */
    private void reportGoalWarnings_create_mutable(
            Term goal,
            AbstractPrologTextTermVisitor.Context p,
            GoalVisitorParameters goalVisitorParameters) {
        int arity = p.adjustArity(goal.getArity());
        if (arity == 2 && goal.getArity() == 2) {
            Term term = goal;
            /*const*/Term datumArgTerm = (goal.getArity() >= 1) ? term.getArg(0) : null;
            /*const*/Term mutableArgTerm = (goal.getArity() >= 2) ? term.getArg(1) : null;
            boolean hasWarned = false;
            if (isDefinitelyNonVariableAtRuntime(mutableArgTerm, p, goalVisitorParameters.getTermVarInfo(), goalVisitorParameters.getHeadMetaArgs())) {
                if (!hasWarned) {
                    hasWarned = true;
                    reportLateError(MetaInfo.isMetaArgumentVariable(mutableArgTerm, goalVisitorParameters.getHeadMetaArgs()) ? IProblemRequestor.E_WILL_FAIL_META_ARGUMENT : IProblemRequestor.E_WILL_FAIL, mutableArgTerm, goal, goalVisitorParameters.getProblemRequestor());
                }
            }
            // This flag is separate from hasWarned, so both arguments can be reported for the same
            // goal.
            boolean hasWarned1 = false;
            if (isDefinitelyUnboundVariableAtRuntime(datumArgTerm, p, goalVisitorParameters.getTermVarInfo())) {
                if (!hasWarned1) {
                    hasWarned1 = true;
                    reportLateError(IProblemRequestor.E_IS_UNBOUND, datumArgTerm, goal, goalVisitorParameters.getProblemRequestor());
                }
            }
        }
    }

    /**
     * Checks a goal of three or four arguments and returns whether it reported anything. The path
     * and mode arguments, and the options argument when it is present, must not be unbound. The
     * stream argument must be a variable. Checks run in argument order and stop after the first
     * report.
     */
    private boolean reportGoalWarnings_open(
            Term goal,
            AbstractPrologTextTermVisitor.Context p,
            GoalVisitorParameters goalVisitorParameters) {

        int arity = p.adjustArity(goal.getArity());
        if (arity == 3 || arity == 4) {
            boolean hasWarnedAny = false;
            Term term = goal;
            /*const*/Term pathArgTerm = Term.getArg(term, 0);
            /*const*/Term modeArgTerm = Term.getArg(term, 1);
            /*const*/Term streamArgTerm = Term.getArg(term, 2);
            /*const*/Term optionsArgTerm = Term.getArg(term, 3); // may be null
            if (!hasWarnedAny && (warnVariableArgument(pathArgTerm, goal, p, goalVisitorParameters))) {
                hasWarnedAny = true;
            }
            if (!hasWarnedAny && (warnVariableArgument(modeArgTerm, goal, p, goalVisitorParameters))) {
                hasWarnedAny = true;
            }
            if (!hasWarnedAny && (warnNotVariableArgument(streamArgTerm, goal, p, goalVisitorParameters))) {
                hasWarnedAny = true;
            }
            // The options argument exists only when the adjusted arity is 4, so the null test
            // skips it for the three-argument form.
            if (optionsArgTerm != null && !hasWarnedAny && (warnVariableArgument(optionsArgTerm, goal, p, goalVisitorParameters))) {
                hasWarnedAny = true;
            }
            return hasWarnedAny;
        } else {
            return false;
        }
    }

    /**
     * Checks a three-argument goal and returns whether it reported anything. The first argument
     * must not be unbound and the third must be a variable. The second argument is never examined.
     * A problem in the first argument suppresses the check on the third.
     */
    private boolean reportGoalWarnings_record(
            Term goal,
            AbstractPrologTextTermVisitor.Context p,
            GoalVisitorParameters goalVisitorParameters) {

        int arity = p.adjustArity(goal.getArity());
        if (arity == 3) {
            boolean hasWarnedAny = false;
            Term term = goal;
            /*const*/Term keyArgTerm = Term.getArg(term, 0);
            /*const*/Term refArgTerm = Term.getArg(term, 2);
            if (!hasWarnedAny && (warnVariableArgument(keyArgTerm, goal, p, goalVisitorParameters))) {
                hasWarnedAny = true;
            }
            if (!hasWarnedAny && (warnNotVariableArgument(refArgTerm, goal, p, goalVisitorParameters))) {
                hasWarnedAny = true;
            }
            return hasWarnedAny;
        } else {
            return false;
        }
    }

    /**
     * Reports an argument that is definitely bound at runtime where a variable is required. It
     * returns true only when it reports, which lets callers stop at the first problem.
     */
    private boolean warnNotVariableArgument(/* nullable */Term argument, Term goal, AbstractPrologTextTermVisitor.Context p, GoalVisitorParameters goalVisitorParameters) {
        if (isDefinitelyNonVariableAtRuntime(argument, p, goalVisitorParameters.getTermVarInfo(), goalVisitorParameters.getHeadMetaArgs())) {
            reportLateError(IProblemRequestor.E_ARGUMENT_NOT_VARIABLE, argument, goal, goalVisitorParameters.getProblemRequestor());
            return true;
        }
        return false;
    }

    /**
     * Reports only an argument that is syntactically a variable and definitely unbound at runtime.
     * Inside a CONTEXT_META_CLOSURE_GOAL context the report is suppressed.
     */
    private boolean warnVariableArgument(/* nullable */Term argument, Term goal, AbstractPrologTextTermVisitor.Context p, GoalVisitorParameters goalVisitorParameters) {
        if (Term.isVariable(argument) && isDefinitelyUnboundVariableAtRuntime(argument, p, goalVisitorParameters.getTermVarInfo())) {
            if (!p.hasContext(AbstractPrologTextTermVisitor.Context.CONTEXT_META_CLOSURE_GOAL)) {
                reportLateError(IProblemRequestor.E_IS_UNBOUND, argument, goal, goalVisitorParameters.getProblemRequestor());
                return true;
            } else {
                assert Utils.noop();
            }
        }
        // A suppressed report also returns false, so callers go on to check later arguments.
        return false;
    } // warnVariableArgument

}
