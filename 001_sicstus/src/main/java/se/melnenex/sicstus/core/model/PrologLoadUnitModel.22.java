/*
 * Resolves and loads the files named by a Prolog load directive for one load unit, then records
 * which predicates that unit imports from them. For each path, performLoadAndImport switches the
 * module context to the path's load context, loads the unit, reads the modules the loaded model
 * defines, and either adopts an included file's module declaration or computes an import list. It
 * restores the context afterwards, except when an included file declared a module. The import list
 * is built by the Triple-returning performImport, which fills a shared map; the wrapper then turns
 * each entry into a PredicateInfo interned in the loaded model's iPredInfos. Recording an import
 * clears the cached iImportedPredicatesRefs, and problems found along the way go to
 * earlyProblemRequestor.
 */
package se.melnenex.sicstus.core.model;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import se.melnenex.sicstus.core.ErrorWithFormatArgs;
import se.melnenex.sicstus.core.IError;
import se.melnenex.sicstus.core.IProblemRequestor;
import se.melnenex.sicstus.core.IPrologElement;
import se.melnenex.sicstus.core.IPrologLoadUnitHandle;
import se.melnenex.sicstus.core.ISourceCharsProvider;
import se.melnenex.sicstus.core.PrologModelManager;
import se.melnenex.sicstus.ide.plugin.DebugTracer;
import se.melnenex.sicstus.ide.plugin.PluginLog;
import se.melnenex.sicstus.scanner.CSTNodeTerm;
import se.melnenex.sicstus.scanner.IName;
import se.melnenex.sicstus.scanner.IQualifiedFunctorReference;
import se.melnenex.sicstus.scanner.Name;
import se.melnenex.sicstus.scanner.PredicateReference;
import se.melnenex.sicstus.scanner.Term;
import se.melnenex.sicstus.utils.Triple;
import se.melnenex.sicstus.utils.Utils;

/**
 * Implements ISourceCharsProvider so that this model can be passed as the source when problems are
 * created, as the inner requestor does with PrologLoadUnitModel.this.
 */
public final class PrologLoadUnitModel implements ISourceCharsProvider {

    /**
     * Passed to toArray so the module map's values come back typed as IModuleInfo[]; when the map
     * is empty, this shared zero-length array itself is returned.
     */
    private static final IModuleInfo[] NO_MODULEINFOS = {};

    /**
     * Interning table mapping each PredicateInfo to its canonical equal instance; every access in
     * getPredicateInfo is guarded by synchronizing on the map itself.
     */
    private final Map<PredicateInfo, PredicateInfo> iPredInfos = new HashMap<PredicateInfo, PredicateInfo>();

    private static DebugTracer DEBUG = new DebugTracer(PrologLoadUnitModel.class);

    /**
     * Cache of imported predicate references; it is set to null each time performLoadAndImport
     * records a new import, so readers must not keep a stale copy.
     */
    private volatile IQualifiedFunctorReference[] iImportedPredicatesRefs;

    /**
     * Queried by performPreLoad to decide which of the requested units actually ended up loaded.
     */
    LoadContext loadContext;

    /**
     * When null, performLoadAndImport creates no wrapping requestor and passes null on to
     * performLoad.
     */
    private IProblemRequestor earlyProblemRequestor;

    /**
     * Wraps a parent requestor and attaches a fixed culprit node to argument-free errors that
     * arrive without a location of their own.
     */
    private final class WrappingProblemReqestorWithDefaultCulprit extends WrappingProblemReqestor {
        private final CSTNodeTerm culprit;

        /**
         * The culprit is computed once here from the path term and the enclosing directive term,
         * so every error from one path's load points at the same node.
         */
        private WrappingProblemReqestorWithDefaultCulprit(final IProblemRequestor parent, final Term innerTerm, final Term outerTerm) {
            super(parent);
            this.culprit = culpritCST(innerTerm, outerTerm);
        }

