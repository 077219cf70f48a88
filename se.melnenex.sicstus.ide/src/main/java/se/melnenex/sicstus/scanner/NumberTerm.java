/*
 * Base for numeric atomic terms: each one is a number, always ground, never non-ground, and has no
 * name. Final methods fix the ground and name answers for all subclasses.
 */
package se.melnenex.sicstus.scanner;

public abstract class NumberTerm extends AtomicTerm
{
  public NumberTerm(CSTNodeTerm cstNode0) {
    super(cstNode0);
  }

  // InternalTerm

  @Override
  public boolean isNumber()
  {
    return true;
  }

  @Override
  public final boolean isDefinitelyGround()
  {
    return true;
  }

  @Override
  public final boolean isDefinitelyNonGround()
  {
    return false;
  }

  @Override
  public final IName getName()
  {
    return null;
  }
}
