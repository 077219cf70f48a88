package se.melnenex.sicstus.editor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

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
import org.eclipse.jface.text.TextSelection;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.ltk.core.refactoring.RefactoringStatus;
import org.eclipse.text.edits.TextEdit;
import org.eclipse.ui.texteditor.ITextEditor;

import se.melnenex.sicstus.core.CallableTerm;
import se.melnenex.sicstus.core.IError;
import se.melnenex.sicstus.core.IPrologLoadUnitHandle;
import se.melnenex.sicstus.core.ITerm;
import se.melnenex.sicstus.core.IVariableTerm;
import se.melnenex.sicstus.core.PrologCore;
import se.melnenex.sicstus.core.TermSelector;
import se.melnenex.sicstus.core.TermUtils;
import se.melnenex.sicstus.core.TextEditRefactoring;
import se.melnenex.sicstus.core.VariableTerm;
import se.melnenex.sicstus.core.model.PrologLoadUnitModel;
import se.melnenex.sicstus.core.model.PrologLoadUnitModelManager;
import se.melnenex.sicstus.core.model.PrologModelClause;
import se.melnenex.sicstus.core.model.PrologModelGenericDirective;
import se.melnenex.sicstus.core.model.PrologModelTextElement;
import se.melnenex.sicstus.core.model.PrologModelTextElement.CalleesOption;
import se.melnenex.sicstus.core.model.Recorder;
import se.melnenex.sicstus.core.model.TermIterator;
import se.melnenex.sicstus.ide.plugin.DebugTracer;
import se.melnenex.sicstus.ide.plugin.PluginLog;
import se.melnenex.sicstus.scanner.AbstractPrologTextTermVisitor.Context;
import se.melnenex.sicstus.scanner.CSTNodeTerm;
import se.melnenex.sicstus.scanner.CSTNodeTokenEnd;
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
import se.melnenex.sicstus.ui.utils.RegionUtils;
import se.melnenex.sicstus.utils.Pair;
import se.melnenex.sicstus.utils.Utils;

/**
 * "Extract Predicate" refactoring.
 */
public class IntroducePredicateCommandHandler extends AbstractHandler {

	protected static final DebugTracer DEBUG = new DebugTracer();
	
	private static final boolean PERMISSIVE_SELECTION = true;

	private static final boolean PORTRAY_EXTRACTED_PREDICATE = true;

	private final static boolean IMPLICIT_EOL = true;

