/*
 * Checks a load unit's Prolog predicate definitions against definitions elsewhere. When a
 * predicate defined here is also defined in another unit model, reportRedefinedPredicateWarnings
 * picks one redefinition diagnostic from the multifile, dynamic, meta-predicate and import
 * declarations of both sides. It returns a three-flag array telling the caller whether it warned,
 * whether to stop checking other models, and whether both sides are multifile;
 * hasEquivalentClauses and isImported feed that choice. Separately, the foreign_resource/2 check
 * scans this unit's directives for load_foreign_resource/1 calls and the foreign/2 and foreign/3
 * clauses, then reports resources never loaded and symbols never declared. All problems go through
 * reportLateError to the given problem requestor.
 */
package se.melnenex.sicstus.core.model;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import org.eclipse.jface.text.IRegion;
import se.melnenex.sicstus.core.ErrorWithFormatArgs;
import se.melnenex.sicstus.core.IError;
import se.melnenex.sicstus.core.IProblemRequestor;
import se.melnenex.sicstus.core.IPrologLoadUnitHandle;
import se.melnenex.sicstus.core.IPrologModelParent;
import se.melnenex.sicstus.core.ISourceCharsProvider;
import se.melnenex.sicstus.core.ITerm;
import se.melnenex.sicstus.core.TermUtils;
import se.melnenex.sicstus.scanner.IName;
import se.melnenex.sicstus.scanner.IQualifiedFunctorReference;
import se.melnenex.sicstus.scanner.Name;
import se.melnenex.sicstus.scanner.PrePostOrderPrologTextTermVisitor;
import se.melnenex.sicstus.scanner.Term;
import se.melnenex.sicstus.utils.Utils;

/**
 * Per-load-unit model that also provides source characters; the checks here read back its
 * predicates, directives, clauses and imported-predicate map.
 */
public final class PrologLoadUnitModel implements ISourceCharsProvider {

    /**
     * When true, a local definition of defmultifile/1 is never reported as a redefinition, even if
     * another model also defines it.
     */
    public final boolean HANDLE_DEFMULTIFILE;
    
