/*
 * Holds the model of one Prolog load unit and answers queries about it: which predicates it
 * defines, how references resolve, and which source offsets are safe line starts. Its predicate
 * table lives on the include-root model, and the other models forward predicate queries there.
 * Resolution of references, meta info and imports goes through the root model, and builtin queries
 * go through the development-system info set during initialization. The static getParseStackAt
 * parses a range independently of any model instance. It records where the parser's error recovery
 * last stood and closes the open terms on that stack. Reads of the predicate map and the text
 * items must hold getBigLock(), while getLocalPredicateResolve must be called without it.
 */
package se.melnenex.sicstus.core.model;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.jface.text.BadLocationException;
import se.melnenex.sicstus.core.IPrologElement;
import se.melnenex.sicstus.core.ISourceCharsProvider;
import se.melnenex.sicstus.core.PrologCore;
import se.melnenex.sicstus.ide.plugin.DebugTracer;
import se.melnenex.sicstus.ide.plugin.PluginLog;
import se.melnenex.sicstus.scanner.AtomTerm;
import se.melnenex.sicstus.scanner.CSTNode;
import se.melnenex.sicstus.scanner.CSTNodeTerm;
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
import se.melnenex.sicstus.utils.Utils;

/**
 * The model for a Prolog load unit.
 */
public final class PrologLoadUnitModel implements ISourceCharsProvider {
    
    /**
     * Zero-length typed array given to toArray; toArray allocates a new array of the same type
     * whenever the collection is non-empty, so this shared instance is only returned for empty
     * results.
     */
    private static final PrologModelPredicate[] NO_PREDICATES;
    /**
     * Zero-length typed array for toArray on reference collections, returned as-is only when there
     * are no references.
     */
    private static final IQualifiedFunctorReference[] NO_REFERENCES;
    /**
     * Tracer for the parse-stack dump in getParseStackAt; it is consulted through isDebugging
     * before any output is built.
     */
    private static DebugTracer DEBUG;

    /**
     * Predicates keyed by qualified functor reference; LinkedHashMap keeps them in insertion order
     * for getLocalPredicates. Only accessed through getPredicateMap, which asserts the big lock is
     * held, and only consulted on the include-root model.
     */
    private final Map<IQualifiedFunctorReference, PrologModelPredicate> predicates_ = 
        new LinkedHashMap<IQualifiedFunctorReference, PrologModelPredicate>();

    /**
     * Builtin and auto-import data, assigned once through setDevSysInfo while the model is
     * initializing.
     */
    private PrologCore.DevSysInfo devSysInfo;

