package se.melnenex.sicstus.core;

import java.math.BigDecimal;
import java.math.BigInteger;

import se.melnenex.sicstus.scanner.IName;
import se.melnenex.sicstus.utils.Utils;

/**
 * 
 * Subclass this class to implement Prolog Number Terms.
 * 
 * NumberTerms are never external and thus cannot have infolinks.
 *
 */
public abstract class NumberTerm extends AbstractTerm {

    /**
     * @return a NumberTerm representation of the argument. Always
     *         creates an {@link IntegerTerm}
     */
    public static NumberTerm create(long value) {
        return new IntegerTerm(value);
    }

    /**
     * @return a NumberTerm representation of the argument. Always
     *         creates a {@link BigIntegerTerm}
     */
    public static NumberTerm create(BigInteger value) {
        return new BigIntegerTerm(value);
    }

    /**
     * @return a NumberTerm representation of the argument
     */
    public static NumberTerm create(BigDecimal value) {
        // BigDecimal values always become a DoubleTerm, so precision beyond a double may be lost.
        return new DoubleTerm(value);
    }

    /**
     * @return a NumberTerm representation of the argument. Always
     *         creates a {@link DoubleTerm}
     */
    public static NumberTerm create(IFloatTerm term) {
        assert Utils.invariant(term != null);
        return new DoubleTerm(term);
    }

    /**
     * @return this term as an IIntegerTerm or null
     */
    @Override
    public IIntegerTerm asIntegerTerm() {
        // The result depends on the concrete subclass, so a number term can answer null to both
        // asIntegerTerm and asFloatTerm.
        if (this instanceof IIntegerTerm) {
            return (IIntegerTerm)this;
        }
        return null;
    }

    /**
     * @return this term as an IFloatTerm or null
     */
    @Override
    public IFloatTerm asFloatTerm() {
        if (this instanceof IFloatTerm) {
            return (IFloatTerm)this;
        }
        return null;
    }

    @Override
    public final boolean isDefinitelyGround() {
        return true;
    }

    @Override
    public final boolean isDefinitelyNonGround() {
        return false;
    }

    /**
     * @return null (not an external term)
     */
    @Override
    public final IName getName() {
        return null;
    }

}
