/*
 * Supplies cell text, fonts, colors and tooltips for the profile view's column viewer, with one
 * provider per column, selected by the index given to the constructor. Rows are either a
 * ProfileItem or one of its CountedCall entries, and update picks text, font and styling from the
 * column index. The predicate column highlights filter matches in bold, and the calls column tints
 * non-deterministic rows. The predicate-column tooltip of a ProfileItem is a multi-line,
 * space-padded table of callers, the item itself and callees, built by format. Colors are seeded
 * from the preference store into the plugin color registry in initialize; a registry listener
 * triggers an asynchronous viewer refresh when one of those colors changes, and dispose detaches
 * it.
 */
package se.melnenex.sicstus.ui.profile.providers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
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
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;

import se.melnenex.sicstus.core.coverage.ProfileItem;
import se.melnenex.sicstus.core.coverage.ProfileItem.CountedCall;
import se.melnenex.sicstus.core.model.PrologLoadUnitModelManager;
import se.melnenex.sicstus.ide.plugin.Plugin;
import se.melnenex.sicstus.ide.plugin.PluginLog;
import se.melnenex.sicstus.preferences.PreferenceConstants;
import se.melnenex.sicstus.scanner.IName;
import se.melnenex.sicstus.scanner.IQualifiedFunctorReference;
import se.melnenex.sicstus.ui.profile.ProfileView;
import se.melnenex.sicstus.ui.profile.filter.ProfileFilter;
import se.melnenex.sicstus.utils.Utils;

public class ProfileLabelProvider extends StyledCellLabelProvider {

    /**
     * The three color keys serve both as preference-store keys and as color-registry keys, so
     * setupColors can copy each preference straight into the registry under the same name.
     */
    private static final String[] COLOR_PROPERTIES = {
        PreferenceConstants.P_COVERAGE_ALERT_COLOR,
        PreferenceConstants.P_COVERAGE_HIT_COLOR,
        PreferenceConstants.P_COVERAGE_NONDET_COLOR,
    };

    private final IPreferenceStore preferenceStore;
    private final ColorRegistry colorRegistry;
    
    /**
     * Reacts only to the three coverage color keys; any other registry change, or an event with no
     * property name, is ignored so the viewer is not refreshed needlessly.
     */
    private final IPropertyChangeListener colorRegistryListener = new IPropertyChangeListener() {
        
        @Override
        public void propertyChange(final PropertyChangeEvent event) {
            final String property = event.getProperty();
            if (property == null) {
                return;
            }
            for (final String p : COLOR_PROPERTIES) {
            if (p.equals(property)) {
                    scheduleRedraw();
                    return;
                }
            }
        }
    };
    
    
    /**
     * Optional; when null, update does no match highlighting.
     */
    private ProfileFilter filter;
    private Color filterColor;
    /**
     * Created lazily by getBoldFont and owned by this provider, which is why dispose releases it.
     */
    private Font boldFont;
    
    /**
     * Column this instance renders; -1 when built with the no-argument constructor.
     */
    private final int iColumnIndex;

    public static final boolean EXPECTED = true;
    
    
    /**
     * Controls whether module names are abbreviated or not.
     */
    private static final boolean ELIDE_MODULE = true;
    
    
    /**
     * The registry listener is removed so the registry no longer calls back into a disposed
     * provider. The bold font is disposed because it was created here with new Font; the JFace
     * text font is not, since JFaceResources owns it.
     */
    @Override
    public void dispose() {
        super.dispose();
        this.colorRegistry.removeListener(this.colorRegistryListener);
        if (this.boldFont != null) {
            this.boldFont.dispose();
            this.boldFont = null;
        }
    }

