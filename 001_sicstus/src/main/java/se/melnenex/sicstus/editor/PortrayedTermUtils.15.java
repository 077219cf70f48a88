package se.melnenex.sicstus.editor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;
import java.util.Objects;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.ILineTracker;
import org.eclipse.jface.text.IRegion;
import org.eclipse.jface.text.Region;
import se.melnenex.sicstus.core.ITerm;
import se.melnenex.sicstus.core.PrologModelException;
import se.melnenex.sicstus.core.TermSelector;
import se.melnenex.sicstus.core.TermUtils;
import se.melnenex.sicstus.core.model.PrologLoadUnitModel;
import se.melnenex.sicstus.ide.plugin.PluginLog;
import se.melnenex.sicstus.scanner.AbstractTokenStream;
import se.melnenex.sicstus.scanner.CSTNodeTerm;
import se.melnenex.sicstus.scanner.LayoutWrapper;
import se.melnenex.sicstus.scanner.Parser;
import se.melnenex.sicstus.scanner.PrologTextItem;
import se.melnenex.sicstus.scanner.PushBackTokenStream;
import se.melnenex.sicstus.scanner.Scanner;
import se.melnenex.sicstus.scanner.Syntax;
import se.melnenex.sicstus.scanner.Term;
import se.melnenex.sicstus.scanner.Token;
import se.melnenex.sicstus.scanner.TokenStream;
import se.melnenex.sicstus.scanner.Writer;
import se.melnenex.sicstus.ui.utils.RegionUtils;
import se.melnenex.sicstus.utils.Utils;

public class PortrayedTermUtils {
    
    
    /**
     * Passed to toArray only to give the result its type.
     */
    private final static LayoutWrapper[] EMPTY_LAYOUT_WRAPPER_ARRAY = new LayoutWrapper[]{};

    /**
     * REDUNDANT only removes repeated line ends and spaces; TRAILING_SPACE also trims trailing
     * spaces without line ends; TRAILING_WHITE_SPACE also trims trailing line ends.
     */
    private enum Trim {
        REDUNDANT,
        TRAILING_SPACE {
            @Override
            public boolean trimTrailingSpace() { return true; }
        },
        TRAILING_WHITE_SPACE {
            @Override
            public boolean trimTrailingWhitespace() { return true; }
        };        

        public boolean trimRedundantEOL() { return true; }
        public boolean trimRedundantSpace() { return true; }
        /**
         * Trimming trailing whitespace implies trimming trailing spaces.
         */
        public boolean trimTrailingSpace() { return trimTrailingWhitespace(); }
        public boolean trimTrailingWhitespace() { return false; }

    }
    
    private static int originalSubTermLastLine(ITerm subTerm, ITerm term, Term originalTerm, ILineTracker originalTermLineTracker) throws BadLocationException {
        return originalSubTermLineSpan(subTerm, term, originalTerm, originalTermLineTracker)[1];
    }

    /**
     * Maps subTerm to the same path in originalTerm and returns its first and last line, both
     * inclusive and bracketed parts included; throws if the path or subterm is missing.
     */
    private static int[] originalSubTermLineSpan(ITerm subTerm, ITerm term, Term originalTerm, ILineTracker originalTermLineTracker) throws BadLocationException {
        Term originalSubTerm = Objects.requireNonNull(TermUtils.select(originalTerm, Objects.requireNonNull(TermUtils.pathTo(term, subTerm))));
        
        CSTNodeTerm cst = originalSubTerm.getBracketedCST();
        return new int[] { originalTermLineTracker.getLineNumberOfOffset(cst.getOffset()),
                           originalTermLineTracker.getLineNumberOfOffset(RegionUtils.inclusiveEnd(cst.getRegion())) };
        
    }


    // Note: consider whether comments count as whitespace
    protected static boolean isOnlyWhiteSpace(LayoutWrapper[] layout) {
        // A null or empty layout counts as only whitespace.
        if (layout != null && layout.length > 0) {
            for (LayoutWrapper w : layout) {
                if (!w.isWhiteSpace()) {
                    return false;
                }
            }
        }
        return true;
    }    
    

    //Remove redundant whitespace
    private static LayoutWrapper[] cleanupWhitespaceLayout(LayoutWrapper[] layout) {
        return cleanupWhitespaceLayout(layout, Trim.REDUNDANT);
    }