        @Override
        public void acceptProblem(final IError errorType) {
            // Errors are dropped silently when no culprit node exists or when that node came from
            // parse recovery.
            if (culprit != null && !culprit.isRecovered()) {
                // Only argument-free error types are accepted here, because the problem is created
                // from the type and culprit alone, with no format arguments.
                assert Utils.invariant(errorType.getNumberOfMessageArguments() == 0);
                acceptProblem(IError.createProblem(errorType, PrologLoadUnitModel.this, culprit));
            }
        }
    }

    /**
     * Kind of load directive being modelled; the shown code reads USE_MODULE, LOAD_FILES, INCLUDE
     * and PRELOAD to choose module checks, import rules and include handling.
     */
    enum LoadDirectiveFlag {
        USE_MODULE,
        ALLOW_LIST_OF_PATHS,
        LOAD_FILES,
        ENSURE_LOADED,
        INCLUDE,
        COMPILE,
        CONSULT,
        RECONSULT,
        FULL_STOP,
        PRELOAD
    }

    /**
     * Guesses candidate project files for a path term without a real library search. It reduces
     * the term to a path string, takes its last segment as the base name, collects project files
     * named exactly that or base plus .pl or .pro, keeps those whose parent folders match the
     * directory segments, and sorts them best first. For example, library(foo/bar) gives base
     * "bar" and keeps bar.pl only when it sits in a folder named foo.
     */
    private List<IFile> heuristicResolveSymbolicPath(final Term symbolicPathTerm) {
        Term innerTerm = symbolicPathTerm;
        // unwrap nested unary terms such as library(Path) down to the path atom
        for (;;) {
            // Stops at the first term that is not a one-argument compound, so a(b(c)) reduces to
            // c.
            if (!Term.isCompound(innerTerm, 1))
                break;
            innerTerm = innerTerm.getArg(0);
        }
        String pathString = Term.getAtomString(innerTerm);
        String[] fullPathSegments, pathSegments;
        // Splits on forward or backward slash; a path of only separators yields no segments, and a
        // non-atom term gives a null string; both lead to the empty result below.
        if (pathString == null || (fullPathSegments = pathString.split("[/\\\\]")).length < 1) {
            fullPathSegments = null;
            pathSegments = null;
        } else if (fullPathSegments[0].length() > 1 && fullPathSegments[0].startsWith("$")) {
            pathSegments = Arrays.copyOfRange(fullPathSegments, 1, fullPathSegments.length);
        } else {
            pathSegments = fullPathSegments;
        }
        String base;
        // fullPathSegments is null exactly when pathSegments is, so the null check also guards the
        // pathSegments access.
        if (fullPathSegments == null || pathSegments.length < 1
                || (base = pathSegments[pathSegments.length-1]).length() <= 0) {
            assert Utils.tellme();
            return Collections.emptyList();
        }
        // The search is scoped to the project that owns this unit's file, so a unit with no
        // workspace file has nowhere to search.
        IFile unitFile = getUnit().getFile();
        if (unitFile == null) {
            assert Utils.tellme();
            assert Utils.noop();
            return Collections.emptyList();
        }
        IProject project = unitFile.getProject();
        List<IFile> candidates = new ArrayList<IFile>();
        try {
            // The visitor always returns true, so the whole project tree is walked.
            project.accept(resource -> {
                if (resource.getType()==IResource.FILE) {
                    IFile file = (IFile) resource;
                    assert Utils.expect(file.isAccessible());
                    String name = file.getName();
                    if (base.equals(name)) {
                        candidates.add(file);
                    } else if (base.lastIndexOf('.') == -1) {
                        if (name.startsWith(base)) {
                            String ext = file.getFileExtension();
                            // Requires the name to be exactly base, a dot and the extension: for
                            // base "bar", "bar.pl" has length 3+1+2=6 and passes, while "barx.pl"
                            // with length 7 is rejected.
                            if (ext != null && base.length()+1+ext.length() == name.length()) {
                                if ("pl".equals(ext) ||
                                          "pro".equals(ext)) {
                                    candidates.add(file);
                                } else {
                                    assert Utils.happens();
                                }
                            }
                        }
                    }
                }
                return true;
            });
        } catch (CoreException e) {
            // On a traversal failure the error is logged and the candidates collected so far are
            // still filtered and returned.
            PluginLog.logError(e);
        }
        List<IFile> orderedCandidates = new ArrayList<IFile>(candidates);
        orderedCandidates.removeIf(f -> !fileMatchesSegments(f, pathSegments));
        if (orderedCandidates.size() > 1) {
            // Sorting uses compareLoadCandidate, so the best guess ends up at index 0.
            orderedCandidates.sort(this::compareLoadCandidate);
        }
        return new ArrayList<IFile>(orderedCandidates);
    }

