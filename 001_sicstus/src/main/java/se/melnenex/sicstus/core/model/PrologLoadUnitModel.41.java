/*
 * Finds which predicate references a root load-unit model can reach, and builds the hook roots
 * that such a walk starts from. getAllHooks caches the hook set on the root model, and non-root
 * models copy the root's set. That set comes either from the development system's hook infos
 * together with the hooks of all loaded models, or from a legacy list of default per-module and
 * non-user roots. computeReachablePreds2 does a breadth-first walk from a root set, expanding each
 * reference through its resolved predicates' callees and references. The reporting methods walk
 * this model's own text elements, predicates and comments, and split one progress monitor across
 * them.
 */
package se.melnenex.sicstus.core.model;
import com.github.krukow.clj_lang.IPersistentList;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubMonitor;
import se.melnenex.sicstus.core.IProblemRequestor;
import se.melnenex.sicstus.core.IPrologElement;
import se.melnenex.sicstus.core.IPrologLoadUnitHandle;
import se.melnenex.sicstus.core.ISourceCharsProvider;
import se.melnenex.sicstus.core.ITerm;
import se.melnenex.sicstus.scanner.IName;
import se.melnenex.sicstus.scanner.IQualifiedFunctorReference;
import se.melnenex.sicstus.scanner.Name;
import se.melnenex.sicstus.utils.Pair;
import se.melnenex.sicstus.utils.Utils;

public final class PrologLoadUnitModel implements ISourceCharsProvider {

    /**
     * Keyed by predicate name, each bucket holding infos for every arity and module. getHooksRoots
     * calls get on it directly for wildcard hooks, so it must be filled before hook roots are
     * computed.
     */
    private volatile Map<IName, IKeyedPredicateInfo[]> iResolverFullMap = null;

    private final List<PrologModelComment> comments = new ArrayList<PrologModelComment>();

    public final boolean HANDLE_DEFMULTIFILE;

    /**
     * Null until the first getAllHooks call. The root writes it inside synchronized(this), and a
     * non-root model stores the root's set here. Being volatile, a reader that sees a non-null
     * value sees the whole set.
     */
    private volatile Set<IQualifiedFunctorReference> iAllHooks;

