/*
 * String identifiers for Prolog model marker types: one for top-level problems, one general
 * indexer marker, and separate indexer problem and task markers.
 */
package se.melnenex.sicstus.core.model;

public interface IPrologModelMarker {
  public static final String PROLOG_MODEL_TOPLEVEL_PROBLEM_MARKER = "se.melnenex.sicstus.ide.problem";
  public static final String PROLOG_MODEL_INDEXER_MARKER = "se.melnenex.sicstus.ide.anyIndexerMarker";
  public static final String PROLOG_MODEL_INDEXER_PROBLEM_MARKER = "se.melnenex.sicstus.ide.indexerProblem";
  public static final String PROLOG_MODEL_INDEXER_TASK_MARKER = "se.melnenex.sicstus.ide.indexerTask";
  
}
