/*
 * Implements the Inline Goal command for Prolog source: the goal under the text selection is
 * replaced by the body of the one clause of its predicate that can apply to it. Head unification
 * is written out as =/2 goals, and clause variables that clash with caller variables are renamed.
 * The event-based doIt finds the selected goal by recording the callees, conjunctions and cuts of
 * the text element and matching the selection against them. The second doIt checks the calling
 * context, picks the clause, rereads its source for layout and builds the replacement goal.
 * createReplacements and createNewCaller then reread the caller's text, splice the new goal in,
 * re-portray that region and verify that the text reads back as the built term. Problems become
 * fatal errors in a RefactoringStatus, which execute shows in a dialog; otherwise one replace edit
 * is applied through a TextEditRefactoring.
 */
package se.melnenex.sicstus.editor;

import static se.melnenex.sicstus.core.CreateTermUtils.t;
import static se.melnenex.sicstus.core.CreateTermUtils.v;
import static se.melnenex.sicstus.core.TermUtils.renameVariables;
import static se.melnenex.sicstus.editor.RewriteTermUtils.ensureNameInfo;
import static se.melnenex.sicstus.editor.RewriteTermUtils.getBaseName;
import static se.melnenex.sicstus.editor.RewriteTermUtils.nextName;
import static se.melnenex.sicstus.editor.SelectElementHandler.getRegionInfo;
import static se.melnenex.sicstus.ui.utils.RegionUtils.exclusiveEnd;
import static se.melnenex.sicstus.ui.utils.RegionUtils.isValid;
import static se.melnenex.sicstus.utils.PersistentUtils.asSet;
import static se.melnenex.sicstus.utils.PersistentUtils.assoc;
import static se.melnenex.sicstus.utils.PersistentUtils.cons;

import com.github.krukow.clj_lang.PersistentHashMap;
import com.github.krukow.clj_lang.PersistentHashSet;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IRegion;
import org.eclipse.jface.text.ITextSelection;
import org.eclipse.jface.text.Region;
import org.eclipse.jface.text.TextSelection;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.ltk.core.refactoring.RefactoringStatus;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.text.edits.TextEdit;
import org.eclipse.ui.texteditor.ITextEditor;

import se.melnenex.sicstus.core.CallableTerm;
import se.melnenex.sicstus.core.IError;
import se.melnenex.sicstus.core.IPrologLoadUnitHandle;
import se.melnenex.sicstus.core.ITerm;
import se.melnenex.sicstus.core.IVariableTerm;
import se.melnenex.sicstus.core.PrologCore;
import se.melnenex.sicstus.core.PrologModelException;
import se.melnenex.sicstus.core.TermSelector;
import se.melnenex.sicstus.core.TermUtils;
import se.melnenex.sicstus.core.TextEditRefactoring;
import se.melnenex.sicstus.core.model.ClauseType;
import se.melnenex.sicstus.core.model.PrologLoadUnitModel;
import se.melnenex.sicstus.core.model.PrologLoadUnitModelManager;
import se.melnenex.sicstus.core.model.PrologLoadUnitModelManager.Parts;
import se.melnenex.sicstus.core.model.PrologModelClause;
import se.melnenex.sicstus.core.model.PrologModelGenericDirective;
import se.melnenex.sicstus.core.model.PrologModelPredicate;
import se.melnenex.sicstus.core.model.PrologModelTerm;
import se.melnenex.sicstus.core.model.PrologModelTextElement;
import se.melnenex.sicstus.core.model.PrologModelTextElement.CalleesOption;
import se.melnenex.sicstus.core.model.Recorder;
import se.melnenex.sicstus.core.model.TermIterator;
import se.melnenex.sicstus.ide.plugin.DebugTracer;
import se.melnenex.sicstus.ide.plugin.PluginLog;
import se.melnenex.sicstus.scanner.AbstractPrologTextTermVisitor.Context;
import se.melnenex.sicstus.scanner.CSTNodeTerm;
import se.melnenex.sicstus.scanner.IName;
import se.melnenex.sicstus.scanner.IQualifiedFunctorReference;
import se.melnenex.sicstus.scanner.ITextLocated;
import se.melnenex.sicstus.scanner.LayoutWrapper;
import se.melnenex.sicstus.scanner.Name;
import se.melnenex.sicstus.scanner.PortrayInfo;
import se.melnenex.sicstus.scanner.PrePostOrderPrologTextTermVisitor.Parent;
import se.melnenex.sicstus.scanner.PrologTextItem;
import se.melnenex.sicstus.scanner.Term;
import se.melnenex.sicstus.scanner.Writer;
import se.melnenex.sicstus.utils.Pair;
import se.melnenex.sicstus.utils.Utils;

/**
 * The handler has no instance fields, so all state of one inline operation lives in locals and
 * parameters of a single execute call.
 */
public class InlineGoalCommandHandler extends AbstractHandler {

    /**
     * Every use of the tracer is inside an assert statement, so tracing runs only when Java
     * assertions are enabled.
     */
    protected static final DebugTracer DEBUG = new DebugTracer();
    private static final boolean IMPLICIT_EOL = true;
    static final boolean OUTPUT_FULL_STOP = true;
    static final boolean INCLUDE_RECOVERED = true;

	/**
	 * The command result is always null; the outcome is shown to the user only through the error
	 * dialog or through the edit applied to the editor.
	 */
	@Override
	public Object execute(ExecutionEvent event) throws ExecutionException {
		assert DEBUG.ENTER("Enter InlineGoalCommandHandler#execute()");
		String refactoringName = "Inline Goal";
		RefactoringStatus status = doIt(event, refactoringName);
		// A null status means the selected goal was not in a plain goal context, and then no
		// dialog is shown; a status without fatal errors also stays silent.
		if (status != null && status.hasFatalError()) {
			Shell shell = org.eclipse.ui.handlers.HandlerUtil.getActiveShell(event);
			MessageDialog.openError(shell, refactoringName,
					"The operation cannot be performed due to the following problem:\n" + status.getMessageMatchingSeverity(RefactoringStatus.FATAL));
		}
		return null;
	}

