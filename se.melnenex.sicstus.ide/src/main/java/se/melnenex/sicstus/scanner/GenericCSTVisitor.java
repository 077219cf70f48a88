/*
 * A visitor base for the concrete syntax tree in which each specific node-type callback forwards
 * to the callback for a more general node type. Every chain ends at the plain CSTNode handlers,
 * which return PROCESS_CONTINUE. A subclass can override one general method, such as the term or
 * comment handler, and receive every node kind beneath it without overriding each leaf. The visit
 * and leave chains mirror each other, but each side has to be overridden on its own.
 */
package se.melnenex.sicstus.scanner;

public abstract class GenericCSTVisitor extends NewCSTVisitor {
    /**
     * This is the end of every visit chain; its PROCESS_CONTINUE is the result any unoverridden
     * node kind produces.
     */
    public Result visit(final CSTNode node) {
        return PROCESS_CONTINUE;
    }

    public Result leave(final CSTNode node) {
        return PROCESS_CONTINUE;
    }

    /**
     * Terms forward to the node handler, so overriding visit(CSTNode) also sees every term kind.
     */
    public Result visit(final CSTNodeTerm node) {
        return visit((CSTNode) node);
    }

    public Result leave(final CSTNodeTerm node) {
        return leave((CSTNode) node);
    }

    public Result visit(final CSTNodeTokenLayout node) {
        return visit((CSTNode) node);
    }

    public Result leave(final CSTNodeTokenLayout node) {
        return leave((CSTNode) node);
    }

    /**
     * Comments pass through the layout handler before the node handler, so a layout override also
     * catches both comment kinds.
     */
    public Result visit(final CSTNodeTokenComment node) {
        return visit((CSTNodeTokenLayout) node);
    }

    public Result leave(final CSTNodeTokenComment node) {
        return leave((CSTNodeTokenLayout) node);
    }

    /**
     * The curly, nil, double-quoted empty list, quoted and simple atom kinds all funnel here
     * before reaching the term handler.
     */
    public Result visit(final CSTNodeAtom node) {
        return visit((CSTNodeTerm) node);
    }

    public Result leave(final CSTNodeAtom node) {
        return leave((CSTNodeTerm) node);
    }

    /**
     * List, curly and simple compounds reach this handler; numbers, char codes, variables,
     * bracketed terms and double-quoted lists skip it and go straight to the term handler.
     */
    public Result visit(final CSTNodeCompound node) {
        return visit((CSTNodeTerm) node);
    }

    public Result leave(final CSTNodeCompound node) {
        return leave((CSTNodeTerm) node);
    }

    @Override
    public Result visit(final CSTNodeAtomCurly node) {
        return visit((CSTNodeAtom) node);
    }

    @Override
    public Result visit(final CSTNodeAtomNil node) {
        return visit((CSTNodeAtom) node);
    }

    @Override
    public Result visit(final CSTNodeDoubleQuotedEmptyList node) {
        return visit((CSTNodeAtom) node);
    }

    /**
     * A quoted atom travels visit(CSTNodeQuotedAtom), then visit(CSTNodeAtom), then
     * visit(CSTNodeTerm), then visit(CSTNode), stopping early at whichever of these a subclass
     * overrides.
     */
    @Override
    public Result visit(final CSTNodeQuotedAtom node) {
        return visit((CSTNodeAtom) node);
    }

    @Override
    public Result visit(final CSTNodeAbstractSimpleAtom node) {
        return visit((CSTNodeAtom) node);
    }

    /**
     * Bracketed nodes fall back to the term handler, so overrides of the term or node methods
     * see them.
     */
    @Override
    public Result visit(final CSTNodeBracketed node) {
        return visit((CSTNodeTerm) node);
    }

    @Override
    public Result visit(final CSTNodeDoubleQuotedList node) {
        return visit((CSTNodeTerm) node);
    }

    @Override
    public Result visit(final CSTNodeNumber node) {
        return visit((CSTNodeTerm) node);
    }

