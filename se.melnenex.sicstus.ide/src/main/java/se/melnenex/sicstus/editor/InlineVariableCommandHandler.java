/*
 * Inlines a named Prolog variable that the user selected in an editor. It finds the =/2 or is/2
 * goal that defines the variable in the enclosing clause or directive, puts a copy of the value at
 * each occurrence, removes that goal, and applies the change as a text replacement. execute reads
 * the selection, collects the clause's goals by functor, picks the defining goal and its ,/2
 * parent, and passes them to createReplacement. createReplacement re-reads the document text,
 * checks that it still matches the model, and finds the same terms in the new parse by path. The
 * two inlineVariable overloads build the rewritten term with its portray information, and the
 * written result is re-parsed and compared before it becomes a region and text for
 * ReplaceTextRefactoring.
 */
package se.melnenex.sicstus.editor;

import com.github.krukow.clj_lang.IPersistentList;
import com.github.krukow.clj_lang.PersistentHashSet;
import com.github.krukow.clj_lang.PersistentList;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IRegion;
import org.eclipse.jface.text.ITextSelection;
import org.eclipse.jface.text.Region;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.ltk.core.refactoring.RefactoringStatus;
import org.eclipse.ui.texteditor.ITextEditor;

import se.melnenex.sicstus.core.CallableTerm;
import se.melnenex.sicstus.core.IError;
import se.melnenex.sicstus.core.IPrologElement;
import se.melnenex.sicstus.core.IPrologLoadUnitHandle;
import se.melnenex.sicstus.core.ITerm;
import se.melnenex.sicstus.core.IVariableTerm;
import se.melnenex.sicstus.core.PrologCore;
import se.melnenex.sicstus.core.ReplaceTextRefactoring;
import se.melnenex.sicstus.core.TermSelector;
import se.melnenex.sicstus.core.TermUtils;
import se.melnenex.sicstus.core.VariableTerm;
import se.melnenex.sicstus.core.model.PrologLoadUnitModel;
import se.melnenex.sicstus.core.model.PrologModelTextElement;
import se.melnenex.sicstus.core.model.TermIterator;
import se.melnenex.sicstus.ide.plugin.DebugTracer;
import se.melnenex.sicstus.ide.plugin.PluginLog;
import se.melnenex.sicstus.scanner.AbstractPrologTextTermVisitor;
import se.melnenex.sicstus.scanner.IName;
import se.melnenex.sicstus.scanner.IQualifiedFunctorReference;
import se.melnenex.sicstus.scanner.ITextLocated;
import se.melnenex.sicstus.scanner.Name;
import se.melnenex.sicstus.scanner.PrePostOrderPrologTextTermVisitor;
import se.melnenex.sicstus.scanner.PrologTextItem;
import se.melnenex.sicstus.scanner.Term;
import se.melnenex.sicstus.scanner.Writer;
import se.melnenex.sicstus.ui.utils.RegionUtils;
import se.melnenex.sicstus.utils.Pair;
import se.melnenex.sicstus.utils.PersistentUtils;
import se.melnenex.sicstus.utils.Utils;

/**
 * Command handler for the inline-variable action. It does its work in execute and keeps no state
 * between calls apart from the shared tracer.
 */
public class InlineVariableCommandHandler extends AbstractHandler {
  
  /**
   * Every use of this tracer sits inside an assert statement, so tracing runs only when assertions
   * are enabled.
   */
  protected static final DebugTracer DEBUG = new DebugTracer();

