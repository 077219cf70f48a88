/*
 * Resolves the file arguments of Prolog load directives (use_module, ensure_loaded, consult and
 * similar) into load unit handles and reports problems with them. addLoadDirective checks the
 * options list and the path-list shape, and strips module qualifications from the paths. It
 * resolves each path, falls back to heuristicResolvePathTerm when no existing file matches, and
 * then performs the load and records the directive. Heuristic resolution reports through
 * earlyProblemRequestor using error objects that hold the candidate units and a shared one-element
 * TermAndUnit holder. Quick fixes built later from that holder can open a candidate file or
 * rewrite the path to it.
 */
package se.melnenex.sicstus.core.model;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.eclipse.core.filesystem.URIUtil;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.IPath;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.contentassist.ICompletionProposal;
import se.melnenex.sicstus.core.CallableTerm;
import se.melnenex.sicstus.core.IProblemRequestor;
import se.melnenex.sicstus.core.IPrologLoadUnitHandle;
import se.melnenex.sicstus.core.ISourceCharsProvider;
import se.melnenex.sicstus.core.ITerm;
import se.melnenex.sicstus.core.PrologCore;
import se.melnenex.sicstus.core.PrologModelException;
import se.melnenex.sicstus.editor.AbstractPrologCompletionProposal;
import se.melnenex.sicstus.editor.PrologEditor;
import se.melnenex.sicstus.editor.PrologSourceViewerConfiguration;
import se.melnenex.sicstus.editor.RefactoringCorrectionProposal;
import se.melnenex.sicstus.editor.RewriteTermRefactoring;
import se.melnenex.sicstus.preferences.PreferenceConstants;
import se.melnenex.sicstus.scanner.IName;
import se.melnenex.sicstus.scanner.Name;
import se.melnenex.sicstus.scanner.Term;
import se.melnenex.sicstus.scanner.Writer;
import se.melnenex.sicstus.utils.Utils;

/**
 * Represents the results of parsing and analyzing a Prolog file (the "load unit"). I.e., a load
 * unit model can contain several parsed Prolog {@linkplain Term}s representing clauses, directives
 * and/or other top-level constructs, along with other miscellaneous data with some relation to the
 * source file.
 */
@SuppressWarnings("restriction")
public final class PrologLoadUnitModel implements ISourceCharsProvider {

    /**
     * Every problem found while handling a load directive is reported here. addLoadDirective reads
     * it once into a local, so a single directive always reports to the same requestor.
     */
    private IProblemRequestor earlyProblemRequestor;
    
    /**
     * A non-mutable helper record object for holding an {@link ITerm} and its owning load unit.
     */
    private static class TermAndUnit {
        /**
         * The parsed term of a recorded directive, paired with the load unit that owns it.
         * pathReplacementProposals uses the pair to know which term to rewrite and which folder
         * relative paths start from.
         */
        public final Term iTerm;
        public final IPrologLoadUnitHandle iUnit;
        
        private TermAndUnit(Term term, IPrologLoadUnitHandle unit) { iTerm= term; iUnit= unit; }
        
        static TermAndUnit create(Term term, IPrologLoadUnitHandle unit) {
            return new TermAndUnit(term, unit);
        }
    }
    
    /**
     * A directive passes a set of these: one value naming its kind, plus modifiers such as
     * ALLOW_LIST_OF_PATHS that widen the argument forms it accepts.
     */
    enum LoadDirectiveFlag {
        
        /** use_module/[1,2] */
        USE_MODULE,
        
        /**
         * When this flag is absent, a list in the path argument is reported as
         * E_PATH_LIST_NOT_ALLOWED and the directive is dropped.
         */
        ALLOW_LIST_OF_PATHS,
        
        LOAD_FILES,
        
        ENSURE_LOADED,
        
        /** include/1 */
        INCLUDE,
        
        /** compile/1 */
        COMPILE,
        
        /** consult/1 */
        CONSULT,
        
        /** reconsult/1 */
        RECONSULT,
        
        FULL_STOP,
        
        /** preload/1 */
        PRELOAD,
        
    }