    @Override
    public Result visit(final CSTNodeCharCode node) {
        return visit((CSTNodeTerm) node);
    }

    @Override
    public Result visit(final CSTNodeList node) {
        return visit((CSTNodeCompound) node);
    }

    @Override
    public Result visit(final CSTNodeCurly node) {
        return visit((CSTNodeCompound) node);
    }

    @Override
    public Result visit(final CSTNodeSimpleCompound node) {
        return visit((CSTNodeCompound) node);
    }

    @Override
    public Result visit(final CSTNodeVariable node) {
        return visit((CSTNodeTerm) node);
    }

    /**
     * End tokens and other tokens bypass the layout handler and go directly to the node handler.
     */
    @Override
    public Result visit(final CSTNodeTokenEnd node) {
        return visit((CSTNode) node);
    }

    @Override
    public Result visit(final CSTNodeTokenBracketedComment node) {
        return visit((CSTNodeTokenComment) node);
    }

    @Override
    public Result visit(final CSTNodeTokenSingleLineComment node) {
        return visit((CSTNodeTokenComment) node);
    }

    /**
     * Whitespace is layout but not a comment, so it skips the comment handler.
     */
    @Override
    public Result visit(final CSTNodeTokenWhiteSpace node) {
        return visit((CSTNodeTokenLayout) node);
    }

    @Override
    public Result visit(final CSTNodeTokenOther node) {
        return visit((CSTNode) node);
    }

    /**
     * Leave chains follow the same routes as the visit chains, ending at leave(CSTNode).
     */
    @Override
    public Result leave(final CSTNodeAtomCurly node) {
        return leave((CSTNodeAtom) node);
    }

    @Override
    public Result leave(final CSTNodeAtomNil node) {
        return leave((CSTNodeAtom) node);
    }

    @Override
    public Result leave(final CSTNodeDoubleQuotedEmptyList node) {
        return leave((CSTNodeAtom) node);
    }

    @Override
    public Result leave(final CSTNodeQuotedAtom node) {
        return leave((CSTNodeAtom) node);
    }

    @Override
    public Result leave(final CSTNodeAbstractSimpleAtom node) {
        return leave((CSTNodeAtom) node);
    }

    /**
     * Same as the bracketed visit: leaving one is forwarded to the term handler.
     */
    @Override
    public Result leave(final CSTNodeBracketed node) {
        return leave((CSTNodeTerm) node);
    }

    @Override
    public Result leave(final CSTNodeDoubleQuotedList node) {
        return leave((CSTNodeTerm) node);
    }

    @Override
    public Result leave(final CSTNodeNumber node) {
        return leave((CSTNodeTerm) node);
    }

    @Override
    public Result leave(final CSTNodeCharCode node) {
        return leave((CSTNodeTerm) node);
    }

    @Override
    public Result leave(final CSTNodeList node) {
        return leave((CSTNodeCompound) node);
    }

    @Override
    public Result leave(final CSTNodeCurly node) {
        return leave((CSTNodeCompound) node);
    }

    @Override
    public Result leave(final CSTNodeSimpleCompound node) {
        return leave((CSTNodeCompound) node);
    }

    @Override
    public Result leave(final CSTNodeVariable node) {
        return leave((CSTNodeTerm) node);
    }

    @Override
    public Result leave(final CSTNodeTokenEnd node) {
        return leave((CSTNode) node);
    }

    @Override
    public Result leave(final CSTNodeTokenBracketedComment node) {
        return leave((CSTNodeTokenComment) node);
    }

    @Override
    public Result leave(final CSTNodeTokenSingleLineComment node) {
        return leave((CSTNodeTokenComment) node);
    }

    /**
     * Like its visit counterpart, leaving whitespace reaches the layout handler without passing
     * through the comment handler.
     */
    @Override
    public Result leave(final CSTNodeTokenWhiteSpace node) {
        return leave((CSTNodeTokenLayout) node);
    }

    @Override
    public Result leave(final CSTNodeTokenOther node) {
        return leave((CSTNode) node);
    }
}