	public Object execute(ExecutionEvent event) throws ExecutionException {

		assert DEBUG.ENTER("Enter IntroduceVariableCommandHandler#execute()");
		try {
			ISelection sel = HandlerUtil.getCurrentSelection(event);
			final ITextSelection textSelection = (sel instanceof ITextSelection) ? (ITextSelection)sel : null;
			final ITextEditor editor = HandlerUtil.getActiveTextEditor(event);
			RefactoringCommandUtil.SelectionInfo selectionInfo = RefactoringCommandUtil.selectionInfo(event);
			assert DEBUG.NESTING("selectionInfo: {0}", selectionInfo);
			final String refactoringName		= "Introduce Predicate";
			PrologModelTextElement textElement =  selectionInfo != null ? selectionInfo.getPrologModelTextElement() : null;
			final RefactoringStatus status = new RefactoringStatus();
			final IDocument document = Utils.expectNonNull(HandlerUtil.getActiveDocument(event));

			if (document == null || selectionInfo == null || textSelection == null || textElement == null) {
				// Nothing to do
			} else {
				final IName moduleContext = textElement.getModuleContext();

				// Exclusive end points
				int selectionOffset = textSelection.getOffset();
				int selectionLength = textSelection.getLength();
				int selectionExclusiveEnd = RegionUtils.exclusiveEnd(selectionOffset, selectionLength);
				IRegion selectionRegion = new Region(selectionOffset, selectionLength);
				Term textElementTerm = textElement.getTerm().getTerm();

				PrologLoadUnitModel model = Utils.expectNonNull(selectionInfo.getModel());

				{
					PrologModelClause clause = textElement.getParentClause(); 

					if (clause == null) {
						// OK
					} else {
						switch (clause.getClauseType()) {
						case CLAUSE:
						case DCG:
							// OK
							break;
						case FD:
							status.addFatalError("Cannot extract code from FD predicate.");
							break;
						case CHR:
							status.addFatalError("Cannot extract code from CHR predicate.");
							break;
						default:
							status.addFatalError("Can only extract code from ordinary clause or DCG.");
							break;
						}
					}
				}

				if (model == null || status.hasFatalError()) {
					// Nothing to do
				} else {
					// Map callee term to callee info
					final Map<ITerm, Pair<IQualifiedFunctorReference, Parent>> callees =
							new HashMap<>();
					// Explicit 'Goal1, Goal2' sequences
					final Set<ITerm> conjuncts = new HashSet<ITerm>();
					// All explicit '!' cut calls
					final Set<ITerm> cuts = new HashSet<ITerm>();
					model.getDefaultModuleContext();
					Recorder recorder = new Recorder(null, null, null, null) {

						@Override
						public void recordCallee(
								IQualifiedFunctorReference predRef,
								ITerm goal,
								Parent p,
								IPrologLoadUnitHandle unit)
						{
							assert Utils.invariant( ! callees.containsKey(goal));

							// Look for explicit calls to ','/2 and ','/4
							if (Name.COMMA.equals(predRef.getName())) {
								if (p.hasContext(Context.CONTEXT_DCG)) {
									if (predRef.getArity() == 4 &&
											goal.getArity() == 2)
									{
										conjuncts.add(goal);
									}
								} else {
									if (predRef.getArity() == 2 &&
											goal.getArity() == 2)
									{
										conjuncts.add(goal);
									}
								}
							}

							if (Name.EXCLAMATIONMARK.equals(predRef.getName()) &&
									predRef.getArity() == 0)
							{
								cuts.add(goal);
							}

							callees.put(goal, Pair.create(predRef, p));
						}

						@Override
						public boolean isRecordingCallees() { return true; }
					};
					EnumSet<CalleesOption> options = EnumSet.of(CalleesOption.VISIT_CONTROL);
					textElement.getCallees(new NullProgressMonitor(), recorder, options);

					// Determine selected leaves. These can be any non-comma
					// subterms in the clause or query.
					List<ITerm> selectedLeaves = new ArrayList<ITerm>();
					// (Sub)term root of tree that has selected leaves as
					// frontier.
					ITerm selectedRoot = null;

					HashMap<ITerm, ITerm> conjunctParents = new HashMap<ITerm, ITerm>();
					for (ITerm conjunct : conjuncts) {
						assert Utils.invariant(conjunct.getArity() == 2);
						conjunctParents.put(conjunct.getArg(0), conjunct);
						conjunctParents.put(conjunct.getArg(1), conjunct);
					}

					// Find a conjunct root that has a nonempty underlying
					// selection.
					// Heuristic: Try roots with a larger text length first.
					List<Term> conjunctRoots = new ArrayList<Term>();
					for (Term t : textElementTerm.subTerms()) {
						if (conjuncts.contains(t) &&
								! conjunctParents.containsKey(t))
						{
							conjunctRoots.add(t);
						}
					}

					// Try first with roots with largest text
					conjunctRoots.sort((o1, o2) -> {
						// Sorts conjunct roots by descending text length, so the widest enclosing
						// conjunction is tried first. Negating both lengths reverses the order; a
						// length can never be Integer.MIN_VALUE, so the negation cannot overflow.
						return Integer.compare(-o1.getLength(), -o2.getLength());
					});

					for (ITerm root : conjunctRoots) {
						if (! getSelectedLeaves(root,
								selectionOffset, selectionExclusiveEnd,
								selectedLeaves))
						{
							selectedLeaves.clear();
						} else {
							// Merge arguments
							ArrayList<ITerm> frontier = new ArrayList<ITerm>(
									selectedLeaves);
							for (;;) {
								boolean change = false;
								// Walks from right to left, merging neighbours that share a
								// conjunction parent into that parent. The outer loop repeats
								// until a full pass changes nothing. For example, [a, b, c] with
								// (a, (b, c)) becomes [a, (b, c)] and then [(a, (b, c))].
								for (int i = frontier.size() - 1; 0 < i; i--) {
									ITerm left = frontier.get(i-1);
									ITerm right = frontier.get(i);
									ITerm leftParent = conjunctParents.get(left);
									if (leftParent == null) {
										// OK
									} else {
										ITerm rightParent = conjunctParents.get(right);

										if (leftParent == rightParent) 
										{
											// Curr and next node have a joint
											// parent. Remove this node from
											// frontier and change left node to
											// parent node.
											frontier.remove(i);
											frontier.set(i-1, leftParent);
											change = true;
										}
									}
								}

								if ( ! change) {
									// Commit change
									assert Utils.invariant(selectedLeaves.size() >= frontier.size());
									// The frontier only shrinks, because every merge replaces two
									// entries with one.
									if (selectedLeaves.size() > frontier.size()) {
										assert Utils.noop();
										// TODO: report this degradation?
									}
									selectedLeaves = frontier;

									selectedRoot = deepestCommonAncestor(root, selectedLeaves);
									break;
								}
							}
						}
						if (selectedLeaves.isEmpty()) {
							// Try next root
						} else {
							// Found
							break;
						}
					}
					assert Utils.invariant(
							(selectedRoot == null) ==
							(selectedLeaves.isEmpty()));

					// With foo2 fixed at true, the goal-cover search always runs, even when
					// conjunct leaves were already found. It may replace them with a single goal
					// that contains them.
					boolean foo2 = true;
					if (selectedLeaves.isEmpty() || foo2) {
						// Select most relevant goal (if any) 

						// Find a callee that is included in the selection
						Entry<ITerm,Pair<IQualifiedFunctorReference, Parent>> selectedEntry = null;
						for (Entry<ITerm,Pair<IQualifiedFunctorReference, Parent>> e : callees.entrySet()) {
							ITerm goal = e.getKey();
							if (goal instanceof Term) {
								// Keeps a goal only if its whole term region lies inside the
								// selection. A later goal replaces the current choice unless the
								// later goal is nested inside the chosen one, so the outermost
								// covered goal tends to win. The result depends on HashMap
								// iteration order.
								if (RegionUtils.coveredBy(((Term)goal).getCST().getTermRegion(), selectionRegion)) {
									// Very coarse heuristic to decide which goal
									// if there are many coverers.
									if (selectedEntry != null
											&& RegionUtils.coveredBy(
													((Term)goal).getCST().getTermRegion(),
													((Term)selectedEntry.getKey()).getCST().getTermRegion())
											) {
										// More specific
									} else {
										selectedEntry = e;
									}
								}
							} else {
								assert Utils.happens();
								// Unexpected
								continue;
							}
						}

						if (selectedEntry != null) {
							// We found a goal that is included in the selection
							ITerm goal = selectedEntry.getKey();
							// TODO: this has a case where we DON't want to do this
							if ( ! selectedLeaves.isEmpty() &&
									! Term.subTermsSet(goal).containsAll(selectedLeaves) ) {
								// Probably portraying the new callee will produce garbage text
								assert Utils.tellme();
							} else {
								// Goal contains selected subterms. Clear.
								selectedLeaves.clear();
								// Add whole goal
								selectedLeaves.add(goal);
								// Set goal as root (tree is [goal] and list is [goal])
								selectedRoot = goal;
							}
						}
					}

					if ( ! selectedLeaves.isEmpty()) {
						// Leaves have been found
						assert Utils.invariant(selectedRoot != null);
								boolean seenDCG = false;
								boolean seenGoal = false;
								for (ITerm leaf : selectedLeaves) {
									boolean leafIsOK = false;

									// Check if goal has not been marked as
									// module qualified
									ITerm explicitModule = null;
									Pair<IQualifiedFunctorReference,Parent> info = callees.get(leaf);
									if (info == null) {
										// A leaf with no callee record may be a qualified goal M:G
										// with M an atom. In that case the callee info of G is
										// used, and the explicit module lets it pass the
										// module-context check.
										if (Term.isCompound(leaf, Name.COLON, 2) &&
												Term.isAtom(leaf.getArg(0)))
										{
											explicitModule = leaf.getArg(0);
											info = callees.get(leaf.getArg(1));
										}
									}
									if (info != null) {
										Parent p = info.getB();
										assert Utils.noop();
										if (p.hasContext(Context.CONTEXT_GOAL)) {
											IName module = p.getModule();
											// Modules are compared by reference, so this relies on
											// the IName values being shared instances.
											if (module == moduleContext || explicitModule != null) {
												assert Utils.noop();
												if (p.getSuppressedArgs() != 0) {
													status.addFatalError("Cannot extract code with suppressed arguments.");
													assert Utils.noop();
												} else {
													// Find an explicit call to ! inside the leaf
													// and check whether it escapes the leaf.
													boolean containsCUT = false;
													boolean containsEscapingCut = false;
													for (ITerm cutTerm : cuts) {
														// Only the first cut found inside the leaf is
														// examined, because of the break below. The
														// iteration order over the hash set decides which
														// cut that is.
														if (TermUtils.pathTo(leaf, cutTerm) != null) {
															containsCUT = true;

															// Check if cut is escaping cut
															boolean escapes = true;
															Pair<IQualifiedFunctorReference,Parent> calleeInfo = callees.get(cutTerm);
															if (calleeInfo != null) {
																// Go up to find cut-border, hoping not to find the leaf first.
																Parent parent = calleeInfo.getB();
																ITerm term = cutTerm;
																// Climbs the parent chain from the cut until it
																// reaches a local cut border. If the leaf contains
																// that border, the cut stays inside the extracted
																// code and does not escape. If no border is found at
																// all, escapes stays true.
																while (parent != null) {
																	if (parent.hasContext(Context.CONTEXT_LOCAL_CUT_BORDER)) {
																		// If there is a path down to the
																		// cut-border term from leaf, then the
																		// cut is local.
																		if (TermUtils.pathTo(leaf, term) != null) {
																			escapes = false;
																		} else {
																			// Check that path moved UP the
																			// clause, through the local
																			// cut-border, and therefore
																			// didn't go down to the leaf first.
																			assert Utils.invariant(TermUtils.pathTo(term, leaf) != null) :
																				"Going up from cutTerm should pass through both term and leaf, so one of them must be an ancestor of the other.";
																		}
																		break;
																	} else {
																		term = parent.getParentTerm();
																		parent = parent.getParent();
																	}
																}
															}
															containsEscapingCut = escapes;
															// Check only the first cut inside the leaf
															break;
														}
													}
													if (containsEscapingCut) {
														status.addFatalError("Cannot extract code with escaping cut (!/0).");
														// Error
														assert Utils.noop();
													} else {
														if (info.getB().hasContext(Context.CONTEXT_IF_THEN_ELSE_IF_THEN)) {
															status.addFatalError("Cannot extract code with if->then part of if->then;else.");
															assert Utils.noop();
														} else {
															leafIsOK = true;
														}
													}

													// Records whether DCG and plain goal contexts were
													// both selected; mixing them is rejected after the
													// loop.
													boolean leafIsDCG = p.hasContext(Context.CONTEXT_DCG);
													seenDCG |= leafIsDCG;
													seenGoal |= ! leafIsDCG;
												}
											} else {
												status.addFatalError(
														"Cannot extract code with non-default module context" +
																(module != null ? ": " + Writer.writePortably(CallableTerm.create(module), true) : "."));
												// Error
												assert Utils.noop();
											}
										} else {
											// Error?
											assert Utils.noop();
										}
									}

									if (leafIsOK) {
										// Continue looping
									} else if (status.hasFatalError()) {
										// Continue looping, collecting errors
									} else {
										// Unsupported leaf
										// No specific error regarding the unsupported leaf.
										assert Utils.noop();
										// A leaf that is neither accepted nor rejected with an
										// error aborts silently, with no dialog. This happens, for
										// example, when the leaf has no callee info or lies
										// outside a goal context.
										return null; // Full stop
									}
								}

								if (seenDCG && seenGoal) {
									status.addFatalError("Cannot extract code with mixed DCG and non-DCG context.");
								}

								if (status.hasFatalError()) {
									// Error(s)
								} else {
									boolean extractingDCG = seenDCG;

									ITerm leftMostSelectedTerm;
									super_block: {
										if (selectedLeaves.size() == 1) {
											assert Utils.invariant(selectedLeaves.get(0) == selectedRoot);
											assert Utils.expect(true);
											leftMostSelectedTerm = selectedLeaves.get(0);
											break super_block;
										}

										{
											// Find leftmost leaf
											ITerm leftmost = selectedLeaves.get(0);
											// Climbs through the conjunctions in which the current
											// term is the left argument. The result is the
											// outermost term that starts where the first leaf
											// starts, and the caret is later placed at that
											// offset.
											while (true) {
												ITerm parent = conjunctParents.get(leftmost);
												if (parent instanceof Term &&
														parent.getArg(0) == leftmost)
												{
													leftmost = parent;
												} else {
													break;
												}
											}
											leftMostSelectedTerm = leftmost;
										}
									}


									final List<TextEdit> edits = new ArrayList<TextEdit>();
									final List<Pair<IRegion, String>> replacements = createReplacements(selectedLeaves, selectedRoot,
											extractingDCG, document, model, textElement, status);
									if (replacements == null || replacements.isEmpty() || status.hasFatalError()) {
										// Nothing to replace
									} else {
										for (Pair<IRegion,String> replacement : replacements) {
											IRegion oldRegion = replacement.getA();
											String newText = replacement.getB();
											String oldText = null;

											// Disabled: fetch the text that is
											// to be replaced.
											boolean foo = false;
											// foo is always false, so oldText stays null and
											// addReplaceEdit gets no old text to compare against.
											if (foo && oldRegion != null &&
													oldRegion.getOffset() >= 0 &&
													RegionUtils.exclusiveEnd(oldRegion) <= document.getLength())
											{
												try {
													oldText = document.get(oldRegion.getOffset(), oldRegion.getLength());
												} catch (BadLocationException e) {
													PluginLog.logError(e);
												}
											}

											RefactoringCommandUtil.addReplaceEdit(oldRegion, oldText, newText, edits, status, null);
										}
									}

									if ( ! status.hasFatalError() && ! edits.isEmpty()) {
										// perform refactoring
										final PrologRefactoring refactoring = new TextEditRefactoring(edits, "Introduce Predicate", model, document);
										final TextSelection preservedSelection;
										if (leftMostSelectedTerm instanceof Term) {
											// The caret is placed at the start of the bracketed
											// CST, so it lands before any opening parentheses.
											int preservedSelectionOffset = ((Term)leftMostSelectedTerm).getBracketedCST().getOffset();
											preservedSelection = new TextSelection(preservedSelectionOffset, 0);
										} else {
											preservedSelection = null;
										}
										RefactoringCommandUtil.performRefactoring(status, preservedSelection, editor, refactoringName, document, refactoring);
									}
								}
					}
				}

				if (status.hasFatalError()) {
					MessageDialog.openError(
							org.eclipse.ui.handlers.HandlerUtil.getActiveShell(event),
							refactoringName,
							"The operation cannot be performed due to the following problem:\n"+
									status.getMessageMatchingSeverity(RefactoringStatus.FATAL));
				}
			}
		} catch (BadLocationException | CoreException e) {
			PluginLog.logError(e);
		} catch (Exception e) {
			PluginLog.logError(e);
		} finally {
			assert DEBUG.EXIT("Exit IntroduceVariableCommandHandler#execute()");
		}

		// Must return null
		return null;
	}

