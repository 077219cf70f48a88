/*
 * Lazily builds and caches name-resolution data for a root model: a per-root map from predicate
 * names to keyed predicate infos, a full map that merges built-ins with the per-root maps of every
 * transitively reachable root and sorts each entry by preference, and a set of names that may be
 * meta predicates. Each cache is a volatile field that is read once without a lock. On a miss, a
 * slow path computes the value without holding a lock and then publishes it under
 * synchronized(this), keeping whichever value was published first. freezeRootModelTree freezes all
 * referenced roots and then builds every per-root map before any full map. The full maps read the
 * per-root maps, and the meta set is built from the full map, so this order matters.
 */
package se.melnenex.sicstus.core.model;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubMonitor;
import se.melnenex.sicstus.core.IPrologLoadUnitHandle;
import se.melnenex.sicstus.core.ISourceCharsProvider;
import se.melnenex.sicstus.preferences.PreferenceConstants;
import se.melnenex.sicstus.scanner.IName;
import se.melnenex.sicstus.scanner.Name;
import se.melnenex.sicstus.utils.Utils;

public final class PrologLoadUnitModel implements ISourceCharsProvider {

    /**
     * Per-root resolver map, keyed by predicate name, built from this root's own models; null
     * until computed, and once set it is never replaced because the slow path keeps the first
     * published map.
     */
    private volatile Map<IName, List<IKeyedPredicateInfo>> iResolverMap = null;
    /**
     * Full resolver map; each array holds the candidates for one name, duplicates removed, ordered
     * with the most preferred candidate at index 0.
     */
    private volatile Map<IName, IKeyedPredicateInfo[]> iResolverFullMap = null;
    /**
     * Names that may be meta predicates; a name absent from this set is treated as definitely not
     * meta.
     */
    private volatile Set<IName> iPossibleMeta = null;
    /**
     * Per the assertion in freezeRootModelTreeRoot this is either null or this; null means this
     * root's tree has not yet been frozen.
     */
    private volatile PrologLoadUnitModel iRootModel;

    /**
     * Reads the volatile field once into a local, so the null check and the return see the same
     * map even if another thread publishes in between.
     */
    private Map<IName, IKeyedPredicateInfo[]> ensureFullResolverInfo(IProgressMonitor monitor) {
        assert(Utils.invariant(isRootModel()));
        // lock-free fast path
        Map<IName, IKeyedPredicateInfo[]> map = iResolverFullMap;
        if (map == null) {
            return ensureFullResolverInfoSlowPath(monitor);
        }
        return map;
    }

    public void freezeRootModelTree(IProgressMonitor monitor) {
        // Delegates to the current root, so any model in a tree can trigger freezing of the whole
        // tree.
        getCurrentRootModel().freezeRootModelTreeRoot(monitor);
    }
    private void freezeRootModelTreeRoot(IProgressMonitor monitor) {
        SubMonitor sm = SubMonitor.convert(monitor);
        assert(Utils.invariant(isCurrentRootModel()));
        final PrologLoadUnitModel rootModel = iRootModel;
        assert(Utils.invariant(rootModel == null || rootModel == this));
        // The non-null branch only asserts that every referenced model already has a frozen
        // current root; no work is redone.
        if (rootModel == null) {
            assert(Utils.invariant(iRootModel == null));
            final Set<PrologLoadUnitModel> rootModels = computeReferencedRootModelsTransitively();
            // Two work units per root: one for the per-root pass and one for the full pass.
            sm.setWorkRemaining(2*rootModels.size());
            for (PrologLoadUnitModel currentRoot : rootModels) {
                // Roots that are already frozen are skipped, so repeated or overlapping freezes do
                // not freeze twice.
                if (!currentRoot.isFrozen()) {
                    currentRoot.freezeRootModel();
                } else {
                    assert(Utils.noop());
                }
            }
            // Freezing the collected roots is expected to have set iRootModel to this, which means
            // this root is itself one of rootModels.
            assert(Utils.invariant(iRootModel == this));
            assert(Utils.invariant(computeReferencedModelsTransitively().stream().allMatch(m -> m.getCurrentRootModel().isFrozen())));
            assert(Utils.invariant(iRootModel == this));

            assert(Utils.invariant(getRootModel() == this));
            final PrologLoadUnitModel root = this;
            assert(Utils.invariant(new HashSet<>(rootModels).equals(new HashSet<>(computeRootModelsTransitivelyOld(root)))));

            // The budget is reset because the freeze loop consumed none of it.
            sm.setWorkRemaining(2*rootModels.size());
            for (PrologLoadUnitModel rm : rootModels) {
                rm.ensureResolverInfo(sm.split(1, SubMonitor.SUPPRESS_NONE));
            }
            for (PrologLoadUnitModel rm : rootModels) {
                rm.ensureFullResolverInfo(sm.split(1, SubMonitor.SUPPRESS_NONE));
            }
        } else {
            assert(Utils.invariant(computeReferencedModelsTransitively().stream().allMatch(m -> m.getCurrentRootModel().isFrozen())));
        }
    }

