/*
 * Specialization of WarningEmacsVariable for variables found in the file's list of local
 * variables. It fixes the origin to VAR_LIST and supplies the text region whose deletion removes
 * the culprit variable's whole line.
 */
package se.melnenex.sicstus.core;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IRegion;
import org.eclipse.jface.text.Region;
import org.eclipse.jface.text.contentassist.ICompletionProposal;

import se.melnenex.sicstus.editor.PrologSourceViewerConfiguration;

public class WarningEmacsVariableList extends WarningEmacsVariable {

    public WarningEmacsVariableList(IError parent,
                                     EmacsLocalVariables.EmacsLocalVariableInfo culpritInfo,
                                     EmacsLocalVariables emacsLocalVariables,
                                     Set<Option> options,
                                     Object[] formatArgs
                                     ) {
        super(parent, culpritInfo, EmacsLocalVariables.Origin.VAR_LIST, emacsLocalVariables, options, formatArgs);
    }

    /**
     * Adds nothing of its own and returns the superclass proposals in a new array.
     */
    @Override
    public ICompletionProposal[] collectProposals(PrologSourceViewerConfiguration.PrologAssistContext prologAssistContext) {
        final List<ICompletionProposal> proposals = new ArrayList<ICompletionProposal>();
        final ICompletionProposal[] superProposals = super.collectProposals(prologAssistContext);
        Collections.addAll(proposals, superProposals);
        return proposals.toArray(NO_PROPOSALS);
    }

    @Override
    protected IRegion getDeleteVariableRegion(IDocument document) throws BadLocationException {
        // Takes the full line that holds the variable name, from its start up to the start of the
        // next line, so the line break goes too. Example: a line at offset 100 whose next line
        // starts at 120 gives Region(100, 20). A BadLocationException from either lookup
        // propagates to the caller, which logs it and offers no per-variable fix.
        final int line = document.getLineOfOffset(getCulpritInfo().getVariableNameStart());
        final IRegion lineInfo1 = document.getLineInformation(line);
        final IRegion lineInfo2 = document.getLineInformation(line+1);
        final int offset = lineInfo1.getOffset();
        final int exclusiveEnd = lineInfo2.getOffset();
        final int length = exclusiveEnd - offset;
        final IRegion variableRegion = new Region(offset, length);
        return variableRegion;
    }

}
