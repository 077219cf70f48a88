/*
 * Keeps an in-memory index of Prolog load units with three kinds of entries: rooted model
 * references per unit (split into self-contained and not), the parents each unit was seen loaded
 * under with one model reference per parent, and a two-way graph of load arcs from a unit to its
 * child units. indexModel records a model and then its sub-models recursively, diffing the model's
 * child list against the stored arcs; indexRemoveUnit drops all of a unit's entries and can leave
 * it marked as shadowed. merge folds another index into this one: it first removes the given
 * elements, then replays the other index's entries through indexModel. indexModel and unit removal
 * add the unit to touched, and fireIndexed turns that set into a PostIndexChangedEvent, clears it
 * and sends the event to listeners. getCachedModel and getCachedModels resolve the stored
 * references into models for readers.
 */
package se.melnenex.sicstus.indexer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.ListenerList;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.SubMonitor;

import se.melnenex.sicstus.core.IIndexChangedListener;
import se.melnenex.sicstus.core.IPrologElement;
import se.melnenex.sicstus.core.IPrologLoadUnitHandle;
import se.melnenex.sicstus.core.IPrologLoadUnitModelReference;
import se.melnenex.sicstus.core.IPrologModelParent;
import se.melnenex.sicstus.core.IndexChangedEvent;
import se.melnenex.sicstus.core.PrologModelManager;
import se.melnenex.sicstus.core.model.LoadContext;
import se.melnenex.sicstus.core.model.PrologLoadUnitModel;
import se.melnenex.sicstus.ide.plugin.DebugTracer;
import se.melnenex.sicstus.utils.Utils;

public class PrologIndex {
	/**
	 * Shared zero-length result, so empty answers from getLoadArcChildren and the child diff
	 * allocate nothing.
	 */
	private static final IPrologLoadUnitHandle[] NO_HANDLES = {};

	protected static final IModelIndexData[] NO_MODEL_INDEX_DATA = {};
	
	private static final PrologLoadUnitModel[] NO_MODELS = {};
	
	/**
	 * These flags are read only by merge. With the values shown, a unit of the new index is
	 * replayed when it was in removedElements or was touched in the new index. The pass that
	 * removes the new index's other units first is skipped.
	 */
	private static boolean MERGE_ALWAYS = false;	// merge every unit of the new index, whether removed or touched or not
	private static boolean MERGE_IF_TOUCHED = true;	// if touched, merge into existing index
	private static boolean MERGE_NO_REMOVE_ELEMENTS = true;	// do not remove the new index's units before merging
	
	private boolean conserveMemory = false;
	//The top map has keys that should be spread across the units of a project 
	//It contains PrologLoadUnitHandles -> (Maps of PrologModelParent->Models)
	private final Map<IPrologLoadUnitHandle, Map<IPrologModelParent, IPrologLoadUnitModelReference>> unitSeenParents;
	//Rooted self-contained models, by unit
	private final Map<IPrologLoadUnitHandle, IPrologLoadUnitModelReference> selfContainedRootedModels;
	//Rooted models that are not self-contained, by unit
	private final Map<IPrologLoadUnitHandle, IPrologLoadUnitModelReference> nonSelfContainedRootedModels;
	
	/**
	 * Units marked by shadow when removed with shadows=true. unshadow clears the mark when a
	 * non-redundant model is indexed for the unit or when the unit is removed without shadowing.
	 */
	final Set<IPrologLoadUnitHandle> shadowedUnits;

	//Units changed since the last indexed event
	public final Set<IPrologLoadUnitHandle> touched = new HashSet<IPrologLoadUnitHandle>();
	
	/**
	 * These arcs will be <i>parts</i> of the index.
	 **/
	private final Map<IPrologLoadUnitHandle, Set<IPrologLoadUnitHandle>> loadArcChildren;
	/**
	 * Reverse of loadArcChildren. addLoadArc and removeLoadArc update both maps together, so child
	 * is in children(p) exactly when p is in parents(child), as long as callers change the maps
	 * only through those methods.
	 */
	private final Map<IPrologLoadUnitHandle, Set<IPrologLoadUnitHandle>> loadArcParents;
	
	/**
	 * IDENTITY mode compares listeners with ==, so adding the same listener object twice keeps a
	 * single entry.
	 */
	private final ListenerList indexChangedListeners = new ListenerList(ListenerList.IDENTITY);

	/**
	 * Set by fireIndexed and read by getLastPostIndexedEvent, both under the monitor of this
	 * index.
	 */
	private PostIndexChangedEvent lastPostIndexedEvent;
	
	/**
	 * Tracer that dumpIndex writes through.
	 */
	static final DebugTracer DEBUG = new DebugTracer();

	public PrologIndex() {
		this.unitSeenParents = new HashMap<IPrologLoadUnitHandle, Map<IPrologModelParent,IPrologLoadUnitModelReference>>();
		this.selfContainedRootedModels = new HashMap<IPrologLoadUnitHandle, IPrologLoadUnitModelReference>();
		this.nonSelfContainedRootedModels = new HashMap<IPrologLoadUnitHandle, IPrologLoadUnitModelReference>();
		this.shadowedUnits = new HashSet<IPrologLoadUnitHandle>();
		this.loadArcChildren = new HashMap<IPrologLoadUnitHandle, Set<IPrologLoadUnitHandle>>();
		this.loadArcParents = new HashMap<IPrologLoadUnitHandle, Set<IPrologLoadUnitHandle>>();
	}
	
