/*
 * Handles the rename command for Prolog variables and predicates: it reads the current editor
 * selection, builds a variable or predicate rename refactoring, and then either opens a
 * refactoring wizard or runs an in-editor linked edit. For variables, unless a preference forces
 * the wizard, every occurrence becomes one linked position. When linked mode ends, the typed text
 * is read, the linked edits are undone through the viewer's undo history, and the new name is
 * applied through the refactoring directly, or through the wizard if validation fails. Predicate
 * renames first save all editors and always go through the wizard, which may be forced into
 * preview.
 */
package se.melnenex.sicstus.editor;

import java.lang.reflect.InvocationTargetException;
import java.util.Arrays;
import java.util.Comparator;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.commands.IHandler;
import org.eclipse.core.commands.operations.IOperationHistory;
import org.eclipse.core.commands.operations.IUndoContext;
import org.eclipse.core.commands.operations.IUndoableOperation;
import org.eclipse.core.commands.operations.OperationHistoryFactory;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IRegion;
import org.eclipse.jface.text.ITextSelection;
import org.eclipse.jface.text.ITextViewerExtension6;
import org.eclipse.jface.text.IUndoManager;
import org.eclipse.jface.text.IUndoManagerExtension;
import org.eclipse.jface.text.link.ILinkedModeListener;
import org.eclipse.jface.text.link.LinkedModeModel;
import org.eclipse.jface.text.link.LinkedModeUI;
import org.eclipse.jface.text.link.LinkedPosition;
import org.eclipse.jface.text.link.LinkedPositionGroup;
import org.eclipse.jface.text.source.ISourceViewer;
import org.eclipse.ltk.core.refactoring.RefactoringStatus;
import org.eclipse.ltk.ui.refactoring.RefactoringWizard;
import org.eclipse.ltk.ui.refactoring.RefactoringWizardOpenOperation;
import org.eclipse.swt.events.VerifyEvent;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.texteditor.ITextEditor;
import org.eclipse.ui.texteditor.link.EditorLinkedModeUI;

import se.melnenex.sicstus.epl.org.eclipse.jdt.ui.refactoring.SaveHelper;
import se.melnenex.sicstus.core.PrologCore;
import se.melnenex.sicstus.core.PrologModelException;
import se.melnenex.sicstus.core.model.PrologLoadUnitModel;
import se.melnenex.sicstus.core.model.PrologModelTerm;
import se.melnenex.sicstus.core.model.PrologModelTextElement;
import se.melnenex.sicstus.ide.plugin.DebugTracer;
import se.melnenex.sicstus.ide.plugin.Plugin;
import se.melnenex.sicstus.ide.plugin.PluginLog;
import se.melnenex.sicstus.scanner.IQualifiedFunctorReference;
import se.melnenex.sicstus.scanner.Term;
import se.melnenex.sicstus.ui.utils.RegionUtils;
import se.melnenex.sicstus.utils.Utils;

public class RenameRefactoringCommandHandler extends AbstractHandler implements IHandler {

    /**
     * Every use of this tracer sits inside an assert statement, so tracing only runs when
     * assertions are enabled.
     */
    static final DebugTracer DEBUG = new DebugTracer();



