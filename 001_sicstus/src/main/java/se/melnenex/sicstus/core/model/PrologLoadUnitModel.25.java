/*
 * Builds a model of a Prolog load unit from directive terms: is/2 attribute directives, det and
 * nondet lists, set_prolog_flag, public and CHR constraint declarations. addIsDirective tries a
 * fixed sequence of attribute forms. Each form parses its target with parseIS2PredicateIndicator,
 * turns a Name/Arity, Name//Arity or template into a functor reference, and builds the matching
 * directive object. Most directives pass through addAttributeDirectiveHelper, which first records
 * the directive as a model element and then attaches it to the local predicate, defining that
 * predicate if needed. Input that fits no form is reported through the early problem requestor
 * instead of being modelled.
 */
package se.melnenex.sicstus.core.model;

import java.util.List;
import se.melnenex.sicstus.core.ErrorWithFormatArgs;
import se.melnenex.sicstus.core.IProblemRequestor;
import se.melnenex.sicstus.core.ISourceCharsProvider;
import se.melnenex.sicstus.core.ITerm;
import se.melnenex.sicstus.scanner.IName;
import se.melnenex.sicstus.scanner.IQualifiedFunctorReference;
import se.melnenex.sicstus.scanner.Name;
import se.melnenex.sicstus.scanner.PredRefTerm;
import se.melnenex.sicstus.scanner.Term;
import se.melnenex.sicstus.utils.Pair;
import se.melnenex.sicstus.utils.Utils;

/**
 * Passes itself as the last constructor argument of every directive it builds, so each directive
 * refers back to the unit that created it.
 */
public final class PrologLoadUnitModel implements ISourceCharsProvider {

    /**
     * Unit-wide module context given to every directive constructor and used to resolve
     * documented_as targets; it is separate from the per-call modContext used to parse the
     * directive's own target.
     */
    private IName moduleContext;

    /**
     * Receives every problem reported while directives are being added; each add method reads it
     * into a local before reporting.
     */
    private IProblemRequestor earlyProblemRequestor;

    /*
     * If false, we don't even try to handle "is/2" directives corresponding to a
     * template declaration.
     */
    final boolean HANDLE_TEMPLATE_DECLARATION;

