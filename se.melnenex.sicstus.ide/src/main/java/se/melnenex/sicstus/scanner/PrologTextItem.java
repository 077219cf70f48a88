package se.melnenex.sicstus.scanner;

import java.util.Arrays;

import se.melnenex.sicstus.core.IError;
import se.melnenex.sicstus.utils.Utils;

public class PrologTextItem {
	IError syntax_error;
	private final Token[] iTokens;
	private final CSTNode[] seq;

	public PrologTextItem(IError error, CSTNode[] seq, Token[] tokens) {
		this.syntax_error = error;

		assert seq != null;
		this.seq = seq;

		assert Utils.invariant(tokens != null);
		// Tokens must be unwrapped, meaning each is its own getWrapped().
		assert Utils.invariant(Arrays.asList(tokens).stream().allMatch(t -> t == t.getWrapped())) : "Expected all item tokens to be unwrapped";
		this.iTokens = tokens;
	}

	public CSTNode[] getNodes() {
		return this.seq;
	}

	public int getOffset() {
		return this.seq[0].getOffset();
	}

	/**
	 * Assumes seq is non-empty and its nodes are in offset order; an empty seq throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public int getLength() {
		CSTNode lastNode = this.seq[this.seq.length - 1];
		int lastNodeEnd = lastNode.getOffset() + lastNode.getLength();
		return lastNodeEnd - this.seq[0].getOffset();
	}

	public int getEnd() {
		CSTNode lastNode = this.seq[this.seq.length - 1];
		return lastNode.getOffset() + lastNode.getLength();
	}

	/**
	 * For an empty item (end == offset) this returns the offset itself rather than offset - 1.
	 */
	public int getEndInclusive() {
		final int offset = getOffset();
		final int end = getEnd();
		if (offset < end) {
			return end - 1; // the last character
		} else {
			return offset;
		}
	}

	public Token[] getTokens() {
		return iTokens;
	}

	public IError getSyntaxError() {
		return this.syntax_error;
	}

	/**
	 * @param includeRecovered
	 *            if false, the returned value is non-null only if this <code>PrologTextItem</code> contains exactly one term, one end node, no other nodes, and no error recovery has been performed.
	 * @return the <code>Term</code> represented by this <code>PrologTextItem</code>, or <code>null</code> if there is no such term.
	 */
	public Term getTerm(boolean includeRecovered) {
		int ncomments = 0;
		int nwhitespaces = 0;
		int nterms = 0;
		int nothers = 0;
		int nends = 0;

		CSTNode termNode = null;
		CSTNode endNode = null;
		for (int i = 0; i < this.seq.length; i++) {
			CSTNode node = this.seq[i];
			if (node.isComment()) {
				ncomments++;
			} else if (node.isWhiteSpace()) {
				nwhitespaces++;
			} else if (node.isTerm()) {
				if (termNode == null) {
					termNode = node;
				}
				nterms++;
			} else if (node.isEND()) {
				endNode = node;
				// With includeRecovered, a CSTNodeTokenEnd may appear after the
				// CSTNodeTerm as the last element of the PrologTextItem.
				nends++;
			} else {
				nothers++;
			}
		}

		// Without includeRecovered the item must hold exactly one term, one end node and nothing
		// but comments and whitespace besides; with it, any item with at least one term qualifies
		// and the first term is used.
		if (nterms >= 1 && (includeRecovered || (nterms == 1 && nothers == 0 && nends == 1))) {
			assert (termNode instanceof CSTNodeTerm);
			assert (endNode instanceof CSTNodeTokenEnd) || (endNode == null && includeRecovered);
			CSTNodeTerm cstNode = (CSTNodeTerm) termNode;

			// slightly abusive to call setEndNode destructively:
			if (endNode != null) {
				// Mutates the term node, so calling getTerm attaches the end node to the shared
				// CSTNodeTerm as a side effect.
				cstNode.setEndNode((CSTNodeTokenEnd) endNode);
			} else {
				assert includeRecovered && termNode.isRecovered();
			}

			// Also filters out terms produced by error recovery when includeRecovered is false.
			if (includeRecovered || !cstNode.isRecovered()) {
				return cstNode.getTerm();
			}
		}
		return null;
	}

	@Override
	public String toString() {
		StringBuffer buf = new StringBuffer();
		String prefix = "<<";
		if (this.seq != null) {
			for (int i = 0; i < this.seq.length; i++) {
				buf.append(prefix);
				buf.append(this.seq[i].toString());
				prefix = ";";
			}
		} else {
			buf.append(prefix);
		}
		buf.append(">>");

		return buf.toString();
	}

}
