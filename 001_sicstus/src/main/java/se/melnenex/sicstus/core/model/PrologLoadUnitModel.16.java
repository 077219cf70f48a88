/*
 * Recognizes goal-expansion clauses, creates model predicates, reports late redefinition problems,
 * and builds quick-fix proposals for a Prolog load unit. handleGoalExpansionClause walks a
 * goal-expansion clause, and the local clauses its template variable is passed to, and registers
 * each concrete template through defineGoalExpansion. definePredicate is the shared creation path:
 * it records culprit terms, registers the predicate, and adjoins it to the include-root model when
 * this unit is included, so that model's nonModelPredicates set also lists it. It also flags hook
 * predicates from development-system info. reportLateDefineErrors later reads the recorded culprit
 * terms to decide whether a local definition clashes with a builtin, an import or a definition in
 * another load unit.
 */
package se.melnenex.sicstus.core.model;
import java.util.ArrayDeque;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import org.eclipse.jface.text.contentassist.ICompletionProposal;
import se.melnenex.sicstus.core.CreateDynamicRefactoring;
import se.melnenex.sicstus.core.CreateMultifileRefactoring;
import se.melnenex.sicstus.core.IProblemRequestor;
import se.melnenex.sicstus.core.ISourceCharsProvider;
import se.melnenex.sicstus.core.ITerm;
import se.melnenex.sicstus.core.PrologCore;
import se.melnenex.sicstus.editor.PrologRefactoring;
import se.melnenex.sicstus.editor.PrologSourceViewerConfiguration;
import se.melnenex.sicstus.editor.RefactoringCorrectionProposal;
import se.melnenex.sicstus.scanner.IName;
import se.melnenex.sicstus.scanner.IQualifiedFunctorReference;
import se.melnenex.sicstus.scanner.Name;
import se.melnenex.sicstus.scanner.Term;
import se.melnenex.sicstus.utils.Pair;
import se.melnenex.sicstus.utils.Utils;

/**
 * Each model also hands out its chars as an ISourceCharsProvider; an include-root model
 * additionally collects the predicates of the units it includes.
 */
public final class PrologLoadUnitModel implements ISourceCharsProvider {
    /**
     * Predicates defined in included models and adjoined to this (include-root) model.
     */
    private Set<PrologModelPredicate> nonModelPredicates;

