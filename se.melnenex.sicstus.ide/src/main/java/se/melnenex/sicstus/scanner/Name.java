/*
 * Interns names, which are sequences of integer codes, so that equal content yields one shared
 * instance for as long as that instance stays reachable. It also exposes a large set of fixed
 * names as constants. Every factory path ends in makeName(String, boolean) or makeFullName. A code
 * array is first tried as a String, and only an array holding a value outside
 * 0..Character.MAX_CODE_POINT falls back to an int-array-backed FullName. Strings with no UTF-16
 * surrogate become a SimpleName, where char index equals code index, and all other strings become
 * a plain StringName. Two concurrent maps with weak values hold the interned instances, and the
 * constants are built through makeStaticName during class initialization, after those maps exist.
 */
package se.melnenex.sicstus.scanner;

import com.google.common.collect.MapMaker;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ConcurrentMap;

import se.melnenex.sicstus.utils.Utils;

// Immutable, interned sequence of unicode code points
public class Name {
	/**
	 * Name backed by a String whose code points are all valid. equals and hashCode are inherited
	 * from Object, so two instances are equal only when identical; interning is what makes
	 * identity match equal text. Code-point access here walks the string, so indexed lookups cost
	 * time linear in the index.
	 */
	private static class StringName implements IName {
		/**
		 * Never null, as the constructor asserts; SimpleName reads it directly for its
		 * char-indexed shortcuts.
		 */
		protected final String nameString;

		/**
		 * Builds a fresh instance without touching the intern map; the outer makeUnmanagedName
		 * uses it only for text that SimpleName rejects, and makeNameSlowPath then publishes the
		 * result.
		 */
		private static StringName makeUnmanagedName(String string) {
			return new StringName(string);
		}

		private StringName(String nameString) {
			assert nameString != null;
			this.nameString = nameString;
		}

		@Override
		public int codePointAt(int i) {
			// Converts the code-point index to a char offset by walking from the start; if the
			// string begins with a surrogate pair, index 1 maps to char offset 2. An index past
			// the end throws from offsetByCodePoints.
			return nameString.codePointAt(nameString.offsetByCodePoints(0, i));
		}

		@Override
		public int codePointCount() {
			// Counts code points rather than chars, so a surrogate pair counts once.
			return nameString.codePointCount(0, nameString.length());
		}

		private boolean defaultEquals(Object obj) {
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			if (getClass() != obj.getClass())
				return false;
			StringName other = (StringName) obj;
			if (nameString == null) {
				if (other.nameString != null)
					return false;
			} else if (!nameString.equals(other.nameString))
				return false;
			return true;
		}

		@Override
		public int[] getCodes() {
			// The array is sized to the code-point count, and the loop advances i by one or two
			// chars depending on whether the code point just read needed a surrogate pair, while j
			// fills the array in order. Each call returns a new array, so callers may modify it.
			int[] codes = new int[nameString.codePointCount(0,
					nameString.length())];
			int j = 0;
			for (int i = 0, codePoint = 0; i < nameString.length(); i += Character
					.charCount(codePoint)) {
				codePoint = nameString.codePointAt(i);
				codes[j] = codePoint;
				j++;
			}
			return codes;
		}

		@Override
		public String getString() {
			return nameString;
		}

		@Override
		public int lastIndexOf(int code) {
			// Scans every code and keeps the last match, returning -1 when the code never occurs;
			// for "abca" and 'a' the result is 3.
			int[] codes = getCodes();
			int lastIndex = -1;
			int len = codes.length;
			for (int i = 0; i < len; i++) {
				if (codes[i] == code)
					lastIndex = i;
			}
			return lastIndex;
		}

		@Override
		public IName subname(int beginIndex) {
			// We don't check for overflow
			int[] codes = getCodes();
			// Builds the tail from beginIndex to the end and interns it with makeName(String); an
			// out-of-range beginIndex throws IndexOutOfBoundsException from the String
			// constructor.
			int endIndex = codes.length;
			return makeName(new String(codes, beginIndex, endIndex
					- beginIndex));
		}

		@Override
		public IName subname(int beginIndex, int count) {
			// The slice is re-encoded as a String and interned, so the result can be a SimpleName
			// even when this name is not, for instance when only the ASCII part of a name that
			// also holds a supplementary character is taken.
			assert count >= 0;
			int[] codes = getCodes();
			return makeName(new String(codes, beginIndex, count));
		}

		@Override
		public boolean startsWith(IName prefix) {
			// Works on whole code arrays from both sides, so the prefix may be any kind of name. A
			// prefix longer than this name gives false, and a prefix with no codes gives true.
			int[] codes = getCodes();
			int[] prefixCodes = prefix.getCodes();
			if (prefixCodes.length <= codes.length) {
				final int len = prefixCodes.length;
				// Compare up to length of prefix
				for (int i = 0; i < len; i++) {
					if (prefixCodes[i] != codes[i])
						return false;
				}

				return true;
			}

			return false;
		}

		@Override
		public boolean isEmpty() {
			if (nameString.length() == 0)
				return true;
			else
				return false;
		}

		@Override
		public String toString() {
			return nameString;
		}

		@Override
		public IName concat(IName suffix) {
			// When either side is empty, the other operand is returned unchanged. Since names are
			// interned, this yields the instance that rebuilding the same codes would find anyway,
			// without allocating.
			assert suffix != null;

			// We check for empty to prevent empty names from being created
			if (suffix.isEmpty()) {
				return this;
			} else if (isEmpty()) {
				return suffix;
			}

			// The codes are joined as ints and interned through makeName(int[], int, int), so the
			// result becomes a FullName when the suffix holds codes no String can carry. For
			// example, "ab" plus a FullName of {-1} gives {97, 98, -1}; the String constructor
			// rejects it, and a FullName is returned.
			int[] prefixCodes = getCodes();
			int[] suffixCodes = suffix.getCodes();

			final int prefixLen = prefixCodes.length;
			final int suffixLen = suffixCodes.length;
			int[] newCodes = new int[prefixLen + suffixLen];
			System.arraycopy(prefixCodes, 0, newCodes, 0, prefixLen);
			System.arraycopy(suffixCodes, 0, newCodes, prefixLen, suffixLen);
			return makeName(newCodes, 0, newCodes.length);
		}

