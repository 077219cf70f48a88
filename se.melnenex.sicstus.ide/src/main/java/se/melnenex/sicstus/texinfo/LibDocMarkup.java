/*
 * Converts Texinfo documentation into HTML. A Texinfo parser yields a list of Markup nodes, and a
 * recursive renderer walks that tree, appending tags and HTML-quoted text to one StringBuilder.
 * That builder sits in a State object that is passed into and returned from every render call. The
 * nested LibDoc* classes are plain holders for the node kinds: rows, titles, styled runs, lists,
 * tables, quotations and text. Paragraph breaks are managed by trimming trailing newlines and <p>
 * markers off the buffer before block elements. A backwards scan over a small table of known tags
 * decides whether output already sits at the start of a line.
 */
package se.melnenex.sicstus.texinfo;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import se.melnenex.sicstus.core.PrologCore;
import se.melnenex.sicstus.texinfo.LibDoc.DefinedRow;
import se.melnenex.sicstus.texinfo.LibDoc.DefinitionList;
import se.melnenex.sicstus.texinfo.LibDoc.Enumerate;
import se.melnenex.sicstus.texinfo.LibDoc.Itemize;
import se.melnenex.sicstus.texinfo.LibDoc.Markup;
import se.melnenex.sicstus.texinfo.LibDoc.Multitable;
import se.melnenex.sicstus.texinfo.LibDoc.Paragraph;
import se.melnenex.sicstus.texinfo.LibDoc.Preformatted;
import se.melnenex.sicstus.texinfo.LibDoc.Quotation;
import se.melnenex.sicstus.texinfo.LibDoc.Row;
import se.melnenex.sicstus.texinfo.LibDoc.Styled;
import se.melnenex.sicstus.texinfo.LibDoc.Tab;
import se.melnenex.sicstus.texinfo.LibDoc.Text;
import se.melnenex.sicstus.texinfo.LibDoc.Title;
import se.melnenex.sicstus.texinfo.parser.antlr4.Texinfo;
import se.melnenex.sicstus.utils.Utils;

public class LibDocMarkup {
    /**
     * Only static members are used, so instances are never created.
     */
    private LibDocMarkup() {

    }

	
	/**
	 * A row of cells where each column is its own list of Markup nodes; getColumn passes the index
	 * straight to List.get, so an index outside 0..columnCount()-1 throws.
	 */
	public static class LibDocRow implements LibDoc.Row {
		private final List<List<Markup>> iRowContents;

		public LibDocRow( List<List<Markup>> rowContents) {
			iRowContents = rowContents;
		}

		@Override
		public List<Markup> getColumn(int i) {
			return iRowContents.get(i);
		}

		@Override
		public int columnCount() {
			return iRowContents.size();
		}

		@Override
		public String toString() {
			return "LibDocRow ["
					+ (iRowContents != null ? "iRowContents=" + iRowContents
							: "") + "]";
		}


	}

	
	
	// ****************************************************************************
	// Rows
	// ****************************************************************************

	
	public static final class LibDocDefinedRow extends LibDocRow implements DefinedRow {
		/**
		 * Each element is one defined term as a Markup list; the renderer gives each term its own
		 * <dt>, sharing the single description column held by the superclass.
		 */
		private final List<List<Markup>> iDefined;

		public LibDocDefinedRow(List<List<Markup>> rowDefined, List<List<Markup>> rowContents) {
			super(rowContents);
			iDefined = rowDefined;
		}

	
		@Override
		public List<List<Markup>> getDefined() {
			return iDefined;
		}

		@Override
		public String toString() {
			// Prints only the defined terms, not the description columns inherited from LibDocRow.
			return "LibDocDefinedRow ["
					+ (iDefined != null ? "iDefined=" + iDefined : "") + "]";
		}
	}

	
	// ****************************************************************************
	// Tab
	// ****************************************************************************
	public static final class LibDocTab implements Tab {
		private LibDocTab() {
			
		}

		/**
		 * Shared instance; with the constructor private, no other LibDocTab can exist.
		 */
		public static final LibDocTab INSTANCE = new LibDocTab();
		@Override
		public String toString() {
			return "LibDocTab []";
		}

	}

	
	// ****************************************************************************
	// Title
	// ****************************************************************************
	

	public static final class LibDocTitle implements Title {
		private final List<Markup> iContents;

		public LibDocTitle(List<Markup> contents) {
			iContents = contents;
		}

		@Override
		public List<Markup> getContents() {
			return iContents;
		}

