/*
 * An OtherReference built from a name and arity that marks itself an iterator reference, with its
 * documentation looked up through PrologCore.
 */
package se.melnenex.sicstus.scanner;

import se.melnenex.sicstus.core.PrologCore;

public final class IteratorReference extends OtherReference implements IIteratorReference
{
  public IteratorReference(IName name0, int arity0)
  {
    super(name0, arity0);
  }
  public IteratorReference(String name0, int arity0)
  {
    super(name0, arity0);
  }
  @Override
  public String getDocumentation()
  {
    return PrologCore.getDocumentation(this);
  }
}
