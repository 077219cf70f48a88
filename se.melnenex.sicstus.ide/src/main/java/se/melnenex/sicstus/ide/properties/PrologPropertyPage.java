/*
 * Shows an Eclipse property page for a resource: its workspace path, any preload paths the model
 * manager reports for a file, and check boxes for the indexed, ignored, preferred and reference
 * flags. createContents builds the layout, and createPropertiesGroup loads each flag into a
 * "previous value" field before creating its box. performOk compares each box with that stored
 * value and writes all four flags together only when one differs, then schedules index
 * invalidation and refreshes the stored values. performDefaults only changes the box selections;
 * nothing is saved until performOk runs.
 */
package se.melnenex.sicstus.ide.properties;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.dialogs.PropertyPage;

import se.melnenex.sicstus.core.PrologCore;
import se.melnenex.sicstus.core.PrologModelManager;
import se.melnenex.sicstus.core.PrologResourceProperties;
import se.melnenex.sicstus.ide.plugin.PluginLog;
import se.melnenex.sicstus.utils.Utils;

public class PrologPropertyPage extends PropertyPage {

    /**
     * Serves as the fallback for missing map keys and as the toArray type argument; a zero-length
     * argument makes toArray return a new array of the right size.
     */
    private static final String[] NO_STRINGS = new String[0];
    private static final String PATH_TITLE = "File Path:";
    private static final String PRELOAD_PATH_TITLE = "Preloaded Path:";
    private static final String NOT_PROLOG_NATURE_ERROR_MESSAGE = "This is not a Prolog project";
    /**
     * Which boxes exist depends on the resource type: referenceBox only for projects, preferredBox
     * only for files, ignoredBox for files and containers. The rest stay null, and both
     * performDefaults and performOk check for that.
     */
    private Button indexBox;
    private Button preferredBox;
    private Button ignoredBox;
    private Button referenceBox;
    /**
     * Each holds the value its box was initialised with, or the value last saved by performOk, and
     * is the baseline for detecting a change.
     */
    private boolean indexBoxPreviousValue;
    private boolean preferredBoxPreviousValue;
    private boolean ignoredBoxPreviousValue;
    private boolean referenceBoxPreviousValue;
    /**
     * Makes one label and value row with the resource's full workspace path, in read-only wrapping
     * text painted in the widget background colour so it reads like a label.
     */
    private void addFirstSection(Composite parent) {
        Composite composite = createDefaultComposite(parent);
        Label pathLabel = new Label(composite, SWT.NONE);
        pathLabel.setText(PATH_TITLE);
        Text pathValueText = new Text(composite, SWT.WRAP | SWT.READ_ONLY);
        pathValueText.setText(getResource().getFullPath().toString());
        pathValueText.setBackground(pathValueText.getDisplay().getSystemColor(SWT.COLOR_WIDGET_BACKGROUND));
    }

    /**
     * Runs only for files and adds one row per preload path, with the "prepreload" entries listed
     * before the "preload" ones; for example, {preload:[a], prepreload:[b]} gives rows b then a.
     * Keys other than these two are never shown.
     */
    private void addPreloadSection(Composite parent) {
        final IResource resource = getResource();
        if (!(resource instanceof IFile)){
            return;
        }
        final IFile file = (IFile)resource;
        PrologModelManager prologModelManager = PrologModelManager.getPrologModelManager();
        Map<String, String[]> preloadPathStringsMap = prologModelManager.getPreloadPaths(file);
        String[] preloadPaths;
        // An empty map yields null. A non-empty map with neither key yields a zero-length array.
        // Both cases return below without adding rows.
        if (preloadPathStringsMap.isEmpty()){
            preloadPaths = null;
        }else{
            List<String> preloadPathStringsList = new ArrayList<>();
            Collections.addAll(preloadPathStringsList, preloadPathStringsMap.getOrDefault("prepreload", NO_STRINGS));
            Collections.addAll(preloadPathStringsList, preloadPathStringsMap.getOrDefault("preload", NO_STRINGS));
            preloadPaths = preloadPathStringsList.toArray(NO_STRINGS);
        }
        if (preloadPaths == null ||preloadPaths.length <=0){
            return;
        }
        for (String preloadPath:preloadPaths){
            Composite composite = createDefaultComposite(parent);
            Label pathLabel = new Label(composite, SWT.NONE);
            pathLabel.setText(PRELOAD_PATH_TITLE);
            Text pathValueText = new Text(composite, SWT.WRAP | SWT.READ_ONLY);
            pathValueText.setText(preloadPath);
            pathValueText.setBackground(pathValueText.getDisplay().getSystemColor(SWT.COLOR_WIDGET_BACKGROUND));
        }
    }

