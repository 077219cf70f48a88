/*
 * Holds the parsed model of one Prolog load unit and runs late checks over it, reporting problems
 * through an IProblemRequestor. Queries over the offset-sorted lists of text elements and comments
 * share one binary search, binaryLocate, and widen its hit or encoded insertion point into an
 * index range or a forward scan; every such query holds getBigLock() while reading the lists. The
 * late checks flag variable names that differ only in case, dynamic predicates that have no
 * clauses unless a comment inside the directive matches NOT_VOLATILE_PATTERN, and malformed FD
 * clause heads and bodies. A private helper pushes comment documentation through the doc-to-HTML
 * converters.
 */
package se.melnenex.sicstus.core.model;

import com.github.krukow.clj_lang.PersistentHashSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.ToIntBiFunction;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.jface.text.IRegion;
import org.eclipse.jface.text.Region;
import se.melnenex.sicstus.core.ErrorWithFormatArgs;
import se.melnenex.sicstus.core.IProblemRequestor;
import se.melnenex.sicstus.core.ISourceCharsProvider;
import se.melnenex.sicstus.core.ITerm;
import se.melnenex.sicstus.core.IVariableTerm;
import se.melnenex.sicstus.core.PrologCore;
import se.melnenex.sicstus.scanner.CSTNode;
import se.melnenex.sicstus.scanner.IName;
import se.melnenex.sicstus.scanner.IQualifiedFunctorReference;
import se.melnenex.sicstus.scanner.ITextLocated;
import se.melnenex.sicstus.scanner.Name;
import se.melnenex.sicstus.scanner.Term;
import se.melnenex.sicstus.scanner.Token;
import se.melnenex.sicstus.text.html.HTML2TextReader;
import se.melnenex.sicstus.ui.utils.RegionUtils;
import se.melnenex.sicstus.utils.Utils;

/**
 * Model of a Prolog load unit.
 */
public final class PrologLoadUnitModel implements ISourceCharsProvider {

    private final List<PrologModelComment> comments = new ArrayList<>();

	/**
	 * Matched in full, not searched, against the text of each comment token found inside a dynamic
	 * directive; a full match marks the predicate as intentionally having no clauses.
	 */
	private static final Pattern NOT_VOLATILE_PATTERN;


    /** For basic TexInfo parser testing */
    @SuppressWarnings("unused")
    private void testTexinfoParser() {
        // A constant false chooses the per-predicate branch: each local predicate's comment
        // closely preceding its first clause in this model is parsed. The true branch would parse
        // all comments of the unit in one call.
        final boolean fooAllAtOnce = false;
    	if ( fooAllAtOnce )
    	{
	        PrologModelElement[] commentElements = getComments();
	        testTexinfoParser(commentElements);
        }
        else {
            for(PrologModelPredicate p : getLocalPredicates()) {
                PrologModelElement[] commentElements = null;
                // Only a clause owned by this model is used, because a predicate's clauses may
                // come from other load units; the first such clause decides which comment is
                // tested.
                for(PrologModelClause c : p.getClauses()) {
                    if(c.getModel()==this) {
                        commentElements = getClosePrecedingComment(c);
                        break;
                    }
                }
                if(commentElements!=null) {
                    testTexinfoParser(commentElements);
                }
            }
        }
    }
    private void testTexinfoParser(PrologModelElement[] commentElements) {
        // The parsed docs carry four parts: library, pod and bips documentation as StringBuffers
        // and plDoc comments as a list; any part may be null and is then skipped.
        var docs = PrologCore.parseCommentDocs(commentElements);
        if (docs != null) {
            StringBuffer libraryDoc = docs.getA();
            StringBuffer podDoc = docs.getB();
            StringBuffer bipsDoc = docs.getC();
            List<String> plDocComments = docs.getD();
            if (bipsDoc != null) {
                // Each converted result goes only into Utils.ignore inside an assert, so the
                // conversions run to surface exceptions or assertion failures rather than to keep
                // any output.
                String html = PrologCore.makeinfoToHTML(bipsDoc).toString();
                if(html!=null) {
                    String htmlAsString = HTML2TextReader.testHtmlToText(html.toString());
                    assert Utils.ignore(htmlAsString);
                }
                assert Utils.ignore(html);
            }
            if (libraryDoc != null) {
                String html = PrologCore.makeinfoToHTML(libraryDoc).toString();
                if(html!=null) {
                    String htmlAsString = HTML2TextReader.testHtmlToText(html.toString());
                    assert Utils.ignore(htmlAsString);
                }
                assert Utils.ignore(html);
            }
            if (podDoc != null) {
                String html = PrologCore.podDocToHTML(podDoc).toString();
                assert Utils.ignore(html);
            }
            if (plDocComments != null) {
                // A null plDoc conversion counts as a failure, except for the listed source files,
                // matched by substring on this model's string form; otherwise the assert depends
                // on Utils.tellme().
                CharSequence plDocToHTML = PrologCore.plDocToHTML(plDocComments);
                if(plDocToHTML!=null) {
                    String html = plDocToHTML.toString();
                    assert Utils.ignore(html);
                } else {
                    // Some known source files are tolerated when their plDoc cannot be converted.
                    assert (String.valueOf(this).contains("engines.pl")
                            || String.valueOf(this).contains("boot/init.pl")
                            || String.valueOf(this).contains("boot/tabling.pl")
                            || String.valueOf(this).contains("library/prolog_clause.pl")
                            || String.valueOf(this).contains("library/prolog_source.pl")
                            || String.valueOf(this).contains("library/prolog_wrap.pl")
                            || String.valueOf(this).contains("library/zip.pl")
                            || Utils.tellme()
                            );
                }
            }
        }
    }
    
    
    
