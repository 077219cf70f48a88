/*
 * Implements the Prolog source editor on top of the Eclipse text editor. Initialization sets the
 * plug-in's document provider, a preference store (project settings chained before the workspace
 * ones for workspace files) and a viewer configuration, and createPartControl adds semantic
 * highlighting and, if the preference is on, occurrence marking. The reconciling strategy calls
 * aboutToBeReconciled and reconciled, which cache the newest model, notify listeners, refresh the
 * outline page and, on the display thread, recompute occurrence annotations at the caret. Static
 * helpers open load units by workspace file or URI, toggle "%" line comments and resolve a
 * predicate's defining location. EclipsePreferencesAdapter exposes one preference scope as a
 * read-only IPreferenceStore.
 */
package se.melnenex.sicstus.editor;

import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

import com.github.krukow.clj_lang.IPersistentList;

import org.eclipse.core.filesystem.EFS;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.ProjectScope;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.ListenerList;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.core.runtime.preferences.IScopeContext;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IRegion;
import org.eclipse.jface.text.IRewriteTarget;
import org.eclipse.jface.text.ITextSelection;
import org.eclipse.jface.text.ITextViewer;
import org.eclipse.jface.text.ITextViewerExtension5;
import org.eclipse.jface.text.Position;
import org.eclipse.jface.text.Region;
import org.eclipse.jface.text.source.Annotation;
import org.eclipse.jface.text.source.DefaultCharacterPairMatcher;
import org.eclipse.jface.text.source.IAnnotationModel;
import org.eclipse.jface.text.source.IAnnotationModelExtension;
import org.eclipse.jface.text.source.ICharacterPairMatcher;
import org.eclipse.jface.text.source.ISourceViewer;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.IPostSelectionProvider;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IFileEditorInput;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.editors.text.TextEditor;
import org.eclipse.ui.ide.FileStoreEditorInput;
import org.eclipse.ui.ide.IDE;
import org.eclipse.ui.texteditor.ChainedPreferenceStore;
import org.eclipse.ui.texteditor.ContentAssistAction;
import org.eclipse.ui.texteditor.ITextEditorActionDefinitionIds;
import org.eclipse.ui.texteditor.SourceViewerDecorationSupport;
import org.eclipse.ui.texteditor.TextEditorAction;
import org.eclipse.ui.views.contentoutline.IContentOutlinePage;

import se.melnenex.sicstus.core.IPrologElement;
import se.melnenex.sicstus.core.IPrologLoadUnitHandle;
import se.melnenex.sicstus.core.ITerm;
import se.melnenex.sicstus.core.LoadUnitAST;
import se.melnenex.sicstus.core.PrologCore;
import se.melnenex.sicstus.core.coverage.ICoverageProvider;
import se.melnenex.sicstus.core.model.IPrologElementWithRegion;
import se.melnenex.sicstus.core.model.PrologLoadUnitModel;
import se.melnenex.sicstus.core.model.PrologModelPredicate;
import se.melnenex.sicstus.core.model.PrologModelTextElement;
import se.melnenex.sicstus.ide.plugin.Plugin;
import se.melnenex.sicstus.ide.plugin.PluginLog;
import se.melnenex.sicstus.preferences.PreferenceConstants;
import se.melnenex.sicstus.scanner.IExternalSymbolReference;
import se.melnenex.sicstus.scanner.IQualifiedFunctorReference;
import se.melnenex.sicstus.scanner.Scanner;
import se.melnenex.sicstus.scanner.Term;
import se.melnenex.sicstus.scanner.Token;
import se.melnenex.sicstus.scanner.TokenStream;
import se.melnenex.sicstus.utils.Pair;
import se.melnenex.sicstus.utils.PersistentUtils;
import se.melnenex.sicstus.utils.Utils;

/**
 * The Prolog source editor (id "se.melnenex.sicstus.editor.PrologEditor"). Each input becomes a
 * working copy through the shared PrologDocumentProvider; the viewer configuration reconciles it
 * in the background and reports back through {@link #reconciled}. Adds semantic highlighting,
 * mark occurrences of variables and predicates, matching brackets, comment actions and the
 * outline page.
 */
public class PrologEditor extends TextEditor
{
    /**
     * Editor id passed to IDE.openEditor in openEditor, so units open in this editor whatever
     * editor the registry would choose.
     */
    public static final String ID = "se.melnenex.sicstus.editor.PrologEditor"; //$NON-NLS-1$

    /** Annotation type of marked occurrences. */
    public static final String OCCURRENCES_ANNOTATION_TYPE = "se.melnenex.sicstus.editor.annotationType.occurrences"; //$NON-NLS-1$

    /**
     * Partitioning handed to the bracket matcher, which uses it to tell which document partition
     * each bracket is in.
     */
    private static final String PARTITIONING = "se.melnenex.sicstus.prologpartitioner"; //$NON-NLS-1$

    /**
     * Bracket pairs as the matcher expects them: each opening character at an even index, followed
     * by its closing character.
     */
    private static final char[] BRACKETS = { '(', ')', '[', ']', '{', '}' };

    /**
     * With editor models, callers take the model from the editor that shows the document (see
     * {@link #getCachedModel()}); otherwise they look it up through the document. The preference
     * P_NO_RECONCILER_MODELS_IN_EDITOR turns them off.
     */
    private static final boolean USE_EDITOR_MODELS = true;

    /**
     * A bundle with no keys: every lookup the actions below make under their prefixes misses, so
     * they take no label or tooltip text from it.
     */
    private static final ResourceBundle EMPTY_BUNDLE = new ResourceBundle() {
        @Override
        protected Object handleGetObject(String key) {
            return null;
        }

        @Override
        public java.util.Enumeration<String> getKeys() {
            return java.util.Collections.emptyEnumeration();
        }
    };

