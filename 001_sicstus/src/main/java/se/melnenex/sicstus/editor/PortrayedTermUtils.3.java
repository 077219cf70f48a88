package se.melnenex.sicstus.editor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.eclipse.jface.text.IRegion;
import se.melnenex.sicstus.core.ITerm;
import se.melnenex.sicstus.scanner.CSTNodeAtom;
import se.melnenex.sicstus.scanner.CSTNodeCompound;
import se.melnenex.sicstus.scanner.CSTNodeSimpleCompound;
import se.melnenex.sicstus.scanner.CSTNodeTerm;
import se.melnenex.sicstus.scanner.CSTNodeTokenAtom;
import se.melnenex.sicstus.scanner.LayoutWrapper;
import se.melnenex.sicstus.scanner.Name;
import se.melnenex.sicstus.scanner.Operator;
import se.melnenex.sicstus.scanner.Operators;
import se.melnenex.sicstus.scanner.PortrayInfo;
import se.melnenex.sicstus.scanner.Scanner;
import se.melnenex.sicstus.scanner.Term;
import se.melnenex.sicstus.scanner.Token;
import se.melnenex.sicstus.utils.Utils;

/**
 * Utilities for portrayed SICStus terms.
 */
public class PortrayedTermUtils {

    /**
     * Says which sides take an operand; NONE takes neither.
     */
    public static enum Operatorness {
        NONE,
        INFIX,
        PREFIX,
        POSTFIX;

        public boolean takesLeftArgument() {
            return this == INFIX || this == POSTFIX;
        }

        public boolean takesRightArgument() {
            return this == INFIX || this == PREFIX;
        }
    }

    // Note: Does NOT handle '' ,
    protected static String getNonDefaultAtomNameText(CSTNodeTokenAtom atom) {
        // Returns "." for the full-stop name and otherwise the name token's text as written, but
        // only when the name has a character at or above 0x80; an all-ASCII name gives null. A
        // null name string also falls back to the token's text.
        String nameText = null;
        if (Name.FULL_STOP == atom.getName()) {
            nameText = ".";
        } else {
            Token nameToken = atom.getTokens()[0];
            String nameString = atom.getName().getString();
            if (nameString != null) {
                int n = nameString.length();
                for (int i = 0; i < n; i++) {
                    // One such character is enough, so the scan stops here and the whole first
                    // token's full text is used, not a rebuilt name.
                    if (nameString.charAt(i) >= 0x80) {
                        nameText = nameToken.getFullText();
                        break;
                    }
                    assert Utils.noop();
                }
            } else {
                assert Utils.tellme();
                nameText = nameToken.getFullText();
            }
        }
        return nameText;
    }

    private static String getFullText(Token[] tokens) {
        return getFullText(Arrays.asList(tokens));
    }

    /**
     * Joins full texts in order; an empty list gives "".
     */
    private static String getFullText(List<Token> tokens) {
        StringBuilder sb = new StringBuilder();
        for (Token t : tokens) {
            sb.append(t.getFullText());
        }
        return sb.toString();
    }

    protected static int getTokenIndex(Map<Token,Integer> tokenIndex,
                                       Token token)
    {
        // The map is keyed by unwrapped tokens, so a wrapped token must be unwrapped first. With
        // assertions off, a token missing from the map makes the unboxing below throw
        // NullPointerException.
        Token unwrapped = token.getWrapped();
        Integer value = tokenIndex.get(unwrapped);
        assert Utils.invariant(value != null);
        return value;
    }

