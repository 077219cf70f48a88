/*
 * Declares the visitor contract for the concrete syntax tree, with a visit/endVisit pair for each
 * concrete node class. Overload resolution picks the method for the node's static type. The leaf
 * nodes here call visit and then endVisit, and ignore the boolean that visit returns. Subclasses
 * must implement every abstract visit. The variable hooks and all endVisit hooks default to doing
 * nothing.
 */
package se.melnenex.sicstus.scanner;

/**
 * Pre-order visitor.
 */

public abstract class CSTVisitor
{
    /**
     * These generic hooks are empty by default. Leaf nodes do not call them from their own
     * accept0.
     */
    public void preVisit(CSTNode node) {}
    public void postVisit(CSTNode node) {}
    public void endVisit(CSTNode node) {}

    /**
     * Variable is the only node kind with a default visit, so visitors that ignore variables do
     * not need to override it.
     */
    public boolean visit(CSTNodeVariable unused) { return true; }
    public void endVisit(CSTNodeVariable unused) {}

    /**
     * Each node kind below must be handled explicitly. Its endVisit is an optional no-op.
     */
    public abstract boolean visit(CSTNodeAtomNil atom);
    public void endVisit(CSTNodeAtomNil atom) {}

    public abstract boolean visit(CSTNodeAtomCurly atom);
    public void endVisit(CSTNodeAtomCurly atom) {}
    public abstract boolean visit(CSTNodeAbstractSimpleAtom atom);
    public void endVisit(CSTNodeAbstractSimpleAtom atom) {}
    public abstract boolean visit(CSTNodeDoubleQuotedEmptyList atom);
    public void endVisit(CSTNodeDoubleQuotedEmptyList atom) {}
    public abstract boolean visit(CSTNodeQuotedAtom atom);
    public void endVisit(CSTNodeQuotedAtom atom) {}
    public abstract boolean visit(CSTNodeBracketed node);
    public void endVisit(CSTNodeBracketed node) {}
    public abstract boolean visit(CSTNodeSimpleCompound term);
    public void endVisit(CSTNodeSimpleCompound term) {}
    public abstract boolean visit(CSTNodeCurly term);
    public void endVisit(CSTNodeCurly term) {}
    public abstract boolean visit(CSTNodeDoubleQuotedList term);
    public void endVisit(CSTNodeDoubleQuotedList term) {}
    public abstract boolean visit(CSTNodeList term);
    public void endVisit(CSTNodeList term) {}
    public abstract boolean visit(CSTNodeNumber term);
    public void endVisit(CSTNodeNumber term) {}

    /**
     * These overloads are for layout and other tokens. Comment and whitespace leaves call visit
     * and then endVisit here, whatever visit returns.
     */
    public abstract boolean visit(CSTNodeTokenBracketedComment node);
    public void endVisit(CSTNodeTokenBracketedComment node) {}
    public abstract boolean visit(CSTNodeTokenEnd node);
    public void endVisit(CSTNodeTokenEnd node) {}
    public abstract boolean visit(CSTNodeTokenOther node);
    public void endVisit(CSTNodeTokenOther node) {}
    public abstract boolean visit(CSTNodeTokenSingleLineComment node);
    public void endVisit(CSTNodeTokenSingleLineComment node) {}
    public abstract boolean visit(CSTNodeTokenWhiteSpace node);
    public void endVisit(CSTNodeTokenWhiteSpace node) {}

}
