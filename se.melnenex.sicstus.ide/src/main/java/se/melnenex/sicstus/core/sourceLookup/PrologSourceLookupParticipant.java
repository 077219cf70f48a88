package se.melnenex.sicstus.core.sourceLookup;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.debug.core.sourcelookup.AbstractSourceLookupParticipant;

import se.melnenex.sicstus.debug.core.model.StackFrame;

/**
 * Looks up the source of a Prolog stack frame by the absolute file name the frame carries.
 */
public class PrologSourceLookupParticipant extends AbstractSourceLookupParticipant {

	public String getSourceName(Object object) throws CoreException {
		if (object instanceof StackFrame) {
			return ((StackFrame) object).getSourceName();
		}
		return null;
	}
}