  @Override
  public Object execute(ExecutionEvent event) throws ExecutionException
  {
    assert DEBUG.ENTER("Enter IntroduceVariableCommandHandler#execute()");
    try {
      final ISelection sel = HandlerUtil.getCurrentSelection(event);
      // A selection that is not a text selection leaves this null, and the guard below then does
      // nothing.
      final ITextSelection textSelection = (sel instanceof ITextSelection) ? (ITextSelection) sel : null;
      final ITextEditor editor = HandlerUtil.getActiveTextEditor(event);
      final RefactoringCommandUtil.SelectionInfo selectionInfo = RefactoringCommandUtil.selectionInfo(event);
      assert DEBUG.NESTING("selectionInfo: {0}", selectionInfo);
      final String refactoringName = "Introduce Variable";
      final PrologModelTextElement textElement = selectionInfo != null ? selectionInfo.getPrologModelTextElement() : null;
      final IDocument document = Utils.expectNonNull(HandlerUtil.getActiveDocument(event));
      // If any of these inputs is missing, the handler returns null silently, with no dialog.
      if (document != null && selectionInfo != null && textSelection != null && textElement != null) {
        final int selectionOffset = textSelection.getOffset();
        final int selectionLength = textSelection.getLength();
        final PrologLoadUnitModel model = Utils.expectNonNull(selectionInfo.getModel());
        final ITerm selectedTerm = RefactoringCommandUtil.selectedTerm(selectionOffset, selectionLength, textElement);
        // Only a named variable can be inlined. Each anonymous variable `_` is a distinct
        // variable, so there is no single definition to inline.
        if (model != null && selectedTerm != null && Term.isNonAnonymousVariable(selectedTerm)) {
          final RefactoringStatus status = new RefactoringStatus();
          ReplaceTextRefactoring refactoring = null;
          // This is the selected occurrence itself. The searches below use identity (==) on it to
          // tell it apart from other occurrences that have the same name.
          final ITerm variableTerm = selectedTerm;
          IName variableName = variableTerm.getName();

          ITerm definingGoalValue = null;
          ITerm goalTerm = null;
          ITerm valueTerm = null;
          ITerm parentConjunct = null;

          final Term textTerm = textElement.getTerm().getTerm();
          // Maps each subterm of the clause to its Parent record. It is used to skip goals with
          // suppressed arguments and to test whether an occurrence sits in an evaluable context.
          final Map<ITerm, PrePostOrderPrologTextTermVisitor.Parent> parentMap = PortrayedTermUtils.parentMap(textTerm, true, true, model, null);
          final EnumSet<PrologModelTextElement.CalleesOption> options = EnumSet.of(PrologModelTextElement.CalleesOption.VISIT_CONTROL);
          // Only the callees map is supplied. The other result maps are passed as null, so only
          // the goals called from this text element are collected, keyed by functor.
          final java.util.Map<IQualifiedFunctorReference, IPersistentList<Pair<ITerm, IPrologLoadUnitHandle>>> callees = new HashMap<>();
          final java.util.Map<IPrologElement, IPersistentList<Pair<ITerm,IPrologLoadUnitHandle>>> others = null;
          final java.util.Map<IQualifiedFunctorReference, IPersistentList<Pair<ITerm, IPrologLoadUnitHandle>>> references = null;
          final java.util.Map<IName, IPersistentList<Pair<ITerm, IPrologLoadUnitHandle>>> modules = null;
          final java.util.Map<IQualifiedFunctorReference, IPersistentList<Pair<ITerm, IPrologLoadUnitHandle>>> foreignSymbols = null;
          textElement.getCallees(new NullProgressMonitor(), callees, others, references, modules, foreignSymbols, options);

          IPersistentList<Pair<ITerm, IPrologLoadUnitHandle>> conjuncts = PersistentList.emptyList();
          IPersistentList<Pair<ITerm, IPrologLoadUnitHandle>> unifications = PersistentList.emptyList();
          IPersistentList<Pair<ITerm, IPrologLoadUnitHandle>> ises = PersistentList.emptyList();
          // Splits the callees into three lists: ,/2 conjunctions, =/2 unifications and is/2
          // evaluations. The invariants assert that each functor key appears at most once.
          for (Map.Entry<IQualifiedFunctorReference, IPersistentList<Pair<ITerm, IPrologLoadUnitHandle>>> e : callees.entrySet()) {
            if (Name.COMMA.equals(e.getKey().getName()) && e.getKey().getArity() == 2) {
              assert Utils.invariant(conjuncts.count() == 0);
              conjuncts = e.getValue();
            } else if (Name.EQUALSIGN.equals(e.getKey().getName()) && e.getKey().getArity() == 2) {
              assert Utils.invariant(unifications.count() == 0);
              unifications = e.getValue();
            } else if (Name.IS.equals(e.getKey().getName()) && e.getKey().getArity() == 2) {
              assert Utils.invariant(ises.count() == 0);
              ises = e.getValue();
            }
          }

          ITerm definingGoal = null;
          {
            final ITerm unificationGoalTerm;
            final ITerm unificationValueTerm;
            // search unifications
            {
              // Collects =/2 goals in which some other occurrence of the name stands alone on one
              // side and the other side does not mention the name. These become fallback
              // candidates if the selection is not itself part of a unification.
              List<ITerm> matchingUnifications = new ArrayList<>();
              for (Pair<ITerm,IPrologLoadUnitHandle> pair : PersistentUtils.iterable(unifications)) {
                final ITerm goal = pair.getA();
                assert Utils.invariant(Term.isCallable(goal, Name.EQUALSIGN) && goal.getArity() <= 2);
                if (!Term.isCompound(goal, Name.EQUALSIGN, 2)) {
                  assert Utils.happens();  // =/1, =/0
                  continue;
                }
                assert Utils.expect(parentMap.get(goal) != null);
                // Goals whose parent reports suppressed arguments are not treated as definitions.
                if (parentMap.getOrDefault(goal, PrePostOrderPrologTextTermVisitor.Parent.NULL_PARENT).getSuppressedArgs() != 0) {
                  assert Utils.tellme();
                  continue;
                }
                final ITerm a1 = goal.getArg(0);
                final ITerm a2 = goal.getArg(1);
                ITerm otherArg;
                // Identity test: the selected occurrence must be a direct argument of this goal,
                // not merely another variable with the same name.
                if (variableTerm == a1) {
                  otherArg = a2;
                } else if (variableTerm == a2) {
                  otherArg = a1;
                } else {
                  otherArg = null;
                }

                if (otherArg == null) {  // the goal uses another occurrence of the variable
                  if (Term.isVariable(a1, variableName) && !Term.variableNames(a2).contains(variableName)) {
                    matchingUnifications.add(goal);
                  } else if (Term.isVariable(a2, variableName) && !Term.variableNames(a1).contains(variableName)) {
                    matchingUnifications.add(goal);
                  }
                } else if (Term.isVariable(otherArg, variableName) || Term.variableNames(otherArg).contains(variableName)) {
                  return null; // cyclic term
                } else {
                  definingGoal = goal;
                  definingGoalValue = otherArg;
                  break;
                }
              }
              final ITerm[] terms;
              // The sort runs only when no goal directly contains the selection. The candidate
              // with the smallest offset wins: for example, X = 1 at offset 10 and X = 2 at offset
              // 30 make X = 1 the definition.
              if (definingGoalValue == null && (terms = sortByIncreasingOffset(matchingUnifications)).length != 0) {
                final ITerm unificationGoal = terms[0];
                final ITerm a1 = unificationGoal.getArg(0);
                final ITerm a2 = unificationGoal.getArg(1);
                definingGoal = unificationGoal;
                // The value is whichever side is not the bare variable. The candidate test
                // guarantees that the value side does not mention the name.
                definingGoalValue = Term.isVariable(a1, variableName) ? a2 : a1;
              }
              assert Utils.invariant((definingGoal != null) == (definingGoalValue != null));
              unificationGoalTerm = definingGoal;
              unificationValueTerm = definingGoalValue;
            }

            // search `is`
            {
              // An is/2 goal counts as a definition only when its left argument is a variable with
              // the selected name.
              ITerm definingIsGoal = null;
              ITerm definingIsGoalValue = null;
              List<ITerm> matchingEvaluations = new ArrayList<>();
              for (Pair<ITerm,IPrologLoadUnitHandle> pair : PersistentUtils.iterable(ises)) {
                final ITerm goal = pair.getA();
                assert Utils.invariant(Term.isCallable(goal, Name.IS) && goal.getArity() <= 2);
                if (!Term.isCompound(goal, Name.IS, 2)) {
                  assert Utils.happens();  // is/1, is/0
                  continue;
                }
                assert Utils.expect(parentMap.get(goal) != null);
                if (parentMap.getOrDefault(goal, PrePostOrderPrologTextTermVisitor.Parent.NULL_PARENT).getSuppressedArgs() != 0) {
                  assert Utils.tellme();
                  continue;
                }
                // Each match overwrites definingIsGoal and its value, so the definition kept is
                // the last match in the order of the ises list.
                if (Term.isVariable(goal.getArg(0), variableName)) {
                  definingIsGoal = goal;
                  definingIsGoalValue = goal.getArg(1);
                  matchingEvaluations.add(goal);
                }
              }
              final ITerm isGoalTerm;
              final ITerm isValueTerm;
              final ITerm[] isTerms;
              if (definingIsGoalValue == null && (isTerms = sortByIncreasingOffset(matchingEvaluations)).length != 0) {
                final ITerm isGoal = isTerms[0];
                definingIsGoal = isGoal;
                definingIsGoalValue = isGoal.getArg(1);
              }
              assert Utils.invariant((definingIsGoal != null) == (definingIsGoalValue != null));
              isGoalTerm = definingIsGoal;
              isValueTerm = definingIsGoalValue;

              // If the variable is defined both by =/2 and by is/2, nothing is inlined. If only
              // one exists it is used, with the unification checked first.
              if (unificationGoalTerm != null && isGoalTerm != null) {
                assert Utils.happens();  // we could combine the two
                return null;
              } else if (unificationGoalTerm != null) {
                goalTerm = unificationGoalTerm;
                valueTerm = unificationValueTerm;
              } else {
                goalTerm = isGoalTerm;
                valueTerm = isValueTerm;
              }

              // With no defining goal the command ends silently, without an error dialog.
              if (goalTerm == null) {
                assert Utils.happens();
                return null;
              }

              // An is/2 value is an arithmetic expression, and it means the same thing only where
              // it is evaluated. For example, in `X is A+1, Y is X*2` it can be inlined, but in `X
              // is A+1, p(X)` p would receive the unevaluated term A+1, so the command stops
              // unless every other occurrence is in an evaluable context.
              if (isGoalTerm != null) {
                // require that all occurrences of the variable are in an evaluable context
                boolean onlyUsedInEvaluableContext = true;
                for (IVariableTerm v : Term.variables(textTerm)) {
                  if (Term.isVariable(v, variableName) && v != isGoalTerm.getArg(0)) {
                    if (!parentMap.getOrDefault(v, PrePostOrderPrologTextTermVisitor.Parent.NULL_PARENT).hasContext(AbstractPrologTextTermVisitor.Context.CONTEXT_EVALUABLE)) {
                      onlyUsedInEvaluableContext = false;
                      break;
                    }
                  }
                }
                if (!onlyUsedInEvaluableContext) {
                  return null;
                }
              }
            }
          }

          // search conjuncts
          for (Pair<ITerm,IPrologLoadUnitHandle> pair : PersistentUtils.iterable(conjuncts)) {
            final ITerm conjunct = pair.getA();
            assert Utils.invariant(Term.isCallable(conjunct, Name.COMMA) && conjunct.getArity() <= 2);
            if (!Term.isCompound(conjunct, Name.COMMA, 2)) {
              assert Utils.happens(); // ,/1, ,/0
              continue;
            }
            if (conjunct.getArg(0) == goalTerm || conjunct.getArg(1) == goalTerm) {
              parentConjunct = conjunct;
              break;
            }
          }

          assert Utils.noop();

          // A null result or a fatal status means no refactoring is created. Any fatal message
          // still reaches the dialog below.
          final Pair<IRegion,String> replacement = createReplacement(variableTerm, valueTerm, goalTerm, parentConjunct, document, model, textElement, status);

          if (replacement == null || status.hasFatalError()) {
            // nothing
          } else {
            refactoring = new ReplaceTextRefactoring(refactoringName, replacement.getA(), replacement.getB(), model, document);
          }

          if (!status.hasFatalError() && refactoring != null) {
            RefactoringCommandUtil.performRefactoring(status, textSelection, editor, refactoringName, document, refactoring);
          }

          // Fatal problems from createReplacement or from performing the refactoring are shown
          // together in one error dialog.
          if (status.hasFatalError()) {
            MessageDialog.openError(
                org.eclipse.ui.handlers.HandlerUtil.getActiveShell(event),
                refactoringName,
                new StringBuilder("The operation cannot be performed due to the following problem:\n")
                .append(status.getMessageMatchingSeverity(RefactoringStatus.FATAL))
                .toString());
          }

        }
      }
      return null;
    } catch (BadLocationException | CoreException e) {
      PluginLog.logError(e);
      return null;
    } catch (Exception e) {
      assert Utils.unexpected();
      PluginLog.logError(e);
      return null;
    } finally {
      assert DEBUG.EXIT("Exit IntroduceVariableCommandHandler#execute()");
    }
  }