	/**
	 * The order matters. touch comes first because shadow and unshadow assert that the unit is
	 * already touched. Every current child is passed as removed with no new children, so
	 * updateChildren strips the seen parents those children had under this unit. removeLoadArcsFor
	 * then also drops arcs where this unit is the child, which updateChildren does not touch.
	 */
	private void indexRemoveUnit(IPrologLoadUnitHandle unit, boolean shadows) {
		this.touch(unit);
		getSelfContainedRootedModels().remove(unit);
		getNonSelfContainedRootedModels().remove(unit);
		final IPrologLoadUnitHandle[] oldChildren = this.getLoadArcChildren(unit);
		IPrologLoadUnitHandle[] removedChildren = (oldChildren != null) ? oldChildren : NO_HANDLES;
		IPrologLoadUnitHandle[] newChildren = NO_HANDLES;
		IPrologLoadUnitHandle[] addedChildren = NO_HANDLES;
		updateChildren(unit, newChildren, addedChildren, removedChildren);
		getUnitSeenParents().remove(unit);
		this.removeLoadArcsFor(unit);
		// shadows=true keeps the unit known to exist with no model data; false also clears any
		// earlier shadow mark.
		if ( shadows ) {
			assert ! this.hasSeenParents(unit) || Utils.tellme() : unit;
			shadow(unit);
		} else {
			unshadow(unit);
		}
		assert Utils.invariant(! contains(unit, false));
	}
	/**
	 * Returns true if this unit exists in the index.
	 * 
	 * A unit exists in the index if it has a rooted model, seen parents or load arcs from it. 
	 * If <code>includeShadows</code> is true, a shadowed unit also counts; see {@link #shadow(IPrologLoadUnitHandle)}.
	 **/
	private boolean contains(IPrologLoadUnitHandle unit, boolean includeShadows) {
		// Checks run from cheapest evidence of model data to load arcs. Any key in loadArcChildren
		// counts, even when its set is empty.
		synchronized (this) {
			if ( getSelfContainedRootedModels().containsKey(unit) )
				return true;
			if ( getNonSelfContainedRootedModels().containsKey(unit) )
				return true;
			boolean hasSeenParents = getUnitSeenParents().containsKey(unit);
			if ( hasSeenParents )
				return true;
			Set<IPrologLoadUnitHandle> set = getLoadArcChildren().get(unit);
			if (set != null) {
				// load arcs means no models
				assert Utils.tellme() : unit; 
				assert getLoadArcChildren(unit) == null || getLoadArcChildren(unit).length <= 0 || Utils.tellme() : unit; 
				assert getLoadArcChildren(unit) != null && getLoadArcChildren(unit).length > 0 || Utils.tellme() : unit; 
				return true;
			}
		}
		// A shadowed unit has no entries in the maps above, so it is found only when the caller
		// asks for shadows.
		if ( includeShadows ) {
			if ( shadows(unit) )
				return true;
			assert Utils.tellme() : unit;
		}
		return false;
	}
	
	/**
	 * A shadowed unit is one that is known to exist but has no model-based information in the index.
	 * A shadowed unit should not have any seen parents.
	 * 
	 * @see #shadow(IPrologLoadUnitHandle)
	 * @see #unshadow(IPrologLoadUnitHandle)
	 * @see #shadows(IPrologLoadUnitHandle)
	 */
	private void shadow(IPrologLoadUnitHandle unit) {
		// Precondition: the caller must already have touched the unit, so that the change is
		// reported by the next fireIndexed.
		assert unit != null;
		assert touched.contains(unit);
		this.shadowedUnits.add(unit);
	}

	/**
	 * @return true if this unit was shadowed
	 */
	private boolean unshadow(IPrologLoadUnitHandle unit) {
		assert unit != null;
		assert touched.contains(unit);
		return this.shadowedUnits.remove(unit);
	}
	/**
	 * @return true if the unit is shadowed, i.e., known to exist in the index but without any model-based info.
	 * 
	 * @see #getCachedModels(IPrologLoadUnitHandle)
	 */
	public boolean shadows(IPrologLoadUnitHandle unit) {
		assert unit != null;
		return this.shadowedUnits.contains(unit);
	}
	/**
	 * Elements that are not load unit handles are ignored; only whole units are removed from the
	 * index.
	 */
	public void indexRemoveElement(IPrologElement element, boolean shadows) {
		assert element != null;
		if ( element instanceof IPrologLoadUnitHandle ) {
			IPrologLoadUnitHandle unit = (IPrologLoadUnitHandle)(element);
			indexRemoveUnit(unit, shadows);
		}
	}

	/**
	 * Removing this way also clears any shadow mark on the unit.
	 */
	public void indexRemoveElement(IPrologElement element) {
		indexRemoveElement(element, false);
	}

	/**
	 * For each removed child, drops every seen-parent entry whose parent belongs to unit, and
	 * removes the child's map once it is empty, so hasSeenParents and contains stop counting it.
	 * Example: child C seen under {P1 in unit U, P2 in unit V}; removing the arc U->C leaves C
	 * with {P2}. The arc graph is updated last.
	 */
	private void updateChildren(IPrologLoadUnitHandle unit,
			IPrologLoadUnitHandle[] children,
			IPrologLoadUnitHandle[] addedChildren,
			IPrologLoadUnitHandle[] removedChildren)
	{
		for (IPrologLoadUnitHandle removedChild : removedChildren) {
			final Map<IPrologModelParent, IPrologLoadUnitModelReference> removedChildSeenParents = getUnitSeenParents().get(removedChild);
			if ( removedChildSeenParents != null ) {
				final int nRemovedChildSeenParents = removedChildSeenParents.size();
				// Iterates over a copy of the keys because entries are removed from the same map
				// inside the loop, which would otherwise throw ConcurrentModificationException.
				for (IPrologModelParent removedChildParent : removedChildSeenParents.keySet().toArray(new IPrologModelParent[nRemovedChildSeenParents])) {
					IPrologLoadUnitHandle removedChildParentUnit = removedChildParent.getUnit();
					if ( unit.equals(removedChildParentUnit) ) {
						IPrologLoadUnitModelReference removedReference = removedChildSeenParents.remove(removedChildParent);
						assert removedReference != null;
					}
				}
				assert Utils.happens(removedChildSeenParents.size() < nRemovedChildSeenParents);
				if ( removedChildSeenParents.isEmpty() ) {
					getUnitSeenParents().remove(removedChild);
				}
			} else {
				assert Utils.noop();
			}
		}
		updateChildGraph(unit, children, addedChildren, removedChildren);
	}

	/**
	 * Removes the arcs to dropped children, then adds an arc to every current child. Arcs that
	 * already exist are unaffected because the sets ignore duplicates.
	 */
	private void updateChildGraph(IPrologLoadUnitHandle unit,
			IPrologLoadUnitHandle[] children,
			IPrologLoadUnitHandle[] addedChildren,
			IPrologLoadUnitHandle[] removedChildren)
	{
		removeLoadArcs(unit, removedChildren);
		addLoadArcs(unit, children);
	}

	private void removeLoadArcs(IPrologLoadUnitHandle unit,	IPrologLoadUnitHandle[] removedChildren) {
		for (IPrologLoadUnitHandle child : removedChildren) {
			removeLoadArc(unit, child);
		}
	}
	
	private void addLoadArcs(IPrologLoadUnitHandle unit, IPrologLoadUnitHandle[] addedChildren) {
		for (IPrologLoadUnitHandle child : addedChildren) {
			addLoadArc(unit, child);
		}
	}
	
