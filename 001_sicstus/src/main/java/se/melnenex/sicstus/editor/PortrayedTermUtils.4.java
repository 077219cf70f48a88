package se.melnenex.sicstus.editor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;
import org.eclipse.core.runtime.IProgressMonitor;
import se.melnenex.sicstus.core.ITerm;
import se.melnenex.sicstus.core.model.PrologLoadUnitModel;
import se.melnenex.sicstus.scanner.LayoutWrapper;
import se.melnenex.sicstus.scanner.Name;
import se.melnenex.sicstus.scanner.PortrayInfo;
import se.melnenex.sicstus.scanner.PrePostOrderPrologTextTermVisitor;
import se.melnenex.sicstus.scanner.Term;
import se.melnenex.sicstus.utils.Utils;

public class PortrayedTermUtils {

    private static final LayoutWrapper[] EMPTY_LAYOUT_WRAPPER_ARRAY;

    public static Map<ITerm, PrePostOrderPrologTextTermVisitor.Parent> parentMap(ITerm clauseTerm,
            PrologLoadUnitModel model, IProgressMonitor monitor)
    {
        // Delegates with both boolean options false, the second being the arithmetic flag.
        return parentMap(clauseTerm, false, /*arithmetic?*/false, model, monitor);
    }



    public static void addTermArgumentWhitespacePortrayInfos(ITerm term,
           PortraySyntax syntax,
           PortrayInfos portrayInfos, 
           WhiteSpace operatorPreLayout,
           WhiteSpace operatorPostLayout,
           WhiteSpace ctPostCommaLayout,
           boolean preserveLeadingCTOpenEOL,
           boolean preserveInnerCTEOL)
    {
        boolean aggressiveReplace = true;
        // Operator terms only get the layout next to the operator replaced. Other classifications
        // are left unchanged.
        switch (classifyOperatorness(term, syntax.getOperators(), portrayInfos)) {
        case NOT_OPERATOR:
            if (Term.isAtom(term, Name.EMPTY_CURLY)) {
                String newNameString = trimBracketedName(portrayInfos.getNameString(term), '{', '}');
                if (newNameString != null) {
                    portrayInfos.setNameString(term, newNameString);
                }
            } else if (Term.isAtom(term, Name.EMPTY_LIST)) {
                String newNameString = trimBracketedName(portrayInfos.getNameString(term), '[', ']');
                if (newNameString != null) {
                    portrayInfos.setNameString(term, newNameString);
                }
            } else if (portrayInfos.hasExplicitListBrackets(term)) {
                ITerm tail = term;
                // Walks the '.'/2 cells. The first element gets no leading space, later ones get
                // one, and none get trailing space. The final tail is not touched.
                for (int i = 0; Term.isCompound(tail, Name.FULL_STOP, 2); i++) {
                    ITerm element = tail.getArg(0);
                    // A bracketed element keeps its layout on the bracket pair, not on the term,
                    // so the keys must point there.
                    PortrayedBracketPair brackets = portrayInfos.getOuterBracketPair(element);
                    Object preKey;
                    Object postKey;
                    if (brackets != null) {
                        preKey = brackets.getPreBracket();
                        postKey = brackets.getPostBracket();
                    } else {
                        preKey = element;
                        postKey = element;
                    }
                    setWhitespaceBefore(preKey,
                            portrayInfos,
                            i==0 ? 0 : 1,
                            aggressiveReplace);
                setWhitespaceAfter(postKey,
                           portrayInfos,
                           0,
                           aggressiveReplace); 
                    tail = tail.getArg(1);
                }
            } else {

                // plain compound term: normalize the layout around each argument
                Utils.noop();
                for (int i=0; i<term.getArity(); i++) {
                    ITerm arg = term.getArg(i);
                    PortrayedBracketPair brackets = portrayInfos.getOuterBracketPair(arg);
                    Object preKey;
                    Object postKey;
                    if (brackets != null) {
                        preKey = brackets.getPreBracket();
                        postKey = brackets.getPostBracket();
                    } else {
                        preKey = arg;
                        postKey = arg;
                    }
                    // Only the space count of ctPostCommaLayout is used, so a line end in it would
                    // be lost.
                    assert Utils.invariant(ctPostCommaLayout.isSpace() || ctPostCommaLayout.isEmpty());
                    // The first argument follows the opening parenthesis directly and uses the
                    // leading EOL option. Later arguments follow a comma and use the post-comma
                    // space count.
                    setWhitespaceBefore(preKey,
                                        portrayInfos,
                                        i==0 ? 0 : ctPostCommaLayout.getSpaceCount(),
                                        aggressiveReplace,
                                        i==0 ? preserveLeadingCTOpenEOL : preserveInnerCTEOL,
                                        preserveInnerCTEOL);
                    setWhitespaceAfter(postKey,
                                       portrayInfos,
                                       0,
                                       aggressiveReplace);
                }
                
            }
            break;
        case INFIX_OPERATOR:
            // The space before an infix operator is the post layout of the left argument, and the
            // space after it is the pre layout of the right argument.
            replaceOperatorPreLayout(term.getArg(0), operatorPreLayout, portrayInfos, syntax);
            replaceOperatorPostLayout(term.getArg(1), operatorPostLayout, portrayInfos, syntax);
            break;
        case PREFIX_OPERATOR:
            replaceOperatorPostLayout(term.getArg(0), operatorPostLayout, portrayInfos, syntax);
            break;
        case POSTFIX_OPERATOR:
            replaceOperatorPreLayout(term.getArg(0), operatorPreLayout, portrayInfos, syntax);
            break;
        default:
            break;
        }
    }
    /** This method is used to remove superfluous whitespace within braces or brackets of built-in syntax.
     * 
     * Examples:
     * 
     *      [ ] -> []
     *      [     ] -> []
     *      [     \n] -> []
     *      { } -> {}
     *      {     } -> {}
     *      {     \n} -> {}
     *      
     * @return null iff no change needed to be done
     */
    private static String trimBracketedName(String explicitName, char openingBracket, char closingBracket) {
        if (explicitName != null)  {
            int length = explicitName.length();
            // The name normally starts and ends with the given brackets. The empty list may also
            // be written as "\"\"", which has length 2 and so is never changed.
            assert Utils.expect(explicitName.indexOf(openingBracket) == 0
                  && explicitName.lastIndexOf(closingBracket) == length - 1
                 || "\"\"".equals(explicitName) && openingBracket == '[' && closingBracket == ']');
            if (length > 2) { // length is at least 2:    from which length of >2 is needed for any superfluous whitespace
                int i = 1;
                while (i < length - 1) {
                    int codePoint = explicitName.codePointAt(i);
                    // Advances by whole code points, so a surrogate pair is read as one character.
                    i+=Character.charCount(codePoint);
                    if (codePoint != (int) ' ' && codePoint != (int) '\t') {
                        break;
                    }
                    assert Utils.noop();
                }
                if (i == length - 1) {
                    // Only the two bracket characters are kept, e.g. "{   }" (length 5) becomes
                    // "{}".
                    return String.valueOf(new char[]{explicitName.charAt(0), explicitName.charAt(explicitName.length()-1)});
                } else {
                    // do not change anything, there is a non-whitespace character
                    return null;
                }
            } else {
                return null; //nothing changed
            }
        } else {
            return null; //nothing changed
        }
    }


