/*
 * Builds a Prolog `:- module(Name, [N/A, ...])` directive for the edited load unit and passes it
 * to the inherited directive-insertion refactoring. checkFinalConditions computes the export list
 * once and caches it. For that list, indexed load trees outside the unit are scanned with
 * RecorderExtension, which collects predicates of the unit's own load tree that outside code calls
 * or references. The unit's defined predicates that no clause of its tree calls or references are
 * then added, minus hooks. The set is reduced to name/arity keys, sorted, and turned into a term
 * that getDirectiveTerm hands to the base class. The module name comes only from setNewName.
 */
package se.melnenex.sicstus.core;

import static se.melnenex.sicstus.utils.Utils.expect;
import static se.melnenex.sicstus.utils.Utils.happens;
import static se.melnenex.sicstus.utils.Utils.invariant;
import static se.melnenex.sicstus.utils.Utils.noop;
import static se.melnenex.sicstus.utils.Utils.tellme;
import static se.melnenex.sicstus.utils.Utils.unexpected;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.ltk.core.refactoring.Change;
import org.eclipse.ltk.core.refactoring.RefactoringStatus;

import se.melnenex.sicstus.core.model.LoadContext;
import se.melnenex.sicstus.core.model.PrologLoadUnitModel;
import se.melnenex.sicstus.core.model.PrologLoadUnitModelManager;
import se.melnenex.sicstus.core.model.PrologModelClause;
import se.melnenex.sicstus.core.model.PrologModelDirective;
import se.melnenex.sicstus.core.model.PrologModelForeignDirective;
import se.melnenex.sicstus.core.model.PrologModelGoalExpansionDirective;
import se.melnenex.sicstus.core.model.PrologModelPredicate;
import se.melnenex.sicstus.core.model.PrologModelTextElement;
import se.melnenex.sicstus.core.model.PrologModelTextElement.CalleesOption;
import se.melnenex.sicstus.core.model.Recorder;
import se.melnenex.sicstus.editor.INameRefactoring;
import se.melnenex.sicstus.editor.PrologEditor;
import se.melnenex.sicstus.editor.RefactoringCommandUtil;
import se.melnenex.sicstus.ide.plugin.PluginLog;
import se.melnenex.sicstus.indexer.PostIndexChangedEvent;
import se.melnenex.sicstus.indexer.PrologIndexerJob;
import se.melnenex.sicstus.scanner.AbstractCreateDirectiveRefactoring;
import se.melnenex.sicstus.scanner.AbstractPrologTextTermVisitor;
import se.melnenex.sicstus.scanner.IName;
import se.melnenex.sicstus.scanner.IQualifiedFunctorReference;
import se.melnenex.sicstus.scanner.Name;
import se.melnenex.sicstus.scanner.PrePostOrderPrologTextTermVisitor.Parent;

public class CreateModuleDirectiveRefactoring extends AbstractCreateDirectiveRefactoring implements INameRefactoring {

    /**
     * Constant -1, handed to the base class through getInsertOffsetHint.
     */
    private final int iOffsetHint = -1 ;
    /**
     * Name given to the constructor; it is only returned by getDefaultModuleName and is never
     * copied into iModule.
     */
    private final String iDefaultModule;
    /**
     * Set only when checkFinalConditions succeeds and cleared at the start of each run, so
     * getDirectiveTerm never sees a term left over from an earlier failed check.
     */
    private ITerm iDirectiveTerm = null;
    /**
     * Cache of the computed exports. Later checkFinalConditions runs reuse it, so a rename does
     * not trigger the costly scan again; the export list does not depend on the module name.
     */
    private IQualifiedFunctorReference[] iExports = null;
    /**
     * Stays null until setNewName accepts a non-empty name; getName and getNameText return it as
     * is.
     */
    private String iModule;


    /**
     * The module argument only becomes the default name; setNewName must still be called before
     * the final check.
     */
    public CreateModuleDirectiveRefactoring(String module,
                                            PrologLoadUnitModel model,
                                            PrologEditor editor) {
        super(model, editor);
        iDefaultModule = module;
    }

