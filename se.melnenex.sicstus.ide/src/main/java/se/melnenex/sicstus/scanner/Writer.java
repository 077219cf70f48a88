/*
 * Writes terms as text for the SICStus reader so that they read back as the same terms. Each
 * public write creates an Out that holds the state of that one call: the output buffer, the
 * operator table, the last code point written, and the layout still waiting for a line end. Writer
 * itself keeps only fixed settings, so one Writer can serve many calls. Out.term adds any recorded
 * brackets and layout, then content sends the term to atom, compound or list. Every piece of text
 * goes through token, which adds a space only where two tokens would otherwise read as one.
 * flushEOLLayout must run last so that queued end-of-line layout is written.
 */
package se.melnenex.sicstus.scanner;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import se.melnenex.sicstus.core.ITerm;
import se.melnenex.sicstus.editor.PortrayInfos;
import se.melnenex.sicstus.editor.PortrayedBracket;

/**
 * Writes terms as Prolog text that {@link Scanner} and {@link Parser} read back to the same term
 * (writeq). Atoms are quoted where needed, operators of the syntax are written as operators with
 * brackets where priorities require them, and tokens are separated only where they would
 * otherwise run together.
 * <p>
 * With {@link PortrayInfos}, the layout (whitespace and comments), brackets, name texts and list
 * shapes recorded for the terms are written too, so that a term read with its infos is written
 * back as its original text. Each layout wrapper is written at most once.
 */
public class Writer
{
    /**
     * The highest operator priority: a term written at this level needs no brackets around any
     * operator of priority 1200 or lower.
     */
    private static final int MAX_PRIORITY = 1200;
    /**
     * The priority of arguments and list elements: an operator above 999, such as a comma at 1000,
     * is bracketed there.
     */
    private static final int ARG_PRIORITY = 999;

    private final Syntax iSyntax;
    /**
     * May be null. term() then writes neither brackets nor layout, and nameString() returns null,
     * so every use of the infos further down is guarded by one of these.
     */
    private final PortrayInfos iPortrayInfos;
    /** Escape every code point outside printable ASCII. */
    private final boolean iPortable;
    /**
     * Used only to classify code points, so that quoting and spacing follow the same character
     * classes the reader uses.
     */
    private final Scanner iScanner;
    private final SPIO_UNICODE iUnicode;

    public Writer()
    {
        this(false);
    }

    /**
     * @param strictISO whether the text is to be read in strict ISO mode
     */
    public Writer(boolean strictISO)
    {
        this(new Syntax(new Operators(Operators.SICSTUS, true), strictISO));
    }

    public Writer(Syntax syntax)
    {
        this(syntax, null);
    }

    public Writer(Syntax syntax, PortrayInfos portrayInfos)
    {
        this(syntax, portrayInfos, false);
    }

    private Writer(Syntax syntax, PortrayInfos portrayInfos, boolean portable)
    {
        iSyntax = syntax;
        iPortrayInfos = portrayInfos;
        iPortable = portable;
        // Classification follows the assignments of Unicode major version 15, as defined by
        // SPIO_UNICODE.
        iUnicode = SPIO_UNICODE.getInstance(15);
        iScanner = new Scanner(false, false, syntax.getStrictISO(), iUnicode, "", 0, 0, 0, null, false, false);
        // The legacy classification of the syntax is copied over so that the writer and the reader
        // agree on which characters are letters and which are graphic.
        iScanner.setLegacyCharClassification(syntax.getLegacyCharClassification());
    }

    public Syntax getSyntax()
    {
        return iSyntax;
    }

    /**
     * Written with the standard operators, quoted, and with every character outside printable
     * ASCII escaped, so that any reader of the SICStus process reads it back.
     */
    public static String writePortably(ITerm term)
    {
        return writePortably(term, false);
    }

    public static String writePortably(ITerm term, boolean outputFullStop)
    {
        // This is the only path that sets portable to true, which makes needsEscape escape every
        // code point above 0x7E.
        return new Writer(new Syntax(new Operators(Operators.SICSTUS, true), false), null, true).writeq(term, outputFullStop);
    }