    /**
     * Tries each is/2 form in turn, and the first match wins. Every form sits in a do/while(false)
     * block that starts with a handled check and uses break to give up. A form that fails partway
     * (bad target, wrong arity, missing variable) leaves handled false so later forms still get a
     * chance. If none succeeds, the whole term is reported once as an unrecognized is/2 directive.
     * Callers must pass a compound is/2 term, which the assertion checks.
     */
    void addIsDirective(Term term, Term rawTerm, IName modContext) {

        IProblemRequestor problemRequestor = earlyProblemRequestor;
        boolean handled = false;

        Term target, attribute;
        assert Term.isCompound(term, Name.IS, 2);
        target = term.getArg(0);
        attribute = term.getArg(1);

        /*
         * IS Directive Types:
         *    X/Y is semidet,
         *    X/Y is det,
         *    X/Y is nondet,
         *    X/Y is failing,
         *    X/Y is throwing,
         *    X/Y is multi,
         *    X/Y is inline,
         *    X/Y is inline(Arg),
         *    X/Y is deprecated,
         *    X/Y is not_steadfast,
         *    X/Y is not_volatile,
         *    X/Y is documented_as(A/B),
         *    Template is pseudo_meta_predicate,
         *    X/Y is hook,
         *    Template is template_declaration (only if HANDLE_TEMPLATE_DECLARATION),
         *    X/Y is external(PrologName),
         *    X/Y is external(PrologName, Language),
         *    Template is format(ControlVar, ArgumentsVar).
         * Anything not handled is reported as an unrecognized is/2 directive.
         */

        Term predicateCulprit;
        // Holds the term a directive is keyed on; every form assigns it before using it.
        Term key;

        // Always true on entry. The guard only groups the form blocks so the final
        // success-or-error decision stays separate.
        if (!handled) {
            // X/Y is semidet, det, nondet, failing, throwing or multi
            do {
                predicateCulprit = target;
                PredRefTerm predRefTerm = parseIS2PredicateIndicator(target, modContext);
                if (predRefTerm == null) break;
                IQualifiedFunctorReference predRef = predRefTerm.getPredRef();

                // Determinacy directives use the parsed key term as their key, while the other
                // forms use the raw target. For foo/2 this is the same head; for the template
                // bar(X) it is the bar(X) spec; for //(g(X)) it is g(X) with the //1 wrapper
                // removed.
                key = (Term) predRefTerm.getTerm();
                assert key != null;

                IName attributeName;
                boolean knownDetAttribute;
                attributeName = Term.getAtomName(attribute);
                do {
                    // A non-atom attribute such as det(x) gives a null name, so this form is
                    // skipped and the later forms are checked.
                    if (attributeName == null) break;
                    knownDetAttribute = Name.SEMIDET.equals(attributeName)
                        || Name.DET.equals(attributeName)
                        || Name.NONDET.equals(attributeName)
                        || Name.FAILING.equals(attributeName)
                        || Name.THROWING.equals(attributeName)
                        || Name.MULTI.equals(attributeName);
                    if (!knownDetAttribute) break;
                    PrologModelPredicateDeterminacyDirective directive = new PrologModelPredicateDeterminacyDirective(predRef, predRefTerm, key, attribute, rawTerm, this.moduleContext, this);
                    addDeterminacyAttributeDirectiveHelper(directive, predRef, predicateCulprit, rawTerm);
                    handled = true;
                } while(false);

                // Leaves the outer block once the inner block has handled the directive. An
                // unknown atom such as inline falls through to the next form.
                if (handled) break;
            } while (false);

            // X/Y is inline,
            // X/Y is inline(Arg)
            do {
                if (handled) break;
                // Accepts only inline and inline(Arg). inline(A,B) and any other functor are left
                // to the later forms and end up as unrecognized.
                if (!Term.isCallable(attribute, Name.INLINE)
                    || attribute.getArity() < 0
                    || attribute.getArity() > 1) {
                    break;
                }
                PredRefTerm predRefTerm = parseIS2PredicateIndicator(target, modContext);
                if (predRefTerm == null) break;
                key = target;
                IQualifiedFunctorReference predRef = predRefTerm.getPredRef();
                predicateCulprit = target;
                PrologModelPredicateInlineDirective directive = new PrologModelPredicateInlineDirective(predRef, predRefTerm, key, attribute, rawTerm, this.moduleContext, this);
                addAttributeDirectiveHelper(directive, predRef, predicateCulprit, rawTerm);
                handled = true;
            } while(false);

            // X/Y is deprecated,
            do {
                if (handled) break;
                if (!Term.isCallable(attribute, Name.DEPRECATED, 0)) break;
                PredRefTerm predRefTerm = parseIS2PredicateIndicator(target, modContext);
                // The key is set before the null check, but a failed parse breaks out before the
                // key is ever read.
                key = target;
                if (predRefTerm == null) break;
                IQualifiedFunctorReference predRef = predRefTerm.getPredRef();
                int arity = predRef.getArity();
                IName headName = predRef.getName();
                // Drops references with no name or an arity outside 0..255 so the directive is
                // never built for them.
                if (headName == null || arity < 0 || arity > 255) {
                    break;
                }
                predicateCulprit = target;
                PrologModelPredicateDeprecatedDirective directive = new PrologModelPredicateDeprecatedDirective(predRef, predRefTerm, key, attribute, rawTerm, this.moduleContext, this);
                addAttributeDirectiveHelper(directive, predRef, predicateCulprit, rawTerm);
                handled = true;
            } while(false);

            // X/Y is not_steadfast
            do {
                if (handled) break;
                if (!Term.isCallable(attribute, Name.NOT_STEADFAST, 0)) break;
                PredRefTerm predRefTerm = parseIS2PredicateIndicator(target, modContext);
                if (predRefTerm == null) break;
                key = target;
                predicateCulprit = target;
                IQualifiedFunctorReference predRef = predRefTerm.getPredRef();
                PrologModelPredicateNotSteadfastDirective directive = new PrologModelPredicateNotSteadfastDirective(predRef, predRefTerm, key, attribute, rawTerm, this.moduleContext, this);
                addAttributeDirectiveHelper(directive, predRef, predicateCulprit, rawTerm);
                handled = true;
            } while(false);

            // X/Y is not_volatile
            do {
                if (handled) break;
                if (!Term.isCallable(attribute, Name.NOT_VOLATILE, 0)) break;
                PredRefTerm predRefTerm = parseIS2PredicateIndicator(target, modContext);
                if (predRefTerm == null) break;
                key = target;
                predicateCulprit = target;
                IQualifiedFunctorReference predRef = predRefTerm.getPredRef();
                PrologModelNotVolatileDirective directive = new PrologModelNotVolatileDirective(predRef, predRefTerm, key, attribute, rawTerm, this.moduleContext, this);
                addAttributeDirectiveHelper(directive, predRef, predicateCulprit, rawTerm);
                handled = true;
            } while(false);

            // X/Y is documented_as(A/B)
            do {
                if (handled) break;
                if (!Term.isCallable(attribute, Name.DOCUMENTED_AS, 1)) break;
                Term documentedAsRefTerm = attribute.getArg(0);
                PredRefTerm predRefTerm = parseIS2PredicateIndicator(target, modContext);
                if (predRefTerm == null) break;
                // The documented_as target is resolved against the field moduleContext, not the
                // modContext argument, and the boolean passed is false. Its result is a bare
                // functor reference, not a PredRefTerm.
                IQualifiedFunctorReference documentedAsRef = parsePredicateIndicator(documentedAsRefTerm, this.moduleContext, false);
                IQualifiedFunctorReference predRef = predRefTerm.getPredRef();
                // A missing or out-of-range documented_as reference leaves handled false, so the
                // directive is reported as unrecognized at the end.
                if (documentedAsRef == null || documentedAsRef.getArity() < 0 || documentedAsRef.getArity() > 255) {
                    // We let PrologLoadUnitModel.reportEarlyError() handle
                    // this error.
                    break;
                }
                predicateCulprit = target;
                // Unlike most forms, the documented_as directive receives the target term itself
                // as its culprit and no separate key.
                PrologModelDocumentedAsDirective directive = new PrologModelDocumentedAsDirective(predRef, predRefTerm, predicateCulprit, documentedAsRef, attribute, rawTerm, this.moduleContext, this);
                addAttributeDirectiveHelper(directive, predRef, predicateCulprit, rawTerm);
                handled = true;
            } while (false);

            // Template is pseudo_meta_predicate
            do {
                if (handled) break;
                if (!Term.isAtom(attribute, Name.PSEUDO_META_PREDICATE)) break;
                PredRefTerm predRefTerm = parseIS2PredicateIndicator(target, modContext);
                if (predRefTerm == null) break;
                // Only a template such as foo(_,_) is accepted here. foo/2 is pi is
                // pseudo_meta_predicate parses, but it breaks out and ends up reported as
                // unrecognized.
                if (predRefTerm.isTemplate()) {
                    // Passes the template term, the functor reference and that reference's module
                    // straight on. Pseudo-meta-predicate directives therefore skip
                    // addAttributeDirectiveHelper and are not attached to a local predicate here.
                    addPseudoMetaPredicateDirective((Term) predRefTerm.getTerm(),
                                                    rawTerm,
                                                    predRefTerm.getPredRef(),
                                                    predRefTerm.getPredRef().getModule(),
                                                    earlyProblemRequestor);
                    handled = true;
                } else {
                    assert Utils.noop();
                    break;
                }
            } while (false);

            // X/Y is hook (the module may be a variable)
            do {
                if (handled) break;
                if (!Term.isAtom(attribute, Name.HOOK)) break;
                // Only this form passes true for wildcard, so M:foo/1 is hook with an unbound M
                // parses with a null module and the wildcard flag set.
                PredRefTerm predRefTerm = parseIS2PredicateIndicator(target,
                                                                     modContext,
                                                                     true);
                if (predRefTerm == null) break;
                IQualifiedFunctorReference predRef = predRefTerm.getPredRef();
                key = target;
                PrologModelPredicateHookDirective directive = new PrologModelPredicateHookDirective(predRef, predRefTerm, key, attribute, rawTerm, this.moduleContext, this);
                // (add to elements list)
                addModelElement(directive, true, rawTerm.isRecovered());
                addHookPredicateDirective(predRef, directive);
                handled = true;
            } while (false);


            // Template is template_declaration
            if (HANDLE_TEMPLATE_DECLARATION && !handled) do {
                if (!Term.isAtom(attribute, Name.TEMPLATE_DECLARATION)) break;
                // Passes false explicitly, so a variable module is not accepted as a wildcard for
                // template declarations.
                PredRefTerm predRefTerm = parseIS2PredicateIndicator(target, modContext, false);
                if (predRefTerm == null) {
                    assert Utils.unexpected();
                    break;
                }
                IQualifiedFunctorReference predRef = predRefTerm.getPredRef();
                // The reference's arity must equal the template term's own arity. For a plain
                // template such as foo(A,B) both are 2. For //(g(A)) the reference arity is 3
                // while the spec term g(A) has arity 1, so grammar templates fail this check.
                if (predRefTerm.isTemplate() && predRef.getArity() == predRefTerm.getTerm().getArity()) {
                    key = target;
                    predicateCulprit = target;
                    PrologModelTemplateAttributeDirective directive = new PrologModelTemplateAttributeDirective(predRef, predRefTerm, key, attribute, rawTerm, this.moduleContext, this);
                    addAttributeDirectiveHelper(directive, predRef, predicateCulprit, rawTerm);
                    handled = true;
                } else {
                    // A mismatched template leaves handled false. No later form matches the atom
                    // template_declaration, so the directive is reported as unrecognized.
                    assert String.valueOf(this).contains("is_2_directives.pl") || Utils.unexpected();
                    // Falls through to the reportEarlyError handler below.
                }
            } while (false);

            // X/Y is external(PrologName)
            // X/Y is external(PrologName, Language)
            do {
                if (handled) break;
                // Accepts external with one or two arguments; the first must be an atom, and the
                // optional second is read as a language atom.
                if (! (Term.isCompound(attribute, Name.EXTERNAL, 1) || Term.isCompound(attribute, Name.EXTERNAL, 2))) {
                    break;
                }
                PredRefTerm predRefTerm = parseIS2PredicateIndicator(target, modContext);
                if (predRefTerm == null) break;
                IQualifiedFunctorReference predRef = predRefTerm.getPredRef();

                IName externalName = Term.getAtomName(attribute.getArg(0));
                IName externalLanguage;
                if (attribute.getArity() > 1) {
                    // A non-atom language argument gives a null language here, but unlike a bad
                    // name it does not reject the directive.
                    externalLanguage = Term.getAtomName(attribute.getArg(1));
                } else {
                    externalLanguage = null;
                }
                // A non-atom external name, such as a variable, leaves handled false and the
                // directive is reported as unrecognized.
                if (externalName == null) {
                    break; // would be an error, but we leave it to reportEarlyError()
                }
                predicateCulprit = target;
                PrologModelExternalDirective directive =
                    new PrologModelExternalDirective(predRef,
                                                     predRefTerm,
                                                     predicateCulprit,
                                                     externalName,
                                                     externalLanguage,
                                                     attribute,
                                                     rawTerm,
                                                     this.moduleContext,
                                                     this);
                addAttributeDirectiveHelper(directive, predRef, predicateCulprit, rawTerm);
                handled = true;
            } while (false);

            // Template is format(ControlVar, ArgumentsVar)
            do {
                if (handled) break;
                if (! Term.isCompound(attribute, Name.FORMAT, 2)) break;
                PredRefTerm predRefTerm = parseIS2PredicateIndicator(target, modContext);
                // The format form needs a template, because the two variables must be located
                // among its arguments. foo/2 is format(C,A) is rejected.
                if (predRefTerm == null || !predRefTerm.isTemplate()) break;
                IQualifiedFunctorReference predRef = predRefTerm.getPredRef();
                Term formatControlVariable = attribute.getArg(0);
                Term formatArgumentsVariable = attribute.getArg(1);
                // Both arguments of format must be named variables; format(_,A) and format(c,A)
                // are rejected.
                if (! (Term.isNonAnonymousVariable(formatControlVariable) && Term.isNonAnonymousVariable(formatArgumentsVariable))) {
                    break;
                }
                IName formatControlName = formatControlVariable.getName();
                IName formatArgumentsName = formatArgumentsVariable.getName();
                // -1 means "not found in the template".
                int formatControlArgNo = -1;
                int formatArgumentsArgNo = -1;
                ITerm template = predRefTerm.getTerm();
                if (Term.isCallable(template)) {
                    int n = template.getArity();
                    // Scans the template arguments for the two variable names. For fmt(C, A, Out)
                    // is format(C, A), the control position is 0 and the arguments position is 1.
                    // A position stays -1 when its variable is not a direct argument of the
                    // template.
                    for (int i = 0; i < n; ++i) {
                        ITerm arg = template.getArg(i);
                        if (Term.isVariable(arg, formatControlName)) {
                            assert Utils.expect(formatControlArgNo == -1);
                            formatControlArgNo = i;
                        } else if (Term.isVariable(arg, formatArgumentsName)) {
                            assert Utils.expect(formatArgumentsArgNo == -1);
                            formatArgumentsArgNo = i;
                        }
                    }
                }
                // If either variable is not a direct template argument, the directive is rejected.
                // For example, fmt(C, foo(A)) is format(C, A) fails because A is nested.
                if (formatControlArgNo < 0 || formatArgumentsArgNo < 0) {
                    // one or both variables are not present in template
                    assert Utils.noop();
                    break;
                }
                predicateCulprit = target;
                PrologModelPredicateIsFormatAttributeDirective directive =
                    new PrologModelPredicateIsFormatAttributeDirective(predRef,
                                                                       formatControlArgNo,
                                                                       formatArgumentsArgNo,
                                                                       predRefTerm,
                                                                       predicateCulprit,
                                                                       attribute,
                                                                       rawTerm,
                                                                       this.moduleContext,
                                                                       this);
                addAttributeDirectiveHelper(directive, predRef, predicateCulprit, rawTerm);
                handled = true;
                assert Utils.noop();
            } while (false);

        } // if (!handled)

        if (handled) {
            assert Utils.noop();
        } else {
            // The whole is/2 term, not just its target or attribute, is reported as the culprit.
            reportEarlyError(IProblemRequestor.E_UNRECOGNIZED_IS_DIRECTIVE,
                             // reported culprit term
                             term,
                             rawTerm,
                             problemRequestor);
            return;
        }
    }

