/*
 * Grows the editor selection by one structural step in a Prolog source file. The steps are a
 * comment line, a clause with or without its leading comments, a run of contiguous clauses of one
 * predicate, a run of adjacent directives of the same kind, or a branch or whole block of
 * conditional directives. execute hands the editor, selection and load-unit model to run, which
 * asks expandedSelection for a region. expandedSelection collects candidate regions from the token
 * analysis in getRegionInfo2 and from addSelectionRegions, addTokensRegions and the
 * addEnclosingRegions hook, then keeps the narrowest nested candidate that properly covers the
 * current selection. Repeated invocations therefore widen the selection level by level.
 */
package se.melnenex.sicstus.editor;

import static se.melnenex.sicstus.ui.utils.RegionUtils.covers;
import static se.melnenex.sicstus.ui.utils.RegionUtils.coversProperly;
import static se.melnenex.sicstus.ui.utils.RegionUtils.equal;
import static se.melnenex.sicstus.ui.utils.RegionUtils.exclusiveEnd;
import static se.melnenex.sicstus.ui.utils.RegionUtils.inclusiveEnd;
import static se.melnenex.sicstus.ui.utils.RegionUtils.union;
import static se.melnenex.sicstus.utils.Utils.expect;
import static se.melnenex.sicstus.utils.Utils.invariant;
import static se.melnenex.sicstus.utils.Utils.noop;
import static se.melnenex.sicstus.utils.Utils.tellme;
import static se.melnenex.sicstus.utils.Utils.unexpected;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IRegion;
import org.eclipse.jface.text.ITextSelection;
import org.eclipse.jface.text.Region;
import org.eclipse.ui.texteditor.ITextEditor;

import se.melnenex.sicstus.core.model.PrologLoadUnitModel;
import se.melnenex.sicstus.core.model.PrologModelClause;
import se.melnenex.sicstus.core.model.PrologModelConditionalDirective;
import se.melnenex.sicstus.core.model.PrologModelConditionalDirective.ConditionalDirectiveType;
import se.melnenex.sicstus.core.model.PrologModelDirective;
import se.melnenex.sicstus.core.model.PrologModelElement;
import se.melnenex.sicstus.core.model.PrologModelPredicate;
import se.melnenex.sicstus.core.model.PrologModelTextElement;
import se.melnenex.sicstus.ide.plugin.PluginLog;
import se.melnenex.sicstus.scanner.PrologTextItem;
import se.melnenex.sicstus.scanner.Token;

/**
 * Command handler whose region helpers are static and partly public, so the token analysis can be
 * reused without a handler instance.
 */
public class SelectElementHandler extends AbstractTextEditorHandler {
	
	/**
	 * Both flags are true and exist only to name the boolean arguments at the tokensRegion call
	 * sites.
	 */
	protected static final boolean EXTEND_TO_BOL = true;
	protected static final boolean EXTEND_TO_EOL = true;

	public SelectElementHandler() {
		super();
	}
	
	@Override
	public Object execute(ExecutionEvent event) throws ExecutionException {
		// Each lookup that fails ends the command quietly with null, leaving the selection
		// untouched.
		ITextEditor editor = getTextEditor(event, true);
		if (editor == null) {
			return null;
		}
		ITextSelection selection = getTextSelection(event, true);
		if (selection == null) {
			return null;
		}
		if (!isEnabled()) {
			return null;
		}
		PrologLoadUnitModel model = HandlerUtil.getActiveTextModel(event);
		// Document and model exceptions raised during expansion are logged, not rethrown, so a
		// failed expansion just leaves the selection as it was.
		try {
			run(editor, model, selection);
		} catch (BadLocationException| CoreException e) {
			PluginLog.logError(e);
		}
		return null;
	}

	/**
	 * Shorthand with safeOffset 0 and stray results disallowed.
	 */
	public static RegionInfo getRegionInfo(IDocument document,
			PrologLoadUnitModel model, IRegion selection) throws BadLocationException, CoreException {
		int safeOffset = 0;
		return getRegionInfo(document, model, selection, safeOffset);
	}

	/**
	 * Post-filters the raw analysis: a stray result survives only when allowStray is set and it
	 * really holds stray tokens; otherwise null is returned, as it is for a null document.
	 */
	public static RegionInfo getRegionInfo(IDocument document,
			PrologLoadUnitModel model, IRegion selection, int safeOffset,
			boolean allowStray) throws BadLocationException, CoreException {
		RegionInfo regionInfo = getRegionInfo2(document, model, selection, safeOffset);
		if (regionInfo != null && regionInfo.isStray()) {
			if (allowStray && !(regionInfo.getStrayTokens().isEmpty())) {
				/* OK */
			} else {
				regionInfo = null;
			}
		}
		return regionInfo;
	}

	/**
	 * Stray results are rejected here, so callers of this overload see either a clause-shaped
	 * result or null.
	 */
	public static RegionInfo getRegionInfo(IDocument document,
			PrologLoadUnitModel model, IRegion selection, int safeOffset)
			throws BadLocationException, CoreException {
		boolean allowStray = false;
		return getRegionInfo(document, model, selection, safeOffset, allowStray);
	}
	
