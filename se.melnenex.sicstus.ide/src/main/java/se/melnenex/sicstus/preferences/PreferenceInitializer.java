/*
 * Registers default values in the plugin's preference store for syntax colouring, editing and
 * formatting, indexing, code analysis, refactoring, coverage colours and many feature switches.
 * These defaults are what the store reports for keys the user has not set, and what the preference
 * pages restore on Restore Defaults. Each syntax colouring entry goes through
 * setDefaultTextAttribute, which expands one base key into a family of derived keys built by
 * Preferences, so the pages that edit those derived keys see these defaults. The two loops at the
 * end add defaults from the registered errors and the registered semantic highlightings.
 */
package se.melnenex.sicstus.preferences;

import org.eclipse.core.runtime.preferences.AbstractPreferenceInitializer;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.preference.PreferenceConverter;
import org.eclipse.jface.text.TextAttribute;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.ui.texteditor.AbstractDecoratedTextEditorPreferenceConstants;
import org.eclipse.ui.texteditor.spelling.SpellingService;

import se.melnenex.sicstus.core.IError;
import se.melnenex.sicstus.core.IProblemRequestor;
import se.melnenex.sicstus.editor.SemanticHighlighting;
import se.melnenex.sicstus.editor.SemanticHighlightings;
import se.melnenex.sicstus.ide.plugin.Plugin;
import se.melnenex.sicstus.utils.Utils;

@SuppressWarnings("restriction")
public class PreferenceInitializer extends AbstractPreferenceInitializer {

