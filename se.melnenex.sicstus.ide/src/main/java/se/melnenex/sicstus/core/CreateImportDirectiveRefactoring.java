/*
 * Builds a use_module/2 directive that loads an exporter load unit into the importer, importing
 * either one predicate or nothing. checkFinalConditions runs the superclass checks, then builds
 * the directive and caches it in iDirectiveTerm. getDirectiveTerm later hands out that cached
 * term, so it only works after a successful checkFinalConditions. createSymbolicPathTerm picks the
 * path argument in this order: a path under a predefined file variable, then one under a user
 * variable, then a plain path relative to the importer's directory. symbolicPaths does the
 * per-variable relativizing, and .pl or .pro extensions are dropped.
 */
package se.melnenex.sicstus.core;

import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.eclipse.core.filesystem.URIUtil;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.ltk.core.refactoring.RefactoringStatus;

import se.melnenex.sicstus.core.model.PrologLoadUnitModel;
import se.melnenex.sicstus.core.model.PrologLoadUnitModelManager;
import se.melnenex.sicstus.editor.PrologEditor;
import se.melnenex.sicstus.editor.RefactoringCommandUtil;
import se.melnenex.sicstus.scanner.AbstractCreateDirectiveRefactoring;
import se.melnenex.sicstus.scanner.IName;
import se.melnenex.sicstus.scanner.IQualifiedFunctorReference;
import se.melnenex.sicstus.scanner.Name;
import se.melnenex.sicstus.scanner.Writer;
import se.melnenex.sicstus.utils.Utils;