		@Override
		public String toString() {
			return "LibDocTitle ["
					+ (iContents != null ? "iContents=" + iContents : "") + "]";
		}
	}

	
	// ****************************************************************************
	// Styled
	// ****************************************************************************

	public static final class LibDocStyled implements Styled {
		private final String iSymbolicStyle;
		private final List<Markup> iContents;
		/**
		 * The style is a symbolic Texinfo name such as code or samp, which the renderer turns into
		 * HTML through LIBDOC_STYLE_TO_HTML or one of its special cases.
		 */
		public LibDocStyled(List<Markup> contents, String style) {
			iSymbolicStyle = style;
			iContents = contents;
		}

		/**
		 * Wraps one Text node in a fixed-size single-element list so it is rendered like any other
		 * contents.
		 */
		public LibDocStyled(Text docText, String style) {
			this(Arrays.asList( (Markup)docText) , style);
		}

		@Override
		public String getStyle() {
			return iSymbolicStyle;
		}

		@Override
		public List<Markup> getContents() {
			return iContents;
		}

		@Override
		public String toString() {
			return "LibDocStyled ["
					+ (iSymbolicStyle != null ? "iSymbolicStyle="
							+ iSymbolicStyle + ", " : "")
							+ (iContents != null ? "iContents=" + iContents : "") + "]";
		}
	}

	

	// ****************************************************************************
	// Paragraph
	// ****************************************************************************
	public static final class LibDocParagraph implements Paragraph {
		private LibDocParagraph() {
			
		}
		/**
		 * Shared instance carrying no data; the renderer only checks the Paragraph type, so this
		 * acts purely as a paragraph-break marker.
		 */
		public static final LibDocParagraph INSTANCE = new LibDocParagraph();
		@Override
		public String toString() {
			return "LibDocParagraph []";
		}

	}

	
	// ****************************************************************************
	// Quotation
	// ****************************************************************************
	

	public static final class LibDocQuotation implements Quotation {
		private final List<Markup> iContents;

		public LibDocQuotation(List<Markup> contents) {
			iContents = contents;
		}

		@Override
		public List<Markup> getContents() {
			return iContents;
		}

		/**
		 * Note and author are not recorded; both getters return an immutable empty list rather
		 * than null.
		 */
		@Override
		public List<Markup> getNote() {
			return Collections.emptyList();
		}


		@Override
		public List<Markup> getAuthor() {
			return Collections.emptyList();
		}

		@Override
		public String toString() {
			return "LibDocQuotation ["
					+ (iContents != null ? "iContents=" + iContents : "") + "]";
		}


	}


	// ****************************************************************************
	// Text
	// ****************************************************************************

	public static final class LibDocText implements Text {
		public LibDocText(String text) {
			iText = text;
		}

		String iText;

		@Override
		public String getText() {
			return iText;
		}


		/**
		 * Shared single-space text node.
		 */
		public static final LibDocText SPACE = new LibDocText(" ");

		@Override
		public String toString() {
			return "LibDocText ["
					+ (iText != null ? "iText=" + iText : "") + "]";
		}
	}

	// ****************************************************************************
	// Preformatted LibDoc.Verbatim and similar
	// ****************************************************************************
	
	public static final class LibDocPreformatted implements Preformatted {
		private final List<Markup> iContents;

		public LibDocPreformatted(List<Markup> contents) {
			iContents = contents;
		}

		@Override
		public List<Markup> getContents() {
			return iContents;
		}

		@Override
		public String toString() {
			return "LibDocPreformatted ["
					+ (iContents != null ? "iContents=" + iContents : "") + "]";
		}




	}


	// ****************************************************************************
	// Table
	// ****************************************************************************


	/**	Table made of rows of cells	 */
	public static final class LibDocMultitable implements Multitable {
		/**
		 * Rows need not have equal column counts, since the renderer asks each row for its own
		 * columnCount.
		 */
		private final List<Row> iRows;

		public LibDocMultitable(List<Row> rows) {
			iRows = rows;
		}

		@Override
		public List<Row> getRows() {
			return iRows;
		}

	}


	public static final class LibDocEnumerate implements Enumerate {
		/**
		 * May be null; the renderer then assumes "1", and it always emits an ordered list whatever
		 * this holds.
		 */
		private final String iIndicator;
		private final List<Row> iRows;

		public LibDocEnumerate(List<Row> rows, String indicator) {
			iIndicator = indicator;
			iRows = rows;
		}

		@Override
		public List<Row> getRows() {
			return iRows;
		}

