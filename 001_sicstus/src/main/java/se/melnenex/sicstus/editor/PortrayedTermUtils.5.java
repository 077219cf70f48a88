package se.melnenex.sicstus.editor;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.DefaultLineTracker;
import org.eclipse.jface.text.ILineTracker;
import org.eclipse.jface.text.IRegion;
import se.melnenex.sicstus.core.IPrologElement;
import se.melnenex.sicstus.core.IPrologLoadUnitHandle;
import se.melnenex.sicstus.core.ITerm;
import se.melnenex.sicstus.core.PrologModelException;
import se.melnenex.sicstus.core.model.PrologLoadUnitModel;
import se.melnenex.sicstus.core.model.PrologModelTextElement;
import se.melnenex.sicstus.core.model.Recorder;
import se.melnenex.sicstus.ide.plugin.PluginLog;
import se.melnenex.sicstus.scanner.DirectiveReference;
import se.melnenex.sicstus.scanner.IArithmeticOperationReference;
import se.melnenex.sicstus.scanner.IExternalSymbolReference;
import se.melnenex.sicstus.scanner.IIndexicalReference;
import se.melnenex.sicstus.scanner.IIteratorReference;
import se.melnenex.sicstus.scanner.IName;
import se.melnenex.sicstus.scanner.IQualifiedFunctorReference;
import se.melnenex.sicstus.scanner.IVariableReference;
import se.melnenex.sicstus.scanner.PrePostOrderPrologTextTermVisitor.Parent;
import se.melnenex.sicstus.scanner.Writer;
import se.melnenex.sicstus.ui.utils.RegionUtils;
import se.melnenex.sicstus.utils.Utils;

public class PortrayedTermUtils {

	/**
	 * Computed once per class load. Every assertion check below is skipped entirely when
	 * assertions are disabled for this class.
	 */
	private static final boolean $assertionsOff = ! PortrayedTermUtils.class.desiredAssertionStatus();
	
