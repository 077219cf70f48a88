/*
 * Base for wrappers that hold one IPrologElement, fixed at construction, and return it unchanged
 * from getElement.
 */
package se.melnenex.sicstus.core.model;

import se.melnenex.sicstus.core.IPrologElement;

public abstract class WrappedPrologElement implements IWrappedPrologElement
{
  private final IPrologElement iElement;

  public WrappedPrologElement(IPrologElement element)
  {
    this.iElement = element;
  }

  @Override public IPrologElement
  getElement()
  {
    return iElement;
  }
}
