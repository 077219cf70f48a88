package se.melnenex.sicstus.editor;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.contentassist.ICompletionProposal;
import org.eclipse.jface.text.contentassist.ICompletionProposalExtension5;
import org.eclipse.jface.text.contentassist.IContextInformation;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;

/**
 * Base of the quick-fix and other proposals that show a fixed text. Applying it runs
 * {@link #doApply(IDocument)}; it leaves the selection alone and has the default priority
 * unless a subclass says otherwise.
 */
public abstract class AbstractPrologCompletionProposal
    implements ICompletionProposal, ICompletionProposalExtension5, IProposalPriority
{
    /**
     * What a command proposal inserts: a name with an arity, and optional argument names
     * (null gives anonymous arguments).
     */
    public static class Command
    {
        private final String iName;
        private final int iArity;
        private final String[] iArgumentNames;

        public Command(String name, int arity, String[] argumentNames)
        {
            iName = name;
            iArity = arity;
            iArgumentNames = argumentNames;
        }

        public String getName()
        {
            return iName;
        }

        public int getArity()
        {
            return iArity;
        }

        /**
         * The name, followed by the parenthesized arguments when the arity is positive.
         */
        @Override
        public String toString()
        {
            if (iArity <= 0) {
                return iName;
            }
            final StringBuilder sb = new StringBuilder(iName).append('(');
            for (int i = 0; i < iArity; i++) {
                if (i > 0) {
                    sb.append(", "); //$NON-NLS-1$
                }
                sb.append(iArgumentNames != null && i < iArgumentNames.length ? iArgumentNames[i] : "_"); //$NON-NLS-1$
            }
            return sb.append(')').toString();
        }
    }

    private final String iDisplayString;

    public AbstractPrologCompletionProposal(String displayString)
    {
        iDisplayString = displayString;
    }

    @Override
    public void apply(IDocument document)
    {
        doApply(document);
    }

    /**
     * What applying does; nothing unless overridden.
     */
    protected void doApply(IDocument document)
    {
        // nothing by default
    }

    /**
     * Inserts the command text at the offset; nothing unless overridden.
     */
    protected void doInsert(IDocument document, int documentOffset, Command command, String commandString)
        throws BadLocationException
    {
        // nothing by default
    }

    @Override
    public Point getSelection(IDocument document)
    {
        return null;
    }

    @Override
    public String getAdditionalProposalInfo()
    {
        final Object info = getAdditionalProposalInfo(new NullProgressMonitor());
        return info == null ? null : info.toString();
    }

    @Override
    public Object getAdditionalProposalInfo(IProgressMonitor monitor)
    {
        return null;
    }

    @Override
    public String getDisplayString()
    {
        return iDisplayString;
    }

    @Override
    public Image getImage()
    {
        return null;
    }

    @Override
    public IContextInformation getContextInformation()
    {
        return null;
    }

    @Override
    public int getPriority()
    {
        return DEFAULT_PRIORITY;
    }
}
