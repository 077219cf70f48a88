/*
 * Infers call patterns (goal domains) for the predicates of a Prolog load unit with a worklist
 * fixpoint. The worklist is seeded with call patterns met in directives, with declared modes that
 * have output arguments, and otherwise with a null head pattern for each local predicate. Each
 * round analyses clauses under a head pattern; recordCallPattern collects each pair not seen
 * before in iNewTodo, which becomes the next round's worklist until a round finds nothing new.
 * Recorded pairs are then merged per predicate, stored in static weak caches and returned in a
 * ModeAnalysisResult. The instance fields are per-run state, set up by analyzeUncached and cleared
 * in its finally block.
 */
package se.melnenex.sicstus.core.model;

import com.github.krukow.clj_lang.PersistentHashMap;
import com.github.krukow.clj_lang.PersistentHashSet;

import java.util.Arrays;
import java.util.BitSet;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;

import se.melnenex.sicstus.core.ITerm;
import se.melnenex.sicstus.core.IVariableTerm;
import se.melnenex.sicstus.ide.plugin.DebugTracer;
import se.melnenex.sicstus.ide.plugin.Plugin;
import se.melnenex.sicstus.preferences.PreferenceConstants;
import se.melnenex.sicstus.scanner.IName;
import se.melnenex.sicstus.scanner.IPrePostOrderPrologTextTermVisitor;
import se.melnenex.sicstus.scanner.IQualifiedFunctorReference;
import se.melnenex.sicstus.scanner.IQualifiedFunctorReferenceHaver;
import se.melnenex.sicstus.scanner.Name;
import se.melnenex.sicstus.scanner.PrePostOrderPrologTextTermVisitor;
import se.melnenex.sicstus.scanner.Term;
import se.melnenex.sicstus.utils.Pair;
import se.melnenex.sicstus.utils.PersistentUtils;
import se.melnenex.sicstus.utils.Utils;

public final class ModeAnalyzer {
	private static final boolean TIME_PROFILING = false;

	private static final DebugTracer DEBUG = new DebugTracer(true);
	static boolean tested = false;

	
	private static final boolean CACHE_PRED_DOMAINS = true;
	private static final boolean CACHE_NEW_PRED_DOMAINS = false;
	private static final boolean CACHE_ANALYSIS_RESULT = true;
	
	/**
	 * Read once from the preference store when the class is initialised, so changing the
	 * preference later has no effect on this flag.
	 */
	private static final boolean RECORD_WITNESS = 
		Plugin.getDefault().getPreferenceStore().getBoolean(
				PreferenceConstants.P_INFER_MODE_WITNESSES);
	
	/**
	 * Keyed weakly by predicate, so an entry goes away once its predicate is no longer strongly
	 * reachable; analyzeUncached fills it with putAll and the static getters read it.
	 */
	private static final Map<PrologModelPredicate, PersistentHashSet<GoalDomain>> cCachedPredDomains =
		Collections.synchronizedMap(new WeakHashMap<PrologModelPredicate, PersistentHashSet<GoalDomain>>());
	
	/**
	 * Null while CACHE_NEW_PRED_DOMAINS is false, so every use checks it for null first.
	 */
	private static final Map<PrologModelPredicate, PersistentHashSet<GoalDomain>> cCachedNewPredDomains = 
		CACHE_NEW_PRED_DOMAINS ?
				new WeakHashMap<PrologModelPredicate, PersistentHashSet<GoalDomain>>()
			:	null;
			
	
		
	/**
	 * A plain WeakHashMap, so each access is wrapped in synchronized on the map itself.
	 */
	static final Map<PrologLoadUnitModel, ModeAnalysisResult> cachedAnalysisResult =
		CACHE_ANALYSIS_RESULT ?
				new WeakHashMap<PrologLoadUnitModel, ModeAnalysisResult>()
			:	null;

	private static final boolean ITERATE = true;
	private static final boolean TRACK_NONLOCAL = true;
	private static final boolean ANALYZE_LOCAL_ONLY = true;
	
