/*
 * Reads and writes the boolean "save all editors" refactoring setting in the plugin's preference
 * store; an unset key reads as false.
 */
package se.melnenex.sicstus.editor;

import org.eclipse.jface.preference.IPreferenceStore;

import se.melnenex.sicstus.ide.plugin.Plugin;

public class RefactoringSavePreferences
{
  public static final String PREF_SAVE_ALL_EDITORS = "P_REFACTOR_SAVE_ALL_EDITORS";

  public static boolean getSaveAllEditors()
  {
    IPreferenceStore store = Plugin.getDefault().getPreferenceStore();
    return store.getBoolean(PREF_SAVE_ALL_EDITORS);
  }

  public static void setSaveAllEditors(boolean save)
  {
    IPreferenceStore store = Plugin.getDefault().getPreferenceStore();
    store.setValue(PREF_SAVE_ALL_EDITORS, save);
  }
}
