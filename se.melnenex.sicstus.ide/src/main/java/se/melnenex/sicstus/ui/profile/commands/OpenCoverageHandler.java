/*
 * Command handler that brings the coverage view forward. execute hands the active window to
 * doOpen. When the plugin's coverage provider already holds data, doOpen shows the view at once.
 * Otherwise it has the default toplevel view find or launch a Prolog process, attach it, and then
 * show the view with a refresh. scheduleOpen does the showing through Display.asyncExec, so the
 * work runs on the UI thread whichever thread calls it, and promptToLaunch supplies the launch
 * question, honouring an answer remembered in the plugin preferences.
 */
package se.melnenex.sicstus.ui.profile.commands;

import java.net.URI;
import java.util.ArrayList;
import java.util.Iterator;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.filesystem.URIUtil;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IPath;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.MessageDialogWithToggle;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IURIEditorInput;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.handlers.HandlerUtil;
import org.eclipse.ui.ide.ResourceUtil;

import se.melnenex.sicstus.epl.org.eclipse.jdt.ui.refactoring.SaveHelper;
import se.melnenex.sicstus.ide.plugin.Plugin;
import se.melnenex.sicstus.ide.plugin.PluginLog;
import se.melnenex.sicstus.launching.IPrologProcess;
import se.melnenex.sicstus.ui.profile.CoverageView;
import se.melnenex.sicstus.utils.Utils;
import se.melnenex.sicstus.views.toplevel.ToplevelView;

public class OpenCoverageHandler extends AbstractHandler {
    @Override
    public Object execute(ExecutionEvent event) throws ExecutionException
    {
        IWorkbenchPart part = HandlerUtil.getActivePart(event);

        ArrayList<String> fileNames = null;

        // While ignoreFileNames is true the selection is not read and fileNames stays null; the ||
        // below short-circuits before fileNames.size() is reached, so doOpen runs on every
        // invocation.
        boolean ignoreFileNames = true;
        
        if (!ignoreFileNames)
        {
            fileNames = getSelectedFileNames(event, part);
        }
        
        if (ignoreFileNames || fileNames.size() > 0)
        {
            doOpen(HandlerUtil.getActiveWorkbenchWindow(event));
        }
        return null;
    }
    
    private void doOpen(IWorkbenchWindow workbenchWindow) {
        ToplevelView view = null;
        try {
            boolean alsoAskForRemote = true;
            // Cached coverage data can be shown as it is, so no process lookup and no refresh take
            // place.
            if (Plugin.getDefault().getCoverageProvider().getData() != null) {
                boolean refresh = false;
                scheduleOpen(workbenchWindow, refresh);
            } else {
                view = ToplevelView.getDefault(workbenchWindow, false);
                if (view != null && workbenchWindow != null) {
                    // view is assigned twice in this method and so is not effectively final; view0
                    // is the copy the anonymous runner can capture.
                    ToplevelView view0 = view;
                    // Given the process to use, attaches it to the toplevel view and opens the
                    // coverage view with refresh true so it reloads from that process; a null
                    // process leaves everything unchanged.
                    ToplevelView.IPrologProcessRunner processRunner = new ToplevelView.IPrologProcessRunner() {
                        @Override
                        public void run(IPrologProcess prologProcess) {
                            if (prologProcess != null) {
                                view0.tryAttachProcess(prologProcess);
                                scheduleOpen(workbenchWindow, true);
                            } else {
                                Utils.noop();
                            }
                        }
                    };
                    ToplevelView.IBooleanPrompter launchPrompter = new ToplevelView.IBooleanPrompter() {
                        @Override
                        public boolean prompt(Shell shell) {
                            return promptToLaunch(shell);
                        }
                    };
                    view.runInProcessInUIThread(processRunner, launchPrompter, alsoAskForRemote);
                }
            }
        } catch (CoreException e) {
            // The error is logged and shown, parented on the toplevel view's shell when one was
            // obtained, else on the active window's shell.
            PluginLog.logError(e);
            MessageDialog.openError(getShell(view != null ? view.getSite().getShell() : null), "Error", e.getLocalizedMessage());
        }
    }
    
    /**
     * Queues the showing of the coverage view on the display thread and returns at once. No active
     * page, a PartInitException (which is logged) or a view that is not a CoverageView means
     * nothing is shown.
     */
    private void scheduleOpen(final IWorkbenchWindow workbenchWindow, final boolean refresh) {
        IWorkbench workbench = workbenchWindow.getWorkbench();
        final Display display = workbench.getDisplay();
        display.asyncExec(new Runnable() {
            @Override
            public void run() {
                IWorkbenchPage activePage = workbenchWindow.getActivePage();
                if (activePage != null) {
                    IViewPart viewPart;
                    try {
                        // VIEW_VISIBLE shows the view without activating it, so the optional
                        // refresh happens first and activation is done explicitly afterwards.
                        viewPart = activePage.showView("se.melnenex.sicstus.ui.coverage.view", null, IWorkbenchPage.VIEW_VISIBLE);
                    } catch (PartInitException e) {
                        PluginLog.logError(e);
                        viewPart = null;
                    }
                    if (viewPart instanceof CoverageView) {
                        CoverageView view = (CoverageView)viewPart;
                        if (refresh) {
                            view.refreshModel();
                        }
                        Utils.noop();
                        view.getSite().getPage().activate(view);
                    }
                } else {
                    Utils.noop();
                }
            }
        });
    }