	/**
	 * Finds the single goal to inline from the current text selection and hands it to the other
	 * doIt. It returns the status without errors whenever nothing suitable is selected, and when
	 * more than one conjunct stays selected.
	 */
	private RefactoringStatus doIt(ExecutionEvent event, String refactoringName) {
		RefactoringStatus status = new RefactoringStatus();
		try {
			// A selection that is not textual leaves textSelection null, which makes the method
			// return early below.
			ISelection sel = HandlerUtil.getCurrentSelection(event);
			ITextSelection textSelection;
			if (sel instanceof ITextSelection) {
				textSelection = (ITextSelection) sel;
			} else {
				textSelection = null;
			}
			ITextEditor editor = HandlerUtil.getActiveTextEditor(event);

			RefactoringCommandUtil.SelectionInfo selectionInfo = RefactoringCommandUtil
					.selectionInfo(event);
			assert DEBUG.NESTING("selectionInfo: {0}", selectionInfo);

			PrologModelTextElement textElement = selectionInfo != null ? selectionInfo.getPrologModelTextElement() : null;

			IDocument document = Utils.expectNonNull(HandlerUtil.getActiveDocument(event));
			// Any missing piece of context ends the command with an empty status, so execute shows
			// no dialog.
			if (document == null || selectionInfo == null || textSelection == null || textElement == null)
				return status;

			IName moduleContext = textElement.getModuleContext();
			int selectionOffset = textSelection.getOffset();
			int selectionLength = textSelection.getLength();
			int selectionExclusiveEnd = exclusiveEnd(selectionOffset, selectionLength);
			Term textElementTerm = textElement.getTerm().getTerm();

			PrologLoadUnitModel model = Utils.expectNonNull(selectionInfo.getModel());

			// Only a text element with a parent clause is checked here; FD, CHR and other clause
			// kinds are refused because only plain and DCG clauses are rewritten below.
			PrologModelClause clause = textElement.getParentClause();
			if (clause != null) {
				switch (clause.getClauseType()) {
				case CLAUSE:
				case DCG:
					// ok
					break;
				case FD:
					return addFatalError(status, "Cannot inline into FD predicate.");
				case CHR:
					return addFatalError(status, "Cannot inline into CHR predicate.");
				default:
					return addFatalError(status, "Cannot inline into this kind of clause.");
				}
			}

			// The three collections below are filled by the recorder and then only read, so they
			// hold the calls of the text element as seen at this moment.
			if (model != null) {
				// Records the goals called from the text element, the conjunctions among them and
				// the cuts.
				Map<ITerm, Pair<IQualifiedFunctorReference, Parent>> callees = new HashMap<>();
				Set<ITerm> conjuncts = new HashSet<>();
				Set<ITerm> cuts = new HashSet<>();
				{
					// The recorder is created only to receive callbacks; recordCallee is called
					// once for each goal, as the invariant on callees asserts.
					Recorder recorder = new Recorder(null, null, null, null) {
						@Override
						public void recordCallee(IQualifiedFunctorReference predRef, ITerm goal,
								Parent p, IPrologLoadUnitHandle unit) {
							// Each goal term is expected once, so a second put would have
							// overwritten the first parent context.
							assert Utils.invariant(!callees.containsKey(goal));

							// In a DCG body a conjunction is reported as ','/4 because the
							// translation adds two hidden arguments, while the goal term itself
							// still has two arguments; outside DCG both arities are 2.
							if (Name.COMMA.equals(predRef.getName())) {
								if (p.hasContext(Context.CONTEXT_DCG)) {
									if (predRef.getArity() == 4 && goal.getArity() == 2) {
										conjuncts.add(goal);
									}
								} else if (predRef.getArity() == 2 && goal.getArity() == 2) {
									conjuncts.add(goal);
								}
							}
							// Cuts are recognised by name and zero arity and collected into cuts.
							if (Name.EXCLAMATIONMARK.equals(predRef.getName())
									&& predRef.getArity() == 0) {
								cuts.add(goal);
							}
							// The Parent stored with each goal is read later for its context
							// (goal, DCG), module and suppressed arguments.
							callees.put(goal, Pair.create(predRef, p));
						}

						@Override
						public boolean isRecordingCallees() {
							return true;
						}
					};

					// The conjunction and cut checks above depend on control constructs being
					// reported as callees, which is what VISIT_CONTROL asks for.
					EnumSet<CalleesOption> options = EnumSet.of(CalleesOption.VISIT_CONTROL);
					textElement.getCallees(new NullProgressMonitor(), recorder, options);
				}
				List<ITerm> selectedLeaves = new ArrayList<>();
				{
					// Maps each argument of a recorded conjunction to that conjunction, so the
					// merging loop below can tell whether two adjacent terms are siblings.
					HashMap<ITerm, ITerm> conjunctParents = new HashMap<>();
					for (ITerm conjunct : conjuncts) {
						assert Utils.invariant(conjunct.getArity() == 2);
						conjunctParents.put(conjunct.getArg(0), conjunct);
						conjunctParents.put(conjunct.getArg(1), conjunct);
					}

					// A root is a recorded conjunction that is not itself an argument of another
					// recorded conjunction, that is, the top of a conjunction chain in the
					// element.
					Set<ITerm> conjunctRoots = new HashSet<>();
					for (Term t : textElementTerm.subTerms()) {
						if (conjuncts.contains(t)) {
							if (!conjunctParents.containsKey(t)) {
								conjunctRoots.add(t);
							}
						}
					}
					// Only the first root whose leaves match the selection is used; the labelled
					// break leaves all roots once a result is fixed.
					conjunctRoots_loop: for (ITerm root : conjunctRoots) {
						if (getSelectedLeaves(root, selectionOffset, selectionExclusiveEnd,
								selectedLeaves)) {
							// The frontier starts as the selected leaves in left-to-right order
							// and shrinks as siblings are folded into their parent.
							List<ITerm> frontier = new ArrayList<>(selectedLeaves);

							// Replace adjacent siblings by their common conjunction until no
							// further change occurs
							while (true) {
								boolean change = false;
								// Scans pairs from the right; when both members of a pair share
								// the same conjunction parent (compared by identity), the pair is
								// replaced by that parent in place.
								for (int i = frontier.size() - 1; 0 < i; --i) {
									ITerm left = frontier.get(i - 1);
									ITerm right = frontier.get(i);
									ITerm leftParent = conjunctParents.get(left);
									if (leftParent == null) {
										continue;
									}
									ITerm rightParent = conjunctParents.get(right);
									if (leftParent == rightParent) {
										frontier.remove(i);
										frontier.set(i - 1, leftParent);
										change = true;
									}
								}
								// The loop stops when a whole pass folds nothing, so the frontier
								// can only get shorter; the folded list replaces selectedLeaves.
								if (!change) {
									assert Utils
											.invariant(selectedLeaves.size() >= frontier.size());
									if (selectedLeaves.size() > frontier.size()) {
										assert Utils.noop();
									}
									selectedLeaves = frontier;
									break conjunctRoots_loop;
								}
							}
						}
					}
				}

				// When the selection does not cover conjuncts of any chain, the goal is taken from
				// the callees whose bracketed text matches the selection exactly.
				if (selectedLeaves.isEmpty()) {
					// Find the first callee that matches the selection
					Entry<ITerm, Pair<IQualifiedFunctorReference, Parent>> selectedEntry = null;

					// The first match is taken in the hash map's iteration order, which is
					// unspecified.
					for (Entry<ITerm, Pair<IQualifiedFunctorReference, Parent>> e : callees
							.entrySet()) {
						ITerm goal = e.getKey();
						// Goals that are not Term instances carry no source position and cannot be
						// matched against the selection.
						if (!(goal instanceof Term)) {
							assert Utils.happens();
							continue;
						}
						if (selectedBy((Term) goal, selectionOffset, selectionExclusiveEnd)) {
							selectedEntry = e;
							break;
						}
					}
					if (selectedEntry != null) {
						ITerm goal = selectedEntry.getKey();
						selectedLeaves.add(goal);
					} else {
						// Last fallback is the model term under the selection; if it is not a
						// recorded callee, the second doIt finds no context for it and returns
						// null.
						PrologModelTerm selectedModelTerm = selectionInfo.getPrologModelTerm();
						if (selectedModelTerm != null) {
							ITerm goal = selectedModelTerm.getTerm();
							selectedLeaves.add(goal);
						}
					}
				} else {
					assert Utils.noop();
				}

				assert Utils.happens(selectedLeaves.size() <= 1);

				// Only a single goal is inlined; a selection spanning several conjuncts leaves
				// selectedLeaves larger than one and the method returns the status without errors.
				if (selectedLeaves.size() == 1) {
					ITerm goalTerm = selectedLeaves.get(0);
					return doIt(refactoringName,
							status,
							editor,
							textElement,
							document,
							moduleContext,
							textElementTerm,
							model,
							callees,
							goalTerm);
				}
			}
		} catch (BadLocationException | CoreException e) {
			PluginLog.logError(e);
		} catch (Exception e) {
			PluginLog.logError(e);
		} finally {
			assert DEBUG.EXIT("Exit InlineGoalCommandHandler#execute()");
		}

		return status;
	}