  /**
   * Returns the candidates ordered by source offset, with the earliest first. Only Term instances
   * carry an offset: they sort before other ITerms, and two non-Term values compare as equal.
   */
  private ITerm[] sortByIncreasingOffset(List<ITerm> matchingUnifications) {
    final ITerm[] sortedMatches = matchingUnifications.toArray(new ITerm[0]);
    // Arrays.asList is a view backed by the array, so sorting the list sorts sortedMatches in
    // place. For example, terms at offsets 40 and 12 come out as [12, 40].
    Collections.sort(Arrays.asList(sortedMatches), new Comparator<ITerm>() {
      @Override
      public int compare(ITerm o1, ITerm o2)
      {
        Term t1 = null;
        Term t2 = null;
        if (o1 instanceof Term) {
          t1 = (Term) o1;
          if (o2 instanceof Term) {
            t2 = (Term) o2;
            return Integer.compare(t1.getOffset(), t2.getOffset());
          } else {
            return -1;
          }
        } else if (o2 instanceof Term) {
          t2 = (Term) o2;
          return +1;
        } else {
          assert Utils.unexpected();
          return 0;
        }
      }
    });
    return sortedMatches;
  }

  /*
   * parentConjunct is the ,/2 term containing unificationGoalTerm. It may be null.
   */
  public static Pair<IRegion, String> createReplacement(
      ITerm varTerm, ITerm valueTerm, ITerm unificationGoalTerm, ITerm parentConjunct,
      IDocument document,
      PrologLoadUnitModel model, PrologModelTextElement textElement,
      RefactoringStatus status
      ) throws BadLocationException, CoreException
  {
    assert Utils.invariant(model != null);
    if (textElement != null) {
      // The element is a clause or a directive exactly when it is its own parent clause or parent
      // directive. The invariant asserts that exactly one of the two holds.
      boolean isClause = textElement != null && textElement == textElement.getParentClause();
      boolean isDirective = textElement != null && textElement == textElement.getParentDirective();
      assert Utils.invariant(isClause ^ isDirective);
      final RegionInfo regionInfo = SelectElementHandler.getRegionInfo(document, model, textElement.getRegion());
      final IRegion parseRegion =
          regionInfo != null ? regionInfo.getClauseAndHeadingRegionOrNull() : null;
      if (parseRegion != null) {
        // Re-reads the current document text of the element's region, using the syntax in effect
        // at its offset. The later path lookups need this fresh parse to have the same shape as
        // the model term.
        final String source = document.get(parseRegion.getOffset(), parseRegion.getLength());
        final String lineDelimiter = PrologCore.getDefaultLineDelimiter(model, document, source);
        final PortraySyntax syntax = new PortraySyntax(
            model.getSyntaxAt(parseRegion.getOffset()), new PrologIndenter(document, model), lineDelimiter);
        final Term sourceTerm = PrologCore.readFromString(source, syntax);
        // If the fresh parse differs from the model term, the refactoring is refused. A recovered
        // (error-containing) parse is reported as a syntax error, and any other difference as text
        // that changed meanwhile.
        if (!TermUtils.equivalent(sourceTerm, textElement.getTerm().getTerm())) {
          if (sourceTerm == null || sourceTerm.isRecovered() || textElement.isRecovered()) {
            status.addFatalError("The program text has syntax errors.");
            PluginLog.logError(status.getMessageMatchingSeverity(RefactoringStatus.FATAL) + ": " + "\n<<<\n" + source + "\n>>>\n" +
                new Writer(syntax).writeq(textElement.getTerm().getTerm()));
          } else {
            assert Utils.tellme();
            status.addFatalError("The program text changed while preparing the refactoring");
            PluginLog.logError(status.getMessageMatchingSeverity(RefactoringStatus.FATAL) + ": " + "\n<<<\n" + source + "\n>>>\n" +
                new Writer(syntax).writeq(textElement.getTerm().getTerm()));
          }
        } else {
          // The selected terms belong to the model's term. TermSelector paths let the same
          // positions be found in the re-parsed copy, which carries portray information. The paths
          // to the goal and to the conjunction stay null when those terms are absent.
          final TermSelector pathToVar = TermUtils.pathTo(textElement.getTerm().getTerm(), varTerm);
          assert Utils.invariant(pathToVar != null);

          final TermSelector pathToValue = TermUtils.pathTo(textElement.getTerm().getTerm(), valueTerm);
          assert Utils.invariant(pathToValue != null);

          final TermSelector pathToUnificationGoal = unificationGoalTerm != null ? TermUtils.pathTo(textElement.getTerm().getTerm(), unificationGoalTerm) : null;
          final TermSelector pathToParentConjunct = parentConjunct != null ? TermUtils.pathTo(textElement.getTerm().getTerm(), parentConjunct) : null;

          final PortrayedTermInfo portrayedTermInfo = inlineVariable(
              pathToVar, pathToValue, pathToUnificationGoal, pathToParentConjunct, source, syntax, isDirective);
          if (portrayedTermInfo != null) {
            final ITerm termAfter = portrayedTermInfo.getTermAfter();

            // The rewritten term is written with the portray information, then parsed again and
            // compared with termAfter. This refuses any output that would not read back as the
            // intended term.
            final String newText = new Writer(syntax, portrayedTermInfo.getPortrayInfos()).writeq(termAfter, true);
            final PrologTextItem reParsedItem = RewriteTermUtils.parse(newText, syntax);
            if (reParsedItem == null) {
              assert Utils.unexpected();
              status.addFatalError("Result of refactoring would have syntax error");
            } else {
              final Term reParsedTerm = reParsedItem.getTerm(false);
              if (reParsedTerm == null) {
                assert Utils.unexpected();
                IError syntaxError = reParsedItem.getSyntaxError();
                assert Utils.unexpected();
                assert Utils.ignore(syntaxError);
                status.addFatalError("Result of refactoring would have syntax error (" + syntaxError + ")");
              } else {
                if (!TermUtils.equivalent(termAfter, reParsedTerm)) {
                  assert Utils.unexpected();
                  status.addFatalError("Result of refactoring was incorrect");
                }
              }
            }
            // Fatal errors from the re-parse check are logged with the generated text, and no
            // replacement is returned.
            if (status.hasFatalError()) {
              PluginLog.logError(status.getMessageMatchingSeverity(RefactoringStatus.FATAL) + ": " + newText);
            } else {
              if (!status.hasFatalError()) {
                final ITerm termBefore = portrayedTermInfo.getTermBefore();
                if (termBefore instanceof ITextLocated) {
                  IRegion termBeforeSourceRegion = Utils.expectNonNull(((ITextLocated)termBefore).getRegion());
                  if (termBeforeSourceRegion != null) {
                    assert Utils.invariant(termBeforeSourceRegion != null);
                    // The region starts at the parse region's offset. Its length is the exclusive
                    // end of termBefore's region within the parsed source, so only text up to the
                    // end of the term is replaced by newText.
                    final IRegion replaceRegion =
                        new Region(parseRegion.getOffset(), RegionUtils.exclusiveEnd(termBeforeSourceRegion));
                    assert Utils.invariant(RegionUtils.isValid(replaceRegion));
                    return Pair.create(replaceRegion, newText);
                  } else {
                    status.addFatalError("Internal error");
                    PluginLog.logError(status.getMessageMatchingSeverity(RefactoringStatus.FATAL) + ": " + newText);
                  }
                } else {
                  status.addFatalError("Internal error");
                  PluginLog.logError(status.getMessageMatchingSeverity(RefactoringStatus.FATAL) + ": " + newText);
                }
              }
            }
          }
        }
      }
    }
    return null;
  }