    /**
     *
     * @param goalExpansionClause
     * @return  true if at least one goal expansion was defined
     */
    private boolean handleGoalExpansionClause(final PrologModelClause goalExpansionClause) {
        // Always true here, so a named variable in the template position is always followed.
        boolean variableTemplateAllowed = true;
        int definedCount = 0; // number of goal expansions defined
        // Work queue of (clause, index of the head argument that holds the goal template); the
        // first entry uses argument 0 of the expansion clause itself.
        ArrayDeque<Pair<PrologModelClause, Integer>> clausesToDo = new ArrayDeque<Pair<PrologModelClause, Integer>>();
        // Predicates already followed; stops a cycle such as p(G) :- q(G) and q(G) :- p(G) from
        // being queued forever.
        Set<PrologModelPredicate> seenPredicates = new HashSet<PrologModelPredicate>();
        // Caps how many distinct predicates are followed. Once ten are seen, further variable
        // templates are dropped without being traced.
        final int maxVisitedPredicates = 10;
        Pair<PrologModelClause, Integer> next = Pair.create(goalExpansionClause,0);
        do {
            PrologModelClause clause = next.getA();
            // For clauses reached through a body call, this is the argument position the template
            // variable had in that call, not necessarily 0.
            final int templateArgNo = next.getB();
            Term clauseHead = clause.getHead();
            IName headModule = clause.getHeadModule();
            // A continue in this do-while jumps to the loop condition, so a skipped entry just
            // moves on to the next queued clause. Facts, atoms and heads too short to hold the
            // template are skipped.
            if (!(Term.isCompound(clauseHead)) || clauseHead.getArity()<=templateArgNo || !clause.isClause())
                continue;
            Term goalTemplsteArg = clauseHead.getArg(templateArgNo);
            if (Term.isCallable(goalTemplsteArg)) {
                // A module-qualified template M:G is not handled and is skipped.
                if (Term.isCallable(goalTemplsteArg,Name.COLON,2)) {
                    assert Utils.unexpected();
                    continue;
                } else {
                    // defineGoalExpansion returns true on every path shown, so definedCount counts
                    // every concrete template reached, including those found through followed
                    // predicates.
                    boolean defined = defineGoalExpansion(clause, goalTemplsteArg, headModule);
                    if (defined)
                        { definedCount += 1; }
                }
            } else {
                // Any other non-callable template, such as a number or an anonymous variable, is
                // dropped.
                if (variableTemplateAllowed && Term.isNonAnonymousVariable(goalTemplsteArg)) {
                    // FALL-THROUGH
                } else {
                    continue; // unhandled
                }
                // A variable template may be passed on to a local predicate called in the body;
                // follow that predicate's clauses with the matching argument as template.
                Term bodyGoal = clause.getBody();
                // Conjunctions are flattened through this FIFO queue, so left conjuncts are
                // scanned before right ones; other control constructs are treated as ordinary
                // goals and only their direct arguments are checked.
                ArrayDeque<Term> bodyToDo = new ArrayDeque<Term>();
                bodyScan:
                do {
                    // The conjunction itself is not checked for the variable; continue goes to the
                    // condition, which polls the next queued goal.
                    if (Term.isCompound(bodyGoal, Name.COMMA, 2)) {
                        bodyToDo.addLast(bodyGoal.getArg(0));
                        bodyToDo.addLast(bodyGoal.getArg(1));
                        continue;
                    }
                    if (!Term.isCallable(bodyGoal)) {
                        assert Utils.tellme();
                        continue;
                    }
                    // Looks for the template variable, matched by name, as a direct argument of
                    // this goal. For example, in goal_expansion(G,_,_) :- helper(G), G is argument
                    // 0 of helper/1.
                    for (int i = 0; i < bodyGoal.getArity(); i++) {
                        if (!Term.isVariable(bodyGoal.getArg(i), goalTemplsteArg.getName())) {
                            continue;
                        }
                        Term deferredToGoal = bodyGoal;
                        IName bodyModule = clause.getBodyModule();
                        // Only predicates of this model known under the clause's body module are
                        // followed; an unknown target ends the argument scan for this goal.
                        PrologModelPredicate deferredToPredicate = getCurrentLocalPredicate(deferredToGoal.getName(), deferredToGoal.getArity(), bodyModule);
                        if (deferredToPredicate == null) {
                            assert Utils.noop();
                            assert Utils.noop();
                            break;
                        }
                        // The size check runs first, so a predicate is neither recorded nor
                        // followed once the cap is reached. With helper(bar(_)) as a clause of
                        // helper/1, the pair (that clause, 0) is queued and bar/1 becomes a
                        // goal-expansion template.
                        if (seenPredicates.size()<maxVisitedPredicates && seenPredicates.add(deferredToPredicate)) {
                            for (PrologModelClause cl : deferredToPredicate.getClauses()) {
                                // Clauses contributed by other models are not queued; only this
                                // model's clauses are traced.
                                if (cl.getModel()==this) {
                                    clausesToDo.addLast(Pair.create(cl,i));
                                } else {
                                    assert Utils.tellme();
                                }
                                assert Utils.noop();
                            }
                        }
                        // One matching argument is enough; the rest of this goal's arguments are
                        // not scanned and the next body goal is taken.
                        continue bodyScan;
                    }
                } while ( (bodyGoal=bodyToDo.pollFirst()) != null);
            }
        } while ((next=clausesToDo.pollFirst())!=null);
        // True if at least one concrete template was reached anywhere in the traced clauses.
        if (definedCount>0)
            return true;
        return false;
    }
        
