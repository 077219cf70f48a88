/*
 * Implements the LTK rename refactoring for a Prolog predicate. The constructor records the
 * selected predicate reference and sets its current name as the new name. setNewName validates a
 * replacement atom and runs quick conflict checks. checkInitialConditions rejects builtins,
 * undefined predicates and ':'. checkFinalConditions then searches the chosen projects for call
 * and reference terms, grows the affected predicates to a fixpoint over overlapping terms and
 * clauses, and stores pruned per-unit term arrays in iCallTerms, iRefTerms and iModels.
 * createChange must follow a successful final check: it reads those maps to build one text change
 * per unit, replacing each name region and inserting spaces where tokens would otherwise merge.
 */
package se.melnenex.sicstus.editor;

import com.github.krukow.clj_lang.IPersistentList;
import com.github.krukow.clj_lang.PersistentList;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.jface.text.Document;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IRegion;
import org.eclipse.ltk.core.refactoring.Change;
import org.eclipse.ltk.core.refactoring.CompositeChange;
import org.eclipse.ltk.core.refactoring.DocumentChange;
import org.eclipse.ltk.core.refactoring.RefactoringStatus;
import org.eclipse.ltk.core.refactoring.TextFileChange;
import org.eclipse.text.edits.InsertEdit;
import org.eclipse.text.edits.MultiTextEdit;
import org.eclipse.text.edits.ReplaceEdit;

import se.melnenex.sicstus.core.CallableTerm;
import se.melnenex.sicstus.core.IPrologLoadUnitHandle;
import se.melnenex.sicstus.core.ISourceCharsProvider;
import se.melnenex.sicstus.core.ITerm;
import se.melnenex.sicstus.core.NumberTerm;
import se.melnenex.sicstus.core.PrologCore;
import se.melnenex.sicstus.core.PrologModelManager;
import se.melnenex.sicstus.core.TermUtils;
import se.melnenex.sicstus.core.model.PrologLoadUnitModel;
import se.melnenex.sicstus.core.model.PrologLoadUnitModelManager;
import se.melnenex.sicstus.core.model.PrologModelClause;
import se.melnenex.sicstus.core.model.PrologModelDirective;
import se.melnenex.sicstus.core.model.PrologModelPredicate;
import se.melnenex.sicstus.core.model.PrologModelTerm;
import se.melnenex.sicstus.core.model.PrologModelTextElement;
import se.melnenex.sicstus.core.rewrite.RootTerm;
import se.melnenex.sicstus.ide.plugin.Plugin;
import se.melnenex.sicstus.ide.plugin.PluginLog;
import se.melnenex.sicstus.scanner.CSTNodeTerm;
import se.melnenex.sicstus.scanner.IName;
import se.melnenex.sicstus.scanner.INamedTextLocated;
import se.melnenex.sicstus.scanner.IQualifiedFunctorReference;
import se.melnenex.sicstus.scanner.IReferenceVisitor;
import se.melnenex.sicstus.scanner.ITextLocated;
import se.melnenex.sicstus.scanner.Name;
import se.melnenex.sicstus.scanner.Operator;
import se.melnenex.sicstus.scanner.Operators;
import se.melnenex.sicstus.scanner.Parser;
import se.melnenex.sicstus.scanner.ReferenceCollector;
import se.melnenex.sicstus.scanner.Scanner;
import se.melnenex.sicstus.scanner.Term;
import se.melnenex.sicstus.scanner.Token;
import se.melnenex.sicstus.scanner.TokenStream;
import se.melnenex.sicstus.scanner.Writer;
import se.melnenex.sicstus.utils.FourTuple;
import se.melnenex.sicstus.utils.PersistentUtils;
import se.melnenex.sicstus.utils.Utils;

/**
 * The instance holds the rename options and the search results, so the final check and
 * createChange must run on the same object and in that order.
 */
public class RenamePredicateRefactoring extends RenameRefactoring implements IRenamePredicateRefactoring
{
  /** 
   * Flag for validating built rewrites.
   */
  private static final boolean VALIDATE_REWRITES = false;

  /**
   * The model the rename was started in; it resolves references, answers the builtin and operator
   * lookups, and is the only model the quick name checks look at.
   */
  private final PrologLoadUnitModel iModel;
  private final IPrologLoadUnitHandle iUnit;
  private final IFile iFile;
  /**
   * The selected text element, possibly null; the recovered flag of its term drives the syntax
   * error message and the forced preview.
   */
  private final PrologModelTextElement iTextElement;
  private final PrologModelTerm iTerm;

  /**
   * The predicate being renamed, as name, arity and module; its name is always the original name,
   * while iValidatedName holds the new one.
   */
  private final IQualifiedFunctorReference iPredRef;
  /**
   * When set, the final check renames every local reference with the same name and module whatever
   * its arity, instead of only iPredRef.
   */
  private boolean iAllArities;
  /**
   * When set, only the current unit's project is searched, and terms, predicates, units and models
   * outside iUnit are filtered out at each stage.
   */
  private boolean iLocalOnly;

  // call terms per unit, set only if state is successful
  private Map<IPrologLoadUnitHandle, Term[]> iCallTerms;
  // ditto
  private Map<IPrologLoadUnitHandle, Term[]> iRefTerms;
  // models per unit, for performing change
  private Map<IPrologLoadUnitHandle, PrologLoadUnitModel> iModels;
  // true if iCallterms et al is set
  private boolean iCallTermsValid;

  // parsable text for the name, set only if state is successful
  private String iNameText;
  // set only if state is successful
  private IName iValidatedName;

  /**
   * True when all projects are searched, when changes in reference projects are allowed, or when
   * the reference-project search preference is on; verifyPredicateHasBeenUpdated uses it to decide
   * whether an unchanged clause in a reference project is fatal.
   */
  private final boolean iSearchInReferenceProjects;
  private final boolean iSearchAllProjects;

  /**
   * Answers whether two adjacent code points would be read as one token; the rename code uses it
   * to decide where a space must be inserted around a new name.
   */
  interface ISyntaxProvider
  {
    boolean canStickTogether(int codePoint1, int codePoint2);
  }

  public RenamePredicateRefactoring (PrologModelTextElement textElement,
                                     PrologLoadUnitModel model,
                                     PrologModelTerm term,
                                     IQualifiedFunctorReference predRef,
                                     boolean unused)
  {
    this(model, textElement, term, predRef);
  }

  public RenamePredicateRefactoring (PrologLoadUnitModel model,
                                     PrologModelTextElement textElement,
                                     PrologModelTerm term,
                                     IQualifiedFunctorReference predRef)
  {
    assert Utils.invariant(predRef != null) && predRef != null;
    assert Utils.invariant(predRef.getName() != null);
    assert Utils.invariant(model != null) && model != null;
    iModel = model;
    iUnit = model.getUnit();
    iFile = iUnit.getFile();
    iTextElement = textElement;
    iTerm = term;
    iPredRef = predRef;
    iValidatedName = iPredRef.getName();
    iAllArities = false;
    iLocalOnly = false;

    // Writing the name with quotes where needed and reading it back checks that the text parses to
    // the same atom; only then is it kept as iNameText. A name that does not round-trip leaves
    // both iNameText and iValidatedName null, which checkInitialConditions turns into a fatal
    // error.
    String writeqName = new Writer().writeqAtomName(iValidatedName);
    Term writeqTerm = PrologCore.readFromString(writeqName + "\n.");
    if (Term.isAtom(writeqTerm, iValidatedName)) {
      iNameText = writeqName;
    }
    else {
      assert Utils.unexpected();
      iNameText = null;
    }

    // FIXME: Should probably query these options at time of operation to allow preference changes
    iSearchAllProjects = Plugin.getDefault().getPreferenceStore().getBoolean("P_REFACTOR_SEARCH_IN_ALL_PROJECTS");
    // Searching all projects or allowing changes in reference projects turns reference-project
    // search on as well, whatever that preference says.
    iSearchInReferenceProjects = iSearchAllProjects || getPerformChangeInReferenceProject() || 
                                 Plugin.getDefault().getPreferenceStore().getBoolean("P_REFACTOR_SEARCH_IN_REFERENCE_PROJECT");

    if (iNameText == null) {
      // internal error, probably cannot happen
      iValidatedName = null;
    }

    assert iValidatedName == null || (iNameText != null && !iNameText.isEmpty());
    assert Utils.expect(iValidatedName != null);
    assert iPredRef != null && iPredRef.getName() != null && iPredRef.getName() != null;
    assert iValidatedName == null || (iNameText != null && !iNameText.isEmpty());

    // No search results exist until checkFinalConditions succeeds; createChange asserts that
    // iCallTermsValid has been set.
    iCallTerms = null;
    iRefTerms = null;
    iModels = null;
    iCallTermsValid = false;
  }

  @Override
  public String getName ()
  {
    return "ExperimentalFunctionalityRefactoring Name";
  }

  /**
   * Runs the cheap checks in order, each guarded by hasFatalError so only the first fatal reason
   * is reported: a usable name, a workspace file, not a builtin, not ':' and a defined predicate.
   * Syntax errors in the selection or in the unit only add a non-fatal error, so the user can
   * still preview the result.
   */
  @Override
  public RefactoringStatus checkInitialConditions (IProgressMonitor pm_)
      throws CoreException, OperationCanceledException
  {
    SubMonitor pm = SubMonitor.convert(pm_, 10);
    try {
      RefactoringStatus status = new RefactoringStatus();

      PrologLoadUnitModel model = getModel();

      // short circuit, not very interesting if we cannot change the name
      if (!status.hasFatalError() && iValidatedName == null) {
        mergeFatal(status, "Cannot determine the name.");
      }

      if (!status.hasFatalError() && iFile == null) {
        mergeFatal(status, "This refactoring requires that the file is part of a project.");
      }
      if (!status.hasFatalError()) {
        IQualifiedFunctorReference builtinRef = model.getBuiltinReference(iPredRef);
        if (builtinRef != null) {
          mergeFatal(status, "Cannot rename builtin predicate " + writeqToString(iPredRef) + ".");
        }
      }
      if (!status.hasFatalError() && Name.COLON.equals(iPredRef.getName())) {
        mergeFatal(status, "Cannot rename a predicate with the name ':'.");
      }

      if (!status.hasFatalError()) {
        // Looking up the predicate is the step that uses the single progress unit of this child
        // monitor.
        PrologModelPredicate pred = model.getPredicate(iPredRef, pm.newChild(1));
        if (pred == null) {
          mergeFatal(status, "Cannot rename undefined predicate " + writeqToString(iPredRef) + ".");
        }
      }

      if (!status.hasFatalError()) {
        if (getTextElement() != null && getTextElement().getTerm().getTerm().isRecovered()) {
          // the selection itself contains syntax errors
          status.merge(RefactoringStatus.createErrorStatus("The refactoring may be incomplete or incorrect due to syntax errors. Please preview the changes."));
        }
        else if (model.isRecovered()) {
          // syntax errors elsewhere in the unit; do not refuse, but results may be incorrect
          status.merge(RefactoringStatus.createErrorStatus("The refactoring may be incomplete or incorrect due to syntax errors. Please preview the changes."));
        }
      }

      assert status.hasFatalError() || iFile != null;

      return status;
    }
    finally {
      // done is called on the caller's monitor, when one is given, on every exit path, exceptions
      // included.
      if (pm_ != null) {
        pm_.done();
      }
    }
  }

