package se.melnenex.sicstus.scanner;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.preference.IPreferenceStore;

import se.melnenex.sicstus.core.IError;
import se.melnenex.sicstus.core.IProblemRequestor;
import se.melnenex.sicstus.core.model.PrologLoadUnitModel;
import se.melnenex.sicstus.ide.plugin.Plugin;
import se.melnenex.sicstus.preferences.PreferenceConstants;
import se.melnenex.sicstus.utils.Utils;

/**
 * The Scanner (or Lexer, or Tokenizer) splits the input stream into "words"
 * (tokens).
 */

public final class Scanner {

	/**
	 * When this constant is true then the scanner will emit an explicit EOL
	 * token separately from other white space. When this constant is false then
	 * white space tokens may contain an arbitrary number of EOL sequences that
	 * must be determined by scanning the token text.
	 */
	public static final boolean SEPARATE_EOL = true;

	/**
	 * Marker for an invalid token type.
	 */
	public static final int TokenIDInvalid = 666;


	/* Flag bits that may be or-ed into a token type */
	static final int TokenRecoveredBit = 0x00010000;
	static final int TokenReserved1Bit = 0x00020000;
	static final int TokenReserved2Bit = 0x00040000;
	static final int TokenReserved3Bit = 0x00080000;
	/**
	 * Bits 16-19 hold flags. TokenIDMask clears exactly these bits, so 0x00010009 & TokenIDMask
	 * gives 9.
	 */
	static final int TokenBitsMask = 0x000F0000;
	static final int TokenIDMask = 0xFFF0FFFF;

	/**
	 * <code>EOF</code> (end of file) has been reached. This differs from
	 * {@link #TokenIDEnd} in that {@link #TokenIDEnd} is a regular token
	 * created from a textual representation whereas TokenIDEOF is a pseudo
	 * token denoting that there are no more tokens.
	 */
	public static final int TokenIDEOF = 1;

	/**
	 * Syntax error.
	 */
	public static final int TokenIDSyntaxError = 2;

	/**
	 * Decimal integer constant.
	 */
	public static final int TokenIDDecimalIntegerConstant = 3;

	/**
	 * Binary integer constant.
	 */
	public static final int TokenIDBinaryIntegerConstant = 4;

	/**
	 * Octal integer constant.
	 */
	public static final int TokenIDOctalIntegerConstant = 5;

	/**
	 * Hexadecimal integer constant.
	 */
	public static final int TokenIDHexadecimalIntegerConstant = 6;

	/**
	 * Character code constant.
	 */
	public static final int TokenIDCharacterCodeConstant = 7;

	/**
	 * Float number.
	 */
	public static final int TokenIDFloatNumber = 8;


	/**
	 * Name <em>not</em> immediately followed by an open parenthesis.
	 */
	public static final int TokenIDName = 9;

	/**
	 * Name followed, <em>without</em> an intervening space, by
	 * open parenthesis; e.g. bar in
	 * <p>
	 * <code>foo:bar(a,b)</code>
	 */
	public static final int TokenIDNameCT = 10;

	/**
	 * Comma
	 */

	public static final int TokenIDComma = 11;

	/**
	 * Head-tail separator '|'.
	 */
	public static final int TokenIDHTSep = 12;

	/**
	 * Open Curly Bracket
	 */
	public static final int TokenIDOpenCurly = 13;

	/**
	 * Close Curly
	 */
	public static final int TokenIDCloseCurly = 14;

	/**
	 * Close Curly immediately followed by open parenthesis
	 */

	public static final int TokenIDCloseCurlyCT = 15;

	/**
	 * 
	 * Open List
	 */
	public static final int TokenIDOpenList = 16;

	/**
	 * 
	 * Close List
	 */
	public static final int TokenIDCloseList = 17;

	/**
	 * 
	 * Close List immediately followed by open parenthesis
	 */
	public static final int TokenIDCloseListCT = 18;


	/**
	 * Open parenthesis (
	 */
	public static final int TokenIDOpen = 19;

	/**
	 * 
	 * Open parenthesis immediately following a name
	 */
	public static final int TokenIDOpenCT = 20;


	/**
	 * 
	 * close paren )
	 */
	public static final int TokenIDClose = 21;

	/**
	 * Double-Quoted List
	 */
	public static final int TokenIDDoubleQuotedList = 22;

	/**
	 * 
	 * quoted name
	 */
	public static final int TokenIDQuotedName = 23;

	/**
	 * 
	 * quoted name immediately followed by open parenthesis
	 */
	public static final int TokenIDQuotedNameCT = 24;

	/**
	 * 
	 * named variable
	 */
	public static final int TokenIDVar = 25;

	/**
	 * 
	 * white space
	 */
	public static final int TokenIDWhitespace = 26;

	/**
	 * 
	 * Bracketed Comment
	 */
	public static final int TokenIDBracketedComment = 27;

	/**
	 * 
	 * Single Line Comment
	 */
	public static final int TokenIDSingleLineComment = 28;

	/**
	 * 
	 * end
	 */
	public static final int TokenIDEnd = 29;

	public static final long MIN_CHAR_CODE_INCLUSIVE = 0L;

	/**
	 * 
	 * This is the single limit value for char codes.
	 */
	public static final long MAX_CHAR_CODE_INCLUSIVE = Integer.MAX_VALUE;


	/**
	 * 
	 * Character that is not allowed.
	 */
	public static final int CHAR_CLASS_ERROR = 0;

	/**
	 * 
	 * Ordinary lower-case letter.
	 */
	public static final int CHAR_CLASS_SMALL_LETTER = 1;
	private static final int CHAR_CLASS_SP3_SMALL_LETTER = 1;


	/**
	 * 
	 * Ordinary upper-case letter.
	 */
	public static final int CHAR_CLASS_CAPITAL_LETTER = 2;
	private static final int CHAR_CLASS_SP3_CAPITAL_LETTER = 2;


	/**
	 * 
	 * underscore character `_'
	 */
	public static final int CHAR_CLASS_UNDERSCORE_CHAR = 3;
	private static final int CHAR_CLASS_SP3_UNDERSCORE_CHAR = 3;


	/**
	 * 
	 * digit [0-9]
	 */
	public static final int CHAR_CLASS_DIGIT = 4;
	private static final int CHAR_CLASS_SP3_DIGIT = 4;


	/**
	 * 
	 * white space between tokens
	 */
	public static final int CHAR_CLASS_LAYOUT = 5;
	private static final int CHAR_CLASS_SP3_LAYOUT = 5;


	/**
	 * 
	 * graphic character
	 */
	public static final int CHAR_CLASS_GRAPHIC_CHAR = 6;
	private static final int CHAR_CLASS_SP3_SYMBOL_CHAR = 6;


	/**
	 * 
	 * ! ; ,
	 */
	public static final int CHAR_CLASS_SOLO_CHAR = 7;
	private static final int CHAR_CLASS_SP3_SOLO_CHAR = 7;


	/**
	 * 
	 * backslash escape character
	 */
	public static final int CHAR_CLASS_BACKSLASH_CHAR = 8;
	private static final int CHAR_CLASS_SP3_BACKSLASH_CHAR = 8;


	/**
	 * 
	 * quote char for quoted names `'`
	 */
	public static final int CHAR_CLASS_SINGLE_QUOTE_CHAR = 9;
	private static final int CHAR_CLASS_SP3_SINGLE_QUOTE_CHAR = 9;


	/**
	 * 
	 * quote char for strings "\""
	 */
	public static final int CHAR_CLASS_DOUBLE_QUOTE_CHAR = 10;
	private static final int CHAR_CLASS_SP3_DOUBLE_QUOTE_CHAR = 10;


	/**
	 * 
	 * back quote character
	 */
	public static final int CHAR_CLASS_BACK_QUOTE_CHAR = 11;
	private static final int CHAR_CLASS_SP3_BACK_QUOTE_CHAR = 11;


	/**
	 * Does not correspond to an ISO Prolog char class.
	 * 
	 * Used for non-Latin-1 characters that are not layout. With legacy
	 * classification a non-private abstract char is instead treated as a
	 * small letter.
	 */
	public static final int CHAR_CLASS_UNDECIDED = 12;
	public static final int CHAR_CLASS_MAX = CHAR_CLASS_UNDECIDED;
	/**
	 * The value 13 is above CHAR_CLASS_MAX, so it never collides with a getCharClass result.
	 */
	private static final int CHAR_CLASS_SP3_PUNCTUATION_CHAR = 13;

	private static final char LF = '\n';
	private static final char CR = '\r';
	private static final char SPACE = ' ';

	/*
	 * Negative results of the escape sequence and quoted character scanners.
	 */
	public static final int CONSTANT_SYNTAX_ERROR = -1;
	/**
	 * Error codes are negative, so any result of 0 or more is a character code.
	 */
	public static final int CONSTANT_SYNTAX_ERROR_OVERFLOW = -2;
	public static final int CONSTANT_SYNTAX_ERROR_BACKSLASH_NEWLINE = -3;
	private static final int CONSTANT_SYNTAX_ERROR_SP3_ESCAPED_GOBBLE = -4;



	/** {@code true} when we should report errors */
	private static final boolean REPORT_ERRORS = true;

	private static final boolean EAGER_TOKEN_COMMIT = false;

	/**
	 * <code>null</code> value for {@link PrologLoadUnitModel}
	 */
	private static final PrologLoadUnitModel NO_MODEL = null;


	private final IProblemRequestor iProblemRequestor;

	private final CharSequence iSource;
	/**
	 * Whether to tokenize white space, excluding new lines if
	 * {@link #SEPARATE_EOL} is {@code true}.
	 */
	private final boolean iTokenizeWhiteSpace;

	/** Whether to tokenize comments */
	private final boolean iTokenizeComments;

	private final int iInitialPosition;
	private final int iEOFPosition;

	/**
	 * Translation of scanner positions to model positions: {@code
	model = pos + iModelStartOffsetDelta}
	 */
	private final int iModelStartOffsetDelta;

	private final boolean iStrict;

	private final SPIO_UNICODE iUnicode;

	/** Whether to attempt do SP3 recovery */
	private final boolean iDoSP3Recovery;

	/** Unicode code-point. */
	private int iCurrentCodePoint;

	/**
	 * A UTF-16 index into iSource that stays between iInitialPosition and iEOFPosition. A
	 * supplementary code point occupies 2 positions.
	 */
	private int iCurrentPosition;
	/**
	 * Holds -1 until the first token is scanned, and the getters assert that it is not negative.
	 */
	private int iTokenStartPosition;

	/**
	 * Keep track of operator/functor ambiguity.
	 */
	private boolean iLastWasFunctor = false;

	private boolean iLegacyCharClassification;

	/**
	 * Set by the scanner only when quoted text differs from the source. Otherwise getTokenName
	 * builds it lazily from the raw text.
	 */
	private IName iName;

	/** 
	 * What to strip of the head of source for token getText
	 */
	private int iTextSkipBeginLen;

	/** 
	 * What to strip off the end of source for token getText
	 */
	private int iTextSkipEndLen;


	/**
	 * Reset at the start of every getToken, so the bit applies only to the token just returned.
	 */
	private boolean iRecovered;

	/* Bit 1 set while an implied end token is still to be returned */
	private byte iImpliedEnd;


	public final static class ScannerBuilder {

