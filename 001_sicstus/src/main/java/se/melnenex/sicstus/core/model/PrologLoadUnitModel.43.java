/*
 * Reports problems for a Prolog load unit and keeps its list of top-level items.
 * reportImportConflicts checks each module import made by a load directive, flagging imports of
 * undefined predicates and name clashes with a local predicate or with an earlier import from
 * another model. To find that earlier import it uses an import history that is computed once at
 * the root model by a breadth-first walk over load directives and then cached in every model of
 * the tree. Every problem, including task markers, goes through the reportError_ overloads, which
 * drop problems when the requestor is null or the term is recovered. reportErrorWithFiltering can
 * then drop warnings that are suppressed by options embedded in comments near the problem. The
 * items list is guarded by the big lock.
 */
package se.melnenex.sicstus.core.model;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.jface.text.IRegion;
import org.eclipse.jface.text.Region;
import se.melnenex.sicstus.core.ErrorWithFormatArgs;
import se.melnenex.sicstus.core.IError;
import se.melnenex.sicstus.core.IProblemRequestor;
import se.melnenex.sicstus.core.IPrologLoadUnitHandle;
import se.melnenex.sicstus.core.ISourceCharsProvider;
import se.melnenex.sicstus.core.ITerm;
import se.melnenex.sicstus.core.PrologCore;
import se.melnenex.sicstus.core.PrologModelManager;
import se.melnenex.sicstus.core.Severity;
import se.melnenex.sicstus.core.TaskError;
import se.melnenex.sicstus.preferences.PreferenceConstants;
import se.melnenex.sicstus.scanner.CSTNodeTerm;
import se.melnenex.sicstus.scanner.IQualifiedFunctorReference;
import se.melnenex.sicstus.scanner.Name;
import se.melnenex.sicstus.scanner.Problem;
import se.melnenex.sicstus.scanner.PrologTextItem;
import se.melnenex.sicstus.scanner.Term;
import se.melnenex.sicstus.scanner.Writer;
import se.melnenex.sicstus.utils.Utils;

/** This class models a Prolog load unit. */
public final class PrologLoadUnitModel implements ISourceCharsProvider
{
    /**
     * Shared by every instance through defaultLoadContextTemplate.
     */
    private final static LoadContext DEFAULT_LOAD_CONTEXT_TEMPLATE;

    /**
     * Requestor that addTaskMarker reports to; while it is null, task markers are silently dropped
     * by reportError_.
     */
    private IProblemRequestor earlyProblemRequestor;