		@Override
		public int compareTo(IName o) {
			// Use natural ordering
			if (o instanceof StringName)
				return nameString.compareTo(((StringName) o).nameString);

			return compareToImpl(this, o);
		}

		@Override
		public boolean isStatic() {
			// Only StaticName overrides this to true. The factory asserts on it to catch a
			// constant whose text was already interned as an ordinary name.
			return false;
		}

		@Override
		public final IName getName() {
			return this;
		}
	}

	/**
	 * Name for code sequences that contain at least one value outside 0..Character.MAX_CODE_POINT
	 * and so cannot be held in a String. It wraps a FullNameCodes, whose content equality keys the
	 * FullName intern map. Instances are created only after makeNameInternal saw the String
	 * constructor reject a value, which an empty range cannot cause, so a FullName always has at
	 * least one code.
	 */
	private static class FullName implements IName {
		/**
		 * Holds the int array and supplies content-based equals and hashCode so it can act as the
		 * key in iWeakFullNames. getCodes hands out this array without copying, so writes through
		 * it would change both the name and its map key.
		 */
		private static final class FullNameCodes {
			private final int[] iCodes;

			/**
			 * Reuses the caller's array when the range covers all of it, as in (codes, 0,
			 * codes.length); any other range is copied with copyOfRange, so later changes to the
			 * caller's array do not reach the key. The assertion runs after delegation, once any
			 * copy has been made.
			 */
			public FullNameCodes(int[] codes, int beginIndex, int count) {
				this(beginIndex == 0 && count == codes.length ? codes
						: Arrays.copyOfRange(codes, beginIndex, beginIndex
								+ count));
				assert count <= codes.length;
			}

			/**
			 * The assertions require the sequence to be non-empty and to really need this
			 * representation, because an empty or all-valid sequence forms a String and is
			 * interned as a StringName instead.
			 */
			public FullNameCodes(int[] codes) {
				assert codes != null;
				assert codes.length > 0; // empty names are always names
				assert containsNonStringCode(codes);
				this.iCodes = codes;
			}

			public int[] getCodes() {
				return iCodes;
			}

			@Override
			public int hashCode() {
				final int prime = 31;
				int result = 1;
				result = prime * result + Arrays.hashCode(iCodes);
				return result;
			}

			@Override
			public boolean equals(Object obj) {
				if (this == obj)
					return true;
				if (obj == null)
					return false;
				if (getClass() != obj.getClass())
					return false;
				FullNameCodes other = (FullNameCodes) obj;
				if (!Arrays.equals(iCodes, other.iCodes))
					return false;
				return true;
			}

			public int codePointAt(int i) {
				// Direct array access in constant time, unlike the walk StringName needs.
				return this.iCodes[i];
			}

			public int codePointCount() {
				return this.iCodes.length;
			}

			@Override
			public String toString() {
				return "FullNameCodes [iCodes=" + Arrays.toString(iCodes) + "]";
			}
		}

		private final FullNameCodes iCodes;

		private FullName(FullNameCodes codes) {
			assert codes != null;
			this.iCodes = codes;
		}

		/**
		 * True if any value lies outside the valid code-point range, such as -1 or 0x110000. This
		 * is the same condition that makes new String(int[], int, int) throw
		 * IllegalArgumentException, which is how makeNameInternal decides on FullName.
		 */
		private static boolean containsNonStringCode(int[] codes) {
			for (final int c : codes) {
				if (c < 0 || c > Character.MAX_CODE_POINT) {
					return true;
				}
			}
			return false;
		}

		@Override
		public int codePointAt(int i) {
			return iCodes.codePointAt(i);
		}

		@Override
		public int codePointCount() {
			return iCodes.codePointCount();
		}

		@Override
		public int[] getCodes() {
			return iCodes.getCodes();
		}

		@Override
		public String getString() {
			// No String can hold these codes, so callers of getString must expect null for a
			// FullName.
			return null;
		}

		@Override
		public boolean isEmpty() {
			// FullNameCodes asserts a non-empty array, and an empty range always forms a String,
			// so no FullName here has zero codes.
			return false; // We cannot create empty full names
		}

		@Override
		public int lastIndexOf(int code) {
			int[] codes = iCodes.getCodes();

			// Scans backwards and returns the first match found, which is the last occurrence, or
			// -1 when the code is absent.
			for (int i = codes.length - 1; i >= 0; i--) {
				if (codes[i] == code)
					return i;
			}
			return -1;
		}

		@Override
		public boolean startsWith(IName prefix) {
			// Uses the same prefix rule as StringName.startsWith, comparing code arrays so that a
			// prefix of any kind works.
			int[] codes = iCodes.getCodes();
			int[] prefixCodes = prefix.getCodes();
			if (prefixCodes.length <= codes.length) {

				// Compare up to length of prefix
				for (int i = 0; i < prefixCodes.length; i++) {
					if (prefixCodes[i] != codes[i])
						return false;
				}

				return true;
			}

			return false;
		}

		@Override
		public IName subname(int beginIndex) {
			// Index 0 returns this instance, since the whole name is already interned. Any other
			// tail goes through makeName, which yields a StringName when the tail holds only valid
			// code points; for example, {-1, 97} from index 1 gives the interned "a".
			int[] codes = iCodes.getCodes();
			if (beginIndex == 0)
				return this;
			else {
				final int count = codes.length - beginIndex;
				assert count >= 0;
				return makeName(codes, beginIndex, count);
			}

		}

		@Override
		public IName subname(int beginIndex, int count) {
			// We don't check for overflow
			int[] codes = iCodes.getCodes();

			// A full-range request returns this; any other slice is copied and interned again,
			// possibly as a StringName.
			if (beginIndex == 0 && count == codes.length) {
				return this;
			} else {
				assert count >= 0;
				return makeName(codes, beginIndex, count);
			}
		}

