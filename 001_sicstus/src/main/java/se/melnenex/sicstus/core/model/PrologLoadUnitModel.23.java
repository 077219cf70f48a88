/*
 * Builds the model of one Prolog load unit from its directives. Module, discontiguous, multifile
 * and defmultifile directives become model elements and update the unit's modules and predicates.
 * Load and include directives go through performLoad, which resolves the target unit to a model
 * and either merges it as a sub-model or records it as a loaded model. All of this shares the
 * mutable loadContext, which holds the parent chain, ancestors, loaded units and operators. A
 * module definition in a file that is not included replaces loadContext with a fresh copy, so
 * every load after it sees the new context.
 */
package se.melnenex.sicstus.core.model;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import se.melnenex.sicstus.core.ErrorWithFormatArgs;
import se.melnenex.sicstus.core.IError;
import se.melnenex.sicstus.core.IProblemRequestor;
import se.melnenex.sicstus.core.IPrologLoadUnitHandle;
import se.melnenex.sicstus.core.IPrologModelParent;
import se.melnenex.sicstus.core.ISourceCharsProvider;
import se.melnenex.sicstus.core.PrologCore;
import se.melnenex.sicstus.core.PrologModelParent;
import se.melnenex.sicstus.core.WarningDirectiveTooLateInFile;
import se.melnenex.sicstus.scanner.AtomTerm;
import se.melnenex.sicstus.scanner.IName;
import se.melnenex.sicstus.scanner.IQualifiedFunctorReference;
import se.melnenex.sicstus.scanner.Operator;
import se.melnenex.sicstus.scanner.Term;
import se.melnenex.sicstus.utils.Utils;

/**
 * Building runs on the include-tree-building thread while the big lock is held, which addSubModel
 * asserts.
 */
public final class PrologLoadUnitModel implements ISourceCharsProvider {
	
	/**
	 * Cached array of sub-models; it is cleared inside the sub-models map monitor whenever an
	 * entry is added, so it must be rebuilt from the map after any addition.
	 */
	private volatile PrologLoadUnitModel[] iSubModels;
	/**
	 * Models loaded (not merged) by this unit, in load order; each appears once and has its offset
	 * in iLoadedModelsOffset.
	 */
	private final ArrayList<PrologLoadUnitModel> iLoadedModels = new ArrayList<PrologLoadUnitModel>();
    /**
     * Current load context; performLoad swaps its parent on every call and performModuleDefinition
     * may replace the whole object.
     */
    LoadContext loadContext;
	/**
	 * Directive handlers copy this into a local before parsing and reporting.
	 */
	private IProblemRequestor earlyProblemRequestor;
	/**
	 * Passed to unit.getModel when performLoad builds a model for a unit.
	 */
	private IProgressMonitor earlyProgressMonitor = null;
	/**
	 * Offset of the load directive for each loaded model; when a model is added twice, the first
	 * offset is kept.
	 */
	private final Map<PrologLoadUnitModel, Integer> iLoadedModelsOffset = new HashMap<PrologLoadUnitModel, Integer>();
	/**
	 * Units loaded after a module is defined, only when the P_MODULE_PRELOADS preference is set.
	 */
	private IPrologLoadUnitHandle[] iPreloadedUnits;

    /**
     * Kind of load directive; an INCLUDE use-module element is the only kind that does not count
     * as earlier content in the late-module-definition check.
     */
    enum LoadDirectiveFlag {
    	USE_MODULE,
    	ALLOW_LIST_OF_PATHS,
    	LOAD_FILES,
    	ENSURE_LOADED,
    	INCLUDE,
    	COMPILE,
    	CONSULT,
    	RECONSULT,
    	FULL_STOP,
    	PRELOAD
    }
	
	/**
	 * Uses the generic duplicate-indicator error; module exports use E_DUPLICATE_MODULE_EXPORT
	 * instead.
	 */
	private boolean reportDuplicatePredicateIndicators(Term rawTerm, List<Term> indicators, List<IQualifiedFunctorReference> predReferences, IProblemRequestor problemRequestor)
	{
		return reportDuplicatePredicateIndicators(rawTerm, indicators, predReferences, problemRequestor, IProblemRequestor.E_DUPLICATE_PREDICATE_INDICATOR);
		
	}