    /**
     * Comparator for load candidates, where a negative result puts a first. Ties fall through a
     * cascade: preferred files win, then files that are not ignored, then the longer common path
     * prefix with this unit's file, then fewer path segments.
     */
    private int compareLoadCandidate(final IFile a, final IFile b) {
        PrologModelManager modelManager = PrologModelManager.getPrologModelManager();
        final int A_IS_BETTER = -1;
        final int B_IS_BETTER = 1;
        final int EQUAL = 0;
        if (a.equals(b))
            return EQUAL;
        int cmp = EQUAL;
        // Always true here; each block is guarded the same way so that criteria can be reordered
        // without changing the others.
        if (cmp == EQUAL) {
            if (modelManager.isPreferred(a)) {
                if (!modelManager.isPreferred(b))
                    cmp = A_IS_BETTER;
            } else if (modelManager.isPreferred(b)) {
                cmp = B_IS_BETTER;
            }
        }
        if (cmp == EQUAL) {
            if (modelManager.isIgnored(a)) {
                if (!modelManager.isIgnored(b))
                    cmp = B_IS_BETTER;
            } else if (modelManager.isIgnored(b)) {
                cmp = A_IS_BETTER;
            }
        }
        // The prefix rule needs this unit's own path, so it is skipped for a unit without a file.
        if (cmp == EQUAL && getUnit().getFile() != null) {
            IPath unitPath = getUnit().getFile().getFullPath();
            IPath ap = a.getFullPath();
            IPath bp = b.getFullPath();
            int aPrefixLength = unitPath.matchingFirstSegments(ap);
            int bPrefixLength = unitPath.matchingFirstSegments(bp);
            // Arguments are swapped so the longer shared prefix sorts first: with unit
            // /p/src/main.pl, /p/src/lib/x.pl shares 2 segments and beats /p/other/x.pl with 1.
            cmp = Integer.compare(bPrefixLength, aPrefixLength);
        }
        if (cmp == EQUAL) {
            // prefer a file in directory closer to the root
            IPath ap = a.getFullPath();
            IPath bp = b.getFullPath();
            // Fewer segments sort first, so /p/x.pl beats /p/lib/x.pl.
            cmp = Integer.compare(ap.segmentCount(), bp.segmentCount());
        }
        if (cmp == EQUAL) {
            // path is equal but different files
            assert Utils.happens();
        }
        return cmp;
    }

    /**
     * Checks the directory segments of the written path (all but the last, which the file name
     * already matched) against the folders just above the file. With segments ["foo","bar"] and
     * file /p/lib/foo/bar.pl, skip is 4-2=2 and candidate segment 2 "foo" is compared. A
     * single-segment path, or a file path no longer than the segment list, is accepted without
     * comparison.
     */
    private boolean fileMatchesSegments(final IFile file, final String[] segments) {
        if (segments.length > 1) {
            String[] candidateSegments = file.getFullPath().segments();
            if (candidateSegments.length > segments.length) {
                int skip = candidateSegments.length - segments.length;
                for (int i = 0; i < segments.length-1; ++i) {
                    String candidateSegment = candidateSegments[skip+i];
                    String pathSegment = segments[i];
                    if (!candidateSegment.equals(pathSegment)) {
                        return false;
                    }
                }
            }
        }
        return true;
    }

