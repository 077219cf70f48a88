/*
 * Records the declarations a Prolog load unit makes through directives (volatile, mode, det and
 * nondet, block, meta_predicate, pseudo meta-predicate, character classification, singleton
 * warnings and hooks) into the model. Most directive kinds follow one path: build a directive
 * element, add it to the model once, then for each named predicate look up the local predicate or
 * define it. Next they report early problems such as a directive placed after clauses, a redundant
 * or conflicting declaration, or a duplicate, and finally attach the directive to the predicate.
 * Problems go to the shared earlyProblemRequestor, except for pseudo meta-predicates, whose
 * callers pass a requestor. Hook declarations are gathered in a lock-guarded map held by the
 * include root model.
 */
package se.melnenex.sicstus.core.model;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import se.melnenex.sicstus.core.ErrorWithFormatArgs;
import se.melnenex.sicstus.core.IProblemRequestor;
import se.melnenex.sicstus.core.IPrologElement;
import se.melnenex.sicstus.core.ISourceCharsProvider;
import se.melnenex.sicstus.core.PrologCore;
import se.melnenex.sicstus.core.WarningDirectiveTooLateInFile;
import se.melnenex.sicstus.scanner.IName;
import se.melnenex.sicstus.scanner.IQualifiedFunctorReference;
import se.melnenex.sicstus.scanner.Problem;
import se.melnenex.sicstus.scanner.Term;
import se.melnenex.sicstus.utils.Utils;

public final class PrologLoadUnitModel implements ISourceCharsProvider {

	/**
	 * Maps each predicate reference to every hook element declared for it. It is written only
	 * under getBigLock(), and only on a model that is not included, because included models
	 * forward their hooks to the include root.
	 */
	private final HashMap<IQualifiedFunctorReference, IPrologElement[]> iHooks = new HashMap<IQualifiedFunctorReference, IPrologElement[]>();

	// Problem requestor used for problems found in directives
	private IProblemRequestor earlyProblemRequestor;

	/**
	 * Mirrors the setting pushed to the scanner; it changes only through
	 * setLegacyCharClassification, which also updates the scanner.
	 */
	private boolean legacyCharClassification;

	/**
	 * True once a directive has switched singleton variable warnings off; it is the negation of
	 * the directive's on flag.
	 */
	private boolean iSuppressSingletonWarnings;

	/**
	 * The directive is created and added to the model once, however many predicates it names. Each
	 * predicate then gets its warnings and a reference to the directive.
	 */
	private void addVolatileDirective(List<IQualifiedFunctorReference> preds,
			Term rawTerm, List<Term> piList, IName modContext) {
		final IProblemRequestor problemRequestor = earlyProblemRequestor;
		final PrologModelVolatileDirective directive = new PrologModelVolatileDirective(
				preds, piList, rawTerm, modContext, this);
		addModelElement(directive, true, rawTerm.isRecovered());
		for (int i = 0; i < preds.size(); i++) {
			boolean warned = false;
			final IQualifiedFunctorReference p = preds.get(i);
			PrologModelPredicate predicate = getCurrentLocalPredicate(p);
			// piList runs parallel to preds, so a problem for the i-th predicate is placed on its
			// own indicator term. Without piList, problems fall back to the whole directive term.
			// For example, with piList [foo/1, bar/2], a problem about bar is attached to bar/2.
			final Term pi = piList != null ? piList.get(i) : null;
			final Term culprit = pi != null ? pi : rawTerm;
			// A predicate not yet known locally is defined here with no warning, since it cannot
			// have clauses yet.
			if (predicate == null) {
				predicate = definePredicate(p, culprit, rawTerm, pi);
			} else { // else output warnings
				// warned is fresh for every predicate, so at most one warning is issued per
				// predicate. The first check catches a predicate that already has clauses and was
				// not yet volatile; the second catches one that was already declared volatile.
				if (!warned && !predicate.isDeclaredVolatile()) {
					if (predicate.hasClauses()) {
						reportEarlyError(
								new WarningDirectiveTooLateInFile(
										IProblemRequestor.E_VOLATILE_DIRECTIVE_AFTER_FIRST_CLAUSE,
										directive, predicate), culprit,
								problemRequestor);
						warned = true;
					}
				}

				if (!warned && predicate.isDeclaredVolatile()) {
					reportEarlyError(
							IProblemRequestor.E_VOLATILE_DIRECTIVE_REDUNDANT,
							culprit, problemRequestor);
					warned = true;
				}
			}
			// The directive is attached even when a warning was reported, so the predicate still
			// counts as volatile afterwards.
			predicate.addVolatileDirective(directive);
		}
	}

