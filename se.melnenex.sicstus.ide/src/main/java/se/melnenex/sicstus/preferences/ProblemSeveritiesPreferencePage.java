/*
 * Builds a preference page of severity combos for optional source diagnostics, grouped under
 * headings, plus a few boolean switches, all bound to keys in the plugin's preference store. Each
 * combo maps a label to a Severity name, and any editor created with preset values is recorded in
 * two parallel lists for the Strict and Relaxed buttons. Those buttons, and All Off, push values
 * into the editors through a throwaway store so nothing is saved until Apply or OK. init must run
 * before createFieldEditors so the editors get the plugin store, and the preset lists fill only as
 * createFieldEditors adds editors.
 */
package se.melnenex.sicstus.preferences;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.preference.ComboFieldEditor;
import org.eclipse.jface.preference.FieldEditor;
import org.eclipse.jface.preference.FieldEditorPreferencePage;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.preference.PreferenceStore;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;

import se.melnenex.sicstus.core.IError;
import se.melnenex.sicstus.core.IProblemRequestor;
import se.melnenex.sicstus.core.Severity;
import se.melnenex.sicstus.ide.plugin.Plugin;
import se.melnenex.sicstus.utils.Pair;
import se.melnenex.sicstus.utils.Utils;

// Preference page for the severities of the optional source code diagnostics,
// acting as a page-level container for field editors.
public class ProblemSeveritiesPreferencePage
    extends FieldEditorPreferencePage
    implements IWorkbenchPreferencePage
{
    // Declare shortcuts
    private static final Severity SEVERITY_ERROR = Severity.ERROR;
    /**
     * Each combo entry's value, each preset value and the All Off value come from these constants'
     * getName, so combo values and presets always match.
     */
    private static final Severity SEVERITY_WARNING = Severity.WARNING;
    private static final Severity SEVERITY_INFO = Severity.INFO;
    private static final Severity SEVERITY_IGNORE = Severity.IGNORE;

    /**
     * The buttons are created in contributeButtons and kept only as fields; their listeners do the
     * work.
     */
    private Button strictButton;
    private Button relaxedButton;
    private Button allOffButton;
    /**
     * Pairs of an editor and the value the Strict button gives it; a null value means reload the
     * store default for that editor.
     */
    private final List<Pair<FieldEditor, String>> strictFieldValues = new ArrayList<Pair<FieldEditor, String>>();
    /**
     * Kept in step with strictFieldValues: both lists get an entry for the same editor at the same
     * time, so this list also serves as the full set of preset-managed editors for All Off.
     */
    private final List<Pair<FieldEditor, String>> relaxedFieldValues = new ArrayList<Pair<FieldEditor, String>>();

    /**
     * GRID style lays each field editor out across the page's columns, so label and combo share a
     * row.
     */
    public ProblemSeveritiesPreferencePage() {
        super(FieldEditorPreferencePage.GRID);
    }


    /**
     * The order of addField calls is the on-screen order: a spacer and a heading open each group,
     * then its combos follow.
     */
    public void createFieldEditors() {
	addField(new SpacerFieldEditor(getFieldEditorParent()));
	// applyFont is overridden with a body whose only statement is an assertion, so the call is
	// evaluated only when assertions are enabled.
	addField(new LabelFieldEditor("Code Layout", getFieldEditorParent()) {
                @Override
                protected void applyFont() {
                    assert Utils.noop();
                }
            });
        // A single severity registers only a strict value; the relaxed entry is null, so Relaxed
        // reloads this key's store default.
        addSeverityCombo(IProblemRequestor.E_DISCONTIGUOUS_CLAUSE, SEVERITY_ERROR);
        // Example: Strict selects the Error entry for this key and Relaxed selects Info; All Off
        // selects Ignore.
        addSeverityCombo(IProblemRequestor.E_LATE_MODULE_DEFINITION, SEVERITY_ERROR, SEVERITY_INFO);
        addSeverityCombo(IProblemRequestor.E_LATE_MODULE_IMPORT, SEVERITY_WARNING, SEVERITY_INFO);
        addSeverityCombo(IProblemRequestor.E_LATE_OPERATOR_DIRECTIVE, SEVERITY_WARNING, SEVERITY_INFO);
        addSeverityCombo(IProblemRequestor.E_HEAD_NOT_AT_BOL, SEVERITY_ERROR, SEVERITY_IGNORE);
        addSeverityCombo(IProblemRequestor.E_BODY_TERM_AT_BOL, SEVERITY_ERROR, SEVERITY_IGNORE);
        addSeverityCombo(IProblemRequestor.E_BEGINNING_OF_COMMENT_IN_BRACKETED_COMMENT, SEVERITY_ERROR);

        addField(new SpacerFieldEditor(getFieldEditorParent()));
	addField(new LabelFieldEditor("Potential Programming Errors", getFieldEditorParent()));

        // Combos in this group that take one severity keep their store default under Relaxed.
        addSeverityCombo(IProblemRequestor.E_SINGLETON_VARIABLE, SEVERITY_ERROR);
        addSeverityCombo(IProblemRequestor.E_NAMED_SINGLETON_VARIABLE, SEVERITY_ERROR);
        addSeverityCombo(IProblemRequestor.E_VARIABLE_DIFFER_IN_CASE_ONLY, SEVERITY_ERROR, SEVERITY_IGNORE);
        addSeverityCombo(IProblemRequestor.E_SUSPICIOUS_ARITY, SEVERITY_WARNING, SEVERITY_IGNORE);
        addSeverityCombo(IProblemRequestor.E_PREDICATE_NOT_DYNAMIC, SEVERITY_ERROR, SEVERITY_IGNORE); // TODO: ERROR
        addSeverityCombo(IProblemRequestor.E_SINGLETON_VARIABLE_IN_GENERATOR, SEVERITY_ERROR, SEVERITY_IGNORE); // TODO: ERROR
        addSeverityCombo(IProblemRequestor.E_MULTIFILE_CLAUSE_WITHOUT_CUT, SEVERITY_WARNING); 
        addSeverityCombo(IProblemRequestor.E_CATCHALL_EXCEPTION, SEVERITY_WARNING, SEVERITY_IGNORE); 
        addSeverityCombo(IProblemRequestor.E_CALL_OF_DEPRECATED_PREDICATE, SEVERITY_ERROR); 

        // TODO: these are probably not really problems, move elsewhere?
        addSeverityCombo(IProblemRequestor.E_FILE_DEFINES_A_MODULE, SEVERITY_ERROR, SEVERITY_IGNORE);
        addSeverityCombo(IProblemRequestor.E_FILE_DEFINES_NO_MODULE, SEVERITY_ERROR, SEVERITY_IGNORE);
        addSeverityCombo(IProblemRequestor.E_UNRECOGNIZED_IS_DIRECTIVE, SEVERITY_ERROR, SEVERITY_IGNORE);

	addField(new SpacerFieldEditor(getFieldEditorParent()));
	addField(new LabelFieldEditor("Miscellaneous Problems", getFieldEditorParent()));

        addSeverityCombo(IProblemRequestor.E_UNDEFINED_PREDICATE, SEVERITY_ERROR);
        addSeverityCombo(IProblemRequestor.E_IMPORT_OF_UNDEFINED, SEVERITY_ERROR);
        addSeverityCombo(IProblemRequestor.E_PREDICATE_NOT_IMPORTED, SEVERITY_ERROR);
        addSeverityCombo(IProblemRequestor.E_UNDEFINED_MODULE, SEVERITY_ERROR);
        addSeverityCombo(IProblemRequestor.E_INVALID_MODULE, SEVERITY_ERROR);
        addSeverityCombo(IProblemRequestor.E_INVALID_GOAL, SEVERITY_ERROR);

        addSeverityCombo(IProblemRequestor.E_PUBLIC_OF_BUILTIN_PREDICATE, SEVERITY_ERROR); 
        addSeverityCombo(IProblemRequestor.E_PUBLIC_OF_NON_LOCAL_PREDICATE, SEVERITY_ERROR);
        addSeverityCombo(IProblemRequestor.E_PUBLIC_OF_UNDEFINED_PREDICATE, SEVERITY_ERROR); 

        addSeverityCombo(IProblemRequestor.E_MODE_OF_NON_LOCAL_PREDICATE, SEVERITY_ERROR); 
        addSeverityCombo(IProblemRequestor.E_DECLARATION_OF_UNDEFINED_PREDICATE, SEVERITY_ERROR); 

        addSeverityCombo(IProblemRequestor.E_META_OF_CLAUSELESS_PREDICATE, SEVERITY_WARNING, SEVERITY_IGNORE); 

        addSeverityCombo(IProblemRequestor.E_HEURISTIC_RESOLVE_PATH, SEVERITY_ERROR, SEVERITY_WARNING);
        addSeverityCombo(IProblemRequestor.E_CANNOT_EVALUATE_CONDITIONAL_DIRECTIVE_TEST, SEVERITY_ERROR, SEVERITY_IGNORE); 
        addSeverityCombo(IProblemRequestor.E_HUGE_FILE, SEVERITY_ERROR, SEVERITY_WARNING);

	addField(new SpacerFieldEditor(getFieldEditorParent()));
	addField(new LabelFieldEditor("Unreachable/Redundant Code", getFieldEditorParent()));

        // A null strict value with Ignore as relaxed: Strict reloads the store default for this
        // key, while Relaxed and All Off both select Ignore.
        addSeverityCombo(IProblemRequestor.E_PREDICATE_NOT_USED, null, SEVERITY_IGNORE);
        addSeverityCombo(IProblemRequestor.E_PREDICATE_NOT_USED_SUSPICIOUS, null, SEVERITY_IGNORE);
        addSeverityCombo(IProblemRequestor.E_PREDICATE_NOT_REACHABLE, null, SEVERITY_IGNORE);
        addSeverityCombo(IProblemRequestor.E_UNUSED_IMPORT, null, SEVERITY_IGNORE);

        // Only the strict value is given for this and the next five combos, so Relaxed restores
        // their defaults.
        addSeverityCombo(IProblemRequestor.E_DUPLICATE_PREDICATE_INDICATOR, SEVERITY_ERROR);
        addSeverityCombo(IProblemRequestor.E_WILL_FAIL, SEVERITY_ERROR);
        addSeverityCombo(IProblemRequestor.E_UNIFICATION_WILL_FAIL, SEVERITY_ERROR);
        addSeverityCombo(IProblemRequestor.E_TERM_COMPARISON_WILL_FAIL, SEVERITY_ERROR);
        addSeverityCombo(IProblemRequestor.E_UNIFICATION_WILL_SUCCEED_WITHOUT_BINDING, SEVERITY_ERROR);
        addSeverityCombo(IProblemRequestor.E_TERM_COMPARISON_WILL_SUCCEED, SEVERITY_ERROR);
        addSeverityCombo(IProblemRequestor.E_WILL_SUCCEED, SEVERITY_WARNING, SEVERITY_IGNORE);
        addSeverityCombo(IProblemRequestor.E_WILL_FAIL_META_ARGUMENT, SEVERITY_ERROR, SEVERITY_IGNORE);
        addSeverityCombo(IProblemRequestor.E_WILL_SUCCEED_META_ARGUMENT, SEVERITY_WARNING, SEVERITY_IGNORE);
        addSeverityCombo(IProblemRequestor.E_DUPLICATE_CLAUSE, SEVERITY_ERROR, SEVERITY_IGNORE);
        addSeverityCombo(IProblemRequestor.E_REDUNDANT_ITERATOR_PARAMETER, SEVERITY_ERROR, SEVERITY_IGNORE); // TODO: ERROR
        addSeverityCombo(IProblemRequestor.E_NONINTEGRAL_ITERATION_EXPRESSION, SEVERITY_ERROR, SEVERITY_IGNORE);

	addField(new SpacerFieldEditor(getFieldEditorParent()));
	addField(new LabelFieldEditor("Programming Errors", getFieldEditorParent()));

        addSeverityCombo(IProblemRequestor.E_INVALID_STREAM, SEVERITY_ERROR); // TODO: VM message
        addSeverityCombo(IProblemRequestor.E_ARGUMENT_NOT_LIST, SEVERITY_ERROR); // TODO: VM message
        addSeverityCombo(IProblemRequestor.E_ARGUMENT_NOT_PARTIAL_LIST, SEVERITY_ERROR); // TODO: VM message
        addSeverityCombo(IProblemRequestor.E_IS_UNBOUND, SEVERITY_ERROR); // TODO: VM message
        addSeverityCombo(IProblemRequestor.E_ARGUMENT_NOT_CALLABLE, SEVERITY_ERROR); // TODO: VM message


        // The local flag is false, so the five combos inside the block are never created and their
        // keys get no editor and no preset entries.
        boolean includeFormatControl = false; // Broken?
        if (includeFormatControl) {
            addSeverityCombo(IProblemRequestor.E_INVALID_FORMAT_CONTROL_STRING, SEVERITY_ERROR); // TODO: VM message
            addSeverityCombo(IProblemRequestor.E_INVALID_FORMAT_CONTROL_STRING_ENTRY, SEVERITY_ERROR); // TODO: VM message
            addSeverityCombo(IProblemRequestor.E_INVALID_FORMAT_CONTROL_SEQUENCE, SEVERITY_ERROR); // TODO: VM message
            addSeverityCombo(IProblemRequestor.E_FORMAT_CONTROL_MISSING_ARGUMENT, SEVERITY_ERROR); // TODO: VM message
            addSeverityCombo(IProblemRequestor.E_EXTRANEOUS_FORMAT_ARGUMENT, SEVERITY_ERROR); // TODO: VM message
        }
        // Unclear
        addSeverityCombo(IProblemRequestor.E_INVALID_BLOCK_INDICATOR, SEVERITY_ERROR, SEVERITY_IGNORE);
        // These block-indicator combos are all Error under Strict and Ignore under Relaxed.
        addSeverityCombo(IProblemRequestor.E_BLOCK_OF_UNDEFINED_PREDICATE, SEVERITY_ERROR, SEVERITY_IGNORE);
        addSeverityCombo(IProblemRequestor.E_DUPLICATE_BLOCK_INDICATOR, SEVERITY_ERROR, SEVERITY_IGNORE);
        addSeverityCombo(IProblemRequestor.E_SUBSUMED_BLOCK_INDICATOR, SEVERITY_ERROR, SEVERITY_IGNORE);
        addSeverityCombo(IProblemRequestor.E_REDUNDANT_BLOCK_INDICATOR, SEVERITY_ERROR, SEVERITY_IGNORE);

        addSeverityCombo(IProblemRequestor.E_INVALID_WHEN_CONDITION, SEVERITY_ERROR);

        addSeverityCombo(IProblemRequestor.E_FOREIGN_SYMBOL_NOT_REFERENCED, SEVERITY_ERROR);
        addSeverityCombo(IProblemRequestor.E_FOREIGN_SYMBOL_NOT_DEFINED, SEVERITY_ERROR);
        addSeverityCombo(IProblemRequestor.E_FOREIGN_DECLARATION_ALREADY_SEEN, SEVERITY_ERROR, SEVERITY_WARNING); // TODO: ERROR
        addSeverityCombo(IProblemRequestor.E_FOREIGN_DECLARATION_ALREADY_SEEN_DIFFERENT, SEVERITY_ERROR); // TODO: ERROR
        // E_FOREIGN_SYMBOL_NOT_DEFINED is added once above, so only one editor is bound to its
        // key and it enters the preset lists once.
        addSeverityCombo(IProblemRequestor.E_FOREIGN_RESOURCE_NOT_LOADED, SEVERITY_ERROR);

	addField(new SpacerFieldEditor(getFieldEditorParent()));
	addField(new LabelFieldEditor("Optional Declarations", getFieldEditorParent()));
        addSeverityCombo(IProblemRequestor.E_MISSING_EMACS_LINE, SEVERITY_WARNING, SEVERITY_IGNORE); 
        addSeverityCombo(IProblemRequestor.E_DYNAMIC_PREDICATE_NOT_VOLATILE, SEVERITY_WARNING); 

        // Created with no presets, so this combo is in neither list and Strict, Relaxed and All
        // Off all leave it unchanged.
        addSeverityCombo(IProblemRequestor.E_EXPORTED_PREDICATE_MISSING_DETERMINACY_DECLARATION); 
        addSeverityCombo(IProblemRequestor.E_EXPORTED_PREDICATE_MISSING_MODE_DECLARATION); 
        // TODO: IGNORE by default?
        addSeverityCombo(IProblemRequestor.E_EXPORTED_PREDICATE_MISSING_DOCUMENTATION, SEVERITY_ERROR, SEVERITY_IGNORE);  // TODO:ERROR
        addSeverityCombo(IProblemRequestor.E_EXPORTED_PREDICATE_MISSING_HEURISTIC_DOCUMENTATION, SEVERITY_ERROR, SEVERITY_IGNORE); // TODO: ERROR
	addField(new SpacerFieldEditor(getFieldEditorParent()));
	addField(new LabelFieldEditor("Meta Arguments", getFieldEditorParent()));
        addSeverityCombo(IProblemRequestor.E_NONMETA_ARGUMENT_AS_CLOSURE, SEVERITY_WARNING, SEVERITY_IGNORE); // TODO: ERROR
        addSeverityCombo(IProblemRequestor.E_NONMETA_ARGUMENT_AS_META, SEVERITY_WARNING, SEVERITY_IGNORE); // TODO: ERROR
        addSeverityCombo(IProblemRequestor.E_CLOSURE_ARGUMENT_AS_NONMETA, SEVERITY_INFO, SEVERITY_IGNORE); 
        addSeverityCombo(IProblemRequestor.E_META_ARGUMENT_AS_NONMETA, SEVERITY_INFO, SEVERITY_IGNORE); 
        // Both presets choose Error, but the editor is still registered, so All Off still sets it
        // to Ignore.
        addSeverityCombo(IProblemRequestor.E_CLOSURE_ARGUMENT_SUPPRESSED_MISMATCH, SEVERITY_ERROR, SEVERITY_ERROR); 

        addSeverityCombo(IProblemRequestor.E_META_ARGUMENT_AS_CLOSURE, SEVERITY_WARNING, SEVERITY_IGNORE); // TODO: ERROR
        addSeverityCombo(IProblemRequestor.E_CLOSURE_ARGUMENT_AS_META, SEVERITY_WARNING, SEVERITY_IGNORE); // TODO: ERROR

        addSeverityCombo(IProblemRequestor.E_SUPPRESSED_META_ARGUMENT_POSITION, SEVERITY_ERROR, SEVERITY_IGNORE); // TODO: ERROR
        addSeverityCombo(IProblemRequestor.E_DCG_ARGUMENT_META, SEVERITY_ERROR, SEVERITY_ERROR);
        addSeverityCombo(IProblemRequestor.E_MEANINGLESS_META_PREDICATE_DIRECTIVE, SEVERITY_ERROR, SEVERITY_IGNORE); // TODO: ERROR                               
	addField(new SpacerFieldEditor(getFieldEditorParent()));
	addField(new LabelFieldEditor("Determinacy Checker", getFieldEditorParent()));
        // The three-argument form records no presets, so this switch is untouched by the preset
        // buttons.
        addBooleanFieldEditor(PreferenceConstants.P_INFER_DETERMINACY, "Infer determinacy.", "Whether determinacy analyzer should be used.");
        // No presets: the preset buttons leave this combo and the next one unchanged; the same
        // holds for the two at the clause-indexing lines below.
        addSeverityCombo(IProblemRequestor.E_PREDICATE_DETERMINACY_NONDET); // TODO: INFO & ERROR
        addSeverityCombo(IProblemRequestor.E_PREDICATE_DETERMINACY_INFO); // TODO: INFO & ERROR
        addSeverityCombo(IProblemRequestor.E_PREDICATE_DETERMINACY_FAILS, SEVERITY_INFO, SEVERITY_IGNORE); // TODO: INFO & ERROR

        addSeverityCombo(IProblemRequestor.E_CLAUSE_INDEXING_CLASH); // TODO: INFO
        addSeverityCombo(IProblemRequestor.E_CLAUSE_NONDET); // TODO: INFO

        addSeverityCombo(IProblemRequestor.E_PREDICATE_CONFLICTING_DETERMINACY_DECLARATION, SEVERITY_ERROR, SEVERITY_WARNING); // TODO:ERROR
        addSeverityCombo(IProblemRequestor.E_PREDICATE_REDUNDANT_DETERMINACY_DECLARATION, SEVERITY_WARNING, SEVERITY_IGNORE);

        // TODO: relax det/nondet det/fail
	addField(new SpacerFieldEditor(getFieldEditorParent()));
	addField(new LabelFieldEditor("Mode Analysis", getFieldEditorParent()));
        addBooleanFieldEditor(PreferenceConstants.P_INFER_MODES, "Infer modes.", "Whether mode analyzer should be used.");

        {
            // The block scope keeps these two locals from clashing with anything else in the
            // method.
            Boolean strictDefaultValue = Boolean.FALSE;
            Boolean relaxedDefaultValue = Boolean.TRUE;
            // Boolean presets are stored as "false" for Strict and "true" for Relaxed via
            // Boolean.toString; All Off skips this editor because it is not a combo.
            addBooleanFieldEditor(PreferenceConstants.P_DECLARED_OUTPUT_ARGUMENT_POSITION_UNIFIED_BEFORE_CUT_CONSERVATIVE_WARNINGS,
                           "Suppress warnings about output-argument cut in some (most likely) harmless cases.",
                           "Whether the warnings about output argument unified before cut should be suppressed when all callers seems to be safe.",
                           strictDefaultValue,
                           relaxedDefaultValue);
        }
        // TODO: modes if statically Meta_Ok
        addSeverityCombo(IProblemRequestor.E_DECLARED_OUTPUT_ARGUMENT_POSITION_UNIFIED_BEFORE_CUT, SEVERITY_ERROR, SEVERITY_IGNORE);
        // Declared-output rules are Error under Strict and Ignore under Relaxed; the inferred,
        // non-exported case is only Warning under Strict.
        addSeverityCombo(IProblemRequestor.E_EXPORTED_DECLARED_OUTPUT_ARGUMENT_POSITION_UNIFIED_BEFORE_CUT, SEVERITY_ERROR, SEVERITY_IGNORE);
        addSeverityCombo(IProblemRequestor.E_INFERRED_OUTPUT_ARGUMENT_POSITION_UNIFIED_BEFORE_CUT, SEVERITY_WARNING, SEVERITY_IGNORE); // TODO: ERROR
        addSeverityCombo(IProblemRequestor.E_EXPORTED_INFERRED_OUTPUT_ARGUMENT_POSITION_UNIFIED_BEFORE_CUT, SEVERITY_ERROR, SEVERITY_IGNORE); // TODO: ERROR
	addField(new SpacerFieldEditor(getFieldEditorParent()));
	addField(new LabelFieldEditor("ISO Prolog Conformance", getFieldEditorParent()));
        addSeverityCombo(IProblemRequestor.E_PARSE_REQUIRED_BACKTRACKING, SEVERITY_ERROR, SEVERITY_IGNORE); // TODO:warning?
        addSeverityCombo(IProblemRequestor.E_INFIX_AND_POSTFIX_OPERATOR, SEVERITY_ERROR, SEVERITY_IGNORE); // TODO:warning?
        // E_DIRECTIVE_NOT_ALONE, Directive must not share a clause with another directive/clause
        addSeverityCombo(IProblemRequestor.E_DIRECTIVE_NOT_ALONE, SEVERITY_ERROR, SEVERITY_IGNORE); // TODO:warning?
	addField(new SpacerFieldEditor(getFieldEditorParent()));
	addField(new LabelFieldEditor("Obscure/Internal", getFieldEditorParent()));
        addSeverityCombo(IProblemRequestor.E_INVALID_CHARACTER_IN_MARKUP, SEVERITY_ERROR, SEVERITY_IGNORE);
	addField(new SpacerFieldEditor(getFieldEditorParent()));
	addField(new LabelFieldEditor("The following errors should not be ignored", getFieldEditorParent()) {
                @Override
                protected void doFillIntoGrid(Composite parent, int numColumns) {
                    super.doFillIntoGrid(parent, numColumns);
                }
            });
        // Registered with Error for both presets, so neither Strict nor Relaxed lowers it; All Off
        // still selects Ignore since it is a registered combo.
        addSeverityCombo(IProblemRequestor.E_REDEFINING_PREDICATE, SEVERITY_ERROR, SEVERITY_ERROR);
        // The combo for this key is added only when isDeferred returns false, so whether the page
        // shows it depends on that error object.
        if (!IProblemRequestor.E_REDEFINING_EQUIVALENT_PREDICATE.isDeferred()) {
            addSeverityCombo(IProblemRequestor.E_REDEFINING_EQUIVALENT_PREDICATE, SEVERITY_WARNING, SEVERITY_WARNING); // TODO: suppressable
        }
    }

    /**
     * Creates a boolean editor, attaches the tooltip to its description label and, if either
     * preset is non-null, records it in both preset lists.
     */
    private void addBooleanFieldEditor(String name,
                                       String label,
                                       String toolTip,
                                       Boolean strict,
                                       Boolean relaxed)
    {
        Composite parent;
	org.eclipse.jface.preference.BooleanFieldEditor fieldEditor;
	// parent is captured in the same expression so the tooltip lookup below uses the same
	// composite the editor was placed in.
	addField((fieldEditor = new org.eclipse.jface.preference.BooleanFieldEditor(name, label, parent = getFieldEditorParent())));
        if (toolTip != null) {
            fieldEditor.getDescriptionControl(parent).setToolTipText(toolTip);
        }
        // Entries are added to both lists together, even when one value is null, keeping the two
        // lists aligned by editor.
        if (strict != null || relaxed != null) {
            strictFieldValues.add(new Pair<FieldEditor, String>(fieldEditor, strict != null ? strict.toString() : null));
            relaxedFieldValues.add(new Pair<FieldEditor, String>(fieldEditor, relaxed != null ? relaxed.toString() : null));
        }
    }
    /**
     * With no presets the editor is left out of both lists, so preset buttons never change it.
     */
    private void addBooleanFieldEditor(String name, String label, String toolTip)
    {
        addBooleanFieldEditor(name, label, toolTip, null, null);
    }

    /**
     * Wraps the plain combo builder and, when either preset is given, records the editor in both
     * lists; a null side becomes a reload of the store default.
     */
    private ComboFieldEditor addSeverityCombo(IError error, Severity strict, Severity relaxed) {
        ComboFieldEditor fieldEditor = addSeverityCombo(error);
        if (strict != null || relaxed != null) {
            // Presets are stored as Severity names, the same strings used as combo entry values,
            // so load can match them to an entry.
            strictFieldValues.add(new Pair<FieldEditor, String>(fieldEditor, strict != null ? strict.getName() : null));
            relaxedFieldValues.add(new Pair<FieldEditor, String>(fieldEditor, relaxed != null ? relaxed.getName() : null));
        }
        return fieldEditor;
    }

    /**
     * Strict-only form; the cast picks the three-argument overload rather than an ambiguous null.
     */
    private ComboFieldEditor addSeverityCombo(IError error, Severity strict) {
        return addSeverityCombo(error, strict, (Severity)null);
}

    /**
     * Shows a value in the editor without writing it to the real store: the editor is pointed at a
     * fresh store holding only this value, loaded from it, then pointed back.
     */
    void setFieldEditorValue(FieldEditor fieldEditor, String value) {
        // Since "value" is not in the PreferenceStore until clicking "Apply", we store the value in a temporary PreferenceStore
        String prefName = fieldEditor.getPreferenceName();
        // The original store is remembered so that Apply and OK later write the shown value into
        // it rather than into the temporary one.
        IPreferenceStore oldStore = fieldEditor.getPreferenceStore();
        try {
            PreferenceStore tmpStore = new PreferenceStore();
            tmpStore.setValue(prefName, value);
            fieldEditor.setPreferenceStore(tmpStore);
            // load reads the temporary store, so the widget now shows the value; a value matching
            // no combo entry is not selected.
            fieldEditor.load();
        } finally {
            // Restoring in finally keeps the editor tied to the real store even if load throws.
            fieldEditor.setPreferenceStore(oldStore);
        }
    }

    /**
     * Builds and adds a combo keyed by the error's severity preference key, labelled with its
     * description, offering four entries whose values are Severity names.
     */
    private ComboFieldEditor addSeverityCombo(IError error) {
        Composite parent;
	ComboFieldEditor comboFieldEditor = new ComboFieldEditor(error.getSeverityPreferenceKey(),
                                                                 error.getDescription(),
                                                                 new String[][] {
                                                                     { "Error", SEVERITY_ERROR.getName() },
                                                                     { "Warning", SEVERITY_WARNING.getName() },
                                                                     { "Info", SEVERITY_INFO.getName() },
                                                                     { "Ignore", SEVERITY_IGNORE.getName() },
                                                                 },
                                                                 parent = getFieldEditorParent());
	addField(comboFieldEditor);
        // toolTip is a local null here, so the label tooltip branch below is not taken.
        String toolTip = null;
        if (toolTip != null) {
            comboFieldEditor.getLabelControl(parent).setToolTipText(toolTip);
        }
        return comboFieldEditor;
    }

    /**
     * Adds the three preset buttons and a spacer to the page's button bar before the inherited
     * buttons.
     */
    @Override
    protected void contributeButtons(Composite parent) {
        ((GridLayout)parent.getLayout()).numColumns += 4;
        // Four columns were added above: one each for the three buttons and one for the spacer
        // label.
        this.strictButton = new Button(parent, SWT.PUSH);
        this.strictButton.setText("Strict");
        this.strictButton.setToolTipText("Set strict default values.");
        this.strictButton.setLayoutData(new GridData(144));
        this.strictButton.setEnabled(true);
        // Each button's listener runs the matching preset method; the call to the adapter's own
        // method comes first.
        this.strictButton.addSelectionListener (new SelectionAdapter () {
                @Override
                public void widgetSelected(SelectionEvent e) {
                    super.widgetSelected(e);
                    performStrict();
                }
            });
        this.relaxedButton = new Button(parent, SWT.PUSH);
        this.relaxedButton.setText("Relaxed");
        this.relaxedButton.setToolTipText("Set relaxed default values.");
        this.relaxedButton.setLayoutData(new GridData(144));
        this.relaxedButton.setEnabled(true);
        this.relaxedButton.addSelectionListener (new SelectionAdapter () {
                @Override
                public void widgetSelected(SelectionEvent e) {
                    super.widgetSelected(e);
                    performRelaxed();
                }
            });
        this.allOffButton = new Button(parent, SWT.PUSH);
        this.allOffButton.setText("All Off");
        this.allOffButton.setToolTipText("Turn all optional warnings off.");
        this.allOffButton.setLayoutData(new GridData(144));
        this.allOffButton.setEnabled(true);
        this.allOffButton.addSelectionListener (new SelectionAdapter () {
                @Override
                public void widgetSelected(SelectionEvent e) {
                    super.widgetSelected(e);
                    performAllOff();
                }
            });
        // The spacer takes the fourth added column so the inherited buttons stay in their own
        // cells.
        Label spacer = new Label(parent, SWT.NONE);
        spacer.setLayoutData(new GridData(132)); // hack for 3 extra buttons plus spacing
        super.contributeButtons(parent);
    }

    /**
     * Points the page at the plugin store; this must happen before field editors are created so
     * they bind to that store.
     */
    public void init(IWorkbench workbench) {
        setPreferenceStore(Plugin.getDefault().getPreferenceStore());
        setDescription("Set the severity level for the following optional source code diagnostics:");
    }

    /**
     * Applies per-editor presets: a non-null value is shown via the temporary store, a null one
     * reloads the real store's default, then the Apply button state is refreshed.
     */
    public void permformFieldValues(List<Pair<FieldEditor, String>> fieldValues) {
        for (Pair<FieldEditor, String> p : fieldValues) {
            FieldEditor fieldEditor = p.getA();
            String value = p.getB();
            if (value != null) {
                setFieldEditorValue(fieldEditor, value);
            } else {
                // loadDefault reads the default from the editor's own store, which is the real one
                // again after setFieldEditorValue restores it.
                fieldEditor.loadDefault();
            }
        }
        updateApplyButton();
    }
    /**
     * Shows the same value in every listed editor regardless of the value stored in each pair.
     */
    public void permformFieldValues(Iterable<Pair<FieldEditor, String>> fieldValues, String value) {
        for (Pair<FieldEditor, String> p : fieldValues) {
            FieldEditor fieldEditor = p.getA();
            setFieldEditorValue(fieldEditor, value);
        }
        updateApplyButton();
    }

    /**
     * Shows the strict presets; nothing is saved until Apply or OK.
     */
    protected void performStrict() {
        permformFieldValues(strictFieldValues);
    }

    /**
     * Shows the relaxed presets; editors with a null relaxed value revert to their store defaults.
     */
    protected void performRelaxed() {
        permformFieldValues(relaxedFieldValues);
    }

    /**
     * Collects only combo editors from the relaxed list, skipping the boolean switch, and sets
     * each one to Ignore. Combos created without presets are not in the list and keep their
     * current value.
     */
    protected void performAllOff() {
        // Sized to the relaxed list as an upper bound, since the filter can only remove entries.
        List<Pair<FieldEditor, String>> t = new ArrayList<Pair<FieldEditor, String>>(relaxedFieldValues.size());
        for (Pair<FieldEditor, String> p : relaxedFieldValues) {
            if (p.a instanceof ComboFieldEditor) {
                t.add(p);
            }
        }
        permformFieldValues(t, SEVERITY_IGNORE.getName());
    }

    /**
     * Restore Defaults uses the inherited behaviour, resetting every editor on the page, including
     * those without presets.
     */
    @Override
    protected void performDefaults() {
        super.performDefaults();
    }

    /**
     * The inherited performOk stores every editor's current value into the real store; its result
     * is passed straight back.
     */
    @Override
    public boolean performOk() {
        if (!super.performOk()) { return false; }
        return true;
    }
}
