/*
 * Integer term backed by an arbitrary-precision BigInteger and reported with type INTEGER; the
 * value is fixed at construction.
 */
package se.melnenex.sicstus.core;

import java.math.BigInteger;

public final class BigIntegerTerm extends NumberTerm implements IIntegerTerm {

	private final BigInteger iValue;
	
	public BigIntegerTerm(BigInteger value) {
		assert(value != null);
		iValue = value;
	}
	
	public BigInteger getBigInteger() {
		return iValue;
	}

	public Type getType() {
		return Type.INTEGER;
	}

}