    private
    Set<IQualifiedFunctorReference> computeReachablePreds2( Set<IQualifiedFunctorReference> rootSet, Set<IQualifiedFunctorReference> skip, IProgressMonitor pm ) {
        // Always true, so getCalleesOptions leaves out RESOLVE_REFERENCES. Each discovered
        // reference is queued unresolved, and its resolution chain is walked separately below.
        final boolean addBothUnresolvedAndResolved = true;
        // callees and references are output buffers that getCallees fills. They are reused for
        // every queued reference and emptied after each drain.
        Map<IQualifiedFunctorReference, IPersistentList<Pair<ITerm,IPrologLoadUnitHandle>>> callees = new HashMap<IQualifiedFunctorReference, IPersistentList<Pair<ITerm,IPrologLoadUnitHandle>>>();
        Map<IPrologElement, IPersistentList<Pair<ITerm,IPrologLoadUnitHandle>>> others = null;
        Map<IQualifiedFunctorReference, IPersistentList<Pair<ITerm,IPrologLoadUnitHandle>>> references = new HashMap<IQualifiedFunctorReference, IPersistentList<Pair<ITerm,IPrologLoadUnitHandle>>>();
        assert Utils.invariant(isRootModel());
        ArrayDeque<IQualifiedFunctorReference> queue = new ArrayDeque<IQualifiedFunctorReference>(rootSet);
        PrologLoadUnitModel[] allModels = getModels();
        // Used for the membership test on each predicate's include root model. The assertion
        // checks that getModels returns no duplicates.
        Set<PrologLoadUnitModel> allModelsSet = new HashSet<PrologLoadUnitModel>(Arrays.asList(allModels));
        assert Utils.expect(allModelsSet.size() == allModels.length);
        Set<IQualifiedFunctorReference> seen = new HashSet<IQualifiedFunctorReference>();
        final EnumSet<PrologModelTextElement.CalleesOption> getCalleesOptions = getCalleesOptions(addBothUnresolvedAndResolved);
        // ArrayDeque holds no nulls, so a null from pollFirst only means the queue is empty and
        // the walk is done.
        for (IQualifiedFunctorReference predRef; (predRef = queue.pollFirst()) != null; ) {
            assert Utils.expect(queue.size() < 8000);
            // Both buffers must be empty here, because refs left over from the previous predicate
            // would be requeued under the wrong caller.
            assert Utils.invariant(callees.isEmpty());
            assert Utils.invariant(references.isEmpty());
            Set<PrologModelPredicate> seenPreds = null;
            // The assignment sits inside the assert, so seenPreds is allocated only when
            // assertions are enabled and stays null otherwise.
            assert (seenPreds = new HashSet<PrologModelPredicate>()) != null;
            assert callees.isEmpty() && references.isEmpty();
            // One reference may yield several infos, for example one per candidate module, and
            // each is expanded.
            List<IPredicateInfo> infos = resolvePredicateInfo(predRef);
            for (IPredicateInfo info : infos) {
                IPredicateInfo resolvedInfo = resolveImport(info);
                // When resolveImport returns null the info is skipped, so it adds no callees.
                if (resolvedInfo != null) {
                    PrologModelPredicate pred = resolvedInfo.getPredicate();

                    // Predicates from models outside this root's model set are not expanded. Their
                    // own callees are never followed, though the reference to them is still
                    // queued.
                    if (allModelsSet.contains(pred.getModel().getIncludeRootModel())) {
                        assert Utils.happens(seenPreds != null && !seenPreds.add(pred));
                        pred.getCallees(pm, callees, others, references, null, null, getCalleesOptions);
                    } else {
                        assert Utils.happens();
                    }
                }
            } // for each info
            // Both maps are drained the same way, so a predicate that is only referenced, not
            // called, is still walked.
            for (Map<IQualifiedFunctorReference,IPersistentList<Pair<ITerm,IPrologLoadUnitHandle>>> map : Utils.iterable(callees, references)) {
                if (!map.isEmpty()) {
                    for (IQualifiedFunctorReference ref : map.keySet()) {
                        if (skip.contains(ref)) {
                            assert Utils.noop();
                        } else if (seen.add(ref)) {
                            queue.addLast(ref);
                            if (addBothUnresolvedAndResolved) {
                                boolean foo = true;
                                if (foo) {
                                    // Scenario: resolves to X to Y to Z.
                                    // add X,Y,Z
                                    IQualifiedFunctorReference intermediateRef = ref;
                                    // Walks the resolution chain of ref. The chain stops when
                                    // resolveReferenceResolve returns ref itself, when it hits a
                                    // skipped reference, or when it hits one already seen.
                                    // Example: if X resolves to Y, Y to Z, and Z returns X, then Y
                                    // and Z are queued after X.
                                    for (;;) {
                                        intermediateRef = resolveReferenceResolve(intermediateRef, ref);
                                        if (intermediateRef == ref) {
                                            break;
                                        } else if (skip.contains(intermediateRef)) {
                                            assert Utils.noop();
                                            break;
                                        } else if (seen.add(intermediateRef)) {
                                            queue.addLast(intermediateRef);
                                        } else {
                                            assert Utils.noop();
                                            break;
                                        }
                                    }
                                } else {
                                    IQualifiedFunctorReference resolvedRef = resolveReferenceResolve(ref, null);
                                    if (resolvedRef != null && !skip.contains(resolvedRef) && seen.add(resolvedRef)) {
                                        queue.addLast(resolvedRef);
                                    }
                                } // foo
                            } // addBothUnresolvedAndResolved
                        } else {
                            assert Utils.noop();
                        }
                    } // for each ref
                    // Cleared only after every key has been queued. This restores the empty-buffer
                    // invariant for the next iteration.
                    map.clear();
                }
            }
        } // for each predRef
        // This is the same set used for deduplication, so no copy is made.
        return seen;
    }

    /**
     * Both choices keep EXCLUDE_DATABASE_REFERENCES and ONLY_REACHABLE. RESOLVE_REFERENCES is
     * added only when the caller does not want unresolved references kept, so passing true yields
     * two options and passing false yields three.
     */
    protected EnumSet<PrologModelTextElement.CalleesOption> getCalleesOptions(final boolean addBothUnresolvedAndResolved) {
        final boolean resolveCallees = !addBothUnresolvedAndResolved;
        final EnumSet<PrologModelTextElement.CalleesOption> getCalleesOptions;
        if (!resolveCallees) {
            getCalleesOptions = EnumSet.of(PrologModelTextElement.CalleesOption.EXCLUDE_DATABASE_REFERENCES, PrologModelTextElement.CalleesOption.ONLY_REACHABLE);
        } else {
            getCalleesOptions = EnumSet.of(PrologModelTextElement.CalleesOption.RESOLVE_REFERENCES, PrologModelTextElement.CalleesOption.EXCLUDE_DATABASE_REFERENCES, PrologModelTextElement.CalleesOption.ONLY_REACHABLE);
        }
        return getCalleesOptions;
    }

