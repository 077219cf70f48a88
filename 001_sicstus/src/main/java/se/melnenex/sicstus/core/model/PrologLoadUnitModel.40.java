/*
 * Decides whether a Prolog predicate reference is unreachable or unreferenced in a tree of
 * load-unit models. It does this by computing two sets once, on the root model, and caching them
 * there. Queries from any model are forwarded to getRootModel(). The root gathers roots from
 * module exports, hooks, user-module predicates and directive callees, then traverses callees to
 * get the reachable set. It traverses again from every unreachable local predicate to find
 * references reached only from unreachable code. Both sets are read and published under
 * getBigLock() but computed outside it, and the queries expect a non-UI thread. Until the sets
 * exist, or when no sets can be computed, a reference is reported as not unreachable.
 */
package se.melnenex.sicstus.core.model;

import com.github.krukow.clj_lang.IPersistentList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.text.IRegion;
import org.eclipse.swt.widgets.Display;
import se.melnenex.sicstus.core.IPrologElement;
import se.melnenex.sicstus.core.IPrologLoadUnitHandle;
import se.melnenex.sicstus.core.ISourceCharsProvider;
import se.melnenex.sicstus.core.ITerm;
import se.melnenex.sicstus.preferences.PreferenceConstants;
import se.melnenex.sicstus.scanner.IQualifiedFunctorReference;
import se.melnenex.sicstus.scanner.Name;
import se.melnenex.sicstus.scanner.Term;
import se.melnenex.sicstus.utils.Pair;
import se.melnenex.sicstus.utils.Utils;

public final class PrologLoadUnitModel implements ISourceCharsProvider {
	/**
	 * When true, computeReachablePredsInfo prints the elapsed computation time in milliseconds to
	 * standard error.
	 */
	private static final boolean TIME_PROFILING_REACHABLE;
	/**
	 * References reachable from the roots. It is null until computed on the root model and is
	 * assigned only while still null. Read and written under getBigLock(), in the same locked step
	 * as iCalledOnlyFromUnreachablePredicates.
	 */
	private Set<IQualifiedFunctorReference> iReachablePredicatesReferences = null;
	/**
	 * References reached from unreachable local predicates, minus the reachable set, so it is
	 * disjoint from iReachablePredicatesReferences. It is published together with that field.
	 */
	private Set<IQualifiedFunctorReference> iCalledOnlyFromUnreachablePredicates = null;
	/**
	 * When true, isUnreachable and isUnused also require the reference to be unreachable in every
	 * loaded model that has a different root model.
	 */
	private final boolean iAgressiveReachability;

	/**
	 * A predicate's clauses may belong to several models; this returns the first one owned by this
	 * model, or null if it has none.
	 */
	private PrologModelClause getFirstClauseInThisModel(PrologModelPredicate pred) {
		for (PrologModelClause clause: pred.getClauses()) {
			if (clause.getModel()==this) {
				return clause;
			}
		}
		return null;
	}

	
	/**
	 * NULL-safe
	 */
	private IRegion getClauseCulpritRegion(PrologModelClause clause) {
		// Uses the region of the head's name when there is one. Heads such as the [] atom, a {}
		// name, '.'/2 or a compound named [] have no name region, so their whole region is used.
		// Any other head without a name region yields null after a failed expectation.
		IRegion culpritRegion = null;
		if (clause==null) return null;
		Term head = clause.getHead();
		if (head==null) return null;
		culpritRegion = head.getNameRegion();
		if ( culpritRegion == null ) {
			if ( head.isAtom(Name.EMPTY_LIST) ) {
				culpritRegion = head.getRegion();
				assert(Utils.expect(culpritRegion!=null));
			}
			else if ( Name.EMPTY_CURLY.equals(head.getName()) ) {
				culpritRegion = head.getRegion();
				assert(Utils.expect(culpritRegion!=null));
			}
			else if (head.isCompound(Name.FULL_STOP, 2)) {
				culpritRegion = head.getRegion();
				assert(Utils.expect(culpritRegion!=null));
			}
			else if (head.isCompound(Name.EMPTY_LIST)) {
				culpritRegion = head.getRegion();
				assert(Utils.expect(culpritRegion!=null));
			}
			else {
				assert(Utils.unexpected());
			}
		}
		return culpritRegion;
	}


