/*
 * Shows coverage data in a view with two tabs, one table listing each covered clause (predicate,
 * hits, clause number, line, file) and one summarising predicate and clause hits per file. Each
 * tab has a filter text field whose key releases update that tab's filter and refresh its table,
 * and each table's first-column label provider is given the same filter instance. All label
 * providers share one label cache, which refreshModelInternal clears before every model refresh.
 * Header clicks go through SortedColumnAdapter to each table's sorter, and double-clicking a row
 * opens its source unit in the Prolog editor. getItemCounts reports, for the selected tab only,
 * how many elements the content provider yields and how many rows the table shows.
 */
package se.melnenex.sicstus.ui.profile;

import org.eclipse.jface.layout.TableColumnLayout;
import org.eclipse.jface.viewers.CellLabelProvider;
import org.eclipse.jface.viewers.ColumnPixelData;
import org.eclipse.jface.viewers.ColumnViewerToolTipSupport;
import org.eclipse.jface.viewers.ColumnWeightData;
import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.IContentProvider;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.StructuredViewer;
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
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.contexts.IContextService;

import se.melnenex.sicstus.core.IPrologLoadUnitHandle;
import se.melnenex.sicstus.core.PrologCore;
import se.melnenex.sicstus.core.coverage.CoverageData;
import se.melnenex.sicstus.core.coverage.CoverageItem;
import se.melnenex.sicstus.core.coverage.ICoverageProvider;
import se.melnenex.sicstus.editor.PrologEditor;
import se.melnenex.sicstus.ide.plugin.DebugTracer;
import se.melnenex.sicstus.ide.plugin.Plugin;
import se.melnenex.sicstus.scanner.IName;
import se.melnenex.sicstus.ui.profile.filter.CoverageFilter;
import se.melnenex.sicstus.ui.profile.filter.CoverageSummaryFilter;
import se.melnenex.sicstus.ui.profile.providers.CoverageContentProvider;
import se.melnenex.sicstus.ui.profile.providers.CoverageFileSummaryContentProvider;
import se.melnenex.sicstus.ui.profile.providers.CoverageFileSummaryItem;
import se.melnenex.sicstus.ui.profile.providers.CoverageFileSummaryLabelProvider;
import se.melnenex.sicstus.ui.profile.providers.CoverageLabelProvider;
import se.melnenex.sicstus.ui.profile.providers.CoverageViewLabelCache;
import se.melnenex.sicstus.ui.profile.sorter.ColumnSorter;
import se.melnenex.sicstus.ui.profile.sorter.CoverageRawDataSorter;
import se.melnenex.sicstus.ui.profile.sorter.SummarySorter;
import se.melnenex.sicstus.ui.utils.SelectionProviderMediator;
import se.melnenex.sicstus.utils.Utils;

public class CoverageView extends AbstractDataListenerView<ICoverageProvider,CoverageData>
{
    static DebugTracer DEBUG = new DebugTracer(false);

    public static final String ID = "se.melnenex.sicstus.ui.coverage.view";

    /**
     * Raw table column indices; they must follow the order of the titles, bounds and alignment
     * arrays in createRawDataColumns and match its switch cases.
     */
    public static final int RAW_PREDREF_COLUMN = 0;
    public static final int RAW_HITS_COLUMN = 1;
    public static final int RAW_CLAUSE_NO_COLUMN = 2;
    public static final int RAW_LINE_COLUMN = 3;
    public static final int RAW_UNIT_COLUMN = 4;

    /**
     * Summary table column indices; they must follow the array order in createSummaryColumns and
     * match its switch cases.
     */
    public static final int SUMMARY_UNIT_COLUMN = 0;
    public static final int SUMMARY_PREDICATES_COLUMN = 1;
    public static final int SUMMARY_PREDICATES_HITS_COLUMN = 2;
    public static final int SUMMARY_CLAUSES_COLUMN = 3;
    public static final int SUMMARY_CLAUSES_HITS_COLUMN = 4;
    public static final int SUMMARY_CLAUSES_HITS_PERCENT_COLUMN = 5;

