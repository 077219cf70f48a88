package se.melnenex.sicstus.core;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.eclipse.core.filesystem.EFS;
import org.eclipse.core.filesystem.IFileStore;
import org.eclipse.core.filesystem.URIUtil;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.osgi.framework.Bundle;
import se.melnenex.sicstus.core.model.MetaInfo;
import se.melnenex.sicstus.core.model.PrologLoadUnitModel;
import se.melnenex.sicstus.ide.plugin.Plugin;
import se.melnenex.sicstus.ide.plugin.PluginLog;
import se.melnenex.sicstus.pldoc.PlDocUtils;
import se.melnenex.sicstus.scanner.IArithmeticOperationReference;
import se.melnenex.sicstus.scanner.IDirectiveReference;
import se.melnenex.sicstus.scanner.IIndexicalReference;
import se.melnenex.sicstus.scanner.IIteratorReference;
import se.melnenex.sicstus.scanner.IQualifiedFunctorReference;
import se.melnenex.sicstus.scanner.Operators;
import se.melnenex.sicstus.scanner.Parser;
import se.melnenex.sicstus.scanner.Scanner;
import se.melnenex.sicstus.scanner.Syntax;
import se.melnenex.sicstus.scanner.Term;
import se.melnenex.sicstus.scanner.TokenStream;
import se.melnenex.sicstus.texinfo.LibDocMarkup;
import se.melnenex.sicstus.utils.Utils;

public final class PrologCore
{
    private static Map<IPrologElement, String> manpDocumentationMap;

    private static String get_elif_1_directive_default_documentation()
    {
        return "@page@node mpg-ref-if\n"
               + "@subsection @code{elif/1} (when used as a directive) @annotations{@declarationAnn{}}\n\n"
               + "@subheading Synopsis\n\n"
               + "Conditional compilation directives\n"
               + "@example\n"
               + "@group\n"
               + ":- if(Test).\n"
               + "...\n"
               + ":- elif(Test).\n"
               + "...\n"
               + ":- elif(Test).\n"
               + "...\n"
               + ":- else.\n"
               + "...\n"
               + ":- endif.\n"
               + "@end group\n"
               + "@end example\n"
               + "See the manual for details\n\n";
    }


    private static String get_else_0_directive_default_documentation()
    {
        return "@page@node mpg-ref-if\n"
               + "@subsection @code{else/0} (when used as a directive) @annotations{@declarationAnn{}}\n\n"
               + "@subheading Synopsis\n\n"
               + "Conditional compilation directives\n"
               + "@example\n"
               + "@group\n"
               + ":- if(Test).\n"
               + "...\n"
               + ":- elif(Test).\n"
               + "...\n"
               + ":- elif(Test).\n"
               + "...\n"
               + ":- else.\n"
               + "...\n"
               + ":- endif.\n"
               + "@end group\n"
               + "@end example\n"
               + "See the manual for details\n\n";
    }


    private static String get_endif_0_directive_default_documentation()
    {
        return "@page@node mpg-ref-if\n"
               + "@subsection @code{endif/0} (when used as a directive) @annotations{@declarationAnn{}}\n\n"
               + "@subheading Synopsis\n\n"
               + "Conditional compilation directives\n"
               + "@example\n"
               + "@group\n"
               + ":- if(Test).\n"
               + "...\n"
               + ":- elif(Test).\n"
               + "...\n"
               + ":- elif(Test).\n"
               + "...\n"
               + ":- else.\n"
               + "...\n"
               + ":- endif.\n"
               + "@end group\n"
               + "@end example\n"
               + "See the manual for details\n\n";
    }

