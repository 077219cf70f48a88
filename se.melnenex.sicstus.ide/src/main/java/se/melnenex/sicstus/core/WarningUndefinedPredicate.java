/*
 * Serves as the base for warnings about a predicate that has no definition. It records the missing
 * predicate reference, the calling predicate when the caller is a clause, and the caller's term.
 * Its quick fix searches the indexed load units of the current and reference projects for modules
 * that export a predicate with the same name and arity. It proposes an import directive for each
 * such module that is not already among the model's include models. ExportsCollectorVisitor
 * gathers the exports during the index walk, and subclasses add their own proposals before calling
 * collectProposals here.
 */
package se.melnenex.sicstus.core;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.jface.text.contentassist.ICompletionProposal;

import se.melnenex.sicstus.core.model.IModuleInfo;
import se.melnenex.sicstus.core.model.PrologLoadUnitModel;
import se.melnenex.sicstus.core.model.PrologModelClause;
import se.melnenex.sicstus.core.model.PrologModelDirective;
import se.melnenex.sicstus.core.model.PrologModelPredicate;
import se.melnenex.sicstus.core.model.PrologModelTextElement;
import se.melnenex.sicstus.editor.CommandOpenPredicate;
import se.melnenex.sicstus.editor.PrologRefactoring;
import se.melnenex.sicstus.editor.PrologSourceViewerConfiguration;
import se.melnenex.sicstus.scanner.CreatePredicateProposal;
import se.melnenex.sicstus.scanner.IName;
import se.melnenex.sicstus.scanner.IPrologLoadUnitModelVisitor;
import se.melnenex.sicstus.scanner.IQualifiedFunctorReference;
import se.melnenex.sicstus.scanner.IndexModelProcessor;
import se.melnenex.sicstus.scanner.Term;
import se.melnenex.sicstus.utils.Utils;

public abstract class WarningUndefinedPredicate extends ErrorWithFormatArgs {

    protected final IQualifiedFunctorReference iPredRef;
    /**
     * Null when the caller element is not a clause.
     */
    private final IQualifiedFunctorReference iCallerPredRef;
    /**
     * Set for every kind of caller element, unlike iCallerPredRef.
     */
    private final Term iCallerModelTerm;

    /**
     * Passed to CommandOpenPredicate.addProjectsToSearch when collecting the
     * full set of projects; its negation is used for the searched projects.
     */
    private static final boolean SEARCH_ALL_PROJECTS = true;

    /**
     * Index visitor that maps each exported predicate to the load unit model that defines it. A
     * model is considered only if it defines exactly one module. Entries keep the visiting order.
     * If a later model exports the same reference, it replaces the earlier value while the key
     * keeps its first position.
     */
    private static final class ExportsCollectorVisitor implements IPrologLoadUnitModelVisitor {
        private final Map<IQualifiedFunctorReference,PrologLoadUnitModel> iExports = new LinkedHashMap<>();

        @Override public int visitModel(PrologLoadUnitModel model, IProgressMonitor pm) {
            int visitFlags = 7;
            if (model.isIncluded()) { visitFlags &= ~ 1; }
            visitFlags &= ~ 2;
            visitFlags &= ~ 4;
            visitFlags &= ~ 1;
            IModuleInfo[] definedModules = model.getDefinedModules();
            // Units with no module, or with several modules, contribute nothing.
            if (definedModules == null || definedModules.length != 1) {
                return visitFlags;
            }
            IModuleInfo module = definedModules[0];
            for (IQualifiedFunctorReference export : module.getExports()) {
                getExports().put(export, model);
            }
            return visitFlags;
        }

        @Override public void leaveModel(PrologLoadUnitModel model, IProgressMonitor pm) {}

        /**
         * Nothing is collected from predicates or directives; only module exports are read.
         */
        @Override public boolean visitPredicate(PrologModelPredicate predicate, PrologLoadUnitModel model, IProgressMonitor pm) {
            return true;
        }

        @Override public boolean visitDirective(PrologModelDirective directive, PrologLoadUnitModel model, IProgressMonitor pm) {
            return true;
        }

        public Map<IQualifiedFunctorReference, PrologLoadUnitModel> getExports() {
            return iExports;
        }

    }

    public WarningUndefinedPredicate(IError parent,
                                     IQualifiedFunctorReference predRef,
                                     PrologModelTextElement callerModelElement,
                                     Object[] formatArgs) {
        super(parent, formatArgs);
        // Both arguments are required, and callerModelElement is dereferenced below regardless.
        assert Utils.invariant(predRef != null);
        assert Utils.invariant(callerModelElement != null);
        iPredRef = predRef;
        // Only a PrologModelClause caller yields a caller predicate reference; any other element
        // leaves it null.
        if (callerModelElement instanceof PrologModelClause) {
            iCallerPredRef = ((PrologModelClause)callerModelElement).getPredRef();
        } else {
            iCallerPredRef = null;
        }
        // For directives and queries, the body
        iCallerModelTerm = callerModelElement.getTerm().getTerm();
    }