  /**
   * A name counts as an operator if the unit itself defines it in its operator delta, or if it is
   * in the operator table in effect at Integer.MAX_VALUE, past the end of the unit. A
   * CoreException while reading that table is logged, and then only the delta result counts.
   */
  private boolean isOperator (IName name, PrologLoadUnitModel model)
  {
    boolean nameIsOperator = false;

    // First check the operator definitions made by the unit itself
    for (Operator delta : model.getOperatorDelta()) {
      if (name.equals(delta.getName())) {
        nameIsOperator = true;
        break;
      }
    }

    // Then check the operators in effect at the end of the unit
    Operators operators = null;
    try {
      operators = model.getOperatorsAt(Integer.MAX_VALUE);
    }
    catch (CoreException e) {
      PluginLog.logError(e);
    }
    if (operators != null) {
      Operator newNameOperator = operators.get(name);
      if (newNameOperator != null) {
        nameIsOperator = true;
      }
    }

    return nameIsOperator;
  }

  /**
   * Builds Name/Arity as a term and writes it with quoting, giving text such as foo/2 for the
   * status messages.
   */
  private String writeqToString (IQualifiedFunctorReference predRef)
  {
    CallableTerm refTerm = CallableTerm.create(Name.SLASH,
                                               CallableTerm.create(predRef.getName()),
                                               NumberTerm.create(predRef.getArity()));
    String refAsString = new Writer().writeq(refTerm);
    return refAsString;
  }

  /**
   * Rejects names that cannot serve as predicate names (no validated name, the empty atom, [] and
   * {}) before the full search, and returns that first reason alone.
   */
  @Override
  public RefactoringStatus checkFinalConditions (IProgressMonitor pm_)
      throws CoreException, OperationCanceledException
  {
    SubMonitor pm = SubMonitor.convert(pm_, 1);
    try {
      RefactoringStatus status = new RefactoringStatus();
    
      if (iValidatedName == null) {
        return mergeFatal(status, "The name cannot be used as a predicate name.");
      }

      if (iValidatedName.equals(Name.EMPTY)) {
        return mergeFatal(status, "The empty name is unsuitable as a predicate name.");
      }

      if (iValidatedName.equals(Name.EMPTY_LIST)) {
        return mergeFatal(status, "The empty list ([]) is unsuitable as a predicate name.");
      }

      if (iValidatedName.equals(Name.EMPTY_CURLY)) {
        return mergeFatal(status, "The empty curly ({}) is unsuitable as a predicate name.");
      }

      status.merge(checkFinalPredicateRenameConditions(pm.newChild(1)));
      assert iFile != null;

      return status;
    }
    finally {
      if (pm_ != null) {
        pm_.done();
      }
    }
  }

