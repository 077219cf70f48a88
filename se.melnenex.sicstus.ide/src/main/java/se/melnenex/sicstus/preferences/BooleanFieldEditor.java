package se.melnenex.sicstus.preferences;

import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;

/**
 * JFace's boolean field editor with a hook, isNegated(), for editors whose check box shows the
 * inverse of the stored value.
 */
public class BooleanFieldEditor extends org.eclipse.jface.preference.BooleanFieldEditor {

    private Button iCheckBox;

    protected BooleanFieldEditor() {
    }

    public BooleanFieldEditor(String name, String labelText, int style, Composite parent) {
        super(name, labelText, style, parent);
    }

    public BooleanFieldEditor(String name, String label, Composite parent) {
        super(name, label, parent);
    }

    /**
     * @return true if the check box shows the negation of the stored value.
     */
    protected boolean isNegated() {
        return false;
    }

    @Override
    protected Button getChangeControl(Composite parent) {
        iCheckBox = super.getChangeControl(parent);
        return iCheckBox;
    }

    @Override
    protected void doLoad() {
        super.doLoad();
        negateCheckBox();
    }

    @Override
    protected void doLoadDefault() {
        super.doLoadDefault();
        negateCheckBox();
    }

    private void negateCheckBox() {
        if (isNegated() && iCheckBox != null) {
            iCheckBox.setSelection(!iCheckBox.getSelection());
        }
    }

    @Override
    protected void doStore() {
        getPreferenceStore().setValue(getPreferenceName(), isNegated() ? !getBooleanValue() : getBooleanValue());
    }
}