	/**
	 * Assumes ancestor contains all nodes, and it is their lowest common
	 * ancestor.
	 * 
	 * @param ancestor
	 * @param nodes
	 */
	private ITerm deepestCommonAncestor(ITerm ancestor, List<ITerm> nodes) {
		HashSet<ITerm> leavesSet = new HashSet<ITerm>(nodes);
		ITerm r = ancestor;
		// Descends only through ','/2 nodes. The walk stops at the first node that is itself
		// selected, or at the first node whose two arguments both hold selected leaves.
		while ( ! leavesSet.contains(r) && Term.isCompound(r, Name.COMMA, 2)) {
			if (containsLeaf(r.getArg(0), leavesSet)) {
				if (containsLeaf(r.getArg(1), leavesSet)) {
					// Found special case. Stop.
					return r;
				} else {
					r = r.getArg(0);
				}
			} else {
				// Because 'ancestor' is a common ancestor, we
				// deduce that right argument must contain leaf.
				r = r.getArg(1);
			}
		}
		assert Utils.invariant(nodes.size() == 1 && r == nodes.get(0));
		return r;
	}

	private boolean containsLeaf(ITerm t, HashSet<ITerm> leavesSet) {
		boolean result = containsLeafNew(t, leavesSet);
		// Runs both implementations and checks that they agree, so a disagreement shows up when
		// assertions are enabled. Only the result of containsLeafNew is ever used.
		assert Utils.invariant(result == containsLeafOld(t, leavesSet));
		return result;
	}
	private boolean containsLeafOld(ITerm t, HashSet<ITerm> leavesSet) {
		while ( ! leavesSet.contains(t)) {
			if ( ! Term.isCompound(t, Name.COMMA, 2)) {
				return false;
			} else if (containsLeaf(t.getArg(0), leavesSet)) {
				return true;
			} else {
				t = t.getArg(1);
			}
		}
		assert Utils.invariant(leavesSet.contains(t));
		return true;
	}
	private boolean containsLeafNew(ITerm t, HashSet<ITerm> leavesSet) {
		// Pre-order walk over the subterms. Removing a non-comma subterm from the iterator prunes
		// its children, so only the comma spine and its direct leaves are examined.
		TermIterator<ITerm> iter = Term.subTerms(t);
		while (iter.hasNext()) {
			ITerm subTerm = iter.next();
			if (leavesSet.contains(subTerm)) {
				return true;
			} else if (Term.isCompound(subTerm, Name.COMMA, 2)) {
				continue;
			} else {
				iter.remove();
			}
		}
		return false;
	}

	/**
	 * Compute a set of leaves that constitutes a frontier of a selection of
	 * a subtree of root.
	 * 
	 * This heuristic assumes that the selected frontier of subterms is the
	 * maximal set that is included in the selection and has a common ancestor.
	 * 
	 * We also assume that the selection actually has at least one subterm
	 * overlapping root in the document.
	 * 
	 * @param root
	 * @param selectionOffset
	 * @param selectionExclusiveEnd
	 * @param selectedLeaves cleared on entry.
	 * @return true if a non-empty selection is returned.
	 */
	private boolean getSelectedLeaves(ITerm root,
			int selectionOffset,
			int selectionExclusiveEnd,
			List<ITerm> selectedLeaves)
	{
		selectedLeaves.clear();

		if (root instanceof Term) {
			// Do nothing
		} else {
			// Give up.
			// TODO: rewrite to work with all ITerms
			return false;
		}
		Term rootTerm = (Term)root;

		// Loop through all subterms.
		// Find leaves inside selection by 'going down' the root while
		// checking if current subterm is inside the selection.

		ArrayList<Term> frontier = new ArrayList<Term>();
		ArrayList<Term> todo = new ArrayList<Term>();
		todo.add(rootTerm);
		do {
			Term t = todo.remove(0);
			// A term that starts before the selection can only contribute through its ','/2
			// children. Any other term is dropped, so a selection starting inside a
			// non-conjunction goal skips that goal.
			if (selectionOffset <= t.getOffset()) {
				// OK
			} else {
				// Selection begins after t begins.
				// Put children in todo list
				if (Term.isCallable(t, Name.COMMA, 2)) {
					// Pushes the right child and then the left child at the front, so the left
					// child is handled first. This keeps the frontier in textual order, left to
					// right.
					todo.add(0, t.getArg(1));
					todo.add(0, t.getArg(0));
				} else {
					assert Utils.noop();
				}
				continue;
			}
			// Here: selection begins at or before t
			// Now see if selection contains t
			if (t.getExclusiveEnd() <= selectionExclusiveEnd) {
				// The term lies entirely inside the selection. It is added as a whole and its
				// children are not visited, so the frontier never holds both a node and its
				// descendant.
				frontier.add(t);
			} else {
				// Selection cuts t or ends before t begins.
				// Put children in todo list
				if (Term.isCallable(t, Name.COMMA, 2)) {
					todo.add(0, t.getArg(1));
					todo.add(0, t.getArg(0));
				} else {
					assert Utils.happens( ! todo.isEmpty());
				}
				continue;
			}
		} while ( ! todo.isEmpty());

		// We now have a frontier with all subterms in the selection, but
		// without any parent-child subterm relationships.

		// Check if frontier is empty
		if (frontier.size() == 1) {
			assert Utils.noop();
			// Single selected subterm
		} else if (frontier.size() > 1) {
			// OK
		} else {
			selectedLeaves.clear();
			return false;
		}

		Term first = frontier.get(0);
		Term last = frontier.get(frontier.size()-1);
		// Edge cases
		if (! startsAt(first, selectionOffset)) {
			// TODO: see if we can do something smarter
		} else if (! endsAt(last, selectionExclusiveEnd)) {
			// TODO: see if we can do something smarter
		} else {
			selectedLeaves.addAll(frontier);
			return true;
		}
		// Both edge-case branches still return the whole frontier, so a selection that does not
		// line up with term boundaries is accepted as-is.
		selectedLeaves.addAll(frontier);
		return true;
	}

	private static boolean endsAt(Term term, int exclusiveEnd) {
		CSTNodeTerm cst = term.getBracketedCST();
		for(;;) {
			if (cst.getExclusiveEnd() == exclusiveEnd) {
				return true;
			} else if (cst == (cst = cst.unbracketOne())) {
				return false;
			}
		}
	}

	private static boolean startsAt(Term term, int offset) {
		CSTNodeTerm cst = term.getBracketedCST();
		for(;;) {
			if (cst.getOffset() == offset) {
				return true;
			} else if (cst == (cst = cst.unbracketOne())) {
				return false;
			}
		}
	}

	/**
	 * True iff some bracketing level of term starts at offset and ends at
	 * exclusiveEnd.
	 * @param term
	 * @param offset
	 * @param exclusiveEnd
	 */
	private static boolean selectedBy(Term term, int offset, int exclusiveEnd) {
		CSTNodeTerm cst = term.getBracketedCST();
		for(;;) {
			if (cst.getOffset() == offset) {
				if (cst.getExclusiveEnd() == exclusiveEnd) {
					return true;
				} else {
					return false;
				}
			} else if (cst == (cst = cst.unbracketOne())) {
				return false;
			}
		}
	}

	private static Parent trueParent(ITerm term, Parent termParent)
	{
		return LinearizeArgumentsCommandHandler.trueParent(term, termParent);
	}

