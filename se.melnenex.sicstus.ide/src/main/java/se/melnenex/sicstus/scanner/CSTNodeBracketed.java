/*
 * Wraps one inner syntax-tree term between an opening and a closing token, for a parenthesized
 * Prolog term. Its flags merge the inner term's flags with a recovered mark, added when the close
 * token was recovered or when bit 1 of the options is set. Closing the term strips every nested
 * bracket layer and builds one Term from the innermost node. That same Term is then assigned to
 * each bracket layer and to the inner node. Term type queries delegate to the inner term, while
 * the real term type, tokens and last token describe the brackets themselves.
 */
package se.melnenex.sicstus.scanner;

import org.eclipse.jface.text.IRegion;

import se.melnenex.sicstus.utils.BitSetUtils;
import se.melnenex.sicstus.utils.Utils;

/**
 * Concrete Syntax Tree Node for Bracketed terms: (T)
 * 
 * @see CSTNode
 */
public final class CSTNodeBracketed extends CSTNodeTerm {

    /**
     * The wrapped term, which may itself be a bracketed node for nested parentheses such as ((X)).
     */
    private final CSTNodeTerm iCSTTerm;
    /**
     * The open token is not stored here; the superclass keeps it as the first token.
     */
    final Token iCloseToken;

    public CSTNodeBracketed(CSTNodeTerm t, Token openToken, Token closeToken, long options) {
        // Bit 1 of options sets the recovered flag in computeFlags.
        super(openToken, computeFlags(t, closeToken, BitSetUtils.intersects(1L, options)));
        assert t != null && openToken != null && closeToken!= null;
        // The open token must come before the close token in the source.
        assert openToken.getOffset() < closeToken.getOffset();
        this.iCSTTerm = t;
        this.iCloseToken = closeToken;
        // Called last, after iCSTTerm and iCloseToken are assigned.
        postInitialization();
    }

    @Override
    protected final CSTNodeBracketed copy(int options) {
        // The inner term is copied with options 0, so only this outer node takes the recovered bit
        // from options; the same token objects are reused.
        return new CSTNodeBracketed(getCSTTerm().copy(0), firstToken(), getCloseToken(),
                BitSetUtils.intersects(1L, options)?1L:0L);
    }

    @Override
    protected void closeTermImpl() {
        closeTermImpl(this);
    }

    /**
     * Example: for ((a)) the first loop steps from the outer bracket to the inner bracket to atom
     * a. makeTerm receives the outer node as origin. The second loop sets that Term on both
     * bracket nodes, and the final setTerm gives it to a.
     */
    private static void closeTermImpl(CSTNodeBracketed cstNodeBracketed) {
        // Find CST without brackets
        CSTNodeTerm tmp = cstNodeBracketed;
        // The first cast holds because the argument is itself a bracketed node.
        do {
            tmp = ((CSTNodeBracketed) tmp).getCSTTerm();
        } while (tmp instanceof CSTNodeBracketed);
        CSTNodeTerm unbracketed = tmp;
        assert Utils.invariant(unbracketed != cstNodeBracketed);

        // Convert unbracketed CST to Term
        Term term = unbracketed.makeTerm(cstNodeBracketed);

        // Set the Bracketed CSTs to the computed Term
        tmp = cstNodeBracketed;
        do {
            CSTNodeBracketed bracketed = (CSTNodeBracketed) tmp;
            tmp.setTerm(term);
            tmp = bracketed.getCSTTerm();
        } while (tmp instanceof CSTNodeBracketed);
        // After the loop tmp is the unbracketed node, which also receives the same Term.
        tmp.setTerm(term);
        assert Utils.invariant(cstNodeBracketed.DEBUG_isClosed() && cstNodeBracketed.getTerm() == term);
    }

    /**
     * Example: if the close token is not recovered and BRQ is false, the result is just t's flags.
     * Either condition alone adds FLAG_RECOVERED_SUBTERMS.
     */
    private static int computeFlags(CSTNodeTerm t, Token closeToken, boolean BRQ) {
        int flags = 0;
        if (closeToken != null && closeToken.isRecovered())
            flags |= FLAG_RECOVERED_SUBTERMS;
        if (BRQ) 
            flags |= FLAG_RECOVERED_SUBTERMS;
        flags |= t.getFlags();
        return flags;
    }

