/*
 * A float number term that keeps its exact value as a BigDecimal alongside the syntax node it was
 * built from.
 */
package se.melnenex.sicstus.scanner;

import java.math.BigDecimal;

import se.melnenex.sicstus.core.IFloatTerm;
import se.melnenex.sicstus.core.ITerm;

public final class FloatTerm extends NumberTerm implements IFloatTerm {

    
    public FloatTerm(final BigDecimal bigDecimal, final CSTNodeTerm cstNode) {
        super(cstNode);
        iBigDecimal = bigDecimal;
    }

    private final BigDecimal iBigDecimal;

    @Override
    public BigDecimal getBigDecimal() {
        return iBigDecimal;
    }

    @Override
    public boolean isFloat() {
        return true;
    }
    
    @Override
    public IFloatTerm asFloatTerm() {
        return this;
    }


    /**
     * Calls visit, then leave unless visit aborted; returns true only when one of these calls
     * returned PROCESS_ABORT, so an abort from visit skips leave.
     */
    @Override
    <P> boolean accept0(final AbstractTermVisitor<P> visitor, final P context) {
        AbstractTermVisitor.Result result = visitor.visit(this, context);
        if (result != AbstractTermVisitor.Result.PROCESS_ABORT) {
            result = visitor.leave(this, context);
        }
        if (result == AbstractTermVisitor.Result.PROCESS_ABORT) {
            return true;
        }
        return false;
    }

    /**
     * A number contains no variables, so it is always ground.
     */
    @Override
    protected boolean isGroundImpl() {
        return true;
    }

    @Override
    public final ITerm.Type getType() {
        return ITerm.Type.FLOAT;
    }

}
