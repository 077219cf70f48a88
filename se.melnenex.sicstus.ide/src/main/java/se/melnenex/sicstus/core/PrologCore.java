package se.melnenex.sicstus.core;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.eclipse.core.filebuffers.FileBuffers;
import org.eclipse.core.filebuffers.ITextFileBuffer;
import org.eclipse.core.filebuffers.ITextFileBufferManager;
import org.eclipse.core.filesystem.EFS;
import org.eclipse.core.filesystem.IFileStore;
import org.eclipse.core.filesystem.URIUtil;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IResourceChangeEvent;
import org.eclipse.core.resources.IResourceChangeListener;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.Adapters;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.ListenerList;
import org.eclipse.core.runtime.Path;
import org.eclipse.jface.text.IDocument;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IFileEditorInput;
import org.eclipse.ui.IURIEditorInput;
import se.melnenex.sicstus.core.model.IKeyedPredicateInfo;
import se.melnenex.sicstus.ide.plugin.Plugin;
import se.melnenex.sicstus.ide.plugin.PluginLog;
import se.melnenex.sicstus.scanner.IName;
import se.melnenex.sicstus.scanner.Name;
import se.melnenex.sicstus.utils.Pair;
import se.melnenex.sicstus.utils.Utils;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.lang.reflect.Array;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Arrays;
import java.util.BitSet;
import java.util.Collections;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import org.eclipse.core.resources.ProjectScope;
import org.eclipse.core.runtime.Assert;
import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.PlatformObject;
import org.eclipse.core.runtime.content.IContentType;
import org.eclipse.core.runtime.preferences.IScopeContext;
import org.eclipse.core.runtime.preferences.InstanceScope;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IDocumentExtension4;
import org.osgi.framework.Bundle;
import se.melnenex.sicstus.core.coverage.AbstractFileDataProvider;
import se.melnenex.sicstus.core.model.DCGExpanderVisitor;
import se.melnenex.sicstus.core.model.IModuleInfo;
import se.melnenex.sicstus.core.model.IPredicateInfo;
import se.melnenex.sicstus.core.model.KeyedPredicateInfo;
import se.melnenex.sicstus.core.model.MetaInfo;
import se.melnenex.sicstus.core.model.MetaPredicateIndicator;
import se.melnenex.sicstus.core.model.PredicateInfo;
import se.melnenex.sicstus.core.model.PrologLoadUnitModel;
import se.melnenex.sicstus.core.model.PrologLoadUnitModelManager;
import se.melnenex.sicstus.core.model.PrologModelComment;
import se.melnenex.sicstus.core.model.PrologModelElement;
import se.melnenex.sicstus.core.model.PrologModelModule;
import se.melnenex.sicstus.core.model.PrologModelPredicate;
import se.melnenex.sicstus.core.model.PrologModelTextElement;
import se.melnenex.sicstus.core.model.VariableNameGenerator;
import se.melnenex.sicstus.pldoc.PlDocUtils;
import se.melnenex.sicstus.preferences.IVMInstall;
import se.melnenex.sicstus.scanner.DirectiveReference;
import se.melnenex.sicstus.scanner.IArithmeticOperationReference;
import se.melnenex.sicstus.scanner.IDirectiveReference;
import se.melnenex.sicstus.scanner.IIndexicalReference;
import se.melnenex.sicstus.scanner.IIteratorReference;
import se.melnenex.sicstus.scanner.IQualifiedFunctorReference;
import se.melnenex.sicstus.scanner.Operators;
import se.melnenex.sicstus.scanner.Parser;
import se.melnenex.sicstus.scanner.PrePostOrderPrologTextTermVisitor;
import se.melnenex.sicstus.scanner.Scanner;
import se.melnenex.sicstus.scanner.Syntax;
import se.melnenex.sicstus.scanner.Term;
import se.melnenex.sicstus.scanner.TokenStream;
import se.melnenex.sicstus.texinfo.LibDocMarkup;
import se.melnenex.sicstus.text.html.HTML2TextReader;
import se.melnenex.sicstus.utils.FourTuple;

public final class PrologCore
{
    private static final String SYSTEM_LINE_SEPARATOR = 
	System.getProperty("line.separator");

    private static final CallableTerm TERM_ATOM = 
	CallableTerm.create(Name.TERM);

    /** Matches "@PLXindex { text }" and "@plindex text" lines. */
    private static final Pattern PL_INDEX_PATTERN =
	Pattern.compile("^(?:(?:@PLXindex\\s+\\{)|(?:@plindex\\s+))(?:([^:\n\r]*[a-z][^:\n\r]*):)?([^\n\r]+)/(?:([0-9]+)|(?:\\[([0-9,]+)\\])|(?:\\[([0-9,]+\\.\\.\\.[0-9,]+)\\]))\\s.*(?:\\})?$", 
			Pattern.MULTILINE);

    /** @findex text */
    private static final Pattern F_INDEX_PATTERN =
	Pattern.compile("^@findex\\s+(.*\\S)\\s*/(?:([0-9]+)|(?:\\[([0-9,]+)\\])|(?:\\[([0-9,]+\\.\\.\\.[0-9,]+)\\])).*$", 
			Pattern.MULTILINE);
    
    private static final Pattern PATTERN_AMP = Pattern.compile("&");
    private static final Pattern PATTERN_QUOTE = Pattern.compile("\"");
    private static final Pattern PATTERN_GT = Pattern.compile(">");
    private static final Pattern PATTERN_LT = Pattern.compile("<");  
    private static final Pattern PATTERN_NL = Pattern.compile("\n");

    public static final boolean DISABLE_INDEXER = Boolean.getBoolean("se.melnenex.spider.disableIndexer");

    public static final String PROLOG_SOURCE_CONTENT_TYPE = "se.melnenex.sicstus.contentTypeId.prologFile";
    public static final String SPIDER_DATA_CONTENT_TYPE = "se.melnenex.sicstus.contentTypeId.spiderData";

    private static final boolean FORCE = true;
    private static final boolean MUST_EXIST = true;

    /**
     * Caches workspace files by path. Every POST_CHANGE resource event empties the whole map, so
     * entries never outlive a workspace change.
     */
    static class PathFileCache
    {
	private final Map<IPath, IFile> map = new HashMap<IPath, IFile>();
	long nCalls = 0;
	long nHits = 0;

	private IResourceChangeListener resourceChangeListener =
	    new IResourceChangeListener()
	    {
		public void resourceChanged(IResourceChangeEvent e)
		{
		    switch (e.getType())
		    {
		    case IResourceChangeEvent.POST_CHANGE:
			clearMap();
			break;
		    }
		}
	    };

	public PathFileCache()
	{
	}
	void init()
	{
	    ResourcesPlugin.getWorkspace().
		addResourceChangeListener(resourceChangeListener, IResourceChangeEvent.POST_CHANGE);
	}
	void deinit()
	{
	    ResourcesPlugin.getWorkspace().
		removeResourceChangeListener(resourceChangeListener);
	}
	protected void clearMap()
	{
	    // Access is synchronized on this because resource events arrive on other threads than
	    // lookups.
	    synchronized (this)
	    {
		map.clear();
	    }
	}
	public IFile get(IPath path_)
	{
	    final IFile ret;
	    synchronized (this)
	    {
		// nCalls and nHits are counted under the lock so the hit ratio stays consistent.
		nCalls++;
		ret = map.get(path_);
		if (ret != null)
		    nHits++;
	    }
	    return ret;
	}
	/**
	 * Null keys and values are rejected, so a null from get always means a miss.
	 */
	public void put(IPath path_, IFile file_)
	{
	    assert path_ != null;
	    assert file_ != null;
	    synchronized (this)
	    {
		map.put(path_, file_);
	    }
	}
    }

    /**
     * Whether units may be created for files that are not recognized as
     * Prolog source files (unless the preference prevents it).
     */
    public static class AllowForceCreateHolder
    {
	/**
	 * Read once when the holder class is first used; later preference changes have no effect until
	 * restart.
	 */
	public static final boolean OK =
	    Plugin.getDefault().getCombinedPreferenceStore().
	    getBoolean("P_PREVENT_FORCE_CREATE_UNIT") == false;
    }
    
    public static IPrologLoadUnitHandle create(IEditorInput editorInput) {
        // A workspace file input is preferred; a URI input is used only when the input does not
        // adapt to a file.
        IFileEditorInput fileEditorInput = Adapters.adapt(editorInput, IFileEditorInput.class);
        if (fileEditorInput != null) {
            assert Utils.invariant(fileEditorInput.getFile() != null);
            IPrologLoadUnitHandle result = create(fileEditorInput.getFile());
            return result;
        } else {
            IURIEditorInput uriEditorInput = Adapters.adapt(editorInput, IURIEditorInput.class);
            if (uriEditorInput != null) {
                assert Utils.invariant(uriEditorInput.getURI() != null);
                return create(uriEditorInput.getURI());
            }
        }
        // Inputs that adapt to neither file nor URI give null.
        return null;
    }

    /**
     * @param file -- must not be null
     */
    public static IPrologLoadUnitHandle create(IFile file)
    {
	return createUnit(file, FORCE);
    }

    /**
     * @param file -- must not be null
     * @return null unless forced creation is allowed or file is a Prolog source file
     */
    public static IPrologLoadUnitHandle createUnit(IFile file, boolean force)
    {
	// The project is always null here because create(IProject) returns null.
	IPrologProject project = create(file.getProject());
        IPrologLoadUnitHandle prologFile = null;
        // Forced creation is honoured only when the preference allows it; otherwise only
        // recognised Prolog source files get a unit.
        if ((force && AllowForceCreateHolder.OK) || isPrologSourceFile(file))
            prologFile = createLoadUnitFrom(file, project);
        return prologFile;
    }

    /**
     * @return null if res is not a file
     */
    public static IPrologElement create(IResource res)
    {
        if (res instanceof IFile)
            return create((IFile)res);
        return null;
    }

    public static IPrologLoadUnitHandle create(URI uri)
    {
	return createUnit(uri, FORCE);
    }

    /**
     * @return null unless forced creation is allowed or uri denotes a Prolog source file
     */
    public static IPrologLoadUnitHandle createUnit(URI uri, boolean force)
    {
        IPrologLoadUnitHandle prologFile = null;
        if ((force && AllowForceCreateHolder.OK) || isPrologSourceFile(uri))
        {
            IPrologProject project = null;
            prologFile = createLoadUnitFrom(uri, project);
        }
        return prologFile;
    }

    public static IPrologLoadUnitHandle createFromSourcePath(String filePathName)
    {
	if (null == filePathName)
	    return null;
	try
	{
	    return createFromSourcePath(new Path(filePathName), MUST_EXIST);
	}
	catch (CoreException x)
	{
	    PluginLog.logError(x);
	}
	return null;
    }

    /**
     * Create an IPrologLoadUnitHandle (for an IFile or URI) from an absolute
     * path, interpreted either as a pathname or as a path into some Prolog
     * project.
     *
     * If mustExist is set, will only return things that exist.
     */ 
    public static IPrologLoadUnitHandle createFromSourcePath(IPath path, 
							     boolean mustExist) 
        throws CoreException
    {
	assert Utils.invariant(path != null);
	assert Utils.expect(path.isAbsolute());

	// The fallback to the project scan runs only when direct resolution found nothing.
	IPrologElement tmp = create(path, null, null, mustExist, false);
	if (tmp instanceof IPrologLoadUnitHandle)
	    return (IPrologLoadUnitHandle)tmp;
	    
	assert Utils.expect(tmp == null);
	    
	if (path.isAbsolute())
	{
	    List<IFile> files = new ArrayList<IFile>();

	    IWorkspaceRoot root = ResourcesPlugin.getWorkspace().getRoot();
	    for (org.eclipse.core.resources.IProject p : root.getProjects())
	    {
		// Each accessible Prolog project interprets the absolute path as relative to itself.
		if (p.isAccessible() && isPrologProject(p))
                {
		    assert Utils.noop();
		    IFile f = p.getFile(path);
		    if (f.isAccessible())
			files.add(f);
		}
	    }
	    IFile f;
	    if (files.isEmpty())
		f = null;
	    else if (files.size() == 1)
		f = files.get(0);
	    else
	    {
		assert Utils.tellme();
		f = files.get(0);
	    }
	    if (f != null)
                return create(f);
	} 
	return null;
    }

    /**
     * Return the Prolog element for the given path, resolved against the
     * home directory ("~/...") or parentURI when relative, trying each of
     * additionalExtensions in turn. Workspace files are preferred over plain
     * file system files.
     *
     * @param path -- null returns null
     * @return null if no matching file is found (or, with mustExist, none exists)
     */
    static public IPrologElement create(IPath path, String[] additionalExtensions, URI parentURI, boolean mustExist)
        throws CoreException {
	return create(path, additionalExtensions, parentURI, mustExist, false);
    }
    static public IPrologElement create(IPath path, String[] additionalExtensions, URI parentURI, boolean mustExist, boolean force)
        throws CoreException {
	IFile file = null;
	URI uri = null;
	
	if (path == null)
	    return null;
	// A path that already has an extension is tried as is; the extension list is ignored so
	// "foo.pl" never becomes "foo.pl.pl".
	if (path.getFileExtension() != null) {
	    additionalExtensions = null;
	}
	// A single null entry makes the loops below try the bare path exactly once.
	if (additionalExtensions == null)
	    additionalExtensions = new String[] { null };
	
	/* Paths on the form ~/..., ~user/...? */
	boolean isHomeRelative = false;
	// Only device-less paths can be home-relative; a first segment starting with "~" marks the
	// form.
	if (path.getDevice() == null) {
	    String firstSegment = path.segment(0);
	    if (firstSegment != null && firstSegment.startsWith("~")) {
		isHomeRelative = true;
	    }
	}
	
	IPath absPath;
	
	if (path.isAbsolute()) {
	    absPath = path;
	} else if (isHomeRelative) {
	    String firstSegment = path.segment(0);
	    IPath rest = path.removeFirstSegments(1);
	    String home = null;
	    // Only a bare "~" is resolved, against user.home; "~user" forms leave absPath null, so the
	    // call returns null.
	    if ("~".equals(firstSegment)) {
		home = System.getProperty("user.home");
		Path parentPath = new Path(home);
		absPath = parentPath.append(rest);
	    } else {
		absPath = null;
	    }
	} else if (parentURI != null) {
	    IPath parentPath = URIUtil.toPath(parentURI);
	    if (parentPath != null) {
		absPath = parentPath.append(path);
	    } else
		absPath = null;
	} else
	    absPath = null;
	
	if (absPath != null) {
	    for (String ext : additionalExtensions) {
		IPath filePath = ext != null
		? absPath.addFileExtension(ext)
			: absPath;
		try {
		    file = findFileInWorkspace(filePath, force);
		} catch (Exception e) {
		    ;
		}
		// The literal path missed (or names a nonexistent file under mustExist), so the canonical
		// path is tried, which resolves symbolic links and "..".
		if (file == null || (mustExist && !file.exists())) {
		    File f = filePath.toFile();
		    try {
			String canon = f.getCanonicalPath();
			filePath = new Path(canon);
			file = findFileInWorkspace(filePath, force);
		    }
		    catch (IOException x) {
			;
		    }
		}
		// The first extension that yields a workspace file (an existing one, under mustExist)
		// wins; later extensions are not tried.
		if (file != null && (!mustExist || file.exists()))
		    break;
	    }
	    /* Fall back on a file outside the workspace */
	    if (file == null) {
		File f = null, firstAttempt = null;
		for (String ext : additionalExtensions) {
		    IPath filePath = ext != null
		    ? absPath.addFileExtension(ext)
			    : absPath;
		    f = filePath.toFile();
		    if (firstAttempt == null)
			firstAttempt = f;
		    try {
			f = f.getCanonicalFile();
		    }
		    catch (IOException x) {
			;
		    }
		    // getCanonicalFile failing leaves f as the non-canonical file, so this skip only
		    // matters if f were null.
		    if (f == null)
			continue;
		    if (!mustExist || f.isFile())
			break;
		}
		// If every attempt was skipped, the first non-canonical candidate is used rather than
		// nothing.
		if (f == null)
		    f = firstAttempt;
		if (f != null && (!mustExist || f.isFile()))
		    uri = f.toURI();
	    }
	}
	
	// A workspace file always takes priority over a file system URI.
	if (file != null)
	{
	    if (mustExist && !file.exists())
		return null;
	    return create(file);
	}
	    
	if (uri != null)
	{
	    // With mustExist the store is checked again, because without it the URI may name a missing
	    // file.
	    if (mustExist && !EFS.getStore(uri).fetchInfo().exists())
		return null;

	    return create(uri);
	}

	return null;
    }

    static public boolean exists(IPrologLoadUnitHandle ld) {
        boolean result = false;
        if (ld != null) {
            // A handle is backed either by a workspace file or by a URI; existence is checked on
            // whichever is present.
            IFile file = ld.getFile();
            if (file != null) {
                result = file.isAccessible();
            } else {
                URI uri = ld.getURI();
                if (uri != null) {
                    try {
                        // A CoreException is logged and the handle reported as not existing.
                        result = EFS.getStore(uri).fetchInfo().exists();
                    } catch (CoreException e) {
                        PluginLog.logError(e);
                    }
                } else {
                    assert Utils.unexpected();
                }
            }
        }
        return result;
    }
    
    /**
     * Return the Prolog element for the file or file store behind the text
     * file buffer of document.
     * 
     * @return null if document has no text file buffer
     */
    static public IPrologElement create(IDocument document) {
        ITextFileBuffer textFileBuffer = ITextFileBufferManager.DEFAULT.getTextFileBuffer(document);
        if (textFileBuffer != null) {
            IPath path = textFileBuffer.getLocation();
            // A location that maps to a workspace file gives a file-backed element; otherwise the
            // buffer's file store URI is used.
            if (path != null) {
                IFile file = FileBuffers.getWorkspaceFileAtLocation(path);
                if (file != null)
                    return create(file);
            }
            IFileStore store = textFileBuffer.getFileStore();
            URI uri = store.toURI();
            return create(uri);
        }
        return null;
    }

    /**
     * Currently always returns null.
     */
    static public IPrologProject create(org.eclipse.core.resources.IProject project) {
        return null;
    }

    public static boolean isPrologProject(org.eclipse.core.resources.IProject project)
    {
        try 
        {
            return project.hasNature("se.melnenex.sicstus.ide.prologNature");
        } 
        catch (CoreException e) 
        {
            assert Utils.expect(!project.isAccessible());
        }
        return false;
    }

    public static final boolean HANDLE_INCLUDES = true;

    public interface IDevSysInfoListener 
    {
	public void devSysInfoChanged();
    }

    private static boolean USE_PATH_FILE_CACHE = true;

    private static Pair<URI, DevSysInfo> cDevSysInfoCache = null;

    /**
     * Volatile so that the unsynchronized read in getBipsInfosTemplate sees a fully published map
     * once it is non-null.
     */
    private static volatile Map<IName, IKeyedPredicateInfo[]> cDevSysPredicateInfoCache = null;

    // Lazily read manual pages, keyed by Prolog element
    private static Map<IPrologElement, String> manpDocumentationMap;
    static final PathFileCache pathFileCache = USE_PATH_FILE_CACHE ? new PathFileCache() : null;
    /**
     * The cache listens for workspace changes from class initialisation on; deinit must be called
     * to detach it.
     */
    static 
    {
	if (pathFileCache != null)
	    pathFileCache.init();
    }
    
    /**
     * bipsdocFileNameMappings[2i+1] should (but needn't) be the bipsdoc
     * filename for bipsdocFileNameMappings[2i]
     */
    static final Object[/*2n*/] bipsdocFileNameMappings;
    /**
     * Entries alternate name, file name: index 2i is the Name and 2i+1 its bipsdoc file name, so
     * the array length must stay even.
     */
    static
    {
        bipsdocFileNameMappings = new Object[] {
                Name.COMMA,                   "and",
                Name.EQUAL_COLON_EQUAL,    "equal_to",
                Name.EQUAL_BACKSLASH_EQUAL, "not_equal_to",
                Name.EQUAL_LT,              "not_greater_than",
                Name.GT_EQUAL,               "not_less_than",
                Name.BACKSLASH_PLUS,          "not_provable",
                Name.BACKSLASH_EQUAL,       "not_unifiable",
                Name.SEMICOLON,                "or",
                Name.MINUS_GT,         "if_then",
                Name.EQUALSIGN,              "unify",
                Name.EQUAL_PERIOD_PERIOD, "univ",
                Name.EQUALSIGN_EQUALSIGN, "term_equal_to",
                Name.ATSIGN_GT,          "term_greater_than",
                Name.ATSIGN_LT,       "term_less_than",
                Name.BACKSLASH_EQUAL_EQUAL, "term_not_equal_to",
                Name.ATSIGN_EQUAL_LT,   "term_not_greater_than",
                Name.ATSIGN_GT_EQUAL,     "term_not_less_than",
                Name.QUESTION_EQUAL,    "term_unify_decided",
                Name.EXCLAMATIONMARK,          "cut",
        };
    };
    