    @Override
    public String getName() {
        return "Create module " + getModuleName();
    }

    @Override
    public RefactoringStatus checkInitialConditions(IProgressMonitor pm ) throws CoreException, OperationCanceledException {
        return super.checkInitialConditions(pm);
    }

    @Override
    public Change createChange(IProgressMonitor pm) throws CoreException,
                                                    OperationCanceledException {
        return super.createChange(pm);
    }

    @Override
    public RefactoringStatus checkFinalConditions(IProgressMonitor monitor) throws CoreException, OperationCanceledException {
        // 1001 ticks: 1 for the base class checks and 1000 for computing exports.
        SubMonitor sm = SubMonitor.convert(monitor, 1001);
        iDirectiveTerm = null;
        RefactoringStatus status = super.checkFinalConditions(sm.split(1));

        IQualifiedFunctorReference[] exports = null;
        if (! status.hasFatalError()) {
            exports = iExports;
            if (exports == null) {
                // Runs only when no cached exports exist. A null result that has not already
                // recorded a fatal error gets the generic error below.
                List<IQualifiedFunctorReference> exportsList = computeEffectiveExports(getModel(), status, sm.split(1000));
                if (exportsList != null) {
                    exports = exportsList.toArray(new IQualifiedFunctorReference[0]);
                    iExports = exports;
                } else if (! status.hasFatalError()) {
                    status.addFatalError("Could not compute module exports");
                }
            }
        }

        String module = getModuleName();
        if (! status.hasFatalError()) {
            // exports is non-null here because it was either cached or just computed without a
            // fatal error; module relies on setNewName having been called.
            assert invariant(module != null && exports != null);
            ITerm directiveTerm = createModuleDirectiveTerm(Name.makeName(module), exports);
            if (directiveTerm == null) {
                assert unexpected();
                // TODO: Add better failure information
                status.addFatalError("Could not create module directive");
            } else {
                iDirectiveTerm = directiveTerm;
            }
        }

        return status;
    }

    /**
     * Starts from every defined local predicate of the load tree. Each callee or reference seen
     * while visiting clauses is removed, so what remains afterwards is the set of predicates that
     * no clause of the tree calls or references.
     */
    private static class RemoveReachableRecorder extends Recorder {

        private final Set<IQualifiedFunctorReference> iUnreachable;

        private RemoveReachableRecorder(Set<IQualifiedFunctorReference> unreachable) {
            super(null, null, null, null);
            iUnreachable = unreachable;
        }

        @Override
        public boolean isRecordingCallees() {
            return true;
        }

        @Override
        public void recordCallee(IQualifiedFunctorReference predRef, ITerm goal, final Parent p, IPrologLoadUnitHandle unit) {
            // A call that appears in an ephemeral head context is not counted as a use, so the
            // predicate stays in the unreachable set.
            if (p.hasContext(AbstractPrologTextTermVisitor.Context.CONTEXT_HEAD_EPHEMERAL)) {
                // do nothing - analysis can not assume this is reachable
                assert noop();
            } else {
                iUnreachable.remove(predRef);
            }
        }

        @Override
        public void recordReference(IQualifiedFunctorReference predRef, ITerm term, final Parent p, IPrologLoadUnitHandle unit) {
            // Any non-call reference, for example a predicate passed as data, counts as a use.
            iUnreachable.remove(predRef);
        }

        public Set<IQualifiedFunctorReference> getUnreachable() {
            return iUnreachable;
        }

    }

    /**
     * Collects predicates defined in the refactored load tree that code outside that tree calls or
     * references. Elements inside the tree are not recorded, but their models are remembered for
     * the later scan for uncalled predicates. Elements outside become iCurrentElement, so the
     * callee callbacks know which caller they belong to.
     */
    private static final class RecorderExtension extends Recorder {

        private final Set<IPrologLoadUnitHandle> iUnits;
        private final Set<IQualifiedFunctorReference> iCalleesSet = new HashSet<IQualifiedFunctorReference>();
        private final Set<PrologLoadUnitModel> iUnitModels = new HashSet<PrologLoadUnitModel>();
        private PrologModelTextElement iCurrentElement;

