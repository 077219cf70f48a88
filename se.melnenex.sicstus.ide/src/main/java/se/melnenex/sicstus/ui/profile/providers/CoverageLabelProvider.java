/*
 * Draws the cells of the coverage view for CoverageItem rows. update chooses each cell's text
 * (from getColumnText), a fixed-width font, a non-det colour and, on the predicate column, bold
 * ranges for the filter's matches; tooltips reuse the same text method in its longer form. Colours
 * live in the plugin's ColorRegistry: initialize fills it from the preference store, then adds a
 * listener that schedules an asynchronous viewer refresh when one of the three colour keys
 * changes. Unit-column paths go through the optional CoverageViewLabelCache. dispose undoes
 * initialize by removing the listener and freeing the bold font.
 */
package se.melnenex.sicstus.ui.profile.providers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.preference.PreferenceConverter;
import org.eclipse.jface.resource.ColorRegistry;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.jface.viewers.ColumnViewer;
import org.eclipse.jface.viewers.StyledCellLabelProvider;
import org.eclipse.jface.viewers.ViewerCell;
import org.eclipse.jface.viewers.ViewerColumn;
import org.eclipse.swt.SWT;
import org.eclipse.swt.SWTException;
import org.eclipse.swt.custom.StyleRange;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;

import se.melnenex.sicstus.core.coverage.CoverageItem;
import se.melnenex.sicstus.ide.plugin.Plugin;
import se.melnenex.sicstus.ide.plugin.PluginLog;
import se.melnenex.sicstus.preferences.PreferenceConstants;
import se.melnenex.sicstus.scanner.IName;
import se.melnenex.sicstus.ui.profile.CoverageView;
import se.melnenex.sicstus.ui.profile.filter.CoverageFilter;
import se.melnenex.sicstus.utils.Utils;

public class CoverageLabelProvider extends StyledCellLabelProvider {

    /**
     * The colour keys this provider uses: setupColors fills only these, the listener redraws only
     * for these, and getColor asserts that its key is one of them.
     */
    private static final String[] COLOR_PROPERTIES = {
	PreferenceConstants.P_COVERAGE_ALERT_COLOR,
	PreferenceConstants.P_COVERAGE_HIT_COLOR,
	PreferenceConstants.P_COVERAGE_NONDET_COLOR
    };

    private static final boolean TOOLTIP = true;

    private final ColorRegistry colorRegistry;
    /**
     * Ignores events with a null property or any other key; the break stops after the first match,
     * so each event causes at most one redraw.
     */
    private final IPropertyChangeListener colorRegistryListener = new IPropertyChangeListener() {
	@Override
	public void propertyChange(PropertyChangeEvent event)
	{
	    final String property = event.getProperty();
	    if (property == null)
		return;
	    for (final String p : CoverageLabelProvider.COLOR_PROPERTIES) {
		if (p.equals(property)) {
		    scheduleRedraw();
		    break;
		}
	    }
	}
    };

    /**
     * When null, the predicate column gets no highlight ranges.
     */
    private CoverageFilter filter;

    private final CoverageViewLabelCache iLabelCache;
    /**
     * Used only to pick the tooltip text; update takes the column from each cell instead.
     */
    private final int iMyColumn;

    private final IPreferenceStore preferenceStore;

    /**
     * Built lazily from the first font passed to getBoldFont and then reused for every cell; this
     * provider owns it and frees it in dispose.
     */
    private Font boldFont;

    private boolean colorNondetItem = false;

    @Override
    public void dispose()
    {
	// Nulling the field lets getBoldFont build a new font if the provider is used again.
	super.dispose();
	colorRegistry.removeListener(colorRegistryListener);
	if (boldFont != null) {
	    boldFont.dispose();
	    boldFont = null;
	}
    }

    /**
     * The refresh is posted with asyncExec so the listener can call this from any thread. Nothing
     * happens when there is no viewer or its control is gone, and an SWTException from asyncExec
     * is logged instead of thrown.
     */
    protected void scheduleRedraw() {
	final ColumnViewer v = getViewer();
	if (v != null) {
	    final Control c = v.getControl();
	    if (c != null && !c.isDisposed()) {
		Display d = c.getDisplay();
		try {
		    d.asyncExec(new Runnable() {
			@Override
			public void run() {
			    v.refresh(true);
			}
		    });
		}
		catch (SWTException e) {
		    PluginLog.logError(e);
		}
	    }
	}
    }

    @Override
    public void initialize(ColumnViewer viewer, ViewerColumn column)
    {
	// Fills the registry before adding the listener, so the put calls in setupColors do not
	// trigger a redraw.
	super.initialize(viewer, column);
	setupColors();
	colorRegistry.addListener(colorRegistryListener);

	if (viewer == null)
	    Utils.noop();
    }