	/**
	 * Walks clauseTerm once and maps each recorded subterm to its parent. The LinkedHashMap keeps
	 * first-visit order. Terms reported with a null parent, such as the root, never get an entry.
	 */
	public static Map<ITerm, Parent>
	parentMap(ITerm clauseTerm,
			  boolean includeVariables,
			  boolean includeArithmetics,
			  PrologLoadUnitModel model,
			  IProgressMonitor monitor)
	{
		SubMonitor sm = SubMonitor.convert(monitor, 1);
		
		final Map<ITerm, Parent> parentMap = new LinkedHashMap<>();

		@SuppressWarnings("serial")
		Recorder recorder = new Recorder(null, null, null, null) {
			
			private void recordParent(ITerm term, Parent parent) {
				if (parent != null) {
					// A later report of the same term replaces its parent but keeps the term's
					// original position in the map.
					final Parent old = parentMap.put(term, parent);
					Parent trueParent;
					if (!$assertionsOff
						&& (! Utils.ignore(trueParent = PortrayedTermUtils.trueParent(term, parent))
							|| ! Utils.ignore(trueParent))) {
						throw new AssertionError();
					}
					
					if (!$assertionsOff && ! Utils.happens(old != null)) {
						throw new AssertionError();
					}
				}
			}
			
			@Override
			public void recordCallee(IQualifiedFunctorReference predRef,
									 ITerm goal,
									 Parent parent,
									 IPrologLoadUnitHandle puClient)
			{
				recordParent(goal, parent);
			}
			
			@Override
			public boolean isRecordingCallees() {
				return true;
			}
			
			@Override
			public void recordOther(IPrologElement element,
									ITerm other,
									Parent parent,
									IPrologLoadUnitHandle puClient)
			{
				// Arithmetic operands enter the map only with includeArithmetics, and variables
				// only with includeVariables. Directive and indexical references are never
				// recorded. Iterators, external symbols and any other element kind are always
				// recorded.
				if (element instanceof IArithmeticOperationReference) {
					if (!$assertionsOff && ! Utils.expect(parent != null)) {
						throw new AssertionError();
					}
					if (includeArithmetics) {
						recordParent(other, parent);
					}
					if (!$assertionsOff && ! Utils.noop()) {
						throw new AssertionError();
					}
				} else if (element == DirectiveReference.IS_2_DIRECTIVE_REFERENCE) {
					if (!$assertionsOff && ! Utils.noop()) {
						throw new AssertionError();
					}
				} else if (element == DirectiveReference.IF_1_DIRECTIVE_REFERENCE) {
					if (!$assertionsOff && ! Utils.noop()) {
						throw new AssertionError();
					}
				} else if (element == DirectiveReference.ELIF_1_DIRECTIVE_REFERENCE) {
					if (!$assertionsOff && ! Utils.noop()) {
						throw new AssertionError();
					}
				} else if (element == DirectiveReference.ELSE_0_DIRECTIVE_REFERENCE) {
					if (!$assertionsOff && ! Utils.noop()) {
						throw new AssertionError();
					}
				} else if (element == DirectiveReference.ENDIF_0_DIRECTIVE_REFERENCE) {
					if (!$assertionsOff && ! Utils.noop()) {
						throw new AssertionError();
					}
				} else if (element instanceof IIndexicalReference) {
					if (!$assertionsOff && ! Utils.noop()) {
						throw new AssertionError();
					}
				} else if (element instanceof IIteratorReference) {
					recordParent(other, parent);
				} else if (element instanceof IExternalSymbolReference) {
					recordParent(other, parent);
				} else if (element instanceof IVariableReference) {
					if (includeVariables) {
						recordParent(other, parent);
					}
				} else {
					if (!$assertionsOff && ! Utils.unexpected()) {
						throw new AssertionError();
					}
					recordParent(other, parent);
				}
			}
			
			@Override
			public boolean isRecordingOthers() {
				return true;
			}
			
			@Override
			public void recordDCGTerminals(ITerm term, Parent parent) {
				recordParent(term, parent);
			}
			
			@Override
			public void recordReference(IQualifiedFunctorReference ref, ITerm term, Parent parent, IPrologLoadUnitHandle puClient) {
				recordParent(term, parent);
			}
			
			@Override
			public void recordModule(IName moduleArgName, ITerm term, Parent parent, IPrologLoadUnitHandle puClient) {
				recordParent(term, parent);
			}
			
			@Override
			public boolean isRecordingModules() {
				return true;
			}

			@Override
			public boolean isRecordingForeignSymbols() {
				return true;
			}
			
			@Override
			public void recordForeignSymbol(IQualifiedFunctorReference symbolRef,
					ITerm symbolTerm,
					Parent parent,
					IPrologLoadUnitHandle puClient)
			{
				// Goes to the Recorder's own handling, not recordParent, so this override adds no
				// foreign symbol entry to parentMap.
				super.recordForeignSymbol(symbolRef, symbolTerm, parent, puClient);
			}
			
			@Override
			public void recordClause(ITerm term, Parent parent) {
				recordParent(term, parent);
			}
			
			@Override
			public void recordDirective(ITerm term, Parent parent) {
				recordParent(term, parent);
			}
			
			@Override
			public void recordConditional(ITerm term, Parent parent) {
				recordParent(term, parent);
			}
			
			@Override
			public void recordTextColon(ITerm term, Parent parent) {
				recordParent(term, parent);
			}
		};
		EnumSet<PrologModelTextElement.CalleesOption> options = EnumSet.of(PrologModelTextElement.CalleesOption.VISIT_CONTROL, PrologModelTextElement.CalleesOption.NO_REWRITES);
		// Resolves against the model's default module context.
		PrologModelTextElement.getGenericElementCallees(null, clauseTerm, model, model.getDefaultModuleContext(), recorder, sm.newChild(1), options);

		return parentMap;
	}
	
