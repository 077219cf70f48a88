/*
 * Converts a block of Prolog line comments written in PlDoc style into HTML, and returns null
 * whenever the lines do not fit the expected layout. plDocToHTML first has splitPlDocParts check
 * the layout and split the lines into mode declarations, free text and @tag lines. toLibDoc then
 * merges the mode lines into whole Prolog terms using a small operator table, groups the tag lines
 * by tag, and builds one LibDoc definition list, which LibDocMarkup.libDocToHTML renders. The only
 * shared state is the compiled patterns and string constants, which are never modified.
 */
package se.melnenex.sicstus.pldoc;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.jface.text.IRegion;

import se.melnenex.sicstus.scanner.Name;
import se.melnenex.sicstus.scanner.Operators;
import se.melnenex.sicstus.scanner.Parser;
import se.melnenex.sicstus.scanner.Scanner;
import se.melnenex.sicstus.scanner.Syntax;
import se.melnenex.sicstus.scanner.Term;
import se.melnenex.sicstus.scanner.TokenStream;
import se.melnenex.sicstus.texinfo.LibDoc;
import se.melnenex.sicstus.texinfo.LibDocMarkup;
import se.melnenex.sicstus.ui.utils.RegionUtils;
import se.melnenex.sicstus.utils.Utils;

/**
 * Utility methods and patterns related to PlDoc.
 */
public class PlDocUtils {

    /**
     * Separates the first word of a tag's text from the rest; it is used with a limit of 2, so
     * only the first run of whitespace splits.
     */
    private static final Pattern WHITESPACE_PATTERN = Pattern
            .compile("\\p{javaWhitespace}+");
    private static final Pattern LEADINGWHITESPACE_PATTERN = Pattern
            .compile("^(\\p{javaWhitespace}+)");
    private static final Pattern KEYWORD_PATTERN = Pattern.compile("^@([a-zA-Z]+)\\p{javaWhitespace}(.*)$");


    private PlDocUtils() {}
    
    /**
     * Marker that opens a PlDoc comment; a line counts as one only when a whitespace character
     * follows the marker.
     */
    public static final String PLDOC_PREFIX = "%!";      

    /**
     * Requires at least one character after "%!", and that character must be whitespace: "%! foo"
     * gives true, while "%!foo" and a bare "%!" give false.
     */
    public static boolean isPlDocSingleLineComment(String tokenText) {
        String prefix = PLDOC_PREFIX;
        if (tokenText.startsWith(prefix) && tokenText.length() >= prefix.length() + 1) {
            return Character.isWhitespace(tokenText.codePointAt(prefix.length()));
        }
        return false;
    }

    /**
     * True for a line starting with a single "%", which includes "%!" lines, and false for "%%";
     * it is checked only in the assertion in stripPlDocPrefix.
     */
    private static boolean isPlDocSingleLineInnerComment(String s) {
        if (s.startsWith("%") && !s.startsWith("%%")) {
            return true;
        }
        return false;
    }

    /**
     * Returns null when splitPlDocParts rejects the layout or toLibDoc cannot handle the mode
     * lines or tags; otherwise returns the HTML rendered from the LibDoc tree.
     */
    public static CharSequence plDocToHTML(List<String> comments) {
        PlDocParts parts = splitPlDocParts(comments);
        if (parts == null) return null;
        return plDocToHTML(parts.iTypeAndMode, parts.iMarkDown, parts.iKeywordList);
    }

    private static CharSequence plDocToHTML(List<String> typeAndMode, List<String> markDown, List<String> keywordList) {
        List<LibDoc.Markup> libDoc = toLibDoc(typeAndMode,markDown,keywordList);
        if (libDoc != null) {
            CharSequence html = LibDocMarkup.libDocToHTML(libDoc);
            return html;
        }
        return null;
    }

