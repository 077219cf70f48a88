package se.melnenex.sicstus.editor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.preference.PreferenceConverter;
import org.eclipse.jface.text.TextAttribute;
import org.eclipse.jface.text.source.ISharedTextColors;
import org.eclipse.jface.text.source.SourceViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;

import se.melnenex.sicstus.core.LoadUnitAST;
import se.melnenex.sicstus.preferences.Preferences;

/**
 * Computes the semantic highlighting positions of a reconciled load unit and hands the changes
 * to the {@link SemanticHighlightingPresenter}. Register it as the editor's
 * {@link IPrologReconcilingListener}; {@link #reconciled(LoadUnitAST, boolean, IProgressMonitor)}
 * walks the AST with a {@link PositionCollector}, which reports each position through
 * {@link #addPosition(int, int, HighlightingStyle)}.
 */
public class SemanticHighlightingReconciler implements IPrologReconcilingListener {

    private SourceViewer fSourceViewer;
    private SemanticHighlightingPresenter fPresenter;
    private SemanticHighlighting[] fSemanticHighlightings;
    private HighlightingStyle[] fHighlightings;

    /** Highlightings and their styles for the running reconcile, read by SemanticCSTVisitor. */
    SemanticHighlighting[] jobSemanticHighlightings;
    HighlightingStyle[] jobHighlightingStyles;
    /** The presenter of the running reconcile. */
    private SemanticHighlightingPresenter fJobPresenter;

    /** Positions found by the running reconcile that are not shown yet. */
    private final List<HighlightedPosition> fAddedPositions = new ArrayList<>();
    /** Shown positions not (yet) found again by the running reconcile, by offset. */
    private final Map<Integer, List<HighlightedPosition>> fRemovedPositions = new HashMap<>();

    private final Object fReconcileLock = new Object();

    /**
     * @param sourceViewer the viewer the presenter is installed on (its display runs the updates)
     * @param presenter an installed presenter
     * @param semanticHighlightings in priority order, see SemanticHighlightings.getSemanticHighlightings
     * @param highlightings the style of each semantic highlighting, same order
     */
    public void install(SourceViewer sourceViewer, SemanticHighlightingPresenter presenter,
                        SemanticHighlighting[] semanticHighlightings, HighlightingStyle[] highlightings) {
        assert semanticHighlightings.length == highlightings.length;
        fSourceViewer = sourceViewer;
        fPresenter = presenter;
        fSemanticHighlightings = semanticHighlightings;
        fHighlightings = highlightings;
    }

    public void uninstall() {
        fPresenter = null;
        fSourceViewer = null;
        fSemanticHighlightings = null;
        fHighlightings = null;
    }

    @Override
    public void aboutToBeReconciled() {
        final SemanticHighlightingPresenter presenter = fPresenter;
        if (presenter != null) {
            presenter.setCanceled(false);
        }
    }

    @Override
    public void reconciled(LoadUnitAST ast, boolean forced, IProgressMonitor progressMonitor) {
        final SemanticHighlightingPresenter presenter = fPresenter;
        final SourceViewer viewer = fSourceViewer;
        if (ast == null || presenter == null || viewer == null) {
            return;
        }
        final Runnable update;
        synchronized (fReconcileLock) {
            final List<HighlightedPosition> removed;
            try {
                collectPositions(ast, presenter, progressMonitor);
                if ((progressMonitor != null && progressMonitor.isCanceled()) || presenter.isCanceled()) {
                    return;
                }
                removed = new ArrayList<>();
                for (List<HighlightedPosition> l : fRemovedPositions.values()) {
                    removed.addAll(l);
                }
                update = presenter.createUpdatePresentationRunnable(new ArrayList<>(fAddedPositions), removed);
            } finally {
                fAddedPositions.clear();
                fRemovedPositions.clear();
                jobSemanticHighlightings = null;
                jobHighlightingStyles = null;
                fJobPresenter = null;
            }
        }
        final Control control = viewer.getTextWidget();
        if (control == null || control.isDisposed()) {
            return;
        }
        final Display display = control.getDisplay();
        if (display.getThread() == Thread.currentThread()) {
            update.run();
        } else {
            display.asyncExec(update);
        }
    }

