/*
 * Base for model elements that stand for directives in a load unit. Each directive is a leaf with
 * no children, its parent is the load unit model, its kind is the shared KIND constant, and its
 * label and string form both show the directive's term. Subclasses supply the display name and may
 * mark themselves as defining predicates. The static helper pairs each indicator term of an
 * indicator directive with the predicate reference at the same index and adds that pair, together
 * with the model's unit, to a reference multimap.
 */
package se.melnenex.sicstus.core.model;

import com.github.krukow.clj_lang.IPersistentList;

import java.util.Map;

import org.eclipse.core.runtime.IProgressMonitor;

import se.melnenex.sicstus.core.IPrologLoadUnitHandle;
import se.melnenex.sicstus.scanner.IName;
import se.melnenex.sicstus.scanner.IQualifiedFunctorReference;
import se.melnenex.sicstus.scanner.Term;
import se.melnenex.sicstus.utils.Pair;
import se.melnenex.sicstus.utils.Utils;

public abstract class PrologModelDirective extends PrologModelTextElement {

    public static final PrologModelElement.Kind KIND = new PrologModelElement.Kind("directive");
    
    public PrologModelDirective(Term term, IName moduleContext, PrologLoadUnitModel model) {
        super(term, moduleContext, model);
    }

    /**
     * Get the predicates that correspond to the indicators in the supplied directive.
     */
    protected static void getIndicatorDirectiveCallees(IPrologModelPredicateIndicatorDirective directive,
                                                       IProgressMonitor pm,
                                                       Map<IQualifiedFunctorReference,IPersistentList<Pair<se.melnenex.sicstus.scanner.Term,IPrologLoadUnitHandle>>> callees,
                                                       Map<IQualifiedFunctorReference,IPersistentList<Pair<se.melnenex.sicstus.scanner.Term,IPrologLoadUnitHandle>>> references,
                                                       boolean resolveRefs,
                                                       boolean includeClauseDatabaseReads,
                                                       boolean includeClauseDatabaseReferences) {
        final Term[] indicatorTerms = directive.getIndicators();
        // A directive without indicators adds nothing to either map.
        if (indicatorTerms == null) return;
        
        
        final IQualifiedFunctorReference[] predRefs = directive.getPredRefs();
        // Indicators and references are matched by index, so both arrays must have the same
        // length; indicators foo/1 and bar/2 pair with the references at index 0 and 1.
        assert predRefs != null && predRefs.length == indicatorTerms.length;
        
        for (int i = 0; i < indicatorTerms.length; i++) {
            final Term indicator = indicatorTerms[i];
            final IQualifiedFunctorReference ref = predRefs[i];
            // Each entry holds the indicator term and the unit it occurs in, so several
            // occurrences of one predicate pile up under the same key.
            final Pair<se.melnenex.sicstus.scanner.Term,IPrologLoadUnitHandle> tuple = new Pair<se.melnenex.sicstus.scanner.Term,IPrologLoadUnitHandle>(indicator,directive.getModel().getUnit());
            Utils.putMultiMap(ref,tuple, references);
        }
                
    }
    
    public abstract String getName();
    

    /**
     * @see se.melnenex.sicstus.core.model.PrologModelElement#getChildren()
     */
    public Object[] getChildren() {
        return NO_CHILDREN;
    };

    public boolean hasChildren() {
        return !hideChildren;
    };

    /**
     * Fixed to true, so hasChildren always reports false, in line with getChildren returning the
     * empty array.
     */
    private final static boolean hideChildren = true;

    public String getLabel() {
        final PrologModelTerm term = getTerm();
        // Falls back to the default Object string when the directive has no model term; toString
        // builds the same text.
        return "DIRECTIVE: " + (term != null ? term : super.toString());
    }

    public Object getParent() {
        return getModel();
    }

    public String toString() {
        final PrologModelTerm term = getTerm();
        return "DIRECTIVE: " + (term != null ? term : super.toString());
    }

    public PrologModelElement getElement(int offset,
                                         PrologModelElement.Kind kind) {
        // Kinds are compared by identity: the directive kind answers with this directive if the
        // offset lies inside it, and any other kind is looked up in the directive's term.
        if (KIND == kind)
            return getElementDefault(offset,kind);
        
        return getTerm().getElement(offset, kind);
    }

    public boolean isPredicateDefining() {
        return false;
    }
    public Kind getKind() {
        return KIND;
    }
}