    /**
     * Being true, createPartControl activates the coverage context and refreshModelInternal
     * registers a changed provider with the plugin.
     */
    private static final boolean ACTIVATE = true;
    private static final boolean FROM_SOURCE_PATH = true;


    // Create caches for label provider results
    private final CoverageViewLabelCache iLabelCache = new CoverageViewLabelCache(true);

    /**
     * The raw filter is built from this provider and the predicate column index, and
     * createRawDataControl hands the filter back to this provider, so both refer to each other.
     */
    private final CoverageLabelProvider iRawPredRefColumnLabelProvider = new CoverageLabelProvider(RAW_PREDREF_COLUMN, iLabelCache);
    /**
     * Used as the File column's label provider and as the key function of the raw table's sorter.
     */
    private CoverageLabelProvider iRawUnitColumnLabelProvider = new CoverageLabelProvider(RAW_UNIT_COLUMN, iLabelCache);
    private final CoverageFilter iRawDataTablefilter = new CoverageFilter(iRawPredRefColumnLabelProvider, new int[] { RAW_PREDREF_COLUMN });


    /**
     * Used as the File column's label provider, by the summary filter and as the key function of
     * the summary sorter.
     */
    private final CoverageFileSummaryLabelProvider iSummaryUnitLabelProvider = new CoverageFileSummaryLabelProvider(SUMMARY_UNIT_COLUMN, iLabelCache);
    private final CoverageSummaryFilter summaryTablefilter = new CoverageSummaryFilter(iSummaryUnitLabelProvider, new int[] { SUMMARY_UNIT_COLUMN });

    /**
     * getItemCounts uses its selected tab to decide which table's counts to report.
     */
    private TabFolder iTabFolder;

    private TabItem iRawDataViewerTab;
    private TableViewer rawDataViewer;
    private TabItem iSummaryViewerTab;
    private TableViewer summaryViewer;

    @Override
    public void createPartControl(Composite parent) {
        final IContextService contextService = getSite().getService(IContextService.class);
        if (ACTIVATE) {
            // Activates the coverage context through this view's site service.
            contextService.activateContext("se.melnenex.sicstus.editor.context.id.coverage");
        }

        iTabFolder = new TabFolder(parent, SWT.NONE);

        final TabItem tab1;
        final Composite rawDataParent;
        {
            tab1 = new TabItem(iTabFolder, SWT.NONE);
            final Composite tab1Parent = new Composite(iTabFolder, SWT.NONE);
            tab1.setControl(tab1Parent);
            tab1.setText("Predicates");
            rawDataParent = tab1Parent;
            iRawDataViewerTab = tab1;
        }

        final TabItem tab2;
        final Composite summaryParent;
        {
            tab2 = new TabItem(iTabFolder, SWT.NONE);
            final Composite tab2Parent = new Composite(iTabFolder, SWT.NONE);
            tab2.setControl(tab2Parent);
            tab2.setText("Files");
            summaryParent = tab2Parent;
            iSummaryViewerTab = tab2;
        }

        rawDataViewer = createRawDataControl(rawDataParent);
        if (summaryParent != null) {
            summaryViewer = createSummaryControl(summaryParent);
        }
        // The raw viewer comes first and is also passed as the mediator's initially active
        // selection provider.
        StructuredViewer[] viewers = new StructuredViewer[] { rawDataViewer, summaryViewer };
        final SelectionProviderMediator selectionProvider = new SelectionProviderMediator(viewers, viewers[0]);
        getSite().setSelectionProvider(selectionProvider);

        // The plugin's shared coverage provider is used only when no provider has been set on this
        // view yet.
        if (getProvider() == null) {
            setInputProvider(Plugin.getDefault().getCoverageProvider());
        }

        scheduleStatusUpdate();
        // The status depends on which tab is selected (see getItemCounts), so it is refreshed both
        // after viewer refreshes and when the tab changes.
        addViewerRefreshListener((adapter) -> {
            updateStatus();
        });

        iTabFolder.addSelectionListener(SelectionListener.widgetSelectedAdapter((e)-> {
            updateStatus();
        }));
    }

