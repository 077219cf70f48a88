/*
 * Preference page that hosts a PathVariablesGroup for editing file search path variables beneath
 * an explanatory label, with no Restore Defaults or Apply button. createContents builds a
 * zero-margin, single-column grid holding a filler label, the text label and the group's own
 * controls, then enables them. performOk and dispose are forwarded to the group, so the page's OK
 * result is whatever the group reports.
 */
package se.melnenex.sicstus.preferences;

import org.eclipse.jface.preference.PreferencePage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;

/**
 * Preference page for editing the file search path variables.
 */
public class LinkedResourcesPreferencePage extends PreferencePage implements IWorkbenchPreferencePage {

    private Label topLabel;

    private PathVariablesGroup pathVariablesGroup;
    
	/**
	 * Constructor for the LinkedResourcesPreferencePage.
	 */
	public LinkedResourcesPreferencePage() {
		super();
		// The group is created in the constructor, so it already exists when createContents,
		// performOk or dispose reach it.
		pathVariablesGroup = new PathVariablesGroup(true, 3);
		// Without Apply or Restore Defaults, changes reach the group only through performOk when
		// the dialog's OK is pressed.
		noDefaultAndApplyButton();
	}

    /**
     * Initialize UI components as well as default values.
     */
    @Override
    protected Control createContents(Composite parent) {

        Font font = parent.getFont();

        Composite pageComponent = new Composite(parent, SWT.NONE);
        GridLayout layout = new GridLayout();
        // Zero margins keep the page content flush with the area the preference dialog provides.
        layout.marginWidth = 0;
        layout.marginHeight = 0;
        pageComponent.setLayout(layout);

        GridData data = new GridData();
        data.verticalAlignment = SWT.FILL;
        data.horizontalAlignment = SWT.FILL;
        pageComponent.setLayoutData(data);
        pageComponent.setFont(font);

        // An empty label gives one row of space above the explanatory text.
        createSpace(pageComponent);

        topLabel = new Label(pageComponent, SWT.NONE);
        topLabel.setText("These variables are used to resolve file search paths in SPIDER. \n" +
        		"They correspond to user:file_search_path/2 in Prolog.");
        data = new GridData();
        data.verticalAlignment = SWT.FILL;
        data.horizontalAlignment = SWT.FILL;
        topLabel.setLayoutData(data);
        topLabel.setFont(font);

        // The group builds its controls inside pageComponent after the label, so they appear below
        // it.
        pathVariablesGroup.createContents(pageComponent);
        
        boolean enableLinking = true;
        // This is always true here, and it must run after topLabel and the group's controls exist,
        // since it touches both.
        updateWidgetState(enableLinking);

        return pageComponent;
    }
    
    protected static void createSpace(Composite parent) {
        Label vfiller = new Label(parent, SWT.LEFT);
        GridData gridData = new GridData();
        gridData = new GridData();
        gridData.horizontalAlignment = GridData.BEGINNING;
        gridData.grabExcessHorizontalSpace = false;
        gridData.verticalAlignment = GridData.CENTER;
        gridData.grabExcessVerticalSpace = false;
        vfiller.setLayoutData(gridData);
    }

    /*
     * (non-Javadoc)
     * 
     * @see org.eclipse.jface.dialogs.IDialogPage#dispose()
     */
    @Override
    public void dispose() {
        // The group's resources are released before the page's own disposal runs.
        pathVariablesGroup.dispose();
        super.dispose();
    }

    /*
     * (non-Javadoc)
     * 
     * @see org.eclipse.ui.IWorkbenchPreferencePage#init(org.eclipse.ui.IWorkbench)
     */
    public void init(IWorkbench workbench) {
        // do nothing
    }
    
    /*
     * (non-Javadoc)
     * 
     * @see org.eclipse.jface.preference.IPreferencePage#performOk()
     */
    @Override
    public boolean performOk() {
        // If the group reports failure, false is returned, which keeps the preference dialog open.
        boolean pathVariableState = pathVariablesGroup.performOk();
        return pathVariableState;
    }

    /**
     * Update the widget state. Disable all of the widgets when linking is
     * disabled.
     * 
     * @param enableLinking
     */
    protected void updateWidgetState(boolean enableLinking) {
        topLabel.setEnabled(enableLinking);
        pathVariablesGroup.setEnabled(enableLinking);
    }
}
