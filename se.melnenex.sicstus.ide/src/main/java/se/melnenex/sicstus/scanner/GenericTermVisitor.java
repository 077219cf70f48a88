/*
 * A term visitor base where each specific term type forwards to its supertype's callback. Floats
 * and integers go to number, and numbers, atoms and variables go to atomic. Atomic and compound
 * terms go to the plain Term handlers, which return PROCESS_CONTINUE. The context argument passes
 * unchanged along each chain, so an override of visit(Term, P) sees every term kind with the same
 * context.
 */
package se.melnenex.sicstus.scanner;

public abstract class GenericTermVisitor<P> extends AbstractTermVisitor<P> {

    @Override
    public Result leave(final Term term, final P arg) {
        return Result.PROCESS_CONTINUE;
    }

    @Override
    public Result visit(final Term term, final P arg) {
        return Result.PROCESS_CONTINUE;
    }

    @Override
    public Result visit(final AtomicTerm term, final P arg) {
        return visit((Term) term, arg);
    }

    @Override
    public Result leave(final AtomicTerm term, final P arg) {
        return leave((Term) term, arg);
    }

    @Override
    public Result visit(final AtomTerm term, final P arg) {
        return visit((AtomicTerm) term, arg);
    }

    @Override
    public Result leave(final AtomTerm term, final P arg) {
        return leave((AtomicTerm) term, arg);
    }

    /**
     * Overriding this catches both float and integer terms, while atoms and variables still pass
     * it by.
     */
    @Override
    public Result visit(final NumberTerm term, final P arg) {
        return visit((AtomicTerm) term, arg);
    }

    @Override
    public Result leave(final NumberTerm term, final P arg) {
        return leave((AtomicTerm) term, arg);
    }

    @Override
    public Result visit(final FloatTerm term, final P arg) {
        return visit((NumberTerm) term, arg);
    }

    @Override
    public Result leave(final FloatTerm term, final P arg) {
        return leave((NumberTerm) term, arg);
    }

    @Override
    public Result visit(final IntegerTerm term, final P arg) {
        return visit((NumberTerm) term, arg);
    }

    @Override
    public Result leave(final IntegerTerm term, final P arg) {
        return leave((NumberTerm) term, arg);
    }

    /**
     * Variables count as atomic here, so an atomic override sees them too.
     */
    @Override
    public Result visit(final VariableTerm term, final P arg) {
        return visit((AtomicTerm) term, arg);
    }

    @Override
    public Result leave(final VariableTerm term, final P arg) {
        return leave((AtomicTerm) term, arg);
    }

    /**
     * Compound terms skip the atomic handler and go straight to the Term handler.
     */
    @Override
    public Result visit(final CompoundTerm term, final P arg) {
        return visit((Term) term, arg);
    }

    @Override
    public Result leave(final CompoundTerm term, final P arg) {
        return leave((Term) term, arg);
    }

}
