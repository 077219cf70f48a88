/*
 * Wraps a parent error through WrappedError but answers every severity question from a second
 * error. That covers error, warning, task, preference key and default severity. Both isDeferred
 * and isDeferredSeverity report true.
 */
package se.melnenex.sicstus.core;

public class DeferredSeverityError extends WrappedError {

    private final IError iSeverityProvider;

    /**
     * Mind the argument order: this factory takes the severity provider first, while the
     * constructor takes the parent first.
     */
    public static IError deferr(IError severityProvider, IError parent) {
        return new DeferredSeverityError(parent, severityProvider);
    }

    DeferredSeverityError(IError parent, IError severityProvider) {
        super(parent);
        assert severityProvider != null;
        this.iSeverityProvider = severityProvider;
    }

    @Override
    public boolean isDeferred() {
        return true;
    }

    @Override
    public boolean isError() {
        return getSeverityProvider().isError();
    }

    @Override
    public boolean isTask() {
        return getSeverityProvider().isTask();
    }

    @Override
    public boolean isWarning() {
        return getSeverityProvider().isWarning();
    }

    @Override
    public String getSeverityPreferenceKey() {
        return getSeverityProvider().getSeverityPreferenceKey();
    }

    @Override
    public Severity getDefaultSeverity() {
        return getSeverityProvider().getDefaultSeverity();
    }

    protected IError getSeverityProvider() {
        return iSeverityProvider;
    }

    @Override
    public boolean isDeferredSeverity() {
        return true;
    }

}