        private RecorderExtension(Set<IPrologLoadUnitHandle> units) {
            super(null, null, null, null);
            iUnits = units;
        }

        @Override
        public boolean isRecordingElement(PrologModelTextElement element) {
            // Elements of the refactored units return false and are not recorded; adding their
            // model here is how computeEffectiveExports learns which models make up the load tree.
            if (getUnits().contains(element.getModel().getUnit())) {
                iUnitModels.add(element.getModel());
                return false;
            }
            // Must be set before any callee callback for this element, because recordCallee reads
            // the caller's model from it.
            iCurrentElement = element;
            return true;
        }

        @Override
        public boolean isRecordingCallees() {
            return true;
        }

        @Override
        public void recordCallee(IQualifiedFunctorReference predRef, ITerm goal, final Parent p, IPrologLoadUnitHandle unit) {
            recordCallee(predRef);
        }

        @Override
        public void recordReference(IQualifiedFunctorReference predRef, ITerm term, final Parent p, IPrologLoadUnitHandle unit) {
            recordCallee(predRef);
        }

        /**
         * The reference is resolved in the caller's model. It becomes an export only when it
         * resolves to a predicate whose defining unit belongs to the refactored tree, and the
         * predicate's own predRef is stored, not the caller's spelling of it.
         */
        protected void recordCallee(IQualifiedFunctorReference predRef) {
            PrologModelTextElement caller = iCurrentElement;
            PrologLoadUnitModel callerModel = caller.getModel();
            // isRecordingElement never makes an element of the refactored units current, so this
            // is expected to hold; the check below still returns early if it does not.
            assert expect(! getUnits().contains(callerModel.getUnit()));
            // if caller in refactored module, ignore for now
            // this will catch both local refs and intra-module references
            if (getUnits().contains(callerModel.getUnit())) {
                return;
            }
            // any callees within the refactored module become exports
            PrologModelPredicate callee = callerModel.getPredicate(predRef, null);
            if (callee != null && getUnits().contains(callee.getModel().getUnit())) {
                iCalleesSet.add(callee.getPredRef());
            } else {
                assert noop();
            }
        }

        public Set<IQualifiedFunctorReference> getCalleesSet() {
            return iCalleesSet;
        }

        public Set<IPrologLoadUnitHandle> getUnits() {
            return iUnits;
        }

        public Set<PrologLoadUnitModel> getUnitModels() {
            return iUnitModels;
        }

    }

    /**
     * Drives the inherited collect over the indexed roots of a PostIndexChangedEvent. Each
     * accessible, non-ignored unit not yet processed has its model loaded, and each sub model's
     * clauses and directives are fed to the given recorder.
     */
    private static final class ModelProcessorExtension extends ModelProcessor {

        private final PostIndexChangedEvent iPostIndexingEvent;
        private final Map<IPrologLoadUnitHandle, IPrologModelParent[]> iSeenParents;
        private final IPrologLoadUnitHandle iUnit;
        private final boolean iSearchReferenceProjects;
        private final boolean iSearchUnrelatedProjects;
        private final Set<IProject> iSearchedProjects;
        private final PrologModelManager iPrologModelManager;

        private final Recorder iRecorder;


        public ModelProcessorExtension(PostIndexChangedEvent postIndexChangedEvent,
                                       IPrologLoadUnitHandle unit,
                                       Recorder recorder) {
            assert invariant(postIndexChangedEvent != null);
            iPostIndexingEvent = postIndexChangedEvent;
            // Map of parents seen during indexing, looked up per unit by getSeenParents; a unit
            // absent from the map yields null.
            iSeenParents = postIndexChangedEvent.getSeenParents();
            assert invariant(unit != null);
            iUnit = unit;
            iSearchReferenceProjects = true;
            iSearchUnrelatedProjects = true;
            iSearchedProjects = null;
            iPrologModelManager = PrologModelManager.getPrologModelManager();

            iRecorder = recorder;
        }

