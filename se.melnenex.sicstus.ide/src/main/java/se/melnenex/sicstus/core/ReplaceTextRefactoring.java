/*
 * Replaces one region of a document with new text as a refactoring. The text currently in the
 * region is read once, at construction. checkInitialConditions rejects units without a workspace
 * file, and units in a reference project unless changes there are allowed. addEdits then passes
 * the region, the old text and the new text to RefactoringCommandUtil.addReplaceEdit to build the
 * edit.
 */
package se.melnenex.sicstus.core;

import java.util.List;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IRegion;
import org.eclipse.ltk.core.refactoring.RefactoringStatus;
import org.eclipse.text.edits.TextEdit;

import se.melnenex.sicstus.core.model.PrologLoadUnitModel;
import se.melnenex.sicstus.editor.PrologEditor;
import se.melnenex.sicstus.editor.RefactoringCommandUtil;
import se.melnenex.sicstus.ide.plugin.PluginLog;
import se.melnenex.sicstus.utils.Utils;

/**
 * Replaces the text of a region in a document with new text.
 */
public class ReplaceTextRefactoring extends TextEditRefactoring
{
    private final IRegion iRegion;
    private final String iText;
    private final String iOldText;

    public ReplaceTextRefactoring(String name,
                                  IRegion region,
                                  String newText,
                                  PrologLoadUnitModel model,
                                  PrologEditor editor,
                                  IDocument document)
    {
        // The editor argument is not used; this delegates to the constructor that takes no editor.
        this(name,region, newText, model, document);
    }
    public ReplaceTextRefactoring(String name,
                                  IRegion region,
                                  String newText,
                                  PrologLoadUnitModel model,
                                  IDocument document)
    {
        super(name, model, document);
        assert Utils.invariant(region != null);
        this.iRegion = region;
        assert Utils.invariant(newText != null);
        this.iText = newText;
        // The old text is captured now, so later document changes before addEdits do not alter it.
        // A region that lies outside the document is logged and leaves the old text null.
        String oldText;
        try
        {
            oldText = document.get(region.getOffset(), region.getLength());
        } catch (BadLocationException e)
        {
            PluginLog.logError(e);
            oldText = null;
        }
        this.iOldText = oldText;
    }


    @Override
    public RefactoringStatus checkInitialConditions(IProgressMonitor pm)
    throws CoreException,
    OperationCanceledException
    {
        RefactoringStatus status = new RefactoringStatus();
        // The two checks run independently, so both fatal errors can be reported together.
        if (getModel().getUnit().getFile() == null) {
            status.addFatalError("Can only modify project files");
        }

        if ( PrologModelManager.getPrologModelManager().isInReferenceProject(getModel().getUnit()) &&
                ! getPerformChangeInReferenceProject()) {
            status.addFatalError("Not allowed to change reference project");
        }

        return status;
    }

    public String getText()
    {
        return this.iText;
    }

    @Override
    protected RefactoringStatus addEdits(List<TextEdit> editList,
                                         IProgressMonitor pm)
    {
        // One unit of work covers the whole replace step; pm.done in the finally block runs even
        // if addReplaceEdit throws.
        SubMonitor sm = SubMonitor.convert(pm, 1);

        try {
            RefactoringStatus status = new RefactoringStatus();

            IRegion reg = iRegion;
            String text = iText;

            // The fresh status made above is passed in, and the status returned replaces it.
            status = RefactoringCommandUtil.addReplaceEdit(reg, iOldText, text, editList, status, sm);

            return status;
        } finally {
            if (pm != null)
                pm.done();
        }
    }


}
