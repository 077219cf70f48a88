/*
 * Checks goals in a Prolog load unit and reports problems through an IProblemRequestor, using
 * reportLateError. There are three checks: bagof/3 and setof/3 arguments, format control strings
 * against their argument lists, and op/3 arguments. The format check walks the control codes once
 * and takes arguments from the list in order. Each numeric argument is evaluated through
 * reportGoalWarnings_arithmetic_expression. The op/3 check turns the priority and type into
 * numbers and then passes each named atom to mergeAndValidateOperator, together with the operator
 * table in force before the current directive. Whether a variable is definitely unbound or a
 * singleton is decided by the ITermVarInfoExtension passed in with each goal.
 */
package se.melnenex.sicstus.core.model;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.text.IRegion;
import se.melnenex.sicstus.core.ErrorWithFormatArgs;
import se.melnenex.sicstus.core.IProblemRequestor;
import se.melnenex.sicstus.core.ISourceCharsProvider;
import se.melnenex.sicstus.core.ITerm;
import se.melnenex.sicstus.core.IVariableTerm;
import se.melnenex.sicstus.scanner.AbstractPrologTextTermVisitor;
import se.melnenex.sicstus.scanner.AtomTerm;
import se.melnenex.sicstus.scanner.CompoundTerm;
import se.melnenex.sicstus.scanner.IName;
import se.melnenex.sicstus.scanner.IQualifiedFunctorReference;
import se.melnenex.sicstus.scanner.IntegerTerm;
import se.melnenex.sicstus.scanner.Name;
import se.melnenex.sicstus.scanner.Operators;
import se.melnenex.sicstus.scanner.Term;
import se.melnenex.sicstus.utils.Utils;

/**
 * Implements ISourceCharsProvider; the members shown are private goal checks that are called with
 * a parsed goal, its context and per-clause variable information.
 */
public final class PrologLoadUnitModel implements ISourceCharsProvider {

    /**
     * Describes what an arithmetic expression may evaluate to; each answer is a Boolean, and
     * callers treat only Boolean.FALSE as a definite no, so TRUE and null both pass.
     */
    private interface IExpressionDescription {
        public Boolean isInteger(ITerm expression);

        public Boolean isFloat(ITerm expression);

        public Boolean isNumber(ITerm expression);
    }

    /**
     * The kind of number a format argument must evaluate to; PARAM is used for the argument taken
     * by a '*' column or count prefix.
     */
    enum FormatParamKind {
        FLOAT, INTEGER, PARAM
    }