    /**
     * Copies only arithmetic, iterator, indexical and directive entries from the legacy map. An
     * entry already in the target map keeps its value there and counts as an unexpected duplicate.
     */
    private static void adjoinLegagacyMap (Map<IPrologElement, String> manpDocumentationMap, HashMap<IPrologElement, String> legacyManpDocumentationMap)
    {
        for (Map.Entry<IPrologElement, String> e : legacyManpDocumentationMap.entrySet())
        {
            IPrologElement key = e.getKey();
            assert Utils.noop();
            if (key instanceof IArithmeticOperationReference || key instanceof IIteratorReference || key instanceof IIndexicalReference || key instanceof IDirectiveReference)
            {
                if (!manpDocumentationMap.containsKey(key))
                {
                    manpDocumentationMap.put(key, e.getValue());
                }
                else
                {
                    assert Utils.unexpected();
                }
            }
        }
    }

    /**
     * Clears the cached map under the class lock so that the next lookup rebuilds it.
     */
    private static void clearCachedVMDocs()
    {
        synchronized (PrologCore.class)
        {
            manpDocumentationMap = null;
        }
    }
    /**
     * Returns null when there is no doc directory or the resolved URL is malformed; the malformed
     * case is logged.
     */
    private static URL getManpZipURL()
    {
        URI docDirURI = getDevsysDocURI();
        if (docDirURI != null)
        {
            try
            {
                return docDirURI.resolve("manp.zip").toURL();
            }
            catch (MalformedURLException e)
            {
                PluginLog.logError(e);
                return null;
            }
        }
        else
        {
            return null;
        }
    }


    private static URL getLegacyManpZipURL()
    {
        String docBundleID = "se.melnenex.sicstus.doc.content";
        Bundle bundle = Platform.getBundle(docBundleID);
        if (bundle != null)
        {
            // $nl$ lets FileLocator pick a locale-specific copy of the archive inside the doc
            // bundle.
            return FileLocator.find(bundle, new Path("$nl$/sicstushtml/manp.zip"), null);
        }
        else
        {
            return null;
        }
    }

    public static Term readFromString (String source)
    {
        // Uses the same default operator table as the parser factories below.
        return readFromString(source, new Operators(1, true));
    }


    public static Term readFromString (String source, Operators operators)
    {
        Scanner scanner = Scanner.builder().withSource(source).build();
        Parser parser = new Parser(new TokenStream(scanner), operators);
        // Reads only the first term; any text after it is ignored.
        return parser.nextTerm(false);
    }
    
    public static Term readFromString (String source, Syntax syntax)
    {
        Scanner scanner = Scanner.builder().withSyntax(syntax).withSource(source).build();
        return new Parser(new TokenStream(scanner), syntax).nextTerm(false);
    }

    /**
     * Returns null for a missing file, unreadable contents or a CoreException. The content stream
     * is always closed once it has been opened.
     */
    public static Parser fileParser(IFile fileResource)
    {
        Parser result = null;
        if (fileResource != null && fileResource.exists())
        {
            // With force false, getContents fails rather than reading a resource that is out of
            // sync with the file system.
            boolean force = false;
            InputStream contentStream = null;
            try
            {
                contentStream = fileResource.getContents(force);
                if (contentStream != null)
                {
                    StringBuilder str = Utils.readAll(contentStream, fileResource.getCharset());
                    if (str != null)
                    {
                        Scanner scanner = Scanner.builder().withSource(str.toString()).build();
                        result = new Parser(new TokenStream(scanner), new Operators(1, true));
                    }
                }
            }
            catch (CoreException e)
            {
                PluginLog.logError(e);
            }
            finally
            {
                if (contentStream != null)
                {
                    try
                    {
                        contentStream.close();
                    }
                    catch (IOException e)
                    {
                        PluginLog.logError(e);
                    }
                }
            }
        }
        return result;
    }


    /**
     * Returns null on any read failure. The connection's content encoding is used when present,
     * otherwise the caller's default.
     */
    public static Parser parser(URI fileURI, String defaultEncoding)
    {
        Parser result = null;
        URLConnection connection = null;
        InputStream contentStream = null;
        try
        {
            connection = fileURI.toURL().openConnection();
            String encoding = connection.getContentEncoding();
            contentStream = connection.getInputStream();
            StringBuilder str = Utils.readAll(contentStream, encoding != null ? encoding : defaultEncoding);
            if (str != null)
            {
                Scanner scanner = Scanner.builder().withSource(str.toString()).build();
                result = new Parser(new TokenStream(scanner), new Operators(1, true));
            }
        }
        catch (MalformedURLException e)
        {
            PluginLog.logError(e);
        }
        catch (FileNotFoundException e)
        {
            assert Utils.unexpected();
        }
        catch (IOException e)
        {
            PluginLog.logError(e);
        }
        finally
        {
            if (contentStream != null)
            {
                try
                {
                    contentStream.close();
                }
                catch (IOException e)
                {
                    PluginLog.logError(e);
                }
            }
        }
        return result;
    }

