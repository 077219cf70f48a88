/*
 * Serves the parsed model of one Prolog load unit. It finds directives and clauses by text
 * position or by identifiers that store an ordinal position plus the term, so an element can be
 * found again after its text is parsed anew. It answers line queries through the unit's contents
 * document and exposes imported predicates, loaded modules and the module map; an included unit
 * always reads these from its include-root model. Shared state is read under the lock returned by
 * getBigLock, and the directive array and the imported-reference array are cached snapshots that
 * are rebuilt when they are stale. The static getParseStackAt parses a prefix of the source up to
 * an offset and returns the parser stack captured at the last error recovery.
 */
package se.melnenex.sicstus.core.model;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IRegion;
import se.melnenex.sicstus.core.IPrologElement;
import se.melnenex.sicstus.core.IPrologLoadUnitHandle;
import se.melnenex.sicstus.core.ISourceCharsProvider;
import se.melnenex.sicstus.core.ITerm;
import se.melnenex.sicstus.core.TermUtils;
import se.melnenex.sicstus.ide.plugin.DebugTracer;
import se.melnenex.sicstus.ide.plugin.PluginLog;
import se.melnenex.sicstus.scanner.AtomTerm;
import se.melnenex.sicstus.scanner.IName;
import se.melnenex.sicstus.scanner.IQualifiedFunctorReference;
import se.melnenex.sicstus.scanner.IRecoveryProcessor;
import se.melnenex.sicstus.scanner.Name;
import se.melnenex.sicstus.scanner.Operators;
import se.melnenex.sicstus.scanner.Parser;
import se.melnenex.sicstus.scanner.PrologTextItem;
import se.melnenex.sicstus.scanner.Scanner;
import se.melnenex.sicstus.scanner.Syntax;
import se.melnenex.sicstus.scanner.Term;
import se.melnenex.sicstus.scanner.TokenStream;
import se.melnenex.sicstus.ui.utils.RegionUtils;
import se.melnenex.sicstus.utils.Utils;

/**
 * Locking rule: methods that assert Thread.holdsLock(getBigLock()) expect the caller to hold that
 * lock, while getImportedPredicatesRefsInternal expects it not to be held because it may take the
 * lock itself.
 */
public final class PrologLoadUnitModel implements ISourceCharsProvider {

    /**
     * Shared zero-length array passed to toArray, so an empty result returns this very instance
     * rather than a new array.
     */
    private static final IModuleInfo[] NO_MODULEINFOS = new IModuleInfo[0];

    /**
     * Zero-length array passed to toArray when the imported-reference snapshot is built; an empty
     * map yields this shared instance.
     */
    private static final IQualifiedFunctorReference[] NO_REFERENCES = new IQualifiedFunctorReference[0];

    /**
     * Sorts elements by ascending getFullOffset; Integer.compare avoids the overflow that
     * subtracting two offsets could cause.
     */
    private final static Comparator<PrologModelElement> INCREASING_OFFSET_ELEMENT_COMPARATOR = new Comparator<PrologModelElement>() {
        @Override
        public int compare(PrologModelElement o1, PrologModelElement o2) {
            return Integer.compare(o1.getFullOffset(), o2.getFullOffset());
        }
    };

    /**
     * Consulted only in the recovery processor of getParseStackAt; its NESTING calls sit inside
     * assert statements, so they run only when assertions are enabled.
     */
    private static DebugTracer DEBUG;

    /**
     *  Map<IQualifiedFunctorReference, IPrologElement> importedPredicates
     *  as a field, but with synchronization in the getter.
     */
    private final Map<IQualifiedFunctorReference, IPrologElement> importedPredicates = new HashMap<IQualifiedFunctorReference, IPrologElement>();

    /**
     * If set, this field must contain a set of references that is equal to importedPredicates.key;
     * It is made for faster iteration over importedPredicates.key.
     */
    private volatile IQualifiedFunctorReference[] iImportedPredicatesRefs;

    /**
     * List of {@link IModuleInfo}s, in the order they were loaded.
     */
    private final List<IModuleInfo> loadedModules = new ArrayList<>();