    /**
     * Sets the layout between a prefix or infix operator and the argument after it. That layout is
     * stored as the pre layout of the argument, or of its opening bracket if it has one.
     */
    protected static void replaceOperatorPostLayout(
            ITerm postOperatorArg,
            WhiteSpace operatorPostLayout,
            PortrayInfos portrayInfos, 
            PortraySyntax syntax)
    {
        // KEEP leaves the existing layout alone.
        if (operatorPostLayout.isKeep()) {
            assert Utils.tellme();
        } else {
            PortrayedBracketPair brackets = portrayInfos.getOuterBracketPair(postOperatorArg);
            Object key;
            if (brackets != null) {
                key = brackets.getPreBracket();
            } else {
                key = postOperatorArg;
            }
            // Trailing indentation after a line end is dropped first. The equivalence check and
            // the prefix tests below then see the trimmed layout, which is why it is read again.
            portrayInfos.replacePreLayout(key, 
                                          trimSpaceAfterEOL(getPreLayout(portrayInfos, key)));
            LayoutWrapper[] oldLayout = getPreLayout(portrayInfos, key);
            
            boolean wrapperIsPlainSpace = false;
            LayoutWrapper[] wrapper;
            switch (operatorPostLayout.getKind()) {
            case SERIALIZED:
                wrapper = new LayoutWrapper[]{new LayoutWrapper(operatorPostLayout.getString(syntax))};
                // Only these kinds count as plain space for the bracketed-comment case below.
                wrapperIsPlainSpace = true;
                break;
            case EMPTY:
                wrapper = EMPTY_LAYOUT_WRAPPER_ARRAY;
                break;
            case EOL:
                wrapper = new LayoutWrapper[]{new LayoutWrapper(operatorPostLayout.getString(syntax), /*hasEOL*/true)};
                break;
            case SPACE:
                wrapper = new LayoutWrapper[]{new LayoutWrapper(" ")};
                wrapperIsPlainSpace = true;
                break;
            case KEEP:
                wrapper = oldLayout;
                break;
            default:
                assert Utils.invariant(false);
                wrapper = oldLayout;
                break;
            }
            // An equivalent layout is not rewritten. An empty old layout simply takes the wrapper.
            if (PortrayInfos.isEquivalent(oldLayout, wrapper)) {
                assert Utils.happens();
                } else if (oldLayout.length == 0) {
                assert Utils.invariant(wrapper.length > 0);
                portrayInfos.replacePreLayout(key, wrapper);
            } else {
                assert Utils.invariant(oldLayout.length >= 1);
                LayoutWrapper prefix = oldLayout[0];
                boolean prefixIsPlainSpace = prefix.isWhiteSpace() && !prefix.hasLineEnd();
                boolean oldLayoutHasEOL = false;
                for (LayoutWrapper e : oldLayout) {
                    if (e.isWhiteSpace() && e.hasLineEnd()) {
                        oldLayoutHasEOL = true;
                        break;
                    }
                }
                assert Utils.happens(prefixIsPlainSpace && !oldLayoutHasEOL);
                if (prefixIsPlainSpace && !oldLayoutHasEOL) {
                    // replace the leading space, keep the rest of the old layout
                    LayoutWrapper[] newWrapper = new LayoutWrapper[
                              wrapper.length
                            + (oldLayout.length-1)];
                    System.arraycopy(wrapper, 0, newWrapper, 0, wrapper.length);
                    System.arraycopy(oldLayout, 1, newWrapper, wrapper.length, (oldLayout.length-1));
                    portrayInfos.replacePreLayout(key, newWrapper);
                } else if (wrapperIsPlainSpace && prefix.isBracketedComment()) {
                    LayoutWrapper[] newWrapper = new LayoutWrapper[
                              wrapper.length
                            + oldLayout.length];
                    System.arraycopy(wrapper, 0, newWrapper, 0, wrapper.length);
                    System.arraycopy(oldLayout, 0, newWrapper, wrapper.length, oldLayout.length);
                    portrayInfos.replacePreLayout(key, newWrapper );
                }
            }
            assert Utils.noop();

        } 
    }

