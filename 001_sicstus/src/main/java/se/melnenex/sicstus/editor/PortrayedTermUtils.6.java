package se.melnenex.sicstus.editor;

import static se.melnenex.sicstus.utils.Utils.expect;
import static se.melnenex.sicstus.utils.Utils.happens;
import static se.melnenex.sicstus.utils.Utils.invariant;
import static se.melnenex.sicstus.utils.Utils.noop;
import static se.melnenex.sicstus.utils.Utils.unexpected;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.ILineTracker;
import org.eclipse.jface.text.IRegion;
import se.melnenex.sicstus.scanner.Token;
import se.melnenex.sicstus.ui.utils.RegionUtils;

public class PortrayedTermUtils {

	/**
	 * Walks the token list. at() sets the current index and returns this for chaining. -1 means
	 * unset.
	 */
	private static class DocState {

		private final List<Token> iTokens;
		private int iCurrentTokenIndex;
		private int iLastPlDocStart;
		private int iLastPlDoc;

		public DocState(List<Token> tokens) {
			iTokens = tokens;
			iCurrentTokenIndex = -1;
			iLastPlDocStart = -1;
			iLastPlDoc = -1;
		}

		public DocState at(int tokenIndex) {
			iCurrentTokenIndex = tokenIndex;
			return this;
		}

	}

	/**
	 * Token range starting at iFirstTokenIndex, holding at least one blank line.
	 */
	private static class BlankLineStretch
	{
		final int iFirstTokenIndex;
		final int iTokenCount;
		final List<BlankLine> iBlankLines;

		BlankLineStretch(int firstTokenIndex, int tokenCount, List<BlankLine> blankLines) {
			assert invariant(firstTokenIndex>=0
							 && tokenCount>0
							 && blankLines!=null
							 && !blankLines.isEmpty());
			iFirstTokenIndex = firstTokenIndex;
			iTokenCount = tokenCount;
			iBlankLines = blankLines;
		}

		@Override
		public String toString() {
			return new StringBuilder
				("BlankLineStretch [iFirstTokenIndex=").append(iFirstTokenIndex)
				.append(", iTokenCount=").append(iTokenCount)
				.append(", iBlankLines=").append(iBlankLines)
				.append("]")
				.toString();
		}
	}

	private static class BlankLine
	{
		final int iIndex;
		final int iLength;
		final List<Token> iTokens;
		final boolean iProtected;
		/**
		 * The flag is stored negated in iProtected.
		 */
		public BlankLine(int index, List<Token> tokens, boolean unprotected) {
			assert invariant(index>=0);
			assert invariant(!tokens.isEmpty());
			iIndex = index;
			iLength = tokens.size();
			iTokens = tokens;
			iProtected = !unprotected;
		}
		@Override
		public String toString() {
			return new StringBuilder
				("BlankLine [iIndex=").append(iIndex)
				.append(", iLength=").append(iLength)
				.append(", iTokens=").append(iTokens)
				.append(", iProtected=").append(iProtected)
				.append("]")
				.toString();
		}
	}