    /**
     * Reports E_VARIABLE_DIFFER_IN_CASE_ONLY when variables in the term have names that are equal
     * once upper-cased but are spelled differently, such as Foo and FOO. Upper-casing uses
     * Locale.ROOT so that the grouping does not change with the default locale's case rules.
     */
    protected void checkVariableCaseConflicts(Term elementTerm, final IProblemRequestor problemRequestor) {
        // Fast check (and path):
        PersistentHashSet<IName> variableNames = Term.variableNames(elementTerm);
        // The fast path walks only the distinct variable names. Putting each under its upper-cased
        // key returns any earlier name stored there, and a different earlier name means a case
        // clash. With X1 and x1 the second put returns X1, so the slow path runs.
        boolean tricky = false;
        Map<String, IName> justSpottedNames = new HashMap<>();
        for(IName name : variableNames) {
            String nameString = name.getString();
            if(nameString==null) continue;
            IName oldName = justSpottedNames.put(nameString.toUpperCase(Locale.ROOT), name);
            if(oldName!=null && !oldName.equals(name)) {
                tricky = true;
                break;
            }
        }
        if (!tricky)
            return;
        // Slow path: some variable names differ only in case; group the variables
        // by their upper-cased name and then by their actual spelling.
        Map<String, Map<IName, List<ITerm>>> canonicalizedVariables = new HashMap<>();
        // The slow path walks every named variable occurrence, grouping first by upper-cased name
        // and then by exact spelling. LinkedHashMap keeps spellings in first-seen order, so the
        // message lists them in source order.
        for (IVariableTerm variable : Term.namedVariables(elementTerm)) {
            String nameString = variable.getName().getString();
            if (nameString == null)
                continue;
            canonicalizedVariables.computeIfAbsent(nameString.toUpperCase(Locale.ROOT), k -> new LinkedHashMap<>())
                .computeIfAbsent(variable.getName(), k -> new ArrayList<>())
                    .add(variable);
        }
        for (Map.Entry<String, Map<IName, List<ITerm>>> e : canonicalizedVariables.entrySet()) {
            // Only groups with two or more spellings are reported; one spelling used many times is
            // not a case conflict.
            if (e.getValue().size() > 1) {
                //   The same name ignoring case; describe the oddity by concatenating
                //   all the spellings that only differ in case.
                StringBuilder b = new StringBuilder();
                String prefix = "";
                int i = 0;
                for (IName spelling : e.getValue().keySet()) {
                    b.append(prefix).append("'").append(spelling.getString()).append("'");
                    ++i;
                    // The separator written before the next spelling becomes " and " once only one
                    // spelling is left. With three spellings: after the first, i=1 gives ", ";
                    // after the second, i=2 equals the size 3 minus one, giving " and ". The
                    // result reads 'Foo', 'FOO' and 'foo'.
                    if (i + 1 == e.getValue().keySet().size())
                        prefix = " and ";
                    else
                        prefix = ", ";
                }
                //   Only one representative variable per spelling gets the error attached.
                boolean breakOnFirstVariable = true;
                // breakOnFirstVariable stays true, so the error is attached to the first
                // occurrence of each spelling only. Two spellings therefore give two reports that
                // share the same message.
                for (Map.Entry<IName,List<ITerm>> oneSpellingVariables : e.getValue().entrySet()) {
                    for(ITerm witness : oneSpellingVariables.getValue()) {
                        assert Utils.ignore(oneSpellingVariables);
                        reportLateError(new ErrorWithFormatArgs(
                             IProblemRequestor.E_VARIABLE_DIFFER_IN_CASE_ONLY,
                             b
                             ),
                            (Term) witness, problemRequestor);
                        if(breakOnFirstVariable) break;
                    }
                }
            }
        }
    }