	private void addModeDirective(List<MetaPredicateIndicator> preds,
			Term rawTerm, List<Term> piList, IName modContext) {
		final IProblemRequestor problemRequestor = earlyProblemRequestor;
		final PrologModelModeDirective directive = new PrologModelModeDirective(
				preds, piList, rawTerm, modContext, this);
		addModelElement(directive, true, rawTerm.isRecovered());
		// When the term list cannot be paired index by index with the parsed indicators, it is
		// dropped, and every culprit becomes the whole directive term.
		if (piList != null && piList.size() != preds.size()) {
			assert Utils.tellme();
			piList = null;
		}
		for (int i = 0; i < preds.size(); i++) {
			final MetaPredicateIndicator metaIndicator = preds.get(i);
			final IQualifiedFunctorReference predRef = metaIndicator
					.getPredRef();
			PrologModelPredicate predicate = getCurrentLocalPredicate(predRef);
			final Term pi = piList != null ? piList.get(i) : null;
			final Term culprit = pi != null ? pi : rawTerm;
			if (predicate == null) {
				predicate = definePredicate(predRef, culprit, rawTerm, pi);
			} else {
				CollectingProblemRequestor duplicateProblemsRequestor = null;
				// Earlier mode directives attached to this predicate are searched for indicators
				// naming the same reference. Any duplicates are collected first instead of being
				// reported at once.
				if (predicate.isDeclaredMode()) {
					for (final PrologModelDirective d : predicate
							.getDirectives()) {
						if (d instanceof PrologModelModeDirective) {
							final PrologModelModeDirective otherDirective = (PrologModelModeDirective) d;
							for (final MetaPredicateIndicator other : otherDirective
									.getModeIndicators()) {
								if (predRef.equals(other.getPredRef())) {
									if (duplicateProblemsRequestor == null) {
										duplicateProblemsRequestor = new CollectingProblemRequestor();
									}
									reportDuplicateMetaDirective(predRef,
											other, metaIndicator, rawTerm, pi,
											duplicateProblemsRequestor, false);
								}
							}
						}
					}
				}
				// Only one duplicate problem per predicate reaches the requestor: the most severe
				// one. Because isMoreSevereThan is a strict comparison, the first collected
				// problem wins a tie.
				if (duplicateProblemsRequestor != null) {
					// only report the most serious of the duplicate problems
					Problem mostSeriousProblem = null;
					for (final Problem p : duplicateProblemsRequestor
							.getProblems()) {
						if (mostSeriousProblem == null
								|| p.getSeverity().isMoreSevereThan(
										mostSeriousProblem.getSeverity())) {
							mostSeriousProblem = p;
						}
					}
					if (mostSeriousProblem != null) {
						problemRequestor.acceptProblem(mostSeriousProblem);
					}
				}
			}

			// The current directive is attached only now, so the duplicate search above never
			// compares it with itself.
			predicate.addModeDirective(directive);
		}
	}

	private void addDetDirective(List<IQualifiedFunctorReference> predRefs,
			Term rawTerm, List<Term> piList, IName modContext) {
		addDetDirectiveHelper(new PrologModelDetDirective(predRefs, piList,
				rawTerm, modContext, this), predRefs, rawTerm, piList);
	}

