package se.melnenex.sicstus.core;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.eclipse.core.resources.ProjectScope;
import org.eclipse.core.runtime.Assert;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.preferences.IScopeContext;
import org.eclipse.core.runtime.preferences.InstanceScope;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IDocumentExtension4;
import se.melnenex.sicstus.core.model.PrologLoadUnitModel;
import se.melnenex.sicstus.core.model.PrologLoadUnitModelManager;
import se.melnenex.sicstus.core.model.PrologModelComment;
import se.melnenex.sicstus.core.model.PrologModelElement;
import se.melnenex.sicstus.core.model.PrologModelPredicate;
import se.melnenex.sicstus.core.model.PrologModelTextElement;
import se.melnenex.sicstus.ide.plugin.Plugin;
import se.melnenex.sicstus.ide.plugin.PluginLog;
import se.melnenex.sicstus.pldoc.PlDocUtils;
import se.melnenex.sicstus.scanner.IName;
import se.melnenex.sicstus.scanner.Name;
import se.melnenex.sicstus.scanner.Term;
import se.melnenex.sicstus.texinfo.LibDocMarkup;
import se.melnenex.sicstus.text.html.HTML2TextReader;
import se.melnenex.sicstus.utils.FourTuple;
import se.melnenex.sicstus.utils.Utils;

@SuppressWarnings("unused")
public final class PrologCore {
    
    @SuppressWarnings("unused")
    private final static String SYSTEM_LINE_SEPARATOR;
    private final static Pattern LIBRARY_DOC_BOL_PATTERN; // disabled (for now)
    private final static Pattern xLIBRARY_DOC_BOL_PATTERN;
    private final static Pattern EOL_COMMENT_PREFIX_PATTERN; // disabled (for now)
    private final static Pattern xEOL_COMMENT_PREFIX_PATTERN;
    
    @SuppressWarnings("unused")
    public static String getDefaultLineDelimiter(final PrologLoadUnitModel model, 
                                                  /* @Nullable */ IDocument document, 
                                                  /* @Nullable */ String text) 
    {
        // Nothing here assigns project, so the project-scope preference lookup below never runs.
        IPrologProject project = null;
        String lineDelimiter = null;
        // 1st, look at the text itself...
        if (text != null && text.length() != 0) {
            lineDelimiter = findLineSeparator(text.toCharArray());
            if (lineDelimiter != null) {
                return lineDelimiter;
            }
        }
        // The model's document is consulted only when no document was passed in; a failure to load
        // it is logged and the later steps go on.
        if (lineDelimiter == null && document == null && model != null) {
            try {
                document = model.getContentsDocument();
            } catch (PrologModelException e) {
                PluginLog.logError(e);
            }
        }
        if (lineDelimiter == null && document != null && document instanceof IDocumentExtension4) {
            lineDelimiter = ((IDocumentExtension4)document).getDefaultLineDelimiter();
        }
        if (lineDelimiter == null && document != null) {
            try {
                // On an empty or single-line document this can return null, so the checks below
                // still apply.
                lineDelimiter = document.getLineDelimiter(0);
            } catch (BadLocationException x) {
                assert Utils.unexpected();
            }
        }
        if (lineDelimiter == null && document != null) {
            // Is the system line separator one of the defined ones of the document?
            String[] delimiters = null;
            delimiters = document.getLegalLineDelimiters();
            // Indexing delimiters[0] below relies on at least one legal delimiter being present.
            Assert.isTrue(delimiters.length > 0);
            for (int i = 0; i < delimiters.length; i++) {
                if (delimiters[i].equals(SYSTEM_LINE_SEPARATOR)) {
                    lineDelimiter = SYSTEM_LINE_SEPARATOR;
                    break;
                }
            }
            
            if (lineDelimiter == null && delimiters.length > 0) {
                // Take the first one.   
                lineDelimiter = delimiters[0];
            }
        }
        // The preference service is only usable while the platform runs; outside it this step is
        // skipped and the "\n" default applies.
        if (lineDelimiter == null && Platform.isRunning()) {
            if (project != null) {
                IScopeContext[] scopeContext = new IScopeContext[1];
                scopeContext[0] = new ProjectScope(project.getProject());
                lineDelimiter = Platform.getPreferencesService().getString("org.eclipse.core.runtime", //$NON-NLS-1$
                                                          "line.separator", //$NON-NLS-1$
                        null, scopeContext);
            }
            if (lineDelimiter == null) {
                IScopeContext[] scopeContext = new IScopeContext[1];
                scopeContext[0] = InstanceScope.INSTANCE;
                lineDelimiter = Platform.getPreferencesService().getString("org.eclipse.core.runtime", //$NON-NLS-1$
                        "line.separator", //$NON-NLS-1$
                        null, scopeContext);
            }
        }
        assert Utils.invariant(lineDelimiter == null || lineDelimiter.length() != 0);
        // An empty delimiter would make every caller join lines with nothing, so it is replaced
        // like null.
        if (lineDelimiter == null || lineDelimiter.length() == 0) {
            assert Utils.unexpected();
            lineDelimiter = "\n";
        }
        assert Utils.invariant(lineDelimiter == null || lineDelimiter.length() != 0);
        return lineDelimiter;

    }

