package se.melnenex.sicstus.editor;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.ILineTracker;
import org.eclipse.jface.text.IRegion;
import org.eclipse.jface.text.Region;
import org.eclipse.jface.text.TextUtilities;
import org.eclipse.ui.texteditor.AbstractDecoratedTextEditorPreferenceConstants;

import se.melnenex.sicstus.core.EmacsLocalVariables;
import se.melnenex.sicstus.core.IPrologLoadUnitHandle;
import se.melnenex.sicstus.core.model.PrologLoadUnitModel;
import se.melnenex.sicstus.ide.plugin.Plugin;
import se.melnenex.sicstus.ide.plugin.PluginLog;
import se.melnenex.sicstus.scanner.CSTNode;
import se.melnenex.sicstus.scanner.Operators;
import se.melnenex.sicstus.scanner.Scanner;
import se.melnenex.sicstus.scanner.Token;
import se.melnenex.sicstus.scanner.TokenStream;
import se.melnenex.sicstus.ui.utils.RegionUtils;
import se.melnenex.sicstus.utils.Utils;

/**
 * Indentation of Prolog text: the settings (tab width, tabs or spaces, body indent, indent after
 * an open bracket, comment column, line breaking) and the computation of the indentation of a
 * line, which is done by the portray indenter ({@link PortrayedTermUtils#computeIndent}) on the
 * clauses around the line.
 * <p>
 * A setting is taken from the first of: the Emacs local variables of the unit (unless
 * P_IGNORE_EMACS_LOCAL_VARIABLES), the formatting inferred from the unit's text (when
 * P_AUTODETECT_FORMATTING_OPTIONS), the preferences.
 */
public class PrologIndenter {

    /**
     * What to do with a typed line delimiter. A negative flag means no edit: -2 asks for the
     * platform's default indentation, -1 leaves the command as it is.
     */
    public interface ISmartEditDescription {
        int getFlag();

        /** The document region to replace, or null. */
        IRegion getRegion();

        /** The text to replace the region with, or null. */
        String getReplacementString();

        /** Where the caret goes, or -1 to leave that to the command. */
        int getCaretOffset();
    }

    private static final class SmartEditDescription implements ISmartEditDescription {
        private final int iFlag;
        private final IRegion iRegion;
        private final String iReplacementString;
        private final int iCaretOffset;

        SmartEditDescription(int flag, IRegion region, String replacementString, int caretOffset) {
            iFlag = flag;
            iRegion = region;
            iReplacementString = replacementString;
            iCaretOffset = caretOffset;
        }

        @Override
        public int getFlag() {
            return iFlag;
        }

        @Override
        public IRegion getRegion() {
            return iRegion;
        }

        @Override
        public String getReplacementString() {
            return iReplacementString;
        }

        @Override
        public int getCaretOffset() {
            return iCaretOffset;
        }

        @Override
        public String toString() {
            return "SmartEditDescription [flag=" + iFlag + ", region=" + iRegion + ", replacement="
                + iReplacementString + ", caret=" + iCaretOffset + "]";
        }
    }

    /** No edit, let the platform indent. */
    private static final ISmartEditDescription DEFAULT_EDIT = new SmartEditDescription(-2, null, null, -1);

    /** Returned by {@link #computeIndentation} when the indentation can not be determined. */
    public static final int UNKNOWN_INDENTATION = -3;

    /** Priority of ':-' and '-->': an xfx operator at or above it separates head and body. */
    private static final int HEAD_BODY_PRIORITY = 1200;

    private final IDocument iDocument;
    private final PrologLoadUnitModel iModel;

    private final int iTabWidth;
    private final boolean iUseSpacesForTabs;
    private final int iBodyIndent;
    private final int iIndentAfterOpen;
    private final int iCommentColumn;
    private final boolean iProtectGuardLine;
    private final boolean iProtectSingleLineText;
    private final boolean iUseNewlineAfterOpenBracket;
    private final boolean iUseNewlineBeforeArrow;

    public PrologIndenter(IDocument document, PrologLoadUnitModel model) {
        this(document, model, model != null ? model.getUnit() : null);
    }