    @SuppressWarnings("unused")
    private static Set<Token> falseOpenBrackets(Term readTerm,
                                                Token[] tokens,
                                                Map<Token,Integer> tokenIndex)
    {
        Set<Token> falseOpenBrackets = new HashSet<Token>();
        for (Term term : Term.subTerms(readTerm)) {
            CSTNodeTerm cst = term.getCST();
            if (cst instanceof CSTNodeCompound) {
                CSTNodeCompound compound = (CSTNodeCompound) cst;
                CSTNodeAtom functorAtom = compound.getFunctor();
                if (functorAtom != null) {
                    Token lastNameToken
                    = ((functorAtom.getTokens())
                       [functorAtom.getTokens().length-1]
                       .getWrapped());
                    if (lastNameToken.isCT()) {
                        boolean isFalseBracket
                        = ((cst.getArity() == 2)
                           ? !(((compound.getArg(0)).getOffset())
                                < lastNameToken.getOffset())
                                : true);

                        if (isFalseBracket) {
                            Token falseOpenBracket
                            = tokens[getTokenIndex(tokenIndex, lastNameToken)+1];
                            assert Utils.invariant
                                (falseOpenBracket.getTokenId()
                                 == 20);
                            falseOpenBrackets.add(falseOpenBracket);
                        }
                    }
                } else {
                    assert Utils.expect(Term.isCompound(term,
                                                        Name.FULL_STOP, 2)
                                        ||
                                        Term.isAtom(term, Name.EMPTY_LIST));
                }
            }
        }
        return falseOpenBrackets;
    }

    /**
     * Both overloads share one map keyed by term or bracket and return the pair they replace, or
     * null.
     */
    private static PortrayedBracketPair putBracketPair(Map<Object,PortrayedBracketPair> itemBracketPairs,
                                                       ITerm term,
                                                       PortrayedBracketPair bracketPair)
    {
        return itemBracketPairs.put(term, bracketPair);
    }

    private static PortrayedBracketPair putBracketPair(Map<Object,PortrayedBracketPair> itemBracketPairs,
                                                       PortrayedBracket bracket,
                                                       PortrayedBracketPair bracketPair)
    {
        return itemBracketPairs.put(bracket, bracketPair);
    }

    /**
     * Returns null when there is no layout around the token and no EOL layout, so callers must
     * allow for null. The layout list is only a scratch buffer.
     */
    private static PortrayInfo computePortrayInfo(int tokenIndex,
                                                  Token[] tokens,
                                                  List<LayoutWrapper> layout,
                                                  Map<Token,LayoutWrapper[]> tokenTextWrappers,
                                                  Map<Token,LayoutWrapper[]> eolLayouts,
                                                  Map<TermPartKey,LayoutWrapper[]> partEOLLayouts) {
        Token token = tokens[tokenIndex];
        LayoutWrapper[] preWrappers = preWrappers(tokenIndex, tokens, layout, tokenTextWrappers);
        LayoutWrapper[] postWrappers = postWrappers(tokenIndex, tokens, layout, tokenTextWrappers);
        LayoutWrapper[] termEOLLayout = eolLayouts.get(token);
        LayoutWrapper[] functorEOLLayout = eolLayouts.get(token);
        if (isNonEmpty(preWrappers) ||
                isNonEmpty(postWrappers) ||
                isNonEmpty(termEOLLayout) ||
                isNonEmpty(functorEOLLayout)) {
            PortrayInfo portrayInfo
            = new PortrayInfo(preWrappers, postWrappers,
                              termEOLLayout, functorEOLLayout,
                              partEOLLayouts);
            return portrayInfo;
        } else {
            return null;
        }
    }

    /**
     * Collects wrappers for the run of layout tokens right after the token, in source order. The
     * shared layout list must be empty on entry and is cleared before return so the next caller
     * can reuse it.
     */
    private static LayoutWrapper[] postWrappers(int tokenIndex,
                                                Token[] tokens,
                                                List<LayoutWrapper> layout,
                                                Map<Token,LayoutWrapper[]> tokenTextWrappers)
    {
        assert Utils.invariant(layout.isEmpty());
        int first = tokenIndex + 1;
        for (int i = first, last = first + numberOfLayoutTokensAfter(tokens, tokenIndex); i < last; i++) {
            Token layoutToken = tokens[i];
            Collections.addAll(layout, wrap(layoutToken, tokenTextWrappers));
            // A line break does not end the run; all following layout goes into the post wrappers.
            switch (layoutToken.getTokenId()) {
            case 26:
                if (layoutToken.hasEOL()) {
                    assert Utils.noop(); // don't fail!
                }
            }
        }
        LayoutWrapper[] postWrappers = layout.toArray(LayoutWrapper.EMPTY_ARRAY);
        layout.clear();
        return postWrappers;
    }

