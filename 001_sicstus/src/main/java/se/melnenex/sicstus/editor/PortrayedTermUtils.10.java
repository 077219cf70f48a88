package se.melnenex.sicstus.editor;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.ILineTracker;
import org.eclipse.jface.text.IRegion;
import org.eclipse.jface.text.Region;
import se.melnenex.sicstus.ide.plugin.PluginLog;
import se.melnenex.sicstus.scanner.CSTNodeList;
import se.melnenex.sicstus.scanner.CSTNodeTerm;
import se.melnenex.sicstus.scanner.Term;
import se.melnenex.sicstus.scanner.Token;
import se.melnenex.sicstus.ui.utils.RegionUtils;
import se.melnenex.sicstus.utils.Utils;

public class PortrayedTermUtils {
    
    /**
     * Returns the innermost NeckInfo whose extended body region covers bol, or null if none does.
     * Among overlapping regions where neither nests in the other, the first in map iteration order
     * is kept.
     */
    private static NeckInfo neckInfo(int bol, Map<CSTNodeTerm,NeckInfo> neckInfos) {
        Map.Entry<CSTNodeTerm, NeckInfo> entry = null;
        for (Map.Entry<CSTNodeTerm, NeckInfo> e : neckInfos.entrySet()) {
            if (RegionUtils.coveredBy(bol, e.getValue().iExtendedBodyRegion)) {
                if (entry == null) {
                    entry = e;
                } else {
                    if (RegionUtils.coveredBy(e.getValue().iExtendedBodyRegion, entry.getValue().iExtendedBodyRegion)) {
                        // take the more deeply nested one
                        entry = e;
                    } else {
                        assert Utils.noop();
                    }
                }
            }
        }
        NeckInfo neckInfo;
        if (entry != null) {
            neckInfo = entry.getValue();
        } else {
            neckInfo = null;
        }
        return neckInfo;
    }

    /**
     * Same selection as the offset variant, but the whole region must be covered.
     */
    private static NeckInfo neckInfo(IRegion region, Map<CSTNodeTerm,NeckInfo> neckInfos) {
        Map.Entry<CSTNodeTerm, NeckInfo> entry = null;
        for (Map.Entry<CSTNodeTerm, NeckInfo> e : neckInfos.entrySet()) {
            if (RegionUtils.coveredBy(region, e.getValue().iExtendedBodyRegion)) {
                if (entry == null) {
                    entry = e;
                } else {
                    if (RegionUtils.coveredBy(e.getValue().iExtendedBodyRegion, entry.getValue().iExtendedBodyRegion)) {
                        // take the more deeply nested one
                        entry = e;
                    } else {
                        assert Utils.noop();
                    }
                }
            }
        }
        NeckInfo neckInfo;
        if (entry != null) {
            neckInfo = entry.getValue();
        } else {
            neckInfo = null;
        }
        return neckInfo;
    }
    
    private static void setVisibleIndent(int line, Map<Integer, RelativeTokenIndent> lineIndentReference, Token referenceToken, int delta, NeckInfo neckInfo, CharSequence originalText, ILineTracker lineTracker, PrologIndenter indenter) throws BadLocationException {
        RelativeTokenIndent relativeIndent = sanitizeIndent(referenceToken, delta, neckInfo, lineTracker, indenter);
        // The reference token must lie on an earlier line than the one being indented.
        assert Utils.invariant(lineTracker.getLineNumberOfOffset(referenceToken.getOffset())<line);
        lineIndentReference.put(line, relativeIndent);
    }