    public PrologIndenter(IDocument document, PrologLoadUnitModel model, IPrologLoadUnitHandle unit) {
        this(document, defaultPreferenceStore(model, unit), model, unit);
    }

    public PrologIndenter(IDocument document, IPreferenceStore store, PrologLoadUnitModel model, IPrologLoadUnitHandle unit) {
        iDocument = document;
        iModel = model;
        final IPreferenceStore preferenceStore = store != null ? store : defaultPreferenceStore(model, unit);

        final Map<String, Object> settings = new LinkedHashMap<>();
        settings.put("tabWidth", preferenceStore.getInt(AbstractDecoratedTextEditorPreferenceConstants.EDITOR_TAB_WIDTH));
        settings.put("spacesForTabs", preferenceStore.getBoolean(AbstractDecoratedTextEditorPreferenceConstants.EDITOR_SPACES_FOR_TABS));
        settings.put("P_DEFAULT_INDENT", preferenceStore.getInt("P_DEFAULT_INDENT"));
        settings.put("P_INDENT_AFTER_OPEN", preferenceStore.getInt("P_INDENT_AFTER_OPEN"));
        settings.put("P_COMMENT_COLUMN", preferenceStore.getInt("P_COMMENT_COLUMN"));
        if (model != null) {
            if (preferenceStore.getBoolean("P_AUTODETECT_FORMATTING_OPTIONS")) {
                settings.putAll(model.getHeuristicFormattingMap());
            }
            if (!preferenceStore.getBoolean("P_IGNORE_EMACS_LOCAL_VARIABLES")) {
                putEmacsSettings(model.getEmacsLocalVariables(), settings);
            }
        }
        final int tabWidth = (Integer)settings.get("tabWidth");
        iTabWidth = tabWidth > 0 ? tabWidth : 8;
        iUseSpacesForTabs = (Boolean)settings.get("spacesForTabs");
        iBodyIndent = Math.max(0, (Integer)settings.get("P_DEFAULT_INDENT"));
        iIndentAfterOpen = Math.max(0, (Integer)settings.get("P_INDENT_AFTER_OPEN"));
        iCommentColumn = Math.max(0, (Integer)settings.get("P_COMMENT_COLUMN"));
        iProtectGuardLine = preferenceStore.getBoolean("P_DO_NOT_BREAK_GUARD_LINE");
        iProtectSingleLineText = preferenceStore.getBoolean("P_DO_NOT_BREAK_SINGLE_LINE_TEXT_TERM");
        iUseNewlineAfterOpenBracket = preferenceStore.getBoolean("P_BREAK_AFTER_OPEN_BRACKET");
        iUseNewlineBeforeArrow = preferenceStore.getBoolean("P_BREAK_BEFORE_ARROW");
    }

    private static IPreferenceStore defaultPreferenceStore(PrologLoadUnitModel model, IPrologLoadUnitHandle unit) {
        if (unit != null) {
            return unit.getPreferenceStore();
        }
        if (model != null) {
            return model.getPreferenceStore();
        }
        return Plugin.getDefault().getCombinedPreferenceStore();
    }

    /**
     * Overrides settings with the indentation variables of the Emacs mode line or local variables
     * list.
     */
    private static void putEmacsSettings(EmacsLocalVariables variables, Map<String, Object> settings) {
        if (variables == null) {
            return;
        }
        putEmacsInt(variables, "tab-width", "tabWidth", settings);
        putEmacsInt(variables, "prolog-indent-width", "P_DEFAULT_INDENT", settings);
        putEmacsInt(variables, "prolog-paren-indent", "P_INDENT_AFTER_OPEN", settings);
        putEmacsInt(variables, "comment-column", "P_COMMENT_COLUMN", settings);
        final EmacsLocalVariables.EmacsLocalVariableInfo tabsMode = variables.get("indent-tabs-mode");
        if (tabsMode != null && tabsMode.getOrigin().isLocal() && tabsMode.getVariableValue() != null) {
            // Emacs: nil is false, anything else is true.
            settings.put("spacesForTabs", "nil".equals(tabsMode.getVariableValue().trim()));
        }
    }

