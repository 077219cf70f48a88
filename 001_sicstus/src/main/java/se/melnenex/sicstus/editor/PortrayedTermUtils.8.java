package se.melnenex.sicstus.editor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.ILineTracker;
import org.eclipse.jface.text.IRegion;

import se.melnenex.sicstus.core.IError;
import se.melnenex.sicstus.scanner.CSTNodeAtom;
import se.melnenex.sicstus.scanner.CSTNodeAtomCurly;
import se.melnenex.sicstus.scanner.CSTNodeAtomNil;
import se.melnenex.sicstus.scanner.CSTNodeCurly;
import se.melnenex.sicstus.scanner.CSTNodeDoubleQuotedList;
import se.melnenex.sicstus.scanner.CSTNodeFloat;
import se.melnenex.sicstus.scanner.CSTNodeList;
import se.melnenex.sicstus.scanner.CSTNodeNumber;
import se.melnenex.sicstus.scanner.CSTNodeQuotedAtom;
import se.melnenex.sicstus.scanner.CSTNodeSimpleCompound;
import se.melnenex.sicstus.scanner.CSTNodeSimpleInteger;
import se.melnenex.sicstus.scanner.CSTNodeTerm;
import se.melnenex.sicstus.scanner.Operator;
import se.melnenex.sicstus.scanner.Parser;
import se.melnenex.sicstus.scanner.PrologTextItem;
import se.melnenex.sicstus.scanner.PushBackTokenStream;
import se.melnenex.sicstus.scanner.Scanner;
import se.melnenex.sicstus.scanner.Term;
import se.melnenex.sicstus.scanner.Token;
import se.melnenex.sicstus.ui.utils.RegionUtils;
import se.melnenex.sicstus.utils.Utils;

/**
 * Computes, line by line, the indent of portrayed term text as a RelativeTokenIndent: a reference
 * token plus a column delta that the indenter later turns into a visible indent.
 */
public class PortrayedTermUtils {