		@Override
		public String getBulletStyle() {
			return iIndicator;
		}

		@Override
		public String toString() {
			return "LibDocEnumerate ["
					+ (iIndicator != null ? "iIndicator=" + iIndicator + ", "
							: "") + (iRows != null ? "iRows=" + iRows : "") + "]";
		}

	}

	/**	List of defined terms with their descriptions	 */
	public static final class LibDocDefinitionList implements DefinitionList {
		/**
		 * Style name applied to each defined term; when it maps to an HTML tag, each term's
		 * content is wrapped in that tag inside its <dt>, otherwise terms are emitted unwrapped.
		 */
		private final String iIndicator;
		private final List<DefinedRow> iRows;

		public LibDocDefinitionList(List<DefinedRow> rows, String indicator) {
			iIndicator = indicator;
			iRows = rows;
		}

		@Override
		public List<DefinedRow> getRows() {
			return iRows;
		}

		@Override
		public String getIndicator() {
			return iIndicator;
		}

		@Override
		public String toString() {
			return "LibDocTable ["
					+ (iIndicator != null ? "iIndicator=" + iIndicator + ", "
							: "") + (iRows != null ? "iRows=" + iRows : "") + "]";
		}

	}

	
	/**
	 * Holds the single output buffer; render methods take a State and return it, and callers
	 * reassign from the return value.
	 */
	private static class State {
		public final StringBuilder iBuf;

		@Override
		public String toString() {
			return "State ["
					+ (iBuf != null ? "iBuf=" + iBuf + ", " : "") + "]";
		}

		public State(StringBuilder b) {
			iBuf = b;
		}
	}


	public static void tests() {
		assert Utils.noop();
	}

	/**
	 * Returns null when the parser yields no document; an empty rendering also becomes null
	 * through libDocToHTML.
	 */
	public static CharSequence texinfoToHTML(CharSequence makeinfoDoc) {
		List<Markup> libdoc = Texinfo.texinfoToLibDoc(makeinfoDoc);
		if (libdoc != null) {
			return libDocToHTML(libdoc);
		}
		return null;		
	}



