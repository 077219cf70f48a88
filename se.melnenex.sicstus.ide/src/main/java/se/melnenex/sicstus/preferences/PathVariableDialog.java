/*
 * Modal dialog for creating or editing one file search path variable. The raw name may carry a
 * "#<n>" suffix, so one name can map to several locations; the location is typed or picked with
 * file or folder choosers. Each edit trims the field's text into iRawVariableName or
 * iVariableValue and revalidates both fields. OK is enabled only when the manager accepts the base
 * name, no other variable already uses the raw name, and the location is non-empty. The two
 * validators share validationStatus and validationMessage, so an error found by one is not
 * overwritten by the other. Callers read the result through the getters after the dialog closes.
 */
package se.melnenex.sicstus.preferences;

import java.util.HashSet;
import java.util.Set;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.IMessageProvider;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

import se.melnenex.sicstus.core.IFileSearchPathVariableManager;
import se.melnenex.sicstus.utils.Pair;
import se.melnenex.sicstus.utils.Utils;

/**
 * A dialog to enter a variable name and path value. Validation of the entered
 * name is performed as it's typed (as with InputDialog).
 */
public class PathVariableDialog extends TitleAreaDialog {

    private Button okButton;

    private Label variableNameLabel;

    private Label variableValueLabel;

    private Text variableNameField;

    private Text variableValueField;

    private Button fileButton;

    private Button folderButton;
    
    /**
     * Either NEW_VARIABLE or EXISTING_VARIABLE. It sets whether OK starts enabled and whether
     * createDialogArea validates the location at once.
     */
    private final int iDialogType;
    /**
     * Bit mask: bit 1 allows files and bit 2 allows folders. A clear bit disables the matching
     * chooser button.
     */
    private final int iVariableType;
    private final boolean iNewVariable;

    private final IFileSearchPathVariableManager iPathVariableManager;

    /** All raw file_search_path variables names, case-sensitive. */
    private final Set<String> iRawNamesInUse;

    /**
     * Trimmed text of the name field, starting as the name passed in.
     */
    private String iRawVariableName;

    /**
     * The value associated with the variable. Never <code>null</code>.
     */
    private String iVariableValue;
    
    /**
     * The name the dialog opened with. Finding it in iRawNamesInUse is not a clash, so an edited
     * variable may keep its own name.
     */
    private final String iOriginalRawVariableName;

    /**
     * IMessageProvider severity shared by both validators. While it is ERROR, both return false
     * without rechecking, until the next field edit resets it to NONE.
     */
    private int validationStatus;

    private String validationMessage;

    /**
     * Set only after the triggering edit has been validated, so an empty name is not reported on
     * the very first edit.
     */
    private boolean nameEntered = false;

    /**
     * Works like nameEntered, but for the location field.
     */
    private boolean locationEntered = false;

    private final String standardMessage;

    public static final int NEW_VARIABLE = 1;
    public static final int EXISTING_VARIABLE = 2;

    /**
     * Creates a variable creation dialog.
     * 
     * @param parentShell
     *            shell to parent the dialog on
     * @param dialogType NEW_VARIABLE or EXISTING_VARIABLE 
     */
    public PathVariableDialog(Shell parentShell, int dialogType, int variableType,
            IFileSearchPathVariableManager pathVariableManager, Set<String> rawNamesInUse, String rawVariableName,
            String variableValue) {
        super(parentShell);
        iDialogType = dialogType;
        iNewVariable = dialogType == NEW_VARIABLE;
        iVariableType = variableType;
        iPathVariableManager = pathVariableManager;
        // The caller's set is copied, so later changes to it cannot affect the duplicate check.
        iRawNamesInUse = new HashSet<String>(rawNamesInUse);
        // These checks sit inside assert statements, so they are evaluated only when assertions
        // are enabled.
        assert Utils.invariant(rawVariableName != null);
        assert Utils.invariant(variableValue != null);
        iRawVariableName = rawVariableName;
        iOriginalRawVariableName = rawVariableName;
        iVariableValue = variableValue;
        if (iNewVariable) 
            standardMessage = "Enter a new variable name and its associated location.\nSuffix the name with #<n>, e.g. \"mypath#1\", \"mypath#2\", in order to associate a name with more than one location.";
        else 
            standardMessage = "Edit variable's name and path value.\nSuffix the name with #<n>, e.g. \"mypath#1\", \"mypath#2\", in order to associate a name with more than one location.";
    }

    /* (non-Javadoc)
     * @see org.eclipse.jface.window.Window#configureShell(org.eclipse.swt.widgets.Shell)
     */
    @Override
	protected void configureShell(Shell shell) {
        super.configureShell(shell);
        if (iNewVariable) {
				shell.setText("New File Search Path");
        } else {
				shell.setText("Edit File Search Path");
        }
    }