    /**
     * Same as postWrappers, for the run of layout tokens right before the token, in source order.
     * It has the same rule about the shared list.
     */
    private static LayoutWrapper[] preWrappers(int tokenIndex,
                                               Token[] tokens,
                                               List<LayoutWrapper> layout,
                                               Map<Token,LayoutWrapper[]> tokenTextWrappers)
    {
        assert Utils.invariant(layout.isEmpty());
        int first = tokenIndex - numberOfLayoutTokensBefore(tokens, tokenIndex);
        for (int i = first, last = tokenIndex; i < last; i++) {
            Collections.addAll(layout, wrap(tokens[i], tokenTextWrappers));
        }
        LayoutWrapper[] preWrappers = layout.toArray(LayoutWrapper.EMPTY_ARRAY);
        layout.clear();
        return preWrappers;
    }

    /**
     * Counts consecutive layout tokens just before tokenIndex and stops at index 0. For ids [5,
     * 26, 27, 9] and tokenIndex 3 the result is 2.
     */
    private static int numberOfLayoutTokensBefore(Token[] tokens, int tokenIndex) {
        int i = tokenIndex;
        while (i > 0) {
            // layout tokens
            switch (tokens[i-1].getTokenId()) {
            case 26:
            case 27:
            case 28:
                i--;
                continue;
            }
            break;
        }
        return tokenIndex - i;
    }

    /**
     * Counts consecutive layout tokens just after tokenIndex and stops at the last index. For ids
     * [9, 26, 28] and tokenIndex 0 the result is 2.
     */
    private static int numberOfLayoutTokensAfter(Token[] tokens, int tokenIndex) {
        int i = tokenIndex;
        while (i < tokens.length-1) {
            // layout tokens
            switch (tokens[i+1].getTokenId()) {
            case 26:
            case 27:
            case 28:
                i++;
                continue;
            }
            break;
        }
        return i - tokenIndex;
    }

    @SuppressWarnings("unused")
    private static void addPartEOLLayout(Term term,
                                         int partIndex,
                                         int tokenIndex,
                                         Token[] tokens,
                                         Map<Token,LayoutWrapper[]> tokenTextWrappers,
                                         Map<Token,LayoutWrapper[]> eolLayouts,
                                         Map<TermPartKey,LayoutWrapper[]> partEOLLayouts) {
        assert false;
        LayoutWrapper[] tokenEOLLayout = addEOLLayout(tokenIndex, tokens, tokenTextWrappers, eolLayouts);
        assert Utils.invariant(eolLayouts.get(tokens[tokenIndex]) == tokenEOLLayout);
        if (isNonEmpty(tokenEOLLayout)) {
            partEOLLayouts.put(TermPartKey.valueOf(term, partIndex), tokenEOLLayout);
        }
    }