    /**
     * A float in Prolog syntax: digits on both sides of the point, with an exponent for very
     * large or small magnitudes.
     */
    public static String toPrologSyntax(BigDecimal value)
    {
        final BigDecimal abs = value.abs();
        // Zero and magnitudes from 1e-4 up to but not including 1e15 are written in plain form.
        // For example 2.5 gives "2.5", and an integral 3 gives "3", which becomes "3.0" so that it
        // reads back as a float.
        if (abs.signum() == 0 || (abs.compareTo(new BigDecimal("1e-4")) >= 0 && abs.compareTo(new BigDecimal("1e15")) < 0)) {
            String plain = value.toPlainString();
            return (plain.indexOf('.') < 0) ? plain + ".0" : plain;
        }
        final String digits = abs.unscaledValue().toString();
        // The value equals unscaled × 10^-scale, and the first digit sits length-1 places above
        // the last one. For example 1.23E+20 has unscaled 123 and scale -18, so the exponent is
        // 3-1+18 = 20 and the text is "1.23e20". For 0.00001 (unscaled 1, scale 5) the exponent is
        // 1-1-5 = -5 and the text is "1.0e-5".
        final int exponent = digits.length() - 1 - value.scale();
        final StringBuilder sb = new StringBuilder();
        if (value.signum() < 0) {
            sb.append('-');
        }
        sb.append(digits.charAt(0)).append('.');
        // A single digit still gets a fraction digit, because Prolog requires digits after the
        // point.
        sb.append(digits.length() > 1 ? digits.substring(1) : "0");
        sb.append('e').append(exponent);
        return sb.toString();
    }

    public String writeq(ITerm term)
    {
        return writeq(term, false);
    }

    public String writeq(ITerm term, boolean outputFullStop)
    {
        return writeq(term, outputFullStop, iSyntax.getOperators(), new StringBuilder()).toString();
    }

    public StringBuilder writeq(ITerm term, boolean outputFullStop, Operators operators, StringBuilder out)
    {
        final Out o = new Out(out, operators);
        // Starts at priority 1200 and not as an operand, so a top-level operator atom or operator
        // term is written without brackets.
        o.term(term, MAX_PRIORITY, false);
        if (outputFullStop) {
            o.fullStop();
        }
        // Layout queued up to the end of the last line would otherwise be lost, since no later
        // line end would write it.
        o.flushEOLLayout();
        return out;
    }

    /**
     * Writes name as an atom, quoted if needed.
     */
    public StringBuilder writeq(IName name, StringBuilder out)
    {
        out.append(atomText(name));
        return out;
    }

    public String writeqAtomName(IName name)
    {
        return atomText(name);
    }

    /**
     * Writes term as a list element or argument, that is at priority 999.
     */
    public StringBuilder writeqListElement(ITerm term, StringBuilder out)
    {
        final Out o = new Out(out, iSyntax.getOperators());
        o.term(term, ARG_PRIORITY, false);
        o.flushEOLLayout();
        return out;
    }

    /**
     * Whether the atom name must be quoted to be read back as that atom.
     */
    public boolean needQuotes(IName name)
    {
        final String s = name.getString();
        // The empty atom can only be written as two quotes.
        if (s == null || s.isEmpty()) {
            return true;
        }
        // These solo atoms read as themselves without quotes.
        if (s.equals("[]") || s.equals("{}") || s.equals("!") || s.equals(";")) {
            return false;
        }
        final int first = s.codePointAt(0);
        final int firstClass = charClass(first);
        // A name that starts with a small letter stays unquoted only if every code point after it
        // is a letter, digit or underscore and none needs escaping. For example foo_Bar1 is
        // written bare, while Foo and a-b are quoted.
        if (firstClass == Scanner.CHAR_CLASS_SMALL_LETTER) {
            for (int i = Character.charCount(first); i < s.length(); ) {
                final int c = s.codePointAt(i);
                if (!isAlnumClass(charClass(c)) || needsEscape(c)) {
                    return true;
                }
                i += Character.charCount(c);
            }
            return needsEscape(first);
        }
        if (isGraphicClass(firstClass)) {
            if (s.equals(".") || s.startsWith("/*")) {
                return true;
            }
            for (int i = 0; i < s.length(); ) {
                final int c = s.codePointAt(i);
                if (!isGraphicClass(charClass(c)) || needsEscape(c)) {
                    return true;
                }
                i += Character.charCount(c);
            }
            return false;
        }
        // Any other start, such as a capital letter or a digit, would read as a variable or a
        // number.
        return true;
    }

