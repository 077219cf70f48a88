/*
 * A Prolog element that exposes a variable's name as an IName.
 */
package se.melnenex.sicstus.scanner;

import se.melnenex.sicstus.core.IPrologElement;

public interface IVariableReference extends IPrologElement {
	
	IName getName();
	
}
