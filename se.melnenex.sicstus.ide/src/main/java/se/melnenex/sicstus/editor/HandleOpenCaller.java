/*
 * An Eclipse command handler that finds a clause in the same load unit that calls the predicate at
 * the text cursor, then selects that call in the editor. execute resolves the active text editor
 * and runs the search as an IRunnableWithProgress, under a busy cursor or directly. The runnable
 * hands the chosen call term and the predicate reference back through one-element arrays. The
 * search first scans the unit's local clauses, skipping the target's own clauses. If that finds no
 * calls and no references, it scans the target's own clauses for recursive calls. The candidate
 * nearest the clause or reference offset wins; with no candidate, a status line message is shown
 * instead.
 */
package se.melnenex.sicstus.editor;

import com.github.krukow.clj_lang.IPersistentList;

import java.lang.reflect.InvocationTargetException;
import java.net.URI;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubMonitor;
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
import org.eclipse.ui.texteditor.IEditorStatusLine;
import org.eclipse.ui.texteditor.ITextEditor;

import se.melnenex.sicstus.core.IPrologElement;
import se.melnenex.sicstus.core.IPrologLoadUnitHandle;
import se.melnenex.sicstus.core.ITerm;
import se.melnenex.sicstus.core.PrologCore;
import se.melnenex.sicstus.core.PrologModelException;
import se.melnenex.sicstus.core.model.IPrologElementWithRegion;
import se.melnenex.sicstus.core.model.PrologLoadUnitModel;
import se.melnenex.sicstus.core.model.PrologLoadUnitModelManager;
import se.melnenex.sicstus.core.model.PrologModelClause;
import se.melnenex.sicstus.core.model.PrologModelPredicate;
import se.melnenex.sicstus.core.model.PrologModelTextElement;
import se.melnenex.sicstus.ide.plugin.DebugTracer;
import se.melnenex.sicstus.ide.plugin.PluginLog;
import se.melnenex.sicstus.scanner.IQualifiedFunctorReference;
import se.melnenex.sicstus.scanner.ITextLocated;
import se.melnenex.sicstus.utils.Pair;
import se.melnenex.sicstus.utils.PersistentUtils;
import se.melnenex.sicstus.utils.Utils;

public class HandleOpenCaller extends AbstractHandler {

    /**
     * Tracer for the enter, exit and nesting messages written around execute.
     */
    private DebugTracer DEBUG = new DebugTracer();