    /**
     * The Eclipse runtime calls this when the plugin's defaults are first needed. setDefault only
     * fills the default layer, so values the user has already stored still take precedence.
     */
    public void initializeDefaultPreferences() {

	// These colours are shared between the syntax attributes below and the three coverage colours
	// further down.
	final RGB RGB_RED = new RGB(0xff,0,0);
	final RGB RGB_YELLOW = new RGB(0xff,0xff,0);
	final RGB RGB_GREEN = new RGB(0,0xff,0);
	IPreferenceStore store = Plugin.getDefault().getPreferenceStore();
        // A null colour makes setDefaultTextAttribute skip the foreground default and mark the
        // background as disabled.
        RGB defaultForeground = null;
        RGB defaultBackground = null;
	
	store.setDefault("P_SYNTAX_ATTR_ENABLED", true);
        // Example: this writes P_SYNTAX_ATTR_COMMENT_FOREGROUND as 90,90,90, _ITALIC true, _BOLD,
        // _UNDERLINE and _STRIKETHRU false, and _BACKGROUND_ENABLED false.
        setDefaultTextAttribute(store, "P_SYNTAX_ATTR_COMMENT",
                new RGB(90, 90, 90), defaultBackground, SWT.ITALIC);
	
	// The two-argument overload registers no colours and no style, so every style flag and the
	// background-enabled flag for this key default to false.
	setDefaultTextAttribute(store, "P_SYNTAX_ATTR_VARIABLE");
	setDefaultTextAttribute(store, "P_SYNTAX_ATTR_ANONYMOUS_VARIABLE",
                new RGB(128, 128, 128), defaultBackground, 0);
	setDefaultTextAttribute(store, "P_SYNTAX_ATTR_FUNCTOR");
        setDefaultTextAttribute(store, "P_SYNTAX_ATTR_NUMBER",
                defaultForeground, defaultBackground, SWT.ITALIC);
	setDefaultTextAttribute(store, "P_SYNTAX_ATTR_STRING");
	setDefaultTextAttribute(store, "P_SYNTAX_ATTR_DELIMITER");
	// Full stop and neck share a bold style that uses the default colours.
	setDefaultTextAttribute(store, "P_SYNTAX_ATTR_END", defaultForeground, defaultBackground, SWT.BOLD);
	setDefaultTextAttribute(store, "P_SYNTAX_ATTR_NECK", defaultForeground, defaultBackground, SWT.BOLD);
	setDefaultTextAttribute(store, "P_SYNTAX_ATTR_EXPORTED_HEAD");
	setDefaultTextAttribute(store, "P_SYNTAX_ATTR_UNREACHABLE_HEAD");
	// STRIKETHROUGH is a JFace style bit, and the helper tests it with its own mask to set the
	// _STRIKETHRU flag.
	setDefaultTextAttribute(store, "P_SYNTAX_ATTR_DEPRECATED", defaultForeground, defaultBackground, 
                TextAttribute.STRIKETHROUGH);
	
	// This is the only syntax entry here with a background, so its _BACKGROUND colour is yellow
	// and _BACKGROUND_ENABLED is true.
	setDefaultTextAttribute(store, "P_SYNTAX_ATTR_TEST",
                defaultForeground, RGB_YELLOW, SWT.BOLD);
	
	setDefaultTextAttribute(store, "P_SYNTAX_ATTR_HEAD");
        // The red foreground is combined with the UNDERLINE bit, so only _UNDERLINE is true among
        // the style flags.
        setDefaultTextAttribute(store, "P_SYNTAX_ATTR_OTHER",
                RGB_RED, defaultBackground, TextAttribute.UNDERLINE);
	
	store.setDefault("P_EDITOR_AUTO_INDENT", true);
	store.setDefault("P_EDITOR_SMART_PASTE", true);

	// These indentation and column settings are stored as plain integers and are read back as
	// such.
	store.setDefault("P_DEFAULT_INDENT", 8);
	store.setDefault("P_INDENT_AFTER_OPEN", 4);
	store.setDefault("P_COMMENT_BODY_INDENT", 3);
	store.setDefault("P_COMMENT_COLUMN", 32);
	
	store.setDefault("P_DONT_FIX_SPRM_14911", false);
	store.setDefault("P_DONT_USE_SHORTEST_PSTACK_ON_RECOVERY", false);
	store.setDefault("P_USE_SHORTEST_PSTACK_ON_RECOVERY", false);

	store.setDefault("P_EDITOR_MATCHING_BRACKETS", true); 
	store.setDefault("P_EDITOR_MARK_OCCURRENCES", true); 
	store.setDefault("P_EDITOR_STICKY_OCCURRENCES", false);
	// PreferenceConverter stores the RGB as its string form, so the key must be read back through
	// PreferenceConverter.
	PreferenceConverter.setDefault(store, "P_EDITOR_MATCHING_BRACKETS_COLOR", new RGB(0xC0, 0xC0, 0xC0)); 

	store.setDefault("P_EDITOR_SAVE_DIRTY_EDITORS_BEFORE_COMPILE", false); 
	// This option is string-valued, not boolean, so it must be read with getString.
	store.setDefault("P_EDITOR_LAUNCH_BEFORE_COMPILE", "prompt"); 

	store.setDefault("P_ASK_TO_CONFIGURE_BROKEN_SICSTUS", true); 
	
	store.setDefault(SpellingService.PREFERENCE_SPELLING_ENABLED, false);
	store.setDefault(AbstractDecoratedTextEditorPreferenceConstants.EDITOR_SPACES_FOR_TABS, true);
	// The encoding default is a charset name string.
	store.setDefault("P_SICSTUS_EMACS_ENCODING", "ISO-8859-1");
	store.setDefault("P_IGNORE_EMACS_LOCAL_VARIABLES", false);
	store.setDefault("P_AUTODETECT_FORMATTING_OPTIONS", true);
	store.setDefault("P_DO_NOT_BREAK_GUARD_LINE", true);
	store.setDefault("P_DO_NOT_BREAK_SINGLE_LINE_TEXT_TERM", true);
	store.setDefault("P_BREAK_AFTER_OPEN_BRACKET", false);
	store.setDefault("P_BREAK_BEFORE_ARROW", false);
	
	store.setDefault(PreferenceConstants.P_REFERENCE_PROJECT_AUTO_CREATE, true);
	
	// Default comes from the JVM system property se.melnenex.pref.P_SICSTUS_PATH_AUTO_SETUP;
	// Boolean.getBoolean yields true only when that property is set to "true" (any case), and
	// false when it is absent.
	store.setDefault(PreferenceConstants.P_SICSTUS_PATH_AUTO_SETUP, Boolean.getBoolean("se.melnenex.pref.P_SICSTUS_PATH_AUTO_SETUP"));
	store.setDefault(PreferenceConstants.P_SHOW_INITIAL_STARTUP_UI, false);
	
	// The shared text editor tab width and the spaces-for-tabs flag are set in this plugin's own
	// store, so only editors that read this store pick them up.
	store.setDefault(AbstractDecoratedTextEditorPreferenceConstants.EDITOR_TAB_WIDTH, 8);
	
	store.setDefault("P_INDEXING", true);
	store.setDefault("P_INDEXING_BLOCKS_WORKSPACE", false);
	store.setDefault("P_PREVENT_FORCE_CREATE_UNIT", false);
	store.setDefault(PreferenceConstants.P_HEURISTIC_RESOLVE_PATH, true);
	store.setDefault(PreferenceConstants.P_SAVE_RECONCILER_MODELS, false);
	store.setDefault(PreferenceConstants.P_NO_RECONCILER_MODELS_IN_EDITOR, false);
	store.setDefault("P_AUTO_CLOSE_BRACKETED_COMMENTS", true);
	store.setDefault("P_QUERY_BREAKABLE_BREAKPOINTS", true);
	
	store.setDefault("P_NATIVE_STACK_DISABLED", false);
	store.setDefault("P_NATIVE_STACK_INCLUDE_INTERNAL", false);
	store.setDefault("P_NATIVE_STACK_UNLIMITED", false);
	
	store.setDefault(PreferenceConstants.P_IGNORE_EMBEDDED_OPTIONS, false);

	store.setDefault("P_LOCATE_STACK_FRAME_SOURCE_DISABLED", false);

	store.setDefault(PreferenceConstants.P_KEEP_OLD_EQUIVALENT_MODELS, false);

	store.setDefault("P_SHOW_PROBLEMS_WHILE_EDITING", true);
	
	store.setDefault(PreferenceConstants.P_SUPPRESS_PROBLEMS_IN_REFERENCE_PROJECTS, true);
	store.setDefault(PreferenceConstants.P_SUPPRESS_PROBLEMS_IN_EXTERNALS, false);
	
	store.setDefault("P_END_REPORTING_FIRE_MODEL_CHANGED_FIX", true);
	store.setDefault("P_PREFER_EXTERNAL_SYMBOL", false);
	
	store.setDefault("P_MODULE_PRELOADS", true);
	store.setDefault("P_MODULE_PRELOADS_ONLY", false);
	
	// Determinacy, modes and reachability
	store.setDefault(PreferenceConstants.P_INFER_DETERMINACY, true);
	store.setDefault(PreferenceConstants.P_INFER_MODES, true);
	store.setDefault(PreferenceConstants.P_DECLARED_OUTPUT_ARGUMENT_POSITION_UNIFIED_BEFORE_CUT_CONSERVATIVE_WARNINGS, true); 
	store.setDefault(PreferenceConstants.P_INFER_MODE_WITNESSES, false);
	store.setDefault(PreferenceConstants.P_INFER_REACHABILITY, true);
	store.setDefault(PreferenceConstants.P_AGRESSIVE_REACHABILITY, true);
	store.setDefault(PreferenceConstants.P_PUBLIC_REACHABLE, true);
	store.setDefault(PreferenceConstants.P_MULTIFILE_REACHABLE, false);
	
	// Call Hierarchy Search
	store.setDefault("P_CALL_HIERARCHY_IN_REFERENCE_PROJECT", false);
	store.setDefault("P_CALL_HIERARCHY_IN_UNRELATED_PROJECT", false);
	store.setDefault("P_CALL_HIERARCHY_RELAXED_UNIT_MATCHING", false);
	
	// Coverage
	PreferenceConverter.setDefault(store, PreferenceConstants.P_COVERAGE_ALERT_COLOR, RGB_RED);
	PreferenceConverter.setDefault(store, PreferenceConstants.P_COVERAGE_NONDET_COLOR, RGB_YELLOW);
	PreferenceConverter.setDefault(store, PreferenceConstants.P_COVERAGE_HIT_COLOR, RGB_GREEN);

	store.setDefault("P_TOPLEVEL_HARD_WRAP", false);
	// The wrap column is used only when hard wrap is on, and hard wrap defaults to off.
	store.setDefault("P_TOPLEVEL_HARD_WRAP_COLUMN", 78);

	store.setDefault(PreferenceConstants.P_TOPLEVEL_AUTO_START, true);
	store.setDefault("P_TOPLEVEL_THROTTLE", true);

	// Each registered error gets its default severity, stored under its own key as the severity's
	// name string. Errors with deferred severity are skipped, so no severity default is registered
	// for them here.
	for (IError error : IProblemRequestor.REGISTERED_ERRORS) {
	    if (error.isDeferredSeverity()) {
		assert Utils.noop();
		continue;
	    }
	    store.setDefault(error.getSeverityPreferenceKey(), error.getDefaultSeverity().getName());
	}

        // Each semantic highlighting gets the same family of text attribute keys as the fixed
        // syntax entries, using its own key and defaults, plus a separate enabled flag.
        for (SemanticHighlighting h : SemanticHighlightings.REGISTERED_HIGHLIGHTINGS) {
	    setDefaultTextAttribute(store, h.getPreferenceKey(), h.getDefaultDefaultForegroundTextColor(), h.getDefaultDefaultBackgroundTextColor(), h.getDefaultDefaultTextAttributes());
	    store.setDefault(h.getEnabledPreferenceKey(), h.isEnabledByDefault());
	}
	
	store.setDefault("P_LISTENING_PORT", 0);
	store.setDefault("P_ATTACH_LISTENING_PORT", 47001);
	
	store.setDefault(PreferenceConstants.P_MORE_SICSTUS_COMPATIBLE_SYNTAX, true);
	store.setDefault(PreferenceConstants.P_COARSE_INDEX_LARGE_NUMBERS, false);
        store.setDefault(PreferenceConstants.P_UNICODE_5, false);
	store.setDefault("P_FORCE_USE_TERM_TO_STRING", false);
	// The limit is expressed in MiB, so 10 here means ten mebibytes.
	store.setDefault("P_HUGE_FILE_LIMIT_MIB", 10);
	store.setDefault("P_NO_OPTIMIZE_TEXT_EDIT_REPLACE", false);
	store.setDefault(PreferenceConstants.P_NO_HANDLE_TEMPLATE_DECLARATION, false);
	store.setDefault(PreferenceConstants.P_NO_HANDLE_DEFMULTIFILE, true);
	store.setDefault(PreferenceConstants.P_TEST_FEATURE_1, false);
	store.setDefault("P_NO_EDITOR_QUICK_ASSIST", false);
	store.setDefault("P_NO_HEURISTIC_BINDINGS", false);
	
	store.setDefault("P_START_LANGUAGE_SERVER", "off");
	store.setDefault("P_LANGUAGE_SERVER_PORT", 56789);
	store.setDefault("P_DISABLE_CHR_SUPPORT", false);
	store.setDefault(PreferenceConstants.P_VERIFY_BIPS_DOCS, false);
	store.setDefault("P_DISABLE_DEFAULT_CHARSET_ISO_8859_1", false);

	store.setDefault("P_REFACTOR_FORCE_PREVIEW", true);
	store.setDefault("P_REFACTOR_RENAME_VARIABLE_FORCE_WIZARD", false);
	store.setDefault("P_REFACTOR_SAVE_ALL_EDITORS", false);
	store.setDefault("P_REFACTOR_SEARCH_IN_ALL_PROJECTS", false);
	store.setDefault("P_REFACTOR_SEARCH_IN_REFERENCE_PROJECT", false);
	store.setDefault("P_REFACTOR_MODIFY_IN_REFERENCE_PROJECT", false);
	store.setDefault("P_REFACTOR_RENAME_PREDICATE_LEGACY_IMPLEMENTATION", false);
	
	store.setDefault(PreferenceConstants.P_SYNTAX_HTSEP_OPERATOR, false);
	store.setDefault(PreferenceConstants.P_LEGACY_SYNTAX_RECOVERY, false);
	
	store.setDefault("P_OFFER_QUICK_FIX_ALL", false);
	store.setDefault("P_SEMANTIC_NORMALIZATION", false);

	store.setDefault("P_FORMAT_ELEMENT_USING_INDENT", false);
	store.setDefault("P_USE_LEGACY_INDENT_LINES", false);
	store.setDefault("P_USE_LEGACY_PORTRAY_SELECT", false);
	store.setDefault("P_USE_LEGACY_OPERATOR_SPACING", false);
	
	store.setDefault("P_FORCE_FALLBACK_TEXINFO_PARSER", false);

	store.setDefault("P_PARSE_PLDOC", false);
	
	store.setDefault("P_SHOW_All_INTERNAL_SETTINGS", false);
    }