	private void addNonDetDirective(List<IQualifiedFunctorReference> preds,
			Term rawTerm, List<Term> piList, IName modContext) {
		addDetDirectiveHelper(new PrologModelNonDetDirective(preds, piList,
				rawTerm, modContext, this), preds, rawTerm, piList);
	}

	/**
	 * Shared by det and nondet directives; isDeterminate() decides which existing declaration
	 * conflicts and which is redundant. For example, a det directive on a predicate already
	 * declared nondet reports a conflict, and one on a predicate already declared det reports
	 * redundancy.
	 */
	private void addDetDirectiveHelper(
			final AbstractPrologModelDetDirective directive,
			List<IQualifiedFunctorReference> preds, Term rawTerm,
			List<Term> piList) {
		final boolean determinate = directive.isDeterminate();
		addModelElement(directive, true, rawTerm.isRecovered());
		for (int i = 0; i < preds.size(); i++) {
			final IQualifiedFunctorReference p = preds.get(i);
			PrologModelPredicate predicate = getCurrentLocalPredicate(p);
			final Term pi = piList != null ? piList.get(i) : null;
			final Term culprit = pi != null ? pi : rawTerm;
			if (predicate == null) {
				predicate = definePredicate(p, culprit, rawTerm, pi);
			} else {
				boolean warned = false;
				// The conflict check runs first, and warned makes the redundancy check skip once a
				// conflict has been reported.
				if (!warned
						&& (determinate ? predicate.isDeclaredNonDeterminate()
								: predicate.isDeclaredDeterminate())) {
					reportEarlyError(
							IProblemRequestor.E_PREDICATE_CONFLICTING_DETERMINACY_DECLARATION,
							culprit, earlyProblemRequestor);

					warned = true;
				}

				if (!warned
						&& (determinate ? predicate.isDeclaredDeterminate()
								: predicate.isDeclaredNonDeterminate())) {
					reportEarlyError(
							IProblemRequestor.E_PREDICATE_REDUNDANT_DETERMINACY_DECLARATION,
							culprit, earlyProblemRequestor);
					warned = true;
				}
			}
			predicate.addDetDirective(directive);
		}
	}

	/**
	 * The directive is recorded in the model every time, but the scanner is reconfigured only when
	 * the requested value differs from the current one.
	 */
	private void addLegacyCharClassificationDirective(boolean on,
			Term rawTerm, IName modContext) {
		PrologModelLegacyCharClassificationDirective directive = new PrologModelLegacyCharClassificationDirective(
				on, rawTerm, modContext, this);
		addModelElement(directive, true, rawTerm.isRecovered());
		if (getLegacyCharClassification() != on) {
			setLegacyCharClassification(on);
		}
	}

	public boolean getLegacyCharClassification() {
		return this.legacyCharClassification;
	}

	private void setLegacyCharClassification(final boolean on) {
		// Precondition: a scanner must already exist, because the new value is pushed to it
		// straight away.
		assert getScanner() != null;
		legacyCharClassification = on;
		legacyCharClassificationChanged();
	}

	private void legacyCharClassificationChanged() {
		getScanner().setLegacyCharClassification(getLegacyCharClassification());
	}

	private void addSingletonWarningDirective(boolean on, Term rawTerm,
			IName modContext) {
		PrologModelSingletonVariableDirective directive = new PrologModelSingletonVariableDirective(
				on, rawTerm, modContext, this);
		addModelElement(directive, true, rawTerm.isRecovered());
		// The directive says whether warnings are on, while the stored flag says whether they are
		// suppressed, hence the negation.
		boolean suppressWarning = !on;
		if (getSuppressSingletonWarnings() != suppressWarning) {
			setSuppressSingletonWarnings(suppressWarning);
		}
	}

	private boolean getSuppressSingletonWarnings() {
		return this.iSuppressSingletonWarnings;
	}

	private void setSuppressSingletonWarnings(boolean suppressSingletonWarnings) {
		this.iSuppressSingletonWarnings = suppressSingletonWarnings;
	}