	private static LimitedString indentAndFormatLayout20211202(LimitedString ls,
															   boolean implicitEOL,
															   boolean useLargestGoalColumn,
															   int commentGoalColumn,
															   boolean indentOnly,
															   PortraySyntax portraySyntax,
															   IProgressMonitor monitor)
		throws BadLocationException {
		// One unit goes to indent computation and one to the optional second pass.
		SubMonitor sm = SubMonitor.convert(monitor, 2);
		final String originalText = ls.iString;
		final IRegion limitRegion = ls.iLimitRegion;
		final ILineTracker lineTracker = lineTracker(originalText);
		final Set<Integer> protectedLines = protectedLines(ls, lineTracker, new LinkedHashSet<>());
		final List<Token> allTheTokens = new ArrayList<>();
		final Map<Integer,RelativeTokenIndent> lineIndentReference =
			computeIndent20211202(originalText, lineTracker,
								  portraySyntax,
								  allTheTokens, sm.split(1));
		// When no indent could be computed, the whole result is null.
		if (lineIndentReference==null) { return null; }
		final boolean indentBlankBodyLines = portraySyntax.indentBlankBodyLines();
		final int maximumNumberOfToplevelBlankLines = portraySyntax.maximumNumberOfToplevelBlankLines();
		final int maximumNumberOfBodyBlankLines = portraySyntax.maximumNumberOfBodyBlankLines();
		// The tokens must rebuild the original text exactly, so token offsets index both
		// originalText and limitRegion.
		assert invariant(Objects.equals(ls.iString, getFullText(allTheTokens.toArray(new Token[0]))));
		final List<BlankLineStretch> blankLineStretches = blankLineStretches(allTheTokens, limitRegion, implicitEOL);
		StringBuilder sb = new StringBuilder();
		final PrologIndenter indenter = portraySyntax.getIndenter();
		final int topLevelCommentIndent = indenter.getToplevelCommentIndent();
		boolean useGoalColumnAlsoAtTopLevel = false;
		assert invariant(true);
		final boolean useGoalColumnOnlyAfterCode =
			indenter.getUseGoalColumnOnlyAfterCode();
		boolean useGoalColumn = false;
		int goalColumn = commentGoalColumn;
		int smallestGoalColumnUsed = Integer.MAX_VALUE;
		int largestGoalColumnUsed = Integer.MIN_VALUE;
		boolean seenNonLayout = false;
		int lastBOLIndex = 0;
		int currentVisibleIndent = 0;
		int currentVisibleIndentOffset = 0;
		int currentLine = 0;
		boolean atBOL = true;
		boolean inIndentPrefix = true;
		boolean skippingBlanks = false;
		Map<Token,Integer> tokenLine = new LinkedHashMap<>();
		Map<Token,Integer> tokenVisibleIndents = new LinkedHashMap<>();
		BlankLineStretch currentBlankLineStretch = null;
		int remainingBlankLinesToSkip = 0;
		DocState docState = new DocState(allTheTokens);
		tokenloop:
		for (int i = 0; true; i++) {
			if (!(i < allTheTokens.size())) { break; }
			final boolean atToplevel;
			atToplevel = !seenNonLayout;
			final int maximumNumberOfConsecutiveBlankLines;
			// Before the first non-layout token the top-level limit applies, and after it the body
			// limit.
			maximumNumberOfConsecutiveBlankLines = atToplevel ? maximumNumberOfToplevelBlankLines : maximumNumberOfBodyBlankLines;
			assert invariant(useGoalColumn ? i>0 : true);
			boolean nextAtBol = false;
			Token t = allTheTokens.get(i);
			int tokenVisibleIndentExpected = -1;
			BlankLine currentBlankLine = null;
			if (atBOL) {
				assert invariant(currentVisibleIndent==0);
				assert invariant(!skippingBlanks);
				assert invariant(inIndentPrefix);

				if (currentBlankLineStretch!=null) {
					BlankLineStretch s = currentBlankLineStretch;
					// An index equal to first+count still counts as inside, so the stretch and its
					// remaining budget last through the token right after it.
					if ((s.iFirstTokenIndex>i)
						||(i>(s.iFirstTokenIndex+s.iTokenCount))) {
						currentBlankLineStretch = null;
						remainingBlankLinesToSkip = 0;
					}
				}
				for (BlankLineStretch s : blankLineStretches) {
					if ((s.iFirstTokenIndex>i)
						||(i>(s.iFirstTokenIndex+s.iTokenCount))) { continue; }
					if (s!=currentBlankLineStretch) {
						// entering blank line region
						currentBlankLineStretch = s;
						// The budget is set only when entering a new stretch, so it carries across
						// the lines of that stretch. Example: 5 blank lines with a maximum of 2
						// gives 3 lines to drop. Zero or negative drops nothing.
						remainingBlankLinesToSkip
							= currentBlankLineStretch.iBlankLines.size()
							- maximumNumberOfConsecutiveBlankLines
							;
					}
					break;
				}
				if (currentBlankLineStretch!=null) {
					for (BlankLine bl : currentBlankLineStretch.iBlankLines) {
						if ((bl.iIndex>i)
							||(i>=(bl.iIndex+bl.iLength))) { continue; }
						if (bl.iIndex==i) { currentBlankLine = bl; }
						else {
							assert unexpected();
						}
						break;
					}
					// Only unprotected blank lines are dropped, and only while budget remains. A
					// dropped line still advances currentLine, but its tokens are neither output
					// nor given a recorded indent.
					if (remainingBlankLinesToSkip>0
						&& currentBlankLine!=null
						&& !currentBlankLine.iProtected) {
						// skip
						if (!protectedLines.contains(currentLine)) {
							remainingBlankLinesToSkip--;
							// the loop increment then moves to the token after the blank line
							i = i+currentBlankLine.iLength-1;
							currentLine = currentLine+1;
							// goto next token
							continue tokenloop;
						} else {
							assert unexpected();
						}
					}
				}

				// start indent prefix
				if (protectedLines.contains(currentLine)) {
					assert noop();
				} else {
					int indent = -1;
					if (currentBlankLine!=null && !indentBlankBodyLines) {
						indent = 0;
					} else {
						RelativeTokenIndent indentDescription = lineIndentReference.get(currentLine);
						assert happens(indentDescription==null);
						if (indentDescription!=null) {
							if (indentDescription.isRelative()) {
								Token referenceToken = indentDescription.getReference();
								int delta = indentDescription.getDelta();
								// A relative indent needs the column already recorded for its
								// reference token earlier in this pass. Example: reference at
								// column 4 with delta 2 gives indent 6. If nothing was recorded,
								// indent stays -1 and the line keeps its original leading
								// whitespace.
								Integer referenceTokenIndent = tokenVisibleIndents.get(referenceToken);
								assert expect(referenceTokenIndent!=null);
								if (referenceTokenIndent!=null) { indent = referenceTokenIndent+delta; }
							} else {
								indent = indentDescription.getAbsolute();
							}
						}
					}
					if (indent>=0) {
						String indentString = indenter.indentString(indent);
						sb.append(indentString);
						// The generated prefix replaces the original leading blanks, so the
						// following non-EOL whitespace tokens are dropped until some other token
						// is output.
						skippingBlanks = true;
						currentVisibleIndent = indent;
					}
				}
				// END indent prefix
				// record initial offset to check exactly one (re)definition of currentVisibleColumn during token
				currentVisibleIndentOffset = sb.length();
			} // if (atBOL)
			boolean skip = false;
			if (t.isWhitespace()) {
				if (t.hasEOL()) {
					nextAtBol = true;
				} else {
					skip = skippingBlanks;
				}
			}
			if (skip) {
				assert noop();
			} else {
				skippingBlanks = false;
				if ((sb.length()!=currentVisibleIndentOffset)) {
					// sb has been affected, recompute indentColumn
					currentVisibleIndent = indenter.visualColumn(sb, lastBOLIndex, sb.length());
					currentVisibleIndentOffset = sb.length();
				}
				String tokenText = t.getFullText();
				if (t.isLayout()) {

					if (t.isWhitespace() && !t.hasEOL()) {

						boolean effectivelyAtEOL = false;
						boolean afterEnd;
						int followedByCommentAt;
						// A whitespace token directly before an EOL token is trailing whitespace.
						// One directly before a comment is the comment's lead-in. Only the next
						// token is inspected, since adjacent whitespace tokens are not expected.
						if (i+1<allTheTokens.size()) {
							afterEnd = false;
							int followedByCommentAtTmp = -1;
							for (int j = (i+1); j<allTheTokens.size(); j++) {
								Token q = allTheTokens.get(j);
								if (q.isEOL()) { effectivelyAtEOL = true; break; }
								if (q.isWhitespace()) { assert unexpected(); }
								else {
									if (q.isComment()) { followedByCommentAtTmp = j; }
									break;
								}
							}
							followedByCommentAt = followedByCommentAtTmp;
						} else {
							effectivelyAtEOL = implicitEOL;
							afterEnd = true;
							followedByCommentAt = -1;
						}

						if (afterEnd) {
							assert invariant(followedByCommentAt<0);
							if (indentOnly && !inIndentPrefix) {
								assert noop();
							} else if ((limitRegion!=null) && !RegionUtils.covers(limitRegion, t)) {
								// remove space before limit start
								IRegion limitIntersection = RegionUtils.intersection(limitRegion, t);
								// ^^ null or overlapping
								if (limitIntersection!=null) {
									// Keep only the parts outside the limit. Example: token at
									// offset 10 of length 6, intersection at 12 of length 2, keeps
									// characters 0-2 and 4-6, which is 4 of them.
									tokenText = new StringBuilder(tokenText.substring(0, limitIntersection.getOffset()-t.getOffset())).append(tokenText.substring(RegionUtils.exclusiveEnd(limitIntersection)-t.getOffset(), t.getExclusiveEnd()-t.getOffset())).toString();
									assert invariant(!tokenText.isEmpty());
								}
							} else if (effectivelyAtEOL) {
								tokenText = "";
							} else {
								// ELEMENT ONLY
								boolean EOL_AFTER_ELEMENT = true;
								if (EOL_AFTER_ELEMENT && !indentOnly) {
									tokenText = portraySyntax.getLineDelimiter();
								} else {
									tokenText = " ";
								}
							}
						} else { // not afterEnd
							if (effectivelyAtEOL) {
								assert invariant(followedByCommentAt<0);
								if (indentOnly && !inIndentPrefix) {
									assert noop();
								} else if ((limitRegion!=null) && !RegionUtils.covers(limitRegion, t)) {
									IRegion limitIntersection = RegionUtils.intersection(limitRegion, t);
									if (limitIntersection!=null) {
										tokenText = new StringBuilder(tokenText.substring(0, limitIntersection.getOffset()-t.getOffset())).append(tokenText.substring(RegionUtils.exclusiveEnd(limitIntersection)-t.getOffset(), t.getExclusiveEnd()-t.getOffset())).toString();
									}
								} else {
									tokenText = "";
								}
							} else if (followedByCommentAt>=0) {
								// reindent
								if (indentOnly && !inIndentPrefix) {
									assert noop();
								} else {
									Token comment = allTheTokens.get(followedByCommentAt);
									assert invariant(comment.isComment());
									assert invariant(followedByCommentAt==i+1);
									// With useGoalColumnOnlyAfterCode, a comment alone on its line
									// is not moved to the goal column. Embedded comments are never
									// moved.
									boolean alignThisCommentWithGoalColumn =
										(useGoalColumn
										 &&!( useGoalColumnOnlyAfterCode
											  && inIndentPrefix )
										 && !isEmbeddedComment(followedByCommentAt, allTheTokens)
										 );
									// Top-level alignment applies only before the first non-layout
									// token and only with nothing but whitespace before the
									// comment on its line.
									boolean alignThisCommentAsToplevel = (atToplevel && inIndentPrefix);
									if (alignThisCommentWithGoalColumn || alignThisCommentAsToplevel) {
										int desiredColumn = (alignThisCommentWithGoalColumn ? goalColumn : topLevelCommentIndent);
										IRegion limitIntersection = limitIntersection(t, limitRegion);
										assert invariant(sb.length()==currentVisibleIndentOffset);
										if (limitIntersection.getLength()>0)
										{
											// TODO harmonize string and sequence methods of protected line processing
											// TODO applies also/mostly to multiline comments
											String protectedPrefix = tokenText.substring(0, limitIntersection.getOffset()-t.getOffset());
											String unprotectedMiddle = tokenText.substring(protectedPrefix.length(), RegionUtils.exclusiveEnd(limitIntersection)-t.getOffset());
											String protectedSuffix = tokenText.substring(RegionUtils.exclusiveEnd(limitIntersection)-t.getOffset(), t.getExclusiveEnd()-t.getOffset());
											assert invariant(tokenText.equals(new StringBuilder(protectedPrefix).append(unprotectedMiddle).append(protectedSuffix).toString()));
											sb.append(protectedPrefix);
											tokenText = new StringBuilder(unprotectedMiddle).append(protectedSuffix).toString();
											int unprotectedLengthToUse = 0;
											int unprotectedLengthOld = unprotectedMiddle.length();

											// copy protected suffix to end

											int oldLength = sb.length();
											sb.append(protectedSuffix);
											// The middle whitespace can only shrink here, never
											// grow. Its characters go back one at a time, in front
											// of the protected suffix, until the line reaches
											// desiredColumn. Example: prefix ends at column 30,
											// desired 40, empty suffix, 20 spaces in the middle:
											// 10 are kept.
											while (unprotectedLengthToUse<unprotectedLengthOld) {
												if (!(indenter.visualColumn(sb, lastBOLIndex, sb.length()) < desiredColumn)) {
													break;
												}
												int cp = unprotectedMiddle.codePointAt(unprotectedLengthToUse);
												int charCount = Character.charCount(cp);
												if (charCount==1) {
													sb.insert(oldLength+unprotectedLengthToUse, (char)cp);
												} else {
													assert unexpected();
													sb.insert(oldLength+unprotectedLengthToUse, Character.highSurrogate(cp));
													sb.insert(oldLength+unprotectedLengthToUse+1, Character.lowSurrogate(cp));
												}
												unprotectedLengthToUse += charCount;
											}
											// A single tab can jump past desiredColumn. When
											// nothing follows it, that last tab is dropped, so the
											// comment may land short of the goal column instead of
											// beyond it.
											if ((unprotectedLengthToUse > 0)
												&& (protectedSuffix.length()==0)
												&&(indenter.visualColumn(sb, lastBOLIndex, sb.length())
												   > desiredColumn)) {
												assert invariant(unprotectedMiddle.codePointBefore(unprotectedLengthToUse)==(int)'\t');
												unprotectedLengthToUse -= Character.charCount(unprotectedMiddle.codePointBefore(unprotectedLengthToUse));
											} else {
												assert expect((indenter.visualColumn(sb, lastBOLIndex, sb.length())
															   <=
															   desiredColumn
															   )
															  ||
															  (unprotectedLengthToUse == 0));
											}
											tokenText = new StringBuilder(unprotectedMiddle.substring(0, unprotectedLengthToUse)).append(protectedSuffix).toString();
											// Cut sb back to where it was before the suffix. The
											// kept middle plus the suffix become tokenText and are
											// appended with the normal token output.
											sb.setLength(oldLength);
											{ // ensure:

												if (!((sb.length()==currentVisibleIndentOffset))) {
													// sb has been affected, recompute indentColumn
													currentVisibleIndent = indenter.visualColumn(sb, lastBOLIndex, sb.length());
													currentVisibleIndentOffset = sb.length();
												}
											}
											assert noop();
										} else {
											assert noop();
										}
										assert noop();
									} // END if alignThisCommentWithGoalColumn || alignThisCommentAsToplevel
								}
							}
						} // (!afterEnd) if (afterEnd) {...} else {
					} else if (t.isComment()) {
						boolean alignThisCommentWithGoalColumn =
							(useGoalColumn
							 &&!( useGoalColumnOnlyAfterCode
								  && inIndentPrefix )
							 && !isEmbeddedComment(i, allTheTokens)
							 );
						boolean alignThisCommentAsToplevel = (atToplevel && inIndentPrefix);
						boolean alignWithThisComment = alignThisCommentWithGoalColumn;
						// After a bracketed comment aligned to the goal column, goal-column use is
						// off until the next line break resets it.
						if (alignThisCommentWithGoalColumn && t.isBracketedComment()) {
							useGoalColumn = false;
						}
						if (indentOnly && !inIndentPrefix) {
							assert noop();
						} else {
							// Separate a comment from directly preceding non-whitespace by one
							// space, only when the comment starts in the limit. One space is one
							// column, so both counters advance by one.
							if (sb.length()>0) {
								int cp = sb.codePointBefore(sb.length());
								if ((!Character.isWhitespace(cp))
									&&(limitRegion==null || RegionUtils.touches(limitRegion, t.getOffset()))) {
									sb.append(' ');
									currentVisibleIndent++;
									currentVisibleIndentOffset++;
								}
							}
						}
						assert noop();
						// Actually move this comment with whitespace to the appropriate visible column:
						if (alignThisCommentWithGoalColumn || alignThisCommentAsToplevel) {
							int desiredColumn = (alignThisCommentWithGoalColumn ? goalColumn : topLevelCommentIndent);
							assert invariant(sb.length()==currentVisibleIndentOffset);
							if (indentOnly && !inIndentPrefix) {
								assert noop();
							} else {
								// Padding only moves a comment right. One already past
								// desiredColumn stays where it is.
								if ((limitRegion==null|| RegionUtils.touches(limitRegion, t.getOffset()))
									&& (currentVisibleIndent<desiredColumn)) {
									String indentString = indenter.indentString(currentVisibleIndent, desiredColumn);
									sb.append(indentString);
									currentVisibleIndent = desiredColumn;
									currentVisibleIndentOffset += indentString.length();
								}
							}
							assert noop();
						}

						if (alignWithThisComment) {
							// record alignment
							assert invariant(sb.length()==currentVisibleIndentOffset);
							// Only comments aligned with the goal column feed these bounds. With
							// none, smallest stays at MAX_VALUE and no second pass runs.
							largestGoalColumnUsed = Math.max(largestGoalColumnUsed, currentVisibleIndent);
							smallestGoalColumnUsed = Math.min(largestGoalColumnUsed, smallestGoalColumnUsed);
							assert invariant(sb.length()==currentVisibleIndentOffset);
							// The goal column only grows. Example: goal 40 and a comment ending up
							// at 46 pads later aligned comments to 46.
							if (currentVisibleIndent>goalColumn) {
								goalColumn = currentVisibleIndent;
							}
						}
						if (t.isSingleLineComment()) {
							if (indentOnly) {
								assert noop();
							} else {
								IRegion limitIntersection = limitIntersection(t, limitRegion);
								// Formatting happens only when the comment overlaps the limit.
								// Example: comment at 100 of length 20, intersection 105-115,
								// gives protected prefix 5 and suffix 5.
								if (limitIntersection.getLength()>0) {
									int protectedPrefixLength = limitIntersection.getOffset()-t.getOffset();
									int protectedSuffixLength = t.getExclusiveEnd()-RegionUtils.exclusiveEnd(limitIntersection);
									{
										assert invariant(Objects.equals(t.getFullText(), tokenText));
										tokenText = formatSingleLineComment(tokenText, protectedPrefixLength, protectedSuffixLength, docState.at(i));
									}
								}
							}
						} else if (t.isBracketedComment()) {
							IRegion limitIntersection = limitIntersection(t, limitRegion);
							assert invariant(sb.length()==currentVisibleIndentOffset);
							if (limitIntersection.getLength()>0) {
								int protectedPrefixLength = limitIntersection.getOffset()-t.getOffset();
								int protectedSuffixLenght = t.getExclusiveEnd()-RegionUtils.exclusiveEnd(limitIntersection);
								assert invariant(Objects.equals(t.getFullText(), tokenText));
								// The column must not change while the bracketed comment is
								// formatted. The invariant below checks this.
								tokenVisibleIndentExpected = currentVisibleIndent;
								tokenText = formatBracketedComment(tokenText, currentVisibleIndent, protectedPrefixLength, protectedSuffixLenght, indentOnly, portraySyntax).toString();
							}
							assert noop();
						}
					}
				}
				assert invariant(tokenVisibleIndentExpected>=0
								 ? ((tokenVisibleIndentExpected==currentVisibleIndent)
									&&(sb.length()==currentVisibleIndentOffset))
								 : true);
				{ // recompute as ultra-safe fallback
					if ((sb.length()!=currentVisibleIndentOffset)) {
						// sb has been affected, recompute indentColumn
						currentVisibleIndent = indenter.visualColumn(sb, lastBOLIndex, sb.length());
						currentVisibleIndentOffset = sb.length();
					}
				}
				assert invariant(currentVisibleIndent==indenter.visualColumn(sb, lastBOLIndex, sb.length()));
				// Each token is visited once. These maps give later lines their relative-indent
				// references.
				Object was = tokenVisibleIndents.put(t, currentVisibleIndent);
				assert invariant(was==null);
				was = tokenLine.put(t, currentLine);
				assert invariant(was==null);
				// Fast path: the column advances by the character count only for tokens without
				// line breaks or tabs, and only when sb is unchanged since the last measurement.
				// Example: "foo" at column 8 ends at 11. Otherwise the column is recomputed at the
				// next token.
				if ((tokenText.indexOf('\n')==-1)
					&&(tokenText.indexOf('\r')==-1)
					&&(tokenText.indexOf('\t')==-1)) {
					if (sb.length()==currentVisibleIndentOffset) {
						currentVisibleIndent += tokenText.length();
						currentVisibleIndentOffset += tokenText.length();
					}
				}
				sb.append(tokenText);
				if (t.isWhitespace()) {
					inIndentPrefix = inIndentPrefix && !t.isEOL();
					assert noop();
				} else {
					inIndentPrefix = false;
					if (t.hasEOL()) {
						assert invariant(!nextAtBol);
						// A multi-line token advances the line count by its line breaks. The start
						// of the last line is found by scanning back for a CR or LF.
						currentLine += lineTracker.computeNumberOfLines(tokenText.toString());
						// TODO: dedup
						{   /*
							 * Record lastBOLIndex
							 */
							for (int m = sb.length();m>0;) {
								int cp = sb.codePointBefore(m);
								if ((cp=='\r')
									||(cp=='\n')
									) {
									lastBOLIndex = m;
									break;
								}
								m -= Character.charCount(cp);
							}
						}
					}
				}
			}
			// useGoalColumn
			if (!t.isLayout()) {
				useGoalColumn = true;
				seenNonLayout = true;
			}
			if (nextAtBol) {
				lastBOLIndex = sb.length();
				currentVisibleIndent = 0;
				currentLine++;
				skippingBlanks = false;
				// atToplevel holds the state before this token, so a line ending before any code
				// keeps goal-column alignment off.
				useGoalColumn = !useGoalColumnOnlyAfterCode && !atToplevel; // TODO: intended or?
				inIndentPrefix = true;
			}
			atBOL = nextAtBol;
		}
		// second pass with all goal-column comments aligned to the largest column used
		if (useLargestGoalColumn && (smallestGoalColumnUsed<largestGoalColumnUsed)) {
			return indentAndFormatLayout20211202(ls, implicitEOL, false, largestGoalColumnUsed, indentOnly, portraySyntax, sm.split(1));
		}
		return ls.create(sb.toString());
	}

}
