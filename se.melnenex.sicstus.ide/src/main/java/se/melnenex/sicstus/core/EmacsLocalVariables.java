package se.melnenex.sicstus.core;

import java.math.BigInteger;
import java.nio.charset.Charset;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IRegion;

import com.github.krukow.clj_ds.PersistentMap;
import com.github.krukow.clj_lang.PersistentHashMap;

import se.melnenex.sicstus.utils.Utils;

/**
 * The Emacs file variables of a document: those of the property line
 * (<code>-*- mode: prolog; coding: utf-8 -*-</code> on the first line, or on the second after a
 * <code>#!</code> line) and those of the <code>Local Variables:</code> list near the end, on top of
 * the defaults that the preferences give. Values are read as Emacs Lisp objects. Immutable.
 */
public class EmacsLocalVariables {

    /**
     * Where a variable was given.
     */
    public enum Origin {
        /** The <code>-*- ... -*-</code> property line. */
        PROP_LIST,
        /** The <code>Local Variables:</code> ... <code>End:</code> list. */
        VAR_LIST,
        /** Not in the file: the default from the preferences. */
        DEFAULT;

        public boolean isLocal() {
            return this != DEFAULT;
        }
    }

    /**
     * The region of the text that holds the variables of one origin: from the first
     * <code>-*-</code> to the end of the last for the property line, the whole lines from
     * <code>Local Variables:</code> to <code>End:</code> for the list.
     */
    public static class OriginInfo {
        private final Origin origin;
        private final int offset;
        private final int length;

        OriginInfo(Origin origin, int offset, int length) {
            this.origin = origin;
            this.offset = offset;
            this.length = length;
        }

        public Origin getOrigin() {
            return origin;
        }

        public int getOffset() {
            return offset;
        }

        public int getLength() {
            return length;
        }
    }

    /**
     * One variable: its name and value and where they stand in the text (-1 for defaults).
     */
    public static class EmacsLocalVariableInfo {
        private final String variableName;
        private final int variableNameStart;
        private final int variableNameLength;
        private final String variableValue;
        private final int variableValueStart;
        private final int variableValueLength;
        private final EmacsSExp.SExp value;
        private final Origin origin;

        EmacsLocalVariableInfo(String variableName, int variableNameStart, int variableNameLength,
                               String variableValue, int variableValueStart, int variableValueLength,
                               EmacsSExp.SExp value, Origin origin) {
            this.variableName = variableName;
            this.variableNameStart = variableNameStart;
            this.variableNameLength = variableNameLength;
            this.variableValue = variableValue;
            this.variableValueStart = variableValueStart;
            this.variableValueLength = variableValueLength;
            this.value = value;
            this.origin = origin;
        }

        public String getVariableName() {
            return variableName;
        }

        public int getVariableNameStart() {
            return variableNameStart;
        }

        public int getVariableNameLength() {
            return variableNameLength;
        }

        /**
         * @return the value as text: the name of a symbol, the contents of a string, the digits
         *         of an integer, else the value's text in the document
         */
        public String getVariableValue() {
            return variableValue;
        }

        public int getVariableValueStart() {
            return variableValueStart;
        }

        public int getVariableValueLength() {
            return variableValueLength;
        }

        public int getVariableValueExlusiveEnd() {
            return variableValueStart + variableValueLength;
        }

        public Origin getOrigin() {
            return origin;
        }

        /**
         * @return the value if it is an integer that fits an int, else defaultValue
         */
        public int getIntValue(int defaultValue) {
            BigInteger i = null;
            if (value != null) {
                if (value.isInteger()) {
                    i = value.getInteger();
                }
            } else if (variableValue != null && variableValue.matches("[-+]?[0-9]+")) {
                i = new BigInteger(variableValue);
            }
            if (i != null && i.bitLength() < 32) {
                return i.intValue();
            }
            return defaultValue;
        }

        @Override
        public String toString() {
            return variableName + ":" + variableValue + " (" + origin + ")";
        }
    }

    private static final String PROP_LINE_DELIMITER = "-*-";
    /**
     * Emacs looks for the local variables list in the last 3000 characters only.
     */
    private static final int VAR_LIST_SEARCH_LIMIT = 3000;
    private static final Pattern VAR_LIST_START = Pattern.compile("Local Variables:", Pattern.CASE_INSENSITIVE);
    private static final EmacsLocalVariables EMPTY = new EmacsLocalVariables(PersistentHashMap.<String, EmacsLocalVariableInfo>emptyMap(),
                                                                             new EnumMap<Origin, OriginInfo>(Origin.class));