	/**
	 * Returns the buffer itself, not a copy; an empty result, for example from an empty node list,
	 * becomes null so callers can treat it as no documentation.
	 */
	public static CharSequence libDocToHTML(List<Markup> libdoc) {
		State state = new State(new StringBuilder());
		state = texinfoMarkupLibDoc(libdoc, state);
		if (state.iBuf.length() > 0) {
			return state.iBuf;
		} else {
			return null;
		}
	}

	
	private static State texinfoMarkupLibDoc(List<Markup> nodes, State state) {
		// Precondition: the list is non-null, checked only when assertions are enabled.
		assert Utils.invariant(nodes != null );
		for(Markup n : nodes) {
			state = texinfoMarkupLibDoc(n, state);
		}
		return state;
	}
	/**
	 * Dispatches on the first matching node type in a fixed order: Text, Paragraph, Styled, Title,
	 * DefinitionList, Multitable, Itemize, Enumerate. A node implementing several of these
	 * interfaces is rendered only by the first match. Each branch writes opening markup, recurses
	 * into children, writes closing markup and returns the state.
	 */
	private  static State texinfoMarkupLibDoc(Markup n, State state) {
		Paragraph p = (n instanceof Paragraph ? (Paragraph)n : null);
		Text t = (n instanceof Text ? (Text)n : null);
		Title title = (n instanceof Title ? (Title)n : null);
		Styled styled = (n instanceof Styled
				? (Styled)n
						: null);
		DefinitionList table = (n instanceof  DefinitionList
				?   (DefinitionList)n
						: null);
		Itemize itemize = (n instanceof Itemize 
				? (Itemize)n
						: null);
		Enumerate enumerate = (n instanceof Enumerate 
				? (Enumerate)n
						: null);
		Multitable multitable = (n instanceof Multitable 
				? (Multitable)n
						: null);
		// Always true here; it makes block constructs that set emittedTableLikeConstruct emit a
		// following <p> (for definition lists, only when not already at a line start).
		boolean emitParagraphAfterTableLikeConstruct = true;

		boolean emittedTableLikeConstruct = false;

		if (t != null) {
			// Text content goes through PrologCore.htmlQuote before appending, unlike the tag
			// strings this method writes directly.
			StringBuffer quoted = PrologCore.htmlQuote(t.getText(), false);
			state.iBuf.append(quoted);
			return state;
		} else if (p != null) {
			// Consecutive breaks collapse: with the buffer "foo<p>\n", the trim removes "\n" and
			// "<p>", restores one "\n", and then "<p>\n" is added, giving "foo\n<p>\n".
			trimTrailingParagraphElements(state.iBuf).append("<p>").append('\n');
			return state;
		} else if (styled != null) {
			String prefix = null;
			String suffix = null;
			String style = styled.getStyle();
			String htmlElementWrapper = libdocStyleToHTMLTag(style);
			String prefixEveryLine = null;
			String firstLinePrefix = null;
			boolean emitPrecedingParagraph = false;
			// A <pre> block starts a new paragraph, indents every rendered line with a tab, and
			// opens another paragraph afterwards.
			if (styled instanceof Preformatted) {
				emitPrecedingParagraph = true;
				prefix = "<pre>";
				suffix = "</pre>";
				prefixEveryLine = "\t";
				emittedTableLikeConstruct = true;
			} else if (styled instanceof Quotation) {
				// A quotation ignores its style name and always uses blockquote; prefix stays
				// null, so the wrapper logic below builds the tags.
				htmlElementWrapper = "blockquote";
			} else if ("samp".equals(style)) {
				// Curly single quotes surround the <samp> element.
				final String lsquo ="‘";
				final String rsquo = "’";
				prefix = lsquo + "<samp>";
				suffix = "</samp>"+rsquo;
			} else if ("r".equals(style)) {
				// This style and the next few render their contents with no surrounding markup;
				// empty, non-null prefix and suffix skip the wrapper lookup below.
				prefix = "";
				suffix = "";
			} else if ("w".equals(style)) {
				prefix = "";
				suffix = "";
			} else if ("use".equals(style)) {
				prefix = "";
				suffix = "";
			} else if ("annotations".equals(style)) {
				prefix = "";
				suffix = "";
			} else if ("math".equals(style)) {
				prefix = "";
				suffix = "";
			} else if (htmlElementWrapper != null ) {
				assert Utils.noop();
			} else {
				// An unknown style trips the tellme assertion when assertions are enabled, and its
				// contents are emitted without any tags.
				assert Utils.tellme();
			}
			// The mapped tag is used only when no special case set a prefix or suffix; for
			// example, style code maps to tt and gives <tt>...</tt>.
			if (prefix == null && suffix == null) {
				if (htmlElementWrapper != null) { 
					prefix = "<"+htmlElementWrapper +">";
					suffix = "</"+htmlElementWrapper +">";
				} else {
					assert Utils.tellme();
				}
			}
			if (emitPrecedingParagraph) {
				maybeTrimTrailingParagraphElements(state.iBuf).append("<p>").append('\n');
			}


			if (prefix != null) {
				state.iBuf.append(prefix);
			}

			
			// Recording the buffer length before and after the contents isolates exactly the text
			// produced for this run, so it can be indented in place.
			int lengthBefore = state.iBuf.length();
			state = texinfoMarkupLibDoc(styled.getContents(), state);
			int lengthAfter = state.iBuf.length();
			if ( prefixEveryLine != null) {
				if (firstLinePrefix == null) { firstLinePrefix = prefixEveryLine; }
				// For rendered contents "a\nb" the replacement is "\ta\n\tb"; with startsAtBOL
				// true, the first line is indented too.
				String indented = prefixEachLine(state.iBuf.substring(lengthBefore, lengthAfter), firstLinePrefix, /* prefix for every line*/ prefixEveryLine, true);
				state.iBuf.replace(lengthBefore, lengthAfter, indented);
			}

			if (suffix != null) {
				state.iBuf.append(suffix);
			}
			
			// Only the preformatted case sets the flag, so only <pre> blocks get a fresh paragraph
			// after them here.
			if (emittedTableLikeConstruct && emitParagraphAfterTableLikeConstruct) {
				maybeTrimTrailingParagraphElements(state.iBuf).append("<p>").append('\n');
			}
			return state;
		} else if (title != null) {
			String prefix = null;
			String suffix = null;
			boolean emitPrecedingParagraph = false;
			emitPrecedingParagraph = true;
			// A heading gets a paragraph break before it only when the output does not already end
			// at a line start; an empty buffer counts as a line start.
			if (rendererIsAtBOL(state)) {
				emitPrecedingParagraph = false;
			}
			prefix = "<h2>"; suffix = "</h2>"; 
			// Headings never get a following <p>, so the check further down is always false for
			// titles.
			emittedTableLikeConstruct = false;
			if (emitPrecedingParagraph) {
				maybeTrimTrailingParagraphElements(state.iBuf).append("<p>").append('\n');
			}
			if (prefix != null) {
				state.iBuf.append(prefix);
			}
			state = texinfoMarkupLibDoc(title.getContents(), state);

			if (suffix != null) {
				state.iBuf.append(suffix);
			}
			if (emittedTableLikeConstruct && emitParagraphAfterTableLikeConstruct) {
				maybeTrimTrailingParagraphElements(state.iBuf).append("<p>").append('\n');
			}
			return state;
		} else if ( table != null) {
			String indicator = table.getIndicator();
			String indicatorHTMLWrapper = libdocStyleToHTMLTag(indicator);
			List<DefinedRow>  rows = table.getRows();


			// Trailing newlines and <p> markers are trimmed first, so a paragraph marker right
			// before the list is dropped.
			maybeTrimTrailingParagraphElements(state.iBuf).append("<dl>");
			for(DefinedRow r : rows) {
				List<List<Markup>> definedTerms = r.getDefined();
				// Each defined row must have exactly one description column; only column 0 is
				// rendered.
				assert Utils.invariant(r.columnCount() == 1);
				List<Markup> description = r.getColumn(0);

				// Several terms may share one description: each gets its own <dt>, then a single
				// <dd> follows.
				for(List<Markup> definedTerm : definedTerms) {
					state.iBuf.append("<dt>"); 
					if (indicatorHTMLWrapper != null) {
						state.iBuf.append("<").append(indicatorHTMLWrapper).append(">");
					}
					state = texinfoMarkupLibDoc(definedTerm, state);
					if (indicatorHTMLWrapper != null) {
						state.iBuf.append("</").append(indicatorHTMLWrapper).append(">") ;
					}
					maybeTrimTrailingParagraphElements(state.iBuf).append("</dt>").append('\n'); 
				} 
				state.iBuf.append("<dd>"); 
				state = texinfoMarkupLibDoc(description, state);
				maybeTrimTrailingParagraphElements(state.iBuf).append("</dd>").append('\n'); 
				assert Utils.noop();
			}
			maybeTrimTrailingParagraphElements(state.iBuf).append("</dl>").append('\n');			
			emittedTableLikeConstruct = true;
			if (emittedTableLikeConstruct && emitParagraphAfterTableLikeConstruct) {
				// After a non-empty list the buffer ends "</dd>\n</dl>\n". The scan skips the
				// newline, passes the empty </dl>, and stops at </dd>, which emits a line break,
				// so no <p> is added.
				boolean rendererIsAtBOL = rendererIsAtBOL(state);
				if (!rendererIsAtBOL) {
					maybeTrimTrailingParagraphElements(state.iBuf).append("<p>");
				}
			}
			return state;
		} else if ( multitable != null) {
			List<Row>  rows = multitable.getRows();

			String tableStart = "<table>";
			String tableEnd = "</table>";
			// First-cell markup is kept separate from other cells, though both currently use <td>.
			String firstCellStart = "<td>";
			String firstCellEnd = "</td>";
			String cellStart = "<td>";
			String cellEnd = "</td>";
			String rowStart = "<tr>";
			String rowEnd = "</tr>";

			state.iBuf.append(tableStart).append('\n');
			for(Row r : rows) {
				state.iBuf.append(rowStart);
				int count = r.columnCount();
				for(int i = 0; i < count; i++) {
					List<Markup> cell = r.getColumn(i);
					if (i == 0) { state.iBuf.append(firstCellStart); }
					else {state.iBuf.append(cellStart); }
					state = texinfoMarkupLibDoc(cell, state);
					if (i == 0) { 
						// Paragraph markers are stripped before whitespace because a trimmed <p>
						// can expose spaces before it: "a <p>" becomes "a " and then "a".
						trimTrailingWS(maybeTrimTrailingParagraphElements(state.iBuf)).append(firstCellEnd); }
					else { 
						trimTrailingWS(maybeTrimTrailingParagraphElements(state.iBuf)).append(cellEnd); }
				}
				trimTrailingWS(maybeTrimTrailingParagraphElements(state.iBuf)).append(rowEnd) ;
				assert Utils.noop();

			}
			// No newline is written after </tr>, so all rows follow on the line after "<table>\n".
			maybeTrimTrailingParagraphElements(state.iBuf).append(tableEnd).append('\n');
			emittedTableLikeConstruct = true;
			if (emittedTableLikeConstruct && emitParagraphAfterTableLikeConstruct) {
				maybeTrimTrailingParagraphElements(state.iBuf).append("<p>");
			}
			return state;
		} else if (itemize != null) {
			String indicator = itemize.getBulletStyle();
			// Missing bullet style defaults to "bullet"; the mapped tag is computed but discarded,
			// so the style never affects the output.
			if (indicator == null) {
				indicator =  "bullet";
			}
			String indicatorHTMLWrapper = libdocStyleToHTMLTag(indicator);
			assert Utils.ignore(indicatorHTMLWrapper);
			List<Row>  rows = itemize.getRows();

			// Itemize always renders as an unordered list.
			state.iBuf.append("<ul>").append('\n');
			for(Row r : rows) {
				assert Utils.invariant(r.columnCount() == 1);
				List<Markup> c1 = r.getColumn(0);

				state.iBuf.append("<li>"); 
				state = texinfoMarkupLibDoc(c1, state);
				maybeTrimTrailingParagraphElements(state.iBuf).append("</li>").append('\n');
			}
			maybeTrimTrailingParagraphElements(state.iBuf).append("</ul>").append('\n');
			emittedTableLikeConstruct = true;
			if (emittedTableLikeConstruct && emitParagraphAfterTableLikeConstruct) {
				// Unlike the other blocks, this <p> is appended without trimming, directly after
				// "</ul>\n".
				state.iBuf.append("<p>");
			}
			return state;
		} else if (enumerate!= null) {
			String indicator = enumerate.getBulletStyle();
			if (indicator == null) {
				// Missing indicator defaults to "1" but is otherwise ignored, so numbering is left
				// to the browser's default for <ol>.
				indicator =  "1";
			}
			assert Utils.ignore(indicator);
			List<Row>  rows = enumerate.getRows();
			String htmlListStyle = "ol";

			state.iBuf.append("<").append(htmlListStyle).append(">").append('\n');
			for(Row r : rows) {
				assert Utils.invariant(r.columnCount() == 1);
				List<Markup> c1 = r.getColumn(0);

				state.iBuf.append("<li>"); 
				state = texinfoMarkupLibDoc(c1, state);
				maybeTrimTrailingParagraphElements(state.iBuf).append("</li>").append('\n');
			}
			maybeTrimTrailingParagraphElements(state.iBuf).append("</").append(htmlListStyle).append(">").append('\n');;
			emittedTableLikeConstruct = true;
			if (emittedTableLikeConstruct && emitParagraphAfterTableLikeConstruct) {
				state.iBuf.append("<p>");
			}
			return state;
		} else {
			// Unsupported node types trip tellme under assertions and emit nothing.
			assert Utils.tellme();
			return state;
		}
	}