		private boolean iTokenizeComments = false;
		private boolean iTokenizeWhiteSpace = false;
		private boolean iStrictISO = false;
		private CharSequence iSource = "";
		private int iOffset;
		private int iLength;
		private int iModelStartOffset;
		private boolean iLegacyCharClassification = false;
		private IProblemRequestor iProblemRequestor = null;
		private boolean iDoSP3Recovery;
		private boolean iImpliedEnd;

		private final SPIO_UNICODE iUnicode;

		/* Standard boilerplate: */
		private ScannerBuilder() {
			// Reads the plugin preference store, so the builder needs the plugin to be running.
			// Unicode tables version 5 or 15 are chosen by preference.
			final IPreferenceStore preferenceStore = Plugin.getDefault().getPreferenceStore();
			iDoSP3Recovery = preferenceStore.getBoolean(PreferenceConstants.P_LEGACY_SYNTAX_RECOVERY);
			if (preferenceStore.getBoolean(PreferenceConstants.P_UNICODE_5)) {
				iUnicode = SPIO_UNICODE.getInstance(5);
			} else {
				iUnicode = SPIO_UNICODE.getInstance(15);
			}
		}

		public Scanner build() {
			Scanner scanner = new Scanner(iTokenizeComments, iTokenizeWhiteSpace, iStrictISO, iUnicode, iSource, iOffset, iLength, iModelStartOffset, iProblemRequestor, iDoSP3Recovery, iImpliedEnd);
			// Applied after construction because the constructor takes no parameter for legacy
			// classification and resets it to false.
			scanner.setLegacyCharClassification(iLegacyCharClassification);
			return scanner;
		}

		// Boilerplate configuration setters
		public ScannerBuilder withTokenizeComments() {
			return withTokenizeComments(true);
		}

		public ScannerBuilder withImpliedEnd(boolean b) {
			this.iImpliedEnd = b;
			return this;
		}

		public ScannerBuilder withImpliedEnd() {
			return withImpliedEnd(true);
		}


		public ScannerBuilder withTokenizeComments(boolean b) {
			iTokenizeComments = b;
			return this;
		}

		public ScannerBuilder withTokenizeWhiteSpace() {
			return withTokenizeWhiteSpace(true);
		}

		// boilerplate
		public ScannerBuilder withTokenizeWhiteSpace(boolean b) {
			iTokenizeWhiteSpace = b;
			return this;
		}

		public ScannerBuilder withTokenizeLayout() {
			return withTokenizeLayout(true);
		}

		public ScannerBuilder withTokenizeLayout(boolean b) {
			return withTokenizeWhiteSpace(b).withTokenizeComments(b);
		}

		public ScannerBuilder withStrictISO() {
			return withStrictISO(true);
		}

		public ScannerBuilder withStrictISO(boolean b) {
			iStrictISO = b;
			return this;
		}

		public ScannerBuilder withLegacyCharClassification() {
			return withLegacyCharClassification(true);
		}

		public ScannerBuilder withLegacyCharClassification(boolean b) {
			iLegacyCharClassification = b;
			return this;
		}

		public ScannerBuilder withProblemRequestor(IProblemRequestor pr) {
			iProblemRequestor = pr;
			return this;
		}

		public ScannerBuilder withSyntax(Syntax s) {
			return withLegacyCharClassification(s.getLegacyCharClassification()).withStrictISO(s.getStrictISO());
		}

		public ScannerBuilder withSource(CharSequence source, int offset, int length, int modelStartOffset) {
			iSource = source;
			iOffset = offset;
			iLength = length;
			iModelStartOffset = modelStartOffset;
			return this;
		}

		public ScannerBuilder withSource(CharSequence source) {
			return withSource(source, 0);
		}

		public ScannerBuilder withSource(CharSequence source, int offset) {
			// Scans from offset to the end of source with model position equal to scanner
			// position, so the delta is 0.
			return withSource(source, offset, source.length() - offset, offset);
		}

	}

	public static ScannerBuilder builder() {
		return new ScannerBuilder();
	}





	/**
	 * @param isTokenizeComments include comments as tokens?
	 * @param isTokenizeWhiteSpace include layout/white space as tokens?
	 * @param strictISO
	 * @param unicode
	 * @param source to scan. Scanning takes place between offset and
	 *            offset + length
	 * @param offset
	 * @param length
	 * @param modelStartOffset model position corresponding to offset
	 * @param errorReporting If <tt>null</tt>, no errors will be reported.
	 * @param doSP3Recovery if <tt>true</tt> then, when layout is found in a
	 *            quoted item, try legacy scanning of the quoted item.
	 * @param impliedEnd if <tt>true</tt> then an end token is returned once
	 *            in place of the first EOF.
	 */
	public Scanner(boolean isTokenizeComments, boolean isTokenizeWhiteSpace, boolean strictISO, SPIO_UNICODE unicode, CharSequence source, int offset, int length, int modelStartOffset, IProblemRequestor errorReporting, boolean doSP3Recovery, boolean impliedEnd) {
		iTokenizeComments = isTokenizeComments;
		iTokenizeWhiteSpace = isTokenizeWhiteSpace;
		iStrict = strictISO;
		iUnicode = unicode;

		assert source != null;
		assert offset >= 0 && length >= 0;
		assert modelStartOffset >= 0;
		// Out-of-range requests are clamped to the source. With a source of length 10, offset 12
		// and length 5, the result is offset 10 and length 0, and the first token is EOF.
		int lOffset = Math.min(offset, source.length());
		int lLength = Math.min(source.length() - lOffset, length);


		iSource = source;
		iInitialPosition = lOffset;
		iEOFPosition = iInitialPosition + lLength;

		// model = pos + delta, so position offset maps to modelStartOffset. With offset 100 and
		// modelStartOffset 0 the delta is -100, and scanner position 105 is model position 5.
		iModelStartOffsetDelta = modelStartOffset - offset;

		iProblemRequestor = errorReporting;

		iDoSP3Recovery = doSP3Recovery;

		/* No token scanned yet */
		iTokenStartPosition = -1;


		iCurrentPosition = iInitialPosition;
		iLastWasFunctor = false;

		// Always false after construction. The builder or setLegacyCharClassification must set it
		// afterwards.
		iLegacyCharClassification = false;
		// Bit 1 (value 1) means an end token is still to be returned and bit 2 (value 2) remembers
		// that the option was requested. 3 arms both bits and 0 disables the feature.
		iImpliedEnd = (byte) (impliedEnd ? 3 : 0);
	}

	public int getToken() {
		iRecovered = false;

		int tokenId = getTokenImpl();


		// Syntax errors and recovered tokens carry the recovered bit.
		if (iRecovered || (tokenId == TokenIDSyntaxError)) {
			return tokenId | TokenRecoveredBit;
		}
		if (tokenId == TokenIDEOF) {
			// Only bit 1 is cleared here, so a value of 3 becomes 2. The first EOF turns into
			// TokenIDEnd, later EOFs come back as TokenIDEOF, and isImpliedEND() still answers
			// true.
			if (iImpliedEnd != 0 && ((iImpliedEnd & 1) != 0)) {
				iImpliedEnd &= ~1;	// Consume the implied end
				return TokenIDEnd;
			}
		}
		return tokenId;
	}