    /**
     * Walks ast and leaves in fAddedPositions the positions not shown yet and in
     * fRemovedPositions the shown ones that are no longer found.
     */
    private void collectPositions(LoadUnitAST ast, SemanticHighlightingPresenter presenter, IProgressMonitor progressMonitor) {
        jobSemanticHighlightings = fSemanticHighlightings;
        jobHighlightingStyles = fHighlightings;
        fJobPresenter = presenter;
        fAddedPositions.clear();
        fRemovedPositions.clear();
        for (HighlightedPosition p : presenter.getPositions()) {
            fRemovedPositions.computeIfAbsent(p.getOffset(), k -> new ArrayList<>(1)).add(p);
        }
        ast.accept(new PositionCollector(this, ast, progressMonitor));
    }

    /**
     * Called by the visitor for each region to highlight. A position already shown with the same
     * range and style is kept.
     */
    void addPosition(int offset, int length, HighlightingStyle highlighting) {
        final List<HighlightedPosition> shown = fRemovedPositions.get(offset);
        if (shown != null) {
            for (int i = 0; i < shown.size(); i++) {
                if (shown.get(i).isEqual(offset, length, highlighting)) {
                    shown.remove(i);
                    if (shown.isEmpty()) {
                        fRemovedPositions.remove(offset);
                    }
                    return;
                }
            }
        }
        fAddedPositions.add(fJobPresenter.createHighlightedPosition(offset, length, highlighting));
    }

    /**
     * The style of semanticHighlighting as the preferences give it (see {@link Preferences} for
     * the keys). It is disabled when either its own or the global P_SYNTAX_ATTR_ENABLED
     * preference is off.
     *
     * @param colors gives the colors, or null to create them
     */
    public static HighlightingStyle createHighlightingStyle(IPreferenceStore store, SemanticHighlighting semanticHighlighting,
                                                            ISharedTextColors colors) {
        final String key = semanticHighlighting.getPreferenceKey();
        final Color foreground = color(store, Preferences.getForegroundKey(key), colors);
        final Color background = store.getBoolean(Preferences.getBackgroundEnabledKey(key))
            ? color(store, Preferences.getBackgroundKey(key), colors)
            : null;
        int style = SWT.NORMAL;
        if (store.getBoolean(Preferences.getBoldKey(key))) {
            style |= SWT.BOLD;
        }
        if (store.getBoolean(Preferences.getItalicKey(key))) {
            style |= SWT.ITALIC;
        }
        if (store.getBoolean(Preferences.getUnderlineKey(key))) {
            style |= TextAttribute.UNDERLINE;
        }
        if (store.getBoolean(Preferences.getStrikeThruKey(key))) {
            style |= TextAttribute.STRIKETHROUGH;
        }
        final boolean enabled = store.getBoolean(semanticHighlighting.getEnabledPreferenceKey())
            && store.getBoolean("P_SYNTAX_ATTR_ENABLED");
        return new HighlightingStyle(new TextAttribute(foreground, background, style), enabled);
    }

    /** The style of semanticHighlighting, with colors of its own. */
    public static HighlightingStyle createHighlightingStyle(IPreferenceStore store, SemanticHighlighting semanticHighlighting) {
        return createHighlightingStyle(store, semanticHighlighting, null);
    }

    /** The color stored under key, or null when none is set. */
    private static Color color(IPreferenceStore store, String key, ISharedTextColors colors) {
        if (!store.contains(key) || store.getString(key).isEmpty()) {
            return null;
        }
        final RGB rgb = PreferenceConverter.getColor(store, key);
        return colors != null ? colors.getColor(rgb) : new Color(rgb);
    }
}