    /**
     * 
     * @param lated_Term
     * @param locallyDefinedPredicate
     * @param problemRequestor
     * @param resolvedNonLocalPredRef
     * @param nonLocalModel may be null for builtins
     * @return [0] = warned
     * [1] = stop checking other models
     * [2] = multifile in both
     */
    private boolean[] reportRedefinedPredicateWarnings(Term lated_Term,
                                                     PrologModelPredicate locallyDefinedPredicate,
                                                     IProblemRequestor problemRequestor,
                                                     IQualifiedFunctorReference resolvedNonLocalPredRef, 
                                                     PrologLoadUnitModel nonLocalModel) {
        // Named constants make the flag assignments into the result arrays read as their meaning;
        // all three are true.
        final boolean WARNED = true, BREAK_MODELS_LOOP=true;
        final boolean MULTIFILE_IN_BOTH = true;
        boolean warned = false;

        // A null nonLocalModel, as for builtins, yields a null predicate here, which makes
        // nonLocalIsDefined false, so the method returns at the check below before INCLUDE_CHECKS
        // dereferences nonLocalModel.
        PrologModelPredicate resolvedNonLocalPred =
            (nonLocalModel!=null) ?
            nonLocalModel.getLocalPredicateResolve(resolvedNonLocalPredRef)
            : null;
        final boolean nonLocalIsDefined =
            (resolvedNonLocalPred==null ? false : resolvedNonLocalPred.isDefined(false));
        final boolean localIsDefined = locallyDefinedPredicate.isDefined(false);
        // Only a predicate defined on both sides is a redefinition; otherwise an all-false array
        // means not warned, keep checking other models, not multifile in both.
        if (!(nonLocalIsDefined && localIsDefined))
            return new boolean[3];
        // defmultifile/1 is exempt when HANDLE_DEFMULTIFILE is set, with the same all-false
        // result.
        if (HANDLE_DEFMULTIFILE && Name.DEFMULTIFILE.equals(locallyDefinedPredicate.getName()) 
            && locallyDefinedPredicate.getArity() == 1) {
            return new boolean[3];
        }
        // Do not report problems when redefining something inside an
        // include, when that include is compiled in two different ways.
        // This is detected by walking the include ancestors of the other
        // unit model until one belonging to this unit is found.
      INCLUDE_CHECKS: {
            // a walks up from the other model's parent, while nParent keeps that starting parent
            // because the loop moves a.
            IPrologModelParent mParent=nonLocalModel.getParent(), a, nParent;
            // The loop stops at the first ancestor that is null, is not an include, or belongs to
            // this unit; its body only asserts that the loop condition held.
            for (a = nParent = mParent;
                 a != null && a.isInclude() && !getUnit().equals(a.getUnit());
                 a=a.getParent()) {
                assert(a != null && a.isInclude());
            }
            // Matches when the other model sits directly in an include and its include chain
            // reaches a parent of this unit, for example the same file included twice in this
            // unit.
            if (a != null && nParent.isInclude() && getUnit().equals(a.getUnit())) {
                // This is the normal case for
                // 1: include("zoo.pl")
                // 2: include("zoo.pl")
                // Until we know the correct thing to say for this case
                // we shall report nothing at all.
                assert(Utils.happens());
                // Result is not warned, stop checking other models, not multifile in both.
                boolean[] result = new boolean[3];
                result[1] = true;
                return result;
            }
        }
        // resolvedNonLocalPred is non-null from here on, because nonLocalIsDefined was true.
        IPrologLoadUnitHandle otherUnit = resolvedNonLocalPred.getModel().getUnit();
        String otherLocation = PrologLoadUnitModelManager.getPrettyLocationString(otherUnit);

        // The declared multifile status of each side selects one of the four branches below.
        boolean weMulti = locallyDefinedPredicate.isDeclaredMultifile();
        boolean heMulti = resolvedNonLocalPred.isDeclaredMultifile();

        // Whether the clashing predicate reaches this unit by import selects the imported variant
        // of the error in the non-both-multifile branches.
        boolean isImportedHere = isImported(resolvedNonLocalPredRef);
        // Most reports below are placed at this region of the local definition.
        IRegion culpritRegion = predicateCulpritRegion(locallyDefinedPredicate);
        // Both multifile: a shared multifile predicate is not itself a redefinition, so only
        // mismatched dynamic and meta declarations are reported, and the caller is not told to
        // stop.
        if (weMulti && heMulti) {
            assert(Utils.noop());
            assert(weMulti && heMulti);
            boolean weDynamic = locallyDefinedPredicate.isDeclaredDynamic();
            boolean heDynamic = resolvedNonLocalPred.isDeclaredDynamic();
            boolean offerDynamic = heDynamic && !weDynamic;
            // Only the other side is dynamic: report at the local definition.
            if (heDynamic && !weDynamic) {
                reportLateError(new ErrorRedefiningDynamicPredicate(IProblemRequestor.E_REDEFINING_DYNAMIC_PREDICATE,
                                                                    resolvedNonLocalPredRef,
                                                                    new Object[] {
                                                                        resolvedNonLocalPredRef,
                                                                        otherLocation,
                                                                    },
                                                                    resolvedNonLocalPredRef
                                                                    ),
                                lated_Term, culpritRegion,
                                problemRequestor);
                warned = WARNED;
            } else if (weDynamic && !heDynamic) {
                // Report at the indicator of the local dynamic declaration
                PrologModelDirective[] directives = locallyDefinedPredicate.getDirectives();
                // The label lets the first report leave both directive loops, so at most one such
                // error is raised per call.
                DYNAMIC_DIRECTIVE: for (PrologModelDirective directive : directives) {
                    if (directive instanceof PrologModelDynamicDirective) {
                        PrologModelDynamicDirective dynamicDirective = (PrologModelDynamicDirective)directive;
                        // pri tracks the position in getPredRefs, used to pick the matching entry
                        // of getIndicators; e.g. for a directive listing a/1 then b/2, a match on
                        // b/2 gives pri 1 and the report lands on the b/2 indicator.
                        int pri = 0;
                        for (IQualifiedFunctorReference ref : dynamicDirective.getPredRefs()) {
                            if (resolvedNonLocalPredRef.equals(ref)) {
                                Term[] terms = dynamicDirective.getIndicators();
                                // With no indicators the search simply moves on to later refs and
                                // directives without reporting.
                                if (terms != null) {
                                    reportLateError(new ErrorWithFormatArgs(IProblemRequestor.E_REDEFINING_NON_DYNAMIC_PREDICATE,
                                                                            resolvedNonLocalPredRef,
                                                                            otherLocation),
                                                    terms[pri],
                                                    dynamicDirective.getTerm().getTerm(),
                                                    problemRequestor);
                                    warned = WARNED;
                                    break DYNAMIC_DIRECTIVE;
                                }
                            }
                            pri++;
                        }
                    }
                }
            }
            boolean weMeta;
            boolean heMeta;
            // Meta checks run after the dynamic checks, so one call may report both; break META
            // leaves the block when the meta-info cannot be compared.
            META: {
                weMeta = locallyDefinedPredicate.isDeclaredMetaPredicate();
                heMeta = resolvedNonLocalPred.isDeclaredMetaPredicate();
                boolean offerMeta = heMeta && !weMeta;
                // Only this side is meta: report at the indicator in the local meta_predicate
                // directive, using the same position matching as the dynamic case.
                if (!heMeta && weMeta) {
                    PrologModelDirective[] directives = locallyDefinedPredicate.getDirectives();
                    META_DIRECTIVE: for (PrologModelDirective directive : directives) {
                        if (directive instanceof PrologModelMetaPredicateDirective) {
                            PrologModelMetaPredicateDirective metaDirective = (PrologModelMetaPredicateDirective)directive;
                            int pri = 0;
                            for (IQualifiedFunctorReference ref : metaDirective.getPredRefs()) {
                                if (resolvedNonLocalPredRef.equals(ref)) {
                                    Term[] terms = metaDirective.getIndicators();
                                    if (terms != null) {
                                        reportLateError(new ErrorWithFormatArgs(IProblemRequestor.E_REDEFINING_NON_META_PREDICATE,
                                                                                resolvedNonLocalPredRef,
                                                                                otherLocation),
                                                        terms[pri],
                                                        metaDirective.getTerm().getTerm(),
                                                        problemRequestor);
                                        warned = WARNED;
                                        break META_DIRECTIVE;
                                    }
                                }
                                pri++;
                            }
                        }
                    }
                } else if (heMeta && !weMeta) {
                    reportLateError(new ErrorWithFormatArgs(IProblemRequestor.E_REDEFINING_META_PREDICATE,
                                                            resolvedNonLocalPredRef,
                                                            otherLocation),
                                    lated_Term, culpritRegion,
                                    problemRequestor);
                    warned = WARNED;
                } else if (weMeta && heMeta) {
                    // Determine mismatching meta-info
                    MetaInfo[] myMeta = locallyDefinedPredicate.getMetaInfo();
                    MetaInfo[] heMetas = resolvedNonLocalPred.getMetaInfo();
                    int arity = locallyDefinedPredicate.getArity();
                    // Each side needs one meta-info entry per argument; otherwise nothing can be
                    // compared and the meta check ends without a report.
                    if (myMeta == null || heMetas == null
                        || myMeta.length < arity || heMetas.length < arity) {
                        assert(Utils.unexpected());
                        break META;
                    }
                    // Each mismatching argument is reported separately with its 1-based position;
                    // e.g. for arity 3 a difference at index 1 reports argument 2 along with both
                    // meta specs.
                    for (int i = 0; i < arity; i++) {
                        if (!myMeta[i].equals(heMetas[i])) {
                            reportLateError(new ErrorWithFormatArgs(IProblemRequestor.E_MISMATCH_META_MULTIFILE_PREDICATE,
                                                                    resolvedNonLocalPredRef,
                                                                    i+1,
                                                                    myMeta[i],
                                                                    heMetas[i],
                                                                    otherLocation),
                                            lated_Term, culpritRegion,
                                            problemRequestor);
                            warned = WARNED;
                        }
                    }
                }
            }
            // warned may still be false here; result[1] stays false so the caller goes on to other
            // models while knowing both sides are multifile.
            boolean[] result = new boolean[3];
            result[0] = warned;
            result[2] = MULTIFILE_IN_BOTH;
            return result;
        }
        // Each of the three remaining combinations reports exactly one error and ends with warned
        // plus stop.
        if (!weMulti && heMulti) {
            // remote definition is multifile, but local isn't
            IError problem;
            // The imported variant is chosen when the predicate reaches this unit by import.
            if (isImportedHere) {  
                problem  = IProblemRequestor.E_REDEFINING_IMPORTED_MULTIFILE_PREDICATE;                         
            } else {
                problem  = IProblemRequestor.E_REDEFINING_MULTIFILE_PREDICATE;
            }
            reportLateError(new ErrorRedefiningMultifilePredicate(problem,
                                                                  resolvedNonLocalPredRef,
                                                                  new Object[] {
                                                                      resolvedNonLocalPredRef,
                                                                      otherLocation,
                                                                  },
                                                                  resolvedNonLocalPredRef
                                                                  ),
                            lated_Term, culpritRegion,
                            problemRequestor);
        } else if (weMulti && !heMulti) {
            // local definition is multifile, but remote isn't
            IError problem;
            if (isImportedHere) {  
                problem  = IProblemRequestor.E_REDEFINING_IMPORTED_NON_MULTIFILE_PREDICATE;                         
            } else {
                problem = IProblemRequestor.E_REDEFINING_NON_MULTIFILE_PREDICATE;                                
            }
            reportLateError(new ErrorWithFormatArgs(problem,
                                                    resolvedNonLocalPredRef,
                                                    otherLocation),
                            lated_Term, culpritRegion,
                            problemRequestor);
        } else {
            // Neither side multifile: an import clash gets its own error; otherwise an identical
            // clause sequence gets the equivalent-predicate error instead of the plain
            // redefinition error.
            assert(!weMulti && !heMulti);
            assert(Utils.happens(!isImportedHere));
            if (isImportedHere) {
                reportLateError(IProblemRequestor.E_REDEFINING_IMPORTED_PREDICATE,
                                lated_Term, culpritRegion,
                                problemRequestor);
            } else {
                boolean equivalentDefinitions = hasEquivalentClauses(locallyDefinedPredicate,
                                                                     resolvedNonLocalPred);
                if (equivalentDefinitions) {
                    reportLateError(new ErrorWithFormatArgs(IProblemRequestor.E_REDEFINING_EQUIVALENT_PREDICATE,
                                                            resolvedNonLocalPredRef,
                                                            otherLocation),
                                    lated_Term, culpritRegion,
                                    problemRequestor);
                } else {
                    reportLateError(new ErrorWithFormatArgs(IProblemRequestor.E_REDEFINING_PREDICATE,
                                                            resolvedNonLocalPredRef,
                                                            otherLocation),
                                    lated_Term, culpritRegion,
                                    problemRequestor);
                }
            }
        }
        // Every path that is not multifile-in-both ends here.
        boolean[] result = new boolean[3];
        result[0] = WARNED;
        result[1] = BREAK_MODELS_LOOP;
        return result;
    }