    private static RelativeTokenIndent sanitizeIndent(Token referenceToken, int delta, NeckInfo neckInfo, ILineTracker lineTracker, PrologIndenter indenter) throws BadLocationException {
        if (neckInfo != null) {
                // A reference token on the neck line is re-anchored to the start of the clause,
                // with the indenter's body indent as delta. For head-body clauses that is the
                // head's first token; otherwise it is the neck term's first token, which must also
                // be its functor's first token.
                if (lineTracker.getLineNumberOfOffset(referenceToken.getOffset()) == neckInfo.iNeckLine) {
                    if (neckInfo.iIsHeadBody) {
                        CSTNodeTerm head = neckInfo.iNeckTerm.getChildren()[0];
                        referenceToken = head.getTokens()[0];
                        delta = indenter.getBodyIndent();
                    } else {
                        referenceToken = neckInfo.iNeckTerm.getTokens()[0];
                        assert Utils.invariant(neckInfo.iNeckTerm.getFunctor() != null && neckInfo.iNeckTerm.getFunctor().getTokens()[0] == referenceToken);
                        delta = indenter.getBodyIndent();
                    }
                }
        }
        RelativeTokenIndent relativeIndent = RelativeTokenIndent.create(referenceToken, delta );
        return relativeIndent;
    }
    
    /**
     * Keys are zero-based line numbers and values are visible indents. Lines without an entry are
     * left untouched. Each line's leading whitespace, or all of a blank line, is replaced by
     * indentString.
     */
    public static CharSequence updateVisibleIndent(CharSequence originalText, ILineTracker lineTracker, Map<Integer, Integer> newVisibleIndent, PrologIndenter indenter) throws BadLocationException {
        StringBuilder sb = new StringBuilder(originalText);
        
        int n = lineTracker.getNumberOfLines();
        // Walk lines from last to first, so replacing one line's indent never shifts the offsets
        // of earlier lines. Those offsets still come from lineTracker, which describes
        // originalText.
        for (int line=n-1; line>=0; line--) {
            @SuppressWarnings("boxing")
            Integer val = newVisibleIndent.get(line);
            if (val != null) {
                IRegion info = lineTracker.getLineInformation(line);
                int bol = info.getOffset();
                int lineExclusiveEnd = RegionUtils.exclusiveEnd(info);
                // Measured on originalText. This is valid because nothing at or before this line
                // has been edited yet in sb.
                int indentOffset = skipWhitespace(originalText, bol, lineExclusiveEnd);
                sb.replace(bol, indentOffset, indenter.indentString(val.intValue()));
            }
        }
        return sb;
    }

    
    private static void recordContainingCSTs(Term term, Token[] tokens, Map<CSTNodeTerm, CSTNodeTerm> containingCST) {
        recordContainingBrackets(term.getBracketedCST(), null, tokens, containingCST);
        Set<CSTNodeTerm> childrenDone = new HashSet<CSTNodeTerm>();
        // Note: Term.subTerms(term) may contain the same subterm multiple times. 
        for (Iterator<Term> iterator = Term.subTerms(term).iterator(); iterator.hasNext(); ) {
            Term subTerm = iterator.next();
            CSTNodeTerm cst = subTerm.getCST();
            // Term.subTerms may yield the same CST more than once. A second visit would re-put its
            // children and trip the was==null check in recordContainingBrackets.
            if (childrenDone.add(cst)) {
                CSTNodeTerm[] children = cst.getChildren();
                if (children.length==0) {
                    // Leaf nodes have no children to record and are removed from the iterated
                    // collection.
                    iterator.remove();
                } else {
                    for (CSTNodeTerm cstChild: children) {
                        recordContainingBrackets(cstChild, cst, tokens, containingCST);
                    }
                }
            }  else {
                // Only list nodes are expected to be reached more than once.
                assert Utils.invariant(cst instanceof CSTNodeList);
            }
        }
    }

    public static int skipWhitespace(CharSequence cs, int offset, int exclusiveEnd) {
        assert(Utils.invariant(offset<=exclusiveEnd));
        int codePoint;
        int i;
        // Steps by code point so a surrogate pair counts as one character. Returns exclusiveEnd
        // when the whole range is whitespace.
        for (i=offset; i<exclusiveEnd; i+=Character.charCount(codePoint)) {
            codePoint = Character.codePointAt(cs, i);
            if (!Character.isWhitespace(codePoint)) {
                break;
            }
        }
        assert(Utils.invariant(i<=exclusiveEnd));
        return i;
    }
    