	/**
	 * The argument must form a list of block specs. If it does not, a malformed-argument error is
	 * reported and nothing is added to the model.
	 */
	private void addBlockDirective(Term arg, Term rawTerm, IName modContext) {
		final List<Term> indicators = Term.asList(arg, true, true, false);
		final IProblemRequestor problemRequestor = earlyProblemRequestor;
		if (indicators == null) {
			reportEarlyError(
					IProblemRequestor.E_MALFORMED_DIRECTIVE_ARGUMENT, arg,
					rawTerm, problemRequestor);
			return;
		}
		// Parse problems are reported to the same early requestor, and a null result means no
		// directive is recorded.
		final List<MetaPredicateIndicator> preds = PrologCore
				.parseBlockIndicators(indicators, modContext, rawTerm,
						problemRequestor, this);
		if (preds != null) {
			addBlockDirective(preds, rawTerm, indicators, modContext);
		}
		// no change if parse failed
	}

	/**
	 * Unlike meta_predicate, a block directive warns whenever the predicate already has clauses,
	 * even if it was declared block before, and it makes no duplicate check.
	 */
	private void addBlockDirective(List<MetaPredicateIndicator> preds,
			Term rawTerm, List<Term> piList, IName modContext) {
		final IProblemRequestor problemRequestor = earlyProblemRequestor;
		PrologModelBlockDirective directive = new PrologModelBlockDirective(
				preds, piList, rawTerm, modContext, this);
		addModelElement(directive, true, rawTerm.isRecovered());
		if (piList != null && piList.size() != preds.size()) {
			// Can't map piList to preds, so drop piList.
			assert Utils.tellme();
			piList = null;
		}
		for (int i = 0; i < preds.size(); i++) {
			final MetaPredicateIndicator blockIndicator = preds.get(i);
			final IQualifiedFunctorReference predRef = blockIndicator
					.getPredRef();
			PrologModelPredicate predicate = getCurrentLocalPredicate(predRef);
			final Term pi = piList != null ? piList.get(i) : null;
			final Term culprit = pi != null ? pi : rawTerm;
			// The too-late check has to come before definition, because a predicate defined here
			// has no clauses.
			if (predicate != null && predicate.hasClauses()) {
				reportEarlyError(
						new WarningDirectiveTooLateInFile(
								IProblemRequestor.E_BLOCK_PREDICATE_DIRECTIVE_AFTER_FIRST_CLAUSE,
								directive, predicate), culprit, problemRequestor);
			}
			if (predicate == null) {
				predicate = definePredicate(predRef, culprit, rawTerm, pi);
			}
			// The predicate receives its own block indicator along with the shared directive, so
			// it keeps its per-predicate spec.
			predicate.addBlockDirective(directive, blockIndicator);
		}

	}

	private void addMetaPredicateDirective(Term arg, Term rawTerm,
			IName modContext) {
		final List<Term> indicators = Term.asList(arg, true, true, false);
		final IProblemRequestor problemRequestor = earlyProblemRequestor;
		if (indicators == null) {
			reportEarlyError(
					IProblemRequestor.E_MALFORMED_DIRECTIVE_ARGUMENT, arg,
					rawTerm, problemRequestor);
			return;
		}
		final List<MetaPredicateIndicator> preds = PrologCore
				.parseMetaPredicateIndicators(indicators, modContext, rawTerm,
						problemRequestor, this);
		if (preds != null) {
			final List<MetaPredicateIndicator> metaIndicators = preds;
			// Duplicates within one directive are checked only when every indicator parsed,
			// because the iterator pairs each parsed indicator with its source term by position.
			// For `p(:), p(:)`, the second p is reported against the first, using the second term
			// as location.
			if (metaIndicators != null && indicators != null
					&& metaIndicators.size() == indicators.size()) {
				// report duplicates within the same directive
				final Map<IQualifiedFunctorReference, MetaPredicateIndicator> s = new HashMap<IQualifiedFunctorReference, MetaPredicateIndicator>();
				final ListIterator<Term> iter = indicators.listIterator();
				for (final MetaPredicateIndicator metaIndicator : metaIndicators) {
					assert iter.hasNext();
					final Term indicator = iter.next();
					final IQualifiedFunctorReference ref = metaIndicator
							.getPredRef();
					final MetaPredicateIndicator existing = s.get(ref);
					if (existing != null) {
						reportDuplicateMetaDirective(ref, existing,
								metaIndicator, rawTerm, indicator,
								problemRequestor, true);
					} else {
						assert Utils.expect(!s.containsKey(ref));
						// Only the first occurrence of a reference is stored, so every later
						// repeat is compared with that first one.
						s.put(ref, metaIndicator);
					}
				}
			}

			addMetaPredicateDirective(preds, rawTerm, indicators, modContext);
		}
	}