    /**
     * Loads the given units as a preload, with no directive term, no import list and null path
     * terms, each in the current module context, and returns only those the load context then
     * reports as loaded.
     */
    private IPrologLoadUnitHandle[] performPreLoad(final IPrologLoadUnitHandle[] pathElementsArray) {
        Term rawTerm = null;
        Term importsTerm = null;
        // Left full of nulls; the PRELOAD flag is what permits null path terms in
        // performLoadAndImport.
        Term pathTermsArray[] = new Term[pathElementsArray.length];
        IName pathsLoadContextModules[] = new IName[pathElementsArray.length];
        Arrays.fill(pathsLoadContextModules , getModuleContext());
        performLoadAndImport(PRELOAD_FLAGS, getModuleContext(), rawTerm, importsTerm,
                pathTermsArray, pathsLoadContextModules, pathElementsArray);

        int j = 0;
        IPrologLoadUnitHandle[] preloads = new IPrologLoadUnitHandle[pathElementsArray.length];
        for (int i = 0; i < pathElementsArray.length; ++i) {
            IPrologLoadUnitHandle u = pathElementsArray[i];
            if (loadContext.isLoaded(u)) {
                preloads[j++] = u;
            } else {
                assert Utils.happens();
            }
        }
        // Trims the array when some units were not loaded, keeping the loaded ones in their
        // original order.
        if (j < preloads.length)
            preloads = Arrays.copyOf(preloads, j);
        return preloads;
    }