	/**
	 * Changes both directions only when the arc is present; otherwise it does nothing. An emptied
	 * set stays in its map.
	 */
	private void removeLoadArc(IPrologLoadUnitHandle unit, IPrologLoadUnitHandle child) {
		Set<IPrologLoadUnitHandle> children = getLoadArcChildren().get(unit);
		if ( children != null && children.remove(child) ) {
			Set<IPrologLoadUnitHandle> parents = getLoadArcParents().get(child);
			assert parents != null;
			boolean removed = parents.remove(unit);
			assert removed;
		} else {
			assert getLoadArcParents().get(child) == null || ! getLoadArcParents().get(child).contains(unit);
		}
	}
	/**
	 * Clears outgoing arcs, then incoming arcs, then drops the unit's keys in both maps. Both
	 * loops walk array copies because removeLoadArc changes the sets. The sets of the units at the
	 * other end stay in the maps even when they become empty.
	 */
	private void removeLoadArcsFor(IPrologLoadUnitHandle unit) {
		Set<IPrologLoadUnitHandle> children = getLoadArcChildren().get(unit);
		Set<IPrologLoadUnitHandle> remainingChildren;
		if ( children != null ) {
			if ( ! children.isEmpty() ) {
				for (IPrologLoadUnitHandle child : children.toArray(new IPrologLoadUnitHandle[children.size()])) {
					removeLoadArc(unit, child);
				}
			}
			remainingChildren = getLoadArcChildren().remove(unit);
		} else {
			remainingChildren = null;
		}
		assert remainingChildren == null || remainingChildren.isEmpty();
		Set<IPrologLoadUnitHandle> parents = getLoadArcParents().get(unit);
		Set<IPrologLoadUnitHandle> remainingParents;
		if ( parents != null ) {
			if ( ! parents.isEmpty() ) {
				for (IPrologLoadUnitHandle parent : parents.toArray(new IPrologLoadUnitHandle[parents.size()])) {
					removeLoadArc(parent, unit);
				}
			}
			remainingParents = getLoadArcParents().remove(unit);
		} else {
			remainingParents = null;
		}
		assert remainingParents == null || remainingParents.isEmpty();
	}

	/**
	 * Creates the sets on first use; adding an arc that already exists changes nothing.
	 */
	private void addLoadArc(IPrologLoadUnitHandle unit, IPrologLoadUnitHandle child) {
		Set<IPrologLoadUnitHandle> children = getLoadArcChildren().get(unit);
		if ( children == null ) {
			children = new HashSet<IPrologLoadUnitHandle>(); 
			getLoadArcChildren().put(unit, children);
		}
		children.add(child);
		Set<IPrologLoadUnitHandle> parents = getLoadArcParents().get(child);
		if ( parents == null ) {
			parents = new HashSet<IPrologLoadUnitHandle>();
			getLoadArcParents().put(child, parents);
		}
		parents.add(unit);
	}

	/**
	 * Keeps the seen parents of a unit free of subsumption between entries. A new parent that an
	 * existing one subsumes is dropped. A new parent that subsumes an existing one replaces it.
	 * Otherwise the new parent is added. Example: with {A} stored, adding B where B.subsumes(A)
	 * leaves {B}; then adding C where B.subsumes(C) leaves {B} unchanged.
	 */
	private void addSeenParent(IPrologLoadUnitHandle unit, IPrologModelParent parent, IPrologLoadUnitModelReference modelReference) {
		// Idiom: the assert runs, and sets the flag to true, only when the JVM runs with
		// assertions enabled.
		boolean assertions = false; assert (assertions = true);
		assert parent != null;
		Map<IPrologModelParent, IPrologLoadUnitModelReference> seenParents = getUnitSeenParents().get(unit);
		if ( seenParents == null ) {
			seenParents = new HashMap<IPrologModelParent, IPrologLoadUnitModelReference>();
			getUnitSeenParents().put(unit, seenParents);
		}
		assert seenParents.isEmpty() || ! this.shadows(unit) || Utils.tellme() : unit + ": " + parent + " seen while shadowed";
		assert seenParents.isEmpty() || ! this.shadows(unit) : unit + ": " + parent + " seen while shadowed";
		boolean subsumed = false;
		IPrologModelParent subsumedKey = null;
		for (IPrologModelParent oldParent : seenParents.keySet()) {
			if (parent.subsumes(oldParent)) {
				assert subsumedKey == null : "multiple parents subsumed";
				subsumedKey = oldParent;
				// with assertions on, keep looking so that multiple subsumed parents are detected
				if ( assertions ) continue;
			} else if (oldParent.subsumes(parent)) {
				subsumed = true;
				assert ! oldParent.equals(parent) || Utils.tellme();
			} else if (oldParent.equals(parent)) {
				subsumed = true;
				assert false : "not reached";
			} else {
				continue;
			}
			// Reached after either subsumption case, or after finding a subsumed key while
			// assertions are off, so the scan stops at the first decisive parent.
			break;
		}
		if (subsumed) {
			assert Utils.noop();
		} else {
			if ( subsumedKey != null ) {
				seenParents.remove(subsumedKey);
				seenParents.put(parent, modelReference);
			} else {
				seenParents.put(parent, modelReference);
			}
		}
		if ( assertions ) {
			Map<IPrologModelParent,IPrologLoadUnitModelReference> seenParents1 = getUnitSeenParents().get(unit);
			if ( seenParents1 != null && ! seenParents1.isEmpty() ) {
				if ( this.shadows(unit) ) Utils.noop();
			}
		}
	}
	/**
	 * Wraps a live model as IModelIndexData. Sub-model views are built only when
	 * getSubModelsIndexData is called. Each getModelReference call asks PrologModelManager for a
	 * reference to the model.
	 */
	private IModelIndexData getModelIndexData(final PrologLoadUnitModel model) {
		assert model != null;
		return new IModelIndexData(){

			public IPrologLoadUnitHandle[] getChildUnits() {
				return model.getChildUnits();
			}

			public IPrologLoadUnitModelReference getModelReference() {
				return makeModelReference(model);
			}

			private IPrologLoadUnitModelReference makeModelReference(
					PrologLoadUnitModel model) {
				return PrologModelManager.getPrologModelManager().makeModelReference(model);
			}

			public IPrologModelParent getParent() {
				return model.getParent();
			}

			public IModelIndexData[] getSubModelsIndexData() {
				PrologLoadUnitModel[] subModels = model.getSubModels();
				if (subModels.length == 0)
					return NO_MODEL_INDEX_DATA;

				IModelIndexData[] subModelsData = new IModelIndexData[subModels.length];
				int i = 0;
				for (PrologLoadUnitModel subModel : subModels ) {
					subModelsData[i++] = getModelIndexData(subModel);
				}
				assert i == subModelsData.length;
				return subModelsData;
			}

			public IPrologLoadUnitHandle getUnit() {
				return model.getUnit();
			}

			// An included model is never reported as self-contained, whatever the model itself
			// says. In indexModel, a self-contained answer with a non-null parent would trip an
			// assert.
			public boolean isSelfContained() {
				return model.isIncluded() ? false : model.isSelfContained();
			}};
	}