    private static void putEmacsInt(EmacsLocalVariables variables, String emacsName, String key, Map<String, Object> settings) {
        final EmacsLocalVariables.EmacsLocalVariableInfo info = variables.get(emacsName);
        // Only the file's own variables; the preference defaults are already in the settings.
        if (info != null && info.getOrigin().isLocal()) {
            final int value = info.getIntValue(-1);
            if (value >= 0) {
                settings.put(key, value);
            }
        }
    }

    /**
     * The settings as Emacs local variables, for writing a mode line.
     */
    public Map<String, Object> getEmacsVariables() {
        final Map<String, Object> variables = new LinkedHashMap<>();
        variables.put("indent-tabs-mode", Boolean.valueOf(!iUseSpacesForTabs));
        variables.put("prolog-indent-width", Integer.valueOf(iBodyIndent));
        variables.put("prolog-paren-indent", Integer.valueOf(iIndentAfterOpen));
        variables.put("tab-width", Integer.valueOf(iTabWidth));
        return variables;
    }

    /* Settings */

    public int getTabWidth() {
        return iTabWidth;
    }

    public boolean useSpacesForTabs() {
        return iUseSpacesForTabs;
    }

    /** Indent of a clause body relative to the head, and of the goals after a prefix ':-'. */
    public int getBodyIndent() {
        return iBodyIndent;
    }

    /** Indent of the arguments on the lines after "name(" relative to the '('. */
    public int getIndentAfterOpen() {
        return iIndentAfterOpen;
    }

    /** Indent after a parenthesis, as in ( Cond -&gt; Then ; Else ). */
    public int getIndentAfterOpenBracket() {
        return iIndentAfterOpen;
    }

    public int getIndentAfterListOpenBracket() {
        return iIndentAfterOpen;
    }

    public int getIndentAfterCurlyOpenBracket() {
        return iIndentAfterOpen;
    }

    /** Indent of a number on the line after its sign, relative to the sign. */
    public int getIndentAfterSign() {
        return iIndentAfterOpen;
    }

    /** Indent of a postfix operator on a line of its own, relative to its operand. */
    public int getPostfixOperatorIndent() {
        return iIndentAfterOpen;
    }

    /** Indent of the operand on the lines after a prefix operator, relative to the operator. */
    public int getPrefixArgumentIndent() {
        return iIndentAfterOpen;
    }

    public int getHeadBodyInfixPriorityCutoffInclusive() {
        return HEAD_BODY_PRIORITY;
    }

    public int getBodyPrefixPriorityCutoffInclusive() {
        return HEAD_BODY_PRIORITY;
    }

    /** Column of comments that follow code on the same line. */
    public int getCommentColumn() {
        return iCommentColumn;
    }

    /** Column of a comment outside any clause. */
    public int getToplevelCommentIndent() {
        return 0;
    }

    /** Only comments after code on the same line go to the comment column. */
    public boolean getUseGoalColumnOnlyAfterCode() {
        return true;
    }

    public boolean getProtectGuardLine() {
        return iProtectGuardLine;
    }

    public boolean getProtectSingleLineText() {
        return iProtectSingleLineText;
    }

    public boolean getUseNewlineAfterOpenBracket() {
        return iUseNewlineAfterOpenBracket;
    }

    public boolean getUseNewlineBeforeArrow() {
        return iUseNewlineBeforeArrow;
    }

    /* Columns */

    /** Whitespace of one body indent. */
    public String indentString() {
        return indentString(getBodyIndent());
    }

    /**
     * Whitespace that indents a line to column, with tabs unless spaces are to be used.
     */
    public String indentString(int column) {
        return indentString(0, column);
    }

    /**
     * Whitespace that takes the text from visual column fromColumn to toColumn.
     */
    public String indentString(int fromColumn, int toColumn) {
        final StringBuilder sb = new StringBuilder(Math.max(0, toColumn - fromColumn));
        int column = fromColumn;
        if (!iUseSpacesForTabs) {
            int next;
            while ((next = column + IndentHandler.remainingToNextTabColumn(column, iTabWidth)) <= toColumn) {
                sb.append('\t');
                column = next;
            }
        }
        while (column < toColumn) {
            sb.append(' ');
            column++;
        }
        return sb.toString();
    }

