/*
 * Implements the editor's breakpoint toggle actions for Prolog source. Line breakpoints are keyed
 * by resource or URI and line; spy breakpoints are keyed by the module, name and arity of a
 * predicate. The generic toggle tries a spy point first, which works only when the selection sits
 * in the first clause of a single predicate, and otherwise falls back to a line breakpoint. Each
 * toggle first searches the Prolog debug-model breakpoints in the breakpoint manager and deletes
 * matches, creating a new breakpoint only when none were deleted. The load-unit model used to find
 * clauses comes either from the editor's cached model or from the model manager.
 */
package se.melnenex.sicstus.ui.breakpoints;

import java.lang.reflect.InvocationTargetException;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.debug.core.DebugException;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.model.IBreakpoint;
import org.eclipse.debug.ui.actions.IToggleBreakpointsTargetExtension;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.text.IRegion;
import org.eclipse.jface.text.ITextSelection;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IURIEditorInput;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.progress.IProgressService;
import org.eclipse.ui.texteditor.ITextEditor;

import se.melnenex.sicstus.core.PrologModelException;
import se.melnenex.sicstus.core.breakpoints.PrologLineBreakpoint;
import se.melnenex.sicstus.core.breakpoints.PrologSpyBreakpoint;
import se.melnenex.sicstus.core.model.PrologLoadUnitModel;
import se.melnenex.sicstus.core.model.PrologLoadUnitModelManager;
import se.melnenex.sicstus.core.model.PrologModelClause;
import se.melnenex.sicstus.core.model.PrologModelPredicate;
import se.melnenex.sicstus.editor.PrologEditor;
import se.melnenex.sicstus.ide.plugin.PluginLog;
import se.melnenex.sicstus.scanner.IName;
import se.melnenex.sicstus.scanner.IQualifiedFunctorReference;
import se.melnenex.sicstus.scanner.IQualifiedFunctorReferenceHaver;
import se.melnenex.sicstus.scanner.Name;
import se.melnenex.sicstus.scanner.Term;
import se.melnenex.sicstus.utils.Utils;

public class PrologBreakpointAdapter implements IToggleBreakpointsTargetExtension {
    /**
     * Static switch read by canToggleMethodBreakpoints0; when it is false no spy toggle is
     * offered, and toggleBreakpoints always goes to line breakpoints.
     */
    static boolean doMethodBreakpoints = true;

    @Override
    public void toggleLineBreakpoints(IWorkbenchPart part, ISelection selection)
            throws CoreException {

        this.toggleLineBreakpoints0(part, selection);
    }

    /**
     * Toggles a line breakpoint at the selection's start line. An existing breakpoint on that line
     * is removed; otherwise one is added, carrying the clauses that cover the selection offset.
     * Parts that are not text editors are ignored.
     */
    public void toggleLineBreakpoints0(IWorkbenchPart part, ISelection selection)
            throws CoreException {


        ITextEditor textEditor = this.getEditor(part);

        if (textEditor == null) {
            return;
        }

        // The selection's start line is zero-based, which is why the line helpers below compare
        // and store lineNumber + 1.
        ITextSelection textSelection = (ITextSelection) selection;
        int lineNumber = textSelection.getStartLine();
        int offset = textSelection.getOffset();

        if (lineNumber == -1) {
            assert Utils.unexpected();
            return;
        }

        IEditorInput editorInput = textEditor.getEditorInput();
        // A workspace file adapts to an IResource; when it does not, the URI from IURIEditorInput
        // identifies the file instead.
        IResource resource = editorInput
                .getAdapter(IResource.class);
        URI uri = null;

        if (resource == null) {
            IURIEditorInput uriInput = editorInput
                    .getAdapter(IURIEditorInput.class);

            if (uriInput != null) {
                uri = uriInput.getURI();
            }
        }

        assert (resource != null || uri != null);

        // Toggle semantics: if any breakpoint already sat on this line, the call ends after
        // removing it, so repeating the action alternates between removing and adding.
        if (this.deleteLineBreakpoints(resource, uri, lineNumber) > 0) {
            return;
        }

        if (offset < 0) {
            assert Utils.unexpected();
            return;
        }


        // Starts empty so that a missing model still produces a breakpoint, just with no clauses
        // attached.
        PrologModelClause[] clauses = new PrologModelClause[0];

        {
            PrologLoadUnitModel model = this.getSelectedModel(part, selection);
            if (model != null) {
                clauses = model.getClausesAt(offset);
            }
        }

        {
            // Resource and URI are resolved again from the editor input, by the same rule as
            // above, before the marker is installed.
            IEditorInput editorInput1 = textEditor.getEditorInput();
            IResource resource1 = editorInput1
                    .getAdapter(IResource.class);
            URI uri1 = null;

            if (resource1 == null) {
                IURIEditorInput uriInput = editorInput1
                        .getAdapter(IURIEditorInput.class);

                if (uriInput != null) {
                    uri1 = uriInput.getURI();
                }
            }

            assert (resource1 != null || uri1 != null);

            this.addLineBreakpoint(resource1, uri1, clauses, lineNumber);
        }
    }