        @Override
        protected void process(IPrologLoadUnitHandle unit, final LoadContext loadContext, final Set<IPrologLoadUnitHandle> processed, final SubMonitor progressMonitor) {
            assert invariant(processed != null);

            // Kept true, so units with no file are loaded and scanned like the others.
            final boolean collectCallsForExternals = true;

            checkCancelled(progressMonitor);

            // The project is taken from the unit's Prolog project first and from its file only
            // when that yields nothing. A unit with neither keeps a null project, and the
            // accessibility test below passes it through.
            IProject unitProject = null;
            if (unitProject == null) {
                final IPrologProject unitPrologProject = unit.getProject();
                if (unitPrologProject != null) {
                    unitProject = unitPrologProject.getProject();
                }
            }

            if (unitProject == null) {
                final IFile unitFile = unit.getFile();
                if (unitFile != null) {
                    unitProject = unitFile.getProject();
                }
            }

            if (unitProject != null && ! unitProject.isAccessible()) {
                assert noop();
            } else if (! iSearchReferenceProjects &&
                       iPrologModelManager.isInReferenceProject(unit)) {
                assert noop();
            } else if (iSearchedProjects != null &&
                       ! iSearchUnrelatedProjects &&
                       unitProject != null &&
                       ! iSearchedProjects.contains(unitProject) &&
                       ! iPrologModelManager.isInReferenceProject(unit))
            {
                assert happens();
            } else if (iPrologModelManager.isIgnored(unit)) {
                assert tellme();
            } else {

                // TODO: the Prolog model already checks for "processed"
                //       maybe ModelProcessor can rely on this?
                if (processed.contains(unit)) {

                    // nothing to do

                } else if (unit.getFile() == null && ! collectCallsForExternals) {

                    // do nothing
                    processed.add(unit);

                } else {
                    // 100 ticks: 90 for loading the model and 10 for walking its sub models.
                    SubMonitor sm = SubMonitor.convert(progressMonitor, 100);
                    sm.subTask("Collecting calls from " + unit);
                    checkCancelled(sm);
                    try {
                        long t1 = System.nanoTime();
                        final PrologLoadUnitModel model = unit.getModel(loadContext, sm.split(90));
                        long t2 = System.nanoTime();
                        processModelTree(model, processed, sm.split(10));
                        long t3 = System.nanoTime();
                        long modelTime = t2-t1;
                        long processTime = t3-t2;
                        long totalTime = t3-t1;
                        // Nanoseconds are divided by 1,000,000 for output, so 2,500,000 ns prints
                        // as 2ms.
                        if (PrologIndexerJob.TIME_PROFILING) {
                            System.err.println("Processing time " + (totalTime/1000000) + "ms (" + (modelTime/1000000) + " + " + (processTime/1000000) + ") for" + model.getUnit());
                        }
                    } catch (PrologModelException e) {
                        PluginLog.logError(e);
                    }
                    sm.subTask("Done Searching for callers in " + unit);
                }
            }
        }

        /**
         * Only root models are walked. A model with a super model is marked processed without
         * scanning, so that its sub models are reached later through their root.
         */
        private void processModelTree(final PrologLoadUnitModel model, final Set<IPrologLoadUnitHandle> processed,
                                      final SubMonitor progressMonitor) {
            assert invariant(processed != null);
            if (model.getSuperModel() != null) {
                // eg. module model, do not process if have not got the root
                // AND all the (sub)models
                assert unexpected();
                processed.add(model.getUnit());
            } else {
                PrologLoadUnitModel[] subModels = model.getModels();
                SubMonitor sm = SubMonitor.convert(progressMonitor, subModels.length);
                IPrologLoadUnitHandle preferredUnit = getPreferredUnit();
                // Pass 0 handles only the preferred unit and pass 1 handles all units. Because
                // getPreferredUnit returns null here, i starts at 1 and there is a single pass.
                for (int i = preferredUnit != null ? 0 : 1; i<2; i++) {
                    for (final PrologLoadUnitModel subModel : subModels) {
                        IPrologLoadUnitHandle unit = subModel.getUnit();
                        if (i == 0) {
                            assert preferredUnit != null;
                            if (! preferredUnit.equals(subModel.getUnit())) {
                                assert noop();
                                continue;
                            }
                        }
                        // Set.add returns false for a unit already seen, so a sub model reached
                        // from several roots is scanned only once.
                        if (processed.add(unit)) {
                            processModel(subModel, sm.split(1));
                        } else {
                            assert noop();
                        }
                    }
                }
            }
        }