    /**
     * Maps each bracket layer to the layer around it. The outermost layer maps to outerCST. For
     * ((X)) this gives ((X))->outerCST, (X)->((X)) and X->(X). The loop stops when unbracketOne
     * returns the node itself.
     */
    private static void recordContainingBrackets(CSTNodeTerm cst, CSTNodeTerm outerCST, Token[] tokens, Map<CSTNodeTerm, CSTNodeTerm> containingCST) {
        do {
            CSTNodeTerm was = containingCST.put(cst, outerCST);
            assert(Utils.invariant(was==null));
            outerCST = cst;
        } while ((cst = cst.unbracketOne()) != outerCST);
    }
    
    /**
     * Token-aligned region of cst, widened to take in the layout tokens directly before and after
     * it.
     */
    private static IRegion cstTokenRegion(CSTNodeTerm cst, Token[] tokens) {
        int firstTokenIndex = firstTokenIndex(cst, tokens);
        assert(Utils.expect(firstTokenIndex>=0));
        while(firstTokenIndex>0 && tokens[firstTokenIndex-1].isLayout()) {
            firstTokenIndex--;
        }
        // Binary search needs tokens sorted by exclusive end. A negative result means no token
        // ends exactly where the term ends.
        int lastTokenIndex = Arrays.binarySearch(tokens, RegionUtils.exclusiveEnd(cst.getTermRegion()), new Comparator<Object>() {
            @Override
            public int compare(Object o1, Object o2) {
                int offset1 = (o1 instanceof Integer ? (int)o1 : ((Token)o1).getExclusiveEnd());
                int offset2 = (o2 instanceof Integer ? (int)o2 : ((Token)o2).getExclusiveEnd());
                return Integer.compare(offset1, offset2);
            }
        });
        assert(Utils.expect(lastTokenIndex>=0));
        while(lastTokenIndex+1<tokens.length && tokens[lastTokenIndex+1].isLayout()) {
            lastTokenIndex++;
        }
        IRegion childRegion;
        if (firstTokenIndex >= 0 && lastTokenIndex >= 0) {
            Token firstToken = tokens[firstTokenIndex];
            Token lastToken = tokens[lastTokenIndex];
            childRegion = new Region(firstToken.getOffset(), lastToken.getExclusiveEnd()-firstToken.getOffset());
        } else {
            assert Utils.unexpected();
            childRegion = null;
        }

        return childRegion;
    }

    private static int firstTokenIndex(CSTNodeTerm cst, Token[] tokens) {
        // The key is an Integer while the elements are Tokens, hence the mixed comparator. The
        // result is negative unless some token starts exactly at the CST offset.
        int firstTokenIndex = Arrays.binarySearch(tokens, cst.getOffset(), new Comparator<Object>() {
            @Override
            public int compare(Object o1, Object o2) {
                int offset1 = (o1 instanceof Integer ? (int)o1 : ((Token)o1).getOffset());
                int offset2 = (o2 instanceof Integer ? (int)o2 : ((Token)o2).getOffset());
                return Integer.compare(offset1, offset2);
            }
        });
        return firstTokenIndex;
    }

    /**
     * A bracketed node has exactly one effective child: the node one bracket layer in.
     */
    private static CSTNodeTerm[] effectiveChildren(CSTNodeTerm cst) {
        CSTNodeTerm[] children;
        if (cst.unbracketOne() != cst) {
            children = new CSTNodeTerm[]{cst.unbracketOne()};
        } else {
            children = cst.getChildren();
        }
        return children;
    }

