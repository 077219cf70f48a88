/*
 * Marker type for directive functor references, identified only by name and arity.
 */
package se.melnenex.sicstus.scanner;

public interface IDirectiveReference extends IFunctorReference {

}
