/*
 * Refactoring that deletes one fixed region from a load unit's file. checkInitialConditions
 * rejects units without a workspace file, and units in a reference project unless changes there
 * are permitted. checkFinalConditions turns the region into a single DeleteEdit stored in iEdits.
 * createChange then wraps those edits in a TextFileChange inside a synthetic CompositeChange. So
 * checkFinalConditions must succeed before createChange is called.
 */
package se.melnenex.sicstus.core;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IRegion;
import org.eclipse.ltk.core.refactoring.Change;
import org.eclipse.ltk.core.refactoring.CompositeChange;
import org.eclipse.ltk.core.refactoring.RefactoringStatus;
import org.eclipse.ltk.core.refactoring.TextFileChange;
import org.eclipse.text.edits.DeleteEdit;
import org.eclipse.text.edits.MultiTextEdit;
import org.eclipse.text.edits.TextEdit;

import se.melnenex.sicstus.core.model.PrologLoadUnitModel;
import se.melnenex.sicstus.editor.PrologEditor;
import se.melnenex.sicstus.editor.PrologRefactoring;
import se.melnenex.sicstus.ui.utils.RegionUtils;
import se.melnenex.sicstus.utils.Utils;

public class DeleteTextRefactoring extends PrologRefactoring {


    private final PrologLoadUnitModel iModel;
    private final IDocument iDocument;
    private final IRegion iRegion;
    /**
     * Null until checkFinalConditions succeeds, and set back to null whenever that check finds a
     * fatal error.
     */
    private List<TextEdit> iEdits;
    private final String iName;

    public DeleteTextRefactoring(String name, IRegion region, PrologLoadUnitModel model, PrologEditor editor, IDocument document) {
        // Non-null requirements are checked only by assertions, and the edit list starts out null
        // until the final check runs.
        assert Utils.invariant(name != null);
        iName = name;
        assert Utils.invariant(region != null);
        iRegion = region;
        assert Utils.invariant(model != null);
        iModel = model;
        assert Utils.invariant(document != null);
        iDocument = document;
        iEdits = null;
    }

    @Override
    public String getName() {
        return iName;
    }

    @Override
    public RefactoringStatus checkInitialConditions(final IProgressMonitor pm)
    throws CoreException, OperationCanceledException {
        RefactoringStatus status = new RefactoringStatus();
        // The two checks add fatal errors independently. A unit with no file that also lies in a
        // reference project reports both.
        if (getModel().getUnit().getFile() == null) {
            status.addFatalError("Can only modify project files");
        }
        PrologModelManager pmm = PrologModelManager.getPrologModelManager();
        if (pmm.isInReferenceProject(getModel().getUnit()) && !getPerformChangeInReferenceProject()) {
            status.addFatalError("Not allowed to change reference project");
        }
        return status;
    }

    @Override
    public RefactoringStatus checkFinalConditions(final IProgressMonitor pm)
    throws CoreException, OperationCanceledException {
        SubMonitor.convert(pm, 1);
        try {
            final RefactoringStatus status = new RefactoringStatus();
            List<TextEdit> edits = new ArrayList<TextEdit>();

            IRegion region = iRegion;
            final int start = iRegion.getOffset();
            final int end = RegionUtils.exclusiveEnd(region);
            // A negative end becomes a fatal error. That skips the DeleteEdit below and leaves
            // iEdits null.
            if (end < 0) {
                // overflow that should not happen
                assert Utils.unexpected();
                status.addFatalError("Cannot determine region");
            }

            if (!status.hasFatalError()) {
                // The length is the exclusive end minus the offset. For example, offset 10 with
                // exclusive end 25 deletes 15 characters starting at offset 10.
                edits.add(new DeleteEdit(start, end - start));
            }

            if (status.hasFatalError()) {
                iEdits = null;
            }
            else {
                iEdits = edits;
            }

            return status;
        }
        finally {
            // done is called in finally, so the caller's monitor is completed even when an
            // exception escapes.
            if (pm != null) {
                pm.done();
            }
        }
    }

    @Override
    public Change createChange(final IProgressMonitor pm) throws CoreException,
    OperationCanceledException {
        // The same name labels both the outer composite and the file change. markAsSynthetic flags
        // the composite as a synthetic node in the change tree.
        final String changeName = getName();
        final CompositeChange compositeChange = new CompositeChange(changeName);
        compositeChange.markAsSynthetic();

        final TextFileChange change = new TextFileChange(changeName,
                getModel().getUnit().getFile());
        // A MultiTextEdit root is set first because addEdit attaches each edit as a child of the
        // change's root edit.
        change.setEdit(new MultiTextEdit());

        final List<TextEdit> edits = iEdits;
        assert Utils.invariant(edits != null) :
            "checkFinalConditions() should have been called successfully before calling createChange()";
        // With assertions off and no successful final check, the change is still created, but its
        // MultiTextEdit is empty.
        if (edits != null) {
            for (final TextEdit edit : edits) {
                change.addEdit(edit);
            }
        }
        compositeChange.add(change);



        return compositeChange;
    }

    public PrologLoadUnitModel getModel() {
        return iModel;
    }

    public IDocument getDocument() {
        return iDocument;
    }

}