    /**
     * For each path of loadDirective that imports a module, checks every imported predicate. If
     * the imported model does not define it and it is not a built-in, an import of an undefined
     * predicate is reported. If it is defined and two or more distinct predicates resolve under
     * the same key at the root, a clash is reported. The clash names either a locally defined
     * predicate or the latest earlier import that comes from a different model. All errors are
     * late errors located inside the directive's term.
     */
    private void reportImportConflicts(final AbstractPrologModelLoadFilesDirective loadDirective,
                                       final SubMonitor monitor,
                                       IProblemRequestor problemRequestor)
    {
        // Fetched lazily on the first clash that needs it, so the history is never computed for a
        // unit without clashes.
        Map<IQualifiedFunctorReference,List<AbstractPrologModelLoadFilesDirective>> modelImportHistory = null;

        ImportInfo[] dirImportInfos = loadDirective.getImportInfos();
        // getImportInfos and getPathInfos are parallel arrays, so i indexes both; a null import
        // info means that path imported nothing.
        for (int i=0; i<dirImportInfos.length; i++) {
            ImportInfo dirImportInfo = dirImportInfos[i];
            AbstractPrologModelLoadFilesDirective.PathInfo dirPathInfo = loadDirective.getPathInfos()[i];

            PrologLoadUnitModel importedModel;
            // The model is assigned inside the condition; paths without a resolved model or
            // without module info (non-module loads) are skipped.
            if (dirImportInfo != null
                && ((importedModel = dirImportInfo.getModel()) != null)
                && dirImportInfo.getModuleInfo() != null) {
                for (Map.Entry<IQualifiedFunctorReference,PredicateInfo> importEntry
                         : dirImportInfo.getImportInfos().entrySet()) {
                    IQualifiedFunctorReference importerPredRef = importEntry.getKey ();
                    PredicateInfo importPredInfo = importEntry.getValue();
                    IQualifiedFunctorReference importeePredRef = importPredInfo.getRef();
                    // Import entries are expected to carry only a reference, not a bound
                    // predicate, at this point.
                    assert Utils.expect(importPredInfo.getPredicate() == null);
                    // Null here means the imported model does not define the predicate, which
                    // leads to the built-in check or the undefined-import report below.
                    PrologModelPredicate doublePred = importedModel.getPredicateResolve (importeePredRef, null, monitor);
                    if (doublePred != null) {
                        // The importer key is expected to be the imported name and arity qualified
                        // by the module of this path.
                        assert Utils.expect(Objects.equals(importerPredRef, makePredicateKey
                                                          (importeePredRef.getName(),
                                                           importeePredRef.getArity(),
                                                           dirPathInfo.iModule)));
                        // A single entry means only this import is visible under the key, so there
                        // is nothing to clash with.
                        List<IPredicateInfo> thisPreds = getRootModel().resolvePredicateInfo (importerPredRef);
                        if (thisPreds.size() > 1) {
                            List<IPredicateInfo> resolvedInfos = new ArrayList<> (thisPreds.size());
                            for (IPredicateInfo info : thisPreds) {
                                // Each info is followed through imports to the defining predicate;
                                // infos that fail to resolve are left out and cannot cause a
                                // clash.
                                IPredicateInfo resolvedInfo = resolveImport(info);
                                assert Utils.happens(resolvedInfo != null);
                                if (resolvedInfo != null) {
                                    resolvedInfos.add (resolvedInfo);
                                }
                            }
                            // Two multifile definitions may coexist, so a clash needs at least two
                            // resolved infos with at least one not declared multifile.
                            if (resolvedInfos.size() >= 2
                                && !resolvedInfos.stream ()
                                 .allMatch (rp -> rp.getPredicate ().isDeclaredMultifile ())
                                ) {
                                // The error is placed on the matching predicate indicator in the
                                // directive's import list if there is one, otherwise on this
                                // path's symbolic path.
                                Term culpritIndicator = getPredRefTerm(loadDirective, importeePredRef);
                                Term culprit;
                                if (culpritIndicator != null) {
                                    culprit = culpritIndicator;
                                } else {
                                    culprit = dirPathInfo.iSymbolicPath;
                                }

                                PrologLoadUnitModel rootModel = getRootModel();
                                boolean doReport = true;
                                int fromRoot = 0;
                                // Counts resolved predicates whose model belongs to this root
                                // tree, meaning the clash involves a local definition.
                                for (IPredicateInfo info :resolvedInfos) {
                                    if (info.getPredicate().getModel().getRootModel() == rootModel) {
                                        assert Utils.expect(fromRoot == 0);
                                        fromRoot += 1;
                                    }
                                }
                                // A local clash takes precedence, so the earlier-import search
                                // below is skipped.
                                if (fromRoot > 0) {
                                    // One of the clashing predicates is
                                    // declared locally.
                                    reportLateError(new ErrorWithFormatArgs(IProblemRequestor.E_IMPORT_NAME_CLASH_LOCAL_PREDICATE,
                                                                            this.writeqToString(importeePredRef)),
                                                    culprit,
                                                    loadDirective.getTerm().getTerm(),
                                                    problemRequestor);
                                    doReport = false;
                                }
                                if (doReport) {
                                    if (modelImportHistory == null) {
                                        modelImportHistory = getImportHistory();
                                    }
                                    // The history lists, in breadth-first order, every directive
                                    // that imports this key. A directive appears once per path
                                    // that imports the key.
                                    List<AbstractPrologModelLoadFilesDirective> importHistory
                                        = Utils.expectNonNull(modelImportHistory.get(importerPredRef));
                                    // found counts occurrences of loadDirective. candidateEarly
                                    // gets every entry before its first occurrence, plus its
                                    // second occurrence if there is one. For example, history [A,
                                    // B, D, C, D] with loadDirective D gives candidateEarly [A, B,
                                    // D] and found 2.
                                    int found = 0;
                                    if (importHistory != null) {
                                        List<AbstractPrologModelLoadFilesDirective> candidateEarly = new ArrayList<>();
                                        for (AbstractPrologModelLoadFilesDirective importDirective : importHistory) {
                                            if (importDirective == loadDirective) {
                                                if (found == 1) {
                                                    candidateEarly.add(importDirective);
                                                }
                                                found += 1;
                                            } else {
                                                if (found == 0) {
                                                    candidateEarly.add (importDirective);
                                                }
                                            }
                                        }
                                        assert Utils.expect(found > 0);

                                        // Walk back through the earlier directives and stop at the
                                        // latest one that imports the predicate from the same model.
                                        List<AbstractPrologModelLoadFilesDirective> tmp = new ArrayList<>();
                                        // Walks backwards and, in each directive, finds the last
                                        // path that imports the key. If that path imports from the
                                        // same model as this one, the walk stops, because the
                                        // earlier import is a harmless re-import. Otherwise the
                                        // directive is collected.
                                        ListIterator<AbstractPrologModelLoadFilesDirective> iterator = candidateEarly.listIterator(candidateEarly.size());
                                        SAME_IMPORT:
                                        while (iterator.hasPrevious()) {
                                            AbstractPrologModelLoadFilesDirective e = iterator.previous();
                                            ImportInfo[] eImportInfos = e.getImportInfos();
                                            // Within loadDirective itself, only paths before the
                                            // current path i count as earlier. With i = 0 then k =
                                            // -1 and the directive is skipped.
                                            int k = (e == loadDirective) ? (i - 1) : (eImportInfos.length - 1);
                                            if (k >= 0) {
                                                for (int j = k; j >= 0; j--) {
                                                    ImportInfo eImportInfo = eImportInfos[j];
                                                    if (eImportInfo == null
                                                        || eImportInfo.getModuleInfo() == null
                                                        || !eImportInfo.getImportInfos().containsKey (importerPredRef)) {
                                                        assert Utils.expect(j >= 0);
                                                    } else {
                                                        if (eImportInfo.getModel() == importedModel) {
                                                            break SAME_IMPORT;
                                                        }
                                                        break;
                                                    }
                                                }
                                                tmp.add (e);
                                            }
                                        }
                                        // Restores forward order so that choseImportCulprit sees
                                        // the earliest directive first.
                                        Collections.reverse(tmp);
                                        List<AbstractPrologModelLoadFilesDirective> early = tmp;

                                        // An empty list means the nearest earlier import of the
                                        // key comes from the same model, so no clash is reported.
                                        if (!early.isEmpty()) {
                                            AbstractPrologModelLoadFilesDirective chosen = choseImportCulprit(loadDirective, early);
                                            AbstractPrologModelLoadFilesDirective.PathInfo chosenPathInfo = null;

                                            AbstractPrologModelLoadFilesDirective.PathInfo[] pathInfos = chosen.getPathInfos();
                                            // Searches the chosen directive backwards for the path
                                            // that imports the key; its symbolic path is quoted in
                                            // the message as the earlier import.
                                            int k = (chosen == loadDirective) ? (i - 1) : (pathInfos.length - 1);

                                            FOUND:
                                            for (int j = k; j >= 0; j--) {
                                                AbstractPrologModelLoadFilesDirective.PathInfo pathInfo = pathInfos[j];
                                                ImportInfo importInfo = pathInfo.iImportInfo;
                                                if (importInfo == null
                                                    || importInfo.getModuleInfo() == null
                                                    || ! importInfo.getImportInfos().containsKey(importerPredRef)) {
                                                    continue FOUND;
                                                } else {
                                                    chosenPathInfo = pathInfo;
                                                    assert Utils.invariant(chosenPathInfo != dirPathInfo);
                                                    assert Utils.invariant(chosenPathInfo.iUnit != null);
                                                    assert Utils.invariant(chosenPathInfo.iSymbolicPath != null);
                                                    break FOUND;
                                                }
                                            }
                                            assert Utils.invariant(chosenPathInfo != null);
                                            if (chosenPathInfo!=null) {
                                                reportLateError(new ErrorWithFormatArgs(IProblemRequestor.E_IMPORT_NAME_CLASH_EARLIER_IMPORT_PREDICATE,
                                                                                        this.writeqToString(importeePredRef),
                                                                                        (new Writer()).writeq(chosenPathInfo.iSymbolicPath)),
                                                                    culprit,
                                                                    loadDirective.getTerm().getTerm(),
                                                                    problemRequestor);
                                                doReport = false;
                                            }
                                        } else {
                                            // No earlier import from a different model remains, so
                                            // nothing further is reported for this clash.
                                            doReport = false;
                                        }
                                    }
                                    assert Utils.expect(found > 0);
                                }
                            }
                        } else {
                            assert Utils.expect(thisPreds.size()==1);
                        }
                    } else if (getBuiltinReference(importeePredRef) != null) {
                        // If it is a built-in it is not really an
                        // error.
                        assert Utils.happens();
                    } else {
                        Term culpritIndicator = getPredRefTerm(loadDirective, importeePredRef);
                        Term culprit;
                        if (culpritIndicator != null) {
                            culprit = culpritIndicator;
                        } else {
                            culprit = dirPathInfo.iSymbolicPath;
                        }
                        reportLateError(new ErrorWithFormatArgs(IProblemRequestor.E_IMPORT_OF_UNDEFINED,
                                                                this.writeqToString(importeePredRef)),
                                        culprit,
                                        loadDirective.getTerm().getTerm(),
                                        problemRequestor);
                    }
                }
            }
        }
    }


