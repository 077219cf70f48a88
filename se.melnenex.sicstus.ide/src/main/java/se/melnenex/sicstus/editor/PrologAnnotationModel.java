package se.melnenex.sicstus.editor;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.Assert;
import org.eclipse.core.runtime.AssertionFailedException;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.Position;
import org.eclipse.jface.text.quickassist.IQuickFixableAnnotation;
import org.eclipse.jface.text.source.Annotation;
import org.eclipse.jface.text.source.AnnotationModel;
import org.eclipse.jface.text.source.AnnotationModelEvent;

import se.melnenex.sicstus.core.IError;
import se.melnenex.sicstus.core.IProblemRequestor;
import se.melnenex.sicstus.core.PrologModelManager;
import se.melnenex.sicstus.core.Severity;
import se.melnenex.sicstus.ide.plugin.DebugTracer;
import se.melnenex.sicstus.ide.plugin.Plugin;
import se.melnenex.sicstus.ide.plugin.PluginLog;
import se.melnenex.sicstus.scanner.Problem;
import se.melnenex.sicstus.utils.Utils;

// NOTYET add problem quick-fix

public class PrologAnnotationModel extends AnnotationModel
// IAnnotationModelExtension2?
	implements IProblemRequestor
{
	// DEBT pass through Severity
	// DEBT annotate strings in editor

	private static final class ThreadLocalExtension extends ThreadLocal<ProblemRequestorState> {
		@Override protected ProblemRequestorState initialValue() {
			return new ProblemRequestorState();
		}
	}
	/**
	 * Kept per thread, so reports from different threads each collect their own problems and
	 * annotations and keep their own nesting count.
	 */
	private static class ProblemRequestorState {
		int nesting = 0;                // DEBT move (atomic int from PrologProcess?)
		List<PrologProblemAnnotation> generatedAnnotations = new ArrayList<PrologProblemAnnotation>();
		List<Problem> collectedProblems = new ArrayList<Problem>();
	}

	public static class PrologProblemAnnotation
		extends Annotation
		implements IQuickFixableAnnotation
	{
		public static final String ERROR_ANNOTATION_TYPE
			= "org.eclipse.ui.workbench.texteditor.error";
		public static final String WARNING_ANNOTATION_TYPE
			= "org.eclipse.ui.workbench.texteditor.warning";
		public static final String INFO_ANNOTATION_TYPE
			= "org.eclipse.ui.workbench.texteditor.info";
		public static final String TASK_ANNOTATION_TYPE
			= "org.eclipse.ui.workbench.texteditor.task";
		private final Problem fProblem;
		private boolean iQuickFixAvailable = false;
		private boolean iQuickFixableStateSet = false;
		
		public PrologProblemAnnotation(Problem problem, Severity severity) {
			super();
			this.fProblem = problem;
			// DEBT use Severity from Problem when generating Diagnostics
			switch (severity) {
			case ERROR:
				setType(ERROR_ANNOTATION_TYPE);
				break;
			case WARNING:
				setType(WARNING_ANNOTATION_TYPE);
				break;
			case INFO:
				// Tasks are reported with INFO severity and are told apart only by isTask().
				if (getProblem().isTask()) {
					setType(TASK_ANNOTATION_TYPE);
				} else {
					setType(INFO_ANNOTATION_TYPE);
				}
				break;
			// IGNORE leaves the annotation without a type; endReportingInternal never builds one
			// with IGNORE.
			case IGNORE:
				assert Utils.expect( problem.isError() || problem.isWarning() );
				break;
			}
			setText(getProblem().getMessage().toString());
		}

		public Problem getProblem() {
			return fProblem;
		}

		@Override
		public void setQuickFixable(boolean state) {
			this.iQuickFixAvailable = state;
			this.iQuickFixableStateSet = true;
		}
		/**
		 * Note: If this method returns <code>false</code> then
		 * {@link #isQuickFixable()} will throw an exception, i.e. a tri-state
		 * boolean is needed to represent this information.
		 */
		@Override
		public boolean isQuickFixableStateSet() {
			return iQuickFixableStateSet;
		}
		/**
		 * Calling this before setQuickFixable fails the Assert.isTrue and throws
		 * AssertionFailedException.
		 */
		@Override
		public boolean isQuickFixable()
			throws AssertionFailedException
		{
			Assert.isTrue(isQuickFixableStateSet());
			return iQuickFixAvailable;
		}

	}
	private static final DebugTracer DEBUG = new DebugTracer();
	private final ThreadLocal<ProblemRequestorState> problemRequestorState
		 = new ThreadLocalExtension();

	public PrologAnnotationModel()
	{
		assert DEBUG.NESTING("PrologAnnotationModel()=={0}",this);
	}
	
	// (callback method) receive new problems
	@Override
	public void acceptProblem(Problem problem) {
		assert DEBUG.NESTING("{0}.acceptProblem({1})",this,problem);
		if (problem != null) {
			getCollectedProblems().add(problem);
		}
	}

	@Override
	public void beginReporting() {
		// The ThreadLocal creates a state on first get, so the null check only guards against a
		// change to that.
		ProblemRequestorState state = problemRequestorState.get();
		if (!(state != null)) assert false : state;
		assert DEBUG.ENTER("{0}.beginReporting() {1}",this,state.nesting);
		// Reporting can nest; annotations are rebuilt only when the outermost endReporting brings
		// the count back to zero.
		state.nesting++;
	}

	@Override
	public void endReporting() {
		ProblemRequestorState state = problemRequestorState.get();
		if (!(state != null)) assert false : state;
		state.nesting--;
		{
			// An unmatched endReporting makes the count negative; it is reset to zero so later
			// pairs still balance, and the annotations are still rebuilt.
			if (state.nesting <= 0) {
				if (state.nesting < 0) {
					assert false;
					state.nesting = 0;
				}
				endReportingInternal();
			}
		}
		assert DEBUG.EXIT("{0}.endReporting() {1}",this,state.nesting);
	}
	
	public static class LocalDeclarations {         // ADHOC
		public static final boolean ENABLED =
			Plugin.getDefault().getCombinedPreferenceStore()
				.getBoolean("P_END_REPORTING_FIRE_MODEL_CHANGED_FIX");
	}
	
	private void endReportingInternal() {
		assert DEBUG.NESTING("{0}.endReportingInternal()",this);
		boolean temporaryProblemsChanged = false;
		temporaryProblemsChanged = endReportingInternal(temporaryProblemsChanged);
		if (temporaryProblemsChanged) {
			// A preference read once at class load picks between a plain model-changed event and
			// firing a newly built AnnotationModelEvent.
			boolean foo = LocalDeclarations.ENABLED;
			if (foo) {
				fireModelChanged();
			} else {
				// NOTYET XXX test
				fireModelChanged(new AnnotationModelEvent(this));
			}
		}
	}

	private boolean endReportingInternal(boolean temporaryProblemsChanged) {
		
		// removeAnnotations and addAnnotation call back into the document, so holding the
		// annotation map lock here could deadlock.
		assert Utils.invariant( getAnnotationMap().getLockObject() == null || !Thread.holdsLock(getAnnotationMap().getLockObject()) )
					 : "We will dead-lock if we hold annotation map lock when calling back to methods in synchronized document";

		{
			// All annotations made by the last round on this thread are removed first, so each
			// round fully replaces the last instead of adding to it.
			if (getGeneratedAnnotations().size() > 0) {
				temporaryProblemsChanged = true;
				assert Utils.invariant( getAnnotationMap().getLockObject() == null || !Thread.holdsLock(getAnnotationMap().getLockObject()) )
							 : "We will dead-lock if we hold annotation map lock when calling back to methods in synchronized document";
				// Passing false for fireModelChanged delays the event; one event is sent after all
				// adds, in endReportingInternal.
				removeAnnotations(getGeneratedAnnotations(), false, true);
				getGeneratedAnnotations().clear();
			}
			if (getCollectedProblems() != null && getCollectedProblems().size() > 0){
				PrologModelManager modelManager = PrologModelManager.getPrologModelManager();
				for (Problem problem : getCollectedProblems()) {
					Severity severity = modelManager.getPreferenceSeverity(problem);
					// Problems whose preference severity is IGNORE get no annotation but are still
					// cleared with the rest below.
					if (severity != Severity.IGNORE) {
						// TESTME filtering of Problems
						Position position = createPositionFromProblem(problem);
						// A problem with no usable position is dropped without an annotation.
						if (position != null) {
							PrologProblemAnnotation annotation = new PrologProblemAnnotation(problem, severity);
							getGeneratedAnnotations().add(annotation);
							// The annotation is recorded as generated before it is added, so it is
							// removed in the next round even if adding it failed.
							try {
								assert Utils.invariant( getAnnotationMap().getLockObject() == null || !Thread.holdsLock(getAnnotationMap().getLockObject()) )
											 : "Probably will dead-lock if we hold annotation map lock when firing events and calling (synchronized) fDocument methods";
								addAnnotation(annotation, position, false);
							} catch (BadLocationException ex) {
								/* log and go on (annotation stays in GENERATED,
								   not COLLECTED) */
								assert Utils.noop();
								PluginLog.logError(ex);
							}
							temporaryProblemsChanged = true;
						}
					}
				}
				getCollectedProblems().clear();
			}
		}
		return temporaryProblemsChanged;
	}

	protected Position createPositionFromProblem(Problem problem) {
		Position position;
		{
			int start = problem.getOffset();
			// A negative offset or length means the problem has no place in this document, so no
			// Position is made.
			if (!(start >= 0)) return null;        // ??? e.g. '$TOP$'/1 or '$CLAUSE$'-2
			int length = problem.getLength();
			if (!(length >= 0)) return null;       // ??? e.g. '$TOP$'/1 or '$CLAUSE$'-2
			// if ((start,length)==(-1,-1)) error was generated in virtual document
			position = new Position(start, length);
		}
		return position;
	}

	public List<Problem> getCollectedProblems() {
		ProblemRequestorState state = problemRequestorState.get();
		if (!(state != null)) assert false : state;
		return state.collectedProblems;
	}
	public List<PrologProblemAnnotation> getGeneratedAnnotations() {
		ProblemRequestorState state = problemRequestorState.get();
		if (!(state != null)) assert false : state;
		return state.generatedAnnotations;
	}

	// ENFORCED (IProblemRequestor)
	@Override
	public void acceptProblem(IError error)
	{
		assert Utils.unexpected();
	}

	/**
	 * Removes all annotations from this model.
	 *
	 * @param fireModelChanged <code>true</code> if a model changed event
	 *        should be sent to all model change listeners.
	 */
	@Override
	protected void removeAllAnnotations(boolean fireModelChanged)
	{
		super.removeAllAnnotations(fireModelChanged);
	}

	/**
	 * Removes all annotations of the given list.
	 *
	 * @param annotations the annotations to be removed
	 * @param fireModelChanged <code>true</code> if a model changed event
	 *        should be sent to all model change listeners.
	 * @param modelInitiated <code>true</code> if the removal was initiated by this model
	 */
	// PREFER eliminate
	@Override
	protected void removeAnnotations(List<? extends Annotation> annotations, boolean fireModelChanged, boolean modelInitiated)
	{
		super.removeAnnotations(annotations, fireModelChanged, modelInitiated);
	}

	/**
	 * Informs all annotation model listeners that this model has been changed
	 * by firing the given event.
	 *
	 * @param event the event to be sent out to the listeners
	 */
	@Override
	protected void fireModelChanged(AnnotationModelEvent event)
	{
		boolean success = false;
		// The success flag lets the finally block flag an exception thrown by a listener without
		// catching it, so it still propagates.
		try {
			super.fireModelChanged(event);
			success = true;
		}
		finally {
			assert Utils.expect( success );
		}
	}

	/**
	 * Tells all annotation model listeners that this model has changed.
	 */
	@Override
	protected void fireModelChanged()
	{
		boolean success = false;
		try {
			super.fireModelChanged();
			success = true;
		}
		finally {
			assert Utils.expect( success );
		}
	}
	
}
