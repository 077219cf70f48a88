/*
 * Static helpers for rewriting Prolog terms in the editor: they parse source into a PrologTextItem
 * with comments and white space kept as tokens, map a caret offset across a text replacement, and
 * build or remove ','/2 conjunction cells and '.'/2 list cells. The rewriting helpers do not
 * change terms in place; they record in a caller-supplied substitutions map which existing term is
 * to be replaced by which new one, finding terms by identity through findParent. Fresh variable
 * names come from nextName, which needs ensureNameInfo to have registered the base name first in
 * the shared nameNextIndex map.
 */
package se.melnenex.sicstus.editor;

import com.github.krukow.clj_lang.PersistentHashSet;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.jface.text.IRegion;
import org.eclipse.jface.text.Region;

import se.melnenex.sicstus.core.CallableTerm;
import se.melnenex.sicstus.core.ITerm;
import se.melnenex.sicstus.scanner.IName;
import se.melnenex.sicstus.scanner.LayoutWrapper;
import se.melnenex.sicstus.scanner.Name;
import se.melnenex.sicstus.scanner.Parser;
import se.melnenex.sicstus.scanner.PortrayInfo;
import se.melnenex.sicstus.scanner.PrologTextItem;
import se.melnenex.sicstus.scanner.Scanner;
import se.melnenex.sicstus.scanner.Syntax;
import se.melnenex.sicstus.scanner.Term;
import se.melnenex.sicstus.scanner.TokenStream;
import se.melnenex.sicstus.ui.utils.RegionUtils;
import se.melnenex.sicstus.utils.Pair;
import se.melnenex.sicstus.utils.Utils;

public final class RewriteTermUtils {
    static final IName DEFAULT_VARIABLE_NAME = Name.makeName("Var");
    static final Term[] NO_TERMS = new Term[0];

    private RewriteTermUtils() {}

    /**
     * Returns only the first text item of source; anything after it is not read.
     */
    public static PrologTextItem parse(String source, Syntax syntax) {
        return createParser(source, syntax).nextPrologTextItem();
    }

    /**
     * Maps offset, a document position at or after replaceRegion's start, to its position after
     * the region's text is replaced by newText, or returns -1; source is indexed as if its index 0
     * lay at replaceStart. Example: source "foo(X)", replaceRegion (10,6), sourceRegion (0,6),
     * newText "foo(X, Y)": offset 14 gives prefix "foo(", kept at the start, so 14; offset 16
     * gives prefix "foo(X)", not kept, and an empty suffix, so 9 + 10 = 19.
     */
    public static int translatePosition(int offset, String source, String newText, IRegion replaceRegion, IRegion sourceRegion) {
    	assert Utils.invariant(RegionUtils.covers(new Region(0, source.length()), sourceRegion));
    	final int sourceEnd;
    	{
    		int sourceEnd1 = RegionUtils.exclusiveEnd(sourceRegion);
    		sourceEnd = sourceEnd1;
    	}
    	final int absOffset = offset;
    	final int replaceStart = replaceRegion.getOffset();
    	final int replaceLength = replaceRegion.getLength();
    	assert Utils.expect(absOffset >= replaceStart);
    	// An offset before the replaced region cannot be mapped.
    	if (absOffset < replaceStart) {
    	    return -1;
    	}
    	final int relOffset = absOffset - replaceStart;

    	final int regionStart;
    	final int regionEnd;
    	{
    	    int regionStart1 = 0;
    	    int regionLength = replaceLength;
    	    int regionEnd1 = RegionUtils.exclusiveEnd(regionStart1, regionLength);
	        regionStart = regionStart1;
    	    regionEnd = regionEnd1;
    	}
    	final int newStart = 0;
    	final int newEnd = newText.length();

    	final int newOffset;
    	assert Utils.invariant(regionStart >= 0);
        // Only offsets inside the replaced span, both ends included, are translated; any other
        // offset returns -1.
        if (regionStart <= relOffset && relOffset <= regionEnd) {
    		String prefix = source.substring(regionStart, relOffset);
    		String suffix = source.substring(relOffset, sourceEnd);
    		String newSource = newText.substring(newStart, newEnd);
    		// keep the position relative to an unchanged prefix or suffix
    		if (newSource.startsWith(prefix)) {
    			newOffset = newStart + prefix.length();
    		} else if (newSource.endsWith(suffix)) {
    			newOffset = newEnd - suffix.length();
			} else {
			    newOffset = -1;
			    assert Utils.happens();
			}
    		if (newOffset >= 0) {
    			return replaceStart + newOffset;
    		}
    		assert Utils.noop();
    	} else {
            assert Utils.noop();
    	}
    	return -1;
    }