    /**
     * The map is computed outside the lock, so two threads may both compute it. The loser discards
     * its own map and returns the published one, so all callers share one instance.
     */
    private Map<IName, List<IKeyedPredicateInfo>> ensureResolverInfoSlowPath() {
        assert(Utils.invariant(isRootModel()));
        assert(Utils.invariant(isInitialized()));
        Map<IName, List<IKeyedPredicateInfo>> map = computeResolverInfo();
        synchronized (this /* ensureResolverInfoSlowPath */) {
            Map<IName, List<IKeyedPredicateInfo>> tmp = iResolverMap;
            if (tmp == null) {
                iResolverMap = map;
            } else {
                assert(Utils.tellme());
                map = tmp;
            }
        }
        return map;
    }

    /**
     * Returns true only when the name is not in the possible-meta set, building that set on first
     * use.
     */
    private boolean definitelyNotMeta(IName name) {
        assert(Utils.invariant(isRootModel()));
        // lock-free fast path
        Set<IName> possibleMeta = iPossibleMeta;
        if (possibleMeta == null) {
            return definitelyNotMetaSlowPath(name);
        }
        return !possibleMeta.contains(name);
    }
    /**
     * Builds the set from the development system's possibly-meta names, then adds each name in the
     * full resolver map whose meta info is not definitely generic for its arity. iResolverFullMap
     * is read directly here, so the full resolver info must already be built.
     */
    private boolean definitelyNotMetaSlowPath(IName name) {
        Set<IName> set = new HashSet<IName>();
        set.addAll(getDevSysInfo().getPossiblyMeta());
        assert(Utils.invariant(set.contains(Name.CALL)));
        for (IKeyedPredicateInfo[] keyedInfos : iResolverFullMap.values()) {
            for (IKeyedPredicateInfo keyedInfo : keyedInfos) {
                IPredicateInfo info = keyedInfo.getPredicateInfo();
                // For an import that resolves, the meta info comes from the target predicate;
                // otherwise from the info itself. Infos with no meta info add nothing.
                final IPredicateInfo resolvedInfo = resolveImport(info);
                MetaInfo[] metaInfo;
                if (resolvedInfo != null) {
                    metaInfo = resolvedInfo.getPredicate().getMetaInfo();
                } else {
                    metaInfo = info.getMetaInfo();
                    if (metaInfo != null) {
                        assert(Utils.noop());
                    }
                }
                if (metaInfo != null) {
                    if (!MetaInfo.isDefinitelyGeneric(metaInfo, info.getArity())) {
                        set.add(info.getName());
                    } else {
                        assert(Utils.happens());
                    }
                }
            }
        }
        set = new HashSet<IName>(set);

        // The first published set wins; a thread that lost the race answers from the winner's set,
        // so answers stay consistent across threads.
        synchronized (this /* definitelyNotMetaSlowPath */) {
            Set<IName> tmp = iPossibleMeta;
            if (tmp != null) {
                set = tmp;
            } else {
                iPossibleMeta = set;
            }
        }

        assert(Utils.invariant(iPossibleMeta != null));
        return !set.contains(name);
   }