	protected int getTokenImpl() {
		/*
		 * If iTokenizeWhiteSpace, then whitespace is returned as a token. In
		 * this case EOL will be separated from other whitespace.
		 */
		boolean separateEOL = SEPARATE_EOL && iTokenizeWhiteSpace;

		// Per-token text state is reset here. getTokenText and getTokenName reflect only the most
		// recently returned token.
		iName = null;
		iTextSkipBeginLen = 0;
		iTextSkipEndLen = 0;

		try {
			int currentCodePoint;
			// The loop restarts after a comment that is not returned as a token.
			continue_scanning: do {
				boolean hasWhiteSpace = false;
				boolean hasEOL = false;
				// Captured before the loop so a whitespace token spans from its first layout
				// character.
				int whiteStart = iCurrentPosition;
				{ // skip_layout()
					boolean isWhiteSpace;
					do {
						// Moved on every pass so that a non-layout token starts at its own first
						// character rather than at the preceding layout.
						iTokenStartPosition = iCurrentPosition;
						if (iCurrentPosition >= iEOFPosition) {
							assert iCurrentPosition == iEOFPosition;
							// Trailing layout is returned as a whitespace token first. On the next
							// call whiteStart equals iEOFPosition, so EOF follows.
							if (iTokenizeWhiteSpace && (whiteStart < iEOFPosition)) {
								iTokenStartPosition = whiteStart;
								return TokenIDWhitespace;
							}
							return TokenIDEOF;
						} else {
							assert iCurrentPosition < iEOFPosition;
						}


						/*
						 * This gets the unicode code point from the scanner.
						 */
						currentCodePoint = codePointAdvance();
						setCurrentCharacter(currentCodePoint);


						isWhiteSpace = isLayoutChar(currentCodePoint);

						if (isWhiteSpace) {
							// With separateEOL, any layout after a line end closes the token, so
							// each EOL is its own token. For example " \n\n x" gives " ", "\n",
							// "\n", " " and then x.
							if (separateEOL && hasEOL) {
								// Layout after an EOL belongs to the next whitespace token
								hasWhiteSpace = true;
								break;
							}
							if (currentCodePoint == LF || currentCodePoint == CR) {
								if (separateEOL) {
									hasEOL = true;
									// Whitespace already collected is returned first. The line end
									// is unread at 673 and becomes the start of the next
									// whitespace token.
									if (hasWhiteSpace) {
										// Return the preceding whitespace first; the EOL becomes its own token
										break;
									}
								}
								// A CR followed by LF is consumed as a single line end, so CRLF
								// never produces two EOL tokens.
								scanNewline(currentCodePoint);
							}
							hasWhiteSpace = true;
						}
					} while (isWhiteSpace);
				}

				if (hasWhiteSpace) { // == has white space
					iLastWasFunctor = false;
					if (iTokenizeWhiteSpace) {
						assert Utils.happens(isLayoutChar(currentCodePoint));
						// Unread the code point that ended the whitespace.
						iCurrentPosition -= Character.charCount(currentCodePoint);
						iTokenStartPosition = whiteStart;
						return TokenIDWhitespace;
					}
				} else {
					assert Utils.invariant(currentCodePoint == iCurrentCodePoint);
					// Any layout or comment between a functor and '(' clears the flag, so "foo ("
					// gives TokenIDOpen while "foo(" gives TokenIDOpenCT.
					if (!(currentCodePoint == '(')) {
						iLastWasFunctor = false;
					}
				}

				/*
				 * Tokenizing potentially includes comments, strings, integer/float constants.
				 */
				assert Utils.invariant(!hasWhiteSpace || !separateEOL);
				assert Utils.invariant(currentCodePoint == iCurrentCodePoint);


				// currentCodePoint has already been consumed, so each case scans only the rest of
				// its token, starting at iCurrentPosition.
				switch (currentCodePoint) {
					// Comments
					case '%':
						if (scanSingleLineComment()) {
							if (iTokenizeComments) {
								return TokenIDSingleLineComment;
							}
							continue continue_scanning;
						} else {
							return TokenIDSyntaxError;
						}
					case '/':
						if (skipIf('*')) {
							if (scanBracketedComment()) {
								if (iTokenizeComments) {
									return TokenIDBracketedComment;
								}
								continue continue_scanning;
							} else {
								return TokenIDSyntaxError;
							}
						}
						// We clearly have a graphic token starting with a Solidus character.
						return getGraphicToken();


					// Quoted tokens
					case '\'':
						if (scanSingleQuotedItems()) {
							iLastWasFunctor = true;
							return lookingAt('(') ? TokenIDQuotedNameCT : TokenIDQuotedName;
						} else {
							return TokenIDSyntaxError;
						}
					case '\"':
						if (scanDoubleQuotedItems()) {
							return TokenIDDoubleQuotedList;
						} else {
							return TokenIDSyntaxError;
						}

					case '`':
						if (scanBackQuotedItems()) {
							// Back-quoted items are not accepted as tokens
							return TokenIDSyntaxError;
						} else {
							return TokenIDSyntaxError;
						}

					// Numeric Constants
					case '0':
					case '1':
					case '2':
					case '3':
					case '4':
					case '5':
					case '6':
					case '7':
					case '8':
					case '9':
						// The 0' 0b 0o 0x prefixes are tried only when the token is a lone '0' so
						// far. "0x1F" is a hex constant, but "00x1" is the decimal 00 followed by
						// a name token x1.
						if (!scanDecimalDigits() && currentCodePoint == '0' && iCurrentPosition < iEOFPosition) {
							// On a failed prefix the position goes back to just after the '0', so
							// "0xg" scans as decimal 0 and then the name xg.
							int backtrackPosition = iCurrentPosition;
							switch (codePointAdvance()) {
								case '\'':
									int code = scanSingleQuotedCharacter(false);
									if (code >= 0) {
										return TokenIDCharacterCodeConstant;
									}
									iCurrentPosition = backtrackPosition;
									break;
								case 'b':
									if (scanBinaryDigits()) {
										return TokenIDBinaryIntegerConstant;
									}
									iCurrentPosition = backtrackPosition;
									break;
								case 'o':
									if (scanOctalDigits()) {
										return TokenIDOctalIntegerConstant;
									}
									iCurrentPosition = backtrackPosition;
									break;
								case 'x':
									if (scanHexadecimalDigits()) {
										return TokenIDHexadecimalIntegerConstant;
									}
									iCurrentPosition = backtrackPosition;
									break;
								default:
									iCurrentPosition = backtrackPosition;
									break;
							}
						}
						// A fraction needs a digit after the '.', so "X = 1." yields integer 1 and
						// then an end token, and "1.5e" yields float 1.5 and then the name e,
						// because the exponent is rolled back.
						if (scanFraction()) {
							scanExponent();
							return TokenIDFloatNumber;
						}
						return TokenIDDecimalIntegerConstant;


					case ',':
						return TokenIDComma;


					case '.': { // End token or Graphic Char

						// A '.' followed by layout, '%' or end of input is an end token. Otherwise
						// it starts a graphic token, so ".(" gives the name "." as TokenIDNameCT.
						if (iCurrentPosition < iEOFPosition && !(charAt() == '%') && !isLayoutChar(codePointAt())) {
							/* '.' followed by something other than layout or comment starts a graphic token */
							return getGraphicToken();
						} else {
							return TokenIDEnd;
						}
					}

					// Graphic Characters
					case ':':
					case '<':
					case '=':
					case '>':
					case '@':
					case '^':
					case '~':
					case '#':
					case '$':
					case '&':
					case '*':
					case '+':
					case '-':
					case '\\':
					case '?':
						return getGraphicToken();
					// Solo Characters
					case '(':
						if (iLastWasFunctor) {
							iLastWasFunctor = false;
							return TokenIDOpenCT;
						} else {
							return TokenIDOpen;
						}
					case ')':
						return TokenIDClose;
					case '[':
						return TokenIDOpenList;
					case ']':
						// The flag carries over so that "](" yields TokenIDCloseListCT and then
						// TokenIDOpenCT.
						iLastWasFunctor = lookingAt('(');
						return iLastWasFunctor ? TokenIDCloseListCT : TokenIDCloseList;
					case '{':
						return TokenIDOpenCurly;
					case '}':
						iLastWasFunctor = lookingAt('(');
						return iLastWasFunctor ? TokenIDCloseCurlyCT : TokenIDCloseCurly;
					case '|':
						return TokenIDHTSep;

					case '!':
					case ';':
						iLastWasFunctor = true;
						return lookingAt('(') ? TokenIDNameCT : TokenIDName;

					default: {
						assert Utils.invariant(currentCodePoint == iCurrentCodePoint);
						// ASCII digits were handled above, so DIGIT cannot reach this switch with
						// its usual meaning. UNDECIDED code points are accepted only inside
						// quotes; elsewhere they fall through to the invalid character error.
						switch (getCharClass(currentCodePoint)) {
							case CHAR_CLASS_ERROR:
								assert Utils.noop();
								break;
							case CHAR_CLASS_SMALL_LETTER: { /* An unquoted atom or name. */
								scanLetterDigit();
								iLastWasFunctor = true;
								return lookingAt('(') ? TokenIDNameCT : TokenIDName;
							}
							case CHAR_CLASS_CAPITAL_LETTER:
							case CHAR_CLASS_UNDERSCORE_CHAR:
								scanVariableTail();
								return TokenIDVar;
							case CHAR_CLASS_DIGIT:
							case CHAR_CLASS_UNDECIDED:
								break;
							case CHAR_CLASS_GRAPHIC_CHAR:
								return getGraphicToken();
							case CHAR_CLASS_SOLO_CHAR: {
								iLastWasFunctor = true;
								return lookingAt('(') ? TokenIDNameCT : TokenIDName;
							}
							case CHAR_CLASS_LAYOUT:
							case CHAR_CLASS_BACKSLASH_CHAR:
							case CHAR_CLASS_SINGLE_QUOTE_CHAR:
							case CHAR_CLASS_DOUBLE_QUOTE_CHAR:
							case CHAR_CLASS_BACK_QUOTE_CHAR:
							default:
								assert false;
								break;
						}

						// The reported span is the single code point just consumed, 2 chars long
						// for a supplementary code point.
						reportError(IProblemRequestor.E_INVALID_CHARACTER, iCurrentPosition - Character.charCount(currentCodePoint), Character.charCount(currentCodePoint));
						return TokenIDSyntaxError;
					}
				}
			} while (true);
		} catch (IndexOutOfBoundsException e) {
			assert false : "Should never go out of bounds";
		}
		return TokenIDEOF; // only reached after going out of bounds
	}

	private int getGraphicToken() {
		scanGraphicToken();
		iLastWasFunctor = true;
		return lookingAt('(') ? TokenIDNameCT : TokenIDName;
	}



	private boolean scanBracketedComment() {
		// Continue from where we were to find the end of the comment
		int commentStartOffset = iCurrentPosition - 2; // Looking back two chars should  get us to the beginning of comment.


		while (iCurrentPosition < iEOFPosition) {
			switch (charAt()) {
				case '*':
					// The bounds check keeps a '*' at the very end of input from reading past
					// iEOFPosition.
					if (iCurrentPosition + 1 < iEOFPosition && charAt(iCurrentPosition + 1) == '/') {
						iCurrentPosition += 2;
						assert iCurrentPosition <= iEOFPosition;
						return true;
					}
					break;
				case '/':
					if (iCurrentPosition + 1 < iEOFPosition && charAt(iCurrentPosition + 1) == '*') {
						reportError(IProblemRequestor.E_BEGINNING_OF_COMMENT_IN_BRACKETED_COMMENT, iCurrentPosition, 2);
					}
					break;
			}

			setCurrentCharacter(codePointAdvance());
		}

		/* END OF FILE */
		reportError(IProblemRequestor.E_END_OF_FILE_IN_BRACKETED_COMMENT, commentStartOffset, iCurrentPosition - commentStartOffset);
		// An unterminated comment still yields a comment token spanning to end of input, with the
		// recovered bit set.
		iRecovered = true;
		return true;
	}


	private boolean scanSingleLineComment() {
		/* Continue from where we were to find the end of the comment */
		while (true) {
			// Check for End-Of-File
			if (iCurrentPosition >= iEOFPosition) {
				// Unexpected end of file.
				if (iStrict) {
					// End of input inside a % comment is a problem only in strict mode.
					reportError(IProblemRequestor.E_END_OF_FILE_IN_SINGLE_LINE_COMMENT, iCurrentPosition, 0);
					iRecovered = true;
				}
				return true;
			}

			// The line end is not consumed. It is left for the next whitespace scan, which handles
			// CRLF and the EOL token.
			int currentCodePoint = codePointAt();
			switch (currentCodePoint) {
				// The line end is left for the next token
				case LF:
				case CR:
					return true;

				default:
					setCurrentCharacter(codePointAdvance(currentCodePoint));
			}
		}
	}




	/**
	 * Handle a newline that has just been read.
	 * 
	 * @param currentCharacter must be {@link Scanner#CR} or {@link Scanner#LF}
	 * @return {@code true} if a line end was recorded
	 */
	private boolean scanNewline(int currentCharacter) {
		assert Utils.invariant(currentCharacter == CR || currentCharacter == LF);
		assert Utils.invariant(iCurrentPosition >= Character.charCount(currentCharacter) && charAt(iCurrentPosition - Character.charCount(currentCharacter)) == currentCharacter);


		int newline_char_pos = -1;

		assert iCurrentPosition >= 1;

		// A CR swallows an LF that follows it, so CRLF is recorded once, at the CR position.
		if (currentCharacter == CR) {
			/* <CR> or <CR><LF>: skip the LF if present */
			newline_char_pos = iCurrentPosition - Character.charCount(CR);
			skipIf(LF);
		} else if (currentCharacter == LF) {
			if (iCurrentPosition >= 2 && (charAt(iCurrentPosition - 2) == CR)) {
				assert (Utils.unexpected());
				newline_char_pos = iCurrentPosition - 2;
			} else {
				newline_char_pos = iCurrentPosition - 1;
			}
		}

		if (newline_char_pos != -1) {
			recordLineEnd(newline_char_pos);
		}

		if (newline_char_pos != -1) {
			return true;
		}
		return false;
	}

	private void recordLineEnd(int end) {
	}


	/**
	 * Scans the rest of a sequence of letters, digits and underscores.
	 */
    private void scanLetterDigit() {
        int eofPosition = iEOFPosition;
        int currentPosition = iCurrentPosition;
        if (currentPosition >= eofPosition) {
            return ;
        }


        int c;
        do {
            c = codePointAt(currentPosition);
            // ASCII letters, digits and '_' are one char each, hence the step of 1. Other code
            // points go through the class lookup and step by charCount.
            if ('a' <= c && c <= 'z' || 'A' <= c && c <= 'Z' || '0' <= c && c <= '9' || c == '_') {
                currentPosition += 1;
            } else {
                switch (getCharClass(c))
                {
                    case CHAR_CLASS_SMALL_LETTER: 
                    case CHAR_CLASS_CAPITAL_LETTER: 
                    case CHAR_CLASS_UNDERSCORE_CHAR: 
                    case CHAR_CLASS_DIGIT:
                        currentPosition += Character.charCount(c);
                        break;
                    default: 
                        // Stops at the first character that cannot continue a name and leaves it
                        // unconsumed, so lookingAt('(') examines the character right after the
                        // name.
                        iCurrentPosition = currentPosition;
                        setCurrentCharacter(c);
                        return ;
                }
            }
        } while (currentPosition < eofPosition);


        iCurrentPosition = currentPosition;
        setCurrentCharacter(c);
    }