	/**
	 * Builds the RegionInfo for the item around the selection. PrologIndenter.regionTokens2 fills
	 * the item's tokens, including whitespace and comments, plus its stray tokens, and returns the
	 * item region. The non-whitespace tokens are then split into leading comments, the clause body
	 * and trailing comments, and the heading, proper, full and combined regions are derived from
	 * that split.
	 */
	static RegionInfo getRegionInfo2(IDocument document,
			PrologLoadUnitModel model, IRegion selection, int safeOffset) throws BadLocationException, CoreException {
		/*
		 * Remember: tokens also includes comments and whitespace!
		 */
		if (document != null) {
			List<Token> allTokens = new ArrayList<>();
			List<Token> strayTokens = new ArrayList<>();
			// Both lists are filled as side effects; the returned region is expected to run from
			// the first to the last collected token, which the next assertion checks.
			IRegion itemRegion = PrologIndenter.regionTokens2(selection,
					document, model, safeOffset, allTokens,
					strayTokens);
			assert expect(allTokens.isEmpty() || equal(union(
					allTokens.get(0), allTokens.get(allTokens.size() - 1)),
					itemRegion));
			// Now filter out whitespace tokens:
			List<Token> tokens = new ArrayList<>(allTokens.size());
			for (Token t : allTokens) {
				if (!t.isWhitespace()) {
					tokens.add(t);
				}
			}
			// After filtering, the list must not end with the end-of-file token, so every token
			// used below has real text.
			assert invariant(tokens.size() <= 0 || !tokens.get(tokens.size()-1).isEOF());
			// Only whitespace or nothing was found, so only the stray tokens are available to
			// build a result from.
			if (tokens.isEmpty()) {
				return new RegionInfo(strayTokens);
			}
			assert invariant(itemRegion != null);
			// tokens contains something (unlike allTokens)
			int n = tokens.size();
			assert invariant(n > 0);
			// Orphan comments are not counted by this method; the value is passed to RegionInfo as
			// 0.
			int numberOfOrphanCommentTokens = 0;
			int numberOfPrefixCommentTokens = 0;
			// Counts the comments that precede the first non-comment token.
			for (Token t : tokens) {
				if (t.isComment()) {
					++numberOfPrefixCommentTokens;
				} else {
					break;
				}
			}
			int numberOfTrailingComments = 0;
			// Counts trailing comments backwards but stops at the prefix boundary, so no token is
			// counted twice. For example, tokens comment, comment, p, :-, q, '.', comment give 2
			// prefix, 1 trailing and 4 non-comment tokens. An all-comment list gives n prefix, 0
			// trailing and 0 non-comment tokens.
			for (int i = tokens.size(); i > numberOfPrefixCommentTokens; --i) {
				Token t = tokens.get(i-1);
				if (t.isComment()) {
					++numberOfTrailingComments;
				} else {
					break;
				}
			}
			int numberOfHeadingTokens = numberOfPrefixCommentTokens;
			assert invariant(n >= numberOfPrefixCommentTokens + numberOfTrailingComments);
			int numberOfNonCommentTokens = n - (numberOfPrefixCommentTokens + numberOfTrailingComments);
			// Leading comments are treated as headers when looking for a non-comment token.
			IRegion headingTokensRegionExtended;
			// The heading starts at the item region start and ends at the end of the line holding
			// the last heading comment. IDocument line information excludes the delimiter, so the
			// end stops before the line break. If the first non-comment token starts earlier on
			// that same line, the heading stops at that token instead.
			if (numberOfHeadingTokens > 0) {
				int headingTokensOffsetExtended = itemRegion.getOffset();
				Token lastHeadingToken = tokens.get(numberOfPrefixCommentTokens-1);
				IRegion headingLastLineInfo = document.getLineInformationOfOffset(lastHeadingToken.getInclusiveEnd());
				int headingExclusiveEnd = exclusiveEnd(headingLastLineInfo);
				int headingTokensRegionExtendedExclusiveEnd;
				if (numberOfNonCommentTokens > 0) {
					// Extend up to the end of the last heading line, but not past the first non-comment token:
					Token firstNonCommentToken = tokens.get(numberOfPrefixCommentTokens);
					if (headingExclusiveEnd <= firstNonCommentToken.getOffset()) {
						headingTokensRegionExtendedExclusiveEnd = headingExclusiveEnd;
					} else {
						headingTokensRegionExtendedExclusiveEnd = firstNonCommentToken.getOffset();
					}
				} else {
					// None non-comment token exists
					// So include the rest of the item region.
					assert unexpected();
					// All tokens are comments, so the heading takes the whole item region.
					headingTokensRegionExtendedExclusiveEnd = exclusiveEnd(itemRegion);
				}
				headingTokensRegionExtended = new Region(
						headingTokensOffsetExtended,
						headingTokensRegionExtendedExclusiveEnd - headingTokensOffsetExtended);
			} else {
				headingTokensRegionExtended = null;
			}
			// Index of the first non-comment token, later handed to RegionInfo as the clause head
			// token.
			int nonCommentTokensIndex = numberOfPrefixCommentTokens;
			IRegion nonCommentTokensRegionProper;
			IRegion nonCommentTokensRegionExtended;
			// The proper region spans exactly the first to the last non-comment token, with no
			// surrounding whitespace or comments.
			if (numberOfNonCommentTokens > 0) {
				// OK there is a non-comment token.
				Token firstNonCommentToken = tokens.get(numberOfPrefixCommentTokens);
				Token lastNonCommentToken = tokens.get(numberOfPrefixCommentTokens +numberOfNonCommentTokens-1);
				int firstNonCommentOffset = firstNonCommentToken.getOffset();
				int lastNonCommentOffsetExclusiveEnd = lastNonCommentToken.getExclusiveEnd();
				nonCommentTokensRegionProper = new Region(
						firstNonCommentOffset,
						lastNonCommentOffsetExclusiveEnd - firstNonCommentOffset);
				int nonCommentTokensRegionExtendedOffset;
				// With a heading, the extended region starts at the beginning of the clause's
				// first line when the heading ends at or before that line start, so indentation is
				// included. When the heading shares that line, it starts at the token itself so it
				// never overlaps the heading. Without a heading it starts at the item region
				// start.
				if (numberOfPrefixCommentTokens > 0) {
					IRegion firstNonCommentTokenLineInfo = 
							document.getLineInformationOfOffset(firstNonCommentOffset);
					if (exclusiveEnd(headingTokensRegionExtended) <= firstNonCommentTokenLineInfo.getOffset()) {
						nonCommentTokensRegionExtendedOffset = firstNonCommentTokenLineInfo.getOffset();
					} else {
						nonCommentTokensRegionExtendedOffset = firstNonCommentOffset;
					}
				} else {
					nonCommentTokensRegionExtendedOffset = itemRegion.getOffset();
				}
				int nonCommentTokensRegionExtendedExlusiveEnd;
				// Trailing comments cut the extended region at the last non-comment token; without
				// them it runs to the item region end and keeps the trailing whitespace.
				if (numberOfTrailingComments > 0) {
					nonCommentTokensRegionExtendedExlusiveEnd = lastNonCommentOffsetExclusiveEnd;
				} else {
					nonCommentTokensRegionExtendedExlusiveEnd = exclusiveEnd(itemRegion);
				}
				nonCommentTokensRegionExtended = new Region(
						nonCommentTokensRegionExtendedOffset,
						nonCommentTokensRegionExtendedExlusiveEnd
								- nonCommentTokensRegionExtendedOffset);
			} else {
				nonCommentTokensRegionProper = nonCommentTokensRegionExtended = null;
			}
			IRegion nonCommentFullRegion;
			// The full region puts the trailing comments back: it starts where the extended region
			// starts and always ends at the item region end.
			if (numberOfNonCommentTokens > 0) {
				int nonCommentFullRegionOffset = nonCommentTokensRegionExtended.getOffset();
				int nonCommentFullRegionExclusiveEnd = exclusiveEnd(itemRegion);
				nonCommentFullRegion = new Region(
						nonCommentFullRegionOffset, nonCommentFullRegionExclusiveEnd - nonCommentFullRegionOffset);
			} else {
				assert invariant(nonCommentTokensRegionExtended == null);;
				nonCommentFullRegion = nonCommentTokensRegionExtended;
			}
			// The heading plus the full region is the item's complete extent. expandedSelection
			// and the predicate and directive code use it when joining items.
			IRegion clauseAndHeadingRegionExtended = 
					union(headingTokensRegionExtended, nonCommentFullRegion);
			// The extended non-comment region is not stored itself; only its offset survives, as
			// the start of the full region.
			return new RegionInfo(
					allTokens, tokens, strayTokens,
					
					nonCommentTokensRegionProper,
					headingTokensRegionExtended,
					nonCommentFullRegion,
					numberOfOrphanCommentTokens,
					
					clauseAndHeadingRegionExtended,
					// Clause head token (also used for predicates)
					(0 < numberOfNonCommentTokens) 
						? tokens.get(nonCommentTokensIndex)
						: null,
					document, model);
		} else {
			return null;
		}
	}