    /**
     * Collects file-system paths for the current structured selection and the active editor.
     * Selection elements are adapted to IFile and kept only when getLocation gives a path; the
     * editor input is tried first as a URI input and then as a workspace file. A selected file
     * that is also open in the active editor appears twice, and the list is empty when nothing
     * maps to a local file.
     */
    private ArrayList<String> getSelectedFileNames(ExecutionEvent event, IWorkbenchPart part)
    {
        ISelection sel = HandlerUtil.getCurrentSelection(event);

        ArrayList<String> fileNames = new ArrayList<String>();
        if (sel instanceof IStructuredSelection)
        {
            IStructuredSelection structured = (IStructuredSelection) sel;
            for (Iterator it = structured.iterator() ; it.hasNext() ;)
            {
                Object o = it.next();
                IFile file = ((o instanceof IAdaptable)
                              ? ((IAdaptable)o).getAdapter(IFile.class)
                              : null);
                IPath path = ((file != null)
                              ? file.getLocation()
                              : null);
                if (path != null)
                {
                    fileNames.add(path.toString());
                }
            }
        }

        if (part instanceof IEditorPart)
        {
            IEditorPart editor = (IEditorPart)part;
            IEditorInput input = editor.getEditorInput();
            // Might be a file?
            IPath locationPath = null;
            URI locationURI = null;
            IURIEditorInput uriEditorInput = input.getAdapter(IURIEditorInput.class);
            if (uriEditorInput != null) {
                locationURI = uriEditorInput.getURI();
            }
            if (locationURI == null) {
                IFile file = ResourceUtil.getFile(input);
                if (file != null) {
                    locationURI = file.getLocationURI();
                }
            }
            if (locationURI != null) {
                // URIUtil.toPath gives null for a URI outside the local file system, so such an
                // editor adds nothing.
                locationPath = URIUtil.toPath(locationURI);
            }
            if (locationPath != null)
            {
                fileNames.add(locationPath.toString());
            }
        }

        return fileNames;
    }

    /**
     * Decides whether to start a Prolog toplevel. A stored ALWAYS or NEVER under the key answers
     * without a dialog; otherwise a Yes/No/Cancel dialog is shown whose toggle, when ticked,
     * stores the choice under the same key. Only Yes gives true; No, Cancel and closing the window
     * give false. The assertion checks that the caller is on the UI thread.
     */
    private boolean promptToLaunch(Shell shell) {
        assert Utils.invariant(Display.getCurrent() != null);

        IPreferenceStore prefs = Plugin.getDefault().getPreferenceStore();
        String key = "P_EDITOR_LAUNCH_BEFORE_COMPILE";
        
        String pref_value = prefs.getString(key);

        if (MessageDialogWithToggle.ALWAYS.equals(pref_value))
        {
            return true;
        }
        if (MessageDialogWithToggle.NEVER.equals(pref_value))
        {
            return false;
        }
        String message = "Start Prolog toplevel?";
        MessageDialogWithToggle dialog = MessageDialogWithToggle.openYesNoCancelQuestion(shell, "No Prolog is Running", message, null, false, prefs, key);
        int answer = dialog.getReturnCode();
        // -1 is returned when the dialog is closed without a button
        if (IDialogConstants.CANCEL_ID == answer || -1 == answer)
        {
            return false;
        } else if (dialog.getReturnCode() == IDialogConstants.YES_ID)
        {
            return true;
        }
        else
        {
            return false;
        }
    }
    
    /**
     * When true, saveAllEditors goes through SaveHelper in SAVE_ALL mode with the active window's
     * shell, ignoring confirm; when false, it uses the workbench's saveAllEditors with confirm.
     */
    private static boolean newSaveAllEditors = true;
    private boolean saveAllEditors(boolean confirm)
    {
    	if (newSaveAllEditors) {
        	SaveHelper saveHelper = new SaveHelper(SaveHelper.SaveMode.SAVE_ALL);
            return saveHelper.saveEditors(getShell(null));
    	} else {
    		return PlatformUI.getWorkbench().saveAllEditors(confirm);
    	}
    }
    
    /**
     * Falls back to the active workbench window's shell when given null; the result is still null
     * with no active window, which MessageDialog accepts as a parent.
     */
    private Shell getShell(Shell shell) {
    	if (shell == null) {
    		IWorkbenchWindow activeWorkbenchWindow = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
			shell = activeWorkbenchWindow != null ? activeWorkbenchWindow.getShell() : null;
    	}
    	return shell;
    }
}
