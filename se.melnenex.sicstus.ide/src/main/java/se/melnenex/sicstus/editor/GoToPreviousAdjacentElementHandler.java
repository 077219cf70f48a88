/*
 * Handler that passes false as the direction flag to GoToAdjacentElementHandler.
 */
package se.melnenex.sicstus.editor;

public class GoToPreviousAdjacentElementHandler extends GoToAdjacentElementHandler {

    public GoToPreviousAdjacentElementHandler() {
        super(false);
    }


}
