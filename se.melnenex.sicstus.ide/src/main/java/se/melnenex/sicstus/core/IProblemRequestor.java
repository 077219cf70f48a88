/*
 * Declares how a consumer receives diagnostics from the Prolog scanner and analysis, together with
 * a catalog of every diagnostic kind as shared constants. Each constant pairs an identifier string
 * with a message, and sometimes a longer pattern with {n} placeholders. The class picked at
 * construction (Error, Warning, Info, Ignore or Task) sets its kind. Some constants are wrapped in
 * DeferredSeverityError together with an earlier constant, so they must be declared after the
 * constant they point at. Implementers get problems through the two acceptProblem overloads,
 * beside a beginReporting/endReporting pair whose order this interface does not enforce. Two
 * synchronized collections are shared across the whole process, because interface fields are
 * static.
 */
package se.melnenex.sicstus.core;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Set;

import se.melnenex.sicstus.scanner.Problem;

/**
 * Every field in an interface is implicitly public, static and final, so the written modifiers add
 * nothing. Each constant is one instance shared by all implementers and callers. These fields are
 * not compile-time constants, so they are initialized together, in textual order, when the
 * interface itself is first initialized, for example on the first read of any of them.
 */
public interface IProblemRequestor {
	/**
	 * One shared zero-length array. It has no elements, so giving the same instance to any number
	 * of callers cannot let one change what another sees. It fits formatting a pattern that has no
	 * {n} placeholders.
	 */
	static final Object[] EMPTY_FORMAT_ARGS = new Object[0];
	/**
	 * Collections.synchronizedList serializes single calls such as add, remove and contains on one
	 * lock. Iterating still needs a synchronized block on this list, or a concurrent add can throw
	 * ConcurrentModificationException. The LinkedList underneath keeps insertion order and accepts
	 * duplicates. Nothing in this interface adds to it.
	 */
	static final Collection<IError> REGISTERED_ERRORS = Collections.synchronizedList(new LinkedList<>());
	/**
	 * The same locking rule as the list above applies: single calls are serialized, but iteration
	 * must hold the set's own lock. The HashSet underneath keeps one copy of a key added twice and
	 * gives no iteration order. It starts empty.
	 */
	static final Set<String> REGISTERED_INDEXING_AFFECTING_PREFERENCE_KEYS = Collections.synchronizedSet(new HashSet<>());