    /**
     * Equivalence needs the same non-zero clause count with each clause matching the one at the
     * same index; e.g. p(X):-q(X) and p(Y):-q(Y) match, but the same clauses in another order, or
     * two predicates with no clauses, do not.
     */
    private boolean hasEquivalentClauses(PrologModelPredicate locallyDefinedPredicate,
                                         PrologModelPredicate resolvedNonLocalPred) {
        boolean looksAlike = false;
        boolean equivalentDefinitions = false;
        { 
            // check if the predicates consist of the same sequence
            // of clauses (modulo variable renaming)
            PrologModelClause[] myClauses = locallyDefinedPredicate.getClauses();
            PrologModelClause[] hisClauses = resolvedNonLocalPred.getClauses();
            looksAlike = (myClauses.length == hisClauses.length 
                          && myClauses.length > 0);
            if (looksAlike) {
                boolean differ = false;
                // Stops at the first pair that differs.
                for (int i=0; i<myClauses.length; i++) {
                    PrologModelClause ci = myClauses[i];
                    PrologModelClause hi = hisClauses[i];
                    if (!TermUtils.equivalentModuloRenaming(ci.getTerm().getTerm(), hi.getTerm().getTerm())) {
                        differ = true;
                        break;
                    }
                    assert(Utils.noop());
                }
                if (differ)
                    looksAlike = false;
            }
            if (looksAlike) {
                equivalentDefinitions = true;
            } else {
                equivalentDefinitions = false;
            }
        }
        return equivalentDefinitions;
    }
    