    /**
     * Created lazily by getAdapter and set to null on dispose; reconciled reads it from the
     * reconciler thread through a local copy.
     */
    private PrologEditorOutlinePage iOutlinePage;
    /**
     * Lives from createPartControl until dispose; null outside that span, which the preference and
     * presentation hooks check for.
     */
    private SemanticHighlightingManager iSemanticManager;
    /**
     * Created in configureSourceViewerDecorationSupport and also used by
     * GotoMatchingBracketAction, which does nothing while it is null.
     */
    private ICharacterPairMatcher iBracketMatcher;
    /**
     * ListenerList iterates over a snapshot, so listeners may be added or removed while
     * aboutToBeReconciled or reconciled is notifying.
     */
    private final ListenerList<IPrologReconcilingListener> iReconcilingListeners = new ListenerList<IPrologReconcilingListener>();
    /**
     * Written by the reconciler thread and read on the UI thread, hence volatile; cleared on each
     * new input so a model of the previous input is not returned.
     */
    private volatile PrologLoadUnitModel iCachedModel;

    /**
     * Mirrors the mark-occurrences preference, but install and uninstall set it directly as well.
     */
    private boolean iMarkOccurrences;
    /**
     * Non-null exactly while it is registered as a post-selection listener; the reconcile callback
     * uses this to tell whether marking is still active.
     */
    private ISelectionChangedListener iOccurrencesListener;
    /**
     * Annotations currently in the annotation model, kept so that the next update can remove them;
     * starts empty, so the first update only adds.
     */
    private Annotation[] iOccurrenceAnnotations = new Annotation[0];

    public PrologEditor()
    {
        super();
    }

    /**
     * Whether callers should use the model cached by the editor rather than look it up through
     * the document.
     */
    public static boolean useEditorModels()
    {
        // With USE_EDITOR_MODELS true the result is just the negated preference:
        // P_NO_RECONCILER_MODELS_IN_EDITOR set to true gives false, and callers look models up
        // through the document instead.
        return USE_EDITOR_MODELS
            && !Plugin.getDefault().getPreferenceStore().getBoolean(PreferenceConstants.P_NO_RECONCILER_MODELS_IN_EDITOR);
    }

    @Override
    protected void initializeEditor()
    {
        super.initializeEditor();
        // PrologAutoEditStrategy indents in smart insert mode, which TextEditor turns off; the
        // first legal mode is the one an input starts in
        getLegalInsertModes().add(0, SMART_INSERT);
        // The provider must be set before an input arrives; setDocumentProvider(IEditorInput)
        // below keeps replacing the one the registry would choose with this same provider.
        setDocumentProvider(Plugin.getDefault().getDocumentProvider());
        // Default store for every editor; doSetInput swaps in a chained store with project
        // settings for workspace files before the viewer exists.
        final IPreferenceStore store = Plugin.getDefault().getCombinedPreferenceStore();
        setPreferenceStore(store);
        // The configuration holds the store it is given, so any later store change has to build a
        // new configuration as well, as doSetInput does.
        setSourceViewerConfiguration(new PrologSourceViewerConfiguration(this, store, getSharedColors()));
    }

    /**
     * Every input goes through the plug-in's one PrologDocumentProvider, whatever provider the
     * registry names for it, so that each input becomes a working copy.
     */
    @Override
    protected void setDocumentProvider(IEditorInput input)
    {
        setDocumentProvider(Plugin.getDefault().getDocumentProvider());
    }

    /**
     * Project settings (project scope of the plug-in's preferences) come before the workspace
     * ones.
     */
    @Override
    protected void doSetInput(IEditorInput input) throws CoreException
    {
        // The stores can only change before the viewer is created, i.e. for the first input
        if (getSourceViewer() == null && input instanceof IFileEditorInput) {
            final IFile file = ((IFileEditorInput) input).getFile();
            if (file != null && file.getProject() != null) {
                // Reads the project-scope node of this plug-in's preferences, so a file's project
                // settings apply to its editor.
                final IPreferenceStore projectStore =
                        new EclipsePreferencesAdapter(new ProjectScope(file.getProject()), Plugin.ID_PLUGIN);
                // ChainedPreferenceStore answers from the first store containing the key: if the
                // project sets P_EDITOR_MARK_OCCURRENCES to false and the workspace to true, the
                // editor reads false; keys the project lacks fall through to the workspace.
                final IPreferenceStore store = new ChainedPreferenceStore(new IPreferenceStore[] {
                        projectStore, Plugin.getDefault().getCombinedPreferenceStore() });
                setPreferenceStore(store);
                setSourceViewerConfiguration(new PrologSourceViewerConfiguration(this, store, getSharedColors()));
            }
        }
        // Cleared before the new input is set, so getCachedModel falls back to the new working
        // copy's model until the first reconcile of this input.
        iCachedModel = null;
        super.doSetInput(input);
        // An outline page that is already open is retargeted after super.doSetInput, so
        // getWorkingCopy sees the new input.
        if (iOutlinePage != null) {
            iOutlinePage.setInput(getWorkingCopy());
        }
    }

    @Override
    public void createPartControl(Composite parent)
    {
        super.createPartControl(parent);
        // The source viewer only exists after super.createPartControl, so the highlighting manager
        // must be installed afterwards.
        final ISourceViewer viewer = getSourceViewer();
        iSemanticManager = new SemanticHighlightingManager();
        iSemanticManager.install(this, viewer, getSharedColors(), getPreferenceStore());
        // Read by literal key; handlePreferenceStoreChanged watches the same key to turn marking
        // on or off later.
        iMarkOccurrences = getPreferenceStore().getBoolean("P_EDITOR_MARK_OCCURRENCES"); //$NON-NLS-1$
        if (iMarkOccurrences) {
            // A forced update marks occurrences at the initial caret immediately instead of
            // waiting for the first caret move.
            installOccurrencesFinder(true);
        }
    }

    @Override
    public void dispose()
    {
        // Runs before super.dispose so the selection provider and document provider still exist to
        // unregister the listener and clear the annotations.
        uninstallOccurrencesFinder();
        if (iSemanticManager != null) {
            iSemanticManager.uninstall();
            iSemanticManager = null;
        }
        if (iBracketMatcher != null) {
            iBracketMatcher.dispose();
            iBracketMatcher = null;
        }
        // The outline view disposes its page itself
        iOutlinePage = null;
        super.dispose();
    }

