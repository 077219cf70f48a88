package se.melnenex.sicstus.editor;

import org.eclipse.jface.text.contentassist.ICompletionProposal;

/**
 * Interface for completion proposals which are comparable based on their priority
 *
 */
public interface IProposalPriorityComparable {
    /**
     * Compare with other object, based on priority
     *
     * @param o Object to compare to
     * @return -1,0,1 if this priority is lower, equal or higher compared to o
     */
    int compareTo(ICompletionProposal o);
}