	/**
	 * Create replacement text for the clause containing caller, and textual
	 * extraction of called.
	 * 
	 * @param selectedLeaves
	 *            selected subterms
	 * @param extractingDCG
	 * @param document
	 * @param model
	 * @param status 
	 * @return list of pairs of {@link IRegion} and {@link String} for replacing
	 *         text in the caller's clause and adding a clause with the
	 *         portrayal of the callee.
	 */
	private static List<Pair<IRegion, String>> createReplacements(
			List<ITerm> selectedLeaves, ITerm selectedRoot,
			boolean extractingDCG,
			IDocument document,
			PrologLoadUnitModel model,
			PrologModelTextElement textElement,
			RefactoringStatus status)
					throws BadLocationException, CoreException
	{
		assert Utils.invariant(model != null);

		final List<Pair<IRegion,String>> replacements = new ArrayList<Pair<IRegion,String>>();
		assert Utils.invariant(textElement != null);

		if (textElement == null) {
			// Should be impossible
			return replacements;
		}
		if (selectedLeaves.isEmpty()) {
			assert Utils.tellme();
			return replacements;
		} else {
			// OK
		}

		RegionInfo regionInfo = SelectElementHandler.getRegionInfo(document, model, textElement.getRegion());
		IRegion parseRegion = (regionInfo != null)
				? regionInfo.getClauseAndHeadingRegionOrNull()
						: null;
				if (parseRegion == null) {
					assert Utils.tellme();
					return replacements;
				} else {
					// OK
				}

				String source = document.get(parseRegion.getOffset(), parseRegion.getLength());
				String lineDelimiter = PrologCore.getDefaultLineDelimiter(model, document, source);
				PortraySyntax syntax = new PortraySyntax(model.getSyntaxAt(parseRegion.getOffset()), new PrologIndenter(document, model), lineDelimiter);

				Term sourceTerm = PrologCore.readFromString(source, syntax);

				// The text is re-read and compared with the model's term. Selections resolved
				// against the model are only valid if the buffer still parses to an equivalent
				// term.
				if (TermUtils.equivalent(sourceTerm, textElement.getTerm().getTerm())) {
					// OK
					// Run simple round trip safety test. Main purpose is to verify
					// invariants.
				} else {
					if (sourceTerm == null || sourceTerm.isRecovered() || textElement.isRecovered()) {
						// OK, but probably one or more syntax errors
						status.addFatalError("The program text has syntax errors.");
						PluginLog.logError(status.getMessageMatchingSeverity(RefactoringStatus.FATAL)+": "+
								"\n<<<\n" +source+ "\n>>>\n"
								+ new Writer(syntax).writeq(textElement.getTerm().getTerm()));
					} else {
						assert Utils.tellme();
						status.addFatalError("The program text changed while preparing refactoring.");
						PluginLog.logError(status.getMessageMatchingSeverity(RefactoringStatus.FATAL)+": "+
								"\n<<<\n" +source+ "\n>>>\n"
								+ new Writer(syntax).writeq(textElement.getTerm().getTerm()));
					}
					return null;
				}

				// Compute whole term paths to leaves and root
				List<TermSelector> pathsToTerms = TermUtils.pathTo(textElement.getTerm().getTerm(), selectedLeaves);
				assert Utils.invariant(pathsToTerms != null);
				TermSelector pathToSelectedRoot = TermUtils.pathTo(textElement.getTerm().getTerm(), selectedRoot);
				assert Utils.invariant(pathToSelectedRoot != null);

				// Now create portrayed clause text of caller.

				Pair<PortrayedTermInfo, PortrayedTermInfo> result =
						createNewCallerAndExtractedClause(
								pathsToTerms,
								pathToSelectedRoot,
								extractingDCG,
								source,
								syntax,
								textElement,
								new NameGeneratorImplementation(textElement, model),
								model);
				if (result != null) {
					PortrayedTermInfo callerPortrayedTermInfo = result.getA();
					PortrayedTermInfo extracedClausePortrayedTermInfo = result.getB();

					ITerm termAfter = callerPortrayedTermInfo.getTermAfter();

					// Portray new caller
					String newCallerText =
							new Writer(syntax, callerPortrayedTermInfo.getPortrayInfos())
					.writeq(termAfter, true);

					// Portray extracted part
					String extractedPredicateText = PortrayedTermUtils.portrayElement(
							extracedClausePortrayedTermInfo.getTermAfter(),
							model,
							extracedClausePortrayedTermInfo.getPortrayInfos(),
							syntax,
							true, // isTerminated
							null); // partitioner

					// Each portrayed text is re-parsed and compared with its term. If the written
					// text would not read back as the same term, the edit is refused.
					verifyTermText(termAfter, newCallerText, syntax, status);
					if (status.hasFatalError()) {
						PluginLog.logError(status.getMessageMatchingSeverity(RefactoringStatus.FATAL)+": "+
								newCallerText);
						return null;
					}

					verifyTermText(extracedClausePortrayedTermInfo.getTermAfter(), extractedPredicateText, syntax, status);
					if (status.hasFatalError()) {
						PluginLog.logError(status.getMessageMatchingSeverity(RefactoringStatus.FATAL)+": "+
								extractedPredicateText);
						return null;
					}

					// Edit clauseText
					if (status.hasFatalError()) {
						// Nothing to do
					} else {
						// Handle caller replacement:
						// replace the text from the clause start up to the end
						// of the portrayed term.
						ITerm termBefore = callerPortrayedTermInfo.getTermBefore();
						if (termBefore instanceof ITextLocated) {
							IRegion termBeforeSourceRegion = Utils.expectNonNull(((ITextLocated)termBefore).getRegion());
							if (termBeforeSourceRegion == null) {
								status.addFatalError("Internal error.");
								PluginLog.logError(status.getMessageMatchingSeverity(RefactoringStatus.FATAL)+": "+
										newCallerText);
							} else {
								assert Utils.invariant(termBeforeSourceRegion != null);
								// The replacement starts at the clause-and-heading offset rather
								// than at the term itself. This offset is used as the start, and
								// the end of the old term's region is passed as the length.
								IRegion replaceRegion = new Region(parseRegion.getOffset(), RegionUtils.exclusiveEnd(termBeforeSourceRegion));
								assert Utils.invariant(RegionUtils.isValid(replaceRegion));
								replacements.add(Pair.create(replaceRegion, newCallerText));
							}
						} else {
							status.addFatalError("Internal error.");
							PluginLog.logError(status.getMessageMatchingSeverity(RefactoringStatus.FATAL)+": "+
									newCallerText);
						}
					}

					if (status.hasFatalError()) {
						// Nothing to do
					} else {
						// Find out where to insert the extracted predicate.
						int precedingExtraLinesNeeded = 2;

						// The default insertion point is end of document, or the start of the
						// model's end-of-file term when that comes earlier.
						int insertionOffset = document.getLength();
						Term eof = model.getEndOfFile();
						if (eof != null) {
							int eofOffset = eof.getBracketedCST().getOffset();
							assert Utils.expect(eofOffset < insertionOffset);
							if (eofOffset < insertionOffset) {
								insertionOffset = eofOffset;
							}
						}


						// For a clause, insertion moves to just after the textually last clause of
						// the same predicate in this unit. The predicate's clauses from other
						// units are skipped.
						if (textElement instanceof PrologModelClause) {
							PrologModelClause callingClause = (PrologModelClause)textElement;
							IPrologLoadUnitHandle callingUnit = callingClause.getModel().getUnit();
							PrologModelClause lastClause = callingClause;
							for (PrologModelClause cl : callingClause.getPredicate().getClauses()) {
								if ( ! cl.getModel().getUnit().equals(callingUnit)) {
									// Clause is not part of calling predicate model unit
									continue;
								} else if (lastClause.getOffset() < cl.getOffset()) {
									lastClause = cl;
								}
							}
							Term lastClauseTerm = lastClause.getTerm().getTerm();
							if (lastClauseTerm.isRecovered()) {
								// LastClause is recovered. Punt and use end-of-file.
							} else {
								CSTNodeTokenEnd endNode = lastClauseTerm.getCST().getEndNode();
								assert Utils.expect(endNode != null);

								if (endNode == null) {
									// OK, punt and use end-of-file.
								} else {
									int clauseExclusiveEnd = RegionUtils.exclusiveEnd(endNode.getOffset(), endNode.getLength());
									assert Utils.expect(clauseExclusiveEnd >= 0);
									if (clauseExclusiveEnd < 0) {
										// OK, punt and use end-of-file.
									} else {
										// Check for obvious trailing comment
										IRegion info = document.getLineInformationOfOffset(endNode.getOffset());
										int lineExclusiveEnd = RegionUtils.exclusiveEnd(info);
										// If the clause end is followed only by whitespace and
										// then a '%' comment on the same line, insertion moves to
										// the end of that line. Any other trailing text falls back
										// to the end-of-file offset.
										if (clauseExclusiveEnd != lineExclusiveEnd) {
											int i = clauseExclusiveEnd;
											for (; i < lineExclusiveEnd; ) {
												int codePoint = model.getSourceCodePointAt(i);
												if (codePoint == '%') {
													// Found trailing comment;
													// insert after it
													i = lineExclusiveEnd;
													break;
												} else if (Character.isWhitespace(codePoint)) {
													// Loop
													i += Character.charCount(codePoint);
												} else {
													// Error
													assert Utils.noop();
													break;
												}
											}
											if (i == lineExclusiveEnd) {
												insertionOffset = lineExclusiveEnd;
											} else {
												// OK, punt and use end-of-file.
											}
											assert Utils.noop();
										} else {
											insertionOffset = clauseExclusiveEnd;
										}
									}
								}
							}
							assert Utils.noop();
						}

						int insertionLine = document.getLineOfOffset(insertionOffset);
						int lastBOL = insertionOffset;
						int line = insertionLine;
						// Hope for two extra newlines.
						for (; 0 < precedingExtraLinesNeeded; ) {
							if (line < 0) {
								// stop
								break;
							}
							IRegion info = document.getLineInformation(line);
							// The line is delimited exactly when its end lies before the start of
							// the line examined after it. Only the insertion line itself can lack
							// a delimiter.
							boolean isDelimited = RegionUtils.exclusiveEnd(info) < lastBOL;
							boolean isEmpty = info.getLength() == 0;
							boolean isBlankLine = isEmpty && isDelimited;
							assert Utils.invariant( ! isDelimited ? line == insertionLine : true);

							if (isEmpty) {
								// Current line is
								// * blank, and not the EOF, or
								// * from current line to EOF
								if (isBlankLine) {
									precedingExtraLinesNeeded--;
								}
								// Loop after skipping any empty lines.
								lastBOL = info.getOffset();
								line--;
							} else {
								// Line contains something
								if(isDelimited) {
									// TODO: make sure we ignore trailing comments
									break;
								} else {
									// Append from current line to EOF
									assert Utils.invariant(line == insertionLine);
									precedingExtraLinesNeeded++;
									break;
								}
							}
						}
						String extractedPredicateTextToInsert = extractedPredicateText;
						for (int i = 0; i < precedingExtraLinesNeeded; i++) {
							extractedPredicateTextToInsert = lineDelimiter + extractedPredicateTextToInsert;
						}
						replacements.add(Pair.create((IRegion)new Region(insertionOffset, 0), extractedPredicateTextToInsert));
					}

				}

				return replacements;
	}