	private  static final boolean QUOTE_NEWLINES = true;

	private  static final boolean USE_HTML2TEXTREADER_COMPATIBILITY_FALLBACK = false;

	/**
	 * Maps Texinfo style names to HTML tag names without angle brackets; styles missing here get
	 * no wrapper tag.
	 */
	private static final Map<String, String> LIBDOC_STYLE_TO_HTML;
	static {
		String[][] styles = {
				{"code", "tt"},
				{"command", "tt"},
				{"kbd", "kbd"},
				{"key", "tt"},
				{"env", "tt"},
				{"option", "tt"},
				{"var", "i"},
				{"i", "i"}, // where do these come from?
				{"emph", "i"}, 				// where do these come from?
				{"dfn", "i"}, 
				{"b", "b"}, // where do these come from?
				{"strong", "b"}, // where do these come from?
				{"file", "tt"},
				{"annotation", "i"},
				{"xref", "i"},
		};
		// Capacity 30 for 15 entries rounds up to 32 buckets with threshold 24 at the default load
		// factor, so filling the map never resizes it.
		Map<String, String> map = new HashMap<String, String>(styles.length*2);
		for(String[] s : styles) {
			map.put(s[0], s[1]);
		}
		LIBDOC_STYLE_TO_HTML = map;
	}