    private String atomText(IName name)
    {
        if (!needQuotes(name)) {
            return name.getString();
        }
        final String s = name.getString() == null ? "" : name.getString();
        final StringBuilder sb = new StringBuilder(s.length() + 2);
        sb.append('\'');
        for (int i = 0; i < s.length(); ) {
            final int c = s.codePointAt(i);
            i += Character.charCount(c);
            // Quote, backslash, newline and tab get their short escapes. Any other code point that
            // needs escaping gets the hex form closed by a backslash, so code 7 becomes "\x7\".
            // For example it's is written as 'it\'s'.
            switch (c) {
            case '\'':
                sb.append("\\'");
                break;
            case '\\':
                sb.append("\\\\");
                break;
            case '\n':
                sb.append("\\n");
                break;
            case '\t':
                sb.append("\\t");
                break;
            default:
                if (needsEscape(c)) {
                    sb.append("\\x").append(Integer.toHexString(c)).append('\\');
                } else {
                    sb.appendCodePoint(c);
                }
            }
        }
        sb.append('\'');
        return sb.toString();
    }

    /**
     * Code points that cannot stand as themselves inside quotes.
     */
    private boolean needsEscape(int c)
    {
        // Control characters and DEL are escaped in every mode, and printable ASCII never is.
        if (c < 0x20 || c == 0x7F) {
            return true;
        }
        if (c < 0x7F) {
            return false;
        }
        if (iPortable) {
            return true;
        }
        // C1 control characters, 0x80 to 0x9F, are escaped even when not portable.
        if (c <= 0x9F) {
            return true;
        }
        switch (charClass(c)) {
        case Scanner.CHAR_CLASS_ERROR:
            return true;
        // For code points the scanner leaves undecided, only those assigned in the Unicode version
        // and not private use, surrogate or unassigned stand as themselves.
        case Scanner.CHAR_CLASS_UNDECIDED:
            return !iUnicode.spio_unicode_non_private_abstract_char(c);
        default:
            return false;
        }
    }

    private int charClass(int c)
    {
        return iScanner.getCharClass(c);
    }

    private static boolean isAlnumClass(int cls)
    {
        // Letters, underscore and digits: the characters that make up a letter atom, a variable or
        // a number, and that run together when adjacent.
        return cls == Scanner.CHAR_CLASS_SMALL_LETTER || cls == Scanner.CHAR_CLASS_CAPITAL_LETTER
            || cls == Scanner.CHAR_CLASS_UNDERSCORE_CHAR || cls == Scanner.CHAR_CLASS_DIGIT;
    }

    private static boolean isGraphicClass(int cls)
    {
        // Backslash counts as graphic, so it joins with symbol characters into a single token.
        return cls == Scanner.CHAR_CLASS_GRAPHIC_CHAR || cls == Scanner.CHAR_CLASS_BACKSLASH_CHAR;
    }

    private static Operator effective(Operator op)
    {
        // Returns null when the name has no operator definition.
        return op == null ? null : op.getEffectiveOp();
    }

    /**
     * The state of one write: the output, the operators, the layout already written and the last
     * code point of the last token (-1 after layout or at the start).
     */
    private final class Out
    {
        private final StringBuilder iOut;
        private final Operators iOperators;
        /**
         * Keyed by identity, so each wrapper object is written once even when two wrappers are
         * equal. Both layout() and the flush of queued end-of-line layout check this map.
         */
        private final Map<LayoutWrapper, Boolean> iWritten = new IdentityHashMap<LayoutWrapper, Boolean>();
        /**
         * -1 means nothing needs separating from the next token, for example at the start or right
         * after layout.
         */
        private int iLast = -1;
        /** The last token was a name, variable or number, so a '(' after it needs a space. */
        private boolean iLastWasName = false;
        /** A single line comment is open at the end of the output. */
        private boolean iInLineComment = false;
        /**
         * End-of-line layout from postLayout and functorEOLLayout. It is written before the next
         * wrapper that carries a line end, or at the end of the write.
         */
        private final List<LayoutWrapper> iPendingEOLLayout = new ArrayList<LayoutWrapper>();

        Out(StringBuilder out, Operators operators)
        {
            iOut = out;
            // A null operator table falls back to the operators of the syntax.
            iOperators = operators != null ? operators : iSyntax.getOperators();
            // Text the caller put before the term counts as the previous token.
            if (out.length() > 0 && !Character.isWhitespace(out.charAt(out.length() - 1))) {
                // codePointBefore returns the whole surrogate pair, so the class of a
                // supplementary character is looked up correctly.
                iLast = out.codePointBefore(out.length());
            }
        }