	/**
	 * Entry point for a freshly built model; indexes it and all of its sub-models.
	 */
	public void indexModel(PrologLoadUnitModel model, IProgressMonitor pm) {
		indexModel(getModelIndexData(model), true, pm);
	}
	
	/**
	 * Progress uses 10 ticks: 1 after the unit's own entry, 1 after the child diff, and the rest
	 * split among sub-models. The parent and self-containment choose where the reference goes. A
	 * rooted self-contained model replaces the unit's self-contained entry. A rooted
	 * non-self-contained model is stored only if the unit has no seen parents; otherwise it is
	 * redundant, and arcs and shadow state stay untouched. A parented model removes the unit's
	 * non-self-contained rooted entry and is added as a seen parent.
	 */
	private void indexModel(IModelIndexData modelIndexData, boolean indexSubModels, IProgressMonitor pm) {
		assert modelIndexData != null;
		SubMonitor sm = SubMonitor.convert(pm, 10);

		final IPrologLoadUnitHandle unit = modelIndexData.getUnit();
		
		final IPrologModelParent modelParent = modelIndexData.getParent();
		final boolean isSelfContained = modelIndexData.isSelfContained();
		final IPrologLoadUnitModelReference modelReference = modelIndexData.getModelReference();

		// record the unit for the next indexed event
		touch(unit);
		
		boolean assertions = false; assert (assertions = true);
		if ( assertions ) {
			Map<IPrologModelParent,IPrologLoadUnitModelReference> seenParents = getUnitSeenParents().get(unit);
			if ( seenParents != null && ! seenParents.isEmpty() ) {
				if ( this.shadows(unit) ) Utils.noop();
			}
		}
		boolean redundantModel = false;
		IPrologLoadUnitModelReference oldNonSelfContainedRootedModelReference;
		IPrologLoadUnitModelReference oldSelfContainedRootedModelReference;
		if (modelParent == null) {
			if (isSelfContained) {
				getSelfContainedRootedModels().put(unit, modelReference);
			} else {
				// Once a unit has been seen under a parent, those parented models take precedence,
				// so a non-self-contained rooted model for it is not recorded.
				if (!hasSeenParents(unit)) {
					getNonSelfContainedRootedModels().put(unit, modelReference);
				} else {
					redundantModel = true;
					assert Utils.invariant(! shadows(unit)) : unit + ", " + modelReference;
				}
			}
		} else {
			assert ! isSelfContained : unit;
			// A unit seen under a parent loses its non-self-contained rooted entry. Its
			// self-contained entry is kept and is read here only for the assert.
			oldNonSelfContainedRootedModelReference = getNonSelfContainedRootedModels().remove(unit);
			oldSelfContainedRootedModelReference = getSelfContainedRootedModels().get(unit);
			assert oldNonSelfContainedRootedModelReference == null || Utils.noop();
			assert oldSelfContainedRootedModelReference == null || Utils.noop();
			addSeenParent(unit, modelParent, modelReference);
			assert ! redundantModel;
		}		
		// Indexing real model data ends any shadowed state of the unit.
		if ( ! redundantModel ) {
			this.unshadow(unit);
			assert ! shadows(unit);
		} else {
			assert Utils.invariant(! shadows(unit));
		}
		assert Utils.invariant(! hasSeenParents(unit) || ! shadows(unit)) : unit;

		sm.worked(1);

		if ( redundantModel ) {
			assert Utils.noop();
		} else {
			// we need a\b and b\a...
			final IPrologLoadUnitHandle[] newChildren = modelIndexData.getChildUnits();
			final IPrologLoadUnitHandle[] addedChildren;
			final IPrologLoadUnitHandle[] removedChildren;
			// Diffs the stored children against the model's children. Example: old {A, B} and new
			// {B, C} give removed {A} and added {C}. A loses its seen parents under this unit, and
			// arcs end up as {B, C}.
			final IPrologLoadUnitHandle[] oldChildren = getLoadArcChildren(unit);
			if ( oldChildren != null ) {
				Set<IPrologLoadUnitHandle> oldSet = new HashSet<IPrologLoadUnitHandle>(Arrays.asList(oldChildren));
				Set<IPrologLoadUnitHandle> newSet = new HashSet<IPrologLoadUnitHandle>(Arrays.asList(newChildren));
				List<IPrologLoadUnitHandle> removed = null;
				List<IPrologLoadUnitHandle> added = null;
				for (IPrologLoadUnitHandle oldChild : oldChildren) {
					if ( ! newSet.contains(oldChild) ) {
						if ( removed == null ) {
							removed = new ArrayList<IPrologLoadUnitHandle>(oldChildren.length); 
						}
						removed.add(oldChild);
					}
				}
				for (IPrologLoadUnitHandle newChild : newChildren) {
					if ( ! oldSet.contains(newChild) ) {
						if ( added == null ) {
							added = new ArrayList<IPrologLoadUnitHandle>(newChildren.length); 
						}
						added.add(newChild);
					}
				}
				if ( added != null ) {
					addedChildren = added.toArray(new IPrologLoadUnitHandle[added.size()]);
				} else {
					addedChildren = NO_HANDLES;
				}
				if ( removed != null ) {
					removedChildren = removed.toArray(new IPrologLoadUnitHandle[removed.size()]);
				} else {
					removedChildren = NO_HANDLES;
				}
			} else {
				addedChildren = newChildren;
				removedChildren = NO_HANDLES;
			}
			// Receives the full new child list, so every current child gets an arc, while only the
			// removed ones lose arcs and seen parents.
			updateChildren(unit, newChildren, addedChildren, removedChildren);
			sm.worked(1);
		}
		// Each sub-model is indexed recursively with its own parent, which lands it in the
		// seen-parent map of its unit.
		if ( indexSubModels ) {
			IModelIndexData[] subModelsArray = modelIndexData.getSubModelsIndexData();
			// Splits the ticks left among the sub-models, giving one child monitor per sub-model.
			sm.setWorkRemaining(subModelsArray.length);
			for (IModelIndexData subModel : subModelsArray) {
				indexModel(subModel, true, sm.newChild(1));
			}
		} else {
			sm.setWorkRemaining(0);
		}
	}