    private boolean defineGoalExpansion (PrologModelClause clause,
                                         Term goalHead,
                                         IName goalModule
                                         ) {
        // The template's name and arity identify the predicate being expanded, in the module given
        // by the caller, which is the head module of the clause holding the template.
        IName goalName = goalHead.getName();
        int goalArity = goalHead.getArity();
        Term rawTerm = clause.getTerm().getTerm();
        // Reuses an existing local predicate so that several expansions of one goal attach to the
        // same predicate object.
        PrologModelPredicate goalPredicate = getCurrentLocalPredicate(goalName, goalArity, goalModule);
        if (goalPredicate == null) {
            // An expansion for a not-yet-defined goal creates the predicate here, with the
            // template as head and the expansion clause head as the raw culprit term.
            goalPredicate = definePredicate(goalName, goalArity, goalModule, goalHead, clause.getHead(), null);
        } else {
            assert Utils.noop();
        }
        // The directive keeps the whole raw clause term, so later reports can point at the
        // goal_expansion clause rather than at the template.
        PrologModelGoalExpansionDirective goalExpansionDirective = new PrologModelGoalExpansionDirective (
            goalPredicate.getPredRef(),
            goalHead,
            rawTerm,
            goalModule,
            this
            );
        goalPredicate.addGoalExpansionDirective (goalExpansionDirective);
        addModelElement(goalExpansionDirective, false, rawTerm.isRecovered());
        return true;
    }


    private void adjoinNonModelPredicate(PrologModelPredicate predicate) {
        // Only predicates owned by another unit that shares this include root may be adjoined;
        // this model must be that root.
        assert Utils.invariant(predicate.getModel() != this);
        assert Utils.invariant(predicate.getModel().getIncludeRootModel()==getIncludeRootModel());
        // The set is created lazily and stays null in models that never receive an adjoined
        // predicate.
        if (nonModelPredicates==null)
            nonModelPredicates = new HashSet<PrologModelPredicate>();
        // HashSet.add returns false for a predicate already present, so each predicate is
        // registered as an element only once.
        if (nonModelPredicates.add(predicate))
            addPredicateElement(predicate);
    }

    /**
     * Creates a predicate in this model, records its culprit info, adjoins it to the include-root model
     * when this model is included, and marks it as a hook if the development system knows it as one.
     *
     * @param headName predicate head name
     * @param headArity predicate arity
     * @param headModule predicate module
     * @param head the first clause head term, can be null
     */
    private PrologModelPredicate definePredicate (
        final IName headName,
        final int headArity,
        final IName headModule,
        Term head,
        Term rawTerm,
        Term predicateIndicator
        ) {
        // The predicate is owned by this model even when this model is an included file; the
        // include root only gets a reference to it.
        PrologModelPredicate predicate = new PrologModelPredicate(
            headName,
            headArity,
            headModule,
            this
            );
        // Saves the head, raw term and predicate indicator that reportLateDefineErrors later reads
        // back as culprit info.
        savePredicateCulpritInfo(predicate, head, rawTerm, predicateIndicator);

        addPredicateElement(predicate);

        // Notify include-root model
        if (isIncluded()) {
            // Included models pass the predicate up so the include-root model can list every
            // predicate defined across its included files.
            final PrologLoadUnitModel model = getIncludeRootModel();
            assert Utils.invariant(model!=this);
            model.adjoinNonModelPredicate(predicate);
        }

        // Mark hook predicates
        IQualifiedFunctorReference hookKey = getDevSysInfo().getHookNames().contains(headName)
            ? getHookKey(predicate.getPredRef())
            : null;
        if (hookKey != null) {
            // The development-system tables are keyed by the reference getHookKey returns, which
            // may be the module-less form of the predicate's reference.
            PrologCore.ModeDet[] determinismInfos = (PrologCore.ModeDet[]) getDevSysInfo().getDeterminismInfos().get(hookKey);
            MetaInfo[] metaInfos = getDevSysInfo().getMetaInfos(hookKey);
            ITerm[] typeInfos = (ITerm[]) getDevSysInfo().getTypeInfos().get(hookKey);
            assert Utils.noop();
            // Only a single NONDET determinism entry changes the predicate; any other declared
            // determinism leaves it unchanged.
            if (determinismInfos != null && determinismInfos.length>=1) {
                assert Utils.invariant(determinismInfos.length==1);
                PrologCore.ModeDet determinismInfo = determinismInfos[0];
                if (Name.NONDET==determinismInfo.getDeterminismInfo()) {
                    predicate.setNonDeterminate();
                } else {
                    assert Utils.unexpected();
                }
            }
            assert Utils.expect(metaInfos==null);
            assert Utils.expect(typeInfos==null);
            // Any name found in the hook tables is marked as a hook, whether or not determinism
            // info was present.
            predicate.setHook();
        }

        return predicate;
    }