        private void processModel(PrologLoadUnitModel model, final SubMonitor monitor) {
            final PrologModelPredicate[] predicates = model.getLocalPredicates();
            final PrologModelDirective[] directives = model.getDirectives();
            // Two ticks per predicate and per directive, plus one; for example 3 predicates and 2
            // directives give 11.
            int workRemaining = predicates.length * 2 + directives.length * 2 + 1;

            final SubMonitor sm = SubMonitor.convert(monitor);
            sm.setWorkRemaining(workRemaining);
            boolean foo = true;
            EnumSet<PrologModelTextElement.CalleesOption> calleesOptions;
            // foo is true, so the options are empty and RESOLVE_REFERENCES is not requested.
            if (foo) {
                // how about goals in directives?
                // currently we get all these, but there is a special analysis phase for
                // each category of directive (says private or public, local or not)
                // in addition to goals called in e.g. initialization
                calleesOptions = EnumSet.noneOf(CalleesOption.class);
            } else {
                calleesOptions = EnumSet.of(CalleesOption.RESOLVE_REFERENCES);
            }

            for (final PrologModelPredicate pred: predicates) {
                final SubMonitor predMonitor = sm.split(1);
                workRemaining--;
                final PrologModelClause[] clauses = pred.getClauses();
                // One tick per clause plus one spare, so a predicate with no clauses still has a
                // consistent monitor.
                predMonitor.setWorkRemaining(clauses.length + 1);
                for (final PrologModelClause clause : clauses) {
                    clause.getCallees(predMonitor.split(1), iRecorder, calleesOptions);
                }
            }
            // After the predicate loop, workRemaining is p + 2d + 1 for p predicates and d
            // directives, which is always greater than d.
            assert invariant(workRemaining > directives.length);
            workRemaining -= directives.length;
            for (final PrologModelDirective directive : directives) {
                // Foreign and goal-expansion directives are skipped, so their goals add no callees
                // and do not shrink the unreachable set.
                if (directive instanceof PrologModelForeignDirective) {
                    // we should really do something more here
                    assert happens();

                } else if (directive instanceof PrologModelGoalExpansionDirective) {
                    // TODO: support goal_expansions and term_expansions
                    assert happens();
                } else {
                    workRemaining--;
                    directive.getCallees(sm.split(1), iRecorder, calleesOptions);
                }

            }
        }

        /**
         * Returning null makes processModelTree run its single all-units pass.
         */
        @Override
        protected IPrologLoadUnitHandle getPreferredUnit() {
            return null;
        }

        /**
         * True only for a non-null preferred unit equal to unit; with getPreferredUnit returning
         * null it is always false here.
         */
        @Override
        protected boolean isPreferredUnit(IPrologLoadUnitHandle unit) {
            IPrologLoadUnitHandle preferredUnit = getPreferredUnit();
            if (preferredUnit != null && preferredUnit.equals(unit)) {
                return true;
            } else {
                return false;
            }
        }

        @Override
        protected String getDescription() {
            IPrologLoadUnitHandle unit = getUnit();
            if (unit != null) {
                // The message names the unit given to the constructor, in a readable location
                // form.
                return "Looking for callers of " + PrologLoadUnitModelManager.getPrettyLocationString(unit);
            } else {
                return "Looking for callers";
            }
        }


        @Override
        protected IPrologLoadUnitHandle[] getSelfContainedRootedUnits() {
            // The roots come from the event that produced the index, so collect scans the load
            // trees known at that indexing.
            return iPostIndexingEvent.getSelfContainedRootedUnits().toArray(new IPrologLoadUnitHandle[0]);
        }