        private boolean needsSpace(int next)
        {
            if (iLast < 0) {
                return false;
            }
            // A '(' straight after a name would read as functional notation. For example, "- (1)"
            // needs its space to stay a prefix operator applied to a bracketed term.
            if (next == '(') {
                return iLastWasName;
            }
            final int lastClass = charClass(iLast);
            final int nextClass = charClass(next);
            // "a" then "b" must become "a b". A quote after an alphanumeric also needs a space,
            // because for example "0'" reads as a character code.
            if (isAlnumClass(lastClass) && (isAlnumClass(nextClass) || next == '\'' || next == '"' || next == '`')) {
                return true;
            }
            // Two graphic tokens such as "-" and "-" would read as the single atom "--".
            if (isGraphicClass(lastClass) && isGraphicClass(nextClass)) {
                return true;
            }
            // A '.' right after a digit could be read as part of a float or as an end followed by
            // layout.
            if (lastClass == Scanner.CHAR_CLASS_DIGIT && next == '.') {
                return true;
            }
            // Two bars side by side would read as the single token "||".
            return iLast == '|' && next == '|';
        }

        private void token(String text, boolean isName)
        {
            // Empty text is dropped and leaves iLast unchanged, so the spacing decision for the
            // next token stays the same.
            if (text.isEmpty()) {
                return;
            }
            if (iInLineComment) {
                // An open line comment must be closed with a line end, or the token would become
                // part of the comment. The line end also separates the tokens, so no space is
                // added.
                iOut.append(lineDelimiter());
                iInLineComment = false;
            } else if (needsSpace(text.codePointAt(0))) {
                iOut.append(' ');
            }
            iOut.append(text);
            iLast = text.codePointBefore(text.length());
            iLastWasName = isName;
        }

        /** The '(' that directly follows a functor name. */
        private void functorOpen()
        {
            // Appended directly, bypassing needsSpace, so a functor and its '(' stay adjacent and
            // read as a compound.
            iOut.append('(');
            iLast = '(';
            iLastWasName = false;
        }

        private String lineDelimiter()
        {
            // With a PortraySyntax, its line delimiter is used so that added line ends match the
            // text.
            if (iSyntax instanceof se.melnenex.sicstus.editor.PortraySyntax) {
                return ((se.melnenex.sicstus.editor.PortraySyntax) iSyntax).getLineDelimiter();
            }
            return "\n";
        }

        private void layout(LayoutWrapper[] layout)
        {
            if (layout == null) {
                return;
            }
            for (LayoutWrapper wrapper : layout) {
                // Wrappers already written or marked as trimmed are skipped.
                if (wrapper == null || iWritten.containsKey(wrapper) || iPortrayInfos.isTrimmed(wrapper)) {
                    continue;
                }
                if (wrapper.hasLineEnd()) {
                    // Queued end-of-line layout belongs before this line end, so it is written
                    // first.
                    flushEOLLayout();
                }
                // The wrapper is marked as written before the empty and line-start checks, so a
                // wrapper skipped here is not written later either.
                iWritten.put(wrapper, Boolean.TRUE);
                final String s = wrapper.getString();
                if (s.isEmpty() || (wrapper.suppressAfterNewline() && atLineStart())) {
                    continue;
                }
                iOut.append(s);
                // Layout separates tokens, so the next token needs no space and no '(' rule
                // applies.
                iLast = -1;
                iLastWasName = false;
                // A single line comment without its own line end stays open. An already open
                // comment stays open until a wrapper that carries a line end closes it.
                iInLineComment = wrapper.isSingleLineComment() && !wrapper.hasLineEnd()
                    || (iInLineComment && !wrapper.hasLineEnd());
            }
        }

        /**
         * Layout up to the end of the line of a term or operator goes with it: it is written
         * before the next line end unless it was written in its place already.
         */
        private void eolLayout(LayoutWrapper[] layout)
        {
            if (layout != null) {
                for (LayoutWrapper wrapper : layout) {
                    iPendingEOLLayout.add(wrapper);
                }
            }
        }