    /**
     * Emacs coding system names of the charsets that the editor knows, by TR22 name of the
     * charset.
     */
    private static final Map<String, String> EMACS_CODING_NAMES = new LinkedHashMap<>();
    static {
        final String[][] names = {
            // { Java charset, Emacs coding system, other Emacs names ... }
            { "US-ASCII", "us-ascii", "ascii" },
            { "ISO-8859-1", "iso-8859-1", "iso-latin-1", "latin-1" },
            { "UTF-8", "utf-8" },
            { "UTF-16BE", "utf-16be" },
            { "UTF-16LE", "utf-16le" },
            { "UTF-16", "utf-16" },
            { "ISO-8859-2", "iso-8859-2", "iso-latin-2", "latin-2" },
            { "ISO-8859-15", "iso-8859-15", "iso-latin-9", "latin-9" },
            { "windows-1252", "windows-1252", "cp1252" },
        };
        for (String[] n : names) {
            for (int i = 1; i < n.length; i++) {
                EMACS_CODING_NAMES.put(tr22Transform(n[i]), n[1]);
            }
            if (Charset.isSupported(n[0])) {
                Charset charset = Charset.forName(n[0]);
                EMACS_CODING_NAMES.putIfAbsent(tr22Transform(charset.name()), n[1]);
                for (String alias : charset.aliases()) {
                    EMACS_CODING_NAMES.putIfAbsent(tr22Transform(alias), n[1]);
                }
            }
        }
    }

    private final PersistentMap<String, EmacsLocalVariableInfo> localVariables;
    private final Map<Origin, OriginInfo> origins;

    private EmacsLocalVariables(PersistentMap<String, EmacsLocalVariableInfo> localVariables, Map<Origin, OriginInfo> origins) {
        this.localVariables = localVariables;
        this.origins = origins;
    }

    public static EmacsLocalVariables emptyLocalVariables() {
        return EMPTY;
    }

    /**
     * @return the variables of the document's property line and local variables list, the latter
     *         winning as in Emacs, on top of the unit's preference defaults
     */
    public static EmacsLocalVariables emacsLocalVariables(IDocument document, IPrologLoadUnitHandle unit) {
        PersistentMap<String, EmacsLocalVariableInfo> variables = PersistentHashMap.emptyMap();
        Map<Origin, OriginInfo> origins = new EnumMap<>(Origin.class);
        IPreferenceStore store = unit != null ? unit.getPreferenceStore() : null;
        if (store != null) {
            for (Map.Entry<String, String> e : defaultEmacsVariables(store).entrySet()) {
                // The coding of a file without one is the file's charset, not a preference.
                if (!"coding".equals(e.getKey())) {
                    variables = variables.plus(e.getKey(), new EmacsLocalVariableInfo(e.getKey(), -1, 0, e.getValue(), -1, 0, null, Origin.DEFAULT));
                }
            }
        }
        int length = document.getLength();
        EmacsLocalVariables propList = emacsFilePropertyLineVariables(document, 0, length);
        variables = plusAll(variables, propList.localVariables);
        origins.putAll(propList.origins);
        variables = readVariableList(document, Math.max(0, length - VAR_LIST_SEARCH_LIMIT), length, variables, origins);
        return new EmacsLocalVariables(variables, origins);
    }

    /**
     * @return the variables of the property line in the first line of the range (the second if
     *         the first starts with <code>#!</code>); empty if there is none
     */
    public static EmacsLocalVariables emacsFilePropertyLineVariables(IDocument document, int start, int end) {
        try {
            int line = document.getLineOfOffset(start);
            IRegion lineInfo = document.getLineInformation(line);
            if (document.get(lineInfo.getOffset(), lineInfo.getLength()).startsWith("#!") && line + 1 < document.getNumberOfLines()) {
                lineInfo = document.getLineInformation(line + 1);
            }
            int lineStart = Math.max(start, lineInfo.getOffset());
            int lineEnd = Math.min(end, lineInfo.getOffset() + lineInfo.getLength());
            if (lineStart >= lineEnd) {
                return EMPTY;
            }
            String text = document.get(0, lineEnd);
            int open = text.indexOf(PROP_LINE_DELIMITER, lineStart);
            int close = open < 0 ? -1 : text.indexOf(PROP_LINE_DELIMITER, open + PROP_LINE_DELIMITER.length());
            if (close < 0) {
                return EMPTY;
            }
            PersistentMap<String, EmacsLocalVariableInfo> variables = PersistentHashMap.emptyMap();
            int propsStart = open + PROP_LINE_DELIMITER.length();
            if (text.indexOf(':', propsStart) < 0 || text.indexOf(':', propsStart) > close) {
                // -*- Prolog -*- only names the mode
                int s = skipBlanks(text, propsStart, close);
                int e = close;
                while (e > s && Character.isWhitespace(text.charAt(e - 1))) {
                    e--;
                }
                if (s < e) {
                    String mode = text.substring(s, e);
                    variables = variables.plus("mode", new EmacsLocalVariableInfo("mode", -1, 0, mode, s, e - s, null, Origin.PROP_LIST));
                }
            } else {
                int i = propsStart;
                while (i < close) {
                    int nameStart = skipBlanks(text, i, close);
                    int colon = text.indexOf(':', nameStart);
                    if (colon < 0 || colon >= close) {
                        break;
                    }
                    int nameEnd = colon;
                    while (nameEnd > nameStart && Character.isWhitespace(text.charAt(nameEnd - 1))) {
                        nameEnd--;
                    }
                    EmacsSExp.ParseState parseState = new EmacsSExp.ParseState(text, colon + 1, close);
                    EmacsSExp.SExp value = parseState.readNext();
                    if (value == null || nameStart == nameEnd) {
                        break;
                    }
                    variables = plusVariable(variables, text, nameStart, nameEnd, value, Origin.PROP_LIST);
                    i = skipBlanks(text, parseState.getOffset(), close);
                    if (i < close) {
                        if (text.charAt(i) != ';') {
                            break;
                        }
                        i++;
                    }
                }
            }
            int closeEnd = close + PROP_LINE_DELIMITER.length();
            Map<Origin, OriginInfo> origins = new EnumMap<>(Origin.class);
            origins.put(Origin.PROP_LIST, new OriginInfo(Origin.PROP_LIST, open, closeEnd - open));
            return new EmacsLocalVariables(variables, origins);
        } catch (BadLocationException e) {
            assert Utils.unexpected();
            return EMPTY;
        }
    }