	/**
	 * Builds the code that replaces goalTerm and applies it as an edit. It returns null when the
	 * goal is not in a plain goal context, a status with a fatal error when inlining is refused,
	 * and otherwise the status of the performed refactoring.
	 */
	public RefactoringStatus doIt(String refactoringName, RefactoringStatus status,
			ITextEditor editor, PrologModelTextElement textElement, IDocument document,
			IName moduleContext, Term textElementTerm, PrologLoadUnitModel model,
			Map<ITerm, Pair<IQualifiedFunctorReference, Parent>> callees,
			ITerm goalTerm) throws BadLocationException, CoreException, PrologModelException {
		// The goal itself is the root of the selection; createReplacements uses it to locate the
		// part of the caller to rewrite.
		ITerm selectedRoot = goalTerm;
		assert goalTerm != null;
		boolean seenDCG = false, seenGoal = false, leafIsOK = false, leafIsDCG;

		Pair<IQualifiedFunctorReference, Parent> info = callees.get(goalTerm);
		if (info != null) {
			Parent p = info.getB();
			assert Utils.noop();
			// Only goals recorded in a goal context qualify; any other context leaves leafIsOK
			// false and the method returns null.
			if (p.hasContext(Context.CONTEXT_GOAL)) {
				IName module;
				// The module of the call context is compared by reference with the module context
				// of the text element; any other module is refused with its name in the message.
				if ((module = p.getModule()) == moduleContext) {
					assert Utils.noop();

					// A call with suppressed arguments is refused, since the clause head could not
					// be matched argument by argument against the goal.
					if (p.getSuppressedArgs() != 0) {
						return addFatalError(status, "Cannot inline code with suppressed arguments.");
					}
					leafIsOK = true;
					seenDCG |= (leafIsDCG = p.hasContext(Context.CONTEXT_DCG));
					seenGoal |= !leafIsDCG;

				} else {
					return addFatalError(status, "Cannot inline code with non-default module context"
							+ (module != null ? ": " + Writer.writePortably(CallableTerm.create(module), true) : "."));
				}
			} else {
				assert Utils.noop();
			}
		}

		// Returning null rather than a status keeps execute from showing any dialog for this case.
		if (!leafIsOK) {
			assert Utils.tellme();
			return null;
		}

		// With a single goal only one of the two flags can be set; the check keeps DCG and plain
		// goals from being mixed in one inline.
		if (seenDCG && seenGoal) {
			return addFatalError(status, "Cannot inline code with mixed DCG and non-DCG context.");
		}
		final boolean inliningInDCGContext = seenDCG;

		ITerm newGoal = null;
		PortrayInfos newGoalPortrayInfo = null;

		Pair<IQualifiedFunctorReference, Parent> goalContext = callees.get(goalTerm);
		if (goalContext != null) {
			IQualifiedFunctorReference goalRef = goalContext.getA();
			assert Utils.invariant(goalRef != null);
			// A missing predicate for the reference ends in an internal error at the else branch
			// further down.
			PrologModelPredicate goalPred = model.getPredicate(goalRef, null);
			if (goalPred != null) {
				// Exactly one clause of the called predicate must be applicable to the goal
				List<PrologModelClause> applicableClauses = new ArrayList<>();
				PrologModelClause[] clauses = goalPred.getClauses();
				if (clauses.length == 0) {
					return addFatalError(status, "Cannot inline predicate without clauses");
				}
				// Each clause is first checked for a kind that matches the caller's context, then
				// its head is unified with the goal and a simple guard is evaluated; clauses that
				// pass are counted as applicable.
				for (PrologModelClause goalClause : clauses) {
					Term clauseHead = goalClause.getHead();
					Term clauseBody = goalClause.getBody();
					ClauseType calleeClauseType = goalClause.getClauseType();

					switch (calleeClauseType) {
					case CLAUSE:
					case DCG:
						boolean calleeIsDCG = calleeClauseType == ClauseType.DCG;
						boolean calleeIsClause = goalClause.getClauseType() == ClauseType.CLAUSE;
						if ((calleeIsDCG && inliningInDCGContext)
								|| (calleeIsClause && !inliningInDCGContext)) {
							// ok, either DCG + DCG OR Clause + Clause
							assert Utils.noop();
							assert Utils.invariant(!status.hasFatalError());
						} else {
							if (inliningInDCGContext && !calleeIsDCG) {
								return addFatalError(status,
										"Cannot inline non-DCG rule into DCG context");
							} else if (!inliningInDCGContext && calleeIsDCG) {
								return addFatalError(status,
										"Cannot inline DCG rule into non-DCG context");
							} else {
								return addInternalError(status);
							}
						}

						// A compatible clause without a head cannot be matched and counts as an
						// internal error.
						if (clauseHead == null) {
							return addInternalError(status);
						}
						assert Utils.expect(
								Term.isCallable(clauseHead, goalTerm.getName(), goalTerm.getArity()));

						// differences yields a pair of bindings, head variable to goal value (A)
						// and goal variable to head value (B); null means head and goal do not
						// unify, and the clause is skipped. For example head p(X, b) and goal p(a,
						// Y) give A = {X: a} and B = {Y: b}.
						Pair<PersistentHashMap<IVariableTerm, ITerm>, PersistentHashMap<IVariableTerm, ITerm>> differences = TermUtils
								.differences(clauseHead, goalTerm);
						if (differences != null) {
							PersistentHashMap<IVariableTerm, ITerm> clauseBindings = differences
									.getA();

							// The first goal of the body acts as a guard
							ITerm firstBodyGoal = clauseBody;
							while (firstBodyGoal != null
									&& Term.isCompound(firstBodyGoal, Name.COMMA, 2)) {
								firstBodyGoal = firstBodyGoal.getArg(0);
							}

							boolean mayBeApplicable = true;

							// Bindings are keyed by variable name here so the guard's arguments,
							// which are different variable objects with the same names, can be
							// looked up; anonymous variables are left out.
							HashMap<IName, ITerm> clauseVariableValues = new HashMap<>();

							for (Entry<IVariableTerm, ITerm> e : clauseBindings.entrySet()) {
								IName varName = e.getKey().getName();
								if (varName != null && !Name.isAnonymousName(varName)) {
									ITerm oldValue = clauseVariableValues.put(varName,
											e.getValue());
									if (oldValue != null) {
										assert Utils.noop();
									}
								}
							}

							// A type test guard on a bound head variable can rule out the clause
							if (Term.isCompound(firstBodyGoal, 1)) {
								ITerm arg1;
								if (Term.isNonAnonymousVariable(
										arg1 = firstBodyGoal.getArg(0))) {
									ITerm arg1Value = clauseVariableValues
											.get(arg1.getName());
									if (arg1Value != null && !Term.isVariable(arg1Value)) {
										if (Term.isCallable(firstBodyGoal, Name.VAR, 1)) {
											mayBeApplicable = false;
										} else if (Term.isCallable(firstBodyGoal,
												Name.NUMBER, 1)) {
											if (!Term.isNumber(arg1Value)) {
												mayBeApplicable = false;
											}
										} else if (Term.isCallable(firstBodyGoal, Name.ATOM,
												1)) {
											if (!Term.isAtom(arg1Value)) {
												mayBeApplicable = false;
											}
										} else if (Term.isCallable(firstBodyGoal,
												Name.ATOMIC, 1)) {
											if (!Term.isAtomic(arg1Value)) {
												mayBeApplicable = false;
											}
										} else {
											assert Utils.noop();
										}
									}
									assert Utils.noop();
								}
							} else if (Term.isCompound(firstBodyGoal, Name.EQUALSIGN, 2) ||
									Term.isCompound(firstBodyGoal,
											Name.EQUALSIGN_EQUALSIGN, 2)) {
								ITerm arg1 = firstBodyGoal.getArg(0);
								ITerm arg2 = firstBodyGoal.getArg(1);

								// replace variable with known binding
								ITerm arg1Value = Term.isVariable(arg1) ? clauseVariableValues
										.getOrDefault(arg1.getName(), arg1) : arg1;
								ITerm arg2Value = Term.isVariable(arg2) ? clauseVariableValues
										.getOrDefault(arg2.getName(), arg2) : arg2;

								// unifiable?
								Pair<PersistentHashMap<IVariableTerm, ITerm>, PersistentHashMap<IVariableTerm, ITerm>> diffs = TermUtils
										.differences(arg1Value, arg2Value);
								if (diffs == null) {
									mayBeApplicable = false;
								}
								assert Utils.ignore(diffs);
							}
							assert Utils.noop();

							if (mayBeApplicable) {
								applicableClauses.add(goalClause);
							}
						} else {
							assert Utils.noop();
						}
						break;
					case FD:
						return addFatalError(status, "Cannot inline FD clause");
					case CHR:
						return addFatalError(status, "Cannot inline CHR clause");
					default:
						return addFatalError(status, "Cannot inline this kind of clause");
					}
				}

				// Inlining needs exactly one candidate; zero or several give a fatal error that
				// reports the count.
				if (applicableClauses.size() != 1) {
					if (applicableClauses.size() > 1) {
						return addFatalError(status,
								"There are more than one (" + applicableClauses.size() + ") applicable clauses");
					} else {
						return addFatalError(status,
								"None of the (" + clauses.length + ") clauses applies");
					}
				}

				PrologModelClause goalClause = applicableClauses.get(0);
				ITerm clauseHead = null;
				ITerm clauseBody = null;

				PortrayInfos clausePortrayInfos = null;
				// A clause parsed with error recovery cannot be reread reliably, so it is refused.
				if (goalClause.isRecovered()) {
					return addFatalError(status, "The program text has syntax errors.");
				}
				ClauseType calleeType = goalClause.getClauseType();
				PrologLoadUnitModel clauseModel = goalClause.getModel();
				IRegion clauseRegion = goalClause.getRegion();
				assert Utils.expect(isValid(clauseRegion));
				if (!isValid(clauseRegion)) {
					assert Utils.unexpected();
					return addFatalError(status, "Unexpected error");
				}
				// The clause's own start offset is passed as the offset for getRegionInfo.
				int safeOffset = clauseRegion.getOffset();

				// The region info is only checked for null; a null result means the clause's text
				// cannot be processed for formatting.
				RegionInfo tmp = getRegionInfo(clauseModel.getContentsDocument(), clauseModel,
						clauseRegion, safeOffset);

				if (tmp == null) {
					assert Utils.unexpected();
					return addFatalError(status,
							"Could not recover formatting for inlined clause");
				}

				assert Utils.noop();

				// Re-read the clause from its source text to get its layout
				String clauseLineDelimiter = PrologCore.getDefaultLineDelimiter(clauseModel,
						null, null);
				PortraySyntax clauseSyntax = new PortraySyntax(
						clauseModel.getSyntaxAt(clauseRegion.getOffset()),
						new PrologIndenter(clauseModel.getContentsDocument(), clauseModel),
						clauseLineDelimiter);
				String clauseString = clauseModel.getContentsDocument()
						.get(clauseRegion.getOffset(), clauseRegion.getLength());

				PrologTextItem clauseItem = PortrayedTermUtils.getReadItem(clauseString,
						clauseSyntax);
				Term clauseTerm = clauseItem.getTerm(false);
				clausePortrayInfos = PortrayedTermUtils.getPortrayInfos(clauseItem);
				assert Utils.ignore(clauseTerm);

				// getModule separates any module qualification; parts.getTerm() is the unqualified
				// clause, with the explicit module passed on when splitting head and body.
				Parts parts = PrologLoadUnitModelManager.getModule(clauseTerm, null);
				assert Utils.expect(parts != null && parts.getTerm() != null);

				if (parts != null) {
					IName explicitModule = parts.getModule();
					Term t = parts.getTerm();
					// A binary term is split into head and body for -->/2 and :-/2; any other
					// binary term falls through to the default case and is treated as a fact.
					switch (t.getArity()) {
					case 2:
						Parts headParts = PrologLoadUnitModelManager.getModule(t.getArg(0),
								explicitModule);
						Parts bodyParts = PrologLoadUnitModelManager.getModule(t.getArg(1),
								explicitModule);
						if (Term.isCompound(t, Name.MINUS_MINUS_GT, 2)) {
							assert Utils.invariant(calleeType == ClauseType.DCG);
							clauseHead = headParts != null ? headParts.getTerm() : null;
							clauseBody = bodyParts != null ? bodyParts.getTerm() : null;
							assert Utils.expect(clauseBody != null);
							break;
						} else {
							assert Utils.invariant(calleeType == ClauseType.CLAUSE);
							if (Term.isCompound(t, Name.COLON_MINUS, 2)) {
								assert Utils.invariant(calleeType == ClauseType.CLAUSE);
								clauseHead = headParts != null ? headParts.getTerm()
										: t.getArg(0);
								// The body of a :-/2 clause is taken as read, with no module
								// prefix stripped from it.
								clauseBody = t.getArg(1);
								break;
							} else {
								assert Utils.noop();
								// Fall through, treated as a fact
							}
						}
					default:
						assert Utils.invariant(
								!Term.isCompound(t, Name.COLON_MINUS, 1));
						assert Utils.invariant(
								!Term.isCompound(t, Name.QUESTIONMARK_MINUS, 1));
						headParts = PrologLoadUnitModelManager.getModule(t, explicitModule);
						clauseHead = headParts != null ? headParts.getTerm() : t;
						clauseBody = null;
						break;
					}

					// The kind check is repeated on the reread clause before the new goal is built
					// from it.
					switch (calleeType) {
					case CLAUSE:
					case DCG:
						newGoalPortrayInfo = clausePortrayInfos;
						assert Utils.invariant(
								calleeType == ClauseType.DCG || calleeType == ClauseType.CLAUSE);
						if ((calleeType == ClauseType.DCG && inliningInDCGContext)
								|| (calleeType == ClauseType.CLAUSE && !inliningInDCGContext)) {
							// ok, either DCG + DCG OR Clause + Clause
							assert Utils.noop();
						} else {
							if (inliningInDCGContext && calleeType != ClauseType.DCG) {
								return addFatalError(status,
										"Cannot inline non-DCG rule into DCG context");
							} else if (!inliningInDCGContext && calleeType == ClauseType.DCG) {
								return addFatalError(status,
										"Cannot inline DCG rule into non-DCG context");
							} else {
								return addInternalError(status);
							}
						}

						assert Utils.invariant(!status.hasFatalError());

						// If no head was found, newGoal stays null and the method reports that it
						// could not inline.
						if (clauseHead != null) {
							// A clause without body is inlined as 'true' ('[]' for a DCG rule)
							ITerm dummyClauseBody = clauseBody == null
									? (calleeType == ClauseType.DCG ? t(Name.EMPTY_LIST, new ITerm[0])
											: t(Name.TRUE, new ITerm[0]))
									: null;
							// For a fact the body becomes true; for a DCG rule with empty body it
							// would be []. dummyClauseBody is kept to recognise this placeholder
							// when unifications are added.
							newGoal = clauseBody != null ? clauseBody : dummyClauseBody;
							assert Utils.invariant(
									calleeType == ClauseType.DCG ? dummyClauseBody == null : true);
							assert Utils.expect(Term.isCallable(clauseHead, goalTerm.getName(),
									goalTerm.getArity()));

							Pair<PersistentHashMap<IVariableTerm, ITerm>, PersistentHashMap<IVariableTerm, ITerm>> differences;

							// Unification is redone against the reread head, because the bindings
							// must refer to the same variable objects as the reread body.
							differences = TermUtils.differences(clauseHead, goalTerm);
							if (differences != null) {
								PersistentHashMap<IVariableTerm, ITerm> headBindingsOrig = differences
										.getA();
								PersistentHashMap<IVariableTerm, ITerm> goalBindingsOrig = differences
										.getB();

								PersistentHashMap<IVariableTerm, ITerm> headBindings = headBindingsOrig;
								PersistentHashMap<IVariableTerm, ITerm> goalBindings = goalBindingsOrig;
								// Collects the names of all named variables of the caller; these
								// are the names a clause variable must not silently reuse.
								Set<IName> callerVariableNames = new HashSet<>();
								for (IVariableTerm v : textElementTerm.namedVariables()) {
									callerVariableNames.add(v.getName());
								}

								// Head variables bound to a caller variable of the same name
								// need no renaming
								Set<IName> safeVarNames = new HashSet<>();
								// A head variable bound to a goal variable of the same name needs
								// no renaming; for head p(X, Y) and goal p(X, Z) the name X is
								// safe.
								for (Entry<IVariableTerm, ITerm> e : headBindings.entrySet()) {
									IVariableTerm headVar = e.getKey();
									ITerm headValue = e.getValue();
									if (!headVar.hasAnonymousName()) {
										if (Term.isVariable(headValue)) {
											if (Term.isVariable(headValue,
													headVar.getName())) {
												safeVarNames.add(headVar.getName());
												assert Utils.noop();
											} else {
												assert Utils.noop();
											}
										} else {
											assert Utils.noop();
										}
									} else {
										assert Utils.noop();
									}
								}

								// Rename clause variables that clash with caller variables
								Map<IName, IName> renamings = new HashMap<>();
								Map<IName, Pair<IName, Integer>> nameNextIndex = new HashMap<>();
								int baseIndex = 1;

								// existingNames holds caller names plus all named variables of the
								// clause head and body, so new names avoid both sets.
								PersistentHashSet<IName> existingNames = asSet(
										callerVariableNames);
								for (ITerm t1 : new ITerm[] { clauseHead, clauseBody }) {
									for (IVariableTerm v : Term.namedVariables(t1)) {
										existingNames = cons(existingNames, v.getName());
									}
								}

								// Each caller name that is not safe is mapped to a fresh name
								// built from its base name. Names that occur only in the caller
								// are also mapped, but only clause terms are rewritten with the
								// map, so those entries have no effect.
								for (IName varName : existingNames) {
									if (callerVariableNames.contains(varName)
											&& !safeVarNames.contains(varName)) {
										IName baseName = getBaseName(varName);
										ensureNameInfo(baseName, baseIndex, nameNextIndex);

										IName newName = nextName(baseName, nameNextIndex,
												existingNames);
										renamings.put(varName, newName);
									}
								}

								if (!renamings.isEmpty()) {
									List<Map<ITerm, ITerm>> substitutionSequence;
									Map<ITerm, ITerm> replacements;
									Map<ITerm, ITerm> rebuiltTerms = new HashMap<>();

									Map<ITerm, ITerm> variableReplacements = new HashMap<>();
									// Only variables of the clause body are replaced in the text;
									// head variables appear only in the binding maps rebuilt
									// below.
									for (IVariableTerm oldVar : Term.namedVariables(clauseBody)) {
										IName newName = renamings.get(oldVar.getName());
										if (newName != null) {
											variableReplacements.put(oldVar, v(newName));
										}
									}
									substitutionSequence = Collections
											.singletonList(variableReplacements);

									replacements = new HashMap<>();
									// rewriteTerm applies the replacements through the clause's
									// portray infos, so each renamed variable keeps its place in
									// the layout.
									ITerm newGoal1 = RewriteTermRefactoring.rewriteTerm(substitutionSequence,
											newGoal, newGoalPortrayInfo, replacements,
											rebuiltTerms);
									assert Utils.noop();

									// Head bindings are rebuilt with renamed head variables as
									// keys and unchanged goal values; renaming may merge keys,
									// hence the size check.
									PersistentHashMap<IVariableTerm, ITerm> headBindings1 = PersistentHashMap
											.emptyMap();
									for (Entry<IVariableTerm, ITerm> e : headBindings
											.entrySet()) {
										IVariableTerm headVarOrig = e.getKey();
										IVariableTerm headVar = (IVariableTerm) renameVariables(
												headVarOrig, renamings);
										ITerm goalValue = e.getValue();
										headBindings1 = assoc(headBindings1, headVar, goalValue);
									}
									assert Utils.invariant(
											headBindings1.size() <= headBindings.size());

									// Goal bindings keep their goal variable keys, and their
									// head-side values get the new names.
									PersistentHashMap<IVariableTerm, ITerm> goalBindings1 = PersistentHashMap
											.emptyMap();
									for (Entry<IVariableTerm, ITerm> e : goalBindings
											.entrySet()) {
										IVariableTerm goalVar = e.getKey();
										ITerm headValueOrig = e.getValue();
										ITerm headValue = renameVariables(headValueOrig,
												renamings);
										goalBindings1 = assoc(goalBindings1, goalVar, headValue);
									}
									assert Utils.invariant(goalBindings1.keySet()
											.equals(goalBindings.keySet()));

									newGoal = newGoal1;
									headBindings = headBindings1;
									goalBindings = goalBindings1;
								} else {
									assert Utils.noop();
								}

								// Collect the bindings from the head unification
								List<Pair<IVariableTerm, ITerm>> bindings = new ArrayList<>();
								for (Entry<IVariableTerm, ITerm> e : headBindings.entrySet()) {
									IVariableTerm headVar = e.getKey();
									ITerm goalValue = e.getValue();
									if (!Term.isAnonymousVariable(headVar)) {
										if (!Term.isVariable(goalValue)) {
											bindings.add(Pair.create(headVar, goalValue));
										} else {
											if (!Term.isAnonymousVariable(goalValue)) {
												if (!headVar.getName().equals(goalValue.getName())) {
													bindings.add(Pair.create(headVar, goalValue));
												} else {
													assert Utils.noop();
												}
											} else {
												assert Utils.noop();
											}
										}
										assert Utils.noop();
									} else {
										assert Utils.noop();
									}
								}

								// Only goal variables bound to non-variable head terms are added;
								// variable-to-variable pairs already appear among the head
								// bindings.
								for (Entry<IVariableTerm, ITerm> e : goalBindings.entrySet()) {
									IVariableTerm goalVar = e.getKey();
									ITerm clauseValue = e.getValue();
									if (!goalVar.hasAnonymousName()) {
										if (!Term.isVariable(clauseValue)) {
											bindings.add(Pair.create(goalVar, clauseValue));
										} else {
											assert Utils.noop();
										}
										assert Utils.noop();
									} else {
										assert Utils.noop();
									}
								}

								// Simplify the bindings until no further change occurs, then add
								// the remaining ones as unifications in front of the inlined code
								while (true) {
									boolean changed = false;
									ListIterator<Pair<IVariableTerm, ITerm>> iterator = bindings.listIterator();
									// Bindings of a variable to itself, such as B = B, are
									// dropped.
									while (iterator.hasNext()) {
										Pair<IVariableTerm, ITerm> b = iterator.next();
										IVariableTerm var = b.getA();
										ITerm value = b.getB();
										if (Term.isVariable(value, var.getName())) {
											iterator.remove();
											changed = true;
										}
									}

									// A variable bound to a variable, and not from the caller,
									// can be replaced by that variable
									Pair<IVariableTerm, ITerm> binding = null;
									for (Pair<IVariableTerm, ITerm> b : bindings) {
										IVariableTerm var = b.getA();
										ITerm value = b.getB();
										if (!Term.isVariable(value)) {
											continue;
										}
										if (!callerVariableNames.contains(var.getName())) {
											binding = b;
											break;
										}
										assert Utils.noop();
									}
									if (binding != null) {
										IVariableTerm oldVar = binding.getA();
										ITerm newVar = binding.getB();
										Map<IName, IName> bindingMap = Collections.singletonMap(oldVar.getName(),
												newVar.getName());
										assert Utils.invariant(Term.isVariable(newVar));
										// The chosen variable is renamed in every binding, both
										// where it is the bound variable and inside bound values;
										// any change forces another pass.
										ListIterator<Pair<IVariableTerm, ITerm>> iterator1 = bindings.listIterator();
										while (iterator1.hasNext()) {
											Pair<IVariableTerm, ITerm> b = iterator1.next();
											IVariableTerm var = b.getA();
											if (Term.isVariable(var, oldVar.getName())) {
												assert Utils.noop();
												b.a = v(newVar.getName());
												changed = true;
											}
											ITerm newValue = renameVariables(b.b, bindingMap);
											if (b.b != newValue) {
												b.b = newValue;
												changed = true;
											}
										}
										// Renamed through the portray infos, as the clashing names above, so that
										// the layout of each renamed variable stays with it
										Map<ITerm, ITerm> bindingReplacements = new HashMap<>();
										// The same renaming is applied to the inlined code so that
										// it agrees with the bindings.
										for (IVariableTerm goalVar : Term.namedVariables(newGoal)) {
											if (Term.isVariable(goalVar, oldVar.getName())) {
												bindingReplacements.put(goalVar, v(newVar.getName()));
											}
										}
										newGoal = RewriteTermRefactoring.rewriteTerm(
												Collections.singletonList(bindingReplacements), newGoal, newGoalPortrayInfo);
									}
									// When a pass changes nothing, the remaining bindings are
									// turned into =/2 goals in front of the inlined code.
									if (!changed) {
										assert Utils.invariant(dummyClauseBody != null
												? newGoal == dummyClauseBody : true);
										if (inliningInDCGContext) {
											assert Utils.noop();
											ITerm unificationGoals = null;
											ListIterator<Pair<IVariableTerm, ITerm>> iterator1 = bindings.listIterator();
											while (iterator1.hasNext()) {
												Pair<IVariableTerm, ITerm> b = iterator1.next();
												IVariableTerm var = b.getA();
												ITerm value = b.getB();
												// Each new unification is put in front of the goals
												// built so far, so they come out in the reverse
												// order of the binding list.
												ITerm unificationGoal = t(Name.EQUALSIGN,
														v(var.getName()), value);
												if (unificationGoals == null) {
													unificationGoals = unificationGoal;
												} else {
													unificationGoals = t(Name.COMMA, unificationGoal,
															unificationGoals);
												}
											}
											// A DCG clause always has a body, so dummyClauseBody
											// is null here. An empty binding list leaves
											// unificationGoals null, and then no {} goal is
											// added.
											if (unificationGoals != null) {
												// In a DCG body the unifications are wrapped in {}/1
												// so they are run as plain goals and do not consume
												// input; the result is ({Unifications}, Body).
												ITerm unificationGoal = t(Name.EMPTY_CURLY, unificationGoals);
												if (newGoal == dummyClauseBody) {
													assert Utils.unexpected();
													newGoal = unificationGoal;
												} else {
													newGoal = t(Name.COMMA, unificationGoal, newGoal);
												}
											}
										} else {
											assert Utils.noop();
											// Each unification is put in front of the goal; for
											// the fact p(X) with goal p(a) the placeholder true is
											// replaced, giving X = a instead of (X = a, true).
											ListIterator<Pair<IVariableTerm, ITerm>> iterator1 = bindings.listIterator();
											while (iterator1.hasNext()) {
												Pair<IVariableTerm, ITerm> b = iterator1.next();
												IVariableTerm var = b.getA();
												ITerm value = b.getB();
												ITerm unificationGoal = t(Name.EQUALSIGN,
														v(var.getName()), value);
												if (newGoal == dummyClauseBody) {
													newGoal = unificationGoal;
												} else {
													newGoal = t(Name.COMMA, unificationGoal, newGoal);
												}
											}
										}
										assert Utils.noop();
										break;
									}
								}
							}
							assert Utils.noop();
						}
						assert Utils.noop();
						assert Utils.noop();
						break;
					case FD:
						return addFatalError(status, "Cannot inline FD clause");
					case CHR:
						return addFatalError(status, "Cannot inline CHR clause");
					default:
						return addFatalError(status, "Cannot inline this kind of clause");
					}
				} else {
					return addInternalError(status);
				}
			}
		}
		assert Utils.noop();
		// A null goal here means no clause body could be produced.
		if (newGoal == null) {
			return addFatalError(status, "Could not inline");
		}

		List<TextEdit> edits = new ArrayList<>();

		// An if-then-else without else placed as the left argument of ;/2 would be read together
		// with it as an if-then-else, which behaves differently from calling the goal; prefixing
		// true keeps it a plain conjunction, so (p ; r) becomes ((true, (c -> t)) ; r).
		if (Term.isCompound(newGoal, Name.MINUS_GT, 2)) {
			// An if-then-else as left argument of a disjunction is prefixed by 'true'
			Pair<IQualifiedFunctorReference, Parent> calleeInfo = callees
					.get(goalTerm);
			if (calleeInfo == null) {
				return addInternalError(status);
			}
			Parent parent = calleeInfo.getB();
			// Parent entries whose term is the goal itself are skipped to reach the term that
			// contains the goal.
			while (parent != null && parent.getParentTerm() == goalTerm) {
				parent = parent.getParent();
			}
			if (parent != null) {
				ITerm parentTerm = parent.getParentTerm();
				if (Term.isCallable(parentTerm, Name.SEMICOLON, 2)) {
					assert Utils.invariant(parentTerm.getArg(0) == goalTerm
							|| parentTerm.getArg(1) == goalTerm);
					if (parentTerm.getArg(0) == goalTerm) {
						newGoal = t(Name.COMMA, t(Name.TRUE, new ITerm[0]), newGoal);
					}
				}
				assert Utils.noop();
			} else {
				return addInternalError(status);
			}
		}

		// The goal is passed both as the one leaf and as the root; the resulting replacements
		// cover the caller's text up to the end of its term.
		List<Pair<IRegion, String>> replacements = createReplacements(
				Collections.singletonList(goalTerm),
				selectedRoot,
				newGoal,
				newGoalPortrayInfo,
				inliningInDCGContext,
				document,
				model,
				textElement,
				status);

		if (replacements != null && !replacements.isEmpty()) {
			if (replacements != null && !replacements.isEmpty() && !status.hasFatalError()) {
				for (Pair<IRegion, String> replacement : replacements) {
					IRegion oldRegion = replacement.getA();
					String newText = replacement.getB();
					String oldText = null;
					boolean foo = false;
					if (foo) {
						if (oldRegion != null && 0 <= oldRegion.getOffset()
								&& exclusiveEnd(oldRegion) <= document.getLength()) {
							try {
								oldText = document.get(oldRegion.getOffset(), oldRegion.getLength());
							} catch (BadLocationException e) {
								PluginLog.logError(e);
							}
						}
					}
					// Each replacement is turned into a replace edit collected in edits; problems
					// are added to status.
					RefactoringCommandUtil.addReplaceEdit(oldRegion, oldText, newText, edits,
							status, null /* edit */);
				}
			}

			if (!edits.isEmpty()) {
				// Try to recreate current selection
				PrologRefactoring refactoring = new TextEditRefactoring(edits,
						"Inline Goal",
						model, document);
				// The caret is restored at the start of the replaced goal's bracketed text, an
				// offset taken from the source before the edit.
				TextSelection preservedSelection;
				if (goalTerm instanceof Term) {
					int preservedSelectionOffset = ((Term) goalTerm).getBracketedCST().getOffset();
					preservedSelection = new TextSelection(preservedSelectionOffset, 0);
				} else {
					preservedSelection = null;
				}
				RefactoringCommandUtil.performRefactoring(status, preservedSelection, editor,
						refactoringName, document, refactoring);
			}
			return status;
		} else {
			// An empty or null replacement list means the new caller text could not be built and
			// is reported as an internal error.
			return addInternalError(status);
		}
	}

