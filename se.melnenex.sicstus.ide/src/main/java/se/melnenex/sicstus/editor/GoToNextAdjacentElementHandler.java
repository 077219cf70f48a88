/*
 * Handler that passes true as the direction flag to GoToAdjacentElementHandler.
 */
package se.melnenex.sicstus.editor;

public class GoToNextAdjacentElementHandler extends GoToAdjacentElementHandler {

    public GoToNextAdjacentElementHandler() {
        super(true);
    }

}