    @Override
    public Object execute(ExecutionEvent event) throws ExecutionException {
        DEBUG.ENTER("Enter HandleOpenCaller#execute()");
        try {
            ISelection sel = HandlerUtil.getCurrentSelection(event);
            ITerm callSite = null;
            IQualifiedFunctorReference calleeRef = null;
            IPrologElement element = null;
            // May be null; only the text-selection path and the final select or status message use
            // it.
            ITextEditor editor = getSelectionEditor(event);
            // A structured selection only resolves an element here; callSite and calleeRef stay
            // null, so execute ends without selecting or reporting anything.
            if (sel instanceof IStructuredSelection) {
                IStructuredSelection structuredSelection = (IStructuredSelection) sel;
                Object selectedObject = structuredSelection.getFirstElement();
                IFile file = PrologCore.adaptTo(selectedObject, IFile.class);
                if (file != null) {
                    element = PrologCore.create(file);
                }
                if (element == null) {
                    URI uri = null;
                    if (file != null) {
                        uri = PrologCore.adaptTo(selectedObject, URI.class);
                    } else {
                        Utils.noop();
                    }
                    if (uri != null) {
                        element = PrologCore.create(uri);
                    }
                }
                if (element == null) {
                    Utils.noop();
                }
                Utils.noop();
            } else if (sel instanceof ITextSelection) {
                ITextSelection tmpTextSelection = (ITextSelection) sel;
                DEBUG.NESTING("Selection @" + tmpTextSelection.getOffset());
                if (editor != null) {
                    // The editor's own selection provider takes precedence when it yields a text
                    // selection, because its offset drives the whole search.
                    ISelection editorSelection = editor.getSelectionProvider().getSelection();
                    if (editorSelection instanceof ITextSelection) {
                        DEBUG.NESTING("Editor Selection @" + ((ITextSelection) editorSelection).getOffset());
                        tmpTextSelection = (ITextSelection) editorSelection;
                    }
                    final ITextSelection textSelection = tmpTextSelection;
                    // Results are passed out of the runnable through one-element arrays
                    final ITerm[] tmpCallSite = new ITerm[1];
                    final IQualifiedFunctorReference[] tmpCalleeRef = new IQualifiedFunctorReference[1];
                    IRunnableWithProgress operation = new IRunnableWithProgress() {
                        @Override
                        public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
                            IEditorInput editorInput = editor.getEditorInput();
                            try {
                                // 100 units in all: 90 for building the model and 1 for
                                // getReferenceAt; later setWorkRemaining resizes the rest to one
                                // unit per local clause.
                                SubMonitor subMonitor = SubMonitor.convert(monitor, 100);
                                PrologLoadUnitModel model = null;
                                // With editor models on, the model comes from the PrologEditor
                                // cache and costs no work; any other editor type leaves model
                                // null, and the search is skipped.
                                if (PrologEditor.useEditorModels()) {
                                    if (editor instanceof PrologEditor) {
                                        model = ((PrologEditor) editor).getCachedModel();
                                    } else {
                                        assert Utils.tellme();
                                    }
                                } else {
                                    model = PrologLoadUnitModelManager.getModel(editorInput, subMonitor.newChild(90));
                                }
                                if (model != null) {
                                    IQualifiedFunctorReference calleeRef = null;
                                    int calleeOffset = 0;
                                    // If the offset lies inside a clause, the target is that
                                    // clause's own predicate, measured from the clause start. For
                                    // example, a cursor in a foo/1 clause starting at 200 gives
                                    // target foo/1 with calleeOffset 200.
                                    PrologModelClause modelClause_ = PrologCore.adaptTo(model.getElement(textSelection.getOffset(), PrologModelClause.KIND), PrologModelClause.class);
                                    if (modelClause_ != null) {
                                        assert Utils.invariant(model == modelClause_.getModel());
                                        calleeRef = modelClause_.getPredRef();
                                        calleeOffset = modelClause_.getOffset();
                                    } else {
                                        // Otherwise the element referenced at the offset is used;
                                        // a region wrapper is unwrapped and its start becomes the
                                        // distance origin, else calleeOffset stays 0.
                                        IPrologElement element = model.getReferenceAt(textSelection.getOffset(), subMonitor.newChild(1));
                                        if (element instanceof IPrologElementWithRegion) {
                                            IPrologElementWithRegion elementWithRegion = (IPrologElementWithRegion) element;
                                            element = elementWithRegion.getElement();
                                            calleeOffset = elementWithRegion.getRegion().getOffset();
                                        }
                                        calleeRef = PrologCore.adaptTo(element, IQualifiedFunctorReference.class);
                                    }
                                    // Results are published only when a predicate reference was
                                    // found; otherwise both holders stay null and execute neither
                                    // selects nor reports.
                                    if (calleeRef != null) {
                                        // references is never cleared inside the loop, so it
                                        // accumulates entries from every scanned clause, while
                                        // callees is cleared per clause so a lookup sees one
                                        // clause only.
                                        Map<IQualifiedFunctorReference, IPersistentList<Pair<ITerm, IPrologLoadUnitHandle>>> references = new HashMap<>();
                                        Map<IQualifiedFunctorReference, IPersistentList<Pair<ITerm, IPrologLoadUnitHandle>>> callees = new HashMap<>();
                                        // Passed as null to getCallees for every clause.
                                        Map<IPrologElement, IPersistentList<Pair<ITerm, IPrologLoadUnitHandle>>> others = null;
                                        List<Pair<ITerm, IPrologLoadUnitHandle>> calleeRefCallees = new ArrayList<>();
                                        PrologModelPredicate calleePred = null;
                                        List<PrologModelClause> calleeClauses = new ArrayList<>();
                                        // With this flag false, the loop visits every local clause
                                        // instead of stopping at the first clause that calls the
                                        // target.
                                        boolean BREAK_ON_FOUND_CALLEE = false;
                                        PrologModelClause[] localClauses = model.getLocalClauses();
                                        // One monitor unit per local clause; the loop only
                                        // consumes units for clauses of other predicates, and the
                                        // fallback takes units for the target's clauses.
                                        int workRemaining = localClauses.length;
                                        subMonitor.setWorkRemaining(workRemaining);
                                        SubMonitor sm = subMonitor.newChild(workRemaining);
                                        PrologModelClause[] clauses = localClauses;
                                        int length = localClauses.length;
                                        l1 : for (int i = 0; i < length; i++) {
                                            PrologModelClause clause = clauses[i];
                                            assert Utils.invariant(clause.getModel() == model);
                                            // The target's own clauses are set aside so its
                                            // recursive calls are not counted as callers in the
                                            // first pass; only the fallback below scans them.
                                            if (clause.getPredRef().equals(calleeRef)) {
                                                calleeClauses.add(clause);
                                            } else {
                                                callees.clear();
                                                SubMonitor predMonitor = sm.newChild(1);
                                                workRemaining--;
                                                if (BREAK_ON_FOUND_CALLEE) {
                                                    callees.clear();
                                                }
                                                process(clause, model, callees, others, references, predMonitor);
                                                IPersistentList<Pair<ITerm, IPrologLoadUnitHandle>> calleesInClause = callees.get(calleeRef);
                                                if (calleesInClause != null) {
                                                    for (Pair<ITerm, IPrologLoadUnitHandle> entry : PersistentUtils.iterable(calleesInClause)) {
                                                        // Every recorded call site must belong to this
                                                        // model's unit.
                                                        assert Utils.invariant(model.getUnit().equals(entry.getB()));
                                                        calleeRefCallees.add(entry);
                                                    }
                                                    if (BREAK_ON_FOUND_CALLEE) {
                                                        break l1;
                                                    }
                                                }
                                            }
                                        }
                                        // Nothing found in other clauses: look for calls within the callee's own clauses
                                        if (calleeRefCallees.isEmpty() && references.get(calleeRef) == null) {
                                            // Both maps are reset so the fallback's lookups see
                                            // only entries from the target's own clauses.
                                            references.clear();
                                            callees.clear();
                                            for (PrologModelClause c : calleeClauses) {
                                                process(c, model, callees, others, references, sm.newChild(1));
                                            }
                                            IPersistentList<Pair<ITerm, IPrologLoadUnitHandle>> callers = callees.get(calleeRef);
                                            if (callers != null) {
                                                for (Pair<ITerm, IPrologLoadUnitHandle> entry : PersistentUtils.iterable(callers)) {
                                                    assert Utils.invariant(model.getUnit().equals(entry.getB()));
                                                    calleeRefCallees.add(entry);
                                                }
                                            }
                                        }
                                        // The array serves only for the emptiness test; the
                                        // closest pair is taken from the list itself.
                                        Pair<ITerm, IPrologLoadUnitHandle>[] callSites = calleeRefCallees.toArray(new Pair[calleeRefCallees.size()]);
                                        IPersistentList<Pair<ITerm, IPrologLoadUnitHandle>> referenceSites = references.get(calleeRef);
                                        Pair<ITerm, IPrologLoadUnitHandle> callSite = null;
                                        // Real call sites are preferred over other references.
                                        // When neither exists, callSite stays null, but calleeRef
                                        // is still published so execute can report the failure.
                                        if (callSites != null && callSites.length > 0) {
                                            callSite = closestByDistanceFrom(calleeOffset, calleeRefCallees);
                                        } else if (referenceSites != null && referenceSites.count() > 0) {
                                            callSite = closestByDistanceFrom(calleeOffset, PersistentUtils.iterable(referenceSites));
                                        }
                                        assert calleeRef != null;
                                        tmpCalleeRef[0] = calleeRef;
                                        tmpCallSite[0] = callSite != null ? callSite.getA() : null;
                                    }
                                }
                            } catch (PrologModelException e) {
                                // run may only throw InvocationTargetException or
                                // InterruptedException, so model and core failures are wrapped
                                // here and unwrapped by execute.
                                throw new InvocationTargetException(e);
                            } catch (CoreException e) {
                                throw new InvocationTargetException(e);
                            }
                        }

                        // Linear scan by absolute offset difference; terms that are not
                        // ITextLocated are skipped. Because the test is <=, ties go to the later
                        // pair: with calleeOffset 100 and candidates at 80 and 120, both are 20
                        // away and the one at 120 is returned.
                        private Pair<ITerm, IPrologLoadUnitHandle> closestByDistanceFrom(int calleeOffset, Iterable<Pair<ITerm, IPrologLoadUnitHandle>> pairs) {
                            Pair<ITerm, IPrologLoadUnitHandle> closestSoFar = null;
                            int closestSoFarDistance = Integer.MAX_VALUE;
                            for (Pair<ITerm, IPrologLoadUnitHandle> pair : pairs) {
                                ITerm t = pair.getA();
                                assert Utils.expect(t instanceof ITextLocated);
                                if (t instanceof ITextLocated) {
                                    ITextLocated loc = (ITextLocated) t;
                                    int pairDistance = Math.abs(loc.getOffset() - calleeOffset);
                                    if (pairDistance <= closestSoFarDistance) {
                                        closestSoFar = pair;
                                        closestSoFarDistance = pairDistance;
                                    }
                                }
                            }
                            assert Utils.invariant(closestSoFar != null);
                            return closestSoFar;
                        }

                        private void process(PrologModelClause clause, PrologLoadUnitModel model, Map<IQualifiedFunctorReference, IPersistentList<Pair<ITerm, IPrologLoadUnitHandle>>> callees, Map<IPrologElement, IPersistentList<Pair<ITerm, IPrologLoadUnitHandle>>> others, Map<IQualifiedFunctorReference, IPersistentList<Pair<ITerm, IPrologLoadUnitHandle>>> references, SubMonitor clauseMonitor) {
                            // Clauses of another model are ignored. getCallees fills the three
                            // maps for this one clause and resolves references.
                            if (clause.getModel() == model) {
                                clause.getCallees(clauseMonitor, callees, others, references, null, null, EnumSet.of(PrologModelTextElement.CalleesOption.RESOLVE_REFERENCES));
                            }
                        }
                    };
                    boolean neverUseBusyCursor = false;
                    // A current Display exists only on a UI thread. Off it, the operation runs
                    // directly with a null monitor, which SubMonitor.convert accepts.
                    boolean useBusyCursor = !neverUseBusyCursor && Display.getCurrent() != null;
                    try {
                        if (useBusyCursor) {
                            IProgressService progressService;
                            // Prefers the active site's progress service, falling back to the
                            // workbench's own.
                            IWorkbenchSite site = HandlerUtil.getActiveSite(event);
                            if (site != null) {
                                progressService = site.getService(IProgressService.class);
                            } else {
                                progressService = PlatformUI.getWorkbench().getProgressService();
                            }
                            // Blocks until the operation has finished, so the holders can be read
                            // right after.
                            progressService.busyCursorWhile(operation);
                        } else {
                            Utils.noop();
                            operation.run(null);
                        }
                    } catch (InvocationTargetException e) {
                        // Every wrapped failure is logged. Only a PrologModelException is
                        // rethrown, to the outer catch. Other causes and interrupts let execute
                        // continue with whatever the holders contain.
                        PluginLog.logError(e);
                        Throwable cause = e.getCause();
                        if (cause instanceof PrologModelException) {
                            throw ((PrologModelException) cause);
                        }
                    } catch (InterruptedException e) {
                        PluginLog.logError(e);
                    }
                    callSite = tmpCallSite[0];
                    calleeRef = tmpCalleeRef[0];
                } else {
                    assert Utils.unexpected();
                }
            }
            // A found call site is selected over its exact text range.
            if (callSite != null) {
                assert Utils.expect(editor != null);
                if (editor != null) {
                    assert Utils.expect(callSite instanceof ITextLocated);
                    if (callSite instanceof ITextLocated) {
                        ITextLocated located = (ITextLocated) callSite;
                        editor.selectAndReveal(located.getOffset(), located.getLength());
                    }
                }
            } else if (calleeRef != null) {
                assert Utils.expect(editor != null);
                if (editor != null) {
                    IEditorStatusLine statusLine = editor.getAdapter(IEditorStatusLine.class);
                    if (statusLine != null) {
                        statusLine.setMessage(true, "Could not find local callers of " + calleeRef, null);
                    }
                }
            }
        } catch (PrologModelException e) {
            PluginLog.logError(e);
        } finally {
            DEBUG.EXIT("Exit HandleOpenCaller#execute()");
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
