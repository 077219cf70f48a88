/*
 * Static helpers that command handlers use to get the active text editor, document, selection,
 * load-unit handle or parsed model from an ExecutionEvent. Each model lookup first asks an open
 * PrologEditor for its cached model when PrologEditor.useEditorModels() allows it. Only when that
 * yields null does it fall back to the load-unit model manager, keyed by the active editor input.
 * The variants differ in the thread they expect and in whether they may build a model through the
 * manager or only read a cached one. Every helper returns null rather than throwing when a piece
 * is absent.
 */
package se.melnenex.sicstus.editor;

import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.ITextSelection;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.texteditor.IDocumentProvider;
import org.eclipse.ui.texteditor.ITextEditor;

import se.melnenex.sicstus.core.IPrologLoadUnitHandle;
import se.melnenex.sicstus.core.PrologModelException;
import se.melnenex.sicstus.core.model.PrologLoadUnitModel;
import se.melnenex.sicstus.core.model.PrologLoadUnitModelManager;
import se.melnenex.sicstus.ide.plugin.PluginLog;
import se.melnenex.sicstus.utils.Utils;

public class HandlerUtil {

    /**
     * Private so the class is never instantiated; all members are static.
     */
    private HandlerUtil() {
    }

    public static ITextEditor getActiveTextEditor(ExecutionEvent event) {
        IEditorPart editorPart = org.eclipse.ui.handlers.HandlerUtil.getActiveEditor(event);
        if (editorPart == null) {
            return null;
        }
        // The adapter is tried first; a part that is itself an ITextEditor but returns no adapter
        // is used as is, and any other part yields null.
        Object adapted = editorPart.getAdapter(ITextEditor.class);
        if (adapted == null && editorPart instanceof ITextEditor) {
            adapted = editorPart;
        }
        if (adapted instanceof ITextEditor) {
            return (ITextEditor)adapted;
        } else {
            return null;
        }
    }

    /**
     * Meant for a thread with no current Display, as the assertion checks: the manager may build
     * the model, reporting to monitor. A PrologModelException is logged and leaves the result
     * null.
     */
    public static PrologLoadUnitModel getActiveTextModel(ExecutionEvent event, IProgressMonitor monitor) {
        assert(Utils.expect(Display.getCurrent() == null));
        IEditorPart editor = org.eclipse.ui.handlers.HandlerUtil.getActiveEditor(event);
        PrologLoadUnitModel model = null;
        // Try to get PrologLoadUnitModel from editor
        if (editor instanceof PrologEditor && PrologEditor.useEditorModels()) {
            PrologEditor prologEditor = (PrologEditor)editor;
            model = prologEditor.getCachedModel();
        }
        if (model == null) {
            IEditorInput editorInput = org.eclipse.ui.handlers.HandlerUtil.getActiveEditorInput(event);
            if(editorInput != null) {
                try {
                    model = PrologLoadUnitModelManager.getModel(editorInput, monitor);
                } catch (PrologModelException e) {
                    PluginLog.logError(e);
                }
            }
        }
        return model;
    }

    /**
     * Never calls the manager's getModel; it falls back to the model the load-unit handle has
     * cached, so the result is null when there is no editor input or nothing is cached.
     */
    public static PrologLoadUnitModel getActiveTextModel(ExecutionEvent event) {
        IEditorPart editor = org.eclipse.ui.handlers.HandlerUtil.getActiveEditor(event);
        PrologLoadUnitModel model = null;
        // Try to get PrologLoadUnitModel from editor
        if (editor instanceof PrologEditor && PrologEditor.useEditorModels()) {
            PrologEditor prologEditor = (PrologEditor)editor;
            model = prologEditor.getCachedModel();
        }
        if (model == null) {
            IPrologLoadUnitHandle unit = getActiveUnit(event, null);
            if (unit != null) {
                model = unit.getCachedModel();
            }
        }
        return model;
    }

    /**
     * Same lookup as the monitor variant of getActiveTextModel, except that the fallback asserts
     * it runs on a thread with a current Display, so the manager's work happens on that thread.
     */
    public static PrologLoadUnitModel getActiveModel(ExecutionEvent event, IProgressMonitor monitor) {
        IEditorPart editor = org.eclipse.ui.handlers.HandlerUtil.getActiveEditor(event);
        PrologLoadUnitModel model = null;
        // Try to get PrologLoadUnitModel from editor
        if (editor instanceof PrologEditor && PrologEditor.useEditorModels()) {
            PrologEditor prologEditor = (PrologEditor)editor;
            model = prologEditor.getCachedModel();
        }
        if (model == null) {
            assert(Utils.expect(Display.getCurrent() != null));
            assert(Utils.tellme());
            IEditorInput editorInput = org.eclipse.ui.handlers.HandlerUtil.getActiveEditorInput(event);
            if(editorInput != null) {
                try {
                    model = PrologLoadUnitModelManager.getModel(editorInput, monitor);
                } catch (PrologModelException e) {
                    PluginLog.logError(e);
                }
            }
        }
        return model;
    }

    public static IPrologLoadUnitHandle getActiveUnit(ExecutionEvent event, IProgressMonitor monitor) {
        IPrologLoadUnitHandle unit = null;
        // The handle is looked up from the editor input alone; with no active editor input the
        // result is null.
        IEditorInput editorInput = org.eclipse.ui.handlers.HandlerUtil.getActiveEditorInput(event);
        if(editorInput != null){
            unit = PrologLoadUnitModelManager.getLoadUnitHandle(editorInput);
        }
        return unit;
    }

    public static IDocument getActiveDocument(ExecutionEvent event) {
        ITextEditor editor = getActiveTextEditor(event);
        if (editor != null) {
            IDocumentProvider documentProvider = editor.getDocumentProvider();
            if (documentProvider != null) {
                // The document is keyed by the event's active editor input, not by asking the
                // editor for its own input.
                IEditorInput editorInput = org.eclipse.ui.handlers.HandlerUtil.getActiveEditorInput(event);
                if (editorInput != null) {
                    IDocument document = documentProvider.getDocument(editorInput);
                    return document;
                }
            }
        }
        return null;
    }

    public static ISelection getCurrentSelection(ExecutionEvent event) {
        ISelection sel = org.eclipse.ui.handlers.HandlerUtil.getCurrentSelection(event);
        // Selections from the event that are not text selections are returned unchanged.
        if (sel instanceof ITextSelection) {
            ITextEditor editor = getActiveTextEditor(event);
            if (editor != null) {
                // A text selection from the event is replaced by the current value of the text
                // editor's own selection provider; if there is no text editor, or that value is
                // not a text selection, null is returned.
                ISelection editorSelection = editor.getSelectionProvider().getSelection();
                if (editorSelection instanceof ITextSelection) {
                    ITextSelection textSelection = (ITextSelection)editorSelection;
                    sel = textSelection;
                } else {
                    sel = null;
                }
            } else {
                sel = null;
            }
        }
        return sel;
    }

}
