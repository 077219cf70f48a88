package se.melnenex.sicstus.editor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IRegion;
import org.eclipse.jface.text.ITextSelection;
import org.eclipse.jface.text.Region;
import org.eclipse.ui.texteditor.ITextEditor;

import se.melnenex.sicstus.core.model.PrologLoadUnitModel;
import se.melnenex.sicstus.core.model.PrologModelElement;
import se.melnenex.sicstus.ide.plugin.PluginLog;
import se.melnenex.sicstus.scanner.CSTNode;
import se.melnenex.sicstus.scanner.CSTNodeBracketed;
import se.melnenex.sicstus.scanner.CSTNodeTerm;
import se.melnenex.sicstus.scanner.GenericCSTVisitor;
import se.melnenex.sicstus.scanner.Scanner;
import se.melnenex.sicstus.scanner.Token;
import se.melnenex.sicstus.ui.utils.RegionUtils;
import se.melnenex.sicstus.utils.Utils;

/** An Eclipse command handler to expand the current selection to a larger `interesting' element. */
public class SelectNextElementHandler extends AbstractTextEditorHandler {

	// Symbolic constants for boolean arguments.

	private static final boolean STRICTLY_ENCLOSING = true;

	@Override
	public Object execute(ExecutionEvent event) throws ExecutionException {
		// Assertions disable this command when enabled; with assertions off the handler still runs
		// the older expansion logic below.
		assert Utils.invariant( false ) : "This code has been replaced by SelectAdjacentElementHandler";
		ITextEditor editor = getTextEditor(event, true);
		if ( editor == null ) return null;
		ITextSelection selection = getTextSelection(event, true);
		if ( selection == null ) return null;
		// handlers must disable theirselves if they cannot be run in current environment:
		if ( !isEnabled() ) return null;
		try {
			PrologLoadUnitModel model = HandlerUtil.getActiveTextModel(event);
			run(editor, model, selection);
		} catch ( BadLocationException | CoreException e ) {
			// Failures are only logged; the command always returns null, so the selection is left
			// unchanged on error.
			PluginLog.logError(e);
		}
		return null;
	}

	/**
	 * Applies the expanded region only when it covers the current selection and differs from it,
	 * so the command never shrinks or merely re-selects.
	 */
	private void run(ITextEditor editor, PrologLoadUnitModel model, ITextSelection selection)
		throws BadLocationException, CoreException
	{
		// FIXME: verify that arguments do not (unexpectedly) overlap!

		IRegion newSelection = expandedSelection(selection, editor, model);
		if ( newSelection != null ) {
			IRegion selectionRegion = selectionRegion(selection);
			if ( RegionUtils.covers(newSelection, selectionRegion) ) {
				boolean change = !RegionUtils.equal(newSelection, selectionRegion);
				if ( change ) {
					editor.selectAndReveal(newSelection.getOffset(), newSelection.getLength());
				}
			}
		}
	}