        void flushEOLLayout()
        {
            if (!iPendingEOLLayout.isEmpty()) {
                // The list is copied and cleared before writing so each entry is used once.
                // Wrappers with a line end are skipped here, and wrappers written earlier are
                // skipped by the written check in layout().
                final LayoutWrapper[] pending = iPendingEOLLayout.toArray(LayoutWrapper.EMPTY_ARRAY);
                iPendingEOLLayout.clear();
                for (LayoutWrapper wrapper : pending) {
                    if (wrapper != null && !wrapper.hasLineEnd()) {
                        layout(new LayoutWrapper[] { wrapper });
                    }
                }
            }
        }

        private boolean atLineStart()
        {
            final int n = iOut.length();
            // An empty buffer counts as the start of a line.
            return n == 0 || iOut.charAt(n - 1) == '\n' || iOut.charAt(n - 1) == '\r';
        }

        private void preLayout(Object key)
        {
            if (iPortrayInfos != null) {
                // Keys can be a term, a PortrayedBracket, or the "full-stop" key used by
                // fullStop().
                final se.melnenex.sicstus.scanner.PortrayInfo info = iPortrayInfos.getPortrayInfo().get(key);
                if (info != null) {
                    layout(info.getPreLayout());
                }
            }
        }

        private void postLayout(Object key)
        {
            if (iPortrayInfos != null) {
                final se.melnenex.sicstus.scanner.PortrayInfo info = iPortrayInfos.getPortrayInfo().get(key);
                if (info != null) {
                    layout(info.getPostLayout());
                    // The term's end-of-line layout is only queued, not written, so it follows any
                    // text that comes later on the same line.
                    eolLayout(info.getTermEOLLayout());
                }
            }
        }

        private void functorEOLLayout(ITerm term)
        {
            if (iPortrayInfos != null) {
                final se.melnenex.sicstus.scanner.PortrayInfo info = iPortrayInfos.getPortrayInfo(term);
                if (info != null) {
                    eolLayout(info.getFunctorEOLLayout());
                }
            }
        }

        void fullStop()
        {
            final Object key = "full-stop";
            preLayout(key);
            // A full stop inside an open line comment would be lost, so the comment is ended
            // first.
            if (iInLineComment) {
                iOut.append(lineDelimiter());
                iInLineComment = false;
            } else if (iLast >= 0 && isGraphicClass(charClass(iLast))) {
                iOut.append(' ');
            }
            iOut.append('.');
            iLast = '.';
            iLastWasName = false;
            postLayout(key);
        }

        /**
         * @param operand whether term is an operand of an operator, where an operator atom is
         *            bracketed
         */
        void term(ITerm term, int maxPriority, boolean operand)
        {
            if (iPortrayInfos == null) {
                content(term, maxPriority, operand);
                return;
            }
            final List<PortrayedBracket> pre = new ArrayList<PortrayedBracket>();
            // Each recorded bracket may itself be bracketed. The opening chain is walked outward
            // and each bracket is inserted at the front, so the outermost '(' is written first.
            // The closing chain is walked outward and appended, so the innermost ')' comes first.
            for (PortrayedBracket b = iPortrayInfos.getPreBracket(term); b != null; b = iPortrayInfos.getPreBracket(b)) {
                pre.add(0, b);
            }
            final List<PortrayedBracket> post = new ArrayList<PortrayedBracket>();
            for (PortrayedBracket b = iPortrayInfos.getPostBracket(term); b != null; b = iPortrayInfos.getPostBracket(b)) {
                post.add(b);
            }
            // Recorded brackets are used only when the opening and closing counts match.
            final boolean bracketed = !pre.isEmpty() && pre.size() == post.size();
            if (bracketed) {
                for (PortrayedBracket b : pre) {
                    preLayout(b);
                    // the text was read with this bracket where it stands
                    iLastWasName = false;
                    token("(", false);
                    postLayout(b);
                }
            }
            preLayout(term);
            // Inside brackets any priority is allowed and the term is no longer an operand, so
            // brackets are never doubled.
            content(term, bracketed ? MAX_PRIORITY : maxPriority, operand && !bracketed);
            postLayout(term);
            if (bracketed) {
                for (PortrayedBracket b : post) {
                    preLayout(b);
                    token(")", false);
                    postLayout(b);
                }
            }
        }

        private String nameString(ITerm term)
        {
            return iPortrayInfos == null ? null : iPortrayInfos.getNameString(term);
        }

        private boolean notOperator(ITerm term)
        {
            return iPortrayInfos != null && iPortrayInfos.getNotOperators().contains(term);
        }