	protected static final boolean TRACE = false;
	
	/**
	 * Every (callee, domain) pair recorded during the current run; a pair is queued in iNewTodo
	 * only on its first add here, which is what lets the worklist drain.
	 */
	private Set<Pair<IQualifiedFunctorReferenceHaver, GoalDomain>> iRefDomainPairs = null;

	/**
	 * Pairs first recorded in the current round; becomes the next round's worklist.
	 */
	private Set<Pair<IQualifiedFunctorReferenceHaver, GoalDomain>> iNewTodo = null;
	/**
	 * Pairs whose callee is not a local predicate of the analysed model.
	 */
	private Set<Pair<IQualifiedFunctorReferenceHaver, GoalDomain>> iNonLocal = null;
	/**
	 * Maps a recorded pair to the visitor parent where it was first seen; null unless
	 * RECORD_WITNESS, and cleared after each run rather than reallocated.
	 */
	private Map<Pair<?, GoalDomain>, PrePostOrderPrologTextTermVisitor.Parent> iWitness = 
		RECORD_WITNESS ?
					new HashMap<Pair<?, GoalDomain>, PrePostOrderPrologTextTermVisitor.Parent>()
				:	null;
		
	public ModeAnalyzer() {
		boolean assertions = false;
		// The assignment inside assert is executed only when assertions are enabled, so test()
		// runs only under -ea.
		assert assertions = true; // only set when assertions are enabled
		if (assertions) {
			test();
		}
	}
	
	static synchronized void test() {
		if (tested) {
			return;
		}
	}

	public ModeAnalysisResult analyze(PrologLoadUnitModel model) {
		ModeAnalysisResult result = null;
		
		assert model != null;

		// A cached result returns at once; otherwise the analysis is computed outside the lock.
		result = getCachedAnalysis(model);
		if (result != null) {
			assert Utils.noop();
		} else {
			// The include root is analysed, so an included file is analysed together with the unit
			// that includes it.
			result = analyzeUncached(model.getIncludeRootModel()); // will check itself, and the IR in asserts
			if (cachedAnalysisResult != null) { 
				synchronized (cachedAnalysisResult) { // double-checked locking
					// Checked again under the lock: if another thread stored a result first, that
					// one is returned and this one dropped, so callers share one result per model.
					ModeAnalysisResult concurrentResult = cachedAnalysisResult.get(model);
					if (concurrentResult == null) {
						cachedAnalysisResult.put(model, result);
					} else {
						assert Utils.happens(); // concurrent computation
						result = concurrentResult;
					}
				}
			}
		}
		
		assert result != null;
		return result;
	}
	
	public static ModeAnalysisResult getCachedAnalysis(PrologLoadUnitModel model) {
		if (cachedAnalysisResult != null) {
			synchronized (cachedAnalysisResult) {
				return cachedAnalysisResult.get(model.getIncludeRootModel());
			}
		} else {
			return null;
		}
	}
	