    /**
     * Variables share the name tail rules; only the first character, a capital or '_',
     * distinguishes them.
     */
    private void scanVariableTail() {
        scanLetterDigit();
    }




	/**
	 * Get the character class for a code point.
	 */
	public int getCharClass(int codePoint) {
		if (codePoint < 0 || codePoint > 0xFF) {
			return getCharClassNonLatin1(codePoint);
		} else {
			return getCharClassLatin1(codePoint);
		}
	}


	private int getCharClassNonLatin1(int codePoint) {
		assert codePoint > 0xFF;
		// In strict mode every code point above 0xFF is an error, including LRM, RLM, LS and PS,
		// which are layout otherwise.
		if (iStrict) {
			return CHAR_CLASS_ERROR;
		}
		switch (codePoint) {
			case 0x200E:
			case 0x200F:
			case 0x2028:
			case 0x2029:
				// LRM	RLM	LS	PS
				return CHAR_CLASS_LAYOUT;
			default:
				// Legacy classification lets non-private abstract chars form unquoted names.
				// Without it they stay UNDECIDED and are accepted only inside quotes.
				if (iLegacyCharClassification) {
					if (iUnicode.spio_unicode_non_private_abstract_char(codePoint)) {
						return CHAR_CLASS_SMALL_LETTER;
					}
				}
				return CHAR_CLASS_UNDECIDED;
		}
	}


	private int getCharClassLatin1(int codePoint) {
		// The Java general category settles letters, ASCII digits and controls. Every other
		// category falls through to the explicit table below. Latin-1 letters such as U+00C0 are
		// classified here, even in strict mode.
		switch (Character.getType(codePoint)) {
			case Character.UNASSIGNED:
			case Character.TITLECASE_LETTER:
			case Character.MODIFIER_LETTER:
			case Character.OTHER_LETTER:
			case Character.NON_SPACING_MARK:
			case Character.ENCLOSING_MARK:
			case Character.COMBINING_SPACING_MARK:
			case Character.LETTER_NUMBER:
			case Character.OTHER_NUMBER:
			case Character.SPACE_SEPARATOR:
			case Character.LINE_SEPARATOR:
			case Character.PARAGRAPH_SEPARATOR:
			case Character.FORMAT:
			case Character.PRIVATE_USE:
			case Character.SURROGATE:
			case Character.DASH_PUNCTUATION:
			case Character.START_PUNCTUATION:
			case Character.END_PUNCTUATION:
			case Character.CONNECTOR_PUNCTUATION:
			case Character.OTHER_PUNCTUATION:
			case Character.MATH_SYMBOL:
			case Character.CURRENCY_SYMBOL:
			case Character.MODIFIER_SYMBOL:
			case Character.OTHER_SYMBOL:
			case Character.INITIAL_QUOTE_PUNCTUATION:
			case Character.FINAL_QUOTE_PUNCTUATION:
				// Decided by the code point below
				break;
			case Character.UPPERCASE_LETTER:
				return CHAR_CLASS_CAPITAL_LETTER;
			case Character.LOWERCASE_LETTER:
				return CHAR_CLASS_SMALL_LETTER;
			case Character.DECIMAL_DIGIT_NUMBER:
				if ('0' <= codePoint && codePoint <= '9') {
					return CHAR_CLASS_DIGIT;
				}
				break;
			// All C0 and C1 controls (0x00-0x1F and 0x7F-0x9F), including tab, LF, FF and CR, are
			// layout in strict mode too. Only the space reaches the layout case below.
			case Character.CONTROL:
				return CHAR_CLASS_LAYOUT;
			default:
				assert false;
				return CHAR_CLASS_ERROR;
		}
		switch (codePoint) {
			case LF: // '\n'
			case 12: // '\f'
			case CR: // '\r'
			case SPACE: // ' '
			case 9: // '\t'
				return CHAR_CLASS_LAYOUT;
			case '!':
			case '%':
			case '(':
			case ')':
			case ',':
			case ';':
			case '[':
			case ']':
			case '{':
			case '|':
			case '}':
				return CHAR_CLASS_SOLO_CHAR;
			case '#':
			case '$':
			case '&':
			case '*':
			case '+':
			case '-':
			case '.':
			case '/':
			case ':':
			case '<':
			case '=':
			case '>':
			case '?':
			case '@':
			case '^':
			case '~':
				return CHAR_CLASS_GRAPHIC_CHAR;
			case '_':
				return CHAR_CLASS_UNDERSCORE_CHAR;
			case '\\':
				return CHAR_CLASS_BACKSLASH_CHAR;
			case '\'':
				return CHAR_CLASS_SINGLE_QUOTE_CHAR;
			case '"':
				return CHAR_CLASS_DOUBLE_QUOTE_CHAR;
			case '`':
				return CHAR_CLASS_BACK_QUOTE_CHAR;
			default:
				if (!iStrict) {
					// Controls were already classified, so in practice only U+00A0 (no-break
					// space) lands in this range.
					if (128 <= codePoint && codePoint <= 160) {
						return CHAR_CLASS_LAYOUT;
					}
					if (161 <= codePoint && codePoint <= 191) {
						// U+00AA and U+00BA reach this point when Java does not report them as
						// LOWERCASE_LETTER, and they are kept as letters.
						if (codePoint == 0xAA || codePoint == 0xBA) {
							return CHAR_CLASS_SMALL_LETTER;
						}
						return CHAR_CLASS_GRAPHIC_CHAR;
					}
					if (0xC0 <= codePoint && codePoint <= 0xDE) { // Latin1 uppercase letter range
						if (codePoint == 0xD7) { // Latin1 multiplication sign
							return CHAR_CLASS_GRAPHIC_CHAR;
						}
						return CHAR_CLASS_CAPITAL_LETTER;
					}
					if (0xDF <= codePoint && codePoint <= 0xFF) { // Latin1 lowercase letter range
						if (codePoint == 0xF7) { // Latin1 division sign
							return CHAR_CLASS_GRAPHIC_CHAR;
						}
						return CHAR_CLASS_SMALL_LETTER;
					}
					assert false;
				}
				break;
		}
		return CHAR_CLASS_ERROR;
	}

	public static boolean isLayout(int codePoint) {
		if (codePoint < 255) {
			if (codePoint <= 0x20) {
				return true;
			} else {
				return false;
			}
		}

		switch (codePoint) {
			case 0x200E:
			case 0x200F:
			case 0x2028:
			case 0x2029:
				// LRM	RLM	LS	PS
				return true;
			default:
				return false;
		}
	}


	/**
	 * Scans the rest of a graphic token, i.e. graphic and backslash
	 * characters.
	 */
	private void scanGraphicToken() {
		while (iCurrentPosition < iEOFPosition) {
			int currentCodePoint = codePointAt();
			setCurrentCharacter(currentCodePoint);


			switch (getCharClass(currentCodePoint)) {
				case CHAR_CLASS_GRAPHIC_CHAR:
				// Backslash joins graphic tokens, so "\+" scans as one name.
				case CHAR_CLASS_BACKSLASH_CHAR:
					iCurrentPosition += Character.charCount(currentCodePoint);
					break;
				default:
					return;
			}
		}
	}

	private boolean scanSingleQuotedItems() {
		return scanQuotedItems('\'');
	}

	private boolean scanDoubleQuotedItems() {
		return scanQuotedItems('"');
	}

	private boolean scanBackQuotedItems() {
		return scanQuotedItems('`');
	}

