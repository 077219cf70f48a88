/*
 * Task problem filed under the TASK problem id, carrying its text and a caller-given integer
 * priority.
 */
package se.melnenex.sicstus.core;

public class TaskError extends ErrorWithFormatArgs {

    private final int priority;

    public TaskError(String text, int priority) {
        super(IProblemRequestor.TASK, text);
        this.priority  = priority;
    }
    
    public int getPriority() {
        return priority;
    }

}