	public static String
	portrayElement(ITerm term,
				   PrologLoadUnitModel model,
				   PortrayInfos portrayInfos,
				   PortraySyntax portraySyntax,
				   boolean implicitEOL,
				   IProgressMonitor monitor)
		throws PrologModelException
	{
		// The whole term is written with writeq. A null limit region means no line is protected
		// from re-indentation.
		final String original = new Writer(portraySyntax, portrayInfos).writeq(term, true);
		IRegion originalLimitRegion = null;
		return portrayElement(original, originalLimitRegion, model, portraySyntax, implicitEOL, monitor);
	}
	
	/*
	 * PORTRAY AND INDENT
	 */
	private static LimitedString
	portrayAndIndentStep(LimitedString ls,
						 PortraySyntax portraySyntax,
						 boolean implicitEOL,
						 PrologLoadUnitModel model,
						 IProgressMonitor monitor)
	{
		SubMonitor sm = SubMonitor.convert(monitor, 2);

		final String tmp = ls.iString;
		
		// Portraying runs before indenting, so the layout is computed on the final portrayed text.
		final LimitedString ls1 = portrayElementFixpoint(ls, portraySyntax, model, sm.split(1));
		final LimitedString ls2 = indentLinesAndFormatLayout(ls1, portraySyntax, implicitEOL, model, sm.split(1));
		// If the input had valid end-of-line handling, the portrayed and indented result must keep
		// it.
		if (!$assertionsOff &&
			validateEOL(tmp, portraySyntax) &&
			! validateEOL(ls2.iString, portraySyntax))
		{
			throw new AssertionError();
		}

		return ls2;
	}
	
	private static LimitedString indentLinesAndFormatLayout
	(LimitedString ls,
	 PortraySyntax portraySyntax,
	 boolean implicitEOL,
	 PrologLoadUnitModel model,
	 IProgressMonitor monitor)
	{
		SubMonitor sm = SubMonitor.convert(monitor, 2);
		
		boolean useLargestGoalColumn = true;
		int commentGoalColumn = portraySyntax.getIndenter().getCommentColumn();

		return indentLinesDoIt20211202(ls, implicitEOL, useLargestGoalColumn, commentGoalColumn, /* indentOnly */false, portraySyntax, sm.split(1));
	}
	
	private static LimitedString
	portrayElementFixpoint(LimitedString ls,
			PortraySyntax portraySyntax,
			PrologLoadUnitModel model,
			IProgressMonitor monitor)
	{
		// Two steps are taken to reach a fixpoint. The assertion below checks that a third step
		// leaves the result equal.
		final int nIter = 2;
		SubMonitor sm = SubMonitor.convert(monitor, nIter);
		LimitedString lsIter = ls;
		for (int i = 0; i < nIter; i++) {
			sm.split(1);
			lsIter = portrayElementStep(lsIter, portraySyntax, model);
		}
		
		if (!$assertionsOff &&
			! Utils.invariant(Objects.equals(lsIter, portrayElementStep(lsIter, portraySyntax, model))))
		{
			throw new AssertionError();
		}
		
		return lsIter;

	}
	
	/**
	 * True only for offsets covered by reg and strictly after its first offset, so reg.getOffset()
	 * itself is excluded. A null offset fails on unboxing.
	 */
	private static boolean inside (IRegion reg, Integer offset)
	{
		if (RegionUtils.covers(reg, offset) && reg.getOffset() < offset) return true;
		return false;
	}

	
	private static LimitedString indentLinesDoIt20211202 (LimitedString ls,
                                                          boolean implicitEOL,
                                                          boolean useLargestGoalColumn,
                                                          int commentGoalColumn,
                                                          boolean indentOnly,
                                                          PortraySyntax portraySyntax,
                                                          IProgressMonitor monitor) {
		try {
			final LimitedString after =
					indentAndFormatLayout20211202 (
												   ls,
												   implicitEOL,
												   useLargestGoalColumn,
												   commentGoalColumn,
												   indentOnly,
												   portraySyntax,
												   monitor);
			return after;
		} catch (BadLocationException e) {
			PluginLog.logError(e);
			if (!$assertionsOff && ! Utils.invariant(false)) {
				throw new AssertionError();
			}
			return ls;
		}
	}

