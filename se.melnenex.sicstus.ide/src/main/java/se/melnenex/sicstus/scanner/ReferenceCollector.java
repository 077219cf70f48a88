/*
 * Finds the places in indexed Prolog load-unit models that define, call or refer to a single
 * functor. visitReferences passes an anonymous model visitor to IndexModelProcessor, limited to
 * the searched projects. For each predicate clause and each directive, the visitor asks the
 * element for its callees and references. It filters them with isMatchingReference and reports
 * hits to the caller's IReferenceVisitor. Each hit is a tuple of term, load unit, matched
 * reference, model and enclosing element.
 */
package se.melnenex.sicstus.scanner;

import com.github.krukow.clj_lang.IPersistentList;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubMonitor;

import se.melnenex.sicstus.core.IPrologElement;
import se.melnenex.sicstus.core.IPrologLoadUnitHandle;
import se.melnenex.sicstus.core.ITerm;
import se.melnenex.sicstus.core.model.PrologLoadUnitModel;
import se.melnenex.sicstus.core.model.PrologModelClause;
import se.melnenex.sicstus.core.model.PrologModelDirective;
import se.melnenex.sicstus.core.model.PrologModelPredicate;
import se.melnenex.sicstus.core.model.PrologModelTextElement;
import se.melnenex.sicstus.ide.plugin.DebugTracer;
import se.melnenex.sicstus.utils.FiveTuple;
import se.melnenex.sicstus.utils.FourTuple;
import se.melnenex.sicstus.utils.Pair;
import se.melnenex.sicstus.utils.PersistentUtils;
import se.melnenex.sicstus.utils.Utils;

/**
 * Needed for the generic array cast that creates NO_TUPLES.
 */
@SuppressWarnings("unchecked")
public class ReferenceCollector {

	private static final DebugTracer DEBUG = new DebugTracer();
	/**
	 * Shared empty array, used both as the toArray type argument and as the value for a list that
	 * is still null.
	 */
	private static final FourTuple<ITerm, IPrologLoadUnitHandle, IQualifiedFunctorReference, PrologLoadUnitModel>[] NO_TUPLES = (FourTuple<ITerm, IPrologLoadUnitHandle, IQualifiedFunctorReference, PrologLoadUnitModel>[]) new FourTuple[0];
	private static final boolean iResolveRefs = false;

	private final IQualifiedFunctorReference iFunctor;
	/**
	 * A copy of the caller's collection, or null when none was given; it is passed unchanged to
	 * IndexModelProcessor.
	 */
	private final HashSet<IProject> iSearchedProjects;

	/**
	 * The unit argument is not stored. The functor and its name must be non-null because
	 * isMatchingReference calls iFunctor.getName().equals.
	 */
	public ReferenceCollector(IQualifiedFunctorReference functor, IPrologLoadUnitHandle unit, Collection<IProject> searchedProjects) {
		assert functor != null;
		assert functor.getName() != null;
		iFunctor = functor;
		iSearchedProjects = searchedProjects != null ? new HashSet<>(searchedProjects) : null;
	}

