/*
 * Holds one command string for the Prolog target, an optional listener to call back, and a reply
 * slot that stays null until setReply fills it. Term commands are turned into text with
 * Writer.writePortably when the request is constructed.
 */
package se.melnenex.sicstus.debug.core.model;

import se.melnenex.sicstus.core.ITerm;
import se.melnenex.sicstus.scanner.Writer;

public class Request {

	private final String request;
    private String reply = null;
	private final IRequestListener listener;

	public Request() {
		this((String)null, (IRequestListener) null);
	}

	public Request(String request) {
		this(request, null);
	}

	public Request(ITerm request) {
        this(request, null);
    }

	public Request(String request, IRequestListener listener) {
		this.request = request;
		this.listener = listener;
	}

	public Request(ITerm request, IRequestListener listener) {
	    this(Writer.writePortably(request), listener);
	}

	/**
	 * The request text passes through quote only when asked. The base quote returns its input
	 * unchanged and is protected, so a subclass may override it.
	 */
	public String getRequestBytes(boolean quote) {
		return quote ? quote(request) : request;
	}

	protected String quote(String data) {
		return data;
	}

    public void setReply(String reply) {
        this.reply = reply;
    }

	public IRequestListener getListener() {
		return listener;
	}

    public String getReply() {
        return reply;
    }
}
