/*
 * Lets an object expose its module-qualified functor reference as its predicate reference.
 */
package se.melnenex.sicstus.scanner;

public interface IQualifiedFunctorReferenceHaver {

	IQualifiedFunctorReference getPredRef();

}