    public static Parser parser(String code)
    {
        Scanner scanner = Scanner.builder().withSource(code).build();
        return new Parser(new TokenStream(scanner), new Operators(1, true));
    }

    private static final Pattern PATTERN_QUOTE;
    private static final Pattern PATTERN_LT;
    private static final Pattern PATTERN_GT;
    private static final Pattern PATTERN_AMP;
    private static final Pattern PATTERN_NL;
    
    public static CharSequence makeinfoToHTML(CharSequence makeinfoDoc)
    {
        // The Texinfo parser is used unless the fallback is forced by preference. If it returns
        // null, the legacy regex converter is used instead.
        boolean useTexinfoParser = !Plugin.getDefault().getPreferenceStore().getBoolean("P_FORCE_FALLBACK_TEXINFO_PARSER");
        if (useTexinfoParser)
        {
            CharSequence markup = LibDocMarkup.texinfoToHTML(makeinfoDoc);
            if (markup != null)
            {
                return markup;
            }
            else
            {
                assert Utils.noop();
            }
        }
        return makeinfoToHTMLLegacy(makeinfoDoc);
    }

    public static CharSequence plDocToHTML(List<String> plDocLines)
    {
        return PlDocUtils.plDocToHTML(plDocLines);
    }

    private static CharSequence makeinfoToHTMLLegacy(CharSequence makeinfoDoc)
    {
        StringBuffer sb = new StringBuffer(makeinfoDoc);
        StringBuffer original_sb = sb;
        boolean isBipsDocs = IS_BIPS_PATTERN.matcher(makeinfoDoc).matches();
        Matcher m = TEXINFO_INDEX_LINES.matcher(sb);
        boolean matches = m.find();
        if (matches)
        {
            sb = new StringBuffer(m.replaceAll(""));
        }
        // Quoting runs before the command rewrite, so the tags added below stay literal while any
        // markup characters in the source text are escaped.
        sb = htmlQuote(sb, false);
        boolean firstIteration = true;
        boolean changed;
        // Repeats the command rewrite until a full pass finds no match, so commands nested in the
        // arguments of other commands get expanded on later passes.
        do
        {
            StringBuffer loop_original_sb = sb;
            Matcher m1 = TEXINFO_COMMAND.matcher(sb);
            sb = new StringBuffer();
            changed = false;
            boolean nextPrevWasBlankLine = false;
            while (m1.find())
            {
                boolean prevWasBlankLine = nextPrevWasBlankLine;
                nextPrevWasBlankLine = false;
                changed = true;
                // Capture groups of TEXINFO_COMMAND, in order; group 1 and the
                // command argument (group 3) are skipped here.
                int g = 1;
                g++;
                int commandNameGroup = g++;
                g++;
                String commandName = m1.group(commandNameGroup);
                String ignorables = m1.group(g++);
                String blankLine = m1.group(g++);
                String table = m1.group(g++);
                String endTable = m1.group(g++);
                int itemGroup = g++;
                int itemArgumentGroup = g++;
                String item = m1.group(itemGroup);
                String example = m1.group(g++);
                String endExample = m1.group(g++);
                int subsectionGroup = g++;
                int subsectionArgumentGroup = g++;
                int subHeadingGroup = g++;
                int subHeadingArgumentGroup = g++;
                int atatArgumentGroup = g++;
                if (commandName != null)
                {
                    String style = COMMAND_STYLES.get(commandName);
                    if (style != null)
                    {
                        // $3 is the command argument group, so a styled command such as one in
                        // COMMAND_STYLES keeps only its argument, wrapped in the mapped HTML tag.
                        m1.appendReplacement(sb, "<" + style + ">$3</" + style + ">");
                        continue;
                    }
                    String replacement = COMMAND_REPLACEMENTS.get(commandName);
                    if (replacement != null)
                    {
                        m1.appendReplacement(sb, replacement);
                        continue;
                    }
                    // A command with no style and no replacement is dropped, keeping only its
                    // argument text.
                    m1.appendReplacement(sb, "$3");
                    continue;
                }
                if (ignorables != null)
                {
                    m1.appendReplacement(sb, "");
                    continue;
                }
                if (blankLine != null)
                {
                    // Only the first pass turns a blank line into <br>, and only the first of a
                    // run of blank lines. Other blank-line matches reset changed, because the same
                    // blank lines still match on every pass and would otherwise stop the loop from
                    // ending.
                    if (!prevWasBlankLine && firstIteration)
                    {
                        m1.appendReplacement(sb, "<br>");
                    }
                    else
                    {
                        // This resets changed for the whole pass, not just this match, so it is
                        // only correct when the blank line is the last match of the pass.
                        changed = false;
                    }
                    nextPrevWasBlankLine = true;
                    continue;
                }
                if (table != null)
                {
                    m1.appendReplacement(sb, "<ul><li>");
                    continue;
                }
                if (endTable != null)
                {
                    m1.appendReplacement(sb, "</li></ul>");
                    continue;
                }
                if (item != null)
                {
                    // The item argument is inserted through a $n back-reference, so the group
                    // number must match itemArgumentGroup in the pattern.
                    m1.appendReplacement(sb, "</li><li><b>$" + Integer.toString(itemArgumentGroup) + "</b><p>");
                    continue;
                }
                if (example != null)
                {
                    m1.appendReplacement(sb, "<pre>");
                    continue;
                }
                if (endExample != null)
                {
                    m1.appendReplacement(sb, "</pre>");
                    continue;
                }
                if (m1.group(subsectionGroup) != null)
                {
                    String subsectionArgument = m1.group(subsectionArgumentGroup);
                    // A subsection or subheading match with no argument writes nothing, so
                    // appendTail later copies that text through unchanged.
                    if (subsectionArgument != null)
                    {
                        m1.appendReplacement(sb, "<h1>" + subsectionArgument + "</h1>");
                    }
                    continue;
                }
                if (m1.group(subHeadingGroup) != null)
                {
                    String subHeadingArgument = m1.group(subHeadingArgumentGroup);
                    if (subHeadingArgument != null)
                    {
                        m1.appendReplacement(sb, "<h2>" + subHeadingArgument + "</h2>");
                    }
                    continue;
                }
                if (m1.group(atatArgumentGroup) != null)
                {
                    m1.appendReplacement(sb, "@");
                }
            }
            m1.appendTail(sb);
            firstIteration = false;
        }
        while (changed);
        StringBuffer htmlDoc = sb;
        // Documents not matching IS_BIPS_PATTERN are wrapped in one outer list.
        if (!isBipsDocs)
        {
            htmlDoc.insert(0, "<ul>\n");
            htmlDoc.append("</ul>\n");
        }
        return htmlDoc;
    }

