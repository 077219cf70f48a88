/*
 * Saves data taken from an open workbench view to a file the user picks. execute looks the view up
 * by getViewID and asks the subclass for the data through getData. It then shows a save dialog
 * through choseFile and writes the result of serializeToString with saveData. Subclasses supply
 * the view id, the suggested file name, the data extraction and the serialization. Nothing is
 * written when the page, view or data is missing or when the dialog is cancelled.
 */
package se.melnenex.sicstus.ui.profile.commands;

import java.io.BufferedWriter;
import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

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
import se.melnenex.sicstus.ide.plugin.PluginLog;
import se.melnenex.sicstus.utils.Utils;

/**
 * Base class for commands for saving data to a file.
 * 
 */
public abstract class AbstractSaveDataFileHandler<D> extends AbstractHandler {

    protected abstract String getViewID();

    @Override
    public Object execute(ExecutionEvent event) throws ExecutionException {
        // The checked variant throws ExecutionException when there is no active window, so window
        // is never null below.
        IWorkbenchWindow window = HandlerUtil.getActiveWorkbenchWindowChecked(event);
        IWorkbenchPage page = window.getActivePage();
        if (page != null) {
            IViewPart view = page.findView(getViewID());
            if (view != null) {
                D data = getData(view);
                if (data != null) {
                    String osPathString = choseFile(event);
                    if (osPathString != null) {
                        // An IOException is logged and swallowed, so the command still returns
                        // normally and the user sees no error dialog.
                        try {
                            saveData(data, osPathString);
                        } catch (IOException e) {
                            assert Utils.tellme();
                            PluginLog.logError(e);
                        }
                    }
                } else {
                    assert Utils.tellme();
                }
            }
        }
        return null;
    }

    protected void saveData(D data, String osPathString) throws IOException {
        String serialized = serializeToString(data);
        if (serialized != null) {
            Path path = Paths.get(osPathString);
            // Opened with no options, the writer creates the file or truncates an existing one, so
            // any previous file at that path is replaced entirely by the UTF-8 text.
            // try-with-resources closes the writer even when append fails.
            try (BufferedWriter out = Files.newBufferedWriter(path, StandardCharsets.UTF_8)) {
                out.append(serialized);
            }
        } else {
            assert Utils.tellme();
        }
    }

    protected abstract String serializeToString(D data);

    /**
     * Returns the OS path chosen in an SWT save dialog, or null when the user cancels. The dialog
     * starts in the folder of the active load unit, using its workspace file location when there
     * is one and the unit's own URI otherwise. For example, a unit at /work/app/main.pl gives the
     * filter path /work/app.
     */
    private String choseFile(ExecutionEvent event) throws ExecutionException {
        Shell shell = HandlerUtil.getActiveShellChecked(event);
        FileDialog dialog = new FileDialog(shell, SWT.SAVE);
        IPrologLoadUnitHandle activeUnit = se.melnenex.sicstus.editor.HandlerUtil.getActiveUnit(event, null);

        String filterPath = null;
        if (activeUnit != null) {
            URI activeURI;
            IFile activeFile = activeUnit.getFile();
            if (activeFile != null) {
                activeURI = activeFile.getLocationURI();
            } else {
                activeURI = activeUnit.getURI();
            }
            if (activeURI != null) {
                IPath activePath = URIUtil.toPath(activeURI);
                if (activePath != null) {

                    // Dropping the last segment turns the file path into its folder. A
                    // single-segment path leaves an empty path, which is skipped so the dialog
                    // keeps its default folder.
                    IPath directoryPath = activePath.removeLastSegments(1);
                    if (!directoryPath.isEmpty()) {
                        filterPath = directoryPath.toOSString();
                    }
                }
            }
        }
        if (filterPath != null) {
            dialog.setFilterPath(filterPath);
        }

        // With overwrite set, the dialog asks for confirmation before returning an existing file,
        // because saveData replaces that file's contents.
        dialog.setOverwrite(true);
        dialog.setFileName(getFileName());

        String osPathString = dialog.open();
        return osPathString;
    }

    protected abstract String getFileName();

    protected abstract D getData(IViewPart view);
}