    /**
     * Picks the directive blamed for an earlier import, preferring the first one in the same
     * model, then the first in the same include tree, then the first anywhere else. early is
     * expected to be non-empty and in forward order.
     */
    private AbstractPrologModelLoadFilesDirective choseImportCulprit(AbstractPrologModelLoadFilesDirective loadDirective,
                                                                     List<AbstractPrologModelLoadFilesDirective> early) {
        AbstractPrologModelLoadFilesDirective earliest = null;
        AbstractPrologModelLoadFilesDirective earlyInSameModel = null;
        AbstractPrologModelLoadFilesDirective earlyInSameIncludeTree = null;
        AbstractPrologModelLoadFilesDirective earlyInSameLoadTree = null;
        for (AbstractPrologModelLoadFilesDirective d : early) {
            if (earliest == null) {
                earliest = d;
            }
            if (d.getModel() ==  loadDirective.getModel()) {
                if (earlyInSameModel == null) {
                    earlyInSameModel = d;
                }
            } else if (d.getModel ().getIncludeRootModel() == loadDirective.getModel().getIncludeRootModel()) {
                if (earlyInSameIncludeTree == null) {
                    earlyInSameIncludeTree = d;
                }
            } else if (earlyInSameLoadTree == null) {
                earlyInSameLoadTree = d;
            }
        }
        AbstractPrologModelLoadFilesDirective chosen;
        if (earlyInSameModel != null) {
            chosen = earlyInSameModel;
        } else if (earlyInSameIncludeTree != null) {
            chosen = earlyInSameIncludeTree;
        } else if (earlyInSameLoadTree != null) {
            chosen = earlyInSameLoadTree;
        } else {
            chosen = earliest;
        }
        assert Utils.invariant(chosen != null);
        return chosen;
    }

