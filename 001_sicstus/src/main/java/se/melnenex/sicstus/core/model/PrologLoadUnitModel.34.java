/*
 * Models one Prolog source unit. It resolves the file specifications found in load and include
 * directives to unit handles, caches the unit's text, and tracks the last and next-last parsed
 * elements. Resolution runs from a symbolic term through resolveSymbolicPath to resolvePaths,
 * which tries each candidate name and extension through resolvePath, looking first in the
 * workspace and then on the native file system. makePathAbsolute anchors relative names at the
 * unit's parent directory. The text is loaded lazily once, capped by a size preference, and served
 * through the ISourceCharsProvider methods. All last-element accessors forward to the include root
 * model, so every model in one include tree updates the same four fields.
 */
package se.melnenex.sicstus.core.model;

import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.filesystem.EFS;
import org.eclipse.core.filesystem.IFileInfo;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.jface.text.IDocument;
import se.melnenex.sicstus.core.FileSizeException;
import se.melnenex.sicstus.core.IBuffer;
import se.melnenex.sicstus.core.IProblemRequestor;
import se.melnenex.sicstus.core.IPrologLoadUnitHandle;
import se.melnenex.sicstus.core.ISourceCharsProvider;
import se.melnenex.sicstus.core.ITerm;
import se.melnenex.sicstus.core.PrologCore;
import se.melnenex.sicstus.core.PrologModelException;
import se.melnenex.sicstus.ide.plugin.PluginLog;
import se.melnenex.sicstus.scanner.IName;
import se.melnenex.sicstus.scanner.IQualifiedFunctorReference;
import se.melnenex.sicstus.scanner.IntegerTerm;
import se.melnenex.sicstus.scanner.Name;
import se.melnenex.sicstus.scanner.Term;
import se.melnenex.sicstus.utils.ReadOnlyDocument;
import se.melnenex.sicstus.utils.SynchronizedDocumentWrapper;
import se.melnenex.sicstus.utils.Utils;

/**
 * Implements ISourceCharsProvider over the cached contents, so every offset passed to the
 * source-char methods is an index into getContents().
 */
public final class PrologLoadUnitModel implements ISourceCharsProvider {
    
    /** Only valid for the include root model. */
    private PrologModelElement lastElement_;
    /** Only valid for the include root model. */
    private PrologModelElement nextLastElement_;
    /** Only valid for the include root model. */
    private PrologModelTextElement lastTextElement_;
    /** Only valid for the include root model. */
    private PrologModelTextElement nextLastTextElement_;
    
    
    /**
     * Stored as the next-last element in place of a directive, predicate or clause that was
     * recovered; the text-element slot stores null in that case instead.
     */
    private static PrologModelElement UNKNOWN_ELEMENT;
    
    /** @return handle to unit specified by symbolic path, or null */
    private IPrologLoadUnitHandle resolvePath(ITerm symbolicPath, 
                                              String[] extensions, 
                                              boolean mustExist)
    {
        // A null expansion ends resolution with a null handle.
        IName[] pathNames = resolveSymbolicPath(symbolicPath);
        if (pathNames == null) {
            return null;
        } else {
            return resolvePaths(pathNames, extensions, mustExist);
        }
    }
    
    /** Resolves a symbolic name to absolute directory paths. */
    public IPath[] resolveSymbolicDirectory(IName symbolicName) throws CoreException {
        IName[] paths = resolveSymbolicPath(symbolicName, true);
        // Never returns null: no expansion, or an empty one, gives an empty array.
        if (paths == null || paths.length == 0) {
            return new IPath[0];
        } else {
            ArrayList<IPath> tmp = new ArrayList<IPath>(paths.length);
            for (IName path : paths) {
                String pathString = path.getString();
                // Names whose string is null, or that cannot be made absolute, are dropped, so the
                // result may be shorter than the expansion.
                IPath tmpPath = pathString != null ? makePathAbsolute(new Path(pathString)) : null;
                if (tmpPath != null) {
                    tmp.add(tmpPath);
                }
            }
            return tmp.toArray(new IPath[0]);
        }
    }
    
