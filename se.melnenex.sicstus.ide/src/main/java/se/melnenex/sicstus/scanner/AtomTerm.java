/*
 * Represents atom terms, each tied to the CST node it was built from. Callers create them only
 * through the static factories. Each factory picks a private subclass by where the name comes
 * from: the node itself, the fixed empty-list name, or a name stored explicitly. Every variant
 * reports arity zero, atom type and ground.
 */
package se.melnenex.sicstus.scanner;

import se.melnenex.sicstus.core.ITerm;
import se.melnenex.sicstus.utils.Utils;

public abstract class AtomTerm extends AtomicTerm implements IFunctorReference {
	private static final class TokenAtomTerm extends AtomTerm {
		public TokenAtomTerm(CSTNodeTerm cstNode) {
			super(cstNode);
		}
	}
	
	private static final class EmptyListAtomTerm extends AtomTerm {
		public EmptyListAtomTerm(CSTNodeTerm cstNode) {
			super(cstNode);
		}

		@Override
		public IName getName() {
			return Name.EMPTY_LIST;
		}
	}
	
	private static final class NamedAtomTerm extends AtomTerm {
		private final IName name;
		
		public NamedAtomTerm(IName name, CSTNodeTerm cstNode) {
			super(cstNode);
			assert name != null;
			this.name = name;
		}

		@Override
		public final IName getName() {
			return name;
		}
	}
	
	private AtomTerm(CSTNodeTerm cstNode) {
		super(cstNode);
	}
	
	/**
	 * When the given name equals the node's own name, the node alone carries it. A differing name
	 * is not expected, and the assertion trips when assertions are on, but the name is still kept
	 * in a NamedAtomTerm.
	 */
	public static AtomTerm make(IName name, CSTNodeTerm cstNode) {
		if (name.equals(cstNode.getName())) {
			return make(cstNode);
		} else {
			assert Utils.unexpected();
			return new NamedAtomTerm(name, cstNode);
		}
	}
	
	public static AtomTerm make(CSTNodeTerm cstNode) {
		return new TokenAtomTerm(cstNode);
	}
	
	public static Term makeEmptyList(CSTNodeTerm cstNode) {
		return new EmptyListAtomTerm(cstNode);
	}
	
	@Override
	public int getArity() {
		return 0;
	}

	@Override
	public boolean isAtom() {
		return true;
	}

	@Override
	<P>boolean accept0(AbstractTermVisitor<P> visitor, P p) {
		AbstractTermVisitor.Result result = visitor.visit(this, p);
		
		if (result != AbstractTermVisitor.Result.PROCESS_ABORT) {
			result = visitor.leave(this, p);
		}
		
		if (result == AbstractTermVisitor.Result.PROCESS_ABORT) {
			return true;
		} else {
			return false;
		}
	}

	@Override
	protected final boolean isGroundImpl() {
		return true;
	}

	@Override
	public final ITerm.Type getType() {
		return ITerm.Type.ATOM;
	}

	@Override
	public final boolean isDefinitelyGround() {
		return true;
	}

	@Override
	public final boolean isDefinitelyNonGround() {
		return false;
	}
}