	/**
	 * This is a base method for scanning quoted items, and has code to handle
	 * doubled quotes and backslash escapes.
	 * <p>
	 * The name is only built (in {@link #iName}) if the text differs from the
	 * raw source, i.e. when escapes or doubled quotes occur. Errors are
	 * reported and the token is marked as recovered.
	 */
	private boolean scanQuotedItems(char quote) {
		assert iName == null;
		List<Integer> nameBuf = null;
		assert Utils.invariant(Character.charCount(quote) == 1);
		// Position of the opening quote, which the caller already consumed. Error spans are
		// measured from here.
		final int startOffset = iCurrentPosition - Character.charCount(quote);
		int oldPos = iCurrentPosition;
		boolean error = false;
		boolean terminatingQuoteWasFound = false;
		boolean earlyExit = false;
		loop: while (iCurrentPosition < iEOFPosition) {
			int c = codePointAdvance();
			if (c == quote) {
				// A quote followed by the same quote is an escaped quote, not the end: 'it''s'
				// gives the name it's. Only a quote not followed by another ends the item.
				terminatingQuoteWasFound = !lookingAt(quote);
				if (terminatingQuoteWasFound) {
					break;
				}
				// A doubled quote stands for one quote
				if (nameBuf == null) {
					// The name buffer is created only once the text differs from the source. It is
					// seeded with the raw code points from oldPos up to the current special
					// character, so nothing is lost.
					nameBuf = new ArrayList<Integer>();
					int tmp;
					for (int i = oldPos, n = iCurrentPosition - Character.charCount(quote); i < n; i += Character.charCount(tmp)) {
						tmp = codePointAt(i);
						nameBuf.add(tmp);
					}
				}
				nameBuf.add(c);
				// This skips the second quote of the pair. The pair was seen with lookingAt and
				// has not been consumed yet.
				iCurrentPosition += Character.charCount(c);
				continue;
			}
			// What is the class of the character we just read from the stream?
			switch (getCharClass(c)) {
				case CHAR_CLASS_SMALL_LETTER:
				case CHAR_CLASS_CAPITAL_LETTER:
				case CHAR_CLASS_UNDERSCORE_CHAR:
				case CHAR_CLASS_DIGIT:
				case CHAR_CLASS_GRAPHIC_CHAR:
				case CHAR_CLASS_SOLO_CHAR:
					if (nameBuf != null) {
						nameBuf.add(c);
					}
					continue loop;
				case CHAR_CLASS_LAYOUT:
					if (c == SPACE) {
						if (nameBuf != null) {
							nameBuf.add(c);
						}
						continue loop;
					}
					// Only the first problem inside one quoted item is reported, to avoid a
					// cascade of messages for a single mistake.
					if (!error) {
						error = true;
						if (c == LF || c == CR) {
							reportError(IProblemRequestor.E_UNTERMINATED_QUOTED_CONTEXT, startOffset, iCurrentPosition - Character.charCount(c) - startOffset);
						} else {
							reportError(IProblemRequestor.E_LAYOUT_IN_QUOTED_CONTEXT, iCurrentPosition - Character.charCount(c), Character.charCount(c));
						}
					}
					if (iDoSP3Recovery) {
						int[] currentPositionHolder = {oldPos};
						ArrayList<Integer> l;
						if (sp3ScanQuotedItems(this, quote, currentPositionHolder, (l = new ArrayList<Integer>()))) {
							iCurrentPosition = currentPositionHolder[0];
							assert Utils.invariant(!l.isEmpty());
							nameBuf = l;
							terminatingQuoteWasFound = true;
							assert Utils.invariant(iCurrentPosition > oldPos + Character.charCount(quote));
							reportError(IProblemRequestor.E_LEGACY_SYNTAX_IN_QUOTED_CONTEXT, oldPos, iCurrentPosition - oldPos - Character.charCount(quote));
							break loop;
						} else { // Don't complain twice
							assert Utils.noop();
						}
					}
					if (c != LF && c != CR) {
						continue loop;
					}
					{
						// Stop before the line end
						final boolean includeEOL = false;
						// The line end is pushed back so it is scanned as layout by the next call.
						// The token then has no closing quote and iTextSkipEndLen stays 0.
						iCurrentPosition -= Character.charCount(c);
						earlyExit = true;
						break loop;
					}
				case CHAR_CLASS_BACKSLASH_CHAR: {
					final int backslashOffset = iCurrentPosition - Character.charCount(c);
					if (nameBuf == null) {
						nameBuf = new ArrayList<Integer>();
						int tmp;
						for (int i = oldPos, n = iCurrentPosition - Character.charCount(c); i < n; i += Character.charCount(tmp)) {
							tmp = codePointAt(i);
							nameBuf.add(tmp);
						}
					}
					// A backslash as the last source character, as in 'foo\ at EOF, is an invalid
					// escape. scanEscapeSequence requires at least one character to read.
					int code = iCurrentPosition >= iEOFPosition ? /* Example: 'foo\ at EOF */CONSTANT_SYNTAX_ERROR : scanEscapeSequence();
					if (code >= 0) {
						c = code;
						if (nameBuf != null) {
							nameBuf.add(c);
						}
						continue;
					}
					// The backslash and the newline are dropped, so a quoted item can continue on
					// the next line without a line break in its text.
					if (code == CONSTANT_SYNTAX_ERROR_BACKSLASH_NEWLINE) {
						/* Escaped newline; it has been skipped */
						continue;
					}
					if (!error) { /* Don't complain twice */
						error = true;
						reportError(IProblemRequestor.E_INVALID_ESCAPE_SEQUENCE, backslashOffset, iCurrentPosition - backslashOffset);
					}
				}
					continue;
				case CHAR_CLASS_SINGLE_QUOTE_CHAR:
				case CHAR_CLASS_DOUBLE_QUOTE_CHAR:
				case CHAR_CLASS_BACK_QUOTE_CHAR:
					// A quote other than the enclosing one
					if (nameBuf != null) {
						nameBuf.add(c);
					}
					continue loop;
				case CHAR_CLASS_UNDECIDED:
					if (iUnicode.spio_unicode_non_private_abstract_char(c)) {
						if (nameBuf != null) {
							nameBuf.add(c);
						}
						continue loop;
					}
					break;
				case CHAR_CLASS_ERROR:
					break;
				default:
					if (!error) {
						error = true;
						reportError(IProblemRequestor.E_INVALID_CHARACTER, iCurrentPosition - Character.charCount(c), Character.charCount(c));
					}
					continue loop;
			}
			if (!error) { /* Don't complain twice */
				error = true;
				reportError(IProblemRequestor.E_INVALID_CHAR_CLASS, iCurrentPosition - Character.charCount(c), Character.charCount(c));
			}
		}
		// The raw text drops the opening quote, and the closing quote only if one was found.
		// "'ab'" (length 4) gives "ab", and an unterminated "'ab" at end of input also gives "ab".
		iTextSkipBeginLen = 1;
		iTextSkipEndLen = terminatingQuoteWasFound ? 1 : 0;
		if (nameBuf == null) {
			this.iName = null;
		} else {
			this.iName = Name.makeName(nameBuf);
		}

		if (!terminatingQuoteWasFound) {
			if (earlyExit) {
				assert Utils.invariant(error);
			} else {
				if (!error) { /* Don't complain twice */
					error = true;
					reportError(IProblemRequestor.E_END_OF_FILE_IN_QUOTED_CONTEXT, startOffset, iCurrentPosition - startOffset);
				}
				
				if (iCurrentPosition < iEOFPosition) {
					assert Utils.tellme();
					iCurrentPosition++;
				}
			}
		}

		if (error) {
			iRecovered = true;
		}

		// Returns true in every case. Failures are signalled through iRecovered and the reported
		// problems, and the item is consumed either way so scanning resumes after it.
		return true;
	}

	/**
	 * Try to scan some SICStus 3 like quoted items. If not successful the
	 * result of this method should be ignored.
	 * 
	 * @param scanner the scanner object
	 * @param quote the quote character (a single quote or double quote)
	 * @param currentPositionHolder Must be a one element array containing the
	 *            position of the beginning of the quoted items. This
	 *            <em>also</em> works as an out parameter and on successful
	 *            return it will contain the scanner position just after the
	 *            closing quote.
	 * @param nameBuf A list that must be initialized to the empty list and
	 *            on a successful return will have been filled with the items
	 *            found.
	 * @return <code>true</code> if the quoted items were successfully scanned
	 */
	private static boolean sp3ScanQuotedItems(Scanner scanner, char quote, int[] currentPositionHolder, List<Integer> nameBuf) {
		boolean disabled = true;
		if (disabled) {
			return false;
		}
		assert Utils.invariant(false) : "Bitrot, this code needs to be updated for large code points";
		int currentPosition = currentPositionHolder[0];
		int eofPosition = scanner.iEOFPosition;
		assert Utils.invariant(nameBuf != null);
		assert Utils.invariant(scanner.iName == null);

		boolean error = false;
		boolean terminatingQuoteWasFound = false;
		boolean earlyExit = false;
		loop: while (currentPosition < eofPosition) {
			char c = scanner.charAt(currentPosition++);

			if (c != quote) {
				switch (sp3GetCharClass(scanner, c)) {
					case CHAR_CLASS_ERROR:
					case CHAR_CLASS_UNDECIDED:
						if (!error) {
							error = true;
						}
						continue loop;
					case CHAR_CLASS_SMALL_LETTER:
					case CHAR_CLASS_CAPITAL_LETTER:
					case CHAR_CLASS_UNDERSCORE_CHAR:
					case CHAR_CLASS_DIGIT:
					case CHAR_CLASS_GRAPHIC_CHAR:
					case CHAR_CLASS_SOLO_CHAR:
					case CHAR_CLASS_SP3_PUNCTUATION_CHAR:
						nameBuf.add((int) c);
						continue loop;
					case CHAR_CLASS_LAYOUT:
						nameBuf.add((int) c);
						continue loop;
					case CHAR_CLASS_BACKSLASH_CHAR: {
						int code;
						if (currentPosition < eofPosition) {
							int[] escapePositionHolder = {currentPosition};
							char[] escapeCharHolder = {c};
							code = sp3ScanEscapeSequence(scanner, escapePositionHolder, escapeCharHolder);
							currentPosition = escapePositionHolder[0];
						} else {
							code = CONSTANT_SYNTAX_ERROR;
						}
						if (code >= 0) {
							nameBuf.add(code);
							continue loop;
						} else if (code == CONSTANT_SYNTAX_ERROR_SP3_ESCAPED_GOBBLE) {
							assert Utils.happens();

						} else {
							assert Utils.happens();
							if (!error) {
								error = true;
							}
						}
						continue loop;
					}
					case CHAR_CLASS_SINGLE_QUOTE_CHAR:
					case CHAR_CLASS_DOUBLE_QUOTE_CHAR:
					case CHAR_CLASS_BACK_QUOTE_CHAR:
						nameBuf.add((int) c);
						continue loop;
					default:
						if (!error) {
							error = true;
						}
						continue loop;
				}
			}
			if (currentPosition >= eofPosition || scanner.charAt(currentPosition) != quote) {
				/* Got 'foo'. or 'foo'yadda */
				terminatingQuoteWasFound = true;
				break;
			} else { /* doubled quote */
				currentPosition++; /* Eat one quote */
				nameBuf.add((int) c);
				continue loop;
			}
		}

		if (!terminatingQuoteWasFound) {
			if (earlyExit) {
				assert error;
			} else {
				if (!error) { /* Don't complain twice */
					error = true;
				}
				if (currentPosition < eofPosition) {
					currentPosition++;
				}
			}
		}

		if (error) {
			return false;
		}
		currentPositionHolder[0] = currentPosition;
		return true;

	}

	/**
	 * Scan an escape sequence. This method is only used by SP3.
	 * 
	 * @return A character code less than <code>256</code> or one of the
	 *         following negative numbers:
	 *         <dl>
	 *         <dt>{@link #CONSTANT_SYNTAX_ERROR}
	 *         <dd>A general syntax error
	 *         <dt>{@link #CONSTANT_SYNTAX_ERROR_SP3_ESCAPED_GOBBLE}
	 *         <dd>An escaped white space sequence was scanned and skipped. This
	 *         result is currently only passed to the caller.
	 *         </dl>
	 */
	private static int sp3ScanEscapeSequence(Scanner scanner, int[] currentPositionHolder, char[] currentCharHolder) {
		assert Utils.invariant(false) : "Bitrot, this code needs to be updated for large code points";
		int currentPosition = currentPositionHolder[0];
		int eofPosition = scanner.iEOFPosition;
		char currentCharacter;

		assert Utils.expect(currentPosition > 0 && scanner.charAt(currentPosition - 1) == '\\');

		int code;
		sw: {
			switch (currentCharacter = scanner.charAt(currentPosition++)) {
				case 'a':
					code = 0x07; /* bell character (BEL) */
					break sw;
				case 'b':
					code = 0x08; /* back space (BS) */
					break sw;
				case 't':
					code = 0x09; /* horizontal tab (HT) */
					break sw;
				case 'n':
					code = 0x0a; /* line feed (LF) */
					break sw;
				case 'v':
					code = 0x0b; /* vertical tab (VT) */
					break sw;
				case 'f':
					code = 0x0c; /* form feed (FF) */
					break sw;
				case 'r':
					code = 0x0d; /* carriage return (CR) */
					break sw;
				case 'e':
					code = 0x1b; /* escape character (ESC) */
					break sw;
				case 'd':
					code = 0x7f; /* delete character (DEL) */
					break sw;
				case '0':
				case '1':
				case '2':
				case '3':
				case '4':
				case '5':
				case '6':
				case '7': {

					int len = 0;
					char c;
					if (currentPosition < eofPosition && ('0' <= (c = scanner.charAt(currentPosition)) && c <= '7')) {
						len = 1;
						if (currentPosition + 1 < eofPosition && ('0' <= (c = scanner.charAt(currentPosition + 1)) && c <= '7')) {
							len = 2;
							if (currentPosition + 2 < eofPosition && ('0' <= (c = scanner.charAt(currentPosition + 2)) && c <= '7')) {
								len = 3;
							}
						}
					}


					if (len > 0) {
						code = 0;
						for (int i = 0; i < len; i++) {
							code *= 8;
							c = scanner.charAt(currentPosition + i);
							code += c - '0';
						}
						currentPosition += len;
					} else {
						return CONSTANT_SYNTAX_ERROR;
					}
				}
				break;
				case 'x':
					{

						int d1;
						int d2;
						if (currentPosition + 1 < eofPosition && ((d1 = decodeHexDigit(scanner.charAt(currentPosition++))) >= 0 && (d2 = decodeHexDigit(scanner.charAt(currentPosition++))) >= 0)) {
							code = d1 * 16 + d2;
						} else {
							return CONSTANT_SYNTAX_ERROR;
						}
					}
					break;
				case '^':
					if (currentPosition + 1 < eofPosition) {
						char c = scanner.charAt(currentPosition++);
						if (c == '?') {
							code = 0x7f;
						} else if ('a' <= c && c <= 'z') {
							code = c - 'a';
						} else if ('A' <= c && c <= 'Z') {
							code = c - 'A';
						} else {
							return CONSTANT_SYNTAX_ERROR;
						}
					} else {
						return CONSTANT_SYNTAX_ERROR;
					}
					break;
				case 'c': {
					assert Utils.happens();
					/* gobble up following layout  */

					int skip;
					for (skip = 0; currentPosition + skip < eofPosition && sp3GetCharClass(scanner, scanner.charAt(currentPosition + skip)) == CHAR_CLASS_LAYOUT; skip++) {
						/* Scan forward */
					}

					/* Discard the gobbled chars */
					currentPosition += skip;

					code = CONSTANT_SYNTAX_ERROR_SP3_ESCAPED_GOBBLE;
					break sw;
				}
				default:
					/* An escaped layout char is skipped */
					if (currentPosition < eofPosition && sp3GetCharClass(scanner, currentCharacter) == CHAR_CLASS_LAYOUT) {
						currentPosition++;
						code = CONSTANT_SYNTAX_ERROR_SP3_ESCAPED_GOBBLE;
						break sw;
					}
					code = currentCharacter;
					break;
			}
		}
		currentPositionHolder[0] = currentPosition;
		return code;
	}


