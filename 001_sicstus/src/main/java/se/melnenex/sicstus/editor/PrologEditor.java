package se.melnenex.sicstus.editor;

import org.eclipse.ui.editors.text.TextEditor;

public class PrologEditor extends TextEditor {
    public static class EclipsePreferencesAdapter { public static class PreferenceChangeListener{} }
}