    /**
     * Something that looks like a @*index command.  Used to strip out index commands
     * before spidering (to avoid exponential blowup of indexed items).
     */
    static final Pattern TEXINFO_INDEX_LINES = 
	Pattern.compile("^\\s*@[a-zA-Z]+" + "index\\s.*$", Pattern.MULTILINE);


    /** Used to strip @xxx{...} commands and optionally convert to HTML */
    static final Pattern TEXINFO_COMMAND =
	Pattern.compile("(@([a-z_A-Z]+)\\{([^}@]*)\\})"
			+"|((?:@(?:(?:noindent)|(?::)|(?:page)|(?:hfill)))"
			+"|(?:@(?:(?:(?:cindex)|(?:node)|(?:PLXindex)|(?:c)|(?:group)|(?:end[ \t]+group))(?:(?:(?:[ \t]|\\{).*)|)$)))"
			+"|(^[ \t]*$)|(@table.*)|(@end +table.*)"
			+"|(@itemx? +([^@\n]*)$)|(@example+.*)|(@end +example.*)"
			+"|(@subsection[ \t]+(.*)$)|(@subheading[ \t]+(.*)$)"
			+"|(@@)",
			Pattern.MULTILINE);


    static final Pattern IS_BIPS_PATTERN = Pattern.compile("(?s)@page.*");

    /**
     * Library documentation lines start with "%@" followed by two spaces; the text after them is
     * kept.
     */
    private static final Pattern LIBRARY_DOC_BOL_PATTERN =
	Pattern.compile("^%@  ");
    // "%@" xEOL-text EOL
    // xEOL-text ::= " "      % Optional, ignore
    //             | "  "text % Text to keep (without initial two spaces)
    private static final Pattern xLIBRARY_DOC_BOL_PATTERN =
	Pattern.compile("^%@(?:(?: ?|  (.*)))$");
    /**
     * Strips one or more "%" and at most one following space, e.g. "%% foo" becomes "foo".
     */
    private static final Pattern EOL_COMMENT_PREFIX_PATTERN =
	Pattern.compile("^%+ ?");
    private static final Pattern xEOL_COMMENT_PREFIX_PATTERN =
	// "%"+ "-"* " "? text
	Pattern.compile("^%+-* ?(.*)");
    

    private static final Map<String/*@*/,String> COMMAND_STYLES;
    static
    {
	String[][] styles = { { "code",	"tt"},
			      { "var",	"i" },
			      { "emph",	"i" },
			      { "dfn",	"i" },
			      { "strong","b"} };
	// The capacity is twice the entry count so the table is not resized under the default load
	// factor.
	Map<String,String> tmp = new HashMap<String,String>(styles.length*2);
	for (String[] style : styles)
	    tmp.put(style[0], style[1]);
	COMMAND_STYLES = tmp;
    }
    private static final Map<String/*@*/,String> COMMAND_REPLACEMENTS;
    static
    {
	String[][] styles = { { "dots",	"\u2026"} };
	Map<String,String> tmp = new HashMap<String,String>(styles.length*2);
	for (String[] style : styles)
	    tmp.put(style[0], style[1]);
	COMMAND_REPLACEMENTS = tmp;
    }
    private static boolean HAS_TESTED_BIPS_DOCS_PARSING = false;

    /** Used to look for documentation. */
    private static final Pattern BRACKETED_BIPS_MARKUP_PATTERN =
	Pattern.compile("(?s)\\A/\\*+\\h+(([^\\n]*\\S)\\s*(.*?))\\s*\\*+/");
    /** To check whether the string could contain BIPS markup. */
    private static final Pattern BRACKETED_BIPS_MARKUP_HEURISTIC_PATTERN =
	Pattern.compile("(?s).*@[a-z]+\\{.*");      

    private final static Plugin.IVerifiedVMsChangedListener VERIFIED_VM_CHANGE_LISTENER = new Plugin.IVerifiedVMsChangedListener()
    {
	// A change of verified VMs invalidates both the system info and the documentation derived from
	// it.
	public void run()
	{
	    devSysInfoURIVMChanged();
	    devsysDocURIVMChanged();
	}
    };

    /**
     * Listeners are compared by identity, so adding the same instance twice registers it once.
     */
    private final static ListenerList<IDevSysInfoListener> cDevSysInfoChangedListeners =
	new ListenerList<IDevSysInfoListener>(ListenerList.IDENTITY);

    /**
     * Negative single-element arrays are markers for special cases, kept apart from the
     * non-negative scope lists below.
     */
    public final static int[] DO_ITERATOR_PARAM_SCOPE         = {-1};
    public final static int[] DO_ITERATOR_UNHANDLED_SCOPE       = {-2};
    public final static int[] DO_ITERATOR_MALFORMED_SCOPE           = {-3};
    /**
     * Each array lists argument positions, counted from zero, that belong to the iterator's scope;
     * e.g. fromto uses positions 1, 2 and 4.
     */
    private final static int[] DO_ITERATOR_COUNT_SCOPE      = {0, 3};
    private final static int[] DO_ITERATOR_FOR_SCOPE       = {0, 3};
    private final static int[] DO_ITERATOR_FOREACHARG3_SCOPE       = {0, 2, 3};
    private final static int[] DO_ITERATOR_FOREACHARG2_SCOPE       = {0, 2};
    private final static int[] DO_ITERATOR_FOREACH_SCOPE       = {0, 2};
    private final static int[] DO_ITERATOR_FROMTO_SCOPE       = {1, 2, 4};

/**
 * SICStus Prolog language "defines" and constants
 */

	/**
	 * Get project in which Unit should be considered to be (if any)
	 */
	public static org.eclipse.core.resources.IProject getUnitWorkspaceProject(IPrologLoadUnitHandle unit) {
		org.eclipse.core.resources.IProject project = null;
		// Prefer explicitly associated project
		if (unit.getProject() != null) {
			project = unit.getProject().getProject();
		}
		if (project == null) {
			IFile f = unit.getFile();
			if (f != null) {
				project = f.getProject();
			}
		}
		
		return project;
	}

	public static boolean isPrologSourceFile(IFile file) {
		String filename = file.getName();
		return isPrologLikeFileName(filename);
	}
	
	/**
	 * The content type's own file association is tried first; for file URIs the name is then
	 * checked against the same extension and full-name specs.
	 */
	private static boolean isPrologSourceFile(URI uri) {
		String path = uri.getPath();
		if (path == null) {
	        return false;
    	}
		boolean isAssociatedWith = PrologCore.getPrologSourceContentType().isAssociatedWith(path);
		if (isAssociatedWith) {
		    return true;
		}
		if (org.eclipse.core.runtime.URIUtil.isFileURI(uri)) {
		    File file = org.eclipse.core.runtime.URIUtil.toFile(uri);
		    if (file != null) {
		        String filename = file.getName();
		        return isPrologLikeFileName(filename);
		    }
		}
		return false;
	}
	
	private static IPrologLoadUnitHandle createLoadUnitFrom(IFile file, IPrologProject handle) {
	    return new PrologLoadUnitHandle(file, handle, null);
	}

    private static IPrologLoadUnitHandle createLoadUnitFrom(URI uri, IPrologProject handle) {
    	return new PrologLoadUnitHandle(uri, handle, null);
    }
	
