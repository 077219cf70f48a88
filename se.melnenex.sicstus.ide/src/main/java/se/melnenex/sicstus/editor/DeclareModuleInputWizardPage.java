/*
 * Provides the refactoring wizard's input page: one text field for the module name, filled with
 * the refactoring's default. Every edit is checked through the refactoring's setNewName. The
 * result sets whether the page is complete and which message it shows.
 */
package se.melnenex.sicstus.editor;

import org.eclipse.jface.dialogs.IMessageProvider;
import org.eclipse.ltk.core.refactoring.RefactoringStatus;
import org.eclipse.ltk.ui.refactoring.UserInputWizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

import se.melnenex.sicstus.core.CreateModuleDirectiveRefactoring;

public class DeclareModuleInputWizardPage extends UserInputWizardPage {

    private Text fNameField;


    /**
     * Creates a new <code>DeclareModuleInputWizardPage</code>.
     *
     * @param name the name of the page
     */
    public DeclareModuleInputWizardPage(String name) {
        super(name);
    }

    /*
     * @see IDialogPage#createControl(Composite)
     */
    @Override
    public void createControl(Composite parent) {
        // A two-column grid holds the label and the name field, which fills the rest of the row.
        Composite result = new Composite(parent, SWT.NONE);
        setControl(result);
        GridLayout layout = new GridLayout();
        layout.numColumns = 2;
        result.setLayout(layout);

        Label label = new Label(result, SWT.NONE);
        label.setText("Module name:");
        fNameField = createNameField(result);

        final CreateModuleDirectiveRefactoring refactoring = getRefactoring();
        final String name = refactoring.getDefaultModuleName();
        fNameField.setText(name);

        fNameField.addModifyListener(new ModifyListener() {
            /*
             * @see ModifyListener#modifyText(ModifyEvent)
             */
            @Override
            public void modifyText(ModifyEvent e) {
                handleInputChanged();
            }
        });

        // Selecting the prefilled name lets typing replace it. The initial check sets the page
        // state before the user's first edit.
        fNameField.setFocus();
        fNameField.selectAll();
        handleInputChanged();
    }

    private Text createNameField(Composite result) {
        Text field = new Text(result, SWT.SINGLE | SWT.BORDER | SWT.LEFT);
        GridData gridData = new GridData(SWT.FILL, SWT.CENTER, true, false);
        field.setLayoutData(gridData);
        return field;
    }

    @Override
    protected CreateModuleDirectiveRefactoring getRefactoring() {
        return (CreateModuleDirectiveRefactoring) super.getRefactoring();
    }

    /**
     * Passes the trimmed text to the refactoring. If it is accepted and the text had surrounding
     * whitespace, the field is rewritten, which fires the modify listener once more with
     * already-trimmed text. A fatal error marks the page incomplete. INFO and WARNING severities
     * are passed straight to setMessage, and ERROR and FATAL both show as an error; an OK status
     * clears the message.
     */
    void handleInputChanged() {
        RefactoringStatus status = new RefactoringStatus();
        final CreateModuleDirectiveRefactoring refactoring = getRefactoring();
        final String raw = fNameField.getText();
        final String trimmed = raw.trim();
        status.merge(refactoring.setNewName(trimmed));
        if( !status.hasFatalError() ) {
            if( !trimmed.equals(raw) )
                fNameField.setText(trimmed);
        }

        setPageComplete(! status.hasFatalError());
        String message;
        int severity = status.getSeverity();
        message = status.getMessageMatchingSeverity(severity);
        if (severity >= RefactoringStatus.INFO)
            setMessage(message, severity >= RefactoringStatus.ERROR ? IMessageProvider.ERROR : severity);
        else
            setMessage("", RefactoringStatus.OK);
    }
}
