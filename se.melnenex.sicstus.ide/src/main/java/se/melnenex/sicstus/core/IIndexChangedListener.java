/*
 * Callback that receives an IndexChangedEvent when the index changes.
 */
package se.melnenex.sicstus.core;

public interface IIndexChangedListener {

	public void indexChanged(IndexChangedEvent event);

}