	/**
	 * The only constant built with no arguments, so unlike every other entry it is given no
	 * identifier or message text here.
	 */
	static final IError TASK = new Task();
	/**
	 * Error here resolves to the package's own class, not java.lang.Error, because a type in the
	 * same package outranks the implicit java.lang import. It has to, since the result is stored
	 * as an IError. In the two-string form the first string is the identifier and the second is
	 * the message.
	 */
	static final IError E_LAYOUT_IN_QUOTED_CONTEXT = new Error(
			"E_LAYOUT_IN_QUOTED_CONTEXT", "Layout in quoted context");
	static final IError E_LEGACY_SYNTAX_IN_QUOTED_CONTEXT = new Error(
			"E_LEGACY_SYNTAX_IN_QUOTED_CONTEXT",
			"Legacy (SICStus 3) syntax in quoted context");
	static final IError E_UNTERMINATED_QUOTED_CONTEXT = new Error(
			"E_UNTERMINATED_QUOTED_CONTEXT", "Unterminated quote");
	static final IError E_UNTERMINATED_QUOTED_CHAR_CONTEXT = new Error(
			"E_UNTERMINATED_QUOTED_CHAR_CONTEXT",
			"Unterminated quoted character");
	static final IError E_INVALID_CHAR_CLASS = new Error(
			"E_INVALID_CHAR_CLASS", "Invalid character (in strict ISO mode)");
	static final IError E_END_OF_FILE_IN_QUOTED_CONTEXT = new Error(
			"E_END_OF_FILE_IN_QUOTED_CONTEXT", "End of file inside quotes");
	/**
	 * The class chosen at construction is the constant's kind. End of file inside a single-line
	 * comment is built as a Warning, while the bracketed-comment case three lines down is an
	 * Error.
	 */
	static final IError E_END_OF_FILE_IN_SINGLE_LINE_COMMENT = new Warning(
			"E_END_OF_FILE_IN_SINGLE_LINE_COMMENT",
			"End of file in single-line comment (in strict ISO mode)");
	static final IError E_END_OF_FILE_IN_BRACKETED_COMMENT = new Error(
			"E_END_OF_FILE_IN_BRACKETED_COMMENT", "End of file in comment");
	static final IError E_INVALID_CHARACTER = new Error(
			"E_INVALID_CHARACTER", "Invalid character");
	static final IError E_BEGINNING_OF_COMMENT_IN_BRACKETED_COMMENT = new Warning(
			"E_BEGINNING_OF_COMMENT_IN_BRACKETED_COMMENT",
			"Comment start in bracketed comment");
	static final IError E_INVALID_ESCAPE_SEQUENCE = new Error(
			"E_INVALID_ESCAPE_SEQUENCE", "Invalid escape sequence");
	static final IError E_UNEXPECTED_END_OF_FILE = new Error(
			"E_UNEXPECTED_END_OF_FILE", "Unexpected end of file");
	/**
	 * The identifier string is E_INCOMPLETE_REDUCTION, not the field name. Anything keyed on the
	 * identifier sees that string, never the Java field name.
	 */
	static final IError E_ERR_INCOMPLETE_REDUCTION = new Error(
			"E_INCOMPLETE_REDUCTION", "Syntax error");
	/**
	 * The constructor form takes the new constant first and an already declared constant second.
	 * The second one must sit above this line, because an initializer that names a later interface
	 * field by its simple name is a compile-time error. The inner identifier has no trailing 1,
	 * unlike the field.
	 */
	static final IError E_ERR_INCOMPLETE_REDUCTION_MISSING_OPERATOR1 = new DeferredSeverityError(
			new Error("E_ERR_INCOMPLETE_REDUCTION_MISSING_OPERATOR",
					"Syntax error"), E_ERR_INCOMPLETE_REDUCTION);
	/**
	 * Its message is the same "Syntax error" text as the two constants just above. Only the
	 * identifier tells the three apart.
	 */
	static final IError E_SYNTAX_ERROR = new Error("E_SYNTAX_ERROR",
			"Syntax error");
	/**
	 * The first of three open/close pairs, one each for parentheses, curly brackets and list
	 * brackets. Each pair has its own identifier, so a consumer can tell which bracket type is
	 * unbalanced.
	 */
	static final IError E_UNMATCHED_OPEN = new Error("E_UNMATCHED_OPEN",
			"Unmatched opening parenthesis");
	static final IError E_UNMATCHED_CLOSE = new Error("E_UNMATCHED_CLOSE",
			"Unmatched closing parenthesis");
	static final IError E_UNMATCHED_OPEN_CURLY = new Error(
			"E_UNMATCHED_OPEN_CURLY", "Unmatched opening curly bracket");
	static final IError E_UNMATCHED_CLOSE_CURLY = new Error(
			"E_UNMATCHED_CLOSE_CURLY", "Unmatched closing curly bracket");
	static final IError E_UNMATCHED_OPEN_LIST = new Error(
			"E_UNMATCHED_OPEN_LIST", "Unmatched opening list bracket");
	static final IError E_UNMATCHED_CLOSE_LIST = new Error(
			"E_UNMATCHED_CLOSE_LIST", "Unmatched closing list bracket");
	/**
	 * Ignore is a fourth kind beside Error, Warning and Info. This constant is still built and
	 * carries an identifier and message like the others.
	 */
	static final IError E_PARSE_REQUIRED_BACKTRACKING = new Ignore(
			"E_PARSE_REQUIRED_BACKTRACKING",
			"Use of not ISO-compliant syntax");
	static final IError E_INVALID_CLAUSE = new Error("E_INVALID_CLAUSE",
			"Invalid clause");
	static final IError E_INVALID_TERMINALS_LIST = new Error(
			"E_INVALID_TERMINALS_LIST", "Invalid list of DCG terminals");
	static final IError E_CANNOT_RESOLVE_PATH = new Error(
			"E_CANNOT_RESOLVE_PATH", "Cannot resolve path");
	/**
	 * The three-string form is: identifier, a fixed one-line text, then a pattern whose {0} takes
	 * an argument, here the number of candidate matches. For example, argument 4 yields "Cannot
	 * resolve path (4 possible matches)". The earlier E_CANNOT_RESOLVE_PATH is passed as the
	 * second constructor argument.
	 */
	static final IError E_CANNOT_RESOLVE_PATH_MANY_GUESSES = new DeferredSeverityError(
			new Warning(
					"E_CANNOT_RESOLVE_PATH_MANY_GUESSES",
					"The path could not be resolved and there was no unique best candidate to use heuristically",
					"Cannot resolve path ({0} possible matches)"),
			E_CANNOT_RESOLVE_PATH);
	/**
	 * A three-string Error. The short text stays fixed, and the pattern's {0} takes the path that
	 * was picked. For example, "lib/foo.pl" gives "Heuristically resolved path as lib/foo.pl.".
	 */
	static final IError E_HEURISTIC_RESOLVE_PATH = new Error(
			"E_HEURISTIC_RESOLVE_PATH",
			"Cannot resolve path but heuristics found a candidate",
			"Heuristically resolved path as {0}.");
	static final IError E_CANNOT_FIND_FILE = new Error("E_CANNOT_FIND_FILE",
			"Cannot find file");
	/**
	 * Built the same way as the path variant above: a Warning with a {0} match count, linked to
	 * the plain E_CANNOT_FIND_FILE declared two constants earlier.
	 */
	static final IError E_CANNOT_FIND_FILE_MANY_GUESSES = new DeferredSeverityError(
			new Warning(
					"E_CANNOT_FIND_FILE_MANY_GUESSES",
					"The file could not be found and there was no unique best candidate to use heuristically",
					"Cannot find file ({0} possible matches)"),
			E_CANNOT_FIND_FILE);
	/**
	 * With only two strings, the placeholder sits in the single message itself. There is no
	 * separate fixed text without {0} for this constant.
	 */
	static final IError E_CANNOT_RESOLVE_PRELOAD_PATH = new Error(
			"E_CANNOT_RESOLVE_PRELOAD_PATH",
			"Cannot resolve path to preload-file ({0})");
	static final IError E_CANNOT_FIND_PRELOAD_FILE = new Error(
			"E_CANNOT_FIND_PRELOAD_FILE", "Cannot find preload-file ({0})");
	/**
	 * Info is the third kind. The message takes the preloaded file in {0}.
	 */
	static final IError E_PRELOAD_PATH = new Info("E_PRELOAD_PATH",
			"Preloaded file ({0})");
	/**
	 * The literal pieces joined with + form one compile-time constant string. {0} is followed
	 * directly by MiB with no space, so an argument of 10 reads "(10MiB)".
	 */
	static final IError E_HUGE_FILE = new Error("E_HUGE_FILE",
			"File is too large to process",
			"This file is larger than the current huge file limit ({0}MiB) "
					+ "and its content is ignored.");
	static final IError E_MALFORMED_IMPORTS_LIST = new Error(
			"E_MALFORMED_IMPORTS_LIST", "Malformed imports list");
	/**
	 * Another Ignore constant. Its text names the include/1 directive and takes no arguments.
	 */
	static final IError E_INCLUDE_NOT_SUPPORTED = new Ignore(
			"E_INCLUDE_NOT_SUPPORTED",
			"SPIDER does not yet fully support the include/1 directive");
	static final IError E_IMPORT_OF_UNEXPORTED = new Error(
			"E_IMPORT_OF_UNEXPORTED", "The predicate is not exported");
	static final IError E_IMPORT_OF_UNDEFINED = new Error(
			"E_IMPORT_OF_UNDEFINED", "Import of undefined predicate ({0})");
	/**
	 * The base constant that eleven later redefinition constants pass to deferr, from
	 * E_REDEFINING_IMPORTED_PREDICATE through E_MISMATCH_META_MULTIFILE_PREDICATE. In its pattern,
	 * {0} is the predicate and {1} is where it is defined.
	 */
	static final IError E_REDEFINING_PREDICATE = new Error(
			"E_REDEFINING_PREDICATE", "Redefining predicate",
			"Redefining predicate {0} defined in {1}");
	/**
	 * The static factory deferr takes the earlier base constant first and the new constant second,
	 * the reverse of the DeferredSeverityError constructor used elsewhere. New entries in this
	 * family follow the same order.
	 */
	static final IError E_REDEFINING_IMPORTED_PREDICATE = DeferredSeverityError
			.deferr(
					E_REDEFINING_PREDICATE,
					new Error("E_REDEFINING_IMPORTED_PREDICATE",
							"Redefining an imported predicate"));
	/**
	 * Like the rest of the family below, the pattern uses {0} for the predicate and {1} for where
	 * it was defined. For example, ("p/2", "a.pl") gives "Redefining equivalent predicate p/2
	 * defined in a.pl".
	 */
	static final IError E_REDEFINING_EQUIVALENT_PREDICATE = DeferredSeverityError
			.deferr(
					E_REDEFINING_PREDICATE,
					new Error("E_REDEFINING_EQUIVALENT_PREDICATE",
							"Redefining equivalent predicate",
							"Redefining equivalent predicate {0} defined in {1}"));
	static final IError E_REDEFINING_MULTIFILE_PREDICATE = DeferredSeverityError
			.deferr(
					E_REDEFINING_PREDICATE,
					new Error("E_REDEFINING_MULTIFILE_PREDICATE",
							"Redefining multifile predicate",
							"Redefining multifile predicate {0} defined in {1}"));
	static final IError E_REDEFINING_IMPORTED_MULTIFILE_PREDICATE = DeferredSeverityError
			.deferr(
					E_REDEFINING_PREDICATE,
					new Error(
							"E_REDEFINING_IMPORTED_MULTIFILE_PREDICATE",
							"Redefining an imported multifile predicate",
							"Redefining imported multifile predicate {0} defined in {1}"));
	static final IError E_REDEFINING_NON_MULTIFILE_PREDICATE = DeferredSeverityError
			.deferr(
					E_REDEFINING_PREDICATE,
					new Error("E_REDEFINING_NON_MULTIFILE_PREDICATE",
							"Redefining non-multifile predicate",
							"Redefining non-multifile predicate {0} defined in {1}"));
	static final IError E_REDEFINING_IMPORTED_NON_MULTIFILE_PREDICATE = DeferredSeverityError
			.deferr(
					E_REDEFINING_PREDICATE,
					new Error(
							"E_REDEFINING_IMPORTED_NON_MULTIFILE_PREDICATE",
							"Redefining an imported non-multifile predicate",
							"Redefining imported non-multifile predicate {0} defined in {1}"));
	static final IError E_REDEFINING_NON_DYNAMIC_PREDICATE = DeferredSeverityError
			.deferr(
					E_REDEFINING_PREDICATE,
					new Error(
							"E_REDEFINING_NON_DYNAMIC_PREDICATE",
							"Redefining non-dynamic multifile predicate",
							"Redefining non-dynamic multifile predicate {0} defined in {1}"));
	static final IError E_REDEFINING_DYNAMIC_PREDICATE = DeferredSeverityError
			.deferr(
					E_REDEFINING_PREDICATE,
					new Error("E_REDEFINING_DYNAMIC_PREDICATE",
							"Redefining dynamic multifile predicate", "Redefining dynamic multifile predicate {0} defined in {1}"));
	static final IError E_REDEFINING_NON_META_PREDICATE = DeferredSeverityError
			.deferr(
					E_REDEFINING_PREDICATE,
					new Error("E_REDEFINING_NON_META_PREDICATE",
							"Redefining non-meta multifile predicate", "Redefining non-meta multifile predicate {0} defined in {1}"));
	static final IError E_REDEFINING_META_PREDICATE = DeferredSeverityError
			.deferr(
					E_REDEFINING_PREDICATE,
					new Error("E_REDEFINING_META_PREDICATE",
							"Redefining meta multifile predicate", "Redefining meta multifile predicate {0} defined in {1}"));
	/**
	 * The pattern uses five indexes. Under MessageFormat rules, ''{2}'' prints the value between
	 * single quotes. The arguments ("p/2", "1", "0", "?", "a.pl") give "Mismatched meta
	 * declaration, '0' vs '?', in argument 1 for multifile predicate p/2 defined in a.pl". An
	 * index with no matching argument prints as the literal {n}.
	 */
	static final IError E_MISMATCH_META_MULTIFILE_PREDICATE = DeferredSeverityError
			.deferr(
					E_REDEFINING_PREDICATE,
					new Error(
							"E_MISMATCH_META_MULTIFILE_PREDICATE",
							"Mismatched meta declaration for multifile predicate",
							"Mismatched meta declaration, ''{2}'' vs ''{3}'', in argument {1} for multifile predicate {0} defined in {4}"));
	/**
	 * Unlike the redefinition constants above it, this one is a plain Error with no deferred link.
	 */
	static final IError E_REDEFINING_BUILTIN_PREDICATE = new Error(
			"E_REDEFINING_BUILTIN_PREDICATE", "Cannot redefine a builtin predicate");
	static final IError E_DISCONTIGUOUS_CLAUSE = new Warning(
			"E_DISCONTIGUOUS_CLAUSE", "Clauses do not occur together");
	static final IError E_MALFORMED_DIRECTIVE = new Error(
			"E_MALFORMED_DIRECTIVE", "Malformed directive");
	/**
	 * Built as a Warning, whereas the more general malformed-directive constant just above is an
	 * Error.
	 */
	static final IError E_UNRECOGNIZED_IS_DIRECTIVE = new Warning(
			"E_UNRECOGNIZED_IS_DIRECTIVE", "Unrecognized or malformed is/2 directive");
	static final IError E_MALFORMED_DIRECTIVE_ARGUMENT = new Warning(
			"E_MALFORMED_DIRECTIVE_ARGUMENT", "Malformed argument to directive");
	static final IError E_DIRECTIVE_NOT_ALONE = new Warning(
			"E_DIRECTIVE_NOT_ALONE", "Directive does not appear by itself");
	/**
	 * {0} takes the allowed values as one already formatted argument. The pattern adds no
	 * separators of its own.
	 */
	static final IError E_ARGUMENT_MUST_BE_ONE_OF = new Error(
			"E_ARGUMENT_MUST_BE_ONE_OF", "Argument must be one of {0}");
	/**
	 * The first of several "must occur before first clause" Errors: discontiguous, dynamic,
	 * volatile, meta predicate, block and multifile. Each has its own identifier, even though
	 * their messages share one form.
	 */
	static final IError E_DISCONTIGUOUS_DIRECTIVE_AFTER_FIRST_CLAUSE = new Error(
			"E_DISCONTIGUOUS_DIRECTIVE_AFTER_FIRST_CLAUSE",
			"Discontigous directive must occur before first clause of predicate");
	static final IError E_DYNAMIC_DIRECTIVE_AFTER_FIRST_CLAUSE = new Error(
			"E_DYNAMIC_DIRECTIVE_AFTER_FIRST_CLAUSE",
			"Dynamic directive must occur before first clause of predicate");
	static final IError E_VOLATILE_DIRECTIVE_AFTER_FIRST_CLAUSE = new Error(
			"E_VOLATILE_DIRECTIVE_AFTER_FIRST_CLAUSE",
			"Volatile directive must occur before first clause of predicate");
	/**
	 * Built as a Warning, while the volatile variant that follows is an Info. {0} names the
	 * predicate in both.
	 */
	static final IError E_PREDICATE_NOT_DYNAMIC = new Warning(
			"E_PREDICATE_NOT_DYNAMIC",
			"The predicate ({0}) has not been declared dynamic");
	static final IError E_DYNAMIC_PREDICATE_NOT_VOLATILE = new Info(
			"E_DYNAMIC_PREDICATE_NOT_VOLATILE",
			"The dynamic predicate ({0}) has not been declared volatile");
	static final IError E_META_PREDICATE_DIRECTIVE_AFTER_FIRST_CLAUSE = new Error(
			"E_META_PREDICATE_DIRECTIVE_AFTER_FIRST_CLAUSE",
			"Meta Predicate directive must occur before first clause of predicate");
	/**
	 * {0} names the predicate whose call comes before its meta predicate directive. The inlined
	 * variant below uses the same single argument.
	 */
	static final IError E_CALL_OF_META_PREDICATE_BEFORE_META_PREDICATE_DIRECTIVE = new Error(
			"E_CALL_OF_META_PREDICATE_BEFORE_META_PREDICATE_DIRECTIVE",
			"Meta Predicate directive must occur before first call of predicate ({0})");
	static final IError E_CALL_OF_INLINED_PREDICATE_BEFORE_META_PREDICATE_DIRECTIVE = new Error(
			"E_CALL_OF_INLINED_PREDICATE_BEFORE_META_PREDICATE_DIRECTIVE",
			"Inlined predicate directive (and clauses) should occur before first call of predicate ({0})");
	static final IError E_MEANINGLESS_META_PREDICATE_DIRECTIVE = new Info(
			"E_MEANINGLESS_META_PREDICATE_DIRECTIVE",
			"Meta Predicate directive does not specify any meta arguments ({0})");
	static final IError E_CALL_OF_DEPRECATED_PREDICATE = new Warning(
			"E_CALL_OF_DEPRECATED_PREDICATE", "Call of deprecated predicate", "The predicate ({0}) is deprecated");
	static final IError E_BLOCK_PREDICATE_DIRECTIVE_AFTER_FIRST_CLAUSE = new Error(
			"E_BLOCK_PREDICATE_DIRECTIVE_AFTER_FIRST_CLAUSE",
			"Block directive must occur before first clause of predicate");
	/**
	 * The short text holds a literal X where the long pattern has {1}. {1} appears before {0} in
	 * the pattern, so arguments go by index, not by order of appearance. For example, ("p/2",
	 * "det") gives "Determinacy information det was inferred for predicate (p/2)".
	 */
	static final IError E_PREDICATE_DETERMINACY_INFO = new Ignore(
			"E_PREDICATE_DETERMINACY_INFO",
			"Determinacy information X was inferred for predicate",
			"Determinacy information {1} was inferred for predicate ({0})");
	static final IError E_PREDICATE_DETERMINACY_FAILS = new Info(
			"E_PREDICATE_DETERMINACY_FAILS",
			"Inferred non-success for predicate ({0})");
	static final IError E_PREDICATE_DETERMINACY_NONDET = new Ignore(
			"E_PREDICATE_DETERMINACY_NONDET",
			"Inferred non-determinacy for predicate ({0})");
	/**
	 * {0} is the predicate, and {1} and {2} are the two clauses. For example, ("p/2", "1", "3")
	 * gives "Indexing cannot distinguish between clause 1 and 3 of p/2".
	 */
	static final IError E_CLAUSE_INDEXING_CLASH = new Ignore(
			"E_CLAUSE_INDEXING_CLASH", "Indexing cannot distinguish between clauses",
			"Indexing cannot distinguish between clause {1} and {2} of {0}");
	/**
	 * Here {2} is the inferred non-determinacy and {1} the clause, so it is filled in reverse of
	 * its visual order. For example, ("p/2", "2", "nondet") gives "Infered non-determinacy nondet
	 * for clause 2 of p/2".
	 */
	static final IError E_CLAUSE_NONDET = new Ignore("E_CLAUSE_NONDET",
			"Infered non-determinacy for clause",
			"Infered non-determinacy {2} for clause {1} of {0}");
	/**
	 * Conflicting and redundant determinacy declarations are split by kind: a conflict is an
	 * Error, a repeat is a Warning.
	 */
	static final IError E_PREDICATE_CONFLICTING_DETERMINACY_DECLARATION = new Error(
			"E_PREDICATE_CONFLICTING_DETERMINACY_DECLARATION",
			"Determinacy declaration conflicts with earlier declaration");
	static final IError E_PREDICATE_REDUNDANT_DETERMINACY_DECLARATION = new Warning(
			"E_PREDICATE_REDUNDANT_DETERMINACY_DECLARATION",
			"Determinacy declaration has already been seen");
	static final IError E_MULTIFILE_DIRECTIVE_AFTER_FIRST_CLAUSE = new Error(
			"E_MULTIFILE_DIRECTIVE_AFTER_FIRST_CLAUSE",
			"Multifile directive must occur before first clause of predicate");
	/**
	 * Separate from the after-first-clause multifile error above. This one covers a multifile
	 * directive that comes after a declaration of the predicate.
	 */
	static final IError E_MULTIFILE_DIRECTIVE_AFTER_DECLARATION = new Error(
			"E_MULTIFILE_DIRECTIVE_AFTER_DECLARATION",
			"Multifile directive must occur before declaration of predicate");
	static final IError E_MULTIFILE_DIRECTIVE_REDUNDANT = new Warning(
			"E_MULTIFILE_DIRECTIVE_REDUNDANT",
			"A multifile directive has already been seen for this predicate");
	/**
	 * The first of the "already been seen" Warnings for dynamic, volatile and public. They repeat
	 * the multifile case above with their own identifiers.
	 */
	static final IError E_DYNAMIC_DIRECTIVE_REDUNDANT = new Warning(
			"E_DYNAMIC_DIRECTIVE_REDUNDANT",
			"A dynamic directive has already been seen for this predicate");
	static final IError E_VOLATILE_DIRECTIVE_REDUNDANT = new Warning(
			"E_VOLATILE_DIRECTIVE_REDUNDANT",
			"A volatile directive has already been seen for this predicate");
	static final IError E_PUBLIC_DIRECTIVE_REDUNDANT = new Warning(
			"E_PUBLIC_DIRECTIVE_REDUNDANT",
			"A public directive has already been seen for this predicate");
	/**
	 * {0} is the predicate and {1} the module that exports it.
	 */
	static final IError E_PUBLIC_OF_EXPORTED_PREDICATE = new Warning(
			"E_PUBLIC_OF_EXPORTED_PREDICATE",
			"The public declaration is redundant since {0} is exported from module {1}");
	/**
	 * The two missing-declaration checks for exported predicates are built as Ignore, while the
	 * two documentation checks after them are Info.
	 */
	static final IError E_EXPORTED_PREDICATE_MISSING_DETERMINACY_DECLARATION = new Ignore(
			"E_EXPORTED_PREDICATE_MISSING_DETERMINACY_DECLARATION",
			"The exported predicate {0} lacks a determinacy declaration");
	static final IError E_EXPORTED_PREDICATE_MISSING_MODE_DECLARATION = new Ignore(
			"E_EXPORTED_PREDICATE_MISSING_MODE_DECLARATION",
			"The exported predicate {0} lacks a mode declaration");
	static final IError E_EXPORTED_PREDICATE_MISSING_DOCUMENTATION = new Info(
			"E_EXPORTED_PREDICATE_MISSING_DOCUMENTATION",
			"The exported predicate {0} lacks documentation");
	static final IError E_EXPORTED_PREDICATE_MISSING_HEURISTIC_DOCUMENTATION = new Info(
			"E_EXPORTED_PREDICATE_MISSING_HEURISTIC_DOCUMENTATION",
			"The exported predicate {0} lacks documentation for all arities");
	static final IError E_MALFORMED_EXPORTS_LIST = new Error(
			"E_MALFORMED_EXPORTS_LIST", "Malformed list of exports");
	static final IError E_MALFORMED_OPTIONS_LIST = new Error(
			"E_MALFORMED_OPTIONS_LIST", "Malformed list of options");
	/**
	 * In the three-string form the longer explanation here is the second string and the shorter
	 * one the third. Order follows position, not length.
	 */
	static final IError E_TEMPLATE_ARGUMENT_SHOULD_NOT_BE_INDICATOR = new Error(
			"E_TEMPLATE_ARGUMENT_SHOULD_NOT_BE_INDICATOR",
			"The argument should be a clause head, like foo(_,_), not a predicate indicator like foo/2",
			"The argument should be a clause head template");
	static final IError E_INVALID_PREDICATE_INDICATOR = new Error(
			"E_INVALID_PREDICATE_INDICATOR", "Invalid predicate indicator");
	static final IError E_DUPLICATE_PREDICATE_INDICATOR = new Warning(
			"E_DUPLICATE_PREDICATE_INDICATOR", "Duplicate predicate indicator");
	/**
	 * A repeated export is an Error, while a repeated import, the next constant, is a Warning.
	 */
	static final IError E_DUPLICATE_MODULE_EXPORT = new Error(
			"E_DUPLICATE_MODULE_EXPORT", "Redundant module export");
	static final IError E_DUPLICATE_MODULE_IMPORT = new Warning(
			"E_DUPLICATE_MODULE_IMPORT", "Redundant module import");
	/**
	 * Each of the three "late" constants carries a short text and a separate advisory sentence.
	 * None of them takes placeholders.
	 */
	static final IError E_LATE_MODULE_DEFINITION = new Warning(
			"E_LATE_MODULE_DEFINITION", "Module declared too late", "Module directive should appear before everything else");
	static final IError E_LATE_MODULE_IMPORT = new Warning(
			"E_LATE_MODULE_IMPORT", "Module loaded after other code or directives", "Modules should be loaded before other directives or code");
	static final IError E_LATE_OPERATOR_DIRECTIVE = new Warning("E_LATE_OPERATOR_DIRECTIVE", "Operators declared after code", "Operators should be declared before any code");
	static final IError E_INVALID_META_INDICATOR = new Error(
			"E_INVALID_META_INDICATOR", "Invalid meta predicate indicator");
	static final IError E_INVALID_MODE_INDICATOR = new Warning(
			"E_INVALID_MODE_INDICATOR", "Invalid mode indicator");
	static final IError E_INVALID_BLOCK_INDICATOR = new Warning(
			"E_INVALID_BLOCK_INDICATOR", "Invalid block indicator");

