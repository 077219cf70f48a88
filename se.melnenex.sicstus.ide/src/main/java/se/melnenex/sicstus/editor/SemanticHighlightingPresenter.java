package se.melnenex.sicstus.editor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;

import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.BadPositionCategoryException;
import org.eclipse.jface.text.DocumentEvent;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IDocumentListener;
import org.eclipse.jface.text.IRegion;
import org.eclipse.jface.text.ITextInputListener;
import org.eclipse.jface.text.ITextPresentationListener;
import org.eclipse.jface.text.Position;
import org.eclipse.jface.text.TextPresentation;
import org.eclipse.jface.text.source.SourceViewer;
import org.eclipse.swt.custom.StyleRange;

import se.melnenex.sicstus.ide.plugin.PluginLog;
import se.melnenex.sicstus.utils.Utils;

/**
 * Shows the semantic highlighting positions in a source viewer. The positions are kept sorted and
 * non-overlapping, both in {@link #fPositions} and as document positions of this presenter's
 * category, where the {@link HighlightingPositionUpdater} moves them with each edit. Their styles
 * are merged into every text presentation the viewer creates.
 * <p>
 * Use: {@link #install(SourceViewer)}, then give this presenter to
 * {@link SemanticHighlightingReconciler#install}; {@link #uninstall()} when the editor goes.
 */
public class SemanticHighlightingPresenter implements ITextPresentationListener, ITextInputListener, IDocumentListener {

    /**
     * When true, the (costly) sortedness assertions of the position updater are not evaluated.
     * They are off: a term and its name (e.g. a clause head and its functor) may both be
     * highlighted, giving positions at the same range.
     */
    static final boolean NO_VERIFY_SORTING = true;

    private final HighlightingPositionUpdater fPositionUpdater = new HighlightingPositionUpdater(this, getPositionCategory());

    private SourceViewer fSourceViewer;

    /** Sorted by offset, not overlapping. Guarded by fPositionLock. */
    private List<HighlightedPosition> fPositions = new ArrayList<>();

    private final Object fPositionLock = new Object();

    /** Set when the document changes, so a presentation computed for the old text is dropped. */
    private volatile boolean fIsCanceled = false;

    public HighlightedPosition createHighlightedPosition(int offset, int length, HighlightingStyle highlighting) {
        return new HighlightedPosition(offset, length, highlighting, fPositionUpdater);
    }

    /**
     * Adds a position created while the document changes (by the position updater) to the
     * presenter and to the document.
     */
    public void addPositionFromUI(HighlightedPosition position) {
        synchronized (fPositionLock) {
            insertPosition(position);
        }
        final IDocument document = getDocument();
        if (document != null) {
            try {
                document.addPosition(getPositionCategory(), position);
            } catch (BadLocationException | BadPositionCategoryException e) {
                PluginLog.logError(e);
            }
        }
    }

    /** Inserts position into fPositions at its place by offset. */
    private void insertPosition(HighlightedPosition position) {
        int i = computeIndexAfterOffset(fPositions, position.getOffset());
        fPositions.add(i, position);
    }

    /** Index of the first position whose offset is greater than offset. */
    private static int computeIndexAfterOffset(List<? extends Position> positions, int offset) {
        int i = -1;
        int j = positions.size();
        while (j - i > 1) {
            int k = (i + j) >> 1;
            if (positions.get(k).getOffset() > offset) {
                j = k;
            } else {
                i = k;
            }
        }
        return j;
    }

    /** Index of the first position that ends after offset. */
    private static int computeIndexAtOffset(List<? extends Position> positions, int offset) {
        int i = -1;
        int j = positions.size();
        while (j - i > 1) {
            int k = (i + j) >> 1;
            Position p = positions.get(k);
            if (p.getOffset() + p.getLength() > offset) {
                j = k;
            } else {
                i = k;
            }
        }
        return j;
    }

    /**
     * True if each position starts at or after the end of the one before it.
     */
    public static boolean isSorted(List<? extends Position> positions) {
        int end = Integer.MIN_VALUE;
        for (Position p : positions) {
            if (p.getOffset() < end) {
                return false;
            }
            end = p.getOffset() + p.getLength();
        }
        return true;
    }

    /** A copy of the current positions, sorted by offset. */
    public List<HighlightedPosition> getPositions() {
        synchronized (fPositionLock) {
            return new ArrayList<>(fPositions);
        }
    }

    /**
     * Returns a runnable, to be run in the UI thread, that replaces removedPositions by
     * addedPositions and repaints what changed. It does nothing once the document has changed
     * since {@link #setCanceled(boolean) setCanceled(false)} was called before computing them.
     */
    public Runnable createUpdatePresentationRunnable(final List<HighlightedPosition> addedPositions,
                                                     final List<HighlightedPosition> removedPositions) {
        return () -> updatePresentation(addedPositions, removedPositions);
    }

