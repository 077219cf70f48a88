package se.melnenex.sicstus.scanner;

import java.util.ArrayList;
import java.util.List;

public class PushBackTokenStream extends TokenStream {
	private List<Token> iPushBackStack;

	public PushBackTokenStream(Scanner scanner) {
		super(scanner);
	}

	@Override
	public Token getNext() {
		Token t;
		t = getPushBackToken();
		if (t == null) {
			t = super.getNext();
		}
		return t;
	}

	/**
	 * Implemented as read-then-push-back, so a peeked token is served from the pushback stack by
	 * the next getNext().
	 */
	public Token peek() {
		Token t;
		t = getNext();
		pushBack(t);
		return t;
	}

	/**
	 * @return the top token from a pushback stack of tokens,
	 *         or null if the stack is empty.
	 */
	private Token getPushBackToken() {
		// Last in, first out: tokens pushed back in several calls come out in reverse order of
		// pushing.
		if (iPushBackStack != null && !iPushBackStack.isEmpty()) {
			return iPushBackStack.remove(iPushBackStack.size() - 1);
		}
		return null;
	}

	/**
	 * Push back a token on the stack.
	 * Next token returned by {@link #getNext()} will be this token.
	 */
	public void pushBack(Token token) {
		getPushBackList().add(token);
	}

	/**
	 * The stack is created lazily, so streams that never push back allocate no list.
	 */
	private List<Token> getPushBackList() {
		if (iPushBackStack == null)
			iPushBackStack = new ArrayList<>();
		return iPushBackStack;
	}

}
