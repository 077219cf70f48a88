/*
 * Models one Prolog load unit as a node in a tree of models. Each model records its unit, the
 * parent directive that brought it in, the super model above it and the sub models keyed by
 * parent; the model with no super model is the root, and chains of include parents form a smaller
 * include tree. Collections are exposed as arrays cached in volatile fields: a fast path reads the
 * field, and a slow path computes the array, often by asking the root or include root so every
 * model shares one array, then publishes the first result under a lock. Referenced models are
 * added only while INITIALIZING under the big lock; most readers assert the model is initialized
 * first.
 */
package se.melnenex.sicstus.core.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import org.eclipse.core.runtime.IProgressMonitor;
import se.melnenex.sicstus.core.IError;
import se.melnenex.sicstus.core.IProblemRequestor;
import se.melnenex.sicstus.core.IPrologLoadUnitHandle;
import se.melnenex.sicstus.core.IPrologModelParent;
import se.melnenex.sicstus.core.IPrologProject;
import se.melnenex.sicstus.core.ISourceCharsProvider;
import se.melnenex.sicstus.core.ITerm;
import se.melnenex.sicstus.scanner.CSTNodeTerm;
import se.melnenex.sicstus.scanner.IModuleReference;
import se.melnenex.sicstus.scanner.IName;
import se.melnenex.sicstus.scanner.IQualifiedFunctorReference;
import se.melnenex.sicstus.scanner.Name;
import se.melnenex.sicstus.scanner.Parser;
import se.melnenex.sicstus.scanner.Term;
import se.melnenex.sicstus.utils.Utils;

/**
 * Per-unit node of the model tree; besides its links, it caches derived arrays lazily and lets
 * non-root models reuse the arrays of their root or include root.
 */