	/**
	 * Walks the two parallel lists in step and reports each reference already seen, at its own
	 * indicator. Example: indicators foo/1, bar/2, foo/1 resolving to R1, R2, R1 report only the
	 * third and return true. Returns false without reporting if either list is null or the sizes
	 * differ.
	 */
	private boolean reportDuplicatePredicateIndicators(Term rawTerm, List<Term> indicators, List<IQualifiedFunctorReference> references, IProblemRequestor problemRequestor, IError error)
	{
		boolean reported = false;
		if (references == null || indicators == null || references.size() != indicators.size())
			return reported;
		Set<IQualifiedFunctorReference> seen = new HashSet<IQualifiedFunctorReference>();
		ListIterator<Term> iter = indicators.listIterator();
		for (IQualifiedFunctorReference ref: references)
		{
			assert iter.hasNext();
			Term indicator = iter.next();
			if (!seen.add(ref))
			{
				reported = true;
				reportEarlyError(new ErrorWithFormatArgs(error, ref, indicator), indicator, rawTerm, problemRequestor);
			}
			
		}
		return reported;
	}


	
	/**
	 * Resolution order is the ancestor chain first, which catches circular loads; then, for
	 * non-included units only, the already-loaded models; otherwise a new model from
	 * unit.getModel. Returns null when the unit does not exist or getModel throws.
	 */
	private PrologLoadUnitModel performLoad(IPrologLoadUnitHandle unit, boolean isIncluded, int loadOffset, IProblemRequestor problemRequestor)
	{
		boolean isAncestor = false;
		boolean isLoaded = false;
		
		// The unit is recorded as a child even when it later resolves to no model.
		this.getChildUnitsSet().add(unit);
		IPrologModelParent oldParent = loadContext.getParent();
		assert oldParent != null;
		// The new parent's instance is one above the old parent's and carries the include flag;
		// merged models are expected to report this same parent.
		IPrologModelParent elementParent = new PrologModelParent(getUnit(), oldParent.getInstance()+1, oldParent.getParent(), isIncluded);
		loadContext.setParent(elementParent);
		PrologLoadUnitModel ancestorModel = loadContext.getAncestor(unit);
		PrologLoadUnitModel loadedModel = null;
		if (ancestorModel != null) {
			isAncestor = true;
			if (isIncluded) {
				assert Utils.tellme();
			}
			
		} else if (!isIncluded) {
			// Included units are never reused from the loaded set, so each include gets its own
			// model.
			loadedModel = loadContext.getLoaded(unit);
			isLoaded = loadedModel != null;
		}
		
		
		PrologLoadUnitModel elementModel = ancestorModel != null?ancestorModel:loadedModel;
		
		if (elementModel == null) {
			assert !isLoaded && !isAncestor;
			boolean checkExists = true;
			if (!checkExists || PrologCore.exists(unit))
			{
				try {
					// A CoreException is treated like a missing unit: elementModel stays null and
					// nothing is registered.
					elementModel = unit.getModel(loadContext, earlyProgressMonitor);
				} catch (CoreException e) {
					elementModel = null;
				}
			} else 
				assert Utils.noop();
			if (elementModel != null)
			{
				if (isIncluded)
				{
					assert Utils.noop();
				} else {
					assert loadContext.getLoaded(unit) == null;
					// Only newly built, non-included models become loaded, so a later load of the
					// same unit in this context reuses this model.
					loadContext.addLoaded(unit, elementModel);
				}
			} else {
				assert elementModel == null;
			}
		}
		
		
		if (elementModel != null) {
			IPrologModelParent elementModelParent = elementModel.getParent();
			boolean merge;
			if (isAncestor) {
				merge = false;
			} else if (isLoaded) {
				merge = false;
			} else {
				// models without modules are merged, models with modules only when included
				IModuleInfo[] elementModules = elementModel.getDefinedModules();
				if (elementModules == null || elementModules.length == 0) {
					assert Utils.expect(elementModelParent != null);
					merge = true;
				} else {
					merge = isIncluded?true:false;
					if (merge) {
						assert Utils.expect(elementModelParent != null);
					}
				}
				assert Utils.expect(merge == (elementModel.isIncluded() || !elementModel.isSelfContained()));
			}
			if (merge) {
				assert Utils.invariant(elementModelParent != null);
				assert Utils.expect(elementParent.equals(elementModelParent));
				addSubModel(elementParent, elementModel);
				assert Utils.expect(!elementModel.getLoaded().isEmpty());
				assert Utils.expect(!isReferencedModel_DBG(elementModel));
				// Loaded units of the merged model are copied into the context unless already
				// ancestors or loaded, so the first registration of a unit wins.
				for (Map.Entry<IPrologLoadUnitHandle, PrologLoadUnitModel> entry: elementModel.getLoaded().entrySet())
				{
					final IPrologLoadUnitHandle loadedUnit = entry.getKey();
					final PrologLoadUnitModel elementLoadedModel = entry.getValue();
					if (loadContext.isAncestor(loadedUnit)) {
						if (isLoaded) {
							assert Utils.unexpected();
						} else if (getUnit().equals(loadedUnit)) {
							assert Utils.happens();
						} else {
							assert Utils.happens();
						}
					} else if (loadContext.isLoaded(loadedUnit)) {
						if (isLoaded) {
							assert Utils.unexpected();
						} else {
							assert Utils.happens();
						}
					} else {
						assert Utils.invariant(!loadContext.isLoaded(loadedUnit));
						loadContext.addLoaded(loadedUnit, elementLoadedModel);
					}
				}
			}
		}


		if (elementModel != null) {
			
			// take over the operators of a newly loaded model
			if (!isLoaded && !isAncestor) {
				updateOperatorsFrom(elementModel, problemRequestor);
				
			}
			// A model built here that addReferencedModel accepts is appended to iLoadedModels with
			// its offset.
			if (addReferencedModel(elementModel))
			{
				if ((!isLoaded && !isAncestor))
				{
					assert Utils.invariant(getIncludeTreeBuildingThread() != null);
					assert Utils.expect(!iLoadedModels.contains(elementModel));
					iLoadedModels.add(elementModel);
					assert Utils.invariant(getIncludeTreeBuildingThread() != null);
					// put returns any earlier offset; it is put back so the first load offset
					// stays recorded.
					Integer oldOffset = iLoadedModelsOffset.put(elementModel, loadOffset);
					if (oldOffset != null) {
						assert Utils.unexpected();
						iLoadedModelsOffset.put(elementModel, oldOffset);
						if (oldOffset < loadOffset) {
							assert Utils.unexpected();
						} else {
							assert Utils.unexpected();
						}
					}
					assert iLoadedModelsOffset != null && iLoadedModelsOffset.containsKey(elementModel);
				}
			}
		}
		return elementModel;
	}


