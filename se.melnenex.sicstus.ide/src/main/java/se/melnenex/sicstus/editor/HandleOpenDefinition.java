/*
 * An Eclipse command handler that opens the definition of the predicate, or the load unit,
 * referenced at the text cursor. execute takes the editor's text selection and runs a lookup under
 * a busy cursor or directly. The lookup gets the unit's model, finds the element referenced at the
 * offset and resolves a predicate reference, trying an exact lookup first and then a heuristic
 * search. The results come back through one-element arrays. execute then opens the predicate's
 * definition, or opens the unit when the element is a load unit handle.
 */
package se.melnenex.sicstus.editor;

import java.lang.reflect.InvocationTargetException;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.text.ITextSelection;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.IWorkbenchSite;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.handlers.HandlerUtil;
import org.eclipse.ui.progress.IProgressService;
import org.eclipse.ui.texteditor.ITextEditor;

import se.melnenex.sicstus.core.IPrologElement;
import se.melnenex.sicstus.core.PrologLoadUnitHandle;
import se.melnenex.sicstus.core.PrologModelException;
import se.melnenex.sicstus.core.model.IPrologElementWithRegion;
import se.melnenex.sicstus.core.model.PrologLoadUnitModel;
import se.melnenex.sicstus.core.model.PrologLoadUnitModelManager;
import se.melnenex.sicstus.core.model.PrologModelElement;
import se.melnenex.sicstus.core.model.PrologModelPredicate;
import se.melnenex.sicstus.ide.plugin.DebugTracer;
import se.melnenex.sicstus.ide.plugin.PluginLog;
import se.melnenex.sicstus.scanner.IQualifiedFunctorReference;
import se.melnenex.sicstus.utils.Utils;

public class HandleOpenDefinition extends AbstractHandler {

    private DebugTracer DEBUG = new DebugTracer();