    /**
     * The scanner tokenizes comments and white space, so the parsed item carries its layout.
     */
    private static Parser createParser(String source, Syntax syntax) {
        final boolean TOKENIZE_COMMENTS = true;
        final boolean TOKENIZE_WHITESPACE = true;
        Scanner scanner = Scanner.builder().withTokenizeComments().withTokenizeWhiteSpace()
                .withSyntax(syntax).withSource(source).build();
        Parser parser = new Parser(new TokenStream(scanner), syntax);
        return parser;
    }

    /**
     * Builds a right-nested ','/2 chain of items ending in tail; with a null tail the last item
     * becomes the innermost right argument. Example: items [a,b] and tail T give ','(a, ','(b,
     * T)), and newListCells receives the inner cell before the outer. Empty items returns tail
     * unchanged, and tail is mapped to the result in substitutions only when it is non-null.
     */
    public static ITerm insertBeforeCommaList_UNUSED_POSSIBLY_BROKEN(
            List<ITerm> items,
            ITerm tail,
            Map<ITerm, ITerm> substitutions,
            Collection<ITerm> newListCells) {
        int n = items.size();
        if (items.isEmpty()) {
            return tail;
        }
        int i = n - 1;
        ITerm newBody = tail == null ? items.get(i--) : tail;
        while (i >= 0) {
            ITerm goal = items.get(i--);
            newBody = CallableTerm.create(Name.COMMA, goal, newBody);
            if (null != newListCells) {
                newListCells.add(newBody);
            }
        }
        if (null != tail && null != newBody) {
            if (null != substitutions) {
                substitutions.put(tail, newBody);
            }
        }
        return newBody;
    }
    /**
     * Same construction without recording cells or substitutions.
     */
    public static ITerm insertBeforeCommaList_UNUSED_POSSIBLY_BROKEN(List<ITerm> items, ITerm tail) {
        return insertBeforeCommaList_UNUSED_POSSIBLY_BROKEN(items, tail, null, null);
    }
    /**
     * Records in substitutions how to insert items right after target inside term's conjunction.
     * If target is the left argument of a ','/2 cell, that cell's right argument is replaced by
     * the items chained in front of it; otherwise target itself is replaced by ','(target,
     * items...). Example: in (a, b), target a with items [x] maps b to (x, b), while target b maps
     * b to (b, x). The second case reads items.get(n - 1) unconditionally, so items must be
     * non-empty there.
     */
    public static void insertAfterCommaListElement(List<ITerm> items, ITerm target,
            ITerm term,
            Map<ITerm, ITerm> substitutions, Collection<ITerm> conjuncts) {
        assert Utils.invariant(target != null);
        assert Utils.invariant(term != null);
        ITerm parent = findParent(target, term);
        final ITerm tail;
        if (Term.isCompound(parent,  Name.COMMA, 2) && parent.getArg(0) == target) {
            tail = parent.getArg(1);
        } else {
            tail = target;
        }

        // single element?
        if (tail == target) {
            ITerm head = tail;
            int n = items.size();
            int i = n - 1;
            // The last item is the innermost right argument, and the loop wraps the earlier items
            // around it from the back.
            ITerm tmp = items.get(i--);
            while (i >= 0) {
                ITerm item = items.get(i--);
                tmp = CallableTerm.create(Name.COMMA, item, tmp);
                if (null != conjuncts) {
                    conjuncts.add(tmp);
                }
            }
            // Every new cell, this outermost one included, is added to conjuncts from inner to
            // outer.
            tmp = CallableTerm.create(Name.COMMA, head, tmp);
            if (null != conjuncts) {
                conjuncts.add(tmp);
            }
            if (null != substitutions) {
                substitutions.put(target, tmp);
            }
            return;
        } else {
            int n = items.size();
            int i = n - 1;
            // Here the existing right argument stays as the innermost tail and every item gets its
            // own cell; with empty items tail is mapped to itself.
            ITerm tmp = tail;
            while (i >= 0) {
                ITerm item = items.get(i--);
                tmp = CallableTerm.create(Name.COMMA, item, tmp);
                if (null != conjuncts) {
                    conjuncts.add(tmp);
                }
            }
            if (null != substitutions) {
                substitutions.put(tail, tmp);
            }
        }
    }
    /**
     * Builds '.'/2 cells putting items in front of tail, or in front of [] when tail is null.
     * Example: items [a,b] with a null tail give '.'(a, '.'(b, [])), that is [a,b]. Empty items
     * returns tail as given, even null, and only a non-null tail is recorded as replaced.
     */
    public static ITerm insertBeforeList(List<ITerm> items, ITerm tail,
            Map<ITerm, ITerm> substitutions, Collection<ITerm> newListCells) {
        if (items.isEmpty()) {
            return tail;
        }
        ITerm newTail = tail == null ? CallableTerm.create(Name.EMPTY_LIST) : tail;
        int i = items.size() - 1;
        while (i >= 0) {
            ITerm goal = items.get(i--);
            newTail = CallableTerm.create(Name.FULL_STOP, goal, newTail);
            if (null != newListCells) {
                newListCells.add(newTail);
            }
        }
        if (null != tail && null != newTail) {
            if (null != substitutions) {
                substitutions.put(tail, newTail);
            }
        }
        return newTail;
    }