	/**
	 * Adds <code>unit</code> to {@link #touched}.
	 * @return true if the unit was not already touched
	 */
	private boolean touch(IPrologLoadUnitHandle unit) {
		return touched.add(unit);
	}

	/**
	 * A map that exists but is empty counts as no seen parents.
	 */
	private boolean hasSeenParents(IPrologLoadUnitHandle unit) {
		Map<IPrologModelParent, IPrologLoadUnitModelReference> seen = getUnitSeenParents().get(unit);
		if (seen  != null) {
			if (! seen.isEmpty()) {
				return true;
			}
			assert Utils.tellme() : unit;
		}
		return false;
	}

	/**
	 * Returns null when the unit was never seen under a parent, and a fresh array of the parents
	 * otherwise.
	 */
	public IPrologModelParent[] getUnitSeenParents(IPrologLoadUnitHandle unit) {
		Map<IPrologModelParent, IPrologLoadUnitModelReference> seenParents = getUnitSeenParents().get(unit);
		if (seenParents == null) {
			return null;
		}
		return seenParents.keySet().toArray(new IPrologModelParent[seenParents.keySet().size()]);
	}

	/**
	 * Writes the load graph, the seen parents and the non-self-contained rooted units through
	 * DEBUG, with each ENTER paired with an EXIT. Self-contained rooted models are not listed.
	 */
	public void dumpIndex() {
		DEBUG.ENTER("Dumping index");
		DEBUG.ENTER("Dumping load graph (" + getLoadArcChildren().size() + " nodes)");
		for (Map.Entry<IPrologLoadUnitHandle, Set<IPrologLoadUnitHandle>> entry : getLoadArcChildren().entrySet())
		{
			IPrologLoadUnitHandle p = entry.getKey();
			DEBUG.ENTER("Children of " + p);
			for (IPrologLoadUnitHandle c : entry.getValue()) {
				DEBUG.NESTING(c.toString());
			}
			DEBUG.EXIT("");
		}
		DEBUG.EXIT("Dumped load graph");
		DEBUG.ENTER("Dumping seen parents (for " + getUnitSeenParents().size() + " units)");
		for (Map.Entry<IPrologLoadUnitHandle, Map<IPrologModelParent, IPrologLoadUnitModelReference>> entry : getUnitSeenParents().entrySet()) {
			IPrologLoadUnitHandle unit = entry.getKey();
			DEBUG.ENTER("Seen parents of " + unit);
			if (entry.getValue().size() == 0) {
				DEBUG.NESTING("NONE");
			} else {
				for (Map.Entry<IPrologModelParent, IPrologLoadUnitModelReference> e : entry.getValue().entrySet()) {
					IPrologModelParent parent = e.getKey();
					// The reference may yield null, which the following check allows.
					PrologLoadUnitModel model = e.getValue().get();
					DEBUG.NESTING(unit + " with parent " + parent);
					assert model == null || parent.equals(model.getParent());
				}
			}
			DEBUG.EXIT("");
		}
		DEBUG.EXIT("Dumped seen parents (for " + getUnitSeenParents().size() + " units)");
		DEBUG.ENTER("Dumping rooted non-self-contained units (" + getNonSelfContainedRootedModels().size() + " units)");
		for (IPrologLoadUnitHandle unit : getNonSelfContainedRootedModels().keySet()) {
			DEBUG.NESTING(unit.toString());
		}
		DEBUG.EXIT("Dumped rooted non-self-contained units (" + getNonSelfContainedRootedModels().size() + " units)");
		DEBUG.EXIT("Dumped index");
	}

	public boolean isConserveMemory() {
		return conserveMemory;
	}

	/**
	 * This maps units to their individual seen parents and the models for them
	 */
	private Map<IPrologLoadUnitHandle, Map<IPrologModelParent, IPrologLoadUnitModelReference>> getUnitSeenParents() {
		return unitSeenParents;
	}

	/**
	 * Live map; callers that change it bypass touch and the shadow bookkeeping.
	 */
	public Map<IPrologLoadUnitHandle, IPrologLoadUnitModelReference> getSelfContainedRootedModels() {
		return selfContainedRootedModels;
	}

	public Map<IPrologLoadUnitHandle, IPrologLoadUnitModelReference> getNonSelfContainedRootedModels() {
		return nonSelfContainedRootedModels;
	}
	
	/**
	 * Live map; editing it directly skips the matching update of loadArcParents.
	 */
	public Map<IPrologLoadUnitHandle, Set<IPrologLoadUnitHandle>> getLoadArcChildren() {
		return loadArcChildren;
	}

	/**
	 * Never returns null: NO_HANDLES when the unit has no children, otherwise a fresh array that
	 * callers may keep while the set changes.
	 */
	public IPrologLoadUnitHandle[] getLoadArcChildren(IPrologLoadUnitHandle unit) {
		Set<IPrologLoadUnitHandle> childSet = getLoadArcChildren().get(unit);
		if ( childSet == null || childSet.isEmpty() ) {
			return NO_HANDLES;
		} else {
			return childSet.toArray(new IPrologLoadUnitHandle[childSet.size()]);
		}
	}

	public Map<IPrologLoadUnitHandle, Set<IPrologLoadUnitHandle>> getLoadArcParents() {
		return loadArcParents;
	}

