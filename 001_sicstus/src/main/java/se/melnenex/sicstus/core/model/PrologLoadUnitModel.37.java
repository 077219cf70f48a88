/*
 * Runs the late checking pass over one Prolog load unit and sends every finding to the given
 * IProblemRequestor. It first runs the optional whole-unit analyses: reachability, determinacy and
 * modes. It then walks the unit's local predicates in the order their first clauses appear in the
 * source. For each predicate it checks declarations, documentation, argument arity, duplicate
 * clauses, layout, singleton variables, goals and DCG meta arguments. A final pass over the unit's
 * directives reports singleton, goal and unused-import problems. Progress runs through one
 * SubMonitor, and cancellation is checked between the opening phases by throwing
 * OperationCanceledException.
 */
package se.melnenex.sicstus.core.model;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IRegion;
import se.melnenex.sicstus.core.ErrorWithFormatArgs;
import se.melnenex.sicstus.core.IError;
import se.melnenex.sicstus.core.IProblemRequestor;
import se.melnenex.sicstus.core.ISourceCharsProvider;
import se.melnenex.sicstus.core.ITerm;
import se.melnenex.sicstus.core.PrologCore;
import se.melnenex.sicstus.core.PrologModelException;
import se.melnenex.sicstus.core.WarningUnusedImport;
import se.melnenex.sicstus.editor.PortrayedTermUtils;
import se.melnenex.sicstus.editor.RegionInfo;
import se.melnenex.sicstus.editor.SelectElementHandler;
import se.melnenex.sicstus.ide.plugin.PluginLog;
import se.melnenex.sicstus.preferences.PreferenceConstants;
import se.melnenex.sicstus.scanner.CSTNodeTerm;
import se.melnenex.sicstus.scanner.IFunctorReference;
import se.melnenex.sicstus.scanner.IName;
import se.melnenex.sicstus.scanner.IQualifiedFunctorReference;
import se.melnenex.sicstus.scanner.Name;
import se.melnenex.sicstus.scanner.PredicateReference;
import se.melnenex.sicstus.scanner.Scanner;
import se.melnenex.sicstus.scanner.Term;
import se.melnenex.sicstus.scanner.Token;
import se.melnenex.sicstus.ui.utils.RegionUtils;
import se.melnenex.sicstus.utils.Triple;
import se.melnenex.sicstus.utils.Utils;

/**
 * Predicates can hold clauses and directives from other load units, so the checks below keep
 * comparing getModel() against this instance and only judge elements that belong to this unit.
 */
public final class PrologLoadUnitModel implements ISourceCharsProvider {

