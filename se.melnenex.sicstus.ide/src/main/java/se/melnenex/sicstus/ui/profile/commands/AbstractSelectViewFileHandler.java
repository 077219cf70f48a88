/*
 * Lets the user pick a data file with an open dialog and hands it to a view through setViewFile.
 * execute finds the view by getViewID and then works out a starting folder. It looks first at the
 * view's data provider when the view is an AbstractDataListenerView, and otherwise at the active
 * load unit. A data source that is a URI counts as a file, so its parent folder is used. A data
 * source with status support yields its "directory" status, which is used as the folder directly.
 * Nothing happens when the page or view is missing or the dialog is cancelled.
 */
package se.melnenex.sicstus.ui.profile.commands;

import java.io.File;
import java.net.URI;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.filesystem.URIUtil;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.IPath;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.handlers.HandlerUtil;

import se.melnenex.sicstus.core.IPrologLoadUnitHandle;
import se.melnenex.sicstus.core.coverage.IDataProvider;
import se.melnenex.sicstus.debug.core.model.PrologDebugTarget;
import se.melnenex.sicstus.launching.IPrologStatusEventListenerSupport;
import se.melnenex.sicstus.scanner.Term;
import se.melnenex.sicstus.ui.profile.AbstractDataListenerView;
import se.melnenex.sicstus.utils.Utils;

/**
 * Base class for commands for selecting data files on views.
 * 
 */
public abstract class AbstractSelectViewFileHandler extends AbstractHandler {

    protected abstract String getViewID();

    @Override
    public Object execute(ExecutionEvent event) throws ExecutionException {
        IWorkbenchWindow window = HandlerUtil.getActiveWorkbenchWindowChecked(event);
        IWorkbenchPage page = window.getActivePage();
        if (page != null) {
            IViewPart view = page.findView(getViewID());
            if (view != null) {
                Shell shell = HandlerUtil.getActiveShellChecked(event);
                FileDialog dialog = new FileDialog(shell, SWT.OPEN);

                URI activeDirURI = null;
                URI activeFileURI = null;
                // Only views that are AbstractDataListenerView expose a provider here; any other
                // view falls straight through to the active editor unit below.
                if (view instanceof AbstractDataListenerView) {
                    // Look at the data source of the view and see if we can
                    // pick a useful folder
                    AbstractDataListenerView<?, ?> profileView = (AbstractDataListenerView) view;
                    Object provider = profileView.getProvider();
                    if (provider instanceof IDataProvider) {
                        IDataProvider<?> dataProvider = (IDataProvider<?>) provider;
                        Object dataSource = dataProvider.getDataSource();
                        if (dataSource instanceof URI) {
                            activeFileURI = (URI) dataSource;

                        } else if (dataSource instanceof IPrologStatusEventListenerSupport) {
                            IPrologStatusEventListenerSupport statusSupport = (IPrologStatusEventListenerSupport) dataSource;
                            // The "directory" status holds a term. Only when getAtomString returns
                            // text is that text turned into a folder URI, not a file URI, so no
                            // segment is dropped from it later.
                            PrologDebugTarget.PrologStatus workingDir = statusSupport.getStatus("directory");
                            if (workingDir != null) {
                                String workingDirString = Term.getAtomString(workingDir.getTerm());
                                if (workingDirString != null) {
                                    activeDirURI = URIUtil.toURI(workingDirString);
                                    assert Utils.noop();
                                }
                            }
                        }
                    }

                }
                // The active load unit is consulted only when the view's data source gave neither
                // a folder nor a file, so a view with its own source takes precedence over the
                // open editor.
                if (activeDirURI == null && activeFileURI == null) {
                    IPrologLoadUnitHandle activeUnit = se.melnenex.sicstus.editor.HandlerUtil.getActiveUnit(event, null);
                    if (activeUnit != null) {
                        IFile activeFile = activeUnit.getFile();
                        if (activeFile != null) {
                            activeFileURI = activeFile.getLocationURI();
                        } else {
                            activeFileURI = activeUnit.getURI();
                        }
                    }
                }

                IPath directoryPath = null;
                // A folder URI is used as it is, while a file URI loses its last segment. For
                // example, file:/data/run/cov.pl gives /data/run as the starting folder.
                if (activeDirURI != null) {
                    directoryPath = URIUtil.toPath(activeDirURI);
                } else if (activeFileURI != null) {
                    IPath activePath = URIUtil.toPath(activeFileURI);
                    if (activePath != null) {
                        directoryPath = activePath.removeLastSegments(1);
                    }
                }

                String filterPath = null;
                // An empty path, such as the parent of a one-segment path, is skipped so the
                // dialog keeps its platform default folder.
                if (directoryPath != null && !directoryPath.isEmpty()) {
                    filterPath = directoryPath.toOSString();
                }
                if (filterPath != null) {
                    dialog.setFilterPath(filterPath);
                }

                // open returns the selected path, or null on cancel, so the view is only updated
                // for a real selection.
                String res = dialog.open();
                if (res != null) {
                    setViewFile(view, new File(res));
                }
            }
        }
        return null;
    }

    protected abstract void setViewFile(IViewPart view, File file);
}
