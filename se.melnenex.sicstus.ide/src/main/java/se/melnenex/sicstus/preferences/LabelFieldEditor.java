package se.melnenex.sicstus.preferences;

import org.eclipse.jface.preference.FieldEditor;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

/**
 * A field editor that only shows a label across all columns, e.g. a section heading. It stores no
 * value.
 */
public class LabelFieldEditor extends FieldEditor {

    public LabelFieldEditor(String labelText, Composite parent) {
        // FieldEditor needs a non-null preference name even though doStore writes nothing.
        super("label", labelText, parent);
    }

    @Override
    protected void adjustForNumColumns(int numColumns) {
        ((GridData) getLabelControl().getLayoutData()).horizontalSpan = numColumns;
    }

    @Override
    protected void doFillIntoGrid(Composite parent, int numColumns) {
        final Label label = getLabelControl(parent);
        final GridData gd = new GridData();
        gd.horizontalSpan = numColumns;
        label.setLayoutData(gd);
    }

    @Override
    public int getNumberOfControls() {
        return 1;
    }

    @Override
    protected void doLoad() {
        // nothing to load
    }

    @Override
    protected void doLoadDefault() {
        // nothing to load
    }

    @Override
    protected void doStore() {
        // nothing to store
    }
}
