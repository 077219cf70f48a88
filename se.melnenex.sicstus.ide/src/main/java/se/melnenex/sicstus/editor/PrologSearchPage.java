/*
 * A search dialog page that reads the text field as a Prolog term and, on OK, starts a background
 * search over a scope taken from the dialog container. setContainer captures any text selection,
 * and createControl uses it to prefill the field. Each edit re-parses the text, which switches the
 * OK action, shows either the hint or a syntax error in the status label, and enables the "All
 * arities" box only for an atom or for text that does not parse. The nested scope classes decide
 * which load units a query covers: the whole workspace, or sets of projects, containers, files and
 * units gathered from a selection, from working sets or from the enclosing projects.
 */
package se.melnenex.sicstus.editor;

import com.github.krukow.clj_lang.PersistentHashSet;

import java.util.HashSet;
import java.util.Iterator;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.jface.dialogs.DialogPage;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.resource.JFaceColors;
import org.eclipse.jface.text.TextSelection;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.search.ui.ISearchPage;
import org.eclipse.search.ui.ISearchPageContainer;
import org.eclipse.search.ui.ISearchQuery;
import org.eclipse.search.ui.NewSearchUI;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IWorkingSet;

import se.melnenex.sicstus.core.IPrologLoadUnitHandle;
import se.melnenex.sicstus.core.ITerm;
import se.melnenex.sicstus.core.PrologCore;
import se.melnenex.sicstus.scanner.Term;
import se.melnenex.sicstus.utils.PersistentUtils;
import se.melnenex.sicstus.utils.Utils;

public class PrologSearchPage extends DialogPage implements ISearchPage {

    /**
     * Shown whenever the field is empty or parses, and replaced only while the text has a syntax
     * error.
     */
    private static final String DEFAULT_SEARCH_FIELD_HINT = "Enter a valid Prolog term, e.g. assoc(_,_,_,_), or assoc.";

    /**
     * Text of a TextSelection seen in setContainer. createControl uses it only if setContainer ran
     * first.
     */
    private String selected;

    public PrologSearchPage() {
    }

    public PrologSearchPage(String title) {
        super(title);
    }

    public PrologSearchPage(String title, ImageDescriptor image) {
        super(title, image);
    }

    private Text iNameText;

    private ISearchPageContainer iContainer;

    private CLabel fStatusLabel;

