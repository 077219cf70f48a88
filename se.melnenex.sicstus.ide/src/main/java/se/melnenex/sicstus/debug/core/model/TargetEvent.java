package se.melnenex.sicstus.debug.core.model;

/**
 * One non-REPLY line read from the Prolog side, with the debug target that received it.
 */
public class TargetEvent {

	private final String data;
	private final PrologDebugTarget target;

	public TargetEvent(String data, PrologDebugTarget target) {
		this.data = data;
		this.target = target;
	}

	public String getData() {
		return data;
	}

	public PrologDebugTarget getTarget() {
		return target;
	}

	/**
	 * Decodes one '%'-separated field of an event. The sender writes a backslash as "\\" and any
	 * other character, '%' in particular, may be written as a Prolog hex escape "\xHH\" (e.g.
	 * "\x25\" for '%'). A backslash followed by anything else is kept as it is.
	 */
	public static String unquote(String s) {
		if (s.indexOf('\\') < 0)
			return s;
		StringBuilder buf = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c == '\\' && i + 1 < s.length()) {
				char n = s.charAt(i + 1);
				if (n == '\\') {
					buf.append('\\');
					i++;
					continue;
				}
				int end = s.indexOf('\\', i + 2);
				if (n == 'x' && end > i + 2) {
					try {
						buf.appendCodePoint(Integer.parseInt(s.substring(i + 2, end), 16));
						i = end;
						continue;
					} catch (IllegalArgumentException e) {
						/* not a hex escape, kept as it is */
					}
				}
			}
			buf.append(c);
		}
		return buf.toString();
	}

	@Override
	public String toString() {
		return "[TargetEvent " + data + "]";
	}
}