	/**
	 * Returns the region covering tokens index to index+length-1, or null when length is not
	 * positive. When asked, it widens the region to whole lines, but only where no neighbouring
	 * token shares the line.
	 */
	static final IRegion tokensRegion(List<Token> tokens, int index, int length, boolean extendToBOL, boolean extendToEOL, IDocument document) throws BadLocationException {
		if (length > 0) {
			Token firstToken = tokens.get(index);
			Token lastToken = tokens.get(index + (length - 1));
			if (firstToken.isEOF()) {
				// Cannot happen
				assert unexpected();
				return null;
			}
			int regionStart;
			if (extendToBOL) {
				IRegion firstTokenLineInfo = document.getLineInformationOfOffset(firstToken.getOffset());
				int firstTokenBOL = firstTokenLineInfo.getOffset();
				// The previous token reaches into this line, so the region starts at the token to
				// avoid swallowing part of that neighbour.
				if (index > 0 &&
						inclusiveEnd(tokens.get(index-1)) >= firstTokenBOL) {
					regionStart = firstToken.getOffset();
				} else {
					regionStart = firstTokenBOL;
				}
			} else {
				regionStart = firstToken.getOffset();
			}
			int lastTokenInclusiveEnd = inclusiveEnd(lastToken);
			int regionInclusiveEnd;
			if (extendToEOL) {
				IRegion lastTokenLineInfo = document.getLineInformationOfOffset(lastTokenInclusiveEnd);
				int lastTokenInclusiveEOL = inclusiveEnd(lastTokenLineInfo);
				int lastTokenExclusiveEOL = exclusiveEnd(lastTokenLineInfo);
				// The next token starts on the same line, so the region stops at the last token's
				// end.
				if (index + length < tokens.size() && lastTokenInclusiveEOL >= tokens.get(index + length).getOffset()) {
					regionInclusiveEnd = lastTokenInclusiveEnd;
				} else {
					// If the trailing part of the last token's line following length
					// is whitespace, then extend to eol, otherwise not.
					int lastTokenExclusiveEnd = lastTokenInclusiveEnd + 1;
					int lineTrailingLength = Math.max(0, lastTokenExclusiveEOL - lastTokenExclusiveEnd);
					int numberOfTrailingWhitespace =
							numberOfWhiteSpaceAt(document, lastTokenExclusiveEnd, lineTrailingLength);
					if (numberOfTrailingWhitespace == lineTrailingLength) {
						regionInclusiveEnd = lastTokenInclusiveEOL;
					} else {
						regionInclusiveEnd = lastTokenInclusiveEnd;
					}
				}
			} else {
				regionInclusiveEnd = lastTokenInclusiveEnd;
			}
			assert invariant(regionStart <= regionInclusiveEnd);
			// Converts the inclusive end back to a length: start 10 and inclusive end 21 give
			// length 12.
			return new Region(regionStart, 1 + regionInclusiveEnd - regionStart);
		} else {
			return null;
		}
	}

