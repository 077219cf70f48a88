/*
 * Describes one kind of diagnostic: its severity, message text and preference key, how to build a
 * Problem at a source range, and whether quick-fix proposals exist. The static createProblem turns
 * a CST term into a Problem, using the term's offset and length as the range.
 */
package se.melnenex.sicstus.core;

import org.eclipse.jface.text.contentassist.ICompletionProposal;

import se.melnenex.sicstus.core.model.PrologLoadUnitModel;
import se.melnenex.sicstus.editor.PrologSourceViewerConfiguration;
import se.melnenex.sicstus.scanner.CSTNodeTerm;
import se.melnenex.sicstus.scanner.Problem;

public interface IError {
	
	/**
	 * Shared empty result for collectProposals when no quick fixes apply.
	 */
	public final static ICompletionProposal[] NO_PROPOSALS =
		new ICompletionProposal[0];
	
	public abstract Severity getDefaultSeverity();

	public abstract boolean isError();

	public abstract boolean isWarning();

	public abstract boolean isTask();

	public default boolean isDeferred() { return false; }

	public abstract String getMessage(Object[] messageArguments);

	public abstract String getMessage();

	public abstract String getSeverityPreferenceKey();
	
	public abstract String getDescription();

	public abstract int getNumberOfMessageArguments();

	public abstract boolean isDeferredSeverity();
	
	/**
	 * cstTerm may be <b>null</b>
	 */
	public static Problem createProblem(final IError errorType,
			PrologLoadUnitModel model, CSTNodeTerm cstTerm) {
		// A null term has no range to mark, and a recovered term also yields null, so callers must
		// handle a null Problem.
		if (cstTerm != null) {
			if (cstTerm.isRecovered()) {
				return null;
			}
			return errorType.createProblem(model, cstTerm.getOffset(), cstTerm.getLength());
		}
		return null;
	}

	public abstract Problem createProblem(final PrologLoadUnitModel model,
			final int position, final int length);

	Problem createProblem(final IError errorType, final PrologLoadUnitModel model,
			final int position, final int length);

	public abstract boolean isQuickFixable();

	public abstract ICompletionProposal[] collectProposals(
			PrologSourceViewerConfiguration.PrologAssistContext assistContext);

	public abstract String getName();

}
