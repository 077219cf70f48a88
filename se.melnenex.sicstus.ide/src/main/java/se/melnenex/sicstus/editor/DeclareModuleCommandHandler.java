/*
 * Handles the command that adds a module declaration to the active Prolog file. It checks a chain
 * of preconditions: an active document, a selection model, a PrologEditor and a shell. If any is
 * missing, nothing happens. Problems found after that are collected as fatal errors in one
 * RefactoringStatus. A file that already defines a module, or one outside the workspace, ends in
 * an error dialog. Otherwise the module name is derived from the file name and passed to a
 * refactoring that opens in a wizard. Exceptions are logged, and the handler always returns null.
 */
package se.melnenex.sicstus.editor;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.text.IDocument;
import org.eclipse.ltk.core.refactoring.RefactoringStatus;
import org.eclipse.ltk.ui.refactoring.RefactoringWizard;
import org.eclipse.ltk.ui.refactoring.RefactoringWizardOpenOperation;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.texteditor.ITextEditor;

import se.melnenex.sicstus.core.CreateModuleDirectiveRefactoring;
import se.melnenex.sicstus.core.IPrologLoadUnitHandle;
import se.melnenex.sicstus.core.model.IModuleInfo;
import se.melnenex.sicstus.core.model.PrologLoadUnitModel;
import se.melnenex.sicstus.core.model.PrologLoadUnitModelManager;
import se.melnenex.sicstus.ide.plugin.DebugTracer;
import se.melnenex.sicstus.ide.plugin.Plugin;
import se.melnenex.sicstus.ide.plugin.PluginLog;
import se.melnenex.sicstus.utils.Utils;

public class DeclareModuleCommandHandler extends AbstractHandler {

    protected final static DebugTracer DEBUG = new DebugTracer();

    @Override
    public Object execute(ExecutionEvent event)
            throws ExecutionException
    {
        // Entry and exit tracing run only when assertions are enabled; the finally block
        // guarantees the exit trace.
        assert DEBUG.ENTER("Enter DeclareModuleCommandHandler.java#execute()");
        try {
            final ITextEditor editor = HandlerUtil.getActiveTextEditor(event);
            final Shell shell = org.eclipse.ui.handlers.HandlerUtil.getActiveShell(event);
            final RefactoringCommandUtil.SelectionInfo selectionInfo = RefactoringCommandUtil.selectionInfo(event);
            assert DEBUG.NESTING("selectionInfo: {0}", selectionInfo);
            final String refactoringName = "Declare Module";

            final RefactoringStatus status = new RefactoringStatus();

            final IDocument document = Utils.expectNonNull(HandlerUtil.getActiveDocument(event));

            if (document != null) {
                if (selectionInfo != null) {
                    // Any editor that is not a PrologEditor is ignored without a message.
                    if (editor instanceof PrologEditor) {
                        final PrologEditor prologEditor = (PrologEditor)editor;
                        if (shell != null) {
                            final PrologLoadUnitModel model = Utils.expectNonNull(selectionInfo.getModel());
                            // This check applies only to a self-contained model; if it already
                            // defines modules, the first module's name goes into the error.
                            if (model != null && !status.hasFatalError() && model.isSelfContained()) {
                                final IModuleInfo[] modules = model.getDefinedModules();
                                if (modules.length > 0) {
                                    final IModuleInfo module = modules[0];
                                    status.addFatalError("File already defines a module (" + module.getName().toString() + ")");
                                }
                            }
                            if (model != null && !status.hasFatalError()) {

                                // Takes the file's last path segment up to the first dot.
                                // "lists.pl" gives "lists", "a.b.pl" gives "a", and a name without
                                // a dot is used whole. ".pl" yields an empty name, which is a
                                // fatal error.
                                String moduleName = null;
                                if (!status.hasFatalError()) {
                                    final IPrologLoadUnitHandle unit = model.getUnit();
                                    final IFile unitFile = unit.getFile();
                                    // Only workspace files have an IFile; any other file is
                                    // rejected with its location in the message.
                                    if (unitFile != null) {
                                        final String lastSegment = unitFile.getFullPath().lastSegment();
                                        if (lastSegment != null) {
                                            final int i = lastSegment.indexOf('.');
                                            if (i >= 0)
                                                moduleName = lastSegment.substring(0, i);
                                            else
                                                moduleName = lastSegment;
                                        }
                                        if (moduleName == null || moduleName.isEmpty())
                                            status.addFatalError("Cannot extract module name from file name (" + PrologLoadUnitModelManager.getPrettyLocationString(unit) + ").");
                                    } else
                                        status.addFatalError("Cannot create module directive in non-project file (" + PrologLoadUnitModelManager.getPrettyLocationString(unit) + ").");
                                }

                                if (!status.hasFatalError()) {
                                    // The derived name is only the default; the wizard page lets
                                    // the user change it.
                                    final CreateModuleDirectiveRefactoring refactoring = new CreateModuleDirectiveRefactoring(moduleName, model, prologEditor);

                                    startRefactoringWizard(event, refactoring);
                                    // Returning here skips the error dialog below, since no fatal
                                    // error was recorded.
                                    return null;
                                }
                            }
                            // Shows only the fatal-severity message.
                            if (status.hasFatalError()) {
                                MessageDialog.openError(org.eclipse.ui.handlers.HandlerUtil.getActiveShell(event),
                                        refactoringName,
                                        "The operation cannot be performed due to the " +
                                                "following problem:\n" + status.getMessageMatchingSeverity(RefactoringStatus.FATAL)
                                                );
                            }
                        }
                    }
                }
            }
        } catch (CoreException e) {
            PluginLog.logError(e);
        } catch (Exception e) {
            PluginLog.logError(e);
        } finally {
            assert DEBUG.EXIT("Exit DeclareModuleCommandHandler.java#execute()");
        }
        return null;
    }

    /**
     * Forces a preview if either the refactoring asks for one or the preference store has the flag
     * set.
     */
    private void startRefactoringWizard(ExecutionEvent event,
            CreateModuleDirectiveRefactoring refactoring) {

        final RefactoringWizard wizard = new DeclareModuleRefactoringWizard(refactoring);

        boolean forcePreview = refactoring.getForcePreview();
        if( !forcePreview ) {
            IPreferenceStore store = Plugin.getDefault().getPreferenceStore();
            forcePreview = store.getBoolean("P_REFACTOR_FORCE_PREVIEW");
        }
        if( forcePreview )
            wizard.setForcePreviewReview(true);

        startWizard(wizard, org.eclipse.ui.handlers.HandlerUtil.getActiveShell(event), "Declare Module");
    }

    /**
     * A cancelled wizard operation ends quietly.
     */
    private void startWizard(RefactoringWizard wizard, Shell parent, String dialogTitle) {
        try {
            final RefactoringWizardOpenOperation operation= new RefactoringWizardOpenOperation(wizard);
            operation.run(parent, dialogTitle);
        } catch (InterruptedException ignoredException) {
        }
    }
}