    /**
     * Returns the parse stack recorded by the last recovery callback while parsing from
     * startOffset up to limit, with its terms closed. It returns null when startOffset is not
     * before offset, when parsing finished without any recovery, or when an exception other than
     * cancellation occurred (that one is logged). Cancellation of the monitor surfaces as
     * OperationCanceledException.
     */
    public static Parser.Element getParseStackAt(final int offset, 
                                                 CharSequence source,
                                                 final int startOffset,
                                                 final int limit,
                                                 boolean agressiveRecovery,
                                                 final boolean tokenizeLayout,
                                                 Syntax syntax,
                                                 IProgressMonitor monitor) {
        // SubMonitor.convert also accepts a null monitor, so callers may pass none.
        SubMonitor progress = SubMonitor.convert(monitor);
        boolean useShortestPStackOnRecovery = agressiveRecovery;

        int fakeWhitespaceAt = -1;
        if (startOffset >= offset) {
            return null;
        }

        try {
            // The scanned length is measured from startOffset and clamped at zero, e.g.
            // startOffset 50 and limit 40 give length 0 rather than a negative range.
            int length = limit - startOffset;
            
            if (length < 0) {
                length = 0;
            }

            if (fakeWhitespaceAt > -1) {
                if (fakeWhitespaceAt < source.length()) {
                    StringBuilder tmp = new StringBuilder();
                    tmp.append(source);
                    tmp.setCharAt(fakeWhitespaceAt, '\n');
                    source = tmp;
                } else {
                    assert Utils.unexpected();
                }
            }

            // The scanner sees only the chars from startOffset for length chars, with startOffset
            // also passed as the last argument of withSource.
            final Scanner scanner = Scanner.builder()
                .withSyntax(syntax)
                .withSource(source, startOffset, length, startOffset)
                .withTokenizeLayout(tokenizeLayout)
                .build();

            // Use array as mutable box.
            final Parser.Element[] result = new Parser.Element[2];
            // The parser calls this on each recovery. Each call overwrites result[0], so after
            // parsing it holds the stack from the last recovery. Checking cancellation here lets a
            // long parse stop between recoveries.
            IRecoveryProcessor recoveryProcessor = new IRecoveryProcessor() {
                    @Override
                    public void recovery(Parser parser, Parser.Element shallowestFailedStack) {
                        if (progress.isCanceled()) {
                            throw new OperationCanceledException();
                        }

                        // Prefer the shallowest failed stack the parser reports, and fall back to
                        // its current parse stack.
                        Parser.Element pstack = shallowestFailedStack != null
                            ? shallowestFailedStack
                            : parser.getPstack();
                        Parser.Element element = pstack;
                        if (element == null) {
                            return;
                        } else if (element.isEOF()) {
                            element = element.getDown(!tokenizeLayout);
                        }
                        // The trace statements sit inside asserts, so the dump is printed only
                        // with assertions enabled as well as debugging on.
                        if (DEBUG.isDebugging()) {
                            assert DEBUG.NESTING("Parse stack:");
                            for(Parser.Element e = element;
                                e != null;
                                e = e.getDown(!tokenizeLayout)) {
                                assert DEBUG.NESTING("  "+e);
                            }
                        }

                        result[0] = element; 
                    }
                };
        
            // The parser uses the syntax's operator table, and agressiveRecovery is passed on as
            // the shortest-stack-on-recovery flag.
            Parser parser = new Parser(new TokenStream(scanner),
                                       new Operators(syntax.getOperators(), false),
                                       null, 
                                       recoveryProcessor, 
                                       null,
                                       true,
                                       useShortestPStackOnRecovery);
            // Pull text items until the parser returns null or yields the end_of_file atom.
            // Resetting the remaining work to 10 and taking one unit per item is the usual
            // SubMonitor pattern for a loop of unknown length.
            while(true) {
                progress.setWorkRemaining(10);
                PrologTextItem item = null;
                item = parser.nextPrologTextItem(progress.newChild(1));
                if (item == null) {
                    break;
                }
                Term term = item.getTerm(false);
                if (term != null && term instanceof AtomTerm) {
                    if (Name.END_OF_FILE.equals(((AtomTerm)term).getName())) {
                        break;
                    }
                }
            }
        
            // Only the stack from the last recovery is returned, after its open terms are closed.
            if (result[0] != null) {
                return closeStack(result[0]); 
            } else {
                return null;
            }
        } catch(OperationCanceledException e) {
            // Cancellation is rethrown before the generic handler below, which would otherwise log
            // it and return null.
            throw e;
        } catch(Exception e) {
            PluginLog.logError(e);
            return null;
        }
    }

    /**
     * Walks from the given element down through getDown(true), closing each element's CST term if
     * it has one, and returns the same top element. The do-while dereferences the argument first,
     * so it must not be null.
     */
    private static Parser.Element closeStack(Parser.Element stack) {
        Parser.Element top = stack;
        do {
            CSTNodeTerm node = top.getTerm();
            if (node != null) {
                CSTNodeTerm.ensureClosedTerm(node);
            }
            top = top.getDown(true);
        } while (top != null);
        return stack;
    }

    /**
     * Builtin queries delegate to the dev-system info, so the model must be initialized.
     */
    public IQualifiedFunctorReference getBuiltinReference(IQualifiedFunctorReference predRef) {
        return getDevSysInfo().getBuiltinReference(predRef);
    }
    
    public IPredicateInfo getBuiltinInfo(IQualifiedFunctorReference predRef) {
        return getDevSysInfo().getBipsInfo(predRef);
    }

    public IPredicateInfo getBuiltinInfo(IName name, int arity, IName module) {
        return getDevSysInfo().getBipsInfo(name, arity, module);
    }

    public Set<IQualifiedFunctorReference> getAutoImportsSet() {
        return getDevSysInfo().getAutoImportsSet();
    }
    