    /**
     * Sets the layout between an argument and the infix or postfix operator after it. That layout
     * is stored as the post layout of the argument, or of its closing bracket if it has one.
     */
    protected static void replaceOperatorPreLayout(
            ITerm preOperatorArg,
            WhiteSpace operatorPreLayout,
            PortrayInfos portrayInfos, 
            PortraySyntax syntax)
    {
        if (operatorPreLayout.isKeep()) {
            assert Utils.tellme();
        } else {
            PortrayedBracketPair brackets = portrayInfos.getOuterBracketPair(preOperatorArg);
            Object key;
            if (brackets != null) {
                key = brackets.getPostBracket();
            } else {
                key = preOperatorArg;
            }
            portrayInfos.replacePostLayout(key, trimSpaceAfterEOL(getPostLayout(portrayInfos, key)));
            LayoutWrapper[] oldLayout = getPostLayout(portrayInfos, key);
            LayoutWrapper[] wrapper;
            switch (operatorPreLayout.getKind()) {
            case SERIALIZED:
                wrapper = new LayoutWrapper[]{new LayoutWrapper(operatorPreLayout.getString(syntax), operatorPreLayout.isEOL())};
                break;
            case EMPTY:
                wrapper = EMPTY_LAYOUT_WRAPPER_ARRAY;
                break;
            case EOL:
                wrapper = new LayoutWrapper[]{new LayoutWrapper(operatorPreLayout.getString(syntax), operatorPreLayout.isEOL())};
                break;
            case SPACE:
                wrapper = new LayoutWrapper[]{new LayoutWrapper(" ")};
                break;
            // Unknown kinds fall through to KEEP after the assertion, so their old layout is
            // retained.
            default:
                assert Utils.invariant(false);
                // fall through
            case KEEP:
                assert Utils.noop();
                wrapper = oldLayout;
                break;
            }
            if (PortrayInfos.isEquivalent(oldLayout, wrapper)) {
                assert Utils.happens();
                } else if (oldLayout.length == 0) {
                assert Utils.invariant(wrapper.length > 0);
                portrayInfos.replacePostLayout(key, wrapper);
            } else {
                assert Utils.invariant(oldLayout.length >= 1);
                LayoutWrapper suffix = oldLayout[oldLayout.length-1];
                if (suffix.isWhiteSpace() && !suffix.hasLineEnd()) { //Nice, we can keep the inner comment
                    LayoutWrapper[] newWrapper = new LayoutWrapper[
                                  wrapper.length
                                + (oldLayout.length-1)];
                    System.arraycopy(oldLayout, 0, newWrapper, 0, (oldLayout.length-1));
                    System.arraycopy(wrapper, 0, newWrapper, (oldLayout.length-1), wrapper.length);
                    portrayInfos.replacePostLayout(key, newWrapper);
                } else {
                    assert Utils.happens();
                }
            }
            assert Utils.noop();
        } 
    }