    /**
     * Binary search over a list sorted by the key that f compares; f(element, key) returns a
     * negative, zero or positive int, in the manner of a comparator. With duplicate keys any
     * matching index can be returned, which is why callers widen the hit backwards.
     */
    private static <T, U> int binaryLocate(List<? extends T> l, U key, ToIntBiFunction<? super T, ? super U> f) {
        int lowInclusive = 0, highInclusive = l.size() - 1;
        while (lowInclusive <= highInclusive) {
            int mid = (lowInclusive + highInclusive) >>> 1;
            T midVal = l.get(mid);
            int cmp = f.applyAsInt(midVal, key);
            if (cmp < 0)
                lowInclusive = mid + 1;
            else if (cmp > 0)
                highInclusive = mid - 1;
            else
                return mid; // key found
        }
        // A miss returns -(insertionPoint+1), which is always negative, even for insertion point
        // 0. Example: offsets [0,10,20] with key 15 end with low=2, giving -3; callers decode it
        // back to 2 with -(ans+1).
        return -(lowInclusive + 1); // key not found; encodes the insertion point
    }

    private static List<PrologModelComment> elementComments(PrologModelTextElement element) {
        // Queries the element's own model, so the comments and the lock used are those of the
        // model that owns the element, not necessarily this one.
        return element.getModel().regionComments(element.getRegion());
    }

    private List<PrologModelComment> regionComments(IRegion region) {
        synchronized (getBigLock()) {
            // Returns null, not an empty list, when no comment starts inside the region.
            return regionElements(region, getCommentsInternal());
        }
    }

    // Text elements whose offset lies within the region, or null if there are none.
    private List<PrologModelTextElement> regionTextElements(IRegion region) {
        synchronized (getBigLock()) {
            return regionElements(region, getTextElementsList());
        }
    }

    /**
     * @param region
     * @return a list of all PrologModelTextElement's whose offset is inside given region
     */
    private List<PrologModelTextElement> regionTextElementsWithOffsetInRegion(IRegion region) {
        synchronized (getBigLock()) {
            List<PrologModelTextElement> elements =  getTextElementsList();
            IRegion range = binaryFindRangeOfElementsWithOffsetInRegion(region, elements);
            // Copies the index range into a new list, so the result is never null: an empty range
            // gives an empty list. This differs from regionTextElements.
            List<PrologModelTextElement> found = new ArrayList<>(range.getLength());
            for(int i=0; i<range.getLength(); i++) {
                found.add(elements.get(range.getOffset() + i));
            }
            return found;
        }
    }

