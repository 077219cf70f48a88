/*
 * Opens a predicate definition chosen by name. `execute` asks for the text in a dialog whose
 * validator is `Query.parse`. It then runs `projectsToSearch` and `findPredicates` under a busy
 * cursor, which walk the indexed models and collect the matching predicates that have clauses. No
 * match gives an error on the status line, one match is opened directly, and several are offered
 * in a selection list. A failed open is also reported on the status line when action bars are
 * given.
 */
package se.melnenex.sicstus.editor;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.dialogs.IInputValidator;
import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IActionBars;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.dialogs.ElementListSelectionDialog;

import se.melnenex.sicstus.core.PrologCore;
import se.melnenex.sicstus.core.PrologModelManager;
import se.melnenex.sicstus.core.model.PrologLoadUnitModel;
import se.melnenex.sicstus.core.model.PrologModelDirective;
import se.melnenex.sicstus.core.model.PrologModelPredicate;
import se.melnenex.sicstus.ide.plugin.PluginLog;
import se.melnenex.sicstus.scanner.IPrologLoadUnitModelVisitor;
import se.melnenex.sicstus.scanner.IndexModelProcessor;

/**
 * Opens the definition of a predicate given by name: asks for Name or Name/Arity, looks for the
 * predicates of that name in the indexed models of the projects that the current model sees,
 * lets the user pick one if there are several, and opens it.
 */
public class CommandOpenPredicate {

    /**
     * No instances are made; every entry point is static.
     */
    private CommandOpenPredicate() {
    }

    /**
     * A query Name or Name/Arity; arity -1 matches any arity.
     */
    static final class Query {
        final String name;
        final int arity;

        Query(String name, int arity) {
            this.name = name;
            this.arity = arity;
        }

        /**
         * Parses "Name" or "Name/Arity"; null if the text is not of that form.
         */
        static Query parse(String text) {
            // Trimming first lets " foo / 2 " parse; text that is empty after the trim gives null,
            // which the dialog's validator turns into an error message.
            final String s = text.trim();
            if (s.isEmpty()) {
                return null;
            }
            // The last slash splits, so "a/b/2" gives name "a/b" and arity 2; a slash at index 0,
            // as in "/2", is not taken as an arity separator and the whole text becomes a name
            // with any arity.
            final int slash = s.lastIndexOf('/');
            if (slash > 0) {
                final String arityText = s.substring(slash + 1).trim();
                // Only an all-digit suffix counts as an arity, so "foo/x" or "foo/" fall through
                // to a name matching any arity; a suffix too large for an int, such as
                // "foo/99999999999", makes parseInt throw and gives null, so the dialog rejects
                // it.
                if (!arityText.isEmpty() && arityText.chars().allMatch(Character::isDigit)) {
                    try {
                        return new Query(s.substring(0, slash).trim(), Integer.parseInt(arityText));
                    } catch (NumberFormatException e) {
                        return null;
                    }
                }
            }
            return new Query(s, -1);
        }

        boolean matches(PrologModelPredicate predicate) {
            // A predicate without a name never matches; a negative query arity skips the arity
            // test.
            return predicate.getName() != null && name.equals(predicate.getName().getString())
                    && (arity < 0 || arity == predicate.getArity());
        }
    }

    /**
     * Adds the projects to search from the model: with allProjects every accessible Prolog
     * project of the workspace, otherwise the model's project and the Prolog projects it
     * references, directly or not.
     */
    public static void addProjectsToSearch(PrologLoadUnitModel model, boolean allProjects,
                                           Collection<IProject> projects) {
        // With allProjects the model is not consulted at all.
        if (allProjects) {
            for (IProject p : ResourcesPlugin.getWorkspace().getRoot().getProjects()) {
                if (p.isAccessible() && PrologCore.isPrologProject(p)) {
                    projects.add(p);
                }
            }
            return;
        }
        // Without a model and without allProjects nothing is added.
        if (model == null) {
            return;
        }
        final IProject project = PrologCore.getUnitWorkspaceProject(model.getUnit());
        if (project != null) {
            addReferencedProjects(project, projects);
        }
    }

    private static void addReferencedProjects(IProject project, Collection<IProject> projects) {
        // The contains check ends reference cycles and repeats; a project that is inaccessible or
        // not a Prolog project is neither added nor followed, so its own references are reached
        // only through some other path.
        if (!project.isAccessible() || !PrologCore.isPrologProject(project) || projects.contains(project)) {
            return;
        }
        projects.add(project);
        try {
            for (IProject referenced : project.getReferencedProjects()) {
                addReferencedProjects(referenced, projects);
            }
        } catch (CoreException e) {
            // A project whose references cannot be read is logged; the projects gathered so far
            // stay in the collection.
            PluginLog.logError(e);
        }
    }