    /**
     * The refresh is posted with asyncExec so it runs on the UI thread after the event returns. A
     * viewer without a live control is skipped, and asyncExec on a disposed display throws
     * SWTException, which is logged instead of propagated.
     */
    protected void scheduleRedraw() {
        final ColumnViewer v = this.getViewer();
        if (v == null) {
            return;
        }
        final Control c = v.getControl();
        if (c == null || c.isDisposed()) {
            return;
        }
        final Display d = c.getDisplay();
        try {
            d.asyncExec(new Runnable() {
                    @Override
                    public void run() {
                        v.refresh(true);
                    }
                });
        } catch (final SWTException e) {
        	PluginLog.logError(e);
        }
    }
    
    /**
     * Colors are copied into the registry before the listener is attached, so filling missing
     * entries here does not set off a redraw.
     */
    @Override
    public void initialize(final ColumnViewer viewer, final ViewerColumn column) {
        super.initialize(viewer, column);
        this.setupColors();
        this.colorRegistry.addListener(this.colorRegistryListener);
    }

    /**
     * With index -1, tooltip text goes through the default branch of getColumnText.
     */
    public ProfileLabelProvider() {
    	this(-1);
    }

    public ProfileLabelProvider(final int column) {
        this.preferenceStore = Plugin.getDefault().getPreferenceStore();
        this.colorRegistry = Plugin.getDefault().getColorRegistry();
        this.iColumnIndex = column;
    }
    
    public void setFilter(final ProfileFilter filter) {
        this.filter = filter;
    }
    
    /**
     * Tooltip text uses the column fixed at construction, not a column taken from the event, and
     * any element that is neither a ProfileItem nor a CountedCall gets no tooltip.
     */
    @Override
    public String getToolTipText(final Object cellElement) {
        if (cellElement instanceof ProfileItem) {
            final ProfileItem item = (ProfileItem) cellElement;
            return this.getColumnText(item, this.iColumnIndex, true);
        } else if (cellElement instanceof ProfileItem.CountedCall) {
            final ProfileItem.CountedCall countedCall = (ProfileItem.CountedCall) cellElement;
            return this.getColumnText(countedCall, this.iColumnIndex, true);
        } else {
            return null;
        }
    }
    
    @Override
    public Point getToolTipShift(final Object object) {
        return super.getToolTipShift(object);
    }
    
    @Override
    public int getToolTipDisplayDelayTime(final Object object) {
        return super.getToolTipDisplayDelayTime(object);
    }
    
    @Override
    public int getToolTipTimeDisplayed(final Object object) {
        return super.getToolTipTimeDisplayed(object);
    }
    