    /**
     * Map from module name ({@link IName} to {@link PrologModelModule}).
     */
    private final Map<IName, PrologModelModule> iLocalModulesMap = new HashMap<>();

    /**
     * Package-private; supplies the map of loaded units read by getLoaded and the operator table
     * returned by getOperatorsAt.
     */
    LoadContext loadContext;

    /**
     * Filled by getDirectives and handed to callers directly, so a caller that changed the array
     * would corrupt later results.
     */
    private PrologModelDirective[] cachedDirectivesArray;
    /**
     * Element-list size at the moment the cache was filled; validity is judged by this count
     * alone, e.g. a cache built at 12 elements is reused while the list still holds 12.
     */
    private int cachedDirectivesArray_ElementsLength;

    /**
     * Returned when an offset has no line in the document, and used as the toArray template in
     * getClausesAt.
     */
    private static final PrologModelClause[] NO_CLAUSES = new PrologModelClause[0];

    /**
     * Marker for identifiers accepted by getElement; only DirectiveIdentifier and ClauseIdentifier
     * instances are resolved, and any other implementation yields null.
     */
    public interface IModelElementIdentifier {
    }

    /**
     * Returns directives in increasing offset order. The list is scanned under the lock but sorted
     * outside it, and the result is cached only if the element count has not changed in the
     * meantime, so a concurrent edit leaves the old cache in place instead of storing an array
     * built from a different list.
     */
    public PrologModelDirective[] getDirectives() {
        assert Utils.expect(isInitialized());

        synchronized(getBigLock()) {
            if (cachedDirectivesArray != null) {
                if (cachedDirectivesArray_ElementsLength == getElementsList().size()) {
                    return cachedDirectivesArray;
                } else {
                    // A cache whose count no longer matches is not expected; control falls through
                    // and the array is built again.
                    assert Utils.unexpected();
                }
            }
        }

        List<PrologModelDirective> directives = new ArrayList<>();

        int nElements;
        synchronized (getBigLock()) {
            // The count is taken in the same locked section as the scan, so it describes exactly
            // the list that was collected.
            nElements = getElementsList().size();

            for (PrologModelElement e : getElementsList()) {
                if (e instanceof PrologModelDirective) {
                    assert Utils.invariant(e.getModel() == this);
                    directives.add((PrologModelDirective) e);
                }
            }
        }

        PrologModelDirective[] directivesArray = directives.toArray(new PrologModelDirective[directives.size()]);

        // sort into increasing offset order

        Arrays.sort(directivesArray, INCREASING_OFFSET_ELEMENT_COMPARATOR);

        synchronized(getBigLock()) {
            // If another thread changed the element count, caching is skipped, but the freshly
            // built array is still returned.
            if (nElements == getElementsList().size()) {
                cachedDirectivesArray = directivesArray;
                cachedDirectivesArray_ElementsLength = nElements;
            }
        }

        return directivesArray;
    }

    /**
     * Computes the ordinal of the directive among directives only, in element-list order rather
     * than the offset order of getDirectives; e.g. elements [clause, D1, predicate, D2] give D2
     * the id 1.
     */
    private int getDirectiveID(PrologModelDirective directive) {
        int id = -1;
        int i=0;

        assert Utils.invariant(directive.getModel() == this);

        synchronized(getBigLock()) {
            for (PrologModelElement e : getElementsList()) {
                if (e instanceof PrologModelDirective) {
                    PrologModelDirective d = (PrologModelDirective)e;
                    assert Utils.invariant(d.getModel() == this);
                    if (d == directive) { id = i; break; }
                    i++;
                }
            }
        }
        // When the directive is not found, id becomes the number of directives counted, one past
        // the last, so getDirectiveByID on it returns null while the list is unchanged.
        if (id < 0) {
            assert Utils.unexpected();
            id = i;
        }
        return id;
    }