	private ModeAnalysisResult analyzeUncached(PrologLoadUnitModel model) {
		assert DEBUG.ENTER("Analyzing {0}", model);
		
		// Fresh per run; the finally block resets these to null, so recordCallPattern is usable
		// only while a run is in progress.
		iRefDomainPairs = new HashSet<Pair<IQualifiedFunctorReferenceHaver, GoalDomain>>();
		if (ITERATE) {
			if (TRACK_NONLOCAL) {
				iNonLocal = new HashSet<Pair<IQualifiedFunctorReferenceHaver, GoalDomain>>();
			}
		}
		
		try {
			assert Utils.invariant(! model.isIncluded());

			long analysisStartTime = 0;
			if (TIME_PROFILING) {
				System.err.print(new StringBuilder()
							.append("Computing modes, for ")
							.append(model)
							.append("\n")
							.toString());
				analysisStartTime = System.nanoTime();
			}

			if (ITERATE) {
				// {{{ ITERATE
				iNewTodo = new HashSet<Pair<IQualifiedFunctorReferenceHaver, GoalDomain>>();

				// prime worklist with :- Directive's
				for (PrologLoadUnitModel m : model.getIncludeModels()) {
					for (PrologModelDirective dir : m.getDirectives()) {
						analyseDirective(dir); // get :- call patterns
					}
				}

				// prime worklist with Declared Modes, and the rest

				Set<Pair<IQualifiedFunctorReferenceHaver, GoalDomain>> todo = 
					new HashSet<Pair<IQualifiedFunctorReferenceHaver, GoalDomain>>();

				// Only declared domains with at least one output argument are kept; the break
				// stops after the first output position so each pattern is added once.
				for (PrologModelPredicate pred : model.getLocalPredicates()) {
					PersistentHashSet<GoalDomain> declaredOutputDomain = 
						PersistentHashSet.<GoalDomain>emptySet();
					PersistentHashSet<GoalDomain> declaredDomain = 
						getDeclaredDomain(pred);
					// select only output-having domains
					if (declaredDomain != null && ! declaredDomain.isEmpty()) {
						for (GoalDomain headPattern : declaredDomain) {
							final int n = headPattern.getArity();
							for (int argIndex = 0; argIndex<n; argIndex++) {
								if (headPattern.isOutputArgumentPosition(argIndex)) {
									// add output containing pattern
									declaredOutputDomain  =
										PersistentUtils.cons(declaredOutputDomain, headPattern);
									break;
								}
							}
						}
					}
					if (! declaredOutputDomain.isEmpty()) {
						for (GoalDomain headPattern : declaredOutputDomain) {
							assert Utils.invariant(headPattern.getArity() >= pred.getArity());
							todo.add(new Pair<IQualifiedFunctorReferenceHaver, GoalDomain>
										(pred, headPattern));
						}
					}
					else if (ANALYZE_LOCAL_ONLY) {
						GoalDomain headPattern = null;
						todo.add(new Pair<IQualifiedFunctorReferenceHaver, GoalDomain>
									(pred, headPattern));
					}
				}
				
				// analyze
				
				{ // add worklist from non-local call patterns
					// Directive call patterns naming a local predicate are re-keyed on the
					// predicate object, so the loop below can use it directly; the rest go to
					// iNonLocal.
					Set<Pair<IQualifiedFunctorReferenceHaver, GoalDomain>> tmp = iNewTodo;
					iNewTodo = null;

					for (Pair<IQualifiedFunctorReferenceHaver, GoalDomain> p : tmp) {
						IQualifiedFunctorReferenceHaver refHaver = p.getA();
						GoalDomain headPattern = p.getB();
						PrologModelPredicate pred =
							model.getLocalPredicate(refHaver.getPredRef());
						if (pred != null) {
							if (todo.add(new Pair<IQualifiedFunctorReferenceHaver, GoalDomain>
										(pred, headPattern))) {
								assert Utils.noop(); // new
							} // else nochange
						} else if (TRACK_NONLOCAL && iNonLocal != null) {
							iNonLocal.add(p);
						}
					}
				}
				
				assert DEBUG.ENTER("Analyzing modes of {0}", model);
				
				int iteration = 0;
				// Runs until a round records no pair that was not already in iRefDomainPairs.
				while (! todo.isEmpty()) {
					iteration++;
					assert DEBUG.NESTING("Analyzing {0} iteration {1} with {2} predicates", model, iteration, todo.size());
					iNewTodo = new HashSet<Pair<IQualifiedFunctorReferenceHaver, GoalDomain>>();
					for (Pair<IQualifiedFunctorReferenceHaver, GoalDomain> p : todo) {
						IQualifiedFunctorReferenceHaver refHaver = p.getA();
						GoalDomain headPattern = p.getB();
						PrologModelPredicate pred;
						// Pairs from recordCallPattern are keyed by the call site, so the callee
						// must be resolved; a null result means it is not local and the pair goes
						// to iNonLocal.
						if (refHaver instanceof PrologModelPredicate) {
							pred = (PrologModelPredicate)refHaver; // already checked
						} else { // no eager lookup
							pred = model.getLocalPredicate(refHaver.getPredRef());
							assert Utils.expect(pred != null || iteration > 1);
							if (pred == null && TRACK_NONLOCAL && iNonLocal != null) {
								iNonLocal.add(p);
							}
						}
						if (pred != null) {
							// Check cache {{
							PersistentHashSet<GoalDomain> oldDomains = 
								CACHE_PRED_DOMAINS ? cCachedPredDomains.get(pred) : null;
							// A head pattern already present in the cached domains from an earlier
							// run is not analysed again.
							if (oldDomains != null && oldDomains.contains(headPattern)) {
								// some problem in the editor or cache
								assert Utils.expect(Plugin.getDefault().getPreferenceStore().getBoolean("P_SHOW_PROBLEMS_WHILE_EDITING"));
								assert DEBUG.NESTING("Skipping analysis of {0} for already cached call patterns {1}", pred.getPredRef(), headPattern);
							} else // }}
							{
								analysePredicate(pred, headPattern);
							}
						}
					}
					// The patterns found this round become the next worklist; iNewTodo is nulled
					// until the next round allocates it.
					todo = iNewTodo;
					iNewTodo = null;
				}
				// Runs only when debugging; with cCachedNewPredDomains null this block only emits
				// debug output.
				if (TRACK_NONLOCAL && iNonLocal != null) {
					if (DEBUG.isDebugging()) {
						assert DEBUG.ENTER("Nonlocal new call patterns");
						NullProgressMonitor pm = new NullProgressMonitor();
						for (Pair<IQualifiedFunctorReferenceHaver, GoalDomain> p : iNonLocal) {
							IQualifiedFunctorReferenceHaver refHaver = p.getA();
							PrologModelPredicate pred =
								model.getPredicate(refHaver.getPredRef(), pm);
							if (pred != null) {
								// Skip call patterns that are already cached {{
								GoalDomain domain = p.getB();
								assert Utils.invariant(pred.getModel() != model && pred.getModel() != model.getIncludeRootModel());
								PersistentHashSet<GoalDomain> oldDomains = 
									cCachedPredDomains.get(pred);
								if (oldDomains != null && oldDomains.contains(domain)) {
									continue;
								}
								// }}
								assert DEBUG.NESTING("{0} {1}{2}", refHaver.getPredRef(), p.getB(), cCachedNewPredDomains == null ? " (ignored)" : "");
								// The sets are persistent, so cons returns a new set that must be
								// put back into the map.
								if (cCachedNewPredDomains != null) {
									synchronized (cCachedNewPredDomains) { // double-checked locking 
										PersistentHashSet<GoalDomain> domains = 
											cCachedNewPredDomains.get(pred);
										if (domains == null || ! domains.contains(domain)) {
											if (domains == null) {
												domains = PersistentHashSet.create(domain);
											} else {
												if (! domains.contains(domain)) {
													domains = domains.cons(domain);
												}
											}
											cCachedNewPredDomains.put(pred, domains);
										} else {
											assert Utils.happens();
										}
									}
								}
							}
						}
						assert DEBUG.EXIT("Nonlocal call patterns");
					}
				}

				assert DEBUG.EXIT("Analyzed modes of {0}", model);
				// }}} ITERATE
			}
			if (TIME_PROFILING) {
				long analysisEndTime = System.nanoTime();
				long totalTime = analysisEndTime - analysisStartTime;
				System.err.print(new StringBuilder()
							.append("Computed modes ")
							.append(totalTime / (1000*1000))
							.append("ms total, for ")
							.append(model)
							.append("\n")
							.toString());
			}
			// { Merge all call patterns 
			PersistentHashMap<PrologModelPredicate, PersistentHashSet<GoalDomain>> predDomains =
				PersistentHashMap.<PrologModelPredicate, PersistentHashSet<GoalDomain>>emptyMap();
			// Each recorded pair is resolved to a local predicate; predicates with declared
			// domains get no entry, while others gather all their recorded domains, e.g. pairs (p,
			// d1) and (p, d2) for undeclared p give p -> {d1, d2}.
			for (Pair<IQualifiedFunctorReferenceHaver, GoalDomain> e : iRefDomainPairs) {
				IQualifiedFunctorReferenceHaver predRefHaver = e.getA();
				GoalDomain domain = e.getB();
				PrologModelPredicate pred = 
					getPredicate(model, predRefHaver.getPredRef());
				if (pred != null) {
					PersistentHashSet<GoalDomain> declaredDomains = getDeclaredDomain(pred);
					PersistentHashSet<GoalDomain> domains = predDomains.get(pred);
					if (declaredDomains != null) {
						// assert that declared variant is predominant
						assert Utils.expect(!declaredDomains.isEmpty()); // should not happen
						if (domains != null) {
							assert Utils.noop();
						}
					} else {
						
						PersistentHashSet<GoalDomain> newDomains;
						if (domains == null) {
							newDomains = PersistentHashSet.create(domain);
						} else {
							newDomains = domains.cons(domain);
						}
						predDomains = (PersistentHashMap<PrologModelPredicate, PersistentHashSet<GoalDomain>>) 
							predDomains.assoc(pred, newDomains);
					}
				}
			}
			// }
			
			if (CACHE_PRED_DOMAINS) {
				// Stored in the static cache so later runs and the static getters see these
				// domains.
				cCachedPredDomains.putAll(predDomains);
			}
			return new ModeAnalysisResult(model, predDomains, iWitness);
		} finally {
			// Cleared even when analysis throws, so the next run starts from empty state.
			iRefDomainPairs = null;
			iNewTodo = null;
			iNonLocal = null;
			if (iWitness != null) iWitness.clear();
			assert DEBUG.EXIT("Analyzed {0}", model);
		}
	}

	
	public void analysePredicate(PrologModelPredicate pred, GoalDomain headPattern) {
		// Only ordinary and DCG clauses are analysed; other clause types add no call patterns.
		for (PrologModelClause clause : pred.getClauses()) {
			if (clause.getClauseType() == ClauseType.CLAUSE || 
					clause.getClauseType() == ClauseType.DCG) {
				analyzeTextElement(clause, headPattern);
			} else { // ignore others, but assert that they are known
				assert Utils.noop(); // fact, resource, foreign, multifile
			}
		}
	}
	
