/*
 * Orders completion proposals best first, using a proposal's own priority comparison when it has
 * one and numeric priorities otherwise.
 */
package se.melnenex.sicstus.editor;

import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import org.eclipse.jface.text.contentassist.ICompletionProposal;

public class ProposalUtils
{
  private ProposalUtils()
  {
  }

  /** Largest first (ie, "better" are larger because it helps with List.sort) */ 
  public static int compareProposals(ICompletionProposal p1, ICompletionProposal p2)
  {
    return compareProposalsBetterIsLarger(p2, p1);
  }

  /**
   * A comparable p1 decides, else a comparable p2 decides with its sign flipped, else plain
   * priorities with 100 as default. For priorities 50 and 100, compareProposals gives a positive
   * value, so the 100 one sorts first.
   */
  private static int compareProposalsBetterIsLarger(ICompletionProposal p1, ICompletionProposal p2)
  {
    if (p1 instanceof IProposalPriorityComparable)
      {
        IProposalPriorityComparable p1Comparable = (IProposalPriorityComparable)p1;
        return p1Comparable.compareTo(p2);
      }
    if (p2 instanceof IProposalPriorityComparable)
      {
        IProposalPriorityComparable p2Comparable = (IProposalPriorityComparable)p2;
        return -p2Comparable.compareTo(p1);
      }
    int p1Priority = p1 instanceof IProposalPriority ? ((IProposalPriority)p1).getPriority() : 100;
    int p2Priority = p2 instanceof IProposalPriority ? ((IProposalPriority)p2).getPriority() : 100;
    // a higher priority counts as better
    return Integer.compare(p1Priority, p2Priority);
  }

  public static void sortProposals(List<ICompletionProposal> proposals)
  {
    proposals.sort(new Comparator<ICompletionProposal>() {
      @Override
      public int compare(ICompletionProposal o1, ICompletionProposal o2)
      {
        return compareProposals(o1, o2);
      }
    });
  }

  /**
   * Arrays.asList is backed by the array, so the sort reorders the caller's array in place.
   */
  public static void sortProposals(ICompletionProposal[] proposals)
  {
    sortProposals(Arrays.asList(proposals));
  }

}
