/*
 * Parses SICStus Prolog text one item at a time with a shift-reduce operator-precedence scheme:
 * tokens are shifted onto an immutable linked stack of Element objects, and operators, commas, end
 * tokens and closing brackets trigger reductions that fold stack entries into CST term nodes
 * according to operator priorities and kinds. nextPrologTextItem drives each item up to its end
 * token or end of file, then turns whatever is left on the stack into a PrologTextItem. When the
 * compatibility preference is on, the item's tokens are buffered by BacktrackingTokenStream and
 * backtrackingNextPrologTextItem tries alternative operator or atom readings of ambiguous names.
 * Problems from those trial passes are held in a transaction, and layout answers are memoized so
 * that each layout token reaches the layout processor once per item. The stack, the first parse
 * error and the operator table are shared parser state, and each item starts from an empty stack.
 */
package se.melnenex.sicstus.scanner;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.OperationCanceledException;

import se.melnenex.sicstus.core.ErrorIncompleteReduction;
import se.melnenex.sicstus.core.IError;
import se.melnenex.sicstus.core.IProblemRequestor;
import se.melnenex.sicstus.core.model.CollectingProblemRequestor;
import se.melnenex.sicstus.core.model.PrologLoadUnitModel;
import se.melnenex.sicstus.core.model.PrologLoadUnitModelManager;
import se.melnenex.sicstus.ide.plugin.Plugin;
import se.melnenex.sicstus.ide.plugin.PluginLog;
import se.melnenex.sicstus.preferences.PreferenceConstants;
import se.melnenex.sicstus.ui.utils.RegionUtils;
import se.melnenex.sicstus.utils.Pair;
import se.melnenex.sicstus.utils.Triple;
import se.melnenex.sicstus.utils.Utils;

/**
 * Parser for SICStus Prolog terms and clauses
 */
public final class Parser {

    // The element specifier bits lie above all operator specifier bits
    private static final int SPEC_BIT_ = Integer.highestOneBit(1335) << 1;
    /**
     * Marks an element holding a finished term. SPEC_BIT_ is highestOneBit(1335) << 1 = 1024 << 1
     * = 2048, and 1335 equals 0x537, the mask isOP tests, so this flag and every flag derived from
     * it lie clear of the operator kind bits.
     */
    private static final int TERM = SPEC_BIT_;
    private static final int LTERM_BIT_ = TERM << 1;
    /**
     * An LTERM also carries the TERM bit, so it passes isTerm, while isLTerm needs both bits.
     * reduce gives this kind to results of xfx, yfx, xf, yf and fx reductions, and a yfx or yf
     * operator accepts an LTERM of its own priority on its left, which makes a + b + c group as (a
     * + b) + c.
     */
    private static final int LTERM = TERM | LTERM_BIT_;
    private static final int CT_BIT_ = LTERM_BIT_ << 1;
    /**
     * Term kind used by shiftTerm when the token reports isCT; the CT_BIT_ part is what isNameCT
     * tests, and reduceterm expects such an element directly below a TokenIDOpenCT bracket.
     */
    private static final int CTERM = TERM | CT_BIT_;
    /**
     * Specifier for opening brackets and for '|' shifted as a list separator; these elements are
     * neither terms nor operators, so reduce cannot consume them.
     */
    private static final int DELIMITER = CT_BIT_ << 1;
    private static final int LAYOUT_BIT_ = DELIMITER << 1;
    private static final int COMMENT_BIT_ = LAYOUT_BIT_ << 1;
    private static final int WHITESPACE_BIT_ = COMMENT_BIT_ << 1;
    /**
     * Both layout kinds contain LAYOUT_BIT_, which is what Element.isLayout and appendLayout test;
     * getTop(true) skips them by token id.
     */
    private static final int COMMENT = COMMENT_BIT_ | LAYOUT_BIT_;
    private static final int WHITESPACE = WHITESPACE_BIT_ | LAYOUT_BIT_;
    /**
     * shiftOperator asserts that no operator specifier contains any of these bits, which keeps
     * isTerm and isOP apart.
     */
    private static final int NON_OPS = TERM | LTERM | DELIMITER | COMMENT | WHITESPACE;
    /**
     * Set when a name is shifted in its infix or postfix role. reduce negates a number after a
     * minus only when this bit is absent, so in X - 1 the minus stays infix and the number stays
     * positive.
     */
    private static final int NOT_A_FZ_BIT_ = WHITESPACE_BIT_ << 1;
    /**
     * Set for tokens that report isForcedNotAtom. Such an operator element can never stand as an
     * operand: getReducedTerm returns null for it, and the list and argument scans refuse it.
     */
    private static final int NOT_AN_ATOM_BIT = NOT_A_FZ_BIT_ << 1;
    private static final int NOT_A_FZ = NOT_A_FZ_BIT_;

    /**
     * Specifier for error elements pushed by shift_error. They are neither terms nor operators, so
     * no reduction consumes them and they stay on the stack until the item is turned into CST
     * nodes.
     */
    private static final int ERROR = NOT_AN_ATOM_BIT << 1;

    /**
     * The token id used for the token of an Element holding a term
     */
    private static final int TERMTYPE = -1;

    /**
     * The token to use when creating a new Element for a term.
     */
    private static final Token TERMTOKEN = Token.makeToken(TERMTYPE);

    /**
     * parseError is compared against this by identity. The setError overloads that take a token or
     * an element record and report only when it still holds, so the first error of an item sticks.
     */
    public static final IError ERR_NOERROR = null;

    private static final boolean NEGATE_IN_REDUCE = true;
    /**
     * Makes shiftTerm push TERMTOKEN instead of the source token; the term node already keeps the
     * source tokens.
     */
    private static final boolean SHIFT_TERM_IGNORE_TOKEN = true;

    private static int cChoicesLimit = 3;

    /**
     * Read once from the preference store in the constructor. It decides whether fStream,
     * layoutProcessor and iProblemRequestor are the backtracking wrappers, and nextPrologTextItem
     * casts those fields to the wrapper types on that basis.
     */
    private final boolean iUseBacktracking;
    private final AbstractTokenStream fStream;

    /**
     * The first error of the current item. It is reset at the start of each pass and is null
     * (ERR_NOERROR) while the item is still error-free.
     */
    private IError parseError;
    /**
     * The raw top of the element stack, layout included. Elements are immutable and share their
     * tails, so holding a reference to an old top keeps an exact snapshot; backtracking choices
     * and the undo step in doRecovery rely on this.
     */
    private Element pstack;

    private Operators operators;

    private final IProblemRequestor iProblemRequestor;
    private final ILayoutProcessor layoutProcessor;
    private final IRecoveryProcessor iRecoveryProcessor;
    /**
     * When true, every successfully parsed item is checked for an operator directive, and any
     * operators it declares are merged into the table used for later items.
     */
    private final boolean updateOperators;
    private final boolean strictISO;
    private final boolean strictISO1998;
    /**
     * True when the preference for '|' as an operator is off; shifttoken then maps '|' to the
     * standard semicolon operator whatever the table holds.
     */
    private final boolean htsepIsAlwaysSemicolon;
    /**
     * Used only when no '|' operator is defined: outside strict ISO, '|' then still acts as the
     * standard semicolon operator.
     */
    private final boolean htsepFallbackToSemicolon;
    /**
     * When set, a failed backtracking pass keeps the stack with the fewest elements reached at end
     * of file, and nextPrologTextItem hands it to the recovery processor.
     */
    private final boolean iUseShortestStackOnRecovery;

    public static final boolean UPDATE_OPERATORS = true;

    public static final boolean USE_SHORTEST_STACK_ON_RECOVERY = true;

    private final static PrologLoadUnitModel NO_MODEL = null;

    /**
     * Routes problems either to the wrapped requestor or, during a transaction, into a collecting
     * requestor whose contents rollbackTransaction throws away. nextPrologTextItem wraps each
     * trial parse in a transaction, so errors from readings that are later abandoned never reach
     * the real requestor.
     */
    private static final class BacktrackingProblemRequestor implements
	    IProblemRequestor {

	private final IProblemRequestor iProblemRequestor;
	private final CollectingProblemRequestor iCollectingProblemRequestor;
	/**
	 * Depth of beginReporting and endReporting pairs. startTransaction asserts it is zero, and
	 * rollbackTransaction forces it back to zero so an abandoned pass cannot leave it unbalanced.
	 */
	private int iNesting;
	private boolean iInTransaction;

	BacktrackingProblemRequestor(
		final IProblemRequestor problemRequestor) {
	    assert problemRequestor != null;
	    iProblemRequestor = problemRequestor;
	    iCollectingProblemRequestor = new CollectingProblemRequestor();
	    iNesting = 0;
	    iInTransaction = false;
	}

	@Override
	public void beginReporting() {
	    ++iNesting;
	}

	@Override
	public void endReporting() {
	    assert iNesting > 0;
	    --iNesting;
	}

	@Override
	public void acceptProblem(final Problem problem) {
	    assert Utils.expect(problem != null);

	    if (iInTransaction) {
		iCollectingProblemRequestor.acceptProblem(problem);
	    } else {
		iProblemRequestor.acceptProblem(problem);
	    }
	}

	@Override
	public void acceptProblem(final IError error) {
	    assert error != null;

	    if (iInTransaction) {
		iCollectingProblemRequestor.acceptProblem(error);
	    } else {
		iProblemRequestor.acceptProblem(error);
	    }
	}

	/**
	 * Must not be called while a transaction is open; it empties problems left from an earlier
	 * transaction before collecting starts.
	 */
	public void startTransaction() {
	    assert iNesting == 0;
	    assert !iInTransaction;

	    iCollectingProblemRequestor.clear();
	    iInTransaction = true;
	}

	public void rollbackTransaction() {
	    assert iInTransaction;

	    iInTransaction = false;
	    iNesting = 0;
	    iCollectingProblemRequestor.clear();
	}
    }

    /**
     * Buffers one whole item and serves tokens from that buffer. prefetch pulls tokens from the
     * wrapped stream up to and including the first end or EOF token, and State captures the array
     * and read position so the parser can rewind to any earlier point. prefetch must run before
     * getNext or peekNext for each item.
     */
    private static final class BacktrackingTokenStream extends
	    AbstractTokenStream {

	private final AbstractTokenStream iTokenStream;

	/**
	 * An immutable snapshot of the buffer and index. The array is never written after
	 * ensureLookahead builds it, so several snapshots can share it.
	 */
	static class State {

	    public Token[] getLookahead() {
		return iLookahead;
	    }

	    public int getNextIdx() {
		return iNextIdx;
	    }

	    public State(final Token[] iLookahead, final int iNextIdx) {
		this.iLookahead = iLookahead;
		this.iNextIdx = iNextIdx;
	    }

	    private final Token[] iLookahead;

	    private final int iNextIdx;

	}

	private Token[] iLookahead = null;

	private int iNextIdx;

	public BacktrackingTokenStream(final AbstractTokenStream tokenStream) {
	    assert tokenStream != null;
	    iTokenStream = tokenStream;
	}

	@Override
	public Token getNext() {
	    assert Utils.invariant(iLookahead != null && iNextIdx >= 0
		    && iNextIdx < iLookahead.length);

	    // Once the last buffered token is handed out the buffer is dropped, so the next prefetch
	    // reads the following item from the wrapped stream.
	    final Token nextToken = iLookahead[iNextIdx++];
	    if (iNextIdx == iLookahead.length)
		iLookahead = null;

	    return nextToken;
	}

	public Token peekNext(final boolean skipLayout) {

	    assert Utils.invariant(iLookahead != null && iNextIdx >= 0
		    && iNextIdx <= iLookahead.length);

	    int i = iNextIdx;
	    if (i >= iLookahead.length)
		return null;
	    while (true) {
		if (i >= iLookahead.length)
		    return null;

		final Token token = iLookahead[i++];
		if (skipLayout && isLayout(token)) {
		    continue;
		}
		return token;
	    }
	}

	private boolean isLayout(final Token token) {
	    switch (token.getTokenId()) {
	    case Scanner.TokenIDWhitespace:
	    case Scanner.TokenIDBracketedComment:
	    case Scanner.TokenIDSingleLineComment:
		return true;

	    default:
		return false;
	    }
	}

	public void prefetch() {
	    ensureLookahead();
	}

	/**
	 * Fills the buffer only when none is held, so calling prefetch again in the middle of an item
	 * keeps the current position. The loop stores the end or EOF token too, so the buffer is never
	 * empty.
	 */
	private void ensureLookahead() {
	    if (iLookahead == null) {
		final ArrayList<Token> tmp = new ArrayList<Token>(100);
		int tokenId;
		do {
		    final Token token = iTokenStream.getNext();
		    tmp.add(token);
		    tokenId = token.getTokenId();
		} while (tokenId != Scanner.TokenIDEOF && tokenId != Scanner.TokenIDEnd);

		iLookahead = tmp.toArray(new Token[tmp.size()]);
		iNextIdx = 0;
	    }

	    assert iLookahead != null;
	    assert iLookahead.length >= 1; // at least the EOF or end token
	    assert iNextIdx >= 0 && iNextIdx < iLookahead.length;
	}

	@Override
	public boolean isStrict() {
	    return iTokenStream.isStrict();
	}

	public State getState() {
	    return new State(iLookahead, iNextIdx);
	}

	/**
	 * Also brings back a buffer that getNext dropped after its last token, which lets a pass that
	 * consumed the end token be rewound to the start of the item.
	 */
	public void setState(final State state) {
	    iLookahead = state.getLookahead();
	    iNextIdx = state.getNextIdx();
	}
    }

    private static final class BacktrackingLayoutProcessor implements
	    ILayoutProcessor {

	private final ILayoutProcessor iWrapped;
	/**
	 * Keyed by the first token of each layout node; the stored Boolean is the wrapped processor's
	 * first answer for that token.
	 */
	private final HashMap<Token, Pair<CSTNodeTokenLayout, Boolean>> iProcessed = new HashMap<Token, Pair<CSTNodeTokenLayout, Boolean>>();

	/**
	 * A layout processor that memoizes the answer for each token, so that a
	 * token is only passed once to the wrapped processor even when it is
	 * parsed several times.
	 * 
	 * @param wrapped
	 *            The {@link ILayoutProcessor} that is wrapped
	 */
	BacktrackingLayoutProcessor(final ILayoutProcessor wrapped) {
	    iWrapped = wrapped;
	}

	@Override
	public boolean processLayout(final CSTNodeTokenLayout node) {

	    final Token token = node.getTokens()[0];
	    final Pair<CSTNodeTokenLayout, Boolean> oldResult = iProcessed
		    .get(token);
	    // A token seen in an earlier pass gets the cached answer, and the wrapped processor is not
	    // called again, so the node from the first pass stays the one it processed.
	    if (oldResult != null) {
		return oldResult.getB();
	    } else {
		final boolean newAnswer = iWrapped.processLayout(node);
		iProcessed.put(token, Pair.create(node, newAnswer));
		return newAnswer;
	    }
	}

	/**
	 * Called at the start of each item so that the cache stays limited to the tokens of one item.
	 */
	public void clear() {
	    iProcessed.clear();
	}

    }

    private void setPstack(final Element newStack) {
	pstack = newStack;
    }

    /**
     * Re-pushes the run of layout elements that sat on top of old, stopping at the first
     * non-layout element. Recursion reaches the deepest of them first, so their order is kept:
     * with old = [T, c1, ws2] (bottom to top) it pushes c1, then ws2.
     */
    private void appendLayout(final Element old) {
	if (old != null && old.isLayout()) {
	    appendLayout(old.down);
	    setPstack(new Element(pstack, old));
	}
    }

    /**
     * reduce passes true here: the reduction replaces the operands and operator, which lie below
     * any trailing whitespace or comments, and this puts that trailing layout back on top of the
     * new stack.
     */
    private void setPstack(final Element newStack, final boolean preserveLayout) {
	if (preserveLayout) {
	    final Element oldStack = getPstack();
	    setPstack(newStack);
	    appendLayout(oldStack);
	} else {
	    setPstack(newStack);
	}
    }

