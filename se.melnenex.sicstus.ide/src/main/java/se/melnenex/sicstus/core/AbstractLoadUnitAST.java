package se.melnenex.sicstus.core;

/**
 * Base of the load unit AST nodes. {@link #accept(LoadUnitASTVisitor)} brackets the node specific
 * walk of {@link #accept0(LoadUnitASTVisitor)} with the visitor's preVisit and postVisit.
 */
public abstract class AbstractLoadUnitAST {

    public final void accept(LoadUnitASTVisitor visitor) {
	if (visitor == null) {
	    throw new IllegalArgumentException();
	}
	visitor.preVisit(this);
	accept0(visitor);
	visitor.postVisit(this);
    }

    abstract void accept0(LoadUnitASTVisitor visitor);
}