    /*
     * (non-Javadoc) Method declared on Dialog.
     */
    @Override
	protected Control createDialogArea(Composite parent) {

        Composite parentComposite = (Composite) super.createDialogArea(parent);

        initializeDialogUnits(parentComposite);

        Composite contents = createComposite(parentComposite);

        createWidgets(contents);

        // The value 2 is EXISTING_VARIABLE. Both fields already hold values, so they count as
        // entered, and checking the location now also displays the standard message.
        if (iDialogType == 2) { // Edit existing
            locationEntered = true;
            nameEntered = true;
            validateVariableValue();
        }

        Dialog.applyDialogFont(parentComposite);

        return contents;
    }

    /**
     * Create the top level composite for the dialog area.
     * 
     * @param parentComposite
     * 
     * @return the composite
     */
    private Composite createComposite(Composite parentComposite) {
        Composite contents = new Composite(parentComposite, SWT.NONE);
        // Three columns per row: the label, the text field, and a third cell that holds the
        // chooser buttons on the location row.
        contents.setLayout(new GridLayout(3, false));
        contents.setLayoutData(new GridData(GridData.FILL_BOTH));
        if (iNewVariable) {
            setTitle("Define a new file search path");
        } else {
            setTitle("Edit an Existing File Search Path");
        }
        setMessage(standardMessage);
        return contents;
    }

