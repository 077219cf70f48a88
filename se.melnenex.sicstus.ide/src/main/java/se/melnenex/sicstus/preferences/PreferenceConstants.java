/*
 * Defines the string keys under which the IDE's preferences are looked up, plus the three value
 * strings for the language-server mode. Many keys are bare literals equal to their field names,
 * and the syntax-colouring keys share the P_SYNTAX_ATTR_ prefix. A few keys get the plug-in
 * qualification prefix through qualify. Many others go through
 * registerIndexingAffectingPreferenceKey, which hands each key to AbstractError while the class
 * initializes and stores whatever comes back. Those calls run once, in textual order, when the
 * class is first initialized.
 */
package se.melnenex.sicstus.preferences;

import se.melnenex.sicstus.core.AbstractError;

/**
 * Constant definitions for plug-in preferences
 */
public class PreferenceConstants {
    
    /**
     * This is a compile-time constant, so it is already set when qualify runs from the field
     * initializers further down. For example, qualify turns P_COVERAGE_HIT_COLOR into
     * se.melnenex.sicstus.ide.P_COVERAGE_HIT_COLOR.
     */
    private final static String QUALIFICATION_PREFIX = "se.melnenex.sicstus.ide."; 
    
    /**
     * Each key on the following lines is this prefix plus a suffix. Both parts are literals, so
     * every result is itself a compile-time constant: for example, the prefix plus COMMENT gives
     * P_SYNTAX_ATTR_COMMENT.
     */
    public final static String P_SYNTAX_ATTR_PREFIX = "P_SYNTAX_ATTR_";
    
    public final static String P_SYNTAX_ATTR_ENABLED = P_SYNTAX_ATTR_PREFIX + "ENABLED";
    public final static String P_SYNTAX_ATTR_COMMENT = P_SYNTAX_ATTR_PREFIX + "COMMENT";
    public final static String P_SYNTAX_ATTR_VARIABLE = P_SYNTAX_ATTR_PREFIX + "VARIABLE";
    public final static String P_SYNTAX_ATTR_ANONYMOUS_VARIABLE = P_SYNTAX_ATTR_PREFIX + "ANONYMOUS_VARIABLE";
    public final static String P_SYNTAX_ATTR_NAMED_SINGLETON_VARIABLE = P_SYNTAX_ATTR_PREFIX + "NAMED_SINGLETON_VARIABLE";
    public final static String P_SYNTAX_ATTR_SINGLETON_VARIABLE = P_SYNTAX_ATTR_PREFIX + "SINGLETON_VARIABLE";
    public final static String P_SYNTAX_ATTR_FUNCTOR = P_SYNTAX_ATTR_PREFIX + "FUNCTOR";
    public final static String P_SYNTAX_ATTR_NUMBER = P_SYNTAX_ATTR_PREFIX + "NUMBER";
    public final static String P_SYNTAX_ATTR_STRING = P_SYNTAX_ATTR_PREFIX + "STRING";
    public final static String P_SYNTAX_ATTR_DELIMITER = P_SYNTAX_ATTR_PREFIX + "DELIMITER";
    public final static String P_SYNTAX_ATTR_OTHER = P_SYNTAX_ATTR_PREFIX + "OTHER";
    public final static String P_SYNTAX_ATTR_END = P_SYNTAX_ATTR_PREFIX + "END";
    public final static String P_SYNTAX_ATTR_NECK = P_SYNTAX_ATTR_PREFIX + "NECK";
    public final static String P_SYNTAX_ATTR_HEAD = P_SYNTAX_ATTR_PREFIX + "HEAD";
    public final static String P_SYNTAX_ATTR_EXPORTED_HEAD = P_SYNTAX_ATTR_PREFIX + "EXPORTED_HEAD";
    public final static String P_SYNTAX_ATTR_UNREACHABLE_HEAD = P_SYNTAX_ATTR_PREFIX + "UNREACHABLE_HEAD";
    public final static String P_SYNTAX_ATTR_DEPRECATED = P_SYNTAX_ATTR_PREFIX + "DEPRECATED";
    public final static String P_SYNTAX_ATTR_TEST = P_SYNTAX_ATTR_PREFIX + "TEST";
    public final static String P_SYNTAX_ATTR_FIRST_OCCURRENCE_VARIABLE = P_SYNTAX_ATTR_PREFIX + "FIRST_OCCURRENCE_VARIABLE";
    public final static String P_SYNTAX_ATTR_CONNECTIVE = P_SYNTAX_ATTR_PREFIX + "CONNECTIVE";
    