    public static ITerm insertBeforeList(List<ITerm> items, ITerm tail) {
        return insertBeforeList(items, tail, null, null);
    }

    /**
     * Records removal of target from a conjunction by mapping its ','(target, Rest) parent to
     * Rest. Example: deleting b from (a, b, c) maps ','(b, c) to c. When target is not the left
     * argument of a ','/2 parent nothing is recorded; substitutions must be non-null.
     */
    public static void deleteCommaListElement(ITerm target, ITerm term, Map<ITerm, ITerm> substitutions) {
        assert Utils.invariant(target != null);
        assert Utils.invariant(term != null);

        ITerm parent = findParent(target, term);
        assert Utils.invariant(Term.isCompound(parent,  Name.COMMA, 2)
                && parent.getArg(0) == target);

        if (Term.isCompound(parent,  Name.COMMA, 2)
                && parent.getArg(0) == target) {
            ITerm tail = parent.getArg(1);
            substitutions.put(parent, tail);
        }

    }

    /**
     * Same as deleteCommaListElement for '.'/2 list cells: the cell holding target as its head is
     * mapped to its tail, so removing b from [a,b,c] maps '.'(b, [c]) to [c].
     */
    public static void deleteListElement(ITerm target, ITerm term, Map<ITerm, ITerm> substitutions) {
        assert Utils.invariant(target != null);
        assert Utils.invariant(term != null);

        ITerm parent = findParent(target, term);
        assert Utils.invariant(Term.isCompound(parent,  Name.FULL_STOP, 2)
                && parent.getArg(0) == target);

        if (Term.isCompound(parent,  Name.FULL_STOP, 2)
                && parent.getArg(0) == target) {
            ITerm tail = parent.getArg(1);
            substitutions.put(parent, tail);
        }

    }

    /**
     * True when any pre-layout item of i is a comment; a null i counts as having none.
     */
    protected static boolean hasPreComment(PortrayInfo i) {
        if (i != null) {
            for (LayoutWrapper l : i.getPreLayout()) {
                if (l.isComment()) {
                    return true;
                }
            }
            return false;
        }
        return false;
    }
    protected static PortrayInfo createIndentInfo(String lineDelimiter, String indentString) {
        return PortrayInfo.create().withPreLayout(createIndentLayout(lineDelimiter, indentString));
    }

    /**
     * A line break flagged as end of line, followed by the indent text, in that order.
     */
    protected static LayoutWrapper[] createIndentLayout(String lineDelimiter, String indentString) {
        return new LayoutWrapper[] {
                new LayoutWrapper(lineDelimiter, true/*EOL*/),
                new LayoutWrapper(indentString),
        };
    }

    /**
     * Base used when a variable name yields no stripped base.
     */
    protected static final IName FALLBACK_BASENAME = Name.A;

