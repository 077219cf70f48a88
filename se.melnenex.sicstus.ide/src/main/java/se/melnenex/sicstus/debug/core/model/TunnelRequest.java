package se.melnenex.sicstus.debug.core.model;

/**
 * A request written as an untagged "TUNNEL &lt;payload&gt;" line that gets no reply. The payload is
 * "APPEND &lt;stream&gt; &lt;data&gt;" or "CLOSE &lt;stream&gt; ", the same commands the IDE reads
 * back through TunnelInputStream. It is encoded as MessageDispatcher decodes a line: \1 becomes
 * \1\1, NUL \1\2, CR \1\3 and LF NUL, so the data travels on a single line.
 */
public class TunnelRequest extends Request {

	private TunnelRequest(String request) {
		super(request);
	}

	public static TunnelRequest appendRequest(String streamName, String data) {
		return new TunnelRequest("APPEND " + streamName + " " + data);
	}

	public static TunnelRequest closeRequest(String streamName) {
		return new TunnelRequest("CLOSE " + streamName + " ");
	}

	@Override
	protected String quote(String data) {
		StringBuilder buf = new StringBuilder(data.length());
		for (int i = 0; i < data.length(); i++) {
			char c = data.charAt(i);
			switch (c) {
			case '\1':
				buf.append("\1\1");
				break;
			case '\0':
				buf.append("\1\2");
				break;
			case '\r':
				buf.append("\1\3");
				break;
			case '\n':
				buf.append('\0');
				break;
			default:
				buf.append(c);
			}
		}
		return buf.toString();
	}
}
