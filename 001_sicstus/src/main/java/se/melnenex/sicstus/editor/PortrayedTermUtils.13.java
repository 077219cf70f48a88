package se.melnenex.sicstus.editor;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.ILineTracker;
import se.melnenex.sicstus.core.ITerm;
import se.melnenex.sicstus.ide.plugin.PluginLog;
import se.melnenex.sicstus.scanner.Name;
import se.melnenex.sicstus.scanner.Scanner;
import se.melnenex.sicstus.scanner.Term;
import se.melnenex.sicstus.scanner.Writer;
import se.melnenex.sicstus.utils.Utils;

/**
 * Static helpers for the whitespace around portrayed terms and for checking whether a subterm
 * spanned one line in the original text.
 */
public class PortrayedTermUtils {

	/* Whitespace around terms and operator names */
	
	
	
	private static void setWhitespaceAround(ITerm term,
			PortrayInfos portrayInfos,
			int n_spaces_before,
			int n_spaces_after,
			boolean aggressiveReplaceWhitespace)
	{			
		// When the term is bracketed, the whitespace goes outside the brackets, before the opening
		// one and after the closing one, never between a bracket and the term.
		PortrayedBracketPair brackets = portrayInfos.getOuterBracketPair(term);
		Object pre; // The first key belonging to term
		Object post; // The last key belonging to term
		if (brackets != null) {
			pre = brackets.getPreBracket();
			post = brackets.getPostBracket();
		} else {
			pre = term;
			post = term;
		}
		setWhitespaceBefore(pre,
				portrayInfos,
				n_spaces_before,
				aggressiveReplaceWhitespace);
		setWhitespaceAfter(post,
				portrayInfos,
				n_spaces_after,
				aggressiveReplaceWhitespace);
	}
		
	/**
	 * The term must be compound. A quoted name always needs a space; otherwise only the scanner
	 * character class of the name's first code point decides.
	 */
	private static boolean operatorNameNeedsSpace(ITerm term,
			PortrayInfos portrayInfos,
			PortraySyntax portraySyntax) {
		
		assert Utils.invariant(Term.isCompound(term));
		
		boolean alphanumericOperatorNameNeedsSpace = true; // E.g., '<alphanum> <othernname>'
		boolean quotedOperatorNameNeedsSpace = true; // E.g., '"..." ;'
		// E.g., '<solo> :' -- definitely needs a space since '<solo>:' has a chance of becoming a new operator name
		boolean soloOperatorNameNeedsSpace = false;		
		boolean symbolicOperatorNameNeedsSpace = false; // E.g., '#< :' -- needs a space since '#<:' is a potential new operator name
		boolean commaOperatorNeedsSpace = false; // E.g., ', :'
		
		Writer writer = new Writer(portraySyntax, portrayInfos);
		
		String nameString = portrayInfos.getNameString(term);
		String stringToBeWritten = null;
		if (nameString != null) {
			// The emptiness check keeps codePointAt from throwing on an empty name string.
			if (!nameString.isEmpty() && nameString.codePointAt(0) == '\'') {
				return true; // A quoted name string
			}
			stringToBeWritten = nameString;
		} else {
			if (Term.isCompound(term, Name.COMMA, 2)) {
				return commaOperatorNeedsSpace;
			}
			if  (writer.needQuotes(term.getName())) {
				return quotedOperatorNameNeedsSpace;
			}
			stringToBeWritten = term.getName().getString();
			// A name with no string, such as the empty list or curly name, is not expected here
			// and yields false.
			if (stringToBeWritten == null) {
				if (Name.EMPTY_LIST.equals(term.getName()) || Name.EMPTY_CURLY.equals(term.getName())) {
					assert Utils.unexpected();
					return false;
				}
				assert Utils.invariant(false);
				return false;
			}

		}
		
		assert Utils.invariant(!stringToBeWritten.isEmpty());
		// With assertions disabled, an empty name returns false instead of throwing at codePointAt
		// below.
		if (stringToBeWritten.isEmpty()) {
			return false;
		}
		
		Scanner scanner = Scanner.builder().withSyntax(writer.getSyntax()).build();
		int firstCodePoint = stringToBeWritten.codePointAt(0);
		
		// Character classes are those returned by Scanner.getCharClass
		switch (scanner.getCharClass(firstCodePoint)) {
		case 0 :
			assert Utils.unexpected();
			return true;
		case 1 :
			return true;
		case 2 :
		case 3 :
		case 4 :
		case 5 :
			assert Utils.invariant(false);
			return false; // By assumption; cannot occur
		case 6 :
			return false;
		case 7 :
			return false;
		case 8 :
			return false;
		case 9 :
		case 10 :
		case 11 :
			assert Utils.invariant(false);
			return false; // By assumption; cannot occur
		case 12 :
			assert Utils.invariant(false);
			return false; // By assumption; cannot occur
		// An unknown character class errs towards writing a space.
		default :
			assert Utils.invariant(false);
			return true; // Safety
		}
		
	}
	
	/* Single-line checking */
	
	private static boolean isSingleLine(ITerm subTerm, Term originalTerm,
			ILineTracker originalLineTracker) {
		boolean singleLineArg = false;
		try {
			int[] argIndices = PortrayedTermUtils.originalSubTermLineSpan(subTerm, originalTerm, originalTerm, originalLineTracker);
			// The subterm counts as single-line only when its first and last original lines are
			// equal. A BadLocationException is logged and counts as multi-line.
			if (argIndices[0] == argIndices[1]) {
				singleLineArg = true;
			}
		} catch (BadLocationException e1) {
			PluginLog.logError(e1);
		}
		return singleLineArg;
	}
}
