/*
 * Shows profiling results from a data provider in a filtered, sorted table. createPartControl puts
 * a filter text box and a determinacy spinner above the table, wires them to filter objects that
 * live as long as the view, and installs the provider, falling back to the plugin's own. Each
 * filter change is applied by refreshing the viewer, after which the status is rebuilt from
 * getItemCounts. Double-clicking a row opens the load unit of the row's predicate in an editor.
 */
package se.melnenex.sicstus.ui.profile;

import org.eclipse.jface.layout.TableColumnLayout;
import org.eclipse.jface.viewers.ColumnViewerToolTipSupport;
import org.eclipse.jface.viewers.ColumnWeightData;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.window.ToolTip;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Spinner;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.Text;

import se.melnenex.sicstus.core.IPrologLoadUnitHandle;
import se.melnenex.sicstus.core.coverage.IProfileProvider;
import se.melnenex.sicstus.core.coverage.ProfileData;
import se.melnenex.sicstus.core.coverage.ProfileItem;
import se.melnenex.sicstus.core.model.PrologModelPredicate;
import se.melnenex.sicstus.editor.PrologEditor;
import se.melnenex.sicstus.ide.plugin.Plugin;
import se.melnenex.sicstus.ui.profile.filter.CombinedFilter;
import se.melnenex.sicstus.ui.profile.filter.ProfileDetFilter;
import se.melnenex.sicstus.ui.profile.filter.ProfileFilter;
import se.melnenex.sicstus.ui.profile.filter.ProfileScopeFilter;
import se.melnenex.sicstus.ui.profile.providers.ProfileLabelProvider;
import se.melnenex.sicstus.ui.profile.sorter.ColumnSorter;
import se.melnenex.sicstus.ui.profile.sorter.ProfileSorter;
import se.melnenex.sicstus.utils.Utils;

/**
 * Profile view: one row per profiled predicate of the provider's ProfileData, with the columns
 * that ProfileLabelProvider and ProfileSorter know (predicate, calls, choice points,
 * instructions). Rows pass the text filter on the predicate column, the scope filter (internal
 * predicates, "my code only") and the determinacy filter.
 */
public class ProfileView extends AbstractDataListenerView<IProfileProvider, ProfileData> {

    public static final String ID = "se.melnenex.sicstus.ui.profile.view";

    /**
     * Column indices in display order; they must match the order of titles, bounds, weights and
     * alignments in createTableViewer, and PREDREF_COLUMN picks the shared label provider.
     */
    public static final int PREDREF_COLUMN = 0;
    public static final int CALLS_COLUMN = 1;
    public static final int CHOICE_POINTS_COLUMN = 2;
    public static final int INSTRUCTIONS_COLUMN = 3;

    /**
     * Passed to both the scope filter and the determinacy filter so both treat internal predicates
     * the same way.
     */
    private static final boolean HIDE_INTERNALS = true;

    /**
     * Shared: it labels the predicate column and is also handed to the text filter together with
     * PREDREF_COLUMN.
     */
    private final ProfileLabelProvider iPredRefLabelProvider = new ProfileLabelProvider(PREDREF_COLUMN);
    private final ProfileFilter iTextFilter = new ProfileFilter(iPredRefLabelProvider, new int[] { PREDREF_COLUMN });
    private final ProfileScopeFilter iScopeFilter = new ProfileScopeFilter(HIDE_INTERNALS, false);
    private final ProfileDetFilter iDetFilter = new ProfileDetFilter();
    /**
     * The single filter installed on the viewer; the three parts are changed in place and take
     * effect on the next refresh.
     */
    private final CombinedFilter iFilter = new CombinedFilter(iTextFilter, iScopeFilter, iDetFilter);

    /**
     * Holds the last value given to setMyCodeOnly; it starts false, like the false passed to the
     * scope filter.
     */
    private boolean iMyCodeOnly = false;
    /**
     * Null until createPartControl runs, which is why setMyCodeOnly, getItemCounts and setFocus
     * check it.
     */
    private TableViewer iViewer;

