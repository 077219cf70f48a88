/*
 * A term node for a Prolog variable, backed by a CST node. It reports type VAR and is never
 * ground. Whether it is anonymous or a named singleton is decided from its name through the Name
 * helpers.
 */
package se.melnenex.sicstus.scanner;

import se.melnenex.sicstus.core.ITerm;
import se.melnenex.sicstus.core.IVariableTerm;

public final class VariableTerm extends AtomicTerm implements IVariableTerm
{

    public VariableTerm(CSTNodeTerm cstNode)
    {
        super(cstNode);
    }

    @Override
    public boolean isVariable() {
        return true;
    }

    @Override
    <P> boolean
    accept0(final AbstractTermVisitor<P> visitor, final P data) {
        // leave is called only if visit did not abort. The method returns true exactly when either
        // call returned PROCESS_ABORT, which tells the caller to stop traversing.
        AbstractTermVisitor.Result r = visitor.visit(this, data);
        if (r != AbstractTermVisitor.Result.PROCESS_ABORT) {
            r = visitor.leave(this, data);
        }
        if (r == AbstractTermVisitor.Result.PROCESS_ABORT) {
            return true;
        }
        else {
            return false;
        }
    }
    
    @Override
    public boolean hasAnonymousName() {
        return Name.isAnonymousName(getName());
    }
    
    public boolean hasNamedSingletonName() {
        return Name.isNamedSingletonName(getName());
    }
    
    @Override
    public ITerm.Type getType() {
        return ITerm.Type.VAR;
    }

    @Override
    protected boolean isGroundImpl() {
        // A variable is never ground, so all three groundness answers are fixed constants.
        return false;
    }

    @Override
    public final boolean isDefinitelyGround() {
        return false;
    }

    @Override
    public final boolean isDefinitelyNonGround() {
        return true;
    }

}