    private void addLineBreakpoint(IResource resource, URI uri, PrologModelClause[] clauses,
            int lineNumber) throws DebugException {


        PrologLineBreakpoint lineBreakpoint = new PrologLineBreakpoint();

        if (resource != null) {
            lineBreakpoint.installMarker(resource, clauses, lineNumber + 1);
        } else {
            lineBreakpoint.installMarker(uri, clauses, lineNumber + 1);
        }
    }

    /**
     * Deletes every line breakpoint found on that line and returns how many there were, so zero
     * means nothing was toggled off.
     */
    public int deleteLineBreakpoints(IResource resource, URI uri,
            int lineNumber) throws CoreException {

        PrologLineBreakpoint[] found = this.findLineBreakpoints(resource, uri, lineNumber);

        if (found.length > 0) {
            for (PrologLineBreakpoint breakpoint : found) {
                breakpoint.delete();
            }
        }

        return found.length;
    }

    /**
     * Scans every breakpoint registered under the Prolog debug-model id and keeps the line
     * breakpoints on this file and line. A breakpoint matches when its marker resource equals the
     * resource, or its URI equals the URI when no resource is given, and its one-based line equals
     * lineNumber + 1.
     */
    public PrologLineBreakpoint[] findLineBreakpoints(IResource resource,
            URI uri, int lineNumber) throws CoreException {

        List<PrologLineBreakpoint> found = new ArrayList<PrologLineBreakpoint>();

        for (IBreakpoint breakpoint : DebugPlugin.getDefault()
                .getBreakpointManager().getBreakpoints("se.melnenex.sicstus.id.debugModel")) {

            PrologLineBreakpoint lineBreakPoint = breakpoint instanceof PrologLineBreakpoint ? (PrologLineBreakpoint) breakpoint
                    : null;
            if (lineBreakPoint == null) {
                continue;
            }
            if ((resource != null ? resource.equals(lineBreakPoint.getMarker()
                    .getResource()) : uri.equals(lineBreakPoint.getURI()))
                    && lineBreakPoint.getLineNumber() == (lineNumber + 1)) {
                found.add(lineBreakPoint);
            }
        }

        return found.toArray(new PrologLineBreakpoint[0]);
    }

    @Override
    public boolean canToggleLineBreakpoints(IWorkbenchPart part,
            ISelection selection) {

        return this.canToggleLineBreakpoints0(part, selection);
    }

    /**
     * Line breakpoints are offered in any text editor, whatever its content.
     */
    public boolean canToggleLineBreakpoints0(IWorkbenchPart part, ISelection selection) {

        if (this.getEditor(part) != null) {
            return true;
        }

        return false;
    }

    private ITextEditor getEditor(IWorkbenchPart part) {

        if (part instanceof ITextEditor) {
            ITextEditor editorPart = (ITextEditor) part;
            return editorPart;
        }

        return null;
    }

    @Override
    public void toggleMethodBreakpoints(IWorkbenchPart part, ISelection selection)
            throws CoreException {

        this.toggleMethodBreakpoints0(part, selection);
    }

    /**
     * Resolves the predicate whose defining clause is at the selection and toggles its spy point;
     * a selection that maps to no such predicate does nothing.
     */
    public void toggleMethodBreakpoints0(IWorkbenchPart part, ISelection selection)
            throws CoreException {
        PrologModelPredicate pred = this.getPrologModelPredicateFromSelection(part, selection);

        if (pred != null) {
            this.toggleSpyPoint(pred);
        }
    }