	/**
	 * Each predicate can receive up to three kinds of report: a meaningless directive, a directive
	 * too late in the file, and duplicates against its earlier meta_predicate directives.
	 */
	private void addMetaPredicateDirective(List<MetaPredicateIndicator> preds,
			Term rawTerm, List<Term> piList, IName modContext) {
		final IProblemRequestor problemRequestor = earlyProblemRequestor;
		final PrologModelMetaPredicateDirective directive = new PrologModelMetaPredicateDirective(
				preds, piList, rawTerm, modContext, this);

		addModelElement(directive, true, rawTerm.isRecovered());
		if (piList != null && piList.size() != preds.size()) {
			// Can't map piList to preds, so drop piList.
			assert Utils.tellme();
			piList = null;
		}
		for (int i = 0; i < preds.size(); i++) {
			final MetaPredicateIndicator metaIndicator = preds.get(i);
			final IQualifiedFunctorReference predRef = metaIndicator
					.getPredRef();
			PrologModelPredicate predicate = getCurrentLocalPredicate(predRef);
			final Term pi = piList != null ? piList.get(i) : null;
			final Term culprit = pi != null ? pi : rawTerm;
			// A spec in which no argument is meta has no effect. It is reported as meaningless but
			// is still recorded and attached.
			boolean hasMeta = false;
			for (final MetaInfo argIndicator : metaIndicator
					.getArgIndicators()) {
				if (argIndicator.isMeta()) {
					hasMeta = true;
					break;
				}
			}
			final boolean isNoOp = !hasMeta;
			if (isNoOp) {
				reportEarlyError(
						new ErrorWithFormatArgs(
								IProblemRequestor.E_MEANINGLESS_META_PREDICATE_DIRECTIVE,
								culprit), culprit, rawTerm, problemRequestor);

			}
			// The too-late warning applies only to a predicate that already has clauses and had no
			// earlier meta_predicate declaration. Repeated declarations are handled by the
			// duplicate check below instead.
			if (predicate == null || predicate.isDeclaredMetaPredicate()
					|| !predicate.hasClauses()) {
				// nothing to report
			} else {
				reportEarlyError(
						new WarningDirectiveTooLateInFile(
								IProblemRequestor.E_META_PREDICATE_DIRECTIVE_AFTER_FIRST_CLAUSE,
								directive, predicate), culprit, problemRequestor);

			}
			if (predicate == null) {
				predicate = definePredicate(predRef, culprit, rawTerm, pi);
			} else {
				CollectingProblemRequestor duplicateProblemsRequestor = null;
				// The current directive is attached only at the end of this iteration, so only
				// earlier meta_predicate directives are compared here.
				if (predicate.isDeclaredMetaPredicate()) {
					for (final PrologModelDirective d : predicate
							.getDirectives()) {
						if (d instanceof PrologModelMetaPredicateDirective) {
							final PrologModelMetaPredicateDirective otherDirective = (PrologModelMetaPredicateDirective) d;
							for (final MetaPredicateIndicator other : otherDirective
									.getMetaIndicators()) {
								if (predRef.equals(other.getPredRef())) {
									if (duplicateProblemsRequestor == null) {
										duplicateProblemsRequestor = new CollectingProblemRequestor();
									}
									reportDuplicateMetaDirective(predRef,
											other, metaIndicator, rawTerm, pi,
											duplicateProblemsRequestor, true);
								}
							}
						}
					}
				}
				if (duplicateProblemsRequestor != null) {
					// only report the most serious of the duplicate problems
					Problem mostSeriousProblem = null;
					for (final Problem p : duplicateProblemsRequestor
							.getProblems()) {
						if (mostSeriousProblem == null
								|| p.getSeverity().isMoreSevereThan(
										mostSeriousProblem.getSeverity())) {
							mostSeriousProblem = p;
						}
					}
					if (mostSeriousProblem != null) {
						problemRequestor.acceptProblem(mostSeriousProblem);
					}
				}
			}

			predicate.addMetaPredicateDirective(directive, metaIndicator);
		}
	}