    /**
     * Both fixed-width flags are constant true, so every handled column uses the text font. A
     * CountedCall row takes its determinism from the call itself but its declarations from its
     * owning ProfileItem. Elements of other types leave the cell untouched and go straight to
     * super.update.
     */
    @Override
    public void update(final ViewerCell cell) {
        final boolean useFixedWidthNames = true;
        final boolean useFixedWidthDigits = true;
    	final int columnIndex = cell.getColumnIndex();
        assert Utils.expect(columnIndex == this.iColumnIndex);
        final Object cellElement = cell.getElement();
        ProfileItem profileItem = null;
        CountedCall countedCall = null;
        if (cellElement instanceof ProfileItem.CountedCall) {
            countedCall = (ProfileItem.CountedCall) cellElement;
            profileItem = countedCall.getItem();
        } else if (cellElement instanceof ProfileItem) {
            profileItem = (ProfileItem) cellElement;
        }
        if (profileItem != null) {
            final boolean isNondet = (countedCall != null ? !countedCall.isDet() :
                !profileItem.isDet());
            Font cellFont = null;
            Color foregroundColor = null;
            Color backgroundColor = null;
            StyleRange[] styleRanges = null;
            Image columnImage = null;
            String columnText;
            if (countedCall != null) {
                columnText = this.getColumnText(countedCall, columnIndex);
            } else {
                columnText = this.getColumnText(profileItem, columnIndex);
            }
            if (countedCall != null) {
                columnImage = this.getColumnImage(countedCall, columnIndex);
            } else {
                columnImage = this.getColumnImage(profileItem, columnIndex);
            }
            switch (columnIndex) {
            case ProfileView.PREDREF_COLUMN: {
                if (useFixedWidthNames) {
                    cellFont = this.getFixedWidthCellFont();
                }
                // Highlighting applies only to ProfileItem rows. The filter returns a flat array
                // of (start, length) pairs; for example {0,3,7,2} yields bold ranges covering
                // characters 0..2 and 7..8. The loop reads pairs from index 1, so a trailing odd
                // element is ignored, and the assert expects pairs in increasing, non-overlapping
                // order.
                if (this.filter != null && countedCall == null) {
                    final int[] ranges = this.filter.matchingRanges(profileItem, columnIndex);
                    if (ranges != null && ranges.length > 0) {
                        final List<StyleRange> styleRange = new ArrayList<StyleRange>();
                        int lastEnd = -1;
                        for (int i = 1; i < ranges.length; i += 2) {
                            final int start = ranges[i - 1];
                            final int length = ranges[i];
                            assert lastEnd < start && length > 0;
                            final StyleRange myStyleRange = new StyleRange(start, length, foregroundColor, this.filterColor);
                            myStyleRange.fontStyle = SWT.BOLD;
                            // The bold font is derived from the fixed-width font when one was
                            // chosen, so highlighted text keeps the cell's glyph widths.
                            final Font font = getBoldFont(cellFont != null ? cellFont : cell.getFont());
                            if (font != null) {
                                myStyleRange.font = font;
                            }
                            styleRange.add(myStyleRange);
                            lastEnd = start + length;
                        }
                        styleRanges = styleRange.toArray(new StyleRange[styleRange.size()]);
                    }
                }
                break;
            }
            case ProfileView.CALLS_COLUMN: {
                if (useFixedWidthDigits ) {
                    cellFont = this.getFixedWidthCellFont();
                }
                // Non-deterministic rows get the expected nondet color, switched to the alert
                // color when the predicate is declared determinate and not also declared
                // non-determinate.
                if (isNondet) {
                    backgroundColor = this.getNonDetColor();
                    if (profileItem.isDeclaredDeterminate() && !profileItem.isDeclaredNonDeterminate()) {
                        backgroundColor = this.getNonDetColor(!EXPECTED);
                    }
                }
                break;
            }
            case ProfileView.CHOICE_POINTS_COLUMN: {
                if (useFixedWidthDigits ) {
                    cellFont = this.getFixedWidthCellFont();
                }
                break;
            }
            case ProfileView.INSTRUCTIONS_COLUMN: {
                if (useFixedWidthDigits ) {
                    cellFont = this.getFixedWidthCellFont();
                }
                break;
            }
            default: {
                assert Utils.unexpected();
                break;                
            }
            }

            // The font is set only when chosen, but text, image, colors and style ranges are
            // always assigned, nulls included, so values left over from a previously shown element
            // are cleared.
            if (cellFont != null) {
                cell.setFont(cellFont);
            }
            
            cell.setText(columnText);
            cell.setImage(columnImage);
            cell.setForeground(foregroundColor);
            cell.setBackground(backgroundColor);
            cell.setStyleRanges(styleRanges);
        }

        super.update(cell);
    }

    /**
     * Only keys missing from the registry are filled from the preference store, so a value already
     * in the shared registry is kept.
     */
    private void setupColors() {
        for (final String s : ProfileLabelProvider.COLOR_PROPERTIES) {
            if (!this.colorRegistry.hasValueFor(s)) {
                this.colorRegistry.put(s, PreferenceConverter.getColor(this.preferenceStore, s));
            }
        }
    }

    /**
     * Expects one of the three coverage keys and a registry entry for it, which setupColors
     * provides once initialize has run.
     */
    private Color getColor(final String colorName) {
        assert Arrays.asList(ProfileLabelProvider.COLOR_PROPERTIES).contains(colorName);
        final Color color = this.colorRegistry.get(colorName);
        if (color == null) {
            Utils.noop();
            assert false;
        }
        return color;
    }