    /**
     * Builds one definition list. Its row header holds one item per mode declaration, and its body
     * holds the text paragraphs followed by one sub-list per tag group. Returns null if some mode
     * lines never parse, or if an unknown tag or a stray text line appears.
     */
    private static List<LibDoc.Markup> toLibDoc(List<String> typeAndMode, List<String> markDown, List<String> keywordList) {
        List<LibDoc.Markup> markup = new ArrayList<>();

        //
        // Defined
        //
        
        List<List<LibDoc.Markup>> defined = new ArrayList<>();
        
        List<List<String>> mergedTypeAndMode = new ArrayList<>();
        
        boolean fooMergeSplitGoals = true;
        
        if (fooMergeSplitGoals) {
            Operators operators = new Operators(1,false);
            // install the prefix operators used in PlDoc mode declarations
            operators.mergeOperator(Operators.makeOperator(Name.COLON,500,16,false),null);
            operators.mergeOperator(Operators.makeOperator(Name.QUESTIONMARK,500,16,false),null);
            operators.mergeOperator(Operators.makeOperator(Name.AT_SIGN,500,16,false),null);
            operators.mergeOperator(Operators.makeOperator(Name.EXCLAMATIONMARK,500,16,false),null);
            operators.mergeOperator(Operators.makeOperator(Name.PLUS_PLUS,500,16,false),null);
            operators.mergeOperator(Operators.makeOperator(Name.SLASHSLASH,500,256,false),null);
            Syntax syntax = new Syntax(operators, false);
            StringBuilder b = new StringBuilder();
            int lastSuccess = -1;
            for (int i=0; i <typeAndMode.size(); i++) {
                String t = typeAndMode.get(i);
                if (b.length()>0) b.append('\n');
                b.append(t);
                var source = Scanner.builder().withSyntax(syntax).withSource(b).build();
                TokenStream ts = new TokenStream(source);
                Parser parser = new Parser(ts,syntax);
                Term term = parser.nextTerm(false);
                if (term == null || term.isRecovered()) {
                    assert Utils.noop();

                } else {
                    mergedTypeAndMode.add(List.of(b.toString().trim()));
                    b.setLength(0);
                    lastSuccess = i;
                }
            }
            // Lines after the last success are retried from scratch, this time with a newline and
            // end dot appended to the buffer and the parser called with true.
            int lastFailure = lastSuccess + 1;
            if (lastFailure < typeAndMode.size()) {
                b.setLength(0);
                for (int i=lastFailure; i <typeAndMode.size(); i++) {
                    String t = typeAndMode.get(i);
                    if (b.length()>0) b.append('\n');
                    b.append(t);
                    var source = Scanner.builder().withSyntax(syntax).withSource(b+"\n.").build();
                    TokenStream ts = new TokenStream(source);
                    Parser parser = new Parser(ts,syntax);
                    Term term = parser.nextTerm(true);
                    if (term == null || term.isRecovered()) {
                        assert Utils.noop();
                    } else {
                        mergedTypeAndMode.add(List.of(b.toString().trim())); 
                        b.setLength(0);
                        lastSuccess = i;                
                    }
                    
                }
                // Any lines still unparsed after the retry make the whole comment unusable.
                lastFailure = lastSuccess + 1;
                if (lastFailure < typeAndMode.size()) {
                    assert Utils.unexpected();
                    return null;
                }
            }
        } else {
            for (String t : typeAndMode) {
                mergedTypeAndMode.add(List.of(t.trim()));
            }
        }
        
        // Each merged declaration becomes a separate header item, so a two-line declaration shows
        // as one item whose text keeps its inner newline.
        for (List<String> tl : mergedTypeAndMode) {
            List<LibDoc.Markup> tlMarkup = new ArrayList<>();
            for (String t : tl) {
                tlMarkup.add(new LibDocMarkup.LibDocText(t));
            }
            defined.add(tlMarkup);
        }

        //
        // Content
        //
        List<LibDoc.Markup> contentsLibDoc = new ArrayList<>();

        // The text lines are copied before blank lines are stripped from both ends, whereas the
        // keyword list below is trimmed in place.
        markDown = removeLeadingAndTrailingBlankStrings(new ArrayList<String>(markDown));

        if (!markDown.isEmpty()) {
            contentsLibDoc.addAll(markDownToLibDoc(markDown, new ArrayList<>()));
        }

        keywordList = removeLeadingAndTrailingBlankStrings(keywordList);

        if (!keywordList.isEmpty()) {
            // Groups tag paragraphs by tag in first-seen order; each entry is the tag line
            // followed by its continuation lines, and "param" is filed under "arg" so both render
            // together.
            Map<String, List<List<String>>> tags = new LinkedHashMap<>();
            List<String> currentEntry = null;
            for (int i = 0; i < keywordList.size(); i++) {
                String k = keywordList.get(i);
                Matcher matcher = KEYWORD_PATTERN.matcher(k.trim());
                if (matcher.matches()) {
                    // A new tagged paragraph
                    String tag = matcher.group(1);
                    if (Arrays.asList("arg", "param").contains(tag)) {
                        currentEntry = new ArrayList<>();
                        currentEntry.add(k);
                        tags.computeIfAbsent("arg", ignore -> new ArrayList<>()).add(currentEntry);
                    } else if (Arrays.asList("throws", "error").contains(tag)) {
                        currentEntry = new ArrayList<>();
                        currentEntry.add(k);
                        tags.computeIfAbsent(tag, ignore -> new ArrayList<>()).add(currentEntry);
                    } else if (Arrays.asList("author").contains(tag)) {
                        currentEntry = new ArrayList<>();
                        currentEntry.add(k);
                        tags.computeIfAbsent(tag, ignore -> new ArrayList<>()).add(currentEntry);
                    } else if (Arrays.asList("see", "deprecated", "compat", "license", "bug", "tbd").contains(tag)) {
                        currentEntry = new ArrayList<>();
                        currentEntry.add(k);
                        tags.computeIfAbsent(tag, ignore -> new ArrayList<>()).add(currentEntry);
                    } else {
                        assert Utils.unexpected();
                        return null;
                    }
                    assert Utils.noop();
                } else {
                    // A line that is not a tag line continues the latest tag's paragraph; such a
                    // line before any tag makes the comment unusable.
                    assert Utils.happens(currentEntry == null);
                    if (currentEntry == null) return null;
                    currentEntry.add(k);
                }
            }

            List<LibDoc.Markup> keywordListLibDoc = new ArrayList<>();

            // Output order comes from this list, not from the order tags appear in the comment, so
            // an @author written before an @arg still renders after it.
            for (String tag : Arrays.asList("arg", "throws", "error", "author", "see", "deprecated", "compat", "bug",
                    "tbd")) {
                List<List<String>> entries = tags.get(tag);
                if (entries != null) {
                    String tagTitle;
                    switch (tag) {
                        case "arg":
                            // title of the definition list for arguments depends on
                            // how many arguments there are.
                            tagTitle = entries.size() == 1 ? "Argument" : "Arguments";
                            // For arguments, the first word of each entry is wrapped in the "code"
                            // style and then the "i" style; throws and error below instead take a
                            // whole leading Prolog term as that prefix.
                            keywordListLibDoc.add(keyWordEntriesToLibDoc(entries, tagTitle,
                                    Arrays.asList( "code" , "i")));
                            break;
                        case "throws":
                            tagTitle = "Throws";
                            keywordListLibDoc.add(keyWordEntriesToLibDoc(entries, tagTitle, Arrays.asList("term","code","i")));
                            break;
                        case "error":
                            // title of the definition list for errors depends on
                            // how many errors there are.
                            tagTitle = entries.size() == 1 ? "Error" : "Errors";
                            keywordListLibDoc.add(keyWordEntriesToLibDoc(entries, tagTitle, Arrays.asList("term", "code", "i")));
                            break;
                        case "author":
                            tagTitle = entries.size() == 1 ? "Author" : "Authors";
                            keywordListLibDoc.add(keyWordEntriesToLibDoc(entries, tagTitle));
                            break;
                        case "see":
                            tagTitle = "See";
                            keywordListLibDoc.add(keyWordEntriesToLibDoc(entries, tagTitle));
                            break;
                        case "deprecated":
                            tagTitle = "Deprecated";
                            keywordListLibDoc.add(keyWordEntriesToLibDoc(entries, tagTitle));
                            break;
                        case "compat":
                            tagTitle = "Compatibility";
                            keywordListLibDoc.add(keyWordEntriesToLibDoc(entries, tagTitle));
                            break;
                        case "bug":
                            tagTitle = "Bugs";
                            keywordListLibDoc.add(keyWordEntriesToLibDoc(entries, tagTitle));
                            break;
                        case "tbd":
                            tagTitle = "To be done";
                            keywordListLibDoc.add(keyWordEntriesToLibDoc(entries, tagTitle));
                            break;
                        default:
                            assert Utils.invariant(false);
                            return null;
                    }
                }
            }

            contentsLibDoc.addAll(keywordListLibDoc);
        }
        
        // The outer list passes "code" as its second argument, whereas the per-tag lists built by
        // keyWordEntriesToLibDoc pass null.
        String indicator =  "code";

        markup.add(new LibDocMarkup.LibDocDefinitionList(
            Arrays.asList(
                new LibDocMarkup.LibDocDefinedRow(
                    defined, 
                    Arrays.asList(contentsLibDoc)))
            , indicator
            ));

        return markup;
    }

