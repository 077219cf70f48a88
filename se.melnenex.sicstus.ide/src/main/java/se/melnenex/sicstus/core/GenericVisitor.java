/*
 * Visitor that does nothing: both visit hooks are empty and it supplies no CST visitor.
 */
package se.melnenex.sicstus.core;

import se.melnenex.sicstus.core.model.PrologLoadUnitModel;
import se.melnenex.sicstus.scanner.NewCSTVisitor;

public class GenericVisitor extends LoadUnitASTVisitor {

	@Override
	public void postVisit(AbstractLoadUnitAST abstractLoadUnitAST) {
		
	}

	@Override
	public void preVisit(AbstractLoadUnitAST abstractLoadUnitAST) {
	}

	@Override
	public NewCSTVisitor getNewCSTVisitor(PrologLoadUnitModel model) {
		// Returns null because no CST visitor is supplied.
		return null;
	}
	
}