    /**
     * Asserts that initialization has set the info; with assertions disabled an uninitialized
     * model returns null here.
     */
    public PrologCore.DevSysInfo getDevSysInfo() {
        assert devSysInfo != null;
        return devSysInfo;
    }
    
    /**
     * May only be called during initialization and with a non-null value, both asserted.
     */
    private void setDevSysInfo(PrologCore.DevSysInfo arg) {
        assert arg != null;
        assert isInitializing();
        this.devSysInfo = arg;
    }
    
    public IName getDefaultModuleContext() {
        return getModuleContext();
    }

    /**
     * Resolves by name, arity and module, and falls back to predRef itself when no predicate info
     * is found.
     */
    public IQualifiedFunctorReference resolveReference(IQualifiedFunctorReference predRef) {
        return resolveReferenceResolve(predRef, predRef);
    }

    /**
     * Resolves through non-local predicate info only, giving null when nothing is found because
     * the fallback is always null.
     */
    private IQualifiedFunctorReference resolveNonLocalReferenceResolve(IQualifiedFunctorReference predRef) {
        IQualifiedFunctorReference defaultRef = null;
        IPredicateInfo info = resolveNonLocalReferenceInfo(predRef);
        IQualifiedFunctorReference resolved;
        if (info != null) {
            resolved = info.getRef();
        } else {
            resolved = defaultRef;
        }
        return resolved;
    }

    /**
     * Same resolution as the single-argument form, but an unresolved reference yields defaultRef,
     * which may be null.
     */
    public IQualifiedFunctorReference resolveReference(IQualifiedFunctorReference predRef,
                                                       IQualifiedFunctorReference defaultRef) {
        return resolveReferenceResolve(predRef, defaultRef);
    }
    
    private IQualifiedFunctorReference resolveReferenceResolve(IQualifiedFunctorReference predRef,
                                                               IQualifiedFunctorReference defaultRef) {
        IPredicateInfo info = resolveReferenceInfo(predRef.getName(), predRef.getArity(), predRef.getModule());
        IQualifiedFunctorReference resolved;
        if (info != null) {
            resolved = info.getRef();
        } else {
            resolved = defaultRef;
        }
        return resolved;
    }

    // null if ref cannot be resolved
    private MetaInfo[] resolveMetaInfoResolve(IQualifiedFunctorReference predRef) {
        // Fast path: when the root model reports the name as definitely not meta, generic meta
        // info for the arity is returned without a lookup. The assertion cross-checks this against
        // the slow path when assertions are enabled.
        boolean definitelyNotMeta = getRootModel().definitelyNotMeta(predRef.getName());
        if (!definitelyNotMeta) {
            return resolveMetaInfoResolveSlowPath(predRef);
        } else {
            assert Utils.invariant(!definitelyNotMeta || !MetaInfo.isMeta(resolveMetaInfoResolveSlowPath(predRef), predRef.getArity()));
            return MetaInfo.getGenericMetaInfo(predRef.getArity());
        }
    }
    
    /**
     * Returns null when the reference resolves to no info at all. Otherwise the first non-null
     * meta info wins, trying each info in resolution order and then the predicate its import
     * resolves to. Generic meta info for the arity is used only when none of them has any.
     */
    private MetaInfo[] resolveMetaInfoResolveSlowPath(IQualifiedFunctorReference predRef) {
        List<IPredicateInfo> infos = resolvePredicateInfo(predRef);
        if (infos.isEmpty()) {
            return null;
        }
        for(IPredicateInfo info : infos) {
            MetaInfo[] tmp = info.getMetaInfo();
            if (tmp != null) {
                return tmp;
            }
            IPredicateInfo resolvedInfo = resolveImport(info);
            if (resolvedInfo != null) {
                tmp = resolvedInfo.getPredicate().getMetaInfo();
                if (tmp != null) {
                    assert Utils.noop();
                    return tmp;
                }
            }
        }
        // No meta info found, fall back to generic meta info
        return MetaInfo.getGenericMetaInfo(predRef.getArity());
    }

    // Note: pm is not used
    public PrologModelPredicate getPredicate(IQualifiedFunctorReference predRef, IProgressMonitor pm) {
        return getPredicateResolve(predRef, this, pm);
    }

