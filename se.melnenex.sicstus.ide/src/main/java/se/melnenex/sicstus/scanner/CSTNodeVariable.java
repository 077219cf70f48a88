/*
 * Represents a Prolog variable as a syntax tree term node. Its name comes from its single token.
 * The node builds a VariableTerm for the term layer and classifies itself as a variable term type.
 * Anonymous and named-singleton checks are delegated to Name.
 */
package se.melnenex.sicstus.scanner;

import se.melnenex.sicstus.utils.BitSetUtils;
import se.melnenex.sicstus.utils.Utils;

public final class CSTNodeVariable extends
        CSTNodeTerm
{
    public CSTNodeVariable(Token token, boolean recovered)
    {
        // FLAG_NON_GROUND_SUBTERMS is always set; FLAG_RECOVERED_SUBTERMS is added only for a recovered node.
        super(token, FLAG_NON_GROUND_SUBTERMS|(recovered ? FLAG_RECOVERED_SUBTERMS : 0));
        // This runs after the superclass constructor has set the node flags, so
        // post-initialization sees the final flags.
        postInitialization();
    }
    public CSTNodeVariable(Token token)
    {
        // A variable built from a token alone is treated as not recovered.
        this(token, false);
    }

    @Override
    final protected CSTNodeVariable copy(int copyFlags)
    {
        // The copy is rebuilt from the first token. It is recovered only when bit 0 of copyFlags
        // is set.
        return new CSTNodeVariable(firstToken(),
                BitSetUtils.intersects(1L, copyFlags));
    }

    @Override
    public String toString()
    {
        // When the token has no name, the generic node description is used instead.
        if (getName() != null)
            return getName().toString();
        else
            return super.toString();
    }

    @Override
    void accept0(CSTVisitor visitor)
    {
        visitor.visit(this);
        visitor.endVisit(this);
    }

    @Override
    boolean accept0(NewCSTVisitor visitor)
    {
        NewCSTVisitor.Result res = visitor.visit(this);
        if (res == NewCSTVisitor.PROCESS_ABORT)
            return true;
        if (res != NewCSTVisitor.PROCESS_SKIP)
            res = visitor.leave(this);
        if (res == NewCSTVisitor.PROCESS_ABORT)
            return true;
        return false;
    }

    /**
     * @return true if this is an anonymous variable (_)
     */
    public boolean hasAnonymousName()
    {
        // The check is done entirely on the token's name.
        return Name.isAnonymousName(getName());
    }

    /**
     * @return true if this is a named singleton variable (_Foo)
     */
    public boolean hasNamedSingletonName()
    {
        return Name.isNamedSingletonName(getName());
    }

    @Override
    protected VariableTerm makeTerm(CSTNodeTerm node)
    {
        // The node passed in must be this variable or a bracketed wrapper around it. The
        // VariableTerm is built from that passed node, not from this one.
        assert(Utils.invariant(node.unbracket() == this));
        return new VariableTerm(node);
    }

    @Override
    public final VariableTerm getTerm()
    {
        return (VariableTerm)super.getTerm();
    }

    @Override
    public org.eclipse.jface.text.IRegion getNameRegion() {
        // The name region spans the whole term, from its offset for getTermLength characters.
        return new org.eclipse.jface.text.Region(getOffset(), getTermLength());
    }
    @Override
    public final IName getName()
    {
        // The name is read from the first token on every call and is not cached.
        return firstToken().getName();
    }

    @Override
    public final int getTermType()
    {
        // Variables report TERM_TYPE_VARIABLE. getRealTermType returns the same value because this node has no
        // other form.
        return CSTNodeTerm.TERM_TYPE_VARIABLE;
    }

    @Override
    public final int getRealTermType()
    {
        return getTermType();
    }

}
