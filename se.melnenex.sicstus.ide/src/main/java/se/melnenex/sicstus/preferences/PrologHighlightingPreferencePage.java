/*
 * Preference page that shows, for each listed syntax category, a colour picker for its foreground
 * and check boxes for bold, italic, underline and strike-thru. All of these are bound to keys
 * derived by Preferences from the category's base key. The field editors load from and save to the
 * plugin store assigned in init, and Restore Defaults takes the values registered by the
 * initializer. Background colour and background-enabled keys are not edited on this page.
 */
package se.melnenex.sicstus.preferences;

import org.eclipse.jface.preference.BooleanFieldEditor;
import org.eclipse.jface.preference.ColorFieldEditor;
import org.eclipse.jface.preference.FieldEditorPreferencePage;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;

import se.melnenex.sicstus.ide.plugin.Plugin;

public class PrologHighlightingPreferencePage
    extends FieldEditorPreferencePage
    implements IWorkbenchPreferencePage {

    /**
     * GRID layout places each field editor's label and control in aligned columns.
     */
    public PrologHighlightingPreferencePage() {
	super(FieldEditorPreferencePage.GRID);
    }

    /**
     * Categories appear in the order of these calls, and each title labels that category's colour
     * picker.
     */
    public void createFieldEditors() {
	addSyntaxAttributeEditors("P_SYNTAX_ATTR_COMMENT",
				  "Comments");
	addSyntaxAttributeEditors("P_SYNTAX_ATTR_VARIABLE",
				  "Variables");
	addSyntaxAttributeEditors("P_SYNTAX_ATTR_ANONYMOUS_VARIABLE",
				  "Anonymous Variables");
	addSyntaxAttributeEditors("P_SYNTAX_ATTR_NAMED_SINGLETON_VARIABLE",
				  "Named Singleton Variables");
	addSyntaxAttributeEditors("P_SYNTAX_ATTR_SINGLETON_VARIABLE",
				  "Singleton Variables");
	
	addSyntaxAttributeEditors("P_SYNTAX_ATTR_FIRST_OCCURRENCE_VARIABLE",
				  "Variables First Occurrence");
	addSyntaxAttributeEditors("P_SYNTAX_ATTR_NUMBER",
				  "Numbers");
	addSyntaxAttributeEditors("P_SYNTAX_ATTR_STRING",
				  "Strings");
		addSyntaxAttributeEditors("P_SYNTAX_ATTR_NECK",
					  "Clause and Directives Neck (:-, ?-, -->)");
	addSyntaxAttributeEditors("P_SYNTAX_ATTR_HEAD",
				  "Clause name");
		addSyntaxAttributeEditors("P_SYNTAX_ATTR_EXPORTED_HEAD",
					  "Clause name, exported predicate");
		addSyntaxAttributeEditors("P_SYNTAX_ATTR_UNREACHABLE_HEAD",
					  "Clause name, unreachable predicate");
		addSyntaxAttributeEditors("P_SYNTAX_ATTR_DEPRECATED",
					  "Deprecated predicate");
		addSyntaxAttributeEditors("P_SYNTAX_ATTR_CONNECTIVE",
					  "Connectives (',', ';', '->', 'do')");
	addSyntaxAttributeEditors("P_SYNTAX_ATTR_END",
				  "Full Stop (.)");
    }

    /**
     * Five editors are added per category under the shared field-editor parent. Only the colour
     * picker carries the category title, so the check boxes that follow belong to it by position.
     */
    private void addSyntaxAttributeEditors(String prefKey, String title) {
	addField(new ColorFieldEditor(Preferences.getForegroundKey(prefKey), title, getFieldEditorParent()));
	addField(new BooleanFieldEditor(Preferences.getBoldKey(prefKey), "Bold", getFieldEditorParent()));
	addField(new BooleanFieldEditor(Preferences.getItalicKey(prefKey), "Italic", getFieldEditorParent()));
	addField(new BooleanFieldEditor(Preferences.getUnderlineKey(prefKey), "Underline", getFieldEditorParent()));
	addField(new BooleanFieldEditor(Preferences.getStrikeThruKey(prefKey), "Strike-thru", getFieldEditorParent()));
    }
    
    /**
     * The store has to be assigned here, before the page contents and field editors are created.
     * Otherwise the editors would not be bound to the plugin store.
     */
    public void init(IWorkbench workbench) {
	setPreferenceStore(Plugin.getDefault().getPreferenceStore());
    }


    protected void performDefaults() {
	super.performDefaults();
    }

    /**
     * A failed store or save in the superclass is passed on as false so the dialog stays open.
     */
    public boolean performOk() {
	if (!super.performOk())
	    return false;

 	return true;
    }

}