    /**
     * Returns the predicate indicator term in the directive that matches predRef, using
     * getPredRefs and getIndicators as parallel arrays. Name and module are compared by reference
     * and arity by value. Returns null when the directive lists no indicators or none matches.
     */
    private Term getPredRefTerm(AbstractPrologModelLoadFilesDirective loadDirective,
                                IQualifiedFunctorReference predRef) {
        IQualifiedFunctorReference[] indicatorRefs = loadDirective.getPredRefs();
        if (indicatorRefs != null && indicatorRefs.length>0) {
            for (int j=0; j<indicatorRefs.length; j++) {
                IQualifiedFunctorReference indicatorRef = indicatorRefs[j];
                if (indicatorRef.getName() == predRef.getName()
                    && indicatorRef.getArity()==predRef.getArity()
                    && indicatorRef.getModule() == predRef.getModule()) {
                    return loadDirective.getIndicators ()[j];
                }
            }
            assert Utils.unexpected();
            return null;
        } else {
            return null;
        }
    }

    /** Cached value */
    private volatile Map<IQualifiedFunctorReference,List<AbstractPrologModelLoadFilesDirective>> iImportHistory;
    /**
     * Reads the volatile field once so that the null check and the return use the same value.
     * Concurrent first calls may each compute the map, and the last write is kept.
     */
    private Map<IQualifiedFunctorReference,List<AbstractPrologModelLoadFilesDirective>> getImportHistory() {
        Map<IQualifiedFunctorReference,List<AbstractPrologModelLoadFilesDirective>> tmp = iImportHistory;
        if (tmp != null) {
            return tmp;
        } else {
            return getImportHistorySlowPath ();
        }
    }
    /**
     * Non-root models delegate to the root, so after the first call every model in a tree caches
     * the root's map.
     */
    private Map<IQualifiedFunctorReference,List<AbstractPrologModelLoadFilesDirective>> getImportHistorySlowPath() {
        PrologLoadUnitModel rootModel = getRootModel();
        Map<IQualifiedFunctorReference,List<AbstractPrologModelLoadFilesDirective>> tmp;
        if (this != rootModel) {
            tmp = rootModel.getImportHistory();
        } else {
            tmp = computeImportHistory ();
        }
        iImportHistory = tmp;
        return tmp;
    }
    private Map<IQualifiedFunctorReference,List<AbstractPrologModelLoadFilesDirective>> computeImportHistory() {
        PrologLoadUnitModel rootModel = getRootModel ();
        Map<IQualifiedFunctorReference,List<AbstractPrologModelLoadFilesDirective>> history = new HashMap<>();
        {
            ArrayDeque<Todo> todo = new ArrayDeque<> ();
            Set<PrologLoadUnitModel> seenModels = new HashSet<> ();
            Todo.enqueueModel (todo, rootModel);
            for (Todo next; (next = todo.pollFirst()) != null; ) {
                AbstractPrologModelLoadFilesDirective loadingDirective = next.iLoadingDirective;
                AbstractPrologModelLoadFilesDirective.PathInfo[] pathInfos = loadingDirective.getPathInfos();
                AbstractPrologModelLoadFilesDirective.PathInfo pathInfo = pathInfos[next.iLoadedPathIndex];
                ImportInfo importInfo = pathInfo.iImportInfo;
                if (importInfo != null
                    && importInfo.getModuleInfo() != null) {
                    assert Utils.noop();
                    importInfo.getImportInfos()
                        .keySet()
                        .forEach (mfa -> {
                                history.computeIfAbsent (mfa, (k) -> new ArrayList<> ())
                                    .add (loadingDirective);
                            });
                } else {
                    IPrologLoadUnitHandle loadedUnit = pathInfo.iUnit;
                    PrologLoadUnitModel loadingModel = loadingDirective.getModel();
                    assert Utils.expect(importInfo == null || importInfo.getModel() == loadingModel.getModel (loadedUnit)
                                  // Known mismatch between unit and model
                                  || (String.valueOf(loadingModel).contains("test_runner.pl")
                                      && String.valueOf(loadedUnit).contains("prob_cli.pl"))
                                  );
                    // Prefers the model recorded in the import info and falls back to looking up
                    // the loaded unit through the loading model.
                    PrologLoadUnitModel loadedModel = (importInfo != null
                                                       ? importInfo.getModel() // can be null
                                                       : null);
                    if (loadedModel == null) {
                        loadedModel = (loadedUnit != null
                                       ? loadingModel.getModel(loadedUnit)
                                       : null);
                    }
                    // Set.add returns false for a model already seen, so each loaded model is
                    // enqueued at most once, which also ends cycles of loads.
                    if ((loadedModel != null) && seenModels.add(loadedModel)) {
                        Todo.enqueueModel (todo, loadedModel);
                    }
                }
            }
        }
        return history;
    }