	/**
	 * Takes its problem requestor from the caller instead of using earlyProblemRequestor. Apart
	 * from defining unknown predicates, it only reports duplicates against earlier pseudo
	 * meta-predicate directives; there is no too-late or meaningless check.
	 */
	private void addPseudoMetaPredicateDirective(
			List<MetaPredicateIndicator> preds, Term rawTerm,
			List<Term> piList, IName modContext,
			IProblemRequestor problemRequestor) {
		final PrologModelPseudoMetaPredicateDirective directive = new PrologModelPseudoMetaPredicateDirective(
				preds, piList, rawTerm, modContext, this);

		addModelElement(directive, true, rawTerm.isRecovered());
		if (piList != null && piList.size() != preds.size()) {
			// Can't map piList to preds, so drop piList.
			assert Utils.tellme();
			piList = null;
		}
		for (int i = 0; i < preds.size(); i++) {
			final MetaPredicateIndicator metaIndicator = preds.get(i);
			final IQualifiedFunctorReference predRef = metaIndicator
					.getPredRef();
			PrologModelPredicate predicate = getCurrentLocalPredicate(predRef);
			final Term pi = piList != null ? piList.get(i) : null;

			if (predicate == null) {
				// The culprit term is needed only to define a new predicate, since duplicate
				// reports use pi and rawTerm directly.
				final Term culprit = pi != null ? pi : rawTerm;
				predicate = definePredicate(predRef, culprit, rawTerm, pi);
			} else {

				boolean foo = true;
				if (foo) {
					CollectingProblemRequestor duplicateProblemsRequestor = null;
					if (predicate.isDeclaredPseudoMetaPredicate()) {
						for (final PrologModelPseudoMetaPredicateDirective otherDirective : Utils
								.instances(Arrays.asList(predicate.getDirectives()),
										PrologModelPseudoMetaPredicateDirective.class)) {
							for (final MetaPredicateIndicator other : otherDirective
									.getMetaIndicators()) {
								if (predRef.equals(other.getPredRef())) {
									if (duplicateProblemsRequestor == null) {
										duplicateProblemsRequestor = new CollectingProblemRequestor();
									}
									reportDuplicateMetaDirective(predRef,
											other, metaIndicator, rawTerm, pi,
											duplicateProblemsRequestor, true);
								}
							}
						}
					}
					if (duplicateProblemsRequestor != null) {
						// only report the most serious of the duplicate problems
						Problem mostSeriousProblem = null;
						for (final Problem p : duplicateProblemsRequestor
								.getProblems()) {
							if (mostSeriousProblem == null
									|| p.getSeverity().isMoreSevereThan(
											mostSeriousProblem.getSeverity())) {
								mostSeriousProblem = p;
							}
						}
						if (mostSeriousProblem != null) {
							problemRequestor.acceptProblem(mostSeriousProblem);
						}
					}
				}
			}

			predicate.addPseudoMetaPredicateDirective(directive, metaIndicator);
		}
	}