    @SuppressWarnings("unused")
    public static String getDefaultLineDelimiter(/* @Nullable */ final IDocument document,
                                                  /* @Nullable */ final String text)
    {
        return getDefaultLineDelimiter(null, document, text);
    }

    @SuppressWarnings("unused")
    public static String getDefaultLineDelimiter(/* @Nullable */ final IDocument document)
    {
        return getDefaultLineDelimiter(null, document, null);
    }

    @SuppressWarnings("unused")
    public static String getDefaultLineDelimiter(/* @Nullable */ final String text)
    {
        return getDefaultLineDelimiter(null, null, text);
    }

    
    /**
     * Returns the first line break in the text: "a\r\nb" gives "\r\n", "a\rb" gives "\r", "a\nb"
     * gives "\n"; null when there is none or the array is empty.
     */
    public static String findLineSeparator(char[] text) {
        final int length = text.length;
        if (length > 0) {
            char nextChar = text[0];
            for (int i = 0; i < length; i++) {
                final char currentChar = nextChar;
                // A space stands in past the end, so a '\r' in the last position yields "\r" and
                // never reads beyond the array.
                nextChar = i < length - 1 ? text[i + 1] : ' ';
                switch (currentChar) {
                case '\n':
                    return "\n";
                case '\r':
                    return nextChar == '\n' ? "\r\n" : "\r";
                default:
                    continue;
                }
            }
        }
        return null;        
    }
    
    public static boolean isFiniteDomainClauseNeckName(final IName name) {
        if (name == Name.PLUS_COLON ||
            name == Name.MINUS_COLON ||
            name == Name.PLUS_QUESTIONMARK ||
            name == Name.MINUS_QUESTIONMARK ) {
            return true;
        }
        return false;
    }

    /* @returns NORMATIVE documentation in html (if non-null) */
    public static StringBuffer podDocToHTML(StringBuffer podDoc) {
        
        StringBuffer sb = new StringBuffer();
        final List<String> lines;
        
        int firstNonEmptyIndex = -1;
        int lastNonEmptyIndex = -1;
        
        if (podDoc != null) {
            
            {
                // collect the lines, starting at the first non-empty one
                final ArrayList<String> linesList = new ArrayList<>();
                final Matcher m = PrologModelPredicate.SINGLE_LINE_PATTERN.matcher(podDoc);
                int i = 0;
                while (m.find()) {
                    final String line = m.group();
                    if (!line.trim().isEmpty()) {
                        if (firstNonEmptyIndex < 0) {
                            firstNonEmptyIndex = i; 
                        }
                        lastNonEmptyIndex = i;
                    }
                    // Lines before the first non-blank one are dropped, so list position 0 matches
                    // index firstNonEmptyIndex.
                    if (firstNonEmptyIndex >= 0) {
                        linesList.add(line); 
                    }
                    ++i;
                }
                lines = linesList;
            }
            
            // k follows the original line index, so the loop stops once it passes the last
            // non-blank line and the trailing blank lines are left out.
            int k = firstNonEmptyIndex;
            for (String line : lines) {
                if (k <= lastNonEmptyIndex) {
                    sb.append(line).append("<br>");
                    ++k;
                } else {
                    assert Utils.noop();
                    break;
                }
            }
        }
        
        final StringBuffer htmlBuf = sb;
        // The wrapping is added only when there is content, so empty input stays empty.
        if (htmlBuf.length() > 0) {
            htmlBuf.insert(0, "<ul>\n");
            htmlBuf.append("</ul>\n");
        }
        return htmlBuf;
    }
    
