/*
 * Answers variable questions (singleton, first occurrence, head variable, variable at runtime) for
 * one outer term. On first need, ensureState runs a PrePostOrderPrologTextTermVisitor over the
 * term with the simple var-info visitor and caches its result. variableInfo turns that result's
 * occurrence counts into a VarInfo and caches it per variable. Anonymous variables skip the
 * analysis and get fixed infos. The set of head variables is collected lazily from the visitor's
 * raw head.
 */
package se.melnenex.sicstus.core.model;

import com.github.krukow.clj_lang.PersistentHashMap;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.runtime.IProgressMonitor;

import se.melnenex.sicstus.core.ITerm;
import se.melnenex.sicstus.core.IVariableTerm;
import se.melnenex.sicstus.scanner.IName;
import se.melnenex.sicstus.scanner.Name;
import se.melnenex.sicstus.scanner.PrePostOrderPrologTextTermVisitor;
import se.melnenex.sicstus.scanner.Term;
import se.melnenex.sicstus.utils.Utils;

/**
 * A variable info implementation that relies on a
 * SimpleVarInfoPrePostOrderPrologTextTermVisitor.
 */
public class PrePostTermVarInfo extends AbstractContextTermVarInfo {

    private static final IVariableTerm[] NO_VARIABLES = new IVariableTerm[0];

    private static final boolean FIRST_OCCURRENCE = true;
    private static final boolean IN_HEAD = true;

    static final PersistentHashMap<IName,SimpleVarDomain> EMPTY_VAR_DOMAINS = PersistentHashMap.emptyMap();
    static final PersistentHashMap<IVariableTerm,VarTermDomain> EMPTY_COUNTS = PersistentHashMap.emptyMap();
    /**
     * Shares the same empty map as EMPTY_COUNTS.
     */
    static final PersistentHashMap<IVariableTerm,VarTermDomain> EMPTY_NESTED_COUNTS = EMPTY_COUNTS;

    /**
     * Anonymous variables share these: count 1 and first occurrence, differing only in whether
     * they are in the head.
     */
    private static final VarInfo ANONYMOUS_HEAD_VARIABLE_VAR_INFO =
	new VarInfo( 1, FIRST_OCCURRENCE, IN_HEAD );
    private static final VarInfo ANONYMOUS_BODY_VARIABLE_VAR_INFO =
	new VarInfo( 1, FIRST_OCCURRENCE, !IN_HEAD );

    /**
     * Always false, so the assertion that uses it flags the no-counts case whenever assertions are
     * on.
     */
    private static final boolean DUMMY = false;

    private final Term iOuterTerm;
    private final IName iModuleContext;
    private final PrologLoadUnitModel iModel;
    /**
     * Synchronized so callers on several threads can share it; two threads may both compute an
     * entry, but each reads the same cached result state.
     */
    private final Map<IVariableTerm,VarInfo> iInfos =
	Collections.synchronizedMap( new HashMap<IVariableTerm,VarInfo>() );
    /**
     * Collects the per-variable counts during the traversal; its result and raw head are read
     * after ensureState.
     */
    final SimpleVarInfoPrePostOrderPrologTextTermVisitor iVisitor;
    PrePostOrderPrologTextTermVisitor iInnerVisitor;
    private IVarInfoResult<SimpleVarDomain> iResultState;
    /** Used to cache whether a variable is a head variable.
     */
    private volatile Set<IVariableTerm> iHeadVariables;

    public PrePostTermVarInfo( Term outerTerm, IName moduleContext,
			       PrologLoadUnitModel model,
			       GoalDomain headPattern )
    {
	this( outerTerm, moduleContext, model, headPattern,
	      new SimpleVarInfoPrePostOrderPrologTextTermVisitor( model,
								  headPattern ) );
    }

    protected PrePostTermVarInfo( Term outerTerm, IName moduleContext,
				  PrologLoadUnitModel model,
				  GoalDomain headPattern,
				  SimpleVarInfoPrePostOrderPrologTextTermVisitor visitor )
    {
	this.iOuterTerm = outerTerm;
	this.iModuleContext = moduleContext;
	this.iModel = model;
	this.iVisitor = visitor;
    }

    PrologLoadUnitModel getModel() {
	return this.iModel;
    }

    /**
     * Synchronized so the traversal runs at most once; the monitor is used only by that first run,
     * later calls ignore pm.
     */
    protected synchronized IVarInfoResult<SimpleVarDomain> ensureState(IProgressMonitor pm) {
	if( this.iResultState == null ) {
	    PrePostOrderPrologTextTermVisitor visitor =
		new PrePostOrderPrologTextTermVisitor( getModel(),
						       this.iOuterTerm,
						       this.iVisitor )
	    {
		@Override
		protected IProgressMonitor getProgressMonitor() {
		    return pm;
		}
	    }
	    ;
	    /* Only kept when assertions are enabled. */
	    assert Utils.ignore( this.iInnerVisitor = visitor );
	    visitor.process( iModuleContext );

	    this.iResultState = this.iVisitor.getResult();
	}
	assert this.iResultState != null;
	return this.iResultState;
    }