    /**
     * @param region
     * @return a list of all PrologModelTextElement's overlapping given region
     */
    private List<PrologModelTextElement> regionTextElementsOverlappingRegion(IRegion region) {
        synchronized (getBigLock()) {
            List<PrologModelTextElement> elements =  getTextElementsList();
            // Same copying as above; the index range also takes in elements that start before the
            // region but reach into it.
            IRegion range = binaryFindRangeOfElementsOverlappingRegion(region, elements );
            List<PrologModelTextElement> found = new ArrayList<>(range.getLength());
            for(int i=0; i<range.getLength(); i++) {
                found.add(elements.get(range.getOffset() + i));
            }
            return found;
        }
    }

    /**
     * Computes a contiguous range of elements overlapping a given region.
     * 
     * The precondition is that elements is sorted by increasing offset.
     * 
     * @param region
     * @return a range (an IRegion with offset and length) - the index of the first element and the number
     *         of elements in the range.
     */
    private IRegion
    binaryFindRangeOfElementsOverlappingRegion(IRegion region, List<? extends ITextLocated> elements) {        
        // Precondition: elements are sorted by offset and, as the asserts expect, do not overlap
        // one another. The returned Region reuses offset and length to mean first index and count,
        // not text positions.
        int offset = region.getOffset();
        int exclusiveEnd = RegionUtils.exclusiveEnd(region);
        
        int n = elements.size();
        int ans = binaryLocate(elements, region, (ITextLocated c, final IRegion r) -> Integer.compare(c.getOffset(), r.getOffset()));
        
        // Exact hit: the range starts at the first element with the region's offset, since
        // binaryLocate may land on any of several elements with that offset.
        if(ans>=0) {
            // We found one that has the _same_ offset as region; others with that offset may precede it.
            assert Utils.invariant(ans>=0 && ans<elements.size() && elements.get(ans).getOffset()==offset);
            int startIndex = ans;
            int endIndex = startIndex;
            // Let's expand the range to include elements with the same offset that precede "ans"
            while(startIndex>0 && offset==elements.get(startIndex-1).getOffset()) --startIndex; 
            // Asserts that the element just before the range ends at or before the region's
            // offset, so no earlier element can overlap the region in this case.
            assert Utils.invariant(startIndex<=0 || offset>=RegionUtils.exclusiveEnd(elements.get(startIndex-1).getRegion()));
            assert Utils.invariant(startIndex>0 ? RegionUtils.exclusiveEnd(elements.get(startIndex-1).getRegion())<=offset : true);
            // Let's expand endIndex over the elements starting before the end of the region:
            while(endIndex<n && elements.get(endIndex).getOffset()<exclusiveEnd) ++endIndex;
            
            IRegion result = new Region(startIndex, endIndex-startIndex);
            return result; 
        }
        // Miss: the element at insertionPoint-1 starts before the region's offset, and the one at
        // insertionPoint starts after it.
        int insertionPoint=(-(ans+1));
        assert Utils.invariant(insertionPoint>0 ? elements.get(insertionPoint-1).getOffset()<offset : true);
        assert Utils.invariant(insertionPoint<elements.size() ? offset<elements.get(insertionPoint).getOffset() : true);
        int startIndex = insertionPoint;
        int endIndex = startIndex; 
        // Walks back over preceding elements whose end still lies past the region's offset,
        // because they straddle its start. Example: elements [0,5), [5,12), [20,25) and region
        // [8,23): the insertion point is 2. [5,12) ends at 12, past 8, so the start becomes 1;
        // [0,5) ends at 5, so the walk stops. [20,25) starts before 23, so the end becomes 3,
        // giving Region(1,2).
        while(startIndex>0 && offset<RegionUtils.exclusiveEnd(elements.get(startIndex-1).getRegion())) {
            assert Utils.invariant(elements.get(startIndex-1).getOffset()<offset);
            --startIndex;
        }
        while(endIndex<n && elements.get(endIndex).getOffset()<exclusiveEnd) {
            assert Utils.invariant(offset < elements.get(endIndex).getOffset());
            ++endIndex;   
        }
        
        IRegion result = new Region(startIndex, endIndex-startIndex);
        return result;
    }
    
