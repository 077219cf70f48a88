/*
 * Builds a new-resource wizard with a single page that creates a Prolog file. On finish the page
 * makes the file, the workbench selects and reveals it, and the file is opened in an editor when
 * there is an active page.
 */
package se.melnenex.sicstus.wizards;

import org.eclipse.core.resources.IFile;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.ide.IDE;
import org.eclipse.ui.wizards.newresource.BasicNewResourceWizard;

import se.melnenex.sicstus.ide.plugin.PluginLog;

/**
 * Creates a Prolog file from NewPrologFileWizardPage and opens it in an editor.
 */
public class NewPrologFileWizard extends BasicNewResourceWizard {

    private NewPrologFileWizardPage iPage;

    @Override
    public void addPages() {
        super.addPages();
        // The page is built from the selection the wizard was started with, so it can offer the
        // selected container as the file's location.
        iPage = new NewPrologFileWizardPage(getSelection());
        addPage(iPage);
        setWindowTitle("New Prolog File");
    }

    @Override
    public boolean performFinish() {
        final IFile file = iPage.createNewFile();
        // A null file means the page made nothing, and returning false keeps the wizard open.
        if (file == null) {
            return false;
        }
        selectAndReveal(file);
        final IWorkbenchWindow window = getWorkbench().getActiveWorkbenchWindow();
        final IWorkbenchPage page = (window != null ? window.getActivePage() : null);
        if (page != null) {
            try {
                IDE.openEditor(page, file, true);
            } catch (PartInitException e) {
                // A failure to open the editor is only logged: the file already exists, so finish
                // still reports success.
                PluginLog.logError(e);
            }
        }
        return true;
    }
}