    @Override
    protected void configureSourceViewerDecorationSupport(SourceViewerDecorationSupport support)
    {
        // The matcher pairs the characters of BRACKETS; it is disposed in dispose.
        iBracketMatcher = new DefaultCharacterPairMatcher(BRACKETS, PARTITIONING);
        support.setCharacterPairMatcher(iBracketMatcher);
        // These two preference keys switch the matching-bracket painter on and give its color.
        support.setMatchingCharacterPainterPreferenceKeys("P_EDITOR_MATCHING_BRACKETS", //$NON-NLS-1$
                                                          "P_EDITOR_MATCHING_BRACKETS_COLOR"); //$NON-NLS-1$
        super.configureSourceViewerDecorationSupport(support);
    }

    @Override
    protected void createActions()
    {
        super.createActions();

        // Bound to the standard content assist command id so the usual key binding triggers it;
        // being state dependent, it is updated when the input's modifiable state changes.
        final ContentAssistAction contentAssist = new ContentAssistAction(EMPTY_BUNDLE, "ContentAssistProposal.", this); //$NON-NLS-1$
        contentAssist.setActionDefinitionId(ITextEditorActionDefinitionIds.CONTENT_ASSIST_PROPOSALS);
        setAction("ContentAssistProposal", contentAssist); //$NON-NLS-1$
        markAsStateDependentAction("ContentAssistProposal", true); //$NON-NLS-1$

        // ToggleCommentAction computes its own enablement in update from the viewer and the
        // input's modifiability.
        final ToggleCommentAction toggleComment = new ToggleCommentAction();
        toggleComment.setActionDefinitionId(IPrologEditorCommandConstants.TOGGLE_COMMENT);
        setAction("ToggleComment", toggleComment); //$NON-NLS-1$
        markAsStateDependentAction("ToggleComment", true); //$NON-NLS-1$

        // Block comment actions are also selection dependent, so their enablement is refreshed as
        // the selection changes.
        final AddBlockCommentAction addBlockComment = new AddBlockCommentAction(EMPTY_BUNDLE, "AddBlockComment.", this); //$NON-NLS-1$
        addBlockComment.setActionDefinitionId(IPrologEditorCommandConstants.ADD_BLOCK_COMMENT);
        setAction("AddBlockComment", addBlockComment); //$NON-NLS-1$
        markAsStateDependentAction("AddBlockComment", true); //$NON-NLS-1$
        markAsSelectionDependentAction("AddBlockComment", true); //$NON-NLS-1$

        final RemoveBlockCommentAction removeBlockComment = new RemoveBlockCommentAction(EMPTY_BUNDLE, "RemoveBlockComment.", this); //$NON-NLS-1$
        removeBlockComment.setActionDefinitionId(IPrologEditorCommandConstants.REMOVE_BLOCK_COMMENT);
        setAction("RemoveBlockComment", removeBlockComment); //$NON-NLS-1$
        markAsStateDependentAction("RemoveBlockComment", true); //$NON-NLS-1$
        markAsSelectionDependentAction("RemoveBlockComment", true); //$NON-NLS-1$

        // Registered without state or selection dependence, so its enablement is not updated from
        // those.
        final GotoMatchingBracketAction gotoBracket = new GotoMatchingBracketAction();
        gotoBracket.setActionDefinitionId(IPrologEditorCommandConstants.GOTO_MATCHING_BRACKET);
        setAction("GotoMatchingBracket", gotoBracket); //$NON-NLS-1$
    }

    @Override
    public <T> T getAdapter(Class<T> required)
    {
        if (IContentOutlinePage.class.equals(required)) {
            // A closed Outline view disposes the page; a view opened later needs a new one
            if (iOutlinePage == null || iOutlinePage.getControl() != null && iOutlinePage.getControl().isDisposed()) {
                iOutlinePage = new PrologEditorOutlinePage(this);
                // Post-selection events come once the selection in the page settles, so the editor
                // jumps once rather than per intermediate selection.
                iOutlinePage.addPostSelectionChangedListener(new ISelectionChangedListener() {
                    @Override
                    public void selectionChanged(SelectionChangedEvent event) {
                        revealOutlineSelection(event.getSelection());
                    }
                });
                // The page shows the working copy of the current input, or null before one is set.
                iOutlinePage.setInput(getWorkingCopy());
            }
            return required.cast(iOutlinePage);
        }
        // Lets code holding only an IEditorPart reach this editor through getAdapter.
        if (PrologEditor.class.equals(required)) {
            return required.cast(this);
        }
        if (ISourceViewer.class.equals(required)) {
            return required.cast(getSourceViewer());
        }
        // Every editor returns the plug-in's one coverage provider.
        if (ICoverageProvider.class.equals(required)) {
            return required.cast(Plugin.getDefault().getCoverageProvider());
        }
        return super.getAdapter(required);
    }

    /**
     * Moves the editor to the first selected outline element: a predicate by its region in its own
     * model, a text element by its offset and length.
     */
    private void revealOutlineSelection(ISelection selection)
    {
        if (selection instanceof IStructuredSelection) {
            final Object element = ((IStructuredSelection) selection).getFirstElement();
            IRegion region = null;
            if (element instanceof PrologModelPredicate) {
                final PrologModelPredicate predicate = (PrologModelPredicate) element;
                region = predicate.getRegion(predicate.getModel());
            } else if (element instanceof PrologModelTextElement) {
                final PrologModelTextElement textElement = (PrologModelTextElement) element;
                region = new Region(textElement.getOffset(), textElement.getLength());
            }
            // A negative offset means the element has no location, so the editor stays where it
            // is.
            if (region != null && region.getOffset() >= 0) {
                // The caret goes to the element's start with nothing selected, while the whole
                // element's region is what gets revealed.
                selectAndReveal(region.getOffset(), 0, region.getOffset(), region.getLength());
            }
        }
    }