    /**
     * Loads each path and applies its import or include semantics, returning one PathInfo per path
     * in input order. The three arrays are parallel by index, and a null unit still yields a
     * PathInfo with null import information. The caller must hold this model's big lock, as the
     * import recording below asserts.
     */
    private AbstractPrologModelLoadFilesDirective.PathInfo[] performLoadAndImport(final Set<LoadDirectiveFlag> flags,
            final IName loadingModuleContext,
            final Term rawTerm, final Term importsTerm,
            final Term pathTerms[], final IName pathsLoadContextModules[],
            final IPrologLoadUnitHandle[] pathUnits) {
        IProblemRequestor problemRequestor = this.earlyProblemRequestor;
        boolean requireModule = flags.contains(LoadDirectiveFlag.USE_MODULE);
        boolean allowModule = flags.contains(LoadDirectiveFlag.USE_MODULE) || flags.contains(LoadDirectiveFlag.LOAD_FILES);
        boolean treatAsIncluded = flags.contains(LoadDirectiveFlag.INCLUDE);
        // Saved so the context can be put back after each path, since every path is loaded in its
        // own load-context module.
        final IName originalModuleContext = getModuleContext();
        final AbstractPrologModelLoadFilesDirective.PathInfo[] pathInfos = new AbstractPrologModelLoadFilesDirective.PathInfo[pathTerms.length];
        for (int i = 0; i < pathTerms.length; ++i) {
            Term symbolicPathTerm = pathTerms[i];
            assert symbolicPathTerm != null || flags.contains(LoadDirectiveFlag.PRELOAD) == true;
            IName pathInfoModule = pathsLoadContextModules[i];
            IPrologLoadUnitHandle pathInfoUnit = pathUnits[i];
            Term pathInfoSymbolicPath = symbolicPathTerm;
            assert Utils.invariant(pathInfoModule != null);
            final IPrologLoadUnitHandle unit = pathInfoUnit;
            final ImportInfo pathInfoImportInfo;
            if (unit == null) {
                pathInfoImportInfo = null;
            } else {
                assert DEBUG.NESTING("Loading {0}", unit);
                IProblemRequestor pr;
                if (problemRequestor != null) {
                    // A new wrapper is made per path so that problems from loading this file point
                    // at its path term, or at the directive when that has no usable node.
                    pr = new WrappingProblemReqestorWithDefaultCulprit(problemRequestor, symbolicPathTerm, rawTerm);
                } else {
                    pr = null;
                }
                assert Utils.invariant(pathInfoModule != null);
                // The context must be switched before performLoad, so the loaded unit is handled
                // in the path's load-context module.
                setModuleContext(pathInfoModule);
                boolean restoreModuleContextAfterLoad = true;
                // Preload paths have no term, so offset 0 is passed for them.
                PrologLoadUnitModel loadedModel = performLoad(unit, treatAsIncluded, symbolicPathTerm != null ? symbolicPathTerm.getOffset() : 0, pr);
                final IModuleInfo[] pathModules;
                if (loadedModel != null) {
                    // The loaded model's module map is read under that model's own big lock, not
                    // this one.
                    synchronized (loadedModel.getBigLock()) {
                        pathModules = loadedModel.getLocalModulesMap().values().toArray(NO_MODULEINFOS);
                    }
                } else {
                    pathModules = null;
                }
                // An included file's module declaration becomes this unit's own module, so it is
                // not imported. If this unit already has a module, an error names both the
                // existing and the declared module. The context is then left at the included
                // module instead of being restored.
                if (treatAsIncluded) {
                    pathInfoImportInfo = null;
                    if (pathModules != null && pathModules.length > 0) {
                        assert Utils.expect(pathModules.length == 1);
                        IModuleInfo includedModuleInfo = pathModules[0];
                        IName declaredModule = includedModuleInfo.getName();
                        if (!getLocalModulesMap().isEmpty()) {
                            PrologModelModule previousModule = null;
                            // Only the first module is taken, to name it in the error message.
                            for (PrologModelModule m : getLocalModulesMap().values()) {
                                previousModule = m;
                                break;
                            }
                            assert previousModule != null;
                            Term culprit = symbolicPathTerm;
                            reportEarlyError(new ErrorWithFormatArgs(IProblemRequestor.E_ALREADY_MODULE_INCLUDE_MODULE, previousModule.getName(), declaredModule), culprit, rawTerm, problemRequestor);
                        }
                        performModuleDefinition(includedModuleInfo.getName(), Arrays.asList(includedModuleInfo.getExports()));
                        assert Utils.invariant(getModuleContext() == includedModuleInfo.getName());
                        restoreModuleContextAfterLoad = false;
                        assert Utils.noop();
                    } else {
                        assert Utils.noop();
                    }
                } else {
                    // with load_files and several paths, the import list applies only to the first path unless it is 'all'
                    boolean ignoreImports = false;
                    // With load_files and several paths, only the first path uses the import list;
                    // later paths import nothing unless the list is the atom all.
                    if (i > 0 && flags.contains(LoadDirectiveFlag.LOAD_FILES)) {
                        if (Term.isAtom(importsTerm, Name.ALL)) {
                            Utils.noop();
                        } else {
                            ignoreImports = true;
                        }
                    }
                    ImportInfo importInfo = performImport(importsTerm, ignoreImports, rawTerm, requireModule, allowModule, symbolicPathTerm, unit, pathModules, loadedModel, pathInfoModule, earlyProblemRequestor);
                    IModuleInfo importedModule = importInfo.getModuleInfo();
                    if (importedModule != null)
                        getLoadedModules().add(importedModule);
                    else
                        assert Utils.expect(importInfo.getImports().isEmpty());

                    pathInfoImportInfo = importInfo;
                    // Each imported predicate is mapped to the unit it comes from, and the cached
                    // array is cleared so it is rebuilt from the updated map.
                    for (IQualifiedFunctorReference importedPred : importInfo.getImports()) {
                        assert Utils.invariant(importInfo.getUnit() != null);
                        assert Utils.invariant(Thread.holdsLock(getBigLock()));
                        getImportedPredicatesInternal().put(importedPred, importInfo.getUnit());
                        iImportedPredicatesRefs = null;
                    }
                }
                if (restoreModuleContextAfterLoad)
                    setModuleContext(originalModuleContext);
                assert DEBUG.NESTING("Loaded {0}", unit);
            }
            pathInfos[i] = AbstractPrologModelLoadFilesDirective.PathInfo.create(pathInfoUnit, pathInfoModule, pathInfoImportInfo, pathInfoSymbolicPath);
        }
        return pathInfos;
    }

    /**
     * Returns the canonical PredicateInfo for name, arity and module. A fresh candidate is built
     * outside the lock and kept only if no equal entry exists; otherwise the existing instance is
     * returned, so equal keys always yield the same object.
     */
    private PredicateInfo getPredicateInfo(IName name, final int arity, final IName module) {
        PredicateInfo predInfoCandidate = PredicateInfo.createPredicateInfo(name, arity, module, this);
        PredicateInfo predInfo;
        synchronized (iPredInfos) {
            predInfo = iPredInfos.putIfAbsent(predInfoCandidate, predInfoCandidate);
        }
        if (predInfo != null)
            return predInfo;
        assert iPredInfos.get(predInfoCandidate) == predInfoCandidate;
        return predInfoCandidate;
    }