    /**
     * Removes every spy breakpoint with the same arity, name and module as the predicate's
     * qualified functor. If none existed, it installs a new one on the predicate's defining
     * clause.
     */
    private void toggleSpyPoint(PrologModelPredicate pred) throws CoreException {

        IQualifiedFunctorReference qualifiedFunctor = this.functorToSpy(pred);

        if (qualifiedFunctor == null) {
            return;
        }

        // functorToSpy and canSpy apply the same checks, so a non-null functor implies canSpy
        // holds.
        assert (this.canSpy(pred));

        int arity = qualifiedFunctor.getArity();
        IName name = qualifiedFunctor.getName();
        IName module = qualifiedFunctor.getModule();
        assert (module != null);

        // Counts the deletions; any match ends the toggle instead of adding another spy point.
        int found = 0;

        for (IBreakpoint b : DebugPlugin.getDefault().getBreakpointManager()
                .getBreakpoints("se.melnenex.sicstus.id.debugModel")) {
            PrologSpyBreakpoint breakpoint = b instanceof PrologSpyBreakpoint ? (PrologSpyBreakpoint) b : null;
            if (breakpoint == null) {
                continue;
            }
            if (breakpoint.getArity() != arity) {
                continue;
            }
            if (!name.equals(breakpoint.getName())) {
                continue;
            }
            if (!module.equals(breakpoint.getModule())) {
                continue;
            }
            breakpoint.delete();
            ++found;
        }

        assert (Utils.expect(found <= 1));

        if (found > 0) {
            return;
        }

        PrologModelClause clause = this.getDefiningClause(pred);


        if (clause == null) {
            assert Utils.tellme();
            return;
        }

        PrologModelClause modelClause = clause;
        Term clauseTerm = modelClause.getTerm().getTerm();
        // The marker covers the clause head's name when the term has a name region, and the whole
        // clause term otherwise.
        IRegion nameRegion = clauseTerm.getNameRegion();
        int charStart;
        int charLen;
        if (nameRegion != null) {
            charStart = nameRegion.getOffset();
            charLen = nameRegion.getLength();
        } else {
            Utils.noop();
            charStart = clauseTerm.getOffset();
            charLen = clauseTerm.getLength();
        }

        PrologSpyBreakpoint breakpoint = new PrologSpyBreakpoint();
        // The marker is attached to the load unit of the clause's model, together with the
        // qualified functor that identifies the spy point.
        breakpoint.installMarker(modelClause.getModel().getUnit(), qualifiedFunctor, charStart, charLen, -1);
    }

    /**
     * Mirrors functorToSpy without building anything. A predicate is spyable when it has a name,
     * when a module can be found (its own, else the model's default module context, else the
     * default spy module), and when its arity lies between 0 and 255 inclusive.
     */
    boolean canSpy(PrologModelPredicate pred) {
        PrologLoadUnitModel model = pred.getModel();
        int arity = pred.getArity();
        IName name = pred.getName();
        IName module = pred.getModule();

        if (name == null) {
            return false;
        }

        if (module == null) {
            module = model.getDefaultModuleContext();
        }

        if (module == null) {
            module = this.getDefaultSpyModule(model);
        }

        if (module == null) {
            return false;
        }

        if (arity < 0 || arity > 255) {
            return false;
        }

        return true;
    }

    /**
     * Builds the qualified functor to spy. When the predicate carries its own module, its existing
     * reference is returned. When the module had to be filled in, functorHaver is cleared so that
     * a fresh key is built from name, arity and the filled-in module; for example, foo/2 without a
     * module or default context is keyed with Name.USER.
     */
    private IQualifiedFunctorReference functorToSpy(PrologModelPredicate pred) {
        IQualifiedFunctorReferenceHaver functorHaver = pred;
        PrologLoadUnitModel model = pred.getModel();
        int arity = pred.getArity();
        IName name = pred.getName();
        IName module = pred.getModule();

        if (name == null) {
            return null;
        }

        if (module == null) {
            functorHaver = null;
            module = model.getDefaultModuleContext();
        }

        if (module == null){
            functorHaver = null;
            module = this.getDefaultSpyModule(model);
        }

        if (module == null) {
            return null;
        }

        if (arity < 0 || arity > 255) {
            return null;
        }

        if (functorHaver != null) {
            return functorHaver.getPredRef();
        } else {
            final IName finalModule = module;
            return PrologLoadUnitModelManager.makePredicateKey(name, arity,
                    finalModule);
        }
    }

