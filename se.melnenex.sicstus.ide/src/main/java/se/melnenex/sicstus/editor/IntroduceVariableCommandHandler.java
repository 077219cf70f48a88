/*
 * Implements an "Introduce Variable" refactoring for Prolog clauses: the term selected in the
 * editor is replaced by a fresh variable, and a goal binding that variable is inserted into the
 * clause. execute validates the selection and clause kind, then calls createReplacement.
 * createReplacement checks that the document still matches the model and runs the string-level
 * introduceVariable. That method reparses the clause text and hands it to the term-level
 * introduceVariable, which uses pathScopes, choseInsertionContext, heuristicVariableNameForTerm,
 * indentStringForGoal and commentColumns. One PortrayInfos layout map is created by the reparse
 * and mutated by each rewrite step, so the steps must run in this order. The result is rewritten,
 * checked by reparsing, and applied as a ReplaceTextRefactoring.
 */
package se.melnenex.sicstus.editor;

import com.github.krukow.clj_lang.IPersistentList;
import com.github.krukow.clj_lang.PersistentHashSet;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.runtime.CoreException;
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
import se.melnenex.sicstus.core.IPrologLoadUnitHandle;
import se.melnenex.sicstus.core.ITerm;
import se.melnenex.sicstus.core.PrologCore;
import se.melnenex.sicstus.core.ReplaceTextRefactoring;
import se.melnenex.sicstus.core.TermSelector;
import se.melnenex.sicstus.core.TermUtils;
import se.melnenex.sicstus.core.VariableTerm;
import se.melnenex.sicstus.core.model.PrologLoadUnitModel;
import se.melnenex.sicstus.core.model.PrologLoadUnitModelManager;
import se.melnenex.sicstus.core.model.PrologModelClause;
import se.melnenex.sicstus.core.model.PrologModelGenericDirective;
import se.melnenex.sicstus.core.model.PrologModelPredicate;
import se.melnenex.sicstus.core.model.PrologModelTextElement;
import se.melnenex.sicstus.core.model.TermIterator;
import se.melnenex.sicstus.ide.plugin.DebugTracer;
import se.melnenex.sicstus.ide.plugin.PluginLog;
import se.melnenex.sicstus.scanner.AbstractPrologTextTermVisitor;
import se.melnenex.sicstus.scanner.CSTNodeTerm;
import se.melnenex.sicstus.scanner.IName;
import se.melnenex.sicstus.scanner.IQualifiedFunctorReference;
import se.melnenex.sicstus.scanner.ITextLocated;
import se.melnenex.sicstus.scanner.LayoutWrapper;
import se.melnenex.sicstus.scanner.Name;
import se.melnenex.sicstus.scanner.PortrayInfo;
import se.melnenex.sicstus.scanner.PrePostOrderPrologTextTermVisitor;
import se.melnenex.sicstus.scanner.PrologTextItem;
import se.melnenex.sicstus.scanner.Term;
import se.melnenex.sicstus.scanner.Token;
import se.melnenex.sicstus.scanner.Writer;
import se.melnenex.sicstus.ui.utils.RegionUtils;
import se.melnenex.sicstus.utils.Pair;
import se.melnenex.sicstus.utils.PersistentUtils;
import se.melnenex.sicstus.utils.Utils;

public class IntroduceVariableCommandHandler extends AbstractHandler {
	/**
	 * Padding character inserted before end-of-line comments whose visual column shrank after the
	 * rewrite.
	 */
	private static final char SPACE = ' ';

	protected static final DebugTracer DEBUG = new DebugTracer();

	/**
	 * Passed as the third argument of TermUtils.equivalent when searching for other occurrences of
	 * the selected value and for a matching head argument; the callee-argument search in
	 * heuristicVariableNameForTerm passes false instead.
	 */
	private static final boolean REQUIRE_IDENTICAL_ANONYMOUS = true;