        private void content(ITerm term, int maxPriority, boolean operand)
        {
            switch (term.getType()) {
            case VAR:
                token(variableName(term), true);
                return;
            case INTEGER:
            case FLOAT: {
                final String text = nameString(term);
                // Recorded name text keeps the spelling the number was read with. Without it, the
                // value is written in canonical form.
                token(text != null ? text : numberText(term), true);
                return;
            }
            case ATOM:
                atom(term, maxPriority, operand);
                return;
            default:
                compound(term, maxPriority);
            }
        }

        private String variableName(ITerm term)
        {
            final IName name = term.getName();
            // A variable with a null or empty name is written as the anonymous variable.
            return (name == null || name.isEmpty()) ? "_" : name.getString();
        }

        private String numberText(ITerm term)
        {
            if (term.isInteger()) {
                final BigInteger value = term.asIntegerTerm().getBigInteger();
                return value.toString();
            }
            return toPrologSyntax(term.asFloatTerm().getBigDecimal());
        }

        private void atom(ITerm term, int maxPriority, boolean operand)
        {
            final IName name = term.getName();
            final String text = nameString(term);
            final Operator op = effective(iOperators.get(name));
            // An atom counts as an operator if its effective definition has a priority, or if it
            // is the comma.
            final boolean isOp = (op != null && op.isPri()) || Name.COMMA.equals(name);
            // An operator atom as an operand counts as priority 1201
            final boolean bracket = isOp && operand && !notOperator(term);
            if (bracket) {
                token("(", false);
            }
            token(text != null ? text : atomText(name), true);
            if (bracket) {
                token(")", false);
            }
        }

        private void compound(ITerm term, int maxPriority)
        {
            final IName name = term.getName();
            final int arity = term.getArity();
            if (arity == 2 && Name.FULL_STOP.equals(name) && !notOperator(term)) {
                final String text = nameString(term);
                // Recorded text for a list cell is the double-quoted text it was read from, unless
                // it is a marker name.
                if (text != null && !iPortrayInfos.isMarkerName(text)) {
                    token(text, false); // double quoted list
                } else {
                    list(term);
                }
                return;
            }
            // {}/1 is written with curly brackets, with its argument allowed any priority.
            if (arity == 1 && Name.EMPTY_CURLY.equals(name) && !notOperator(term)) {
                token("{", false);
                term(term.getArg(0), MAX_PRIORITY, false);
                token("}", false);
                return;
            }
            final Operator op = notOperator(term) ? null : effective(iOperators.get(name));
            if (op != null) {
                if (arity == 2 && op.isInfix() && op.getInpri() > 0) {
                    final int p = op.getInpri();
                    // The y side allows equal priority and the x side requires lower. For yfx 500
                    // "-", the left side takes 500 and the right side 499, so (a-b)-c prints as
                    // "a-b-c". For a-(b-c) the inner 500 exceeds 499 and is bracketed, giving "a-
                    // (b-c)".
                    final int left = op.isYFX() ? p : p - 1;
                    final int right = op.isXFY() ? p : p - 1;
                    final boolean bracket = p > maxPriority;
                    if (bracket) {
                        token("(", false);
                    }
                    term(term.getArg(0), left, true);
                    // The comma is not a name, so a '(' after it gets no space. Other operator
                    // names do, which keeps "- (" from reading as a functor.
                    token(operatorText(term), Name.COMMA.equals(name) ? false : true);
                    functorEOLLayout(term);
                    term(term.getArg(1), right, true);
                    if (bracket) {
                        token(")", false);
                    }
                    return;
                }
                final ITerm arg = arity == 1 ? term.getArg(0) : null;
                // -(1) written as "-1" would read as the integer -1. So when the argument's text
                // begins with a number, the prefix form is skipped and the term is written
                // canonically as "-(1)".
                final boolean negativeNumberAmbiguity = arg != null && Name.MINUS.equals(name) && startsWithNumber(arg);
                if (arity == 1 && op.isPrefix() && op.getPrepri() > 0 && !negativeNumberAmbiguity) {
                    final int p = op.getPrepri();
                    final boolean bracket = p > maxPriority;
                    if (bracket) {
                        token("(", false);
                    }
                    token(operatorText(term), true);
                    // An fy operator allows its argument at the same priority, and fx requires
                    // lower.
                    term(arg, op.isFY() ? p : p - 1, true);
                    if (bracket) {
                        token(")", false);
                    }
                    return;
                }
                if (arity == 1 && op.isPostfix() && op.getPostpri() > 0) {
                    final int p = op.getPostpri();
                    final boolean bracket = p > maxPriority;
                    if (bracket) {
                        token("(", false);
                    }
                    // For a postfix operator the argument comes first: yf allows the same
                    // priority, and xf requires lower.
                    term(arg, op.isYF() ? p : p - 1, true);
                    token(operatorText(term), true);
                    functorEOLLayout(term);
                    if (bracket) {
                        token(")", false);
                    }
                    return;
                }
            }
            // canonical form
            final String text = nameString(term);
            final String functor;
            if (text != null && !iPortrayInfos.isMarkerName(text)) {
                functor = text;
            } else if (Name.EMPTY_LIST.equals(name) || Name.EMPTY_CURLY.equals(name)) {
                // needQuotes leaves [] and {} bare, but as a functor they must be quoted to read
                // as a compound with that name.
                functor = "'" + name.getString() + "'";
            } else {
                functor = atomText(name);
            }
            token(functor, false);
            functorOpen();
            for (int i = 0; i < arity; i++) {
                if (i > 0) {
                    token(",", false);
                }
                term(term.getArg(i), ARG_PRIORITY, false);
            }
            token(")", false);
        }