    /** A color used to mark non-deterministic predicates. */
    public Color getNonDetColor() {
        return this.getNonDetColor(EXPECTED);
    }

    /** A color used to mark non-deterministic predicates; the alert color if not expected. */
    public Color getNonDetColor(final boolean expected) {
        if (expected) {
            return this.getColor(PreferenceConstants.P_COVERAGE_NONDET_COLOR);
        } else {
            return this.getColor(PreferenceConstants.P_COVERAGE_ALERT_COLOR);
        }
    }

    /** Deterministic predicates are not marked with a color. */
    public Color getDetColor() {
        return null;
    }

    /**
     * The first non-null font passed in decides the bold font; later calls return that cached font
     * whatever argument they get. The FontData array from getFontData is modified in place with
     * bold style and then used to create the new font on the same device.
     */
    private Font getBoldFont(final Font font) {
        if (this.boldFont == null) {
            if (font != null) {
                final FontData[] data = font.getFontData();
                for (int i = 0; i < data.length; i++) {
                    data[i].setStyle(SWT.BOLD);
                }
                this.boldFont = new Font(font.getDevice(), data);
            } else {
                Utils.noop();
            }
        }
        return this.boldFont;
    }

    /**
     * In the calls-column tooltip, the declaration note is added only when the item has calls and
     * is not deterministic. The four declaration combinations map to four notes, the last being an
     * empty string.
     */
    private String getColumnText(final ProfileItem item, final int columnIndex, final boolean tooltip) {
        switch (columnIndex) {
        case ProfileView.PREDREF_COLUMN: {
            if (tooltip) {
                return format(item);
            } else {
                return item.getPredRef().toString();
            }
        }
        case ProfileView.CALLS_COLUMN: {
            if (tooltip) {
                if (item.getCalls() > 0 && !item.isDet()) {
                    final boolean declDet = item.isDeclaredDeterminate();
                    final boolean declNonDet = item.isDeclaredNonDeterminate();
                    String extra;
                    if (declDet && declNonDet) {
                        extra = " Declared both determinate and non-determinate.";
                    } else if (declDet && !declNonDet) { 
                        extra = " NOTE: Declared determinate!";
                    } else if (!declDet && declNonDet) {
                        extra = " Declared non-determinate.";
                    } else {
                        assert !declDet && !declNonDet;
                        extra = "";
                    }
                    return item.getCalls() + " calls, some non-det." + extra;
                } else {
                    return item.getCalls() + " calls.";
                }
            } else {
                return String.valueOf(item.getCalls());
            }
        }
        case ProfileView.CHOICE_POINTS_COLUMN: {
            if (tooltip) {
                return item.getChoicePoints() + " choice points accessed.";
            } else {
                return String.valueOf(item.getChoicePoints());
            }
        }
        case ProfileView.INSTRUCTIONS_COLUMN: {
            if (tooltip) {
                return item.getInstructions() + " instructions.";
            } else {
                return String.valueOf(item.getInstructions());
            }
        }
        default: {
            assert false;
            return "?";
        }
        }
    }
    