    @SuppressWarnings("unused")
    private static int effectiveChildIndex(CSTNodeTerm child, CSTNodeTerm parent) {
        CSTNodeTerm[] children = effectiveChildren(parent);
        // Identity comparison. Returns -1 when child is not an effective child of parent.
        for (int i = 0; i < children.length; i++) {
            CSTNodeTerm c = children[i];
            if (c == child) {
                return i;
            }
        }
        return -1;
    }
    private static int visibleColumnWidth(CharSequence sb, int visibleColumnAtStart, int start, int exclusiveEnd, final int tabWidth) {
        int visibleColumn = visibleColumnAtStart;
        int cp;
        for (int i=start; i<exclusiveEnd; i+=Character.charCount(cp)) {
            cp = Character.codePointAt(sb, i);
            if (cp == '\t') {
                // A tab advances to the next multiple of tabWidth, e.g. width 8 from column 3
                // gives 8 and from column 8 gives 16. tabWidth must be positive.
                final int tabWidthRemaining = tabWidth - (visibleColumn % tabWidth);
                assert Utils.invariant(tabWidthRemaining > 0);
                assert Utils.invariant(tabWidthRemaining <= tabWidth);
                visibleColumn += tabWidthRemaining;
            } else if (cp == '\n' || cp == '\r') {
                assert Utils.unexpected();
                // A line break resets the column to 0, though none is expected in the range.
                visibleColumn = 0;
            } else {
                visibleColumn += 1;
            }
        }
        return visibleColumn;
    }
    public static int visibleColumnWidth(CharSequence cs, int bol, int exclusiveEnd, final int tabWidth) {
        return visibleColumnWidth(cs, 0, bol, exclusiveEnd, tabWidth);
    }
    public static int visibleIndent(CharSequence cs, int bol, int exclusiveEnd, final int tabWidth) {
        // Width of the leading whitespace, from bol up to the first non-whitespace character.
        return PortrayedTermUtils.visibleColumnWidth(cs, bol, skipWhitespace(cs, bol, exclusiveEnd), tabWidth);
    }
    
    private static boolean indentBlankCommentLines() {
        return false;
    }

    private static int maximumNumberOfCommentBlankLines() {
        return 1;
    }

    private static boolean spaceInEmptyBracketedComment() {
        return false;
    }