    /**
     * Parses a predicate indicator from an is/2 directive, without allowing a
     * variable module.
     *
     * @return PredRefTerm, or null if it can't be parsed as a predicate indicator
     */
    public static PredRefTerm parseIS2PredicateIndicator(ITerm term, IName moduleContext) {
        // Forwards with allowWildcard false, so M:Spec with an unbound M yields null.
        return parseIS2PredicateIndicator(term, moduleContext, false);
    }

    /**
     * Parses a predicate indicator (Name/Arity, Name//Arity) or a template from
     * an is/2 directive. If allowWildcard is true, a variable module (M:Spec) is
     * accepted as a wildcard.
     *
     * @return PredRefTerm, or null if it can't be parsed as a predicate indicator
     */
    public static PredRefTerm parseIS2PredicateIndicator(ITerm iTerm, IName moduleContext, boolean allowWildcard) {
        // Splits off any module qualifier, then classifies the remainder as Name/Arity,
        // Name//Arity or a template, and builds a PredRefTerm. A null result means no functor
        // reference could be formed: a non-callable head, a name or arity out of range, or a
        // variable module without wildcard permission.
        ITerm head = null;
        IName headName;
        ITerm headSpec;
        int arity;
        int specArity;
        boolean isTemplate;
        IQualifiedFunctorReference predRef = null;
        IName headModule;
        boolean isDCG;
        boolean isWildcard = false;

        ITerm tmpKey = iTerm;
        // getModule is expected to return null only for a colon term it cannot resolve. The
        // wildcard path below accepts such a term only when wildcards are allowed and its module
        // part is an unbound variable.
        Pair<ITerm, IName> headParts = getModule(tmpKey, moduleContext);
        if (headParts != null) {
            head = headParts.getA();
            headModule = headParts.getB();
        } else {
            assert Utils.expect(Term.isCompound(tmpKey, Name.COLON, 2));
            if (!Term.isCompound(tmpKey, Name.COLON, 2) || !allowWildcard || !Term.isVariable(tmpKey.getArg(0))) {
                return null;
            }
            // For M:foo/2 the head becomes foo/2 with a null module, and the wildcard flag is
            // passed on to the result.
            head = tmpKey.getArg(1);
            headModule = null;
            isWildcard = true;
        }

        ITerm key;
        // The arity must be an integer term; foo/bar or foo/X falls through to the template branch
        // below, where the slash term itself is treated as a callable template.
        if (head != null &&
            (head.isCompound(Name.SLASH, 2) ||
             head.isCompound(Name.SLASHSLASH, 2)) &&
            Term.isAtom(head.getArg(0)) &&
            Term.isInteger(head.getArg(1))) {
            // Name/Arity or Name//Arity
            Long tmpLong = Term.asLong(head.getArg(1), 0L, 255L);
            // When asLong gives null, arity becomes -42, or -40 after the grammar adjustment. It
            // stays negative, so the range check leaves predRef null and the method returns null.
            arity = tmpLong != null ? tmpLong.intValue() : -42;
            headName = head.getArg(0).getName();
            isDCG = head.isCompound(Name.SLASHSLASH, 2);
            // Name//Arity refers to a grammar rule, which has two extra arguments. foo//3 becomes
            // the reference foo with arity 5, and foo//254 becomes 256, which the range check then
            // rejects.
            if (isDCG)
                arity += 2;
            if (headName != null && arity >= 0 && arity <= 255) {
                predRef = makePredicateKey(headName, arity, headModule);
            }
            // For an indicator the key is the whole slash term, and isTemplate stays false.
            key = head;
            isTemplate = false;
        } else if (head != null) {
            if (head.isCallable()) {
                // Template, or //(Template) for a grammar rule
                if (head.isCompound(Name.SLASHSLASH, 1)) {
                    headSpec = head.getArg(0);
                    isDCG = true;
                    isTemplate = true;
                } else {
                    headSpec = head;
                    isDCG = false;
                    isTemplate = true;
                }
                specArity = headSpec.getArity();
                arity = isDCG ? 2 + specArity : specArity;

                headName = headSpec.getName();
                assert Utils.expect(headName != null);
                if (headName != null && arity >= 0 && arity <= 255) {
                    predRef = makePredicateKey(headName, arity, headModule);
                }
                // The template spec, without any //1 wrapper, becomes the key. This is why
                // templates are later compared by the spec term's own arity.
                key = headSpec;
            } else {
                // A non-callable head such as a number or variable has no functor, so predRef
                // stays null and the method returns null.
                key = null;
                isTemplate = false;
            }
        } else {
            assert Utils.unexpected();
            key = null;
            isTemplate = false;
        }

        PredRefTerm predRefTerm;
        // A result is created only when a functor reference was formed. key and isTemplate are
        // then always set, and the wildcard flag is carried through.
        if (predRef != null) {
            predRefTerm = PredRefTerm.create(predRef, key, isTemplate, isWildcard);
        } else {
            predRefTerm = null;
        }
        return predRefTerm;
    }