    private IRegion
    // Range of the elements whose offset lies within the region.
    binaryFindRangeOfElementsWithOffsetInRegion(IRegion region, List<? extends ITextLocated> elements) {        
        int offset = region.getOffset();
        int exclusiveEnd = RegionUtils.exclusiveEnd(region);
        
        int n = elements.size();
        // Same search as the overlapping variant, but elements that only straddle the region's
        // start are excluded.
        int ans = binaryLocate(elements, region, (ITextLocated c, final IRegion r) -> Integer.compare(c.getOffset(), r.getOffset()));
        if(ans>=0) {
            // We found one that has exactly the _same_ offset as region; others with that offset may precede it.
            assert Utils.invariant(ans>=0 && ans<elements.size() && elements.get(ans).getOffset()==offset);
            int startIndex = ans;
            int endIndex = startIndex;
            while(startIndex>0 && offset==elements.get(startIndex-1).getOffset()) --startIndex;
            while(endIndex<n && elements.get(endIndex).getOffset()<exclusiveEnd) ++endIndex;
            IRegion result = new Region(startIndex, endIndex-startIndex);
            return result; 
        }
        // On a miss the range starts right at the insertion point, because every earlier element
        // starts before the region's offset. Example: offsets [3,10,12,15] with region [4,13) give
        // insertion point 1, and elements 10 and 12 give Region(1,2).
        int insertionPoint=(-(ans+1));
        assert Utils.invariant(insertionPoint>0 ? elements.get(insertionPoint-1).getOffset()<offset : true);
        assert Utils.invariant(insertionPoint<elements.size() ? offset<elements.get(insertionPoint).getOffset() : true);
        int startIndex = insertionPoint;
        int endIndex = startIndex;
        while(endIndex<n && elements.get(endIndex).getOffset()<exclusiveEnd) ++endIndex;        
        IRegion result = new Region(startIndex, endIndex-startIndex);
        return result;
    }
    
    private static <T extends ITextLocated> List<T> regionElements(IRegion region, List<T> elements) {
        // Scanning starts from a hint index and skips elements that start before the region's
        // offset, so a hint one slot early costs a single comparison.
        int searchFrom = binaryLocationHint(region, elements);
        int offset = region.getOffset();
        int exclusiveEnd = RegionUtils.exclusiveEnd(region);
        List<T> found = null;
        for(int i=searchFrom, n=elements.size(); i<n; ++i) {
            T element = elements.get(i);
            int elementOffset = element.getOffset();
            if(offset<=elementOffset) {
                // Because elements are sorted by offset, the first element at or beyond the
                // exclusive end ends the scan. Example: offsets [3,10,12,15] with region [10,15)
                // collect 10 and 12, then stop at 15. The result is null when nothing matched.
                if(exclusiveEnd<=elementOffset) return found;
                else {
                    if(found==null) found = new ArrayList<>();
                    found.add(element);
                }
            }
        }
        return found;   
    }

    // Index from which to start scanning for elements at or after the region's offset:
    private static <T extends ITextLocated> int binaryLocationHint(IRegion region, List<T> elements) {
        int ans = binaryLocate(elements, region, (ITextLocated c, final IRegion r) -> Integer.compare(c.getOffset(), r.getOffset()));
        int searchFrom;
        // On an exact hit the hit index itself is returned; otherwise insertionPoint-1, kept at 0
        // or above. That element starts before the offset and the caller's check skips it.
        if(ans>=0) searchFrom = ans;
        else {
            int insertionPoint=(-(ans+1));
            searchFrom = Math.max(insertionPoint-1, 0);
        } 
        return searchFrom;
    }
    