	/**
	 * Adds the message as fatal error and returns the same status, so callers can return the
	 * result directly.
	 */
	public RefactoringStatus addFatalError(RefactoringStatus status, String msg) {
		status.addFatalError(msg);
		return status;
	}

	/**
	 * Adds a generic fatal error; the assert marks this path as not expected when assertions are
	 * enabled.
	 */
	private RefactoringStatus addInternalError(RefactoringStatus status) {
		assert Utils.unexpected();
		status.addFatalError("Internal error");
		return status;
	}

	/**
	 * Reports whether a leaf of the set occurs in t, looking through conjunctions only; the result
	 * of the new search is checked against the old one under assertions.
	 */
	private boolean containsLeaf(ITerm t, HashSet<ITerm> leavesSet) {
		boolean result = containsLeafNew(t, leavesSet);
		assert Utils.invariant(result == containsLeafOld(t, leavesSet));
		return result;
	}

	/**
	 * Walks the right spine of nested conjunctions, recursing into each left argument; for (a, (b,
	 * c)) it tests a, then b, then c.
	 */
	private boolean containsLeafOld(ITerm t, HashSet<ITerm> leavesSet) {
		while (!leavesSet.contains(t)) {
			if (Term.isCompound(t, Name.COMMA, 2)) {
				if (containsLeaf(t.getArg(0), leavesSet)) {
					return true;
				}
				t = t.getArg(1);
			} else {
				return false;
			}
		}
		assert Utils.invariant(leavesSet.contains(t));
		return true;
	}

