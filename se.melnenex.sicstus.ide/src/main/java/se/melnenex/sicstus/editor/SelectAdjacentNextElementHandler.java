/*
 * Selects the next adjacent element in place: isForward answers true, isMoving false.
 */
package se.melnenex.sicstus.editor;

public class SelectAdjacentNextElementHandler extends SelectAdjacentElementHandler {

    @Override
    protected boolean isForward() {
        return true;  // next element
    }


    @Override
    protected boolean isMoving() {
        return false;
    }
}
