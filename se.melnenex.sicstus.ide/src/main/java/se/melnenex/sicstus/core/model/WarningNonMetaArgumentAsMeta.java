/*
 * Warns that an argument position not declared as meta is used as a meta argument. It only
 * forwards its arguments to WarningMismatchedMetaArgument and adds no behaviour of its own.
 */
package se.melnenex.sicstus.core.model;

import se.melnenex.sicstus.core.IError;
import se.melnenex.sicstus.scanner.IQualifiedFunctorReference;

/** Non-meta argument position used as a meta argument. */
public class WarningNonMetaArgumentAsMeta extends WarningMismatchedMetaArgument
{
  public WarningNonMetaArgumentAsMeta(
                                      IError                 parent,
                                      IQualifiedFunctorReference predRef,
                                      MetaInfo[]             args,
                                      Object[]                formatArgs
                                    )
  {
    super(parent, predRef, args, formatArgs);
  }
}