	/**
	 * Visits subterms of t but prunes every subterm that is not a conjunction, so only conjunction
	 * arguments are searched.
	 */
	private boolean containsLeafNew(ITerm t, HashSet<ITerm> leavesSet) {
		TermIterator<ITerm> iter = Term.subTerms(t);
		while (iter.hasNext()) {
			ITerm subTerm = iter.next();
			if (leavesSet.contains(subTerm)) {
				return true;
			}
			if (!Term.isCompound(subTerm, Name.COMMA, 2)) {
				iter.remove();
			}
		}
		return false;
	}

	// Collects the leaves of the conjunction root that lie inside the selection. Returns true,
	// with the leaves in selectedLeaves, if the selection spans exactly these leaves.
	private boolean getSelectedLeaves(ITerm root, int selectionOffset, int selectionExclusiveEnd,
			List<ITerm> selectedLeaves) {
		// The output list is cleared up front and again before every false return, so callers
		// never see partial leaves.
		selectedLeaves.clear();
		if (root instanceof Term) {
			Term rootTerm = (Term) root;
			// A root that does not contain the whole selection cannot yield leaves.
			if (rootTerm.getOffset() <= selectionOffset &&
					selectionExclusiveEnd <= rootTerm.getExclusiveEnd()) {
				if (root instanceof Term) {
					Term tr = (Term) root;
					ArrayList<Term> frontier = new ArrayList<>();
					ArrayList<Term> todo = new ArrayList<>();
					todo.add(tr);
					while (!todo.isEmpty()) {
						Term next = todo.remove(0);
						do {
							Term t = next;
							next = null;

							// A term starting inside the selection and ending inside it joins the
							// frontier whole; if it ends past the selection only a conjunction is
							// opened up, and any other goal is dropped.
							if (selectionOffset <= t.getOffset()) {
								if (t.getExclusiveEnd() <= selectionExclusiveEnd) {
									frontier.add(t);
								} else {
									if (Term.isCallable(t, Name.COMMA, 2)) {
										todo.add(0, t.getArg(1));
										todo.add(0, t.getArg(0));
									} else {
										if (!todo.isEmpty()) {
											assert Utils.happens();
										}
										assert Utils.noop();
									}
								}
							} else {
								// A term starting before the selection can only contribute through
								// its arguments, so only conjunctions are opened.
								if (Term.isCallable(t, Name.COMMA, 2)) {
									todo.add(0, t.getArg(1));
									todo.add(0, t.getArg(0));
								} else {
									assert Utils.noop();
								}
							}

						} while (next != null);
					}

					// For body (a, (b, c)) with a and b selected, the frontier is [a, b]; a starts
					// at the selection and b ends at its end, so both are returned. A single
					// frontier term must match the selection exactly.
					if (frontier.size() == 1) {
						if (selectedBy(frontier.get(0), selectionOffset, selectionExclusiveEnd)) {
							assert Utils.noop();
							selectedLeaves.addAll(frontier);
							return true;
						}
					} else if (frontier.size() > 1) {
						Term first = frontier.get(0);
						Term last = frontier.get(frontier.size() - 1);
						if (startsAt(first, selectionOffset) && endsAt(last, selectionExclusiveEnd)) {
							selectedLeaves.addAll(frontier);
							return true;
						} else {
							assert Utils.noop();
						}
					}
				}
			} else {
				assert Utils.noop();
			}
		}
		selectedLeaves.clear();
		return false;
	}