	/** @param offset start position where to check for spaces. 
	 * @param length positive length
	 * */
	public static int numberOfWhiteSpaceAt(IDocument document, int offset, int length) throws BadLocationException {
		// Counts only spaces and tabs from offset onward, stopping at the first other character or
		// after length characters; a length of 0 yields 0.
		int count = 0;
		while (count < length) {
			char c = document.getChar(offset + count);
			if (c != ' ' && c != '\t') {
				break;
			}
			++count;
		}
		return count;
	}
	
	/**
	 * Looks up a directive element at the offset; a lookup failure is logged and, like an element
	 * of another type, yields null.
	 */
	protected static PrologModelDirective getPrologModelDirectiveAt(int offset,
			PrologLoadUnitModel model) {
		PrologModelElement element;
		try {
			element = model.getElement(offset, PrologModelDirective.KIND);
		} catch (CoreException e) {
			PluginLog.logError(e);
			element = null;
		}
		if (!(element instanceof PrologModelDirective)) {
			element = null;
		}
		return (PrologModelDirective)element;
	}

	/**
	 * Resolves the predicate at the offset, first directly as a predicate element and then through
	 * the clause found there. Failures and other element types yield null.
	 */
	protected static PrologModelPredicate getPrologModelPredicateAt(int offset,
			PrologLoadUnitModel model) {
		PrologModelElement element;
		try {
			element = model.getElement(offset, PrologModelPredicate.KIND);
		} catch (CoreException e) {
			PluginLog.logError(e);
			element = null;
		}
		if (!(element instanceof PrologModelPredicate)) {
			element = null;
		}
		// Falls back to the clause at the offset and takes its predicate, so an offset inside any
		// clause still resolves.
		if (element == null) {
			try {
				element = model.getElement(offset, PrologModelClause.KIND);
				if (element instanceof PrologModelClause) {
					PrologModelClause clause = (PrologModelClause) element;
					element = clause.getPredicate();
				}
			} catch (CoreException e) {
				PluginLog.logError(e);
				element = null;
			}
		}
		if (!(element instanceof PrologModelPredicate)) {
			element = null;
		}
		return (PrologModelPredicate)element;
	}
	
	/**
	 * Applies the expansion only when the new region contains the old selection and differs from
	 * it; a smaller or equal region is ignored.
	 */
	protected void run(ITextEditor editor, PrologLoadUnitModel model, ITextSelection selection) throws BadLocationException, CoreException {
		IRegion newSelection = expandedSelection(selection, editor, model);
		if (newSelection != null) {
			IRegion selectionRegion = selectionRegion(selection);
			if (covers(newSelection, selectionRegion)) {
				boolean change = !equal(newSelection, selectionRegion);
				if (change) {
					editor.selectAndReveal(
							newSelection.getOffset(),
							newSelection.getLength());
				}
			}
		}
	}