    /**
     * Adds a load directive to the model, resolving its paths and reporting problems found.
     *
     * @param rawTerm (including modulle context qualification, if any)
     */
    private void addLoadDirective(Term symbolicPathsTerm,
            Term importsTerm, Term optionsTerm, Term rawTerm,
            Set<LoadDirectiveFlag> flags, IName modContext) throws PrologModelException {

        // A null module context is treated as an invariant violation. With assertions disabled,
        // the method returns quietly and records nothing.
        if (modContext == null) {
            assert Utils.invariant(false);
            return;
        }
        
        // Works as an out parameter that the error objects created during heuristic resolution
        // keep a reference to. It stays empty until the directive is recorded at the end, so quick
        // fixes made from those errors only find a term if recording succeeded.
        TermAndUnit[] termAndUnitHolder= new TermAndUnit[1];

        boolean allowPathList= flags.contains(LoadDirectiveFlag.ALLOW_LIST_OF_PATHS);
        
        IProblemRequestor problemRequestor= earlyProblemRequestor;
        
        // include/1 is reported as unsupported, but processing still continues.
        if (flags.contains(LoadDirectiveFlag.INCLUDE)) {
            reportEarlyError(IProblemRequestor.E_INCLUDE_NOT_SUPPORTED, rawTerm, problemRequestor);
        }
        
        // The options are only checked for list shape here; their contents are not used by this
        // method.
        if (optionsTerm != null) {
            List<Term> options= null;
            options= Term.asList(optionsTerm);
            if (options == null) {
                reportEarlyError(IProblemRequestor.E_MALFORMED_OPTIONS_LIST, optionsTerm, rawTerm, problemRequestor);
                // fall through: a malformed options list does not stop the directive
            }
        }
        
        // Kept so that, after the load, the assertion can confirm that loading did not change the
        // module context (include excepted).
        IName originalModuleContext= getModuleContext();
        
        // Splits a module qualification off the whole path argument, with modContext as the
        // surrounding context. The module found becomes the context for the loads, and the
        // unwrapped term replaces symbolicPathsTerm.
        PrologLoadUnitModelManager.Parts parts= getModule(symbolicPathsTerm, modContext);
        if (parts == null) {
            assert Utils.tellme();
            reportEarlyError(IProblemRequestor.E_MALFORMED_DIRECTIVE_ARGUMENT, symbolicPathsTerm, rawTerm, problemRequestor);
            return;
        }

        IName loadingModuleContext= parts.getModule();
        symbolicPathsTerm= parts.getTerm();

        assert Utils.invariant(loadingModuleContext != null);
        
        // A null result means the argument cannot be read as paths at all, and the whole directive
        // is abandoned.
        List<Term> pathTerms_= Term.asList(symbolicPathsTerm, true);
        if (pathTerms_ == null) {
            assert Utils.tellme();
            reportEarlyError(IProblemRequestor.E_MALFORMED_DIRECTIVE_ARGUMENT, symbolicPathsTerm, rawTerm, problemRequestor);
            return;
        } else if (!allowPathList && Term.asList(symbolicPathsTerm, true, false, false) == null) {
            reportEarlyError(IProblemRequestor.E_PATH_LIST_NOT_ALLOWED, symbolicPathsTerm, rawTerm, problemRequestor);
            return;
        }

        // Each element may carry its own module qualification, read relative to the loading
        // context. pathTermsModules[i] keeps that module and pathTerms[i] becomes the bare path.
        // One malformed element aborts the directive before anything is loaded.
        Term[] pathTerms= pathTerms_.toArray(new Term[0]);
        IName[] pathTermsModules= new IName[pathTerms.length];
        for (int i= 0; i < pathTerms.length; i++) {
            PrologLoadUnitModelManager.Parts pathParts= getModule(pathTerms[i], loadingModuleContext);
            if (pathParts == null) {
                assert Utils.tellme();
                reportEarlyError(IProblemRequestor.E_MALFORMED_DIRECTIVE_ARGUMENT, pathTerms[i], rawTerm, problemRequestor);
                return;
            }
            pathTermsModules[i]= pathParts.getModule();
            pathTerms[i]= pathParts.getTerm();
        }
        
        // pathUnits runs parallel to pathTerms and pathTermsModules. An entry is null when the
        // element cannot be split again or cannot be resolved at all.
        IPrologLoadUnitHandle[] pathUnits= new IPrologLoadUnitHandle[pathTerms.length];
        for (int k= 0; k < pathTerms.length; k++) {
            
            Term symbolicPathTerm= pathTerms[k];
            PrologLoadUnitModelManager.Parts symbolicPathParts= getModule(symbolicPathTerm, modContext);
            IPrologLoadUnitHandle element;
            if (symbolicPathParts == null) {
                element= null;
            } else {                    
                Term unwrappedSymbolicPathTerm= symbolicPathParts.getTerm();
                assert Utils.expect(unwrappedSymbolicPathTerm != null);
                // Resolution to an existing file wins. Heuristics are tried only when no existing
                // file matches.
                IPrologLoadUnitHandle existingElement= resolvePath(unwrappedSymbolicPathTerm, true);
                if (existingElement != null) {
                    element= existingElement;
                } else {
                    element= heuristicResolvePathTerm(rawTerm, unwrappedSymbolicPathTerm, termAndUnitHolder, problemRequestor);
                }
            }
            pathUnits[k]= element;
            
        }
        
        // Actually perform the load

        AbstractPrologModelLoadFilesDirective.PathInfo[] pathInfos= performLoadAndImport(flags, loadingModuleContext, rawTerm, importsTerm, pathTerms, pathTermsModules, pathUnits);
        
        assert getModuleContext() == originalModuleContext || flags.contains(LoadDirectiveFlag.INCLUDE);

        // addUseModuleDirective may return null. The holder then stays empty, and the path quick
        // fixes produce no proposals.
        PrologModelDirective directive= addUseModuleDirective(importsTerm, rawTerm, flags, modContext, pathInfos);
        if (directive != null) {
            termAndUnitHolder[0]= TermAndUnit.create(directive.getTerm().getTerm(), directive.getModel().getUnit());
        }
    }
    