    /**
     * Uses a two-column grid: the "Filter:" label and text field share the first row, and the
     * table composite spans both columns below them.
     */
    private TableViewer createRawDataControl(Composite parent) {
        final GridLayout layout = new GridLayout(2,false);
        parent.setLayout(layout);
        final Label searchLabel = new Label(parent, SWT.NONE);
        searchLabel.setText("Filter: ");
        final Text filterText = new Text(parent, SWT.SEARCH | SWT.BORDER);

        GridData gridData = new GridData(GridData.FILL_HORIZONTAL);
        filterText.setLayoutData(gridData);
        // Allocate the composite first!
        // Binding the position of it to the south of filterText.
        final Composite tableParent = new Composite(parent, SWT.None);

        // The table lives in its own composite because createRawDataColumns replaces that
        // composite's layout with a TableColumnLayout, which must not be applied to the
        // grid-layout parent.
        final TableViewer tableViewer = createRawDataTableViewer(tableParent);

        filterText.addKeyListener(new KeyAdapter() {

            @Override
            public void keyReleased(KeyEvent ke) {
                // The whole field text is taken on every key release, so each keystroke re-applies
                // the complete filter string.
                final String filterString = filterText.getText();
                iRawDataTablefilter.setFilter(filterString);
                refreshViewer(tableViewer);
            }
        });

        // The same filter instance goes to the predicate column's label provider as well as to the
        // viewer.
        iRawPredRefColumnLabelProvider.setFilter(iRawDataTablefilter);
        tableViewer.addFilter(iRawDataTablefilter);

        // Spanning both columns and grabbing spare space lets the table fill everything below the
        // filter row.
        gridData = new GridData();
        gridData.verticalAlignment = GridData.FILL;
        gridData.horizontalSpan = 2;
        gridData.grabExcessHorizontalSpace = true;
        gridData.grabExcessVerticalSpace = true;
        gridData.horizontalAlignment = GridData.FILL;
        tableParent.setLayoutData(gridData);

        return tableViewer;
    }

    private TableViewer createRawDataTableViewer(Composite parent) {
        // One sorter is shared by the viewer and every column's header listener; its key function
        // reads the File column text through the shared unit label provider.
        final ColumnSorter columnSorter = new CoverageRawDataSorter(((element) -> iRawUnitColumnLabelProvider.getColumnText(element, RAW_UNIT_COLUMN)));

        final Composite tableParent = parent;
        final TableViewer dataViewer = new TableViewer(tableParent != null ? tableParent : parent,
                                                       SWT.MULTI | SWT.BORDER
                                                       | SWT.FULL_SELECTION
                                                       | SWT.H_SCROLL
                                                       | SWT.V_SCROLL);

        // With NO_RECREATE, a cell tooltip is not rebuilt while the mouse stays in the area that
        // created it.
        ColumnViewerToolTipSupport.enableFor(dataViewer,ToolTip.NO_RECREATE);

        dataViewer.setComparator(columnSorter);

        dataViewer.addDoubleClickListener(new IDoubleClickListener() {

            @Override
            public void doubleClick(DoubleClickEvent event) {
                final ISelection eventSel = event.getSelection();
                if (eventSel instanceof IStructuredSelection) {
                    final IStructuredSelection sel = (IStructuredSelection) eventSel;
                    // Only the first selected element is used, and anything that is not a
                    // CoverageItem is ignored.
                    final Object eventElement = sel.getFirstElement();
                    if (eventElement instanceof CoverageItem) {
                        final CoverageItem item = (CoverageItem) eventElement;
                        if (item != null) {
                            final IName pathName = item.getFile();
                            // Clamps the line number to the range -1..Integer.MAX_VALUE before
                            // narrowing to int, so an oversized value such as 5000000000 becomes
                            // Integer.MAX_VALUE instead of wrapping around, and -7 becomes -1.
                            final int line = (int) Math.min( Integer.MAX_VALUE, Math.max(-1,  item.getLineNo()));
                            // pathString is null when the item has no file.
                            final String pathString = pathName != null ? pathName.getString() : null;
                            final IPrologLoadUnitHandle unit = PrologCore.createFromSourcePath(pathString);
                            if (unit != null) {
                                if (line > 0) {
                                    PrologEditor.openUnitInEditor(unit, line-1, false);
                                } else {
                                    PrologEditor.openUnitInEditor(unit, false);
                                }
                            }
                        }
                    }
                }
            }
        });

        createRawDataColumns(tableParent, dataViewer, columnSorter);
        dataViewer.setContentProvider(new CoverageContentProvider());
        return dataViewer;
    }