	/**
	 * Returns null for an unmapped or null style; HashMap accepts null as a lookup key.
	 */
	private static String libdocStyleToHTMLTag(String style) {
		String tag = LIBDOC_STYLE_TO_HTML.get(style);
		return tag;
	}


	
	/**
	 * Inserts firstLinePrefix before the first line and prefix after every '\n' that has text
	 * following it. A trailing newline gets no prefix, so "a\n" with tab prefixes becomes "\ta\n".
	 * Empty input returns an empty string.
	 */
	private static String prefixEachLine(CharSequence lines, String firstLinePrefix, String prefix, boolean startsAtBOL) {
		StringBuilder buf = new StringBuilder(lines);
		int i = 0;
		String nextPrefix = firstLinePrefix;
		boolean atBOL = startsAtBOL;
		while(i < buf.length()) {
			if (atBOL) {
				buf.insert(i, nextPrefix);
				atBOL = false;
				i+= nextPrefix.length();
				nextPrefix = prefix;
			} else {
				// Stepping by code point keeps surrogate pairs whole; only '\n' starts a new line,
				// so a lone '\r' does not.
				int codePoint = buf.codePointAt(i);
				if (codePoint == '\n') { atBOL = true; }
				i += Character.charCount(codePoint);
			}
		}
		return buf.toString();
	}

