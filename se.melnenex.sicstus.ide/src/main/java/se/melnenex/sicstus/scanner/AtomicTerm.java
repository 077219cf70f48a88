/*
 * Base for leaf terms: getChildren returns the shared NO_CHILDREN array.
 */
package se.melnenex.sicstus.scanner;

public abstract class AtomicTerm extends Term {
	public AtomicTerm(CSTNodeTerm cstNode) {
		super(cstNode);
	}
	
	@Override
	public Term[] getChildren() {
		return NO_CHILDREN;
	}
}