	/**
	 * An Error like the meta indicator above, while mode and block indicators just before it are
	 * Warnings.
	 */
	static final IError E_INVALID_PSEUDO_META_INDICATOR = new Error(
			"E_INVALID_PSEUDO_META_INDICATOR",
			"Invalid pseudo meta predicate indicator");

	static final IError E_INVALID_WHEN_CONDITION = new Warning(
			"E_INVALID_WHEN_CONDITION", "Invalid when/2 condition ({0})");
	/**
	 * The pattern uses only {2}, {3} and {4}, so callers must put the argument position and the
	 * old and new declarations at indexes 2 to 4. Indexes 0 and 1 are not printed. ''{3}'' prints
	 * the value in single quotes.
	 */
	static final IError E_CONFLICTING_META_PREDICATE_INDICATOR = new Error(
			"E_CONFLICTING_META_PREDICATE_INDICATOR",
			"Conflicting meta predicate indicator, arg {2} has been declared ''{3}'' but is "
					+ "now redeclared as ''{4}''");
	/**
	 * The pattern text is the same as the constant above, but it is built as a Warning. Only the
	 * identifier and kind distinguish them.
	 */
	static final IError E_CONFLICTING_META_PREDICATE_MODE_INDICATOR = new Warning(
			"E_CONFLICTING_META_PREDICATE_MODE_INDICATOR",
			"Conflicting meta predicate indicator, arg {2} has been declared ''{3}'' but is "
					+ "now redeclared as ''{4}''");
	/**
	 * Same index layout as the two meta indicator constants above. The values go at positions 2 to
	 * 4.
	 */
	static final IError E_CONFLICTING_MODE_INDICATOR = new Warning(
			"E_CONFLICTING_MODE_INDICATOR",
			"Conflicting mode indicator, arg {2} has been declared ''{3}'' but is now redeclared as ''{4}''");
	static final IError E_DUPLICATE_META_PREDICATE_INDICATOR = new Warning(
			"E_DUPLICATE_META_PREDICATE_INDICATOR",
			"Duplicate meta predicate indicator for {0}");
	static final IError E_DUPLICATE_MODE_INDICATOR = new Warning(
			"E_DUPLICATE_MODE_INDICATOR", "Duplicate mode indicator for {0}");
	/**
	 * {0} is the predicate and {1} the repeated block indicator.
	 */
	static final IError E_DUPLICATE_BLOCK_INDICATOR = new Warning(
			"E_DUPLICATE_BLOCK_INDICATOR", "Duplicate block/1 directive",
			"Duplicate block indicator for {0}, ({1})");
	/**
	 * {1} is the indicator that is subsumed and {2} the one that subsumes it. For example, ("p/2",
	 * "p(-,?)", "p(-,-)") gives "Redundant block indicator for p/2, p(-,?) is subsumed by p(-,-)".
	 */
	static final IError E_SUBSUMED_BLOCK_INDICATOR = new Warning(
			"E_SUBSUMED_BLOCK_INDICATOR", "Subsumed block/1 directive",
			"Redundant block indicator for {0}, {1} is subsumed by {2}");
	static final IError E_REDUNDANT_BLOCK_INDICATOR = new Warning(
			"E_REDUNDANT_BLOCK_INDICATOR", "Redundant block/1 directive",
			"Redundant block indicator for {0}, {1} has no effect");
	static final IError E_SINGLETON_VARIABLE = new Warning(
			"E_SINGLETON_VARIABLE", "Singleton variable");
	static final IError E_NAMED_SINGLETON_VARIABLE = new Warning(
			"E_NAMED_SINGLETON_VARIABLE",
			"Named singleton variable occurs more than once");
	/**
	 * The short text names the generators. The long text adds the hint about existential
	 * quantification.
	 */
	static final IError E_SINGLETON_VARIABLE_IN_GENERATOR = new Warning(
			"E_SINGLETON_VARIABLE_IN_GENERATOR",
			"Singleton variable in setof/3 or bagof/3 generator", "Singleton variable in setof/3 or bagof/3 generator should probably be existentially quantified");
	static final IError E_TEMPLATE_VARIABLES_NOT_IN_GENERATOR = new Warning(
			"E_TEMPLATE_VARIABLES_NOT_IN_GENERATOR",
			"No variable is shared between the template and the setof/3 or bagof/3 generator");
	static final IError E_EXISTENTIAL_VARIABLE_NOT_IN_GENERATOR = new Warning(
			"E_EXISTENTIAL_VARIABLE_NOT_IN_GENERATOR",
			"Existentially qualified variable is not in the setof/3 or bagof/3 generator");
	/**
	 * {0} takes the spelling variants as one formatted argument.
	 */
	static final IError E_VARIABLE_DIFFER_IN_CASE_ONLY = new Warning(
			"E_VARIABLE_DIFFER_IN_CASE_ONLY",
			"Variable has more than one spelling that differs only in case ({0})");
	static final IError E_PATH_LIST_NOT_ALLOWED = new Warning(
			"E_PATH_LIST_NOT_ALLOWED", "A list of paths is not allowed here");
	static final IError E_UNDEFINED_PREDICATE = new Warning(
			"E_UNDEFINED_PREDICATE", "Undefined predicate ({0})");
	static final IError E_UNDEFINED_MODULE = new Warning(
			"E_UNDEFINED_MODULE", "Undefined module ({0})");
	/**
	 * An Error, while the undefined predicate and undefined module constants just above are
	 * Warnings.
	 */
	static final IError E_INVALID_MODULE = new Error(
			"E_INVALID_MODULE", "Invalid module. A module must be an atom at run-time");
	static final IError E_INVALID_GOAL = new Error("E_INVALID_GOAL",
			"Invalid goal");
	static final IError E_INVALID_ITERATOR = new Error("E_INVALID_ITERATOR",
			"Invalid do/2 iterator");
	/**
	 * The first of the do/2 iterator group. {0} names the variable. Only the redundant-parameter
	 * case is a Warning; the shared, reused and nonvar cases after it are Errors.
	 */
	static final IError E_REDUNDANT_ITERATOR_PARAMETER = new Warning(
			"E_REDUNDANT_ITERATOR_PARAMETER",
			"Redundant do/2 param/1 argument", "The variable ({0}) is already passed into the do/2 via another param/1 iterator");
	static final IError E_SHARED_ITERATION_SPECIFIC_PARAMETER = new Error(
			"E_SHARED_ITERATION_SPECIFIC_PARAMETER",
			"Shared iteration-specific do/2 iterator argument", "The variable ({0}) is shared between iterations (using param/1) but will have a different non-unifiable value in each iteration.");
	static final IError E_REUSED_ITERATION_SPECIFIC_PARAMETER = new Error(
			"E_REUSED_ITERATION_SPECIFIC_PARAMETER",
			"Reused iteration-specific do/2 iterator argument", "The variable ({0}) is set by more than one iterator to a different value in each iteration.");
	static final IError E_NONVAR_ITERATION_SPECIFIC_PARAMETER = new Error(
			"E_NONVAR_ITERATION_SPECIFIC_PARAMETER",
			"Iteration-specific do/2 iterator argument is not a variable", "The argument is not a variable at runtime but is set by the iterator to a different (integer) value in each iteration.");
	/**
	 * A Warning with no placeholders. The long text suggests wrapping the expression in
	 * integer(...).
	 */
	static final IError E_NONINTEGRAL_ITERATION_EXPRESSION = new Warning(
			"E_NONINTEGRAL_ITERATION_EXPRESSION",
			"The do/2 iterator expression should have integer value", "The argument expression will not evaluate to an integer. If this is intentional it is preferable to wrap the expressions in integer(...)");
	static final IError E_MULTIFILE_CLAUSE_WITHOUT_CUT = new Info(
			"E_MULTIFILE_CLAUSE_WITHOUT_CUT",
			"Multifile clauses should typically use cut (!/0)");
	/**
	 * {0} is the position of the implicit argument. The deferred constant right below points back
	 * to this one, so it must stay above it.
	 */
	static final IError E_DCG_ARGUMENT_META = new Error(
			"E_DCG_ARGUMENT_META", "Implicit DCG argument declared as meta argument", "Implicit DCG argument at position {0} has been declared as meta argument");
	/**
	 * Links to E_DCG_ARGUMENT_META, declared just above. {0} names the predicate.
	 */
	static final IError E_DEFINING_DCG_META_ARG = new DeferredSeverityError(
			new Error("E_DEFINING_DCG_META_ARG",
					"At least one clause of {0} has an implicit DCG argument in this position"), E_DCG_ARGUMENT_META);
	/**
	 * The fail and succeed outcomes do not share a kind: plain success is an Info, while the other
	 * three outcomes here are Warnings.
	 */
	static final IError E_WILL_FAIL = new Warning("E_WILL_FAIL",
			"The goal will fail");
	static final IError E_WILL_FAIL_META_ARGUMENT = new Warning(
			"E_WILL_FAIL_META_ARGUMENT",
			"The goal will fail due to meta argument always being (...:...) at runtime");
	static final IError E_WILL_SUCCEED = new Info("E_WILL_SUCCEED",
			"The goal will succeed");
	static final IError E_WILL_SUCCEED_META_ARGUMENT = new Warning(
			"E_WILL_SUCCEED_META_ARGUMENT",
			"The goal will succeed due to meta argument always being (...:...) at runtime");
	/**
	 * The unification and term comparison outcomes are all Warnings, each with a fixed message.
	 */
	static final IError E_UNIFICATION_WILL_FAIL = new Warning(
			"E_UNIFICATION_WILL_FAIL", "The unification will fail");
	static final IError E_UNIFICATION_WILL_SUCCEED_WITHOUT_BINDING = new Warning(
			"E_UNIFICATION_WILL_SUCCEED_WITHOUT_BINDING",
			"The unification will succed without binding any variables");
	static final IError E_TERM_COMPARISON_WILL_FAIL = new Warning(
			"E_TERM_COMPARISON_WILL_FAIL", "The term comparison will fail");
	static final IError E_TERM_COMPARISON_WILL_SUCCEED = new Warning(
			"E_TERM_COMPARISON_WILL_SUCCEED",
			"The term comparison will succeed");
	static final IError E_EXPORT_OF_UNDEFINED_PREDICATE = new Error(
			"E_EXPORT_OF_UNDEFINED_PREDICATE", "Export of undefined predicate");
	static final IError E_EXPORT_OF_BUILTIN_PREDICATE = new Error(
			"E_EXPORT_OF_BUILTIN_PREDICATE", "Export of builtin predicate");
	static final IError E_IMPORT_OF_BUILTIN_PREDICATE = new Error(
			"E_IMPORT_OF_BUILTIN_PREDICATE", "Import of builtin predicate");
	static final IError E_IMPORT_NAME_CLASH_LOCAL_PREDICATE = new Error(
			"E_IMPORT_NAME_CLASH_LOCAL_PREDICATE",
			"Import of {0} clashes with local predicate");
	static final IError E_IMPORT_NAME_CLASH_IMPORT_PREDICATE = new Error(
			"E_IMPORT_NAME_CLASH_IMPORT_PREDICATE",
			"Import of {0} clashes with imported predicate");
	/**
	 * {0} is the imported predicate and {1} where the earlier import came from.
	 */
	static final IError E_IMPORT_NAME_CLASH_EARLIER_IMPORT_PREDICATE = new Error(
			"E_IMPORT_NAME_CLASH_EARLIER_IMPORT_PREDICATE",
			"Import of {0} clashes with earlier imported predicate from {1}");
	static final IError E_PUBLIC_OF_BUILTIN_PREDICATE = new Warning(
			"E_PUBLIC_OF_BUILTIN_PREDICATE",
			"Public declaration of built in predicate");
	static final IError E_PUBLIC_OF_NON_LOCAL_PREDICATE = new Warning(
			"E_PUBLIC_OF_NON_LOCAL_PREDICATE",
			"Public declaration of non-local predicate");
	static final IError E_PUBLIC_OF_UNDEFINED_PREDICATE = new Warning(
			"E_PUBLIC_OF_UNDEFINED_PREDICATE",
			"Public declaration of undefined predicate");
	static final IError E_MODE_OF_NON_LOCAL_PREDICATE = new Warning(
			"E_MODE_OF_NON_LOCAL_PREDICATE",
			"Mode declaration of non-local predicate");
	/**
	 * The identifier string is E_MODE_OF_UNDEFINED_PREDICATE, not the field name. Anything keyed
	 * on the identifier sees that string.
	 */
	static final IError E_DECLARATION_OF_UNDEFINED_PREDICATE = new Warning(
			"E_MODE_OF_UNDEFINED_PREDICATE",
			"Declaration of undefined predicate");
	static final IError E_META_OF_UNDEFINED_PREDICATE = new Error(
			"E_META_OF_UNDEFINED_PREDICATE",
			"Meta declaration of undefined predicate");
	static final IError E_PSEUDO_META_OF_UNDEFINED_PREDICATE = new Warning(
			"E_PSEUDO_META_OF_UNDEFINED_PREDICATE",
			"Pseudo meta declaration of undefined predicate");
	/**
	 * The pseudo meta constant after it defers to this one, so this declaration must stay above
	 * it.
	 */
	static final IError E_META_OF_CLAUSELESS_PREDICATE = new Warning(
			"E_META_OF_CLAUSELESS_PREDICATE",
			"Meta declaration of predicate without clauses");