  private static PortrayedTermInfo inlineVariable(
      TermSelector pathToVar, TermSelector pathToValue, TermSelector pathToUnificationGoal, TermSelector pathToParentConjunct,
      String source, PortraySyntax syntax, boolean isDirective
      ) throws BadLocationException, CoreException
  {
    // Parses the source a second time, this time keeping the portray information (layout,
    // brackets) so that the writer can reproduce the original formatting. Any failure along the
    // way falls through to return null.
    final PrologTextItem readItem = RewriteTermUtils.parse(source, syntax);
    assert Utils.expect(readItem != null);
    if (readItem != null) {
      final Term readTerm = readItem.getTerm(false);
      if (readTerm != null) {
        final PortrayInfos portrayInfos = PortrayedTermUtils.getPortrayInfos(readItem);
        // The printf is an argument of an assert expression, so it runs only when assertions are
        // enabled.
        assert Utils.ignore(System.err.printf("(((((\nBEFORE:\n%s\nAFTER:\n%s\n)))))",
            source,
            new Writer(syntax, portrayInfos).writeq(readTerm)));
        if (portrayInfos != null) {
          final ITerm newClause = inlineVariable(
              pathToVar, pathToValue, pathToUnificationGoal, pathToParentConjunct, readTerm, portrayInfos, syntax, isDirective);
          if (newClause != null) {
            return new PortrayedTermInfo(readTerm, newClause, portrayInfos);
          }
          assert Utils.unexpected();
        }
        assert Utils.unexpected();
      }
      assert Utils.unexpected();
      PluginLog.logError("Parser error: " + readItem.getSyntaxError());
    }
    assert Utils.unexpected();
    return null;
  }