    /**
     * The context is reduced to its include-root model, so a predicate from any file included into
     * the same root counts as contextual. Infos come from the root model in resolution order. The
     * first non-null predicate is remembered. Without a context it is returned at once; with a
     * context, the loop stops at the first predicate whose include root matches.
     */
    private PrologModelPredicate getPredicateResolve(IQualifiedFunctorReference predRef, 
                                                     PrologLoadUnitModel context,
                                                     IProgressMonitor pm) {
        PrologLoadUnitModel contextModel = ((context != null) ? context.getIncludeRootModel() : null);
        List<IPredicateInfo> infos = getRootModel().resolvePredicateInfo(predRef);
        PrologModelPredicate firstPred = null;
        PrologModelPredicate contextPred = null;
        for(IPredicateInfo info : infos) {
            PrologModelPredicate tmpPred = info.getPredicate();
            
            if (tmpPred != null) {
                // Remember first result
                if (firstPred == null) {
                    firstPred = tmpPred;
                    if (contextModel == null) {
                        // Found first result and no context
                        // model -- return right away
                        break;
                    }                    
                }

                if (contextModel != null) {
                    // Have a context model, try to find same
                    assert Utils.invariant(contextPred == null);
                    PrologLoadUnitModel tmpPredContext = tmpPred.getModel().getIncludeRootModel();
                    if (tmpPredContext == contextModel) {
                        contextPred = tmpPred;
                        assert firstPred != null && contextPred != null;
                        // Contextual result found -- return immediately.
                        break;
                    }
                }
            }

            // Look into fallback imports 

            // When done, pick a predicate based on context info below.
            boolean foo = true;
            // Imports are consulted only while no predicate has been found yet; once firstPred is
            // set, later infos skip this step.
            if (foo && firstPred != null) {
                continue;               // No longer interested to 
            }                           // investigate imports.
 
            // A predicate reached through an import becomes firstPred but is not compared against
            // the context model.
            IPredicateInfo tmpImported = getRootModel().resolveImport(info);
            if (tmpImported != null) {
                tmpPred = tmpImported.getPredicate();
                if (tmpPred != null) {
                    firstPred = tmpPred;
                }
            }
        }
        // A context match wins over the first match, and the result is null when no info yielded a
        // predicate.
        PrologModelPredicate pred;
        if (contextPred != null) {
            pred = contextPred;
        } else {
            pred = firstPred;
        }
        return pred;
    }

    private PrologModelPredicate getLocalPredicateResolve(IQualifiedFunctorReference predRef) {
        return getLocalPredicateResolve(predRef.getName(), predRef.getArity(), predRef.getModule());
    }

    private PrologModelPredicate getLocalPredicateResolve(IName name,
                                                          int arity,
                                                          IName module) {
        // Preconditions, asserted: the caller must not hold the big lock and the model must be
        // initialized. The result is the predicate of the local info, or null.
        assert Utils.invariant(!Thread.holdsLock(getBigLock()));
        assert Utils.invariant(isInitialized());
        {
            PrologModelPredicate resolved = null;
            IPredicateInfo info = resolveLocalReferenceInfo(name, arity, module);
            if (info != null) {
                resolved = info.getPredicate();
            }
            return resolved;
        }
    }

    public PrologModelPredicate getLocalPredicate(IQualifiedFunctorReference ref) {
        return getLocalPredicateResolve(ref);
    }

    public PrologModelPredicate getLocalPredicate(IName name,
                                                  int arity,
                                                  IName module) {
        return getLocalPredicateResolve(name, arity, module);
    }

    private PrologModelPredicate getCurrentLocalPredicate(IName name,
                                                  int arity,
                                                  IName module) {
        // Looks up the map directly with a key from makePredicateKey, so that key must equal the
        // stored key for a hit.
        return getCurrentLocalPredicate(makePredicateKey(name, arity, module));
    }
    private PrologModelPredicate getCurrentLocalPredicate(IQualifiedFunctorReference ref) {
        // Requires the big lock, the reverse of getLocalPredicateResolve, and forwards to the
        // include-root model that owns the map.
        assert Utils.invariant(Thread.holdsLock(getBigLock()));
        PrologLoadUnitModel model = getIncludeRootModel();
        if (model != this) {
            return model.getCurrentLocalPredicate(ref);
        } else {
            return getPredicateMap().get(ref);
        }
    }

