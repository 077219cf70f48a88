/*
 * Forwards only the focused viewer's selection out of several structured viewers. The constructor
 * attaches one shared focus listener and two shared selection listeners to each non-null viewer. A
 * focus change updates fViewerInFocus and re-announces that viewer's current selection, while
 * selection events from any other viewer are dropped. getSelection and setSelection go to the
 * focused viewer, giving an empty selection or doing nothing when none is set.
 */
package se.melnenex.sicstus.ui.utils;

import org.eclipse.core.runtime.ListenerList;
import org.eclipse.jface.viewers.IPostSelectionProvider;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.StructuredViewer;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.widgets.Control;

/**
 * One selection provider for a view with several viewers: it gives the selection of the viewer
 * that last had the focus, and tells its listeners when that selection changes or another viewer
 * gets the focus.
 */
public class SelectionProviderMediator implements IPostSelectionProvider {

    private final StructuredViewer[] fViewers;
    private StructuredViewer fViewerInFocus;
    private final ListenerList<ISelectionChangedListener> fSelectionChangedListeners = new ListenerList<>();
    /**
     * Normal and post-selection listeners are kept apart; a focus change notifies both with the
     * same event.
     */
    private final ListenerList<ISelectionChangedListener> fPostSelectionChangedListeners = new ListenerList<>();

    /**
     * @param viewers the viewers to mediate; null entries are ignored
     * @param viewerInFocus the viewer whose selection is given until another one gets the focus,
     *            or null
     */
    public SelectionProviderMediator(StructuredViewer[] viewers, StructuredViewer viewerInFocus) {
        fViewers = viewers;
        // May be null; getSelection is then empty until the first focus event on a mediated
        // viewer.
        fViewerInFocus = viewerInFocus;
        final FocusListener focusListener = new FocusListener() {
            @Override
            public void focusGained(FocusEvent e) {
                doFocusChanged((Control)e.widget);
            }

            @Override
            public void focusLost(FocusEvent e) {
                // The viewer keeps being the source until another one gets the focus.
            }
        };
        final ISelectionChangedListener selectionListener = this::doSelectionChanged;
        final ISelectionChangedListener postSelectionListener = this::doPostSelectionChanged;
        for (StructuredViewer viewer : viewers) {
            if (viewer == null) {
                continue;
            }
            viewer.addSelectionChangedListener(selectionListener);
            viewer.addPostSelectionChangedListener(postSelectionListener);
            viewer.getControl().addFocusListener(focusListener);
        }
    }

    /**
     * Finds the viewer by identity of its control; a control that belongs to none of them is
     * ignored.
     */
    private void doFocusChanged(Control control) {
        for (StructuredViewer viewer : fViewers) {
            if (viewer != null && viewer.getControl() == control) {
                // Regaining focus on the viewer that already has it fires nothing.
                if (viewer != fViewerInFocus) {
                    fViewerInFocus = viewer;
                    // The event names the mediator as source and carries the newly focused
                    // viewer's current selection.
                    final SelectionChangedEvent event = new SelectionChangedEvent(this, getSelection());
                    fireSelectionChanged(fSelectionChangedListeners, event);
                    fireSelectionChanged(fPostSelectionChangedListeners, event);
                }
                return;
            }
        }
    }

    private void doSelectionChanged(SelectionChangedEvent event) {
        // Events from viewers without focus are dropped, so listeners only see the focused
        // viewer's changes.
        if (event.getSelectionProvider() == fViewerInFocus) {
            fireSelectionChanged(fSelectionChangedListeners, new SelectionChangedEvent(this, event.getSelection()));
        }
    }

    private void doPostSelectionChanged(SelectionChangedEvent event) {
        if (event.getSelectionProvider() == fViewerInFocus) {
            fireSelectionChanged(fPostSelectionChangedListeners, new SelectionChangedEvent(this, event.getSelection()));
        }
    }

    /**
     * ListenerList iterates over a snapshot, so a listener may add or remove listeners while being
     * notified.
     */
    private static void fireSelectionChanged(ListenerList<ISelectionChangedListener> listeners, SelectionChangedEvent event) {
        for (ISelectionChangedListener listener : listeners) {
            listener.selectionChanged(event);
        }
    }

    @Override
    public void addSelectionChangedListener(ISelectionChangedListener listener) {
        fSelectionChangedListeners.add(listener);
    }

    @Override
    public void removeSelectionChangedListener(ISelectionChangedListener listener) {
        fSelectionChangedListeners.remove(listener);
    }

    @Override
    public void addPostSelectionChangedListener(ISelectionChangedListener listener) {
        fPostSelectionChangedListeners.add(listener);
    }

    @Override
    public void removePostSelectionChangedListener(ISelectionChangedListener listener) {
        fPostSelectionChangedListeners.remove(listener);
    }

    @Override
    public ISelection getSelection() {
        if (fViewerInFocus != null) {
            return fViewerInFocus.getSelection();
        }
        return StructuredSelection.EMPTY;
    }

    @Override
    public void setSelection(ISelection selection) {
        // Without a focused viewer the selection is discarded.
        if (fViewerInFocus != null) {
            fViewerInFocus.setSelection(selection);
        }
    }
}