	/**
	 * Always returns null; the result is a document edit or an error dialog. If the selection is
	 * not textual, or there is no model element or document, the command does nothing.
	 * BadLocationException and CoreException are only logged. Any other exception also trips the
	 * assertion when assertions are enabled.
	 */
	public Object execute(ExecutionEvent event) throws ExecutionException {
		assert DEBUG.ENTER("Enter IntroduceVariableCommandHandler#execute()");
		try {
			ISelection sel = HandlerUtil.getCurrentSelection(event);
			ITextSelection textSelection = (sel instanceof ITextSelection ? (ITextSelection) sel : null);

			ITextEditor editor = HandlerUtil.getActiveTextEditor(event);
			RefactoringCommandUtil.SelectionInfo selectionInfo = RefactoringCommandUtil.selectionInfo(event);
			assert DEBUG.NESTING("selectionInfo: {0}", selectionInfo);

			String refactoringName = "Introduce Variable";
			PrologModelTextElement textElement = selectionInfo != null ? selectionInfo.getPrologModelTextElement() : null;

			IDocument document = Utils.expectNonNull(HandlerUtil.getActiveDocument(event));

			RefactoringStatus status = new RefactoringStatus();

			// All four pieces are required; if any is missing the command silently does nothing
			// and shows no dialog.
			if (document != null && selectionInfo != null && textSelection != null && textElement != null) {
				int selectionOffset = textSelection.getOffset();
				int selectionLength = textSelection.getLength();

				PrologLoadUnitModel model = Utils.expectNonNull(selectionInfo.getModel());

				ITerm selectedTerm = RefactoringCommandUtil.selectedTerm(selectionOffset, selectionLength,
						textElement);

				// Only plain and DCG clauses may proceed; FD, CHR and other clause kinds record a
				// fatal error that the dialog below reports. Elements without a parent clause,
				// such as directives, skip this check here.
				PrologModelClause clause = textElement.getParentClause();
				if (clause != null) {
					switch (clause.getClauseType()) {
					case CLAUSE:
					case DCG:
						// Ok.
						break;
					case FD:
						status.addFatalError("Cannot introduce variable in FD predicate.");
						break;
					case CHR:
						status.addFatalError("Cannot introduce variable in CHR predicate.");
						break;
					default:
						status.addFatalError("Cannot introduce variable in this kind of clause.");
					}
				}

				// A missing term or an earlier fatal error skips the rewrite, but the dialog check
				// at the end still runs, so clause-kind errors are shown to the user.
				if (model == null || selectedTerm == null || status.hasFatalError()) {
					// no refactoring
				} else {

					ReplaceTextRefactoring refactoring = null;

					Pair<IRegion, String> replacement = createReplacement(selectedTerm, document, model,
							textElement, status);

					// A null replacement means either no suitable position was found or
					// createReplacement already recorded a fatal error.
					if (replacement != null) {

						if (!status.hasFatalError()) {
							refactoring = new ReplaceTextRefactoring(refactoringName, replacement.getA(),
									replacement.getB(), model, document);
						} else {
							// cannot perform this refactoring due to errors in the source file
						}
					} else {
						// no refactoring
					}

					// The refactoring is performed only when it was built and no fatal error was
					// added while building it.
					if (!status.hasFatalError() && refactoring != null) {
						RefactoringCommandUtil.performRefactoring(status, textSelection, editor, refactoringName,
								document, refactoring);
					} else {
						// no refactoring
					}
				}

				// Only FATAL-severity messages are shown; warnings collected in status are not
				// displayed here.
				if (status.hasFatalError()) {
					MessageDialog.openError(org.eclipse.ui.handlers.HandlerUtil.getActiveShell(event), refactoringName,
							new StringBuilder()
									.append("The operation cannot be performed due to the following problem:").append("\n")
									.append(status.getMessageMatchingSeverity(RefactoringStatus.FATAL)).toString());
				} else {
					// no refactoring
				}
			} else {
				// cannot refactor because there is no selection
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
	 * Returns the document region to replace and its new text, or null. The region starts at the
	 * clause's parse region and ends where the original clause term ends, so any text after the
	 * term within the parse region is left untouched. Fatal problems are added to status and
	 * usually logged together with the offending text.
	 */
	public static Pair<IRegion, String> createReplacement(ITerm term, IDocument document, PrologLoadUnitModel model,
			PrologModelTextElement textElement, RefactoringStatus status) throws BadLocationException, CoreException {
		assert Utils.invariant(model != null);
		if (textElement != null) {
			RegionInfo regionInfo = SelectElementHandler.getRegionInfo(document, model, textElement.getRegion());
			IRegion parseRegion = regionInfo != null ? regionInfo.getClauseAndHeadingRegionOrNull() : null;
			if (parseRegion != null) {

				// The live document text is reparsed and compared with the model's term, so that a
				// model older than the text is detected before any offsets from it are used.
				String source = document.get(parseRegion.getOffset(), parseRegion.getLength());
				String lineDelimiter = PrologCore.getDefaultLineDelimiter(model, document, source);
				PortraySyntax syntax = new PortraySyntax(model.getSyntaxAt(parseRegion.getOffset()),
						new PrologIndenter(document, model), lineDelimiter);

				Term sourceTerm = PrologCore.readFromString(source, syntax);

				if (TermUtils.equivalent(sourceTerm, textElement.getTerm().getTerm())) {
					// ok, document not changed since model was made
				} else {
					// If both parses succeeded without recovery, the text really changed and the
					// method stops at once. Otherwise the difference is blamed on syntax errors;
					// the fatal error is recorded and processing continues, but the check after
					// the rewrite then sees it and returns null.
					if (sourceTerm != null && !sourceTerm.isRecovered() && !textElement.isRecovered()) {
						assert Utils.tellme();
						status.addFatalError("The program text changed while preparing refactoring.");
						PluginLog.logError(
								new StringBuilder().append(status.getMessageMatchingSeverity(RefactoringStatus.FATAL))
										.append(": ").append("\n").append("<<<").append("\n").append(source).append("\n")
										.append(">>>").append("\n")
										.append(new Writer(syntax).writeq(textElement.getTerm().getTerm())).toString());
						return null;
					} else {
						status.addFatalError("The program text has syntax errors.");
						PluginLog.logError(
								new StringBuilder().append(status.getMessageMatchingSeverity(RefactoringStatus.FATAL))
										.append(": ").append("\n").append("<<<").append("\n").append(source).append("\n")
										.append(">>>").append("\n")
										.append(new Writer(syntax).writeq(textElement.getTerm().getTerm())).toString());
					}
				}

				// The path is computed in the model's term but later applied to terms reparsed
				// from source, so the two trees must have the same shape, which the equivalence
				// check above is meant to ensure.
				TermSelector pathToTerm = TermUtils.pathTo(textElement.getTerm().getTerm(), term);
				assert Utils.invariant(pathToTerm != null);

				PortrayedTermInfo portrayedTermInfo = introduceVariable(pathToTerm, source, syntax, textElement);

				if (portrayedTermInfo != null) {
					ITerm termAfter = portrayedTermInfo.getTermAfter();
					// Writing with the collected portray infos reproduces the original layout and
					// comments around unchanged parts, plus the layout added for the new goal.
					String newText = new Writer(syntax, portrayedTermInfo.getPortrayInfos()).writeq(termAfter, true);

					// Verify syntax
					{
						// Verification: the new text must parse without error and read back
						// equivalent to the rewritten term; otherwise nothing is applied.
						PrologTextItem reParsedItem = RewriteTermUtils.parse(newText, syntax);
						if (reParsedItem == null) {
							assert Utils.unexpected();
							status.addFatalError("Result of refactoring would have syntax error.");
						} else {
							Term reParsedTerm = reParsedItem.getTerm(false);
							if (reParsedTerm == null) {
								assert Utils.unexpected();
								IError syntaxError = reParsedItem.getSyntaxError();
								assert Utils.unexpected();
								status.addFatalError(
										new StringBuilder().append("Result of refactoring would have syntax error")
												.append(" (").append(syntaxError).append(")").append(".").toString());
							} else if (!TermUtils.equivalent(termAfter, reParsedTerm)) {
								assert Utils.unexpected();
								status.addFatalError("Result of refactoring was incorrect."); // I.e., not equivalent modulo syntax.
							} else {
								// ok
							}
						}
						if (status.hasFatalError()) {
							PluginLog.logError(
									new StringBuilder().append(status.getMessageMatchingSeverity(RefactoringStatus.FATAL))
											.append(": ").append(newText).toString());
							return null;
						} else {
							// ok
						}
					}

					if (!status.hasFatalError()) {
						ITerm termBefore = portrayedTermInfo.getTermBefore();
						// Only a term read from text carries a region, which is needed to know
						// where the replaced text ends.
						if (termBefore instanceof ITextLocated) {
							IRegion termBeforeSourceRegion = Utils
									.expectNonNull(((ITextLocated) termBefore).getRegion());

							if (termBeforeSourceRegion != null) {
								assert Utils.invariant(termBeforeSourceRegion != null);

								// The exclusive end of the reparsed term is used as the length, so
								// it counts from the start of source, which lies at parseRegion's
								// offset. For example, a parse region at document offset 100 and a
								// term ending at 60 in source yields Region(100, 60), covering
								// document offsets 100 to 159.
								IRegion replaceRegion = new Region(parseRegion.getOffset(),
										RegionUtils.exclusiveEnd(termBeforeSourceRegion));

								assert Utils.invariant(RegionUtils.isValid(replaceRegion));

								return Pair.create(replaceRegion, newText);
							} else {
								// unexpected, shouldn't have gotten this far
								status.addFatalError("Internal error.");
								PluginLog.logError(
										new StringBuilder().append(status.getMessageMatchingSeverity(RefactoringStatus.FATAL))
												.append(": ").append(newText).toString());
							}
						} else {
							// internal error
							status.addFatalError("Internal error.");
							PluginLog.logError(
									new StringBuilder().append(status.getMessageMatchingSeverity(RefactoringStatus.FATAL))
											.append(": ").append(newText).toString());
						}
					}
				} else {
					// no variable position found
				}

			} else {
				// Internal error.
			}
		} else {
			// Internal error.
		}

		return null;
	}

	/**
	 * Parses source with RewriteTermUtils.parse, which yields the tokens and portray infos that
	 * the term-level method needs to keep layout. Returns the original term, the rewritten term
	 * and the shared portray infos, or null when parsing fails or no position for a variable is
	 * found.
	 */
	private static PortrayedTermInfo introduceVariable(TermSelector pathToTerm, // relative textTerm

			String source, PortraySyntax syntax, PrologModelTextElement textElement)
					throws BadLocationException, CoreException {
		PrologTextItem readItem = RewriteTermUtils.parse(source, syntax);
		assert Utils.expect(readItem != null);

		Term readTerm;
		if (readItem != null && (readTerm = readItem.getTerm(false)) != null) {
			// These infos are mutated by the term-level method; the same object is stored in the
			// result and later used for writing.
			PortrayInfos portrayInfos = PortrayedTermUtils.getPortrayInfos(readItem);
			if (portrayInfos != null) {
				ITerm newClause = introduceVariable(pathToTerm, readTerm, portrayInfos, readItem, source, syntax,
						textElement);

				if (newClause != null) {
					return new PortrayedTermInfo(readTerm, newClause, portrayInfos);
				} else {
					// no variable position found
					assert Utils.happens();
				}
			} else {
				// internal error, portrayed term not updated
				assert Utils.unexpected();
			}
		} else {
			// Internal error.
			assert Utils.unexpected();
			PluginLog.logError(new StringBuilder().append("Parser error: ")
					.append(readItem != null ? readItem.getSyntaxError() : null).toString());
		}
		return null;
	}

	/**
	 * Core rewrite, returning the new clause term or null if the selection cannot become a
	 * variable. It decomposes the clause, generates a name, and substitutes all equivalent
	 * occurrences that share a scope with the selection. It then picks where to insert the binding
	 * goal, rewrites in two steps (substitution, then insertion), fixes layout, and finally
	 * realigns trailing comments.
	 */
	private static ITerm introduceVariable(TermSelector pathToTerm, // relative textTerm

			Term textTerm, PortrayInfos portrayInfos, PrologTextItem readItem,

			String readItemSource, PortraySyntax syntax, PrologModelTextElement textElement) {

		// The element must be its own parent clause or its own parent directive, and exactly one
		// of these must hold. Among directives only generic directives are handled; any other
		// directive returns null.
		boolean isClause = textElement != null && textElement == textElement.getParentClause();
		boolean isDirective = textElement != null && textElement == textElement.getParentDirective();
		assert Utils.invariant(isClause ^ isDirective);
		if (isDirective) {
			if (textElement instanceof PrologModelGenericDirective) {
				assert Utils.noop();
			} else {
				return null;
			}
		} else {
			// ok, PrologModelClause
		}

		// Module qualifiers such as m:(H :- B) are removed before the neck is examined.
		Term unwrappedText = stripModulePrefixes(textTerm);

		Term head, body;

		boolean isDCG = false;
		// A directive has no head; its goal is the single argument of :-/1 or ?-/1.
		if (isDirective) {
			head = null;
			if (Term.isCompound(unwrappedText, Name.COLON_MINUS, 1)) {
				body = unwrappedText.getArg(0);
			} else if (Term.isCompound(unwrappedText, Name.QUESTIONMARK_MINUS, 1)) {
				body = unwrappedText.getArg(0);
			} else {
				assert Utils.unexpected();
				body = null;
			}
		} else {
			// Clauses are H :- B, DCG rules H --> B, or facts, where the whole term is the head
			// and there is no body.
			if (Term.isCompound(unwrappedText, Name.COLON_MINUS, 2)) {
				head = unwrappedText.getArg(0);
				body = unwrappedText.getArg(1);
			} else if (Term.isCompound(unwrappedText, Name.MINUS_MINUS_GT, 2)) {
				head = unwrappedText.getArg(0);
				body = unwrappedText.getArg(1);
				isDCG = true;
			} else {
				head = unwrappedText;
				body = null;
			}
		}

		Term unwrappedTextHead = stripModulePrefixes(head);

		// Split a DCG head with a semicontext into the head proper and the semicontext.
		Term unwrappedClauseHead, dcgSemicontext;
		{
			// A DCG head of the form H, Pushback is split so that the pushback list is treated as
			// its own region and never counts as part of the head.
			if (isDCG && Term.isCallable(unwrappedTextHead, Name.COMMA, 2)) {
				unwrappedClauseHead = stripModulePrefixes(unwrappedTextHead.getArg(0));
				dcgSemicontext = unwrappedTextHead.getArg(1);
			} else {
				unwrappedClauseHead = unwrappedTextHead;
				dcgSemicontext = null;
			}
		}

		Term unwrappedBody = stripModulePrefixes(body);

		// The path was computed against the model term and is now applied to the freshly parsed
		// term, so value is this parse's own subterm object, which matters for the identity checks
		// below.
		Term value = TermUtils.select(textTerm, pathToTerm);
		assert Utils.invariant(value != null);

		PrologLoadUnitModel elementModel = textElement.getModel();
		Map<ITerm, PrePostOrderPrologTextTermVisitor.Parent> parentMap = PortrayedTermUtils.parentMap(textTerm, true,
				true, // children
				elementModel, null);

		// After the reversal in pathScopes, index 0 is used as the scope nearest the value and the
		// last entry as the outermost. An empty list, for example inside a do-loop iterator, means
		// no variable can be introduced.
		List<ITerm> valueScopes = pathScopes(pathToTerm, textTerm, parentMap);

		if (valueScopes.isEmpty()) {
			return null;
		}
		ITerm valueScope = valueScopes.get(0);
		ITerm outermostScope = valueScopes.get(valueScopes.size() - 1);
		// If the nearest scope is the value itself, the selection is a whole goal rather than a
		// term inside one, and it is not replaced.
		if (valueScope == value) {
			assert Utils.tellme();
			return null;
		}

		// Offsets decide which part of the clause holds the value. Selecting the entire head,
		// pushback or body is rejected, and a value outside all three parts returns null.
		if (unwrappedClauseHead != null && unwrappedClauseHead.getOffset() <= value.getOffset()
				&& value.getExclusiveEnd() <= unwrappedClauseHead.getExclusiveEnd()) {
			if (unwrappedClauseHead == value) {
				// Don't introduce a variable for the whole head.
				return null;
			}
		} else if (dcgSemicontext != null && dcgSemicontext.getOffset() <= value.getOffset()
				&& value.getExclusiveEnd() <= dcgSemicontext.getExclusiveEnd()) {
			if (dcgSemicontext == value) {
				// Don't introduce a variable for the DCG semicontext.
				return null;
			}
		} else if (unwrappedBody != null && unwrappedBody.getOffset() <= value.getOffset()
				&& value.getExclusiveEnd() <= unwrappedBody.getExclusiveEnd()) {
			if (unwrappedBody == value) {
				// Don't introduce a variable for the body
				return null;
			}
		} else {
			assert Utils.tellme();
			return null;
		}

		// valueScopes.size() > 0

		IName newName = heuristicVariableNameForTerm(pathToTerm, textTerm, textElement, isDCG, unwrappedClauseHead);

		Map<ITerm, ITerm> termToVariableSubstitutions = new HashMap<>();

		// Goals binding the new variable to the selected value
		List<ITerm> goals = new ArrayList<>();

		// Inside an arithmetic (evaluable) context the binding goal is V is Expr, so that the
		// expression is evaluated as before; elsewhere it is V = Term.
		boolean isEvaluable = parentMap.getOrDefault(value, PrePostOrderPrologTextTermVisitor.Parent.NULL_PARENT)
				.hasContext(AbstractPrologTextTermVisitor.Context.CONTEXT_EVALUABLE);
		IName functor = isEvaluable ? Name.IS : Name.EQUALSIGN;
		goals.add(CallableTerm.create(functor, VariableTerm.create(newName), value));

		// goals has one element here. The loop finds every proper subterm of the head, pushback
		// and body that is equivalent to the selected value. A subterm becomes a substitution only
		// if its evaluable context matches the value's. For example, selecting X+1 in Y is X+1,
		// p(X+1) replaces only the arithmetic occurrence.
		for (ITerm goal : goals) {
			assert Utils.invariant(Term.isCompound(goal, functor, 2));
			ITerm var = goal.getArg(0);
			ITerm arg = goal.getArg(1);
			boolean replacedArgTerm = false;
			assert Utils.invariant(Term.isNonAnonymousVariable(var));
			for (Term outer : Arrays.asList(unwrappedClauseHead, dcgSemicontext, unwrappedBody)) {
				if (outer != null) {
					for (TermIterator<Term> iterator = Term.subTerms(outer); iterator.hasNext();) {
						Term t = iterator.next();
						// The top term of each region is skipped, so a whole head or body is never
						// replaced.
						if (t == outer)
							continue;
						if (TermUtils.equivalent(t, arg, REQUIRE_IDENTICAL_ANONYMOUS)) {
							assert Utils.invariant(!termToVariableSubstitutions.containsKey(t));
							// The match is removed from the iteration before the context check, so
							// this happens even for matches that are then skipped.
							iterator.remove();
							{
								boolean tIsEvaluable = parentMap
										.getOrDefault(t, PrePostOrderPrologTextTermVisitor.Parent.NULL_PARENT)
										.hasContext(AbstractPrologTextTermVisitor.Context.CONTEXT_EVALUABLE);
								if (!(isEvaluable == tIsEvaluable)) {
									continue;
								}
							}
							if (t == arg) {
								replacedArgTerm = true;
							}
							termToVariableSubstitutions.put(t, VariableTerm.create(var.getName()));
						}
					}
				}
			}
			// The selected occurrence itself must be among the substitutions; otherwise the
			// binding goal would not replace what the user selected.
			assert Utils.invariant(replacedArgTerm);
		}

		HashSet<ITerm> valueScopesSet = new HashSet<>(valueScopes);

		HashMap<ITerm, List<ITerm>> validScopes = new HashMap<>();

		// Each other occurrence keeps only those of its scopes that are also scopes of the
		// selected value. An occurrence with no shared scope is dropped and stays as written,
		// because the binding goal could not reach it.
		for (Iterator<Map.Entry<ITerm, ITerm>> iterator = termToVariableSubstitutions.entrySet().iterator(); iterator
				.hasNext();) {
			Map.Entry<ITerm, ITerm> e = iterator.next();
			ITerm t = e.getKey();
			List<ITerm> tScopes;
			if (t != value) {
				tScopes = pathScopes(TermUtils.pathTo(textTerm, t), textTerm, parentMap);
				for (Iterator<ITerm> scopesIterator = tScopes.iterator(); scopesIterator.hasNext();) {
					if (!valueScopesSet.contains(scopesIterator.next())) {
						scopesIterator.remove();
					}
				}
			} else {
				// valueScopes, as computed above
				tScopes = valueScopes;
			}
			if (tScopes.isEmpty()) {
				iterator.remove();
			} else {
				validScopes.put(t, tScopes);
			}
		}

		// The intersection keeps the value's own scope order, from nearest to outermost, and
		// leaves only scopes that enclose every remaining occurrence. If it is empty, no single
		// insertion point works and null is returned.
		LinkedHashSet<ITerm> validValueScopes = new LinkedHashSet<>(valueScopes);
		for (Map.Entry<ITerm, List<ITerm>> e : validScopes.entrySet()) {
			List<ITerm> ps = e.getValue();
			validValueScopes.retainAll(ps);
		}
		if (validValueScopes.isEmpty()) {
			assert Utils.tellme();
			return null;
		}

		ITerm chosenInsertionContext = choseInsertionContext(validValueScopes, termToVariableSubstitutions,
				parentMap);
		if (chosenInsertionContext == null) {
			assert Utils.unexpected();
			return null;
		}

		ITerm insertionPointTerm;
		// When the outermost scope wins, the goal is inserted in front of the body instead of
		// around the whole clause term.
		if (chosenInsertionContext != outermostScope) {
			// We chose the value Scope
			insertionPointTerm = chosenInsertionContext;
		} else {
			insertionPointTerm = body;
		}

		String indentString;
		// A fact has no body to measure, so the indenter's default indent is used.
		if (body == null) {
			// default indent when the clause has no body yet
			indentString = syntax.getIndenter().indentString();
		} else {
			indentString = indentStringForGoal(insertionPointTerm, textTerm, portrayInfos, syntax);
		}

		Map<ITerm, ITerm> replacements = new HashMap<>();

		Map<ITerm, ITerm> rebuiltTerms = new HashMap<>();

		// Step 1 replaces the occurrences with the new variable. The replacements and rebuiltTerms
		// maps are passed again to the step-2 rewrite so that both steps build on the same
		// bookkeeping.
		ITerm textTermStep1 = RewriteTermRefactoring.rewriteTerm(Collections.singletonList(termToVariableSubstitutions),
				textTerm, portrayInfos, replacements, rebuiltTerms);

		// Whether the insertion context is DCG body code is passed on, so the inserted goal can be
		// produced in the form suitable for that context.
		boolean chosenInsertionContextIsDCG = parentMap.get(chosenInsertionContext)
				.hasContext(AbstractPrologTextTermVisitor.Context.CONTEXT_DCG);

		List<ITerm> insertedGoals = LinearizeArgumentsCommandHandler.computeInsertGoals(goals, chosenInsertionContextIsDCG,
				portrayInfos, syntax.getLineDelimiter(), indentString);

		{
			// Any portray info for the inserted goal is dropped, so it is written with the layout
			// set below rather than inherited layout.
			Map<Object, PortrayInfo> infos = portrayInfos.getPortrayInfo();
			Iterator iterator = insertedGoals.iterator();
			if (iterator.hasNext()) {
				ITerm goal = (ITerm) iterator.next();
				assert Utils.expect(insertedGoals.size() == 1);
				// No portrayed info for new goals
				infos.remove(goal);
			}
			// leading and trailing whitespace are adjusted by insertion step below
		}

		TermSelector pathToChosenInsertionContext = TermUtils.pathTo(textTerm, chosenInsertionContext);
		assert Utils.invariant(pathToChosenInsertionContext != null);
		// An empty path means the whole clause term was chosen, which the invariants allow only
		// for clauses.
		if (pathToChosenInsertionContext.isEmpty()) {
			assert Utils.invariant(!isDirective);
			assert Utils.invariant(chosenInsertionContext == textTerm);
		}

		ITerm textTermStep2;

		// Fact case: Head becomes Head :- Goal. The head gets one space of post layout before the
		// neck, and the goal is put on a new line indented by indentString. For example, p(f(a)).
		// becomes p(V) :- on one line and V = f(a). on the next, V being the generated name.
		if (pathToChosenInsertionContext.isEmpty() && body == null) {
			// ----------------------------------------------------------------

			ITerm insertionPointGoalWithInsertedGoals = LinearizeArgumentsCommandHandler.insertBefore(insertedGoals, null,
					null);

			ITerm newBody = insertionPointGoalWithInsertedGoals;
			assert Utils.invariant(newBody != null);
			CallableTerm newClause = CallableTerm.create(Name.COLON_MINUS, textTermStep1, newBody);

			textTermStep2 = RewriteTermRefactoring.rewriteTerm(Collections.singletonList(Collections.singletonMap(textTermStep1, newClause)),
					textTermStep1, portrayInfos, replacements, rebuiltTerms);

			{
				Object outerPostKey = portrayInfos.getOuterPostKey(textTermStep2.getArg(0));
				PortrayInfo headPostInfo = portrayInfos.getPortrayInfo(outerPostKey);
				if (headPostInfo == null) {
					headPostInfo = PortrayInfo.create();
				}
				assert Utils.expect(headPostInfo.getPostLayout().length == 0);
				if (headPostInfo.getPostLayout().length == 0) {
					headPostInfo = headPostInfo.withPostLayout(new LayoutWrapper(" ")); // space after the neck
					portrayInfos.getPortrayInfo().put(outerPostKey, headPostInfo);
				}
			}

			// put the new body on its own indented line
			LayoutWrapper[] preWrappers = { new LayoutWrapper(syntax.getLineDelimiter(), true),
					// force these newlines before the indentstring
					new LayoutWrapper(indentString), };

			portrayInfos.getPortrayInfo().put(newBody, PortrayInfo.create().withPreLayout(preWrappers));

			// ----------------------------------------------------------------

		} else {
			// Body case: the goal at the chosen context, or the whole body when the context is the
			// clause root, is found in the step-1 term by the same path. This works because
			// substitution only replaced subterms below it. That goal is then replaced by the
			// conjunction of the new goal and itself.
			assert Utils.invariant(body != null);

			// ----------------------------------------------------------------

			ITerm insertionPointGoal;
			{
				if (pathToChosenInsertionContext.isEmpty()) {
					TermSelector pathToBody = TermUtils.pathTo(textTerm, body);
					assert Utils.invariant(pathToBody != null);
					insertionPointGoal = TermUtils.select(textTermStep1, pathToBody);
				} else {
					insertionPointGoal = TermUtils.select(textTermStep1, pathToChosenInsertionContext);
				}
			}
			ITerm insertionPointGoalWithInsertedGoals = LinearizeArgumentsCommandHandler.insertBefore(insertedGoals,
					insertionPointGoal, null);

			ITerm newBody = insertionPointGoalWithInsertedGoals;
			assert Utils.invariant(newBody != null);
			textTermStep2 = RewriteTermRefactoring.rewriteTerm(Collections.singletonList(Collections.singletonMap(insertionPointGoal, newBody)),
					textTermStep1, portrayInfos, replacements, rebuiltTerms);

			// The indent is measured after insertion at the new goal's written position, so the
			// original goal can be aligned under it.
			String innerIndentString = indentStringForGoal(insertedGoals.get(0), textTermStep2, portrayInfos, syntax);

			{
				// The original goal gets a forced line break plus that indent as its leading
				// layout, so each goal sits on its own line.
				Object outerPreKey = portrayInfos.getOuterPreKey(insertionPointGoal);
				PortrayInfo outerPreInfo = portrayInfos.getPortrayInfo(outerPreKey);
				if (outerPreInfo == null) {
					outerPreInfo = PortrayInfo.create();
				}
				LayoutWrapper[] preWrappers = { new LayoutWrapper(syntax.getLineDelimiter(), true),
						// force these newlines before the indentstring
						new LayoutWrapper(innerIndentString), };

				portrayInfos.getPortrayInfo().put(outerPreKey, outerPreInfo.withPreLayout(preWrappers));
			}
		}

		// End-of-line comments can be pulled left when text before them on the line gets shorter,
		// for example after a term is replaced by a short variable name. Their old visual columns
		// are recorded to restore alignment.
		Map<Token, Integer> oldCommentColumns;
		{
			oldCommentColumns = commentColumns(readItem, readItemSource, syntax, new LinkedHashMap<Token, Integer>());
		}
		if (oldCommentColumns.isEmpty()) {
			// no adjustment needed
		} else {
			ITerm newTerm = textTermStep2;
			String newReadItemSource = new Writer(syntax, portrayInfos).writeq(newTerm, true);
			PrologTextItem newReadItem = RewriteTermUtils.parse(newReadItemSource, syntax);
			assert Utils.expect(newReadItem != null && newReadItem.getTerm(false) != null);
			if (newReadItem == null || newReadItem.getTerm(false) == null) {
				// internal error; expect that user will correct program text
			} else {
				Map<Token, Integer> newCommentColumns = commentColumns(newReadItem, newReadItemSource, syntax, new LinkedHashMap<Token, Integer>());
				// Comments survive the rewrite in the same order, so the old and new entries are
				// paired by position, not by token identity.
				assert Utils.expect(oldCommentColumns.size() == newCommentColumns.size());
				if (oldCommentColumns.size() == newCommentColumns.size()) {
					// Comments are preserved and keep their order, so entries correspond by position
					StringBuilder sb = new StringBuilder(newReadItemSource);
					ArrayList<Map.Entry<Token, Integer>> oldEntries = new ArrayList<Map.Entry<Token, Integer>>(oldCommentColumns.entrySet());
					ArrayList<Map.Entry<Token, Integer>> newEntries = new ArrayList<Map.Entry<Token, Integer>>(newCommentColumns.entrySet());
					boolean didAdjust = false;
					// Positions are processed from last to first, so inserting spaces at one
					// comment does not shift the offsets of comments still to be handled. Only
					// shrunk columns are padded: an old column of 40 and a new column of 36 insert
					// 4 spaces before the comment. Columns that grew are left alone.
					for (int i = oldEntries.size(); i > 0; --i) { // reverse
						Map.Entry<Token, Integer> oldEntry = oldEntries.get(i - 1), newEntry = newEntries.get(i - 1);
						int oldVisualColumn = oldEntry.getValue(), newVisualColumn = newEntry.getValue();
						if (oldVisualColumn > newVisualColumn) {
							int missing = oldVisualColumn - newVisualColumn;
							int offset = newEntry.getKey().getOffset();
							for (int k = 0; k < missing; ++k) {
								sb.insert(offset, SPACE);
							}
							didAdjust = true;
						} else {
							// no adjustment needed
						}
					}
					if (didAdjust) {
						// The padded text is reparsed so the returned term and merged portray
						// infos describe the adjusted layout; the term must stay equivalent
						// because only whitespace was added.
						PrologTextItem adjustedReadItem = RewriteTermUtils.parse(sb.toString(), syntax);
						assert Utils.expect(adjustedReadItem != null && adjustedReadItem.getTerm(false) != null);
						Term adjustedReadTerm;
						if (adjustedReadItem != null && (adjustedReadTerm = adjustedReadItem.getTerm(false)) != null) {
							assert Utils.invariant(TermUtils.equivalent(adjustedReadTerm, newTerm));
							PortrayInfos adjustedPortrayInfos = PortrayedTermUtils.getPortrayInfos(adjustedReadItem);
							portrayInfos.merge(adjustedPortrayInfos);
							return adjustedReadTerm;
						} else {
							// internal error
						}
					} else {
						// no adjustment needed
					}
				}
			}
		}

		return textTermStep2;
	}

	/**
	 * Collects the visual column of each comment that ends its line, in token order, into the
	 * given map and returns it. Single-line comments always count. A bracketed comment counts if
	 * its token includes a line end, or if only whitespace tokens follow it up to the next
	 * line-end token or the end of the tokens. Columns come from the indenter, so tabs are
	 * measured visually.
	 */
	private static Map<Token, Integer> commentColumns(PrologTextItem readItem, String readItemSource,
			PortraySyntax syntax, LinkedHashMap<Token, Integer> commentColumns) {
		Token[] tokens = readItem.getTokens();
		for (int i = 0, n = tokens.length; i < n; ++i) {
			Token t = tokens[i];
			if (t.isComment()) {
				boolean isRelevant = false; // only comments that need adjustment
				if (t.isSingleLineComment()) {
					isRelevant = true;
				} else {
					assert Utils.invariant(t.isBracketedComment());
					if (t.hasEOL()) {
						isRelevant = true;
					} else {
						// Check whether followed only by whitespace up to the end of the line
						boolean followedByNonWhitespace = false;
						for (int k = i + 1; k < n; ++k) {
							if (tokens[k].isEOL()) {
								break;
							} else if (tokens[k].isWhitespace()) {
								// not relevant wrt whitespace; continue
							} else {
								// tokens[k] is a comment or a non-whitespace token. Leave alone
								followedByNonWhitespace = true;
								break;
							}
						}
						if (!followedByNonWhitespace) {
							isRelevant = true;
						}
					}
				}
				if (isRelevant) {
					Token relevantComment = t;
					int offset = relevantComment.getOffset();
					int lineStart = syntax.getIndenter().getLineStartUnchecked(offset, readItemSource);
					int visualColumn = syntax.getIndenter().visualColumn(readItemSource, lineStart, offset);
					commentColumns.put(relevantComment, visualColumn);
				}
			}
		}
		return commentColumns;
	}

	/**
	 * Starts from the first valid scope, which is the nearest. In DCG context it looks for {}/1,
	 * or a conjunction whose left side is {}/1, and walks the braced conjunction to the first
	 * conjunct containing a substituted term. For example, {a, b(X+1), c} yields the conjunction
	 * whose left side is b(X+1). Otherwise, if the next scope is a conjunction whose left argument
	 * is that nearest scope, the conjunction is chosen.
	 */
	private static ITerm choseInsertionContext(//
			LinkedHashSet<ITerm> validValueScopes, //
			Map<ITerm, ITerm> termToVariableSubstitutions, //
			Map<ITerm, PrePostOrderPrologTextTermVisitor.Parent> parentMap) {
		ITerm chosenInsertionContext;
		{
			ArrayList<ITerm> validParentsInDecreasingOrderOfAttractiveness = new ArrayList<>(validValueScopes);
			{
				ITerm p = validParentsInDecreasingOrderOfAttractiveness.get(0);
				chosenInsertionContext = p;
				{
					// If there are multiple goals in a curly bracket, insert the variable definition
					// before the first goal that contains a term to substitute.
					ITerm curlyBracketArg = null;
					if (!parentMap.get(chosenInsertionContext)
							.hasContext(AbstractPrologTextTermVisitor.Context.CONTEXT_DCG)) {
						// body goal; continue
					} else {
						ITerm curlyBracket = null;
						if (Term.isCompound(chosenInsertionContext, Name.EMPTY_CURLY, 1)) {
							curlyBracket = chosenInsertionContext;
						} else if (Term.isCallable(chosenInsertionContext, Name.COMMA, 2) && //
								Term.isCompound(chosenInsertionContext.getArg(0), Name.EMPTY_CURLY, 1)) {
							curlyBracket = chosenInsertionContext.getArg(0);
						}
						if (curlyBracket != null) {
							ITerm tmp = curlyBracket.getArg(0);
							assert Utils.expect(parentMap.get(tmp) != null);
							if (parentMap.get(tmp) != null) {
								while (Term.isCompound(tmp, Name.COMMA, 2)) {
									// The walk also stops when the right argument has no parent
									// entry, so the result always has an entry in parentMap.
									if (TermUtils.pathToAny(tmp.getArg(0), termToVariableSubstitutions.keySet()) == null
											&& parentMap.get(tmp.getArg(1)) != null) {
										tmp = tmp.getArg(1);
									} else {
										break;
									}
								}
								curlyBracketArg = tmp;
								assert Utils.invariant(parentMap.get(curlyBracketArg) != null);
							}
						}
					}
					if (curlyBracketArg != null) {
						chosenInsertionContext = curlyBracketArg;
					} else if (1 < validParentsInDecreasingOrderOfAttractiveness.size() /* not root */) {
						ITerm nextParent = validParentsInDecreasingOrderOfAttractiveness.get(1);
						if (Term.isCallable(nextParent, Name.COMMA, 2)) {
							if (nextParent.getArg(0) == p) {
								assert Utils.expect(parentMap.get(nextParent).getSuppressedArgs() == 0);
								chosenInsertionContext = nextParent;
							}
						}
					}
				}
			}
		}
		return chosenInsertionContext;
	}

	/**
	 * Picks the base name from argument-name heuristics: first for the clause's own head argument
	 * position, then for the callee argument position where the value is passed, and finally a
	 * fallback. It then makes the name unique against the variables already in the clause.
	 * Numbering starts at 0 if any existing name ends in zero, otherwise at 1.
	 */
	private static IName heuristicVariableNameForTerm( //
			TermSelector pathToValue,
			Term textTerm, // relative path
			PrologModelTextElement textElement, boolean isDCG, Term unwrappedHead // unwrapped: no modules
	) {
		// avoid collisions with variable names
		PersistentHashSet<IName> existingNames = Term.variableNames(textTerm);

		Term value = TermUtils.select(textTerm, pathToValue);
		assert Utils.invariant(value != null);

		assert Utils.invariant(isDCG ? !Term.isCompound(unwrappedHead, Name.COMMA, 2) : true);

		// Start counting at zero if some existing variable name ends in zero
		int startIndex = 1;
		for (IName varName : existingNames) {
			if (RewriteTermUtils.endsInZero(varName)) {
				startIndex = 0;
				break;
			}
		}
		final int baseIndex = startIndex;

		IName baseName = null;

		PrologLoadUnitModel model = textElement.getModel();
		{
			if (Term.isCompound(unwrappedHead)) {

				// DCG nonterminals take two extra hidden arguments, so p(X) --> ... is the
				// predicate p/3.
				int clauseArity = unwrappedHead.getArity() + (isDCG ? 2 : 0);
				IName clauseName = unwrappedHead.getName();
				IName clauseModule = null;

				PrologModelClause parentClause = textElement.getParentClause();
				assert Utils.expect(parentClause != null && parentClause.getArity() == clauseArity);
				assert Utils.expect(parentClause != null && parentClause.getName() == clauseName);

				ArgNameHeuristics argNameHeuristics = null;

				{
					// Identity is tried first so that the selected head argument wins. Only if the
					// value is not itself a head argument is a head argument merely equivalent to
					// it used.
					for (int i = 0; i < unwrappedHead.getArity(); ++i) {
						if (value == unwrappedHead.getArg(i)) {
							if (argNameHeuristics == null) {
								argNameHeuristics = new ArgNameHeuristics(clauseName, clauseArity, clauseModule, model).init(null);
							}
							baseName = argNameHeuristics.getArgPositionName(i, null);
							break;
						}
					}
				}
				if (baseName == null) {
					for (int i = 0; i < unwrappedHead.getArity(); ++i) {
						if (TermUtils.equivalent(value, unwrappedHead.getArg(i), REQUIRE_IDENTICAL_ANONYMOUS)) {
							if (argNameHeuristics == null) {
								argNameHeuristics = new ArgNameHeuristics(clauseName, clauseArity, clauseModule, model).init(null);
							}
							baseName = argNameHeuristics.getArgPositionName(i, null);
							break;
						}
					}
				}
			}
		}
		if (baseName == null) {
			// Consider the arguments to the calls in the body.

			ArgNameHeuristics calleeHeuristic = null;
			IName calleeHeuristicName = null;
			Map<IQualifiedFunctorReference, IPersistentList<Pair<ITerm, IPrologLoadUnitHandle>>> callees = new HashMap<>();
			// Fills callees with each referenced predicate and the call terms in this element that
			// refer to it.
			textElement.getCallees(null, callees, null, null, null, null,
					EnumSet.<PrologModelTextElement.CalleesOption>noneOf(PrologModelTextElement.CalleesOption.class));
			callees: for (Map.Entry<IQualifiedFunctorReference, IPersistentList<Pair<ITerm, IPrologLoadUnitHandle>>> e : callees.entrySet()) {
				for (Pair<ITerm, IPrologLoadUnitHandle> th : PersistentUtils.iterable(e.getValue())) {
					ITerm call = th.getA();

					if (!Term.isCompound(call)) {
						continue;
					}

					for (int i = 0; i < call.getArity(); ++i) {
						ITerm actualArg = call.getArg(i);
						// Equivalence alone is not enough; the argument's path must equal the
						// selected value's path, so only the call that actually holds the
						// selection can supply the name.
						if (TermUtils.equivalent(value, actualArg, false)) {
							TermSelector pathToActualArg = TermUtils.pathTo(textElement.getTerm().getTerm(), call)
									.childSelector(i);
							if (pathToValue.equals(pathToActualArg)) {
								IQualifiedFunctorReference calleeRef = e.getKey();
								// look in the model first, then fall back to a heuristic lookup
								PrologModelPredicate predicate = model.getPredicate(calleeRef, null);
								if (predicate == null) {
									PrologModelPredicate pred = PrologLoadUnitModelManager.heuristicFindPredicate(calleeRef, model.getUnit(), model, null);
									if (pred != null) {
										predicate = pred;
									}
								}
								if (predicate != null) {
									calleeHeuristic = new ArgNameHeuristics(predicate.getName(), predicate.getArity(), predicate.getModule(), PrologModelPredicate.getClauseModel(predicate)).init(null);
									calleeHeuristicName = calleeHeuristic.getArgPositionName(i, null);
									// The search ends at the first call holding the selection,
									// whether or not a predicate was found for it.
									break callees;
								} else {
									assert Utils.happens();
									break callees;
								}
							}
						}
					}
				}
			}
			if (calleeHeuristicName != null) {
				baseName = calleeHeuristicName;
			}
		}

		{
			if (baseName == null) {
				baseName = RewriteTermUtils.FALLBACK_BASENAME;
			}
		}

		Map<IName, Pair<IName, Integer>> nameNextIndex = new HashMap<IName, Pair<IName, Integer>>();
		RewriteTermUtils.ensureNameInfo(baseName, baseIndex, nameNextIndex);

		IName newName = RewriteTermUtils.nextName(baseName, nameNextIndex, existingNames);

		return newName;
	}

	/**
	 * Returns the callable terms on the path to the selected term that can hold an inserted goal.
	 * Head subterms after the first collected scope are skipped, as are arithmetic contexts.
	 * Reaching a do-loop iterator empties the list. After reversal, everything following a
	 * non-head do/2 term is cut off, so the goal stays inside the loop body.
	 */
	public static List<ITerm> pathScopes(TermSelector pathToTerm, Term clauseTerm, // relative path
			Map<ITerm, PrePostOrderPrologTextTermVisitor.Parent> parentMap) {
		List<ITerm> valueDescendents = TermUtils.selectedPath(clauseTerm, pathToTerm);
		List<ITerm> scopes = new ArrayList<ITerm>();
		assert Utils.invariant(valueDescendents != null);
		for (ITerm ancestor : valueDescendents) {
			// Non-callable terms such as numbers or lists cannot host a goal.
			if (!Term.isCallable(ancestor)) {
				assert Utils.noop();
				continue;
			}
			PrePostOrderPrologTextTermVisitor.Parent tmp = parentMap.get(ancestor);
			// Terms unknown to parentMap are not goals in any tracked context.
			if (tmp == null) {
				continue;
			} else if (tmp.hasContext(AbstractPrologTextTermVisitor.Context.CONTEXT_HEAD) && !(scopes.isEmpty())) {
				continue;
			} else if (tmp.hasContext(AbstractPrologTextTermVisitor.Context.CONTEXT_DO_ITERATOR)) {
				scopes.clear();
				break;
			} else if (tmp.hasContext(AbstractPrologTextTermVisitor.Context.CONTEXT_EVALUABLE)) {
				continue;
			}

			scopes.add(ancestor);
		}
		// Reversing makes the order match the use in introduceVariable, where index 0 is the
		// nearest scope.
		Collections.reverse(scopes);
		for (Iterator<ITerm> iterator = scopes.iterator(); iterator.hasNext();) {
			ITerm scope = iterator.next();
			PrePostOrderPrologTextTermVisitor.Parent scopeParent = parentMap.get(scope);
			// A do/2 loop bounds the scope: a variable bound inside the loop is not the same
			// across iterations, so scopes beyond it are removed.
			if (Term.isCompound(scope, Name.DO, 2)
					&& !scopeParent.hasContext(AbstractPrologTextTermVisitor.Context.CONTEXT_HEAD)) {
				assert Utils.invariant(scopeParent.getSuppressedArgs() == 0);
				while (iterator.hasNext()) {
					ITerm ignore = iterator.next();
					assert Utils.ignore(ignore);
					iterator.remove();
				}
				break;
			}
		}
		return scopes;
	}

	/**
	 * Writes textTerm with the current layout, reads it back, and finds the goal in the written
	 * text by the same path. That path must therefore exist in both trees. The returned indent
	 * matches the visual column where the goal's bracketed syntax node starts.
	 */
	private static String indentStringForGoal(ITerm goal, ITerm textTerm, PortrayInfos portrayInfos,
			PortraySyntax syntax) {
		int offset;
		int visualColumn;
		String source;
		{
			source = new Writer(syntax, portrayInfos).writeq(textTerm, true);
		}
		Term sourceTerm = PrologCore.readFromString(source, syntax);
		TermSelector pathTo = TermUtils.pathTo(textTerm, goal);
		Term sourceGoal = TermUtils.select(sourceTerm, pathTo);
		CSTNodeTerm outerCST = sourceGoal.getBracketedCST();
		offset = outerCST.getOffset();
		int lineStart = syntax.getIndenter().getLineStartUnchecked(outerCST, source);
		visualColumn = syntax.getIndenter().visualColumn(source, lineStart, offset);
		return syntax.getIndenter().indentString(visualColumn);
	}

	/**
	 * Follows the right argument of nested :/2 terms, so m1:m2:(H :- B) yields H :- B; a term
	 * without a qualifier is returned as it is.
	 */
	private static Term stripModulePrefixes(Term term) {
		Term tmp;
		for (tmp = term; Term.isCompound(tmp, Name.COLON, 2); tmp = tmp.getArg(1)) {
		}
		return tmp;
	}

}