    /**
     * Builds a right-aligned, fixed-width table: a header, a dashed rule, one row per caller, the
     * item's own row, then one row per callee. Null caller or callee arrays count as empty. Column
     * widths come from a first pass over every row that will be printed.
     */
    private String format(final ProfileItem item) {
        final ProfileItem.CountedCall[] calls = item.getCallers() != null ? item.getCallers() : new ProfileItem.CountedCall[0];
        final ProfileItem.CountedCall[] returns = item.getCallees() != null ? item.getCallees() : new ProfileItem.CountedCall[0];
        
        final String instructionsColumnTitle = "insns";
        final String choicePointsColumnTitle = "try/retry";
        final String countColumnTitle = "called";
        final String totalColumnTitle = ""; // the total column has no title
        final String nameColumnTitle = "name";
        
        // When all rows share one module, module qualifiers are dropped and the narrower
        // short-name widths are used.
        final HashSet<IName> modules = new HashSet<IName>();
        
        long maxInstructionsCount = 0;
        long maxChoicePointsCount = 0;
        long maxCountCount = 0;
        long maxTotalCount = 0;
        int maxFullNameWidth = nameColumnTitle.length();
        int maxShortNameWidth = nameColumnTitle.length();
        
        // Caller and callee rows add only counts, totals and names to the width pass. Instruction
        // and choice-point widths come from the item alone, since only its row prints them, and
        // the item row prints no total.
        for (final ProfileItem.CountedCall call : calls) {
            maxCountCount = Math.max(maxCountCount, call.getCount());
            maxTotalCount = Math.max(maxTotalCount, call.getTotal());
            maxFullNameWidth = Math.max(maxFullNameWidth, prettyName(call.getPredRef(), false).length());
            maxShortNameWidth = Math.max(maxShortNameWidth, prettyName(call.getPredRef(), true).length());
            modules.add(call.getPredRef().getModule());
        }
        maxInstructionsCount = Math.max(maxInstructionsCount, item.getInstructions());
        maxChoicePointsCount = Math.max(maxChoicePointsCount, item.getChoicePoints());
        maxCountCount = Math.max(maxCountCount, item.getCalls());
        maxFullNameWidth = Math.max(maxFullNameWidth, prettyName(item.getPredRef(), false).length());
        maxShortNameWidth = Math.max(maxShortNameWidth, prettyName(item.getPredRef(), true).length());
        modules.add(item.getPredRef().getModule());
        for (final ProfileItem.CountedCall call : returns) {
            maxCountCount = Math.max(maxCountCount, call.getCount());
            maxTotalCount = Math.max(maxTotalCount, call.getTotal());
            maxFullNameWidth = Math.max(maxFullNameWidth, prettyName(call.getPredRef(), false).length());
            maxShortNameWidth = Math.max(maxShortNameWidth, prettyName(call.getPredRef(), true).length());
            modules.add(call.getPredRef().getModule());
        }
        final boolean isSingleModule = modules.size() == 1;
        final boolean elideModule = ELIDE_MODULE && isSingleModule;
        final int maxNameWidth = elideModule ? maxShortNameWidth : maxFullNameWidth;
        final int maxInstructionsCountWidth = Long.toString(maxInstructionsCount).length();
        final int maxChoicePointsCountWidth = Long.toString(maxChoicePointsCount).length();
        final int maxCountCountWidth = Long.toString(maxCountCount).length();
        final int maxTotalCountWidth = Long.toString(maxTotalCount).length();
        final int maxInstructionsTextWidth = Math.max(maxInstructionsCountWidth, instructionsColumnTitle.length());
        final int maxChoicePointsTextWidth = Math.max(maxChoicePointsCountWidth, choicePointsColumnTitle.length());
        final int maxCountTextWidth = Math.max(maxCountCountWidth, countColumnTitle.length());
        final int maxTotalTextWidth = Math.max(maxTotalCountWidth, totalColumnTitle.length());
        final int maxNameTextWidth = Math.max(maxNameWidth, nameColumnTitle.length());
        
        // Each column is its widest text plus one leading and two trailing spaces; the total
        // column gets no padding. Example: a largest count of 1234 gives width 4, the title
        // "called" gives 6, so countColumnWidth is 1+6+2 = 9.
        final int instructionsColumnWidth = 1 + maxInstructionsTextWidth + 2;
        final int choicePointsColumnWidth = 1 + maxChoicePointsTextWidth + 2;
        final int countColumnWidth = 1 + maxCountTextWidth + 2;
        final int totalColumnWidth = 0 + maxTotalTextWidth + 0;
        final int nameColumnWidth = 1 + maxNameTextWidth + 2;
        int columnWidth;
        int txtLength;
        StringBuilder sb = new StringBuilder();
        leftPad(sb, instructionsColumnTitle, instructionsColumnWidth);
        leftPad(sb, choicePointsColumnTitle, choicePointsColumnWidth);
        {
            final String txt = countColumnTitle;
            columnWidth = countColumnWidth;
            txtLength = 1 + txt.length() + 1;
            for (int i = columnWidth; i > txtLength; --i) {
                sb.append(" ");
            }
            sb.append(" ");
            sb.append(txt);
            sb.append(" ");
        }
        {
            final String txt = totalColumnTitle;
            leftPad(sb, txt, totalColumnWidth);
        }
        {
            emitName(sb, nameColumnTitle, nameColumnWidth);
            sb.append("\n");
        }
        {
            final String txt = "";
            columnWidth = 0;
            columnWidth += countColumnWidth;
            columnWidth += totalColumnWidth;
            columnWidth += instructionsColumnWidth;
            columnWidth += choicePointsColumnWidth;
            columnWidth += nameColumnWidth;
            for (int i = columnWidth; i > txt.length(); --i) {
                sb.append("-");
            }
            sb.append(txt);
            sb.append("\n");
        }

        for (final ProfileItem.CountedCall call : calls) {
            emitCall(instructionsColumnWidth, sb, call, choicePointsColumnWidth, countColumnWidth, totalColumnWidth, nameColumnWidth, elideModule);
        }

        {   
            leftPad(sb, Long.toString(item.getInstructions()), instructionsColumnWidth);
            leftPad(sb, Long.toString(item.getChoicePoints()), choicePointsColumnWidth);
        }
        {
            final String txt = Long.toString(item.getCalls());
            columnWidth = countColumnWidth;
            txtLength = 1 + txt.length() + 1;
            for (int i = columnWidth; i > txtLength; --i) {
                sb.append(" ");
            }
            if (item.isDet()) {
                sb.append(" ");
            } else {
                sb.append("*");
            }
            sb.append(txt);
            sb.append(" ");
        }

        {   
            // The item row has no total, so this pads the total column with blanks to keep the
            // name column aligned.
            final String txt = "";
            leftPad(sb, txt, totalColumnWidth);
        }
        {
            final String name = prettyName(item.getPredRef(), elideModule);
            emitName(sb, name, nameColumnWidth);
            sb.append("\n");
        }

        for (final ProfileItem.CountedCall call : returns) {
            emitCall(instructionsColumnWidth, sb, call, choicePointsColumnWidth, countColumnWidth, totalColumnWidth, nameColumnWidth, elideModule);
        }
        return sb.toString();
        
    }
    
