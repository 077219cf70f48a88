package se.melnenex.sicstus.preferences;

import java.io.File;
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
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

import se.melnenex.sicstus.core.ISystemPropertyManager;
import se.melnenex.sicstus.utils.Pair;
import se.melnenex.sicstus.utils.Utils;

/**
 * Dialog to prompt user for a SICStus Prolog configuration name and/or executable path.
 */
public class EditInstallDialog extends TitleAreaDialog {

	/**
	 * OK button widget.
	 */
	private Button okButton;

	private Label variableNameLabel;
	private Label variableValueLabel;
	private Text variableNameField;
	private Text variableValueField;
	private Button fileButton;
	private int type;
	/**
	 * String entered as the variable name.  Default value is
	 * <code>""</code>, which is used by the new variable dialog.
	 */
	private String variableName;

	private String path;
	/**
	 * The original name, for the case when the user wishes to edit the name
	 */
	private String originalName;

	/**
	 * Boolean indicating if this is a new configuration or an edit of an existing one.
	 */
	private boolean newVariable;

	/**
	 * The SystemPropertyManager instance to use for validating the variable name, or null.
	 */
	private ISystemPropertyManager pathVariableManager;

	/**
	 * The set of currently used names.
	 */
	private Set<String> namesInUse;

	private int validationStatus;

	private String validationMessage;
	/**
	 * a flag to prevent validation before the user has entered
	 * something -- prevents getting an error as soon as the dialog appears
	 */
	private boolean nameEntered = false;

	private final String standardMessage;

	private Button iVerifyButton;
	private IVMInstall iVMInstall;

	public final static int NEW_CONFIGURATION = 1;
	public final static int EXISTING_CONFIGURATION = 2;

	/**
	 * Constructor for dialog that creates a new configuration (vm is null)
	 * or edits an existing one.
	 *
	 * @param shell parent shell
	 */
	public EditInstallDialog(Shell shell, IVMInstall vm, Set<String> namesInUse) {
		super(shell);
		// A null vm means a new configuration. Any other value means an existing one is being
		// edited.
		this.type = vm == null ? NEW_CONFIGURATION : EXISTING_CONFIGURATION;
		assert Utils.invariant(vm != null || type == NEW_CONFIGURATION);
		iVMInstall = vm;
		this.newVariable = (type == NEW_CONFIGURATION);
		this.variableName = vm != null ? vm.getName() : "";
		this.setPath(vm != null ? vm.getInstallLocation().getAbsolutePath() : "");
		this.namesInUse = namesInUse;
		if(newVariable) {
			standardMessage = "Select a path to a SICStus executable.";
		} else {
			standardMessage = "Change the name or the path to the SICStus executable.";
		}
	}

	/*
	 * Sets the dialog title.
	 *
	 * @see Window#configureShell(Shell)
	 */
	@Override
	protected void configureShell(Shell shell) {
		super.configureShell(shell);
		if(newVariable) {
			shell.setText("New SICStus Prolog Configuration");
		} else {
			shell.setText("Edit SICStus Prolog Configuration");
		}
	}

	/**
	 * Creates and returns the contents of the upper part of this dialog
	 *
	 * @param parent The parent composite to contain the dialog area
	 * @return the dialog area control
	 */
	@Override
	protected Control createDialogArea(Composite parent) {
		Composite parentComposite = (Composite)super.createDialogArea(parent);
		// Create the main composite for this dialog
		initializeDialogUnits(parentComposite);
		Composite contents = createComposite(parentComposite);
		createWidgets(contents);

		if (type == EXISTING_CONFIGURATION) {
			// An existing configuration is treated as already named, and its stored path is
			// checked at once so a bad path shows its error when the dialog opens.
			nameEntered = true;
			validateVariableValue();
		}

		Dialog.applyDialogFont(parentComposite);
		return contents;
	}