    /**
     * Fallback module used when neither the predicate nor its model supplies one; it returns
     * Name.USER without consulting the model.
     */
    private IName getDefaultSpyModule(PrologLoadUnitModel model) {
        return Name.USER;
    }

    @Override
    public boolean canToggleMethodBreakpoints(IWorkbenchPart part,
            ISelection selection) {

        return this.canToggleMethodBreakpoints0(part, selection);
    }

    /**
     * Offers a spy toggle only when the static switch is on and the selection resolves to a
     * spyable predicate.
     */
    public boolean canToggleMethodBreakpoints0(IWorkbenchPart part, ISelection selection) {

        if (!doMethodBreakpoints) {
            return false;
        }

        PrologModelPredicate pred = this.getPrologModelPredicateFromSelection(part, selection);

        if (pred != null) {
            return this.canSpy(pred);
        }

        return false;
    }

    /**
     * Returns a predicate only when the clauses defined at the offset belong to one predicate and
     * include that predicate's defining clause. For example, take foo/1 with clauses starting at
     * offsets 10 and 50. A caret in the clause at 50 yields null, because the earliest clause, at
     * 10, is not among those found, so the generic toggle falls back to a line breakpoint.
     */
    private PrologModelPredicate getPrologModelPredicateFromSelection(
            IWorkbenchPart part, ISelection selection) {
        PrologLoadUnitModel model = this.getSelectedModel(part, selection);

        if (model == null) {
            return null;
        }

        if (selection instanceof ITextSelection) {
            ITextSelection textSelection = (ITextSelection) selection;
            int offset = textSelection.getOffset();

            if (offset < 0) {
                return null;
            }

            PrologModelPredicate pred = null;
            try {
                boolean found = false;

                PrologModelClause[] clauses = model.getClausesDefinedAt(offset);

                if (clauses.length >= 1) {

                    for (PrologModelClause cl : clauses) {
                        Object parent = cl.getParent();
                        // Clauses whose parent is not a predicate are skipped; if two different
                        // predicates appear, the position is ambiguous and null is returned.
                        if (parent instanceof PrologModelPredicate) {
                            PrologModelPredicate p = (PrologModelPredicate) parent;
                            if (pred == null) {
                                pred = p;
                            } else if (p != pred) {
                                // two different predicates
                                return null;
                            }
                        }
                    }

                    assert (pred != null);

                    if (pred != null) {
                        PrologModelClause firstPredClause = this.getDefiningClause(pred);

                        if (firstPredClause != null) {
                            for (PrologModelClause foundClause : clauses) {
                                if (foundClause == firstPredClause) {
                                    found = true;
                                    break;
                                }
                            }
                        }
                    }

                    // If the defining clause is not among the clauses at the offset, the selection
                    // is on a later clause and no predicate is returned.
                    if (!found) {
                        pred = null;
                    }

                }

            } catch (CoreException e) {
                // The exception is logged rather than propagated, and pred is returned as it stood
                // when the exception was thrown.
                PluginLog.logError(e);
            }

            return pred;
        }

        return null;

    }

    /**
     * The defining clause is the one with the smallest offset. Because the comparison is strict, a
     * tie keeps the earlier clause in getClauses order, and a predicate without clauses gives
     * null.
     */
    protected PrologModelClause getDefiningClause(PrologModelPredicate pred) {
        int minOffset = Integer.MAX_VALUE;
        PrologModelClause firstPredClause = null;

        for (PrologModelClause predClause : pred.getClauses()) {
            int off = predClause.getOffset();
            if (off < minOffset) {
                minOffset = off;
                firstPredClause = predClause;
            }
        }

        return firstPredClause;
    }

    /**
     * Finds the load-unit model for a text selection with a non-negative offset. With editor
     * models enabled, only a PrologEditor's cached model is used. Otherwise the model is loaded
     * for the editor input through busyGetModel, and a load failure is logged and gives null.
     */
    public PrologLoadUnitModel getSelectedModel(IWorkbenchPart part,
            ISelection selection) {
        PrologLoadUnitModel model = null;

        if (selection instanceof ITextSelection) {
            ITextSelection textSelection = (ITextSelection) selection;
            int offset = textSelection.getOffset();

            if (offset < 0) {
                return null;
            }

            if (PrologEditor.useEditorModels()) {
                if (part instanceof PrologEditor) {
                    model = ((PrologEditor) part).getCachedModel();
                } else {
                    assert Utils.tellme();
                    model = null;
                }
            } else {
                if (model == null && part instanceof IEditorPart) {
                    IEditorPart editorPart = (IEditorPart) part;
                    IEditorInput editorInput = editorPart.getEditorInput();
                    if (editorInput != null) {
                        try {
                            model = this.busyGetModel(part, editorInput);
                        } catch (PrologModelException e) {
                            PluginLog.logError(e);
                        }
                    }
                }
            }

        }

        return model;
    }

