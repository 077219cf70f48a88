/*
 * Formatting command that runs the inherited indent command with its boolean flag set to true.
 */
package se.melnenex.sicstus.editor;

import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;

public
class FormatElementHandler
extends IndentHandler
{
    
    @Override
    public Object execute(ExecutionEvent event)
    throws ExecutionException {
        return execute(event, true);
    }
}
