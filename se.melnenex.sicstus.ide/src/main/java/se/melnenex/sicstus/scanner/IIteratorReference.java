/*
 * Marker type for iterator functor references; adds nothing beyond name and arity.
 */
package se.melnenex.sicstus.scanner;

public interface IIteratorReference extends IFunctorReference {

}
