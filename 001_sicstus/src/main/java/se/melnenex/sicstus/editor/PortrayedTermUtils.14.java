package se.melnenex.sicstus.editor;
import java.util.Objects;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.ILineTracker;
import org.eclipse.jface.text.IRegion;
import se.melnenex.sicstus.core.ITerm;
import se.melnenex.sicstus.scanner.PrologTextItem;
import se.melnenex.sicstus.scanner.Term;
import se.melnenex.sicstus.scanner.Token;
import se.melnenex.sicstus.scanner.Writer;
import se.melnenex.sicstus.ui.utils.RegionUtils;
import se.melnenex.sicstus.utils.Utils;

/**
 * Static helpers that parse portrayed Prolog text and splice a re-written term back into its
 * original text.
 */
public class PortrayedTermUtils
{
    /**
     * Rebuilds the text of originalTerm so that only the part under ls's limit region takes the
     * re-written form. Tokens before and after that part keep their original text, including
     * whitespace. When either side's limit holds no significant token, ls is returned unchanged.
     */
    private static LimitedString portrayElementStepFinalize
    (LimitedString ls,
     Term originalTerm,
     Token[] originalTermTokens,
     PortrayInfos portrayInfos,
     PortraySyntax portraySyntax)
    {
        final String originalText = ls.iString;
        final IRegion limitRegion = ls.iLimitRegion;

        // Without a limit region there is nothing to keep, so the whole term is re-written.
        if (limitRegion == null) {
            return ls.create(new Writer(portraySyntax, portrayInfos).writeq(originalTerm, true));
        }
        final Token[] originalTokens = originalTermTokens;
        final String after = new Writer(portraySyntax, portrayInfos).writeq(originalTerm, true);
        // The re-written text is tokenized again so that both versions can be aligned token by
        // token.
        final Token[] afterTokens = getReadItem(after, portraySyntax).getTokens();

        final int originalCount = originalTokens.length;
        final int afterCount = afterTokens.length;
        String originalFullText = null;
        String afterFullText = null;
        // These assignments run only when assertions are enabled, so they never affect the result.
        assert Utils.ignore(originalFullText = getFullText(originalTokens)) && Utils.ignore(originalFullText);
        assert Utils.ignore(afterFullText = getFullText(afterTokens)) && Utils.ignore(afterFullText);

        StringBuilder sb = new StringBuilder();

        // original prefix: tokens before the limit region, plus the whitespace that directly follows
        int prefixLength1 = 0;
        {
            int i;
            // The prefix ends at the first token the region covers. If no token is covered, the
            // prefix takes every token, the limit is empty, and ls comes back unchanged.
            for (i = 0; i < originalCount && !RegionUtils.covers(limitRegion, originalTokens[i]); i++) {
                prefixLength1++;
            }
            // Whitespace right after that point joins the prefix even when the region covers it.
            // That is why the prefix's last token may be covered whitespace further down, and why
            // the limit, when non-empty, starts on a significant token.
            for (; i < originalCount && originalTokens[i].isWhitespace(); i++) {
                prefixLength1++;
            }
        }

        int prefixSignificantCount1 = 0;
        for (int i = 0; i < prefixLength1; i++) {
            if (!originalTokens[i].isWhitespace()) {
                prefixSignificantCount1++;
            }
        }
        // prefix: the whitespace after the last significant token is its trailing part
        int prefixSignificantEnd1 = 0;
        {
            int seen = 0;
            // Stops just past the prefix's last significant token. For a prefix [a, ws, b, ws, ws]
            // the count is 2, this end is 3, and the trailing length is 2.
            for (; prefixSignificantEnd1 < prefixLength1 && seen < prefixSignificantCount1; prefixSignificantEnd1++) {
                if (!originalTokens[prefixSignificantEnd1].isWhitespace()) {
                    seen++;
                }
            }
        }
        final int prefixTrailingInsignificantLength1 = prefixLength1 - prefixSignificantEnd1;

        // original limit: tokens covered by the limit region
        int limitCoveredLength1 = 0;
        for (int i = prefixLength1; i < originalCount && RegionUtils.covers(limitRegion, originalTokens[i]); i++) {
            limitCoveredLength1++;
        }
        int limitMiddleSignificantCount1 = 0;
        for (int i = prefixLength1; i < prefixLength1 + limitCoveredLength1; i++) {
            if (!originalTokens[i].isWhitespace()) {
                limitMiddleSignificantCount1++;
            }
        }
        // limit: drop the whitespace after the last covered significant token
        int significantSeen = 0;
        int trailingInsignificantCount = 0;
        // Only whitespace after the last covered significant token is counted, not whitespace
        // between significant tokens. For a covered run [x, ws, y, ws, ws] the count is 2 and
        // limitLength1 is 3, so the limit ends on y.
        for (int i = prefixLength1; i < prefixLength1 + limitCoveredLength1; i++) {
            if (!originalTokens[i].isWhitespace()) {
                significantSeen++;
            } else if (limitMiddleSignificantCount1 == significantSeen) {
                trailingInsignificantCount++;
            }
        }
        final int limitLength1 = limitCoveredLength1 - trailingInsignificantCount;
        assert Utils.invariant(limitLength1 >= limitMiddleSignificantCount1);

        // original suffix: everything after the limit
        final int suffixLength1 = originalCount - (prefixLength1 + limitLength1);
        int suffixLeadingInsignificantLength1 = 0;
        for (int i = prefixLength1 + limitLength1; i < originalCount && originalTokens[i].isWhitespace(); i++) {
            suffixLeadingInsignificantLength1++;
        }
        int suffixSignificantCount1 = 0;
        for (int i = prefixLength1 + limitLength1; i < originalCount; i++) {
            if (!originalTokens[i].isWhitespace()) {
                suffixSignificantCount1++;
            }
        }
        assert Utils.invariant(originalCount == prefixLength1 + limitLength1 + suffixLength1);

        // counts on the re-written tokens
        int significantCount2 = 0;
        for (int i = 0; i < afterCount; i++) {
            if (!afterTokens[i].isWhitespace()) {
                significantCount2++;
            }
        }
        // prefix: as many significant tokens as the original prefix, plus the whitespace that follows
        int prefixLength2 = 0;
        int prefixSignificantCount2 = 0;
        // The re-written prefix is found by counting significant tokens, not by offsets. This
        // relies on the re-written text having as many significant tokens before the limit as the
        // original. If it has fewer, the prefix takes every token.
        for (; prefixLength2 < afterCount && prefixSignificantCount2 < prefixSignificantCount1; prefixLength2++) {
            if (!afterTokens[prefixLength2].isWhitespace()) {
                prefixSignificantCount2++;
            }
        }
        assert Utils.invariant(prefixSignificantCount2 <= prefixSignificantCount1);
        int prefixTrailingInsignificantLength2 = 0;
        for (; prefixLength2 < afterCount && afterTokens[prefixLength2].isWhitespace(); prefixLength2++) {
            prefixTrailingInsignificantLength2++;
        }
        assert Utils.invariant(prefixLength2 <= afterCount);

        // limit: everything up to where only the original suffix's significant tokens remain
        int limitEnd2 = prefixLength2;
        int limitMiddleSignificantCount2 = 0;
        int remainingSignificant2 = significantCount2 - prefixSignificantCount2;
        // The limit takes significant tokens until exactly suffixSignificantCount1 remain for the
        // suffix. For example, with 7 significant tokens in total, 2 in the prefix and 3 in the
        // original suffix, the limit gets 2. It always ends on a significant token.
        for (; limitEnd2 < afterCount && remainingSignificant2 > suffixSignificantCount1; limitEnd2++) {
            if (!afterTokens[limitEnd2].isWhitespace()) {
                limitMiddleSignificantCount2++;
                remainingSignificant2--;
            }
        }
        assert Utils.invariant(significantCount2 - prefixSignificantCount2 - remainingSignificant2
                               == limitMiddleSignificantCount2);
        final int limitLength2 = limitEnd2 - prefixLength2;
        // The limit starts on a significant token because the prefix already took the whitespace
        // before it.
        assert Utils.invariant(limitLength2 == 0
                               || !afterTokens[prefixLength2].isWhitespace()
                               && !afterTokens[prefixLength2 + limitLength2 - 1].isWhitespace());

        // suffix
        int suffixIndex2 = prefixLength2 + limitLength2;
        int suffixLeadingInsignificantLength2 = 0;
        for (; suffixIndex2 < afterCount && afterTokens[suffixIndex2].isWhitespace(); suffixIndex2++) {
            suffixLeadingInsignificantLength2++;
        }
        int suffixSignificantCount2 = 0;
        for (; suffixIndex2 < afterCount; suffixIndex2++) {
            if (!afterTokens[suffixIndex2].isWhitespace()) {
                suffixSignificantCount2++;
            }
        }
        final int suffixLength2 = afterCount - (prefixLength2 + limitLength2);
        assert Utils.invariant(afterCount == prefixLength2 + limitLength2 + suffixLength2);

        // Splicing happens only when both versions have something significant to exchange. Only in
        // this case are the prefix and suffix counts asserted to match.
        if (limitMiddleSignificantCount1 != 0 && limitMiddleSignificantCount2 != 0) {
            assert Utils.invariant(prefixSignificantCount2 == prefixSignificantCount1);
            assert Utils.invariant(suffixSignificantCount2 == suffixSignificantCount1);

            // whitespace at the edges of the limit: how much of the original to drop,
            // and how much of the re-written text to take instead
            int skipPrefixTrailingCount1 = 0;
            int extraPrefixTrailingCount2 = 0;
            int skipSuffixLeadingCount1 = 0;
            int extraSuffixLeadingCount2 = 0;
            // These flags choose which of the edge-whitespace strategies below is taken.
            boolean checkCoveredRun = true;
            boolean tryEquivalentWhitespace = false;

            // Prefix edge. This decides how much of the original whitespace before the limit is
            // dropped (skip…1) and how many of the re-written whitespace tokens nearest the limit
            // are taken instead (extra…2).
            if (prefixLength1 > 0) {
                final Token token1 = originalTokens[prefixLength1 - 1];
                // A covered last prefix token can only be whitespace taken in by the second prefix
                // loop.
                if (RegionUtils.coveredBy(token1, limitRegion)) {
                    if (checkCoveredRun) {
                        assert Utils.invariant(token1.isWhitespace());
                        assert Utils.invariant(prefixTrailingInsignificantLength1 > 0);
                        int length;
                        // extend over the covered trailing whitespace of the prefix
                        for (length = 1;
                             length + 1 <= prefixTrailingInsignificantLength1
                             && RegionUtils.coveredBy(originalTokens[prefixLength1 - (length + 1)], limitRegion);
                             length++) {
                        }
                        assert Utils.invariant(length <= prefixTrailingInsignificantLength1);
                        // If the region covers all of that whitespace, it is replaced entirely by
                        // the re-written prefix's trailing whitespace.
                        if (length == prefixTrailingInsignificantLength1) {
                            skipPrefixTrailingCount1 = prefixTrailingInsignificantLength1;
                            extraPrefixTrailingCount2 = prefixTrailingInsignificantLength2;
                        } else {
                            boolean done = false;
                            if (tryEquivalentWhitespace) {
                                assert Utils.noop();
                                // matching whitespace from the start of the trailing parts
                                int equivalentLength = 0;
                                int base1 = prefixLength1 - prefixTrailingInsignificantLength1;
                                int base2 = prefixLength2 - prefixTrailingInsignificantLength2;
                                for (int skipped = 0; skipped < prefixTrailingInsignificantLength1; skipped++) {
                                    final Token tj = originalTokens[base1 + skipped];
                                    assert Utils.invariant(tj.isWhitespace());
                                    if (skipped < prefixTrailingInsignificantLength2) {
                                        final Token xi = afterTokens[base2 + skipped];
                                        assert Utils.invariant(xi.isWhitespace());
                                        if (!Objects.equals(tj.getFullText(), xi.getFullText())) {
                                            break;
                                        }
                                        equivalentLength++;
                                    }
                                }
                                boolean remainingAreOverlapped = base1 + equivalentLength >= prefixLength1
                                    || RegionUtils.coveredBy(originalTokens[base1 + equivalentLength], limitRegion);
                                if (remainingAreOverlapped) {
                                    skipPrefixTrailingCount1 = prefixTrailingInsignificantLength1;
                                    extraPrefixTrailingCount2 = prefixTrailingInsignificantLength2;
                                    done = true;
                                }
                                assert Utils.noop();
                            }
                            // Otherwise at most the one whitespace token next to the limit is
                            // swapped. A line break on either side keeps the original whitespace,
                            // so line structure outside the region is preserved.
                            if (!done) {
                                if (prefixTrailingInsignificantLength1 > 0 && prefixTrailingInsignificantLength2 > 0) {
                                    Token other1 = afterTokens[prefixLength2 - 1];
                                    assert Utils.invariant(other1.isWhitespace());
                                    if (token1.isEOL() || other1.isEOL()) {
                                        assert Utils.noop();
                                    } else {
                                        skipPrefixTrailingCount1 = 1;
                                        extraPrefixTrailingCount2 = 1;
                                    }
                                } else {
                                    assert Utils.invariant(prefixTrailingInsignificantLength1 > 0
                                                           && prefixTrailingInsignificantLength2 == 0);
                                    // When the re-written text has no whitespace here, the
                                    // original token next to the limit is dropped and nothing is
                                    // added.
                                    skipPrefixTrailingCount1 = 1;
                                    extraPrefixTrailingCount2 = 0;
                                }
                            }
                        }
                    } else {
                        assert Utils.invariant(token1.isWhitespace());
                        assert Utils.invariant(prefixTrailingInsignificantLength1 > 0);
                        if (prefixTrailingInsignificantLength1 > 0 && prefixTrailingInsignificantLength2 > 0) {
                            Token other1 = afterTokens[prefixLength2 - 1];
                            assert Utils.invariant(other1.isWhitespace());
                            if (token1.isEOL() || other1.isEOL()) {
                                assert Utils.noop();
                            } else {
                                skipPrefixTrailingCount1 = 1;
                                extraPrefixTrailingCount2 = 1;
                            }
                        } else {
                            assert Utils.invariant(prefixTrailingInsignificantLength1 > 0
                                                   && prefixTrailingInsignificantLength2 == 0);
                            skipPrefixTrailingCount1 = 1;
                            extraPrefixTrailingCount2 = 0;
                        }
                    }
                } else if (token1.getExclusiveEnd() == limitRegion.getOffset()) {
                    // the prefix ends with a significant token right at the limit
                    if (prefixTrailingInsignificantLength1 == 0 && prefixTrailingInsignificantLength2 > 0) {
                        Token other1 = afterTokens[prefixLength2 - 1];
                        assert Utils.invariant(other1.isWhitespace());
                        assert Utils.invariant(!token1.isWhitespace());
                        if (other1.isEOL()) {
                            assert Utils.noop();
                        } else {
                            skipPrefixTrailingCount1 = 0;
                            extraPrefixTrailingCount2 = 1;
                        }
                    } else {
                        assert Utils.noop();
                    }
                }
            }

            // Suffix edge, mirroring the prefix edge. Its first token sits at index prefixLength1
            // + limitLength1.
            if (suffixLength1 > 0) {
                final Token token1 = originalTokens[originalTokens.length - suffixLength1];
                if (RegionUtils.coveredBy(token1, limitRegion)) {
                    if (checkCoveredRun) {
                        assert Utils.invariant(token1.isWhitespace());
                        assert Utils.invariant(suffixLeadingInsignificantLength1 > 0);
                        int length;
                        // extend over the covered leading whitespace of the suffix
                        for (length = 1;
                             length + 1 <= suffixLeadingInsignificantLength1
                             && RegionUtils.coveredBy(originalTokens[originalTokens.length - suffixLength1 + (length - 1) + 1],
                                                      limitRegion);
                             length++) {
                        }
                        assert Utils.invariant(length <= suffixLeadingInsignificantLength1);
                        // If the region covers all of the leading whitespace, it is replaced by
                        // the re-written suffix's leading whitespace.
                        if (length == suffixLeadingInsignificantLength1) {
                            skipSuffixLeadingCount1 = suffixLeadingInsignificantLength1;
                            extraSuffixLeadingCount2 = suffixLeadingInsignificantLength2;
                        } else {
                            boolean done = false;
                            if (tryEquivalentWhitespace) {
                                assert Utils.noop();
                                // matching whitespace from the end of the leading parts
                                int equivalentLength = 0;
                                int base1 = originalCount - suffixLength1 + suffixLeadingInsignificantLength1 - 1;
                                int base2 = afterCount - suffixLength2 + suffixLeadingInsignificantLength2 - 1;
                                for (int skipped = 0; skipped < suffixLeadingInsignificantLength1; skipped++) {
                                    final Token tj = originalTokens[base1 - skipped];
                                    assert Utils.invariant(tj.isWhitespace());
                                    if (skipped < suffixLeadingInsignificantLength2) {
                                        final Token xi = afterTokens[base2 - skipped];
                                        assert Utils.invariant(xi.isWhitespace());
                                        if (!Objects.equals(tj.getFullText(), xi.getFullText())) {
                                            break;
                                        }
                                        equivalentLength++;
                                    }
                                }
                                boolean remainingAreOverlapped = prefixLength1 + limitLength1 >= base1 + equivalentLength
                                    || RegionUtils.coveredBy(originalTokens[base1 + equivalentLength], limitRegion);
                                if (remainingAreOverlapped) {
                                    skipSuffixLeadingCount1 = suffixLeadingInsignificantLength1;
                                    extraSuffixLeadingCount2 = suffixLeadingInsignificantLength2;
                                    done = true;
                                }
                                assert Utils.noop();
                            }
                            // As at the prefix, a single whitespace token is swapped unless either
                            // side is a line break.
                            if (!done) {
                                if (suffixLeadingInsignificantLength1 > 0 && suffixLeadingInsignificantLength2 > 0) {
                                    Token other1 = afterTokens[afterCount - suffixLength2];
                                    assert Utils.invariant(other1.isWhitespace());
                                    if (token1.isEOL() || other1.isEOL()) {
                                        assert Utils.noop();
                                    } else {
                                        skipSuffixLeadingCount1 = 1;
                                        extraSuffixLeadingCount2 = 1;
                                    }
                                } else {
                                    assert Utils.invariant(suffixLeadingInsignificantLength1 > 0
                                                           && suffixLeadingInsignificantLength2 == 0);
                                    skipSuffixLeadingCount1 = 1;
                                    extraSuffixLeadingCount2 = 0;
                                }
                            }
                        }
                    } else {
                        assert Utils.invariant(token1.isWhitespace());
                        assert Utils.invariant(suffixLeadingInsignificantLength1 > 0);
                        if (suffixLeadingInsignificantLength1 > 0 && suffixLeadingInsignificantLength2 > 0) {
                            Token other1 = afterTokens[afterCount - suffixLength2];
                            assert Utils.invariant(other1.isWhitespace());
                            if (token1.isEOL() || other1.isEOL()) {
                                assert Utils.noop();
                            } else {
                                skipSuffixLeadingCount1 = 1;
                                extraSuffixLeadingCount2 = 1;
                            }
                        } else {
                            assert Utils.invariant(suffixLeadingInsignificantLength1 > 0
                                                   && suffixLeadingInsignificantLength2 == 0);
                            skipSuffixLeadingCount1 = 1;
                            extraSuffixLeadingCount2 = 0;
                        }
                    }
                } else if (RegionUtils.exclusiveEnd(limitRegion) == token1.getOffset()
                           && suffixLeadingInsignificantLength1 == 0 && suffixLeadingInsignificantLength2 > 0) {
                    // the suffix starts with a significant token right at the limit end
                    Token other1 = afterTokens[afterCount - suffixLength2];
                    assert Utils.invariant(other1.isWhitespace());
                    assert Utils.invariant(!token1.isWhitespace());
                    if (other1.isEOL()) {
                        assert Utils.noop();
                    } else {
                        skipSuffixLeadingCount1 = 0;
                        extraSuffixLeadingCount2 = 1;
                    }
                }
            }

            // original prefix, re-written edge whitespace and limit, original suffix
            for (int i = 0; i < prefixLength1 - skipPrefixTrailingCount1; i++) {
                sb.append(originalTokens[i].getFullText());
            }
            for (int i = prefixLength2 - extraPrefixTrailingCount2; i < prefixLength2; i++) {
                sb.append(afterTokens[i].getFullText());
            }
            for (int i = prefixLength2; i < prefixLength2 + limitLength2; i++) {
                sb.append(afterTokens[i].getFullText());
            }
            for (int i = prefixLength2 + limitLength2;
                 i < prefixLength2 + limitLength2 + extraSuffixLeadingCount2; i++) {
                sb.append(afterTokens[i].getFullText());
            }
            for (int i = prefixLength1 + limitLength1 + skipSuffixLeadingCount1; i < originalTokens.length; i++) {
                sb.append(originalTokens[i].getFullText());
            }
            // Everything from here to the return is computed only under assertions and does not
            // change resultLimited.
            LimitedString resultLimited = ls.create(sb.toString());
            IRegion resultLimitRegion = null;
            String region1 = null;
            String regionr = null;
            assert Utils.ignore(resultLimitRegion = resultLimited.iLimitRegion);
            assert Utils.ignore(region1 = originalText.substring(limitRegion.getOffset(),
                                                                 Math.min(originalText.length(),
                                                                          RegionUtils.exclusiveEnd(limitRegion))));
            assert Utils.ignore(region1);
            assert Utils.ignore(resultLimitRegion = resultLimited.iLimitRegion)
                && Utils.ignore(regionr = sb.substring(resultLimitRegion.getOffset(),
                                                       Math.min(sb.length(),
                                                                RegionUtils.exclusiveEnd(resultLimitRegion))));
            assert Utils.ignore(regionr);
            return resultLimited;
        }
        // Reached when either limit holds no significant token. The re-written text is then
        // discarded.
        assert Utils.happens();
        return ls;
    }

    /**
     * Parses text and pairs its term with the portray information of the parsed item. Returns null
     * when nothing could be read or the item has no term.
     */
    public static PortrayedTermInfo getPortrayTermInfo(String text,
                                                       PortraySyntax portraySyntax)
    {
        PrologTextItem textItem = getReadItem(text, portraySyntax);
        if (textItem != null) {
            Term term = textItem.getTerm(false);
            if (term != null) {
                PortrayInfos portrayInfos = getPortrayInfos(textItem);
                return new PortrayedTermInfo(term, portrayInfos);
            }
            assert Utils.unexpected();
        } else {
            assert Utils.unexpected();
        }
        return null;
    }

    /**
     * First line of the span that originalSubTermLineSpan computes for subTerm. A
     * BadLocationException from the line tracker propagates to the caller.
     */
    private static int originalSubTermFirstLine(ITerm subTerm, ITerm term,
                                                Term originalTerm,
                                                ILineTracker originalTermLineTracker)
        throws BadLocationException
    {
        int[] span = originalSubTermLineSpan(subTerm, term, originalTerm,
                                             originalTermLineTracker);
        int originalSubTermFirstLine = span[0];
        return originalSubTermFirstLine;
    }
}
