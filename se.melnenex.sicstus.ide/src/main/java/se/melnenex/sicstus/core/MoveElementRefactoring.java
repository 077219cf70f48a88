/*
 * Moves the text of one Prolog model element to another offset in the same document, with the
 * destination supplied by a subclass through getInsertPosition. checkFinalConditions computes
 * every text edit against the unmodified document and stores the list in iEdits, and createChange
 * then wraps that list in a single file change. So checkFinalConditions has to succeed before
 * createChange is called. The edits insert a line delimiter, the element text and another
 * delimiter at the destination. They then delete the element's region, the blank lines directly
 * above it (bounded by the destination line) and, below it, all blank lines up to end of file or
 * all but two of them.
 */
package se.melnenex.sicstus.core;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IRegion;
import org.eclipse.jface.text.Region;
import org.eclipse.ltk.core.refactoring.Change;
import org.eclipse.ltk.core.refactoring.CompositeChange;
import org.eclipse.ltk.core.refactoring.RefactoringStatus;
import org.eclipse.ltk.core.refactoring.TextFileChange;
import org.eclipse.text.edits.DeleteEdit;
import org.eclipse.text.edits.InsertEdit;
import org.eclipse.text.edits.MultiTextEdit;
import org.eclipse.text.edits.TextEdit;

import se.melnenex.sicstus.core.model.PrologLoadUnitModel;
import se.melnenex.sicstus.core.model.PrologModelTextElement;
import se.melnenex.sicstus.editor.PrologEditor;
import se.melnenex.sicstus.editor.PrologRefactoring;
import se.melnenex.sicstus.editor.RegionInfo;
import se.melnenex.sicstus.editor.SelectElementHandler;
import se.melnenex.sicstus.ide.plugin.PluginLog;
import se.melnenex.sicstus.ui.utils.RegionUtils;
import se.melnenex.sicstus.utils.Utils;

/**
 * A refactoring for Prolog Elements (i.e., files or predicates).
 * 
 */
abstract class MoveElementRefactoring extends PrologRefactoring {

    private final PrologLoadUnitModel iModel;
    private final IDocument iDocument;
    private final PrologModelTextElement iElement;
    /**
     * Holds the edits computed by checkFinalConditions for createChange to use. It stays null
     * until that method runs and is set back to null whenever it reports a fatal error.
     */
    private List<TextEdit> iEdits = null;
    private final String iName;
    
    /**
     * SPACE and TAB are the only characters isBlankLine accepts. Any other character, including
     * other whitespace such as a form feed, makes a line non-blank.
     */
    private final static char SPACE = ' ';
    private final static char TAB = '\t';

    /**
     * Create a new refactoring which will move a given model
     * element in a given model to a new location, determined
     * by {@link #getInsertPosition()}.
     * Ensures that preceding and trailing newlines make sense
     * (i.e., no more than two newlines).
     * 
     * @param name
     * @param pme
     * @param model
     * @param document
     */
    public MoveElementRefactoring(String name, PrologModelTextElement pme, PrologLoadUnitModel model, PrologEditor editor, IDocument document) {
        assert Utils.invariant(name != null);
        iName = name;
        assert Utils.invariant(pme != null);
        iElement = pme;
        assert Utils.invariant(model != null);
        iModel = model;
        assert Utils.invariant(document != null);
        iDocument = document;
        // Element and model must belong to the same unit, because offsets taken from the element's
        // region are applied to this document and to the unit's file.
        assert Utils.invariant(model.getUnit().equals(pme.getModel().getUnit()));
    }

    /* (non-Javadoc)
     * @see org.eclipse.ltk.core.refactoring.Refactoring#getName()
     */
    @Override
    public String getName() {
        return iName;
    }

    /**
     * Each check adds its own fatal error, so both can be reported at once. A unit without a file
     * is rejected because createChange builds a TextFileChange on that file.
     */
    @Override
    public RefactoringStatus checkInitialConditions(IProgressMonitor pm)
            throws CoreException, OperationCanceledException {
        RefactoringStatus status = new RefactoringStatus();
        if (getModel().getUnit().getFile() == null) {
            status.addFatalError("Can only modify project files");
        }
        if (PrologModelManager.getPrologModelManager().isInReferenceProject(getModel().getUnit()) && !getPerformChangeInReferenceProject()) {
            status.addFatalError("Not allowed to change reference project");
        }
        return status;
    }