	/**
	 * @param parentComposite
	 * @return the main composite for this dialog
	 */
	private Composite createComposite(Composite parentComposite) {
		Composite contents = new Composite(parentComposite, SWT.NULL);
		// Three columns: label, field, and a third cell that holds the buttons on the path row.
		contents.setLayout(new GridLayout(3, false));
		contents.setLayoutData(new GridData(GridData.GRAB_HORIZONTAL | GridData.GRAB_VERTICAL
		        | GridData.HORIZONTAL_ALIGN_FILL | GridData.VERTICAL_ALIGN_FILL));

		if (newVariable) {
			setTitle("Define a new SICStus Prolog Configuration");
		} else {
			setTitle("Edit an Existing SICStus Prolog Configuration");
		}
		setMessage(standardMessage);
		return contents;
	}

	private void createWidgets(Composite contents) {
		String nameLabelText = "Name";
		String valueLabelText = "Path";

		variableNameLabel = new Label(contents, SWT.LEFT);
		variableNameLabel.setText(nameLabelText);

		variableNameField = new Text(contents, SWT.SINGLE | SWT.BORDER);
		variableNameField.setText(variableName);
		GridData data = new GridData(SWT.FILL, SWT.CENTER, true, false);
		variableNameField.setLayoutData(data);

		// The listener is added after setText, so the initial value fires no validation. okButton
		// does not exist until createButtonsForButtonBar, which runs after the dialog area is
		// built.
		variableNameField.addModifyListener(new ModifyListener() {

			/* (non-Javadoc)
			 * @see org.eclipse.swt.events.ModifyListener#modifyText(org.eclipse.swt.events.ModifyEvent)
			 */
			@Override
			public void modifyText(ModifyEvent event) {
				variableNameModified();
			}
		});

		// This empty label fills the third cell of the name row so the path label starts a new
		// row.
		new Label(contents, SWT.LEFT);

		variableValueLabel = new Label(contents, SWT.LEFT);
		variableValueLabel.setText(valueLabelText);

		variableValueField = new Text(contents, SWT.SINGLE | SWT.BORDER);
		variableValueField.setText(getPath());
		data = new GridData(SWT.FILL, SWT.CENTER, true, false);
		variableValueField.setLayoutData(data);

		variableValueField.addModifyListener(new ModifyListener() {

			/* (non-Javadoc)
			 * @see org.eclipse.swt.events.ModifyListener#modifyText(org.eclipse.swt.events.ModifyEvent)
			 */
			@Override
			public void modifyText(ModifyEvent event) {
				variableValueModified();
			}
		});

		Composite buttonsComposite = new Composite(contents, SWT.NONE);
		buttonsComposite.setLayoutData(new GridData(SWT.END, SWT.CENTER, false, false));

		// Two equal-width columns give File and Verify the same width.
		GridLayout layout = new GridLayout(2, true);
		layout.marginWidth = 0;
		layout.marginHeight = 0;
		buttonsComposite.setLayout(layout);

		fileButton = new Button(buttonsComposite, SWT.PUSH);
		fileButton.setText("File…");
		fileButton.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false));
		fileButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				selectFile();
			}
		});

		iVerifyButton = new Button(buttonsComposite, SWT.PUSH);
		iVerifyButton.setText("Verify");
		iVerifyButton.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false));
		iVerifyButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				verify();
			}
		});
	}

	/**
	 * Set validationStatus and validationMessage correctly given the current state.
	 * Enable OK and Verify buttons as appropriate.
	 */
	private void variableNameModified() {
		variableName = variableNameField.getText();
		// Resetting to NONE is needed because both validators return false right away while an
		// ERROR from an earlier edit is still stored.
		validationStatus = IMessageProvider.NONE;
		enableButtons();
		// This is set after validation, so clearing the name on the very first edit does not yet
		// report it as empty.
		nameEntered = true;
	}

	private void enableButtons() {
		// Name is checked before path. If the name fails with ERROR, the path check returns false
		// at once, so OK and Verify are both disabled.
		final boolean okName = validateVariableName();
		final boolean okPath = validateVariableValue();
		okButton.setEnabled(okName && okPath);
		iVerifyButton.setEnabled(okPath);
	}

	/**
	 * Set validationStatus and validationMessage correctly given the current state.
	 * Enable OK and Verify buttons as appropriate.
	 */
	private void variableValueModified() {
		// The path is stored trimmed, so surrounding spaces never reach the file checks.
		setPath(variableValueField.getText().trim());
		validationStatus = IMessageProvider.NONE;
		enableButtons();
	}

	private void selectFile() {
		// For a new configuration the path is empty, so the dialog opens in the platform's default
		// folder.
		final FileDialog dialog = new FileDialog(getShell(), SWT.OPEN | SWT.SHEET);
		dialog.setFilterPath(getPath());
		final String res = dialog.open();
		if (res != null) {
			// toOSString gives the path with the platform's own separators.
			setPath(new Path(res).makeAbsolute().toOSString());
			// setText fires the path field's modify listener, which trims and stores the text
			// again and re-runs validation.
			variableValueField.setText(getPath());
		}
	}

	private void verify() {
		final IVMInstall vm = getUpdatedVMInstall();
		assert Utils.invariant(vm != null);
		final Pair<IStatus,IVMInstall> res = SICStusInstallEditor.verifyVM(vm);
		final IStatus status = res.getA();
		final IVMInstall updatedVM = res.getB();
		// The result of verifyVM is stored even when its status is not OK. Later calls to
		// getUpdatedVMInstall build on it.
		setVMInstall(updatedVM);
		// A failure only shows an information message. The OK button is not changed here.
		if (!status.isOK()) {
			setMessage("The path could not be used", IMessageProvider.INFORMATION);
		}
	}

	public IVMInstall getVMInstall() {
		return getUpdatedVMInstall();
	}

	private IVMInstall getUpdatedVMInstall() {
		final IVMInstall vm0 = iVMInstall;
		assert Utils.invariant(vm0 != null || type == NEW_CONFIGURATION);
		final String name = getVariableName();
		final File installLocation = new File(getVariableValue());
		// Returns the stored configuration unchanged when the name is non-empty and already in
		// namesInUse, or when the path is not an absolute, executable file. A new configuration
		// starts from the path alone.
		if (!(variableName.isEmpty() || !namesInUse.contains(variableName))) {
			return vm0;
		} else if (!installLocation.isAbsolute() || !installLocation.isFile() || !installLocation.canExecute()) {
			return vm0;
		} else {
			return (vm0 != null ? vm0 : new VMInstall(installLocation))
			.withInstallLocation(installLocation)
			.withName(name.isEmpty() ? null : name)
			;
		}
	}

	private void setVMInstall(IVMInstall vm) {
		this.iVMInstall = vm;
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		okButton = createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL, true);
		// A new configuration starts with OK disabled until both fields validate. An existing one
		// starts enabled.
		okButton.setEnabled(type == EXISTING_CONFIGURATION);
		createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false);
	}

	/**
	 * Validate the variable name provided.  Check the pathVariableManager (if not null)
	 * to determine if the name contains illegal characters.  Check the namesInUse
	 * set to determine if the name is currently in use already.
	 * <p>
	 * Display corresponding status messages if validation fails.
	 * </p>
	 *
	 * @return if the variable name is valid
	 */
	private boolean validateVariableName() {
		// check to see if the message has been set already
		if (validationStatus == IMessageProvider.ERROR) {
			return false;
		}
		String message = standardMessage;

		boolean allowFinish = false;
		int newValidationStatus = IMessageProvider.NONE;

		// An empty name is an error only after the user has typed in the field.
		if (variableName.length() == 0) {
			if (nameEntered) {
				newValidationStatus = IMessageProvider.ERROR;
				message = "The name cannot be empty";
			}
		} else {
			if (pathVariableManager != null) {
				// validate
				IStatus status = pathVariableManager.validateName(variableName);
				if (!status.isOK()) {
					newValidationStatus = IMessageProvider.ERROR;
					message = status.getMessage();
				} else if (namesInUse.contains(variableName) && !variableName.equals(originalName)) {
					message = "There is already a configuration with this name.";
					newValidationStatus = IMessageProvider.ERROR;
				} else {
					allowFinish = true;
				}
			} else if (namesInUse.contains(variableName) && !variableName.equals(originalName)) {
					message = "There is already a configuration with this name.";
					newValidationStatus = IMessageProvider.ERROR;
			} else {
				allowFinish = true;
			}
		}

		// Unlike the path check, only a new ERROR replaces a status that was already set.
		if (validationStatus == IMessageProvider.NONE || newValidationStatus == IMessageProvider.ERROR) {
			validationStatus = newValidationStatus;
			validationMessage = message;
		}
		// The message is shown only on failure, so a valid name leaves whatever message is
		// currently displayed.
		if (!allowFinish) {
			setMessage(validationMessage, validationStatus);
		}
		return allowFinish;
	}

	private boolean validateVariableValue() {
		// check to see if the message has been set already
		if (validationStatus == IMessageProvider.ERROR) {
			return false;
		}
		String message = standardMessage;

		boolean allowFinish = false;
		int newValidationStatus = IMessageProvider.NONE;

		final String installLocation = getPath();
		// The first failing check decides the message. Cheap text checks come before the
		// filesystem checks.
		if (installLocation.length() == 0) {
			message = "The path cannot be empty";
			newValidationStatus = IMessageProvider.ERROR;
		} else if (!Path.EMPTY.isValidPath(installLocation)) {
			message = "Invalid path";
			newValidationStatus = IMessageProvider.ERROR;
		} else if (!new Path(installLocation).isAbsolute()) {
			message = "The path must be absolute";
			newValidationStatus = IMessageProvider.ERROR;
		} else if (!new File(installLocation).isFile()) {
			message = "The path is not a file";
			newValidationStatus = IMessageProvider.ERROR;
		} else if (!new File(installLocation).canExecute()) {
			message = "The path is not an executable file";
			newValidationStatus = IMessageProvider.ERROR;
		} else {
			allowFinish = true;
		}


        // JFace message types rise in severity from NONE to INFORMATION, WARNING and ERROR, so an
        // earlier, more severe message is kept and a later milder one does not replace it.
        if (validationStatus == IMessageProvider.NONE || newValidationStatus > validationStatus) {
            validationStatus = newValidationStatus;
            validationMessage = message;
        }
        // Always shown, so a valid path puts back standardMessage with status NONE.
        setMessage(validationMessage, validationStatus);
		return allowFinish;
	}

	/**
	 * Return the contents of the variable name field.
	 * @return variable name
	 */
	public String getVariableName() {
		return variableName;
	}

	/**
	 * Return the contents of the variable value field.
	 * @return variable value
	 */
	public String getVariableValue() {
		return getPath();
	}

	/**
	 * Set the variable name from the value passed in.
	 * @param variableName The variable name to set
	 */
	public void setVariableName(String variableName) {
		this.variableName = variableName.trim();
		// originalName is set only here. Keeping this name during an edit is then not a duplicate;
		// without this call, any name in namesInUse is rejected.
		originalName = this.variableName;
	}

	/**
	 * Set the variable value from the value passed in.
	 * @param variableValue The variable value to set
	 */
	public void setVariableValue(String variableValue) {
		setPath(variableValue);
	}

	protected boolean isResizable() {
		return true;
	}

	/**
	 * @return the path
	 */
	public String getPath() {
		return path;
	}

	/**
	 * @param path the path to set
	 */
	public void setPath(String path) {
		this.path = path;
	}



}