    /**
     * Visual column reached at exclusiveEnd when text from start is shown from column 0, with tabs
     * expanded.
     */
    public int visualColumn(CharSequence text, int start, int exclusiveEnd) {
        return PortrayedTermUtils.visibleColumnWidth(text, start, exclusiveEnd, iTabWidth);
    }

    /** Visual column of offset within its line of text. */
    public int visualColumn(CharSequence text, int offset) {
        return visualColumn(text, getLineStartUnchecked(offset, text), offset);
    }

    /** Visual column of offset within its line of text. */
    public int indentColumn(int offset, CharSequence text) {
        return visualColumn(text, offset);
    }

    /** Start of the line of text that holds offset. */
    public int getLineStartUnchecked(int offset, CharSequence text) {
        int i = Math.min(offset, text.length());
        while (i > 0) {
            final char c = text.charAt(i - 1);
            if (c == '\n' || c == '\r') {
                break;
            }
            i--;
        }
        return i;
    }

    /** Start of the line of text that holds the start of node. */
    public int getLineStartUnchecked(CSTNode node, CharSequence text) {
        return getLineStartUnchecked(node.getOffset(), text);
    }

    /* Indentation */

    private PortraySyntax createSyntax(int offset, String lineDelimiter) throws CoreException {
        if (iModel != null) {
            return new PortraySyntax(iModel.getSyntaxAt(offset), this, lineDelimiter);
        }
        return new PortraySyntax(this, lineDelimiter, new Operators(1), false, false);
    }

    /**
     * The visual column that the line at lineOffset should be indented to, or
     * {@link #UNKNOWN_INDENTATION}.
     *
     * @param safeBOLRegion whole clauses around the line, see {@link #getSafeBOLRegion}
     */
    public int computeIndentation(int lineOffset, IDocument document, PortraySyntax syntax,
                                  PrologLoadUnitModel model, IProgressMonitor monitor, IRegion safeBOLRegion)
        throws BadLocationException {
        if (safeBOLRegion == null || lineOffset < safeBOLRegion.getOffset() || RegionUtils.exclusiveEnd(safeBOLRegion) < lineOffset) {
            return UNKNOWN_INDENTATION;
        }
        final String text = document.get(safeBOLRegion.getOffset(), safeBOLRegion.getLength());
        final int relativeLine = document.getLineOfOffset(lineOffset) - document.getLineOfOffset(safeBOLRegion.getOffset());
        return computeLineIndentation(text, relativeLine, syntax, monitor);
    }

    /**
     * The visual column that line of text should be indented to, or {@link #UNKNOWN_INDENTATION}.
     */
    private int computeLineIndentation(String text, int line, PortraySyntax syntax, IProgressMonitor monitor)
        throws BadLocationException {
        if (text.trim().isEmpty()) {
            // Nothing to indent against
            return 0;
        }
        final ILineTracker lineTracker = PortrayedTermUtils.lineTracker(text);
        if (line < 0 || line >= lineTracker.getNumberOfLines()) {
            return UNKNOWN_INDENTATION;
        }
        final Map<Integer, Integer> newIndents =
            PortrayedTermUtils.computeIndent(PortrayedTermUtils.LimitedString.create(text, null), lineTracker, syntax, monitor);
        if (newIndents == null) {
            return UNKNOWN_INDENTATION;
        }
        final Integer newIndent = newIndents.get(line);
        if (newIndent != null) {
            return newIndent.intValue();
        }
        // Unchanged
        final IRegion info = lineTracker.getLineInformation(line);
        return PortrayedTermUtils.visibleIndent(text, info.getOffset(), RegionUtils.exclusiveEnd(info), iTabWidth);
    }

