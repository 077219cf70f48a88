/*
 * A Prolog element identified by a functor name and its arity.
 */
package se.melnenex.sicstus.scanner;

import se.melnenex.sicstus.core.IPrologElement;

public interface IFunctorReference extends IPrologElement {
    IName getName();

    int getArity();
}
