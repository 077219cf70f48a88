package se.melnenex.sicstus.editor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import se.melnenex.sicstus.core.ITerm;
import se.melnenex.sicstus.scanner.CSTNodeAtom;
import se.melnenex.sicstus.scanner.CSTNodeAtomCurly;
import se.melnenex.sicstus.scanner.CSTNodeAtomNil;
import se.melnenex.sicstus.scanner.CSTNodeCompound;
import se.melnenex.sicstus.scanner.CSTNodeCurly;
import se.melnenex.sicstus.scanner.CSTNodeDoubleQuotedEmptyList;
import se.melnenex.sicstus.scanner.CSTNodeDoubleQuotedList;
import se.melnenex.sicstus.scanner.CSTNodeHTSepOperatorAtom;
import se.melnenex.sicstus.scanner.CSTNodeList;
import se.melnenex.sicstus.scanner.CSTNodeQuotedAtom;
import se.melnenex.sicstus.scanner.CSTNodeSimpleCompound;
import se.melnenex.sicstus.scanner.CSTNodeTerm;
import se.melnenex.sicstus.scanner.CSTNodeTokenAtom;
import se.melnenex.sicstus.scanner.LayoutWrapper;
import se.melnenex.sicstus.scanner.Name;
import se.melnenex.sicstus.scanner.PortrayInfo;
import se.melnenex.sicstus.scanner.PrologTextItem;
import se.melnenex.sicstus.scanner.Term;
import se.melnenex.sicstus.scanner.Token;
import se.melnenex.sicstus.utils.Pair;
import se.melnenex.sicstus.utils.Utils;

/**
 * Static helpers that collect the portrayal data for one read Prolog text item.
 */
public class PortrayedTermUtils {

