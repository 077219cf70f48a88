/*
 * Assembles the Prolog editing services of a source viewer over one partitioning: each content
 * type of PrologPartitionScanner gets its own damager-repairer for coloring, and all share one
 * completion processor. Quick fixes are collected from problem annotations that cover the caret,
 * each given a PrologAssistContext with the model taken from the editor or the model manager. With
 * an editor, it also supplies auto edit, the hover control creator and a MonoReconciler whose
 * strategy reconciles the working copy and reports back through aboutToBeReconciled and
 * reconciled. Without an editor, those parts fall back to the base class or are left out, while
 * double click, hover and the hyperlink target still receive the null editor.
 */
package se.melnenex.sicstus.editor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.text.DefaultInformationControl;
import org.eclipse.jface.text.IAutoEditStrategy;
import org.eclipse.jface.text.IInformationControlCreator;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IRegion;
import org.eclipse.jface.text.ITextDoubleClickStrategy;
import org.eclipse.jface.text.ITextHover;
import org.eclipse.jface.text.Position;
import org.eclipse.jface.text.contentassist.ContentAssistant;
import org.eclipse.jface.text.contentassist.ICompletionProposal;
import org.eclipse.jface.text.contentassist.IContentAssistant;
import org.eclipse.jface.text.presentation.IPresentationReconciler;
import org.eclipse.jface.text.presentation.PresentationReconciler;
import org.eclipse.jface.text.quickassist.IQuickAssistAssistant;
import org.eclipse.jface.text.quickassist.IQuickAssistInvocationContext;
import org.eclipse.jface.text.quickassist.IQuickAssistProcessor;
import org.eclipse.jface.text.quickassist.QuickAssistAssistant;
import org.eclipse.jface.text.reconciler.DirtyRegion;
import org.eclipse.jface.text.reconciler.IReconciler;
import org.eclipse.jface.text.reconciler.IReconcilingStrategy;
import org.eclipse.jface.text.reconciler.IReconcilingStrategyExtension;
import org.eclipse.jface.text.reconciler.MonoReconciler;
import org.eclipse.jface.text.source.Annotation;
import org.eclipse.jface.text.source.IAnnotationModel;
import org.eclipse.jface.text.source.ISharedTextColors;
import org.eclipse.jface.text.source.ISourceViewer;
import org.eclipse.ui.editors.text.TextSourceViewerConfiguration;

import se.melnenex.sicstus.core.IPrologLoadUnitHandle;
import se.melnenex.sicstus.core.LoadUnitAST;
import se.melnenex.sicstus.core.PrologModelException;
import se.melnenex.sicstus.core.model.PrologLoadUnitModel;
import se.melnenex.sicstus.core.model.PrologLoadUnitModelManager;
import se.melnenex.sicstus.ide.plugin.PluginLog;
import se.melnenex.sicstus.scanner.Problem;

/**
 * Configures a source viewer for Prolog: the partitioning of PrologDocumentSetupParticipant,
 * presentation, auto edit and double click, content assist, quick fixes of the problem
 * annotations, hovers, hyperlinks and (in an editor) the reconciler of the working copy.
 * The editor may be null (the toplevel view); then the editor-bound parts are left out.
 */
public class PrologSourceViewerConfiguration extends TextSourceViewerConfiguration {

    /**
     * Name of the partitioning whose partitions drive the presentation reconciler and the content
     * assistant.
     */
    public static final String PARTITIONING = "se.melnenex.sicstus.prologpartitioner"; //$NON-NLS-1$

    /** Target of the hyperlink detectors that work on Prolog code; its context is the editor. */
    public static final String HYPERLINK_TARGET = "se.melnenex.sicstus.editor.hyperlinkTarget.prolog"; //$NON-NLS-1$

    /** Shows the HTML of the proposals' additional information. */
    private static final IInformationControlCreator HTML_INFORMATION_CONTROL_CREATOR =
            parent -> new DefaultInformationControl(parent, true);

    /** Milliseconds of inactivity before the working copy is reconciled. */
    private static final int RECONCILER_DELAY = 500;

    /**
     * What a quick fix works on: the editor (may be null), its document and model, and the
     * offset of the invocation.
     */
    public static class PrologAssistContext {
        /**
         * Null when the viewer is not in an editor.
         */
        private final PrologEditor iEditor;
        private final IDocument iDocument;
        /**
         * May be null when no cached model is found.
         */
        private final PrologLoadUnitModel iModel;
        private final int iOffset;

        public PrologAssistContext(PrologEditor editor, IDocument document, PrologLoadUnitModel model, int offset) {
            iEditor = editor;
            iDocument = document;
            iModel = model;
            iOffset = offset;
        }

        public PrologEditor getEditor() {
            return iEditor;
        }

        public IDocument getDocument() {
            return iDocument;
        }

        public PrologLoadUnitModel getModel() {
            return iModel;
        }

        public int getOffset() {
            return iOffset;
        }
    }

    /**
     * Offers the proposals of the problems whose annotations cover the offset.
     */
    private final class PrologQuickAssistProcessor implements IQuickAssistProcessor {

