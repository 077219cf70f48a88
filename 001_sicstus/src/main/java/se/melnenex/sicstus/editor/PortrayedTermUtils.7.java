package se.melnenex.sicstus.editor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.ILineTracker;
import org.eclipse.jface.text.IRegion;
import org.eclipse.jface.text.Region;
import se.melnenex.sicstus.core.PrologCore;
import se.melnenex.sicstus.pldoc.PlDocUtils;
import se.melnenex.sicstus.scanner.Token;
import se.melnenex.sicstus.ui.utils.RegionUtils;
import se.melnenex.sicstus.utils.Utils;

@SuppressWarnings({ "nls" })
public class PortrayedTermUtils {

    // Carries the PlDoc block position across successive formatSingleLineComment calls. The caller
    // must set the current token with at() before each call, in increasing token order.
    private static class DocState {
        private final List<Token> iTokens;
        private int iCurrentTokenIndex;
        /**
         * Both stay -1 while no PlDoc block is open.
         */
        private int iLastPlDocStart;	// token index of last plDoc start
        private int iLastPlDoc;		// token index of last plDoc token

        public DocState(List<Token> tokens) {
            iTokens = tokens;
            iCurrentTokenIndex = -1;
            iLastPlDocStart = -1;
            iLastPlDoc = -1;
        }
            
        public DocState at(int tokenIndex) {
            iCurrentTokenIndex = tokenIndex;
            return this;
        }
    }

    private static class BlankLineStretch {
        final int iFirstTokenIndex;
        final int iTokenCount;
        final List<BlankLine> iBlankLines;
    
        BlankLineStretch(int firstTokenIndex, int tokenCount, List<BlankLine> blankLines) {
            assert Utils.invariant(firstTokenIndex >= 0 && tokenCount > 0 && blankLines != null && ! blankLines.isEmpty());
            iFirstTokenIndex = firstTokenIndex;
            iTokenCount = tokenCount;
            iBlankLines = blankLines;
        }

        @Override
        public String toString() {
            return new StringBuilder("BlankLineStretch [iFirstTokenIndex=").append(iFirstTokenIndex)
                    .append(", iTokenCount=").append(iTokenCount).append(", iBlankLines=").append(iBlankLines)
                    .append("]").toString();
        }
    }
    
    private static class BlankLine {

        /**
         * Token index of the first token of this blank line.
         */
        final int iIndex;
        /**
         * One or two tokens, as gathered by blankLineStretches.
         */
        final int iLength;
        final List<Token> iTokens;
        final boolean iProtected;

        public BlankLine(int k, List<Token> tokens, boolean unprotected) {
            assert Utils.invariant(k >= 0);
            assert Utils.invariant(! tokens.isEmpty());
            iIndex = k;
            iLength = tokens.size();
            iTokens = tokens;
            iProtected = ! unprotected;
        }
        
        @Override
        public String toString() {
            return new StringBuilder("BlankLine [iIndex=").append(iIndex).append(", iLength=").append(iLength)
                    .append(", iTokens=").append(iTokens).append(", iProtected=").append(iProtected).append("]")
                    .toString();
        }
    
    }
    
    // EOL is included as its own 'blank line'
    private static List<BlankLineStretch> blankLineStretches(List<Token> allTheTokens, IRegion limitRegion, boolean initialAtBOL, boolean implicitEOL) {
        List<BlankLineStretch> blankLineStretches = new ArrayList<>();
        boolean atBOL = initialAtBOL;
        for (int n = allTheTokens.size(), i = 0; i < n; i++) {
            if (atBOL) {
                List<BlankLine> blankLineStretch = new ArrayList<>();
                // Do a blank line stretch.
                int k; // exclusive end of stretch
                List<Token> tokens;
                // Gathers consecutive blank lines starting at a line start. Each is whitespace
                // plus EOL, whitespace plus EOF, a lone EOL, or, with implicitEOL, trailing
                // whitespace at the very end. k never passes n because each step adds only tokens
                // that exist.
                for (k = i; k < n; k += tokens.size()) {

                    Token t = allTheTokens.get(k);
                    Token t2 = ((k+1) < n) ? allTheTokens.get(k+1) : null;
                    tokens = new ArrayList<>();
                    if (t.isWhitespace() && !t.isEOL()) {
                        if (t2 != null && t2.isEOL()) {
                            Collections.addAll(tokens, t, t2);
                        } else if (t2 != null && t2.isEOF()) {
                            Collections.addAll(tokens, t, t2);
                        } else if (t2 == null && implicitEOL) {
                            Collections.addAll(tokens, t);
                        } else {
                            // no blank line
                        }
                    } else if (t.isEOL()) {
                        Collections.addAll(tokens, t);
                    } else {
                        // no blank line
                    }
                    if (tokens.isEmpty()) {
                        break;
                    } else {
                        // A blank line is protected when limitRegion is given and any of its
                        // tokens lies outside it.
                        blankLineStretch.add(new BlankLine(k, tokens, limitRegion == null || tokens.stream().allMatch(q ->RegionUtils.covers(limitRegion, q))));
                    }
                }
                if (! blankLineStretch.isEmpty()) {
                    blankLineStretches.add(new BlankLineStretch(i, k-i, blankLineStretch));
                }
                // Resumes at the first token that is not part of a blank line. That token is still
                // examined below, so an EOL there starts a new line.
                i = k;
                if (i >= n) {
                    break;
                }
            }
            Token t = allTheTokens.get(i);
            if (t.isEOL()) { // "hi\n"
                // We are at beginning of line i+1, if such exists
                atBOL = true;
            } else {
                atBOL = false;
            }
        }
        return blankLineStretches;
    }

