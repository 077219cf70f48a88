/*
 * Reports a call to a predicate that the load unit has not imported and offers to add it to an
 * import list. collectProposals walks the model's directives and takes the first use_module import
 * whose module exports a predicate with the same name and arity. When that directive's import term
 * is a literal list, it proposes adding Name/Arity to it. Superclass proposals are appended
 * afterwards.
 */
package se.melnenex.sicstus.core.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.contentassist.ICompletionProposal;

import se.melnenex.sicstus.core.CallableTerm;
import se.melnenex.sicstus.core.ErrorWithFormatArgs;
import se.melnenex.sicstus.core.IError;
import se.melnenex.sicstus.core.NumberTerm;
import se.melnenex.sicstus.editor.AddListElementRefactoring;
import se.melnenex.sicstus.editor.PrologSourceViewerConfiguration;
import se.melnenex.sicstus.editor.RefactoringCorrectionProposal;
import se.melnenex.sicstus.scanner.IQualifiedFunctorReference;
import se.melnenex.sicstus.scanner.Name;
import se.melnenex.sicstus.scanner.PredicateReference;
import se.melnenex.sicstus.scanner.Term;
import se.melnenex.sicstus.utils.Utils;

/** A predicate was not imported. */
public class WarningPredicateNotImported extends ErrorWithFormatArgs
{
  /**
   * Predicate being reported; it is also the format argument passed to the superclass.
   */
  private final IQualifiedFunctorReference iExport;

  public WarningPredicateNotImported(IError parent, IQualifiedFunctorReference export)
  {
    super(parent, export);
    this.iExport = export;
  }

  @Override public boolean
  isQuickFixable()
  {
    return true;
  }

  @Override public ICompletionProposal[]
  collectProposals(PrologSourceViewerConfiguration.PrologAssistContext prologAssistContext)
  {
    IQualifiedFunctorReference export = iExport;
    List<ICompletionProposal> proposals = new ArrayList<ICompletionProposal>();
    // Both are set together when the search succeeds: the directive to edit and the import inside
    // it whose module exports the predicate.
    PrologModelUseModuleDirective uses = null;
    ImportInfo use = null;
    {
      PrologLoadUnitModel model = prologAssistContext.getModel();
      IDocument document = prologAssistContext.getDocument();
      assert Utils.expect(model != null);
      assert Utils.expect(document != null);
      // The asserts only report a missing model or document; this check is what keeps the search
      // from running without them.
      if (model != null && document != null) {
        /* stop at the first use_module directive whose module exports the predicate */
        search:
        for (PrologModelDirective d : model.getDirectives()) {
          if (d instanceof PrologModelUseModuleDirective) {
            PrologModelUseModuleDirective useModuleDirective = (PrologModelUseModuleDirective)d;
            for (ImportInfo importInfo : useModuleDirective.getImportInfos()) {
              if (importInfo == null) {
                continue;
              } else {
                for (IQualifiedFunctorReference e : importInfo.getModuleInfo().getExports()) {
                  // Matches by name and arity only, so the first matching export in directive
                  // order wins.
                  if (export.getName().equals(e.getName())
                      && export.getArity() == e.getArity())
                    {
                      use = importInfo;
                      uses = useModuleDirective;
                      break search;
                    }
                }
              }
            }
          }
        }
        if (use != null) {
          PredicateReference[] importedRefs = use.getIndicatorRefs();
          // With no indicator references on the import, no proposal is made.
          if (importedRefs != null) {
            Term importsTerm = uses.getImportsTerm();
            // '.'/2 is a non-empty list cell and [] the empty list, so the fix is offered only
            // when the imports are written as an explicit list, e.g. [append/3] or [].
            if (Term.isCallable(importsTerm, Name.FULL_STOP, 2)
                || Term.isAtom(importsTerm, Name.EMPTY_LIST))
              {
                String name = ("Add import of " + export);
                int priority = 200;
                String additionalProposalInfo = null;
                PrologLoadUnitModel exporter = use.getModel();
                // Hover text comes from the exporting load unit's description of the predicate and
                // stays null when that model is unavailable.
                if (exporter != null)
                  additionalProposalInfo = exporter.getDescription(export, new NullProgressMonitor());
                proposals.add
                  (
                   new RefactoringCorrectionProposal
                   (
                    name,
                    new AddListElementRefactoring
                    (
                     name,
                     uses,
                     importsTerm,
                     CallableTerm.create(Name.SLASH,
                                         CallableTerm.create(export.getName()),
                                         NumberTerm.create(export.getArity())),
                     model,
                     document
                     ),
                    priority,
                    additionalProposalInfo
                    )
                   );
              }
          }
        }
      }
    }
    ICompletionProposal[] superProposals = super.collectProposals(prologAssistContext);
    // The superclass is expected to offer nothing here; with assertions off, its proposals are
    // appended regardless.
    assert (Utils.expect(superProposals != null
                         && superProposals.length == 0));
    Collections.addAll(proposals, superProposals);
    return proposals.toArray(NO_PROPOSALS);
  }
}