        @Override
        public String getErrorMessage() {
            return null;
        }

        @Override
        public boolean canFix(Annotation annotation) {
            // Only problem annotations not marked deleted whose problem says it is quick fixable
            // qualify.
            return annotation instanceof PrologAnnotationModel.PrologProblemAnnotation
                    && !annotation.isMarkedDeleted()
                    && ((PrologAnnotationModel.PrologProblemAnnotation) annotation).getProblem().isQuickFixable();
        }

        @Override
        public boolean canAssist(IQuickAssistInvocationContext invocationContext) {
            // Only quick fixes are offered, never context assists.
            return false;
        }

        @Override
        public ICompletionProposal[] computeQuickAssistProposals(IQuickAssistInvocationContext invocationContext) {
            final ISourceViewer viewer = invocationContext.getSourceViewer();
            if (viewer == null) {
                return null;
            }
            final IDocument document = viewer.getDocument();
            final IAnnotationModel annotationModel = viewer.getAnnotationModel();
            // Without a document or annotations there is nothing to fix; null tells the assistant
            // there are no proposals.
            if (document == null || annotationModel == null) {
                return null;
            }
            final int offset = invocationContext.getOffset();
            // Built once and shared by every fixable problem at this offset.
            final PrologAssistContext context = new PrologAssistContext(iEditor, document, getModel(document), offset);
            final List<ICompletionProposal> proposals = new ArrayList<ICompletionProposal>();
            for (Iterator<Annotation> it = annotationModel.getAnnotationIterator(); it.hasNext();) {
                final Annotation annotation = it.next();
                if (!canFix(annotation)) {
                    continue;
                }
                final Position position = annotationModel.getPosition(annotation);
                // The end is inclusive: an annotation at offset 10 with length 5 covers carets 10
                // through 15, so a caret just after the problem still gets its fixes.
                if (position == null || offset < position.getOffset()
                        || offset > position.getOffset() + position.getLength()) {
                    continue;
                }
                final Problem problem = ((PrologAnnotationModel.PrologProblemAnnotation) annotation).getProblem();
                Collections.addAll(proposals, problem.getProposals(context));
            }
            // Null rather than an empty array when no problem offered a proposal.
            if (proposals.isEmpty()) {
                return null;
            }
            return proposals.toArray(new ICompletionProposal[proposals.size()]);
        }
    }

    /**
     * Reconciles the editor's working copy and reports the result to the editor.
     */
    private static final class PrologReconcilingStrategy implements IReconcilingStrategy, IReconcilingStrategyExtension {
        private final PrologEditor iEditor;
        /**
         * Set by the reconciler; it may stay null, which the cancel check allows.
         */
        private IProgressMonitor iMonitor;

        PrologReconcilingStrategy(PrologEditor editor) {
            iEditor = editor;
        }

        @Override
        public void setDocument(IDocument document) {
            // the working copy knows its document
        }

        @Override
        public void setProgressMonitor(IProgressMonitor monitor) {
            iMonitor = monitor;
        }

        @Override
        public void initialReconcile() {
            // Only the first pass is forced; later passes over dirty regions or partitions are
            // unforced and ignore the region given.
            reconcile(true);
        }

        @Override
        public void reconcile(DirtyRegion dirtyRegion, IRegion subRegion) {
            reconcile(false);
        }

        @Override
        public void reconcile(IRegion partition) {
            reconcile(false);
        }

        private void reconcile(boolean forced) {
            final IPrologLoadUnitHandle unit = iEditor.getWorkingCopy();
            // An editor without a working copy is not reconciled and gets no callbacks.
            if (unit == null) {
                return;
            }
            // The editor is told before reconciling, and reconciled follows in finally, so the two
            // calls stay paired even when reconcile throws.
            iEditor.aboutToBeReconciled();
            LoadUnitAST ast = null;
            try {
                ast = unit.reconcile(iMonitor, forced);
            } catch (PrologModelException e) {
                // A model error is logged and ast stays null, so the editor receives null.
                PluginLog.logError(e);
            } finally {
                final boolean canceled = iMonitor != null && iMonitor.isCanceled();
                // A canceled pass reports null instead of a possibly partial AST.
                iEditor.reconciled(canceled ? null : ast, forced, iMonitor);
            }
        }
    }

    /**
     * Null outside an editor; each editor-bound part checks it or passes it on.
     */
    private final PrologEditor iEditor;
    /**
     * May be null; handed to every damager-repairer.
     */
    private final ISharedTextColors iColorManager;

    /**
     * @param editor the editor, or null for a viewer outside an editor
     * @param preferenceStore the store of the viewer's settings
     * @param colorManager the shared colors, or null
     */
    public PrologSourceViewerConfiguration(PrologEditor editor, IPreferenceStore preferenceStore,
                                           ISharedTextColors colorManager) {
        super(preferenceStore);
        iEditor = editor;
        iColorManager = colorManager;
    }

    public PrologEditor getEditor() {
        return iEditor;
    }