    /**
     * Returns the topmost non-layout element, or null when the stack is empty or holds only
     * layout.
     */
    public Element getPstack(final boolean skipLayout) {
	if (pstack == null)
	    return null;

	return pstack.getTop(skipLayout);
    }

    /**
     * Returns the raw top, layout included, because getTop() without arguments returns the element
     * itself.
     */
    public Element getPstack() {
	if (pstack == null)
	    return null;

	return pstack.getTop();
    }

    /**
     * An immutable stack cell: the down link, an optional term node, the token, a priority and a
     * specifier bit set that says whether it is a term, an operator (and of which kind), a
     * delimiter, layout or an error. Because cells are never changed, a stack top reference is a
     * complete snapshot of the stack.
     */
    public static final class Element {

	private final Element down;
	private final CSTNodeTerm term;
	private final Token token;
	private final int priority;
	private final int specifier;

	public boolean isTerm() {
	    final boolean isTerm = (specifier & TERM) != 0;
	    assert Utils.invariant(!isTerm || term != null);
	    return isTerm;
	}

	public boolean isReducibleTerm() {
	    if (isTerm() && !isNotAtom())
		return true;
	    return false;
	}

	/**
	 * The assertions tie the bits together: a term element has a term node and no operator bits,
	 * NOT_AN_ATOM_BIT appears only with operator bits, operator elements have a priority above
	 * zero, and a token reporting isCT needs CT_BIT_.
	 */
	public Element(final Element down, final Token token,
		final CSTNodeTerm term, final int priority, final int specifier) {
	    assert Utils.invariant(token != null);
	    assert token != null || term != null;
	    assert term != null || (specifier & TERM) == 0;

	    this.down = down;
	    this.term = term;
	    this.token = token;
	    this.priority = priority;
	    this.specifier = specifier;

	    final boolean isTerm = (specifier & TERM) != 0;
	    assert Utils.invariant(!isTerm || term != null);
	    assert Utils.invariant((specifier & TERM) == 0
		    || (specifier & 0x537) == 0);
	    assert Utils
		    .invariant((specifier & NOT_AN_ATOM_BIT) != 0 ? (specifier & 0x537) != 0
			    : true);
	    assert Utils.invariant((specifier & 0x537) != 0 ? priority > 0
		    : true);
	    assert Utils.invariant((specifier & CT_BIT_) != 0 ? true : !token
		    .isCT());
	}

	/**
	 * Copies clone onto a new down link; appendLayout uses it to re-stack layout elements.
	 */
	public Element(final Element down, final Element clone) {
	    this(down, clone.token, clone.term, clone.priority, clone.specifier);
	}

	/**
	 * 0x537 is the union of the masks tested by isInfix (7), isPrefix (0x30) and isPostfix
	 * (0x500).
	 */
	public boolean isOP() {
	    if ((specifier & 0x537) != 0)
		return true;
	    return false;
	}

	public boolean isInfix() {
	    if ((specifier & 7) != 0)
		return true;
	    return false;
	}

	public boolean isPrefix() {
	    if ((specifier & 0x30) != 0)
		return true;
	    return false;
	}

	public boolean isPostfix() {
	    if ((specifier & 0x500) != 0)
		return true;
	    return false;
	}

	/**
	 * 0x507 combines the infix and postfix masks, the kinds that have a left operand;
	 * takesRightArg below uses 0x37, the infix and prefix masks.
	 */
	public boolean takesLeftArg() {
	    if ((specifier & 0x507) != 0)
		return true;
	    return false;
	}

	public boolean takesRightArg() {
	    if ((specifier & 0x37) != 0)
		return true;
	    return false;
	}

	public boolean isXFX() {
	    if ((specifier & 1) != 0)
		return true;
	    return false;
	}

	public boolean isYFX() {
	    if ((specifier & 4) != 0)
		return true;
	    return false;
	}

	public boolean isXFY() {
	    if ((specifier & 2) != 0)
		return true;
	    return false;
	}

	public boolean isFY() {
	    if ((specifier & 0x20) != 0)
		return true;
	    return false;
	}

	public boolean isFX() {
	    if ((specifier & 0x10) != 0)
		return true;
	    return false;
	}

	public boolean isNotPrefix() {
	    if ((specifier & NOT_A_FZ) != 0)
		return true;
	    return false;
	}

	public boolean isNotAtom() {
	    if ((specifier & NOT_AN_ATOM_BIT) != 0)
		return true;
	    return false;
	}

	public boolean isNameCT() {
	    if ((specifier & CT_BIT_) != 0)
		return true;
	    return false;
	}

	public boolean isYF() {
	    if ((specifier & 0x400) != 0)
		return true;
	    return false;
	}

	public boolean isXF() {
	    if ((specifier & 0x100) != 0)
		return true;
	    return false;
	}

	/**
	 * Both the TERM bit and LTERM_BIT_ must be set, so a plain TERM element is not an LTERM.
	 */
	public boolean isLTerm() {
	    final boolean isLTerm = (specifier & LTERM) == LTERM;
	    assert !isLTerm || isTerm();
	    return isLTerm;
	}

	/**
	 * Only non-term elements are examined, since term elements carry TERMTOKEN and their token id
	 * says nothing about the source.
	 */
	public boolean isSeparatorToken() {
	    if (!isTerm()) {
		switch (token.getTokenId()) {
		case Scanner.TokenIDComma:
		case Scanner.TokenIDHTSep:
		case Scanner.TokenIDOpenCurly:
		case Scanner.TokenIDCloseCurly:
		case Scanner.TokenIDCloseCurlyCT:
		case Scanner.TokenIDOpenList:
		case Scanner.TokenIDCloseList:
		case Scanner.TokenIDCloseListCT:
		case Scanner.TokenIDOpen:
		case Scanner.TokenIDOpenCT:
		case Scanner.TokenIDClose:
		    return true;
		default:
		    break;
		}
	    }
	    return false;
	}

	public boolean isComment() {
	    switch (token.getTokenId()) {
	    case Scanner.TokenIDBracketedComment:
	    case Scanner.TokenIDSingleLineComment:
		return true;
	    default:
		return false;
	    }
	}

	public boolean isEOF() {
	    if (token.getTokenId() == Scanner.TokenIDEOF)
		return true;
	    return false;
	}

	public Element getTop(final boolean skipLayout) {
	    if (!skipLayout)
		return getTop();

	    return getTop(skipLayout, skipLayout);
	}

	public Element getTop() {
	    return this;
	}

	/**
	 * Walks down from this element past whitespace and/or comments as the flags ask, and returns
	 * the first element that is not skipped, or null when the stack below holds nothing else.
	 */
	private Element getTop(final boolean skipWhiteSpace,
		final boolean skipComments) {

	    Element tmp = this;

	    while (tmp != null) {
		final Element cand = tmp;

		switch (tmp.token.getTokenId()) {
		case Scanner.TokenIDWhitespace:
		    assert tmp.specifier == WHITESPACE;
		    if (skipWhiteSpace) {
			break;
		    }
		    return cand;

		case Scanner.TokenIDBracketedComment:
		case Scanner.TokenIDSingleLineComment:
		    assert tmp.specifier == COMMENT;
		    if (skipComments) {
			break;
		    }
		    return cand;

		default:
		    return cand;
		}
		tmp = cand.down;
	    }

	    return tmp;
	}

	private boolean isLayout() {
	    if ((specifier & LAYOUT_BIT_) != 0)
		return true;
	    return false;
	}

	/**
	 * Steps to the element below and then skips layout from there; it returns null at the bottom
	 * of the stack.
	 */
	public Element getDown(final boolean skipLayout) {
	    final Element tmp = this.down;
	    if (tmp != null) {
		return tmp.getTop(skipLayout);
	    }
	    return null;
	}

	public Element getDown() {
	    final Element tmp = this.down;
	    if (tmp != null) {
		return tmp.getTop();
	    }
	    return null;
	}

	public Element getDown(final boolean skipWhiteSpace,
		final boolean skipComments) {

	    final Element tmp = this.down;
	    if (tmp != null) {
		return tmp.getTop(skipWhiteSpace, skipComments);
	    }
	    return null;
	}

	public CSTNodeTerm getTerm() {
	    return term;
	}

	/**
	 * Forced non-atom operators return null, so the bracket and curly reductions refuse them as
	 * enclosed content.
	 */
	public CSTNodeTerm getReducedTerm() {
	    if (isNotAtom())
		return null;

	    return getTerm();
	}

	public int getPriority() {
	    return priority;
	}

	public Token getToken() {
	    return token;
	}

	@Override
	public String toString() {
	    final StringBuffer buf = new StringBuffer();

	    buf.append("<element ");
	    buf.append(super.toString());
	    buf.append(", ");

	    if (getTerm() != null) {
		buf.append(getTerm().toString());
		buf.append(",");
	    }

	    if (isFX()) {
		buf.append(new StringBuilder("FX(").append(getPriority())
			.append("),").toString());
	    }
	    if (isFY()) {
		buf.append(new StringBuilder("FY(").append(getPriority())
			.append("),").toString());
	    }
	    if (isXF()) {
		buf.append(new StringBuilder("XF(").append(getPriority())
			.append("),").toString());
	    }
	    if (isXFX()) {
		buf.append(new StringBuilder("XFX(").append(getPriority())
			.append("),").toString());
	    }
	    if (isXFY()) {
		buf.append(new StringBuilder("XFY(").append(getPriority())
			.append("),").toString());
	    }
	    if (isSeparatorToken()) {
		buf.append("SEPARATOR,");
	    }
	    if (isLTerm()) {
		buf.append("LTERM,");
	    }
	    if (isTerm()) {
		if (term.isRecovered()) {
		    buf.append("TERM(RECOVERED),");
		} else {
		    buf.append("TERM,");
		}
	    }
	    if (isEOF()) {
		buf.append("EOF,");
	    }

	    if (token != null) {
		buf.append(" (").append(token).append(")");
		if (token.isRecovered()) {
		    buf.append("(RECOVERED)");
		}
	    }

	    buf.append(">");
	    return buf.toString();
	}
    }

    /**
     * Builds a parser with no layout processor, recovery processor or problem requestor, which
     * does not update its operator table and does not keep shortest stacks.
     */
    public Parser(AbstractTokenStream stream, final Operators operators,
	    final boolean strictISO) {
	this(stream, operators, strictISO, null, null, null, !UPDATE_OPERATORS,
		!USE_SHORTEST_STACK_ON_RECOVERY);
    }

    /**
     * Parses SICStus Prolog terms and clauses from an {@link AbstractTokenStream}.
     * 
     * If a {@link ILayoutProcessor} is given, it will be notified about
     * {@link CSTNodeTokenLayout layout nodes} in the token stream.
     * 
     * If a {@link IRecoveryProcessor} is given, it will be called when an item
     * could not be parsed without errors.
     * 
     * @param stream
     *            The {@link AbstractTokenStream}
     * @param operators
     *            The {@link Operators}
     * @param strictISO
     *            Whether strict ISO syntax is used
     * @param layoutProcessor
     *            The {@link ILayoutProcessor}
     * @param recoveryProcessor
     *            The {@link IRecoveryProcessor}
     * @param problemRequestor
     *            The {@link IProblemRequestor} that is told about parse errors
     * @param updateOperators
     *            Specifies whether the parser should update its set of known operators, when encountering operator
     *            directives
     * @param useShortestStackOnRecovery
     *            Enables recovery with the help of the shortest stack after reaching EOF.
     */
    public Parser(AbstractTokenStream stream, final Operators operators,
	    final boolean strictISO, final ILayoutProcessor layoutProcessor,
	    final IRecoveryProcessor recoveryProcessor,
	    final IProblemRequestor problemRequestor,
	    final boolean updateOperators,
	    final boolean useShortestStackOnRecovery) {

	// Starts with no error and an empty stack; the operator table is set before the assertion
	// below reads its read-only flag.
	this.setParseError(ERR_NOERROR);
	this.setPstack(null);
	this.setOperators(operators);

	assert Utils.expect(updateOperators ? !operators.getReadOnly() : true);

	// Reading the preference requires the plugin to be running. In backtracking mode the stream is
	// wrapped so that each item can be replayed.
	iUseBacktracking = Plugin
		.getDefault()
		.getPreferenceStore()
		.getBoolean(
			PreferenceConstants.P_MORE_SICSTUS_COMPATIBLE_SYNTAX);
	fStream = (iUseBacktracking) ? new BacktrackingTokenStream(stream)
		: stream;

	this.strictISO = strictISO;
	// When strictISO is true, shifttoken never reads '|' as an infix operator and always shifts it
	// as a list separator.
	this.strictISO1998 = strictISO;
	this.htsepIsAlwaysSemicolon = !Plugin
		.getDefault()
		.getPreferenceStore()
		.getBoolean(PreferenceConstants.P_SYNTAX_HTSEP_OPERATOR);

	this.htsepFallbackToSemicolon = !strictISO;

	// The wrappers are created only in backtracking mode, because only then does
	// nextPrologTextItem cast these fields to the wrapper types; null processors stay null.
	if (iUseBacktracking) {

	    if (layoutProcessor == null) {
		this.layoutProcessor = null;
	    } else {
		this.layoutProcessor = new BacktrackingLayoutProcessor(
			layoutProcessor);
	    }
	    if (problemRequestor == null) {
		iProblemRequestor = null;
	    } else {
		iProblemRequestor = new BacktrackingProblemRequestor(
			problemRequestor);
	    }

	} else {
	    this.layoutProcessor = layoutProcessor;
	    this.iProblemRequestor = problemRequestor;
	}

	this.iRecoveryProcessor = recoveryProcessor;

	this.updateOperators = updateOperators;

	this.iUseShortestStackOnRecovery = useShortestStackOnRecovery;
    }

    /**
     * @param stream
     *            The {@link AbstractTokenStream}
     * @param operators
     *            The {@link Operators}
     */
    public Parser(AbstractTokenStream stream, final Operators operators) {
	// Takes strict ISO mode from the stream and otherwise uses the defaults of the three-argument
	// constructor.
	this(stream, operators, stream.isStrict());
    }

    /**
     * Creates a parser object to parse the stream given
     * 
     * @param stream
     *            The {@link AbstractTokenStream}
     * @param operators
     *            The {@link Operators}
     * @param layoutProcessor
     *            The {@link ILayoutProcessor}
     * @param recoveryProcessor
     *            The {@link IRecoveryProcessor}
     * @param problemRequestor
     *            The {@link IProblemRequestor}
     */
    public Parser(final AbstractTokenStream stream,
	    final Operators operators, final ILayoutProcessor layoutProcessor,
	    final IRecoveryProcessor recoveryProcessor,
	    final IProblemRequestor problemRequestor) {
	// Same as the full constructor with strict mode from the stream, no operator updates and no
	// shortest-stack recovery.
	this(stream, operators, stream.isStrict(), layoutProcessor,
		recoveryProcessor, problemRequestor, !UPDATE_OPERATORS,
		!USE_SHORTEST_STACK_ON_RECOVERY);
    }

    /**
     * Creates a parser object to parse the stream given
     * 
     * @param stream
     *            The {@link AbstractTokenStream}
     * @param operators
     *            The {@link Operators}
     * @param layoutProcessor
     *            The {@link ILayoutProcessor}
     * @param recoveryProcessor
     *            The {@link IRecoveryProcessor}
     * @param problemRequestor
     *            The {@link IProblemRequestor}
     * @param updateOperators
     *            Specifies whether the parser should update its set of known operators, when encountering operator
     *            directives
     */
    public Parser(final AbstractTokenStream stream,
	    final Operators operators, final ILayoutProcessor layoutProcessor,
	    final IRecoveryProcessor recoveryProcessor,
	    final IProblemRequestor problemRequestor, final boolean updateOperators) {
	this(stream, operators, stream.isStrict(), layoutProcessor,
		recoveryProcessor, problemRequestor, updateOperators,
		!USE_SHORTEST_STACK_ON_RECOVERY);
    }

