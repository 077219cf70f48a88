/*
 * Inserts one generated directive into a Prolog load unit's file as a single text insertion
 * wrapped in a synthetic composite change. Subclasses supply the directive term, its directive
 * group and an offset hint. createChange asks getInsertionOffset for a position, then
 * getInsertionText portrays the term with the syntax in force at that position. The position is at
 * or after both the file's leading comment block and the related existing directives.
 * getInsertionOffset is recomputed on each call, both for the insert position and for the portray
 * syntax.
 */
package se.melnenex.sicstus.scanner;

import org.eclipse.core.runtime.Assert;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IRegion;
import org.eclipse.ltk.core.refactoring.Change;
import org.eclipse.ltk.core.refactoring.CompositeChange;
import org.eclipse.ltk.core.refactoring.RefactoringStatus;
import org.eclipse.ltk.core.refactoring.TextFileChange;
import org.eclipse.text.edits.InsertEdit;
import org.eclipse.text.edits.MultiTextEdit;
import org.eclipse.text.edits.TextEdit;

import se.melnenex.sicstus.core.CallableTerm;
import se.melnenex.sicstus.core.ITerm;
import se.melnenex.sicstus.core.NumberTerm;
import se.melnenex.sicstus.core.PrologModelManager;
import se.melnenex.sicstus.core.model.MetaInfo;
import se.melnenex.sicstus.core.model.PrologLoadUnitModel;
import se.melnenex.sicstus.core.model.PrologModelElement;
import se.melnenex.sicstus.editor.PortrayedTermUtils;
import se.melnenex.sicstus.editor.PrologEditor;
import se.melnenex.sicstus.editor.PrologModelModificationRefactoring;
import se.melnenex.sicstus.editor.RefactoringCommandUtil;
import se.melnenex.sicstus.ide.plugin.PluginLog;
import se.melnenex.sicstus.ui.utils.RegionUtils;
import se.melnenex.sicstus.utils.Utils;

public abstract class AbstractCreateDirectiveRefactoring extends PrologModelModificationRefactoring {

  public AbstractCreateDirectiveRefactoring(PrologLoadUnitModel model,
                                            PrologEditor editor)
  {
    super(model, editor);
  }

  protected Operators getOperators() {
    return new Operators(1);
  }

  @Override
  public RefactoringStatus checkInitialConditions(IProgressMonitor pm)
    throws CoreException, OperationCanceledException
  {
    RefactoringStatus status = new RefactoringStatus();

    // Later checks dereference the unit, so a missing unit is treated as an internal error rather
    // than a user-facing status.
    Assert.isNotNull(getModel().getUnit(), "Internal error");

    // Without a workspace file there is nothing for TextFileChange to edit.
    if (getModel().getUnit().getFile()==null) {
      status.merge(RefactoringStatus.createFatalErrorStatus("Can only modify project files"));
    }
    if (PrologModelManager.getPrologModelManager().isInReferenceProject(getModel().getUnit())
        && !getPerformChangeInReferenceProject()) {
      status.merge(RefactoringStatus.createFatalErrorStatus("Not allowed to change reference project"));
    }

    return status;
  }

  @Override
  public RefactoringStatus checkFinalConditions(IProgressMonitor pm)
    throws CoreException, OperationCanceledException
  {
    RefactoringStatus status = new RefactoringStatus();

    return status;
  }

  /**
   * Builds a meta-argument spec element: closures give the number of suppressed arguments, other
   * meta arguments give ':' and non-meta or null info gives '?'.
   */
  protected ITerm metaArgIndicator(MetaInfo metaInfo) {
    if (metaInfo != null && metaInfo.isMeta()) {
      if (metaInfo.isClosure()) {
        return NumberTerm.create(metaInfo.getSuppressedArguments());
      } else {
        return CallableTerm.create(Name.COLON);
      }
    } else {
      return CallableTerm.create(Name.QUESTIONMARK);
    }
  }

  @Override
  public Change createChange(IProgressMonitor pm) throws CoreException,
                                                 OperationCanceledException
  {
    // The offset can be negative when no safe line is found and the hint is -1, so it is clamped
    // to the start of the file.
    int declarationInsertOffset = Math.max(0, getInsertionOffset());
    TextEdit declarationEdit =
      new InsertEdit(declarationInsertOffset,
                     getInsertionText(declarationInsertOffset));
    String changeName = getName();
    CompositeChange compositeChange = new CompositeChange(changeName);
    compositeChange.markAsSynthetic();
    TextFileChange change =
      new TextFileChange(changeName, getModel().getUnit().getFile());
    // A MultiTextEdit root lets further edits be added to the same file change.
    change.setEdit(new MultiTextEdit());
    change.addEdit(declarationEdit);
    compositeChange.add(change);
    return compositeChange;
  }