    /**
     * Caller and callee rows leave the instruction and choice-point columns blank and print
     * "count/total". The '/' fills the character that the item row uses for its trailing space, so
     * both row kinds keep the same width.
     */
    private StringBuilder emitCall(final int instructionsColumnWidth,
                                   final StringBuilder sb,
                                   final ProfileItem.CountedCall call,
                                   final int choicePointsColumnWidth,
                                   final int countColumnWidth,
                                   final int totalColumnWidth,
                                   final int nameColumnWidth,
                                   final boolean elideModule)
    {
        {
            leftPad(sb, "", instructionsColumnWidth);
            leftPad(sb, "", choicePointsColumnWidth);
            
        }
        {
            emitCount(sb, call, countColumnWidth);
            sb.append("/");
            final String txt = Long.toString(call.getTotal());
            leftPad(sb, txt, totalColumnWidth);
        }

        {
            final String name = prettyName(call.getPredRef(), elideModule);
            emitName(sb, name, nameColumnWidth);
            sb.append("\n");
        }
        return sb;
    }
    
    /**
     * With elision on, the key is built from name and arity alone with a null module, so it comes
     * out shorter than predRef.toString().
     */
    private String prettyName(final IQualifiedFunctorReference predRef,
                              final boolean elideModule)
    {
        return elideModule 
        ? PrologLoadUnitModelManager.makePredicateKey(predRef.getName(), predRef.getArity(), null).toString()
        : predRef.toString();
    }
    