    /**
     * Creates a parser object to parse the stream given
     * 
     * @param stream
     *            The {@link AbstractTokenStream}
     * @param operators
     *            The {@link Operators}
     * @param layoutProcessor
     *            The {@link ILayoutProcessor}
     * @param recoveryProcessor
     *            The {@link IRecoveryProcessor}
     * @param problemRequestor
     *            The {@link IProblemRequestor}
     * @param updateOperators
     *            Specifies whether the parser should update its set of known operators, when encountering operator
     *            directives
     * @param useShortestStackOnRecovery
     *            Enables recovery with the help of the shortest stack after reaching EOF.
     */
    public Parser(final AbstractTokenStream stream,
	    final Operators operators, final ILayoutProcessor layoutProcessor,
	    final IRecoveryProcessor recoveryProcessor,
	    final IProblemRequestor problemRequestor, final boolean updateOperators,
	    final boolean useShortestStackOnRecovery) {
	this(stream, operators, stream.isStrict(), layoutProcessor,
		recoveryProcessor, problemRequestor, updateOperators,
		useShortestStackOnRecovery);
    }

    public Parser(final AbstractTokenStream stream) {
	this(stream, new Operators(1));
    }

    public Parser(AbstractTokenStream tokenStream, Syntax syntax) {
	this(tokenStream, syntax.getOperators(), syntax.getStrictISO());
    }

    /**
     * Parses the next item, up to and including the end token or end of file.
     * 
     * @return the parsed {@link PrologTextItem}, possibly holding a parse error, or null if only end of file remains.
     */
    public PrologTextItem nextPrologTextItem(final IProgressMonitor monitor) {

	// Set only when the plain first pass fails and the backtracking second pass succeeds; it
	// triggers the E_PARSE_REQUIRED_BACKTRACKING report below.
	boolean neededBacktracking = false;
	// Set only when both trial passes fail and iUseShortestStackOnRecovery holds; it is handed to
	// the recovery processor.
	Element shortestFailedStack = null;

	// Used to collect the tokens in the absence of
	// BacktrackingTokenStream
	final List<Token> tokenList = new ArrayList<Token>();

	final BacktrackingTokenStream.State originalStreamState;
	Token token;

	if (!iUseBacktracking) {

	    originalStreamState = null;
	    token = null;

	} else {

	    boolean inTransaction = false;

	    final BacktrackingLayoutProcessor backtrackingLayoutProcessor = (BacktrackingLayoutProcessor) layoutProcessor;
	    final BacktrackingTokenStream backtrackingTokenStream = (BacktrackingTokenStream) fStream;
	    final BacktrackingProblemRequestor backtrackingProblemRequestor = (BacktrackingProblemRequestor) iProblemRequestor;

	    // Buffers the whole item and snapshots the position of its first token, so that both trial
	    // passes and the final pass can start from the same place.
	    backtrackingTokenStream.prefetch();
	    originalStreamState = backtrackingTokenStream.getState();

	    if (backtrackingLayoutProcessor != null)
		backtrackingLayoutProcessor.clear();
	    // The first pass runs inside a transaction and reads no alternatives, so its errors stay
	    // hidden until it is known whether it succeeded.
	    if (backtrackingProblemRequestor != null)
		backtrackingProblemRequestor.startTransaction();

	    inTransaction = true;

	    assert inTransaction;
	    token = backtrackingNextPrologTextItem(backtrackingTokenStream,
		    originalStreamState, false, monitor);

	    // The first pass failed: rewind, discard its problems and open a new transaction for a
	    // second pass that tries alternative readings of ambiguous operator names.
	    if (token == null) {

		assert inTransaction;
		backtrackingTokenStream.setState(originalStreamState);
		if (backtrackingProblemRequestor != null)
		    backtrackingProblemRequestor.rollbackTransaction();
		inTransaction = false;

		if (backtrackingProblemRequestor != null)
		    backtrackingProblemRequestor.startTransaction();
		inTransaction = true;

		assert inTransaction;
		token = backtrackingNextPrologTextItem(backtrackingTokenStream,
			originalStreamState, true, monitor);

		// Both passes failed. The stack that backtrackingNextPrologTextItem left (the shortest one
		// when it recorded any) is kept, everything else is reset and rewound, and the code below
		// parses the item once more outside any transaction so that its errors reach the real
		// problem requestor.
		if (token == null) {
		    assert inTransaction;
		    if (iUseShortestStackOnRecovery) {
			shortestFailedStack = getPstack();
		    }
		    setPstack(null);
		    setParseError(ERR_NOERROR);
		    backtrackingTokenStream.setState(originalStreamState);
		    if (backtrackingProblemRequestor != null)
			backtrackingProblemRequestor.rollbackTransaction();
		    inTransaction = false;

		    if (monitor != null) {
			if (monitor.isCanceled()) {
			    throw new OperationCanceledException();
			}
		    }

		} else {
		    neededBacktracking = true;
		}
	    }

	    if (token == null) {
		assert !inTransaction;
	    } else {
		assert inTransaction;
		if (backtrackingProblemRequestor != null) {
		    backtrackingProblemRequestor.rollbackTransaction();
		}
		inTransaction = false;
	    }

	    assert !inTransaction;
	}

	// The plain pass, used when backtracking is off or both trial passes failed. It stops at the
	// end or EOF token, or at the first token that leaves an error.
	if (token == null) {
	    setPstack(null);
	    setParseError(ERR_NOERROR);

	    assert iUseBacktracking == fStream instanceof BacktrackingTokenStream;
	    while (true) {
		final Token t = fStream.getNext();

		tokenList.add(t);

		// A token the scanner had to recover still gets shifted, but the item counts as erroneous.
		if (t.isRecovered()) {
		    setParseError(IProblemRequestor.E_SYNTAX_ERROR);
		}

		// Layout the layout processor accepts is not shifted; every other token, including layout
		// it declines, goes on the stack.
		if (!processLayout(t)) {
		    shifttoken(t);
		}

		if (t.getTokenId() != Scanner.TokenIDEOF
			&& t.getTokenId() != Scanner.TokenIDEnd
			&& getParseError() == ERR_NOERROR)
		    continue;
		token = t;
		break;
	    }

	} else {

	    assert iUseBacktracking;
	    assert Utils.expect((token.getTokenId() == Scanner.TokenIDEnd || token
		    .getTokenId() == Scanner.TokenIDEOF) && getParseError() == ERR_NOERROR);

	}

	boolean hasError = (getParseError() != ERR_NOERROR);

	boolean hasUnexpectedEOF = false;
	// An EOF token with a non-layout element still on the stack means the last item was never
	// closed by an end token.
	if (token.getTokenId() == Scanner.TokenIDEOF && this.getPstack(true) != null) {
	    hasError = true;
	    hasUnexpectedEOF = true;
	}

	// An item is well formed only when exactly one non-layout element remains and it holds a term:
	// [T] passes, while [T, op] or [T1, T2] is an error.
	if (!hasError
		&& (token.getTokenId() == Scanner.TokenIDEOF || token.getTokenId() == Scanner.TokenIDEnd)) {
	    if (this.getPstack(true) != null) {
		if (!(this.getPstack(true).getDown(true) == null && this
			.getPstack(true).getTerm() != null)) {
		    hasError = true;
		}

	    } else if (token.getTokenId() == Scanner.TokenIDEnd) {

		// An end token with no preceding term
		hasError = true;

		setError(IProblemRequestor.E_SYNTAX_ERROR, token);

	    } else if (getPstack() == null) {

		// Nothing but end of file is left
		return null;
	    }
	} else {
	    assert token.getTokenId() == Scanner.TokenIDEOF
		    || token.getTokenId() == Scanner.TokenIDEnd || hasError;
	    // Reached when the loop stopped on an error before the end of the item.
	    hasError = true;
	}

	// Skip forward to the end of the item
	while (token.getTokenId() != Scanner.TokenIDEOF
		&& token.getTokenId() != Scanner.TokenIDEnd) {
	    assert hasError;
	    token = fStream.getNext();
	    if (tokenList != null) {
		tokenList.add(token);
	    }
	    shifttoken(token);
	}

	// Runs before the stack is turned into nodes, so that the recovery processor and the bracket
	// closing can still fold partial terms.
	if (hasError) {
	    doRecovery(token, shortestFailedStack);
	}

	// Pops the stack from the top and adds each node at the front, so seq ends up in source order.
	// With an error, each pop is preceded by a reduction at 1400 so that whatever can still be
	// folded is folded.
	final Deque<CSTNode> seq = new LinkedList<CSTNode>();
	Element top = null;
	Element lastTop = null;
	Element nextToLastTop = null;
	while (true) {
	    // Keeps the last two popped elements: once the stack is empty, lastTop is the bottom
	    // element and nextToLastTop the one above it, which is blamed for the incomplete
	    // reduction. For bottom-to-top [T1, T2] the error points at T2.
	    nextToLastTop = lastTop;
	    lastTop = top;

	    if (hasError)
		reduce_term(1400);

	    top = popElement();
	    if (top == null)
		break;

	    final CSTNode cst = makeCSTNode(top, hasError);
	    seq.addFirst(cst);
	}

	if (hasError && getParseError() == ERR_NOERROR && lastTop != null) {
	    final Element culprit = (nextToLastTop != null) ? nextToLastTop
		    : lastTop;
	    setError(IProblemRequestor.E_ERR_INCOMPLETE_REDUCTION, culprit);
	}

	// An end token becomes the last node, flagged as recovered when the item has an error.
	if (token.getTokenId() == Scanner.TokenIDEnd) {
	    final CSTNode lst = makeCSTNode(token, hasError);
	    seq.addLast(lst);
	} else {

	    if (hasUnexpectedEOF) {
		if (getParseError() == ERR_NOERROR) {
		    setError(IProblemRequestor.E_UNEXPECTED_END_OF_FILE, token);
		} else {
		    reportError(IProblemRequestor.E_UNEXPECTED_END_OF_FILE,
			    token.getOffset(), token.getLength());
		}
	    }
	    // An erroneous item without an end token gets a zero-length recovered end token placed
	    // right after the last token, and an error is forced if none was recorded.
	    if (hasError) {
		// A zero length fake end token positioned after the last token
		final int fakeOffset = token.getOffset() + token.getLength();
		final Token fakeEndToken = Token.makeToken(Scanner.TokenIDEnd | Scanner.TokenRecoveredBit, fakeOffset, 0,
			null, null);
		final CSTNode lst = makeCSTNode(fakeEndToken, hasError);
		seq.addLast(lst);
		if (getParseError() == ERR_NOERROR) {
		    hasError = true;
		    setError(IProblemRequestor.E_ERR_INCOMPLETE_REDUCTION);
		}
	    }
	}

	assert hasError == (getParseError() != null);

	final Token[] tokens;
	// In backtracking mode the item's tokens are the whole buffered array, layout included, even
	// after a failed trial; otherwise they are the tokens the final pass read.
	if (originalStreamState != null) {

	    tokens = originalStreamState.getLookahead();

	} else {

	    tokens = tokenList.toArray(new Token[0]);

	}

	assert Utils.invariant(tokens != null);

	final PrologTextItem item = newPrologTextItem(getParseError(), seq
		.toArray(new CSTNode[seq.size()]), tokens);

	// After a successful backtracking parse, the tokens forced to a non-operator reading are
	// reported if there are any, else those forced to a non-atom reading, else the whole term. The
	// report is skipped when its severity preference is "ignore".
	if (neededBacktracking
		&& !hasError
		&& !isIgnored(IProblemRequestor.E_PARSE_REQUIRED_BACKTRACKING)) {
	    // Report where backtracking was needed
	    final Term term = item.getTerm(false);

	    if (term != null) {
		final Set<Token> forcedNonOperators = new HashSet<Token>();
		final Set<Token> forcedNotAtom = new HashSet<Token>();

		for (Term t : Term.subTerms(term)) {
		    if (t.isCallable()) {
			for (Token tok : t.getCST().getTokens()) {
			    if (tok.isForcedNonOperator()) {
				forcedNonOperators.add(tok);
			    } else if (tok.isForcedNotAtom()) {
				assert Utils.tellme();
				forcedNotAtom.add(tok);
			    }

			}
		    }
		}

		if (!forcedNonOperators.isEmpty()) {
		    for (Token tok : forcedNonOperators) {
			reportError(
				IProblemRequestor.E_PARSE_REQUIRED_BACKTRACKING,
				tok.getOffset(), tok.getLength());
		    }
		} else if (!forcedNotAtom.isEmpty()) {
		    for (Token tok : forcedNotAtom) {
			reportError(
				IProblemRequestor.E_PARSE_REQUIRED_BACKTRACKING,
				tok.getOffset(), tok.getLength());
		    }
		} else {

		    assert Utils.tellme();

		    reportError(
			    IProblemRequestor.E_PARSE_REQUIRED_BACKTRACKING,
			    term.getOffset(), term.getLength());
		}
	    }
	}

	// Merges the operators declared by an operator directive into this parser's table, so that
	// they take effect from the next item on.
	if (this.updateOperators) {
	    Term term = item.getTerm(false);

	    if (term != null) {
		Operator[] newOps = PrologLoadUnitModelManager
			.parseOperatorDirective(term);

		if (newOps != null) {
		    for (Operator op : newOps) {
			this.getOperators().mergeOperator(op, null);
		    }

		    return item;
		}
	    }
	}

	return item;
    }

    /**
     * Reads the severity preference for the problem; the value "ignore" in any letter case means
     * the problem is not reported.
     */
    private boolean isIgnored(final IError problem) {
	final String severity = Plugin
		.getDefault()
		.getPreferenceStore()
		.getString(problem.getSeverityPreferenceKey());
	final boolean isIgnored = "ignore".equalsIgnoreCase(severity); //$NON-NLS-1$
	return isIgnored;
    }

    /**
     * The recovery processor gets the stack first. Then, repeatedly, the innermost unmatched
     * opening bracket is found, a matching zero-length closing bracket is shifted and the stack is
     * reduced, until no unmatched bracket is left, at most one non-layout element remains, or the
     * fake bracket does not fit. For "f(a, [b." this closes the list to [b] and then the argument
     * list to f(a,[b]).
     */
    private void doRecovery(final Token token,
	    final Element shortestFailedStack) {

	if (iRecoveryProcessor != null) {
	    iRecoveryProcessor.recovery(this, shortestFailedStack);
	}

	while (true) {

	    Element top = getPstack(true);
	    if (top == null)
		break;

	    Element below = top.getDown(true);
	    if (below == null)
		break;

	    // Look for the innermost unmatched open bracket
	    Token fakeToken = null;
	    Element tmp = top;
	    // A closing bracket met while walking down raises the nesting level, and an opening
	    // bracket lowers it, so brackets that were already matched are passed over; an opening
	    // bracket found at level zero is the unmatched one.
	    int nesting = 0;
	    while (tmp != null) {
		Token t = tmp.getToken();
		// Brackets shifted as error elements wrap the original token, which is unwrapped so that
		// they still count in the bracket matching.
		if (t != null && t.isErrorToken()) {
		    final Token.ErrorToken errorToken = (Token.ErrorToken) t;
		    t = errorToken.getToken();
		}

		if (t != null) {
		    switch (t.getTokenId()) {
		    case Scanner.TokenIDOpenCurly:
		    case Scanner.TokenIDOpenList:
		    case Scanner.TokenIDOpen:
		    case Scanner.TokenIDOpenCT:
			if (nesting == 0) {
			    int rightBacket = Scanner.TokenIDInvalid;
			    IError error = null;
			    switch (t.getTokenId()) {
			    case Scanner.TokenIDOpenCurly:
				rightBacket = Scanner.TokenIDCloseCurly;
				error = IProblemRequestor.E_UNMATCHED_OPEN_CURLY;
				break;
			    case Scanner.TokenIDOpenList:
				rightBacket = Scanner.TokenIDCloseList;
				error = IProblemRequestor.E_UNMATCHED_OPEN_LIST;
				break;
			    case Scanner.TokenIDOpen:
			    case Scanner.TokenIDOpenCT:
				rightBacket = Scanner.TokenIDClose;
				error = IProblemRequestor.E_UNMATCHED_OPEN;
				break;
			    default:
				assert false;
				break;
			    }

			    // setError records and reports only when no error is held yet, so the
			    // unmatched-bracket error is reported at most once per item.
			    setError(error, t);

			    // The fake bracket has length zero and is placed at the offset
			    // RegionUtils.exclusiveEnd gives for the item's final token.
			    final int fakeOffset = RegionUtils.exclusiveEnd(token);
			    // The fake closing bracket gets Scanner.TokenRecoveredBit added to its token id.
			    fakeToken = Token.makeToken(rightBacket
				    | Scanner.TokenRecoveredBit, fakeOffset, 0,
				    null, null);
			    break;
			}
			nesting--;
			break;

		    case Scanner.TokenIDCloseCurly:
		    case Scanner.TokenIDCloseCurlyCT:
		    case Scanner.TokenIDCloseList:
		    case Scanner.TokenIDCloseListCT:
		    case Scanner.TokenIDClose:
			nesting++;
			break;

		    default:
			break;
		    }
		}

		if (fakeToken != null) {
		    break;
		}

		tmp = tmp.getDown(true);
	    }

	    if (fakeToken == null) {
		break;
	    }

	    assert getParseError() != ERR_NOERROR;

	    final Element stackBefore = getPstack();
	    // An opening bracket of kind TokenIDOpenCT on top of the stack is popped instead of closed, since
	    // there is no content for it to enclose.
	    if (tmp == top && tmp.getToken().getTokenId() == Scanner.TokenIDOpenCT) {
		setPstack(getPstack(true).getDown());
	    } else {
		assert getParseError() != ERR_NOERROR;
		shifttoken(fakeToken);
	    }

	    final Element stackAfterShift = getPstack(true);
	    final Token tokenAfterShift = stackAfterShift.getToken();
	    // When the fake bracket only produced an error element, the stack is restored to its state
	    // before the shift and recovery stops.
	    if (tokenAfterShift != null && tokenAfterShift.isErrorToken()) {
		// The fake closing bracket did not fit; undo it and stop
		setPstack(stackBefore);
		break;
	    }

	    assert getParseError() != ERR_NOERROR;
	    reduce_term(1400);

	}
    }