    public final static String P_SICSTUS_EMACS_ENCODING = "P_SICSTUS_EMACS_ENCODING";
    
    public final static String P_IGNORE_EMACS_LOCAL_VARIABLES = "P_IGNORE_EMACS_LOCAL_VARIABLES";

    public final static String P_AUTODETECT_FORMATTING_OPTIONS = "P_AUTODETECT_FORMATTING_OPTIONS";
    
    /**
     * Each formatting key here is a bare literal identical to its field name. None of them goes
     * through registerIndexingAffectingPreferenceKey, so Java inlines them into any class that
     * reads them.
     */
    public final static String P_DO_NOT_BREAK_GUARD_LINE = "P_DO_NOT_BREAK_GUARD_LINE";
    public final static String P_DO_NOT_BREAK_SINGLE_LINE_TEXT_TERM = "P_DO_NOT_BREAK_SINGLE_LINE_TEXT_TERM";
    public final static String P_BREAK_AFTER_OPEN_BRACKET  = "P_BREAK_AFTER_OPEN_BRACKET";
    public final static String P_BREAK_BEFORE_ARROW	    = "P_BREAK_BEFORE_ARROW";
    
    public final static String P_EDITOR_AUTO_INDENT = "P_EDITOR_AUTO_INDENT";
    public final static String P_EDITOR_SMART_PASTE = "P_EDITOR_SMART_PASTE";
    
    /** Default term indent width */
    public final static String P_DEFAULT_INDENT = "P_DEFAULT_INDENT";
    
    /** Total indent after open parenthesis */
    public final static String P_INDENT_AFTER_OPEN = "P_INDENT_AFTER_OPEN";

    /** Offset from comment column to the first comment body line */
    public final static String P_COMMENT_BODY_INDENT = "P_COMMENT_BODY_INDENT";
    /**
     * Paired with P_COMMENT_BODY_INDENT, whose documented value is an offset measured from the
     * column this key names.
     */
    public final static String P_COMMENT_COLUMN = "P_COMMENT_COLUMN";

    public final static String P_DONT_FIX_SPRM_14911 = "P_DONT_FIX_SPRM_14911";

    /** Do not use the shortest pstack example on recovery */
    public final static String P_DONT_USE_SHORTEST_PSTACK_ON_RECOVERY = "P_DONT_USE_SHORTEST_PSTACK_ON_RECOVERY";
    /** Use the shortest pstack example on recovery */
    public final static String P_USE_SHORTEST_PSTACK_ON_RECOVERY = "P_USE_SHORTEST_PSTACK_ON_RECOVERY";

    public final static String P_EDITOR_MARK_OCCURRENCES = "P_EDITOR_MARK_OCCURRENCES";
    public final static String P_EDITOR_STICKY_OCCURRENCES = "P_EDITOR_STICKY_OCCURRENCES";

    public final static String P_SPIDER_LOGGING = "P_SPIDER_LOGGING";

    /**
     * These are two separate port keys. Neither is registered, and neither is the key used for the
     * language server further down.
     */
    public final static String P_LISTENING_PORT = "P_LISTENING_PORT";
    public final static String P_ATTACH_LISTENING_PORT = "P_ATTACH_LISTENING_PORT";

    /**
     * The general indexing key itself is a plain literal and is not registered. Only the inference
     * keys that follow go through registerIndexingAffectingPreferenceKey.
     */
    public final static String P_INDEXING = "P_INDEXING";
    /**
     * A registered field holds the return value of
     * AbstractError.registerIndexingAffectingPreferenceKey, not the literal itself. Because of
     * that it is not a compile-time constant, so reading it forces this class to initialize, and
     * that runs every registration in the file. Callers should use the field rather than repeat
     * the literal.
     */
    public final static String P_INFER_DETERMINACY = registerIndexingAffectingPreferenceKey("P_INFER_DETERMINACY");
    public final static String P_INFER_MODES = registerIndexingAffectingPreferenceKey("P_INFER_MODES");
    public final static String P_INFER_MODE_WITNESSES = registerIndexingAffectingPreferenceKey("P_INFER_MODE_WITNESSES");
    public final static String P_INFER_REACHABILITY = registerIndexingAffectingPreferenceKey("P_INFER_REACHABILITY");
    public final static String P_AGRESSIVE_REACHABILITY = registerIndexingAffectingPreferenceKey("P_AGRESSIVE_REACHABILITY");
    /**
     * Although it sits among the indexing settings, this key is an unregistered literal.
     */
    public final static String P_INDEXING_BLOCKS_WORKSPACE = "P_INDEXING_BLOCKS_WORKSPACE";