    /**
     * Tries every name with mustExist forced to true, so the first name with any existing
     * extension wins. For example, names [a, b] with extensions [pl, pro] are tried as a.pl,
     * a.pro, b.pl, b.pro in that order. Only if none exists and the caller allows a missing unit
     * does it fall back to a handle for the first name with the last extension, a.pro here. A
     * CoreException on one candidate is logged and treated as a miss, so later candidates are
     * still tried.
     */
    private IPrologLoadUnitHandle resolvePaths(IName[] pathNames, 
                                               String[] extensions, 
                                               boolean mustExist) {
        if (pathNames.length > 0) {
            // An empty extension array becomes one null entry, which resolvePath reads as use the
            // path as given; this also keeps extensions[extensions.length-1] in range for the
            // fallback.
            if (extensions.length == 0) {
                extensions = new String[1];
            }
            IPrologLoadUnitHandle pathElement;

            for (int ix = 0; ix < pathNames.length; ix++) {
                try {
                    pathElement = resolvePath(pathNames[ix], extensions, true);
                } catch (CoreException e) {
                    PluginLog.logError(e);
                    pathElement = null;
                }
                if (pathElement != null) {
                    return pathElement;
                }
            }
            if (!mustExist) {
                try {
                    return resolvePath(pathNames[0], 
                                       new String[]{extensions[extensions.length-1]}, 
                                       false);
                } catch (CoreException e) {
                    PluginLog.logError(e);
                }
            }
        }
        return null;
    }
    
    /**
     * Same search as the IName overload, for plain path strings.
     */
    private IPrologLoadUnitHandle resolvePaths(String[] pathNames, String[] extensions, boolean mustExist) {
        if (pathNames.length > 0) {
            if (extensions.length == 0) {
                extensions = new String[1];
            }
            IPrologLoadUnitHandle pathElement;
            for (int ix = 0; ix < pathNames.length; ix++) {
                try {
                    pathElement = resolvePath(pathNames[ix], extensions, true);
                } catch (CoreException e) {
                    PluginLog.logError(e);
                    pathElement = null;
                }
                if (pathElement != null) {
                    return pathElement;
                }
            }
            if (!mustExist) {
                try {
                    return resolvePath(pathNames[0], 
                                       new String[]{extensions[extensions.length-1]}, 
                                       false);
                } catch (CoreException e) {
                    PluginLog.logError(e);
                }
            }
        }
        return null;
    }

    /**
     * @return may be null if no handle could be created and <br>
     *         mustExist was true, or if pathName == null
     */
    private IPrologLoadUnitHandle resolvePath(IName pathName, String[] extensions, boolean mustExist) throws CoreException {
        // A null name is a miss, not an error.
        if (pathName == null) {
            return null;
        } else {
            return resolvePath(pathName.getString(), extensions, mustExist);
        }
    }
    