  /**
   * Does the whole search and planning. It picks the references to rename, checks for builtins in
   * both directions, decides the projects to search, collects terms through ReferenceCollector,
   * closes the set of affected predicates, checks for conflicts, and fills iCallTerms, iRefTerms
   * and iModels. iCallTermsValid becomes true only when no fatal error was raised, and it is reset
   * if a later verification turns fatal.
   */
  private RefactoringStatus checkFinalPredicateRenameConditions (IProgressMonitor pm_)
  {
    SubMonitor pm = SubMonitor.convert(pm_, 100);
    try {
      RefactoringStatus status = new RefactoringStatus();

      PrologModelPredicate pred = iModel.getPredicate(iPredRef, pm.newChild(1));

      if (pred == null) {
        // cannot happen ...
        assert Utils.invariant(false);
        mergeFatal(status, "Cannot rename undefined predicate " + writeqToString(iPredRef) + ".");
        return status;
      }
      assert pred != null;

      if (iLocalOnly && !predicateUnits(pred).contains(iUnit)) {
        // cannot happen ...
        assert Utils.tellme();
        mergeFatal(status, "the predicate " + writeqToString(iPredRef) + " is not defined in this file.");
        return status;
      }

      // --- Collect the predicate references to rename
      Set<IQualifiedFunctorReference> matchingRefs;
      if (!status.hasFatalError()) {
        if (iAllArities) {
          // collect all local references with the same name and module, regardless of arity
          matchingRefs = new HashSet<IQualifiedFunctorReference>();
          // With all arities, foo/1 and foo/3 in the same module as foo/2 are picked up; a null
          // module on both sides also counts as a match.
          for (IQualifiedFunctorReference ref : iModel.getLocalPredicateReferences()) {
            if (iPredRef.getName().equals(ref.getName())
                && (iPredRef.getModule() == ref.getModule()
                    || ( (iPredRef.getModule() != null) && iPredRef.getModule().equals(ref.getModule())))
              ) {
              matchingRefs.add(ref);
            }
          }
          assert Utils.expect(matchingRefs.contains(iPredRef));
          if (!matchingRefs.contains(iPredRef)) { // this should never happen ...
            return mergeFatal(status, "Internal error");
          }
        }
        else {
          // only include the single reference p/n
          matchingRefs = Collections.singleton(iPredRef);
        }
      }
      else {
        matchingRefs = Collections.<IQualifiedFunctorReference>emptySet();
      }

      IProject unitProject = PrologCore.getUnitWorkspaceProject(iUnit);
      HashSet<IProject> searchedProjects = new HashSet<IProject>();

      // Earlier results are dropped, so a failed rerun cannot leave stale terms behind for
      // createChange.
      iCallTerms = null;
      iRefTerms = null;
      iModels = null;

      Set<PrologModelPredicate> matchingRefPreds = new HashSet<PrologModelPredicate>();

      // progress monitor: configure work budget
      pm.setWorkRemaining(100 + matchingRefs.size());

      // Each reference is resolved to its predicate; references without one are expected to be
      // builtins and are left out of matchingRefPreds.
      for (IQualifiedFunctorReference ref : matchingRefs) {
        PrologModelPredicate p = iModel.getPredicate(ref, pm.newChild(1));
        if (p != null) {
          matchingRefPreds.add(p);
        }
        else {
          assert Utils.expect(iModel.getBuiltinReference(ref) != null);
        }
      }

      if (!matchingRefPreds.contains(pred)) { // this should never happen ...
        return mergeFatal(status, "Internal error");
      }

      if (!status.hasFatalError()) {
        for (IQualifiedFunctorReference ref : matchingRefs) {
          IQualifiedFunctorReference builtinRef = iModel.getBuiltinReference(ref);
        
          if (builtinRef != null) {
            mergeFatal(status, "Cannot rename builtin predicate " + writeqToString(ref) + ".");
            break;
          }
        }
      }

      // Renaming to the name of a built-in would make the new references hidden by the built-in
      if (!status.hasFatalError()) {
        // For each arity being renamed, the new name with that arity and module is looked up as a
        // builtin; renaming foo/1 to a name that is a builtin of arity 1 is fatal.
        for (IQualifiedFunctorReference ref : matchingRefs) {
          IQualifiedFunctorReference newRef = PrologLoadUnitModelManager.makePredicateKey(iValidatedName, ref.getArity(), ref.getModule());
          IQualifiedFunctorReference builtinRef = iModel.getBuiltinReference(newRef);

          if (builtinRef != null) {
            mergeFatal(status, "Cannot rename to builtin predicate " + writeqToString(newRef) + ".");
            break;
          }
        }
      }

      // Determine which projects to search for references
      if (!status.hasFatalError()) {
        // Outside local-only mode the search covers the projects of every matching predicate plus
        // their related projects; addSearchedProjects returns an empty status, so it never stops
        // this loop.
        if (!iLocalOnly) {
          // Set up related projects of interest
          for (PrologModelPredicate p : matchingRefPreds) {
            if (!status.hasFatalError()) {
              status.merge(addSearchedProjects(p, unitProject, searchedProjects));
            }
          }
        }
        else {
          // Only search the project of the current unit
          if (unitProject != null) {
            searchedProjects.add(unitProject);
          }
        }
      }

      // progress monitor: configure work budget (matchingRefPreds)
      pm.setWorkRemaining(100);

      // --- Collect terms and other information

      if (!status.hasFatalError()) {
        // Filled by the visitor below with every call and reference term the collectors report,
        // each wrapped together with its unit, resolved reference and model.
        final Collection<Tuple> allTerms = new ArrayList<Tuple>();
        final Set<PrologModelPredicate> allMatchingPredicates = new HashSet<PrologModelPredicate>();
        // The first callback gathers the predicates the collector reports as matching; the other
        // two record call terms as CallTuple and reference terms as RefTuple, whether they were
        // found in a clause or in a directive.
        IReferenceVisitor visitor = new IReferenceVisitor() {
            
          @Override
          public void found (PrologModelPredicate matchingPredicate, IProgressMonitor pm_)
          {
            allMatchingPredicates.add(matchingPredicate);
          }

          @SuppressWarnings("unchecked")
          @Override
          public void found (FourTuple<ITerm, IPrologLoadUnitHandle, IQualifiedFunctorReference, PrologLoadUnitModel>[] callTerms,
                             FourTuple<ITerm, IPrologLoadUnitHandle, IQualifiedFunctorReference, PrologLoadUnitModel>[] referenceTerms,
                             PrologModelPredicate callerPredicate,
                             IProgressMonitor pm_)
          {         
            for (FourTuple<ITerm, IPrologLoadUnitHandle, IQualifiedFunctorReference, PrologLoadUnitModel> tuple : callTerms) {
              allTerms.add(Tuple.createCallTuple(tuple));
            }
            for (FourTuple<ITerm, IPrologLoadUnitHandle, IQualifiedFunctorReference, PrologLoadUnitModel> tuple : referenceTerms) {
              allTerms.add(Tuple.createRefTuple(tuple));
            }
          }

          @SuppressWarnings("unchecked")
          @Override
          public void found (FourTuple<ITerm, IPrologLoadUnitHandle, IQualifiedFunctorReference, PrologLoadUnitModel>[] callTerms,
                             FourTuple<ITerm, IPrologLoadUnitHandle, IQualifiedFunctorReference, PrologLoadUnitModel>[] referenceTerms,
                             PrologModelDirective directive,
                             IProgressMonitor pm_)
          {        
            for (FourTuple<ITerm, IPrologLoadUnitHandle, IQualifiedFunctorReference, PrologLoadUnitModel> tuple : callTerms) {
              allTerms.add(Tuple.createCallTuple(tuple));
            }
            for (FourTuple<ITerm, IPrologLoadUnitHandle, IQualifiedFunctorReference, PrologLoadUnitModel> tuple : referenceTerms) {
              allTerms.add(Tuple.createRefTuple(tuple));
            }
          }
            
        };

        // Search for references by unqualified name/arity
        Set<IQualifiedFunctorReference> matchingNameArities = new HashSet<IQualifiedFunctorReference>();
        for (PrologModelPredicate p : matchingRefPreds) {
          // The search key drops the module, so references are found by bare name and arity; each
          // tuple's module is resolved later through its own model.
          IQualifiedFunctorReference ref = PrologLoadUnitModelManager.makePredicateKey(p.getName(), p.getArity(), null);
          matchingNameArities.add(ref);
        }

        // progress monitor: configure work budget (matchingNameArities search)
        pm.setWorkRemaining(20 + 80 * matchingNameArities.size());

        // One collector runs per name/arity over the searched projects, starting from iUnit, and
        // each gets 80 units of the work budget.
        for (IQualifiedFunctorReference nameArityRef : matchingNameArities) {
          ReferenceCollector collector = new ReferenceCollector(PrologLoadUnitModelManager.makePredicateKey(nameArityRef.getName(),
                                                                                                            nameArityRef.getArity(),
                                                                                                            null),
                                                                iUnit,
                                                                searchedProjects);
          collector.visitReferences(visitor, pm.newChild(80));
        }

        // In local-only mode, terms from other units are discarded before any predicate is derived
        // from them.
        if (iLocalOnly) {
          // dispose all terms outside of current unit
          Collection<Tuple> local = new ArrayList<Tuple>();
          for (Tuple tuple : allTerms) {
            if (iUnit.equals(tuple.getUnit())) {
              local.add(tuple);
            }
          }
          if (local.size() != allTerms.size()) {
            assert local.size() < allTerms.size();
            assert Utils.happens();
            allTerms.clear();
            allTerms.addAll(local);
          }
        }

        // Find the predicates that may be affected, based on overlap of clause terms.
        Set<PrologModelPredicate> affectedPreds = new HashSet<PrologModelPredicate>();
        Collection<Tuple> affectedTerms = new ArrayList<Tuple>();
        Set<IPrologLoadUnitHandle> affectedUnits = new HashSet<IPrologLoadUnitHandle>();
        Set<IQualifiedFunctorReference> warnUndefined = new HashSet<IQualifiedFunctorReference>();

        // progress monitor
        SubMonitor blockMonitor = pm.setWorkRemaining(20).newChild(5).setWorkRemaining(10);
        Set<PrologModelPredicate> allPreds = new HashSet<PrologModelPredicate>();
        collectPreds(allTerms, allPreds, blockMonitor.newChild(1));

        // Seeds affectedPreds with each matching predicate and with everything its clauses pull in
        // through addClauseOverlappingPreds.
        for (PrologModelPredicate p : matchingRefPreds) {
          addClauseOverlappingPreds(p, allMatchingPredicates, affectedPreds);
          assert affectedPreds.contains(p);
        }

        // Identify all affected terms, including terms that overlap other affected terms,
        // until no more affected predicates are found.
        SubMonitor loopMonitor = blockMonitor.newChild(1);
        boolean affectedPredsChanged;
        // Fixpoint loop. Each pass marks as affected every term whose reference resolves to an
        // affected predicate, then looks for unaffected terms that cover the same text as an
        // affected term in the same unit. Such a term is the same source text resolved under
        // another model, so its predicate joins and another pass runs. For example, a call foo(X)
        // at offset 40 that resolves to P in one model and to Q in another brings Q in once P is
        // affected.
        do {
          affectedPredsChanged = false;
          loopMonitor.setWorkRemaining(allTerms.size());
          Collection<Tuple> newAffectedTerms = new ArrayList<Tuple>();

          for (Tuple tuple : allTerms) {
            assert Utils.invariant(!iLocalOnly || iUnit.equals(tuple.getUnit()));
            IQualifiedFunctorReference p = tuple.getRef();
            PrologLoadUnitModel model = tuple.getModel();
            PrologModelPredicate refPred = model.getPredicate(p, loopMonitor.newChild(1));

            if (refPred != null) {
              for (PrologModelPredicate affectedPred : affectedPreds) {
                if (affectedPred.equals(refPred)) {
                  newAffectedTerms.add(tuple);
                }
                else {
                  assert Utils.happens();
                }
              }
            }
            else {
              // Undefined predicate in the unit
              assert Utils.expect(!iLocalOnly);
              // A term whose reference has no predicate in its model cannot be renamed
              // consistently; it is remembered for the undefined-predicate error below.
              warnUndefined.add(p);
            }
          }
          affectedTerms.addAll(newAffectedTerms);

          // Collect the predicates of the remaining terms that overlap an affected term
          Collection<Tuple> candidateTerms = new HashSet<Tuple>(allTerms);
          candidateTerms.removeAll(affectedTerms);

          if (!candidateTerms.isEmpty()) {
            for (Tuple candidate : candidateTerms) {
              ITerm candidateITerm = candidate.getTerm();
              assert Utils.expect(candidateITerm instanceof ITextLocated);
              if (!(candidateITerm instanceof ITextLocated)) {
                assert Utils.tellme();
                continue;
              }
              Term candidateTerm = (Term) candidateITerm;
              IPrologLoadUnitHandle candidateUnit = candidate.getUnit();
              int candidateOffset = candidateTerm.getOffset();
              int candidateEnd = candidateOffset +  candidateTerm.getLength();

              for (Tuple affected : affectedTerms) {
                ITerm affectedITerm = affected.getTerm();
                assert Utils.expect(affectedITerm instanceof ITextLocated);
                if (!(affectedITerm instanceof ITextLocated)) {
                  assert Utils.tellme();
                  continue;
                }
                Term affectedTerm = (Term) affectedITerm;
                IPrologLoadUnitHandle affectedUnit = affected.getUnit();

                if (candidateUnit.equals(affectedUnit)) {
                  int affectedOffset = affectedTerm.getOffset();
                  int affectedEnd = affectedOffset +  affectedTerm.getLength();

                  // Half-open ranges overlap when either start lies inside the other: [40,46)
                  // overlaps [40,46), but [40,46) and [46,50) do not overlap.
                  if (
                      ((candidateOffset <= affectedOffset && affectedOffset < candidateEnd)
                       || (affectedOffset <= candidateOffset && candidateOffset < affectedEnd))
                      ) {
                    assert Utils.expect(candidateOffset == affectedOffset
                                        && candidateEnd == affectedEnd);
                    PrologModelPredicate candidatePredicate = candidate.getPredicate(loopMonitor.newChild(1));
                    if (candidatePredicate != null) {
                      if (affectedPreds.add(candidatePredicate)) {
                        // a new predicate added to the collection of affected predicates
                        affectedPredsChanged = true;
                        addClauseOverlappingPreds(candidatePredicate, allMatchingPredicates, affectedPreds);
                      }
                      else {
                        // the predicate was already present in the collection
                        assert Utils.happens();
                      }
                    }
                    else {
                      assert Utils.tellme();
                      warnUndefined.add(candidate.getRef());
                    }
                  }
                  else {
                    // disjoint offset regions
                    continue;
                  }
                }
              }
            }
          }
        } while (affectedPredsChanged);
          
        // Local-only mode keeps only the predicates that have a clause or directive in iUnit.
        if (iLocalOnly) {
          // keep only the predicates defined in the current unit
          Collection<PrologModelPredicate> localPreds = new HashSet<PrologModelPredicate>();
          for (PrologModelPredicate affectedPred : affectedPreds) {
            if (predicateUnits(affectedPred).contains(iUnit)) {
              localPreds.add(affectedPred);
            }
          }
          if (localPreds.size() != affectedPreds.size()) {
            assert Utils.tellme();
            assert localPreds.size() < affectedPreds.size();
            affectedPreds.clear();
            affectedPreds.addAll(localPreds);
          }
        }
        
        // --- Collect affected units

        for (PrologModelPredicate affectedPred : affectedPreds) {
          // The affected units are the units of the clauses and directives of every affected
          // predicate, plus the unit of every affected term.
          HashSet<IPrologLoadUnitHandle> units = predicateUnits(affectedPred);
          if (iLocalOnly) {
            if (units.contains(iUnit)) {
              // This add runs only when iUnit is not yet present; the later local-mode step is what
              // settles affectedUnits.
              if (!affectedUnits.contains(iUnit)) {
                assert Utils.tellme();
                affectedUnits.add(iUnit);
              }
            }
            else {
              assert Utils.tellme();
            }
          }
          else {
            affectedUnits.addAll(units);
          }
        }
        for (Tuple tuple : affectedTerms) {
          IPrologLoadUnitHandle unit = tuple.getUnit();
          affectedUnits.add(unit);
        }

        // In local-only mode the set is reduced to iUnit alone, or to nothing if iUnit was never
        // reached.
        if (iLocalOnly) {
          boolean foundUnit = affectedUnits.contains(iUnit);
          assert Utils.expect(affectedUnits.size() == 1);
          affectedUnits.clear();
          if (foundUnit) {
            affectedUnits.add(iUnit);
          }
          else {
            assert Utils.tellme();
          }
        }

        // --- Terms collected at this point ...

        if (!warnUndefined.isEmpty()) {
          assert Utils.expect(!iLocalOnly);
          if (iLocalOnly) {
            if (matchingNameArities.size() > 1) {
              mergeError(status, "The predicate is undefined for some arities. Such references will not be changed." +
                         " The refactoring may be incomplete or incorrect.");
            }
            else {
              assert Utils.unexpected();
              mergeFatal(status, "The predicate is undefined." +
                         " The refactoring may be incomplete or incorrect.");
            }
          }
          else {
            // More than one name/arity means some arities may be defined and others not, which
            // picks the wording; either way this is an error, not a fatal one, so the user can go
            // on.
            mergeError(status, (matchingNameArities.size() > 1
                                ? "The predicate is undefined for some arities in some files. Such references will not be changed."
                                  + " The refactoring may be incomplete or incorrect."
                                : "The predicate is undefined in some files. These files will not be changed."
                                  + " The refactoring may be incomplete or incorrect."));
          }
        }

        // --- Multifile diagnostics
        {
          // Touching multifile predicates, alone or mixed with ordinary ones, only adds a warning
          // that asks for a preview.
          boolean affectsMultifile = false;
          boolean affectsNonMultifile = false;
          for (PrologModelPredicate affectedPred : affectedPreds) {
            if (affectedPred.isDeclaredMultifile()) {
              affectsMultifile = true;
            }
            else {
              affectsNonMultifile = true;
            }
          }
          if (affectsMultifile && affectsNonMultifile) {
            assert Utils.tellme();
            mergeWarning(status, "The refactoring affects both multifile and non-multifile predicates. Please preview the changes.");
          }
          else if (affectsMultifile) {
            mergeWarning(status, "The refactoring affects multifile predicates. Please preview the changes.");
          }
        }

        // Models come from the affected terms and from every clause and directive of the affected
        // predicates, limited to iUnit's models in local-only mode. They feed the operator and
        // legacy-char checks and the choice of iModels.
        Set<PrologLoadUnitModel> affectedModels = new HashSet<PrologLoadUnitModel>();
        for (Tuple tuple : affectedTerms) {
          PrologLoadUnitModel model = tuple.getModel();
          affectedModels.add(model);
        }
        for (PrologModelPredicate affectedPred : affectedPreds) {
          HashSet<PrologLoadUnitModel> predicateModels = predicateModels(affectedPred);
          if (iLocalOnly) {
            for (PrologLoadUnitModel m : predicateModels) {
              if (iUnit.equals(m.getUnit())) {
                affectedModels.add(m);
              }
            }
          }
          else {
            affectedModels.addAll(predicateModels);
          }
        }

        // --- Check whether the new predicate already exists in the affected units

        if (!status.hasFatalError()) {
          // Only a real name change can collide. The check first looks up the new name with each
          // affected term's arity and module in that term's model; if nothing is found there, it
          // looks at each clause with its explicit head module.
          if (!iValidatedName.equals(iPredRef.getName())) {
            SubMonitor renameMonitor = SubMonitor.convert(pm.newChild(1), 3);
            boolean newPredicateExists = false;

            {
              SubMonitor newPredMonitor = renameMonitor.newChild(1).setWorkRemaining(affectedTerms.size());
              findNewPredicate: for (Iterator<Tuple> i = affectedTerms.iterator(); i.hasNext();) {
                Tuple tuple = i.next();
                PrologLoadUnitModel model = tuple.getModel();
                IQualifiedFunctorReference ref = tuple.getRef();
                IQualifiedFunctorReference newPredRef = PrologLoadUnitModelManager.makePredicateKey(iValidatedName, ref.getArity(), ref.getModule());
                PrologModelPredicate newPred = model.getPredicate(newPredRef, newPredMonitor.newChild(1));
                if (newPred != null) {
                  newPredicateExists = true;
                  break findNewPredicate;
                }
              }
            }

            if (!newPredicateExists) {
              // progress monitor: configure work budget
              SubMonitor newPredMonitor = renameMonitor.newChild(1).setWorkRemaining(affectedPreds.size());
              for (PrologModelPredicate affectedPred : affectedPreds) {
                findNewPredicate: for (PrologModelClause c : affectedPred.getClauses()) {
                  if (iLocalOnly && !iUnit.equals(c.getModel().getUnit())) {
                    assert Utils.happens();
                    continue;
                  }
                  IName em = c.getExplicitHeadModule();
                  PrologLoadUnitModel model = c.getModel();
                  IQualifiedFunctorReference ref = c.getPredRef();
                  IQualifiedFunctorReference newPredRef = PrologLoadUnitModelManager.makePredicateKey(iValidatedName, ref.getArity(), em);
                  PrologModelPredicate newPred = model.getPredicate(newPredRef, newPredMonitor.newChild(1));
                  if (newPred != null) {
                    newPredicateExists = true;
                    break findNewPredicate;
                  }
                }
              }
            }

            if (newPredicateExists) {
              mergeError(status, (matchingNameArities.size() > 1
                                  ? "Some of the new predicates already exist in some of the affected files."
                                    + " The refactoring may be incomplete or incorrect."
                                  : "The new predicate already exists in some of the affected files."
                                    + " The refactoring may be incomplete or incorrect."));
            }
          }
        }

        // --- Operator vs. Predicate name clash
        if (!status.hasFatalError()) {
          boolean oldNameIsOperator = false;
          boolean newNameIsOperator = false;

          // The old name is tested only in models other than iModel, while the new name is tested
          // in all affected models; either one being an operator adds a non-fatal error.
          for (Iterator<PrologLoadUnitModel> it = affectedModels.iterator(); it.hasNext();) {
            PrologLoadUnitModel m = it.next();

            if (m.equals(iModel)) {
              assert Utils.noop();
            }
            else {
              oldNameIsOperator |= isOperator(iPredRef.getName(), m);
            }

            newNameIsOperator |= isOperator(iValidatedName, m);
          }

          if (oldNameIsOperator) {
            mergeError(status, "The original name is an operator in one of the affected files. The refactoring may be incomplete or incorrect.");
          }
          if (newNameIsOperator) {
            mergeError(status, "The new name is an operator in one of the affected files. The refactoring may be incomplete or incorrect.");
          }
        }

        // Select one model per unit, preferring models with legacy char classification

        if (!status.hasFatalError()) {
          // One model per unit is kept for the text changes. A model with legacy char
          // classification replaces any earlier choice; otherwise the first model seen for a unit
          // stays.
          iModels = new HashMap<IPrologLoadUnitHandle, PrologLoadUnitModel>();
          for (PrologLoadUnitModel model : affectedModels) {

            if (model.getLegacyCharClassification()) {
              iModels.put(model.getUnit(), model);
            }
            else {
              // otherwise keep the first one found
              if (!iModels.containsKey(model.getUnit())) {
                iModels.put(model.getUnit(), model);
              }
            }
          }
        }
        // If any model of a unit disagrees with that unit's chosen model on legacy char
        // classification, one error is reported and the labelled block is left.
        checkLegacyChars: {
          if (!status.hasFatalError()) {
            assert iModels != null;
            for (Iterator<PrologLoadUnitModel> it = affectedModels.iterator(); it.hasNext();) {
              PrologLoadUnitModel model = it.next();
              PrologLoadUnitModel representative = iModels.get(model.getUnit());
            
              assert representative != null;

              if (representative.getLegacyCharClassification() != model.getLegacyCharClassification()) {
                mergeError(status, "Some files are used both with and without legacy char classification. The refactoring may be incomplete or incorrect.");
                break checkLegacyChars;
              }
            }
          }
        }

        // Changing a unit in a reference project is fatal unless changes there are allowed, in
        // which case it only adds a warning.
        if (!status.hasFatalError()) {
          boolean changesReferenceProject = false;
          for (IPrologLoadUnitHandle unit : affectedUnits) {
            if (PrologModelManager.getPrologModelManager().isInReferenceProject(unit)) {
              changesReferenceProject = true;
              break;
            }
          }
          if (changesReferenceProject) {
            if (getPerformChangeInReferenceProject()) {
              mergeWarning(status, "Some changes affects a reference project.");
            }
            else {
              mergeFatal(status, "Some changes affects a reference project.");
            }
          }
        }

        // getUnitsToChange leaves out units without a workspace file, so their presence only adds
        // an error saying those changes will not be made.
        if (!status.hasFatalError()) {
          boolean changesURIUnits = false;
          for (IPrologLoadUnitHandle unit : affectedUnits) {
            if (unit.getFile() == null) {
              changesURIUnits = true;
              break;
            }
            assert Utils.noop();
          }
          if (changesURIUnits) {
            assert Utils.expect(!iLocalOnly);
            mergeError(status, "Some changes affects files that " +
                       "do not belong to a project. These will not be performed so the refactoring may be incomplete or incorrect.");
          }
        }

        // Per-unit sets of terms to rename: clause heads and call terms go to callTerms, reference
        // terms to refTerms; each set holds a given term object only once.
        Map<IPrologLoadUnitHandle, Set<ITerm>> callTerms = new HashMap<IPrologLoadUnitHandle, Set<ITerm>>();
        Map<IPrologLoadUnitHandle, Set<ITerm>> refTerms = new HashMap<IPrologLoadUnitHandle, Set<ITerm>>();

        // register the clause heads of the affected predicates
        collectHeadTerms: for (PrologModelPredicate predicate : affectedPreds) {
          for (PrologModelClause c : predicate.getClauses()) {

            if (iLocalOnly && !iUnit.equals(c.getModel().getUnit())) {
              assert Utils.happens();
              continue;
            }
            // A clause without a head cannot be renamed in text; the first such case is fatal and
            // the labelled loop stops.
            Term head = c.getHead();
            if (head == null) {
              assert Utils.unexpected();
              mergeNewFatal(status, "Could not locate all clauses of a predicate.");
              break collectHeadTerms; // keep status
            }

            addUnitTerm(head, c.getModel().getUnit(), callTerms, false);
          }
        }
        // Found terms are unwrapped from Module:Goal prefixes so that only the name of the inner
        // callable is replaced.
        for (Tuple tuple : affectedTerms) {
          addUnitTerm(tuple.getTerm(), tuple.getUnit(), tuple.isRefTuple() ? refTerms : callTerms, true);
        }
        Term[] nonOverlappingTerms;

        assert iCallTerms == null;
        assert iRefTerms == null;
        // Each unit's set becomes an array sorted by offset with overlaps removed. The first
        // overlap error stops filling and leaves the maps partly built, but the fatal status keeps
        // iCallTermsValid false.
        iCallTerms = new HashMap<IPrologLoadUnitHandle, Term[]>();
        for (Map.Entry<IPrologLoadUnitHandle, Set<ITerm>> e : callTerms.entrySet()) {
          Set<ITerm> termSet = e.getValue();

          nonOverlappingTerms = pruneOverlaps(termSet, status);
          if (status.hasFatalError()) {
            break;
          }

          IPrologLoadUnitHandle key = e.getKey();
          if (iLocalOnly && !iUnit.equals(key)) {
            assert Utils.unexpected();
            continue;
          }
          iCallTerms.put(key, nonOverlappingTerms);
        }
        
        iRefTerms = new HashMap<IPrologLoadUnitHandle, Term[]>();
        for (Map.Entry<IPrologLoadUnitHandle, Set<ITerm>> e : refTerms.entrySet()) {
          Set<ITerm> termSet = e.getValue();

          nonOverlappingTerms = pruneOverlaps(termSet, status);
          if (status.hasFatalError()) {
            break;
          }

          IPrologLoadUnitHandle key = e.getKey();
          if (iLocalOnly && !iUnit.equals(key)) {
            assert Utils.unexpected();
            continue;
          }
          iRefTerms.put(key, nonOverlappingTerms);
        }
      }
      
      // Set before the verification below because verifyPredicateHasBeenUpdated asserts it and
      // reads iCallTerms and iRefTerms.
      if (!status.hasFatalError()) {
        iCallTermsValid = true;
      }

      // Confirms that every clause head and directive of the selected predicate is covered by the
      // collected terms.
      if (!status.hasFatalError()) {
        status.merge(verifyPredicateHasBeenUpdated(pred, pm.newChild(1)));
      }

      if (!status.hasFatalError()) {
        try {
          validateRewrites(status, pm.newChild(1));
        }
        catch (CoreException e) {
          PluginLog.log(e);
          mergeFatal(status, "Could not validate rewrites");
        }
      }

      if (status.hasFatalError()) {
        iCallTermsValid = false;
      }
      return status;
    }
    finally {
      if (pm_ != null) {
        pm_.done();
      }
    }
  }