    @Override
    public Object execute(ExecutionEvent event) throws ExecutionException {
        // The tracer calls sit inside assert statements, so they run only when assertions are
        // enabled.
        assert DEBUG.ENTER("Enter HandleOpenDefinition#execute()");
        try {
            ISelection sel = HandlerUtil.getCurrentSelection(event);
            PrologModelElement targetElement = null;
            IPrologElement element = null;
            // Only text selections are handled; structured and other selections end the command
            // with no action.
            if (sel instanceof IStructuredSelection) {
                return null;
            }
            if (!(sel instanceof ITextSelection)) {
                return null;
            }
            ITextSelection tmpTextSelection = (ITextSelection) sel;
            final ITextEditor editor = getSelectionEditor(event);
            assert DEBUG.NESTING("Selection @" + tmpTextSelection.getOffset());
            if (editor != null) {
                // The editor's own text selection, when present, replaces the handler's current
                // selection as the lookup offset.
                ISelection editorSelection = editor.getSelectionProvider().getSelection();
                if (editorSelection instanceof ITextSelection) {
                    assert DEBUG.NESTING("Editor Selection @" + ((ITextSelection) editorSelection).getOffset());
                    tmpTextSelection = (ITextSelection) editorSelection;
                }
                final ITextSelection textSelection = tmpTextSelection;
                // Results are passed out of the runnable through one-element arrays
                final PrologModelElement[] targetElementHolder = new PrologModelElement[1];
                final IPrologElement[] tmpElement = new IPrologElement[1];
                IRunnableWithProgress operation = new IRunnableWithProgress() {
                    @Override
                    public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
                        IEditorInput editorInput = editor.getEditorInput();
                        try {
                            PrologLoadUnitModel model = null;
                            // Same model source rule as the caller handler: the cached editor
                            // model when editor models are on, else one built by the model
                            // manager.
                            if (PrologEditor.useEditorModels()) {
                                if (editor instanceof PrologEditor) {
                                    model = ((PrologEditor) editor).getCachedModel();
                                } else {
                                    assert Utils.tellme();
                                }
                            } else {
                                model = PrologLoadUnitModelManager.getModel(editorInput, monitor);
                            }
                            if (model != null) {
                                // The whole monitor is passed to both getModel and getReferenceAt,
                                // without splitting it into sub-monitors.
                                IPrologElement element = model.getReferenceAt(textSelection.getOffset(), monitor);
                                if (element instanceof IPrologElementWithRegion) {
                                    element = ((IPrologElementWithRegion) element).getElement();
                                }
                                PrologModelElement tmpTargetElement = null;
                                // A predicate element is used directly; only a predicate reference
                                // needs resolving.
                                if (element instanceof PrologModelPredicate) {
                                    tmpTargetElement = (PrologModelElement) element;
                                }
                                if (tmpTargetElement == null && (element instanceof IQualifiedFunctorReference)) {
                                    IQualifiedFunctorReference predRef = (IQualifiedFunctorReference) element;
                                    // Exact resolution through the model manager comes first; the
                                    // heuristic search in the model's unit runs only when that
                                    // returns null.
                                    tmpTargetElement = PrologLoadUnitModelManager.getPredicate(predRef, model, monitor);
                                    if (tmpTargetElement == null) {
                                        tmpTargetElement = PrologLoadUnitModelManager.heuristicFindPredicate(predRef, model.getUnit(), model, monitor);
                                    }
                                    if (tmpTargetElement == null) {
                                        assert Utils.noop();
                                    }
                                }
                                targetElementHolder[0] = tmpTargetElement;
                                // The element is kept even when no predicate was found, so execute
                                // can still open a referenced load unit.
                                tmpElement[0] = element;
                            }
                        } catch (PrologModelException e) {
                            throw new InvocationTargetException(e);
                        }
                    }
                };
                // A busy cursor needs a current Display, which exists only on the UI thread;
                // otherwise the operation runs inline with a null monitor.
                boolean useBusyCursor = Display.getCurrent() != null;
                try {
                    if (useBusyCursor) {
                        IProgressService progressService;
                        IWorkbenchSite site = HandlerUtil.getActiveSite(event);
                        if (site != null) {
                            progressService = site.getService(IProgressService.class);
                        } else {
                            progressService = PlatformUI.getWorkbench().getProgressService();
                        }
                        progressService.busyCursorWhile(operation);
                    } else {
                        Utils.noop();
                        operation.run(null);
                    }
                } catch (InvocationTargetException e) {
                    // Only a PrologModelException cause is rethrown, to the outer catch. Other
                    // failures and interrupts are just logged, and execute goes on with whatever
                    // the holders contain.
                    PluginLog.logError(e);
                    Throwable cause = e.getCause();
                    if (cause instanceof PrologModelException) {
                        throw ((PrologModelException) cause);
                    }
                } catch (InterruptedException e) {
                    PluginLog.logError(e);
                }
                targetElement = targetElementHolder[0];
                element = tmpElement[0];
            }
            // A resolved predicate takes precedence over the unit handle check below.
            if (targetElement instanceof PrologModelPredicate) {
                final PrologModelPredicate predicate = (PrologModelPredicate) targetElement;
                assert DEBUG.NESTING("Open definition of " + predicate);
                PrologEditor.openPredicateDefinitionInEditor(predicate);
                return null;
            }
            // When the referenced element is itself a load unit handle, that unit is opened in an
            // editor instead.
            if (element instanceof PrologLoadUnitHandle) {
                assert DEBUG.NESTING("Open editor on " + element);
                PrologEditor.openUnitInEditor((PrologLoadUnitHandle) element, true);
                return null;
            }
        } catch (PrologModelException e) {
            PluginLog.logError(e);
        } finally {
            assert DEBUG.EXIT("Exit HandleOpenDefinition#execute()");
        }
        return null;
    }

    /**
     * Prefers the part's ITextEditor adapter, falls back to the part itself if it is an
     * ITextEditor, and returns null for any other part.
     */
    private ITextEditor getSelectionEditor(ExecutionEvent event) {
        IWorkbenchPart workbenchPart = HandlerUtil.getActivePart(event);
        Object adapted = workbenchPart.getAdapter(ITextEditor.class);
        if (adapted == null && (workbenchPart instanceof ITextEditor)) {
            adapted = workbenchPart;
        }
        if (adapted instanceof ITextEditor) {
            return (ITextEditor) adapted;
        }
        return null;
    }
}