		@Override
		public IName concat(IName suffix) {
			assert suffix != null;

			// We check for empty to prevent empty names from being created
			if (suffix.isEmpty()) {
				return this;
			}

			int[] prefixCodes = getCodes();
			int[] suffixCodes = suffix.getCodes();

			final int prefixLen = prefixCodes.length;
			final int suffixLen = suffixCodes.length;
			int[] newCodes = new int[prefixLen + suffixLen];
			System.arraycopy(prefixCodes, 0, newCodes, 0, prefixLen);
			System.arraycopy(suffixCodes, 0, newCodes, prefixLen, suffixLen);
			return makeName(newCodes, 0, newCodes.length);
		}

		@Override
		public int compareTo(IName o) {
			// Always compares code by code, because there is no String to delegate to.
			return compareToImpl(this, o);
		}

		@Override
		public int hashCode() {
			return Utils.hashCode(iCodes);
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			if (getClass() != obj.getClass())
				return false;
			FullName other = (FullName) obj;
			if (!Utils.eq(iCodes, other.iCodes))
				return false;
			return true;
		}

		@Override
		public boolean isStatic() {
			return false;
		}

		@Override
		public final IName getName() {
			return this;
		}

		/**
		 * Creates an instance without interning it; makeFullNameSlowPath is what publishes it.
		 */
		private static FullName makeUnmanagedName(FullNameCodes fullCodes) {
			return new FullName(fullCodes);
		}

		/**
		 * Exposed so that the slow path can use this very FullNameCodes object as the map key.
		 */
		public FullNameCodes getFullCodes() {
			return iCodes;
		}
	}

	/**
	 * Intern table for String-backed names, keyed by the text. Weak values let an entry disappear
	 * once nothing else references its name, after which the same text produces a new instance. It
	 * is declared before the constants, so it exists when their initializers run.
	 */
	private final static ConcurrentMap<String, StringName> iWeakNames = new MapMaker()
			.weakValues().makeMap();

	/**
	 * Intern table for FullName, keyed by FullNameCodes content and following the same weak-value
	 * lifetime rule.
	 */
	private final static ConcurrentMap<FullName.FullNameCodes, FullName> iWeakFullNames = new MapMaker()
			.weakValues().makeMap();

	/**
	 * SimpleName flagged as static, created only through makeStaticName. Its instances stay in the
	 * weak table because the static final constant fields keep them reachable.
	 */
	private static class StaticName extends SimpleName {

		private StaticName(String nameString) {
			super(nameString);
		}

		@Override
		public boolean isStatic() {
			return true;
		}

	}

	/**
	 * StringName whose text has no surrogate code units, so every char is exactly one code point.
	 * This lets codePointAt, codePointCount and getCodes work directly by char index without
	 * walking surrogate pairs.
	 */
	private static class SimpleName extends StringName {
		@Override
		public int compareTo(IName o) {
			// Two SimpleNames compare by String.compareTo, which for surrogate-free text matches
			// code-point order; every other case falls through to StringName.compareTo.
			if (o instanceof SimpleName)
				return nameString.compareTo(((SimpleName) o).nameString);

			return super.compareTo(o);
		}

		/**
		 * Rejects any char in the surrogate range 0xD800..0xDFFF, so "abc" is simple while a
		 * string containing a supplementary character, stored as a surrogate pair, is not.
		 */
		private static boolean isSimple(String s) {
			final int len = s.length();
			for (int i = 0; i < len; i++) {
				int codeUnit = s.charAt(i);
				if (codeUnit < 0xD800)
					continue;
				else if (codeUnit < 0xE000)
					return false; // Surrogate pieces
				else if (codeUnit <= 0xFFFF)
					continue;
				else
					return false;
			}
			return true;
		}

		/**
		 * Returns null instead of throwing when the text is not simple, so the caller can fall
		 * back to a plain StringName.
		 */
		private static StringName makeUnmanagedName(String nameString) {
			if (isSimple(nameString)) {
				SimpleName name = new SimpleName(nameString);
				return name;
			} else {
				return null;
			}
		}

		/**
		 * The assertion is the only check that the text is surrogate-free. Interning still happens
		 * in makeNameSlowPath, which stores the result in iWeakNames like any other name.
		 */
		private static StringName makeStaticName(String nameString) {
			assert isSimple(nameString);
			return new StaticName(nameString);
			// DO NOT add to cache
		}

		private SimpleName(String nameString) {
			super(nameString);
			assert isSimple(nameString);
		}

		@Override
		public int codePointAt(int i) {
			// Char index equals code-point index here because isSimple ruled out surrogates.
			return nameString.charAt(i);
		}

		@Override
		public int codePointCount() {
			return nameString.length();
		}

		@Override
		public int[] getCodes() {
			// Each char is widened to an int in order, giving a new array on every call.
			int[] codes = new int[nameString.length()];
			final int len = nameString.length();
			for (int i = 0; i < len; i++) {
				codes[i] = nameString.charAt(i);
			}

			return codes;
		}

	}

	/**
	 * Each constant is created by makeStaticName during class initialization. Text that is already
	 * interned returns the existing instance, so constants with identical text share one object.
	 */
	public static final IName CARET = makeStaticName("^");
	public static final IName COLON = makeStaticName(":");
	public static final IName COLON_MINUS = makeStaticName(":-");
	public static final IName QUESTIONMARK_MINUS = makeStaticName("?-");
	public static final IName QUESTIONMARK = makeStaticName("?");
	public static final IName COMMA = makeStaticName(",");
	public static final IName HTSEP = makeStaticName("|");
	public static final IName CUT = makeStaticName("!");

	public static final IName EMPTY = makeStaticName("");
	public static final IName EMPTY_CURLY = makeStaticName("{}");
	public static final IName OPEN_CURLY = makeStaticName("{");
	public static final IName CLOSE_CURLY = makeStaticName("}");
	public static final IName EMPTY_LIST = makeStaticName("[]");
	public static final IName OPEN_LIST = makeStaticName("[");
	public static final IName CLOSE_LIST = makeStaticName("]");