    public CoverageLabelProvider(int column, CoverageViewLabelCache labelCache) {
	// A null labelCache means unit paths are shown unchanged.
	preferenceStore = Plugin.getDefault().getPreferenceStore();
	colorRegistry = Plugin.getDefault().getColorRegistry();
	iMyColumn = column;
	iLabelCache = labelCache;
    }

    public void setFilter(CoverageFilter filter) {
	this.filter = filter;
    }

    @Override
    public String getToolTipText(Object cellElement) {
	// Elements that are not CoverageItem get no tooltip.
	if (cellElement instanceof CoverageItem) {
	    CoverageItem item = (CoverageItem)cellElement;
	    return getToolTipText(item, iMyColumn);
	}
	return null;
    }

    @Override
    public void update(ViewerCell cell)
    {
	// All three flags are constant true, so every known column uses the text font.
	final boolean useFixedWidthDigits = true; // XXX: preferences
	final boolean useFixedWidthNames = true; // XXX: preferences
	final boolean useFixedWidthPaths = true; // XXX: preferences

	Object cellElement = cell.getElement();
	if (cellElement instanceof CoverageItem) {
	    CoverageItem item = (CoverageItem)cellElement;
	    int columnIndex = cell.getColumnIndex();

	    Font cellFont = null;
	    String columnText = getColumnText(item, columnIndex);
	    Color foregroundColor = null;
	    Color backgroundColor = null;
	    StyleRange[] styleRanges = null;
	    Image columnImage = null;
	    boolean isDet = item.isDet();

	    switch (columnIndex) {
	    case CoverageView.RAW_PREDREF_COLUMN: /* Predicate (name/arity) */
		if (useFixedWidthNames)
		    cellFont = getFixedWidthCellFont();

		if (colorNondetItem && !isDet)
		    foregroundColor = getNonDetColor();

		columnImage = getColumnImage(item, columnIndex);

		if (filter != null) {
		    /* pairs of (start, length) */
		    final int[] ranges = filter.matchingRanges(item, columnIndex);
		    if (ranges != null && ranges.length > 0) {
			List<StyleRange> styleRange = new ArrayList<>();
			int lastEnd = -1;
			for (int i = 1; i < ranges.length; i += 2) {
			    int s = ranges[i - 1];
			    int l = ranges[i];
			    assert lastEnd < s && l > 0;
			    Color bg = null;
			    StyleRange myStyleRange = new StyleRange(s, l, foregroundColor, bg);
			    myStyleRange.fontStyle = SWT.BOLD;
			    Font fnt = null;
			    fnt = getBoldFont(cellFont != null ? cellFont : cell.getFont());
			    if (fnt != null) {
				myStyleRange.font = fnt;
			    }
			    styleRange.add(myStyleRange);
			    lastEnd = s+l;
			}
			styleRanges = styleRange.toArray(new StyleRange[styleRange.size()]);
		    }
		}
		break;

	    case CoverageView.RAW_HITS_COLUMN: /* Hits */

		if (useFixedWidthDigits)
		    cellFont = getFixedWidthCellFont();

		// Only the hits column marks non-det items, and it does so with a background colour.
		if (!isDet) {
		    backgroundColor = getNonDetColor();
		}

		break;

	    case CoverageView.RAW_CLAUSE_NO_COLUMN: /* Clause # */

		if (useFixedWidthDigits)
		    cellFont = getFixedWidthCellFont();

		break;

	    case CoverageView.RAW_LINE_COLUMN: /* Line # */

		if (useFixedWidthDigits)
		    cellFont = getFixedWidthCellFont();

		break;

	    case CoverageView.RAW_UNIT_COLUMN: /* Short file name */

		if (useFixedWidthPaths)
		    cellFont = getFixedWidthCellFont();

		break;

	    default:
		// An unknown column still gets the text "?" and default colours when assertions are off.
		assert Utils.unexpected();
		break;

	    }

	    // The font is set only when a column chose one; the other properties are always set, and
	    // null means the viewer's default.
	    if (cellFont != null)
		cell.setFont(cellFont);
	    cell.setText(columnText);
	    cell.setImage(columnImage);
	    cell.setForeground(foregroundColor);
	    cell.setBackground(backgroundColor);
	    cell.setStyleRanges(styleRanges);

	}
	// Non-CoverageItem elements skip all of the above and go straight to the superclass.
	super.update(cell);
    }

