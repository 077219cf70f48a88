package se.melnenex.sicstus.core;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import se.melnenex.sicstus.core.model.LoadContext;
import se.melnenex.sicstus.core.model.PrologLoadUnitModel;
import se.melnenex.sicstus.utils.Utils;

/**
 * Caches the models of one load unit: at most one rooted model (no parent) plus at most one model
 * per distinct parent, all held through references whose strength the model manager decides. All
 * mutable state is guarded by this object's monitor.
 */
public class PrologLoadUnitInfo {
	private static final PrologLoadUnitModel[] NO_MODELS = new PrologLoadUnitModel[0];
	private final IPrologLoadUnitHandle unit;
	/**
	 * Models of this unit keyed by their (non-<code>null</code>) parent.
	 */
	private Map<IPrologModelParent, IPrologLoadUnitModelReference> nonRootedModels = null;
	/**
	 * rootedModelReference != null if and only if there exists a (cached) model whose {@link PrologLoadUnitModel#getParent() getParent()}
	 * is <code>null</code>.
	 */
	private IPrologLoadUnitModelReference rootedModelReference;
	/**
	 * Non-null exactly when working-copy mode is on; holding models here keeps them strongly
	 * reachable even when their references are soft or weak.
	 */
	private Set<PrologLoadUnitModel> protectedModels;

	public PrologLoadUnitInfo(IPrologLoadUnitHandle unit, boolean isWorkingCopy) {
		assert unit != null;
		
		this.unit = unit;
		this.nonRootedModels = null;
		setIsWorkingCopy(isWorkingCopy);
	}

	/**
	 * The unit whose info this is.  An immutable property. 
	 */
	public IPrologLoadUnitHandle getUnit() {
		return unit;
	}

	/**
	 * May return any model corresponding to the unit, as long as it is currently in the cache.
	 * Should only be used when the choice between different models is unimportant.
	 * TODO: well defined heuristic???.
	 */
	public PrologLoadUnitModel getCachedModel() {
		synchronized (this) {
			PrologLoadUnitModel res = getRootedModel();
			if (res == null && nonRootedModels != null && !nonRootedModels.isEmpty()) {
				res = getCachedModelHeuristic();
				// Null here means every non-rooted reference has been cleared.
				assert res == null || Utils.noop();
			}
			return res;
		}
	}

	/**
	 * Return the set of all currently cached models for {@link #getUnit()}.
	 * Order is unspecified.
	 * @return a possibly empty array.
	 */
	public PrologLoadUnitModel[] getCachedModels() {
		PrologLoadUnitModel[] res = null;
		synchronized (this) {
			PrologLoadUnitModel rootedModel = getRootedModel();
			// A rooted model alone needs no sizing, so a one-element array is built directly.
			if (rootedModel != null && nonRootedModels == null) {
				res = new PrologLoadUnitModel[]{ rootedModel };
			} else if (nonRootedModels != null) {
				int size = nonRootedModels.size();
				size += (rootedModel != null) ? 1 : 0;
				res = new PrologLoadUnitModel[size];
				int i = 0;
				// First all non-rooted models, if any
				for (IPrologLoadUnitModelReference ref : nonRootedModels.values()) {
					PrologLoadUnitModel m = ref.get();
					if (m != null) {
						res[i++] = m;
					}
				}
				// Finally rooted model
				if (rootedModel != null) {
					assert i >= 0 && i < size && res[i] == null;
					res[i++] = rootedModel;
				} else {
					assert i >= 0 && i <= size;
				}
				if (i < size) {
					res = Arrays.copyOf(res, i);
					size = i;
				}
				assert i == size;
			} else {
				res = NO_MODELS;
			}
		}
		assert res != null;
		return res;
	}

	/**
	 * Sort all cached models for this unit by the depth of their parent chain.
	 * Just like {@link #getCachedModels()}, the returned array does not have setting semantics.  
	 * @return a possibly empty array.
	 */
	private PrologLoadUnitModel[] getCachedModelsOrdered() {
		PrologLoadUnitModel[] res = getCachedModels();
		if (res.length > 0) {
			if (res.length > 1) {
				// Sorting is only worth doing with two or more models; the array is a fresh copy,
				// so sorting it in place leaves the cache untouched.
				final PrologModelManager manager = PrologModelManager.getPrologModelManager();
				manager.sortModelsByParentDepth(res);
			}
		}
		return res;
	}

