package se.melnenex.sicstus.core.model;

import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.ITextViewer;
import org.eclipse.jface.text.contentassist.ICompletionProposalExtension2;
import org.eclipse.jface.text.DocumentEvent;
import org.eclipse.jface.text.source.ISourceViewer;

import se.melnenex.sicstus.editor.AbstractPrologCompletionProposal;
import se.melnenex.sicstus.ide.plugin.PluginLog;

/**
 * A proposal that inserts the text of a computed {@link Command} at the offset where it is
 * applied, then lets the subclass adjust the viewer (e.g. select a part to type over).
 */
abstract class AbstractCommandCompletionProposal
    extends AbstractPrologCompletionProposal
    implements ICompletionProposalExtension2
{
    AbstractCommandCompletionProposal(String displayString)
    {
        super(displayString);
    }

    /** The command to insert. */
    public abstract Command calculateCommand();

    /**
     * Called after the insertion at start; nothing unless overridden.
     */
    protected void postInsert(ISourceViewer viewer, IDocument document, int start)
    {
        // nothing by default
    }

    @Override
    public void apply(ITextViewer viewer, char trigger, int stateMask, int offset)
    {
        final IDocument document = viewer.getDocument();
        final Command command = calculateCommand();
        try {
            doInsert(document, offset, command, command.toString());
        } catch (BadLocationException e) {
            PluginLog.logError(e);
            return;
        }
        if (viewer instanceof ISourceViewer) {
            postInsert((ISourceViewer) viewer, document, offset);
        }
    }

    @Override
    public void selected(ITextViewer viewer, boolean smartToggle)
    {
        // no preview
    }

    @Override
    public void unselected(ITextViewer viewer)
    {
        // no preview
    }

    @Override
    public boolean validate(IDocument document, int offset, DocumentEvent event)
    {
        return false;
    }
}
