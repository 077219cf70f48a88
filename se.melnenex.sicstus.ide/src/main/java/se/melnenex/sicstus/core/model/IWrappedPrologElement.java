/*
 * A Prolog element that wraps another element, returned by getElement.
 */
package se.melnenex.sicstus.core.model;

import se.melnenex.sicstus.core.IPrologElement;

public interface IWrappedPrologElement extends IPrologElement {

  public IPrologElement getElement();
  
}