    /**
     * Loads the model through PrologLoadUnitModelManager inside an IRunnableWithProgress; the
     * one-element array lets the anonymous runnable hand its result back.
     */
    private PrologLoadUnitModel busyGetModel(IWorkbenchPart part,
            final IEditorInput editorInput) throws PrologModelException {
        assert (Utils.expect(!PrologEditor.useEditorModels()));
        final PrologLoadUnitModel[] tmpModel = new PrologLoadUnitModel[1];

        IRunnableWithProgress operation = new IRunnableWithProgress() {
            @Override
            public void run(IProgressMonitor monitor)
                    throws InvocationTargetException, InterruptedException {
                try {
                    tmpModel[0] = PrologLoadUnitModelManager.getModel(
                            editorInput, monitor);
                } catch (PrologModelException e) {
                    PluginLog.logError(e);
                    // Wrapping the model exception lets it cross the run signature; the catch
                    // below unwraps it and rethrows it to the caller.
                    throw new InvocationTargetException(e);
                }
            }
        };

        assert (part != null);
        boolean useBusyCursor = part != null;

        // With this set to false, the runnable is executed directly on the calling thread with a
        // null progress monitor, and the progress-service branch is not taken.
        useBusyCursor = false;

        try {

            if (useBusyCursor) {
                IWorkbenchPart servicePart;

                boolean useActivePart = false;

                if (useActivePart) {
                    IWorkbenchPart activePart = part.getSite()
                            .getWorkbenchWindow().getActivePage().getActivePart();
                    servicePart = activePart;
                    assert (servicePart == part || Utils.noop());
                } else {
                    servicePart = part;
                }

                IProgressService progressService = servicePart
                        .getSite().getService(IProgressService.class);
                progressService.busyCursorWhile(operation);
            } else {
                assert (Utils.noop());
                operation.run(null);
            }
        } catch (InvocationTargetException e) {
            PluginLog.logError(e);
            // Only a PrologModelException cause is rethrown. Other causes and interruption are
            // logged, and the method returns whatever the runnable stored, which is null if it
            // stored nothing.
            Throwable cause = e.getCause();
            if (cause instanceof PrologModelException) {
                throw (PrologModelException) cause;
            }
        } catch (InterruptedException e) {
            PluginLog.logError(e);
        }

        return tmpModel[0];
    }

    @Override
    public void toggleWatchpoints(IWorkbenchPart part, ISelection selection)
            throws CoreException {
        /*
         * Cannot happen, we should never return true in canToggleWatchpoints
         */
        assert (Utils.unexpected());
    }

    /**
     * Watchpoints are never offered, so toggleBreakpoints never routes to toggleWatchpoints.
     */
    @Override
    public boolean canToggleWatchpoints(IWorkbenchPart part, ISelection selection) {

        return false;
    }

    /**
     * Generic toggle in priority order: a spy point when possible, then a watchpoint, otherwise a
     * line breakpoint.
     */
    @Override
    public void toggleBreakpoints(IWorkbenchPart part, ISelection selection)
            throws CoreException {

        if (this.canToggleMethodBreakpoints0(part, selection)) {
            this.toggleMethodBreakpoints0(part, selection);
        } else if (this.canToggleWatchpoints(part, selection)) {
            this.toggleWatchpoints(part, selection);
        } else {
            this.toggleLineBreakpoints0(part, selection);
        }
    }

    /**
     * Equivalent to an OR of the three checks: true if a spy point, a line breakpoint or a
     * watchpoint could be toggled.
     */
    @Override
    public boolean canToggleBreakpoints(IWorkbenchPart part, ISelection selection) {

        return !(!this.canToggleMethodBreakpoints0(part, selection) && !this
                .canToggleLineBreakpoints0(part, selection) && !this
                    .canToggleWatchpoints(part, selection));

    }

}