	/**
	 * First removes each given element from this index, so stale arcs and seen parents of those
	 * units are gone. Then it replays the new index's self-contained rooted, non-self-contained
	 * rooted and seen-parent entries through indexModel, building each view from the new index's
	 * own maps. It ends by firing POST_MERGE. Units changed here stay in touched until fireIndexed
	 * runs.
	 */
	public void merge(PrologIndex newIndex, IPrologElement[] removedElements) {
		boolean assertions = false; assert (assertions = true);
		assert newIndex != null;
		assert removedElements != null;
		// A set of Object so that the handle-keyed loops below can test membership directly.
		Set<Object> removedElementsSet = new HashSet<Object>(Arrays.asList(removedElements));
		// This block runs only with assertions enabled and only compares the two sets; it changes
		// no state.
		if ( assertions ) {
			if ( removedElementsSet.containsAll(newIndex.touched) && newIndex.touched.containsAll(removedElementsSet) ) {
				assert Utils.happens();
			} else if ( newIndex.touched.containsAll(removedElementsSet) ) {
				Set<IPrologElement> tmp = new HashSet<IPrologElement>(newIndex.touched);
				tmp.removeAll(removedElementsSet);
				assert Utils.expect(tmp.size() != 0);
			} else {
				assert Utils.tellme() : 
					"removedElements: " + Arrays.toString(removedElements) + "\n" +
					"Touched: " + newIndex.touched;
				assert ! removedElementsSet.containsAll(newIndex.touched) || Utils.tellme();
				assert removedElementsSet.containsAll(newIndex.touched) || Utils.tellme();
			}
		}
		for (IPrologElement e : removedElements) {
			indexRemoveElement(e);
		}
		// Skipped with MERGE_NO_REMOVE_ELEMENTS true, so units of the new index that were not in
		// removedElements keep their old entries here and have the replayed data added on top.
		if ( ! MERGE_NO_REMOVE_ELEMENTS ) {
			// clear old structures...
			
			// remove the units of the new index that were not removed above
			for (Map.Entry<IPrologLoadUnitHandle,IPrologLoadUnitModelReference> entry : newIndex.selfContainedRootedModels.entrySet()) {
				IPrologLoadUnitHandle u = entry.getKey();
				if ( ! removedElementsSet.contains(u) ) {
					indexRemoveElement(u);
				} else {
					assert Utils.noop(); // cleared previously
				}
			}
			
			for (Map.Entry<IPrologLoadUnitHandle,IPrologLoadUnitModelReference> entry : newIndex.nonSelfContainedRootedModels.entrySet()) {
				IPrologLoadUnitHandle u = entry.getKey();
				if ( removedElementsSet.contains(u) ) {
					assert Utils.noop(); // cleared above
				} else {
					indexRemoveElement(u);
				}
			}

			for (Map.Entry<IPrologLoadUnitHandle, Map<IPrologModelParent, IPrologLoadUnitModelReference>> entry : 
				 newIndex.unitSeenParents.entrySet()) {
				IPrologLoadUnitHandle u = entry.getKey();
				if ( removedElementsSet.contains(u) ) {
					assert Utils.noop(); // cleared above
				} else {
					indexRemoveElement(u);
				}
			}
		}

		boolean indexSubModels = true;
		
		// Merging reports no progress, so every indexModel call gets a monitor that ignores its
		// work.
		IProgressMonitor nullProgressMonitor = new NullProgressMonitor();
		for (Map.Entry<IPrologLoadUnitHandle,IPrologLoadUnitModelReference> entry : newIndex.selfContainedRootedModels.entrySet()) {
			IPrologLoadUnitHandle u = entry.getKey();
			assert entry.getValue() != null;
			// The decision for each unit: u in removedElements means it must be replayed;
			// otherwise it is replayed if the new index touched it, since MERGE_IF_TOUCHED is
			// true; otherwise this index keeps its own data for u.
			boolean merge = MERGE_ALWAYS;
			if ( ! merge ) {
				if ( removedElementsSet.contains(u) ) {
					merge = true; // must merge...
				} else { 
					assert Utils.noop();// (should have been) cleared above
				}
			}
			if ( ! merge ) {
				if ( newIndex.touched.contains(u) ) {
					merge |= MERGE_IF_TOUCHED;
				} else {
					assert Utils.noop();
				}
			}
			if ( merge ) {
				if ( assertions && ! removedElementsSet.contains(u) && newIndex.touched.contains(u) ) {
					newIndex.contains(u, false);
					newIndex.getCachedModels(u);
					
					PrologLoadUnitModel[] indexCachedModels = getCachedModels(u);
					if ( contains(u, false) ) {
						if ( indexCachedModels.length == 0 ) {
							assert Utils.noop();
						} else {
							assert Utils.noop();
						}
					} else if ( shadows(u) ) {
						assert Utils.tellme();
					}
				}
				IPrologLoadUnitModelReference mr = entry.getValue();
				// The view is self-contained with no parent, matching how the new index stored it,
				// and it takes sub-models from the new index.
				IModelIndexData modelIndexData = getModelIndexData(u, mr, true, null, newIndex);
				indexModel(modelIndexData, indexSubModels, nullProgressMonitor);
			}
		}
		for (Map.Entry<IPrologLoadUnitHandle,IPrologLoadUnitModelReference> entry : newIndex.nonSelfContainedRootedModels.entrySet()) {
			IPrologLoadUnitHandle u = entry.getKey();
			assert entry.getValue() != null;
			boolean merge = MERGE_ALWAYS;
			if ( ! merge ) {
				if ( removedElementsSet.contains(u) ) {
					merge = true; // must merge...
				}
			}
			if ( ! merge ) {
				if ( newIndex.touched.contains(u) ) {
					merge |= MERGE_IF_TOUCHED;
				} else {
					assert Utils.noop();
				}
			}
			if ( merge ) {
				if ( assertions && ! removedElementsSet.contains(u) && newIndex.touched.contains(u) ) {
					newIndex.contains(u, false);
					newIndex.getCachedModels(u);

					PrologLoadUnitModel[] indexCachedModels = getCachedModels(u);
					if ( contains(u, false) ) {
						if ( indexCachedModels.length == 0 ) {
							assert Utils.noop();
						} else {
							assert Utils.noop();
						}
					} else if ( shadows(u) ) {
						assert Utils.noop();
					} else {
						assert Utils.noop();
					}
				}
				IPrologLoadUnitModelReference mr = entry.getValue();
				IModelIndexData modelIndexData = getModelIndexData(u, mr, false, null, newIndex);
				indexModel(modelIndexData, indexSubModels, nullProgressMonitor);
			}
		}
		// Each (parent, reference) pair of a unit is replayed separately as a parented model. Each
		// replay also recurses into the sub-models the new index recorded under that parent.
		for (Map.Entry<IPrologLoadUnitHandle, Map<IPrologModelParent, IPrologLoadUnitModelReference>> entry : newIndex.unitSeenParents.entrySet()) {
			IPrologLoadUnitHandle u = entry.getKey();
			assert entry.getValue() != null;
			boolean merge = MERGE_ALWAYS;
			if ( ! merge ) {
				if ( removedElementsSet.contains(u) ) { 
					merge = true; // must merge...
				}
			}
			if ( ! merge ) {
				if ( newIndex.touched.contains(u) ) {
					merge |= MERGE_IF_TOUCHED;
				} else {
					assert Utils.noop();
				}
			}
			if ( merge ) {
				if ( assertions && ! removedElementsSet.contains(u) && newIndex.touched.contains(u) ) {
					newIndex.contains(u, false);
					newIndex.getCachedModels(u);
					
					PrologLoadUnitModel[] indexCachedModels = getCachedModels(u);
					if ( contains(u, false) ) {
						if ( indexCachedModels.length == 0 ) {
							assert Utils.noop();
						} else {
							assert Utils.noop();
						}
					} else if ( shadows(u) ) {
						assert Utils.noop();
					} else {
						assert Utils.noop();
					}
				}
				Map<IPrologModelParent, IPrologLoadUnitModelReference> parentModelMap = entry.getValue();
				for (Map.Entry<IPrologModelParent, IPrologLoadUnitModelReference> parentEntry : parentModelMap.entrySet()) {
					IPrologModelParent parent = parentEntry.getKey();
					IPrologLoadUnitModelReference mr = parentEntry.getValue();
					assert parent != null;
					assert mr != null;
					IModelIndexData modelIndexData = getModelIndexData(u, mr, false, parent, newIndex);
					indexModel(modelIndexData, indexSubModels, nullProgressMonitor);
				}
			}
		}
		
		// Tells listeners the merge finished; fireIndexed is a separate call that reports the
		// touched units.
		IndexChangedEvent postMergeEvent = new IndexChangedEvent(IndexChangedEvent.IndexChangeType.POST_MERGE);
		fire(postMergeEvent);
	}