    @Override
    public void createControl(Composite parent) {
        // One column, so each block below adds one row: the prompt label, the term field, the
        // status label and then the check box.
        final GridLayout layout = new GridLayout(1, false);
        layout.horizontalSpacing = 5;
        layout.verticalSpacing = 5;
        parent.setLayout(layout);
        {
            // row
            final Label l = new Label(parent, SWT.NONE);
            l.setText("Find terms subsumed by:");
        }
        // row
        {
            iNameText = new Text(parent, SWT.BORDER);
            iNameText.setLayoutData(new GridData(GridData.GRAB_HORIZONTAL | GridData.HORIZONTAL_ALIGN_FILL));
            // Selecting all of the prefilled text lets the user replace it simply by typing.
            if (selected != null) {
                iNameText.setText(selected);
                iNameText.setSelection(0, selected.length());
            }
            // Every keystroke re-validates, so the OK action and the status message always match
            // the current text.
            iNameText.addModifyListener(new ModifyListener() {
                public void modifyText(ModifyEvent e) {
                    updateOKStatus();
                }
            });
        }
        {
            // row
            fStatusLabel = new CLabel(parent, SWT.LEFT);
            // Fills the row horizontally and reserves two rows vertically, which leaves room for a
            // longer hint or error message.
            fStatusLabel.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false, 1, 2));
            fStatusLabel.setFont(parent.getFont());
            fStatusLabel.setAlignment(SWT.LEFT);
            fStatusLabel.setText(DEFAULT_SEARCH_FIELD_HINT);
        }
            if (true) {
            final Button allAritiesButton = new Button(parent, SWT.CHECK);
            allAritiesButton.setLayoutData(new GridData());
            allAritiesButton.setText("All arities");
            allAritiesButton.setToolTipText("Search for all arities when entering a name in the search field");

            final boolean allAritiesEnablement = true;
            final boolean allAritiesSelection = true;

            // Starts enabled and checked, so an atom searches across all arities unless the user
            // unchecks it.
            allAritiesButton.setEnabled(allAritiesEnablement);
            allAritiesButton.setSelection(allAritiesSelection);
            // The selection state is not tracked here; performAction reads it from the button when
            // the search starts.
            allAritiesButton.addSelectionListener(SelectionListener.widgetSelectedAdapter(event -> {
                assert Utils.noop();
            }));
            // Kept for updateOKStatus and performAction, which both check it for null before use.
            iAllAritiesButton = allAritiesButton;
        }
        setControl(parent);
    }

    /**
     * Runs on each edit and from setVisible. A null template (blank or malformed text) disables
     * OK. The check box is enabled for an atom or a null template: "assoc" enables it, while
     * "assoc(_,_)" disables it, because a compound term already fixes its arity.
     */
    final void updateOKStatus() {
        final ITerm template = validateTemplate();
        final boolean nameStatusOK = (template != null);

        getContainer().setPerformActionEnabled(nameStatusOK);

        final Button allAritiesButton = iAllAritiesButton;
        if (allAritiesButton != null) {
            allAritiesButton.setEnabled(Term.isAtom(template) ||
                template == null);
        }
    }

    /**
     * Parses through getNameTextTerm. Blank text and malformed text both return null, but only
     * text with non-whitespace content shows the error: "foo(" reports "Incorrect term syntax.",
     * while "   " keeps the hint.
     */
    private ITerm validateTemplate() {
        ITerm ret = null;
        final Text tmp = iNameText;
        boolean setDefaultHint = true;
        try {
            if (tmp != null) {
                final String string = tmp.getText();
                ret = getNameTextTerm();
                if (ret == null && !string.trim().isEmpty()) {
                    statusMessage(true, "Incorrect term syntax.");
                    setDefaultHint = false;
                }
            }
        } finally {
            // The finally block restores the hint unless an error was just shown, so a stale error
            // clears once the term parses, and the hint also comes back if parsing throws.
            if (setDefaultHint) {
                statusMessage(false, DEFAULT_SEARCH_FIELD_HINT);
            }
        }
        return ret;
    }

    /**
     * Does nothing before createControl has built the label. A null foreground returns the label
     * to its default colour after an error.
     */
    private void statusMessage(final boolean error, final String message) {
        if (fStatusLabel != null) {
            fStatusLabel.setText(message);
            if (error) {
                fStatusLabel.setForeground(JFaceColors.getErrorText(fStatusLabel.getDisplay()));
            } else {
                fStatusLabel.setForeground(null);
            }
        }
    }

    @Override
    public boolean performAction() {
        final ISearchQuery searchQuery;
        final ITerm nameTextTerm = getNameTextTerm();
        if (nameTextTerm == null) {
            return false;
        }
        if (Term.isAtom(nameTextTerm)) {
            boolean allArities = true;
            {
                final Button allAritiesButton = iAllAritiesButton;
                if (allAritiesButton != null) {
                    allArities = allAritiesButton.getSelection();
                }
            }

            if (allArities) {
                searchQuery = new PrologSearchQuery(nameTextTerm.getName(), createPrologSearchScope());
            } else {
                searchQuery = new PrologSearchQuery(nameTextTerm, createPrologSearchScope());
            }
        } else {
            searchQuery = new PrologSearchQuery(nameTextTerm, createPrologSearchScope());
        }
        try {
            // work in background, return true immediately
            NewSearchUI.runQueryInBackground(searchQuery);
            return true;
        } catch (final IllegalArgumentException e) {
            throw new RuntimeException(e);
        }
    }

    // Decides which load units a search covers.
    abstract static class PrologSearchScope {

        /**
         * An immutable description of an explicit scope. Projects, other containers, files and
         * file-less units are kept in separate sets, so contains can test each kind in its own
         * way.
         */
        private static final class RestrictedPrologSearchScope extends PrologSearchScope {

                private final PersistentHashSet<IPrologLoadUnitHandle> iUnits;
                private final PersistentHashSet<IProject> iProjects;
                private final PersistentHashSet<IContainer> iContainers;
                private final PersistentHashSet<IFile> iFiles;

                private final String iDescription;

                /**
                 * Sorts the resources by kind. Every IContainer goes into the container set, and a
                 * project is recorded in the project set as well. Files go into the file set. Any
                 * other kind of resource is ignored. The units array is copied into its own set.
                 */
                public RestrictedPrologSearchScope(final IResource[] resources,
                    IPrologLoadUnitHandle[] units, String description)
                {
                    iDescription = description;
                    PersistentHashSet<IProject> tmpProjects = PersistentHashSet.create(new IProject[0]);
                    PersistentHashSet<IContainer> tmpContainers = PersistentHashSet.create(new IContainer[0]);
                    PersistentHashSet<IFile> tmpFiles = PersistentHashSet.create(new IFile[0]);
                    for (IResource resource : resources) {
                        if (resource instanceof IContainer) {
                            tmpContainers = PersistentUtils.cons(tmpContainers, (IContainer)resource);
                            if (resource instanceof IProject) {
                                tmpProjects = PersistentUtils.cons(tmpProjects, (IProject)resource);
                            }
                        } else if (resource instanceof IFile) {
                            tmpFiles = PersistentUtils.cons(tmpFiles, (IFile)resource);
                        }
                    }
                    final PersistentHashSet<IPrologLoadUnitHandle> tmpUnits =
                        PersistentHashSet.create(units);
                    iUnits = tmpUnits;
                    iFiles = tmpFiles;
                    iContainers = tmpContainers;
                    iProjects = tmpProjects;
                }

                @Override
                public boolean contains(IPrologLoadUnitHandle unit) {
                    final IProject project = PrologCore.getUnitWorkspaceProject(unit);
                    if (project != null && getProjects().contains(project)) {
                        return true;
                    }
                    if (getUnits().contains(unit)) {
                        return true;
                    }
                    final IFile file = unit.getFile();
                    if (file != null) {
                        if (getFiles().contains(file)) {
                            return true;
                        }
                        // Walks up until getParent returns null, so a chosen container at any
                        // depth covers the file.
                        for (IContainer parent = file.getParent();
                            parent != null;
                            parent = parent.getParent()) {
                            if (getContainers().contains(parent)) {
                                return true;
                            }
                        }
                        return false;
                    } else {
                        return false;
                    }
                }

                public String getDescription() {
                    return iDescription;
                }

                @Override
                public PersistentHashSet<IPrologLoadUnitHandle> getUnits() {
                    return iUnits;
                }

                @Override
                public PersistentHashSet<IProject> getProjects() {
                    return iProjects;
                }

                @Override
                public PersistentHashSet<IContainer> getContainers() {
                    return iContainers;
                }

                @Override
                public PersistentHashSet<IFile> getFiles() {
                    return iFiles;
                }
            }

        /**
         * Covers every unit and inherits the empty member sets, so getUnits and the other getters
         * report nothing explicit.
         */
        private static final class WorkspaceSearchScope extends PrologSearchScope {
                public WorkspaceSearchScope() {
                }

                @Override
                public boolean contains(IPrologLoadUnitHandle unit) {
                    return true;
                }

                @Override
                public String getDescription() {
                    return "workspace";
                }
            }

        public PrologSearchScope() {
        }

        public abstract boolean contains(IPrologLoadUnitHandle unit);

        static public PrologSearchScope newWorkspaceScope() {
            return new WorkspaceSearchScope();
        }

        static public PrologSearchScope newSearchScope(final IResource[] resources,
            IPrologLoadUnitHandle[] units,
            String description)
        {
            return new RestrictedPrologSearchScope(resources, units, description);
        }

        /**
         * An empty aggregate working set anywhere in the array makes the scope the whole
         * workspace, even if other sets are also listed. Otherwise the elements of all the sets
         * are merged, and the description is singular only for exactly one set.
         */
        public static PrologSearchScope newSearchScope(final IWorkingSet[] workingSets) {
            for (final IWorkingSet workingSet : workingSets) {
                if (workingSet.isAggregateWorkingSet() && workingSet.isEmpty()) {
                    return newWorkspaceScope();
                }
            }
            final HashSet<IResource> resources = new HashSet<>();
            final HashSet<IPrologLoadUnitHandle> units = new HashSet<>();

            for (final IWorkingSet workingSet : workingSets) {
                addWorkingSetToScope(workingSet, resources, units);
            }
            final PrologSearchScope searchScope =
                newSearchScope(resources,
                    units,
                    workingSets.length == 1 ?
                        "working set"
                        :
                        "working sets");
            return searchScope;
        }

        /**
         * The HashSet inputs have already collapsed duplicates from overlapping selections or
         * working sets before they are turned into arrays.
         */
        public static PrologSearchScope newSearchScope(HashSet<IResource> resources,
            HashSet<IPrologLoadUnitHandle> units,
            String description)
        {
            final IResource[] resourceArray = resources.toArray(new IResource[resources.size()]);
            final IPrologLoadUnitHandle[] unitArray = units.toArray(new IPrologLoadUnitHandle[units.size()]);

            final PrologSearchScope searchScope =
                newSearchScope(resourceArray,
                    unitArray,
                    description);
            return searchScope;
        }

        public abstract String getDescription();

        /**
         * These defaults are empty sets; only the restricted scope overrides them with its own
         * members.
         */
        public PersistentHashSet<IPrologLoadUnitHandle> getUnits() {
            return PersistentHashSet.emptySet();
        }

        public PersistentHashSet<IProject> getProjects() {
            return PersistentHashSet.emptySet();
        }

        public PersistentHashSet<IContainer> getContainers() {
            return PersistentHashSet.emptySet();
        }

        public PersistentHashSet<IFile> getFiles() {
            return PersistentHashSet.emptySet();
        }

    }

    /**
     * Maps the scope the user picked in the container to a scope object. The workspace choice
     * falls through to the workspace scope, and so does an unknown value, which first reaches the
     * Utils.tellme assertion when assertions are enabled.
     */
    public PrologSearchScope createPrologSearchScope() {
        switch (getContainer().getSelectedScope()) {
        case ISearchPageContainer.WORKSPACE_SCOPE:
            break;
        case ISearchPageContainer.SELECTION_SCOPE:
            return getSelectedResourcesScope();
        case ISearchPageContainer.WORKING_SET_SCOPE:
            final IWorkingSet[] workingSets = getContainer().getSelectedWorkingSets();
            final PrologSearchScope patternScope = PrologSearchScope.newSearchScope(workingSets);
            return patternScope;
        case ISearchPageContainer.SELECTED_PROJECTS_SCOPE:
            return getEnclosingProjectScope();
        default:
            assert Utils.tellme();
        }
        return PrologSearchScope.newWorkspaceScope();
    }

    /**
     * Builds a scope from a structured selection. Working sets are expanded, a LineElement
     * contributes its unit's file or, if the unit has no file, the unit itself, and other
     * adaptables are adapted. An empty or non-structured selection falls back to the active
     * editor's input. With no selection and no editor, both sets stay empty and the scope contains
     * nothing.
     */
    private PrologSearchScope getSelectedResourcesScope() {
        final HashSet<IResource> resources = new HashSet<IResource>();
        final HashSet<IPrologLoadUnitHandle> units = new HashSet<IPrologLoadUnitHandle>();
        final ISelection sel = getContainer().getSelection();
        if ((sel instanceof IStructuredSelection) && !sel.isEmpty()) {
            for (final Iterator iter = ((IStructuredSelection)sel).iterator();
                    iter.hasNext();)
            {
                final Object curr = iter.next();
                if (curr instanceof IWorkingSet) {
                    final IWorkingSet workingSet = (IWorkingSet)curr;
                    if (workingSet.isAggregateWorkingSet() && workingSet.isEmpty()) {
                        // An empty aggregate working set widens the whole search to the workspace,
                        // and any items already gathered are dropped.
                        return PrologSearchScope.newWorkspaceScope();
                    }
                    addWorkingSetToScope(workingSet, resources, units);
                } else if (curr instanceof LineElement) {
                    IPrologLoadUnitHandle unit = ((LineElement)curr).getParent();
                    IResource resource = unit.getFile();
                    if (resource != null) {
                        // An inaccessible file is dropped outright; the unit is not added in its
                        // place.
                        if (resource.isAccessible()) {
                            resources.add(resource);
                        }
                    } else {
                        units.add(unit);
                    }
                } else if (curr instanceof IAdaptable) {
                    addAdaptableToScope((IAdaptable)curr, resources, units);
                }
            }
        } else {
            final IEditorInput activeEditorInput = getContainer().getActiveEditorInput();
            if (activeEditorInput != null) {
                addAdaptableToScope(activeEditorInput, resources, units);
            }
        }

        return PrologSearchScope.newSearchScope(resources, units, "selection");
    }

    protected static void addWorkingSetToScope(IWorkingSet workingSet, HashSet<IResource> resources, HashSet<IPrologLoadUnitHandle> units) {
        IAdaptable[] elements = workingSet.getElements();
        for (IAdaptable element : elements) {
            addAdaptableToScope(element, resources, units);
        }
    }

    /**
     * The resource adapter takes precedence, and the unit adapter is tried only when no resource
     * is found. As a result, an inaccessible resource removes the element entirely instead of
     * falling back to its unit.
     */
    protected static void addAdaptableToScope(IAdaptable element, HashSet<IResource> resources, HashSet<IPrologLoadUnitHandle> units) {
        IResource resource = element.getAdapter(IResource.class);
        if (resource != null) {
            if (resource.isAccessible()) {
                resources.add(resource);
            }
        } else {
            IPrologLoadUnitHandle unit = element.getAdapter(IPrologLoadUnitHandle.class);
            if (unit != null) {
                units.add(unit);
            }
        }
    }

    /**
     * With no project names, the scope is the whole workspace. Otherwise each name becomes a
     * project handle from the workspace root, whether or not that project exists, and no units are
     * added.
     */
    private PrologSearchScope getEnclosingProjectScope() {
        String[] enclosingProjectName = getContainer().getSelectedProjectNames();
        if (enclosingProjectName == null) {
            return PrologSearchScope.newWorkspaceScope();
        }
        IWorkspaceRoot root = ResourcesPlugin.getWorkspace().getRoot();
        IResource[] resourceArr = new IResource[enclosingProjectName.length];
        for (int i = 0; i < resourceArr.length; i++) {
            resourceArr[i] = root.getProject(enclosingProjectName[i]);
        }
        return PrologSearchScope.newSearchScope(resourceArr, new IPrologLoadUnitHandle[0], "enclosing project");
    }

    private ITerm getNameTextTerm() {
        final Text tmp = iNameText;
        if (tmp != null) {
            final String string = tmp.getText();
            assert Utils.invariant(string != null);
            // Appending a newline and a full stop turns the field into a complete clause. The
            // newline keeps a trailing % line comment from swallowing the closing stop. Callers
            // treat a null result as a syntax error.
            final Term t = PrologCore.readFromString(string + "\n.");
            return t;
        }
        return null;
    }

    @Override
    public void setContainer(ISearchPageContainer container) {
        iContainer = container;
        {
            final ISelection selection = container.getSelection();
            if (selection instanceof TextSelection) {
                selected = ((TextSelection)selection).getText();
            }
        }
    }

    @Override
    public void setVisible(boolean visible) {
        updateOKStatus();
        if (visible && iNameText != null) {
            iNameText.setFocus();
        }
        final IEditorInput editorInput = getContainer().getActiveEditorInput();
        getContainer().setActiveEditorCanProvideScopeSelection(editorInput != null && editorInput
            .getAdapter(IPrologLoadUnitHandle.class) != null);
        super.setVisible(visible);
    }

    private ISearchPageContainer getContainer() {
        return iContainer;
    }

    /**
     * Null until createControl runs; every reader checks it first.
     */
    private Button iAllAritiesButton;
}