	/**
	 * True if definitely unreachable.
	 * Returns false if reachable or if the reachability information is not yet known.
	 */
	public boolean isUnreachable(IQualifiedFunctorReference ref) {
		return isUnreachable(ref, iAgressiveReachability);
	}

	private boolean isUnreachable(IQualifiedFunctorReference ref,boolean checkLoadedModels) {
		assert(Utils.expect(Display.getCurrent()==null));
		// Only the root holds the cached sets, so a non-root model delegates to it.
		if (this!=getRootModel()) {
			return getRootModel().isUnreachable(ref);
		}
		// The root's cached answer is checked first without forcing a computation; if the answer
		// is unknown or the reference is reachable, the result is false and other models are never
		// consulted.
		boolean isUnreachable = isUnReachable1(ref, false);
		if (!isUnreachable) return false;
		if (!checkLoadedModels) return true;
		// Models sharing this root are already covered by the root's own sets. Every other loaded
		// model is asked with ensureReachablePredsInfo true, which may compute its sets, and any
		// model that finds ref reachable makes the answer false.
		for (PrologLoadUnitModel model: getLoadedModelsIterable(getRootModel())) {
			if (model.getRootModel()==getRootModel()) {
				assert Utils.noop();
				continue;
			}
			assert Utils.noop();
			if (!model.isUnReachable1(ref,true)) {
				return false;
			} else {
				assert Utils.noop();
			}
		}
		assert Utils.noop();
		return true;
	}
	private boolean isUnReachable1(IQualifiedFunctorReference ref,boolean ensureReachablePredsInfo) {
		if (this!=getRootModel()) {
			return getRootModel().isUnReachable1(ref,ensureReachablePredsInfo);
		}
		// With ensureReachablePredsInfo false, this only reads the cache and never computes.
		Set<IQualifiedFunctorReference> reachablePredicatesReferences = null;
		if (ensureReachablePredsInfo) {
			assert(Utils.expect(Display.getCurrent()==null));//this may take a lot of time
			// The field is read under the lock, but the computation runs outside it:
			// ensureReachablePredsInfo asserts the lock is not held, and computeReachablePredsInfo
			// takes each submodel's lock.
			synchronized (getBigLock()) {
				reachablePredicatesReferences = iReachablePredicatesReferences;
			}
			if (reachablePredicatesReferences ==null) {
				ensureReachablePredsInfo(null);
			}
		} else {
			assert Utils.noop();
		}
		synchronized (getBigLock()) {
			assert(this==getRootModel());
			// Re-read because this thread or a concurrent one may have published the sets since.
			// Null here means nothing was computed (e.g. the unit is not self-contained), which is
			// reported as not unreachable.
			reachablePredicatesReferences = iReachablePredicatesReferences;//may have changed
			if (reachablePredicatesReferences ==null) {
				return false;
			}
			if (reachablePredicatesReferences.contains(ref))
				return false;
			else
				return true;
		}
	}