    /**
     * Returns null on every path; the effect of the command is the wizard or linked edit it
     * starts. A PrologModelException is logged and ends the command rather than being rethrown.
     */
    @SuppressWarnings("unused")
    @Override
    public Object execute(ExecutionEvent event) throws ExecutionException {

        assert DEBUG.ENTER("Enter ExperimentalFunctionalityCommandHandler#execute()");
        try {
            /*
             * Collect input and check if legal
             */
            RenameRefactoring refactoring;
            RenameVariableRefactoring renameVariableRefactoring;
            boolean renameVariable;
            // The loop normally runs once. It repeats only when, after saving editors, the freshly
            // read selection no longer resolves to a predicate reference, so the whole selection
            // is read again from the start.
            while (true) {

                final RefactoringCommandUtil.SelectionInfo initialSelectionInfo = RefactoringCommandUtil.selectionInfo(event);
                assert DEBUG.NESTING("selectionInfo: {0}", initialSelectionInfo);
                // No selection info means there is nothing to rename, and the command ends
                // silently.
                if (initialSelectionInfo == null) {
                    return null;
                }

                final PrologModelTerm initialTerm = initialSelectionInfo.getPrologModelTerm();
                final IQualifiedFunctorReference initalPredRef = initialSelectionInfo.getIQualifiedFunctorReference();
                if (initialTerm == null) {
                    // nothing to operate on
                    return null;
                }

                assert Utils.noop();
                renameVariableRefactoring = null;
                // The kind of the selected term picks the path: a variable gets a variable rename
                // built from the selection's named variables, and anything else needs a predicate
                // reference.
                renameVariable = initialTerm.getTerm().isVariable();
                if (renameVariable) {
                    final PrologLoadUnitModel model = initialSelectionInfo.getModel();
                    final PrologModelTextElement textElement = initialSelectionInfo.getPrologModelTextElement();
                    final PrologModelTerm term = initialSelectionInfo.getPrologModelTerm();
                    final Term[] variables = initialSelectionInfo.getNamedVariables();
                    assert model != null; // Should hold, we're checking the
                                          // term model.
                    renameVariableRefactoring = new RenameVariableRefactoring(model, textElement, term, variables);
                    refactoring = renameVariableRefactoring;
                } else if (initalPredRef == null) {
                    refactoring = null;
                    break;
                } else {
                    // Predicate renames require all editors to be saved
                    if (!saveAllEditors()) {
                        // A false result from saveAllEditors means saving did not go ahead, which
                        // aborts the rename.
                        return null;
                    }

                    // The selection is read again after saving, so model, term and reference come
                    // from the state after the save instead of the values read before it.
                    final RefactoringCommandUtil.SelectionInfo selectionInfo = RefactoringCommandUtil.selectionInfo(event);
                    final PrologLoadUnitModel model = selectionInfo.getModel();
                    final PrologModelTextElement textElement = selectionInfo.getPrologModelTextElement();
                    final PrologModelTerm term = selectionInfo.getPrologModelTerm();
                    final IQualifiedFunctorReference predRef = selectionInfo.getIQualifiedFunctorReference();
                    assert Utils.invariant(model != null); // Should hold,
                                                           // we're checking
                                                           // the term model.
                    if (predRef == null) {
                        // The selection no longer resolves to a predicate; retry.
                        assert Utils.unexpected();
                        continue/*loop*/;
                    }

                    // A reference with no name yields no refactoring. Otherwise the
                    // legacy-implementation preference picks RenamePredicateRefactoring, and its
                    // absence picks RenamePredicateRefactoring2.
                    if (predRef.getName() != null) {
                        final boolean useNewImplementation = !Plugin.getDefault().getPreferenceStore()
                                .getBoolean("P_REFACTOR_RENAME_PREDICATE_LEGACY_IMPLEMENTATION");
                        if (useNewImplementation) {
                            refactoring = new RenamePredicateRefactoring2(model, textElement, term, predRef);
                        } else {
                            refactoring = new RenamePredicateRefactoring(model, textElement, term, predRef);
                        }

                    } else {
                        refactoring = null;
                    }
                }
                break;
            }

            // Variable renames try the linked edit first unless the force-wizard preference is
            // set; the wizard then opens below only when linked mode could not be entered.
            if (refactoring != null && renameVariable) {
                boolean useWizard = true;
                boolean useLinkedEdit = !Plugin.getDefault().getPreferenceStore()
                        .getBoolean("P_REFACTOR_RENAME_VARIABLE_FORCE_WIZARD");
                if (useLinkedEdit) {
                    /*
                     * Wait for linked edits if necessary
                     */
                    final IEditorPart editorPart = org.eclipse.ui.handlers.HandlerUtil.getActiveEditor(event);
                    // The active editor is adapted to PrologEditor, which linkedEditRename needs
                    // for its viewer and for toggling occurrence marking.
                    final PrologEditor editor = PrologCore.adaptTo(editorPart, PrologEditor.class);
                    final ITextSelection textSelection = PrologCore
                            .adaptTo(HandlerUtil.getCurrentSelection(event), ITextSelection.class);
                    if (textSelection != null) {
                        // linkedEditRename returns false once linked mode is active; the rename
                        // then finishes in its listener, so execute returns here without a wizard.
                        // Without a text selection useWizard stays true.
                        useWizard = linkedEditRename(event, editor, textSelection, renameVariableRefactoring,
                                renameVariableRefactoring.getNameText());
                    }
                }

                if (!useWizard) {
                    return null;
                }
            }

            // Reached for every predicate rename, and for variable renames when the wizard is
            // forced or linked editing could not start.
            if (refactoring != null) {
                startRefactoringWizard(event, refactoring, renameVariable);
            }

        } catch (final PrologModelException e) {
            PluginLog.logError(e);
            return null;
        } finally {
            assert DEBUG.EXIT("Exit ExperimentalFunctionalityCommandHandler#execute()");
        }

        return null;
    }

