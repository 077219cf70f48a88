package se.melnenex.sicstus.editor;

import static se.melnenex.sicstus.scanner.AbstractPrologTextTermVisitor.Context.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.ILineTracker;
import org.eclipse.jface.text.IRegion;
import org.eclipse.jface.text.Region;
import se.melnenex.sicstus.core.ITerm;
import se.melnenex.sicstus.core.PrologCore;
import se.melnenex.sicstus.core.TermUtils;
import se.melnenex.sicstus.core.model.PrologLoadUnitModel;
import se.melnenex.sicstus.core.model.TermIterator;
import se.melnenex.sicstus.ide.plugin.Plugin;
import se.melnenex.sicstus.ide.plugin.PluginLog;
import se.melnenex.sicstus.scanner.CSTNodeTerm;
import se.melnenex.sicstus.scanner.CSTNodeTokenEnd;
import se.melnenex.sicstus.scanner.ITextLocated;
import se.melnenex.sicstus.scanner.LayoutWrapper;
import se.melnenex.sicstus.scanner.Name;
import se.melnenex.sicstus.scanner.Operators;
import se.melnenex.sicstus.scanner.PortrayInfo;
import se.melnenex.sicstus.scanner.PrePostOrderPrologTextTermVisitor.Parent;
import se.melnenex.sicstus.scanner.PrologTextItem;
import se.melnenex.sicstus.scanner.Term;
import se.melnenex.sicstus.scanner.Token;
import se.melnenex.sicstus.scanner.Writer;
import se.melnenex.sicstus.ui.utils.RegionUtils;
import se.melnenex.sicstus.utils.Utils;

@SuppressWarnings("null")
public class PortrayedTermUtils {

    /** How layout is trimmed when it is cleaned up. */
    private static enum Trim {
        /**
         * REDUNDANT trims only redundant line ends and spaces, and TRAILING_SPACE also trims
         * trailing spaces. TRAILING_WHITE_SPACE trims all trailing whitespace and, through
         * trimTrailingSpace, trailing spaces too.
         */
        REDUNDANT,
        TRAILING_SPACE {
            @Override public boolean trimTrailingSpace() { return true; }
        },
        TRAILING_WHITE_SPACE {
            @Override public boolean trimTrailingWhitespace() { return true; }
        };

        public boolean trimRedundantEOL()   { return true; }
        public boolean trimRedundantSpace() { return true; }

        /**
         * Defaults to trimTrailingWhitespace, so a constant that trims all trailing whitespace
         * also trims trailing spaces.
         */
        public boolean trimTrailingSpace()      { return trimTrailingWhitespace(); }
        public boolean trimTrailingWhitespace() { return false; }
    }

    public static enum Operatorness {
        NONE,
        INFIX,
        PREFIX,
        POSTFIX;

        /**
         * Infix and postfix operators have an argument on their left; infix and prefix operators
         * have one on their right.
         */
        public boolean takesLeftArgument() { return this == INFIX || this == POSTFIX; }
        public boolean takesRightArgument() { return this == INFIX || this == PREFIX; }
    }

    /** Preference switches that select legacy behaviour. */
    public static class ObscureSetting {
        /**
         * These static finals are read once when the class is initialized, so later preference
         * changes are not seen by this class.
         */
        public static final boolean USE_LEGACY_INDENT_LINES = Plugin.getDefault().getCombinedPreferenceStore()
                .getBoolean("P_USE_LEGACY_INDENT_LINES");
        public static final boolean USE_LEGACY_PORTRAY_SELECT = Plugin.getDefault().getCombinedPreferenceStore()
                .getBoolean("P_USE_LEGACY_PORTRAY_SELECT");
        public static final boolean USE_LEGACY_OPERATOR_SPACING = Plugin.getDefault().getCombinedPreferenceStore()
                .getBoolean("P_USE_LEGACY_OPERATOR_SPACING");
    }