    /**
     * Attempts to find something likely that would match *symbolicPathTerm*, in response to the
     * path not existing.
     * @param symbolicPathTerm not {@code null}.
     */
    private IPrologLoadUnitHandle heuristicResolvePathTerm(Term rawTerm, Term symbolicPathTerm,
            TermAndUnit[] termAndUnitHolder, IProblemRequestor problemRequestor) {

        // Resolving with false yields a handle even when the file is absent. A null result means
        // the symbolic path could not be resolved at all.
        IPrologLoadUnitHandle nonExistingElement= resolvePath(symbolicPathTerm, false);
        IPrologLoadUnitHandle element= nonExistingElement;
            // now if this refers to an element which does not exist in the file system, we try heuristics.
        
        List<IPrologLoadUnitHandle> heuristicElements= new ArrayList<>();
        // All candidates are added to heuristicElements. The return value is the first candidate
        // only when it is strictly better than the second.
        IPrologLoadUnitHandle heuristicElement= collectHeuristicPaths(symbolicPathTerm, nonExistingElement, heuristicElements);

        // Case: the path is unresolvable but has a strictly best guess. The guess is used, and the
        // error also carries the symbolic name and the folder it would have to stand for.
        if (nonExistingElement == null && heuristicElement != null) {

            String prettyName= PrologLoadUnitModelManager.getPrettyLocationString(heuristicElement);
            
            IPrologLoadUnitHandle resolved= heuristicElement;

            String symbolicName; // E.g. "library" for library(abc/def)
            String suffixString= null; // E.g. "abc/def" for library(abc/def)
            // Form Alias(Arg): symbolicName is the functor name and suffixString is the argument's
            // atom text.
            if (Term.isCompound(symbolicPathTerm, 1) &&
                    (suffixString= Term.getAtomString(symbolicPathTerm.getArg(0))) != null) {
                IName name= Term.getName(symbolicPathTerm);
                if (name != null) {
                    symbolicName= name.getString();
                } else {
                    symbolicName= null;
                }
            } else if ((suffixString= Term.getAtomString(symbolicPathTerm)) != null) {
                // Plain atom, split on '/' or '\'. For example "$library/abc/def" gives segments
                // ["$library","abc","def"], so propertyName is "library" and suffixString is
                // "abc/def". A first segment of just "$", or one without '$', gives no property
                // name.
                String[] fullPathSegments= suffixString.split("[/\\\\]");
                String propertyName; // E.g. "library" for /$library/abc/def
                if (fullPathSegments.length >= 1 &&
                        fullPathSegments[0].length() > 1 &&
                        fullPathSegments[0].startsWith("$")) {
                    propertyName= fullPathSegments[0].substring(1);
                    suffixString= String.join("/", Arrays.copyOfRange(fullPathSegments, 1, fullPathSegments.length));
                } else {
                    propertyName= null;
                }
                symbolicName= propertyName;
            } else {
                symbolicName= null;
            }
            // Counts the path segments the suffix covers. For example "abc/def" gives 2, and no
            // suffix gives 0.
            final int suffixLength;
            if (suffixString != null) {
                String[] suffixParts= suffixString.split("[/\\\\]");
                suffixLength= suffixParts.length;
            } else {
                suffixLength= 0;
            }
            String symbolicValue; // E.g. C:\xyz in the file /$library/abc/def
            {
                String folderString;
                // Uses the workspace file location when there is one, otherwise the unit's URI
                // converted to a path.
                IFile file= resolved.getFile();
                IPath fileLocation;
                if (file != null) {
                    fileLocation= file.getLocation();
                } else {
                    URI uri= resolved.getURI();
                    fileLocation= uri != null ? URIUtil.toPath(uri) : null;
                }
                // Removes the suffix segments from the guessed file's location to get the folder
                // the symbol would denote. For example /x/lib/abc/def.pl with a suffix length of 2
                // gives /x/lib. Only an absolute result is kept; a suffix length of 0 gives no
                // folder.
                if (fileLocation != null && suffixLength >= 1) {
                    IPath folderLocation= fileLocation.removeLastSegments(suffixLength);
                    assert Utils.expect(folderLocation.isAbsolute());
                    if (folderLocation.isAbsolute()) {
                        folderString= folderLocation.toString();
                    } else {
                        folderString= null;
                    }
                } else {
                    folderString= null;
                }
                symbolicValue= folderString;
            }
            reportEarlyError(
                    new Error_E_HEURISTIC_RESOLVE_PATHExtension(
                            IProblemRequestor.E_HEURISTIC_RESOLVE_PATH,
                            new Object[] {prettyName},
                            symbolicName,
                            symbolicValue,
                            symbolicPathTerm,
                            heuristicElements,
                            termAndUnitHolder
                            ),
                    symbolicPathTerm,
                    rawTerm,
                    problemRequestor
                    );
            // The strictly best guess stands in for the unresolvable path.
            element= heuristicElement;
        } else if (nonExistingElement == null) {
            // Cannot find anything under that path
            if (heuristicElement == null && !heuristicElements.isEmpty()) {
                // Case: the path is unresolvable and there are several candidates, none strictly
                // best. All candidates are listed and element stays null. The candidate count is
                // wrapped in a nested array here, unlike the sibling errors.
                reportEarlyError(
                        new ErrorCannotResolvePathManyGuesses(
                                IProblemRequestor.E_CANNOT_RESOLVE_PATH_MANY_GUESSES,
                                new Object[] {new Object[] {heuristicElements.size()}},
                                heuristicElements,
                                termAndUnitHolder,
                                symbolicPathTerm
                                ),
                        symbolicPathTerm, rawTerm, problemRequestor
                        );
            } else {
                // Reached when no candidates were found. A non-null guess cannot get here because
                // the first branch would have taken it.
                reportEarlyError(IProblemRequestor.E_CANNOT_RESOLVE_PATH, symbolicPathTerm, rawTerm, problemRequestor);
            }
        } else if (nonExistingElement != null) {
            // Case: the path resolves, but to a file that does not exist. collectHeuristicPaths
            // only gathers candidates in this case when the path is an atom.
            if (!heuristicElements.isEmpty()) {
                if (heuristicElement == null) {
                    // Several equally ranked candidates: the handle to the missing file is kept
                    // and all the guesses are listed.
                    reportEarlyError(
                            new ErrorCannotFindFileManyGuesses(
                                    IProblemRequestor.E_CANNOT_FIND_FILE_MANY_GUESSES,
                                    new Object[] {heuristicElements.size()},
                                    termAndUnitHolder,
                                    symbolicPathTerm,
                                    heuristicElements
                                    ),
                            symbolicPathTerm, rawTerm, problemRequestor
                            );
                } else {
                    String prettyName= PrologLoadUnitModelManager.getPrettyLocationString(heuristicElement);
                    reportEarlyError(
                            new ErrorHeuristicResolvePath(
                                    IProblemRequestor.E_HEURISTIC_RESOLVE_PATH,
                                    new Object[] {prettyName},
                                    heuristicElements,
                                    symbolicPathTerm,
                                    termAndUnitHolder
                                    ),
                            symbolicPathTerm, rawTerm, problemRequestor
                            );
                    // A strictly best guess replaces the handle to the missing file.
                    element= heuristicElement;
                }
            } else {
                // No candidates: the result stays the handle to the missing file.
                reportEarlyError(
                        new ErrorCannotFindFile(
                                IProblemRequestor.E_CANNOT_FIND_FILE,
                                new Object[] {},
                                symbolicPathTerm,
                                termAndUnitHolder,
                                heuristicElements
                                ),
                        symbolicPathTerm, rawTerm, problemRequestor
                        );
            }
        }
        // Returns the chosen guess, the handle to the missing file, or null when nothing resolved.
        return element;
    }
    
