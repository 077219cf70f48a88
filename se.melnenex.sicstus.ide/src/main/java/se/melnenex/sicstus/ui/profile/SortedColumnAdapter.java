/*
 * Sorts a table by the clicked column. Clicking a new column uses that column's default direction
 * from the sorter, and clicking the same column again reverses the direction. The sorter, the
 * table's header indicator and the viewer are then updated in that order, with refresh last so
 * that rows are re-sorted with the new state.
 */
package se.melnenex.sicstus.ui.profile;

import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.TableColumn;

import se.melnenex.sicstus.ui.profile.sorter.ColumnSorter;

final class SortedColumnAdapter extends SelectionAdapter {

    private final int index;
    private final TableViewerColumn viewerColumn;
    private final TableViewer viewer;
    private final ColumnSorter columnSorter;

    SortedColumnAdapter(TableViewerColumn viewerColumn,
                        int index,
                        ColumnSorter columnSorter) {
        super();
        this.viewerColumn = viewerColumn;
        // Assumes the column belongs to a TableViewer; any other viewer type fails this cast.
        this.viewer = (TableViewer)viewerColumn.getViewer();
        this.index = index;
        this.columnSorter = columnSorter;
    }

    @Override
    public void widgetSelected(SelectionEvent e) {
        int dir;
        columnSorter.setColumn(getIndex());
        if ( getViewer().getTable().getSortColumn() == getColumn()) {
            // Same column again: flip the direction
            dir = getViewer().getTable().getSortDirection();
            // When the column has no direction yet, it falls back to the default. For a column
            // whose default is descending, clicks go DOWN, then UP, then DOWN.
            if (dir == SWT.NONE) {
                dir = columnSorter.getDescendingDefault(getIndex()) ? SWT.DOWN : SWT.UP;
            } else {
                dir = dir == SWT.UP ? SWT.DOWN : SWT.UP;
            }
        } else {
            // New column: use its default direction
            dir = columnSorter.getDescendingDefault(getIndex()) ? SWT.DOWN : SWT.UP;
        }

        columnSorter.setDescending(dir == SWT.DOWN);
        getViewer().getTable().setSortDirection(dir);
        getViewer().getTable().setSortColumn(getColumn());
        // Refreshing last makes the comparator run with the column and direction just set.
        getViewer().refresh();
    }

    public TableColumn getColumn() {
        return viewerColumn.getColumn();
    }

    public TableViewer getViewer() {
        return viewer;
    }

    public int getIndex() { return index; }
}