    private LoadContext defaultLoadContextTemplate() {
        return DEFAULT_LOAD_CONTEXT_TEMPLATE;
    }
    /**
     * Wraps the text and priority in a TaskError and reports it as an early problem at offset and
     * length; tasks are never suppressed by reportErrorWithFiltering.
     */
    private void addTaskMarker(final int offset,
                                 final int length,
                                 String text,
                                 int priority) {
        reportEarlyError(createTask(text, priority), offset, length, earlyProblemRequestor);
    }
    private ErrorWithFormatArgs createTask(String text,int priority) {
        return new TaskError(text,priority);
    }

    /**
     * Top-level items of the file, guarded by getBigLock.
     */
    private final List<PrologTextItem> items = new ArrayList<>();
    private List<PrologTextItem> getItemsInternal() {
        // Returns the live list, so callers must hold the big lock for as long as they use it.
        assert Thread.holdsLock(getBigLock());
        return items;
    }
    private int getItemsCount() {
        synchronized (getBigLock()) {
            return getItemsInternal().size();
        }
    }

    /** @return a copy of the top-level items in the file.
    */
    public PrologTextItem [] getItems ()
    {
        // Copying under the lock gives callers an array they can use without holding the lock.
        synchronized (getBigLock()) {
            List<PrologTextItem> tmp = getItemsInternal();
            return tmp.toArray(new PrologTextItem[tmp.size()]);
        }
    }

