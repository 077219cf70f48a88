/*
 * Abstract visitor for load unit ASTs with pre- and post-visit hooks. It supplies a CST visitor
 * for each model, and returning null skips all nodes.
 */
package se.melnenex.sicstus.core;

import se.melnenex.sicstus.core.model.PrologLoadUnitModel;
import se.melnenex.sicstus.scanner.NewCSTVisitor;

public abstract class LoadUnitASTVisitor {

    public abstract void preVisit(AbstractLoadUnitAST astNode);
    
    public abstract void postVisit(AbstractLoadUnitAST astNode);
    
    public abstract NewCSTVisitor getNewCSTVisitor(PrologLoadUnitModel model);
}
