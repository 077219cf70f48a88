/*
 * Base for list-cell nodes: they have no functor node of their own but report functor name
 * Name.FULL_STOP with arity 2.
 */
package se.melnenex.sicstus.scanner;

public abstract class CSTNodeAbstractList extends CSTNodeCompound {
	CSTNodeAbstractList(Token firstToken, Token secondTokenOrNull, CSTNodeTerm[] children, long options) {
		super(firstToken, secondTokenOrNull, children, options);
	}

	@Override
	public CSTNodeAtom getFunctor() {
		return null;
	}
	
	@Override
	public IName getFunctorName() {
		return Name.FULL_STOP;
	}
	
	@Override
	public int getArity() {
		return 2;
	}
}
