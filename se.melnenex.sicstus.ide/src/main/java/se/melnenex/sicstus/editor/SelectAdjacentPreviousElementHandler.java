/*
 * Selects the previous adjacent element in place: isForward answers false, isMoving false.
 */
package se.melnenex.sicstus.editor;

public class SelectAdjacentPreviousElementHandler extends SelectAdjacentElementHandler {
    @Override
    protected boolean isForward() {
        return false;  // previous element
    }

    @Override
    protected boolean isMoving() {
        return false;
    }
}