	/**
	 * Uses the same loaded-model rule as the public isUnreachable, chosen by
	 * iAgressiveReachability.
	 */
	private boolean isUnused(IQualifiedFunctorReference ref) {
		if (isUnReferenced(ref,iAgressiveReachability)) {
			assert(Utils.expect(true));
			return true;
		} else {
			return false;
		}
	}
	/**
	 * True only when ref is unreachable and is also absent from
	 * iCalledOnlyFromUnreachablePredicates; a reference found only through unreachable predicates
	 * counts as unreachable but still referenced.
	 */
	private boolean isUnReferenced(IQualifiedFunctorReference ref,boolean checkLoadedModels) {
		if (this!=getRootModel()) {
			return getRootModel().isUnReferenced(ref,checkLoadedModels);
		}
		if (!isUnreachable(ref,checkLoadedModels)) {
			return false;
		}
		synchronized (getBigLock()) {
			assert(this==getRootModel());

			// isUnreachable returned true, so the reachable set is non-null, and both sets are
			// published together; a null here breaks that invariant, and false is returned.
			if (iCalledOnlyFromUnreachablePredicates ==null) {
				assert(Utils.invariant(false));
				return false;
			} else if (iCalledOnlyFromUnreachablePredicates.contains(ref)) {
				return false;
			} else {
				return true;
			}
		}
	}
	/**
	 * Makes sure the root has its sets and does nothing if they are already present. The caller
	 * must not hold the big lock, because the computation takes submodel locks.
	 */
	private void ensureReachablePredsInfo(IProgressMonitor monitor) {
		assert(!Thread.holdsLock(getBigLock()));
		PrologLoadUnitModel root = getRootModel();
		if (root!=this) {
			root.ensureReachablePredsInfo(monitor);
			return;
		}
		assert(this==getRootModel());
		Set<IQualifiedFunctorReference> reachablePredicatesReferences;
		synchronized (getBigLock()) {
			reachablePredicatesReferences = iReachablePredicatesReferences;
			assert(Utils.expect(iReachablePredicatesReferences == null || iCalledOnlyFromUnreachablePredicates != null)); // Either both set or none.
		}
		if (reachablePredicatesReferences==null) { // Needs to be computed and set. 
			ensureReachablePredsInfoSlowPath(monitor);
		}
	}
	/**
	 * Computes without holding the lock, then publishes both sets in one locked step only if no
	 * other thread published first. A losing result is discarded, and the assertions expect it to
	 * equal the winner. If the computation returns null nothing is stored, so the next call
	 * computes again.
	 */
	private void ensureReachablePredsInfoSlowPath(IProgressMonitor monitor) {
		assert(Utils.expect(getRootModel()==this));
		final SubMonitor sm = SubMonitor.convert(monitor,100);
		Pair<Set<IQualifiedFunctorReference>,Set<IQualifiedFunctorReference>> p = computeReachablePredsInfo(sm);
		if (p!=null) {
			Set<IQualifiedFunctorReference> reachablePredicatesReferences = p.getA();
			Set<IQualifiedFunctorReference> calledOnlyFromUnreachablePredicates = p.getB();
			assert(Utils.invariant(Collections.disjoint(reachablePredicatesReferences,calledOnlyFromUnreachablePredicates)));
			synchronized (getBigLock()) {
				assert(getRootModel()==this);
				if ( iReachablePredicatesReferences == null ) {
					iReachablePredicatesReferences = reachablePredicatesReferences;
					iCalledOnlyFromUnreachablePredicates = calledOnlyFromUnreachablePredicates;
				}
				else {
					// Some other thread won the race: the results should be equal
					assert(Utils.happens());
					assert(Utils.expect(iReachablePredicatesReferences.containsAll(reachablePredicatesReferences)));
					assert(Utils.expect(reachablePredicatesReferences.containsAll(iReachablePredicatesReferences)));
					assert(Utils.expect(iCalledOnlyFromUnreachablePredicates.containsAll(calledOnlyFromUnreachablePredicates)));
					assert(Utils.expect(calledOnlyFromUnreachablePredicates.containsAll(iCalledOnlyFromUnreachablePredicates)));
				}
			}// synchronized
		}
	}