	private void analyseDirective(
			PrologModelDirective directive) {
		analyzeTextElement(directive, null/*headPattern*/);
	}
	
	private void analyzeTextElement(PrologModelTextElement element, 
			GoalDomain headPattern) {
		assert DEBUG.ENTER("Analyzing {0} with headPattern {1}", element, headPattern);
		
		// The recorder is bound to this analyzer; the analyzer visitor carries the head pattern
		// and is driven by the pre/post-order walk over the element's term in its module context.
		ModeAnalyzerCallPatternRecorderImplementation recorder = 
			new ModeAnalyzerCallPatternRecorderImplementation(this);
		AnalyzerPrePostOrderPrologTextTermVisitor analyzerVisitor = 
			new AnalyzerPrePostOrderPrologTextTermVisitor(element.getModel(), 
					headPattern, recorder);
		PrePostOrderPrologTextTermVisitor prePostOrderPrologTextTermVisitor = 
			new PrePostOrderPrologTextTermVisitorExtension(element.getModel(),
				element.getTerm().getTerm(), analyzerVisitor);
		prePostOrderPrologTextTermVisitor.process(element.getModuleContext());
		
		assert DEBUG.EXIT("Analyzed {0} with headPattern {1}", element, headPattern);
	}

	/**
	 * Runs the same traversal with a variable recorder instead of a call-pattern recorder and
	 * returns per-variable value information.
	 */
	public Map<IVariableTerm, IValueDescriptor> analyzeTextElement(PrologModelTextElement element) {
		
		ITerm outerTerm = element.getTerm().getTerm();
		PrologLoadUnitModel model = element.getModel();
		IName moduleContext = element.getModuleContext();
		return analyzeTextElement(outerTerm, moduleContext, model);
	}

	
	public Map<IVariableTerm, IValueDescriptor> analyzeTextElement(ITerm outerTerm, 
			IName moduleContext, PrologLoadUnitModel model) {
		// No head pattern is assumed, so the head arguments carry no declared modes.
		GoalDomain headPattern = null;
		ModeAnalyzerVariableRecorderImplementation recorder = 
			new ModeAnalyzerVariableRecorderImplementation(this);
		AnalyzerPrePostOrderPrologTextTermVisitor analyzerVisitor = 
			new AnalyzerPrePostOrderPrologTextTermVisitor(model, 
					headPattern, recorder);
		PrePostOrderPrologTextTermVisitor prePostOrderPrologTextTermVisitor = 
			new PrePostOrderPrologTextTermVisitorExtension(model, outerTerm, analyzerVisitor);
		prePostOrderPrologTextTermVisitor.process(moduleContext);
		
		Map<IVariableTerm, IValueDescriptor> varInfo = recorder.getVarInfo();
		return varInfo;
	}

	
	public static PersistentHashSet<GoalDomain> getPredicateDomain(PrologModelPredicate pred) {
		if (CACHE_PRED_DOMAINS) {
			// Null when the predicate was never analysed or its cache entry has been dropped.
			return cCachedPredDomains.get(pred);
		} else {
			return null;
		}
	}


