/*
 * Immutable float term that keeps its value as a BigDecimal and reports Type.FLOAT. The copy
 * constructor reuses the other term's BigDecimal.
 */
package se.melnenex.sicstus.core;

import java.math.BigDecimal;

import se.melnenex.sicstus.utils.Utils;

public final class DoubleTerm extends NumberTerm implements IFloatTerm {

    private final BigDecimal iBigDecimal;

    public DoubleTerm(BigDecimal bigDecimal) {
        this(null, bigDecimal);
        // The non-null check is an assertion that runs after the value has already been stored.
        assert Utils.invariant(bigDecimal != null);
    }

    private DoubleTerm(Double value, BigDecimal bigDecimal) {
        this.iBigDecimal = bigDecimal;
    }

    public DoubleTerm(IFloatTerm term) {
        this(term.getBigDecimal());
    }

    @Override
    public BigDecimal getBigDecimal() {
        return iBigDecimal;
    }

    @Override
    public Type getType() {
        return Type.FLOAT;
    }

}