    /**
     * Builds the insert and delete edits and records them in iEdits only when no fatal error was
     * added. Most failures are reported in the returned status rather than thrown.
     */
    @Override
    public RefactoringStatus checkFinalConditions(IProgressMonitor pm)
            throws CoreException, OperationCanceledException {
        RefactoringStatus status = new RefactoringStatus();
        
        List<TextEdit> edits = new ArrayList<TextEdit>();
        // A negative position adds a fatal error but does not return at once. The remaining steps
        // still run, and the fatal error later makes the method store null instead of the edits.
        int insertPosition = getInsertPosition();
        if (insertPosition < 0) {
            // an exception: no idea where to put the clause
            assert Utils.unexpected();
            status.addFatalError("Cannot determine destination position for the element");
        }
        
        // get the clause region w/o whitespace
        RegionInfo elementInfo = null;
        // The region from SelectElementHandler is preferred. If that lookup throws (the exception
        // is only logged) or yields no region, the element's own region is used instead.
        IRegion clauseRegion = getElement().getRegion();
        try {
            elementInfo = SelectElementHandler.getRegionInfo(getDocument(), getModel(), clauseRegion);
        } catch (BadLocationException e) {
            PluginLog.logError(e);
        } catch (CoreException e) {
            PluginLog.logError(e);
        }
        IRegion elementFullRegion = elementInfo != null ? elementInfo.getClauseAndHeadingRegionOrNull() : null;
        IRegion region = elementFullRegion != null ?
        		elementFullRegion : 
        		getElement().getRegion();
        assert Utils.expect(elementFullRegion != null);

        if (RegionUtils.isValid(region)) {
            
            // compute region preceding source range containing only blanks
            IRegion precedingBlankLinesRegion = null;
            IRegion trailingBlankLinesRegion = null;
            try {
                int firstSourceLineNo = getDocument().getLineOfOffset(region.getOffset());
                IRegion sourceLineInfo = getDocument().getLineInformation(firstSourceLineNo);
                // Preceding blank lines are looked at only when the element starts at the
                // beginning of its line. Otherwise no preceding region is computed.
                if (sourceLineInfo.getOffset() == region.getOffset()) {
                    int destinationLineNo = getDocument().getLineOfOffset(insertPosition);
                    int blankLines = 0;
                    for (int lineNo = firstSourceLineNo - 1; lineNo > destinationLineNo ; lineNo--) {
                        if (isBlankLine(getDocument(), lineNo)) {
                            blankLines++;
                        } else {
                            // stop
                            assert Utils.happens();
                            break;
                        }
                    }
                    if (blankLines > 0) {
                        // The region runs from the start of the first blank line to the start of
                        // the element's line, so it takes those lines' delimiters with it. All
                        // such lines are removed; none are kept as separation.
                        int firstBlankLineOffset = getDocument().getLineOffset(firstSourceLineNo - blankLines);
                        precedingBlankLinesRegion = new Region(firstBlankLineOffset,  
                                sourceLineInfo.getOffset() - firstBlankLineOffset);
                    }
                }
            } catch (BadLocationException e) {
                PluginLog.logError(e);
                // essential to figure this out
                status.addFatalError("Could not determine preceding blank lines");
                // early bailout
                return status;
            }

            // compute the region following the source range containing only blanks
            try {
                int lastSourceLineNo = getDocument().getLineOfOffset(RegionUtils.inclusiveEnd(region));
                IRegion sourceLineInfo = getDocument().getLineInformation(lastSourceLineNo);
                // Line information excludes the delimiter, so this holds only when the element
                // ends exactly at the end of its line's content. Only then are following blank
                // lines counted.
                if (RegionUtils.inclusiveEnd(sourceLineInfo) == RegionUtils.inclusiveEnd(region)) {
                    int numberOfLines = getDocument().getNumberOfLines();
                    int blankLines = 0;
                    for (int lineNo = lastSourceLineNo + 1; lineNo < numberOfLines; lineNo++) {
                        if (isBlankLine(getDocument(), lineNo)) {
                            blankLines++;
                        } else {
                            // stop
                            assert Utils.happens();
                            break;
                        }
                    }
                    if (blankLines > 0) {
                        int firstBlankLineNo = lastSourceLineNo + 1;
                        int linesToRemove;
                        // For example, with the element ending on line 5, lines 6 to 9 blank and
                        // line 10 not blank in an eleven-line document, 5 + 4 + 1 is not 11, so two
                        // lines are removed and two remain as separation.
                        if (lastSourceLineNo + blankLines + 1 == numberOfLines) {
                            // only blank lines before EOF: remove all
                            linesToRemove = blankLines;
                        } else {
                            // leave two newlines behind
                            linesToRemove = Math.max(0, blankLines - 2);
                        }
                        // When one or two blank lines are followed by more text, nothing is
                        // deleted here. The element's own line delimiter is then kept, so its line
                        // remains as an empty line.
                        if (linesToRemove > 0) {
                            int firstBlankLineOffset = RegionUtils.exclusiveEnd(region);
                            // When the removed lines reach the last line, no following line exists
                            // to take an offset from, so the document length is used.
                            int keptLineOffset = (firstBlankLineNo + linesToRemove == numberOfLines) ?
                                    getDocument().getLength() :
                                    getDocument().getLineOffset(firstBlankLineNo + linesToRemove);
                            trailingBlankLinesRegion = new Region(firstBlankLineOffset,
                                    keptLineOffset - firstBlankLineOffset);
                        }
                    }
                }
            } catch (BadLocationException e) {
                PluginLog.logError(e);
                // essential to figure this out
                status.addFatalError("Could not determine trailing blank lines");
                // early bailout
                return status;
            }

            // extract the text to move
            String sourceText;
            try {
                // The text is read before any edit exists. It is also passed to lineDelimiters,
                // which uses it when choosing the delimiter.
                sourceText = getDocument().get(region.getOffset(), region.getLength());
            } catch (BadLocationException e) {
                PluginLog.logError(e);
                status.addFatalError("Could not extract text to move");
                // early bailout
                return status;
            }
            
            // one newline before and one after the inserted text
            final int insertPrecedingNewlines = 1;
            final int insertTrailingNewLines = 1;
            if (insertPrecedingNewlines > 0) {
                // All three inserts share one offset, and the order in which they are added gives
                // delimiter, element text, delimiter at the destination.
                edits.add(new InsertEdit(insertPosition,
                        lineDelimiters(insertPrecedingNewlines, getModel(), getDocument(), sourceText)));
            }
            edits.add(new InsertEdit(insertPosition,
                    sourceText));
            if (insertTrailingNewLines > 0) {
                edits.add(new InsertEdit(insertPosition,
                        lineDelimiters(insertTrailingNewLines, getModel(), getDocument(), sourceText)));
            }

            // deletions
            if (precedingBlankLinesRegion != null  && precedingBlankLinesRegion.getLength() > 0) {
                // Deletions use offsets in the original document, like the inserts. The whole list
                // is applied together as one MultiTextEdit in createChange.
                edits.add(new DeleteEdit(precedingBlankLinesRegion.getOffset(),
                        precedingBlankLinesRegion.getLength()));
            }
            if (region != null && region.getLength() > 0) {
                edits.add(new DeleteEdit(region.getOffset(),
                        region.getLength()));
            }
            // trailing blank lines
            if (trailingBlankLinesRegion != null && trailingBlankLinesRegion.getLength() > 0) {
                edits.add(new DeleteEdit(trailingBlankLinesRegion.getOffset(), trailingBlankLinesRegion.getLength()));
            }
        } else {
            assert Utils.unexpected();
            status.addFatalError("Cannot determine textual bounds of the element");
        }
        
        // Dropping the edits on a fatal error is what lets createChange's assertion detect a call
        // made after a failed check.
        if (status.hasFatalError()) {
            iEdits = null;
        } else {
            iEdits = edits;
        }
        return status;
    }