    /**
     * Null and zero length both count as empty, since the maps give null for absent keys.
     */
    private static boolean isNonEmpty(LayoutWrapper[] arrayOrNull) {
        if (arrayOrNull != null && arrayOrNull.length > 0) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Finds or computes the EOL layout after the token. It then walks back over id 26 and 27
     * tokens without a line break and gives the same array to the nearest earlier non-layout
     * token. The walk stops at a layout token with a line break, at id 28, or at index 0. Returns
     * null or empty when the token has no EOL layout.
     */
    private static LayoutWrapper[] addEOLLayout(int tokenIndex,
                                                Token[] tokens,
                                                Map<Token,LayoutWrapper[]> tokenTextWrappers,
                                                Map<Token,LayoutWrapper[]> eolLayouts) {
        Token token = tokens[tokenIndex];
        LayoutWrapper[] eolWrappers = eolLayouts.get(token);
        if (eolWrappers == null) {
            eolWrappers = addTokenEOLLayout(tokenIndex, tokens, tokenTextWrappers, eolLayouts);
        }
        if (isNonEmpty(eolWrappers)) {
            for (int i = tokenIndex; i > 0; i--) {
                Token tmp = tokens[i-1];
                switch (tmp.getTokenId()) {
                case 26:
                    if (tmp.hasEOL()) {
                        assert Utils.invariant(tmp.isEOL());
                        break;
                    }
                    continue;
                case 27:
                    if (tmp.hasEOL()) {
                        break;
                    }
                    continue;
                case 28:
                    assert Utils.unexpected();
                    break;
                default:
                    LayoutWrapper[] existingEOLLayout = eolLayouts.get(tmp);
                    // The first stored layout is kept; a later one is only expected to be equal.
                    if (existingEOLLayout == null) {
                        eolLayouts.put(tmp, eolWrappers);
                    } else {
                        assert Utils.invariant(token.getTokenId() == 12
                                               ||
                                               token.getTokenId() == 11);
                        assert Utils.invariant(Arrays.equals(existingEOLLayout, eolWrappers));
                        assert Utils.noop();
                    }
                    break;
                }

                break;
            }
        } else {
            // OK, token has empty EOL layout
        }

        return eolWrappers;
    }

    /**
     * Precondition: the token has no entry yet. The scan ends at the first non-layout token or at
     * an id 26 token with a line break, which is included. Id 27 with a line break, and any id 28,
     * mark EOL layout but the scan goes on. No entry is stored when nothing is marked, so a later
     * call scans again.
     */
    private static LayoutWrapper[] addTokenEOLLayout(int tokenIndex,
                                                     Token[] tokens,
                                                     Map<Token,LayoutWrapper[]> tokenTextWrappers,
                                                     Map<Token,LayoutWrapper[]> eolLayouts) {
        Token token = tokens[tokenIndex];
        assert Utils.invariant(!eolLayouts.containsKey(token));

        boolean isEOLLayout = false;
        int n = 0;

        layoutScan:
            for (int i = tokenIndex; i < tokens.length-1; i++) {
                Token layoutToken = tokens[i+1];
                switch (layoutToken.getTokenId()) {
                case 26:
                    n++;
                    if (layoutToken.hasEOL()) {
                        isEOLLayout = true;
                        assert Utils.invariant(layoutToken.isEOL());
                        break layoutScan;
                    }
                    break;

                case 27:
                    n++;
                    if (layoutToken.hasEOL()) {
                        isEOLLayout = true;
                    }
                    break;

                case 28:
                    n++;
                    isEOLLayout = true;
                    break;

                default:
                    break layoutScan;
                }
            }

        LayoutWrapper[] eolWrappers = null;
        if (isEOLLayout) {
            assert Utils.invariant(n > 0);
            int numberOfEOLLayoutTokensAfterFunctor = n;
            // skip functor
            int firstEOLLayoutTokenIndex = tokenIndex + 1;
            List<LayoutWrapper> layout = new ArrayList<LayoutWrapper>();
            int first = firstEOLLayoutTokenIndex;
            int last = first + numberOfEOLLayoutTokensAfterFunctor;
            for (int i = first; i < last; i++) {
                for (LayoutWrapper wrapper : wrap(tokens[i], tokenTextWrappers)) {
                    layout.add(wrapper);

                    // Stops after the first wrapper with CR or LF in an id 26 token, so that
                    // token's flagged duplicate and any text after the break are left out.
                    if (tokens[i].getTokenId() == 26
                            && (wrapper.getString().indexOf('\n') >= 0 ||
                                wrapper.getString().indexOf('\r') >= 0)) {
                        assert Utils.noop(); // don't fail
                        break; // stop after the line break
                    }
                }
            }
            eolWrappers = layout.toArray(LayoutWrapper.EMPTY_ARRAY);
            assert Utils.invariant(isNonEmpty(eolWrappers));

            assert Utils.expect(! eolLayouts.containsKey(token));
            eolLayouts.put(token, eolWrappers);
        } else {
            // OK, no EOL layout after token
        }

        return eolWrappers;
    }

    /**
     * Wrappers are cached per token, so repeated calls return the same array. The identity checks
     * against eolLayouts rely on this.
     */
    private static LayoutWrapper[] wrap(Token token,
                                        Map<Token,LayoutWrapper[]> tokenTextWrappers
                                        ) {
        LayoutWrapper[] layoutWrappers = tokenTextWrappers.get(token);
        if (layoutWrappers == null) {
            String text = token.getText();
            if (token.getTokenId() == 26) {
                // Splits the text at each line break. Each break becomes two wrappers, a plain one
                // and one flagged true, and text before and after the breaks is kept. For example
                // "\r\n  " gives "\r\n", "\r\n" (flagged) and "  ", and "\n\n" gives four
                // wrappers.
                if (token.hasEOL()) {
                    List<LayoutWrapper> segments = new ArrayList<LayoutWrapper>();
                    int i = 0;
                    int j = 0;
                    for (int length = text.length(); j < length;) {
                        char ch = text.charAt(j);
                        if (ch == '\n' || ch == '\r') {
                            if (j > i) {
                                assert Utils.expect(false);
                                String segment = text.substring(i, j);
                                segments.add(new LayoutWrapper(segment));
                            }

                            String segment;
                            // CR followed by LF is one segment, and the extra j++ skips the LF. A
                            // lone CR is its own segment.
                            if (ch == '\r' && j+1 < length
                                    && text.charAt(j+1) == '\n') {
                                segment = text.substring(j, j+2);
                                j++;
                            } else {
                                segment = text.substring(j, j+1);
                            }
                            segments.add(new LayoutWrapper(segment));
                            segments.add(new LayoutWrapper(segment, true));
                            i = j + 1;
                        }
                        j++;
                    }
                    if (j > i) {
                        String segment = text.substring(i, j);
                        segments.add(new LayoutWrapper(segment));
                    }
                    layoutWrappers
                    = segments.toArray(LayoutWrapper.EMPTY_ARRAY);
                } else {
                    layoutWrappers
                    = new LayoutWrapper [] {
                            new LayoutWrapper(text)
                    };
                }
            } else {
                layoutWrappers
                = new LayoutWrapper [] {
                        new LayoutWrapper(text)
                };
            }
            assert Utils.invariant(layoutWrappers != null);
            tokenTextWrappers.put(token, layoutWrappers);
        }

        return layoutWrappers;
    }

    /**
     * True only when the term has at least one argument, its CST is a simple compound that starts
     * where its functor starts, and the functor's last token is a name-CT token.
     */
    public static boolean isFunctional(Term term) {
        boolean isFunctional = false;
        if (term.getArity() >= 1) {
            CSTNodeTerm cst = term.getCST();
            if (cst instanceof CSTNodeSimpleCompound) {
                CSTNodeAtom functor = ((CSTNodeSimpleCompound) cst).getFunctor();
                if (cst.getOffset() == functor.getOffset()) {
                    Token lastFunctorToken = functor.lastToken();
                    isFunctional = Scanner.isNameCTToken(lastFunctorToken.getTokenId());
                }
            }
        }
        return isFunctional;
    }

    /**
     * Needs exactly one argument and a functor whose last token is not a name-CT token. Position
     * is not checked.
     */
    public static boolean isPrefix(Term term) {
        if (term.getArity() == 1) {
            CSTNodeTerm cst = term.getCST();
            if (cst instanceof CSTNodeSimpleCompound) {
                CSTNodeAtom functor = ((CSTNodeSimpleCompound) cst).getFunctor();
                Token lastFunctorToken = functor.lastToken();
                if (!Scanner.isNameCTToken(lastFunctorToken.getTokenId())) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * True when the term starts before its name region, so something comes before the name. A null
     * name region, or arity other than 1 or 2, gives false.
     */
    public static boolean isPostfixOrInfix(Term term) {
        boolean isPostfixOrInfix;

        if (term.getArity() == 1 || term.getArity() == 2) {
            IRegion nameRegion = term.getNameRegion();
            if (nameRegion != null) {
                if (term.getOffset() < nameRegion.getOffset()) {
                    isPostfixOrInfix = true;
                } else {
                    isPostfixOrInfix = false;
                }
            } else {
                isPostfixOrInfix = false;
            }
        } else {
            isPostfixOrInfix = false;
        }

        return isPostfixOrInfix;
    }

    public static boolean isPostfix(Term term) {
        if (Term.isCompound(term, 1)
                && isPostfixOrInfix(term)) {

            return true;

        } else {

            return false;
        }
    }

    public static boolean isInfix(Term term) {
        if (Term.isCompound(term, 2)
                && isPostfixOrInfix(term)) {

            return true;

        } else {

            return false;
        }
    }

    /**
     * Only a node that unbracketOne returns unchanged is classified; any other node gives false.
     * The same holds for the three CST overloads below.
     */
    public static boolean isPrefix(CSTNodeTerm cst) {
        if (cst == cst.unbracketOne()) {
            return isPrefix(cst.getTerm());
        } else {
            return false;
        }
    }

    public static boolean isPostfix(CSTNodeTerm cst) {
        if (cst == cst.unbracketOne()) {
            return isPostfix(cst.getTerm());
        } else {
            return false;
        }
    }

    public static boolean isInfix(CSTNodeTerm cst) {
        if (cst == cst.unbracketOne()) {
            return isInfix(cst.getTerm());
        } else {
            return false;
        }
    }

    public static boolean isFunctional(CSTNodeTerm cst) {
        if (cst == cst.unbracketOne()) {
            return isFunctional(cst.getTerm());
        } else {
            return false;
        }
    }

    /**
     * Only compounds of arity 1 or 2 whose name has an operator, and which portrayInfos does not
     * mark as not an operator, are classified. A null portrayInfos marks nothing.
     */
    public static Operatorness classifyOperatorness(ITerm term,
                                                    Operators operators,
                                                    PortrayInfos portrayInfos) {
        if (Term.isCompound(term)) {
            int arity = term.getArity();
            if (arity <= 2) {
                Operator operator = operators.get(term.getName());
                if (operator != null
                        && (portrayInfos == null || !portrayInfos.isNotOperator(term))) {
                    if (arity == 1) {
                        // For one argument, prefix wins over postfix. Postfix may also come from
                        // the operator's alternative. A one-argument term with an infix-only
                        // operator gives NONE.
                        if (operator.isPrefix()) {
                            return Operatorness.PREFIX;
                        } else if (operator.isPostfix()
                                || (operator.getAlternative() != null
                                && operator.getAlternative().isPostfix())) {
                            return Operatorness.POSTFIX;
                        }
                    } else if (operator.isInfix()) {
                        return Operatorness.INFIX;
                    }
                }
            }
        }
        return Operatorness.NONE;
    }

    /**
     * Goal terms get one space after a CT comma. Leading CT open EOL is not kept, inner CT EOL is.
     */
    public static void addGoalTermArgumentWhitespacePortrayInfos(final ITerm term,
                                                                 PortraySyntax syntax,
                                                                 PortrayInfos portrayInfos) {
        final WhiteSpace ctPostCommaLayout = WhiteSpace.spaces(1);
        addTermArgumentWhitespacePortrayInfos
        (term, syntax, portrayInfos,
                WhiteSpace.def(), WhiteSpace.def(), ctPostCommaLayout, false, true);
    }

    /**
     * Data terms get no space after a CT comma. Keeping EOL is left to the caller.
     */
    public static void addDataTermArgumentWhitespacePortrayInfos(final ITerm term,
                                                                 PortraySyntax syntax,
                                                                 PortrayInfos portrayInfos,
                                                                 boolean preserveLeadingCTOpenEOL,
                                                                 boolean preserveInnerCTEOL) {
        final WhiteSpace ctPostCommaLayout = WhiteSpace.empty();
        addTermArgumentWhitespacePortrayInfos
        (term, syntax, portrayInfos,
                WhiteSpace.def(), WhiteSpace.def(), ctPostCommaLayout, preserveLeadingCTOpenEOL, preserveInnerCTEOL);
    }

    public static void addTermArgumentWhitespacePortrayInfos(final ITerm term,
                                                             PortraySyntax syntax,
                                                             PortrayInfos portrayInfos,
                                                             WhiteSpace operatorPreLayout,
                                                             WhiteSpace operatorPostLayout,
                                                             WhiteSpace ctPostCommaLayout) {
        // This form keeps both leading CT open EOL and inner CT EOL.
        addTermArgumentWhitespacePortrayInfos
        (term, syntax, portrayInfos,
                operatorPreLayout, operatorPostLayout, ctPostCommaLayout, true, true);
    }
}