	public static final IName OPEN_PARENTHESIS = makeStaticName("(");
	public static final IName CLOSE_PARENTHESIS = makeStaticName(")");
	public static final IName END_OF_FILE = makeStaticName("end_of_file");
	public static final IName FULL_STOP = makeStaticName(".");
	public static final IName FULL_STOP_FULL_STOP_FULL_STOP = makeStaticName("...");

	public static final IName FX = makeStaticName("fx");
	public static final IName FY = makeStaticName("fy");

	public static final IName PLUS = makeStaticName("+");
	public static final IName MINUS = makeStaticName("-");
	public static final IName ASTERISK = makeStaticName("*");
	public static final IName ASTERISKASTERISK = makeStaticName("**");

	public static final IName ABS = makeStaticName("abs");
	public static final IName ACOS = makeStaticName("acos");
	public static final IName ACOSH = makeStaticName("acosh");
	public static final IName ACOT = makeStaticName("acot");
	public static final IName ACOT2 = makeStaticName("acot2");
	public static final IName ACOTH = makeStaticName("acoth");
	public static final IName ASIN = makeStaticName("asin");
	public static final IName ASINH = makeStaticName("asinh");
	public static final IName ATAN = makeStaticName("atan");
	public static final IName ATAN2 = makeStaticName("atan2");
	public static final IName ATANH = makeStaticName("atanh");
	public static final IName CEILING = makeStaticName("ceiling");
	public static final IName COS = makeStaticName("cos");
	public static final IName COSH = makeStaticName("cosh");
	public static final IName COT = makeStaticName("cot");
	public static final IName COTH = makeStaticName("coth");
	public static final IName DIV = makeStaticName("div");
	public static final IName EXP = makeStaticName("exp");
	public static final IName FLOAT = makeStaticName("float");
	public static final IName FLOAT_FRACTIONAL_PART = makeStaticName("float_fractional_part");
	public static final IName FLOAT_INTEGER_PART = makeStaticName("float_integer_part");
	public static final IName FLOOR = makeStaticName("floor");
	public static final IName GCD = makeStaticName("gcd");
	/**
	 * The text contains a space but no surrogates, so it still becomes a StaticName like the
	 * others.
	 */
	public static final IName IF_FUNCTION = makeStaticName("IF FUNCTION"); // SICStus
																			// specific
	public static final IName INF = makeStaticName("inf");
	public static final IName INTEGER = makeStaticName("integer");
	public static final IName LOG = makeStaticName("log");
	public static final IName MAX = makeStaticName("max");
	public static final IName MIN = makeStaticName("min");
	public static final IName MOD = makeStaticName("mod");
	public static final IName MSB = makeStaticName("msb");
	public static final IName NAN = makeStaticName("nan");
	public static final IName PI = makeStaticName("pi");
	public static final IName REM = makeStaticName("rem");
	public static final IName ROUND = makeStaticName("round");
	public static final IName SIGN = makeStaticName("sign");
	public static final IName SIN = makeStaticName("sin");
	public static final IName SINH = makeStaticName("sinh");
	public static final IName SQRT = makeStaticName("sqrt");
	public static final IName TAN = makeStaticName("tan");
	public static final IName TANH = makeStaticName("tanh");
	public static final IName TRUNCATE = makeStaticName("truncate");
	public static final IName XOR = makeStaticName("xor");

	public static final IName MINUS_GT = makeStaticName("->");
	public static final IName MINUS_MINUS_GT = makeStaticName("-->");
	public static final IName MODULE = makeStaticName("module");
	public static final IName OP = makeStaticName("op");
	public static final IName OPEN = makeStaticName("open");
	public static final IName SEMICOLON = makeStaticName(";");
	public static final IName SLASH = makeStaticName("/");
	public static final IName SLASHSLASH = makeStaticName("//");
	public static final IName SLASH_BACKSLASH = makeStaticName("/\\");
	public static final IName UNDERSCORE = makeStaticName("_");

	/* Directives */
	public static final IName USE_MODULE = makeStaticName("use_module");
	public static final IName ENSURE_LOADED = makeStaticName("ensure_loaded");
	public static final IName CONSULT = makeStaticName("consult");
	public static final IName RECONSULT = makeStaticName("reconsult");
	public static final IName RECORDA = makeStaticName("recorda");
	public static final IName RECORDZ = makeStaticName("recordz");
	public static final IName COMPILE = makeStaticName("compile");
	public static final IName LOAD_FILES = makeStaticName("load_files");
	public static final IName INCLUDE = makeStaticName("include");
	public static final IName INIT = makeStaticName("init");
	public static final IName LOAD_FOREIGN_RESOURCE = makeStaticName("load_foreign_resource");

	public static final IName XF = makeStaticName("xf");
	public static final IName XFX = makeStaticName("xfx");
	public static final IName XFY = makeStaticName("xfy");
	public static final IName YF = makeStaticName("yf");
	public static final IName YFX = makeStaticName("yfx");

	public static final IName LIBRARY = makeStaticName("library");
	public static final IName SYSTEM = makeStaticName("system");
	public static final IName PROLOG = makeStaticName("prolog");
	public static final IName CLPFD = makeStaticName("clpfd");
	public static final IName STRUCTS = makeStaticName("structs");
	public static final IName ALIGNMENTS = makeStaticName("alignments");

