package se.melnenex.sicstus.editor;

/**
 * Interface for finding the priority of a code assistant proposal.
 *
 */
public interface IProposalPriority {
    /**
     * Negative, so a numeric comparison ranks an unknown priority below DEFAULT_PRIORITY and
     * MAX_PRIORITY.
     */
    int UNKNOWN_PRIORITY = -1;
    int DEFAULT_PRIORITY = 100;
    int MAX_PRIORITY = 1000;

    /**
     * Get the priority of the proposal.
     *
     * @return the current priority or <code>UNKNOWN_PRIORITY</code> if the priority is unknown.
     */
    int getPriority();
}