    public final static String P_MODULE_PRELOADS = "P_MODULE_PRELOADS";
    public final static String P_MODULE_PRELOADS_ONLY = "P_MODULE_PRELOADS_ONLY";

    public final static String P_PREVENT_FORCE_CREATE_UNIT = "P_PREVENT_FORCE_CREATE_UNIT";

    /**
     * Registered, like the inference keys above, so its field carries whatever AbstractError
     * returns for this key text.
     */
    public final static String P_HEURISTIC_RESOLVE_PATH = registerIndexingAffectingPreferenceKey("P_HEURISTIC_RESOLVE_PATH");
    
    /** Debug: save reconciler models to file */
    public final static String P_SAVE_RECONCILER_MODELS = registerIndexingAffectingPreferenceKey("P_SAVE_RECONCILER_MODELS");
    /** Debug: do NOT use reconciler models in editor */
    public final static String P_NO_RECONCILER_MODELS_IN_EDITOR = registerIndexingAffectingPreferenceKey("P_SAVE_RECONCILER_MODELS_IN_EDITOR");

    public final static String P_AUTO_CLOSE_BRACKETED_COMMENTS = "P_AUTO_CLOSE_BRACKETED_COMMENTS";

    public final static String P_QUERY_BREAKABLE_BREAKPOINTS = "P_QUERY_BREAKABLE_BREAKPOINTS";

    public final static String P_NATIVE_STACK_DISABLED = "P_NATIVE_STACK_DISABLED";
    public final static String P_NATIVE_STACK_UNLIMITED = "P_NATIVE_STACK_UNLIMITED";    
    /** Include internal frames in the native stack */
    public final static String P_NATIVE_STACK_INCLUDE_INTERNAL = "P_NATIVE_STACK_INCLUDE_INTERNAL";
    
    /**
     * Registered even though it sits among stack and debugger keys, which are plain literals.
     */
    public final static String P_IGNORE_EMBEDDED_OPTIONS = registerIndexingAffectingPreferenceKey("P_IGNORE_EMBEDDED_OPTIONS");
    
    public final static String P_LOCATE_STACK_FRAME_SOURCE_DISABLED = "P_LOCATE_STACK_FRAME_SOURCE_DISABLED";
    
    public final static String P_FORCE_FALLBACK_TEXINFO_PARSER = "P_FORCE_FALLBACK_TEXINFO_PARSER";

    public final static String P_PARSE_PLDOC = "P_PARSE_PLDOC";

    /**
     * 3 options: "off", "stdio", or "socket", the last accepting a port to connect to.
     */
    public final static String P_START_LANGUAGE_SERVER = "P_START_LANGUAGE_SERVER";
    /**
     * These three are candidate values for P_START_LANGUAGE_SERVER, not preference keys. Code that
     * compares the stored setting should use these constants, which are lowercase, rather than the
     * key names.
     */
    public final static String START_LANGUAGE_SERVER_OFF = "off";
    public final static String START_LANGUAGE_SERVER_STDIO = "stdio";
    public final static String START_LANGUAGE_SERVER_SOCKET = "socket";
    /**
     * A separate key from P_START_LANGUAGE_SERVER. The mode and the port are therefore stored
     * apart, and both must be read to configure the socket case.
     */
    public final static String P_LANGUAGE_SERVER_PORT = "P_LANGUAGE_SERVER_PORT";
    
    public final static String P_DISABLE_CHR_SUPPORT = "P_DISABLE_CHR_SUPPORT";

    /**
     * Registered, so whatever AbstractError does with indexing-affecting keys also covers this
     * one.
     */
    public final static String P_VERIFY_BIPS_DOCS = registerIndexingAffectingPreferenceKey("P_VERIFY_BIPS_DOCS");

    public final static String P_DISABLE_DEFAULT_CHARSET_ISO_8859_1 = "P_DISABLE_DEFAULT_CHARSET_ISO_8859_1";

