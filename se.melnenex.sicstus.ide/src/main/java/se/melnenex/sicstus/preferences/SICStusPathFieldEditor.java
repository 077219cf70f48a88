/*
 * A file field editor for the Prolog executable path that accepts a value exactly when the
 * inherited FileFieldEditor check accepts it. When TEST holds, it also probes the chosen file. The
 * file must be a regular, executable file, and PrologProcessUtils must report an SP_LIBRARY_DIR
 * value for it. Any failing status becomes a warning that is shown on the page and printed to
 * stderr, prefixed with the next number from cCount.
 */
package se.melnenex.sicstus.preferences;

import java.io.File;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.dialogs.DialogPage;
import org.eclipse.jface.preference.FileFieldEditor;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Text;

import se.melnenex.sicstus.ide.plugin.PluginLog;
import se.melnenex.sicstus.launching.PrologProcessUtils;

final class SICStusPathFieldEditor extends FileFieldEditor {
    //when there's an error we print it to stderr, with this serial number
    public int cCount;
    
    SICStusPathFieldEditor(String name, String labelText, boolean enforceAbsolute,
            Composite parent)
    {
        super(name, labelText, enforceAbsolute, parent);
    }
    @Override
    protected boolean doCheckState() {
        // Only the inherited file checks can reject the field; past this point the result is true
        // even if the probe below produced a warning.
        if ( !super.doCheckState())
            return false;
        final boolean TEST = false;
        if ( TEST ) {
            String libraryDir = null;
            IStatus status = Status.OK_STATUS;
            final Text textField = this.getTextControl();
            final String prologExePath = textField == null ? "" : textField.getText(); //cvt null to "";
            // An empty or absent text gives no file, so the whole probe is skipped and no warning
            // appears.
            final File prologExe = prologExePath.isEmpty() ? null : new File(prologExePath);
            if (prologExe != null) {
                if (status.isOK() &&
                    (!prologExe.isFile() || !prologExe.canExecute())) {
                    status = PluginLog.createStatus(
                        IStatus.WARNING, 0, "Executable is not an executable file", null
                    );
                }
                if (status.isOK()) {
                    try {
                        libraryDir = PrologProcessUtils.queryPrologPathVariable(
                            prologExe, "SP_LIBRARY_DIR"
                        );             
                    } catch(CoreException e) {
                        // A failed query carries its own status, and that status's message becomes
                        // the warning text.
                        status = e.getStatus();
                        libraryDir = null;
                    }
                    // A null result without an exception still counts as failure and gets a
                    // generic warning.
                    if (libraryDir == null && status.isOK()) {
                        status =
                        PluginLog.createStatus
                        (IStatus.WARNING,
                         0 /* code */,
                         "Could not start development system",
                         null /* exception */);
                    }
                    if (libraryDir != null && status.isOK()) {
                    }
                }
                if ( !status.isOK()) {
                    final DialogPage page = this.getPage();
                    // The warning is shown and printed only when this editor is attached to a
                    // dialog page.
                    if (page != null) {
                        final String msg = cCount++ + " " + status.getMessage();
                        final String warningMessage = "WM: "+msg;
						showMessage(warningMessage);
                        System.err.println(warningMessage);
                    }
                }
            }
        }
        return true;
    }
}
