/*
 * A wrapped Prolog element that also reports its text region.
 */
package se.melnenex.sicstus.core.model;

import org.eclipse.jface.text.IRegion;

public interface IPrologElementWithRegion extends IWrappedPrologElement {

  public IRegion getRegion();
  
}
