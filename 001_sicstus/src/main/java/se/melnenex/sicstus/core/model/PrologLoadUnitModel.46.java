/*
 * Builds and queries the model of one Prolog load unit. It scans goals that test for or change
 * predicates and records a module, name and arity key for each one. It finds the directive that
 * defines a module and builds an HTML description from the single defined module or from the
 * top-level comments. It guesses indentation settings from multi-line clauses, reading the
 * document while holding the big lock. It also gathers the comment block just above an element and
 * writes predicate indicators in quoted form.
 */
package se.melnenex.sicstus.core.model;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IRegion;
import se.melnenex.sicstus.core.CallableTerm;
import se.melnenex.sicstus.core.IIntegerTerm;
import se.melnenex.sicstus.core.IPrologLoadUnitHandle;
import se.melnenex.sicstus.core.ISourceCharsProvider;
import se.melnenex.sicstus.core.ITerm;
import se.melnenex.sicstus.core.NumberTerm;
import se.melnenex.sicstus.core.PrologCore;
import se.melnenex.sicstus.core.PrologModelException;
import se.melnenex.sicstus.ide.plugin.PluginLog;
import se.melnenex.sicstus.scanner.AbstractPrologTextTermVisitor;
import se.melnenex.sicstus.scanner.IFunctorReference;
import se.melnenex.sicstus.scanner.IName;
import se.melnenex.sicstus.scanner.IQualifiedFunctorReference;
import se.melnenex.sicstus.scanner.Name;
import se.melnenex.sicstus.scanner.Term;
import se.melnenex.sicstus.scanner.Writer;
import se.melnenex.sicstus.ui.utils.RegionUtils;
import se.melnenex.sicstus.utils.Pair;
import se.melnenex.sicstus.utils.Triple;
import se.melnenex.sicstus.utils.Utils;