    /**
     * Rebuilds the layout tokens. Runs of blank lines are capped at the top-level maximum,
     * whitespace is normalised and comments inside limitRegion are reformatted.
     */
    public static String formatStrayLayout(Token[] tokens, IRegion limitRegion, boolean initialInIndentPrefix, int initialVisibleIndent, int initialPrecedingBlankLinesCount, PortraySyntax portraySyntax) {
        int maximumNumberOfToplevelBlankLines = portraySyntax.maximumNumberOfToplevelBlankLines();
        int maximumNumberOfBodyBlankLines = portraySyntax.maximumNumberOfBodyBlankLines();
        boolean implicitEOL = false;
        StringBuilder sb = new StringBuilder();
        int currentVisibleIndent = initialVisibleIndent;
        int currentVisibleIndentOffset = 0;
        // Output counts as at line start only when the initial indent is zero. lastBOLIndex stays
        // -1 until a line break is written.
        boolean atBOL = currentVisibleIndent == 0;
        int lastBOLIndex = atBOL ? 0 : -1;
        List<BlankLineStretch> blankLineStretches = blankLineStretches(Arrays.asList(tokens), limitRegion, atBOL, implicitEOL);
        boolean recoveredSeen = false;
        boolean inIndentPrefix = true;
        BlankLineStretch currentBlankLineStretch = null;
        int remainingBlankLinesToSkip = 0;
        for (int i = 0; i < tokens.length; ) {
            boolean seenNonLayout = false;
            boolean atToplevel = true;
            int maximumNumberOfConsecutiveBlankLines = maximumNumberOfToplevelBlankLines;
            boolean nextAtBOL = false;
            Token t = tokens[i];
            BlankLine currentBlankLine = null;
            Token nextToken = i+1 < tokens.length ? tokens[i+1] : null;
            boolean atEOL = nextToken != null && (nextToken.isEOL() || nextToken.isEOF());
            String tokenText = t.getFullText();
            // Once a recovered token is seen, it and every later token are copied verbatim.
            recoveredSeen |= t.isRecovered();
            if (recoveredSeen) {
                assert Utils.noop();
                sb.append(tokenText);
                i++;
            } else {
                if (atBOL) {
                    assert Utils.invariant(currentVisibleIndent == 0);
                    assert Utils.invariant(inIndentPrefix);

                    if (currentBlankLineStretch != null) {
                        BlankLineStretch s = currentBlankLineStretch;
                        // The range is inclusive at the end, so the token right after a stretch
                        // still belongs to it.
                        if (!(s.iFirstTokenIndex <= i && i <= s.iFirstTokenIndex+s.iTokenCount)) {
                            currentBlankLineStretch = null;
                            remainingBlankLinesToSkip = 0;
                        }
                    }
                    for (BlankLineStretch s : blankLineStretches) {
                        if (s.iFirstTokenIndex<=i && i<=s.iFirstTokenIndex+s.iTokenCount) {
                            if (s != currentBlankLineStretch) {
                                currentBlankLineStretch = s;
                                // E.g. 4 blank lines with a maximum of 1 leaves 3 to drop. Zero or
                                // a negative value drops none.
                                remainingBlankLinesToSkip = currentBlankLineStretch.iBlankLines.size() - maximumNumberOfConsecutiveBlankLines;
                            }
                            break;
                        }
                    }
                    if (currentBlankLineStretch != null) {
                        for (BlankLine bl : currentBlankLineStretch.iBlankLines) {
                            if (bl.iIndex <= i && i < bl.iIndex + bl.iLength) {
                                if (bl.iIndex == i) {
                                    currentBlankLine = bl;
                                } else {
                                    assert Utils.unexpected();
                                }
                                break;
                            }
                        }
                        // Protected blank lines are always kept and do not use up the drop count.
                        if (remainingBlankLinesToSkip > 0 && currentBlankLine != null && !currentBlankLine.iProtected) {
                            // drop this excess blank line
                            remainingBlankLinesToSkip--;
                            // Skips every token of the dropped line. atBOL stays true for the next
                            // one.
                            i += currentBlankLine.iLength;
                            continue;
                        }
                    }
                }
                if (t.isWhitespace()) {
                    if (t.isEOL()) {
                        // An EOL token with empty text starts a new line only if output is already
                        // at the beginning of a line.
                        if (!tokenText.isEmpty()) {
                            nextAtBOL = true;
                        } else if (!atBOL) {
                            nextAtBOL = false;
                        } else {
                            nextAtBOL = true;
                        }
                    } else {
                        // Whitespace outside limitRegion is kept unchanged.
                        if (limitRegion != null && ! RegionUtils.covers(limitRegion, t)) {
                            assert Utils.noop();
                        } else {
                            // Leading whitespace is dropped and trailing whitespace before EOL or
                            // EOF is deleted. Any other run collapses to one space.
                            if (atBOL) {
                                tokenText = "";
                            } else {
                                if (atEOL) {
                                    // DELETE
                                    tokenText = "";
                                } else {
                                    assert Utils.noop();
                                    tokenText = " ";
                                }
                            }
                        }
                    }
                } else if (t.isSingleLineComment()) {
                    // Only comments overlapping limitRegion are reformatted. The parts outside it
                    // are passed as protected prefix and suffix lengths.
                    IRegion limitIntersection = limitIntersection(t, limitRegion);
                    if (limitIntersection.getLength() > 0) {
                        int protectedPrefixLength = limitIntersection.getOffset()-t.getOffset();
                        int protectedSuffixLenght = t.getExclusiveEnd()-RegionUtils.exclusiveEnd(limitIntersection);
                        assert Utils.invariant(Objects.equals(t.getFullText(), tokenText));
                        tokenText = formatSingleLineComment(tokenText, protectedPrefixLength, protectedSuffixLenght);
                    }
                } else if (t.isBracketedComment()) {
                    IRegion limitIntersection = limitIntersection(t, limitRegion);
                    if (limitIntersection.getLength() > 0) {
                        int protectedPrefixLength = limitIntersection.getOffset()-t.getOffset();
                        int protectedSuffixLength = t.getExclusiveEnd()-RegionUtils.exclusiveEnd(limitIntersection);
                        // The comment's starting column is recomputed only when output has grown
                        // since the last computation. Continuation lines of the comment are
                        // indented from it.
                        if (sb.length() != currentVisibleIndentOffset) {
                            if (lastBOLIndex >= 0) {
                                // Column measured from the start of the last line written to sb.
                                currentVisibleIndent = portraySyntax.getIndenter().visualColumn(sb, lastBOLIndex, sb.length());
                            } else {
                                assert Utils.invariant(initialVisibleIndent == 0);
                                currentVisibleIndent = portraySyntax.getIndenter().indentColumn(sb.length(), sb);
                            }
                            currentVisibleIndentOffset = sb.length();
                        }
                        assert Utils.invariant(Objects.equals(t.getFullText(), tokenText));
                        try {
                            tokenText = formatBracketedComment(tokenText, currentVisibleIndent, protectedPrefixLength, protectedSuffixLength, false, portraySyntax).toString();
                        } catch (BadLocationException e) {
                            PluginLog.logError(e);
                        }
                    }
                } else {
                    assert Utils.tellme();
                }
                sb.append(tokenText);
                // Only whitespace or empty output may end a line. A new line resets indent
                // tracking to the current end of sb.
                if (!t.isWhitespace() && !tokenText.isEmpty()) {
                    assert Utils.invariant(!nextAtBOL);
                } else {
                    if (nextAtBOL) {
                        currentVisibleIndent = 0;
                        currentVisibleIndentOffset = sb.length();
                        lastBOLIndex = sb.length();
                    }
                }
                atBOL = nextAtBOL;
                i++;
            }
        }
        return sb.toString();
    }