    /**
     * The projects searched from the model: its own and referenced projects, and all reference
     * projects. Without a model, all Prolog projects.
     */
    private static Set<IProject> projectsToSearch(PrologLoadUnitModel model) {
        final Set<IProject> searched = new LinkedHashSet<IProject>();
        final Set<IProject> all = new LinkedHashSet<IProject>();
        // All Prolog projects are gathered first, both as the answer for a null model and as the
        // pool from which reference projects are picked.
        addProjectsToSearch(model, true, all);
        if (model == null) {
            return all;
        }
        addProjectsToSearch(model, false, searched);
        // Because the sets keep insertion order, the model's project and its references come
        // first, followed by reference projects not already present.
        for (IProject p : all) {
            if (PrologModelManager.getPrologModelManager().isReferenceProject(p)) {
                searched.add(p);
            }
        }
        return searched;
    }

    /**
     * The predicates matching the query in the indexed models of the projects.
     */
    static List<PrologModelPredicate> findPredicates(final Query query, Collection<IProject> projects,
                                                     IProgressMonitor monitor) {
        final List<PrologModelPredicate> found = new ArrayList<PrologModelPredicate>();
        new IndexModelProcessor(projects).visitModels(new IPrologLoadUnitModelVisitor() {
            @Override
            public int visitModel(PrologLoadUnitModel m, IProgressMonitor pm) {
                // the walk reaches a model's predicates only through VISIT_SUBMODELS
                return VISIT_SUBMODELS | VISIT_PREDICATES;
            }

            @Override
            public void leaveModel(PrologLoadUnitModel m, IProgressMonitor pm) {
                // nothing
            }

            @Override
            public boolean visitPredicate(PrologModelPredicate predicate, PrologLoadUnitModel m, IProgressMonitor pm) {
                // Only predicates with clauses are kept, and the contains check keeps one copy of
                // a predicate reached through more than one model.
                if (query.matches(predicate) && predicate.hasClauses() && !found.contains(predicate)) {
                    found.add(predicate);
                }
                return true;
            }

            @Override
            public boolean visitDirective(PrologModelDirective directive, PrologLoadUnitModel m, IProgressMonitor pm) {
                return true;
            }
        }, monitor);
        return found;
    }

    /**
     * Asks for the predicate and opens its definition; messages go to the status line.
     */
    public static void execute(Shell shell, IActionBars actionBars, final PrologLoadUnitModel model) {
        final InputDialog dialog = new InputDialog(shell, "Open Predicate", //$NON-NLS-1$
                "Predicate (Name or Name/Arity):", "", new IInputValidator() { //$NON-NLS-1$ //$NON-NLS-2$
                    @Override
                    public String isValid(String newText) {
                        // A non-null message keeps the OK button disabled, so only text that
                        // parses can be confirmed.
                        return Query.parse(newText) == null ? "Enter Name or Name/Arity" : null; //$NON-NLS-1$
                    }
                });
        if (dialog.open() != Window.OK) {
            return;
        }
        // The value is parsed again because the dialog returns only the text; the null check
        // guards the case the validator did not cover.
        final Query query = Query.parse(dialog.getValue());
        if (query == null) {
            return;
        }
        final List<PrologModelPredicate> found = new ArrayList<PrologModelPredicate>();
        try {
            // The search runs under the workbench progress service; found is filled inside the
            // runnable and read only after the call returns.
            PlatformUI.getWorkbench().getProgressService().busyCursorWhile(new IRunnableWithProgress() {
                @Override
                public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
                    found.addAll(findPredicates(query, projectsToSearch(model), monitor));
                }
            });
        } catch (InvocationTargetException e) {
            // A failed search is logged and ends without a status message.
            PluginLog.logError(e);
            return;
        } catch (InterruptedException e) {
            return; // cancelled
        }
        final PrologModelPredicate predicate;
        if (found.isEmpty()) {
            if (actionBars != null) {
                // The message quotes the trimmed text the user typed, not the parsed query.
                actionBars.getStatusLineManager().setErrorMessage("No definition of " + dialog.getValue().trim() + " found"); //$NON-NLS-1$ //$NON-NLS-2$
            }
            return;
        } else if (found.size() == 1) {
            predicate = found.get(0);
        } else {
            // Several matches, for example foo/1 and foo/2 for the query "foo", are listed with
            // the Prolog model labels for a single choice.
            final ElementListSelectionDialog select = new ElementListSelectionDialog(shell, new PrologModelLabelProvider());
            select.setTitle("Open Predicate"); //$NON-NLS-1$
            select.setMessage("Select the predicate to open:"); //$NON-NLS-1$
            select.setElements(found.toArray());
            select.setMultipleSelection(false);
            // Cancelling, or confirming with nothing selected, opens nothing.
            if (select.open() != Window.OK || select.getFirstResult() == null) {
                return;
            }
            predicate = (PrologModelPredicate) select.getFirstResult();
        }
        // A failed open is reported only when there are action bars to show it.
        if (!PrologEditor.openPredicateDefinitionInEditor(predicate) && actionBars != null) {
            actionBars.getStatusLineManager().setErrorMessage("Could not open " + predicate.getLabel()); //$NON-NLS-1$
        }
    }
}