    public PrologModelPredicate[] getLocalPredicates() {
        // Forwards to the include root before taking the lock, then copies the values under the
        // lock so the caller gets an array that later map changes do not affect.
        PrologLoadUnitModel model = getIncludeRootModel();
        if (model != this) {
            return model.getLocalPredicates();
        }
        synchronized (getBigLock()) {
            return getPredicateMap().values().toArray(NO_PREDICATES);
        }
    }

    // Return all local clauses in this model
    public PrologModelClause[] getLocalClauses() {
        // Only clauses whose model is this one are kept, so clauses that files sharing the include
        // root add to the same predicate are left out. The capacity of twice the element count is
        // only an initial size.
        PrologModelElement[] elts = getElements();
        List<PrologModelClause> clauses = 
            new ArrayList<PrologModelClause>(elts.length*2);
        for(PrologModelElement e : elts) {
            if (e instanceof PrologModelPredicate) {
                PrologModelPredicate p = (PrologModelPredicate)e;
                for(PrologModelClause c : p.getClauses()) {
                    if (c.getModel() == this) {
                        clauses.add(c);
                    }
                }
            }
            
        }
        return clauses.toArray(new PrologModelClause[clauses.size()]);
    }

    private Map<IQualifiedFunctorReference, PrologModelPredicate> getPredicateMap() {
        // Every reader must hold the big lock; the returned map is live, not a copy.
        assert Thread.holdsLock(getBigLock());
        return predicates_;
    }
    
    // Auto-imported builtins are included exactly when imported
    // predicates are included. (Can be empty but never null.)
    public IQualifiedFunctorReference[] getPredicateReferences(boolean includeImportedAndAutoImportedBuiltins) {
        // One flag drives both inclusions, as the comment above states.
        boolean includeAutoImportedBuiltins = includeImportedAndAutoImportedBuiltins;
        return getPredicateReferences(includeImportedAndAutoImportedBuiltins,
                                      includeAutoImportedBuiltins);
    }

    public IQualifiedFunctorReference[] getLocalPredicateReferences() {
        return getPredicateReferences(false);
    }

    public IQualifiedFunctorReference[] getPredicateReferences
        (boolean includeImported,
         boolean includeAutoImportedBuiltins) {
        // The include root owns the predicate map, so other models answer with its references.
        PrologLoadUnitModel model = getIncludeRootModel();
        if (model != this) {
            return model.getPredicateReferences(includeImported, includeAutoImportedBuiltins);
        }

        Map<IQualifiedFunctorReference, PrologModelPredicate> localPreds;
        Map<IQualifiedFunctorReference, IPrologElement> importedPreds;

        synchronized (getBigLock()) {
            localPreds = getPredicateMap();
            importedPreds =  includeImported ? getImportedPredicatesInternal() : null;
            // Fast path: with no imported predicates and no auto-imports to add, the local keys
            // are copied straight out under the lock, in insertion order.
            if ((importedPreds == null || importedPreds.size() == 0) && !includeAutoImportedBuiltins) {
                return localPreds.keySet().toArray(NO_REFERENCES);
            }
        }
        // A HashSet merges the sources so a reference present in several appears once. The
        // resulting order is unspecified, unlike the fast path.
        Set<IQualifiedFunctorReference> preds = new HashSet<IQualifiedFunctorReference>();

        if (includeAutoImportedBuiltins) {
            // Auto-imports come from the dev-system info and are added outside the lock.
            preds.addAll(getAutoImportsSet());
        }

        // The maps captured above are live, so their keys are read again under the lock.
        synchronized (getBigLock()) {
            preds.addAll(localPreds.keySet());
            if (importedPreds != null) {
                preds.addAll(importedPreds.keySet());
            }
        }
        return preds.toArray(NO_REFERENCES);
    }

    public PrologTextItem foo(int offset) {
        synchronized (getBigLock()) {
            for(PrologTextItem item : getItemsInternal()) {
                for(CSTNode subNode : item.getNodes()) {
                    int nodeOffset = subNode.getOffset();
                    if (nodeOffset <= offset && offset < (nodeOffset+subNode.getLength())) {
                        int nodeLength;
                        if (subNode instanceof CSTNodeTerm) {
                            nodeLength = ((CSTNodeTerm)subNode).getTermLength();
                        } else {
                            nodeLength = subNode.getLength();
                        }
                    }
                }
            }
            return null;
        }
    }

