/*
 * Wizard page that takes the new predicate name and two options for a predicate-rename
 * refactoring. createControl builds a name field and two checkboxes and seeds them from the
 * refactoring and from saved dialog settings. Listeners then push each edit straight into the
 * refactoring object. handleInputChanged hands the typed name to the refactoring and lets its
 * status decide whether the page is complete and which message is shown. On dispose the checkbox
 * states are written back under the same keys they were read from, unless a dialog container was
 * not closed with OK.
 */
package se.melnenex.sicstus.editor;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IMessageProvider;
import org.eclipse.jface.window.Window;
import org.eclipse.ltk.core.refactoring.RefactoringStatus;
import org.eclipse.ltk.ui.refactoring.UserInputWizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

public class RenamePredicateInputWizardPage extends UserInputWizardPage {

    private Text fNameField;
    private Button iAllAritiesButton;
    private Button iLocalOnlyButton;
    public RenamePredicateInputWizardPage(String name) {
        super(name);
    }

    @Override
    public void createControl(Composite parent) {
        Composite result= new Composite(parent, SWT.NONE);
        setControl(result);
        
        GridLayout layout= new GridLayout();
        layout.numColumns= 2;
        result.setLayout(layout);
        
        Label label= new Label(result, SWT.NONE);
        label.setText("New name:");
        
        fNameField= createNameField(result);
        
        // Declared final so the anonymous listeners below can use it; the cast throws if the
        // wizard's refactoring does not implement IRenamePredicateRefactoring.
        final IRenamePredicateRefactoring refactoring = getRenameRefactoring();
        fNameField.setText(refactoring.getNameText());
        fNameField.addModifyListener(new ModifyListener() {

            @Override
            public void modifyText(ModifyEvent e) {
				handleInputChanged();
            }
        	
        });

        Composite buttonParent = new Composite (result, SWT.NONE);
        {
            GridLayout buttonLayout = new GridLayout();
            buttonLayout.numColumns = 1;
            buttonParent.setLayout(buttonLayout);
        }
        
        {
            iAllAritiesButton = new Button(buttonParent, SWT.CHECK);
            iAllAritiesButton.setText("Rename all arities");
            iAllAritiesButton.setToolTipText("Whether predicates with the same name but different arities should also be renamed when selecting a predicate for renaming.");
            boolean allAritiesEnablement = true;
            // A saved setting wins over the refactoring's current value; the stored string is
            // parsed with Boolean.valueOf, so anything other than "true" in any letter case reads
            // as false.
            boolean allAritiesSelection = allAritiesEnablement &&                                       getBooleanSetting("P_REFACTOR_DIALOG_RENAME_PREDICATE_ALL_ARITIES", refactoring.getRenameallArities());
            iAllAritiesButton.setSelection(allAritiesSelection);
            // Writing the chosen value back keeps the refactoring in step with the checkbox even
            // if the user never clicks it.
            refactoring.setRenameallArities(allAritiesSelection);
            iAllAritiesButton.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
            iAllAritiesButton.addSelectionListener(new SelectionAdapter () {
                    @Override
                    public void widgetSelected(SelectionEvent e) {
                        refactoring.setRenameallArities(iAllAritiesButton.getSelection());
                    }
                });
        }
        {
            iLocalOnlyButton = new Button(buttonParent, SWT.CHECK);
            iLocalOnlyButton.setText("Local only");
            iLocalOnlyButton.setToolTipText("Only change references in the current file and do not look for references in other files.");
            boolean localOnlyEnablement = true;
            boolean localOnlySelection = localOnlyEnablement && 
                getBooleanSetting("P_REFACTOR_DIALOG_RENAME_PREDICATE_LOCAL_ONLY", refactoring.getRenameLocalOnly());
            iLocalOnlyButton.setSelection(localOnlySelection);
            // Same seeding as for the arities box: the saved setting, else the refactoring's
            // value, is shown and also stored in the refactoring.
            refactoring.setRenameLocalOnly(localOnlySelection);
            iLocalOnlyButton.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
            iLocalOnlyButton.addSelectionListener(new SelectionAdapter () {
                    @Override
                    public void widgetSelected(SelectionEvent e) {
                        refactoring.setRenameLocalOnly(iLocalOnlyButton.getSelection());
                    }
                });
        }
        fNameField.setFocus();
        fNameField.selectAll();
        // Validates the prefilled name so page completion and the message are correct before the
        // first keystroke.
        handleInputChanged();
    }

    private Text createNameField(Composite result) {
        Text field= new Text(result, SWT.SINGLE | SWT.LEAD | SWT.BORDER);
        GridData gridData= new GridData(SWT.FILL, SWT.CENTER, true, false);
        field.setLayoutData(gridData);
        return field;
    }

    private IRenamePredicateRefactoring getRenameRefactoring() {
        return (IRenamePredicateRefactoring)getRefactoring();
    }

    /**
     * Called on every edit of the name field and once at the end of createControl; the
     * refactoring's setNewName both stores the name and returns its validation status.
     */
    void handleInputChanged() {
        final RefactoringStatus status = new RefactoringStatus();
        INameRefactoring refactoring= getRenameRefactoring();
        status.merge(refactoring.setNewName(fNameField.getText()));
        setPageComplete(! status.hasFatalError());
        int severity= status.getSeverity();
        String message = status.getMessageMatchingSeverity(severity);
        // An OK status (severity 0) clears the message; an info, warning or error status shows its
        // own message at that severity.
        if (severity >= IMessageProvider.INFORMATION) {
            setMessage(message, severity);
        } else{
            setMessage("", NONE); //$NON-NLS-1$
        }
    }    



    /**
     * Returns defaultValue when no value has been stored under the key yet.
     */
    private boolean getBooleanSetting(String key, boolean defaultValue) {
        String value= getRefactoringSettings().get(key);
        if (value != null) {
            return Boolean.valueOf(value).booleanValue();
        } else {
            return defaultValue;
        }
    }

    private void saveBooleanSetting(String key, Button checkBox) {
        // The buttons are only created in createControl, so this check covers a dispose that
        // happens without the page's controls having been built.
        if (checkBox != null) {
            getRefactoringSettings().put(key, checkBox.getSelection());
        }
    }

    /**
     * Cancelling a dialog discards the checkbox choices; a container that is not a Dialog leads to
     * saving.
     */
    private boolean shouldSaveSettings() {
        if (getContainer() instanceof Dialog) {
            if (((Dialog) getContainer()).getReturnCode() == Window.OK) {
                return true;
            } else {
                return false;
            }
        } 
        return true;
    }

    @Override
    public void dispose() {
        // Settings are read from the buttons before super.dispose.
        if (shouldSaveSettings()) {
            saveBooleanSetting("P_REFACTOR_DIALOG_RENAME_PREDICATE_ALL_ARITIES", iAllAritiesButton);
            saveBooleanSetting("P_REFACTOR_DIALOG_RENAME_PREDICATE_LOCAL_ONLY",  iLocalOnlyButton);
        }
        super.dispose();
    }

}