    /**
     * Only setof/3 and bagof/3 are handled. The third argument must be able to be a partial list,
     * Module: qualifiers and V^ prefixes are stripped from the second, and problems are then
     * reported: singleton variables in the generator, template variables absent from the
     * generator, and existential variables absent from the generator.
     */
    private void reportGoalWarnings_bagof_setof(final IName name, final int arity, final IName module, final Term goal,
                                                final ITermVarInfoExtension termVarInfo, final AbstractPrologTextTermVisitor.Context context,
                                                final HashMap<IName, MetaInfo> headMetaMap, final Set<IQualifiedFunctorReference> warnedAboutNondynamicPredicates,
                                                final IProblemRequestor problemRequestor, final GoalVisitorParameters goalVisitorParameters,
                                                final IProgressMonitor progressMonitor) {
        if (!((Name.SETOF.equals(name) && arity == 3) || (Name.BAGOF.equals(name) && arity == 3)))
            return;

        // Guards goal.getArg(0) against a goal with no arguments.
        if (goal.getArity() < 1)
            return;
        final Term templateArg = goal.getArg(0);

        // The real goal must have the expected arity 3 before arguments 1 and 2 are read.
        if (goal.getArity() != arity)
            return;

        final Term metaGenerator = goal.getArg(1);

        final Term list = goal.getArg(2);
        // A list argument that can never be a partial list is reported, but the checks below still
        // run.
        if (!canBePartialListAtRuntime(list, context, termVarInfo, headMetaMap)) {
            reportLateError(IProblemRequestor.E_ARGUMENT_NOT_PARTIAL_LIST, list, problemRequestor);
        }

        // Strip module qualifications
        Term tmp;
        // Peels any depth of qualification, so m1:m2:(X^p(X,Y)) stops at X^p(X,Y).
        for (tmp = metaGenerator; Term.isCompound(tmp, Name.COLON, 2); tmp = tmp.getArg(1)) {
        }

        final Term existentialGenerator = tmp;

        // Insertion order is kept so that, among variables sharing a name, putIfAbsent below
        // records the first one found.
        final Set<Term> existentiallyQualifiedVariables = new LinkedHashSet<Term>();
        final Set<IName> existentiallyQualifiedNamesVariableNames = new HashSet<IName>();

        // Collect the variables of each V^ prefix
        for (tmp = existentialGenerator; Term.isCompound(tmp, Name.CARET, 2); tmp = tmp.getArg(1)) {

            // Any term may precede ^, so [X,Y]^G contributes both X and Y.
            final Term existential = tmp.getArg(0);
            for (final IVariableTerm v : Term.variables(existential)) {
                existentiallyQualifiedVariables.add((Term) v);
                if (!Term.isAnonymousVariable(v)) {
                    existentiallyQualifiedNamesVariableNames.add(v.getName());
                }
            }
        }
        // What is left after the prefixes, so X^Y^p(X,Y,Z) gives the generator p(X,Y,Z).
        final Term generator = tmp;

        final Set<IName> templateVariableNames = new HashSet<IName>();

        final Map<IName, Term> definitelyUnboundTemplateVariables = new HashMap<IName, Term>();
        // Only definitely unbound template variables feed the error condition, while every
        // template name counts when overlap with the generator is tested.
        for (final IVariableTerm v : Term.namedVariables(templateArg)) {
            if (isDefinitelyUnboundVariableAtRuntime(v, context, termVarInfo))
                definitelyUnboundTemplateVariables.putIfAbsent(v.getName(), (Term) v);
            templateVariableNames.add(v.getName()); // Also add those not definitely unbound
        }

        final Map<IName, Term> definitelyUnboundExistentiallyQualified = new HashMap<IName, Term>();
        // Keeps, per name, the first existential variable that is definitely unbound at runtime.
        for (final Term v : existentiallyQualifiedVariables) {
            if (isDefinitelyUnboundVariableAtRuntime(v, context, termVarInfo))
                definitelyUnboundExistentiallyQualified.putIfAbsent(v.getName(), v);
        }
        // Starts as a copy; a name is removed once it is seen in the generator as a non-singleton,
        // and whatever remains is reported at the end.
        final Map<IName, Term> unreferencedExistentially = new HashMap<IName, Term>(definitelyUnboundExistentiallyQualified);
        final Set<IName> generatorVariableNames = new HashSet<IName>();
        for (final IVariableTerm t : Term.variables(generator)) {
            generatorVariableNames.add(t.getName());
            // A singleton in the generator is reported, and continue skips the removal below.
            if (termVarInfo.isSingleton(t)) {
                // XXX: Could argue for warn about even non-definitive singletons.
                reportLateError(IProblemRequestor.E_SINGLETON_VARIABLE_IN_GENERATOR, t, problemRequestor);
                continue;
            }

            unreferencedExistentially.remove(t.getName());
        }

        // Reported only when some template variable is surely fresh and no template name at all
        // occurs in the generator, so setof(X, p(Y), L) with fresh X warns while setof(X-Y, p(Y),
        // L) does not.
        if (!definitelyUnboundTemplateVariables.isEmpty() && Collections.disjoint(templateVariableNames, generatorVariableNames))
            reportLateError(IProblemRequestor.E_TEMPLATE_VARIABLES_NOT_IN_GENERATOR, templateArg, problemRequestor);

        // Each remaining existential variable is surely unbound and never occurs in the generator
        // as a non-singleton, so quantifying it has no effect.
        for (final Term v : unreferencedExistentially.values()) {
            reportLateError(IProblemRequestor.E_EXISTENTIAL_VARIABLE_NOT_IN_GENERATOR, v, problemRequestor);
        }
    }

