/*
 * Command handler that maps a toplevel id, passed as a command parameter, to the Prolog process of
 * the matching toplevel console and hands that process to the subclass through selectProcess. As
 * an IElementUpdater it also sets each menu entry's check mark from a second parameter.
 */
package se.melnenex.sicstus.ui.profile.commands;

import java.util.Map;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.ui.commands.IElementUpdater;
import org.eclipse.ui.menus.UIElement;

import se.melnenex.sicstus.ide.plugin.Plugin;
import se.melnenex.sicstus.launching.IPrologProcess;
import se.melnenex.sicstus.ui.toplevel.IToplevelConsole;
import se.melnenex.sicstus.utils.Utils;
import se.melnenex.sicstus.views.toplevel.Toplevel;

public abstract class AbstractSelectDataProviderTopLevelHandler extends AbstractHandler implements IElementUpdater {

    public final static String PARM_TOPLEVEL = "se.melnenex.sicstus.editor.commandParameter.id.toplevel"; //$NON-NLS-1$
    public final static String PARM_TOPLEVEL_CHECKED = "se.melnenex.sicstus.editor.commandParameter.id.toplevelChecked"; //$NON-NLS-1$


    @Override
    public Object execute(ExecutionEvent event) throws ExecutionException {
        IPrologProcess process = null;
        String id = event.getParameter(PARM_TOPLEVEL);
        if (id == null) {
            assert Utils.unexpected();
            return null;
        }

        // Scans the console manager's consoles for a Toplevel whose id equals the parameter and
        // stops at the first match. If none matches, process stays null and selectProcess still
        // receives null.
        for (IToplevelConsole c : Plugin.getDefault().getProcessConsoleManager().getConsoleManager().getConsoles()) {
            if (c instanceof Toplevel) {
                Toplevel toplevel = (Toplevel) c;
                if (toplevel.getId().equals(id)) {
                    process = toplevel.getPrologProcess();
                    break;
                }
            }
        }
        selectProcess(event, process);
        return null;
    }

    protected abstract void selectProcess(ExecutionEvent event, IPrologProcess process) throws ExecutionException;

    @Override
    public void updateElement(UIElement element, Map parameters) {
        String id = (String) parameters.get(PARM_TOPLEVEL);
        String checked = (String) parameters.get(PARM_TOPLEVEL_CHECKED);
        if (id != null) {
            // Only the exact string "true" checks the entry; a missing or different value unchecks
            // it. An entry without a toplevel id is left unchanged.
            element.setChecked("true".equals(checked));
        }
    }
}