	/**
	 * Registers the model under its parent key; iSubModels is cleared inside the map monitor so
	 * readers that lock the map cannot pair a new map with a stale array.
	 */
	private void addSubModel(IPrologModelParent elementParent, PrologLoadUnitModel elementModel)
	{
		assert Thread.holdsLock(getBigLock());
		assert Utils.expect(getIncludeTreeBuildingThread() == Thread.currentThread());
		final Map<IPrologModelParent, PrologLoadUnitModel> subModelsMap = getSubModelsMap();
		assert Utils.expect(!subModelsMap.containsKey(elementParent));
		synchronized(subModelsMap) {
			subModelsMap.put(elementParent, elementModel);
			assert Thread.holdsLock(getSubModelsMap());
			iSubModels = null;
		}
	}


	/**
	 * Order: parse exports, report duplicate exports, add the directive element, then define the
	 * module, which may replace loadContext.
	 */
	private void addModuleDirective(IName declaredModule, List<Term> exports, List<Term> options, Term rawTerm) {
		final IProblemRequestor problemRequestor = earlyProblemRequestor;
		List<IQualifiedFunctorReference> exportPreds = parseExports(exports, declaredModule, rawTerm, problemRequestor);
		this.reportDuplicatePredicateIndicators(rawTerm, exports, exportPreds, problemRequestor, IProblemRequestor.E_DUPLICATE_MODULE_EXPORT);
		
		PrologModelModuleDirective  directive = new PrologModelModuleDirective(declaredModule, exportPreds, exports, rawTerm, this);
		addModelElement(directive, true, rawTerm.isRecovered());
		performModuleDefinition(declaredModule, exportPreds);
	}