	/**
	 * Returns the reachable set paired with the called-only-from-unreachable set, or null when the
	 * unit cannot be analysed. Progress is split 90 to the reachable pass (10 collecting roots, 90
	 * traversing) and 10 to the second pass.
	 */
	private Pair<Set<IQualifiedFunctorReference>,Set<IQualifiedFunctorReference>> computeReachablePredsInfo(SubMonitor monitor) {
		assert(Utils.expect(getRootModel()==this));
		final SubMonitor sm = SubMonitor.convert(monitor,100);
		long computeReachablePredsStartTime = System.nanoTime();
		// Gives up unless the unit is self-contained and its modules map holds exactly one module.
		if (!isSelfContained()) {
			return null;
		} 
		synchronized (getBigLock()) {
			if (getModulesMap().size()!=1) {
				assert(String.valueOf(this).contains("/defs.pl") || Utils.unexpected());
				return null;
			}
		}
		Set<IQualifiedFunctorReference> reachablePredicatesReferences;
		final SubMonitor sm1 = SubMonitor.convert(sm.newChild(90), 100);
		assert(!Thread.holdsLock(getBigLock()));

		assert(isInitialized());
		assert(Utils.invariant(getRootModel()==this));
		Set<IQualifiedFunctorReference> roots = collectRoots(new HashSet<IQualifiedFunctorReference>(),sm1.newChild(10));
		reachablePredicatesReferences = computeReachablePreds2(roots,new HashSet<IQualifiedFunctorReference>(),sm1.newChild(90));
		// Roots are added explicitly so that the reachable set always contains every root,
		// whatever the traversal returned.
		reachablePredicatesReferences.addAll(roots);

		assert(Utils.invariant(reachablePredicatesReferences==null || reachablePredicatesReferences.containsAll(roots)));
		if (reachablePredicatesReferences==null) {assert(Utils.unexpected());return null;}
		sm.setWorkRemaining(10);
		// Every local predicate of any submodel outside the reachable set seeds the second
		// traversal, which is given the reachable set as its second argument. Removing the
		// reachable set afterwards leaves only references reached from unreachable predicates.
		Set<IQualifiedFunctorReference> unreachableRoots = new HashSet<IQualifiedFunctorReference>();
		for (PrologLoadUnitModel subModel: getModels()) {
			synchronized (subModel.getBigLock()) {
				for (PrologModelPredicate localPred: subModel.getPredicateMap().values()) {
					IQualifiedFunctorReference predRef = localPred.getPredRef();
					assert(Utils.expect(localPred==subModel.getPredicateMap().get(predRef)));
					if (!reachablePredicatesReferences.contains(predRef)) {
						unreachableRoots.add(predRef);
					}
				}
			}
		}
		Set<IQualifiedFunctorReference> tmp = computeReachablePreds2(unreachableRoots,reachablePredicatesReferences,sm.newChild(10));
		tmp.removeAll(reachablePredicatesReferences);
		Set<IQualifiedFunctorReference> calledOnlyFromUnreachable = tmp;

		if (TIME_PROFILING_REACHABLE) {
			long computeReachablePredsEndTime = System.nanoTime();
			long totalTime = computeReachablePredsEndTime-computeReachablePredsStartTime;
			System.err.print("Computed reachable preds "+(totalTime/1000000)+"ms total, for "+this+"\n");//System.err intended
		}

		assert(reachablePredicatesReferences!=null);
		assert(calledOnlyFromUnreachable!=null);
		Pair<Set<IQualifiedFunctorReference>, Set<IQualifiedFunctorReference>> p = new Pair<Set<IQualifiedFunctorReference>, Set<IQualifiedFunctorReference>>(reachablePredicatesReferences,calledOnlyFromUnreachable);            
		return p;
	}

