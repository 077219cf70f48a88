package se.melnenex.sicstus.editor;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.ILineTracker;
import org.eclipse.jface.text.IRegion;
import org.eclipse.jface.text.Region;
import se.melnenex.sicstus.scanner.CSTNodeAtom;
import se.melnenex.sicstus.scanner.CSTNodeCurly;
import se.melnenex.sicstus.scanner.CSTNodeSimpleCompound;
import se.melnenex.sicstus.scanner.CSTNodeTerm;
import se.melnenex.sicstus.scanner.Operator;
import se.melnenex.sicstus.scanner.Term;
import se.melnenex.sicstus.scanner.Token;
import se.melnenex.sicstus.ui.utils.RegionUtils;
import se.melnenex.sicstus.utils.Utils;

/**
 * Static helpers that choose, for each line of a portrayed term, either a deciding CST or a
 * token-relative indent.
 */
public class PortrayedTermUtils {

    /**
     * Fills neckInfos and xfyTerms, then per-line indent references for lines after neck lines and
     * along xfy spines; lines given a special reference are removed from lineDecidingCST.
     */
    private static void classifyCSTsForIndent(int firstTermLine,
					      ILineTracker lineTracker,
					      PortraySyntax portraySyntax,
					      Map<CSTNodeTerm, CSTNodeTerm> containingCST,
					      Map<Integer, CSTNodeTerm> lineDecidingCST,
					      Map<Integer, RelativeTokenIndent> specialIndentReference,
					      Map<CSTNodeTerm, NeckInfo> neckInfos,
					      List<CSTNodeSimpleCompound> xfyTerms)
	throws BadLocationException {
	PrologIndenter indenter = portraySyntax.getIndenter();
    
	// Locate neck-lines
	for (CSTNodeTerm cst : containingCST.keySet()) {

	    if (cst instanceof CSTNodeSimpleCompound) {
		CSTNodeTerm bodyChild = null;
		CSTNodeAtom functor = null;
		boolean isHeadBody = true;

		if (isInfix(cst)) {
		
		    Operator op = portraySyntax.getOperators().get(cst.getName());
		    assert Utils.expect(op != null);
		    // A missing operator counts as non-xfx, non-xfy and priority 0, so with assertions off
		    // the term gets no special handling.
		    boolean isXFX = op != null ? op.isXFX() : false;
		    boolean isXFY = op != null ? op.isXFY() : false;
		    int inPri = op != null ? op.getInpri() : 0;

		    // Only xfx operators at or above the indenter's cutoff split a clause into head and
		    // body.
		    boolean isHeadBodyOperator = isXFX && inPri >= indenter.getHeadBodyInfixPriorityCutoffInclusive();
		    if (isXFY) {
			// Collected here, sorted by offset below.
			xfyTerms.add((CSTNodeSimpleCompound)cst);
		    }

		    if (isHeadBodyOperator) {
			isHeadBody = true;
			functor = ((CSTNodeSimpleCompound)cst).getFunctor();
			bodyChild = cst.getChildren()[1];
		    }
		} else if (isPrefix(cst)) {
		
		    Operator op = portraySyntax.getOperators().get(cst.getName());
		    assert Utils.expect(op != null);
		    boolean isFX = op != null ? op.isXFX() : false;
		    int prePri = op != null ? op.getPrepri() : 0;

		    boolean isBodyOperator = isFX && prePri >= indenter.getBodyPrefixPriorityCutoffInclusive();

		    if (isBodyOperator) {
			isHeadBody = false;
			functor = ((CSTNodeSimpleCompound)cst).getFunctor();
			bodyChild = cst.getChildren()[0];
		    }
		}

		if (bodyChild != null) {
		    int neckLine = lineTracker.getLineNumberOfOffset(functor.lastToken().getInclusiveEnd());
		    // Only terms that continue past the neck line get a NeckInfo; lines within a one-liner
		    // need no body indent.
		    if (lineTracker.getLineNumberOfOffset(RegionUtils.inclusiveEnd(cst.getRegion())) != neckLine) {
			// The term continues after the neck line; its lines are decided later.
			neckInfos.put(cst, NeckInfo.create(neckLine, bodyChild, (CSTNodeSimpleCompound)cst, isHeadBody));
		    } else {
			// One-liner. Ignore.
			assert Utils.noop();
		    }
		}
	    }
	}

	// Sorting by offset visits a right-nested chain from its outermost term first, since an infix
	// term starts at its left operand, so inner spine members are already removed from xfySetTodo
	// when the iteration reaches them.
	xfyTerms.sort( (a,b) -> Integer.compare(a.getOffset(), b.getOffset()) );

	// Lines after a neck line are indented relative to the head (or to the prefix operator).
	for (CSTNodeTerm cst : containingCST.keySet()) {
	    {
		NeckInfo neckInfo = neckInfos.get(cst);
		if (neckInfo == null) {
		    continue;
		}
		int neckLine = neckInfo.iNeckLine;

	    
		int bodyDelta;
		Token referenceToken;
		CSTNodeTerm bodyChild;
	    
		if (neckInfo.iIsHeadBody) {
		    CSTNodeTerm headChild = cst.getChildren()[0];
		    bodyChild = cst.getChildren()[1];
		    referenceToken = headChild.getTokens()[0].getWrapped();
		    bodyDelta = indenter.getBodyIndent();
		} else {
		    CSTNodeAtom functor = ((CSTNodeSimpleCompound)cst).getFunctor();
		    bodyChild = cst.getChildren()[0];
		    referenceToken = functor.getTokens()[0].getWrapped();
		    bodyDelta = indenter.getBodyIndent();
		}
		// The reference must be an unwrapped token, one whose getWrapped() is itself.
		assert Utils.invariant(referenceToken != null && referenceToken.getWrapped() == referenceToken);

		boolean strictLines = true;
	    
		// The leftmost descendant of the body that ends after the neck line; with strictLines the
		// search stops at a node starting after the neck line.
		CSTNodeTerm leftMostDescendentThatEndsAfterNeckLine;
		{
		    CSTNodeTerm next = bodyChild;
		    leftMostDescendentThatEndsAfterNeckLine = null;
		    while (next != null && neckLine < lineTracker.getLineNumberOfOffset(RegionUtils.inclusiveEnd(next.getTermRegion()))) {
			leftMostDescendentThatEndsAfterNeckLine = next;
			if (strictLines && neckLine < lineTracker.getLineNumberOfOffset(leftMostDescendentThatEndsAfterNeckLine.getOffset())) {
			    break;
			}
			next = null;

			CSTNodeTerm[] children = effectiveChildren(leftMostDescendentThatEndsAfterNeckLine);
			int relevantLength;
			// A nested neck term's body is indented by its own NeckInfo, so descent considers only
			// its left subterm (two children) or nothing (one child).
			if (neckInfos.containsKey(leftMostDescendentThatEndsAfterNeckLine)) {
			    // A nested neck term: its body is handled by its own neck info.
			    assert Utils.invariant(cst.unbracketOne() == cst);
			    if (children.length == 2) {
				// Only the left subterm.
				relevantLength = 1;
			    } else {
				assert Utils.invariant(children.length == 1);
				relevantLength = 0;
			    }
			} else {
			    relevantLength = children.length;
			}
			for (int i = 0; i < relevantLength; i++) {
			    CSTNodeTerm child = children[i];
			    int childEndLine = lineTracker.getLineNumberOfOffset(RegionUtils.inclusiveEnd(child.getTermRegion()));
			    if (neckLine < childEndLine) {
				// Descend into the leftmost child that ends after the neck line.
				assert Utils.invariant(childEndLine <= lineTracker.getLineNumberOfOffset(RegionUtils.inclusiveEnd(leftMostDescendentThatEndsAfterNeckLine.getTermRegion())));
				next = child;
				break;
			    }
			}
		    }
		}
	    
		CSTNodeTerm leftMostDescendentThatStartsAfterNeckLine;
		int leftMostDescendentThatStartsAfterNeckLineStartLine;
		{
		    leftMostDescendentThatStartsAfterNeckLine = null;
		    leftMostDescendentThatStartsAfterNeckLineStartLine = -1;
		    if (leftMostDescendentThatEndsAfterNeckLine != null) {
			CSTNodeTerm next = leftMostDescendentThatEndsAfterNeckLine;
			int nextStartLine;
		    
			while (next != null && neckLine < (nextStartLine = lineTracker.getLineNumberOfOffset(next.getOffset()))) {
			    leftMostDescendentThatStartsAfterNeckLine = next;
			    leftMostDescendentThatStartsAfterNeckLineStartLine = nextStartLine;
			    next = null;

			    CSTNodeTerm[] children = leftMostDescendentThatStartsAfterNeckLine.getChildren();
			    for (int i = children.length-1; i >= 0; i--) {
				CSTNodeTerm child = children[i];
			    
				int childStartLine = lineTracker.getLineNumberOfOffset(child.getOffset());
				// With strictLines, descent stops instead of moving to a child that starts on the
				// same line as the current node or a later one.
				if (neckLine < childStartLine) {
				    // The rightmost child that starts after the neck line.
				    if (strictLines && neckLine < leftMostDescendentThatStartsAfterNeckLineStartLine && leftMostDescendentThatStartsAfterNeckLineStartLine <= childStartLine) {
					break;
				    }
				    next = child;
				    break;
				}
			    }
			}
		    }
		}
		if (leftMostDescendentThatStartsAfterNeckLine != null) {
		    assert Utils.invariant(neckLine < leftMostDescendentThatStartsAfterNeckLineStartLine);
		    
		    RelativeTokenIndent relativeIndent = sanitizeIndent(referenceToken, bodyDelta, neckInfo, lineTracker, indenter);
		    assert Utils.expect(referenceToken == relativeIndent.iReference && bodyDelta == relativeIndent.iDelta);
		
		    // Every line after the neck line, up to the start line of the found descendant, gets
		    // the same relative indent; no line is expected to be set twice.
		    for (int l = neckLine+1; l <= leftMostDescendentThatStartsAfterNeckLineStartLine; l++) {
			assert Utils.invariant(lineTracker.getLineNumberOfOffset(referenceToken.getOffset()) < l);
			RelativeTokenIndent was = specialIndentReference.put(l, relativeIndent);
			assert Utils.expect(was == null);
		    }
		}
		assert Utils.noop();
	    }
	}



	// Fixed settings: spines stop at a change of priority, and the upward walks below climb
	// through any enclosing xfy term without comparing priorities.
	boolean samePrioritySpinesFlag = true;
	boolean samePrioritySpines = samePrioritySpinesFlag;
	boolean lookingForBracketsOnSpines = false;

	{
	    // Spines

	    Map<Integer, RelativeTokenIndent> spineIndentReference = new HashMap<>();

	    // All xfy terms, and those not yet covered by a spine.
	    Set<CSTNodeTerm> xfySet = new HashSet<>(xfyTerms);
	    Set<CSTNodeTerm> xfySetTodo = new HashSet<>(xfyTerms);
	
	    ListIterator<CSTNodeSimpleCompound> i = xfyTerms.listIterator();
	    while (i.hasNext()) {
		CSTNodeSimpleCompound xfyTerm = i.next();

		if (!xfySetTodo.contains(xfyTerm)) {
		    // Covered by another spine.
		    assert Utils.noop();
		    continue;
		}

		NeckInfo neckInfo = neckInfo(xfyTerm.getTermRegion(), neckInfos);
		int neckLine = neckInfo != null ? neckInfo.iNeckLine : -1;
		// With no neck info the neck line is -1, which never matches a line number, so the term is
		// not skipped.
		if (neckLine == lineTracker.getLineNumberOfOffset(xfyTerm.getChildren()[0].getOffset())) {
		    // Starts on the neck line; left to the neck indentation.
		    continue;
		}
		CSTNodeTerm containing;
		CSTNodeSimpleCompound head = xfyTerm;
		CSTNodeTerm containingBracket = null;
		{
		    // Look up the spine for an enclosing bracket.
		    CSTNodeTerm currentXFY = xfyTerm;
		    while (true) {
			containing = containingCST.get(currentXFY);
			if (containing != null) {
		    
			    // A term that changes when one level of brackets is removed is bracketed; its
			    // first token is the '(' that operator lines align with.
			    if (containing.unbracketOne() != containing) {
				if (neckInfo != null) {
				    int bracketOpenLine = lineTracker.getLineNumberOfOffset(containing.getOffset()); // '(' line
				    if (bracketOpenLine == neckInfo.iNeckLine) {
					// Bracket opens on the neck line; the neck indentation applies.
					break;
				    }
				}
				containingBracket = containing;
				break;
			    } else {
				if (!xfySet.contains(containing)) {
				    break;
				} else {
				    assert Utils.invariant(containing.getChildren().length == 2 && (containing.getChildren()[0]==currentXFY || containing.getChildren()[1] == currentXFY));
				    if (!lookingForBracketsOnSpines || sameXFYPriority(currentXFY, containing, portraySyntax)) {
					currentXFY = containing;
				    } else {
					assert Utils.noop();
					break;
				    }
				}
			    }
			} else {
			    break;
			}
		    }
		}
		{
		    CSTNodeTerm currentXFY = xfyTerm;
		    CSTNodeTerm containingCurly = null;
		
		    boolean avoidBracketsInBraces = true;
		    boolean alignXFYWithOpenBrace = avoidBracketsInBraces;
		    if (alignXFYWithOpenBrace) {
			// Look up the spine for an enclosing curly brace.
			while (true) {
			    containing = containingCST.get(currentXFY);
			    if (containing != null) {
			    
				if (containing instanceof CSTNodeCurly) {
				    if (neckInfo != null) {
					int openLine = lineTracker.getLineNumberOfOffset(containing.getOffset()); // '{' line
					if (openLine == neckInfo.iNeckLine) {
					    // Brace opens on the neck line; the neck indentation applies.
					    break;
					}
				    }
				    containingCurly = containing;
				    break;
				} else if (!xfySet.contains(containing)) {
				    break;
				} else {
				    assert Utils.invariant(containing.getChildren().length == 2 && (containing.getChildren()[0]==currentXFY || containing.getChildren()[1] == currentXFY));
				    if (!lookingForBracketsOnSpines || sameXFYPriority(currentXFY, containing, portraySyntax)) {
					currentXFY = containing;
				    } else {
					assert Utils.noop();
					break;
				    }
				}
			    } else {
				break;
			    }
			}
		    }
		    // Walks down the right spine, recording line indents wherever the operator or the
		    // right operand begins a new line.
		    do {
			CSTNodeAtom functor = xfyTerm.getFunctor();
			Token lastFunctorToken = functor.lastToken();

			int firstFunctorLine;
			int lastFunctorLine;
			firstFunctorLine = lineTracker.getLineNumberOfOffset(functor.getOffset());
			lastFunctorLine  = lineTracker.getLineNumberOfOffset(lastFunctorToken.getInclusiveEnd());
		    
			CSTNodeTerm leftChild = xfyTerm.getChildren()[0];
			CSTNodeTerm rightChild = xfyTerm.getChildren()[1];

			int leftLastLine,rightLine;
			leftLastLine = lineTracker.getLineNumberOfOffset(RegionUtils.inclusiveEnd(leftChild.getTermRegion()));
			rightLine  = lineTracker.getLineNumberOfOffset(rightChild.getOffset());
		    
			assert Utils.invariant(lineTracker.getLineNumberOfOffset(RegionUtils.inclusiveEnd(leftChild.getTermRegion())) <= lastFunctorLine);

			xfySetTodo.remove(xfyTerm);
		    
			// When the operator starts on a later line than the left operand ends, lines up to the
			// operator align with the enclosing '(' or '{' at delta 0; with neither, nothing is
			// recorded.
			if (leftLastLine < firstFunctorLine) {
			    // Operator on its own line: align with the enclosing bracket or brace.
			    if (containingBracket != null) {
				for (int l = leftLastLine + 1; l <= firstFunctorLine; l++) {
				    spineIndentReference.put(l, RelativeTokenIndent.create(containingBracket.getTokens()[0], 0));
				}
			    } else if (alignXFYWithOpenBrace && containingCurly != null) {
				assert Utils.noop();

				for (int l = leftLastLine + 1; l <= firstFunctorLine; l++) {
				    spineIndentReference.put(l, RelativeTokenIndent.create(containingCurly.getTokens()[0], 0));
				}
			    }
			}
		    
			if (lastFunctorLine < rightLine) {
			    // Right operand on a later line: align with the first operand of the spine.
			    for (int l = lastFunctorLine + 1; l <= rightLine; l++) {
				// The first argument of the spine's head is the leftmost operand, so all right
				// operands line up under it; a later put for the same line overwrites.
				spineIndentReference.put(l, RelativeTokenIndent.create(head.getArg(0).getTokens()[0], 0));
			    }
			}

			assert Utils.expect(xfySetTodo.contains(rightChild) == xfySet.contains(rightChild));
			if (!xfySet.contains(rightChild)) {
			    // End of the spine.
			    xfyTerm = null;
			    break;
			}
			CSTNodeSimpleCompound rightXFY = (CSTNodeSimpleCompound)rightChild;
		    
			if (samePrioritySpines) {
			    // Cut off at the first operator of a different priority.
			    if (!sameXFYPriority(xfyTerm, rightXFY, portraySyntax)) {
				xfyTerm = null;
				break;
			    }
			}

			xfyTerm = rightXFY;
		    
			// When the operator does not sit on the left operand's last line, the next spine
			// member's operator line aligns with this operator's first token.
			if (leftLastLine < lastFunctorLine)  {
			    CSTNodeAtom xFunctor = xfyTerm.getFunctor();
			    Token xLastFunctorToken = xFunctor.lastToken();
			    int xFunctorLine = lineTracker.getLineNumberOfOffset(xLastFunctorToken.getInclusiveEnd());

			    CSTNodeTerm xLeftChild = xfyTerm.getChildren()[0];
			    int xLeftLastLine = lineTracker.getLineNumberOfOffset(RegionUtils.inclusiveEnd(xLeftChild.getTermRegion()));

			    assert Utils.invariant(xLeftLastLine <= xFunctorLine);
			    if (xLeftLastLine < xFunctorLine) {
				for (int l = xLeftLastLine + 1; l <= xFunctorLine; l++) {
				    spineIndentReference.put(l, RelativeTokenIndent.create(functor.getTokens()[0], 0));
				}
			    }
			}

			
			// If the next operand starts on a line that already has a special indent, the spine
			// stops so that indent is kept.
			if (lastFunctorLine < rightLine)  {
			    assert Utils.invariant(neckInfo == null || neckLine < lineTracker.getLineNumberOfOffset(xfyTerm.getChildren()[0].getOffset()));
			    CSTNodeTerm xLeftChild = xfyTerm.getChildren()[0];
			    int xLeftFirstLine = lineTracker.getLineNumberOfOffset(xLeftChild.getOffset());

			    if (specialIndentReference.containsKey(xLeftFirstLine)) {
				// Already covered by a special indent.
				xfyTerm = null;
				break;
			    }
			    assert Utils.noop();
			}
		    } while (xfyTerm != null);
		    assert Utils.noop();
		}
	    }

	    // Neck indentation takes precedence over spine indentation.
	    for (Map.Entry<Integer,RelativeTokenIndent> e : spineIndentReference.entrySet()) {
		specialIndentReference.putIfAbsent(e.getKey(), e.getValue());
	    }
	}

	// The first line of the term gets delta 0 unless neck or spine already set it.
	specialIndentReference.putIfAbsent(firstTermLine, RelativeTokenIndent.create(0));

	// Lines with a special indent reference are not decided by a CST.
	lineDecidingCST.keySet().removeAll(specialIndentReference.keySet());
    }