    /**
     * Picks the wizard from the variable flag, decides on a forced preview and opens it on the
     * event's active shell. Predicate renames get a forced preview when P_REFACTOR_FORCE_PREVIEW
     * is set; otherwise, and for all variable renames, the refactoring's own getForcePreview
     * decides.
     */
    private void startRefactoringWizard(final ExecutionEvent event, final RenameRefactoring refactoring,
            final boolean renameVariable) {
        final RefactoringWizard wizard;
        if (renameVariable) {
            wizard = new RenameVariableRefactoringWizard(refactoring);
        } else {
            wizard = new RenamePredicateRefactoringWizard(refactoring);
        }

        /*
         * Force preview for some scary refactorings
         */
        final boolean scaryRefactoring = true && !renameVariable;

        if (scaryRefactoring
                && Plugin.getDefault().getPreferenceStore().getBoolean("P_REFACTOR_FORCE_PREVIEW")) {
            wizard.setForcePreviewReview(true);
        } else if (refactoring.getForcePreview()) {
            wizard.setForcePreviewReview(true);
        }

        startWizard(wizard, org.eclipse.ui.handlers.HandlerUtil.getActiveShell(event),
                "Rename Element");
    }


    /**
     * Perform the rename on the {@code refactoring} object directly
     * (circumventing the refactoring wizard).
     *
     * @param refactoring
     */
    private void doRename(RenameVariableRefactoring refactoring) {
        // Does nothing when no name text is set. The refactoring runs on a NullProgressMonitor,
        // and only a fatal status is reported, as an error dialog with no parent shell.
        final String newNameText = refactoring.getNameText();
        if (newNameText != null) {
            assert Utils.expect(refactoring.getStatus() != null);
            RefactoringStatus s = RefactoringCommandUtil.doRefactor(refactoring, new NullProgressMonitor());
            if (s != null && s.hasFatalError()) {
                MessageDialog.openError(null,
                        "Rename Variable",
                        "The operation cannot be performed due to the following problem:\n"
                                + s.getMessageMatchingSeverity(RefactoringStatus.FATAL));
            }

        }
    }

