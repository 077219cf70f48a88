package se.melnenex.sicstus.editor;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import se.melnenex.sicstus.core.ITerm;
import se.melnenex.sicstus.core.IVariableTerm;
import se.melnenex.sicstus.core.TermUtils;
import se.melnenex.sicstus.scanner.IName;
import se.melnenex.sicstus.scanner.LayoutWrapper;
import se.melnenex.sicstus.scanner.PrologTextItem;
import se.melnenex.sicstus.scanner.Term;
import se.melnenex.sicstus.utils.Utils;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.ListIterator;
import java.util.Objects;
import java.util.function.BooleanSupplier;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.DefaultLineTracker;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.ILineTracker;
import org.eclipse.jface.text.IRegion;
import org.eclipse.jface.text.Region;
import se.melnenex.sicstus.core.IError;
import se.melnenex.sicstus.core.IPrologElement;
import se.melnenex.sicstus.core.IPrologLoadUnitHandle;
import se.melnenex.sicstus.core.PrologCore;
import se.melnenex.sicstus.core.PrologModelException;
import se.melnenex.sicstus.core.TermSelector;
import se.melnenex.sicstus.core.model.PrologLoadUnitModel;
import se.melnenex.sicstus.core.model.PrologModelTextElement;
import se.melnenex.sicstus.core.model.Recorder;
import se.melnenex.sicstus.core.model.TermIterator;
import se.melnenex.sicstus.ide.plugin.Plugin;
import se.melnenex.sicstus.ide.plugin.PluginLog;
import se.melnenex.sicstus.pldoc.PlDocUtils;
import se.melnenex.sicstus.scanner.AbstractTokenStream;
import se.melnenex.sicstus.scanner.CSTNodeAtom;
import se.melnenex.sicstus.scanner.CSTNodeAtomCurly;
import se.melnenex.sicstus.scanner.CSTNodeAtomNil;
import se.melnenex.sicstus.scanner.CSTNodeCompound;
import se.melnenex.sicstus.scanner.CSTNodeCurly;
import se.melnenex.sicstus.scanner.CSTNodeDoubleQuotedEmptyList;
import se.melnenex.sicstus.scanner.CSTNodeDoubleQuotedList;
import se.melnenex.sicstus.scanner.CSTNodeFloat;
import se.melnenex.sicstus.scanner.CSTNodeHTSepOperatorAtom;
import se.melnenex.sicstus.scanner.CSTNodeList;
import se.melnenex.sicstus.scanner.CSTNodeNumber;
import se.melnenex.sicstus.scanner.CSTNodeQuotedAtom;
import se.melnenex.sicstus.scanner.CSTNodeSimpleCompound;
import se.melnenex.sicstus.scanner.CSTNodeSimpleInteger;
import se.melnenex.sicstus.scanner.CSTNodeTerm;
import se.melnenex.sicstus.scanner.CSTNodeTokenAtom;
import se.melnenex.sicstus.scanner.CSTNodeTokenEnd;
import se.melnenex.sicstus.scanner.DirectiveReference;
import se.melnenex.sicstus.scanner.IArithmeticOperationReference;
import se.melnenex.sicstus.scanner.IExternalSymbolReference;
import se.melnenex.sicstus.scanner.IIndexicalReference;
import se.melnenex.sicstus.scanner.IIteratorReference;
import se.melnenex.sicstus.scanner.IQualifiedFunctorReference;
import se.melnenex.sicstus.scanner.ITextLocated;
import se.melnenex.sicstus.scanner.IVariableReference;
import se.melnenex.sicstus.scanner.Name;
import se.melnenex.sicstus.scanner.Operator;
import se.melnenex.sicstus.scanner.Operators;
import se.melnenex.sicstus.scanner.Parser;
import se.melnenex.sicstus.scanner.PortrayInfo;
import se.melnenex.sicstus.scanner.PrePostOrderPrologTextTermVisitor.Parent;
import se.melnenex.sicstus.scanner.PrePostOrderPrologTextTermVisitor;
import se.melnenex.sicstus.scanner.PushBackTokenStream;
import se.melnenex.sicstus.scanner.Scanner;
import se.melnenex.sicstus.scanner.Syntax;
import se.melnenex.sicstus.scanner.Token;
import se.melnenex.sicstus.scanner.TokenStream;
import se.melnenex.sicstus.scanner.Writer;
import se.melnenex.sicstus.ui.utils.RegionUtils;
import se.melnenex.sicstus.utils.Pair;
import static se.melnenex.sicstus.scanner.AbstractPrologTextTermVisitor.Context.*;
import static se.melnenex.sicstus.utils.Utils.expect;
import static se.melnenex.sicstus.utils.Utils.happens;
import static se.melnenex.sicstus.utils.Utils.invariant;
import static se.melnenex.sicstus.utils.Utils.noop;
import static se.melnenex.sicstus.utils.Utils.unexpected;

public class PortrayedTermUtils {

    private static final String   LIBDOC_PREFIX                   = "%@";

    private static final boolean  OUTPUT_FULL_STOP           = true;

    private static final boolean  INCLUDE_RECOVERED          = true;

    private static final boolean  IS_HEAD_BODY               = true;

    private static final boolean  IMPLICIT_EOL               = true;

    private static final boolean  INDENT_ONLY                = true;

    private static final boolean  AT_BOL                     = true;

    private static final LayoutWrapper[] EMPTY_LAYOUT_WRAPPER_ARRAY = new LayoutWrapper[0];

    private static final char CR      = '\r';

    private static final char LF      = '\n';

    private static final String LF_STRING   = "\n";

    private static final String CRLF_STRING = "\r\n";

    private static final String CR_STRING   = "\r";

    private static final char SPACE   = ' ';

    private static final String SPACE_STRING = " ";

    private static final char TAB     = '\t';

    private static final char FF      = '\f';

    private static final boolean USE_PART_EOL_LAYOUTS = false;

    public static final boolean USE_LARGEST_GOAL_COLUMN = true;

    private static final boolean PRESERVE_EOL = true;

    private static final boolean PRESERVE_LEADING_EOL = true;

    private static final boolean PRESERVE_INNER_EOL = true;

    private static final boolean RECORD_REFERENCES = true;

    public static final boolean INCLUDE_VARIABLES = true;

    public static final boolean INCLUDE_ARITHMETICS = true;

    public static boolean USE_LEGACY_INDENT_LINES_OVERRIDE = false;

