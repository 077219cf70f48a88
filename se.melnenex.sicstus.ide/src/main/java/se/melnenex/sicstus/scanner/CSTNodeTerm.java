package se.melnenex.sicstus.scanner;

import org.eclipse.jface.text.IRegion;
import org.eclipse.jface.text.Region;

import se.melnenex.sicstus.utils.Utils;

/**
 * This class is used to represent Syntax Tree of source code-fragments.
 * This class is not intended to be used as it is, instead, you should
 * use one of the subclasses.
 *
 */
public abstract class CSTNodeTerm extends CSTNode implements INamedTextLocated {

    /**
     * Term kinds; the TERM_REAL_TYPE values skip one number after TERM_TYPE_VARIABLE, so they
     * start at 6.
     */
    public static final int TERM_TYPE_INVALID = 0;
    public static final int TERM_TYPE_ATOM = TERM_TYPE_INVALID + 1;
    public static final int TERM_TYPE_NUMBER = TERM_TYPE_ATOM + 1;
    public static final int TERM_TYPE_COMPOUND = TERM_TYPE_NUMBER + 1;
    public static final int TERM_TYPE_VARIABLE = TERM_TYPE_COMPOUND + 1;

    public static final int TERM_REAL_TYPE_DOUBLE_QUOTED_LIST =
        TERM_TYPE_VARIABLE + 2;
    public static final int TERM_REAL_TYPE_LIST =
        TERM_REAL_TYPE_DOUBLE_QUOTED_LIST + 1;
    public static final int TERM_REAL_TYPE_CURLY =
        TERM_REAL_TYPE_LIST + 1;
    public static final int TERM_REAL_TYPE_BRACKETED =
        TERM_REAL_TYPE_CURLY + 1;

    private static final CSTNodeTerm[] NO_CHILDREN = new CSTNodeTerm[0];


    // struct for ending the term
    private CSTNodeTokenEnd endNode = null;


    // -----------------------------------------------------------------

    private Term iTerm;

    CSTNodeTerm(Token firstToken_, int flags) {
        super(firstToken_, flags);
        // Every term must have bit 4 or bit 8 of its flags set.
        assert(Utils.invariant((flags & 0xc) != 0));
    }


    /** Derived classes implement a self-returning copy method.
     */
    @Override
    protected abstract CSTNodeTerm copy(int flags);


    /**
     * Call this at the end of each constructor.
     */
    protected final void postInitialization() {
    }


    protected final static void closeTerm(CSTNodeTerm cst) {
        cst.closeTerm();
    }


    /** Ensures that {@code cst} has a <em>closed</em> {@code Term} attached.
     *  It is a noop if {@code cst} is already closed.
     */
    public final static void ensureClosedTerm(CSTNodeTerm cst) {
        // Closes only once; a term that is already attached is left as is.
        if (cst.iTerm == null) {
            cst.closeTerm();
        }
    }


    protected static void closeTerms(CSTNodeTerm[] csts) {
        for (CSTNodeTerm cst : csts) {
            closeTerm(cst);
        }
    }


    /** Builds and attaches the term of this node. */
    private final void closeTerm() {
        // Builds the term through the subclass, then checks the first and last tokens agree with
        // getTokens().
        CSTNodeTerm cstNode = this;
        cstNode.closeTermImpl();
        assert(getTokens().length >= 1
               && getTokens()[0] == firstToken()
               && getTokens()[getTokens().length-1] == lastToken());
    }


    /** Attaches the term built by {@code makeTerm}.
     */
    protected void closeTermImpl() {
        setTerm(makeTerm(this));
    }


    /** Creates the {@code Term} for this node.
     *  @param cstNode the node the term is attached to
     */
    protected abstract Term makeTerm(CSTNodeTerm cstNode);


    @Override
    public Term getTerm() {
        // Asserts that the node was closed before the term is read.
        assert(Utils.invariant(iTerm != null));
        return iTerm;
    }