	// Whether the term, with or without any of its brackets, ends at exclusiveEnd.
	private static boolean endsAt(Term term, int exclusiveEnd) {
		CSTNodeTerm cst = term.getBracketedCST();
		do {
			if (cst.getExclusiveEnd() == exclusiveEnd) {
				return true;
			}
			// unbracketOne is expected to return the same node when no bracket is left, which ends
			// the loop.
			CSTNodeTerm cst0 = cst;
			cst = cst.unbracketOne();
			if (cst0 == cst) {
				break;
			}
		} while (true);
		return false;
	}

	// Whether the term, with or without any of its brackets, starts at offset.
	private static boolean startsAt(Term term, int offset) {
		CSTNodeTerm cst = term.getBracketedCST();
		do {
			if (cst.getOffset() == offset) {
				return true;
			}
			CSTNodeTerm cst0 = cst;
			cst = cst.unbracketOne();
			if (cst0 == cst) {
				break;
			}
		} while (true);
		return false;
	}

	/**
	 * True only when the bracketed text of the term, or one of its inner layers, spans exactly
	 * offset to exclusiveEnd. The first layer starting at offset decides, so for "((a))" a
	 * selection of "(a)" matches.
	 */
	private static boolean selectedBy(Term term, int offset, int exclusiveEnd) {
		CSTNodeTerm cst = term.getBracketedCST();
		do {
			if (cst.getOffset() == offset) {
				if (cst.getExclusiveEnd() == exclusiveEnd) {
					return true;
				} else {
					return false;
				}
			}
			CSTNodeTerm cst0 = cst;
			cst = cst.unbracketOne();
			if (cst0 == cst) {
				break;
			}
		} while (true);
		return false;
	}

	/**
	 * Delegates to the helper of the same name in LinearizeArgumentsCommandHandler.
	 */
	private static Parent trueParent(ITerm term, Parent termParent) {
		return LinearizeArgumentsCommandHandler.trueParent(term, termParent);
	}

	/**
	 * Produces the single replacement for the caller's text, or an empty list or null when it
	 * cannot. The caller's source is reread and must match the model term, since paths found in
	 * the model term are later applied to the reread term.
	 */
	private static List<Pair<IRegion, String>> createReplacements(List<ITerm> selectedLeaves,
			ITerm selectedRoot, ITerm newGoal,
			PortrayInfos newGoalPortrayInfo,
			boolean extractingDCG,
			IDocument document, PrologLoadUnitModel model, PrologModelTextElement textElement,
			RefactoringStatus status) throws BadLocationException, CoreException {
		assert Utils.invariant(model != null);
		List<Pair<IRegion, String>> replacements = new ArrayList<>();

		assert Utils.invariant(textElement != null);
		// A null text element or no leaves give an empty list, which doIt reports as an internal
		// error.
		if (textElement == null) {
			return replacements;
		}

		if (selectedLeaves.isEmpty()) {
			assert Utils.tellme();
			return replacements;
		}

		// The parse region covers the clause together with its heading, and all offsets of the
		// reread term are relative to it.
		RegionInfo regionInfo = getRegionInfo(document, model, textElement.getRegion());
		IRegion parseRegion = regionInfo != null ? regionInfo.getClauseAndHeadingRegionOrNull()
				: null;
		if (parseRegion == null) {
			assert Utils.tellme();
			return replacements;
		}

		String source = document.get(parseRegion.getOffset(), parseRegion.getLength());
		String lineDelimiter = PrologCore.getDefaultLineDelimiter(model, document, source);
		PortraySyntax syntax = new PortraySyntax(model.getSyntaxAt(parseRegion.getOffset()),
				new PrologIndenter(document, model), lineDelimiter);

		// The text is read again so that an edit made after the model was built is detected before
		// any edit is created.
		Term sourceTerm = PrologCore.readFromString(source, syntax);
		ITerm clauseTerm = textElement.getTerm().getTerm();
		if (!TermUtils.equivalent(sourceTerm, clauseTerm)) {
			// This branch does not return, but the fatal status makes verifyTermText fail below,
			// and the method then returns null.
			if (sourceTerm == null || sourceTerm.isRecovered() || textElement.isRecovered()) {
				status.addFatalError("The program text has syntax errors.");
				PluginLog.logError(
						status.getMessageMatchingSeverity(RefactoringStatus.FATAL) + ": " + "\n"
								+ "<<<" + "\n" +
								source + "\n" +
								">>>" + "\n" +
								new Writer(syntax).writeq(textElement.getTerm().getTerm()));
			} else {
				assert Utils.tellme();
				status.addFatalError("The program text changed while preparing refactoring.");
				PluginLog.logError(
						status.getMessageMatchingSeverity(RefactoringStatus.FATAL) + ": " + "\n"
								+ "<<<" + "\n" +
								source + "\n" +
								">>>" + "\n" +
								new Writer(syntax).writeq(textElement.getTerm().getTerm()));
				// Returning null makes doIt add an internal error on top of this message.
				return null;
			}
		}

		// Paths are taken in the model term because the selected leaves and root are objects of
		// that term; createNewCaller applies them to its own reread term.
		List<TermSelector> pathsToTerms = TermUtils.pathTo(textElement.getTerm().getTerm(),
				selectedLeaves);
		assert Utils.invariant(pathsToTerms != null);

		TermSelector pathToSelectedRoot = TermUtils.pathTo(textElement.getTerm().getTerm(),
				selectedRoot);
		assert Utils.invariant(pathToSelectedRoot != null);
		PortrayedTermInfo callerPortrayedTermInfo = createNewCaller(pathsToTerms,
				pathToSelectedRoot,
				newGoal,
				newGoalPortrayInfo,
				extractingDCG,
				source,
				syntax, textElement, new NameGeneratorImplementation(textElement, model));

		if (callerPortrayedTermInfo != null) {
			ITerm termAfter = callerPortrayedTermInfo.getTermAfter();
			// Writing with the portray infos reproduces the caller's layout for every part that
			// was not re-portrayed.
			String newCallerText = new Writer(syntax, callerPortrayedTermInfo.getPortrayInfos())
					.writeq(termAfter, true);

			// The written text must read back as a term equivalent to termAfter, otherwise no edit
			// is made.
			boolean verified = verifyTermText(termAfter, newCallerText, syntax, status);
			if (!verified && status.hasFatalError()) {
				PluginLog.logError(
						status.getMessageMatchingSeverity(RefactoringStatus.FATAL) + ": "
								+ newCallerText);
				return null;
			}

			if (status.hasFatalError()) {
				return null;
			}

			if (!status.hasFatalError()) {
				ITerm termBefore = callerPortrayedTermInfo.getTermBefore();
				if (termBefore instanceof ITextLocated) {
					IRegion termBeforeSourceRegion = ((ITextLocated) termBefore).getRegion();
					termBeforeSourceRegion = Utils.expectNonNull(termBeforeSourceRegion);
					if (termBeforeSourceRegion == null) {
						status.addFatalError("Internal error.");
						PluginLog.logError(
								status.getMessageMatchingSeverity(RefactoringStatus.FATAL) + ": "
										+ newCallerText);
					} else {
						assert Utils.invariant(termBeforeSourceRegion != null);

						// The replaced region starts at the parse region and ends where the caller
						// term ends; the term was read from source, so its exclusive end is
						// measured from that start and equals the region length.
						int offset = parseRegion.getOffset();
						IRegion replaceRegion = new Region(offset,
								exclusiveEnd(termBeforeSourceRegion));
						assert Utils.invariant(isValid(replaceRegion));
						replacements.add(Pair.create(replaceRegion, newCallerText));
					}
				} else {
					// no source region
					status.addFatalError("Internal error.");
					PluginLog.logError(
							status.getMessageMatchingSeverity(RefactoringStatus.FATAL) + ": "
									+ newCallerText);
				}
			}
		}
		return replacements;
	}

	/**
	 * Parses text with the given syntax and adds a fatal error if it does not parse, has a syntax
	 * error, or is not equivalent to term. If status already has a fatal error nothing is parsed,
	 * and the result is false.
	 */
	public static boolean verifyTermText(ITerm term, String text, PortraySyntax syntax,
			RefactoringStatus status) {
		if (!status.hasFatalError()) {
			// Verify that the text reads back as the term
			PrologTextItem readItem = RewriteTermUtils.parse(text, syntax);
			if (readItem == null) {
				assert Utils.unexpected();
				status.addFatalError("Result of refactoring would have syntax error.");
			} else {
				ITerm readResult = readItem.getTerm(false);
				if (readResult == null) {
					assert Utils.unexpected();
					IError readError = readItem.getSyntaxError();
					assert Utils.unexpected();
					assert Utils.ignore(readError);
					status.addFatalError("Result of refactoring would have syntax error ("
							+ readError + ").");
				} else if (!TermUtils.equivalent(term, readResult)) {
					assert Utils.unexpected();
					status.addFatalError("Result of refactoring was incorrect.");
				}
			}
		}
		return !status.hasFatalError();
	}