    /**
     * Adapts the page element to IResource and returns the result unchanged, including null;
     * callers here use it without a null check.
     */
    private IResource getResource() {
        IResource resource = getElement().getAdapter(IResource.class);
        if (resource == null) {
            Utils.noop();
        }
        return resource;
    }

    /**
     * The separator fills the horizontal space so it spans the page width.
     */
    private void addSeparator(Composite parent) {
        Label separator = new Label(parent, SWT.SEPARATOR | SWT.HORIZONTAL);
        GridData gridData = new GridData();
        gridData.horizontalAlignment = GridData.FILL;
        gridData.grabExcessHorizontalSpace = true;
        separator.setLayoutData(gridData);
    }

    /**
     * Builds the sections in order: path, preload rows, separator, then the flag check boxes. For
     * a project without the Prolog nature, only an error message is set, and the page is still
     * built in full.
     */
    @Override
    protected Control createContents(Composite parent) {
        Composite composite = new Composite(parent, SWT.NULL);
        GridLayout layout = new GridLayout();
        composite.setLayout(layout);
        GridData data = new GridData(GridData.FILL);
        data.grabExcessHorizontalSpace = true;
        composite.setLayoutData(data);
        IResource res = getResource();
        // The PROJECT type test comes first, so the cast to IProject only runs on projects.
        if (res.getType() == IResource.PROJECT && !PrologCore.isPrologProject((IProject) res)) {
            setErrorMessage(NOT_PROLOG_NATURE_ERROR_MESSAGE);
        }
        addFirstSection(composite);
        addPreloadSection(composite);
        addSeparator(composite);

        IResource resource = getResource();
        createPropertiesGroup(composite, resource);
        return composite;
    }