    //Remove redundant whitespace
    private static LayoutWrapper[] cleanupWhitespaceLayout(LayoutWrapper[] layout, Trim trim) {
        boolean changedContents = false;

        // An empty layout is returned as is.
        if (layout.length == 0) {
            return layout;
        }

        ArrayList<LayoutWrapper> newLayout = new ArrayList<>(layout.length);
        LayoutWrapper lookbehind = null;
        for (int i = 0; i < layout.length; i++) {
            LayoutWrapper w = layout[i];

            if (!w.isComment()) {
                // Every non-comment entry must be whitespace.
                assert Utils.invariant(w.isWhiteSpace());
                LayoutWrapper lookahead = i + 1 < layout.length ? layout[i + 1] : null;

                boolean prevIsEOL = lookbehind != null ? isLineEnd(lookbehind) : false;
                
                // lookbehind is the last entry kept, not the last one read, so any run of
                // consecutive line ends collapses to a single one.
                if (isLineEnd(w) && prevIsEOL && (trim.trimRedundantEOL())) { // multiple EOL, skip
                    continue;
                }

                if (!w.hasLineEnd() && trim.trimRedundantSpace()) {
                    // Space without a line end is dropped when the last kept entry or the next raw
                    // entry is whitespace, so a run of spaces beside a line end disappears and
                    // only a lone space between non-whitespace entries survives, shortened to one
                    // code point, e.g. "   " becomes " ".
                    if ((lookbehind != null && lookbehind.isWhiteSpace())
                          || (lookahead != null && lookahead.isWhiteSpace())) {
                        continue;
                    }

                    boolean fooTrimRedundantInteriorSpace = true;
                    if (fooTrimRedundantInteriorSpace) {
                        String string = w.getString();
                        assert Utils.invariant(string.length() > 0);
                        if (string.length() > 0) {
                            if (string.length() > Character.charCount(string.codePointAt(0))) { // keep only the first character
                                String singleWSString = string.substring(0, Character.charCount(string.codePointAt(0)));
                                w = new LayoutWrapper(singleWSString);
                                changedContents = true;
                            }
                        }
                    }
                }

            }
            newLayout.add(w);
            lookbehind = w;
        }
        

        assert Utils.invariant(trim.trimTrailingWhitespace() ? trim.trimTrailingSpace() : true);
        if (trim.trimTrailingSpace()) {
            for (int i = newLayout.size() - 1; i >= 0 ; i--) {
                LayoutWrapper w = newLayout.get(i);
                // Trimming from the end stops at the first non-whitespace entry; an entry with a
                // line end also stops it unless trimTrailingWhitespace is set.
                if (!w.isWhiteSpace() || (w.hasLineEnd() && !trim.trimTrailingWhitespace())) {
                    break;
                }
                newLayout.remove(i);
            }
        }

        // Returns the very same array when nothing was removed or shortened, so callers can test
        // for a change by identity.
        if (newLayout.size() == layout.length && !changedContents) {
            return layout;
        }
        return newLayout.toArray(EMPTY_LAYOUT_WRAPPER_ARRAY);
    }
    
    private static LayoutWrapper[] withoutRedundantEntries(LayoutWrapper[] layout) {
        LayoutWrapper[] trimmed = null;
        int j = 0;
        boolean lastWasNewline = false;
        for (int i = 0; i < layout.length; i++) {
            LayoutWrapper w = layout[i];
            // lastWasNewline is never reset, so after the first line end every later entry with
            // suppressAfterNewline is dropped, not only the next one.
            if (lastWasNewline && w.suppressAfterNewline()) {
                if (trimmed == null) {
                    // At least one entry is dropped here, so length - 1 is enough; the kept prefix
                    // is copied once and the array is cut to j at the end.
                    trimmed = new LayoutWrapper[layout.length - 1];
                    System.arraycopy(layout, 0, trimmed, 0, i);
                    j = i;
                }
            } else {
                if (isLineEnd(w)) {
                    lastWasNewline = true;
                }
                if (trimmed != null) {
                    trimmed[j++] = w;
                }
            }
        }
        
        if (trimmed != null) {
            if (j < trimmed.length) {
                trimmed = Arrays.copyOf(trimmed, j);
            }
            return trimmed;
        } else {
            return layout;
        }
    }

    // Note it is the *end* of a line
    protected static boolean isLineEnd(LayoutWrapper w) {
        // Only exactly "\n", "\r" or "\r\n" counts; whitespace such as " \n" or "\n\n" is not a
        // line end even though it has one.
        if (w.isWhiteSpace() && w.hasLineEnd()) {
            String s = w.getString();
            switch(s.length()) {
            case 1:
                if (s.charAt(0) == '\n' || s.charAt(0) == '\r') {
                    return true;
                }
                break;
            case 2:
                if ((s.charAt(0) == '\r' && s.charAt(1) == '\n')) {
                    return true;
                }
                break;
            default:
                break;
            }
        }
        return false;
    }


