package se.melnenex.sicstus.preferences;

import org.eclipse.swt.widgets.Composite;

/**
 * A check box whose stored value is the negation of its checked state.
 */
public class NegatedBooleanFieldEditor extends BooleanFieldEditor {
    /**
     * Creates a negated boolean field editor without a control.
     */
    public NegatedBooleanFieldEditor() {
    }

    /**
     * Creates a labeled, negated, boolean-valued field editor.
     *
     * @param name
     *            the name of the preference this field editor works on
     * @param labelText
     *            the label text of the field editor
     * @param style
     *            the style of the field editor
     * @param parent
     *            the parent of the field editor's control
     */
    public NegatedBooleanFieldEditor(String name, String labelText,
            int style, Composite parent) {
        // The same as BooleanFieldEditor, except that isNegated is true, so the stored value is
        // the inverse of the check box.
        super(name, labelText, style, parent);
    }

    /**
     * Creates a labeled negated, boolean-valued field editor with the default
     * style.
     *
     * @param name
     *            the name of the preference this field editor works on
     * @param label
     *            the label text of the field editor
     * @param parent
     *            the parent of the field editor's control
     */
    public NegatedBooleanFieldEditor(String name, String label,
            Composite parent) {
        super(name, label, parent);
    }

    /**
     * @return {@code true}
     */
    @Override
    protected boolean isNegated() {
        // Because this is always true, a checked box stores false and an unchecked box stores
        // true.
        return true;
    }

}