  private void validateRewrites (RefactoringStatus status, SubMonitor sm) throws CoreException
  {
  }

  /**
   * Re-scans the term's source text with the model's char classification and the operator table at
   * its offset, and requires the parse to be equivalent to the term. A recovered reparse is only a
   * warning when the term itself was recovered, and fatal otherwise.
   */
  private void verifyOuterTerm (Term term, PrologLoadUnitModel model, RefactoringStatus status, SubMonitor newChild) throws CoreException
  {
    assert (Utils.invariant(term != null));
    int startOffset = term.getOffset();
    int length = term.getLength();

    Operators operators = model.getOperatorsAt(startOffset);

    CharSequence termText = model.getSourceChars(startOffset, length);
    Scanner scanner = Scanner.builder().withLegacyCharClassification(model.getLegacyCharClassification()).withSource(termText).build();
    Parser parser = new Parser(new TokenStream(scanner), operators);

    Term readTerm = parser.nextTerm(true);
    if (readTerm != null && readTerm.isRecovered()) {
      if (term.isRecovered()) {
        mergeWarning(status, "Syntax errors in affected terms.");
      }
      else {
        assert Utils.unexpected();
        mergeFatal(status, "Unexpected parse error.");
      }
    }
    if (!status.hasFatalError() && !(readTerm != null && TermUtils.equivalent(term, readTerm))) {
      assert Utils.unexpected();
      mergeFatal(status, "Unexpected parse discrepancy.");                                    
    }
  }

