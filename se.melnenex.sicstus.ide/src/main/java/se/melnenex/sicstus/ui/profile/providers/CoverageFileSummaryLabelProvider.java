/*
 * Draws the cells of the per-file coverage summary table, with one instance per column. update
 * takes a cell's text from getColumnText and switches every summary column to the JFace text font.
 * In the file column it also bolds the spans that the optional filter reports as matches. Tooltips
 * call getColumnText in tooltip mode, which gives the full file name and worded counts. File paths
 * are shortened through the label cache when one is given, and a bold font made on first use is
 * owned here and released in dispose.
 */
package se.melnenex.sicstus.ui.profile.providers;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.viewers.ColumnViewer;
import org.eclipse.jface.viewers.StyledCellLabelProvider;
import org.eclipse.jface.viewers.ViewerCell;
import org.eclipse.jface.viewers.ViewerColumn;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyleRange;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;

import se.melnenex.sicstus.scanner.IName;
import se.melnenex.sicstus.ui.profile.CoverageView;
import se.melnenex.sicstus.ui.profile.filter.CoverageSummaryFilter;
import se.melnenex.sicstus.utils.Utils;

public class CoverageFileSummaryLabelProvider extends StyledCellLabelProvider {

	private static final boolean TOOLTIP = true;
	/**
	 * Optional. While it is null, the file column is drawn without match highlighting.
	 */
	private CoverageSummaryFilter iFilter;
	private Color filterColor;
	/**
	 * Made lazily by getBoldFont and owned by this provider, which is why dispose releases it and
	 * clears the field.
	 */
	private Font boldFont;

	private final int iMyColumn;
	private final CoverageViewLabelCache iLabelCache;


	@Override
	public void dispose() {
		super.dispose();
		if(boldFont != null) {
			boldFont.dispose();
			boldFont = null;
		}
	}

	@Override
	public void initialize(ColumnViewer viewer, ViewerColumn column) {
		super.initialize(viewer, column);
		if(viewer == null) {
			Utils.noop();
		}
	}

	/**
	 * column is the index that tooltips are answered for. labelCache may be null, in which case
	 * paths are shown as given.
	 */
	public CoverageFileSummaryLabelProvider(int column, CoverageViewLabelCache labelCache) {
		iMyColumn = column;
		iLabelCache = labelCache;
	}

	public void setFilter(CoverageSummaryFilter summaryTablefilter) {
		iFilter = summaryTablefilter;
	}

	@Override
	public String getToolTipText(Object cellElement) {
		// Elements that are not summary items get null, so no tooltip is shown for them.
		if (cellElement instanceof CoverageFileSummaryItem) {

			CoverageFileSummaryItem item = (CoverageFileSummaryItem) cellElement;
			return getToolTipText(item, iMyColumn);
		}

		return null;
	}


	@Override
	public Point getToolTipShift(Object object) {
		return super.getToolTipShift(object);
	}

	@Override
	public int getToolTipDisplayDelayTime(Object object) {
		return super.getToolTipDisplayDelayTime(object);
	}

	@Override
	public int getToolTipTimeDisplayed(Object object) {
		return super.getToolTipTimeDisplayed(object);
	}

	@Override
	public void update(ViewerCell cell) {

		final boolean useFixedWidthDigits = true;
		final boolean useFixedWidthPaths = true;

		Object cellElement = cell.getElement();

		if (cellElement instanceof CoverageFileSummaryItem) {

			CoverageFileSummaryItem item = (CoverageFileSummaryItem) cellElement;

			String columnText;
			Font cellFont = null;
			Color foregroundColor;
			Color backgroundColor;
			final int columnIndex = cell.getColumnIndex();
			StyleRange[] styleRanges = null;

			columnText = getColumnText(item, columnIndex);
			foregroundColor = null;
			backgroundColor = null;
			Image columnImage = getColumnImage(item, columnIndex);

			switch (columnIndex) {

				case CoverageView.SUMMARY_UNIT_COLUMN: // FILE

					if (useFixedWidthPaths) {
						cellFont = getFixedWidthCellFont();
					}

					if(iFilter != null) {
						// ranges is read as (start, length) pairs. For example, {2, 3, 10, 4}
						// bolds three characters from offset 2 and four from offset 10. A trailing
						// odd element is skipped, because the loop starts at index 1 and steps by
						// two.
						int[] ranges = iFilter.matchingRanges(item, columnIndex);

						if(ranges != null && ranges.length > 0) {

							List<StyleRange> styleRange = new ArrayList<>();
							int lastEnd = -1;
							// ranges holds (start, length) pairs of the filter matches
							for(int i=1; i < ranges.length; i+=2) {
								int start = ranges[i-1];
								int length = ranges[i];

								// Matches must be ascending and not overlap, with a positive
								// length. This is checked only when assertions are enabled.
								assert lastEnd < start && length > 0;

								// The foreground is null, so the cell's own colour shows through,
								// and filterColor fills the background of each match.
								StyleRange myStyleRange = new StyleRange( start, length, foregroundColor, filterColor );
								myStyleRange.fontStyle = SWT.BOLD;

								// The bold font is derived from the fixed-width font when one was
								// chosen, and from the cell's font otherwise.
								Font font = getBoldFont(cellFont != null ? cellFont : cell.getFont());
								if(font != null) {
									myStyleRange.font = font;
								}

								styleRange.add(myStyleRange);
								lastEnd = start + length;
							}
							styleRanges = styleRange.toArray(new StyleRange[styleRange.size()]);

						}
					}
					break;

				case CoverageView.SUMMARY_PREDICATES_COLUMN: // PREDICATES

					if (useFixedWidthDigits) {
						cellFont = getFixedWidthCellFont();
					}
					break;

				case CoverageView.SUMMARY_PREDICATES_HITS_COLUMN: // PREDICATES HIT

					if (useFixedWidthDigits) {
						cellFont = getFixedWidthCellFont();
					}
					break;

				case CoverageView.SUMMARY_CLAUSES_COLUMN: // CLAUSES

					if (useFixedWidthDigits) {
						cellFont = getFixedWidthCellFont();
					}
					break;

				case CoverageView.SUMMARY_CLAUSES_HITS_COLUMN: // CLAUSES HIT

					if (useFixedWidthDigits) {
						cellFont = getFixedWidthCellFont();
					}
					break;

				case CoverageView.SUMMARY_CLAUSES_HITS_PERCENT_COLUMN: // COVERAGE (%)

					if (useFixedWidthDigits) {
						cellFont = getFixedWidthCellFont();
					}
					break;

				default:
					assert Utils.unexpected();
					break;
			}

			// A font is set only when a column picked one; otherwise the cell keeps its current
			// font.
			if (cellFont != null) {
				cell.setFont(cellFont);
			}
			cell.setText(columnText);
			cell.setImage(columnImage);
			cell.setForeground(foregroundColor);
			cell.setBackground(backgroundColor);
			cell.setStyleRanges(styleRanges);
		}

		// Reached for every element, including ones that are not summary items, after all cell
		// properties above have been set.
		super.update(cell);
	}