    /**
     * The edit for a line delimiter typed at pos: the delimiter followed by the indentation of the
     * new line, replacing the blanks after pos.
     */
    public ISmartEditDescription computeEditAfterNewline(int pos, PrologLoadUnitModel model, IProgressMonitor monitor)
        throws BadLocationException {
        final IDocument document = iDocument;
        final IRegion lineInfo = document.getLineInformationOfOffset(pos);
        final int lineEnd = RegionUtils.exclusiveEnd(lineInfo);
        int blanksEnd = pos;
        while (blanksEnd < lineEnd && isBlank(document.getChar(blanksEnd))) {
            blanksEnd++;
        }
        String lineDelimiter = document.getLineDelimiter(document.getLineOfOffset(pos));
        if (lineDelimiter == null) {
            lineDelimiter = TextUtilities.getDefaultLineDelimiter(document);
        }
        final boolean legacyCharClassification = model != null && model.getLegacyCharClassification();
        final IRegion safe = getSafeBOLRegion(lineInfo.getOffset(), document, 0, legacyCharClassification);
        final int safeEnd = Math.max(RegionUtils.exclusiveEnd(safe), blanksEnd);
        final String text = document.get(safe.getOffset(), pos - safe.getOffset())
            + lineDelimiter
            + document.get(blanksEnd, safeEnd - blanksEnd);
        final int newLine = document.getLineOfOffset(pos) - document.getLineOfOffset(safe.getOffset()) + 1;
        int column;
        try {
            final PortraySyntax syntax = createSyntax(pos, lineDelimiter);
            // A new line with nothing on it keeps no indentation of its own
            column = blanksEnd == lineEnd ? UNKNOWN_INDENTATION : computeLineIndentation(text, newLine, syntax, monitor);
            if (column < 0) {
                // The clause is not complete yet, or the new line is empty: indent a goal on the
                // new line of the clause as far as it is written, with its brackets closed.
                final String before = document.get(safe.getOffset(), pos - safe.getOffset());
                final String completed = before + lineDelimiter + "x" + closingBrackets(before, legacyCharClassification) + " .";
                column = computeLineIndentation(completed, newLine, syntax, monitor);
            }
        } catch (CoreException e) {
            PluginLog.logError(e);
            return DEFAULT_EDIT;
        }
        if (column < 0) {
            return DEFAULT_EDIT;
        }
        return new SmartEditDescription(0, new Region(pos, blanksEnd - pos), lineDelimiter + indentString(column), -1);
    }

    /**
     * The brackets that close the brackets left open in text.
     */
    private static String closingBrackets(String text, boolean legacyCharClassification) {
        final TokenStream tokens = new TokenStream(Scanner.builder()
            .withLegacyCharClassification(legacyCharClassification).withSource(text).build());
        final StringBuilder open = new StringBuilder();
        for (Token t = tokens.getNext(); !t.isEOF(); t = tokens.getNext()) {
            switch (t.getTokenId()) {
            case Scanner.TokenIDOpen:
            case Scanner.TokenIDOpenCT:
                open.append(')');
                break;
            case Scanner.TokenIDOpenList:
                open.append(']');
                break;
            case Scanner.TokenIDOpenCurly:
                open.append('}');
                break;
            case Scanner.TokenIDClose:
            case Scanner.TokenIDCloseList:
            case Scanner.TokenIDCloseListCT:
            case Scanner.TokenIDCloseCurly:
            case Scanner.TokenIDCloseCurlyCT:
                if (open.length() > 0) {
                    open.setLength(open.length() - 1);
                }
                break;
            default:
                break;
            }
        }
        return open.reverse().toString();
    }

    private static boolean isBlank(char c) {
        return c == ' ' || c == '\t';
    }

