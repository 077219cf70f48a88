/*
 * Copies the selected entries of the profile view to the system clipboard as tab-separated text.
 * execute collects the ProfileItem elements of the view's selection. It writes a header row
 * followed by one block per item from appendProfileGprofStyle, which lists the item's callers, the
 * item itself and its callees in the manner of gprof call-graph output. The clipboard is disposed
 * in a finally block, and nothing is copied when the selection holds no profile items.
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

import se.melnenex.sicstus.core.coverage.ProfileItem;

/**
 * Command for copying selected Profile entries to the clipboard
 */
public class CopyProfileClipboard extends AbstractHandler {

    private static final char TAB = '\t';
    private static final Object NL = System.getProperty("line.separator");

    @Override
    public Object execute(ExecutionEvent event) throws ExecutionException {
        IWorkbenchWindow window = HandlerUtil.getActiveWorkbenchWindowChecked(event);
        IWorkbenchPage page = window.getActivePage();
        if (page != null) {
            IViewPart view = page.findView("se.melnenex.sicstus.ui.profile.view");
            if (view == null) {
                return null;
            }

            // The SWT clipboard holds native resources, so it is disposed in finally even when
            // reading the selection throws.
            Clipboard cb = new Clipboard(PlatformUI.getWorkbench().getDisplay());
            try {
                ISelection selection = view.getSite().getSelectionProvider().getSelection();
                List<ProfileItem> profileList = new ArrayList<ProfileItem>();

                if (selection != null && selection instanceof IStructuredSelection) {
                    IStructuredSelection sel = (IStructuredSelection) selection;


                    // Only ProfileItem elements are kept; anything else in the selection is
                    // skipped.
                    for (Iterator iterator = sel.iterator(); iterator.hasNext();) {
                        Object o = iterator.next();
                        if (o instanceof ProfileItem) {
                            ProfileItem item = (ProfileItem) o;
                            profileList.add(item);
                        }
                    }
                }

                StringBuilder sb = new StringBuilder();
                boolean gprofStyle = true;
                if (!gprofStyle) {
                    // Create table data
                    for (ProfileItem item : profileList) {
                        appendProfile(sb, item);
                        sb.append(NL);
                    }
                } else if (profileList.size() > 0) {
                    // Create table header for profile data
                    sb.append("insns");
                    sb.append(TAB);
                    sb.append("try/retry");
                    sb.append(TAB);
                    sb.append("called");
                    sb.append(TAB);
                    sb.append("name");
                    sb.append(NL);

                    // No separator is added between items here because each block ends its own
                    // lines. The header columns insns, try/retry, called and name line up with the
                    // middle line of each block.
                    for (ProfileItem item : profileList) {
                        appendProfileGprofStyle(sb, item);
                    }
                }

                // An empty buffer leaves the clipboard untouched.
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

    private StringBuilder appendProfile(StringBuilder sb, ProfileItem item) {
        sb.append(String.valueOf(item.getPredRef()));
        sb.append(TAB);
        if (!item.isDet())
            sb.append('*');
        sb.append(String.valueOf(item.getCalls()));
        sb.append(TAB);
        sb.append(String.valueOf(item.getChoicePoints()));
        sb.append(TAB);
        sb.append(String.valueOf(item.getInstructions()));
        return sb;
    }

    /**
     * Writes one gprof-like block: a dashed separator, one line per caller, the item's own line,
     * and then one line per callee, each ending with the line separator. Caller and callee lines
     * start with two tabs so that their count/total figure sits under the called column and their
     * name sits under the name column.
     */
    private StringBuilder appendProfileGprofStyle(StringBuilder sb, ProfileItem item) {
        sb.append("----------------------------------------------------------------");
        sb.append(NL);

        // A null caller array just omits the caller lines; a null callee array is handled the same
        // way further down.
        ProfileItem.CountedCall[] callers = item.getCallers();
        if (callers != null) {
            // caller pred(s), this is mimicing the well known gprof output
            for (ProfileItem.CountedCall c : callers) {
                sb.append(TAB);// align to the 'called' column
                sb.append(TAB);
                if (!c.isDet())
                    sb.append('*');
                // Each caller line sets the caller's count against this item's total calls. For
                // example, a caller with count 3 on an item called 10 times gives 3/10, prefixed
                // by '*' when that call is not deterministic.
                sb.append(String.valueOf(c.getCount()));
                sb.append('/');
                sb.append(String.valueOf(item.getCalls()));
                sb.append(TAB);
                sb.append(String.valueOf(c.getPredRef()));
                sb.append(NL);
            }
        }

        // this predicate line
        sb.append(String.valueOf(item.getInstructions()));
        sb.append(TAB);
        sb.append(String.valueOf(item.getChoicePoints()));
        sb.append(TAB);
        if (!item.isDet())
            sb.append('*');
        sb.append(String.valueOf(item.getCalls()));
        sb.append(TAB);
        sb.append(String.valueOf(item.getPredRef()));
        sb.append(NL);
        ProfileItem.CountedCall[] callees = item.getCallees();
        if (callees != null) {
            // callee pred(s)
            for (ProfileItem.CountedCall c : callees) {
                sb.append(TAB);
                sb.append(TAB);
                if (!c.isDet())
                    sb.append('*');
                sb.append(String.valueOf(c.getCount()));
                sb.append('/');
                // A callee total of -1 is printed as '?'. Otherwise the line reads count/total,
                // such as 2/7 for count 2 and total 7.
                if (c.getTotal() == -1) {
                    sb.append('?');
                } else {
                    sb.append(String.valueOf(c.getTotal()));
                }
                sb.append(TAB);
                sb.append(String.valueOf(c.getPredRef()));
                sb.append(NL);
            }
        }
        return sb;
    }
}