    @Override
    protected void handlePreferenceStoreChanged(PropertyChangeEvent event)
    {
        // Only an actual change of the value installs or removes the finder, so repeated events
        // for the same value change nothing.
        if ("P_EDITOR_MARK_OCCURRENCES".equals(event.getProperty())) { //$NON-NLS-1$
            final boolean mark = getPreferenceStore().getBoolean("P_EDITOR_MARK_OCCURRENCES"); //$NON-NLS-1$
            if (mark != iMarkOccurrences) {
                iMarkOccurrences = mark;
                if (mark) {
                    // A forced update marks occurrences at the current caret as soon as marking is
                    // switched on.
                    installOccurrencesFinder(true);
                } else {
                    uninstallOccurrencesFinder();
                }
            }
        }
        // Forwarded before super so the semantic highlighting styles follow color and style
        // preferences too.
        if (iSemanticManager != null) {
            iSemanticManager.handlePropertyChangeEvent(event);
        }
        super.handlePreferenceStoreChanged(event);
    }

    @Override
    protected boolean affectsTextPresentation(PropertyChangeEvent event)
    {
        // True if either the semantic highlighting or the base editor depends on the changed
        // property, which makes the viewer redraw its text presentation.
        return (iSemanticManager != null && iSemanticManager.affectsTextPresentation(event))
                || super.affectsTextPresentation(event);
    }

    /**
     * The working copy of the edited load unit, or null.
     */
    public IPrologLoadUnitHandle getWorkingCopy()
    {
        final IEditorInput input = getEditorInput();
        if (input == null) {
            return null;
        }
        // The working copy manager maps the input to its load unit handle; before any input is set
        // the method returns null.
        return Plugin.getDefault().getWorkingCopyManager().getWorkingCopy(input);
    }

    /**
     * The model of the last reconcile, else the one cached by the working copy; null if there is
     * none yet.
     */
    public PrologLoadUnitModel getCachedModel()
    {
        // The volatile field is read once into a local so the null check and the return see the
        // same value.
        final PrologLoadUnitModel model = iCachedModel;
        if (model != null) {
            return model;
        }
        final IPrologLoadUnitHandle unit = getWorkingCopy();
        return unit == null ? null : unit.getCachedModel();
    }

    public void addReconcileListener(IPrologReconcilingListener listener)
    {
        iReconcilingListeners.add(listener);
    }

    public void removeReconcileListener(IPrologReconcilingListener listener)
    {
        iReconcilingListeners.remove(listener);
    }

    /** Called by the reconciling strategy before the working copy is reconciled. */
    void aboutToBeReconciled()
    {
        for (IPrologReconcilingListener listener : iReconcilingListeners) {
            listener.aboutToBeReconciled();
        }
    }

    /**
     * Called by the reconciling strategy (in its thread) with the reconciled AST, or null when
     * reconciling was cancelled.
     */
    void reconciled(LoadUnitAST ast, boolean forced, IProgressMonitor monitor)
    {
        // A cancelled reconcile (null AST) or one without a model keeps the previous model, so
        // occurrence marking still has the last good one.
        if (ast != null && ast.getModel() != null) {
            iCachedModel = ast.getModel();
        }
        // Listeners run on the reconciler thread, not on the display thread.
        for (IPrologReconcilingListener listener : iReconcilingListeners) {
            listener.reconciled(ast, forced, monitor);
        }
        // Copied to a local because dispose may set the field to null on the UI thread meanwhile.
        final PrologEditorOutlinePage page = iOutlinePage;
        if (page != null) {
            page.refreshThreadSafely();
        }
        if (iMarkOccurrences) {
            // Selection and annotation work is moved to the display thread; nothing is queued once
            // the display is disposed.
            final Display display = PlatformUI.getWorkbench().getDisplay();
            if (!display.isDisposed()) {
                display.asyncExec(new Runnable() {
                    @Override
                    public void run() {
                        // Checked again when the runnable runs, since the editor may have been
                        // disposed or marking turned off in between.
                        if (getSourceViewer() != null && iOccurrencesListener != null) {
                            updateOccurrenceAnnotations(getSelectionProvider().getSelection());
                        }
                    }
                });
            }
        }
    }

    /* ---------------- mark occurrences ---------------- */

    public boolean isMarkingOccurrences()
    {
        return iMarkOccurrences;
    }

    /**
     * Marks the occurrences of the variable at the caret, in its clause, or of the predicate at the
     * caret, in the file, while the caret moves.
     */
    public void installOccurrencesFinder(boolean forceUpdate)
    {
        // The flag is set even when the selection provider cannot deliver post-selection events
        // and no listener gets registered.
        iMarkOccurrences = true;
        // The listener is registered at most once, so repeated calls do not add duplicates.
        if (iOccurrencesListener == null && getSelectionProvider() instanceof IPostSelectionProvider) {
            iOccurrencesListener = new ISelectionChangedListener() {
                @Override
                public void selectionChanged(SelectionChangedEvent event) {
                    updateOccurrenceAnnotations(event.getSelection());
                }
            };
            ((IPostSelectionProvider) getSelectionProvider()).addPostSelectionChangedListener(iOccurrencesListener);
        }
        // Without forceUpdate the marks appear only after the next caret move or reconcile.
        if (forceUpdate && getSelectionProvider() != null) {
            updateOccurrenceAnnotations(getSelectionProvider().getSelection());
        }
    }

    public void uninstallOccurrencesFinder()
    {
        iMarkOccurrences = false;
        if (iOccurrencesListener != null) {
            if (getSelectionProvider() instanceof IPostSelectionProvider) {
                ((IPostSelectionProvider) getSelectionProvider()).removePostSelectionChangedListener(iOccurrencesListener);
            }
            iOccurrencesListener = null;
        }
        // Replacing the marks with an empty map removes the current occurrence annotations from
        // the annotation model.
        setOccurrenceAnnotations(new HashMap<Annotation, Position>());
    }