	/**
	 * Fills rootSet with exported predicates of the defined modules, development-system hook
	 * roots, every user-module predicate and the references found in selected directives. Each new
	 * reference is followed through its resolution chain. Returns the same set it was given.
	 */
	private Set<IQualifiedFunctorReference> collectRoots (Set<IQualifiedFunctorReference> rootSet,IProgressMonitor monitor_) {
		assert(Utils.expect(getRootModel()==this));
		final SubMonitor sm = SubMonitor.convert(monitor_,100);
		final IPreferenceStore preferenceStore = getPreferenceStore();
		final boolean processPublicRoots = preferenceStore.getBoolean(PreferenceConstants.P_PUBLIC_REACHABLE);
		final boolean processMultifileRoots = preferenceStore.getBoolean(PreferenceConstants.P_MULTIFILE_REACHABLE);
		// Constant true, so callee options come from getCalleesOptions(true) and new references
		// are followed through their resolution chains.
		final boolean addBothUnresolvedAndResolved = true;
		final EnumSet<PrologModelTextElement.CalleesOption> getCalleesOptions = 
				addBothUnresolvedAndResolved?
						getCalleesOptions(addBothUnresolvedAndResolved):
						EnumSet.of(PrologModelTextElement.CalleesOption.RESOLVE_REFERENCES);

		for (IModuleInfo m:getDefinedModules()) {
			Collections.addAll(rootSet,m.getExports());
		}
		addDevSysHooksRoots(rootSet);
		Map<IQualifiedFunctorReference,IPersistentList<Pair<ITerm,IPrologLoadUnitHandle>>> directivesReachable = new HashMap<IQualifiedFunctorReference,IPersistentList<Pair<ITerm,IPrologLoadUnitHandle>>>();
		Map<IQualifiedFunctorReference,IPersistentList<Pair<ITerm,IPrologLoadUnitHandle>>> references = new HashMap<IQualifiedFunctorReference,IPersistentList<Pair<ITerm,IPrologLoadUnitHandle>>>();
		PrologLoadUnitModel[] subModels = getModels();
		SubMonitor loopSM = sm.newChild(1).setWorkRemaining(subModels.length);
		for (PrologLoadUnitModel subModel: subModels) {
			assert(Utils.invariant(subModel.getRootModel()==getRootModel()));
			// The two maps are reused per submodel and cleared here, so each submodel's directive
			// callees are merged into rootSet on their own.
			directivesReachable.clear();
			references.clear();
			{
				synchronized (subModel.getBigLock()) {
					for (PrologModelPredicate localPred: subModel.getPredicateMap().values()) {
						// Every predicate in the user module is treated as a root.
						if (Name.USER.equals(localPred.getModule())) {//if calls to user change then we might have spurious warnings ('unreachable') for a while
							rootSet.add(localPred.getPredRef());
						}
					}
				}
			}
			PrologModelDirective[] subModelDirectives = subModel.getDirectives();
			SubMonitor dirSM = loopSM.newChild(1).setWorkRemaining(subModelDirectives.length);
			for (PrologModelDirective directive: subModelDirectives) {
				// Generic, conditional and set_prolog_flag directives always contribute their
				// callees; public and multifile directives contribute only when the matching
				// preference is enabled. Other directives and facts add nothing.
				if ( (directive instanceof PrologModelGenericDirective)
						||(directive instanceof PrologModelConditionalDirective)
						||(directive instanceof AbstractSetPrologFlagDirective) 
						||(processPublicRoots&&(directive instanceof PrologModelPublicDirective )) 
						||(processMultifileRoots&&(directive instanceof PrologModelMultifileDirective ))
				) {
					Map<IPrologElement, IPersistentList<Pair<ITerm, IPrologLoadUnitHandle>>> others = null; //ignore
					directive.getCallees(dirSM.newChild(1),directivesReachable, others, references,null,null,getCalleesOptions);
				} else {
					assert(Utils.noop());//other, fact
				}
			} // foreach directive
			if (!addBothUnresolvedAndResolved) {
				rootSet.addAll(directivesReachable.keySet());
				rootSet.addAll( references.keySet());
			} else {
				for (Map<IQualifiedFunctorReference, IPersistentList<Pair<ITerm, IPrologLoadUnitHandle>>> map: 
					Utils.iterable(directivesReachable,references)) {
					// continue, not break, so the references map is still scanned when the
					// directives map is empty.
					if (map.isEmpty()) continue;//NOT break;

					l2:for (IQualifiedFunctorReference ref: map.keySet()) {
						// Only newly added references have their chain followed; a reference
						// already in rootSet was followed when it was first added.
						if (rootSet.add(ref)) {
							if (addBothUnresolvedAndResolved) {
								final boolean foo = true;//support chains
								if (!foo) {
									IQualifiedFunctorReference resolvedRef = resolveReferenceResolve(ref,null);//null arg : no defaultModule here
									assert false : "This legacy code is not tested, just adapted from computeReachablePreds2()";
									if (resolvedRef!=null) {
										if (rootSet.add(resolvedRef)) {
											assert Utils.noop();
										}
									}
								} else {
									// follow the chain of resolutions until it leads back to ref or to an already known root
									for (IQualifiedFunctorReference intermediateRef=ref;;) {
										// Each step resolves the previous result, passing ref as
										// the second argument. The walk stops when the result is
										// ref itself or a reference already in rootSet, which also
										// ends cycles. For example, if a resolves to b and b
										// resolves back to a, then b is added and the walk stops
										// at a.
										intermediateRef = resolveReferenceResolve(intermediateRef,ref);
										if (intermediateRef==ref) {
											continue l2;
										}
										if (rootSet.add(intermediateRef)) {
											assert Utils.noop();
										} else {
											assert Utils.noop();
											continue l2;
										}
									}
								}
							}//fi addBothUnresolvedAndResolved
						}
					}
				}
			}
		} // foreach subModel
		return rootSet;
	}

