/*
 * Holds the outcome of a mode analysis: goal domains keyed by predicate reference, and an optional
 * witness map from a (predicate reference, domain) pair to the parse position where that call
 * pattern was seen. getPredDomain prefers a domain declared through ModeAnalyzer. Otherwise it
 * uses the analysed domain, but drops it when the analysed model has been reclaimed or resolves
 * the reference to a different predicate. getCallDomainWitness climbs from a witness position to
 * its enclosing clause, rebuilds the caller's reference from the clause head, and finds that
 * clause among the cached caller predicate's clauses.
 */
package se.melnenex.sicstus.core.model;

import com.github.krukow.clj_ds.PersistentMap;
import com.github.krukow.clj_lang.PersistentHashMap;
import com.github.krukow.clj_lang.PersistentHashSet;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

import se.melnenex.sicstus.core.ITerm;
import se.melnenex.sicstus.scanner.AbstractPrologTextTermVisitor;
import se.melnenex.sicstus.scanner.IName;
import se.melnenex.sicstus.scanner.IQualifiedFunctorReference;
import se.melnenex.sicstus.scanner.Name;
import se.melnenex.sicstus.scanner.PrePostOrderPrologTextTermVisitor;
import se.melnenex.sicstus.scanner.PredicateReference;
import se.melnenex.sicstus.scanner.Term;
import se.melnenex.sicstus.utils.Pair;
import se.melnenex.sicstus.utils.Utils;

public final class ModeAnalysisResult {

    /**
     * Held weakly, so this result does not keep the model alive; once it is collected,
     * getPredDomain returns null for analysed domains.
     */
    private final WeakReference<PrologLoadUnitModel> iModelRef;
    /**
     * Keyed by predicate reference rather than by predicate object, so a lookup needs only
     * pred.getPredRef(); the map is filled once in the constructor.
     */
    private final PersistentMap<IQualifiedFunctorReference, PersistentHashSet<GoalDomain>> iRefDomains;
    /**
     * Looked up by getCallDomainWitness with a Pair of (predicate reference, domain); null when
     * the constructor got no witness map.
     */
    private final Map<Pair<?,GoalDomain>,PrePostOrderPrologTextTermVisitor.Parent> iWitness;

    ModeAnalysisResult(PrologLoadUnitModel model,
		       Map<PrologModelPredicate, PersistentHashSet<GoalDomain>> predDomains,
		       Map<Pair<?,GoalDomain>,PrePostOrderPrologTextTermVisitor.Parent> witness)
    {
	this.iModelRef = new WeakReference<PrologLoadUnitModel>(model);

	PersistentMap<IQualifiedFunctorReference,PersistentHashSet<GoalDomain>> refDomains =
	    PersistentHashMap.emptyMap();
	// Re-keys each predicate's domains by its reference; if two predicates share a reference, the
	// entry seen later in iteration order replaces the earlier one.
	for( Map.Entry<PrologModelPredicate, PersistentHashSet<GoalDomain>> e : predDomains.entrySet() ) {
	    refDomains = refDomains.plus( e.getKey().getPredRef(), e.getValue() );
	}
	this.iRefDomains = refDomains;
	// A private copy, so later changes to the caller's map are not seen here; a null map stays
	// null and disables witness lookup.
	this.iWitness = witness == null ? null : new HashMap<>(witness);
    }
	
    /**
     * Returns the domain for the predicate. A declared domain is used if there is one,
     * otherwise the analysed domain for the predicate reference, but only if the
     * analysed model is still alive and the predicate is the one that model uses.
     */
    public PersistentHashSet<GoalDomain> getPredDomain( PrologModelPredicate pred ) {
	PersistentHashSet<GoalDomain> tmp;

	// A declared domain wins over any analysed one and needs no model check.
	tmp = ModeAnalyzer.getDeclaredDomain( pred );
	if( tmp == null ) {
	    IQualifiedFunctorReference predRef = pred.getPredRef();
	    tmp = this.iRefDomains.get( predRef );

	    if( tmp != null ) {
		PrologLoadUnitModel predModel = pred.getModel();
		{
		    PrologLoadUnitModel model = this.iModelRef.get();
		    if( model == null ) {
			/* Model has been reclaimed. */
			assert Utils.tellme();
			tmp = null;
		    } else {
			// The include root of the predicate's model is the analysed model itself, so the
			// analysed domain applies unchanged.
			if( predModel.getIncludeRootModel() == model ) {
			    /* We still have a reference to the model where
			     * the analysis was done.
			     */
			    assert Utils.noop();
			} else {
			    /* The predicate belongs to another model; check that
			     * the analysed model resolves the reference to it.
			     */
			    assert Utils.tellme();
			    PrologModelPredicate modelPred;
			    // Resolve the same reference in the analysed model; the domain is kept only if
			    // that yields this very predicate object.
			    modelPred = model.getLocalPredicate( predRef );
			    if( pred != modelPred ) {
				/* The analysed model resolves the reference
				 * to a different predicate.
				 */
				assert Utils.tellme();
				tmp = null;
			    }
			}
		    }
		}
	    } 
	}
	// Both branches return tmp; null means no declared domain and no usable analysed domain.
	if( tmp == null ) {
	    return null;
	} else {
	    return tmp;
	}
    }