    public static PrologModelElement[] getPreceedingComments(final PrologModelTextElement textElement,
                                                             final boolean excludeEmacsLine)
    {
        // The search starts one character before the element so that only comments ending before
        // it are taken.
        return textElement.getModel().getToplevelComments(textElement.getOffset()-1, excludeEmacsLine);
    }

    private static boolean HAS_TESTED_BIPS_DOCS_PARSING = false;
    
    /**
     * Synchronized so that only the first caller gets true, even when threads race.
     */
    private synchronized static boolean shouldTestBipsDocsParsing() {
        if (HAS_TESTED_BIPS_DOCS_PARSING) {
            return false;
        } else {
            HAS_TESTED_BIPS_DOCS_PARSING = true;
            return true;
        }
    }
    
    private final static Pattern BRACKETED_BIPS_MARKUP_PATTERN;
    private final static Pattern BRACKETED_BIPS_MARKUP_HEURISTIC_PATTERN;
        
    /**
     * The cheap checks run first; the full pattern match is done only when the heuristic pattern
     * finds a hit. The body in group 2 must not be blank.
     */
    public static boolean isBipsMarkupBracketedComment(final String commentString) {
        if (commentString.length() >= 4 && 
            commentString.startsWith("/**") && commentString.endsWith("*/") && 
            commentString.contains("@") &&
            commentString.contains("}") &&
            BRACKETED_BIPS_MARKUP_HEURISTIC_PATTERN.matcher(commentString).find()
            ) 
        {
            final Matcher matcher = BRACKETED_BIPS_MARKUP_PATTERN.matcher(commentString);
            if (matcher.matches() && !matcher.group(2).isBlank()) {
                return true;
            } else /* DEV */ {
                return false;
            }
        } else /* mundane case */ {
            return false;
        }
    }
    
