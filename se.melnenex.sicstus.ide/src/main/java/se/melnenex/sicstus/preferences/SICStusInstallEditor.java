/*
 * Edits a list of Prolog installations (IVMInstall) as a JFace preference field editor: a checkbox
 * table next to a column of buttons. The fVMs list is the model and the viewer's input, and
 * fDefaultVM is the checked install, matched by identity. Whenever an install is updated (trusted,
 * verified, marked bad), the new object takes the old one's place in fVMs, in the selection and in
 * fDefaultVM, and then the viewer is refreshed. doLoad fills the model from the plugin's verified
 * installs, and doStore writes it back to the preference store and to the plugin. Verification and
 * the directory search start external checks: verification runs under a busy cursor, and the
 * search runs breadth-first in a progress dialog.
 */
package se.melnenex.sicstus.preferences;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.ListenerList;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.debug.internal.ui.SWTFactory;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.IMessageProvider;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.layout.TableColumnLayout;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.preference.FieldEditor;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.viewers.CheckStateChangedEvent;
import org.eclipse.jface.viewers.CheckboxTableViewer;
import org.eclipse.jface.viewers.ColumnPixelData;
import org.eclipse.jface.viewers.ColumnWeightData;
import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.ICheckStateListener;
import org.eclipse.jface.viewers.ICheckStateProvider;
import org.eclipse.jface.viewers.IColorProvider;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.viewers.IFontProvider;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerComparator;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.BusyIndicator;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Cursor;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.PlatformUI;

import se.melnenex.sicstus.ide.plugin.Plugin;
import se.melnenex.sicstus.ide.plugin.PluginLog;
import se.melnenex.sicstus.launching.PrologProcessUtils;
import se.melnenex.sicstus.utils.Pair;
import se.melnenex.sicstus.utils.Singleton;
import se.melnenex.sicstus.utils.Utils;

/**
 * UI for editing a collection of SICStus Prolog installations, implemented
 * as a FieldEditor.
 * 
 * The setSelection, getSelection, addSelectionListener and removeSelectionListener
 * methods are used to work with the checked element.
 */
public class SICStusInstallEditor extends FieldEditor implements ISelectionProvider {

    /**
     * Column indices used for the header titles and by the label provider; only the name and
     * location columns are created, so the version index of -1 never matches a created column.
     */
    static final private int NAME_COLUMN      = 0;
    static final private int VERSION_COLUMN  = -1;
    static final private int LOCATION_COLUMN  = 1;
    
    /**
     * Created lazily by getButtonBoxControl2; its dispose listener sets it and every button field
     * back to null.
     */
    private Composite buttonBox;
    /**
     * Viewer over fVMs; its check marks come from the check-state provider, which reads
     * fDefaultVM, so every refresh re-applies them.
     */
    private CheckboxTableViewer fVMList;
    private Button fAddButton;
    private Button fRemoveButton;
    private Button fEditButton;
    private Button fCopyButton;
    private Button fSearchButton;
    private Button fTestButton;
    
    /**
     * Model list; an updated install is removed and its replacement appended, so list order is not
     * display order, which the viewer comparator decides.
     */
    private List<IVMInstall> fVMs = new ArrayList<>();
    /**
     * The default (checked) install, compared by identity in isDefaultVM, so every place that
     * replaces an install in fVMs must repoint this field as well.
     */
    private IVMInstall fDefaultVM;
    private int fSortColumn;
    /**
     * Listeners told by fireSelectionChanged about changes to the checked element, which is what
     * this editor exposes as its selection.
     */
    private ListenerList<ISelectionChangedListener> fSelectionListeners = new ListenerList<>();
    /**
     * Last selection applied by setSelection; an equal selection is ignored, and removeJREs sets
     * it to null when the list empties so the next call is not skipped.
     */
    private ISelection fPrevSelection;
    private Table fTable;

    /**
     * Preference key for the default install location, passed to the load and save helpers; may be
     * null.
     */
    private final String iDefaultPathPreferenceName;
    

    /**
     * The parent should have a GridLayout with numColumns = 2.
     * 
     * @param installsPreferenceName the preference name under which the serialized VMInstalls will be stored 
     * @param pathPreferenceName the preference name under which the install location will be stored
     */
    protected SICStusInstallEditor(String installsPreferenceName, String pathPreferenceName, String labelText, Composite parent) {
        // Starting from an empty selection makes a later setSelection with an empty selection a
        // no-op.
        fPrevSelection = new StructuredSelection();
        // init must come before createControl, because createControl builds the widgets through
        // doFillIntoGrid, which uses the label text stored here.
        init(installsPreferenceName, labelText);
        
        this.iDefaultPathPreferenceName = pathPreferenceName;
        
        createControl(parent);
    }

    /**
     * (non-Javadoc)
     * @see org.eclipse.jface.preference.FieldEditor#adjustForNumColumns(int)
     */
    @Override
    protected void adjustForNumColumns(int numColumns) {
        // The label spans every column, and the table takes one column fewer, which leaves the
        // last column for the button box.
        Control control = getLabelControl();
        ((GridData) control.getLayoutData()).horizontalSpan = numColumns;

        ((GridData) fTable.getLayoutData()).horizontalSpan = numColumns - 1;
    }

    /**
     * Builds the buttons top to bottom inside the button box; each one hands off to a method of
     * this class, and the spacer separates the list-editing buttons from Search and Verify.
     */
    private void createButtons2(Composite parent) {
        
        fAddButton = createPushButton(parent, "Add", null);
        fAddButton.addListener(SWT.Selection, new Listener() {
            @Override
            public void handleEvent(Event evt) {
                addVM();
            }});
        
        fEditButton = createPushButton(parent, "Edit", null);
        fEditButton.addListener(SWT.Selection, new Listener() {
            @Override
            public void handleEvent(Event evt) {
                editVM();
            }});
        
        fCopyButton = createPushButton(parent, "Copy", null);
        fCopyButton.addListener(SWT.Selection, new Listener() {
            @Override
            public void handleEvent(Event evt) {
                // TODO
            }});
        
        fRemoveButton = createPushButton(parent, "Remove", null);
        fRemoveButton.addListener(SWT.Selection, new Listener() {
            @Override
            public void handleEvent(Event evt) {
                removeVMs();
            }});
        
        SWTFactory.createVerticalSpacer(parent, 1);
        
        fSearchButton = createPushButton(parent, "Search", null);
        fSearchButton.addListener(SWT.Selection, new Listener() {
            @Override
            public void handleEvent(Event evt) {
                search();
            }});
        
        fTestButton = createPushButton(parent, "Verify", null);
        fTestButton.addListener(SWT.Selection, new Listener() {
            @Override
            public void handleEvent(Event evt) {
                test();
            }});
    }

    /**
     * Edits the first highlighted row; with no selection nothing happens. The dialog's result goes
     * through replaceVM so that the selection and the default follow the edited object.
     */
    private void editVM() {
        IVMInstall vmInstall = (IVMInstall)
                ((IStructuredSelection)fVMList.getSelection()).getFirstElement();
        if (vmInstall == null) { return; }
        // Every other install's name goes into the set, but the edited install's own name is left
        // out, so the dialog can allow the name to stay unchanged.
        Set<String> namesInUse = new HashSet<String>();
        for (IVMInstall vm : fVMs) {
            String existingName = vm.getName();
            if (vmInstall.getName().equals(existingName)) { continue; }
            namesInUse.add(existingName);
        }
        EditInstallDialog dialog = new EditInstallDialog(getShell(),
                vmInstall,
                namesInUse);
        // Cancel leaves the model and the viewer untouched.
        if (dialog.open() == Dialog.CANCEL) {
            return;
        }
        replaceVM(vmInstall, dialog.getVMInstall());
    }
    
