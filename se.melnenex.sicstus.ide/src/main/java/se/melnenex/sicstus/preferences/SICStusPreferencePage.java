/*
 * The general SICStus preference page builds field editors in sections: Startup, Editor, Running
 * and Compiling, Indexing, Call Hierarchy and Toplevel. Each section is headed by a
 * LabelFieldEditor, and sections are separated by SpacerFieldEditor rows. Values live in the
 * plugin's preference store set in init, and the editors load, store and reset themselves through
 * the inherited FieldEditorPreferencePage flow. Private helpers create boolean, negated boolean
 * and integer editors on a fresh field editor parent, attach a tooltip when one is given, and for
 * integers apply a valid range.
 */
package se.melnenex.sicstus.preferences;

import org.eclipse.jface.preference.ComboFieldEditor;
import org.eclipse.jface.preference.FieldEditorPreferencePage;
import org.eclipse.jface.preference.FileFieldEditor;
import org.eclipse.jface.preference.IntegerFieldEditor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;

import se.melnenex.sicstus.ide.plugin.Plugin;

public class SICStusPreferencePage extends FieldEditorPreferencePage implements
        IWorkbenchPreferencePage {
    public static final boolean USE_SICSTUS_INSTALL_PREFERENCE_PAGE = true;

    private FileFieldEditor sicstusPathEditor;

    public SICStusPreferencePage() {
        super(FieldEditorPreferencePage.GRID);
    }

    /**
     * Passed as the last argument of the four-argument addBooleanFieldEditor: true selects
     * NegatedBooleanFieldEditor, and !NEGATED selects a plain BooleanFieldEditor.
     */
    private static final boolean NEGATED = true;

    /**
     * Creates the field editors. Field editors are abstractions of the
     * common GUI blocks needed to manipulate various types of
     * preferences. Each field editor knows how to save and restore itself.
     */
    protected void createFieldEditors() {
        // Editors are laid out in the order they are added, so each label and spacer must be added
        // just before the section it heads.
        addField(new LabelFieldEditor("Startup", getFieldEditorParent()));
        addBooleanFieldEditor(
                PreferenceConstants.P_REFERENCE_PROJECT_AUTO_CREATE,
                "Create Reference Project automatically");
        addBooleanFieldEditor(
                PreferenceConstants.P_SICSTUS_PATH_AUTO_SETUP,
                "Locate SICStus executable automatically");



        addField(new SpacerFieldEditor(getFieldEditorParent()));
        addField(new LabelFieldEditor("Editor", getFieldEditorParent()));
        // A combo editor exposes a label control rather than a description control, so the tooltip
        // is attached to the label.
        String toolTip = "The encoding used for new files created with the \"New Prolog File\" wizard.";
        {
            final Composite parent;
            // Each row pairs a displayed name with the stored value; here both are the charset
            // name, so the store holds exactly the string shown.
            ComboFieldEditor fieldEditor = new ComboFieldEditor(
                    "P_SICSTUS_EMACS_ENCODING", 
                    "Encoding for new Prolog files",
                    new String[][] { { "UTF-8", "UTF-8" }, { "ISO-8859-1", "ISO-8859-1" } }, 
                    (parent = getFieldEditorParent()));
            if (toolTip != null) {
                fieldEditor.getLabelControl(parent).setToolTipText(toolTip);
            }
            addField(fieldEditor);
        }
        // indentation
        addIntegerFieldEditor(
                "P_DEFAULT_INDENT", 
                "Default indent", 
                "The indent for clause bodies and the like.", 
                0, Integer.MAX_VALUE, 3);
        // Like the default indent above, the range is 0 to Integer.MAX_VALUE, but the 3-character
        // text limit means at most 999 can be typed.
        addIntegerFieldEditor(
                "P_INDENT_AFTER_OPEN", 
                "Indent after open", 
                "The indent after opening parenthesis and the like.", 
                0, Integer.MAX_VALUE, 3);
        addIntegerFieldEditor(
                "P_COMMENT_BODY_INDENT", 
                "Indent in multi-line comments", 
                "The indent for lines within /* ... */ comments.", 
                0, Integer.MAX_VALUE, 3);
        addIntegerFieldEditor(
                "P_COMMENT_COLUMN", 
                "Comment column", 
                "The column for comments that follows code on the same line.", 
                0, Integer.MAX_VALUE, 3);

        // The key spacesForTabs states the opposite of the label "Indent using tab", which is why
        // the NEGATED variant is chosen for this entry alone.
        addBooleanFieldEditor(
                "spacesForTabs", 
                "Indent using tab", 
                "Never turn this on! Using tab characters for indenting is typically a very very bad idea.", NEGATED);
        // breaks
        addBooleanFieldEditor(
                "P_DO_NOT_BREAK_GUARD_LINE", 
                "Do not insert newlines between clause neck and cut", 
                "Try to keep the guard tests and the cut on the same line as the clause neck.");
        addBooleanFieldEditor(
                "P_DO_NOT_BREAK_SINGLE_LINE_TEXT_TERM", 
                "Do not insert newlines in single-line clause", 
                "Only insert newlines if the clause already spans more than one line.");
        addBooleanFieldEditor(
                "P_BREAK_AFTER_OPEN_BRACKET",
                "Insert newlines after open bracket",
                "Insert newline after left parenthesis and left brace, e.g. before the test in ( test -> then; else ).");
        addBooleanFieldEditor(
                "P_BREAK_BEFORE_ARROW", 
                "Insert newlines before ->",
                "Insert newline before the -> in ( test -> then; else ).");
        // local variables and guessing
        addBooleanFieldEditor(
                "P_IGNORE_EMACS_LOCAL_VARIABLES", 
                "Ignore Emacs -*- ... -*- local variables",
                "Do not use indent-related local variables specified by a -*- style line.",
                false);
        // The explicit false builds the same plain editor the three-argument overload would.
        addBooleanFieldEditor(
                "P_AUTODETECT_FORMATTING_OPTIONS", 
                "Automatically detect formatting options",
                "Use file content to infer formatting options, like default indent and indent using TAB, when not specified by Emacs -*- ... -*- local variables",
                false);

        addField(new SpacerFieldEditor(getFieldEditorParent()));
        addBooleanFieldEditor("P_EDITOR_MARK_OCCURRENCES",
               "Mark occurrences of the selected element");
        
        addField(new SpacerFieldEditor(getFieldEditorParent()));
        addField(new LabelFieldEditor("Running and Compiling", getFieldEditorParent()));
        addBooleanFieldEditor("P_EDITOR_SAVE_DIRTY_EDITORS_BEFORE_COMPILE",
               "Automatically save all modified editors before compile/consult");
        // Labels are capitalised while the stored values are the lowercase strings prompt, always
        // and never; code reading this key sees only the lowercase forms.
        ComboFieldEditor comboFieldEditor = 
            new ComboFieldEditor("P_EDITOR_LAUNCH_BEFORE_COMPILE", 
                                 "Automatically start SICStus, if needed, before compile/consult", 
                                 new String[][] {
                                     { "Prompt", "prompt" },
                                     { "Always", "always" },
                                     { "Never",  "never"  },
                                 }, getFieldEditorParent());
        addField(comboFieldEditor);

        addField(new SpacerFieldEditor(getFieldEditorParent()));
        addField(new LabelFieldEditor("Indexing", getFieldEditorParent()));
        addBooleanFieldEditor(PreferenceConstants.P_SUPPRESS_PROBLEMS_IN_REFERENCE_PROJECTS,
                "Suppress problem reporting for reference projects",
                "Whether Prolog Reference project(s) should have problems computed and shown.");
        addBooleanFieldEditor(PreferenceConstants.P_SUPPRESS_PROBLEMS_IN_EXTERNALS,
                "Suppress problem reporting for external files.",
                "Whether non-project files should have problems computed and shown.");
        addBooleanFieldEditor("P_SHOW_PROBLEMS_WHILE_EDITING",
            "Show problems while editing",
            "Whether potentially expensive problem detection should be done while typing or only by indexer.");
        
        // Call Hierarchy
        addField(new SpacerFieldEditor(getFieldEditorParent()));
        addField(new LabelFieldEditor("Call Hierarchy", getFieldEditorParent()));
        
        addBooleanFieldEditor("P_CALL_HIERARCHY_IN_REFERENCE_PROJECT",
                "Look for callers in reference projects",
                "Whether call hierarchy should include calls from reference projects (turn off for speed).");
        addBooleanFieldEditor("P_CALL_HIERARCHY_IN_UNRELATED_PROJECT",
                "Look for callers in unrelated projects",
                "Whether call hierarchy should include calls from unrelated projects.");
        addBooleanFieldEditor("P_CALL_HIERARCHY_RELAXED_UNIT_MATCHING",
                "Do not distingush callees by their containing file",
                "Whether call hierarchy should treat predicates as called if they have the right name, arity and module even if they (probably) are located in the wrong file.");
        
        // Toplevel
        addField(new SpacerFieldEditor(getFieldEditorParent()));
        addField(new LabelFieldEditor("Toplevel", getFieldEditorParent()));
        addBooleanFieldEditor("P_TOPLEVEL_HARD_WRAP",
                "Wrap text",
                "Whether to (hard) wrap text output to the toplevel.");
        // Valid values are 1 through 1024; the 5-character limit allows typing up to 99999, so a
        // value such as 2000 is rejected by the range check rather than by the limit.
        addIntegerFieldEditor("P_TOPLEVEL_HARD_WRAP_COLUMN",
                              "Wrap column",
                              "Width of wrapped text.",
                              1, 1024, 5);
    }

    /**
     * Builds a titled SWT group with its own GridLayout of the given column count and unequal
     * column widths. The group takes the parent's font, uses fill as its GridData style and spans
     * hspan columns of the parent's grid.
     */
    private Group createGroup(Composite parent, String text, int columns, int hspan, int fill) {
        Group g = new Group(parent, SWT.NONE);
        g.setLayout(new GridLayout(columns, false));
        g.setText(text);
        g.setFont(parent.getFont());
        GridData gd = new GridData(fill);
        gd.horizontalSpan = hspan;
        g.setLayoutData(gd);
        return g;
    }
    private void addIntegerFieldEditor(String name, String label, String toolTip, int min, int max, int textLimit) {
        final IntegerFieldEditor bfe;
        final Composite parent;

        // textLimit caps how many characters can be typed, independently of the numeric range set
        // below.
        addField(bfe = new IntegerFieldEditor(name, label, (parent = getFieldEditorParent()), textLimit));
        if (toolTip != null)
            bfe.getLabelControl(parent).setToolTipText(toolTip);
        // Passing min greater than max skips setValidRange, leaving the editor's default range in
        // place.
        if (min <= max)
            bfe.setValidRange(min, max);
    }


    private void addBooleanFieldEditor(String name, String label, String toolTip, boolean negated) {
        final BooleanFieldEditor bfe;
        final Composite parent;
        // parent is assigned inside whichever branch runs, so it is definitely set before the
        // tooltip lookup below.
        addField(bfe = (negated
                        ? new NegatedBooleanFieldEditor(name, label, (parent = getFieldEditorParent()))
                        : new BooleanFieldEditor(name, label, (parent = getFieldEditorParent()))));
        // A null tooltip, as passed by the two-argument overload, leaves the checkbox without one.
        if (toolTip != null)
            bfe.getDescriptionControl(parent).setToolTipText(toolTip);
    }
    
    private void addBooleanFieldEditor(String name, String label, String toolTip) {
        // !NEGATED is false, so this overload always builds a plain BooleanFieldEditor.
        addBooleanFieldEditor(name, label, toolTip, !NEGATED);
    }
    private void addBooleanFieldEditor(String name, String label) {
        addBooleanFieldEditor(name, label, null);
    }
    public void init(IWorkbench workbench) {
        // Sets the store that every field editor on this page loads from, saves to and takes
        // defaults from.
        setPreferenceStore(Plugin.getDefault().getPreferenceStore());
    }
    
    /*
     * (non-Javadoc)
     * 
     * @see org.eclipse.jface.preference.PreferencePage#performDefaults()
     */
    @Override
    protected void performDefaults() {
        super.performDefaults();
    }
    /*
     * (non-Javadoc)
     * 
     * @see org.eclipse.jface.preference.PreferencePage#performOk()
     */
    @Override
    public boolean performOk() {
        // The inherited call stores each field editor's value, and its result is returned
        // unchanged.
        boolean rc = super.performOk();
        return rc;
    }
}
