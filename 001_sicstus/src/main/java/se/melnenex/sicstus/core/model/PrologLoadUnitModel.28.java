/*
 * Answers questions about the comments of one Prolog load unit and derives template information
 * from its directives. Comment lookups all take the model's big lock, and the live comment list is
 * reached only through getCommentsInternal. Some lookups scan that list linearly, some compare it
 * with the parsed items, and range queries binary-search a sorted snapshot that is cached in a
 * volatile field. handleTemplateDeclarations1 links template directives to the predicates they
 * describe. collectLateProblems runs the late warning passes into one shared requestor and must be
 * called without the lock on an initialized model.
 */
package se.melnenex.sicstus.core.model;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IRegion;
import org.eclipse.jface.text.Region;
import se.melnenex.sicstus.core.EmacsLocalVariables;
import se.melnenex.sicstus.core.ISourceCharsProvider;
import se.melnenex.sicstus.ide.plugin.PluginLog;
import se.melnenex.sicstus.scanner.IName;
import se.melnenex.sicstus.scanner.IQualifiedFunctorReference;
import se.melnenex.sicstus.scanner.Name;
import se.melnenex.sicstus.scanner.Problem;
import se.melnenex.sicstus.scanner.PrologTextItem;
import se.melnenex.sicstus.scanner.Term;
import se.melnenex.sicstus.ui.utils.RegionUtils;
import se.melnenex.sicstus.utils.Utils;

public final class PrologLoadUnitModel implements ISourceCharsProvider {

    private static final PrologModelElement[] NO_ELEMENTS;

    private static final PrologModelElement[] NO_COMMENTS;

    /**
     * Orders comments by start offset so that the cached array can be binary-searched by offset.
     */
    private static final Comparator<PrologModelElement> INCREASING_OFFSET_ELEMENT_COMPARATOR;

    /**
     * Guarded by the big lock. The scans that stop early, here and in getToplevelComments, assume
     * it is kept in increasing offset order.
     */
    private final List<PrologModelComment> comments = new ArrayList<PrologModelComment>();

    /**
     * A sorted snapshot that is built lazily and read without the lock. Null means it has not been
     * built yet.
     */
    private volatile PrologModelComment[] iCommentsSortedByOffset;

