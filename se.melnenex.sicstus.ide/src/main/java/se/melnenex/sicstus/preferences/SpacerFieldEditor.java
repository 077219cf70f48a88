/*
 * A LabelFieldEditor with empty text, placed as a blank row between preference sections.
 */
package se.melnenex.sicstus.preferences;

import org.eclipse.swt.widgets.Composite;

public class SpacerFieldEditor extends LabelFieldEditor {

    public SpacerFieldEditor(Composite parent) {
        super("", parent);
    }
}
