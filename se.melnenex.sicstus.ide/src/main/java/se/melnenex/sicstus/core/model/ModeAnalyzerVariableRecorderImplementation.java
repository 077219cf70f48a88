/*
 * Gathers, for every variable of each term given to recordCallPattern, the visitor's current value
 * descriptor into one map that getVarInfo returns. Variables without a descriptor are skipped. The
 * ModeAnalyzer passed to the constructor is not kept.
 */
package se.melnenex.sicstus.core.model;

import java.util.HashMap;
import java.util.Map;

import se.melnenex.sicstus.core.ITerm;
import se.melnenex.sicstus.core.IVariableTerm;
import se.melnenex.sicstus.scanner.PrePostOrderPrologTextTermVisitor;
import se.melnenex.sicstus.scanner.Term;
import se.melnenex.sicstus.utils.Utils;

/**
 * Records the value descriptors of the variables of recorded terms.
 */
public final class ModeAnalyzerVariableRecorderImplementation 
    implements AnalyzerPrePostOrderPrologTextTermVisitor.ICallPatternRecorder
{
    /**
     * Grows across calls and is returned by getVarInfo without copying.
     */
    private Map<IVariableTerm,IValueDescriptor> iVarInfo;
    
    public ModeAnalyzerVariableRecorderImplementation( ModeAnalyzer modeAnalyzer ) {
	iVarInfo = new HashMap<IVariableTerm,IValueDescriptor>();
    }

    @Override
    public void recordCallPattern( ITerm term,
				   PrePostOrderPrologTextTermVisitor.Parent p,
				   AnalyzerPrePostOrderPrologTextTermVisitor visitor )
    {
	/* Record the visitor's descriptor for each variable of the term. */
	for( IVariableTerm var : Term.variables( term, false ) ) {
	    IValueDescriptor descriptor = visitor.getVariableDescriptor( var );
	    if( descriptor != null ) {
		IValueDescriptor oldVal = iVarInfo.put( var, descriptor);
		// Each variable is expected once; a repeat replaces the earlier descriptor.
		assert Utils.expect(oldVal == null);
	    }
	}
    }

    public Map<IVariableTerm,IValueDescriptor> getVarInfo() {
	return iVarInfo;
    }
}