    /**
     * For each generic directive ":- Goal" whose Goal has arity 1, finds the Goal's predicate and
     * its first template attribute directive. The indicator with Goal's functor gives the template
     * argument, the first integer position, and an arity delta, the integer's value. Example: ":-
     * decl(p(A))" with indicator decl(1) targets p/2 in the directive's module, and the directive
     * is added to that predicate.
     */
    private void handleTemplateDeclarations1(IProgressMonitor pm) {
        PrologModelDirective[] directives = getDirectives();
        for (PrologModelDirective directive : directives) {
            if (!(directive
                  instanceof PrologModelGenericDirective)) {
                assert Utils.noop();
                continue;

            }
            // directive.(:-)/1
            // template.(Template)/1
            // template.(M:Template)/1
            Term directiveTextTerm = directive.getTerm().getTerm();
            // A recovered term cannot be trusted for structure, so the directive is skipped.
            if (directiveTextTerm.isRecovered()) {
                assert Utils.happens();
                assert Utils.noop();
                continue;
            }
            // Only terms of the form :-(Goal) are considered.
            if (!Term.isCallable(directiveTextTerm, Name.COLON_MINUS, 1)) {
                assert Utils.noop();
                continue;
            }
            Term directiveTerm = directiveTextTerm.getArg(0);
            // Goal must be callable with exactly one argument and must not be module-qualified.
            if (!Term.isCallable(directiveTerm)
                || directiveTerm.getArity() != 1
                || Term.isCallable(directiveTerm, Name.COLON, 2)) {
                assert Utils.noop();
                continue;
            }
            // Passed through to addTemplateDirective so that the predicate records the template
            // link as late.
            final boolean LATE = true;
            boolean isTemplateDirective = false;
            IName directiveTermName = directiveTerm.getName();
            if (Name.COMMA.equals(directiveTermName) 
                || Name.SEMICOLON.equals(directiveTermName)) {
                // Conjunctions and disjunctions are not template directives.
                assert Utils.noop();
                continue;
            }
            int directiveTermArity = directiveTerm.getArity();
            IName directiveModuleContext = directive.getModuleContext();
            // The key uses the directive's module context, so the predicate resolves in the module
            // where the directive appears.
            IQualifiedFunctorReference directiveKey = makePredicateKey(directiveTermName, directiveTermArity, directiveModuleContext);
            PrologModelPredicate pred = getPredicateResolve(directiveKey, this, null);
            if (pred != null) {
                assert Utils.noop();

                AbstractPrologModelPredicateAttributeDirective[] attributeDirectives
                    = pred.getAttributeDirectives();
                for (AbstractPrologModelPredicateAttributeDirective attributeDirective : attributeDirectives) {
                    if (Name.TEMPLATE_DECLARATION.equals(Term.getAtomName(attributeDirective.getAttribute()))) {
                        // parsing attributes:
                        isTemplateDirective = true;
                        for (Term indicator : attributeDirective.getIndicators()) {
                            final Term templateArg;
                            assert Utils.noop();
                            // An indicator in the form Name/Arity yields no template here.
                            if (Term.isCallable(indicator, Name.SLASH, 2)) {
                                // The Name/Arity form is not supported.
                                assert Utils.unexpected();
                            } else if (Term.isCallable(indicator)) {
                                assert Utils.noop();
                                IName indicatorName = indicator.getName();
                                int indicatorArity = indicator.getArity();
                                // Only an indicator with the same name and arity as Goal can
                                // describe this directive.
                                if (!indicatorName.equals(directiveTermName)
                                    || indicatorArity != directiveTermArity) {
                                    assert Utils.unexpected();
                                } else {
                                    assert Utils.noop();
                                    for (int i = 0; i < indicatorArity; i++) {
                                        Term indicatorArg = indicator.getArg(i);
                                        if (Term.isInteger(indicatorArg)) {
                                            // The first integer argument marks the template argument.
                                            templateArg = directiveTerm.getArg(i);
                                            assert Utils.expect(Term.isCallable(templateArg));
                                            {
                                                // Integer.MIN_VALUE is the fallback for an
                                                // unreadable integer, and in that case the indicator
                                                // is abandoned.
                                                int arityDelta = Term.intValue(indicatorArg, Integer.MIN_VALUE);
                                                assert Utils.expect(arityDelta != Integer.MIN_VALUE);
                                                if (arityDelta == Integer.MIN_VALUE) // ERROR (parse error)
                                                    break;
                                                IName templateName = templateArg.getName();
                                                int templateArity = templateArg.getArity();
                                                // Example: template argument q(X, Y) (arity 2) with
                                                // delta 1 gives 3. A result outside 0..255 abandons
                                                // the indicator.
                                                int effectiveArity = templateArity + arityDelta;
                                                if (effectiveArity < 0 || effectiveArity > 255) { // ERROR (parse error)
                                                    assert Utils.unexpected();
                                                    break;
                                                }
                                                IQualifiedFunctorReference templateKey
                                                    = makePredicateKey(templateName, effectiveArity, directiveModuleContext);
                                                PrologModelPredicate templatePred
                                                    = getPredicateResolve(templateKey, this, null);
                                                // If no predicate with the computed key exists, the
                                                // directive is attached to nothing.
                                                if (templatePred != null) {
                                                    templatePred.addTemplateDirective(directive, LATE);
                                                } else {
                                                    assert Utils.happens();
                                                }
                                            }
                                            break;
                                        } else {
                                            assert Utils.noop();
                                        }
                                    }
                                    assert Utils.noop();
                                }
                                PrologModelPredicate indicatorPred = getPredicateResolve(makePredicateKey(indicatorName, indicatorArity, directiveModuleContext), this, null);
                                if (indicatorPred != null) {
                                    assert Utils.noop();
                                } else {
                                    assert Utils.unexpected();
                                }
                            } else {
                                assert Utils.unexpected();
                            }
                        }
                        assert Utils.noop();
                        break; // Only the first template declaration is processed.
                    } else { 
                        // i.e. discontiguous, dynamic
                        continue;
                    }
                }
            }
            if (isTemplateDirective) {
                assert Utils.noop(); // (i.e. pred offers template directive)
            }
            assert Utils.noop();
        } // directive loops
        assert Utils.noop();
        
    }

