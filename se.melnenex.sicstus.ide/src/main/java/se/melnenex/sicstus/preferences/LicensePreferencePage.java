/*
 * Eclipse preference page with three text fields for a SICStus Prolog license's site, code and
 * expiry, each stored under its own preference key. FieldEditorPreferencePage lays the editors
 * out, loads their values and saves them on OK. init binds the page to the plugin's preference
 * store. A label, a spacer and a note are added around the fields.
 */
package se.melnenex.sicstus.preferences;

import org.eclipse.jface.preference.FieldEditorPreferencePage;
import org.eclipse.jface.preference.StringFieldEditor;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;

import se.melnenex.sicstus.ide.plugin.Plugin;

public class LicensePreferencePage extends
	       FieldEditorPreferencePage implements
      IWorkbenchPreferencePage  {

       private StringFieldEditor siteEditor;
       private StringFieldEditor codeEditor;
       private StringFieldEditor expiresEditor;
       protected int cCount; 
       /**
    	 * Create the license preference page. 
	 */
	public LicensePreferencePage(){
		// GRID lays the editors out in aligned columns, with each label beside its text field.
		super(GRID);
	}
	
	/**
	 * Create the field editors
	 */
	@Override
	protected void createFieldEditors(){
		addField(new LabelFieldEditor("SICStus Prolog License", getFieldEditorParent()));
		siteEditor = new StringFieldEditor("P_SICSTUS_LICENSE_SITE","Site:", getFieldEditorParent()){
			{
				// This instance initializer runs during construction, so the editor treats an
				// empty site as invalid from the start, and the page cannot complete while the
				// field is blank.
				setEmptyStringAllowed(false);
			}
			@Override
			protected boolean doCheckState() {
				if(!super.doCheckState()){
					return false;
				}
				return true;
			}
		};
		addField(siteEditor);
		codeEditor = new StringFieldEditor("P_SICSTUS_LICENSE_CODE","Code:", getFieldEditorParent()){
			{
				// Same rule as for the site: an empty code is not accepted.
				setEmptyStringAllowed(false);
			}
			@Override
			protected boolean doCheckState() {
				if(!super.doCheckState()){
					return false;
				}
				return true;
			}
		};
		addField(codeEditor);
		expiresEditor = new StringFieldEditor("P_SICSTUS_LICENSE_EXPIRE","Expires:", getFieldEditorParent()){
			{
				// Same rule again: the expiry text cannot be left empty.
				setEmptyStringAllowed(false);
			}
			@Override
			protected boolean doCheckState() {
				if(!super.doCheckState()){
					return false;
				}
				return true;
			}
		};
		addField(expiresEditor);
		addField(new SpacerFieldEditor(getFieldEditorParent()));
		addField(new IntroFieldEditor(getFieldEditorParent(),"Any license information entered here will be used in addition to any information entered during installation of SICStus Prolog"));
	}
	
	
	public void init(IWorkbench workbench) {
		// Every field editor on this page reads and writes this plugin's store, under the keys
		// given when each editor was created.
		setPreferenceStore(Plugin.getDefault().getPreferenceStore());
	}
	
	@Override
	protected void performDefaults() {
	   super.performDefaults();
	}
	
	@Override
	public boolean performOk() {
		// The superclass writes each field editor's value into the preference store before
		// reporting success.
		return super.performOk();
	}
}
