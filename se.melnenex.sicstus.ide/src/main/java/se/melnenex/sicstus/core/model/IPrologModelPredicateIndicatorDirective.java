package se.melnenex.sicstus.core.model;

import se.melnenex.sicstus.scanner.IQualifiedFunctorReference;
import se.melnenex.sicstus.scanner.Term;

public interface IPrologModelPredicateIndicatorDirective {

  /**
   * @return the predicate indicator terms of the directive
   */
  public abstract Term[] getIndicators();

  /**
   * Predicate references named by the directive's indicators.
   */
  public abstract IQualifiedFunctorReference[] getPredRefs();

  /**
   * @param pred the predicate reference
   * @return the indicator terms for the given predicate reference
   */
  public abstract Term[] getPredRefIndicators(IQualifiedFunctorReference pred);

  public abstract PrologLoadUnitModel getModel();

}