	/**
	 * Expects model info to be locked.  May return more or less any cached model, as long as
	 * there is at least one non-<code>null</code> model in the cache.  In order of signifigance
	 * the choice is based on
	 * <ol>
	 * <li>The depth of its parent chain.</li>
	 * <li>preference -- the root of its parent chain is preferred</li>
	 * </ol>
	 * @return <p>any of the cached models.</p>
	 * <p><code>null</code> iff no models exist or if soft references have been cleared</p>
	 */
	private PrologLoadUnitModel getCachedModelHeuristic() {
		PrologLoadUnitModel model;
		PrologLoadUnitModel[] cachedModels = getCachedModelsOrdered();
		if (cachedModels.length > 0) {
			/* Default to the first model after sorting on parent's depth,
			 * unless some model's parent chain has a preferred root. */
			PrologLoadUnitModel bestModel = cachedModels[0];
			// select preferred model (ceteris paribus)
			if (cachedModels.length > 1) {
				final PrologModelManager manager = PrologModelManager.getPrologModelManager();
				for (PrologLoadUnitModel m : cachedModels) {
					IPrologModelParent parent = m.getParent();
					// A rooted model has no parent chain to prefer, so the search stops at the
					// first one reached.
					if (parent == null)
						break;
					IPrologLoadUnitHandle[] parentChain = parent.getUnits();
					// getUnits() lists the chain from the outermost unit first, so index 0 is the
					// root.
					IPrologLoadUnitHandle parentRoot = parentChain[0];
					
					if (manager.isPreferred(parentRoot)) {
						bestModel = m;
						break;
					}
				}
			}
			model = bestModel;
		} else {
			model = null;
		}
		return model;
	}
	
	/**
	 * Returns the cached model for the given context or <code>null</code> if none exists.
	 * Returns the rooted model regardless of context if no non-rooted models exist, the rooted
	 * model is self-contained and the context is not an include.
	 * 
	 * @param loadContext a <code>LoadContext</code> or <code>null</code> to obtain the heuristically selected model
	 * @return the cached model or <code>null</code>.
	 * 
	 * TODO: try multiple non-rooted models if we have a context?
	 */
	public PrologLoadUnitModel getCachedModel(LoadContext loadContext) {
		// With no context, the parent is null and the heuristic branch below is taken instead.
		IPrologModelParent parent = loadContext != null ? loadContext.getParent() : null;
		PrologLoadUnitModel model;
		synchronized (this) {
			if (loadContext == null) {
				model = getCachedModelHeuristic();
				
			} else {
				// rooted or context
				if (parent == null) {
					model = getRootedModel();
					if (model != null) {
						assert Utils.noop();
					} else {
						assert Utils.noop();
					}
				} else {
					model = getNonRootedModel(parent);
					if (model == null) {
						// Sanity check
						if (nonRootedModels != null && nonRootedModels.keySet().contains(parent)) {
							// Stale SR.
							assert Utils.noop();
						} else if (nonRootedModels != null && nonRootedModels.size() > 0) {
							// Context does not match
							assert Utils.noop();
						} else {
							// Falls back to the rooted model only when no non-rooted models are
							// cached at all.
							PrologLoadUnitModel rootedModel = getRootedModel();
							if (rootedModel != null) {
								if (rootedModel.isSelfContained()) {
									// An included context cannot use a self-contained rooted
									// model.
									if (parent != null && parent.isInclude()) {
										// INC -- the rooted model cannot be self-contained
										assert Utils.noop();
									} else {
										model = rootedModel; 
									}
								} else {
									/*
									 * TODO: Do we actually need to impose this requirement here?
									 * The callee seems able to survive even if we return a
									 * non-self-contained model.
									 */
									assert Utils.happens();
								}
							}
						}
					}
				}
			}
		}
		return model;
	}

	private PrologLoadUnitModel getRootedModel() {
		// Caller must hold this monitor because rootedModelReference is read without further
		// locking.
		assert Thread.holdsLock(this);
		
		if (rootedModelReference != null) {
			return rootedModelReference.get();
		}
		return null;
	}