	/**
	 * Returns 0-15 for a hex digit of either case, for example 'B' gives 11, and -1 otherwise.
	 */
	public static int decodeHexDigit(char c) {
		int code;
		if ('0' <= c && c <= '9') {
			code = c - '0';
		} else if ('a' <= c && c <= 'f') {
			code = 10 + (c - 'a');
		} else if ('A' <= c && c <= 'F') {
			code = 10 + (c - 'A');
		} else {
			return -1;
		}
		return code;
	}


	private static int sp3GetCharClass(Scanner scanner, char c) { /* Latin-1 code set */

		if (c >= 0 && c <= 0x20 || c == 0x7f) {
			return CHAR_CLASS_SP3_LAYOUT;
		}
		if ('a' <= c && c <= 'z') {
			return CHAR_CLASS_SP3_SMALL_LETTER;
		}
		if ('A' <= c && c <= 'Z') {
			return CHAR_CLASS_SP3_CAPITAL_LETTER;
		}
		if ('0' <= c && c <= '9') {
			return CHAR_CLASS_SP3_DIGIT;
		}
		if (c == '_') {
			return CHAR_CLASS_SP3_UNDERSCORE_CHAR;
		}


		switch (c) {
			case '!':
			case ';':
				return CHAR_CLASS_SP3_SOLO_CHAR;
			case '%':
			case '(':
			case ')':
			case ',':
			case '[':
			case ']':
			case '|':
			case '{':
			case '}':
				return CHAR_CLASS_SP3_PUNCTUATION_CHAR;
			case '\\':
				return CHAR_CLASS_SP3_BACKSLASH_CHAR;
			case '\'':
				return CHAR_CLASS_SP3_SINGLE_QUOTE_CHAR;
			case '"':
				return CHAR_CLASS_SP3_DOUBLE_QUOTE_CHAR;
			case '`':
				return CHAR_CLASS_SP3_BACK_QUOTE_CHAR;
			case '#':
			case '$':
			case '&':
			case '*':
			case '+':
			case '-':
			case '.':
			case '/':
			case ':':
			case '<':
			case '=':
			case '>':
			case '?':
			case '@':
			case '^':
			case '~':
				return CHAR_CLASS_SP3_SYMBOL_CHAR;
			default:
				if (0x80 <= c && c <= 0xa0) {
					return CHAR_CLASS_SP3_LAYOUT;
				}
				if (0xdf <= c && c <= 0xf6 || (0xf8 <= c && c <= 0xff)) { /* Latin-1 small letters except U+00F7 (DIVISION SIGN) */
					return CHAR_CLASS_SP3_SMALL_LETTER;
				}
				if (0xc0 <= c && c <= 0xd6 || (0xd8 <= c && c <= 0xde)) { /* Latin-1 capital letters except U+00D7 (MULTIPLICATION SIGN) */
					return CHAR_CLASS_SP3_CAPITAL_LETTER;
				}
				if (0xa1 <= c && c <= 0xbf || c == 0xd7 || c == 0xf7) {
					/* U+00A1 (INVERTED EXCLAMATION MARK) U+00BF (INVERTED QUESTION MARK) U+00D7 (MULTIPLICATION SIGN) U+00F7
					 * (DIVISION SIGN)
					 */
					return CHAR_CLASS_SP3_SYMBOL_CHAR;
				}
				return CHAR_CLASS_ERROR;
		}
	}




	/**
	 * Get the char at the position
	 * 
	 * @param i position
	 * @return the char
	 */
	private char charAt(int i) {
		return iSource.charAt(i);
	}

	/**
	 * Get the char at the current position
	 * 
	 * @return the char
	 */
	private char charAt() {
		return charAt(iCurrentPosition);
	}

	/**
	 * Get the code point at the position
	 * 
	 * @param i position
	 * @return the code point
	 */
	private int codePointAt(int i) {
		return Character.codePointAt(iSource, i);
	}

	/**
	 * Get the code point at the current position
	 * 
	 * @return the code point
	 */
	private int codePointAt() {
		return Character.codePointAt(iSource, iCurrentPosition);
	}


	private boolean lookingAt(char c) {
		// Compares a single UTF-16 char. The int overload below compares whole code points.
		if (iCurrentPosition < iEOFPosition && c == charAt(iCurrentPosition)) {
			return true;
		}
		return false;
	}

	private boolean lookingAt(int c) {
		if (iCurrentPosition < iEOFPosition && c == codePointAt(iCurrentPosition)) {
			return true;
		}
		return false;
	}


