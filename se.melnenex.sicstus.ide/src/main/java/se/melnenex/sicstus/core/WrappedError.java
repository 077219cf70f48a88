/*
 * Implements IError by forwarding queries, message lookups and quick-fix calls to a parent error
 * fixed at construction, so a subclass overrides only what differs.
 */
package se.melnenex.sicstus.core;

import org.eclipse.jface.text.contentassist.ICompletionProposal;

import se.melnenex.sicstus.core.model.PrologLoadUnitModel;
import se.melnenex.sicstus.editor.PrologSourceViewerConfiguration;
import se.melnenex.sicstus.scanner.Problem;

/**
 * Error that delegates to a parent error.
 */
public class WrappedError implements IError {

    private final IError parent;
    
    /**
     * Constructor for WrappedError.
     * @param parent the wrapped error.
     */
    WrappedError(IError parent) {
        // Parent must be non-null: every method dereferences it without a check.
        assert parent != null;
        this.parent = parent;
    }
    
    public IError getParent() {
        return parent;
    }

    public String getMessage(Object[] formatArgs) {
        return parent.getMessage(formatArgs);
    }

    public String getMessage() {
        return parent.getMessage();
    }

	public boolean isError() {
		return parent.isError();
	}

	public boolean isTask() {
		return parent.isTask();
	}

	public boolean isWarning() {
		return parent.isWarning();
	}

    public String getSeverityPreferenceKey() {
        return parent.getSeverityPreferenceKey();
    }

    public String getDescription() {
        return parent.getDescription();
    }

    public Severity getDefaultSeverity() {
        return parent.getDefaultSeverity();
    }

    public int getNumberOfMessageArguments() {
        return parent.getNumberOfMessageArguments();
    }
    
    public boolean isDeferredSeverity() {
        return parent.isDeferredSeverity();
    }

    
    public Problem createProblem(IError errorType, PrologLoadUnitModel model,
                                 int offset, int length) {
        return parent.createProblem(errorType, model, offset, length);
    }

    public Problem createProblem(PrologLoadUnitModel model,
                                 int offset, int length) {
        // Goes through getErrorType rather than straight to the parent, so the Problem built by
        // the parent's four-argument overload is tagged with this wrapper, or with whatever a
        // subclass returns, instead of with the parent.
        return createProblem(getErrorType(), model, offset, length);
    }

    /**
     * Defaults to this wrapper; a subclass can override it to make created problems report another
     * error type.
     */
    protected IError getErrorType() {
        return this;
    }

    /* IError */
    public ICompletionProposal[] collectProposals(PrologSourceViewerConfiguration.PrologAssistContext prologAssistContext) {
        return parent.collectProposals(prologAssistContext);
    }

    public boolean isQuickFixable() {
        return parent.isQuickFixable();
    }
    
    public String getName() {
	return  parent.getName();
    }
}