  /**
   * Chooses the insert position as the later of the end of the leading comment block and the
   * directive group's insertion point, then moves to the first safe line at or after it. If no
   * safe line exists, the subclass hint is returned instead.
   */
  protected int getInsertionOffset() throws CoreException {
    int insertOffsetHint = getInsertOffsetHint();
    PrologModelElement[] elements = getModel().getElements();
    boolean incremental = true;
    PrologModelElement[] comments =
      getModel().getToplevelComments(1, false);

    PrologModelElement _firstElement = null;
    // Elements belonging to another model are skipped, so only text from this unit bounds the
    // leading comment block.
    for (PrologModelElement element : elements) {
      if (element.getModel() == getModel()) {
        _firstElement = element;
        break;
      }
    }
    final PrologModelElement firstElement = _firstElement;

    // Find end offset of initial comment block
    int exclusiveEndOfInitialCommentBlock = 0;

    try {
      int firstElementLine = 
        firstElement != null
        ? getModel().getLineOfOffset(firstElement.getOffset()) : Integer.MAX_VALUE;
      int lastLine = -1;
      int commentIndex = 0;
      // A line extends the block only if some comment touches it. The first line with no comment,
      // such as a blank line, ends the scan.
      for (int candidateLine = 0, lineLimit = Math.min(firstElementLine, getModel().getNumberOfLines());
           candidateLine < lineLimit;
           candidateLine++) {
        int ci = firstModelElementOfLine(candidateLine, comments, commentIndex);
        if (ci >= comments.length) {
          break;
        } else {
          PrologModelElement comment = comments[ci];
          int commentEndLine =
            getModel().getLineOfOffset(RegionUtils.inclusiveEnd(comment.getRegion()));
          // A comment reaching the first element's line or beyond is not part of the leading
          // block, so the scan stops there.
          if (lineLimit <= commentEndLine) {
            break;
          }
          lastLine = candidateLine;
          commentIndex = ci;
        }
      }
      if (lastLine >= 0) {
        exclusiveEndOfInitialCommentBlock = RegionUtils.exclusiveEnd(getModel().getLineInformation(lastLine));
      }
    } catch (BadLocationException e) {
      // On a bad location, the block end stays 0 and only the directive insertion point is used.
      PluginLog.logError(e);
    }

    // Find first line after directive(s)
    int directiveInsertionPoint =
      RefactoringCommandUtil.getDirectiveInsertionPoint(getDirectiveGroup(),
                                                        insertOffsetHint,
                                                        getModel());
    int suggestedInsertionPoint =
      Math.max(exclusiveEndOfInitialCommentBlock, directiveInsertionPoint);

    int insertOffset = getModel().getFirstSafeLineOffset(suggestedInsertionPoint);
    if (insertOffset >= 0) {
      return insertOffset;
    } else {
      return insertOffsetHint;
    }
  }


  /**
   * Finds the index in ELEMENTS of the first element within LINE.
   */
  protected int firstModelElementOfLine(int line,
                                     PrologModelElement[] elements,
                                     int startIndex)
    throws BadLocationException, CoreException
  {
    // Returns elements.length when no element of this model overlaps the line. Callers pass the
    // previous result as startIndex so repeated scans do not revisit earlier elements.
    PrologLoadUnitModel model = getModel();

    int numberOfLines = model.getNumberOfLines();

    if (line < 0 || line >= numberOfLines) {
      return elements.length;
    }
    IRegion info = model.getLineInformation(line);
    int lineStartOffset         = info.getOffset();
    int lineEndExclusiveOffset  = RegionUtils.exclusiveEnd(info);

    int previousOffset = -1;

    for (int i = startIndex; i < elements.length; i++) {
      PrologModelElement element = elements[i];

      if (element.getModel() == model) {
        // The elements are expected in increasing offset order, which the early return below
        // relies on.
        assert Utils.invariant(previousOffset < (previousOffset = element.getOffset()));
        if (element.getExclusiveEnd() > lineStartOffset) {
          // The first element ending after the line start begins at or past the line end, so no
          // element lies within this line.
          if (lineEndExclusiveOffset <= element.getOffset()) {
            return elements.length;
          } else {
            return i;
          }
        }
      }
    }

    return elements.length;
  }

  /**
   * A negative insertion offset maps to the end of the file for choosing the portray syntax.
   */
  protected int getSyntaxOffset() throws CoreException {
    int insertionOffset = getInsertionOffset();
    int syntaxOffset =
      insertionOffset < 0 ? Integer.MAX_VALUE : insertionOffset;
    return syntaxOffset;
  }

  protected abstract int getInsertOffsetHint();

  /**
   * Portrays the directive at the chosen offset with room for the full stop, then ensures one line
   * break on each side of the text.
   */
  protected String getInsertionText(int insertOffset) throws CoreException {
    RefactoringCommandUtil.PortrayOptions.PortrayedTerm portrayedTerm = getPortrayedTerm();
    final boolean OUTPUT_FULL_STOP = true;
    ITerm term = portrayedTerm.getTerm();
    PrologLoadUnitModel model = getModel();
    boolean implicitEOL = true; // account for full stop
    String text = PortrayedTermUtils.portrayElement(term,
                                               model.getContentsDocument(),
                                               model,
                                               implicitEOL,
                                               insertOffset,
                                               true,
                                               null);
    return ensureSurroundingLineBreaks(insertOffset, 1, text, 1);
  }

  /**
   * Portrays the subclass's directive term with the syntax in force at the insertion position. The
   * options come from getPortrayOptions, which subclasses may override.
   */
  protected RefactoringCommandUtil.PortrayOptions.PortrayedTerm
    getPortrayedTerm()
      throws CoreException
  {
    ITerm term = getDirectiveTerm();
    boolean implicitEOL = true; // account for full stop
    return
      new RefactoringCommandUtil.PortrayOptions.PortrayedTerm(PortrayedTermUtils.portrayElementToInfo(term,
                                                           getModel(),
                                                           getPortraySyntaxAt(getSyntaxOffset()),
                                                           implicitEOL, 
                                                           new NullProgressMonitor()),
                        getPortrayOptions(term));
  }

  protected RefactoringCommandUtil.PortrayOptions getPortrayOptions(ITerm directiveTerm) {
    return new RefactoringCommandUtil.PortrayOptions();
  }

  protected abstract ITerm getDirectiveTerm();

  protected abstract RefactoringCommandUtil.DirectiveGroup getDirectiveGroup();

}