  private static ITerm inlineVariable(
      TermSelector pathToVar, TermSelector pathToValue, TermSelector pathToUnificationGoal, TermSelector pathToParentConjunct,
      Term clauseTerm, PortrayInfos portrayInfos, PortraySyntax syntax, boolean isDirective
      )
  {
    // Finds the selected variable and the defining value in the freshly read term, using the paths
    // computed on the model term.
    final Term varTerm = TermUtils.select(clauseTerm, pathToVar);
    final IName varName = Term.getName(varTerm);
    final Term valueTermOrig = TermUtils.select(clauseTerm, pathToValue);
    final ITerm valueTerm;

    {
      // Anonymous variables in the value, kept in insertion order so that fresh names are handed
      // out in order of appearance. Copying `_` to several places would turn one shared variable
      // into several distinct ones. For example, with X = f(_), p(X), q(X), both calls see the
      // same variable before inlining but would not afterwards.
      final HashMap<ITerm, ITerm> substitutions = new LinkedHashMap<>();
      for (IVariableTerm v : Term.variables(valueTermOrig)) {
        if (v.hasAnonymousName()) {
          substitutions.put(v, null);
        }
      }
      if (!substitutions.isEmpty()) {
        // Need to replace the variables by new variables if there are multiple occurrences of the variable OUTSIDE of valueTerm
        int inlineCount = 0;
        for (final TermIterator<Term> it = Term.subTerms(clauseTerm); it.hasNext(); ) {
          final Term t = it.next();
          if (Term.isVariable(t, varName)) {
            assert Utils.invariant(!substitutions.containsKey(t));
            if (t != varTerm) {
              ++inlineCount;
            }
          }
        }
        if (inlineCount > 1) {
          final PersistentHashSet<IName> usedNames = Term.variableNames(clauseTerm);

          // A single anonymous variable is named Tmp first; several are named Tmp0, Tmp1 and so
          // on. Names already used in the clause are skipped. For example, with two variables and
          // Tmp0 already taken, the names become Tmp1 and Tmp2. The suffix only increases, so the
          // fresh names never clash with each other.
          int nameSuffix = substitutions.size() <= 1 ? -1 : 0;
          final String base = "Tmp";

          for (Map.Entry<ITerm,ITerm> e : substitutions.entrySet()) {
            // choose a new, fresh name
            IName name;
            do {
              name = Name.makeName(
                    nameSuffix < 0
                    ? base
                    : base + String.valueOf(nameSuffix));
              ++nameSuffix;
            } while (usedNames.contains(name));
            e.setValue(VariableTerm.create(name));
          }
          valueTerm = TermUtils.substitute(valueTermOrig, substitutions, new HashMap<>(), new HashMap<>());
        } else {
          valueTerm = valueTermOrig;
        }
      } else {
        valueTerm = valueTermOrig;
      }
    }
    // The defining goal and its conjunction are looked up in the same re-read term, so the
    // identity comparisons below work.
    final Term unificationGoal = pathToUnificationGoal != null ? TermUtils.select(clauseTerm, pathToUnificationGoal) : null;
    final Term parentConjunct = pathToParentConjunct != null ? TermUtils.select(clauseTerm, pathToParentConjunct) : null;

    assert Utils.invariant(varTerm != null);
    assert Utils.invariant(valueTerm != null);
    assert Utils.invariant(varName != null);
    if (!Term.isNonAnonymousVariable(varTerm)) {
      assert Utils.unexpected();
      return null;
    } else {
      final Map<ITerm, ITerm> replacements = new HashMap<>();
      final Map<ITerm, ITerm> rebuiltTerms = new HashMap<>();
      // Removes M: module qualifiers so that the head and body can be recognised. The pieces are
      // still subterms of clauseTerm, and the final substitution in clauseTerm keeps the
      // qualifiers.
      final Term unwrappedClause = stripModulePrefixes(clauseTerm);
      Term head;
      Term originalBody;
      {
        // A directive is `:- B` or `?- B` and has no head. A clause is `H :- B` or `H --> B`, or
        // else a fact whose whole term is the head and which has no body.
        if (isDirective) {
          head = null;
          if (Term.isCompound(unwrappedClause, Name.COLON_MINUS, 1)) {
            originalBody = unwrappedClause.getArg(0);
          } else if (Term.isCompound(unwrappedClause, Name.QUESTIONMARK_MINUS, 1)) {
            originalBody = unwrappedClause.getArg(0);
          } else {
            assert Utils.unexpected();
            originalBody = null;
          }
        } else {
          if (Term.isCompound(unwrappedClause, Name.COLON_MINUS, 2)) {
            head = unwrappedClause.getArg(0);
            originalBody = unwrappedClause.getArg(1);
          } else if (Term.isCompound(unwrappedClause, Name.MINUS_MINUS_GT, 2)) {
            head = unwrappedClause.getArg(0);
            originalBody = unwrappedClause.getArg(1);
          } else {
            head = unwrappedClause;
            originalBody = null;
          }
        }
      }
      {
        final Map<ITerm, ITerm> variableSubstitutions = new HashMap<>();

        final List<ITerm> suppressPreWhitespaceFor = new ArrayList<>();
        assert Utils.invariant(Term.isNonAnonymousVariable(varTerm));
        boolean foundVarTerm = false;
        // Every occurrence of the name gets its own deep copy of the value, including the selected
        // occurrence and the one in the defining goal. The rewritten tree therefore shares no
        // subterms, and each copy can carry its own portray information.
        for (final TermIterator<Term> it = Term.subTerms(clauseTerm); it.hasNext(); ) {
          final Term t = it.next();
          if (Term.isVariable(t, varName)) {
            assert Utils.invariant(!variableSubstitutions.containsKey(t));
            if (t == varTerm) {
              foundVarTerm = true;
            }
            {
              final ITerm valueCopy = TermUtils.deepCopyITerm(valueTerm);

              {
                // copy the portray info of each subterm of the value to its copy
                final EnumSet<PortrayInfos.PortrayOptions> propagationOptions =
                    EnumSet.of(PortrayInfos.PortrayOptions.IGNORE_BRACKETS, PortrayInfos.PortrayOptions.IGNORE_LAYOUT);
                final ArrayList<ITerm> originals = new ArrayList<>();
                final ArrayList<ITerm> copies = new ArrayList<>();
                originals.add(valueTerm);
                copies.add(valueCopy);
                // Walks the original value and its copy in step, using two parallel stacks whose
                // shared size is n. Each step pops one pair, copies the portray information
                // (brackets and layout excluded), and pushes the pair's arguments. The copy is
                // asserted to have the same shape as the original.
                int n = 1;
                do {
                  assert Utils.invariant(originals.size() == n);
                  assert Utils.invariant(copies.size() == n);
                  --n;
                  final ITerm original = originals.remove(n);
                  final ITerm copy = copies.remove(n);
                  portrayInfos.propagatePortrayInfo(original, copy, propagationOptions);
                  if (Term.isCompound(original)) {
                    final int arity = original.getArity();
                    assert Utils.invariant(Term.isCompound(copy, original.getName(), arity));
                    for (int i = 0; i < arity; ++i) {
                      originals.add(original.getArg(i));
                      copies.add(copy.getArg(i));
                    }
                    n += arity;
                  } else {
                    assert Utils.invariant(!Term.isCompound(copy));
                  }
                } while (!originals.isEmpty());

              }

              variableSubstitutions.put(t, valueCopy);
            }
          }
        }
        assert Utils.invariant(foundVarTerm);

        // Each variable occurrence's own portray information, brackets excluded, is then passed on
        // to the value copy that replaces it.
        final Map<ITerm, ITerm> termSubstitution = new HashMap<>(variableSubstitutions);
        for (Map.Entry<ITerm,ITerm> e : termSubstitution.entrySet()) {
          portrayInfos.propagatePortrayInfo(e.getKey(), e.getValue(), EnumSet.of(PortrayInfos.PortrayOptions.IGNORE_BRACKETS));
        }

        for (ITerm arg : suppressPreWhitespaceFor) {
          portrayInfos.suppressPreWhitespaceFor(arg);
        }

        ITerm body = originalBody;
        // Removes the defining goal before the variables are substituted, so the goal is already
        // gone when the occurrences are replaced. Inside a conjunction, the ,/2 term is replaced
        // by its other argument: `X = 1, p(X)` becomes p(X) and then p(1). Without a parent
        // conjunction, the goal becomes `true` and takes over the goal's portray information.
        if (unificationGoal != null) {
          Map<ITerm, ITerm> bodySubstitutions = new HashMap<>();
          if (parentConjunct != null) {
            if (parentConjunct.getArg(0) == unificationGoal) {
              bodySubstitutions.put(parentConjunct, parentConjunct.getArg(1));
            } else if (parentConjunct.getArg(1) == unificationGoal) {
              bodySubstitutions.put(parentConjunct, parentConjunct.getArg(0));
            } else {
              assert Utils.invariant(false);
            }
            portrayInfos.addTrimmed(unificationGoal);
          } else {
            CallableTerm newGoal = CallableTerm.create(Name.TRUE);
            bodySubstitutions.put(unificationGoal, newGoal);
            portrayInfos.propagatePortrayInfo(unificationGoal, newGoal, EnumSet.of(PortrayInfos.PortrayOptions.IGNORE_BRACKETS));
          }
          body = TermUtils.substitute(body, bodySubstitutions, replacements, rebuiltTerms);
        }

        final ITerm rewrittenHead;
        if (isDirective) {
          rewrittenHead = null;
        } else {
          // Occurrences in the head are replaced too. For example, `p(X) :- X = 1.` becomes `p(1)
          // :- true.`
          rewrittenHead = TermUtils.substitute(head, variableSubstitutions, replacements, rebuiltTerms);
        }
        final ITerm rewrittenBody = TermUtils.substitute(body, variableSubstitutions, replacements, rebuiltTerms);
        final ITerm newBody = rewrittenBody;

        // The map is reused to replace the old body and head with their rewritten versions inside
        // the full clauseTerm. This keeps module prefixes and the clause operator. The head is
        // added only when substitution actually changed it.
        variableSubstitutions.clear();
        if (originalBody != null) {
          variableSubstitutions.put(originalBody, newBody);
        }

        if (!isDirective && rewrittenHead != head) {
          variableSubstitutions.put(head, rewrittenHead);
        }

        ITerm newClause = TermUtils.substitute(clauseTerm, variableSubstitutions, replacements, rebuiltTerms);

        if (!isDirective && body == null && newBody != null) {
          assert Utils.invariant(false);

          newClause = CallableTerm.create(Name.COLON_MINUS, newClause, newBody);
          variableSubstitutions.put(clauseTerm, newClause);
        }

        // The clause's own portray information moves to its rebuilt replacement, which substitute
        // recorded in replacements.
        portrayInfos.propagatePortrayInfo(clauseTerm, replacements.get(clauseTerm), EnumSet.of(PortrayInfos.PortrayOptions.IGNORE_BRACKETS));

        // Terms that substitute rebuilt because an argument changed take over the full portray
        // information of the originals, so the unchanged parts of the clause keep their layout.
        for (Map.Entry<ITerm,ITerm> e : rebuiltTerms.entrySet()) {
          portrayInfos.propagatePortrayInfo(e.getKey(), e.getValue(), PortrayInfos.PortrayOptions.DEFAULT_OPTIONS);
        }

        assert Utils.ignore(unwrappedClause);
        return newClause;
      }
    }
  }


  /**
   * Follows the right argument of nested :/2 terms. For example, a:b:(H :- B) gives H :- B, and a
   * term without a qualifier is returned unchanged.
   */
  private static Term stripModulePrefixes(Term term)
  {
    Term tmp;
    for (tmp = term; Term.isCompound(tmp, Name.COLON, 2); tmp = tmp.getArg(1)) {
    }
    return tmp;
  }
}
