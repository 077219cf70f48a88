/*
 * Integer term stored as a long, so its value always lies within long range. It reports the
 * INTEGER type and returns itself when asked for an integer view.
 */
package se.melnenex.sicstus.core;

import java.math.BigInteger;

/**
 * Integer term backed by a {@code long}.
 */
public class IntegerTerm extends NumberTerm implements IIntegerTerm {

    protected IntegerTerm(long iValue) {
	this.iValue = iValue;
    }
    
    private final long iValue;
    
    @Override
    public IIntegerTerm asIntegerTerm() {
	return this;
    }

    @Override
    public BigInteger getBigInteger() {
	// Widening a long to BigInteger is exact, so no digits are lost.
	return BigInteger.valueOf(this.iValue);
    }
    
    @Override
    public Type getType() {
	return ITerm.Type.INTEGER;
    }

}