	public static final IName EQUALSIGN = makeStaticName("=");
	public static final IName EQUALSIGN_EQUALSIGN = makeStaticName("==");
	public static final IName EQUAL_BACKSLASH_EQUAL = makeStaticName("=\\=");
	public static final IName EQUAL_LT = makeStaticName("=<");
	public static final IName GT_EQUAL = makeStaticName(">=");
	public static final IName GT = makeStaticName(">");
	public static final IName GT_GT = makeStaticName(">>");
	public static final IName LT = makeStaticName("<");
	public static final IName LT_LT = makeStaticName("<<");
	public static final IName BACKSLASH = makeStaticName("\\");
	public static final IName BACKSLASH_SLASH = makeStaticName("\\/");
	public static final IName BACKSLASH_PLUS = makeStaticName("\\+");
	public static final IName BACKSLASH_EQUAL = makeStaticName("\\=");
	public static final IName EQUAL_PERIOD_PERIOD = makeStaticName("=..");
	public static final IName ATSIGN_GT = makeStaticName("@>");
	public static final IName ATSIGN_LT = makeStaticName("@<");
	public static final IName BACKSLASH_EQUAL_EQUAL = makeStaticName("\\==");
	public static final IName ATSIGN_EQUAL_LT = makeStaticName("@=<");
	public static final IName ATSIGN_GT_EQUAL = makeStaticName("@>=");
	public static final IName QUESTION_EQUAL = makeStaticName("?=");
	/**
	 * Has the same text as CUT. makeName finds CUT's static instance in the map, the static
	 * assertion passes, and both fields hold one object.
	 */
	public static final IName EXCLAMATIONMARK = makeStaticName("!");
	public static final IName EQUAL_COLON_EQUAL = makeStaticName("=:=");

	public static final IName IF = makeStaticName("if");
	public static final IName ELIF = makeStaticName("elif");
	public static final IName ELSE = makeStaticName("else");
	public static final IName ENDIF = makeStaticName("endif");

	public static final IName INITIALIZATION = makeStaticName("initialization");

	public static final IName ARG = makeStaticName("arg");
	public static final IName FUNCTOR = makeStaticName("functor");
	public static final IName CREATE_MUTABLE = makeStaticName("create_mutable");

	public static final IName ONCE = makeStaticName("once");

	public static final IName PHRASE = makeStaticName("phrase");
	public static final IName CALL = makeStaticName("call");

	public static final IName USER = makeStaticName("user");
	public static final IName ALL = makeStaticName("all");
	public static final IName DO = makeStaticName("do");
	public static final IName DISCONTIGUOUS = makeStaticName("discontiguous");
	public static final IName MULTIFILE = makeStaticName("multifile");
	public static final IName DYNAMIC = makeStaticName("dynamic");

	public static final IName FOREACH = makeStaticName("foreach");
	public static final IName FROMTO = makeStaticName("fromto");
	public static final IName FROMUPTO = makeStaticName("fromupto");
	public static final IName PRED = makeStaticName("pred");
	public static final IName PARAM = makeStaticName("param");
	public static final IName FOREACHARG = makeStaticName("foreacharg");
	public static final IName FOR = makeStaticName("for");
	public static final IName COUNT = makeStaticName("count");

	// type requirements
	public static final IName NONVAR = makeStaticName("nonvar");
	public static final IName GROUND = makeStaticName("ground");
	public static final IName VAR = makeStaticName("var");
	public static final IName NUMBER = makeStaticName("number");
	public static final IName ATOM = makeStaticName("atom");
	public static final IName ATOMIC = makeStaticName("atomic");
	public static final IName CALLABLE = makeStaticName("callable");
	public static final IName COMPOUND = makeStaticName("compound");
	public static final IName MUTABLE = makeStaticName("mutable");

	public static final IName IS = makeStaticName("is");
	public static final IName TRUE = makeStaticName("true");
	public static final IName FAIL = makeStaticName("fail");
	public static final IName OTHERWISE = makeStaticName("otherwise");

	public static final IName META_PREDICATE = makeStaticName("meta_predicate");
	public static final IName BLOCK = makeStaticName("block");

	public static final IName ASSERT = makeStaticName("assert");
	public static final IName ASSERTA = makeStaticName("asserta");
	public static final IName ASSERTZ = makeStaticName("assertz");
	public static final IName ABOLISH = makeStaticName("abolish");
	public static final IName RETRACT = makeStaticName("retract");
	public static final IName RETRACTALL = makeStaticName("retractall");

	public static final IName FOREIGN = makeStaticName("foreign");
	public static final IName DEFMULTIFILE = makeStaticName("defmultifile");
	public static final IName CLAUSE = makeStaticName("clause");
	public static final IName GOAL_EXPANSION = makeStaticName("goal_expansion");
	public static final IName CURRENT_PROLOG_FLAG = makeStaticName("current_prolog_flag");
	public static final IName PROLOG_FLAG = makeStaticName("prolog_flag");

	public static final IName DIALECT = makeStaticName("dialect");
	public static final IName SPIDER = makeStaticName("spider");
	public static final IName SICSTUS = makeStaticName("sicstus");
	public static final IName FALSE = makeStaticName("false");
	public static final IName ATTRIBUTE_GOAL = makeStaticName("attribute_goal");
	public static final IName FOREIGN_RESOURCE = makeStaticName("foreign_resource");
	public static final IName VERIFY_ATTRIBUTES = makeStaticName("verify_attributes");
	public static final IName PROJECT_ATTRIBUTES = makeStaticName("project_attributes");

	public static final IName SU_MESSAGES = makeStaticName("SU_messages");
	public static final IName GENERATE_MESSAGE = makeStaticName("generate_message");

	public static final IName QUERY_CLASS = makeStaticName("query_class");
	public static final IName QUERY_ABBREVIATION = makeStaticName("query_abbreviation");
	public static final IName QUERY_INPUT = makeStaticName("query_input");
	public static final IName QUERY_MAP = makeStaticName("query_map");

	public static final IName TYPENAME = makeStaticName("typename");
	public static final IName DOMAINNAME = makeStaticName("domainname");
	public static final IName OPERATION = makeStaticName("operation");
	public static final IName COMMANDTYPE = makeStaticName("commandtype");
	public static final IName CONTEXTTYPE = makeStaticName("contexttype");
	public static final IName MESSAGE = makeStaticName("message");
	public static final IName RESOURCE = makeStaticName("resource");
	public static final IName ERRORTYPE = makeStaticName("errortype");
	public static final IName PUBLIC = makeStaticName("public");
	public static final IName MODE = makeStaticName("mode");
	public static final IName CTXT_ITEMS = makeStaticName("ctxt_items");

