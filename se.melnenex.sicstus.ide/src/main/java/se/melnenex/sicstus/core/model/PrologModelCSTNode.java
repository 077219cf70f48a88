/*
 * Leaf model element wrapping one concrete syntax node under either a term or a load unit. Its
 * offset, length and label all come from the wrapped node, and it never has children.
 */
package se.melnenex.sicstus.core.model;

import org.eclipse.jface.text.IRegion;

import se.melnenex.sicstus.scanner.CSTNode;
import se.melnenex.sicstus.scanner.INamedTextLocated;

public class PrologModelCSTNode extends PrologModelElement implements INamedTextLocated {

    public static final Kind KIND = new Kind("token");
	/**
	 * Typed Object so that it can hold either a PrologModelTerm or a PrologLoadUnitModel;
	 * getParent returns it unchanged.
	 */
	Object  parent;
    private final CSTNode node;
 
	public PrologModelCSTNode(final CSTNode node,
							  final PrologModelTerm parent) {
		// The cast to Object makes the call reach the private constructor; without it the call
		// would resolve back to this same constructor.
		this(node, (Object)parent);
	}

	public PrologModelCSTNode(final CSTNode node,
 							  final PrologLoadUnitModel parent) {
		this(node, (Object)parent);
	}

	private PrologModelCSTNode(final CSTNode node,
							   final Object parent) {
		assert node != null;
		assert parent != null;
		this.node = node;
		this.parent = parent;
	}


	@Override
    public Object[] getChildren() {
		return NO_CHILDREN;
	}

    @Override
    public String getLabel() {
		return getNode().toString();
	}

    @Override
    public int getLength() {
		return getNode().getLength();
	}

    @Override
    public int getOffset() {
		return getNode().getOffset();
	}

    @Override
    public IRegion getNameRegion() {
		final CSTNode node = getNode();
		// Only nodes that themselves carry a name location give a name region; every other node
		// gives null.
		if (node instanceof INamedTextLocated) {
			return ((INamedTextLocated) node).getNameRegion();
		} else {
			return null;
		}
	}

    @Override
    public Object getParent() {
		return parent;
	}

    @Override
    public boolean hasChildren() {
		return false;
	}

    @Override
    public Kind getKind() {
		return KIND;
	}

    /**
     * Uses the default element lookup by offset and kind, since this element has no children to
     * search.
     */
    @Override
	public PrologModelElement getElement(final int offset,
					     final Kind kind) {
		return getElementDefault(offset, kind);
	}

    @Override
    public String toString() {
		return new StringBuilder("<")
			.append("PrologModelCSTNode:")
			.append(getNode() != null ? getNode().toString() : "NULL")
			.append(">").toString();
    }

    public CSTNode getNode() {
		return node;
	}
}