    /**
     * Counts the elements reachable from stack, skipping layout below the first;
     * backtrackingNextPrologTextItem uses it to pick the shortest failed stack.
     */
    private int stackDepth(final Element stack) {
	int depth = 0;
	Element tmp = stack;
	while (tmp != null) {
	    depth++;
	    tmp = tmp.getDown(true);
	}
	return depth;
    }

    public PrologTextItem nextPrologTextItem() {
	return nextPrologTextItem(null);
    }

    /**
     * Parses the current item from the lookahead, optionally trying the alternative readings of ambiguous tokens.
     * 
     * @return The end token if the item parsed without errors, otherwise null.
     */
    public Token backtrackingNextPrologTextItem(
	    final BacktrackingTokenStream backtrackingTokenStream,
	    final BacktrackingTokenStream.State originalStreamState,
	    final boolean backtrack, final IProgressMonitor monitor) {

	// Each choice is a Triple<old stream state, token, old stack>
	final Deque<Triple<BacktrackingTokenStream.State, Token, Element>> choices = backtrack ? new ArrayDeque<Triple<BacktrackingTokenStream.State, Token, Element>>()
		: null;
	Triple<BacktrackingTokenStream.State, Token, Element> retryAlternative = null;
	int nonTrivialRetries = 0;
	boolean earlyFailure = false;
	Element shortestFailedStack = null;
	int shortestFailedStackLength = Integer.MAX_VALUE;

	setPstack(null);

	long retryCount = 0;
	while (true) {
	    setParseError(ERR_NOERROR);

	    // Each round either replays a saved choice or reads the next token, shifts it, and then
	    // decides whether to keep reading, retry another choice or return.
	    while (true) {
		Token token;

		// Replaying a choice puts back the saved stack and stream position and shifts the
		// alternative token in place of reading a new one.
		if (retryAlternative != null) {
		    ++retryCount;
		    assert Utils.expect(retryCount < 100);

		    final Token retryToken = retryAlternative.getB();
		    final BacktrackingTokenStream.State retryTokenStreamState = retryAlternative
			    .getA();
		    final Element retryPstack = retryAlternative.getC();
		    setPstack(retryPstack);
		    token = retryToken;
		    backtrackingTokenStream.setState(retryTokenStreamState);
		    setParseError(ERR_NOERROR);
		    retryAlternative = null;
		} else {
		    final Token tmpToken = backtrackingTokenStream.getNext();

		    // Layout accepted by the layout processor is not shifted; the cached answer keeps this
		    // consistent across passes.
		    if (processLayout(tmpToken)) {
			assert null == null;
			assert Utils.happens();
			continue;
		    }

		    if (backtrack) {
			// May push further readings of the token onto choices and returns the reading to try
			// first, or null when the token is used as it is.
			final Token firstAlternative = determineAlternative(tmpToken,
				backtrackingTokenStream, choices);
			if (firstAlternative != null) {
			    token = firstAlternative;
			    assert Utils.expect(token
				    .isForcedNonOperator()
				    || token.isForcedNotAtom());
			} else {
			    token = tmpToken;
			}
		    } else {
			token = tmpToken;
		    }

		    assert retryAlternative == null;
		}
		assert retryAlternative == null;
		assert token != null;

		if (token.isRecovered()) {
		    setParseError(IProblemRequestor.E_SYNTAX_ERROR);
		}

		shifttoken(token);

		// An ordinary token without an error makes the loop read on. With backtracking, a pair of
		// stack elements that can never belong to a valid term ends this reading at once instead
		// of waiting for the end token.
		earlyCheck: {
		    if (token.getTokenId() == Scanner.TokenIDEOF) {
			assert Utils.happens();
		    } else if (token.getTokenId() == Scanner.TokenIDEnd) {
			assert Utils.happens();
		    } else {
			if (getParseError() == ERR_NOERROR) {
			    assert backtrack
				    || Utils.ignore(earlyFailure = hasEarlyFailure());

			    if (backtrack) {
				if (hasEarlyFailure()) {
				    earlyFailure = true;
				    assert Utils.ignore(hasEarlyFailure());
				    break earlyCheck;
				}
				assert Utils.happens();
			    }
			    assert Utils.happens();
			    // Read the next token
			    continue;
			}
			assert Utils.happens();
		    }
		}
		assert retryAlternative == null;

		retryCheck: {
		    if (backtrack) {
			if (getParseError() == ERR_NOERROR) {
			    // Success needs an error-free end token with exactly one non-layout element left,
			    // and it is a term; then no other choice is tried.
			    if (token.getTokenId() == Scanner.TokenIDEnd) {
				if (getPstack(true) != null
					&& getPstack(true).getDown(true) == null
					&& getPstack(true).getTerm() != null) {
				    // Success, no need to try alternatives
				    assert Utils.happens();
				    break retryCheck;
				}
				assert Utils.happens();
			    } else {
				assert Utils.happens();
			    }
			}

			// Otherwise the most recently pushed choice is retried. Cancellation is checked only
			// when a retry is about to happen.
			if (choices.isEmpty()) {
			    assert Utils.happens();
			} else {
			    retryAlternative = choices.pop();
			    if (monitor != null && monitor.isCanceled()) {
				throw new OperationCanceledException();
			    }
			}

			// At EOF the stack is reduced as far as possible and kept if it has fewer elements
			// than any earlier failed attempt.
			if (backtrack && iUseShortestStackOnRecovery
				&& token.getTokenId() == Scanner.TokenIDEOF) {
			    reduce_term(1400);
			    final Element failedStack = getPstack();
			    final int depth = stackDepth(failedStack);
			    if (depth < shortestFailedStackLength) {
				shortestFailedStack = failedStack;
				shortestFailedStackLength = depth;
			    }
			}
		    }

		    if (retryAlternative != null) {
			break;
		    }
		}

		// The end token is returned only for a single term on an error-free stack; every other
		// outcome returns null.
		if (token.getTokenId() == Scanner.TokenIDEnd
			&& getParseError() == ERR_NOERROR) {
		    final Element topElement = getPstack(true);
		    if (topElement != null
			    && topElement.getDown(true) == null
			    && topElement.getTerm() != null) {
			assert Utils.expect(backtrack || !earlyFailure);

			if (nonTrivialRetries > 0) {
			    assert backtrack;
			    assert Utils.noop();
			}
		    } else {
			token = null;
		    }
		} else {
		    token = null;
		}

		// On failure, recover from the shortest stack (if any)
		if (token == null && iUseShortestStackOnRecovery
			&& shortestFailedStack != null) {
		    setPstack(shortestFailedStack);
		}

		assert Utils
			.expect(token == null
				|| ((token.getTokenId() == Scanner.TokenIDEnd || token
					.getTokenId() == Scanner.TokenIDEOF) && getParseError() == ERR_NOERROR));
		return token;
	    }
	}
    }

    /**
     * Names, quoted names and their isCT variants are looked up by name, and the comma by
     * Name.COMMA; every other token has no operator.
     */
    private Operator getTokenOperator(final Token token) {
	Operator op;
	switch (token.getTokenId()) {
	case Scanner.TokenIDName:
	case Scanner.TokenIDNameCT:
	case Scanner.TokenIDQuotedName:
	case Scanner.TokenIDQuotedNameCT:
	    op = getOperator(token.getName());
	    break;
	case Scanner.TokenIDComma:
	    op = getOperator(Name.COMMA);
	    break;
	default:
	    op = null;
	}
	return op;
    }

    /**
     * Determines the alternative readings of a token that names an operator. The first alternative is returned and
     * the others are pushed on choices.
     * 
     * @return the first alternative token, or null if the token has no alternatives.
     */
    public Token determineAlternative(final Token token,
	    final BacktrackingTokenStream backtrackingTokenStream,
	    final Deque<Triple<BacktrackingTokenStream.State, Token, Element>> choices) {

	// Tokens that name no operator, and the comma, have no alternative readings.
	final Operator op = getTokenOperator(token);
	if (op == null) {
	    return null;
	}

	if (token.getTokenId() == Scanner.TokenIDComma) {
	    return null;
	}

	final Operator alternativeOp = op.getAlternative();
	assert Utils.invariant(alternativeOp == null || op.isInfix()
		&& alternativeOp.isPostfix());
	assert Utils.invariant(alternativeOp == null || !alternativeOp.isPrefix());

	// The first block decides whether reading the token as a plain atom is worth trying. When the
	// top element does not expect a right operand and the next token cannot take this token as its
	// left operand, the atom reading is dropped, and with no postfix alternative the token is used
	// unchanged. The same holds before a comma inside an open argument list.
	final Element currentPStack = getPstack();
	final Element top = (currentPStack != null) ? currentPStack.getTop(true)
		: null;

	boolean canNotBeAtom = false;
	boolean noNeedForForcedAtom = false;

	if (top != null && top.takesRightArg()) {
	    assert Utils.happens();
	} else {
	    final Token after = backtrackingTokenStream.peekNext(true);
	    Operator afterOp;
	    if (after != null && (afterOp = getTokenOperator(after)) != null
		    && afterOp.takesLeftArg()) {
		assert Utils.happens();
		if (!canNotBeAtom && !noNeedForForcedAtom && after != null
			&& after.getTokenId() == Scanner.TokenIDComma) {
		    final Element openCT = findContainingOpenCT();
		    if (openCT != null) {
			if (alternativeOp == null) {
			    return null;
			}
			noNeedForForcedAtom = true;
		    }
		}
	    } else {
		if (alternativeOp == null) {
		    return null;
		}
		noNeedForForcedAtom = true;
	    }
	}

	// A minus directly before a number is left alone so that reduce can fold it into a negative
	// number.
	if (Name.MINUS.equals(op.getName())) {
	    final Token after = backtrackingTokenStream.peekNext(true);
	    if (after != null && isNumber(after)) {
		return null;
	    }
	}

	final boolean firstAsAtom;
	// A purely prefix operator right after a number, variable, string or closing bracket gets no
	// alternatives, since nothing on its left can be its operand.
	if (op.isPrefix()) {
	    if (!op.takesLeftArg()) {
		assert Utils.invariant(alternativeOp == null);
		if (top != null) {
		    switch (top.getToken().getTokenId()) {
		    case Scanner.TokenIDDecimalIntegerConstant:
		    case Scanner.TokenIDBinaryIntegerConstant:
		    case Scanner.TokenIDOctalIntegerConstant:
		    case Scanner.TokenIDHexadecimalIntegerConstant:
		    case Scanner.TokenIDCharacterCodeConstant:
		    case Scanner.TokenIDFloatNumber:
		    case Scanner.TokenIDCloseCurly:
		    case Scanner.TokenIDCloseCurlyCT:
		    case Scanner.TokenIDCloseList:
		    case Scanner.TokenIDCloseListCT:
		    case Scanner.TokenIDClose:
		    case Scanner.TokenIDDoubleQuotedList:
		    case Scanner.TokenIDVar:
			assert Utils.noop();
			return null;
		    default:
			break;
		    }
		}
	    }
	    firstAsAtom = false;
	} else {

	    if (!op.takesLeftArg()) {
		assert Utils.invariant(alternativeOp == null);
		assert Utils.invariant(false) : "An operator must be prefix, infix or postfix";
		return null;
	    }
	    assert !op.isPrefix();

	    // An operator that is not prefix and follows nothing that can end a term has a single
	    // reading, the atom, which is returned without pushing any choice.
	    if (top == null || !canBeEndOfTerm(top)) {
		return token.withForceNonOperator();
	    }
	    firstAsAtom = true;
	}

	// After something that surely ends a term an atom reading is impossible; the same holds when
	// the next token cannot follow a term.
	if (top != null) {
	    if (definitelyEndsTermIfFollowedByAtom(top)) {
		assert Utils.happens();
		if (alternativeOp == null) {
		    return null;
		}
		canNotBeAtom = true;
	    } else {
		assert Utils.noop();

		final Token after;
		if ((after = backtrackingTokenStream.peekNext(true)) != null
			&& !canFollowTerm(after)) {
		    assert Utils.happens();
		    canNotBeAtom = true;
		}
	    }
	}

	final BacktrackingTokenStream.State currentTokenStreamState = backtrackingTokenStream
		.getState();
	// Every choice saves the stream position just after this token and the stack before it is
	// shifted, so a retry only replaces how this one token is read.
	BacktrackingTokenStream.State alternativeTokenStreamState = currentTokenStreamState;
	Element alternativePstack = currentPStack;

	final Token forcedAtomToken = canNotBeAtom || noNeedForForcedAtom ? null
		: token.withForceNonOperatorNonCT();

	final Token forcedNonAtomToken1;
	// The forced operator reading is kept unless it needs a left operand that is not there, or
	// needs a right operand that the next token cannot start.
	if (token.isCT()) {
	    forcedNonAtomToken1 = token.withForcedNonAtom(op);
	} else if (opNeedsLeftArg(op) && !canBeEndOfTerm(top)) {
	    assert Utils.noop();
	    forcedNonAtomToken1 = null;
	} else {
	    final Token after;
	    if (opNeedsRightArg(op)
		    && (after = backtrackingTokenStream.peekNext(true)) != null
		    && !canBeStartOfTerm(after)) {
		assert Utils.happens();
		forcedNonAtomToken1 = null;
	    } else {
		assert Utils.noop();
		forcedNonAtomToken1 = token.withForcedNonAtom(op);
	    }
	}

	final Token[] alternativeTokens = new Token[3];
	int nAlternatives = 0;

	final Token forcedNonAtomToken2;
	if (alternativeOp != null) {
	    assert Utils.invariant(alternativeOp.isPostfix());
	    // The postfix alternative of an infix operator is offered only when the top of the stack
	    // can end a term.
	    if (canBeEndOfTerm(top)) {
		forcedNonAtomToken2 = token
			.withForcedOperatorNonAtomNonCT(alternativeOp);
	    } else {
		assert Utils.noop();
		forcedNonAtomToken2 = null;
	    }
	} else {
	    forcedNonAtomToken2 = null;
	}

	// Order of readings: for non-prefix operators the atom comes first, then the operator reading
	// and the postfix alternative; for prefix operators the atom comes last.
	if (firstAsAtom && forcedAtomToken != null) {
	    alternativeTokens[nAlternatives++] = forcedAtomToken;
	}
	if (forcedNonAtomToken1 != null) {
	    alternativeTokens[nAlternatives++] = forcedNonAtomToken1;
	}

	if (forcedNonAtomToken2 != null) {
	    alternativeTokens[nAlternatives++] = forcedNonAtomToken2;
	}
	if (!firstAsAtom && forcedAtomToken != null) {
	    alternativeTokens[nAlternatives++] = forcedAtomToken;
	}

	assert Utils.invariant(nAlternatives > 0);

	// All readings but the first are pushed from last to second, so the second reading is popped
	// first on failure: for readings [A, B, C], C then B is pushed, A is returned and B is retried
	// next.
	for (int j = nAlternatives; j > 1; j--) {
	    final Token alternativeToken = alternativeTokens[j - 1];
	    assert Utils.invariant(alternativeToken != null);

	    final Triple<BacktrackingTokenStream.State, Token, Element> alternative = //
	    new Triple<BacktrackingTokenStream.State, Token, Element>(
		    alternativeTokenStreamState, alternativeToken,
		    alternativePstack);
	    choices.push(alternative);
	}
	final Token currentToken = alternativeTokens[0];
	assert Utils.invariant(currentToken != null);
	return currentToken;
    }