    /**
     * Variant for tags whose text has no styled leading part.
     */
    private static LibDoc.Markup keyWordEntriesToLibDoc(List<List<String>> entries, String tagTitle) {
        return keyWordEntriesToLibDoc(entries,tagTitle,Collections.emptyList());
    }

    /**
     * Renders every entry of one tag as a definition list titled tagTitle, with a LibDocParagraph
     * between entries. When firstWordStyles is non-empty, the start of each entry's text is split
     * off as a prefix and wrapped in those styles in order, the last one outermost. A leading
     * "term" style means the prefix is a whole Prolog term rather than a word.
     */
    private static LibDoc.Markup keyWordEntriesToLibDoc(List<List<String>> entries, String tagTitle, List<String> firstWordStyles) {
        List<LibDoc.Markup> libDoc = new ArrayList<>();
        for (List<String> entry : entries) {
            assert Utils.invariant(!entry.isEmpty());
            Matcher matcher = KEYWORD_PATTERN.matcher(entry.get(0).trim());
            
            if (matcher.matches()) {
                String suffix = matcher.group(2);
                assert Utils.invariant(suffix != null);

                List<String> entryMarkup = new ArrayList<>(entry);
                
                String prefix = null;
                List<String> styles = firstWordStyles;
                
                if (!firstWordStyles.isEmpty()) {
                    // Example: for "@error type_error(integer, X) if X is unbound", if initialTerm
                    // parses the leading term, the prefix is "type_error(integer, X)" and the
                    // suffix is "if X is unbound". If it returns null, there is no prefix and the
                    // text is kept whole, though "term" has already been dropped from the styles.
                    if ("term".equals(firstWordStyles.get(0))) {
                        styles = firstWordStyles.subList(1, firstWordStyles.size());
                        Term term = initialTerm (suffix);
                        if (term != null) {
                            IRegion termRegion = term.getBracketedCST().getTermRegion();
                            prefix= suffix.substring(termRegion.getOffset(), RegionUtils.exclusiveEnd(termRegion));
                            suffix = trimLeadingWhitespace(suffix.substring(RegionUtils.exclusiveEnd(termRegion)));
                        }                        
                    } else {
                        // the first word becomes the prefix, the rest the suffix
                        String trimmed = trimLeadingWhitespace(suffix);
                        // Example: for "@arg Foo the input value", prefix becomes "Foo" and suffix
                        // becomes "the input value"; for "@arg Foo" the suffix is empty.
                        String[] split = WHITESPACE_PATTERN.split(trimmed, 2);
                        prefix = split[0];
                        if (split.length > 1) {
                            suffix = split[1];
                        } else {
                            suffix = "";
                        }                       
                    }
                }
                
                // An empty suffix drops the tag line, leaving only the prefix and any continuation
                // lines. Otherwise the tag line is replaced by the suffix, preceded by a space
                // when a prefix will sit in front of it.
                if (suffix.isEmpty()) {
                    entryMarkup.remove(0);
                } else {
                    entryMarkup.set(0, ((prefix==null)?"":" ") + suffix);
                }
                List<LibDoc.Markup> entryLibDoc = markDownToLibDoc(entryMarkup, new ArrayList<>());
                
                if (prefix != null) {
                    LibDoc.Markup styledPrefix = new LibDocMarkup.LibDocText(prefix);
                    // Each style wraps the previous result, so with "code" then "i" the "i" style
                    // ends up outermost.
                    for (String style : styles) {
                        styledPrefix = new LibDocMarkup.LibDocStyled(List.of(styledPrefix), style);
                    }
                    entryLibDoc.add(0, styledPrefix);
                }
                
                // Entries after the first are separated from the one before by a paragraph break.
                if (!libDoc.isEmpty()) {
                    libDoc.add(LibDocMarkup.LibDocParagraph.INSTANCE);
                }
                libDoc.addAll(entryLibDoc);
            } else {
                assert Utils.unexpected();
            }
        }

        return new LibDocMarkup.LibDocDefinitionList(
            Arrays.asList(
                new LibDocMarkup.LibDocDefinedRow(
                    Arrays.asList(Arrays.asList(new LibDocMarkup.LibDocText(tagTitle))),
                    Arrays.asList(libDoc)))
            , null);
    }