    /**
     * Returns true when the caller should fall back to the wizard: the viewer lacks
     * ITextViewerExtension6, no linked positions could be built, or a BadLocationException is
     * thrown before linked mode is entered. Otherwise it returns false, and the rest of the rename
     * happens in the listener's left callback.
     */
    private boolean linkedEditRename(ExecutionEvent event, PrologEditor editor, final ITextSelection selection,
            final RenameVariableRefactoring renameVariableRefactoring, String oldName) {
        final int offset = selection.getOffset();
        boolean useWizard = true;

        final ISourceViewer viewer = PrologCore.adaptTo(editor, ISourceViewer.class);
        if (viewer instanceof ITextViewerExtension6) {
            final ITextViewerExtension6 textViewerExtension6 = (ITextViewerExtension6) viewer;
            final IDocument document = viewer.getDocument();
            LinkedPositionGroup group = new LinkedPositionGroup();
            LinkedPosition firstPosition = null;
            try {
                // Occurrences are ordered so the one at the caret comes first; index 0 makes it
                // the first tab stop and the position whose text later supplies the new name.
                final Term[] occurrences = orderedForLinkedEdit(offset, renameVariableRefactoring.getOccurrencesToRename());
                assert Utils.expect(occurrences.length > 0);
                for (int i = 0; i < occurrences.length; i++) {
                    Term t = occurrences[i];
                    final LinkedPosition position = new LinkedPosition(document, t.getOffset(), t.getLength(), i);
                    if (i == 0) {
                        firstPosition = position;
                    }
                    group.addPosition(position);
                }
            } catch (BadLocationException e) {
                PluginLog.logError(e);
                assert Utils.unexpected();
                // Any failure while building positions discards the partial group, and the empty
                // group then sends the rename to the wizard.
                group = new LinkedPositionGroup();
            } catch (IllegalStateException e) {
                PluginLog.logError(e);
                assert Utils.unexpected();
                group = new LinkedPositionGroup();
            }

            // Copied into a final local so the anonymous classes can read it; it is null only when
            // the group is empty, and that case returns just below.
            final LinkedPosition offsetPosition = firstPosition;

            if (group.isEmpty()) {
                return useWizard;
            }

            assert Utils.invariant(offsetPosition != null);

            // Undo operation on top of the history before the linked edit starts
            final IUndoableOperation[] startingUndoOperationHolder = { null };

            // The one-element holder lets the listener created here read the top undo operation,
            // which is only recorded later, just before linked mode is entered.
            try {
                final LinkedModeModel model = new LinkedModeModel();
                model.addGroup(group);
                // init with proper positions
                model.forceInstall();

                // The initializer records whether the editor was marking occurrences and turns the
                // marking off for the length of linked mode, so left restores it only if it was on
                // before.
                model.addLinkingListener(new ILinkedModeListener() {
                    private final PrologEditor iEditor;
                    private final boolean iWasMarkingOccurrences;

                    {
                        iEditor = editor;
                        iWasMarkingOccurrences = editor.isMarkingOccurrences();
                        if (!isEditorDisposed(editor) && iWasMarkingOccurrences) {
                            // Disable marking occurrences while in linked mode
                            iEditor.uninstallOccurrencesFinder();
                        }
                    }

                    // Runs when linked mode ends. The new name is read from the first position
                    // before anything else, because the undo that follows puts the old text back
                    // into that same range.
                    @Override
                    public void left(LinkedModeModel model, int flags) {
                        assert Utils.noop(); // Marker for setting watchpoints
                        assert Utils.invariant(offsetPosition != null);
                        boolean didUndo = false;

                        /*
                         * Compute new name
                         */
                        String newName;
                        try {
                            newName = offsetPosition.getContent();
                        } catch (BadLocationException e) {
                            PluginLog.logError(e);
                            assert Utils.unexpected();
                            newName = null;
                        }

                        /*
                         * Re-enable occurrence finder (if we disabled it)
                         */
                        if (iWasMarkingOccurrences && !isEditorDisposed(iEditor)) {
                            iEditor.installOccurrencesFinder(/*forceUpdate=*/true);
                        }

                        final boolean undoLinkedEdit = true;
                        // With undoLinkedEdit true, the rename only goes ahead after the linked
                        // typing is undone, so the refactoring works on the original text rather
                        // than on the partly edited one.
                        if (undoLinkedEdit) {
                            /*
                             * Undo edit
                             */
                            if ((flags & ILinkedModeListener.UPDATE_CARET) != 0) {
                                // Undo the linked edits
                                try {
                                    // This block runs only when the exit flags include
                                    // UPDATE_CARET; for other exits didUndo stays false and the
                                    // method returns, leaving the document as typed.
                                    final boolean[] didUndoHolder = new boolean[1];
                                    final boolean FORK = true;
                                    final boolean CANCELABLE = true;
                                    // Fork false runs the runnable on the UI thread that owns the
                                    // viewer, and it is cancelable; the boolean array carries its
                                    // result out of the anonymous runnable.
                                    editor.getSite().getWorkbenchWindow().run(!FORK, CANCELABLE,
                                            new IRunnableWithProgress() {
                                                @Override
                                                public void run(IProgressMonitor monitor)
                                                        throws InvocationTargetException, InterruptedException {
                                                    // restore initial contents
                                                    final IUndoableOperation startingUndoOperation = startingUndoOperationHolder[0];
                                                    final IUndoManager undoManager = textViewerExtension6
                                                            .getUndoManager();
                                                    if (undoManager instanceof IUndoManagerExtension) {
                                                        final IUndoManagerExtension undoManagerExtension = (IUndoManagerExtension) undoManager;
                                                        final IUndoContext undoContext = undoManagerExtension
                                                                .getUndoContext();
                                                        final IOperationHistory operationHistory = OperationHistoryFactory
                                                                .getOperationHistory();
                                                        // Undoes one step at a time until nothing is
                                                        // undoable or the top of the history for this
                                                        // viewer's context equals the operation recorded
                                                        // before linked mode; with none recorded it undoes
                                                        // everything. Example: history A, then linked typing
                                                        // B and C, undoes C and B and stops at A.
                                                        while (undoManager.undoable()
                                                                && (startingUndoOperation == null || !startingUndoOperation
                                                                        .equals(operationHistory
                                                                                .getUndoOperation(undoContext)))) {
                                                            undoManager.undo();
                                                        }
                                                        // didUndo becomes true even when zero steps were
                                                        // undone, as long as the undo manager is an
                                                        // IUndoManagerExtension; with any other undo manager
                                                        // the rename is dropped below.
                                                        didUndoHolder[0] = true;
                                                    }
                                                }

                                            });
                                    didUndo = didUndoHolder[0];
                                } catch (InvocationTargetException e) {
                                    PluginLog.logError(e);
                                    assert Utils.unexpected();

                                    // A failed undo is shown to the user and the rename is
                                    // dropped.
                                    MessageDialog.openError(org.eclipse.ui.handlers.HandlerUtil.getActiveShell(event),
                                            "Rename Variable",
                                            "The operation cannot be performed due to the following problem:\n"
                                                    + e.getMessage());
                                    return;
                                } catch (InterruptedException e) {
                                    // User cancelled processing
                                    PluginLog.logError(e);
                                    assert Utils.unexpected();
                                    return;
                                }
                            }

                            if (!didUndo) {
                                assert Utils.happens();
                                // No undo was performed, abort
                                return;
                            }
                        }

                        // The name is trimmed, and a blank result or one equal to the old name
                        // cancels quietly. Example: " X " with old name "X" trims to "X", matches,
                        // and returns without renaming.
                        if (didUndo) {
                            boolean forceWizard = false;
                            if (newName != null) {
                                newName = newName.trim();
                            }

                            /*
                             * Interpret blank as cancel rename
                             */
                            if (newName != null && newName.isEmpty())
                                newName = null;

                            /*
                             * Skip renaming to the old name: It doesn't make
                             * sense.
                             */
                            if (newName != null && newName.equals(oldName)) {
                                newName = null;
                            }

                            if (newName == null && !forceWizard) {
                                return;
                            }

                            RefactoringStatus status = null;
                            if (newName != null) {
                                // setNewName validates the name. Any non-OK status, warnings
                                // included, opens the wizard for this refactoring so the problem
                                // is shown and the name can be changed; an OK status renames at
                                // once through doRename.
                                status = renameVariableRefactoring.setNewName(newName);
                            }

                            if (status != null && !status.isOK()) {
                                forceWizard = true;
                            } else {

                                assert Utils.noop();
                            }
                            if (forceWizard) {
                                startRefactoringWizard(event, renameVariableRefactoring, true);
                            } else {
                                doRename(renameVariableRefactoring);
                            }
                        }
                    }

                    @Override
                    public void suspend(LinkedModeModel model) {
                        assert Utils.noop();
                    }

                    @Override
                    public void resume(LinkedModeModel model, int flags) {
                        assert Utils.noop();
                    }

                });

                final LinkedModeUI ui = new EditorLinkedModeUI(model, viewer);

                // The exit policy never ends linked mode itself, since it returns null. It only
                // blocks Backspace at a position's start and Delete at its end when nothing is
                // selected. Example: position at offset 10 with length 3: Backspace at 10 is
                // blocked since 9 < 10, and Delete at 13 is blocked since 14 > 13.
                ui.setExitPolicy(new LinkedModeUI.IExitPolicy() {
                    private final IDocument iDocument;
                    {
                        iDocument = document;
                    }

                    @Override
                    public LinkedModeUI.ExitFlags doExit(LinkedModeModel model, VerifyEvent event, int offset, int length) {
                        // Prevent destructive editing at the beginning or end
                        // of the linked
                        // region
                        if (length == 0 && (event.character == '\b' || event.character == 0x7F/*DEL*/)) {
                            // A zero-length probe at the caret offset looks up the enclosing
                            // linked position; when none is found the key is let through.
                            final LinkedPosition position = model.findPosition(new LinkedPosition(iDocument, offset, 0,
                                    LinkedPositionGroup.NO_STOP));
                            if (position != null) {
                                if (event.character == '\b' /*BS*/) {
                                   if (offset - 1 < position.getOffset()) {
                                        event.doit = false;
                                    }
                                } else /* DEL */{
                                    if (offset + 1 > position.getOffset() + position.getLength()) {
                                        event.doit = false;
                                    }
                                }
                            }
                        }
                        return null;
                    }
                });
                // The exit position is placed at the offset of the original selection.
                ui.setExitPosition(viewer, offset, 0 /*length*/, -1);

                // The top of the undo history is recorded just before entering linked mode, so the
                // undo in left stops at the edits made in linked mode.
                if (viewer instanceof ITextViewerExtension6) {
                    final IUndoManager undoManager = ((ITextViewerExtension6) viewer).getUndoManager();
                    if (undoManager instanceof IUndoManagerExtension) {
                        final IUndoManagerExtension undoManagerExtension = (IUndoManagerExtension) undoManager;
                        final IUndoContext undoContext = undoManagerExtension.getUndoContext();
                        final IOperationHistory operationHistory = OperationHistoryFactory.getOperationHistory();
                        startingUndoOperationHolder[0] = operationHistory.getUndoOperation(undoContext);
                    }
                }
                // Set before enter: from here on the method returns false, even if enter or the
                // caret placement throws a BadLocationException, which is only logged.
                useWizard = false;
                // After entering, the caret moves to the end of the first position, which is the
                // occurrence at the original caret.
                ui.enter();

                // place the caret at the end of the first position
                viewer.setSelectedRange(offsetPosition.getOffset() + offsetPosition.getLength(), 0 /*length*/);

            } catch (BadLocationException ex) {
                PluginLog.logError(ex);
            }

        }
        return useWizard;
    }