	/**
	 * Callers must not hold getBigLock() and the model must already be initialized; both are
	 * checked by assertions. The method first runs the preference-gated analyses, then the
	 * per-predicate checks, then the directive checks. undefinedPredicates and
	 * warnedAboutNondynamicPredicates are created once and passed to every doVisitGoals and
	 * reportLateFDClauseWarnings call, so that state is shared across all clauses and directives
	 * of the unit. The determinacy result computed early is read again much later, in the
	 * multifile-cut check.
	 */
	private void reportLatePredicateWarnings(final IProgressMonitor pm, Set<IQualifiedFunctorReference> hooks, IProblemRequestor problemRequestor) {
		assert !Thread.holdsLock(getBigLock());

		assert Utils.expect(isInitialized());

		// Filled by the goal visitors and the FD clause checks for every clause and directive in
		// this run; it is not read directly in this method.
		Set<IQualifiedFunctorReference> undefinedPredicates = new HashSet<IQualifiedFunctorReference>();
		// Shared by every doVisitGoals call in this run, for clauses and for directives alike.
		Set<IQualifiedFunctorReference> warnedAboutNondynamicPredicates = new HashSet<IQualifiedFunctorReference>();
		
		// Both flags are fixed to true, so the work total on the next lines always follows the
		// first branch.
		boolean singletonWarnings = true;
		boolean visitGoals = true;
		final PrologModelPredicate[] preds = getLocalPredicates();
		int directivesWork = 10;
		// With singletonWarnings true, the total is preds.length + 1 + directivesWork. For
		// example, 20 local predicates give 20 + 1 + 10 = 31 ticks. The extra tick is the one
		// later taken by ensureReachablePredsInfo.
		final SubMonitor sm = SubMonitor.convert(pm, (singletonWarnings ? preds.length + 1 : (visitGoals ? (2 * preds.length) + 1 : preds.length)) + directivesWork);

		{
			boolean fooTestTexinfoParser = false;
			if (fooTestTexinfoParser) {
				testTexinfoParser();
			}
		}
		{ // test new indenter
			boolean fooTestNewIndenter = false;
			if (fooTestNewIndenter) {
				PortrayedTermUtils.testNewIndenter(this, sm.split(1));
			}
		}
		// Cancellation is checked before the costlier analyses start.
		if (sm.isCanceled()) {
            throw new OperationCanceledException();
        }

		// Reachability info is computed only when the preference is on. It takes the single setup
		// tick.
		if (getPreferenceStore().getBoolean(PreferenceConstants.P_INFER_REACHABILITY)) {
			// Compute or recompute the reachability info.
			this.ensureReachablePredsInfo(sm.newChild(1));
		}
		if (sm.isCanceled()) {
            throw new OperationCanceledException();
        }
		// Stays null unless determinacy inference is enabled. The multifile-clause check further
		// down reads it to spare clauses that are known never to succeed.
		DeterminismAnalyzer.DeterminismAnalysisResult determinismResult = null;
		if (getPreferenceStore().getBoolean(PreferenceConstants.P_INFER_DETERMINACY)) {
			determinismResult = this.analyzeDeterminacy(problemRequestor);
		}
		// Mode results are reported at once and are not kept for the later checks.
		if (getPreferenceStore().getBoolean(PreferenceConstants.P_INFER_MODES)) {
			ModeAnalyzer modeAnalyzer = new ModeAnalyzer();
			ModeAnalysisResult modeResult = modeAnalyzer.analyze(this);
			reportMode(modeResult, problemRequestor);
		}
		if (sm.isCanceled()) {
            throw new OperationCanceledException();
        }

		// After the setup phases, the remaining work is reset to the predicate count. Each clause
		// below then draws one tick with newChild(1).
		if (singletonWarnings) {
			sm.setWorkRemaining(preds.length);
		} else {
			if (visitGoals) {
				sm.setWorkRemaining(2 * preds.length);
			} else {
				sm.setWorkRemaining(preds.length);
			}
		}

		// Predicates are put in source order so that nextPreviousClause and
		// nextPreviousClauseRegion always describe the clause that textually precedes the current
		// one.
		List<PrologModelPredicate> sortedPreds = new ArrayList<PrologModelPredicate>(preds.length);
		Collections.addAll(sortedPreds, preds);
		// Orders predicates by the offset of their first clause that lies in this unit. Predicates
		// with no such clause sort after all others and compare equal among themselves. For
		// example, if p's first local clause is at offset 120 and q's is at 40, q comes first.
		final Comparator<PrologModelPredicate> locationComparator = new Comparator<PrologModelPredicate>() {
			@Override
			public int compare(PrologModelPredicate o1, PrologModelPredicate o2) {
				int cmp = 0;
				if (o1 == o2) {
					return cmp;
				}
				PrologModelClause o1FirstClause = null;
				PrologModelClause o2FirstClause = null;
				// The labeled block stops the scan at the first clause owned by this unit; clauses
				// from other units are ignored for ordering.
				forO1: {
					for (PrologModelClause cl : o1.getClauses()) {
						if (cl.getModel() == PrologLoadUnitModel.this) {
							o1FirstClause = cl;
							break forO1;
						}
					}
				}
				forO2: {
					for (PrologModelClause cl : o2.getClauses()) {
						if (cl.getModel() == PrologLoadUnitModel.this) {
							o2FirstClause = cl;
							break forO2;
						}
					}
				}
				if (o1FirstClause != null) {
					if (o2FirstClause != null) {
						cmp = Integer.compare(o1FirstClause.getOffset(), o2FirstClause.getOffset());
					} else {
						cmp = -1;
					}
				} else {
					if (o2FirstClause != null) {
						cmp = 1;
					} else {
						cmp = 0;
					}
				}
				return cmp;
			}
		};
		Collections.sort(sortedPreds, locationComparator);

        // Computed once because both the clause loop and the directive loop consult it for every
        // term.
        boolean checkVariableCaseConflicts = !isIgnored(IProblemRequestor.E_VARIABLE_DIFFER_IN_CASE_ONLY);

		// These carry over from one predicate to the next. They hold the region and clause most
		// recently processed, meaning a non-recovered clause of this unit. They start the
		// comment-context window of the following clause and supply the previousPredClause of the
		// following predicate.
		IRegion nextPreviousClauseRegion = null;
		PrologModelClause nextPreviousClause = null;
		for(PrologModelPredicate pred : sortedPreds) {
			
			IQualifiedFunctorReference predRef = pred.getPredRef();
			// Captured before this predicate's clauses update nextPreviousClause. It is therefore
			// the last processed clause of an earlier predicate, or null for the first one.
			final PrologModelClause previousPredClause = nextPreviousClause;
			
			// Duplicate block declarations are checked only for predicates that carry a block
			// declaration. All of the predicate's block directives are gathered first so that
			// their indicators can be compared pairwise.
			if (pred.isDeclaredBlock()) {
				List<PrologModelBlockDirective> blockDirectives = new ArrayList<PrologModelBlockDirective>();
				for (PrologModelDirective d : pred.getDirectives()) {
					if (d instanceof PrologModelBlockDirective) {
						blockDirectives.add((PrologModelBlockDirective)d);
					}
				}
				// For each indicator naming this predicate in a directive of this unit, every
				// other indicator naming the same predicate is compared with it, across all
				// gathered directives. A pair whose two indicators both lie in this unit is
				// visited once from each side. The return value of reportDuplicateBlockDirective
				// does not change the loop.
				for (PrologModelBlockDirective d1: blockDirectives) {
					MetaPredicateIndicator[] indicators = d1.getBlockIndicators();
					for(int i = 0; i < indicators.length; i++) {
						MetaPredicateIndicator mpi = indicators[i];
						// Indicators of directives from other units can only be the second member
						// of a pair, never the first.
						boolean skipDirective = d1.getModel() != this;
						if (skipDirective) continue;
						if (predRef.equals(mpi.getPredRef())) {
							for (PrologModelBlockDirective d2: blockDirectives) {
                                MetaPredicateIndicator[] indicators2 = d2.getBlockIndicators();
                                Term[] d2indicators = d2.getIndicators();
                                for (int j = 0; j < indicators2.length; j++) {
                                    MetaPredicateIndicator mpi2 = indicators2[j];
                                    // The second directive may lack source indicator terms; term2
                                    // is then passed on as null.
                                    Term term2 = d2indicators != null ? d2indicators[j] : null;
                                    // An indicator is never compared with itself, which identity
                                    // equality is enough to detect.
                                    if (mpi == mpi2)
                                        continue;
                                    if (!predRef.equals(mpi2.getPredRef()))
                                        continue;
                                    Term[] d1indicators = d1.getIndicators();
                                    // Without the first directive's indicator terms there is no
                                    // term1 to report at, so the pair is skipped.
                                    if (d1indicators == null)
                                        continue;
                                    // Indicator terms run parallel to getBlockIndicators(), so
                                    // index i picks the source term of mpi.
                                    assert d1indicators.length == indicators.length;
                                    Term term1 = d1indicators[i];
                                    Term globalTerm = d1.getTerm().getTerm();
                                    if (reportDuplicateBlockDirective(predRef, mpi, mpi2, globalTerm, term1, term2, problemRequestor)) {
                                        assert Utils.noop();
                                    }
                                }
							}
						}
					}
				}
			}

			// Predicates that are not defined get none of the checks below, only the
			// block-directive check above.
			if (!pred.isDefined(false)) {
				assert Utils.noop();
			} else {
				// One warning covers both cases: E_PREDICATE_NOT_USED when isUnused holds,
				// otherwise E_PREDICATE_NOT_REACHABLE. Nothing is reported when
				// predicateCulpritRegion gives no region.
				if (isUnreachable(predRef)) {
					IRegion culpritRegion = predicateCulpritRegion(pred);
					if (culpritRegion != null) {
						IError err = null;
						if (isUnused(predRef)) {
							err = IProblemRequestor.E_PREDICATE_NOT_USED;
						} else {
							err = IProblemRequestor.E_PREDICATE_NOT_REACHABLE;
						}
						reportLateError(new WarningPredicateNotReachable(err, predRef), culpritRegion.getOffset(), culpritRegion.getLength(), problemRequestor);
					}
				}
				// warned starts as true. It becomes false only when the missing-determinacy error
				// was raised here but that error kind is ignored. The mode warning below is issued
				// only then, and only when the predicate also has no mode declaration, so at most
				// one of the two declaration warnings is visible.
				if (pred.isExported()) {
					boolean hasDeterminacyDeclaration = DeterminismAnalyzer.getDeclaredDomain(pred) != null;
					boolean warned = true;
					if (hasDeterminacyDeclaration) {
						assert Utils.noop();
					} else {
						IRegion culpritRegion = predicateCulpritRegion(pred);
						if (culpritRegion != null) {
							boolean foo = true;
							if (foo) {
								// The predicate reference is passed both as the format argument
								// and as the element the error refers to.
								reportLateError( new ErrorExportedPredicateMissingDeterminacyDeclaration(IProblemRequestor.E_EXPORTED_PREDICATE_MISSING_DETERMINACY_DECLARATION, predRef, new Object[]{predRef,}, predRef), null, culpritRegion, problemRequestor );
							} else {
								reportLateError( new ErrorWithFormatArgs(IProblemRequestor.E_EXPORTED_PREDICATE_MISSING_DETERMINACY_DECLARATION, predRef), null, culpritRegion, problemRequestor );
							}
							warned = !this.isIgnored(IProblemRequestor.E_EXPORTED_PREDICATE_MISSING_DETERMINACY_DECLARATION);
						}
					}
					if (hasDeterminacyDeclaration || pred.isDeclaredMode()) {
						assert Utils.noop();
					} else if (warned) { // issue warning only if no determinism warning
					} else {
						IRegion culpritRegion = predicateCulpritRegion(pred);
						if (culpritRegion != null) {
							reportLateError( new ErrorWithFormatArgs(IProblemRequestor.E_EXPORTED_PREDICATE_MISSING_MODE_DECLARATION, predRef), null, culpritRegion, problemRequestor );
						}
					}
				}
				// Documentation is resolved only when at least one of the two documentation error
				// kinds is enabled. This avoids calling resolveDocumentation for every exported
				// predicate.
				if (pred.isExported()) {
					boolean hasDocs = true;
					boolean checkDocumentationIssues = false;
					if (!isIgnored(IProblemRequestor.E_EXPORTED_PREDICATE_MISSING_DOCUMENTATION) || !isIgnored(IProblemRequestor.E_EXPORTED_PREDICATE_MISSING_HEURISTIC_DOCUMENTATION)) {
						checkDocumentationIssues = true;
					}
					if (checkDocumentationIssues) {
						// The B component of the result lists the documenting elements; an empty
						// array means the predicate has no documentation.
						Triple<PrologModelTerm, PrologModelElement[], PrologModelPredicate> r = pred.resolveDocumentation();
						hasDocs = r.getB().length > 0;
						if (!hasDocs) {
							// culprit = documentable element (not necessarily comment)
							IRegion culpritRegion = predicateCulpritRegion(pred);
							// Resolved before the culprit test because it decides below whether
							// the report can be marked quick-fixable.
							IRegion clauseCulpritRegion = getClauseCulpritRegion(getFirstClauseInThisModel(pred));
							if (culpritRegion != null) {
								// Heuristic documentation is searched from the A component of the
								// first resolution. A documenter is kept only when the heuristic
								// result has at least one element.
								Triple<PrologModelTerm, PrologModelElement[], PrologModelPredicate> r2 = pred.resolveHeuristicDocumentation(r.getA());
								PrologModelPredicate heuristicDocumenter = null;
								if (r2 != null) {
									PrologModelElement[] r2Elements = r2.getB();
									if (r2Elements.length > 0) {
										heuristicDocumenter = r2.getC();
										assert Utils.noop();
									} else {
										heuristicDocumenter = null;
									}
								}

								// quickFixable holds only when both a clause culprit region and a
								// heuristic documenter exist. The error code depends on the
								// documenter: with no documenter
								// E_EXPORTED_PREDICATE_MISSING_HEURISTIC_DOCUMENTATION is used,
								// otherwise E_EXPORTED_PREDICATE_MISSING_DOCUMENTATION together
								// with the documenter's predicate reference.
								boolean quickFixable = clauseCulpritRegion != null ? heuristicDocumenter != null : false;
								reportLateError( new ErrorMissingDocumentation(heuristicDocumenter == null ? IProblemRequestor.E_EXPORTED_PREDICATE_MISSING_HEURISTIC_DOCUMENTATION : IProblemRequestor.E_EXPORTED_PREDICATE_MISSING_DOCUMENTATION, new Object[]{predRef}, heuristicDocumenter != null ? heuristicDocumenter.getPredRef() : null, quickFixable, predRef), null, culpritRegion, problemRequestor );
							}
						}
					}
				}
				if (pred.isDeclaredDynamic()) {
					reportLateDynamicPredicateDirectiveWarnings(pred, problemRequestor);
				}
                // The contents document is fetched once per predicate. If fetching fails, the
                // error is logged and contents stays null. A null contents turns off both the
                // per-clause layout checks and the suspicious-unused check after the clause loop.
                boolean warnAboutLayoutIssues = true;
                IDocument contents = null;
				if (warnAboutLayoutIssues) {
				    try {
				        contents = getContentsDocument();
				    } catch (PrologModelException e) {
				        PluginLog.logError(e);
				        assert Utils.unexpected();
				        contents = null;
                    }
				}
				// Set when a DCG clause finds a meta argument among the last two positions. After
				// the clause loop it triggers a search of the meta_predicate directives for the
				// declaration to blame.
				boolean badDCGMeta = false;
                assert pred != null;
                // Suspicious arity check. Only predicates with at least 4 clauses are examined.
                // For every argument position, the compound arguments found in this unit's
                // non-recovered clause heads are grouped by functor name and arity. A functor that
                // occurs exactly once is flagged when another arity of the same name occurs at
                // least 3 times at that position.
                if (true && !isIgnored(IProblemRequestor.E_SUSPICIOUS_ARITY)) {
                    int clauseArgSuspiciousArityMinimumCommonCountInclusive = 3;
                    int clauseArgSuspiciousArityMinimumClauseCountInclusive = 4;
                    if (pred.getClausesCount() >= clauseArgSuspiciousArityMinimumClauseCountInclusive) {
                        PrologModelClause[] clauses = pred.getClauses();
                        @SuppressWarnings("unchecked")
                        Map<IFunctorReference, List<Term>>[] argKeys = new Map[pred.getArity()];
                        for(int argNo =0, n = pred.getArity(); argNo < n; argNo++) {
                            for (PrologModelClause clause : clauses) {
                                boolean skipClause = clause.getModel() != this;
                                if (skipClause) continue;
                                if (clause.isRecovered()) continue;
                                assert Utils.invariant(clause.getModel() == this);
                                Term head = clause.getHead();
                                if (head == null) {
                                    assert Utils.unexpected();
                                    continue;
                                }
                                // A head with fewer arguments than the predicate has nothing at
                                // this position.
                                if (!(argNo < head.getArity())) continue;
                                Term arg = head.getArg(argNo);
                                if (Term.isCompound(arg)) {
                                    // The key is built with a null module, so arguments are
                                    // grouped by name and arity only.
                                    PredicateReference functor = new PredicateReference(arg.getName(), arg.getArity(), null);
                                    Map<IFunctorReference, List<Term>> keys = argKeys[argNo];
                                    if (keys == null) {
                                        argKeys[argNo] = keys = new HashMap<IFunctorReference, List<Term>>();
                                    }
                                    // Each list keeps the actual argument terms, so the single
                                    // occurrence of a rare functor can later be used as the
                                    // culprit term.
                                    List<Term> list = keys.computeIfAbsent( functor, f -> new ArrayList<Term>() );
                                    list.add(arg);
                                }
                            }
                        }
                        for(int argNo =0, n = pred.getArity(); argNo < n; argNo++) {
                            Map<IFunctorReference, List<Term>> keys = argKeys[argNo];
                            // With fewer than two distinct functors at a position, there is
                            // nothing to compare a rare one against.
                            if (keys == null || keys.size() <= 1) {
                                continue; // cannot be suspicious
                            }
                            @SuppressWarnings("unchecked")
                            Map.Entry<IFunctorReference, List<Term>>[] entries = keys.entrySet().toArray(new Map.Entry[0]);
                            // Sorting by name, then use count, then arity puts the less-used
                            // variants of a name first. For example, f/1 used once and f/2 used
                            // three times sort as f/1 then f/2.
                            java.util.Arrays.sort(entries, (a,b)->{
                                IFunctorReference aKey = a.getKey();
                                IFunctorReference bKey = b.getKey();
                                int cmp = aKey.getName().compareTo(bKey.getName());
                                if (cmp == 0) {
                                    cmp = Integer.compare(a.getValue().size(), b.getValue().size());
                                }
                                if (cmp == 0) {
                                    cmp = Integer.compare(aKey.getArity(), bKey.getArity());
                                }
                                return cmp;
                            });
                            for(int i = 0; i < entries.length; i++) {
                                java.util.Map.Entry<IFunctorReference, List<Term>> entry = entries[i];
                                // Only functors used exactly once are candidates; the count
                                // threshold applies to the neighbour they are compared with.
                                if (entry.getValue().size() != 1) {
                                    continue;
                                }
                                // Entries are sorted by name, then by number of uses, then by arity.
                                IFunctorReference entryFunctor = entry.getKey();
                                IName name = entryFunctor.getName();
                                // Only the immediately following entry is compared, and it must
                                // share the candidate's name.
                                if (i +1 < entries.length) {
                                    Map.Entry<IFunctorReference, List<Term>> nextEntry = entries[i+1];
                                    IFunctorReference nextEntryFunctor = nextEntry.getKey();
                                    if (name.equals(nextEntryFunctor.getName())) {
                                        // When the neighbour has fewer than 3 uses, the rest of
                                        // the name group is skipped. The do-while leaves i at the
                                        // group's last entry and the for loop's increment moves
                                        // past it. For example, with entries g/1 ×1, g/2 ×2, g/3
                                        // ×2 and h/1 ×1, i jumps from 0 to 2 and continues at h/1.
                                        if (nextEntry.getValue().size() < clauseArgSuspiciousArityMinimumCommonCountInclusive) {
                                            // Skip the rest of the entries with this name.
                                            do {
                                                ++i;
                                            } while (i + 1 < entries.length && name.equals(entries[i + 1].getKey().getName()));
                                            continue;
                                        }
                                        // The culprit is the single argument term that uses the
                                        // rare arity.
                                        Term culpritTerm = entry.getValue().get(0); 
                                        
                                        assert Utils.invariant(!Term.isRecovered(culpritTerm));
                                        
                                        boolean suppressWarning = false;
                                        // Terms of arity two or less may be operator notation, and
                                        // is checked through the concrete syntax. The warning is
                                        // suppressed when there is no name region, when the first
                                        // argument comes before the name (infix or postfix form),
                                        // or when a one-argument term has its name before the
                                        // argument and its first token is not isCT(). The last
                                        // rule does not apply when the name is the empty curly
                                        // name.
                                        if (culpritTerm.getArity() <= 2) {
                                            // Avoid some cases like: :-(?  ;-(?  ::(  ^(
                                            CSTNodeTerm cst = culpritTerm.getCST();
                                            IRegion nameRegion = cst.getNameRegion();
                                            // Without a name region the warning is suppressed.
                                            if (nameRegion == null) {
                                                suppressWarning = true;
                                            } else {
                                                Term firstArg = culpritTerm.getArg(0);
                                                if (firstArg.getOffset() < nameRegion.getOffset()) {
                                                    suppressWarning = true;
                                                } else {
                                                    if (culpritTerm.getArity() == 1 && nameRegion.getOffset() < firstArg.getOffset()) {
                                                        Token firstToken = cst.getTokens()[0];
                                                        if (!firstToken.isCT()) {
                                                            if (Name.EMPTY_CURLY.equals(culpritTerm.getName())) {
                                                                // '{}'(-)
                                                                assert Utils.noop();
                                                            } else {
                                                                suppressWarning = true;
                                                            }
                                                        } else {
                                                            assert Utils.noop();
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                        // Finds the clause of this unit that covers the culprit
                                        // term and remembers the region of the clause just before
                                        // it. The end of that earlier clause becomes the start of
                                        // the context window scanned for comments.
                                        if (!suppressWarning) {
                                            PrologModelClause culpritClause = null;
                                            IRegion previousClauseRegion = null;
                                            IRegion culpritClauseRegion = null;
                                            for(PrologModelClause clause:clauses) {
                                                boolean skipClause = clause.getModel() != this;
                                                if (skipClause) continue;
                                                if (clause.isRecovered()) continue;
                                                IRegion cRegion = clause.getRegion();
                                                if (RegionUtils.covers(cRegion, culpritTerm.getRegion())) {
                                                    culpritClause = clause; // found
                                                    culpritClauseRegion = culpritClause.getRegion();
                                                    break;
                                                }
                                                previousClauseRegion = cRegion;
                                            }
                                            {
                                                RegionInfo infoOrNull = null;
                                                // RegionUtils.exclusiveEnd may be negative here, for
                                                // example when there is no previous clause, so the
                                                // value is clamped to 0. It is also reset to 0 when
                                                // it lies past the start of the culprit clause.
                                                int previousClauseContextOffset = Math.max(0, RegionUtils.exclusiveEnd(previousClauseRegion));
                                                if (culpritClauseRegion == null || previousClauseContextOffset > culpritClauseRegion.getOffset()) {
                                                    // previousClauseContextOffset is bogus
                                                    previousClauseContextOffset = 0;
                                                }
                                                try {
                                                    infoOrNull = SelectElementHandler.getRegionInfo(culpritClause.getModel().getContentsDocument(), this, culpritClauseRegion, previousClauseContextOffset);
                                                } catch (BadLocationException | CoreException e) {
                                                    PluginLog.logError(e);
                                                }
                                                // Any comment token in the returned region info
                                                // whose text contains "arity" suppresses the report.
                                                if (infoOrNull != null) {
                                                    List<Token> tokens = infoOrNull.getTokens();
                                                    if (tokens != null) {
                                                        // A comment mentioning "arity" suppresses the warning.
                                                        for(Token token:tokens) {
                                                            if (token.isComment()) {
                                                                String commentText = token.getText();
                                                                if (commentText.contains("arity")) {
                                                                    suppressWarning = true;
                                                                    break;
                                                                }
                                                            }
                                                        }
                                                    }
                                                    assert Utils.noop(); // just to have a breakpoint
                                                }
                                            }
                                        }
                                        if (!suppressWarning) {
                                            // The message arguments are the culprit's arity, the
                                            // common arity and how many times that common arity
                                            // occurs. In the f/1 and f/2 example they would be 1,
                                            // 2 and 3.
                                            reportLateError(new ErrorWithFormatArgs(IProblemRequestor.E_SUSPICIOUS_ARITY, culpritTerm.getArity(), nextEntry.getKey().getArity(), nextEntry.getValue().size()), culpritTerm, problemRequestor);
                                        }
                                    }
                                }
                            }
                            assert Utils.noop(); // just to have a breakpoint
                        }
                    }
                }
                
                // clauseCount numbers this unit's clauses, recovered ones included. The
                // duplicate-clause message therefore refers to each clause's position among the
                // unit's clauses.
                int clauseCount = 0;
                PrologModelClause firstClauseInModel = null;
                PrologModelClause firstClauseInModel_ = null;
				// Semantic duplicate detection needs more than one clause and an enabled
				// E_DUPLICATE_CLAUSE. The map is keyed and valued by the same holder, so
				// putIfAbsent hands back the earlier equal clause.
				boolean reportSemanticClauseDuplicates = pred.getClausesCount() > 1 && !isIgnored(IProblemRequestor.E_DUPLICATE_CLAUSE);
				HashMap<SemanticClauseHolder, SemanticClauseHolder> clauseSemantics = reportSemanticClauseDuplicates ? new HashMap<SemanticClauseHolder, SemanticClauseHolder>() : null;
				// Tri-state cache. null means the first clause has not been checked for a
				// "duplicate" comment yet; otherwise the answer is stored. It is computed at most
				// once per predicate, and only when a duplicate is found that its own comments do
				// not excuse.
				Boolean firstClauseIgnoreDuplicate = null;
				for (PrologModelClause clause: pred.getClauses()) {
				    if (clause.getModel() == this) {
				        ++clauseCount;
				        if (clauseCount == 1) {
				            // The first clause of this unit is recorded even if it is recovered
				            // and skipped below. Its region is the one checked for a "duplicate"
				            // tag.
				            firstClauseInModel_ = clause;
				        }
				    }
					boolean skipClause = clause.getModel() != this;
					if (skipClause) continue;
					if (clause.isRecovered()) continue;
					
                    Term clauseTerm = clause.getTerm().getTerm();
                    assert firstClauseInModel_ != null;
					assert Utils.invariant(clause.getModel() == this);

					IRegion clauseRegion = clause.getRegion();
					// The previous clause region is read before it is overwritten with this
					// clause. That keeps it pointing at the textually preceding processed clause,
					// which may belong to an earlier predicate.
					IRegion previousClauseRegion = nextPreviousClauseRegion;
					nextPreviousClauseRegion = clauseRegion;
					nextPreviousClause = clause;
					
					if (checkVariableCaseConflicts) {
					    checkVariableCaseConflicts(clauseTerm, problemRequestor);
					}

					if (clauseSemantics != null) {
						// Perform semantic clause duplicate analyses
						SemanticClauseHolder clauseKey = SemanticClauseHolder.valueOf(clause);
						// The first occurrence goes into the map. A later clause that is
						// semantically equal gets the earlier holder back as current.
						SemanticClauseHolder current = clauseSemantics.putIfAbsent(clauseKey, clauseKey);
						if (current != null) {
							// current holds the earlier equal clause; the duplicate is reported at clause.
							boolean ignoreDuplicate = firstClauseIgnoreDuplicate != null ? firstClauseIgnoreDuplicate : false;
							{
								RegionInfo infoOrNull = null;
								// The window for this clause's comments starts at the end of the
								// preceding clause. A negative end is clamped to 0, and an end at
								// or beyond this clause's start is reset to 0.
								int previousClauseContextOffset = Math.max(0, RegionUtils.exclusiveEnd(previousClauseRegion));
								if (previousClauseContextOffset >= clauseRegion.getOffset()) {
									// previousClauseContextOffset is bogus
									previousClauseContextOffset = 0;
								}
								try {
									infoOrNull = SelectElementHandler.getRegionInfo(clause.getModel().getContentsDocument(), this, clauseRegion, previousClauseContextOffset);
								} catch (BadLocationException | CoreException e) {
										PluginLog.logError(e);
								}
								if (infoOrNull != null) {
									List<Token> tokens = infoOrNull.getTokens();
									if (tokens != null) {
										for(Token token:tokens) {
											if (token.isComment()) {
												String commentText = token.getText();
												// A comment in this clause's context that contains
												// "duplicate" marks the duplication as expected, and
												// the report is skipped.
												if (commentText.contains("duplicate")) {
													ignoreDuplicate = true;
													break;
												}
											}
										}
									}
									assert Utils.noop(); // just to have a breakpoint
								}
							}
							
							// When the duplicate itself is not tagged, the predicate's first
							// clause in this unit is checked once for a "duplicate" comment. A
							// positive answer there excuses all later duplicates of the predicate.
							if (!ignoreDuplicate && firstClauseIgnoreDuplicate == null) {
								// Unfortunately a bit more work is needed to check if the first clause is tagged as an expected duplication.
								IRegion firstClauseRegion = firstClauseInModel_.getRegion();
								// Compute previousClauseContextOffset
								RegionInfo infoOrNull = null;
								int previousClauseContextOffset = 0;
								// The window for the first clause starts at the end of
								// previousPredClause when that end lies before the first clause.
								// Otherwise the latest end before the first clause is taken from
								// the clauses of the previous predicate in this unit. For example,
								// with ends 50 and 300 and a first clause at 200, the window
								// starts at 50. With no previous predicate the window starts at 0.
								if (previousPredClause != null) {
									int end = previousPredClause.getExclusiveEnd();
									if (end < 0 || end >= firstClauseRegion.getOffset()) {
										// Choose the latest end offset before the first clause among the previousPredClause predicate clauses from this load unit.
										assert Utils.noop();
										for(PrologModelClause cl:previousPredClause.getPredicate().getClauses()) {
											if (cl.getModel() == this) {
												int clEnd = cl.getExclusiveEnd();
												if (clEnd >= 0 && clEnd < firstClauseRegion.getOffset()) {
													if (previousClauseContextOffset < clEnd) {
														previousClauseContextOffset = clEnd;
													} else {
														assert Utils.unexpected();
													}
												}
											}
										}
									} else {
										previousClauseContextOffset = end;
									}
								}
								try {
									infoOrNull = SelectElementHandler.getRegionInfo(firstClauseInModel_.getModel().getContentsDocument(), this, firstClauseRegion, previousClauseContextOffset);
								} catch (BadLocationException | CoreException e) {
									PluginLog.logError(e);
								}
								boolean tmp = false;
								if (infoOrNull != null) {
									List<Token> tokens = infoOrNull.getTokens();
									if (tokens != null) {
										for(Token token:tokens) {
											if (token.isComment()) {
												String commentText = token.getText();
												if (commentText.contains("duplicate")) {
													tmp = true;
													break;
												}
											}
										}
									}
									assert Utils.noop(); // just to have a breakpoint
								}
								firstClauseIgnoreDuplicate = tmp;
							}
							// The earlier clause's number is found by counting this unit's clauses
							// up to and including current.getClause(). For example, if the fifth
							// clause duplicates the second, the report carries 5 and 2. The error
							// is placed at the duplicate's head within its clause term.
							if (!ignoreDuplicate) {
								int previousClauseCount = 0;
								forClause: for(PrologModelClause cl:pred.getClauses()) {
								    if (cl.getModel() == this)
								        ++previousClauseCount;
								    if (cl == current.getClause())
								        break forClause;
								}
								int previousClauseNumber = previousClauseCount;
								reportLateError( new ErrorWithFormatArgs(IProblemRequestor.E_DUPLICATE_CLAUSE, clauseCount, previousClauseNumber), clause.getHead(), clauseTerm, problemRequestor);
							}
						}
					}

					// Each clause gets a child monitor of 4 units: x2 ends at 3, plus 1 for
					// layout. One unit is spent on singleton reporting and the remainder of x2 on
					// goal visiting. x2 is decremented as each step finishes.
					SubMonitor predSM = sm.newChild(1);
					int x2 = 1;
					x2++;
					x2++;
					predSM.setWorkRemaining(x2 + (warnAboutLayoutIssues ? 1 : 0));
					
					// Layout checks use the bracketed concrete-syntax offsets of the clause term
					// and run only when contents was obtained. A negative offset skips them.
					if (warnAboutLayoutIssues && contents != null) {
					    CSTNodeTerm termBracketedCST = clauseTerm.getBracketedCST();
					    ITerm culpritTerm = clauseTerm;
					    int termOffset, termLength;
					    boolean foo = true;
					    {
                            if (foo) {
                                termOffset = termBracketedCST.getOffset();
                                termLength = termBracketedCST.getLength();
                            } else {
                                termOffset = clauseTerm.getOffset();
                                termLength = clauseTerm.getLength();
                            }
                        }
                        int termEndOffset = termOffset + termLength;
                        if (termOffset >= 0) {
                            try {
                                int nLines = contents.getNumberOfLines(termOffset, termLength);
                                IRegion firstLineInfo = getLineInformationOfOffset(termOffset);
                                int firstLineOffset = firstLineInfo.getOffset();
                                // E_HEAD_NOT_AT_BOL is raised when the clause does not start at
                                // its line's beginning and that line begins with layout. For
                                // example, "  foo :- bar." at offset 2 is flagged. Text such as a
                                // preceding clause on the same line is not.
                                if (firstLineOffset < termOffset) {
                                    // Some part of the clause term beginning is not at the BOL.
                                    char bol = contents.getChar(firstLineOffset);
                                    if (Scanner.isLayout(bol)) {
                                        reportLateError( IProblemRequestor.E_HEAD_NOT_AT_BOL, culpritTerm, problemRequestor );
                                    }
                                }
                                // Each continuation line of a multi-line clause must start with
                                // layout. Otherwise it is accepted only when a comment covers its
                                // first character, when the line start still lies inside the head,
                                // or when it splits the name of a callable subterm. In every other
                                // case E_BODY_TERM_AT_BOL is reported as a zero-length region at
                                // the line start.
                                if (nLines > 1) {
                                    int line0 = contents.getLineOfOffset(termOffset);
                                    for(int ii = 1; ii < nLines; ii++) {
                                        int line = line0 + ii;
                                        IRegion lineInfo = contents.getLineInformation(line);
                                        int lineOffset = lineInfo.getOffset();
                                        assert Utils.expect(lineOffset < termEndOffset);
                                        char bol = contents.getChar(lineOffset);
                                        boolean isLayout = Scanner.isLayout(bol);
                                        if (isLayout) {
                                            // fine
                                        } else {
                                            List<PrologModelComment> commentsInRange = getCommentsInRange( lineOffset, lineOffset + 1 );
                                            if (commentsInRange != null && !commentsInRange.isEmpty()) {
                                                // fine
                                                assert Utils.noop(); // just to have a breakpoint
                                            } else {
                                                boolean bolIsInHead = false;
                                                boolean subTermNameStraddlesBol = false;
                                                Term headTerm = clause.getHead();
                                                if (headTerm != null) {
                                                    int headOffset, headTermLength;
                                                    if (foo) {
                                                        CSTNodeTerm headbracketedCST = headTerm.getBracketedCST();
                                                        headOffset = headbracketedCST.getOffset();
                                                        headTermLength = headbracketedCST.getLength();
                                                    } else {
                                                        headOffset = headTerm.getOffset();
                                                        headTermLength = headTerm.getLength();
                                                    }

                                                    int headEndExlusive = headOffset + headTermLength;
                                                    if (lineOffset < headEndExlusive) {
                                                        bolIsInHead = true;
                                                    }
                                                }
                                                if (!bolIsInHead) {
                                                    // Subterms that start after the line start or end at
                                                    // or before it are dropped; only subterms spanning
                                                    // the line start are examined. A subterm that begins
                                                    // exactly at the line start ends the search without
                                                    // granting the exemption.
                                                    for(Iterator<Term> itr = Term.subTerms(clauseTerm).iterator(); itr.hasNext();) {
                                                        Term t = itr.next();
                                                        int tOffset = t.getOffset();
                                                        if (tOffset > lineOffset) {
                                                            itr.remove();
                                                            continue;
                                                        }
                                                        int tEndExlusive = tOffset + t.getLength();
                                                        if (tEndExlusive <= lineOffset) {
                                                            itr.remove();
                                                            continue;
                                                        }
                                                        assert Utils.invariant(tOffset <= lineOffset);
                                                        // tOffset may be the same as lineOffset, and then lineOffset is allowed
                                                        assert Utils.invariant(lineOffset < tEndExlusive);
                                                        if (tOffset == lineOffset) {
                                                            break;
                                                        }
                                                        if (t.isCallable()) {
                                                            IRegion nameRegion = t.getNameRegion();
                                                            if (nameRegion != null) {
                                                                int nameStartOffset = nameRegion.getOffset();
                                                                int nameEndExclusive = nameStartOffset + nameRegion.getLength();
                                                                // Both comparisons are strict, so a name that begins
                                                                // exactly at the line start does not count as
                                                                // straddling it.
                                                                if (nameStartOffset < lineOffset && lineOffset < nameEndExclusive) {
                                                                    // lineOffset is inside the name of a subterm of the clause
                                                                    subTermNameStraddlesBol = true;
                                                                    break;
                                                                }
                                                            }
                                                        }
                                                    }
                                                }
                                                if (bolIsInHead || subTermNameStraddlesBol) {
                                                    // allowed
                                                } else {
                                                    // A clause body line starts at the BOL
                                                    reportLateError(IProblemRequestor.E_BODY_TERM_AT_BOL, lineOffset, 0, problemRequestor);
                                                }
                                            }
                                        }
                                    }
                                }
                            } catch(BadLocationException e) {
                                PluginLog.logError(e);
                            } catch (CoreException e) {
                                PluginLog.logError(e);
                            }
                        }
					}
					
					{
					    switch(clause.getClauseType()) {
					    case DCG:
					    case PLAIN:
					    {
                            // The variable info is computed once per clause and shared by
                            // singleton reporting and goal visiting.
                            ITermVarInfoExtension termVarInfo = SingletonVariableTermProcessor.getTermVarInfoExtension( clauseTerm, clause.getModuleContext(), clause.getModel() );
                            x2--;
                            assert x2 >= 0;
                            reportSingletonWarnings(termVarInfo, problemRequestor);
                            predSM.worked(1);
                            x2--;
                            assert x2 >= 0;
                            
                            // For DCG clauses the meta info is checked at the last two positions
                            // of the predicate's arity, arity-2 and arity-1. The error gives the
                            // 1-based position; with arity 4, positions 3 and 4 can be reported.
                            if (clause.getClauseType() == ClauseType.DCG) {
                                MetaInfo[] metaInfo = pred.getMetaInfo();
                                if (metaInfo != null) {
                                    int arity = pred.getArity();
                                    assert metaInfo.length >= arity;

                                    for(int argPos=arity-2; argPos < arity; argPos++) {
                                        MetaInfo dcgArgMetaInfo = metaInfo[argPos];
                                        if (dcgArgMetaInfo != null && dcgArgMetaInfo.isMeta()) {
                                            badDCGMeta = true;
                                            reportEarlyError( new ErrorWithFormatArgs(IProblemRequestor.E_DCG_ARGUMENT_META, argPos+1), clause.getHead(), clauseTerm, problemRequestor );
                                        }
                                    }
                                }
                            }
                            assert x2 > 0;
                            // A one-element array serves as an out parameter for doVisitGoals. It
                            // stays null when no answer about non-local cuts was produced.
                            Boolean[] hasNonLocalCut = new Boolean[1];
                            doVisitGoals(clause, termVarInfo, predSM.newChild(x2), undefinedPredicates, warnedAboutNondynamicPredicates, hasNonLocalCut, problemRequestor);
                            x2--;
                            assert x2 >= 0;
                            // E_MULTIFILE_CLAUSE_WITHOUT_CUT is raised for a clause of a multifile
                            // predicate that is known to have no non-local cut. Clauses of
                            // predicates declared nondeterminate or with a mode declaration are
                            // exempt, and so are clauses that determinacy analysis shows never
                            // succeed.
                            if (hasNonLocalCut[0] != null && pred.isDeclaredMultifile() && !hasNonLocalCut[0]) {
                                if (pred.isDeclaredNonDeterminate()) {
                                    assert Utils.noop();
                                } else if (pred.isDeclaredMode()) {
                                    assert Utils.noop();
                                } else {
                                    /*
                                     * A clause known to never succeed cannot commit to a solution.
                                     */
                                    boolean knownUnsuccessful = false;
                                    if (determinismResult != null) {
                                        // The clause domains are looked up per predicate and run
                                        // parallel to pred.getClauses(). The clause's index in
                                        // that array selects its domain.
                                        DeterminismAnalyzer.GoalDomainEnum[] clauseDomains = determinismResult.getPredClauseDomains().get(clause.getPredicate());
                                        if (clauseDomains != null) {
                                            DeterminismAnalyzer.GoalDomainEnum clauseDomain = null;
                                            PrologModelClause[] clauses2 = pred.getClauses();
                                            assert Utils.expect(clauses2.length == clauseDomains.length);
                                            forClauses: for(int i = 0; i < clauses2.length; i++) {
                                                PrologModelClause cl = clauses2[i];
                                                if (cl == clause) {
                                                    if (i < clauseDomains.length) {
                                                        clauseDomain = clauseDomains[i];
                                                        if (DeterminismAnalyzer.GoalDomainEnum.getSolutions(clauseDomain).isUnsuccessful()) {
                                                            knownUnsuccessful = true;
                                                        }
                                                    }
                                                    break forClauses;
                                                }
                                            }
                                        }
                                    }
                                    if (!knownUnsuccessful) {
                                        reportEarlyError(IProblemRequestor.E_MULTIFILE_CLAUSE_WITHOUT_CUT, clause.getHead(), clauseTerm, problemRequestor);
                                    }
                                }
                            }

                            break;
					    }
					    case FD:
					    {
					        // FD clauses get their own late checks, which take 2 units of the
					        // clause monitor and share undefinedPredicates.
					        reportLateFDClauseWarnings(problemRequestor, undefinedPredicates, pred, clause, predSM.newChild(2));
					        break;
					    }
					    case MACRO:
					    {
					        assert Utils.noop();
					        break;
					    }
					    default:
					        assert Utils.unexpected();
					    }
					}
				}
				// Suspicious unused predicate check. It applies when the previous predicate in
				// source order has the same name and module but a different arity, and its last
				// clause ends on the line just before this predicate's first clause. Both clauses
				// must be non-recovered with non-zero arity. The error is raised when this
				// predicate is unused and the previous one is used. For example, foo/3 starting
				// right after foo/2 is flagged when only foo/2 is called.
				firstClauseInModel = firstClauseInModel_;
				if (warnAboutLayoutIssues && contents != null && firstClauseInModel != null) {
				    if (previousPredClause != null) {
						if (previousPredClause.getName().equals(pred.getName())
								&& previousPredClause.getArity() != pred.getArity()
								&& Objects.equals(previousPredClause.getModule(), pred.getModule()) ) {
						    // The inclusive end is used so that the line found is the line of the
						    // previous clause's last character.
						    int previousClauseEnd = RegionUtils.inclusiveEnd(previousPredClause.getRegion());
						    int clauseStart = firstClauseInModel.getOffset();
						    if (previousClauseEnd >= 0 && clauseStart >= 0) {
						        try {
						            int previousClauseEndLine = contents.getLineOfOffset(previousClauseEnd);
						            int clauseStartLine = contents.getLineOfOffset(clauseStart);
						            assert Utils.happens(previousClauseEndLine > clauseStartLine);
						            if (previousClauseEndLine+1 == clauseStartLine) {
						                assert Utils.noop();
						                if (!firstClauseInModel.isRecovered() && !previousPredClause.isRecovered()) {
						                    if (firstClauseInModel.getArity() != 0 && previousPredClause.getArity() != 0) {
						                        if (isUnused(firstClauseInModel.getPredRef())
						                                && !isUnused(previousPredClause.getPredRef())) {
						                            IRegion culpritRegion = getClauseCulpritRegion(firstClauseInModel);
						                            if (culpritRegion != null) {
						                                reportLateError( new ErrorWithFormatArgs(IProblemRequestor.E_PREDICATE_NOT_USED_SUSPICIOUS, firstClauseInModel.getPredRef(), previousPredClause.getPredRef()), null, culpritRegion, problemRequestor );
						                            }
						                        }
						                    } else {
						                        assert Utils.noop();
						                    }
						                } else {
						                    assert Utils.noop();
						                }
						            }
						        } catch (BadLocationException e) {
						            PluginLog.logError(e);
						        }
						    }
                        }
					}
				}
				// After a DCG meta argument was found, the meta_predicate directives naming this
				// predicate are searched. The report points at the offending spec argument among
				// the last two positions of the declaration.
				if (badDCGMeta) {
				    int predArity = pred.getArity();
				    Term culprit = null;
				    Term outerCulprit = null;
                    for (PrologModelDirective d: pred.getDirectives()) {
                        if (d instanceof PrologModelMetaPredicateDirective) {
                            PrologModelMetaPredicateDirective dd = (PrologModelMetaPredicateDirective)d;
                            MetaPredicateIndicator[] metaIndicators = dd.getMetaIndicators();
                            Term[] indicators = dd.getIndicators();
                            boolean reported = false;
                            boolean bad = false;
                            for (int i = 0; i < metaIndicators.length; i++) {
                                MetaPredicateIndicator mi = metaIndicators[i];
                                if (mi == null) continue;
                                if (predRef.equals(mi.getPredRef())) {
                                    MetaInfo[] argIndicators = mi.getArgIndicators();
                                    // A spec with fewer argument indicators than the predicate's
                                    // arity cannot hold the last two positions and is skipped.
                                    if (!(argIndicators.length >= predArity)) continue;
                                    for(int argNo=predArity-2; argNo < predArity; argNo++) {
                                        if (argIndicators[argNo] == null || !argIndicators[argNo].isMeta()) {
                                            continue;
                                        }
                                        bad = true;
                                        if (indicators != null && indicators.length > i) {
                                            Term indicator = indicators[i];
                                            outerCulprit = indicator;
                                            // The precise culprit is the spec term's argument at
                                            // argNo, and it can be found only when the indicator
                                            // is a compound of the predicate's arity. Otherwise
                                            // the directive-level fallback below reports on the
                                            // whole directive term and region.
                                            if (Term.isCompound(indicator, predArity)) {
                                                culprit = indicator.getArg(argNo);
                                                if (culprit != null && outerCulprit != null) {
                                                    reportLateError(new ErrorWithFormatArgs(IProblemRequestor.E_DEFINING_DCG_META_ARG, predRef), culprit, outerCulprit, problemRequestor);
                                                    reported = true;
                                                }
                                            }
                                        }
                                        assert Utils.expect(culprit != null);
                                    }
                                }
                            }
                            if (bad && !reported) {
                                assert Utils.unexpected();
                                reportLateError(new ErrorWithFormatArgs(IProblemRequestor.E_DEFINING_DCG_META_ARG, predRef), dd.getTerm().getTerm(), dd.getRegion(), problemRequestor);
                            }
                        }
                    }
				}
	                
			}
		}
		// Directive pass. The remaining work is reset to the element count. Each directive takes
		// the work of all elements since the previous directive plus its own. For example, with
		// elements [clause, clause, directive], the directive gets newChild(3).
		boolean visitDirectives = true;
		if (visitDirectives) {
			PrologModelElement[] elements = getElements();
			int elementsRemaining = elements.length;
			int workRemaining = elementsRemaining;
			sm.setWorkRemaining(workRemaining);
			for(PrologModelElement e: elements) {
				elementsRemaining--;
				assert workRemaining > elementsRemaining;
				if (e instanceof PrologModelDirective) {
					assert Utils.invariant(e.getModel() == this);
					PrologModelDirective directive = (PrologModelDirective)e;
					Term directiveTerm = directive.getTerm().getTerm();
					assert workRemaining > elementsRemaining;
					// The work of the elements skipped since the previous directive goes to this one.
					SubMonitor dirSM = sm.newChild(workRemaining - elementsRemaining);
					workRemaining = elementsRemaining;
					assert workRemaining >= 0;
					// Five units are budgeted per directive. x2 counts them down as the singleton
					// and goal steps finish.
					int x2 = 5;
					dirSM.setWorkRemaining(x2);
					IName directiveModuleContext = directive.getModuleContext();
					ITermVarInfoExtension termVarInfo = SingletonVariableTermProcessor.getTermVarInfoExtension( directiveTerm, directiveModuleContext, directive.getModel() );
					if (checkVariableCaseConflicts) {
						checkVariableCaseConflicts(directiveTerm, problemRequestor);
					}
					x2--;
					assert x2 > 0;
					// Singleton warnings are skipped for directives that PrologCore marks as
					// suppressing them. Variable case conflicts are still checked above.
					if (!PrologCore.isSuppressedSingletonWarningDirective(directiveTerm, directiveModuleContext)) {
						reportSingletonWarnings(termVarInfo, problemRequestor);
						dirSM.worked(1);
						x2--;
						assert x2 > 0;
					}
					// Goals of recovered directive terms are not visited. Their work unit stays
					// unused.
					if (!directiveTerm.isRecovered()) {
						doVisitGoals(directive, termVarInfo, dirSM.newChild(1), undefinedPredicates, warnedAboutNondynamicPredicates, problemRequestor);
					}
					x2--;
					assert x2 >= 0;
					
					// Unused-import check for use_module directives. It runs only with exactly one
					// imported module and an imports argument that Term.asList can turn into a
					// list.
					if (directive instanceof PrologModelUseModuleDirective) {
						PrologModelUseModuleDirective loadDirective = (PrologModelUseModuleDirective)directive;
						Term importsTerm = loadDirective.getImportsTerm();
						IModuleInfo[] importedModules = loadDirective.getImportedModules();
						if (importedModules.length == 1) {
							IModuleInfo importedModule = importedModules[0];
							List<Term> imports = Term.asList(importsTerm);
							if (imports != null) {
								assert Utils.invariant(loadDirective.getPathInfos() != null && loadDirective.getPathInfos().length >= 1);
								// The import list is parsed against the module of the first path
								// info. parseExports returns one reference per import term, so
								// importIdx walks imports in step with importPreds.
								IName importPredsModule =loadDirective.getPathInfos()[0].iModule;
								
								List<IQualifiedFunctorReference> importPreds = parseExports(imports, importPredsModule, null, null);
								if (importPreds != null) {
									assert importPreds.size() == imports.size();
									int importIdx = 0;
									for (IQualifiedFunctorReference predRef:importPreds) {
								        // Each import that is not referenced yields
								        // E_UNUSED_IMPORT on its own import term. The warning's
								        // predicate reference is rebuilt with the imported
								        // module's name rather than the module used for parsing.
								        if (isUnReferenced(predRef,false)) {
								            IQualifiedFunctorReference importedPredRef = makePredicateKey(predRef.getName(), predRef.getArity(), importedModule.getName());
								            Term importTerm = imports.get(importIdx);
								            reportLateError( new WarningUnusedImport(IProblemRequestor.E_UNUSED_IMPORT, new Object[]{importedPredRef}
                                                    , directive, importsTerm, importTerm), importTerm, directiveTerm, problemRequestor);
								        }
										importIdx++;
									}
								}
							}
						}
					}
				}
			}
		}
	}
	
}