    /**
     * Removes the first run of whitespace; a string with no leading whitespace, including the
     * empty string, is returned unchanged.
     */
    private static String trimLeadingWhitespace(String string) {
        String trimmed;
        Matcher leadingWhitespaceMatcher = LEADINGWHITESPACE_PATTERN.matcher(string);
        if (leadingWhitespaceMatcher.lookingAt()) {
            trimmed = string.substring(leadingWhitespaceMatcher.end(1));
        } else {
            trimmed = string;
        }
        return trimmed;
    }

    /**
     * Parses the Prolog term at the start of termAndText using an operator table from Operators(1,
     * true), unlike the mode-declaration table in toLibDoc. Returns that term, whose region
     * offsets index into termAndText, or null if no complete term results.
     */
    private static Term initialTerm(String termAndText) {
        // Parse a leading Prolog term from the string
        Syntax syntax = new Syntax(new Operators(1, true), false);
        var source = Scanner.builder().withSyntax(syntax).withSource(termAndText).build();
        TokenStream ts = new TokenStream(source);
        Parser parser = new Parser(ts, syntax);
        Term term = parser.nextTerm(true);
        if (term != null) {
            IRegion termRegion = term.getBracketedCST().getTermRegion();
            if (termRegion == null) {                
                assert Utils.unexpected();
            } else {
                int start = 0;                
                int exclusiveEnd = RegionUtils.exclusiveEnd(termRegion);
                
                // A recovered term that ends at the end of the text, or just before whitespace, is
                // parsed again on its own with a newline and end dot added, so a term followed by
                // prose may still be accepted.
                if (term.isRecovered()) {                    
                    if ((termAndText.length() == exclusiveEnd || (termAndText.length() > exclusiveEnd &&  Character.isWhitespace(termAndText.codePointAt(exclusiveEnd))))) {
                        // retry with the term text alone, terminated by an end dot
                        String termText = termAndText.substring(start, exclusiveEnd)+"\n.";
                        source = Scanner.builder().withSyntax(syntax).withSource(termText).build();
                        ts = new TokenStream(source);
                        parser = new Parser(ts, syntax);
                        term = parser.nextTerm(false);
                    }
                }
            }
        }

        // A term that is still recovered after the retry, or that was not eligible for it, counts
        // as no usable term.
        if (term == null || term.isRecovered()) {
            return null;
        } else {
            return term;
        }
    }

