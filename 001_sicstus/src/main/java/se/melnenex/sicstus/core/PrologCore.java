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
        IFileEditorInput fileEditorInput = (IFileEditorInput) Adapters.adapt(editorInput, IFileEditorInput.class);
        if (fileEditorInput != null) {
            assert Utils.invariant(fileEditorInput.getFile() != null);
            IPrologLoadUnitHandle result = create(fileEditorInput.getFile());
            return result;
        } else {
            IURIEditorInput uriEditorInput = (IURIEditorInput) Adapters.adapt(editorInput, IURIEditorInput.class);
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
    private static volatile Map<IName, IKeyedPredicateInfo[]> cDevSysPredicateInfoCache = null;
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
    
}
