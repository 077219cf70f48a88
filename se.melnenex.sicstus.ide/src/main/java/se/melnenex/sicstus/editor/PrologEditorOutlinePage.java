/*
 * Shows a load unit's predicates and clauses in the outline tree. A filter can hide predicates
 * that are not exported, not declared public and not in the user module, and a comparator can sort
 * the tree. Both switches are booleans in the plugin preference store. Toolbar toggles and
 * preference changes lead to refreshThreadSafely, which queues a tree refresh on the display
 * thread. setSort needs the tree viewer, so it only works once createControl has run. Delayed
 * selections from the tree are re-sent to listeners registered on this page.
 */
package se.melnenex.sicstus.editor;

import java.util.Comparator;

import org.eclipse.core.runtime.ListenerList;
import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerComparator;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.progress.PendingUpdateAdapter;
import org.eclipse.ui.views.contentoutline.ContentOutlinePage;

import se.melnenex.sicstus.core.IPrologLoadUnitHandle;
import se.melnenex.sicstus.core.model.PrologModelClause;
import se.melnenex.sicstus.core.model.PrologModelElement;
import se.melnenex.sicstus.core.model.PrologModelPredicate;
import se.melnenex.sicstus.ide.plugin.Plugin;
import se.melnenex.sicstus.scanner.Name;
import se.melnenex.sicstus.utils.Utils;

/**
 * A specific <code>IContentOutlinePage</code> for the PrologEditor. It is
 * added to the OutlineView when the editor is active and shows the
 * predicates and clauses of the edited load unit, optionally sorted and
 * with non-public predicates hidden.
 */
public class PrologEditorOutlinePage extends ContentOutlinePage 
{
    private static final boolean localSetting = false;

    /**
     * A predicate is visible, and so is an element inside a clause whose parent is a predicate.
     * When non-public filtering is on, that predicate must also be exported, declared public or in
     * the user module.
     */
    private class PrologOutlineFilter extends ViewerFilter 
    {
        private static final boolean HIDE_PROLOG_ELEMENTS_BY_DEFAULT = true;
        private static final boolean HIDE_UNKNOWN_ELEMENTS_BY_DEFAULT = true;

        public PrologOutlineFilter() 
        {
        }

        @Override
        public boolean select (Viewer viewer, Object parentElement, Object element) 
        {
            if (element instanceof PrologModelElement) 
            {
                PrologModelElement node = (PrologModelElement) element;
                // For a node that is not itself a predicate, the owning predicate is found through
                // the parent of its enclosing clause.
                PrologModelClause clause = node.getParentClause();
                PrologModelPredicate predicate = null;
                if (node instanceof PrologModelPredicate) 
                {
                    predicate = (PrologModelPredicate) node;
                } 
                else if (clause != null) 
                {
                    Object parent = clause.getParent();
                    if (parent instanceof PrologModelPredicate) 
                    {
                        predicate = (PrologModelPredicate) parent;
                    }
                }
                if (predicate != null) 
                {
                    // This reads the preference on every call, not the filterNonPublic field, so a
                    // change made anywhere applies at the next refresh.
                    if (isFilterNonPublic()) 
                    {
                        if (predicate.isExported() || predicate.isDeclaredPublic()
                            || Name.USER.equals(predicate.getModule())) 
                        {
                            return true;
                        } 
                        return false;
                    }

                    return true;
                }
                
                // A model element with no owning predicate is hidden.
                return false;
            } 
            else if (element instanceof PendingUpdateAdapter) 
            {
                // Placeholders shown while deferred children load stay visible.
                return true;
            }

            // Any other element type is hidden.
            assert Utils.tellme(); // didn't know about this case
            return false;
        }
    }
    
    /**
     * The comparator asks e1's sort key how it compares to e2, where -2 means no opinion. It then
     * asks e2's key about e1 and negates that answer, so res2 = 1 becomes -1. If neither key has
     * an opinion, it falls back to the default label order.
     */
    private class OutlineComparator extends ViewerComparator 
    {
		@Override
        public int compare (Viewer viewer, Object e1, Object e2) 
        {
			if (e1 instanceof PrologModelElement && e2 instanceof PrologModelElement) 
			{
				final boolean useSortKey = true;
				if (useSortKey) 
				{
					final int res1 = ((PrologModelElement) e1).getSortKey().compareTo(e2);
					if (res1 == -2) 
					{
						// no opinion
						final int res2 = ((PrologModelElement) e2).getSortKey().compareTo(e1);
						if (res2 == -2) 
						{
							// no opinion
							return super.compare(viewer, e1, e2);
						}
						return -res2;
					}
					if (res1 == 0 && e1 != e2) 
					{
						assert Utils.noop();
					}
					return res1;
				} 
				else 
				{
					final String name1 = ((PrologModelElement) e1).getLabel();
					final String name2 = ((PrologModelElement) e2).getLabel();
					final Comparator<? super String> comparator = getComparator();
					return comparator.compare(name1, name2);
				}
			}

			// Pairs that are not both model elements, such as placeholders, use the default viewer
			// ordering.
			return super.compare(viewer, e1, e2);
		}
	}
    