    /**
     * Always right-aligns, since rightAlignName is constant true. Text wider than columnWidth is
     * appended in full, with no truncation.
     */
    private StringBuilder emitName(final StringBuilder sb,
            final String txt,
            final int columnWidth)
    {
        final boolean rightAlignName = true;
        int txtLength;
        txtLength = txt.length();
        if (rightAlignName) {
            for (int i = columnWidth; i > txtLength; --i) {
                sb.append(" ");
            }
            sb.append(txt);
        } else {
            sb.append(txt);
            for (int i = columnWidth; i > txtLength; --i) {
                sb.append(" ");
            }
        }
        return sb;
    }
    
    /**
     * Right-aligns within countColumnWidth minus one, leaving room for the '/' or trailing space
     * that callers add. The marker is '*' for a non-deterministic call and a space otherwise.
     */
    private void emitCount(final StringBuilder sb,
                           final ProfileItem.CountedCall call,
                           final int countColumnWidth)
    {
        final String txt = Long.toString(call.getCount());
        final int txtLength = 1 + txt.length() + 1;
        for (int i = countColumnWidth; i > txtLength; --i) {
            sb.append(" ");
        }
        if (call.isDet()) {
            sb.append(" ");
        } else {
            sb.append("*");
        }
        sb.append(txt);
    }

    /**
     * Pads on the left, so txt ends up right-aligned in columnWidth characters; longer text is
     * appended in full and widens that row.
     */
    private StringBuilder leftPad(final StringBuilder sb,
                                   final String txt,
                                   final int columnWidth)
    {
        for (int i = columnWidth; i > txt.length(); --i) {
            sb.append(" ");
        }
        sb.append(txt);
        return sb;

    }
    
    private String getColumnText(final CountedCall countedCall, final int index) {
         return this.getColumnText(countedCall, index, false);
    }

    /**
     * CountedCall rows show only a name and a call count. The choice-point and instruction columns
     * stay empty, because those figures belong to the owning ProfileItem. In the predicate column
     * the text is the same whether or not it is for a tooltip.
     */
    private String getColumnText(final CountedCall countedCall, final int columnIndex, final boolean tooltip) {
        final long count = countedCall.getCount();
        switch (columnIndex) {
        case ProfileView.PREDREF_COLUMN: {
            if (tooltip) {
                return countedCall.getPredRef().toString();
            } else {
                return countedCall.getPredRef().toString();
            }
        }
        case ProfileView.CALLS_COLUMN: {
            if (tooltip) {
                if (count > 0 && !countedCall.isDet()) {
                    return count + " calls, some non-det.";
                } else {
                    return count + " calls.";
                }
            } else {
                return String.valueOf(count);
            }
        }
        case ProfileView.CHOICE_POINTS_COLUMN: {
            return "";
        }
        case ProfileView.INSTRUCTIONS_COLUMN: {
            return "";
        }
        default: {
            assert false;
            return "?";
        }
        }
    }

    
    /**
     * Cell text without tooltip detail: plain numbers and the qualified predicate name.
     */
    public String getColumnText(final ProfileItem item, final int columnIndex) {
        return this.getColumnText(item, columnIndex, false);
    }


    private Image getColumnImage(final ProfileItem item, final int columnIndex) {
        return null;
    }

    private Image getColumnImage(final CountedCall countedCall, final int index) {
        return null;
    }


    /**
     * Lets callers request tooltip text for any column, not only the one this instance was built
     * for.
     */
    public String getToolTipText(final ProfileItem item, final int index) {
        return this.getColumnText(item, index, true);
    }

    /**
     * The tooltip from format is laid out with spaces, so it only lines up in a fixed-width font;
     * the JFace text font is used for that, as in the cells.
     */
    @Override
    public Font getToolTipFont(final Object object) {
        return JFaceResources.getTextFont();
    }
    
    /**
     * Cells use the same text font as the tooltip, so digits and names line up from row to row.
     */
    private Font getFixedWidthCellFont() {
        return JFaceResources.getTextFont();
    }
}