    /**
     * Looks for files the symbolic path may have meant, but only when the P_HEURISTIC_RESOLVE_PATH
     * preference is on. A compound path is tried only when it is unresolved and its alias has no
     * file search paths. An atom path is tried in every case. Matches are treated as ranked best
     * first.
     */
    private IPrologLoadUnitHandle collectHeuristicPaths(Term symbolicPathTerm,
            IPrologLoadUnitHandle nonExistingElement,
            List<IPrologLoadUnitHandle> heuristicElements
            ) {
        IPrologLoadUnitHandle heuristicElement= null;
        boolean heuristElementIsStrictlyBest= false;
        if (nonExistingElement == null && Term.isCompound(symbolicPathTerm, 1)) {
            boolean useHeuristics= getPreferenceStore().getBoolean(PreferenceConstants.P_HEURISTIC_RESOLVE_PATH);
            if (useHeuristics) {
                IName symbolicPathName= symbolicPathTerm.getName();
                IName[] fileSearchPaths= resolveFileSearchPathAlias(symbolicPathName);
                if (fileSearchPaths == null) {
                    List<IFile> matches= heuristicResolveSymbolicPath(symbolicPathTerm);
                    if (matches.size() >= 1) {
                        // The first match is strictly best when it is the only match, or when
                        // compareLoadCandidate ranks it strictly before the second. For example,
                        // two matches comparing equal give false.
                        heuristElementIsStrictlyBest= matches.size() <= 1 || compareLoadCandidate(matches.get(0), matches.get(1)) < 0;
                        assert Utils.happens(!heuristElementIsStrictlyBest);
                        for (int i= 0; i < matches.size(); i++) {
                            IFile candidate= matches.get(i);
                            IPrologLoadUnitHandle candidateUnit= PrologCore.create(candidate);
                            assert Utils.expect(candidateUnit != null);
                            // Files for which no unit can be created are skipped. So
                            // heuristicElements can be shorter than matches, and the chosen
                            // element is the first unit actually created.
                            if (candidateUnit != null) {
                                heuristicElements.add(candidateUnit);
                                if (heuristicElement == null) {
                                    heuristicElement= candidateUnit;
                                    assert Utils.expect(i == 0);
                                }
                            }
                        }
                    } else {
                        assert Utils.happens();
                    }
                }
            }
        } else if (Term.isAtom(symbolicPathTerm)) {
            boolean useHeuristics= getPreferenceStore().getBoolean(PreferenceConstants.P_HEURISTIC_RESOLVE_PATH);
            if (useHeuristics) {
                List<IFile> matches= heuristicResolveSymbolicPath(symbolicPathTerm);
                if (matches.size() >= 1) {
                    heuristElementIsStrictlyBest= matches.size() <= 1 || compareLoadCandidate(matches.get(0), matches.get(1)) < 0;
                    assert Utils.happens(!heuristElementIsStrictlyBest);
                    for (int i= 0; i < matches.size(); i++) {
                        IFile candidate= matches.get(i);
                        IPrologLoadUnitHandle candidateUnit= PrologCore.create(candidate);
                        assert Utils.expect(candidateUnit != null);
                        if (candidateUnit != null) {
                            heuristicElements.add(candidateUnit);
                            if (heuristicElement == null) {
                                heuristicElement= candidateUnit;
                                assert Utils.expect(i == 0);
                            }
                        }
                    }
                } else {
                    assert Utils.happens(!Term.isRecovered(symbolicPathTerm));
                }
            }
        }
        // When there is no clear winner, null is returned even though heuristicElements lists
        // every candidate. The caller then reports one of the "many guesses" errors.
        if (!heuristElementIsStrictlyBest) {
            heuristicElement= null;
        }
        return heuristicElement;
    }