    /**
     * Inverse of getDirectiveID: walks the same list counting only directives, and returns null
     * when id is negative or not below the directive count.
     */
    private PrologModelDirective getDirectiveByID(int id) {
        PrologModelDirective dd = null;
        int i = 0;
        synchronized(getBigLock()) {
            for (PrologModelElement e : getElementsList()) {
                if (e instanceof PrologModelDirective) {
                    PrologModelDirective d = (PrologModelDirective)e;
                    assert Utils.invariant(d.getModel() == this);
                    if (i == id) { dd = d; break; }
                    i++;
                }
            }
        }
        PrologModelDirective directive = dd;
        return directive;
    }

    /**
     * This returns the directive referenced by the parameter (if any),
     * without comparing term regions.
     *
     * Returns null if <code>reference.getUnit()</code> is set and
     * <code>!getUnit().equals(reference.getUnit())</code>.
     */
    public PrologModelDirective getDirective(DirectiveIdentifier reference) {
      // Non-strict lookup: the unit is compared only when the reference carries one, and term
      // regions are ignored.
      return getDirective(reference, false);
    }

    /**
     * This returns the directive matching the parameter.
     * Returns null if no directive matches.
     *
     * @param reference a directive reference
     * @param strict if true, check all details of reference.
     */
    public PrologModelDirective getDirective(DirectiveIdentifier reference, boolean strict) {

        // A null reference breaks the caller's contract; it is reported by assertion and answered
        // with null.
        if (reference == null) {
            assert Utils.invariant(false);
            return null;
        }

        // In strict mode a reference without a unit never matches, because equals with null is
        // false; in non-strict mode units are compared only when the reference names one.
        if ( (strict || reference.getUnit() != null)
             && !getUnit().equals(reference.getUnit()))
            {
                return null;
            }

        // The ordinal may point at a different directive after edits; the term comparison below is
        // what rejects such a hit.
        PrologModelDirective directive = getDirectiveByID(reference.getID());

        final ITerm referenceTerm = reference.getTerm();

        // With no reference term or no directive, strict mode rejects, while non-strict mode
        // returns whatever the ordinal found, possibly null, without a term check.
        if (referenceTerm == null || directive == null) {
            if (strict) return null;
        }
        else {
            Term directiveTerm = directive.getTerm().getTerm();
            // Strict mode also requires a scanner Term at the same region, so a directive that
            // moved but is unchanged fails strict matching yet still passes the non-strict check.
            if (strict) {
                if (!(referenceTerm instanceof Term))
                    return null;
                if (!((Object) directiveTerm.getRegion()).equals(((Term)referenceTerm).getRegion()))
                    return null;
            }
            // Both modes require the terms to be equivalent as judged by TermUtils.equivalent.
            if (!TermUtils.equivalent(referenceTerm, directiveTerm)) {
                return null;
            }
        }

        return directive;
    }

    /**
     * This returns the clause referenced by the parameter.
     * Returns null if no clause matches.
     *
     * @param reference a clause reference
     */
    public PrologModelClause getClause(ClauseIdentifier reference) {
        return getClause(reference, false);
    }

    /**
     * This returns the clause matching the parameter.
     * Returns null if no clause matches.
     *
     * @param reference a clause reference
     * @param strict if true, check all details of reference.
     */
    public PrologModelClause getClause(ClauseIdentifier reference, boolean strict) {
        if (reference == null) {
            assert Utils.invariant(false);
            return null;
        }

        if ( (strict || reference.getUnit() != null)
             && !getUnit().equals(reference.getUnit()))
            {
                return null;
            }

        // Clauses are located through their predicate, looked up by the reference's functor; an
        // unknown predicate yields null.
        PrologModelPredicate predicate = getLocalPredicate(reference.getPredRef());
        if (predicate == null) {
            return null;
        }

        PrologModelClause clause=null;
        int i=0;
        // The clause number counts only this model's clauses, because a predicate may also hold
        // clauses from other models; e.g. [A here, B elsewhere, C here] gives C the number 1.
        for (PrologModelClause c : predicate.getClauses()) {
            if (c.getModel() == this) {
                if (i == reference.getClauseNumberInModel()) { clause = c; break; }
                i++;
            }
        }

        if (clause == null) {
            return null;
        }

        final ITerm referenceTerm = reference.getTerm();


        // From here on the same term rules apply as for directives: missing term, strict region
        // equality, then equivalence.
        if (referenceTerm == null || clause == null) {
            if (strict) return null;
        }
        else {
            Term clauseTerm = clause.getTerm().getTerm();
            if (strict) {
                if (!(referenceTerm instanceof Term))
                    return null;
                if (!((Object) clauseTerm.getRegion()).equals(((Term)referenceTerm).getRegion()))
                    return null;
            }
            if (!TermUtils.equivalent(referenceTerm, clauseTerm)) {
                return null;
            }
        }

        return clause;
    }