    /**
     * Appends each line to markDownLibDoc as its own text node, with a LibDocParagraph between
     * consecutive lines. Returns that same list, so callers can insert in front of it.
     */
    private static List<LibDoc.Markup> markDownToLibDoc(List<String> markDown, List<LibDoc.Markup> markDownLibDoc) {
        for (int i = 0; i < markDown.size(); i++) {
            String m = markDown.get(i);
            if (i > 0) {
                markDownLibDoc.add(LibDocMarkup.LibDocParagraph.INSTANCE);
            }
            markDownLibDoc.add(new LibDocMarkup.LibDocText(m));
        }

        return markDownLibDoc;
    }

    /**
     * Holds the three line groups found by splitPlDocParts, with comment markers already stripped;
     * none of the lists may be null.
     */
    private static class PlDocParts {
        private final List<String> iTypeAndMode;
        private final List<String> iMarkDown;
        private final List<String> iKeywordList;

        private PlDocParts(List<String> typeAndMode, List<String> markDown, List<String> keywordList) {
            iTypeAndMode = Objects.requireNonNull(typeAndMode);
            iMarkDown = Objects.requireNonNull(markDown);
            iKeywordList = Objects.requireNonNull(keywordList);
        }

        public static PlDocParts create(List<String> typeAndMode, List<String> markDown, List<String> keywordList) {
            return new PlDocParts(Objects.requireNonNull(typeAndMode), Objects.requireNonNull(markDown),
                    Objects.requireNonNull(keywordList));
        }

    }