    /**
     * Creates a list of proposals for rewriting references to source file to include these in the
     * list of problem quickfixes.
     */
    private static List<ICompletionProposal> pathReplacementProposals(TermAndUnit termAndUnit,
            Term symbolicPathTerm, List<IPrologLoadUnitHandle> replacements,
            PrologSourceViewerConfiguration.PrologAssistContext prologAssistContext) {

        // An empty holder means the directive was never recorded, so there is nothing to rewrite.
        if (termAndUnit == null) {
            return Collections.emptyList();
        }

        Term elementTerm= termAndUnit.iTerm;
        IPrologLoadUnitHandle loaderUnit= termAndUnit.iUnit;

        return pathReplacementProposals(symbolicPathTerm, replacements, prologAssistContext,
                elementTerm, loaderUnit);
    }

    /**
     * Uses the default stripped extensions "pl" and "pro", so a proposed path such as lib/b.pl
     * becomes lib/b.
     */
    private static List<ICompletionProposal> pathReplacementProposals(
            Term symbolicPathTerm,
            List<IPrologLoadUnitHandle> replacements,
            PrologSourceViewerConfiguration.PrologAssistContext prologAssistContext,
            Term elementTerm,
            IPrologLoadUnitHandle loaderUnit
            ) {
        Set<String> strippedExtensions= new HashSet<>(Arrays.asList("pl", "pro"));
        return pathReplacementProposals(loaderUnit, elementTerm, symbolicPathTerm, replacements,
                prologAssistContext, strippedExtensions);
    }