    /**
     * The early and late variants of each overload forward unchanged to the matching reportError_.
     */
    private void reportEarlyError(IError errorType,int startPos,int length,IProblemRequestor problemRequestor){
        reportError_(errorType, startPos, length, problemRequestor);
    }

    private void reportLateError(IError errorType,int startPos,int length,IProblemRequestor problemRequestor){
        reportError_(errorType, startPos, length, problemRequestor);
    }
    /**
     * A null requestor drops the problem without creating it.
     */
    private void reportError_(IError errorType,int startPos,int length,IProblemRequestor problemRequestor){
        if (problemRequestor!=null)
            reportErrorWithFiltering(problemRequestor, errorType.createProblem(this, startPos, length));
    }
    private void reportEarlyError(IError errorType, CSTNodeTerm cstTerm, IProblemRequestor problemRequestor){
        reportError_(errorType, cstTerm, problemRequestor);
    }
    /**
     * Terms produced by parser error recovery are not reported. A null cstTerm is still reported.
     */
    private void reportError_(IError errorType, CSTNodeTerm cstTerm, IProblemRequestor problemRequestor){
        if (((cstTerm == null) || !cstTerm.isRecovered())
            && (problemRequestor!=null))
            reportErrorWithFiltering(problemRequestor, IError.createProblem(errorType, this, cstTerm));
    }
    /**
     * Filtering applies only while the P_IGNORE_EMBEDDED_OPTIONS preference is false. Tasks and
     * problems whose preference severity is IGNORE are always accepted. Any other problem is
     * dropped when suppressWarning finds a suppress(all) option, for example a warning on a clause
     * whose comment carries that option.
     */
    private void reportErrorWithFiltering(IProblemRequestor problemRequestor,Problem problem){
        boolean filterWarnings = !getPreferenceStore().getBoolean(PreferenceConstants.P_IGNORE_EMBEDDED_OPTIONS);
        boolean noWarn = false;
        if ( filterWarnings ) {
            boolean shouldFilter = true;
            PrologModelManager modelManager = PrologModelManager.getPrologModelManager();
            if (problem.isTask()) {
                // Tasks are not filtered in any way
                shouldFilter = false;
            } else {
                Severity severity = modelManager.getPreferenceSeverity(problem);
                if (severity == Severity.IGNORE) {
                    shouldFilter = false;
                }
            }
            if (shouldFilter) {
                noWarn = suppressWarning(problem);
            }
        }
        if (noWarn) {
            assert Utils.noop();
        } else {
            problemRequestor.acceptProblem(problem);
        }
    }
    /**
     * Finds the text elements overlapping the problem's region and parses the option-marked
     * comments attached to each element. Returns true as soon as a suppress option with argument
     * all is in effect for an element.
     */
    private boolean suppressWarning(Problem problem) {
        int offset = problem.getOffset();
        int length = problem.getLength();
        IRegion region = new Region(offset, length);
        List<PrologModelTextElement> textElements = regionTextElementsOverlappingRegion(region);
        if (! textElements.isEmpty()) {
            // A problem is expected to overlap at most two text elements
            assert Utils.expect(1 <= textElements.size() && textElements.size() <= 2);
            IRegion lastRegion = null;
            // Only the previous region is remembered, so a repeated region is skipped only when it
            // directly follows itself.
            for (PrologModelTextElement te : textElements) {
                IRegion teRegion = te.getRegion();
                assert Utils.expect(teRegion != null);
                if (teRegion == null) {
                    continue;
                } else if (teRegion.equals (lastRegion)) {
                    continue;
                } else {
                    lastRegion = teRegion;
                }
                List<PrologModelComment> elementComments = regionComments(teRegion);
                if (elementComments == null || elementComments.isEmpty()) {continue;}
                // The option map is fresh for each text element. Within an element, options
                // accumulate across its comments, and a later option with the same name replaces
                // an earlier one.
                Map<String,ITerm> optionMap = new LinkedHashMap<> ();
                for (PrologModelComment ec : elementComments) {
                    String commentText = ec.getText();
                    // Only comments containing this marker are parsed for options, and the
                    // suppress check runs after each one.
                    if (commentText.contains("SPIDER")) {
                        embeddedOptions (commentText, optionMap);
                        ITerm tmp;
                        // Matches only a suppress term with exactly one argument whose argument is
                        // the atom all; other arities or arguments do not suppress.
                        if (Term.isCompound(tmp=optionMap.get("suppress")
                                            , 1)
                            && "all".equals(Term.getAtomString(tmp.getArg(0)))) {
                            return true;
                        }
                    }
                }
            }
            return false;
        } else {
            return false;
        }
    }
    /**
     * Collects options from every line of commentText that has the marker followed by a colon and
     * horizontal whitespace. MULTILINE makes $ end each line. For example, a line "<marker>:
     * suppress(all), foo" adds suppress mapped to suppress(all) and foo mapped to foo. The same
     * map is filled and returned.
     */
    private Map<String,ITerm> embeddedOptions(String commentText,
                                              Map<String,ITerm> optionMap) {
        Pattern p = Pattern.compile("\\bSPIDER:\\h+(.*)$"
                                    , Pattern.MULTILINE
                                    );
        Matcher matcher = p.matcher (commentText);
        while(matcher.find()) {
            String options = matcher.group(1);
            // The newline and full stop turn the rest of the line into a complete clause; text
            // that fails to parse gives null and is ignored.
            Term optionTerm = PrologCore.readFromString (options + "\n.");
            if (optionTerm != null) {
                List<ITerm> q = new ArrayList<> ();
                ITerm t;
                // Flattens the right-nested comma chain into its elements; the final non-comma
                // tail is added after the loop.
                for (t=optionTerm; Term.isCompound(t, Name.COMMA); t=t.getArg(1)){
                    q.add (t.getArg (0));
                }
                q.add (t);
                for (ITerm opt : q) {
                    // Only atoms and compounds have a name to key on; numbers and variables are
                    // skipped.
                    if (Term.isCallable(opt)) {
                        String optName = opt.getName().getString();
                        if (optName!=null) {
                            optionMap.put(optName,opt);
                        }
                    }
                }
            }
        }
        return optionMap;
    }
    /**
     * With a region, the problem is placed at the region's offset and length unless the term is
     * recovered. Without one, it is reported against the term itself.
     */
    private void reportError_(IError errorType, ITerm term, IRegion region, IProblemRequestor problemRequestor) {
        if (region != null) {
            if (!Term.isRecovered(term)) {
                reportError_(errorType, region.getOffset(), region.getLength(), problemRequestor);
            }
        } else {
            reportError_(errorType, term, problemRequestor);
        }
    }

    private void reportLateError(IError errorType,Term term,IRegion region,IProblemRequestor problemRequestor){
        reportError_(errorType, term, region, problemRequestor);
    }
    /**
     * Reports a problem for innerTerm as located within outerTerm; this is the only public
     * reporting entry point.
     */
    public void reportEarlyError(IError errorType,ITerm innerTerm,ITerm outerTerm,IProblemRequestor problemRequestor){
        reportError_(errorType, innerTerm, outerTerm, problemRequestor);
    }

    private void reportLateError(IError errorType,ITerm innerTerm,ITerm outerTerm,IProblemRequestor problemRequestor){
        reportError_(errorType, innerTerm, outerTerm, problemRequestor);
    }
    private void reportError_(IError errorType,ITerm innerTerm,ITerm outerTerm,IProblemRequestor problemRequestor){
        // culpritCST turns the two terms into the node that is reported, and the recovered-term
        // check then applies to that node.
        reportError_(errorType,culpritCST(innerTerm, outerTerm),problemRequestor);
    }

}
