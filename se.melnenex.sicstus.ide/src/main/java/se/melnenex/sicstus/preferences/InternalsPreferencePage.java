/*
 * Builds a preference page of internal and diagnostic settings, all kept in the plugin's
 * preference store. createFieldEditors adds field editors group by group, in display order, and
 * each group opens with a spacer and a caption label. Most entries go through the obscure helpers,
 * which add an editor only when showIt reports that the show-all flag is on or that the key's
 * stored value differs from its default. Each guarded group tests the same keys as its members, so
 * its header appears only when at least one member will. init must run before the editors load, so
 * that they read from and write to the plugin store.
 */
package se.melnenex.sicstus.preferences;

import org.eclipse.jface.preference.ColorFieldEditor;
import org.eclipse.jface.preference.ComboFieldEditor;
import org.eclipse.jface.preference.FieldEditorPreferencePage;
import org.eclipse.jface.preference.FileFieldEditor;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.preference.IntegerFieldEditor;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;

import se.melnenex.sicstus.ide.plugin.Plugin;

/**
 * A workbench preference page that relies on FieldEditorPreferencePage to load every added editor
 * from the store set in init and to write each one back on OK.
 */
public class InternalsPreferencePage extends FieldEditorPreferencePage 
    implements IWorkbenchPreferencePage
{

    /**
     * GRID makes the page lay each editor's controls out in columns, using as many columns as the
     * largest getNumberOfControls of any added editor.
     */
    public InternalsPreferencePage() 
    {
	/* Uses field editors only */
	super(GRID);
    }

    protected void createFieldEditors() 
    {
	// Used only to put the default huge-file limit into that editor's tooltip text.
	IPreferenceStore store = Plugin.getDefault().getPreferenceStore();
 
	addField(new SpacerFieldEditor(getFieldEditorParent()));
	// Always shown, unlike the obscure entries. showIt reads this key's stored value while this
	// method runs, so a change made with this checkbox alters which entries appear only the next
	// time the page's editors are created.
	addBooleanFieldEditor("P_SHOW_All_INTERNAL_SETTINGS",
			      "Show all internal settings",
			      ("By default most internal settings are not shown " +
			       "unless their value has been changed"));

	// Language:
	if (true) {
	    // This header and the two plain checkboxes below are always added; only the relaxed-syntax
	    // entry depends on showIt.
	    addField(new SpacerFieldEditor(getFieldEditorParent()));
	    addField(new LabelFieldEditor("Language", 
					  getFieldEditorParent()));

	    addObscureBooleanFieldEditor(PreferenceConstants.P_MORE_SICSTUS_COMPATIBLE_SYNTAX,
				   "Use relaxed syntax",
				   ("Whether the parser should attempt to " +
				    "use the more relaxed SICStus syntax rather than the " +
				    "stricter ISO syntax."));
	    addBooleanFieldEditor(PreferenceConstants.P_COARSE_INDEX_LARGE_NUMBERS,
				  "Assume pre-4.4.0 clause-indexing of numbers",
				  ("Whether the determinacy analyzer should assume that " +
				   "floats and large integers are coarsely indexed, " +
				   "as was the case prior to SICStus Prolog 4.4.0."));
	    addBooleanFieldEditor(PreferenceConstants.P_UNICODE_5,
				  "Assume pre-4.8.0 character classification",
				  ("Whether the allowed characters in quoted atoms and the like " +
				   "should be based on Unicode 5, as was done prior to SICStus " +
				   "Prolog 4.8.0."));
	}

	// Indexing:
	if (showIt("P_INDEXING") ||
	    showIt("P_INDEXING_BLOCKS_WORKSPACE") ||
	    showIt(PreferenceConstants.P_IGNORE_EMBEDDED_OPTIONS) ||
	    showIt(PreferenceConstants.P_INFER_REACHABILITY) ||
	    showIt(PreferenceConstants.P_AGRESSIVE_REACHABILITY) ||
	    showIt(PreferenceConstants.P_PUBLIC_REACHABLE) ||
	    showIt(PreferenceConstants.P_MULTIFILE_REACHABLE) ||
	    showIt(PreferenceConstants.P_HEURISTIC_RESOLVE_PATH) ||
	    showIt("P_REFACTOR_MODIFY_IN_REFERENCE_PROJECT") ||
	    showIt("P_REFACTOR_RENAME_PREDICATE_LEGACY_IMPLEMENTATION") ||
	    showIt("P_FORMAT_ELEMENT_USING_INDENT"))
	{
	    // Reached when at least one key in the guard above shows. Keep that list matching the
	    // entries below: an obscure entry added here but left out of the guard stays hidden
	    // whenever every other key in the group is at its default.
	    addField(new SpacerFieldEditor(getFieldEditorParent()));
	    addField(new LabelFieldEditor("Misc.", 
					  getFieldEditorParent()));

	    // Each obscure helper repeats the showIt test. If only P_INFER_REACHABILITY differs from
	    // its default and show-all is off, the group shows its header with just that one checkbox.
	    addObscureBooleanFieldEditor("P_INDEXING",
					 "Source Indexing", 
					 "Whether project source code should be indexed and problems detected.");
	    addObscureBooleanFieldEditor("P_INDEXING_BLOCKS_WORKSPACE",
					 "Prevent saving of files during indexing",
					 "Whether to prevent modified files to be saved while indexing is in progress. " +
					 "Does not take effect until SPIDER is restarted.");
	    addObscureBooleanFieldEditor(PreferenceConstants.P_IGNORE_EMBEDDED_OPTIONS,
					 "Ignore SPIDER options embedded in comments",
					 "Do not attempt to parse SPIDER options in comments");
	    addObscureBooleanFieldEditor(PreferenceConstants.P_INFER_REACHABILITY,
					 "Infer reachability",
					 ("Whether reachability information should be computed, e.g. for warnings " +
					  "and syntax highlighting."));
	    addObscureBooleanFieldEditor(PreferenceConstants.P_AGRESSIVE_REACHABILITY,
					 "Infer reachability more thoroughly",
					 ("Whether to look for callers in loaded files and modules."));
	    addObscureBooleanFieldEditor(PreferenceConstants.P_PUBLIC_REACHABLE,
					 "Treat all public predicates as reachable",
					 ("Whether a predicate declared as public should be assumed " +
					  "reachable."));
	    addObscureBooleanFieldEditor(PreferenceConstants.P_MULTIFILE_REACHABLE,
					 "Treat all multifile predicates as reachable",
					 ("Whether a predicate declared as multifile should be assumed " +
					  "reachable."));
	    addObscureBooleanFieldEditor(PreferenceConstants.P_HEURISTIC_RESOLVE_PATH,
					 "Use heuristics to resolve undefined symbolic file search paths",
					 ("If an undefined file search path is used, try to find a matching file in " +
					  "the project and assume that it is the file that would be loaded at " +
					  "runtime."));
	    addObscureBooleanFieldEditor("P_REFACTOR_MODIFY_IN_REFERENCE_PROJECT",
					 "Allow refactorings to modify reference projects",
					 ("Whether reference projects should be modifiable by refactorings. " +
					  "You probably do not want this, it is mainly useful for the " +
					  "SICStus developers."));
	    addObscureBooleanFieldEditor("P_REFACTOR_RENAME_PREDICATE_LEGACY_IMPLEMENTATION",
				   "Use legacy implementation of Rename Predicate refactoring", 
				   "This is undocumented");
	    addObscureBooleanFieldEditor("P_FORMAT_ELEMENT_USING_INDENT",
				   "Use the legacy indenter when formatting code", 
				   "This turns off the semantic formatter");

	}

	// Logging:
	if (showIt("P_SPIDER_LOGGING")) {
	    // A single-entry group, so the guard and the entry test the same key.
	    addField(new SpacerFieldEditor(getFieldEditorParent()));
	    addField(new LabelFieldEditor("Troubleshooting", 
					  getFieldEditorParent()));

	    addObscureBooleanFieldEditor("P_SPIDER_LOGGING",
				   "Spider Logging", 
				   "Internal, for SPIDER developers only.");
	}

	// Undocumented:
	if (showIt(PreferenceConstants.P_SYNTAX_HTSEP_OPERATOR) || 
	    showIt(PreferenceConstants.P_LEGACY_SYNTAX_RECOVERY) || 
	    showIt("P_OFFER_QUICK_FIX_ALL") || 
	    showIt("P_SEMANTIC_NORMALIZATION") ||
	    showIt("P_USE_LEGACY_INDENT_LINES") ||
	    showIt("P_USE_LEGACY_PORTRAY_SELECT") ||
	    showIt("P_USE_LEGACY_OPERATOR_SPACING") ||
	    showIt("P_SYNTAX_ATTR_TEST") ||
	    showIt(PreferenceConstants.P_SHOW_INITIAL_STARTUP_UI) ||
	    showIt("P_DONT_FIX_SPRM_14911") ||
	    showIt("P_USE_SHORTEST_PSTACK_ON_RECOVERY") ||
	    showIt("P_NO_OPTIMIZE_TEXT_EDIT_REPLACE") ||
	    showIt(PreferenceConstants.P_NO_HANDLE_TEMPLATE_DECLARATION) ||
	    showIt(PreferenceConstants.P_NO_HANDLE_DEFMULTIFILE) ||
	    showIt(PreferenceConstants.P_TEST_FEATURE_1) ||
	    showIt(PreferenceConstants.P_SAVE_RECONCILER_MODELS) ||
	    showIt("P_END_REPORTING_FIRE_MODEL_CHANGED_FIX") ||
	    showIt("P_PREVENT_FORCE_CREATE_UNIT") ||
	    showIt(PreferenceConstants.P_KEEP_OLD_EQUIVALENT_MODELS) ||
	    showIt(PreferenceConstants.P_NO_RECONCILER_MODELS_IN_EDITOR) ||
	    showIt("P_AUTO_CLOSE_BRACKETED_COMMENTS") ||
	    showIt("P_QUERY_BREAKABLE_BREAKPOINTS") ||
	    showIt("P_NATIVE_STACK_DISABLED") ||
	    showIt("P_NATIVE_STACK_INCLUDE_INTERNAL") ||
	    showIt("P_NATIVE_STACK_UNLIMITED") ||
	    showIt("P_LOCATE_STACK_FRAME_SOURCE_DISABLED") ||
	    showIt("P_FORCE_FALLBACK_TEXINFO_PARSER") ||
	    showIt("P_PARSE_PLDOC") ||
	    showIt(PreferenceConstants.P_VERIFY_BIPS_DOCS) ||
	    showIt("P_DISABLE_DEFAULT_CHARSET_ISO_8859_1") ||
	    showIt("P_DISABLE_CHR_SUPPORT"))
	{
	    // Same rule as the other guarded groups: every key tested here must also be in the guard,
	    // including the keys of the nested subgroups further down.
	    addField(new SpacerFieldEditor(getFieldEditorParent()));
	    addField(new LabelFieldEditor("Undocumented", 
					  getFieldEditorParent()));

	    addObscureBooleanFieldEditor(PreferenceConstants.P_SYNTAX_HTSEP_OPERATOR,
				   "Feature 1", 
				   "This is for the SPIDER developers only. Do not turn it on.");

	    addObscureBooleanFieldEditor(PreferenceConstants.P_LEGACY_SYNTAX_RECOVERY,
				   "Feature 2", 
				   "This is for the SPIDER developers only. Do not turn it on.");

	    addObscureBooleanFieldEditor("P_OFFER_QUICK_FIX_ALL",
				   "Feature 3", 
				   "This is for the SPIDER developers only. Do not turn it on.");

	    addObscureBooleanFieldEditor("P_SEMANTIC_NORMALIZATION",
				   "Feature 4", 
				   "This is for the SPIDER developers only. Do not turn it on.");

	    addObscureBooleanFieldEditor("P_USE_LEGACY_INDENT_LINES",
				   "Use legacy implementation 1", 
				   "This is undocumented");

	    addObscureBooleanFieldEditor("P_USE_LEGACY_PORTRAY_SELECT",
				   "Use legacy implementation 2", 
				   "This is undocumented");

	    addObscureBooleanFieldEditor("P_USE_LEGACY_OPERATOR_SPACING",
				   "Use legacy implementation 3", 
				   "This is undocumented");

	    // Adds a colour editor and four style checkboxes. The showIt test is on P_SYNTAX_ATTR_TEST
	    // itself, not on the derived foreground or style keys that those editors store.
	    addObscureSyntaxAttributeEditors("P_SYNTAX_ATTR_TEST",
					     "Experimental highlighting 1");

	    addObscureBooleanFieldEditor(PreferenceConstants.P_SHOW_INITIAL_STARTUP_UI,
				   "Undocumented 1", 
				   "This is undocumented");

	    addObscureBooleanFieldEditor("P_DONT_FIX_SPRM_14911",
				   "Undocumented 2", 
				   "This is undocumented");

	    addObscureBooleanFieldEditor("P_USE_SHORTEST_PSTACK_ON_RECOVERY",
				   "Undocumented 3", 
				   "This is undocumented");

	    addObscureBooleanFieldEditor("P_NO_OPTIMIZE_TEXT_EDIT_REPLACE",
				   "Undocumented 4", 
				   "This is undocumented");

	    addObscureBooleanFieldEditor(PreferenceConstants.P_NO_HANDLE_TEMPLATE_DECLARATION,
				   "Undocumented 5", 
				   "This is undocumented");

	    addObscureBooleanFieldEditor(PreferenceConstants.P_TEST_FEATURE_1,
				   "Undocumented 6", 
				   "This is undocumented");

	    addObscureBooleanFieldEditor(PreferenceConstants.P_SAVE_RECONCILER_MODELS,
				   "Undocumented 7", 
				   "Restore the pre-0.0.69 way of handling editing of mutually recursive files. " +
				   "Turning this on will leak memory.");

	    addObscureBooleanFieldEditor("P_END_REPORTING_FIRE_MODEL_CHANGED_FIX",
				   "Undocumented 8", 
				   "This is undocumented");

	    addObscureBooleanFieldEditor("P_PREVENT_FORCE_CREATE_UNIT",
				   "Undocumented 10", 
				   "This is undocumented");

	    addObscureBooleanFieldEditor(PreferenceConstants.P_KEEP_OLD_EQUIVALENT_MODELS,
				   "Undocumented 11", 
				   "This is undocumented");

	    addObscureBooleanFieldEditor(PreferenceConstants.P_NO_RECONCILER_MODELS_IN_EDITOR,
					 "Undocumented 12", 
					 "This is undocumented");

	    addObscureBooleanFieldEditor("P_AUTO_CLOSE_BRACKETED_COMMENTS",
					 "Undocumented 13", 
					 "This is undocumented");

	    addObscureBooleanFieldEditor("P_QUERY_BREAKABLE_BREAKPOINTS",
					 "Undocumented 14", 
					 "This is undocumented");

	    // The spacers in this group only add vertical gaps between subsets of entries; they store
	    // nothing.
	    addField(new SpacerFieldEditor(getFieldEditorParent()));

	    addObscureBooleanFieldEditor("P_NATIVE_STACK_DISABLED",
					 "Undocumented 15", 
					 "This is undocumented");

	    addObscureBooleanFieldEditor("P_NATIVE_STACK_INCLUDE_INTERNAL",
					 "Undocumented 16", 
					 "This is undocumented");

	    addObscureBooleanFieldEditor("P_NATIVE_STACK_UNLIMITED",
					 "Undocumented 17", 
					 "This is undocumented");

	    addField(new SpacerFieldEditor(getFieldEditorParent()));

	    addObscureBooleanFieldEditor("P_LOCATE_STACK_FRAME_SOURCE_DISABLED",
					 "Undocumented 18", 
					 "This is undocumented");
	    addField(new SpacerFieldEditor(getFieldEditorParent()));

	    addObscureBooleanFieldEditor(PreferenceConstants.P_VERIFY_BIPS_DOCS,
					 "Undocumented 19", 
					 "This is undocumented");
	    addField(new SpacerFieldEditor(getFieldEditorParent()));

	    addObscureBooleanFieldEditor("P_DISABLE_DEFAULT_CHARSET_ISO_8859_1",
					 "Undocumented 20", 
					 "This is undocumented");
	    addField(new SpacerFieldEditor(getFieldEditorParent()));

	    addObscureBooleanFieldEditor(PreferenceConstants.P_NO_HANDLE_DEFMULTIFILE,
					 "Undocumented 21", 
					 "This is undocumented");

	    // Nested subgroups are reached only after the outer guard has passed. Their keys are also
	    // listed in the outer guard, so one non-default value here opens both levels.
	    if (showIt("P_FORCE_FALLBACK_TEXINFO_PARSER")
		|| showIt("P_PARSE_PLDOC")) 
	    {
		addField(new SpacerFieldEditor(getFieldEditorParent()));
		addField(new LabelFieldEditor("Documentation Markup", 
					      getFieldEditorParent()));

		addObscureBooleanFieldEditor("P_FORCE_FALLBACK_TEXINFO_PARSER",
					     "Use the legacy documentation parser", 
					     "Use the legacy handling of library and builtin documentation markup.");
		addObscureBooleanFieldEditor("P_PARSE_PLDOC",
					     "Parse PlDoc comments", 
					     "Some minimal support for PlDoc documentation markup.");

	    }

	    // Same nesting pattern as the documentation subgroup, with a single key.
	    if (showIt("P_DISABLE_CHR_SUPPORT")) {
		addField(new SpacerFieldEditor(getFieldEditorParent()));
		addField(new LabelFieldEditor("Library Support", 
					      getFieldEditorParent()));
		// A null tooltip skips setToolTipText in the helper, so the checkbox gets no tooltip.
		addObscureBooleanFieldEditor("P_DISABLE_CHR_SUPPORT",
					     "Do not attempt to handle CHR-related constructs", 
					     null);
	    }
	}

	// Performance:
	if (true) {
	    // The Performance and External Editor headers and their plain editors are always added;
	    // only the obscure entries depend on showIt.
	    addField(new SpacerFieldEditor(getFieldEditorParent()));
	    addField(new LabelFieldEditor("Performance", 
					  getFieldEditorParent()));

	    // The range is 0 to 999 and at most 4 characters can be typed. The tooltip embeds the
	    // store default as read at build time: a default of 50 would read "The default value,
	    // 50MiB, should be...".
	    addIntegerFieldEditor("P_HUGE_FILE_LIMIT_MIB",
				  "Huge file limit (MiB)",
				  ("Files larger than this will not be parsed. " +
				   "This prevents running out of memory and other problems for huge data " + 
				   "files and the like. The default value, " + 
				   store.getDefaultInt("P_HUGE_FILE_LIMIT_MIB") +
				   "MiB, should be more than enough. " +
				   "Setting this to zero disables the limit, potentially causing problems for " + 
				   "very large files."),
				  0, 999,
				  4);

	    addBooleanFieldEditor("P_TOPLEVEL_THROTTLE", 
				  "Throttle Prolog output speed to toplevel",
				  "Prevent toplevel from locking up UI when Prolog sends much text.");

	    addObscureBooleanFieldEditor("P_SYNTAX_ATTR_ENABLED", 
					 "Enable Syntax Highlighting",
					 "Should be on. Can be turned off for troubleshooting performance problems.");

	    addObscureBooleanFieldEditor("P_NO_EDITOR_QUICK_ASSIST", 
					 "Disable quick-fixes in editor",
					 "Do not attempt to suggest quick-fixes for warnings in the editor.");

	    addObscureBooleanFieldEditor("P_NO_HEURISTIC_BINDINGS", 
					 "Do not show heuristic bindings",
					 "Do not use the source code to recover variable names in the debugger views.");

	    addField(new SpacerFieldEditor(getFieldEditorParent()));
	    addField(new LabelFieldEditor("External Editor",
					  getFieldEditorParent()));

	    addObscureBooleanFieldEditor("P_PREFER_EXTERNAL_SYMBOL", 
					 "Use external program for external symbols",
					 null);


	    // true makes FileFieldEditor require an absolute path; it is always shown and has no
	    // tooltip.
	    addField(new FileFieldEditor("P_OPEN_EXTERNAL_SYMBOL_EXECUTABLE",
					 "Program for opening external symbols",
					 true,
					 getFieldEditorParent()));
	}


	// Misc.
	if (showIt(PreferenceConstants.P_INFER_MODE_WITNESSES)) {
	    addField(new SpacerFieldEditor(getFieldEditorParent()));
	    // The guard has already tested this key, so the plain helper is used. The spacer comes
	    // before it, with no caption label.
	    addBooleanFieldEditor(PreferenceConstants.P_INFER_MODE_WITNESSES,
				  "Undocumented 13", 
				  "This is undocumented");
	}

	if (showIt("P_LISTENING_PORT") ||
	    showIt("P_ATTACH_LISTENING_PORT"))
	{
	    // Communication
	    addField(new SpacerFieldEditor(getFieldEditorParent()));
	    addField(new LabelFieldEditor("Communication", 
					  getFieldEditorParent()));

	    // 0..65535 covers every TCP port number, and a text limit of 5 fits 65535. 0 is accepted,
	    // and the tooltip gives it the meaning "any available port".
	    addObscureIntegerFieldEditor("P_LISTENING_PORT",
					 "Incoming connection port", 
					 ("The TCP/IP port used to listen for SICStus connections. " +
					  "Zero (0) is the default and means use any available port, " +
					  "47001" + 
					  " was used in SPIDER 0.0.37 and earlier. " +
					  "Note that some ports are reserved by the operating system and cannot be used."),
					 0, 65535, 5);
	    addObscureIntegerFieldEditor("P_ATTACH_LISTENING_PORT",
					 "Incoming attach connection port", 
					 ("The TCP/IP listening port used when attaching to a SICStus process. " +
					  "47001" + 
					  " is the default and normally should not be changed. " +
					  "Zero means use any available port. " +
					  "Note that some ports are reserved by the operating system and cannot be used."),
					 0, 65535, 5);

	}

	if (showIt("P_START_LANGUAGE_SERVER") ||
	    showIt("P_LANGUAGE_SERVER_PORT"))
	{
	    // Language Server
	    addField(new SpacerFieldEditor(getFieldEditorParent()));
	    addField(new LabelFieldEditor("Languge Server", 
					  getFieldEditorParent()));
	    // Each row is {label shown, value stored}: picking STDIO writes stdio under
	    // P_START_LANGUAGE_SERVER. The combo is added whenever this group is, because the guard
	    // has already tested its key.
	    ComboFieldEditor combo = new ComboFieldEditor(
		    "P_START_LANGUAGE_SERVER", 
		        "Communication",
			new String[][]{
			    {"Off",    "off"},
			    {"STDIO",  "stdio"},
			    {"SOCKET", "socket"},
			}, 
			getFieldEditorParent());
	    addField(combo);

	    // Lower bound 1, so unlike the listening ports above, typing 0 makes the field invalid.
	    addIntegerFieldEditor("P_LANGUAGE_SERVER_PORT",
		    "Socket Port",
		    "Port to use when listening to LSP clients",
		    1, 65535, 5);
	}

	if (showIt("P_MODULE_PRELOADS") ||
	    showIt("P_MODULE_PRELOADS_ONLY"))
	{
	    addField(new SpacerFieldEditor(getFieldEditorParent()));
	    addField(new LabelFieldEditor("Preloading", 
					  getFieldEditorParent()));

	    // Both entries are obscure and have no tooltip.
	    addObscureBooleanFieldEditor("P_MODULE_PRELOADS",
					 "Preload when module is defined",
					  null);
	    addObscureBooleanFieldEditor("P_MODULE_PRELOADS_ONLY",
					 "Only preload when module is defined",
					  null);
	}

    }

    /**
     * Adds five editors for one highlighting style, each under a key derived from prefKey by the
     * Preferences helpers. The order on the page is a colour picker captioned with title, then the
     * Bold, Italic, Underline and Strike-thru checkboxes.
     */
    private void addSyntaxAttributeEditors(String prefKey, String title) {
	addField(new ColorFieldEditor(Preferences.getForegroundKey(prefKey),
				      title,
				      getFieldEditorParent()));
	addField(new org.eclipse.jface.preference.BooleanFieldEditor(Preferences.getBoldKey(prefKey),
					"Bold",
					getFieldEditorParent()));
	addField(new org.eclipse.jface.preference.BooleanFieldEditor(Preferences.getItalicKey(prefKey),
					"Italic",
					getFieldEditorParent()));
	addField(new org.eclipse.jface.preference.BooleanFieldEditor(Preferences.getUnderlineKey(prefKey),
					"Underline",
					getFieldEditorParent()));
	addField(new org.eclipse.jface.preference.BooleanFieldEditor(Preferences.getStrikeThruKey(prefKey),
					"Strike-thru",
					getFieldEditorParent()));
    }
    
    /**
     * Shows the whole set of five editors or none of them, depending only on showIt(prefKey).
     */
    private void addObscureSyntaxAttributeEditors(String prefKey, String title) {
	if (showIt(prefKey)) {
	    addSyntaxAttributeEditors(prefKey, title);
	}
    }
    
    /**
     * Creates, registers and decorates one integer editor; textLimit caps the number of characters
     * that can be typed.
     */
    private void addIntegerFieldEditor(String name, String label, 
				       String toolTip, 
				       int min, int max,
				       int textLimit)
    {
	// Fetched once so that the same composite is passed both to the editor and to getLabelControl.
	Composite parent = getFieldEditorParent();
	IntegerFieldEditor ife = 
	    new IntegerFieldEditor(name,
				   label,
				   parent,
				   textLimit);
	addField(ife);
	// The tooltip goes on the caption label, so it appears when hovering over the text. A null
	// tooltip leaves none.
	if (toolTip != null) {
	    ife.getLabelControl(parent).setToolTipText(toolTip);	    
	}
	// Passing min greater than max, for example 1 and 0, skips setValidRange and keeps the
	// editor's own default range.
	if (min <= max) {
	    ife.setValidRange(min, max);
	}
    }

    /**
     * Same as addIntegerFieldEditor, but adds nothing when showIt(name) is false.
     */
    private void addObscureIntegerFieldEditor(String name, String label, 
				       String toolTip, 
				       int min, int max,
				       int textLimit)
    {
	if (showIt(name)) {
	    addIntegerFieldEditor(name, label, toolTip, min, max, textLimit);
	}
    }

    
    /**
     * Public, and it reads the store on every call rather than any unsaved checkbox state. With
     * show-all off, a key at its default gives false and a key with a changed value gives true.
     * With show-all on, every key gives true.
     */
    public boolean showIt(String preferenceKey) {
	IPreferenceStore store = Plugin.getDefault().getPreferenceStore();
	boolean showAll = store.getBoolean("P_SHOW_All_INTERNAL_SETTINGS");
	boolean showIt = 
	    showAll || !store.isDefault(preferenceKey);
	return showIt;
    }

    /**
     * For a default-style checkbox, the description control is the button that carries the label
     * text, so the tooltip attaches to it.
     */
    private void addBooleanFieldEditor(String name, String label, String toolTip) {
	Composite parent = getFieldEditorParent();
	org.eclipse.jface.preference.BooleanFieldEditor bfe = 
	    new org.eclipse.jface.preference.BooleanFieldEditor(name,
				   label,
				   parent);
	addField(bfe);
	if (toolTip != null) {
	    bfe.getDescriptionControl(parent).setToolTipText(toolTip);	    
	}
    }

    /**
     * Same as addBooleanFieldEditor, but adds nothing when showIt(name) is false.
     */
    private void addObscureBooleanFieldEditor(String name, String label, String toolTip) {
	if (showIt(name)) {
	    addBooleanFieldEditor(name, label, toolTip);
	}
    }


    /**
     * The workbench calls this before the page's controls exist. Setting the store here is what
     * lets each field editor load from and save to the plugin store.
     */
    public void init(IWorkbench workbench) {
	setPreferenceStore(Plugin.getDefault().getPreferenceStore());
	setDescription("Some changes may not take effect until Eclipse is restarted.");
    }

    /**
     * The superclass reloads each editor's default into its control; the defaults reach the store
     * only when OK is pressed.
     */
    protected void performDefaults() {
	super.performDefaults();
    }
    
    /**
     * Returns false when the superclass rejects OK, which keeps the dialog open; otherwise it
     * returns true after the editors have stored their values.
     */
    public boolean performOk() 
    {
	if (!super.performOk()) {
	    return false;
	}

	return true;
    }
}