    /**
     * Puts newVMInstall in place of oldVMInstall in fVMs, in the viewer selection and in
     * fDefaultVM; every lookup is by identity, so passing an equal but different object still
     * counts as a change.
     */
    private void replaceVM(IVMInstall oldVMInstall, IVMInstall newVMInstall) {
        if (oldVMInstall == newVMInstall) { return; } // no change
        boolean selectionChanged, listChanged;
        
        // update selection
        Set<IVMInstall> oldSelectedVMs = getSelectedVMs();
        // Rebuilds the highlighted set with the replacement substituted; selectionChanged is set
        // only when the old install was highlighted.
        Set<IVMInstall> newSelectedVMs = new HashSet<IVMInstall>();
        selectionChanged = false;
        for (IVMInstall vmInstall : oldSelectedVMs) {
            IVMInstall replacement;
            if (vmInstall == oldVMInstall) {
                selectionChanged = true;
                replacement = newVMInstall;
            } else {
                replacement = vmInstall;
            }
            newSelectedVMs.add(replacement);
        }
        
        // update list
        listChanged = false;
        // oldVMInstall must be in fVMs (asserted). The replacement is appended at the end, and the
        // viewer comparator decides where it appears.
        boolean wasPresent = fVMs.remove(oldVMInstall);
        assert Utils.invariant(wasPresent);
        fVMs.add(newVMInstall);
        listChanged = true;
        // The check mark follows fDefaultVM by identity, so it must point at the replacement.
        if (fDefaultVM == oldVMInstall) {
            fDefaultVM = newVMInstall;
        }
        
        // update display
        boolean needRefresh = false;
        // Past the early return the list always changes, so the full refresh below always runs.
        if (listChanged) {
            needRefresh = true; }
        
        if (selectionChanged) {
            // refresh(false) first gives the viewer the new element, so setSelection can find it;
            // refresh(true) then updates labels such as the suffix and the bold font.
            fVMList.refresh(false); // may have moved location in list
            fVMList.setSelection(new StructuredSelection(newSelectedVMs.toArray()));
            needRefresh = true;
        }
        if (needRefresh) {
            fVMList.refresh(true);
        }
    }
    
    /**
     * Copies the highlighted rows (not the checked one) into a set, so duplicates collapse.
     */
    private Set<IVMInstall> getSelectedVMs() {
        IStructuredSelection currentSelection = (IStructuredSelection) fVMList.getSelection();
        Set<IVMInstall> currentSelectedVMs = new HashSet<>();
        for (IVMInstall vmInstall : SelectionIterable.<IVMInstall>valueOf(currentSelection)) {
            currentSelectedVMs.add(vmInstall);
        }
        return currentSelectedVMs;
    }

    /**
     * Asks for an executable, starting in the parent directory of the first highlighted install's
     * executable, and adds it as an install with unknown name, library directory and version. If
     * fVMs already holds an install at the same path (File.equals, so a different spelling of the
     * same path does not match), a trusted one is just selected and the list stays as it is. An
     * untrusted one is replaced by its trusted copy, which also becomes the default if the old one
     * was.
     */
    private void addVM() {
        File startingDirectory = null;
        IVMInstall selected =
            (IVMInstall)((IStructuredSelection)fVMList.getSelection()).getFirstElement();
        if (selected != null) {
            startingDirectory = selected.getInstallLocation().getParentFile();
        }
        File file = getFile(startingDirectory,
                PrologProcessUtils.getPlatformSpecificDefaultFilename(),
                PrologProcessUtils.getPlatformSpecificExecutableExtensionsFilters(),
                PrologProcessUtils.getPlatformSpecificExecutableExtensionsFiltersNames());
        if (file != null) {
            IVMInstall result = new VMInstall(VMInstallsUtils.UNKNOWN_NAME, file,
                    VMInstallsUtils.UNKNOWN_LIBRARY_DIR,
                    VMInstallsUtils.UNKNOWN_VERSION, true, false);
            IVMInstall selectedVM = null;
            for (IVMInstall x : fVMs) {
                if (x.getInstallLocation().equals(result.getInstallLocation())) {
                    if (x.isTrusted()) {
                        selectedVM = x;
                        // Nulling result keeps the add below from putting a duplicate into fVMs,
                        // while selectedVM still selects the existing entry.
                        result = null; // to avoid modifying fVMs
                        break;
                    } else {
                        result = x.withTrusted(true);
                        fVMs.remove(x);
                        if (fDefaultVM == x) {
                            fDefaultVM = result;
                        }
                        break;
                    }
                }
            }
            // No existing install at that location, so the newly created one is selected.
            if (selectedVM == null) { selectedVM = result; }
            if (result != null) { fVMs.add(result); }
            // refresh(false) first so the viewer knows the added element before it is selected and
            // shown with its updated labels.
            fVMList.refresh(false);
            fVMList.setSelection(new StructuredSelection(selectedVM));
            fVMList.refresh(true);
        }
    }
    
    /**
     * Opens an SWT file dialog and returns the chosen path as a File, or null when the dialog is
     * cancelled or returns a path that is blank after trimming.
     */
    private File getFile(File startingDirectory, String fileName, String[] extensions, String[] extensionsNames) {
        FileDialog dialog = new FileDialog(getShell(),
                SWT.OPEN | SWT.SHEET);
        if (fileName != null) {
            dialog.setFileName(fileName);
        }
        if (startingDirectory != null) {
            dialog.setFilterPath(startingDirectory.getPath());
        }
        if (extensions != null) {
            dialog.setFilterExtensions(extensions);
            if (extensionsNames != null) {
                // Filter names are paired with extensions by position, so both arrays must have
                // the same length.
                assert Utils.invariant(extensionsNames.length==extensions.length);
                dialog.setFilterNames(extensionsNames);
            }
        }
        String file = dialog.open();
        if (file != null) {
            file = file.trim();
            if (file.length() > 0) {
                return new File(file);
            }
        }
    
        return null;
    }
    
    /**
     * Create a new push button
     * @param parent the parent control
     * @param label the button's label text, or null
     * @param image the button's image, or null
     * @return Button
     */
    private Button createPushButton(Composite parent, String label, Image image) {
        // The width hint is the larger of the standard dialog button width (converted from dialog
        // units) and the label's preferred width, so long labels are not clipped.
        Button button = new Button(parent, SWT.PUSH);
        if (image != null) {
            button.setImage(image);
        }
        if (label != null) {
            button.setText(label);
        }
        button.setFont(parent.getFont());
        GridData gd = new GridData(SWT.FILL, SWT.CENTER, true, false);
        int widthHint = convertHorizontalDLUsToPixels(button,
                IDialogConstants.BUTTON_WIDTH);
        gd.widthHint = Math.max(widthHint,
                button.computeSize(SWT.DEFAULT, SWT.DEFAULT, true).x);
        button.setLayoutData(gd);
        return button;
    }

    @Override
    public void addSelectionChangedListener(ISelectionChangedListener listener) {
        fSelectionListeners.add(listener);
    }


