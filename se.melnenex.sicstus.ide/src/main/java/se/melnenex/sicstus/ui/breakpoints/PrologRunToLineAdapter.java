/*
 * Turns a run-to-line request into a breakpoint on the selected editor line. runToLine checks the
 * part, selection and target types, finds the editor's workspace file, converts the line number
 * and gives the breakpoint to RunToLineHandler. canRunToLine enables the action from the target
 * alone, by debug model and by whether it can resume.
 */
package se.melnenex.sicstus.ui.breakpoints;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.debug.core.model.IDebugElement;
import org.eclipse.debug.core.model.ISuspendResume;
import org.eclipse.debug.ui.actions.IRunToLineTarget;
import org.eclipse.debug.ui.actions.RunToLineHandler;
import org.eclipse.jface.text.ITextSelection;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.texteditor.ITextEditor;

import se.melnenex.sicstus.core.breakpoints.PrologRunToLineBreakpoint;

/**
 * Run to line in a Prolog editor: a temporary PrologRunToLineBreakpoint on the selected line,
 * which the platform's RunToLineHandler installs, resumes to and removes again.
 */
public class PrologRunToLineAdapter implements IRunToLineTarget {

    /**
     * Compared with the target's model identifier in canRunToLine, so run to line is offered only
     * for elements of this debug model.
     */
    private static final String MODEL_ID = "se.melnenex.sicstus.id.debugModel";

    public void runToLine(IWorkbenchPart part, ISelection selection, ISuspendResume target) throws CoreException {
        // Any other kind of part, selection or target makes the request a silent no-op rather than
        // an error.
        if (!(part instanceof ITextEditor) || !(selection instanceof ITextSelection) || !(target instanceof IDebugElement))
            return;
        IFile file = ((ITextEditor) part).getEditorInput().getAdapter(IFile.class);
        // An input that does not adapt to a workspace file has nowhere to put the breakpoint, so
        // nothing happens.
        if (file == null)
            return;
        // The selection line is 0-based, breakpoints are 1-based.
        int lineNumber = ((ITextSelection) selection).getStartLine() + 1;
        PrologRunToLineBreakpoint breakpoint = new PrologRunToLineBreakpoint(file, lineNumber);
        // The element's own debug target goes to the handler with it, so a selected frame or
        // thread still reaches its target; the handler runs with no progress monitor.
        new RunToLineHandler(((IDebugElement) target).getDebugTarget(), target, breakpoint).run(null);
    }

    public boolean canRunToLine(IWorkbenchPart part, ISelection selection, ISuspendResume target) {
        // Only the target is checked here; the part and selection are not, so the action can be
        // enabled where runToLine then does nothing.
        return target instanceof IDebugElement
                && MODEL_ID.equals(((IDebugElement) target).getModelIdentifier())
                && target.canResume();
    }
}
