/*
 * Marker type for functor references naming arithmetic operations; adds no members.
 */
package se.melnenex.sicstus.scanner;

public interface IArithmeticOperationReference extends IFunctorReference {

}