    /**
     * Registers baseName with its first suffix index only when absent, so a later call never
     * resets an index nextName has advanced; nextName requires this entry under the key
     * getBaseName returns.
     */
    protected static void ensureNameInfo(IName baseName, int baseIndex,
            Map<IName, Pair<IName,Integer>> nameNextIndex) {
        Pair<IName, Integer> nameInfo = nameNextIndex.get(baseName);
        if (null == nameInfo) {
            nameInfo = Pair.create(baseName, baseIndex);
            nameNextIndex.put(baseName, nameInfo);
        }
    }
    /**
     * Compute a new Variable name, trying to preserve baseName, suffixing new variables as needed. Update the nameNextIndex.
     */
    protected static IName nextName(IName name, Map<IName, Pair<IName,Integer>> nameNextIndex,
            PersistentHashSet<IName> existingNames) {
        // the nameNextIndex is updated with next free name info;
        final Pair<IName,Integer> nameInfo = nameNextIndex.get(getBaseName(name));
        assert Utils.invariant(nameInfo != null);
        final IName baseName = nameInfo.a;
        int nextIndex = nameInfo.b;

        IName newName;

        // A non-negative index means the bare base name has not been handed out yet; a negative
        // -(k + 1) means it has and k is the next suffix. Example: with entry (X, 1) and no
        // existing names, calls return X (index becomes -2), then X1 (index 2), then X2. If X
        // already exists, the first call goes straight to X1, and any suffixed name found in
        // existingNames is skipped.
        if (nextIndex >= 0 && !existingNames.contains(baseName)) {
            newName = baseName;
            nextIndex = -(nextIndex + 1); // flip to negative "taken"
        } else {
            if (nextIndex < 0) {
                nextIndex = -nextIndex - 1;
                assert Utils.invariant(nextIndex >= 0);
            }
            do {
                newName = baseName.concat(Name.makeName(Integer.toString(nextIndex++)));
            } while (existingNames.contains(newName));
        }
        // Writes back into the shared Pair, so the next call for the same base continues from
        // here.
        nameInfo.b = nextIndex;

        return newName;
    }

    /**
     * Falls back to A when RefactoringCommandUtil.stripVariableName returns null.
     */
    protected static IName getBaseName(IName varName) {
        IName baseName = RefactoringCommandUtil.stripVariableName(varName);
        if (null == baseName) {
            baseName = FALLBACK_BASENAME;
        }
        return baseName;
    }

    /**
     * True only for a name whose single trailing digit is 0 and, if it has other characters, whose
     * first code point is A to Z. Example: "X0" stops at j = 1, 'X' passes and j + 1 equals length
     * 2, so true; "X10" gives j = 1 with length 3, so false; "0" and "x0" give false.
     */
    protected static boolean endsInZero(IName name) {
        int i, j;
        int length = name.codePointCount();
        // j ends up after the last non-digit code point
        for (i = 0, j = length; j > 0; --j) {
            int c = name.codePointAt(j - 1);
            if ('0' > c || c > '9') {
                break;
            }
        }
        if (j > 0) {
            int c0 = name.codePointAt(0);
            if ('A' <= c0 && c0 <= 'Z') {
                // ok
            } else {
                return false;
            }
        }
        if (j > 0 && j + 1 == length) {
            int c = name.codePointAt(length - 1);
            if (c == '0') {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the compound among term's subterms that has target as an argument, compared by
     * identity, so an equal but distinct term does not match. Returns null when target is not
     * found, or when the walk meets target itself first, which is expected only for the top term.
     */
    public static ITerm findParent(ITerm target, ITerm term) {
        for (ITerm subTerm : Term.subTerms(term)) {
            if (subTerm == target) {
                assert Utils.expect(target == term);
                return null; // top term
            }
            if (Term.isCompound(subTerm)) {
                int n = subTerm.getArity();
                for (int i = 0; i < n; ++i) {
                    if (subTerm.getArg(i) == target) {
                        return subTerm;
                    }
                }
            }
        }
        return null;
    }
    /**
     * Maps every argument of every compound subterm to that compound, keyed by the terms' own
     * equals and hashCode; a term reached under several parents keeps the last one visited. term
     * is put last with a null parent, so containsKey tells the top term apart from a term outside
     * the tree.
     */
    public static Map<ITerm, ITerm> parentMap(ITerm term) {

        Map<ITerm, ITerm> parentMap = new HashMap<ITerm, ITerm>();
        for (ITerm subTerm : Term.subTerms(term)) {
            if (subTerm.isCompound()) {
                int n = subTerm.getArity();
                for (int i = 0; i < n; ++i) {
                    parentMap.put(subTerm.getArg(i), subTerm);
                }
            }
        }
        parentMap.put(term, null);
        return parentMap;
    }

}