    /** True iff this is closed. */
    public boolean DEBUG_isClosed() {
        return iTerm != null ? true : false;
    }


    public abstract int getTermType();

    public abstract int getRealTermType();

    public final int getTermLength() {
        return super.getLength();
    }


    /**
     * The length stretches to the end of the attached end node, if any, while getTermLength covers
     * only the term itself.
     */
    @Override
    public final int getLength()
    {
        if ( endNode != null ) {
            final int endNodeEnd = endNode.getOffset() + endNode.getLength();
            return endNodeEnd - getOffset();
        } else {
            return getTermLength();
        }
    }


    @Override
    public String toString()
    {
        String text;
        switch ( getRealTermType() ) {
        case TERM_TYPE_INVALID: text = "INVALID"; break;
        case TERM_TYPE_ATOM: text = "ATOM"; break;
        case TERM_TYPE_NUMBER: text = "NUMBER"; break;
        case TERM_TYPE_COMPOUND: text = "COMPOUND"; break;
        case TERM_TYPE_VARIABLE: text = "VARIABLE"; break;

        case TERM_REAL_TYPE_DOUBLE_QUOTED_LIST:
            text = "REAL_TYPE_DOUBLE_QUOTED_LIST"; break;
        case TERM_REAL_TYPE_LIST: text = "REAL_TYPE_LIST"; break;
        case TERM_REAL_TYPE_CURLY: text = "REAL_TYPE_CURLY"; break;
        case TERM_REAL_TYPE_BRACKETED: text = "REAL_TYPE_BRACKETED"; break;
        default: text = "UNKNOWN"; break;
        }
        return text;
    }


    /**
     * Returns true if this term is an atom
     */
    public boolean isAtom() {
        return false;
    }

    /**
     * Returns true if this term is compound term
     */
    // OBSOLETE
    @Deprecated private boolean isCompound() {
        return false;
    }


    /**
     * Returns true if this term is a CSTNodeTerm.
     */
    @Override public final boolean isTerm() {
        return true;
    }




    /** Removes brackets. Returns {@code this} for non-bracketed terms */
    public CSTNodeTerm unbracket() {
        return this;
    }


    /** Removes one level of brackets. Returns {@code this} for any non-bracketed
     *  term; otherwise it returns the immediate unbracketed subterm.
     */
    public CSTNodeTerm unbracketOne() {
        return this;
    }


    protected static String argsToString(CSTNodeTerm[] args) {
        return argsToString(args, args.length);
    }


    /**
     * Joins the first numArgs arguments with ", "; for zero arguments it gives the empty string.
     */
    protected static String argsToString(CSTNodeTerm[] args, int numArgs) {
        assert(numArgs <= args.length);
        String res = "";
        for ( int a = 0 ; a < numArgs; ++a ) {
            if ( a != 0 ) {
                res += ", ";
            }
            res += args[a].toString();
        }
        return res;
    }



    public void setEndNode( CSTNodeTokenEnd ends ) {
        this.endNode = ends;
    }


    public CSTNodeTokenEnd getEndNode() {
        return endNode;
    }

    @Override
    public abstract IRegion getNameRegion();

    public abstract IName getName();

    public int getArity() {
        return 0;
    }


    /**
     * Returns null when the offset or length is negative, which marks a node with no position.
     */
    public final IRegion getTermRegion() {
        int off = getOffset();
        if (off < 0)
            return null;
        int len = getTermLength();
        if (len < 0)
            return null;
        return new Region(off, len);
    }


    /**
     * Get Children of this CSTNode.
     * If this CSTNode is a leaf it will return an empty array.
     *
     * Default implementation returns an empty array
     * @return CSTNode children
     */
    public CSTNodeTerm[] getChildren() { return NO_CHILDREN; }


    protected void setTerm( Term e )
    {
        assert(Utils.invariant(e != null));
        iTerm = e;
    }

}
