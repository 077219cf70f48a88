package se.melnenex.sicstus.utils.ses;

/** Interface to shortest edit script computation
 *
 */
public interface IEditScriptComputer {
  /**
   * Returns the edits that turn a into b, with their distance.
   */
  EditScript compute();
}