    private boolean isNumber(final Token token) {
	switch (token.getTokenId()) {
	case Scanner.TokenIDDecimalIntegerConstant:
	case Scanner.TokenIDBinaryIntegerConstant:
	case Scanner.TokenIDOctalIntegerConstant:
	case Scanner.TokenIDHexadecimalIntegerConstant:
	case Scanner.TokenIDCharacterCodeConstant:
	case Scanner.TokenIDFloatNumber:
	    return true;

	default:
	    return false;
	}
    }

    private Operator getOperator(final IName name) {
	return getOperators().get(name);
    }

    /**
     * @return true if the two topmost elements of the stack can never be part of a valid term.
     */
    public boolean hasEarlyFailure() {
	final Element e1 = getPstack(true);
	final Element e2 = (e1 != null) ? e1.getDown(true) : null;

	final Element middle = e2;
	final Element right = e1;

	if (hasEarlyFailure(middle, right))
	    return true;
	return false;
    }

    /**
     * Checks in turn: a left-operand operator after something that cannot end a term; a first
     * element that cannot start a term; a forced operator lacking its right operand; a
     * postfix-only operator followed by the start of a term; a prefix-only operator after a
     * finished term; and two adjacent operands. For two variables X Y the last check returns true.
     */
    private boolean hasEarlyFailure(final Element left, final Element right) {
	if (right == null)
	    return false;

	assert Utils.invariant(!right.isNotAtom()
		|| (right.getTerm() != null && right.isOP()));

	if (right.isOP()) {
	    if (opNeedsLeftArg(right) && !canBeEndOfTerm(left)) {
		if (right.isNotAtom()) {
		    assert Utils.happens();
		    return true;
		}
		if (!canPrecedeAtomTerm(left)) {
		    assert Utils.noop();
		    return true;
		}
		assert Utils.happens();
	    }
	} else {
	    assert Utils.happens();
	}

	if (left == null) {
	    if (!canBeStartOfTerm(right)) {
		assert Utils.happens();
		return true;
	    }
	    assert Utils.happens();
	    return false;
	}

	assert left != null && right != null;
	assert Utils.invariant(!left.isNotAtom()
		|| (left.getTerm() != null && left.isOP()));

	if (left.isOP()) {
	    if (left.isNotAtom()) {
		if (opNeedsRightArg(left) && !canBeStartOfTerm(right)) {
		    assert Utils.happens();
		    return true;
		}

		if (left.isPrefix()) {
		    if (left.isInfix()) {
			assert Utils.tellme();
		    } else if (right.getToken().getTokenId() == Scanner.TokenIDOpenCT) {
			assert Utils.happens();
		    }
		}

	    } else if (rightSideDefinitelyBeginsTerm(left, right)) {
		if (!left.isInfix() && !left.isPrefix()) {
		    assert Utils.happens();
		    return true;
		}
		assert Utils.happens();
	    } else {
		assert Utils.happens();
	    }
	}

	if (right.isOP()) {
	    if (right.isNotAtom()) {
		if (opNeedsLeftArg(right) && !canBeEndOfTerm(left)) {
		    assert Utils.noop();
		    return true;
		}
	    } else if (leftSideDefinitelyEndsTerm(left, right)) {
		if (!right.takesLeftArg()) {
		    assert Utils.happens();
		    return true;
		}
		assert Utils.happens();
	    } else {
		assert Utils.happens();
	    }
	}

	if (leftSideDefinitelyEndsTerm(left, right)) {
	    assert Utils.happens();
	    if (rightSideDefinitelyBeginsTerm(left, right)) {
		assert Utils.happens();
		return true;
	    }
	    assert Utils.happens();
	} else {
	    assert Utils.happens();
	}

	return false;
    }

    /**
     * A term, a prefix operator, '(' , '[' or '{' begin a term. A TokenIDOpenCT bracket counts
     * only after a forced non-atom operator; elsewhere it is taken to open an argument list.
     */
    private boolean rightSideDefinitelyBeginsTerm(final Element left,
	    final Element right) {
	boolean rightSideDefinitelyBeginsTerm;
	if (right.isTerm()) {
	    assert Utils.happens();
	    rightSideDefinitelyBeginsTerm = true;
	} else if (right.isOP()) {
	    if (right.isPrefix()) {
		assert Utils.happens();
		rightSideDefinitelyBeginsTerm = true;
	    } else {
		assert Utils.happens();
		rightSideDefinitelyBeginsTerm = false;
	    }
	} else {
	    switch (right.getToken().getTokenId()) {
	    case Scanner.TokenIDOpenCurly:
	    case Scanner.TokenIDOpenList:
		assert Utils.happens();
		rightSideDefinitelyBeginsTerm = true;
		break;
	    case Scanner.TokenIDOpen:
		assert Utils.happens();
		rightSideDefinitelyBeginsTerm = true;
		break;
	    case Scanner.TokenIDOpenCT:
		if (left.isNotAtom()) {
		    assert Utils.noop();
		    assert Utils.invariant(left.isOP());
		    rightSideDefinitelyBeginsTerm = true;
		    break;
		}
		assert Utils.happens();
		rightSideDefinitelyBeginsTerm = false;
		break;
	    default:
		rightSideDefinitelyBeginsTerm = false;
		break;
	    }
	}
	return rightSideDefinitelyBeginsTerm;
    }

    /**
     * A term ends a term unless it carries CT_BIT_ and so waits for an argument list; ')' , ']'
     * and '}' end one too, while their isCT variants do not.
     */
    private boolean leftSideDefinitelyEndsTerm(final Element left,
	    final Element right) {
	boolean leftSideEndsTerm;
	if (left.isTerm()) {
	    if (left.isNameCT()) {
		assert Utils.happens();
		leftSideEndsTerm = false;
	    } else {
		assert Utils.happens();
		leftSideEndsTerm = true;
	    }
	} else {
	    switch (left.getToken().getTokenId()) {
	    case Scanner.TokenIDCloseCurly:
	    case Scanner.TokenIDCloseList:
		assert Utils.noop();
		leftSideEndsTerm = true;
		break;
	    case Scanner.TokenIDCloseCurlyCT:
	    case Scanner.TokenIDCloseListCT:
		assert Utils.noop();
		assert Utils.expect(right.getToken().getTokenId() == Scanner.TokenIDOpenCT);
		assert Utils.noop();
		leftSideEndsTerm = false;
		break;
	    case Scanner.TokenIDClose:
		assert Utils.noop();
		leftSideEndsTerm = true;
		break;
	    default:
		assert Utils.happens();
		leftSideEndsTerm = false;
		break;
	    }
	}
	return leftSideEndsTerm;
    }

    /**
     * Like leftSideDefinitelyEndsTerm, but it also counts the isCT closing brackets and term
     * elements with CT_BIT_ as ending a term.
     */
    private boolean definitelyEndsTermIfFollowedByAtom(final Element e) {
	boolean leftSideEndsTerm;
	if (e.isTerm()) {
	    assert Utils.expect(!e.isNameCT());
	    leftSideEndsTerm = true;
	} else {
	    switch (e.getToken().getTokenId()) {
	    case Scanner.TokenIDCloseCurly:
	    case Scanner.TokenIDCloseList:
		assert Utils.noop();
		leftSideEndsTerm = true;
		break;
	    case Scanner.TokenIDCloseCurlyCT:
	    case Scanner.TokenIDCloseListCT:
		assert Utils.unexpected();
		leftSideEndsTerm = true;
		break;
	    case Scanner.TokenIDClose:
		assert Utils.noop();
		leftSideEndsTerm = true;
		break;
	    default:
		assert Utils.happens();
		leftSideEndsTerm = false;
		break;
	    }
	}
	return leftSideEndsTerm;
    }

    /**
     * Any operator kind other than prefix has a left operand, which the assertion checks against
     * takesLeftArg.
     */
    private boolean opNeedsLeftArg(final Operator op) {
	assert Utils.invariant(op.isOP());
	final boolean needsLeftArg = !op.isPrefix();
	assert needsLeftArg == (op.takesLeftArg() && !op.isPrefix());
	return needsLeftArg;
    }

    private boolean opNeedsLeftArg(final Element opElement) {
	assert opElement.isOP();
	final boolean needsLeftArg = !opElement.isPrefix();
	assert needsLeftArg == (opElement.takesLeftArg()
		&& !opElement.isPrefix());
	return needsLeftArg;
    }

    private boolean opNeedsRightArg(final Operator op) {
	assert Utils.invariant(op.isOP());
	final boolean needsRightArg = !op.isPostfix();
	assert needsRightArg == (op.takesRightArg() && !op.isPostfix());
	return needsRightArg;
    }

    private boolean opNeedsRightArg(final Element opElement) {
	assert opElement.isOP();
	final boolean needsRightArg = !opElement.isPostfix();
	assert needsRightArg == (opElement.takesRightArg()
		&& !opElement.isPostfix());
	return needsRightArg;
    }

    /**
     * A forced non-atom operator that needs a left operand cannot start a term unless its token
     * reports isCT.
     */
    private boolean canBeStartOfTerm(final Element e) {
	assert e != null;
	final Token token = e.getToken();
	if (!canBeStartOfTerm(token)) {
	    return false;
	}

	if (e.isNotAtom()) {
	    assert e.isOP();
	    if (opNeedsLeftArg(e)) {
		if (token.isCT()) {
		    assert Utils.noop();
		    return true;
		}
		assert Utils.noop();
		return false;
	    }
	}
	return true;
    }

    /**
     * Separators, closing brackets and the end token cannot start a term; every other token can,
     * so overriding this changes which readings the early failure test allows.
     */
    protected boolean canBeStartOfTerm(final Token token) {
	switch (token.getTokenId()) {
	case Scanner.TokenIDComma:
	case Scanner.TokenIDHTSep:
	case Scanner.TokenIDCloseCurly:
	case Scanner.TokenIDCloseCurlyCT:
	case Scanner.TokenIDCloseList:
	case Scanner.TokenIDCloseListCT:
	case Scanner.TokenIDClose:
	case Scanner.TokenIDEnd:
	    return false;
	default:
	    return true;
	}
    }

    /**
     * An atom may follow an empty stack, a delimiter, or an operator that still needs a right
     * operand, but not a term, a closing bracket or a postfix-only operator.
     */
    private boolean canPrecedeAtomTerm(final Element e) {
	if (e == null) {
	    return true;
	}
	if (e.isTerm()) {
	    assert Utils.noop();
	    return false;
	}
	switch (e.getToken().getTokenId()) {
	case Scanner.TokenIDCloseCurly:
	case Scanner.TokenIDCloseCurlyCT:
	case Scanner.TokenIDCloseList:
	case Scanner.TokenIDCloseListCT:
	case Scanner.TokenIDClose:
	    assert Utils.noop();
	    return false;

	default:
	    if (e.isOP()) {
		final boolean hasRightArg = e.isPrefix() || e.isInfix();
		if (!hasRightArg) {
		    assert Utils.noop();
		    return false;
		}
	    }
	    return true;
	}

    }

    /**
     * Operands and opening brackets cannot follow a finished term. An operator that takes a left
     * operand can, a bare name that is not one cannot, and everything else, such as separators and
     * the end token, can.
     */
    private boolean canFollowTerm(final Token after) {
	if (after == null) {
	    return false;
	}
	switch (after.getTokenId()) {
	case Scanner.TokenIDDecimalIntegerConstant:
	case Scanner.TokenIDBinaryIntegerConstant:
	case Scanner.TokenIDOctalIntegerConstant:
	case Scanner.TokenIDHexadecimalIntegerConstant:
	case Scanner.TokenIDCharacterCodeConstant:
	case Scanner.TokenIDFloatNumber:
	case Scanner.TokenIDDoubleQuotedList:
	case Scanner.TokenIDVar:
	    assert Utils.happens();
	    return false;
	case Scanner.TokenIDOpenCurly:
	case Scanner.TokenIDOpenList:
	case Scanner.TokenIDOpen:
	case Scanner.TokenIDOpenCT:
	    assert Utils.happens();
	    return false;
	default: {
	    final Operator afterOperator = getTokenOperator(after);
	    if (afterOperator != null && afterOperator.takesLeftArg()) {
		assert Utils.happens();
		return true;
	    }
	    switch (after.getTokenId()) {
	    case Scanner.TokenIDName:
	    case Scanner.TokenIDNameCT:
		assert Utils.happens();
		return false;
	    default:
		return true;
	    }
	}
	}
    }

    /**
     * Nothing and opening brackets or separators cannot end a term, and neither can a forced
     * operator still waiting for its right operand; every other element can.
     */
    private boolean canBeEndOfTerm(final Element e) {
	if (e == null) {
	    return false;
	}
	switch (e.getToken().getTokenId()) {
	case Scanner.TokenIDComma:
	case Scanner.TokenIDHTSep:
	case Scanner.TokenIDOpenCurly:
	case Scanner.TokenIDOpenList:
	case Scanner.TokenIDOpen:
	case Scanner.TokenIDOpenCT:
	    return false;
	default:

	    if (e.isNotAtom()) {
		assert e.isOP();
		if (opNeedsRightArg(e)) {
		    return false;
		}
	    }
	    return true;
	}
    }

    /**
     * Passes layout tokens to the {@link ILayoutProcessor}, if any.
     * 
     * @param token
     *            The token to process
     * @return the answer of the layout processor, or false if the token is not a layout token or there is no layout
     *         processor.
     */
    private boolean processLayout(final Token token) {

	if (layoutProcessor != null) {

	    CSTNodeTokenLayout node;

	    boolean recovered = token.isRecovered();

	    node = null;
	    switch (token.getTokenId()) {
	    case Scanner.TokenIDWhitespace:
		node = new CSTNodeTokenWhiteSpace(token, recovered);
		break;
	    case Scanner.TokenIDBracketedComment:
		node = new CSTNodeTokenBracketedComment(token, recovered);
		break;
	    case Scanner.TokenIDSingleLineComment:
		node = new CSTNodeTokenSingleLineComment(token, recovered);
		break;
	    default:
		break;
	    }

	    if (node != null && layoutProcessor != null) {
		return layoutProcessor.processLayout(node);
	    }
	}

	return false;
    }