    @Override
    public void createPartControl(Composite parent) {
        // Set before any widget exists, so the first refresh already applies it.
        iDetFilter.setFilterInternal(HIDE_INTERNALS);

        // Four grid columns: two label and control pairs on the first row, then the table spanning
        // all four below.
        parent.setLayout(new GridLayout(4, false));
        new Label(parent, SWT.NONE).setText("Filter: ");
        final Text filterText = new Text(parent, SWT.SEARCH | SWT.BORDER);
        filterText.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        new Label(parent, SWT.NONE).setText("Determinacy filter: ");
        final Spinner detLevel = new Spinner(parent, SWT.BORDER);
        // The spinner starts at the filter's current level and runs from 0 to getFilterSteps() - 1
        // in steps of 1; with 4 steps it allows 0 to 3.
        detLevel.setValues(iDetFilter.getFilter(), 0, iDetFilter.getFilterSteps() - 1, 0, 1, 1);

        final Composite tableParent = new Composite(parent, SWT.NONE);
        final GridData gridData = new GridData(GridData.FILL_BOTH);
        gridData.horizontalSpan = 4;
        tableParent.setLayoutData(gridData);

        iViewer = createTableViewer(tableParent);

        // Each released key re-reads the whole text and refilters the table.
        filterText.addKeyListener(new KeyAdapter() {
            @Override
            public void keyReleased(KeyEvent ke) {
                iTextFilter.setFilter(filterText.getText());
                refreshViewer(iViewer);
            }
        });
        detLevel.addSelectionListener(SelectionListener.widgetSelectedAdapter((e) -> {
            iDetFilter.setFilter(detLevel.getSelection());
            refreshViewer(iViewer);
        }));

        getSite().setSelectionProvider(iViewer);

        // The plugin-wide provider is used only when no provider was set before the control was
        // created.
        if (getProvider() == null) {
            setInputProvider(Plugin.getDefault().getProfileProvider());
        }
        // Scheduled once at creation, then recomputed after every viewer refresh.
        scheduleStatusUpdate();
        addViewerRefreshListener((viewer) -> {
            updateStatus();
        });
    }