	// misc control constructs
	public static final IName CATCH = makeStaticName("catch");
	public static final IName ON_EXCEPTION = makeStaticName("on_exception");
	public static final IName CALL_CLEANUP = makeStaticName("call_cleanup");
	public static final IName C = makeStaticName("c");
	public static final IName JAVA = makeStaticName("java");
	public static final IName ATTRIBUTES = makeStaticName("attributes");
	public static final IName CONTEXT = makeStaticName("context");
	public static final IName FORMAT = makeStaticName("format");
	public static final IName WRITE_TERM = makeStaticName("write_term");
	public static final IName STRUCTS_DECL = makeStaticName("structs_decl");
	public static final IName FOREIGN_TYPE = makeStaticName("foreign_type");
	public static final IName VOLATILE = makeStaticName("volatile");
	public static final IName SET_PROLOG_FLAG = makeStaticName("set_prolog_flag");

	public static final IName LEGACY_CHAR_CLASSIFICATION = makeStaticName("legacy_char_classification");
	public static final IName SINGLE_VAR_WARNINGS = makeStaticName("single_var_warnings");
	public static final IName DISCONTIGUOUS_WARNINGS = makeStaticName("discontiguous_warnings");
	public static final IName REDEFINE_WARNINGS = makeStaticName("redefine_warnings");

	// FLAG VALUES
	public static final IName ON = makeStaticName("on");
	public static final IName OFF = makeStaticName("off");

	// Streams
	public static final IName DOLLAR_STREAM = makeStaticName("$stream");

	public static final IName COUNTER = makeStaticName("counter");
	public static final IName SP41 = makeStaticName("sp41");
	public static final IName SP42 = makeStaticName("sp42");

	public static final IName NONDET = makeStaticName("nondet");
	public static final IName DET = makeStaticName("det");
	public static final IName DEINIT = makeStaticName("deinit");
	public static final IName CLOSE = makeStaticName("close");
	public static final IName WHEN = makeStaticName("when");

	public static final IName SETOF = makeStaticName("setof");
	public static final IName BAGOF = makeStaticName("bagof");
	public static final IName CALLS = makeStaticName("calls");
	public static final IName INSTRUCTIONS = makeStaticName("instructions");
	public static final IName CHOICE_POINTS = makeStaticName("choice_points");
	public static final IName INLINED_BIP = makeStaticName("inlined_bip");
	public static final IName FAILING = makeStaticName("failing");

	public static final IName THROWING = makeStaticName("throwing");

	public static final IName SEMIDET = makeStaticName("semidet");
	public static final IName MULTI = makeStaticName("multi");
	public static final IName NOT_STEADFAST = makeStaticName("not_steadfast");
	public static final IName NOT_VOLATILE = makeStaticName("not_volatile");
	public static final IName PSEUDO_META_PREDICATE = makeStaticName("pseudo_meta_predicate");

	public static final IName EXPANDED_TO = makeStaticName("expanded_to");
	public static final IName TEMPLATE_DECLARATION = makeStaticName("template_declaration");
	public static final IName DOCUMENTED_AS = makeStaticName("documented_as");
	public static final IName HOOK = makeStaticName("hook");

	public static final IName EXTENDIBLE = makeStaticName("extendible");
	public static final IName VERSION = makeStaticName("version");
	public static final IName EXTERNAL = makeStaticName("external");

	// Arguments
	public static final IName ABSOLUTE_FILE_NAME = makeStaticName("absolute_file_name");
	public static final IName SOLUTIONS = makeStaticName("solutions");
	public static final IName FIRST = makeStaticName("first");
	public static final IName ILLARG = makeStaticName("illarg");

	public static final IName TYPES = makeStaticName("types");

	public static final IName CURRENT_KEY = makeStaticName("current_key");
	public static final IName CURRENT_MODULE = makeStaticName("current_module");
	public static final IName CURRENT_OP = makeStaticName("current_op");

	public static final IName PREDICATE_PROPERTY = makeStaticName("predicate_property");
	public static final IName DOLLAR_PREDICATE_PROPERTY = makeStaticName("$predicate_property");
	public static final IName DOLLAR_VAR = makeStaticName("$var");
	public static final IName CURRENT_PREDICATE = makeStaticName("current_predicate");

	public static final IName TEST = makeStaticName("test");
	public static final IName PLUNIT = makeStaticName("plunit");
	public static final IName INLINE = makeStaticName("inline");

	public static final IName ASSERTA_INTERNAL = makeStaticName("asserta_internal");
	public static final IName ASSERTZ_INTERNAL = makeStaticName("assertz_internal");
	public static final IName CLAUSE_INTERNAL = makeStaticName("clause_internal");
	public static final IName DOLLAR_CURRENT_CLAUSES = makeStaticName("$current_clauses");
	public static final IName RETRACTALL_INTERNAL = makeStaticName("retractall_internal");

	/* Basic builtins */
	public static final IName OUT = makeStaticName("out");
	public static final IName SET_INPUT = makeStaticName("set_input");
	public static final IName SET_OUTPUT = makeStaticName("set_output");
	public static final IName FLUSH_OUTPUT = makeStaticName("flush_output");
	public static final IName AT_END_OF_STREAM = makeStaticName("at_end_of_stream");

	public static final IName NL = makeStaticName("nl");

	public static final IName DEPRECATED = makeStaticName("deprecated");
	public static final IName SPECIAL = makeStaticName("special");