    private static List<BlankLineStretch> blankLineStretches(List<Token> allTheTokens, IRegion limitRegion, boolean implicitEOL) {
        return blankLineStretches(allTheTokens, limitRegion, true, implicitEOL);
    }
    
    private static String formatSingleLineComment(String tokenText, int protectedPrefixLength, int protectedSuffixLength) {
        return formatSingleLineComment(tokenText, protectedPrefixLength, protectedSuffixLength, null);
    }
    
    private static String formatSingleLineComment(String tokenText, int protectedPrefixLength, int protectedSuffixLength, DocState docState) {
        final StringBuilder tokenSB = new StringBuilder(tokenText.length());
        final int protectedSuffixStart = tokenText.length() - protectedSuffixLength;
        final int unprotectedExclusiveEnd;
        int j;
        // Walks back from the protected suffix over trailing whitespace, never into the protected
        // prefix. For "%  foo   " with no suffix, j stops after "foo" and the trailing length is
        // 3.
        for (j = unprotectedExclusiveEnd = protectedSuffixStart; protectedPrefixLength < j && Character.isWhitespace(tokenText.codePointBefore(j)); j -= Character.charCount(tokenText.codePointBefore(j))) {
            ;// nothing
        }
        final int unprotectedTrailingWhitespaceLength = unprotectedExclusiveEnd - j;
        final int skipUnprotectedTrailingWSCount;
        // Trailing whitespace is dropped only when nothing follows it or the suffix itself starts
        // with whitespace. Otherwise it is kept, in collapsed form, so the middle text does not
        // run into the suffix.
        if (unprotectedTrailingWhitespaceLength > 0
                && ((protectedSuffixStart == tokenText.length()) // no protected suffix
                        || (protectedSuffixStart < tokenText.length() && // there is a protected suffix
                                Character.isWhitespace(tokenText.codePointAt(protectedSuffixStart))))) {
            
            skipUnprotectedTrailingWSCount = unprotectedTrailingWhitespaceLength;
            
        } else {
            skipUnprotectedTrailingWSCount = 0;
        }
        final int unprotectedEffectiveExclusiveEnd = unprotectedExclusiveEnd - skipUnprotectedTrailingWSCount;
        assert Utils.invariant(tokenText.codePointAt(0) == '%');

        tokenSB.append('%');

        // Copy leading '%' and '-' characters; a '-' means preformatted.
        boolean preformatted = false;
        boolean lastWasWhitespace = false;
        int i;
        
        // Copies the run of leading '%' characters and stops just after the first '-'. "%%- x"
        // copies "%%-" and marks the comment preformatted, so the rest is copied verbatim.
        for (i=1; i < tokenText.length();) {
            int cp = tokenText.codePointAt(i);
            if (cp == '%' || cp == '-') { // % or -
                i += Character.charCount(cp);
                tokenSB.appendCodePoint(cp);
                if (cp == '-') {
                    preformatted = true;
                    break;
                }
            } else {
                break;
            }
        }
        
        // "%foo" becomes "% foo". Any character copied from the protected prefix clears this flag,
        // so no space is added then.
        boolean lastWasOpenBracket = true; // so a space is put before the first non-blank character

        lastWasWhitespace = false;

        // LibDoc ('%@...') and PlDoc comments are preserved as they are.
        final boolean preserveLibDoc = true;
        final boolean preservePlDoc = true;
        final boolean isLibDoc = preserveLibDoc && isLibDocSingleLineComment(tokenText);

        final boolean isPlDoc;
        final boolean isPlDocStart = preservePlDoc && PlDocUtils.isPlDocSingleLineComment(tokenText);
        if (isPlDocStart) {
            isPlDoc = true;
            if (docState != null) {
                docState.iLastPlDocStart = docState.iCurrentTokenIndex;
                docState.iLastPlDoc = docState.iCurrentTokenIndex;
            }
        } else {
            // A non-start line comment continues the current PlDoc block only if nothing but
            // layout and single-line comments lies between it and the previous PlDoc token, with
            // at most one net line break. Each comment in between cancels one EOL, so a blank line
            // ends the block and resets the state.
            if (docState != null && docState.iLastPlDocStart >= 0) {
                boolean tmp = true;
                int eolSeen = 0;
                for (int j1 = docState.iCurrentTokenIndex-1; j1 > docState.iLastPlDoc; j1--) {
                    Token token = docState.iTokens.get(j1);
                    if (token.isWhitespace()) {
                        if (token.isEOL()) {
                            eolSeen++;
                            if (eolSeen > 1) {
                                tmp = false;
                                break;
                            }
                        }
                    } else if (token.isSingleLineComment()) {
                        eolSeen--;
                    } else {
                        tmp = false;
                        break;
                    }
                }
                isPlDoc = tmp;
                if (isPlDoc) {
                    docState.iLastPlDoc = docState.iCurrentTokenIndex;
                } else {
                    docState.iLastPlDocStart = -1;
                    docState.iLastPlDoc = -1;
                }
            } else {
                isPlDoc = false;
            }
        }
            
        if (preformatted || isLibDoc || isPlDoc) {
            for (; i<tokenText.length();) {
                final int cp = tokenText.codePointAt(i);
                i += Character.charCount(cp);
                tokenSB.appendCodePoint(cp);
            }
        } else {
            // Copy unprotected prefix
            for (; i<protectedPrefixLength;) {
                final int cp = tokenText.codePointAt(i);
                i += Character.charCount(cp);
                tokenSB.appendCodePoint(cp);
                lastWasWhitespace = Character.isWhitespace(cp);
                lastWasOpenBracket = false;
            }

            // Copy unprotected middle
            for (; i<unprotectedEffectiveExclusiveEnd;) {
                final int cp = tokenText.codePointAt(i);
                i += Character.charCount(cp);
                if (Character.isWhitespace(cp)) {
                    // Keeps only the first whitespace character of each run. "%   foo" becomes "%
                    // foo", and "%\tfoo" keeps its tab.
                    if (! lastWasWhitespace || preformatted) {
                        tokenSB.appendCodePoint(cp);
                    } else {
                        assert Utils.invariant(! lastWasOpenBracket);
                        // discard
                    }
                    lastWasWhitespace = true;
                    lastWasOpenBracket = false;
                } else {
                    if ((lastWasOpenBracket && cp == '%')) {
                        // Weird stuff like
                        // % am[n]ment
                        // % he[ll]o
                        assert Utils.noop();
                    } else if ((lastWasOpenBracket && cp == '-')) { // -
                        lastWasOpenBracket = false;
                    } else if ((lastWasOpenBracket)) {
                        tokenSB.append(' ');
                        lastWasOpenBracket = false;
                    }
                    tokenSB.appendCodePoint(cp);
                    lastWasWhitespace = false;

                }
            }

            // Copy unprotected suffix
            boolean atEndOfUnprotectedMiddle = protectedPrefixLength + protectedSuffixLength < tokenText.length();
            // Requires the protected prefix and suffix to leave at least one character between
            // them.
            assert Utils.invariant(atEndOfUnprotectedMiddle); // to be sure
            // Restarts at the suffix start, so trailing whitespace skipped above is never emitted.
            // The space is inserted only before the first suffix character, and only if the middle
            // emitted nothing.
            for (i=protectedSuffixStart; i<tokenText.length();) {
                final int cp = tokenText.codePointAt(i);
                i += Character.charCount(cp);
                if (Character.isWhitespace(cp)) {
                    tokenSB.appendCodePoint(cp);
                } else {
                    if ((atEndOfUnprotectedMiddle && lastWasOpenBracket && cp != '%')) {
                        // Weird stuff like
                        // % am[n]ment
                        // % he[ll]o
                        tokenSB.append(' ');
                    }
                    tokenSB.appendCodePoint(cp);
                }
                atEndOfUnprotectedMiddle= false;
            }
        }
        return tokenSB.toString();
    }