	/**
	 * Only used by {@link #merge(PrologIndex, IPrologElement[])}.
	 */
	protected IModelIndexData getModelIndexData(final IPrologLoadUnitHandle unit, final IPrologLoadUnitModelReference modelReference, final boolean isSelfContained, final IPrologModelParent parent, final PrologIndex newIndex) {
		// Precondition: a self-contained view has no parent.
		assert ! isSelfContained || parent == null;
		return new IModelIndexData() {

			public boolean isSelfContained() {
				return isSelfContained;
			}

			public IPrologLoadUnitHandle getUnit() {
				return unit;
			}

			public IModelIndexData[] getSubModelsIndexData() {
				IPrologLoadUnitHandle[] childUnitHandles = getChildUnits();
				if ( childUnitHandles.length == 0 )
					return NO_MODEL_INDEX_DATA;
				List<IModelIndexData> subModelsIndexData = new ArrayList<IModelIndexData>();
				for (IPrologLoadUnitHandle childUnit : childUnitHandles) {
					final Map<IPrologModelParent, IPrologLoadUnitModelReference> childUnitSeenParentsMap = newIndex
							.getUnitSeenParents().get(childUnit);
					if (childUnitSeenParentsMap != null) {
						boolean found = false;
						for (Map.Entry<IPrologModelParent, IPrologLoadUnitModelReference> e : 
							 childUnitSeenParentsMap.entrySet()) {
							IPrologModelParent childUnitParent = e.getKey();
							IPrologLoadUnitModelReference childUnitModelReference = e.getValue();
							IPrologLoadUnitHandle childUnitParentUnit = childUnitParent.getUnit();
							if ( unit.equals(childUnitParentUnit) ) {
								if ( parent == null ) {
									if ( childUnitParent.getParent() == null ) {
										found = true;
										subModelsIndexData.add(getModelIndexData(childUnit,
												childUnitModelReference, false, childUnitParent, newIndex));
										break;
									}
								} else if ( parent.equals(childUnitParent.getParent()) ) {
									found = true;
									subModelsIndexData.add(getModelIndexData(childUnit,
											childUnitModelReference, false, childUnitParent, newIndex));
									break;
								}
							}
						}
						assert found || Utils.happens();
					}
				}
				if (subModelsIndexData.isEmpty())
					return NO_MODEL_INDEX_DATA;
				return subModelsIndexData
						.toArray(new IModelIndexData[subModelsIndexData.size()]);
			}

			public IPrologModelParent getParent() {
				return parent;
			}

			public IPrologLoadUnitModelReference getModelReference() {
				return modelReference;
			}

			public IPrologLoadUnitHandle[] getChildUnits() {
				return newIndex.getLoadArcChildren(getUnit());
			}

		};
	}

	/**
	 * Calls each listener in turn on the caller's thread, iterating over the array returned by
	 * getListeners.
	 */
	private void fire(IndexChangedEvent indexChangedEvent) {
		for (Object listenerObject : this.indexChangedListeners.getListeners()) {
			IIndexChangedListener listener = (IIndexChangedListener) listenerObject;
			listener.indexChanged(indexChangedEvent);
		}
	}

	public void addIndexChangedListener(IIndexChangedListener listener) {
		this.indexChangedListeners.add(listener);
	}
	public void removeIndexChangedListener(IIndexChangedListener listener) {
		this.indexChangedListeners.remove(listener);
	}

	/**
	 * Counts units in the three maps, not models. A unit with seen parents may hold several
	 * models, hence the ">=" prefix. Example: 2 self-contained, 1 non-self-contained and 3 seen
	 * units give "... >= 6 models".
	 */
	@Override
	public String toString() {
		int nModels = 0;
		nModels += selfContainedRootedModels.size();
		nModels += nonSelfContainedRootedModels.size();
		nModels += unitSeenParents.size();
		return "<" + super.toString() + " " + (nModels == 0 ? "empty" : ((unitSeenParents.isEmpty() ? "": ">= ") + nModels + " models")) + ">";
	}

	/**
	 * Must not be called while holding this index's lock. The event is built, touched is cleared
	 * and the event is stored as the last one, all in one synchronized block. Listeners are then
	 * called outside the lock.
	 */
	public void fireIndexed() {
		assert ! Thread.holdsLock(this);
		final PostIndexChangedEvent postIndexedEvent;
		synchronized (this) {
			postIndexedEvent = makePostIndexChangedEvent(this.touched);
			this.touched.clear();
			this.setLastPostIndexedEvent(postIndexedEvent);
		}
		fire(postIndexedEvent);
	}

	/**
	 * Resolves one model under the lock. With no load context, it uses the heuristic over all
	 * cached models. With a context but no parent, it uses the rooted reference. With a parent, it
	 * uses the model seen under that exact parent. If that parent was not seen, it falls back to a
	 * rooted model that is self-contained and whose parent is not an include. Returns null when a
	 * reference yields no model.
	 */
	public PrologLoadUnitModel getCachedModel(IPrologLoadUnitHandle unit, LoadContext loadContext) {
		PrologLoadUnitModel m = null;
		final IPrologModelParent parent = loadContext != null ? loadContext.getParent() : null;
		synchronized (this) {
			if ( loadContext == null ) {
				m = getCachedModelHeuristic(unit);
			} else if ( parent == null ) {
				final IPrologLoadUnitModelReference mr = getRootedModelReference(unit);
				if ( mr != null ) {
					m = mr.get();
					if ( m != null ) {
						assert Utils.noop();
					} else {
						assert Utils.noop();
					}
				} else {
					assert Utils.noop();
				}
			} else {
				IPrologLoadUnitModelReference mr;
				mr = getNonRootedModelReference(unit, parent);
				if ( mr == null ) {
					mr = getRootedModelReference(unit);
					if ( mr != null ) {
						PrologLoadUnitModel rootedModel = mr.get();
						if ( rootedModel != null ) {
							// Since the parent has not been seen, the rooted model is the best we can do, but only if self-contained
							if ( rootedModel.isSelfContained() ) {
								if ( parent == null || ! parent.isInclude() ) {
									m = rootedModel;
								} else {
									assert Utils.noop();
								}
							} else {
								assert Utils.noop();
							}
						}
					}
				} else {
					m = mr.get();
					if ( m != null ) {
						assert Utils.noop();
					} else {
						assert Utils.noop();
					}
				}
			}
		}
		
		return m; 
	}