    /**
     * This returns the directive or clause referenced by the parameter, if any.
     * Returns null if no directive or clause matches.
     *
     * @param reference a reference
     * @see #getClause and #getDirective for other details.
     */
    public PrologModelTextElement getElement(IModelElementIdentifier reference) {
        return getElement(reference, false);
    }

    /**
     * This returns the directive or clause matching the parameter, if any.
     * Returns null if no directive or clause matches.
     *
     * @param reference a reference
     * @param strict if true, check all details of reference
     * @see #getClause and #getDirective for other details.
     */
    public PrologModelTextElement getElement(IModelElementIdentifier reference,
                                             boolean strict)
    {
        // Dispatches on the identifier's concrete type, passing strict through; any other
        // identifier type gives null.
        if (reference instanceof DirectiveIdentifier) {
            return getDirective((DirectiveIdentifier)reference, strict);
        }
        if (reference instanceof ClauseIdentifier) {
            return getClause((ClauseIdentifier)reference, strict);
        }
        return null;
    }

    /**
     * This creates a new identifier for a clause or a directive.
     * Returns null for any other element.
     */
    public static IModelElementIdentifier createElementIdentifier(PrologModelTextElement element) {
        // Only clauses and directives get identifiers; any other element type triggers the
        // assertion and yields null.
        if (element instanceof PrologModelClause) {
            return ClauseIdentifier.create((PrologModelClause) element);
        } else if (element instanceof PrologModelDirective) {
            return DirectiveIdentifier.create((PrologModelDirective) element);
        }

        assert Utils.unexpected();
        return null;
    }


    /**
     * Returns the clauses of this model that start on the line containing the specified offset.
     * Returns an empty array if the offset is not defined.
     */
    public PrologModelClause[] getClausesDefinedAt(int offset) throws CoreException {
        final IRegion  lineInfo;

        try {
            // An offset outside the document raises BadLocationException, which is turned into an
            // empty result.
            lineInfo = getLineInformationOfOffset(offset);
        } catch (BadLocationException e) {
            return NO_CLAUSES;
        }

        // The region from getLineInformationOfOffset excludes the line delimiter, so lineEndOffset
        // is exclusive; e.g. a line at 100 of length 20 covers [100,120).
        final int lineStart = lineInfo.getOffset();
        final int lineEndOffset = lineStart + lineInfo.getLength();

        List<PrologModelClause>     clauses    = new ArrayList<>(1);

        // Iterates getElements without taking the big lock, unlike the directive methods that read
        // getElementsList.
        for (PrologModelElement element : getElements()) {


            if (element instanceof PrologModelPredicate) {
                PrologModelPredicate pred = (PrologModelPredicate)element;
                // A predicate owned by another model has offsets into another text, so it is never
                // skipped and its clauses are filtered one by one instead.
                if (pred.getModel() != this) {
                    // conservatively assume that any offset in this line may be within our term
                }
                else if (pred.getFullOffset() > lineEndOffset || offset >= pred.getFullOffset()+pred.getFullLength()) {
                    // Skips predicates that start after the line ends or end at or before the
                    // offset; e.g. a predicate spanning [50,90) is skipped for offset 95.
                    continue;
                }

                for (PrologModelClause clause : pred.getClauses()) {
                    // A clause counts only if its start lies in [lineStart, lineEndOffset), so a
                    // clause that begins on an earlier line and runs onto this one is left out
                    // here but included by getClausesAt.
                    if (clause.getModel() == this) {
                        if (lineStart <= clause.getOffset() &&  clause.getOffset() < lineEndOffset)
                            clauses.add(clause);
                    } else {
                        // Clauses from other models are expected only in predicates owned
                        // elsewhere or marked multi-model.
                        assert Utils.expect(pred.getModel() != this || pred.isMultiModel());
                    }
                }
            }
        }

        return clauses.toArray(new PrologModelClause[clauses.size()]);
    }