	protected IRegion expandedSelection(ITextSelection selection, 
			ITextEditor editor, PrologLoadUnitModel model)
					throws BadLocationException, CoreException {
		IDocument document = getDocument(editor);
		IRegion selectionRegion = selectionRegion(selection);
		// Null when the selection does not resolve to a clause-shaped item, for example when only
		// stray tokens are found.
		RegionInfo infoOrNull = getRegionInfo(document, model, selectionRegion);
		List<IRegion> candidateRegions = new ArrayList<>();
		if (infoOrNull != null) {
			assert expect(model == infoOrNull.getModelOrNull());
			// The rest of this method uses the model held by the region info.
			model = infoOrNull.getModelOrNull();
			// Candidates from the item itself: heading plus clause, the clause tokens alone, the
			// clause with trailing comments, and the heading comments.
			candidateRegions.add(infoOrNull.getClauseAndHeadingRegionOrNull());
			candidateRegions.add(infoOrNull.getClauseProperRegionOrNull());
			candidateRegions.add(infoOrNull.getClauseFullRegionOrNull());
			candidateRegions.add(infoOrNull.getHeadingRegionOrNull());
		} else {
			assert tellme();
		}
		// E.g. extend "/* Eq */" to "test_group".
		// Or directives, e.g. "/* :- table p/0 */".
		if (infoOrNull == null
				|| ! coversProperly(infoOrNull.getClauseAndHeadingRegionOrNull(), selectionRegion)) { // avoid trivial results
			addSelectionRegions(selectionRegion,
					candidateRegions, infoOrNull, document, model);
		}
		// Without a clause extent, only comments were found, so single comment lines become the
		// candidates.
		if (infoOrNull != null &&
				// Extend to tokens e.g. "group", or "/* group */"
				infoOrNull.getClauseAndHeadingRegionOrNull() == null
		) {
			addTokensRegions(selectionRegion, infoOrNull, candidateRegions, document);
		}
		// Enclosing element
		addEnclosingRegions(selectionRegion, candidateRegions, model);
		// Find and return smallest element
		IRegion candidate = null;
		// A candidate must properly cover the selection, and it replaces the current pick whenever
		// the pick properly covers it. Among nested candidates the narrowest wins; for example, a
		// caret inside a clause first gets the clause tokens, and the next invocation gets the
		// clause with its heading.
		for (IRegion r : candidateRegions) {
			if (r != null && coversProperly(r, selectionRegion)) {
				if (candidate == null || coversProperly(candidate, r)) {
					candidate = r;
				}
			}
		}
		return candidate;
	}
	
	/**
	 * Overridable hook called after all other candidates are collected and before the narrowest
	 * one is chosen.
	 */
	protected void addEnclosingRegions(IRegion selectionRegion,
			List<IRegion> candidateRegions, PrologLoadUnitModel model) {
		// No enclosing regions are added by default.
	}
	
	/**
	 * Adds one line-widened region for the comment covering the selection, or null if none covers
	 * it. Orphan comments are tried first as a single block.
	 */
	static void addTokensRegions(IRegion selectionRegion, RegionInfo regionInfo, List<IRegion> candidateRegions,
			IDocument document) throws BadLocationException {
		int numberOfOrphanCommentTokens = regionInfo.getNumberOfOrphanCommentTokens();
		List<Token> tokens = regionInfo.getTokens();
		IRegion tokensRegionOrNull = null;
		if (numberOfOrphanCommentTokens > 0) {
			// First try "orphan" comments tokens.
			IRegion orphanCommentRegionExtended = 
					tokensRegion(tokens, 0, numberOfOrphanCommentTokens, EXTEND_TO_BOL, EXTEND_TO_EOL, document); // orphan comments
			if (covers(orphanCommentRegionExtended, selectionRegion)) {
				tokensRegionOrNull = orphanCommentRegionExtended;
			}
		}
		if (tokensRegionOrNull == null) {
			for (int i = 0; i < tokens.size(); ++i) {
				Token t = tokens.get(i);
				// The first token covering the selection is expected to be a comment, since a
				// non-comment token would have produced a clause extent.
				if (covers(t, selectionRegion)) {
					assert expect(t.isComment());
					tokensRegionOrNull = tokensRegion(tokens, i, 1, EXTEND_TO_BOL, EXTEND_TO_EOL, document);
					break;
				}
			}
		}
		// A null entry is allowed here; the selection loop skips nulls.
		candidateRegions.add(tokensRegionOrNull);
	}