    private VarInfo computeVarInfo( IVariableTerm variable, IProgressMonitor pm ) {
	/* Compute and return new. */
	VarTermDomain nestedTermDomain, nonNestedTermDomain;

	IVarInfoResult<SimpleVarDomain> state = ensureState(pm);

	// Domains are keyed by name, then the counts by variable occurrence; each variable is expected
	// in exactly one of the non-nested and nested maps.
	SimpleVarDomain domain = state.getVarDomains().valAt(variable.getName());
	nonNestedTermDomain = domain == null ? null : domain.iCounts.valAt(variable);
	nestedTermDomain = state.getNestedCounts().valAt(variable);

	assert Utils.expect( (nonNestedTermDomain == null)^(nestedTermDomain==null) );

	VarTermDomain termDomain = nonNestedTermDomain != null ? nonNestedTermDomain : nestedTermDomain;

	int count;
	boolean isFirstOccurrence;
	if( termDomain != null ) {
	    int countBefore = termDomain.getCountBefore();
	    isFirstOccurrence = countBefore == 0;
	    // Occurrences before, plus after, plus this one, e.g. before 0 and after 2 give count 3
	    // and a first occurrence.
	    count = countBefore + termDomain.getCountAfter() + 1;
	} else {
	    // A variable with no counts is unexpected; it gets count 0 and is not a first occurrence.
	    assert Utils.expect(DUMMY);
	    count = 0;
	    isFirstOccurrence = false;
	}
	
	VarInfo info = new VarInfo( count, isFirstOccurrence, inHead( variable ) );
	return info;
    }

    VarInfo variableInfo( IVariableTerm variable, IProgressMonitor pm ) {
	IName varName = variable.getName();
	VarInfo info;

	// Anonymous variables never trigger the analysis and are not stored in iInfos.
	if( Name.isAnonymousName( varName ) ) {
	    if( !inHead( variable ) ) {
		return ANONYMOUS_BODY_VARIABLE_VAR_INFO;
	    } else {
		return ANONYMOUS_HEAD_VARIABLE_VAR_INFO;
	    }
	}

	info = this.iInfos.get( variable );

	if( info == null ) {
	    info = computeVarInfo( variable, pm );
	    this.iInfos.put( variable, info );
	}

	assert info != null;
	return info;
    }

    @Override
    public boolean isSingleton( IVariableTerm variable ) {
	// These interface methods pass no monitor to any analysis they trigger.
	IProgressMonitor pm = null;
	return variableInfo( variable, pm ).isSingleton();
    }

    @Override
    public boolean isSingleton( ITerm term ) {
	IProgressMonitor pm = null;
	IVariableTerm var;
	var = Term.asVariable( term );
	if( var != null ) {
	    return variableInfo( var, pm ).isSingleton();
	} else {
	    return false;
	}
    }

    @Override
    public boolean isFirstOccurrence( IVariableTerm variable ) {
	IProgressMonitor pm = null;
	return variableInfo( variable, pm ).isFirstOccurrence();
    }

    @Override
    public boolean isFirstOccurrence( ITerm term ) {
	IProgressMonitor pm = null;
	IVariableTerm var;
	var = Term.asVariable( term );
	if( var != null ) {
	    return variableInfo( var, pm ).isFirstOccurrence();
	} else {
	    return false;
	}
    }

    @Override
    public IVariableTerm[] getVariables() {
	ArrayList<IVariableTerm> variables = null;
	// The list is created only when there is a variable; a term without variables returns the
	// shared empty array.
	for( IVariableTerm v : this.iOuterTerm.variables() ) {
	    if( variables == null ) {
		variables = new ArrayList<>();
	    }
	    variables.add( v );
	}
	if( variables == null ) {
	    return NO_VARIABLES;
	} else {
	    return variables.toArray(NO_VARIABLES);
	}
    }

    @Override
    public boolean isDefinitelyVariableAtRuntime( ITerm term ) {
	IVariableTerm var = Term.asVariable( term );
	if( var != null ) {
	    IProgressMonitor pm = null;
	    boolean result = variableInfo( var, pm ).isVariableAtRuntime();
	    // Under assertions, the new answer is checked against the older rule.
	    assert Utils.expect( result ==
				 oldIsDefinitelyVariableAtRuntime(term) );
	    return result;
	} else {
	    // Non-variable terms use the older rule.
	    return oldIsDefinitelyVariableAtRuntime( term );
	}
    }

    /**
     * Checks whether the term is a body variable at its first or only occurrence.
     */
    private boolean oldIsDefinitelyVariableAtRuntime( ITerm term ) {
	if( term instanceof IVariableTerm ) {
	    IVariableTerm var = (IVariableTerm) term;
	    if( isFirstOccurrence(var) || isSingleton(var) ) {
		if( !inHead(var) ) {
		    return true;
		}
	    }
	}
	return false;
    }

    private boolean inHead( IVariableTerm var ) {
	assert Utils.invariant( this.iVisitor != null );
	Set<IVariableTerm> vs = this.iHeadVariables;
	if( vs == null ) {
	    // Read lazily, so it needs a raw head from the visitor, which ensureState fills.
	    ITerm rawHead = this.iVisitor.getRawHead();
	    vs = new HashSet<IVariableTerm>();
	    for( IVariableTerm v : Term.variables(rawHead) ) {
		vs.add(v);
	    }
	    this.iHeadVariables = vs;
	}
	return vs.contains(var);
    }

    @Override
    public boolean isDefinitelyNonVariableAtRuntime( ITerm term ) {
	// Any non-null term that is not a variable counts as non-variable; null gives false.
	if( term != null ) {
	    return !Term.isVariable( term );
	}
	return false;
    }
}