    /**
     * @param extensions if null; assume that path already has a file extension
     */
    private IPrologLoadUnitHandle resolvePath(String pathString, String[] extensions, boolean mustExist) throws CoreException {
        IPrologLoadUnitHandle pathElement;
        IFile file = null;
        URI uri = null;
        if (pathString == null) {
            return null;
        }
        IPath path = new Path(pathString);
        IPath absPath = makePathAbsolute(path);
        if (absPath != null) {
            // A path that already carries an extension is used exactly as written, so foo.pl with
            // extensions [pl] is looked up as foo.pl, not foo.pl.pl.
            if (path.getFileExtension() != null) {
                extensions = null;
            }
            // A single null entry makes both loops below try the bare absolute path once.
            if (extensions == null) {
                extensions = new String[1];
            }
            
            // 1) workspace files
            for (String ext : extensions) {
                IPath filePath = ext != null ? absPath.addFileExtension(ext) : absPath; 
                try {
                    // An exception from the workspace lookup is swallowed and the search goes on.
                    file = PrologCore.findFileInWorkspace(filePath);
                } catch (Exception e) {}
                // If the literal path is not a workspace file, or is one that does not exist while
                // existence is required, retry with the canonical path. Canonicalizing resolves
                // links and dot segments, so a unit reached through a linked or relative directory
                // can still map to its workspace file.
                if (   file == null
                    || (    mustExist 
                         && !file.exists()
                         )
                    ) {
                    File f = filePath.toFile();
                    try {
                        String canon = f.getCanonicalPath();
                        IPath canonPath = new Path(canon);
                        if (!filePath.equals(canonPath)) {
                            filePath = canonPath;
                            file = PrologCore.findFileInWorkspace(filePath);
                        }
                    } catch (IOException e) {
                        // Fall through to native filesystem search
                    }
                }
                // Stop at the first extension that gives a usable workspace file; with mustExist
                // false, any workspace handle is accepted even if the file does not exist yet.
                if (file != null) {
                    if (!mustExist || file.exists()) {
                        break;
                    }
                }
            }
            // The native file-system search runs only when no workspace file object was obtained
            // at all; a workspace file that was found but does not exist skips it and, under
            // mustExist, leads to null below.
            if (file == null) {
                // 2) non workspace files
                File f = null;
                File firstAttempt = null;
                // Each candidate is canonicalized when possible. The loop stops at the first
                // regular file, or at the first candidate when existence is not required;
                // otherwise f ends as the last candidate tried.
                for (String ext : extensions) {
                    IPath filePath = ext != null ? absPath.addFileExtension(ext) : absPath;
                    f = filePath.toFile();
                    if (firstAttempt == null) {
                        firstAttempt = f;
                    }
                    try {
                        f = f.getCanonicalFile();
                    } catch (IOException e) {
                        // Keep the non-canonical file.
                    }
                    if (    f != null 
                            && (!mustExist 
                                || (mustExist && f.isFile()))
                            ) 
                    {
                        break;
                    }
                }
                if (f == null) {
                    f = firstAttempt;
                }
                // Only a qualifying candidate becomes a URI; otherwise both file and uri stay null
                // and the method returns null.
                if (    f != null
                        && (!mustExist 
                            || (mustExist && f.isFile()))
                        ) {
                    uri = f.toURI();
                }
            }
        }
        if (file != null) {
            // Checked again because the workspace loop can end on a file that does not exist.
            if (mustExist) {
                if (!file.exists()) {
                    return null;
                }
            }
            // Workspace resources take precedence over native files; a found IFile is turned into
            // a handle by PrologCore.create.
            pathElement = PrologCore.create(file);
            return pathElement;
        } else if (uri != null) {
            if (mustExist) {
                // The native result is checked through EFS, which reads the store behind the URI.
                IFileInfo info = EFS.getStore(uri).fetchInfo();
                if (!info.exists()) {
                    return null;
                }
            }
            pathElement = PrologCore.create(uri); 
            return pathElement;
        } else {
            return null;
        }
    }

	/**
	 * Handle unix-style home directory relative paths, etc. 
	 * If not absolute, assume that it is relative to getUnit(). 
	 */
	public IPath makePathAbsolute(IPath path) throws CoreException {
	    // A leading segment starting with ~ on a path without a device marks it as home-relative.
	    boolean isHomeRelative = 
	        path.getDevice() == null
	        && ((path.segment(0) != null) && path.segment(0).startsWith("~"));
	    IPath absPath = null;
	    if (path.isAbsolute()) {
	        absPath = path;
	    } else {
	        // Only a bare ~ is expanded, using the user.home system property, so ~/lib/util.pl
	        // becomes <home>/lib/util.pl. A segment like ~name leaves absPath null, so such paths
	        // do not resolve.
	        if (isHomeRelative) {
	            String p0 = path.segment(0);
	            IPath rest = path.removeFirstSegments(1);
	            {
	                String prefix = null;
	                if ("~".equals(p0)) {
	                    prefix = System.getProperty("user.home");
	                    IPath parentPath = new Path(prefix);
	                    absPath = parentPath.append(rest);
	                }
	            }
	        } else {
	            // Any other relative path is resolved against the directory that holds this unit,
	            // e.g. lib/util.pl next to /p/src/main.pl gives /p/src/lib/util.pl; with no parent
	            // path the result is null.
	            IPath parentPath = PrologCore.parentPath(getUnit());
	            if (parentPath != null) {
	                absPath = parentPath.append(path);
	            }
	        }
	    }
	    // Callers may rely on a non-null result being absolute.
	    assert Utils.invariant(absPath == null || absPath.isAbsolute());
	    return absPath;
    }