        @Override
        protected IPrologLoadUnitHandle[] getNonSelfContainedRootedUnits() {
            return iPostIndexingEvent.getNonSelfContainedRootedUnits().toArray(new IPrologLoadUnitHandle[0]);
        }

        @Override
        protected IPrologModelParent[] getSeenParents(IPrologLoadUnitHandle unit) {
            return iSeenParents.get(unit);
        }

        /**
         * @return the unit
         */
        public IPrologLoadUnitHandle getUnit() {
            return iUnit;
        }

    }

    /**
     * Uses the last post-indexing event if there is one. Otherwise it starts the indexer with a
     * temporary listener and takes whatever event the listener caught. With no event at all, it
     * records a fatal error and returns null.
     */
    private List<IQualifiedFunctorReference> computeEffectiveExports(final PrologLoadUnitModel model, final RefactoringStatus status,
                                                                     IProgressMonitor monitor) {
        SubMonitor sm = SubMonitor.convert(monitor, 90);

        IndexChangedEvent lastEvent = PrologModelManager.getPrologModelManager().getLastPostIndexedEvent();

        if (lastEvent == null) {

            final IndexChangedEvent[] holder = new IndexChangedEvent[1];
            PrologIndexerJob indexer = PrologIndexerJob.getDefault(true);
            // The listener may be called from the indexer's thread, so it writes the holder under
            // its lock and notifies any waiting thread.
            IIndexChangedListener listener = new IIndexChangedListener() {
                @Override
                public void indexChanged(IndexChangedEvent event) {
                    synchronized (holder) {
                        holder[0] = event;
                        holder.notifyAll();
                    }
                }
            };
            try {
                indexer.addIndexChangedListener(listener);
                indexer.startIndexing();
                boolean foo = false;
                // The timed wait below runs only when foo is true; otherwise control goes straight
                // to removing the listener, and holder has an event only if one arrived during
                // startIndexing.
                if (foo) {
                    sm.setWorkRemaining(190);
                    int minutes = 2;
                    int ticksPerSecond = 2;
                    // Two minutes at two ticks per second gives 240 iterations, each waiting up to
                    // 500 ms on holder and ending early once an event is stored.
                    int iterations = 60*minutes*ticksPerSecond;
                    SubMonitor waitMonitor = sm.split(100, 0).setWorkRemaining(iterations);
                    for (int i=0; i<iterations; i++) {
                        synchronized (holder) {
                            if (holder[0] != null) {
                                break;
                            }
                            holder.wait(1000/ticksPerSecond);
                        }
                        waitMonitor.split(1).subTask("Waiting for indexing to complete");
                    }
                }
            } catch (InterruptedException e) {
                PluginLog.logError(e);
                // After an interrupt, the manager's last event is checked again in case indexing
                // finished meanwhile.
                lastEvent = PrologModelManager.getPrologModelManager().getLastPostIndexedEvent();
                assert lastEvent == null || tellme();
            } finally {
                // The listener is removed on every path, so repeated refactorings do not pile up
                // listeners on the shared indexer.
                indexer.removeIndexChangedListener(listener);
            }
            if (lastEvent == null) {
                synchronized (holder) {
                    lastEvent = holder[0];
                }
                assert noop();
            }
        }

        if (lastEvent != null) {
            return computeEffectiveExports(lastEvent, model, sm.split(90));
        } else {
            status.addFatalError("No indexing information available (yet)");
            return null;
        }
    }