  /**
   * Applies a rename to one root term in two ways: structurally through RootTerm rename
   * operations, and textually through the same edit code that createChange uses, on a copy of the
   * term's text. It then re-parses the edited text and compares it with the structural result; a
   * mismatch only trips an assertion.
   */
  private void validateRewrites (final String nameText, final IName name, RootTerm.RewriteTerm[] rewriteTerms, final PrologLoadUnitModel model, RefactoringStatus status, SubMonitor sm)
      throws CoreException
  {
    if (rewriteTerms.length > 0) {
      final RootTerm rootTerm = rewriteTerms[0].getRootTerm();
      // canonicalize rootTerm
      RootTerm root = rootTerm;
      // All rewrite terms must share one RootTerm so that their rename operations can be
      // instantiated together.
      rewriteTerms = canonicalizeRoots(root, rewriteTerms);

      // One rename operation per rewrite path is consed onto a persistent list, and the whole list
      // is instantiated into the expected rewritten term.
      IPersistentList<RootTerm.RewriteOperation> renameOperations = (IPersistentList) PersistentList.emptyList();
      for (RootTerm.RewriteTerm rt : rewriteTerms) {
        RootTerm.RenameRewriteOperation renameOperation = RootTerm.RewriteOperation.createRename(nameText,
                                                                                                name,
                                                                                                rt.getPath());
        renameOperations = PersistentUtils.cons(renameOperations, renameOperation);
      }
      final ITerm rewritten = rootTerm.instantiate(PersistentUtils.iterable(renameOperations));
      assert Utils.noop();
        
      final int originalTermStartOffset = rootTerm.getTerm().getOffset();
      final int originalTermlength = rootTerm.getTerm().getLength();
      final CharSequence originalTermText = model.getSourceChars(originalTermStartOffset, originalTermlength);

      // Serves source characters from the copied term text by turning absolute unit offsets into
      // indexes within it; with the term at offset 120, offset 130 reads index 10.
      ISourceCharsProvider sourceProvider = new ISourceCharsProvider() {
          @Override
          public CharSequence getSourceChars (int startOffset_, int length_) throws CoreException
          {
            assert Utils.invariant(originalTermStartOffset <= startOffset_);
            assert Utils.invariant(startOffset_ + length_ <= originalTermStartOffset + originalTermlength);
            final int offset = startOffset_ - originalTermStartOffset;
            return originalTermText.subSequence(offset, offset + length_);
          }
          @Override
          public int getSourceCodePointAt (int offset_) throws CoreException
          {
            assert Utils.invariant(originalTermStartOffset <= offset_);
            final int index = offset_ - originalTermStartOffset;
            return Character.codePointAt(originalTermText, index);
          }

          @Override
          public int getSourceCodePointBefore (int offset_) throws CoreException
          {
            assert Utils.invariant(originalTermStartOffset <= offset_);
            final int index = offset_ - originalTermStartOffset;
            return Character.codePointBefore(originalTermText, index);
          }

          @Override
          public int getSourceStart () throws CoreException
          {
            return originalTermStartOffset;
          }

          @Override
          public int getSourceLength () throws CoreException
          {
            return originalTermlength;
          }
        };

      // A scanner built without source only answers canStickTogether, using the model's char
      // classification.
      final Scanner scanner = Scanner.builder().withLegacyCharClassification(model.getLegacyCharClassification()).build();
      ISyntaxProvider syntaxProvider = new ISyntaxProvider () {
          @Override
          public boolean canStickTogether (int c1, int c2) {
            return scanner.canStickTogether(c1, c2);
          }
        };

      List<Term> terms = new ArrayList<Term>(rewriteTerms.length);
      for (RootTerm.RewriteTerm rt : rewriteTerms) {
        Term subTerm = rt.getSubTerm();
        terms.add(subTerm);
      }

      // The edits go to a separate document that holds only the term text, so the unit's file is
      // not touched.
      IDocument document = new Document(originalTermText.toString());

      final DocumentChange change = new DocumentChange("Rename predicate", document);
      change.setEdit(new MultiTextEdit());
      // Turns absolute offsets into document indexes the same way; the insert edit always inserts
      // a single space.
      ChangeCreator changeCreator = new ChangeCreator() {
          @Override
          public void addReplaceEdit (int offset, int length, String text)
          {
            assert Utils.invariant(originalTermStartOffset <= offset);
            final int index = offset - originalTermStartOffset;
            change.addEdit(new ReplaceEdit(index, length, text));
          }
          @Override
          public void addInsertEdit (int offset, String text)
          {
            assert Utils.invariant(originalTermStartOffset <= offset);
            final int index = offset - originalTermStartOffset;
            change.addEdit(new InsertEdit(index, " "));
          }
        };
      createTermRenameChange(terms, nameText, changeCreator, sourceProvider, syntaxProvider);

      assert Utils.noop();
      // Applying the change edits only the separate document.
      change.perform(new NullProgressMonitor());
      assert Utils.noop();

      // re-read the changed text and compare with the rewritten term
      Scanner scanner_ = Scanner.builder().withLegacyCharClassification(model.getLegacyCharClassification()).withSource(document.get()).build();
      // The edited text is parsed with the operators in effect at the start of the original term.
      Term readTerm = new Parser(new TokenStream(scanner_), model.getOperatorsAt(originalTermStartOffset)).nextTerm(true);

      if (TermUtils.equivalent(rewritten, readTerm)) {
        assert (Utils.noop());
      }
      else {
        assert (Utils.unexpected());
      }
      return;
    }
    assert (Utils.unexpected());
  }

  // Makes all rewrite terms refer to the given root
  private RootTerm.RewriteTerm[] canonicalizeRoots (RootTerm root, RootTerm.RewriteTerm[] rewriteTerms)
  {
    RootTerm.RewriteTerm[] canonicals = new RootTerm.RewriteTerm[rewriteTerms.length];
    for (int i = 0; i < rewriteTerms.length; ++i) {
      RootTerm.RewriteTerm oldItem = rewriteTerms[i];
      RootTerm oldRootTerm = oldItem.getRootTerm();
      RootTerm.RewriteTerm canonical;
      // A different RootTerm object over the same underlying term is accepted: the item is
      // recreated on root, while items already on root are reused as they are.
      if (oldRootTerm != root) {
        assert Utils.invariant(oldRootTerm.getTerm() == root.getTerm());
        canonical = root.create(oldItem);
      }
      else {
        canonical = oldItem;
      }
      canonicals[i] = canonical;
    }
    return canonicals;
  }

  /**
   * Returns a new one-element array when terms is null, and otherwise what Utils.append gives for
   * terms followed by term.
   */
  private RootTerm.RewriteTerm[] adjoin (RootTerm.RewriteTerm[] terms, RootTerm.RewriteTerm term)
  {
    if (terms == null) {
      return new RootTerm.RewriteTerm[] { term };
    }
    return Utils.append(terms, term);
  }

  /**
   * Orders terms by start offset only; terms with the same start compare as equal and keep their
   * input order, because Arrays.sort on objects is stable.
   */
  private static Comparator<Term> termOffsetComparator = new Comparator<Term>() {
      @Override
      public int compare (Term o1, Term o2) {
        int offset1 = o1.getOffset();
        int offset2 = o2.getOffset();

        if (offset1 < offset2) {
          return -1;
        }
        else if (offset1 > offset2) {
          return +1;
        }
        return 0;
      }
    };

  // Sorts the terms by offset and drops terms overlapping an earlier term
  private Term[] pruneOverlaps (Set<ITerm> termSet, RefactoringStatus status)
  {
    // Only Term instances are kept; other ITerm values are dropped, and the array is shrunk to the
    // number kept.
    boolean reportedError = false;
    Term[] terms = new Term[termSet.size()];
    int i = 0;
    for (Iterator<ITerm> it = termSet.iterator(); it.hasNext();) {
      ITerm t = it.next();
      if (t instanceof Term) {
        terms[i++] = (Term) t;
      }
    }
    if (i < terms.length) {
      terms = Arrays.copyOfRange(terms, 0, i);
    }
    Arrays.sort(terms, termOffsetComparator);
    i = 0;
    int next;
    // Compacts in place: i is the next write slot and never passes first. Each kept term absorbs
    // the following terms that start before its end, so (offset,length) pairs (0,5),(0,5),(7,3)
    // keep (0,5) and (7,3). An absorbed term with the same range is a duplicate from another
    // model; any other overlap is reported once as fatal.
    for (int first = 0, n = terms.length; first < n; first = next) {
      Term prev = terms[i++] = terms[first];
      int prevStart = prev.getOffset();
      int prevEnd = prevStart + prev.getLength();
      for (next = first + 1; next < n; ++next) {
        Term term = terms[next];
        int termStart = term.getOffset();
        assert prevStart <= termStart;
        if (termStart >= prevEnd) {
          break;
        }
        first = next;
        terms[next] = null;
        if (!(prevStart == termStart && prev.getLength() == term.getLength())) {
          assert Utils.unexpected();
          if (!reportedError) {
            reportedError = true;
            mergeFatal(status, "Internal error, overlapping terms. Please report this error.");
          }
        }
      }
    }
    if (i < terms.length) {
      terms = Arrays.copyOf(terms, i);
    }
    return terms;
  }

  /**
   * Adds the term to the unit's set and creates that set on first use. With unwrapModulePrefix,
   * every leading Module:Goal layer is removed by taking its right operand, so m1:m2:foo(X) is
   * stored as foo(X).
   */
  private void addUnitTerm (ITerm term, IPrologLoadUnitHandle unit, Map<IPrologLoadUnitHandle, Set<ITerm>> terms, boolean unwrapModulePrefix)
  {
    Set<ITerm> unitTerms = terms.get(unit);

    if (unitTerms == null) {
      unitTerms = new HashSet<ITerm>();
      terms.put(unit, unitTerms);
    }

    ITerm unwrappedTerm = term;
    if (unwrapModulePrefix) {
      while (Term.isCompound(unwrappedTerm, Name.COLON, 2)) {
        ITerm tmp = unwrappedTerm.getArg(1);
        if (!Term.isCallable(tmp)) {
          assert Utils.tellme();
        }
        unwrappedTerm = tmp;
      }
    }

    unitTerms.add(unwrappedTerm);
  }