	/**
	 * Tries, in order, an infix-sibling merge, a selection-spanning-subterm case, a
	 * child-vs-parent case and an overlapping-children case; if none returns, falls back to the
	 * smallest candidate region that strictly encloses the selection.
	 */
	private static IRegion expandedSelection(ITextSelection selection, ITextEditor editor, PrologLoadUnitModel model)
		throws BadLocationException, CoreException
	{
		IDocument document = getDocument(editor);
		IRegion selectionRegion = selectionRegion(selection);
		final int selectionStart = selectionRegion.getOffset();
		final int selectionExlusiveEnd = RegionUtils.exclusiveEnd(selectionRegion);
		RegionInfo infoOrNull = SelectElementHandler.getRegionInfo(document, model, selectionRegion);
		List<IRegion> enclosingRegions = new ArrayList<>();
		Map<CSTNodeTerm,CSTNodeTerm> parents = new HashMap<>();
		if ( infoOrNull != null ) {
			// The region info may carry its own model; it replaces the argument so the CST walk
			// below uses the same model the regions came from.
			assert Utils.expect( model == infoOrNull.getModelOrNull() );
			model = infoOrNull.getModelOrNull();
			// Any of these may be null; smallestEnclosing skips null candidates.
			enclosingRegions.add( infoOrNull.getClauseAndHeadingRegionOrNull() );
			enclosingRegions.add( infoOrNull.getClauseProperRegionOrNull() );
			enclosingRegions.add( infoOrNull.getClauseFullRegionOrNull() );
			enclosingRegions.add( infoOrNull.getHeadingRegionOrNull() );
		} else {
			assert Utils.tellme();
		}
		// Selection-based regions are added only when the clause-and-heading region does not
		// already strictly enclose the selection.
		if ( infoOrNull == null || !RegionUtils.coversProperly( infoOrNull.getClauseAndHeadingRegionOrNull(),
																selectionRegion) )
		{
			SelectElementHandler.addSelectionRegions( selectionRegion, enclosingRegions, infoOrNull, document, model );
		}
		if ( infoOrNull != null && infoOrNull.getClauseAndHeadingRegionOrNull() == null ) {
			SelectElementHandler.addTokensRegions(selectionRegion, infoOrNull, enclosingRegions, document);
		}
		assert Utils.noop();
		if ( model != null ) {
			// The element is looked up by the selection start only, so a selection spanning two
			// elements walks the CST of the first.
			PrologModelElement elementAt = model.getElementAt( selectionStart );
			if ( elementAt != null ) {
				CSTNodeTerm elementCST = elementAt.getTextElement().getTerm().getTerm().getBracketedCST();
				GenericCSTVisitor visitor = new GenericCSTVisitor() {
						@Override
						public Result visit(CSTNodeTerm node) {
							return visitNodeWithChildren(node);
						}
						private Result visitNodeWithChildren(CSTNodeTerm node) {
							int nodeStart = node.getOffset();
							int nodeExlusiveEnd = RegionUtils.exclusiveEnd(node.getOffset(), node.getLength());
							// A negative end marks a node without a usable position; its children
							// are still visited.
							if ( nodeExlusiveEnd < 0 ) {
								assert Utils.unexpected();
								return PROCESS_CONTINUE;
							}
							// Nodes entirely left or right of the selection are skipped with their
							// subtrees; touching ends still count as overlapping.
							if ( nodeExlusiveEnd < selectionStart || selectionExlusiveEnd < nodeStart ) {
								return PROCESS_SKIP;
							}
							for ( CSTNodeTerm child : node.getChildren() ) {
								// Parent links are recorded only for nodes that overlap the
								// selection, so later lookups in parents see only that part of the
								// tree.
								parents.put( child, node );
							}
							enclosingRegions.add( new Region( nodeStart, nodeExlusiveEnd - nodeStart ) );
							return PROCESS_CONTINUE;
						}
						@Override
						public Result visit(CSTNode node) { return visitNode(node); }
						@Override
						public Result visit(CSTNodeBracketed node) { return visitNode(node); }
						public Result visitNode(CSTNode node) {
							int nodeStart = node.getOffset();
							int nodeExlusiveEnd = RegionUtils.exclusiveEnd(node.getOffset(), node.getLength());
							if ( nodeExlusiveEnd < 0 ) {
								assert Utils.unexpected();
								return PROCESS_CONTINUE;
							}
							if ( nodeExlusiveEnd < selectionStart || selectionExlusiveEnd < nodeStart ) {
								return PROCESS_SKIP;
							}
							enclosingRegions.add( new Region( nodeStart, nodeExlusiveEnd - nodeStart ) );
							return PROCESS_CONTINUE;
						}
					};
				elementCST.accept(visitor);
			}
		}
		// Among children whose region equals the selection exactly, the outermost one is taken,
		// since a later candidate replaces cst only if cst properly covers it.
		CSTNodeTerm cst = null;
		/* Merge *infix* operator applications */
		for ( Entry<CSTNodeTerm, CSTNodeTerm> p : parents.entrySet() ) {
			CSTNodeTerm child = p.getKey();
			if ( RegionUtils.equal( child.getRegion(), selectionRegion ) ) {
				if ( cst == null ||  RegionUtils.coversProperly( cst.getRegion(), child.getRegion() ) ) {
					cst = child;
				}
			}
		}
		if ( cst != null ) {
			CSTNodeTerm parent = parents.get(cst);
			CSTNodeTerm sibling = null;
			CSTNodeTerm[] children = parent.getChildren();
			// Stops before the last child because the last child has no right sibling to merge
			// with.
			for ( int i = 0; i < children.length - 1; i++ ) {
				if ( cst == children[i] ) {
					sibling = children[i+1];
					break;
				}
			}
			if ( sibling != null ) {
				assert Utils.expect( RegionUtils.isValid( sibling.getRegion() ) );
				CSTNodeTerm selectedSibling = sibling;
				if ( isInfix( parent ) ) {
					/* If parent is infix app then try to expand even more */
					CSTNodeTerm p = sibling;
					// Walks down left operands of a right-nested infix chain, so selecting A in
					// A,B,C extends to B rather than to B,C; bracketed terms are not descended
					// into.
					while ( isInfix( p ) && !(p instanceof CSTNodeBracketed) ) {
						// FIXME: also consider prefix etc?
						if ( p.getChildren().length == 2 ) {
							p = p.getChildren()[0];
						} else {
							assert Utils.unexpected();
							// A non-binary node in the chain falls back to the immediate sibling.
							p = sibling;
							break;
						}
					}
					selectedSibling = p;
				}
				if ( RegionUtils.isValid( selectedSibling.getRegion() ) ) {
					return RegionUtils.union(cst.getRegion(), selectedSibling.getRegion());
				}
			}
		} else {
			// Check for selection-vs-subterm special case.
			if ( selectionRegion.getLength() > 0 ) {
				assert Utils.noop();
				parentLoop:
				for ( Entry<CSTNodeTerm, CSTNodeTerm> p : parents.entrySet() ) {
					CSTNodeTerm child = p.getKey();
					if ( child.getOffset() == selectionStart ) {
						CSTNodeTerm parent = p.getValue();
						if ( RegionUtils.covers(parent.getRegion(), selectionRegion) ) {
							// Search for the position of `child' in `parent''s children.
							CSTNodeTerm[] children = parent.getChildren();
							/* Skip last one since that can never match */
							for ( int i = 0; i < children.length - 2; i++ ) {
								CSTNodeTerm c = children[i];
								if ( c == child ) {
									// Found `child'.
									// Now look for consecutive sibling which has selectionEnd as right end (exclusive end).
									/* Skip last one since that can never match */
									for ( int j = i + 1; j < children.length - 1; j++ ) {
										CSTNodeTerm sibling = children[j];
										if ( sibling.getExclusiveEnd() == selectionExlusiveEnd ) {
											CSTNodeTerm siblingSibling = children[j+1];
											assert Utils.expect( RegionUtils.isValid( siblingSibling.getRegion() ) );
											if ( !RegionUtils.isValid( siblingSibling.getRegion() ) ) {
												// We have *not* found the context we expected.
												break parentLoop;
											}
											// Covers from the child that starts the selection
											// through the sibling after the one ending it, growing
											// the selection by one argument.
											return RegionUtils.union(child.getRegion(), siblingSibling.getRegion());
										}
									}
									break;
								}
							}
						}
					}
				}
			}
			// Check for child-vs-parent special case.
			assert Utils.noop();
			CSTNodeTerm innermostParent = null;
			// Copied into a set because one parent is the value for each of its children.
			for ( CSTNodeTerm p : new HashSet<>( parents.values() ) ) {
				// If p.strictlyEncloses(selectionRegion) then
				if ( RegionUtils.coversProperly( p.getRegion(), selectionRegion ) ) {
					// is it the innermost parent?
					if ( innermostParent == null || RegionUtils.coversProperly( innermostParent.getRegion(), p.getRegion() ) ) {
						innermostParent = p;
					}
				}
			}
			// If there are any (properly) enclosing CSTNodes then pick the innermost such
			// and select the union of that and its first node that textually *overlaps* the current selection (or abuts it?)
			// FIXME: do priority queue instead?
			if ( innermostParent != null ) {
				CSTNodeTerm firstOverlappingChild = null;
				CSTNodeTerm lastOverlappingChild = null;
				CSTNodeTerm firstChildToTheRightOfSelection = null;
				int lastOverlappingChildIndex = -1;
				// For an infix parent the flattened operands are used, so A,B,C is treated as
				// three siblings instead of A and (B,C).
				List<CSTNodeTerm> operatorArgs = flattenInfixArguments( innermostParent );
				List<CSTNodeTerm> elements;
				if ( !operatorArgs.isEmpty() ) {
					elements = operatorArgs;
					// FIXME: Elements should itself be a compound so that corresponding debug code passes.
					assert Utils.noop();
				} else {
					elements = Arrays.asList( innermostParent.getChildren() );
				}
				// FIXME: Include non-CSTNodeTerm siblings?
				for ( int i = 0; i < elements.size(); i++ ) {
					CSTNodeTerm c = elements.get(i);
					/* Is 'c' the left-most, right-most or overlapping child? */
					if ( RegionUtils.overlapsInclusive(selectionRegion, c.getRegion()) ) {
						if ( firstOverlappingChild == null ) {
							firstOverlappingChild = c;
						}
						lastOverlappingChildIndex = i;
					}
					// Only the first element starting at or after the selection end is kept.
					if ( selectionExlusiveEnd <= c.getOffset() && firstChildToTheRightOfSelection == null )
					{
						firstChildToTheRightOfSelection = c;
					}
				}
				CSTNodeTerm expandToLeftSibling = null;
				CSTNodeTerm expandToRightSibling = null;
				if ( firstOverlappingChild != null ) {
					expandToLeftSibling = firstOverlappingChild;
				}
				if ( lastOverlappingChildIndex >= 0 ) {
					lastOverlappingChild = elements.get(lastOverlappingChildIndex);
					if ( !RegionUtils.isValid( lastOverlappingChild.getRegion() ) ) {
						/* Cannot use! (probably recovered and unlocatable) */
					} else if ( lastOverlappingChild.getExclusiveEnd() < selectionExlusiveEnd ) {
						// FIXME: can this *really* happen!?
						if ( lastOverlappingChildIndex < elements.size() - 1 ) {
							expandToRightSibling = elements.get(lastOverlappingChildIndex+1);
						}
					} else if ( lastOverlappingChild.getExclusiveEnd() > selectionExlusiveEnd ) {
						expandToRightSibling = lastOverlappingChild;
					} else {
						assert Utils.invariant( lastOverlappingChild.getExclusiveEnd() == selectionExlusiveEnd );
						/* `child' is truly overlapping to the right */
						expandToRightSibling = elements.get(lastOverlappingChildIndex);
						// When the selection starts at or before the first overlapping element and
						// ends exactly on an element, one more element to the right is added.
						if (
							   selectionStart <= expandToLeftSibling.getOffset()
							&& lastOverlappingChildIndex < elements.size() - 1
							) { // not last one (lastOverlappingChildIndex != element.length-1)
							/* Expand to the right including sibling */
							expandToRightSibling = elements.get(lastOverlappingChildIndex + 1);
						}
						// FIXME: Also check if firstOverlappingChild is at the right
						// end of the selection and if there's a sibling to the left to expand to.
					}
				} else if ( firstChildToTheRightOfSelection != null ) {
					boolean okToUseChild = false;
					Token[] tokens = innermostParent.getTokens();
					// Functional notation: the term begins with a CT token that is not also the
					// first token of its first child, as in name(Arg,...).
					boolean isFunctional = tokens[0].isCT()
						&& innermostParent.getChildren().length > 0
						&& innermostParent.getChildren()[0].getTokens()[0] != tokens[0];
					if ( isFunctional /* last arg of functional notation */) {
						/* The first child (which I called `expandToLeftSibling')
						   may have gotten an assigned offset beyond the right paren
						   (e.g. in recovered lines I think; e.g. when
						   explicitly selecting range on a single line), so its
						   end is not checked against the selection here.
						*/
						if ( tokens[0].getExclusiveEnd() <= selectionStart ) {
							// The selection must lie between the opening token and the last token
							// of the term.
							Token lastToken = tokens[tokens.length - 1];
							if ( lastToken.getTokenId() == Scanner.TokenIDClose ) {
								if ( selectionExlusiveEnd <= lastToken.getOffset() ) {
									okToUseChild = true;
								} else {
									assert Utils.noop();
								}
							}
						}
					} else {
						IRegion nameRegion = innermostParent.getNameRegion();
						if ( nameRegion != null ) {
							// In operator notation the next child is used only if the selection
							// does not overlap the operator name.
							if ( (selectionExlusiveEnd > nameRegion.getOffset()
								  && RegionUtils.exclusiveEnd(nameRegion) > selectionStart) ) {
								assert Utils.noop();
							} else {
								okToUseChild = true;
							}
						}
					}
					if ( okToUseChild ) {
						expandToLeftSibling = firstChildToTheRightOfSelection;
						expandToRightSibling = firstChildToTheRightOfSelection;
					} else {
						assert Utils.noop();
					}
				}
				/* FIXME: Maybe we should expand to right-sibling even if selection overlaps left sibling? */
				/* Check that we have enclosing node and that it actually is larger (strictly enclosing) than current selection... */
				if ( expandToLeftSibling != null && expandToRightSibling != null
					 && RegionUtils.isValid( expandToLeftSibling.getRegion() )
					 && RegionUtils.isValid( expandToRightSibling.getRegion() ) )
				{
					/* Only allow expanding, not shrinking */
					IRegion siblingsRegion = RegionUtils.union(expandToLeftSibling.getRegion(), expandToRightSibling.getRegion());
					// Union with the selection keeps the result from being smaller than what is
					// selected.
					if ( siblingsRegion.getOffset() != selectionRegion.getOffset()
						 || siblingsRegion.getLength() != selectionRegion.getLength() )
					{
						return RegionUtils.union( selectionRegion, siblingsRegion );
					} else {
						/* Do nothing (not an error) */
						assert Utils.noop();
					}
				}
				// FIXME: Put the whole `index-of-child' and siblings select
				// project in a `IRegion findChildrenEnclosingRegion(CSTNodeTerm
				// term, CSTNode child, IRegion region)' method and
				// assert-test it here.
			}
			// FIXME: else need to do something else?
			// FIXME: maybe otherwise use old baby-smallestEnclosing?
			// FIXME: should collect strictly enclosing parent nodes
			// and then collect overlapping nodes *at that level*.
			HashSet<CSTNodeTerm> parentsOfOverlappingChildren = new HashSet<>();
			for ( Entry<CSTNodeTerm, CSTNodeTerm> p : parents.entrySet() ) {
				CSTNodeTerm child = p.getKey();
				if ( RegionUtils.overlapsInclusive(child.getRegion(), selectionRegion) ) {
					CSTNodeTerm parent = p.getValue();
					// Children wholly inside the selection contribute nothing; only partial
					// overlaps make their parent a candidate.
					if ( RegionUtils.coversProperly(selectionRegion, child.getRegion()) ) {
						Utils.noop();
						continue;
					}
					assert Utils.expect( RegionUtils.isValid(child.getRegion()) );
					parentsOfOverlappingChildren.add(parent);
				}
			}
			for ( CSTNodeTerm parent : parentsOfOverlappingChildren ) {
				CSTNodeTerm firstOverlappingChild = null;
				CSTNodeTerm lastOverlappingChild = null;
				for ( CSTNodeTerm child : parent.getChildren() ) {
					// FIXME: use RegionUtils:first/last-overlapping() instead?
					if ( RegionUtils.overlapsInclusive(child.getRegion(), selectionRegion) ) {
						if ( firstOverlappingChild == null ) {
							firstOverlappingChild = child;
						}
						lastOverlappingChild = child;
					}
				}
				// FIXME: handle more cases:
				// - partial overlaps by first-with-abutting-left-sibling, last-with-abutting-right-sibling
				if ( firstOverlappingChild != lastOverlappingChild ) {
					IRegion r1 = firstOverlappingChild.getRegion();
					IRegion r2 = lastOverlappingChild.getRegion();
					// FIXME: compare region1 and region2 (with selection?)
					assert Utils.expect( RegionUtils.isValid(r1) && RegionUtils.isValid(r2) );
					if ( RegionUtils.isValid( r1 ) && RegionUtils.isValid( r2 ) ) {
						assert Utils.tellme();
						return RegionUtils.union( r1, r2 );
					}
				}
			}
		}
		IRegion candidate = smallestEnclosing(selectionRegion, enclosingRegions, STRICTLY_ENCLOSING);
		return candidate;
	}