	/**
	 * Parses a single spec for predRef. The spec may name the predicate with two fewer arguments
	 * than predRef, and the extra trailing arguments are then filled in as non-meta. For example,
	 * a spec parsed as foo/1 with indicators [m] for predRef foo/3 is copied to [m, null, null],
	 * and slots 1 and 2 become NON_META, giving an indicator for foo/3.
	 */
	private void addPseudoMetaPredicateDirective(final Term spec,
			final Term rawTerm, final IQualifiedFunctorReference predRef,
			final IName modContext, final IProblemRequestor problemRequestor) {
		final List<Term> indicators = Collections.singletonList(spec);
		final List<MetaPredicateIndicator> preds = PrologCore
				.parsePseudoMetaPredicateIndicators(indicators, modContext,
						rawTerm, problemRequestor, this);
		// Anything other than exactly one parsed indicator records nothing.
		if (preds != null && preds.size() == 1) {
			MetaPredicateIndicator metaIndicator = preds.get(0);
			if (!metaIndicator.getPredRef().equals(predRef)) {
				assert Utils.expect(metaIndicator.getPredRef().getModule() == predRef
						.getModule());
				assert Utils.expect(metaIndicator.getPredRef().getName() == predRef
						.getName());
				assert Utils.expect(metaIndicator.getPredRef().getArity() + 2 == predRef
						.getArity());
				// pad the extra arguments as non-meta
				MetaInfo[] t = Arrays.copyOf(
						metaIndicator.getArgIndicators(), predRef.getArity());
				for (int i = metaIndicator.getArgIndicators().length; i < predRef
						.getArity(); i++) {
					assert Utils.invariant(t[i] == null);
					t[i] = MetaInfo.NON_META;
				}
				metaIndicator = new MetaPredicateIndicator(predRef, t);
			}
			addPseudoMetaPredicateDirective(
					Collections.singletonList(metaIndicator), rawTerm,
					indicators, modContext, problemRequestor);
		} else {
			assert Utils.tellme();
		}
	}

	/**
	 * A hook directive is recorded only as a hook attribute keyed by the predicate reference.
	 */
	private void addHookPredicateDirective(IQualifiedFunctorReference predRef,
			PrologModelPredicateHookDirective d) {
		addHookAttribute(predRef, d);
	}

	/**
	 * An included model forwards to its include root, so every hook of a load unit collects in one
	 * map. The assertion ensures the forwarding cannot loop back to this model.
	 */
	private void addHookAttribute(IQualifiedFunctorReference predRef,
			IPrologElement d) {
		if (isIncluded()) {
			PrologLoadUnitModel includeRootModel = getIncludeRootModel();
			assert includeRootModel != this;
			includeRootModel.addHookAttribute(predRef, d);
			return;
		}
		// The map is modified only while holding getBigLock(), the same lock getHooks uses when it
		// copies the map.
		synchronized (getBigLock()) {
			if (!multiMapAdd(predRef, d, iHooks)) {
				assert Utils.unexpected();
			}
		}
	}

	/**
	 * Appends by building a new array one slot longer instead of changing the existing one. Arrays
	 * already handed out by getHooks, whose map copy shares the arrays, therefore stay unchanged.
	 * The result is true only when the key had no earlier value.
	 */
	private boolean multiMapAdd(IQualifiedFunctorReference key,
			IPrologElement value,
			HashMap<IQualifiedFunctorReference, IPrologElement[]> multiMap) {
		IPrologElement[] values = multiMap.get(key);
		if (values == null) {
			values = new IPrologElement[] { value };
		} else {
			values = Arrays.copyOf(values, values.length + 1);
			values[values.length - 1] = value;
		}
		return (multiMap.put(key, values) == null);
	}

	/**
	 * Returns a snapshot copied under the lock, so later hook additions do not appear in it. An
	 * included model returns its include root's hooks.
	 */
	public Map<IQualifiedFunctorReference, IPrologElement[]> getHooks() {
		if (isIncluded())
			return getIncludeRootModel().getHooks();
		synchronized (getBigLock()) {
			return new HashMap<IQualifiedFunctorReference, IPrologElement[]>(
					iHooks);
		}
	}
}