    /**
     * Appends the heads of consecutive '.'/2 cells to listElements in order and returns the first
     * cell that is not a list cell; for [a,b|T] it adds a and b and returns T.
     */
    private Term parseImproperList(final Term listTerm, final List<Term> listElements) {
        Term tail;
        for (tail = listTerm; Term.isCompound(tail, Name.FULL_STOP, 2); tail = tail.getArg(1)) {
            listElements.add(tail.getArg(0));
        }
        return tail;
    }

    /**
     * Reports invalid format control sequences as well as missing and extraneous format arguments.
     */
    private void checkFormatControls(final Term formatString, final int[] formatCodes, final Term formatArgsTerm, final List<Term> formatArgsList,
                                     final TokenCodeSequenceRanges stringRanges, final IProblemRequestor problemRequestor,
                                     AbstractPrologTextTermVisitor.Context context, GoalVisitorParameters goalVisitorParameters) {

        // remainingParams counts the arguments not yet consumed, so the next one is at index
        // length - remainingParams; with 3 arguments and 3 remaining, that is index 0.
        final Term[] formatArgs = formatArgsList.toArray(new Term[formatArgsList.size()]);
        int remainingParams = formatArgs.length;

        int i = 0;
        // Plain codes advance by one at the bottom of the loop, while each control sequence
        // advances i past itself and continues.
        while (i < formatCodes.length) {
            if (formatCodes[i] == '~') {
                int tildeIndex = i;
                int startIndex = i + 1;
                i = startIndex;
                // A '~' at the very end of the string is reported as an invalid sequence covering
                // just the tilde, and checking stops.
                if (i >= formatCodes.length) {
                    final IRegion culpritRegion = stringRanges.getRegion(tildeIndex, i);
                    reportLateError(new ErrorWithFormatArgs(IProblemRequestor.E_INVALID_FORMAT_CONTROL_SEQUENCE, Name.makeName(formatCodes, tildeIndex, i
                            - tildeIndex)), formatString, culpritRegion,
                                    problemRequestor);
                    return;
                }
                boolean hasInlinedNumericArg = false;
                boolean hasInlinedCharCodeArg = false;
                boolean hasIndirectArg = false;
                boolean hasInlinedNegatedArg = false;
                Term indirectArgTerm = null;
                Term argTerm = null;
                int numericArg = 0;
                int tmpConsumed = 0;

                int code = formatCodes[i];
                // Take care of '*'
                if (code == '*') {
                    hasIndirectArg = true;
                    tmpConsumed++;
                    i++;
                    // take care of '`C', an inlined character code argument
                } else if (code == '`') {
                    assert i < formatCodes.length;
                    i++;
                    if (i < formatCodes.length) {
                        assert i < formatCodes.length;
                        numericArg = formatCodes[i++];
                        hasInlinedCharCodeArg = true;
                    }
                } else {
                    // Else parse 'M' or '-M'
                    if (code == '-') {
                        hasInlinedNegatedArg = true;
                        i++;
                    }

                    // parse M
                    if (i < formatCodes.length) {
                        code = formatCodes[i];
                        // Accumulates decimal digits, so "~12d" gives numericArg 1 and then 12,
                        // stopping at the first non-digit or at the end of the codes.
                        while ('0' <= code && code <= '9') {
                            assert i < formatCodes.length;
                            i++;
                            hasInlinedNumericArg = true;
                            numericArg *= 10;
                            numericArg += (code - '0');

                            if (i >= formatCodes.length) {
                                break;
                            }
                            // Let assertion below hold
                            assert i < formatCodes.length;
                            code = formatCodes[i];
                        }
                    }
                }

                // No control sequence char, formatCodes array ended prematurely
                if (i >= formatCodes.length) {
                    final IRegion culpritRegion = stringRanges.getRegion(tildeIndex, i);
                    reportLateError(new ErrorWithFormatArgs(IProblemRequestor.E_INVALID_FORMAT_CONTROL_SEQUENCE, Name.makeName(formatCodes, tildeIndex,
                            formatCodes.length - tildeIndex)), formatString, culpritRegion,
                                    problemRequestor);
                    return;
                }

                assert i < formatCodes.length;
                // Get control sequence character
                code = formatCodes[i++];

                // The '*' argument is taken before the directive's own argument; for "~*c" with
                // [3, 0'x], 3 is the count and 0'x the character.
                if (hasIndirectArg) {
                    if (remainingParams <= 0) {
                        reportMissingFormatParameter(formatCodes, i, tildeIndex, formatString, problemRequestor);
                        return;
                    }
                    indirectArgTerm = formatArgs[formatArgs.length - remainingParams];
                    checkFormatArithmeticExpression(indirectArgTerm, FormatParamKind.PARAM, formatArgsTerm, context, problemRequestor,
                            goalVisitorParameters);
                    remainingParams--;
                }

                // argTerm is only looked at here; each case that uses it decrements
                // remainingParams itself.
                if (remainingParams > 0)
                    argTerm = formatArgs[formatArgs.length - remainingParams];

                boolean allowParameter = true;
                boolean allowInlineCharCodeArg = false;
                boolean allowNegatedArg = false;
                switch (code) {

                // Each of these directives consumes exactly one argument of any type.
                case '@':
                case 'w':
                case 'q':
                case 'p':
                case 'a':
                case 'k':
                case 'i':
                    // All of them takes one parameter, and cannot have an inlined numeric argument
                    allowParameter = false;
                    if (argTerm == null) {
                        reportMissingFormatParameter(formatCodes, i, tildeIndex, formatString, problemRequestor);
                        return;
                    }
                    remainingParams--;
                    break;
                // c and s each consume one argument, which is not evaluated here.
                case 'c':
                case 's':
                    allowParameter = true;
                    if (argTerm == null) {
                        reportMissingFormatParameter(formatCodes, i, tildeIndex, formatString, problemRequestor);
                        return;
                    }
                    remainingParams--;
                    break;

                // No break: h and H set allowNegatedArg and then share the float handling below.
                case 'H':
                case 'h':
                    allowNegatedArg = true;
                case 'f':
                case 'e':
                case 'g':
                case 'F':
                case 'E':
                case 'G':
                    if (argTerm == null) {
                        reportMissingFormatParameter(formatCodes, i, tildeIndex, formatString, problemRequestor);
                        return;
                    }
                    checkFormatArithmeticExpression(argTerm, FormatParamKind.FLOAT, formatArgsTerm, context, problemRequestor,
                            goalVisitorParameters);
                    remainingParams--;
                    break;

                // These directives consume one argument, which must evaluate to an integer.
                case 'R':
                case 'r':
                case 'D':
                case 'd':
                    if (argTerm == null) {
                        reportMissingFormatParameter(formatCodes, i, tildeIndex, formatString, problemRequestor);
                        return;
                    }
                    checkFormatArithmeticExpression(argTerm, FormatParamKind.INTEGER, formatArgsTerm, context, problemRequestor,
                            goalVisitorParameters);
                    remainingParams--;
                    break;

                // Column directives consume nothing from the argument list.
                case '+':
                case 't':
                case '|':
                    // Column controls take no argument, but may have a numeric argument
                    allowParameter = true;
                    break;
                case 'N':
                    // Takes no argument and cannot have a numeric argument
                    allowParameter = false;
                    break;
                // "~~" prints a tilde and consumes no argument.
                case '~':
                    // '~' does not take any parameter, cannot have an inlined numeric argument,
                    // and should not change the parameter pointer below.
                    allowParameter = false;
                    break;
                case 'n':
                    allowParameter = true;
                    break;
                // An unknown directive is reported with the text from the tilde through the
                // directive character, and checking stops.
                default:

                    final IRegion culpritRegion = stringRanges.getRegion(tildeIndex, i);
                    reportLateError(new ErrorWithFormatArgs(IProblemRequestor.E_INVALID_FORMAT_CONTROL_SEQUENCE, Name.makeName(formatCodes, tildeIndex,
                            i - tildeIndex)), formatString, culpritRegion,
                                    problemRequestor);
                    return;
                }
                boolean hasNumericArg = hasIndirectArg || hasInlinedCharCodeArg || hasInlinedNumericArg;
                if (hasNumericArg && !allowParameter) {
                    assert Utils.noop();
                }
                if (hasInlinedCharCodeArg && !allowInlineCharCodeArg) {
                    assert Utils.noop();
                }
                if (hasInlinedNegatedArg && !hasInlinedNumericArg) {
                    assert Utils.noop();
                }

                if (hasNumericArg && hasInlinedNegatedArg && !allowNegatedArg) {
                    assert Utils.noop();
                }

                if (hasNumericArg && hasIndirectArg && !allowNegatedArg) {
                    assert Utils.noop();
                }

                // Skips the i++ below, because i already points past the directive.
                continue;
            }
            i++;
        }
        // Only the first unused argument is reported, so "~w" with [a,b] flags b.
        if (remainingParams > 0) {
            final Term extraneousArg = formatArgs[formatArgs.length - remainingParams];
            reportLateError(IProblemRequestor.E_EXTRANEOUS_FORMAT_ARGUMENT, extraneousArg, formatArgsTerm, problemRequestor);
        }
    }

