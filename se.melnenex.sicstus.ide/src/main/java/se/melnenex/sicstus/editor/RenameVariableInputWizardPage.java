/*
 * Provides the single input page of the variable rename wizard: a label and a one-line text field
 * prefilled with the refactoring's current name text. Every edit passes the trimmed text to the
 * refactoring's setNewName, and the returned status decides both whether the page may finish and
 * which message it shows.
 */
package se.melnenex.sicstus.editor;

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

public class RenameVariableInputWizardPage extends UserInputWizardPage {
    private Text fNameField;

    public RenameVariableInputWizardPage(String name) {
        super(name);
    }

    @Override
    public void createControl(Composite parentComposite) {
        Composite parent = parentComposite;

        Composite result = new Composite(parent, SWT.NONE);
        setControl(result);

        GridLayout layout = new GridLayout();
        layout.numColumns = 2;
        result.setLayout(layout);
        Label label = new Label(result, SWT.NONE);
        label.setText("New name:");

        fNameField = createNameField(result);

        INameRefactoring refactoring = getRenameRefactoring();
        // The field is filled before the listener is added and its text is selected so typing
        // replaces the old name; the closing handleInputChanged call validates that initial text.
        fNameField.setText(refactoring.getNameText());
        fNameField.addModifyListener(new ModifyListener() {
            @Override
            public void modifyText(ModifyEvent event) {
                handleInputChanged();
            }
        });
        fNameField.setFocus();
        fNameField.selectAll();

        handleInputChanged();
    }

    private Text createNameField(Composite result) {
        Text field = new Text(result, SWT.SINGLE | SWT.BORDER | SWT.LEFT);
        GridData gridData = new GridData(GridData.FILL, SWT.CENTER, true, false);
        field.setLayoutData(gridData);
        return field;

    }

    private INameRefactoring getRenameRefactoring() {
        return (INameRefactoring) getRefactoring();
    }

    /**
     * The page stays complete for errors and warnings and becomes incomplete only on a fatal
     * status. Messages of INFO severity or higher are shown with their severity; anything lower
     * clears the message.
     */
    void handleInputChanged() {
        RefactoringStatus status = new RefactoringStatus();

        INameRefactoring refactoring = getRenameRefactoring();
        status.merge(refactoring.setNewName(fNameField.getText().trim()));
        setPageComplete(!status.hasFatalError());

        int severity = status.getSeverity();
        String message = status.getMessageMatchingSeverity(severity);
        if (severity >= RefactoringStatus.INFO) {
            setMessage(message, severity);
        } else {
            setMessage("", NONE); //$NON-NLS-1$
        }
    }

}