    /**
     * True exactly when getComment finds a comment at offset.
     */
    public boolean inComment(int offset) {
        if (getComment(offset) != null) {
            return true;
        }
        return false;
    }
    
    /**
     * Lazily built caches of the unit's text. Each getter reads its field once into a local, so
     * the null test and the return see the same value. Two threads may both build the value, and
     * the later write replaces the earlier one.
     */
    private volatile String             iContents;
    private volatile IDocument          iContentsDocument;
    /**
     * Modification stamp of the buffer the contents were read from; it stays -1 until
     * getContentsUncached has run.
     */
    private long                        iStamp  = -1; 
    /**
     * Set once the unit exceeds the size limit; the cached contents are then the empty string, so
     * the unit is modelled as empty.
     */
    private volatile boolean            iHugeFile;
    
    /**
     * The int range as BigInteger, used to range-check integer terms before intValue(), which
     * would otherwise keep only the low 32 bits.
     */
    private static final BigInteger BIG_INTEGER_INTEGER_MIN_VALUE;
    private static final BigInteger BIG_INTEGER_INTEGER_MAX_VALUE;

    /**
     * Loads the text on the first call and returns the cached string afterwards, so all
     * offset-based methods see the same snapshot.
     */
    public String getContents() throws PrologModelException {
        String contents = iContents;
        if (contents == null) {
            contents = getContentsUncached();
            iContents = contents;
        }
        return contents;
    }

    /**
     * Wraps the cached string in a read-only document behind a synchronizing wrapper, built once
     * in the same way as the string.
     */
    public IDocument getContentsDocument() throws PrologModelException {
        IDocument contentsDocument = iContentsDocument;
        if (contentsDocument == null) {
            contentsDocument = getContentsDocumentUncached();
            iContentsDocument = contentsDocument;
        }
        return contentsDocument;
    }

    private IDocument getContentsDocumentUncached() throws PrologModelException {
        return new SynchronizedDocumentWrapper(new ReadOnlyDocument(getContents()));
    }

    private String getContentsUncached() throws PrologModelException {
        // The preference is in MiB and clamped at 0; 0 means no limit, e.g. 4 gives 4*1024*1024 =
        // 4194304. The arithmetic is done in long, so large settings do not overflow int.
        long hugeFileLimitMi  = Math.max(0, getPreferenceStore().getInt("P_HUGE_FILE_LIMIT_MIB"));
        long lengthLimit = hugeFileLimitMi == 0
            ? Long.MAX_VALUE
            : hugeFileLimitMi*1024*1024;
        IBuffer buffer;
        try {
            // A FileSizeException from the buffer means the unit is over the limit: it is logged,
            // flagged as huge, and modelled as empty text.
            buffer = getUnit().getBuffer(true, lengthLimit);
        } catch (FileSizeException e) {
            PluginLog.logError(e);
            iHugeFile  = true;
            return "";
        }
        // The stamp comes from the same buffer the text is read from, so it matches the cached
        // contents.
        iStamp = buffer.getModificationStamp();
        try {
            String contents = buffer.getContents();
            // The text length, counted in chars, is checked against the same limit; an overlong
            // text is also flagged as huge and replaced by the empty string.
            if (    hugeFileLimitMi > 0 
                    && contents.length() > lengthLimit) {
                iHugeFile  = true;
                contents = "";
            }
            return contents;
        } finally {
            // The buffer is released in every case, including when getContents throws.
            buffer.release();
        }
    }