	/**
	 * Named flags make the H2TInfo table below readable; !IS_EMPTY means a tag that stops the
	 * backwards scan.
	 */
	private static final boolean EMITS_LINE_BREAK = true;
	private static final boolean IS_EMPTY      = true;
	/**
	 * Describes how one exact tag string affects the line-start test: whether it ends a line, and
	 * whether it can be skipped as carrying no visible text.
	 */
	private static final class H2TInfo {
		final String iHTML;
		public final boolean iEmitsLineBreak;
		public final boolean iIsEmpty;
		
		
		H2TInfo(String html, boolean emitsLineBreak, boolean isEmpty) {
			iHTML = html;
			iEmitsLineBreak = emitsLineBreak;
			iIsEmpty = isEmpty;
		}
		/**
		 * A single-argument entry neither breaks the line nor stops the scan, like </b>.
		 */
		public H2TInfo(String html) { this(html, !!!EMITS_LINE_BREAK, IS_EMPTY); }
		/**
		 * A two-argument entry is never treated as empty, so when it does not break the line it
		 * ends the scan with false.
		 */
		public H2TInfo(String html, boolean emitsLineBreak) { this(html, emitsLineBreak, !IS_EMPTY); }
	}
	/**
	 * Keyed by the exact tag text, so tags with attributes or different letter case are not found
	 * and end the scan.
	 */
	private  static final Map<String, H2TInfo> H2T_INFO;
	static {
		H2TInfo[] infos = {
				new H2TInfo("<b>"), new H2TInfo("</b>"),
				new H2TInfo("<strong>"), new H2TInfo("</strong>"),
				new H2TInfo("<br>", EMITS_LINE_BREAK), new H2TInfo("</br>"),
				new H2TInfo("<br/>", EMITS_LINE_BREAK),
				new H2TInfo("<div>", EMITS_LINE_BREAK),  new H2TInfo("</div>"),
				new H2TInfo("<del>"), new H2TInfo("</del>"),
				new H2TInfo("<strike>"), new H2TInfo("</strike>"),
				new H2TInfo("<s>"), new H2TInfo("</s>"),
				new H2TInfo("<em>"), new H2TInfo("</em>"),
				new H2TInfo("<i>"), new H2TInfo("</i>"),
				new H2TInfo("<h1>", EMITS_LINE_BREAK), new H2TInfo("</h1>"),
				new H2TInfo("<h2>", EMITS_LINE_BREAK), new H2TInfo("</h2>"),
				new H2TInfo("<h3>", EMITS_LINE_BREAK), new H2TInfo("</h3>"),
				new H2TInfo("<h4>", EMITS_LINE_BREAK), new H2TInfo("</h4>"),
				new H2TInfo("<h5>", EMITS_LINE_BREAK), new H2TInfo("</h5>"),
				new H2TInfo("<p>", EMITS_LINE_BREAK),  new H2TInfo("</p>"),
				new H2TInfo("<dl>", EMITS_LINE_BREAK), new H2TInfo("</dl>"),
				new H2TInfo("<dt>"), new H2TInfo("</dt>", EMITS_LINE_BREAK),
				new H2TInfo("<dd>", !EMITS_LINE_BREAK, !IS_EMPTY), new H2TInfo("</dd>", EMITS_LINE_BREAK),
				new H2TInfo("<li>", EMITS_LINE_BREAK), new H2TInfo("</li>"),
				new H2TInfo("<ul>"), new H2TInfo("</ul>"),
				new H2TInfo("<pre>"), new H2TInfo("</pre>"),
				new H2TInfo("<head>"), new H2TInfo("</head>"),
		};
		Map<String, H2TInfo> h2tInfoMap = new HashMap<String, H2TInfo>();
		for (H2TInfo info : infos) {
			h2tInfoMap.put(info.iHTML, info);
		}
		H2T_INFO = h2tInfoMap;
	}
	
	
	/*
	 * True if the buffer is empty or the last tags emit a line break, possibly after empty tags like </b>
	 */
	private static boolean rendererIsAtBOL(State state) {
		// Scans backwards from the end, skipping whitespace and empty tags, until a tag that emits
		// a line break (true), the start of the buffer (true), or anything else (false). For
		// example, "<p>\n" gives true, while "text</b>\n" skips "</b>", reaches "t" and gives
		// false.
		StringBuilder buf = state.iBuf;
		H2TInfo info;
		int exclusiveEnd = buf.length();
		if (exclusiveEnd > 0) {
			do {
				int codePoint = buf.codePointBefore(exclusiveEnd);
				// Skip past trailing space for matching HTML
				while(exclusiveEnd >= 1 && Character.isWhitespace(codePoint = buf.codePointBefore(exclusiveEnd))) {
					exclusiveEnd -= Character.charCount(codePoint);
				}
				// Try to match a known HTML tag
				String html = htmlTagBefore(buf, exclusiveEnd);
				info = H2T_INFO.get(html);
				if (info != null) {
					if (info.iEmitsLineBreak) { return true; }
					// Move past HTML match
					exclusiveEnd -= html.length();
				}
				// check for empty tags like </b> and proceed if found
			} while(info != null && info.iIsEmpty && exclusiveEnd > 0);
		}
		// A buffer of only whitespace and empty tags counts as being at a line start.
		return exclusiveEnd == 0 ? true : false;
	}