    static final Pattern TEXINFO_INDEX_LINES;
    static final Pattern TEXINFO_COMMAND;

    static final Pattern IS_BIPS_PATTERN;
    private static final Map<String,String> COMMAND_STYLES;
    private static final Map<String,String> COMMAND_REPLACEMENTS;

    
    public static StringBuffer htmlQuote(CharSequence charSequence, boolean replaceLf)
    {
        StringBuffer sb = new StringBuffer(charSequence);
        // Ampersands must be escaped first. Doing it after the other replacements would turn the
        // new &quot;, &lt; and &gt; into &amp;quot; and so on.
        Pattern nlPattern = PATTERN_AMP;
        Matcher nlMatcher = nlPattern.matcher(sb);
        {
            StringBuffer result = new StringBuffer();
            while (nlMatcher.find())
            {
                nlMatcher.appendReplacement(result, "&amp;");
            }
            nlMatcher.appendTail(result);
            sb = result;
        }

        {
            Pattern pattern = PATTERN_QUOTE;
            Matcher matcher = pattern.matcher(sb);
            StringBuffer result = new StringBuffer();
            while (matcher.find())
            {
                matcher.appendReplacement(result, "&quot;");
            }
            matcher.appendTail(result);
            sb = result;
        }

        {
            Pattern pattern = PATTERN_LT;
            Matcher matcher = pattern.matcher(sb);
            StringBuffer result = new StringBuffer();
            while (matcher.find())
            {
                matcher.appendReplacement(result, "&lt;");
            }
            matcher.appendTail(result);
            sb = result;
        }

        {
            Pattern pattern = PATTERN_GT;
            Matcher matcher = pattern.matcher(sb);
            StringBuffer result = new StringBuffer();
            while (matcher.find())
            {
                matcher.appendReplacement(result, "&gt;");
            }
            matcher.appendTail(result);
            sb = result;
        }

        // Line breaks become <br> only when asked; the legacy Texinfo conversion passes false and
        // handles blank lines itself.
        if (replaceLf)
        {
            Pattern pattern = PATTERN_NL;
            Matcher matcher = pattern.matcher(sb);
            StringBuffer result = new StringBuffer();
            while (matcher.find())
            {
                matcher.appendReplacement(result, "<br>");
            }
            matcher.appendTail(result);
            sb = result;
        }
        return sb;
    }