	/*
	 * Streams
	 */
	public static final IName CALL_USER_DEF = makeStaticName("call_user_def");
	public static final IName GET_BYTE = makeStaticName("get_byte");
	public static final IName GET_CHAR = makeStaticName("get_char");
	public static final IName GET_CODE = makeStaticName("get_code");
	public static final IName PEEK_BYTE = makeStaticName("peek_byte");
	public static final IName PEEK_CHAR = makeStaticName("peek_char");
	public static final IName PEEK_CODE = makeStaticName("peek_code");
	public static final IName PUT_BYTE = makeStaticName("put_byte");
	public static final IName PUT_CHAR = makeStaticName("put_char");
	public static final IName PUT_CODE = makeStaticName("put_code");
	public static final IName READ = makeStaticName("read");
	public static final IName READ_TERM = makeStaticName("read_term");
	public static final IName SET_STREAM_POSITION = makeStaticName("set_stream_position");
	public static final IName WRITE = makeStaticName("write");
	public static final IName WRITEQ = makeStaticName("writeq");
	public static final IName WRITE_CANONICAL = makeStaticName("write_canonical");

	public static final IName LICENSE = makeStaticName("license");

	public static final IName NOT_A_PREDICATE = makeStaticName("NOT_A_PREDICATE");

	// Prolog modes
	public static final IName PLUS_PLUS = makeStaticName("++");
	public static final IName PLUS_COLON = makeStaticName("+:");
	public static final IName MINUS_COLON = makeStaticName("-:");
	public static final IName PLUS_QUESTIONMARK = makeStaticName("+?");
	public static final IName MINUS_QUESTIONMARK = makeStaticName("-?");

	// CLPFD constraints
	public static final IName IN = makeStaticName("in");
	public static final IName ELEMENT = makeStaticName("element");
	public static final IName TABLE = makeStaticName("table");
	public static final IName RELATION = makeStaticName("relation");
	public static final IName HASH_BACKSLASH = makeStaticName("#\\");
	public static final IName HASH_SLASH_BACKSLASH = makeStaticName("#/\\");
	public static final IName HASH_BACKSLASH_SLASH = makeStaticName("#\\/");
	public static final IName HASH_EQUAL_GT = makeStaticName("#=>");
	public static final IName HASH_LT_EQUAL_GT = makeStaticName("#<=>");
	public static final IName HASH_EQUAL = makeStaticName("#=");
	public static final IName HASH_BACKSLASH_EQUAL = makeStaticName("#\\=");
	public static final IName HASH_LT = makeStaticName("#<");
	public static final IName HASH_EQUAL_LT = makeStaticName("#=<");
	public static final IName HASH_GT = makeStaticName("#>");
	public static final IName HASH_GT_EQUAL = makeStaticName("#>=");

	public static final IName TERM = makeStaticName("term");
	public static final IName EXPRESSION = makeStaticName("expression");
	public static final IName A = makeStaticName("A");
	public static final IName I = makeStaticName("I");
	public static final IName Xs = makeStaticName("Xs");
	public static final IName List = makeStaticName("List");
	public static final IName String = makeStaticName("String");
	public static final IName G = makeStaticName("G");
	public static final IName Goal = makeStaticName("Goal");
	public static final IName Closure = makeStaticName("Closure");

	// profiling
	public static final IName EXIT = makeStaticName("exit");
	public static final IName REDO = makeStaticName("redo");
	public static final IName EXCEPTION = makeStaticName("exception");
	public static final IName ZIP = makeStaticName("zip");

	// Internal emulator commands
	public static final IName DEBUG = makeStaticName("debug");
	public static final IName TRACE = makeStaticName("trace");
	public static final IName BREAKPOINTS_INFO = makeStaticName("breakpoints_info");
	public static final IName ID = makeStaticName("id");
	public static final IName ACKED = makeStaticName("acked");
	public static final IName LINE = makeStaticName("line");
	public static final IName TYPE = makeStaticName("type");
	public static final IName SPY = makeStaticName("spy");
	public static final IName UNKNOWN = makeStaticName("unknown");
	public static final IName INSTALLED = makeStaticName("installed");

	public static final IName KIND = makeStaticName("kind");
	public static final IName MFA = makeStaticName("mfa");

	// CHR options
	public static final IName CHR = makeStaticName("chr");
	public static final IName CHR_CONSTRAINT = makeStaticName("chr_constraint");
	public static final IName CHR_OPTION = makeStaticName("chr_option");
	public static final IName CHR_TYPE = makeStaticName("chr_type");
	public static final IName CHECK_GUARD_BINDINGS = makeStaticName("check_guard_bindings");
	public static final IName OPTIMIZE = makeStaticName("optimize");
	public static final IName FULL = makeStaticName("full");
	public static final IName PRAGMA = makeStaticName("pragma");
	public static final IName PASSIVE = makeStaticName("passive");

	public static final IName AT_SIGN = makeStaticName("@");
	public static final IName HASH_SIGN = makeStaticName("#");
	public static final IName LT_EQUALSIGN_GT = makeStaticName("<=>");
	public static final IName EQUALSIGN_EQUALSIGN_GT = makeStaticName("==>");
	public static final IName IMPORTS = makeStaticName("imports");

	/**
	 * Prints the current sizes of both intern maps to standard error, for diagnostics.
	 */
	public static void dumpStatistics() {
		System.err.println(new StringBuilder()
				.append("Name statistics: ").append(iWeakNames.size())
				.append(" StringName elements, ").append(iWeakFullNames.size())
				.append(" FullName elements").toString());
	}

	/**
	 * Chooses the concrete class. A static request always gives a StaticName, and the result is
	 * asserted non-null. Otherwise SimpleName is tried first, and a null result, meaning the text
	 * contains surrogates, falls back to a plain StringName. The returned name is not yet
	 * interned.
	 */
	private static StringName makeUnmanagedName(String string, boolean isStatic) {
		StringName name;
		if (isStatic) {
			name = SimpleName.makeStaticName(string);
			assert name != null;
		} else {
			name = SimpleName.makeUnmanagedName(string);
			if (name == null)
				name = StringName.makeUnmanagedName(string);

		}
		assert name != null;
		return name;
	}