	/** Collects the arguments of (nested) infix operator applications; empty if `cst' is not infix. */
	private static List<CSTNodeTerm> flattenInfixArguments(CSTNodeTerm cst)
	{
		/* Nested infix applications such as A,B,C,D are flattened into their arguments */
		List<CSTNodeTerm> args = new ArrayList<>();
		// For A,B,C,D parsed as A,(B,(C,D)) this yields [A,B,C,D]; for a non-infix term it yields
		// an empty list.
		if ( isInfix( cst ) ) {
			flattenInfixArguments(cst, args);
		}
		return args;
	}
	private static void flattenInfixArguments(CSTNodeTerm cst, List<CSTNodeTerm> args) {
		CSTNodeTerm tmp = cst;
		// Left operands are flattened recursively and right operands iteratively; a non-binary
		// node ends the walk and is added whole.
		while ( isInfix( tmp ) ) {
			CSTNodeTerm[] children = tmp.getChildren();
			assert Utils.expect( children.length == 2 );
			if ( children.length != 2 ) break;
			flattenInfixArguments(children[0], args);
			tmp = children[1];
		}
		args.add(tmp);
	}

	/** Does `p' represent an infix operator application? */
	public static boolean isInfix(CSTNodeTerm p) {
		// Infix is recognised by arity 2 with a name region that starts after the first argument,
		// as in A+B but not +(A,B).
		if ( // Check for infix operator applications by heuristics:
			// FIXME: Use PERA instead!
			// - arity==2
		    p.getTerm().getArity() == 2
			// - have a real ot:name(...) nameRegion
			&& p.getNameRegion() != null
			// - first argument is before the name (and thus the second argument is after the name (and the closing paren.))
			&& p.getTerm().getArg(0).getOffset() < p.getNameRegion().getOffset()
			)
		{
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Keeps the innermost region that covers the selection; with strictlyEnclosing it must also be
	 * properly larger. Later regions replace earlier ones only when strictly inside them, so among
	 * equal regions the first wins.
	 */
	public static IRegion smallestEnclosing(IRegion selectionRegion, List<IRegion> candidateRegions,
			boolean strictlyEnclosing)
	{
		IRegion candidate = null;
		for ( IRegion r : candidateRegions ) {
			if ( r != null
				 && RegionUtils.covers(r, selectionRegion)
				 && (candidate == null || RegionUtils.coversProperly(candidate, r))
				 && (!strictlyEnclosing || RegionUtils.coversProperly(r, selectionRegion)) )
			{
				candidate = r;
			}
		}
		return candidate;
	}
}