    /**
     * All passes share one problem requestor and one hook set, so the returned list holds their
     * combined findings in pass order.
     */
    private List<Problem> collectLateProblems(IProgressMonitor pm) {
        assert !Thread.holdsLock(getBigLock());
        assert Utils.expect(isInitialized());
        // The hooks are computed once here and passed to every pass, rather than being recomputed
        // by each.
        Set<IQualifiedFunctorReference> allHooks = getAllHooks();
        final boolean collectElementWarnings = true;
        final boolean collectPredicateWarnings = true;
        final boolean collectCommentWarnings = true;
        CollectingProblemRequestor problemRequestor = new CollectingProblemRequestor();
        // Each pass reports through its own child monitor.
        final SubMonitor sm = SubMonitor.convert(pm, 2);
        if (collectElementWarnings) {
            final SubMonitor v = sm.newChild(1);
            reportLateElementWarnings(v, allHooks, problemRequestor);
        }
        if (collectPredicateWarnings) {
            final SubMonitor v = sm.newChild(1);
            reportLatePredicateWarnings(v, allHooks, problemRequestor);
        }
        if (collectCommentWarnings) {
            final SubMonitor v = sm.newChild(1);
            reportLateCommentWarnings(v, allHooks, problemRequestor);
        }
        return problemRequestor.getProblems();
    }

    /**
     * Return model comment whose span contains offset, or the closest preceeding one (when offset < 0).
     */
    public PrologModelElement getComment(int offset) {
        // A negative offset asks for the closest preceding comment. For example, -40 returns the
        // comment containing 40, or failing that the last comment starting at or before 40. A
        // CoreException is logged and yields null.
        try {
            return getCommentInternal(offset);
        } catch (CoreException e) {
            PluginLog.logError(e);
            return null;
        }
    }

    /**
     * @return top-level comments between the non-comment elements surrounding offset
     */
    public PrologModelElement[] getToplevelComments(int offset, boolean excludeEmacsLine) {
        // Always waits for reconcile. A CoreException is logged and gives NO_COMMENTS.
        try {
            return getToplevelComments(offset, true, excludeEmacsLine);
        } catch (CoreException e) {
            PluginLog.logError(e);
            return NO_COMMENTS;
        }
    }

    /**
     * Scans the comment list under the lock and returns the element of the first comment whose
     * half-open span [start, start+length) contains the offset. Example: for comments [10,20) and
     * [30,35), offset 32 gives the second and 25 gives null, while -25 gives the first.
     */
    private PrologModelElement getCommentInternal(int offset) throws CoreException {
        synchronized (getBigLock()) {
            final boolean findClosestPreceeding;
            // The sign only chooses the mode. The magnitude is the offset actually searched.
            if (offset < 0) {
                offset = -offset;
                findClosestPreceeding = true;
            } else {
                findClosestPreceeding = false;
            }
            PrologModelComment lastComment = null;
            int lastCommentOffset = -1; // lastComment.getOffset() but only valid when lastComment != null
            Iterator<PrologModelComment> iter = getCommentsInternal().iterator();
            while (iter.hasNext()) {
                PrologModelComment comment = iter.next();
                assert Utils.invariant(comment.getModel() == this);
                int cOffset = comment.getOffset();
                if (cOffset <= offset) {
                    // Remembers the comment with the greatest start that is not past the offset.
                    // It is used only when nothing contains the offset.
                    if (lastCommentOffset < cOffset) {
                        lastCommentOffset = cOffset;
                        lastComment = comment;
                    }
                    if (offset < cOffset + comment.getLength())
                        return comment.getElement(offset, PrologModelComment.KIND);
                }
            }
            if (findClosestPreceeding) {
                return lastComment; // maybe null
            }
            return null;
        }
    }

    /**
     * Walks lines forward from the line containing offset and returns the first line start at or
     * after offset that is not inside a comment which began earlier. A comment that starts exactly
     * at that line start does not disqualify it.
     */
    private int getNextNonCommentBOL(int offset) throws BadLocationException, CoreException {
        // Starts one line early because the loop increments before its first use.
        int line = getLineOfOffset(offset) - 1;
        do {
            line += 1;
            IRegion info = getLineInformation(line);
            int bolOffset = info.getOffset();
            // Usually only the first line can start before offset, and only when offset is not at
            // a line start.
            if (bolOffset < offset) // Line starts before offset.
                continue;
            PrologModelElement commentAtBol = getComment(bolOffset);
            // getComment is called with a non-negative offset here, so it returns only a
            // containing comment, never a preceding one.
            if (commentAtBol == null || commentAtBol.getOffset() >= bolOffset)
                return bolOffset;
        } while (true);
    }