    /**
     * Copies the font data, marks each entry bold and creates a new Font on the same device. Once
     * created, it is returned for any argument; before that, a null font gives null.
     */
    private Font getBoldFont(Font font) {
	if (boldFont == null) {
	    if (font != null) {
		FontData[] data = font.getFontData();
		for (int i = 0; i < data.length; i++)
		    data[i].setStyle(SWT.BOLD);
		boldFont = new Font(font.getDevice(), data);
	    } else {
		Utils.noop();
	    }
	}
	return boldFont;
    }

    /**
     * tooltip selects the longer wording. For example, 5 hits on a non-det item gives "5 hits,
     * some non-det.", while 0 hits gives "0 hits." whatever isDet returns.
     */
    private String getColumnText(final CoverageItem item, int columnIndex, final boolean tooltip) {
	String result = "";
	/* TODO: cache strings - they are most likely used repeatedly */
	IName file = item.getFile();

	switch (columnIndex) {

	case CoverageView.RAW_PREDREF_COLUMN: /* "Predicate" */
	    if (tooltip) {
		return item.getPredRef().toString();
	    }
	    return item.getPredRef().toString();

	case CoverageView.RAW_HITS_COLUMN: /* "Hits" */
	    if (tooltip) {
		if ((item.getHits() > 0) && !item.isDet())
		    return item.getHits() + " hits, some non-det.";
		else
		    return item.getHits() + " hits.";
	    }
	    return String.valueOf(item.getHits());

	case CoverageView.RAW_CLAUSE_NO_COLUMN: /* "Clause #" */
	    if (tooltip) {
		return "Clause #" + item.getClauseNo();
	    }
	    return String.valueOf(item.getClauseNo());

	case CoverageView.RAW_LINE_COLUMN: /* "Line #" */
	    if (tooltip) {
		return "Line " + item.getLineNo();
	    }
	    return String.valueOf(item.getLineNo());

	case CoverageView.RAW_UNIT_COLUMN: /* "Short path" */
	    // The tooltip shows the file's full string form; the cell shows it through
	    // getPrettyLocationString. A null file or string prints as its String.valueOf form.
	    Object pretty = file;
	    if (tooltip) {
		return String.valueOf(file);
	    } else {
		if (file != null) {
		    String s = file.getString();
		    if (s != null) {
			pretty = getPrettyLocationString(s);
			assert pretty != null;
		    }
		}
	    }
	    return String.valueOf(pretty); /* null -> 'null' */

	default:
	    assert false; /* => bug */
	    result = "?";
	}
	return result;
    }

    /**
     * Goes through the shared cache when one was given.
     */
    protected String getPrettyLocationString(String s) {
	if (iLabelCache != null) {
	    return iLabelCache.getPrettyLocationString(s);
	} else {
	    return s;
	}
    }

    /**
     * The cell text, in the short form that update draws.
     */
    public String getColumnText(CoverageItem item, int columnIndex) {
	return getColumnText(item, columnIndex, !TOOLTIP);
    }

    /**
     * Returns null, so update sets no image.
     */
    private Image getColumnImage(CoverageItem item, int columnIndex) {
	// no images yet
	return null;
    }

    /*
     * TODO: full info, or simpler... right now it's duplicating info, might be ok
     */

    public String getToolTipText(CoverageItem item, int index) {
	// Tooltip form of getColumnText for the given column.
	return getColumnText(item, index, TOOLTIP);
    }

    /*
     * === colors
     */

    private void setupColors() {
	// Keys that already have a value are left alone, so calling this again does not overwrite
	// them.
	for (final String s : CoverageLabelProvider.COLOR_PROPERTIES) {
	    if (!colorRegistry.hasValueFor(s))
		colorRegistry.put(s, PreferenceConverter.getColor(preferenceStore, s));
	}
    }

    private Color getColor(String colorName) {
	assert Arrays.asList(COLOR_PROPERTIES).contains(colorName);
	// Returns null when the key is missing, which fails the assert when assertions are on.
	Color color = colorRegistry.get(colorName);
	if (color == null) {
	    Utils.noop();
	    assert false; // should be set based on PreferenceConstants
	}
	return color;
    }

    /**
     * Only the non-det colour comes from the registry; the det and alert getters return null.
     */
    public Color getNonDetColor() { return getColor(PreferenceConstants.P_COVERAGE_NONDET_COLOR); }
    public Color getDetColor() { return null; }
    public Color getAlertColor() { return null; }

    /*
     * === fonts
     * TODO: some user-configurable fixed width
     */

    private Font getFixedWidthCellFont() {
	// Shared JFace font, so it is not disposed here.
	return JFaceResources.getTextFont();
    }

}