    private TableViewer getRawDataViewer()
    {
        return rawDataViewer;
    }

    private TableViewer getSummaryViewer()
    {
        return summaryViewer;
    }

    @Override
    protected Viewer[] getProviderViewers()
    {
        // The raw viewer comes first, in the same order as the selection mediator's array.
        return new Viewer[] { getRawDataViewer(),
                              getSummaryViewer() };
    }

    /**
     * The five per-column arrays are indexed by the SUMMARY_* constants and must each have one
     * entry per title (six).
     */
    private void createSummaryColumns(Composite parent, TableViewer viewer)
    {
        final ColumnSorter columnSorter = new SummarySorter(((element) -> iSummaryUnitLabelProvider.getColumnText(element, SUMMARY_UNIT_COLUMN)));

        final Table table = viewer.getTable();

        final String[] titles = {
            "File",

            "Predicates",
            "Predicates Hit",

            "Clauses",
            "Clauses Hit",
            "%",
        };

        final int[] bounds = {
            300,

            90,
            90,

            90,
            90,
            30,
        };

        // Each weight pairs with the bound at the same index, which becomes the column's minimum
        // width. The weights total 95, so the File column takes 50/95 of the spare width but never
        // less than 300 pixels.
        final int[] weights = {
            50,

            10,
            10,

            10,
            10,
            5,
        };

        final int[] columnAlignments = {
            SWT.LEFT,

            SWT.RIGHT,
            SWT.RIGHT,

            SWT.RIGHT,
            SWT.RIGHT,
            SWT.RIGHT,
        };

        // Every entry is SWT.NONE, so setAlignment is skipped and each column keeps the style
        // alignment from columnAlignments.
        final int[] alignments = {
            SWT.NONE,
            SWT.NONE,
            SWT.NONE,
            SWT.NONE,
            SWT.NONE,
            SWT.NONE,
        };

        // A TableColumnLayout replaces the parent's layout, so the parent must hold only this
        // table. Without a parent, columns get fixed widths from bounds instead.
        TableColumnLayout layout = null;
        if (parent != null) {
            layout = new TableColumnLayout();
            parent.setLayout(layout);
        }


        // The summary sorter is set here, unlike the raw table, whose sorter is set in
        // createRawDataTableViewer.
        viewer.setComparator(columnSorter);

        for (int columnIndex = 0; columnIndex < titles.length; columnIndex++) {
            final int index = columnIndex;
            final TableViewerColumn viewerColumn = new TableViewerColumn(viewer, columnAlignments[columnIndex]);

            final CellLabelProvider labelProvider;
            // The File column reuses the field provider that the filter and sorter share. The
            // numeric columns get new providers that still use the shared label cache.
            switch (columnIndex) {
            case SUMMARY_UNIT_COLUMN:
                labelProvider = iSummaryUnitLabelProvider;
                break;
            case SUMMARY_PREDICATES_COLUMN:
            case SUMMARY_PREDICATES_HITS_COLUMN:
            case SUMMARY_CLAUSES_COLUMN:
            case SUMMARY_CLAUSES_HITS_COLUMN:
            case SUMMARY_CLAUSES_HITS_PERCENT_COLUMN:
                labelProvider = new CoverageFileSummaryLabelProvider(columnIndex, iLabelCache);
                break;
            default:
                assert Utils.unexpected();
                labelProvider = null;
                break;
            }
            viewerColumn.setLabelProvider(labelProvider);

            final TableColumn column = viewerColumn.getColumn();

            if (layout != null) {
                // A positive weight gives a weighted column with the bound as its minimum width; a
                // weight of zero would give a fixed pixel width. Every current weight is positive.
                if (weights[columnIndex] > 0) {
                    layout.setColumnData(column, new ColumnWeightData(weights[columnIndex], bounds[columnIndex], true));
                } else {
                    layout.setColumnData(column, new ColumnPixelData(bounds[columnIndex], true));
                }
            } else {
                column.setWidth(bounds[columnIndex]);
            }

            column.setText(titles[columnIndex]);
            column.setResizable(true);
            column.setMoveable(true);
            if (alignments[columnIndex] != SWT.NONE) {
                column.setAlignment(alignments[columnIndex]);
            }
            // Columns can be moved, so the listener captures the column's creation index rather
            // than its on-screen position, and the sort key stays the same after reordering.
            column.addSelectionListener(new SortedColumnAdapter(viewerColumn, index, columnSorter));
        }

        // Only the table's header indicator is set here. The sorter's own column and direction are
        // set by SortedColumnAdapter when a header is clicked.
        final int defaultColumnIndex = SUMMARY_UNIT_COLUMN;
        final TableColumn defaultColumn = viewer.getTable().getColumn(defaultColumnIndex);
        viewer.getTable().setSortDirection(columnSorter.getDescendingDefault(defaultColumnIndex) ? SWT.DOWN : SWT.UP);
        viewer.getTable().setSortColumn(defaultColumn);

        table.setHeaderVisible(true);
        table.setLinesVisible(true);

    }