    /**
     * Depends only on ModeAnalyzer's declared domain, not on anything stored in this result.
     */
    public boolean hasDeclaredDomain(PrologModelPredicate pred) {
	if( ModeAnalyzer.getDeclaredDomain( pred ) == null ) return false;
	return true;
    }

    /**
     * Returns the caller clause whose term equals the witness's outer term, or null when there is
     * no witness map or entry, the goal is not inside a text clause (for example inside a
     * directive), a module prefix is not an atom, the head is not callable, or ModeAnalyzer has no
     * cached caller predicate.
     */
    public PrologModelClause getCallDomainWitness( PrologModelPredicate pred,
						   GoalDomain d )
    {
	PrologModelClause callerClause = null;
	if( this.iWitness != null ) {
	    IQualifiedFunctorReference predRef = pred.getPredRef();
	    Pair<IQualifiedFunctorReference,GoalDomain> pair;
	    pair = new Pair<>(predRef, d);
	    PrePostOrderPrologTextTermVisitor.Parent parent = this.iWitness.get( pair );
	    if( parent != null ) {
		/* Find the enclosing clause or directive. */
		ITerm outerTerm = parent.getOuterTerm();
		IName outerModule = null;
		ITerm lastTerm = null, outerTextClause = null;
		ITerm outerTextDirective = null;
		PrePostOrderPrologTextTermVisitor.Parent p = parent;
		// Walk up the parent chain; lastTerm is the term one level below the current parent, so
		// when a parent has the text-clause context, lastTerm is the clause term itself and the
		// parent supplies its module.
		while( true ) {
		    if( p == null ) break;
		    assert Utils.noop();
		    if( p.hasContext( AbstractPrologTextTermVisitor.Context.CONTEXT_TEXT_CLAUSE ) ) {
			outerTextClause = lastTerm;
			outerModule = p.getModule();
			break;
		    }
		    if( p.hasContext( AbstractPrologTextTermVisitor.Context.CONTEXT_TEXT_DIRECTIVE ) ) {
			outerTextDirective = lastTerm;
			outerModule = p.getModule();
			break;
		    }
		    // Record this level's term before moving up, so the next parent sees the term directly
		    // beneath it.
		    lastTerm = p.getParentTerm();
		    p = p.getParent();
            }
		assert Utils.ignore(outerTextClause);
		// Only clauses are resolved; a directive sets outerTextDirective, leaves outerTextClause
		// null and yields null.
		if( outerTextClause != null ) {
		    /* Now figure out what clause this is. */

		    /* Strip any module prefix. */
		    Pair<ITerm,IName> parts = null;
		    {
			IName module = outerModule;
			ITerm term = null;
			{
			    ITerm moduleTerm;
			    boolean invalidModule = false;
			    term = outerTextClause;
			    // Peels Module:Term wrappers one at a time, each overriding the module taken from
			    // the parent, e.g. m:(foo(X) :- B) gives the term foo(X) :- B with module m.
			    while( Term.isCompound( term, Name.COLON, 2 ) ) {
				moduleTerm = term.getArg(0);
				term = term.getArg(1);
				invalidModule = !Term.isAtom( moduleTerm );
				module = moduleTerm.getName();
			    }
			    if( term == null ) {
				/* Surely something went wrong. */
				parts = null;
			    } else if( invalidModule ) {
				parts = null;
			    } else {
				parts = Pair.create( term, module );
			    }
			}
		    }		    

		    IQualifiedFunctorReference callerPredRef = null;
		    if( parts == null ) {
			/* Stop */
		    } else {
			ITerm clauseTerm = parts.getA();
			IName callerModule = parts.getB();
			IName name = null;
			int arity = -1;
			{
			    ITerm head;
			    // A grammar rule's head gets two extra arguments, e.g. p(X) --> q gives p/3.
			    if( clauseTerm.isCompound( Name.MINUS_MINUS_GT, 2 ) ) {
				head = clauseTerm.getArg(0);
				if( Term.isCallable( head ) ) {
				    name = head.getName();
				    arity = head.getArity()+2;
				}
			    } else {
				// For Head :- Body the head is the first argument; any other term is taken as a
				// fact and is its own head.
				if( clauseTerm.isCompound( Name.COLON_MINUS, 2 ) ) {
				    head = clauseTerm.getArg(0);
				} else {
				    head = clauseTerm;
				}
				if( Term.isCallable( head ) ) {
				    name = head.getName();
				    arity = head.getArity();
				}
			    }
			}
			// A reference is built only when module, name and arity are all known; otherwise the
			// search stops with null.
			if( callerModule != null && name != null && arity >= 0 ) {
			    callerPredRef = new PredicateReference( name, arity, callerModule );
			}
		    }

		    PrologModelPredicate callerPred = null;
		    if( callerPredRef != null ) {
			// The caller predicate comes from ModeAnalyzer's cache, not from the model held by
			// this result.
			callerPred = ModeAnalyzer.getCachedPred( callerPredRef );
		    }
		    if( callerPred != null ) {
			assert Utils.noop();
			PrologModelClause[] callerClauses = callerPred.getClauses();
			for( PrologModelClause cl : callerClauses ) {
			    // The first clause whose term equals the witness's outer term is taken.
			    if( cl.getTerm().getTerm().equals( outerTerm ) ) {
				callerClause = cl;
				break;
			    }
			}
		    }
		}
	    }
	}
	return callerClause;
    }
}