	/**
	 * @param term
	 * @param text
	 * @param syntax
	 * @param status
	 * @return false if there was an error condition that should cause abortion
	 */
	public static boolean verifyTermText(
			ITerm term,
			String text,
			PortraySyntax syntax,
			RefactoringStatus status)
	{
		if (status.hasFatalError()) {
			// Give up
		} else {
			PrologTextItem reParsedItem = RewriteTermUtils.parse(text, syntax);
			if (reParsedItem == null) {
				assert Utils.unexpected();
				status.addFatalError("Result of refactoring would have syntax error.");
				// Always returns false here, because a fatal error was just added.
				return ! status.hasFatalError();
			}
			Term reParsedTerm = reParsedItem.getTerm(false);

			if (reParsedTerm == null) {
				assert Utils.unexpected();
				// Fatal error
				IError syntaxError = reParsedItem.getSyntaxError();
				assert Utils.unexpected();
				assert Utils.ignore(syntaxError);
				status.addFatalError("Result of refactoring would have syntax error ("+syntaxError+").");
			} else if (TermUtils.equivalent(term, reParsedTerm)) {
				// Verified Ok.
			} else {
				assert Utils.unexpected();
				status.addFatalError("Result of refactoring was incorrect.");
			}
		}
		return ! status.hasFatalError();
	}

	/**
	 * 
	 * @param pathsToSelectedLeaves
	 * @param pathToSelectedRoot
	 * @param extractingDCG
	 * @param source
	 * @param syntax
	 * @param textElement
	 *            optional model of callerClauseTerm
	 * @param nameGenerator 
	 * @param model
	 * @throws BadLocationException
	 * @throws CoreException
	 */
	private static Pair<PortrayedTermInfo,PortrayedTermInfo>
	createNewCallerAndExtractedClause(
			List<TermSelector> pathsToSelectedLeaves,
			TermSelector pathToSelectedRoot,
			boolean extractingDCG,
			String source,
			PortraySyntax syntax,
			PrologModelTextElement textElement,
			NameGenerator nameGenerator,
			PrologLoadUnitModel model)
					throws BadLocationException, CoreException
	{
		// Parse the caller clause twice: one copy for the caller and one for
		// the callee.
		PrologTextItem readItem = RewriteTermUtils.parse(source, syntax);
		assert Utils.expect(readItem != null);
		if (readItem == null) {
			assert Utils.unexpected();
			return null;
		}
		Term readTerm = readItem.getTerm(false);
		if (readTerm == null) {
			assert Utils.unexpected();
			// TODO: make error more visible
			PluginLog.logError("Parser error: "+ readItem.getSyntaxError());
			return null;
		} else {
			PortrayInfos portrayInfos = PortrayedTermUtils.getPortrayInfos(readItem);
			if (portrayInfos == null) {
				assert Utils.unexpected();
				PluginLog.logError("Parser error: "+ readItem.getSyntaxError());
				return null;
			}

			// A second independent parse gives the callee its own terms and layout info. Rewriting
			// the caller copy then cannot change the terms that are reused in the extracted
			// clause.
			PrologTextItem readItem2 = RewriteTermUtils.parse(source, syntax);
			PortrayInfos portrayInfos2;
			assert Utils.invariant(readItem2 != null);
			assert Utils.invariant(readItem2.getTerm(false) != null);
			assert Utils.invariant(PortrayedTermUtils.getPortrayInfos(readItem2) != null);

			Term readTerm2;
			if (readItem2 == null ||
					(readTerm2 = readItem2.getTerm(false)) == null) {
				assert Utils.unexpected();
				return null;
			} else if ((portrayInfos2 = PortrayedTermUtils.getPortrayInfos(readItem2)) == null) {
				assert Utils.unexpected();
				return null;
			} else {
				Pair<PortrayedTermInfo,PortrayedTermInfo> result = createNewCallerAndExtractedClause(
						pathsToSelectedLeaves,
						pathToSelectedRoot,
						extractingDCG,
						Pair.create(readTerm, portrayInfos),
						Pair.create(readTerm2, portrayInfos2),
						syntax, textElement,
						nameGenerator,
						model);
				return result;
			}
		}
	}