    public IQualifiedFunctorReference getPredRef() {
        return iPredRef;
    }

    @Override
    public ICompletionProposal[] collectProposals(PrologSourceViewerConfiguration.PrologAssistContext prologAssistContext) {
        PrologLoadUnitModel model = prologAssistContext.getModel();
        List <ICompletionProposal> proposals = new ArrayList<ICompletionProposal>();
        if (model != null) {
            assert Utils.noop();
            IQualifiedFunctorReference predRef = getPredRef();
            IName name = predRef.getName();
            int arity = predRef.getArity();
            // A missing name or a negative arity skips the import search, leaving only the
            // superclass proposals.
            assert Utils.expect(name != null && arity >= 0);
            if (name != null && arity >= 0) {
                // check for imports/exports.
                Set<IProject> searchedProjects = new LinkedHashSet<>();
                Set<IProject> allProjects = new LinkedHashSet<>();
                // Two project sets are built: the projects normally searched, and the full set.
                // Reference projects from the full set are then added to the searched set, so a
                // reference project is searched even when the narrower set leaves it out.
                CommandOpenPredicate.addProjectsToSearch(model, SEARCH_ALL_PROJECTS,
                                                         allProjects );
                CommandOpenPredicate.addProjectsToSearch(model, !SEARCH_ALL_PROJECTS,
                                                         searchedProjects);
                for (IProject p : allProjects) {
                    if (PrologModelManager.getPrologModelManager().isReferenceProject(p)) {
                        searchedProjects.add(p);
                    }
                }
                Map<IQualifiedFunctorReference, PrologLoadUnitModel> candidatesForImport = new LinkedHashMap<>();
                Map<IQualifiedFunctorReference, PrologLoadUnitModel> exports = collectExports(searchedProjects);
                // Keeps exports whose name and arity both match; the export's module is not
                // compared. Example: a call to foo/2 matches lists:foo/2 and util:foo/2 but not
                // lists:foo/3.
                for (Entry<IQualifiedFunctorReference,PrologLoadUnitModel> e : exports.entrySet()) {
                    IQualifiedFunctorReference export = e.getKey();
                    if (name.equals(export.getName()) && arity == export.getArity()) {
                        IPrologLoadUnitHandle importFrom = e.getValue().getUnit();
                        assert Utils.invariant(importFrom != null);
                        boolean selfImport = false;
                        // An exporter that is one of the model's include models is skipped, so a
                        // unit is never offered an import of itself.
                        for (PrologLoadUnitModel m : model.getIncludeModels()) {
                            if (importFrom.equals(m.getUnit())) {
                                selfImport = true;
                                break;
                            }
                        }
                        if (! selfImport) {
                            candidatesForImport.put(e.getKey(), e.getValue());
                        }
                    }
                }
                for (Entry<IQualifiedFunctorReference,PrologLoadUnitModel> e : candidatesForImport.entrySet()) {
                    IQualifiedFunctorReference export = e.getKey();
                    PrologLoadUnitModel exporter = e.getValue();
                    // Each remaining exporter yields one import proposal at priority 200, with the
                    // exporter's description of the export as extra info.
                    PrologRefactoring refactoring = new CreateImportDirectiveRefactoring(model, prologAssistContext.getEditor(),
                                                                                         export, exporter.getUnit());
                    String additionalProposalInfo = null;
                    if (exporter != null) {
                        additionalProposalInfo = exporter.getDescription(export, new NullProgressMonitor());
                    }
                    proposals.add(new CreatePredicateProposal("Import " + export, refactoring, /* priority */ 200, additionalProposalInfo));
                }
                Utils.ignore(exports);
                Utils.ignore(candidatesForImport);
            }
        }
        {
            // Superclass proposals are expected to be empty and come after the import proposals.
            ICompletionProposal[] superProposals = super.collectProposals(prologAssistContext);
            assert Utils.expect(superProposals != null && superProposals.length == 0);
            Collections.addAll(proposals, superProposals);
        }
        return proposals.toArray(NO_PROPOSALS);
    }

    /**
     * Walks every indexed model of the given projects on each call and returns the collector's map
     * in visiting order. Nothing is cached between calls.
     */
    public Map<IQualifiedFunctorReference, PrologLoadUnitModel> collectExports(Collection<IProject> searchedProjects) {
        ExportsCollectorVisitor collector = new ExportsCollectorVisitor();
        new IndexModelProcessor(searchedProjects).visitModels(collector, new NullProgressMonitor());
        Map<IQualifiedFunctorReference, PrologLoadUnitModel> exports = collector.getExports();
        return exports;
    }

    public IQualifiedFunctorReference getCallerPredRef() {
        return iCallerPredRef;
    }

    public Term getCallerModelTerm() {
        return iCallerModelTerm;
    }

}