	/**
	 * These listeners get delayed selection events from the tree through firePostSelectionChanged.
	 */
	private final ListenerList<ISelectionChangedListener> iPostSelectionChangedListeners = new ListenerList<ISelectionChangedListener>();
	private final PrologEditor iPrologEditor;
	private IPrologLoadUnitHandle prologLoadUnitModelHandle;
	private IPropertyChangeListener propertyChangeListener;
	/**
	 * These cached values give the old value for change events in setFilter. The preferences
	 * themselves are read fresh by isFilterNonPublic and isSort.
	 */
	private boolean filterNonPublic = false;
    private boolean sort;
	private OutlineComparator comparator;
    
	/**
	 * The preference listener is registered here at once. dispose removes the same instance,
	 * because getPropertyChangeListener creates it only once.
	 */
	public PrologEditorOutlinePage(PrologEditor prologEditor) 
	{
		this.iPrologEditor = prologEditor;
        Plugin.getDefault().getPreferenceStore()
            .addPropertyChangeListener(getPropertyChangeListener());
        this.filterNonPublic = getFilterPreference("P_EDITOR_FILTER_NON_PUBLIC");
        this.sort = getFilterPreference("P_EDITOR_OUTLINE_SORT");
    }
	
	public void addPostSelectionChangedListener(ISelectionChangedListener listener) 
	{
		iPostSelectionChangedListeners.add(listener);
	}
	
    /**
     * IDENTITY mode compares listeners with ==, so two distinct listeners that are equal can both
     * be registered.
     */
    private ListenerList<IPropertyChangeListener> iPropertyChangeListeners = new ListenerList<IPropertyChangeListener>(ListenerList.IDENTITY);
    public void addPropertyChangeListener(IPropertyChangeListener listener) 
    {
        iPropertyChangeListeners.add(listener);
    }
    
    public void removePropertyChangeListener(IPropertyChangeListener listener) 
    {
        iPropertyChangeListeners.remove(listener);
    }

    /**
     * This notifies the page's own listeners, not the preference store's.
     */
    private void firePropertyChangeEvent (PropertyChangeEvent event) 
    {
        for (IPropertyChangeListener listener : iPropertyChangeListeners) 
        {
            listener.propertyChange(event);
        }
    }

    public void createControl(Composite parent)
    {
        super.createControl(parent);
        
        TreeViewer viewer= getTreeViewer();
        
        viewer.setContentProvider(new PrologModelOutlineContentProvider(viewer));

        // Applies the stored sort preference. The field already holds that value from the
        // constructor, so setFilter fires no change event here.
        setSort(isSort());
            
        viewer.setLabelProvider(new PrologModelLabelProvider());
        viewer.addFilter(new PrologOutlineFilter());
        
        // Applies any handle passed to setInput before the viewer existed, or the editor when
        // editor models are in use.
        setInput(prologLoadUnitModelHandle);
        
        IToolBarManager tbm = getSite().getActionBars().getToolBarManager();
        
        // Each toggle is built with this page and the preference key it flips.
        tbm.add(new ToggleSortPrologOutlineAction(this, "P_EDITOR_OUTLINE_SORT"));
        tbm.add(new ToggleHideNonExportedPrologOutlineAction(this, "P_EDITOR_FILTER_NON_PUBLIC"));
        
        // The tree's delayed selection events are forwarded with this page as their source.
        viewer.addPostSelectionChangedListener(new ISelectionChangedListener() 
        {
            public void selectionChanged(SelectionChangedEvent event) 
            {
                firePostSelectionChanged(event.getSelection());
            }
        });
    }
	
    public void dispose() {
        if (prologLoadUnitModelHandle != null) {
            prologLoadUnitModelHandle = null;
        }
        Plugin.getDefault().getPreferenceStore()
        .removePropertyChangeListener(getPropertyChangeListener());
        super.dispose();
    }

    /**
     * Listeners see the page, not the tree viewer, as the event source.
     */
    private void firePostSelectionChanged(final ISelection selection) 
	{
		final SelectionChangedEvent event = new SelectionChangedEvent(this, selection);
		for (ISelectionChangedListener listener : iPostSelectionChangedListeners) 
		{
			listener.selectionChanged(event);
		}
	}
    
    protected boolean getFilterPreference(String name) 
    {
        return Plugin.getDefault().getPreferenceStore().getBoolean(name);
    }
    
    /**
     * A single instance is created lazily and reused, so the remove in dispose matches the add in
     * the constructor.
     */
    private IPropertyChangeListener getPropertyChangeListener() 
    {
        if (propertyChangeListener == null) 
        {
            propertyChangeListener = new IPropertyChangeListener() 
            {
                public void propertyChange(PropertyChangeEvent event) 
                {
                    if (affectsOutline(event.getProperty())) 
                    {
                        // The refresh is queued for later, so a preference written from within
                        // this page does not refresh re-entrantly.
                        refreshThreadSafely(); // is in fact async exec
                                               // (no recursion)
                    }
                }
            };
        }
        return propertyChangeListener;
    }