/** Create use_module(SymbolicPath, [Export]) declaration. */
@SuppressWarnings("restriction")
class CreateImportDirectiveRefactoring
extends AbstractCreateDirectiveRefactoring
{
    /** null means load the module with an empty import list. */
    private final IQualifiedFunctorReference iExport;
    /**
     * The load unit the directive loads; both constructors reject null here even when assertions
     * are disabled.
     */
    private final IPrologLoadUnitHandle iExporterUnit;

    /**
     * Fixed at -1 and returned unchanged by getInsertOffsetHint.
     */
    private final int iOffsetHint = -1;

    /**
     * Set by checkFinalConditions only when a directive could be built; while null,
     * getDirectiveTerm throws OperationCanceledException.
     */
    private ITerm iDirectiveTerm = null;

    /**
     * Variant that imports exactly one predicate, so the generated import list holds that single
     * Name/Arity.
     */
    CreateImportDirectiveRefactoring(PrologLoadUnitModel model,
                                     PrologEditor editor,
                                     IQualifiedFunctorReference export,
                                     IPrologLoadUnitHandle exporterUnit)
    {
        super(model, editor);
        assert Utils.invariant(export != null);
        assert Utils.invariant(exporterUnit != null);
        this.iExport = export;
        this.iExporterUnit = Objects.requireNonNull(exporterUnit);
    }

    /**
     * Load-only variant: a null iExport makes createLoadDirectiveTerm emit an empty import list.
     */
    CreateImportDirectiveRefactoring(PrologLoadUnitModel model,
                                     PrologEditor editor,
                                     IPrologLoadUnitHandle exporterUnit)
    {
        super(model, editor);
        assert Utils.invariant(exporterUnit != null);
        this.iExport = null;
        this.iExporterUnit = Objects.requireNonNull(exporterUnit);
    }

    @Override
    public String getName() {
        // Without an export the label names the exporter's location; with one it writes the term
        // '/'(Name, Arity) portably, so foo of arity 2 gives "Import foo/2".
        IQualifiedFunctorReference export = this.iExport;
        if (export == null) {
            return new StringBuilder("Load ")
                .append(PrologLoadUnitModelManager.getPrettyLocationString(this.iExporterUnit))
                .toString();
        } else {
            return new StringBuilder("Import ")
                .append(Writer.writePortably(CallableTerm.create(Name.SLASH,
                                                                 CallableTerm.create(export.getName()),
                                                                 NumberTerm.create(export.getArity()))))
                .toString();
        }
    }
    @Override
    public RefactoringStatus checkFinalConditions(IProgressMonitor pm)
        throws CoreException, OperationCanceledException
    {
        /* This refactoring can fail since createDirectiveTerm can raise CoreException */
        this.iDirectiveTerm = null;
        // Clearing the cached term first ensures that a rerun with a fatal error leaves no stale
        // directive behind; the term is built only when the base checks pass.
        RefactoringStatus status = super.checkFinalConditions(pm);
        if (!status.hasFatalError()) {
            ITerm directiveTerm = createDirectiveTerm(getModel(), this.iExport);
            // A null term means no symbolic path could be found for the exporter, which is
            // reported as a fatal error instead of inserting a broken directive.
            if (directiveTerm == null) {
                assert Utils.unexpected();
                status.addFatalError("Could not create import");
            } else {
                this.iDirectiveTerm = directiveTerm;
            }
        }
        return status;
    }

    /**
     * Computes the path term from the importer's point of view and wraps it in the use_module
     * directive; a null path propagates as a null result.
     */
    protected /*@CheckForNull*/ ITerm createDirectiveTerm(PrologLoadUnitModel importerModel, IQualifiedFunctorReference export) throws CoreException {
        return createLoadDirectiveTerm(createSymbolicPathTerm(importerModel, this.iExporterUnit), export);
    }

    /**
     * Returns the first candidate among predefined-variable paths, then user-variable paths, then
     * a path relative to the importer's directory, or null if none applies.
     */
    public static /*@CheckForNull*/ ITerm createSymbolicPathTerm(PrologLoadUnitModel importerModel, IPrologLoadUnitHandle exporterUnit)
    throws CoreException
    {
        /* TODO: Should we only consider module or all variables, regardless of source? */
        final Map<String,String[]> predefinedVars = importerModel.getPathVariables(true);
        // The boolean selects predefined (true) versus user-defined (false) path variables; each
        // map goes from variable name to its directory strings.
        final Map<String,String[]> userVars = importerModel.getPathVariables(false);
        final IFile exporterIFile = exporterUnit.getFile();
        URI exporterURI = exporterUnit.getURI();
        // For workspace files, the IFile location replaces the handle URI, which is expected to be
        // null in that case.
        if (exporterIFile != null) {
            /* TODO: if this matters, make getLocationURI work for IFile outside Eclipse workspace. */
            assert Utils.expect(exporterURI == null);
            exporterURI = exporterIFile.getLocationURI();
        }
        final IPrologLoadUnitHandle importerUnit = importerModel.getUnit();
        final IFile importerIFile = importerUnit.getFile();
        URI importerURI = importerUnit.getURI();
        if (importerIFile != null) {
            /* TODO: if this matters, make getLocationURI work for IFile outside Eclipse workspace. */
            assert Utils.expect(importerURI == null);
            importerURI = importerIFile.getLocationURI();
        }
        // Only these extensions are dropped from the last path segment, so util.pl becomes util
        // while util.txt stays as is.
        final Set<String> strippableExtensions = new HashSet<String>();
        strippableExtensions.add("pl");
        strippableExtensions.add("pro");
        // Both candidate lists are computed up front even though a predefined match makes the user
        // list unused.
        List<ITerm> predefinedSymbolicPaths = symbolicPaths(exporterURI,importerModel,predefinedVars,strippableExtensions);
        List<ITerm> userSymbolicPaths = symbolicPaths(exporterURI,importerModel,userVars,strippableExtensions);
        assert Utils.ignore(predefinedSymbolicPaths);
        assert Utils.ignore(userSymbolicPaths);
        ITerm symbolicPath = null;
        // symbolicPath is still null here, so the first predefined candidate wins; candidate order
        // follows HashMap iteration and is not stable between runs.
        if (symbolicPath == null && !predefinedSymbolicPaths.isEmpty()) {
            /* TODO: more elegant way to choose among available symbolicPaths? */
            symbolicPath = predefinedSymbolicPaths.get(0);
        }
        if (symbolicPath == null && !userSymbolicPaths.isEmpty()) {
            /* TODO: more elegant way to choose among available symbolicPaths? */
            symbolicPath = userSymbolicPaths.get(0);
        }
        // The fallback needs both URIs, so a unit without a location yields null at this point.
        if (symbolicPath == null && exporterURI != null && importerURI != null) {
            /* None of the predefined or user defined file Symbols captured the exporter path,
             * so figure out a reasonable relative path instead
             */
            IPath exporterLocalFileSystemPath = URIUtil.toPath(exporterURI);
            IPath importerLocalFileSystemPath = URIUtil.toPath(importerURI);
            if (exporterLocalFileSystemPath != null && importerLocalFileSystemPath != null) {
                // Drops the file name to get the importer's directory, e.g. /a/b/main.pl becomes
                // /a/b.
                IPath importerLocalFileSystemDirPath = importerLocalFileSystemPath.removeLastSegments(1);
                IPath importerDirPath = importerLocalFileSystemDirPath;
                assert Utils.expect(!importerDirPath.isEmpty());
                // Only exporters inside the importer's directory tree get a relative path, e.g.
                // /a/b/lib/util.pl becomes lib/util.pl; an exporter elsewhere leaves symbolicPath
                // null.
                if (importerDirPath.isPrefixOf(exporterLocalFileSystemPath) && !importerDirPath.isEmpty()) {
                    IPath relativeExporter = exporterLocalFileSystemPath.makeRelativeTo(importerDirPath);
                    assert Utils.expect(!exporterLocalFileSystemPath.equals(relativeExporter)); /* else preceeding check are too weak */
                    assert Utils.expect(!relativeExporter.isAbsolute());
                    String extension = relativeExporter.getFileExtension();
                    if (strippableExtensions.contains(extension)) {
                        assert Utils.invariant(extension != null);
                        relativeExporter = relativeExporter.removeFileExtension();
                    }
                    // Unlike the variable-based candidates, this is a plain atom such as
                    // 'lib/util' with no alias wrapper.
                    symbolicPath = CallableTerm.create(relativeExporter.toString());
                }
            }
        }

        // Null when no variable directory and no importer directory contains the exporter, or when
        // a URI does not map to a local path.
        return symbolicPath;
    }

    /** Return a freshly consed (unshared) use_module/2 directive term,
     * or null if symbolicPath is null. */
    protected /*@CheckForNull*/ ITerm createLoadDirectiveTerm(/*@CheckForNull*/ ITerm symbolicPath, IQualifiedFunctorReference export) {
        ITerm loadTerm = null;
        if (symbolicPath != null) {
            ITerm importList;
            if (export == null) {
                // With no export the list is [], so the module is loaded but nothing is imported.
                importList = CallableTerm.create(Name.EMPTY_LIST);
            } else {
                // Builds the one-element list '.'(Name/Arity, []), i.e. [foo/2] for foo of arity
                // 2.
                importList = CallableTerm.create(Name.FULL_STOP /* . */,
                                                 CallableTerm.create(Name.SLASH /* / */,
                                                                     CallableTerm.create(export.getName()),
                                                                     NumberTerm.create(export.getArity())),
                                                 CallableTerm.create(Name.EMPTY_LIST)
                                                 );
            }
            // Wrapping the call in :- makes the term a directive rather than a clause.
            loadTerm = CallableTerm.create(Name.COLON_MINUS,
                                           CallableTerm.create(Name.USE_MODULE,
                                                               symbolicPath,
                                                               importList
                                                               )
                                           );
        }
        return loadTerm;
    }

    @Override
    protected int getInsertOffsetHint() {
        return this.iOffsetHint;
    }

    @Override
    protected ITerm getDirectiveTerm() {
        ITerm directiveTerm = this.iDirectiveTerm;
        // Reached only if checkFinalConditions was skipped or failed; cancelling avoids inserting
        // a missing directive.
        if (directiveTerm == null) {
            assert Utils.unexpected();
            throw new OperationCanceledException();
        }
        return directiveTerm;
    }

    @Override
    protected RefactoringCommandUtil.DirectiveGroup getDirectiveGroup() {
        // Places the new directive among the existing use_module directives.
        return RefactoringCommandUtil.DirectiveGroup.USE_MODULE;
    }

    /**
     * For each variable that resolves to directories, every directory containing absoluteURI's
     * path adds Var(RelativePath); e.g. variable lib resolving to /x/lib and file
     * /x/lib/util/str.pl gives lib('util/str').
     */
    public static List<ITerm> symbolicPaths(URI absoluteURI, PrologLoadUnitModel model, Map<String,String[]> fileVars, final Set<String> strippableExtensions)
    throws CoreException
    {
        List<ITerm> symbolicPaths = new ArrayList<ITerm>();
        // A null URI or one with no local file system path yields an empty list.
        if (absoluteURI != null) {
            IPath exporterLocalFileSystemPath = URIUtil.toPath(absoluteURI);
            if (exporterLocalFileSystemPath != null) {
                /* Resolve all predefined / user SYMBOLS to their directories */
                Map<IName,IPath[]> absolutePredefined = new HashMap<IName,IPath[]>();
                for (Map.Entry<String,String[]> e : fileVars.entrySet()) {
                    IName symbolicName = Name.makeName(e.getKey());
                    IPath[] absolutes = model.resolveSymbolicDirectory(symbolicName);
                    // Variables that resolve to no directory are skipped, so they can never
                    // produce a candidate.
                    if (absolutes.length > 0) {
                        absolutePredefined.put(symbolicName, absolutes);
                    }
                }
                assert Utils.ignore(absolutePredefined);
                /* Compute the path of exporter relative to all symbolic paths available.
                   The preference of symbolic paths is determined by presentation order
                   (hash map by unpredictable ordering is used)
                */
                for (Map.Entry<IName,IPath[]> e : absolutePredefined.entrySet()) {
                    // A variable with several directories, or several variables over the same
                    // tree, can each add a candidate for the same file.
                    for (IPath p : e.getValue()) {
                        if (p.isPrefixOf(exporterLocalFileSystemPath)) {
                            /* TODO: Use java.nio.file.Paths.get(...).relativize(...) instead? (Requires JDK7) */
                            IPath relativeExporter = exporterLocalFileSystemPath.makeRelativeTo(p);
                            assert Utils.expect(!exporterLocalFileSystemPath.equals(relativeExporter)); /* else preceeding checks are too weak */
                            assert Utils.expect(!relativeExporter.isAbsolute());
                            // getFileExtension returns null when there is no extension; the
                            // HashSet lookup then fails and the path is kept whole.
                            String extension = relativeExporter.getFileExtension();
                            if (strippableExtensions.contains(extension)) {
                                assert Utils.invariant(extension != null);
                                relativeExporter = relativeExporter.removeFileExtension();
                            }
                            symbolicPaths.add(CallableTerm.create(e.getKey(),
                                                                  CallableTerm.create(relativeExporter.toString())));
                        }
                    }
                }
            }
        }
        return symbolicPaths;
    }
}
