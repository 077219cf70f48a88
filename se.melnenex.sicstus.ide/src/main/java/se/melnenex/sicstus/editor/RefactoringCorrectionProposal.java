/*
 * Completion proposal that, when applied, runs a Prolog refactoring and shows either fixed text or
 * the refactoring's own description as extra info; its priority is fixed at construction.
 */
package se.melnenex.sicstus.editor;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.jface.text.IDocument;
import org.eclipse.ltk.core.refactoring.RefactoringStatus;

import se.melnenex.sicstus.ide.plugin.PluginLog;
import se.melnenex.sicstus.utils.Utils;

public class RefactoringCorrectionProposal<T extends PrologRefactoring>
extends AbstractPrologCompletionProposal
{

  private T iRefactoring;
  private final int iPriority;

  /**
   * Precomputed extra info; when set it is returned as is and the refactoring is not asked.
   */
  private final Object iAdditionalProposalInfo;
  public RefactoringCorrectionProposal(String name, T refactoring, int priority,
      String additionalProposalInfo)
  {
    super(name);
    assert refactoring != null;
    iRefactoring = refactoring;
    iPriority = priority;
    iAdditionalProposalInfo = additionalProposalInfo;
  }
  public RefactoringCorrectionProposal(String name, T refactoring, int priority)
  {
    this(name, refactoring, priority, null);
  }
  /**
   * Default priority 100 and no precomputed info.
   */
  public RefactoringCorrectionProposal(String name, T refactoring)
  {
    this(name, refactoring, 100);
  }

  /**
   * The document argument is not used; the refactoring makes its own changes, and a CoreException
   * is logged rather than thrown.
   */
  @Override
  public void apply(IDocument document)
  {
    try
      {
        RefactoringStatus s = RefactoringCommandUtil.doRefactor(getRefactoring(),
            new NullProgressMonitor());
        assert Utils.happens(s == null || !s.hasFatalError());
      }
    catch (CoreException e)
      {
        PluginLog.logError(e);
      }
  }

  /**
   * An empty description yields null, a non-empty one is wrapped in pre tags, and a CoreException
   * is turned into an HTML error text instead of being thrown.
   */
  @Override
  public Object getAdditionalProposalInfo(IProgressMonitor monitor)
  {
    SubMonitor sm = SubMonitor.convert(monitor, 1);
    Object additionalProposalInfo;
    if ((additionalProposalInfo = iAdditionalProposalInfo) != null)
      return additionalProposalInfo;
    StringBuilder buf = new StringBuilder();
    try
      {
        PrologRefactoring refactoring = getRefactoring();
        if (refactoring == null)
          return null;
        String info = refactoring.getAdditionalProposalInfo(sm.split(1));
        if (info.length() == 0)
          return null;
        buf.append("<pre>").append(info).append("</pre>");
      }
    catch (CoreException e)
      {
        buf.append("Unexpected error when accessing this proposal:<p><pre>");
        buf.append(e.getLocalizedMessage());
        buf.append("</pre></p>");
      }
    return buf.toString();
  }

  /**
   * Reads the field under the lock; if it is null a computed value is stored only when the field
   * is still null, so with concurrent callers the first stored value is the one returned.
   */
  public T getRefactoring() throws CoreException
  {
    T refactoring;
    synchronized (this)
    {
      refactoring = iRefactoring;
    }
    if (refactoring != null)
      return refactoring;
    refactoring = computeRefactoring();
    PrologRefactoring refactoringResult;
    synchronized (this)
    {
      if (iRefactoring == null)
        {
          iRefactoring = refactoring;
        }
      refactoringResult = iRefactoring;
    }
    @SuppressWarnings("unchecked")
    T refactoring2 = (T)refactoringResult;
    return refactoring2;
  }

  @SuppressWarnings("static-method")
  private T computeRefactoring()
  {
    assert Utils.unexpected();
    return null;
  }

  @Override
  public int getPriority()
  {
    return iPriority;
  }

}