    /**
     * Only the two keys that the outline toggles use cause a refresh; other preference changes are
     * ignored.
     */
    protected boolean affectsOutline(String property) 
    {
        if ("P_EDITOR_FILTER_NON_PUBLIC".equals(property)) 
        {
            return true;
        }

        if ("P_EDITOR_OUTLINE_SORT".equals(property)) 
        {
            return true;
        }
        
        return false;
    }

    protected boolean isFilterNonPublic() 
    {
        return getFilterPreference("P_EDITOR_FILTER_NON_PUBLIC");
    }
    
    public boolean isSort() 
    {
        return getFilterPreference("P_EDITOR_OUTLINE_SORT");
    }
    
    /**
     * This returns quietly when the control is missing, disposed or has no display. The queued
     * runnable checks again, because the page may be disposed before the runnable runs.
     */
    protected void refreshThreadSafely() 
    {
        final Control control = getControl();
        if (control == null) 
        {
            return;
        }
        if (control.isDisposed()) 
        {
            return;
        }
        final Display display = control.getDisplay();
        if (display == null) 
        {
            return;
        }
        display.asyncExec(new Runnable() 
        {
            public void run() 
            {
                if ((control == null) || control.isDisposed()) 
                {
                    return;
                }
                getTreeViewer().refresh();
            }
        });
    }

	public void removePostSelectionChangedListener(ISelectionChangedListener listener)
	{
		iPostSelectionChangedListeners.remove(listener);
	}

	/**
	 * The selection is changed only when the element is not already selected, which avoids
	 * repeated reveals and selection events. A null element clears the selection, and passing true
	 * reveals the new selection.
	 */
	public void select(PrologModelElement element) 
    {
	    assert Utils.invariant(Display.getCurrent() != null) : "Must only be called from display thread";
        if (getTreeViewer() != null) 
    	{
    		ISelection s = getTreeViewer().getSelection();
    		if (s instanceof IStructuredSelection) 
    		{
    			final IStructuredSelection ss = (IStructuredSelection) s;
                if (!ss.toList().contains(element)) 
                {
    				s = element == null ? StructuredSelection.EMPTY : new StructuredSelection(element);
    				getTreeViewer().setSelection(s,true);
    			}
    		}
    	}
    }
    
    /**
     * This writes the preference even when the value did not change. It fires the page's event
     * only on a real change, and it always queues a refresh. The store's own listener may queue a
     * second one.
     */
    private void setFilter(String property, boolean oldValue, boolean newValue) 
    {
        if (property != null) 
        {
            Plugin.getDefault().getPreferenceStore().setValue(property, newValue);
            if (oldValue != newValue) 
            {
                firePropertyChangeEvent(property, oldValue, newValue);
            }
        }
        refreshThreadSafely();
    }
	
    private void firePropertyChangeEvent (String property, boolean oldValue,
            boolean newValue) 
    {
        firePropertyChangeEvent(new PropertyChangeEvent(this, property, Boolean.valueOf(oldValue), Boolean.valueOf(newValue)));
    }

    /**
     * The field is updated before setFilter, so oldValue is the value held before this call.
     */
    protected void setFilterNonPublic(boolean newValue) 
    {
        boolean oldValue = filterNonPublic ;
        filterNonPublic = newValue ;
        setFilter("P_EDITOR_FILTER_NON_PUBLIC", oldValue, newValue);
    }

    /**
     * With editor models, the editor itself becomes the input and the handle is cleared. Otherwise
     * the handle is stored and sent to the viewer only when it is non-null, so a null handle
     * leaves the previous input shown. Before createControl, setViewerInput finds no viewer, and
     * createControl applies the stored handle later.
     */
    public void setInput(final IPrologLoadUnitHandle unit) 
    {
        boolean foo = PrologEditor.useEditorModels();
        if (foo) 
        {
            // use the editor itself as input
            this.prologLoadUnitModelHandle = null; 
            setViewerInput( iPrologEditor );
            return;
        }
        this.prologLoadUnitModelHandle = unit;
        if (this.prologLoadUnitModelHandle != null) 
        {
        	setViewerInput( this.prologLoadUnitModelHandle );
        }
    }

    /**
     * One comparator is created and reused. A false value removes the comparator, so the tree
     * shows the order the content provider gives.
     */
    protected void setSort(boolean newValue) 
    {
        assert Utils.invariant(Display.getCurrent() != null) : "Must only be called from display thread";
        boolean oldValue = sort;
        sort = newValue;
        if (newValue) 
        {
            if (comparator == null) 
            {
                comparator = new OutlineComparator();
            }
            getTreeViewer().setComparator(comparator);
        } 
        else 
        {
            getTreeViewer().setComparator(null);
        }
        
        setFilter("P_EDITOR_OUTLINE_SORT", oldValue, newValue);
    }
    
    /**
     * Does nothing when the tree viewer does not exist yet.
     */
    private void setViewerInput(Object newInput)
    {
        assert Utils.invariant(Display.getCurrent() != null) : "Must only be called from display thread";
        final TreeViewer tree = getTreeViewer();
        if (tree != null)
        {
            tree.setInput(newInput);
        }
    }
}