	public static PersistentHashSet<GoalDomain> getPredicateDomainCaller(PrologModelPredicate pred) {
		// Same lookup as getPredicateDomain.
		if (CACHE_PRED_DOMAINS) {
			return cCachedPredDomains.get(pred);
		} else {
			return null;
		}
	}

	
	/**
	 * @param predRef Callee
	 * @param argModes Call Pattern
	 */
	protected void recordCallPattern(IQualifiedFunctorReferenceHaver predRef,
			ArgumentDomain[] argModes, PrePostOrderPrologTextTermVisitor.Parent p) {
		// The argument modes are wrapped in a GoalDomain; a pair new to this run is queued and
		// gets its witness, while a repeat changes nothing.
		assert DEBUG.ENTER("Record Call Pattern {0} for {1}", Arrays.toString(argModes), predRef);
		Pair<IQualifiedFunctorReferenceHaver, GoalDomain> pair = 
			new Pair<IQualifiedFunctorReferenceHaver, GoalDomain>(predRef, new GoalDomain(argModes));
		if (iRefDomainPairs.add(pair)) {
			assert DEBUG.NESTING("Record New Call Pattern {0} for {1}", Arrays.toString(argModes), predRef);
			iNewTodo.add(pair);
			if (RECORD_WITNESS) {
				iWitness.put(pair, p);
			}
		} else {
			assert DEBUG.NESTING("Note Record Old Call Pattern {0} for {1}", Arrays.toString(argModes), predRef);
		}
		assert DEBUG.EXIT("Recorded Call Pattern {0} for {1}", Arrays.toString(argModes), predRef);
	}