    /**
     * Helper.
     */
    private void addDeterminacyAttributeDirectiveHelper(
        PrologModelPredicateDeterminacyDirective directive,
        IQualifiedFunctorReference predRef,
        Term predicateCulprit,
        Term rawTerm)
    {
        // Forwards the determinacy directive unchanged to the common attribute path, so it is
        // recorded and attached the same way as the other attribute directives.
        addAttributeDirectiveHelper(directive, predRef, predicateCulprit, rawTerm);
    }

    /**
     * Helper.
     */
    private void addAttributeDirectiveHelper(
        AbstractPrologModelPredicateAttributeDirective directive,
        IQualifiedFunctorReference predRef,
        Term predicateCulprit,
        Term rawTerm)
    {
        // (add to elements list)
        addModelElement(directive, true, rawTerm.isRecovered());
        // (add to predicate)
        PrologModelPredicate predicate = getCurrentLocalPredicate(predRef);
        // When the predicate must be defined here, the whole raw directive is its culprit and the
        // target term is passed separately as the predicate culprit.
        Term culprit = rawTerm;
        if (null == predicate) {
            predicate = definePredicate(predRef, culprit, rawTerm, predicateCulprit);
        }
        // Reached with a non-null predicate in both cases, because a missing one was just defined.
        predicate.addAttributeDirective(directive);
    }

