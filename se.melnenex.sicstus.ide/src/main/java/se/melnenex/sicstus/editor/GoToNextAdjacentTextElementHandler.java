/*
 * Forward text handler: jumps to the start of the first term beginning after the cursor.
 */
package se.melnenex.sicstus.editor;

/**
 * @see GoToPreviousAdjacentTextElementHandler
 *
 */
public class GoToNextAdjacentTextElementHandler extends GoToAdjacentTextElementHandler {

    public GoToNextAdjacentTextElementHandler() {
        super(FORWARD);
    }

}