public final class PrologLoadUnitModel
implements ISourceCharsProvider
{
    /**
     * Shared empty arrays. NO_COMMENTS is returned when no close comment exists, and NO_ELEMENTS
     * is the typed array passed to toArray.
     */
    private final static PrologModelElement[] NO_ELEMENTS;
    private final static PrologModelElement[] NO_COMMENTS;

    /**
     * Taken from a shared counter when the object is built, so every model gets a distinct tick
     * and a model created later has a larger one.
     */
    private final long iTick = TICK_COUNTER.incrementAndGet();

    private Term iEndOfFile;
    /**
     * Starts at -1 and is returned as is by getStamp until something else sets it.
     */
    private long iStamp = -1;

    enum FormatParamKind {
        FLOAT,
        INTEGER,
        PARAM
    }

    enum EvaluationResult {
        TRUE,
        FALSE,
        UNKNOWN,
        ERROR,
        CUT_TRUE,
        IF_TRUE
    }

    private enum ArithmeticType {
        INTEGER,
        FLOAT,
        NUMBER
    }
    
    /**
     * Finds which predicate goal g tests or changes. The goals handled are predicate_property/2,
     * '$predicate_property'/5 in module prolog, current_predicate/1 and /2, the assert family and
     * retract/retractall. It pulls out a skeleton or a Name/Arity indicator with its module and
     * adds one key to existenceTested. Goals of any other form add nothing.
     */
    private void    existenceTestedCollectGoal(IName                               f, ITerm   g,
                                               AbstractPrologTextTermVisitor.Context p,
                                               Set<IQualifiedFunctorReference>      existenceTested)
    {
        // The context may change the arity used for matching, so the arity of g itself is checked
        // again before each getArg call.
        int     adjustedArity = p.adjustArity(g.getArity());
        
        ITerm   skelTerm = null;
        IName testedFunctorName = null;
        IName   testedModule = null;
        Pair<ITerm,IName> skelParts = null;
        Pair<ITerm,IName> indicatorParts = null;

        if (Name.PREDICATE_PROPERTY.equals(f) && adjustedArity == 2) {
            if (g.getArity() >= 1) { // pedantic
                skelParts = getModule(g.getArg(0), p.getModule());
            }
        } else if (Name.DOLLAR_PREDICATE_PROPERTY.equals(f) && adjustedArity == 5 && Name.PROLOG.equals(p.getModule())) {
            if (g.getArity() >= 4) { // pedantic
                ITerm module = g.getArg(3);
                testedModule = module != null && module.isAtom() ? module.getName() : null;
                skelTerm = g.getArg(0);
            }
        } else if (Name.CURRENT_PREDICATE.equals(f) && 1 <= adjustedArity && adjustedArity <= 2) {
            // current_predicate is handled only when the context leaves the arity unchanged. Arity
            // 1 takes an indicator, and arity 2 takes a skeleton in the second argument.
            if (g.getArity() == adjustedArity) {
                if (adjustedArity == 1) {
                    assert(adjustedArity == 1);
                    int i = adjustedArity - 1;
                    indicatorParts = getModule(g.getArg(i), p.getModule());
                } else {
                    assert(adjustedArity == 2);
                    int i = adjustedArity - 1;
                    skelParts = getModule(g.getArg(i), p.getModule());
                    // When the second argument gives no callable skeleton, an atom in the first
                    // argument still supplies the name, while the arity stays unknown.
                    if (skelParts == null || skelParts.getA() == null || !skelParts.getA().isCallable()) {
                        ITerm nameTerm = g.getArg(0);
                        if (nameTerm != null && nameTerm.isAtom()) {
                            testedFunctorName = nameTerm.getName();
                        }
                    }
                }
            }
        } else if ((Name.ASSERT.equals(f) || Name.ASSERTA.equals(f) || Name.ASSERTZ.equals(f)) &&
                   1 <= adjustedArity && adjustedArity <= 2                                      ) {
            if (g.getArity() >= 1) { // pedantic
                skelParts = getModule(g.getArg(0), p.getModule());
            }
        } else if ((Name.RETRACT.equals(f)                                   ||
                    Name.RETRACTALL.equals(f)                                  ) &&
                    1 == adjustedArity                                            ) {
            if (g.getArity() >= 1) { // pedantic
                skelParts = getModule(g.getArg(0), p.getModule());
            }
        }

        // -1 means the arity is unknown. A null name or module likewise means that part is
        // unknown.
        int testedArity = -1;
        // At most one of skelParts and indicatorParts is set, and only the skeleton paths that go
        // through getModule set skelParts.
        if (skelParts != null) {
            assert(Utils.expect(skelTerm == null && testedModule == null && indicatorParts == null));
            testedModule = skelParts.getB();
            skelTerm = skelParts.getA();
        } else if (indicatorParts != null) {
            testedModule = indicatorParts.getB();
            ITerm indicatorTerm = indicatorParts.getA();
            // Only a Name/Arity term counts. The arity is kept only if it is an integer from 0 to
            // 255, so foo/3 gives name foo and arity 3, while foo/N gives name foo and arity -1.
            if (Term.isCompound(indicatorTerm, Name.SLASH, 2)) {
                ITerm nameTerm = indicatorTerm.getArg(0);
                IIntegerTerm arityTerm = Term.asIntegerTerm(indicatorTerm.getArg(1), 0L, 255L);
                BigInteger arityBigInt = (arityTerm != null) ? arityTerm.getBigInteger() : null;
                if (arityBigInt != null) {
                    testedArity = arityBigInt.intValue();
                }
                testedFunctorName = nameTerm != null ? nameTerm.getName() : null;
            }
        }

        // A callable skeleton always sets the name and arity, for example a skeleton bar(X,Y)
        // gives bar and 2. A non-callable skeleton leaves them as they are.
        if (skelTerm != null && skelTerm.isCallable()) {
            testedFunctorName = skelTerm.getName();
            testedArity = skelTerm.getArity();
        }

        // Partial keys are recorded as well, and a key is skipped only when module, name and arity
        // are all unknown.
        if (testedModule != null || testedFunctorName != null || testedArity >= 0) {
            existenceTested.add(makePredicateKey(testedFunctorName, testedArity, testedModule));
        }
    }

    /** Returns the loaded model for {@code unit}, or <code>null</code> if there is none.
     * @param unit
     * @return
     */
    public PrologLoadUnitModel getModel(IPrologLoadUnitHandle unit)
    {
        // Searches all loaded models one by one and returns the first whose unit is equal to unit.
        // A null unit skips the search and gives null.
        assert(Utils.expect(unit != null));
        PrologLoadUnitModel result = null;
        if (unit != null) {
            for (PrologLoadUnitModel model : getAllLoadedModels()) {
                if (unit.equals(model.getUnit())) {
                    result = model;
                    break;
                }
            }
        }
        return result;
    }
    
    /**
     * Returns the first module directive whose module context equals module, or null if none does.
     * module must not be null because equals is called on it.
     */
    public PrologModelModuleDirective getModuleDefiningDirective(IName module) {
        for (PrologModelDirective d : getDirectives()) {
            if (d instanceof PrologModelModuleDirective) {
                PrologModelModuleDirective prologModelModuleDirective = (PrologModelModuleDirective)d;
                if (module.equals(prologModelModuleDirective.getModuleContext())) {
                    return prologModelModuleDirective;
                }
            }
        }
        return null;
    }

    /** Returns a description of this load unit, taken from its single defined
     * module if there is exactly one, or else from its top-level comments.
     *
     * <p>
     * If it is not possible to generate a description, returns
     * <code>null</code>.
     * </p>
     */
    public String getDescription(IProgressMonitor progressMonitor)
    {
        // Exactly one defined module gives a description specific to that module. With none or
        // several modules, the comments at the top of the unit from offset 0 are used.
        IModuleInfo[] definedModules = getDefinedModules();
        if (definedModules != null && definedModules.length == 1) {
            return getDescription(definedModules[0], progressMonitor);
        } else {
            PrologModelElement[] toplevelComments = getToplevelComments(0, true);
            if (toplevelComments.length > 0) {
                Triple<StringBuffer, StringBuffer, StringBuffer> docs = PrologCore.parseCommentDocs(toplevelComments);
                if (docs != null) {
                    StringBuffer defDoc   = docs.getA();
                    StringBuffer podDoc   = docs.getB();
                    StringBuffer bipsDoc  = docs.getC();
                    assert(Utils.expect(bipsDoc == null));
                    // The makeinfo-style part takes precedence over the pod-style part. The third
                    // part is never used here.
                    if (defDoc != null) {
                        return PrologCore.makeinfoToHTML(defDoc).toString();
                    } else if (podDoc != null) {
                        return PrologCore.podDocToHTML(podDoc).toString();
                    }
                }
            }

            return null;
        }
    }

    public long getTick() {
        return iTick;
    }

    /**
     * Scans the clauses while holding the big lock and stops once both settings are found.
     * spacesForTabs comes from the first line of a multi-line clause that starts with a space or a
     * tab. P_DEFAULT_INDENT is the column of the first indented body line that has content. A key
     * is left out when its setting could not be found.
     */
    public Map<String,Object>   getHeuristicFormattingMap() {
        Boolean         heuristicUseSpacesForTabs = null;
        int heuristicDefaultIndent = -1;
        try {
            synchronized (getBigLock()) {
                for (PrologModelTextElement e : getTextElementsList()) {
                    if (heuristicDefaultIndent != -1 && heuristicUseSpacesForTabs != null) {
                        break;
                    } 
                    if (e instanceof PrologModelClause) {
                        PrologModelClause clause = (PrologModelClause)e;
                        if (clause.getBody() != null && !clause.isRecovered()) {
                            int offset = clause.getOffset();
                            int length = clause.getLength();
                            if (offset >= 0 && length > 0) {
                                IDocument document = getContentsDocument();
                                int firstClauseLine = document.getLineOfOffset(offset);
                                int lastClauseLine = document.getLineOfOffset(RegionUtils.inclusiveEnd(offset, length));
                                // Single-line clauses are skipped because they show no
                                // indentation.
                                if (firstClauseLine < lastClauseLine) {
                                    // look for lines starting with a space or a tab
                                    if (heuristicUseSpacesForTabs == null) {
                                        // The head line usually starts with a non-blank character
                                        // and so sets nothing, which means the first indented line
                                        // decides.
                                        for (int line = firstClauseLine; line <= lastClauseLine; line++) {
                                            IRegion lineInfo = document.getLineInformation(line);
                                            if (lineInfo.getLength() > 0) {
                                                char bol = document.getChar(lineInfo.getOffset());
                                                if (bol == ' ') {
                                                    heuristicUseSpacesForTabs = Boolean.TRUE;
                                                } else if (bol == '\t') {
                                                    heuristicUseSpacesForTabs = Boolean.FALSE;
                                                }
                                                if (heuristicUseSpacesForTabs != null) {
                                                    break;
                                                }
                                            }
                                        }
                                    }
                                    // look at the indent column of the first indented body line
                                    int tabWidth = 8;
                                    if (heuristicDefaultIndent == -1) {
                                        Term body = clause.getBody();
                                        if (body != null) {
                                            int bodyOffset = body.getOffset();
                                            int firstBodyLine = document.getLineOfOffset(bodyOffset);
                                            int lastBodyLine = document.getLineOfOffset(RegionUtils.inclusiveEnd(bodyOffset, body.getLength()));
                                            assert(Utils.expect(document.getLineInformation(firstBodyLine).getOffset() <= bodyOffset &&
                                                                bodyOffset < RegionUtils.exclusiveEnd(document.getLineInformation(firstBodyLine))));
                                            for (int line = firstBodyLine; line <= lastBodyLine; line++) {
                                                IRegion lineInfo = document.getLineInformation(line);
                                                if (lineInfo.getLength() > 0) {
                                                    char bol = document.getChar(lineInfo.getOffset());
                                                    if (Character.isWhitespace(bol)) {
                                                        int off;
                                                        int column = 0;
                                                        final int exclusiveLineEnd = RegionUtils.exclusiveEnd(lineInfo);
                                                        for (off = lineInfo.getOffset(); off < exclusiveLineEnd; off++) {
                                                            char blank = document.getChar(off);
                                                            if (blank == ' ') {
                                                                column++;
                                                            } else if (blank == '\t') {
                                                                int tabEquivalentWidth = remainingToNextTabColumn(column, tabWidth);
                                                                column += tabEquivalentWidth;
                                                            } else {
                                                                // not a space or a tab
                                                                break;
                                                            }
                                                        }
                                                        // The column must be above zero and the line must go
                                                        // on past its blanks, so a line made only of blanks
                                                        // never sets the indent.
                                                        if (column > 0 && off < exclusiveLineEnd) {
                                                            assert(Utils.expect(!Character.isWhitespace(document.getChar(off))));
                                                            if (!Character.isWhitespace(document.getChar(off))) {
                                                                heuristicDefaultIndent = column;
                                                            }
                                                        }
                                                    }
                                                    if (heuristicDefaultIndent != -1) {
                                                        break;
                                                    }
                                                }
                                            }
                                        }
                                    }
                                } else {
                                    // one-line clauses are not used
                                    assert(Utils.noop());
                                }
                            } else {
                                assert(Utils.noop());
                            }
                        }
                    }
                }
            }
        } catch (PrologModelException ex) {
            PluginLog.logError(ex);
        } catch (BadLocationException ex) {
            PluginLog.logError(ex);
        }
        Map<String,Object> map = new HashMap<String,Object>();
        if (heuristicUseSpacesForTabs != null) {
            // only included when it could be determined
            map.put("spacesForTabs", heuristicUseSpacesForTabs);
        }
        if (heuristicDefaultIndent >= 0) {
            // only included when an indent column was found
            map.put("P_DEFAULT_INDENT", heuristicDefaultIndent);
        }
        return map;
    }

    /**
     * Gives the distance to the next tab stop, always from 1 to tabWidth. For example, column 3
     * with width 8 gives 5, and column 8 gives a full 8.
     */
    private static int remainingToNextTabColumn(final int column, int tabWidth)
    {
        int remaining = tabWidth - column % tabWidth;
        assert(Utils.invariant(remaining > 0 && remaining <= tabWidth));
        return remaining;
    }

    /**
     * Return the comments that come before {@code element} and form a
     * "comment block" with it -- each comment may be separated from the next
     * one (or from {@code element}) by at most one empty line.
     *
     * @param element which might be preceded by a comment block
     * @return the (possibly empty) array of comments preceding element, in offset order
     */
    public PrologModelElement[] getClosePrecedingComment(PrologModelTextElement element) {
        // Allows at most one empty line between neighbouring comments, or between the last comment
        // and the element.
        final int allowedSlack = 1;
        PrologLoadUnitModel elementModel = element.getModel();
        // The preceding comments are walked from the nearest one backwards, and the walk stops at
        // the first gap that is too large.
        PrologModelElement[] all = PrologCore.getPreceedingComments(element, true);
        if (all.length == 0) {
            return NO_COMMENTS;
        } else {
            ArrayList<PrologModelElement> close = new ArrayList<PrologModelElement>(all.length);
            // start from the line of the element
            int previousLine = element.getLine();
            if (previousLine < 0) {
                assert(Utils.unexpected());
                return NO_COMMENTS;
            }
            for (int i = all.length - 1; i >= 0; i--) {
                PrologModelElement e = all[i];
                int eLine = e.getLine();
                int eLineCount = e.getLineCount();
                assert(Utils.invariant(eLineCount > 0));
                assert(Utils.invariant(e.getModel() == elementModel));
                // The walk also stops at a comment from another model or one with unusable line
                // information, so only a contiguous block is returned.
                if (e.getModel() != elementModel || eLine < 0 || eLineCount <= 0) {
                    break;
                } else {
                    int eLastLine = eLine + eLineCount - 1;
                    assert(Utils.invariant(eLastLine <= previousLine));
                    if (eLastLine + 1 + allowedSlack >= previousLine) {
                        // collected backwards, reversed below to preserve offset ordering
                        close.add(e);
                        previousLine = eLine;
                    } else {
                        // comment separated by more than one empty line
                        break;
                    }
                }
            }
            // The comments were collected nearest first, so reversing them restores offset order.
            Collections.reverse(close);
            return close.toArray(NO_ELEMENTS);
        }
    }

    public long getStamp() {
        return iStamp;
    }

    public Term     getEndOfFile() {
        return iEndOfFile;
    }

    /**
     * Builds the term Name/Arity and writes it with writeq, so the name is quoted where Prolog
     * syntax requires it. For example, name foo with arity 2 gives foo/2.
     */
    public String writeqToString(IFunctorReference f) {
        ITerm fn = CallableTerm.create(f.getName());
        ITerm fa = NumberTerm.create(f.getArity());
        CallableTerm indicator = CallableTerm.create(Name.SLASH, fn, fa);
        Writer writer = new Writer();
        String indicatorAsString = writer.writeq(indicator);
        return indicatorAsString;
    }
}
