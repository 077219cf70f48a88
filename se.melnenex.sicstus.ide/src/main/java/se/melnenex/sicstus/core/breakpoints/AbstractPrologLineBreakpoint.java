/*
 * Supplies the ILineBreakpoint accessors for Prolog breakpoints by reading the line number and
 * character range from marker attributes, giving -1 for any that is unset; it never acts as a
 * run-to-line breakpoint.
 */
package se.melnenex.sicstus.core.breakpoints;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.debug.core.model.ILineBreakpoint;

public abstract class AbstractPrologLineBreakpoint extends PrologBreakpoint implements ILineBreakpoint {
	public boolean isRunToLineBreakpoint() {
		return false;
	}

    public int getLineNumber() throws CoreException {
		return getAttribute("lineNumber", -1);
    }

    public int getCharStart() throws CoreException {
		return getAttribute("charStart", -1);
    }

    public int getCharEnd() throws CoreException {
		return getAttribute("charEnd", -1);
    }
}
