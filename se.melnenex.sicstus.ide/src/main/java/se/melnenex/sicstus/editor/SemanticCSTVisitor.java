package se.melnenex.sicstus.editor;

import org.eclipse.jface.text.IRegion;

import se.melnenex.sicstus.core.model.PrologLoadUnitModel;
import se.melnenex.sicstus.scanner.CSTNode;
import se.melnenex.sicstus.scanner.CSTNodeAtom;
import se.melnenex.sicstus.scanner.CSTNodeCompound;
import se.melnenex.sicstus.scanner.CSTNodeTerm;
import se.melnenex.sicstus.scanner.CSTNodeTokenComment;
import se.melnenex.sicstus.scanner.CSTNodeTokenEnd;
import se.melnenex.sicstus.scanner.GenericCSTVisitor;
import se.melnenex.sicstus.scanner.Token;
import se.melnenex.sicstus.ui.utils.RegionUtils;
import se.melnenex.sicstus.utils.Utils;

/** A visitor scanning through a CST and storing highlighting locations according to the reconciler's semantic highlightings. */
class SemanticCSTVisitor extends GenericCSTVisitor
{
	/**
	 * Non-null while inside a top-level term; set on entering it and cleared when leaving it.
	 */
	private CSTNodeTerm outermostTerm = null;
	private final SemanticHighlightingReconciler iSemanticHighlightingReconciler;
	private final SemanticToken iSemanticToken;

	public SemanticCSTVisitor(SemanticHighlightingReconciler reconciler, SemanticToken semanticToken, PrologLoadUnitModel model)
	{
		// The model is only checked, not kept.
		assert model != null;
		iSemanticHighlightingReconciler = reconciler;
		iSemanticToken = semanticToken;
	}

	@Override
	public Result visit(CSTNodeCompound node) {
		// The functor is visited after the compound's own handling, so its tokens are highlighted
		// too unless the compound was skipped.
		Result result = super.visit(node);
		if ( result == PROCESS_CONTINUE ) {
			CSTNodeAtom functor = node.getFunctor();
			if ( functor != null ) {
				result = functor.accept(this);
			}
		}
		return result;
	}

	@Override
	public Result visit(CSTNodeTerm node) {
		if ( outermostTerm == null ) {
			// The outermost-term check applies only at top level; nested terms never reach it.
			if ( node.isRecovered() ) {
				/* Skip recovered terms */
				iSemanticToken.clear(); /* might have seen previous sibling-tokens */
				return PROCESS_SKIP;
			} else {
				outermostTerm = node;
				iSemanticToken.setOutermostTerm(outermostTerm);
				// The token decides skipping once the outermost term is set, so the term must be
				// reset to null before returning, or later nodes would be treated as nested.
				if ( iSemanticToken.isSkipped() ) {
					outermostTerm = null;
					iSemanticToken.setOutermostTerm(outermostTerm);
					return PROCESS_SKIP;
				}
			}
		}
		return PROCESS_CONTINUE;
	}

	@Override
	public Result leave(CSTNodeTerm node) {
		// Highlightings are collected on leave, so children are done before their parent.
		collectHighlightings(node);
		if ( outermostTerm == node ) {
			outermostTerm = null;
			iSemanticToken.setOutermostTerm(null);
		}
		return PROCESS_CONTINUE;
	}

	@Override
	public Result visit(CSTNodeTokenComment node) {
		// Comments are never contained in a term ...
		assert Utils.expect( iSemanticToken.getOutermostTerm() == null);
		return PROCESS_CONTINUE;
	}

	@Override
	public Result leave(CSTNodeTokenComment node) {
		// Comments are never contained in a term ...
		assert Utils.expect( iSemanticToken.getOutermostTerm() == null);
		collectCommentHighlightings(node);
		return PROCESS_CONTINUE;
	}

	@Override
	public Result leave(CSTNodeTokenEnd node) {
		collectHighlightings(node);
		return PROCESS_CONTINUE;
	}

	/** Store highlightings for given node. */
	protected void collectHighlightings(CSTNode node) {
		// compute basic info that is relevant for all highlighting
		iSemanticToken.update(node);
		// Skipped terms return PROCESS_SKIP in visit, so their nodes should never reach this
		// method.
		assert Utils.expect(!iSemanticToken.isSkipped()); // We do not visit skipped tokens

		// give the current token to the enabled highlightings until one of them consumes it
		tokenLoop:
		for (Token token : node.getTokens() ) {
			iSemanticToken.setRegion(token);
			// Highlightings are tried in array order; the first enabled one that consumes a token
			// wins, so order sets priority.
			int n = iSemanticHighlightingReconciler.jobSemanticHighlightings.length;
			for (int highlightingIndex = 0; highlightingIndex < n; highlightingIndex++) {
				SemanticHighlighting semanticHighlighting = iSemanticHighlightingReconciler.jobSemanticHighlightings[highlightingIndex];
				assert Utils.expect( iSemanticToken.getRegions() == null );

				if (!iSemanticHighlightingReconciler.jobHighlightingStyles[highlightingIndex].isEnabled())
				    continue;

				// FIXME: handling of SemanticHighlighting.isRegion

				if ( !semanticHighlighting.consumes(iSemanticToken) ) {
					assert Utils.expect( iSemanticToken.getRegions() == null );
					// The semanticHighlighting has not consumed the iSemanticToken.
					// Hence try the next semanticHighlighting
					continue;
				}
				// The semanticHighlighting has consumed the iSemanticToken.
				// Hence for the Positions ...
				IRegion[] regions = iSemanticToken.getRegions();
				if ( regions != null ) {
					for (IRegion r : regions ) {
						int offset = r.getOffset();
						int length = r.getLength();
						if ( offset > -1 && length > 0 ) {
							iSemanticHighlightingReconciler.addPosition(offset, length, iSemanticHighlightingReconciler.jobHighlightingStyles[highlightingIndex]);
						} else {
							assert Utils.unexpected(); // Invalid region to highlight
						}
					}
					/* Explicit regions end the processing of this node's tokens */
					break tokenLoop;
				} else {
					IRegion tokenRegion = iSemanticToken.getRegion();
					int offset = tokenRegion.getOffset();
					int length = tokenRegion.getLength();
					assert Utils.expect( RegionUtils.isValid(tokenRegion) );
					// Zero-length or unplaced tokens are not added as positions.
					if ( offset > -1 && length > 0 ) {
						iSemanticHighlightingReconciler.addPosition(offset, length, iSemanticHighlightingReconciler.jobHighlightingStyles[highlightingIndex]);
					}
				}
				/* Move on to next token */
				break;
			}
		}
		// Cleared after every node so state from one node does not reach the next.
		iSemanticToken.clear();
	}

	private void collectCommentHighlightings(CSTNodeTokenComment node) {
		collectHighlightings(node); /* TODO: any special treatment of (block) comment highlighting? */
	}

	@Override
	public String toString() {
		return new StringBuilder("SemanticCSTVisitor [").append(iSemanticToken.getAST()).append("]").toString();
	}
}