    /**
     * Returns null, not an empty string, when both values are zero or less; spaces(2, 4) gives
     * four spaces.
     */
    private static String spaces(int indent, int minimum) {
        int len = Math.max(indent, minimum);
        if (len <= 0) {
            return null;
        }
        char[] spaces = new char[len];
        Arrays.fill(spaces, ' ');
        return String.valueOf(spaces);
    }    

    
    public static PortrayedTermInfo portrayElementToInfo(ITerm term, PrologLoadUnitModel model, PortraySyntax portraySyntax, boolean implicitEOL, IProgressMonitor monitor) throws PrologModelException {
        PrologTextItem readItem = getReadItem(term, portraySyntax);
        assert Utils.expect(readItem != null);
        ITerm term2;
        PortrayInfos portrayInfos;
        // If the written text cannot be read back, the term is portrayed as is with empty portray
        // infos.
        if (readItem != null) {
            term2 = readItem.getTerm(true);
            portrayInfos = getPortrayInfos(readItem);
        } else {
            term2 = term;
            portrayInfos = new PortrayInfos();
        }
        
        return portrayElementToInfo(term2, model, portrayInfos, portraySyntax, implicitEOL, monitor);
    }

        

    public static String portrayElement(ITerm term, PrologLoadUnitModel model, PortraySyntax portraySyntax, boolean implicitEOL, Map<ITerm, String> preComments, IProgressMonitor monitor) throws PrologModelException {
        PrologTextItem readItem = getReadItem(term, portraySyntax);
        assert Utils.expect(readItem != null);
        ITerm term2;
        PortrayInfos portrayInfos;
        if (readItem != null) {
            term2 = readItem.getTerm(true);
            portrayInfos = getPortrayInfos(readItem);
        } else {
            term2 = term;
            portrayInfos = new PortrayInfos();
        }
        for (Map.Entry<ITerm, String> e : preComments.entrySet()) {
            ITerm t = e.getKey();
            String preCommentString = e.getValue();
            assert Utils.expect(preCommentString != null);
            if (preCommentString != null) {
                // Pre-comments must use LF only; each "\n" is turned into the syntax line
                // delimiter.
                assert Utils.invariant(preCommentString.indexOf('\r') == -1) : "Pre-comment strings must use LF line endings";
                preCommentString = preCommentString.replace("\n", portraySyntax.getLineDelimiter());
                // The path is computed in term but applied to term2, the re-read copy, so
                // preComments keys must be subterms of term.
                TermSelector path = TermUtils.pathTo(term, t);
                assert Utils.invariant(path != null);
                if (path != null) {
                    ITerm t2 = path.select(term2);
                    assert Utils.invariant(t2 != null);
                    assert portrayInfos.getOuterBracketPair(t2) == null || Utils.tellme();
                    LayoutWrapper[] preLayout = getPreLayout(portrayInfos, t2);
                    assert Utils.expect(preLayout.length == 0);
                    // The comment is appended as the last pre-layout entry and stored only if it
                    // changes the layout.
                    LayoutWrapper[] newLayout = Arrays.copyOf(preLayout, preLayout.length+1);
                    newLayout[newLayout.length-1] = new LayoutWrapper(preCommentString);                    
                    if (PortrayInfos.isEquivalent(preLayout, newLayout)) {
                        // Apparently already prettyprint'ed
                        assert Utils.unexpected();
                    } else {
                        portrayInfos.replacePreLayout(t2, newLayout);
                    }
                }
            }
        }
        
        return portrayElement(term2, model, portrayInfos, portraySyntax, implicitEOL, monitor);
    }

    public static PrologTextItem getReadItem(ITerm term, Syntax syntax) {
        Writer writer = new Writer(syntax);

        String text = writer.writeq(term, true);

        return getReadItem(text, syntax);
    }

