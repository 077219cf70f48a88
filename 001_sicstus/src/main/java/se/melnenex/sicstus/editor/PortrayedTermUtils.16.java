package se.melnenex.sicstus.editor;
import java.util.Objects;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IRegion;
import org.eclipse.jface.text.Region;
import se.melnenex.sicstus.core.PrologModelException;
import se.melnenex.sicstus.core.model.PrologLoadUnitModel;
import se.melnenex.sicstus.core.model.PrologModelTextElement;
import se.melnenex.sicstus.ide.plugin.PluginLog;
import se.melnenex.sicstus.scanner.PrologTextItem;
import se.melnenex.sicstus.scanner.Term;
import se.melnenex.sicstus.scanner.Token;
import se.melnenex.sicstus.ui.utils.RegionUtils;
import se.melnenex.sicstus.utils.Utils;

public class PortrayedTermUtils {

    /** Selects the legacy line indenter when re-portraying */
    public static boolean USE_LEGACY_INDENT_LINES_OVERRIDE;

    /**
     * Determine if the {@link PortraySyntax#getLineDelimiter() line delimiter}
     * that is about to be used is valid given that {@code text} will be
     * inserted into the {@code document} in place of {@code region}
     * 
     * @param text
     *            a string that will be inserted instead of {@code region}
     * @param document
     *            the document that will be modified
     * @param region
     *            the region in {@code document} that be replaced by {@code text}
     * @return false if {@code text} contains line delimiters that do not match
     */
    public static boolean validateEOL(String text, IDocument document, IRegion region, PrologLoadUnitModel model) {
        // A missing argument or invalid region counts as valid, so this check never blocks an edit
        // on its own. Only a known delimiter mismatch returns false.
        if (text != null
            && document != null
            && model != null
            && RegionUtils.isValid(region)) {

            PortraySyntax syntax;
            try {
                syntax = PortraySyntax.create(model, document, region);
            } catch (CoreException e) {
                PluginLog.logError(e);
                // If the syntax cannot be computed the text is accepted rather than rejected; the
                // error is only logged.
                return true;
            }

            return validateEOL(text, syntax);
        }
        assert Utils.happens();
        return true;
    }

    /**
     * Unrecognised delimiters, and null text or syntax, fall through to true.
     */
    public static boolean validateEOL(String text, PortraySyntax syntax) {
        if (text != null && syntax != null) {
            String delim = syntax.getLineDelimiter();
            switch(delim) {
            default:
                assert Utils.unexpected();
                break;
            case "\r" :
                assert Utils.unexpected();
                // With CR as delimiter, any LF is foreign.
                if (text.indexOf('\n') >= 0) {
                    assert Utils.noop();
                    return false;
                }
                return true;
            case "\n" : 
                if (text.indexOf('\r') >= 0) {
                    assert Utils.noop();
                    return false;
                }
                return true;
            // For CRLF every CR and every LF must belong to a CRLF pair. For "a\r\nb\n" the counts
            // are 1, 1 and 2, so the text is rejected. A lone "\r" gives 0, 1 and 0 and is
            // rejected too.
            case "\r\n" :
                int nCRLF = countOccurrences(text, "\r\n"); 
                int nCR = countOccurrences(text, '\r'); 
                int nLF = countOccurrences(text, '\n'); 
                if (nCRLF == nCR && nCRLF == nLF) {
                    return true;
                }
                assert Utils.noop();
                return false;
            }
        }
        return true;
    }

    /**
     * Counts non-overlapping matches, resuming the search just past each one, so "\r\n\r\n" gives
     * 2. The only caller passes a non-empty needle.
     */
    private static int countOccurrences(String text,
                                        String needle) {
        int nIndex;
        int nOccurrences = 0;
        int nNeedleLength = needle.length();
        for (int i = 0; (nIndex = text.indexOf(needle, i)) >= 0 ; i = nIndex + nNeedleLength) {
            ++nOccurrences;
        }
        return nOccurrences;
    }
    
