package se.melnenex.sicstus.debug.core.model;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class TargetEventTest {

	@Test
	void unquoteDecodesBackslashAndHexEscapesOnly() {
		assertEquals("plain", TargetEvent.unquote("plain"));
		assertEquals("50% of C:\\dir", TargetEvent.unquote("50\\x25\\ of C:\\\\dir"));
		// a backslash that starts no escape is kept as it is
		assertEquals("a\\nb\\x", TargetEvent.unquote("a\\nb\\x"));
	}
}