	/**
	 * Breadth-first traversal of the callees and references of the predicates in rootSet.
	 * Every visited reference is added to seen, which is returned.
	 */
	private Set<IQualifiedFunctorReference> computeReachablePreds(Set<IQualifiedFunctorReference> rootSet,Set<IQualifiedFunctorReference> seen,IProgressMonitor pm){
		// Scratch maps filled by getCallees for one dequeued predicate and emptied before the
		// next; others is passed as null.
		Map<IQualifiedFunctorReference,IPersistentList<Pair<ITerm,IPrologLoadUnitHandle>>> callees = new HashMap<IQualifiedFunctorReference,IPersistentList<Pair<ITerm,IPrologLoadUnitHandle>>>();
		Map<IPrologElement,IPersistentList<Pair<ITerm,IPrologLoadUnitHandle>>> others = null;
		Map<IQualifiedFunctorReference,IPersistentList<Pair<ITerm,IPrologLoadUnitHandle>>> references = new HashMap<IQualifiedFunctorReference,IPersistentList<Pair<ITerm,IPrologLoadUnitHandle>>>();
		assert(Utils.expect(isRootModel()));
		// enqueued mirrors the queue so that a reference waiting in it is not added twice. seen is
		// both input and output, so references already in it are never expanded.
		LinkedList<IQualifiedFunctorReference> queue = new LinkedList<IQualifiedFunctorReference>(rootSet);//be sure to add only qualified stuff.  Or then also resolve Reference
		Set<IQualifiedFunctorReference> enqueued = new HashSet<IQualifiedFunctorReference>(rootSet);
		while ( !queue.isEmpty()) {
			assert(Utils.expect(queue.size()<1200));
			assert(Utils.expect(queue.size()<1000));
			IQualifiedFunctorReference predRef = queue.removeFirst();
			{
				boolean wasPresent = enqueued.remove(predRef);
				assert(Utils.invariant(wasPresent));
			}
			assert(Utils.invariant(callees.isEmpty()));
			assert(Utils.invariant(references.isEmpty()));
			// A reference that is already seen when dequeued is skipped and reported as
			// unexpected.
			if (seen.add(predRef)) { // notFoundalreadyseen
			} else {//foundalreadyseen
				assert(Utils.unexpected());
				continue;
			}
			Set<PrologModelPredicate> seenPreds = null;
			// seenPreds is created only when assertions are enabled, because the assignment sits
			// inside an assert. With assertions disabled it stays null, and a predicate returned
			// for several models is expanded once per model.
			assert((seenPreds = new HashSet<PrologModelPredicate>())!=null);
			for (PrologLoadUnitModel model: getModels()) {
				// Models for which isIncluded() is true are skipped.
				if (!model.isIncluded()) {
					PrologModelPredicate pred = model.getLocalPredicateResolve(predRef);
					if (pred==null) {
						assert(Utils.happens());
						continue;
					}
					if (seenPreds==null || seenPreds.add(pred)) {
						for (PrologModelClause clause: pred.getClauses()) {
							// Options resolve references, leave out database references and keep
							// only reachable callees.
							clause.getCallees(pm,callees, others,references, null,null,EnumSet.of(PrologModelTextElement.CalleesOption.RESOLVE_REFERENCES,PrologModelTextElement.CalleesOption.EXCLUDE_DATABASE_REFERENCES,PrologModelTextElement.CalleesOption.ONLY_REACHABLE));
						}
					} else {
						assert(Utils.tellme());
					}
				}
			}//foreachSubModel
			// Unseen keys of both maps are enqueued, then the maps are cleared so that they are
			// empty again at the top of the loop.
			for (Map<IQualifiedFunctorReference, IPersistentList<Pair<ITerm, IPrologLoadUnitHandle>>> map: 
				Utils.iterable(callees,references)) {
				if (!map.isEmpty()) {
					for (IQualifiedFunctorReference ref: map.keySet()) {
						if (!seen.contains(ref)) {
							// not already seen, enqueue
							if (enqueued.add(ref)) { // not already enqueued
								queue.addLast(ref);
							}
						}
					}
					map.clear();
				}
			}
		}//while queue
		// Every dequeued reference is removed from enqueued, so it ends empty. The returned seen
		// holds the caller's entries plus every reference dequeued here.
		assert(Utils.invariant(enqueued.isEmpty()));
		return seen ;
	}


}
