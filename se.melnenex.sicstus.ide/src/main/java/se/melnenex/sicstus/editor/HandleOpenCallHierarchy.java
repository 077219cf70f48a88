/*
 * Opens the call hierarchy view rooted at the Prolog element behind the current selection. A
 * structured selection is turned into an element by adapting its first item to a file, or failing
 * that to a URI. A text selection instead takes the editor's caret offset, gets the load unit
 * model and looks up the reference there, possibly resolving it to a predicate and a resolved
 * qualified reference. That lookup runs in a runnable that hands its results back through
 * one-element arrays. The view root is then chosen by priority, and model and view failures are
 * logged rather than thrown.
 */
package se.melnenex.sicstus.editor;

import java.lang.reflect.InvocationTargetException;
import java.net.URI;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.text.ITextSelection;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchSite;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.progress.IProgressService;
import org.eclipse.ui.texteditor.ITextEditor;

import se.melnenex.sicstus.core.IPrologElement;
import se.melnenex.sicstus.core.IPrologLoadUnitHandle;
import se.melnenex.sicstus.core.PrologCore;
import se.melnenex.sicstus.core.PrologModelException;
import se.melnenex.sicstus.core.model.IPrologElementWithRegion;
import se.melnenex.sicstus.core.model.PrologLoadUnitModel;
import se.melnenex.sicstus.core.model.PrologLoadUnitModelManager;
import se.melnenex.sicstus.core.model.PrologModelElement;
import se.melnenex.sicstus.core.model.PrologModelPredicate;
import se.melnenex.sicstus.ide.plugin.DebugTracer;
import se.melnenex.sicstus.ide.plugin.PluginLog;
import se.melnenex.sicstus.scanner.IArithmeticOperationReference;
import se.melnenex.sicstus.scanner.IIndexicalReference;
import se.melnenex.sicstus.scanner.IQualifiedFunctorReference;
import se.melnenex.sicstus.ui.views.CallHierarchyView;
import se.melnenex.sicstus.utils.Utils;

public class HandleOpenCallHierarchy extends AbstractHandler {

    /**
     * Only called inside assert statements, so tracing happens only when the JVM runs with
     * assertions enabled.
     */
    private DebugTracer DEBUG = new DebugTracer();