    private static int countOccurrences(String text,
                                        char needle) {
        int nIndex;
        int nOccurrences = 0;
        for (int i = 0; (nIndex = text.indexOf(needle, i)) >= 0 ; i = nIndex + 1) {
            ++nOccurrences;
        }
        return nOccurrences;
    }

    
    public static IRegion expandRegionForPortray(IRegion region,
                                                 Token[] tokens) {
        
        //TODO: inspect and simplify this logic!

        // Extend the region backwards over the layout directly preceding the first
        // overlapping token, starting at the first line break in that layout, and
        // likewise forwards after the last overlapping token.

        int precedingSpacesEnd = tokens.length;
        // tokens.length is the "not found" sentinel for all three indices: no layout run seen yet,
        // and no overlapping token.
        int precedingSpacesStart = tokens.length;
        int preferredStart = tokens.length;
        for (int i = 0; i < tokens.length; ++i) {
            Token t = tokens[i];
            if (RegionUtils.overlaps(region, t)) {
                preferredStart = i;
                break;
            } else if (t.isLayout()) {
                if (precedingSpacesEnd == tokens.length) {
                    // tokens.length -> first spaces not yet seen
                    // Only record the first layout token of the run
                    precedingSpacesEnd = i;
                }
            } else {
                // A non-layout token ends the run, so precedingSpacesEnd names the first layout
                // token after the last non-layout token before the overlap, or stays
                // tokens.length.
                precedingSpacesEnd = tokens.length;
                precedingSpacesStart = i;
            }
        }
        // When the run starts at index 0 there is no earlier token, and the whole leading layout
        // is kept.
        if (precedingSpacesEnd > 0) {
            if (precedingSpacesEnd < preferredStart && preferredStart < tokens.length) {
                // Holds because the run can only have started right after the non-layout token at
                // precedingSpacesStart.
                assert Utils.invariant(precedingSpacesEnd - 1 == precedingSpacesStart);
                assert Utils.invariant(!tokens[precedingSpacesEnd - 1].isLayout());
                // Move the start forward to the first whitespace token carrying a line break. With
                // no line break in the run, the whole run stays included.
                for (int i = precedingSpacesEnd; i < preferredStart; ++i) {
                    if (tokens[i].isWhitespace() && tokens[i].hasEOL()) {
                        // LF terminated layout
                        precedingSpacesEnd = i;
                        break;
                    }
                }
            }
        }

        // Mirror of the forward pass with -1 as sentinel. Token id 11 is grouped with layout here,
        // but not in the forward pass.
        int succeedingSpacesEnd = -1;
        int succeedingSpacesStart = -1;
        int postferredEnd = -1;
        for (int i = tokens.length - 1; i >= 0; --i) {
            Token t = tokens[i];
            if (RegionUtils.overlaps(region, t)) {
                postferredEnd = i;
                break;
            } else if (t.isLayout() || t.getTokenId() == 11) {
                if (succeedingSpacesEnd == -1 ) {
                    succeedingSpacesEnd = i;
                }
            } else {
                // Reset so that succeedingSpacesEnd names the last token of the run directly
                // following the overlap.
                succeedingSpacesEnd = -1;
                succeedingSpacesStart = i;
            }
        }
        if (postferredEnd >= 0) {
            // Skipped when there is no run or the run reaches the end of tokens; the whole
            // trailing run is then included.
            if (postferredEnd < succeedingSpacesEnd && succeedingSpacesEnd + 1 < tokens.length) {
                assert Utils.invariant(succeedingSpacesEnd + 1 == succeedingSpacesStart);
                assert Utils.invariant(!tokens[succeedingSpacesEnd + 1].isLayout() && tokens[succeedingSpacesEnd + 1].getTokenId() != 11);
                // Scans from the run's end back toward the overlap, so the end lands on the last
                // line-breaking whitespace token in the run.
                for (int i = succeedingSpacesEnd; postferredEnd < i; --i) {
                    if (tokens[i].isWhitespace() && tokens[i].hasEOL()) {
                        // LF terminated layout
                        succeedingSpacesEnd = i;
                        break;
                    }
                }
            }
        }

        // Min and max keep the overlapping tokens inside the span when no layout run was found on
        // a side.
        int s = Math.min(precedingSpacesEnd, preferredStart);
        int e = Math.max(postferredEnd, succeedingSpacesEnd);
        if (s >= 0 && e < tokens.length) {
            Token sTok = tokens[s];
            Token eTok = tokens[e];

            // Union of region and the token span. For example, region [10,15) with tokens spanning
            // [8,20) gives Region(8, 12).
            int offset = Math.min(region.getOffset(), sTok.getOffset());
            int exclusiveEnd = Math.max(RegionUtils.exclusiveEnd(region), eTok.getExclusiveEnd());
            IRegion textSubTermRegion = new Region(offset, exclusiveEnd - offset);

            return textSubTermRegion;
        }
        return region;
    }    

