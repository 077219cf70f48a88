/*
 * Represents a warning about the coding variable in an Emacs local-variable list. It enables both
 * the delete-one and the delete-all options, and its collectProposals returns exactly the
 * superclass proposals, copied into a new array.
 */
package se.melnenex.sicstus.core.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;

import org.eclipse.jface.text.contentassist.ICompletionProposal;

import se.melnenex.sicstus.core.EmacsLocalVariables;
import se.melnenex.sicstus.core.IError;
import se.melnenex.sicstus.core.WarningEmacsVariable;
import se.melnenex.sicstus.core.WarningEmacsVariableList;
import se.melnenex.sicstus.editor.PrologSourceViewerConfiguration;

public class WarningEmacsVariableListCoding extends WarningEmacsVariableList {

    public WarningEmacsVariableListCoding(IError pParent,
                                          EmacsLocalVariables.EmacsLocalVariableInfo pCulpritInfo,
                                          EmacsLocalVariables pEmacsLocalVariables,
                                          Object[] pFormatArguments) {
	// Both delete options are passed here, unlike the header warnings, which pass only
	// OFFER_DELETE_VARIABLES.
	super(pParent,
	      pCulpritInfo,
	      pEmacsLocalVariables,
	      EnumSet.of(WarningEmacsVariable.Option.OFFER_DELETE_VARIABLE, WarningEmacsVariable.Option.OFFER_DELETE_VARIABLES),
	      pFormatArguments);
    }

    @Override
    public ICompletionProposal[] collectProposals(PrologSourceViewerConfiguration.PrologAssistContext pPrologAssistContext) {
	List<ICompletionProposal> res = new ArrayList<>();

	Collections.addAll(res, super.collectProposals(pPrologAssistContext));

	return res.toArray(NO_PROPOSALS);
    }

}