    /**
     * Evaluates arg through reportGoalWarnings_arithmetic_expression, which reports its own
     * problems, and then looks up the description of arg itself.
     */
    private void checkFormatArithmeticExpression(final Term arg, final FormatParamKind kind, final Term formatArgsTerm,
                                                 final AbstractPrologTextTermVisitor.Context context, final IProblemRequestor problemRequestor,
                                                 final GoalVisitorParameters goalVisitorParameters) {

        final HashMap<ITerm, PrologLoadUnitModel.IExpressionDescription> values =
                reportGoalWarnings_arithmetic_expression(arg, formatArgsTerm, goalVisitorParameters.getTermVarInfo(), context,
                                                         goalVisitorParameters.getHeadMetaArgs(), problemRequestor, goalVisitorParameters.getProgressMonitor());
        // With no description recorded for arg, no type check is made.
        final PrologLoadUnitModel.IExpressionDescription desc = values.get(arg);
        if (desc != null) {
            switch (kind) {
            case FLOAT:
                if (Boolean.FALSE.equals(desc.isFloat(arg))) {
                    assert Utils.noop();
                }
                break;
            case INTEGER:
                if (Boolean.FALSE.equals(desc.isInteger(arg))) {
                    assert Utils.noop();
                }
                break;
            case PARAM:
                if (Boolean.FALSE.equals(desc.isInteger(arg))) {
                    assert Utils.noop();
                }
                break;
            default:
                assert Utils.unexpected();
                break;
            }
        }
    }