    /**
     * Warns with E_DYNAMIC_PREDICATE_NOT_VOLATILE about a predicate that this model declares
     * dynamic but gives no clauses. Nothing is reported if the predicate is declared volatile or
     * not volatile, or if it has any clause.
     */
    private void reportLateDynamicPredicateDirectiveWarnings(final PrologModelPredicate pred, final IProblemRequestor problemRequestor) {
        // Is this volatile or not volatile?
        if(pred.isDeclaredVolatile()) {
            assert Utils.happens();
            return;
        }
        if(pred.isDeclaredNotVolatile()) {
            assert Utils.happens();
            return;
        }
        if(pred.hasClauses()) {
            assert Utils.noop();
            return; // there is at least one clause  - that's enough
        } else assert Utils.noop();
        boolean declaredNonVolatile=false;
        // Only directives owned by this model are considered; the first dynamic directive that
        // names the predicate decides the outcome, and the return below ends the search.
        fordirectives: for(PrologModelDirective d : pred.getDirectives()) {
            // look for dynamic directive, simply don't consider directives from another model:
            if(d.getModel()!=this) continue fordirectives;
            if(d instanceof PrologModelDynamicDirective) {
                PrologModelDynamicDirective dynamicDirective = (PrologModelDynamicDirective) d;
                Term[] indicatorTerms = dynamicDirective.getPredRefIndicators(pred.getPredRef());
                if(indicatorTerms!=null) {
                    // A dynamic directive that references the predicate - which does not have any clauses.
                    Term culprit = indicatorTerms[0];
                    int directiveOffset=dynamicDirective.getOffset();
                    int directiveLength=dynamicDirective.getLength();
                    int directiveEnd = directiveOffset+directiveLength;
                    // Comments starting after the directive offset and before its end:
                    List<PrologModelComment> comments = null;  
                    assert Utils.invariant(getBigLock()==dynamicDirective.getModel().getBigLock());
                    synchronized(getBigLock()) {
                        // Comments are scanned while holding the shared lock, which the assert
                        // expects to be the same object as the directive model's lock. Only
                        // comments starting strictly after the directive's offset and before its
                        // end are kept; the offset order of the list allows the early break.
                        for(PrologModelComment e : dynamicDirective.getModel().getCommentsInternal()) {
                            assert Utils.invariant(dynamicDirective.getModel()==e.getModel());
                            if(directiveOffset<e.getOffset()) {
                                if(directiveEnd<=e.getOffset()) break;
                                if(comments==null) comments = new ArrayList<>(1);
                                comments.add(e);
                            }
                        }
                    }
                    assert !(null!=comments && comments.isEmpty());
                    if(null!=comments) {
                        Matcher matcher=null;
                        int minimumLength="not volatile".length();
                        commentsfor:
                        for(PrologModelComment comment : comments) {
                            CSTNode node = comment.getNode();
                            tokensloop:
                            for(Token token : node.getTokens()) {
                                // Tokens shorter than "not volatile" are skipped before any regex
                                // work. One Matcher is created once and then reset for each token,
                                // to avoid a new allocation per token.
                                if(token.getLength() < minimumLength) continue tokensloop; 
                                String text = token.getText();
                                if(text==null) continue tokensloop;
                                if(matcher == null) matcher = NOT_VOLATILE_PATTERN.matcher(text);
                                else matcher.reset(text); 
                                // One matching token anywhere in the directive's comments is
                                // enough; the labelled break leaves both loops.
                                if(matcher.matches()) { declaredNonVolatile = true; break commentsfor; }
                            }
                        }
                    }

                    if(!declaredNonVolatile) {
                        reportLateError(new ErrorDynamicPedicateNotVolatile(
                            IProblemRequestor.E_DYNAMIC_PREDICATE_NOT_VOLATILE,
                            pred.getPredRef(),
                            new Object[] {pred.getPredRef()}),
                            culprit, problemRequestor);
                        
                    }
                    return; // Don't look for further Dynamic directives involving the predicate.
                }
            }
        }
    }
    /**
     * Checks one FD clause, whose neck must be +:, -:, +? or -?; any other neck returns without a
     * report. The monitor gets two work units, but at most one child is taken below, by the body
     * check that runs.
     */
    private void reportLateFDClauseWarnings(
            final IProblemRequestor problemRequestor, 
            Set<IQualifiedFunctorReference> undefinedPredicates,
            PrologModelPredicate pred,
            PrologModelClause clause, final SubMonitor monitor) {
        final int workRemaining = 2;
        SubMonitor sm = SubMonitor.convert(monitor, workRemaining);
        // FD clause necks: +:, -:, +?, -?
        final IName neck = clause.getFDNeck();
        final boolean tellPos = Name.PLUS_COLON.equals(neck);
        final boolean tellNeg = Name.MINUS_COLON.equals(neck);
        final boolean askPos = Name.PLUS_QUESTIONMARK.equals(neck);
        final boolean askNeg = Name.MINUS_QUESTIONMARK.equals(neck);
        assert Utils.expect(tellPos | tellNeg | askPos | askNeg);
        if(!(tellPos | tellNeg | askPos | askNeg)) return;
        
        Term head = clause.getHead();
        Term body = clause.getBody();
        
        Set<IName> headVariables = null; // Variable names occurring in head
        // Check head: it must be compound with distinct variables as arguments
        if(Term.isCompound(head)) {
            int arity = head.getArity();
            // The capacity of twice the arity keeps the set from resizing while the arguments are
            // added.
            headVariables = new HashSet<>(arity*2);
            for(int i=0; i<arity; ++i) {
                Term arg = head.getArg(i);
                if(Term.isVariable(arg)) {
                    IName argName = arg.getName();
                    if(argName==null) {
                        assert Utils.unexpected();   
                        return;
                    }
                    if(Term.isAnonymousVariable(arg)) {
                        assert Utils.tellme();
                    }
                    // Set.add returning false means the name was already seen, as in p(X,X), where
                    // the second X is reported.
                    if(!headVariables.add(argName)) {
                        // The argName occurs more than once
                        reportLateError(IProblemRequestor.E_FD_HEAD_VARIABLE_IS_NOT_UNIQUE, 
                            arg,
                            clause.getTerm().getTerm(), 
                            problemRequestor);
                    }
                    
                } else {
                    reportLateError(IProblemRequestor.E_FD_HEAD_ARGUMENT_IS_NOT_A_VARIABLE, 
                        arg,
                        clause.getTerm().getTerm(), 
                        problemRequestor);
                }
            }
        } else {
            // For a head that is not compound, headVariables stays null, and the body checks below
            // receive that null.
            if(head==null) {
                assert Utils.unexpected();
                return;
            }
            reportLateError(IProblemRequestor.E_FD_HEAD_IS_NOT_COMPOUND, 
                head, clause.getTerm().getTerm(), 
                problemRequestor);
        }
        
    // Check body:
        if(body==null) {
            assert Utils.tellme();
            return;
        }
        // The neck picks the body rule: +? and -? want one checking indexical, -: wants
        // indexicals, and +: wants either indexicals or a constraint body.
        boolean bodyIsIndexical = askPos | askNeg;
        boolean bodyIsIndexicals = tellNeg;
        boolean bodyIsIxConstraintBody = tellPos;
        // body must be a single indexical if neck is ?:
        boolean warnedAboutMultipleIndexicals = false; 
        if(bodyIsIndexical) {
            
            // check: body is not a comma-separated sequence of indexicals:
            if(Term.isCompound(body, Name.COMMA, 2)) {
                if(!warnedAboutMultipleIndexicals) {
                    reportLateError(IProblemRequestor.E_FD_ONLY_A_SINGLE_CHECKING_INDEXICAL_ALLOWED_HERE, 
                        body,
                        clause.getTerm().getTerm(),
                        problemRequestor);
                    warnedAboutMultipleIndexicals = true;
                }
                // Fall through: Indexical will be ignored.
            } else checkIndexical(body, clause, headVariables, problemRequestor);
        } else if(bodyIsIndexicals) {
            checkIndexicals(body, clause, headVariables, problemRequestor, sm.newChild(1));
        } else if(bodyIsIxConstraintBody) {
            // Under +:, a conjunction or an in/2 goal is read as indexicals; anything else is
            // checked as a constraint body.
            if(Term.isCompound(body, Name.COMMA, 2)
               || Term.isCallable(body, Name.IN, 2)) {
                checkIndexicals(body, clause, headVariables, problemRequestor, sm.newChild(1));
            } else checkConstraintBody(body, clause, headVariables, problemRequestor, sm.newChild(1));
        }

        
    }


}