    /**
     * Returns the clauses of this model that overlap the line containing the specified offset.
     * Returns an empty array if the offset is not defined.
     */
    public PrologModelClause[] getClausesAt(int offset) throws CoreException {
        final IRegion  lineInfo;

        try {
            lineInfo = getLineInformationOfOffset(offset);
        } catch (BadLocationException e) {
            return NO_CLAUSES;
        }

        final int lineStart = lineInfo.getOffset();
        final int lineEndOffset = lineStart + lineInfo.getLength();

        List<PrologModelClause>     clauses    = new ArrayList<>();

        for (PrologModelElement element : getElements()) {

            if (element instanceof PrologModelPredicate) {
                PrologModelPredicate pred = (PrologModelPredicate)element;
                if (pred.getModel() != this) {
                    // conservatively assume that any offset in this line may be within our term
                }
                else if (pred.getFullOffset() > lineEndOffset || lineStart >= pred.getFullOffset()+pred.getFullLength()) {
                    // Unlike getClausesDefinedAt, the end test uses lineStart, so any predicate
                    // still open somewhere on the line is kept.
                    continue;
                }

                for (PrologModelClause clause : pred.getClauses()) {
                    if (clause.getModel() == this) {
                        // Includes every clause of this model whose region overlaps the line under
                        // RegionUtils.overlaps, wherever the clause starts.
                        if (RegionUtils.overlaps(clause.getRegion(), lineInfo))
                            clauses.add(clause);
                    }
                }
            }
        }

        // With an empty list this returns NO_CLAUSES itself; otherwise toArray allocates a new
        // array of the right size.
        return clauses.toArray(NO_CLAUSES);
    }


  /**
   * Returns meta information describing the line specified by the given offset within this model.
   */
  public IRegion getLineInformationOfOffset(int offset) throws BadLocationException, CoreException {
    // Delegates to the contents document; BadLocationException and CoreException reach the caller
    // unchanged.
    return getContentsDocument().getLineInformationOfOffset(offset);
  }

  /**
   * Returns meta information describing the given line within this model.
   */
  public IRegion getLineInformation(int line) throws BadLocationException, CoreException {
    return getContentsDocument().getLineInformation(line);
  }

  /**
   * Returns the number of lines within this document
   */
  public int getNumberOfLines() throws BadLocationException, CoreException {
    return getContentsDocument().getNumberOfLines();
  }

  /**
   * Returns the number of the line within this document, which contains the given offset
   *
   * @param offset the offset of the line
   * @return the line's number
   * @exception BadLocationException if offset is invalid
   * @throws CoreException
   */
  public int getLineOfOffset(int offset) throws BadLocationException, CoreException {
     return getContentsDocument().getLineOfOffset(offset);
  }


    /**
     * Returns a copy of this.importedPredicates.
     * @return not null
     */
    public Map<IQualifiedFunctorReference, IPrologElement> getImportedPredicates() {
        // Copied under the lock so the caller can iterate without holding it; for an included unit
        // this is the include root's map.
        synchronized(getBigLock()) {
            return new HashMap<IQualifiedFunctorReference, IPrologElement>(getImportedPredicatesInternal());
        }
    }


    /**
     * Returns a copy of this.importedPredicates.keySet().
     * @return not null
     */
    public Set<IQualifiedFunctorReference> getImportedPredicatesRefs() {
        synchronized(getBigLock()) {
            return new HashSet<IQualifiedFunctorReference>(getImportedPredicatesInternal().keySet());
        }
    }

    private Map<IQualifiedFunctorReference, IPrologElement> getImportedPredicatesInternal() {
        // Included units share the include root's map; the recursion ends at the root, where the
        // lock assertion is checked.
        if (isIncluded()) return getIncludeRootModel().getImportedPredicatesInternal();
        assert Thread.holdsLock(getBigLock());
        return importedPredicates;
    }