	/**
	 * A null export list yields a module without exports. Preloads run only when iPreloadedUnits
	 * is non-empty and the preference is on; their result is stored through setLatePreloads.
	 */
	private void performModuleDefinition(IName declaredModule, List<IQualifiedFunctorReference> exportPreds)
	{
		PrologModelModule modelModule;
		if (exportPreds == null)
			modelModule = new PrologModelModule(declaredModule, this);
		else 
			modelModule = new PrologModelModule(declaredModule, exportPreds, this);
		performModuleDefinition(modelModule);
		final IPrologLoadUnitHandle[] preloadedUnits = iPreloadedUnits;
		if (preloadedUnits != null && preloadedUnits.length > 0)
		{
			final boolean performPreLoads = getPreferenceStore().getBoolean("P_MODULE_PRELOADS");
			if (performPreLoads)
			{
				IPrologLoadUnitHandle preloaded[] = performPreLoad(preloadedUnits);
				setLatePreloads(preloaded);
			}
		}
	}

	/**
	 * Unless this model is included, loadContext becomes a copy whose loaded set holds only the
	 * recently loaded units (asserted to include this unit, which is also an ancestor). Its
	 * operators are reset and rebuilt from the recent operator delta, and parent and super model
	 * are cleared, so this model becomes a root. The new parent's instance continues from the old
	 * parent's, or 0 if there was none.
	 */
	private void performModuleDefinition(PrologModelModule modelModule) {
		IName declaredModule = modelModule.getName();

		addModule(modelModule);
		setModuleContext(declaredModule);
		
		// a module file that is not included gets a fresh load context
		if (getParent() == null || !getParent().isInclude())
		{
			LoadContext newContext = new LoadContext(loadContext);
			newContext.resetLoaded();
			newContext.addLoaded(newContext.resetRecentlyLoaded());
			assert newContext.isLoaded(this.getUnit());
			assert newContext.isAncestor(getUnit());
			
			// operator reset
			newContext.resetOperators();
			for (Operator op: newContext.resetRecentOperatorDelta())
				newContext.mergeOperator(op, null);
			setParent(null);
			setSuperModel(null);
			IPrologModelParent oldParent = loadContext.getParent();
			int initialInstance = 0;
			if (oldParent != null)
				initialInstance = oldParent.getInstance();
			newContext.setParent(new PrologModelParent(getUnit(), initialInstance , getParent(), false));
			loadContext = newContext;
		} else {
			assert Utils.happens();
		}
	}

	
	/**
	 * A non-atom module name is ignored without a report; a non-list export or option argument
	 * reports an error and aborts. The remaining checks only report, and the directive is still
	 * added.
	 */
	private void addModuleDirective(Term moduleTerm, Term exportsTerm, Term optionsTerm, Term directiveTerm, Term rawTerm, IName module) {
		final IProblemRequestor problemRequestor = earlyProblemRequestor;
		if (!(moduleTerm instanceof AtomTerm))
			return;
		IName declaredModule = ((AtomTerm)moduleTerm).getName();
		List<Term> exports = null;
		List<Term> options = null;
		if (exportsTerm != null)
		{
			exports = Term.asList(exportsTerm, false);
			if (exports == null)
			{
				reportEarlyError(IProblemRequestor.E_MALFORMED_EXPORTS_LIST, exportsTerm, rawTerm, problemRequestor);
				return;
			}
		}
		
		if (optionsTerm != null)
		{
			options = Term.asList(optionsTerm);
			if (options == null)
			{
				reportEarlyError(IProblemRequestor.E_MALFORMED_OPTIONS_LIST, optionsTerm, rawTerm, problemRequestor);
				return;
			}
		}
		
		boolean warned = false;
		if (!getLocalModulesMap().isEmpty()) {
			PrologModelModule  previousModule = null;
			// Only the first defined module is named in the E_ALREADY_MODULE message.
			for (Iterator<PrologModelModule> iterator = getLocalModulesMap().values().iterator(); iterator.hasNext();) {
				previousModule = iterator.next();
				break;
			}
			assert previousModule != null;
			Term culprit = directiveTerm;
			reportEarlyError(new ErrorWithFormatArgs(IProblemRequestor.E_ALREADY_MODULE, previousModule.getName()), culprit, rawTerm, problemRequestor);
			warned = true;
		}
		
		if (!warned) {
			// If this model is the include root and has no elements, nothing can precede the
			// directive and the scan is skipped.
			if (getIncludeRootModel() != this || !getElementsList().isEmpty()) {
				boolean foundCulprit = false;
				Set<PrologLoadUnitModel> includeTreeModels = new HashSet<PrologLoadUnitModel>();
				ArrayDeque<PrologLoadUnitModel> todo = new ArrayDeque<PrologLoadUnitModel>();
				// collect all models of the include tree
				{
					// Collects the include tree from its root, following only included sub-models;
					// the set stops revisits when includes repeat.
					PrologLoadUnitModel model = getIncludeRootModel();
					do {
						if (includeTreeModels.add(model)) {
							for (PrologLoadUnitModel subModel: model.getSubModelsInternal()) {
								if (subModel.isIncluded())
									todo.add(subModel);
							}
						}
					} while((model = todo.pollLast()) != null);
				}
				// Any element other than a conditional directive or an INCLUDE use-module
				// directive means content came before the module declaration. Example: a root
				// holding only an include of this file is fine; a root with a clause first is not.
				outer: for (PrologLoadUnitModel model: includeTreeModels) {
					for (PrologModelElement element: model.getElementsList()) {
						if (!(element instanceof PrologModelConditionalDirective) && 
								(!(element instanceof PrologModelUseModuleDirective) || ((PrologModelUseModuleDirective) element).getLoadType() != LoadDirectiveFlag.INCLUDE)) {
							foundCulprit = true;
							break outer;
						}
					}
				}
				if (foundCulprit)
					reportEarlyError(IProblemRequestor.E_LATE_MODULE_DEFINITION, rawTerm, problemRequestor);
				assert Utils.noop();
			} else {
				assert Utils.noop();
			}
		}
		
		addModuleDirective(declaredModule, exports, options, rawTerm);
		
	}
	