    /**
     * Returns the next available Term object
     * 
     * @return Returns a Term object that is a parsed Prolog term or null if there are no more items.
     */
    public Term nextTerm(final boolean includeRecovered) {
	// Items without a term, such as erroneous ones when includeRecovered is false, are skipped;
	// null comes only when nextPrologTextItem reports the end of input.
	PrologTextItem item;
	Term term = null;

	do {
	    item = nextPrologTextItem();
	    if (item == null)
		return null;

	    term = item.getTerm(includeRecovered);

	    assert Utils.happens(term != null);
	} while (term == null);
	return term;
    }

    private PrologTextItem newPrologTextItem(final IError parseError,
	    final CSTNode[] sequence, final Token[] lastTokens) {
	assert Utils.invariant(lastTokens != null);
	return new PrologTextItem(parseError, sequence, lastTokens);
    }

    /**
     * A term node is closed with CSTNodeTerm.closeTerm and, in an erroneous item, turned into its
     * recovered form; any other element becomes a token node.
     */
    private CSTNode makeCSTNode(final Element element, final boolean recovery) {
	CSTNodeTerm node = element.getTerm();
	if (node != null) {
	    if (recovery) {
		assert Utils.happens(!node.isRecovered());
		if (!node.isRecovered()) {
		    node = (CSTNodeTerm) node.asRecovered();
		    assert Utils.invariant(node.isRecovered());
		}
	    }
	    CSTNodeTerm.closeTerm(node);
	    return node;
	}

	final boolean recovered = recovery || element.token.isRecovered();
	return makeCSTNode(element.token, recovered);
    }

    private CSTNode makeCSTNode(final Token token, final boolean recovery) {
	CSTNode lst;
	switch (token.getTokenId()) {
	case Scanner.TokenIDWhitespace:
	    lst = new CSTNodeTokenWhiteSpace(token, recovery);
	    break;

	case Scanner.TokenIDBracketedComment:
	    lst = new CSTNodeTokenBracketedComment(token, recovery);
	    break;

	case Scanner.TokenIDSingleLineComment:
	    lst = new CSTNodeTokenSingleLineComment(token, recovery);
	    break;

	case Scanner.TokenIDEnd:
	    lst = new CSTNodeTokenEnd(token, recovery);
	    break;

	default:
	    lst = new CSTNodeTokenOther(token, recovery);
	    break;
	}
	return lst;
    }

    /**
     * Pops the first element of the elements stack
     * 
     * @return The first element on the stack
     */
    private Element popElement() {
	// Pops the raw top, layout included, so that every layout element left on the stack also
	// becomes a node.
	Element top;

	top = getPstack();
	if (top != null) {
	    setPstack(top.getDown());
	}
	return top;
    }

    /**
     * Shifts one token onto the parser stack, performing the reductions it triggers.
     * 
     * @param token
     *            The token to shift
     */
    private void shifttoken(final Token token) {
	shifttoken(token, null);
    }

    /**
     * @param token
     *            The token to shift
     * @param term
     *            An already built atom for the token ([] or {}), or null
     */
    private void shifttoken(final Token token, CSTNodeTerm term) {
	assert Utils.invariant(token != null);
	assert Utils.invariant(term == null
		|| token.getTokenId() == Scanner.TokenIDCloseList
		|| token.getTokenId() == Scanner.TokenIDCloseListCT
		|| token.getTokenId() == Scanner.TokenIDCloseCurly
		|| token.getTokenId() == Scanner.TokenIDCloseCurlyCT);

	final int tokenId = token.getTokenId();
	Operator op = null;
	boolean isMinusToken = false;

	switch (tokenId) {
	case Scanner.TokenIDEOF:
	    return;

	case Scanner.TokenIDSyntaxError:
	    shift_error(token, IProblemRequestor.E_SYNTAX_ERROR);
	    setError(IProblemRequestor.E_SYNTAX_ERROR);
	    return;

	case Scanner.TokenIDDecimalIntegerConstant:
	case Scanner.TokenIDBinaryIntegerConstant:
	case Scanner.TokenIDOctalIntegerConstant:
	case Scanner.TokenIDHexadecimalIntegerConstant:
	case Scanner.TokenIDCharacterCodeConstant:
	// Numbers are built without a negation token here; a preceding prefix minus is folded in later
	// by reduce.
	case Scanner.TokenIDFloatNumber: {
	    Token negToken = null;
	    final boolean recovered = token.isRecovered();

	    assert Utils.happens();
	    switch (tokenId) {
	    case Scanner.TokenIDDecimalIntegerConstant:
		term = makeDecimalIntegerConstant(token, negToken, recovered);
		break;
	    case Scanner.TokenIDBinaryIntegerConstant:
		term = makeBinaryIntegerConstant(token, negToken, recovered);
		break;
	    case Scanner.TokenIDOctalIntegerConstant:
		term = makeOctalIntegerConstant(token, negToken, recovered);
		break;
	    case Scanner.TokenIDHexadecimalIntegerConstant:
		term = makeHexadecimalIntegerConstant(token, negToken,
			recovered);
		break;
	    case Scanner.TokenIDCharacterCodeConstant:
		term = makeCharacterCodeConstant(token, negToken, recovered);
		break;
	    case Scanner.TokenIDFloatNumber:
		term = makeFloat(token, negToken, recovered);
		break;
	    default:
		term = null;
		assert false;
		break;
	    }
	    shiftTerm(token, term);
	    return;
	}

	case Scanner.TokenIDName:
	case Scanner.TokenIDNameCT:
	case Scanner.TokenIDCloseCurly:
	case Scanner.TokenIDCloseCurlyCT:
	case Scanner.TokenIDCloseList:
	case Scanner.TokenIDCloseListCT:
	case Scanner.TokenIDQuotedName:
	case Scanner.TokenIDQuotedNameCT:
	    // Handled after this switch
	    break;

	// Everything of priority up to 999 is reduced first, and the comma goes on the stack with
	// specifier 2, the bit isXFY tests, and priority 1000, so reduce treats it as a
	// right-associative operator. In a , b , c the second comma does not reduce a , b, and the
	// result is a , (b , c).
	case Scanner.TokenIDComma:
	    reduce_term(999);
	    shiftNonTerm(token, 1000, 2);
	    return;

	case Scanner.TokenIDHTSep:
	    reduce_term(999);
	    op = getOperator(Name.HTSEP);
	    if (op != null) {
		assert Utils
			.invariant(op.isInfix() && !op.isPrefix() && !op.isPostfix());
		assert Utils.invariant(op.getInpri() >= 1001);
	    } else {
		assert Utils.happens();
	    }
	    if (htsepIsAlwaysSemicolon) {
		op = Operator.STANDARD_SEMICOLON_OPERATOR;
	    } else if (op == null && htsepFallbackToSemicolon) {
		op = Operator.STANDARD_SEMICOLON_OPERATOR;
	    }
	    // Outside a list, '|' is read as an infix operator
	    if (!strictISO1998 && op != null && !reducelist(null, true)) {
		assert Utils.invariant(op != null);
		if (op == Operator.STANDARD_SEMICOLON_OPERATOR) {
		    term = new CSTNodeHTSepOperatorAtom(token);
		}
		break;
	    }

	    shiftDelimiter(token);
	    return;

	// Opening brackets are delimiters with priority 1300; the matching close reduces their content
	// at 1300 before it looks for them.
	case Scanner.TokenIDOpenCurly:
	    shiftNonTerm(token, 1300, DELIMITER);
	    return;
	case Scanner.TokenIDOpenList:
	    shiftNonTerm(token, 1300, DELIMITER);
	    return;
	case Scanner.TokenIDOpen:
	    shiftNonTerm(token, 1300, DELIMITER);
	    return;
	case Scanner.TokenIDOpenCT:
	    shiftNonTerm(token, 1300, DELIMITER);
	    return;

	// A closing bracket of kind TokenIDClose first tries to close the argument list of a compound term and
	// then a plain bracketed term; if both fail, an error element is shifted.
	case Scanner.TokenIDClose:
	    if (!reduceterm(token) && !reducebrackets(token)) {
		shift_error(token,
			IProblemRequestor.E_ERR_INCOMPLETE_REDUCTION);
		assert getParseError() != ERR_NOERROR;
	    }
	    return;

	case Scanner.TokenIDDoubleQuotedList:
	    shift_char_code_list(token);
	    return;

	case Scanner.TokenIDVar:
	    shiftTerm(token, makeVar(token));
	    return;

	case Scanner.TokenIDWhitespace:
	    shiftNonTerm(token, 0, WHITESPACE);
	    return;

	case Scanner.TokenIDBracketedComment:
	case Scanner.TokenIDSingleLineComment:
	    shiftNonTerm(token, 0, COMMENT);
	    return;

	// The end token is not shifted; it only reduces the stack at 1400.
	case Scanner.TokenIDEnd:
	    reduce_term(1400);
	    return;

	default:
	    assert false : "unknown token"; //$NON-NLS-1$
	    shift_error(token, IProblemRequestor.E_SYNTAX_ERROR);
	    setError(IProblemRequestor.E_SYNTAX_ERROR);
	    return;
	}

	// Atoms, closing brackets and '|' used as an operator
	if (term == null) {
	    switch (tokenId) {
	    case Scanner.TokenIDCloseCurly:
	    case Scanner.TokenIDCloseCurlyCT:
		if (!reducecurly(token)) {
		    assert getParseError() != ERR_NOERROR;
		    shift_error(token,
			    IProblemRequestor.E_ERR_INCOMPLETE_REDUCTION);
		}
		return;

	    case Scanner.TokenIDCloseList:
	    case Scanner.TokenIDCloseListCT:
		if (!reducelist(token)) {
		    assert getParseError() != ERR_NOERROR;
		    shift_error(token,
			    IProblemRequestor.E_ERR_INCOMPLETE_REDUCTION);
		}
		return;

	    default:
		term = makeAtom(token);
		break;
	    }
	} else {
	    assert token.getTokenId() == Scanner.TokenIDCloseCurly
		    || token.getTokenId() == Scanner.TokenIDCloseCurlyCT
		    || token.getTokenId() == Scanner.TokenIDCloseList
		    || token.getTokenId() == Scanner.TokenIDCloseListCT
		    || token.getTokenId() == Scanner.TokenIDHTSep;
	}

	assert term.isAtom();

	if (op == null) {
	    op = getOperator(term.getName());
	    isMinusToken = Name.MINUS.equals(term.getName());
	} else {
	    assert token.getTokenId() == Scanner.TokenIDHTSep;
	}
	assert Utils.invariant(!token.isForcedNonOperator() || op != null);

	if (op != null && !token.isForcedNonOperator()) {

	    op = token.getForcedOperator(op);

	    assert Utils.invariant(op.getInpri() == 0 || op.getPostpri() == 0);

	    int inpostpri;
	    // Whether the operator has a single kind. Unless the name is minus, having no prefix
	    // priority is enough; otherwise the infix and postfix priorities must add up to zero. For
	    // minus this test always computes inpostpri, which the later branches use.
	    if (!isMinusToken && op.getPrepri() <= 0
		    || (inpostpri = op.getInpri() + op.getPostpri()) <= 0) {
		// The operator has only one kind
		assert Utils.invariant(op != null);
		assert Utils.invariant(!isMinusToken || op.isPrefix());

		final int pri = op.getPrepri() + op.getInpri() + op.getPostpri();
		assert pri > 0
			&& (op.getPrepri() == pri || op.getInpri() == pri || op
				.getPostpri() == pri);

		// Before an infix or postfix operator, the stack is reduced so that it becomes the left
		// operand. A left-associative one reduces up to its own priority, other ones up to one
		// below it. For yfx 500 in a + b + c, the second + first folds a + b into an LTERM of
		// priority 500.
		if (!op.isPrefix()) {
		    assert op.isInfix() || op.isPostfix();
		    final boolean leftAssociativeInfixOp = (op.getSpec() & 7) == 4;
		    final boolean leftAssociativePostfixOp = (op.getSpec() & 0x500) == 1024;
		    final boolean leftAssociative = leftAssociativeInfixOp
			    | leftAssociativePostfixOp;
		    if (leftAssociative) {
			reduce_lterm(pri);
		    } else {
			reduce_term(pri - 1);
		    }
		}
		assert Utils.invariant(op.getSpec() > 0);
		shiftOperator(token, term, pri, op.getSpec()
			| (token.isForcedNotAtom() ? NOT_AN_ATOM_BIT : 0));
	    } else if (Scanner.isNameCTToken(tokenId)) {
		final int effectiveSpec = op.getSpec() & 0x507;
		final boolean leftAssociative = effectiveSpec == 4
			|| effectiveSpec == 1024;
		assert Utils.invariant(effectiveSpec == 4 || effectiveSpec == 1
			|| effectiveSpec == 2 || effectiveSpec == 256
			|| effectiveSpec == 1024);
		if (leftAssociative) {
		    assert Utils.invariant(effectiveSpec == 4
			    || effectiveSpec == 1024);
		    reduce_lterm(inpostpri);
		} else {
		    assert Utils.invariant(effectiveSpec == 1
			    || effectiveSpec == 2 || effectiveSpec == 256);
		    reduce_term(inpostpri - 1);
		}
		shiftOperator(token, term, inpostpri, effectiveSpec | NOT_A_FZ
			| (token.isForcedNotAtom() ? NOT_AN_ATOM_BIT : 0));
	    } else if (getPstack(true) != null) {
		final boolean leftAssociativeInfixOp = (op.getSpec() & 7) == 4;
		final boolean leftAssociativePostfixOp = (op.getSpec() & 0x500) == 1024;
		final boolean leftAssociative = leftAssociativeInfixOp
			| leftAssociativePostfixOp;

		final int leftArgPrio = leftAssociative ? inpostpri
			: inpostpri - 1;
		assert leftArgPrio >= 0;

		if (leftAssociative) {
		    reduce_lterm(inpostpri);
		} else {
		    reduce_term(inpostpri - 1);
		}

		if (getPstack(true).isTerm()) {
		    // A term to the left: infix or postfix use
		    final int effectiveSpec = op.getSpec() & 0x507;
		    final int effectivePrio = inpostpri;
		    shiftOperator(token, term, effectivePrio, effectiveSpec
			    | NOT_A_FZ);
		} else if (op.isPrefix()) {
		    final int effectiveSpec = op.getSpec() & 0x30;
		    final int effectivePrio = op.getPrepri();
		    shiftOperator(token, term, effectivePrio, effectiveSpec
			    | (token.isForcedNotAtom() ? NOT_AN_ATOM_BIT : 0));
		} else {
		    assert Utils.invariant(isMinusToken);
		    shiftTerm(token, term);
		}
	    } else if (op.isPrefix()) {
		final int effectiveSpec = op.getSpec() & 0x30;
		final int effectivePrio = op.getPrepri();
		shiftOperator(token, term, effectivePrio, effectiveSpec
			| (token.isForcedNotAtom() ? NOT_AN_ATOM_BIT : 0));
	    } else {
		assert Utils.invariant(isMinusToken);
		shiftTerm(token, term);
	    }
	} else {
	    shiftTerm(token, term);
	}
    }

    private CSTNodeTerm makeBinaryIntegerConstant(final Token token,
	    final Token negToken, final boolean recovered) {
	return makeIntegerConstant(token, negToken, "b", 2, recovered); //$NON-NLS-1$
    }

    private CSTNodeTerm makeOctalIntegerConstant(final Token token,
	    final Token negToken, final boolean recovered) {
	return makeIntegerConstant(token, negToken, "o", 8, recovered); //$NON-NLS-1$
    }

    private CSTNodeTerm makeDecimalIntegerConstant(final Token token,
	    final Token negToken, final boolean recovered) {
	return makeIntegerConstant(token, negToken, null, 10, recovered);
    }

    private CSTNodeTerm makeHexadecimalIntegerConstant(final Token token,
	    final Token negToken, final boolean recovered) {
	return makeIntegerConstant(token, negToken, "x", 16, recovered); //$NON-NLS-1$
    }