	/**
	 * Advances current position if currentCharacter is {@code c}
	 * 
	 * @param c
	 * @return {@code true} if currentCharacter is {@code c}
	 */
	private boolean skipIf(char c) {
		if (lookingAt(c)) {
			iCurrentPosition += Character.charCount(c);
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Advances current position if currentCharacter is {@code c}
	 * 
	 * @param c
	 * @return {@code true} if currentCharacter is {@code c}
	 */
	private boolean skipIf(int c) {
		if (lookingAt(c)) {
			iCurrentPosition += Character.charCount(c);
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Advances current position and returns previous (now current) code
	 * position's code point.
	 * 
	 * @return previous (now current) code position's code point
	 */
	private int codePointAdvance() {
		// Returns the code point at the old position and moves past it, by 1 char or 2 for a
		// surrogate pair.
		return codePointAdvance(codePointAt(iCurrentPosition));
	}

	/**
	 * Advances current position by {@code c}s code position length
	 * 
	 * @return c
	 */
	private int codePointAdvance(int c) {
		iCurrentPosition += Character.charCount(c);
		return c;
	}

	/**
	 * Report problem at {@code
	modelStartPos} spanning {@code length} chars.
	 * <p>
	 * Only reports when {@value #REPORT_ERRORS} is {@code true}
	 * 
	 * @param errorType
	 * @param modelStartPos model start position
	 * @param length length
	 */
	private void reportError(IError errorType, int modelStartPos, int length) {
		if (REPORT_ERRORS) {
			// With no problem requestor, problems are silently dropped.
			if (iProblemRequestor != null) {
				iProblemRequestor.acceptProblem(errorType.createProblem(NO_MODEL, modelStartPos, length));
			}
		}
	}



	/* Scan one quoted character and return its code, or a negative error
	 * code.
	 */
	private int scanQuotedCharacter(final char quote, boolean reportErrors) {
		// Used for 0'c constants. It returns the code point, or a negative CONSTANT_* value, with
		// error set.
		int code = CONSTANT_SYNTAX_ERROR;
		boolean error = false; // If true then code should be < 0
		search: {
			if (iCurrentPosition < iEOFPosition) {
				final int startPos = iCurrentPosition;
				final int c = codePointAdvance();
				// What is the class of the character we just read from the stream?
				switch (getCharClass(c)) {
					case CHAR_CLASS_ERROR:
						break; /* An unexpected character */
					case CHAR_CLASS_SMALL_LETTER:
					case CHAR_CLASS_CAPITAL_LETTER:
					case CHAR_CLASS_UNDERSCORE_CHAR:
					case CHAR_CLASS_DIGIT:
					case CHAR_CLASS_GRAPHIC_CHAR:
					case CHAR_CLASS_SOLO_CHAR:
						code = c;
						return code;
					case CHAR_CLASS_LAYOUT:
						if (c == SPACE) {
							code = c;
							return code;
						}
						error = true;
						if (reportErrors) {
							reportErrors = false;
							if (c == LF || c == CR) {
								final int length = iCurrentPosition - startPos;
								reportError(IProblemRequestor.E_UNTERMINATED_QUOTED_CHAR_CONTEXT, getCurrentModelPosition(), length);
							} else {
								reportError(IProblemRequestor.E_LAYOUT_IN_QUOTED_CONTEXT, getCurrentModelPosition() - Character.charCount(c), Character.charCount(c));
							}
						}

						break search;


					case CHAR_CLASS_BACKSLASH_CHAR: {
						final int backslashOffset = iCurrentPosition - Character.charCount(c);
						code = iCurrentPosition >= iEOFPosition ? /* Example: 0'\ at end of file */CONSTANT_SYNTAX_ERROR : scanEscapeSequence();
						if (code >= 0) {
							return code;
						}
						error = true;
						if (reportErrors) {
							reportErrors = false;
							reportError(IProblemRequestor.E_INVALID_ESCAPE_SEQUENCE, backslashOffset, iCurrentPosition - backslashOffset);
						}
						break search;
					}

					case CHAR_CLASS_SINGLE_QUOTE_CHAR:
					case CHAR_CLASS_DOUBLE_QUOTE_CHAR:
					case CHAR_CLASS_BACK_QUOTE_CHAR:
						// Only the enclosing quote must be doubled, so 0''' is 39 while 0'" is 34
						// and 0'` is 96.
						if (quote == c) {
							/* this is OK inside quotes, but only if doubled */
							if (skipIf(quote)) {
								code = c;
								return code;
							}
							error = true;
							code = CONSTANT_SYNTAX_ERROR;
							break search;
						}
						code = c;
						return code;
					case CHAR_CLASS_UNDECIDED:
						if (iUnicode.spio_unicode_non_private_abstract_char(c)) {
							code = c;
							return code;
						}
						break;
					default:
						break; /* an unexpected character */
				}
				error = true;
				if (reportErrors) {
					reportErrors = false;
					reportError(IProblemRequestor.E_INVALID_CHAR_CLASS, iCurrentPosition - Character.charCount(c), Character.charCount(c));
				}
				break search;
			}

			error = true;
		}
		assert Utils.invariant(error && code < 0);
		return code;
	}

	/**
	 * Scan an escape sequence; the backslash has already been scanned.
	 * 
	 * @return the character code, or one of the negative
	 *         <code>CONSTANT_SYNTAX_ERROR</code> values
	 */
	private int scanEscapeSequence() { /* See ISO 6.1.2 */


		int code = CONSTANT_SYNTAX_ERROR;
		assert Utils.invariant(iCurrentPosition < iEOFPosition);
		/* We assume that a backslash has already been scanned. */
		int currentCodePoint;
		boolean error = false;
		setCurrentCharacter(currentCodePoint = codePointAdvance());

		assert Utils.invariant(currentCodePoint == iCurrentCodePoint);
		sw: {
			switch (currentCodePoint) {
				case 'a':
					code = 0x07; /* bell character (BEL) */
					break sw;
				case 'b':
					code = 0x08; /* back space (BS) */
					break sw;
				case 't':
					code = 0x09; /* horizontal tab (HT) */
					break sw;
				case 'n':
					code = 0x0a; /* line feed (LF) */
					break sw;
				case 'v':
					code = 0x0b; /* vertical tab (VT) */
					break sw;
				case 'f':
					code = 0x0c; /* form feed (FF) */
					break sw;
				case 'r':
					code = 0x0d; /* carriage return (CR) */
					break sw;
				case 'e': { /* extension */
					// \e and \d are extensions and are invalid escapes in strict mode.
					if (iStrict) {
						error = true;
						break sw;
					}

					code = 0x1b; /* escape character (ESC) */
					break sw;
				}
				case 'd': { /* extension */
					if (iStrict) {
						error = true;
						break sw;
					}
					code = 0x7f; /* delete character (DEL) */
					break sw;
				}

				case '0':
				case '1':
				case '2':
				case '3':
				case '4':
				case '5':
				case '6':
				case '7': {
					int firstDigitIndex = iCurrentPosition - Character.charCount(currentCodePoint);
					scanOctalDigits();
					{
						final int lastDigitIndex = iCurrentPosition - 1;
						// An octal escape must be closed by a backslash, as in "\101\" for 65.
						// Without the backslash the scan stops after the digits and reports an
						// error.
						if (skipIf('\\')) {
							// Leading zeros are dropped before the length check, so
							// "\00000000000101\" is accepted as 101 octal (65). The loop stops at
							// the last digit, so "\0\" still parses one digit and gives 0.
							for (; firstDigitIndex < lastDigitIndex && charAt(firstDigitIndex) == '0'; firstDigitIndex += Character.charCount('0')) {
								// Skip superfluous leading zeroes which could otherwise make a valid sequence invalid.
							}
							final int len = lastDigitIndex - firstDigitIndex + 1;
							// At most 11 octal digits, and 11 only when starting with '1'
							if (len >= 11 && (len != 11 || charAt(firstDigitIndex) != '1')) {
								return CONSTANT_SYNTAX_ERROR_OVERFLOW;
							}
							code = Integer.parseInt(iSource.subSequence(firstDigitIndex, firstDigitIndex + len).toString(), 8);
							break sw;
						}
					}
				}
					error = true;
					break sw;
				case 'x': { /* Hexadecimal Escape Sequence */
					int firstDigitIndex = iCurrentPosition;
					if (scanHexadecimalDigits() && lookingAt('\\')) { /* success */
						final int lastDigitIndex = iCurrentPosition - 1;
						skipIf('\\');
						for (; firstDigitIndex < lastDigitIndex && charAt(firstDigitIndex) == '0'; firstDigitIndex += Character.charCount('0')) {
							// Skip superfluous leading zeroes which could otherwise make a valid sequence invalid.
						}
						final int len = lastDigitIndex - firstDigitIndex + 1;
						// At most 8 hex digits, and 8 only when starting with 0-7
						if (len >= 8 && (len != 8 || "01234567".indexOf(codePointAt(firstDigitIndex)) == -1)) {
							return CONSTANT_SYNTAX_ERROR_OVERFLOW;
						}
						code = Integer.parseInt(iSource.subSequence(firstDigitIndex, firstDigitIndex + len).toString(), 16);
						break sw;
					}
				}
				error = true;
				break sw;
				case '\\':
				case '\'':
				case '\"':
				case '`':
					/* Just copy it over. */
					code = currentCodePoint;
					break sw;
				default: {
					assert Utils.invariant(currentCodePoint == iCurrentCodePoint);
					// Backslash followed by LF, CR or CRLF is a line continuation and yields no
					// character.
					if (currentCodePoint != LF && currentCodePoint != CR) {
						error = true;
						break sw;
					}

					/* backslash followed by a new line is skipped */
					scanNewline(currentCodePoint);

					return CONSTANT_SYNTAX_ERROR_BACKSLASH_NEWLINE;
				}
			}
		}
		// Every path keeps the contract: a negative code exactly when an error occurred.
		assert error && (code < 0) || !error && (code >= 0);
		return code;

	}

	private boolean scanDecimalDigits() {
		final int startPos = iCurrentPosition;
		while (iCurrentPosition < iEOFPosition) {
			int currentCodePoint = codePointAt();
			switch (currentCodePoint) {
				case '0':
				case '1':
				case '2':
				case '3':
				case '4':
				case '5':
				case '6':
				case '7':
				case '8':
				case '9':
					setCurrentCharacter(currentCodePoint);
					iCurrentPosition++;
					continue;
				default:
					break;
			}
			break;
		}
		if (startPos < iCurrentPosition) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Scan hexadecimal digits. The first character to be read is
	 * assumed to be the first digit.
	 * 
	 * @return <code>true</code> if at least one hexadecimal digit is scanned
	 */
	private boolean scanHexadecimalDigits() {
		final int startPos = iCurrentPosition;
		while (iCurrentPosition < iEOFPosition) {
			int currentCodePoint = codePointAt();
			switch (currentCodePoint) {
				case '0':
				case '1':
				case '2':
				case '3':
				case '4':
				case '5':
				case '6':
				case '7':
				case '8':
				case '9':
				case 'a':
				case 'b':
				case 'c':
				case 'd':
				case 'e':
				case 'f':
				case 'A':
				case 'B':
				case 'C':
				case 'D':
				case 'E':
				case 'F':
					setCurrentCharacter(currentCodePoint);
					iCurrentPosition += Character.charCount(currentCodePoint);
					continue;
				default:
					break;
			}
			break;
		}
		if (startPos < iCurrentPosition) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Scan octal digits. The first character to be read is
	 * assumed to be the first digit.
	 * 
	 * @return <code>true</code> if at least one octal digit is scanned
	 */
	private boolean scanOctalDigits() {
		final int startPos = iCurrentPosition;
		while (iCurrentPosition < iEOFPosition) {
			int currentCodePoint = codePointAt();
			switch (currentCodePoint) {	// isOctalDigit
				case '0':
				case '1':
				case '2':
				case '3':
				case '4':
				case '5':
				case '6':
				case '7':
					setCurrentCharacter(currentCodePoint);
					iCurrentPosition += Character.charCount(currentCodePoint);
					continue;
				default:
					break;
			}
			break;
		}
		if (startPos < iCurrentPosition) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Scan binary digits. The first character to be read is
	 * assumed to be the first digit.
	 * 
	 * @return <code>true</code> if at least one binary digit is scanned
	 */
	private boolean scanBinaryDigits() {
		final int startPos = iCurrentPosition;
		while (iCurrentPosition < iEOFPosition) {
			int currentCodePoint = codePointAt();
			switch (currentCodePoint) {
				case '0':
				case '1':
					setCurrentCharacter(currentCodePoint);
					iCurrentPosition += Character.charCount(currentCodePoint);
					continue;
				default:
					break;

			}
			break;
		}
		if (startPos < iCurrentPosition) {
			return true;
		} else {
			return false;
		}
	}


	/**
	 * Scan the character of a character code constant, after <code>0'</code>
	 * has been scanned.
	 * 
	 * Possible return codes:
	 * <ul>
	 * <li> code &ge; <code>0</code> <code>char</code> code.
	 * <li> <code>CONSTANT_SYNTAX_ERROR</code> syntax error.
	 * <li> <code>CONSTANT_SYNTAX_ERROR_OVERFLOW</code> overflow.
	 * <li> <code>CONSTANT_SYNTAX_ERROR_BACKSLASH_NEWLINE</code> escaped newline.
	 * </ul>
	 */
	private int scanSingleQuotedCharacter(boolean reportErrors) {
		return scanQuotedCharacter('\'', reportErrors);
	}

	/**
	 * Try to scan fraction. The first character should be the '.'. The next
	 * character should be a decimal digit. If not successful, then the scanner
	 * position is restored.
	 * 
	 */
	private boolean scanFraction() {
		final int oldPos = iCurrentPosition;
		final int oldCodePoint = iCurrentCodePoint;
		if (skipIf('.') && scanDecimalDigits()) {
			return true;
		} else {
			iCurrentPosition = oldPos;
			setCurrentCharacter(oldCodePoint);
			return false;
		}
	}

	private boolean scanExponent() {

		/*
		 * The first character should be the 'e' or 'E'. The sign character
		 * '+' or '-' is optional. The following character should be a decimal
		 * digit. If not successful, then the scanner position is restored.
		 */
		final int oldPos = iCurrentPosition;
		final int oldCodePoint = iCurrentCodePoint;
		if (iCurrentPosition < iEOFPosition) {
			final int c = codePointAdvance();
			if (c == 'e' || c == 'E') {
				// At most one sign is accepted, '-' tried before '+', so "1.0e+-5" rolls back to
				// the float 1.0.
				if (!skipIf('-')) {
					skipIf('+');
				}

				if (scanDecimalDigits()) {
					return true;
				}
			}
		}
		iCurrentPosition = oldPos;
		setCurrentCharacter(oldCodePoint);
		return false;
	}

	/**
	 * Determine whether a character is a layout character
	 */
	private boolean isLayoutChar(int c) {
		if ('a' <= c && c <= 'z') {
			return false;
		}
		if ('A' <= c && c <= 'A') {
			return false;
		}
		if ('0' <= c && c <= '9') {
			return false;
		}
		if ('0' <= c && c <= '9') {
			return false;
		}
		// Space, LF and CR are answered without the class lookup. Other code points, tab included,
		// follow getCharClass and its strict rules.
		if (c == ' ' || c == '\n' || c == '\r') {
			return true;
		}
		if (getCharClass(c) == CHAR_CLASS_LAYOUT) {
			return true;
		}
		return false;
	}

	/**
	 * Get the text of the token. Returns the string of the token name when it
	 * equals the raw text.
	 */

	public String getTokenText(int tokentypeNoflags) {
		String rawText = getTokenTextRaw();
		// The name's string is returned only when it equals the source text. For 'it''s' the raw
		// text it''s is returned instead of it's.
		IName tmp = getTokenName(tokentypeNoflags);
		if (tmp != null) {
			String internedString = tmp.getString();
			if (internedString != null && internedString.equals(rawText)) {
				return internedString;
			}
		}
		return rawText;
	}

	protected String getTokenTextRaw() {
		final int skipLen = iTextSkipBeginLen + iTextSkipEndLen;
		assert iTokenStartPosition >= 0;
		assert iCurrentPosition >= iTokenStartPosition + skipLen;
		final int start = (iTokenStartPosition + iTextSkipBeginLen);
		// Token length minus the stripped quotes. A token "'ab'" starting at 10 and ending at 14
		// gives subSequence(11, 13).
		final int length = (iCurrentPosition - iTokenStartPosition - skipLen);
		return iSource.subSequence(start, start + length).toString();
	}


	public int getSingleQuotedCharacter() {
		assert (iCurrentPosition >= iTokenStartPosition);
		int oldStartPosition = iTokenStartPosition;
		int oldCurrentPosition = iCurrentPosition;
		try {
			iTokenStartPosition = oldStartPosition;
			iCurrentPosition = oldStartPosition;

			// Rescans the current 0' token from its start. The finally block restores both
			// positions, so the scanner continues after the token as before.
			if (skipIf('0') && skipIf('\'')) {
				return scanSingleQuotedCharacter(false);
			}
			assert false;
		} finally {
			// always
			iTokenStartPosition = oldStartPosition;
			iCurrentPosition = oldCurrentPosition;
		}
		return CONSTANT_SYNTAX_ERROR;
	}



	public static boolean isNameToken(int tokentype) {
		switch (tokentype) {
			case TokenIDName:
			case TokenIDCloseCurly:
			case TokenIDQuotedName:
				return true;
			default:
				return false;
		}
	}

	public static boolean isNameCTToken(int tokentype) {

		switch (tokentype) {
			case TokenIDNameCT:
			case TokenIDCloseCurlyCT:
			case TokenIDCloseListCT:
			case TokenIDQuotedNameCT:
				return true;
			default:
				return false;

		}

	}

	/**
	 * Return the name for the scanned token. Punctuation tokens give the
	 * predefined names, other tokens a name made from the token text.
	 */
	public IName getTokenName(int tokentypeNoflags) {
		// iName is cleared at the start of each getTokenImpl, so the cached value always belongs
		// to the latest token.
		if (iName != null) {
			return iName;
		}
		switch (tokentypeNoflags) {
			case TokenIDCloseCurly:
			case TokenIDCloseCurlyCT:
				iName = Name.CLOSE_CURLY;
				// The assertions require makeName to return the same instance for the same text as
				// the predefined names.
				assert iName == Name.makeName(getTokenTextRaw());
				break;
			case TokenIDCloseListCT:
			case TokenIDCloseList:
				iName = Name.CLOSE_LIST;
				assert iName == Name.makeName(getTokenTextRaw());
				break;
			case TokenIDOpenList:
				iName = Name.OPEN_LIST;
				assert iName == Name.makeName(getTokenTextRaw());
				break;
			case TokenIDComma:
				iName = Name.COMMA;
				assert iName == Name.makeName(getTokenTextRaw());
				break;
			case TokenIDOpenCurly:
				iName = Name.OPEN_CURLY;
				assert iName == Name.makeName(getTokenTextRaw());
				break;
			case TokenIDOpenCT:
			case TokenIDOpen:
				iName = Name.OPEN_PARENTHESIS;
				assert iName == Name.makeName(getTokenTextRaw());
				break;
			case TokenIDClose:
				iName = Name.CLOSE_PARENTHESIS;
				assert iName == Name.makeName(getTokenTextRaw());
				break;
			case TokenIDHTSep:
				iName = Name.HTSEP;
				assert iName == Name.makeName(getTokenTextRaw());
				break;
			case TokenIDEnd:
				iName = Name.FULL_STOP;
				assert iName == Name.makeName(getTokenTextRaw());
				break;
			default:
				break;
		}
		if (iName == null) {
			iName = Name.makeName(getTokenTextRaw());
		}
		return iName;
	}

	/**
	 * Return a string representing the token type.
	 */
	public static String tokenTypeString(int tokentype) {
		String name = null;
		sw: {
			switch (tokentype) {
				case TokenIDEOF:
					name = "TokenIDEOF"; //$NON-NLS-1$
					break sw;
				case TokenIDDecimalIntegerConstant:
					name = "TokenIDDecimalIntegerConstant"; //$NON-NLS-1$
					break sw;
				case TokenIDBinaryIntegerConstant:
					name = "TokenIDBinaryIntegerConstant"; //$NON-NLS-1$
					break sw;
				case TokenIDOctalIntegerConstant:
					name = "TokenIDOctalIntegerConstant"; //$NON-NLS-1$
					break sw;
				case TokenIDHexadecimalIntegerConstant:
					name = "TokenIDHexadecimalIntegerConstant"; //$NON-NLS-1$
					break sw;
				case TokenIDCharacterCodeConstant:
					name = "TokenIDCharacterCodeConstant"; //$NON-NLS-1$
					break sw;
				case TokenIDFloatNumber:
					name = "TokenIDFloatNumber"; //$NON-NLS-1$
					break sw;
				case TokenIDName:
					name = "TokenIDName"; //$NON-NLS-1$
					break sw;
				case TokenIDNameCT:
					name = "TokenIDNameCT"; //$NON-NLS-1$
					break sw;
				case TokenIDVar:
					name = "TokenIDVar"; //$NON-NLS-1$
					break sw;
				case TokenIDQuotedName:
					name = "TokenIDQuotedName"; //$NON-NLS-1$
					break sw;
				case TokenIDQuotedNameCT:
					name = "TokenIDQuotedNameCT"; //$NON-NLS-1$
					break sw;
				case TokenIDDoubleQuotedList:
					name = "TokenIDDoubleQuotedList"; //$NON-NLS-1$
					break sw;
				case TokenIDComma:
					name = "TokenIDComma"; //$NON-NLS-1$
					break sw;
				case TokenIDClose:
					name = "TokenIDClose"; //$NON-NLS-1$
					break sw;
				case TokenIDHTSep:
					name = "TokenIDHTSep"; //$NON-NLS-1$
					break sw;
				case TokenIDOpenCT:
					name = "TokenIDOpenCT"; //$NON-NLS-1$
					break sw; 
				case TokenIDOpen:
					name = "TokenIDOpen"; //$NON-NLS-1$
					break sw;
				case TokenIDCloseCurly:
					name = "TokenIDCloseCurly"; //$NON-NLS-1$
					break sw;
				case TokenIDCloseCurlyCT:
					name = "TokenIDCloseCurlyCT"; //$NON-NLS-1$
					break sw;
				case TokenIDOpenCurly:
					name = "TokenIDOpenCurly"; //$NON-NLS-1$
					break sw;
				case TokenIDOpenList:
					name = "TokenIDOpenList"; //$NON-NLS-1$
					break sw;
				case TokenIDCloseList:
					name = "TokenIDCloseList"; //$NON-NLS-1$
					break sw;
				case TokenIDCloseListCT:
					name = "TokenIDCloseListCT"; //$NON-NLS-1$
					break sw;
				case TokenIDEnd:
					name = "TokenIDEnd"; //$NON-NLS-1$
					break sw;
				case TokenIDSingleLineComment:
					name = "TokenIDSingleLineComment"; //$NON-NLS-1$
					break sw;
				case TokenIDBracketedComment:
					name = "TokenIDBracketedComment"; //$NON-NLS-1$
					break sw;

				case TokenIDWhitespace:
					name = "TokenIDWhitespace";
					break sw;
				case TokenIDSyntaxError:
					name = "TokenIDSyntaxError"; //$NON-NLS-1$
					break sw;
				case TokenIDInvalid:
					name = "TokenIDInvalid"; //$NON-NLS-1$
					break sw;
				default:
					name = new StringBuilder("UNKNOWN(").append(Integer.toString(tokentype)).append(")").toString(); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
					break sw;
			}
		}
		return name;
	}

	/**
	 * @return the current position translated to model co-ordinates
	 */
	public int getCurrentModelPosition() {
		// Example: with delta -100 and position 107 the model position is 7.
		return iModelStartOffsetDelta + iCurrentPosition;
	}

	/**
	 * @return the current token start position translated to model co-ordinates
	 */
	public int getTokenStartModelPosition() {
		assert iTokenStartPosition >= 0;
		return iModelStartOffsetDelta + iTokenStartPosition;
	}

	/**
	 * @return the length of the current token
	 */
	public int getTokenLength() {
		final int len = iCurrentPosition - iTokenStartPosition;
		assert len >= 0;
		return len;
	}

	public boolean isStrict() { return iStrict; }


	public Scanner setLegacyCharClassification(boolean legacyCharClassification) {
		iLegacyCharClassification = legacyCharClassification;
		return this;
	}

	public boolean isLegacyCharClassification() {
		return iLegacyCharClassification;
	}

	public Scanner setImpliedEND(boolean impliedEnd) {
		// Re-arms the implied end even after an earlier one was consumed.
		this.iImpliedEnd = (byte)(impliedEnd ? 3 : 0);
		return this;
	}

	public boolean isImpliedEND() {
		if (iImpliedEnd != 0) {
			 return true;
		}
		return false;
	}




	/**
	 * True when c2 written directly after c1 would continue the same token, for example 'a','1' or
	 * '+','-'. It is false when either side is layout. Two single or two double quotes stick
	 * together because a doubled quote stays inside the quoted item.
	 */
	public boolean canStickTogether(int c1, int c2) { 
		final Scanner scanner = this;
		boolean result;

		final int class1 = scanner.getCharClass(c1);
		final int class2 = scanner.getCharClass(c2);

		if (class1 == CHAR_CLASS_LAYOUT || class2 == CHAR_CLASS_LAYOUT) { 
			result = false; 
		} else {
			switch (class1) {
				case CHAR_CLASS_ERROR:
				case CHAR_CLASS_UNDECIDED:
					assert Utils.unexpected();
					return false;
				case CHAR_CLASS_LAYOUT:
					return false;
				case CHAR_CLASS_UNDERSCORE_CHAR:
				case CHAR_CLASS_CAPITAL_LETTER:
				case CHAR_CLASS_SMALL_LETTER:
				case CHAR_CLASS_DIGIT:
					switch (class2) {
						case CHAR_CLASS_ERROR:
						case CHAR_CLASS_UNDECIDED:
						case CHAR_CLASS_SOLO_CHAR:
						case CHAR_CLASS_LAYOUT:
						case CHAR_CLASS_BACKSLASH_CHAR:
						case CHAR_CLASS_DOUBLE_QUOTE_CHAR:
							result = false;
							break;
						case CHAR_CLASS_UNDERSCORE_CHAR:
						case CHAR_CLASS_CAPITAL_LETTER:
						case CHAR_CLASS_SMALL_LETTER:
						case CHAR_CLASS_DIGIT:
							result = true;
							break;
						case CHAR_CLASS_SINGLE_QUOTE_CHAR:
						case CHAR_CLASS_BACK_QUOTE_CHAR:
						case CHAR_CLASS_GRAPHIC_CHAR:
							result = false;
							break;
						default:
							result = false;
							assert Utils.unexpected();
					}
					break;
				case CHAR_CLASS_BACKSLASH_CHAR:
				case CHAR_CLASS_GRAPHIC_CHAR: {
					switch (class2) {
						case CHAR_CLASS_BACKSLASH_CHAR:
						case CHAR_CLASS_GRAPHIC_CHAR:
							result = true;
							break;
						default:
							result = false; 
							break;
					}
					break;
				}
				case CHAR_CLASS_SOLO_CHAR:
					result = false; 
					break;
				case CHAR_CLASS_DOUBLE_QUOTE_CHAR:
					result = class2 == CHAR_CLASS_DOUBLE_QUOTE_CHAR;
					break;
				case CHAR_CLASS_SINGLE_QUOTE_CHAR:
					result = class2 == CHAR_CLASS_SINGLE_QUOTE_CHAR;
					break;
				case CHAR_CLASS_BACK_QUOTE_CHAR:
					result = false;
					break;
				default:
					result = false;
					assert Utils.unexpected();
			}
		}
		return result;
	}

	private void setCurrentCharacter(int codePoint) {
		// Only tracked when assertions are enabled
		assert Utils.ignore(iCurrentCodePoint = codePoint);
	}

}