    /**
     * Reads the last <code>Local Variables:</code> list of the range. Each line of the list
     * starts with the prefix and ends with the suffix that surround <code>Local Variables:</code>,
     * and <code>End:</code> closes it.
     */
    private static PersistentMap<String, EmacsLocalVariableInfo> readVariableList(IDocument document, int start, int end,
            PersistentMap<String, EmacsLocalVariableInfo> variables, Map<Origin, OriginInfo> origins) {
        try {
            String text = document.get(0, end);
            // Emacs only looks after the last page break
            int from = Math.max(start, text.lastIndexOf('\f') + 1);
            Matcher m = VAR_LIST_START.matcher(text);
            int found = -1;
            int foundEnd = -1;
            m.region(from, end);
            while (m.find()) {
                found = m.start();
                foundEnd = m.end();
            }
            if (found < 0) {
                return variables;
            }
            int line = document.getLineOfOffset(found);
            IRegion startLine = document.getLineInformation(line);
            String prefix = text.substring(startLine.getOffset(), found);
            String suffix = text.substring(foundEnd, startLine.getOffset() + startLine.getLength()).trim();
            PersistentMap<String, EmacsLocalVariableInfo> listVariables = PersistentHashMap.emptyMap();
            for (int l = line + 1; l < document.getNumberOfLines(); l++) {
                IRegion lineInfo = document.getLineInformation(l);
                int lineStart = lineInfo.getOffset();
                int lineEnd = lineStart + lineInfo.getLength();
                String lineText = text.substring(lineStart, Math.min(lineEnd, end));
                if (!lineText.startsWith(prefix)) {
                    return variables;
                }
                int contentStart = lineStart + prefix.length();
                int contentEnd = lineEnd;
                if (!suffix.isEmpty()) {
                    int s = lineText.lastIndexOf(suffix);
                    if (s >= prefix.length()) {
                        contentEnd = lineStart + s;
                    }
                }
                int nameStart = skipBlanks(text, contentStart, contentEnd);
                int colon = text.indexOf(':', nameStart);
                if (colon < 0 || colon >= contentEnd) {
                    return variables;
                }
                int nameEnd = colon;
                while (nameEnd > nameStart && Character.isWhitespace(text.charAt(nameEnd - 1))) {
                    nameEnd--;
                }
                if (text.substring(nameStart, nameEnd).equalsIgnoreCase("End")) {
                    int listEnd = l + 1 < document.getNumberOfLines() ? document.getLineOffset(l + 1) : lineEnd;
                    origins.put(Origin.VAR_LIST, new OriginInfo(Origin.VAR_LIST, startLine.getOffset(), listEnd - startLine.getOffset()));
                    return plusAll(variables, listVariables);
                }
                EmacsSExp.SExp value = new EmacsSExp.ParseState(text, colon + 1, contentEnd).readNext();
                if (value == null || nameStart == nameEnd) {
                    return variables;
                }
                listVariables = plusVariable(listVariables, text, nameStart, nameEnd, value, Origin.VAR_LIST);
            }
            return variables;
        } catch (BadLocationException e) {
            assert Utils.unexpected();
            return variables;
        }
    }

