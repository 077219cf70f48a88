/*
 * Backward text handler: jumps to the start of the last term beginning before the cursor.
 */
package se.melnenex.sicstus.editor;

public class GoToPreviousAdjacentTextElementHandler extends GoToAdjacentTextElementHandler {

    public GoToPreviousAdjacentTextElementHandler() {
        super(!FORWARD);
    }

}
