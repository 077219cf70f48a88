/*
 * Contract for receiving changed elements as an array, or a request to clear.
 */
package se.melnenex.sicstus.editor;

public interface IPrologSearchContentProvider {
    public void elementsChanged(Object[] updatedElements);

    public void clear();
}
