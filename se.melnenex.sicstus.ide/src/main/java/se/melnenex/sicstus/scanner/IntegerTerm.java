/*
 * An integer term that holds a BigInteger alongside its concrete-syntax node. It reports itself as
 * ground and of type INTEGER, and it takes a visitor through a visit step and then a leave step.
 */
package se.melnenex.sicstus.scanner;

import java.math.BigInteger;

import se.melnenex.sicstus.core.IIntegerTerm;
import se.melnenex.sicstus.core.ITerm;
import se.melnenex.sicstus.utils.Utils;

public final class IntegerTerm extends NumberTerm implements IIntegerTerm
{
  private final BigInteger value;

  public IntegerTerm(BigInteger value0, CSTNodeTerm cstNode0) {
    super(cstNode0);
    // The value may be null only when the node came from error recovery.
    assert Utils.expect(value0 != null || cstNode0.isRecovered());
    this.value = value0;
  }

  IntegerTerm(long i, CSTNodeTerm node) {
    this(BigInteger.valueOf(i), node);
  }

  // INTERFACE: IIntegerTerm

  @Override
  public BigInteger getBigInteger() {
    return this.value;
  }

  // InternalTerm

  @Override
  public boolean isInteger() {
    return true;
  }

  @Override
  public IIntegerTerm asIntegerTerm() {
    return this;
  }

  @Override
  <P> boolean accept0(AbstractTermVisitor<P> visitor, P p) {
    AbstractTermVisitor.Result r;
    r = visitor.visit(this, p);
    if (r != AbstractTermVisitor.Result.PROCESS_ABORT) {
      r = visitor.leave(this, p);
    }
    if (r == AbstractTermVisitor.Result.PROCESS_ABORT) {
      return true;
    }
    return false;
  }

  @Override
  protected boolean isGroundImpl() {
    return true;
  }

  @Override
  public final ITerm.Type getType() {
    return ITerm.Type.INTEGER;
  }
}