    @Override
    public CharSequence getSourceChars(int startOffset, int length)
            throws CoreException
    {
        // Out-of-range requests are clamped rather than rejected. A start at or past the end gives
        // the empty string, and length is cut to what remains: with 10 chars, start 7 and length 5
        // give substring(7, 10). A request covering the whole text returns the cached string
        // itself without copying.
        String contents = getContents();
        int contentsLength = contents.length();
        if (startOffset >= contentsLength) {
            return "";
        } else {
            int availableLength = contentsLength - startOffset;
            if (length > availableLength) {
                length = availableLength;
            }
            if (    startOffset == 0
                    && length == contents.length()) {
                return contents;
            } else {
                return contents.substring(startOffset, startOffset + length);
            }
        }
    }
    
    @Override
    public int getSourceCodePointAt(int offset) throws CoreException {
        // Delegates to String.codePointAt, so an offset outside the contents throws
        // IndexOutOfBoundsException; a high surrogate at offset is combined with the low surrogate
        // after it.
        return getContents().codePointAt(offset);
    }
    
    @Override
    public int getSourceCodePointBefore(int offset) throws CoreException {
        // Reads the chars before offset and pairs a low surrogate with the high surrogate before
        // it; offset 0, or an offset past the length, throws.
        return getContents().codePointBefore(offset);
    }
    
    @Override
    public int getSourceStart() {
        // Offsets always count from the start of the whole unit text.
        return 0;
    }
    
    @Override
    public int getSourceLength() throws CoreException {
        // After a huge-file cut this is 0.
        return getContents().length();
    }
    
    
    public static IQualifiedFunctorReference parsePredicateIndicator(PrologLoadUnitModelManager.Parts parts,
                                                                     boolean templateIndicator) {
        // Null parts yield null; otherwise the term and its module qualifier are taken from parts.
        if (parts == null) {
            return null;
        }
        Term export = parts.getTerm();
        IName  moduleName = parts.getModule();
        return parsePredicateIndicator(export, moduleName, templateIndicator);
    }

	/**
	 * If templateIndicator == true, assume template type, such as terms with any arity, such as foo, foo(Bar), etc.
	 * 
	 * If templateIndicator == false, assume predicate indicator type, such as Name/Arity.
	 */
    public static IQualifiedFunctorReference parsePredicateIndicator(ITerm exportTerm,
            IName moduleName, boolean templateIndicator) {
        if (exportTerm != null) {
            // Template mode accepts any callable term and keys it by its own name and arity, e.g.
            // foo(Bar) gives foo/1 and the atom foo gives foo/0.
            if (templateIndicator) {
                // handle "export" case
                if (exportTerm.isCallable()) {
                    int arity = exportTerm.getArity();
                    IName name = exportTerm.getName();
                    if (name != null) {
                        return makePredicateKey(name, arity, moduleName);
                    }
                }
            } else {
                // Indicator mode needs exactly '/'(Name, Arity) with an atom name and an integer
                // arity from 0 to Integer.MAX_VALUE; e.g. foo/2 gives foo with arity 2, while
                // foo/-1 or foo/X yield null.
                if (exportTerm.isCompound(Name.SLASH, 2)) {
                    ITerm nameTerm = exportTerm.getArg(0);
                    ITerm arityTerm = exportTerm.getArg(1);
                    if (nameTerm != null && arityTerm != null && nameTerm.isAtom()) {
                        IName name = nameTerm.getName();
                        int arity;
                        if (arityTerm instanceof IntegerTerm) {
                            IntegerTerm integerTerm = (IntegerTerm) arityTerm;
                            BigInteger bigArity = integerTerm.getBigInteger();
                            // Comparing as BigInteger first keeps a huge arity such as 2^40 from
                            // wrapping to a wrong int.
                            if (    bigArity == null 
                                    || bigArity.compareTo(BigInteger.ZERO) < 0 
                                    || bigArity.compareTo(BIG_INTEGER_INTEGER_MAX_VALUE) > 0
                                    ) {
                                return null;
                            } else {
                                arity = bigArity.intValue();
                            }
                        } else {
                            return null;
                        }
                        return makePredicateKey(name, arity, moduleName);
                    } else {
                        return null;
                    }
                } else {
                    return null;
                }
            }
        }
        return null;
    }