    /**
     * Only a PostIndexChangedEvent carries the roots and seen parents the model processor needs;
     * any other event gives null, which checkFinalConditions reports as "Could not compute module
     * exports".
     */
    protected List<IQualifiedFunctorReference> computeEffectiveExports(IndexChangedEvent lastEvent, final PrologLoadUnitModel model,
            SubMonitor sm) {
        if (lastEvent instanceof PostIndexChangedEvent) {
            PostIndexChangedEvent postIndexChangedEvent = (PostIndexChangedEvent) lastEvent;

            boolean useLoadTree = true;
            IPrologLoadUnitHandle unit = model.getUnit();
            // The refactored module is the unit plus every non-self-contained unit it loads; the
            // recorder treats calls into any of them as calls into the module.
            Set<IPrologLoadUnitHandle> units = loadTreeUnits(model);

            RecorderExtension recorder = new RecorderExtension(units);
            ModelProcessorExtension modelProcessor = new ModelProcessorExtension(postIndexChangedEvent, unit, recorder);
            modelProcessor.collect(sm.split(90));

            Set<IQualifiedFunctorReference> calleesSet = recorder.getCalleesSet();
            // Only the tree models met during collection are included, because RecorderExtension
            // adds a model only when one of its elements is offered for recording.
            Set<PrologLoadUnitModel> loadTreeModels = recorder.getUnitModels();

            Set<IQualifiedFunctorReference> exportSet = new HashSet<IQualifiedFunctorReference>();
            if (! calleesSet.isEmpty()) {
                exportSet.addAll(calleesSet);
            }

            // Always true, so uncalled predicates are exported even when outside callers were
            // found.
            boolean alwaysExportUncalled = true;
            if (alwaysExportUncalled || calleesSet.isEmpty()) {
                // then also export stuff without call edges
                EnumSet<CalleesOption> clauseOptions = EnumSet.noneOf(CalleesOption.class);
                Set<IQualifiedFunctorReference> localPredicateReferences = localPredicateReferences(loadTreeModels);
                // A copy is passed because the recorder removes entries from the set it holds.
                RemoveReachableRecorder reachableRecorder = new RemoveReachableRecorder(new HashSet<IQualifiedFunctorReference>(localPredicateReferences));
                // The 10 remaining ticks are spread one per model; every clause of a model then
                // reports to that model's single-tick monitor.
                SubMonitor modelsMonitor = sm.split(10).setWorkRemaining(loadTreeModels.size());
                for (PrologLoadUnitModel unitModel : loadTreeModels) {
                    SubMonitor modelMonitor = modelsMonitor.split(1);
                    for (PrologModelPredicate unitPred : unitModel.getLocalPredicates()) {
                        for (PrologModelClause clause : unitPred.getClauses()) {
                            clause.getCallees(modelMonitor, reachableRecorder, clauseOptions);
                        }
                    }
                }
                Set<IQualifiedFunctorReference> unreachable = reachableRecorder.getUnreachable();

                // do not export hooks
                for (PrologLoadUnitModel unitModel : loadTreeModels) {
                    // Hooks are invoked by the system rather than by visible calls, so they stay
                    // unreachable in the analysis but must not be exported.
                    unreachable.removeAll(unitModel.getAllHooks());
                }

                exportSet.addAll(unreachable);
                // TODO: do not export file-search-paths unless used somewhere?
                // but where? module?
            }
            return effectiveImports(exportSet);
       } else {
           assert unexpected();
           return null;
       }
    }

    /**
     * Collects the predRef of each local predicate that isDefined(true) reports as defined, across
     * all given models; a predicate defined in several models is merged by the set.
     */
    protected Set<IQualifiedFunctorReference> localPredicateReferences(Set<PrologLoadUnitModel> models) {
        Set<IQualifiedFunctorReference> localReferences = new HashSet<IQualifiedFunctorReference>();

        for (PrologLoadUnitModel unitModel : models) {
            for (PrologModelPredicate pred : unitModel.getLocalPredicates()) {
                if (pred.isDefined(true)) {
                    // TODO: compress module:regular
                    localReferences.add(pred.getPredRef());
                }
            }
        }
        return localReferences;
    }

    /**
     * Breadth-first walk over referenced models starting at model. Self-contained models are
     * neither added nor expanded, and units.add stops revisits. Example: A references B and
     * self-contained R, and B references A; the result is {A, B}.
     */
    private Set<IPrologLoadUnitHandle> loadTreeUnits(PrologLoadUnitModel model) {
        Set<IPrologLoadUnitHandle> units = new HashSet<IPrologLoadUnitHandle>();
        ArrayDeque<PrologLoadUnitModel> todo = new ArrayDeque<PrologLoadUnitModel>();
        PrologLoadUnitModel next = model;
        do {
            if (! next.isSelfContained()) {
                if (units.add(next.getUnit())) {
                    // then have not added that before
                    todo.addAll(Arrays.asList(next.getReferencedModelsArray()));
                }
            } else {
                assert noop();
                // also runtime, library etc (identified by being self contained)
                // should not be exported but we still need to track
                // the callers which call predicates from these
            }
        } while ((next = todo.poll()) != null);
        assert noop();
        return units;
    }