	/**
	 * Collects the declared call patterns of pred from its foreign, mode,
	 * meta_predicate and determinacy declarations.
	 * @param pred
	 * @return the declared domains, or null if there are none
	 */
	public static PersistentHashSet<GoalDomain> getDeclaredDomain(PrologModelPredicate pred) {
		// Arity-0 predicates have no argument positions, so they yield null.
		if (pred.getArity() == 0) {
			return null; // never with declared domains
		}
		PersistentHashSet<GoalDomain> domains = null;

		domains= PersistentHashSet.<GoalDomain>emptySet();
		if (pred.isDeclaredForeign()) {
			assert Utils.noop();
			// The first foreign directive whose single template is a compound with this
			// predicate's name and arity is used.
			Term foreignTemplate = null;
			for (PrologModelDirective d: pred.getDirectives()) {
				if (d instanceof PrologModelForeignDirective) {
					PrologModelForeignDirective foreignDirective = (PrologModelForeignDirective)d;
					Term[] templates = 
						foreignDirective.getPredRefIndicators(pred.getPredRef());
					if (templates != null) {
						assert Utils.expect(templates.length == 1);
						if (templates.length == 1) {
							Term template = templates[0];
							if (Term.isCompound(template, pred.getName(), pred.getArity())) {
								foreignTemplate = template;
								break;
							}
						}
					}
				}
			}

			if (foreignTemplate != null) { // got => define
				boolean bad = false;
				final int n = foreignTemplate.getArity();
				ArgumentDomain[] args = new ArgumentDomain[n];
				for(int argIndex = 0; argIndex < n; argIndex++) {
					final Term argSpec = foreignTemplate.getArg(argIndex);
					final ITerm typeSpec;
					// A spec written as a one-element list [T] is unwrapped to T; any other list
					// gives a null spec, which then falls into the bad branch.
					if (Term.isCompound(argSpec, Name.FULL_STOP, 2)) {
						List<Term> asList = Term.asList(argSpec);
						if (asList != null && asList.size() == 1) {
							typeSpec = asList.get(0);
						} else {
							typeSpec = null;
						}
					} else {
						typeSpec = argSpec;
					}
					final ArgumentDomain argDomain;
					// +T leaves the position null, -T makes it OUTPUT_DECLARED, and anything else
					// marks the whole template bad so it adds no domain; e.g. foo(+integer, -atom)
					// gives [null, OUTPUT_DECLARED].
					if (Term.isCompound(typeSpec, Name.PLUS, 1)) {
						assert Utils.noop();
						argDomain = null;
					} else if (Term.isCompound(typeSpec, Name.MINUS, 1)) {
						argDomain = ArgumentDomain.OUTPUT_DECLARED;
					} else {
						assert Utils.unexpected();
						argDomain = null;
						bad = true;
					}
					args[argIndex] = argDomain;
				}
				if (! bad) {
					domains = domains.cons(new GoalDomain(args));
				}
			}
		}
		// Each template from a mode or meta_predicate directive adds one domain.
		if (pred.isDeclaredMode() || pred.isDeclaredMetaPredicate()) {
			for (PrologModelDirective d : pred.getDirectives()) {
				IPrologModelPredicateIndicatorDirective templateIndicatorDirective = null;
				if (d instanceof PrologModelModeDirective) {
					templateIndicatorDirective = (PrologModelModeDirective)d;
				} else if (d instanceof PrologModelMetaPredicateDirective) {
					templateIndicatorDirective = (PrologModelMetaPredicateDirective)d;
				}
				if (templateIndicatorDirective != null) {
					Term[] templateTerms = 
						templateIndicatorDirective.getPredRefIndicators(pred.getPredRef());
					if(templateTerms != null) {
						for (Term mt : templateTerms) {
							domains = modeTemplateGoalDomain(domains, mt, pred.isExported());
						}
					}
				}
			}
		}
		
		// Determinacy declarations
		for (PrologModelPredicateDeterminacyDirective i : pred.getDeterminacyDirectives()) {
			Term key = i.getKey();
			// Only keys matching this predicate's name and arity contribute.
			if (Term.isCompound(key, pred.getName(), pred.getArity())) {
				domains = modeTemplateGoalDomain(domains, key, pred.isExported());
			}
			assert Utils.noop(); // assume arg mode
		}
		
		// An empty set is reported as null, so callers test only for null.
		if (domains.isEmpty()) {
			return null;
		}
		return domains;
	}
	
