/*
 * Models a volatile directive over a list of predicate indicators, relying on the
 * indicator-directive base for storage. It always counts as predicate defining, and subclasses
 * cannot change that.
 */
package se.melnenex.sicstus.core.model;

import java.util.List;

import se.melnenex.sicstus.scanner.IName;
import se.melnenex.sicstus.scanner.IQualifiedFunctorReference;
import se.melnenex.sicstus.scanner.Term;

public class PrologModelVolatileDirective extends PrologModelPredicateIndicatorDirective
{
    public PrologModelVolatileDirective( List<IQualifiedFunctorReference> preds, List<Term> piList, Term rawTerm,
        IName moduleContext, PrologLoadUnitModel model )
    {
        super( preds, piList, rawTerm, moduleContext, model );
    }

    @Override
    public String getName()
    {
        return "volatile";
    }

    @Override
    public final boolean isPredicateDefining()
    {
        // directive is used for predicate decls
        return true;
    }
}