    /**
     * Sorts the comments into four results: line-comment library docs, normative pod docs as
     * quoted HTML, bips markup docs, and PlDoc comment strings. Each one is null when nothing was
     * found for it.
     */
    public static FourTuple<StringBuffer, StringBuffer, StringBuffer, List<String>> parseCommentDocs(final PrologModelElement[] comments) {
        
        StringBuffer podDoc = null; /* NORMATIVE (html) */ 
        StringBuffer libraryDoc = null; /* NON-NORMATIVE (our best guess) */
        StringBuffer bipsDoc = null; /* NON-NORMATIVE (texinfo) */
        
        final boolean fooCollectBipsDocs = true;
        final boolean foo = false;
        
        if (foo) {
            testBipsDocsMapParsing(comments);
        }
        
        final boolean fooRelaxesPlDocDetection = true;
        List<String> plDocCommentsTmp = new ArrayList<String>();
        
        final boolean fooKeepAllDocs = true;
        
        for (int k = 0; k < comments.length; k++) {
            
            final PrologModelElement element = comments[k];
            // Only real comments count; recovered ones come from error recovery and are skipped.
            if (!(element instanceof PrologModelComment)) {
                continue;
            } else if (element.isRecovered()) {
                continue;
            }
            
            final String commentString = ((PrologModelComment)element).getText();
            
            if (Plugin.getDefault().getPreferenceStore().getBoolean("P_PARSE_PLDOC")) {
                // A PlDoc run opens with the first PlDoc single-line comment while the list is
                // still empty, and every following comment starting with '%' joins it.
                if ((fooRelaxesPlDocDetection ? plDocCommentsTmp != null && plDocCommentsTmp.isEmpty() : k == 0) && 
                    PlDocUtils.isPlDocSingleLineComment(commentString)) 
                {
                    // At PlDoc *prefix*
                    plDocCommentsTmp.add(commentString);
                } else if (k > 0 &&
                    plDocCommentsTmp != null && !plDocCommentsTmp.isEmpty()) 
                {
                    // Consecutive comments of the same density are assumed to be of same type
                    if (commentString.startsWith("%")){
                        // Once the list has been set to null, every later test of plDocCommentsTmp
                        // fails, so the broken run is never picked up again.
                        plDocCommentsTmp.add(commentString);
                    } else {
                        // Null'ing here means that e.g. plain line comments *in the middle* of an PlDoc comment breaks correct PlDoc parsing.
                        plDocCommentsTmp = null;
                    }
                }
            }
            
            if (commentString.length() >= 1 && commentString.charAt(0) == '%') {
                
                final boolean fooUseGroupMatching = true;
                
                Matcher xbolMatcher;
                // Bol-style comments go only to libraryDoc. The else-if chain makes sure the same
                // line never goes to podDoc as well.
                if (fooUseGroupMatching && (xbolMatcher = xLIBRARY_DOC_BOL_PATTERN.matcher(commentString)).matches()) 
                {
                    if (!fooKeepAllDocs) {
                        podDoc = null;
                    }

                    if (libraryDoc == null) {
                        libraryDoc = new StringBuffer();
                    }
                    final String group;
                    // The group can be null when the optional part did not match; the newline is
                    // added anyway, so the line count is kept.
                    if ((group=xbolMatcher.group(1)) != null) {
                        libraryDoc.append(group);
                    }
                    libraryDoc.append('\n');
                    
                } else if (!fooUseGroupMatching && 
                    (xbolMatcher = LIBRARY_DOC_BOL_PATTERN.matcher(commentString)).find()) 
                {   
                    if (!fooKeepAllDocs) {
                        podDoc = null;
                    }
                    
                    if (libraryDoc == null) {
                        libraryDoc = new StringBuffer();
                    }
                    xbolMatcher.appendReplacement(libraryDoc, "");
                    xbolMatcher.appendTail(libraryDoc);
                    libraryDoc.append('\n');
                    
                } else if (fooKeepAllDocs || // !skip_pod_prefix (default) 
                    libraryDoc == null) 
                {
                    // Line comment ...
                    
                    final Matcher podEolMatcher;
                    boolean fooSkipAsIsPrefix = true; // skip_pod_prefix feature
                    
                    // skip_pod_prefix = NOT isAsIsDocs
                    if (fooSkipAsIsPrefix) {
                        if ((podEolMatcher = xEOL_COMMENT_PREFIX_PATTERN.matcher(commentString))
                                .matches()) 
                        {
                            if (podDoc == null) {
                                podDoc = new StringBuffer();
                            }

                            final String group;
                            // Blank pod lines are dropped here, and podDocToHTML then only has to
                            // trim the ends.
                            if ((group = podEolMatcher.group(1)) != null &&
                                !group.isBlank())
                            {
                                podDoc.append(group);
                                podDoc.append('\n');
                            }
                        }
                    } else {
                        if ((podEolMatcher = EOL_COMMENT_PREFIX_PATTERN.matcher(commentString))
                                .find()) 
                        {   
                            // isAsIsDocs: keeps the rest of the comment after the prefix
                            
                            if (podDoc == null) {
                                podDoc = new StringBuffer();
                            }
                                        
                            podEolMatcher.appendReplacement(podDoc, ""); // isAsIsDocs
                            podEolMatcher.appendTail(podDoc); // isAsIsDocs
                            podDoc.append('\n');
                            
                        }
                    }
                
                }
            } else if (commentString.length() >= 4 &&
                       commentString.startsWith("/*") && commentString.endsWith("*/")) 
            {
                // Block comment
                
                if (fooCollectBipsDocs) {
                    
                    final int lenBefore = bipsDoc == null ? 0 : bipsDoc.length(); 
                    // A block comment that the bips markup took, shown by a longer buffer, is left
                    // out of podDoc.
                    bipsDoc = appendBipsDocs(commentString, bipsDoc);
                    final int lenAfter = bipsDoc == null ? 0 : bipsDoc.length();
                    
                    if (lenBefore < lenAfter) {
                        continue;
                    }
                }
                
                if (podDoc == null) {
                    podDoc = new StringBuffer();
                }
                
                // block comment taken as a line comment: strip the delimiters and padding
                if (commentString.length() > 4) {
                    int i;
                    for (i = 2; i < commentString.length() && commentString.charAt(i) == '*'; ++i) {}
                    for (; i < commentString.length() && commentString.charAt(i) == '-'; ++i) {}
                    // at first non-white code point
                    int cp;
                    while (i < commentString.length() && 
                            Character.isWhitespace(cp = commentString.codePointAt(i))
                            ) 
                    {
                        i += Character.charCount(cp);
                    }
                    int j;
                    // at last non-white code point (plus 1)
                    for (j = commentString.length() - 3; i < j && commentString.charAt(j) == '*'; --j) {}
                    // notice +1: J is 1-point length from I
                    final int len = 1 + j - i;
                    assert Utils.happens(len < 0);
                    // A comment holding only delimiters or padding gives len of 0 or less and adds
                    // nothing.
                    if (len > 0) {
                        podDoc.append(commentString, i, i+len);
                        podDoc.append('\n');
                    }
                }
            } else /* DEV */ {
                assert Utils.unexpected();
                PluginLog.logError("Malformed comment: \"" + commentString + "\"");
            }
        }
        
        final List<String> plDocComments;
        // An empty list is turned into null, so callers only have to test for null.
        if (plDocCommentsTmp != null && !plDocCommentsTmp.isEmpty() ) { 
            plDocComments = plDocCommentsTmp;
        } else {
            plDocComments = null;
        }
        
        StringBuffer podDocHTML; /* NORMATIVE (html) */
        if (podDoc != null) {
            
            // The pod text is quoted as HTML here, so it can be shown as markup afterwards.
            podDocHTML = htmlQuote(podDoc, false);
        } else {
            podDocHTML = null;
        }
        
        return FourTuple.create(libraryDoc, podDocHTML, bipsDoc, plDocComments);
    }
    