	/**
	 * readTermInfo1 is used for the caller, readTermInfo2 for the callee.
	 * 
	 * @param pathsToSelectedLeaves
	 * @param pathToSelectedRoot
	 * @param extractingDCG
	 * @param readTermInfo1
	 * @param readTermInfo2
	 * @param syntax
	 * @param model
	 * @param textElement optional model for predicate specific heuristics
	 * @param nameGenerator 
	 * @return pair of new caller clause info and added definition clause info,
	 *         or null
	 */
	private static Pair<PortrayedTermInfo,PortrayedTermInfo>
	createNewCallerAndExtractedClause(
			List<TermSelector> pathsToSelectedLeaves,
			TermSelector pathToSelectedRoot,
			boolean extractingDCG,
			Pair<Term,PortrayInfos> readTermInfo1,
			Pair<Term,PortrayInfos> readTermInfo2,
			PortraySyntax syntax,
			PrologModelTextElement textElement,
			NameGenerator nameGenerator,
			PrologLoadUnitModel model)
	{
		Term callerReadClauseTerm   = readTermInfo1.getA();
		PortrayInfos callerPortrayInfos = readTermInfo1.getB();
		Term calleeReadClauseTerm   = readTermInfo2.getA();
		PortrayInfos calleePortrayInfos = readTermInfo2.getB();

		boolean isClause = textElement != null && textElement == textElement.getParentClause();
		boolean isDirective = textElement != null && textElement == textElement.getParentDirective();
		// A text element is expected to be exactly one of a clause or a directive.
		assert Utils.invariant(isClause ^ isDirective);

		// Check invariants:
		assert Utils.invariant( ! pathsToSelectedLeaves.isEmpty());
		Term selectedRoot = TermUtils.select(callerReadClauseTerm, pathToSelectedRoot);
		assert Utils.invariant(selectedRoot != null);

		// Module prefixes M:Clause are peeled before the clause form is classified. The rewrite
		// still runs on the full term, so the prefixes are kept.
		Term unwrappedCallerClause = stripModulePrefixes(callerReadClauseTerm);
		Term callerBody;
		Term callerHead;
		boolean callerIsDCGRule;
		if (isDirective) {
			callerHead = null;
			if (textElement instanceof PrologModelGenericDirective) {
				// OK
			} else {
				// Unsupported
				assert Utils.noop();
				return null;
			}
			assert Utils.noop();

			// Support ':- Goal' and '?- Goal'
			if (Term.isCompound(unwrappedCallerClause, Name.COLON_MINUS, 1)) {
				callerBody = unwrappedCallerClause.getArg(0);
			} else if (Term.isCompound(unwrappedCallerClause, Name.QUESTIONMARK_MINUS, 1)) {
				callerBody = unwrappedCallerClause.getArg(0);
			} else {
				assert Utils.unexpected();
				callerBody = null;
			}
			// Ok
			callerIsDCGRule = false;
		} else if (Term.isCompound(unwrappedCallerClause, Name.COLON_MINUS, 2)) {
			callerHead = unwrappedCallerClause.getArg(0);
			callerBody = unwrappedCallerClause.getArg(1);
			// Ok
			callerIsDCGRule = false;
		} else if (Term.isCompound(unwrappedCallerClause, Name.MINUS_MINUS_GT, 2)) {
			callerHead = unwrappedCallerClause.getArg(0);
			callerBody = unwrappedCallerClause.getArg(1);
			// Ok
			callerIsDCGRule = true;
		} else {
			// Fact
			callerHead = unwrappedCallerClause;
			callerBody = null;
			// Ok
			callerIsDCGRule = false;
		}

		assert Utils.invariant(extractingDCG ? callerIsDCGRule : true);

		if (callerBody == null) {
			// Extracting from head? We should have blocked this earlier.
			assert Utils.tellme();
			return null;
		}


		List<Term> callerGoals =
				TermUtils.select(
						callerReadClauseTerm,
						pathsToSelectedLeaves);
		// The new predicate's arguments are the named variables that occur both inside and outside
		// the extracted goals. They are ordered by first occurrence in the clause.
		IName[] orderedArgNames = orderedArgumentVariableNames(callerReadClauseTerm, callerGoals);

		ITerm[] callArgs = new ITerm[orderedArgNames.length];
		ITerm[] headArgs = new ITerm[orderedArgNames.length];
		for (int i=0; i<orderedArgNames.length; i++) {
			IName v = orderedArgNames[i];
			// Separate variable terms are created for the call and for the head. This way the two
			// new terms share no subterm objects.
			callArgs[i] = VariableTerm.create(v);
			headArgs[i] = VariableTerm.create(v);
		}

		IName name = nameGenerator.getName(callArgs.length, extractingDCG, textElement.getModel(), textElement);
		ITerm callTerm = CallableTerm.create(name, callArgs);
		ITerm calleeHeadTerm  = CallableTerm.create(name, headArgs);

		String bodyIndentString = bodyIndentString(callerBody, syntax, callerPortrayInfos);

		// Rewrite caller's clause:

		// We zoom down to the parsed subgoals of the caller and replace them
		// with the new callTerm. This is safe wrt operator priority.

		Map<ITerm,ITerm> parents = RewriteTermUtils.parentMap(callerReadClauseTerm);

		// Find the comma-nodes all of whose leaves are selected ("dead"),
		// going up via the parents.

		Set<ITerm> callerLeafTerms =
				new HashSet<ITerm>(callerGoals);
		// Edge-cases: we don't actually know if the terms form a contiguous region in the caller term
		
		HashSet<ITerm> deadNodes = new HashSet<ITerm>();
		deadNodes.addAll(callerLeafTerms);
		List<ITerm> todoNext = new ArrayList<ITerm>(callerLeafTerms);
		// Marks conjunction nodes as dead, level by level upward, when both of their arguments are
		// dead. For example, leaves b and c mark (b, c) dead but leave (a, (b, c)) alive when a is
		// not selected.
		while ( ! todoNext.isEmpty()) {
			List<ITerm> todo = todoNext;
			todoNext = new ArrayList<ITerm>();
			for (ITerm t : todo) {
				assert Utils.invariant(deadNodes.contains(t));
				ITerm tParent = parents.get(t);
				assert Utils.expect(tParent != null);
				if (Term.isCallable(tParent, Name.COMMA, 2)) {
					assert Utils.invariant(tParent.getArg(0) == t || tParent.getArg(1) == t);
					if (deadNodes.contains(tParent.getArg(0)) && deadNodes.contains(tParent.getArg(1))) {
						if (deadNodes.add(tParent)) {
							todoNext.add(tParent);
						} else {
							assert Utils.noop();
						}
					} else {
						assert Utils.noop();
					}
				} else {
					// this is blocked earlier (selection only)
					continue;
				}
			}
		}

		assert Utils.invariant(
				(
						deadNodes.contains(selectedRoot) ||
						! isLeftDead(selectedRoot, deadNodes) ||
						! isRightDead(selectedRoot, deadNodes))
				);

		// Replace the original caller selection with the call.
		List<Map<ITerm,ITerm>> substitutionSequence = new ArrayList<Map<ITerm,ITerm>>();
		{
			// There are four cases. If the root is dead, the whole root is replaced. If only the
			// left side is dead, the left is replaced by the call and the right is compressed. If
			// only the right side is dead, the left is compressed and the right is replaced.
			// Otherwise the left is compressed, and the first dead left branch down the right
			// spine becomes the call.
			if (deadNodes.contains(selectedRoot)) {
				// All/everything
				assert Utils.noop();
				substitutionSequence.add(Collections.singletonMap(selectedRoot, callTerm));
			} else if (isLeftDead(selectedRoot, deadNodes)) {
				assert Utils.invariant( ! isRightDead(selectedRoot, deadNodes));
				// Only deadNodes are on left side
				// [a, b] should be converted to [call(V1,V2), rightCompress(b)]
				ITerm newRight = rightCompress(selectedRoot.getArg(1), deadNodes);
				assert Utils.invariant(newRight != selectedRoot.getArg(1));
				Map<ITerm,ITerm> substitutions = new HashMap<ITerm,ITerm>();
				substitutions.put(selectedRoot.getArg(0), callTerm);
				substitutions.put(selectedRoot.getArg(1), newRight);
				substitutionSequence.add(substitutions);
				assert Utils.noop();
			} else if (isRightDead(selectedRoot, deadNodes)) {
				assert Utils.invariant( ! isLeftDead(selectedRoot, deadNodes));
				// Only deadNodes are on right side
				// [a, b] should be converted to [a, call(V1,V2)]
				ITerm newLeft = leftCompress(selectedRoot.getArg(0), deadNodes);
				assert Utils.invariant(newLeft != selectedRoot.getArg(0));
				Map<ITerm,ITerm> substitutions = new HashMap<ITerm,ITerm>();
				substitutions.put(selectedRoot.getArg(0), newLeft);
				substitutions.put(selectedRoot.getArg(1), callTerm);
				substitutionSequence.add(substitutions);
			} else {
				// Both left and right arguments can be reduced.
				Map<ITerm,ITerm> substitutions = new HashMap<ITerm,ITerm>();
				ITerm newLeft = leftCompress(selectedRoot.getArg(0), deadNodes);
				substitutions.put(selectedRoot.getArg(0), newLeft);
				substitutionSequence.add(substitutions);

				// In right subtree, find first dead left subtree and replace with call(...)
				ITerm rightDescendant = selectedRoot.getArg(1);
				assert Utils.invariant(Term.isCompound(rightDescendant, Name.COMMA, 2));
				// Follows the right spine until a node with a dead left argument is found. This
				// assumes such a node exists below selectedRoot.
				for (;;) {
					if (isLeftDead(rightDescendant, deadNodes)) {
						assert Utils.invariant(isLeftDead(rightDescendant, deadNodes));
						Map<ITerm,ITerm> substitutions_1 = new HashMap<ITerm,ITerm>();
						substitutions_1.put(rightDescendant.getArg(0), callTerm);
						ITerm newRight = rightCompress(rightDescendant.getArg(1), deadNodes);
						if (newRight != rightDescendant.getArg(1)) {
							substitutions_1.put(rightDescendant.getArg(1), newRight);
						}
						substitutionSequence.add(substitutions_1);
						assert Utils.noop();
						break;
					} else {
						rightDescendant = rightDescendant.getArg(1);
					}
					assert Utils.invariant(Term.isCompound(rightDescendant, Name.COMMA, 2));
				}
			}
		}

		boolean trimInnerLayout = false;
		// trimInnerLayout is always false, so this layout trimming never runs.
		if (trimInnerLayout) {
			boolean selectedRootIsMangled = false;
			for (Map<ITerm,ITerm> ss : substitutionSequence) {
				if (Term.isCompound(selectedRoot, 2)) {
					// OK
				} else {
					assert Utils.expect(Term.isAtomic(selectedRoot));
					continue;
				}
				if (ss.containsKey(selectedRoot.getArg(0))) {
					selectedRootIsMangled = true;
					break;
				} else if (ss.containsKey(selectedRoot.getArg(1))) {
					selectedRootIsMangled = true;
					break;
				}
			}
			if (selectedRootIsMangled) {
				assert Utils.noop();
				PortrayInfo selectedRootOldLayout = callerPortrayInfos.getPortrayInfo().get(selectedRoot);
				callerPortrayInfos.replaceFunctorEOLLayout(selectedRoot, LayoutWrapper.EMPTY_ARRAY);
				PortrayInfo selectedRootNewLayout = callerPortrayInfos.getPortrayInfo().get(selectedRoot);
				assert Utils.ignore(selectedRootOldLayout) && Utils.ignore(selectedRootNewLayout);

				ITerm arg0 = selectedRoot.getArg(0);
				PortrayInfo selectedRootArg0OldLayout = callerPortrayInfos.getPortrayInfo().get(arg0);
				if (0 < selectedRootArg0OldLayout.getPostLayout().length) {
					callerPortrayInfos.replaceLayout(selectedRootArg0OldLayout.getPostLayout(), LayoutWrapper.EMPTY_ARRAY);
				}
				PortrayInfo selectedRootArg0NewLayout = callerPortrayInfos.getPortrayInfo().get(arg0);
				assert Utils.ignore(selectedRootArg0OldLayout);
				assert Utils.ignore(selectedRootArg0NewLayout);

				ITerm arg1 = selectedRoot.getArg(1);
				PortrayInfo selectedRootArg1OldLayout = callerPortrayInfos.getPortrayInfo().get(arg1);
				if (0 < selectedRootArg1OldLayout.getPreLayout().length) {
					callerPortrayInfos.replaceLayout(selectedRootArg1OldLayout.getPreLayout(), LayoutWrapper.EMPTY_ARRAY);
				}
				PortrayInfo selectedRootArg1NewLayout = callerPortrayInfos.getPortrayInfo().get(arg1);
				assert Utils.ignore(selectedRootArg1OldLayout);
				assert Utils.ignore(selectedRootArg1NewLayout);
			}
		}

		Map<ITerm, ITerm> replacements = new HashMap<ITerm, ITerm>();
		Map<ITerm, ITerm> rebuiltTerms = new HashMap<ITerm, ITerm>();
		ITerm newCallerClause =
				RewriteTermRefactoring.rewriteTerm(
						substitutionSequence,
						callerReadClauseTerm,
						callerPortrayInfos,
						replacements,
						rebuiltTerms
						);
		assert Utils.ignore(unwrappedCallerClause);

		// Build the body of the extracted clause from the callee copy
		List<Term> calleeGoalsL =
				TermUtils.select(
						calleeReadClauseTerm,
						pathsToSelectedLeaves);
		// Rebuilds the extracted body as a right-nested conjunction from the selected goals, in
		// their order. For example, [g1, g2, g3] gives (g1, (g2, g3)). This needs at least one
		// goal.
		ITerm extractedBody = calleeGoalsL.get(calleeGoalsL.size()-1);
		for (int i=calleeGoalsL.size()-2; 0 <= i; i--) {
			extractedBody = CallableTerm.create(Name.COMMA, calleeGoalsL.get(i), extractedBody);
		}

		ITerm extractedClause;
		if (extractingDCG) {
			extractedClause = CallableTerm.create(Name.MINUS_MINUS_GT, calleeHeadTerm, extractedBody);
		} else {
			extractedClause = CallableTerm.create(Name.COLON_MINUS, calleeHeadTerm, extractedBody);
		}

		// Fix calleePortrayInfos for the new clause.

		{
			Term firstTerm = calleeGoalsL.get(0);
			LayoutWrapper[]
					preWrappers = new LayoutWrapper[0];
			// Clears the layout before the first extracted goal. It is looked up under the
			// outermost bracket key, because bracket layout is stored there.
			calleePortrayInfos.replacePreLayout(infoPreKey(firstTerm, calleePortrayInfos), preWrappers);
		}

		LayoutWrapper[] postWrappers = new LayoutWrapper[]{
				new LayoutWrapper(" ")
		};
		{
			// The new head has no stored layout of its own, so a single space is given as its post
			// layout before the neck operator.
			Object key = infoPostKey(calleeHeadTerm, calleePortrayInfos);
			PortrayInfo oldInfo = calleePortrayInfos.getPortrayInfo().get(key);
			assert Utils.expect(oldInfo == null);
			if (oldInfo == null) {
				oldInfo = PortrayInfo.create();
			}
			assert Utils.ignore(oldInfo.getPostLayout());
			PortrayInfo newInfo = oldInfo.withPostLayout(postWrappers);
			calleePortrayInfos.getPortrayInfo().put(key, newInfo);
		}

		ensureIndented(extractedBody, bodyIndentString, syntax, calleePortrayInfos);


		// foo is always true, so the branch below is the one used; the else branch is never
		// reached.
		boolean foo = true;
		if (foo) {
			assert Utils.expect(model == textElement.getModel());
			PortrayedTermInfo callerPortrayedSubtermInfo =
					PortrayedTermUtils.portrayReplacedSubterm(newCallerClause, callerPortrayInfos, callTerm, model, syntax);
			PortrayedTermInfo callerPortrayedInfo = new PortrayedTermInfo(callerReadClauseTerm, callerPortrayedSubtermInfo.getTermAfter(), callerPortrayedSubtermInfo.getPortrayInfos());
			PortrayedTermInfo calleePortrayedInfo = PortrayedTermUtils.portrayElementToInfoSafe(
					extractedClause,
					model,
					calleePortrayInfos,
					syntax,
					true,
					null);

			return Pair.create(callerPortrayedInfo, calleePortrayedInfo);
		} else {
			return Pair.create(
					new PortrayedTermInfo(callerReadClauseTerm, newCallerClause, callerPortrayInfos),
					new PortrayedTermInfo(null, extractedClause, calleePortrayInfos));
		}
	}