    /** Returns the index of the first item that ends after offset, or
     *  getItemsCount() if the offset is beyond the end of the last item.
     */
    private int findItemIndexByOffset(int offset) {
        synchronized (getBigLock()) {
            List<PrologTextItem> itemsInternal = getItemsInternal();
            int nItems = itemsInternal.size();
            int i;
            // Linear scan over items taken to be in source order. For example, with items ending
            // at 10 and 25, offset 12 gives index 1 and offset 30 gives 2, the item count.
            for(i=0; i<nItems; i++) {
                PrologTextItem item = itemsInternal.get(i);
                int itemEndExclusive = item.getEnd();
                if (offset < itemEndExclusive) {
                    return i;
                }
            }
            return i;
        }
    }

    /** Like getLastSafeOffset() but additionally requires the resulting offset
     *  to be at a BOL.
     */
    public int getLastSafeLineOffset2(int inclusiveLimitOriginal) {
        assert Utils.invariant(inclusiveLimitOriginal >= 0);
        int inclusiveLimit = inclusiveLimitOriginal;
        try {
            // A limit past the end is clamped to the last character, e.g. source length 100 and
            // limit 150 give 99; an empty source gives 0.
            if (inclusiveLimit >= getSourceLength()) {
                inclusiveLimit = Math.max(0, getSourceLength()-1);
                assert Utils.invariant(inclusiveLimit <= inclusiveLimitOriginal);
            }
            
            synchronized (getBigLock()) {
                int nItems = getItemsCount();
                
                // Each pass looks for a line start that lies outside items at or before
                // inclusiveLimit. A pass may lower inclusiveLimit to the start of a comment and
                // retry, and reaching 0 ends the search.
                while (inclusiveLimit > 0) {
                    int limit = inclusiveLimit;
                    int item2Index = findItemIndexByOffset(limit);
                    int bolRangeEndInclusive;
                    // The region searched first ends at the start of the item containing the
                    // limit, or at the limit itself when it is earlier or lies past every item.
                    if (item2Index < nItems) {
                        // We found the item containing limit
                        PrologTextItem item2 = getItemsInternal().get(item2Index);
                        bolRangeEndInclusive = Math.min(item2.getOffset(), inclusiveLimit);
                    } else {
                        // We didn't find any item, offset is after end of the last item
                        bolRangeEndInclusive = inclusiveLimit;
                    }
                    
                    // Iterate looking for item containing a newline
                    while (true) {
                        if (item2Index < 0) {
                            assert Utils.happens();
                            return 0;
                        }
                        int item1Index = item2Index-1;
                        // Compute region to check for newline
                        int bolRangeStart;
                        int item1Start;
                        // With an earlier item, the region begins where it ends; otherwise the
                        // region reaches back to offset 0.
                        if (item1Index > 0) {
                            // There is an item1 to check
                            PrologTextItem item1 = getItemsInternal().get(item1Index);
                            bolRangeStart = item1.getEnd();
                            assert Utils.invariant(bolRangeStart <= bolRangeEndInclusive);
                            item1Start = item1.getOffset();
                        } else {
                            // There was no item to check
                            bolRangeStart = 0;
                            assert Utils.invariant(bolRangeStart <= bolRangeEndInclusive);
                            item1Start = 0;
                        }
                        // The end is inclusive, hence +1: a region from 20 to 35 has length 16.
                        int bolRangeLength = bolRangeEndInclusive - bolRangeStart + 1;
                        // Gives the last line whose start falls inside the region, or -1 when no
                        // line starts there.
                        int lineNumber = lastLineNumberInRegion(bolRangeStart, bolRangeLength);
                        if (lineNumber >= 0) {
                            // There is a newline in range, the last begins at bol
                            int bol = getLineInformation(lineNumber).getOffset();
                            if (bol > inclusiveLimitOriginal) {
                                // Should never happen
                                assert Utils.unexpected();
                                return 0;
                            } 
                            
                            // A line start inside a comment that began earlier is not safe, so the
                            // search restarts with the limit at the comment's start.
                            PrologModelElement commentAtBol = getComment(bol);
                            
                            if (commentAtBol != null) {
                                assert Utils.noop();
                                if (commentAtBol.getOffset() < bol) {
                                    // The comment began before the bol -- 
                                    // continue looking before the comment
                                    inclusiveLimit = commentAtBol.getOffset();
                                    break;
                                } else {
                                    // The comment began at bol
                                    assert Utils.expect(commentAtBol.getOffset() == bol); 
                                    return bol;
                                }
                            } else {
                                return bol;
                            }
                        }
                        
                        // Continue with earlier item
                        bolRangeEndInclusive = item1Start;
                        item2Index--;
                    }
                }
                // Offset 0 is always a line start and is the fallback when nothing later
                // qualifies.
                return 0;
            } 
        } catch (BadLocationException e) {
            // Errors from line or source lookups are logged and give the fallback 0.
            PluginLog.logError(e);
        } catch (CoreException e) {
            PluginLog.logError(e);
        }
        return 0;
    }