    private static final EnumSet<LoadDirectiveFlag> PRELOAD_FLAGS = EnumSet.of(LoadDirectiveFlag.PRELOAD);

    /**
     * Runs the import analysis, then resolves each imported predicate to a PredicateInfo interned
     * in the loaded model under the file's module name, keyed by the same name and arity in the
     * loading module context.
     */
    private ImportInfo performImport(final Term importsTerm, final boolean ignoreImports,
            final Term rawTerm, final boolean requireModule, final boolean allowModule,
            final Term symbolicPathTerm,
            final IPrologLoadUnitHandle unit, final IModuleInfo[] pathModules,
            final PrologLoadUnitModel loadedModel,
            final IName loadingModuleContext,
            final IProblemRequestor problemRequestor) {
        final Map<IQualifiedFunctorReference, IPrologElement> importPredsMap = new HashMap<IQualifiedFunctorReference, IPrologElement>();
        final Triple<IModuleInfo, PredicateReference[], Term[]> importResult = performImport(importsTerm, ignoreImports,
                rawTerm, requireModule, allowModule,
                importPredsMap, symbolicPathTerm,
                unit, pathModules, loadedModel, loadingModuleContext, problemRequestor);
        IModuleInfo importedModule = importResult.getA();
        PredicateReference[] indicatorRefs = importResult.getB();
        Term[] indicatorTerms = importResult.getC();
        final Map<IQualifiedFunctorReference, PredicateInfo> importInfos = new HashMap<>();
        if (!importPredsMap.isEmpty()) {
            // A module name is available only when the loaded file defines exactly one module.
            IName pathModuleName = pathModules.length == 1 ? pathModules[0].getName() : null;
            assert Utils.expect(pathModuleName != null);
            for (Map.Entry<IQualifiedFunctorReference, IPrologElement> e : importPredsMap.entrySet()) {
                assert Utils.noop();
                IQualifiedFunctorReference key = e.getKey();
                IName name = key.getName();
                int arity = key.getArity();
                PredicateInfo predInfo = loadedModel.getPredicateInfo(name, arity, pathModuleName);
                importInfos.put(makePredicateKey(name, arity, loadingModuleContext), predInfo);
            }
        }
        final ImportInfo importInfo = new ImportInfo(unit, importedModule, loadedModel, importPredsMap.keySet(), indicatorRefs, indicatorTerms, loadingModuleContext, importInfos);
        return importInfo;
    }