	/**
	 * Parses the caller source once more, this time keeping its portray infos, and passes term and
	 * layout on together; a parse failure is logged and gives null.
	 */
	private static PortrayedTermInfo createNewCaller(
			List<TermSelector> pathsToSelectedLeaves,
			TermSelector pathToSelectedRoot,
			ITerm newGoal,
			PortrayInfos newGoalPortrayInfo,
			boolean extractingDCG,
			String source, PortraySyntax syntax,
			PrologModelTextElement textElement,
			NameGenerator nameGenerator) throws BadLocationException, CoreException {
		PrologTextItem readItem = RewriteTermUtils.parse(source, syntax);
		Term readTerm;
		assert Utils.expect(readItem != null);
		if (readItem != null && (readTerm = readItem.getTerm(false)) != null) {
			PortrayInfos portrayInfos = PortrayedTermUtils.getPortrayInfos(readItem);

			Pair<ITerm, PortrayInfos> newGoalInfo = Pair.create(newGoal, newGoalPortrayInfo);

			return createNewCaller(pathsToSelectedLeaves,
					pathToSelectedRoot,
					extractingDCG,
					Pair.create(readTerm, portrayInfos),
					newGoalInfo,
					syntax,
					textElement,
					nameGenerator);
		} else {
			assert Utils.unexpected();
			PluginLog.logError("Parser error: " + (readItem != null ? readItem.getSyntaxError() : null));
			return null;
		}
	}

	/**
	 * Rewrites the caller term so the selected goal is replaced by callTerm, then re-portrays only
	 * the inlined part. The result pairs the reread caller term (before) with the re-portrayed
	 * term (after) and its portray infos.
	 */
	private static PortrayedTermInfo createNewCaller(List<TermSelector> pathsToSelectedLeaves,
			TermSelector pathToSelectedRoot, boolean extractingDCG,
			Pair<ITerm, PortrayInfos> readTermInfo, Pair<ITerm, PortrayInfos> newGoalTermInfo,
			PortraySyntax syntax,
			PrologModelTextElement textElement,
			NameGenerator nameGenerator) {
		ITerm callerReadClauseTerm = readTermInfo.getA();
		PortrayInfos callerPortrayInfos = readTermInfo.getB();

		ITerm callTerm = newGoalTermInfo.getA();
		PortrayInfos callTermInfos = newGoalTermInfo.getB();

		// Caller and inlined clause infos are merged so that a single writer can lay out both
		// parts of the new text.
		PortrayInfos combinedPortrayInfos = PortrayInfos.create(callerPortrayInfos)
				.merge(callTermInfos);

		// Drop white space layout after the inlined code
		boolean foo = true;
		if (foo) {
			// Whitespace-only layout after the inlined body is removed, so the clause's trailing
			// spacing is not carried into the caller.
			PortrayInfo info = combinedPortrayInfos.getPortrayInfo(callTerm);
			if (info != null) {
				LayoutWrapper[] old = info.getPostLayout();
				if (old != null && 0 < old.length) {
					if (PortrayedTermUtils.isOnlyWhiteSpace(old)) {
						combinedPortrayInfos.replaceLayout(old, LayoutWrapper.EMPTY_ARRAY);
					}
				}
			}
		}

		// A text element is a clause exactly when it is its own parent clause, and likewise for a
		// directive; exactly one of the two is expected.
		boolean isClause = textElement == null ? false : textElement == textElement.getParentClause();
		boolean isDirective = textElement == null ? false
				: textElement == textElement.getParentDirective();

		assert Utils.invariant(isClause ^ isDirective);

		assert Utils.invariant(!pathsToSelectedLeaves.isEmpty());
		// The path found in the model term selects the corresponding subterm of the reread term.
		ITerm selectedRoot = TermUtils.select(callerReadClauseTerm, pathToSelectedRoot);
		assert Utils.invariant(selectedRoot != null);

		ITerm unwrappedCallerClause = stripModulePrefixes(callerReadClauseTerm);

		ITerm callerBody;
		boolean callerIsDCGRule = false;

		// Finds the last conjunction on the right spine of callTerm; for (a, (b, c)) it is (b, c).
		// A bracket on any spine conjunction marks the code as bracketed, which rules out
		// splicing.
		ITerm rightMostCallTermConjunct = null;
		boolean rightMostCallTermConjunctIsInsideBrackets = false;
		{
			ITerm current = callTerm;
			while (Term.isCallable(current, Name.COMMA, 2)) {
				rightMostCallTermConjunct = current;
				rightMostCallTermConjunctIsInsideBrackets |= combinedPortrayInfos
						.getPreBracket(rightMostCallTermConjunct) != null;
				current = current.getArg(1);
			}
		}

		// The first conjunction whose left argument is the selected goal itself, compared by
		// identity, is the one the inlined code can be spliced into.
		ITerm selectedRootConjunctParent = null;
		for (ITerm t : Term.subTerms(callerReadClauseTerm)) {
			if (Term.isCompound(t, Name.COMMA, 2)
					&& t.getArg(0) == selectedRoot) {

				selectedRootConjunctParent = t;
				break;
			}
		}

		// Only generic directives are handled; the goal of :- G or ?- G is the caller body.
		if (isDirective) {
			if (!(textElement instanceof PrologModelGenericDirective)) {
				assert Utils.noop();
				return null;
			}
			assert Utils.noop();
			if (Term.isCompound(unwrappedCallerClause, Name.COLON_MINUS, 1)) {
				callerBody = unwrappedCallerClause.getArg(0);
			} else if (Term.isCompound(unwrappedCallerClause, Name.QUESTIONMARK_MINUS, 1)) {
				callerBody = unwrappedCallerClause.getArg(0);
			} else {
				assert Utils.unexpected();
				callerBody = null;
			}
		} else {
			// Clauses and DCG rules have their body as the second argument; any other form leaves
			// the body null and gives up.
			if (Term.isCompound(unwrappedCallerClause, Name.COLON_MINUS, 2)) {
				callerBody = unwrappedCallerClause.getArg(1);
			} else if (Term.isCompound(unwrappedCallerClause, Name.MINUS_MINUS_GT, 2)) {
				// dcg rule case.
				callerBody = unwrappedCallerClause.getArg(1);
				callerIsDCGRule = true;
			} else {
				callerBody = null;
			}
		}
		assert Utils.invariant(extractingDCG ? callerIsDCGRule : true);

		if (callerBody == null) {
			assert Utils.tellme();
			return null;
		}
		// The reread counterparts of the selected leaves are taken with the same paths, and the
		// parent map lets the dead-node search climb from them.
		List<ITerm> callerGoals = TermUtils.select(callerReadClauseTerm, pathsToSelectedLeaves);
		Map<ITerm, ITerm> parents = RewriteTermUtils.parentMap(callerReadClauseTerm);

		Set<ITerm> callerLeafTerms = new HashSet<>(callerGoals);

		// A node is dead when it is a selected leaf or a conjunction of two dead nodes; for the
		// selection b, c in (a, (b, c)) the conjunction (b, c) becomes dead too.
		HashSet<ITerm> deadNodes = new HashSet<>();
		// Start with the selected leaves
		deadNodes.addAll(callerLeafTerms);
		List<ITerm> todoNext = new ArrayList<>(callerLeafTerms);

		// A conjunction is dead when both of its arguments are dead
		while (!todoNext.isEmpty()) {
			List<ITerm> todo = todoNext;
			todoNext = new ArrayList<>();
			for (ITerm t : todo) {
				assert Utils.invariant(deadNodes.contains(t));
				ITerm tParent = parents.get(t);
				assert Utils.expect(tParent != null);
				if (Term.isCallable(tParent, Name.COMMA, 2)) {
					assert Utils.invariant(tParent.getArg(0) == t || tParent.getArg(1) == t);
					if (deadNodes.contains(tParent.getArg(0))
							&& deadNodes.contains(tParent.getArg(1))) {
						if (deadNodes.add(tParent)) {
							todoNext.add(tParent);
						} else {
							assert Utils.noop();
						}
					} else {
						assert Utils.noop();
					}
				}
			}
		}

		assert Utils.invariant(deadNodes.contains(selectedRoot)
				|| !isLeftDead(selectedRoot, deadNodes)
				|| !isRightDead(selectedRoot, deadNodes));

		// Replace the selected goals by the inlined code
		List<Map<ITerm, ITerm>> substitutionSequence = new ArrayList<>();
		// For caller (g, e) and inlined code (a, (b, c)), (g, e) is first replaced by the code and
		// then c by (c, e), giving (a, (b, (c, e))) instead of a nested conjunction.
		if (selectedRootConjunctParent != null &&
				rightMostCallTermConjunct != null &&
				!rightMostCallTermConjunctIsInsideBrackets) {
			// Splice the inlined conjunction into the caller's conjunction
			ITerm oldC = rightMostCallTermConjunct.getArg(1);
			ITerm oldE = selectedRootConjunctParent.getArg(1);

			ITerm newCE = t(Name.COMMA, oldC, oldE);
			ITerm oldDE = selectedRootConjunctParent;

			substitutionSequence.add(Collections.singletonMap(oldDE, callTerm));
			substitutionSequence.add(Collections.singletonMap(oldC, newCE));
			assert Utils.noop();
		} else if (deadNodes.contains(selectedRoot)) {
			assert Utils.noop();
			substitutionSequence.add(Collections.singletonMap(selectedRoot, callTerm));
		} else if (isLeftDead(selectedRoot, deadNodes)) {
			assert Utils.invariant(!isRightDead(selectedRoot, deadNodes));
			ITerm newRight = rightCompress(selectedRoot.getArg(1), deadNodes);
			assert Utils.invariant(newRight != selectedRoot.getArg(1));
			Map<ITerm, ITerm> substitutions = new HashMap<>();
			substitutions.put(selectedRoot.getArg(0), callTerm);
			substitutions.put(selectedRoot.getArg(1), newRight);
			substitutionSequence.add(substitutions);
			assert Utils.noop();
		} else if (isRightDead(selectedRoot, deadNodes)) {
			assert Utils.invariant(!isLeftDead(selectedRoot, deadNodes));
			ITerm newLeft = leftCompress(selectedRoot.getArg(0), deadNodes);
			assert Utils.invariant(newLeft != selectedRoot.getArg(0));
			Map<ITerm, ITerm> substitutions = new HashMap<>();
			substitutions.put(selectedRoot.getArg(0), newLeft);
			substitutions.put(selectedRoot.getArg(1), callTerm);
			substitutionSequence.add(substitutions);
		} else {
			// both live
			Map<ITerm, ITerm> substitutions = new HashMap<>();
			ITerm newLeft = leftCompress(selectedRoot.getArg(0), deadNodes);
			substitutions.put(selectedRoot.getArg(0), newLeft);
			substitutionSequence.add(substitutions);

			// The inlined code goes where the dead goals begin on the right
			ITerm rightDescendant = selectedRoot.getArg(1);
			assert Utils.invariant(Term.isCompound(rightDescendant, Name.COMMA, 2));
			while (true) {
				if (isLeftDead(rightDescendant, deadNodes)) {
					assert Utils.invariant(isLeftDead(rightDescendant, deadNodes));
					Map<ITerm, ITerm> substitutions1 = new HashMap<>();
					substitutions1.put(rightDescendant.getArg(0), callTerm);
					ITerm newRight = rightCompress(rightDescendant.getArg(1), deadNodes);
					if (newRight != rightDescendant.getArg(1)) {
						substitutions1.put(rightDescendant.getArg(1), newRight);
					}
					substitutionSequence.add(substitutions1);
					assert Utils.noop();
					break;
				}
				rightDescendant = rightDescendant.getArg(1);
				assert Utils.invariant(Term.isCompound(rightDescendant, Name.COMMA, 2));
			}
		}

		Map<ITerm, ITerm> replacements = new HashMap<>();
		Map<ITerm, ITerm> rebuiltTerms = new HashMap<>();
		// The substitution maps are applied in list order, so a later map can act on terms
		// introduced by an earlier one, as in the splice case.
		ITerm newCallerClause = RewriteTermRefactoring.rewriteTerm(substitutionSequence,
				callerReadClauseTerm,
				combinedPortrayInfos,
				replacements,
				rebuiltTerms);
		String newCallerClauseText = new Writer(syntax, combinedPortrayInfos)
				.writeq(newCallerClause, true);

		// Re-portray the region of the inlined code
		IProgressMonitor monitor = null;
		PrologLoadUnitModel model = textElement.getModel();
		// Only the text of the inlined code is re-portrayed, so the rest of the caller keeps its
		// layout.
		IRegion newCallerLimitRegion = inlinedCodePortrayRegion(callTerm, newCallerClause,
				newCallerClauseText, syntax);
		// A zero-length region is what inlinedCodePortrayRegion returns when the new text does not
		// parse, and the whole operation gives up.
		if (newCallerLimitRegion != null && newCallerLimitRegion.getLength() == 0) {
			return null;
		}
		// The re-portrayed text is read again so the returned term and portray infos match the
		// final layout.
		String portrayed = PortrayedTermUtils.portrayElement(newCallerClauseText, newCallerLimitRegion,
				model, syntax, false, monitor);
		PrologTextItem readItem = PortrayedTermUtils.getReadItem(portrayed, syntax);
		Term portrayedTerm = readItem.getTerm(false);
		assert Utils.expect(portrayedTerm != null);
		if (portrayedTerm == null) {
			PluginLog.logError("Parse error: " + readItem.getSyntaxError());
			return null;
		}
		PortrayInfos portrayedPortrayInfos = PortrayedTermUtils.getPortrayInfos(readItem);
		newCallerClause = portrayedTerm;
		combinedPortrayInfos = portrayedPortrayInfos;
		assert Utils.ignore(portrayed);

		return new PortrayedTermInfo(callerReadClauseTerm, newCallerClause, combinedPortrayInfos);
	}