    /**
     * Returns importedPredicates.key as an array.
     * Safe to iterate on concurrent modifications.
     *
     * @return not null
     */
    private IQualifiedFunctorReference[] getImportedPredicatesRefsInternal() {
        if (isIncluded()) return getIncludeRootModel().getImportedPredicatesRefsInternal();
        // Must be called without the lock, since it may take the lock; the volatile field is read
        // first and checked again under the lock before the array is built.
        assert Utils.expect(!Thread.holdsLock(getBigLock()));
        IQualifiedFunctorReference[] importedPredicatesRefs = iImportedPredicatesRefs;
        if (importedPredicatesRefs == null) {
            synchronized(getBigLock()) {
                importedPredicatesRefs = iImportedPredicatesRefs;
                if (importedPredicatesRefs == null) {
                    // Publishes a snapshot of the key set; the documented equality with
                    // importedPredicates holds only if this field is cleared whenever the map
                    // changes.
                    iImportedPredicatesRefs = importedPredicatesRefs = importedPredicates.keySet().toArray(NO_REFERENCES);
                } else {
                    // A snapshot that is already published must match the map's size.
                    assert Utils.invariant(importedPredicatesRefs.length == importedPredicates.size());
                }
            }
        }
        return importedPredicatesRefs;
    }

    /**
     * Return the list of ModuleInfo objects of the include-root model.
     * @return not null
     */
    private List<IModuleInfo> getLoadedModules() {
        // The lock is asserted before delegating, so callers on an included unit must already hold
        // it.
        assert Thread.holdsLock(getBigLock());

        if (isIncluded()) return getIncludeRootModel().getLoadedModules();

        assert this == getIncludeRootModel();

        assert Thread.holdsLock(getBigLock());
        return loadedModules;
    }

    /**
     * Looks the name up in the include root's module map under the lock; an unknown name gives
     * null.
     */
    public PrologModelModule getModule(IName name) {
        synchronized(getBigLock()) {
            return getModulesMap().get(name);
        }
    }

    /**
     * The offset is not consulted; the unit's single module context is returned for every
     * position.
     */
    public IName getModuleContextAt(int offset) {
        return getModuleContext();
    }

    /**
     * Return the this.modulesMap from the include-root model.
     * @return not null
     */
    private Map<IName, PrologModelModule> getModulesMap() {
        // Walks to the include root recursively, so every included unit sees the root's one module
        // map.
        PrologLoadUnitModel includeRoot = getIncludeRootModel();
        if (includeRoot != this) return includeRoot.getModulesMap();
        return getLocalModulesMap();
    }

    /**
     * @return not null
     * @precondition Thread.holdsLock(getBigLock())
     */
    private Map<IName, PrologModelModule> getLocalModulesMap() {
        assert Thread.holdsLock(getBigLock());
        return iLocalModulesMap;
    }

    /**
     * @postcondition return != null && !return.isEmpty()
     */
    private Map<IPrologLoadUnitHandle, PrologLoadUnitModel> getLoaded() {
        // Requires loadContext to be set; the assertion states the ordering rule that this runs
        // only once the model has started updating.
        Map<IPrologLoadUnitHandle, PrologLoadUnitModel> loaded = loadContext.getLoaded();
        assert Utils.invariant(!loaded.isEmpty()) :
                        "Must not call this before model has started updating";
        return loaded;
    }

    /**
     * Returns an array where the ModuleInfo objects for each loaded module
     * are organized in the load order.
     * @returns an array where the ModuleInfo objects for each loaded module
     *    are organized in the load order. Never returns null.
     */
    public IModuleInfo[] getModuleInfos() {
        synchronized(getBigLock()) {
            // Copies the root's load-ordered list; an empty list yields the shared NO_MODULEINFOS
            // array.
            return getLoadedModules().toArray(NO_MODULEINFOS);
        }
    }

    /*
     * Returns the operators of the load context
     */
    public Operators getOperatorsAt(int offset) throws CoreException {
        // The offset is not consulted; the load context's operator table is read under the lock.
        synchronized(getBigLock()) {
            return loadContext.getOperators();
        }
    }