    /**
     * Sorts a locked copy, so the shared list is never reordered. The volatile write publishes the
     * finished array to readers that do not hold the lock.
     */
    private PrologModelComment[] cacheCommentsSortedByOffsetUncached() {
        PrologModelComment[] tmp = getCommentsClone();
        Arrays.sort(tmp, INCREASING_OFFSET_ELEMENT_COMPARATOR); 
        iCommentsSortedByOffset = tmp;
        return tmp;
    }

    private PrologModelComment[] getCommentsSortedByOffset() {
        // Concurrent first callers may each build and publish an array, and each one is a full
        // sorted copy.
        PrologModelComment[] tmp = iCommentsSortedByOffset;
        if (tmp == null)
            return cacheCommentsSortedByOffsetUncached();
        return tmp;

    }

    /**
     * @return List of model comments that overlap the interval [firstOffsetInclusive,lastOffsetExclusive)
     */
    private List<PrologModelComment> getCommentsInRange(int firstOffsetInclusive, int lastOffsetExclusive) {
        // Returns null, not an empty list, when nothing overlaps, and also for an empty or
        // inverted range.
        if (firstOffsetInclusive >= lastOffsetExclusive) {
            assert Utils.unexpected();
            return null; // Nothing overlaps
        }
        ArrayList<PrologModelComment> l = null;
        PrologModelComment[] tmp = getCommentsSortedByOffset();
        // The search key is the start of the range, so a comment starting exactly there is found
        // directly.
        int binSearchIndex = binarySearch(tmp, firstOffsetInclusive);
        int subsequentIndex;
        if (binSearchIndex >= 0) { // We found a comment that starts exactly at firstOffsetInclusive
            subsequentIndex = binSearchIndex;
        } else {
            // Decodes the insertion point from the -(point)-1 encoding used by binarySearch.
            int insertionIndex = -(binSearchIndex + 1);
            if (insertionIndex > 0) {
                // A comment starting before the range can still reach into it. Only the immediate
                // predecessor is checked, which suffices when comments do not overlap one another.
                // Example: for [5,15) and [20,23) with range [8,22), insertion point 1 adds
                // [5,15), and the loop then adds [20,23).
                int previousIndex = insertionIndex - 1;
                PrologModelComment previousElement = tmp[previousIndex];
                int previousOffset = previousElement.getOffset();
                int previousEndExclusive = previousOffset + previousElement.getLength();
                assert Utils.invariant(previousOffset <= firstOffsetInclusive);
                if (previousOffset <= firstOffsetInclusive
                    && firstOffsetInclusive < previousEndExclusive) { // previous overlaps at lower boundary
                    if (l == null)
                        l = new ArrayList<PrologModelComment>();
                    l.add(previousElement);
                }
            } else {
                assert Utils.noop(); // doesn't matter, as the next loop will go from 0 anyway
            }
            subsequentIndex = insertionIndex;
        }
        for (int i = subsequentIndex; i < tmp.length; i++) {
            PrologModelComment e = tmp[i];
            int eOffset = e.getOffset();
            assert Utils.invariant(firstOffsetInclusive <= eOffset);
            // Sorted order means no later comment can start inside the range.
            if (eOffset >= lastOffsetExclusive)
                break;
            if (l == null)
                l = new ArrayList<PrologModelComment>();
            l.add(e);
        }
        return l;
    }

    private <T extends PrologModelElement> int binarySearch(T[] sortedElements, int offset) {
        return binarySearch(sortedElements, 0, sortedElements.length, offset);
    }
    /**
     * Searches the subarray [fromIndex,toIndex) of sorted {@code a} for {@code key}.
     * @return If key is found its index, otherwise -(insertion point)-1.
     */
    private static <T extends PrologModelElement> int binarySearch(T[] a, int fromIndex, int toIndex, int key) {
        int low = fromIndex;
        int high = toIndex - 1;

        while (low <= high) {
            int mid = (low + high) >>> 1;
            int midVal = a[mid].getOffset();
            if (midVal < key)
                low = mid + 1;
            else if (midVal <= key)
                return mid;
            else
                high = mid - 1;
        }
        return -(low + 1);  // not found
    }

