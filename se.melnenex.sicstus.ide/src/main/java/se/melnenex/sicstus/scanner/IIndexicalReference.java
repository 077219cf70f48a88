/*
 * Marker type for indexical functor references; adds nothing beyond name and arity.
 */
package se.melnenex.sicstus.scanner;

public interface IIndexicalReference extends IFunctorReference {

}