	private static PersistentHashSet<GoalDomain> modeTemplateGoalDomain(
			PersistentHashSet<GoalDomain> domains, Term modeTerm, boolean isExported) {
		
		// getModule strips any module qualifier before the arguments are read.
		PrologLoadUnitModelManager.Parts parts = 
			PrologLoadUnitModelManager.getModule(modeTerm, null);
		if (parts != null) {
			modeTerm = parts.getTerm();
			assert modeTerm != null;
			final int n = modeTerm.getArity();
			ArgumentDomain[] args = new ArgumentDomain[n];
			for (int argIndex = 0; argIndex < n; argIndex++) {
				// Arguments whose principal name is - become output positions, marked as exported
				// when the predicate is; the rest stay null, e.g. mode p(+,-) on an exported p
				// gives [null, OUTPUT_DECLARED_EXPORTED].
				if (Name.MINUS.equals(Term.getName(modeTerm.getArg(argIndex)))) {
					args[argIndex] = isExported ? 
							ArgumentDomain.OUTPUT_DECLARED_EXPORTED
						:	ArgumentDomain.OUTPUT_DECLARED;
				}
			}
			domains = domains.cons(new GoalDomain(args));
		} else {
			assert Utils.unexpected();
		}
		return domains;
	}

	private PrologModelPredicate getPredicate(PrologLoadUnitModel model,
			IQualifiedFunctorReference predRef) {
			return model.getLocalPredicate(predRef);
	}