    /**
     * (non-Javadoc)
     *
     * @see org.eclipse.core.commands.IHandler#execute(org.eclipse.core.commands.ExecutionEvent)
     */
    public Object execute(ExecutionEvent event) throws ExecutionException {
        // Paired with the EXIT call in the finally block, so trace nesting stays balanced even
        // when an exception leaves execute.
        assert DEBUG.ENTER("Enter HandleOpenCallHierarchy#execute()");
        try {
            // The platform HandlerUtil is written out in full because the unqualified HandlerUtil
            // used below is a different class in this package.
            ISelection sel = org.eclipse.ui.handlers.HandlerUtil.getCurrentSelection(event);
            // These stay null when nothing is found, and the check before opening the view then
            // does nothing.
            IPrologElement element = null;
            PrologModelElement targetElement = null;
            PrologLoadUnitModel callingModel = null;
            IQualifiedFunctorReference resolvedRef = null;
            ITextSelection selectedText;
            // May be null, in which case the text-selection path finds no element.
            ITextEditor editor = HandlerUtil.getActiveTextEditor(event);

        	if (sel instanceof IStructuredSelection) {
        		IStructuredSelection structuredSelection = (IStructuredSelection) sel;
                Object selectedObject = structuredSelection.getFirstElement();
                IFile file = PrologCore.adaptTo(selectedObject, IFile.class);
                if (file != null) {
                    element = PrologCore.create(file);
                }
                // The URI fallback is tried only when no file could be adapted; a file that yields
                // no element leaves uri null and element null.
                if (element == null) {
                    URI uri = null;
                    if (file == null) {
                        uri = PrologCore.adaptTo(selectedObject, URI.class);
                    } else {
                        /**
                         * A file that yields no Prolog element is unexpected.
                         */
                        assert Utils.unexpected();
                    }
                    if (uri != null) {
                        element = PrologCore.create(uri);
                    }
                }
                if (element == null) {
                    assert Utils.noop();
                }
                assert Utils.noop();
        	} else if (sel instanceof ITextSelection) {
	    	    selectedText = (ITextSelection) sel;
                assert DEBUG.NESTING("Selection @" + selectedText.getOffset());
                if (editor != null) {
                    // The editor's own selection, when it is a text selection, replaces the one
                    // from the event, so the lookup uses the editor's current caret offset.
                    ISelection editorSelection = editor.getSelectionProvider().getSelection();
                    if (editorSelection instanceof ITextSelection) {
                        assert DEBUG.NESTING("Editor Selection @" + ((ITextSelection) editorSelection).getOffset());
                        selectedText = (ITextSelection) editorSelection;
                    }
                    // Final copy so the anonymous runnable can capture it.
                    final ITextSelection textSelection = selectedText;
                    // The runnable's run method returns void and can only capture final locals, so
                    // each result is written into slot 0 of a one-element array and read back
                    // after the run.
                    final PrologModelElement[] targetElementOut = new PrologModelElement[1];
                    final IPrologElement[] elementOut = new IPrologElement[1];
                    final PrologLoadUnitModel[] modelOut = new PrologLoadUnitModel[1];
                    final IQualifiedFunctorReference[] resolvedRefOut = new IQualifiedFunctorReference[1];
                    IRunnableWithProgress operation = new IRunnableWithProgress() {

                        /*
                         * (non-Javadoc)
                         * @see org.eclipse.jface.operation.IRunnableWithProgress#run(org.eclipse.core.runtime.IProgressMonitor)
                         */
                        @Override
                        public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
                            IEditorInput editorInput = editor.getEditorInput();
                            try {
                                PrologLoadUnitModel model;
                                // With editor models enabled, only a PrologEditor supplies its
                                // cached model; any other editor gives a null model, so nothing is
                                // looked up or opened.
                                if (PrologEditor.useEditorModels()) {
                                    if (editor instanceof PrologEditor) {
                                        model = ((PrologEditor) editor).getCachedModel();
                                    } else {
                                        assert Utils.tellme();
                                        model = null;
                                    }
                                } else {
                                    model = PrologLoadUnitModelManager.getModel(editorInput, monitor);
                                }
                                if (model != null) {
                                    // Only the selection's start offset is used; its length is
                                    // ignored.
                                    IPrologElement element = model.getReferenceAt(textSelection.getOffset(), monitor);
                                    // Unwraps the region wrapper so the instanceof checks below
                                    // see the referenced element itself.
                                    if (element instanceof IPrologElementWithRegion) {
                                        element = ((IPrologElementWithRegion) element).getElement();
                                    }
                                    if (element instanceof IQualifiedFunctorReference) {
                                        IQualifiedFunctorReference elementPredRef = (IQualifiedFunctorReference) element;
                                        targetElementOut[0] = PrologLoadUnitModelManager.getPredicate(elementPredRef, model, monitor);
                                        resolvedRefOut[0] = model.resolveReference(elementPredRef);
                                    }
                                    // Element and model are recorded even for non-functor
                                    // references, so a load unit handle can still reach the view
                                    // logic.
                                    elementOut[0] = element;
                                    modelOut[0] = model;
                                }
                            } catch (PrologModelException e) {
                                // run may only throw InvocationTargetException or
                                // InterruptedException, so the model error is wrapped here and
                                // unwrapped in the catch below.
                                throw new InvocationTargetException(e);
                            }
                        }
                    };
                    boolean neverUseBusyCursor = false; // should normally be false except for debugging purposes
                    // Display.getCurrent() is non-null only on a UI thread; the busy cursor is
                    // used only there, otherwise the operation runs directly with a null monitor.
                    boolean useBusyCursor = !neverUseBusyCursor && (Display.getCurrent() != null);
                    try {
                        if (useBusyCursor) {
                            IWorkbenchSite site = org.eclipse.ui.handlers.HandlerUtil.getActiveSite(event);
                            final IProgressService progressService;
                            // Prefers the active site's progress service and falls back to the
                            // workbench-wide one when there is no site.
                            if (site != null) {
                                progressService = site.getService(IProgressService.class);
                            } else {
                                progressService = PlatformUI.getWorkbench().getProgressService();
                            }
                            // Returns only after the operation has finished, so the result arrays
                            // are complete when read below.
                            progressService.busyCursorWhile(operation);
                        } else {
                            operation.run(null); // ignore progress monitor
                        }
                    } catch (InvocationTargetException e) {
                        PluginLog.logError(e);
                        // A model error is rethrown for the outer catch, which logs it and returns
                        // without opening the view; any other cause only gets logged and execution
                        // continues with whatever the arrays hold.
                        Throwable cause = e.getCause();
                        if (cause instanceof PrologModelException) {
                            throw (PrologModelException) cause;
                        }
                    } catch (InterruptedException e) {
                        // On interruption the results written so far, possibly none, are still
                        // used.
                        PluginLog.logError(e);
                    }
                    targetElement = targetElementOut[0];
                    element = elementOut[0];
                    callingModel = modelOut[0];
                    resolvedRef = resolvedRefOut[0];
                } else {
                    assert Utils.noop();
                }
        	}
            // The view opens only for a resolved predicate, a qualified functor reference or a
            // load unit handle; anything else, including null, leaves the view untouched.
            if (targetElement instanceof PrologModelPredicate
                    || element instanceof IQualifiedFunctorReference
                    || element instanceof IPrologLoadUnitHandle) {
                assert DEBUG.NESTING("Open hierarchy of " + (targetElement != null ? targetElement.toString() : element));
                IWorkbenchPage page = org.eclipse.ui.handlers.HandlerUtil.getActiveWorkbenchWindow(event).getActivePage();
                // VIEW_VISIBLE shows the call hierarchy view without activating it; the id must
                // match the view's registered id.
                IViewPart viewPart = page.showView("se.melnenex.sicstus.views.id.callhierarchy", null, IWorkbenchPage.VIEW_VISIBLE);
                if (viewPart instanceof CallHierarchyView) {
                    CallHierarchyView view = (CallHierarchyView) viewPart;
                    // callingModel is set only on the text-selection path, so a structured
                    // selection always gives a null calling unit.
                    IPrologLoadUnitHandle callingUnit = callingModel != null
                        ? callingModel.getUnit()
                        : null;
                    // Root priority: predicate, then resolved reference, then the raw reference.
                    // For example, a call whose predicate is not found but whose reference
                    // resolves gets the resolved reference as root.
                    if (targetElement instanceof PrologModelPredicate) {
                        PrologModelPredicate predicate = (PrologModelPredicate) targetElement;
                        view.setRoot(predicate, callingUnit);
                    } else if (element instanceof IQualifiedFunctorReference) {
                        if (resolvedRef != null) {
                            view.setRoot(resolvedRef, callingUnit);
                        } else {
                            view.setRoot((IQualifiedFunctorReference)element, callingUnit);
                        }
                    } else if (element instanceof IPrologLoadUnitHandle) {
                        view.setRoot((IPrologLoadUnitHandle)element, callingUnit);
                    } else if (element instanceof IArithmeticOperationReference
                            || element instanceof IIndexicalReference) {
                        assert Utils.noop(); // not shown in the call hierarchy
                    }
                }
            }
        } catch (PrologModelException e) {
            PluginLog.logError(e);
        } catch (PartInitException e) {
            // Raised by showView; it is logged and no root is set.
            PluginLog.logError(e);
        } finally {
            assert DEBUG.EXIT("Exit HandleOpenCallHierarchy#execute()");
        }
        // The handler has no result value, so it always returns null.
        return null;
    }

}
