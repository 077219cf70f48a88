/*
 * A completion proposal that, when applied, opens the unit recorded in an ErrorPreloadPath in the
 * Prolog editor. It does not edit the given document, and it passes the filter string to the
 * superclass.
 */
package se.melnenex.sicstus.core.model;

import org.eclipse.jface.text.IDocument;

import se.melnenex.sicstus.editor.AbstractPrologCompletionProposal;
import se.melnenex.sicstus.editor.PrologEditor;

class ErrorPreloadPathProposal
extends
	AbstractPrologCompletionProposal
{

	final PrologLoadUnitModel.ErrorPreloadPath errorPreloadPath;
  
	ErrorPreloadPathProposal(final PrologLoadUnitModel.ErrorPreloadPath aErrorPreloadPath,
							 final String           aFilterString) {
		super(aFilterString);
		errorPreloadPath = aErrorPreloadPath;
  	}

	@Override
    public void
	apply(final IDocument aDocument) {
		PrologEditor.openUnitInEditor(errorPreloadPath.iPreloadedUnit, true );
	}
}