	static final IError E_PSEUDO_META_OF_CLAUSELESS_PREDICATE = new DeferredSeverityError(
			new Warning("E_PSEUDO_META_OF_CLAUSELESS_PREDICATE",
					"Pseudo meta declaration of predicate without clauses"), E_META_OF_CLAUSELESS_PREDICATE);

	static final IError E_BLOCK_OF_UNDEFINED_PREDICATE = new Warning(
			"E_BLOCK_OF_UNDEFINED_PREDICATE",
			"Block declaration of undefined predicate");
	static final IError E_DECLARATION_OF_BUILTIN_PREDICATE = new Error(
			"E_DECLARATION_OF_BUILTIN_PREDICATE",
			"Declaration of built in predicate");
	static final IError E_DECLARATION_OF_NON_LOCAL_PREDICATE = new Error(
			"E_DECLARATION_OF_NON_LOCAL_PREDICATE",
			"Declaration of non-local predicate");
	static final IError E_PREDICATE_NOT_IMPORTED = new Warning(
			"E_PREDICATE_NOT_IMPORTED", "The predicate ({0}) has not been imported");
	static final IError E_FILE_DEFINES_A_MODULE = new Warning(
			"E_FILE_DEFINES_A_MODULE",
			"The file defines a module ({0}). Prefer use_module/[1,2]");
	static final IError E_FILE_DEFINES_NO_MODULE = new Warning(
			"E_FILE_DEFINES_NO_MODULE",
			"The file defines no module. Prefer ensure_loaded/1");
	/**
	 * E_NO_MATCHING_ENDIF_DIRECTIVE and E_NO_MATCHING_IF_DIRECTIVE form a pair, one for each side
	 * of an unbalanced conditional-compilation block.
	 */
	static final IError E_NO_MATCHING_ENDIF_DIRECTIVE = new Error(
			"E_NO_MATCHING_ENDIF_DIRECTIVE",
			"No matching endif/0-directive");
	static final IError E_NO_MATCHING_IF_DIRECTIVE = new Error(
			"E_NO_MATCHING_IF_DIRECTIVE",
			"No matching if/1-directive");
	/**
	 * The message states that the test is treated as false. That decision rests with whatever
	 * reports this constant, not with this line.
	 */
	static final IError E_CANNOT_EVALUATE_CONDITIONAL_DIRECTIVE_TEST = new Warning(
			"E_CANNOT_EVALUATE_CONDITIONAL_DIRECTIVE_TEST",
			"The editor cannot evaluate this conditional directive test. The editor will treat the test as false");