    /**
     * This overload passes null colours and a zero style, which makes every derived boolean false
     * and writes no colour defaults.
     */
    private void setDefaultTextAttribute(IPreferenceStore store, String prefKey) {
        RGB defaultForeground = null;
        RGB defaultBackground = null;
        int defaultStyle = 0;
        setDefaultTextAttribute(store, prefKey, defaultForeground, defaultBackground, defaultStyle);
    }

    /**
     * style is a bitmask. SWT.BOLD and SWT.ITALIC are font-style bits, while
     * TextAttribute.UNDERLINE and STRIKETHROUGH are separate bits defined by JFace, so any
     * combination can be ORed together.
     */
    private void setDefaultTextAttribute(IPreferenceStore store, String prefKey,
            RGB foreGround, RGB backGround, int style) {
        Font font = null;
        if (font != null) {
            PreferenceConverter.setDefault(store, Preferences.getFontKey(prefKey), font.getFontData());
        }
        
        // Without a foreground, no _FOREGROUND default is registered, and readers get the store's
        // fallback for an unset key.
        if (foreGround != null) 	    
            PreferenceConverter.setDefault(store, Preferences.getForegroundKey(prefKey), foreGround);
        // The background colour and its _BACKGROUND_ENABLED flag are kept in step. A reader can
        // check the flag instead of testing whether a colour exists.
        if (backGround != null) {
            PreferenceConverter.setDefault(store, Preferences.getBackgroundKey(prefKey), backGround);
            store.setDefault(Preferences.getBackgroundEnabledKey(prefKey), true);
        } else {
            store.setDefault(Preferences.getBackgroundEnabledKey(prefKey), false);
        }

        // Each flag is tested independently. For example, SWT.BOLD | SWT.ITALIC gives _BOLD and
        // _ITALIC true and _UNDERLINE and _STRIKETHRU false, while a zero style gives all four
        // false.
        store.setDefault(Preferences.getBoldKey(prefKey), (style & SWT.BOLD) != 0);
        store.setDefault(Preferences.getItalicKey(prefKey), (style & SWT.ITALIC) != 0);
        store.setDefault(Preferences.getUnderlineKey(prefKey), (style & TextAttribute.UNDERLINE) != 0);
        store.setDefault(Preferences.getStrikeThruKey(prefKey), (style & TextAttribute.STRIKETHROUGH) != 0);
    }
    

}
