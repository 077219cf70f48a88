/*
 * Error kind named TASK whose format passes its single argument through; it is flagged as a task
 * and defaults to INFO severity.
 */
package se.melnenex.sicstus.core;

public class Task extends AbstractError {

    Task() {
        super("TASK", "{0}");
    }

    private Task(String formatString) {
        super("TASK", formatString);
    }

    @Override
    public boolean isTask() {
        return true;
    }

    @Override
    public Severity getDefaultSeverity() {
        return Severity.INFO;
    }

}