    /**
     * Removes a final plain-space element only when it comes right after a line end, e.g. ["\n", "
     * "] becomes ["\n"]. Otherwise the same array is returned.
     */
    protected static LayoutWrapper[] trimSpaceAfterEOL(LayoutWrapper[] layout) {
        LayoutWrapper[] tmp;
        if (layout.length >= 2) {
            LayoutWrapper l2 = layout[layout.length-2];
            LayoutWrapper l1 = layout[layout.length-1];
            if (l2.isWhiteSpace() && l2.hasLineEnd() && l1.isWhiteSpace() && !l1.hasLineEnd()) {
                tmp = Arrays.copyOfRange(layout, 0, layout.length-1);
            } else {
                tmp = layout;
            }
        } else {
            tmp = layout;
        }
        return tmp;
    }


    protected static void setWhitespaceBefore(Object key,
            PortrayInfos portrayInfos,
            int nSpaces, boolean aggressiveReplace)
    {
        boolean preserveLeadingEOL = true;
        boolean preserveInnerEOL = true;
        setWhitespaceBefore(key, portrayInfos, nSpaces, aggressiveReplace, preserveLeadingEOL, preserveInnerEOL);
    }

    /**
     * The layout is replaced only when it holds no comments or preserved line ends. Otherwise it
     * is left untouched, so the space count is not applied.
     */
    protected static void setWhitespaceBefore(Object key,
            PortrayInfos portrayInfos,
            int nSpaces, boolean aggressiveReplace,
            boolean preserveLeadingEOL, boolean preserveInnerEOL)
    {
        LayoutWrapper[] preLayout = getPreLayout(portrayInfos, key);
        //preserve comments and line ends
        LayoutWrapper[] precious = trimPrecious(preLayout, preserveLeadingEOL, preserveInnerEOL);
        if (precious.length == 0) {
            LayoutWrapper[] newLayout =
                    nSpaces > 0 ? new LayoutWrapper[]{new LayoutWrapper(spaces(nSpaces, 1))}
                                : PortrayInfos.EMPTY_LAYOUT_WRAPPERS_ARRAY;
            portrayInfos.replacePreLayout(key, newLayout);
        } else {
            assert Utils.todo("FIXME: Add space before/around/after precious?");
        }
    }