    /**
     * Compares input priorities; a missing or non-xfy operator counts as 0, so two of them compare
     * equal.
     */
    private static boolean sameXFYPriority(CSTNodeTerm t1, CSTNodeTerm t2, PortraySyntax portraySyntax) {
	Operator currentOp = portraySyntax.getOperators().get(t1.getName());
	assert Utils.invariant(currentOp != null && currentOp.isXFY());
	int currentInPri = currentOp != null && currentOp.isXFY() ? currentOp.getInpri() : 0;
    
	Operator containingOp = portraySyntax.getOperators().get(t2.getName());
	assert Utils.invariant(containingOp != null && containingOp.isXFY());
	int containingInPri = containingOp != null && containingOp.isXFY() ? containingOp.getInpri() : 0;
	if (currentInPri == containingInPri) {
	    return true;
	} else {
	    return false;
	}
    }

    /**
     * For each unprotected line in [firstLine, lastLineExclusive), records the innermost CST whose
     * region contains the line's first offset; lines with no such CST get no entry.
     */
    private static void recordCSTsForIndent(ILineTracker lineTracker, Set<Integer> protectedLines,
					    Term term,
					    Token[]tokens,
					    int firstLine,
					    int lastLineExclusive,
					    Map<CSTNodeTerm, CSTNodeTerm> containingCST,
					    Set<CSTNodeTerm> csts,
					    Map<Integer, CSTNodeTerm> lineDecidingCST) throws BadLocationException {
	recordContainingCSTs(term, tokens, containingCST);

	for (int line = firstLine; line < lastLineExclusive; line++) {
	    if (protectedLines.contains(line)) {
		continue;
	    }
	    IRegion i = lineTracker.getLineInformation(line);

	    int bol = i.getOffset();
	    // Find the innermost CST that contains the beginning of the line.
	    CSTNodeTerm current = null;
	    IRegion currentRegion = null;
	    for (CSTNodeTerm cst : csts) {
		IRegion cstRegion = cst.getRegion();
		boolean isInside = inside(cstRegion,bol);
		// An infix or postfix term starts with its left child, so its region is trimmed to begin
		// at the left child's last character; a line starting inside the left child is then not
		// attributed to the operator term. Example: region 10..29 with left child ending before 15
		// gives Region(14, 16).
		if (isInside && (isInfix(cst) || isPostfix(cst))) {
		    // Such a term starts with its left child; only count it from the last
		    // character of the left child on.
		    CSTNodeTerm leftChild = cst.getChildren()[0];
		    IRegion leftChildRegion = leftChild.getTermRegion();
		    assert Utils.invariant(RegionUtils.equal(leftChildRegion, leftChild.getRegion()));
		    assert Utils.expect(RegionUtils.covers(cstRegion, leftChildRegion));
		    assert Utils.expect(cstRegion.getOffset() == leftChildRegion.getOffset());
		    int leftChildExclusiveEnd = RegionUtils.exclusiveEnd(leftChildRegion);
		    int exclusiveEnd = RegionUtils.exclusiveEnd(cstRegion);
		    assert Utils.invariant(exclusiveEnd > leftChildExclusiveEnd);
		    int offset = leftChildExclusiveEnd - 1;
		    IRegion adjustedCSTRegion = new Region(offset, exclusiveEnd - offset);
		    assert Utils.invariant(RegionUtils.coveredBy(adjustedCSTRegion, cstRegion));
		    cstRegion = adjustedCSTRegion;
		    isInside = inside(cstRegion,bol);
		}
		if (isInside) {
		    if (current == null) {
			current = cst;
			currentRegion = cstRegion;
		    } else if (RegionUtils.coveredBy(cstRegion, currentRegion)) {
			current = cst;
			currentRegion = cstRegion;
		    } else {
			// No partial overlap expected.
			assert Utils.expect(RegionUtils.coveredBy(currentRegion, cstRegion));
		    }
		}
	    }
	    if (current!=null) {
		lineDecidingCST.put(line, current);
	    } else {
		assert Utils.happens();
	    }
	}
    }
}