	static final IError E_PREDICATE_NOT_REACHABLE = new Warning(
			"E_PREDICATE_NOT_REACHABLE",
			"This predicate ({0}) cannot be reached from exported predicates");
	/**
	 * A Warning in the plain case. The variant below, with an extra {1} for the preceding
	 * predicate, is built as an Error.
	 */
	static final IError E_PREDICATE_NOT_USED = new Warning(
			"E_PREDICATE_NOT_USED",
			"Predicate is neither exported nor locally used",
			"This predicate ({0}) is neither exported nor locally used "
					+ "(it is probably, but not necessarily, unused)");
	/**
	 * {0} is the unused predicate and {1} the predicate just before it. For example, ("p/3",
	 * "p/2") asks whether p/3 was meant for p/2.
	 */
	static final IError E_PREDICATE_NOT_USED_SUSPICIOUS = new Error(
			"E_PREDICATE_NOT_USED_SUSPICIOUS",
			"Predicate is neither exported nor locally used. Wrong number of arguments?", "This predicate ({0}) is neither exported nor locally used. "
					+ "Does it have the wrong number of arguments and was meant for the preceding predicate ({1})?");

	static final IError E_UNUSED_IMPORT = new Warning(
			"E_UNUSED_IMPORT",
			"The imported predicate ({0}) is not used");
	/**
	 * {0} is the module already declared.
	 */
	static final IError E_ALREADY_MODULE = new Error(
			"E_ALREADY_MODULE",
			"A module ({0}) has already been declared");
	/**
	 * {1} is printed before {0}. For example, ("a", "b") gives "The included file defines a module
	 * (b) but a module (a) has already been declared".
	 */
	static final IError E_ALREADY_MODULE_INCLUDE_MODULE = new Error(
			"E_ALREADY_MODULE_INCLUDE_MODULE",
			"The included file defines a module ({1}) but a module ({0}) has already been declared");
	static final IError E_CATCHALL_EXCEPTION = new Info(
			"E_CATCHALL_EXCEPTION", "Catch-all exception handlers",
			"Catch-all exception is dangerous, consider catch(...,error(ISOError,_),...)");
	/**
	 * In MessageFormat, ''c'' prints as 'c' in single quotes, while {0} takes the language that
	 * was given.
	 */
	static final IError E_INVALID_FOREIGN_LANGUAGE = new Warning(
			"E_INVALID_FOREIGN_LANGUAGE",
			"Invalid language ({0}). Only ''c'' allowed");
	static final IError E_FOREIGN_SYMBOL_NOT_REFERENCED = new Warning(
			"E_FOREIGN_SYMBOL_NOT_REFERENCED", "The symbol {0} is not mentioned by foreign_resource/2");
	static final IError E_FOREIGN_SYMBOL_NOT_DEFINED = new Warning(
			"E_FOREIGN_SYMBOL_NOT_DEFINED", "The symbol {0} is not defined by foreign/[2,3]");
	static final IError E_FOREIGN_RESOURCE_NOT_LOADED = new Warning(
			"E_FOREIGN_RESOURCE_NOT_LOADED", "The foreign resource {0} is not loaded by any load_foreign_resource/1 in this file");
	/**
	 * A repeated foreign declaration that matches is a Warning. One that differs, the next
	 * constant, is an Error.
	 */
	static final IError E_FOREIGN_DECLARATION_ALREADY_SEEN = new Warning(
			"E_FOREIGN_DECLARATION_ALREADY_SEEN",
			"A foreign declaration has already been seen", "A foreign declaration for {0} has already been seen");
	static final IError E_FOREIGN_DECLARATION_ALREADY_SEEN_DIFFERENT = new Error(
			"E_FOREIGN_DECLARATION_ALREADY_SEEN_DIFFERENT",
			"An incompatible foreign declaration has already been seen", "An incompatible foreign declaration for {0} has already been seen");
	static final IError E_INVALID_STREAM = new Error(
			"E_INVALID_STREAM",
			"Invalid stream");
	static final IError E_ARGUMENT_NOT_LIST = new Error(
			"E_ARGUMENT_NOT_LIST",
			"Argument is not a list");
	static final IError E_ARGUMENT_NOT_PARTIAL_LIST = new Error(
			"E_ARGUMENT_NOT_PARTIAL_LIST",
			"Argument is not a variable or partial list");
	static final IError E_ARGUMENT_NOT_OPTION_LIST = new Error(
			"E_ARGUMENT_NOT_OPTION_LIST",
			"Argument is not a list of options");
	static final IError E_IS_UNBOUND = new Error(
			"E_IS_UNBOUND",
			"Unbound variable not allowed here");
	static final IError E_ARGUMENT_NOT_CALLABLE = new Error(
			"E_ARGUMENT_NOT_CALLABLE",
			"The argument must be a callable term (atom or compound)");
	static final IError E_ARGUMENT_NOT_VARIABLE = new Error(
			"E_ARGUMENT_NOT_VARIABLE",
			"The argument must be a variable");
	/**
	 * The first of five format control constants. Only the sequence and missing-argument ones take
	 * {0}, the offending control sequence.
	 */
	static final IError E_INVALID_FORMAT_CONTROL_STRING = new Error(
			"E_INVALID_FORMAT_CONTROL_STRING",
			"Invalid format control string");
	static final IError E_INVALID_FORMAT_CONTROL_STRING_ENTRY = new Error(
			"E_INVALID_FORMAT_CONTROL_STRING_ENTRY",
			"Invalid format control string element");
	static final IError E_INVALID_FORMAT_CONTROL_SEQUENCE = new Error(
			"E_INVALID_FORMAT_CONTROL_SEQUENCE",
			"Invalid format control sequence ({0})");
	static final IError E_FORMAT_CONTROL_MISSING_ARGUMENT = new Error(
			"E_FORMAT_CONTROL_MISSING_ARGUMENT",
			"Missing argument to format control sequence ({0})");
	static final IError E_EXTRANEOUS_FORMAT_ARGUMENT = new Error(
			"E_EXTRANEOUS_FORMAT_ARGUMENT",
			"Extraneous argument to format control string");
	/**
	 * The message lists every allowed specifier, so it needs no argument.
	 */
	static final IError E_INVALID_OPERATOR_SPEC = new Error(
			"E_INVALID_OPERATOR_SPEC",
			"Operator specifier must be one of fx, fy, xfx, xfy, yfx, xf, or yf");
	/**
	 * The bounds 0 and 1200 appear only in the message text. Nothing on this line checks a value.
	 */
	static final IError E_INVALID_OPERATOR_PRIORITY = new Error(
			"E_INVALID_OPERATOR_PRIORITY",
			"Operator priority must be an integer between 0 and 1200, inclusive");
	static final IError E_INVALID_OPERATOR = new Error(
			"E_INVALID_OPERATOR",
			"Operator must be an atom");
	static final IError E_INVALID_OPERATOR_LIST = new Error(
			"E_INVALID_OPERATOR_LIST",
			"Invalid list of operators");
	/**
	 * The two override Warnings below defer to this Info, so it must stay declared above them.
	 */
	static final IError E_INFIX_AND_POSTFIX_OPERATOR = new Info(
			"E_INFIX_AND_POSTFIX_OPERATOR",
			"Infix operator ({0}) and postfix operator of same name (disallowed by ISO standard)");
	static final IError E_INFIX_OVERRIDES_POSTFIX_OPERATOR = new DeferredSeverityError(
			new Warning(
					"E_INFIX_OVERRIDES_POSTFIX_OPERATOR",
					"Infix operator ({0}) overrides pre-existing postfix operator of same name"),
			E_INFIX_AND_POSTFIX_OPERATOR);
	static final IError E_POSTFIX_OVERRIDES_INFIX_OPERATOR = new DeferredSeverityError(
			new Warning(
					"E_POSTFIX_OVERRIDES_INFIX_OPERATOR",
					"Postfix operator ({0}) overrides pre-existing infix operator of same name"),
			E_INFIX_AND_POSTFIX_OPERATOR);
	/**
	 * {0} and {1} are the inclusive bounds. For example, ("1", "10") gives "Argument must be an
	 * integer between 1 and 10, inclusive".
	 */
	static final IError E_INVALID_INTEGER_ARGUMENT = new Error(
			"E_INVALID_INTEGER_ARGUMENT",
			"Argument must be an integer between {0} and {1}, inclusive");
	static final IError E_INVALID_COMPOUND_ARGUMENT = new Error(
			"E_INVALID_COMPOUND_ARGUMENT",
			"The argument must be a compound term");
	static final IError E_INVALID_ATOMIC_ARGUMENT = new Error(
			"E_INVALID_ATOMIC_ARGUMENT",
			"The argument must be an atomic term");
	static final IError E_INVALID_ATOM_ARGUMENT = new Error(
			"E_INVALID_ATOM_ARGUMENT",
			"The argument must be an atom");
	/**
	 * # is plain text in a MessageFormat pattern. Arguments (3, 1) give "Clause #3 duplicates
	 * clause #1". An Integer argument gets locale grouping, so 1000 may print as 1,000.
	 */
	static final IError E_DUPLICATE_CLAUSE = new Warning(
			"E_DUPLICATE_CLAUSE",
			"A clause duplicates an earlier clause", "Clause #{0} duplicates clause #{1}");
	/**
	 * The placeholders appear as {0}, {2}, {1}. Arguments (1, 2, 5) give "arity 1, whereas there
	 * are 5 other occurrences, in this argument position, with arity 2".
	 */
	static final IError E_SUSPICIOUS_ARITY = new Warning(
			"E_SUSPICIOUS_ARITY",
			"Suspicious argument arity",
			"This is the only argument with this name and arity {0}, whereas "
					+ "there are {2} other occurrences, in this argument position, with arity {1}");
	/**
	 * ''[]'' prints as '[]' in single quotes, because a doubled quote is a literal quote in
	 * MessageFormat.
	 */
	static final IError E_OPERATOR_EMPTY_LIST = new Error(
			"E_OPERATOR_EMPTY_LIST",
			"It is not possible to declare ''[]'' as an operator");
	/**
	 * '''{}''' is read as a doubled quote, then the quoted text {}, then another doubled quote.
	 * The result is '{}', with the braces shown literally instead of being read as a placeholder.
	 */
	static final IError E_OPERATOR_EMPTY_CURLY = new Error(
			"E_OPERATOR_EMPTY_CURLY",
			"It is not possible to declare '''{}''' as an operator");
	/**
	 * ''|'' prints as '|'. The bound 1001 in the next constant is text only.
	 */
	static final IError E_OPERATOR_HTSEP_NOT_INFIX = new Error(
			"E_OPERATOR_HTSEP_NOT_INFIX",
			"An operator ''|'' shall be only an infix operator");
	static final IError E_OPERATOR_HTSEP_WRONG_PRIORITY = new Error(
			"E_OPERATOR_HTSEP_WRONG_PRIORITY",
			"An operator ''|'' shall have a priority greater than or equal to 1001");