    /**
     * Keeps only the precious parts of the pre layout and drops all plain spaces.
     */
    protected static void trimWhitespaceBefore(Object key,
            PortrayInfos portrayInfos,
            boolean aggressiveReplace, boolean preserveLeadingEOL, boolean preserveInnerEOL)
    {
       LayoutWrapper[] preLayout = getPreLayout(portrayInfos, key);
       LayoutWrapper[] precious = trimPrecious(preLayout, preserveLeadingEOL, preserveInnerEOL);
       portrayInfos.replacePreLayout(key, precious);
    }

    /**
     * All line ends count as precious here, so any comment or line end leaves the post layout
     * unchanged.
     */
    protected static void setWhitespaceAfter(Object key,
                                              PortrayInfos portrayInfos,
                                              int nSpaces, boolean aggressiveReplace) {
        LayoutWrapper[] layout = getPostLayout(portrayInfos, key);
        LayoutWrapper[] precious = trimPrecious(layout);
        LayoutWrapper[] newLayout =
                nSpaces > 0 ? new LayoutWrapper[]{new LayoutWrapper( spaces(nSpaces, 1))}
                            : PortrayInfos.EMPTY_LAYOUT_WRAPPERS_ARRAY;
        if (precious.length == 0) {
            portrayInfos.replacePostLayout(key, newLayout);
        } else { assert Utils.todo("FIXME: Add space before/around/after precious?");}
    }

    protected static LayoutWrapper[] trimPrecious(LayoutWrapper[] layout) {
        return trimPrecious(layout, true, true);
    }