    /**
     * Helper.
     */
    void addDetDirective(Term arg, Term rawTerm, IName modContext) {
        // Takes a list of predicate indicators, parses them, reports duplicates, and hands the
        // parsed references to the list-taking overload.
        IProblemRequestor problemRequestor = earlyProblemRequestor;

        // A null list means the argument does not have a form asList accepts. The whole argument
        // is then reported as malformed and nothing is recorded.
        List<Term> piList = Term.asList(arg, true, true, false);
        if (piList == null) {
            reportEarlyError(IProblemRequestor.E_MALFORMED_DIRECTIVE_ARGUMENT,
                             // reported culprit term
                             arg,
                             rawTerm,
                             problemRequestor);
            return;
        }
        List<IQualifiedFunctorReference> preds =
            parsePredicateIndicators(piList, modContext, rawTerm, problemRequestor);
        // A null parse result stops processing, and any reporting of bad entries is left to
        // parsePredicateIndicators. Duplicate indicators are reported before the directive is
        // added, but they are still passed on.
        if (preds != null) {
            reportDuplicatePredicateIndicators(rawTerm, piList, preds, problemRequestor);
            addDetDirective(preds, rawTerm, piList, modContext);
        }
    }

    /**
     * Helper.
     */
    void addNonDetDirective(Term arg, Term rawTerm, IName modContext) {
        // Follows the same steps as addDetDirective, but hands the parsed references to the nondet
        // overload instead.
        List<Term> piList = Term.asList(arg, true, true, false);
        IProblemRequestor problemRequestor = earlyProblemRequestor;
        if (piList == null) {
            reportEarlyError(IProblemRequestor.E_MALFORMED_DIRECTIVE_ARGUMENT,
                             // reported culprit term
                             arg,
                             rawTerm,
                             problemRequestor);
            return;
        }
        List<IQualifiedFunctorReference> preds =
            parsePredicateIndicators(piList, modContext, rawTerm, problemRequestor);
        if (preds != null) {
            reportDuplicatePredicateIndicators(rawTerm, piList, preds, problemRequestor);
            addNonDetDirective(preds, rawTerm, piList, modContext);
        }
    }