    /**
     * Returns the term's value when it is an integer term that fits in an int, else defaultValue;
     * e.g. 2^31 gives defaultValue rather than a wrapped negative number.
     */
    private static int getInt(Term term, int defaultValue) {
        if (term instanceof IntegerTerm) {
            IntegerTerm integerTerm = (IntegerTerm) term;
            BigInteger value = integerTerm.getBigInteger();
            if (    value != null 
                    && value.compareTo(BIG_INTEGER_INTEGER_MIN_VALUE) >= 0 
                    && value.compareTo(BIG_INTEGER_INTEGER_MAX_VALUE) <= 0) {
                return value.intValue();
            } else {
                return defaultValue;
            }
        } else {
            return defaultValue;
        }
    }
    
    /**
     * Same, but with inclusive bounds checked on the BigInteger, e.g. bounds 0..255 give
     * defaultValue for 300 and 255 for 255.
     */
    private static int getInt(Term term, int lowerBoundInclusive, int upperBoundInclusive, int defaultValue) {
        if (term instanceof IntegerTerm) {
            IntegerTerm integerTerm = (IntegerTerm) term;
            BigInteger value = integerTerm.getBigInteger();
            if (    value != null 
                    && value.compareTo(BigInteger.valueOf(lowerBoundInclusive)) >= 0 
                    && value.compareTo(BigInteger.valueOf(upperBoundInclusive)) <= 0) {
                return value.intValue();
            } else {
                return defaultValue;
            }
        } else {
            return defaultValue;
        }
    }
    
    /**
     * Export lists are read as Name/Arity indicators, not as mode templates.
     */
    private List<IQualifiedFunctorReference> parseExports(List<Term> exports, IName moduleName, Term rawTerm, IProblemRequestor problemRequestor) {
        return parsePredicateIndicators(exports, moduleName, rawTerm, problemRequestor);
    }

    private List<IQualifiedFunctorReference> parsePredicateIndicators(List<Term> piList, IName moduleName, Term rawTerm, IProblemRequestor problemRequestor) {
        return parsePredicateIndicators(piList, moduleName, rawTerm, problemRequestor, false);
    }

    private List<IQualifiedFunctorReference> parsePredicateIndicators(List<Term> piList, IName moduleName, 
                                                                      Term rawTerm, 
                                                                      IProblemRequestor problemRequestor, boolean modeIndicator) {
      // The shared parser in PrologCore receives this model as the source-chars provider over the
      // unit text.
      return PrologCore.parsePredicateIndicators(piList, moduleName, 
                                                 rawTerm, problemRequestor, 
                                                 modeIndicator, this);
    }

    /**
     * Unknown is represented by the UNKNOWN_ELEMENT value, whereas unknown text elements are null.
     */
    private void setNextLastElementUnknown() {
        setNextLastElement(UNKNOWN_ELEMENT);
    }
    
    /**
     * After a recovered directive, both the element slot and the text-element slot become unknown;
     * otherwise the directive is recorded in both.
     */
    private void setNextLastElement(PrologModelDirective nextLastElement, boolean recovered) {
        assert nextLastElement != null;
        if (recovered) {
            setNextLastElementUnknown();
            setNextLastTextElementUnknown();
        } else {
            setNextLastElement(nextLastElement);
            setNextLastTextElement(nextLastElement);
        }
    }
    