    public boolean getStrictISO() {
        // Always false, so every Syntax built here is non-strict.
        return false;
    }

    public Syntax getSyntaxAt(int offset) throws CoreException {
        // Combines the operator table, the strict-ISO flag and the legacy character classification
        // into a new Syntax object.
        return new Syntax(getOperatorsAt(offset),
                          getStrictISO(),
                          getLegacyCharClassification());
    }

    public Syntax getSyntax() throws CoreException {
        // Integer.MAX_VALUE stands for the end of the unit, i.e. the syntax in force after all
        // text.
        return getSyntaxAt(Integer.MAX_VALUE);
    }

    /**
     * Returns the parse stack at the given offset, or null if there is none.
     */
    public Parser.Element getParseStackAt(int offset, CharSequence source, int limit, boolean agressiveRecovery, IProgressMonitor monitor) {
    	// Resolves to the six-argument static overload, which passes tokenizeLayout as false.
    	return getParseStackAt(offset, source, limit, agressiveRecovery, this, monitor);
    }

    /**
     * Returns the parse stack at the given offset, or null if there is none.
     * The model may be null.
     */
    public static Parser.Element getParseStackAt(int offset, CharSequence source, int limit, boolean agressiveRecovery, boolean tokenizeLayout, PrologLoadUnitModel model, IProgressMonitor monitor) {

        // SubMonitor.convert accepts a null monitor, so callers may pass none.
        final SubMonitor progress = SubMonitor.convert(monitor);

        // With aggressive recovery the parser is asked to keep the shortest parse stack when it
        // recovers.
        final boolean useShortestPStackOnRecovery = agressiveRecovery;
        int fakeWhitespaceAt = -1; //points to an actual char, not EOF

        try {
            // A negative limit means the parse end is derived from the offset.
            if (limit < 0) {
                if (offset < source.length()) {

                    //a copy of the source with a fake whitespace is parsed
                    //so the source itself stays unchanged
                    int lastLineStart = -1;
                    // Every branch ends with limit = offset + 1; e.g. for "foo :- bar.\nbaz(X" and
                    // offset 12 (the b), fakeWhitespaceAt is 12 and limit 13, while a space at
                    // offset 3 gives limit 4 directly.
                    switch (source.charAt(offset)) {
                    case ' ':
                    case '\t':
                        lastLineStart = offset + 1;
                        break;
                    case  '\r':
                    case '\n':
                        lastLineStart = offset + 1;
                        break;
                    default:
                        fakeWhitespaceAt = offset;
                        break;
                    }

                    // Searches backward for the position just after the nearest line break at or
                    // before offset; index 0 is never examined, so the default 0 stands.
                    if (lastLineStart < 0) {
                        lastLineStart = 0;
                        for (int i=offset; i > 0; i--) {
                            switch (source.charAt(i)) {
                            case '\r':
                            case '\n':
                                lastLineStart = i + 1;
                                break;
                            default:
                                continue;
                            }
                            break;
                        }
                    }

                    limit = lastLineStart;
                    if (fakeWhitespaceAt > -1) {
                        limit = offset + 1; //since we will insert a whitespace here
                    }
                } else {
                    // An offset at or beyond the end parses the whole source.
                    limit = source.length();
                }
            } else {
                // Clamps an explicit limit to [offset, source length]; e.g. with length 50 and
                // offset 10, limit 5 becomes 10 and limit 80 becomes 50.
                limit = Math.min(source.length(), Math.max(offset, limit));
            }

            // Parsing restarts at the model's last safe offset within the first limit characters,
            // or at 0 without a model; if that is the offset itself there is nothing before it to
            // parse.
            final int startOffset = model != null ? model.getLastSafeOffset(source, 0, limit, 0) : 0;
            if (startOffset == offset) {
                return null;
            }

            final Operators operators = model != null? model.getOperatorsAt(startOffset) : new Operators(1);

            // A start past the limit would give a negative length, which is clamped to an empty
            // range.
            int length = limit - startOffset;
            if (length < 0) length = 0;

            if (fakeWhitespaceAt > -1) {
                //replace the char with a newline in a copy of the source
                if (fakeWhitespaceAt < source.length()) {
                    StringBuilder tmp = new StringBuilder();
                    tmp.append(source);
                    tmp.setCharAt(fakeWhitespaceAt, '\n');
                    source = tmp;
                } else {
                    assert Utils.unexpected();
                }
            }

            // The scanner covers length characters from startOffset, using the model's legacy
            // classification or the default false.
            final Scanner scanner =
                Scanner.builder()
                .withLegacyCharClassification(model != null ? model.getLegacyCharClassification() : false)
                .withSource(source, startOffset, length, startOffset)
                .build();

            // An array lets the anonymous processor store its result; only index 0 is read.
            final Parser.Element[] result = new Parser.Element[2];

            final IRecoveryProcessor recoveryProcessor =  new IRecoveryProcessor() {
                    @Override
                    public void recovery(Parser parser, Parser.Element shallowestFailedStack) {
                        // Cancellation is checked at each recovery and raised as
                        // OperationCanceledException, which the outer catch rethrows.
                        if (progress.isCanceled()) throw new OperationCanceledException();

                        // Prefers the shallowest failed stack when the parser supplies one,
                        // otherwise its current stack; with neither, nothing is recorded.
                        Parser.Element pstack = shallowestFailedStack != null ? shallowestFailedStack : parser.getPstack();
                        if (pstack == null) return;

                        Parser.Element element = pstack;

                        // An EOF element at the top is skipped by stepping down one level.
                        if (element.isEOF()) element = element.getDown(!tokenizeLayout);

                        if (DEBUG.isDebugging()) {
                            assert DEBUG.NESTING("Parse stack:");
                            for (Parser.Element e = element; e != null; e = e.getDown(!tokenizeLayout)) {
                                assert DEBUG.NESTING("  " + e);
                            }
                        }

                        // Each recovery overwrites the slot, so the stack from the last recovery
                        // is the one returned.
                        result[0] = element;
                    }
                };

            final boolean parserUpdatesOperators = true;

            final Parser parser = new Parser(new TokenStream(scanner),
                                             operators,
                                             null,
                                             recoveryProcessor,
                                             null,
                                             parserUpdatesOperators,
                                             useShortestPStackOnRecovery);

            Term term;
            do {
                // Work remaining is reset to 10 on every pass and one unit is consumed, so
                // progress advances without a known total.
                progress.setWorkRemaining(10);

                PrologTextItem item = null;
                item = parser.nextPrologTextItem(progress.newChild(1));
                if (item == null) break;
                // At this point we have "read" the next term and the
                // position of the fullstop.

                term = item.getTerm(false);
                // Term might be an error.  That is OK, we are only
                // interested in pstack and if END_OF_FILE.

                if (term == null || !(term instanceof AtomTerm)) continue;

                IName atomName = ((AtomTerm)term).getName();
                // The end_of_file atom ends the loop, as does a null item; error terms and other
                // terms simply continue.
                if (Name.END_OF_FILE.equals(atomName)) break;
            } while (true);

            // Null when no recovery ever ran, i.e. when the parsed prefix produced no error;
            // otherwise the captured stack is passed through closeStack.
            if (result[0] != null) {
                return closeStack(result[0]);
            } else {
                return null;
            }
        } catch (OperationCanceledException e) {
            // handled further up
            throw e;
        } catch (CoreException e) {
                // Core failures are logged and reported as no parse stack.
                PluginLog.logError(e);
                return null;
        } catch (Exception e) {
            // Any other exception is likewise logged and turned into null, so callers never see
            // parser failures.
            PluginLog.logError(e);
            return null;
        }
    }

    public static Parser.Element getParseStackAt(int offset, CharSequence source, int limit, boolean agressiveRecovery, PrologLoadUnitModel modelOrNull, IProgressMonitor monitor) {
		// tokenizeLayout is false, so getDown(true) is used when stepping below an EOF element.
		return getParseStackAt(offset, source, limit, agressiveRecovery, false, modelOrNull, monitor);
	}

}