    /**
     * Allocates the buffer on the first match only, so a null return means no markup was found.
     * Group 3 of the full match is appended with a newline.
     */
    private static StringBuffer appendBipsDocs(final String commentString, StringBuffer bipsDoc) {
        
        if (commentString.contains("@") && commentString.contains("}") &&
            BRACKETED_BIPS_MARKUP_HEURISTIC_PATTERN.matcher(commentString).find()) 
        {
            final Matcher matcher = BRACKETED_BIPS_MARKUP_PATTERN.matcher(commentString);
            if (matcher.matches()) {
                
                if (bipsDoc == null) {
                    bipsDoc = new StringBuffer();
                }
                
                final String group;
                {
                    // group(3) is the body of the markup comment
                    group = matcher.group(3);
                }
                
                bipsDoc.append(group);
                bipsDoc.append('\n');
            }
        }
        
        return bipsDoc;
    }
    
    // just the slice of parseCommentDocs logic in question (assumes whole trigger comment in string literal)
    public static boolean isBipsDocsBracketedComment(String commentString) {
        if (commentString != null && 
            commentString.startsWith("/*") && commentString.endsWith("*/") && 
            appendBipsDocs(commentString, null/*dummy*/) != null) 
        {
            return true;
        } else {
            return false;
        }
    }
    
    private static void testBipsDocsMapParsing(PrologModelElement[] comments) {
        
        testProcessTexinfo(comments);
     
        boolean fooTestBipsDocs = true;
        boolean fooTestBipsDocsForce = false;
        
        // Runs at most once per session unless forced, because the check is done through
        // shouldTestBipsDocsParsing.
        if (!fooTestBipsDocs || 
            !shouldTestBipsDocsParsing() && !fooTestBipsDocsForce) 
        {
            // avoid repeated testing of sicstus library predicate docs
            return;
        }
        final Map<IPrologElement, String> docsMap = ensureManpDocsMap();
        if (docsMap == null) {
            return;
        }
        
        // Iterates over a copy of the entries, so the loop does not depend on the live map.
        final List<Map.Entry<IPrologElement, String>> entrySet = new ArrayList<Map.Entry<IPrologElement,String>>(docsMap.entrySet());
        for (int i = 0; i < entrySet.size(); ++i) {
            Map.Entry<IPrologElement, String> e = entrySet.get(i);
            final IPrologElement key = e.getKey();
            final String docs = e.getValue();
            
            final CharSequence html = LibDocMarkup.texinfoToHTML(docs);
            if (html != /* DEV */null) {
                String htmlAsString = HTML2TextReader.testHtmlToText(html.toString());
                assert Utils.ignore(htmlAsString);
            }
            assert Utils.ignore(html);
            assert Utils.ignore(key);
        }
        
        assert Utils.noop();
    }
    
    
    private static void testProcessTexinfo(PrologModelElement[] comments) {
        CharSequence exception;
        
        final StringBuffer xTexinfoDoc = extractTexinfoDocs(comments);
        if (xTexinfoDoc == null) {
            return;
        }
        exception = LibDocMarkup.texinfoToHTML(xTexinfoDoc);
        assert Utils.ignore(exception);
    }

