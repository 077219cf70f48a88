/*
 * Caches, for a load-unit model and its root model, three derived views: the transitive set of
 * referenced root models, the modules those roots define grouped by name, and all loaded (nested)
 * models. Each view sits in a volatile field read once on a fast path. On null, a slow path
 * computes the value outside any lock, then under synchronized(this) installs it only if no other
 * thread got there first. Non-root models delegate to getRootModel() and keep the root's result in
 * their own field. The root closure is a breadth-first walk: each root's reachable models are
 * mapped to their current root models, and those roots are queued until no new root appears.
 */
package se.melnenex.sicstus.core.model;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import se.melnenex.sicstus.core.ISourceCharsProvider;
import se.melnenex.sicstus.scanner.IName;
import se.melnenex.sicstus.utils.ArrayIterator;
import se.melnenex.sicstus.utils.Utils;

public final class PrologLoadUnitModel
    implements
        ISourceCharsProvider {
	
	/**
	 * Zero-length arrays used as the type argument to toArray; an empty list returns this same
	 * shared array.
	 */
	private final static PrologLoadUnitModel[] NO_MODELS;
	private final static IModuleInfo[] NO_MODULEINFOS;
	
	/**
	 * Root plus directly referenced roots, written by getRootModelsSlowPath.
	 */
	private volatile List<PrologLoadUnitModel> iRootModels;
	/**
	 * Null until the first getRootModelsTransitively call; set once under the lock.
	 */
	private volatile Collection<PrologLoadUnitModel> iRootModelsTransitively;
	/**
	 * Module name mapped to every IModuleInfo defined under that name across all transitively
	 * referenced root models.
	 */
	private volatile Map<IName, IModuleInfo[]> iRootModelsModulesTransitively;
	
	/**
	 * This model's flattened loaded models; readers go through the root's copy.
	 */
	private volatile PrologLoadUnitModel[] iAllLoadedModelsArray = null;
	/**
	 * The root's loaded-model set; a non-root model holds a reference to the root's instance.
	 */
	private volatile Set<PrologLoadUnitModel> iLoadedModelsSet = null;
	
	private Collection<PrologLoadUnitModel> getRootModelsTransitively() {
		assert Utils.invariant(isRootModel());
		// The field is read once into a local so the null check and the return see the same value.
		Collection<PrologLoadUnitModel> rootModels = iRootModelsTransitively;
		if (rootModels == null) {
			return getRootModelsTransitivelySlowPath();
		}
		return rootModels;
	}

	private Map<IName, IModuleInfo[]> getRootModelsModulesTransitively() {
		Map<IName, IModuleInfo[]> map = iRootModelsModulesTransitively;
		if (map == null) {
			return getRootModelsModulesTransitivelySlowPath();
		}
		return map;
	}

	private Map<IName, IModuleInfo[]> getRootModelsModulesTransitivelySlowPath() {
		/*
		 * Called only from #getRootModelsModulesTransitively().
		 */
		Map<IName, IModuleInfo[]> map = getRootModel().getRootModelsModulesTransitivelySlowPathRoot();
		// The root installs under its lock and always returns its installed map, so this plain
		// write stores that shared instance.
		iRootModelsModulesTransitively = map;
		return map;
	}

	private Map<IName, IModuleInfo[]> getRootModelsModulesTransitivelySlowPathRoot() {
		assert Utils.invariant(isInitialized());
		assert Utils.invariant(isRootModel());
		
		Map<IName, List<IModuleInfo>> map = new HashMap<IName, List<IModuleInfo>>();
		// Roots come in breadth-first discovery order from a LinkedHashSet, so each name's list
		// follows that order.
		for (PrologLoadUnitModel r : getRootModel().getRootModelsTransitively()) {
			for (IModuleInfo moduleInfo : r.getDefinedModules()) {
				map.computeIfAbsent(moduleInfo.getName(), x -> new ArrayList<IModuleInfo>()).add(moduleInfo);
			}
		}
		
		// A capacity of twice the entry count keeps the map under the default 0.75 load factor, so
		// it is never rehashed while filling.
		HashMap<IName, IModuleInfo[]> mapA = new HashMap<IName, IModuleInfo[]>(2 * map.size());
		for (Map.Entry<IName, List<IModuleInfo>> e : map.entrySet()) {
			assert Utils.happens(e.getValue().size() > 1);
			mapA.put(e.getKey(), e.getValue().toArray(NO_MODULEINFOS));
		}
		
		// sync and update
		synchronized (this) {
			Map<IName, IModuleInfo[]> tmp = iRootModelsModulesTransitively;
			if (tmp != null) {
				return tmp;
			}
			iRootModelsModulesTransitively = mapA;
			return mapA;
		}
	}

	private List<PrologLoadUnitModel> getRootModelsSlowPath() {
		assert Utils.invariant(isRootModel());
		assert Utils.invariant(isInitialized());
		// Only one level deep: the roots of models referenced by this root's own submodels, not
		// their further references.
		List<PrologLoadUnitModel> rootModels = getRootModelsNontransitively(this);
		// Written without a lock; a racing call can only overwrite it with a list of the same
		// content.
		iRootModels = rootModels;
		return rootModels;
	}

	private Collection<PrologLoadUnitModel> getRootModelsTransitivelySlowPath() {
		assert Utils.invariant(isRootModel());
		assert Utils.invariant(isInitialized());
		
		Collection<PrologLoadUnitModel> rootModels = computeReferencedRootModelsTransitively();
		synchronized (this) {
			Collection<PrologLoadUnitModel> current = iRootModelsTransitively;
			if (current != null) {
				// Another thread has set the value concurrently.
				assert Utils.unexpected();
				return current;
			}
			iRootModelsTransitively = rootModels;
			return rootModels;
		}
	}

	/**
	 * Finds and returns the given root model and all root models referenced
	 * non-transitively by its models.
	 * 
	 * @return all root models referenced by the given root model non-transitively
	 */
	private List<PrologLoadUnitModel> getRootModelsNontransitively(PrologLoadUnitModel root) {
		List<PrologLoadUnitModel> allRootModels = new ArrayList<PrologLoadUnitModel>();
		final HashSet<PrologLoadUnitModel> addedModels = new HashSet<PrologLoadUnitModel>();
		assert Utils.invariant(root.isRootModel());
		// Seeding the set with root keeps it first in the list and out of the loop's additions.
		addedModels.add(root);
		allRootModels.add(root);
		for (PrologLoadUnitModel subModel : root.getModels()) {
			assert Utils.invariant(!Thread.holdsLock(subModel.getBigLock()));
			for (final PrologLoadUnitModel rm : subModel.getReferencedModelsArray()) {
				// Referenced non-root models are skipped here, unlike the transitive walks, which
				// map them to their root.
				if (rm.isRootModel()) {
					if (addedModels.add(rm)) {					
						allRootModels.add(rm);
					}
				}
			}
		}
		return allRootModels;
	}
	
	/**
	 * Old way of computing this transitive closure.
	 */
	private List<PrologLoadUnitModel> computeRootModelsTransitivelyOld(PrologLoadUnitModel root) {
		List<PrologLoadUnitModel> allRootModels = new ArrayList<PrologLoadUnitModel>();
		assert Utils.invariant(root.isRootModel());
		final ArrayDeque<PrologLoadUnitModel> todo = new ArrayDeque<PrologLoadUnitModel>();
		PrologLoadUnitModel nextRootModel = root;
		final HashSet<PrologLoadUnitModel> addedModels = new HashSet<PrologLoadUnitModel>();
		do {
			final List<PrologLoadUnitModel> nextRootRootModels = nextRootModel.getRootModelsOld();
			assert Utils.expect(nextRootRootModels.contains(nextRootModel));
			for (PrologLoadUnitModel model : nextRootRootModels) {
				assert Utils.invariant(!Thread.holdsLock(model.getBigLock()));
				// The queue can hold the same root more than once; this check makes each one be
				// processed only once.
				if (addedModels.add(model)) {
					assert Utils.happens(model == this || !model.getUnit().equals(getUnit()));
					assert Utils.invariant(model.isRootModel());
					allRootModels.add(model);
					// find its dependencies!
					for (PrologLoadUnitModel referencedModel : model.getReferencedModelsArray()) {
						if (referencedModel.isRootModel()) {
							assert Utils.happens(!addedModels.contains(referencedModel));
							assert Utils.happens(referencedModel == this
									|| !referencedModel.getUnit().equals(getUnit()));
							todo.add(referencedModel);
						} else {
							assert Utils.noop();
							// A non-root reference is replaced by its root, so only roots are ever
							// expanded.
							todo.add(referencedModel.getRootModel());
						}
					}
				}
			}
		} while ((nextRootModel = todo.pollFirst()) != null);
		
		assert Utils.invariant(allRootModels.contains(root));
		return allRootModels;
	}
	
	/**
	 * Returns the set of models reachable (transitively) from this model
	 * through referenced models, including this model.
	 * 
	 * @return A set of models.
	 */
	private Set<PrologLoadUnitModel> computeReferencedModelsTransitively() {
		PrologLoadUnitModel start = this;
		final Set<PrologLoadUnitModel> seen = new HashSet<PrologLoadUnitModel>();
		final ArrayDeque<PrologLoadUnitModel> todo = new ArrayDeque<PrologLoadUnitModel>();
		PrologLoadUnitModel nextModel = start;
		do {
			assert Utils.invariant(nextModel.isInitialized());
			if (seen.add(nextModel)) {
				for (PrologLoadUnitModel r : nextModel.getReferencedModelsArray()) {
					assert Utils.invariant(r.isInitialized());
					if (!seen.contains(r)) {
						todo.addLast(r);
					}
				}
			}
		} while ((nextModel = todo.pollFirst()) != null);
		assert Utils.invariant(seen.contains(start));
		return seen;
	}

	/**
	 * @return the set of root models referenced (transitively) from this model
	 *         (which must be a rootModel).
	 */
	private Set<PrologLoadUnitModel> computeReferencedRootModelsTransitively() {
		// The outer walk runs over roots and the inner walk over each root's models. Example: root
		// R reaches model m whose current root is S; S is queued and expanded in turn, and the
		// walk ends when no unseen root remains.
		assert Utils.invariant(this == getCurrentRootModel());
		
		PrologLoadUnitModel start = this;

		// Insertion order keeps start first, then roots in discovery order.
		Set<PrologLoadUnitModel> seenRoots = new LinkedHashSet<PrologLoadUnitModel>();
		final ArrayDeque<PrologLoadUnitModel> todo = new ArrayDeque<PrologLoadUnitModel>();
		PrologLoadUnitModel nextRoot = start;
		do {
			assert Utils.invariant(nextRoot.isInitialized());
			assert Utils.invariant(nextRoot == nextRoot.getCurrentRootModel());
			if (seenRoots.add(nextRoot)) {
				for (PrologLoadUnitModel referenced : nextRoot.computeReferencedModelsTransitively()) {
					assert Utils.invariant(referenced.isInitialized());
					PrologLoadUnitModel referencedRoot = referenced.getCurrentRootModel();
					// Skips roots already expanded; roots already queued may still be queued again
					// and are then filtered by the add above.
					if(seenRoots.contains(referencedRoot)) continue;
					todo.addLast(referencedRoot);
				}
			}
		} while ((nextRoot = todo.pollFirst()) != null);
		assert Utils.invariant(seenRoots.contains(start));
		// When assertions are on, the result of the old algorithm is checked
		// against this one.
		Set<PrologLoadUnitModel> seenRootsOld = null;
		// The assignment inside assert runs only with assertions enabled; it checks that the old
		// result is a subset of the new one.
		assert Utils.expect(seenRoots.containsAll(seenRootsOld = start.computeReferencedRootModelsTransitivelyOld()));
		return seenRoots;
	}
	
	private Set<PrologLoadUnitModel> computeReferencedRootModelsTransitivelyOld() {
		assert Utils.invariant(this == getCurrentRootModel());
		
		// Only the roots of models reachable from this root's own closure; roots found there are
		// not expanded further.
		final Set<PrologLoadUnitModel> seen = new HashSet<PrologLoadUnitModel>();
		// submodels and their referenced
		final Set<PrologLoadUnitModel> referencedModels = computeReferencedModelsTransitively();
		for (PrologLoadUnitModel ref : referencedModels) {
			final PrologLoadUnitModel refRoot = ref.getCurrentRootModel();
			seen.add(refRoot);
		}
		
		return seen;
	}
	
	public PrologLoadUnitModel[] getAllLoadedModels() {
		// Always answers for the root model, so every model of a unit shares the root's cached
		// array.
		return getAllLoadedModels(getRootModel());
	}
	
	public Set<PrologLoadUnitModel> getAllLoadedModelsSet() {
		assert Utils.invariant(isInitialized());
		Set<PrologLoadUnitModel> tmp = iLoadedModelsSet;
		if (tmp != null) {
			return tmp;
		}
		return getAllLoadedModelsSetSlowPath();
	}

	/**
	 * Both the fast and slow paths end at the root's cached set.
	 */
	private Set<PrologLoadUnitModel> getAllLoadedModelsSetSlowPath() {
		/*
		 * The root model caches its own set; a non-root model caches the
		 * root model's set here.
		 */
		PrologLoadUnitModel root = getRootModel();
		Set<PrologLoadUnitModel> allModels = root.getAllLoadedModelsRoot();
		// The root stores its own set in getAllLoadedModelsRootSlowPath under the lock; only a
		// non-root model needs this unlocked write.
		if (root != this) {
			iLoadedModelsSet = allModels;
		}
		return allModels;
	}

	/**
	 * Only invoked on the root model.
	 */
	private Set<PrologLoadUnitModel> getAllLoadedModelsRoot() {
		assert Utils.invariant(isRootModel());
		Set<PrologLoadUnitModel> tmp = iLoadedModelsSet;
		if (tmp != null) {
			return tmp;
		}
		return getAllLoadedModelsRootSlowPath();
	}

	private Set<PrologLoadUnitModel> getAllLoadedModelsRootSlowPath() {
		/*
		 * Will need array anyway, so we create a set from the array.
		 * 
		 * The set is computed outside the lock; only the update of
		 * iLoadedModelsSet is synchronized.
		 */
		Set<PrologLoadUnitModel> allModelsSet = new LinkedHashSet<PrologLoadUnitModel>(Arrays.asList(getAllLoadedModels()));
		
		// sync and update
		synchronized (this) {
			Set<PrologLoadUnitModel> tmp = iLoadedModelsSet;
			if (tmp != null) {
				return tmp;
			}
			iLoadedModelsSet = allModelsSet;
			return allModelsSet;
		}
	}

	/**
	 * root must be initialized; when it is not and assertions are off, the cached array is ignored
	 * and the list is rebuilt.
	 */
	private PrologLoadUnitModel[] getAllLoadedModels(PrologLoadUnitModel root) {
		assert Utils.invariant(root.isInitialized());
		if (root.isInitialized()) {
			PrologLoadUnitModel[] tmp = root.iAllLoadedModelsArray;
			if (tmp != null) {
				return tmp;
			}
		} else {
			assert Utils.tellme();
		}
		return getAllLoadedModelsSlowPath(root);
	}

	/**
	 * Iterating the root fills root.iAllLoadedModelsArray on first use. The caller receives a
	 * fresh copy, and later calls hit the cache.
	 */
	private PrologLoadUnitModel[] getAllLoadedModelsSlowPath(PrologLoadUnitModel root) {
		ArrayList<PrologLoadUnitModel> loaded = new ArrayList<PrologLoadUnitModel>();
		for (PrologLoadUnitModel model : this.getLoadedModelsIterable(root)) {
			loaded.add(model);
		}
		// An array of exact size is passed, so toArray fills it rather than allocating another.
		return loaded.toArray(new PrologLoadUnitModel[loaded.size()]);
	}

	/**
	 * @return transitive closure of models in this model (incl. nested models).
	 */
	private Iterator<PrologLoadUnitModel> getLoadedModelsIterator() {
		assert Utils.invariant(isInitialized());
		PrologLoadUnitModel[] tmp = iAllLoadedModelsArray;
		if (tmp == null) {
			return getLoadedModelsIteratorSlowPath();
		}
		// The iterator runs over the cached array itself, not a copy.
		return new ArrayIterator<PrologLoadUnitModel>(tmp);
	}

	/**
	 * Computes the loaded models and caches them in iAllLoadedModelsArray.
	 */
	private Iterator<PrologLoadUnitModel> getLoadedModelsIteratorSlowPath() {
		assert Utils.invariant(isInitialized());
		
		ArrayList<PrologLoadUnitModel> list = new ArrayList<PrologLoadUnitModel>();
							
		// Passes false, unlike getCurrentLoadedModelsIterable, which passes true for models not
		// yet initialized.
		LoadedModelsIterator iterator = new LoadedModelsIterator(this, false);
		while (iterator.hasNext()) {
			list.add(iterator.next());
		}
		PrologLoadUnitModel[] tmp = list.toArray(NO_MODELS);
		// Unsynchronized: racing threads may each store their own equal array, and the last write
		// stays.
		iAllLoadedModelsArray = tmp;
		return new ArrayIterator<PrologLoadUnitModel>(tmp);
	}
	
	/**
	 * This is for use when the model has not been initialized.
	 */
	private Iterator<PrologLoadUnitModel> getCurrentLoadedModelsIterable() {
		return new LoadedModelsIterator(this, true);		
	}

	/*
	 * Each call allocates a new instance.
	 */
	private Iterable<PrologLoadUnitModel> getLoadedModelsIterable(final PrologLoadUnitModel root) {
		assert Utils.invariant(isInitialized());
		return new Iterable<PrologLoadUnitModel>() {
			@Override
			public Iterator<PrologLoadUnitModel> iterator() {
				// Resolved each time a loop starts, so a cache filled between two loops is used by
				// the second.
				return root.getLoadedModelsIterator();
			}
		};
	}
	
	/*
	 * Each call allocates a new instance.
	 */
	private Iterable<PrologLoadUnitModel> getCurrentLoadedModelsIterable(final PrologLoadUnitModel root) {
		return new Iterable<PrologLoadUnitModel>() {
			@Override
			public Iterator<PrologLoadUnitModel> iterator() {
				// Never touches the cached array, so it also works before initialization.
				return root.getCurrentLoadedModelsIterable();
			}
		};
	}
	
}
