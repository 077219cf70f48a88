package se.melnenex.sicstus.editor;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.ILineTracker;
import org.eclipse.jface.text.IRegion;
import se.melnenex.sicstus.ui.utils.RegionUtils;
import se.melnenex.sicstus.utils.Utils;

public class PortrayedTermUtils {

	private static CharSequence formatBracketedComment(String tokenText,
			int visibleColumn, 
			int protectedPrefixLength,
			int protectedSuffixLength,
			boolean indentOnly,
			final PortraySyntax syntax) throws BadLocationException {
		final StringBuilder result = new StringBuilder();
		assert Utils.invariant(tokenText.indexOf("/*") == 0
				&& tokenText.lastIndexOf("*/") == tokenText.length() - 2);
		if (isPreciousBracketedComment(tokenText))
			return tokenText;
		
		// opening bracket
		int openingBracketLength;
		{
			// locate opening bracket
			int i;
			for (i = 2; i < tokenText.length() - 2; ) {
				int cp = tokenText.codePointAt(i);
				if (cp != '*') {
					// DOUBLE-BYTE-AWARE
					break;
				}
				i += Character.charCount(cp) ;
			}
			openingBracketLength = i;
		}
		// closing bracket
		int closingBracketLength;
		{
			// locate closing bracket
			int i;
			for (i = tokenText.length() - 2; openingBracketLength < i; ) {
				int cp = tokenText
						.codePointBefore(i);
				if (cp != '*') {
					// DOUBLE-BYTE-AWARE
					break;
				}
				i -= Character.charCount(cp);
			}
			closingBracketLength = tokenText.length() - i;
		}

		assert Utils.invariant(openingBracketLength + closingBracketLength <= tokenText
				.length());
		if (openingBracketLength + closingBracketLength == tokenText.length()) {
			// Don't fill in '*/' in '/*********/' .
			assert Utils.invariant(!spaceInEmptyBracketedComment());
			return tokenText;
		}

		// Line offsets are relative to the start of the token text.
		final ILineTracker lineTracker = lineTracker(tokenText);

		final int nLines = lineTracker.getNumberOfLines();

		final int startColumn = visibleColumn;

		final int finalNl = nLines - 1;
		final int openingAsteriskVisualColumn = startColumn + 1;
		final int minCol = startColumn + bracketedCommentInteriorIndent(syntax);

		// A one-line comment has no interior indent to change.
		if (nLines == 1 && indentOnly)
			return tokenText; // just indent
		
		if (nLines == 1) {
			int k = 0;

			for (int n = openingBracketLength; k < n; ) {
				int ck = tokenText.codePointAt(k);
				k += Character.charCount(ck);
				// DOUBLE-BYTE-AWARE
				result.appendCodePoint(ck);
			}

			// copy the protected prefix as is
			boolean wsSpaceSeen = false;

			// Clamped so the protected prefix never consumes the closing bracket.
			for (int n = Math.min(protectedPrefixLength, tokenText.length()
					- closingBracketLength); k < n;) {
				int ck = tokenText.codePointAt(k);

				k += Character.charCount(ck);
				// DOUBLE-BYTE-AWARE

				result.appendCodePoint(ck);

				wsSpaceSeen = Character.isWhitespace(ck);
			}

			// The freely formatted middle ends at the protected suffix or the closing bracket,
			// whichever starts earlier.
			for (int n = tokenText.length()
					- Math.max(protectedSuffixLength, closingBracketLength); k < n;) {
				int ck = tokenText.codePointAt(k);
				boolean atOpeningAsterisk = k == openingBracketLength;
				int cksize = Character.charCount(ck);
				k += cksize;
				// DOUBLE-BYTE-AWARE

				if (Character.isWhitespace(ck)) {
					if (wsSpaceSeen) {
						assert Utils.noop();
						// collapse runs of whitespace
						continue;
					}
					// Whitespace just before the protected or closing region is dropped when more
					// whitespace follows there.
					if (k == n
							&& Character
									.isWhitespace(tokenText.codePointAt(k))) {
						// trim the last space as well
						assert Utils.noop();
						continue;
					}
					// convert ws to space
					wsSpaceSeen = true;

					result.appendCodePoint(ck == '\t' ? ' ' : ck);
				} else {
					wsSpaceSeen = false;

					if (atOpeningAsterisk)
						result.append(' ');

					result.appendCodePoint(ck);
				}
			}

			for (int n = tokenText.length() - closingBracketLength; k < n;) {
				int ck = tokenText.codePointAt(k);

				if (!Character.isWhitespace(ck)) {
					boolean atOpeningAsterisk = k == openingBracketLength;

					if (atOpeningAsterisk) {
						assert Utils.invariant(!wsSpaceSeen);
						// A space is inserted only where the position lies outside both protected
						// ranges.
						if (protectedPrefixLength <= k
								&& k <= tokenText.length()
										- protectedSuffixLength) {
							result.append(' ');
							wsSpaceSeen = true;
						}
					}
				}

				k += Character.charCount(ck);
				// DOUBLE-BYTE-AWARE
				result.appendCodePoint(ck);
			}

			assert Utils.invariant(k == tokenText.length() - closingBracketLength);

			boolean atOpeningAsterisk = k == openingBracketLength;
			if (!atOpeningAsterisk && !wsSpaceSeen) {
				if (protectedPrefixLength <= k
						&& k <= tokenText.length() - protectedSuffixLength) {
					result.append(' ');
					wsSpaceSeen = true;
				}
			}

			assert Utils.invariant(k == tokenText.length()
					- closingBracketLength);

			while (k < tokenText.length()) {
				int ck = tokenText.codePointAt(k);

				k += Character.charCount(ck);
				// DOUBLE-BYTE-AWARE
				result.appendCodePoint(ck);
			}

			assert Utils.noop();            
            return result;
		}

		PrologIndenter indenter = syntax.getIndenter();

		{
			int k = 0;

			int nBlankContiguousLines = 0;

			for (int line = 0; line < nLines; line++) {
				// set when this all-blank line exceeds the allowed run of blank lines
				boolean avoid = false;

				IRegion lineInfo = lineTracker.getLineInformation(line);
				final String lineDelimiter = lineTracker.getLineDelimiter(line);
				assert Utils.invariant(lineInfo.getOffset() <= k);

				// Clamps the global protected prefix to this line. A prefix of 10 and a line at
				// offset 6, length 8, give 4.
				final int lineProtectedPrefixLength = Math
						.max(
								lineInfo.getOffset(),
								Math
										.min(protectedPrefixLength, RegionUtils
												.exclusiveEnd(lineInfo)))
						- lineInfo.getOffset();
				// Token offset where the protected suffix begins; lines starting after it are left
				// untouched.
				final int pivot = (tokenText.length() - protectedSuffixLength);
				final int lineProtectedEndOffset = Math.max(lineInfo
						.getOffset(), Math.min(RegionUtils
						.exclusiveEnd(lineInfo), pivot));
				final int lineProtectedSuffixLength = (RegionUtils
						.exclusiveEnd(lineInfo) - lineProtectedEndOffset);

				// the final line also keeps its closing bracket
				final int lineSpecialSuffixLength1 = (line == finalNl) ? Math
						.max(lineProtectedSuffixLength,
								closingBracketLength)
						: lineProtectedSuffixLength;
				int indentOnlySuffixLength = 0;
				// Indent-only mode protects everything after the leading whitespace, so only the
				// indent changes; on the first line the opening bracket is not counted.
				if (indentOnly) {
					indentOnlySuffixLength = RegionUtils
							.exclusiveEnd(lineInfo) - skipWhitespace(
							tokenText, lineInfo.getOffset(), RegionUtils
									.exclusiveEnd(lineInfo));
					if (line == 0) {
						indentOnlySuffixLength = Math.min(lineInfo.getLength()
								- openingBracketLength, indentOnlySuffixLength);
					}
				}
				final int lineSpecialSuffixLength = Math
				.max(lineSpecialSuffixLength1, indentOnlySuffixLength);

				assert Utils.invariant(lineProtectedPrefixLength
						+ lineProtectedSuffixLength <= lineInfo.getLength());

				boolean wholeLineIsProtected1;
				boolean wholeLineIsProtected2;
				// The whole line lies inside the protected prefix or after the start of the
				// protected suffix, and is copied unchanged.
				wholeLineIsProtected1 = (RegionUtils.exclusiveEnd(lineInfo) <= protectedPrefixLength);
				wholeLineIsProtected2 = pivot < lineInfo.getOffset();
				boolean wholeLineIsProtected = wholeLineIsProtected1
						|| wholeLineIsProtected2;
				assert Utils
						.invariant(wholeLineIsProtected ? (lineProtectedPrefixLength
								+ lineProtectedSuffixLength == lineInfo
								.getLength())
								: true);
				// Start of this line's output, so a dropped blank line can be truncated back to
				// here.
				int sLineOffset = result.length();

				/* measure leading and trailing whitespace */
				int lineLeadingWhitespaceLength = skipWhitespace(tokenText,
						lineInfo.getOffset(), RegionUtils
								.exclusiveEnd(lineInfo))
						- lineInfo.getOffset();
				int lineTrailingWhitespaceLength;
				{
					int i;
					for (i = RegionUtils.exclusiveEnd(lineInfo); lineInfo
							.getOffset()
							+ lineLeadingWhitespaceLength < i;) {

						int cp = tokenText.codePointBefore(i);

						if (Character.isWhitespace(cp)) {
							i -= Character.charCount(cp);
							// DOUBLE-BYTE-AWARE
						} else
							break;
					}
					lineTrailingWhitespaceLength = RegionUtils
							.exclusiveEnd(lineInfo)
							- i;

				}
				assert Utils.invariant(lineLeadingWhitespaceLength
						+ lineTrailingWhitespaceLength <= lineInfo.getLength());
				boolean allBlankLine = lineLeadingWhitespaceLength
						+ lineTrailingWhitespaceLength == lineInfo.getLength();

				boolean trimThisWhitespaceSpan = false;

				boolean wantSpace;

				if (line == 0) {
					assert Utils.invariant(k == 0);
					// process the initial "/*" .
					for (int n = openingBracketLength; k < n;) {
						int ck = tokenText.codePointAt(k);

						k += Character.charCount(ck);

						// DOUBLE-BYTE-AWARE
						result.appendCodePoint(ck);
					}
					// Asks for one space between the opening bracket and the first text, cancelled
					// once any protected prefix character is copied.
					wantSpace = true;

					// copy the protected prefix as is
					for (int n = lineInfo.getOffset()
							+ lineProtectedPrefixLength; k < n;) {
						int ck = tokenText.codePointAt(k);
						k += Character.charCount(ck);
						// DOUBLE-BYTE-AWARE

						result.appendCodePoint(ck);

						wantSpace = false;
						trimThisWhitespaceSpan = Character.isWhitespace(ck);
					}
				} else {
					assert Utils.invariant(line > 0);
					for (int n = lineInfo.getOffset()
							+ lineProtectedPrefixLength; k < n;) {
						int ck = tokenText.codePointAt(k);

						k += Character.charCount(ck);
						// DOUBLE-BYTE-AWARE

						result.appendCodePoint(ck);

						trimThisWhitespaceSpan = Character.isWhitespace(ck);
					}
					wantSpace = false;
				}
				if (!wholeLineIsProtected) {
					boolean trimNextWhitespaceSpan = true;
					if (line > 0) {
						int nextMinCol = openingAsteriskVisualColumn;
						assert Utils
								.invariant(sLineOffset == result.length() ? line > 0
										: true);

						// lines starting with '*' line up under the opening asterisk
						int column;
						// On the last line, a lone closing bracket or text starting with '*' lines
						// up under the opening asterisk; any other text goes to the interior
						// indent.
						if (line == finalNl) {
							column = (lineLeadingWhitespaceLength + closingBracketLength == lineInfo
									.getLength()) ? nextMinCol
									: (tokenText.charAt(lineInfo.getOffset()
											+ lineLeadingWhitespaceLength) != '*') ? minCol
											: nextMinCol;
						} else if (allBlankLine) {
							// Blank lines get no indent; their whitespace is trimmed as trailing
							// whitespace.
							assert Utils.invariant(!indentBlankCommentLines());
							column = 0;
						} else {
							column = (tokenText.charAt(lineInfo.getOffset()
									+ lineLeadingWhitespaceLength) != '*') ? minCol
									: nextMinCol;
						}
						final int kLineColumn = k - lineInfo.getOffset();
						assert Utils
								.invariant(lineProtectedPrefixLength == kLineColumn);
						// Nothing from this line is written yet and no part of the indent is
						// protected, so a fresh indent is written and the old leading whitespace
						// is dropped by the copy loop below.
						if (sLineOffset == result.length()
								&& Utils.invariant(lineProtectedPrefixLength == 0)
								&& lineLeadingWhitespaceLength <= lineInfo
										.getLength()
										- lineProtectedSuffixLength) {
							assert Utils
									.invariant(lineProtectedPrefixLength == 0
											&& kLineColumn == 0
											&& lineInfo.getLength() >= lineProtectedSuffixLength);

							assert Utils
									.invariant(lineProtectedPrefixLength <= kLineColumn
											&& kLineColumn <= lineInfo
													.getLength()
													- lineProtectedSuffixLength);
							// write a fresh indent; the old leading whitespace is trimmed below
							result.append(indenter.indentString(column));
							trimThisWhitespaceSpan = true;
							wantSpace = false;
						} else if (kLineColumn <= lineLeadingWhitespaceLength) {
							// Visual column the existing leading whitespace reaches.
							final int column1 = indenter.visualColumn(tokenText,
									lineInfo.getOffset(), lineInfo.getOffset()
											+ lineLeadingWhitespaceLength);
							assert Utils
									.invariant(lineProtectedPrefixLength == kLineColumn);
							boolean giveUp;
							if (column == column1) {
								trimNextWhitespaceSpan = false;
								trimThisWhitespaceSpan = false;
								giveUp = false;
							} else {
								StringBuilder oldLeadingWhitespace = new StringBuilder();
								oldLeadingWhitespace.append(tokenText, lineInfo
										.getOffset(), lineInfo.getOffset()
										+ lineLeadingWhitespaceLength);
								// A tab anywhere in the leading whitespace keeps that indentation
								// unchanged.
								int tabIdx = tokenText.indexOf('\t', lineInfo
										.getOffset());
								// leave tab-indented lines alone
								boolean contiguousTabs = tabIdx != -1
										&& tabIdx < lineInfo.getOffset()
												+ lineLeadingWhitespaceLength;
								if (contiguousTabs) {
									giveUp = true;
								} else {
									if (column > column1) {
										result.append(indenter.indentString(column1, column));
									} else if (column < column1) {
										final int lineLeadingWhitespaceProtectedSuffixLength = lineLeadingWhitespaceLength
												- Math
														.min(
																lineLeadingWhitespaceLength,
																lineInfo.getLength()
																		- lineProtectedSuffixLength);
										final int lineUnprotectedLeadingWhitespaceLength = lineLeadingWhitespaceLength
												- (lineProtectedPrefixLength + lineLeadingWhitespaceProtectedSuffixLength);
										assert Utils
												.invariant(lineLeadingWhitespaceLength == lineProtectedPrefixLength
														+ lineUnprotectedLeadingWhitespaceLength
														+ lineLeadingWhitespaceProtectedSuffixLength);
										final int extraneousIndent;
										extraneousIndent = column1 - column;

										// skip the surplus unprotected leading whitespace
										k += Math.min(extraneousIndent,
												lineUnprotectedLeadingWhitespaceLength);
									}
									trimNextWhitespaceSpan = false;
									trimThisWhitespaceSpan = false;
									giveUp = false;
								}
							}
							if (giveUp) {
								trimNextWhitespaceSpan = false;
								trimThisWhitespaceSpan = false;
							}
						} else {
							assert Utils.noop();
						}
					}

					final int exclusiveEnd;

					// Content ends before trailing whitespace or the special suffix, whichever is
					// longer; the suffix is copied verbatim later.
					exclusiveEnd = RegionUtils
							.exclusiveEnd(lineInfo)
							- Math.max(lineTrailingWhitespaceLength, lineSpecialSuffixLength);
					for (int n = exclusiveEnd; k < n;) {
						int ck = tokenText.codePointAt(k);
						k += Character.charCount(ck);

						if (Character.isWhitespace(ck)) {
							if (trimThisWhitespaceSpan) {
								// drop this whitespace
								assert Utils.noop();
							} else if (k == n
									&& Character.isWhitespace(tokenText
											.codePointAt(k))
									&& trimNextWhitespaceSpan) {
								// drop the last whitespace as well
								assert Utils.noop();
							} else {
								result.appendCodePoint(ck == '\t' ? ' ' : ck);
								// After one copied whitespace, the rest of the run is dropped when
								// trimming is on, collapsing runs to one space.
								trimThisWhitespaceSpan = trimNextWhitespaceSpan;
							}
						} else {
							if (wantSpace) {
								result.append(' ');
							}

							result.appendCodePoint(ck);

							trimThisWhitespaceSpan = false;
							trimNextWhitespaceSpan = true;
						}

						wantSpace = false;
					}

					// skip trailing whitespace
					if (lineTrailingWhitespaceLength > lineSpecialSuffixLength) {
						int n = RegionUtils.exclusiveEnd(lineInfo) - lineSpecialSuffixLength;
						while (k < n) {
							int ck = tokenText.codePointAt(k);
							k += Character.charCount(ck);
							assert Utils.invariant(Character.isWhitespace(ck));
						}
					}
					assert Utils.invariant(RegionUtils
							.exclusiveEnd(lineInfo) - lineSpecialSuffixLength <= k);

					assert Utils.invariant(protectedPrefixLength <= k);
					if (indentOnly) {
						assert Utils.noop();
					} else if (!trimThisWhitespaceSpan
							&& (k == tokenText.length()
									- closingBracketLength)) {
						assert Utils.invariant(line == finalNl);
						if (wantSpace && protectedPrefixLength <= k
								&& k <= tokenText.length()
										- protectedSuffixLength) {
							wantSpace = false;

							result.append(' ');
						}
					}
				}

				// append the rest of the line as is
				final int lineEnd = RegionUtils.exclusiveEnd(lineInfo);
				// Copies the protected suffix, the closing bracket or the indent-only suffix
				// verbatim.
				while (k < lineEnd) {
					int ck = tokenText.codePointAt(k);
					if (!Character.isWhitespace(ck)) {
						if (wantSpace && protectedPrefixLength <= k
								&& k <= tokenText.length()
										- protectedSuffixLength) {
							assert Utils.tellme();
							if (k <= tokenText.length() - closingBracketLength) {
								result.append(' ');
							} 
							}
					}
					k += Character.charCount(ck);

					result.appendCodePoint(ck);
					wantSpace = false;
				}

				assert Utils.invariant(allBlankLine
						? (line > 0 && line < finalNl && lineDelimiter != null)
						: true);
				if (lineDelimiter != null) {
					/* handle contiguous blank lines */
					if (allBlankLine) {
						++nBlankContiguousLines;
						int following = 0;
						for (int l = line + 1; l < nLines; ++l) {
							boolean nonWSSeen = false;
							IRegion lInfo = lineTracker.getLineInformation(l);
							int cks;
							for (int m = lInfo.getOffset(); m < RegionUtils
									.exclusiveEnd(lInfo); m += Character
									.charCount(cks)) {
								cks = Character.codePointAt(tokenText, m);
								if (!Character.isWhitespace(cks)) {
									nonWSSeen = true;
									break;
								}
							}
							if (nonWSSeen)
								break;
							following++;
						}
						// Counts this blank line, the earlier blank lines in its run and the blank
						// lines still to come; while that total exceeds the limit, the line is
						// dropped. With a limit of 1 and three blank lines in a row, the first two
						// are dropped and the last is kept.
						if (nBlankContiguousLines + following > maximumNumberOfCommentBlankLines()) 
							{
								avoid = true; 
							}
					}
					else {
						nBlankContiguousLines = 0;
					}
					// A blank line is dropped only when it and its delimiter lie wholly outside
					// both protected ranges, and never in indent-only mode; k still advances past
					// the delimiter, so input and output stay in step.
					if (avoid
							&& protectedPrefixLength <= lineInfo.getOffset()
							&& RegionUtils.exclusiveEnd(lineInfo)
									+ lineDelimiter.length() <= tokenText.length()
									- protectedSuffixLength 
									&& !indentOnly) {
						assert Utils.invariant(indentBlankCommentLines()
								|| result.length() == sLineOffset);

						// drop this blank line together with its delimiter
						result.setLength(sLineOffset);
						assert Utils.invariant(nBlankContiguousLines > 0);

						--nBlankContiguousLines;

						assert Utils.noop();
					} else {
						result.append(lineDelimiter);
					}
					k += lineDelimiter.length();
				}
			}
		}

		return result;
	}

