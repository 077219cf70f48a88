/*
 * Eclipse LTK refactoring that applies a list of text edits to the file of one Prolog load unit.
 * The edits are either given at construction or computed lazily in checkFinalConditions through
 * addEdits, which subclasses override. createChange then places them in one TextFileChange inside
 * a synthetic CompositeChange, so checkFinalConditions must succeed before createChange is called.
 */
package se.melnenex.sicstus.core;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.jface.text.IDocument;
import org.eclipse.ltk.core.refactoring.Change;
import org.eclipse.ltk.core.refactoring.CompositeChange;
import org.eclipse.ltk.core.refactoring.RefactoringStatus;
import org.eclipse.ltk.core.refactoring.TextFileChange;
import org.eclipse.text.edits.MultiTextEdit;
import org.eclipse.text.edits.TextEdit;

import se.melnenex.sicstus.core.model.PrologLoadUnitModel;
import se.melnenex.sicstus.editor.PrologRefactoring;
import se.melnenex.sicstus.utils.Utils;

public class TextEditRefactoring extends PrologRefactoring {
    
    protected final String iName;

    private final PrologLoadUnitModel iModel;

    protected final IDocument iDocument;
    /**
     * If iEdits == null, then this refactoring has not yet been
     * initialized.
     **/
    protected List<TextEdit> iEdits;

    public TextEditRefactoring(List<TextEdit> edits,
                               String name,
                               PrologLoadUnitModel model,
                               IDocument document) {
        assert Utils.invariant(name != null);
        iName = name;
        assert Utils.invariant(model != null);
        iModel = model;
        assert Utils.invariant(document != null);
        iDocument = document;
        if (edits != null) {
            // Copies the edits into a fixed-size list, so later changes to the caller's list do
            // not reach this refactoring.
            iEdits = Arrays.asList(edits.toArray(new TextEdit[]{}));
        } else {
            iEdits = null;
        }
    }

    /**
     * For subclasses that compute their edits in addEdits; the edit list starts null, meaning
     * uninitialized.
     */
    protected TextEditRefactoring(String name,
                               PrologLoadUnitModel model,
                               IDocument document) {
        this(null, name, model, document);
    }
    
    @Override
    public String getName() {
        return iName;
    }

    @Override
	public RefactoringStatus
	checkFinalConditions(IProgressMonitor pm)
			throws CoreException, OperationCanceledException {
        // One unit of work, handed to addEdits only when the edits still have to be computed.
        SubMonitor sm = SubMonitor.convert(pm, 1);
        try {
            RefactoringStatus status;
            if (iEdits != null) {
                status = new RefactoringStatus();
            } else {
                List<TextEdit> edits = new ArrayList<>();
                status =
                    addEdits(edits, sm.newChild(1));
                // Edits are kept only when there is no fatal error, so a failed run leaves iEdits
                // null and the next call computes them again.
                if (!status.hasFatalError()) {
                    iEdits = edits;
                }
            }
            return status;
        } finally {
            if (pm != null) {
                pm.done();
            }
        }
	}
    /**
     * Subclasses that pass no edits must override this to append their edits and report problems;
     * this default asserts and returns a fatal status, which keeps iEdits null.
     */
    protected RefactoringStatus
        addEdits(List<TextEdit> edits, IProgressMonitor pm)
    {
        assert Utils.invariant(false);
        return RefactoringStatus.createFatalErrorStatus("Internal error");
    }

    /**
     * Adds every stored edit under a MultiTextEdit root on the unit's file, with both the
     * composite and the file change named by getChangeName.
     */
    @Override
	public Change createChange(IProgressMonitor pm)
			throws CoreException, OperationCanceledException {
        String changeName = getChangeName();
        CompositeChange compositeChange = new CompositeChange(changeName);
        compositeChange.markAsSynthetic();
        TextFileChange change = new TextFileChange(changeName, getUnit().getFile());
        change.setEdit(new MultiTextEdit());
        List<TextEdit> edits = iEdits;
        assert Utils.invariant(edits != null) :
            "checkFinalConditions() should have been called successfully before calling createChange()";
        // With assertions off, a missing edit list gives a change with an empty MultiTextEdit
        // instead of failing.
        if (edits != null) {
            for (TextEdit edit : edits) {
                change.addEdit(edit);
            }
        }
        compositeChange.add(change);
        return compositeChange;
	}

    /**
     * Subclasses may override this to name the change differently from the refactoring.
     */
    protected String getChangeName() {
        return getName();
    }

    public PrologLoadUnitModel getModel() {
        return iModel;
    }
    
    public IPrologLoadUnitHandle getUnit() {
        return getModel().getUnit();
    }

    public IDocument getDocument() {
        return iDocument;
    }
}