    /**
     * The value is taken only from a character constant token that was not recovered; otherwise it
     * is null and the node is marked as recovered.
     */
    private CSTNodeTerm makeCharacterCodeConstant(final Token token,
	    final Token negToken, boolean recovered) {
	BigInteger value;

	value = null;
	if (token instanceof Token.CharConstantToken) {
	    final Token.CharConstantToken charToken = (Token.CharConstantToken) token;
	    if (!charToken.isRecovered()) {
		value = BigInteger.valueOf(charToken.getValue());
	    }
	    recovered |= token.isRecovered();
	}
	recovered |= (negToken != null && negToken.isRecovered());

	return new CSTNodeSimpleInteger(token, negToken, value, recovered);
    }

    /**
     * The token is wrapped together with its error and pushed with the ERROR specifier and
     * priority 0, so doRecovery and makeCSTNode still see its position.
     */
    private void shift_error(final Token token, final IError error) {
	shiftNonTerm(makeErrorToken(token, error), 0, ERROR);
    }

    private Token makeErrorToken(final Token token, final IError error) {
	return Token.makeErrorToken(token, error);
    }

    private boolean reducelist(final Token closeToken) {
	return reducelist(closeToken, false);
    }

    /**
     * Reduces a list on the stack.
     * 
     * @param closeToken
     *            The token closing the list
     * @param htSepTest
     *            If true, only tests whether the stack holds an unfinished list without a '|', without changing the
     *            stack or reporting errors.
     * @return true if the list was reduced (or, when testing, could be found)
     */
    private boolean reducelist(final Token closeToken, final boolean htSepTest) {
	boolean reportErrors;
	boolean inlist;
	CSTNodeTerm element;
	int arty;
	CSTNodeTerm tail;
	Element sp;
	Token openToken;
	boolean hasTail;
	boolean recovered;

	reportErrors = !htSepTest;
	assert htSepTest
		|| closeToken != null
		&& (closeToken.getTokenId() == Scanner.TokenIDCloseList || closeToken
			.getTokenId() == Scanner.TokenIDCloseListCT);

	if (getPstack(true) == null) {
	    if (reportErrors) {
		setError(IProblemRequestor.E_UNMATCHED_CLOSE_LIST, closeToken);
	    }
	    return false;
	}
	assert getPstack(true).token != null;
	// '[' on top means the empty list: the bracket is popped and the nil atom is shifted through
	// shifttoken, so it can still be looked up as an operator name.
	if (getPstack(true).token.getTokenId() == Scanner.TokenIDOpenList) {
	    if (htSepTest) {
		return false;
	    }
	    // The empty list
	    recovered = false;
	    openToken = getPstack(true).token;
	    setPstack(getPstack(true).getDown());
	    final Token nameToken = closeToken;
	    recovered |= openToken.isRecovered() || closeToken.isRecovered();
	    shifttoken(nameToken, makeAtomNil(openToken, closeToken, recovered));
	    return true;
	}

	recovered = false;
	// The test mode must leave the stack unchanged, so the arguments are reduced only for a real
	// close.
	if (!htSepTest) {
	    reduce_term(999);
	}

	sp = getPstack(true);
	arty = 0;
	inlist = true;

	assert sp != null;
	tail = null;
	hasTail = false;
	Token htSepToken = null;
	do {
	    if (sp.isTerm() || sp.isOP() && sp.token.getTokenId() != Scanner.TokenIDComma
		    && !sp.isNotAtom()) {
		arty++;
		sp = sp.getDown(true);
		if (sp == null) {
		    if (reportErrors) {
			setError(IProblemRequestor.E_UNMATCHED_CLOSE_LIST,
				closeToken);
		    }
		    return false;
		}
		if (sp.token.getTokenId() == Scanner.TokenIDHTSep) {
		    if (htSepTest) {
			return false;
		    }
		    htSepToken = sp.token;
		    if (arty != 1) {
			// Only one element may follow '|'
			assert arty > 1;
			if (reportErrors) {
			    setError(
				    IProblemRequestor.E_ERR_INCOMPLETE_REDUCTION,
				    sp);
			}
			return false;
		    }
		    sp = sp.getDown(true);
		    if (sp == null) {
			if (reportErrors) {
			    setError(
				    IProblemRequestor.E_ERR_INCOMPLETE_REDUCTION,
				    htSepToken);
			}
			return false;
		    }
		    hasTail = true;
		} else if (sp.token.getTokenId() == Scanner.TokenIDComma) {
		    final Element curr = sp;
		    sp = sp.getDown(true);
		    if (sp == null) {
			if (reportErrors) {
			    setError(
				    IProblemRequestor.E_ERR_INCOMPLETE_REDUCTION,
				    curr);
			}
			return false;
		    }
		} else if (sp.token.getTokenId() == Scanner.TokenIDOpenList) {
		    inlist = false;
		} else {
		    if (reportErrors) {
			setError(IProblemRequestor.E_ERR_INCOMPLETE_REDUCTION,
				sp);
		    }
		    return false;
		}
	    } else {
		if (reportErrors) {
		    setError(IProblemRequestor.E_ERR_INCOMPLETE_REDUCTION, sp);
		}
		return false;
	    }
	} while (inlist);

	if (htSepTest) {
	    return true;
	}

	if (hasTail) {
	    arty--; // the element on the right hand side of '|' is the tail
	}

	openToken = sp.token;

	final CSTNodeTerm[] elements = new CSTNodeTerm[arty];

	// The tail, if any, is the top term with '|' directly below it; both are popped before the
	// elements.
	final Element htSep = getPstack(true).getDown(true);

	if (htSep.token.getTokenId() == Scanner.TokenIDHTSep) {
	    recovered |= htSep.token.isRecovered();
	    tail = getPstack(true).term;
	    setPstack(htSep.getDown());
	    recovered |= tail.isRecovered();
	}

	assert arty > 0;

	element = getPstack(true).getTerm();
	recovered |= element.isRecovered();
	elements[arty - 1] = element;
	setPstack(getPstack(true).getDown());

	// Elements are popped last to first together with their commas and stored by index, so
	// elements ends up in source order.
	while (--arty > 0) {
	    final Element comma = getPstack(true);
	    recovered |= comma.token.isRecovered();
	    assert comma.token.getTokenId() == Scanner.TokenIDComma;
	    setPstack(getPstack(true).getDown());
	    element = getPstack(true).getTerm();
	    recovered |= element.isRecovered();
	    elements[arty - 1] = element;
	    setPstack(getPstack(true).getDown());
	}

	assert getPstack(true).token == openToken;

	recovered |= openToken.isRecovered() || closeToken.isRecovered();

	final CSTNodeTerm listTerm = makeList(elements, tail, openToken,
		closeToken, htSepToken, recovered);
	// '[' is replaced by the finished list term of priority 0.
	setPstack(newTermElement(getPstack(true).getDown(), listTerm));
	return true;
    }

    /**
     * Reduces a curly bracket expression {...}
     */
    private boolean reducecurly(final Token closeToken) {
	CSTNodeTerm tterm;
	Token nameToken;
	CSTNodeAtom functor;
	Token openToken;
	Element sp;
	boolean recovered;

	assert closeToken.getTokenId() == Scanner.TokenIDCloseCurly
		|| closeToken.getTokenId() == Scanner.TokenIDCloseCurlyCT;

	if (getPstack(true) == null) {
	    setError(IProblemRequestor.E_UNMATCHED_CLOSE_CURLY, closeToken);
	    return false;
	}

	// '{' directly on top means {}: the bracket is popped and the curly atom is shifted through
	// shifttoken like any other atom.
	if (getPstack(true).token.getTokenId() == Scanner.TokenIDOpenCurly) {
	    // The empty curly brackets
	    openToken = getPstack(true).token;
	    nameToken = closeToken;
	    setPstack(getPstack(true).getDown());
	    recovered = openToken.isRecovered() || closeToken.isRecovered();
	    functor = makeAtomCurly(openToken, closeToken, recovered);

	    shifttoken(nameToken, functor);
	    return true;
	}

	// The content is reduced at 1300, after which '{' must lie directly below a single term.
	reduce_term(1300);

	sp = getPstack(true).getDown(true);

	if (sp == null) {
	    setError(IProblemRequestor.E_UNMATCHED_CLOSE_CURLY, closeToken);
	    return false;
	}

	if (sp.token.getTokenId() == Scanner.TokenIDOpenCurly) {
	    recovered = false;
	    tterm = getPstack(true).getReducedTerm();

	    if (tterm == null) {
		if (getPstack(true).token.getTokenId() != Scanner.TokenIDEnd) {
		    setError(IProblemRequestor.E_ERR_INCOMPLETE_REDUCTION,
			    closeToken);
		    return false;
		}
		assert Utils.invariant(false);
		tterm = makeSimpleAtom(Name.FULL_STOP, getPstack(true).token);
	    }

	    assert tterm != null;

	    openToken = sp.token;
	    recovered |= openToken.isRecovered() || closeToken.isRecovered();
	    functor = makeAtomCurly(openToken, closeToken, recovered);
	    recovered |= tterm.isRecovered();

	    setPstack(newTermElement(sp.getDown(), makeCurly(functor, tterm,
		    openToken, closeToken, recovered)));
	    return true;
	}
	setError(IProblemRequestor.E_ERR_INCOMPLETE_REDUCTION, sp);
	return false;
    }

    /**
     * Reduces a bracketed expression (...)
     */
    private boolean reducebrackets(final Token closeToken) {
	Token openToken;
	CSTNodeTerm term;
	boolean recovered;

	// The content is reduced at 1300; a single term must then lie directly above an opening
	// bracket of either plain kind, and both are replaced by one bracketed term of priority 0.
	reduce_term(1300);

	final Element spTop = getPstack(true);
	if (spTop == null) {
	    setError(IProblemRequestor.E_UNMATCHED_CLOSE, closeToken);
	    return false;
	}
	final Element sp = spTop.getDown(true);
	if (sp == null) {
	    setError(IProblemRequestor.E_UNMATCHED_CLOSE, closeToken);
	    return false;
	}
	if (sp.token.getTokenId() != Scanner.TokenIDOpen && sp.token.getTokenId() != Scanner.TokenIDOpenCT) {
	    setError(IProblemRequestor.E_ERR_INCOMPLETE_REDUCTION, sp);
	    return false;
	}

	recovered = false;
	openToken = sp.token;
	term = spTop.getReducedTerm();

	if (term == null) {
	    if (spTop.token.getTokenId() != Scanner.TokenIDEnd) {
		setError(IProblemRequestor.E_ERR_INCOMPLETE_REDUCTION, spTop);
		return false;
	    }
	    assert Utils.invariant(false);
	    term = makeSimpleAtom(Name.FULL_STOP, spTop.token);
	}

	assert term != null;

	recovered |= term.isRecovered();
	recovered |= openToken.isRecovered() || closeToken.isRecovered();
	setPstack(newTermElement(sp.getDown(), newBracketedTerm(term,
		openToken, closeToken, recovered)));
	return true;
    }

    private CSTNodeTerm newBracketedTerm(final CSTNodeTerm term,
	    final Token openToken, final Token closeToken, final boolean recovered) {
	return new CSTNodeBracketed(term, openToken, closeToken, recovered ? 1L : 0L);
    }

    /**
     * Reduces a compound term f(...) whose closing bracket is closeToken
     */
    private boolean reduceterm(final Token closeToken) {
	int arty;
	boolean interm;
	Element sp;
	boolean recovered;

	recovered = false;
	arty = 0;
	interm = true;

	if (getPstack(true) == null) {
	    return false;
	}

	// The arguments are reduced only up to 999, so an argument that still holds an unreduced
	// operator of priority 1000 or more fails the walk below.
	reduce_term(999);

	sp = getPstack(true);
	// Arguments must be terms below priority 1000, or atoms that are operators other than the
	// comma; they are separated by commas down to the opening bracket of kind TokenIDOpenCT, which must sit
	// on a name marked as directly followed by '(' (isNameCT).
	while (sp.isTerm() && sp.getPriority() < 1000 || sp.isOP()
		&& sp.token.getTokenId() != Scanner.TokenIDComma && !sp.isNotAtom()) {
	    arty++;
	    sp = sp.getDown(true);

	    if (sp == null) {
		return false;
	    }

	    if (sp.token.getTokenId() == Scanner.TokenIDComma) {
		sp = sp.getDown(true);
		if (sp == null) {
		    return false;
		}
	    } else if (sp.token.getTokenId() != Scanner.TokenIDOpenCT) {
		return false;
	    } else {
		interm = false;
	    }

	    if (!interm) {
		assert sp.token.getTokenId() == Scanner.TokenIDOpenCT;
		final Token openCTToken = sp.token;
		sp = sp.getDown(true);
		if (sp == null) {
		    return false;
		}

		if (!sp.isNameCT()) {
		    assert !Scanner.isNameToken(sp.token.getTokenId());
		    return false;
		}
		// A name that is an infix operator and sits on top of an operand is refused as a functor,
		// and the caller then tries a plain bracketed term instead.
		if (sp.isInfix() && sp.getDown(true) != null) {
		    if (sp.getDown(true).isSeparatorToken()) {
			assert Utils.expect(!sp.getDown(true).isTerm());
		    } else {
			if (!sp.getDown(true).isOP()) {
			    assert Utils.expect(sp.getDown(true).isTerm()
				    || getParseError() != null);
			    return false;
			}
			assert Utils.expect(!sp.getDown(true).isTerm());
		    }
		}

		final CSTNodeTerm[] args = new CSTNodeTerm[arty];

		// Arguments are popped last to first with their comma or the opening bracket, which leaves
		// the functor element on top, as the assertion checks. For f(a,b) this pops b, then a, and
		// f is replaced by f(a,b) with priority 0.
		do {
		    final CSTNodeTerm arg = getPstack(true).getTerm();
		    arty--;
		    args[arty] = arg;
		    recovered |= arg.isRecovered();
		    final Element commaOrOpenCT = getPstack(true).getDown(true);
		    recovered |= commaOrOpenCT.token.isRecovered();
		    setPstack(commaOrOpenCT.getDown());
		} while (arty > 0);

		assert sp == getPstack(true);
		final CSTNodeAtom functor = (CSTNodeAtom) sp.getTerm();
		recovered |= functor.isRecovered();
		recovered |= closeToken.isRecovered();
		final CSTNodeTerm tterm = makeTerm(functor, args, openCTToken,
			closeToken, recovered);
		setPstack(newTermElement(getPstack(true).getDown(), tterm));
		return true;
	    }
	}
	return false;
    }

    /**
     * Returns the opening bracket of kind TokenIDOpenCT of an argument list that is still open, when the
     * stack holds only comma-separated arguments above it, with a comma on top. Returns null when
     * anything else is found.
     */
    private Element findContainingOpenCT() {
	Element sp;
	sp = getPstack(true);
	if (sp == null) {
	    return null;
	}
	for (;;) {
	    if (sp.token.getTokenId() == Scanner.TokenIDOpenCT) {
		return sp;
	    }

	    if (sp.token.getTokenId() != Scanner.TokenIDComma) {
		return null;
	    }
	    sp = sp.getDown(true);
	    if (sp == null) {
		return null;
	    }
	    if (sp.isTerm() && sp.getPriority() < 1000
		    || sp.isOP() && sp.token.getTokenId() != Scanner.TokenIDComma
		    && !sp.isNotAtom()) {
		sp = sp.getDown(true);
		if (sp == null) {
		    return null;
		}
		continue;
	    }
	    return null;
	}
    }

    private void shift_char_code_list(final Token token) {
	shiftTerm(TERMTOKEN, makeDoubleQuotedList(token));
    }

    /**
     * A double-quoted token whose name is Name.EMPTY gets the node for the empty string list.
     */
    private CSTNodeTerm makeDoubleQuotedList(final Token token) {
	if (Name.EMPTY.equals(token.getName())) {
	    return new CSTNodeDoubleQuotedEmptyList(token);
	}
	return new CSTNodeDoubleQuotedList(token);
    }