	/**
	 * Returns the whole tag ending exactly at exclusiveEnd, from '<' through '>', or null when the
	 * character before is not '>' or no '<' precedes it. For example, in "x<h2>" with end 5 it
	 * returns "<h2>".
	 */
	private static String htmlTagBefore(StringBuilder buf, int exclusiveEnd) {
		char open = '<';
		char close = '>';
		int e = exclusiveEnd;
		if (e >= 1 && buf.codePointBefore(e) == close) { // if we can see a tag
			e -= Character.charCount(close);
			// skip backwards until we find <
			for(int codePoint; e >= 1 && (codePoint =buf.codePointBefore(e)) != open; e -= Character.charCount(codePoint) ){ }
			if (e >= 1 && buf.codePointBefore(e) == open ) {
				return buf.substring(e - Character.charCount(open), exclusiveEnd) ;
			}
		}
		return null;
	}

	/**
	 * Repeatedly removes the first pattern in list order that is a suffix of the buffer, until
	 * none matches, and returns the set of patterns removed at least once. Repeated occurrences
	 * are all removed.
	 */
	private static Set<String> trimEnd(StringBuilder htmlBuf, List<String> patList) {
		Set<String> seen = new HashSet<String>();
		for (;;) {
			boolean found = false;
			for (String pat : patList) {
				if (htmlBuf.length() >= pat.length()
						&& htmlBuf.substring(htmlBuf.length()-pat.length()).equals(pat)) {
					htmlBuf.setLength(htmlBuf.length()-pat.length());
					seen.add(pat);
					found = true;
					break;
				}
			}
			if (!found) { break; }
		}
		return seen;
	}

	/**
	 * Delegates unconditionally to trimTrailingParagraphElements.
	 */
	private static StringBuilder maybeTrimTrailingParagraphElements(StringBuilder buf) {
		return trimTrailingParagraphElements(buf);
	}

	private static StringBuilder trimTrailingParagraphElements(StringBuilder buf) {
		// For "x\r\n<p>\n" the trim removes everything after x; because a newline was seen, one
		// "\n" is restored, giving "x\n", while the removed "\r" is not restored.
		Set<String> seen = trimEnd(buf, Arrays.asList("\n", "\r", "<p>"));
		if (seen.contains("\n")) {
			buf.append("\n");
		}
		return buf;
	}

	/**
	 * Removes trailing whitespace code point by code point until a non-whitespace character or an
	 * empty buffer.
	 */
	private static StringBuilder trimTrailingWS(StringBuilder buf) {
		for (int codePoint; buf.length() > 0 && Character.isWhitespace(codePoint = buf.codePointBefore(buf.length()));) {
			buf.setLength(buf.length()-Character.charCount(codePoint));
		}
		return buf;
	}}