  // Checks that all clauses and directives of the predicate are covered by the collected terms
  private RefactoringStatus verifyPredicateHasBeenUpdated (PrologModelPredicate predicate, SubMonitor monitor)
  {
    SubMonitor pm = SubMonitor.convert(monitor, 10);
    RefactoringStatus status = new RefactoringStatus();
    assert iCallTermsValid;
    assert predicate != null;
    pm.setWorkRemaining(1);
    
    // Each clause head of the predicate must be among its unit's call terms, matched by identity
    // or by equal offset and length. A missing head is fatal, except in a reference project that
    // was not searched, where the head is left unchanged.
    for (PrologModelClause c : predicate.getClauses()) {
      
      if (iLocalOnly && !iUnit.equals(c.getModel().getUnit())) {
        assert Utils.happens();
        continue;
      }
      
      Term head = c.getHead();
      if (head == null) {
        assert Utils.unexpected();
        mergeNewFatal(status, "Could not locate all clauses of the predicate.");
        continue;
      }

      final IPrologLoadUnitHandle clauseUnit = c.getModel().getUnit();
      Term[] unitTerms = iCallTerms.get(clauseUnit);
      if (!contains(unitTerms, head)) {
        if (iSearchInReferenceProjects || !PrologModelManager.getPrologModelManager().isInReferenceProject(clauseUnit)) {
          assert Utils.unexpected();
          mergeNewFatal(status, "Not all clauses of the predicate was encountered during search.");
        }
        else {
          assert Utils.expect(unitTerms == null);
          // ignore the fact that the head was not changed
        }
      }
    }

    // A directive counts as covered when a collected call or reference term of its unit starts
    // inside the directive's text region. Uncovered directives in reference projects are skipped
    // when those projects were not searched; any other uncovered directive adds one error and ends
    // the loop.
    for (PrologModelDirective d : predicate.getDirectives()) {
      if (iLocalOnly && !iUnit.equals(d.getModel().getUnit())) {
        assert Utils.tellme();
        continue;
      }
      
      boolean found = false;
      PrologModelTerm dModelTerm = d.getTerm();
      Term dTerm = dModelTerm.getTerm();
      IPrologLoadUnitHandle dUnit = dModelTerm.getModel().getUnit();

      IRegion dRegion = dTerm.getRegion();

      if (dRegion != null) {
        Set<ITerm> unitTerms = new HashSet<ITerm>();
        Term[] unitCallTerms = iCallTerms.get(dUnit);
        Term[] unitRefTerms = iRefTerms.get(dUnit);

        if (unitCallTerms != null) {
          Collections.addAll(unitTerms, unitCallTerms);
        }
        if (unitRefTerms != null) {
          Collections.addAll(unitTerms, unitRefTerms);
        }

        int dStart = dRegion.getOffset();
        int dEnd = dStart + dRegion.getLength();

        Matching: for (ITerm t : unitTerms) {
          assert Utils.expect(t instanceof ITextLocated);
          if (t instanceof ITextLocated) {
            ITextLocated loc = (ITextLocated) t;
            IRegion tRegion = loc.getRegion();

            if (tRegion != null) {
              if (dStart <= tRegion.getOffset() && tRegion.getOffset() < dEnd) {
                found = true;
                break Matching;
              }
            }
            else {
              assert Utils.unexpected();
            }
          }
        }
      }
      else {
        assert Utils.unexpected();
      }
      if (!found) {
        IPrologLoadUnitHandle directiveUnit = d.getModel().getUnit();
        if (!iSearchInReferenceProjects && PrologModelManager.getPrologModelManager().isInReferenceProject(directiveUnit)) {
          assert Utils.tellme();
          // An uncovered reference-project directive is skipped and the check goes on with the
          // next directive.
          continue;
        }
        assert Utils.unexpected();
        mergeError(status, "Could not change the name in all affected directives. The refactoring may be incomplete or incorrect.");
        break;
      }
    }
    
    // Check that the predicate is not defined in projects unrelated to the current one
    if (!iLocalOnly) {
      // Outside local-only mode, each project that holds the predicate and is not a reference
      // project, not the unit's own project and not referenced by the unit's project is reported
      // as an error. If the unit has no project, or its references cannot be read, no project is
      // reported.
      IProject unitProject = PrologCore.getUnitWorkspaceProject(iUnit);
      for (IProject p : predicateProjects(predicate)) {
        if (PrologModelManager.getPrologModelManager().isInReferenceProject(p)) {
          assert Utils.noop();
        }
        else if (unitProject != null) {
          if (unitProject.equals(p)) {
            assert Utils.noop();
          }
          else {
            IProject[] referencedProjects = null;
            try {
              referencedProjects = unitProject.getReferencedProjects();
            }
            catch (CoreException e) {
              PluginLog.log(e);
            }
            if (referencedProjects != null) {
              if (Arrays.asList(referencedProjects).contains(p)) {
                assert Utils.noop(); // refactoring fine
              }
              else {
                mergeError(status, "The predicate is defined in the unreferenced project '" + p.getName() + 
                           "'. The refactoring may be incomplete or incorrect.");
              }
            }
          }
        }
      }
    }
    
    return status;
  }

  /**
   * Adds the fatal message only while no fatal error exists, so the first reason is kept.
   */
  private void mergeNewFatal (RefactoringStatus status, String msg)
  {
    if (!status.hasFatalError()) {
      mergeFatal(status, msg);
    }
  }

  /**
   * Returns the same status so callers can write return mergeFatal(...).
   */
  private RefactoringStatus mergeFatal (RefactoringStatus status, String msg)
  {
    merge(status, RefactoringStatus.createFatalErrorStatus(msg));
    return status;
  }

  private void mergeError (RefactoringStatus status, String msg)
  {
    merge(status, RefactoringStatus.createErrorStatus(msg));
  }

  private void mergeWarning (RefactoringStatus status, String msg)
  {
    merge(status, RefactoringStatus.createWarningStatus(msg));    
  }
    
  private void merge (RefactoringStatus status, RefactoringStatus newStatus)
  {
    status.merge(newStatus);
  }
    
  /**
   * A null array contains nothing. A term matches by identity or by equal offset and length, so a
   * copy of the same source range from another model still counts.
   */
  private boolean contains (Term[] terms, Term term)
  {
    if (terms == null) return false;
    for(Term t : terms) {
      if (t == term) {
        return true;
      }
      if (t.getOffset() == term.getOffset()) {
        assert Utils.happens();
        if (t.getLength() == term.getLength()) {
          assert Utils.happens();
          return true;
        }
      }
    }
    return false;
  }

  /**
   * Adds pred and, transitively, every candidate from allMatchingPredicates whose clauses share
   * source text with a predicate added in the previous round. Once any multifile predicate is
   * involved, at the start or on the way, every multifile candidate joins as well. Candidates that
   * are already affected are removed first, and the loop stops after a round that adds nothing.
   */
  private void addClauseOverlappingPreds (PrologModelPredicate pred,
                                          Set<PrologModelPredicate> allMatchingPredicates,
                                          Set<PrologModelPredicate> affectedPreds)
  {
    Set<PrologModelPredicate> candidatePreds = new HashSet<PrologModelPredicate>(allMatchingPredicates);

    boolean affectsMultifile = pred.isDeclaredMultifile();
    if (!affectsMultifile && !affectedPreds.isEmpty()) {
      for (PrologModelPredicate p : affectedPreds) {
        if (p.isDeclaredMultifile()) {
          assert Utils.tellme();
          affectsMultifile = true;
          break;
        }
      }
    }

    candidatePreds.removeAll(affectedPreds);
    Set<PrologModelPredicate> newRelatedPreds = new HashSet<PrologModelPredicate>();
    newRelatedPreds.add(pred);

    // Add, until closure, the candidates whose clauses overlap a related predicate,
    // or all multifile candidates once a multifile predicate is involved
    do {
      final Set<PrologModelPredicate> nextNewRelatedPreds = new HashSet<PrologModelPredicate>();

      affectedPreds.addAll(newRelatedPreds);
      candidatePreds.removeAll(newRelatedPreds);

      for (PrologModelPredicate rp : newRelatedPreds) {
        for (PrologModelPredicate cp : candidatePreds) {
          if (affectsMultifile && cp.isDeclaredMultifile()) {
            nextNewRelatedPreds.add(cp);
          }
          else {
            if (clausesOverlaps(rp, cp)) {
              nextNewRelatedPreds.add(cp);
              affectsMultifile |= cp.isDeclaredMultifile();
            }
          }
        }
      }

      newRelatedPreds = nextNewRelatedPreds;
    } while (!newRelatedPreds.isEmpty());
  }

  /**
   * Resolves each tuple's reference in its own model and gathers the predicates found; references
   * that do not resolve are skipped.
   */
  private void collectPreds (Collection<Tuple> tuples, Set<PrologModelPredicate> allPreds, SubMonitor monitor)
  {
    SubMonitor pm = SubMonitor.convert(monitor, tuples.size());

    for (Tuple tuple : tuples) {
      IQualifiedFunctorReference p = tuple.getRef();
      PrologLoadUnitModel model = tuple.getModel();
      PrologModelPredicate refPred = model.getPredicate(p, pm.newChild(1));

      if (refPred != null) {
        allPreds.add(refPred);
      }
    }
  }
    
  /**
   * Two predicates overlap when some clause of each lies in the same unit with intersecting
   * half-open ranges: [10,20) and [10,20) overlap, [10,20) and [20,25) do not. A predicate
   * overlaps itself, and predicates with no unit in common are rejected without comparing clauses.
   */
  private boolean clausesOverlaps (PrologModelPredicate p1, PrologModelPredicate p2)
  {
    if (p1 == p2) {
      assert Utils.tellme();
      return true;
    }

    final HashSet<IPrologLoadUnitHandle> units1 = predicateUnits(p1);
    final HashSet<IPrologLoadUnitHandle> units2 = predicateUnits(p2);

    if (Collections.disjoint(units1, units2)) {
      assert Utils.happens();
      return false;
    }

    for (PrologModelClause c1 : p1.getClauses()) {
      IPrologLoadUnitHandle unit1 = c1.getModel().getUnit();
      int offset1 = c1.getOffset();
      int end1 = offset1 + c1.getLength();
      for (PrologModelClause c2 : p2.getClauses()) {
        IPrologLoadUnitHandle unit2 = c2.getModel().getUnit();
        if (!unit1.equals(unit2)) {
          assert Utils.happens();
          continue;
        }
        int offset2 = c2.getOffset();
        int end2 = offset2 + c2.getLength();

        if (
            (offset1 <= offset2 && offset2 < end1) || (offset2 <= offset1 && offset1 < end2)
            ) {
          assert Utils.expect(offset1 == offset2 && end1 == end2);
          assert Utils.happens();
          return true;
        }
        else {
          // disjoint offset regions
          continue;
        }
      }
    }

    return false;
  }

  /**
   * Adds the predicate's projects, then either every accessible workspace project or the related
   * projects, and finally the current unit's project; the returned status is always empty.
   */
  private RefactoringStatus addSearchedProjects (PrologModelPredicate pred,
                                                 IProject unitProject,
                                                 HashSet<IProject> searchedProjects)
  {
    assert !iLocalOnly;

    RefactoringStatus status = new RefactoringStatus();
    Set<IProject> predProjects = predicateProjects(pred);

    searchedProjects.addAll(predProjects);

    if (iSearchAllProjects) {
      searchedProjects.addAll(getAccessibleProjectsInWorkspace());
    }
    else {
      Collection<IProject> relatedProjects = relatedProjects(predProjects, iSearchInReferenceProjects);
      searchedProjects.addAll(relatedProjects);
    }

    if (unitProject != null) {
      searchedProjects.add(unitProject);
    }

    return status;
  }

  /**
   * Maps each unit of the predicate to its workspace project, skipping units outside any project,
   * and also adds the project of the predicate's own model unit.
   */
  private Set<IProject> predicateProjects (PrologModelPredicate pred)
  {
    final HashSet<IProject> predProjects = new HashSet<IProject>();
    final Set<IPrologLoadUnitHandle> predUnits = predicateUnits(pred);
    for (IPrologLoadUnitHandle unit : predUnits) {
      IProject project = PrologCore.getUnitWorkspaceProject(unit);
      if (project != null) {
        predProjects.add(project);
      }
    }
    final IProject predProj = PrologCore.getUnitWorkspaceProject(pred.getModel().getUnit());
    if (predProj != null) {
      assert Utils.expect(predProjects.contains(predProj));
      predProjects.add(predProj);
    }
    assert Utils.expect(predProjects.size() == 1);
    return predProjects;
  }