	private PrologLoadUnitModel getNonRootedModel(IPrologModelParent parent) {
		assert parent != null;
		assert Thread.holdsLock(this);
		
		if (nonRootedModels != null) {
			IPrologLoadUnitModelReference ref = nonRootedModels.get(parent);
			return ref != null ? ref.get() : null;
		}
		return null;
	}

	public void addModel(PrologLoadUnitModel model) {
		assert model != null;
		IPrologModelParent parent = model.getParent();
		synchronized (this) {
			if (parent == null) {
				PrologLoadUnitModel rootedModel = getRootedModel();
				if (rootedModel != null) {
					assert Utils.noop();
				}
				// The replaced rooted model must leave protectedModels, or it would stay strongly
				// reachable after it is no longer cached.
				unprotect(rootedModel); // noop if rootedModel == null
				rootedModelReference = createReference(model);
				if (isWorkingCopy()) {
					// must be done after we set the reference
					protect(model);
				}
			} else {
				if (nonRootedModels == null) {
					nonRootedModels = new HashMap<IPrologModelParent, IPrologLoadUnitModelReference>();
				}
				// One model per parent: put replaces any earlier entry for the same parent, whose
				// model is then unprotected.
				IPrologLoadUnitModelReference oldModelRef = nonRootedModels.put(parent, createReference(model));
				if (oldModelRef != null) {
					// cleared references should have been removed, but to be sure...
					PrologLoadUnitModel oldModel = oldModelRef.get();
					unprotect(oldModel);
					assert Utils.happens();
				}
				if (isWorkingCopy()) {
					// must be done after we add the model
					protect(model);
				}
			}
		}
	}

	private IPrologLoadUnitModelReference createReference(PrologLoadUnitModel model) {
		return PrologModelManager.getPrologModelManager().makeModelReference(model);
	}

	private void protect(PrologLoadUnitModel model) {
		assert Thread.holdsLock(this);
		assert model != null;
		
		// noop if this unit is not set to be in working copy mode
		if (protectedModels != null) {
			protectedModels.add(model);
		}
	}

	/**
	 * Unprotect a model if it exists.
	 * @param model the model to be unprotected or <code>null</code>.
	 */
	private void unprotect(PrologLoadUnitModel model) {
		assert Thread.holdsLock(this);
		
		// Null is accepted so callers can pass a possibly cleared reference's result directly.
		if (model != null && protectedModels != null) {
			protectedModels.remove(model);
		}
	}

	// not currently used
	private boolean isProtected(PrologLoadUnitModel model) {
		if (model != null) {
			synchronized (this) {
				if (protectedModels == null) {
					return false;
				}
				return protectedModels.contains(model);
			}
		}
		return false;
	}

	/**
	 * Any attempt to add a model to this unit will cause the model to
	 * be protected.  "Unprotect" the previous cached model if <code>isWorkingCopy == false</code>.
	 * @param isWorkingCopy <code>true</code> to turn on working copy mode, <code>false</code> to turn it off.
	 */
	private void setIsWorkingCopy(boolean isWorkingCopy) {
		synchronized (this) {
			/*
			 * Add all currently cached models to protectedModels. 
			 */
			if (isWorkingCopy) {
				// Entering working-copy mode protects every model still cached; models whose
				// references were already cleared cannot be recovered.
				if (protectedModels == null) {
					protectedModels = new HashSet<PrologLoadUnitModel>();
					if (rootedModelReference != null) {
						PrologLoadUnitModel m = rootedModelReference.get();
						if (m != null) {
							protect(m);
						} else {
							assert Utils.tellme();
						}
					}
					if (nonRootedModels != null) {
						for (IPrologLoadUnitModelReference mr : nonRootedModels.values()) {
							PrologLoadUnitModel m = mr.get();
							if (m != null) {
								protect(m);
							} else {
								assert Utils.tellme();
							}
						}
					}
				}
			} else {
				// Dropping the set releases the strong hold on all protected models at once.
				protectedModels = null;
			}
		}
	}
	
	public boolean isWorkingCopy() {
		synchronized (this) {
			return protectedModels != null;
		}
	}
	
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder("<").append(super.toString());
		sb.append(" ").append(getUnit()).append('>');
		return sb.toString();
	}
}