	/**
	 * A malformed list reports E_MALFORMED_DIRECTIVE_ARGUMENT; when parsePredicateIndicators
	 * returns null the directive is dropped without a further report here. Duplicates are
	 * reported, but every reference is still processed.
	 */
	private void addDiscontiguousDirective(Term arg, Term rawTerm, IName modContext) {
		final IProblemRequestor problemRequestor = earlyProblemRequestor;
		List<Term> piList = Term.asList(arg, true, true, true);
		
		if (piList == null) { 
			reportEarlyError(IProblemRequestor.E_MALFORMED_DIRECTIVE_ARGUMENT, arg, rawTerm, problemRequestor);
			return;
		}
		
		List<IQualifiedFunctorReference> preds = parsePredicateIndicators(piList, modContext, rawTerm, problemRequestor);
		
		if (preds == null)
			return;
		reportDuplicatePredicateIndicators(rawTerm, piList, preds, problemRequestor);
		addDiscontiguousDirective(preds, rawTerm, piList, modContext);
	}

	private void addDiscontiguousDirective(List<IQualifiedFunctorReference> preds, Term rawTerm, List<Term> piList, IName modContext)
	{
		final IProblemRequestor problemRequestor = earlyProblemRequestor;
		
		PrologModelDiscontiguousDirective  directive = new PrologModelDiscontiguousDirective(preds, piList, rawTerm, modContext, this);
		addModelElement(directive, true, rawTerm.isRecovered());
		
		// preds and piList are index-aligned; piList.get(i) needs piList to be at least as long as
		// preds.
		for(int i = 0; i < preds.size(); i++) {
			IQualifiedFunctorReference p = preds.get(i);
			
			PrologModelPredicate predicate = getCurrentLocalPredicate(p);
			Term pi = piList != null?piList.get(i):null;
			// The report points at the single indicator when one exists, otherwise at the whole
			// directive.
			Term culprit = pi != null?pi:rawTerm;
			
			// Warns when the predicate already has clauses and was not declared discontiguous
			// before them.
			if (predicate != null && !predicate.isDeclaredDiscontiguous() && predicate.hasClauses())
				reportEarlyError(new WarningDirectiveTooLateInFile(IProblemRequestor.E_DISCONTIGUOUS_DIRECTIVE_AFTER_FIRST_CLAUSE, directive, predicate), culprit, problemRequestor);
			
			
			// A missing predicate is defined first, so the directive is always attached to one.
			if (predicate == null)
				predicate = definePredicate(p, culprit, rawTerm, pi);
			
			predicate.addDiscontiguousDirective(directive);
		}
	}