  /**
   * Collects the units of every clause and directive of the predicate, whatever model they were
   * read in.
   */
  private HashSet<IPrologLoadUnitHandle> predicateUnits (PrologModelPredicate pred)
  {
    final HashSet<IPrologLoadUnitHandle> units = new HashSet<IPrologLoadUnitHandle>();
    for (PrologModelClause clause : pred.getClauses()) {
      units.add(clause.getTerm().getModel().getUnit());
    }
    for (PrologModelDirective directive : pred.getDirectives()) {
      units.add(directive.getTerm().getModel().getUnit());
    }
    return units;
  }

  /**
   * Like predicateUnits but keeps the models, so a unit read under two models gives two entries.
   */
  private HashSet<PrologLoadUnitModel> predicateModels (PrologModelPredicate pred)
  {
    final HashSet<PrologLoadUnitModel> models = new HashSet<PrologLoadUnitModel>();
    for (PrologModelClause clause : pred.getClauses()) {
      models.add(clause.getTerm().getModel());
    }
    for (PrologModelDirective directive : pred.getDirectives()) {
      models.add(directive.getTerm().getModel());
    }
    return models;
  }

  /**
   * Builds the projects to search besides the given ones. All accessible projects are added if any
   * given project is a reference project, and all reference projects when addImplicitlyReferenced
   * is set and a given project is accessible. The accessible projects that each given project
   * references or is referenced by are always added. Failing to read a project's references is
   * logged, and those references are skipped.
   */
  private Set<IProject> relatedProjects (Collection<IProject> projects, boolean addImplicitlyReferenced)
  {
    HashSet<IProject> relatedProjects = new HashSet<IProject>();

    boolean someAccessibleProject = false;
    boolean someReferenceProject = false;

    for (IProject p : projects) {
      assert Utils.invariant(p.isAccessible());
      if (p.isAccessible()) {
        someAccessibleProject = true;
        break;
      }
    }
    assert Utils.expect(someAccessibleProject);

    for (IProject p : projects) {
      assert Utils.invariant(p.isAccessible());
      if (p.isAccessible() && PrologModelManager.getPrologModelManager().isInReferenceProject(p)) {
        someReferenceProject = true;
        break;
      }
    }
    if (someReferenceProject) {
      assert Utils.tellme();
      relatedProjects.addAll(getAccessibleProjectsInWorkspace());
    }

    if (addImplicitlyReferenced && someAccessibleProject) {
      relatedProjects.addAll(getReferenceProjectsInWorkspace());
    }

    // always add referenced projects
    for (IProject p : projects) {
      try {
        for (IProject referenced : p.getReferencedProjects()) {
          if (referenced.isAccessible()) {
            relatedProjects.add(referenced);
          }
          else {
            assert Utils.tellme();
          }
        }
      }
      catch (CoreException e) {
        PluginLog.log(e);
      }
    }

    // always add referencing projects
    for (IProject p : projects) {
      for (IProject referencing : p.getReferencingProjects()) {
        if (referencing.isAccessible()) {
          relatedProjects.add(referencing);
        }
        else {
          assert Utils.tellme();
        }
      }
    }
    return relatedProjects;
  }

  /**
   * Filters the accessible workspace projects down to those the model manager counts as reference
   * projects.
   */
  private Collection<IProject> getReferenceProjectsInWorkspace ()
  {
    Collection<IProject> projects = new ArrayList<IProject>();
    for (IProject project : getAccessibleProjectsInWorkspace()) {
      if (PrologModelManager.getPrologModelManager().isInReferenceProject(project)) {
        projects.add(project);
      }
    }
    return projects;
  }

  /**
   * Lists the workspace projects that are accessible; closed or missing projects are left out.
   */
  private Collection<IProject> getAccessibleProjectsInWorkspace ()
  {
    Collection<IProject> projects = new ArrayList<IProject>();
    IProject[] workspaceProjects = ResourcesPlugin.getWorkspace().getRoot().getProjects();
    for (IProject project : workspaceProjects) {
      if (project.isAccessible()) {
        projects.add(project);
      }
    }
    return projects;
  }

  /**
   * Needs a successful checkFinalConditions beforehand; it delegates to
   * createPredicateRenameChange and calls done on the caller's monitor when one is given.
   */
  @Override
  public Change createChange (IProgressMonitor pm_) throws CoreException, OperationCanceledException
  {
    SubMonitor pm = SubMonitor.convert(pm_, "Creating change...", 1);
    try {
      assert Utils.invariant(iFile != null);
      return createPredicateRenameChange(pm.newChild(1));
    }
    finally {
      if (pm_ != null) {
        pm_.done();
      }
    }
  }

  /**
   * Builds a synthetic composite with one TextFileChange per unit to change; if the new name
   * equals the original, the composite stays empty. Each unit's edits use the model chosen in
   * iModels, so the token stickiness checks follow that model's char classification.
   */
  private Change createPredicateRenameChange (IProgressMonitor pm) throws CoreException
  {
    assert Utils.invariant(iCallTermsValid);

    try {
      CompositeChange compositeChange = new CompositeChange("Rename predicate");
      compositeChange.markAsSynthetic();

      if (getOriginalName().equals(iValidatedName)) {
        assert Utils.noop();
      }
      else {
        IPrologLoadUnitHandle[] units = getUnitsToChange();
        SubMonitor unitMonitor = SubMonitor.convert(pm, units.length);
        for (IPrologLoadUnitHandle unit : units) {
          // All edits of a unit go under one MultiTextEdit root, so they apply together against
          // the original offsets.
          final TextFileChange change = new TextFileChange("Rename predicate", unit.getFile());
          change.setEdit(new MultiTextEdit());

          PrologLoadUnitModel model = iModels.get(unit);
          assert (Utils.invariant(model != null));
          
          createPredicateRenameChange(iNameText,
                                      Arrays.asList(getPredicateRenameTerms(unit)),
                                      model,
                                      new ChangeCreator()
                                      {                                        
                                        @Override
                                        public void addReplaceEdit (int offset, int length, String text)
                                        {
                                          change.addEdit(new ReplaceEdit(offset, length, text));
                                        }

                                        @Override
                                        public void addInsertEdit(int offset, String text)
                                        {
                                          change.addEdit(new InsertEdit(offset, " "));
                                        }
                                      });
          compositeChange.add(change);
          unitMonitor.worked(1);
        }
      }
      return compositeChange;
    }
    finally {
      if (pm != null) {
        pm.done();
      }
    }
  }

  /**
   * The units come from both term maps. A unit is changed only if it is outside reference projects
   * or changes there are allowed, and only if it has an accessible workspace file.
   */
  private IPrologLoadUnitHandle[] getUnitsToChange ()
  {
    assert Utils.invariant(iCallTermsValid);

    Set<IPrologLoadUnitHandle> units = new HashSet<IPrologLoadUnitHandle>();
    for (IPrologLoadUnitHandle unit : getUnits()) {

      if (iLocalOnly && !iUnit.equals(unit)) {
        assert Utils.unexpected();
        continue;
      }
      if (!PrologModelManager.getPrologModelManager().isInReferenceProject(unit)
          || getPerformChangeInReferenceProject()) {
        
        assert !iLocalOnly || iUnit.equals(unit);

        IFile file_ = unit.getFile();
        if (file_ != null) {
          if (file_.isAccessible()) {
            assert Utils.invariant(file_ != null && file_.isAccessible());
            units.add(unit);
          }
        }
        else {
          assert Utils.tellme();
        }
      }
    }
    return units.toArray(new IPrologLoadUnitHandle[units.size()]);
  }
  
  /**
   * Decides where edits go, so the same rename code can fill a real file change or a separate
   * document; by default an insertion is a zero-length replace.
   */
  private static abstract class ChangeCreator
  {
    public abstract void addReplaceEdit (int offset, int length, String text);
    public void addInsertEdit(int offset, String text)
    {
      addReplaceEdit(offset, 0, text);
    }

  }

  /**
   * Picks the terms whose name region is replaced: whole call terms, whose name region is the
   * functor, and for reference terms the atom of a Name/Arity pair or otherwise the callable
   * itself. A reference foo/2 contributes the atom foo, not the slash term.
   */
  private Term[] getPredicateRenameTerms (IPrologLoadUnitHandle unit)
  {
    Term[] callTerms = iCallTerms.get(unit);
    Term[] refTerms = iRefTerms.get(unit);
    assert Utils.expect((callTerms != null && callTerms.length > 0) || (refTerms != null && refTerms.length > 0));
    List<Term> terms = new ArrayList<Term>();
    if (callTerms != null) {
      for (Term t : callTerms) {
        assert Utils.invariant(Term.isCallable(t));
        assert Utils.invariant(t.getNameRegion() != null);
        if (Term.isCallable(t)) {
          terms.add(t);
        }
      }
    }
    if (refTerms != null) {
      for (Term t : refTerms) {
        assert Utils.invariant(Term.isCallable(t));
        assert Utils.invariant(!Term.isCallable(t, Name.COLON));
        if (Term.isCompound(t, Name.SLASH, 2)) {
          // Name/Arity: rename the name argument
          Term name = t.getArg(0);
          assert Utils.expect(Term.isAtom(name));
          if (Term.isAtom(name)) {
            terms.add(name);
          }
        }
        else {
          Term name = t;
          assert Utils.expect(Term.isCallable(name));
          if (Term.isCallable(name)) {
            terms.add(name);
          }
        }
      }
    }
    return Term.toArray(terms);
  }

  /**
   * Uses the model as the source provider and builds a scanner with the model's char
   * classification to answer stickiness questions, then renames every term; a null model makes it
   * do nothing.
   */
  private void createPredicateRenameChange (String nameText,
                                            Iterable<? extends INamedTextLocated> renameTerms,
                                            PrologLoadUnitModel model_,
                                            ChangeCreator changeCreator) throws CoreException
  {
    assert (Utils.invariant(model_ != null));
    PrologLoadUnitModel model = model_;
    if (model == null) {
      return;
    }

    assert (Utils.invariant(Utils.all(renameTerms, new Utils.IPredicate<INamedTextLocated> () {
          @Override
          public boolean valueOf (INamedTextLocated param)
          {
            if (param instanceof Term) {
              if (Term.isCallable((Term) param)) {
                return true;
              }
              else {
                return false;
              }
            }
            else {
              return false;
            }
          }
          
        })));

    // The model itself supplies characters and code points, so the stickiness checks see the
    // unit's real text around each name.
    ISourceCharsProvider sourceProvider = (ISourceCharsProvider) model;

    final Scanner scanner = Scanner.builder().withLegacyCharClassification(model.getLegacyCharClassification()).build();
    ISyntaxProvider syntaxProvider = new ISyntaxProvider () {
        @Override
        public boolean canStickTogether (int c1, int c2) {
          return scanner.canStickTogether(c1, c2);
        }
      };
    
    createTermRenameChange(renameTerms, nameText, changeCreator, sourceProvider, syntaxProvider);
  }