    private boolean isImported( IQualifiedFunctorReference nonLocalPredRef) {
        boolean isImportedHere;
        // The imported-predicates map is only read here while holding getBigLock().
        synchronized(getBigLock()) {
            isImportedHere = getImportedPredicatesInternal().containsKey(nonLocalPredRef);
        }
        return isImportedHere;
    }
    /**
     * Checks the local foreign_resource/2 clauses: each resource name must be loaded by a
     * load_foreign_resource/1 call in this unit's directives, and each listed atom symbol must be
     * the first argument of some foreign/2 or foreign/3 clause in the same module.
     */
    private void reportLateDefineError_foreign_resource(IQualifiedFunctorReference nonLocalPredRef,
                                                        PrologModelPredicate locallyDefinedPredicate, 
                                                        IProblemRequestor problemRequestor
                                                        ) {
        // Null is passed as the context term to every report this method makes.
        Term lated_Term = null;
        // Only definitions of foreign_resource/2 are checked
        if (Name.FOREIGN_RESOURCE.equals(nonLocalPredRef.getName()) && nonLocalPredRef.getArity()==2) {

            // Base names of the resources loaded by load_foreign_resource/1 calls
            Set<String> loadedRelevantForeignResources = new HashSet<>();
            // One-element arrays let the anonymous recorder set flags, since it can only capture
            // effectively final locals.
            boolean[] loadForeignResourceCalledHolder = new boolean[1];
            boolean[] unknownLoadForeignResourceCalledHolder = new boolean[1];
            // A recovered directive may hide a load call, so it turns off not-loaded reports.
            boolean hadRecoveredDirective = false;
            List<ITerm> foreignResourceCallArgs = new ArrayList<>();
            
            final EnumSet<PrologModelTextElement.CalleesOption> options = 
                EnumSet.of(
                           PrologModelTextElement.CalleesOption.RESOLVE_REFERENCES,
                           PrologModelTextElement.CalleesOption.EXCLUDE_DATABASE_REFERENCES, 
                           PrologModelTextElement.CalleesOption.ONLY_REACHABLE
                           );
            // Records only load_foreign_resource/1 callees: a compound call has its argument
            // saved, any other form marks the set of loaded resources as unknown.
            Recorder recorder = new Recorder(null, null, null, null) {
                    @Override
                    public void recordCallee(IQualifiedFunctorReference predRef, ITerm callee, 
                                             PrePostOrderPrologTextTermVisitor.Parent p,
                                             IPrologLoadUnitHandle unit) {
                        assert(Utils.noop());
                        if (predRef.getName() == Name.LOAD_FOREIGN_RESOURCE && predRef.getArity()==1) {
                            loadForeignResourceCalledHolder[0] = true;
                            if (Term.isCompound(callee, Name.LOAD_FOREIGN_RESOURCE, 1)) {
                                ITerm arg = callee.getArg(0);
                                foreignResourceCallArgs.add(arg);
                            } else {
                                unknownLoadForeignResourceCalledHolder[0] = true;
                            }
                        }
                    }
                    @Override
                    public boolean isRecordingCallees() {
                        return true;
                    }
                };

            // Recovered directives are not walked for callees; the others are, with the options
            // above.
            for (PrologModelDirective directive : getDirectives()) {
                if (directive.isRecovered()) {
                    hadRecoveredDirective = true;
                } else {
                    directive.getCallees(null, recorder, options);
                }
                assert(Utils.noop());
            }
            boolean unknownLoadForeignResourceCalled = unknownLoadForeignResourceCalledHolder[0];
            // Each saved argument becomes a base name in loadedRelevantForeignResources, or marks
            // the loads as unknown.
            for (ITerm callArg : foreignResourceCallArgs) {
                // The Parts from getModule supply the file-name term; a null result means the name
                // cannot be read, which also turns off not-loaded reports.
                PrologLoadUnitModelManager.Parts fileName = getModule((Term)callArg, null);
                if (fileName!=null) {
                    Term fileNameTerm = fileName.getTerm();
                    // Unary wrappers are peeled down to their innermost argument, e.g.
                    // library(foo) becomes foo.
                    while (Term.isCompound(fileNameTerm, 1)) {
                        fileNameTerm = fileNameTerm.getArg(0);
                    }
                    String fileNameText = Term.getAtomString(fileNameTerm);
                    if (fileNameText == null) {
                        unknownLoadForeignResourceCalled = true;
                    } else {
                        // strip directory and extension
                        fileNameText = fileNameText.replace('\\', '/');
                        // Backslashes were turned into slashes first; e.g. dir/sub/my_res.so gives
                        // my_res.so after the last slash and my_res after the last dot, while
                        // a.b.c gives a.b.
                        int slash = fileNameText.lastIndexOf('/');
                        assert(Utils.noop());
                        if (slash>=0)
                            fileNameText = fileNameText.substring(slash+1);
                        int cuff = fileNameText.lastIndexOf('.');
                        if (cuff>=0)
                            fileNameText = fileNameText.substring(0, cuff);
                        loadedRelevantForeignResources.add(fileNameText);
                    }
                } else {
                    assert(Utils.tellme());
                    unknownLoadForeignResourceCalled = true;
                }
            }
            
            // Not-loaded reports are made only when every load call was understood and no
            // directive was recovered, since either gap could hide the load.
            boolean canReportUnloaded=!unknownLoadForeignResourceCalled && !hadRecoveredDirective;
            if (canReportUnloaded) {
                assert(Utils.noop());
            } else {
                assert(Utils.noop());
            }
            
            assert(Utils.noop());

            // Collect the symbols defined by foreign/2 and foreign/3 clauses
            Set<IName> allDefinedSyms = new HashSet<IName>();
            // foreign/2 and foreign/3 are looked up in the module of the foreign_resource
            // reference; a missing predicate counts as having no clauses.
            PrologModelPredicate foreign_2 = getLocalPredicateResolve(Name.FOREIGN, 2, nonLocalPredRef.getModule());
            PrologModelPredicate foreign_3 = getLocalPredicateResolve(Name.FOREIGN, 3, nonLocalPredRef.getModule());
            final PrologModelClause[] foreign_2_clauses_m = (foreign_2 != null) ?  foreign_2.getClauses() : new PrologModelClause[0];
            final PrologModelClause[] foreign_3_clauses_m = (foreign_3 != null) ?  foreign_3.getClauses() : new PrologModelClause[0];
            // Clauses of both predicates are scanned in one loop.
            for (PrologModelClause[] cl : new PrologModelClause[][]{foreign_2_clauses_m, foreign_3_clauses_m}) {
                CLAUSE: for (PrologModelClause cli : cl) {
                    Term head = cli.getHead();
                    
                    // Only atom first arguments of clause heads are collected as defined symbols;
                    // other heads are skipped.
                    if (head.getArity() < 1) {
                        continue CLAUSE;
                    }
                    Term arg1 = head.getArg(0);
                    if (arg1==null) {
                        continue CLAUSE;
                    }
                    if (!arg1.isAtom()) {
                        continue CLAUSE;
                    }
                    IName indicator = arg1.getName();
                    if (indicator!=null) {
                        allDefinedSyms.add(indicator);
                    }
                }
            }

            // Check each foreign_resource/2 clause
            for (PrologModelClause clause : locallyDefinedPredicate.getClauses()) {
                // Each head is expected to be foreign_resource(Resource, Symbols); heads of other
                // arity are skipped.
                Term bodyTerm = clause.getHead();
                if (bodyTerm==null) {
                    assert false;
                } else if (bodyTerm.getArity() == 2) {
                    Term elementAtom = bodyTerm.getArg(0);
                    // The resource name must be an atom whose text is in the loaded set; a
                    // non-atom is reported as an invalid atom argument.
                    if (canReportUnloaded) {
                        if (Term.isAtom(elementAtom)) {
                            final String arg = Term.getAtomString(elementAtom);
                            if (!loadedRelevantForeignResources.contains(arg)) {
                                reportLateError(new ErrorWithFormatArgs(IProblemRequestor.E_FOREIGN_RESOURCE_NOT_LOADED,
                                                                        elementAtom),
                                                elementAtom, lated_Term, problemRequestor);
                            }
                        } else {
                            reportLateError(new ErrorWithFormatArgs(IProblemRequestor.E_INVALID_ATOM_ARGUMENT, elementAtom),
                                            elementAtom, lated_Term, problemRequestor);
                        }
                    }
                    Term symsTerm = bodyTerm.getArg(1);
                    // The symbols argument must convert to a list; when it does not, a not-a-list
                    // error is reported on that argument.
                    List<Term> termSyms = Term.asList(symsTerm);
                    if (termSyms != null) {
                        SYMBOL_TERMS: for (Term spec : termSyms) {
                          // An atom symbol must be declared by a foreign/2 or foreign/3 clause;
                          // init/1 and deinit/1 with an atom argument are accepted without lookup,
                          // and other forms are skipped without a report.
                          if (spec.isAtom()) {
                              IName indicator = spec.getName();
                              if (!allDefinedSyms.contains(indicator)) {
                                  reportLateError(new ErrorWithFormatArgs(IProblemRequestor.E_FOREIGN_SYMBOL_NOT_DEFINED, spec),
                                                                  spec,
                                                                  lated_Term,
                                                                  problemRequestor);
                              }
                              continue;
                          } else if (spec.isCompound(Name.INIT, 1) || spec.isCompound(Name.DEINIT, 1)) {
                              Term predSpec = spec.getArg(0);
                              if (predSpec!=null && predSpec.isAtom()){
                                  assert(Utils.happens());
                                  continue SYMBOL_TERMS;
                              }
                          } else {
                              assert(getUnit().toString().contains("sicstus3") || Utils.unexpected());
                              continue SYMBOL_TERMS;
                          }
                          assert(Utils.unexpected());
                        }
                    } else {
                        reportLateError(new ErrorWithFormatArgs(IProblemRequestor.E_ARGUMENT_NOT_LIST, symsTerm),
                                        symsTerm, lated_Term, problemRequestor);
                    }
                }
            }
        }
    }
}