    /**
     * Helper.
     */
    boolean addSetPrologFlagDirective(Term arg1, Term arg2, Term rawTerm,
                                      IName modContext){
        IName flagName = Term.getAtomName(arg1);
        if (null == flagName) {
            // A flag name that is not an atom is reported as malformed, except when arg1 is null
            // or reports itself as an atom. A variable flag name is reported here.
            if (!(null == arg1 ||
                  arg1.isAtom())) {
                reportEarlyError(IProblemRequestor.E_MALFORMED_DIRECTIVE_ARGUMENT,
                                 // reported culprit term
                                 arg1,
                                 rawTerm,
                                 earlyProblemRequestor);
            }
            return false;
        }
        if (Name.LEGACY_CHAR_CLASSIFICATION.equals(flagName)) {
            IName flagValue = arg2.getName();
            // For the char-classification flag, any value other than the atoms on and off is
            // reported, including an unbound variable. The error message lists both allowed
            // values.
            if (!(arg2.isAtom() &&
                  (Name.ON.equals(flagValue) ||
                   Name.OFF.equals(flagValue)))) {
                reportEarlyError(new ErrorWithFormatArgs(IProblemRequestor.E_ARGUMENT_MUST_BE_ONE_OF,
                                                         Name.ON+" and "+Name.OFF),
                                 // reported culprit term
                                 arg2,
                                 rawTerm,
                                 earlyProblemRequestor);
                return false;
            }
            // The recorded setting is true only for on; off is the only other value that reaches
            // this line.
            addLegacyCharClassificationDirective(Name.ON.equals(flagValue),
                                                 rawTerm,
                                                 modContext);
            return true;
        } else if (Name.SINGLE_VAR_WARNINGS.equals(flagName)) {
            IName flagValue = Term.getAtomName(arg2);
            if (!(Name.ON.equals(flagValue) ||
                  Name.OFF.equals(flagValue))) {
                // Unlike the char-classification flag, a variable value here is accepted silently.
                // It returns false without an error and without recording a directive.
                if (!Term.isVariable(arg2)) {
                    reportEarlyError(new ErrorWithFormatArgs(IProblemRequestor.E_ARGUMENT_MUST_BE_ONE_OF,
                                                             Name.ON+" and "+Name.OFF),
                                     // reported culprit term
                                     arg2,
                                     rawTerm,
                                     earlyProblemRequestor);
                } else {
                    // A variable value is not statically known, so it is not treated
                    // as affecting singleton warnings
                    assert Utils.tellme();
                }
                return false;
            }
            // on records a directive that enables the warnings, and off records one that disables
            // them.
            addSingletonWarningDirective(Name.ON.equals(flagValue),
                                         rawTerm,
                                         modContext);
            return true;
        }
        return false;
    }