	/**
	 * Adds grouping candidates above a single item: the run of clauses of the predicate at the
	 * item, and one or more directive groupings. The clause run is added only when the predicate
	 * is contiguous. The directive candidates are a conditional branch with its enclosing if…endif
	 * block, or a run of adjacent directives of the same class.
	 */
	static void addSelectionRegions(IRegion selectionRegion,
			List<IRegion> selectionRegions,
			RegionInfo regionInfo,
			IDocument document,
			PrologLoadUnitModel model) throws BadLocationException, CoreException {
		
		// Every grouping below needs the model's elements.
		if (model == null) {
			return;
		}
		
		Token clauseProperFirstTokenOrNull;
		if (regionInfo != null) {
			clauseProperFirstTokenOrNull = regionInfo.getClauseProperFirstTokenOrNull();
			// predicate case
			PrologModelPredicate predicate = 
					(clauseProperFirstTokenOrNull != null) ?
							getPrologModelPredicateAt(clauseProperFirstTokenOrNull.getOffset(), model)
							: null;
			if (predicate != null) {
				IRegion fullRegion = predicate.getFullRegion(model);
				if (fullRegion != null) {
					IRegion clauseProperRegion =
							(regionInfo != null) ? regionInfo.getClauseProperRegionOrNull() : null;
					// The predicate must contain the clause under the selection, so an unrelated
					// predicate found at the offset is not used.
					if (clauseProperRegion != null && covers(fullRegion, clauseProperRegion)) {
						if (! predicate.hasDiscontinuities()) {
							// Compute minimum consecutive clause region
							int minOffset = Integer.MAX_VALUE;
							int maxOffset = Integer.MIN_VALUE;
							// Only clauses of this load unit count; the first and last clause
							// start offsets bound the run.
							for (PrologModelClause clause : predicate.getClauses()) {
								if (clause.getModel() == model) {
									minOffset = Math.min(minOffset, clause.getRegion().getOffset());
									maxOffset = Math.max(maxOffset, clause.getRegion().getOffset());
								}
							}
							if (minOffset != Integer.MAX_VALUE) {
								// The run is the union of the first and last clauses' full
								// extents, including their heading comments.
								RegionInfo firstInfo = regionInfo.getRegionInfo(minOffset);
								RegionInfo lastInfo = (minOffset == maxOffset) ? firstInfo
										: regionInfo.getRegionInfo(maxOffset);
								if (firstInfo != null && lastInfo != null) {
									IRegion predRegion = 
											union(firstInfo.getClauseAndHeadingRegionOrNull(),
													lastInfo.getClauseAndHeadingRegionOrNull());
									if (predRegion != null) {
										assert expect(covers(predRegion, fullRegion));
										selectionRegions.add(predRegion);
									}
								}
							}
						} else {
							// TODO: discontinuous regions...?
							assert noop();
						}
					}
				}
			}
		} else {
			clauseProperFirstTokenOrNull = null;
			PrologModelPredicate predicate = null; // unused
		}
		/* Check if the item might be a set of directives.
		 */
		// Conditional case
		PrologModelDirective directive = 
				(clauseProperFirstTokenOrNull != null) ?
							getPrologModelDirectiveAt(clauseProperFirstTokenOrNull.getOffset(), model)
							: null;
		// Directives are taken in the model's order, which the matching helpers below rely on for
		// their nesting levels.
		PrologModelDirective[] directives = model.getDirectives();
		// No directive sits at the item, so the method searches for a conditional pair that
		// brackets the selection. A stack matches if, elif, else and endif, and malformed nesting
		// stops the search. For example, a selection in the body between ":- if(a)." and ":-
		// else." makes the if the chosen directive.
		if (directive == null) {
			List<PrologModelConditionalDirective> stack = new ArrayList<>();
			scan: for (PrologModelDirective d : directives) {
				if (d instanceof PrologModelConditionalDirective) {
					PrologModelConditionalDirective prev = null;
					PrologModelConditionalDirective conditional =
							(PrologModelConditionalDirective)d;
					switch (conditional.getType()) {
					case IF:
						stack.add(conditional);
						break;
					case ELSE:
						if (stack.isEmpty()) {
							assert tellme();
							break scan;
						}
						prev = stack.remove(stack.size()-1);
						if (! (prev.getType() == ConditionalDirectiveType.ELIF
								|| prev.getType() == ConditionalDirectiveType.IF)) {
							assert tellme();
							break scan;
						}
						stack.add(conditional);
						break;
					case ENDIF:
						if (stack.isEmpty()) {
							assert tellme();
							break scan;
						}
						prev = stack.remove(stack.size()-1);
						if (! (prev.getType() == ConditionalDirectiveType.ELIF
								|| prev.getType() == ConditionalDirectiveType.IF
								|| prev.getType() == ConditionalDirectiveType.ELSE)) {
							assert tellme();
							break scan;
						}
						break;
					case ELIF:
						if (stack.isEmpty()) {
							assert tellme();
							break scan;
						}
						prev = stack.remove(stack.size()-1);
						if (! (prev.getType() == ConditionalDirectiveType.ELIF
								|| prev.getType() == ConditionalDirectiveType.IF)) {
							assert tellme();
							break scan;
						}
						stack.add(conditional);
						break;
					default:
						assert unexpected();
						break scan;
					}
					if (prev != null) {
						// The popped directive and the current one enclose the selection, so the
						// popped one opens the branch to select; this break leaves the whole loop.
						if (covers(union(prev.getRegion(), d.getRegion()), selectionRegion)) {
							directive = prev;
							break;
						}
					}
				}
			}
		}
		if (directive != null) {
			if (directive instanceof PrologModelConditionalDirective) {
				PrologModelConditionalDirective conditional = 
						(PrologModelConditionalDirective)directive;
				int i;
				// Finds the directive's position by identity; the index is needed to walk to its
				// matching partners.
				for (i = 0; i < directives.length; ++i) {
					if (directives[i] == directive) {
						break;
					}
				}
				int index = i;
				int openingDirectiveIndex = -1;
				int closingDirectiveIndex = directives.length;
				// An if pairs with the next elif, else or endif at its level, and an endif pairs
				// with the previous branch directive. An elif or else pairs forward, like an if.
				if (conditional.getType() == ConditionalDirectiveType.IF) {
					// Opening
					openingDirectiveIndex = index;
					closingDirectiveIndex = nextMatchingConditional(index, directives);
					assert expect(closingDirectiveIndex < directives.length);
				} else if (conditional.getType() == ConditionalDirectiveType.ENDIF) {
					// Closing
					closingDirectiveIndex = index;
					openingDirectiveIndex = previousMatchingConditional(index, directives);
					assert expect(openingDirectiveIndex >= 0);
				} else {
					openingDirectiveIndex = index;
					closingDirectiveIndex = nextMatchingConditional(index, directives);
					assert expect(closingDirectiveIndex < directives.length);
				}
				PrologModelConditionalDirective openingDirective =
						(PrologModelConditionalDirective)((openingDirectiveIndex >= 0) ? directives[openingDirectiveIndex] : null);
				PrologModelConditionalDirective closingDirective =
						(PrologModelConditionalDirective)((closingDirectiveIndex < directives.length) ? directives[closingDirectiveIndex] : null);
				IRegion openCloseRegion = null;
				IRegion ifEndifRegion = null;

				if (openingDirective != null && closingDirective != null) {
					RegionInfo openingInfo, closingInfo;
					// Reuses the existing analysis when one is available; otherwise both directive
					// regions are analysed from scratch.
					if (regionInfo != null) {
						openingInfo = regionInfo.getRegionInfo(openingDirective.getOffset());
						closingInfo = regionInfo.getRegionInfo(closingDirective.getOffset());
					} else {
						openingInfo = getRegionInfo(document, model, openingDirective.getRegion());
						closingInfo = getRegionInfo(document, model, closingDirective.getRegion());
					}
					if (openingInfo != null && closingInfo != null) {
						// Also compute the region which covers the whole if ... endif.
						int previousIndex;
						// Walks back through matching branch directives until an if is reached.
						// For if(0) elif(1) else(2) endif(3) with the elif as opening, this steps
						// from 1 to 0.
						for (previousIndex = openingDirectiveIndex;
								previousIndex >= 0
								&& ((PrologModelConditionalDirective)directives[previousIndex]).getType() != ConditionalDirectiveType.IF;
								previousIndex = previousMatchingConditional(previousIndex, directives)) {
							;
						}
						int ifIndex = previousIndex;
						assert expect(ifIndex >= 0);
						int nextIndex;
						// Walks forward in the same way to the endif; from the elif above it steps
						// 1, 2, 3.
						for (nextIndex = openingDirectiveIndex;
								nextIndex < directives.length
								&& ((PrologModelConditionalDirective)directives[nextIndex]).getType() != ConditionalDirectiveType.ENDIF;
								nextIndex = nextMatchingConditional(nextIndex, directives)) {
							;
						}
						int endifIndex = nextIndex;
						assert expect(endifIndex < directives.length);
						PrologModelConditionalDirective ifDirective;
						RegionInfo ifInfo;
						// Reuses the already computed region info when the if or endif is the
						// opening or closing directive itself.
						if (ifIndex == openingDirectiveIndex) {
							ifDirective = openingDirective;
							ifInfo = openingInfo;
						} else if (ifIndex >= 0) {
							assert noop();
							ifDirective = (PrologModelConditionalDirective)directives[ifIndex];
							ifInfo = openingInfo.getRegionInfo(ifDirective.getOffset());
						} else {
							ifDirective = null;
							ifInfo = null;
						}
						PrologModelConditionalDirective endifDirective;
						RegionInfo endifInfo;
						if (endifIndex == closingDirectiveIndex) {
							endifDirective = closingDirective;
							endifInfo = closingInfo;
						} else if (endifIndex < directives.length) {
							assert noop();
							endifDirective = (PrologModelConditionalDirective)directives[endifIndex];
							endifInfo = openingInfo.getRegionInfo(endifDirective.getOffset());
						} else {
							endifDirective = null;
							endifInfo = null;
						}
						// The branch region runs from the opening directive's extent to the
						// closing one's; the block region runs from if to endif.
						openCloseRegion =
								union(
										openingInfo.getClauseAndHeadingRegionOrNull(),
										closingInfo.getClauseAndHeadingRegionOrNull());
						if (ifInfo != null && endifInfo != null) {
							IRegion ifRegion = ifInfo.getClauseAndHeadingRegionOrNull();
							IRegion endifRegion = endifInfo.getClauseAndHeadingRegionOrNull();
							if (ifRegion != null && endifRegion != null) {
								ifEndifRegion = union(ifRegion,
										endifRegion);
							}
						}
					}
				}
				// Both may be null; nulls are skipped when the final region is chosen.
				selectionRegions.add(openCloseRegion);
				selectionRegions.add(ifEndifRegion);
			} else if (regionInfo != null) {
				// A plain directive is grouped with neighbouring directives only if they are also
				// consecutive text items, so an intervening clause breaks the run.
				PrologTextItem[] items = model.getItems();
				// Directive item case
				int i;
				for (i = 0; i < directives.length; ++i) {
					if (directives[i] == directive) {
						break;
					}
				}
				assert expect(i < directives.length);
				PrologModelTextElement directiveModelTextElement =
						directive.getTextElement();
				int j;
				// Finds the first item at or after the directive's text; the check below requires
				// an exact offset and length match.
				for (j = 0; j < items.length; ++j) {
					if (items[j].getOffset() >= directiveModelTextElement.getOffset()) {
						break;
					}
				}
				if (i < directives.length && j < items.length
						&& items[j].getOffset() == directiveModelTextElement.getOffset()
						&& items[j].getLength() == directiveModelTextElement.getLength()
						) {
					// OK, we have found the correct directive.
					// Find related directives.
					int minIndex, maxIndex;
					// minIndex and maxIndex bound the adjacent directives of the same class around
					// position i.
					for (minIndex = i; 0 < minIndex; --minIndex) {
						if (! isSameTypeDirective(directive, directives[minIndex-1])) {
							break;
						}
					}
					for (maxIndex = i; maxIndex < directives.length-1; ++maxIndex) {
						if (! isSameTypeDirective(directive, directives[maxIndex+1])) {
							break;
						}
					}
					// Extend backwards while directives and items stay in step:
					int minSpan = 0;
					// Steps backwards while the directive and the item at the same relative step
					// occupy the same text; minSpan ends as zero or negative.
					while (true) {
						int span = minSpan - 1;
						int directiveIndex = i + span;
						int itemIndex = j + span;
						if (directiveIndex < minIndex || directiveIndex > maxIndex
								|| itemIndex < 0
								|| items[itemIndex].getOffset() != directives[directiveIndex].getOffset()
								|| items[itemIndex].getLength() != directives[directiveIndex].getLength()) {
							break;
						}
						minSpan = span;
					}
					// Extend forwards while directives and items stay in step:
					int maxSpan = 0;
					// Steps forwards in the same way, so three consecutive same-class directive
					// items give a span from 0 to 2 when i is the first of them.
					while (true) {
						int span = maxSpan + 1;
						int directiveIndex = i + span;
						int itemIndex = j + span;
						if (directiveIndex < minIndex || directiveIndex > maxIndex
								|| itemIndex < 0
								|| items[itemIndex].getOffset() != directives[directiveIndex].getOffset()
								|| items[itemIndex].getLength() != directives[directiveIndex].getLength()) {
							break;
						}
						maxSpan = span;
					}
					// The group extends from the first to the last matched item, including their
					// heading comments.
					int minOffset = items[j+minSpan].getOffset();
					int maxOffset = items[j+maxSpan].getOffset();
					RegionInfo firstInfo = regionInfo.getRegionInfo(minOffset);
					RegionInfo lastInfo = (minOffset == maxOffset) ? firstInfo
							: regionInfo.getRegionInfo(maxOffset);
					if (firstInfo != null && lastInfo != null) {
						IRegion directivesRegion = 
								union(firstInfo.getClauseAndHeadingRegionOrNull(),
										lastInfo.getClauseAndHeadingRegionOrNull());
						selectionRegions.add(directivesRegion);
					}
				}
			}
		}
	}
	
