package se.melnenex.sicstus.core.model;

import java.util.Collections;
import java.util.Map;

import se.melnenex.sicstus.core.ITerm;
import se.melnenex.sicstus.core.IVariableTerm;
import se.melnenex.sicstus.core.PrologCore;
import se.melnenex.sicstus.scanner.AbstractPrologTextTermVisitor;
import se.melnenex.sicstus.scanner.IName;
import se.melnenex.sicstus.scanner.Term;
import se.melnenex.sicstus.utils.Utils;

/**
 * Creates the variable tracking information for a term.
 */
public final class SingletonVariableTermProcessor {

    static final boolean DUMMY = false;

    enum IteratorContext { LOCAL, GLOBAL, SHARED }

    /**
     * @param outerTerm the clause we are processing
     * @param moduleContext the load source (typically enclosing module).
     * @param model the corresponding model
     * @return ITermVarInfo representation
     */
    public static  ITermVarInfo getTermVarInfo(Term outerTerm, final IName moduleContext,
            final PrologLoadUnitModel model) {
        // A null head pattern means the clause is analysed without one.
        @SuppressWarnings("unused")
        GoalDomain headPattern = null;
        return getTermVarInfo(outerTerm, moduleContext, model, headPattern);
    }

    /**
     * @param outerTerm the clause we are processing
     * @param moduleContext the load source (typically enclosing module).
     * @param model the corresponding model
     * @param headPattern head pattern or null
     * @return ITermVarInfo representation
     */
    public static ITermVarInfo getTermVarInfo(Term outerTerm, final IName moduleContext,
            final PrologLoadUnitModel model, GoalDomain headPattern) {
        return getTermVarInfoExtension(outerTerm, moduleContext, model, headPattern);
    }

    /**
     * @param outerTerm the term
     * @param moduleContext the current module
     * @param model the active prolog model
     * @param headPattern head pattern or null
     * @return ITermVarInfo instance
     */
    public static ITermVarInfoExtension getTermVarInfoExtension(Term outerTerm, final IName moduleContext,
            final PrologLoadUnitModel model, GoalDomain headPattern) {
        // Finite-domain clauses get a DummyTermVarInfo and skip variable tracking and mode
        // analysis altogether.
        if (model.isFiniteDomainPredicatesEnabled() && PrologCore.isFiniteDomainClause(outerTerm)) {
            return new DummyTermVarInfo(outerTerm);
        }
        PrePostTermVarInfo varInfo = new PrePostTermVarInfo(outerTerm, moduleContext, model, headPattern) {
            // Filled on first use by getValueDescriptor; volatile so a map published by one thread
            // is seen whole by others.
            private volatile Map<IVariableTerm, IValueDescriptor> iMap = null;

            private IValueDescriptor getValueDescriptor(IVariableTerm variable) {
                // The mode analysis is computed lazily, on first use.
                Map<IVariableTerm, IValueDescriptor> map = iMap;
                // Two threads arriving together may each run the analysis. Each uses its own
                // result, and the field ends up holding one of them; the maps are only read.
                if (map == null) {
                    map = Collections.synchronizedMap(Collections.unmodifiableMap(new ModeAnalyzer().analyzeTextElement(outerTerm, moduleContext, model)));
                    iMap = map; // assignment is atomic and volatile
                }
                return map.get(variable);
            }

            @Override
            public boolean isDefinitelyVariableAtRuntime(ITerm term, AbstractPrologTextTermVisitor.Context context) {
                // Definite answers from the base class win; the mode analysis is consulted only
                // when they give none.
                if (super.isDefinitelyVariableAtRuntime(term, context))
                    return true;
                if (super.isDefinitelyNonVariableAtRuntime(term, context)) // typ. numbers et.al.
                    return false;
                // Without a context no further analysis is possible, so the answer is "not known
                // to be a variable".
                if (context == null)
                    return false;
                boolean test = false;
                // Inside meta-closure goals and clause heads the mode analysis is not used, and
                // the result stays false.
                if (context.hasContext(AbstractPrologTextTermVisitor.Context.CONTEXT_META_CLOSURE_GOAL) && !test) {
                    assert Utils.noop();
                } else if (context.hasContext(AbstractPrologTextTermVisitor.Context.CONTEXT_HEAD)) {
                    // context is in a clause head
                    assert Utils.noop();
                } else {
                    // otherwise check value-domain analysis
                    IVariableTerm variable = Term.asVariable(term);
                    if (variable != null) {
                        // This is the only place that triggers the lazy mode analysis.
                        IValueDescriptor descriptor = getValueDescriptor(variable);
                        if (descriptor != null && descriptor.isVariable(variable)) {
                            assert Utils.happens(); // check for infrequency
                            return true;
                        }
                    }
                }
                return false;
            }

        };
        
        return varInfo;
    }
    
    /**
     * Always 0: no cache is kept by this class.
     */
    public static int getCacheHits() {
        return 0;
    }

    /**
     * Always 0, like getCacheHits.
     */
    public static int getCacheMisses() {
        return 0;
    }

    /**
     * Same as the four-argument overload with no head pattern.
     */
    public static ITermVarInfoExtension getTermVarInfoExtension(Term outerTerm, final IName moduleContext,
            final PrologLoadUnitModel model) {
        @SuppressWarnings("unused")
        GoalDomain headPattern = null;
        return getTermVarInfoExtension(outerTerm, moduleContext, model, headPattern);
    }

    private SingletonVariableTermProcessor() {
        /* Prevent instatiation : static functions only. */
    }

}