	/**
	 * Unlike the other handlers, a malformed list here reports E_INVALID_PREDICATE_INDICATOR.
	 */
	private void addDefmultifileDirective(Term arg, Term rawTerm, IName modContext)
	{
		List<Term> piList = Term.asList(arg, true, true, true);
		
		final IProblemRequestor problemRequestor = earlyProblemRequestor;
		if (piList == null) { 
			reportEarlyError(IProblemRequestor.E_INVALID_PREDICATE_INDICATOR, arg, rawTerm, problemRequestor);
			return;
		}
		
		List<IQualifiedFunctorReference> preds = parsePredicateIndicators(piList, modContext, rawTerm, problemRequestor);
		if (preds == null)
			return;
		reportDuplicatePredicateIndicators(rawTerm, piList, preds, problemRequestor);
		addDefmultifileDirective(preds, rawTerm, piList, modContext);
	}
	
	/**
	 * There is no clause-order check here, unlike the discontiguous handler; missing predicates
	 * are still defined so the directive is always attached.
	 */
	private void addDefmultifileDirective(List<IQualifiedFunctorReference> preds, Term rawTerm, List<Term> piList, IName modContext)
	{
		PrologModelDefmultifileDirective directive = new PrologModelDefmultifileDirective(preds, piList, rawTerm, modContext, this);
		addModelElement(directive, true, rawTerm.isRecovered());
		for(int i = 0; i < preds.size(); i++) {
			IQualifiedFunctorReference p = preds.get(i);
			
			PrologModelPredicate predicate = getCurrentLocalPredicate(p);
			Term pi = piList != null?piList.get(i):null;
			Term culprit = pi != null?pi:rawTerm;
			
			if (predicate == null)
				predicate = definePredicate(p, culprit, rawTerm, pi);
			
			predicate.addDefmultifileDirective(directive);
		}
	}


	/**
	 * Uses the same validation path as discontiguous, then passes the parsed references to the
	 * list overload.
	 */
	private void addMultifileDirective(Term arg, Term rawTerm, IName modContext)
	{
		List<Term> piList = Term.asList(arg, true, true, true);
		final IProblemRequestor problemRequestor = earlyProblemRequestor;
		if (piList == null) { 
			reportEarlyError(IProblemRequestor.E_MALFORMED_DIRECTIVE_ARGUMENT, arg, rawTerm, problemRequestor);
			return;
		}

		
		List<IQualifiedFunctorReference> preds = parsePredicateIndicators(piList, modContext, rawTerm, problemRequestor);
		if (preds == null)
			return;
		reportDuplicatePredicateIndicators(rawTerm, piList, preds, problemRequestor);
		addMultifileDirective(preds, rawTerm, piList, modContext);
	}


}