        /** Whether the text of term, written unbracketed, begins with a number. */
        private boolean startsWithNumber(ITerm t)
        {
            if (t.isNumber()) {
                return true;
            }
            // A term with a recorded opening bracket begins with '(' and not with a number.
            if (iPortrayInfos != null && iPortrayInfos.getPreBracket(t) != null) {
                return false;
            }
            final int arity = t.getArity();
            // Lists start with '[' and canonical terms with a name, so only operator forms can
            // begin with their first argument.
            if ((arity != 1 && arity != 2) || notOperator(t) || Name.FULL_STOP.equals(t.getName())) {
                return false;
            }
            final Operator op = effective(iOperators.get(t.getName()));
            if (op == null) {
                return false;
            }
            if (arity == 2) {
                return op.isInfix() && op.getInpri() > 0 && startsWithNumber(t.getArg(0));
            }
            // compound tries the prefix form before the postfix one. So an operator that is prefix
            // is written before its argument, and only a postfix one starts with its operand,
            // which is checked recursively.
            return !(op.isPrefix() && op.getPrepri() > 0) && op.isPostfix() && op.getPostpri() > 0
                && startsWithNumber(t.getArg(0));
        }

        private String operatorText(ITerm term)
        {
            final String text = nameString(term);
            if (text != null && !iPortrayInfos.isMarkerName(text)) {
                return text;
            }
            final IName name = term.getName();
            // Comma and bar are written as bare symbols instead of their quoted atom forms.
            if (Name.COMMA.equals(name)) {
                return ",";
            }
            if (Name.HTSEP.equals(name)) {
                return "|";
            }
            return atomText(name);
        }

        private boolean isListCell(ITerm term)
        {
            return term.isCompound(Name.FULL_STOP, 2);
        }

        private void list(ITerm cell)
        {
            token("[", false);
            ITerm current = cell;
            // The list is walked iteratively along its tails, so long lists do not deepen the
            // recursion. For example, [a,b|T] writes a, then ",", then b, and since T is neither a
            // cell nor [], it writes "|T".
            while (true) {
                term(current.getArg(0), ARG_PRIORITY, false);
                final ITerm tail = current.getArg(1);
                final boolean explicitTail = iPortrayInfos != null
                    && (iPortrayInfos.isExplicitListHT(current) || iPortrayInfos.hasExplicitListBrackets(tail));
                // A plain [] tail ends the list with "]". Its recorded layout is still written in
                // its place.
                if (!explicitTail && tail.isAtom(Name.EMPTY_LIST) && nameString(tail) == null) {
                    if (iPortrayInfos != null) {
                        preLayout(tail);
                        postLayout(tail);
                    }
                    break;
                }
                // A tail cell with no recorded text or explicit marking continues the same
                // bracket. Otherwise the tail is written after "|".
                if (!explicitTail && isListCell(tail) && nameString(tail) == null) {
                    token(",", false);
                    current = tail;
                    continue;
                }
                token("|", false);
                term(tail, ARG_PRIORITY, false);
                break;
            }
            token("]", false);
        }
    }
}