	/**
	 * Tries the String route first; the String constructor throws IllegalArgumentException for any
	 * value that is not a valid code point, and only then is the range wrapped in FullNameCodes.
	 * For example, {104, 105} becomes the interned "hi", while {104, -5} lands in the FullName
	 * table. A bad beginIndex or count throws IndexOutOfBoundsException, which is not caught.
	 */
	private static IName makeNameInternal(int[] codes, int beginIndex, int count) {
		// Codes that are not valid code points cannot form a String
		IName name;
		try {

			name = makeName(new String(codes, beginIndex, count));
		} catch (IllegalArgumentException e) {

			name = makeFullName(new FullName.FullNameCodes(codes, beginIndex,
					count));
		}

		assert name != null;
		return name;
	}

	public static IName makeName(int[] codes, int beginIndex, int count) {
		return makeNameInternal(codes, beginIndex, count);
	}

	public static IName makeName(String string) {
		// Public entry for ordinary names; it never marks the result static.
		return makeName(string, false);
	}

	private static IName makeStaticName(String string) {
		return makeName(string, true);
	}

	private static IName makeName(final String string, final boolean isStatic) {
		// Lock-free fast path: a hit returns the interned instance. The assertion catches a
		// constant whose text was interned earlier as a non-static name, which would otherwise
		// leave the constant field holding a non-static instance.
		StringName found = iWeakNames.get(string);
		if (found != null) {
			assert !isStatic || found.isStatic();
			return found;
		} else
			return makeNameSlowPath(string, isStatic);
	}

	private static IName makeFullName(FullName.FullNameCodes fullCodes) {
		// Same fast-path pattern, keyed by code content instead of by String.
		FullName found = iWeakFullNames.get(fullCodes);
		if (found != null) {
			return found;
		} else
			return makeFullNameSlowPath(fullCodes);

	}

	private static IName makeNameSlowPath(final String string,
			final boolean isStatic) {

		// Builds a candidate, then putIfAbsent publishes it atomically. If another thread won the
		// race, that thread's instance is returned and the candidate is dropped, so every caller
		// gets one object per text. The key is the candidate's own String, which equals the
		// argument.
		StringName name = makeUnmanagedName(string, isStatic);

		StringName old = iWeakNames.putIfAbsent(name.getString(), name);
		if (old != null) {
			// Returning old
			assert Utils.invariant(!isStatic || old.isStatic());

			return old;
		}
		assert Utils.invariant(!isStatic || name.isStatic());
		return name;
	}

	private static IName makeFullNameSlowPath(FullName.FullNameCodes fullCodes) {
		// Same publish-or-adopt step as makeNameSlowPath. The candidate's own FullNameCodes is the
		// key, so the stored key and the stored value share one array.
		FullName fullName = FullName.makeUnmanagedName(fullCodes);

		FullName old = iWeakFullNames.putIfAbsent(fullName.getFullCodes(),
				fullName);
		if (old != null) {
			// Returning old
			return old;
		}
		return fullName;
	}

	public static IName makeName(int[] codes) {
		// In the whole-array case, if the codes form no String, FullNameCodes keeps this very
		// array without copying it.
		return makeName(codes, 0, codes.length);
	}

	public static IName makeName(List<Integer> nameBuf) {
		// Unboxes each element into a new array, so a null element throws NullPointerException;
		// [97, 98] becomes the interned "ab".
		int[] codes = new int[nameBuf.size()];
		int i = 0;
		for (int c : nameBuf) {
			codes[i++] = c;
		}
		assert i == codes.length;

		return makeName(codes);
	}

	/**
	 * Compares code by code and returns the first difference; "ab" against "ac" gives 98 - 99 =
	 * -1. When one name is a prefix of the other, the length difference decides, so "ab" against
	 * "abc" gives -1. It relies only on getCodes, so it works for any mix of name kinds.
	 */
	private static int compareToImpl(final IName n1, final IName n2) {
		final int[] c1 = n1.getCodes();
		final int[] c2 = n2.getCodes();
		final int n = Math.min(c1.length, c2.length);

		for (int i = 0; i < n; i++) {
			int cmp = c1[i] - c2[i];
			if (cmp != 0)
				return cmp;
		}
		return c1.length - c2.length;
	}

	public static int compareNames(final IName n1, final IName n2) {
		// Null-tolerant ordering: identical references, including two nulls, give 0, and null
		// sorts before any name. signum reduces the raw difference from compareTo to -1, 0 or 1.
		if (n1 == n2)
			return 0;
		else if (n1 == null)
			return -1;
		else if (n2 == null)
			return 1;
		else
			return Integer.signum(n1.compareTo(n2));
	}

	public static boolean isNamedSingletonName(IName name) {
		// Returns true for names of at least two code points that start with '_' followed by an
		// uppercase letter or a second '_', such as "_Foo" and "__x". "_", "_foo" and null all
		// give false.
		if (name == null)
			return false;

		if (name.codePointCount() < 2)
			return false;
		if (name.codePointAt(0) != '_')
			return false;

		if (Character.isUpperCase(name.codePointAt(1)))
			return true;
		if (name.codePointAt(1) == '_')
			return true;

		return false;
	}

	public static boolean isGeneratedVariableName(IName name) {
		// Test if atomName is a string with prefix "_" followed by an
		// integer.
		boolean tmp = false;
		// A name shorter than two codes, or one not starting with '_', gives false. Otherwise any
		// code from index 1 onward outside '0'..'9' gives false; "_12a" fails at index 3, while
		// "_123" passes.
		int[] codes = name.getCodes();
		if (codes.length >= 2 && codes[0] == '_') {
			tmp = true;
			for (int i = 1; i < codes.length; i++) {
				if (!('0' <= codes[i]) || !(codes[i] <= '9')) {
					tmp = false;
					return tmp;
				}
			}
		}
		return tmp;
	}

	public static boolean isAnonymousName(IName name) {
		// Uses equals, which for StringName is identity. This works because makeName("_") returns
		// the interned UNDERSCORE constant, which its static field keeps alive in the map.
		return UNDERSCORE.equals(name);
	}

	public static IName[] makeNames(String... strings) {
		// Interns each string in order, so equal strings at two positions yield the same instance
		// in both.
		IName[] names = new IName[strings.length];
		for (int i = 0; i < strings.length; i++) {
			names[i] = makeName(strings[i]);
		}
		return names;
	}
}
