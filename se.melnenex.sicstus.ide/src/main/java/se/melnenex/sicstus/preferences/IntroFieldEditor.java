/*
 * A field editor that shows fixed explanatory text in a wrapping label across the grid; it stores
 * no preference value.
 */
package se.melnenex.sicstus.preferences;

import org.eclipse.jface.preference.FieldEditor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

class IntroFieldEditor extends FieldEditor {
    private final String infoText;
    private Label intro;
    
    IntroFieldEditor (Composite parent, String infoText) {
	super("label", // something non-null
	      "",
	      parent);
	this.infoText = infoText;
    }

    protected void doFillIntoGrid(Composite parent, int numColumns) {
	getLabelControl(parent);

	intro = new Label(parent, SWT.LEFT | SWT.WRAP);
	intro.setFont(parent.getFont());
	GridData gd = new GridData();

	gd.horizontalSpan = numColumns;
	gd.horizontalAlignment = GridData.FILL;
	// The width hint gives the wrapping label a width to wrap at.
	gd.widthHint = 300;
	intro.setLayoutData(gd);
    }

    /**
     * The text is set when the editor loads, not when it is created; the null check covers a load
     * that runs before doFillIntoGrid has made the label.
     */
    protected void doLoad() {
	if (intro != null) {
	    intro.setText(infoText);
	}
    }

    protected void doLoadDefault() {
	if (intro != null) {
	    intro.setText(infoText);
	}
    }

    protected void doStore() {
	// not relevant
    }
    
    /**
     * The empty caption label takes one column, so the text spans the rest. With 3 columns it
     * spans 2, and since that is not 1 it grabs no extra width.
     */
    protected void adjustForNumColumns(int numColumns) {
        GridData gd = (GridData)intro.getLayoutData();
        gd.horizontalSpan = numColumns - 1;
        // Grab excess space only when spanning a single column
        gd.grabExcessHorizontalSpace = gd.horizontalSpan == 1;
    }

    public int getNumberOfControls() {
	return 2;
    }
}
