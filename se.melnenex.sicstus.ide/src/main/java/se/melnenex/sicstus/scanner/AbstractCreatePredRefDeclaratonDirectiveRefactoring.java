/*
 * Base for directive-creating refactorings tied to one predicate reference, adding an optional
 * insertion offset hint. The hint is either given by the caller or derived from a model element,
 * either the predicate's first clause offset or else the element's own offset. getPredModule
 * decides whether the generated directive needs an explicit module qualifier.
 */
package se.melnenex.sicstus.scanner;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.ltk.core.refactoring.Change;
import org.eclipse.ltk.core.refactoring.RefactoringStatus;

import se.melnenex.sicstus.core.model.PrologLoadUnitModel;
import se.melnenex.sicstus.core.model.PrologModelTextElement;
import se.melnenex.sicstus.editor.PrologEditor;
import se.melnenex.sicstus.editor.RefactoringCommandUtil;
import se.melnenex.sicstus.utils.Utils;

public abstract class AbstractCreatePredRefDeclaratonDirectiveRefactoring extends AbstractCreateDirectiveRefactoring {
  /**
   * -1 means no hint. It is returned as the fallback offset when the model finds no safe line.
   */
  private final int iInsertOffsetHint;
  private final IQualifiedFunctorReference iPredRef;

  protected AbstractCreatePredRefDeclaratonDirectiveRefactoring(IQualifiedFunctorReference predRef,
                                                                PrologLoadUnitModel model,
                                                                PrologEditor editor,
                                                                int insertionPointHint)
  {
    super(model, editor);
    assert predRef != null;
    assert predRef.getArity() >= 0;
    assert predRef.getName() != null;
    iPredRef = predRef;
    // Values below -1 are rejected only when assertions are enabled.
    assert Utils.invariant(insertionPointHint >= -1);
    iInsertOffsetHint = insertionPointHint;
  }

  @Override
  public RefactoringStatus checkInitialConditions(IProgressMonitor pm)
    throws CoreException, OperationCanceledException
  {
    RefactoringStatus status = super.checkInitialConditions(pm);
    // Repeats the constructor's assertions as fatal statuses, since assertions may be disabled at
    // run time.
    if (getPredRef().getArity()<0) {
      status.merge(RefactoringStatus.createFatalErrorStatus("Internal error"));
    }
    if (getPredRef().getName()==null) {
      status.merge(RefactoringStatus.createFatalErrorStatus("Internal error"));
    }
    return status;
  }

  /**
   * Returns the reference's module only when it differs from the module in force at the end of the
   * file. Example: a reference qualified with the unit's own module, or unqualified, yields null,
   * so no qualifier is written.
   */
  protected IName getPredModule() {
    IName modelModule = getModel().getModuleContextAt(Integer.MAX_VALUE);
    IName refModule   = getPredRef().getModule();
    IName predModule;
    if (refModule!=null && !refModule.equals(modelModule)) {
      predModule = refModule;
      assert Utils.invariant(predModule != null);
    } else {
      predModule = null;
    }
    return predModule;
  }

  /**
   * Without a hint, the insert position rests on the comment block and existing directives alone.
   */
  protected AbstractCreatePredRefDeclaratonDirectiveRefactoring(IQualifiedFunctorReference predRef,
                                                                PrologLoadUnitModel model,
                                                                PrologEditor editor)
  {
    this(predRef, model, editor, -1);
  }

  protected AbstractCreatePredRefDeclaratonDirectiveRefactoring(IQualifiedFunctorReference predRef,
                                                                PrologModelTextElement modelElement,
                                                                PrologLoadUnitModel model,
                                                                PrologEditor editor,
                                                                int insertionPointHint)
  {
    this(predRef, model, editor, insertionPointHint);
  }

  /**
   * The hint is computed by a static method because instance methods cannot be called in the
   * explicit constructor invocation.
   */
  protected AbstractCreatePredRefDeclaratonDirectiveRefactoring(IQualifiedFunctorReference predRef,
                                                                PrologModelTextElement modelElement,
                                                                PrologLoadUnitModel model,
                                                                PrologEditor editor)
  {
    this(predRef, modelElement, model, editor,
         getPredicateDeclarationInsertionPointHint(model, modelElement));
  }

  protected static int getPredicateDeclarationInsertionPointHint(PrologLoadUnitModel model,
                                                               PrologModelTextElement modelElement) {
    int insertOffsetHint;
    {
      int firstClauseOffset =
        RefactoringCommandUtil.getFirstClauseOffset(model, modelElement);
      // A negative clause offset means no first clause was found, so the model element's own
      // offset is used.
      if (firstClauseOffset >= 0) {
        insertOffsetHint = firstClauseOffset;
      } else {
        insertOffsetHint = modelElement.getOffset();
      }
    }
    return insertOffsetHint;
  }

  @Override
  public Change createChange(IProgressMonitor pm) throws CoreException,
                                                 OperationCanceledException
  {
    return super.createChange(pm);
  }

  @Override
  public int getInsertOffsetHint() {
    return iInsertOffsetHint;
  }

  public IQualifiedFunctorReference getPredRef() {
    return iPredRef;
  }

}
