/*
 * A functor reference that also exposes a module name as an IName.
 */
package se.melnenex.sicstus.scanner;

public interface IQualifiedFunctorReference extends IFunctorReference {

	IName getModule ();
}