    /**
     * Reworks the layout of one read element in the style set by the indenter, then hands the
     * adjusted portray infos to portrayElementStepFinalize. If the text cannot be read as a term,
     * ls is returned unchanged, and edits reaching outside ls.iLimitRegion are skipped.
     */
    private static LimitedString portrayElementStep(final LimitedString ls,
                                                    final PortraySyntax portraySyntax,
                                                    final PrologLoadUnitModel pluginModel)
    {
        String originalText = ls.iString;
        IRegion limitRegion = ls.iLimitRegion;
        PrologTextItem originalReadItem = getReadItem(originalText, portraySyntax);
        Term originalTerm;

        if (originalReadItem != null) {
            originalTerm = originalReadItem.getTerm(false);
        } else {
            originalTerm = null;
        }

        if (originalTerm == null) {
            assert Utils.unexpected();
            return ls;
        }

        // Writing the term with its portray infos must reproduce the original text exactly, and
        // reading that text must give an equivalent term. The changes below touch only layout and
        // brackets.
        assert Utils.invariant(Objects.equals(originalText, new Writer(portraySyntax, getPortrayInfos(originalReadItem)).writeq(originalTerm, true)));

        boolean avoidBracketsInBraces = true;

        Token[] originalTermTokens = originalReadItem.getTokens();
        PortrayInfos pInfos = getPortrayInfos(originalReadItem);
        ILineTracker lineTracker = lineTracker(originalText);
        assert Utils.invariant(TermUtils.equivalent(originalTerm, PrologCore.readFromString(originalText, portraySyntax)));

        final boolean aggressiveReplace = true;

        PrologIndenter indenter = portraySyntax.getIndenter();

        boolean protectGuardLine = indenter.getProtectGuardLine();
        boolean protectSingleLineText = indenter.getProtectSingleLineText();
        int indentAfterOpen = indenter.getIndentAfterOpen();

        Map<ITerm, Parent> parentMap = parentMap(originalTerm, pluginModel, null);
        Set<ITerm> wantParen = new HashSet<>();
        Set<ITerm> doIterators = new HashSet<>();
        Set<ITerm> doIteratorsList = new HashSet<>();
        Set<ITerm> dcgTerminalsListList = new HashSet<>();

        // A term with do-iterator context goes to doIterators; only otherwise can DCG terminal
        // context put it in dcgTerminalsListList, so no term lands in both.
        for (Map.Entry<ITerm,Parent> e : parentMap.entrySet()) {
            Parent parent = e.getValue();
            if (parent.hasContext(CONTEXT_DO_ITERATOR)) {
                doIterators.add(e.getKey());
            } else if (parent.hasContext(CONTEXT_DCG|CONTEXT_DCG_TERMINALS)) {
                dcgTerminalsListList.add(e.getKey());
            }
        }
        // Conjunctions with a do-iterator as either argument are the commas between iterators and
        // get their own layout further down.
        for (ITerm subTerm : Term.subTerms(originalTerm)) {
            if (Term.isCallable(subTerm, Name.COMMA, 2)) {
                if (doIterators.contains(subTerm.getArg(0)) ||
                    doIterators.contains(subTerm.getArg(1)))
                {
                    doIteratorsList.add(subTerm);
                }
            }
        }

        assert Utils.noop();

        Set<ITerm> protectedTerms = new HashSet<>();
        final ArrayList<ITerm> cuts = new ArrayList<>();
        ITerm neckTermOrNull = null;

        for (ITerm subTerm : Term.subTerms(originalTerm)) {
            Parent parent = parentMap.get(subTerm);
            // Subterms missing from parentMap are neither goals nor clause parts and are skipped
            // here.
            if (parent == null) {
                assert Utils.happens();
                continue;
            }
            if (parent.hasContext(CONTEXT_GOAL_EPHEMERAL)) {
                boolean isDCG = parent.hasContext(CONTEXT_DCG|CONTEXT_DCG_SPECIAL);
                if (Term.isCompound(subTerm)) {
                    // For ordinary goals the suppressed arguments count toward the arity, while
                    // DCG goals use the written arity. Control constructs are recognized only when
                    // no arguments are suppressed, since only then is the written term the whole
                    // goal.
                    int arity = isDCG
                        ? subTerm.getArity()
                        : subTerm.getArity() + parent.getSuppressedArgs();
                    if (parent.getSuppressedArgs() == 0) {
                        if (Term.isCallable(subTerm, Name.COMMA) &&
                            arity == 2)
                        {
                            assert Utils.noop();
                        } else if (Term.isCallable(subTerm, Name.SEMICOLON) &&
                                   arity == 2)
                        {
                            wantParen.add(subTerm);
                        } else if (Term.isCallable(subTerm, Name.DO) &&
                                   arity == 2)
                        {
                            wantParen.add(subTerm);
                        } else if (Term.isCallable(subTerm, Name.MINUS_GT) &&
                                   arity == 2)
                        {
                            // The same term can have several Parent records stacked on itself, so
                            // climb until the record belongs to a different term. An if-then
                            // directly under a disjunction is already bracketed by it, as in "( C
                            // -> T ; E )", so only a free-standing if-then gets its own
                            // parentheses. When no enclosing term is known, it is parenthesized
                            // anyway.
                            Parent grandParent = parent;
                            // Skip the parents that refer to the term itself.
                            do {
                                grandParent = grandParent.getParent();
                            } while (grandParent != null &&
                                     grandParent.getParentTerm() == subTerm);
                            ITerm grandTerm;
                            if (grandParent != null &&
                                (grandTerm = grandParent.getParentTerm()) != null)
                            {
                                if (Term.isCallable(grandTerm, Name.SEMICOLON, 2)) {
                                    assert Utils.expect(wantParen.contains(grandTerm));
                                } else {
                                    wantParen.add(subTerm);
                                }
                            } else {
                                assert Utils.tellme(); // Grand parent term not available ...
                                wantParen.add(subTerm);
                            }

                            assert Utils.noop();

                            boolean compactGuardLine = true;

                            // When the condition of an if-then fits on one line and starts on the
                            // same line as the "->" name token, all its subterms are protected, so
                            // no line breaks are inserted into it.
                            if (compactGuardLine &&
                                subTerm.getArity() == arity &&
                                arity == 2)
                            {
                                ITerm guard = subTerm.getArg(0);
                                if (isSingleLine(guard, originalTerm, lineTracker))
                                {
                                    // The scanner Term carrying source regions is found again by
                                    // path. requireNonNull makes a missing path throw instead of
                                    // going on without regions.
                                    Term originalSubTerm = Objects.requireNonNull(TermUtils.select(originalTerm,
                                            Objects.requireNonNull(TermUtils.pathTo(originalTerm, subTerm))));

                                    Term originalGuard = originalSubTerm.getArg(0);
                                    IRegion r = originalSubTerm.getNameRegion();
                                    if (RegionUtils.isValid(r))
                                    {
                                        try {
                                            int guardL = originalSubTermFirstLine(guard, originalTerm, originalTerm, lineTracker);
                                            int mgtL = lineTracker.getLineNumberOfOffset(r.getOffset());
                                            if (guardL == mgtL) {
                                                protectedTerms.addAll(Term.subTermsSet(originalGuard));
                                            }
                                        } catch (BadLocationException e1) {
                                            assert Utils.unexpected();
                                            PluginLog.logError(e1);
                                        }
                                    }
                                }
                            }

                        } else {
                            assert Utils.noop();
                        }
                    } else {
                        assert Utils.noop();
                    }
                } else if (Term.isAtom(subTerm, Name.CUT)) {
                    cuts.add(subTerm);
                }
            } else if (parent.hasContext(CONTEXT_HEAD_EPHEMERAL)) {
                assert Utils.noop();
            } else if (parent.hasContext(CONTEXT_TEXT_CLAUSE)) {
                // A clause or DCG rule with two arguments is the neck term, and at most one is
                // expected.
                if (subTerm.getArity() == 2) {
                    assert Utils.expect(neckTermOrNull == null);
                    neckTermOrNull = subTerm;
                } else {
                    assert Utils.noop();
                }
            } else if (parent.hasContext(CONTEXT_TEXT_DCG)) {
                if (subTerm.getArity() == 2) {
                    assert Utils.expect(neckTermOrNull == null);
                    neckTermOrNull = subTerm;
                } else {
                    assert Utils.noop();
                }
            } else if (parent.hasContext(CONTEXT_TEXT_CONDITIONAL)) {
                assert Utils.noop();
            } else if (parent.hasContext(CONTEXT_TEXT_DIRECTIVE)) {
                assert Utils.noop();
            } else if (parent.hasContext(CONTEXT_DO_ITERATOR)) {
                assert Utils.noop();
            } else {
                assert Utils.noop();
            }
        }

        boolean protectAllGuards = true;

        boolean onlyProtectSingleLineTerms = true;
        ITerm protectedNeck = null;

        // Extra line breaks are used unless the indenter protects single-line text and the neck
        // term lies on a single line (the whole term when there is no neck). So a clause written
        // on one line stays on one line.
        boolean extraLineBreaks = !protectSingleLineText || !isSingleLine(neckTermOrNull != null ? neckTermOrNull : originalTerm, originalTerm, lineTracker);

        Set<ITerm> protectings;
        if (protectGuardLine) {
            Set<ITerm> protectingsTmp = null;
            if (! cuts.isEmpty()) {

                Map<Integer,ITerm> cutsAtLine = new HashMap<>();
                try {
                    ITerm firstProtectedCut = null, lastProtectedCut = null;

                    for (ITerm cut : cuts) {
                        int cutL = originalSubTermFirstLine(cut, originalTerm, originalTerm, lineTracker);
                        // Only the first cut seen on each line becomes a protecting cut, and later
                        // cuts on the same line add nothing. Example: "!, a, !" written on one
                        // line yields a single entry for that line.
                        if (cutsAtLine.putIfAbsent(cutL, cut) == null) {
                            assert Utils.noop();
                            if (firstProtectedCut == null)
                                firstProtectedCut = cut;
                            lastProtectedCut = cut;
                        } else {
                            assert Utils.noop();
                        }
                    }
                    protectingsTmp = new HashSet<>(cutsAtLine.values());

                    ITerm guard = null;
                    if (neckTermOrNull != null) {
                        guard = neckTermOrNull.getArg(0);
                    }
                    // Walks subterms in iteration order up to the last protected cut, so nothing
                    // after it is ever protected. A subterm other than the neck is protected only
                    // if its last line holds a protecting cut and it fits on one line, so goals
                    // sharing a line with a cut stay on that line.
                    Iterator<Term> it = Term.subTerms(originalTerm).iterator();

                    while (it.hasNext()) {
                        ITerm subTerm;
                        subTerm = it.next();

                        if (subTerm == neckTermOrNull) {
                            assert Utils.noop();
                        } else if (subTerm == guard) {
                            // The guard (argument 0 of the neck) is taken out through the iterator
                            // instead of being considered for protection.
                            it.remove();
                        } else if (subTerm == lastProtectedCut) {
                            break;
                        } else {
                            int subTermL = originalSubTermLastLine(subTerm, originalTerm, originalTerm, lineTracker);
                            ITerm protecting = cutsAtLine.get(subTermL);

                            if (protecting != null) {
                                boolean protect = true;
                                if (! isSingleLine(subTerm, originalTerm, lineTracker))
                                {
                                    protect = false;
                                }
                                if (protect) {
                                    protectedTerms.add(subTerm);
                                }
                            } else {
                                assert Utils.noop();
                            }
                            assert Utils.noop();
                        }
                    }

                    // Terms that contain a protecting cut are not protected themselves.
                    Map<ITerm,ITerm> gdMap = new HashMap<>();
                    // The ancestor walk relies on subTerms yielding each compound before its
                    // arguments. gdMap gets a child-to-parent entry when the parent is visited, so
                    // by the time a protecting cut is reached, its whole chain of enclosing terms
                    // can be followed and removed from protectedTerms.
                    it = Term.subTerms(originalTerm).iterator();

                    while (it.hasNext()) {
                        ITerm subTerm = it.next();

                        if (protectingsTmp.contains(subTerm)) {
                            ITerm parentTerm = subTerm;
                            while ((parentTerm = gdMap.get(parentTerm)) != null) {
                                if (protectedTerms.remove(parentTerm)) {
                                    assert Utils.noop();
                                }
                            }
                        }

                        if (Term.isCompound(subTerm)) {
                            for (int i = 0; i < subTerm.getArity(); i++) {
                                gdMap.put(subTerm.getArg(i), subTerm);
                            }
                        }
                    }

                    if  (neckTermOrNull != null) {
                        Term originalNeckTerm = Objects.requireNonNull(TermUtils.select(originalTerm,
                                Objects.requireNonNull(TermUtils.pathTo(originalTerm, neckTermOrNull))));
                        IRegion r = originalNeckTerm.getNameRegion();
                        if (RegionUtils.isValid(r)) {
                            int neckL = lineTracker.getLineNumberOfOffset(RegionUtils.inclusiveEnd(r));
                            // The neck is protected when a protecting cut sits on the line holding
                            // the last character of the neck operator, so "p :- !," keeps its
                            // line.
                            if (cutsAtLine.containsKey(neckL)) {
                                protectedNeck = neckTermOrNull;
                            }
                            assert Utils.noop();
                        }
                    }

                    assert Utils.noop();

                } catch (BadLocationException e) {
                    PluginLog.logError(e);
                }

                // Cuts themselves never stay in protectedTerms; they only act as protecting cuts.
                protectedTerms.removeAll(cuts);
            }
            // If a BadLocationException ended the cut analysis before protectingsTmp was set,
            // nothing counts as protecting.
            protectings = protectingsTmp != null ? protectingsTmp : Collections.<ITerm>emptySet();
        } else {
            protectings = Collections.emptySet();
        }

        // Clean up existing portraying whitespace
        {
            pInfos.removeFunctorEOLLayout();

            Iterator<Term> it = Term.subTerms(originalTerm).iterator();
            while (it.hasNext()) {
                ITerm subTerm = it.next();
                // The root term with no closing bracket after it is the last thing before the full
                // stop. Its trailing whitespace is therefore trimmed as well, not only redundant
                // layout.
                boolean lastOutputSubTerm = subTerm == originalTerm && pInfos.getPostBracket(subTerm) == null;
                pInfos.replacePreLayout(subTerm, cleanupWhitespaceLayout(getPreLayout(pInfos, subTerm)));
                pInfos.replacePostLayout(subTerm, cleanupWhitespaceLayout(getPostLayout(pInfos, subTerm),
                                                                          lastOutputSubTerm ? Trim.TRAILING_WHITE_SPACE : Trim.REDUNDANT));
                pInfos.replaceTermEOLLayout(subTerm, cleanupWhitespaceLayout(getTermEOLLayout(pInfos, subTerm)));

                PortrayedBracket preInfo = pInfos.getPreBracket(subTerm);
                PortrayedBracket postInfo = pInfos.getPostBracket(subTerm);
                if (preInfo != null) {
                    pInfos.replacePreLayout(preInfo, cleanupWhitespaceLayout(getPreLayout(pInfos, preInfo)));
                    pInfos.replacePostLayout(preInfo, cleanupWhitespaceLayout(getPostLayout(pInfos, preInfo)));
                }
                if (postInfo != null) {
                    pInfos.replacePreLayout(postInfo, cleanupWhitespaceLayout(getPreLayout(pInfos, postInfo)));
                    pInfos.replacePostLayout(postInfo, cleanupWhitespaceLayout(getPostLayout(pInfos, postInfo)));
                }
            }
        }

        assert Utils.noop();

        Set<ITerm> wantParen1 = new HashSet<>(wantParen);

        // A right-nested argument with the same name and arity as its wanted-paren parent is
        // covered by the parent's parentheses. Example: "a ; b ; c" reads as ;(a, ;(b, c)), so
        // only the outer disjunction gets brackets. For binary terms only argument 1 is checked.
        for (ITerm t : wantParen) {
            if (Term.isCompound(t, 2)) {
                for (int i = 1; i < t.getArity(); i++) {
                    ITerm arg = t.getArg(i);
                    if (Term.isCompound(arg, t.getName(), t.getArity())) {
                        wantParen1.remove(arg);
                    }
                }
            }
        }

        // A wanted-paren term whose enclosing term is {}/1 written with plain braces (no explicit
        // name string) is already grouped by the braces. It gets no extra parentheses.
        if (avoidBracketsInBraces) {
            assert Utils.noop();
            for (ITerm t : wantParen) {
                if (Term.isCompound(t, 2)) {
                    Parent parent = parentMap.get(t);
                    for (;
                         parent != null && parent.getParentTerm() == t;
                         parent = parent.getParent())
                    {
                    }

                    ITerm nextT = parent != null ? parent.getParentTerm() : null;
                    if (nextT != null && Term.isCallable(nextT, Name.EMPTY_CURLY, 1)) {
                        String braceNameString = pInfos.getNameString(nextT);
                        if (braceNameString == null) {
                            assert Utils.noop();
                            wantParen1.remove(t);
                        }
                        assert Utils.noop();
                    }
                    assert Utils.noop();
                }
            }
            assert Utils.noop();
        }

        for (ITerm t : wantParen1) {
            PortrayedBracketPair bracketedInfo = pInfos.getOuterBracketPair(t);

            if (bracketedInfo == null) {
                LayoutWrapper[] postLayout = null;
                Parent parent = parentMap.get(t);
                for (;
                     parent != null && parent.getParentTerm() == t;
                     parent = parent.getParent())
                {
                }
                ITerm nextT = parent != null ? parent.getParentTerm() : null;
                // Post layout is carried along only when t is the last argument of an operator
                // that takes a right argument; otherwise NO_LAYOUT is used.
                if (nextT != null &&
                    classifyOperatorness(nextT, portraySyntax.getOperators(), pInfos).takesRightArgument() &&
                    nextT.getArg(nextT.getArity()-1) == t)
                {
                    postLayout = getPostLayout(pInfos, t);
                    assert Utils.ignore(postLayout);
                }

                if (postLayout == null || postLayout.length <= 0) {
                    postLayout = PortrayInfo.NO_LAYOUT;
                }

                // Parentheses are added only if the term plus its carried post layout stays inside
                // limitRegion. Example: a term at offset 10 with length 5 and 2 characters of post
                // layout must be covered as offset 10, length 7; otherwise the term is skipped.
                if (limitRegion != null) {
                    assert Utils.expect(t != null);
                    assert Utils.expect(t instanceof Term);

                    if (t instanceof Term) {
                        IRegion subtermRegion = ((Term)t).getBracketedCST().getTermRegion();
                        int sz = 0;
                        for (int i = 0, len = postLayout.length; i < len; i++) {
                            LayoutWrapper lw = postLayout[i];
                            sz += lw.getString().length();
                        }
                        IRegion modifiedTermRegion = new Region(subtermRegion.getOffset(), subtermRegion.getLength() + sz);
                        if (! RegionUtils.covers(limitRegion, modifiedTermRegion)) {
                            assert Utils.noop();
                            continue;
                        }
                    }
                    assert Utils.noop();
                }
                if (postLayout.length > 0) {
                    pInfos.replacePostLayout(t, PortrayInfo.NO_LAYOUT);
                    pInfos.replacePostLayout(t, postLayout);
                    assert Utils.noop();
                }
                assert Utils.noop();
                pInfos.addBracketPair(t);
                assert Utils.noop();
            }
        }

        final boolean formatNonGoals = true;
        if (formatNonGoals) {

            boolean wantOperatorParent = false;
            Map<ITerm,ITerm> operatorParent = new HashMap<>();
            Operators operators = portraySyntax.getOperators();
            boolean spaceAroundAll = ! ObscureSetting.USE_LEGACY_OPERATOR_SPACING;
            boolean spaceForAllTerms = spaceAroundAll;

            if (spaceAroundAll) {
                wantOperatorParent = true;
            }
            wantOperatorParent = true;

            if (wantOperatorParent) {
                for (ITerm subTerm : Term.subTerms(originalTerm)) {
                    Operatorness opness = classifyOperatorness(subTerm, operators, pInfos);
                    switch (opness) {
                    case INFIX:
                        assert Utils.invariant(Term.isCompound(subTerm, 2));
                        operatorParent.put(subTerm.getArg(0), subTerm);
                        operatorParent.put(subTerm.getArg(1), subTerm);
                        break;
                    case PREFIX:
                        assert Utils.invariant(Term.isCompound(subTerm, 1));
                        operatorParent.put(subTerm.getArg(0), subTerm);
                        break;
                    case POSTFIX:
                        assert Utils.invariant(Term.isCompound(subTerm, 1));
                        operatorParent.put(subTerm.getArg(0), subTerm);
                        break;
                    default:
                        break;
                    }
                }
            }

            TermIterator<Term> subTerms = Term.subTerms(originalTerm);
            Iterable<Term> it;
            // Reversing the subterm order puts each argument before the terms enclosing it.
            // Whitespace set for an enclosing term is therefore applied after that of its
            // arguments.
            if (spaceAroundAll) {
                List<Term> reverseList = new ArrayList<>();
                for (Term term : subTerms) {
                    reverseList.add(term);
                }
                Collections.reverse(reverseList);
                it = reverseList;
            } else {
                it = subTerms;
            }

            final boolean fixIt = true;
            for (ITerm subTerm : it) {
                final boolean aggressiveFix = false;
                // A space count of -1 means leave that side as it is; 0 or more sets exactly that
                // many spaces.
                int preSpace = aggressiveFix ? 0 : -1;
                int postSpace = preSpace;
                // For an operand of an operator whose name needs spacing, one space goes on the
                // side facing the operator. That is after a left and before a right infix operand,
                // before a prefix operand, and after a postfix operand. Under a comma the left
                // operand gets no space and the right one a single space, giving "a, b".
                if (spaceAroundAll) {
                    ITerm parent = operatorParent.get(subTerm);
                    if (parent != null) {
                        if (operatorNameNeedsSpace(parent, pInfos, portraySyntax)) {
                            boolean infixLeft = false;
                            boolean infixRight = false;
                            Operatorness opness = classifyOperatorness(parent, operators, pInfos);
                            switch (opness) {
                            case NONE:
                                assert Utils.invariant(false);
                                break;
                            case INFIX:
                                if (parent.getArg(0) == subTerm) {
                                    infixRight = true;
                                } else {
                                    assert Utils.invariant(parent.getArg(1) == subTerm);
                                    infixLeft = true;
                                }
                                break;
                            case PREFIX:
                                assert Utils.invariant(parent.getArg(0) == subTerm);
                                infixLeft = true;
                                break;
                            case POSTFIX:
                                assert Utils.invariant(parent.getArg(0) == subTerm);
                                infixRight = true;
                                break;
                            default:
                                break;
                            }
                            if (infixLeft) {
                                preSpace = 1;
                            }
                            if (infixRight) {
                                postSpace = 1;
                            }
                        } else if (Term.isCompound(parent, Name.COMMA, 2)) {
                            boolean infixLeft = false;
                            boolean infixRight = false;
                            if (parent.getArg(0) == subTerm) {
                                infixRight = true;
                            } else {
                                assert Utils.invariant(parent.getArg(1) == subTerm);
                                infixLeft = true;
                            }
                            if (infixLeft) {
                                preSpace = 1;
                            }
                            if (infixRight) {
                                postSpace = 0;
                            }
                        }
                    }
                }

                if (spaceForAllTerms || ! parentMap.containsKey(subTerm)) {
                    PortrayedBracket preBracket = pInfos.getPreBracket(subTerm);
                    PortrayedBracket postBracket = pInfos.getPostBracket(subTerm);
                    // When brackets enclose the term, the term sits against them with no space
                    // inside. The requested spacing moves to the outermost bracket on each side,
                    // and between nested brackets the space is 0.
                    int innerPreSpace = preBracket == null ? preSpace : 0;
                    int innerPostSpace = postBracket == null ? postSpace : 0;

                    if (innerPreSpace >= 0) {
                        setWhitespaceBefore(subTerm, pInfos, innerPreSpace, fixIt);
                    }
                    if (innerPostSpace >= 0) {
                        setWhitespaceAfter(subTerm, pInfos, innerPostSpace, fixIt);
                    }

                    while (preBracket != null) {
                        PortrayedBracket nextBracket;
                        nextBracket = pInfos.getPreBracket(preBracket);
                        innerPreSpace = nextBracket == null ? preSpace : 0;
                        if (innerPreSpace >= 0) {
                            setWhitespaceBefore(preBracket, pInfos, innerPreSpace, fixIt);
                        }
                        innerPostSpace = 0;
                        setWhitespaceAfter(preBracket, pInfos, innerPostSpace, fixIt);
                        preBracket = nextBracket;
                    }
                    while (postBracket != null) {
                        PortrayedBracket nextBracket = pInfos.getPostBracket(postBracket);
                        innerPostSpace = nextBracket == null ? postSpace : 0;
                        innerPreSpace = 0;
                        setWhitespaceBefore(postBracket, pInfos, innerPreSpace, fixIt);
                        if (innerPostSpace >= 0) {
                            setWhitespaceAfter(postBracket, pInfos, innerPostSpace, fixIt);
                        }
                        postBracket = nextBracket;
                    }
                } else {
                    assert Utils.noop();
                }

                // Terms absent from parentMap are treated as data terms.
                if (! parentMap.containsKey(subTerm) && Term.isCompound(subTerm)) {
                    if (Term.isCompound(subTerm, Name.FULL_STOP, 2)) {
                        boolean trailingPeriodSpace = true;
                        boolean explicitListSpace = true;

                        if (pInfos.hasExplicitListBrackets(subTerm)) {
                            Parent parent = parentMap.get(subTerm);
                            if (parent == null) {
                                ITerm listTerm = subTerm;
                                // Explicit list elements get one space before every element but
                                // the first and none after, and the tail after "|" gets none at
                                // all. Example: "[a, b|T]".
                                for (int i = 0; Term.isCompound(listTerm, Name.FULL_STOP, 2); i++) {
                                    ITerm head = listTerm.getArg(0);
                                    int preCount = i == 0 ? 0 : 1;
                                    int postCount = 0;
                                    setWhitespaceAround(head, pInfos, preCount, 0, fixIt);
                                    if (pInfos.isExplicitListHT(listTerm)) {
                                        ITerm tail = listTerm.getArg(1);
                                        int prePeriodCount = 0;
                                        int postPeriodCount = 0;
                                        setWhitespaceAround(tail, pInfos, 0, 0, fixIt);
                                        break;
                                    } else {
                                        listTerm = listTerm.getArg(1);
                                    }
                                }
                            } else {
                                assert Utils.tellme();
                            }
                        }
                        assert Utils.noop();
                    } else if (classifyOperatorness(subTerm, operators, pInfos) == Operatorness.NONE) {
                        boolean removeEOLAfterOpenBrace = true;
                        boolean preserveInnerBraceEOL = true;
                        boolean preserveLeadingOpenBrace = !removeEOLAfterOpenBrace;
                        final boolean useNonLegacyStyle = true;

                        if (useNonLegacyStyle) {
                            addDataTermArgumentWhitespacePortrayInfos(subTerm, portraySyntax, pInfos, preserveLeadingOpenBrace, true);
                        }
                        else {
                            if (Name.EMPTY_LIST != subTerm.getName() && Name.EMPTY_CURLY != subTerm.getName() ||
                                subTerm.getName().getString() != null)
                            {
                                ITerm firstArg = subTerm.getArg(0);
                                Object key = firstArg;
                                for (PortrayedBracket preBracket = pInfos.getPreBracket(firstArg);
                                     preBracket != null;
                                     preBracket = pInfos.getPreBracket(preBracket))
                                {
                                    key = preBracket;
                                }
                                trimWhitespaceBefore(key, pInfos, true, preserveLeadingOpenBrace, fixIt);
                            } else {
                                assert Utils.noop();
                            }
                            if (useNonLegacyStyle) {
                                addDataTermArgumentWhitespacePortrayInfos(subTerm, portraySyntax, pInfos, preserveLeadingOpenBrace, true);
                            }
                        }
                        assert Utils.noop();
                    }
                }
            }
        }

        // Handles a top-level conjunction whose right argument is a DCG terminal list in head
        // context, as in a pushback head "p, [a] --> ...". Only the first such conjunction is
        // formatted.
        if (! dcgTerminalsListList.isEmpty()) {
            for (ITerm subTerm : Term.subTerms(originalTerm)) {
                Parent parent = parentMap.get(subTerm);
                if (parent == null) {
                    if (Term.isCallable(subTerm, Name.COMMA, 2)) {
                        if (dcgTerminalsListList.contains(subTerm.getArg(1))) {
                            Parent terminalsParent = parentMap.get(subTerm.getArg(1));
                            assert Utils.expect(terminalsParent != null);
                            if (terminalsParent != null &&
                                terminalsParent.hasContext(CONTEXT_DCG|CONTEXT_HEAD_EPHEMERAL))
                            {
                                WhiteSpace ws = WhiteSpace.spaces(1);

                                addTermArgumentWhitespacePortrayInfos(subTerm,
                                                                      portraySyntax,
                                                                      pInfos,
                                                                      WhiteSpace.empty(),
                                                                      WhiteSpace.spaces(1),
                                                                      ws);
                                assert Utils.noop();
                                break;
                            }
                        }
                    }
                }
            }
        }

        int startBracketSpace = nSpacesAfterProtectedTermLeftBracket();
        int endBracketSpace = nSpacesBeforeProtectedTermRightBracket();
        for (Map.Entry<ITerm, Parent> e : parentMap.entrySet()) {
            ITerm subTerm = e.getKey();
            Parent parent = e.getValue();
            boolean goalish = parent.hasContext(CONTEXT_GOAL_EPHEMERAL);

            PortrayedBracketPair executeInfo = pInfos.getOuterBracketPair(subTerm);
            if (executeInfo == null) {
            } else if (goalish) {
                // Replace the layout just inside the brackets.
                boolean guardGoalForceV1 = true;
                LayoutWrapper[] preLayout = getPreLayout(pInfos, subTerm);
                LayoutWrapper[] postLayout2 = getPostLayout(pInfos, subTerm);

                final int bracketWidth = 1;
                LayoutWrapper[] newPreLayout;
                LayoutWrapper[] newPostLayout;

                boolean guardGoalForceCompact = false;
                if (guardGoalForceV1) {
                    ITerm endPosition;
                    // Follows the last argument down to the rightmost leaf. If that leaf is a
                    // protecting cut and the bracketed goal is on one line, the brackets stay
                    // compact.
                    for (endPosition = subTerm;
                         Term.isCompound(endPosition);
                         endPosition = endPosition.getArg(endPosition.getArity()-1)) {
                        ;
                    }
                    if (protectings.contains(endPosition) &&
                        isSingleLine(subTerm, originalTerm, lineTracker))
                    {
                        guardGoalForceCompact = true;
                    }
                    assert Utils.noop();
                }

                if (! guardGoalForceCompact && extraLineBreaks && ! protectedTerms.contains(subTerm)) {
                    if (indenter.getUseNewlineAfterOpenBracket()) {
                        newPreLayout = new LayoutWrapper[]{new LayoutWrapper(portraySyntax.getLineDelimiter(), true)};
                    } else {
                        // The open bracket takes one column, so the content after it starts at
                        // indentAfterOpen. Example: indentAfterOpen 4 gives 3 spaces after "(",
                        // and the minimum is 1 space.
                        int nSpacesAfterOpenAtLineStart = Math.max(indentAfterOpen-1, 1);
                        newPreLayout = new LayoutWrapper[]{new LayoutWrapper(spaces(nSpacesAfterOpenAtLineStart, 1))};
                    }
                    newPostLayout = new LayoutWrapper[]{new LayoutWrapper(portraySyntax.getLineDelimiter(), true)};
                } else {
                    if (startBracketSpace > 0) {
                        newPreLayout = new LayoutWrapper[]{new LayoutWrapper(spaces(startBracketSpace, 1))};
                    } else {
                        newPreLayout = PortrayInfos.EMPTY_LAYOUT_WRAPPERS_ARRAY;
                    }
                    if (endBracketSpace > 0) {
                        newPostLayout = new LayoutWrapper[]{new LayoutWrapper(spaces(endBracketSpace, 1))};
                    } else {
                        newPostLayout = PortrayInfos.EMPTY_LAYOUT_WRAPPERS_ARRAY;
                    }
                }

                // Layout is replaced only when it holds nothing but whitespace, so comments inside
                // the brackets are kept.
                if (PortrayInfos.isEquivalent(preLayout, newPreLayout)) {
                    assert Utils.happens();
                } else if (isOnlyWhiteSpace(preLayout)) {
                    pInfos.replacePreLayout(subTerm, newPreLayout);
                } else {
                    assert Utils.todo("FIXME: We should probably not give up just because there is some comment");
                }
                if (PortrayInfos.isEquivalent(postLayout2, newPostLayout)) {
                    assert Utils.happens();
                } else if (isOnlyWhiteSpace(postLayout2)) {
                    pInfos.replacePostLayout(subTerm, newPostLayout);
                } else {
                    assert Utils.todo("FIXME: Heed aggressiveReplace");
                }
            } else {
                assert Utils.happens();
            }
        }

        assert Utils.noop();

        // The comma between do-iterators gets a line break only when extra line breaks apply and
        // the conjunction is not protected.
        for (ITerm iteratorConjunct : doIteratorsList) {
            WhiteSpace eol;
            if (extraLineBreaks && ! protectedTerms.contains(iteratorConjunct)) {
                eol = WhiteSpace.eol();
            } else {
                eol = WhiteSpace.def();
            }
            WhiteSpace ws = WhiteSpace.spaces(1);
            addTermArgumentWhitespacePortrayInfos(iteratorConjunct, portraySyntax, pInfos,
                                                  WhiteSpace.empty(), eol, ws);
        }

        // The neck keeps its line when no extra line breaks apply or when a protecting cut shares
        // its line.
        boolean neckIsProtected;
        if (! extraLineBreaks) {
            neckIsProtected = true;
        } else {
            neckIsProtected = protectedNeck != null;
        }

        assert Utils.noop();

        for (Map.Entry<ITerm, Parent> e : parentMap.entrySet()) {
            ITerm subTerm = e.getKey();
            Parent parent = e.getValue();
            if (! (subTerm instanceof ITextLocated)) {
                assert Utils.noop();
                continue;
            }
            WhiteSpace eol;
            if (extraLineBreaks && ! protectedTerms.contains(subTerm)) {
                eol = WhiteSpace.eol();
            } else {
                eol = WhiteSpace.def();
            }
            boolean protectedFunctor;
            if (! extraLineBreaks) {
                protectedFunctor = true;
            } else {
                // For a binary goal whose first argument is protected, no line break goes after
                // the operator. Without extra line breaks every functor counts as protected.
                protectedFunctor = Term.isCompound(subTerm, 2) && protectedTerms.contains(subTerm.getArg(0));
            }

            if (parent.hasContext(CONTEXT_GOAL_EPHEMERAL)) {
                boolean isDCG = parent.hasContext(CONTEXT_DCG|CONTEXT_DCG_SPECIAL);
                int arity = isDCG
                    ? subTerm.getArity()
                    : subTerm.getArity() + parent.getSuppressedArgs();
                boolean compactGuardBraces = true;

                if (Term.isCallable(subTerm, Name.COMMA) && arity == 2) {
                    WhiteSpace ws = WhiteSpace.spaces(1);
                    addTermArgumentWhitespacePortrayInfos(subTerm, portraySyntax, pInfos,
                                                          WhiteSpace.empty(),
                                                          protectedFunctor ? WhiteSpace.def() : eol,
                                                          ws);
                } else if (Term.isCallable(subTerm, Name.SEMICOLON) && arity == 2) {
                    if (extraLineBreaks && ! protectedTerms.contains(subTerm)) {
                        String explicitName = pInfos.getNameString(subTerm);
                        // After a disjunction operator on a broken line, the spacing is
                        // indentAfterOpen minus the operator's width, at least 1, so the next goal
                        // lines up with goals after an open bracket. Example: indentAfterOpen 4
                        // with ";" gives 3 spaces; an explicit name string uses its own length.
                        int textWidth = explicitName != null ? explicitName.length() : 1;
                        WhiteSpace ws = WhiteSpace.spaces(1);
                        addTermArgumentWhitespacePortrayInfos(subTerm, portraySyntax, pInfos,
                                                              eol,
                                                              WhiteSpace.spaces(Math.max(indentAfterOpen - textWidth, 1)),
                                                              ws);
                    } else if (startBracketSpace > 0) {
                        WhiteSpace ws = WhiteSpace.spaces(1);
                        addTermArgumentWhitespacePortrayInfos(subTerm, portraySyntax, pInfos,
                                                              WhiteSpace.spaces(startBracketSpace),
                                                              WhiteSpace.spaces(startBracketSpace),
                                                              ws);
                    } else {
                        WhiteSpace ws = WhiteSpace.spaces(1);
                        addTermArgumentWhitespacePortrayInfos(subTerm, portraySyntax, pInfos,
                                                              WhiteSpace.empty(), WhiteSpace.empty(), ws);
                    }
                } else if (Term.isCallable(subTerm, Name.MINUS_GT) && arity == 2) {
                    if (indenter.getUseNewlineBeforeArrow()) {
                        WhiteSpace ws = WhiteSpace.spaces(1);
                        addTermArgumentWhitespacePortrayInfos(subTerm, portraySyntax, pInfos, eol, eol, ws);
                    } else {
                        WhiteSpace ws = WhiteSpace.spaces(1);
                        addTermArgumentWhitespacePortrayInfos(subTerm, portraySyntax, pInfos,
                                                              WhiteSpace.spaces(1), eol, ws);
                    }
                } else if (Term.isCallable(subTerm, Name.DO) && arity == 2) {
                    WhiteSpace ws = WhiteSpace.spaces(1);
                    addTermArgumentWhitespacePortrayInfos(subTerm, portraySyntax, pInfos, eol, eol, ws);
                } else if (parent.hasContext(CONTEXT_DCG|CONTEXT_DCG_TERMINALS)) {
                    assert Utils.expect(! parent.hasContext(CONTEXT_HEAD_EPHEMERAL));
                    addGoalTermArgumentWhitespacePortrayInfos(subTerm, portraySyntax, pInfos);
                } else if (parent.hasContext(CONTEXT_DCG) &&
                           Term.isCallable(subTerm, Name.EMPTY_CURLY, 1) &&
                           pInfos.getNameString(subTerm) == null &&
                           arity == 1)
                {
                    ITerm arg = subTerm.getArg(0);
                    boolean forceCompact = false;
                    // Uses the same rightmost-leaf test as for bracketed goals. Braces whose last
                    // goal is a protecting cut, around a term on one line, stay compact.
                    if (compactGuardBraces) {
                        ITerm endPosition;
                        for (endPosition = arg;
                             Term.isCompound(endPosition);
                             endPosition = endPosition.getArg(endPosition.getArity()-1)) {
                            ;
                        }
                        if (protectings.contains(endPosition) &&
                            isSingleLine(subTerm, originalTerm, lineTracker))
                        {
                            forceCompact = true;
                        }
                        assert Utils.noop();
                    }

                    boolean relyOnDefaultCompact = false;
                    boolean singleLine;
                    if (forceCompact) {
                        singleLine = true;
                    } else if (extraLineBreaks && ! protectedTerms.contains(subTerm) || relyOnDefaultCompact) {
                        // With extra line breaks, braces holding a conjunction, a disjunction or a
                        // bracketed argument are split onto separate lines. Other contents keep
                        // the single-line or multi-line shape they had in the source.
                        if (Term.isCompound(arg, Name.COMMA, 2) &&
                            ! relyOnDefaultCompact)
                        {
                            singleLine = false;
                        }
                        else if (Term.isCompound(arg, Name.SEMICOLON, 2) &&
                                 avoidBracketsInBraces &&
                                 ! relyOnDefaultCompact)
                        {
                            singleLine = false;
                        } else if (pInfos.getPostBracket(arg) != null &&
                                   ! relyOnDefaultCompact)
                        {
                            singleLine = false;
                            assert Utils.tellme();
                        }
                        else {
                            singleLine = isSingleLine(arg, originalTerm, lineTracker);
                        }
                    } else {
                        singleLine = true;
                    }

                    LayoutWrapper[] preLayout = getPreLayout(pInfos, arg);
                    LayoutWrapper[] postLayout = getPostLayout(pInfos, arg);
                    LayoutWrapper[] newPreLayout;
                    if (singleLine) {
                        newPreLayout = new LayoutWrapper[]{new LayoutWrapper(spaces(1, 1))};
                    } else if (indenter.getUseNewlineAfterOpenBracket()) {
                        newPreLayout = new LayoutWrapper[]{new LayoutWrapper(portraySyntax.getLineDelimiter(), true)};
                    } else {
                        int nSpacesAfterOpenAtLineStart = Math.max(indentAfterOpen-1, 1);
                        newPreLayout = new LayoutWrapper[]{new LayoutWrapper(spaces(nSpacesAfterOpenAtLineStart, 1))};
                    }

                    if (PortrayInfos.isEquivalent(preLayout, newPreLayout)) {
                        assert Utils.happens();
                    } else if (isOnlyWhiteSpace(preLayout)) {
                        pInfos.replacePreLayout(arg, newPreLayout);
                    } else {
                        assert Utils.todo("FIXME: We should probably not give up just because there is some comment.");
                    }

                    LayoutWrapper[] newPostLayout;
                    if (singleLine) {
                        newPostLayout = new LayoutWrapper[]{new LayoutWrapper(spaces(1, 1))};
                    } else {
                        newPostLayout = new LayoutWrapper[]{new LayoutWrapper(portraySyntax.getLineDelimiter(), true)};
                    }

                    if (PortrayInfos.isEquivalent(postLayout, newPostLayout)) {
                        assert Utils.happens();
                    } else if (isOnlyWhiteSpace(postLayout)) {
                        pInfos.replacePostLayout(arg, newPostLayout);
                    } else {
                        assert Utils.todo("FIXME: Heed aggressiveReplace");
                    }
                } else if (Term.isCallable(subTerm, Name.COLON, 2)) {
                    WhiteSpace ws = WhiteSpace.spaces(1);
                    addTermArgumentWhitespacePortrayInfos(subTerm, portraySyntax, pInfos,
                                                          WhiteSpace.empty(), WhiteSpace.empty(), ws);
                } else if (Term.isCallable(subTerm, Name.SLASH, 2)) {
                    WhiteSpace ws = WhiteSpace.empty();
                    addTermArgumentWhitespacePortrayInfos(subTerm, portraySyntax, pInfos,
                                                          WhiteSpace.empty(), WhiteSpace.empty(), ws);
                } else {
                    addGoalTermArgumentWhitespacePortrayInfos(subTerm, portraySyntax, pInfos);
                }
            } else if (parent.hasContext(CONTEXT_HEAD_EPHEMERAL)) {
                boolean headTerminals = parent.hasContext(CONTEXT_DCG|CONTEXT_DCG_TERMINALS);
                if (headTerminals) {
                    addGoalTermArgumentWhitespacePortrayInfos(subTerm, portraySyntax, pInfos);
                } else {
                    assert Utils.expect(! parent.hasContext(CONTEXT_PI));
                    addGoalTermArgumentWhitespacePortrayInfos(subTerm, portraySyntax, pInfos);
                }
            } else if (parent.hasContext(CONTEXT_TEXT_CLAUSE)) {
                assert Utils.noop();
                WhiteSpace ws = WhiteSpace.spaces(1);
                addTermArgumentWhitespacePortrayInfos(subTerm, portraySyntax, pInfos,
                                                      WhiteSpace.def(),
                                                      neckIsProtected ? WhiteSpace.def() : eol,
                                                      ws);
            } else if (parent.hasContext(CONTEXT_TEXT_DCG)) {
                WhiteSpace ws = WhiteSpace.spaces(1);
                addTermArgumentWhitespacePortrayInfos(subTerm, portraySyntax, pInfos,
                                                      WhiteSpace.def(),
                                                      neckIsProtected ? WhiteSpace.def() : eol,
                                                      ws);
            } else if (parent.hasContext(CONTEXT_TEXT_CONDITIONAL)) {
                addGoalTermArgumentWhitespacePortrayInfos(subTerm, portraySyntax, pInfos);
            } else if (parent.hasContext(CONTEXT_TEXT_DIRECTIVE)) {
                addGoalTermArgumentWhitespacePortrayInfos(subTerm, portraySyntax, pInfos);
            } else if (parent.hasContext(CONTEXT_DO_ITERATOR)) {
                addGoalTermArgumentWhitespacePortrayInfos(subTerm, portraySyntax, pInfos);
            } else if (parent.hasContext(CONTEXT_MODULE)) {
                assert Utils.happens();
            } else if (parent.hasContext(CONTEXT_TEXT|CONTEXT_TEXT_COLON)) {
                assert Utils.expect(Term.isCompound(subTerm, Name.COLON, 2));
                if (Term.isCompound(subTerm, Name.COLON, 2)) {
                    WhiteSpace ws = WhiteSpace.empty();
                    addTermArgumentWhitespacePortrayInfos(subTerm, portraySyntax, pInfos,
                                                          WhiteSpace.empty(), WhiteSpace.empty(), ws);
                }
            } else {
                assert Utils.expect(! parent.hasContext(CONTEXT_DCG|CONTEXT_DCG_TERMINALS));
                if (parent.hasContext(CONTEXT_TEMPLATE|CONTEXT_HEAD)) {
                    addGoalTermArgumentWhitespacePortrayInfos(subTerm, portraySyntax, pInfos);
                } else {
                    assert Utils.tellme();
                }
            }
            assert Utils.noop();
        }

        {
            boolean addSpaceBeforePostfixOperator = true;
            if (addSpaceBeforePostfixOperator) {
                Operators opProvider = portraySyntax.getOperators();
                for (ITerm subTerm : Term.subTerms(originalTerm)) {
                    Operatorness opness = classifyOperatorness(subTerm, opProvider, pInfos);
                    if (opness == Operatorness.POSTFIX) {
                        // Puts one space between the operand and a postfix operator.
                        replaceOperatorPreLayout(subTerm.getArg(0),
                                                 WhiteSpace.spaces(1),
                                                 pInfos,
                                                 portraySyntax);
                    }
                }
            }
        }

        // No whitespace is left between the root term and the full stop.
        setWhitespaceAfter(originalTerm, pInfos, 0, true);

        PortrayInfo dotInfo = pInfos.getFullStopInfo();
        Object keyObj;
        PortrayedBracketPair pairInfo = pInfos.getOuterBracketPair(originalTerm);

        keyObj = pairInfo != null ? pairInfo.getPostBracket() : originalTerm;
        PortrayInfo pi = pInfos.getPortrayInfo(keyObj);
        LayoutWrapper[] postLayout = pi != null ? pi.getPostLayout() : LayoutWrapper.EMPTY_ARRAY;
        LayoutWrapper[] dotPreLayout = dotInfo != null ? dotInfo.getPreLayout() : LayoutWrapper.EMPTY_ARRAY;
        LayoutWrapper[] dotPostLayout = dotInfo != null ? dotInfo.getPostLayout() : LayoutWrapper.EMPTY_ARRAY;

        // When the layout after the term equals the layout before the full stop, that layout is
        // moved to after the full stop, subject to the checks below.
        if (dotPreLayout.length > 0 &&
            Arrays.equals(postLayout, dotPreLayout))
        {
            boolean trim = true;
            if (trim) {
                // The move is skipped when the last comment before the full stop is preceded by
                // whitespace containing a line end.
                for (int i = dotPreLayout.length-1; i >= 0; i--) {
                    LayoutWrapper lw = dotPreLayout[i];
                    if (lw.isComment()) {
                        for (int j = i-1; j >= 0; j--) {
                            LayoutWrapper lw1 = dotPreLayout[j];
                            if (lw1.isWhiteSpace() && lw1.hasLineEnd()) {
                                trim = false;
                                break;
                            }
                        }
                        break;
                    }
                }
            }
            if (trim) {
                // replacePostLayout overwrites the layout after the full stop, so a comment there
                // would be lost; any comment there blocks the move.
                for (int i = dotPostLayout.length-1; i >= 0; i--) {
                    LayoutWrapper lw = dotPostLayout[i];
                    if (lw.isComment()) {
                        trim = false;
                        break;
                    }
                }
            }
            // Both the end of the term and its end token must lie inside limitRegion; otherwise
            // the move is skipped.
            if (trim && limitRegion != null) {
                CSTNodeTerm bracketedCST = originalTerm.getBracketedCST();
                CSTNodeTokenEnd endNode = bracketedCST.getEndNode();
                assert Utils.expect(endNode != null);
                if (endNode != null &&
                    RegionUtils.covers(limitRegion,
                                       RegionUtils.exclusiveEnd(bracketedCST.getTermRegion())) &&
                    RegionUtils.covers(limitRegion,
                                       RegionUtils.inclusiveEnd(endNode.getRegion())))
                {
                    assert Utils.noop();
                } else {
                    trim = false;
                }
            }
            if (trim) {
                // The layout before the full stop is emptied first, then the same wrappers become
                // the layout after it.
                pInfos.replaceLayout(dotPreLayout, LayoutWrapper.EMPTY_ARRAY);
                pInfos.replacePostLayout(PortrayInfos.FULL_STOP_KEY, dotPreLayout);
            }
        }

        return portrayElementStepFinalize(ls, originalTerm, originalTermTokens, pInfos, portraySyntax);
    }
}