	/**
	 * Returns the index of the elif, else or endif that continues or closes the branch opened at
	 * i, or directives.length if none exists. Each directive first lowers the level if it closes
	 * one, is tested at zero, and then raises it if it opens one, so a nested elif or else leaves
	 * the level unchanged. For if(0) if(1) endif(2) endif(3) starting at 0, the levels run 2, 1,
	 * 0, and 3 is returned.
	 */
	static int nextMatchingConditional(int i, PrologModelDirective[] directives) {
		assert invariant(directives[i] instanceof PrologModelConditionalDirective
					&& ((PrologModelConditionalDirective)directives[i]).getType() != ConditionalDirectiveType.ENDIF);
		PrologModelConditionalDirective openDirective =
				(PrologModelConditionalDirective)directives[i];
		int level = 1;
		for (int j = i+1; j < directives.length; ++j) {
			if (directives[j] instanceof PrologModelConditionalDirective) {
				PrologModelConditionalDirective next =
						(PrologModelConditionalDirective)directives[j];
				switch (next.getType()) {
				case IF:
					break;
				case ELIF:
				case ELSE:
				case ENDIF:
					--level;
					break;
				default:
					assert unexpected();
					return directives.length;
				}
				if (level == 0) {
					// After an else, only an endif may follow at the same level; anything else
					// ends the search without a match.
					if (openDirective.getType() == ConditionalDirectiveType.ELSE
							&& next.getType() != ConditionalDirectiveType.ENDIF) {
						assert tellme();
						break;
					}
					return j;
				}
				switch (next.getType()) {
				case IF:
				case ELIF:
				case ELSE:
					++level;
					break;
				case ENDIF:
					break;
				default:
					assert unexpected();
					return directives.length;
				}
			}
		}
		return directives.length;
	}
	