    /**
     * A predicate updates only the element slot, never the text-element slot.
     */
    private void setNextLastElement(PrologModelPredicate nextLastElement, boolean recovered) {
        assert nextLastElement != null;
        assert Utils.tellme();
        if (recovered) {
            setNextLastElementUnknown();
        } else {
            setNextLastElement(nextLastElement);
        }
    }

    /**
     * Clauses are handled like directives: both slots are set, or both are marked unknown.
     */
    private void setNextLastElement(PrologModelClause nextLastElement, boolean recovered) {
        assert nextLastElement != null;
        if (recovered) {
            setNextLastElementUnknown();
            setNextLastTextElementUnknown();
        } else {
            setNextLastElement(nextLastElement);
            setNextLastTextElement(nextLastElement);
        }
    }

    /**
     * Accessors without a trailing underscore forward to the include root model, so included files
     * and the file that includes them share one last and next-last state; the underscore accessors
     * assert they run on the root itself.
     */
    private PrologModelElement getNextLastElement() {
        return getIncludeRootModel().getNextLastElement_();
    }
    
    private void setNextLastElement(PrologModelElement nextLastElement) {
        getIncludeRootModel().setNextLastElement_(nextLastElement);
    }

    private PrologModelElement getLastElement() {
        return getIncludeRootModel().getLastElement_();
    }

    private void setLastElement(PrologModelElement lastElement) {
        getIncludeRootModel().setLastElement_(lastElement);
    }

    private PrologModelElement getLastElement_() {
        assert Utils.invariant(getIncludeRootModel() == this);
        return lastElement_;
    }
    
    private void setLastElement_(PrologModelElement lastElement) {
        assert Utils.invariant(getIncludeRootModel() == this);
        this.lastElement_ = lastElement;
    }

    private PrologModelElement getNextLastElement_() {
        assert Utils.invariant(getIncludeRootModel() == this);
        return nextLastElement_;
    }
    
    private void setNextLastElement_(PrologModelElement nextLastElement) {
        assert Utils.invariant(getIncludeRootModel() == this);
        this.nextLastElement_ = nextLastElement;
    }
    
    private PrologModelTextElement getNextLastTextElement() {
        return getIncludeRootModel().getNextLastTextElement_();
    }

    private void setNextLastTextElement(PrologModelTextElement nextLastTextElement) {
        // Unknown text is stored as null, so this setter asserts a real element and only
        // setNextLastTextElementUnknown passes null.
        assert Utils.invariant(nextLastTextElement != null);
        setNextLastTextElement1(nextLastTextElement);
    }
    
    private void setNextLastTextElementUnknown() {
        setNextLastTextElement1(null);
    }
    
    /**
     * Common path for both text setters, bypassing the non-null assertion.
     */
    private void setNextLastTextElement1(PrologModelTextElement nextLastTextElement) {
        getIncludeRootModel().setNextLastTextElement_(nextLastTextElement);
    }

    private PrologModelTextElement getLastTextElement() {
        return getIncludeRootModel().getLastTextElement_();
    }

    private void setLastTextElement(PrologModelTextElement lastTextElement) {
        getIncludeRootModel().setLastTextElement_(lastTextElement);
    }

    private PrologModelTextElement getLastTextElement_() {
        assert Utils.invariant(getIncludeRootModel() == this);
        return lastTextElement_;
    }
    
    private void setLastTextElement_(PrologModelTextElement lastTextElement) {
        assert Utils.invariant(getIncludeRootModel() == this);
        this.lastTextElement_ = lastTextElement;
    }

    private PrologModelTextElement getNextLastTextElement_() {
        assert Utils.invariant(getIncludeRootModel() == this);
        return nextLastTextElement_;
    }
    
    private void setNextLastTextElement_(PrologModelTextElement nextLastTextElement) {
        assert Utils.invariant(getIncludeRootModel() == this);
        this.nextLastTextElement_ = nextLastTextElement;
    }

}