    @Override
    public void setFocus() {
        iTabFolder.setFocus();
    }

    /**
     * Follows the same per-column scheme as createSummaryColumns, but takes the sorter that
     * createRawDataTableViewer has already set on the viewer.
     */
    private void createRawDataColumns(Composite parent, TableViewer viewer, ColumnSorter columnSorter)
    {
        final Table table = viewer.getTable();

        final String[] titles = {
            "Predicate",
            "Hits",
            "Clause",
            "Line#",
            "File",
        };

        final int[] bounds = {
            300,
            90,
            45,
            90,
            300,
        };

        // These weights total 125, so the Predicate and File columns each take 50/125 of the spare
        // width, with minimum widths of 300 pixels.
        final int[] weights = {
            50,
            10,
            5,
            10,
            50,
        };

        final int[] columnAlignments = {
            SWT.LEFT,
            SWT.RIGHT,
            SWT.RIGHT,
            SWT.RIGHT,
            SWT.LEFT,
        };

        final int[] alignments = {
            SWT.NONE,
            SWT.NONE,
            SWT.NONE,
            SWT.NONE,
            SWT.NONE,
        };

        TableColumnLayout layout = null;
        if (parent != null) {
            layout = new TableColumnLayout();
            parent.setLayout(layout);
        }

        for (int columnIndex = 0; columnIndex < titles.length; columnIndex++) {
            final int index = columnIndex;
            final TableViewerColumn viewerColumn = new TableViewerColumn(viewer, columnAlignments[columnIndex]);

            final CellLabelProvider labelProvider;
            // The Predicate and File columns reuse the field providers that the filter and sorter
            // depend on, and the other columns get new providers sharing the cache.
            switch (columnIndex) {
            case RAW_PREDREF_COLUMN:
                labelProvider = iRawPredRefColumnLabelProvider;
                break;
            case RAW_HITS_COLUMN:
            case RAW_CLAUSE_NO_COLUMN:
            case RAW_LINE_COLUMN:
                labelProvider = new CoverageLabelProvider(columnIndex, iLabelCache);
                break;
            case RAW_UNIT_COLUMN:
                labelProvider = iRawUnitColumnLabelProvider;
                break;
            default:
                assert Utils.unexpected();
                labelProvider = null;
                break;
            }

            viewerColumn.setLabelProvider(labelProvider);

            final TableColumn column = viewerColumn.getColumn();

            if (layout != null) {
                if (weights[columnIndex] > 0) {
                    layout.setColumnData(column, new ColumnWeightData(weights[columnIndex], bounds[columnIndex], true));
                } else {
                    layout.setColumnData(column, new ColumnPixelData(bounds[columnIndex], true));
                }
            } else {
                column.setWidth(bounds[columnIndex]);
            }

            column.setText(titles[columnIndex]);
            column.setResizable(true);
            column.setMoveable(true);
            if (alignments[columnIndex] != SWT.NONE) {
                column.setAlignment(alignments[columnIndex]);
            }
            column.addSelectionListener(new SortedColumnAdapter(viewerColumn, index, columnSorter));
        }

        // The raw table's header starts with the sort indicator on the Hits column, in the
        // direction that is the sorter's default for that column.
        final int defaultColumnIndex = RAW_HITS_COLUMN;
        final TableColumn defaultColumn = viewer.getTable().getColumn(defaultColumnIndex);
        viewer.getTable().setSortDirection(columnSorter.getDescendingDefault(defaultColumnIndex) ? SWT.DOWN : SWT.UP);
        viewer.getTable().setSortColumn(defaultColumn);

        table.setHeaderVisible(true);
        table.setLinesVisible(true);

    }