    public static PrologTextItem getReadItem(String text, Syntax syntax) {
        // Comments and whitespace are tokenized so the read item keeps the layout of the written
        // text.
        Scanner scanner = Scanner.builder().withTokenizeComments().withTokenizeWhiteSpace().withSyntax(syntax)
                .withSource(text).build();
        TokenStream tokenStream = new TokenStream(scanner);
        Parser parser = new Parser(tokenStream, syntax);

        // Throws if the text holds no Prolog text item.
        return addLayoutTokens(tokenStream, Objects.requireNonNull(parser.nextPrologTextItem()));
    }
    
    
    /**
     * Appends the layout tokens that follow the item, such as trailing comments and whitespace, to
     * its tokens; returns the same item when there are none.
     */
    public static PrologTextItem addLayoutTokens(AbstractTokenStream tokenStream, PrologTextItem readItem) {
        ArrayList<Token> tokens = new ArrayList<Token>(Arrays.asList(readItem.getTokens()));
        Token token;
        // The first non-layout token ends the loop and is consumed; it is not attached to the
        // item.
        while ((token = tokenStream.getNext()).isLayout()) {
            tokens.add(token);
        }
        if (tokens.size() != readItem.getTokens().length) {
            return new PrologTextItem(readItem.getSyntaxError(), readItem.getNodes(), tokens.toArray(new Token[tokens.size()]));
        } else {
            return readItem;
        }
    }
    
    public static PrologTextItem addLayoutTokens(PushBackTokenStream tokenStream, PrologTextItem readItem) {
        ArrayList<Token> tokens = new ArrayList<Token>(Arrays.asList(readItem.getTokens()));
        Token token;
        // The first non-layout token is pushed back so the stream still sits at the next item.
        while ((token = tokenStream.getNext()).isLayout()) {
            tokens.add(token);
        }
        tokenStream.pushBack(token);
        if (tokens.size() != readItem.getTokens().length) {
            return new PrologTextItem(readItem.getSyntaxError(), readItem.getNodes(), tokens.toArray(new Token[tokens.size()]));
        } else {
            return readItem;
        }
    }    


    public static PortrayedTermInfo portrayElementToInfo(ITerm term, PrologLoadUnitModel model, PortrayInfos portrayInfos, PortraySyntax portraySyntax, boolean implicitEOL, IProgressMonitor monitor) throws PrologModelException {
        String s = portrayElement(term, model, portrayInfos, portraySyntax, implicitEOL, monitor);
        return getPortrayTermInfo(s, portraySyntax);
    }

    public static PortrayedTermInfo portrayElementToInfoSafe(ITerm term, PrologLoadUnitModel model, PortrayInfos portrayInfos, PortraySyntax syntax, boolean implicitEOL, IProgressMonitor monitor) {
        try {
            return portrayElementToInfo(term, model, portrayInfos, syntax, implicitEOL, monitor);
        } catch (PrologModelException e) {
            PluginLog.logError(e);
            // On a model error the failure is logged and an info holding the unformatted term is
            // returned instead of throwing.
            return new PortrayedTermInfo(null, term, portrayInfos);
        }
    }

    public static String portrayElement(String s, IRegion limitRegion,
                                        PrologLoadUnitModel model,
                                        PortraySyntax portraySyntax, boolean implicitEOL, IProgressMonitor monitor) {

        // Two formatting passes, each given one unit of the progress monitor; the second is
        // expected to leave the text unchanged.
        final int n = 2;
        SubMonitor sm = SubMonitor.convert(monitor, n);
        LimitedString ls = LimitedString.create(s, limitRegion);
        for (int i = 0; i < n; i++) {
            LimitedString prevLS = ls;
            ls = portrayAndIndentStep(ls, portraySyntax, implicitEOL, model, sm.split(1));
            assert Utils.expect(i == 0 || Objects.equals(prevLS.iString, ls.iString));
            assert Utils.expect(i < n || Objects.equals(prevLS, portrayAndIndentStep(ls, portraySyntax, implicitEOL, model, null)));
        }
        try {
            // The result must have valid line endings unless the model contents already did not; a
            // failure to read the model is only logged.
            assert (validateEOL(ls.iString, portraySyntax)) || (model != null && !validateEOL(model.getContents(), portraySyntax));
        } catch (PrologModelException logError) {
            PluginLog.logError(logError);
        }
        return ls.iString;
    }
    
    public static String reportray(String s, PrologLoadUnitModel model,
                                   PortraySyntax portraySyntax, boolean implicitEOL,
                                   IProgressMonitor monitor) throws PrologModelException {
        IRegion limitRegion = null;
        String s2 = portrayElement(s, limitRegion, model, portraySyntax, implicitEOL, monitor);
        if (!Objects.equals(s, s2)) {
            return s2;
        } else {
            // Null means formatting left the text unchanged.
            return null;
        }
    }
    