    /**
     * Tells which sides of an operator take an argument: INFIX takes both, NONE takes neither.
     */
    public enum Operatorness {
        NONE, INFIX, PREFIX, POSTFIX;
        
        public boolean takesLeftArgument() {
            return this == INFIX || this == POSTFIX;
        }
        public boolean takesRightArgument() {
            return this == INFIX || this == PREFIX;
        }
    }


    /**
     * A whitespace request packed into one int: positive is a space count, 0 is empty, and
     * negatives are the EOL, DEFAULT and KEEP markers. Instances compare by that int, so use
     * equals rather than ==, since spaces() returns a fresh object each time.
     */
    public static class WhiteSpace {
        enum Kind {
            /** Some non-zero number of spaces */
            SPACES,
            /** 0 spaces */
            EMPTY,
            /** {@link PortraySyntax#getLineDelimiter() EOL} */
            EOL,
            /** Default whitespace
             * @see #isDefault
             */
            DEFAULT,
            /** Keep the current whitespace
             * @see #getString(PortraySyntax)
             * @see #isKeep
             */
            KEEP
            ;
        }

        private static final int EMPTY_ = 0;
        private static final int EOL_ = -1;
        private static final int DEFAULT_ = -2;
        private static final int KEEP_ = -3;
        
        private static final WhiteSpace EOL = new WhiteSpace(EOL_);
        private static final WhiteSpace EMPTY = new WhiteSpace(EMPTY_);
        private static final WhiteSpace DEFAULT = new WhiteSpace(DEFAULT_);
        private static final WhiteSpace KEEP = new WhiteSpace(KEEP_);

        private final int iSpaceCount;

        private WhiteSpace(int spaceCount) {
            iSpaceCount = spaceCount;
        }

        public static WhiteSpace eol() {
            return EOL;
        }
        public static WhiteSpace empty() {
            return EMPTY;
        }
        public static WhiteSpace def() {
            return DEFAULT;
        }
        public static WhiteSpace keep() {
            return KEEP;
        }
        public static WhiteSpace spaces(int spaceCount) {
            // A count of 0 or less would collide with EMPTY or one of the markers.
            assert Utils.invariant(spaceCount >= 1) : "spaceCount ("+spaceCount+") must be positive";
            return new WhiteSpace(spaceCount);
        }

        public boolean isEOL() {
            return iSpaceCount == EOL_;
        }
        public boolean isSpace() {
            return iSpaceCount > EMPTY_;
        }
        public boolean isWhiteSpace() {
            return isSpace() || isEOL();
        }
        public boolean isEmpty() {
            return iSpaceCount == EMPTY_;
        }
        public boolean isDefault() {
            return iSpaceCount == DEFAULT_;
        }
        /** Keep current whitespace, aka don't replace whitespace
         * @see Kind#KEEP
         * @see #isDefault()  */
        public boolean isKeep() {
            return iSpaceCount == KEEP_;
        }

        public Kind getKind() {
            switch (iSpaceCount) {
            case DEFAULT_: return Kind.DEFAULT;
            case KEEP_: return Kind.KEEP;
            case EOL_: return Kind.EOL;
            case EMPTY_: return Kind.EMPTY;
            default:
                assert Utils.invariant(isSpace());
                return Kind.SPACES;
            }
        }