    /** Returns the layout elements that appear to be "precious" in that
     * they contain some human-written information (comments and preserved line ends). */
    private static LayoutWrapper[] trimPrecious(LayoutWrapper[] layout, boolean preserveLeadingEOL, boolean preserveInnerEOL) {
        ArrayList<LayoutWrapper> precious = null;
        wss: for (int i = 0; i < layout.length; i++) {
            LayoutWrapper w = layout[i];
            if (w.isComment()) {
                if (precious == null) {
                    precious = new ArrayList<>();
                }
                precious.add(w);
                // A % comment runs to the end of its line, so the line end that follows it is kept
                // with it whatever the preserve flags say; dropping it would pull the next token
                // into the comment.
                if (w.isSingleLineComment() && i < layout.length - 1) { //% comment
                    LayoutWrapper w1 = layout[i+1];
                    if (isLineEnd(w1)) {
                        assert Utils.invariant(w1.getString().length() > 0 && (w1.getString().length() == 1 && w1.getString().charAt(0) == '\n'
                                                || w1.getString().length() == 2 && w1.getString().charAt(0) == '\r' && w1.getString().charAt(1) == '\n'));
                        precious.add(w1);
                        i++;
                        continue wss;
                    } else {
                        // Even when the element after a % comment is not a line end, it is still
                        // kept and skipped.
                        assert Utils.unexpected();
                        precious.add(w1);
                        i++;
                        continue wss;
                    }
                    
                }
            } else {
                assert Utils.invariant(w.isWhiteSpace());
                // A line end is kept as the first precious element only when preserveLeadingEOL is
                // set, and later only when preserveInnerEOL is set and the last kept element is
                // not already a line end. Runs of blank lines therefore collapse to one.
                if (w.hasLineEnd()) {
                    assert Utils.invariant(isLineEnd(w));
                    if (precious == null) precious = new ArrayList<>();
                    if (precious.isEmpty()) {
                        if (preserveLeadingEOL) {
                            precious.add(w);
                        }
                    } else if (!preserveInnerEOL) {
                        assert Utils.noop();
                    } else {
                        if (precious.size() > 0 && isLineEnd(precious.get(precious.size() -1))) {
                            assert Utils.noop();
                        } else {
                            precious.add(w);
                        }
                    }
                    //skip any further whitespace
                    for (; i < layout.length - 1; i++) {
                        LayoutWrapper w1 = layout[i+1];
                        if (!w1.isWhiteSpace()) break;
                    }
                }
            }
        }
        if (precious == null || precious.isEmpty()) {
            return PortrayInfos.EMPTY_LAYOUT_WRAPPERS_ARRAY;
        }
        return precious.toArray(new LayoutWrapper[precious.size()]);
    }

    /**
     * A term without portray info yields NO_LAYOUT rather than null, so callers can read the
     * length directly.
     */
    public static LayoutWrapper[] getPreLayout(PortrayInfos portrayInfos, ITerm term) {
        PortrayInfo info = portrayInfos.getPortrayInfo(term);
        if (info != null)
            return info.getPreLayout();
        else
            return PortrayInfo.NO_LAYOUT;
    }

    private static LayoutWrapper[] getPreLayout(PortrayInfos portrayInfos, Object key) {
        PortrayInfo info = portrayInfos.getPortrayInfo(key);
        if (info != null)
            return info.getPreLayout();
        else
            return PortrayInfo.NO_LAYOUT;
    }

    private static LayoutWrapper[] getFunctorEOLLayout(PortrayInfos portrayInfos, ITerm term) {
        PortrayInfo info = portrayInfos.getPortrayInfo(term);
        if (info != null)
            return info.getFunctorEOLLayout();
        else
            return PortrayInfo.NO_LAYOUT;
    }

    private static LayoutWrapper[] getTermEOLLayout(PortrayInfos portrayInfos, ITerm term) {
        PortrayInfo info = portrayInfos.getPortrayInfo(term);
        if (info != null)
            return info.getTermEOLLayout();
        else
            return PortrayInfo.NO_LAYOUT;
    }
    private static LayoutWrapper[] getPostLayout(PortrayInfos portrayInfos, ITerm term) {
        return getPostLayout(portrayInfos, (Object)term);
    }

    private static LayoutWrapper[] getPostLayout(PortrayInfos portrayInfos, Object key) {
        PortrayInfo info = portrayInfos.getPortrayInfo(key);
        if (info != null)
            return info.getPostLayout();
        else
            return PortrayInfo.NO_LAYOUT;
    }

    /**
     * Climbs past entries whose parent term is this same term (by identity). Returns the first
     * ancestor with a different term, or null if the chain runs out.
     */
    public static PrePostOrderPrologTextTermVisitor.Parent trueParent(ITerm term, PrePostOrderPrologTextTermVisitor.Parent termParent) {
        PrePostOrderPrologTextTermVisitor.Parent p;
        p = termParent;
        while (p != null) {
            if (term != p.getParentTerm() ) break;
            p = p.getParent();
        }
        return p;
    }
       
}