   /**
    * Needs the default module context, passed through to the computation; the possibly long merge
    * reports progress on the monitor before publishing with first-wins semantics.
    */
   private Map<IName, IKeyedPredicateInfo[]> ensureFullResolverInfoSlowPath(IProgressMonitor monitor) {
       final IName moduleContext = getDefaultModuleContext();
       assert(Utils.expect(moduleContext != null)); // precondition
       assert(Utils.invariant(isRootModel()));
       assert(Utils.invariant(isInitialized()));
       Map<IName, IKeyedPredicateInfo[]> map = computeFullResolverInfo(moduleContext, monitor);
       synchronized (this /* ensureFullResolverInfoSlowPath */) {
           Map<IName, IKeyedPredicateInfo[]> tmp = iResolverFullMap;
           if (tmp == null) {
               iResolverFullMap = map;
           } else {
               assert(Utils.tellme());
               map = tmp;
           }
       }
       return map;
   }

    /**
     * Visits each model of this root once; processedModels guards against a model being listed
     * twice.
     */
    private Map<IName, List<IKeyedPredicateInfo>> computeResolverInfo() {
        final Map<IName, List<IKeyedPredicateInfo>> map = new HashMap<IName, List<IKeyedPredicateInfo>>();
        final HashSet<PrologLoadUnitModel> processedModels = new HashSet<PrologLoadUnitModel>();
        PrologLoadUnitModel rootModel = this;
        for (final PrologLoadUnitModel model : rootModel.getModels()) {
            if (processedModels.add(model)) {
                assert(Utils.expect(model.getRootModel() == rootModel)); // precondition
                // Included models are skipped. Per the assertion below, their predicates appear
                // among the local predicates of their include root, so they are still added
                // exactly once.
                if (!model.isIncluded()) {
                    assert(Utils.invariant(model == model.getIncludeRootModel()));
                    List<ImportInfo> imports;
                    // The import list is copied while holding the model's lock and then iterated
                    // without it, so later changes to the model's imports do not affect this loop.
                    synchronized (model.getBigLock()) {
                        imports = new ArrayList<ImportInfo>(model.getImport());
                    }
                    // Imported predicates are keyed under their import context, local predicates
                    // under their own module.
                    for (ImportInfo importInfo : imports) {
                        for (PredicateInfo predInfo : importInfo.getImportInfos().values()) {
                            addResolverPredicate(map, importInfo.getImportContext(), predInfo);
                        }
                    }
                    for (PrologModelPredicate predicate : model.getLocalPredicates()) {
                        final PrologLoadUnitModel predicateModel = predicate.getModel();
                        assert(Utils.invariant(predicateModel.getIncludeRootModel() == model));
                        final PrologLoadUnitModel infoModel = predicateModel;
                        final IName lookupModule = predicate.getModule();
                        addResolverPredicate(map, lookupModule, predicate, infoModel);
                    }
                } else
                    assert(Utils.happens());
            } else
                assert(Utils.unexpected());
        }
        return map;
    }

    /**
     * Shared zero-length array passed to toArray, so no typed array has to be allocated up front.
     */
    private static final IKeyedPredicateInfo[] EMPTY = new IKeyedPredicateInfo[0];