	/**
	 * Mirror of nextMatchingConditional, scanning backwards from a non-if directive for the if,
	 * elif or else that opened its branch; it returns -1 when none is found. For if(0) else(1)
	 * endif(2) starting at 2, the else at 1 is returned.
	 */
	static int previousMatchingConditional(int i, PrologModelDirective[] directives) {
		assert invariant(directives[i] instanceof PrologModelConditionalDirective
					&& ((PrologModelConditionalDirective)directives[i]).getType() != ConditionalDirectiveType.IF);
		PrologModelConditionalDirective closeDirective =
				(PrologModelConditionalDirective)directives[i];
		int level = 1;
		for (int j = i-1; j >= 0; --j) {
			if (directives[j] instanceof PrologModelConditionalDirective) {
				PrologModelConditionalDirective previous =
						(PrologModelConditionalDirective)directives[j];
				switch (previous.getType()) {
				case IF:
				case ELSE:
				case ELIF:
					--level;
					break;
				case ENDIF:
					break;
				default:
					assert unexpected();
					return -1;
				}
				if (level == 0) {
					// An else cannot be preceded at the same level by another else, so that case
					// counts as no match.
					if (closeDirective.getType() == ConditionalDirectiveType.ELSE
							&& previous.getType() == ConditionalDirectiveType.ELSE) {
						assert tellme();
						return -1;
					}
					return j;
				}
				switch (previous.getType()) {
				case IF:
					break;
				case ELSE:
				case ENDIF:
				case ELIF:
					++level;
					break;
				default:
					assert unexpected();
					return -1;
				}
			}
		}
		return -1;
	}
	
	/**
	 * Two directives count as the same type only when their runtime classes are identical.
	 */
	static boolean isSameTypeDirective(PrologModelDirective d1, PrologModelDirective d2) {
		if (d1.getClass() == d2.getClass()) {
			return true;
		} else {
			return false; // TODO: see if contained classes are equal
		}
	}	
}