    /**
     * Builds the portrayal information for a read term: layout, bracket pairs, and atom name strings for its parts.
     */
    public static PortrayInfos getPortrayInfos(PrologTextItem readItem) {
        final Term readTerm = readItem.getTerm(true);
        Token[] tokens = readItem.getTokens();
        // A null token array is treated as empty. All loops then run zero times, the end token
        // stays null, and no full-stop entry is made.
        if (tokens == null) {
            tokens = new Token[0];
        }
        final Map<Token,Integer> tokenIndex = new HashMap<Token,Integer>();
        for (int i = 0; i < tokens.length; i++) {
            // The map keys are the wrapped tokens. CST tokens are looked up through getWrapped(),
            // so item tokens must already be unwrapped for those lookups to hit.
            assert Utils.invariant(tokens[i] == tokens[i].getWrapped()) : "Expected all item tokens to be unwrapped";
            tokenIndex.put(tokens[i].getWrapped(), i);
        }
        final List<LayoutWrapper> layout = new ArrayList<LayoutWrapper>();
        final Map<Object,PortrayInfo> itemPortrayInfos = new HashMap<Object,PortrayInfo>();
        final Map<Token,LayoutWrapper[]> tokenTextWrappers = new HashMap<Token,LayoutWrapper[]>();
        
        final Map<Token,LayoutWrapper[]> eolLayouts = new HashMap<Token,LayoutWrapper[]>();
        
        final Map<TermPartKey,LayoutWrapper[]> partEOLLayouts = new HashMap<TermPartKey, LayoutWrapper[]>();
        
        // Maps terms and brackets to their bracket pairs.
        final Map<Object,PortrayedBracketPair> itemBracketPairs = new HashMap<Object,PortrayedBracketPair>();
        /** Maps terms to simple atom name strings or other strings that apply to those terms. */
        Map<Object,String> itemNameStrings = new HashMap<Object,String>();
        {
            // Filled first, so that eolLayouts already holds entries for ids 11 and 12 before any
            // later pass reads it.
            for (int i = 0; i < tokens.length; i++) {
                final Token token = tokens[i];
                switch (token.getTokenId()) {
                case 11:
                case 12:
                    addEOLLayout(i,tokens,tokenTextWrappers,eolLayouts);
                }
            }
        }
        final List<PortrayedBracketPair> bracketPairs = new ArrayList<PortrayedBracketPair>();
        {
            final Set<Token> falseOpenBrackets = falseOpenBrackets(readTerm,tokens,tokenIndex);
            // A close token is paired with the most recent open token. Unbalanced input is
            // expected only for recovered terms: an extra close is ignored, and opens left on the
            // stack get no pair.
            final List<Token> stack = new ArrayList<Token>();
            for (int i = 0; i < tokens.length; i++) {
                final Token token = tokens[i];
                switch (token.getTokenId()) {
                case 19:
                case 20:
                    stack.add(token);
                    break;
                case 21:
                    final int stackSize = stack.size();
                    assert Utils.expect(stackSize > 0 || readTerm.isRecovered());
                    if (stackSize > 0) {
                        final Token top = stack.remove(stackSize-1);
                        if (top.getTokenId() == 20) {
                            // A false open bracket is popped so that later closes still match
                            // correctly, but it gets no pair, so its close token stays unpaired.
                            if (falseOpenBrackets.contains(top)) {
                                // false open bracket, intentionally not recording.
                                assert Utils.noop();
                                break;
                            }
                        }
                        final Token left = top;
                        final Token right = token;
                        assert Utils.invariant(left.getTokenId() == 19 || top.getTokenId() == 20);
                        PortrayedBracketPair pair = new PortrayedBracketPair(new PortrayedBracket(left),new PortrayedBracket(right));
                        bracketPairs.add(pair);
                        assert Utils.invariant(left == pair.getPreBracket().getToken());
                        assert Utils.invariant(right == pair.getPostBracket().getToken());
                        assert Utils.invariant(getTokenIndex(tokenIndex, right) == i);
                    }
                    break;
                }
            }
        }
        
        /** Maps the first and last tokens of each bracketed term to the corresponding bracket pair. */
        final Map<Pair<Token,Token>,PortrayedBracketPair> tokenPairBracketPairs = new HashMap<Pair<Token,Token>,PortrayedBracketPair>();
        
        // Keys each pair by the first and last tokens inside the brackets, skipping layout. If one
        // layout token follows the open bracket at index 0 and none precedes the close at index 3,
        // both indexes are 2, so the key is the token at index 2 twice.
        for (PortrayedBracketPair pair : bracketPairs) {
            Token left = pair.getPreBracket().getToken();
            Token right = pair.getPostBracket().getToken();
            int leftIndex = getTokenIndex(tokenIndex, left);
            int rightIndex = getTokenIndex(tokenIndex, right);
            int leftDelta = numberOfLayoutTokensAfter(tokens,leftIndex);
            int rightDelta = numberOfLayoutTokensBefore(tokens,rightIndex); 
            int bracketedTermFirstTokenIndex = leftIndex+(1+leftDelta);
            int bracketedTermLastTokenIndex = rightIndex-(1+rightDelta);
            assert Utils.invariant(bracketedTermFirstTokenIndex >= 0 && bracketedTermFirstTokenIndex < tokens.length);
            assert Utils.invariant(bracketedTermLastTokenIndex >= 0 && bracketedTermLastTokenIndex < tokens.length);
            tokenPairBracketPairs.put(Pair.create(tokens[bracketedTermFirstTokenIndex],tokens[bracketedTermLastTokenIndex]),pair);
            PortrayInfo leftPortrayInfo = computePortrayInfo(leftIndex, tokens, layout, tokenTextWrappers, eolLayouts, partEOLLayouts);
            PortrayInfo rightPortrayInfo = computePortrayInfo(rightIndex, tokens, layout, tokenTextWrappers, eolLayouts, partEOLLayouts);
            // A bracket gets an entry only when it carries layout, and each bracket object is
            // stored at most once.
            if (leftPortrayInfo != null) {
                assert Utils.invariant(!itemPortrayInfos.containsKey(pair.getPreBracket()));
                itemPortrayInfos.put(pair.getPreBracket(), leftPortrayInfo);
            }
            if (rightPortrayInfo != null) {
                assert Utils.invariant(!itemPortrayInfos.containsKey(pair.getPostBracket()));
                itemPortrayInfos.put(pair.getPostBracket(), rightPortrayInfo);
            }
            
        }
        // Marks compounds of arity 2 or less whose last functor token isCT. A binary term is left
        // out when its first argument starts before the name.
        final Set<ITerm> notOperators = new HashSet<ITerm>();
        {
            for (Term term : Term.subTerms(readTerm)) {
                if (!term.isCompound() || term.getArity() > 2) {
                    continue;
                }
                CSTNodeTerm cst = term.getCST();
                if (cst instanceof CSTNodeCompound) {
                    CSTNodeCompound compound = (CSTNodeCompound) cst;
                    final CSTNodeAtom functorAtom = compound.getFunctor();
                    if (functorAtom != null) {
                        Token lastNameToken = functorAtom.getTokens()[functorAtom.getTokens().length-1].getWrapped();
                        if (lastNameToken.isCT()) {
                            boolean isFalseBracket = true;
                            if (cst.getArity() == 2) {
                                CSTNodeTerm arg0 = compound.getArg(0);
                                int arg0Offset = arg0.getOffset();
                                int nameOffset = lastNameToken.getOffset();
                                if (arg0Offset < nameOffset) {
                                    isFalseBracket = false;
                                }
                            }
                            if (isFalseBracket) {
                                notOperators.add(term);
                            }
                        }
                    } else {
                        // Only a '.'/2 compound is expected to have no functor atom.
                        assert Utils.expect(Term.isCompound(term, Name.FULL_STOP, 2));
                    }
                }
            }
        }
        Set<CSTNodeTerm> processedCSTs = new HashSet<CSTNodeTerm>();
        {
            Token endToken = null;
            // Scans backwards, so the last token with id 29 is used as the end token.
            for (int i = tokens.length; i > 0; i--) {
                if (tokens[i-1].getTokenId() == 29) {
                    endToken = tokens[i-1];
                    break;
                }
            }
            assert Utils.expect(endToken != null);
            if (endToken != null) {
                int endTokenIndex = getTokenIndex(tokenIndex,endToken);
                LayoutWrapper[] preWrappers = preWrappers(endTokenIndex,tokens,layout,tokenTextWrappers);
                LayoutWrapper[] postWrappers = postWrappers(endTokenIndex,tokens,layout,tokenTextWrappers);
                LayoutWrapper[] termEOLLayout = eolLayouts.get(endToken);
                LayoutWrapper[] functorEOLLayout = eolLayouts.get(endToken);
                if (isNonEmpty(preWrappers) || isNonEmpty(postWrappers) || isNonEmpty(termEOLLayout) || isNonEmpty(functorEOLLayout)) {
                    PortrayInfo portrayInfo = new PortrayInfo(preWrappers,postWrappers,termEOLLayout,functorEOLLayout,partEOLLayouts);
                    // The end token has no term, so its info is stored under the string key
                    // "full-stop". Readers must use exactly this key.
                    itemPortrayInfos.put("full-stop",portrayInfo);
                }
            }
        }

        for (Term term : Term.subTerms(readTerm)){
            CSTNodeTerm cst = term.getCST();

            // Several terms can share one CST node (the cells of one list, or a double-quoted
            // list), so add returns false for every term after the first. Those later terms still
            // get a list marker below, but name text, brackets and layout are recorded only for
            // the first term seen with that node.
            boolean processedCST = !processedCSTs.add(cst); 

            if (cst instanceof CSTNodeList) {
                boolean useBracket = false;
                boolean useHTSep = false;
                CSTNodeList cstNodeList = (CSTNodeList) cst;
                // The bracket marker goes only to the term the list node itself holds. The
                // head-tail marker goes to the cell whose second argument is the term after the
                // separator.
                if (cstNodeList.getTerm() == term) {
                    useBracket = true;
                }
                if (cstNodeList.getHTSepToken() != null) {
                    CSTNodeTerm lastTail = cstNodeList.getLastTail();
                    if (lastTail != null) {
                        Term lastTailTerm = lastTail.getTerm();
                        if (term.getArg(1) == lastTailTerm) {
                            useHTSep = true;
                        }
                    }
                }
                // When both apply, the combined marker wins over either single marker.
                String marker = null;
                if (useBracket && useHTSep) {
                    marker = PortrayInfos.BRACKETED_LIST_BRACKETED_HT_MARKER;
                } else if (useBracket) {
                    marker = PortrayInfos.BRACKETED_LIST_BRACKETED_MARKER;
                } else if (useHTSep) {
                    marker = PortrayInfos.BRACKETED_LIST_HT_MARKER;
                }
                if (marker != null) {
                    itemNameStrings.put(term, marker);
                }
            }
            
            if (processedCST) {
                assert Utils.expect(cst instanceof CSTNodeList || cst instanceof CSTNodeDoubleQuotedList);
                continue;
            }

            String nameText = null;
            CSTNodeQuotedAtom cstNodeQuotedAtom = null; 
            if (cst instanceof CSTNodeSimpleCompound) {
                final CSTNodeSimpleCompound cstNodeSimpleCompound = (CSTNodeSimpleCompound) cst;
                final CSTNodeAtom functor = cstNodeSimpleCompound.getFunctor();
                if (functor instanceof CSTNodeQuotedAtom) {
                    cstNodeQuotedAtom = (CSTNodeQuotedAtom) functor;
                } else if (functor instanceof CSTNodeHTSepOperatorAtom) {
                    nameText = "|";
                } else if (functor instanceof CSTNodeTokenAtom) {
                    nameText = getNonDefaultAtomNameText((CSTNodeTokenAtom) functor);
                } else {
                    Token openToken = null;
                    Token closeToken = null;
                    if (functor instanceof CSTNodeAtomCurly) {
                        CSTNodeAtomCurly cstNodeAtomCurly = (CSTNodeAtomCurly) functor;
                        openToken = cstNodeAtomCurly.getOpenToken();
                        closeToken = cstNodeAtomCurly.getCloseToken();
                    } else if (functor instanceof CSTNodeAtomNil) {
                        CSTNodeAtomNil cstNodeAtomNil = (CSTNodeAtomNil) functor;
                        openToken = cstNodeAtomNil.getOpenToken();
                        closeToken = cstNodeAtomNil.getCloseToken();
                    } else {
                        assert Utils.expect(functor != null && functor.firstToken() == functor.lastToken());
                    }
                    if (openToken != null) {
                        StringBuilder text = new StringBuilder();
                        text.append(openToken.getText());
                        // Keeps the full text, including layout, of every token between the open
                        // and close tokens, so a spaced empty list or curly atom keeps its
                        // spacing.
                        for (int i = getTokenIndex(tokenIndex,openToken)+1, n = getTokenIndex(tokenIndex,closeToken); i < n; i++ ) {
                            text.append(tokens[i].getFullText());
                        }
                        text.append(closeToken.getText());
                        nameText = text.toString();
                    }
                    Utils.noop();
                }
            } else if (cst instanceof CSTNodeDoubleQuotedList || cst instanceof CSTNodeDoubleQuotedEmptyList) {
                assert Utils.noop();
                // Only the term owning the double-quoted node gets its text. Other terms sharing
                // it are skipped earlier as processed.
                if (cst.getTerm() == term) {
                    Token firstToken = cst.firstToken();
                    assert Utils.invariant(firstToken == cst.lastToken());
                    assert Utils.invariant(firstToken.getTokenId() == 22);
                    nameText = firstToken.getFullText();
                } else {
                    assert Utils.tellme();
                }
                assert Utils.happens(!(cst instanceof CSTNodeDoubleQuotedEmptyList) || "\"\"".equals(nameText));
            } else if (Term.isCompound(term)) {
                assert Utils.expect(cst instanceof CSTNodeList || cst instanceof CSTNodeCurly);
            } else if (cst instanceof CSTNodeQuotedAtom) {
                cstNodeQuotedAtom = (CSTNodeQuotedAtom) cst;
            } else if (cst instanceof CSTNodeTokenAtom) {
                nameText = getNonDefaultAtomNameText((CSTNodeTokenAtom) cst);
            } else if (Term.isAtomic(term)) {
                // A multi-token atomic term gets the full text of every token from first through
                // last, inclusive.
                Token firstToken = term.getCST().firstToken();
                Token lastToken = term.getCST().lastToken();
                if (firstToken != lastToken) {
                    int firstTokenIndex = getTokenIndex(tokenIndex,firstToken);
                    int lastTokenIndex = getTokenIndex(tokenIndex,lastToken);
                    assert Utils.expect(firstTokenIndex <= lastTokenIndex);
                    StringBuilder sb = new StringBuilder();
                    for (int i = firstTokenIndex; i <= lastTokenIndex; i++) {
                        sb.append(tokens[i].getFullText());
                    }
                    nameText = sb.toString();
                    assert Utils.noop();
                } else {
                    nameText = firstToken.getFullText();
                }
                assert Utils.noop();
            } else {
                assert Utils.expect(Term.isVariable(term));
            }
            

            // The quoted atom's text is used only when no other name text was set, and only if it
            // has exactly one token.
            if (nameText == null && cstNodeQuotedAtom != null) {
                Token[] nameTokens = cstNodeQuotedAtom.getTokens();
                assert Utils.invariant(nameTokens.length == 1);
                if (nameTokens.length == 1) {
                    Token nameToken = nameTokens[0].getWrapped();
                    assert Utils.invariant(nameToken.getTokenId() == 24 || nameToken.getTokenId() == 23);
                    nameText = nameToken.getFullText();
                }
            }
            if (nameText != null) {
                itemNameStrings.put(term, nameText);
            }
            assert Utils.noop();
            // Requires every CST to have at least one token.
            Token[] tt = cst.getTokens();
            Token firstTermToken = tt[0].getWrapped();
            Token lastTermToken = tt[tt.length-1].getWrapped();
            
            // The term gets a bracket pair when its first and last tokens are exactly the inner
            // tokens of that pair.
            PortrayedBracketPair bracketPair = tokenPairBracketPairs.get(Pair.create(firstTermToken,lastTermToken));
            if (bracketPair != null) {
                putBracketPair(itemBracketPairs, term, bracketPair);
            }

            int firstTermTokenIndex = getTokenIndex(tokenIndex, firstTermToken); 
            int lastTermTokenIndex = getTokenIndex(tokenIndex, lastTermToken);
            
            Token functorToken = null;
            // For postfix and infix terms, the functor's end-of-line layout is added here so it
            // can be read back below. Functional terms need none.
            if (term.isCompound()) {
                if (term.getNameRegion() == null) {
                    if (term.isCompound(Name.FULL_STOP, 2)) {
                        if (firstTermToken.getTokenId() == 16
                                && lastTermToken.getTokenId() == 17) {
                            assert Utils.expect(cst instanceof CSTNodeList);
                        } else {
                            assert Utils.expect(cst instanceof CSTNodeDoubleQuotedList);
                        }
                        assert Utils.noop();
                    } else {
                        // [] or {}
                        assert Utils.expect(term.isCompound(Name.EMPTY_LIST) || term.isCompound(Name.EMPTY_CURLY));
                    }
                } else {
                    if (isFunctional(term)) {
                    } else if (isPostfixOrInfix(term)) {
                        assert Utils.invariant(cst instanceof CSTNodeCompound);
                        CSTNodeCompound compoundCST = (CSTNodeCompound) cst;
                        CSTNodeAtom functor = compoundCST.getFunctor();
                        Token[] functorTokens = functor.getTokens();
                        assert Utils.expect(functorTokens.length == 1);
                        functorToken = functorTokens[functorTokens.length - 1].getWrapped();
                        int functorIndex = getTokenIndex(tokenIndex,functorToken);
                        // The index is not assumed to be non-negative, so the layout is added only
                        // when the functor token is found.
                        if (functorIndex >= 0) {
                            LayoutWrapper[] functorEOLLayout = addEOLLayout(functorIndex,tokens,tokenTextWrappers,eolLayouts);
                            assert Utils.invariant(eolLayouts.get(functorToken) == functorEOLLayout);
                        }
                    }
                }
            }
            
            LayoutWrapper[] preWrappers = preWrappers(firstTermTokenIndex,tokens,layout,tokenTextWrappers);
            LayoutWrapper[] postWrappers = postWrappers(lastTermTokenIndex,tokens,layout,tokenTextWrappers);
            LayoutWrapper[] eolWrappers = eolLayouts.get(lastTermToken);
            LayoutWrapper[] functorEOLLayout = null;
            if (functorToken != null) {
                functorEOLLayout = eolLayouts.get(functorToken);
            }
            PortrayInfo portrayInfo = null;
            // A PortrayInfo is created only when some layout exists, so a missing entry means no
            // layout.
            if (isNonEmpty(preWrappers) || isNonEmpty(postWrappers) || isNonEmpty(eolWrappers) || isNonEmpty(functorEOLLayout)) {
                portrayInfo = new PortrayInfo(preWrappers, postWrappers, eolWrappers, functorEOLLayout, partEOLLayouts);
            }
            if (portrayInfo != null) {
                itemPortrayInfos.put(term,portrayInfo);
            }
        }

        // The pair map is keyed by the inner first and last tokens, so looking it up with a pair's
        // own bracket tokens finds the enclosing pair when brackets directly wrap brackets. In
        // "((a))" both inner brackets map to the outer pair.
        for (PortrayedBracketPair bracketedPair : bracketPairs) {
            final PortrayedBracket preBracket = bracketedPair.getPreBracket();
            final PortrayedBracket postBracket = bracketedPair.getPostBracket();
            final Pair<Token,Token> tokenPair = Pair.create(preBracket.getToken(), postBracket.getToken());
            final PortrayedBracketPair bracketPair = tokenPairBracketPairs.get(tokenPair);
            if (bracketPair != null) {
                putBracketPair(itemBracketPairs,preBracket,bracketPair);
                putBracketPair(itemBracketPairs,postBracket,bracketPair);
            }
        }
        for (Term term : Term.subTerms(readTerm)) {
            // This pass must follow the term loop, because it relies on itemBracketPairs being
            // complete. Atom arguments of operator terms that have no bracket pair of their own
            // are marked as not operators.
            if (term.isCompound() && term.getArity() == 1 || term.getArity() == 2) {
                if (isPrefix(term) || isPostfixOrInfix(term)) {
                    for (int i = 0; i < term.getArity(); i++) {
                        Term arg = term.getArg(i);
                        if (Term.isAtom(arg)) {
                            if (!itemBracketPairs.containsKey(arg)) {
                                notOperators.add(arg);
                            }
                        }
                    }
                }
            }
        }
        return new PortrayInfos(itemPortrayInfos, partEOLLayouts, itemBracketPairs, itemNameStrings,notOperators);
    }

}