    /**
     * Returns the checked elements.
     */
    @Override
    public ISelection getSelection() {
        assert Utils.happens(); // does this happen?
        // Reports the checked elements, not the highlighted rows; fireSelectionChanged and
        // removeJREs both rely on this meaning.
        return new StructuredSelection(fVMList.getCheckedElements());
    }


    @Override
    public void removeSelectionChangedListener(ISelectionChangedListener listener) {
        fSelectionListeners.remove(listener);
    }


    @Override
    public void setSelection(ISelection selection) {
        // Checks only the first element of a structured selection and unchecks every other row; an
        // empty selection unchecks all. Non-structured selections and ones equal to the last
        // applied one are ignored, so listeners are not notified twice for the same value.
        assert Utils.tellme();
        if (!(selection instanceof IStructuredSelection)
                || selection.equals(fPrevSelection)) { return; }
        fPrevSelection = selection;
        Object jre = ((IStructuredSelection) selection).getFirstElement();
        if (jre == null) {
            fVMList.setCheckedElements(new Object[0]);
        }
        else {
        	 fVMList.setCheckedElements(new Object[] { jre });
        	 fVMList.reveal(jre);
        }
        fVMList.refresh(true);
        fireSelectionChanged();
    }


    /* (non-Javadoc)
     * @see org.eclipse.jface.preference.FieldEditor#doFillIntoGrid(org.eclipse.swt.widgets.Composite, int)
     */
    @Override
    protected void doFillIntoGrid(Composite ancestor, int numColumns) {
        // Builds the label, the table inside a composite driven by TableColumnLayout, the viewer
        // with its providers and listeners, and then the button box. The inner composite has two
        // columns, so the table sits in the first column and the buttons in the second.
        Font font = ancestor.getFont();
        Composite parent = SWTFactory.createComposite(ancestor, font, 2, 1, GridData.FILL_HORIZONTAL);
        Control control = getLabelControl(parent);
        GridData gd = new GridData();
        gd.horizontalSpan = numColumns;
        control.setLayoutData(gd);
        boolean useTableLayout = true;
        Composite tableParent;
        TableColumnLayout tableColumnLayout;
        if (useTableLayout) {
        Composite tableComposite = new Composite(parent, SWT.NONE);
        GridData gridData = new GridData();
        gridData.verticalAlignment = GridData.BEGINNING;
        gridData.horizontalSpan = numColumns - 1;
        gridData.grabExcessHorizontalSpace = true;
        gridData.grabExcessVerticalSpace = false;
        gridData.heightHint = 200;
        gridData.horizontalAlignment = GridData.FILL;
        tableComposite.setLayoutData(gridData);
         tableColumnLayout = new TableColumnLayout();
        tableComposite.setLayout(tableColumnLayout);
        tableParent = tableComposite;
        } else {
            tableParent = parent;
            tableColumnLayout = null;
        }
        // SWT.CHECK gives each row a check box for the default install, while SWT.MULTI lets
        // several rows be highlighted for Remove and Verify.
        fTable = new Table(tableParent, SWT.CHECK | SWT.MULTI
                | SWT.FULL_SELECTION | SWT.BORDER);
        
        fTable.setLinesVisible(true);
        fTable.setHeaderVisible(true);
        GridData data = new GridData(GridData.FILL, GridData.FILL, true, false);
        data.heightHint = 250;
        final int preferredTableWidth = 350;
        data.widthHint = preferredTableWidth;
        data.horizontalSpan = numColumns - 1;
        fTable.setLayoutData(data);

        // With these constants the array length is 1 + max(0, max(-1, 1)) = 2, and columnWidth is
        // 350/2 + 1 = 176.
        String[] titles = new String[1+Math.max(0, Math.max(VERSION_COLUMN, LOCATION_COLUMN))];
        titles[NAME_COLUMN] = "Name";
        titles[LOCATION_COLUMN] = "Location";
        int columnWidth = preferredTableWidth/titles.length+1;
        
        TableColumn column = new TableColumn(fTable, SWT.NONE);
        column.setWidth(columnWidth);
        column.setText(titles[NAME_COLUMN]);
        // Clicking the Name header sorts by name, with location and then version as tie-breakers.
        column.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                // toggle the column
                sortByName();
                fVMList.refresh(true);
            }
        });
        if (tableColumnLayout != null) {
            // The name column gets a fixed, resizable 180 pixels, and the location column gets
            // weight 20 with a 200-pixel minimum, so it takes up the spare width.
            tableColumnLayout.setColumnData(column, new ColumnPixelData(180, true)); }

        column = new TableColumn(fTable, SWT.NONE);
        column.setWidth(columnWidth);
        column.setText(titles[LOCATION_COLUMN]);
        column.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                // toggle the column
                sortByLocation();
                fVMList.refresh(true);
            }
        });
        if (tableColumnLayout != null) {
            tableColumnLayout.setColumnData(column, new ColumnWeightData(20, 200, true));
        }

        fVMList  = new CheckboxTableViewer(fTable);
        fVMList.setLabelProvider(new VMLabelProvider());
        fVMList.setContentProvider(new JREsContentProvider());
        // Check marks are derived from fDefaultVM on every refresh, so code that wants a row to
        // stay checked must set fDefaultVM, not just call setCheckedElements.
        fVMList.setCheckStateProvider(new ICheckStateProvider() {
            @Override
            public boolean isChecked(Object element) {
                assert dbgLog("isChecked("+element+") == "+isDefaultVM(element)); // side effect
                return isDefaultVM(element);
            }
            
            @Override
            public boolean isGrayed(Object element) {
                return false;
            }
        });
        // Hash lookup maps elements to rows through equals and hashCode, so installs must keep
        // those stable while they are in the viewer.
        fVMList.setUseHashlookup(true);

        // A comparator is installed before setInput, so the first display is already sorted by
        // name.
        sortByName();
        

            // Highlight changes drive button enablement and the broken-install message.
            fVMList.addSelectionChangedListener(new ISelectionChangedListener() {
                @Override
                public void selectionChanged(SelectionChangedEvent evt) {
                    vmSelectionChanged(evt);
                }});
        
        // Checking a row makes that install the default; unchecking clears the default. An install
        // already marked bad becomes the default without being checked again, with an error
        // telling the user to press Verify. Any other install is verified synchronously, and the
        // result (marked OK on success) replaces it in fVMs when a new object comes back.
        fVMList.addCheckStateListener(new ICheckStateListener() {
                @Override
                public void checkStateChanged(CheckStateChangedEvent event) {
                    assert dbgLog("ENTER checkStateChanged("+event.getElement()+(event.getChecked()?" CHECKED":"unchecked"));
                    IVMInstall defaultVM;
                    if (event.getChecked()) {
                        defaultVM = (IVMInstall) event.getElement();
                    } else {
                        defaultVM = null;
                    }
                    // Clears any earlier message, so it only stays cleared if verification
                    // succeeds or the row was unchecked.
                    showErrorMessage(null);
                    if (defaultVM != null) {
                        if (defaultVM.isBad()) {
                            showErrorMessage("The checked install could not be started. Press Verify to re-try.");
                        } else {
                            Pair<IStatus, IVMInstall> pair = busyVerifyVM(defaultVM);
                            IStatus status = pair.getA();
                            IVMInstall updatedVM = pair.getB();
                            if (!status.isOK()) {
                                showErrorMessage(status.getMessage());
                            } else {
                                updatedVM = updatedVM.withOK();
                            }
                            // Identity comparison: the model is touched only when verification
                            // produced a different object.
                            if (updatedVM != defaultVM) {
                                fVMs.remove(defaultVM);
                                fVMs.add(updatedVM);
                                defaultVM = updatedVM;
                            }
                        }
                    }
                    // Setting the field before the refresh matters, because the check-state
                    // provider reads it. Checking A while B is default leaves A (or its
                    // replacement) as the only checked row.
                    fDefaultVM = defaultVM;
                    if (defaultVM == null) {
                        fVMList.setCheckedElements(new Object[] {});
                    } else {
                        // refresh(false) lets the viewer learn a replacement element before it is
                        // checked and revealed.
                        fVMList.refresh(false);
                        fVMList.setCheckedElements(new Object[] { defaultVM });
                        fVMList.reveal(defaultVM);
                    }
                    assert dbgLog("checkStateChanged() calling refresh(true)");
                    fVMList.refresh(true);
                    assert dbgLog("checkStateChanged() called refresh(true)");
                    assert dbgLog("EXIT checkStateChanged("+event.getElement()+(event.getChecked()?" CHECKED":"unchecked"));
                }});
        fVMList.addDoubleClickListener(new IDoubleClickListener() {
            @Override
            public void doubleClick(DoubleClickEvent e) {
                // Double-click edits only when a row is highlighted, because editVM uses the first
                // highlighted element.
                if (!fVMList.getSelection().isEmpty()) {
                    assert Utils.noop();
                    editVM();
                }
            }
        });

        fTable.addKeyListener(new KeyAdapter() {
            @Override
            public void keyPressed(KeyEvent event) {
                // Delete without modifiers removes rows only while Remove is enabled, which means
                // at least one row is highlighted.
                if (event.character == SWT.DEL && event.stateMask == 0
                        && fRemoveButton.isEnabled()) {
                    removeVMs();
                }
            }
        });
        
        // Input is set after the providers and comparator, so the first fill uses all of them.
        fVMList.setInput(fVMs);

        // Created after the table, so the buttons land in the second column of the inner grid.
        buttonBox = getButtonBoxControl2(parent);
        // With an empty selection, Edit, Copy, Remove and Verify start disabled; Add and Search
        // are not touched by enableButtons.
        enableButtons(null);
    }

    /**
     * @param evt guaranteed to be a valid SelectionChangedEvent
     */
    protected void vmSelectionChanged(SelectionChangedEvent evt) {
        // Updates the buttons, then shows an error only when every highlighted install is bad. Two
        // highlighted with one bad shows nothing, two both bad shows the plural text, and an empty
        // selection clears the message.
        ISelection eventSelection = evt.getSelection();
        IStructuredSelection selection = (IStructuredSelection) fVMList.getSelection();
        assert Utils.expect(eventSelection instanceof IStructuredSelection
                && selection.getFirstElement() == ((IStructuredSelection) eventSelection).getFirstElement());
        enableButtons(evt);
        int bad = 0;
        for (Iterator<?> iterator = selection.iterator(); iterator.hasNext();) {
            IVMInstall vmInstall = (IVMInstall) iterator.next();
            if (vmInstall.isBad()) {
                bad++;
            }
        }
        String message;
        if (bad > 0 && bad == selection.size()) {
            if (bad > 1) {
                message = "The selected installs could not be started. Press Verify to re-try.";
            } else {
                message = "The selected install could not be started. Press Verify to re-try.";
            }
        } else {
            message = null;
        }
        getPage().setMessage(message, IMessageProvider.ERROR);
    }

    /**
     * Checks the given entry (or none for null), scrolls to it, refreshes labels and notifies
     * listeners, without setSelection's duplicate check.
     */
    protected void checkAndSelect(Object entry) {
		if (entry == null) {
			fVMList.setCheckedElements(new Object[0]);
		} else {
		    fVMList.setCheckedElements(new Object[] { entry });
		    fVMList.reveal(entry);
		}
		fVMList.refresh(true);
		fireSelectionChanged();
    }


    
    
    /**
     * Sorts by compareAll, that is name, then location, then version. isSorterProperty returning
     * true makes any property update re-sort.
     */
    private void sortByName() { 
        fVMList.setComparator(new ViewerComparator() {
            @Override
            public int compare(Viewer viewer, Object e1, Object e2) {
                if (e1 instanceof IVMInstall && e2 instanceof IVMInstall) {
                    IVMInstall left = (IVMInstall) e1;
                    IVMInstall right = (IVMInstall) e2;
                    return compareAll(left, right);
                }

                return super.compare(viewer, e1, e2);
            }
            
            @Override
            public boolean isSorterProperty(Object element, String property) {
                return true;
            }
        });
        fSortColumn = LOCATION_COLUMN;
    }
    
    /**
     * Sorts by absolute location and falls back to compareAll on equal paths.
     */
    private void sortByLocation() { 
        fVMList.setComparator(new ViewerComparator() {
            @Override
            public int compare(Viewer viewer, Object e1, Object e2) {
                if (e1 instanceof IVMInstall && e2 instanceof IVMInstall) {
                    int cmp = 0;
                    IVMInstall left = (IVMInstall) e1;
                    IVMInstall right = (IVMInstall) e2;
                    if (cmp == 0) { cmp = compareLocation(left, right); }
                    if (cmp == 0) { cmp = compareAll(left, right); }
                    return cmp;
                }

                return super.compare(viewer, e1, e2);
            }
            
            @Override
            public boolean isSorterProperty(Object element, String property) {
                return true;
            }
        });
        fSortColumn = LOCATION_COLUMN;
    }
    
    /**
     * Sorts by version and falls back to compareAll on equal versions.
     */
    private void sortByVersion() {
        fVMList.setComparator(new ViewerComparator() {
            @Override
            public int compare(Viewer viewer, Object e1, Object e2) {
                if (e1 instanceof IVMInstall && e2 instanceof IVMInstall) {
                    int cmp = 0;
                    IVMInstall left = (IVMInstall) e1;
                    IVMInstall right = (IVMInstall) e2;
                    if (cmp == 0) { cmp = compareVersion(left, right); }
                    if (cmp == 0) { cmp = compareAll(left, right); }
                    return cmp;
                }

                return super.compare(viewer, e1, e2);
            }
            
            @Override
            public boolean isSorterProperty(Object element, String property) {
                return true;
            }
        });
        fSortColumn = VERSION_COLUMN;
    }
    
    /**
     * Tie-break chain: case-insensitive name, then case-insensitive absolute path, then version;
     * zero only when all three compare equal.
     */
    private int compareAll(IVMInstall left, IVMInstall right) {
        int cmp = 0;
        if (cmp == 0) { cmp = compareName(left, right); }
        if (cmp == 0) { cmp = compareLocation(left, right); }
        if (cmp == 0) { cmp = compareVersion(left, right); }
        return cmp;
    }
    
    private int compareName(IVMInstall left, IVMInstall right) {
        return left.getName().compareToIgnoreCase(right.getName());
    }
    
    private int compareVersion(IVMInstall left, IVMInstall right) {
        // Negates Version.decreasingVersionCompare, which reverses its order.
        return -Version.decreasingVersionCompare(left.getVersion(), right.getVersion());
    }
    
    private int compareLocation(IVMInstall left, IVMInstall right) {
        // Compares the absolute paths of the executables, ignoring case.
        return left.getInstallLocation().getAbsolutePath().compareToIgnoreCase(
                right.getInstallLocation().getAbsolutePath());
    }


    
    /**
     * Ignores its argument and returns a fresh array from fVMs; the input is expected to be that
     * same list (asserted), so changes to fVMs show up on the next refresh.
     */
    class JREsContentProvider implements IStructuredContentProvider {
        @Override
        public Object[] getElements(Object input) {
            assert Utils.expect(input == fVMs);
            return fVMs.toArray();
        }
        @Override
        public void inputChanged(Viewer v, Object oldInput, Object newInput) {}
        @Override
        public void dispose() {}
    }
    /**
     * Supplies row text with status suffixes, an error icon for bad installs, and a cached bold
     * font for the default install.
     */
    class VMLabelProvider extends LabelProvider
                                 implements ITableLabelProvider, IFontProvider,
                                            IColorProvider
    {
        /**
         * Bold version of the dialog font, created on first use and released in dispose.
         */
        Font bold = null;

        @Override
        public String getColumnText(Object element, int columnIndex) {
            if (element instanceof IVMInstall) {
                IVMInstall vm = (IVMInstall) element;
                // Suffix precedence: the checked row shows "(default)" even when bad; otherwise
                // bad beats unverified. A checked broken install therefore reads "Name (default)".
                if (columnIndex == NAME_COLUMN) {
                    if (fVMList.getChecked(element)) {
                        return vm.getName() + " (default)";
                    } else
                    if (vm.isBad()) {
                        return vm.getName() + " (broken)";
                    } else {
                        if (!vm.isVerified()) {
                            return vm.getName() + " (unverified)";
                        } else {
                            return vm.getName();
                        }
                    }
                } else
                if (columnIndex == LOCATION_COLUMN) {
                    // Shows the full path of the install's executable.
                    return vm.getInstallLocation().getAbsolutePath();
                } else
                if (columnIndex == VERSION_COLUMN) {
                    return "";
                }
            }
    
            return element.toString();
        }
    
        @Override
        public Image getColumnImage(Object element, int columnIndex) {
            // The error icon appears only in the location column. It is a shared workbench image,
            // so this provider does not dispose it.
            if (columnIndex == LOCATION_COLUMN && element instanceof IVMInstall) {
                IVMInstall vm = (IVMInstall) element;
                if (vm.isBad()) {
                    return PlatformUI.getWorkbench().getSharedImages().getImage(ISharedImages.IMG_OBJS_ERROR_TSK);
                }
            }
            return null;
        }

        @Override
        public Font getFont(Object element) {
        	assert dbgLog("Calling fVMList.getFont("+String.valueOf(element)+")");
            if (isDefaultVM(element)) {
            	assert dbgLog("Calling fVMList.getFont("+String.valueOf(element)+"), was default-vm");
                // create the bold font, which is cached and
                // disposed in dispose()
                if (bold == null) {
                    // Font.getFontData returns copies, so setting the bold style on them leaves
                    // the shared dialog font unchanged.
                    Font dialogFont = JFaceResources.getDialogFont();
                    FontData[] fontData = dialogFont.getFontData();
                    for (int i = 0; i < fontData.length; i++) {
                        FontData data = fontData[i];
                        data.setStyle(SWT.BOLD);
                    }
                    Display display = getStandardDisplay();
                    bold = new Font(display, fontData);
                }
                return bold;
            }
            assert dbgLog("Calling fVMList.getFont("+String.valueOf(element)+"), was not default-vm");
            return null;
        }

        @Override
        public void dispose() {
          // Releases the cached bold font, which this provider created, when the viewer disposes
          // its label provider.
          if (bold != null) {
            bold.dispose();
            bold = null;
          }
  
          super.dispose();  
        }

        @Override
        public Color getForeground(Object element) {
            if (isUnmodifiable(element)) {
                Display display = Display.getCurrent();
                return display.getSystemColor(SWT.COLOR_INFO_FOREGROUND);
            }
            return null;
        }

        @Override
        public Color getBackground(Object element) {
            if (isUnmodifiable(element)) {
                Display display = Display.getCurrent();
                return display.getSystemColor(SWT.COLOR_INFO_BACKGROUND);
            }
            return null;
        }
        
        boolean isUnmodifiable(Object element) {
            return false;
        }

    }

    
    

    
    /* (non-Javadoc)
     * @see org.eclipse.jface.preference.FieldEditor#doLoad()
     */
    @Override
    protected void doLoad() {
        // Loads only into an empty model, so a second load keeps unsaved edits. The plugin's
        // verified installs are preferred; otherwise the effective installs are computed from the
        // preference store.
        if (fVMs.isEmpty()) {
            Plugin pluginInstance = Plugin.getDefault();
            VMInstalls vmInstalls;
            VMInstalls verifiedVMs = pluginInstance.getVerifiedVMs();
            if (verifiedVMs != null) {
                vmInstalls = verifiedVMs;
            } else {
                // should not happen; init to provide defaults.
                assert Utils.unexpected();
                vmInstalls = VMInstallsUtils.getEffectiveVMInstalls(getDefaultPathPreferenceName(), getPreferenceName(), getPreferenceStore());
            }
            assert vmInstalls != null;
            setVMInstalls(vmInstalls);
        }
    }


    /**
     * Get the name of the preference storing the default install location.
     * May be null.
     */
    private String getDefaultPathPreferenceName() {
        return iDefaultPathPreferenceName;
    }
    

    /**
     * Set the state of this editor by parsing the preference value s.
     */
    private void setFromPreferenceValue(String s) {
        // Parses the serialized preference value and appends the result to the model through
        // setVMInstalls.
        setVMInstalls(VMInstallsUtils.parseString(s));
    }
    
    /**
     * Set the state of this editor by using vmInstalls.
     */
    public void setVMInstalls(VMInstalls vmInstalls) {
        // Appends to fVMs, which callers are expected to have emptied. The check mark appears only
        // if the default is the same object as one of the listed installs, because isDefaultVM
        // compares by identity.
        assert Utils.expect((fVMs != null && fVMs.isEmpty()));
    	Collections.addAll(fVMs, vmInstalls.getVMInstalls());
        fDefaultVM = vmInstalls.getDefaultVM();
        assert dbgLog("Calling fVMList.refresh(true)");
    	// Needs fVMList to exist already, so this may only run after doFillIntoGrid.
    	fVMList.refresh(true);
        assert dbgLog("Called fVMList.refresh(true)");
    }
    
    /**
     * @return the result of PluginLog.logInfo(message)
     */
    public boolean dbgLog(String message) {
        // Returns the logger's result, so it can sit inside assert statements; logging then
        // happens only when assertions are enabled.
        return PluginLog.logInfo(message);
    }

    public static Display getStandardDisplay() {
    	// Uses the calling thread's display when it has one and falls back to the default display
    	// otherwise.
    	Display display = Display.getCurrent();
    	if (display == null) {
    		// Use a default-display always when outside of UI thread
    		display = Display.getDefault();
    	}
		return display;
    }

    @Override
    protected void doLoadDefault() {
        // Does nothing before the controls exist; the model and default are cleared first, because
        // setVMInstalls appends rather than replaces.
        if (fVMList != null) {
            fVMs.clear();
            fDefaultVM = null;
            String s = getPreferenceStore().getDefaultString(getPreferenceName());
            setFromPreferenceValue(s);
        }
    }

    /* (non-Javadoc)
     * @see org.eclipse.jface.preference.FieldEditor#doStore()
     */
    @Override
    protected void doStore() {
        IVMInstall checkedVM;
        {
            // Takes the default from the viewer's check state, using only the first checked
            // element, or null when nothing is checked.
            Object[] checkedElements = fVMList.getCheckedElements();
            checkedVM = (IVMInstall) (checkedElements.length > 0 ? checkedElements[0] : null);
        }
        List<IVMInstall> vmInstalls = fVMs;
        VMInstalls updatedVMs = new VMInstalls(vmInstalls, checkedVM);
        // Saves to the preference store and publishes the same object as the plugin's verified
        // installs, which the next doLoad reads first.
        Plugin.getDefault().saveVMsToPreferences(updatedVMs, getPreferenceStore(), getPreferenceName(),
                getDefaultPathPreferenceName());
        Plugin.getDefault().setVerifiedVMs(updatedVMs);
    }
    
    
    /**
     * @return the composite holding the buttons
     */ 
    public Composite getButtonBoxControl2(Composite parent) {
        // Builds the button box once; on later calls checkParent requires the same parent. After
        // disposal the listener nulls the button fields, so the next call builds them again.
        if (buttonBox == null) {
            buttonBox = new Composite(parent, SWT.NULL);
            {
                GridLayout layout = new GridLayout(1, false);
                layout.marginWidth = 0;
                layout.marginHeight = 0;
                buttonBox.setLayout(layout);
                buttonBox.setFont(parent.getFont());
                GridData gd = new GridData(SWT.BEGINNING, SWT.BEGINNING, false, false);
                gd.horizontalSpan = 1;
                buttonBox.setLayoutData(gd);
            }
            
            createButtons2(buttonBox);
            
            buttonBox.addDisposeListener(new DisposeListener() {
                    @Override
                    public void widgetDisposed(DisposeEvent event) {
                        fAddButton = null;
                        fRemoveButton = null;
                        fEditButton = null;
                        fCopyButton = null;
                        fSearchButton = null;
                        fTestButton = null;
                        buttonBox = null;
                    }
                });
        } else {
            checkParent(buttonBox, parent);
        }

        return buttonBox;
    
    }

    /* (non-Javadoc)
     * @see org.eclipse.jface.preference.FieldEditor#getNumberOfControls()
     */
    @Override
    public int getNumberOfControls() {
        // The label/table column plus the button-box column.
        return 2;
    }
    
    public Shell getShell() {
        // The shell is reached through the Add button, so this is null before the buttons exist
        // and after they are disposed.
        if (fAddButton == null) {
            return null;
        }
        return fAddButton.getShell();
    }
    
    public void setFocus() {
        fTable.setFocus();
    }
    
    /**
     * Edit needs exactly one highlighted row; Copy, Remove and Verify need at least one. With
     * three rows highlighted, Edit is disabled and the other three are enabled.
     */
    private void enableButtons(SelectionChangedEvent evt) {
        ISelection eventSelection = evt != null ? evt.getSelection() : null;
        IStructuredSelection selection = (IStructuredSelection) fVMList.getSelection();
        assert Utils.expect(eventSelection == null || (eventSelection instanceof IStructuredSelection
                && selection.getFirstElement() == ((IStructuredSelection) eventSelection).getFirstElement()));
        int selectionCount = selection.size();
        fEditButton.setEnabled(selectionCount == 1);
        fCopyButton.setEnabled(selectionCount > 0);
        fRemoveButton.setEnabled(selectionCount > 0);
        fTestButton.setEnabled(selectionCount > 0);
    }
    
    
    public IVMInstall[] getJREs() {
        // Returns a snapshot array; changing it does not affect fVMs.
        return fVMs.toArray(new IVMInstall[fVMs.size()]);
    }
    
    public void setCheckedJRE_(IVMInstall vm) {
    	// Routes through setSelection, so a value equal to the last applied one is ignored.
    	if (vm == null) {
    		setSelection(new StructuredSelection());
    	}
    	else {
    		setSelection(new StructuredSelection(vm));
    	}
    }
    
    /**
     * Returns the checked VM or <code>null</code> if none are checked.
     * @return the checked VM or <code>null</code> if none are checked
     */
    public IVMInstall getCheckedJRE() {
        Object[] objects = fVMList.getCheckedElements();
        if (objects.length == 0) {
            return null;
        }
        // Only the first checked element counts when several are checked.
        return (IVMInstall) objects[0];
    }

    /**
     * Notifies the setSelectionChangedListeners
     */
    private void fireSelectionChanged() {
    	// The event's source is this editor, and its selection is the checked elements from
    	// getSelection.
    	SelectionChangedEvent event = new SelectionChangedEvent(this,
    			getSelection());
    	for (ISelectionChangedListener listener : fSelectionListeners) {
    		listener.selectionChanged(event);
    	}
    }
    
    /**
     * Removes the currently selected VMs from the table and notifies the selected set listeners of the change.
     */
    private void removeVMs() {
        // Copies the highlighted rows before removing them, because removing changes the viewer
        // selection.
        IStructuredSelection selection = (IStructuredSelection) fVMList.getSelection();
        List<IVMInstall> vms = new ArrayList<IVMInstall>();
        Iterator<IVMInstall> iter = selection.iterator();
        while (iter.hasNext()) {
            vms.add(iter.next());
        }
        removeJREs(vms.toArray(new IVMInstall[vms.size()]));
    }
    
    /**
     * Removes the specified JREs from the table and notified the selected set listeners of the change.
     * @param vms the vms to remove 
     */
    public void removeJREs(IVMInstall[] vms) {
        // Removal uses equals; installs not in the list are ignored. refresh(false) then drops
        // their rows, so getSelection reports only checked rows that remain. If nothing is checked
        // and exactly one install is left, that install is checked through setSelection; otherwise
        // listeners are notified directly. For example, removing checked A from [A, B] checks B.
        for (int i = 0; i < vms.length; i++) {
            fVMs.remove(vms[i]);
        }
        fVMList.refresh(false);
        IStructuredSelection curr = (IStructuredSelection) getSelection();
        IVMInstall[] installs = getJREs();
        if (installs.length < 1) {
            // Forgetting the last selection lets a later setSelection apply even if it equals the
            // previous one.
            fPrevSelection = null;
        }
        if (curr.size() == 0 && installs.length == 1) {
            setSelection(new StructuredSelection(installs[0]));
        } else {
            fireSelectionChanged();
        }
        
        fVMList.refresh(true);
    }

    /**
     * Runs verifyVM synchronously on the calling thread with a busy cursor, and hands its result
     * out of the runnable through the holder.
     */
    public static Pair<IStatus, IVMInstall> busyVerifyVM(final IVMInstall vmInstall) {
        final Singleton<Pair<IStatus, IVMInstall>> holder = new Singleton<>();
        BusyIndicator.showWhile(null, new Runnable() {
            @Override public void run() {
                holder.a = verifyVM(vmInstall);
            }});
        return holder.a;
    }
    
    public static List<Pair<IStatus, IVMInstall>> busyVerifyVM(final IVMInstall[] vmInstalls) {
        // Results are in input order, one per install, so callers can pair them by index. An empty
        // array yields an empty list without a busy cursor.
        final List<Pair<IStatus, IVMInstall>> result = new ArrayList<>(vmInstalls.length);
        if (vmInstalls.length > 0) {
            // Only busy and run if given vmInstalls is nonempty
            BusyIndicator.showWhile(null, new Runnable() {
                    @Override public void run() {
                        for (IVMInstall vmInstall : vmInstalls) {
                            result.add(verifyVM(vmInstall));
                        }
                    }});
        }
        return result;
    }
    
    /**
     * Returns a status together with a possibly updated install. If the path is not an executable
     * file, the result is a warning and the install is returned unchanged. Otherwise
     * SP_LIBRARY_DIR is queried from the running executable: success gives an install marked OK
     * with that library directory; failure gives a warning and an install marked bad.
     */
    public static Pair<IStatus, IVMInstall> verifyVM(IVMInstall vmInstall) {
        IStatus status = Status.OK_STATUS;
        
        File prologExe = vmInstall.getInstallLocation();
        if (status.isOK() && (!prologExe.isFile()
                              || !prologExe.canExecute())) {
            status = PluginLog.createStatus(IStatus.WARNING, 0,
                    "The chosen development system is not an executable file", null);
        }
        IVMInstall updatedVM = vmInstall;

        if (status.isOK()) {
            String libraryDir;
            try {
                libraryDir = PrologProcessUtils.
                        queryPrologPathVariable(prologExe, "SP_LIBRARY_DIR");
            } catch (CoreException e) {
                // A failed query is logged and treated like a system that could not be started.
                PluginLog.log(e);
                libraryDir = null;
            }
            if (libraryDir==null && status.isOK()) {
                status = PluginLog.createStatus(IStatus.WARNING, 0,
                        "The chosen development system could not be started", null);
            }
            if (libraryDir != null && status.isOK()) {
                updatedVM = vmInstall.withOK().withLibraryDir(new File(libraryDir));
            } else {
                updatedVM = vmInstall.withBad(true);
            }
        }
        return Pair.create(status, updatedVM);
    }

    
    /**
     * Lets an IStructuredSelection be used in a for-each loop with a chosen element type; the cast
     * is unchecked, so a wrong type shows up as a ClassCastException where elements are used.
     */
    public static final class SelectionIterable<T> implements Iterable<T> {
        private final IStructuredSelection iSelection;

        public static <T> SelectionIterable<T> valueOf(IStructuredSelection selection) {
            return new SelectionIterable<T>(selection);
        }

        private SelectionIterable(IStructuredSelection selection) {
            iSelection = selection;
        }

        @Override
        public Iterator<T> iterator() {
            // unchecked conversion from the selection's raw iterator
            Iterator<T> iterator = iSelection.iterator();
            return iterator;
        }
    }


    /**
     * Verifies every highlighted install, then puts the results into the model. Successful ones
     * are marked OK; failures are marked bad and unverified; installs that were not highlighted
     * stay as they are. Highlighting and the default follow the replacement objects.
     */
    protected void test() {
        Set<IVMInstall> verified = new HashSet<>();
        Set<IVMInstall> bad = new HashSet<>();
        IStructuredSelection newSelection = (IStructuredSelection) fVMList.getSelection();
        List<IVMInstall> selectedVMs = new ArrayList<IVMInstall>(newSelection.size());
        for (IVMInstall vmInstall : SelectionIterable.<IVMInstall>valueOf(newSelection)) {
            selectedVMs.add(vmInstall);
        }
        IVMInstall[] vmInstalls = selectedVMs.toArray(new IVMInstall[selectedVMs.size()]);
        List<Pair<IStatus, IVMInstall>> statuses = busyVerifyVM(vmInstalls);
        IStatus badStatus = null;
        Map<IVMInstall, IVMInstall> updates = new HashMap<>();
        // statuses and vmInstalls share indices, so index i maps the original install to its
        // verified copy.
        for (int i=0; i<statuses.size(); i++) {
            Pair<IStatus, IVMInstall> pair = statuses.get(i);
            IStatus status = pair.getA();
            IVMInstall updatedVMInstall = pair.getB();
            IVMInstall vmInstall = vmInstalls[i];
            updates.put(vmInstall, updatedVMInstall);
            if (status.isOK()) {
                verified.add(vmInstall);
            } else {
                bad.add(vmInstall);
                if (badStatus==null) {
                    badStatus = status;
                }
            }
        }


        // Update fVMs, fVMList and selection
        boolean listChanged = false;
        Set<IVMInstall> oldSelectedVMs = new HashSet<>(selectedVMs);
        Set<IVMInstall> newSelectedVMs = new HashSet<>();
        boolean selectionChanged = false;
        // Iterates over a copy of fVMs, because the loop removes and appends entries in the list
        // itself.
        for (IVMInstall vmInstall : fVMs.toArray(new IVMInstall[fVMs.size()])) {
            IVMInstall updatedVMInstall = null;
            if (verified.contains(vmInstall)) {
                updatedVMInstall = updates.get(vmInstall).withOK();
            } else
            if (bad.contains(vmInstall)) {
                updatedVMInstall = updates.get(vmInstall)
                    .withBad(true).withVerified(false);
            } else {
                assert Utils.invariant(!updates.containsKey(vmInstall));
                updatedVMInstall = vmInstall;
            }
            // Only highlighted installs go into the new highlight set; selectionChanged marks that
            // at least one of them was replaced by a new object.
            if (oldSelectedVMs.contains(vmInstall)) {
                newSelectedVMs.add(updatedVMInstall);
                if (vmInstall != updatedVMInstall) {
                    selectionChanged = true;
                }
            }
            if (updatedVMInstall != vmInstall) {
                fVMs.remove(vmInstall);
                fVMs.add(updatedVMInstall);
                listChanged = true;
                // Keeps the default pointing at the replacement, since check marks are matched by
                // identity.
                if (fDefaultVM == vmInstall) {
                    fDefaultVM = updatedVMInstall;
                }
            }
        }
        boolean needRefresh = false;
        if (listChanged) {
            needRefresh = true;
        }
        if (selectionChanged) {
            fVMList.refresh(false); // because may have moved
            fVMList.setSelection(new StructuredSelection(newSelectedVMs.toArray()));
            needRefresh = true;
        }
        if (needRefresh) {
            fVMList.refresh(true);
        }
    }

    
	/**
	 * Lets the user pick a root directory (starting at the home directory), searches it in a
	 * cancellable progress dialog, and appends installs whose executables are not yet in fVMs. The
	 * found installs are then highlighted: the newly added ones, or when none are new, the
	 * existing ones at the found locations.
	 */
	protected void search() {
        boolean isMacOSX = "macosx".equals(Platform.getOS());
		DirectoryDialog dialog = new DirectoryDialog(getShell(), SWT.SHEET);
		dialog.setMessage("Select a directory to search in:");
		dialog.setText("Directory Selection");
        dialog.setFilterPath(System.getProperty("user.home"));
        String path = dialog.open();
        if (path == null) {
            return;
        }
        
        // Executable paths already in the model; found executables equal to one of these are not
        // added again.
        Set<File> knownExeLocations = new HashSet<>();
        Set<File> existingLocations = new HashSet<>();
        for (Iterator<IVMInstall> vmIterator = fVMs.iterator(); vmIterator
                .hasNext();) {
            IVMInstall vm = vmIterator.next();
            File installLocationExe = vm.getInstallLocation();
            knownExeLocations.add(installLocationExe);
            if (installLocationExe.exists()) {
                File binDir = installLocationExe.getParentFile();
                if (binDir != null && "bin".equals(binDir.getName())) {
                    File installLocation = binDir.getParentFile();
                    if (installLocation != null) {
                        existingLocations.add(installLocation);
                    }
                }
            }
        }
        final File rootDir = new File(path);
        LinkedHashSet<File> allFoundExes = new LinkedHashSet<>();
        try {
            // Progress dialog whose cancel button is relabelled Stop, keeping the base dialog's
            // cursor and enablement handling.
            ProgressMonitorDialog progress =
                new ProgressMonitorDialog(getShell()) {
                // Version with stop instead of cancel...
                protected void createCancelButton(Composite parent) {
                    cancel = createButton(parent,
                            IDialogConstants.CANCEL_ID,
                            IDialogConstants.STOP_LABEL, true);

                    if (arrowCursor == null) {
                        arrowCursor = new Cursor(cancel.getDisplay(), SWT.CURSOR_ARROW);
                    }
                    cancel.setCursor(arrowCursor);
                    setOperationCancelButtonEnabled(enableCancelButton);
                }
            };
            // Runs in a forked thread; allFoundExes is read only after run returns. Stop makes the
            // traversal return with what it has found so far, and an InterruptedException instead
            // ends this method without changing anything.
            progress.run(true, true, new IRunnableWithProgress() {
                    @Override public void run(IProgressMonitor monitor) {
                        monitor.beginTask("Searching...", IProgressMonitor.UNKNOWN);
                        search(rootDir, allFoundExes, Collections.<File>emptySet(), monitor);
                        monitor.done();
                    }});
        } catch (InvocationTargetException e) {
            PluginLog.log(e);
        } catch (InterruptedException e) {
            assert Utils.noop();
            return;
        }
        // A LinkedHashSet keeps discovery order, so new installs are added breadth-first from the
        // root.
        LinkedHashSet<File> newFoundExes = new LinkedHashSet<>(allFoundExes);
        newFoundExes.removeAll(knownExeLocations);
        if (newFoundExes.isEmpty()) {
            if (allFoundExes.isEmpty()) {
                // Ampersands are doubled so the message shows them literally instead of as
                // mnemonic markers.
                String messagePath = path.replaceAll("&", "&&");
                MessageDialog.openInformation(getShell(),
		                "Information",
		                NLS.bind("No SICStus installations found in {0}", new String[] { messagePath }));
            } else {
            String messagePath = path.replaceAll("&", "&&");
            MessageDialog.openInformation(getShell(),
                    "Information",
                    NLS.bind("No new SICStus installations found in {0} ({1} already in list)", new String[] { messagePath, String.valueOf(allFoundExes.size()) }));
            }
        }
        // Found {a, b} with {a} known adds b and highlights it. Found {a} with {a} known first
        // shows the already-in-list message, then highlights the existing install at a.
        if (!allFoundExes.isEmpty()) {
            List<IVMInstall> newInstalls = new ArrayList<>();
            for (File foundExe : newFoundExes) {
                newInstalls.add(new VMInstall(foundExe));
            }
            fVMs.addAll(newInstalls);
            fVMList.setInput(fVMs);
            if (!allFoundExes.isEmpty()) {
                List<IVMInstall> selected;
                if (newInstalls.isEmpty()) {
                    // No new installs were added. Select all installs matching the found locations:
                    selected = new ArrayList<>(allFoundExes.size());
                    for (IVMInstall vm : fVMs) {
                        if (allFoundExes.contains(vm.getInstallLocation())) {
                            selected.add(vm);
                        }
                    }
                } else {
                    // Select the newly added installs:
                    selected = newInstalls;
                }
                assert Utils.invariant(!selected.isEmpty());
                // The second argument reveals the highlighted rows.
                fVMList.setSelection(new StructuredSelection(selected.toArray()),
                        true);
                fVMList.refresh(true);
            }
        }
    }


    /**
     * Search directory breadth-first for SICStus Prolog executables. Adds
     * found executables to foundExes.
     */
    private void search(File directory, Collection<File> foundExes, Set<File> ignore, IProgressMonitor monitor) {
        // Breadth-first traversal: a directory that validateInstallLocation accepts contributes
        // its executable and is not searched further. Otherwise its non-hidden subdirectories are
        // queued, provided they are real directories and not symbolic links, which keeps the walk
        // out of linked cycles.
        SubMonitor sm = SubMonitor.convert(monitor);
        try {
            if (sm.isCanceled()) {
                return;
            }
            Deque<File> dirQueue = new ArrayDeque<>();
            dirQueue.add(directory);
            while (!dirQueue.isEmpty()) {
                if (sm.isCanceled()) {
                    return;
                }
                // The total is unknown, so each step resets the remaining work to keep the
                // progress bar moving without reaching the end.
                sm.setWorkRemaining(1000);
                File subDir = dirQueue.removeFirst();
                try {
                    // Shows the count so far and the current directory; if the canonical path
                    // cannot be resolved, the sub-task text is just left as it was.
                    sm.subTask(NLS.bind("Found {0} \u2013 Searching {1}", new String[] { Integer.toString(foundExes.size()), subDir.getCanonicalPath().replaceAll("&", "&&") }));
                } catch (final IOException e) { }
                if (ignore.contains(subDir)) {
                    // Don't complain, silently ignore.
                } else {
                    // Don't descend if location itself is suitable:
                    boolean validLocation = false;
                    File foundExe = PrologProcessUtils.validateInstallLocation(subDir);
                    if (foundExe != null) {
                        foundExes.add(foundExe);
                        validLocation = true;
                    }
                    if (!validLocation) {
                        // listFiles returns null when the directory cannot be read, and such
                        // directories are skipped.
                        File[] children = subDir.listFiles();
                        if (children != null) { // happens e.g. if subDir is unreadable
                            for (File child : children) {
                                if (child.isDirectory()) {
                                    boolean okToDescend = false;
                                    if (!child.isHidden()) {
                                        try {
                                            // NOFOLLOW_LINKS reads the link itself, so a symbolic
                                            // link to a directory reports isSymbolicLink and is
                                            // not queued.
                                            BasicFileAttributes attributes =
                                                Files.readAttributes(child.toPath(),
                                                        BasicFileAttributes.class,
                                                        LinkOption.NOFOLLOW_LINKS);
                                            if (attributes.isDirectory()
                                                && !attributes.isSymbolicLink()) {
                                                okToDescend = true;
                                            } else {
                                                assert Utils.noop();
                                            }
                                        } catch (final IOException e) {
                                            PluginLog.logError(e);
                                        }
                                    } else {
                                        assert Utils.noop();
                                    }
                                    if (okToDescend) {
                                        // Descend; use addLast for breadth-first
                                        dirQueue.addLast(child);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        } finally {
            // Marks the caller's monitor done on every exit path, including cancellation.
            if (monitor != null) {
                monitor.done();
            }
        }
    }

    
    /**
     * @return true if element is non-null and is (==) the default VM
     * of this list.
     */
    private boolean isDefaultVM(Object element) {
        // Identity test against fDefaultVM; null yields false.
        if (element == null) {
            assert Utils.unexpected();
            return false;
        }
        if (element == fDefaultVM) {
            return true;
        }
        return false;
    }
    
}
