/*
 * Leaf model element for one comment node in a load unit, whose parent is the load-unit model.
 * Offset, length and recovery state come from the node. Its full text joins the node's tokens,
 * while its label is a short preview showing only the first token.
 */
package se.melnenex.sicstus.core.model;

import se.melnenex.sicstus.scanner.CSTNodeTokenComment;
import se.melnenex.sicstus.scanner.Token;

public class PrologModelComment
	extends PrologModelElement
{

	static final Kind KIND = new Kind("comment");
	PrologLoadUnitModel model;
	private final CSTNodeTokenComment node;

	public PrologModelComment(final CSTNodeTokenComment n,
							  final PrologLoadUnitModel m)
	{
		assert n != null;
		assert m != null;
		node= n;
		model= m;
	}

    @Override
	public Object[] getChildren() {
		return NO_CHILDREN;
	}

    @Override
	public PrologModelElement getElement(final int offset, final Kind kind) {
		final Kind wordKind= PrologModelWord.KIND;
		return getElementDefault(offset, kind);
	}

    @Override
	public Kind getKind() {
		return KIND;
	}

    @Override
	public String getLabel() {
		return toString();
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
	public Object getParent() {
		return model;
	}

    @Override
	public boolean hasChildren() {
		return false;
	}

	public CSTNodeTokenComment getNode() {
		return node;
	}

    @Override
	public boolean isRecovered() {
		return getNode().isRecovered();
	}

	/**
	 * Builds the text from the node's tokens. A single token's text is returned directly, several
	 * tokens are concatenated with no separator, so "% a\n" and "% b" give "% a\n% b", and no
	 * tokens give the empty string.
	 */
	public String getText() {
		final Token[] tokens = getNode().getTokens();
		if (tokens.length == 1) {
			return tokens[0].getText();
		} else if (tokens.length > 0) {
			final StringBuilder builder = new StringBuilder();
			for (final Token token : tokens)
				builder.append(token.getText());
			return builder.toString();
		} else {
			return "";
		}
	}

    /**
     * Shows the first token's text, followed by "..." when there are more, so two tokens "% a" and
     * "% b" give PrologModelComment [% a...]; with no tokens it is PrologModelComment [].
     */
    @Override
	public String toString() {
		final StringBuilder builder = new StringBuilder();
		builder.append("PrologModelComment [");
		final Token[] tokens= getNode().getTokens();
		if (tokens.length > 0) {
			builder.append(tokens[0].getText());
			if (tokens.length > 1) {
				builder.append("...");
			}
		}
		builder.append("]");
		return builder.toString();
	}
}