    /**
     * A region of whole clauses that holds the line at lineOffset: it starts at the beginning of a
     * line where no clause (or comment) is open, at or after safeBOL and at or before lineOffset,
     * and ends at the next such line start after lineOffset, or at the end of the document.
     *
     * @param safeBOL a line start where no clause is open, e.g. 0
     */
    public static IRegion getSafeBOLRegion(int lineOffset, IDocument document, int safeBOL, boolean legacyCharClassification) {
        final CharSequence text = new DocumentCharSequence(document);
        final TokenStream tokens = new TokenStream(Scanner.builder().withTokenizeLayout()
            .withLegacyCharClassification(legacyCharClassification).withSource(text, safeBOL).build());
        int start = safeBOL;
        int end = document.getLength();
        // Nothing open since the last full stop
        boolean betweenClauses = true;
        scan:
        for (Token t = tokens.getNext(); !t.isEOF(); t = tokens.getNext()) {
            if (t.isWhitespace()) {
                if (!betweenClauses || !t.hasEOL()) {
                    continue;
                }
                // Each line start within the blanks is a boundary
                for (int i = t.getOffset(), n = t.getExclusiveEnd(); i < n; i++) {
                    final char c = text.charAt(i);
                    if (c == '\n' || (c == '\r' && (i + 1 >= n || text.charAt(i + 1) != '\n'))) {
                        final int bol = i + 1;
                        if (bol <= lineOffset) {
                            start = bol;
                        } else {
                            end = bol;
                            break scan;
                        }
                    }
                }
            } else if (t.isComment()) {
                continue;
            } else {
                betweenClauses = t.getTokenId() == Scanner.TokenIDEnd;
            }
        }
        assert Utils.invariant(start <= end);
        return new Region(start, end - start);
    }

    /**
     * The tokens of the text element that holds the start of selection: its comment lines before
     * it, the clause up to the full stop, and what follows on that line. Scanning starts at
     * safeOffset, which must be between elements.
     *
     * @param allTokens receives the element's tokens, whitespace included
     * @param strayTokens receives the non-whitespace tokens after the last full stop, when the
     *            selection starts there
     * @return the region of allTokens, or null if there are none
     */
    public static IRegion regionTokens2(IRegion selection, IDocument document, PrologLoadUnitModel model,
                                        int safeOffset, List<Token> allTokens, List<Token> strayTokens)
        throws BadLocationException, CoreException {
        final CharSequence text = new DocumentCharSequence(document);
        Scanner.ScannerBuilder builder = Scanner.builder().withTokenizeLayout();
        if (model != null) {
            builder = builder.withSyntax(model.getSyntax());
        }
        final TokenStream tokens = new TokenStream(builder.withSource(text, safeOffset).build());
        final int selectionOffset = selection.getOffset();
        final List<Token> element = new ArrayList<>();
        // The element's full stop has been seen; what follows on its line belongs to it.
        boolean afterEnd = false;
        for (Token t = tokens.getNext(); !t.isEOF(); t = tokens.getNext()) {
            if (afterEnd) {
                if (t.isWhitespace() && t.hasEOL()) {
                    element.add(t);
                    afterEnd = false;
                    if (finishElement(element, selectionOffset, allTokens)) {
                        return union(allTokens);
                    }
                    continue;
                } else if (!t.isLayout()) {
                    // The next clause starts on the same line.
                    afterEnd = false;
                    if (finishElement(element, selectionOffset, allTokens)) {
                        return union(allTokens);
                    }
                }
            }
            element.add(t);
            if (t.getTokenId() == Scanner.TokenIDEnd) {
                afterEnd = true;
            }
        }
        if (afterEnd) {
            if (finishElement(element, selectionOffset, allTokens)) {
                return union(allTokens);
            }
        }
        // No full stop after these
        for (Token e : element) {
            if (!e.isWhitespace()) {
                strayTokens.add(e);
            }
        }
        return null;
    }

    /**
     * Ends the element: if it holds selectionOffset, moves it to allTokens and returns true,
     * otherwise forgets it.
     */
    private static boolean finishElement(List<Token> element, int selectionOffset, List<Token> allTokens) {
        final boolean holdsSelection = !element.isEmpty()
            && selectionOffset < element.get(element.size() - 1).getExclusiveEnd();
        if (holdsSelection) {
            allTokens.addAll(element);
        }
        element.clear();
        return holdsSelection;
    }

    private static IRegion union(List<Token> tokens) {
        if (tokens.isEmpty()) {
            return null;
        }
        return RegionUtils.union(tokens.get(0), tokens.get(tokens.size() - 1));
    }
}
