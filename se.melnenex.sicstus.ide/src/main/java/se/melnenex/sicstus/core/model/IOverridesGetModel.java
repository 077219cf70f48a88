package se.melnenex.sicstus.core.model;

/**
 * Provides the load unit model of an element.
 */
public interface IOverridesGetModel {
  /**
   * Load unit model to use for this element.
   */
  PrologLoadUnitModel getModel();
}