    /**
     * Returns the key under which hook info is registered for a module-qualified reference:
     * the reference itself, else its module-less generic form, else null.
     */
    private IQualifiedFunctorReference getHookKey(IQualifiedFunctorReference ref) {
        // Example: for user:foo/2, the exact reference is tried first, then foo/2 with no module.
        // A reference without a module always yields null, since both branches require a module.
        if (ref.getModule()!=null && getDevSysInfo().getHookInfos().contains(ref))
            return ref;
        else if (ref.getModule()!=null) {
            IQualifiedFunctorReference genericRef = makePredicateKey(ref.getName(), ref.getArity(), null);
            if (getDevSysInfo().getHookInfos().contains(genericRef))
                return genericRef;
        }
        return null;
    }


    /**
     * Every predicate element goes through this pair of calls, so the predicate table and the
     * model element list stay in step.
     */
    private void addPredicateElement(PrologModelPredicate predicate) {
        addPredicate(predicate);
        addModelElement(predicate, false, false);
    }

    private void reportLateDefineErrors (PrologModelPredicate locallyDefinedPredicate, IProblemRequestor problemRequestor, PrologLoadUnitModel[]  modelsPostOrder) {
        // Precondition: callers must not hold the big lock while this runs.
        assert !Thread.holdsLock(getBigLock());
        IQualifiedFunctorReference predRef = locallyDefinedPredicate.getPredRef();
        PrologModelPredicate nonLocalPredicate = PrologModelPredicate.NOT_A_PREDICATE;
        PrologLoadUnitModel rootModel = getRootModel();
        List<IPredicateInfo> infos = null;
        IPredicateInfo /* @Nullable */ nonLocalInfo=null;
        {
            // A non-local reference is first resolved and then followed through imports. An import
            // that leads back into this include-root family is ignored, since such a predicate is
            // local to it.
            IPredicateInfo resolveNonLocalReferenceInfo = resolveNonLocalReferenceInfo(predRef);
            IPredicateInfo resolveImport = resolveImport(resolveNonLocalReferenceInfo);
            assert Utils.expect(resolveNonLocalReferenceInfo==null || (resolveImport!=null) || (resolveNonLocalReferenceInfo!=null && getBuiltinReference(resolveNonLocalReferenceInfo.getRef())!=null));
            if (resolveImport!=null) {
                if (resolveImport.getPredicate().getModel().getIncludeRootModel()==getIncludeRootModel()) {
                    assert Utils.unexpected();
                    nonLocalInfo=null;
                } else {
                    nonLocalInfo=resolveImport;
                }
            } else {
                nonLocalInfo=resolveNonLocalReferenceInfo;
            }
        }
        IQualifiedFunctorReference resolvedNonLocalPredRef;
        {
                // resolvedNonLocalPredRef is non-null only when nonLocalInfo is, so in the branch
                // below effectivelyImported is always true.
                if (nonLocalInfo != null) {
                    resolvedNonLocalPredRef = nonLocalInfo.getRef();
                    nonLocalPredicate = nonLocalInfo.getPredicate();
                } else {
                    resolvedNonLocalPredRef = null;
                }
        }
        if (resolvedNonLocalPredRef!=null) {
            boolean canSkip = false;
            boolean doSkip = false;
            boolean effectivelyImported = nonLocalInfo!=null;
            assert Utils.expect(
                effectivelyImported==true ||
                effectivelyImported==getRootModel().isImported(resolvedNonLocalPredRef)
                );
            Term head,rawTerm;
            Term predicateIndicator = null;
            {
                // Culprit info is stored by definePredicate as [head, raw term, predicate
                // indicator]; at least one of head or indicator, plus the raw term, is expected.
                Term[] info = getPredicateCulpritInfo(locallyDefinedPredicate);
                if (info!=null) {
                    head = info[0];
                    rawTerm = info[1];
                    predicateIndicator = info[2];
                    assert (head!=null||predicateIndicator!=null) && rawTerm!=null;
                } else {
                    assert Utils.unexpected();
                    head = null;
                    rawTerm = null;
                }
            }

            // Without culprit info there is nothing to point the report at, so nothing is
            // reported.
            if (head==null && predicateIndicator==null) {
                assert Utils.unexpected();
            } else if (!resolvedNonLocalPredRef.getModule().equals(locallyDefinedPredicate.getModule()) && getBuiltinReference(resolvedNonLocalPredRef)!=null) {
                // A builtin from another module is reported only if this unit actually defines
                // clauses for it, not when it only declares it.
                boolean builtinIsOverridden = locallyDefinedPredicate.isDefined(false);
                if (builtinIsOverridden)
                    reportLateError(IProblemRequestor.E_REDEFINING_BUILTIN_PREDICATE, rawTerm, predicateCulpritRegion(locallyDefinedPredicate), problemRequestor);
                else
                    assert Utils.happens();
            } else {
                boolean warned=false;
                // An undefined local predicate sets canSkip, but doSkip is copied from canSkip
                // only in the defined branch below, so the warning pass still runs for it.
                if (!locallyDefinedPredicate.isDefined(false)) {
                    canSkip = true;
                } else {
                    infos=rootModel.resolvePredicateInfo (predRef);
                    IPredicateInfo unsafeInfo = null;
                    // With zero or one resolved definition there is nothing to clash with.
                    if (infos.size()<=1) {
                        canSkip = true;
                    } else {
                        // These local properties are compared with each other definition; only
                        // multifile definitions with matching dynamic declaration and compatible
                        // meta info leave the clash harmless.
                        boolean localMultifile = locallyDefinedPredicate.isDeclaredMultifile();
                        boolean localDynamic = locallyDefinedPredicate.isDeclaredDynamic();
                        MetaInfo[] localMeta = locallyDefinedPredicate.getMetaInfo();
                        boolean localIsMeta = MetaInfo.isMeta(localMeta, locallyDefinedPredicate.getArity());
                        // Any other defined definition that is not a compatible multifile one makes it unsafe
                        import_scan: for (int i=0; i < infos.size(); i++) {
                            IPredicateInfo info = infos.get(i);
                            MetaInfo[] infoMeta;
                            // Definitions reached through an import are checked for multifile and
                            // dynamic compatibility; direct ones skip straight to the meta check.
                            IPredicateInfo resolveInfo = resolveImport(info);
                            if (resolveInfo!=null) {
                                PrologModelPredicate imported = resolveInfo.getPredicate();
                                // The local predicate itself and imported predicates without
                                // clauses never count as clashes.
                                if (imported==locallyDefinedPredicate) {
                                    assert Utils.noop();
                                    continue;
                                } else if (imported.isDefined(false)) {
                                } else {
                                    assert Utils.noop();
                                    continue;
                                }
                                // A non-multifile import, a local predicate that is not multifile,
                                // or a dynamic mismatch makes the clash unsafe at once and ends
                                // the scan.
                                if (imported.isDeclaredMultifile()) {
                                    if (localMultifile) {
                                        if (imported.isDeclaredDynamic()==localDynamic) {
                                            infoMeta = imported.getMetaInfo();
                                        } else {
                                            unsafeInfo = info;
                                            break import_scan;
                                        }
                                    } else {
                                        unsafeInfo = info;
                                        break import_scan;
                                    }
                                } else {
                                    unsafeInfo = info;
                                    break import_scan;
                                }
                            } else {
                                // Non-imported definitions go straight to the meta check below.
                                infoMeta = info.getMetaInfo();
                            }
                            // Meta info is treated as compatible when it is the same array or when
                            // the local predicate has no meta info and the other is definitely
                            // generic.
                            if (localMeta==infoMeta) {
                                assert Utils.noop();
                            } else if (!localIsMeta && MetaInfo.isDefinitelyGeneric(infoMeta,locallyDefinedPredicate.getArity())) {
                                assert Utils.noop();
                            } else if (!MetaInfo.equals(localMeta, infoMeta, locallyDefinedPredicate.getArity())) {
                                unsafeInfo=info;
                            } else {
                                assert Utils.noop();
                            }
                        }
                        // unsafeInfo is only ever set to non-null, so a single incompatible
                        // definition makes the result unsafe.
                        if (unsafeInfo==null) {
                            canSkip=true;
                        } else {
                            canSkip=false;
                        }
                    }
                    // For example, two multifile, non-dynamic definitions with equal meta info
                    // make doSkip true and no redefinition warning is issued.
                    doSkip = canSkip;
                }
                assert Utils.noop();
                if (!doSkip) {
                    // Walks loaded units in post order up to and including this one, so only units
                    // loaded before it are compared, and the walk stops at this unit.
                    for (int i=0;i<modelsPostOrder.length;i++) {
                        PrologLoadUnitModel m = modelsPostOrder[i];
                        final PrologLoadUnitModel otherModel;
                        // For this unit itself, the comparison is against the model that owns the
                        // imported predicate, if that predicate is a real one.
                        if (m==this) {
                            if (effectivelyImported) {
                                assert nonLocalPredicate!=PrologModelPredicate.NOT_A_PREDICATE || Utils.noop();
                                if (isPredicate(nonLocalPredicate)) {
                                    otherModel = nonLocalPredicate.getModel();
                                } else {
                                    otherModel = null;
                                }
                            } else {
                                otherModel = null;
                            }
                        } else if (m.getIncludeRootModel() == getIncludeRootModel()) {
                            otherModel = null;
                        } else {
                            otherModel = m;
                        }
                        if (otherModel!=null) {
                            // Element 0 of the result reports that a warning was issued; element 1
                            // ends the walk early.
                            boolean[] info = reportRedefinedPredicateWarnings(rawTerm, locallyDefinedPredicate, problemRequestor, resolvedNonLocalPredRef,
                                otherModel);
                            if (info[0]) {
                                warned=true;
                            }
                            boolean secondaryFlag = info[2];
                            if (info[1]) {
                                break;
                            }
                        }
                        // Units after this one in post order are not examined.
                        if (m==this) {
                            break;
                        }
                    }
                    assert warned || Utils.happens();
                    // Fallback when the walk warned nothing: compare directly against the model of
                    // the resolved non-local predicate.
                    if (!warned) {
                        assert Utils.expect(Utils.eq(resolvedNonLocalPredRef,locallyDefinedPredicate.getPredRef())
                            || !locallyDefinedPredicate.isDefined(false)
                            || locallyDefinedPredicate.isDeclaredMultifile()
                            || String.valueOf(resolvedNonLocalPredRef).equals("lists:select/3")
                            || String.valueOf(this).contains("/sicstus3/")
                            || String.valueOf(this).contains("redefine_imported.pl")
                            || String.valueOf(this).contains("quintus/objects/")
                            || String.valueOf(this).contains("/proxt_main.pl")
                            || String.valueOf(this).contains("/proxl_main.pl")
                            || String.valueOf(this).contains("clp/clpfd.pl")
                            || String.valueOf(this).contains("library/thread.pl")
                            || String.valueOf(this).contains("Suite/obj_suite.pl"));

                        // A module not known to this model counts as external; nonLocalPredicate
                        // then gets a value here if none was taken above.
                        boolean isExternalModule = getModule(locallyDefinedPredicate.getPredRef().getModule())==null;
                        if (isExternalModule) {
                            // This may leave nonLocalPredicate null, which isPredicate treats like
                            // the sentinel.
                            if (nonLocalPredicate==PrologModelPredicate.NOT_A_PREDICATE)
                                nonLocalPredicate = nonLocalInfo!=null ? nonLocalInfo.getPredicate() : null;
                            assert Utils.noop();
                        }
                        if (isPredicate(nonLocalPredicate)) {
                            boolean[] info = reportRedefinedPredicateWarnings(rawTerm, locallyDefinedPredicate, problemRequestor, resolvedNonLocalPredRef,
                                nonLocalPredicate.getModel()
                                );
                            if (info[0]) {
                                assert Utils.happens();
                                warned=true;
                            }
                        }
                    }
                    // A warning is not expected when the clash was judged harmless.
                    assert Utils.expect(!(warned && canSkip));
                    return;
                }
            }
            return;
        }
        // Reached only when no non-local reference was resolved; the foreign-interface predicate
        // names get their own checks.
        if (Name.FOREIGN_RESOURCE.equals(predRef.getName())) {
            reportLateDefineError_foreign_resource(predRef, locallyDefinedPredicate, problemRequestor);
        }
        if (Name.FOREIGN.equals(predRef.getName())) {
            reportLateDefineError_foreign(predRef, locallyDefinedPredicate, problemRequestor);
        }
        return;
    }