    public static MetaInfo[] getMetaInfos(IQualifiedFunctorReference predRef)
    {
        return getDevSysInfo().getMetaInfos(predRef);
    }

    public Set<IQualifiedFunctorReference> getAutoImportsSet()
    {
        return getDevSysInfo().getAutoImportsSet();
    }


    /**
     * Prefers the workspace file name. Otherwise it uses the last segment of the unit's URI path,
     * or null when neither gives one.
     */
    public static String getUnitName(IPrologLoadUnitHandle unit)
    {
        IFile uFile = unit.getFile();
        if (uFile != null)
        {
            return uFile.getName();
        }
        else
        {
            URI uURI = unit.getURI();
            if (uURI != null)
            {
                IPath uLocation = URIUtil.toPath(uURI);
                if (uLocation != null)
                {
                    return uLocation.lastSegment();
                }
            }
            return null;
        }
    }

    /**
     * Returns the absolute local path of the unit's parent directory, or null when no location or
     * parent can be found.
     */
    public static IPath parentPath(IPrologLoadUnitHandle unit) throws CoreException
    {
        IFile resourceFile = unit.getFile();
        URI parentURI = null;
        if (resourceFile != null)
        {
            IPath absoluteLocalFileSystemPath = resourceFile.getLocation();
            if (absoluteLocalFileSystemPath != null)
            {
                parentURI = URIUtil.toURI(absoluteLocalFileSystemPath.removeLastSegments(1));
            }
            else
            {
                // A workspace file without a local location is expected only when it is not
                // accessible.
                assert Utils.expect(!resourceFile.isAccessible());
            }
        }
        else
        {
            URI uriFile = unit.getURI();
            if (uriFile != null)
            {
                // Non-workspace units are resolved through the Eclipse file system, so getStore
                // can throw CoreException for an unsupported URI scheme.
                IFileStore store = EFS.getStore(uriFile);
                IFileStore parent = store.getParent();
                if (parent != null)
                {
                    parentURI = parent.toURI();
                    assert Utils.expect(parentURI == null || parentURI.isAbsolute());
                }
            }
        }
        if (parentURI != null)
        {
            assert Utils.invariant(parentURI != null && parentURI.isAbsolute());
            return URIUtil.toPath(parentURI);
        }
        else
        {
            return null;
        }
    }

    public static String getDefaultLineDelimiter(PrologLoadUnitModel unitModel)
    {
        return getDefaultLineDelimiter(unitModel, null, null);
    }


}