	/**
	 * Extensions are matched case-sensitively against the part after a dot; full-name specs must
	 * equal the whole file name.
	 */
	private static boolean isPrologLikeFileName(String filename) {
		if (filename == null) {
			return false;
		}
		IContentType contentType = getPrologSourceContentType();
		for (String ext : contentType.getFileSpecs(IContentType.FILE_EXTENSION_SPEC)) {
			if (filename.endsWith("." + ext)) {
				return true;
			}
		}
		for (String name : contentType.getFileSpecs(IContentType.FILE_NAME_SPEC)) {
			// Special case: full filename
			if (name.equals(filename)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Utility routine to get the SICStus Prolog file content type
	 * @return the {@link IContentType} for SICStus Prolog source files
	 */
	public static IContentType getPrologSourceContentType() {
		// A missing content type means the plugin's content-type setup is broken, so this fails
		// with an unchecked exception rather than letting callers run with null.
		final IContentType contentType = 
			Platform.getContentTypeManager().getContentType("se.melnenex.sicstus.contentTypeId.prologFile");
		if (contentType == null) {
			IStatus status = PluginLog.createStatus(IStatus.ERROR, 0,
					"No IContentType for \"se.melnenex.sicstus.contentTypeId.prologFile\"", null);
			PluginLog.logError(status);
			// Done this way to throw a runtime error without using 'throws'.
			throw new RuntimeException(new CoreException(status));
		}
		return contentType;
	}

	/** 
	 * FIXME: Memoize
	 * FIXME: Make platform-independent
	 * @return The canonical version of the
	 * local, platform-dependent, filename expressed by prologFile (which may be in
	 * a URI-style, with forward slashes)
	 */
	public static IName canonicalLocalFile(IName prologFile) {
		IName result;
		if (null==prologFile) {
			result = prologFile;
		} else {
			String tmp = prologFile.getString();
			if (null==tmp) {
				result = prologFile;
			} else {
				try {
					File f = new File(tmp);
					result = Name.makeName(f.getCanonicalPath());
				} catch (IOException anException) {
					PluginLog.logError(anException);
					result = prologFile;
				}
			}
		}
		
		return result;
	}
	
	/**
	 * Attempt to turn a path into a "real" {@link IFile}.
	 * @return null if the path cannot be associated with
	 *         a file in the Eclipse workspace.
	 */
	public static IFile findFileInWorkspace(IPath path) {
	    return findFileInWorkspace(path, false);
	}

	public static IFile findFileInWorkspace(IPath path, boolean force) {
	   	IFile file = null;
	    // A path already cached returns at once, so a file that becomes ignored or inaccessible
	    // later is still returned until the cache entry changes. The force flag is not part of the
	    // cache key, so a file found with force is returned to later callers that do not force.
	    if (pathFileCache != null) {
	    	file = pathFileCache.get(path);
	    	if (file != null) {
	    		return file;
	    	}
	    }
	    
		// Relative paths are not resolved and give null.
		if (path.isAbsolute()) {
	        IWorkspaceRoot root = ResourcesPlugin.getWorkspace().getRoot();
	        file = root.getFileForLocation(path);
	        if (file != null) {
	            // filter out files in folders that do not exist, since
	            // they really aren't in the workspace.
	            if ( ! file.getParent().isAccessible()) {
                    file = null;
	            }
	        }
	        
	        // Since this is always true, the branch that searches every workspace location always
	        // runs, and the else branch below never does.
	        boolean alwaysFindAllFilesForLocationn = true;
	        if (file == null || alwaysFindAllFilesForLocationn) {
	            IFile[] files = root.findFilesForLocationURI(URIUtil.toURI(path.makeAbsolute()));
	            // With project fixed at null, the first file that passes the filters is taken and
	            // the loop stops, so firstMatchIgnoringProject never adds anything.
	            org.eclipse.core.resources.IProject project = null; // Ignore project associations for now
	            IFile firstMatchIgnoringProject = null;
	            for (int i = 0; i < files.length; i++) {
	                // filter out files in folders that do not exist, since
	                // they really aren't in the workspace.
	                if ( ! files[i].getParent().isAccessible()) {
	                	assert Utils.happens();
	                }
	                else if (!force && PrologModelManager.getPrologModelManager().isIgnored(files[i])) {
	                	// Ignore this file
	                	assert Utils.noop();
	                } else {
	                	if (firstMatchIgnoringProject == null) {
	                		firstMatchIgnoringProject = files[i];
	                	}

	                    if (project == null || project.equals(files[i].getProject())) {
	                        file = files[i];
	                        break;
	                    }
	                }
	            }
	            if (file == null) {
	            	// Use findFilesForLocationURI() result even if in different project...
					file = firstMatchIgnoringProject;
		        }
	        }
	        else {
	        	// Found using getFileForLocation()
	    	    if (!force && PrologModelManager.getPrologModelManager().isIgnored(file)) {
	    	    	// Ignore this file
	    	    	file = null;
	    	    }
	        }
		}
		else {
			assert Utils.unexpected();
		}
		
		// Only hits are cached; a path with no match is searched again on every call.
		if (pathFileCache != null && file != null) {
			pathFileCache.put(path, file);			
		}
		
		return file;
		
	}

    /**
     * Retrieves manual pages for predicates from texi version of manual.
     * @return docs keyed by Prolog element, or null if the zip file cannot be read
     */
    private static HashMap<IPrologElement, String> manpDocumentation(URL manpUrl) {
        InputStream s = null;
        try {
            s = manpUrl.openStream();
            ZipInputStream zis = new ZipInputStream(s);
            HashMap<IPrologElement, String> result = new HashMap<IPrologElement, String>();
            ZipEntry ze;
            while ((ze = zis.getNextEntry()) != null) {
                String entryName = ze.getName();
                Path path = new Path(entryName);
                if ("texi".equals(path.getFileExtension())) {
                    String baseName = path.removeFileExtension().lastSegment();
                    if (baseName != null) {
                        // Reads the rest of the current zip entry only; the zip stream itself
                        // stays open for the next getNextEntry call.
                        StringBuilder b = Utils.readAll(zis, "ISO-8859-1");
                        Matcher pmatcher = PL_INDEX_PATTERN.matcher(b);
                        if (pmatcher.find()) {
                            IName module;
                            int[] arities;
                            IName predName;
                            // Every index entry in the page is consumed, but only the values from
                            // the last match survive the loop, so the whole page text is stored
                            // under the final predicate name, module and arities.
                            do {
                                String moduleString = pmatcher.group(1);
                                String nameString = pmatcher.group(2);
                                String arityString = pmatcher.group(3);
                                String arityEnumString = pmatcher.group(4);
                                String arityRangeString = pmatcher.group(5);

                                assert Utils.expect(nameString != null);
                                arities = parseArities(arityString,
                                                      arityEnumString,
                                                      arityRangeString);
                                predName = Name.makeName(nameString);
                                if (moduleString != null) {
                                    // The module text is read as a Prolog term so quoted atoms
                                    // come out unquoted; the newline before the full stop keeps a
                                    // trailing symbol char from joining the dot into one token.
                                    Term atomTerm = readFromString(moduleString + "\n.");
                                    IName name = Term.getAtomName(atomTerm);
                                    assert Utils.expect(name != null);
                                    if (name != null) {
                                        module = name;
                                    } else {
                                        module = Name.PROLOG;
                                    }
                                } else {
                                    module = Name.PROLOG;
                                }
                            } while (pmatcher.find());

                            String code = b.toString();
                            for (int arity : arities) {
                                IQualifiedFunctorReference predRef = PrologLoadUnitModelManager.makePredicateKey(predName, arity, module);
                                result.put(predRef, code);
                            }
                            assert Utils.noop();
                        } else {
                            // Pages with no predicate index are checked by entry name; evaluable
                            // pages are tested first, so a name matching both patterns is treated
                            // as an arithmetic operation.
                            boolean isTest = entryName.contains("/evaluable-");
                            boolean isIterator = isTest ? false : entryName.contains("/iterator-");
                            if (isTest || isIterator) {
                                Matcher fmatcher = F_INDEX_PATTERN.matcher(b);
                                if (fmatcher.find()) {
                                    String nameString = fmatcher.group(1);
                                    String arityString = fmatcher.group(2);
                                    String arityEnumString = fmatcher.group(3);
                                    String arityRangeString = fmatcher.group(4);
                                    assert Utils.expect(nameString != null);
                                    int[] arities = parseArities(arityString, arityEnumString, arityRangeString);

                                    // A lone "." cannot be read as an atom because it ends the
                                    // clause, so a null term for that name maps to the full-stop
                                    // name; any other null term leaves op null and the entry is
                                    // skipped.
                                    Term atomTerm = readFromString(nameString + "\n.\n");
                                    IName op;
                                    if (atomTerm == null) {
                                        if (".".equals(nameString)) {
                                            op = Name.FULL_STOP; // "." lexically parses as end-of-clause
                                        } else {
                                            Utils.unexpected();
                                            op = null;
                                        }
                                    } else {
                                        op = Term.getAtomName(atomTerm);
                                    }
                                    assert Utils.expect(op != null);
                                    if (op != null) {
                                        String code = b.toString();
                                        for (int arity : arities) {
                                            IPrologElement ref;
                                            if (isTest) {
                                                ref = PrologLoadUnitModelManager.makeArithmeticOperationKey(op, arity);
                                            } else {
                                                assert Utils.invariant(isIterator);
                                                ref = PrologLoadUnitModelManager.makeIteratorKey(op, arity);
                                            }
                                            // FIXME check there are no aliased evaluables
                                            result.put(ref, code);
                                        }
                                    }
                                    assert Utils.noop();
                                } else {
                                    assert Utils.unexpected();
                                }
                            } else {
                                // The only page expected to have neither kind of index entry is
                                // index.texi.
                                assert Utils.expect("index.texi".equals(path.lastSegment()));
                            }
                            assert Utils.noop();
                        }
                    }
                }
            }
            return result;
        } catch (MalformedURLException e) {
            PluginLog.logError(e);
        } catch (FileNotFoundException e) {
            // manual does not exist; ignore silently
        } catch (IOException e) {
            PluginLog.logError(e);
        } finally {
            // Closing the underlying stream also ends the zip reader wrapped around it. The result
            // stays null on any failure, so the caller can try the legacy manual.
            try {
                if (s != null)
                    s.close();
            } catch (IOException ignoredAtThisPoint) {}
        }
        return null;
    }
    
    /**
     * Picks one arity source by precedence: a single arity wins, then a range list, then an
     * enumeration; with none given, or on a number that fails to parse, it returns an empty array,
     * so callers store nothing for that entry.
     */
    private static int[] parseArities(String arityString,
                                      String arityEnumString,
                                      String arityRangeString) {
        try {
            if (arityString != null) {
                return new int[]{Integer.parseInt(arityString),};
            } else if (arityRangeString != null){
                String[] arityRangeStrings = arityRangeString.split(",");
                BitSet arities = new BitSet();
                // "..." extends the range from the previous arity to the next one
                int startRange = -1;
                int last = -1;
                for (int i = 0; i < arityRangeStrings.length; i++) {
                    String cur = arityRangeStrings[i];
                    if (cur.matches("^[0-9]+$")) {
                        int curi = Integer.parseInt(cur);
                        arities.set(curi);
                        if (startRange >= 0) {
                            // BitSet.set(from, to) excludes "to", which is why curi is also set on
                            // its own above.
                            arities.set(startRange, curi);
                            startRange = -1;
                        }
                        last = curi;
                    } else if (cur.equals("...")) {
                        startRange = last;
                    } else {
                        assert Utils.noop();
                    }
                }
                // The BitSet walk returns arities in ascending order with duplicates merged,
                // unlike the enumeration branch, which keeps the given order and any repeats.
                int[] result = new int[arities.cardinality()];
                int res_i = 0;
                int arity = arities.nextSetBit(0);
                while (arity >= 0) {
                    result[res_i++] = arity;
                    arity = arities.nextSetBit(arity + 1);
                }
                assert(res_i == result.length);
                return result;
            } else if (arityEnumString != null) {
                String[] arityStrings = arityEnumString.split(",");
                int[] result = new int[arityStrings.length];
                for (int i = 0; i < arityStrings.length; i++) {
                    result[i] = Integer.parseInt(arityStrings[i]);
                }
                return result;
            } else {
                assert Utils.invariant(false);
                return new int[0];
            }
        } catch (NumberFormatException e) {
            PluginLog.logError(e);
            return new int[0];            
        }
    }

  /**
   * Retrieves manual page for named predicate
   * 
   * @param pred the predicate
   * @return manual page or null if unknown
   */
  public static String getDocumentation(IQualifiedFunctorReference pred) {
        Map<IPrologElement, String> ppd = ensureManpDocsMap();
        String code = null;
        if (ppd != null) {
            code = ppd.get(pred);
            // Fall back to the builtin the predicate refers to, if any
            if (code == null) {
                // On a miss, looks up the built-in that the predicate refers to and uses its page,
                // unless it is the same predicate.
                IQualifiedFunctorReference builtin = PrologCore.getDevSysInfo().getBuiltinReference(pred);
                if (builtin != null && !builtin.equals(pred)) {
                    code = ppd.get(builtin);
                    pred = builtin;
                }
            }
            if (code != null) {
                code = PrologCore.makeinfoToHTML(code).toString();
            }
        }
        return code;
    }
  
	
  /* Documentation for SICStus Prolog elements */
  
  /**
   * Retrieves manual page for referenced indexical
   * 
   * @param reference the indexical
   * @return manual page or null if unknown
   */
  public static String getDocumentation(IIndexicalReference reference) {
      assert Utils.happens();
      return null; // FIXME this is a stub
  }

    /**
     * Retrieves manual page for referenced iterator
     * 
     * @param reference the iterator
     * @return manual page or null if unknown
     */
    public static String getDocumentation(IIteratorReference reference) {
        return getManpDocumentation(reference);
    }

	/**
	 * Retrieves manual page for referenced arithmetic operation
	 * 
	 * @param reference the operation
	 * @return manual page or null if unknown
	 */
	public static String getDocumentation(IArithmeticOperationReference reference) {
	    return getManpDocumentation(reference);
	}

    /**
     * Retrieves manual page for referenced directive
     * 
     * @param reference the directive
     * @return manual page or null if unknown
     */
    public static String getDocumentation(IDirectiveReference reference) {
        return getManpDocumentation(reference);
    }

	/**
	 * Returns null when the manual cannot be read or has no entry for this element.
	 */
	private static String getManpDocumentation(IPrologElement reference) {
	    String result = null;
	    Map<IPrologElement, String> ppd = ensureManpDocsMap();
	    if (ppd != null) {
	        String code = ppd.get(reference);
	        if (code != null) {
	            return makeinfoToHTML(code).toString();
	        }
	    }
	    return result;
	}

    private static Map<IPrologElement, String> ensureManpDocsMap() {
        Map<IPrologElement, String> ppd;
        // Only the read of the shared field is locked; two threads may both find it null and both
        // parse the manual, and the second check below decides which map wins.
        synchronized (PrologCore.class) {
            ppd = manpDocumentationMap;
        }
        if (ppd == null) {
            ppd = readAndCacheManpDocs();
        }
        return ppd;
    }

    private static Map<IPrologElement, String> readAndCacheManpDocs() {
        Map<IPrologElement, String> ppd = null;
        URL manpZipURL = getManpZipURL();
        URL legacyManpZipURL = getLegacyManpZipURL();
        HashMap<IPrologElement, String> legacyManp = null;
        if (manpZipURL != null) {
            ppd = manpDocumentation(manpZipURL);
            if (ppd != null) {
                // Manual without docs on evaluables: take them from the legacy manual
                if (ppd.get(PrologLoadUnitModelManager.makeArithmeticOperationKey(Name.PLUS, 2)) == null) {
                    if (legacyManp == null && legacyManpZipURL != null) {
                        legacyManp = manpDocumentation(legacyManpZipURL);
                    }
                    if (legacyManp != null) {
                        adjoinLegagacyMap(ppd, legacyManp);
                    }
                }

                // Built-in text for the declaration uses of is/2 and the conditional compilation
                // directives is added only where the manual has no entry, so the manual's own
                // pages take priority.
                if (ppd.get(DirectiveReference.IS_2_DIRECTIVE_REFERENCE) == null) {
                    ppd.put(DirectiveReference.IS_2_DIRECTIVE_REFERENCE, get_is_2_directive_default_documentation());
                }
                if (ppd.get(DirectiveReference.IF_1_DIRECTIVE_REFERENCE) == null) {
                    ppd.put(DirectiveReference.IF_1_DIRECTIVE_REFERENCE, get_if_1_directive_default_documentation());
                }
                if (ppd.get(DirectiveReference.ELIF_1_DIRECTIVE_REFERENCE) == null) {
                    ppd.put(DirectiveReference.ELIF_1_DIRECTIVE_REFERENCE, get_elif_1_directive_default_documentation());
                }
                if (ppd.get(DirectiveReference.ELSE_0_DIRECTIVE_REFERENCE) == null) {
                    ppd.put(DirectiveReference.ELSE_0_DIRECTIVE_REFERENCE, get_else_0_directive_default_documentation());
                }
                if (ppd.get(DirectiveReference.ENDIF_0_DIRECTIVE_REFERENCE) == null) {
                    ppd.put(DirectiveReference.ENDIF_0_DIRECTIVE_REFERENCE, get_endif_0_directive_default_documentation());
                }
            }
        }
        // Used both when there is no main manual URL and when reading it failed, if there is a
        // legacy manual.
        if (ppd == null && legacyManpZipURL != null) {
            ppd = manpDocumentation(legacyManpZipURL);
        }
        if (ppd != null) {
            synchronized (PrologCore.class) {
                // The first map published wins; a later racing thread drops its own result and
                // returns the shared one, so every caller sees the same map. The published map is
                // read-only, so later puts through it fail.
                if (manpDocumentationMap == null) {
                    manpDocumentationMap = Collections.synchronizedMap(Collections.unmodifiableMap(ppd));
                } else {
                    ppd = manpDocumentationMap;
                }
            }
        }
        
        return ppd;
    }
    
	/**
	 * Fallback texinfo text for is/2 used as a declaration, in the manual's own page format so it
	 * goes through the same HTML conversion.
	 */
	private static String get_is_2_directive_default_documentation() {
	    return "@page" + 
               "@node mpg-ref-is\n" + 
               "@subsection @code{(is)/2} (when used as a directive) @annotations{@declarationAnn{}}\n" +
               "@PLXindex {(is)/2 (built-in, ref page)}\n" + 
	           "\n" + 
	           "@subheading Synopsis\n" + 
	           "\n" + 
	           "@code{:- Something is Property}\n" + 
	           "\n" + 
	           "Declares that @var{Something} has a property @var{Property}.\n" + 
	           "\n" + 
	           "When @code{(is)/2} is used as a directive in this way, it is\n" + 
	           "unrelated to the usual arithmetic evaluation predicate. Instead it\n" + 
	           "is used for declaring information about your code.\n" + 
	           "\n" + 
	           "SICStus Prolog itself ignores these declarations, but other tools,\n" + 
	           "especially the SICStus Prolog IDE (SPIDER), use these declarations for\n" + 
	           "things like annotating the determinacy properties of predicates.\n" + 
	           "\n" + 
	           "The set of known @code{(is)/2} declarations is currently not documented here.\n" + 
	           "\n" + 
	           "The meaning of the arguments varies with the particular @code{(is)/2} declaration type.\n" + 
	           "\n";
    }
	/**
	 * Fallback texinfo text for the if/1 conditional compilation directive, used only when the
	 * manual has no page for it.
	 */
	private static String get_if_1_directive_default_documentation() {
	    return "@page" + 
	           "@node mpg-ref-if\n" + 
	           "@subsection @code{if/1} (when used as a directive) @annotations{@declarationAnn{}}\n" +
	           "\n" + 
	           "@subheading Synopsis\n" + 
	           "\n" + 
	           "Conditional compilation directives\n" + 
	           "@example\n" + 
	           "@group\n" + 
	           ":- if(Test).\n" + 
	           "...\n" + 
	           ":- elif(Test).\n" + 
	           "...\n" + 
	           ":- elif(Test).\n" + 
	           "...\n" + 
	           ":- else.\n" + 
	           "...\n" + 
	           ":- endif.\n" + 
	           "@end group\n" + 
	           "@end example\n" + 
	           "See the manual for details\n" + 
	           "\n";    
	}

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
     * Returns null on any read failure. The charset of the connection's content type is used when present,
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
            String encoding = AbstractFileDataProvider.charsetOf(connection.getContentType());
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
                        m1.appendReplacement(sb, "<h1>" + Matcher.quoteReplacement(subsectionArgument) + "</h1>");
                    }
                    continue;
                }
                if (m1.group(subHeadingGroup) != null)
                {
                    String subHeadingArgument = m1.group(subHeadingArgumentGroup);
                    if (subHeadingArgument != null)
                    {
                        m1.appendReplacement(sb, "<h2>" + Matcher.quoteReplacement(subHeadingArgument) + "</h2>");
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

    /**
     * Describes one argument of a mode declaration: its name (required), its instantiation marker
     * such as "+" (optional) and its type term (optional).
     */
    public final static class ArgSpec {

        private final IName argName; // must be non-null
        /**
         * A type.
         */
        private final ITerm type;
        /**
         * Instantiation information.
         */
        private final IName instantiation;

        public ArgSpec(IName argName, IName instantiation, ITerm type) {
            assert(argName != null);
            this.argName = argName;
            this.instantiation = instantiation;
            this.type = type;
        }

        public IName getArgName() {
            return argName;
        }

        public IName getInstantiation() {
            return instantiation;
        }

        public ITerm getType() {
            return type;
        }

        /**
         * An argument counts as input only when its instantiation is exactly the "+" marker; a
         * missing marker (null) is not input.
         */
        public boolean isInput() {
            return Name.PLUS.equals(getInstantiation());
        }

        @Override
        public String toString() {
            StringBuilder builder = new StringBuilder();
            builder.append("ArgSpec [");
            if (getInstantiation() != null) {
                builder.append(getInstantiation());
            }
            // argName is never null after construction, so this guard only matters if the
            // constructor's assertion is disabled and a null is passed.
            if (getArgName() != null) {
                builder.append(getArgName());
            }
            if (getType() != null) {
                builder.append(":");
                builder.append(getType());
            }
            builder.append("]");
            return builder.toString();
        }
    }

    /**
     * Returns o adapted to clazz, or null when no adapter exists. Because useAdapters is fixed to
     * true, only the Adapters.adapt branch ever runs, and everything after that branch is
     * unreachable.
     */
    public static <T> T adaptTo(Object o, Class<T> clazz) {
        Object tmp = null;

        boolean useAdapters = true;

        if (useAdapters) {
            tmp = Adapters.adapt(o, clazz);
            if (tmp != null) {
                return (T) tmp;
            }
            return null;
        }

        if (o == null) return null;

        if (clazz.isInstance(o))
            return (T) o;

        if (tmp == null && o instanceof IAdaptable) {
            tmp = ((IAdaptable) o).getAdapter(clazz);
            assert tmp == null || clazz.isInstance(tmp);
        }

        if (tmp == null) {
            if (o instanceof PlatformObject) {
                // PlatformObject.getAdapter already consults the adapter manager, so a null result
                // here means the manager has no adapter either and asking it again would repeat
                // the lookup.
                tmp = null; // adapter will already be set by *previous* PlatformObject.getAdapter implementation
            } else {
                tmp = Platform.getAdapterManager().getAdapter(o, clazz);
                assert tmp == null || clazz.isInstance(tmp);
            }
        }

        assert tmp == null || clazz.isInstance(tmp);

        return (T) tmp;
    }

    /**
     * Reads the file at uri as UTF-8. Returns null when no parser can be created or when the file
     * declares no module exports.
     */
    public static DevSysInfo readDevSysInfo(URI uri,
                                            DevSysInfo defaultsFrom)
    {
        Parser parser = parser(uri, "UTF-8"); //$NON-NLS-1$
        if (parser != null) {
            return readDevSysInfo(parser, defaultsFrom);
        }

        return null;
    }

    /**
     * Parses the given text with no defaults to fall back on. Returns null under the same
     * conditions as the URI variant.
     */
    public static DevSysInfo readDevSysInfo(String text)
    {
        Parser parser = parser(text);
        if (parser != null) {
            return readDevSysInfo(parser, null);
        }

        return null;
    }

    /**
     * Builds the development system description from a sequence of directives. The directives are
     * module/2,3, meta_predicate/1, inlined bip/1, version/3+ and "Target is Attribute"
     * annotations. Every declaration after the first is attributed to the module most recently
     * declared with module/2,3, so the order of terms in the input matters.
     */
    private static DevSysInfo readDevSysInfo(Parser parser,
                                             DevSysInfo defaultsFrom)
    {
        final Set<IQualifiedFunctorReference> bips = new HashSet<IQualifiedFunctorReference>();
        final Map<IQualifiedFunctorReference, IQualifiedFunctorReference> autoImports = new HashMap<IQualifiedFunctorReference, IQualifiedFunctorReference>();
        final Map<IQualifiedFunctorReference, MetaInfo[]> metaInfos = new HashMap<IQualifiedFunctorReference, MetaInfo[]>();
        final Set<IQualifiedFunctorReference> inlinedBips = new HashSet<IQualifiedFunctorReference>();
        final Map<IQualifiedFunctorReference, ModeDet[]> determinismInfos = new HashMap<IQualifiedFunctorReference, ModeDet[]>();
        final Map<IQualifiedFunctorReference, ITerm[]> typeInfos = new HashMap<IQualifiedFunctorReference, ITerm[]>();
        final Set<IQualifiedFunctorReference> hookInfos = new HashSet<IQualifiedFunctorReference>();
        final Map<IQualifiedFunctorReference, IName[]> attributeInfos = new HashMap<IQualifiedFunctorReference, IName[]>();
        // Set only by a version directive whose major part is positive and whose minor and
        // revision parts are non-negative. When several such directives appear, the last one wins.
        int[] versionInfo = null; // major, minor, revision

        if (parser != null) {
            IName lastDeclaredModule = null;

            Term term;
            termLoop: while( (term = parser.nextTerm(false) ) != null )
            {
                PrologLoadUnitModelManager.Parts parts = PrologLoadUnitModelManager.getModule(term, null);
                if (parts != null) {
                    term = parts.getTerm();
                    // FILL: at this point we know the "surrounding" module of this term
                    // we should check "term" for type annotations.
                } else {
                    assert(Utils.unexpected());
                    continue termLoop;
                }

                // Only directives of the form ":- Body" are processed; plain clauses and facts are
                // skipped.
                if (term == null || !term.isCompound(Name.COLON_MINUS, 1)) {
                    assert(Utils.happens());
                    continue termLoop;
                }

                term = term.getArg(0);
                // The export list has to be a proper list. If it is not, lastDeclaredModule stays
                // unchanged, so later declarations keep going to the previous module.
                if (term.isCompound(Name.MODULE)
                        && (term.getArity() == 2 || term.getArity() == 3)
                        && term.getArg(0).isAtom())
                {
                    IName moduleName = term.getArg(0).getName();

                    List<Term> exports = Term.asList(term.getArg(1));
                    if (exports != null) {
                        List<IQualifiedFunctorReference> modulePredicates = parsePredicateIndicators(exports, moduleName, term, null, false, null);
                        lastDeclaredModule = moduleName;
                        bips.addAll(modulePredicates);

                        // Exports of module prolog are auto-imported. Each one is keyed by a
                        // module-less name/arity template, which lets an unqualified call be
                        // resolved to the prolog version.
                        if (Name.PROLOG.equals(lastDeclaredModule)) {
                            for (IQualifiedFunctorReference ref : modulePredicates) {
                                IQualifiedFunctorReference template = PrologLoadUnitModelManager.makePredicateKey(ref.getName(), ref.getArity(), null);
                                assert(Utils.expect(ref.getModule() == Name.PROLOG));
                                autoImports.put(template, ref);
                            }
                        }
                    }
                } else if (term.isCompound(Name.META_PREDICATE, 1)) {
                        // meta_predicate, inlined bip and "is" directives are ignored until some
                        // module has been declared, because they need a module to qualify their
                        // predicates with.
                        if (lastDeclaredModule != null) {
                            List<Term> piList = Term.asList(term.getArg(0), true, true, false);
                            if (piList != null) {
                                List<MetaPredicateIndicator> predIndicators = parseMetaPredicateIndicators(piList, lastDeclaredModule);
                                if (predIndicators != null) {
                                        for (MetaPredicateIndicator mpi : predIndicators) {
                                            IQualifiedFunctorReference predRef = mpi.getPredRef();
                                            MetaInfo[] indicator = mpi.getArgIndicators();

                                            // mark the meta first argument of phrase/2,3 as a DCG body
                                            if (Name.PHRASE.equals(predRef.getName())) {
                                                int arity = predRef.getArity();
                                                if ((arity == 2 || arity == 3) && Name.PROLOG.equals(predRef.getModule())
                                                        && indicator.length == arity
                                                        && indicator[0].isMeta())
                                                {
                                                    // The indicator array is cloned before it is
                                                    // changed, so the array returned by the parser is
                                                    // never modified in place. For phrase/2 or phrase/3
                                                    // in prolog, whose first argument is meta, that
                                                    // first argument is turned into a DCG body.
                                                    if (!indicator[0].isPhrase()) {
                                                        indicator = indicator.clone();
                                                        indicator[0] = MetaInfo.DCG_PHRASE;
                                                    } else {
                                                        assert(Utils.happens());
                                                    }
                                                }
                                            }

                                            assert(predRef.getModule() == lastDeclaredModule);
                                            assert(Utils.expect(!metaInfos.containsKey(predRef)
                                                    || Arrays.equals(metaInfos.get(predRef), indicator)));

                                            // A later declaration for the same predicate
                                            // overwrites the earlier one. In debug builds the
                                            // assertion expects both to be equal.
                                            metaInfos.put(predRef, indicator);
                                        }
                                }
                            }
                        }
                    } else if (term.isCompound(Name.INLINED_BIP, 1)) {
                        if (lastDeclaredModule != null) {
                            List<Term> inlineRefs = Term.asList(term.getArg(0), true);
                            if (inlineRefs != null) {
                                List<IQualifiedFunctorReference> refs = parsePredicateIndicators(inlineRefs, lastDeclaredModule, term, null, false, null);
                                if (refs != null) {
                                    inlinedBips.addAll(refs);
                                } else {
                                    assert(Utils.unexpected());
                                }
                            } else {
                                assert(Utils.unexpected());
                            }
                        }
                    } else if (term.isCompound(Name.VERSION) && term.getArity() >= 3) {
                        int major = Term.intValue(term.getArg(0), -1);
                        int minor = Term.intValue(term.getArg(1), -1);
                        int revision = Term.intValue(term.getArg(2), -1);

                        // major must be greater than 0, while minor and revision may be 0. A
                        // missing or non-integer part reads as -1 and is rejected. For example,
                        // version(4,9,0) gives {4,9,0}, and version(0,1,2) is ignored.
                        if (major > 0 && minor >= 0 && revision >= 0) {
                            versionInfo = new int[] { major, minor, revision };
                        } else {
                            assert(Utils.unexpected());
                        }
                    } else if (term.isCompound(Name.IS, 2)) {
                        if (lastDeclaredModule != null) {
                            // These handlers are tried in a fixed order, and the first one that
                            // accepts the directive stops the chain. Determinism attributes are
                            // checked before hook, deprecated, not_steadfast and pseudo-meta
                            // attributes, so a target matching more than one of them is recorded
                            // only once.
                            boolean handled = false;

                            if (!handled) {
                                handled = processDeterminacyAttributeDirective(term.getArg(0),
                                                                               term.getArg(1),
                                                                               term,
                                                                               lastDeclaredModule,
                                                                               determinismInfos,
                                                                               typeInfos);
                            }
                            if (!handled) {
                                handled = processHookAttributeDirective(term.getArg(0),
                                                                        term.getArg(1),
                                                                        term,
                                                                        lastDeclaredModule,
                                                                        hookInfos);
                                assert(!handled || Utils.noop());
                            }

                            if (!handled) {
                                handled = processAnnotatioAttributeDirective(Name.DEPRECATED, term.getArg(0), term.getArg(1), term, lastDeclaredModule, attributeInfos);
                            }

                            if (!handled) {
                                handled = processAnnotatioAttributeDirective(Name.NOT_STEADFAST, term.getArg(0), term.getArg(1), term, lastDeclaredModule, attributeInfos);
                            }

                            if (!handled) {
                                handled = processPseudoMetaAttributeDirective(term.getArg(0),
                                                                              term.getArg(1),
                                                                              term,
                                                                              lastDeclaredModule,
                                                                              metaInfos);
                            }

                            if (!handled) {
                                // documented_as annotations are accepted but not stored. They only
                                // stop the assertion below from reporting an unhandled directive.
                                if (Term.isCompound(term.getArg(1), Name.DOCUMENTED_AS, 1)) {
                                    handled = true;
                                    // nothing to do: SICStus documentation declaration
                                }
                            }

                            assert(Utils.expect(handled));
                        } else {
                            assert(Utils.unexpected());
                        }
                    }
                }

        }

        // An input that exports nothing counts as not a development system description, and null
        // is returned even if other directives were read.
        if (bips.size() > 0) {
            if (defaultsFrom == null) {
                return new DevSysInfo(bips, autoImports, metaInfos, inlinedBips, determinismInfos, typeInfos, hookInfos, attributeInfos, versionInfo);
            } else {
                // The presence of type info for prolog:>/2 is the signal that the arithmetic
                // comparison and is/2 types were declared. When it is absent, each of those
                // predicates that still has no types takes its types from defaultsFrom, and types
                // declared in this input are never overwritten.
                if (typeInfos.get(PrologLoadUnitModelManager.makePredicateKey(Name.GT, 2, Name.PROLOG)) == null) {
                    // Type info for the arithmetic predicates is missing; inherit it from defaultsFrom.
                    IQualifiedFunctorReference[] ARITHMETIC_PREDICATE_KEYS = { PrologLoadUnitModelManager.makePredicateKey(Name.LT, 2, Name.PROLOG), PrologLoadUnitModelManager.makePredicateKey(Name.EQUAL_LT, 2, Name.PROLOG), PrologLoadUnitModelManager.makePredicateKey(Name.GT, 2, Name.PROLOG),
                                    PrologLoadUnitModelManager.makePredicateKey(Name.GT_EQUAL, 2, Name.PROLOG), PrologLoadUnitModelManager.makePredicateKey(Name.EQUAL_COLON_EQUAL, 2, Name.PROLOG),
                                    PrologLoadUnitModelManager.makePredicateKey(Name.EQUAL_BACKSLASH_EQUAL, 2, Name.PROLOG),
                                    PrologLoadUnitModelManager.makePredicateKey(Name.IS, 2, Name.PROLOG) };
                    for (IQualifiedFunctorReference ref : ARITHMETIC_PREDICATE_KEYS) {
                        ITerm[] oldTypes = typeInfos.get(ref);
                        if (oldTypes == null) {
                            ITerm[] legacyTypes = defaultsFrom.getTypeInfos().get(ref);
                            if (legacyTypes != null) {
                                typeInfos.put(ref, legacyTypes);
                            }
                        } else {
                            assert (Utils.noop());
                        }
                    }
                }

                return defaultsFrom.make(bips, autoImports, metaInfos, inlinedBips, determinismInfos, typeInfos, hookInfos, attributeInfos, versionInfo);
            }
        } else {
            return null;
        }
    }

    /**
     * Handles "Target is hook". Returns false when the attribute is not the hook atom, so the
     * caller can try the next handler. It also returns false when the target cannot be read as a
     * hook reference.
     */
    public static boolean processHookAttributeDirective(Term target,
                                                        Term attribute,
                                                        Term rawTerm,
                                                        IName moduleContext,
                                                        Set<IQualifiedFunctorReference> hookInfos)
    {
        if (Term.getAtomName(attribute) != Name.HOOK) {
            return false;
        }

        final IQualifiedFunctorReference hookReference;
        hookReference = parseHookReference(target, moduleContext);
        if (hookReference != null) {
            hookInfos.add(hookReference);
            return true;
        } else {
            assert(Utils.unexpected());
            return false;
        }
    }

    /**
     * Handles "Target is Annotation" for the given annotation atom. Target is either a possibly
     * module-qualified Name/Arity with an integer arity, or a hook reference. The annotation name
     * is added to the predicate's existing list of annotations.
     */
    public static boolean processAnnotatioAttributeDirective(IName annotationName,
                                                             Term target,
                                                             Term attribute,
                                                             Term rawTerm,
                                                             IName moduleContext,
                                                             Map<IQualifiedFunctorReference, IName[]> annotationInfos)
    {
        IQualifiedFunctorReference ref;

        Term arg0 = target;
        if (Term.getAtomName(attribute) != annotationName) {
            return false;
        }

        PrologLoadUnitModelManager.Parts headParts = PrologLoadUnitModelManager.getModule(arg0, moduleContext);
        ref = null;
        if (headParts != null) {
            Term head = headParts.getTerm();
            IName module = headParts.getModule();

            // The arity has to be an integer. For example, foo/N with a variable N is rejected
            // here and ends up as unexpected.
            if (head != null && head.isCompound(Name.SLASH, 2) && Term.isInteger(head.getArg(1))) {
                List<IQualifiedFunctorReference> refs = parsePredicateIndicators(Collections.singletonList(head), module, rawTerm, null, false, null);
                if (refs != null) {
                    assert(Utils.expect(refs.size() == 1));
                    ref = refs.get(0);
                }
            }
        } else {
            ref = parseHookReference(arg0, moduleContext);
        }

        if (ref != null) {
            adjoin(IName.class, ref, annotationName, annotationInfos);
            return true;
        } else {
            assert(Utils.unexpected());
            return false;
        }
    }

    /**
     * Handles "Target is Det". Target can be a Name/Arity indicator or hook reference, which
     * records a plain determinism. It can also be a mode head such as foo(+A:integer, -B), which
     * records per-argument modes and, when at least one argument is typed, type info.
     */
    public static boolean processDeterminacyAttributeDirective(Term target,
                                                               Term attribute,
                                                               Term rawTerm,
                                                               IName module_,
                                                               Map<IQualifiedFunctorReference, ModeDet[]> determinismInfos,
                                                               Map<IQualifiedFunctorReference, ITerm[]> typeInfos)
    {
        Term arg0 = target;
        IName determinismInfo = parseDeterminism(attribute);
        if (determinismInfo == null) {
            return false;
        }

        PrologLoadUnitModelManager.Parts headParts = PrologLoadUnitModelManager.getModule(arg0, module_);
        Term head;
        IName module;
        IQualifiedFunctorReference hookReference = null;
        if (headParts != null) {
            head = headParts.getTerm();
            module = headParts.getModule();
        } else {
            hookReference = parseHookReference(arg0, module_);
            head = arg0;
            module = module_;
        }

        if (head != null) {
            // Hook references are tried first. They are only looked for when getModule could not
            // split off a module.
            if (hookReference != null || (Term.isCompound(head, Name.SLASH, 2) && head.getArg(1) != null && head.getArg(1).isInteger()))
            {
                IQualifiedFunctorReference ref = hookReference;
                if (ref == null) {
                    List<IQualifiedFunctorReference> refs = parsePredicateIndicators(Collections.singletonList(head), module, rawTerm, null, false, null);
                    ref = refs != null ? refs.get(0) : null;
                }

                if (ref != null) {
                    ModeDet modeDet = ModeDet.makeSimpleModeDet(ref, determinismInfo);
                    adjoin(ref, modeDet, determinismInfos);
                    return true;
                } else {
                    assert(Utils.unexpected());
                }
            } else if (head.isCallable()) {
                boolean isDCG;
                Term headSpec;
                if (head.isCompound(Name.SLASHSLASH, 1)) {
                    isDCG = true;
                    headSpec = head.getArg(0);
                } else {
                    isDCG = false;
                    headSpec = head;
                }
                int specArity = headSpec.getArity();
                // A DCG mode head //(Head) describes a nonterminal, and the predicate takes two
                // more hidden list arguments. For example, //(digits(-L)) is keyed as digits/3.
                int arity = specArity + (isDCG ? 2 : 0);
                ArgSpec[] argSpecs = new ArgSpec[specArity];
                ITerm[] typeSpecs = null;

                // i is advanced only on success. A single argument spec that cannot be read throws
                // away the whole mode declaration.
                for (int i=0; i<specArity;) {
                    Term argSpecTerm = headSpec.getArg(i);
                    ArgSpec argSpec = parseModeDefArgSpec(argSpecTerm);
                    if (argSpec != null) {
                        argSpecs[i] = argSpec;
                        if (Term.isCompound(argSpecTerm, Name.COLON, 2)
                                && Term.isCallable(argSpecTerm.getArg(1))) {
                            assert(Utils.noop());
                            // Created lazily, so a head with no typed argument stores no type info
                            // at all. Untyped positions in a partly typed head default to
                            // TERM_ATOM. For example, foo(+A:integer, -B) gives types {integer,
                            // TERM_ATOM}.
                            if (typeSpecs == null) {
                                typeSpecs = new ITerm[specArity];
                                Arrays.fill(typeSpecs, TERM_ATOM);
                            }
                            assert(Utils.expect(argSpecTerm.getArg(1) == argSpec.getType()));
                            typeSpecs[i] = argSpecTerm.getArg(1);
                        }
                        ++i;
                    } else {
                        assert(Utils.unexpected());
                        argSpecs = null;
                        break;
                    }
                }

                if (argSpecs != null) {
                    IQualifiedFunctorReference ref = PrologLoadUnitModelManager.makePredicateKey(headSpec.getName(),
                                                                                                 arity,
                                                                                                 module);

                    ModeDet modeDef = ModeDet.makePlDocModeDet(ref, argSpecs, determinismInfo);
                    adjoin(ref, modeDef, determinismInfos);

                    if (typeSpecs != null) {
                        // A second typed mode declaration for the same predicate replaces the
                        // types of the first one.
                        ITerm[] oldTypeSpec = typeInfos.put(ref, typeSpecs);
                        assert(Utils.happens(oldTypeSpec == null));
                    }

                    return true;
                } else {
                    assert(Utils.unexpected());
                }
            } else {
                assert(Utils.unexpected());
            }
        }
        assert(Utils.unexpected());
        return false;
    }

    /**
     * Handles "Target is pseudo_meta_predicate". Returns false when the attribute does not match,
     * when the target is not recognized, or when parsing does not produce exactly one indicator. A
     * null metaInfos map still reports that the directive was accepted, but nothing is stored.
     */
    public static boolean processPseudoMetaAttributeDirective(Term target,
                                                              Term attribute,
                                                              Term rawTerm,
                                                              IName module_,
                                                              Map<IQualifiedFunctorReference, MetaInfo[]> metaInfos)
    {
        Term arg0 = target;

        if (Name.PSEUDO_META_PREDICATE.equals(Term.getAtomName(attribute))) {
            PrologLoadUnitModelManager.Parts headParts = PrologLoadUnitModelManager.getModule(arg0, module_);

            Term head;
            IName module;
            IQualifiedFunctorReference hookReference = null;
            if (headParts != null) {
                head = headParts.getTerm();
                module = headParts.getModule();
            } else {
                assert(Utils.unexpected());
                hookReference = parseHookReference(arg0, module_);
                if (hookReference != null) {
                    head = arg0;
                    // A hook reference carries its own module, which takes priority over the
                    // context module.
                    module = hookReference.getModule();
                } else {
                    assert(Utils.unexpected());
                    return false;
                }
            }

            if (head != null) {
                List<MetaPredicateIndicator> tmp = parsePseudoMetaPredicateIndicators(Collections.singletonList(head), module, rawTerm, null, /*model*/null);
                if (tmp != null && tmp.size() == 1) {
                    if (metaInfos != null) {
                        MetaPredicateIndicator metaPredicateIndicator = tmp.get(0);
                        assert(Utils.expect(!metaInfos.containsKey(metaPredicateIndicator.getPredRef())));
                        metaInfos.put(metaPredicateIndicator.getPredRef(), metaPredicateIndicator.getArgIndicators());
                    }
                    return true;
                }
            }
        } else {
            return false;
        }
        assert(Utils.unexpected());
        return false;
    }

    /**
     * <p>
     * Collect the type information (the part after ':') from the argument
     * descriptions in <code>template</code>.
     * </p>
     * @param template The template to be analyzed.
     * @return the type of each argument (atom where none is given), or null
     *         if no argument has a type
     */
    public static ITerm[] parseTypeSpec(final ITerm template) {
        ITerm[] typeSpecs = null;
        if (Term.isCallable(template)) {
            final ITerm headSpec;
            final boolean isDCG;
            if (template.isCompound(Name.SLASHSLASH, 1)) {
                headSpec = template.getArg(0);
                isDCG = true;
            } else {
                headSpec = template;
                isDCG = false;
            }

            final int specArity = headSpec.getArity();
            // A DCG template Head//0 stands for a predicate two arguments longer than written;
            // this arity is computed but not used below, so the result array has only the written
            // arguments.
            final int arity = specArity + (isDCG ? 2 : 0);
            for (int i = 0; i < specArity; ++i) {
                final ITerm argSpecTerm = headSpec.getArg(i);
                final ArgSpec argSpec = parseModeDefArgSpec(argSpecTerm);
                assert argSpec != null || Utils.happens();
                ITerm typeSpec;
                // Only Arg:Type where Type is callable counts; Arg:Var or Arg:42 is skipped as
                // untyped.
                if (Term.isCompound(argSpecTerm, Name.COLON, 2)
                        && Term.isCallable(typeSpec = argSpecTerm.getArg(1))) {
                    assert Utils.noop();
                } else {
                    continue;
                }
                // The array is created lazily on the first typed argument, so a template with no
                // typed argument yields null rather than an array of atoms.
                if (typeSpecs == null) {
                     typeSpecs = new ITerm[specArity];
                     // Untyped arguments default to the atom type; for example, p(+A:list, -B)
                     // gives {list, atom}.
                     Arrays.fill(typeSpecs, TERM_ATOM);
                 }
                typeSpecs[i] = typeSpec;
             }
        }
        return typeSpecs;
    }

    /**
     * Merges a mode/determinism declaration into the per-predicate array, dropping it when an
     * equivalent or weaker entry is already present.
     */
    private static void adjoin(IQualifiedFunctorReference nameArity,
            PrologCore.ModeDet s,
            Map<IQualifiedFunctorReference, ModeDet[]> determinismInfos) {

        ModeDet[] modeDets;
        final ModeDet[] old = determinismInfos.get(nameArity);
        if (old != null) {
            final ArgSpec[] argSpec = s.getArgSpecs();
            final IName determinismInfo = s.getDeterminismInfo(); // may be null!
            for( ModeDet o : old ) {
                final ArgSpec[] oArgSpec = o.getArgSpecs();

                final IName oDeterminismInfo = o.getDeterminismInfo(); // may be null!

                // Objects.equals is needed because either determinism may be null; two absent
                // annotations compare equal.
                if( Objects.equals(determinismInfo, oDeterminismInfo) ) {
                    // same determinism annotations
                    if( Arrays.equals(argSpec, oArgSpec) ) {
                        // clause info moot: no action needed
                        assert Utils.happens();
                        return;
                    } else {
                        // A new declaration with no argument specs adds nothing over an existing
                        // entry of the same determinism, so it is discarded.
                        if( argSpec.length == 0 ) {
                            // the new info is weak; don't change it
                            assert Utils.happens();
                            return;
                        } else {
                            assert Utils.noop();
                        }
                    }
                } // determinismInfo, oDeterminismInfo
            } // for o==old[i]

            // no equivalent entry; add the new one
            final ModeDet[] tmp = Utils.append(old, s);
            modeDets = tmp;

        } else {
            // first mode declaration for this predicate
            modeDets = new ModeDet[] { s };
        }

        determinismInfos.put(nameArity, modeDets);
    }

    /**
     * The element class is passed in because a generic T[] cannot be created directly; the
     * unchecked cast is sound since Array.newInstance builds an array of exactly taClass.
     */
    @SuppressWarnings("unchecked")
    private static <T> void adjoin(final Class<T> taClass, 
    		IQualifiedFunctorReference nameArity,
            T clauseInfo,
            Map<IQualifiedFunctorReference,T[]> clauseInfos) {
        // Duplicates are kept; every call appends one more element for the predicate key.
        final T[] old = clauseInfos.get(nameArity);
        final T[] tmp;
        if( old != null ) {
            tmp = Utils.append(old, clauseInfo);
        } else {
            final T[] tmp2 = (T[]) Array.newInstance(taClass, 1);
            tmp2[0] = clauseInfo;
            tmp = tmp2;
        }
		clauseInfos.put(nameArity, tmp);
    }

    /**
     * Attempts to pick apart an ArgSpec from a term like --, -, ?, + (all with
     * and without surrounding brackets and :types).
     *
     * @param arg
     *            the argument specification part of the modes directive
     * @return an ArgSpec instance, or null if arg is not an argument specification
     */
    private static ArgSpec parseModeDefArgSpec(final ITerm arg) {
        IName instantiation = null; // (-, ?, +)
        IName argName;
        ITerm tmp = arg;

        if( tmp == null) {
            return null;
        }

        final ITerm type;
        if (tmp.isCompound(Name.COLON, 2)) { // Contains type info
            type = tmp.getArg(1);
            tmp = tmp.getArg(0);
        } else {
            type = null;
        }
        // A bare integer (as in a meta_predicate-style spec) is recorded with COLON as its
        // instantiation and has no argument name.
        if( Term.isInteger(tmp) ) {
            instantiation = Name.COLON;
            tmp = null;
        } else if( Term.isAtom(tmp) ) {
            instantiation = tmp.getName();
            tmp = null;
        } else if( Term.isCompound(tmp, 1) ) {
            instantiation = tmp.getName();
            tmp = tmp.getArg(0);
        }
        // Only a real, user-named variable becomes the argument name; _, _Named singletons and
        // generated names are treated as absent.
        if( Term.isVariable(tmp)
            && !Name.isAnonymousName(tmp.getName())
            && !Name.isNamedSingletonName(tmp.getName())
            && !Name.isGeneratedVariableName(tmp
                .getName()) )
        {
            argName = tmp.getName();
        } else {
            argName = null;
        }

        // A term that yields no name, mode or type, such as a compound of arity two without a
        // colon, is not an argument spec.
        if (argName == null && instantiation == null && type == null) {
            // Not an ArgSpec
            return null;
        }

        // Argument name must never be null for the ArgSpec constructor, so an unnamed but moded or
        // typed argument gets the placeholder _.
        if( argName == null ) {
            argName = Name.UNDERSCORE;
        }

        return new ArgSpec(argName, instantiation, type);
    }

    private static IName parseDeterminism(final Term term) {
        final IName name = Term.getAtomName(term);
        return isDeterminismAttributeName(name) ? name : null;
    }

    /**
     * Yields true iff the given name is the name of a determinism clause
     * attribute, e.g. det.
     *
     * @param name
     *            the atom name of the determinism attribute to check
     * @return true iff the given name is a determinism attribute name
     */
    public static boolean isDeterminismAttributeName(final IName name) {
        final boolean rc;
        // Identity comparison relies on names being interned constants; an equal but distinct
        // IName would not match.
        if( name == Name.NONDET
            || name == Name.MULTI
            || name == Name.SEMIDET
            || name == Name.DET
            || name == Name.FAILING
            || name == Name.THROWING
        ) {
            rc = true;
        } else {
            rc = false;
        }
        return rc;
    }

    /**
     * Parses Module:Name/Arity or Name/Arity into a predicate key; returns null for a
     * non-indicator or a negative or non-integer arity.
     */
    public static IQualifiedFunctorReference parseHookReference(final ITerm target, final IName context) {
        final ITerm moduleTerm;
        final ITerm refTerm;

        if( !Term.isCompound(target, Name.COLON, 2) ) {
            moduleTerm = null;
            refTerm = target;
        } else {
            moduleTerm = target.getArg(0);
            refTerm = target.getArg(1);
        }
        // An unqualified reference needs a non-null context; a qualified one needs an atom or
        // variable module.
        if( !( moduleTerm == null && context != null
               || Term.isAtom(moduleTerm) || Term.isVariable(moduleTerm) ) ) {
            return null;
        }
        // A variable module yields a null module in the key, meaning any module; with no qualifier
        // the context is used.
        final IName module =
            Term.isAtom(moduleTerm)
            ? moduleTerm.getName()
            : Term.isVariable(moduleTerm)
              ? null
              : context;
        if( !Term.isCompound(refTerm,Name.SLASH,2) ) {
            return null;
        }
        final IName name = Term.getAtomName(refTerm.getArg(0));
        final int arity = Term.intValue(refTerm.getArg(1), -1);
        if (arity < 0) {
            return null;
        }
        return PrologLoadUnitModelManager
            .makePredicateKey(name, arity, module);
    }

    //-- property pred indicators

    public static List<IQualifiedFunctorReference> parsePredicateIndicators(
        final List<Term> terms,
        final IName ambientModuleName, final Term propertyDirective,
        final IProblemRequestor probs,
        final boolean strictSingleArg,
        final PrologLoadUnitModel model)
    {
        return PrologCore.parsePredicateIndicators(terms,
            ambientModuleName, propertyDirective,
            probs, strictSingleArg, true /* unwrapParts */,
            model);
    }
    public static List<IQualifiedFunctorReference> parsePredicateIndicators(
        final List<Term> terms,
        final IName ambientModuleName, final Term propertyDirective,
        final IProblemRequestor probs,
        final boolean strictSingleArg,
        final boolean unwrapParts,
        final PrologLoadUnitModel model)
    {
        // Invalid indicators count as both errors and warnings, while arity above 255 counts only
        // as a warning; only the first warning is reported, so one bad directive does not flood
        // the problem sink.
        int errors = 0;
        int warnings = 0;
        assert terms != null;

        List<IQualifiedFunctorReference> propList =
            new ArrayList<IQualifiedFunctorReference>(terms.size());

        for( Term prop : terms ) {
            final IQualifiedFunctorReference property =
                PrologLoadUnitModel.parsePredicateIndicator(
                    unwrapParts
                    ? PrologLoadUnitModelManager.getModule(prop, ambientModuleName)
                    : new PrologLoadUnitModelManager.Parts(prop, ambientModuleName),
                    strictSingleArg);
            if (property == null) {
                ++warnings;
                ++errors;
                if( warnings == 1 && probs != null && model != null ) {
                    model.reportEarlyError(
                    		IProblemRequestor.E_INVALID_PREDICATE_INDICATOR, prop, propertyDirective, probs);
                }
            } else if( strictSingleArg && property.getArity() > 255 ) {
                // warn
                ++warnings;
                if( warnings == 1 && probs != null && model != null ) {
                    model.reportEarlyError(IProblemRequestor.E_INVALID_PREDICATE_INDICATOR, prop, propertyDirective, probs);
                }
                propList.add(property);
            } else {
                propList.add(property);
            }
        }
        // Any invalid entry makes the whole list null, so callers cannot act on a partial set.
        if( errors > 0 ) {
            // Propagate error
            return null;
        }
        // With no errors every term contributed exactly one entry.
        assert Utils.invariant(propList.size() == terms.size());
        return propList;
    }


    /**
     * Parses a list of meta predicate indicators.
     *
     * @param terms the indicator terms
     * @param ambientModuleName Ambient module -- (declared, or otherwise)
     * @param descriptionDirective Describing term
     * @param probs Problem requestor sink (may be null!)
     * @param model
     * @return a list of parsed meta indicators, or null if any of them is invalid
     */

    public static List<MetaPredicateIndicator> parseMetaPredicateIndicators(
        final List<Term> terms,
        final IName ambientModuleName, final Term descriptionDirective,
        final IProblemRequestor probs,
        final PrologLoadUnitModel model)
    {
        return PrologCore.parseModeIndicators(
            terms,
            ambientModuleName, descriptionDirective, probs,
            model, MetaPredicateIndicator.Type.META);
    }
    public static List<MetaPredicateIndicator> parsePseudoMetaPredicateIndicators(
        final List<Term> terms,
        final IName ambientModuleName, final Term descriptionDirective,
        final IProblemRequestor probs,
        final PrologLoadUnitModel model)
    {
        return PrologCore.parseModeIndicators(
            terms,
            ambientModuleName, descriptionDirective, probs,
            model, MetaPredicateIndicator.Type.PSEUDO_META);
    }
    public static List<MetaPredicateIndicator> parseBlockIndicators(
        final List<Term> terms,
        final IName ambientModuleName, final Term descriptionDirective,
        final IProblemRequestor probs,
        final PrologLoadUnitModel model)
    {
        return PrologCore.parseModeIndicators(
            terms,
            ambientModuleName, descriptionDirective, probs,
            model, MetaPredicateIndicator.Type.BLOCK);
    }
    public static List<MetaPredicateIndicator> parseModeIndicators(
        final List<Term> terms,
        final IName ambientModuleName, final Term descriptionDirective,
        final IProblemRequestor probs,
        final PrologLoadUnitModel model)
    {
        return PrologCore.parseModeIndicators(
            terms,
            ambientModuleName, descriptionDirective, probs,
            model, MetaPredicateIndicator.Type.MODE);
    }
    /**
     * Shared parser for meta, pseudo-meta, block and mode declarations; the type selects the error
     * code and enables Module:Closure arguments for pseudo-meta only.
     */
    public static List<MetaPredicateIndicator> parseModeIndicators(
        final List<Term> terms,
        final IName ambientModuleName, final Term descriptionDirective,
        final IProblemRequestor probs,
        final PrologLoadUnitModel model,
        final MetaPredicateIndicator.Type indicatorType)
    {
        int errors = 0;
        int warnings = 0;
        assert terms != null;

        final List<MetaPredicateIndicator> indicators =
            new ArrayList<MetaPredicateIndicator>(terms.size());

        final IError invalidIndicatorError;
        switch(indicatorType) {
        case META: invalidIndicatorError = IProblemRequestor.E_INVALID_META_INDICATOR; break;
        case MODE: invalidIndicatorError = IProblemRequestor.E_INVALID_MODE_INDICATOR; break;
        case BLOCK: invalidIndicatorError = IProblemRequestor.E_INVALID_BLOCK_INDICATOR; break;
        case PSEUDO_META:  invalidIndicatorError = IProblemRequestor.E_INVALID_PSEUDO_META_INDICATOR; break;
        // Unreachable for the four known types; with a null error code nothing is reported, yet
        // null is still returned on failure.
        default: invalidIndicatorError = null; assert false;
        }

        for( Term indicator : terms ) {
            final MetaPredicateIndicator modeIndicator =
                PrologCore.parseModeIndicator(indicator,
                    ambientModuleName, indicatorType,
                    probs, model);
            if( modeIndicator == null ) {
                ++warnings;
                ++errors;
                if( warnings == 1 && probs != null && model != null && invalidIndicatorError != null) {
                    model.reportEarlyError(
                        invalidIndicatorError, indicator, descriptionDirective, probs);
                }
            } else {
                // Large arities only warn; the indicator is still added.
                if( modeIndicator.getPredRef()
                    .getArity() > 255 ) {
                    // Warn, but don't expect to fail
                    ++warnings;
                    if( warnings == 1 && probs != null && model != null && invalidIndicatorError != null) {
                        model.reportEarlyError(
                            invalidIndicatorError, indicator, descriptionDirective, probs);
                    }
                }
                indicators.add(modeIndicator);
            }
        }
        if( errors > 0 ) {
            return null;
        } else {
            return indicators;
        }
    }

    public static List<MetaPredicateIndicator> parseMetaPredicateIndicators(
        final List<Term> terms,
        final IName context)
    {
        return PrologCore
            .parseMetaPredicateIndicators(terms, context, null, null, null);
    }

    /**
     * Parse one "mode indicator".
     * @param indicator
     * @param ambientModuleName
     * @param indicatorType
     * @param probs
     * @return the parsed indicator, or null if it is invalid
     */
    public static MetaPredicateIndicator parseModeIndicator(
            final Term indicator,
            final IName ambientModuleName,
            MetaPredicateIndicator.Type indicatorType,
            @SuppressWarnings("unused") final IProblemRequestor probs,
            @SuppressWarnings("unused") PrologLoadUnitModel extraLookupModel)
    {
        MetaInfo[] indicators;
        IName context;

        final PrologLoadUnitModelManager.Parts parts =
            PrologLoadUnitModelManager
                .getModule(indicator, ambientModuleName);
        if( parts == null ) {
            return null;
        }
        final Term indicatorWithoutModule = parts.getTerm();
        context = parts.getModule();

        if (indicatorWithoutModule != null) {
            final IName name = indicatorWithoutModule.getName();
            int arity = indicatorWithoutModule.getArity();
            // Each argument gets a MetaInfo; an argument that is none of the handled forms stays
            // NON_META.
            if( arity > 0 ) {
                indicators = new MetaInfo[arity];
                for(int i = 0; i < arity; i++) {
                    MetaInfo newMeta = MetaInfo.NON_META ;
                    final Term argument =
                        indicatorWithoutModule.getArg(i);
                    if( argument != null ) {
                        if( !argument.isCallable() ) {
                            if( Term.isInteger(argument) ) {
                                // An integer too large for int reads as -1 and so is treated as a
                                // colon meta argument rather than a closure arity.
                                final int val = Term.intValue(argument, -1);
                                if( val >= 0 ) {
                                    newMeta = MetaInfo.create(val);
                                } else {
                                    // val < 0
                                    newMeta = MetaInfo.COLON_META;
                                }
                            }
                        } else if (Name.COLON.equals(argument.getName())) {
                            if( argument.isAtom() ) {
                                newMeta = MetaInfo.COLON_META;
                            } else if( indicatorType == MetaPredicateIndicator.Type.PSEUDO_META
                                && argument.getArity() == 2)
                            {
                                // Module:Closure
                                final Term closureArg = argument.getArg(1);
                                assert Utils.expect(Term.intValue(closureArg, -1) == 0);
                                final ITerm moduleArg = argument.getArg(0);
                                IName moduleName = Term.getAtomName(moduleArg);
                                // A module position of 0 means the context module applies
                                // implicitly.
                                if( moduleName == null
                                    && Term.intValue(moduleArg, -1) == 0 ) {
                                    moduleName = context;
                                }
                                if( moduleName != null ) {
                                    newMeta = MetaInfo.createClosureWithImplicitModule(moduleName);
                                } else {
                                    int moduleIndex;
                                    // A positive module index from 1 to 255 names another argument
                                    // that carries the module; other values leave the argument
                                    // non-meta.
                                    if( (moduleIndex = Term.intValue(moduleArg, -1)) > 0 &&
                                        moduleIndex <= 255 ) {
                                        newMeta = MetaInfo.createClosureWithSeparateModuleArgument(moduleIndex);
                                    } else {
                                        assert Utils.unexpected();
                                    }
                                }
                            }
                        } else if( Term.isAtom(argument, Name.SLASHSLASH) ) {
                            newMeta = MetaInfo.DCG_PHRASE;
                        } else {
                            // Symbolic meta argument
                            final MetaInfo info = MetaInfo.create(argument.getName());
                            assert !info.isMeta();
                            newMeta = info;
                        }
                    }                   // argument != null
                    indicators[i] = newMeta;
                }
            } else {
                // A zero-arity indicator is valid only as an atom; any other arity-zero term is
                // rejected.
                if( !indicatorWithoutModule.isAtom() ) {
                    return null;
                }
                indicators = MetaInfo.EMPTY_META_INFO;
            }

            return new MetaPredicateIndicator(
                    PrologLoadUnitModelManager.makePredicateKey(name,
                        arity,
                        context), indicators);
        } else {
            assert Utils.tellme();
            return null;
        }

    }
    
    /** Yields the development system info, computing and caching it on
     * first use.
     * @return the global dev sys
     */
    public static DevSysInfo getDevSysInfo()
    {
    	// The lookup runs outside the lock so a slow computation does not block other callers; two
    	// threads may both compute, but only the first result is stored and both return it.
    	final Pair<URI,DevSysInfo> oldCache;
    	synchronized (PrologCore.class) {
    		oldCache = cDevSysInfoCache;
    	}
    	final Pair<URI,DevSysInfo> cache;
    	if( oldCache != null ) {
    		cache = oldCache;
    	} else {
    		// Cache miss
    		Pair<URI,DevSysInfo> tryCache = getUncachedDevSysInfoCacheEntry();
    		synchronized (PrologCore.class) {
    			if( cDevSysInfoCache == null ) {
    				// The cache is written to just once.
    				cDevSysInfoCache = tryCache;
    				cache = cDevSysInfoCache;
    			} else {
    				// Another thread raced us into putting into the cache.
    				cache = cDevSysInfoCache;
    			}
    		}
    		assert cache != null;
    	}
    	final DevSysInfo devSysInfo = cache.getB();
    	assert Utils.invariant(devSysInfo != null);
    	return devSysInfo;
    }
    private static final String LEGACY_DEV_SYS_INFO =
        "\n" +
        "/* -*- Mode:Prolog; buffer-read-only:t -*-\n" +
        "  DO NOT EDIT! THIS CODE IS GENERATED FROM (SP 4.1.3) ../Bips/sys_mod.pl ../Bips/spider_c_initial_bips.pl\n" +
        "*/\n" +
        "/* Copyright (C) 1989 Acme Software Lab. */\n" +
        "\n" +
        "% SICStus Prolog: Module and meta predicate declaration for\n" +
        "% the development system\n" +
        "\n" +
        ":- module(prolog,\n" +
        "  [\n" +
        "      (=)/2, (<)/2, (=<)/2, (>)/2, (>=)/2, (=:=)/2, (=\\=)/2,\n" +
        "      (==)/2, (\\==)/2, (@<)/2, (@>=)/2, (@>)/2, (@=<)/2, (=..)/2,\n" +
        "      arg/3, atom/1, atomic/1, false/0, (is)/2, nonvar/1, number/1,\n" +
        "      integer/1, float/1, halt/0, halt/1, abort/0,\n" +
        "      otherwise/0, var/1, compare/3, functor/3, mutable/1, db_reference/1,\n" +
        "      append/3, member/2, memberchk/2, nonmember/2, length/2,\n" +
        "      numbervars/3, unify_with_occurs_check/2, (\\=) /2,\n" +
        "      skip_line/0, skip_line/1, read_line/1, read_line/2,\n" +
        "      nl/0, nl/1, flush_output/0, flush_output/1,\n" +
        "      get_char/1, get_char/2, peek_char/1, peek_char/2, put_char/1, put_char/2, skip_char/1, skip_char/2,\n" +
        "      get_code/1, get_code/2, peek_code/1, peek_code/2, put_code/1, put_code/2, skip_code/1, skip_code/2,\n" +
        "      get_byte/1, get_byte/2, peek_byte/1, peek_byte/2, put_byte/1, put_byte/2, skip_byte/1, skip_byte/2,\n" +
        "      char_conversion/2, current_char_conversion/2,\n" +
        "      at_end_of_stream/0, at_end_of_stream/1,\n" +
        "      at_end_of_line/0, at_end_of_line/1,\n" +
        "      stream_code/2, (:)/2,\n" +
        "      callable/1, compound/1, simple/1,\n" +
        "      statistics/2, prolog_flag/2, prolog_flag/3, prompt/2,\n" +
        "      set_prolog_flag/2, current_prolog_flag/2,\n" +
        "      predicate_property/2,\n" +
        "      save_program/1, save_program/2, restore/1,\n" +
        "      call_cleanup/2, call_residue_vars/2, freeze/2, frozen/2,\n" +
        "      ?= /2, ground/1, dif/2, when/2,\n" +
        "      current_predicate/2, current_predicate/1,\n" +
        "      recorda/3, recordz/3, recorded/3, instance/2, current_key/2,\n" +
        "      assert/1, assert/2, asserta/1, asserta/2, assertz/1, assertz/2,\n" +
        "      erase/1, retract/1, retractall/1, abolish/1, abolish/2,\n" +
        "      clause/2, clause/3,\n" +
        "      bb_put/2, bb_get/2, bb_delete/2, bb_update/3,\n" +
        "      op/3, current_op/3,\n" +
        "      open/3, open/4, close/1, see/1, seeing/1, seen/0, tell/1, telling/1, told/0,\n" +
        "      absolute_file_name/2, absolute_file_name/3,\n" +
        "      close/2, stream_property/2,\n" +
        "      character_count/2, byte_count/2, line_count/2, line_position/2,\n" +
        "      stream_position/2, set_stream_position/2, seek/4,\n" +
        "      stream_position_data/3,\n" +
        "      set_input/1, set_output/1, current_input/1, current_output/1,\n" +
        "      open_null_stream/1,\n" +
        "      (',')/2, (;)/2, (->)/2, (^)/2, (\\+)/1, if/3, !/0,\n" +
        "      (:-)/1, (:-)/2, (-->)/2, (?-)/1,\n" +
        "      (dynamic)/1, (mode)/1, (multifile)/1, (volatile)/1, (public)/1, (discontiguous)/1,\n" +
        "      (block)/1, (meta_predicate)/1, module/2, module/3, include/1, (initialization)/1,\n" +
        "      read/1, read/2, read_term/2, read_term/3,\n" +
        "      ask_query/4,\n" +
        "      write_term/2, write_term/3, write_canonical/1, write_canonical/2,\n" +
        "      display/1,\n" +
        "      print/1, print/2,\n" +
        "      goal_source_info/3, print_message/2, print_message_lines/3,\n" +
        "      write/1, write/2,\n" +
        "      writeq/1, writeq/2,\n" +
        "      listing/0,\n" +
        "      listing/1,\n" +
        "      portray_clause/1, portray_clause/2,\n" +
        "      phrase/2, phrase/3, expand_term/2,\n" +
        "      current_module/2, set_module/1,\n" +
        "      consult/1, reconsult/1, compile/1,\n" +
        "      []/0, (.)/2, source_file/1, source_file/2, prolog_load_context/2,\n" +
        "      ensure_loaded/1, use_module/1, use_module/2, use_module/3,\n" +
        "      load_files/1, load_files/2,\n" +
        "      save_modules/2, save_predicates/2, save_files/2,\n" +
        "      on_exception/3, raise_exception/1, catch/3, throw/1,\n" +
        "      findall/3, findall/4, bagof/3, setof/3, sort/2, keysort/2,\n" +
        "      format/2, format/3,\n" +
        "      load_foreign_resource/1, unload_foreign_resource/1,\n" +
        "      name/2, atom_chars/2, number_chars/2, char_code/2,\n" +
        "      atom_codes/2, number_codes/2, atom_length/2, atom_concat/3, sub_atom/5,\n" +
        "      copy_term/2, copy_term/3, statistics/0, trimcore/0,\n" +
        "      create_mutable/2, get_mutable/2, update_mutable/2,\n" +
        "      garbage_collect/0, garbage_collect_atoms/0,\n" +
        "      repeat/0, current_atom/1, current_stream/3, once/1, (do)/2,\n" +
        "      current_module/1,\n" +
        "      true/0, fail/0,\n" +
        "\n" +
        "      % development system only\n" +
        "      unknown/2,\n" +
        "      trace/0, notrace/0, debug/0, nodebug/0, zip/0, nozip/0,\n" +
        "      (spy)/1, (spy)/2, (nospy)/1, nospyall/0,\n" +
        "      execution_state/1, execution_state/2,\n" +
        "      add_breakpoint/2, current_breakpoint/5,\n" +
        "      remove_breakpoints/1, disable_breakpoints/1, enable_breakpoints/1,\n" +
        "      debugging/0, leash/1,\n" +
        "      break/0,\n" +
        "      profile_reset/1, profile_data/4\n" +
        "          ],\n" +
        "          [hidden(true)]\n" +
        "         ).\n" +
        "\n" +
        "% common_hook_predicates.pl (4.5.0)\n" +
        "\n" +
        "% Builtin hooks\n" +
        "\n" +
        "% library/SU_messages.pl (called from Bips/msgs.pl)\n" +
        "\n" +
        "\n" +
        ":- 'SU_messages':query_class/5 is hook.\n" +
        ":- 'SU_messages':query_abbreviation/3 is hook.\n" +
        ":- 'SU_messages':query_input/3 is hook.\n" +
        ":- 'SU_messages':query_map/4 is hook.\n" +
        ":- 'SU_messages':generate_message/3 is hook.\n" +
        "\n" +
        "\n" +
        "% Undocumented\n" +
        ":- 'SU_messages':typename/3 is hook.\n" +
        ":- 'SU_messages':domainname/3 is hook.\n" +
        ":- 'SU_messages':operation/3 is hook.\n" +
        ":- 'SU_messages':commandtype/3 is hook.\n" +
        ":- 'SU_messages':contexttype/3 is hook.\n" +
        ":- 'SU_messages':message/3 is hook.\n" +
        ":- 'SU_messages':resource/3 is hook.\n" +
        ":- 'SU_messages':errortype/3 is hook.\n" +
        "\n" +
        "\n" +
        "% user module hooks\n" +
        "\n" +
        "\n" +
        ":- user:term_expansion/6 is hook.\n" +
        ":- user:unknown_predicate_handler/3 is hook.\n" +
        ":- user:error_exception/1 is hook.\n" +
        ":- user:breakpoint_expansion/2 is hook.\n" +
        "\n" +
        ":- user:file_search_path/2 is hook.\n" +
        ":- user:file_search_path/2 is nondet.\n" +
        "\n" +
        ":- user:library_directory/2 is hook.\n" +
        ":- user:library_directory/2 is nondet.\n" +
        "\n" +
        "\n" +
        "% Wildcard hooks\n" +
        "\n" +
        "\n" +
        ":- Module:foreign_resource/2 is hook.\n" +
        ":- Module:foreign/2 is hook.\n" +
        ":- Module:foreign/3 is hook.\n" +
        "\n" +
        ":- Module:goal_expansion/5 is hook.\n" +
        "\n" +
        ":- meta_predicate\n" +
        "        ((0),(0)), ((0);(0)), ((0) -> (0)), ((?) ^ (0)), \\+ (0), if(0,0,0), once(0), do(?,0),\n" +
        "        predicate_property(:,?), current_predicate(?,:),\n" +
        "        current_predicate(:),\n" +
        "        save_program(?,0),\n" +
        "        call_cleanup(0,0), call_residue_vars(0,?), freeze(?,0),\n" +
        "        when(?,0),\n" +
        "        assert(:), assert(:,-), asserta(:), asserta(:,-), assertz(:),\n" +
        "        assertz(:,-), retract(:), retractall(:), abolish(:), abolish(:,+),\n" +
        "        clause(:,?), clause(:,?,?),\n" +
        "        bb_put(:,?), bb_get(:,?), bb_delete(:,?), bb_update(:,?,?),\n" +
        "        consult(:), reconsult(:), compile(:),\n" +
        "        %% fcompile(:),\n" +
        "        [:|+],\n" +
        "        %% load(:),\n" +
        "        ensure_loaded(:),\n" +
        "        use_module(:), use_module(:,+), use_module(+,:,+),\n" +
        "        load_files(:), load_files(:,+),\n" +
        "        source_file(:,?),\n" +
        "        save_predicates(:,?),\n" +
        "        on_exception(?,0,0), catch(0,?,0),\n" +
        "        load_foreign_resource(:), unload_foreign_resource(:),\n" +
        "        findall(?,0,?), findall(?,0,?,?), bagof(?,0,?), setof(?,0,?),\n" +
        "        format(?,:), format(?,?,:),\n" +
        "        listing(:),\n" +
        "        phrase(2,?), phrase(2,?,?),\n" +
        "        initialization(0),\n" +
        "        % development system only\n" +
        "        spy(:), spy(:,:), nospy(:),\n" +
        "        execution_state(:), execution_state(?,:),\n" +
        "        add_breakpoint(:,?), current_breakpoint(:,?,?,?,?),\n" +
        "        %% require(:),\n" +
        "        profile_data(:,?,?,?), profile_reset(:).\n" +
        "\n" +
        "% [QR] 4.2.3+ These (directives) are not declared as meta predicate in\n" +
        "% <= 4.2.3 but ought to be. If you need to remove the meta declaration\n" +
        "% you should wrap it in a conditional so that SPIDER still sees the\n" +
        "% meta declaration (for clickable module detection in IDE etc).\n" +
        "\n" +
        ":- meta_predicate\n" +
        "        mode(:),\n" +
        "        public(:),\n" +
        "        meta_predicate(:),\n" +
        "        dynamic(:),\n" +
        "        volatile(:),\n" +
        "        multifile(:).\n" +
        "has_compiler(yes).\n" +
        "\n" +
        "/* Copyright (C) 1989-2011 Acme Software Lab. */\n" +
        "% [QR] The determinacy info is a snapshot from 4.2.1 pre-release.\n" +
        "/* Copyright (C) 1989-2011 Acme Software Lab. */\n" +
        "% [QR] 4.2.1 det/nondet declarations for bips.\n" +
        "\n" +
        "% [QR] 4.2.1 NOTE: This file is copied into library/devsys_info\n" +
        "%% Extension of PlDoc notation.\n" +
        "\n" +
        "%% M:F/A is DET.\n" +
        "%% M:P(Argspec,...) is DET.\n" +
        "%% M://(P(Argspec,...)) is DET.\n" +
        "%% Argspec is similar to plDoc with similar meaning. I disagree with\n" +
        "%% PlDoc on what +, - and : should mean...\n" +
        "%% // wrapper means DCG, i.e. the predicate arity is two more than the\n" +
        "%% number of arguments. (this would look better, and more like PlDoc,\n" +
        "%% if // were a postfix operator but it is not)\n" +
        "\n" +
        "%% DET is one of\n" +
        "%% det -- succeeds exactly once (unless output unification fails)\n" +
        "%% semidet -- fails or succeeds exactly once\n" +
        "%% nondet -- no restriction on the number of solutions.\n" +
        "%% failing -- always fails. (not in PlDoc).\n" +
        "%% throwing -- always throws. (not in PlDoc).\n" +
        "%% xxx -- marks a predicate that is not yet declared (only used in comments).\n" +
        "\n" +
        ":- (=)/2 is semidet.\n" +
        ":- <(+(E1):expression, +(E2):expression) is semidet.\n" +
        ":- =<(+(E1):expression, +(E2):expression) is semidet.\n" +
        ":- >(+(E1):expression, +(E2):expression) is semidet.\n" +
        ":- >=(+(E1):expression, +(E2):expression) is semidet.\n" +
        ":- =:=(+(E1):expression, +(E2):expression) is semidet.\n" +
        ":- =\\=(+(E1):expression, +(E2):expression) is semidet.\n" +
        ":- (==)/2 is semidet.\n" +
        ":- (\\==)/2 is semidet.\n" +
        ":- (@<)/2 is semidet.\n" +
        ":- (@>=)/2 is semidet.\n" +
        ":- (@>)/2 is semidet.\n" +
        ":- (@=<)/2 is semidet.\n" +
        ":- (=..)/2 is semidet.\n" +
        ":- arg/3 is semidet.\n" +
        ":- atom/1 is semidet.\n" +
        ":- atomic/1 is semidet.\n" +
        ":- false/0 is failing.\n" +
        ":- is(?,+(E):expression) is det.\n" +
        ":- nonvar/1 is semidet.\n" +
        ":- number/1 is semidet.\n" +
        ":- integer/1 is semidet.\n" +
        ":- float/1 is semidet.\n" +
        ":- halt/0 is throwing.\n" +
        ":- halt/1 is throwing.\n" +
        ":- abort/0 is throwing.\n" +
        ":- otherwise/0 is det.\n" +
        ":- var/1 is semidet.\n" +
        ":- compare/3 is semidet.\n" +
        ":- functor/3 is semidet.\n" +
        ":- mutable/1 is semidet.\n" +
        ":- db_reference/1 is semidet.\n" +
        "\n" +
        "% :- append/3 is nondet.\n" +
        ":- append(?(Prefix):list,?(Suffix),?(List)) is nondet.\n" +
        ":- append(+(Prefix):list,-(Suffix):list,-(List):list) is det.\n" +
        "\n" +
        ":- member/2 is nondet.\n" +
        ":- memberchk/2 is semidet.\n" +
        ":- nonmember/2 is semidet.\n" +
        "\n" +
        "% :- length/2 is nondet.\n" +
        ":- length(-List:list,+Length:integer) is det.\n" +
        ":- length(?(List):list,-(Length):integer) is multi.\n" +
        ":- length(+List:list,-Length:integer) is det.\n" +
        "\n" +
        ":- numbervars/3 is semidet.\n" +
        ":- unify_with_occurs_check/2 is semidet.\n" +
        ":- (\\=) /2 is semidet.\n" +
        ":- skip_line/0 is det.\n" +
        ":- skip_line/1 is det.\n" +
        ":- read_line/1 is det.\n" +
        ":- read_line/2 is det.\n" +
        ":- nl/0 is det.\n" +
        ":- nl/1 is det.\n" +
        ":- flush_output/0 is det.\n" +
        ":- flush_output/1 is det.\n" +
        ":- get_char/1 is det.\n" +
        ":- get_char/2 is det.\n" +
        ":- peek_char/1 is det.\n" +
        ":- peek_char/2 is det.\n" +
        ":- put_char/1 is det.\n" +
        ":- put_char/2 is det.\n" +
        ":- skip_char/1 is det.\n" +
        ":- skip_char/2 is det.\n" +
        ":- get_code/1 is det.\n" +
        ":- get_code/2 is det.\n" +
        ":- peek_code/1 is det.\n" +
        ":- peek_code/2 is det.\n" +
        ":- put_code/1 is det.\n" +
        ":- put_code/2 is det.\n" +
        ":- skip_code/1 is det.\n" +
        ":- skip_code/2 is det.\n" +
        ":- get_byte/1 is det.\n" +
        ":- get_byte/2 is det.\n" +
        ":- peek_byte/1 is det.\n" +
        ":- peek_byte/2 is det.\n" +
        ":- put_byte/1 is det.\n" +
        ":- put_byte/2 is det.\n" +
        ":- skip_byte/1 is det.\n" +
        ":- skip_byte/2 is det.\n" +
        ":- char_conversion/2 is det.\n" +
        ":- current_char_conversion/2 is nondet.\n" +
        ":- at_end_of_stream/0 is semidet.\n" +
        ":- at_end_of_stream/1 is semidet.\n" +
        ":- at_end_of_line/0 is semidet.\n" +
        ":- at_end_of_line/1 is semidet.\n" +
        ":- stream_code/2 is det.\n" +
        "%% :- (:)/2 is xxx.\n" +
        ":- callable/1 is semidet.\n" +
        ":- compound/1 is semidet.\n" +
        ":- simple/1 is semidet.\n" +
        ":- statistics/2 is det.\n" +
        "%% :- prolog_flag/2 is nondet.\n" +
        ":- prolog_flag(+Flag:atom, -Value) is semidet.\n" +
        ":- prolog_flag(?(Flag):atom, -Value) is nondet.\n" +
        "\n" +
        "%% :- prolog_flag/3 is xxx.\n" +
        ":- prolog_flag(+Flag:atom, ?(Value),?(NewValue)) is semidet.\n" +
        ":- prolog_flag(?(Flag):atom, ?(Value),?(NewValue)) is nondet.\n" +
        "\n" +
        ":- prompt/2 is det.\n" +
        ":- set_prolog_flag/2 is det.\n" +
        ":- current_prolog_flag(+Flag:atom, -Value) is det.\n" +
        ":- current_prolog_flag(?(Flag):atom, -Value) is multi.\n" +
        "\n" +
        ":- predicate_property/2 is nondet.\n" +
        ":- save_program/1 is det.\n" +
        ":- save_program/2 is det.\n" +
        ":- restore/1 is det.\n" +
        "%% :- call_cleanup/2 is xxx.\n" +
        "%% :- call_residue_vars/2 is xxx.\n" +
        "\n" +
        "%% What to do? freeze/1 is really 'det' since Goal may wake up at any time.\n" +
        ":- freeze/2 is det.\n" +
        ":- frozen/2 is det.\n" +
        ":- ?= /2 is semidet.\n" +
        ":- ground/1 is semidet.\n" +
        ":- dif/2 is semidet.\n" +
        ":- when/2 is det.\n" +
        ":- current_predicate/2 is nondet.\n" +
        ":- current_predicate/1 is nondet.\n" +
        ":- recorda/3 is det.\n" +
        ":- recordz/3 is det.\n" +
        ":- recorded/3 is nondet.\n" +
        ":- instance/2 is det.\n" +
        ":- current_key/2 is nondet.\n" +
        ":- assert/1 is det.\n" +
        ":- assert/2 is det.\n" +
        ":- asserta/1 is det.\n" +
        ":- asserta/2 is det.\n" +
        ":- assertz/1 is det.\n" +
        ":- assertz/2 is det.\n" +
        ":- erase/1 is det.\n" +
        ":- retract/1 is nondet.\n" +
        ":- retractall/1 is det.\n" +
        ":- abolish/1 is det.\n" +
        ":- abolish/2 is det.\n" +
        ":- clause/2 is nondet.\n" +
        ":- clause/3 is nondet.\n" +
        ":- bb_put/2 is det.\n" +
        ":- bb_get/2 is semidet.\n" +
        ":- bb_delete/2 is semidet.\n" +
        ":- bb_update/3 is semidet.\n" +
        "%% :- op/3 is xxx.\n" +
        "%% :- current_op/3 is xxx.\n" +
        ":- open/3 is det.\n" +
        ":- open/4 is det.\n" +
        ":- close/1 is det.\n" +
        ":- see/1 is det.\n" +
        ":- seeing(-FileOrStream) is semidet.\n" +
        ":- seen/0 is det.\n" +
        ":- tell/1 is det.\n" +
        ":- telling(-FileOrStream) is semidet.\n" +
        ":- told/0 is det.\n" +
        ":- absolute_file_name/2 is det.\n" +
        "\n" +
        "%% Handled specially by SPIDER detcheck\n" +
        ":- absolute_file_name(+Path, -AbsolutePath, +Options:list) is nondet.\n" +
        "\n" +
        ":- close/2 is det.\n" +
        ":- stream_property/2 is nondet.\n" +
        ":- character_count(+Stream,-Count:integer) is det.\n" +
        ":- byte_count(+Stream,-Count:integer) is det.\n" +
        ":- line_count(+Stream,-Count:integer) is det.\n" +
        ":- line_position(+Stream,-Count:integer) is det.\n" +
        ":- stream_position(+Stream,-Count:integer) is det.\n" +
        ":- set_stream_position(+Stream,+Position) is det.\n" +
        ":- seek/4 is det.\n" +
        "%% :- stream_position_data/3 is xxx.\n" +
        ":- set_input/1 is det.\n" +
        ":- set_output/1 is det.\n" +
        ":- current_input/1 is det.\n" +
        ":- current_output/1 is det.\n" +
        ":- open_null_stream/1 is det.\n" +
        "%% :- (',')/2 is xxx.\n" +
        "%% :- (;)/2 is xxx.\n" +
        "%% :- (->)/2 is xxx.\n" +
        "%% :- (^)/2 is xxx.\n" +
        ":- (\\+)/1 is semidet.\n" +
        "%% :- if/3 is xxx.\n" +
        ":- !/0 is det.\n" +
        "%% :- (:-)/1 is xxx.\n" +
        "%% :- (:-)/2 is xxx.\n" +
        "%% :- (-->)/2 is xxx.\n" +
        "%% :- (?-)/1 is xxx.\n" +
        "%% :- (dynamic)/1 is xxx.\n" +
        "%% :- (mode)/1 is xxx.\n" +
        "%% :- (multifile)/1 is xxx.\n" +
        "%% :- (volatile)/1 is xxx.\n" +
        "%% :- (public)/1 is xxx.\n" +
        "%% :- (discontiguous)/1 is xxx.\n" +
        "%% :- (block)/1 is xxx.\n" +
        "%% :- (meta_predicate)/1 is xxx.\n" +
        "%% :- module/2 is xxx.\n" +
        "%% :- module/3 is xxx.\n" +
        "%% :- include/1 is xxx.\n" +
        "%% :- (initialization)/1 is xxx.\n" +
        ":- read/1 is det.\n" +
        ":- read/2 is det.\n" +
        ":- read_term/2 is det.\n" +
        ":- read_term/3 is det.\n" +
        "%% :- ask_query/4 is xxx.\n" +
        ":- write_term/2 is det.\n" +
        ":- write_term/3 is det.\n" +
        ":- write_canonical/1 is det.\n" +
        ":- write_canonical/2 is det.\n" +
        ":- display/1 is det.\n" +
        ":- print/1 is det.\n" +
        ":- print/2 is det.\n" +
        ":- goal_source_info/3 is det.\n" +
        ":- print_message/2 is det.\n" +
        ":- print_message_lines/3 is det.\n" +
        ":- write/1 is det.\n" +
        ":- write/2 is det.\n" +
        ":- writeq/1 is det.\n" +
        ":- writeq/2 is det.\n" +
        ":- listing/0 is det.\n" +
        ":- listing/1 is det.\n" +
        ":- portray_clause/1 is det.\n" +
        ":- portray_clause/2 is det.\n" +
        "%% :- phrase/2 is xxx.\n" +
        "%% :- phrase/3 is xxx.\n" +
        ":- expand_term/2 is det.\n" +
        "%% :- current_module/2 is xxx.\n" +
        ":- set_module/1 is det.\n" +
        ":- consult/1 is det.\n" +
        ":- reconsult/1 is det.\n" +
        ":- compile/1 is det.\n" +
        ":- []/0 is det.\n" +
        ":- (.)/2 is det.\n" +
        "%% :- source_file/1 is xxx.\n" +
        "%% :- source_file/2 is xxx.\n" +
        "\n" +
        ":- prolog_load_context(+Key:atom, -Value) is semidet.\n" +
        ":- prolog_load_context(?(Key):atom, -Value) is nondet.\n" +
        "\n" +
        ":- ensure_loaded/1 is det.\n" +
        ":- use_module/1 is det.\n" +
        ":- use_module/2 is det.\n" +
        ":- use_module/3 is det.\n" +
        ":- load_files/1 is det.\n" +
        ":- load_files/2 is det.\n" +
        ":- save_modules/2 is det.\n" +
        ":- save_predicates/2 is det.\n" +
        ":- save_files/2 is det.\n" +
        "%% :- on_exception/3 is xxx.\n" +
        ":- raise_exception/1 is throwing.\n" +
        "%% :- catch/3 is xxx.\n" +
        ":- throw/1 is throwing.\n" +
        ":- findall/3 is det.\n" +
        ":- findall/4 is det.\n" +
        ":- bagof/3 is nondet.\n" +
        ":- setof/3 is nondet.\n" +
        ":- sort/2 is det.\n" +
        ":- keysort/2 is det.\n" +
        ":- format/2 is det.\n" +
        ":- format/3 is det.\n" +
        ":- load_foreign_resource/1 is det.\n" +
        ":- unload_foreign_resource/1 is det.\n" +
        ":- name/2 is det.\n" +
        ":- atom_chars/2 is det.\n" +
        ":- number_chars/2 is det.\n" +
        ":- char_code/2 is det.\n" +
        ":- atom_codes/2 is det.\n" +
        ":- number_codes/2 is det.\n" +
        ":- atom_length/2 is det.\n" +
        "\n" +
        ":- atom_concat(+(Prefix):atom, +(Suffix):atom, -(Atom):atom) is det.\n" +
        ":- atom_concat(+(Prefix):atom, -(Suffix):atom, +(Atom):atom) is semidet.\n" +
        ":- atom_concat(-(Prefix):atom, +(Suffix):atom, +(Atom):atom) is semidet.\n" +
        ":- atom_concat(-(Prefix):atom, -(Suffix):atom, +(Atom):atom) is nondet.\n" +
        "\n" +
        "%% :- sub_atom/5 is xxx.\n" +
        ":- copy_term/2 is det.\n" +
        ":- copy_term/3 is det.\n" +
        ":- statistics/0 is det.\n" +
        ":- trimcore/0 is det.\n" +
        ":- create_mutable/2 is det.\n" +
        ":- get_mutable/2 is det.\n" +
        ":- update_mutable/2 is det.\n" +
        ":- garbage_collect/0 is det.\n" +
        ":- garbage_collect_atoms/0 is det.\n" +
        ":- repeat/0 is nondet.\n" +
        ":- current_atom/1 is nondet.\n" +
        ":- current_stream/3 is nondet.\n" +
        ":- once/1 is semidet.\n" +
        "%% :- (do)/2 is xxx.\n" +
        ":- current_module/1 is nondet.\n" +
        ":- true/0 is det.\n" +
        ":- fail/0 is failing.\n" +
        ":- unknown/2 is det.\n" +
        ":- trace/0 is det.\n" +
        ":- notrace/0 is det.\n" +
        ":- debug/0 is det.\n" +
        ":- nodebug/0 is det.\n" +
        ":- zip/0 is det.\n" +
        ":- nozip/0 is det.\n" +
        ":- (spy)/1 is det.\n" +
        ":- (spy)/2 is det.\n" +
        ":- (nospy)/1 is det.\n" +
        ":- nospyall/0 is det.\n" +
        "%% :- execution_state/1 is xxx.\n" +
        "%% :- execution_state/2 is xxx.\n" +
        ":- add_breakpoint/2 is det.\n" +
        ":- current_breakpoint/5 is nondet.\n" +
        ":- remove_breakpoints/1 is det.\n" +
        ":- disable_breakpoints/1 is det.\n" +
        ":- enable_breakpoints/1 is det.\n" +
        ":- debugging/0 is det.\n" +
        ":- leash/1 is det.\n" +
        ":- break/0 is det.\n" +
        ":- profile_reset/0 is det.\n" +
        ":- profile_data/1 is det.\n" +
        ":- print_profile/0 is det.\n" +
        ":- print_profile/1 is det.\n" +
        ":- coverage_data/1 is det.\n" +
        ":- print_coverage/0 is det.\n" +
        ":- print_coverage/1 is det.\n" +
        "\n" +
        "/** Some non-exported bips used from library etc. */\n" +
        "\n" +
        "%% SPIDER assumes that every unknown predicate from the prolog module\n" +
        "%% is det if its name starts with a dollar sign. This is the\n" +
        "%% convention we use for almost all C bips.\n" +
        "\n" +
        "%% Keep sorted\n" +
        ":- alignments:primitive_type_size/3 is det.\n" +
        ":- alignments:pointer_alignemt/2 is det.\n" +
        ":- alignments:endianness/1 is det.\n" +
        "\n" +
        ":- prolog:illarg/3 is det.\n" +
        ":- prolog:illarg/4 is det.\n" +
        ":- prolog:must_be/4 is det.\n" +
        ":- prolog:add_stream_alias/2 is det.\n" +
        ":- prolog:create_directory/3 is det.\n" +
        ":- prolog:current_directory/4 is det.\n" +
        ":- prolog:current_time/1 is det.\n" +
        ":- prolog:datime/1 is det.\n" +
        ":- prolog:datime/2 is det.\n" +
        ":- prolog:delete_file/3 is det.\n" +
        ":- prolog:disassemble_clause/3 is det.\n" +
        ":- prolog:disassemble_clause/4 is det.\n" +
        ":- prolog:disassemble_predicate/2 is det.\n" +
        ":- prolog:environ/3 is nondet.\n" +
        ":- prolog:file_property/3 is nondet.\n" +
        ":- prolog:get_module/3 is det.\n" +
        ":- prolog:is_process/2 is semidet.\n" +
        ":- prolog:keyclumped/2 is det.\n" +
        ":- prolog:mktime/2 is det.\n" +
        ":- prolog:module_qualified_goal/3 is det.\n" +
        ":- prolog:parse_functor_spec/4 is det.\n" +
        ":- prolog:pc_location/4 is det.\n" +
        ":- prolog:pc_location/5 is det.\n" +
        ":- prolog:pc_location/6 is det.\n" +
        ":- prolog:process_create/4 is det.\n" +
        ":- prolog:process_id/3 is det.\n" +
        ":- prolog:process_kill/3 is det.\n" +
        ":- prolog:process_release/2 is det.\n" +
        ":- prolog:process_self_id/1 is det.\n" +
        ":- prolog:process_wait/4 is det.\n" +
        ":- prolog:remove_stream_alias/2 is det.\n" +
        ":- prolog:rename_file/4 is det.\n" +
        ":- prolog:set_system_property/2 is det.\n" +
        ":- prolog:sleep/2 is det.\n" +
        ":- prolog:socket_select/7 is det.\n" +
        ":- prolog:subsumes_chk/2 is det.\n" +
        ":- prolog:term_expansion_loop_internal/5 is det.\n" +
        ":- prolog:term_variables/2 is det.\n" +
        ":- prolog:what_blocked_goals/1 is det.\n" +
        "% Special case, this C bips is non-det.\n" +
        ":- prolog:'$current_module'/1 is nondet.\n" +
        "%% These are inlined and should not be counted when computing call-number from source code.\n" +
        ":-(inlined_bip('.'(/(!,0),'.'(/(false,0),'.'(/(otherwise,0),'.'(/(true,0),'.'(/(fail,0),'.'(/('CHOICE IDIOM',1),'.'(/('CUT IDIOM',1),'.'(/(is,2),'.'(/(=,2),'.'(/(atom,1),'.'(/(atomic,1),'.'(/(float,1),'.'(/(integer,1),'.'(/(number,1),'.'(/(var,1),'.'(/(nonvar,1),'.'(/(simple,1),'.'(/(compound,1),'.'(/(callable,1),'.'(/(ground,1),'.'(/(mutable,1),'.'(/(db_reference,1),'.'(/(==,2),'.'(/(\\==,2),'.'(/(@<,2),'.'(/(@>=,2),'.'(/(@>,2),'.'(/(@=<,2),'.'(/(=:=,2),'.'(/(=\\=,2),'.'(/(<,2),'.'(/(>=,2),'.'(/(>,2),'.'(/(=<,2),'.'(/(=..,2),'.'(/(length,2),'.'(/(create_mutable,2),'.'(/(get_mutable,2),'.'(/(update_mutable,2),'.'(/(functor,3),'.'(/(append,3),'.'(/(arg,3),'.'(/(compare,3),[]))))))))))))))))))))))))))))))))))))))))))))).\n" +
        "\n" +
        "% Other pre-defined predicates. Not auto-imported.\n" +
        ":-module(alignments,[endianness/1,pointer_alignment/2,primitive_type_size/3]).\n" +
        ":-module(clpfd,[fd_unify/2]).\n" +
        ":-module(structs,[calloc/3,free/1,get_atom/3,get_float/3,get_float_32/3,get_functor/2,get_integer/3,get_integer_16/3,get_integer_32/3,get_integer_8/3,get_string/3,get_unsigned/3,get_unsigned_16/3,get_unsigned_32/3,get_unsigned_8/3,put_atom/3,put_float/3,put_float_32/3,put_integer/3,put_integer_16/3,put_integer_32/3,put_integer_8/3,put_string/3,put_unsigned/3,put_unsigned_16/3,put_unsigned_32/3,put_unsigned_8/3]).\n";

    // Reads the dev-sys info from its URI, falling back to the built-in legacy definition
    // when there is no URI or nothing could be read from it.
    private static Pair<URI, DevSysInfo> getUncachedDevSysInfoCacheEntry() {
        DevSysInfo legacyInfo = readDevSysInfo(LEGACY_DEV_SYS_INFO);
        assert legacyInfo != null;
        URI infoURI = getDevSysInfoURI();
        DevSysInfo info;
        if (infoURI != null) {
            info = readDevSysInfo(infoURI, legacyInfo);
        } else {
            info = null;
        }
        URI infoSource;
        if (info == null) {
            info = legacyInfo;
            infoSource = null;
        } else {
            infoSource = infoURI;
        }
        Pair<URI,DevSysInfo> cacheEntry = Pair.create(infoSource, info);
        return cacheEntry;
    }

/**
 * Holds various common SICStus-specific structures.
 *
 */

    /**
     * Provides access to SICStus meta-data about built-in predicates and their auto-imports.
     */
    public static final class DevSysInfo 
    {

        /**
         * Shared empty array used only to give toArray its element type.
         */
        private static final IKeyedPredicateInfo[] NO_IKEYED_PRED_INFO = new IKeyedPredicateInfo[]{};

        /**
         * bipsMap
         */
        private final Map<IQualifiedFunctorReference, IQualifiedFunctorReference> iBipsMap;
        private final Set<IName> iBipsNames;
        /**
         * autoImports
         */
        private final Map<IQualifiedFunctorReference, IQualifiedFunctorReference> autoImportsMap;

        /**
         * metaInfos
         */
        private final Map<IQualifiedFunctorReference, MetaInfo[]> iMetaInfos;


        /**
         * autoImports.values()
         */
        private final Set<IQualifiedFunctorReference> autoImportsSet;

        /**
         * inlinedBips
         */
        private final Set<IQualifiedFunctorReference> inlinedBips;
    		
        private final Set<IName> predefinesModules;
    		
        private final Map<IQualifiedFunctorReference, ModeDet[]> determinismInfos;

				
    		
        private final Map<IQualifiedFunctorReference, ITerm[]> iTypeInfos;		
				
        private final Set<IQualifiedFunctorReference> iHookInfos;
        private final Set<IName> iHookNames;	
        private final Map<IQualifiedFunctorReference, IName[]> iAttributeInfos;
        private final Set<IName> iAttributeNames;
        private final int[] iVersionInfo;

        private final Set<IName> iPossiblyMeta;

        private DevSysInfo(
            DevSysInfo defaultsFrom,
            Set<IQualifiedFunctorReference> bips,
            Map<IQualifiedFunctorReference, IQualifiedFunctorReference> autoImportsMap,
            Map<IQualifiedFunctorReference, MetaInfo[]> metaInfos,
            Set<IQualifiedFunctorReference> inlinedBips,
            Map<IQualifiedFunctorReference, ModeDet[]> determinismInfos,
            Map<IQualifiedFunctorReference, ITerm[]> typeInfos,
            Set<IQualifiedFunctorReference> hookInfos, 
            Map<IQualifiedFunctorReference, IName[]> attributeInfos,
						int[] versionInfo
        )
        {
          assert bips != null && autoImportsMap != null && metaInfos != null && inlinedBips != null;
            // A non-empty bips set, or having no defaults, builds a new bips map and module set;
            // otherwise both are shared with the defaults.
            if (!bips.isEmpty() || defaultsFrom == null) {
            	this.iBipsMap = Collections.unmodifiableMap(identityMap(bips));
            	Set<IName> bipsModules = new HashSet<>();
            	for (IQualifiedFunctorReference bip : bips)
            	{
            		IName bm = bip.getModule();
                assert Utils.expect(bm != null);
            		bipsModules.add(bm);
            	}
            	// Module user is always treated as predefined, even when no built-in lives in it.
            	bipsModules.add(Name.USER);
            	predefinesModules = Collections.unmodifiableSet(bipsModules);
            } else {
            	iBipsMap = defaultsFrom.getBipsMap();
            	predefinesModules = defaultsFrom.getPredefinedModules();
            }
            
            // Built-in names are always rebuilt from the final bips map, inherited or not, and
            // call is always added, so getBuiltinReference never rejects call/N by name.
            HashSet<IName> bipsNames = new HashSet<>(iBipsMap.size() * 2);
            for (IQualifiedFunctorReference q : iBipsMap.keySet()) {
            	bipsNames.add(q.getName());
            }
            bipsNames.add(Name.CALL);
            this.iBipsNames = Collections.unmodifiableSet(bipsNames);
            
            // An empty collection inherits the defaults without copying; otherwise the
            // given collection is copied.
            if (autoImportsMap.isEmpty() && defaultsFrom != null) {
            	this.autoImportsMap = defaultsFrom.getAutoImports();
            	this.autoImportsSet = defaultsFrom.getAutoImportsSet();
            } else {
            	this.autoImportsMap = Collections.unmodifiableMap(new HashMap<>(autoImportsMap));
            	this.autoImportsSet = Collections.unmodifiableSet(new HashSet<>(autoImportsMap.values()));
            }
            // Each auto-import must map to a distinct target; two keys sharing a value would make
            // the value set smaller than the map.
            assert this.autoImportsMap.size() == this.autoImportsSet.size();

            if (metaInfos.isEmpty() && defaultsFrom != null) {
            	this.iMetaInfos = defaultsFrom.getMetaInfos();
            } else {
            	this.iMetaInfos = Collections.unmodifiableMap(new HashMap<>(metaInfos));
            }

            Set<IName> possiblyMeta = new HashSet<IName>();
            for (Map.Entry<IQualifiedFunctorReference, MetaInfo[]> e : this.iMetaInfos.entrySet()) {
            	// Only entries that are not definitely generic add their name, so a name covers
            	// every arity that has such an entry.
            	if (!MetaInfo.isDefinitelyGeneric(e.getValue(), e.getKey().getArity())) {
            		possiblyMeta.add(e.getKey().getName());
            	} else {
                    assert Utils.unexpected();
            	}
            }
            // call is always possibly meta, so getMetaInfos can synthesize call/1..255 without a
            // stored entry.
            possiblyMeta.add(Name.CALL);
            this.iPossiblyMeta = possiblyMeta;
            
            if (inlinedBips.isEmpty() && defaultsFrom != null) {
            	this.inlinedBips = defaultsFrom.getInlinedBips();
            } else {
            	this.inlinedBips = Collections.unmodifiableSet(new HashSet<>(inlinedBips));
            }
            
            if (determinismInfos.isEmpty() && defaultsFrom != null) {
            	this.determinismInfos = defaultsFrom.getDeterminismInfos();
            } else {
            	this.determinismInfos = Collections.unmodifiableMap(new HashMap<>(determinismInfos));
            }

            if (typeInfos.isEmpty() && defaultsFrom != null) {
            	this.iTypeInfos = defaultsFrom.getTypeInfos();
            } else {
            	this.iTypeInfos = Collections.unmodifiableMap(new HashMap<>(typeInfos));
            }
            if (hookInfos.isEmpty() && defaultsFrom != null) {
              this.iHookInfos = defaultsFrom.getHookInfos();
            } else {
            	this.iHookInfos = Collections.unmodifiableSet(new HashSet<>(hookInfos));
            }
            // Hook names are derived from the final hook set, so inherited hooks also populate the
            // name set.
            HashSet<IName> names = new HashSet<>(iHookInfos.size() * 2);
            for (IQualifiedFunctorReference e : this.iHookInfos) {
            	names.add(e.getName());
            }
            this.iHookNames = Collections.unmodifiableSet(names);
            if (attributeInfos.isEmpty() && attributeInfos != null && defaultsFrom != null) {
                this.iAttributeInfos = defaultsFrom.getAttributeInfos();
            } else {
                this.iAttributeInfos = Collections.unmodifiableMap(new HashMap<>(attributeInfos));
            }
            // Attribute names are derived from the final attribute map in the same way.
            HashSet<IName> names1 = new HashSet<>(iAttributeInfos.size() * 2);
            for (IQualifiedFunctorReference q : this.iAttributeInfos.keySet()) {
            	names1.add(q.getName());
            }
            this.iAttributeNames = Collections.unmodifiableSet(names1);
						this.iVersionInfo = versionInfo;
        }

        /**
         * Maps each reference to itself so that a lookup with an equal key returns the stored
         * canonical instance.
         */
        private Map<IQualifiedFunctorReference, IQualifiedFunctorReference> identityMap(
            Set<IQualifiedFunctorReference> predRefs
        )
        {
            HashMap<IQualifiedFunctorReference, IQualifiedFunctorReference> set = new HashMap<>();
            for (IQualifiedFunctorReference predRef : predRefs) {
            	set.put(predRef, predRef);
            }
            return set;
        }

        public Map<IQualifiedFunctorReference, IQualifiedFunctorReference> getAutoImports() {
            return autoImportsMap;
        }

        private Map<IQualifiedFunctorReference, MetaInfo[]> getMetaInfos() {
            return iMetaInfos;
        }

        public Set<IQualifiedFunctorReference> getAutoImportsSet() {
            return autoImportsSet;
        }

        /**
         * Returns the meta info of predRef as declared in module prolog, or null if its
         * name is not possibly meta (see {@link #getPossiblyMeta}). For call/1..255 the
         * first argument is meta and the others are not.
         */
        public MetaInfo[] getMetaInfos(IQualifiedFunctorReference predRef) {
        	// Only names in the possibly-meta set are looked up, so a predicate whose meta info is
        	// definitely generic returns null here even if the meta map holds an entry for it.
        	if (getPossiblyMeta().contains(predRef.getName())) {
        		if (Name.CALL.equals(predRef.getName()) && predRef.getArity() >= 1 && predRef.getArity() <= 255) {
        			MetaInfo[] res = new MetaInfo[predRef.getArity()];
        			Arrays.fill(res, MetaInfo.NON_META);
        			// For call/N the goal argument takes N-1 extra arguments; call/3 gives a goal
        			// meta spec of 2 followed by two non-meta entries.
        			res[0] = MetaInfo.create(predRef.getArity()-1);
        			return res;
        		} else {
                    // Meta info is keyed by module prolog whatever module predRef names, so a
                    // built-in reached through any module shares the prolog entry.
                    IQualifiedFunctorReference prologPredRef = PrologLoadUnitModelManager.makePredicateKey(predRef.getName(), predRef.getArity(), Name.PROLOG);
        			return getMetaInfos().get(prologPredRef);
        		}
        	} else {
        		return null;
        	}
        }



        /*
         * If this predicate is a built-in (possibly auto-imported), return the version
         * of predRef that has getModule() != null. Null otherwise.
         */
        public IQualifiedFunctorReference getBuiltinReference(final IQualifiedFunctorReference predRef) {
          // The name set is a cheap filter; only names of built-ins or call reach the map lookups.
          if (iBipsNames.contains(predRef.getName())) {
            return getBuiltinReferenceSlowPath(predRef);
          } else {
            return null;
          }
        }

        private IQualifiedFunctorReference getBuiltinReferenceSlowPath(final IQualifiedFunctorReference predRef) {
        	// An exact match on name, arity and module is tried first.
        	IQualifiedFunctorReference bipsRef = getBipsMap().get(predRef);
            if (bipsRef == null) {
            	// check whether it is an auto-imported predicate.
            	IQualifiedFunctorReference genericPredRef = PrologLoadUnitModelManager.makePredicateKey(predRef.getName(), predRef.getArity(), null);
            	bipsRef = getAutoImports().get(genericPredRef);
            }
            if (bipsRef == null && Name.CALL.equals(predRef.getName())) { // call/1..255 are taken from module prolog
              // Arities outside 1..255 give null, so call/0 or call/256 are not built-ins here.
              if (predRef.getArity() >= 1 && predRef.getArity() <= 255) {
            	bipsRef = PrologLoadUnitModelManager.makePredicateKey(predRef.getName(), predRef.getArity(), Name.PROLOG);
              }
            }
            return bipsRef;
        }

        /**
         * Each bucket is copied into a new list so callers can change the result without touching
         * the shared cache.
         */
        public Map<IName, List<IKeyedPredicateInfo> > getBipsInfos() {
            // Returns a mutable copy of the cached template.
            Map<IName, IKeyedPredicateInfo[]> template = getBipsInfosTemplate();
            Map<IName, List<IKeyedPredicateInfo>> map = new HashMap<>(template.size()*2);
            for (Map.Entry<IName, IKeyedPredicateInfo[]> e : template.entrySet()) {
            	map.put(e.getKey(), new ArrayList<>(Arrays.asList(e.getValue())));
            }
            return map;
        }
        
        /**
         * Returns the first built-in info matching the name, arity and module of predRef.
         */
        public IPredicateInfo getBipsInfo(IQualifiedFunctorReference predRef) {
            assert Utils.invariant(predRef != null);
        	IName name = predRef.getName();
        	int arity = predRef.getArity();
        	IName module = predRef.getModule();
        	return getBipsInfo(name, arity, module);
        }
        
        /**
         * Returns the first built-in info with the given name and arity whose module is
         * the wildcard module (null) or the given module.
         */
        public IPredicateInfo getBipsInfo(IName name, int arity, IName module) {
          // A null bucket means no built-in has this name, at any arity.
          IKeyedPredicateInfo[] infos = getBipsInfosTemplate().get(name);
          if (infos != null) {
            return getBipsInfoSlowPath(arity, module, infos);
          }
          return null;
        }

        private IPredicateInfo getBipsInfoSlowPath(int arity, IName module, IKeyedPredicateInfo[] infos) {
          for (IKeyedPredicateInfo keyedInfo : infos) {
            if (keyedInfo.getArity() == arity) {
              // An entry of the wildcard module matches any module, otherwise the module must match.
              if (keyedInfo.getModule() == null || keyedInfo.getModule() == module) {
                // The first match wins, and buckets are sorted by arity, so the lowest matching
                // position in a bucket is returned.
                return keyedInfo.getPredicateInfo();
              }              
            } else {
              assert Utils.noop();
              }
          }
          return null;
        }

        /*
         * NOTE: This directly returns a cached object so must not modify in any way.
         *
         */
        private Map<IName, IKeyedPredicateInfo[]> getBipsInfosTemplate() {
          // The cache is static and shared by every DevSysInfo, so whichever instance fills it
          // first decides the built-in infos that all instances see.
          Map<IName, IKeyedPredicateInfo[]> template = cDevSysPredicateInfoCache;
          if (template != null) {
            return template;
          } else {
            return getBipsInfosTemplateSlowPath();
          }
                
        }

      private Map<IName, IKeyedPredicateInfo[]> getBipsInfosTemplateSlowPath() {
        Map<IName, IKeyedPredicateInfo[]> template;
        template = computeBipsInfos();
        // the first template published wins.
        synchronized (PrologCore.class) {
          Map<IName, IKeyedPredicateInfo[]> current = cDevSysPredicateInfoCache;
          if (current == null) {
          cDevSysPredicateInfoCache = template;
          } else {
            // Returning the stored template rather than the freshly computed one keeps every
            // caller on the same cached object.
            return current;
          }
        }
        return template;
      }
        
        /*
         * NOTE: The result is cached, so it must not be modified in any way.
         *
         * When publishing this function to users (clients of PrologCore) the lists must be copied
         * into a private data structure.
         */
        private Map<IName, IKeyedPredicateInfo[]> computeBipsInfos() {
          Map<IName, List<IKeyedPredicateInfo> > map = new HashMap<>();

          boolean addCallArities = true;
          IPrologLoadUnitHandle prologModelUnit = null;
  			  Map<IQualifiedFunctorReference, IQualifiedFunctorReference> autoImports = getAutoImports();
  			  // Capacity reserves room for the auto-import targets plus the 255 call arities.
  			  List<IQualifiedFunctorReference> exportPreds = new ArrayList<>(autoImports.size() + (addCallArities ? 255 :0)); // call/1..255 are always exported 
          for (Map.Entry<IQualifiedFunctorReference,IQualifiedFunctorReference> e : autoImports.entrySet()) {
              IQualifiedFunctorReference specific = e.getValue();
              exportPreds.add(specific);
            } 
          if (addCallArities) {
            for (int i = 1; i <= 255; i++) {
              IQualifiedFunctorReference specific = PrologLoadUnitModelManager.makePredicateKey(Name.CALL, i, Name.PROLOG);
              exportPreds.add(specific);
            }
          }
          // One shared prolog module info is built from the exported predicates and used as the
          // import source of every auto-imported info.
          IModuleInfo prologModuleInfo = new PrologModelModule(Name.PROLOG, exportPreds, prologModelUnit);
          
          for (Map.Entry<IQualifiedFunctorReference,IQualifiedFunctorReference> e : autoImports.entrySet()) {
            IQualifiedFunctorReference specific = e.getValue();
            IKeyedPredicateInfo specificInfo = makeBipsInfo(specific, prologModuleInfo);
            // Buckets are keyed by name only, so all arities of one name share a bucket.
            List<IKeyedPredicateInfo> bucket = map.computeIfAbsent(specific.getName(), (key) -> new ArrayList<>(1));
            bucket.add(specificInfo);
          } 
          if (addCallArities) {
            // call/N for 1 <= N <= 255.
            ArrayList<IKeyedPredicateInfo> bucket = new ArrayList<>(510);
            for (int i = 1; i <= 255; i++) {
              IQualifiedFunctorReference specific = PrologLoadUnitModelManager.makePredicateKey(Name.CALL, i, Name.PROLOG);
              IKeyedPredicateInfo specificInfo = makeBipsInfo(specific, prologModuleInfo);
              bucket.add(specificInfo);            
            }
            // This replaces any bucket for call built from the auto-imports, so the call bucket
            // holds exactly call/1..255.
            map.put(Name.CALL, bucket);
          }
          // map contains the auto-imports, now add the built-ins of modules other than prolog,
          // grouped by module.
          Map<IName, List<IQualifiedFunctorReference> > modules = new HashMap<>();
          for (IQualifiedFunctorReference ref : getBipsMap().keySet()) {
              // Built-ins of module prolog are left out because they are reached through the
              // auto-imports and the call arities above.
              if (!Name.PROLOG.equals(ref.getModule())) {
                  assert Utils.invariant(ref.getModule() != null);
                  modules.computeIfAbsent(ref.getModule(), (k) -> new ArrayList<IQualifiedFunctorReference>()).add(ref);
              }
          }

          for (Map.Entry<IName, List<IQualifiedFunctorReference> > e : modules.entrySet()) {
            IName moduleName = e.getKey();
            List<IQualifiedFunctorReference> refs = e.getValue();
            for (IQualifiedFunctorReference predRef : refs) {
              // Built-ins outside prolog are expected to have no meta info; getMetaInfos looks
              // them up under module prolog.
              MetaInfo[] predMetaInfos = getMetaInfos(predRef);
              assert Utils.expect(predMetaInfos == null);

              PredicateInfo predicateInfo = PredicateInfo.createBuiltinInfo(predRef.getName(),
              		predRef.getArity(),
              		predRef.getModule(),
              		predMetaInfos);
              // Keyed by their own module, so these entries match only that module, unlike the
              // wildcard entries of the auto-imports.
              KeyedPredicateInfo keyedInfo = new KeyedPredicateInfo(moduleName, predicateInfo);
              List<IKeyedPredicateInfo> bucket = map.computeIfAbsent(keyedInfo.getName(), (key) -> new ArrayList<>(1));
              bucket.add(keyedInfo);
            }
          }
          
          // copy the map to use arrays instead of lists.
          Map<IName, IKeyedPredicateInfo[]> mapA = new HashMap<>(map.size() * 2);
          for (Map.Entry<IName, List<IKeyedPredicateInfo>> e : map.entrySet()) {
            // The shared empty array only fixes the element type; toArray allocates a new array
            // whenever a bucket has entries.
            mapA.put(e.getKey(), e.getValue().toArray(NO_IKEYED_PRED_INFO));
          }
          heuristicSortBipsInfos(mapA);
          return mapA;
        }
        
        /*
         * Sorts each bucket with more than one entry in increasing order of arity.
         */
        private void heuristicSortBipsInfos(Map<IName, IKeyedPredicateInfo[]> map) {
          for (Map.Entry<IName, IKeyedPredicateInfo[]> e : map.entrySet()) {
            if (e.getValue().length > 1) {
              // Two distinct entries with the same arity in one bucket are not expected; if
              // present they compare equal and keep no defined order.
              Arrays.sort(e.getValue(), (a, b) -> {
                if (a == b) {
                  return 0;
                }
                int cmp = Integer.compare(a.getArity(), b.getArity());
                if (cmp == 0) {
                  assert Utils.unexpected();
                }
                return cmp;                
              });
            }
          }        
        }

        private IKeyedPredicateInfo makeBipsInfo(IQualifiedFunctorReference predRef,
            IModuleInfo importedFrom) {
          assert Utils.invariant(predRef.getModule() != null);
          
          PredicateInfo predicateInfo = PredicateInfo.createBuiltinInfo(predRef,
              importedFrom,
              getMetaInfos(predRef));
          // A null key module marks the entry as matching any module in getBipsInfoSlowPath.
          IName wildCardModule = null;
          return new KeyedPredicateInfo(wildCardModule, predicateInfo);
        }

            
        /**
         * Identity map of the built-in predicate references.
         */
        public Map<IQualifiedFunctorReference, IQualifiedFunctorReference> getBipsMap() {
            return iBipsMap;
        }

        public Set<IName> getBipsNames() {
            return iBipsNames;
        }
            
        public Set<IQualifiedFunctorReference> getInlinedBips() {
            return inlinedBips;
        }
    		
        public Set<IName> getPredefinedModules() {
    			return predefinesModules;
    		}

        public Map<IQualifiedFunctorReference, ModeDet[]> getDeterminismInfos() {
    			return determinismInfos;
    		}

            /**
             * The new info takes this instance as its defaults, so empty arguments inherit the
             * current values.
             */
            public DevSysInfo make(
            Set<IQualifiedFunctorReference> bips,
            Map<IQualifiedFunctorReference, IQualifiedFunctorReference> autoImports,
            Map<IQualifiedFunctorReference, MetaInfo[]> metaInfos,
            Set<IQualifiedFunctorReference> inlinedBips,
            Map<IQualifiedFunctorReference, ModeDet[]> determinismInfos,
            Map<IQualifiedFunctorReference, ITerm[]> typeInfos,
            Set<IQualifiedFunctorReference> hookInfos, 
            Map<IQualifiedFunctorReference, IName[]> attributeInfos, 
						int[] versionInfo
            ) {
                return new DevSysInfo(this, bips, autoImports, metaInfos, inlinedBips, determinismInfos, typeInfos, hookInfos, attributeInfos, versionInfo);
            }

      public Map<IQualifiedFunctorReference, ITerm[]> getTypeInfos() {
            return iTypeInfos;
        }

      public Set<IQualifiedFunctorReference> getHookInfos() {
            return iHookInfos;
        }

      public Set<IName> getHookNames() {
            return iHookNames;
        }

      public Map<IQualifiedFunctorReference, IName[]> getAttributeInfos() {
            return iAttributeInfos;
        }

      public Set<IName> getAttributeNames() {
            return iAttributeNames;
        }

		  public int[] getVersionInfo() {
  			  return iVersionInfo;
		  }

      /**
       * @return The names of predicates whose meta info is not definitely generic,
       * plus the name call.
       */
      public Set<IName> getPossiblyMeta() {
        return iPossiblyMeta;
      }


        private DevSysInfo(Set<IQualifiedFunctorReference> iBips,
                           Map<IQualifiedFunctorReference, IQualifiedFunctorReference> autoImportIBips,
                           Map<IQualifiedFunctorReference, MetaInfo[]> iMetaInfos,
                           Set<IQualifiedFunctorReference> inlinedBips,
                           Map<IQualifiedFunctorReference, ModeDet[]> determinismInfos,
                           Map<IQualifiedFunctorReference, ITerm[]> iTypeInfos,
                           Set<IQualifiedFunctorReference> iHookInfos,
                           Map<IQualifiedFunctorReference, IName[]> iAttributeInfos,
                           int[] iVersionInfo) {
            // Delegates with null as the first argument, leaving that field unset.
            this(null, iBips, autoImportIBips, iMetaInfos, inlinedBips, determinismInfos, iTypeInfos, iHookInfos, iAttributeInfos, iVersionInfo);
        }
    }


    public static void addElementChangedListener(IDevSysInfoListener listener) {
        cDevSysInfoChangedListeners.add(listener);
    }

    public static void removeElementChangedListener(IDevSysInfoListener listener) {
        cDevSysInfoChangedListeners.remove(listener);
    }

    /**
     * Listeners run synchronously on the thread that detected the change.
     */
    private static final void fireDevSysInfoChanged() {
        for (IDevSysInfoListener devSysInfoListener : cDevSysInfoChangedListeners) {
            devSysInfoListener.devSysInfoChanged();
        }
    }


    private static URI getDevSysInfoURI() {
        // Registers for VM changes on every lookup, so a later change of the default VM can
        // refresh the cached info.
        Plugin.getDefault().addVerifiedDefaultVMChangedListener(VERIFIED_VM_CHANGE_LISTENER);

        IVMInstall verifiedDefaultVM =  Plugin.getDefault().getVerifiedDefaultVM();
        if (verifiedDefaultVM != null) {
            File libDir = verifiedDefaultVM.getLibraryDir();
            if (libDir != null) {
                return getDevSysInfoURI(Name.makeName(libDir.getAbsolutePath()));
            }
        }
        return null;
    }


    // This is the URI of the 'doc' directory next to the library directory
    public static URI getDevsysDocURI() {
        Plugin.getDefault().addVerifiedDefaultVMChangedListener(VERIFIED_VM_CHANGE_LISTENER);

        IVMInstall verifiedDefaultVM =  Plugin.getDefault().getVerifiedDefaultVM();
        if (verifiedDefaultVM != null) {
            File libDir = verifiedDefaultVM.getLibraryDir();
            if (libDir != null) {
                File parent = libDir.getParentFile();
                if (parent != null) {
                    File docDir = new File(parent, "doc");
                    return docDir.toURI();
                }
            }
        }
        return null;
    }

    /**
     * Runs when the verified default VM changes. If nothing has been cached yet, there is nothing
     * to refresh, and the next lookup builds the entry anyway.
     */
    private static void devSysInfoURIVMChanged() {
        final Pair<URI, DevSysInfo> myCache;
        synchronized(PrologCore.class) {
            myCache = cDevSysInfoCache;
        }
        final boolean didChange;
        if (myCache == null) {
            // nothing cached
            assert Utils.tellme();
            didChange = false;
        } else {
            // The new entry is built outside the lock, so a slow load does not block other readers
            // of cDevSysInfoCache.
            final Pair<URI, DevSysInfo> newCache = getUncachedDevSysInfoCacheEntry();
            final URI myURI = myCache.getA();
            final URI newURI = newCache.getA();
            // Entries are compared by URI only. A VM change that keeps the same devsys_info
            // location does not replace the cache or notify listeners.
            if (!Utils.eq(myURI, newURI)) {
                // changed
                synchronized(PrologCore.class)
                {
                    // This is a compare-and-set. The cache is replaced only if it still holds the
                    // entry read earlier. If another thread already swapped it, this call neither
                    // overwrites that entry nor fires a second notification.
                    if (cDevSysInfoCache == myCache) {
                        cDevSysInfoCache = newCache;
                        cDevSysPredicateInfoCache = null;
                        didChange = true;
                    } else {
                        // someone else have done it for us
                        assert Utils.tellme();
                        didChange = false;
                    }
                }
                assert Utils.happens();
            } else {
                // not changed
                assert Utils.happens();
                didChange = false;
            }
        }
        // Listeners are notified after the lock is released, and only when this call actually
        // installed a new entry.
        if (didChange) {
            fireDevSysInfoChanged();
        }
    }

    /**
     * The doc URI is not cached here. Any VM change simply drops the cached VM docs.
     */
    private static void devsysDocURIVMChanged() {
        clearCachedVMDocs();
    }

    public static URI getDevSysInfoURI(IName libPath) {
        final String libPathStr = libPath.toString();
        URI devSysInfoURI = null;
        if (libPathStr != null) {
                // The location is the library directory plus "devsys_info". For example, a library
                // directory of /x/lib gives /x/lib/devsys_info.
                final IPath vmDevPath = new Path(libPathStr).addTrailingSeparator().append("devsys_info");
                assert vmDevPath.isAbsolute();
                try {
                    devSysInfoURI = URIUtil.toURI(vmDevPath);
                    assert devSysInfoURI.isAbsolute();
                    // A relative URI is never returned. The caller gets null instead.
                    if (!devSysInfoURI.isAbsolute()) {
                        devSysInfoURI = null;
                    }
                } catch (Exception e) {
                    PluginLog.logError(e);
                }
        }
        return devSysInfoURI;
    }

    /**
     * Holds the determinism information of a predicate. A simple mode has no argument specs, while
     * a PlDoc-style mode carries one spec per argument.
     */
    public abstract static class ModeDet {
        private final IQualifiedFunctorReference predRef;
        private final IName determinismInfo;
        private static final ArgSpec[] NO_ARGINFO = new ArgSpec[0];

        private static final class PlDocModeDef extends ModeDet {
            private final ArgSpec[] argSpecs;

            public PlDocModeDef(final IQualifiedFunctorReference predRef,
                                final ArgSpec[] argSpecs,
                                final IName determinismInfo) {
                super(predRef, determinismInfo);
                this.argSpecs = argSpecs;
            }

            @Override
            public ArgSpec[] getArgSpecs() {
                return argSpecs;
            }

            @Override
            public boolean isSimple() {
                return false;
            }
        }

        private static final class SimpleModeDef extends ModeDet {
            private SimpleModeDef(final IQualifiedFunctorReference predRef,
                                  final IName determinismInfo) {
                super(predRef, determinismInfo);
            }

            @Override
            public boolean isSimple() {
                return true;
            }

            @Override
            public ArgSpec[] getArgSpecs() {
                // All simple modes share one empty array instead of returning null.
                return ModeDet.NO_ARGINFO;
            }
        }

        private ModeDet(final IQualifiedFunctorReference predRef,
                       final IName determinismInfo) {
            this.predRef = predRef;
            this.determinismInfo = determinismInfo;
        }

        public IQualifiedFunctorReference getPredRef() {
            return predRef;
        }

        public IName getDeterminismInfo() {
            return determinismInfo;
        }

        public abstract boolean isSimple();

        public abstract ArgSpec[] getArgSpecs();

        public static ModeDet makeSimpleModeDet(final IQualifiedFunctorReference predRef,
                                                final IName determinismInfo) {
            return new SimpleModeDef(predRef, determinismInfo);
        }

        public static ModeDet makePlDocModeDet(final IQualifiedFunctorReference predRef,
                                               final ArgSpec[] argSpecs,
                                               final IName determinismInfo) {
            return new PlDocModeDef(predRef, argSpecs, determinismInfo);
        }

        @Override
        public String toString() {
            // At most 10 argument specs are printed, so long arities do not flood the output.
            int maxLen = 10;
            StringBuilder builder = new StringBuilder();
            builder.append("ModeDet [");
            if (predRef != null) {
                builder.append(predRef);
                builder.append(", ");
            }
            if (getArgSpecs() != null) {
                builder.append(Arrays.asList(getArgSpecs()).subList(0,
                        Math.min(getArgSpecs().length, maxLen)));
                builder.append(", ");
            }
            if (determinismInfo != null) {
                builder.append(determinismInfo);
            }
            builder.append("]");
            return builder.toString();
        }

    }


    /**
     * Maps an iterator functor to its scope descriptor. The last entry equals the arity, or the
     * descriptor is a single negative entry. Arity 0 is treated as malformed, and any other
     * unknown functor as unhandled.
     */
    public static int[] getDoIteratorScope(IName name, int arity) { 
        final int[] scopeDescriptor;
        if (arity == 4 && Name.FROMTO.equals(name)) {
            scopeDescriptor = DO_ITERATOR_FROMTO_SCOPE;
        } else if (arity == 2 && Name.FOREACH.equals(name)) {
            scopeDescriptor = DO_ITERATOR_FOREACH_SCOPE;
        } else if (arity == 2 && Name.FOREACHARG.equals(name)) {
            scopeDescriptor = DO_ITERATOR_FOREACHARG2_SCOPE;
        } else if (arity == 3 && Name.FOREACHARG.equals(name)) {
            scopeDescriptor = DO_ITERATOR_FOREACHARG3_SCOPE;
        } else if (arity == 3 && Name.FOR.equals(name)) {
            scopeDescriptor = DO_ITERATOR_FOR_SCOPE;
        } else if (arity == 3 && Name.COUNT.equals(name)) {
            scopeDescriptor = DO_ITERATOR_COUNT_SCOPE;
        } else if (arity == 1 && Name.PARAM.equals(name)) {
            scopeDescriptor = DO_ITERATOR_PARAM_SCOPE;
        } else if (Name.PARAM.equals(name)) {
            /* param with any other arity */
            scopeDescriptor = DO_ITERATOR_PARAM_SCOPE;
        } else if (arity > 0) {
            /* Unknown iterators are treated as unhandled */
            assert Utils.invariant(name != null);
            /* 
             * Only iterators known to be unsupported are expected here */
            assert Name.FROMUPTO.equals(name) && arity == 3 ||
                    Name.FULL_STOP.equals(name) && arity == 2 ||
                    Utils.happens();
            scopeDescriptor = DO_ITERATOR_UNHANDLED_SCOPE;
        } else {
            /* cannot be an iterator, malformed */
            scopeDescriptor = DO_ITERATOR_MALFORMED_SCOPE;
        }
        /* The last entry is the arity, or a single negative entry is used */
        assert scopeDescriptor.length > 0 && (scopeDescriptor[scopeDescriptor.length-1] == arity || scopeDescriptor.length == 1 && scopeDescriptor[0] < 0);
        return scopeDescriptor;
    }
    
    
    /** Checks if given list of iterators are valid 
    */
    public static boolean isValidDoIterators(ITerm it)
    {
        // Walks a comma list of iterators. A nested comma on the left is rotated right, so
        // ((a,b),c) becomes (a,(b,c)), and every iterator is then checked one by one.
        while ((Term.isCompound(it, Name.COMMA, 2))) {
            ITerm iterator = it.getArg(0);
            if (Term.isCompound(iterator, Name.COMMA, 2)) {
                // Right-normalize them.
                it = CallableTerm.create(Name.COMMA, iterator.getArg(0), CallableTerm.create(Name.COMMA, iterator.getArg(1), it.getArg(1)));
            } else if (!Term.isCallable(iterator) || PrologCore.getDoIteratorScope(iterator.getName(), iterator.getArity())[0] < -1) {
                return false;
            } else {
                it = it.getArg(1);
            }
        }
        // The last element of the list is never a comma pair, so it is checked here. A
        // non-callable term, such as a variable, makes the list invalid.
        return Term.isCallable(it) && PrologCore.getDoIteratorScope(it.getName(), it.getArity())[0] >= -1;
    }


    /**
     * Returns null when cls is not a DCG rule. Otherwise the clause is walked with a visitor that
     * builds the expanded clause.
     */
    public static PrePostOrderPrologTextTermVisitor.TermExpansion expandDCG(ITerm cls,
            PrologLoadUnitModel model, IName module) {
        if (!isDCGRule(cls)) {
            return null;
        }
        // The two state variables get names not already used in the clause, so the expansion
        // cannot capture a user variable. s0 is generated first, then s.
        VariableNameGenerator gen = new VariableNameGenerator(Term.variableNames(cls));
        IName s0 = gen.generateName();
        IName s = gen.generateName();
        final DCGExpanderVisitor vis = new DCGExpanderVisitor(gen, s0, s);

        PrePostOrderPrologTextTermVisitor v = new PrePostOrderPrologTextTermVisitor(model, cls, vis) {

            @Override
            protected IProgressMonitor getProgressMonitor() {
                // A fresh null monitor is used, so the expansion reports no progress and cannot be
                // cancelled.
                return new NullProgressMonitor();
            }

        };
        v.process(module);
        PrePostOrderPrologTextTermVisitor.TermExpansion expansion = vis.getExpansion();
        return expansion;
    }
 
    /**
     * Module qualifiers of the form M:Rule are stepped through before the check.
     */
    public static boolean isDCGRule(ITerm t)
    {
        ITerm t2 = t;
        while (Term.isCompound(t2, Name.COLON, 2)) {
            t2 = t2.getArg(1);
        }
        return Term.isCompound(t2, Name.MINUS_MINUS_GT, 2);
    }
    
    

    // A binary term whose name is a finite domain clause neck
    public static boolean isFiniteDomainClause(ITerm t)
    {
        ITerm t2 = t;
        while (Term.isCompound(t2, Name.COLON, 2)) {
            t2 = t2.getArg(1);
        }
        // Only binary terms qualify, and their name must be a finite domain clause neck.
        if (Term.isCompound(t2,2) && PrologCore.isFiniteDomainClauseNeckName(t2.getName())) {
            return true;
        } else {
            return false;
        }
    }
    
}