    private void updateOccurrenceAnnotations(ISelection selection)
    {
        final Map<Annotation, Position> annotations = new HashMap<Annotation, Position>();
        // With no document provider or document, the map stays empty and the update only clears
        // the old marks.
        final IDocument document = getDocumentProvider() == null ? null : getDocumentProvider().getDocument(getEditorInput());
        if (selection instanceof ITextSelection && document != null) {
            // The model comes from this editor's cache or from the document-keyed cache, as
            // useEditorModels decides; until a model exists nothing is marked.
            final PrologLoadUnitModel model = useEditorModels() ? getCachedModel()
                    : se.melnenex.sicstus.core.model.PrologLoadUnitModelManager.tryGetCachedModel(document);
            // Only the selection's start offset is used; its length does not matter.
            final int offset = ((ITextSelection) selection).getOffset();
            if (model != null) {
                // The returned list is a fresh ArrayList, so the variable regions can be appended
                // to it.
                final List<IRegion> regions = findPredicateOccurrences(model, offset);
                // Variables are looked for only inside the clause at the caret, so equally named
                // variables in other clauses are not marked.
                final PrologModelTextElement clause = model.getClauseAt(offset);
                if (clause != null) {
                    regions.addAll(findVariableOccurrences(document, clause.getOffset(), clause.getLength(), offset));
                }
                // Each region gets its own non-persistent annotation of the occurrences type.
                for (IRegion region : regions) {
                    annotations.put(new Annotation(OCCURRENCES_ANNOTATION_TYPE, false, null),
                                    new Position(region.getOffset(), region.getLength()));
                }
            }
        }
        setOccurrenceAnnotations(annotations);
    }

    /**
     * The name regions of the clause heads and calls, in the model's file, of the predicate named
     * at the offset, looked up as open declaration and go to caller do. None off a predicate.
     */
    static List<IRegion> findPredicateOccurrences(PrologLoadUnitModel model, int offset)
    {
        final List<IRegion> regions = new ArrayList<IRegion>();
        // The reference at the offset may be wrapped with its region; the inner element is what
        // adapts to a functor reference.
        IPrologElement element = model.getReferenceAt(offset, null);
        if (element instanceof IPrologElementWithRegion) {
            element = ((IPrologElementWithRegion) element).getElement();
        }
        final IQualifiedFunctorReference predRef = PrologCore.adaptTo(element, IQualifiedFunctorReference.class);
        if (predRef == null) {
            return regions;
        }
        // Filled per functor reference with its call sites, each a term paired with the unit it is
        // in.
        final Map<IQualifiedFunctorReference, IPersistentList<Pair<ITerm, IPrologLoadUnitHandle>>> callees = new HashMap<>();
        // Local clauses and directives together are every text element that gets scanned for calls
        // here.
        final List<PrologModelTextElement> elements = new ArrayList<PrologModelTextElement>(Arrays.asList(model.getLocalClauses()));
        elements.addAll(Arrays.asList(model.getDirectives()));
        for (PrologModelTextElement e : elements) {
            e.getCallees(null, callees, null, null, null, null, EnumSet.noneOf(PrologModelTextElement.CalleesOption.class));
        }
        if (callees.get(predRef) != null) {
            for (Pair<ITerm, IPrologLoadUnitHandle> site : PersistentUtils.iterable(callees.get(predRef))) {
                // Only sites in this model's own unit count, and only those that are scanner Terms
                // and so have a name region: if foo/2 is called in one clause and one directive of
                // this file, two regions result.
                if (model.getUnit().equals(site.getB()) && site.getA() instanceof Term) {
                    regions.add(((Term) site.getA()).getNameRegion());
                }
            }
        }
        return regions;
    }

    /**
     * The regions, within [start, start+length) of the document, of the variables named as the
     * variable at the offset. None if there is no variable there, or it is anonymous.
     */
    static List<IRegion> findVariableOccurrences(IDocument document, int start, int length, int offset)
    {
        final List<IRegion> regions = new ArrayList<IRegion>();
        // The offset may equal start + length, so a caret right after the clause's last character
        // still counts: with start 10 and length 20, offset 30 passes and 31 returns nothing.
        if (start < 0 || length <= 0 || offset < start || offset > start + length
                || start + length > document.getLength()) {
            return regions;
        }
        final String text;
        try {
            text = document.get(start, length);
        } catch (BadLocationException e) {
            return regions;
        }
        final List<Token> variables = new ArrayList<Token>();
        // Only the clause text is scanned, so token offsets are relative to the clause and start
        // is added back when comparing or reporting.
        final Scanner scanner = Scanner.builder().withSource(text).build();
        final TokenStream tokens = new TokenStream(scanner);
        String selected = null;
        for (Token token = tokens.getNext(); token.getTokenId() != Scanner.TokenIDEOF; token = tokens.getNext()) {
            if (token.getTokenId() == Scanner.TokenIDVar) {
                variables.add(token);
                final int tokenStart = start + token.getOffset();
                // Both ends are inclusive: a one-letter variable at clause offset 4 with start 100
                // is selected by a caret at 104 or 105.
                if (tokenStart <= offset && offset <= tokenStart + token.getLength()) {
                    selected = token.getText();
                }
            }
        }
        // Each "_" is a distinct variable, so a caret on one marks nothing; named variables
        // starting with "_" are still matched.
        if (selected == null || "_".equals(selected)) { //$NON-NLS-1$
            return regions;
        }
        // Tokens with the same text within one clause are the same variable, so text equality is
        // all that is compared.
        for (Token token : variables) {
            if (selected.equals(token.getText())) {
                regions.add(new Region(start + token.getOffset(), token.getLength()));
            }
        }
        return regions;
    }

    private void setOccurrenceAnnotations(Map<Annotation, Position> annotations)
    {
        final IAnnotationModel model = getDocumentProvider() == null ? null
                : getDocumentProvider().getAnnotationModel(getEditorInput());
        if (model == null) {
            // Without an annotation model the old annotations cannot be removed, so they are just
            // forgotten.
            iOccurrenceAnnotations = new Annotation[0];
            return;
        }
        // The annotation model's lock guards the change against concurrent updates of the model.
        synchronized (getLockObject(model)) {
            // The extension swaps old and new annotations in one call; otherwise they are removed
            // and added one by one.
            if (model instanceof IAnnotationModelExtension) {
                ((IAnnotationModelExtension) model).replaceAnnotations(iOccurrenceAnnotations, annotations);
            } else {
                for (Annotation a : iOccurrenceAnnotations) {
                    model.removeAnnotation(a);
                }
                for (Map.Entry<Annotation, Position> e : annotations.entrySet()) {
                    model.addAnnotation(e.getKey(), e.getValue());
                }
            }
        }
        // The keys just added are remembered as the annotations to remove on the next update.
        iOccurrenceAnnotations = annotations.keySet().toArray(new Annotation[annotations.size()]);
    }