    /**
     * Legacy default roots for module m. It must not be called while holding getBigLock.
     * usedModules is the union of module infos over every model of the root, so a library used
     * anywhere adds its hooks to every module.
     */
    private IQualifiedFunctorReference[] defaultModuleRoots(IModuleInfo m) {
        assert !Thread.holdsLock(getBigLock());
        Set<IName> usedModules = new HashSet<IName>();
            for (PrologLoadUnitModel model : getRootModel().getModels()) {
                for (IModuleInfo usedModule : model.getModuleInfos()) {
                    usedModules.add(usedModule.getName());
                }
            }

        IName mName = m.getName();
        // goal_expansion/5 and foreign_resource/2 in m are always roots, whether or not m defines
        // them.
        IQualifiedFunctorReference foreign_resource_2 = PrologLoadUnitModelManager.makePredicateKey(Name.FOREIGN_RESOURCE, 2, mName);
        IQualifiedFunctorReference[] unconditionalRefs = new IQualifiedFunctorReference[] {
            makePredicateKey(Name.GOAL_EXPANSION, 5, mName),
            foreign_resource_2 };
        Set<IQualifiedFunctorReference> refSet = new HashSet<IQualifiedFunctorReference>(Arrays.asList(unconditionalRefs));
        // foreign/2 and foreign/3 in m become roots only when m locally defines
        // foreign_resource/2.
        PrologModelPredicate fr2 = getLocalPredicateResolve(foreign_resource_2);
        if (fr2 != null) {
            refSet.add(makePredicateKey(Name.FOREIGN, 2, mName) );
            refSet.add(makePredicateKey(Name.FOREIGN, 3, mName) );
        }
        if (HANDLE_DEFMULTIFILE) {
            assert Utils.noop();
        }
        // For example, if any model uses Name.PLUNIT, then test/1 and test/2 qualified by m are
        // added even if m itself defines no tests.
        if (usedModules.contains(Name.ATTRIBUTES)) {
            refSet.add(makePredicateKey(Name.ATTRIBUTE_GOAL, 2, mName) );
            refSet.add(makePredicateKey(Name.VERIFY_ATTRIBUTES, 3, mName) );
            refSet.add(makePredicateKey(Name.PROJECT_ATTRIBUTES, 2, mName) );
        }
        if (usedModules.contains(Name.CONTEXT)) {
            refSet.add(makePredicateKey(Name.CTXT_ITEMS, 1, mName) );
        }
        if (usedModules.contains(Name.STRUCTS_DECL)) {
            refSet.add(makePredicateKey(Name.FOREIGN_TYPE, 1, mName) );
        }
        if (usedModules.contains(Name.PLUNIT)) {
            refSet.add(makePredicateKey(Name.TEST, 1, mName) );
            refSet.add(makePredicateKey(Name.TEST, 2, mName) );
        }
        // Comes from a HashSet, so the element order is unspecified.
        return refSet.toArray(new IQualifiedFunctorReference[refSet.size()]);
    }

    /**
     * Generate and add DevSys roots
     * @param rootSet modified
     * @return The input
     */
    private Set<IQualifiedFunctorReference> addDevSysHooksRoots(Set<IQualifiedFunctorReference> rootSet) {
        assert Utils.expect(getRootModel() == this);
        // A non-null version array means the development system supplies hook info. In that case
        // the computed hook roots are used, and otherwise the legacy default roots are.
        int[] hi2 = getDevSysInfo().getVersionInfo();
        final boolean hasHookInfo = hi2 != null;
        Set<IQualifiedFunctorReference> hooksRootSet = getHooksRoots();
        // The check always returns true, so the assert never fails itself. It only runs the
        // comparisons, and only when assertions are enabled.
        assert addDevSysHooksRootsDebugChecks(hooksRootSet, getLegacyDevSysRootSet());
        assert Utils.expect(hasHookInfo ? !hooksRootSet.isEmpty() : true);
        if (hasHookInfo) {

            rootSet.addAll(hooksRootSet);

        } else {
            Set<IQualifiedFunctorReference> legacyDevSysRootSet = getLegacyDevSysRootSet();
            rootSet.addAll(legacyDevSysRootSet);
            assert Utils.expect(hooksRootSet.isEmpty());
            // hooksRootSet is expected to be empty on this branch, so this normally adds nothing.
            rootSet.addAll( hooksRootSet );
        }
        return rootSet;
    }