    /**
     * Rebuilds each reference as a key with a null module, so module-qualified and plain
     * references with equal name and arity merge in the set. The result is sorted by name, then
     * arity; for example bar/2, foo/1, foo/3.
     */
    private List<IQualifiedFunctorReference> effectiveImports(Set<IQualifiedFunctorReference> callees) {
        Set<IQualifiedFunctorReference> functors = new HashSet<IQualifiedFunctorReference>();
        for (IQualifiedFunctorReference qref : callees) {
            functors.add(PrologLoadUnitModelManager.makePredicateKey(qref.getName(), qref.getArity(), null));
        }
        ArrayList<IQualifiedFunctorReference> ordered = new ArrayList<IQualifiedFunctorReference>(functors);
        Collections.sort(ordered, (IQualifiedFunctorReference a, IQualifiedFunctorReference b)
            -> {
                int cmp;
                cmp = 0;
                if (cmp == 0) {
                    cmp = Name.compareNames(a.getName(), b.getName());
                }
                if (cmp == 0) {
                    cmp = Integer.compare(a.getArity(), b.getArity());
                }
                return cmp;
            });
        return ordered;
    }


    /**
     * The list is built from the last export to the first so that it keeps the input order. For
     * [a/1, b/2], i=1 gives '.'(b/2, []) and i=0 gives '.'(a/1, '.'(b/2, [])), which is [a/1,
     * b/2]. No exports give module(M, []), wrapped in a one-argument :- directive.
     */
    protected ITerm createModuleDirectiveTerm(IName module, IQualifiedFunctorReference[] exports) {

        ITerm moduleTerm = null;
        ITerm exportList = CreateTermUtils.t(Name.EMPTY_LIST);
        for (int i = exports.length; i > 0;) {
            i--;
            IQualifiedFunctorReference export = exports[i];
            ITerm exportTerm = CreateTermUtils.t(Name.SLASH,
                                                 CreateTermUtils.t(export.getName()),
                                                 CreateTermUtils.t(export.getArity()));
            exportList = CreateTermUtils.t(Name.FULL_STOP, exportTerm, exportList);
        }
        moduleTerm = CreateTermUtils.t(Name.COLON_MINUS,
                                       CreateTermUtils.t(Name.MODULE,
                                                         CreateTermUtils.t(module),
                                                         exportList));
        return moduleTerm;
    }

    @Override
    protected int getInsertOffsetHint() {
        return iOffsetHint;
    }

    /**
     * Throws OperationCanceledException unless checkFinalConditions has stored a term since it
     * last cleared it, so a change is never built without a directive.
     */
    @Override
    protected ITerm getDirectiveTerm() {
        ITerm directiveTerm = iDirectiveTerm;
        if (directiveTerm == null) {
            assert unexpected();
            throw new OperationCanceledException();
        }
        return directiveTerm;
    }

    @Override
    protected RefactoringCommandUtil.DirectiveGroup getDirectiveGroup() {
        // Tells the base class to place the new directive among module directives.
        return RefactoringCommandUtil.DirectiveGroup.MODULE;
    }

    public String getDefaultModuleName() {
        return iDefaultModule;
    }

    public String getModuleName() {
        return iModule;
    }

    /**
     * An empty name returns a fatal status and leaves the previous name in place. A null text
     * throws NullPointerException at isEmpty; any other text is accepted without further checks.
     */
    @Override
    public RefactoringStatus setNewName(String text) {
        RefactoringStatus status = new RefactoringStatus();
        if (text.isEmpty()) {
            return RefactoringStatus.createFatalErrorStatus("The name is empty");
        }
        iModule = text;
        return status;
    }

    @Override
    public String getNameText() {
        return iModule;
    }



}