	/**
	 * Finds the text span, in newCodeText, covered by the subterms of subGoals that can be located
	 * in newCode, widened by expandRegionForPortray. It returns null when none is found and a
	 * zero-length region when the text does not parse.
	 */
	private static IRegion inlinedCodePortrayRegion(ITerm subGoals, ITerm newCode, String newCodeText,
			PortraySyntax syntax) {
		PrologTextItem newCodeReadItem = PortrayedTermUtils.getReadItem(newCodeText, syntax);
		Term newCodeTextTerm;
		if ((newCodeTextTerm = newCodeReadItem != null ? newCodeReadItem.getTerm(false) : null) == null) {
			PluginLog.logError(
					"Parse error" + (newCodeReadItem != null ? (": " + newCodeReadItem.getSyntaxError()) : ""));
			assert Utils.unexpected();
			return new Region(0, 0);
		}

		// The bounds start at the extreme int values, so the test below sees whether any subterm
		// was located.
		int minOffset = Integer.MAX_VALUE, maxExclusiveOffset = Integer.MIN_VALUE;
		// Once a subterm is located, iterator.remove() keeps the walk out of its own subterms, as
		// in containsLeafNew.
		for (TermIterator<Term> iterator = new TermIterator<>(subGoals); iterator.hasNext();) {
			ITerm t = iterator.next();
			TermSelector valuePath = TermUtils.pathTo(newCode, t);
			if (valuePath != null) {
				iterator.remove();
				assert Utils.expect(TermUtils.isValid(newCodeTextTerm, valuePath));
				if (TermUtils.isValid(newCodeTextTerm, valuePath)) {
					Term newCallerTextSubterm = valuePath.select(newCodeTextTerm);
					IRegion r = newCallerTextSubterm.getBracketedCST().getTermRegion();
					minOffset = Math.min(minOffset, r.getOffset());
					maxExclusiveOffset = Math.max(maxExclusiveOffset, exclusiveEnd(r));
				}
			}
		}
		// For spans at 10 to 15 and 20 to 30 the limit region is offset 10 with length 20.
		if (minOffset < maxExclusiveOffset) {
			IRegion limitRegion = new Region(minOffset, maxExclusiveOffset - minOffset);
			return PortrayedTermUtils.expandRegionForPortray(limitRegion, newCodeReadItem.getTokens());
		}
		return null;
	}

	/**
	 * Descends left while the right argument is dead; for ((a, b), D) with D dead it returns (a,
	 * b).
	 */
	private static ITerm leftCompress(ITerm term, HashSet<ITerm> deadNodes) {
		assert Utils.invariant(!deadNodes.contains(term));
		ITerm t = term;
		for (;;) {
			if (Term.isCallable(t, Name.COMMA, 2) && deadNodes.contains(t.getArg(1))) {
				t = t.getArg(0);
			} else {
				return t;
			}
		}
	}

	/**
	 * Descends right while the left argument is dead; for (D, (a, b)) with D dead it returns (a,
	 * b).
	 */
	private static ITerm rightCompress(ITerm term, HashSet<ITerm> deadNodes) {
		assert Utils.invariant(!deadNodes.contains(term));
		ITerm t = term;
		for (;;) {
			if (Term.isCallable(t, Name.COMMA, 2) && deadNodes.contains(t.getArg(0))) {
				t = t.getArg(1);
			} else {
				return t;
			}
		}
	}

	private static boolean isRightDead(ITerm node, HashSet<ITerm> deadNodes) {
		assert Utils.invariant(Term.isCompound(node, Name.COMMA, 2));
		return deadNodes.contains(node.getArg(1));
	}

	private static boolean isLeftDead(ITerm node, HashSet<ITerm> deadNodes) {
		assert Utils.invariant(Term.isCompound(node, Name.COMMA, 2));
		return deadNodes.contains(node.getArg(0));
	}

	/**
	 * Removes any chain of module qualifications, so m:n:Clause gives Clause.
	 */
	private static ITerm stripModulePrefixes(ITerm term) {
		ITerm tmp = term;
		while (Term.isCompound(tmp, Name.COLON, 2)) {
			tmp = tmp.getArg(1);
		}
		return tmp;
	}

	/**
	 * Produces a predicate name for new code of the given arity and kind.
	 */
	private interface NameGenerator {
		IName getName(int arity, boolean isDCG, PrologLoadUnitModel model,
				PrologModelTextElement caller);
	}

	/**
	 * Generates names from the caller clause name with a numeric suffix, or from helper when the
	 * caller is not a clause, and checks each candidate against iModel.
	 */
	private static final class NameGeneratorImplementation implements NameGenerator {

		private final PrologModelTextElement iTextElement;
		private final PrologLoadUnitModel iModel;

		public NameGeneratorImplementation(PrologModelTextElement textElement,
				PrologLoadUnitModel model) {
			this.iTextElement = textElement;
			this.iModel = model;
		}

		@Override
		public IName getName(int arity, boolean isDCG, PrologLoadUnitModel model,
				PrologModelTextElement caller) {
			assert Utils.invariant(caller == iTextElement);
			assert Utils.expect(model == caller.getModel());
			assert Utils.expect(model == iModel);
			PrologModelClause parentClause = caller.getParentClause();
			IName callerName = null;
			if (parentClause != null) {
				callerName = parentClause.getName();
			}
			IName baseName;
			int counter;
			// With a caller name the first candidate already has suffix _1; without one the plain
			// name helper is tried first, then helper_1, helper_2 and so on.
			if (callerName != null) {
				baseName = callerName;
				counter = 1;
			} else {
				baseName = Name.makeName("helper");
				counter = -1;
			}
			IName moduleName = caller.getModuleContext();
			IQualifiedFunctorReference predRef;
			// A candidate is taken only if it resolves at neither the requested arity nor any
			// other arity from 0 to 255; otherwise the counter moves on.
			while (true) {
				IName name;
				if (counter < 0) {
					name = baseName;
					counter = 1;
				} else {
					name = baseName
							.concat(Name.makeName("_" + Integer.toString(counter)));
					counter++;
				}
				predRef = PrologLoadUnitModelManager.makePredicateKey(name, arity, moduleName);
				IQualifiedFunctorReference resolved = iModel.resolveReference(predRef, null);
				if (resolved == null) {
					// The name must not be in use with any other arity either
					boolean found = false;
					for (int i = 0; i <= 255; i++) {
						if (i == arity) {
							continue;
						}
						predRef = PrologLoadUnitModelManager.makePredicateKey(name, i, moduleName);
						resolved = iModel.resolveReference(predRef, null);
						if (resolved != null) {
							found = true;
							break;
						}
					}
					if (!found) {
						break;
					}
				}
			}
			// predRef holds the key of the last candidate tried, whose name is the accepted one.
			return predRef.getName();
		}

	}

}