	/**
	 * A self-contained rooted reference takes precedence over a non-self-contained one for the
	 * same unit.
	 */
	private IPrologLoadUnitModelReference getRootedModelReference(IPrologLoadUnitHandle unit) {
		// try root models
		IPrologLoadUnitModelReference mr;
		mr = getSelfContainedRootedModels().get(unit);
		if ( mr == null ) {
			mr = getNonSelfContainedRootedModels().get(unit);
		}
		return mr;
	}

	/**
	 * Returns null both when the unit has no seen parents and when it was not seen under this
	 * parent.
	 */
	private IPrologLoadUnitModelReference getNonRootedModelReference(IPrologLoadUnitHandle unit, IPrologModelParent parent) {
		Map<IPrologModelParent, IPrologLoadUnitModelReference> seen = getUnitSeenParents().get(unit);
		if ( seen != null ) {
			IPrologLoadUnitModelReference mr = seen.get(parent);
			if ( mr == null ) {
				assert Utils.noop();
			} else {
				assert Utils.noop();
			}
			return mr;
		}
		assert Utils.happens();
		return null;
	}

	/**
	 * Collects the models of the seen parents, then the rooted model last, skipping references
	 * that yield null, and trims the array to what was found. Example: rooted R with seen {P1 ->
	 * m1, P2 -> null} sizes 3, fills [m1, R], i=2, copies to length 2. With no seen-parent map it
	 * returns just [R]; with nothing at all it returns the shared NO_MODELS.
	 */
	public PrologLoadUnitModel[] getCachedModels(IPrologLoadUnitHandle unit) {
		PrologLoadUnitModel[] models = null;
		synchronized(this) {
			IPrologLoadUnitModelReference rootedModelReference = getRootedModelReference(unit);
			PrologLoadUnitModel rootedModel = rootedModelReference != null ? rootedModelReference.get() : null;
			Map<IPrologModelParent, IPrologLoadUnitModelReference> seenParents = getUnitSeenParents().get(unit);
			int size = 0;
			if ( rootedModel != null ) {
				if ( seenParents == null ) {
					return new PrologLoadUnitModel[]{rootedModel};
				}
				size++;
			}
			if ( seenParents != null ) {
				size += seenParents.size();
			}
			if ( size == 0 ) {
				models = NO_MODELS;
			} else {
				models = new PrologLoadUnitModel[size];
				int i = 0;
				for (IPrologLoadUnitModelReference ref : seenParents.values()) {
					PrologLoadUnitModel m = ref.get();
					if ( m != null ) {
						models[i++] = m;
					}
				}
				if ( rootedModel != null ) {
					assert i >= 0 && i < size && models[i] == null;
					models[i++] = rootedModel;
				} else {
					assert i >= 0 && i <= size;
				}
				if ( i < size ) {
					models = Arrays.copyOf(models, i);
					size = i;
				}
				assert i == size;
			}
		}
		assert models != null;
		return models;
	}
	
	/**
	 * Sorts the fresh array in place through PrologModelManager when there is more than one model.
	 */
	private PrologLoadUnitModel[] getCachedModelsOrdered(IPrologLoadUnitHandle unit) {
		PrologLoadUnitModel[] models = getCachedModels(unit);
		if ( models.length > 0 && models.length > 1 )
			PrologModelManager.getPrologModelManager().sortModelsByParentDepth(models);
		return models;
	}

	/**
	 * Requires the lock, which getCachedModel holds. It defaults to the first model in
	 * parent-depth order. It then scans in that order, stops at the first rooted model, and
	 * otherwise takes the first model whose parent's first unit from getUnits is preferred by the
	 * manager.
	 */
	private PrologLoadUnitModel getCachedModelHeuristic(IPrologLoadUnitHandle unit) {
		assert Thread.holdsLock(this);
		PrologLoadUnitModel model;
		PrologLoadUnitModel bestModel;
		PrologLoadUnitModel[] cachedModels = getCachedModelsOrdered(unit);
		if ( cachedModels.length > 0 ) {
			bestModel = cachedModels[0];
			if ( cachedModels.length > 1 ) {
				// heuristic; prefer a model whose root parent unit is preferred
				PrologModelManager manager = PrologModelManager.getPrologModelManager();
				for (PrologLoadUnitModel m : cachedModels) {
					IPrologModelParent parent = m.getParent();
					if (parent == null) {
						// rooted model, terminate loop
						break;
					}
					IPrologLoadUnitHandle[] parentChain = parent.getUnits();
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
	 * Requires the lock. It hands the touched set, the live key sets and the seen-parent map to
	 * the event; fireIndexed clears touched right after this call.
	 */
	private PostIndexChangedEvent makePostIndexChangedEvent(Set<IPrologLoadUnitHandle> touchedUnits) {
		assert Thread.holdsLock(this);
		return new PostIndexChangedEvent(touchedUnits, getSelfContainedRootedModels().keySet(), getNonSelfContainedRootedModels().keySet(), getUnitSeenParents());
	}

	private void setLastPostIndexedEvent(PostIndexChangedEvent lastPostIndexedEvent) {
		assert Thread.holdsLock(this);
		this.lastPostIndexedEvent = lastPostIndexedEvent;
	}
	
	public PostIndexChangedEvent getLastPostIndexedEvent() {
		synchronized (this) {
			return lastPostIndexedEvent;
		}
	}

	/**
	 * What indexModel reads from a model. Two views are built in this class: one over a live
	 * PrologLoadUnitModel and one over another index's stored entries, so merge can replay an
	 * index without its models.
	 */
	interface IModelIndexData {
		IPrologLoadUnitHandle getUnit();

		IPrologModelParent getParent();

		boolean isSelfContained();

		IPrologLoadUnitModelReference getModelReference();

		IModelIndexData[] getSubModelsIndexData();

		IPrologLoadUnitHandle[] getChildUnits();
	}
}
