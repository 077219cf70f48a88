/*
 * Reports a predicate that other modules cannot reach and offers to add it to the export list of
 * the current load unit's module directive. collectProposals finds the directive defining the
 * unit's default module through the root model and checks that it belongs to this unit. It then
 * pulls the export list out of the :- module(...) term and proposes adding Name/Arity when that
 * list is literal. Superclass proposals follow.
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
import se.melnenex.sicstus.scanner.IName;
import se.melnenex.sicstus.scanner.IQualifiedFunctorReference;
import se.melnenex.sicstus.scanner.Name;
import se.melnenex.sicstus.scanner.Term;
import se.melnenex.sicstus.utils.Utils;

/** A predicate was not exported. */
public class WarningPredicateNotReachable extends ErrorWithFormatArgs
{
  private final IQualifiedFunctorReference iRef;

  public WarningPredicateNotReachable(IError parent, IQualifiedFunctorReference ref)
  {
    super(parent, ref);
    this.iRef = ref;
  }

  @Override public boolean
  isQuickFixable()
  {
    return true;
  }

  @Override public ICompletionProposal[]
  collectProposals(PrologSourceViewerConfiguration.PrologAssistContext prologAssistContext)
  {
    IQualifiedFunctorReference export = iRef;
    List<ICompletionProposal> proposals = new ArrayList<ICompletionProposal>();
    {
      PrologLoadUnitModel model = prologAssistContext.getModel();
      IDocument document = prologAssistContext.getDocument();
      assert Utils.expect(model != null);
      assert Utils.expect(document != null);
      if (model != null && document != null) {
        IName moduleName = model.getDefaultModuleContext();
        // Module definitions are looked up from the root model; with no default module there is no
        // directive and no proposal.
        PrologLoadUnitModel rootModel = model.getRootModel();
        PrologModelModuleDirective moduleDirective =
          (moduleName != null
           ? rootModel.getModuleDefiningDirective(moduleName)
           : null);
        // This is a reference comparison: the refactoring edits this model's document, so a module
        // defined in another load unit gets no fix.
        if (moduleDirective != null && moduleDirective.getModel() == model) {
          Term moduleTerm = moduleDirective.getTerm().getTerm();
          Term exportsTerm = null;
          Term tmp = moduleTerm;
          // Expects the directive term ':-'(module(M, Exports)), optionally with a third module
          // argument; e.g. :- module(m, [p/1]) yields [p/1] as exportsTerm, and any other shape
          // leaves it null.
          if (Term.isCompound(tmp,Name.COLON_MINUS, 1)) {
            tmp = tmp.getArg(0);
            if (Term.isCompound(tmp, Name.MODULE)
                && (tmp.getArity() == 2 || tmp.getArity() == 3))
              {
                exportsTerm = Term.getArg(tmp, 1);
              }
          }
          // Only a literal list, either a non-empty '.'/2 cell or [], can take the new Name/Arity
          // element.
          if (Term.isCallable(exportsTerm, Name.FULL_STOP, 2)
              || Term.isAtom(exportsTerm, Name.EMPTY_LIST))
            {
              String name = "Add export of " + export;
              int priority = 200;
              // Unlike the import fix, the description is taken from this unit's own model rather
              // than from another exporter.
              String additionalProposalInfo = model.getDescription(export, new NullProgressMonitor());
              proposals.add
                (
                 new RefactoringCorrectionProposal
                 (
                  name,
                  new AddListElementRefactoring
                  (
                   name,
                   moduleDirective,
                   exportsTerm,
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
    ICompletionProposal[] superProposals = super.collectProposals(prologAssistContext);
    // Expected to be empty; with assertions off, its proposals are appended regardless.
    assert (Utils.expect(superProposals != null
                         && superProposals.length == 0));
    Collections.addAll(proposals, superProposals);
    return proposals.toArray(NO_PROPOSALS);
  }
}