    /**
     * The lock of a synchronizable model, else the model itself when it has no lock object.
     */
    private static Object getLockObject(IAnnotationModel model)
    {
        if (model instanceof org.eclipse.jface.text.ISynchronizable) {
            final Object lock = ((org.eclipse.jface.text.ISynchronizable) model).getLockObject();
            if (lock != null) {
                return lock;
            }
        }
        return model;
    }

    /* ---------------- opening editors ---------------- */

    public static boolean openUnitInEditor(IPrologLoadUnitHandle unit, boolean activate)
    {
        return openUnitInEditor(unit, (IRegion) null, activate);
    }

    /**
     * Opens the unit and selects the zero-based line.
     */
    public static boolean openUnitInEditor(IPrologLoadUnitHandle unit, int line, boolean activate)
    {
        // The line is selected only if the editor that opened is a PrologEditor; other editors are
        // just opened.
        final IEditorPart part = openEditor(unit, activate);
        if (part instanceof PrologEditor) {
            final PrologEditor editor = (PrologEditor) part;
            final IDocument document = editor.getDocumentProvider().getDocument(editor.getEditorInput());
            if (document != null && line >= 0) {
                try {
                    final IRegion lineRegion = document.getLineInformation(Math.min(line, document.getNumberOfLines() - 1));
                    // Selects the line's text without its delimiter.
                    editor.selectAndReveal(lineRegion.getOffset(), lineRegion.getLength());
                } catch (BadLocationException e) {
                    PluginLog.logError(e);
                }
            }
        }
        // True whenever an editor opened, even if the line could not be selected.
        return part != null;
    }

    /**
     * Opens the unit and selects the region, if any.
     */
    public static boolean openUnitInEditor(IPrologLoadUnitHandle unit, IRegion region, boolean activate)
    {
        final IEditorPart part = openEditor(unit, activate);
        // A null region or one with a negative offset opens the unit without moving the caret.
        if (part instanceof PrologEditor && region != null && region.getOffset() >= 0) {
            ((PrologEditor) part).selectAndReveal(region.getOffset(), region.getLength());
        }
        return part != null;
    }

    private static IEditorPart openEditor(IPrologLoadUnitHandle unit, boolean activate)
    {
        // Returns the opened editor, or null when there is no unit, no active page, no location,
        // or opening fails.
        if (unit == null) {
            return null;
        }
        // getActiveWorkbenchWindow gives null off the UI thread or with no window, and then
        // nothing is opened.
        final IWorkbenchWindow window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
        final IWorkbenchPage page = window == null ? null : window.getActivePage();
        if (page == null) {
            return null;
        }
        try {
            final IFile file = unit.getFile();
            // An existing workspace file is preferred; otherwise the unit's URI is opened as an
            // external file store.
            if (file != null && file.exists()) {
                return IDE.openEditor(page, file, ID, activate);
            }
            final URI uri = unit.getURI();
            if (uri != null) {
                final IEditorInput input = new FileStoreEditorInput(EFS.getStore(uri));
                return IDE.openEditor(page, input, ID, activate);
            }
        } catch (PartInitException e) {
            // Failures are logged and end in a null result rather than an exception for the
            // caller.
            PluginLog.logError(e);
        } catch (CoreException e) {
            PluginLog.logError(e);
        }
        return null;
    }

    /**
     * The unit and region of the predicate's clauses, else of its declaration; null if it has
     * neither.
     */
    public static Pair<IPrologLoadUnitHandle, IRegion> getDefiningEditorLocation(PrologModelPredicate predicate,
                                                                                IProgressMonitor monitor)
    {
        if (predicate == null) {
            return null;
        }
        final PrologLoadUnitModel model = predicate.getModel();
        if (model == null) {
            return null;
        }
        final IPrologLoadUnitHandle unit = model.getUnit();
        IRegion region = null;
        // The clauses' region comes first; the declaration region is taken when there are no
        // clauses or their region has no valid offset.
        if (predicate.hasClauses()) {
            region = predicate.getRegion(model);
        }
        if (region == null || region.getOffset() < 0) {
            region = predicate.getDeclarationRegion(unit);
        }
        if (unit == null) {
            return null;
        }
        // The region in the pair can be null when neither clauses nor a declaration give one.
        return Pair.create(unit, region);
    }

    public static boolean openPredicateDefinitionInEditor(PrologModelPredicate predicate)
    {
        // Opens and activates the editor.
        return openPredicateDefinitionInEditor(predicate, true);
    }

    public static boolean openPredicateDefinitionInEditor(PrologModelPredicate predicate, boolean activate)
    {
        // A null location means no model or unit is known, so no editor is opened.
        final Pair<IPrologLoadUnitHandle, IRegion> location = getDefiningEditorLocation(predicate, null);
        if (location == null) {
            return false;
        }
        final IRegion region = location.getB();
        // Place the caret at the start of the definition
        return openUnitInEditor(location.getA(), region == null ? null : new Region(region.getOffset(), 0), activate);
    }

    /**
     * Foreign symbols have no source known to the model, so no editor is opened and false is
     * returned; callers then fall back to the predicate definition.
     */
    public static boolean openExternalSymbolInEditor(IExternalSymbolReference symbol)
    {
        assert Utils.noop();
        return false;
    }

    /* ---------------- editor actions ---------------- */

    /**
     * Comments out the selected lines with "%", or removes the "%" when every non-empty line
     * already starts with one.
     */
    private final class ToggleCommentAction extends TextEditorAction
    {
        ToggleCommentAction()
        {
            // Labels come from EMPTY_BUNDLE, so none are set from the bundle.
            super(EMPTY_BUNDLE, "ToggleComment.", PrologEditor.this); //$NON-NLS-1$
        }