    /**
     * Both null and the NOT_A_PREDICATE sentinel mean that no real predicate was found.
     */
    private boolean isPredicate(PrologModelPredicate predicate) {
        if (predicate == null) {
            return false;
        }
        if (predicate == PrologModelPredicate.NOT_A_PREDICATE) {
            return false;
        }
        return true;
    }


    private static List<ICompletionProposal> addDeclareMultifileProposal(IQualifiedFunctorReference predRef, PrologSourceViewerConfiguration.PrologAssistContext prologAssistContext, List<ICompletionProposal> proposals) {
        PrologLoadUnitModel model = prologAssistContext.getModel();
        // Without a model or a reference no proposal is added; the same list is returned either
        // way so calls can be chained.
        if (model!=null) if (predRef!=null) {
            PrologRefactoring refactoringDelegate
                = new CreateMultifileRefactoring(predRef, model, prologAssistContext.getEditor());
            proposals.add(new RefactoringCorrectionProposal
                ("Declare it multifile", refactoringDelegate));
        }
        return proposals;
    }
    private static List<ICompletionProposal> addDeclareDynamicProposal(IQualifiedFunctorReference predRef, PrologSourceViewerConfiguration.PrologAssistContext prologAssistContext, List<ICompletionProposal> proposals) {
        PrologLoadUnitModel model = prologAssistContext.getModel();
        // Same pattern as the multifile proposal, with a refactoring that adds a dynamic
        // declaration instead.
        if (model!=null) if (predRef!=null) {
            PrologRefactoring refactoringDelegate
                = new CreateDynamicRefactoring(predRef, model, prologAssistContext.getEditor());
            proposals.add(new RefactoringCorrectionProposal
                ("Declare it dynamic", refactoringDelegate));
        }
        return proposals;
    }
}