    /**
     * Merges the built-in infos with the per-root maps of all transitively reachable roots, then
     * turns each name's list into a preference-sorted, duplicate-free array.
     */
    private Map<IName, IKeyedPredicateInfo[]> computeFullResolverInfo(final IName moduleContext, final IProgressMonitor monitor)
    {
        final boolean ignoreOldEquivalentModels = !getPreferenceStore().getBoolean(PreferenceConstants.P_KEEP_OLD_EQUIVALENT_MODELS);

        int count = 0;
        SubMonitor sm = SubMonitor.convert(monitor, "Linking " + PrologLoadUnitModelManager.getPrettyLocationString(getUnit()), 10);
        final Map<IName, List<IKeyedPredicateInfo>> map = getDevSysInfo().getBipsInfos();
        Collection<PrologLoadUnitModel> allRootModelsToResolveOrig = getRootModelsTransitively();
        Collection<PrologLoadUnitModel> allRootModelsToResolve = allRootModelsToResolveOrig;
        // When the preference allows it, keeps only one root per load unit: the one with the
        // highest tick, or this root for this root's own unit. Example: roots A(unit u, tick 3),
        // B(u, tick 7), C(v) give buckets {u:[A,B], v:[C]}. At A, B is chosen and u is removed. At
        // B the bucket is gone, so B is skipped. At C the singleton is kept. The result is [B, C].
        if (ignoreOldEquivalentModels && allRootModelsToResolve.size() > 1) {
            HashMap<IPrologLoadUnitHandle, List<PrologLoadUnitModel>> tmp = new HashMap<>();
            for (PrologLoadUnitModel m : allRootModelsToResolveOrig) {
                tmp.computeIfAbsent(m.getUnit(), k -> new ArrayList<>()).add(m);
            }
            // Equal sizes mean no unit occurs twice, so the original collection is used unchanged.
            if (allRootModelsToResolveOrig.size() != tmp.size()) {
                assert(Utils.invariant(allRootModelsToResolveOrig.size() > tmp.size())); // logic of below loop
                allRootModelsToResolve = new ArrayList<>(tmp.size());
                for (PrologLoadUnitModel m : allRootModelsToResolveOrig) {
                    List<PrologLoadUnitModel> unitBucket = tmp.get(m.getUnit());
                    if (unitBucket == null) {
                        assert(Utils.noop()); // bucket of this unit was already handled and removed below
                        continue;
                    }
                    if (unitBucket.size() == 1) {
                        allRootModelsToResolve.add(m);
                        continue;
                    }
                    PrologLoadUnitModel mostRecent = unitBucket.get(0);
                    for (PrologLoadUnitModel b : unitBucket) {
                        if (b.getTick() > mostRecent.getTick())
                            mostRecent = b;
                    }
                    PrologLoadUnitModel preferredModel = mostRecent;

                    // For this root's own unit, this root is always kept, even if another model of
                    // that unit has a higher tick.
                    if (preferredModel.getUnit().equals(getUnit())) {
                        if (preferredModel != this) {
                            assert(Utils.unexpected());
                            preferredModel = this;
                        } else
                            assert(Utils.happens());
                    }
                    allRootModelsToResolve.add(preferredModel);
                    tmp.remove(preferredModel.getUnit());
                }
            }
        }
        sm.setWorkRemaining(2 + 4 + 4 + 2 * allRootModelsToResolve.size());
        for (PrologLoadUnitModel rootModel : allRootModelsToResolve) {
            // With post-increment, the check fires when count is 11, so cancellation is polled
            // every twelfth iteration; count carries over into the second loop.
            if (count++ > 10) {
                count = 0;
                sm.checkCanceled();
            }
            // Adds every keyed info of each root's per-root map into the combined map.
            for (List<IKeyedPredicateInfo> e : rootModel.ensureResolverInfo(null).values()) {
                for (IKeyedPredicateInfo keyed : e) {
                    addResolverPredicate(map, keyed);
                }
            }
        }
        boolean log = false;
        if (log) {
            System.err.print("Resolver |" + map.size() + "| " + this + " ..");
            System.err.flush();
        }

        // remove duplicates
        final boolean eagerlyRemoveDuplicates = false;
        sm.setWorkRemaining(2 + 4 + 4 + map.size());
        // Sized at twice the entry count so the copy does not need to rehash.
        Map<IName, IKeyedPredicateInfo[]> mapA = new HashMap<IName, IKeyedPredicateInfo[]>(map.size() * 2);
        for (Map.Entry<IName, List<IKeyedPredicateInfo>> e : map.entrySet()) {
            if (count++ > 10) {
                count = 0;
                sm.checkCanceled();
            }
            List<IKeyedPredicateInfo> value = e.getValue();
            IKeyedPredicateInfo[] tmp;
            if (value.size() > 1) {
                tmp = value.toArray(EMPTY);
            } else {
                tmp = value.toArray(EMPTY);
            }
            // Only entries with several candidates need sorting; a single candidate is stored as
            // is.
            if (tmp.length > 1) {
                Arrays.sort(tmp, PrologLoadUnitModel::compareKeyedPredicateInfoByDecreasingPreference);
                {
                    int i = 0;
                    // Scans adjacent pairs of the sorted array; length is at least 2, so index i+1
                    // stays in range. On the first equal pair, the array is rebuilt from a HashSet
                    // of the original list, which drops all duplicates, and is sorted again.
                    do {
                        if (tmp[i].equals(tmp[i + 1])) {
                            assert(Utils.invariant(true));
                            {
                                IKeyedPredicateInfo[] tmp2 = new HashSet<IKeyedPredicateInfo>(value).toArray(EMPTY);
                                assert(Utils.invariant(tmp2.length < tmp.length));
                                tmp = tmp2;
                            }
                            Arrays.sort(tmp, PrologLoadUnitModel::compareKeyedPredicateInfoByDecreasingPreference);
                            break;
                        }
                    } while (++i < tmp.length - 1);
                }
            }
            {
                // Each key is put once, because the source is a map.
                IKeyedPredicateInfo[] old = mapA.put(e.getKey(), tmp);
                assert(Utils.invariant(old == null)); // keys already unique at this point (because original map is a map)
            }
        }

        if (log) {
            System.err.println(".. DONE");
            System.err.flush();
        }
        return mapA;
    }