    private static PlDocParts splitPlDocParts(List<String> comments) {
        int firstType = -1; // index of first TypeAndMode line
        int lastType = -1; // index of last TypeAndMode line
        int last = -1; // index of last PlDoc line

        boolean inPlDoc = false; // parsing TypeAndMode OR (MarkDown OR keywordList)
        for (int i = 0; i < comments.size(); i++) {
            String s = comments.get(i);
            boolean isPlDocStart = isPlDocSingleLineComment(s);
            if (isPlDocStart) {
                if (!inPlDoc) {
                    if (i != 0) {
                        return null;
                    } else {
                        firstType = i;
                    }
                } else {
                    // A later "%!" line is accepted only if it directly follows the previous "%!"
                    // line.
                    if (i != lastType + 1) return null;
                }
                lastType = i;
                last = i;
                inPlDoc = true;
            } else { // not new plDocSingleLineComment
                if (!inPlDoc) {
                    return null;
                } else {
                    if (s.startsWith("%%")) {
                        return null;
                    }
                    last = i;
                }
            }
        }

        List<String> typeAndMode = new ArrayList<>();
        List<String> markDown = new ArrayList<>();
        List<String> keywordList = new ArrayList<>();

        // This holds for any non-empty list that got through the loop; an empty list skips it and
        // yields three empty lists.
        if (firstType == 0 && last == comments.size() - 1) {
            int i;
            for (i = firstType; i <= lastType; i++) {
                String s = comments.get(i);
                // A mode line with nothing after the prefix rejects the whole comment.
                String contents = stripPlDocPrefix(s);
                if (contents.isBlank()) {
                    return null;
                }
                typeAndMode.add(contents);
            }

            for (; i < comments.size(); i++) {
                String s = comments.get(i);
                String contents = stripPlDocPrefix(s);
                String trim = contents.trim();
                // Text lines run until the first line whose trimmed content matches
                // KEYWORD_PATTERN; an "@" line that does not match, such as a bare "@see", stays
                // as text.
                if (!trim.startsWith("@")) {
                    markDown.add(contents);
                } else {
                    if (KEYWORD_PATTERN.matcher(trim).matches()) {
                        break;
                    } else {
                        markDown.add(contents);
                    }
                }
            }

            // Every remaining line, tag or not, goes to the keyword list, where toLibDoc treats
            // the non-tag lines as continuations.
            for (; i < comments.size(); i++) {
                String s = comments.get(i);
                String contents = stripPlDocPrefix(s);
                keywordList.add(contents);
            }
        }

        return PlDocParts.create(typeAndMode, markDown, keywordList);
    }

    /**
     * Removes blank entries from the front and then from the back, in place, and returns the same
     * list, which must therefore be modifiable; an all-blank list ends up empty.
     */
    private static List<String> removeLeadingAndTrailingBlankStrings(List<String> strings) {
        ListIterator<String> iter = strings.listIterator();
        while (iter.hasNext()) {
            if (iter.next().trim().isBlank()) {
                iter.remove();
            } else {
                break;
            }
        }
        ListIterator<String> iter1 = strings.listIterator(strings.size());
        while (iter1.hasPrevious()) {
            if (iter1.previous().trim().isBlank()) {
                iter1.remove();
            } else {
                break;
            }
        }

        return strings;
    }

    /**
     * Turns a comment line into its text. "%! foo" becomes " foo", with the whitespace character
     * after "%!" replaced by a single space, and "% text" becomes " text" by dropping the first
     * character.
     */
    private static String stripPlDocPrefix(String comment) {
        assert Utils.invariant(isPlDocSingleLineComment(comment) || isPlDocSingleLineInnerComment(comment));
        String result;
        if (comment.startsWith(PLDOC_PREFIX)) {
            result = SINGLE_SPACE + comment.substring(PLDOC_PREFIX.length() + 1);
        } else {
            result = comment.substring(1);
        }
        assert Utils.invariant(!result.startsWith("%"));
        return result;
    }

    /**
     * Put by stripPlDocPrefix in place of the whitespace character that follows "%!".
     */
    private static final String SINGLE_SPACE = " ";
}