	/**
	 * Builds the bold font once, from the first non-null font passed in, and returns that same
	 * instance afterwards whatever font later callers pass. With no font built yet and a null
	 * argument it returns null, and the style range then keeps only its bold style flag.
	 */
	private Font getBoldFont(Font font) {
		if(boldFont == null) {
			if(font != null) {
				FontData[] data = font.getFontData();
				for(int i=0; i < data.length; i++) {
					data[i].setStyle(SWT.BOLD);
				}
				boldFont = new Font(font.getDevice(), data);
			}
			else {
				Utils.noop();
			}
		}
		return boldFont;
	}


	/**
	 * tooltip selects the longer wording: the full file name instead of the shortened path, and
	 * counts followed by a noun.
	 */
	private String getColumnText(CoverageFileSummaryItem item, int columnIndex, boolean tooltip) {

		IName file = item.getFile();

		switch (columnIndex) {
			case CoverageView.SUMMARY_UNIT_COLUMN: // "File"
			{
				Object pretty = file;

				if (tooltip) {
					// Shows the full name, and prints null when the item has no file.
					return String.valueOf(file);
				}

				// If not tooltip, use the pretty location string.
				if (file != null) {
					// When the name has no string, the name object itself is printed unshortened.
					String s = file.getString();
					if (s != null) {
						pretty = getPrettyLocationString(s);
						assert pretty != null;
					}
				}

				return String.valueOf(pretty);
			}

			case CoverageView.SUMMARY_PREDICATES_COLUMN: // "Predicates"
			{
				String predicatesCount = Long.toString(item.getPredicates());

				if (tooltip) {
					return predicatesCount + " predicates.";
				}
				return predicatesCount;
			}

			case CoverageView.SUMMARY_PREDICATES_HITS_COLUMN: // "Predicates hit"
			{

				String predicatesHit = Long.toString(item.getPredicatesHit());

				if (tooltip) {
					return predicatesHit + " predicates hit.";
				}
				return predicatesHit;
			}

			case CoverageView.SUMMARY_CLAUSES_COLUMN: // "Clauses"
			{
				String clausesCount = Long.toString(item.getClauses());

				if (tooltip) {
					return clausesCount + " clauses.";
				}
				return clausesCount;
			}

			case CoverageView.SUMMARY_CLAUSES_HITS_COLUMN: // "Clauses hit"
			{
				String clausesHit = Long.toString(item.getClausesHit());

				if (tooltip) {
					return clausesHit + " clauses hit.";
				}
				return clausesHit;
			}

			case CoverageView.SUMMARY_CLAUSES_HITS_PERCENT_COLUMN: // "Coverage" (%)
			{
				long hits = item.getClausesHit();
				long clauses = item.getClauses();
				// The integer percentage is rounded down: 3 of 8 clauses hit gives 300 / 8 = 37,
				// shown as 37%. With no clauses the value is -1, so the cell stays empty and the
				// tooltip reads no clauses.
				long percentageHit = clauses > 0 ? hits * 100 / clauses : -1;
				String percentageHitText = percentageHit >= 0 ? Long.toString(percentageHit) + "%" : "";

				if (tooltip) {
					if (percentageHit >= 0) {
						return percentageHitText + " clauses hit.";
					} else {
						return "no clauses";
					}
				}
				return percentageHitText;
			}

			default:
				assert false;
				return "?";
		}
	}

	/**
	 * Protected, so a subclass may shorten paths differently. Without a label cache the path is
	 * returned unchanged.
	 */
	protected String getPrettyLocationString(String s) {
		if (iLabelCache != null) {
			return iLabelCache.getPrettyLocationString(s);
		}
		return s;
	}

	public String getColumnText(CoverageFileSummaryItem item, int columnIndex) {
		return getColumnText(item, columnIndex, false);
	}

	/**
	 * No column has an image, so update always sets a null image on the cell.
	 */
	private Image getColumnImage(CoverageFileSummaryItem item, int columnIndex) {
		return null;
	}

	public String getToolTipText(CoverageFileSummaryItem item, int index) {
		return getColumnText(item, index, true);
	}

	/**
	 * Comes from the JFace font registry and is not disposed by this provider, unlike boldFont.
	 */
	private Font getFixedWidthCellFont() {
		return JFaceResources.getTextFont();
	}
}
