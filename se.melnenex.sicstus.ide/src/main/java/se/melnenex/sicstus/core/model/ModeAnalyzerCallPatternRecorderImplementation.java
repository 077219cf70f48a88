/*
 * For each goal, finds the arguments that are variables occurring only once in that goal and puts
 * an argument domain for each into an array. It passes the array with the goal's predicate
 * reference and parent position to ModeAnalyzer.recordCallPattern. A goal with no such argument,
 * with no name, or whose module is unknown is not recorded.
 */
package se.melnenex.sicstus.core.model;

import java.util.Collection;

import se.melnenex.sicstus.core.ITerm;
import se.melnenex.sicstus.core.IVariableTerm;
import se.melnenex.sicstus.scanner.AbstractPrologTextTermVisitor;
import se.melnenex.sicstus.scanner.IName;
import se.melnenex.sicstus.scanner.IQualifiedFunctorReferenceHaver;
import se.melnenex.sicstus.scanner.PrePostOrderPrologTextTermVisitor;
import se.melnenex.sicstus.scanner.PredicateReference;
import se.melnenex.sicstus.scanner.Term;
import se.melnenex.sicstus.utils.PersistentUtils;
import se.melnenex.sicstus.utils.Utils;

/**
 * Records the call patterns of goals with the mode analyzer.
 */
final class ModeAnalyzerCallPatternRecorderImplementation 
    implements AnalyzerPrePostOrderPrologTextTermVisitor.ICallPatternRecorder
{
    /**
     * Receives every recorded call pattern; set once by the constructor.
     */
    private final ModeAnalyzer iModeAnalyzer;

    ModeAnalyzerCallPatternRecorderImplementation( ModeAnalyzer modeAnalyzer ) {
	this.iModeAnalyzer = modeAnalyzer;
    }

    @Override
    public void recordCallPattern( ITerm goal,
				   PrePostOrderPrologTextTermVisitor.Parent p,
				   AnalyzerPrePostOrderPrologTextTermVisitor visitor )
    {
	int goalTermArity = goal.getArity();
	// The context may adjust the arity; the array is sized by the adjusted arity while the loop
	// fills at most goalTermArity slots, so any other slots stay null.
	int arity = p.getContext().adjustArity( goalTermArity );
	ArgumentDomain[] argModes = null;
	// The goal's named variables, computed at most once per goal and only when a named variable
	// argument needs counting.
	Collection<IVariableTerm> goalVariables = null;
	for( int i=0; i<goalTermArity; i++ ) {
	    IVariableTerm argVar = Term.asVariable( goal.getArg(i) );
	    if( argVar != null ) {
		/* Check whether the variable occurs only once in the goal. */
		boolean isSingletonInGoal;
		IValueDescriptor descriptor;
		// An anonymous name is a singleton without consulting the visitor; its slot is later set
		// to OUTPUT.
		if( argVar.hasAnonymousName() ) {
		    isSingletonInGoal = true;
		    descriptor = null; /* Not important. */
		} else {
		    descriptor = visitor.getVariableDescriptor(argVar);
		    // An argument the descriptor does not treat as a variable gets no slot.
		    if( !descriptor.isVariable( argVar ) ) {
			isSingletonInGoal = false;
		    } else if( descriptor.isAnonymousVariable( argVar ) ) {
			/* Anonymous variables always count as singletons. */
			isSingletonInGoal = true;
		    } else {
			int occurrences = 0;
			IName varName = argVar.getName();
			if( varName != null ) {
			    if( goalVariables == null ) {
				Iterable<IVariableTerm> c;
				c = Term.namedVariables( goal );
				goalVariables = PersistentUtils.asSet( c );
			    }
			    // Counts variables with the same name and stops at two, since only "exactly one"
			    // matters, e.g. foo(X, X) counts X twice and records nothing for it.
			    for( IVariableTerm tmp : goalVariables ) {
				if( !varName.equals( tmp.getName() ) ) continue;
				if( ++occurrences >= 2 ) break;
			    }
			    isSingletonInGoal = occurrences == 1;
			} else {
			    // A variable without a name is not expected; it is treated as non-singleton.
			    assert Utils.unexpected();
			    isSingletonInGoal = false;
			}
		    }
		}
		
		if( isSingletonInGoal ) {
		    // Created only when the first singleton argument is found, so goals with none allocate
		    // nothing and are skipped below.
		    if( argModes == null ) {
			argModes = new ArgumentDomain[arity];
		    }
		    argModes[i] = (descriptor == null
				   ? ArgumentDomain.OUTPUT
				   : descriptor.getArgumentDomain( argVar ));
		}
	    }
	}
	if( argModes != null ) {
	    IName name = goal.getName();
	    assert Utils.expect(name != null);
	    if( name != null ) {
		IName module = p.getModule();
		// With no module and an unknown-module context the reference cannot be formed, so nothing
		// is recorded.
		if( module == null && p.hasContext( AbstractPrologTextTermVisitor.Context.CONTEXT_MODULE_UNKNOWN ) ) {
		    assert Utils.noop();
		} else {
		    IQualifiedFunctorReferenceHaver predKeyHaver;
		    // Built with the adjusted arity, so it matches the array's length.
		    predKeyHaver = new PredicateReference( name, arity, module );
		    this.iModeAnalyzer.recordCallPattern( predKeyHaver, argModes, p );
		}
	    }
	}
    }
}
