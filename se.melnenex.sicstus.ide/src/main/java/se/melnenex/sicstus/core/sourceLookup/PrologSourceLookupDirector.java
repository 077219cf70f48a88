/*
 * Directs source lookup for the Prolog debugger through one Prolog lookup participant. When the
 * standard search finds no source for a stack frame, it returns the frame itself instead of null.
 */
package se.melnenex.sicstus.core.sourceLookup;

import org.eclipse.debug.core.sourcelookup.AbstractSourceLookupDirector;
import org.eclipse.debug.core.sourcelookup.ISourceLookupParticipant;

import se.melnenex.sicstus.debug.core.model.StackFrame;

public class PrologSourceLookupDirector extends AbstractSourceLookupDirector {

	public void initializeParticipants() {
		addParticipants(new ISourceLookupParticipant[] { new PrologSourceLookupParticipant() });
	}

	@Override
	public Object getSourceElement(Object element) {
		// The registered containers and participants are searched first; only a null result
		// reaches the frame case below.
		Object sourceElement = super.getSourceElement(element);

		if (sourceElement == null && element instanceof StackFrame) {
			StackFrame frame = (StackFrame) element;
			if (frame.getSourceName() == null)
			    sourceElement = element;
			else {
			    sourceElement = element;
			}
		}

		return sourceElement;
	}
}