	/**
	 * Return the length of the closing bracket at the end of {@code chars}, that is, the final
	 * <code>"*&#47;"</code> together with any asterisks immediately preceding it.
	 * 
	 * @param chars
	 *            text ending with <code>"*&#47;"</code>
	 * @return the length of the closing bracket, at least 2
	 */
	public static int closingBracketLength(CharSequence chars) {
		assert Utils.invariant(chars.length() >= "*/".length());

		assert Utils.invariant("*/".equals(chars.subSequence(
				chars.length() - 2, chars.length()).toString()));
		int i = chars.length() - 2;
		// Stops at index 0, so the result is always shorter than the text.
		while (i > 0 && chars.charAt(i - 1) == '*') {
			i--;
		}
		int closingBracketLengthL = chars.length() - i;

		assert Utils.invariant(2 <= closingBracketLengthL
				&& closingBracketLengthL < chars.length());
		return closingBracketLengthL;
	}
	
	/**
	 * Offset from left margin when indenting comments.
	 */
	public static int bracketedCommentInteriorIndent(PortraySyntax syntax) {
		// Interior text starts two columns right of the opening asterisk, which sits at the start
		// column plus 1.
		return 3;
	}

	private static int nSpacesAfterProtectedTermLeftBracket() {
		return 1;
	}

	private static int nSpacesBeforeProtectedTermRightBracket() {
		return 1;
	}

	public static boolean isTrimmableTrailingWhitespace(int cp) {
		// Form feed is whitespace but is never trimmed.
		return (Character.isWhitespace(cp) ||
				// CR is in the ISOControl category
				Character.isISOControl(cp))
				// keep FF (page breaks)
				&& cp != 0x0C;
	}
}