    /**
     * Orders the occurrences so that the one touched by {@code offset} comes
     * first, followed by those ending after {@code offset} (nearest first) and
     * finally those ending before it.
     */
    private Term[] orderedForLinkedEdit(final int offset, Term[] terms) {
            // Arrays of zero or one term are returned as given. Longer ones are sorted on a clone,
            // so the array passed in keeps its order.
            Term[] sorted = terms;
        if (sorted.length > 1) {
            sorted = sorted.clone();
            Arrays.sort(sorted, new Comparator<Term>() {
            @Override
            public int compare(Term o1, Term o2) {
                    final int O1_IS_FIRST = -1;
                    final int O2_IS_FIRST = 1;
                    final int O1_EQUALS_O2 = 0;
                    if (o1 == o2) { /* Reflexivity */
                        return O1_EQUALS_O2;
                    }
                    final IRegion r1 = o1.getRegion();
                    final IRegion r2 = o2.getRegion();
                    // A touched term sorts before an untouched one; when both or neither are
                    // touched, the rank decides.
                    if (touchedBy(offset, r1)) {
                        if (!touchedBy(offset, r2)) {
                            return O1_IS_FIRST;
                        }
                    } else if (touchedBy(offset, r2)) {
                        return O2_IS_FIRST;
                    }
                    return Integer.compare(rank(r1), rank(r2));
                }

                private int rank(final IRegion r) {
                    // Rank is the distance from the offset to the region's exclusive end. With
                    // offset 50, regions ending at 55 and 80 rank 5 and 30, and those ending at 40
                    // and 48 rank MAX_VALUE-10 and MAX_VALUE-2. A negative delta cannot overflow
                    // here, and the earlier-ending of the preceding regions sorts first.
                    final int delta = RegionUtils.exclusiveEnd(r) - offset;
                    if (delta < 0) {
                        // Regions ending before the offset go after all others
                        return Integer.MAX_VALUE + delta;
                    } else {
                        return delta;
                    }
                }
            });
        }
        return sorted;
    }