    /**
     * Uses a two-column grid with no margins, and each check button spans both columns, so the
     * boxes stack one per row.
     */
    private void createPropertiesGroup(Composite parent, IResource resource) {
        Composite composite = new Composite(parent, SWT.NULL);
        GridLayout layout = new GridLayout();
        layout.numColumns = 2;
        layout.marginWidth = 0;
        layout.marginHeight = 0;
        composite.setLayout(layout);
        GridData data = new GridData();
        data.horizontalAlignment = GridData.FILL;
        composite.setLayoutData(data);
        PrologModelManager prologModelManager = PrologModelManager.getPrologModelManager();
        Map<String, Object> persistentProperties = prologModelManager.getPersistentResourceProperties(resource);
        Object persistentIndexed = persistentProperties.get("indexed");
        Object persistentIgnored = persistentProperties.get("ignored");
        Object persistentPreferred = persistentProperties.get("preferred");
        // A Boolean stored in the persistent properties takes precedence, and otherwise the
        // manager's computed value is used. The reference flag below has no persistent lookup and
        // always comes from isInReferenceProject.
        if (persistentIndexed instanceof Boolean) {
            this.indexBoxPreviousValue = (Boolean) persistentIndexed;
        } else {
            this.indexBoxPreviousValue = prologModelManager.isIndexed(resource);
        }
        this.referenceBoxPreviousValue = prologModelManager.isInReferenceProject(resource);
        if (persistentIgnored instanceof Boolean) {
            this.ignoredBoxPreviousValue = (Boolean) persistentIgnored;
        } else {
            this.ignoredBoxPreviousValue = prologModelManager.isIgnored(resource);
        }
        if (persistentPreferred instanceof Boolean) {
            this.preferredBoxPreviousValue = (Boolean) persistentPreferred;
        } else {
            this.preferredBoxPreviousValue = prologModelManager.isPreferred(resource);
        }
        // The tooltip wording depends on the resource kind; any other kind gets a null tooltip,
        // which createCheckButton skips.
        final String toolTip;
        if (resource instanceof IFile) {
            toolTip = "Whether this file should be indexed by default";
        } else if (resource instanceof IFolder) {
            toolTip = "Whether files below this folder should be indexed by default";
        } else if (resource instanceof IProject) {
            toolTip = "Whether files in this project should be indexed by default";
        } else {
            toolTip = null;
        }
        this.indexBox = this.createCheckButton(composite, "Index",
                this.indexBoxPreviousValue, toolTip);
        if (resource instanceof IProject) {
            this.referenceBox = this.createCheckButton(composite,
                    "Reference",
                    this.referenceBoxPreviousValue, "Whether this is a reference project.");
        }
        if (resource instanceof IFile) {
            this.preferredBox = this.createCheckButton(composite,
                    "Preferred", this.preferredBoxPreviousValue,
                    "Whether the indexer should prefer this file over other files when selecting a loading file.");
        }
        // IFolder and IProject are both IContainer, so the Ignore box appears for files, folders
        // and projects, and for any other container with a null tooltip.
        if (resource instanceof IFile || resource instanceof IContainer) {
            final String toolTip1;
            if (resource instanceof IFile) {
                toolTip1 = "Whether this file should be ignored";
            } else if (resource instanceof IFolder) {
                toolTip1 = "Whether files below this folder should be ignored";
            } else if (resource instanceof IProject) {
                toolTip1 = "Whether files in this project should be ignored";
            } else {
                toolTip1 = null;
            }
            this.ignoredBox = this.createCheckButton(composite, "Ignore",
                    this.ignoredBoxPreviousValue, toolTip1);
        }
    }

    /**
     * Creates a check box preset to previousValue. The horizontal span of 2 makes it take a full
     * row of the two-column grid.
     */
    private Button createCheckButton(Composite composite, String title, boolean previousValue, String toolTip) {
        Button checkButton = new Button(composite, SWT.CHECK | SWT.RIGHT);
        checkButton.setAlignment(SWT.LEFT);
        checkButton.setText(title);
        checkButton.setSelection(previousValue);
        GridData data2 = new GridData();
        data2.horizontalSpan = 2;
        checkButton.setLayoutData(data2);
        if (toolTip != null) {
            checkButton.setToolTipText(toolTip);
        }
        return checkButton;
    }

    /**
     * A two-column grid places a label and its value side by side, filling the space the parent
     * gives it.
     */
    private Composite createDefaultComposite(Composite parent) {
        Composite composite = new Composite(parent, SWT.NULL);
        GridLayout layout = new GridLayout();
        layout.numColumns = 2;
        composite.setLayout(layout);
        GridData data = new GridData();
        data.verticalAlignment = GridData.FILL;
        data.horizontalAlignment = GridData.FILL;
        composite.setLayoutData(data);
        return composite;
    }

