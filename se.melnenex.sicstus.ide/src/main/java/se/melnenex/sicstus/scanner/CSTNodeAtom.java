/*
 * Base for atom nodes: arity zero, atom term type, always created with FLAG_GROUND_SUBTERMS, plus
 * the recovered flag when requested.
 */
package se.melnenex.sicstus.scanner;

import se.melnenex.sicstus.utils.Utils;

public abstract class CSTNodeAtom extends CSTNodeTerm implements IFunctorReference {
	private static final int DEFAULT_FLAGS = FLAG_GROUND_SUBTERMS;
	
	CSTNodeAtom(Token token) {
		super(token,DEFAULT_FLAGS);
	}
	
	CSTNodeAtom(Token token,boolean recovered) {
		super(token,DEFAULT_FLAGS | (recovered ? CSTNode.FLAG_RECOVERED_SUBTERMS : 0));
	}
	
	@Override
	public boolean isAtom() {
		return true;
	}
	
	@Override
	protected Term makeTerm(CSTNodeTerm cstNode) {
		assert Utils.invariant(cstNode.unbracket()==this);
		return AtomTerm.make(cstNode);
	}
	
	@Override
	public String toString() {
		if (getName()!=null) {
			return getName().toString();
		} else {
			return super.toString();
		}
	}
	
	@Override
	public abstract IName getName();
	
	@Override
	public final int getArity() {
		return 0;
	}

	@Override
	public final int getTermType() {
		return CSTNodeTerm.TERM_TYPE_ATOM;
	}

	@Override
	public final int getRealTermType() {
		return getTermType();
	}
}