	private static IName[] orderedArgumentVariableNames(Term readClauseTerm,
			List<Term> goalsToExtract) {
		/**
		 * Variables of the goals to extract.
		 */
		HashSet<ITerm> goalVars = new HashSet<ITerm>();

		/**
		 * Variables of the clause that are not in the goals to extract.
		 */
		HashSet<ITerm> nonGoalVars = new HashSet<ITerm>();

		/**
		 * Original order of variable-names.
		 */
		Map<IName,Integer> occurrenceOrder = new HashMap<IName,Integer>();

		for (Term value : goalsToExtract) {
			for (IVariableTerm v: Term.namedVariables(value)) {
				assert Utils.invariant( ! goalVars.contains(v));
				goalVars.add(v);
			}
		}

		{
			int i = 0;
			for (IVariableTerm v : Term.namedVariables(readClauseTerm)) {
				assert Utils.invariant( ! nonGoalVars.contains(v));
				nonGoalVars.add(v);
				// Only the first occurrence of each variable name gets a position, which numbers
				// the names 0, 1, 2 in clause order.
				if ( ! occurrenceOrder.containsKey(v.getName())) {
					occurrenceOrder.put(v.getName(), i++);
				} else {
					// OK
				}
			}
		}

		// Remove the goal variables from the clause variables.
		nonGoalVars.removeAll(goalVars);

		HashSet<IName> goalVarNames = new HashSet<IName>();
		HashSet<IName> nonGoalVarNames = new HashSet<IName>();
		for (ITerm v : goalVars) {
			goalVarNames.add(v.getName());
		}
		for (ITerm v : nonGoalVars) {
			nonGoalVarNames.add(v.getName());
		}
		// Names used both inside and outside the extracted goals
		HashSet<IName> commonVarNames =
				new HashSet<IName>(goalVarNames);
			commonVarNames.retainAll(nonGoalVarNames);
			// Turn to array and sort.

			IName[] orderedArgNames = commonVarNames.toArray(new IName[0]);
			Arrays.sort(orderedArgNames, new Comparator<IName>() {

				@Override
				public int compare(IName o1, IName o2) {

					Integer ord1 = occurrenceOrder.get(o1.getName());
					Integer ord2 = occurrenceOrder.get(o2.getName());
					assert Utils.invariant(ord1 != null);
					assert Utils.invariant(ord2 != null);
					// The Integer objects are compared by reference here. Equal small values come
					// from the Integer cache, and any pair that fails this test still falls
					// through to compareTo.
					if (ord1 == ord2) {
						// OK
						return 0;
					} else if (ord1 != null) {
						if (ord2 != null) {
							// Normal
							return ord1.compareTo(ord2);
						} else {
							// Left is defined
							return -1;
						}
					} else {
						// Right is undefined
						return 1;
					}
				}
			});

			return orderedArgNames;
	}

