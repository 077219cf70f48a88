/*
 * Copies the selected entries of the coverage view to the system clipboard as tab-separated text
 * with a header row. execute reads the view's current selection and sorts its elements into
 * per-clause coverage items and per-file summary items. It then renders one of the two tables
 * through appendCoverage or appendCoverageSummary. When both kinds are selected, only the clause
 * items are copied. The clipboard is disposed in a finally block, and nothing is placed on it when
 * no matching item is selected.
 */
package se.melnenex.sicstus.ui.profile.commands;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.handlers.HandlerUtil;

import se.melnenex.sicstus.core.coverage.CoverageItem;
import se.melnenex.sicstus.ui.profile.providers.CoverageFileSummaryItem;

/**
 * Command for copying selected entries to the clipboard
 */
public class CopyCoverageClipboard extends AbstractHandler {

    private static final char TAB = '\t';
    /**
     * Rows end with the platform line separator, so the pasted text follows the local line-ending
     * convention.
     */
    private static final Object NL = System.getProperty("line.separator");

    @Override
    public Object execute(ExecutionEvent event) throws ExecutionException {
        IWorkbenchWindow window = HandlerUtil.getActiveWorkbenchWindowChecked(event);
        IWorkbenchPage page = window.getActivePage();
        if (page != null) {
            IViewPart view = page.findView("se.melnenex.sicstus.ui.coverage.view");
            if (view == null) {
                return null;
            }

            // The SWT clipboard holds native resources, which is why it is disposed in the finally
            // block whether or not any text is set.
            Clipboard cb = new Clipboard(PlatformUI.getWorkbench().getDisplay());
            try {
                // view is non-null here, since the handler returns early when the coverage view is not open.
                ISelection selection = view.getSite().getSelectionProvider().getSelection();
                List<CoverageItem> itemList = new ArrayList<CoverageItem>();
                List<CoverageFileSummaryItem> summaryList = new ArrayList<CoverageFileSummaryItem>();

                // Elements that are neither coverage items nor summary items are ignored. A
                // selection made only of other objects leaves both lists empty, and nothing is
                // copied.
                if (selection != null && selection instanceof IStructuredSelection) {
                    IStructuredSelection sel = (IStructuredSelection) selection;

                    for (Iterator iterator = sel.iterator(); iterator.hasNext();) {
                        Object o = iterator.next();
                        if (o instanceof CoverageItem) {
                            CoverageItem item = (CoverageItem) o;
                            itemList.add(item);
                        } else if (o instanceof CoverageFileSummaryItem) {
                            CoverageFileSummaryItem summary = (CoverageFileSummaryItem) o;
                            summaryList.add(summary);
                        }
                    }
                }

                StringBuilder sb = new StringBuilder();
                // The else-if gives clause items precedence: summary rows are only emitted when no
                // clause item was selected.
                if (itemList.size() > 0) {
                    // Create table header for coverage data
                    sb.append("pred");
                    sb.append(TAB);
                    sb.append("clause");
                    sb.append(TAB);
                    sb.append("line");
                    sb.append(TAB);
                    sb.append("hits");
                    sb.append(TAB);
                    sb.append("file");
                    sb.append(NL);
                    for (CoverageItem item : itemList) {
                        appendCoverage(sb, item);
                        sb.append(NL);
                    }
                } else if (summaryList.size() > 0) {
                    // Create table header for coverage summary data
                    sb.append("File");
                    sb.append(TAB);
                    sb.append("Predicates");
                    sb.append(TAB);
                    sb.append("Predicates Hit");
                    sb.append(TAB);
                    sb.append("Clauses");
                    sb.append(TAB);
                    sb.append("Clauses Hit");
                    sb.append(NL);


                    for (CoverageFileSummaryItem item : summaryList) {
                        appendCoverageSummary(sb, item);
                        sb.append(NL);
                    }
                }

                // Setting contents only for a non-empty buffer leaves whatever the clipboard held
                // before in place when nothing applicable was selected.
                if (sb.length() > 0) {
                    TextTransfer textTransfer = TextTransfer.getInstance();
                    cb.setContents(new Object[] { sb.toString() }, new Transfer[] { textTransfer });
                }

            } finally {
                cb.dispose();
            }
        }
        return null;
    }

    private StringBuilder appendCoverage(StringBuilder sb, CoverageItem item) {
        sb.append(String.valueOf(item.getPredRef()));
        sb.append(TAB);
        sb.append(String.valueOf(item.getClauseNo()));
        sb.append(TAB);
        sb.append(String.valueOf(item.getLineNo()));
        sb.append(TAB);
        if (!item.isDet())
            sb.append('*');
        sb.append(String.valueOf(item.getHits()));
        sb.append(TAB);
        sb.append(String.valueOf(item.getFile()));
        return sb;
    }

    /**
     * Appends one summary row, without a line ending, in the header order File, Predicates,
     * Predicates Hit, Clauses, Clauses Hit; the caller adds the line separator.
     */
    private StringBuilder appendCoverageSummary(StringBuilder sb, CoverageFileSummaryItem item) {
        sb.append(String.valueOf(item.getFile()));
        sb.append(TAB);
        sb.append(String.valueOf(item.getPredicates()));
        sb.append(TAB);
        sb.append(String.valueOf(item.getPredicatesHit()));
        sb.append(TAB);
        sb.append(String.valueOf(item.getClauses()));
        sb.append(TAB);
        sb.append(String.valueOf(item.getClausesHit()));
        return sb;
    }
}