    /**
     * Concatenates n copies of the delimiter that PrologCore picks from the model, document and
     * text. For example, n of 1 gives one delimiter and n of 0 an empty string.
     */
    private String lineDelimiters(int n, PrologLoadUnitModel model, IDocument document, String source) {
        String lineDelimiter = PrologCore.getDefaultLineDelimiter(model, document, source);
        StringBuilder sb = new StringBuilder(n * lineDelimiter.length());
        for (int i = 0; i < n; i++) {
            sb.append(lineDelimiter);
        }
        String lineDelimiters = sb.toString();
        return lineDelimiters;
    }

    /**
     * @param lineNo zero-based line no in document
     * @return true iff line contains only blanks
     */
    private boolean isBlankLine(IDocument document, int lineNo)
            throws BadLocationException {
        // Checks only the line's content, because line information excludes the delimiter. A line
        // of zero length therefore counts as blank.
        IRegion lineInfo = document.getLineInformation(lineNo);
        for (int i = lineInfo.getOffset(), n = RegionUtils.exclusiveEnd(lineInfo); i < n; i++) {
            char c = document.getChar(i);
            if (!(c == SPACE || c == TAB)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Should return the position where we want to insert our element.
     * Negative numbers mean unknown
     * 
     * @return position to insert at, or negative if cannot insert
     */
    protected abstract int getInsertPosition();

    /**
     * Puts a TextFileChange on the unit's file, whose root is a MultiTextEdit holding the stored
     * edits, inside a synthetic CompositeChange named after the refactoring. If iEdits is null and
     * assertions are off, the change carries no edits.
     */
    @Override
    public Change createChange(IProgressMonitor pm) throws CoreException,
            OperationCanceledException {
        String changeName = getName();
        CompositeChange compositeChange = new CompositeChange(changeName);
        compositeChange.markAsSynthetic();
        TextFileChange change = new TextFileChange(changeName, getModel().getUnit().getFile());
        change.setEdit(new MultiTextEdit());
        List<TextEdit> edits = iEdits;
        assert Utils.invariant(edits != null) : 
            "checkFinalConditions() should have been called successfully before calling createChange()";
        if (edits != null) {
            for (TextEdit edit : edits) {
                change.addEdit(edit);
            }
        }
        compositeChange.add(change);
        return compositeChange;
    }

    /**
     * @return the model
     */
    public PrologLoadUnitModel getModel() {
        return iModel;
    }

    /**
     * @return the document
     */
    public IDocument getDocument() {
        return iDocument;
    }

    /**
     * @return the element
     */
    public PrologModelTextElement getElement() {
        return iElement;
    }
    

}
