/*
 * Binds message format arguments to a wrapped error at construction, so every message request
 * formats with the stored arguments and the error reports needing none.
 */
package se.melnenex.sicstus.core;

import se.melnenex.sicstus.utils.Utils;

public class ErrorWithFormatArgs extends WrappedError
{
	protected final static Object[] NO_FORMAT_ARGS = new Object[0];

	private final Object[] formatArgs;


	
	public ErrorWithFormatArgs(final IError parent, final Object... formatArgs)
	{
		super(parent);
		// The parent may need no more arguments than were supplied; extra ones are allowed.
		assert Utils.invariant(parent != null && formatArgs != null && parent.getNumberOfMessageArguments() <= formatArgs.length);
		assert formatArgs != null;
		this.formatArgs = formatArgs;
	}

	@Override
	public String getMessage()
	{
		return getMessage(this.formatArgs);
	}
	
	@Override
	public String getMessage(Object[] formatArgs)
	{
		// The array passed in is ignored; the stored arguments are always used.
		return super.getMessage(this.formatArgs);
	}
	
	@Override
	public int getNumberOfMessageArguments()
	{
		return 0;
	}

	@Override
	public String toString()
	{
		final StringBuilder builder = new StringBuilder();
		builder.append("ErrorWithFormatArgs [");
		if (getParent() != null)
		{
			builder.append(getParent());
		}
		builder.append("]");
		return builder.toString();
	}
	
}
