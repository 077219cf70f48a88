package se.melnenex.sicstus.scanner;

/**
 * Walk a term without paying any attention to positions, module and
 * meta info.
 */
public abstract class AbstractTermVisitor<P> {



    /**
     * Each visit has a matching leave; the returned Result tells the walker how to go on.
     */
    public abstract Result visit(Term term, P userData);

    public abstract Result visit(AtomicTerm atomicTerm, P userData);
    public abstract Result visit(AtomTerm atomTerm, P userData);
    public abstract Result visit(NumberTerm numberTerm, P userData);
    public abstract Result visit(FloatTerm numberTerm, P userData);
    public abstract Result visit(IntegerTerm integerTerm, P userData);
    public abstract Result visit(VariableTerm variableTerm, P userData);
    public abstract Result visit(CompoundTerm compoundTerm, P userData);


    public abstract Result leave(Term term, P userData);
    public abstract Result leave(AtomicTerm atomicTerm, P userData);
    public abstract Result leave(AtomTerm atomTerm, P userData);
    public abstract Result leave(NumberTerm numberTerm, P userData);
    public abstract Result leave(FloatTerm numberTerm, P userData);
    public abstract Result leave(IntegerTerm integerTerm, P userData);
    public abstract Result leave(VariableTerm variableTerm, P userData);
    public abstract Result leave(CompoundTerm compoundTerm, P userData);

    /** Tells the walker how to proceed.
     */
    public static enum Result {
        /**
         * Returned from visit() only: the children are not walked.
         */
        PROCESS_SKIP_CHILDREN, // used after visit()

        PROCESS_CONTINUE,   // used after visit() or leave()

        /* Stop! */
        PROCESS_ABORT,      // used after visit() or leave()
    };

}