public
final
class PrologLoadUnitModel
    implements ISourceCharsProvider
{

    /**
     * Zero-length array handed to toArray to get typed arrays; an empty collection returns this
     * very constant, while a non-empty one makes toArray allocate a new array of the right size.
     */
    private static final PrologLoadUnitModel[] NO_MODELS;

    // Parent and subordinate models
    private final PrologLoadUnitModel          iIncludeRoot;

    /**
     * NOTE: {@code synchronized(iSubModelsMap)} also works as synchronization for iSubModels.
     */
    private final Map<IPrologModelParent, PrologLoadUnitModel> iSubModelsMap
        = Collections.synchronizedMap(new LinkedHashMap<IPrologModelParent, PrologLoadUnitModel>());

    /**
     * Cached values of {@code iSubModelsMap}, built lazily by {@code getSubModelsInternal()}.
     */
    private volatile PrologLoadUnitModel[] iSubModels;

    /**
     * Filled only by addReferencedModel, which requires the big lock and INITIALIZING; it is read
     * without the lock afterwards to build iReferencedModelsArray.
     */
    private final Set<PrologLoadUnitModel> iReferencedModels = new HashSet<PrologLoadUnitModel>();
    /**
     * Snapshot of iReferencedModels; null until getReferencedModelsArray first runs, then fixed.
     */
    private volatile PrologLoadUnitModel[] iReferencedModelsArray = null;

    /**
     * Live list of loaded models; its own monitor guards publication of iLoadedModelsArray.
     */
    private final ArrayList<PrologLoadUnitModel> iLoadedModels = new ArrayList<>();
    /**
     * Cached snapshot of iLoadedModels, built only after initialization by
     * getLoadedModelsSlowPath.
     */
    private volatile PrologLoadUnitModel[] iLoadedModelsArray;

    /**
     * Invariant: childUnitsSet does not equal null.
     */
    private final Set<IPrologLoadUnitHandle> childUnitsSet = new HashSet<>();

    /**
     * Upward link; following super models from any model ends at the root, the model whose super
     * model is null.
     */
    private PrologLoadUnitModel superModel;

    /**
     * On the root, set to this by freezeRootModel; on other models, set by getRootModelSlowPath to
     * a copy of the frozen root. Null means not frozen yet, or not cached yet.
     */
    private volatile PrologLoadUnitModel iRootModel;

    /**
     * The two states are compared by identity in isInitializing and in assertions.
     */
    public static final InitializationState INITIALIZING;
    public static final InitializationState INITIALIZED;

    /**
     * The name of the module context of this model.
     */

    private IName moduleContext;

    /**
     * The load unit for which this model was created.
     */
    private final IPrologLoadUnitHandle unit_;

    /**
     * is one of INITIALIZING, INITIALIZED.
     */
    private InitializationState initializationState;

    /**
     * The parent of the load unit. If {@code parent == null}, then this is
     * a top-level load unit (that is, not an :-include).
     */
    private IPrologModelParent parent_;

    /**
     * The thread building the include tree of this model; {@code null} once initialized.
     */
    private Thread buildingThread;

    /**
     * Value reported by isRecovered.
     */
    private boolean iRecovered = false;

    /**
     * Cache of the whole tree in pre-order; a non-root model stores the root's array instead of
     * building its own.
     */
    private PrologLoadUnitModel[] iAllModelsInLoadOrder = null;

    /**
     * Lazily loaded. Listed in the order the related load units (not models!) would have been closed.
     */
    private PrologLoadUnitModel[] iAllModelsInPostOrder = null;

    /**
     * The models of the include tree this model belongs to, the include root first.
     * Lazily initialized.
     */
    private volatile PrologLoadUnitModel[] iAllIncludedModels = null;

    /**
     * The units preloaded early by this model's unit.
     */
    private IPrologLoadUnitHandle[] iEarlyPreloads;
    /**
     * The units preloaded late by this model's unit.
     */
    private IPrologLoadUnitHandle[] iLatePreloads;


    /**
     * Constant returned by {@link #getPreloadedUnits()} when there are no preloads.
     */
    private static final IPrologLoadUnitHandle[] NO_PRELOADS;

    /**
     * Identity token for initialization states; the name serves only toString.
     */
    private static final
    class InitializationState
    {
        /**
         * Label returned by toString.
         */
        private final String name;
        public InitializationState(String name)
        {
            this.name = name;
        }
        public String toString()
        {
            return name;
        }
    }

    /**
     * Prefers term1's bracketed CST, but only when term2 is not a recovered term, and otherwise
     * falls back to term2's CST. For example, if term1 is a Term and term2 is a recovered Term,
     * term2's CST is returned. When neither is a Term, it expects both to be null and returns
     * null.
     */
    private
    CSTNodeTerm culpritCST(ITerm term1, ITerm term2)
    {
        if (term1 instanceof Term && !Term.isRecovered(term2)) // note arg order
            {
                return ((Term)term1).getBracketedCST();
            }
        if (term2 instanceof Term)
            {
                return ((Term)term2).getBracketedCST();
            }
        assert Utils.expect(term1 == null && term2 == null);
        return null;
    }

    /**
     * Delegates to reportError_ exactly as reportLateError does; the two names differ only in
     * intent at the call sites.
     */
    private
    void reportEarlyError(IError errorType,
                          ITerm errorCulpritTerm,
                          IProblemRequestor problemRequestor)

    {
        reportError_(errorType, errorCulpritTerm, problemRequestor);
    }

    private
    void reportLateError(final IError errorType,
                         final ITerm errorCulpritTerm,
                         final IProblemRequestor problemRequestor)

    {
        reportError_(errorType, errorCulpritTerm, problemRequestor);
    }

    /**
     * Adapts to the four-argument overload, passing null for its second argument.
     */
    private void reportError_(IError errorType, ITerm errorCulpritTerm, IProblemRequestor problemRequestor)
    {
        reportError_(errorType, null, errorCulpritTerm, problemRequestor);
    }

    public
    IPrologLoadUnitHandle getUnit()
    {
        return unit_;
    }

    public
    IPrologProject getProject()
    {
        return getUnit().getProject();
    }

    /**
     * Renders as "[PLUM #tick unit]", using getTick and the unit's own toString.
     */
    public
    String toString()
    {
        return new StringBuilder()
            .append("[PLUM #")
            .append(getTick())
            .append(" ")
            .append(getUnit().toString())
            .append("]")
            .toString();
    }

    private
    void setInitializationState(InitializationState initializationState)
    {
        this.initializationState = initializationState;
    }

    public
    InitializationState getInitializationState()
    {
        return initializationState;
    }

    /**
     * Decided by whether a building thread is recorded, not by the initializationState field.
     */
    private
    boolean isInitialized()
    {
        return getIncludeTreeBuildingThread() == null;
    }

    private
    boolean isInitializing()
    {
        return getInitializationState() == INITIALIZING;
    }

    /**
     * Delegates to getMetaInfoResolve with the same reference and monitor.
     */
    public
    MetaInfo[] getMetaInfo(IQualifiedFunctorReference predRef, IProgressMonitor monitor)
    {
        MetaInfo[] result = getMetaInfoResolve(predRef, monitor);
        return result;
    }

    private
    MetaInfo[] getMetaInfoResolve(IQualifiedFunctorReference predRef, IProgressMonitor pm)
    {
        // Local resolution is tried first; only a null result falls through to the development
        // system's meta information.
        MetaInfo[] localMetaInfos = resolveMetaInfoResolve(predRef);
        if (localMetaInfos == null)
            {
                localMetaInfos = getDevSysInfo().getMetaInfos(predRef);
                // On the fallback path the reference is asserted not to be Name.CALL.
                assert Utils.invariant(predRef.getName() != Name.CALL);
            }
        return localMetaInfos;
    }

    public
    Parser.Element getParseStackAt(int docPosition,
                                   CharSequence sourceChars,
                                   boolean aggressiveRecovery,
                                   IProgressMonitor progressMonitor)
    {
        // Calls the five-argument overload with a fixed -1 for its extra int argument.
        return getParseStackAt(docPosition, sourceChars, -1, aggressiveRecovery, progressMonitor);
    }

    private
    void setParent(IPrologModelParent parent)
    {
        this.parent_ = parent;
    }

    public
    IPrologModelParent getParent()
    {
        return parent_;
    }

    /**
     * A model is self-contained if it defines local modules and has no parent.
     */
    public
    boolean isSelfContained()
    {
        assert Utils.invariant(isInitialized());
        // The local modules map is read under the big lock.
        synchronized (getBigLock())
            {
                // An empty map means false, whatever the parent is.
                if (!getLocalModulesMap().isEmpty())
                    {
                        if (getParent() == null)
                            {
                                return true;
                            }
                        // A model with local modules and a parent is expected to come from an
                        // include, so it is not self-contained and falls through to false.
                        assert Utils.expect(true);
                        assert Utils.expect(getParent().isInclude());
                        assert Utils.expect(isIncluded());
                    }
                return false;
            }
    }

    private
    void setSuperModel(PrologLoadUnitModel superModel)
    {
        this.superModel = superModel;
    }

    public
    PrologLoadUnitModel getSuperModel()
    {
        return superModel;
    }

    /**
     * Marks the current root as frozen; it must run once and only on the root. Afterwards isFrozen
     * is true and getRootModel takes the fast path.
     */
    private
    void freezeRootModel()
    {
        assert Utils.invariant(iRootModel == null);
        assert Utils.invariant(isCurrentRootModel());
        iRootModel = this;
    }

    public
    boolean isFrozen()
    {
        return iRootModel != null;
    }

    public
    PrologLoadUnitModel getRootModel()
    {
        // Callers must have finished building the tree and frozen its root.
        assert Utils.invariant(isInitialized());
        assert Utils.invariant(computeCurrentRootModel().isFrozen());
        PrologLoadUnitModel tmp = iRootModel;
        // A null cache on a non-root model means its root has not been copied yet; the slow path
        // walks the super chain.
        if (tmp == null)
            {
                /* Not-frozen-not-root */
                assert Utils.expect(this != computeCurrentRootModel());
                return getRootModelSlowPath();
            }
        assert Utils.expect(tmp == computeCurrentRootModel());
        return tmp;
    }

    public
    PrologLoadUnitModel getCurrentRootModel()
    {
        return computeCurrentRootModel();
    }

    /**
     * Walks to the root and caches it only when that root is frozen; if it is not frozen, nothing
     * is stored and the next call walks the chain again.
     */
    private
    PrologLoadUnitModel getRootModelSlowPath()
    {
        PrologLoadUnitModel tmp = computeCurrentRootModel();
        assert Utils.invariant(tmp != this);
        if (tmp.iRootModel != null)
            {
                /* Root computed, model frozen, copy to avoid repeated computation. */
                assert Utils.invariant(tmp.iRootModel == tmp);
                iRootModel = tmp;
            }
        else
            {
                /* Model not yet frozen, make no attempt to cache the result. */
                assert Utils.noop();
            }
        return tmp;
    }

    private
    PrologLoadUnitModel computeCurrentRootModel()
    {
        // Quick check: a model with no super model is its own root.
        if (getSuperModel() == null)
            {
                return this;
            }
        return computeCurrentRootModelSlowPath();
    }

    /**
     * Follows super links until one is null; this relies on the super chain being acyclic, or the
     * loop never ends.
     */
    private
    PrologLoadUnitModel computeCurrentRootModelSlowPath()
    {
        PrologLoadUnitModel m = this;
        for (;;)
            {
                PrologLoadUnitModel superM = m.getSuperModel();
                if (superM == null)
                    {
                        return m;
                    }
                m = superM;
            }
    }

    public
    boolean isRootModel()
    {
        // Goes through getRootModel, so it carries that method's initialization and frozen-root
        // assertions, unlike isCurrentRootModel.
        return getRootModel() == this;
    }

    private
    boolean isCurrentRootModel()
    {
        return getCurrentRootModel() == this;
    }

    /**
     * Returns the model at the top of the include chain this model belongs to.
     */
    public
    PrologLoadUnitModel getIncludeRootModel()
    {
        assert Utils.invariant(iIncludeRoot == getIncludeRootModuleSlow());
        return iIncludeRoot;
    }

    /**
     * Whether this model was the result of a {@code :- include Unit} directive,
     * that is, whether its include root is another model.
     */
    public
    boolean isIncluded()
    {
        return iIncludeRoot != this;
    }

    /**
     * Climbs while the current model's parent is an include directive. Example: B is loaded
     * normally, B includes C, and C includes D; starting from D the walk goes to C, then to B, and
     * stops because B's parent is not an include, so B is returned. If a super model is missing,
     * it returns this.
     */
    private
    PrologLoadUnitModel getIncludeRootModuleSlow()
    {
        PrologLoadUnitModel m = this;
        for (IPrologModelParent parent;
             ((parent = m.getParent()) != null) && parent.isInclude();)
            {
                PrologLoadUnitModel superModel = m.getSuperModel();
                assert Utils.expect(superModel != null);
                if (superModel == null)
                    {
                        return this;
                    }
                m = superModel;
            }
        return m;
    }

    public
    PrologLoadUnitModel[] getModels()
    {
        // The whole tree in load order; every model in one tree returns the root's shared array.
        return getModelsInLoadOrder();
    }

    /**
     * Returns the models of the include tree this model belongs to,
     * the include root first.
     */
    public
    PrologLoadUnitModel[] getIncludeModels()
    {
        // Only the include root needs to have finished initializing.
        assert Utils.invariant(getIncludeRootModel().isInitialized());
        PrologLoadUnitModel[] allIncludedModels = iAllIncludedModels;
        if (allIncludedModels == null)
            {
                return getIncludeModelsSlowPath();
            }
        return allIncludedModels;
    }

    private
    PrologLoadUnitModel[] getIncludeModelsSlowPath()
    {
        // Non-root models take the include root's array, so the whole include tree shares one
        // instance.
        PrologLoadUnitModel m = getIncludeRootModel();
        PrologLoadUnitModel[] r;
        if (m == this)
            {
                r = getIncludeModelsSlowPathIncludeRoot();
            }
        else
            {
                /* Share the include root's set */
                r = m.getIncludeModels();
            }
        // The write is not locked; the include root's published array never changes once set, so
        // concurrent writers store the same reference.
        iAllIncludedModels = r;
        return r;
    }

    private
    PrologLoadUnitModel[] getIncludeModelsSlowPathIncludeRoot()
    {
        assert Utils.invariant(getIncludeRootModel() == this);
        assert Utils.invariant(getInitializationState() ==  INITIALIZED);
        // includesOnly is true, so only included sub models are followed, in pre-order; the set is
        // built outside the lock.
        PrologLoadUnitModel[] result
            = addSubModels(this,
                           new LinkedHashSet<PrologLoadUnitModel>(),
                           true, /* includesOnly */
                           false /* postOrder */
                           ).toArray(NO_MODELS);
        // The first array published wins; a later builder returns the existing one instead of
        // replacing it.
        synchronized (this)
            {
                PrologLoadUnitModel[] allIncludedModels = iAllIncludedModels;
                /* Use previous */
                if (allIncludedModels != null)
                    {
                        assert Utils.unexpected();
                        return allIncludedModels;
                    }
                iAllIncludedModels = result;
                return result;
            }
    }

    private
    PrologLoadUnitModel[] getModelsInLoadOrder()
    {
        PrologLoadUnitModel[] allModels = iAllModelsInLoadOrder;
        if (allModels == null)
            {
                return getModelsInLoadOrderSlowPath();
            }
        return allModels;
    }

    private
    PrologLoadUnitModel[] getModelsInLoadOrderSlowPath()
    {
        // Non-root models take the root's array instead of traversing the tree themselves.
        PrologLoadUnitModel m = getRootModel();
        if (m != this)
            {
                /* Share the root model's array. */
                PrologLoadUnitModel[] result = m.getModelsInLoadOrder();
                iAllModelsInLoadOrder = result;
                return result;
            }
        else
            {
                // Built outside the lock, then published only if no other thread got there first.
                PrologLoadUnitModel[] result
                    = computeAllModels(false /* postOrder */);
                synchronized (this)
                    {
                        PrologLoadUnitModel[] allModels
                            = iAllModelsInLoadOrder;
                        if (allModels != null)
                            {
                                /* Somebody beat us to it. */
                                assert Utils.unexpected();
                                return allModels;
                            }
                        iAllModelsInLoadOrder = result;
                        return result;
                    }
            }
    }

    private
    PrologLoadUnitModel[] getModelsInPostOrder()
    {
        PrologLoadUnitModel[] allModels = iAllModelsInPostOrder;
        if (allModels == null)
            {
                return getModelsInPostOrderSlowPath();
            }
        return allModels;
    }

    private
    PrologLoadUnitModel[] getModelsInPostOrderSlowPath()
    {
        // Same sharing and publication scheme as the load-order cache, but the traversal is
        // post-order.
        PrologLoadUnitModel m = getRootModel();
        if (m != this)
            {
                /* Share the root model's array. */
                PrologLoadUnitModel[] result = m.getModelsInPostOrder();
                iAllModelsInPostOrder = result;
                return result;
            }
        else
            {
                PrologLoadUnitModel[] result
                    = computeAllModels(true /* postOrder */);
                synchronized (this)
                    {
                        PrologLoadUnitModel[] allModels
                            = iAllModelsInPostOrder;
                        if (allModels != null)
                            {
                                /* Somebody beat us to it. */
                                assert Utils.happens();
                                return allModels;
                            }
                        iAllModelsInPostOrder = result;
                        return result;
                    }
            }
    }

    private
    PrologLoadUnitModel[] computeAllModels(boolean postOrder)
    {
        // Starts at this model and follows every sub model, included or not.
        Set<PrologLoadUnitModel> allModels
            = addSubModels(this,
                           new LinkedHashSet<PrologLoadUnitModel>(),
                           false /* includesOnly */,
                           postOrder);
        return allModels.toArray(NO_MODELS);
    }

    /**
     * Depth-first traversal into a LinkedHashSet. A failed add means the model was already
     * visited, so shared models appear once and cycles end. With includesOnly, a non-included sub
     * model's whole subtree is skipped. For post-order, each model is removed and re-added after
     * its children, which moves it behind them. Example: root R with sub models A and B, and C
     * under A, gives R,A,C,B in pre-order and C,A,B,R in post-order.
     */
    private
    Set<PrologLoadUnitModel> addSubModels(PrologLoadUnitModel model,
                                          final Set<PrologLoadUnitModel> all,
                                          boolean includesOnly,
                                          boolean postOrder)

    {
        if (all.add(model))
            {
                for (PrologLoadUnitModel subModel : model.getSubModelsInternal())
                    {
                        if (!includesOnly || subModel.isIncluded())
                            {
                                addSubModels(subModel, all, includesOnly, postOrder);
                            }
                    }
                if (postOrder)
                    {
                        all.remove(model);
                        all.add(model);
                    }
            }
        return all;
    }

    /**
     * Returns the immediate sub models of this model.
     */
    public
    PrologLoadUnitModel[] getSubModels()
    {
        // Callers may use this only after the include tree is built; internal callers skip the
        // check.
        assert Utils.invariant(isInitialized());
        return getSubModelsInternal();
    }

    /**
     * Returns the sub models, caching the values of iSubModelsMap in iSubModels.
     */
    private
    PrologLoadUnitModel[] getSubModelsInternal()
    {
        // Double-checked caching on the volatile field, locked on the synchronized map itself,
        // which is the same monitor the map's own methods use. Values keep the map's insertion
        // order. The snapshot is taken once, so later insertions into the map are not seen through
        // this cache.
        PrologLoadUnitModel[] subModels = iSubModels;
        if (subModels == null)
            {
                Map<IPrologModelParent,PrologLoadUnitModel> subModelsMap = getSubModelsMap();
                synchronized (subModelsMap)
                    {
                        subModels = iSubModels;
                        if (subModels == null)
                            {
                                subModels = subModelsMap.values().toArray(NO_MODELS);
                                iSubModels = subModels;
                            }
                    }
            }
        return subModels;
    }

    /**
     * Return the (unordered) set of the immediate child units of this model.
     *
     * @return a safe-to-mutate copy of {@link #getChildUnitsSet()}
     */
    public IPrologLoadUnitHandle[] getChildUnits()
    {
        // Holding the big lock here also satisfies getChildUnitsSet's lock assertion, and it keeps
        // the size and the copy consistent.
        synchronized (getBigLock())
            {
                return getChildUnitsSet().toArray(new IPrologLoadUnitHandle[ getChildUnitsSet().size() ]);
            }
    }

    /**
     * Get the sub model of the load unit corresponding to the given handle.
     *
     * @param unit a unit handle, non-null
     * @return the corresponding model, or null if there is none
     */
    public
    PrologLoadUnitModel getSubModel(IPrologLoadUnitHandle unit)
    {
        // Linear scan by equals over the initialized sub models; returns the first match.
        assert unit != null;
        for (PrologLoadUnitModel m : getSubModels())
            {
                if (m.getUnit().equals(unit))
                    {
                        return m;
                    }
            }
        return null;
    }

    private
    Set<PrologLoadUnitModel> getReferencedModels_for_getReferencedModelsArraysSlowPath()
    {
        // Must run after initialization and without the big lock held; it returns the live set
        // itself.
        assert Utils.invariant(isInitialized());
        assert Utils.invariant(!Thread.holdsLock(getBigLock()));
        return iReferencedModels;
    }

    private
    boolean addReferencedModel(PrologLoadUnitModel model)
    {
        // Caller holds the big lock during INITIALIZING; returns true only when the model was not
        // already present.
        assert Utils.invariant(Thread.holdsLock(getBigLock()));
        assert Utils.invariant(getInitializationState() == INITIALIZING);
        return iReferencedModels.add(model);
    }

    @SuppressWarnings("unused")
    private
    boolean isReferencedModel_DBG(PrologLoadUnitModel model)
    {
        assert (Thread.holdsLock(getBigLock()));
        assert Utils.invariant(getInitializationState() == INITIALIZING);
        return iReferencedModels.contains(model);
    }

    public
    PrologLoadUnitModel[] getReferencedModelsArray()
    {
        // Only valid after initialization, when the set no longer changes.
        assert Utils.invariant(isInitialized());
        PrologLoadUnitModel[] referencedModels = iReferencedModelsArray;
        if (referencedModels == null)
            {
                return getReferencedModelsArraysSlowPath();
            }
        return referencedModels;
    }

    private
    PrologLoadUnitModel[] getReferencedModelsArraysSlowPath()
    {
        // The copy is made outside the lock, and a racing thread's earlier array is kept.
        PrologLoadUnitModel[] tmp = getReferencedModels_for_getReferencedModelsArraysSlowPath().toArray(NO_MODELS);
        synchronized (this)
            {
                PrologLoadUnitModel[] current = iReferencedModelsArray;
                if (current != null)
                    {
                        /* Somebody beat us to it. */
                        return current;
                    }
                iReferencedModelsArray = tmp;
                return tmp;
            }
    }

    private
    List<PrologLoadUnitModel> getLoadedModelsList()
    {
        // Returns the live list; only meaningful after initialization.
        assert Utils.invariant(isInitialized());
        return iLoadedModels;
    }

    private
    PrologLoadUnitModel[] getLoadedModels()
    {
        assert Utils.invariant(isInitialized());
        PrologLoadUnitModel[] current = iLoadedModelsArray;
        if (current == null)
            {
                return getLoadedModelsSlowPath();
            }
        return current;
    }

    private
    PrologLoadUnitModel[] getLoadedModelsSlowPath()
    {
        // The snapshot is taken before locking; publication under the list's monitor keeps the
        // first array.
        PrologLoadUnitModel[] tmp = getLoadedModelsList().toArray(NO_MODELS);
        synchronized (iLoadedModels)
            {
                PrologLoadUnitModel[] current = iLoadedModelsArray;
                if (current != null)
                    {
                        /* Somebody beat us to it. */
                        assert Utils.happens();
                        return current;
                    }
                iLoadedModelsArray = tmp;
                return tmp;
            }
    }

    private
    PrologLoadUnitModel[] getCurrentLoadedModels()
    {
        // After initialization the cached snapshot is used; while building, a fresh copy is made
        // on each call so the cache never captures a list that is still growing.
        if (isInitialized())
            {
                return getLoadedModels();
            }
        else
            {
                assert Utils.invariant(getIncludeTreeBuildingThread() != null);
                return iLoadedModels.toArray(NO_MODELS);
            }
    }

    /**
     * @return the modifiable set of the {@link #getChildUnits() child units} of this model's unit.
     */
    public
    Set<IPrologLoadUnitHandle> getChildUnitsSet()
    {
        // Callers must hold the big lock for both reading and changing the set.
        assert Thread.holdsLock(getBigLock());
        return childUnitsSet;
    }

    private
    void setModuleContext(IName moduleContext)
    {
        // Null is rejected at once with a NullPointerException.
        this.moduleContext = Objects.requireNonNull(moduleContext);
    }

    private
    IName getModuleContext()
    {
        // Throws if the context was never set.
        return Objects.requireNonNull(moduleContext);
    }

    /**
     * @return a map from parents to models
     */
    private
    Map<IPrologModelParent, PrologLoadUnitModel> getSubModelsMap()
    {
        return iSubModelsMap;
    }

    private
    void setEarlyPreloads(IPrologLoadUnitHandle[] hs)
    {
        assert hs != null;
        // Expected to be set only once, to a non-null array.
        assert Utils.expect(iEarlyPreloads == null);
        iEarlyPreloads = hs;
    }

    private
    void setLatePreloads(IPrologLoadUnitHandle[] hs)
    {
        assert hs != null;
        assert Utils.expect(iLatePreloads == null);
        iLatePreloads = hs;
    }

    /**
     * @return all early and late preloads, or {@link #NO_PRELOADS} if there are none.
     */
    public
    IPrologLoadUnitHandle[] getPreloadedUnits()
    {
        // Both fields are read once into locals so the test and the merge see the same arrays.
        IPrologLoadUnitHandle[] tmpEarly = iEarlyPreloads;
        IPrologLoadUnitHandle[] tmpLate = iLatePreloads;
        if ((tmpEarly != null && tmpEarly.length > 0) || (tmpLate != null && tmpLate.length > 0))
            {
                return getPreloadedUnitsSlowPath(tmpEarly, tmpLate);
            }
        else
            {
                // The shared empty constant is returned when both lists are null or empty.
                return NO_PRELOADS;
            }
    }

    private
    IPrologLoadUnitHandle[] getPreloadedUnitsSlowPath(IPrologLoadUnitHandle[] early, IPrologLoadUnitHandle[] late)
    {
        // Merges early then late preloads; duplicates keep their first position. Example: early
        // [a, b] and late [b, c] give [a, b, c].
        LinkedHashSet<IPrologLoadUnitHandle> list = new LinkedHashSet<IPrologLoadUnitHandle>();
        if (early != null)
            {
                for (IPrologLoadUnitHandle u : early)
                    {
                        list.add(u);
                    }
            }
        if (late != null)
            {
                for (IPrologLoadUnitHandle u : late)
                    {
                        list.add(u);
                    }
            }
        IPrologLoadUnitHandle[] preloads = list.toArray(NO_PRELOADS);
        return preloads;
    }

    private
    void setBuildingThread(Thread buildingThread)
    {
        // Set while the include tree is being built; isInitialized treats null here as finished.
        this.buildingThread = buildingThread;
    }

    /**
     * Returns the thread currently building the *include tree* rooted at
     * this model, or {@code null} once this model is initialized.
     */
    public
    Thread getIncludeTreeBuildingThread()
    {
        return buildingThread;
    }

    /**
     * Returns the thread currently building the include tree of
     * getRootModel(), or {@code null} once that model is initialized.
     */
    protected
    Thread getRootBuildingThread()
    {
        // Goes through getRootModel, so it inherits that method's initialization assertions.
        return getRootModel().getIncludeTreeBuildingThread();
    }

    public
    boolean isRecovered()
    {
        return iRecovered;
    }

    /**
     * Find module reference by name only
     */
    private
    IModuleReference findModuleReferenceByNameThisIsNotAGoodName(IName moduleName)
    {
        // Looks up the module by name with implicit modules allowed; the result of this lookup is
        // what is returned.
        IModuleReference result = findModuleByName(moduleName, true /* allowImplicit */);
        IModuleReference tmp = null;
        // With assertions enabled, a null result is cross-checked against the Old lookup, which
        // must also find nothing; without assertions the Old lookup never runs.
        assert Utils.expect(result != null || (tmp = findModuleReferenceByNameThisIsNotAGoodNameOld(moduleName)) == null);
        // tmp is assigned only inside an assertion; this call keeps it referenced.
        assert Utils.ignore(tmp);
        return result;
    }

}
