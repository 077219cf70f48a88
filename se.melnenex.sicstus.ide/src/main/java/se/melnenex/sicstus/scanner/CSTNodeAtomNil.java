/*
 * Atom node for the empty list written as separate open and close tokens; it reports
 * Name.EMPTY_LIST and has no name region.
 */
package se.melnenex.sicstus.scanner;

import org.eclipse.jface.text.IRegion;

import se.melnenex.sicstus.utils.BitSetUtils;

public final class CSTNodeAtomNil extends CSTNodeAtom {
	private final Token closeToken;

	public CSTNodeAtomNil(Token openToken, Token closeToken, boolean recovered) {
		super(openToken, recovered);
		this.closeToken = closeToken;
		// Runs after closeToken is set, which lastToken and getTokens read.
		postInitialization();
	}
	
	@Override
	protected final CSTNodeAtomNil copy(int options) {
		// Recovered only via COPY_AS_RECOVERED in options or a recovered open token.
		return new CSTNodeAtomNil(this.getOpenToken(), this.getCloseToken(), BitSetUtils.intersects(CSTNode.COPY_AS_RECOVERED, options));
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
	public IRegion getNameRegion() {
		return null;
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
		return Name.EMPTY_LIST;
	}

	/**
	 * Builds an EmptyListAtomTerm, whose name is fixed to the empty list rather than taken from
	 * the node.
	 */
	protected Term makeTerm() {
		return AtomTerm.makeEmptyList(this);
	}
}