    private static StringBuffer extractTexinfoDocs(PrologModelElement[] comments) {
        
        boolean foo = true;
        
        StringBuffer xTexinfoDoc = null;
        
        for (PrologModelElement element : comments) {
            if ((element instanceof PrologModelComment) && !element.isRecovered()) {
                final PrologModelComment comment_ = (PrologModelComment)element;
                String commentString = comment_.getText();
                
                if (commentString.length() >= 1 && commentString.charAt(0) == '%') {
                    
                    final Matcher matcher = xLIBRARY_DOC_BOL_PATTERN.matcher(commentString);
                    if (matcher.matches()) {
                        // texinfo of single-line comments
                        if (xTexinfoDoc == null) {
                            xTexinfoDoc = new StringBuffer();
                        }
                        final String group;
                        if ((group = matcher.group(1)) != null) {
                            xTexinfoDoc.append(group);
                        }
                        xTexinfoDoc.append('\n');
                    }
                } else if (foo && 
                    commentString.length() >= 3 && commentString.startsWith("/**"))
                {
                    // These test assignments only run when the flag is switched on; the second one
                    // overwrites the first.
                    boolean fooTest = false;
                    if (fooTest) {                        
                        commentString = "/** \nHello World */";
                        commentString = "/** #?\nHello World */";
                    }
                    
                    Pattern pattern = BRACKETED_BIPS_MARKUP_PATTERN;
                    boolean fooTest2 = false;
                    if (fooTest2) {
                        pattern = 
                        Pattern.compile("(?s)\\A/\\*+\\h+((\\S+).*?)\\s*\\*+/\\z");
                    }
                    
                    final Matcher matcher = pattern.matcher(commentString);
                    if (matcher.matches()) {
                        if (xTexinfoDoc == null) {
                            xTexinfoDoc = new StringBuffer();
                        }
                        final String group = matcher.group(1);
                        xTexinfoDoc.append(group);
                        xTexinfoDoc.append('\n');
                        assert Utils.noop();
                    } else {
                        assert Utils.noop();
                    }
                } else {
                    assert Utils.noop();
                }
            }
        }
        return xTexinfoDoc;
    }
    
    /** Says if a comment is a "trivial" comment or not. A non-trivial comment contains
     * at least one letter or digit.
     */
    public static boolean isNonTrivialComment(PrologModelComment comment) {
        final String text = comment.getText();
        assert Utils.invariant(!(text.isEmpty()));
        assert Utils.invariant(text.length() > 0 && (
            text.charAt(0) == '%' ||
            (text.length() >= 4 && text.charAt(0) == '/' && text.charAt(1) == '*' &&
            text.charAt(text.length()-2) == '*' && text.charAt(text.length()-1) == '/')
            ));
        if (!text.isEmpty()) {
            final int n = text.length();
            for (int i = 0; i < n; i++) {
                // Checks chars, not code points, so a letter outside the basic plane is not
                // counted.
                if (Character.isLetterOrDigit(text.charAt(i))) {
                    return true;
                }
            }
        }
        return false;
    }

    
    /** Says if a directive (:- or ?-) has a mode/1 or is/2 body, which suppresses singleton warnings.
      * @param term the directive term.
      * @param moduleContext the current module.
      * @return boolean.
    */
    public static boolean isSuppressedSingletonWarningDirective(Term term, IName moduleContext) {

        boolean isSuppressedWarning = false;

        final PrologLoadUnitModelManager.Parts parts = PrologLoadUnitModelManager.getModule(term, moduleContext);
        final Term directive = parts != null ? parts.getTerm() : null;
    
        if (directive != null) {
            Term  C_0 = null;
            if (!(Term.isCompound(directive, Name.COLON_MINUS, 1) || 
                  Term.isCompound(directive, Name.QUESTIONMARK_MINUS, 1))) {
                assert Utils.happens(); // Will trigger sometimes, depending on syntax input
                
            } else { 
                // The body is looked up in the module found for the outer term, so a qualified
                // body like M:mode(...) is still recognised.
                final PrologLoadUnitModelManager.Parts directiveBod =
                        PrologLoadUnitModelManager.getModule(directive.getArg(0), parts.getModule());
                
                C_0 = directiveBod != null ? directiveBod.getTerm() : null;
                             
                if (C_0 != null) {
                    if (C_0.isCompound(Name.MODE, 1)) {
                        isSuppressedWarning = true;           
                    } else if (C_0.isCompound(Name.IS, 2)) {
                        isSuppressedWarning = true;
                    }
                }
            }
        }

        return isSuppressedWarning;
    }

}