    /**
     * Parses the template with the given syntax and replaces each named variable that has an entry
     * in bindings with its bound term. Returns the parsed term, the substituted term and the
     * portray infos, or null if parsing or portray-info lookup fails. bindings must not be null.
     */
    public static PortrayedTermInfo portrayTemplate(String template, PortraySyntax syntax,
                                                    Map<IName,ITerm> bindings) {
        PrologTextItem readItem = RewriteTermUtils.parse(template, syntax);
        assert Utils.expect(readItem != null);
        Map<ITerm,ITerm> replacements  = new HashMap<ITerm,ITerm>();
        Map<ITerm,ITerm> rebuiltTerms  = new HashMap<ITerm,ITerm>();
        Term t;
        PortrayInfos portrayInfos;
        if(readItem != null &&
           (t = readItem.getTerm(false)) != null &&
           (portrayInfos = getPortrayInfos(readItem)) != null) {
            Map<ITerm, ITerm> substitutions = new HashMap<ITerm, ITerm>();
            // don't substitute same term more than once!
            Set<ITerm> seen = new HashSet<ITerm>();
            for(IVariableTerm v: Term.namedVariables(t)) {
                ITerm value = bindings.get(v.getName());
                // A variable with no binding is left in place in the result.
                if(value != null) {
                    final ITerm r;
                    // Only the first variable bound to a given value gets that value itself; later
                    // ones get a deep copy, so no term object sits at two places in the result.
                    // The order of namedVariables decides which variable gets the original.
                    if(seen.add(value))   r = value;
                    else                  r = TermUtils.deepCopyITerm(value);
                    substitutions.put(v, r);
                }
            }
            ITerm newTerm = RefactoringCommandUtil.substitute(t, portrayInfos,
                    substitutions,
                    replacements,
                    rebuiltTerms);
            assert Utils.invariant(newTerm != null);
            return new PortrayedTermInfo(t, newTerm, portrayInfos);
        } else {
            // Assertions may be disabled, so callers still have to handle the null return.
            assert Utils.unexpected();
            return null;
        }
    }

/**
 * Static helpers that collect the portrayal data for one read Prolog text item.
 */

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
            // Filled first, so that eolLayouts already holds entries for TokenIDComma and TokenIDHTSep tokens before any
            // later pass reads it.
            for (int i = 0; i < tokens.length; i++) {
                final Token token = tokens[i];
                switch (token.getTokenId()) {
                case Scanner.TokenIDComma:
                case Scanner.TokenIDHTSep:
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
                case Scanner.TokenIDOpen:
                case Scanner.TokenIDOpenCT:
                    stack.add(token);
                    break;
                case Scanner.TokenIDClose:
                    final int stackSize = stack.size();
                    assert Utils.expect(stackSize > 0 || readTerm.isRecovered());
                    if (stackSize > 0) {
                        final Token top = stack.remove(stackSize-1);
                        if (top.getTokenId() == Scanner.TokenIDOpenCT) {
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
                        assert Utils.invariant(left.getTokenId() == Scanner.TokenIDOpen || top.getTokenId() == Scanner.TokenIDOpenCT);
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
            // Scans backwards, so the last token of kind TokenIDEnd is used as the end token.
            for (int i = tokens.length; i > 0; i--) {
                if (tokens[i-1].getTokenId() == Scanner.TokenIDEnd) {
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
                    assert Utils.invariant(firstToken.getTokenId() == Scanner.TokenIDDoubleQuotedList);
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
                    assert Utils.invariant(nameToken.getTokenId() == Scanner.TokenIDQuotedNameCT || nameToken.getTokenId() == Scanner.TokenIDQuotedName);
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
                        if (firstTermToken.getTokenId() == Scanner.TokenIDOpenList
                                && lastTermToken.getTokenId() == Scanner.TokenIDCloseList) {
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

/**
 * Utilities for portrayed SICStus terms.
 */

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
                                 == Scanner.TokenIDOpenCT);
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
            case Scanner.TokenIDWhitespace:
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
            case Scanner.TokenIDWhitespace:
            case Scanner.TokenIDBracketedComment:
            case Scanner.TokenIDSingleLineComment:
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
            case Scanner.TokenIDWhitespace:
            case Scanner.TokenIDBracketedComment:
            case Scanner.TokenIDSingleLineComment:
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
     * Finds or computes the EOL layout after the token. It then walks back over TokenIDWhitespace and
     * TokenIDBracketedComment tokens without a line break and gives the same array to the nearest earlier non-layout
     * token. The walk stops at a layout token with a line break, at a TokenIDSingleLineComment, or at index 0. Returns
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
                case Scanner.TokenIDWhitespace:
                    if (tmp.hasEOL()) {
                        assert Utils.invariant(tmp.isEOL());
                        break;
                    }
                    continue;
                case Scanner.TokenIDBracketedComment:
                    if (tmp.hasEOL()) {
                        break;
                    }
                    continue;
                case Scanner.TokenIDSingleLineComment:
                    assert Utils.unexpected();
                    break;
                default:
                    LayoutWrapper[] existingEOLLayout = eolLayouts.get(tmp);
                    // The first stored layout is kept; a later one is only expected to be equal.
                    if (existingEOLLayout == null) {
                        eolLayouts.put(tmp, eolWrappers);
                    } else {
                        assert Utils.invariant(token.getTokenId() == Scanner.TokenIDHTSep
                                               ||
                                               token.getTokenId() == Scanner.TokenIDComma);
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
     * a TokenIDWhitespace token with a line break, which is included. TokenIDBracketedComment with a line break, and any TokenIDSingleLineComment,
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
                case Scanner.TokenIDWhitespace:
                    n++;
                    if (layoutToken.hasEOL()) {
                        isEOLLayout = true;
                        assert Utils.invariant(layoutToken.isEOL());
                        break layoutScan;
                    }
                    break;

                case Scanner.TokenIDBracketedComment:
                    n++;
                    if (layoutToken.hasEOL()) {
                        isEOLLayout = true;
                    }
                    break;

                case Scanner.TokenIDSingleLineComment:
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

                    // Stops after the first wrapper with CR or LF in a TokenIDWhitespace token, so that
                    // token's flagged duplicate and any text after the break are left out.
                    if (tokens[i].getTokenId() == Scanner.TokenIDWhitespace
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
            if (token.getTokenId() == Scanner.TokenIDWhitespace) {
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

    public static Map<ITerm, PrePostOrderPrologTextTermVisitor.Parent> parentMap(ITerm clauseTerm,
            PrologLoadUnitModel model, IProgressMonitor monitor)
    {
        // Delegates with both boolean options false, the second being the arithmetic flag.
        return parentMap(clauseTerm, false, /*arithmetic?*/false, model, monitor);
    }



    public static void addTermArgumentWhitespacePortrayInfos(ITerm term,
           PortraySyntax syntax,
           PortrayInfos portrayInfos, 
           WhiteSpace operatorPreLayout,
           WhiteSpace operatorPostLayout,
           WhiteSpace ctPostCommaLayout,
           boolean preserveLeadingCTOpenEOL,
           boolean preserveInnerCTEOL)
    {
        boolean aggressiveReplace = true;
        // Operator terms only get the layout next to the operator replaced. Other classifications
        // are left unchanged.
        switch (classifyOperatorness(term, syntax.getOperators(), portrayInfos)) {
        case NONE:
            if (Term.isAtom(term, Name.EMPTY_CURLY)) {
                String newNameString = trimBracketedName(portrayInfos.getNameString(term), '{', '}');
                if (newNameString != null) {
                    portrayInfos.setNameString(term, newNameString);
                }
            } else if (Term.isAtom(term, Name.EMPTY_LIST)) {
                String newNameString = trimBracketedName(portrayInfos.getNameString(term), '[', ']');
                if (newNameString != null) {
                    portrayInfos.setNameString(term, newNameString);
                }
            } else if (portrayInfos.hasExplicitListBrackets(term)) {
                ITerm tail = term;
                // Walks the '.'/2 cells. The first element gets no leading space, later ones get
                // one, and none get trailing space. The final tail is not touched.
                for (int i = 0; Term.isCompound(tail, Name.FULL_STOP, 2); i++) {
                    ITerm element = tail.getArg(0);
                    // A bracketed element keeps its layout on the bracket pair, not on the term,
                    // so the keys must point there.
                    PortrayedBracketPair brackets = portrayInfos.getOuterBracketPair(element);
                    Object preKey;
                    Object postKey;
                    if (brackets != null) {
                        preKey = brackets.getPreBracket();
                        postKey = brackets.getPostBracket();
                    } else {
                        preKey = element;
                        postKey = element;
                    }
                    setWhitespaceBefore(preKey,
                            portrayInfos,
                            i==0 ? 0 : 1,
                            aggressiveReplace);
                setWhitespaceAfter(postKey,
                           portrayInfos,
                           0,
                           aggressiveReplace); 
                    tail = tail.getArg(1);
                }
            } else {

                // plain compound term: normalize the layout around each argument
                Utils.noop();
                for (int i=0; i<term.getArity(); i++) {
                    ITerm arg = term.getArg(i);
                    PortrayedBracketPair brackets = portrayInfos.getOuterBracketPair(arg);
                    Object preKey;
                    Object postKey;
                    if (brackets != null) {
                        preKey = brackets.getPreBracket();
                        postKey = brackets.getPostBracket();
                    } else {
                        preKey = arg;
                        postKey = arg;
                    }
                    // Only the space count of ctPostCommaLayout is used, so a line end in it would
                    // be lost.
                    assert Utils.invariant(ctPostCommaLayout.isSpace() || ctPostCommaLayout.isEmpty());
                    // The first argument follows the opening parenthesis directly and uses the
                    // leading EOL option. Later arguments follow a comma and use the post-comma
                    // space count.
                    setWhitespaceBefore(preKey,
                                        portrayInfos,
                                        i==0 ? 0 : ctPostCommaLayout.getSpaceCount(),
                                        aggressiveReplace,
                                        i==0 ? preserveLeadingCTOpenEOL : preserveInnerCTEOL,
                                        preserveInnerCTEOL);
                    setWhitespaceAfter(postKey,
                                       portrayInfos,
                                       0,
                                       aggressiveReplace);
                }
                
            }
            break;
        case INFIX:
            // The space before an infix operator is the post layout of the left argument, and the
            // space after it is the pre layout of the right argument.
            replaceOperatorPreLayout(term.getArg(0), operatorPreLayout, portrayInfos, syntax);
            replaceOperatorPostLayout(term.getArg(1), operatorPostLayout, portrayInfos, syntax);
            break;
        case PREFIX:
            replaceOperatorPostLayout(term.getArg(0), operatorPostLayout, portrayInfos, syntax);
            break;
        case POSTFIX:
            replaceOperatorPreLayout(term.getArg(0), operatorPreLayout, portrayInfos, syntax);
            break;
        default:
            break;
        }
    }
    /** This method is used to remove superfluous whitespace within braces or brackets of built-in syntax.
     * 
     * Examples:
     * 
     *      [ ] -> []
     *      [     ] -> []
     *      [     \n] -> []
     *      { } -> {}
     *      {     } -> {}
     *      {     \n} -> {}
     *      
     * @return null iff no change needed to be done
     */
    private static String trimBracketedName(String explicitName, char openingBracket, char closingBracket) {
        if (explicitName != null)  {
            int length = explicitName.length();
            // The name normally starts and ends with the given brackets. The empty list may also
            // be written as "\"\"", which has length 2 and so is never changed.
            assert Utils.expect(explicitName.indexOf(openingBracket) == 0
                  && explicitName.lastIndexOf(closingBracket) == length - 1
                 || "\"\"".equals(explicitName) && openingBracket == '[' && closingBracket == ']');
            if (length > 2) { // length is at least 2:    from which length of >2 is needed for any superfluous whitespace
                int i = 1;
                while (i < length - 1) {
                    int codePoint = explicitName.codePointAt(i);
                    // Advances by whole code points, so a surrogate pair is read as one character.
                    i+=Character.charCount(codePoint);
                    if (codePoint != (int) ' ' && codePoint != (int) '\t') {
                        break;
                    }
                    assert Utils.noop();
                }
                if (i == length - 1) {
                    // Only the two bracket characters are kept, e.g. "{   }" (length 5) becomes
                    // "{}".
                    return String.valueOf(new char[]{explicitName.charAt(0), explicitName.charAt(explicitName.length()-1)});
                } else {
                    // do not change anything, there is a non-whitespace character
                    return null;
                }
            } else {
                return null; //nothing changed
            }
        } else {
            return null; //nothing changed
        }
    }


    /**
     * Sets the layout between a prefix or infix operator and the argument after it. That layout is
     * stored as the pre layout of the argument, or of its opening bracket if it has one.
     */
    protected static void replaceOperatorPostLayout(
            ITerm postOperatorArg,
            WhiteSpace operatorPostLayout,
            PortrayInfos portrayInfos, 
            PortraySyntax syntax)
    {
        // KEEP leaves the existing layout alone.
        if (operatorPostLayout.isKeep()) {
            assert Utils.tellme();
        } else {
            PortrayedBracketPair brackets = portrayInfos.getOuterBracketPair(postOperatorArg);
            Object key;
            if (brackets != null) {
                key = brackets.getPreBracket();
            } else {
                key = postOperatorArg;
            }
            // Trailing indentation after a line end is dropped first. The equivalence check and
            // the prefix tests below then see the trimmed layout, which is why it is read again.
            portrayInfos.replacePreLayout(key, 
                                          trimSpaceAfterEOL(getPreLayout(portrayInfos, key)));
            LayoutWrapper[] oldLayout = getPreLayout(portrayInfos, key);
            
            boolean wrapperIsPlainSpace = false;
            LayoutWrapper[] wrapper;
            switch (operatorPostLayout.getKind()) {
            case SPACES:
                wrapper = new LayoutWrapper[]{new LayoutWrapper(operatorPostLayout.getString(syntax))};
                // Only these kinds count as plain space for the bracketed-comment case below.
                wrapperIsPlainSpace = true;
                break;
            case EMPTY:
                wrapper = EMPTY_LAYOUT_WRAPPER_ARRAY;
                break;
            case EOL:
                wrapper = new LayoutWrapper[]{new LayoutWrapper(operatorPostLayout.getString(syntax), /*hasEOL*/true)};
                break;
            case DEFAULT:
                wrapper = new LayoutWrapper[]{new LayoutWrapper(" ")};
                wrapperIsPlainSpace = true;
                break;
            case KEEP:
                wrapper = oldLayout;
                break;
            default:
                assert Utils.invariant(false);
                wrapper = oldLayout;
                break;
            }
            // An equivalent layout is not rewritten. An empty old layout simply takes the wrapper.
            if (PortrayInfos.isEquivalent(oldLayout, wrapper)) {
                assert Utils.happens();
                } else if (oldLayout.length == 0) {
                assert Utils.invariant(wrapper.length > 0);
                portrayInfos.replacePreLayout(key, wrapper);
            } else {
                assert Utils.invariant(oldLayout.length >= 1);
                LayoutWrapper prefix = oldLayout[0];
                boolean prefixIsPlainSpace = prefix.isWhiteSpace() && !prefix.hasLineEnd();
                boolean oldLayoutHasEOL = false;
                for (LayoutWrapper e : oldLayout) {
                    if (e.isWhiteSpace() && e.hasLineEnd()) {
                        oldLayoutHasEOL = true;
                        break;
                    }
                }
                assert Utils.happens(prefixIsPlainSpace && !oldLayoutHasEOL);
                if (prefixIsPlainSpace && !oldLayoutHasEOL) {
                    // replace the leading space, keep the rest of the old layout
                    LayoutWrapper[] newWrapper = new LayoutWrapper[
                              wrapper.length
                            + (oldLayout.length-1)];
                    System.arraycopy(wrapper, 0, newWrapper, 0, wrapper.length);
                    System.arraycopy(oldLayout, 1, newWrapper, wrapper.length, (oldLayout.length-1));
                    portrayInfos.replacePreLayout(key, newWrapper);
                } else if (wrapperIsPlainSpace && prefix.isBracketedComment()) {
                    LayoutWrapper[] newWrapper = new LayoutWrapper[
                              wrapper.length
                            + oldLayout.length];
                    System.arraycopy(wrapper, 0, newWrapper, 0, wrapper.length);
                    System.arraycopy(oldLayout, 0, newWrapper, wrapper.length, oldLayout.length);
                    portrayInfos.replacePreLayout(key, newWrapper );
                }
            }
            assert Utils.noop();

        } 
    }

    /**
     * Sets the layout between an argument and the infix or postfix operator after it. That layout
     * is stored as the post layout of the argument, or of its closing bracket if it has one.
     */
    protected static void replaceOperatorPreLayout(
            ITerm preOperatorArg,
            WhiteSpace operatorPreLayout,
            PortrayInfos portrayInfos, 
            PortraySyntax syntax)
    {
        if (operatorPreLayout.isKeep()) {
            assert Utils.tellme();
        } else {
            PortrayedBracketPair brackets = portrayInfos.getOuterBracketPair(preOperatorArg);
            Object key;
            if (brackets != null) {
                key = brackets.getPostBracket();
            } else {
                key = preOperatorArg;
            }
            portrayInfos.replacePostLayout(key, trimSpaceAfterEOL(getPostLayout(portrayInfos, key)));
            LayoutWrapper[] oldLayout = getPostLayout(portrayInfos, key);
            LayoutWrapper[] wrapper;
            switch (operatorPreLayout.getKind()) {
            case SPACES:
                wrapper = new LayoutWrapper[]{new LayoutWrapper(operatorPreLayout.getString(syntax), operatorPreLayout.isEOL())};
                break;
            case EMPTY:
                wrapper = EMPTY_LAYOUT_WRAPPER_ARRAY;
                break;
            case EOL:
                wrapper = new LayoutWrapper[]{new LayoutWrapper(operatorPreLayout.getString(syntax), operatorPreLayout.isEOL())};
                break;
            case DEFAULT:
                wrapper = new LayoutWrapper[]{new LayoutWrapper(" ")};
                break;
            // Unknown kinds fall through to KEEP after the assertion, so their old layout is
            // retained.
            default:
                assert Utils.invariant(false);
                // fall through
            case KEEP:
                assert Utils.noop();
                wrapper = oldLayout;
                break;
            }
            if (PortrayInfos.isEquivalent(oldLayout, wrapper)) {
                assert Utils.happens();
                } else if (oldLayout.length == 0) {
                assert Utils.invariant(wrapper.length > 0);
                portrayInfos.replacePostLayout(key, wrapper);
            } else {
                assert Utils.invariant(oldLayout.length >= 1);
                LayoutWrapper suffix = oldLayout[oldLayout.length-1];
                if (suffix.isWhiteSpace() && !suffix.hasLineEnd()) { //Nice, we can keep the inner comment
                    LayoutWrapper[] newWrapper = new LayoutWrapper[
                                  wrapper.length
                                + (oldLayout.length-1)];
                    System.arraycopy(oldLayout, 0, newWrapper, 0, (oldLayout.length-1));
                    System.arraycopy(wrapper, 0, newWrapper, (oldLayout.length-1), wrapper.length);
                    portrayInfos.replacePostLayout(key, newWrapper);
                } else {
                    assert Utils.happens();
                }
            }
            assert Utils.noop();
        } 
    }

    /**
     * Removes a final plain-space element only when it comes right after a line end, e.g. ["\n", "
     * "] becomes ["\n"]. Otherwise the same array is returned.
     */
    protected static LayoutWrapper[] trimSpaceAfterEOL(LayoutWrapper[] layout) {
        LayoutWrapper[] tmp;
        if (layout.length >= 2) {
            LayoutWrapper l2 = layout[layout.length-2];
            LayoutWrapper l1 = layout[layout.length-1];
            if (l2.isWhiteSpace() && l2.hasLineEnd() && l1.isWhiteSpace() && !l1.hasLineEnd()) {
                tmp = Arrays.copyOfRange(layout, 0, layout.length-1);
            } else {
                tmp = layout;
            }
        } else {
            tmp = layout;
        }
        return tmp;
    }


    protected static void setWhitespaceBefore(Object key,
            PortrayInfos portrayInfos,
            int nSpaces, boolean aggressiveReplace)
    {
        boolean preserveLeadingEOL = true;
        boolean preserveInnerEOL = true;
        setWhitespaceBefore(key, portrayInfos, nSpaces, aggressiveReplace, preserveLeadingEOL, preserveInnerEOL);
    }

    /**
     * The layout is replaced only when it holds no comments or preserved line ends. Otherwise it
     * is left untouched, so the space count is not applied.
     */
    protected static void setWhitespaceBefore(Object key,
            PortrayInfos portrayInfos,
            int nSpaces, boolean aggressiveReplace,
            boolean preserveLeadingEOL, boolean preserveInnerEOL)
    {
        LayoutWrapper[] preLayout = getPreLayout(portrayInfos, key);
        //preserve comments and line ends
        LayoutWrapper[] precious = trimPrecious(preLayout, preserveLeadingEOL, preserveInnerEOL);
        if (precious.length == 0) {
            LayoutWrapper[] newLayout =
                    nSpaces > 0 ? new LayoutWrapper[]{new LayoutWrapper(spaces(nSpaces, 1))}
                                : PortrayInfos.EMPTY_LAYOUT_WRAPPERS_ARRAY;
            portrayInfos.replacePreLayout(key, newLayout);
        } else {
            assert Utils.todo("FIXME: Add space before/around/after precious?");
        }
    }

    /**
     * Keeps only the precious parts of the pre layout and drops all plain spaces.
     */
    protected static void trimWhitespaceBefore(Object key,
            PortrayInfos portrayInfos,
            boolean aggressiveReplace, boolean preserveLeadingEOL, boolean preserveInnerEOL)
    {
       LayoutWrapper[] preLayout = getPreLayout(portrayInfos, key);
       LayoutWrapper[] precious = trimPrecious(preLayout, preserveLeadingEOL, preserveInnerEOL);
       portrayInfos.replacePreLayout(key, precious);
    }

    /**
     * All line ends count as precious here, so any comment or line end leaves the post layout
     * unchanged.
     */
    protected static void setWhitespaceAfter(Object key,
                                              PortrayInfos portrayInfos,
                                              int nSpaces, boolean aggressiveReplace) {
        LayoutWrapper[] layout = getPostLayout(portrayInfos, key);
        LayoutWrapper[] precious = trimPrecious(layout);
        LayoutWrapper[] newLayout =
                nSpaces > 0 ? new LayoutWrapper[]{new LayoutWrapper( spaces(nSpaces, 1))}
                            : PortrayInfos.EMPTY_LAYOUT_WRAPPERS_ARRAY;
        if (precious.length == 0) {
            portrayInfos.replacePostLayout(key, newLayout);
        } else { assert Utils.todo("FIXME: Add space before/around/after precious?");}
    }

    protected static LayoutWrapper[] trimPrecious(LayoutWrapper[] layout) {
        return trimPrecious(layout, true, true);
    }

    /** Returns the layout elements that appear to be "precious" in that
     * they contain some human-written information (comments and preserved line ends). */
    private static LayoutWrapper[] trimPrecious(LayoutWrapper[] layout, boolean preserveLeadingEOL, boolean preserveInnerEOL) {
        ArrayList<LayoutWrapper> precious = null;
        wss: for (int i = 0; i < layout.length; i++) {
            LayoutWrapper w = layout[i];
            if (w.isComment()) {
                if (precious == null) {
                    precious = new ArrayList<>();
                }
                precious.add(w);
                // A % comment runs to the end of its line, so the line end that follows it is kept
                // with it whatever the preserve flags say; dropping it would pull the next token
                // into the comment.
                if (w.isSingleLineComment() && i < layout.length - 1) { //% comment
                    LayoutWrapper w1 = layout[i+1];
                    if (isLineEnd(w1)) {
                        assert Utils.invariant(w1.getString().length() > 0 && (w1.getString().length() == 1 && w1.getString().charAt(0) == '\n'
                                                || w1.getString().length() == 2 && w1.getString().charAt(0) == '\r' && w1.getString().charAt(1) == '\n'));
                        precious.add(w1);
                        i++;
                        continue wss;
                    } else {
                        // Even when the element after a % comment is not a line end, it is still
                        // kept and skipped.
                        assert Utils.unexpected();
                        precious.add(w1);
                        i++;
                        continue wss;
                    }
                    
                }
            } else {
                assert Utils.invariant(w.isWhiteSpace());
                // A line end is kept as the first precious element only when preserveLeadingEOL is
                // set, and later only when preserveInnerEOL is set and the last kept element is
                // not already a line end. Runs of blank lines therefore collapse to one.
                if (w.hasLineEnd()) {
                    assert Utils.invariant(isLineEnd(w));
                    if (precious == null) precious = new ArrayList<>();
                    if (precious.isEmpty()) {
                        if (preserveLeadingEOL) {
                            precious.add(w);
                        }
                    } else if (!preserveInnerEOL) {
                        assert Utils.noop();
                    } else {
                        if (precious.size() > 0 && isLineEnd(precious.get(precious.size() -1))) {
                            assert Utils.noop();
                        } else {
                            precious.add(w);
                        }
                    }
                    //skip any further whitespace
                    for (; i < layout.length - 1; i++) {
                        LayoutWrapper w1 = layout[i+1];
                        if (!w1.isWhiteSpace()) break;
                    }
                }
            }
        }
        if (precious == null || precious.isEmpty()) {
            return PortrayInfos.EMPTY_LAYOUT_WRAPPERS_ARRAY;
        }
        return precious.toArray(new LayoutWrapper[precious.size()]);
    }

    /**
     * A term without portray info yields NO_LAYOUT rather than null, so callers can read the
     * length directly.
     */
    public static LayoutWrapper[] getPreLayout(PortrayInfos portrayInfos, ITerm term) {
        PortrayInfo info = portrayInfos.getPortrayInfo(term);
        if (info != null)
            return info.getPreLayout();
        else
            return PortrayInfo.NO_LAYOUT;
    }

    private static LayoutWrapper[] getPreLayout(PortrayInfos portrayInfos, Object key) {
        PortrayInfo info = portrayInfos.getPortrayInfo(key);
        if (info != null)
            return info.getPreLayout();
        else
            return PortrayInfo.NO_LAYOUT;
    }

    private static LayoutWrapper[] getFunctorEOLLayout(PortrayInfos portrayInfos, ITerm term) {
        PortrayInfo info = portrayInfos.getPortrayInfo(term);
        if (info != null)
            return info.getFunctorEOLLayout();
        else
            return PortrayInfo.NO_LAYOUT;
    }

    private static LayoutWrapper[] getTermEOLLayout(PortrayInfos portrayInfos, ITerm term) {
        PortrayInfo info = portrayInfos.getPortrayInfo(term);
        if (info != null)
            return info.getTermEOLLayout();
        else
            return PortrayInfo.NO_LAYOUT;
    }
    private static LayoutWrapper[] getPostLayout(PortrayInfos portrayInfos, ITerm term) {
        return getPostLayout(portrayInfos, (Object)term);
    }

    private static LayoutWrapper[] getPostLayout(PortrayInfos portrayInfos, Object key) {
        PortrayInfo info = portrayInfos.getPortrayInfo(key);
        if (info != null)
            return info.getPostLayout();
        else
            return PortrayInfo.NO_LAYOUT;
    }

    /**
     * Climbs past entries whose parent term is this same term (by identity). Returns the first
     * ancestor with a different term, or null if the chain runs out.
     */
    public static PrePostOrderPrologTextTermVisitor.Parent trueParent(ITerm term, PrePostOrderPrologTextTermVisitor.Parent termParent) {
        PrePostOrderPrologTextTermVisitor.Parent p;
        p = termParent;
        while (p != null) {
            if (term != p.getParentTerm() ) break;
            p = p.getParent();
        }
        return p;
    }

	/**
	 * Computed once per class load. Every assertion check below is skipped entirely when
	 * assertions are disabled for this class.
	 */
	private static final boolean assertionsOff = ! PortrayedTermUtils.class.desiredAssertionStatus();
	
	/**
	 * Walks clauseTerm once and maps each recorded subterm to its parent. The LinkedHashMap keeps
	 * first-visit order. Terms reported with a null parent, such as the root, never get an entry.
	 */
	public static Map<ITerm, Parent>
	parentMap(ITerm clauseTerm,
			  boolean includeVariables,
			  boolean includeArithmetics,
			  PrologLoadUnitModel model,
			  IProgressMonitor monitor)
	{
		SubMonitor sm = SubMonitor.convert(monitor, 1);
		
		final Map<ITerm, Parent> parentMap = new LinkedHashMap<>();

		@SuppressWarnings("serial")
		Recorder recorder = new Recorder(null, null, null, null) {
			
			private void recordParent(ITerm term, Parent parent) {
				if (parent != null) {
					// A later report of the same term replaces its parent but keeps the term's
					// original position in the map.
					final Parent old = parentMap.put(term, parent);
					Parent trueParent;
					if (!assertionsOff
						&& (! Utils.ignore(trueParent = PortrayedTermUtils.trueParent(term, parent))
							|| ! Utils.ignore(trueParent))) {
						throw new AssertionError();
					}
					
					if (!assertionsOff && ! Utils.happens(old != null)) {
						throw new AssertionError();
					}
				}
			}
			
			@Override
			public void recordCallee(IQualifiedFunctorReference predRef,
									 ITerm goal,
									 Parent parent,
									 IPrologLoadUnitHandle puClient)
			{
				recordParent(goal, parent);
			}
			
			@Override
			public boolean isRecordingCallees() {
				return true;
			}
			
			@Override
			public void recordOther(IPrologElement element,
									ITerm other,
									Parent parent,
									IPrologLoadUnitHandle puClient)
			{
				// Arithmetic operands enter the map only with includeArithmetics, and variables
				// only with includeVariables. Directive and indexical references are never
				// recorded. Iterators, external symbols and any other element kind are always
				// recorded.
				if (element instanceof IArithmeticOperationReference) {
					if (!assertionsOff && ! Utils.expect(parent != null)) {
						throw new AssertionError();
					}
					if (includeArithmetics) {
						recordParent(other, parent);
					}
					if (!assertionsOff && ! Utils.noop()) {
						throw new AssertionError();
					}
				} else if (element == DirectiveReference.IS_2_DIRECTIVE_REFERENCE) {
					if (!assertionsOff && ! Utils.noop()) {
						throw new AssertionError();
					}
				} else if (element == DirectiveReference.IF_1_DIRECTIVE_REFERENCE) {
					if (!assertionsOff && ! Utils.noop()) {
						throw new AssertionError();
					}
				} else if (element == DirectiveReference.ELIF_1_DIRECTIVE_REFERENCE) {
					if (!assertionsOff && ! Utils.noop()) {
						throw new AssertionError();
					}
				} else if (element == DirectiveReference.ELSE_0_DIRECTIVE_REFERENCE) {
					if (!assertionsOff && ! Utils.noop()) {
						throw new AssertionError();
					}
				} else if (element == DirectiveReference.ENDIF_0_DIRECTIVE_REFERENCE) {
					if (!assertionsOff && ! Utils.noop()) {
						throw new AssertionError();
					}
				} else if (element instanceof IIndexicalReference) {
					if (!assertionsOff && ! Utils.noop()) {
						throw new AssertionError();
					}
				} else if (element instanceof IIteratorReference) {
					recordParent(other, parent);
				} else if (element instanceof IExternalSymbolReference) {
					recordParent(other, parent);
				} else if (element instanceof IVariableReference) {
					if (includeVariables) {
						recordParent(other, parent);
					}
				} else {
					if (!assertionsOff && ! Utils.unexpected()) {
						throw new AssertionError();
					}
					recordParent(other, parent);
				}
			}
			
			@Override
			public boolean isRecordingOthers() {
				return true;
			}
			
			@Override
			public void recordDCGTerminals(ITerm term, Parent parent) {
				recordParent(term, parent);
			}
			
			@Override
			public void recordReference(IQualifiedFunctorReference ref, ITerm term, Parent parent, IPrologLoadUnitHandle puClient) {
				recordParent(term, parent);
			}
			
			@Override
			public void recordModule(IName moduleArgName, ITerm term, Parent parent, IPrologLoadUnitHandle puClient) {
				recordParent(term, parent);
			}
			
			@Override
			public boolean isRecordingModules() {
				return true;
			}

			@Override
			public boolean isRecordingForeignSymbols() {
				return true;
			}
			
			@Override
			public void recordForeignSymbol(IQualifiedFunctorReference symbolRef,
					ITerm symbolTerm,
					Parent parent,
					IPrologLoadUnitHandle puClient)
			{
				// Goes to the Recorder's own handling, not recordParent, so this override adds no
				// foreign symbol entry to parentMap.
				super.recordForeignSymbol(symbolRef, symbolTerm, parent, puClient);
			}
			
			@Override
			public void recordClause(ITerm term, Parent parent) {
				recordParent(term, parent);
			}
			
			@Override
			public void recordDirective(ITerm term, Parent parent) {
				recordParent(term, parent);
			}
			
			@Override
			public void recordConditional(ITerm term, Parent parent) {
				recordParent(term, parent);
			}
			
			@Override
			public void recordTextColon(ITerm term, Parent parent) {
				recordParent(term, parent);
			}
		};
		EnumSet<PrologModelTextElement.CalleesOption> options = EnumSet.of(PrologModelTextElement.CalleesOption.VISIT_CONTROL, PrologModelTextElement.CalleesOption.NO_REWRITES);
		// Resolves against the model's default module context.
		PrologModelTextElement.getGenericElementCallees(null, clauseTerm, model, model.getDefaultModuleContext(), recorder, sm.newChild(1), options);

		return parentMap;
	}
	
	public static String
	portrayElement(ITerm term,
				   PrologLoadUnitModel model,
				   PortrayInfos portrayInfos,
				   PortraySyntax portraySyntax,
				   boolean implicitEOL,
				   IProgressMonitor monitor)
		throws PrologModelException
	{
		// The whole term is written with writeq. A null limit region means no line is protected
		// from re-indentation.
		final String original = new Writer(portraySyntax, portrayInfos).writeq(term, true);
		IRegion originalLimitRegion = null;
		return portrayElement(original, originalLimitRegion, model, portraySyntax, implicitEOL, monitor);
	}
	
	/*
	 * PORTRAY AND INDENT
	 */
	private static LimitedString
	portrayAndIndentStep(LimitedString ls,
						 PortraySyntax portraySyntax,
						 boolean implicitEOL,
						 PrologLoadUnitModel model,
						 IProgressMonitor monitor)
	{
		SubMonitor sm = SubMonitor.convert(monitor, 2);

		final String tmp = ls.iString;
		
		// Portraying runs before indenting, so the layout is computed on the final portrayed text.
		final LimitedString ls1 = portrayElementFixpoint(ls, portraySyntax, model, sm.split(1));
		final LimitedString indented = indentLinesAndFormatLayout(ls1, portraySyntax, implicitEOL, model, sm.split(1));
		// When no indent could be computed, the portrayed text is kept as it is.
		final LimitedString ls2 = indented != null ? indented : ls1;
		// If the input had valid end-of-line handling, the portrayed and indented result must keep
		// it.
		if (!assertionsOff &&
			validateEOL(tmp, portraySyntax) &&
			! validateEOL(ls2.iString, portraySyntax))
		{
			throw new AssertionError();
		}

		return ls2;
	}
	
	private static LimitedString indentLinesAndFormatLayout
	(LimitedString ls,
	 PortraySyntax portraySyntax,
	 boolean implicitEOL,
	 PrologLoadUnitModel model,
	 IProgressMonitor monitor)
	{
		SubMonitor sm = SubMonitor.convert(monitor, 2);
		
		boolean useLargestGoalColumn = true;
		int commentGoalColumn = portraySyntax.getIndenter().getCommentColumn();

		return indentLinesDoIt20211202(ls, implicitEOL, useLargestGoalColumn, commentGoalColumn, /* indentOnly */false, portraySyntax, sm.split(1));
	}
	
	private static LimitedString
	portrayElementFixpoint(LimitedString ls,
			PortraySyntax portraySyntax,
			PrologLoadUnitModel model,
			IProgressMonitor monitor)
	{
		// Two steps are taken to reach a fixpoint. The assertion below checks that a third step
		// leaves the result equal.
		final int nIter = 2;
		SubMonitor sm = SubMonitor.convert(monitor, nIter);
		LimitedString lsIter = ls;
		for (int i = 0; i < nIter; i++) {
			sm.split(1);
			lsIter = portrayElementStep(lsIter, portraySyntax, model);
		}
		
		if (!assertionsOff &&
			! Utils.invariant(Objects.equals(lsIter, portrayElementStep(lsIter, portraySyntax, model))))
		{
			throw new AssertionError();
		}
		
		return lsIter;

	}
	
	/**
	 * True only for offsets covered by reg and strictly after its first offset, so reg.getOffset()
	 * itself is excluded. A null offset fails on unboxing.
	 */
	private static boolean inside (IRegion reg, Integer offset)
	{
		if (RegionUtils.covers(reg, offset) && reg.getOffset() < offset) return true;
		return false;
	}

	
	private static LimitedString indentLinesDoIt20211202 (LimitedString ls,
                                                          boolean implicitEOL,
                                                          boolean useLargestGoalColumn,
                                                          int commentGoalColumn,
                                                          boolean indentOnly,
                                                          PortraySyntax portraySyntax,
                                                          IProgressMonitor monitor) {
		try {
			final LimitedString after =
					indentAndFormatLayout20211202 (
												   ls,
												   implicitEOL,
												   useLargestGoalColumn,
												   commentGoalColumn,
												   indentOnly,
												   portraySyntax,
												   monitor);
			return after;
		} catch (BadLocationException e) {
			PluginLog.logError(e);
			if (!assertionsOff && ! Utils.invariant(false)) {
				throw new AssertionError();
			}
			return ls;
		}
	}

	/*
	 * Adds to protectedLines the lines that lie outside limitRegion, i.e. lines
	 * before it, after it, or whose non-blank text starts after its end.
	 */
	private static Set<Integer>
	protectedLines(String text,
				   IRegion limitRegion,
				   ILineTracker lineTracker,
				   Set<Integer> protectedLines)
		throws BadLocationException
	{
		// With a null limitRegion, the set is returned unchanged, so every line may be
		// re-indented. The same set instance is always returned.
		if (limitRegion != null) {
			final int numberOfLines = lineTracker.getNumberOfLines();
			for (int line = 0; line < numberOfLines; line++) {
				final IRegion info = lineTracker.getLineInformation(line);
				// A line starting before the region is protected even if it reaches into it.
				if (info.getOffset() < limitRegion.getOffset()) {
					protectedLines.add(line);
				} else if (RegionUtils.exclusiveEnd(info) <= RegionUtils.exclusiveEnd(limitRegion)) {
					if (!assertionsOff && ! Utils.invariant(limitRegion.getOffset() <= info.getOffset()
							&& RegionUtils.exclusiveEnd(info) <= RegionUtils.exclusiveEnd(limitRegion))) {
						throw new AssertionError();
					}
				} else if (RegionUtils.exclusiveEnd(limitRegion) < info.getOffset()) {
					protectedLines.add(line);
				} else {
					if (!assertionsOff && ! Utils.invariant(limitRegion.getOffset() <= info.getOffset()
							&& info.getOffset() <= RegionUtils.exclusiveEnd(limitRegion))) {
						throw new AssertionError();
					}
					// A line that starts inside the region but runs past its end is protected only
					// when its first non-blank character lies beyond the exclusive end. For region
					// [10,20): a line at 18 with two leading blanks reaches 20 <= 20 and is
					// editable, while three blanks reach 21 and it is protected.
					if (info.getOffset() + leadingWhiteSpaceCount(text, info) <= RegionUtils.exclusiveEnd(limitRegion)) {
						if (!assertionsOff && ! Utils.noop()) {
							throw new AssertionError();
						}
					} else {
						protectedLines.add(line);
					}
				}
			}
			return protectedLines;
		}
		return protectedLines;
	}

	private static Set<Integer>
	protectedLines(LimitedString ls,
				   ILineTracker lineTracker,
				   Set<Integer> protectedLines)
		throws BadLocationException
	{
		return protectedLines(ls.iString, ls.iLimitRegion, lineTracker, protectedLines);
	}

	/**
	 * Counts whitespace code points from the region start, stopping at the first non-whitespace or
	 * at the region end. An all-blank line yields its whole length.
	 */
	private static int leadingWhiteSpaceCount(String text, IRegion region) {
		int leadingWhiteSpaceCount = 0;
		int c;
		for (int i = region.getOffset(); i < RegionUtils.exclusiveEnd(region); i += Character.charCount(c)) {
			c = text.codePointAt(i);
			if (! Character.isWhitespace(c)) {
				break;
			}
			leadingWhiteSpaceCount++;
		}
		return leadingWhiteSpaceCount;
	}

	public static
	ILineTracker
	lineTracker(CharSequence text) {
		// Lines are split on the tracker's default delimiters: CR, LF and CRLF.
		DefaultLineTracker lineTracker = new DefaultLineTracker();
		lineTracker.set(text.toString());
		return lineTracker;
	}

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


	private static LimitedString indentAndFormatLayout20211202(LimitedString ls,
															   boolean implicitEOL,
															   boolean useLargestGoalColumn,
															   int commentGoalColumn,
															   boolean indentOnly,
															   PortraySyntax portraySyntax,
															   IProgressMonitor monitor)
		throws BadLocationException {
		// One unit goes to indent computation and one to the optional second pass.
		SubMonitor sm = SubMonitor.convert(monitor, 2);
		final String originalText = ls.iString;
		final IRegion limitRegion = ls.iLimitRegion;
		final ILineTracker lineTracker = lineTracker(originalText);
		final Set<Integer> protectedLines = protectedLines(ls, lineTracker, new LinkedHashSet<>());
		final List<Token> allTheTokens = new ArrayList<>();
		final Map<Integer,RelativeTokenIndent> lineIndentReference =
			computeIndent20211202(originalText, lineTracker,
								  portraySyntax,
								  allTheTokens, sm.split(1));
		// When no indent could be computed, the whole result is null.
		if (lineIndentReference==null) { return null; }
		final boolean indentBlankBodyLines = portraySyntax.indentBlankBodyLines();
		final int maximumNumberOfToplevelBlankLines = portraySyntax.maximumNumberOfToplevelBlankLines();
		final int maximumNumberOfBodyBlankLines = portraySyntax.maximumNumberOfBodyBlankLines();
		// The tokens must rebuild the original text exactly, so token offsets index both
		// originalText and limitRegion.
		assert invariant(Objects.equals(ls.iString, getFullText(allTheTokens.toArray(new Token[0]))));
		final List<BlankLineStretch> blankLineStretches = blankLineStretches(allTheTokens, limitRegion, implicitEOL);
		StringBuilder sb = new StringBuilder();
		final PrologIndenter indenter = portraySyntax.getIndenter();
		final int topLevelCommentIndent = indenter.getToplevelCommentIndent();
		boolean useGoalColumnAlsoAtTopLevel = false;
		assert invariant(true);
		final boolean useGoalColumnOnlyAfterCode =
			indenter.getUseGoalColumnOnlyAfterCode();
		boolean useGoalColumn = false;
		int goalColumn = commentGoalColumn;
		int smallestGoalColumnUsed = Integer.MAX_VALUE;
		int largestGoalColumnUsed = Integer.MIN_VALUE;
		boolean seenNonLayout = false;
		int lastBOLIndex = 0;
		int currentVisibleIndent = 0;
		int currentVisibleIndentOffset = 0;
		int currentLine = 0;
		boolean atBOL = true;
		boolean inIndentPrefix = true;
		boolean skippingBlanks = false;
		Map<Token,Integer> tokenLine = new LinkedHashMap<>();
		Map<Token,Integer> tokenVisibleIndents = new LinkedHashMap<>();
		BlankLineStretch currentBlankLineStretch = null;
		int remainingBlankLinesToSkip = 0;
		DocState docState = new DocState(allTheTokens);
		tokenloop:
		for (int i = 0; true; i++) {
			if (!(i < allTheTokens.size())) { break; }
			final boolean atToplevel;
			atToplevel = !seenNonLayout;
			final int maximumNumberOfConsecutiveBlankLines;
			// Before the first non-layout token the top-level limit applies, and after it the body
			// limit.
			maximumNumberOfConsecutiveBlankLines = atToplevel ? maximumNumberOfToplevelBlankLines : maximumNumberOfBodyBlankLines;
			assert invariant(useGoalColumn ? i>0 : true);
			boolean nextAtBol = false;
			Token t = allTheTokens.get(i);
			int tokenVisibleIndentExpected = -1;
			BlankLine currentBlankLine = null;
			if (atBOL) {
				assert invariant(currentVisibleIndent==0);
				assert invariant(!skippingBlanks);
				assert invariant(inIndentPrefix);

				if (currentBlankLineStretch!=null) {
					BlankLineStretch s = currentBlankLineStretch;
					// An index equal to first+count still counts as inside, so the stretch and its
					// remaining budget last through the token right after it.
					if ((s.iFirstTokenIndex>i)
						||(i>(s.iFirstTokenIndex+s.iTokenCount))) {
						currentBlankLineStretch = null;
						remainingBlankLinesToSkip = 0;
					}
				}
				for (BlankLineStretch s : blankLineStretches) {
					if ((s.iFirstTokenIndex>i)
						||(i>(s.iFirstTokenIndex+s.iTokenCount))) { continue; }
					if (s!=currentBlankLineStretch) {
						// entering blank line region
						currentBlankLineStretch = s;
						// The budget is set only when entering a new stretch, so it carries across
						// the lines of that stretch. Example: 5 blank lines with a maximum of 2
						// gives 3 lines to drop. Zero or negative drops nothing.
						remainingBlankLinesToSkip
							= currentBlankLineStretch.iBlankLines.size()
							- maximumNumberOfConsecutiveBlankLines
							;
					}
					break;
				}
				if (currentBlankLineStretch!=null) {
					for (BlankLine bl : currentBlankLineStretch.iBlankLines) {
						if ((bl.iIndex>i)
							||(i>=(bl.iIndex+bl.iLength))) { continue; }
						if (bl.iIndex==i) { currentBlankLine = bl; }
						else {
							assert unexpected();
						}
						break;
					}
					// Only unprotected blank lines are dropped, and only while budget remains. A
					// dropped line still advances currentLine, but its tokens are neither output
					// nor given a recorded indent.
					if (remainingBlankLinesToSkip>0
						&& currentBlankLine!=null
						&& !currentBlankLine.iProtected) {
						// skip
						if (!protectedLines.contains(currentLine)) {
							remainingBlankLinesToSkip--;
							// the loop increment then moves to the token after the blank line
							i = i+currentBlankLine.iLength-1;
							currentLine = currentLine+1;
							// goto next token
							continue tokenloop;
						} else {
							assert unexpected();
						}
					}
				}

				// start indent prefix
				if (protectedLines.contains(currentLine)) {
					assert noop();
				} else {
					int indent = -1;
					if (currentBlankLine!=null && !indentBlankBodyLines) {
						indent = 0;
					} else {
						RelativeTokenIndent indentDescription = lineIndentReference.get(currentLine);
						assert happens(indentDescription==null);
						if (indentDescription!=null) {
							if (indentDescription.isRelative()) {
								Token referenceToken = indentDescription.getReference();
								int delta = indentDescription.getDelta();
								// A relative indent needs the column already recorded for its
								// reference token earlier in this pass. Example: reference at
								// column 4 with delta 2 gives indent 6. If nothing was recorded,
								// indent stays -1 and the line keeps its original leading
								// whitespace.
								Integer referenceTokenIndent = tokenVisibleIndents.get(referenceToken);
								assert expect(referenceTokenIndent!=null);
								if (referenceTokenIndent!=null) { indent = referenceTokenIndent+delta; }
							} else {
								indent = indentDescription.getAbsolute();
							}
						}
					}
					if (indent>=0) {
						String indentString = indenter.indentString(indent);
						sb.append(indentString);
						// The generated prefix replaces the original leading blanks, so the
						// following non-EOL whitespace tokens are dropped until some other token
						// is output.
						skippingBlanks = true;
						currentVisibleIndent = indent;
					}
				}
				// END indent prefix
				// record initial offset to check exactly one (re)definition of currentVisibleColumn during token
				currentVisibleIndentOffset = sb.length();
			} // if (atBOL)
			boolean skip = false;
			if (t.isWhitespace()) {
				if (t.hasEOL()) {
					nextAtBol = true;
				} else {
					skip = skippingBlanks;
				}
			}
			if (skip) {
				assert noop();
			} else {
				skippingBlanks = false;
				if ((sb.length()!=currentVisibleIndentOffset)) {
					// sb has been affected, recompute indentColumn
					currentVisibleIndent = indenter.visualColumn(sb, lastBOLIndex, sb.length());
					currentVisibleIndentOffset = sb.length();
				}
				String tokenText = t.getFullText();
				if (t.isLayout()) {

					if (t.isWhitespace() && !t.hasEOL()) {

						boolean effectivelyAtEOL = false;
						boolean afterEnd;
						int followedByCommentAt;
						// A whitespace token directly before an EOL token is trailing whitespace.
						// One directly before a comment is the comment's lead-in. Only the next
						// token is inspected, since adjacent whitespace tokens are not expected.
						if (i+1<allTheTokens.size()) {
							afterEnd = false;
							int followedByCommentAtTmp = -1;
							for (int j = (i+1); j<allTheTokens.size(); j++) {
								Token q = allTheTokens.get(j);
								if (q.isEOL()) { effectivelyAtEOL = true; break; }
								if (q.isWhitespace()) { assert unexpected(); }
								else {
									if (q.isComment()) { followedByCommentAtTmp = j; }
									break;
								}
							}
							followedByCommentAt = followedByCommentAtTmp;
						} else {
							effectivelyAtEOL = implicitEOL;
							afterEnd = true;
							followedByCommentAt = -1;
						}

						if (afterEnd) {
							assert invariant(followedByCommentAt<0);
							if (indentOnly && !inIndentPrefix) {
								assert noop();
							} else if ((limitRegion!=null) && !RegionUtils.covers(limitRegion, t)) {
								// remove space before limit start
								IRegion limitIntersection = RegionUtils.intersection(limitRegion, t);
								// ^^ null or overlapping
								if (limitIntersection!=null) {
									// Keep only the parts outside the limit. Example: token at
									// offset 10 of length 6, intersection at 12 of length 2, keeps
									// characters 0-2 and 4-6, which is 4 of them.
									tokenText = new StringBuilder(tokenText.substring(0, limitIntersection.getOffset()-t.getOffset())).append(tokenText.substring(RegionUtils.exclusiveEnd(limitIntersection)-t.getOffset(), t.getExclusiveEnd()-t.getOffset())).toString();
									assert invariant(!tokenText.isEmpty());
								}
							} else if (effectivelyAtEOL) {
								tokenText = "";
							} else {
								// ELEMENT ONLY
								boolean EOL_AFTER_ELEMENT = true;
								if (EOL_AFTER_ELEMENT && !indentOnly) {
									tokenText = portraySyntax.getLineDelimiter();
								} else {
									tokenText = " ";
								}
							}
						} else { // not afterEnd
							if (effectivelyAtEOL) {
								assert invariant(followedByCommentAt<0);
								if (indentOnly && !inIndentPrefix) {
									assert noop();
								} else if ((limitRegion!=null) && !RegionUtils.covers(limitRegion, t)) {
									IRegion limitIntersection = RegionUtils.intersection(limitRegion, t);
									if (limitIntersection!=null) {
										tokenText = new StringBuilder(tokenText.substring(0, limitIntersection.getOffset()-t.getOffset())).append(tokenText.substring(RegionUtils.exclusiveEnd(limitIntersection)-t.getOffset(), t.getExclusiveEnd()-t.getOffset())).toString();
									}
								} else {
									tokenText = "";
								}
							} else if (followedByCommentAt>=0) {
								// reindent
								if (indentOnly && !inIndentPrefix) {
									assert noop();
								} else {
									Token comment = allTheTokens.get(followedByCommentAt);
									assert invariant(comment.isComment());
									assert invariant(followedByCommentAt==i+1);
									// With useGoalColumnOnlyAfterCode, a comment alone on its line
									// is not moved to the goal column. Embedded comments are never
									// moved.
									boolean alignThisCommentWithGoalColumn =
										(useGoalColumn
										 &&!( useGoalColumnOnlyAfterCode
											  && inIndentPrefix )
										 && !isEmbeddedComment(followedByCommentAt, allTheTokens)
										 );
									// Top-level alignment applies only before the first non-layout
									// token and only with nothing but whitespace before the
									// comment on its line.
									boolean alignThisCommentAsToplevel = (atToplevel && inIndentPrefix);
									if (alignThisCommentWithGoalColumn || alignThisCommentAsToplevel) {
										int desiredColumn = (alignThisCommentWithGoalColumn ? goalColumn : topLevelCommentIndent);
										IRegion limitIntersection = limitIntersection(t, limitRegion);
										assert invariant(sb.length()==currentVisibleIndentOffset);
										if (limitIntersection.getLength()>0)
										{
											// TODO harmonize string and sequence methods of protected line processing
											// TODO applies also/mostly to multiline comments
											String protectedPrefix = tokenText.substring(0, limitIntersection.getOffset()-t.getOffset());
											String unprotectedMiddle = tokenText.substring(protectedPrefix.length(), RegionUtils.exclusiveEnd(limitIntersection)-t.getOffset());
											String protectedSuffix = tokenText.substring(RegionUtils.exclusiveEnd(limitIntersection)-t.getOffset(), t.getExclusiveEnd()-t.getOffset());
											assert invariant(tokenText.equals(new StringBuilder(protectedPrefix).append(unprotectedMiddle).append(protectedSuffix).toString()));
											sb.append(protectedPrefix);
											tokenText = new StringBuilder(unprotectedMiddle).append(protectedSuffix).toString();
											int unprotectedLengthToUse = 0;
											int unprotectedLengthOld = unprotectedMiddle.length();

											// copy protected suffix to end

											int oldLength = sb.length();
											sb.append(protectedSuffix);
											// The middle whitespace can only shrink here, never
											// grow. Its characters go back one at a time, in front
											// of the protected suffix, until the line reaches
											// desiredColumn. Example: prefix ends at column 30,
											// desired 40, empty suffix, 20 spaces in the middle:
											// 10 are kept.
											while (unprotectedLengthToUse<unprotectedLengthOld) {
												if (!(indenter.visualColumn(sb, lastBOLIndex, sb.length()) < desiredColumn)) {
													break;
												}
												int cp = unprotectedMiddle.codePointAt(unprotectedLengthToUse);
												int charCount = Character.charCount(cp);
												if (charCount==1) {
													sb.insert(oldLength+unprotectedLengthToUse, (char)cp);
												} else {
													assert unexpected();
													sb.insert(oldLength+unprotectedLengthToUse, Character.highSurrogate(cp));
													sb.insert(oldLength+unprotectedLengthToUse+1, Character.lowSurrogate(cp));
												}
												unprotectedLengthToUse += charCount;
											}
											// A single tab can jump past desiredColumn. When
											// nothing follows it, that last tab is dropped, so the
											// comment may land short of the goal column instead of
											// beyond it.
											if ((unprotectedLengthToUse > 0)
												&& (protectedSuffix.length()==0)
												&&(indenter.visualColumn(sb, lastBOLIndex, sb.length())
												   > desiredColumn)) {
												assert invariant(unprotectedMiddle.codePointBefore(unprotectedLengthToUse)==(int)'\t');
												unprotectedLengthToUse -= Character.charCount(unprotectedMiddle.codePointBefore(unprotectedLengthToUse));
											} else {
												assert expect((indenter.visualColumn(sb, lastBOLIndex, sb.length())
															   <=
															   desiredColumn
															   )
															  ||
															  (unprotectedLengthToUse == 0));
											}
											tokenText = new StringBuilder(unprotectedMiddle.substring(0, unprotectedLengthToUse)).append(protectedSuffix).toString();
											// Cut sb back to where it was before the suffix. The
											// kept middle plus the suffix become tokenText and are
											// appended with the normal token output.
											sb.setLength(oldLength);
											{ // ensure:

												if (!((sb.length()==currentVisibleIndentOffset))) {
													// sb has been affected, recompute indentColumn
													currentVisibleIndent = indenter.visualColumn(sb, lastBOLIndex, sb.length());
													currentVisibleIndentOffset = sb.length();
												}
											}
											assert noop();
										} else {
											assert noop();
										}
										assert noop();
									} // END if alignThisCommentWithGoalColumn || alignThisCommentAsToplevel
								}
							}
						} // (!afterEnd) if (afterEnd) {...} else {
					} else if (t.isComment()) {
						boolean alignThisCommentWithGoalColumn =
							(useGoalColumn
							 &&!( useGoalColumnOnlyAfterCode
								  && inIndentPrefix )
							 && !isEmbeddedComment(i, allTheTokens)
							 );
						boolean alignThisCommentAsToplevel = (atToplevel && inIndentPrefix);
						boolean alignWithThisComment = alignThisCommentWithGoalColumn;
						// After a bracketed comment aligned to the goal column, goal-column use is
						// off until the next line break resets it.
						if (alignThisCommentWithGoalColumn && t.isBracketedComment()) {
							useGoalColumn = false;
						}
						if (indentOnly && !inIndentPrefix) {
							assert noop();
						} else {
							// Separate a comment from directly preceding non-whitespace by one
							// space, only when the comment starts in the limit. One space is one
							// column, so both counters advance by one.
							if (sb.length()>0) {
								int cp = sb.codePointBefore(sb.length());
								if ((!Character.isWhitespace(cp))
									&&(limitRegion==null || RegionUtils.touches(limitRegion, t.getOffset()))) {
									sb.append(' ');
									currentVisibleIndent++;
									currentVisibleIndentOffset++;
								}
							}
						}
						assert noop();
						// Actually move this comment with whitespace to the appropriate visible column:
						if (alignThisCommentWithGoalColumn || alignThisCommentAsToplevel) {
							int desiredColumn = (alignThisCommentWithGoalColumn ? goalColumn : topLevelCommentIndent);
							assert invariant(sb.length()==currentVisibleIndentOffset);
							if (indentOnly && !inIndentPrefix) {
								assert noop();
							} else {
								// Padding only moves a comment right. One already past
								// desiredColumn stays where it is.
								if ((limitRegion==null|| RegionUtils.touches(limitRegion, t.getOffset()))
									&& (currentVisibleIndent<desiredColumn)) {
									String indentString = indenter.indentString(currentVisibleIndent, desiredColumn);
									sb.append(indentString);
									currentVisibleIndent = desiredColumn;
									currentVisibleIndentOffset += indentString.length();
								}
							}
							assert noop();
						}

						if (alignWithThisComment) {
							// record alignment
							assert invariant(sb.length()==currentVisibleIndentOffset);
							// Only comments aligned with the goal column feed these bounds. With
							// none, smallest stays at MAX_VALUE and no second pass runs.
							largestGoalColumnUsed = Math.max(largestGoalColumnUsed, currentVisibleIndent);
							smallestGoalColumnUsed = Math.min(largestGoalColumnUsed, smallestGoalColumnUsed);
							assert invariant(sb.length()==currentVisibleIndentOffset);
							// The goal column only grows. Example: goal 40 and a comment ending up
							// at 46 pads later aligned comments to 46.
							if (currentVisibleIndent>goalColumn) {
								goalColumn = currentVisibleIndent;
							}
						}
						if (t.isSingleLineComment()) {
							if (indentOnly) {
								assert noop();
							} else {
								IRegion limitIntersection = limitIntersection(t, limitRegion);
								// Formatting happens only when the comment overlaps the limit.
								// Example: comment at 100 of length 20, intersection 105-115,
								// gives protected prefix 5 and suffix 5.
								if (limitIntersection.getLength()>0) {
									int protectedPrefixLength = limitIntersection.getOffset()-t.getOffset();
									int protectedSuffixLength = t.getExclusiveEnd()-RegionUtils.exclusiveEnd(limitIntersection);
									{
										assert invariant(Objects.equals(t.getFullText(), tokenText));
										tokenText = formatSingleLineComment(tokenText, protectedPrefixLength, protectedSuffixLength, docState.at(i));
									}
								}
							}
						} else if (t.isBracketedComment()) {
							IRegion limitIntersection = limitIntersection(t, limitRegion);
							assert invariant(sb.length()==currentVisibleIndentOffset);
							if (limitIntersection.getLength()>0) {
								int protectedPrefixLength = limitIntersection.getOffset()-t.getOffset();
								int protectedSuffixLenght = t.getExclusiveEnd()-RegionUtils.exclusiveEnd(limitIntersection);
								assert invariant(Objects.equals(t.getFullText(), tokenText));
								// The column must not change while the bracketed comment is
								// formatted. The invariant below checks this.
								tokenVisibleIndentExpected = currentVisibleIndent;
								tokenText = formatBracketedComment(tokenText, currentVisibleIndent, protectedPrefixLength, protectedSuffixLenght, indentOnly, portraySyntax).toString();
							}
							assert noop();
						}
					}
				}
				assert invariant(tokenVisibleIndentExpected>=0
								 ? ((tokenVisibleIndentExpected==currentVisibleIndent)
									&&(sb.length()==currentVisibleIndentOffset))
								 : true);
				{ // recompute as ultra-safe fallback
					if ((sb.length()!=currentVisibleIndentOffset)) {
						// sb has been affected, recompute indentColumn
						currentVisibleIndent = indenter.visualColumn(sb, lastBOLIndex, sb.length());
						currentVisibleIndentOffset = sb.length();
					}
				}
				assert invariant(currentVisibleIndent==indenter.visualColumn(sb, lastBOLIndex, sb.length()));
				// Each token is visited once. These maps give later lines their relative-indent
				// references.
				Object was = tokenVisibleIndents.put(t, currentVisibleIndent);
				assert invariant(was==null);
				was = tokenLine.put(t, currentLine);
				assert invariant(was==null);
				// Fast path: the column advances by the character count only for tokens without
				// line breaks or tabs, and only when sb is unchanged since the last measurement.
				// Example: "foo" at column 8 ends at 11. Otherwise the column is recomputed at the
				// next token.
				if ((tokenText.indexOf('\n')==-1)
					&&(tokenText.indexOf('\r')==-1)
					&&(tokenText.indexOf('\t')==-1)) {
					if (sb.length()==currentVisibleIndentOffset) {
						currentVisibleIndent += tokenText.length();
						currentVisibleIndentOffset += tokenText.length();
					}
				}
				sb.append(tokenText);
				if (t.isWhitespace()) {
					inIndentPrefix = inIndentPrefix && !t.isEOL();
					assert noop();
				} else {
					inIndentPrefix = false;
					if (t.hasEOL()) {
						assert invariant(!nextAtBol);
						// A multi-line token advances the line count by its line breaks. The start
						// of the last line is found by scanning back for a CR or LF.
						currentLine += lineTracker.computeNumberOfLines(tokenText.toString());
						// TODO: dedup
						{   /*
							 * Record lastBOLIndex
							 */
							for (int m = sb.length();m>0;) {
								int cp = sb.codePointBefore(m);
								if ((cp=='\r')
									||(cp=='\n')
									) {
									lastBOLIndex = m;
									break;
								}
								m -= Character.charCount(cp);
							}
						}
					}
				}
			}
			// useGoalColumn
			if (!t.isLayout()) {
				useGoalColumn = true;
				seenNonLayout = true;
			}
			if (nextAtBol) {
				lastBOLIndex = sb.length();
				currentVisibleIndent = 0;
				currentLine++;
				skippingBlanks = false;
				// atToplevel holds the state before this token, so a line ending before any code
				// keeps goal-column alignment off.
				useGoalColumn = !useGoalColumnOnlyAfterCode && !atToplevel; // TODO: intended or?
				inIndentPrefix = true;
			}
			atBOL = nextAtBol;
		}
		// second pass with all goal-column comments aligned to the largest column used
		if (useLargestGoalColumn && (smallestGoalColumnUsed<largestGoalColumnUsed)) {
			return indentAndFormatLayout20211202(ls, implicitEOL, false, largestGoalColumnUsed, indentOnly, portraySyntax, sm.split(1));
		}
		return ls.create(sb.toString());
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

/**
 * Computes, line by line, the indent of portrayed term text as a RelativeTokenIndent: a reference
 * token plus a column delta that the indenter later turns into a visible indent.
 */

    /**
     * Returns null if any read item has a syntax error or nothing is read. Otherwise it returns
     * line number to indent reference for every managed line that could be decided, in ascending
     * line order, since items are read and lines walked in text order. Lines that cannot be
     * decided get no entry. Tokens of the processed items, layout included, are appended to
     * allTheTokens.
     */
    public static Map<Integer,RelativeTokenIndent>
        computeIndent20211202(final CharSequence originalText,
                              final ILineTracker lineTracker,
                              final PortraySyntax portraySyntax,
                              final List<Token> allTheTokens,
                              final IProgressMonitor monitor0
                              )
        throws BadLocationException
    {
        final SubMonitor sm = SubMonitor.convert(monitor0, 2+lineTracker.getNumberOfLines());
        // Always empty here, so the protected-line test in the line loop never skips a line; it is
        // still handed to recordCSTsForIndent.
        final Set<Integer> protectedLines = Collections.emptySet();

        final PrologIndenter indenter = portraySyntax.getIndenter();
        int i, n;

        final List<PrologTextItem> readItems = new ArrayList<>();

        // Layout is tokenized, so the per-item token arrays and the indices built from them count
        // layout tokens as well.
        final Scanner scanner = Scanner.builder()
            .withTokenizeLayout()
            .withSyntax(portraySyntax)
            .withSource(originalText)
            .build();
        final PushBackTokenStream tokenStream =
            new PushBackTokenStream(scanner);
        final Parser parser = new Parser(tokenStream, portraySyntax);
        // One progress unit per read item. The first item with a syntax error aborts the whole
        // computation, so no partial result escapes.
        for (PrologTextItem tmpReadItem; (tmpReadItem = parser.nextPrologTextItem(sm.split(1))) != null; ) {
            final PrologTextItem readItem = addLayoutTokens(tokenStream, tmpReadItem);
            final IError syntaxError = readItem.getSyntaxError();
            if (syntaxError != null) {
                assert(Utils.happens());
                return null;
            }
            readItems.add(readItem);
        }
        // Empty input gives null, not an empty map.
        if (readItems.isEmpty()) {
            assert(Utils.unexpected());
            return null;
        }
        final Map<Integer,RelativeTokenIndent> lineIndentReference = new LinkedHashMap<>();
        // Keeps each line owned by one term. When a term starts on the line where the previous
        // term ended, that line is skipped. Example: term A spans lines 0 to 2 and term B spans
        // lines 2 to 4, so B manages only lines 3 and 4.
        int firstUnprocessedLine = 0;
        // Tokens of all items in read order, so an index into this list is a position across the
        // whole text.
        List<Token> allTokens = new ArrayList<>();
        for (final PrologTextItem readItem : readItems) {
            final Term term = readItem.getTerm(false);
            final Token[] readItemTokens = readItem.getTokens();
            Collections.addAll(allTokens, readItemTokens);
            if (term != null) {
                final int firstTermLine = lineTracker.getLineNumberOfOffset(term.getBracketedCST().getOffset());
                final int lastTermLine = lineTracker.getLineNumberOfOffset(RegionUtils.inclusiveEnd(term.getBracketedCST().getRegion()));
                final int lastLine = lastTermLine;
                final int firstLine = Math.max(firstTermLine, firstUnprocessedLine);
                final int lastManagedLine = lastLine;
                final int beyondLastManagedLine = lastManagedLine+1;
                firstUnprocessedLine = beyondLastManagedLine;
                // map each token of this item to its index in allTokens
                Map<Token,Integer> tokenIndices = new LinkedHashMap<>();
                // This item's tokens were just appended, so n is the global index of its first
                // token. Example: 40 tokens after adding 15 gives n = 25, and the item's tokens
                // map to 25..39.
                for (i = 0, n = allTokens.size()-readItemTokens.length; i < readItemTokens.length; i++) tokenIndices.put(readItemTokens[i], n+i);

                final Map<CSTNodeTerm,CSTNodeTerm> containingCST = new LinkedHashMap<>();
                // A live key view. Entries that recordCSTsForIndent puts into containingCST show
                // up here without copying.
                final Set<CSTNodeTerm> csts = containingCST.keySet();
                final Map<Integer,CSTNodeTerm> lineDecidingCST = new LinkedHashMap<>();

                recordCSTsForIndent(lineTracker,
                                    protectedLines,
                                    term, readItemTokens,
                                    firstLine, beyondLastManagedLine,
                                    containingCST, csts,
                                    lineDecidingCST);
                // Cancellation is checked between phases; SubMonitor.checkCanceled throws
                // OperationCanceledException.
                sm.checkCanceled();

                final Map<CSTNodeTerm,NeckInfo> neckInfos = new HashMap<>();
                final List<CSTNodeSimpleCompound> xfyTerms = new ArrayList<>();
                final Map<Integer,RelativeTokenIndent> specialIndentReference = new HashMap<>();
                classifyCSTsForIndent(firstTermLine,
                                      lineTracker,
                                      portraySyntax,
                                      containingCST,
                                      lineDecidingCST,
                                      specialIndentReference,
                                      neckInfos,
                                      xfyTerms);
                sm.checkCanceled();

                // The upper bound is exclusive. lastLine is the line of the term's last character,
                // since inclusiveEnd is used.
                for (int line = firstLine; line < beyondLastManagedLine; line++) {
                    if (protectedLines.contains(line)) continue;

                    final CSTNodeTerm cst = lineDecidingCST.get(line);
                    final IRegion info = lineTracker.getLineInformation(line);
                    final int bol = info.getOffset();

                    // Without a deciding CST, only a reference from classifyCSTsForIndent can set
                    // the line; otherwise the line gets no entry.
                    if (cst == null) {
                        final RelativeTokenIndent special = specialIndentReference.get(line);
                        if (special != null) {
                            lineIndentReference.put(line, special);
                        } else {
                            assert(Utils.happens());
                        }
                    } else {
                        final NeckInfo neckInfo = neckInfo(bol, neckInfos);
                        // unbracketOne returning the node itself means cst carries no surrounding
                        // brackets.
                        if (cst.unbracketOne() == cst) { // cst is not bracketed
                            final CSTNodeTerm children[] = cst.getChildren();
                            int childNo = -1;
                            // Stops at the first child whose token region contains bol. childNo is
                            // set only when bol is at or before that child's start. A line
                            // starting inside a child, or inside no child, leaves childNo at -1.
                            for (int i2 = 0; i2 < children.length; i2++) { // find child
                                final CSTNodeTerm child = children[i2];
                                if (!inside(cstTokenRegion(child, readItemTokens), bol)) continue;
                                if (bol <= child.getOffset()) {
                                    childNo = i2; // bol is at or to the left of child
                                }
                                break;
                            }
                            if (cst instanceof CSTNodeList) {
                                CSTNodeTerm referenceChild = null;
                                Token referenceToken = null;
                                int delta = 0;
                                // The line starts before the first element, so it indents from the
                                // list's opening token by the after-open-bracket amount.
                                if (childNo == 0) { // inside parent
                                    referenceToken = cst.firstToken();
                                    delta = indenter.getIndentAfterListOpenBracket();
                                } else if (childNo > 0) {
                                    referenceChild = children[childNo-1]; // immediate sibling
                                    CSTNodeTerm re = referenceChild;
                                    // Scans children 0..childNo-2 in order. The first one not
                                    // starting on the neck line becomes the reference. If childNo
                                    // is 1, or all of them start on the neck line, the immediate
                                    // predecessor is kept. Example: childNo 3 with child 0 on the
                                    // neck line and child 1 not gives child 1.
                                    for (i = 0; i < childNo-1; i++) {
                                        final CSTNodeTerm child = children[i];
                                        if (neckInfo != null &&
                                            neckInfo.iNeckLine == lineTracker.getLineNumberOfOffset(child.getOffset()))
                                            {
                                                continue; // skip sibling that intrudes on :- line
                                            } else {
                                            re = child;
                                            break;
                                        }
                                    }
                                    referenceToken = re.getTokens()[0];
                                } else {
                                    assert(Utils.invariant(childNo == -1));
                                    // childNo is -1 here: align with the list's first token, delta
                                    // 0.
                                    referenceToken = cst.firstToken();
                                }

                                setVisibleIndent(line, lineIndentReference,
                                                 referenceToken, delta,
                                                 neckInfo,
                                                 originalText,lineTracker,indenter);

                            } else if (cst instanceof CSTNodeCurly) {
                                Token referenceToken = null;
                                int delta = 0;
                                if (childNo == 0) { // inside parent
                                    referenceToken = cst.firstToken();
                                    delta = indenter.getIndentAfterCurlyOpenBracket();
                                } else {
                                    assert(Utils.invariant(childNo == -1));
                                    referenceToken = cst.firstToken();
                                }
                                setVisibleIndent(line, lineIndentReference,
                                                 referenceToken, delta,
                                                 neckInfo,
                                                 originalText,lineTracker,indenter);

                            } else if (cst instanceof CSTNodeSimpleCompound && isFunctional(cst)) {
                                final CSTNodeAtom functor = ((CSTNodeSimpleCompound)cst).getFunctor();
                                final Token lastFunctorToken = functor.lastToken();
                                assert(Utils.expect(Scanner.isNameCTToken(lastFunctorToken.getTokenId())));
                                // Unboxing requires the functor's last token to be one of this
                                // item's tokens; otherwise get returns null and this throws
                                // NullPointerException.
                                int index = tokenIndices.get(lastFunctorToken);
                                // Functional notation allows no layout between functor and
                                // argument bracket, so the next global token is the bracket, as
                                // the token-id invariant below checks.
                                final Token leftBracket = allTokens.get(index+1);
                                assert(Utils.invariant(leftBracket.getTokenId() == Scanner.TokenIDOpenCT));
                                CSTNodeTerm referenceChild = null;
                                Token referenceToken = null;
                                int delta = 0;
                                if (childNo == 0) { // inside parent
                                    referenceToken = leftBracket;
                                    delta = indenter.getIndentAfterOpen();
                                } else if (childNo > 0) {
                                    referenceChild = children[childNo-1]; // immediate sibling
                                    CSTNodeTerm re = referenceChild;
                                    for (i = 0; i < childNo-1; i++) {
                                        final CSTNodeTerm child = children[i];
                                        if (neckInfo != null &&
                                            neckInfo.iNeckLine == lineTracker.getLineNumberOfOffset(child.getOffset()))
                                            {
                                                continue; // skip sibling that intrudes on :- line
                                            } else {
                                            re = child;
                                            break;
                                        }
                                    }
                                    referenceToken = re.getTokens()[0];
                                } else {
                                    // A line starting inside the functor itself gets no entry;
                                    // every other line with childNo -1 aligns with the argument
                                    // bracket.
                                    if (inside(functor.getTermRegion(), bol)) { // line starts inside the functor
                                        assert(Utils.invariant(childNo == -1));
                                        referenceToken = null;
                                    } else {
                                        assert(Utils.invariant(childNo == -1));
                                        referenceToken = leftBracket;
                                    }
                                }
                                if (referenceToken != null) {
                                setVisibleIndent(line, lineIndentReference,
                                                 referenceToken, delta,
                                                 neckInfo,
                                                 originalText,lineTracker,indenter);
                                }
                                assert(Utils.noop());
                            } else if (cst instanceof CSTNodeSimpleCompound && isPostfix(cst)) {
                                final CSTNodeAtom functor = ((CSTNodeSimpleCompound)cst).getFunctor();
                                final Token firstFunctorToken = functor.firstToken();
                                assert(Utils.expect(firstFunctorToken.getTokenId() == Scanner.TokenIDName ||
                                                    firstFunctorToken.getTokenId() == Scanner.TokenIDQuotedName));
                                final CSTNodeTerm leftChild = cst.getChildren()[0];
                                CSTNodeTerm referenceChild = null;
                                Token referenceToken = null;
                                int delta = 0;
                                // Only a line starting after the operand and no later than the
                                // postfix operator gets an entry: the operand's first token plus
                                // the postfix indent. Other lines are left without one.
                                if (RegionUtils.exclusiveEnd(leftChild.getTermRegion()) < bol && bol <= firstFunctorToken.getOffset()) {
                                    referenceChild = leftChild;
                                    referenceToken = referenceChild.getTokens()[0];
                                    delta = indenter.getPostfixOperatorIndent();
                                    setVisibleIndent(line, lineIndentReference,
                                                     referenceToken, delta,
                                                     neckInfo,
                                                     originalText,lineTracker,indenter);
                                } else {
                                    assert(Utils.expect(functor.getOffset() < bol && bol < functor.getExclusiveEnd())); // inside the functor
                                    assert(Utils.happens());
                                }
                                assert(Utils.noop());
                            } else if (cst instanceof CSTNodeSimpleCompound && isPrefix(cst)) {
                                final CSTNodeAtom  functor = ((CSTNodeSimpleCompound) cst).getFunctor();
                                final Token firstFunctorToken = functor.firstToken();
                                final Token lastFunctorToken = functor.lastToken();
                                assert(Utils.expect(firstFunctorToken.getTokenId() == Scanner.TokenIDName ||
                                                    firstFunctorToken.getTokenId() == Scanner.TokenIDQuotedName));
                                final CSTNodeTerm rightChild = cst.getChildren()[0];
                                assert(Utils.expect(firstFunctorToken.getOffset() < bol));
                                // Only lines starting after the operator's last token get an
                                // entry. A line starting inside a multi-token operator is left
                                // without one.
                                if (lastFunctorToken.getExclusiveEnd() < bol) { // after functor
                                    CSTNodeTerm referenceChild = null;
                                    Token referenceToken = null;
                                    int delta = 0;
                                    // Before the end of the operand, indent from the operator by
                                    // the prefix-argument amount. After it, align with the
                                    // operand's first token.
                                    if (bol < RegionUtils.exclusiveEnd(rightChild.getTermRegion())) { // before end of child
                                        assert(Utils.expect(bol <= rightChild.getOffset()));
                                        assert(Utils.expect(childNo == 0));
                                        referenceToken = firstFunctorToken;
                                        delta = indenter.getPrefixArgumentIndent();
                                    } else { // after child
                                        assert(Utils.expect(RegionUtils.exclusiveEnd(rightChild.getTermRegion()) <= bol));
                                        assert(Utils.expect(cst.getEndNode() != null));
                                        assert(Utils.expect(childNo == -1));
                                        referenceChild = rightChild;
                                        referenceToken = referenceChild.getTokens()[0];
                                        delta = 0;
                                    }
                                    setVisibleIndent(line, lineIndentReference,
                                                     referenceToken, delta,
                                                     neckInfo,
                                                     originalText,lineTracker,indenter);
                                } else if (firstFunctorToken.getOffset() < bol) {
                                    assert(Utils.noop());
                                } else {
                                    assert(Utils.unexpected());
                                }
                            } else if (cst instanceof CSTNodeSimpleCompound && isInfix(cst)) {
                                final CSTNodeAtom functor = ((CSTNodeSimpleCompound)cst).getFunctor();
                                final Token firstFunctorToken = functor.firstToken();
                                final Token lastFunctorToken = functor.lastToken();
                                assert(Utils.expect(firstFunctorToken.getTokenId() == Scanner.TokenIDName ||
                                                    firstFunctorToken.getTokenId() == Scanner.TokenIDNameCT ||
                                                    firstFunctorToken.getTokenId() == Scanner.TokenIDQuotedName ||
                                                    firstFunctorToken.getTokenId() == Scanner.TokenIDQuotedNameCT ||
                                                    firstFunctorToken.getTokenId() == Scanner.TokenIDComma ||
                                                    firstFunctorToken.getTokenId() == Scanner.TokenIDHTSep));
                                final CSTNodeTerm leftChild = cst.getChildren()[0];
                                final CSTNodeTerm rightChild = cst.getChildren()[1];
                                // A line starting at or before the operator aligns with the
                                // bracket of a bracketed parent. Otherwise it aligns with the left
                                // operand's first token, so the operator lines up under that
                                // operand.
                                if (bol <= firstFunctorToken.getOffset()) { // before first functor token
                                    assert(Utils.expect(RegionUtils.exclusiveEnd(leftChild.getTermRegion()) < bol));
                                    final CSTNodeTerm parentCST = containingCST.get(cst);
                                    CSTNodeTerm referenceChild = null;
                                    Token referenceToken = null;
                                    int delta = 0;
                                    if (parentCST != null && parentCST.unbracketOne() != parentCST) {
                                        // parent is bracketed: align with its opening bracket
                                        referenceChild = parentCST;
                                        referenceToken = referenceChild.firstToken();
                                        delta = 0;
                                    } else {
                                        referenceChild = leftChild;
                                        referenceToken = referenceChild.getTokens()[0];
                                        delta = 0;
                                    }
                                    setVisibleIndent(line, lineIndentReference,
                                                     referenceToken, delta,
                                                     neckInfo,
                                                     originalText,lineTracker,indenter);
                                } else if (lastFunctorToken.getExclusiveEnd() < bol) { // after last functor token
                                    CSTNodeTerm referenceChild = null;
                                    Token referenceToken = null;
                                    int delta = 0;
                                    if (bol < RegionUtils.exclusiveEnd(rightChild.getTermRegion())) { // before end of the right child
                                        assert(Utils.expect(bol <= rightChild.getOffset()));
                                        assert(Utils.expect(childNo == 1));
                                        // Evaluated only when assertions are enabled. It states
                                        // that this branch is never reached for an xfx operator
                                        // whose priority is at or above the head-body cutoff. The
                                        // anonymous class can capture portraySyntax, indenter and
                                        // cst because they are final.
                                        assert(Utils.invariant(new BooleanSupplier() {
                                                public boolean getAsBoolean() {
                                                    final Operator op = portraySyntax.getOperators().get(cst.getName());
                                                    assert(Utils.expect(op != null));
                                                    final boolean isXFX = op != null ? op.isXFX() : false;
                                                    final int priority = op != null ? op.getInpri() : 0;
                                                    boolean isHeadBodyOperator = isXFX && priority >= indenter.getHeadBodyInfixPriorityCutoffInclusive();
                                                    return !isHeadBodyOperator;
                                                }}.getAsBoolean()));
                                        // A line before the right operand aligns with the left
                                        // operand, delta 0.
                                        referenceChild = leftChild;
                                        referenceToken = referenceChild.getTokens()[0];
                                        delta = 0;
                                    } else { // after the right child
                                        assert(Utils.expect(RegionUtils.exclusiveEnd(rightChild.getTermRegion()) <= bol));
                                        assert(Utils.expect(cst.getEndNode() != null));
                                        assert(Utils.expect(childNo == -1));
                                        referenceChild = rightChild;
                                        referenceToken = referenceChild.getTokens()[0];
                                        delta = 0;
                                    }
                                    setVisibleIndent(line, lineIndentReference,
                                                     referenceToken, delta,
                                                     neckInfo,
                                                     originalText,lineTracker,indenter);
                                } else { // inside the functor
                                    assert(Utils.expect(functor.getOffset() < bol && bol < RegionUtils.exclusiveEnd(functor.getTermRegion())));
                                    assert(Utils.happens());
                                }
                            } else if (cst instanceof CSTNodeSimpleInteger || cst instanceof CSTNodeFloat) {
                                final CSTNodeNumber number = (CSTNodeNumber)cst;
                                final Token negationToken = number.getNegationToken();
                                final Token integerToken = number.getNumberToken();
                                assert(Utils.invariant(negationToken != null && integerToken != null));
                                final Token firstFunctorToken = negationToken;
                                final Token lastFunctorToken = negationToken;
                                final Token rightChild = integerToken;
                                assert(Utils.expect(firstFunctorToken.getTokenId() == Scanner.TokenIDName ||
                                                    firstFunctorToken.getTokenId() == Scanner.TokenIDQuotedName));
                                assert(Utils.expect(firstFunctorToken.getOffset() < bol));
                                // Unlike the prefix-operator case, which uses <, a line starting
                                // exactly at the end of the sign counts as after the sign.
                                if (lastFunctorToken.getExclusiveEnd() <= bol) { // after the sign
                                    Token referenceToken = null;
                                    int delta = 0;
                                    // Between sign and number, indent from the sign by the
                                    // after-sign amount. Otherwise align with the number token.
                                    if (bol <= rightChild.getOffset()) { // between sign and number
                                        assert(Utils.expect(bol < RegionUtils.exclusiveEnd(rightChild)));
                                        assert(Utils.expect(childNo == -1));
                                        referenceToken = firstFunctorToken;
                                        delta = indenter.getIndentAfterSign();
                                    } else { // after the number start
                                        assert(Utils.expect(RegionUtils.exclusiveEnd(rightChild) <= bol));
                                        assert(Utils.expect(cst.getEndNode() != null));
                                        assert(Utils.expect(childNo == -1));
                                        referenceToken = rightChild;
                                        delta = 0;
                                    }
                                    setVisibleIndent(line, lineIndentReference,
                                                     referenceToken, delta,
                                                     neckInfo,
                                                     originalText,lineTracker,indenter);
                                } else {
                                    assert(Utils.unexpected());
                                }
                            } else if (cst instanceof CSTNodeDoubleQuotedList) {
                                assert(Utils.noop());
                            } else if (cst instanceof CSTNodeQuotedAtom) {
                                assert(Utils.noop());
                            } else if (cst instanceof CSTNodeAtomNil) {
                                assert(Utils.noop());
                            } else if (cst instanceof CSTNodeAtomCurly) {
                                assert(Utils.tellme());
                            } else {
                                assert(Utils.tellme());
                            }
                        } else { // bracketed cst
                            // For a bracketed term the reference is always the opening bracket.
                            // Before the inner term the line is indented by the after-open-bracket
                            // amount. After it, for example a line holding only the closing
                            // bracket, it is aligned at delta 0.
                            final CSTNodeTerm child = cst.unbracketOne();
                            final Token open = cst.firstToken();
                            assert(Utils.invariant(open.getTokenId() == Scanner.TokenIDOpen ||
                                                   open.getTokenId() == Scanner.TokenIDOpenCT));
                            Token referenceToken = null;
                            int delta = 0;
                            referenceToken = open;
                            if (bol <= child.getOffset()) { // before child, after open
                                delta = indenter.getIndentAfterOpenBracket();
                            } else { // after child
                                assert(Utils.expect(RegionUtils.exclusiveEnd(child.getTermRegion()) <= bol));
                                delta = 0;
                            }

                            setVisibleIndent(line, lineIndentReference,
                                             referenceToken, delta,
                                             neckInfo,
                                             originalText,lineTracker,indenter);
                        }
                    }
                }
                assert(Utils.noop());
            } else { // no term could be parsed
                assert(Utils.tellme());
                assert(Utils.expect(readItems.size() == 1));
                break;
            }
        }
        // allTheTokens is owned by the caller and receives every token of the processed items in
        // read order, layout tokens included.
        if (allTokens != null) allTheTokens.addAll(allTokens);

        return lineIndentReference;
    }

/**
 * Static helpers that choose, for each line of a portrayed term, either a deciding CST or a
 * token-relative indent.
 */

    /**
     * Fills neckInfos and xfyTerms, then per-line indent references for lines after neck lines and
     * along xfy spines; lines given a special reference are removed from lineDecidingCST.
     */
    private static void classifyCSTsForIndent(int firstTermLine,
					      ILineTracker lineTracker,
					      PortraySyntax portraySyntax,
					      Map<CSTNodeTerm, CSTNodeTerm> containingCST,
					      Map<Integer, CSTNodeTerm> lineDecidingCST,
					      Map<Integer, RelativeTokenIndent> specialIndentReference,
					      Map<CSTNodeTerm, NeckInfo> neckInfos,
					      List<CSTNodeSimpleCompound> xfyTerms)
	throws BadLocationException {
	PrologIndenter indenter = portraySyntax.getIndenter();
    
	// Locate neck-lines
	for (CSTNodeTerm cst : containingCST.keySet()) {

	    if (cst instanceof CSTNodeSimpleCompound) {
		CSTNodeTerm bodyChild = null;
		CSTNodeAtom functor = null;
		boolean isHeadBody = true;

		if (isInfix(cst)) {
		
		    Operator op = portraySyntax.getOperators().get(cst.getName());
		    assert Utils.expect(op != null);
		    // A missing operator counts as non-xfx, non-xfy and priority 0, so with assertions off
		    // the term gets no special handling.
		    boolean isXFX = op != null ? op.isXFX() : false;
		    boolean isXFY = op != null ? op.isXFY() : false;
		    int inPri = op != null ? op.getInpri() : 0;

		    // Only xfx operators at or above the indenter's cutoff split a clause into head and
		    // body.
		    boolean isHeadBodyOperator = isXFX && inPri >= indenter.getHeadBodyInfixPriorityCutoffInclusive();
		    if (isXFY) {
			// Collected here, sorted by offset below.
			xfyTerms.add((CSTNodeSimpleCompound)cst);
		    }

		    if (isHeadBodyOperator) {
			isHeadBody = true;
			functor = ((CSTNodeSimpleCompound)cst).getFunctor();
			bodyChild = cst.getChildren()[1];
		    }
		} else if (isPrefix(cst)) {
		
		    Operator op = portraySyntax.getOperators().get(cst.getName());
		    assert Utils.expect(op != null);
		    boolean isFX = op != null ? op.isXFX() : false;
		    int prePri = op != null ? op.getPrepri() : 0;

		    boolean isBodyOperator = isFX && prePri >= indenter.getBodyPrefixPriorityCutoffInclusive();

		    if (isBodyOperator) {
			isHeadBody = false;
			functor = ((CSTNodeSimpleCompound)cst).getFunctor();
			bodyChild = cst.getChildren()[0];
		    }
		}

		if (bodyChild != null) {
		    int neckLine = lineTracker.getLineNumberOfOffset(functor.lastToken().getInclusiveEnd());
		    // Only terms that continue past the neck line get a NeckInfo; lines within a one-liner
		    // need no body indent.
		    if (lineTracker.getLineNumberOfOffset(RegionUtils.inclusiveEnd(cst.getRegion())) != neckLine) {
			// The term continues after the neck line; its lines are decided later.
			neckInfos.put(cst, NeckInfo.create(neckLine, bodyChild, (CSTNodeSimpleCompound)cst, isHeadBody));
		    } else {
			// One-liner. Ignore.
			assert Utils.noop();
		    }
		}
	    }
	}

	// Sorting by offset visits a right-nested chain from its outermost term first, since an infix
	// term starts at its left operand, so inner spine members are already removed from xfySetTodo
	// when the iteration reaches them.
	xfyTerms.sort( (a,b) -> Integer.compare(a.getOffset(), b.getOffset()) );

	// Lines after a neck line are indented relative to the head (or to the prefix operator).
	for (CSTNodeTerm cst : containingCST.keySet()) {
	    {
		NeckInfo neckInfo = neckInfos.get(cst);
		if (neckInfo == null) {
		    continue;
		}
		int neckLine = neckInfo.iNeckLine;

	    
		int bodyDelta;
		Token referenceToken;
		CSTNodeTerm bodyChild;
	    
		if (neckInfo.iIsHeadBody) {
		    CSTNodeTerm headChild = cst.getChildren()[0];
		    bodyChild = cst.getChildren()[1];
		    referenceToken = headChild.getTokens()[0].getWrapped();
		    bodyDelta = indenter.getBodyIndent();
		} else {
		    CSTNodeAtom functor = ((CSTNodeSimpleCompound)cst).getFunctor();
		    bodyChild = cst.getChildren()[0];
		    referenceToken = functor.getTokens()[0].getWrapped();
		    bodyDelta = indenter.getBodyIndent();
		}
		// The reference must be an unwrapped token, one whose getWrapped() is itself.
		assert Utils.invariant(referenceToken != null && referenceToken.getWrapped() == referenceToken);

		boolean strictLines = true;
	    
		// The leftmost descendant of the body that ends after the neck line; with strictLines the
		// search stops at a node starting after the neck line.
		CSTNodeTerm leftMostDescendentThatEndsAfterNeckLine;
		{
		    CSTNodeTerm next = bodyChild;
		    leftMostDescendentThatEndsAfterNeckLine = null;
		    while (next != null && neckLine < lineTracker.getLineNumberOfOffset(RegionUtils.inclusiveEnd(next.getTermRegion()))) {
			leftMostDescendentThatEndsAfterNeckLine = next;
			if (strictLines && neckLine < lineTracker.getLineNumberOfOffset(leftMostDescendentThatEndsAfterNeckLine.getOffset())) {
			    break;
			}
			next = null;

			CSTNodeTerm[] children = effectiveChildren(leftMostDescendentThatEndsAfterNeckLine);
			int relevantLength;
			// A nested neck term's body is indented by its own NeckInfo, so descent considers only
			// its left subterm (two children) or nothing (one child).
			if (neckInfos.containsKey(leftMostDescendentThatEndsAfterNeckLine)) {
			    // A nested neck term: its body is handled by its own neck info.
			    assert Utils.invariant(cst.unbracketOne() == cst);
			    if (children.length == 2) {
				// Only the left subterm.
				relevantLength = 1;
			    } else {
				assert Utils.invariant(children.length == 1);
				relevantLength = 0;
			    }
			} else {
			    relevantLength = children.length;
			}
			for (int i = 0; i < relevantLength; i++) {
			    CSTNodeTerm child = children[i];
			    int childEndLine = lineTracker.getLineNumberOfOffset(RegionUtils.inclusiveEnd(child.getTermRegion()));
			    if (neckLine < childEndLine) {
				// Descend into the leftmost child that ends after the neck line.
				assert Utils.invariant(childEndLine <= lineTracker.getLineNumberOfOffset(RegionUtils.inclusiveEnd(leftMostDescendentThatEndsAfterNeckLine.getTermRegion())));
				next = child;
				break;
			    }
			}
		    }
		}
	    
		CSTNodeTerm leftMostDescendentThatStartsAfterNeckLine;
		int leftMostDescendentThatStartsAfterNeckLineStartLine;
		{
		    leftMostDescendentThatStartsAfterNeckLine = null;
		    leftMostDescendentThatStartsAfterNeckLineStartLine = -1;
		    if (leftMostDescendentThatEndsAfterNeckLine != null) {
			CSTNodeTerm next = leftMostDescendentThatEndsAfterNeckLine;
			int nextStartLine;
		    
			while (next != null && neckLine < (nextStartLine = lineTracker.getLineNumberOfOffset(next.getOffset()))) {
			    leftMostDescendentThatStartsAfterNeckLine = next;
			    leftMostDescendentThatStartsAfterNeckLineStartLine = nextStartLine;
			    next = null;

			    CSTNodeTerm[] children = leftMostDescendentThatStartsAfterNeckLine.getChildren();
			    for (int i = children.length-1; i >= 0; i--) {
				CSTNodeTerm child = children[i];
			    
				int childStartLine = lineTracker.getLineNumberOfOffset(child.getOffset());
				// With strictLines, descent stops instead of moving to a child that starts on the
				// same line as the current node or a later one.
				if (neckLine < childStartLine) {
				    // The rightmost child that starts after the neck line.
				    if (strictLines && neckLine < leftMostDescendentThatStartsAfterNeckLineStartLine && leftMostDescendentThatStartsAfterNeckLineStartLine <= childStartLine) {
					break;
				    }
				    next = child;
				    break;
				}
			    }
			}
		    }
		}
		if (leftMostDescendentThatStartsAfterNeckLine != null) {
		    assert Utils.invariant(neckLine < leftMostDescendentThatStartsAfterNeckLineStartLine);
		    
		    RelativeTokenIndent relativeIndent = sanitizeIndent(referenceToken, bodyDelta, neckInfo, lineTracker, indenter);
		    assert Utils.expect(referenceToken == relativeIndent.iReference && bodyDelta == relativeIndent.iDelta);
		
		    // Every line after the neck line, up to the start line of the found descendant, gets
		    // the same relative indent; no line is expected to be set twice.
		    for (int l = neckLine+1; l <= leftMostDescendentThatStartsAfterNeckLineStartLine; l++) {
			assert Utils.invariant(lineTracker.getLineNumberOfOffset(referenceToken.getOffset()) < l);
			RelativeTokenIndent was = specialIndentReference.put(l, relativeIndent);
			assert Utils.expect(was == null);
		    }
		}
		assert Utils.noop();
	    }
	}



	// Fixed settings: spines stop at a change of priority, and the upward walks below climb
	// through any enclosing xfy term without comparing priorities.
	boolean samePrioritySpinesFlag = true;
	boolean samePrioritySpines = samePrioritySpinesFlag;
	boolean lookingForBracketsOnSpines = false;

	{
	    // Spines

	    Map<Integer, RelativeTokenIndent> spineIndentReference = new HashMap<>();

	    // All xfy terms, and those not yet covered by a spine.
	    Set<CSTNodeTerm> xfySet = new HashSet<>(xfyTerms);
	    Set<CSTNodeTerm> xfySetTodo = new HashSet<>(xfyTerms);
	
	    ListIterator<CSTNodeSimpleCompound> i = xfyTerms.listIterator();
	    while (i.hasNext()) {
		CSTNodeSimpleCompound xfyTerm = i.next();

		if (!xfySetTodo.contains(xfyTerm)) {
		    // Covered by another spine.
		    assert Utils.noop();
		    continue;
		}

		NeckInfo neckInfo = neckInfo(xfyTerm.getTermRegion(), neckInfos);
		int neckLine = neckInfo != null ? neckInfo.iNeckLine : -1;
		// With no neck info the neck line is -1, which never matches a line number, so the term is
		// not skipped.
		if (neckLine == lineTracker.getLineNumberOfOffset(xfyTerm.getChildren()[0].getOffset())) {
		    // Starts on the neck line; left to the neck indentation.
		    continue;
		}
		CSTNodeTerm containing;
		CSTNodeSimpleCompound head = xfyTerm;
		CSTNodeTerm containingBracket = null;
		{
		    // Look up the spine for an enclosing bracket.
		    CSTNodeTerm currentXFY = xfyTerm;
		    while (true) {
			containing = containingCST.get(currentXFY);
			if (containing != null) {
		    
			    // A term that changes when one level of brackets is removed is bracketed; its
			    // first token is the '(' that operator lines align with.
			    if (containing.unbracketOne() != containing) {
				if (neckInfo != null) {
				    int bracketOpenLine = lineTracker.getLineNumberOfOffset(containing.getOffset()); // '(' line
				    if (bracketOpenLine == neckInfo.iNeckLine) {
					// Bracket opens on the neck line; the neck indentation applies.
					break;
				    }
				}
				containingBracket = containing;
				break;
			    } else {
				if (!xfySet.contains(containing)) {
				    break;
				} else {
				    assert Utils.invariant(containing.getChildren().length == 2 && (containing.getChildren()[0]==currentXFY || containing.getChildren()[1] == currentXFY));
				    if (!lookingForBracketsOnSpines || sameXFYPriority(currentXFY, containing, portraySyntax)) {
					currentXFY = containing;
				    } else {
					assert Utils.noop();
					break;
				    }
				}
			    }
			} else {
			    break;
			}
		    }
		}
		{
		    CSTNodeTerm currentXFY = xfyTerm;
		    CSTNodeTerm containingCurly = null;
		
		    boolean avoidBracketsInBraces = true;
		    boolean alignXFYWithOpenBrace = avoidBracketsInBraces;
		    if (alignXFYWithOpenBrace) {
			// Look up the spine for an enclosing curly brace.
			while (true) {
			    containing = containingCST.get(currentXFY);
			    if (containing != null) {
			    
				if (containing instanceof CSTNodeCurly) {
				    if (neckInfo != null) {
					int openLine = lineTracker.getLineNumberOfOffset(containing.getOffset()); // '{' line
					if (openLine == neckInfo.iNeckLine) {
					    // Brace opens on the neck line; the neck indentation applies.
					    break;
					}
				    }
				    containingCurly = containing;
				    break;
				} else if (!xfySet.contains(containing)) {
				    break;
				} else {
				    assert Utils.invariant(containing.getChildren().length == 2 && (containing.getChildren()[0]==currentXFY || containing.getChildren()[1] == currentXFY));
				    if (!lookingForBracketsOnSpines || sameXFYPriority(currentXFY, containing, portraySyntax)) {
					currentXFY = containing;
				    } else {
					assert Utils.noop();
					break;
				    }
				}
			    } else {
				break;
			    }
			}
		    }
		    // Walks down the right spine, recording line indents wherever the operator or the
		    // right operand begins a new line.
		    do {
			CSTNodeAtom functor = xfyTerm.getFunctor();
			Token lastFunctorToken = functor.lastToken();

			int firstFunctorLine;
			int lastFunctorLine;
			firstFunctorLine = lineTracker.getLineNumberOfOffset(functor.getOffset());
			lastFunctorLine  = lineTracker.getLineNumberOfOffset(lastFunctorToken.getInclusiveEnd());
		    
			CSTNodeTerm leftChild = xfyTerm.getChildren()[0];
			CSTNodeTerm rightChild = xfyTerm.getChildren()[1];

			int leftLastLine,rightLine;
			leftLastLine = lineTracker.getLineNumberOfOffset(RegionUtils.inclusiveEnd(leftChild.getTermRegion()));
			rightLine  = lineTracker.getLineNumberOfOffset(rightChild.getOffset());
		    
			assert Utils.invariant(lineTracker.getLineNumberOfOffset(RegionUtils.inclusiveEnd(leftChild.getTermRegion())) <= lastFunctorLine);

			xfySetTodo.remove(xfyTerm);
		    
			// When the operator starts on a later line than the left operand ends, lines up to the
			// operator align with the enclosing '(' or '{' at delta 0; with neither, nothing is
			// recorded.
			if (leftLastLine < firstFunctorLine) {
			    // Operator on its own line: align with the enclosing bracket or brace.
			    if (containingBracket != null) {
				for (int l = leftLastLine + 1; l <= firstFunctorLine; l++) {
				    spineIndentReference.put(l, RelativeTokenIndent.create(containingBracket.getTokens()[0], 0));
				}
			    } else if (alignXFYWithOpenBrace && containingCurly != null) {
				assert Utils.noop();

				for (int l = leftLastLine + 1; l <= firstFunctorLine; l++) {
				    spineIndentReference.put(l, RelativeTokenIndent.create(containingCurly.getTokens()[0], 0));
				}
			    }
			}
		    
			if (lastFunctorLine < rightLine) {
			    // Right operand on a later line: align with the first operand of the spine.
			    for (int l = lastFunctorLine + 1; l <= rightLine; l++) {
				// The first argument of the spine's head is the leftmost operand, so all right
				// operands line up under it; a later put for the same line overwrites.
				spineIndentReference.put(l, RelativeTokenIndent.create(head.getArg(0).getTokens()[0], 0));
			    }
			}

			assert Utils.expect(xfySetTodo.contains(rightChild) == xfySet.contains(rightChild));
			if (!xfySet.contains(rightChild)) {
			    // End of the spine.
			    xfyTerm = null;
			    break;
			}
			CSTNodeSimpleCompound rightXFY = (CSTNodeSimpleCompound)rightChild;
		    
			if (samePrioritySpines) {
			    // Cut off at the first operator of a different priority.
			    if (!sameXFYPriority(xfyTerm, rightXFY, portraySyntax)) {
				xfyTerm = null;
				break;
			    }
			}

			xfyTerm = rightXFY;
		    
			// When the operator does not sit on the left operand's last line, the next spine
			// member's operator line aligns with this operator's first token.
			if (leftLastLine < lastFunctorLine)  {
			    CSTNodeAtom xFunctor = xfyTerm.getFunctor();
			    Token xLastFunctorToken = xFunctor.lastToken();
			    int xFunctorLine = lineTracker.getLineNumberOfOffset(xLastFunctorToken.getInclusiveEnd());

			    CSTNodeTerm xLeftChild = xfyTerm.getChildren()[0];
			    int xLeftLastLine = lineTracker.getLineNumberOfOffset(RegionUtils.inclusiveEnd(xLeftChild.getTermRegion()));

			    assert Utils.invariant(xLeftLastLine <= xFunctorLine);
			    if (xLeftLastLine < xFunctorLine) {
				for (int l = xLeftLastLine + 1; l <= xFunctorLine; l++) {
				    spineIndentReference.put(l, RelativeTokenIndent.create(functor.getTokens()[0], 0));
				}
			    }
			}

			
			// If the next operand starts on a line that already has a special indent, the spine
			// stops so that indent is kept.
			if (lastFunctorLine < rightLine)  {
			    assert Utils.invariant(neckInfo == null || neckLine < lineTracker.getLineNumberOfOffset(xfyTerm.getChildren()[0].getOffset()));
			    CSTNodeTerm xLeftChild = xfyTerm.getChildren()[0];
			    int xLeftFirstLine = lineTracker.getLineNumberOfOffset(xLeftChild.getOffset());

			    if (specialIndentReference.containsKey(xLeftFirstLine)) {
				// Already covered by a special indent.
				xfyTerm = null;
				break;
			    }
			    assert Utils.noop();
			}
		    } while (xfyTerm != null);
		    assert Utils.noop();
		}
	    }

	    // Neck indentation takes precedence over spine indentation.
	    for (Map.Entry<Integer,RelativeTokenIndent> e : spineIndentReference.entrySet()) {
		specialIndentReference.putIfAbsent(e.getKey(), e.getValue());
	    }
	}

	// The first line of the term gets delta 0 unless neck or spine already set it.
	specialIndentReference.putIfAbsent(firstTermLine, RelativeTokenIndent.create(0));

	// Lines with a special indent reference are not decided by a CST.
	lineDecidingCST.keySet().removeAll(specialIndentReference.keySet());
    }

    /**
     * Compares input priorities; a missing or non-xfy operator counts as 0, so two of them compare
     * equal.
     */
    private static boolean sameXFYPriority(CSTNodeTerm t1, CSTNodeTerm t2, PortraySyntax portraySyntax) {
	Operator currentOp = portraySyntax.getOperators().get(t1.getName());
	assert Utils.invariant(currentOp != null && currentOp.isXFY());
	int currentInPri = currentOp != null && currentOp.isXFY() ? currentOp.getInpri() : 0;
    
	Operator containingOp = portraySyntax.getOperators().get(t2.getName());
	assert Utils.invariant(containingOp != null && containingOp.isXFY());
	int containingInPri = containingOp != null && containingOp.isXFY() ? containingOp.getInpri() : 0;
	if (currentInPri == containingInPri) {
	    return true;
	} else {
	    return false;
	}
    }

    /**
     * For each unprotected line in [firstLine, lastLineExclusive), records the innermost CST whose
     * region contains the line's first offset; lines with no such CST get no entry.
     */
    private static void recordCSTsForIndent(ILineTracker lineTracker, Set<Integer> protectedLines,
					    Term term,
					    Token[]tokens,
					    int firstLine,
					    int lastLineExclusive,
					    Map<CSTNodeTerm, CSTNodeTerm> containingCST,
					    Set<CSTNodeTerm> csts,
					    Map<Integer, CSTNodeTerm> lineDecidingCST) throws BadLocationException {
	recordContainingCSTs(term, tokens, containingCST);

	for (int line = firstLine; line < lastLineExclusive; line++) {
	    if (protectedLines.contains(line)) {
		continue;
	    }
	    IRegion i = lineTracker.getLineInformation(line);

	    int bol = i.getOffset();
	    // Find the innermost CST that contains the beginning of the line.
	    CSTNodeTerm current = null;
	    IRegion currentRegion = null;
	    for (CSTNodeTerm cst : csts) {
		IRegion cstRegion = cst.getRegion();
		boolean isInside = inside(cstRegion,bol);
		// An infix or postfix term starts with its left child, so its region is trimmed to begin
		// at the left child's last character; a line starting inside the left child is then not
		// attributed to the operator term. Example: region 10..29 with left child ending before 15
		// gives Region(14, 16).
		if (isInside && (isInfix(cst) || isPostfix(cst))) {
		    // Such a term starts with its left child; only count it from the last
		    // character of the left child on.
		    CSTNodeTerm leftChild = cst.getChildren()[0];
		    IRegion leftChildRegion = leftChild.getTermRegion();
		    assert Utils.invariant(RegionUtils.equal(leftChildRegion, leftChild.getRegion()));
		    assert Utils.expect(RegionUtils.covers(cstRegion, leftChildRegion));
		    assert Utils.expect(cstRegion.getOffset() == leftChildRegion.getOffset());
		    int leftChildExclusiveEnd = RegionUtils.exclusiveEnd(leftChildRegion);
		    int exclusiveEnd = RegionUtils.exclusiveEnd(cstRegion);
		    assert Utils.invariant(exclusiveEnd > leftChildExclusiveEnd);
		    int offset = leftChildExclusiveEnd - 1;
		    IRegion adjustedCSTRegion = new Region(offset, exclusiveEnd - offset);
		    assert Utils.invariant(RegionUtils.coveredBy(adjustedCSTRegion, cstRegion));
		    cstRegion = adjustedCSTRegion;
		    isInside = inside(cstRegion,bol);
		}
		if (isInside) {
		    if (current == null) {
			current = cst;
			currentRegion = cstRegion;
		    } else if (RegionUtils.coveredBy(cstRegion, currentRegion)) {
			current = cst;
			currentRegion = cstRegion;
		    } else {
			// No partial overlap expected.
			assert Utils.expect(RegionUtils.coveredBy(currentRegion, cstRegion));
		    }
		}
	    }
	    if (current!=null) {
		lineDecidingCST.put(line, current);
	    } else {
		assert Utils.happens();
	    }
	}
    }
    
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

	private static CharSequence formatBracketedComment(String tokenText,
			int visibleColumn, 
			int protectedPrefixLength,
			int protectedSuffixLength,
			boolean indentOnly,
			final PortraySyntax syntax) throws BadLocationException {
		final StringBuilder result = new StringBuilder();
		assert Utils.invariant(tokenText.indexOf("/*") == 0
				&& tokenText.lastIndexOf("*/") == tokenText.length() - 2);
		if (isPreciousBracketedComment(tokenText))
			return tokenText;
		
		// opening bracket
		int openingBracketLength;
		{
			// locate opening bracket
			int i;
			for (i = 2; i < tokenText.length() - 2; ) {
				int cp = tokenText.codePointAt(i);
				if (cp != '*') {
					// DOUBLE-BYTE-AWARE
					break;
				}
				i += Character.charCount(cp) ;
			}
			openingBracketLength = i;
		}
		// closing bracket
		int closingBracketLength;
		{
			// locate closing bracket
			int i;
			for (i = tokenText.length() - 2; openingBracketLength < i; ) {
				int cp = tokenText
						.codePointBefore(i);
				if (cp != '*') {
					// DOUBLE-BYTE-AWARE
					break;
				}
				i -= Character.charCount(cp);
			}
			closingBracketLength = tokenText.length() - i;
		}

		assert Utils.invariant(openingBracketLength + closingBracketLength <= tokenText
				.length());
		if (openingBracketLength + closingBracketLength == tokenText.length()) {
			// Don't fill in '*/' in '/*********/' .
			assert Utils.invariant(!spaceInEmptyBracketedComment());
			return tokenText;
		}

		// Line offsets are relative to the start of the token text.
		final ILineTracker lineTracker = lineTracker(tokenText);

		final int nLines = lineTracker.getNumberOfLines();

		final int startColumn = visibleColumn;

		final int finalNl = nLines - 1;
		final int openingAsteriskVisualColumn = startColumn + 1;
		final int minCol = startColumn + bracketedCommentInteriorIndent(syntax);

		// A one-line comment has no interior indent to change.
		if (nLines == 1 && indentOnly)
			return tokenText; // just indent
		
		if (nLines == 1) {
			int k = 0;

			for (int n = openingBracketLength; k < n; ) {
				int ck = tokenText.codePointAt(k);
				k += Character.charCount(ck);
				// DOUBLE-BYTE-AWARE
				result.appendCodePoint(ck);
			}

			// copy the protected prefix as is
			boolean wsSpaceSeen = false;

			// Clamped so the protected prefix never consumes the closing bracket.
			for (int n = Math.min(protectedPrefixLength, tokenText.length()
					- closingBracketLength); k < n;) {
				int ck = tokenText.codePointAt(k);

				k += Character.charCount(ck);
				// DOUBLE-BYTE-AWARE

				result.appendCodePoint(ck);

				wsSpaceSeen = Character.isWhitespace(ck);
			}

			// The freely formatted middle ends at the protected suffix or the closing bracket,
			// whichever starts earlier.
			for (int n = tokenText.length()
					- Math.max(protectedSuffixLength, closingBracketLength); k < n;) {
				int ck = tokenText.codePointAt(k);
				boolean atOpeningAsterisk = k == openingBracketLength;
				int cksize = Character.charCount(ck);
				k += cksize;
				// DOUBLE-BYTE-AWARE

				if (Character.isWhitespace(ck)) {
					if (wsSpaceSeen) {
						assert Utils.noop();
						// collapse runs of whitespace
						continue;
					}
					// Whitespace just before the protected or closing region is dropped when more
					// whitespace follows there.
					if (k == n
							&& Character
									.isWhitespace(tokenText.codePointAt(k))) {
						// trim the last space as well
						assert Utils.noop();
						continue;
					}
					// convert ws to space
					wsSpaceSeen = true;

					result.appendCodePoint(ck == '\t' ? ' ' : ck);
				} else {
					wsSpaceSeen = false;

					if (atOpeningAsterisk)
						result.append(' ');

					result.appendCodePoint(ck);
				}
			}

			for (int n = tokenText.length() - closingBracketLength; k < n;) {
				int ck = tokenText.codePointAt(k);

				if (!Character.isWhitespace(ck)) {
					boolean atOpeningAsterisk = k == openingBracketLength;

					if (atOpeningAsterisk) {
						assert Utils.invariant(!wsSpaceSeen);
						// A space is inserted only where the position lies outside both protected
						// ranges.
						if (protectedPrefixLength <= k
								&& k <= tokenText.length()
										- protectedSuffixLength) {
							result.append(' ');
							wsSpaceSeen = true;
						}
					}
				}

				k += Character.charCount(ck);
				// DOUBLE-BYTE-AWARE
				result.appendCodePoint(ck);
			}

			assert Utils.invariant(k == tokenText.length() - closingBracketLength);

			boolean atOpeningAsterisk = k == openingBracketLength;
			if (!atOpeningAsterisk && !wsSpaceSeen) {
				if (protectedPrefixLength <= k
						&& k <= tokenText.length() - protectedSuffixLength) {
					result.append(' ');
					wsSpaceSeen = true;
				}
			}

			assert Utils.invariant(k == tokenText.length()
					- closingBracketLength);

			while (k < tokenText.length()) {
				int ck = tokenText.codePointAt(k);

				k += Character.charCount(ck);
				// DOUBLE-BYTE-AWARE
				result.appendCodePoint(ck);
			}

			assert Utils.noop();            
            return result;
		}

		PrologIndenter indenter = syntax.getIndenter();

		{
			int k = 0;

			int nBlankContiguousLines = 0;

			for (int line = 0; line < nLines; line++) {
				// set when this all-blank line exceeds the allowed run of blank lines
				boolean avoid = false;

				IRegion lineInfo = lineTracker.getLineInformation(line);
				final String lineDelimiter = lineTracker.getLineDelimiter(line);
				assert Utils.invariant(lineInfo.getOffset() <= k);

				// Clamps the global protected prefix to this line. A prefix of 10 and a line at
				// offset 6, length 8, give 4.
				final int lineProtectedPrefixLength = Math
						.max(
								lineInfo.getOffset(),
								Math
										.min(protectedPrefixLength, RegionUtils
												.exclusiveEnd(lineInfo)))
						- lineInfo.getOffset();
				// Token offset where the protected suffix begins; lines starting after it are left
				// untouched.
				final int pivot = (tokenText.length() - protectedSuffixLength);
				final int lineProtectedEndOffset = Math.max(lineInfo
						.getOffset(), Math.min(RegionUtils
						.exclusiveEnd(lineInfo), pivot));
				final int lineProtectedSuffixLength = (RegionUtils
						.exclusiveEnd(lineInfo) - lineProtectedEndOffset);

				// the final line also keeps its closing bracket
				final int lineSpecialSuffixLength1 = (line == finalNl) ? Math
						.max(lineProtectedSuffixLength,
								closingBracketLength)
						: lineProtectedSuffixLength;
				int indentOnlySuffixLength = 0;
				// Indent-only mode protects everything after the leading whitespace, so only the
				// indent changes; on the first line the opening bracket is not counted.
				if (indentOnly) {
					indentOnlySuffixLength = RegionUtils
							.exclusiveEnd(lineInfo) - skipWhitespace(
							tokenText, lineInfo.getOffset(), RegionUtils
									.exclusiveEnd(lineInfo));
					if (line == 0) {
						indentOnlySuffixLength = Math.min(lineInfo.getLength()
								- openingBracketLength, indentOnlySuffixLength);
					}
				}
				final int lineSpecialSuffixLength = Math
				.max(lineSpecialSuffixLength1, indentOnlySuffixLength);

				assert Utils.invariant(lineProtectedPrefixLength
						+ lineProtectedSuffixLength <= lineInfo.getLength());

				boolean wholeLineIsProtected1;
				boolean wholeLineIsProtected2;
				// The whole line lies inside the protected prefix or after the start of the
				// protected suffix, and is copied unchanged.
				wholeLineIsProtected1 = (RegionUtils.exclusiveEnd(lineInfo) <= protectedPrefixLength);
				wholeLineIsProtected2 = pivot < lineInfo.getOffset();
				boolean wholeLineIsProtected = wholeLineIsProtected1
						|| wholeLineIsProtected2;
				assert Utils
						.invariant(wholeLineIsProtected ? (lineProtectedPrefixLength
								+ lineProtectedSuffixLength == lineInfo
								.getLength())
								: true);
				// Start of this line's output, so a dropped blank line can be truncated back to
				// here.
				int sLineOffset = result.length();

				/* measure leading and trailing whitespace */
				int lineLeadingWhitespaceLength = skipWhitespace(tokenText,
						lineInfo.getOffset(), RegionUtils
								.exclusiveEnd(lineInfo))
						- lineInfo.getOffset();
				int lineTrailingWhitespaceLength;
				{
					int i;
					for (i = RegionUtils.exclusiveEnd(lineInfo); lineInfo
							.getOffset()
							+ lineLeadingWhitespaceLength < i;) {

						int cp = tokenText.codePointBefore(i);

						if (Character.isWhitespace(cp)) {
							i -= Character.charCount(cp);
							// DOUBLE-BYTE-AWARE
						} else
							break;
					}
					lineTrailingWhitespaceLength = RegionUtils
							.exclusiveEnd(lineInfo)
							- i;

				}
				assert Utils.invariant(lineLeadingWhitespaceLength
						+ lineTrailingWhitespaceLength <= lineInfo.getLength());
				boolean allBlankLine = lineLeadingWhitespaceLength
						+ lineTrailingWhitespaceLength == lineInfo.getLength();

				boolean trimThisWhitespaceSpan = false;

				boolean wantSpace;

				if (line == 0) {
					assert Utils.invariant(k == 0);
					// process the initial "/*" .
					for (int n = openingBracketLength; k < n;) {
						int ck = tokenText.codePointAt(k);

						k += Character.charCount(ck);

						// DOUBLE-BYTE-AWARE
						result.appendCodePoint(ck);
					}
					// Asks for one space between the opening bracket and the first text, cancelled
					// once any protected prefix character is copied.
					wantSpace = true;

					// copy the protected prefix as is
					for (int n = lineInfo.getOffset()
							+ lineProtectedPrefixLength; k < n;) {
						int ck = tokenText.codePointAt(k);
						k += Character.charCount(ck);
						// DOUBLE-BYTE-AWARE

						result.appendCodePoint(ck);

						wantSpace = false;
						trimThisWhitespaceSpan = Character.isWhitespace(ck);
					}
				} else {
					assert Utils.invariant(line > 0);
					for (int n = lineInfo.getOffset()
							+ lineProtectedPrefixLength; k < n;) {
						int ck = tokenText.codePointAt(k);

						k += Character.charCount(ck);
						// DOUBLE-BYTE-AWARE

						result.appendCodePoint(ck);

						trimThisWhitespaceSpan = Character.isWhitespace(ck);
					}
					wantSpace = false;
				}
				if (!wholeLineIsProtected) {
					boolean trimNextWhitespaceSpan = true;
					if (line > 0) {
						int nextMinCol = openingAsteriskVisualColumn;
						assert Utils
								.invariant(sLineOffset == result.length() ? line > 0
										: true);

						// lines starting with '*' line up under the opening asterisk
						int column;
						// On the last line, a lone closing bracket or text starting with '*' lines
						// up under the opening asterisk; any other text goes to the interior
						// indent.
						if (line == finalNl) {
							column = (lineLeadingWhitespaceLength + closingBracketLength == lineInfo
									.getLength()) ? nextMinCol
									: (tokenText.charAt(lineInfo.getOffset()
											+ lineLeadingWhitespaceLength) != '*') ? minCol
											: nextMinCol;
						} else if (allBlankLine) {
							// Blank lines get no indent; their whitespace is trimmed as trailing
							// whitespace.
							assert Utils.invariant(!indentBlankCommentLines());
							column = 0;
						} else {
							column = (tokenText.charAt(lineInfo.getOffset()
									+ lineLeadingWhitespaceLength) != '*') ? minCol
									: nextMinCol;
						}
						final int kLineColumn = k - lineInfo.getOffset();
						assert Utils
								.invariant(lineProtectedPrefixLength == kLineColumn);
						// Nothing from this line is written yet and no part of the indent is
						// protected, so a fresh indent is written and the old leading whitespace
						// is dropped by the copy loop below.
						if (sLineOffset == result.length()
								&& Utils.invariant(lineProtectedPrefixLength == 0)
								&& lineLeadingWhitespaceLength <= lineInfo
										.getLength()
										- lineProtectedSuffixLength) {
							assert Utils
									.invariant(lineProtectedPrefixLength == 0
											&& kLineColumn == 0
											&& lineInfo.getLength() >= lineProtectedSuffixLength);

							assert Utils
									.invariant(lineProtectedPrefixLength <= kLineColumn
											&& kLineColumn <= lineInfo
													.getLength()
													- lineProtectedSuffixLength);
							// write a fresh indent; the old leading whitespace is trimmed below
							result.append(indenter.indentString(column));
							trimThisWhitespaceSpan = true;
							wantSpace = false;
						} else if (kLineColumn <= lineLeadingWhitespaceLength) {
							// Visual column the existing leading whitespace reaches.
							final int column1 = indenter.visualColumn(tokenText,
									lineInfo.getOffset(), lineInfo.getOffset()
											+ lineLeadingWhitespaceLength);
							assert Utils
									.invariant(lineProtectedPrefixLength == kLineColumn);
							boolean giveUp;
							if (column == column1) {
								trimNextWhitespaceSpan = false;
								trimThisWhitespaceSpan = false;
								giveUp = false;
							} else {
								StringBuilder oldLeadingWhitespace = new StringBuilder();
								oldLeadingWhitespace.append(tokenText, lineInfo
										.getOffset(), lineInfo.getOffset()
										+ lineLeadingWhitespaceLength);
								// A tab anywhere in the leading whitespace keeps that indentation
								// unchanged.
								int tabIdx = tokenText.indexOf('\t', lineInfo
										.getOffset());
								// leave tab-indented lines alone
								boolean contiguousTabs = tabIdx != -1
										&& tabIdx < lineInfo.getOffset()
												+ lineLeadingWhitespaceLength;
								if (contiguousTabs) {
									giveUp = true;
								} else {
									if (column > column1) {
										result.append(indenter.indentString(column1, column));
									} else if (column < column1) {
										final int lineLeadingWhitespaceProtectedSuffixLength = lineLeadingWhitespaceLength
												- Math
														.min(
																lineLeadingWhitespaceLength,
																lineInfo.getLength()
																		- lineProtectedSuffixLength);
										final int lineUnprotectedLeadingWhitespaceLength = lineLeadingWhitespaceLength
												- (lineProtectedPrefixLength + lineLeadingWhitespaceProtectedSuffixLength);
										assert Utils
												.invariant(lineLeadingWhitespaceLength == lineProtectedPrefixLength
														+ lineUnprotectedLeadingWhitespaceLength
														+ lineLeadingWhitespaceProtectedSuffixLength);
										final int extraneousIndent;
										extraneousIndent = column1 - column;

										// skip the surplus unprotected leading whitespace
										k += Math.min(extraneousIndent,
												lineUnprotectedLeadingWhitespaceLength);
									}
									trimNextWhitespaceSpan = false;
									trimThisWhitespaceSpan = false;
									giveUp = false;
								}
							}
							if (giveUp) {
								trimNextWhitespaceSpan = false;
								trimThisWhitespaceSpan = false;
							}
						} else {
							assert Utils.noop();
						}
					}

					final int exclusiveEnd;

					// Content ends before trailing whitespace or the special suffix, whichever is
					// longer; the suffix is copied verbatim later.
					exclusiveEnd = RegionUtils
							.exclusiveEnd(lineInfo)
							- Math.max(lineTrailingWhitespaceLength, lineSpecialSuffixLength);
					for (int n = exclusiveEnd; k < n;) {
						int ck = tokenText.codePointAt(k);
						k += Character.charCount(ck);

						if (Character.isWhitespace(ck)) {
							if (trimThisWhitespaceSpan) {
								// drop this whitespace
								assert Utils.noop();
							} else if (k == n
									&& Character.isWhitespace(tokenText
											.codePointAt(k))
									&& trimNextWhitespaceSpan) {
								// drop the last whitespace as well
								assert Utils.noop();
							} else {
								result.appendCodePoint(ck == '\t' ? ' ' : ck);
								// After one copied whitespace, the rest of the run is dropped when
								// trimming is on, collapsing runs to one space.
								trimThisWhitespaceSpan = trimNextWhitespaceSpan;
							}
						} else {
							if (wantSpace) {
								result.append(' ');
							}

							result.appendCodePoint(ck);

							trimThisWhitespaceSpan = false;
							trimNextWhitespaceSpan = true;
						}

						wantSpace = false;
					}

					// skip trailing whitespace
					if (lineTrailingWhitespaceLength > lineSpecialSuffixLength) {
						int n = RegionUtils.exclusiveEnd(lineInfo) - lineSpecialSuffixLength;
						while (k < n) {
							int ck = tokenText.codePointAt(k);
							k += Character.charCount(ck);
							assert Utils.invariant(Character.isWhitespace(ck));
						}
					}
					assert Utils.invariant(RegionUtils
							.exclusiveEnd(lineInfo) - lineSpecialSuffixLength <= k);

					assert Utils.invariant(protectedPrefixLength <= k);
					if (indentOnly) {
						assert Utils.noop();
					} else if (!trimThisWhitespaceSpan
							&& (k == tokenText.length()
									- closingBracketLength)) {
						assert Utils.invariant(line == finalNl);
						if (wantSpace && protectedPrefixLength <= k
								&& k <= tokenText.length()
										- protectedSuffixLength) {
							wantSpace = false;

							result.append(' ');
						}
					}
				}

				// append the rest of the line as is
				final int lineEnd = RegionUtils.exclusiveEnd(lineInfo);
				// Copies the protected suffix, the closing bracket or the indent-only suffix
				// verbatim.
				while (k < lineEnd) {
					int ck = tokenText.codePointAt(k);
					if (!Character.isWhitespace(ck)) {
						if (wantSpace && protectedPrefixLength <= k
								&& k <= tokenText.length()
										- protectedSuffixLength) {
							assert Utils.tellme();
							if (k <= tokenText.length() - closingBracketLength) {
								result.append(' ');
							} 
							}
					}
					k += Character.charCount(ck);

					result.appendCodePoint(ck);
					wantSpace = false;
				}

				assert Utils.invariant(allBlankLine
						? (line > 0 && line < finalNl && lineDelimiter != null)
						: true);
				if (lineDelimiter != null) {
					/* handle contiguous blank lines */
					if (allBlankLine) {
						++nBlankContiguousLines;
						int following = 0;
						for (int l = line + 1; l < nLines; ++l) {
							boolean nonWSSeen = false;
							IRegion lInfo = lineTracker.getLineInformation(l);
							int cks;
							for (int m = lInfo.getOffset(); m < RegionUtils
									.exclusiveEnd(lInfo); m += Character
									.charCount(cks)) {
								cks = Character.codePointAt(tokenText, m);
								if (!Character.isWhitespace(cks)) {
									nonWSSeen = true;
									break;
								}
							}
							if (nonWSSeen)
								break;
							following++;
						}
						// Counts this blank line, the earlier blank lines in its run and the blank
						// lines still to come; while that total exceeds the limit, the line is
						// dropped. With a limit of 1 and three blank lines in a row, the first two
						// are dropped and the last is kept.
						if (nBlankContiguousLines + following > maximumNumberOfCommentBlankLines()) 
							{
								avoid = true; 
							}
					}
					else {
						nBlankContiguousLines = 0;
					}
					// A blank line is dropped only when it and its delimiter lie wholly outside
					// both protected ranges, and never in indent-only mode; k still advances past
					// the delimiter, so input and output stay in step.
					if (avoid
							&& protectedPrefixLength <= lineInfo.getOffset()
							&& RegionUtils.exclusiveEnd(lineInfo)
									+ lineDelimiter.length() <= tokenText.length()
									- protectedSuffixLength 
									&& !indentOnly) {
						assert Utils.invariant(indentBlankCommentLines()
								|| result.length() == sLineOffset);

						// drop this blank line together with its delimiter
						result.setLength(sLineOffset);
						assert Utils.invariant(nBlankContiguousLines > 0);

						--nBlankContiguousLines;

						assert Utils.noop();
					} else {
						result.append(lineDelimiter);
					}
					k += lineDelimiter.length();
				}
			}
		}

		return result;
	}

	/**
	 * Return the length of the closing bracket at the end of {@code chars}, that is, the final
	 * <code>"*&#47;"</code> together with any asterisks immediately preceding it.
	 * 
	 * @param chars
	 *            text ending with <code>"*&#47;"</code>
	 * @return the length of the closing bracket, at least 2
	 */
	public static int closingBracketLength(CharSequence chars) {
		assert Utils.invariant(chars.length() >= "*/".length());

		assert Utils.invariant("*/".equals(chars.subSequence(
				chars.length() - 2, chars.length()).toString()));
		int i = chars.length() - 2;
		// Stops at index 0, so the result is always shorter than the text.
		while (i > 0 && chars.charAt(i - 1) == '*') {
			i--;
		}
		int closingBracketLengthL = chars.length() - i;

		assert Utils.invariant(2 <= closingBracketLengthL
				&& closingBracketLengthL < chars.length());
		return closingBracketLengthL;
	}
	
	/**
	 * Offset from left margin when indenting comments.
	 */
	public static int bracketedCommentInteriorIndent(PortraySyntax syntax) {
		// Interior text starts two columns right of the opening asterisk, which sits at the start
		// column plus 1.
		return 3;
	}

	private static int nSpacesAfterProtectedTermLeftBracket() {
		return 1;
	}

	private static int nSpacesBeforeProtectedTermRightBracket() {
		return 1;
	}

	public static boolean isTrimmableTrailingWhitespace(int cp) {
		// Form feed is whitespace but is never trimmed.
		return (Character.isWhitespace(cp) ||
				// CR is in the ISOControl category
				Character.isISOControl(cp))
				// keep FF (page breaks)
				&& cp != 0x0C;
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
     * Switches for legacy behaviour, read once from the combined preference store.
     */
    public static class ObscureSetting {
        /**
         * Preference P_USE_LEGACY_INDENT_LINES.
         */
        public static final boolean USE_LEGACY_INDENT_LINES;

        /**
         * Preference P_USE_LEGACY_PORTRAY_SELECT.
         */
        public static final boolean USE_LEGACY_PORTRAY_SELECT;

        /**
         * Preference P_USE_LEGACY_OPERATOR_SPACING.
         */
        public static final boolean USE_LEGACY_OPERATOR_SPACING;

        static {
            // Read once during class initialisation, so preference changes made after the first
            // access are not seen. The plugin must already be available at that point.
            USE_LEGACY_INDENT_LINES = Plugin.getDefault().getCombinedPreferenceStore().getBoolean("P_USE_LEGACY_INDENT_LINES");
            USE_LEGACY_PORTRAY_SELECT = Plugin.getDefault().getCombinedPreferenceStore().getBoolean("P_USE_LEGACY_PORTRAY_SELECT");
            USE_LEGACY_OPERATOR_SPACING = Plugin.getDefault().getCombinedPreferenceStore().getBoolean("P_USE_LEGACY_OPERATOR_SPACING");
        }
    }

    /**
     * Reworks the layout of one read element in the style set by the indenter, then hands the
     * adjusted portray infos to portrayElementStepFinalize. If the text cannot be read as a term,
     * ls is returned unchanged, and edits reaching outside ls.iLimitRegion are skipped.
     */
    private static LimitedString portrayElementStep(final LimitedString ls,
                                                    final PortraySyntax portraySyntax,
                                                    final PrologLoadUnitModel pluginModel)
    {
        String originalText = ls.iString;
        IRegion limitRegion = ls.iLimitRegion;
        PrologTextItem originalReadItem = getReadItem(originalText, portraySyntax);
        Term originalTerm;

        if (originalReadItem != null) {
            originalTerm = originalReadItem.getTerm(false);
        } else {
            originalTerm = null;
        }

        if (originalTerm == null) {
            assert Utils.unexpected();
            return ls;
        }

        // Writing the term with its portray infos must reproduce the original text exactly, and
        // reading that text must give an equivalent term. The changes below touch only layout and
        // brackets.
        assert Utils.invariant(Objects.equals(originalText, new Writer(portraySyntax, getPortrayInfos(originalReadItem)).writeq(originalTerm, true)));

        boolean avoidBracketsInBraces = true;

        Token[] originalTermTokens = originalReadItem.getTokens();
        PortrayInfos pInfos = getPortrayInfos(originalReadItem);
        ILineTracker lineTracker = lineTracker(originalText);
        assert Utils.invariant(TermUtils.equivalent(originalTerm, PrologCore.readFromString(originalText, portraySyntax)));

        final boolean aggressiveReplace = true;

        PrologIndenter indenter = portraySyntax.getIndenter();

        boolean protectGuardLine = indenter.getProtectGuardLine();
        boolean protectSingleLineText = indenter.getProtectSingleLineText();
        int indentAfterOpen = indenter.getIndentAfterOpen();

        Map<ITerm, Parent> parentMap = parentMap(originalTerm, pluginModel, null);
        Set<ITerm> wantParen = new HashSet<>();
        Set<ITerm> doIterators = new HashSet<>();
        Set<ITerm> doIteratorsList = new HashSet<>();
        Set<ITerm> dcgTerminalsListList = new HashSet<>();

        // A term with do-iterator context goes to doIterators; only otherwise can DCG terminal
        // context put it in dcgTerminalsListList, so no term lands in both.
        for (Map.Entry<ITerm,Parent> e : parentMap.entrySet()) {
            Parent parent = e.getValue();
            if (parent.hasContext(CONTEXT_DO_ITERATOR)) {
                doIterators.add(e.getKey());
            } else if (parent.hasContext(CONTEXT_DCG|CONTEXT_DCG_TERMINALS)) {
                dcgTerminalsListList.add(e.getKey());
            }
        }
        // Conjunctions with a do-iterator as either argument are the commas between iterators and
        // get their own layout further down.
        for (ITerm subTerm : Term.subTerms(originalTerm)) {
            if (Term.isCallable(subTerm, Name.COMMA, 2)) {
                if (doIterators.contains(subTerm.getArg(0)) ||
                    doIterators.contains(subTerm.getArg(1)))
                {
                    doIteratorsList.add(subTerm);
                }
            }
        }

        assert Utils.noop();

        Set<ITerm> protectedTerms = new HashSet<>();
        final ArrayList<ITerm> cuts = new ArrayList<>();
        ITerm neckTermOrNull = null;

        for (ITerm subTerm : Term.subTerms(originalTerm)) {
            Parent parent = parentMap.get(subTerm);
            // Subterms missing from parentMap are neither goals nor clause parts and are skipped
            // here.
            if (parent == null) {
                assert Utils.happens();
                continue;
            }
            if (parent.hasContext(CONTEXT_GOAL_EPHEMERAL)) {
                boolean isDCG = parent.hasContext(CONTEXT_DCG|CONTEXT_DCG_SPECIAL);
                if (Term.isCompound(subTerm)) {
                    // For ordinary goals the suppressed arguments count toward the arity, while
                    // DCG goals use the written arity. Control constructs are recognized only when
                    // no arguments are suppressed, since only then is the written term the whole
                    // goal.
                    int arity = isDCG
                        ? subTerm.getArity()
                        : subTerm.getArity() + parent.getSuppressedArgs();
                    if (parent.getSuppressedArgs() == 0) {
                        if (Term.isCallable(subTerm, Name.COMMA) &&
                            arity == 2)
                        {
                            assert Utils.noop();
                        } else if (Term.isCallable(subTerm, Name.SEMICOLON) &&
                                   arity == 2)
                        {
                            wantParen.add(subTerm);
                        } else if (Term.isCallable(subTerm, Name.DO) &&
                                   arity == 2)
                        {
                            wantParen.add(subTerm);
                        } else if (Term.isCallable(subTerm, Name.MINUS_GT) &&
                                   arity == 2)
                        {
                            // The same term can have several Parent records stacked on itself, so
                            // climb until the record belongs to a different term. An if-then
                            // directly under a disjunction is already bracketed by it, as in "( C
                            // -> T ; E )", so only a free-standing if-then gets its own
                            // parentheses. When no enclosing term is known, it is parenthesized
                            // anyway.
                            Parent grandParent = parent;
                            // Skip the parents that refer to the term itself.
                            do {
                                grandParent = grandParent.getParent();
                            } while (grandParent != null &&
                                     grandParent.getParentTerm() == subTerm);
                            ITerm grandTerm;
                            if (grandParent != null &&
                                (grandTerm = grandParent.getParentTerm()) != null)
                            {
                                if (Term.isCallable(grandTerm, Name.SEMICOLON, 2)) {
                                    assert Utils.expect(wantParen.contains(grandTerm));
                                } else {
                                    wantParen.add(subTerm);
                                }
                            } else {
                                assert Utils.tellme(); // Grand parent term not available ...
                                wantParen.add(subTerm);
                            }

                            assert Utils.noop();

                            boolean compactGuardLine = true;

                            // When the condition of an if-then fits on one line and starts on the
                            // same line as the "->" name token, all its subterms are protected, so
                            // no line breaks are inserted into it.
                            if (compactGuardLine &&
                                subTerm.getArity() == arity &&
                                arity == 2)
                            {
                                ITerm guard = subTerm.getArg(0);
                                if (isSingleLine(guard, originalTerm, lineTracker))
                                {
                                    // The scanner Term carrying source regions is found again by
                                    // path. requireNonNull makes a missing path throw instead of
                                    // going on without regions.
                                    Term originalSubTerm = Objects.requireNonNull(TermUtils.select(originalTerm,
                                            Objects.requireNonNull(TermUtils.pathTo(originalTerm, subTerm))));

                                    Term originalGuard = originalSubTerm.getArg(0);
                                    IRegion r = originalSubTerm.getNameRegion();
                                    if (RegionUtils.isValid(r))
                                    {
                                        try {
                                            int guardL = originalSubTermFirstLine(guard, originalTerm, originalTerm, lineTracker);
                                            int mgtL = lineTracker.getLineNumberOfOffset(r.getOffset());
                                            if (guardL == mgtL) {
                                                protectedTerms.addAll(Term.subTermsSet(originalGuard));
                                            }
                                        } catch (BadLocationException e1) {
                                            assert Utils.unexpected();
                                            PluginLog.logError(e1);
                                        }
                                    }
                                }
                            }

                        } else {
                            assert Utils.noop();
                        }
                    } else {
                        assert Utils.noop();
                    }
                } else if (Term.isAtom(subTerm, Name.CUT)) {
                    cuts.add(subTerm);
                }
            } else if (parent.hasContext(CONTEXT_HEAD_EPHEMERAL)) {
                assert Utils.noop();
            } else if (parent.hasContext(CONTEXT_TEXT_CLAUSE)) {
                // A clause or DCG rule with two arguments is the neck term, and at most one is
                // expected.
                if (subTerm.getArity() == 2) {
                    assert Utils.expect(neckTermOrNull == null);
                    neckTermOrNull = subTerm;
                } else {
                    assert Utils.noop();
                }
            } else if (parent.hasContext(CONTEXT_TEXT_DCG)) {
                if (subTerm.getArity() == 2) {
                    assert Utils.expect(neckTermOrNull == null);
                    neckTermOrNull = subTerm;
                } else {
                    assert Utils.noop();
                }
            } else if (parent.hasContext(CONTEXT_TEXT_CONDITIONAL)) {
                assert Utils.noop();
            } else if (parent.hasContext(CONTEXT_TEXT_DIRECTIVE)) {
                assert Utils.noop();
            } else if (parent.hasContext(CONTEXT_DO_ITERATOR)) {
                assert Utils.noop();
            } else {
                assert Utils.noop();
            }
        }

        boolean protectAllGuards = true;

        boolean onlyProtectSingleLineTerms = true;
        ITerm protectedNeck = null;

        // Extra line breaks are used unless the indenter protects single-line text and the neck
        // term lies on a single line (the whole term when there is no neck). So a clause written
        // on one line stays on one line.
        boolean extraLineBreaks = !protectSingleLineText || !isSingleLine(neckTermOrNull != null ? neckTermOrNull : originalTerm, originalTerm, lineTracker);

        Set<ITerm> protectings;
        if (protectGuardLine) {
            Set<ITerm> protectingsTmp = null;
            if (! cuts.isEmpty()) {

                Map<Integer,ITerm> cutsAtLine = new HashMap<>();
                try {
                    ITerm firstProtectedCut = null, lastProtectedCut = null;

                    for (ITerm cut : cuts) {
                        int cutL = originalSubTermFirstLine(cut, originalTerm, originalTerm, lineTracker);
                        // Only the first cut seen on each line becomes a protecting cut, and later
                        // cuts on the same line add nothing. Example: "!, a, !" written on one
                        // line yields a single entry for that line.
                        if (cutsAtLine.putIfAbsent(cutL, cut) == null) {
                            assert Utils.noop();
                            if (firstProtectedCut == null)
                                firstProtectedCut = cut;
                            lastProtectedCut = cut;
                        } else {
                            assert Utils.noop();
                        }
                    }
                    protectingsTmp = new HashSet<>(cutsAtLine.values());

                    ITerm guard = null;
                    if (neckTermOrNull != null) {
                        guard = neckTermOrNull.getArg(0);
                    }
                    // Walks subterms in iteration order up to the last protected cut, so nothing
                    // after it is ever protected. A subterm other than the neck is protected only
                    // if its last line holds a protecting cut and it fits on one line, so goals
                    // sharing a line with a cut stay on that line.
                    Iterator<Term> it = Term.subTerms(originalTerm).iterator();

                    while (it.hasNext()) {
                        ITerm subTerm;
                        subTerm = it.next();

                        if (subTerm == neckTermOrNull) {
                            assert Utils.noop();
                        } else if (subTerm == guard) {
                            // The guard (argument 0 of the neck) is taken out through the iterator
                            // instead of being considered for protection.
                            it.remove();
                        } else if (subTerm == lastProtectedCut) {
                            break;
                        } else {
                            int subTermL = originalSubTermLastLine(subTerm, originalTerm, originalTerm, lineTracker);
                            ITerm protecting = cutsAtLine.get(subTermL);

                            if (protecting != null) {
                                boolean protect = true;
                                if (! isSingleLine(subTerm, originalTerm, lineTracker))
                                {
                                    protect = false;
                                }
                                if (protect) {
                                    protectedTerms.add(subTerm);
                                }
                            } else {
                                assert Utils.noop();
                            }
                            assert Utils.noop();
                        }
                    }

                    // Terms that contain a protecting cut are not protected themselves.
                    Map<ITerm,ITerm> gdMap = new HashMap<>();
                    // The ancestor walk relies on subTerms yielding each compound before its
                    // arguments. gdMap gets a child-to-parent entry when the parent is visited, so
                    // by the time a protecting cut is reached, its whole chain of enclosing terms
                    // can be followed and removed from protectedTerms.
                    it = Term.subTerms(originalTerm).iterator();

                    while (it.hasNext()) {
                        ITerm subTerm = it.next();

                        if (protectingsTmp.contains(subTerm)) {
                            ITerm parentTerm = subTerm;
                            while ((parentTerm = gdMap.get(parentTerm)) != null) {
                                if (protectedTerms.remove(parentTerm)) {
                                    assert Utils.noop();
                                }
                            }
                        }

                        if (Term.isCompound(subTerm)) {
                            for (int i = 0; i < subTerm.getArity(); i++) {
                                gdMap.put(subTerm.getArg(i), subTerm);
                            }
                        }
                    }

                    if  (neckTermOrNull != null) {
                        Term originalNeckTerm = Objects.requireNonNull(TermUtils.select(originalTerm,
                                Objects.requireNonNull(TermUtils.pathTo(originalTerm, neckTermOrNull))));
                        IRegion r = originalNeckTerm.getNameRegion();
                        if (RegionUtils.isValid(r)) {
                            int neckL = lineTracker.getLineNumberOfOffset(RegionUtils.inclusiveEnd(r));
                            // The neck is protected when a protecting cut sits on the line holding
                            // the last character of the neck operator, so "p :- !," keeps its
                            // line.
                            if (cutsAtLine.containsKey(neckL)) {
                                protectedNeck = neckTermOrNull;
                            }
                            assert Utils.noop();
                        }
                    }

                    assert Utils.noop();

                } catch (BadLocationException e) {
                    PluginLog.logError(e);
                }

                // Cuts themselves never stay in protectedTerms; they only act as protecting cuts.
                protectedTerms.removeAll(cuts);
            }
            // If a BadLocationException ended the cut analysis before protectingsTmp was set,
            // nothing counts as protecting.
            protectings = protectingsTmp != null ? protectingsTmp : Collections.<ITerm>emptySet();
        } else {
            protectings = Collections.emptySet();
        }

        // Clean up existing portraying whitespace
        {
            pInfos.removeFunctorEOLLayout();

            Iterator<Term> it = Term.subTerms(originalTerm).iterator();
            while (it.hasNext()) {
                ITerm subTerm = it.next();
                // The root term with no closing bracket after it is the last thing before the full
                // stop. Its trailing whitespace is therefore trimmed as well, not only redundant
                // layout.
                boolean lastOutputSubTerm = subTerm == originalTerm && pInfos.getPostBracket(subTerm) == null;
                pInfos.replacePreLayout(subTerm, cleanupWhitespaceLayout(getPreLayout(pInfos, subTerm)));
                pInfos.replacePostLayout(subTerm, cleanupWhitespaceLayout(getPostLayout(pInfos, subTerm),
                                                                          lastOutputSubTerm ? Trim.TRAILING_WHITE_SPACE : Trim.REDUNDANT));
                pInfos.replaceTermEOLLayout(subTerm, cleanupWhitespaceLayout(getTermEOLLayout(pInfos, subTerm)));

                PortrayedBracket preInfo = pInfos.getPreBracket(subTerm);
                PortrayedBracket postInfo = pInfos.getPostBracket(subTerm);
                if (preInfo != null) {
                    pInfos.replacePreLayout(preInfo, cleanupWhitespaceLayout(getPreLayout(pInfos, preInfo)));
                    pInfos.replacePostLayout(preInfo, cleanupWhitespaceLayout(getPostLayout(pInfos, preInfo)));
                }
                if (postInfo != null) {
                    pInfos.replacePreLayout(postInfo, cleanupWhitespaceLayout(getPreLayout(pInfos, postInfo)));
                    pInfos.replacePostLayout(postInfo, cleanupWhitespaceLayout(getPostLayout(pInfos, postInfo)));
                }
            }
        }

        assert Utils.noop();

        Set<ITerm> wantParen1 = new HashSet<>(wantParen);

        // A right-nested argument with the same name and arity as its wanted-paren parent is
        // covered by the parent's parentheses. Example: "a ; b ; c" reads as ;(a, ;(b, c)), so
        // only the outer disjunction gets brackets. For binary terms only argument 1 is checked.
        for (ITerm t : wantParen) {
            if (Term.isCompound(t, 2)) {
                for (int i = 1; i < t.getArity(); i++) {
                    ITerm arg = t.getArg(i);
                    if (Term.isCompound(arg, t.getName(), t.getArity())) {
                        wantParen1.remove(arg);
                    }
                }
            }
        }

        // A wanted-paren term whose enclosing term is {}/1 written with plain braces (no explicit
        // name string) is already grouped by the braces. It gets no extra parentheses.
        if (avoidBracketsInBraces) {
            assert Utils.noop();
            for (ITerm t : wantParen) {
                if (Term.isCompound(t, 2)) {
                    Parent parent = parentMap.get(t);
                    for (;
                         parent != null && parent.getParentTerm() == t;
                         parent = parent.getParent())
                    {
                    }

                    ITerm nextT = parent != null ? parent.getParentTerm() : null;
                    if (nextT != null && Term.isCallable(nextT, Name.EMPTY_CURLY, 1)) {
                        String braceNameString = pInfos.getNameString(nextT);
                        if (braceNameString == null) {
                            assert Utils.noop();
                            wantParen1.remove(t);
                        }
                        assert Utils.noop();
                    }
                    assert Utils.noop();
                }
            }
            assert Utils.noop();
        }

        for (ITerm t : wantParen1) {
            PortrayedBracketPair bracketedInfo = pInfos.getOuterBracketPair(t);

            if (bracketedInfo == null) {
                LayoutWrapper[] postLayout = null;
                Parent parent = parentMap.get(t);
                for (;
                     parent != null && parent.getParentTerm() == t;
                     parent = parent.getParent())
                {
                }
                ITerm nextT = parent != null ? parent.getParentTerm() : null;
                // Post layout is carried along only when t is the last argument of an operator
                // that takes a right argument; otherwise NO_LAYOUT is used.
                if (nextT != null &&
                    classifyOperatorness(nextT, portraySyntax.getOperators(), pInfos).takesRightArgument() &&
                    nextT.getArg(nextT.getArity()-1) == t)
                {
                    postLayout = getPostLayout(pInfos, t);
                    assert Utils.ignore(postLayout);
                }

                if (postLayout == null || postLayout.length <= 0) {
                    postLayout = PortrayInfo.NO_LAYOUT;
                }

                // Parentheses are added only if the term plus its carried post layout stays inside
                // limitRegion. Example: a term at offset 10 with length 5 and 2 characters of post
                // layout must be covered as offset 10, length 7; otherwise the term is skipped.
                if (limitRegion != null) {
                    assert Utils.expect(t != null);
                    assert Utils.expect(t instanceof Term);

                    if (t instanceof Term) {
                        IRegion subtermRegion = ((Term)t).getBracketedCST().getTermRegion();
                        int sz = 0;
                        for (int i = 0, len = postLayout.length; i < len; i++) {
                            LayoutWrapper lw = postLayout[i];
                            sz += lw.getString().length();
                        }
                        IRegion modifiedTermRegion = new Region(subtermRegion.getOffset(), subtermRegion.getLength() + sz);
                        if (! RegionUtils.covers(limitRegion, modifiedTermRegion)) {
                            assert Utils.noop();
                            continue;
                        }
                    }
                    assert Utils.noop();
                }
                if (postLayout.length > 0) {
                    pInfos.replacePostLayout(t, PortrayInfo.NO_LAYOUT);
                    pInfos.replacePostLayout(t, postLayout);
                    assert Utils.noop();
                }
                assert Utils.noop();
                pInfos.addBracketPair(t);
                assert Utils.noop();
            }
        }

        final boolean formatNonGoals = true;
        if (formatNonGoals) {

            boolean wantOperatorParent = false;
            Map<ITerm,ITerm> operatorParent = new HashMap<>();
            Operators operators = portraySyntax.getOperators();
            boolean spaceAroundAll = ! ObscureSetting.USE_LEGACY_OPERATOR_SPACING;
            boolean spaceForAllTerms = spaceAroundAll;

            if (spaceAroundAll) {
                wantOperatorParent = true;
            }
            wantOperatorParent = true;

            if (wantOperatorParent) {
                for (ITerm subTerm : Term.subTerms(originalTerm)) {
                    Operatorness opness = classifyOperatorness(subTerm, operators, pInfos);
                    switch (opness) {
                    case INFIX:
                        assert Utils.invariant(Term.isCompound(subTerm, 2));
                        operatorParent.put(subTerm.getArg(0), subTerm);
                        operatorParent.put(subTerm.getArg(1), subTerm);
                        break;
                    case PREFIX:
                        assert Utils.invariant(Term.isCompound(subTerm, 1));
                        operatorParent.put(subTerm.getArg(0), subTerm);
                        break;
                    case POSTFIX:
                        assert Utils.invariant(Term.isCompound(subTerm, 1));
                        operatorParent.put(subTerm.getArg(0), subTerm);
                        break;
                    default:
                        break;
                    }
                }
            }

            TermIterator<Term> subTerms = Term.subTerms(originalTerm);
            Iterable<Term> it;
            // Reversing the subterm order puts each argument before the terms enclosing it.
            // Whitespace set for an enclosing term is therefore applied after that of its
            // arguments.
            if (spaceAroundAll) {
                List<Term> reverseList = new ArrayList<>();
                for (Term term : subTerms) {
                    reverseList.add(term);
                }
                Collections.reverse(reverseList);
                it = reverseList;
            } else {
                it = subTerms;
            }

            final boolean fixIt = true;
            for (ITerm subTerm : it) {
                final boolean aggressiveFix = false;
                // A space count of -1 means leave that side as it is; 0 or more sets exactly that
                // many spaces.
                int preSpace = aggressiveFix ? 0 : -1;
                int postSpace = preSpace;
                // For an operand of an operator whose name needs spacing, one space goes on the
                // side facing the operator. That is after a left and before a right infix operand,
                // before a prefix operand, and after a postfix operand. Under a comma the left
                // operand gets no space and the right one a single space, giving "a, b".
                if (spaceAroundAll) {
                    ITerm parent = operatorParent.get(subTerm);
                    if (parent != null) {
                        if (operatorNameNeedsSpace(parent, pInfos, portraySyntax)) {
                            boolean infixLeft = false;
                            boolean infixRight = false;
                            Operatorness opness = classifyOperatorness(parent, operators, pInfos);
                            switch (opness) {
                            case NONE:
                                assert Utils.invariant(false);
                                break;
                            case INFIX:
                                if (parent.getArg(0) == subTerm) {
                                    infixRight = true;
                                } else {
                                    assert Utils.invariant(parent.getArg(1) == subTerm);
                                    infixLeft = true;
                                }
                                break;
                            case PREFIX:
                                assert Utils.invariant(parent.getArg(0) == subTerm);
                                infixLeft = true;
                                break;
                            case POSTFIX:
                                assert Utils.invariant(parent.getArg(0) == subTerm);
                                infixRight = true;
                                break;
                            default:
                                break;
                            }
                            if (infixLeft) {
                                preSpace = 1;
                            }
                            if (infixRight) {
                                postSpace = 1;
                            }
                        } else if (Term.isCompound(parent, Name.COMMA, 2)) {
                            boolean infixLeft = false;
                            boolean infixRight = false;
                            if (parent.getArg(0) == subTerm) {
                                infixRight = true;
                            } else {
                                assert Utils.invariant(parent.getArg(1) == subTerm);
                                infixLeft = true;
                            }
                            if (infixLeft) {
                                preSpace = 1;
                            }
                            if (infixRight) {
                                postSpace = 0;
                            }
                        }
                    }
                }

                if (spaceForAllTerms || ! parentMap.containsKey(subTerm)) {
                    PortrayedBracket preBracket = pInfos.getPreBracket(subTerm);
                    PortrayedBracket postBracket = pInfos.getPostBracket(subTerm);
                    // When brackets enclose the term, the term sits against them with no space
                    // inside. The requested spacing moves to the outermost bracket on each side,
                    // and between nested brackets the space is 0.
                    int innerPreSpace = preBracket == null ? preSpace : 0;
                    int innerPostSpace = postBracket == null ? postSpace : 0;

                    if (innerPreSpace >= 0) {
                        setWhitespaceBefore(subTerm, pInfos, innerPreSpace, fixIt);
                    }
                    if (innerPostSpace >= 0) {
                        setWhitespaceAfter(subTerm, pInfos, innerPostSpace, fixIt);
                    }

                    while (preBracket != null) {
                        PortrayedBracket nextBracket;
                        nextBracket = pInfos.getPreBracket(preBracket);
                        innerPreSpace = nextBracket == null ? preSpace : 0;
                        if (innerPreSpace >= 0) {
                            setWhitespaceBefore(preBracket, pInfos, innerPreSpace, fixIt);
                        }
                        innerPostSpace = 0;
                        setWhitespaceAfter(preBracket, pInfos, innerPostSpace, fixIt);
                        preBracket = nextBracket;
                    }
                    while (postBracket != null) {
                        PortrayedBracket nextBracket = pInfos.getPostBracket(postBracket);
                        innerPostSpace = nextBracket == null ? postSpace : 0;
                        innerPreSpace = 0;
                        setWhitespaceBefore(postBracket, pInfos, innerPreSpace, fixIt);
                        if (innerPostSpace >= 0) {
                            setWhitespaceAfter(postBracket, pInfos, innerPostSpace, fixIt);
                        }
                        postBracket = nextBracket;
                    }
                } else {
                    assert Utils.noop();
                }

                // Terms absent from parentMap are treated as data terms.
                if (! parentMap.containsKey(subTerm) && Term.isCompound(subTerm)) {
                    if (Term.isCompound(subTerm, Name.FULL_STOP, 2)) {
                        boolean trailingPeriodSpace = true;
                        boolean explicitListSpace = true;

                        if (pInfos.hasExplicitListBrackets(subTerm)) {
                            Parent parent = parentMap.get(subTerm);
                            if (parent == null) {
                                ITerm listTerm = subTerm;
                                // Explicit list elements get one space before every element but
                                // the first and none after, and the tail after "|" gets none at
                                // all. Example: "[a, b|T]".
                                for (int i = 0; Term.isCompound(listTerm, Name.FULL_STOP, 2); i++) {
                                    ITerm head = listTerm.getArg(0);
                                    int preCount = i == 0 ? 0 : 1;
                                    int postCount = 0;
                                    setWhitespaceAround(head, pInfos, preCount, 0, fixIt);
                                    if (pInfos.isExplicitListHT(listTerm)) {
                                        ITerm tail = listTerm.getArg(1);
                                        int prePeriodCount = 0;
                                        int postPeriodCount = 0;
                                        setWhitespaceAround(tail, pInfos, 0, 0, fixIt);
                                        break;
                                    } else {
                                        listTerm = listTerm.getArg(1);
                                    }
                                }
                            } else {
                                assert Utils.tellme();
                            }
                        }
                        assert Utils.noop();
                    } else if (classifyOperatorness(subTerm, operators, pInfos) == Operatorness.NONE) {
                        boolean removeEOLAfterOpenBrace = true;
                        boolean preserveInnerBraceEOL = true;
                        boolean preserveLeadingOpenBrace = !removeEOLAfterOpenBrace;
                        final boolean useNonLegacyStyle = true;

                        if (useNonLegacyStyle) {
                            addDataTermArgumentWhitespacePortrayInfos(subTerm, portraySyntax, pInfos, preserveLeadingOpenBrace, true);
                        }
                        else {
                            if (Name.EMPTY_LIST != subTerm.getName() && Name.EMPTY_CURLY != subTerm.getName() ||
                                subTerm.getName().getString() != null)
                            {
                                ITerm firstArg = subTerm.getArg(0);
                                Object key = firstArg;
                                for (PortrayedBracket preBracket = pInfos.getPreBracket(firstArg);
                                     preBracket != null;
                                     preBracket = pInfos.getPreBracket(preBracket))
                                {
                                    key = preBracket;
                                }
                                trimWhitespaceBefore(key, pInfos, true, preserveLeadingOpenBrace, fixIt);
                            } else {
                                assert Utils.noop();
                            }
                            if (useNonLegacyStyle) {
                                addDataTermArgumentWhitespacePortrayInfos(subTerm, portraySyntax, pInfos, preserveLeadingOpenBrace, true);
                            }
                        }
                        assert Utils.noop();
                    }
                }
            }
        }

        // Handles a top-level conjunction whose right argument is a DCG terminal list in head
        // context, as in a pushback head "p, [a] --> ...". Only the first such conjunction is
        // formatted.
        if (! dcgTerminalsListList.isEmpty()) {
            for (ITerm subTerm : Term.subTerms(originalTerm)) {
                Parent parent = parentMap.get(subTerm);
                if (parent == null) {
                    if (Term.isCallable(subTerm, Name.COMMA, 2)) {
                        if (dcgTerminalsListList.contains(subTerm.getArg(1))) {
                            Parent terminalsParent = parentMap.get(subTerm.getArg(1));
                            assert Utils.expect(terminalsParent != null);
                            if (terminalsParent != null &&
                                terminalsParent.hasContext(CONTEXT_DCG|CONTEXT_HEAD_EPHEMERAL))
                            {
                                WhiteSpace ws = WhiteSpace.spaces(1);

                                addTermArgumentWhitespacePortrayInfos(subTerm,
                                                                      portraySyntax,
                                                                      pInfos,
                                                                      WhiteSpace.empty(),
                                                                      WhiteSpace.spaces(1),
                                                                      ws);
                                assert Utils.noop();
                                break;
                            }
                        }
                    }
                }
            }
        }

        int startBracketSpace = nSpacesAfterProtectedTermLeftBracket();
        int endBracketSpace = nSpacesBeforeProtectedTermRightBracket();
        for (Map.Entry<ITerm, Parent> e : parentMap.entrySet()) {
            ITerm subTerm = e.getKey();
            Parent parent = e.getValue();
            boolean goalish = parent.hasContext(CONTEXT_GOAL_EPHEMERAL);

            PortrayedBracketPair executeInfo = pInfos.getOuterBracketPair(subTerm);
            if (executeInfo == null) {
            } else if (goalish) {
                // Replace the layout just inside the brackets.
                boolean guardGoalForceV1 = true;
                LayoutWrapper[] preLayout = getPreLayout(pInfos, subTerm);
                LayoutWrapper[] postLayout2 = getPostLayout(pInfos, subTerm);

                final int bracketWidth = 1;
                LayoutWrapper[] newPreLayout;
                LayoutWrapper[] newPostLayout;

                boolean guardGoalForceCompact = false;
                if (guardGoalForceV1) {
                    ITerm endPosition;
                    // Follows the last argument down to the rightmost leaf. If that leaf is a
                    // protecting cut and the bracketed goal is on one line, the brackets stay
                    // compact.
                    for (endPosition = subTerm;
                         Term.isCompound(endPosition);
                         endPosition = endPosition.getArg(endPosition.getArity()-1)) {
                        ;
                    }
                    if (protectings.contains(endPosition) &&
                        isSingleLine(subTerm, originalTerm, lineTracker))
                    {
                        guardGoalForceCompact = true;
                    }
                    assert Utils.noop();
                }

                if (! guardGoalForceCompact && extraLineBreaks && ! protectedTerms.contains(subTerm)) {
                    if (indenter.getUseNewlineAfterOpenBracket()) {
                        newPreLayout = new LayoutWrapper[]{new LayoutWrapper(portraySyntax.getLineDelimiter(), true)};
                    } else {
                        // The open bracket takes one column, so the content after it starts at
                        // indentAfterOpen. Example: indentAfterOpen 4 gives 3 spaces after "(",
                        // and the minimum is 1 space.
                        int nSpacesAfterOpenAtLineStart = Math.max(indentAfterOpen-1, 1);
                        newPreLayout = new LayoutWrapper[]{new LayoutWrapper(spaces(nSpacesAfterOpenAtLineStart, 1))};
                    }
                    newPostLayout = new LayoutWrapper[]{new LayoutWrapper(portraySyntax.getLineDelimiter(), true)};
                } else {
                    if (startBracketSpace > 0) {
                        newPreLayout = new LayoutWrapper[]{new LayoutWrapper(spaces(startBracketSpace, 1))};
                    } else {
                        newPreLayout = PortrayInfos.EMPTY_LAYOUT_WRAPPERS_ARRAY;
                    }
                    if (endBracketSpace > 0) {
                        newPostLayout = new LayoutWrapper[]{new LayoutWrapper(spaces(endBracketSpace, 1))};
                    } else {
                        newPostLayout = PortrayInfos.EMPTY_LAYOUT_WRAPPERS_ARRAY;
                    }
                }

                // Layout is replaced only when it holds nothing but whitespace, so comments inside
                // the brackets are kept.
                if (PortrayInfos.isEquivalent(preLayout, newPreLayout)) {
                    assert Utils.happens();
                } else if (isOnlyWhiteSpace(preLayout)) {
                    pInfos.replacePreLayout(subTerm, newPreLayout);
                } else {
                    assert Utils.todo("FIXME: We should probably not give up just because there is some comment");
                }
                if (PortrayInfos.isEquivalent(postLayout2, newPostLayout)) {
                    assert Utils.happens();
                } else if (isOnlyWhiteSpace(postLayout2)) {
                    pInfos.replacePostLayout(subTerm, newPostLayout);
                } else {
                    assert Utils.todo("FIXME: Heed aggressiveReplace");
                }
            } else {
                assert Utils.happens();
            }
        }

        assert Utils.noop();

        // The comma between do-iterators gets a line break only when extra line breaks apply and
        // the conjunction is not protected.
        for (ITerm iteratorConjunct : doIteratorsList) {
            WhiteSpace eol;
            if (extraLineBreaks && ! protectedTerms.contains(iteratorConjunct)) {
                eol = WhiteSpace.eol();
            } else {
                eol = WhiteSpace.def();
            }
            WhiteSpace ws = WhiteSpace.spaces(1);
            addTermArgumentWhitespacePortrayInfos(iteratorConjunct, portraySyntax, pInfos,
                                                  WhiteSpace.empty(), eol, ws);
        }

        // The neck keeps its line when no extra line breaks apply or when a protecting cut shares
        // its line.
        boolean neckIsProtected;
        if (! extraLineBreaks) {
            neckIsProtected = true;
        } else {
            neckIsProtected = protectedNeck != null;
        }

        assert Utils.noop();

        for (Map.Entry<ITerm, Parent> e : parentMap.entrySet()) {
            ITerm subTerm = e.getKey();
            Parent parent = e.getValue();
            if (! (subTerm instanceof ITextLocated)) {
                assert Utils.noop();
                continue;
            }
            WhiteSpace eol;
            if (extraLineBreaks && ! protectedTerms.contains(subTerm)) {
                eol = WhiteSpace.eol();
            } else {
                eol = WhiteSpace.def();
            }
            boolean protectedFunctor;
            if (! extraLineBreaks) {
                protectedFunctor = true;
            } else {
                // For a binary goal whose first argument is protected, no line break goes after
                // the operator. Without extra line breaks every functor counts as protected.
                protectedFunctor = Term.isCompound(subTerm, 2) && protectedTerms.contains(subTerm.getArg(0));
            }

            if (parent.hasContext(CONTEXT_GOAL_EPHEMERAL)) {
                boolean isDCG = parent.hasContext(CONTEXT_DCG|CONTEXT_DCG_SPECIAL);
                int arity = isDCG
                    ? subTerm.getArity()
                    : subTerm.getArity() + parent.getSuppressedArgs();
                boolean compactGuardBraces = true;

                if (Term.isCallable(subTerm, Name.COMMA) && arity == 2) {
                    WhiteSpace ws = WhiteSpace.spaces(1);
                    addTermArgumentWhitespacePortrayInfos(subTerm, portraySyntax, pInfos,
                                                          WhiteSpace.empty(),
                                                          protectedFunctor ? WhiteSpace.def() : eol,
                                                          ws);
                } else if (Term.isCallable(subTerm, Name.SEMICOLON) && arity == 2) {
                    if (extraLineBreaks && ! protectedTerms.contains(subTerm)) {
                        String explicitName = pInfos.getNameString(subTerm);
                        // After a disjunction operator on a broken line, the spacing is
                        // indentAfterOpen minus the operator's width, at least 1, so the next goal
                        // lines up with goals after an open bracket. Example: indentAfterOpen 4
                        // with ";" gives 3 spaces; an explicit name string uses its own length.
                        int textWidth = explicitName != null ? explicitName.length() : 1;
                        WhiteSpace ws = WhiteSpace.spaces(1);
                        addTermArgumentWhitespacePortrayInfos(subTerm, portraySyntax, pInfos,
                                                              eol,
                                                              WhiteSpace.spaces(Math.max(indentAfterOpen - textWidth, 1)),
                                                              ws);
                    } else if (startBracketSpace > 0) {
                        WhiteSpace ws = WhiteSpace.spaces(1);
                        addTermArgumentWhitespacePortrayInfos(subTerm, portraySyntax, pInfos,
                                                              WhiteSpace.spaces(startBracketSpace),
                                                              WhiteSpace.spaces(startBracketSpace),
                                                              ws);
                    } else {
                        WhiteSpace ws = WhiteSpace.spaces(1);
                        addTermArgumentWhitespacePortrayInfos(subTerm, portraySyntax, pInfos,
                                                              WhiteSpace.empty(), WhiteSpace.empty(), ws);
                    }
                } else if (Term.isCallable(subTerm, Name.MINUS_GT) && arity == 2) {
                    if (indenter.getUseNewlineBeforeArrow()) {
                        WhiteSpace ws = WhiteSpace.spaces(1);
                        addTermArgumentWhitespacePortrayInfos(subTerm, portraySyntax, pInfos, eol, eol, ws);
                    } else {
                        WhiteSpace ws = WhiteSpace.spaces(1);
                        addTermArgumentWhitespacePortrayInfos(subTerm, portraySyntax, pInfos,
                                                              WhiteSpace.spaces(1), eol, ws);
                    }
                } else if (Term.isCallable(subTerm, Name.DO) && arity == 2) {
                    WhiteSpace ws = WhiteSpace.spaces(1);
                    addTermArgumentWhitespacePortrayInfos(subTerm, portraySyntax, pInfos, eol, eol, ws);
                } else if (parent.hasContext(CONTEXT_DCG|CONTEXT_DCG_TERMINALS)) {
                    assert Utils.expect(! parent.hasContext(CONTEXT_HEAD_EPHEMERAL));
                    addGoalTermArgumentWhitespacePortrayInfos(subTerm, portraySyntax, pInfos);
                } else if (parent.hasContext(CONTEXT_DCG) &&
                           Term.isCallable(subTerm, Name.EMPTY_CURLY, 1) &&
                           pInfos.getNameString(subTerm) == null &&
                           arity == 1)
                {
                    ITerm arg = subTerm.getArg(0);
                    boolean forceCompact = false;
                    // Uses the same rightmost-leaf test as for bracketed goals. Braces whose last
                    // goal is a protecting cut, around a term on one line, stay compact.
                    if (compactGuardBraces) {
                        ITerm endPosition;
                        for (endPosition = arg;
                             Term.isCompound(endPosition);
                             endPosition = endPosition.getArg(endPosition.getArity()-1)) {
                            ;
                        }
                        if (protectings.contains(endPosition) &&
                            isSingleLine(subTerm, originalTerm, lineTracker))
                        {
                            forceCompact = true;
                        }
                        assert Utils.noop();
                    }

                    boolean relyOnDefaultCompact = false;
                    boolean singleLine;
                    if (forceCompact) {
                        singleLine = true;
                    } else if (extraLineBreaks && ! protectedTerms.contains(subTerm) || relyOnDefaultCompact) {
                        // With extra line breaks, braces holding a conjunction, a disjunction or a
                        // bracketed argument are split onto separate lines. Other contents keep
                        // the single-line or multi-line shape they had in the source.
                        if (Term.isCompound(arg, Name.COMMA, 2) &&
                            ! relyOnDefaultCompact)
                        {
                            singleLine = false;
                        }
                        else if (Term.isCompound(arg, Name.SEMICOLON, 2) &&
                                 avoidBracketsInBraces &&
                                 ! relyOnDefaultCompact)
                        {
                            singleLine = false;
                        } else if (pInfos.getPostBracket(arg) != null &&
                                   ! relyOnDefaultCompact)
                        {
                            singleLine = false;
                            assert Utils.tellme();
                        }
                        else {
                            singleLine = isSingleLine(arg, originalTerm, lineTracker);
                        }
                    } else {
                        singleLine = true;
                    }

                    LayoutWrapper[] preLayout = getPreLayout(pInfos, arg);
                    LayoutWrapper[] postLayout = getPostLayout(pInfos, arg);
                    LayoutWrapper[] newPreLayout;
                    if (singleLine) {
                        newPreLayout = new LayoutWrapper[]{new LayoutWrapper(spaces(1, 1))};
                    } else if (indenter.getUseNewlineAfterOpenBracket()) {
                        newPreLayout = new LayoutWrapper[]{new LayoutWrapper(portraySyntax.getLineDelimiter(), true)};
                    } else {
                        int nSpacesAfterOpenAtLineStart = Math.max(indentAfterOpen-1, 1);
                        newPreLayout = new LayoutWrapper[]{new LayoutWrapper(spaces(nSpacesAfterOpenAtLineStart, 1))};
                    }

                    if (PortrayInfos.isEquivalent(preLayout, newPreLayout)) {
                        assert Utils.happens();
                    } else if (isOnlyWhiteSpace(preLayout)) {
                        pInfos.replacePreLayout(arg, newPreLayout);
                    } else {
                        assert Utils.todo("FIXME: We should probably not give up just because there is some comment.");
                    }

                    LayoutWrapper[] newPostLayout;
                    if (singleLine) {
                        newPostLayout = new LayoutWrapper[]{new LayoutWrapper(spaces(1, 1))};
                    } else {
                        newPostLayout = new LayoutWrapper[]{new LayoutWrapper(portraySyntax.getLineDelimiter(), true)};
                    }

                    if (PortrayInfos.isEquivalent(postLayout, newPostLayout)) {
                        assert Utils.happens();
                    } else if (isOnlyWhiteSpace(postLayout)) {
                        pInfos.replacePostLayout(arg, newPostLayout);
                    } else {
                        assert Utils.todo("FIXME: Heed aggressiveReplace");
                    }
                } else if (Term.isCallable(subTerm, Name.COLON, 2)) {
                    WhiteSpace ws = WhiteSpace.spaces(1);
                    addTermArgumentWhitespacePortrayInfos(subTerm, portraySyntax, pInfos,
                                                          WhiteSpace.empty(), WhiteSpace.empty(), ws);
                } else if (Term.isCallable(subTerm, Name.SLASH, 2)) {
                    WhiteSpace ws = WhiteSpace.empty();
                    addTermArgumentWhitespacePortrayInfos(subTerm, portraySyntax, pInfos,
                                                          WhiteSpace.empty(), WhiteSpace.empty(), ws);
                } else {
                    addGoalTermArgumentWhitespacePortrayInfos(subTerm, portraySyntax, pInfos);
                }
            } else if (parent.hasContext(CONTEXT_HEAD_EPHEMERAL)) {
                boolean headTerminals = parent.hasContext(CONTEXT_DCG|CONTEXT_DCG_TERMINALS);
                if (headTerminals) {
                    addGoalTermArgumentWhitespacePortrayInfos(subTerm, portraySyntax, pInfos);
                } else {
                    assert Utils.expect(! parent.hasContext(CONTEXT_PI));
                    addGoalTermArgumentWhitespacePortrayInfos(subTerm, portraySyntax, pInfos);
                }
            } else if (parent.hasContext(CONTEXT_TEXT_CLAUSE)) {
                assert Utils.noop();
                WhiteSpace ws = WhiteSpace.spaces(1);
                addTermArgumentWhitespacePortrayInfos(subTerm, portraySyntax, pInfos,
                                                      WhiteSpace.def(),
                                                      neckIsProtected ? WhiteSpace.def() : eol,
                                                      ws);
            } else if (parent.hasContext(CONTEXT_TEXT_DCG)) {
                WhiteSpace ws = WhiteSpace.spaces(1);
                addTermArgumentWhitespacePortrayInfos(subTerm, portraySyntax, pInfos,
                                                      WhiteSpace.def(),
                                                      neckIsProtected ? WhiteSpace.def() : eol,
                                                      ws);
            } else if (parent.hasContext(CONTEXT_TEXT_CONDITIONAL)) {
                addGoalTermArgumentWhitespacePortrayInfos(subTerm, portraySyntax, pInfos);
            } else if (parent.hasContext(CONTEXT_TEXT_DIRECTIVE)) {
                addGoalTermArgumentWhitespacePortrayInfos(subTerm, portraySyntax, pInfos);
            } else if (parent.hasContext(CONTEXT_DO_ITERATOR)) {
                addGoalTermArgumentWhitespacePortrayInfos(subTerm, portraySyntax, pInfos);
            } else if (parent.hasContext(CONTEXT_MODULE)) {
                assert Utils.happens();
            } else if (parent.hasContext(CONTEXT_TEXT|CONTEXT_TEXT_COLON)) {
                assert Utils.expect(Term.isCompound(subTerm, Name.COLON, 2));
                if (Term.isCompound(subTerm, Name.COLON, 2)) {
                    WhiteSpace ws = WhiteSpace.empty();
                    addTermArgumentWhitespacePortrayInfos(subTerm, portraySyntax, pInfos,
                                                          WhiteSpace.empty(), WhiteSpace.empty(), ws);
                }
            } else {
                assert Utils.expect(! parent.hasContext(CONTEXT_DCG|CONTEXT_DCG_TERMINALS));
                if (parent.hasContext(CONTEXT_TEMPLATE|CONTEXT_HEAD)) {
                    addGoalTermArgumentWhitespacePortrayInfos(subTerm, portraySyntax, pInfos);
                } else {
                    assert Utils.tellme();
                }
            }
            assert Utils.noop();
        }

        {
            boolean addSpaceBeforePostfixOperator = true;
            if (addSpaceBeforePostfixOperator) {
                Operators opProvider = portraySyntax.getOperators();
                for (ITerm subTerm : Term.subTerms(originalTerm)) {
                    Operatorness opness = classifyOperatorness(subTerm, opProvider, pInfos);
                    if (opness == Operatorness.POSTFIX) {
                        // Puts one space between the operand and a postfix operator.
                        replaceOperatorPreLayout(subTerm.getArg(0),
                                                 WhiteSpace.spaces(1),
                                                 pInfos,
                                                 portraySyntax);
                    }
                }
            }
        }

        // No whitespace is left between the root term and the full stop.
        setWhitespaceAfter(originalTerm, pInfos, 0, true);

        PortrayInfo dotInfo = pInfos.getFullStopInfo();
        Object keyObj;
        PortrayedBracketPair pairInfo = pInfos.getOuterBracketPair(originalTerm);

        keyObj = pairInfo != null ? pairInfo.getPostBracket() : originalTerm;
        PortrayInfo pi = pInfos.getPortrayInfo(keyObj);
        LayoutWrapper[] postLayout = pi != null ? pi.getPostLayout() : LayoutWrapper.EMPTY_ARRAY;
        LayoutWrapper[] dotPreLayout = dotInfo != null ? dotInfo.getPreLayout() : LayoutWrapper.EMPTY_ARRAY;
        LayoutWrapper[] dotPostLayout = dotInfo != null ? dotInfo.getPostLayout() : LayoutWrapper.EMPTY_ARRAY;

        // When the layout after the term equals the layout before the full stop, that layout is
        // moved to after the full stop, subject to the checks below.
        if (dotPreLayout.length > 0 &&
            Arrays.equals(postLayout, dotPreLayout))
        {
            boolean trim = true;
            if (trim) {
                // The move is skipped when the last comment before the full stop is preceded by
                // whitespace containing a line end.
                for (int i = dotPreLayout.length-1; i >= 0; i--) {
                    LayoutWrapper lw = dotPreLayout[i];
                    if (lw.isComment()) {
                        for (int j = i-1; j >= 0; j--) {
                            LayoutWrapper lw1 = dotPreLayout[j];
                            if (lw1.isWhiteSpace() && lw1.hasLineEnd()) {
                                trim = false;
                                break;
                            }
                        }
                        break;
                    }
                }
            }
            if (trim) {
                // replacePostLayout overwrites the layout after the full stop, so a comment there
                // would be lost; any comment there blocks the move.
                for (int i = dotPostLayout.length-1; i >= 0; i--) {
                    LayoutWrapper lw = dotPostLayout[i];
                    if (lw.isComment()) {
                        trim = false;
                        break;
                    }
                }
            }
            // Both the end of the term and its end token must lie inside limitRegion; otherwise
            // the move is skipped.
            if (trim && limitRegion != null) {
                CSTNodeTerm bracketedCST = originalTerm.getBracketedCST();
                CSTNodeTokenEnd endNode = bracketedCST.getEndNode();
                assert Utils.expect(endNode != null);
                if (endNode != null &&
                    RegionUtils.covers(limitRegion,
                                       RegionUtils.exclusiveEnd(bracketedCST.getTermRegion())) &&
                    RegionUtils.covers(limitRegion,
                                       RegionUtils.inclusiveEnd(endNode.getRegion())))
                {
                    assert Utils.noop();
                } else {
                    trim = false;
                }
            }
            if (trim) {
                // The layout before the full stop is emptied first, then the same wrappers become
                // the layout after it.
                pInfos.replaceLayout(dotPreLayout, LayoutWrapper.EMPTY_ARRAY);
                pInfos.replacePostLayout(PortrayInfos.FULL_STOP_KEY, dotPreLayout);
            }
        }

        return portrayElementStepFinalize(ls, originalTerm, originalTermTokens, pInfos, portraySyntax);
    }

/**
 * Static helpers for the whitespace around portrayed terms and for checking whether a subterm
 * spanned one line in the original text.
 */

	/* Whitespace around terms and operator names */
	
	
	
	private static void setWhitespaceAround(ITerm term,
			PortrayInfos portrayInfos,
			int n_spaces_before,
			int n_spaces_after,
			boolean aggressiveReplaceWhitespace)
	{			
		// When the term is bracketed, the whitespace goes outside the brackets, before the opening
		// one and after the closing one, never between a bracket and the term.
		PortrayedBracketPair brackets = portrayInfos.getOuterBracketPair(term);
		Object pre; // The first key belonging to term
		Object post; // The last key belonging to term
		if (brackets != null) {
			pre = brackets.getPreBracket();
			post = brackets.getPostBracket();
		} else {
			pre = term;
			post = term;
		}
		setWhitespaceBefore(pre,
				portrayInfos,
				n_spaces_before,
				aggressiveReplaceWhitespace);
		setWhitespaceAfter(post,
				portrayInfos,
				n_spaces_after,
				aggressiveReplaceWhitespace);
	}
		
	/**
	 * The term must be compound. A quoted name always needs a space; otherwise only the scanner
	 * character class of the name's first code point decides.
	 */
	private static boolean operatorNameNeedsSpace(ITerm term,
			PortrayInfos portrayInfos,
			PortraySyntax portraySyntax) {
		
		assert Utils.invariant(Term.isCompound(term));
		
		boolean alphanumericOperatorNameNeedsSpace = true; // E.g., '<alphanum> <othernname>'
		boolean quotedOperatorNameNeedsSpace = true; // E.g., '"..." ;'
		// E.g., '<solo> :' -- definitely needs a space since '<solo>:' has a chance of becoming a new operator name
		boolean soloOperatorNameNeedsSpace = false;		
		boolean symbolicOperatorNameNeedsSpace = false; // E.g., '#< :' -- needs a space since '#<:' is a potential new operator name
		boolean commaOperatorNeedsSpace = false; // E.g., ', :'
		
		Writer writer = new Writer(portraySyntax, portrayInfos);
		
		String nameString = portrayInfos.getNameString(term);
		String stringToBeWritten = null;
		if (nameString != null) {
			// The emptiness check keeps codePointAt from throwing on an empty name string.
			if (!nameString.isEmpty() && nameString.codePointAt(0) == '\'') {
				return true; // A quoted name string
			}
			stringToBeWritten = nameString;
		} else {
			if (Term.isCompound(term, Name.COMMA, 2)) {
				return commaOperatorNeedsSpace;
			}
			if  (writer.needQuotes(term.getName())) {
				return quotedOperatorNameNeedsSpace;
			}
			stringToBeWritten = term.getName().getString();
			// A name with no string, such as the empty list or curly name, is not expected here
			// and yields false.
			if (stringToBeWritten == null) {
				if (Name.EMPTY_LIST.equals(term.getName()) || Name.EMPTY_CURLY.equals(term.getName())) {
					assert Utils.unexpected();
					return false;
				}
				assert Utils.invariant(false);
				return false;
			}

		}
		
		assert Utils.invariant(!stringToBeWritten.isEmpty());
		// With assertions disabled, an empty name returns false instead of throwing at codePointAt
		// below.
		if (stringToBeWritten.isEmpty()) {
			return false;
		}
		
		Scanner scanner = Scanner.builder().withSyntax(writer.getSyntax()).build();
		int firstCodePoint = stringToBeWritten.codePointAt(0);
		
		// Character classes are those returned by Scanner.getCharClass
		switch (scanner.getCharClass(firstCodePoint)) {
		case Scanner.CHAR_CLASS_ERROR :
			assert Utils.unexpected();
			return true;
		case Scanner.CHAR_CLASS_SMALL_LETTER :
			return true;
		case Scanner.CHAR_CLASS_CAPITAL_LETTER :
		case Scanner.CHAR_CLASS_UNDERSCORE_CHAR :
		case Scanner.CHAR_CLASS_DIGIT :
		case Scanner.CHAR_CLASS_LAYOUT :
			assert Utils.invariant(false);
			return false; // By assumption; cannot occur
		case Scanner.CHAR_CLASS_GRAPHIC_CHAR :
			return false;
		case Scanner.CHAR_CLASS_SOLO_CHAR :
			return false;
		case Scanner.CHAR_CLASS_BACKSLASH_CHAR :
			return false;
		case Scanner.CHAR_CLASS_SINGLE_QUOTE_CHAR :
		case Scanner.CHAR_CLASS_DOUBLE_QUOTE_CHAR :
		case Scanner.CHAR_CLASS_BACK_QUOTE_CHAR :
			assert Utils.invariant(false);
			return false; // By assumption; cannot occur
		case Scanner.CHAR_CLASS_UNDECIDED :
			assert Utils.invariant(false);
			return false; // By assumption; cannot occur
		// An unknown character class errs towards writing a space.
		default :
			assert Utils.invariant(false);
			return true; // Safety
		}
		
	}
	
	/* Single-line checking */
	
	private static boolean isSingleLine(ITerm subTerm, Term originalTerm,
			ILineTracker originalLineTracker) {
		boolean singleLineArg = false;
		try {
			int[] argIndices = PortrayedTermUtils.originalSubTermLineSpan(subTerm, originalTerm, originalTerm, originalLineTracker);
			// The subterm counts as single-line only when its first and last original lines are
			// equal. A BadLocationException is logged and counts as multi-line.
			if (argIndices[0] == argIndices[1]) {
				singleLineArg = true;
			}
		} catch (BadLocationException e1) {
			PluginLog.logError(e1);
		}
		return singleLineArg;
	}

/**
 * Static helpers that parse portrayed Prolog text and splice a re-written term back into its
 * original text.
 */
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
        return span[0];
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

        // Mirror of the forward pass with -1 as sentinel. TokenIDComma is grouped with layout here,
        // but not in the forward pass.
        int succeedingSpacesEnd = -1;
        int succeedingSpacesStart = -1;
        int postferredEnd = -1;
        for (int i = tokens.length - 1; i >= 0; --i) {
            Token t = tokens[i];
            if (RegionUtils.overlaps(region, t)) {
                postferredEnd = i;
                break;
            } else if (t.isLayout() || t.getTokenId() == Scanner.TokenIDComma) {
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
                assert Utils.invariant(!tokens[succeedingSpacesEnd + 1].isLayout() && tokens[succeedingSpacesEnd + 1].getTokenId() != Scanner.TokenIDComma);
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
    public static final class Parts<T extends ITerm>
    {
        private final IName module;
        private final T iTerm;


        /**
         * The term must not be null. The module may be null, and toString then prints "null:".
         */
        public Parts(T term, IName module)
        {
            assert term != null;
            this.iTerm = term;
            this.module = module;
        }

        public /*@ NotNull */ T getTerm()
        {
            return iTerm;
        }

        public IName getModule()
        {
            return module;
        }

        @Override
        public String toString()
        {
            return module + ":" + iTerm;
        }


        /**
         * Strips any <code>Module:Term</code> qualifications from the term.
         * The last qualifying module replaces <code>module</code>.
         *
         * @param term the possibly module-qualified term, or null
         * @param module the default module
         * @return the {@link Parts} of the term, or null if the term is null or
         *         the last qualifying module is not an atom.
         */
        public static <T extends ITerm> Parts<ITerm> getModule(ITerm term, IName module)
        {

            boolean invalidModule = false;

            // Each pass peels one Module:Term layer. Since ':' groups to the right, a:b:foo is
            // a:(b:foo) and yields module b and term foo.
            while (Term.isCompound(term, Name.COLON, 2)) {
                final ITerm moduleTerm = term.getArg(0);
                term = term.getArg(1);

                // Overwritten on every pass, so only the innermost qualifier decides validity. An
                // outer non-atom qualifier is accepted if a later one is an atom.
                invalidModule = !Term.isAtom(moduleTerm);

                // Assigned even when the qualifier is not an atom, but in that case the result is
                // null and this module is never returned.
                module = moduleTerm.getName();
            }



            final Parts<ITerm> parts;
            if (term == null) {
                parts = null;
            } else if (invalidModule) {
                parts = null;
            } else {
                parts = new Parts<>(term, module);
            }

            return parts;
        }
    }


    static final class NeckInfo
    {
        final int         iNeckLine;
        final IRegion       iExtendedBodyRegion;
        final CSTNodeSimpleCompound iNeckTerm;
        final boolean     iIsHeadBody;

        private NeckInfo(int neckLine, IRegion extendedBody, CSTNodeSimpleCompound lastClauseTerm, boolean isHeadBody)
        {
            iNeckLine = neckLine;
            iExtendedBodyRegion = extendedBody;
            iNeckTerm = lastClauseTerm;
            iIsHeadBody  = isHeadBody;
        }

        public static NeckInfo create(int neckLine,
                                      CSTNodeTerm bodyTerm,
                                      CSTNodeSimpleCompound neckTerm,
                                      boolean isHeadBody)
        {
            final IRegion bodyRegion = bodyTerm.getRegion();
            final IRegion fullRegion = neckTerm.getRegion();
            final IRegion termRegion = neckTerm.getTermRegion();
            final IRegion extendedBodyRegion;

            // When the neck term's full region matches its term region, there is no trailing end
            // token to cover, so the body region is used as it is.
            if (RegionUtils.equal(fullRegion, termRegion)) {
                extendedBodyRegion = bodyRegion;
            } else {
                final int extendedOffset = bodyRegion.getOffset();
                final int fullEnd = RegionUtils.exclusiveEnd(fullRegion);
                final CSTNodeTokenEnd endNode = neckTerm.getEndNode();
                final int fullStopOffset = fullEnd - 1;
                assert Utils.invariant(endNode != null);
                assert Utils.invariant(fullStopOffset == endNode.getOffset());
                assert Utils.invariant(fullStopOffset > extendedOffset);
                // The extended region runs from the body start through the full stop, inclusive.
                // For a body at offset 10 and a full region ending at exclusive offset 25, the
                // stop is at 24 and the length is 1 + 24 - 10 = 15.
                final int extendedLength = 1 + fullStopOffset - extendedOffset;
                extendedBodyRegion = new Region(extendedOffset, extendedLength);
            }

            return new NeckInfo(neckLine, extendedBodyRegion, neckTerm, isHeadBody);
        }

        @Override
        public String toString()
        {
            return "NeckInfo [iNeckLine=" + iNeckLine + ", iBodyRegion=" + iExtendedBodyRegion + ", iNeckTerm=" + iNeckTerm + ", iIsHeadBody=" + iIsHeadBody + "]";
        }
    }



    /**
     * A string together with an optional limit region within it. The parts
     * of the string before and after the limit region are protected.
     */
    static final class LimitedString
    {
        /*@ NotNull */ public final String  iString;
        /*@ Nullable */ public final IRegion iLimitRegion;

        @SuppressWarnings("nls")
        @Override
        public String toString()
        {
            return "LimitedString [iString=" + iString + ", iLimitRegion=" + iLimitRegion + "]";
        }

        @Override
        public int hashCode()
        {
            // Hashes the same two fields that equals compares, so equal instances hash alike.
            return Objects.hash(iLimitRegion, iString);
        }

        @SuppressWarnings("nls")
        @Override
        public boolean equals(Object obj)
        {
            if (this == obj)
                return true;
            if (obj == null)
                return false;
            if (getClass() != obj.getClass())
                return false;
            LimitedString other = (LimitedString)obj;
            if (Objects.equals(iLimitRegion, other.iLimitRegion) &&
                Objects.equals(iString, other.iString))
                return true;
            return false;
        }


        private LimitedString(/*@ NotNull */ String string, /*@ Nullable */ IRegion limitRegion)
        {
            iString = string;
            iLimitRegion = limitRegion;
        }

        public LimitedString create(final /*@ NotNull */ String string)
        {
            // An equal string returns this same instance, so callers can detect "no change" by
            // identity.
            if (iString.equals(string)) {
                return this;
            } else {
                // Keeps the protected prefix and suffix lengths and lets the limit region absorb
                // the change in length. For "abcXYZdef" with limit (3,3), a new length of 11 gives
                // limit (3,5).
                IRegion lr = adjustLimitRegion(this, string.length());
                if (lr != null && iLimitRegion != null) {
                    /* Checks that the protected prefix and suffix are unchanged. */
                    @SuppressWarnings("unused")
                    int
                        lrProtectedPrefixLength = lr.getOffset(),
                        lrProtectedSuffixLength = string.length() - RegionUtils.exclusiveEnd(lr);
                    assert Utils.invariant(lrProtectedPrefixLength>=0);
                    assert Utils.invariant(lrProtectedSuffixLength>=0);
                    assert Utils.invariant(lrProtectedPrefixLength + lrProtectedSuffixLength <= string.length());
                    assert Utils.invariant(lr.getOffset() >= 0 && lr.getLength() >= 0);
                    @SuppressWarnings("unused")
                    int
                        protectedPrefixLength = iLimitRegion.getOffset(),
                        protectedSuffixLength = iString.length() - RegionUtils.exclusiveEnd(iLimitRegion);
                    assert Utils.invariant(protectedPrefixLength >= 0);
                    assert Utils.invariant(protectedSuffixLength >= 0);
                    assert Utils.invariant(protectedPrefixLength + protectedSuffixLength <= iString.length());
                    // The new region must leave exactly as much protected text before and after it
                    // as the old one did.
                    assert Utils.invariant(lrProtectedPrefixLength == protectedPrefixLength);
                    assert Utils.invariant(lrProtectedSuffixLength == protectedSuffixLength);

                    assert Utils.invariant(protectedPrefixLength < iString.length());
                    assert Utils.invariant(protectedPrefixLength < string.length());
                    // The protected prefix and suffix text themselves must be identical in both
                    // strings, not just equal in length.
                    assert Utils.invariant(
                        Objects.equals(iString.substring(0, protectedPrefixLength)
                                      ,string.substring(0, protectedPrefixLength)));

                    assert Utils.invariant(protectedSuffixLength < iString.length());
                    assert Utils.invariant(protectedSuffixLength < string.length());
                    assert Utils.invariant(
                        Objects.equals(iString.substring(iString.length() - protectedSuffixLength)
                                      ,string.substring(string.length() - protectedSuffixLength)));
                }
                return create(string, lr);
            }
        }

        public static LimitedString create(final /*@ NotNull */ String string, final /*@ Nullable */ IRegion limitRegion) {

            return new LimitedString(
                Objects.requireNonNull(string),
                limitRegion);

        }

        private static IRegion adjustLimitRegion(LimitedString ls, int newLength) {
            final int oldLength = ls.iString.length();
            final IRegion oldLimitRegion = ls.iLimitRegion;
            // Without a limit region nothing is protected, and the new string also gets none.
            if (oldLimitRegion == null) {
                return null;
            } else {
                // Offsets are clamped at zero, so a region starting before the string or ending
                // after it protects nothing on that side.
                int
                protectedPrefixLength = Math.max(0, oldLimitRegion.getOffset()),
                protectedSuffixLenght = Math.max(0, oldLength - RegionUtils.exclusiveEnd(oldLimitRegion));

                return new Region(protectedPrefixLength, newLength - (protectedPrefixLength+protectedSuffixLenght));
            }
        }
    }
}