	/*
	 * Adds to protectedLines the lines that lie outside limitRegion, i.e. lines
	 * before it, after it, or whose non-blank text starts after its end.
	 */
	private static Set<Integer>
	protectedLines(String text,
				   IRegion limitRegion,
				   ILineTracker lineTracker,
				   Set<Integer> protectedLines)
		throws BadLocationException
	{
		// With a null limitRegion, the set is returned unchanged, so every line may be
		// re-indented. The same set instance is always returned.
		if (limitRegion != null) {
			final int numberOfLines = lineTracker.getNumberOfLines();
			for (int line = 0; line < numberOfLines; line++) {
				final IRegion info = lineTracker.getLineInformation(line);
				// A line starting before the region is protected even if it reaches into it.
				if (info.getOffset() < limitRegion.getOffset()) {
					protectedLines.add(line);
				} else if (RegionUtils.exclusiveEnd(info) <= RegionUtils.exclusiveEnd(limitRegion)) {
					if (!$assertionsOff && ! Utils.invariant(limitRegion.getOffset() <= info.getOffset()
							&& RegionUtils.exclusiveEnd(info) <= RegionUtils.exclusiveEnd(limitRegion))) {
						throw new AssertionError();
					}
				} else if (RegionUtils.exclusiveEnd(limitRegion) < info.getOffset()) {
					protectedLines.add(line);
				} else {
					if (!$assertionsOff && ! Utils.invariant(limitRegion.getOffset() <= info.getOffset()
							&& info.getOffset() <= RegionUtils.exclusiveEnd(limitRegion))) {
						throw new AssertionError();
					}
					// A line that starts inside the region but runs past its end is protected only
					// when its first non-blank character lies beyond the exclusive end. For region
					// [10,20): a line at 18 with two leading blanks reaches 20 <= 20 and is
					// editable, while three blanks reach 21 and it is protected.
					if (info.getOffset() + leadingWhiteSpaceCount(text, info) <= RegionUtils.exclusiveEnd(limitRegion)) {
						if (!$assertionsOff && ! Utils.noop()) {
							throw new AssertionError();
						}
					} else {
						protectedLines.add(line);
					}
				}
			}
			return protectedLines;
		}
		return protectedLines;
	}

	private static Set<Integer>
	protectedLines(LimitedString ls,
				   ILineTracker lineTracker,
				   Set<Integer> protectedLines)
		throws BadLocationException
	{
		return protectedLines(ls.iString, ls.iLimitRegion, lineTracker, protectedLines);
	}

	/**
	 * Counts whitespace code points from the region start, stopping at the first non-whitespace or
	 * at the region end. An all-blank line yields its whole length.
	 */
	private static int leadingWhiteSpaceCount(String text, IRegion region) {
		int leadingWhiteSpaceCount = 0;
		int c;
		for (int i = region.getOffset(); i < RegionUtils.exclusiveEnd(region); i += Character.charCount(c)) {
			c = text.codePointAt(i);
			if (! Character.isWhitespace(c)) {
				break;
			}
			leadingWhiteSpaceCount++;
		}
		return leadingWhiteSpaceCount;
	}

	public static
	ILineTracker
	lineTracker(CharSequence text) {
		// Lines are split on the tracker's default delimiters: CR, LF and CRLF.
		DefaultLineTracker lineTracker = new DefaultLineTracker();
		lineTracker.set(text.toString());
		return lineTracker;
	}
}