	public static BitSet blockInputArgumentPositions(PrologModelPredicate pred) {
		// Predicates without a block declaration get an empty BitSet without scanning directives.
		if (pred.isDeclaredBlock()) { // SLOW
			return blockInputArgumentPositionsSlowPath(pred);
		} else {
			return new BitSet();
		}
	}
	private static BitSet blockInputArgumentPositionsSlowPath(PrologModelPredicate pred) {
		BitSet positions = new BitSet();
		for (PrologModelDirective d : pred.getDirectives()) {
			if (d instanceof PrologModelBlockDirective) {
				PrologModelBlockDirective blockDirective = (PrologModelBlockDirective)d;
				assert Utils.noop(); // Find pattern for pred
				Term[] templateTerms = 
					blockDirective.getPredRefIndicators(pred.getPredRef());
				if (templateTerms != null) {
					for (Term template : templateTerms) {
						PrologLoadUnitModelManager.Parts parts = 
							PrologLoadUnitModelManager.getModule(template, null);
						if (parts != null) {
							int position = -1;
							template = parts.getTerm();
							assert Utils.invariant(template != null);
							// A template marks a position only when exactly one argument is the
							// atom -; e.g. p(-,?,?) sets bit 0, while p(-,-,?) and p(?,?,?) set
							// nothing.
							for (int argIndex = 0; argIndex < template.getArity(); argIndex++) {
								if (Term.isAtom(template.getArg(argIndex), Name.MINUS)) {
									if (position >= 0) {
										// ignore pattern with multiple -
										position = -1;
										break;
									}
									position = argIndex;
								}
							}
							if (position >= 0) {
								positions.set(position);
							}
						} else {
							assert Utils.unexpected();
						}
					}
				}
			}
		}
		return positions;
	}

	public static PrologModelPredicate getCachedPred(
			IQualifiedFunctorReference callerPredRef) {
		if (CACHE_PRED_DOMAINS) {
			Map<PrologModelPredicate, PersistentHashSet<GoalDomain>> cache = cCachedPredDomains;
			// Iterating a synchronized map requires holding its lock; the first predicate whose
			// reference matches is returned, and with several matches the weak map's order decides
			// which.
			synchronized (cache) {
				for (Map.Entry<PrologModelPredicate, PersistentHashSet<GoalDomain>> entry : cache.entrySet()) {
					if (callerPredRef.equals(entry.getKey().getPredRef())) {
						return entry.getKey();
					}
				}
			}
			return null;
		} else {
			return null;
		}
	}
	
	private final class PrePostOrderPrologTextTermVisitorExtension extends
			PrePostOrderPrologTextTermVisitor {
		private PrePostOrderPrologTextTermVisitorExtension(PrologLoadUnitModel model,
				ITerm textTerm, IPrePostOrderPrologTextTermVisitor visitor) {
			super(model, textTerm, visitor);
		}

		@Override
		protected IProgressMonitor getProgressMonitor() {
			// A new NullProgressMonitor per call, so traversals here report no progress and are
			// never cancelled through it.
			return new NullProgressMonitor();
		}
	}
	
}
