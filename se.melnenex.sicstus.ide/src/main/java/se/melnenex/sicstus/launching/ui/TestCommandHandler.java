/*
 * Eclipse command handler that calls LibDocMarkup.tests() when the command runs and then returns
 * null.
 */
package se.melnenex.sicstus.launching.ui;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.handlers.HandlerUtil;

import se.melnenex.sicstus.texinfo.LibDocMarkup;

public class TestCommandHandler extends AbstractHandler {
    @Override
    public Object execute(ExecutionEvent event) throws ExecutionException {
        boolean foo = true;
        if (foo) {
            // Null is what Eclipse handlers return from execute when the command yields no result
            // value.
            LibDocMarkup.tests();
            return null;
        }
        
        IWorkbenchWindow window = HandlerUtil.getActiveWorkbenchWindowChecked(event);
        MessageDialog.openInformation(
            window.getShell(),
            "SICStus Test Command",
            "Hello, SICStus World!");

        return null;
    }

}
