/*
 * Atom node for the empty curly-brace atom written as an open and a close token, so its span
 * covers both.
 */
package se.melnenex.sicstus.scanner;

import org.eclipse.jface.text.IRegion;
import org.eclipse.jface.text.Region;

import se.melnenex.sicstus.utils.BitSetUtils;

public final class CSTNodeAtomCurly extends CSTNodeAtom {
	private final Token closeToken;

	public CSTNodeAtomCurly(Token openToken, Token closeToken, boolean recovered) {
		super(openToken, recovered);
		this.closeToken = closeToken;
		// Called once closeToken is stored; lastToken and getTokens here read that field.
		postInitialization();
	}

	@Override
	protected final CSTNodeAtomCurly copy(int options) {
		return new CSTNodeAtomCurly(this.getOpenToken(), this.getCloseToken(), BitSetUtils.intersects(CSTNode.COPY_AS_RECOVERED, options));
	}
	
	@Override
	void accept0(CSTVisitor visitor) {
		visitor.visit(this);
		visitor.endVisit(this);
	}
	
	@Override
	boolean accept0(NewCSTVisitor visitor) {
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
	
	public final Token getOpenToken() {
		return this.firstToken();
	}

	public final Token getCloseToken() {
		return this.closeToken;
	}
	
	@Override
	public final IRegion getNameRegion() {
		if (getOpenToken().getOffset()+getOpenToken().getLength()==getCloseToken().getOffset()) {
			int length = getOpenToken().getLength() + getCloseToken().getLength();
			assert length == getTermLength();
			return new Region(getOpenToken().getOffset(),length);
		} else {
			return null;
		}
	}
	
	@Override
	public final Token lastToken() {
		return getCloseToken();
	}
	
	@Override
	public final Token[] getTokens() {
		return new Token[] { getOpenToken(), getCloseToken() };
	}

	@Override
	public final IName getName() {
		return Name.EMPTY_CURLY;
	}
}
