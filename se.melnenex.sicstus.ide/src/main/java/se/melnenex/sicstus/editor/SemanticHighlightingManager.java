/*
 * Connects semantic highlighting to an editor. install builds one style per highlighting from the
 * preference store, installs a presenter on the viewer and a reconciler that shares the same
 * highlighting and style arrays, then registers the reconciler with the editor. Preference events
 * pass through affectsTextPresentation and then rebuild the affected styles in place before the
 * presenter repaints their positions. uninstall undoes install; before install or after uninstall,
 * isInstalled is false and events are ignored.
 */
package se.melnenex.sicstus.editor;

import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.text.source.ISharedTextColors;
import org.eclipse.jface.text.source.ISourceViewer;
import org.eclipse.jface.text.source.SourceViewer;
import org.eclipse.jface.util.PropertyChangeEvent;

/**
 * Ties semantic highlighting to a PrologEditor: installs a SemanticHighlightingPresenter on the
 * editor's viewer and a SemanticHighlightingReconciler as the editor's reconciling listener, and
 * updates the highlighting styles when their preferences change.
 */
public class SemanticHighlightingManager {

    private PrologEditor fEditor;
    private SemanticHighlightingPresenter fPresenter;
    private SemanticHighlightingReconciler fReconciler;
    private SemanticHighlighting[] fSemanticHighlightings;
    private HighlightingStyle[] fHighlightings;
    private IPreferenceStore fPreferenceStore;

    /**
     * The color manager is not needed: the styles own their colors.
     */
    public void install(PrologEditor editor, ISourceViewer sourceViewer, ISharedTextColors colorManager,
                        IPreferenceStore preferenceStore) {
        // Only a SourceViewer can host the presenter, so any other viewer leaves the manager
        // uninstalled and later preference events do nothing.
        if (!(sourceViewer instanceof SourceViewer)) {
            return;
        }
        fEditor = editor;
        fPreferenceStore = preferenceStore;
        fSemanticHighlightings = SemanticHighlightings.getSemanticHighlightings();
        fHighlightings = new HighlightingStyle[fSemanticHighlightings.length];
        for (int i = 0; i < fSemanticHighlightings.length; i++) {
            // The overload without a color manager gives each style its own colors.
            fHighlightings[i] = SemanticHighlightingReconciler.createHighlightingStyle(preferenceStore, fSemanticHighlightings[i]);
        }
        fPresenter = new SemanticHighlightingPresenter();
        fPresenter.install((SourceViewer) sourceViewer);
        fReconciler = new SemanticHighlightingReconciler();
        // The reconciler receives these very arrays, so the in-place style updates in
        // handlePropertyChangeEvent reach it without reinstalling.
        fReconciler.install((SourceViewer) sourceViewer, fPresenter, fSemanticHighlightings, fHighlightings);
        // Registered last, so the first reconcile finds both presenter and reconciler installed.
        editor.addReconcileListener(fReconciler);
    }

    public void uninstall() {
        if (fReconciler != null) {
            if (fEditor != null) {
                // The listener is removed before the reconciler is uninstalled, so the editor
                // stops calling it first.
                fEditor.removeReconcileListener(fReconciler);
            }
            fReconciler.uninstall();
            fReconciler = null;
        }
        if (fPresenter != null) {
            fPresenter.uninstall();
            fPresenter = null;
        }
        fEditor = null;
        fSemanticHighlightings = null;
        fHighlightings = null;
    }

    private boolean isInstalled() {
        return fPresenter != null;
    }

    /**
     * Whether the property is one of the highlighting preferences (prefixed by a highlighting's
     * key), or the global enablement.
     */
    public boolean affectsTextPresentation(PropertyChangeEvent event) {
        if (!isInstalled()) {
            return false;
        }
        final String property = event.getProperty();
        // The global switch is folded into every style's enablement, so it affects all of them.
        if ("P_SYNTAX_ATTR_ENABLED".equals(property)) { //$NON-NLS-1$
            return true;
        }
        for (SemanticHighlighting highlighting : fSemanticHighlightings) {
            // Either a key starting with the highlighting's base key or exactly its enabled key
            // counts as a match.
            if (property.startsWith(highlighting.getPreferenceKey())
                    || property.equals(highlighting.getEnabledPreferenceKey())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Recomputes the styles whose preferences changed, and repaints their positions.
     */
    public void handlePropertyChangeEvent(PropertyChangeEvent event) {
        if (!affectsTextPresentation(event)) {
            return;
        }
        // A global change rebuilds every style; otherwise only the matching ones are rebuilt.
        final boolean all = "P_SYNTAX_ATTR_ENABLED".equals(event.getProperty()); //$NON-NLS-1$
        for (int i = 0; i < fSemanticHighlightings.length; i++) {
            final SemanticHighlighting highlighting = fSemanticHighlightings[i];
            if (all || event.getProperty().startsWith(highlighting.getPreferenceKey())
                    || event.getProperty().equals(highlighting.getEnabledPreferenceKey())) {
                final HighlightingStyle newStyle = SemanticHighlightingReconciler.createHighlightingStyle(fPreferenceStore, highlighting);
                // The existing style object is mutated rather than replaced, because positions
                // hold it and highlightingStyleChanged finds them by identity.
                fHighlightings[i].textAttribute = newStyle.getTextAttribute();
                fHighlightings[i].isEnabled = newStyle.isEnabled();
                fPresenter.highlightingStyleChanged(fHighlightings[i]);
            }
        }
    }
}