    public static boolean isLibDocSingleLineComment(String tokenText) {
        // Any text starting with "%@" counts, whatever follows it.
        if(tokenText.startsWith("%@")) {
            final boolean enabled = true;
            if (enabled) {
                return true;
            }
            for (int i = "%@".length(), n = Math.min("%@".length() + 2, tokenText.length()); i < n; i+= Character.charCount(i)) {
                int codePoint = tokenText.codePointAt(i);
                if (! Character.isWhitespace(codePoint)) {
                    return false;
                }
            }
            return true;
        } else {
            return false;
        }
    }

    // A bracketed comment followed by non-layout tokens on the same line.
    private static boolean isEmbeddedComment(int i, List<Token> tokens) {
        Token t = tokens.get(i);
        // Single-line comments always run to the end of the line, so they are never embedded.
        if (t.isBracketedComment()) {
            for (int j = i+1; j < tokens.size(); j++) {
                Token lookahead = tokens.get(j);
                // Scanning stops at the end of the line. A comment followed only by layout there
                // is not embedded.
                if (lookahead.isEOL()) {
                    break;
                }
                if (! lookahead.isLayout()) {
                    return true;
                }
            }
            return false;
        } else {
            assert Utils.expect(t.isSingleLineComment());
            return false;
        }
    }
    