    /**
     * Sets each existing box from the manager's defaults for this resource but leaves the
     * previous-value fields alone, so performOk still sees the difference and saves it. A missing
     * or non-Boolean default is reported through Utils.unexpected, and the box is unchecked.
     */
    @Override
    protected void performDefaults() {
        IResource resource = this.getResource();
        PrologModelManager prologModelManager = PrologModelManager.getPrologModelManager();
        Map<String, Object> defaults = prologModelManager.getDefaultResourceProperties(resource);
        if (this.indexBox != null) {
            Object o = defaults.get("indexed");
            Boolean b = o instanceof Boolean ? (Boolean) o : Boolean.FALSE;
            if (!(o instanceof Boolean)) {
                Utils.unexpected();
            }
            this.indexBox.setSelection(b);
        }
        if (this.preferredBox != null) {
            Object o = defaults.get("preferred");
            Boolean b = o instanceof Boolean ? (Boolean) o : Boolean.FALSE;
            if (!(o instanceof Boolean)) {
                Utils.unexpected();
            }
            this.preferredBox.setSelection(b);
        }
        if (this.ignoredBox != null) {
            Object o = defaults.get("ignored");
            Boolean b = o instanceof Boolean ? (Boolean) o : Boolean.FALSE;
            if (!(o instanceof Boolean)) {
                Utils.unexpected();
            }
            this.ignoredBox.setSelection(b);
        }
        if (this.referenceBox != null) {
            Object o = defaults.get("reference");
            Boolean b = o instanceof Boolean ? (Boolean) o : Boolean.FALSE;
            if (!(o instanceof Boolean)) {
                Utils.unexpected();
            }
            this.referenceBox.setSelection(b);
        }
    }

    /**
     * Works out each flag from its box when the box exists and differs from its stored value, and
     * from the stored value otherwise. Example: indexed was true and the user unchecks it, so
     * indexed=false and hasChange=true, while the other three keep their stored values. Note the
     * argument order passed to create: preferred, ignored, indexed, reference.
     */
    @Override
    public boolean performOk() {
        boolean abortOkProcessing;
        boolean hasChange = false;
        IResource resource = this.getResource();
        assert resource != null;
        try {
            final boolean indexed;
            if (this.indexBox != null && this.indexBoxPreviousValue != this.indexBox.getSelection()) {
                indexed = this.indexBox.getSelection();
                hasChange = true;
            } else {
                indexed = this.indexBoxPreviousValue;
            }
            final boolean ignored;
            if (this.ignoredBox != null && this.ignoredBoxPreviousValue != this.ignoredBox.getSelection()) {
                ignored = this.ignoredBox.getSelection();
                hasChange = true;
            } else {
                ignored = this.ignoredBoxPreviousValue;
            }
            final boolean preferred;
            if (this.preferredBox != null && this.preferredBoxPreviousValue != this.preferredBox.getSelection()) {
                preferred = this.preferredBox.getSelection();
                hasChange = true;
            } else {
                preferred = this.preferredBoxPreviousValue;
            }
            final boolean reference;
            if (this.referenceBox != null && this.referenceBoxPreviousValue != this.referenceBox.getSelection()) {
                reference = this.referenceBox.getSelection();
                hasChange = true;
            } else {
                reference = this.referenceBoxPreviousValue;
            }
            // The properties are written and the index invalidation is scheduled only when at
            // least one box differs from the value it was initialised with or last saved.
            if (hasChange) {
                PrologModelManager prologModelManager = PrologModelManager.getPrologModelManager();
                PrologResourceProperties newProperties = PrologResourceProperties.create(preferred, ignored, indexed, reference);
                prologModelManager.setResourceProperties(resource, newProperties);
                // Runs only after the new properties have been set, so the invalidation reflects
                // the stored flags.
                prologModelManager.scheduleIndexInvalidation();
                // Refreshing the baselines means a second OK or Apply without further edits writes
                // nothing.
                this.indexBoxPreviousValue = indexed;
                this.ignoredBoxPreviousValue = ignored;
                this.preferredBoxPreviousValue = preferred;
                this.referenceBoxPreviousValue = reference;
            }
            // Returning true lets the page close.
            abortOkProcessing = false;
        } catch (CoreException e) {
            PluginLog.logError(e);
            // After a CoreException that has been logged, this returns false and the page stays
            // open.
            abortOkProcessing = true;
        }
        return !abortOkProcessing;
    }
}