    private static PersistentMap<String, EmacsLocalVariableInfo> plusVariable(PersistentMap<String, EmacsLocalVariableInfo> variables,
            String text, int nameStart, int nameEnd, EmacsSExp.SExp value, Origin origin) {
        String name = text.substring(nameStart, nameEnd);
        // Only mode is matched without regard to case
        if (name.equalsIgnoreCase("mode")) {
            name = "mode";
        }
        String valueText;
        if (value.isSymbol()) {
            valueText = value.getSymbol();
        } else if (value.isString()) {
            valueText = value.getString();
        } else if (value.isInteger()) {
            valueText = value.getInteger().toString();
        } else {
            valueText = value.isLocated() ? text.substring(value.getOffset(), value.getOffset() + value.getLength()) : value.toString();
        }
        return variables.plus(name, new EmacsLocalVariableInfo(name, nameStart, nameEnd - nameStart, valueText,
                                                               value.getOffset(), value.getLength(), value, origin));
    }

    private static PersistentMap<String, EmacsLocalVariableInfo> plusAll(PersistentMap<String, EmacsLocalVariableInfo> variables,
            Map<String, EmacsLocalVariableInfo> more) {
        for (Map.Entry<String, EmacsLocalVariableInfo> e : more.entrySet()) {
            variables = variables.plus(e.getKey(), e.getValue());
        }
        return variables;
    }

    private static int skipBlanks(String text, int i, int end) {
        while (i < end && Character.isWhitespace(text.charAt(i))) {
            i++;
        }
        return i;
    }

    /**
     * @return the variable, or <code>null</code> if it is neither given nor defaulted
     */
    public EmacsLocalVariableInfo get(String variableName) {
        return localVariables.get(variableName);
    }

    public PersistentMap<String, EmacsLocalVariableInfo> getLocalVariables() {
        return localVariables;
    }

    /**
     * @return where the variables of the origin stand, or <code>null</code> if the document has
     *         none of that origin
     */
    public OriginInfo getOriginInfo(Origin origin) {
        return origins.get(origin);
    }

    public boolean hasOrigin(Origin origin) {
        return origins.containsKey(origin);
    }

    // ---------------------------------------------------------------------------------------
    // Names

    /**
     * Charset names as Unicode TR22 compares them: only letters and digits, in lower case, with
     * each 0 that does not follow a digit dropped. "UTF-8", "utf8" and "UTF_008" are all "utf8".
     */
    public static String tr22Transform(String name) {
        StringBuilder sb = new StringBuilder(name.length());
        boolean afterDigit = false;
        for (int i = 0; i < name.length(); i++) {
            char c = name.charAt(i);
            if (c >= '0' && c <= '9') {
                if (c != '0' || afterDigit) {
                    sb.append(c);
                    afterDigit = true;
                }
            } else if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z')) {
                sb.append(Character.toLowerCase(c));
                afterDigit = false;
            } else {
                afterDigit = false;
            }
        }
        return sb.toString();
    }

    /**
     * @return the Emacs coding system for a charset or coding name, or <code>null</code> if
     *         there is none
     */
    public static String emacsCodingName(String charsetOrCodingName) {
        if (charsetOrCodingName == null) {
            return null;
        }
        return EMACS_CODING_NAMES.get(tr22Transform(charsetOrCodingName));
    }

    public static String emacsCodingName(Charset charset) {
        if (charset == null) {
            return null;
        }
        return emacsCodingName(charset.name());
    }

    /**
     * @return the name as it is customarily written in a property line: <code>Mode</code> for
     *         mode, the others unchanged
     */
    public static String prettyVarName(String variableName) {
        if ("mode".equals(variableName)) {
            return "Mode";
        }
        return variableName;
    }

    /**
     * @return the variables that a new file gets from the preferences, in the order they are
     *         written in a property line
     */
    public static Map<String, String> defaultEmacsVariables(IPreferenceStore store) {
        Map<String, String> variables = new LinkedHashMap<>();
        variables.put("mode", "Prolog");
        String coding = emacsCodingName(store.getString("P_SICSTUS_EMACS_ENCODING"));
        if (coding != null) {
            variables.put("coding", coding);
        }
        // The preference means spaces instead of tabs
        variables.put("indent-tabs-mode", store.getBoolean("spacesForTabs") ? "nil" : "t");
        variables.put("prolog-indent-width", Integer.toString(store.getInt("P_DEFAULT_INDENT")));
        variables.put("prolog-paren-indent", Integer.toString(store.getInt("P_INDENT_AFTER_OPEN")));
        variables.put("tab-width", Integer.toString(store.getInt("tabWidth")));
        return variables;
    }

    @Override
    public String toString() {
        return "EmacsLocalVariables " + localVariables.values() + " " + origins.keySet();
    }
}