    /**
     * Replaces removedPositions by addedPositions, in the presenter and in the document, and makes
     * the viewer repaint the region that changed. Must run in the UI thread.
     */
    public void updatePresentation(List<HighlightedPosition> addedPositions, List<HighlightedPosition> removedPositions) {
        final SourceViewer viewer = fSourceViewer;
        final IDocument document = getDocument();
        if (viewer == null || document == null || fIsCanceled) {
            return;
        }
        if (addedPositions.isEmpty() && removedPositions.isEmpty()) {
            return;
        }
        int minStart = Integer.MAX_VALUE;
        int maxEnd = Integer.MIN_VALUE;
        final String category = getPositionCategory();
        try {
            synchronized (fPositionLock) {
                final List<HighlightedPosition> oldPositions = fPositions;
                final List<HighlightedPosition> newPositions = new ArrayList<>(oldPositions.size() + addedPositions.size());
                final Set<HighlightedPosition> removed = Collections.newSetFromMap(new IdentityHashMap<>());
                removed.addAll(removedPositions);
                for (HighlightedPosition p : oldPositions) {
                    if (removed.contains(p)) {
                        document.removePosition(category, p);
                        minStart = Math.min(minStart, p.getOffset());
                        maxEnd = Math.max(maxEnd, p.getOffset() + p.getLength());
                    } else {
                        newPositions.add(p);
                    }
                }
                fPositions = newPositions;
                for (HighlightedPosition p : addedPositions) {
                    if (p.isDeleted() || p.getOffset() + p.getLength() > document.getLength()) {
                        continue;
                    }
                    insertPosition(p);
                    document.addPosition(category, p);
                    minStart = Math.min(minStart, p.getOffset());
                    maxEnd = Math.max(maxEnd, p.getOffset() + p.getLength());
                }
                assert Utils.invariant(NO_VERIFY_SORTING || isSorted(fPositions));
            }
        } catch (BadLocationException | BadPositionCategoryException e) {
            PluginLog.logError(e);
        }
        if (minStart <= maxEnd) {
            maxEnd = Math.min(maxEnd, document.getLength());
            viewer.invalidateTextPresentation(minStart, maxEnd - minStart);
        }
    }

    /**
     * Repaints the positions that use highlighting, after its style has changed.
     */
    public void highlightingStyleChanged(HighlightingStyle highlighting) {
        final SourceViewer viewer = fSourceViewer;
        if (viewer == null) {
            return;
        }
        for (HighlightedPosition p : getPositions()) {
            if (p.getHighlighting() == highlighting && !p.isDeleted()) {
                viewer.invalidateTextPresentation(p.getOffset(), p.getLength());
            }
        }
    }

    /** Cleared when a reconcile starts; set by any document change. */
    public void setCanceled(boolean isCanceled) {
        fIsCanceled = isCanceled;
    }

    public boolean isCanceled() {
        return fIsCanceled;
    }

    @Override
    public void applyTextPresentation(TextPresentation textPresentation) {
        final IRegion region = textPresentation.getExtent();
        final int regionEnd = region.getOffset() + region.getLength();
        synchronized (fPositionLock) {
            for (int i = computeIndexAtOffset(fPositions, region.getOffset()), n = fPositions.size(); i < n; i++) {
                final HighlightedPosition position = fPositions.get(i);
                if (position.getOffset() >= regionEnd) {
                    break;
                }
                if (position.isDeleted()) {
                    continue;
                }
                final StyleRange range = position.createStyleRange();
                if (range.length > 0) {
                    textPresentation.mergeStyleRange(range);
                }
            }
        }
    }

    /**
     * Starts presenting in sourceViewer. Its styles are merged into the presentations that the
     * viewer's presentation reconciler creates.
     */
    public void install(SourceViewer sourceViewer) {
        fSourceViewer = sourceViewer;
        fSourceViewer.addTextPresentationListener(this);
        fSourceViewer.addTextInputListener(this);
        manageDocument(fSourceViewer.getDocument());
    }

    public void uninstall() {
        fIsCanceled = true;
        if (fSourceViewer != null) {
            fSourceViewer.removeTextPresentationListener(this);
            fSourceViewer.removeTextInputListener(this);
            releaseDocument(fSourceViewer.getDocument());
            fSourceViewer = null;
        }
        resetState();
    }

    public boolean isInstalled() {
        return fSourceViewer != null;
    }

    private IDocument getDocument() {
        final SourceViewer viewer = fSourceViewer;
        return viewer != null ? viewer.getDocument() : null;
    }

    private void manageDocument(IDocument document) {
        if (document != null) {
            document.addPositionCategory(getPositionCategory());
            document.addPositionUpdater(fPositionUpdater);
            document.addDocumentListener(this);
        }
    }

    private void releaseDocument(IDocument document) {
        if (document != null) {
            document.removeDocumentListener(this);
            document.removePositionUpdater(fPositionUpdater);
            try {
                document.removePositionCategory(getPositionCategory());
            } catch (BadPositionCategoryException e) {
                // Already gone.
                assert Utils.noop();
            }
        }
    }

    private void resetState() {
        synchronized (fPositionLock) {
            fPositions.clear();
        }
    }

    @Override
    public void inputDocumentAboutToBeChanged(IDocument oldInput, IDocument newInput) {
        fIsCanceled = true;
        releaseDocument(oldInput);
        resetState();
    }

    @Override
    public void inputDocumentChanged(IDocument oldInput, IDocument newInput) {
        manageDocument(newInput);
    }

    @Override
    public void documentAboutToBeChanged(DocumentEvent event) {
        fIsCanceled = true;
    }

    @Override
    public void documentChanged(DocumentEvent event) {
        // The position updater has moved the positions.
    }

    /** Document position category of the positions of this presenter. */
    private String getPositionCategory() {
        return toString();
    }
}