    /**
     * Is this a bracketed comment that should not be reformatted, i.e. one where the
     * opening slash-star and any further stars are followed by '-', or a bips docs comment.
     */
    private static boolean isPreciousBracketedComment(String tokenText) {
        assert Utils.invariant(tokenText.length() - 4 >= 0 && tokenText.codePointAt(0) == '/' && tokenText.codePointAt(1) == '*');
        boolean isPreciousBracketedComment = false;
        int j;
        for (j = 2; j < tokenText.length(); ) {
            int cp = tokenText.codePointAt(j);
            if (cp == 42) {
                j++;
                continue;
            } else {
                if (cp == '-') {
                    isPreciousBracketedComment = true;
                }
                break;
            }
        }
        final boolean enabled = true;
        if (enabled) {
            if (PrologCore.isBipsDocsBracketedComment(tokenText)) {
                isPreciousBracketedComment = true;
            }
        }
        return isPreciousBracketedComment;
    }

    private static IRegion limitIntersection(Token t, IRegion limitRegion) {
        // Without a limit the whole token is used.
        IRegion tmp = limitRegion == null ? t : RegionUtils.intersection(t, limitRegion);
        if (tmp == null) {
            // Token t did not intersect limitRegion.
            assert Utils.happens();
            // An empty region at the token end keeps the result inside the token, as the invariant
            // below requires.
            tmp = new Region(t.getExclusiveEnd(), 0);
        }
        final IRegion limitIntersection = tmp;
        assert Utils.invariant(
                t.getOffset() <= limitIntersection.getOffset() &&
                RegionUtils    .exclusiveEnd(limitIntersection) <= t.getExclusiveEnd());
        return limitIntersection;
    }
    
    // Returns null when indenting fails. Otherwise it maps zero-based line numbers, in ascending
    // order, to the new visual indent column, only for lines whose indent changes. The map is
    // empty if the line counts differ.
    public static Map<Integer, Integer> computeIndent(LimitedString ls, ILineTracker lineTracker, PortraySyntax portraySyntax, IProgressMonitor monitor) throws BadLocationException {
        // Two progress units, one of them used by the indenting pass.
        final SubMonitor sm = SubMonitor.convert(monitor, 2);
        final String originalText = ls.iString;
        Set<Integer> limitRegionProtectedLines = null;
        assert Utils.ignore(limitRegionProtectedLines);

        final int commentGoalColumn = portraySyntax.getIndenter().getCommentColumn();
        final LimitedString indentedLS = indentLinesDoIt20211202(ls, false, false, commentGoalColumn, true, portraySyntax, sm.split(1));

        if (indentedLS == null) {
            return null;
        } else {
            final String newText = indentedLS.iString;
            final ILineTracker indentedLineTracker = lineTracker(newText);
            final Map<Integer, Integer> lineIndents = new LinkedHashMap<>();
            assert Utils.invariant(lineTracker.getNumberOfLines() == indentedLineTracker.getNumberOfLines());
            if (lineTracker.getNumberOfLines() == indentedLineTracker.getNumberOfLines()) {
                PrologIndenter indenter = portraySyntax.getIndenter();
                for (int l = 0, n = lineTracker.getNumberOfLines(); l<n; l++) {
                    IRegion oldInfo = lineTracker.getLineInformation(l);
                    IRegion newInfo = indentedLineTracker.getLineInformation(l);
                    int oldIndentOffset = skipWhitespace(originalText, oldInfo.getOffset(), RegionUtils.exclusiveEnd(oldInfo));
                    int newIndentOffset = skipWhitespace(newText,      newInfo.getOffset(), RegionUtils.exclusiveEnd(newInfo));
                    // Visual columns are compared rather than offsets, so the indenter's column
                    // rules decide whether a line changed.
                    int oldIndent = indenter.visualColumn(originalText, oldInfo.getOffset(), oldIndentOffset);
                    int newIndent = indenter.visualColumn(newText     , newInfo.getOffset(), newIndentOffset);
                    if (newIndent != oldIndent) {
                        lineIndents.put(l, newIndent);
                    } else {
                        assert Utils.noop();
                    }
                }
                
                return lineIndents;
            } else {
                
                return lineIndents;
            }
        }
    }

}