    /**
     * Helper.
     */
    private void addPublicDirective(List<IQualifiedFunctorReference> preds, Term rawTerm, List<Term> piList, IName modContext) {
        // One directive object covers every indicator in the list. It is recorded once as a model
        // element and then attached to each predicate it names.
        PrologModelPublicDirective directive =
            new PrologModelPublicDirective(preds, piList, rawTerm, modContext, this);
        // (add to elements list)
        addModelElement(directive, true, rawTerm.isRecovered());
        // (add to predicates)
        IProblemRequestor problemRequestor = earlyProblemRequestor;
        for (int i=0; i<preds.size(); ++i) {
            boolean warned = false;
            IQualifiedFunctorReference p = preds.get(i);
            PrologModelPredicate predicate = getCurrentLocalPredicate(p);
            // piList, when not null, is indexed alongside preds, so the two lists must have the
            // same length. Without an indicator term the whole raw directive serves as the
            // culprit.
            Term pi = piList != null ? piList.get(i) : null;
            Term culprit = pi != null ? pi : rawTerm;
            if (null == predicate) {
                // A predicate not yet known locally is defined with its indicator term as culprit.
                // Only predicates that already exist are checked for an earlier public
                // declaration.
                predicate = definePredicate(p, culprit, rawTerm, pi);
            } else {
                // Reports a redundant public declaration with the indicator term as its culprit.
                // The directive is still attached to the predicate afterwards.
                if (!warned && predicate.isDeclaredPublic()) {
                    reportEarlyError(IProblemRequestor.E_PUBLIC_DIRECTIVE_REDUNDANT,
                                     // reported culprit term
                                     culprit,
                                     problemRequestor);
                    warned = true;
                }
            }
            predicate.addPublicDirective(directive);
        }
    }

    /**
     * Helper.
     */
    private void addCHRConstraintDirective(List<IQualifiedFunctorReference> preds, Term rawTerm, List<Term> piList, IName modContext) {
        // Follows the same steps as addPublicDirective: one shared directive, recorded once and
        // attached to each listed predicate, defining any that are missing. It does not check for
        // a redundant earlier declaration.
        PrologModelCHRConstraintDirective directive =
            new PrologModelCHRConstraintDirective(preds, piList, rawTerm, modContext, this);
        // (add to elements list)
        addModelElement(directive, true, rawTerm.isRecovered());
        // (add to predicates)
        for (int i=0; i<preds.size(); ++i) {
            IQualifiedFunctorReference p = preds.get(i);
            PrologModelPredicate predicate = getCurrentLocalPredicate(p);
            // The same parallel-list rule applies: piList, when not null, must be at least as long
            // as preds.
            Term pi = piList != null ? piList.get(i) : null;
            Term culprit = pi != null ? pi : rawTerm;
            if (null == predicate) {
                predicate = definePredicate(p, culprit, rawTerm, pi);
            }
            // Every listed predicate receives the same directive instance, so a duplicated
            // indicator attaches it more than once.
            predicate.addCHRConstraintDirective(directive);
        }
    }

}