	/**
	 * {0} is the encoding name.
	 */
	static final IError E_ENCODING_NOT_SUPPORTED = new Error(
			"E_ENCODING_NOT_SUPPORTED",
			"The encoding ({0}) is unsupported by Java or Prolog or both");
	static final IError E_MISSING_EMACS_LINE = new Warning(
			"E_MISSING_EMACS_LINE",
			"Missing -*- ... -*- Emacs-style line");
	/**
	 * {0} is the encoding from the file header and {1} the editor's encoding.
	 */
	static final IError E_ENCODING_MISMATCH = new Error(
			"E_ENCODING_MISMATCH",
			"The encoding specified in the header ({0}) does not match the Eclipse encoding ({1})");
	static final IError E_ENCODING_NOT_DEFAULT = new Warning(
			"E_ENCODING_NOT_DEFAULT",
			"The Eclipse encoding ({0}) will not be automatically detected by Prolog");
	/**
	 * {0} is the tab width that was found and {1} the width used instead.
	 */
	static final IError E_TAB_WIDTH_NOT_SUPPORTED = new Info(
			"E_TAB_WIDTH_NOT_SUPPORTED",
			"The tab-width ({0}) will not be used by SPIDER. Instead {1} will be used.");
	static final IError E_CODING_IN_LOCAL_VARIABLE_LIST = new Info(
			"E_CODING_IN_LOCAL_VARIABLE_LIST",
			"Specifying coding in local variables list will be ignored by both SPIDER and SICStus.");