  /**
   * For each term, replaces its name region with nameText, then adds any spaces needed on either
   * side; terms without a name region are skipped.
   */
  private void createTermRenameChange (Iterable<? extends INamedTextLocated> terms,
                                       final String nameText,
                                       ChangeCreator changes,
                                       ISourceCharsProvider sourceProvider,
                                       ISyntaxProvider syntaxProvider)
      throws CoreException
  {
    for (INamedTextLocated t : terms) {
      IRegion nameRegion = t.getNameRegion();
      assert Utils.invariant(nameRegion != null);
      if (nameRegion != null) {
        changes.addReplaceEdit(nameRegion.getOffset(), nameRegion.getLength(), nameText);

        addEditsToPreventStickiness(nameText, nameRegion, changes, sourceProvider, syntaxProvider);
      }
    }
  }

  /**
   * Joins the units of both term maps, each unit once.
   */
  private IPrologLoadUnitHandle[] getUnits()
  {
    Set<IPrologLoadUnitHandle> units = new HashSet<IPrologLoadUnitHandle>();
    units.addAll(iCallTerms.keySet());
    units.addAll(iRefTerms.keySet());

    return units.toArray(new IPrologLoadUnitHandle[units.size()]);
  }

  // Inserts spaces where the new name would otherwise join with the surrounding characters into one token
  private void addEditsToPreventStickiness(final String nameText,
                                           IRegion nameRegion,
                                           ChangeCreator changes,
                                           ISourceCharsProvider sourceProvider,
                                           ISyntaxProvider syntaxProvider)
    throws CoreException
  {
    // Compares the source code point just before the region with the first code point of the new
    // name, and the last code point of the new name with the source code point at the region's
    // end. If the character before the region can stick to the new name's first character, a space
    // goes before the name. The leading check is skipped at the very start of the source.
    int startOffset = nameRegion.getOffset();
    int endOffsetExclusive = nameRegion.getOffset() + nameRegion.getLength();
    // check first
    if (startOffset > sourceProvider.getSourceStart()
        && syntaxProvider.canStickTogether(sourceProvider.getSourceCodePointBefore(startOffset), nameText.codePointAt(0))) {
      changes.addInsertEdit(nameRegion.getOffset(), " ");
    }
    // check last
    if (syntaxProvider.canStickTogether(nameText.codePointBefore(nameText.length()), sourceProvider.getSourceCodePointAt(endOffsetExclusive))) {
      changes.addInsertEdit(nameRegion.getOffset() + nameRegion.getLength(), " ");
    }
  }

  @Override
  public String toString ()
  {
    StringBuilder builder = new StringBuilder();
    builder.append("ExperimentalFunctionalityRefactoring [");
    if (iModel != null) {
      builder.append("iModel=");
      builder.append(iModel);
      builder.append(", ");
    }
    builder.append("]");
    return builder.toString();
  }

  protected PrologLoadUnitModel getModel ()
  {
    assert iModel != null;
    return iModel;
  }

  /**
   * Reads the text followed by a newline and a full stop as one Prolog term and accepts it only if
   * it is an atom; empty text, unreadable text and non-atoms each add a fatal error and return
   * null.
   */
  private Term validatePredicateName(String string, RefactoringStatus status)
  {
    assert Utils.expect(string != null);

    if (string == null || string.isEmpty()) {
      mergeFatal(status, "The name is not a valid predicate name.");
      return null;
    }

    Term t = PrologCore.readFromString(string + "\n.");
    if (t == null) {
      mergeFatal(status, "Incorrect atom syntax.");
      return null;
    }

    if (t.isAtom()) {
      assert Utils.invariant(t.getName() != null);
      return t;
    }
    else {
      mergeFatal(status, "Incorrect atom syntax.");
      return null;
    }
  }

  /**
   * Validates the candidate name and registers the status as the refactoring's status; on success
   * it sets iNameText and iValidatedName and then runs the quick conflict checks on the new name.
   */
  private RefactoringStatus setPredicateName (String string)
  {
    RefactoringStatus status = new RefactoringStatus();

    this.setStatus(status);

    Term t = validatePredicateName(string, status);
    if (status.hasFatalError()) {
      return status;
    }

    // The name text is the token span of the atom, without surrounding whitespace and brackets
    CSTNodeTerm cst = t.getCST().unbracket();

    // The token span is measured within the parsed string, so surrounding blanks and brackets are
    // dropped: " (foo) " gives "foo", while a quoted atom keeps its quotes.
    int start = Integer.MAX_VALUE;
    int end = Integer.MIN_VALUE;
    for (Token token : cst.getTokens()) {
      int tStart = token.getOffset();
      int tEnd = tStart + token.getLength();
      start = Math.min(start, tStart);
      end = Math.max(end, tEnd);
    }
    assert Utils.invariant(start < end);
    assert Utils.invariant(start >= 0 && start < string.length());
    assert Utils.invariant(end > 0 && end <= string.length());

    iNameText = string.substring(start, end);
    assert Utils.invariant(!iNameText.isEmpty());
    iValidatedName = t.getName();
    assert Utils.invariant(iValidatedName != null);
        
    if (!status.hasFatalError()) {
      status.merge(quickCheckPredicateNameConflicts());
    }

    assert iValidatedName == null || (iNameText != null && !iNameText.isEmpty());

    return status;
  }

  /**
   * Checks only the current model: an existing predicate with the new name and the same arity and
   * module, or the new name being an operator, each adds a non-fatal error. Nothing is checked
   * while the name is unchanged.
   */
  private RefactoringStatus quickCheckPredicateNameConflicts ()
  {
    RefactoringStatus status = new RefactoringStatus();

    if (iModel != null && iValidatedName != null) {
      if (!iValidatedName.equals(iPredRef.getName())) {
        assert Utils.noop();

        IQualifiedFunctorReference newPredRef = PrologLoadUnitModelManager.makePredicateKey(iValidatedName, iPredRef.getArity(), iPredRef.getModule());
        PrologModelPredicate newPred = iModel.getPredicate(newPredRef, new NullProgressMonitor());
        if (newPred != null) {
          status.merge(RefactoringStatus.createErrorStatus("A predicate with that name already exists. The refactoring may be incomplete or incorrect."));
        }
      }

      if (!status.hasFatalError() && !iValidatedName.equals(iPredRef.getName())) {
        // Operator vs. Predicate name clash
        if (isOperator(iValidatedName, iModel)) {
          status.merge(RefactoringStatus.createErrorStatus("The new name is an operator. The refactoring may be incomplete or incorrect."));
        }
      }
    }

    return status;
  }

  protected PrologModelTextElement getTextElement ()
  {
    return iTextElement;
  }

  protected PrologModelTerm getTerm ()
  {
    return iTerm;
  }

  protected IName getOriginalName ()
  {
    IName name = iPredRef.getName();
    assert name != null;
    return name;
  }

  @Override
  public String getNameText ()
  {
    return iNameText;
  }

  @Override
  public RefactoringStatus setNewName (String string)
  {
    return setPredicateName(string);
  }

  /**
   * Forces a preview whenever the selection or its unit holds recovered syntax errors, the same
   * conditions that make checkInitialConditions add its error.
   */
  @Override
  public boolean getForcePreview ()
  {
    if (getTextElement() != null && getTextElement().getTerm().getTerm().isRecovered()) {
      assert Utils.invariant(iModel == null || iModel.isRecovered());
      return true;
    }
    else if (iModel != null && iModel.isRecovered()) {
      return true;
    }
    return false;
  }

  @Override
  public boolean getRenameallArities ()
  {
    return iAllArities;
  }

  @Override
  public void setRenameallArities (boolean value)
  {
    iAllArities = value;
  }

  @Override
  public boolean getRenameLocalOnly ()
  {
    return iLocalOnly;
  }

  @Override
  public void setRenameLocalOnly (boolean value)
  {
    iLocalOnly = value;
  }

  /**
   * Wraps one collector result (term, unit, resolved reference, model) and marks it as a call or a
   * reference. Equality needs the same subclass and an equal four-tuple, so the same result seen
   * as a call and as a reference gives two distinct tuples in hash sets.
   */
  private abstract static class Tuple
  {
    private final FourTuple<ITerm, IPrologLoadUnitHandle, IQualifiedFunctorReference, PrologLoadUnitModel> iTuple;

    public static Tuple createCallTuple (FourTuple<ITerm, IPrologLoadUnitHandle, IQualifiedFunctorReference, PrologLoadUnitModel> tuple)
    {
      return new CallTuple(tuple);
    }

    public static Tuple createRefTuple (FourTuple<ITerm, IPrologLoadUnitHandle, IQualifiedFunctorReference, PrologLoadUnitModel> tuple)
    {
      return new RefTuple(tuple);
    }

    private static class CallTuple extends Tuple
    {
      public CallTuple(FourTuple<ITerm, IPrologLoadUnitHandle, IQualifiedFunctorReference, PrologLoadUnitModel> tuple)
      {
        super(tuple);
      }

      @Override
      public boolean isRefTuple ()
      {
        return false;
      }
    }

    private static class RefTuple extends Tuple
    {
      public RefTuple(FourTuple<ITerm, IPrologLoadUnitHandle, IQualifiedFunctorReference, PrologLoadUnitModel> tuple)
      {
        super(tuple);
      }

      @Override
      public boolean isRefTuple ()
      {
        return true;
      }
    }

    public Tuple(FourTuple<ITerm, IPrologLoadUnitHandle, IQualifiedFunctorReference, PrologLoadUnitModel> tuple)
    {
      assert tuple != null;
      iTuple = tuple;
    }

    public abstract boolean isRefTuple ();

    public FourTuple<ITerm, IPrologLoadUnitHandle, IQualifiedFunctorReference, PrologLoadUnitModel> getTuple ()
    {
      return iTuple;
    }

    public ITerm getTerm()
    {
      return getTuple().getA();
    }

    public IPrologLoadUnitHandle getUnit()
    {
      return getTuple().getB();
    }

    public IQualifiedFunctorReference getRef()
    {
      return getTuple().getC();
    }

    public PrologLoadUnitModel getModel()
    {
      return getTuple().getD();
    }

    /**
     * Resolves the predicate without a progress monitor; toString uses this form.
     */
    public PrologModelPredicate getPredicate()
    {
      return getPredicate(null);
    }

    public PrologModelPredicate getPredicate(IProgressMonitor pm)
    {
      return getModel().getPredicate(getRef(), pm);
    }

    @Override
    public int hashCode ()
    {
      return getTuple().hashCode();
    }

    @Override
    public boolean equals (Object obj)
    {
      if (this == obj)
        return true;
      if (obj == null)
        return false;
      if (getClass() != obj.getClass())
        return false;
      Tuple other = (Tuple) obj;
      if (iTuple == null) {
        if (other.iTuple != null)
          return false;
      }
      else if (!iTuple.equals(other.iTuple))
        return false;
      return true;
    }

    @Override
    public String toString ()
    {
      StringBuilder builder = new StringBuilder();
      builder.append("Tuple [");
      if (getTerm() != null) {
        builder.append("getTerm()=");
        builder.append(getTerm());
        builder.append(", ");
      }
      if (getUnit() != null) {
        builder.append("getUnit()=");
        builder.append(getUnit());
        builder.append(", ");
      }
      if (getRef() != null) {
        builder.append("getRef()=");
        builder.append(getRef());
        builder.append(", ");
      }
      if (getModel() != null) {
        builder.append("getModel()=");
        builder.append(getModel());
        builder.append(", ");
      }
      if (getPredicate() != null) {
        builder.append("getPredicate()=");
        builder.append(getPredicate());
      }
      builder.append("]");
      return builder.toString();
    }
  }
}