    /**
     * The error text runs from the tilde to i, clamped to the string length; for "ab~d" the tilde
     * is at 2 and i is 4, giving "~d". Unlike the invalid-sequence reports, no sub-region is
     * passed, so the whole format string is marked.
     */
    private void reportMissingFormatParameter(final int[] formatCodes, final int i, final int tildeIndex, final Term formatString,
                                              final IProblemRequestor problemRequestor) {
        reportLateError(new ErrorWithFormatArgs(IProblemRequestor.E_FORMAT_CONTROL_MISSING_ARGUMENT, Name.makeName(formatCodes, tildeIndex, Math.min(i,
                formatCodes.length)
                - tildeIndex)), formatString, problemRequestor);
    }

    /**
     * Validates op/3 goals: the priority must be an integer from 0 to 1200, the type must be one
     * of the seven operator atoms, and the names must be an atom or a list of atoms. The hasWarned
     * flag limits the priority, type and element checks to one report.
     */
    private void reportGoalWarnings_op(final IName name, final int arity, final IName module, final Term goal,
                                       final GoalVisitorParameters goalVisitorParameters, final AbstractPrologTextTermVisitor.Context context, final IProgressMonitor progressMonitor) {
        if (!(arity == 3 && goal.getArity() == 3))
            return;
        Operators tmpOperatorContext = null;
        // The operator table from before the directive applies only in a directive body whose
        // directive is an operator directive; otherwise an empty table is used.
        if (context.hasContext(AbstractPrologTextTermVisitor.Context.CONTEXT_DIRECTIVE_BODY)) {
            final PrologModelDirective directive = goalVisitorParameters.getDirective();
            if (directive instanceof PrologModelOperatorDirective) {
                final PrologModelOperatorDirective prologModelOperatorDirective = (PrologModelOperatorDirective) directive;
                tmpOperatorContext = prologModelOperatorDirective.getOperatorsBefore();
            } else {
                assert Utils.noop();
            }
        } else {
            assert Utils.noop();
        }
        final Operators operatorContext;
        if (tmpOperatorContext != null) {
            operatorContext = tmpOperatorContext;
        } else {
            // Dummy initial context if no context is available
            operatorContext = new Operators(new HashMap<>());
        }
        final int prec;
        final int spec;
        final Term names;
        final Term term = goal;
        final Term prioTerm = term.getArg(0);
        final Term specTerm = term.getArg(1);
        names = term.getArg(2);
        boolean hasWarned = false;
        // Comparing as a BigInteger keeps huge literals from wrapping; 1201 or -1 is reported and
        // gives prec -1, and a null value gives -1 without a report.
        if (prioTerm instanceof IntegerTerm) {
            final BigInteger prioValue = ((IntegerTerm) prioTerm).getBigInteger();
            if (prioValue != null) {
                if (prioValue.signum() >= 0 && prioValue.compareTo(BigInteger.valueOf(1200)) <= 0) {
                    prec = prioValue.intValue();
                } else {
                    if (!hasWarned) {
                        hasWarned = true;
                        reportLateError(IProblemRequestor.E_INVALID_OPERATOR_PRIORITY, prioTerm, goal, goalVisitorParameters.getProblemRequestor());
                    }
                    prec = -1;
                }
            } else {
                prec = -1;
            }
        } else {
            // A definitely unbound variable is reported as unbound, another variable or null is
            // accepted silently, and any other term is an invalid priority; prec is -1 in every
            // case.
            prec = -1;
            if (isDefinitelyUnboundVariableAtRuntime(prioTerm, context, goalVisitorParameters.getTermVarInfo())) {
                if (!hasWarned) {
                    hasWarned = true;
                    reportLateError(IProblemRequestor.E_IS_UNBOUND, prioTerm, goal, goalVisitorParameters.getProblemRequestor());
                }
            } else if (prioTerm == null || prioTerm.isVariable()) {
                assert Utils.noop();
            } else {
                if (!hasWarned) {
                    hasWarned = true;
                    reportLateError(IProblemRequestor.E_INVALID_OPERATOR_PRIORITY, prioTerm, goal, goalVisitorParameters.getProblemRequestor());
                }
            }
        }

        // Operator type bits: xfx, xfy, yfx, fx, fy, xf, yf
        if (specTerm instanceof AtomTerm) {
            // Each type maps to a distinct power of two: xfx 1, xfy 2, yfx 4, fx 16, fy 32, xf
            // 256, yf 1024. The value is passed on to mergeAndValidateOperator, and 0 marks an
            // invalid or unknown type.
            final IName specName = ((AtomTerm) specTerm).getName();
            if (Name.XFX.equals(specName))
                spec = 1;
            else if (Name.XFY.equals(specName))
                spec = 2;
            else if (Name.YFX.equals(specName))
                spec = 4;
            else if (Name.FX.equals(specName))
                spec = 16;
            else if (Name.FY.equals(specName))
                spec = 32;
            else if (Name.XF.equals(specName))
                spec = 256;
            else if (Name.YF.equals(specName))
                spec = 1024;
            else {
                spec = 0;
                if (!hasWarned) {
                    hasWarned = true;
                    reportLateError(IProblemRequestor.E_INVALID_OPERATOR_SPEC, specTerm, goal, goalVisitorParameters.getProblemRequestor());
                }
            }
        } else {
            // Uses the same three-way classification as the priority, with spec left at 0.
            spec = 0;
            if (isDefinitelyUnboundVariableAtRuntime(specTerm, context, goalVisitorParameters.getTermVarInfo())) {
                if (!hasWarned) {
                    hasWarned = true;
                    reportLateError(IProblemRequestor.E_IS_UNBOUND, specTerm, goal, goalVisitorParameters.getProblemRequestor());
                }
            } else if (specTerm == null || specTerm.isVariable()) {
                assert Utils.noop();
            } else {
                if (!hasWarned) {
                    hasWarned = true;
                    reportLateError(IProblemRequestor.E_INVALID_OPERATOR_SPEC, specTerm, goal, goalVisitorParameters.getProblemRequestor());
                }
            }
        }

        // Names are checked only when both the priority and the type are valid; every earlier
        // report also leaves prec at -1 or spec at 0, so nothing has been reported yet when this
        // block runs.
        if (prec >= 0 && spec != 0) {

            // A single atom is merged directly.
            if (names instanceof AtomTerm) {
                final AtomTerm nameTerm = (AtomTerm) names;
                mergeAndValidateOperator(goal, goalVisitorParameters, operatorContext, nameTerm, prec, spec);
            } else if (names instanceof CompoundTerm) {
                // When the names form a list that Term.asList can return, each element is merged
                // or classified, and only the first bad element is reported.
                List<Term> elements = Term.asList(names);
                if (elements != null) {
                    for (final Term t : elements) {
                        if (t instanceof AtomTerm) {
                            final AtomTerm nameTerm = (AtomTerm) t;
                            mergeAndValidateOperator(goal, goalVisitorParameters, operatorContext, nameTerm, prec, spec);
                        } else if (isDefinitelyUnboundVariableAtRuntime(t, context, goalVisitorParameters.getTermVarInfo())) {
                            if (!hasWarned) {
                                hasWarned = true;
                                reportLateError(IProblemRequestor.E_IS_UNBOUND, t, goal, goalVisitorParameters.getProblemRequestor());
                            }
                        } else if (t == null || t.isVariable()) {
                            assert Utils.noop();
                        } else {
                            if (!hasWarned) {
                                hasWarned = true;
                                reportLateError(IProblemRequestor.E_INVALID_OPERATOR, t, goal, goalVisitorParameters.getProblemRequestor());
                            }
                        }
                    }
                    // A list handled above needs no improper-list check.
                    return;
                }
                // Otherwise the list cells are walked to their tail. A definitely unbound tail is
                // reported as unbound, and a non-variable tail as an invalid list. The collected
                // elements are neither merged nor validated here.
                elements = new ArrayList<Term>();
                final Term tail = parseImproperList(names, elements);
                if (tail.isVariable()) {
                    if (isDefinitelyUnboundVariableAtRuntime(tail, context, goalVisitorParameters.getTermVarInfo())) {
                        reportLateError(IProblemRequestor.E_IS_UNBOUND, tail, goalVisitorParameters.getProblemRequestor());
                        assert Utils.expect(elements.isEmpty());
                    } else {
                        assert Utils.noop();
                    }
                } else {
                    reportLateError(IProblemRequestor.E_INVALID_OPERATOR_LIST, tail, goalVisitorParameters.getProblemRequestor());
                    assert Utils.expect(elements.isEmpty());
                }
            } else if (isDefinitelyUnboundVariableAtRuntime(names, context, goalVisitorParameters.getTermVarInfo())) {
                reportLateError(IProblemRequestor.E_IS_UNBOUND, names, goal, goalVisitorParameters.getProblemRequestor());
            } else if (names == null || names.isVariable()) {
                assert Utils.noop();
            } else {
                reportLateError(IProblemRequestor.E_INVALID_OPERATOR, names, goal, goalVisitorParameters.getProblemRequestor());
            }

        } else {
            assert Utils.happens(!hasWarned);
        }

    }
}