    /**
     * Decides which module a loaded file supplies and which predicates are imported from it. The
     * import list is validated against the file's exports and built-ins, and importPredsMap is
     * filled with each imported predicate mapped to the unit. It returns the module plus parallel
     * arrays of references and indicator terms, which are null unless an explicit list was given
     * for a module file.
     */
    private Triple<IModuleInfo, PredicateReference[], Term[]> performImport(final Term importsTerm, final boolean ignoreImports,
            final Term rawTerm, final boolean requireModule, final boolean allowModule,
            final Map<IQualifiedFunctorReference, IPrologElement> importPredsMap,
            final Term symbolicPathTerm, final IPrologLoadUnitHandle unit, final IModuleInfo[] pathModules,
            final PrologLoadUnitModel loadedModel,
            final IName loadingModuleContext,
            final IProblemRequestor problemRequestor) {
        assert Utils.invariant(unit != null);
        final boolean notModuleFile = pathModules == null || pathModules.length == 0;
        final boolean definesModule = pathModules != null && !notModuleFile;
        IModuleInfo importedModule;
        if (definesModule && pathModules != null) {
            importedModule = pathModules[0];
        } else {
            importedModule = null;
        }
        IName importedModuleName = importedModule != null ? importedModule.getName() : null;
        // Module-kind errors are reported only when a model was actually loaded, since otherwise
        // the module information is unknown.
        if (loadedModel != null) {
            if (!allowModule && importedModule != null)
                reportEarlyError(new ErrorWithFormatArgs(IProblemRequestor.E_FILE_DEFINES_A_MODULE, importedModule.getName()), symbolicPathTerm, rawTerm, problemRequestor);
            if (requireModule && notModuleFile)
                reportEarlyError(IProblemRequestor.E_FILE_DEFINES_NO_MODULE, symbolicPathTerm, rawTerm, problemRequestor);
        }
        final List<IQualifiedFunctorReference> importPreds;
        final boolean importAll;
        // Precedence: ignoreImports disables importing; otherwise a missing list or the atom all
        // imports everything.
        if (ignoreImports) {
            importAll = false;
        } else if (importsTerm == null) {
            importAll = true;
        } else if (importsTerm.isAtom(Name.ALL)) {
            importAll = true;
        } else {
            importAll = false;
        }


        PredicateReference[] importedRefs = null;
        Term[] indicatorTerms = null;
        if (importAll) {
            // Importing all from a non-module file yields null, so no entries are recorded for it.
            if (!definesModule) {
                importPreds = null;
            } else {
                importPreds = new ArrayList<IQualifiedFunctorReference>();
                assert importedModule != null;
                Collections.addAll(importPreds, importedModule.getExports());
            }
        } else {
            // Ignored imports become an empty list; a null from asList means the term is not a
            // proper list.
            final List<Term> imports = ignoreImports ? Collections.emptyList() : Term.asList(importsTerm);
            if (imports == null) {
                reportEarlyError(IProblemRequestor.E_MALFORMED_IMPORTS_LIST, importsTerm, rawTerm, problemRequestor);
                importPreds = null;
            } else {
                final HashSet<IQualifiedFunctorReference> exportPreds = new HashSet<IQualifiedFunctorReference>();
                importPreds = parseExports(imports, importedModuleName, rawTerm, problemRequestor);
                reportDuplicatePredicateIndicators(rawTerm, imports, importPreds, problemRequestor, IProblemRequestor.E_DUPLICATE_MODULE_IMPORT);
                if (definesModule) {
                    assert importedModule != null;
                    Collections.addAll(exportPreds, importedModule.getExports());
                }
                if (importPreds != null) {
                    for (int i = 0; i < importPreds.size(); ++i) {
                        IQualifiedFunctorReference p = importPreds.get(i);
                        // A builtin may be listed only when importing it from the module that
                        // defines it; otherwise an error is reported at that list element.
                        IQualifiedFunctorReference builtinRef = getBuiltinReference(p);
                        if (builtinRef != null) {
                            if (Objects.equals(builtinRef.getModule(), importedModuleName)) {
                                // perfectly acceptable to import a builtin into itself
                                assert Utils.happens();
                            } else {
                                reportEarlyError(IProblemRequestor.E_IMPORT_OF_BUILTIN_PREDICATE, imports.get(i), problemRequestor);
                            }
                        }
                    }
                }
                if (importPreds != null) {
                    // References and indicator terms are kept only for module files, as parallel
                    // arrays indexed like imports.
                    if (definesModule) {
                        assert Utils.invariant(imports.size() == importPreds.size());
                        importedRefs = importPreds.toArray(new PredicateReference[importPreds.size()]);
                        indicatorTerms = imports.toArray(new Term[imports.size()]);
                        // The per-element scan runs only when some listed predicate is missing
                        // from the exports, reporting an error at each such element.
                        if (definesModule && !exportPreds.containsAll(importPreds)) {
                            for (int i = 0; i < imports.size(); ++i) {
                                Term t = imports.get(i);
                                IQualifiedFunctorReference pred = importPreds.get(i);
                                if (!exportPreds.contains(pred))
                                    reportEarlyError(IProblemRequestor.E_IMPORT_OF_UNEXPORTED, t, problemRequestor);
                            }
                        }
                    }
                }
            }
        }
        // Only module files add entries; for a non-module file the map stays empty even when a
        // list was parsed.
        if (importPreds != null && definesModule) {
            for (IQualifiedFunctorReference pred : importPreds) {
                importPredsMap.put(pred, unit);
            }
        }
        assert importedRefs == null || indicatorTerms == null || importedRefs.length == indicatorTerms.length;
        return Triple.create(importedModule, importedRefs, indicatorTerms);
    }
}
