/*
 * Preference page for refactoring options. It is made of boolean check boxes bound to P_REFACTOR_*
 * keys in the plugin store, grouped under label rows, and each check box's label carries an
 * explanatory tooltip. Checked states load from and save to the store set in init, and Restore
 * Defaults returns them to the initializer's values. Under those defaults, forced preview is on
 * and the other options shown are off.
 */
package se.melnenex.sicstus.preferences;

import org.eclipse.jface.preference.BooleanFieldEditor;
import org.eclipse.jface.preference.FieldEditorPreferencePage;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;

import se.melnenex.sicstus.ide.plugin.Plugin;

public class RefactoringsPreferencePage
    extends FieldEditorPreferencePage
    implements IWorkbenchPreferencePage {

    public RefactoringsPreferencePage() {
	super(FieldEditorPreferencePage.GRID);
    }

    @Override
    protected void createFieldEditors() {

	// Label rows are added as fields in the same grid, so they appear in sequence between the
	// check boxes they head.
	addField(new LabelFieldEditor("General", getFieldEditorParent()));
				
	addBooleanFieldEditor("P_REFACTOR_SAVE_ALL_EDITORS", 
			      "Save editors automatically before refactoring",
			      "Some refactorings require that no editors have unsaved changed to Prolog code. Enable this option to ensure editors are saved automatically for those refactorings that need it.");
	
	addBooleanFieldEditor("P_REFACTOR_FORCE_PREVIEW",
			      "Force preview of refactorings",
			      "Require preview before applying the result of complex refactorings");
	
	
	addBooleanFieldEditor("P_REFACTOR_RENAME_VARIABLE_FORCE_WIZARD", 
		"Use wizard when renaming variables",
			      "Always use the rename wizard (instead of rename in editor) when renaming variables");

	// Rename Predicate
	addField(new LabelFieldEditor("Rename Predicate", getFieldEditorParent()));
	
	addBooleanFieldEditor("P_REFACTOR_SEARCH_IN_REFERENCE_PROJECT", 
			      "Search for predicate usages in reference projects",
			      "Search for uses of renamed predicate in reference projects. This is typically pointless, and will slow down refactorings.");
	
	addBooleanFieldEditor("P_REFACTOR_SEARCH_IN_ALL_PROJECTS", 
			      "Search for predicate usages in all projects",
			      "Search for uses of renamed predicate in all projects, even if unrelated. This is typically pointless, and will slow down refactorings.");
    }

    /**
     * Builds a check box bound to the named key and registers it with the page. The tooltip is
     * attached to the editor's description label, fetched with the same parent the editor was
     * created in, and a null tooltip leaves the label without one.
     */
    private void addBooleanFieldEditor(String name, String label, String toolTip) {
	Composite parent = getFieldEditorParent();
	BooleanFieldEditor bfe = new BooleanFieldEditor(name,
					   label,
					   parent);
	addField(bfe);
	if (toolTip != null) {
	    bfe.getDescriptionControl(parent).setToolTipText(toolTip);
	}
    }

    /* (non-Javadoc)
     * @see org.eclipse.ui.IWorkbenchPreferencePage#init(org.eclipse.ui.IWorkbench)
     */
    @Override
    public void init(IWorkbench workbench) {
	// This must run before the field editors are created so that they read from and write to the
	// plugin store.
	setPreferenceStore(Plugin.getDefault().getPreferenceStore());
    }


    @Override
    protected void performDefaults() {
	super.performDefaults();
    }

    @Override
    public boolean performOk() {
	// A failure in the superclass's store or save is reported as false so the page is not closed.
	if (!super.performOk())
	    return false;
 	return true;
    }

}