    /**
     * Compares both root sets. Equal sets, or hook roots that are a superset, are accepted. Legacy
     * roots that are a strict superset are flagged. Sets that only partly overlap are expected
     * only for the clpq, clpr or flatzinc sources.
     */
    private boolean addDevSysHooksRootsDebugChecks(
            Set<IQualifiedFunctorReference> hooksRootSet,
            Set<IQualifiedFunctorReference> legacyDevSysRootSet) {
        HashSet<IQualifiedFunctorReference> onlyInLegacySysRootSet = new HashSet<IQualifiedFunctorReference>(legacyDevSysRootSet);
        onlyInLegacySysRootSet.removeAll(hooksRootSet);
        HashSet<IQualifiedFunctorReference> onlyInHooksRootSet = new HashSet<IQualifiedFunctorReference>(hooksRootSet);
        onlyInHooksRootSet.removeAll(legacyDevSysRootSet);
        if (hooksRootSet.equals(legacyDevSysRootSet)) {
            // Nothing to worry about
            assert Utils.noop();
        } else if (hooksRootSet.containsAll(legacyDevSysRootSet)) {
            // OK, including hook roots is superset
            assert Utils.noop();
        } else if (legacyDevSysRootSet.containsAll(hooksRootSet)) {
            // warn
            assert Utils.unexpected();
        } else {
            assert Utils.expect(toString().contains("/clpq.pl")||toString().contains("/clpr.pl")||
            (toString().contains("/flatzinc.pl") && onlyInLegacySysRootSet.size() == 1 && onlyInLegacySysRootSet.toString().contains("flatzinc:foreign_type/1")));
        }
        assert Utils.ignore(onlyInLegacySysRootSet);
        assert Utils.ignore(onlyInHooksRootSet);
        return true;
    }

    public
    Set<IQualifiedFunctorReference> getAllHooks() {
        // Reads the volatile field once, so the null check and the return see the same value.
        Set<IQualifiedFunctorReference> allHooks = iAllHooks;
        if (allHooks == null) {
            return getAllHooksSlowPath();
        } else {
            return allHooks;
        }
    }

    private
    Set<IQualifiedFunctorReference> getAllHooksSlowPath() {
        PrologLoadUnitModel root = getRootModel();
        /**
         * The root model memoizes the set; a non-root model caches the root's result as well.
         */
        Set<IQualifiedFunctorReference> allHooks = root.getAllHooksSlowPathRoot();
        // The root publishes its own field inside getAllHooksSlowPathRoot. A non-root model copies
        // the root's result without locking, and two racing threads both store the root's single
        // published set.
        if (root != this) {
            iAllHooks = allHooks;
        }
        return allHooks;
    }

    private
    Set<IQualifiedFunctorReference> getAllHooksSlowPathRoot() {
        assert Utils.invariant(isRootModel());
        // Computed outside the lock, so two threads may both build a set. The first to enter the
        // synchronized block publishes its set, and the later one returns that set and drops its
        // own.
        Set<IQualifiedFunctorReference> allHooks = addDevSysHooksRoots( new HashSet<IQualifiedFunctorReference>() );
        synchronized(this) {
            Set<IQualifiedFunctorReference> tmp = iAllHooks;
            if (tmp != null) {
                return tmp;
            } else {
                iAllHooks = allHooks;
                return allHooks;
            }
        }
    }

