/*
 * Single-token atom nodes whose name region is the node's own span.
 */
package se.melnenex.sicstus.scanner;

import org.eclipse.jface.text.IRegion;
import org.eclipse.jface.text.Region;

public abstract class CSTNodeAbstractSimpleAtom extends CSTNodeAtom {
	public CSTNodeAbstractSimpleAtom(Token token, boolean recovered) {
		super(token, recovered);
	}

	public CSTNodeAbstractSimpleAtom(Token token) {
		super(token);
	}

	@Override
	protected void accept0(CSTVisitor visitor) {
		visitor.visit(this);
		visitor.endVisit(this);
	}
	
	@Override
	protected boolean accept0(NewCSTVisitor visitor) {
		NewCSTVisitor.Result result = visitor.visit(this);
		
		if (result==NewCSTVisitor.PROCESS_ABORT) {
			return true;
		} else if (result!=NewCSTVisitor.PROCESS_SKIP) {
			result = visitor.leave(this);
		}
		
		if (result==NewCSTVisitor.PROCESS_ABORT) {
			return true;
		}
		
		return false;
	}
	
	@Override
	public IRegion getNameRegion() {
		return new Region(getOffset(),getTermLength());
	}
}