    /**
     * A run of tokens containing at least one blank line. iFirstTokenIndex and iTokenCount are
     * indexes into the token array.
     */
    private static class BlankLineStretch {
        final int iFirstTokenIndex;
        final int iTokenCount;
        final List<BlankLine> iBlankLines;
        BlankLineStretch(int firstTokenIndex, int tokenCount, List<BlankLine> blankLines) {
            assert(Utils.invariant(firstTokenIndex>=0 && tokenCount>0 && blankLines!=null && !blankLines.isEmpty()));
            iFirstTokenIndex = firstTokenIndex;
            iTokenCount = tokenCount;
            iBlankLines = blankLines;
        }
        @Override
        public String toString() {
            final StringBuilder builder2 = new StringBuilder();
            builder2.append("BlankLineStretch [iFirstTokenIndex=");
            builder2.append(iFirstTokenIndex);
            builder2.append(", iTokenCount=");
            builder2.append(iTokenCount);
            builder2.append(", iBlankLines=");
            builder2.append(iBlankLines);
            builder2.append("]");
            return builder2.toString();
        }
    }

    @SuppressWarnings("unused")
    private static class BlankLine {
        final int iIndex;
        final int iLength;
        final List<Token> iTokens;
        final boolean iProtected;
        /**
         * The flag is inverted, so passing true makes the line droppable.
         */
        public BlankLine(int k, List<Token> tokens, boolean unprotected) {
            assert(Utils.invariant(k>=0));
            assert(Utils.invariant(!tokens.isEmpty()));
            iIndex = k;
            iLength = tokens.size();
            iTokens = tokens;
            iProtected = !unprotected;
        }
        @Override
        public String toString() {
            final StringBuilder builder2 = new StringBuilder();
            builder2.append("BlankLine [iIndex=");
            builder2.append(iIndex);
            builder2.append(", iLength=");
            builder2.append(iLength);
            builder2.append(", iTokens=");
            builder2.append(iTokens);
            builder2.append(", ");
            builder2.append("iProtected");
            builder2.append("=");
            builder2.append(iProtected);
            builder2.append("]");
            return builder2.toString();
        }
    }

}