    /**
     * Returns null if any read item has a syntax error or nothing is read. Otherwise it returns
     * line number to indent reference for every managed line that could be decided, in ascending
     * line order, since items are read and lines walked in text order. Lines that cannot be
     * decided get no entry. Tokens of the processed items, layout included, are appended to
     * allTheTokens.
     */
    public static Map<Integer,RelativeTokenIndent>
        computeIndent20211202(final CharSequence originalText,
                              final ILineTracker lineTracker,
                              final PortraySyntax portraySyntax,
                              final List<Token> allTheTokens,
                              final IProgressMonitor monitor0
                              )
        throws BadLocationException
    {
        final SubMonitor sm = SubMonitor.convert(monitor0, 2+lineTracker.getNumberOfLines());
        // Always empty here, so the protected-line test in the line loop never skips a line; it is
        // still handed to recordCSTsForIndent.
        final Set<Integer> protectedLines = Collections.emptySet();

        final PrologIndenter indenter = portraySyntax.getIndenter();
        int i, n;

        final List<PrologTextItem> readItems = new ArrayList<>();

        // Layout is tokenized, so the per-item token arrays and the indices built from them count
        // layout tokens as well.
        final Scanner scanner = Scanner.builder()
            .withTokenizeLayout()
            .withSyntax(portraySyntax)
            .withSource(originalText)
            .build();
        final PushBackTokenStream tokenStream =
            new PushBackTokenStream(scanner);
        final Parser parser = new Parser(tokenStream, portraySyntax);
        // One progress unit per read item. The first item with a syntax error aborts the whole
        // computation, so no partial result escapes.
        for (PrologTextItem tmpReadItem; (tmpReadItem = parser.nextPrologTextItem(sm.split(1))) != null; ) {
            final PrologTextItem readItem = addLayoutTokens(tokenStream, tmpReadItem);
            final IError syntaxError = readItem.getSyntaxError();
            if (syntaxError != null) {
                assert(Utils.happens());
                return null;
            }
            readItems.add(readItem);
        }
        // Empty input gives null, not an empty map.
        if (readItems.isEmpty()) {
            assert(Utils.unexpected());
            return null;
        }
        final Map<Integer,RelativeTokenIndent> lineIndentReference = new LinkedHashMap<>();
        // Keeps each line owned by one term. When a term starts on the line where the previous
        // term ended, that line is skipped. Example: term A spans lines 0 to 2 and term B spans
        // lines 2 to 4, so B manages only lines 3 and 4.
        int firstUnprocessedLine = 0;
        // Tokens of all items in read order, so an index into this list is a position across the
        // whole text.
        List<Token> allTokens = new ArrayList<>();
        for (final PrologTextItem readItem : readItems) {
            final Term term = readItem.getTerm(false);
            final Token[] readItemTokens = readItem.getTokens();
            Collections.addAll(allTokens, readItemTokens);
            if (term != null) {
                final int firstTermLine = lineTracker.getLineNumberOfOffset(term.getBracketedCST().getOffset());
                final int lastTermLine = lineTracker.getLineNumberOfOffset(RegionUtils.inclusiveEnd(term.getBracketedCST().getRegion()));
                final int lastLine = lastTermLine;
                final int firstLine = Math.max(firstTermLine, firstUnprocessedLine);
                final int lastManagedLine = lastLine;
                final int beyondLastManagedLine = lastManagedLine+1;
                firstUnprocessedLine = beyondLastManagedLine;
                // map each token of this item to its index in allTokens
                Map<Token,Integer> tokenIndices = new LinkedHashMap<>();
                // This item's tokens were just appended, so n is the global index of its first
                // token. Example: 40 tokens after adding 15 gives n = 25, and the item's tokens
                // map to 25..39.
                for (i = 0, n = allTokens.size()-readItemTokens.length; i < readItemTokens.length; i++) tokenIndices.put(readItemTokens[i], n+i);

                final Map<CSTNodeTerm,CSTNodeTerm> containingCST = new LinkedHashMap<>();
                // A live key view. Entries that recordCSTsForIndent puts into containingCST show
                // up here without copying.
                final Set<CSTNodeTerm> csts = containingCST.keySet();
                final Map<Integer,CSTNodeTerm> lineDecidingCST = new LinkedHashMap<>();

                recordCSTsForIndent(lineTracker,
                                    protectedLines,
                                    term, readItemTokens,
                                    firstLine, beyondLastManagedLine,
                                    containingCST, csts,
                                    lineDecidingCST);
                // Cancellation is checked between phases; SubMonitor.checkCanceled throws
                // OperationCanceledException.
                sm.checkCanceled();

                final Map<CSTNodeTerm,NeckInfo> neckInfos = new HashMap<>();
                final List<CSTNodeSimpleCompound> xfyTerms = new ArrayList<>();
                final Map<Integer,RelativeTokenIndent> specialIndentReference = new HashMap<>();
                classifyCSTsForIndent(firstTermLine,
                                      lineTracker,
                                      portraySyntax,
                                      containingCST,
                                      lineDecidingCST,
                                      specialIndentReference,
                                      neckInfos,
                                      xfyTerms);
                sm.checkCanceled();

                // The upper bound is exclusive. lastLine is the line of the term's last character,
                // since inclusiveEnd is used.
                for (int line = firstLine; line < beyondLastManagedLine; line++) {
                    if (protectedLines.contains(line)) continue;

                    final CSTNodeTerm cst = lineDecidingCST.get(line);
                    final IRegion info = lineTracker.getLineInformation(line);
                    final int bol = info.getOffset();

                    // Without a deciding CST, only a reference from classifyCSTsForIndent can set
                    // the line; otherwise the line gets no entry.
                    if (cst == null) {
                        final RelativeTokenIndent special = specialIndentReference.get(line);
                        if (special != null) {
                            lineIndentReference.put(line, special);
                        } else {
                            assert(Utils.happens());
                        }
                    } else {
                        final NeckInfo neckInfo = neckInfo(bol, neckInfos);
                        // unbracketOne returning the node itself means cst carries no surrounding
                        // brackets.
                        if (cst.unbracketOne() == cst) { // cst is not bracketed
                            final CSTNodeTerm children[] = cst.getChildren();
                            int childNo = -1;
                            // Stops at the first child whose token region contains bol. childNo is
                            // set only when bol is at or before that child's start. A line
                            // starting inside a child, or inside no child, leaves childNo at -1.
                            for (int i2 = 0; i2 < children.length; i2++) { // find child
                                final CSTNodeTerm child = children[i2];
                                if (!inside(cstTokenRegion(child, readItemTokens), bol)) continue;
                                if (bol <= child.getOffset()) {
                                    childNo = i2; // bol is at or to the left of child
                                }
                                break;
                            }
                            if (cst instanceof CSTNodeList) {
                                CSTNodeTerm referenceChild = null;
                                Token referenceToken = null;
                                int delta = 0;
                                // The line starts before the first element, so it indents from the
                                // list's opening token by the after-open-bracket amount.
                                if (childNo == 0) { // inside parent
                                    referenceToken = cst.firstToken();
                                    delta = indenter.getIndentAfterListOpenBracket();
                                } else if (childNo > 0) {
                                    referenceChild = children[childNo-1]; // immediate sibling
                                    CSTNodeTerm re = referenceChild;
                                    // Scans children 0..childNo-2 in order. The first one not
                                    // starting on the neck line becomes the reference. If childNo
                                    // is 1, or all of them start on the neck line, the immediate
                                    // predecessor is kept. Example: childNo 3 with child 0 on the
                                    // neck line and child 1 not gives child 1.
                                    for (i = 0; i < childNo-1; i++) {
                                        final CSTNodeTerm child = children[i];
                                        if (neckInfo != null &&
                                            neckInfo.iNeckLine == lineTracker.getLineNumberOfOffset(child.getOffset()))
                                            {
                                                continue; // skip sibling that intrudes on :- line
                                            } else {
                                            re = child;
                                            break;
                                        }
                                    }
                                    referenceToken = re.getTokens()[0];
                                } else {
                                    assert(Utils.invariant(childNo == -1));
                                    // childNo is -1 here: align with the list's first token, delta
                                    // 0.
                                    referenceToken = cst.firstToken();
                                }

                                setVisibleIndent(line, lineIndentReference,
                                                 referenceToken, delta,
                                                 neckInfo,
                                                 originalText,lineTracker,indenter);

                            } else if (cst instanceof CSTNodeCurly) {
                                Token referenceToken = null;
                                int delta = 0;
                                if (childNo == 0) { // inside parent
                                    referenceToken = cst.firstToken();
                                    delta = indenter.getIndentAfterCurlyOpenBracket();
                                } else {
                                    assert(Utils.invariant(childNo == -1));
                                    referenceToken = cst.firstToken();
                                }
                                setVisibleIndent(line, lineIndentReference,
                                                 referenceToken, delta,
                                                 neckInfo,
                                                 originalText,lineTracker,indenter);

                            } else if (cst instanceof CSTNodeSimpleCompound && isFunctional(cst)) {
                                final CSTNodeAtom functor = ((CSTNodeSimpleCompound)cst).getFunctor();
                                final Token lastFunctorToken = functor.lastToken();
                                assert(Utils.expect(Scanner.isNameCTToken(lastFunctorToken.getTokenId())));
                                // Unboxing requires the functor's last token to be one of this
                                // item's tokens; otherwise get returns null and this throws
                                // NullPointerException.
                                int index = tokenIndices.get(lastFunctorToken);
                                // Functional notation allows no layout between functor and
                                // argument bracket, so the next global token is the bracket, as
                                // the token-id invariant below checks.
                                final Token leftBracket = allTokens.get(index+1);
                                assert(Utils.invariant(leftBracket.getTokenId() == 20));
                                CSTNodeTerm referenceChild = null;
                                Token referenceToken = null;
                                int delta = 0;
                                if (childNo == 0) { // inside parent
                                    referenceToken = leftBracket;
                                    delta = indenter.getIndentAfterOpen();
                                } else if (childNo > 0) {
                                    referenceChild = children[childNo-1]; // immediate sibling
                                    CSTNodeTerm re = referenceChild;
                                    for (i = 0; i < childNo-1; i++) {
                                        final CSTNodeTerm child = children[i];
                                        if (neckInfo != null &&
                                            neckInfo.iNeckLine == lineTracker.getLineNumberOfOffset(child.getOffset()))
                                            {
                                                continue; // skip sibling that intrudes on :- line
                                            } else {
                                            re = child;
                                            break;
                                        }
                                    }
                                    referenceToken = re.getTokens()[0];
                                } else {
                                    // A line starting inside the functor itself gets no entry;
                                    // every other line with childNo -1 aligns with the argument
                                    // bracket.
                                    if (inside(functor.getTermRegion(), bol)) { // line starts inside the functor
                                        assert(Utils.invariant(childNo == -1));
                                        referenceToken = null;
                                    } else {
                                        assert(Utils.invariant(childNo == -1));
                                        referenceToken = leftBracket;
                                    }
                                }
                                if (referenceToken != null) {
                                setVisibleIndent(line, lineIndentReference,
                                                 referenceToken, delta,
                                                 neckInfo,
                                                 originalText,lineTracker,indenter);
                                }
                                assert(Utils.noop());
                            } else if (cst instanceof CSTNodeSimpleCompound && isPostfix(cst)) {
                                final CSTNodeAtom functor = ((CSTNodeSimpleCompound)cst).getFunctor();
                                final Token firstFunctorToken = functor.firstToken();
                                assert(Utils.expect(firstFunctorToken.getTokenId() == 9 ||
                                                    firstFunctorToken.getTokenId() == 23));
                                final CSTNodeTerm leftChild = cst.getChildren()[0];
                                CSTNodeTerm referenceChild = null;
                                Token referenceToken = null;
                                int delta = 0;
                                // Only a line starting after the operand and no later than the
                                // postfix operator gets an entry: the operand's first token plus
                                // the postfix indent. Other lines are left without one.
                                if (RegionUtils.exclusiveEnd(leftChild.getTermRegion()) < bol && bol <= firstFunctorToken.getOffset()) {
                                    referenceChild = leftChild;
                                    referenceToken = referenceChild.getTokens()[0];
                                    delta = indenter.getPostfixOperatorIndent();
                                    setVisibleIndent(line, lineIndentReference,
                                                     referenceToken, delta,
                                                     neckInfo,
                                                     originalText,lineTracker,indenter);
                                } else {
                                    assert(Utils.expect(functor.getOffset() < bol && bol < functor.getExclusiveEnd())); // inside the functor
                                    assert(Utils.happens());
                                }
                                assert(Utils.noop());
                            } else if (cst instanceof CSTNodeSimpleCompound && isPrefix(cst)) {
                                final CSTNodeAtom  functor = ((CSTNodeSimpleCompound) cst).getFunctor();
                                final Token firstFunctorToken = functor.firstToken();
                                final Token lastFunctorToken = functor.lastToken();
                                assert(Utils.expect(firstFunctorToken.getTokenId() == 9 ||
                                                    firstFunctorToken.getTokenId() == 23));
                                final CSTNodeTerm rightChild = cst.getChildren()[0];
                                assert(Utils.expect(firstFunctorToken.getOffset() < bol));
                                // Only lines starting after the operator's last token get an
                                // entry. A line starting inside a multi-token operator is left
                                // without one.
                                if (lastFunctorToken.getExclusiveEnd() < bol) { // after functor
                                    CSTNodeTerm referenceChild = null;
                                    Token referenceToken = null;
                                    int delta = 0;
                                    // Before the end of the operand, indent from the operator by
                                    // the prefix-argument amount. After it, align with the
                                    // operand's first token.
                                    if (bol < RegionUtils.exclusiveEnd(rightChild.getTermRegion())) { // before end of child
                                        assert(Utils.expect(bol <= rightChild.getOffset()));
                                        assert(Utils.expect(childNo == 0));
                                        referenceToken = firstFunctorToken;
                                        delta = indenter.getPrefixArgumentIndent();
                                    } else { // after child
                                        assert(Utils.expect(RegionUtils.exclusiveEnd(rightChild.getTermRegion()) <= bol));
                                        assert(Utils.expect(cst.getEndNode() != null));
                                        assert(Utils.expect(childNo == -1));
                                        referenceChild = rightChild;
                                        referenceToken = referenceChild.getTokens()[0];
                                        delta = 0;
                                    }
                                    setVisibleIndent(line, lineIndentReference,
                                                     referenceToken, delta,
                                                     neckInfo,
                                                     originalText,lineTracker,indenter);
                                } else if (firstFunctorToken.getOffset() < bol) {
                                    assert(Utils.noop());
                                } else {
                                    assert(Utils.unexpected());
                                }
                            } else if (cst instanceof CSTNodeSimpleCompound && isInfix(cst)) {
                                final CSTNodeAtom functor = ((CSTNodeSimpleCompound)cst).getFunctor();
                                final Token firstFunctorToken = functor.firstToken();
                                final Token lastFunctorToken = functor.lastToken();
                                assert(Utils.expect(firstFunctorToken.getTokenId() == 9 ||
                                                    firstFunctorToken.getTokenId() == 10 ||
                                                    firstFunctorToken.getTokenId() == 23 ||
                                                    firstFunctorToken.getTokenId() == 24 ||
                                                    firstFunctorToken.getTokenId() == 11 ||
                                                    firstFunctorToken.getTokenId() == 12));
                                final CSTNodeTerm leftChild = cst.getChildren()[0];
                                final CSTNodeTerm rightChild = cst.getChildren()[1];
                                // A line starting at or before the operator aligns with the
                                // bracket of a bracketed parent. Otherwise it aligns with the left
                                // operand's first token, so the operator lines up under that
                                // operand.
                                if (bol <= firstFunctorToken.getOffset()) { // before first functor token
                                    assert(Utils.expect(RegionUtils.exclusiveEnd(leftChild.getTermRegion()) < bol));
                                    final CSTNodeTerm parentCST = containingCST.get(cst);
                                    CSTNodeTerm referenceChild = null;
                                    Token referenceToken = null;
                                    int delta = 0;
                                    if (parentCST != null && parentCST.unbracketOne() != parentCST) {
                                        // parent is bracketed: align with its opening bracket
                                        referenceChild = parentCST;
                                        referenceToken = referenceChild.firstToken();
                                        delta = 0;
                                    } else {
                                        referenceChild = leftChild;
                                        referenceToken = referenceChild.getTokens()[0];
                                        delta = 0;
                                    }
                                    setVisibleIndent(line, lineIndentReference,
                                                     referenceToken, delta,
                                                     neckInfo,
                                                     originalText,lineTracker,indenter);
                                } else if (lastFunctorToken.getExclusiveEnd() < bol) { // after last functor token
                                    CSTNodeTerm referenceChild = null;
                                    Token referenceToken = null;
                                    int delta = 0;
                                    if (bol < RegionUtils.exclusiveEnd(rightChild.getTermRegion())) { // before end of the right child
                                        assert(Utils.expect(bol <= rightChild.getOffset()));
                                        assert(Utils.expect(childNo == 1));
                                        // Evaluated only when assertions are enabled. It states
                                        // that this branch is never reached for an xfx operator
                                        // whose priority is at or above the head-body cutoff. The
                                        // anonymous class can capture portraySyntax, indenter and
                                        // cst because they are final.
                                        assert(Utils.invariant(new BooleanSupplier() {
                                                public boolean getAsBoolean() {
                                                    final Operator op = portraySyntax.getOperators().get(cst.getName());
                                                    assert(Utils.expect(op != null));
                                                    final boolean isXFX = op != null ? op.isXFX() : false;
                                                    final int priority = op != null ? op.getInpri() : 0;
                                                    boolean isHeadBodyOperator = isXFX && priority >= indenter.getHeadBodyInfixPriorityCutoffInclusive();
                                                    return !isHeadBodyOperator;
                                                }}.getAsBoolean()));
                                        // A line before the right operand aligns with the left
                                        // operand, delta 0.
                                        referenceChild = leftChild;
                                        referenceToken = referenceChild.getTokens()[0];
                                        delta = 0;
                                    } else { // after the right child
                                        assert(Utils.expect(RegionUtils.exclusiveEnd(rightChild.getTermRegion()) <= bol));
                                        assert(Utils.expect(cst.getEndNode() != null));
                                        assert(Utils.expect(childNo == -1));
                                        referenceChild = rightChild;
                                        referenceToken = referenceChild.getTokens()[0];
                                        delta = 0;
                                    }
                                    setVisibleIndent(line, lineIndentReference,
                                                     referenceToken, delta,
                                                     neckInfo,
                                                     originalText,lineTracker,indenter);
                                } else { // inside the functor
                                    assert(Utils.expect(functor.getOffset() < bol && bol < RegionUtils.exclusiveEnd(functor.getTermRegion())));
                                    assert(Utils.happens());
                                }
                            } else if (cst instanceof CSTNodeSimpleInteger || cst instanceof CSTNodeFloat) {
                                final CSTNodeNumber number = (CSTNodeNumber)cst;
                                final Token negationToken = number.getNegationToken();
                                final Token integerToken = number.getNumberToken();
                                assert(Utils.invariant(negationToken != null && integerToken != null));
                                final Token firstFunctorToken = negationToken;
                                final Token lastFunctorToken = negationToken;
                                final Token rightChild = integerToken;
                                assert(Utils.expect(firstFunctorToken.getTokenId() == 9 ||
                                                    firstFunctorToken.getTokenId() == 23));
                                assert(Utils.expect(firstFunctorToken.getOffset() < bol));
                                // Unlike the prefix-operator case, which uses <, a line starting
                                // exactly at the end of the sign counts as after the sign.
                                if (lastFunctorToken.getExclusiveEnd() <= bol) { // after the sign
                                    Token referenceToken = null;
                                    int delta = 0;
                                    // Between sign and number, indent from the sign by the
                                    // after-sign amount. Otherwise align with the number token.
                                    if (bol <= rightChild.getOffset()) { // between sign and number
                                        assert(Utils.expect(bol < RegionUtils.exclusiveEnd(rightChild)));
                                        assert(Utils.expect(childNo == -1));
                                        referenceToken = firstFunctorToken;
                                        delta = indenter.getIndentAfterSign();
                                    } else { // after the number start
                                        assert(Utils.expect(RegionUtils.exclusiveEnd(rightChild) <= bol));
                                        assert(Utils.expect(cst.getEndNode() != null));
                                        assert(Utils.expect(childNo == -1));
                                        referenceToken = rightChild;
                                        delta = 0;
                                    }
                                    setVisibleIndent(line, lineIndentReference,
                                                     referenceToken, delta,
                                                     neckInfo,
                                                     originalText,lineTracker,indenter);
                                } else {
                                    assert(Utils.unexpected());
                                }
                            } else if (cst instanceof CSTNodeDoubleQuotedList) {
                                assert(Utils.noop());
                            } else if (cst instanceof CSTNodeQuotedAtom) {
                                assert(Utils.noop());
                            } else if (cst instanceof CSTNodeAtomNil) {
                                assert(Utils.noop());
                            } else if (cst instanceof CSTNodeAtomCurly) {
                                assert(Utils.tellme());
                            } else {
                                assert(Utils.tellme());
                            }
                        } else { // bracketed cst
                            // For a bracketed term the reference is always the opening bracket.
                            // Before the inner term the line is indented by the after-open-bracket
                            // amount. After it, for example a line holding only the closing
                            // bracket, it is aligned at delta 0.
                            final CSTNodeTerm child = cst.unbracketOne();
                            final Token open = cst.firstToken();
                            assert(Utils.invariant(open.getTokenId() == 19 ||
                                                   open.getTokenId() == 20));
                            Token referenceToken = null;
                            int delta = 0;
                            referenceToken = open;
                            if (bol <= child.getOffset()) { // before child, after open
                                delta = indenter.getIndentAfterOpenBracket();
                            } else { // after child
                                assert(Utils.expect(RegionUtils.exclusiveEnd(child.getTermRegion()) <= bol));
                                delta = 0;
                            }

                            setVisibleIndent(line, lineIndentReference,
                                             referenceToken, delta,
                                             neckInfo,
                                             originalText,lineTracker,indenter);
                        }
                    }
                }
                assert(Utils.noop());
            } else { // no term could be parsed
                assert(Utils.tellme());
                assert(Utils.expect(readItems.size() == 1));
                break;
            }
        }
        // allTheTokens is owned by the caller and receives every token of the processed items in
        // read order, layout tokens included.
        if (allTokens != null) allTheTokens.addAll(allTokens);

        return lineIndentReference;
    }
}
