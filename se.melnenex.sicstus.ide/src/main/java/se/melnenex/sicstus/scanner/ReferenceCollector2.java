/*
 * Finds every place in the indexed Prolog models where one qualified functor is defined, called or
 * referenced, and reports each place to an IReferenceVisitor2. visitReferences runs an
 * IndexModelProcessor over the projects given at construction and passes it an anonymous visitor.
 * For each predicate, each clause's callees and references are gathered into two maps that are
 * reused from clause to clause. Entries matching the searched functor become template or reference
 * terms. A predicate whose own reference matches is reported as a definition. Directives go
 * through the same filtering as one element, and each element's matches reach the visitor in a
 * single call with two arrays.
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
import se.melnenex.sicstus.utils.Pair;
import se.melnenex.sicstus.utils.PersistentUtils;
import se.melnenex.sicstus.utils.Utils;

@SuppressWarnings("nls")
public class ReferenceCollector2 {

    /**
     * Selects which ElementTerm subtype extractMatchingElementTerms builds: TEMPLATE for callee
     * entries and REFERENCE for reference entries.
     */
    private enum Kind {
        TEMPLATE,
        REFERENCE
    }

    private static final DebugTracer DEBUG = new DebugTracer();

    /**
     * Shared empty array, used both as the type hint for toArray and as the value passed when a
     * list of terms is null.
     */
    private static final IReferenceVisitor2.ElementTerm[] NO_ELEMENT_TERMS = new IReferenceVisitor2.ElementTerm[0];

    private static final boolean iResolveRefs = false;
    /**
     * The functor being searched for; its name must be non-null, an arity below zero matches any
     * arity, and a null module matches any module.
     */
    private final IQualifiedFunctorReference iFunctor;

    /**
     * Private copy of the projects to search, or null when the caller passed null; it goes
     * unchanged to IndexModelProcessor.
     */
    private final HashSet<IProject> iSearchedProjects;


    public ReferenceCollector2(final IQualifiedFunctorReference functor, final IPrologLoadUnitHandle unit, final Collection<IProject> searchedProjects) {
        assert functor != null;
        assert functor.getName() != null;
        iFunctor = functor;
        iSearchedProjects = searchedProjects==null ? null : new HashSet<>(searchedProjects);
    }

    /**
     * Reports matches to visitor while the models are walked rather than collecting them first;
     * the anonymous visitor keeps no state between calls besides iFunctor and visitor.
     */
    public void visitReferences(final IReferenceVisitor2 visitor, final IProgressMonitor monitor) {
        new IndexModelProcessor(iSearchedProjects).visitModels(new IPrologLoadUnitModelVisitor() {

            @Override
            public int visitModel(PrologLoadUnitModel model, IProgressMonitor monitor) {
                // 7 sets the three low flag bits; for an included model the lowest bit is cleared,
                // so 6 is returned.
                int visitFlags = 7;
                if (model.isIncluded()) {
                    // Skip the root elements of included models
                    visitFlags &= ~1;
                }
                return visitFlags;
            }

            @Override
            public void leaveModel(PrologLoadUnitModel model, IProgressMonitor monitor) {
                // Nothing to finish per model, since every result is reported from the visit
                // methods.
                return;
            }

            @Override
            public boolean visitPredicate(PrologModelPredicate predicate,
                                          PrologLoadUnitModel model,
                                          IProgressMonitor monitor) {
                final SubMonitor sm = SubMonitor.convert(monitor, 10);
                assert Utils.invariant(!model.isIncluded());
                final PrologModelClause[] clauses = predicate.getClauses();
                // Resets the total to one unit per clause plus one for the final report.
                sm.setWorkRemaining(clauses.length+1);
                // The callee and reference maps are created once and reused for every clause,
                // because extractMatchingElementTerms empties them, as the assertion at the top of
                // the loop checks. The maps left null are passed to getCallees as null.
                Map<IQualifiedFunctorReference, IPersistentList<Pair<ITerm, IPrologLoadUnitHandle>>> clauseCallees = new HashMap<>();
                Map<IPrologElement, IPersistentList<Pair<ITerm, IPrologLoadUnitHandle>>> clauseOthers = null;
                Map<IQualifiedFunctorReference, IPersistentList<Pair<ITerm, IPrologLoadUnitHandle>>> clauseReferences = new HashMap<>();
                Map<IName, IPersistentList<Pair<ITerm, IPrologLoadUnitHandle>>> clauseModules = null;
                Map<IQualifiedFunctorReference, IPersistentList<Pair<ITerm, IPrologLoadUnitHandle>>> clausesForeingSymbols = null;
                Collection<IReferenceVisitor2.ElementTerm> callTerms = null,
                        referenceTerms = null;
                for (PrologModelClause clause : clauses) {
                    assert clauseCallees.isEmpty() && clauseReferences.isEmpty();
                    clause.getCallees(sm.newChild(1), clauseCallees, clauseOthers, clauseReferences, clauseModules, clausesForeingSymbols, null);
                    // Callee entries become template terms and reference entries become reference
                    // terms, each tied to the clause they came from.
                    Collection<IReferenceVisitor2.ElementTerm> matches = extractMatchingElementTerms(clause, clauseCallees, Kind.TEMPLATE, sm.newChild(1));
                    assert clauseCallees.isEmpty();
                    if (matches != null) {
                        if (callTerms == null) {
                            callTerms = new ArrayList<IReferenceVisitor2.ElementTerm>();
                        }
                        callTerms.addAll(matches);
                    }
                    Collection<IReferenceVisitor2.ElementTerm> referenceMatches = extractMatchingElementTerms(clause, clauseReferences, Kind.REFERENCE, sm.newChild(1));
                    assert clauseReferences.isEmpty();
                    if (referenceMatches != null) {
                        if (referenceTerms == null) {
                            referenceTerms = new ArrayList<IReferenceVisitor2.ElementTerm>();
                        }
                        referenceTerms.addAll(referenceMatches);
                    }
                }
                sm.setWorkRemaining(2);

                // A predicate whose own reference matches the searched functor is reported as a
                // definition, apart from any terms found in its clauses.
                if (isMatchingReference(predicate.getPredRef())) {
                    visitor.found(predicate, sm.newChild(1));
                }
                sm.setWorkRemaining(1);
                // The visitor is called only when at least one call or reference term matched; a
                // null list is turned into an empty array, so the visitor never receives null.
                if ((callTerms!=null && !callTerms.isEmpty())
                    || (referenceTerms!=null && !referenceTerms.isEmpty())) {
                    final IReferenceVisitor2.ElementTerm[] callTermsArray = callTerms == null ? NO_ELEMENT_TERMS : callTerms.toArray(NO_ELEMENT_TERMS);
                    final IReferenceVisitor2.ElementTerm[] referenceTermsArray = referenceTerms == null ? NO_ELEMENT_TERMS : referenceTerms.toArray(NO_ELEMENT_TERMS);
                    visitor.found(callTermsArray, referenceTermsArray, sm.newChild(1));
                }
                // Returns true in every case, whether or not anything matched.
                return true;
            }

            // Turns each entry whose key matches the searched functor into one ElementTerm per
            // recorded term, all tagged with element, then clears the map. Returns null when the
            // map is empty or no key matches. A matching key with no terms gives an empty list,
            // which is why callers also check isEmpty.
            private List<IReferenceVisitor2.ElementTerm> extractMatchingElementTerms(
                                                                                     PrologModelTextElement element,
                                                                                     Map<IQualifiedFunctorReference, IPersistentList<Pair<ITerm, IPrologLoadUnitHandle>>> references,
                                                                                     final Kind kind,
                                                                                     final SubMonitor sm) {
                List<IReferenceVisitor2.ElementTerm> matches = null;
                if (!references.isEmpty()) {
                    for (Map.Entry<IQualifiedFunctorReference, IPersistentList<Pair<ITerm, IPrologLoadUnitHandle>>> e : references.entrySet()) {
                        IQualifiedFunctorReference predRef = e.getKey();
                        if (isMatchingReference(predRef)) {
                            if (matches==null) {
                                matches = new ArrayList<>();
                            }
                            for (final Pair<ITerm, IPrologLoadUnitHandle> pair : PersistentUtils.iterable(e.getValue())) {
                                final ITerm term = pair.getA();
                                final IReferenceVisitor2.ElementTerm elementTerm;
                                switch (kind) {
                                case TEMPLATE:
                                    elementTerm = new IReferenceVisitor2.TemplateTerm(term, predRef, element);
                                    break;
                                case REFERENCE:
                                    elementTerm = new IReferenceVisitor2.ReferenceTerm(term, predRef, element);
                                    break;
                                default:
                                    assert Utils.invariant(false);
                                    continue;
                                }
                                matches.add(elementTerm);
                            }
                            // Resets the remaining work after each matching key.
                            sm.setWorkRemaining(10);
                        }
                    }
                    // Clearing lets the caller reuse the same map for the next clause; the
                    // assertions after each call depend on this.
                    references.clear();
                }
                return matches;
            }

            // Names must be equal. For example, a search for foo with arity -1 and a null module
            // matches foo/2 in any module. A search for foo/2 in module m rejects foo/3, and it
            // also rejects foo/2 from another module or with a null module.
            private boolean isMatchingReference(IQualifiedFunctorReference ref) {
                if (iFunctor.getName().equals(ref.getName())) {
                    if (iFunctor.getArity() != ref.getArity() && iFunctor.getArity()>=0) {
                        return false;
                    } else if (iFunctor.getModule() == null) {
                        return true;
                    } else if (iFunctor.getModule().equals(ref.getModule())) {
                        return true;
                    }
                }
                return false;
            }

            @Override
            public boolean visitDirective(PrologModelDirective directive, PrologLoadUnitModel model, IProgressMonitor monitor) {
                final SubMonitor sm = SubMonitor.convert(monitor, 4);
                Map<IQualifiedFunctorReference, IPersistentList<Pair<ITerm, IPrologLoadUnitHandle>>> callees = new HashMap<>();
                Map<IPrologElement, IPersistentList<Pair<ITerm, IPrologLoadUnitHandle>>> others = null;
                Map<IQualifiedFunctorReference, IPersistentList<Pair<ITerm, IPrologLoadUnitHandle>>> references = new HashMap<>();
                Map<IName, IPersistentList<Pair<ITerm, IPrologLoadUnitHandle>>> clauseModules = null;
                Map<IQualifiedFunctorReference, IPersistentList<Pair<ITerm, IPrologLoadUnitHandle>>> clausesForeingSymbols = null;
                directive.getCallees(sm.newChild(1), callees, others, references, clauseModules, clausesForeingSymbols, null);
                List<IReferenceVisitor2.ElementTerm> callTerms = extractMatchingElementTerms(directive, callees, Kind.TEMPLATE, sm.newChild(1));
                assert callees.isEmpty();

                List<IReferenceVisitor2.ElementTerm> referenceTerms = extractMatchingElementTerms(directive, references, Kind.REFERENCE, sm.newChild(1));
                assert references.isEmpty();

                sm.setWorkRemaining(1);
                if ((callTerms!=null && !callTerms.isEmpty())
                    || (referenceTerms!=null && !referenceTerms.isEmpty())) {
                    final IReferenceVisitor2.ElementTerm[] callTermsArray = callTerms == null ? NO_ELEMENT_TERMS : callTerms.toArray(NO_ELEMENT_TERMS);
                    final IReferenceVisitor2.ElementTerm[] referenceTermsArray = referenceTerms == null ? NO_ELEMENT_TERMS : referenceTerms.toArray(NO_ELEMENT_TERMS);
                    visitor.found(callTermsArray, referenceTermsArray, sm.newChild(1));
                }
                return true;
            }

        }, monitor);
        }

}