    public final static String P_SHOW_All_INTERNAL_SETTINGS = "P_SHOW_All_INTERNAL_SETTINGS";
    
    /**
     * Registered through the same wrapper; its field value is the result returned by
     * AbstractError.
     */
    public final static String P_KEEP_OLD_EQUIVALENT_MODELS = registerIndexingAffectingPreferenceKey("P_KEEP_OLD_EQUIVALENT_MODELS");

    /**
     * The key text is identical to the field name and is passed whole to AbstractError, so
     * renaming either one changes the string that gets registered and looked up.
     */
    public final static String P_DECLARED_OUTPUT_ARGUMENT_POSITION_UNIFIED_BEFORE_CUT_CONSERVATIVE_WARNINGS = registerIndexingAffectingPreferenceKey("P_DECLARED_OUTPUT_ARGUMENT_POSITION_UNIFIED_BEFORE_CUT_CONSERVATIVE_WARNINGS");

    public final static String P_FORCE_USE_TERM_TO_STRING = "P_FORCE_USE_TERM_TO_STRING";

    /** Huge file limit (MiB) */
    public final static String P_HUGE_FILE_LIMIT_MIB = "P_HUGE_FILE_LIMIT_MIB";

    /**
     * Both problem-suppression keys, this one and the next, are registered. The call-hierarchy
     * keys that follow are plain literals.
     */
    public final static String P_SUPPRESS_PROBLEMS_IN_REFERENCE_PROJECTS = registerIndexingAffectingPreferenceKey("P_SUPPRESS_PROBLEMS_IN_REFERENCE_PROJECTS");
    
    public final static String P_SUPPRESS_PROBLEMS_IN_EXTERNALS = registerIndexingAffectingPreferenceKey("P_SUPPRESS_PROBLEMS_IN_EXTERNALS");

    /** Call hierarchy for predicates. */
    public final static String P_CALL_HIERARCHY_IN_REFERENCE_PROJECT = "P_CALL_HIERARCHY_IN_REFERENCE_PROJECT";
    /**
     * These call-hierarchy keys are bare literals and are not registered as affecting indexing.
     */
    public final static String P_CALL_HIERARCHY_IN_UNRELATED_PROJECT = "P_CALL_HIERARCHY_IN_UNRELATED_PROJECT";
    public final static String P_CALL_HIERARCHY_RELAXED_UNIT_MATCHING = "P_CALL_HIERARCHY_RELAXED_UNIT_MATCHING";

    public final static String P_SHOW_PROBLEMS_WHILE_EDITING = "P_SHOW_PROBLEMS_WHILE_EDITING";

    public final static String P_EDITOR_FILTER_NON_PUBLIC = "P_EDITOR_FILTER_NON_PUBLIC";

    public final static String P_EDITOR_OUTLINE_SORT = "P_EDITOR_OUTLINE_SORT";

    /**
     * The SICStus installation and licence keys are all bare literals and are never qualified or
     * registered.
     */
    public final static String P_SICSTUS_PATH = "P_SICSTUS_PATH";
    public final static String P_SICSTUS_INSTALLS = "P_SICSTUS_INSTALLS";
    public final static String P_SICSTUS_LICENSE_CODE = "P_SICSTUS_LICENSE_CODE";
    public final static String P_SICSTUS_LICENSE_SITE = "P_SICSTUS_LICENSE_SITE";
    public final static String P_SICSTUS_LICENSE_EXPIRE = "P_SICSTUS_LICENSE_EXPIRE";

    public final static String P_EDITOR_MATCHING_BRACKETS = "P_EDITOR_MATCHING_BRACKETS";
    public final static String P_EDITOR_MATCHING_BRACKETS_COLOR = "P_EDITOR_MATCHING_BRACKETS_COLOR";

    /**
     * The key text lacks the ALL that appears in the field name. Preference lookups use the string
     * value, so code reading this setting must go through the field, not a literal spelled after
     * the field name.
     */
    public final static String P_EDITOR_SAVE_ALL_DIRTY_EDITORS_BEFORE_COMPILE = "P_EDITOR_SAVE_DIRTY_EDITORS_BEFORE_COMPILE";

    public final static String P_EDITOR_LAUNCH_BEFORE_COMPILE = "P_EDITOR_LAUNCH_BEFORE_COMPILE";

    public final static String P_ASK_TO_CONFIGURE_BROKEN_SICSTUS = "P_ASK_TO_CONFIGURE_BROKEN_SICSTUS";