    private TableViewer createTableViewer(Composite parent) {
        final TableViewer viewer = new TableViewer(parent, SWT.MULTI | SWT.BORDER | SWT.FULL_SELECTION | SWT.H_SCROLL | SWT.V_SCROLL);
        ColumnViewerToolTipSupport.enableFor(viewer, ToolTip.NO_RECREATE);

        final ColumnSorter columnSorter = new ProfileSorter();
        // One sorter instance serves the viewer and every column header listener, so a header
        // click changes the order in place.
        viewer.setComparator(columnSorter);

        // Parallel arrays indexed by column; bounds are minimum pixel widths and weights share out
        // extra space, so the predicate column gets 50 of 80 weight units.
        final String[] titles = { "Predicate", "Calls", "Choice points", "Instructions" };
        final int[] bounds = { 300, 90, 90, 90 };
        final int[] weights = { 50, 10, 10, 10 };
        final int[] alignments = { SWT.LEFT, SWT.RIGHT, SWT.RIGHT, SWT.RIGHT };

        final TableColumnLayout layout = new TableColumnLayout();
        // TableColumnLayout has to be the layout of the table's own parent, which is why the table
        // gets a composite of its own.
        parent.setLayout(layout);
        for (int columnIndex = 0; columnIndex < titles.length; columnIndex++) {
            final TableViewerColumn viewerColumn = new TableViewerColumn(viewer, alignments[columnIndex]);
            viewerColumn.setLabelProvider(columnIndex == PREDREF_COLUMN ? iPredRefLabelProvider : new ProfileLabelProvider(columnIndex));
            final TableColumn column = viewerColumn.getColumn();
            layout.setColumnData(column, new ColumnWeightData(weights[columnIndex], bounds[columnIndex], true));
            column.setText(titles[columnIndex]);
            column.setResizable(true);
            column.setMoveable(true);
            column.addSelectionListener(new SortedColumnAdapter(viewerColumn, columnIndex, columnSorter));
        }
        iPredRefLabelProvider.setFilter(iTextFilter);
        viewer.addFilter(iFilter);

        final Table table = viewer.getTable();
        // The header arrow starts on the sorter's default column, pointing down when that column's
        // default is descending.
        final int defaultColumnIndex = columnSorter.getColumnDefault();
        table.setSortDirection(columnSorter.getDescendingDefault(defaultColumnIndex) ? SWT.DOWN : SWT.UP);
        table.setSortColumn(table.getColumn(defaultColumnIndex));
        table.setHeaderVisible(true);
        table.setLinesVisible(true);

        // Any input other than ProfileData, null included, gives an empty table.
        viewer.setContentProvider((IStructuredContentProvider) (input) -> (input instanceof ProfileData
                ? ((ProfileData) input).getItems()
                : new Object[0]));

        viewer.addDoubleClickListener((event) -> {
            final Object element = ((IStructuredSelection) event.getSelection()).getFirstElement();
            // A row may be a ProfileItem or a CountedCall; a CountedCall is reduced to the item it
            // holds, and anything else opens nothing.
            final ProfileItem item = (element instanceof ProfileItem.CountedCall
                    ? ((ProfileItem.CountedCall) element).getItem()
                    : (element instanceof ProfileItem ? (ProfileItem) element : null));
            final PrologModelPredicate predicate = (item != null ? item.getPredicate() : null);
            if (predicate != null) {
                // The editor opens on the load unit of the predicate's root model; without a unit
                // the double click does nothing.
                final IPrologLoadUnitHandle unit = predicate.getModel().getRootModel().getUnit();
                if (unit != null) {
                    PrologEditor.openUnitInEditor(unit, false);
                }
            }
        });
        return viewer;
    }

    public boolean isMyCodeOnly() {
        return iMyCodeOnly;
    }

    /**
     * Shows only the user's own code (see ProfileData.isNotMyCode) when value is true.
     */
    public void setMyCodeOnly(boolean value, boolean refresh) {
        // Must run on the UI thread, since it may refresh the viewer.
        assert Utils.invariant(Display.getCurrent() != null);
        iMyCodeOnly = value;
        iDetFilter.setMyCodeOnly(value);
        // The determinacy filter is always updated, but a refresh happens only when the scope
        // filter returns true, a refresh is asked for and the viewer exists.
        if (iScopeFilter.setMyCodeOnly(value) && refresh && iViewer != null) {
            refreshViewer(iViewer);
        }
    }

    @Override
    protected Viewer[] getProviderViewers() {
        return new Viewer[] { iViewer };
    }

    /**
     * A different provider is installed plugin-wide first, as CoverageView does, so that the view
     * and the plugin show the same source.
     */
    @Override
    protected void refreshModelInternal(IProfileProvider provider) {
        // The provider is read back from the plugin after being set, so the view refreshes with
        // what the plugin holds.
        if (provider != getProvider()) {
            Plugin.getDefault().setProfileProvider(provider);
            super.refreshModelInternal(Plugin.getDefault().getProfileProvider());
        } else {
            super.refreshModelInternal(provider);
        }
    }

    @Override
    protected int[] getItemCounts() {
        final Object input = (iViewer != null ? iViewer.getInput() : null);
        if (input instanceof ProfileData) {
            // Gives the total item count and the count shown after filtering; 120 profiled
            // predicates with 15 passing the filters give {120, 15}. Null when the input is not
            // yet ProfileData.
            return new int[] { ((ProfileData) input).getItems().length, iViewer.getTable().getItemCount() };
        }
        return null;
    }

    @Override
    public void setFocus() {
        if (iViewer != null) {
            iViewer.getControl().setFocus();
        }
    }
}