    /**
     * Both bounds are inclusive against the exclusive end, so a caret just after the last
     * character still touches the region. Example: offset 10 with length 3 is touched by offsets
     * 10 through 13.
     */
    private boolean touchedBy(int offset, final IRegion r1) {
        if (r1.getOffset() <= offset && offset <= RegionUtils.exclusiveEnd(r1)) {
            return true;
        } else
            return false;
    }

    /**
     * An editor counts as disposed when it is null or has no selection provider; this is the only
     * check made before its occurrence marking is changed.
     */
    private static boolean isEditorDisposed(ITextEditor editor) {
        if (editor != null && editor.getSelectionProvider() != null) {
            // Assumption: !editor.isDisposed()
            return false;
        } else {
            return true;
        }
    }

    /**
     * @return boolean <code>true</code> if it is ok to proceed, and
     *         <code>false</code> otherwise.
     */
    private boolean saveAllEditors() {
        // Save mode handed to SaveHelper (4: save before a refactoring).
        final int autosaveSetting = 4;
        return new SaveHelper(autosaveSetting).saveEditors(getShell(null));
    }

    /**
     * Returns the given shell or, when it is null, the active workbench window's shell; the result
     * is null if no window is active.
     */
    private Shell getShell(Shell shell) {
        if (shell == null) {
            final IWorkbenchWindow activeWorkbenchWindow = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
            shell = activeWorkbenchWindow != null ? activeWorkbenchWindow.getShell() : null;
        }
        return shell;
    }

    /**
     * An InterruptedException from opening the wizard is swallowed, so a cancelled open ends the
     * command with no message.
     */
    private void startWizard(final RefactoringWizard wizard, final Shell parent, final String dialogTitle) {
        try {
            final RefactoringWizardOpenOperation operation = new RefactoringWizardOpenOperation(wizard);
            operation.run(parent, dialogTitle);
        } catch (InterruptedException e) {
            /* Ignore */
        }
    }

    static final Term[] NO_TERMS = {};

}