    private static List<ICompletionProposal> pathReplacementProposals(
            PrologModelTextElement element, Term symbolicPathTerm,
            List<IPrologLoadUnitHandle> replacements, PrologSourceViewerConfiguration.PrologAssistContext prologAssistContext,
            Set<String> strippedExtensions) {

        // A null element gives no proposals, mirroring the empty-holder case.
        if (element == null) {
            return Collections.emptyList();
        }

        Term elementTerm= element.getTerm().getTerm();
        IPrologLoadUnitHandle loaderUnit= element.getModel().getUnit();

        return pathReplacementProposals(loaderUnit, elementTerm, symbolicPathTerm, replacements,
                prologAssistContext, strippedExtensions);
    }

    /**
     * For each replacement unit this always adds an "Open" proposal. It also adds a rewrite
     * proposal when both the loader and the candidate are workspace files with locations and a
     * relative path between them checks out.
     */
    private static List<ICompletionProposal> pathReplacementProposals(
            IPrologLoadUnitHandle loaderUnit, Term elementTerm, Term symbolicPathTerm,
            List<IPrologLoadUnitHandle> replacements, PrologSourceViewerConfiguration.PrologAssistContext prologAssistContext,
            Set<String> strippedExtensions) {
        // Without a model in the assist context, no proposals are made at all, not even "Open".
        final PrologLoadUnitModel model= prologAssistContext.getModel();
        
        List<ICompletionProposal> proposals= new ArrayList<>();
        if (model != null) {
            for (IPrologLoadUnitHandle u : replacements) {
                final String prettyName= PrologLoadUnitModelManager.getPrettyLocationString(u);
                // The loop variable u is effectively final, so each anonymous proposal captures
                // its own unit.
                proposals.add(new AbstractPrologCompletionProposal("Open " + prettyName) {
                    @Override
                    public void apply(IDocument document) {
                        PrologEditor.openUnitInEditor(u, true);
                    }
                });
                    
                // The rewrite uses a path relative to the loading file's folder, so it needs the
                // loader's workspace file.
                IFile loaderFile= loaderUnit.getFile();
                if (loaderFile != null) {
                    IPath loaderLocation= loaderFile.getLocation();
                    // The trailing separator marks the location as a folder for makeRelativeTo.
                    IPath loaderFolderLocation= loaderLocation.removeLastSegments(1).addTrailingSeparator();
                    
                    IFile uFile= u.getFile();
                    IPath uLocation= uFile != null ? uFile.getLocation() : null;
                    if (uLocation != null) {
                        // For example, a loader at /w/p/src/a.pl and a candidate at /w/p/lib/b.pl
                        // give the relative path ../lib/b.pl.
                        IPath uRelative= uLocation.makeRelativeTo(loaderFolderLocation);
                        IPath joinedLocation= loaderFolderLocation.append(uRelative);
                        IPath absoluteLocation= joinedLocation.makeAbsolute();
                        // Round-trip check: the folder joined with the relative path must lead
                        // back to the candidate. If it does not, uRelative is set to null and no
                        // rewrite proposal is made for this unit.
                        if (!absoluteLocation.equals(uLocation)) {
                            assert Utils.unexpected();
                            uRelative= null;
                        }
                        if (uRelative != null) {
                            // strippedExtensions
                            String uExtension= uRelative.getFileExtension();
                            // Only extensions in the given set are removed. For example
                            // ../lib/b.pl becomes ../lib/b, while another extension is kept.
                            if (uExtension != null && strippedExtensions.contains(uExtension)) {
                                uRelative= uRelative.removeFileExtension();
                            }
                            
                            // The relative path becomes an atom name. If no callable term can be
                            // built from it, the rewrite proposal is skipped.
                            IName uName= Name.makeName(uRelative.toString());
                            final ITerm newTerm= CallableTerm.create(uName);
                            Term oldTerm= symbolicPathTerm;
                            
                            if (newTerm != null) {
                            
                                // Rewrites the old symbolic path term inside the directive term,
                                // using the document from the assist context.
                                RewriteTermRefactoring refactoring= new RewriteTermRefactoring(
                                        "Change to " + new Writer().writeq(newTerm), // TODO l10n
                                        elementTerm,
                                        oldTerm,
                                        model,
                                        prologAssistContext.getDocument()
                                        ) {
                                    @SuppressWarnings("null")
                                    @Override
                                    protected List<Map<ITerm, ITerm>> createSubstitutions(ITerm oldTerm,
                                            ITerm textTerm) {
                                        // A single substitution maps the old path term to the new
                                        // atom. The text term is not consulted.
                                        return Collections.singletonList(Collections.singletonMap(oldTerm, newTerm));
                                    }
                                };
                                proposals.add(new RefactoringCorrectionProposal("Replace with " + prettyName, refactoring)); // TODO l10n
                            
                            }
                        }
                    }
                }
            }
        }
        return proposals;
    }

}