    private PrologLoadUnitModel getModel(IDocument document) {
        // With editor models enabled and an editor present, its cached model is used; otherwise
        // the manager looks up a cached model for the document.
        if (PrologEditor.useEditorModels() && iEditor != null) {
            return iEditor.getCachedModel();
        }
        return PrologLoadUnitModelManager.tryGetCachedModel(document);
    }

    @Override
    public String getConfiguredDocumentPartitioning(ISourceViewer sourceViewer) {
        return PARTITIONING;
    }

    @Override
    public String[] getConfiguredContentTypes(ISourceViewer sourceViewer) {
        return PrologPartitionScanner.getContentTypes();
    }

    @Override
    public IPresentationReconciler getPresentationReconciler(ISourceViewer sourceViewer) {
        final PresentationReconciler reconciler = new PresentationReconciler();
        reconciler.setDocumentPartitioning(getConfiguredDocumentPartitioning(sourceViewer));
        // Each content type gets a fresh instance that serves as both damager and repairer for
        // that type.
        for (String contentType : getConfiguredContentTypes(sourceViewer)) {
            final PrologDamagerRepairer damagerRepairer = new PrologDamagerRepairer(iColorManager, fPreferenceStore);
            reconciler.setDamager(damagerRepairer, contentType);
            reconciler.setRepairer(damagerRepairer, contentType);
        }
        return reconciler;
    }

    @Override
    public IAutoEditStrategy[] getAutoEditStrategies(ISourceViewer sourceViewer, String contentType) {
        // Without an editor the base class strategies are kept, since the Prolog strategy is built
        // with an editor.
        if (iEditor == null) {
            return super.getAutoEditStrategies(sourceViewer, contentType);
        }
        return new IAutoEditStrategy[] { new PrologAutoEditStrategy(sourceViewer, iEditor) };
    }

    @Override
    public ITextDoubleClickStrategy getDoubleClickStrategy(ISourceViewer sourceViewer, String contentType) {
        // Built even when iEditor is null, so viewers outside an editor pass a null editor.
        return new PrologDoubleClickStrategy(iEditor);
    }

    /**
     * The processor of content assist, in every partition.
     */
    protected PrologCompletionProcessor getCompletionProcessor() {
        return new PrologCompletionProcessor();
    }

    @Override
    public IContentAssistant getContentAssistant(ISourceViewer sourceViewer) {
        final ContentAssistant assistant = new ContentAssistant();
        assistant.setDocumentPartitioning(getConfiguredDocumentPartitioning(sourceViewer));
        // Obtained through the overridable getCompletionProcessor, and one instance serves every
        // content type, so completion also works in comments and quoted text.
        final PrologCompletionProcessor processor = getCompletionProcessor();
        for (String contentType : getConfiguredContentTypes(sourceViewer)) {
            assistant.setContentAssistProcessor(processor, contentType);
        }
        // The proposals' additional information is rendered by the shared HTML creator.
        assistant.setInformationControlCreator(HTML_INFORMATION_CONTROL_CREATOR);
        return assistant;
    }

    @Override
    public IQuickAssistAssistant getQuickAssistAssistant(ISourceViewer sourceViewer) {
        final QuickAssistAssistant assistant = new QuickAssistAssistant();
        // Same HTML creator as content assist, so fix proposals show their information the same
        // way.
        assistant.setQuickAssistProcessor(new PrologQuickAssistProcessor());
        assistant.setInformationControlCreator(HTML_INFORMATION_CONTROL_CREATOR);
        return assistant;
    }

    /**
     * The hovers of the editor are HTML.
     */
    @Override
    public IInformationControlCreator getInformationControlCreator(ISourceViewer sourceViewer) {
        if (iEditor == null) {
            return super.getInformationControlCreator(sourceViewer);
        }
        return parent -> new DefaultInformationControl(parent, false);
    }

    @Override
    public ITextHover getTextHover(ISourceViewer sourceViewer, String contentType) {
        // Built for every content type, also with a null editor.
        return new PredicateReferenceTextHover(iEditor);
    }

    @Override
    protected Map<String, IAdaptable> getHyperlinkDetectorTargets(ISourceViewer sourceViewer) {
        final Map<String, IAdaptable> targets = super.getHyperlinkDetectorTargets(sourceViewer);
        // Hyperlink detectors registered for HYPERLINK_TARGET get the editor as their context, or
        // null outside an editor.
        targets.put(HYPERLINK_TARGET, iEditor);
        return targets;
    }

    @Override
    public IReconciler getReconciler(ISourceViewer sourceViewer) {
        // Outside an editor there is no working copy to reconcile, so no reconciler is installed.
        if (iEditor == null) {
            return null;
        }
        // false makes the reconciler non-incremental, so each pass covers the whole document.
        final MonoReconciler reconciler = new MonoReconciler(new PrologReconcilingStrategy(iEditor), false);
        // Each pass waits for 500 ms without edits.
        reconciler.setDelay(RECONCILER_DELAY);
        return reconciler;
    }
}