    /**
     * Orders keyed predicate infos so that the preferred one comes first.
     **/
    private static int compareKeyedPredicateInfoByDecreasingPreference(IKeyedPredicateInfo a, IKeyedPredicateInfo b) {
        // Negative means a is preferred. If the infos are equal, the tie is broken on the keyed
        // module: a null module sorts after a non-null one, and otherwise modules use their
        // natural order.
        if (a == b) return 0;
        assert(Utils.invariant(a != null && b != null && a.getPredicateInfo() != null && b.getPredicateInfo() != null)); // precondition
        assert(Utils.expect(a.getName() == b.getName())); // we are only called when names are equal
        IPredicateInfo aInfo = a.getPredicateInfo();
        IPredicateInfo bInfo = b.getPredicateInfo();
        int cmp;
        if (aInfo.equals(bInfo)) {
            cmp = 0;
        } else {
            cmp = compareKeyedPredicateInfoByDecreasingPreferenceSlowPath(aInfo, bInfo);
        }
        if (cmp == 0) {
            // tiebreak fast-path
            final IName aModule0 = a.getModule();
            final IName bModule0 = b.getModule();
            if (aModule0 == bModule0) {
                return 0;
            }
            if (aModule0 == null) {
                return +1;
            } else if (bModule0 == null) {
                return -1;
            } else {
                return aModule0.compareTo(bModule0);
            }
        } else {
            return cmp;
        }
    }
    /**
     * Criteria in order: lower arity first; a non-null predicate before a null one;
     * isDefined(false) true before false, then the same for isDefined(true); an info with an
     * importedFromModel before one without; module name order. For predicates from different
     * units, it then compares clause counts, then load relationships, then file paths and unit
     * strings; if still tied, the higher tick comes first.
     */
    protected static int compareKeyedPredicateInfoByDecreasingPreferenceSlowPath(IPredicateInfo aInfo, IPredicateInfo bInfo) {
        int Q, aArity = aInfo.getArity(), bArity = bInfo.getArity();
        IName aInfoModule = aInfo.getModule(), bInfoModule = bInfo.getModule();
        PrologLoadUnitModel aImportedFromModel, bImportedFromModel;
        PrologModelPredicate aPredicate, bPredicate;
        aPredicate = aInfo.getPredicate();
        bPredicate = bInfo.getPredicate();
        aInfo.getMetaInfo();
        bInfo.getMetaInfo();
        aInfo.importedFrom();
        bInfo.importedFrom();
        aImportedFromModel = aInfo.importedFromModel();
        bImportedFromModel = bInfo.importedFromModel();
        aInfo.isBuiltin();
        bInfo.isBuiltin();
        if (aArity != bArity) return Integer.compare(aArity, bArity);
        assert(Utils.expect(aInfoModule != null)); // invariant
        assert(Utils.expect(bInfoModule != null)); // invariant
        if (aInfoModule != bInfoModule) {
            if (aInfoModule == null) return +1;
            else if (bInfoModule == null) return -1;
            // else (aInfoModule.compareTo(bInfoModule)) below
        }
        if (aPredicate != bPredicate) {
            if (aPredicate == null) return +1;
            else if (bPredicate == null) return -1;
            else {
                // The isDefined(false) result is compared before isDefined(true); the side that is
                // defined comes first.
                if (aPredicate.isDefined(false) != bPredicate.isDefined(false)) {
                    if (aPredicate.isDefined(false)) return -1;
                    else if (bPredicate.isDefined(false)) return +1;
                }
                if (aPredicate.isDefined(true) != bPredicate.isDefined(true)) {
                    if (aPredicate.isDefined(true)) return -1;
                    else if (bPredicate.isDefined(true)) return +1;
                }
                assert(Utils.noop());
            }
        }

        if (aImportedFromModel != bImportedFromModel) { if (aImportedFromModel == null) return +1; else if (bImportedFromModel == null) return -1; }
        Q = 0;
        if (Q == 0 && aInfoModule != bInfoModule) {
            if (aInfoModule == null) return +1;
            else if (bInfoModule == null) return -1;
            else Q = aInfoModule.compareTo(bInfoModule);
        }
        if (Q == 0) { if (aPredicate != null && bPredicate != null) {
            final PrologLoadUnitModel aModel = aPredicate.getModel();
            final IPrologLoadUnitHandle aPredUnit = aModel.getUnit();
            final PrologLoadUnitModel bModel = bPredicate.getModel();
            final IPrologLoadUnitHandle bPredUnit = bModel.getUnit();
            if (!aPredUnit.equals(bPredUnit)) {
                // a predicate without clauses is preferred less
                final int aClauseCount = aPredicate.getClausesCount();
                final int bClauseCount = bPredicate.getClausesCount();
                // A predicate with no clauses loses only against one that has some. Example: a has
                // 0 clauses and b has 3, so the result is +1 and b comes first. If both have 0,
                // neither rule applies.
                if (aClauseCount == 0 && aClauseCount < bClauseCount) {
                    return +1;
                }
                if (bClauseCount == 0 && aClauseCount > bClauseCount) {
                    return -1;
                }
                // Prefer the model that is loaded by the other one
                final Set<PrologLoadUnitModel> aLoadedModels = aModel.getAllLoadedModelsSet();
                final Set<PrologLoadUnitModel> bLoadedModels = bModel.getAllLoadedModelsSet();
                // If a's model loads b's model but not the reverse, the result is +1, so the
                // loaded model b comes first. If each loads the other, or neither does, the
                // comparison falls through.
                if (aLoadedModels.contains(bModel)) {
                    if (!bLoadedModels.contains(aModel)) {
                        return +1;
                    }
                    assert(Utils.noop());
                } else {
                    if (bLoadedModels.contains(aModel)) {
                        return -1;
                    }
                    assert(Utils.noop());
                }

                // Otherwise, an arbitrary tiebreak on the file paths
                IFile aFile = aPredUnit.getFile();
                IFile bFile = bPredUnit.getFile();
                if (aFile != null && bFile != null) {
                    IPath aFilePath = aFile.getFullPath();
                    IPath bFilePath = bFile.getFullPath();
                    // A path with fewer segments comes first, e.g. /p/a.pl (2 segments) before
                    // /p/sub/a.pl (3); equal counts compare by last segment.
                    Q = Integer.compare(aFilePath.segmentCount(), bFilePath.segmentCount());
                    if (Q == 0) {
                        String aLastSegment = aFilePath.lastSegment();
                        String bLastSegment = bFilePath.lastSegment();
                        if (aLastSegment != null && bLastSegment != null) {
                            Q = aLastSegment.compareTo(bLastSegment);
                        } else {
                            assert(Utils.unexpected());
                        }
                    } else {
                        assert(Utils.noop());
                    }
                }
                // Final fallback for units that still compare equal, such as units without files.
                if (Q == 0) Q = aPredUnit.toString().compareTo(bPredUnit.toString());
            } else {
                assert(Utils.noop());
            }
            // Reached for the same unit, or when every unit tiebreak was equal: the higher tick
            // comes first, and equal ticks leave 0.
            if (Q == 0) {
                // the more recent model is preferred
                assert(Utils.noop());
                assert(Utils.happens());
                if (aModel.getTick() < bModel.getTick()) return +1;
                else if (aModel.getTick() > bModel.getTick()) return -1;
                else assert(Utils.unexpected());
            }
        }}
        if (Q == 0) {
            assert(Utils.noop());
        }
        return Q;
    }

    /**
     * Cache read by getRootModelsOld; null until the slow path provides a list.
     */
    private volatile List<PrologLoadUnitModel> iRootModels;

    /**
     * Returns the cached list when present, otherwise delegates to getRootModelsSlowPath.
     */
    private List<PrologLoadUnitModel> getRootModelsOld() {
        final List<PrologLoadUnitModel> rootModels = iRootModels;
        if (rootModels == null)
            return getRootModelsSlowPath();
        else
            return rootModels;
    }

}