    public static String portrayElement(ITerm textTerm,
                                        IDocument document,
                                        PrologLoadUnitModel model,
                                        boolean implicitEOL,
                                        int insertionOffset,
                                        boolean outputFullStop,  
                                        IProgressMonitor monitor) throws CoreException, PrologModelException {        
        // The syntax, line delimiter included, is taken from the document at the insertion offset;
        // no pre-comments are added.
        PortraySyntax portraySyntax = PortraySyntax.create(model, document, insertionOffset);
        return portrayElement(textTerm, model, portraySyntax, implicitEOL, Collections.emptyMap(), monitor);        
    }

    public static PortrayedTermInfo portrayReplacedSubterm(ITerm term, PortrayInfos portrayInfos, ITerm subTerm, PrologLoadUnitModel model, PortraySyntax syntax) {
        TermSelector pathToSubTerm = TermUtils.pathTo(term, subTerm);
        return portraySubterm(term, portrayInfos, pathToSubTerm, model, syntax);
    }

    /**
     * Writes the whole term, formats only the text of the selected subterm and re-parses the
     * result; any failed parse or invalid path falls back to the unchanged term and its original
     * portrayInfos.
     */
    public static PortrayedTermInfo portraySubterm(ITerm term, PortrayInfos portrayInfos, TermSelector pathToSubTerm, PrologLoadUnitModel model, PortraySyntax syntax) {
        assert Utils.expect(pathToSubTerm != null);

        // Write the term as I-strings with the given portrayInfos
        Writer termWriter = new Writer(syntax, portrayInfos);
        String termText = termWriter.writeq(term, true);


        PrologTextItem termReadItem;
        Term textTerm;
        if (   ((termReadItem = RewriteTermUtils.parse(termText, syntax)) != null)
               && ((textTerm = termReadItem.getTerm(false)) != null)
               && (pathToSubTerm != null)
               && pathToSubTerm.isValid(textTerm)) {

            Term textCallTerm = pathToSubTerm.select(textTerm);
            // Widening to the adjacent spaces and separating comma lets formatting of the subterm
            // also normalise its surrounding layout.
            IRegion textSubTermRegion = expandRegionForPortray(textCallTerm.getBracketedCST().getTermRegion(), termText);

            IProgressMonitor monitor = null;
            boolean implicitEOL = false;
            String formattedText = portrayElement(termText, textSubTermRegion, model, syntax, implicitEOL, monitor);

            if (formattedText != null) {
                PrologTextItem formattedTermReadItem;

                Term formattedTerm;
                PortrayInfos formattedTermPortrayInfos;

                if (   ((formattedTermReadItem = RewriteTermUtils.parse(formattedText, syntax)) != null)
                       && (formattedTerm = formattedTermReadItem.getTerm(false)) != null
                       && (formattedTermPortrayInfos = getPortrayInfos(formattedTermReadItem)) != null) {
                    return new PortrayedTermInfo(term, formattedTerm, formattedTermPortrayInfos);
                }
            }
        }
        
        assert Utils.unexpected();

        return new PortrayedTermInfo(term, term, portrayInfos);
    }

    /**
     * Widens the region over horizontal whitespace on the left and over horizontal whitespace and
     * commas on the right, never past a line end; in "p :- a,  b." the region (5,1) of "a" becomes
     * (4,5), spanning " a,  ".
     */
    public static IRegion expandRegionForPortray(IRegion region, String text) {
        int i;

        // Expand to the left over whitespace, stopping at line endings.
        for (i = region.getOffset(); i > 0; i-=Character.charCount(text.codePointBefore(i))) {
            int c = text.codePointBefore(i);
            if (!Character.isWhitespace(c) || c == '\r' || c == '\n') {
                break;
            }
        }
        assert Utils.invariant(i == region.getOffset() || Character.isWhitespace(text.codePointAt(i)));

        int newOffset = i;

        // Expand to the right over whitespace and commas, stopping at line endings.
        for (i = RegionUtils.exclusiveEnd(region); i < text.length(); i+=Character.charCount(text.codePointAt(i))) {
            int c = text.codePointAt(i);
            boolean keepGoing =    (Character.isWhitespace(c) && c != '\r' && c != '\n')
                || (c == ',');

            if (! keepGoing) {
                break;
            }
        }
        assert Utils.invariant((i == RegionUtils.exclusiveEnd(region)) || Character.isWhitespace(text.codePointBefore(i)) || text.codePointBefore(i) == ',' );

        int newExclusiveEnd = i;

        IRegion textSubTermRegion = new Region(newOffset, newExclusiveEnd - newOffset);

        return textSubTermRegion;
    }

}