    // Returns -1 if no safe line offset exists for offset.
    public int getFirstSafeLineOffset(int offset) {
        if (offset < 0) {
            assert Utils.expect(offset==-1);
            return -1;
        }

        if (offset == 0) {
            // Fastpath.
            return 0;
        }

        try {
            // Offsets at or past the source length get -1.
            int sourceLength = getSourceLength();
            if (offset >= 0 && offset < sourceLength) {
                // The result is capped at the start of the end_of_file term when one exists;
                // otherwise the cap is Integer.MAX_VALUE and has no effect.
                int inclusiveOffsetLimit = Integer.MAX_VALUE;
                Term eof = getEndOfFile();
                if (eof != null) {
                    inclusiveOffsetLimit = eof.getBracketedCST().getOffset();
                }

                synchronized (getBigLock()) {
                    List<PrologTextItem> itemsInternal = getItemsInternal();
                    int bolOffset;
                    // The first candidate is the next line start at or after offset that is not
                    // inside a comment.
                    bolOffset = getNextNonCommentBOL(offset);
                    assert Utils.invariant(offset <= bolOffset);
                    
                    // While the candidate lies strictly after an item's start and no later than
                    // its inclusive end, it moves to the next non-comment line start after that
                    // item. Items are checked in list order, and the scan stops at the first item
                    // that does not hold the candidate.
                    for(PrologTextItem item : itemsInternal) {
                        if (item.getOffset() < bolOffset && bolOffset <= item.getEndInclusive()) {
                            bolOffset = getNextNonCommentBOL(item.getEnd());
                        } else {
                            break;
                        }
                    }
                    return Math.min(bolOffset, inclusiveOffsetLimit);
                }
            }
            return -1;
        } catch (BadLocationException e) {
            // Lookup errors are logged and reported as -1, like a missing safe offset.
            PluginLog.logError(e);
        } catch (CoreException e) {
            PluginLog.logError(e);
        }
        return -1;
    }
    
    // Returns 0 if no safe line offset exists.
    public int getLastSafeLineOffset(int inclusiveLimit) {
        // Delegates to getLastSafeLineOffset2, which gives 0 when nothing later qualifies or a
        // lookup fails.
        return getLastSafeLineOffset2(inclusiveLimit);
    }
    
    private int lastLineNumberInRegion(int offset, int length) 
        throws BadLocationException, CoreException {
        // Finds the line of the region's last character and returns it only if that line starts at
        // or after the region's start. For example, a region from 20 of length 16 whose char 35 is
        // on a line starting at 30 gives that line, but a start at 15 gives -1. Empty regions give
        // -1.
        if (length > 0) {
            int line = getLineOfOffset(offset+length-1);
            if (offset <= getLineInformation(line).getOffset()) {
                return line;
            }
        }
        return -1;
    }

    public int getLastSafeOffset(int limit) throws CoreException {
        // Passes the first limit characters of the source as a standalone text starting at offset
        // 0, with model start offset 0 as well.
        return getLastSafeOffset
            ( /* source: */ getSourceChars(0, limit),
              0,
              /* length: */ limit,
              /* model start offset: */ 0
              );
    }

}
