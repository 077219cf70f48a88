/*
 * Presents Prolog search results as a tree of matched units, each expanded into the distinct lines
 * that hold its line-bound matches. A FileMatch either belongs to a line through getLineElement
 * or, when isFileSearch_ is true, to the whole unit; getDisplayedMatches splits them so a line
 * shows its own matches and a unit shows only the rest. Only the tree layout is built, and until
 * configureTreeViewer has run, elementsChanged and clear do nothing. Showing a match opens its
 * unit in a Prolog editor with the match region selected.
 */
package se.melnenex.sicstus.editor;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.eclipse.jface.text.Region;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.search.ui.text.AbstractTextSearchResult;
import org.eclipse.search.ui.text.AbstractTextSearchViewPage;
import org.eclipse.search.ui.text.Match;

import se.melnenex.sicstus.core.IPrologLoadUnitHandle;
import se.melnenex.sicstus.core.model.PrologLoadUnitModelManager;

/**
 * Shows the matches of a PrologSearchResult in the Search view: the units, and below each the
 * lines (LineElement) with matches. Opening a line or match selects it in a Prolog editor.
 */
public class PrologSearchResultPage extends AbstractTextSearchViewPage {

    /**
     * Typed empty array for toArray, also returned when there is no input.
     */
    private static final Match[] NO_MATCHES = new Match[0];

    /**
     * Units at the top, their matched lines below, in document order.
     */
    private final class TreeContentProvider implements ITreeContentProvider, IPrologSearchContentProvider {
        /**
         * Current search result, or null when the viewer input is anything else; every query then
         * answers empty.
         */
        private AbstractTextSearchResult iResult;

        @Override
        public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
            iResult = newInput instanceof AbstractTextSearchResult ? (AbstractTextSearchResult) newInput : null;
        }

        @Override
        public Object[] getElements(Object inputElement) {
            return iResult == null ? new Object[0] : iResult.getElements();
        }

        @Override
        public Object[] getChildren(Object parentElement) {
            // Lines are leaves; any other element is taken as a unit whose matches are grouped by
            // line.
            if (iResult == null || parentElement instanceof LineElement) {
                return new Object[0];
            }
            final List<LineElement> lines = new ArrayList<LineElement>();
            for (Match match : iResult.getMatches(parentElement)) {
                // Whole-unit matches have no line and are skipped here; getDisplayedMatches shows
                // them on the unit instead.
                if (match instanceof FileMatch && !((FileMatch) match).isFileSearch_()) {
                    final LineElement line = ((FileMatch) match).getLineElement();
                    // Several matches on one line share a LineElement, so each line is added once.
                    if (!lines.contains(line)) {
                        lines.add(line);
                    }
                }
            }
            // Sorted by region offset so lines appear in document order, e.g. lines at offsets
            // 120, 40 and 300 are listed as 40, 120, 300.
            lines.sort(Comparator.comparingInt((LineElement l) -> l.getRegion().getOffset()));
            return lines.toArray();
        }

        @Override
        public Object getParent(Object element) {
            return element instanceof LineElement ? ((LineElement) element).getParent() : null;
        }

        @Override
        public boolean hasChildren(Object element) {
            // A unit is expandable whenever the result holds any match for it.
            return !(element instanceof LineElement) && iResult != null && iResult.getMatchCount(element) > 0;
        }

        @Override
        public void elementsChanged(Object[] updatedElements) {
            // Any change refreshes the whole tree rather than only the updated elements.
            getViewer().refresh();
        }

        @Override
        public void clear() {
            getViewer().refresh();
        }
    }

    private static final class SearchLabelProvider extends LabelProvider {
        @Override
        public String getText(Object element) {
            if (element instanceof LineElement) {
                final LineElement line = (LineElement) element;
                return line.getContents().trim();
            }
            if (element instanceof IPrologLoadUnitHandle) {
                final IPrologLoadUnitHandle unit = (IPrologLoadUnitHandle) element;
                return PrologLoadUnitModelManager.getTerseText(unit) + " - " //$NON-NLS-1$
                        + PrologLoadUnitModelManager.getPrettyLocationString(unit);
            }
            return super.getText(element);
        }
    }

    private IPrologSearchContentProvider iContentProvider;

    public PrologSearchResultPage() {
        // Requests the tree layout only; configureTableViewer refuses the table layout.
        super(FLAG_LAYOUT_TREE);
    }

    @Override
    protected void configureTreeViewer(TreeViewer viewer) {
        final TreeContentProvider provider = new TreeContentProvider();
        viewer.setContentProvider(provider);
        viewer.setLabelProvider(new SearchLabelProvider());
        // Kept so that the page's change notifications reach the provider of the tree.
        iContentProvider = provider;
    }

    @Override
    protected void configureTableViewer(TableViewer viewer) {
        throw new IllegalStateException("Only the tree layout is supported"); //$NON-NLS-1$
    }

    @Override
    protected void elementsChanged(Object[] objects) {
        if (iContentProvider != null) {
            iContentProvider.elementsChanged(objects);
        }
    }

    @Override
    protected void clear() {
        if (iContentProvider != null) {
            iContentProvider.clear();
        }
    }

    /**
     * A line shows the matches on it, a unit those not under a line.
     */
    @Override
    public Match[] getDisplayedMatches(Object element) {
        // For a line, the matches are those of its parent unit whose LineElement is this very
        // instance, compared by identity.
        if (element instanceof LineElement) {
            final LineElement line = (LineElement) element;
            final AbstractTextSearchResult result = getInput();
            if (result == null) {
                return NO_MATCHES;
            }
            final List<Match> matches = new ArrayList<Match>();
            for (Match match : result.getMatches(line.getParent())) {
                if (match instanceof FileMatch && !((FileMatch) match).isFileSearch_()
                        && ((FileMatch) match).getLineElement() == line) {
                    matches.add(match);
                }
            }
            return matches.toArray(NO_MATCHES);
        }
        // For a unit, the base page's matches are narrowed to whole-unit matches and matches that
        // are not FileMatch, since line matches appear on their lines.
        final List<Match> unitMatches = new ArrayList<Match>();
        for (Match match : super.getDisplayedMatches(element)) {
            if (!(match instanceof FileMatch) || ((FileMatch) match).isFileSearch_()) {
                unitMatches.add(match);
            }
        }
        return unitMatches.toArray(NO_MATCHES);
    }

    /**
     * The count is the length of getDisplayedMatches, so it follows the same split between lines
     * and units.
     */
    @Override
    public int getDisplayedMatchCount(Object element) {
        if (element instanceof LineElement) {
            return getDisplayedMatches(element).length;
        }
        return getDisplayedMatches(element).length;
    }

    @Override
    protected void showMatch(Match match, int currentOffset, int currentLength, boolean activate) {
        // Only matches whose element is a load unit are opened; others are ignored.
        if (match.getElement() instanceof IPrologLoadUnitHandle) {
            PrologEditor.openUnitInEditor((IPrologLoadUnitHandle) match.getElement(),
                                          new Region(currentOffset, currentLength), activate);
        }
    }
}