	/**
	 * {0} names the functor in both evaluable-functor constants.
	 */
	static final IError E_UNKNOWN_EVALUABLE_FUNCTOR = new Error(
			"E_UNKNOWN_EVALUABLE_FUNCTOR", "The evaluable functor {0} is unknown");
	static final IError E_WRONG_TYPE_ARGUMENTS_TO_EVALUABLE_FUNCTOR = new Error(
			"E_WRONG_TYPE_ARGUMENTS_TO_EVALUABLE_FUNCTOR",
			"The evaluable functor {0} does not accept the types of the the supplied arguments");
	static final IError E_INVALID_TAIL_IN_LIST_EXPRESSION = new Error(
			"E_INVALID_TAIL_IN_LIST_EXPRESSION",
			"An expression [EXPR] can only have one element, i.e. the tail must be []");
	/**
	 * {0} is the meta argument.
	 */
	static final IError E_WRONG_TYPE_ARGUMENTS_TO_EVALUABLE_FUNCTOR_META = new Error(
			"E_WRONG_TYPE_ARGUMENTS_TO_EVALUABLE_FUNCTOR_META",
			"The expression is invalid due to meta argument ({0}) always being (...:...) at runtime");

	/**
	 * The non-meta/closure/meta mismatch constants alternate between Info and Ignore. Each takes
	 * the caller's argument in {0}.
	 */
	static final IError E_NONMETA_ARGUMENT_AS_CLOSURE = new Info(
			"E_NONMETA_ARGUMENT_AS_CLOSURE",
			"The non-meta argument ({0}) of the caller is passed as a closure argument to the called predicate");

	static final IError E_NONMETA_ARGUMENT_AS_META = new Ignore(
			"E_NONMETA_ARGUMENT_AS_META",
			"The non-meta argument ({0}) of the caller is passed as a meta argument to the called predicate");

	static final IError E_CLOSURE_ARGUMENT_AS_NONMETA = new Info(
			"E_CLOSURE_ARGUMENT_AS_NONMETA",
			"The closure argument ({0}) of the caller is passed as a non-meta argument to the called predicate");

	static final IError E_META_ARGUMENT_AS_NONMETA = new Ignore(
			"E_META_ARGUMENT_AS_NONMETA",
			"The meta argument ({0}) of the caller is passed as a non-meta argument to the called predicate");

	/**
	 * The short text is fixed. In the long pattern, {0} is the argument, {1} the count the caller
	 * assumes and {2} the count the callee expects.
	 */
	static final IError E_CLOSURE_ARGUMENT_SUPPRESSED_MISMATCH = new Error(
			"E_CLOSURE_ARGUMENT_SUPPRESSED_MISMATCH", "Different number of suppressed arguments for the argument", "Different number of suppressed arguments for the argument ({0}), caller assumes {1}, callee expects {2}");

	/**
	 * The long pattern uses {0} to {4}: variable, first position, its meta specification, second
	 * position and the conflicting specification. Five arguments fill it.
	 */
	static final IError E_CONFLICTING_META_SPECIFICATION_FOR_ARGUMENT_VARIABLE = new Error(
			"E_CONFLICTING_META_SPECIFICATION_FOR_ARGUMENT_VARIABLE", "A variable appears in argument positions with conflicting meta specification", "The variable ({0}) appears in position {1} with meta specification ''{2}'' but it also appears in position {3} with the conflicting meta specification ''{4}''");

	/**
	 * {0} is the argument and {1} the number of suppressed arguments. The reverse case that
	 * follows uses the same layout.
	 */
	static final IError E_META_ARGUMENT_AS_CLOSURE = new Info(
			"E_META_ARGUMENT_AS_CLOSURE", "Plain meta argument passed as closure argument", "The plain meta argument ({0}) is passed as a closure argument (with {1} suppressed arguments) to the callee");

	static final IError E_CLOSURE_ARGUMENT_AS_META = new Info(
			"E_CLOSURE_ARGUMENT_AS_META", "Closure argument passed as plain meta argument", "The closure argument ({0}) (with {1} suppressed arguments) is passed as a plain meta argument to the callee");

	/**
	 * {0} is the position and {1} the predicate.
	 */
	static final IError E_SUPPRESSED_META_ARGUMENT_POSITION = new Warning(
			"E_SUPPRESSED_META_ARGUMENT_POSITION", "Suppressed meta argument",
			"The meta argument position ({0}) in {1} is suppressed. This may give unexpected results");

	/**
	 * The base Info of the cut chain below. E_INFERRED_MODE_RED_CUT points back to it.
	 */
	static final IError E_INFERRED_OUTPUT_ARGUMENT_POSITION_UNIFIED_BEFORE_CUT = new Info(
			"E_INFERRED_OUTPUT_ARGUMENT_POSITION_UNIFIED_BEFORE_CUT",
			"Output unification, before cut, of inferred output argument", "The inferred output argument, at position {0}, is unified before a cut in the body");

	/**
	 * Base for two deferred constants further down: the called-declared variant and
	 * E_DECLARED_MODE_RED_CUT.
	 */
	static final IError E_DECLARED_OUTPUT_ARGUMENT_POSITION_UNIFIED_BEFORE_CUT = new Warning(
			"E_DECLARED_OUTPUT_ARGUMENT_POSITION_UNIFIED_BEFORE_CUT",
			"Output unification, before cut, of declared output argument", "The output argument, at position {0}, is unified before a cut in the body");

	/**
	 * Defers to E_DECLARED_OUTPUT_ARGUMENT_POSITION_UNIFIED_BEFORE_CUT just above. {0} is the
	 * argument position.
	 */
	static final IError E_CALLED_DECLARED_OUTPUT_ARGUMENT_POSITION_UNIFIED_BEFORE_CUT = new DeferredSeverityError(
			new Warning(
					"E_CALLED_DECLARED_OUTPUT_ARGUMENT_POSITION_UNIFIED_BEFORE_CUT",
					"Output unification, before cut, reached by declared output argument of some predicate",
					"The output argument, at position {0}, is unified before a cut in the body. The argument can be reached from a declared output argument of some predicate"),
			E_DECLARED_OUTPUT_ARGUMENT_POSITION_UNIFIED_BEFORE_CUT);

