/*
 * A wrapped Prolog element that also reports the text region defining it.
 */
package se.melnenex.sicstus.core.model;

import org.eclipse.jface.text.IRegion;

public interface IPrologElementWithDefiningRegion extends IWrappedPrologElement {

  public IRegion getDefiningRegion();
  
}