    /**
     * Create the widgets of the dialog.
     * 
     * @param contents
     */
    private void createWidgets(Composite contents) {

        String nameLabelText = "Name";
        String valueLabelText = "Location";

        variableNameLabel = new Label(contents, SWT.LEFT);
        variableNameLabel.setText(nameLabelText);

        variableNameField = new Text(contents, SWT.SINGLE | SWT.BORDER);
        // The text is set before the listener is added, so filling in the initial value does not
        // trigger validation while okButton is still null.
        variableNameField.setText(iRawVariableName);
        variableNameField.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        variableNameField.addModifyListener(new ModifyListener() {
            public void modifyText(ModifyEvent event) {
                variableNameModified();
            }
        });
        // Dummy widget for column div.
        new Label(contents, SWT.LEFT);

        variableValueLabel = new Label(contents, SWT.LEFT);
        variableValueLabel.setText(valueLabelText);

        variableValueField = new Text(contents, SWT.SINGLE | SWT.BORDER);
        variableValueField.setText(iVariableValue);
        variableValueField.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        variableValueField.addModifyListener(new ModifyListener() {
            public void modifyText(ModifyEvent event) {
                variableValueModified();
            }
        });

        Composite buttonsComposite = new Composite(contents, SWT.NONE);
        buttonsComposite.setLayoutData(new GridData(SWT.END, SWT.CENTER, false, false));
        GridLayout layout = new GridLayout(2, true);
        layout.marginWidth = 0;
        layout.marginHeight = 0;
        buttonsComposite.setLayout(layout);

        fileButton = new Button(buttonsComposite, SWT.PUSH);
        fileButton.setText("File\u2026");
        fileButton.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false));
        // For example, a variable type of 2 disables File… and leaves Folder… enabled.
        if ((iVariableType & 1) == 0) {
            // must be folder
            fileButton.setEnabled(false);
        }
        fileButton.addSelectionListener(new SelectionAdapter() {

            public void widgetSelected(SelectionEvent e) {
                selectFile();
            }
        });

        folderButton = new Button(buttonsComposite, SWT.PUSH);
        folderButton.setText("Folder\u2026");
        folderButton.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false));
        if ((iVariableType & 2) == 0) {
            // must be file
            folderButton.setEnabled(false);
        }
        folderButton.addSelectionListener(new SelectionAdapter() {

            public void widgetSelected(SelectionEvent e) {
                selectFolder();
            }
        });
    }

    /**
     * The name field has been modified. Revalidate.
     */
    private void variableNameModified() {
        // Resetting the status to NONE lets both checks run afresh. With &&, the value check is
        // skipped once the name fails, so the name error stays on display. For example, typing "a"
        // as a new name passes the name check, then the empty, untouched location sets the
        // standard message and OK stays disabled.
        iRawVariableName = variableNameField.getText().trim();
        validationStatus = IMessageProvider.NONE;
        okButton.setEnabled(validateVariableName() && validateVariableValue());
        nameEntered = true;
    }

    /**
     * The value field has been modified. Revalidate.
     */
    private void variableValueModified() {
        iVariableValue = variableValueField.getText().trim();
        validationStatus = IMessageProvider.NONE;
        // Here the value is checked first, so an empty location's error takes precedence and the
        // name is not checked.
        okButton.setEnabled(validateVariableValue() && validateVariableName());
        locationEntered = true;
    }

    /**
     * Open a folder selection dialog. If the user selects a folder, set the new
     * value in the locationField.
     */
    private void selectFolder() {
        DirectoryDialog dialog = new DirectoryDialog(getShell(), SWT.SHEET);
        dialog.setMessage("Select a folder for the file search path.");
        // The chooser opens at the current location.
        dialog.setFilterPath(iVariableValue);
        String res = dialog.open();
        if (res != null) {
            // The choice is stored as an absolute OS path. setText then fires the modify listener,
            // which trims the text and revalidates.
            iVariableValue = new Path(res).makeAbsolute().toOSString();
            variableValueField.setText(iVariableValue);
        }
    }

    /**
     * Open a file selection dialog. If the user selects a file, set the new
     * value in the locationField.
     */
    private void selectFile() {
        FileDialog dialog = new FileDialog(getShell(), SWT.SHEET | SWT.OPEN);
        dialog.setFilterPath(iVariableValue);
        String res = dialog.open();
        if (res != null) {
            iVariableValue = new Path(res).makeAbsolute().toOSString();
            variableValueField.setText(iVariableValue);
        }
    }

    /* (non-Javadoc)
     * @see org.eclipse.jface.dialogs.Dialog#createButtonsForButtonBar(org.eclipse.swt.widgets.Composite)
     */
    @Override
	protected void createButtonsForButtonBar(Composite parent) {
        okButton = createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL, true);
        // A new variable starts with OK disabled until an edit validates; an existing one starts
        // with OK enabled.
        okButton.setEnabled(iDialogType == EXISTING_VARIABLE);
        createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false);
    }

    /**
     * Validates the variable name.
     * 
     * @return <code>true</code> if name is ok, <code>false</code>
     *         otherwise.
     */
    private boolean validateVariableName() {
        boolean allowFinish = false;

        // An error already found in this round blocks further checks, so its message stays
        // visible.
        if (validationStatus == IMessageProvider.ERROR) {
            return false;
        }

        String message = standardMessage;
        int newValidationStatus = IMessageProvider.NONE;
        String rawVariableName = iRawVariableName;
        // Part A is the base name checked by the manager; part B is the sort key quoted in the
        // duplicate message.
        Pair<String,String> parts = PathVariablesGroup.splitRawVariableName(rawVariableName);
        String variableName = parts.getA();
        String variableSortKey = parts.getB();

        // Before the first edit, an empty name is silent: the status stays NONE, but allowFinish
        // stays false.
        if (variableName.length() == 0) {
            // Not entered anything yet
            if (nameEntered) {
                newValidationStatus = IMessageProvider.ERROR;
                message = "A file search path name cannot be empty";
            }
        } else {
            IStatus status = iPathVariableManager.validateName(variableName);
            if (!status.isOK()) {
                newValidationStatus = IMessageProvider.ERROR;
                message = status.getMessage();
            } else {
                // is the variable name already in use?
                // _.iRawNamesInUse must not be changed while the dialog is open.
                // Ensure that comparison is case-sensitive
                if (iRawNamesInUse.contains(rawVariableName) && !rawVariableName.equals(iOriginalRawVariableName)) {
                    // When the raw name equals the base name, no suffix was given, so the message
                    // does not mention a number.
                    if (rawVariableName.equals(variableName)) {
                        message = "There is already a variable with this name.";
                    } else {
                        message = new StringBuilder("There is already a variable with this name, numbered ")
                            .append(variableSortKey)
                            .append(".")
                            .toString();
                    }
                    newValidationStatus = IMessageProvider.ERROR;
                } else {
                    allowFinish = true;
                }
            }
        }

        // The status is replaced only when nothing is recorded yet or this check found an error,
        // so an earlier error is never downgraded.
        if (validationStatus == IMessageProvider.NONE ||
            (newValidationStatus == IMessageProvider.ERROR)) {
            validationStatus = newValidationStatus;
            validationMessage = message;
        }

        // On success the message is left to the value check, which always calls setMessage.
        if (!allowFinish) {
            setMessage(validationMessage, validationStatus);
        }

        return allowFinish;
    }

    /**
     * Validates the value field.
     * 
     * @return <code>true</code> if value is ok, <code>false</code>
     *         otherwise.
     */
    private boolean validateVariableValue() {
        boolean allowFinish = false;

        if (validationStatus == IMessageProvider.ERROR) {
            return false;
        }

        String message = standardMessage;
        int newValidationStatus = IMessageProvider.NONE;
        if (iVariableValue.length() == 0) {
            if (locationEntered) {
                newValidationStatus = IMessageProvider.ERROR;
                message = "A file search path cannot be empty";
            }
        } else {
            allowFinish = true;
        }

        // The > comparison works because IMessageProvider's constants rise with severity, from
        // NONE (0) to ERROR (3).
        if (validationStatus == IMessageProvider.NONE || newValidationStatus > validationStatus) {
            validationStatus = newValidationStatus;
            validationMessage = message;
        }

        // Called on every path, so after a passing name check this either restores the standard
        // message or shows the location error.
        setMessage(validationMessage, validationStatus);
        return allowFinish;
    }

    /** 
     * @return raw file search path variable name, never <code>null</code>.
     */
    public String getRawVariableName() {
        return iRawVariableName;
    }

    /**
     * @return file search path value, never <code>null</code>.
     */
    public String getVariableValue() {
        return iVariableValue;
    }

    /* (non-Javadoc)
     * @see org.eclipse.jface.window.Window#isResizable()
     */
    @Override
	protected boolean isResizable() {
        return true;
    }

}