    /** Refactoring preferences */
    public final static String P_REFACTOR_SAVE_ALL_EDITORS                           = "P_REFACTOR_SAVE_ALL_EDITORS";
    /**
     * The refactoring keys are all bare literals equal to their field names, and none of them is
     * registered.
     */
    public final static String P_REFACTOR_FORCE_PREVIEW                              = "P_REFACTOR_FORCE_PREVIEW";
    public final static String P_REFACTOR_RENAME_VARIABLE_FORCE_WIZARD               = "P_REFACTOR_RENAME_VARIABLE_FORCE_WIZARD";
    public final static String P_REFACTOR_SEARCH_IN_ALL_PROJECTS                     = "P_REFACTOR_SEARCH_IN_ALL_PROJECTS";
    public final static String P_REFACTOR_SEARCH_IN_REFERENCE_PROJECT                = "P_REFACTOR_SEARCH_IN_REFERENCE_PROJECT";
    public final static String P_REFACTOR_MODIFY_IN_REFERENCE_PROJECT                = "P_REFACTOR_MODIFY_IN_REFERENCE_PROJECT";
    public final static String P_REFACTOR_RENAME_PREDICATE_LEGACY_IMPLEMENTATION     = "P_REFACTOR_RENAME_PREDICATE_LEGACY_IMPLEMENTATION";

    /**
     * Registered, so it joins the set of keys that AbstractError records during class
     * initialization.
     */
    public final static String P_MORE_SICSTUS_COMPATIBLE_SYNTAX = registerIndexingAffectingPreferenceKey("P_MORE_SICSTUS_COMPATIBLE_SYNTAX");

    public final static String P_COARSE_INDEX_LARGE_NUMBERS = registerIndexingAffectingPreferenceKey("P_COARSE_INDEX_LARGE_NUMBERS");
    
    /**
     * The registered key text, P_CHARACTER_CLASSIFICATION_4_7, differs from the field name, so any
     * literal spelled after the field name would not match this setting.
     */
    public final static String P_UNICODE_5 = registerIndexingAffectingPreferenceKey("P_CHARACTER_CLASSIFICATION_4_7");

    /**
     * Both reachability keys, this one and the next, are registered in textual order during static
     * initialization.
     */
    public final static String P_PUBLIC_REACHABLE = registerIndexingAffectingPreferenceKey("P_PUBLIC_REACHABLE");
    public final static String P_MULTIFILE_REACHABLE = registerIndexingAffectingPreferenceKey("P_MULTIFILE_REACHABLE");

    /** Debug options */
    public final static String P_NO_OPTIMIZE_TEXT_EDIT_REPLACE = "P_NO_OPTIMIZE_TEXT_EDIT_REPLACE";
    /**
     * A plain debug literal, not registered, unlike P_NO_HANDLE_TEMPLATE_DECLARATION a few lines
     * below.
     */
    public final static String P_NO_EDITOR_QUICK_ASSIST = "P_NO_EDITOR_QUICK_ASSIST";


    public final static String P_NO_HEURISTIC_BINDINGS = "P_NO_HEURISTIC_BINDINGS";

    /**
     * This key and the next two are registered, so their field values come from AbstractError
     * rather than being the bare literal.
     */
    public final static String P_NO_HANDLE_TEMPLATE_DECLARATION = registerIndexingAffectingPreferenceKey("P_NO_HANDLE_TEMPLATE_DECLARATION");

    public final static String P_TEST_FEATURE_1 = registerIndexingAffectingPreferenceKey("P_TEST_FEATURE_1");

	public final static String P_NO_HANDLE_DEFMULTIFILE = registerIndexingAffectingPreferenceKey("P_NO_HANDLE_DEFMULTIFILE");

	/**
	 * The rename-predicate dialog keys are unregistered literals equal to their field names.
	 */
	public final static String P_REFACTOR_DIALOG_RENAME_PREDICATE_ALL_ARITIES = "P_REFACTOR_DIALOG_RENAME_PREDICATE_ALL_ARITIES";
	public final static String P_REFACTOR_DIALOG_RENAME_PREDICATE_LOCAL_ONLY = "P_REFACTOR_DIALOG_RENAME_PREDICATE_LOCAL_ONLY";