    private PrologModelElement[] getToplevelComments(int offset, boolean waitForReconcile, boolean excludeEmacsLine) throws CoreException {
        // Offset 0 (or -1) has nothing before it, so the result is always empty.
        if (offset <= 0) {
            assert offset == -1 || offset == 0 || Utils.unexpected();
            return NO_COMMENTS;
        }
        synchronized (getBigLock()) {
            // These become the end of the last term starting before offset and the start of the
            // first term after it. The sentinels -1 and MAX_VALUE mean there is no such term.
            int beforeNonCommentElementEnd = -1;
            int afterNonCommentElementOffset = Integer.MAX_VALUE;
            for (PrologTextItem item : getItemsInternal()) {
                Term t = item.getTerm(true);
                if (t == null)
                    continue;
                int tOffset = t.getOffset();
                if (tOffset < 0) { // just in case
                    assert Utils.unexpected();
                    continue;
                }
                // A term starting exactly at offset counts as neither before nor after.
                if (tOffset < offset) {
                    // Uses the span of the term's CST, so the end includes everything the parsed
                    // term covers.
                    beforeNonCommentElementEnd = Math.max(beforeNonCommentElementEnd, tOffset + t.getCST().getLength());
                }
                if (offset < tOffset) {
                    afterNonCommentElementOffset = Math.min(afterNonCommentElementOffset, tOffset);
                    // Stops at the first term after offset, which assumes items come in offset
                    // order.
                    break;
                }
            }
            IDocument document = getContentsDocument();
            if (beforeNonCommentElementEnd >= 0) {
                try {
                    // Extends the end to the end of its line, without the delimiter. Comments
                    // trailing the term on that line are then excluded, so a term ending at 42 on
                    // a line spanning 30..50 skips a comment at 45.
                    IRegion lineInfo = document.getLineInformationOfOffset(beforeNonCommentElementEnd);
                    beforeNonCommentElementEnd = lineInfo.getOffset() + lineInfo.getLength();
                } catch (BadLocationException e) {
                    // Should not happen given beforeNonCommentElementEnd comes from the content
                    assert Utils.tellme();
                }
            }
            List<PrologModelComment> comments = null;
            for (PrologModelComment comment : getCommentsInternal()) {
                // Keeps only comments that start after the preceding term's line and no later than
                // the next term.
                if (beforeNonCommentElementEnd >= comment.getOffset())
                    continue;
                if (afterNonCommentElementOffset < comment.getOffset()) 
                    break;
                if (comments == null) {
                    comments = new ArrayList<PrologModelComment>(1);
                    // Only the first collected comment is checked, and only if it starts on the
                    // first line of the document.
                    if (excludeEmacsLine) {
                        IRegion firstLineInfo;
                        try {
                            firstLineInfo = document.getLineInformationOfOffset(0);
                        } catch (BadLocationException lineException) {
                            assert Utils.unexpected();
                            firstLineInfo = new Region(0, 0);
                        }
                        final int firstLineExclusiveEnd = RegionUtils.exclusiveEnd(firstLineInfo);
                        if (comment.getOffset() < firstLineExclusiveEnd) {
                            final int documentLength = document.getLength();
                            final EmacsLocalVariables propertyVariables = EmacsLocalVariables.emacsFilePropertyLineVariables(document, 0, documentLength);
                            final EmacsLocalVariables.OriginInfo origin = propertyVariables.getOriginInfo(EmacsLocalVariables.Origin.PROP_LIST);
                            if (origin != null) {
                                IRegion propListRegion = new Region(origin.getOffset(), origin.getLength());
                                // A comment that covers the Emacs file property line's property
                                // list is not counted as a top-level comment.
                                if (RegionUtils.covers(comment.getRegion(), propListRegion))
                                    continue;
                            }
                        }
                    }
                }
                comments.add(comment);
            }
            // The result array takes its type from NO_ELEMENTS.
            if (comments != null)
                return comments.toArray(NO_ELEMENTS);
        }
        return NO_COMMENTS;
    }

    private List<PrologModelComment> getCommentsInternal() {
        // Returns the live list, so callers must hold the lock for as long as they use it.
        assert Thread.holdsLock(getBigLock());
        return comments;
    }

    public PrologModelComment[] getComments() {
        return getCommentsClone();
    }

    /**
     * The copy is made under the lock, so callers can iterate it later without holding the lock or
     * seeing concurrent changes.
     */
    private PrologModelComment[] getCommentsClone() {
        synchronized(getBigLock()) {
            List<PrologModelComment> tmp = getCommentsInternal();
            PrologModelComment[] comments = tmp.toArray(new PrologModelComment[tmp.size()]);
            return comments;
        }
    }

}
