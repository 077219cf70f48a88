/*
 * Model element for a predicate attribute directive that carries an expansion term next to the
 * inherited predicate, pattern and attribute; getExpansion returns that term as passed to the
 * constructor, and the directive never counts as defining the predicate.
 */
package se.melnenex.sicstus.core.model;

import se.melnenex.sicstus.scanner.IName;
import se.melnenex.sicstus.scanner.IQualifiedFunctorReference;
import se.melnenex.sicstus.scanner.PredRefTerm;
import se.melnenex.sicstus.scanner.Term;

public final class PrologModelExpandsToDirective extends AbstractPrologModelPredicateAttributeDirective {
    private final Term iExpansion;

    public PrologModelExpandsToDirective(IQualifiedFunctorReference pred,
                                         PredRefTerm predRefTerm,
                                         Term pattern,
                                         Term expansion,
                                         Term attribute,
                                         Term term, 
                                         IName moduleContext,
                                         PrologLoadUnitModel model) {
        super(pred, predRefTerm, pattern,  attribute, term, moduleContext,model);
        iExpansion = expansion;
    }

    public final boolean isPredicateDefining() {
        return false;
    }

    public String getName() {
        return "term expansion";
    }
    
    public Term getExpansion() {
        return iExpansion;
    }
}