    /**
     * The token text is parsed as a BigDecimal; text that does not parse is logged, and the node
     * is built without a value and marked as recovered.
     */
    private CSTNodeTerm makeFloat(Token token, final Token negToken, boolean recovered) {
	BigDecimal value;
	String contents;

	value = null;
	contents = token.getText();
	if (contents != null) {
	    try {
		BigDecimal tmp = new BigDecimal(contents);
		if (negToken != null) {
		    tmp = tmp.negate();
		}

		value = tmp;
	    } catch (final NumberFormatException e) {
		PluginLog.logError(e);
		value = null;
		recovered |= true;
	    }
	}

	return new CSTNodeFloat(token, negToken, value, recovered);
    }

    private CSTNodeTerm makeIntegerConstant(final Token token,
	    final Token negToken, final String skipOver, final int radix, final boolean recovered) {
	return new CSTNodeSimpleInteger(token, negToken, radix, skipOver, recovered);
    }

    private CSTNodeTerm makeVar(final Token token) {
	return new CSTNodeVariable(token);
    }

    /**
     * The term is pushed with priority 0 under TERMTOKEN; only the CT marking is taken from the
     * source token.
     */
    private void shiftTerm(final Token token, final CSTNodeTerm term) {
	int specifier = TERM;
	assert Utils.invariant(term != null);

	if (token.isCT()) {
	    specifier = CTERM;
	} else {
	    specifier = TERM;
	}

	if (SHIFT_TERM_IGNORE_TOKEN) {
	    shift(TERMTOKEN, term, 0, specifier);
	} else {
	    shift(token, term, 0, specifier);
	}
    }

    private void shiftNonTerm(final Token token, final int priority,
	    final int specifier) {
	assert specifier != TERM;
	shift(token, null, priority, specifier);
    }

    /**
     * '|' shifted as a list separator, with priority 1000, for reducelist to find.
     */
    private void shiftDelimiter(final Token token) {
	shiftNonTerm(token, 1000, DELIMITER);
    }

    /**
     * Pushes onto the raw top, so layout already on the stack stays below the new element.
     */
    private void shift(final Token token, final CSTNodeTerm term,
	    final int priority, final int specifier) {
	assert Utils.invariant(specifier != 0);
	setPstack(new Element(getPstack(), token, term, priority, specifier));
    }

    /**
     * The specifier holds only the kind bits chosen by shifttoken, plus NOT_A_FZ or
     * NOT_AN_ATOM_BIT, and gets CT_BIT_ when the token reports isCT.
     */
    private void shiftOperator(final Token token, final CSTNodeTerm term,
	    final int priority, final int opSpecifier) {
	int specifier = opSpecifier;
	assert Utils.invariant((specifier & 0x537) != 0);
	assert Utils.invariant(priority > 0);
	assert Utils.invariant((specifier & NON_OPS) == 0);
	assert Utils.invariant(term != null && term.isAtom());

	if (token.isCT()) {
	    specifier |= CT_BIT_;
	}
	shift(token, term, priority, specifier);
    }

    private CSTNodeAtom makeAtom(final Token token) {
	CSTNodeAtom atom;
	switch (token.getTokenId()) {
	case Scanner.TokenIDName:
	case Scanner.TokenIDNameCT:
	case Scanner.TokenIDHTSep:
	    atom = new CSTNodeTokenAtom(token);
	    break;
	case Scanner.TokenIDQuotedName:
	case Scanner.TokenIDQuotedNameCT:
	    atom = new CSTNodeQuotedAtom(token);
	    break;
	default:
	    assert false;
	    atom = null;
	    break;
	}
	return atom;
    }

    /**
     * When the token spells the name, the atom is bound to the token; otherwise a named atom is
     * placed at the token's position.
     */
    private CSTNodeAtom makeSimpleAtom(final IName name, final Token token) {
	CSTNodeAtom atom;
	if (name.equals(token.getName())) {
	    atom = new CSTNodeTokenAtom(token);
	} else {
	    assert Utils.unexpected();
	    atom = new CSTNodeNamedSimpleAtom(name, token);
	}
	return atom;
    }

    private CSTNodeAtom makeAtomNil(final Token openToken,
	    final Token closeToken, final boolean recovered) {
	return new CSTNodeAtomNil(openToken, closeToken, recovered);
    }

    private CSTNodeAtom makeAtomCurly(final Token openToken,
	    final Token closeToken, final boolean recovered) {
	return new CSTNodeAtomCurly(openToken, closeToken, recovered);
    }

    private void reduce_term(final int newPri) {
	reduce(newPri, false, true);
    }

    private void reduce_lterm(final int newPri) {
	reduce(newPri, true, true);
    }

    /**
     * Reduces the top of the element stack as long as operators of priority at most newPri can be applied.
     */
    private void reduce(final int newPri, final boolean lterm,
	    final boolean preserveLayout) {
	Element top1;
	Element top2;
	while ((top1 = getPstack(true)) != null
		&& (top2 = top1.getDown(true)) != null) {
	    final CSTNodeTerm right = top1.getTerm();
	    final CSTNodeTerm top2Term = top2.getTerm();
	    final Element top3 = top2.getDown(true);

	    // xfx needs both operands below its priority; yfx also accepts an LTERM of equal priority
	    // on the left; xfy accepts a right operand of equal priority. xfx and yfx build an LTERM,
	    // xfy a plain term, and the comma gets an atom made from its token as functor.
	    if (top3 != null && top2.isInfix()) {
		final CSTNodeTerm leftArg = top3.getTerm();
		if (top2.isXFX()) {
		    if (top2.getPriority() <= newPri && top3.isTerm()
			    && top3.getPriority() < top2.getPriority()
			    && top1.isTerm()
			    && top1.getPriority() < top2.getPriority()) {
			final CSTNodeTerm functor = top2Term;
			assert Utils.invariant(functor != null && functor.isAtom());
			boolean recovered = functor.isRecovered();
			recovered |= leftArg.isRecovered();
			recovered |= right.isRecovered();
			final CSTNodeTerm term = makeTerm((CSTNodeAtom) functor,
				new CSTNodeTerm[] { leftArg, right }, null, null,
				recovered);
			setPstack(newLTermElement(top3.getDown(), term, top2
				.getPriority()), preserveLayout);
			continue;
		    }
		} else if (top2.isYFX()) {
		    if (top2.getPriority() <= newPri
			    && (top3.isTerm()
				    && top3.getPriority() < top2.getPriority() || top3
				    .isLTerm()
				    && top3.getPriority() == top2.getPriority())
			    && top1.isTerm()
			    && top1.getPriority() < top2.getPriority()) {
			final CSTNodeTerm functor = top2Term;
			assert functor != null && functor.isAtom();
			boolean recovered = functor.isRecovered();
			recovered |= leftArg.isRecovered();
			recovered |= right.isRecovered();
			final CSTNodeTerm term = makeTerm((CSTNodeAtom) functor,
				new CSTNodeTerm[] { leftArg, right }, null, null,
				recovered);
			setPstack(newLTermElement(top3.getDown(), term, top2
				.getPriority()), preserveLayout);
			continue;
		    }
		} else if (top2.isXFY()
			&& top2.getPriority() <= (lterm ? newPri - 1 : newPri)
			&& top3.isTerm()
			&& top3.getPriority() < top2.getPriority()
			&& top1.isTerm()
			&& top1.getPriority() <= top2.getPriority()) {
		    final CSTNodeTerm functor;
		    if (top2.token.getTokenId() == Scanner.TokenIDComma) {
			functor = makeSimpleAtom(Name.COMMA, top2.token);
		    } else {
			functor = top2Term;
		    }
		    assert functor != null && functor.isAtom();
		    boolean recovered = functor.isRecovered();
		    recovered |= leftArg.isRecovered();
		    recovered |= right.isRecovered();
		    final CSTNodeTerm term = makeTerm((CSTNodeAtom) functor,
			    new CSTNodeTerm[] { leftArg, right }, null, null,
			    recovered);
		    setPstack(newTermElement(top3.getDown(), term, top2
			    .getPriority()), preserveLayout);
		    continue;
		}
	    }

	    // yf accepts an LTERM of its own priority as operand, xf only a lower priority; both build
	    // an LTERM.
	    if (top1.isYF()) {
		if (top2.isTerm() && top2.getPriority() < top1.getPriority()
			|| top2.isLTerm()
			&& top2.getPriority() == top1.getPriority()) {
		    final CSTNodeTerm functor = right;
		    assert functor != null && functor.isAtom();
		    boolean recovered = functor.isRecovered();
		    recovered |= top2Term.isRecovered();
		    final CSTNodeTerm term = makeTerm((CSTNodeAtom) functor,
			    new CSTNodeTerm[] { top2Term }, null, null, recovered);
		    setPstack(newLTermElement(top2.getDown(), term, top1
			    .getPriority()), preserveLayout);
		    continue;
		}
	    } else if (top1.isXF()) {
		if (top2.isTerm() && top2.getPriority() < top1.getPriority()) {
		    final CSTNodeTerm functor = right;
		    assert functor != null && functor.isAtom();
		    boolean recovered = functor.isRecovered();
		    recovered |= top2Term.isRecovered();
		    final CSTNodeTerm term = makeTerm((CSTNodeAtom) functor,
			    new CSTNodeTerm[] { top2Term }, null, null, recovered);
		    setPstack(newLTermElement(top2.getDown(), term, top1
			    .getPriority()), preserveLayout);
		    continue;
		}
	    } else {
		// A prefix minus directly before a number negates the number
		if (top2Term != null && top1.getTerm() instanceof CSTNodeNumber
			&& top2Term != null && top2Term.isAtom()
			&& Name.MINUS.equals(top2Term.getName())
			&& !top2.isNotPrefix()) {
		    if (top1.getTerm() instanceof CSTNodeNumber) {
			final CSTNodeNumber number = (CSTNodeNumber) top1.getTerm();
			if (number.getNegationToken() == null) {
			    assert Utils.happens();
			    final CSTNodeTerm term = number.negate(top2Term
				    .getTokens());
			    setPstack(newTermElement(top2.getDown(), term, 0),
				    preserveLayout);
			    continue;
			}
			assert Utils.happens();
		    } else {
			assert Utils.noop();
		    }
		    assert Utils.happens();
		}

		// Prefix operators need a term on top and are skipped for names marked with CT_BIT_; fy
		// accepts an operand of equal priority and builds a plain term, fx needs a lower one and
		// builds an LTERM.
		if (top2.isFY()) {
		    if (top2.getPriority() <= (lterm ? newPri - 1 : newPri)
			    && !top2.isNameCT() && top1.isTerm()
			    && top1.getPriority() <= top2.getPriority()) {
			final CSTNodeTerm functor = top2Term;
			assert functor != null && functor.isAtom();
			boolean recovered = functor.isRecovered();
			recovered |= right.isRecovered();
			final CSTNodeTerm term = makeTerm((CSTNodeAtom) functor,
				new CSTNodeTerm[] { right }, null, null, recovered);
			setPstack(newTermElement(top2.getDown(), term, top2
				.getPriority()), preserveLayout);
			continue;
		    }
		} else if (top2.isFX() && top2.getPriority() <= newPri
			&& !top2.isNameCT() && top1.isTerm()
			&& top1.getPriority() < top2.getPriority()) {
		    final CSTNodeTerm functor = top2Term;
		    assert functor != null && functor.isAtom();
		    boolean recovered = functor.isRecovered();
		    recovered |= right.isRecovered();
		    final CSTNodeTerm term = makeTerm((CSTNodeAtom) functor,
			    new CSTNodeTerm[] { right }, null, null, recovered);
		    setPstack(newLTermElement(top2.getDown(), term, top2
			    .getPriority()), preserveLayout);
		    continue;
		}
	    }
	    break;
	}
    }

    private Element newLTermElement(final Element down, final CSTNodeTerm term, final int priority) {
	return new Element(down, TERMTOKEN, term, priority, LTERM);
    }

    private Element newTermElement(final Element down, final CSTNodeTerm term, final int priority) {
	return new Element(down, TERMTOKEN, term, priority, TERM);
    }

    /**
     * Priority 0 is used for lists, curly terms, bracketed terms, compound terms and negated
     * numbers, which any operator accepts as an operand.
     */
    private Element newTermElement(final Element down, final CSTNodeTerm term) {
	return newTermElement(down, term, 0);
    }

    /**
     * Creates a new compound term.
     * 
     * @param functor
     *            The functor term
     * @param args
     *            The arguments
     */
    private CSTNodeTerm makeTerm(final CSTNodeAtom functor,
	    final CSTNodeTerm[] args, final Token openToken, final Token closeToken, final boolean recovered) {
	assert args != null && args.length > 0;
	return new CSTNodeSimpleCompound(functor, args, openToken, closeToken, recovered);
    }

    private CSTNodeTerm makeList(final CSTNodeTerm[] elements,
	    final CSTNodeTerm tail, final Token openToken, final Token closeToken, final Token htSepToken, final boolean recovered) {
	assert elements != null && elements.length > 0;
	assert openToken != null && closeToken != null;
	return new CSTNodeList(elements, tail, openToken, closeToken, htSepToken, recovered ? 1L : 0L);
    }

    private CSTNodeTerm makeCurly(final CSTNodeAtom functor, final CSTNodeTerm arg,
	    final Token openToken, final Token closeToken, final boolean recovered) {
	return new CSTNodeCurly(functor, arg, openToken, closeToken, recovered ? 1L : 0L);
    }

    /**
     * Overwrites the current error without reporting it; the overloads below keep and report only
     * the first error.
     */
    private void setError(final IError error) {
	setParseError(error);
    }

    private void setError(final IError error, final Token token) {
	if (this.getParseError() == ERR_NOERROR) {
	    setError(error);
	    this.reportError(error, token.getOffset(), token.getLength());
	}
    }

    /**
     * The reported range covers the element's term when it has one, otherwise its token.
     * E_ERR_INCOMPLETE_REDUCTION is replaced by an ErrorIncompleteReduction built from
     * E_ERR_INCOMPLETE_REDUCTION_MISSING_OPERATOR1.
     */
    private void setError(IError error, final Element earliestElement) {

	if (this.getParseError() == ERR_NOERROR) {
	    assert Utils.invariant(earliestElement != null);

	    final CSTNodeTerm term = earliestElement.getTerm();
	    final Token token = earliestElement.getToken();

	    int offset;
	    int length;

	    length = 0;
	    if (term != null) {
		offset = term.getOffset();
		length = term.getLength();
	    } else {
		assert token != null;
		offset = token.getOffset();
		length = token.getLength();
	    }

	    if (error == IProblemRequestor.E_ERR_INCOMPLETE_REDUCTION) {
		assert Utils.noop();

		error = new ErrorIncompleteReduction(
			IProblemRequestor.E_ERR_INCOMPLETE_REDUCTION_MISSING_OPERATOR1);
	    }

	    setError(error);

	    this.reportError(error, offset, length);
	}
    }

    /**
     * Returns the first error of the current item, or null if no error occurred.
     */
    public IError getError() {
	return getParseError();
    }

    /**
     * Problems are dropped when no requestor was given; in backtracking mode the requestor is the
     * wrapper, so problems reported during a transaction are only collected.
     */
    private void reportError(final IError errorType, final int startPos,
	    final int length) {
	if (iProblemRequestor != null) {
	    iProblemRequestor.acceptProblem(errorType.createProblem(NO_MODEL,
		    startPos, length));
	}
    }

    /**
     * Sets a new operator table to use
     * 
     * @param operators
     *            The Operator table to use
     */
    public void setOperators(final Operators operators) {
	assert operators != null;
	this.operators = operators;
    }

    /**
     * Returns the current operator table
     * 
     * @return The current operator table
     */
    public Operators getOperators() {
	return this.operators;
    }

    /**
     * Sets the current parse error, which is the first error encountered by the parser.
     * 
     * @param parseError
     *            The parse error to use
     */
    public void setParseError(final IError parseError) {
	// Public, so callers can clear or set the error; nextPrologTextItem resets it at the start of
	// each pass, and the first-error-only rule of the setError overloads depends on it holding
	// null until then.
	this.parseError = parseError;
    }

    /**
     * Returns the first error encountered by the parser.
     * 
     * @return The first error encountered by the parser.
     */
    public IError getParseError() {
	return this.parseError;
    }
}