        @Override
        public void run()
        {
            final ISourceViewer viewer = getSourceViewer();
            // validateEditorInputState checks that the input may be changed and returns false for
            // a read-only one, in which case nothing is toggled.
            if (viewer == null || !validateEditorInputState()) {
                return;
            }
            // One undo step for all lines
            final IRewriteTarget target = PrologEditor.this.getAdapter(IRewriteTarget.class);
            if (target != null) {
                target.beginCompoundChange();
            }
            try {
                toggleLineComments(viewer);
            } catch (BadLocationException e) {
                PluginLog.logError(e);
            } finally {
                // Closed in finally so the compound change ends even when toggling throws.
                if (target != null) {
                    target.endCompoundChange();
                }
            }
        }

        @Override
        public void update()
        {
            // Enabled only while a viewer exists and the input is modifiable.
            setEnabled(getSourceViewer() != null && isEditorInputModifiable());
        }
    }

    /**
     * Toggles "%" line comments on the lines that the viewer's selection touches, and keeps them
     * selected (a bare caret stays a caret).
     */
    static void toggleLineComments(ITextViewer viewer) throws BadLocationException
    {
        // The selected range's x is the offset and y the length.
        final Point range = viewer.getSelectedRange();
        final IRegion lines = toggleLineComments(viewer.getDocument(), range.x, range.y);
        // A bare caret stays a bare caret; a real selection is widened to the full toggled lines.
        if (range.y > 0) {
            viewer.setSelectedRange(lines.getOffset(), lines.getLength());
        }
    }

    /**
     * Toggles "%" line comments on the lines that the range touches; returns the region of those
     * lines afterwards.
     */
    static IRegion toggleLineComments(IDocument document, int offset, int length) throws BadLocationException
    {
        final int firstLine = document.getLineOfOffset(offset);
        int lastLine = document.getLineOfOffset(offset + length);
        if (lastLine > firstLine && document.getLineOffset(lastLine) == offset + length) {
            lastLine--; // the selection ends at the start of a line
        }
        // Blank lines are ignored, and "%" must be in the line's first column: "  % x" counts as
        // uncommented, so lines "%a", "" and "b" all get a "%", the blank one too.
        boolean allCommented = true;
        for (int line = firstLine; line <= lastLine; line++) {
            final IRegion r = document.getLineInformation(line);
            final String text = document.get(r.getOffset(), r.getLength());
            if (!text.trim().isEmpty() && !text.startsWith("%")) { //$NON-NLS-1$
                allCommented = false;
                break;
            }
        }
        // From the last line backwards, so the offsets of earlier lines stay valid
        for (int line = lastLine; line >= firstLine; line--) {
            final int lineOffset = document.getLineOffset(line);
            if (allCommented) {
                // Only one "%" is removed, so "%%x" becomes "%x"; the length check covers an empty
                // last line at the document's end.
                if (document.getLength() > lineOffset && document.getChar(lineOffset) == '%') {
                    document.replace(lineOffset, 1, ""); //$NON-NLS-1$
                }
            } else {
                // When commenting, every line in the range gets a "%", blank ones included.
                document.replace(lineOffset, 0, "%"); //$NON-NLS-1$
            }
        }
        final int start = document.getLineOffset(firstLine);
        // The region runs from the first line's start to the end of the last line, including its
        // delimiter.
        return new Region(start, document.getLineOffset(lastLine) + document.getLineLength(lastLine) - start);
    }

    /**
     * Moves the caret to the bracket matching the one before (or at) the caret.
     */
    private final class GotoMatchingBracketAction extends TextEditorAction
    {
        GotoMatchingBracketAction()
        {
            super(EMPTY_BUNDLE, "GotoMatchingBracket.", PrologEditor.this); //$NON-NLS-1$
        }

        @Override
        public void run()
        {
            final ISourceViewer viewer = getSourceViewer();
            if (viewer == null || iBracketMatcher == null) {
                return;
            }
            final IDocument document = viewer.getDocument();
            // Assumes the editor's selection is a text selection.
            final ITextSelection selection = (ITextSelection) getSelectionProvider().getSelection();
            // Matching starts at the selection's end, so with a selection the bracket looked at is
            // at its end.
            final int offset = selection.getOffset() + selection.getLength();
            final IRegion region = iBracketMatcher.match(document, offset);
            // The matched region covers both brackets, so a region shorter than 2 means no pair;
            // the user gets a beep.
            if (region == null || region.getLength() < 2) {
                Display.getCurrent().beep();
                return;
            }
            // For "(ab)" at offset 10, a caret at 14 after ")" has anchor RIGHT and moves to 11,
            // after "("; a caret at 11 after "(" moves to 10 + 4 - 1 = 13, before ")".
            final int anchor = iBracketMatcher.getAnchor();
            // Put the caret after the opening bracket or before the closing one, as JDT does
            final int target = anchor == ICharacterPairMatcher.RIGHT
                    ? region.getOffset() + 1
                    : region.getOffset() + region.getLength() - 1;
            // A negative widget offset means the target is outside the visible part of the viewer,
            // so the highlight range is reset before the caret goes there.
            if (viewer instanceof ITextViewerExtension5
                    && ((ITextViewerExtension5) viewer).modelOffset2WidgetOffset(target) < 0) {
                resetHighlightRange();
            }
            selectAndReveal(target, 0);
        }
    }

    /* ---------------- preferences ---------------- */

    /**
     * A read-only-by-default IPreferenceStore over the Eclipse preferences of one scope and
     * qualifier, used to put project settings before the workspace ones. Changes of the node are
     * re-fired as property changes in the display thread.
     */
    public static class EclipsePreferencesAdapter implements IPreferenceStore
    {
        /** Forwards node changes to the adapter's property change listeners. */
        static class PreferenceChangeListener implements IEclipsePreferences.IPreferenceChangeListener
        {
            /**
             * The adapter whose property change listeners receive the node's changes.
             */
            final EclipsePreferencesAdapter adapter;

            PreferenceChangeListener(EclipsePreferencesAdapter adapter)
            {
                this.adapter = adapter;
            }

            @Override
            public void preferenceChange(IEclipsePreferences.PreferenceChangeEvent event)
            {
                // The event is handed to PreferenceChangeRunnable, which runs on the display
                // thread.
                final Runnable runnable = new PreferenceChangeRunnable(this, event);
                // On a thread without a display the runnable is posted to the default display; on
                // the display thread it runs right away.
                if (Display.getCurrent() == null) {
                    Display.getDefault().asyncExec(runnable);
                } else {
                    runnable.run();
                }
            }
        }

