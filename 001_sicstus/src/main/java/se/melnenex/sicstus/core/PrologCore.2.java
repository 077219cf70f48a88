package se.melnenex.sicstus.core;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.util.BitSet;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import org.eclipse.core.filesystem.URIUtil;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.content.IContentType;
import se.melnenex.sicstus.core.model.PrologLoadUnitModelManager;
import se.melnenex.sicstus.ide.plugin.PluginLog;
import se.melnenex.sicstus.scanner.DirectiveReference;
import se.melnenex.sicstus.scanner.IArithmeticOperationReference;
import se.melnenex.sicstus.scanner.IDirectiveReference;
import se.melnenex.sicstus.scanner.IIndexicalReference;
import se.melnenex.sicstus.scanner.IIteratorReference;
import se.melnenex.sicstus.scanner.IName;
import se.melnenex.sicstus.scanner.IQualifiedFunctorReference;
import se.melnenex.sicstus.scanner.Name;
import se.melnenex.sicstus.scanner.Term;
import se.melnenex.sicstus.utils.Utils;

/**
 * SICStus Prolog language "defines" and constants
 */
public final class PrologCore {

    private static final Pattern PL_INDEX_PATTERN;

    private static final Pattern F_INDEX_PATTERN;

    // Lazily read manual pages, keyed by Prolog element
    private static Map<IPrologElement, String> manpDocumentationMap;

    static final PathFileCache pathFileCache;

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
        // Used both when there is no main manual URL and when reading it failed; legacyManpZipURL
        // may itself be null here.
        if (ppd == null) {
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
}