    /**
     * @return the hook roots from the development system hook infos and from the hooks of all loaded models
     */
    private
    Set<IQualifiedFunctorReference> getHooksRoots() {
        assert Utils.expect(getRootModel() == this);
        Set<IQualifiedFunctorReference> hooksRootSet = new HashSet<IQualifiedFunctorReference>();
        /**
         * Roots from the development system hook infos
         */
        Set<IQualifiedFunctorReference> devSysRootSet = new HashSet<IQualifiedFunctorReference>();
        {
            Set<IQualifiedFunctorReference> hookInfos = getDevSysInfo().getHookInfos();
            for (IQualifiedFunctorReference hook : hookInfos) {
                // A hook with no module is a wildcard, matched by name and arity.
                boolean wildcard = hook.getModule() == null;
                if (wildcard) {
                    // Adds every predicate in the resolver map with the hook's name and arity
                    // whose model belongs to this root, whatever module defines it.
                    IKeyedPredicateInfo[] bucket = iResolverFullMap.get(hook.getName());
                    if (bucket != null) {
                        assert Utils.noop();
                        for (IKeyedPredicateInfo info : bucket) {
                            if (info.getArity() == hook.getArity()) {
                                PrologModelPredicate infoPred = info.getPredicateInfo().getPredicate();
                                if (infoPred != null && infoPred.getModel().getRootModel() == getRootModel()) {
                                    devSysRootSet.add(infoPred.getPredRef());
                                } else {
                                    assert Utils.noop();
                                }
                            }
                        }
                    }

                    // The wildcard is also qualified with every defined module. Example: a hook
                    // with name N and arity 2, with defined modules a and b, adds a:N/2 and b:N/2.
                    for (IModuleInfo m : getDefinedModules()) {
                        devSysRootSet.add(makePredicateKey(hook.getName(), hook.getArity(), m.getName()) );
                    }
                } else {
                    devSysRootSet.add(hook);
                }
            } // for getHookInfos
        }

        Set<IQualifiedFunctorReference> modelsRootSet = new HashSet<IQualifiedFunctorReference>();
        {
            // roots from the hooks of all loaded models
            List<PrologLoadUnitModel> models = new ArrayList<PrologLoadUnitModel>();
            // Uses every loaded model of the root, which is wider than the getModels set that
            // computeReachablePreds2 expands.
            Collections.addAll(models, getRootModel().getAllLoadedModels());
            assert Utils.noop();
            for (PrologLoadUnitModel model : models) {
                Map<IQualifiedFunctorReference, IPrologElement[]> modelHooks = model.getHooks();
                for (Map.Entry<IQualifiedFunctorReference, IPrologElement[]> e : modelHooks.entrySet()) {
                    IQualifiedFunctorReference hook = e.getKey();
                    boolean wildcard = hook.getModule() == null;
                    if (wildcard) {
                        {
                            IKeyedPredicateInfo[] bucket = iResolverFullMap.get(hook.getName());
                            if (bucket != null) {
                                assert Utils.noop();
                                for (IKeyedPredicateInfo info : bucket) {
                                    if (info.getArity() == hook.getArity()) {
                                        PrologModelPredicate infoPred = info.getPredicateInfo().getPredicate();
                                        if (infoPred != null && infoPred.getModel().getRootModel() == getRootModel()) {
                                            modelsRootSet.add(infoPred.getPredRef());
                                        } else {
                                            assert Utils.noop();
                                        }
                                    }
                                }
                            }
                        }
                        // Wildcard model hooks are qualified with this root's module context, not
                        // the declaring model's. A null context drops only this qualified key and
                        // keeps the resolver matches above.
                        IName module = getModuleContext();
                        assert Utils.expect(module != null);
                        if (module != null) {
                            modelsRootSet.add(makePredicateKey(hook.getName(), hook.getArity(), module) );
                        }
                    } else {
                        modelsRootSet.add(hook);
                    }
                } // for getHooks
            }
        }

        // The union of both sources. Overlapping references collapse in the set.
        hooksRootSet.addAll( devSysRootSet );
        hooksRootSet.addAll( modelsRootSet );

        return hooksRootSet;
    }