	public void visitReferences(IReferenceVisitor visitor, IProgressMonitor monitor) {
		new IndexModelProcessor(iSearchedProjects).visitModels(new IPrologLoadUnitModelVisitor() {

			@Override
			public int visitModel(PrologLoadUnitModel model, IProgressMonitor monitor) {
				// Starts from the flag set 7. For included files the lowest bit is cleared, which
				// per the comment below stops their predicates being visited; visitPredicate
				// asserts this.
				int visitFlags = 7;
				if (model.isIncluded()) {
					// predicates of included files are not visited
					visitFlags &= ~1;
				}
				return visitFlags;
			}

			@Override
			public void leaveModel(PrologLoadUnitModel model, IProgressMonitor monitor) {
				// nothing to do
			}

			@Override
			public boolean visitPredicate(PrologModelPredicate predicate, PrologLoadUnitModel model, IProgressMonitor monitor) {
				// Progress is first sized to the clause count plus one. The setWorkRemaining calls
				// after the loop resize it for the final two reports.
				SubMonitor sm = SubMonitor.convert(monitor, 10);
				assert Utils.invariant(!model.isIncluded());

				PrologModelClause[] clauses = predicate.getClauses();
				sm.setWorkRemaining(clauses.length + 1);

				// allocated once for all clauses; extractMatchingReferences clears them after each use

				final Map<IQualifiedFunctorReference, IPersistentList<Pair<ITerm, IPrologLoadUnitHandle>>> clauseCallees = new HashMap<>();
				// Only the callee and reference maps are allocated; the other three categories are
				// passed as null.
				final Map<IPrologElement, IPersistentList<Pair<ITerm, IPrologLoadUnitHandle>>> clauseOthers = null;
				final Map<IQualifiedFunctorReference, IPersistentList<Pair<ITerm, IPrologLoadUnitHandle>>> clauseReferences = new HashMap<>();
				final Map<IName, IPersistentList<Pair<ITerm, IPrologLoadUnitHandle>>> clauseModules = null;
				final Map<IQualifiedFunctorReference, IPersistentList<Pair<ITerm, IPrologLoadUnitHandle>>> clausesForeingSymbols = null;

				// Created lazily, so each stays null unless some clause yields a match.
				Collection<FourTuple<ITerm, IPrologLoadUnitHandle, IQualifiedFunctorReference, PrologLoadUnitModel>> callTerms = null;
				Collection<FourTuple<ITerm, IPrologLoadUnitHandle, IQualifiedFunctorReference, PrologLoadUnitModel>> referenceTerms = null;
				for (PrologModelClause clause : clauses) {
					// Each clause needs empty maps; this holds because extractMatchingReferences
					// clears every non-empty map it receives.
					assert clauseCallees.isEmpty() && clauseReferences.isEmpty();
					clause.getCallees(sm.newChild(1), clauseCallees, clauseOthers, clauseReferences, clauseModules,
							clausesForeingSymbols, null);
					final Collection<FourTuple<ITerm, IPrologLoadUnitHandle, IQualifiedFunctorReference, PrologLoadUnitModel>> matches = extractMatchingReferences(
							clause, clauseCallees, sm.newChild(1));
					assert clauseCallees.isEmpty();
					if (matches != null ) {
						if (callTerms == null ){
							callTerms = new ArrayList<>();
						}
						callTerms.addAll(matches);
					}
					
					final Collection<FourTuple<ITerm, IPrologLoadUnitHandle, IQualifiedFunctorReference, PrologLoadUnitModel>> matches1 = extractMatchingReferences(
							clause, clauseReferences, sm.newChild(1));
					assert clauseReferences.isEmpty();
					if (matches1 != null) {
						if (referenceTerms == null) {
							referenceTerms = new ArrayList<>();
						}
						referenceTerms.addAll(matches1);
					}
				}

				sm.setWorkRemaining(2);
				// The predicate's own definition is reported separately from any call or reference
				// sites found in its clauses.
				if (isMatchingReference(predicate.getPredRef())) {
					visitor.found(predicate, sm.newChild(1));
				}
				sm.setWorkRemaining(1);
				// The && checks bind tighter than ||, so the visitor is called when either list
				// has entries. A null list is replaced by NO_TUPLES.
				if (callTerms != null && !callTerms.isEmpty() || referenceTerms != null && !referenceTerms.isEmpty()) {
					FourTuple<ITerm, IPrologLoadUnitHandle, IQualifiedFunctorReference, PrologLoadUnitModel>[] callTermsArray =  callTerms == null ? NO_TUPLES : callTerms.toArray(NO_TUPLES);
					FourTuple<ITerm, IPrologLoadUnitHandle, IQualifiedFunctorReference, PrologLoadUnitModel>[] referenceTermsArray = referenceTerms == null ?  NO_TUPLES : referenceTerms.toArray(NO_TUPLES);

					visitor.found(callTermsArray, referenceTermsArray, predicate, sm.newChild(1));
				}
				// Always true, whether or not anything matched.
				return true;

			}

			// Returns null when the map is empty or no key matches. Otherwise every term/unit pair
			// under each matching key becomes a tuple that also carries the model and the given
			// element. A non-empty map is always cleared afterwards, matches or not, so the caller
			// can reuse it.
			private Collection<FourTuple<ITerm, IPrologLoadUnitHandle, IQualifiedFunctorReference, PrologLoadUnitModel>> extractMatchingReferences(final PrologModelTextElement element,	final Map<IQualifiedFunctorReference, IPersistentList<Pair<ITerm, IPrologLoadUnitHandle>>> references, SubMonitor sm) {

				List<FourTuple<ITerm, IPrologLoadUnitHandle, IQualifiedFunctorReference, PrologLoadUnitModel>> matches = null;

				if (!references.isEmpty()) {

					final PrologLoadUnitModel model = element.getModel();
					for (Map.Entry<IQualifiedFunctorReference, IPersistentList<Pair<ITerm, IPrologLoadUnitHandle>>> e1 : references
							.entrySet()) {

						final IQualifiedFunctorReference predRef = e1.getKey();
						if (isMatchingReference(predRef)) {
							if (matches == null) {
								matches = new ArrayList<>();
							}
							for (Pair<ITerm, IPrologLoadUnitHandle> pair : PersistentUtils.iterable(e1.getValue())) {
								final ITerm term = pair.getA();
								final IPrologLoadUnitHandle unit = pair.getB();
								// With this flag set, each tuple is a FiveTuple that also records
								// the clause or directive the term came from.
								final boolean fooRemberElement = true; // FIXME need better mechanism!!!
								FourTuple<ITerm, IPrologLoadUnitHandle, IQualifiedFunctorReference, PrologLoadUnitModel> tuple;
								if (fooRemberElement) {
									tuple = new FiveTuple<>(term, unit, predRef, model, element);
								} else {
									tuple = new FourTuple<>(term, unit, predRef, model);
								}
								matches.add(tuple);
							}
							sm.setWorkRemaining(10); // fake
						}
					}
					// FIXME the isMatchingReference should be moved to findRelevantFiles
					// and we should only clear matching references
					references.clear();

				}

				return matches;

			}

			// The names must be equal. The arities must also be equal, unless the searched arity
			// is negative, which accepts any arity. A null searched module accepts any module;
			// otherwise the modules must be equal. For example, a search for foo with arity -1 and
			// no module matches m:foo/2, while m:foo/1 fails against m:foo/2.
			private boolean isMatchingReference(IQualifiedFunctorReference ref) {
				if (iFunctor.getName().equals(ref.getName())) {
					if (iFunctor.getArity() != ref.getArity()) {
						// a negative arity matches any arity
						if (iFunctor.getArity() < 0)
							;
						else {
							return false;
						}
					}

					if (iFunctor.getModule() == null) {
						return true;
					}

					if (iFunctor.getModule().equals(ref.getModule())) {
						return true;
					}
				}
				return false;
			}

			@Override
			public boolean visitDirective(PrologModelDirective directive, PrologLoadUnitModel model,
					IProgressMonitor monitor) {
				// Four progress units: getCallees, the two extractions and the final report.
				SubMonitor sm = SubMonitor.convert(monitor, 4);

				// FIXME use empty maps and persistify in extractMatchingRefs
				final Map<IQualifiedFunctorReference, IPersistentList<Pair<ITerm, IPrologLoadUnitHandle>>> callees = new HashMap<>();
				final Map<IPrologElement, IPersistentList<Pair<ITerm, IPrologLoadUnitHandle>>> others = null;
				final Map<IQualifiedFunctorReference, IPersistentList<Pair<ITerm, IPrologLoadUnitHandle>>> references = new HashMap<>();
				final Map<IName, IPersistentList<Pair<ITerm, IPrologLoadUnitHandle>>> clauseModules = null;
				final Map<IQualifiedFunctorReference, IPersistentList<Pair<ITerm, IPrologLoadUnitHandle>>> clausesForeingSymbols = null;
				
				directive.getCallees(sm.newChild(1), callees, others, references, clauseModules, clausesForeingSymbols, null);
				final Collection<FourTuple<ITerm, IPrologLoadUnitHandle, IQualifiedFunctorReference, PrologLoadUnitModel>> callTerms = extractMatchingReferences(directive,
						callees, sm.newChild(1));
				assert callees.isEmpty();
				final Collection<FourTuple<ITerm, IPrologLoadUnitHandle, IQualifiedFunctorReference, PrologLoadUnitModel>> referenceTerms = extractMatchingReferences(directive,
						references, sm.newChild(1));
				assert references.isEmpty();

				sm.setWorkRemaining(1);
				
				// Same reporting rule as for predicates, with the directive as the enclosing
				// element.
				if (callTerms != null && !callTerms.isEmpty() || referenceTerms != null && !referenceTerms.isEmpty()) {
					FourTuple<ITerm, IPrologLoadUnitHandle, IQualifiedFunctorReference, PrologLoadUnitModel>[] callTermsArray =   callTerms == null ? NO_TUPLES : callTerms.toArray(NO_TUPLES);
					FourTuple<ITerm, IPrologLoadUnitHandle, IQualifiedFunctorReference, PrologLoadUnitModel>[] referenceTermsArray = referenceTerms == null ?  NO_TUPLES : referenceTerms.toArray(NO_TUPLES);
					
					visitor.found(callTermsArray, referenceTermsArray, directive, sm.newChild(1));
				}
				return true;

			}}, monitor);


	}

}
