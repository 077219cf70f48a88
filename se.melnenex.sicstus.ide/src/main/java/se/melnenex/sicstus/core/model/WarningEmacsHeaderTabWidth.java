/*
 * Offers a quick fix for a warning about an Emacs tab-width variable. When the variable's origin
 * is local, its value text is replaced with the default tab width given at construction. The
 * warning reports the tab-width info as its culprit, using that info's own origin, and the
 * superclass proposals follow the replacement.
 */
package se.melnenex.sicstus.core.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;

import org.eclipse.jface.text.Region;
import org.eclipse.jface.text.contentassist.ICompletionProposal;

import se.melnenex.sicstus.core.EmacsLocalVariables;
import se.melnenex.sicstus.core.IError;
import se.melnenex.sicstus.core.ReplaceTextRefactoring;
import se.melnenex.sicstus.core.WarningEmacsHeader;
import se.melnenex.sicstus.core.WarningEmacsVariable;
import se.melnenex.sicstus.editor.PrologSourceViewerConfiguration;
import se.melnenex.sicstus.editor.RefactoringCorrectionProposal;
import se.melnenex.sicstus.utils.Utils;

public class WarningEmacsHeaderTabWidth extends WarningEmacsHeader {

    private final int iDefaultTabWidth;

    public WarningEmacsHeaderTabWidth(IError pParent,
                                      EmacsLocalVariables pEmacsLocalVariables,
                                      Object[] pFormatArguments,
                                      EmacsLocalVariables.EmacsLocalVariableInfo pTabWidthInfo,
                                      int pDefaultTabWidth) {
	// pTabWidthInfo must be non-null, since its origin is read here.
	super(pParent,
	      pEmacsLocalVariables,
              EnumSet.of(WarningEmacsVariable.Option.OFFER_DELETE_VARIABLES),
	      pTabWidthInfo,
	      pTabWidthInfo.getOrigin(),
	      pFormatArguments);
	iDefaultTabWidth = pDefaultTabWidth;
    }

    @Override
    public ICompletionProposal[] collectProposals(PrologSourceViewerConfiguration.PrologAssistContext pPrologAssistContext) {

	List<ICompletionProposal> res = new ArrayList<>();

	final EmacsLocalVariables.EmacsLocalVariableInfo varInfo = getCulpritInfo();
	assert Utils.expect(varInfo == null || varInfo.getOrigin().isLocal());
	// Only a value whose origin is local is rewritten. The check repeats the assert so that, with
	// assertions disabled, other origins are still skipped.
	if (varInfo != null && varInfo.getOrigin().isLocal()) {
	    final int start = varInfo.getVariableValueStart();
	    final int length = varInfo.getVariableValueLength();
	    assert Utils.expect(start >= 0 && length > 0);
	    // An empty or negative range yields no replacement proposal, only the inherited ones.
	    if (start >= 0 && length > 0) {
		final String name = "... tab-width:" + String.valueOf(iDefaultTabWidth) + " ...";
                // Example: a default of 8 replaces the value text, say 4, with "8", and names the
                // edit "... tab-width:8 ...".
                final ReplaceTextRefactoring newRefactoring = new ReplaceTextRefactoring(name,
                                                                                         new Region(start, length),
                                                                                         String.valueOf(iDefaultTabWidth),
                                                                                         pPrologAssistContext.getModel(),
                                                                                         pPrologAssistContext.getEditor(),
                                                                                         pPrologAssistContext.getDocument());
		res.add(new RefactoringCorrectionProposal("Change to " + String.valueOf(iDefaultTabWidth),
						  newRefactoring));
	    }
	}

	Collections.addAll(res, super.collectProposals(pPrologAssistContext));

	return res.toArray(NO_PROPOSALS);
    }
}
