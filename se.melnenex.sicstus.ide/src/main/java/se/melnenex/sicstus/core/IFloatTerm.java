/*
 * Term type that exposes a floating-point value as a BigDecimal.
 */
package se.melnenex.sicstus.core;

import java.math.BigDecimal;

public interface IFloatTerm extends ITerm {

	public abstract BigDecimal getBigDecimal();

}