    public Map<IQualifiedFunctorReference, IPrologElement[]> getHooksInfos() {
        // Always answered by the root model, so every model of a tree returns the same mapping.
        PrologLoadUnitModel root = getRootModel();
        if (root != this) {
            return root.getHooksInfos();
        }
        HashMap< IQualifiedFunctorReference, IPrologElement[]> hookElements = new HashMap<IQualifiedFunctorReference, IPrologElement[]>();
        PrologLoadUnitModel[] referencedModelsArray = this.getReferencedModelsArray();
        // Referenced models are added before the root's own models. Because put overwrites, a hook
        // key defined in both keeps the later model's elements.
        List<PrologLoadUnitModel> models = new ArrayList<PrologLoadUnitModel>(referencedModelsArray.length + 1);
        Collections.addAll(models, referencedModelsArray);
        Collections.addAll(models, getRootModel().getModels());
        assert Utils.noop();
        for (PrologLoadUnitModel model : models) {
            Map<IQualifiedFunctorReference, IPrologElement[]> modelHooks = model.getHooks();
            for (Map.Entry<IQualifiedFunctorReference, IPrologElement[]> e : modelHooks.entrySet()) {
                IQualifiedFunctorReference hook = e.getKey();
                boolean wildcard = hook.getModule() == null;
                if (wildcard) {
                    // As in getHooksRoots, wildcard hooks are qualified with the root's module
                    // context and are dropped when it is null.
                    IName module = getModuleContext();
                    assert Utils.expect(module != null);
                    if (module != null) {
                        hookElements.put(makePredicateKey(hook.getName(), hook.getArity(), module) , e.getValue());
                    }
                } else {
                    hookElements.put(hook, e.getValue());
                }
            }
        }
        return hookElements;
    }

    /**
     * Non-persistent result
     */
    private
    Set<IQualifiedFunctorReference> getLegacyDevSysRootSet() {
        // A new set on each call. It unions defaultModuleRoots for each defined module with the
        // shared non-user roots.
        Set<IQualifiedFunctorReference> legacyDevSysRootSet = new HashSet<IQualifiedFunctorReference>();
        for (IModuleInfo m : getDefinedModules()) {
            Collections.addAll(legacyDevSysRootSet, defaultModuleRoots(m));
        }
        Collections.addAll(legacyDevSysRootSet, defaultNonUserRoots() );
        return legacyDevSysRootSet;
    }

    private IQualifiedFunctorReference[] defaultNonUserRoots() {
        // Returns the shared static array itself. Callers copy its elements out and must not write
        // into it.
        return DEFAULT_NON_USER_ROOTS;
    }

    private static final IQualifiedFunctorReference[] DEFAULT_NON_USER_ROOTS;

    private void reportLateElementWarnings(IProgressMonitor monitor, Set<IQualifiedFunctorReference> hooks, IProblemRequestor problemRequestor) {
        // Work is split into a pass over text elements, which checks directives, and a pass over
        // predicates. The monitor is sized for both passes.
        PrologModelElement[] elements = getElements();
        PrologModelTextElement[] textElements = getTextElements();
        List<PrologModelTextElement> textElements2 = Arrays.asList(textElements);
        SubMonitor sm = SubMonitor.convert(monitor, textElements2.size() + elements.length);
        // counts only the text elements that belong to this model
        int i = 0;
        for (PrologModelTextElement textElement : textElements2) {
            PrologLoadUnitModel model = textElement.getModel();
            // Elements owned by another model are skipped and, in the first loop, do not advance
            // i.
            if (model != this) {
                assert Utils.unexpected();
                continue;
            }
            assert Utils.expect(textElement.getModel() == this);
            if (textElement instanceof PrologModelDirective) {
                // i is passed with the full list so the callee knows the directive's position
                // among this model's text elements.
                reportLateDirectiveWarnings2((PrologModelDirective) textElement, textElements2, i, sm.split(1), problemRequestor);
            }
            i++;
        }

        // Resets the remaining work to the predicate pass once the directive pass is done.
        sm.setWorkRemaining(elements.length);
        // The post-order model list is computed once and shared by every predicate check.
        PrologLoadUnitModel[] modelsPostOrder = getModelsInPostOrder();
        for (int i1=0; i1<elements.length; ++i1) {
            PrologModelElement element = elements[i1];
            PrologLoadUnitModel model = element.getModel();
            if (model != this) {
                assert Utils.tellme();
                continue;
            }
            assert Utils.expect(element.getModel() == this);
            if (element instanceof PrologModelPredicate) {
                PrologModelPredicate pred = (PrologModelPredicate)element;
                reportLateDefineErrors(pred, problemRequestor, modelsPostOrder);
            }
        }
    }

    private
    void reportLateCommentWarnings(IProgressMonitor monitor, Set<IQualifiedFunctorReference> hooks, IProblemRequestor problemRequestor) {
        PrologModelComment[] comments = getComments();
        SubMonitor sm = SubMonitor.convert(monitor, comments.length);
        for (int i=0; i<comments.length; ++i) {
            PrologModelComment comment = comments[i];
            assert Utils.expect(comment.getModel() == this);
            reportLateCommentWarnings(comment, comments, i, sm.split(1), problemRequestor);
        }
    }
}