	public final static String P_REFACTOR_DIALOG_RENAME_PREDICATE_REFORMAT = "P_REFACTOR_DIALOG_RENAME_PREDICATE_REFORMAT";
    public final static String P_OPEN_PREDICATE_DIALOG_SEARCH_ALL_PROJECTS = "P_OPEN_PREDICATE_DIALOG_SEARCH_ALL_PROJECTS";

    /**
     * Both syntax keys here are registered, so reading either field initializes the class and all
     * registrations.
     */
    public final static String P_SYNTAX_HTSEP_OPERATOR = registerIndexingAffectingPreferenceKey("P_SYNTAX_HTSEP_OPERATOR");
    public final static String P_LEGACY_SYNTAX_RECOVERY = registerIndexingAffectingPreferenceKey("P_LEGACY_SYNTAX_RECOVERY");

    public final static String P_OFFER_QUICK_FIX_ALL = "P_OFFER_QUICK_FIX_ALL";

    public final static String P_SEMANTIC_NORMALIZATION = "P_SEMANTIC_NORMALIZATION";

    public final static String P_FORMAT_ELEMENT_USING_INDENT = "P_FORMAT_ELEMENT_USING_INDENT";

    public final static String P_USE_LEGACY_INDENT_LINES = "P_USE_LEGACY_INDENT_LINES";
    public final static String P_USE_LEGACY_PORTRAY_SELECT = "P_USE_LEGACY_PORTRAY_SELECT";
    public final static String P_USE_LEGACY_OPERATOR_SPACING = "P_USE_LEGACY_OPERATOR_SPACING";

    public final static String P_END_REPORTING_FIRE_MODEL_CHANGED_FIX = "P_END_REPORTING_FIRE_MODEL_CHANGED_FIX";

    public final static String P_PREFER_EXTERNAL_SYMBOL = "P_PREFER_EXTERNAL_SYMBOL";

    public final static String P_OPEN_EXTERNAL_SYMBOL_EXECUTABLE = "P_OPEN_EXTERNAL_SYMBOL_EXECUTABLE";

    public final static String P_TOPLEVEL_HARD_WRAP = "P_TOPLEVEL_HARD_WRAP";
    public final static String P_TOPLEVEL_HARD_WRAP_COLUMN = "P_TOPLEVEL_HARD_WRAP_COLUMN";
    public final static String P_TOPLEVEL_THROTTLE = "P_TOPLEVEL_THROTTLE";
    
    /**
     * Unlike most keys, this one is qualified. Its stored text is the plug-in prefix plus the
     * literal, and it is not registered.
     */
    public final static String P_TOPLEVEL_AUTO_START = qualify("P_TOPLEVEL_AUTO_START");
    public final static String P_SHOW_INITIAL_STARTUP_UI = qualify("P_SHOW_INITIAL_STARTUP_UI");
    
    public final static String P_REFERENCE_PROJECT_AUTO_CREATE = qualify("P_REFERENCE_PROJECT_AUTO_CREATE");

    public final static String P_SICSTUS_PATH_AUTO_SETUP = qualify("P_SICSTUS_PATH_AUTO_SETUP");
    
    /**
     * The coverage colour keys are also qualified: for example, P_COVERAGE_ALERT_COLOR becomes
     * se.melnenex.sicstus.ide.P_COVERAGE_ALERT_COLOR.
     */
    public final static String P_COVERAGE_ALERT_COLOR = qualify("P_COVERAGE_ALERT_COLOR");
    public final static String P_COVERAGE_NONDET_COLOR = qualify("P_COVERAGE_NONDET_COLOR");
    public final static String P_COVERAGE_HIT_COLOR = qualify("P_COVERAGE_HIT_COLOR");
    
    /** Prefixes the key with the plug-in qualification prefix */
    private static String qualify(String string) {
        // Concatenates the prefix with the given name, so P_SHOW_INITIAL_STARTUP_UI yields
        // se.melnenex.sicstus.ide.P_SHOW_INITIAL_STARTUP_UI. The result is computed at class
        // initialization rather than inlined.
        return QUALIFICATION_PREFIX + string;
    }
    
    /**
     * Delegates to AbstractError and returns its result unchanged. Each registered field stores
     * exactly that result. It is called once per registered field during static initialization, in
     * the order the fields appear, and it can also be called from outside the class.
     */
    public static String registerIndexingAffectingPreferenceKey(String preferenceKey) {
        return AbstractError.registerIndexingAffectingPreferenceKey(preferenceKey);
    }

}