    /**
     * Unlike the raw table, no comparator is set here; createSummaryColumns installs it.
     */
    private TableViewer createSummaryTableViewer(Composite parent) {
        final Composite tableParent = parent;
        final TableViewer dataViewer = new TableViewer(tableParent != null ? tableParent : parent,
                                                       SWT.MULTI | SWT.BORDER
                                                       | SWT.FULL_SELECTION
                                                       | SWT.H_SCROLL
                                                       | SWT.V_SCROLL);

        ColumnViewerToolTipSupport.enableFor(dataViewer,ToolTip.NO_RECREATE);

        dataViewer.addDoubleClickListener(new IDoubleClickListener() {

            @Override
            public void doubleClick(DoubleClickEvent event) {
                final ISelection eventSel = event.getSelection();
                if (eventSel instanceof IStructuredSelection) {
                    final IStructuredSelection sel = (IStructuredSelection) eventSel;
                    final Object eventElement = sel.getFirstElement();
                    // A file row opens its unit without a line position, and rows without a file
                    // name or path string are skipped.
                    if (eventElement instanceof CoverageFileSummaryItem) {
                        final CoverageFileSummaryItem item = (CoverageFileSummaryItem) eventElement;
                        if (item != null) {
                            final IName pathName = item.getFile();
                            if (pathName != null) {
                                final String pathString = pathName.getString();
                                if (pathString != null) {
                                    final IPrologLoadUnitHandle unit = PrologCore.createFromSourcePath(pathString);
                                    if (unit != null) {
                                        PrologEditor.openUnitInEditor(unit, false);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        });

        createSummaryColumns(tableParent, dataViewer);
        dataViewer.setContentProvider(new CoverageFileSummaryContentProvider());
        return dataViewer;
    }

    /**
     * Mirrors createRawDataControl for the Files tab, with the summary filter and the summary
     * table.
     */
    private TableViewer createSummaryControl(Composite parent) {
        final GridLayout layout = new GridLayout(2,false);
        parent.setLayout(layout);
        final Label searchLabel = new Label(parent, SWT.NONE);
        searchLabel.setText("Filter: ");
        final Text filterText = new Text(parent, SWT.SEARCH | SWT.BORDER);

        GridData gridData = new GridData(GridData.FILL_HORIZONTAL);
        filterText.setLayoutData(gridData);
        // Allocate the composite first!
        // Binding the position of it to the south of filterText.
        final Composite tableParent = new Composite(parent, SWT.None);

        final TableViewer tableViewer = createSummaryTableViewer(tableParent);

        filterText.addKeyListener(new KeyAdapter() {

            @Override
            public void keyReleased(KeyEvent ke) {
                final String filterString = filterText.getText();
                if (summaryTablefilter != null) {
                    summaryTablefilter.setFilter(filterString);
                    refreshViewer(tableViewer);
                }
            }
        });

        iSummaryUnitLabelProvider.setFilter(summaryTablefilter);
        tableViewer.addFilter(summaryTablefilter);

        gridData = new GridData();
        gridData.verticalAlignment = GridData.FILL;
        gridData.horizontalSpan = 2;
        gridData.grabExcessHorizontalSpace = true;
        gridData.grabExcessVerticalSpace = true;
        gridData.horizontalAlignment = GridData.FILL;
        tableParent.setLayoutData(gridData);

        return tableViewer;
    }



    @Override
    protected void refreshModelInternal(ICoverageProvider provider) {
        // The cache is cleared first so that no label provider shows text from the previous data.
        iLabelCache.clearCaches();
        // When the provider changes, it is made the plugin's shared provider. The assertion
        // expects this view's getProvider() to already equal the plugin's provider afterwards, and
        // the refresh then uses the plugin's provider.
        if (provider != getProvider()) {
            if (ACTIVATE) {
                Plugin.getDefault().setCoverageProvider(provider);
                assert Utils.expect(Plugin.getDefault().getCoverageProvider() == getProvider());
                super.refreshModelInternal(Plugin.getDefault().getCoverageProvider());
            } else {
                super.refreshModelInternal(provider);
            }
        } else {
            super.refreshModelInternal(provider);
        }
    }

    /**
     * Returns the number of elements the content provider yields for the current input, before
     * filtering, or -1 if the content provider is not structured. It must run on the UI thread.
     */
    private int getDataCount(TableViewer viewer) {
        assert Utils.invariant(Display.getCurrent() != null);

        final Object input = viewer.getInput();
        final IContentProvider contentProvider = viewer.getContentProvider();
        if (contentProvider instanceof IStructuredContentProvider) {
            final IStructuredContentProvider structuredContentProvider = (IStructuredContentProvider) contentProvider;
            final Object[] elements = structuredContentProvider.getElements(input);
            assert Utils.ignore(elements);
            return elements.length;
        }
        assert Utils.unexpected();
        return -1;
    }

    /**
     * Returns the rows the table currently holds, which excludes elements removed by the filter.
     */
    private int getViewerCount(TableViewer viewer) {
        assert Utils.invariant(Display.getCurrent() != null);

        return viewer.getTable().getItemCount();
    }

    @Override
    protected int[] getItemCounts()
    {
        TableViewer viewer = null;
        // -1 means no tab is selected.
        int selectionIndex = iTabFolder.getSelectionIndex();
        if (selectionIndex != -1) {
            if (selectionIndex == iTabFolder.indexOf(iRawDataViewerTab)) {
                viewer = rawDataViewer;
            } else if (selectionIndex == iTabFolder.indexOf(iSummaryViewerTab)) {
                viewer = summaryViewer;
            } else {
                viewer = null;
            }
        }

        if (viewer != null) {
            int inputItemCount = getDataCount(viewer);
            if (inputItemCount >= 0) {
                int viewItemCount = getViewerCount(viewer);
                if (inputItemCount < 0 || viewItemCount < 0) {
                    return null;
                }
                return new int[] { inputItemCount,
                                   viewItemCount };
            }
        }
        return null;
    }

}