    @Override
    void accept0(final CSTVisitor visitor) {
        // The visitor's answer decides whether the inner term is visited; endVisit runs in both
        // cases.
        boolean visitChildren = visitor.visit(this);
        if (visitChildren) {
            acceptChild(visitor, getCSTTerm());
        }
        visitor.endVisit(this);
    }

    @Override
    boolean accept0(NewCSTVisitor visitor) {
        // This traversal expects the term to have been closed already.
        assert Utils.invariant(DEBUG_isClosed());
        // ABORT returns true at once. SKIP bypasses the child and leave. Otherwise the child is
        // visited, and an abort inside it returns true before leave is called. An ABORT from leave
        // also returns true.
        NewCSTVisitor.Result result = visitor.visit(this);
        if (result == NewCSTVisitor.PROCESS_ABORT) {
            return true;
        } else if (result != NewCSTVisitor.PROCESS_SKIP) {
            if (acceptChild(visitor, getCSTTerm())) {
                return true;
            }
            result = visitor.leave(this);
        }
        if (result == NewCSTVisitor.PROCESS_ABORT) {
            return true;
        }
        return false;
    }

    public String toString() {
        // Falls back to the superclass text when no inner term is set.
        if (getCSTTerm() != null) {
            return "("+getCSTTerm().toString()+")";
        } else {
            return super.toString();
        }
    }

    public Token getOpenToken() {
        return firstToken();
    }

    public Token getCloseToken() {
        return iCloseToken;
    }

    @Override
    protected Term makeTerm(CSTNodeTerm cstNode) {
        // Strips all bracket layers starting from cstNode, not from this node. It then delegates
        // to the innermost node, passing cstNode as the origin.
        CSTNodeTerm unbracketed = unbracket(cstNode);
        assert Utils.invariant(unbracketed != this);
        assert Utils.invariant(unbracketed != cstNode);
        return unbracketed.makeTerm(cstNode);
    }
    public CSTNodeTerm getCSTTerm() {
        return iCSTTerm;
    }
    @Override
    public IRegion getNameRegion() {
        return null;
    }

    @Override
    public final IName getName() {
        return null;
    }

    @Override
    public CSTNodeTerm unbracket() {
        // Starts from this node, which is known to be bracketed, and returns the first descendant
        // that is not.
        CSTNodeTerm tmp = this;
        CSTNodeBracketed bracketing;
        do {
            bracketing = (CSTNodeBracketed) tmp;
        } while ((tmp = bracketing.getCSTTerm()) instanceof CSTNodeBracketed);
        return tmp;
    }
    /**
     * Removes only one layer; for ((a)) this returns (a).
     */
    public CSTNodeTerm unbracketOne() {
        return getCSTTerm();
    }
    /**
     * Returns cstNode itself when it is not bracketed.
     */
    private static CSTNodeTerm unbracket(CSTNodeTerm cstNode) {
        CSTNodeTerm tmp = cstNode;
        while (tmp instanceof CSTNodeBracketed) {
            tmp = ((CSTNodeBracketed)tmp).getCSTTerm();
        }
        CSTNodeTerm unbracketed = tmp;
        assert Utils.invariant(!(unbracketed instanceof CSTNodeBracketed));
        return unbracketed;
    }
    @Override
    public final Token lastToken() {
        return getCloseToken();
    }
    @Override
    public final Token[] getTokens() {
        // Lists only the two bracket tokens; the inner term's tokens are not included.
        return new Token[] { getOpenToken(), getCloseToken() };
    }
    @Override
    public final int getRealTermType() {
        return CSTNodeTerm.TERM_REAL_TYPE_BRACKETED;
    }
    @Override
    public final int getTermType() {
        // Reports the inner term's type, so (f(x)) counts as compound, while getRealTermType still
        // reports the bracketed kind.
        return getCSTTerm().getTermType();
    }
}