        /**
         * Only meaningful for SPACES and EMPTY; for the markers it would return their negative
         * code.
         */
        public int getSpaceCount() {
            assert Utils.invariant(isSpace() || isEmpty());
            return iSpaceCount;
        }

        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            result = prime * result + iSpaceCount;
            return result;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj)
                return true;
            if (obj == null)
                return false;
            if (getClass() != obj.getClass())
                return false;
            WhiteSpace other = (WhiteSpace) obj;
            if (iSpaceCount != other.iSpaceCount)
                return false;
            return true;
        }
        @Override
        public String toString() {
            return "WhiteSpace [iSpaceCount=" + iSpaceCount + "]";
        }

        /**
         * Compute the String corresponding to this whitespace object
         * 
         * @param syntax
         *            the context in which the whitespace String is to be
         *            inserted into
         * @return null unless {@link #isEOL()} or {@link #isSpace()}
         */
        public String getString(PortraySyntax syntax) {
            // EMPTY, DEFAULT and KEEP yield null, not an empty string, so callers must resolve
            // them before asking for text.
            String str;
            if (isEOL()) {
                str = syntax.getLineDelimiter();
            } else if (isSpace()) {
                str = PortrayedTermUtils.spaces(iSpaceCount, 1);
            } else {
                assert Utils.invariant(false);
                str = null;
            }
            return str;
        }
    }


    /**
     * Re-portray each text element of {@code model} and compare the result either
     * with the original text or, for the new indenter, with the legacy indenter.
     * Only runs in the "Collecting Prolog Problems" thread.
     */
    public static void testNewIndenter(PrologLoadUnitModel model,
                                       SubMonitor sm) {

        // Matches on the thread's toString, which includes its name.
        if (!String.valueOf(Thread.currentThread()).contains("Collecting Prolog Problems")) {
            return;
        }
        // Units whose names contain these paths, and contents over 20000 characters, are not
        // checked.
        boolean skip = false;
        skip |= String.valueOf(model.getUnit()).contains("quintus/library/bitsets.pl");
        skip |= String.valueOf(model.getUnit()).contains("quintus/library/graphs.pl");
        skip |= String.valueOf(model.getUnit()).contains("library/bags.pl");
        skip |= String.valueOf(model.getUnit()).contains("clpfd/examples/crypta.pl");
        skip |= String.valueOf(model.getUnit()).contains("clpfd/examples/donald.pl");
        skip |= String.valueOf(model.getUnit()).contains("clpfd/examples/eq10.pl");
        skip |= String.valueOf(model.getUnit()).contains("clpfd/examples/eq20.pl");
        skip |= String.valueOf(model.getUnit()).contains("clpfd/examples/smm.pl");
        skip |= String.valueOf(model.getUnit()).contains("clpfd/examples/tents.pl");
        skip |= String.valueOf(model.getUnit()).contains("clpfd/lib.pl");        

        try {
            skip |= model.getContents().length() > 20000;
        } catch (PrologModelException e) {
            PluginLog.logError(e);
            assert Utils.unexpected();
            skip = true;
        }

        if (skip) {
            return;
        }
        // Takes one unit from the caller's monitor and spreads it over two units per text element.
        sm = sm.split(1);

        boolean strict = true; // compare to original text, otherwise compare to legacy indenter
        
        // The override is a shared static that reportray reads. The finally block restores it even
        // when reportray throws.
        boolean oldValue = USE_LEGACY_INDENT_LINES_OVERRIDE;
        try {
            IDocument contentsDocument = model.getContentsDocument();
            PrologModelTextElement[] textElements = model.getTextElements();
            sm = SubMonitor.convert(sm, textElements.length * 2);
            boolean skipModel = false;
            for (int i = 0; i < textElements.length && !skipModel; ++i) {
                sm.setWorkRemaining((textElements.length - i) * 2);
                PrologModelTextElement e = textElements[i];
                // Elements belonging to another model are skipped.
                if (e.getModel() != model) {
                    assert Utils.unexpected();
                    continue;
                }
                PortraySyntax syntax = PortraySyntax.create(model, contentsDocument, e.getOffset());
                IRegion r = e.getRegion();
                String originalText = contentsDocument.get(r.getOffset(), r.getLength());
                // Only elements that read as a term are re-portrayed.
                PrologTextItem originalReadItem = getReadItem(originalText, syntax);
                Term originalTerm = originalReadItem != null ? originalReadItem.getTerm(false) : null;
                if (originalTerm != null) {
                    if (strict) {
                        String newText = reportray(originalText, model, syntax, 
                                                   false, // implicitEOL
                                                   sm.split(1));
                        if (newText != null && !Objects.equals(newText, originalText)) {
                            boolean fail = false;
                            do {
                                sm.setWorkRemaining(3);
                                String newText2 = reportray(originalText, model, syntax, 
                                                           false, // implicitEOL
                                                           sm.split(1));
                                assert Utils.ignore(newText2);
                            } while (fail); 
                        }
                    } else {
                        // Non-strict mode portrays once with the new indenter and once with the
                        // legacy one, then compares the two results.
                        USE_LEGACY_INDENT_LINES_OVERRIDE = false;
                        String newText = reportray(originalText, model, syntax, 
                                                   false, // implicitEOL
                                                   sm.split(1));
                        USE_LEGACY_INDENT_LINES_OVERRIDE = true;
                        String legacyText = reportray(originalText, model, syntax, 
                                                      false, // implicitEOL same for both
                                                      sm.split(1));
                        if (!Objects.equals(newText, legacyText)) {
                            boolean fail = false;
                            do {
                                sm.setWorkRemaining(3);

                                USE_LEGACY_INDENT_LINES_OVERRIDE = false;
                                String newText2 = reportray(originalText, model, syntax, 
                                                           false, // implicitEOL
                                                           sm.split(1));
                                USE_LEGACY_INDENT_LINES_OVERRIDE = true;
                                String legacyText2 = reportray(originalText, model, syntax, 
                                                               false, // implicitEOL same for both
                                                               sm.split(1));

                                assert Utils.ignore(newText2) && Utils.ignore(legacyText2);
                                USE_LEGACY_INDENT_LINES_OVERRIDE = oldValue;
                            } while (fail);
                        }
                    }
                }
            }
            assert Utils.noop();
        } catch (CoreException e) {
            PluginLog.logError(e);
        } catch (BadLocationException e) {
            PluginLog.logError(e);
        } finally {
            USE_LEGACY_INDENT_LINES_OVERRIDE = oldValue;
        }
    }
    
    /** 
     * Options for trimming whitespace when indenting lines.
     */
    private static enum Trim {
        /**
         * Trim redundant space and EOL.
         */
        REDUNDANT,
        /** 
         * Also trim trailing space.
         * @see #trimTrailingWhitespace()
         */
        TRAILING_SPACE {
            @Override
            public boolean trimTrailingSpace() {
                return true;
            }
        },
        /**
         * Also trim trailing whitespace.
         * @see #trimRedundantEOL()
         * @see #trimTrailingSpace()
         */
        TRAILING_WHITE_SPACE {
            @Override
            public boolean trimTrailingWhitespace() {
                return true;
            }
        }
        ;
        public boolean trimRedundantEOL() {
            return true;
        }
        public boolean trimRedundantSpace() {
            return true;
        }
        /**
         * Every option trims redundant EOL and space. TRAILING_WHITE_SPACE also implies trailing
         * space, because this method defers to trimTrailingWhitespace.
         */
        public boolean trimTrailingSpace() {
            return trimTrailingWhitespace();
        }
        public boolean trimTrailingWhitespace() {
            return false;
        }
    }
    
    /**
     * Determine how to indent a specific line
     */
    private static class RelativeTokenIndent {
        /**
         * Either a reference token plus a non-negative delta, or an absolute column when
         * iReference is null. iDelta holds whichever applies, and the getters assert the mode.
         */
        private final Token iReference;
        /** delta or absolute */
        private final int iDelta;
        protected RelativeTokenIndent(Token reference,
                                      int delta) {
            // The reference must already be unwrapped; create() unwraps it first.
            assert Utils.invariant(reference != null && reference.getWrapped() == reference);
            assert Utils.invariant(delta >= 0);
            iReference = reference;
            iDelta = delta;
        }
        protected RelativeTokenIndent(int absolute) {
            iReference = null;
            assert Utils.invariant(absolute >= 0);
            iDelta = absolute;
        }
        public boolean isRelative() {
            return iReference != null;
        }
        public Token getReference() {
            assert Utils.invariant(iReference != null);
            return iReference;
        }
        public int getDelta() {
            assert Utils.invariant(iReference != null);
            return iDelta;
        }
        public int getAbsolute() {
            assert Utils.invariant(iReference == null);
            return iDelta;
        }
        @Override
        public String toString() {
            return "RelativeTokenIndent [iReference=" + iReference
                    + ", iDelta=" + iDelta + "]";
        }
        @Override
        public int hashCode() {
            return Objects.hash(iDelta, iReference);
        }
        @Override
        public boolean equals(Object obj) {
            if (this == obj)
                return true;
            if (obj == null)
                return false;
            if (getClass() != obj.getClass())
                return false;
            RelativeTokenIndent other = (RelativeTokenIndent) obj;
            // References compare by identity, so two distinct token objects are different anchors
            // even if they look alike.
            return iDelta == other.iDelta && iReference == other.iReference;
        }

        public static RelativeTokenIndent create(Token reference,
                                                 int delta) {
            assert Utils.invariant(reference != null);
            assert Utils.invariant(delta >= 0);
            return new RelativeTokenIndent(reference.getWrapped(), delta);
        }
        public static RelativeTokenIndent create(int absoluteColumn) {
            assert Utils.invariant(absoluteColumn >= 0);
            return new RelativeTokenIndent(absoluteColumn);
        }
    }
    
    /**
     * Determine how to indent a specific line
     */
    public static class RelativeIndent {
        /** -1 means absolute */
        private final int iReferenceOffset;
        /** delta or absolute */
        private final int iDelta;
        /**
         * Unchecked here; create() asserts non-negative values. A reference offset of -1 means
         * absolute.
         */
        protected RelativeIndent(int referenceOffset,
                                 int delta) {
            iReferenceOffset = referenceOffset;
            iDelta = delta;
        }
        protected RelativeIndent(int absolute) {
            iReferenceOffset = -1;
            iDelta = absolute;
        }
        public boolean isRelative() {
            return iReferenceOffset >= 0;
        }
        public int getReferenceOffset() {
            assert Utils.invariant(iReferenceOffset >= 0);
            return iReferenceOffset;
        }
        public int getDelta() {
            assert Utils.invariant(iReferenceOffset >= 0);
            return iDelta;
        }
        public int getAbsolute() {
            assert Utils.invariant(iReferenceOffset == -1);
            return iDelta;
        }
        @Override
        public String toString() {
            return "RelativeIndent [iReferenceOffset=" + iReferenceOffset
                    + ", iDelta=" + iDelta + "]";
        }
        @Override
        public int hashCode() {
            return Objects.hash(iDelta, iReferenceOffset);
        }
        @Override
        public boolean equals(Object obj) {
            if (this == obj)
                return true;
            if (obj == null)
                return false;
            if (getClass() != obj.getClass())
                return false;
            RelativeIndent other = (RelativeIndent) obj;
            return iDelta == other.iDelta
                && iReferenceOffset == other.iReferenceOffset;
        }
        public static RelativeIndent create(int referenceOffset,
                                               int delta) {
            assert Utils.invariant(referenceOffset >= 0);
            assert Utils.invariant(delta >= 0);
            return new RelativeIndent(referenceOffset, delta);
        }
        public static RelativeIndent create(int absoluteColumn) {
            assert Utils.invariant(absoluteColumn >= 0);
            return new RelativeIndent(-1, absoluteColumn);
        }
    }
}