        /**
         * In IDENTITY mode listeners are compared by ==, and adding the same object twice keeps
         * one entry.
         */
        private final ListenerList<org.eclipse.jface.util.IPropertyChangeListener> iListeners =
                new ListenerList<org.eclipse.jface.util.IPropertyChangeListener>(ListenerList.IDENTITY);
        /**
         * One node listener per adapter, registered only while it has property listeners.
         */
        private final PreferenceChangeListener iListener = new PreferenceChangeListener(this);
        private final IScopeContext iContext;
        private final String iQualifier;

        public EclipsePreferencesAdapter(IScopeContext context, String qualifier)
        {
            // The node is looked up again on each access from this context and qualifier, not
            // kept.
            iContext = context;
            iQualifier = qualifier;
        }

        private IEclipsePreferences getNode()
        {
            return iContext.getNode(iQualifier);
        }

        @Override
        public void addPropertyChangeListener(org.eclipse.jface.util.IPropertyChangeListener listener)
        {
            // The node listener is added with the first property listener and removed after the
            // last one, so an idle adapter does not listen to the node.
            if (iListeners.isEmpty()) {
                getNode().addPreferenceChangeListener(iListener);
            }
            iListeners.add(listener);
        }

        @Override
        public void removePropertyChangeListener(org.eclipse.jface.util.IPropertyChangeListener listener)
        {
            iListeners.remove(listener);
            if (iListeners.isEmpty()) {
                getNode().removePreferenceChangeListener(iListener);
            }
        }

        @Override
        public boolean contains(String name)
        {
            // A key counts as present only if the node itself holds a value;
            // ChainedPreferenceStore relies on this to fall through to the next store.
            return getNode().get(name, null) != null;
        }

        @Override
        public void firePropertyChangeEvent(String name, Object oldValue, Object newValue)
        {
            // The adapter is the event source, and listeners are called synchronously on the
            // calling thread.
            final PropertyChangeEvent event = new PropertyChangeEvent(this, name, oldValue, newValue);
            for (org.eclipse.jface.util.IPropertyChangeListener listener : iListeners) {
                listener.propertyChange(event);
            }
        }

        @Override
        public boolean getBoolean(String name)
        {
            // Values come from the node, falling back to IPreferenceStore's default-default
            // constants, since the adapter keeps no defaults of its own.
            return getNode().getBoolean(name, BOOLEAN_DEFAULT_DEFAULT);
        }

        @Override
        public boolean getDefaultBoolean(String name)
        {
            // Every default getter returns the interface's fixed constant, whatever the name.
            return BOOLEAN_DEFAULT_DEFAULT;
        }

        @Override
        public double getDefaultDouble(String name)
        {
            return DOUBLE_DEFAULT_DEFAULT;
        }

        @Override
        public float getDefaultFloat(String name)
        {
            return FLOAT_DEFAULT_DEFAULT;
        }

        @Override
        public int getDefaultInt(String name)
        {
            return INT_DEFAULT_DEFAULT;
        }

        @Override
        public long getDefaultLong(String name)
        {
            return LONG_DEFAULT_DEFAULT;
        }

        @Override
        public String getDefaultString(String name)
        {
            return STRING_DEFAULT_DEFAULT;
        }

        @Override
        public double getDouble(String name)
        {
            return getNode().getDouble(name, DOUBLE_DEFAULT_DEFAULT);
        }

        @Override
        public float getFloat(String name)
        {
            return getNode().getFloat(name, FLOAT_DEFAULT_DEFAULT);
        }

        @Override
        public int getInt(String name)
        {
            return getNode().getInt(name, INT_DEFAULT_DEFAULT);
        }

        @Override
        public long getLong(String name)
        {
            return getNode().getLong(name, LONG_DEFAULT_DEFAULT);
        }

        @Override
        public String getString(String name)
        {
            return getNode().get(name, STRING_DEFAULT_DEFAULT);
        }

        @Override
        public boolean isDefault(String name)
        {
            // Reporting false keeps callers from treating any key as unset at this level.
            return false;
        }

        @Override
        public boolean needsSaving()
        {
            // Nothing is ever written through this store, so there is nothing to save.
            return false;
        }

        @Override
        public void putValue(String name, String value)
        {
            // The store is read-only: every write, whether a value or a default, throws
            // UnsupportedOperationException.
            throw new UnsupportedOperationException();
        }

        @Override
        public void setDefault(String name, double value)
        {
            // Defaults cannot be set either; the default getters above stay on the interface
            // constants.
            throw new UnsupportedOperationException();
        }

        @Override
        public void setDefault(String name, float value)
        {
            throw new UnsupportedOperationException();
        }

        @Override
        public void setDefault(String name, int value)
        {
            throw new UnsupportedOperationException();
        }

        @Override
        public void setDefault(String name, long value)
        {
            throw new UnsupportedOperationException();
        }

        @Override
        public void setDefault(String name, String defaultObject)
        {
            throw new UnsupportedOperationException();
        }

        @Override
        public void setDefault(String name, boolean value)
        {
            throw new UnsupportedOperationException();
        }

        @Override
        public void setToDefault(String name)
        {
            // Resetting a key would be a write, so it throws as well.
            throw new UnsupportedOperationException();
        }

        @Override
        public void setValue(String name, double value)
        {
            // Values are changed only through the preference node itself; the adapter then passes
            // on the node's change event.
            throw new UnsupportedOperationException();
        }

        @Override
        public void setValue(String name, float value)
        {
            throw new UnsupportedOperationException();
        }

        @Override
        public void setValue(String name, int value)
        {
            throw new UnsupportedOperationException();
        }

        @Override
        public void setValue(String name, long value)
        {
            throw new UnsupportedOperationException();
        }

        @Override
        public void setValue(String name, String value)
        {
            throw new UnsupportedOperationException();
        }

        @Override
        public void setValue(String name, boolean value)
        {
            throw new UnsupportedOperationException();
        }
    }
}