	private static void ensureIndented(ITerm body,
			String bodyIndentString,
			PortraySyntax syntax,
			PortrayInfos portrayInfos)
	{
		final String lineDelimiter = syntax.getLineDelimiter();

		// If extracted body starts on its own line that has at least one
		// indentation layout, then we assume that the indentation layout is
		// also the case for other lines in the extracted code.
		//
		// If we find no indentation, then we need to create an
		// indentation layout of our own.
		boolean isBodyIndented;
		isBodyIndented = false;
		Object outerBodyKey = infoPreKey(body, portrayInfos);
		Map<Object, PortrayInfo> infos = portrayInfos.getPortrayInfo();
		PortrayInfo outerBodyInfo = infos.get(outerBodyKey);
		if (outerBodyInfo != null) {
			LayoutWrapper[] preLayout = outerBodyInfo.getPreLayout();
			// The body counts as indented when its pre layout ends with a line end followed by
			// whitespace that contains no line end. A three-element layout whose newline is
			// suppressed must also have a plain whitespace newline before it.
			if (preLayout.length >= 2) {
				// Layout ends with (..., line end, indentation)
				LayoutWrapper l1 = preLayout[preLayout.length - 2];
				LayoutWrapper l2 = preLayout[preLayout.length - 1];
				if (l1.hasLineEnd() &&
						l2.isWhiteSpace() &&
						! l2.hasLineEnd())
				{
					if (l1.suppressAfterNewline() &&
							preLayout.length == 3) {
						LayoutWrapper l0 = preLayout[preLayout.length - 3];
						// Looks like very special case. Certainty depends on
						// prior parsing.
						if (l0.hasLineEnd() &&
								! l0.suppressAfterNewline() &&
								l0.isWhiteSpace())
						{
							isBodyIndented = true;
						} else {
							// Not indented
							assert Utils.unexpected();
							isBodyIndented = false;
						}
					} else {
						// Very high certainty of indentation
						assert Utils.happens();
						isBodyIndented = true;
					}
				}
			}
		} else {
			assert Utils.happens();
		}

		if (isBodyIndented) {
			assert Utils.noop();
			// OK
		} else if (RewriteTermUtils.hasPreComment(outerBodyInfo)) {
			// Bodies like '(\n   /*foo*/\n% Foo\n foo)'
			assert Utils.noop();
		} else {
			// Replace the existing layout with an indentation layout.
			portrayInfos.replacePreLayout(
					outerBodyKey,
					RewriteTermUtils.createIndentLayout(lineDelimiter, bodyIndentString));
		}

	}

	private static Object infoPreKey(ITerm term, PortrayInfos portrayInfos) {
		PortrayedBracket bodyPreBracket = null;
		// Follows the chain of pre brackets out to the outermost one, because layout is keyed by
		// that bracket when the term is parenthesised. An unbracketed term is its own key.
		for(
				PortrayedBracket preBracket = portrayInfos.getPreBracket(term);
				preBracket != null;
				preBracket = portrayInfos.getPreBracket(preBracket))
		{
			bodyPreBracket = preBracket;
		}
		return (bodyPreBracket != null)
				? bodyPreBracket
						: term;
	}

	private static Object infoPostKey(ITerm term, PortrayInfos portrayInfos) {
		PortrayedBracket bodyPostBracket = null;
		for(
				PortrayedBracket postBracket = portrayInfos.getPostBracket(term);
				postBracket != null;
				postBracket = portrayInfos.getPostBracket(postBracket))
		{
			bodyPostBracket = postBracket;
		}
		return (bodyPostBracket != null)
				? bodyPostBracket
						: term;
	}

	private static String bodyIndentString(ITerm body, PortraySyntax syntax,
			PortrayInfos portrayInfos) {
		// Find layout of caller's body
		Map<Object, PortrayInfo> infos = portrayInfos.getPortrayInfo();
		PortrayInfo outerBodyInfo = infos.get(portrayInfos.getOuterPreKey(body));
		String bodyIndent = null;
		if (outerBodyInfo != null) {
			LayoutWrapper[] preLayout = outerBodyInfo.getPreLayout();
			if (preLayout.length >= 2) {
				// Layout ends with (..., line end, indentation)
				LayoutWrapper l1 = preLayout[preLayout.length - 2];
				LayoutWrapper l2 = preLayout[preLayout.length - 1];
				if (l1.hasLineEnd() &&
						l2.isWhiteSpace() &&
						! l2.hasLineEnd())
				{
					bodyIndent = l2.getString();
				}
			}
		} else {
			assert Utils.happens();
		}
		assert Utils.expect(bodyIndent == null || ! bodyIndent.isEmpty());
		// Uses the indent string found after the caller body's line end, or the indenter's default
		// when none is found. The result is never empty.
		String bodyIndentString = (bodyIndent != null && ! bodyIndent.isEmpty())
				? bodyIndent
						: syntax.getIndenter().indentString();
		assert Utils.invariant(bodyIndentString != null && ! bodyIndentString.isEmpty());
		return bodyIndentString;
	}

	/**
	 * Walks down left sub-trees of the comma-tree while the right argument is
	 * dead.
	 * 
	 * @param term
	 *            a node that is not dead
	 * @return the first node whose right argument is not dead, or that is not
	 *         a comma-node.
	 */
	private static ITerm leftCompress(ITerm term, HashSet<ITerm> deadNodes) {
		// Descends to the left while the right argument is dead. For example, (a, (b, c)) with (b,
		// c) dead gives a. The result is the remaining live left part that keeps its place in the
		// caller.
		assert Utils.invariant( ! deadNodes.contains(term));
		ITerm t = term;
		for (;;) {
			if (Term.isCallable(t, Name.COMMA,2) &&
					deadNodes.contains(t.getArg(1)))
			{
				t = t.getArg(0);
			} else {
				// Found top-most leftChild
				return t;
			}
		}
	}

	/**
	 * Walks down right sub-trees of the comma-tree while the left argument is
	 * dead.
	 * 
	 * @param term
	 *            a node that is not dead
	 * @return the first node whose left argument is not dead, or that is not
	 *         a comma-node.
	 */
	private static ITerm rightCompress(ITerm term, HashSet<ITerm> deadNodes) {
		// Descends to the right while the left argument is dead. For example, (a, (b, c)) with a
		// dead gives (b, c).
		assert Utils.invariant( ! deadNodes.contains(term));
		ITerm t = term;
		for (;;) {
			if (Term.isCallable(t, Name.COMMA, 2) &&
					deadNodes.contains(t.getArg(0)))
			{
				t = t.getArg(1);
			} else {
				// Found top-most rightChild
				return t;
			}
		}
	}

	/**
	 * @param node
	 * @param deadNodes
	 * @return true iff node's right subnode is dead
	 */
	private static boolean isRightDead(ITerm node, HashSet<ITerm> deadNodes) {
		assert Utils.invariant(Term.isCompound(node, Name.COMMA, 2));
		return deadNodes.contains(node.getArg(1));
	}

	private static boolean isLeftDead(ITerm node, HashSet<ITerm> deadNodes) {
		assert Utils.invariant(Term.isCompound(node, Name.COMMA, 2));
		return deadNodes.contains(node.getArg(0));
	}

	private static Term stripModulePrefixes(Term term) {
		Term tmp = term;
		// Strips every nested module qualifier. For example, m:n:(H:-B) gives H:-B.
		while (Term.isCompound(tmp, Name.COLON, 2)) {
			tmp = tmp.getArg(1);
		}
		return tmp;
	}

	private static interface NameGenerator {

		/**
		 * Get a name for an extracted predicate.
		 * 
		 * The name should not conflict with any other predicate in the
		 * load-unit.
		 * 
		 * @param arity
		 *            of extracted predicate
		 * @param isDCG
		 *            is true iff extracted predicate implements a DCG.
		 * @param model
		 *            predicate model unit
		 * @param caller
		 *             
		 * @return name to use for extracted predicate.
		 */
		IName getName(
				int arity,
				boolean isDCG,
				PrologLoadUnitModel model,
				PrologModelTextElement caller);
	}

	private static final class NameGeneratorImplementation implements NameGenerator {
		
		private final PrologModelTextElement iTextElement;
		private final PrologLoadUnitModel iModel;

		public NameGeneratorImplementation(
				PrologModelTextElement textElement,
				PrologLoadUnitModel model)
		{
			iTextElement = textElement;
			iModel = model;
		}
		
		@Override
		public IName getName(
				int arity,
				boolean isDCG,
				PrologLoadUnitModel model,
				PrologModelTextElement caller)
		{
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
			// Names are built as caller_1, caller_2 and so on. Without a parent clause, plain
			// helper is tried first, and after that helper_1, helper_2 and so on.
			if (callerName != null) {
				baseName = callerName;
				counter = 1;
			} else {
				baseName = Name.makeName("helper");
				counter = -1;
			}
			// Check if name exists for any arity up to 255.

			IName moduleName = caller.getModuleContext();
			for (;;) {
				IName name;
				if (counter <0) {
					name = baseName;
					counter = 1;
				} else {
					name = baseName.concat(Name.makeName("_"+Integer.toString(counter)));
					counter++;
				}
				IQualifiedFunctorReference predRef =
						PrologLoadUnitModelManager.makePredicateKey(name, arity, moduleName);
				IQualifiedFunctorReference resolved = iModel.resolveReference(predRef, null);
				// Check if resolving fails for all arities, not just for arity  
				if (resolved == null) {
					// A name is rejected if it resolves at any arity from 0 to 255 in the caller's
					// module context, so the new predicate shares no name with an existing one.
					for (int a=0; a <= 255; a++) {
						if (a != arity) {
							predRef =
									PrologLoadUnitModelManager.makePredicateKey(name, a, moduleName);
							resolved = iModel.resolveReference(predRef, null);
							if (resolved != null) {
								break;
							}
						}
					}
				}
				if (resolved != null) {
					// Try again, with new name
				} else {
					// A free name ends the loop. Each attempt that finds a clash raises the
					// counter, so the loop moves on to the next numbered name.
					return predRef.getName();
				}
			}
		}
	}


}