	/**
	 * The Error that both the called exported-declared variant and
	 * E_DECLARED_MODE_RED_CUT_EXPORTED defer to.
	 */
	static final IError E_EXPORTED_DECLARED_OUTPUT_ARGUMENT_POSITION_UNIFIED_BEFORE_CUT = new Error(
			"E_EXPORTED_DECLARED_OUTPUT_ARGUMENT_POSITION_UNIFIED_BEFORE_CUT", "Output unification, before cut, of declared output argument of exported predicate", "The output argument, at position {0} of an exported predicate, is unified before a cut in the body");

	/**
	 * The wrapped constant is itself an Error, linked to the exported declared constant above. {0}
	 * is the argument position.
	 */
	static final IError E_CALLED_EXPORTED_DECLARED_OUTPUT_ARGUMENT_POSITION_UNIFIED_BEFORE_CUT = new DeferredSeverityError(
			new Error(
					"E_CALLED_EXPORTED_DECLARED_OUTPUT_ARGUMENT_POSITION_UNIFIED_BEFORE_CUT",
					"Output unification, before cut, reached by declared output argument of some exported predicate",
					"The output argument, at position {0} is unified before a cut in the body. The argument can be reached from a declared output argument of an exported predicate"), E_EXPORTED_DECLARED_OUTPUT_ARGUMENT_POSITION_UNIFIED_BEFORE_CUT);

	/**
	 * The Warning that the called exported-inferred variant and the Javadoc'd inferred exported
	 * cut constant defer to.
	 */
	static final IError E_EXPORTED_INFERRED_OUTPUT_ARGUMENT_POSITION_UNIFIED_BEFORE_CUT = new Warning(
			"E_EXPORTED_INFERRED_OUTPUT_ARGUMENT_POSITION_UNIFIED_BEFORE_CUT", "Output unification, before cut, of inferred output argument of exported predicate", "The inferred output argument, at position {0} of exported predicate, is unified before a cut in the body");

	/**
	 * The long text ends by speaking of a declared output argument, although the identifier and
	 * short text speak of an inferred one.
	 */
	static final IError E_CALLED_EXPORTED_INFERRED_OUTPUT_ARGUMENT_POSITION_UNIFIED_BEFORE_CUT = new DeferredSeverityError(
			new Warning(
					"E_CALLED_EXPORTED_INFERRED_OUTPUT_ARGUMENT_POSITION_UNIFIED_BEFORE_CUT",
					"Output unification, before cut, reached by inferred output argument of some exported predicate",
					"The inferred output argument, at position {0}, is unified before a cut in the body. The argument can be reached from a declared output argument of an exported predicate"), E_EXPORTED_INFERRED_OUTPUT_ARGUMENT_POSITION_UNIFIED_BEFORE_CUT);

	/**
	 * The short text is "declared output argument" and the long text is shorter. It defers to the
	 * non-exported declared constant.
	 */
	static final IError E_DECLARED_MODE_RED_CUT = new DeferredSeverityError(
			new Warning("E_DECLARED_MODE_RED_CUT",
					"Cut affected by test of output argument, declared output argument", "Cut affected by test of output argument"), E_DECLARED_OUTPUT_ARGUMENT_POSITION_UNIFIED_BEFORE_CUT);

	/**
	 * An Info wrapped around an Info base. It defers to the inferred non-exported constant.
	 */
	static final IError E_INFERRED_MODE_RED_CUT = new DeferredSeverityError(
			new Info("E_INFERRED_MODE_RED_CUT",
					"Cut affected by test of output argument, inferred output argument", "Cut affected by test of (inferred) output argument"),
			E_INFERRED_OUTPUT_ARGUMENT_POSITION_UNIFIED_BEFORE_CUT);

	/**
	 * Same message strings as E_DECLARED_MODE_RED_CUT, but it defers to the exported declared
	 * Error instead. Only identifier and link separate them.
	 */
	static final IError E_DECLARED_MODE_RED_CUT_EXPORTED = new DeferredSeverityError(
			new Warning("E_DECLARED_MODE_RED_CUT_EXPORTED",
					"Cut affected by test of output argument, declared output argument", "Cut affected by test of output argument"), E_EXPORTED_DECLARED_OUTPUT_ARGUMENT_POSITION_UNIFIED_BEFORE_CUT);

	/**
	 * This links to the exported inferred-output constant, like
	 * E_DECLARED_MODE_RED_CUT_EXPORTED, which links to an exported one.
	 */
	static final IError E_INFERRED_MODE_RED_CUT_EXPORTED = new DeferredSeverityError(
			new Info(
					"E_INFERRED_MODE_RED_CUT_EXPORTED",
					"Cut affected by test of output argument, inferred output argument",
					"Cut affected by test of (inferred) output argument"),
			E_EXPORTED_INFERRED_OUTPUT_ARGUMENT_POSITION_UNIFIED_BEFORE_CUT);

	/**
	 * The first of the FD clause Errors. The short text explains the rule and the long text names
	 * the local fault.
	 */
	static final IError E_FD_HEAD_VARIABLE_IS_NOT_UNIQUE = new Error(
			"E_FD_HEAD_VARIABLE_IS_NOT_UNIQUE",
			"The head of a FD predicate clause must be distinct but this variable occurs more than once",
			"The variable occurs more than once in the head");
	static final IError E_FD_HEAD_ARGUMENT_IS_NOT_A_VARIABLE = new Error(
			"E_FD_HEAD_ARGUMENT_IS_NOT_A_VARIABLE",
			"The head of a FD predicate clause must be variables but this argument is not a variable",
			"The argument is not a variable");
	static final IError E_FD_HEAD_IS_NOT_COMPOUND = new Error(
			"E_FD_HEAD_IS_NOT_COMPOUND",
			"The head of a FD predicate clause must be a compound term",
			"The head is not a compound term");
	/**
	 * The long text reads "Only a single indexical is allowed here"; the short text adds that it
	 * must be a checking indexical in an ask clause.
	 */
	static final IError E_FD_ONLY_A_SINGLE_CHECKING_INDEXICAL_ALLOWED_HERE = new Error(
			"E_FD_ONLY_A_SINGLE_CHECKING_INDEXICAL_ALLOWED_HERE",
			"The body of an ask FD clause must consist of a single checking indexical",
			"Only a single indexical is allowed here");
	static final IError E_FD_INVALID_INDEXICAL = new Error(
			"E_FD_INVALID_INDEXICAL",
			"Invalid indexical");
	static final IError E_FD_INVALID_CONSTRAINT_BODY = new Error(
			"E_FD_INVALID_CONSTRAINT_BODY",
			"Invalid constraint body");
	static final IError E_FD_BODY_VARIABLE_NOT_IN_HEAD = new Error(
			"E_FD_BODY_VARIABLE_NOT_IN_HEAD",
			"Each variable in the body must occur in the head.");
	/**
	 * {0} is the compiled indexical.
	 */
	static final IError E_FD_LEGACY_COMPILED_INDEXICAL = new Error(
			"E_FD_LEGACY_COMPILED_INDEXICAL",
			"The compiled indexical ({0}) is no longer supported.");
	/**
	 * The two layout Warnings mirror each other: a body at the start of a line, and a head not at
	 * the start of a line.
	 */
	static final IError E_BODY_TERM_AT_BOL = new Warning(
			"E_BODY_TERM_AT_BOL",
			"Clause body at beginning of line");
	static final IError E_HEAD_NOT_AT_BOL = new Warning(
			"E_HEAD_NOT_AT_BOL",
			"Clause does not start at beginning of line");
	/**
	 * {0} is the predicate declared as documented by itself.
	 */
	static final IError E_DOCUMENTED_AS_ITSELF = new Error(
			"E_DOCUMENTED_AS_ITSELF",
			"Declared {0} as documented as itself.");
	/**
	 * {0} is the predicate and {1} the one it points to.
	 */
	static final IError E_DOCUMENTED_AS_UNDOCUMENTED = new Error(
			"E_DOCUMENTED_AS_UNDOCUMENTED",
			"Declared {0} as documented as {1} which lacks own documentation.");
	/**
	 * {0} is the character found in the markup.
	 */
	static final IError E_INVALID_CHARACTER_IN_MARKUP = new Error(
			"E_INVALID_CHARACTER_IN_MARKUP",
			"Invalid character in documentation markup",
			"A {0} character must not appear in documentation markup");

	/**
	 * Declared without arguments, like endReporting below. This interface places no rule on when
	 * the pair is called relative to acceptProblem; implementers set any such order.
	 */
	void beginReporting();

	void endReporting();

	/**
	 * Java chooses between the two overloads at compile time from the argument's declared type,
	 * not from the object's runtime class.
	 */
	void acceptProblem(Problem problem);
	/**
	 * Takes a diagnostic kind directly, such as one of the shared constants above.
	 */
	void acceptProblem(IError problem);
}
