/*
 * Models one Prolog load unit: it checks block, meta_predicate and mode directives against earlier
 * ones, lists the modules the unit defines, and turns symbolic file paths such as alias(file) into
 * concrete path candidates. Path resolution takes each alias's values from the
 * FileSearchPathVariableManager, forms the cross product of nested aliases, expands a leading
 * $VARIABLE, and drops duplicates. Mutable state (the implicit module set and the
 * template-handling flag) is shared across threads and read or written while holding the big lock.
 * ensureUpToDate expects an UNINITIALIZED unit, and handleTemplateDeclarations expects an
 * initialized one and does its work at most once.
 */
package se.melnenex.sicstus.core.model;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubMonitor;
import se.melnenex.sicstus.core.ErrorWithFormatArgs;
import se.melnenex.sicstus.core.FileSearchPathVariableManager;
import se.melnenex.sicstus.core.IError;
import se.melnenex.sicstus.core.IProblemRequestor;
import se.melnenex.sicstus.core.ISourceCharsProvider;
import se.melnenex.sicstus.core.ITerm;
import se.melnenex.sicstus.core.PrologModelException;
import se.melnenex.sicstus.core.PrologModelManager;
import se.melnenex.sicstus.scanner.IName;
import se.melnenex.sicstus.scanner.IQualifiedFunctorReference;
import se.melnenex.sicstus.scanner.Name;
import se.melnenex.sicstus.scanner.Term;
import se.melnenex.sicstus.utils.Utils;

public final class PrologLoadUnitModel implements ISourceCharsProvider {
    
    /**
     * The state that ensureUpToDate asserts before it runs update.
     */
    public static final InitializationState UNINITIALIZED;

    // guarded by the big lock
    private Set<IName> implicitlyDefinedModulesSet = new HashSet<>();

    // guarded by the big lock
    private boolean iTemplateDeclarationHandlingStarted = false;
    
    /**
     * Compares a new block indicator (mpi) with an earlier one (other) position by position, where
     * '-' marks a blocking argument, and returns true only when an error was reported. If mpi has
     * no '-' it is reported as redundant. If both have the same '-' positions it is a duplicate.
     * If every '-' in other is also '-' in mpi, other subsumes it: other (-,?) and mpi (-,-) gives
     * E_SUBSUMED. If mpi's '-' positions are a strict subset of other's, nothing is reported.
     */
    private boolean reportDuplicateBlockDirective(IQualifiedFunctorReference ref, MetaPredicateIndicator mpi, MetaPredicateIndicator other, Term term, Term indicatorTerm, Term otherIndicatorTerm, IProblemRequestor problemRequestor) {
        boolean result = false;
        
        if (other != null && mpi != null) {
            if (other != mpi) {
                MetaInfo[] otherArgIndicators = other.getArgIndicators();
                MetaInfo[] argIndicators = mpi.getArgIndicators();
                boolean otherSubsumesMpi = true;
                boolean mpiSubsumesOther = true;
                boolean mpiHasMinusArgIndicator = false;
                boolean otherHasMinusArgIndicator = false;
                if (otherArgIndicators != null && argIndicators != null &&
                    otherArgIndicators.length == argIndicators.length) {
                    for (int i = 0, n = argIndicators.length; i < n; i++) {
                        MetaInfo otherArgIndicator = otherArgIndicators[i];
                        MetaInfo argIndicator = argIndicators[i];
                        if (otherArgIndicator != null && argIndicator != null) {
                            boolean otherArgIndicatorIsMinus = otherArgIndicator.getMode() == Name.MINUS;
                            boolean argIndicatorIsMinus = argIndicator.getMode() == Name.MINUS;
                            mpiHasMinusArgIndicator |= argIndicatorIsMinus;
                            otherHasMinusArgIndicator |= otherArgIndicatorIsMinus;
                            if (otherArgIndicatorIsMinus) {
                                if (! argIndicatorIsMinus) {
                                    // other blocks on a position that mpi does not, so other's '-'
                                    // positions are not a subset of mpi's.
                                    otherSubsumesMpi = false;
                                }
                            }
                            if (argIndicatorIsMinus) {
                                if (! otherArgIndicatorIsMinus) {
                                    mpiSubsumesOther = false;
                                }
                            }
                        }
                        else {
                            assert Utils.unexpected();
                            // A null position makes both comparisons unknown, so only the
                            // redundancy check can still report.
                            otherSubsumesMpi = false;
                            mpiSubsumesOther = false;
                            break;
                        }
                    }
                }
                else {
                    assert Utils.unexpected();
                }
                
                // Unlike the meta/mode check, the whole indicator term is blamed here, not one
                // argument.
                Term culpritTerm = indicatorTerm;
                if (mpiHasMinusArgIndicator == false) {
                    result = true;
                    reportLateError(new ErrorWithFormatArgs(IProblemRequestor.E_REDUNDANT_BLOCK_INDICATOR, ref, indicatorTerm), culpritTerm, term, problemRequestor);
                }
                else {
                    if (otherSubsumesMpi && mpiSubsumesOther) {
                        // equivalent
                        assert otherHasMinusArgIndicator == mpiHasMinusArgIndicator;
                        result = true;
                        reportLateError(new ErrorWithFormatArgs(IProblemRequestor.E_DUPLICATE_BLOCK_INDICATOR, ref, indicatorTerm), culpritTerm, term, problemRequestor);
                    }
                    else if (otherSubsumesMpi && otherHasMinusArgIndicator) {
                        // other subsumes mpi
                        assert Utils.expect(otherIndicatorTerm != null);
                        if (otherIndicatorTerm != null) {
                            result = true;
                            reportLateError(new ErrorWithFormatArgs(IProblemRequestor.E_SUBSUMED_BLOCK_INDICATOR, ref, indicatorTerm, otherIndicatorTerm), culpritTerm, term, problemRequestor);
                        }
                    }
                }
            }
            else {
                // The same object passed twice reports nothing and returns false.
                assert Utils.tellme();
            }
        }
        
        return result;
    }
    
    /**
     * @param isMeta true for meta predicates, false for modes
     */
    private boolean reportDuplicateMetaDirective(IQualifiedFunctorReference ref, final MetaPredicateIndicator other, final MetaPredicateIndicator mpi, Term term, Term indicatorTerm, IProblemRequestor problemRequestor, boolean isMeta) {
        
        // Scans positions until the first difference that involves a meta argument, whether a
        // closure or not. That position becomes metaPosition and ends the scan. Differences where
        // both sides are plain modes only record the first such position and the scan goes on, so
        // a later meta difference still wins. Example: the positions differ in mode at 0 and in
        // meta at 2, so modePosition=0, metaPosition=2, and the meta conflict at argument 3 is
        // reported.
        boolean result = false;
        if (other != null && mpi != null) {
            MetaInfo[] otherArgIndicators = other.getArgIndicators();
            MetaInfo[] argIndicators = mpi.getArgIndicators();
            
            int metaPosition = -1;
            int modePosition = -1;
            
            if (otherArgIndicators != null && argIndicators != null &&
                otherArgIndicators.length == argIndicators.length) {
                for (int i = 0, n = argIndicators.length; i < n; i++) {
                    MetaInfo otherArgIndicator = otherArgIndicators[i];
                    MetaInfo argIndicator = argIndicators[i];
                    if (otherArgIndicator != null && argIndicator != null) {
                        if (! otherArgIndicator.equals(argIndicator)) {
                            if (otherArgIndicator.isMeta() || argIndicator.isMeta()) {
                                if (otherArgIndicator.isClosure() || argIndicator.isClosure()) {
                                    if (metaPosition == -1) { // first one of these
                                        metaPosition = i;
                                        break; // terminate immediately
                                    }
                                }
                                else {
                                    // exactly one of these is meta
                                    assert Utils.expect(otherArgIndicator.isMeta() ^ argIndicator.isMeta());
                                    if (metaPosition == -1) { // first one of these
                                        metaPosition = i;
                                        break; // terminate immediately
                                    }
                                }
                            }
                            else {
                                // both of these are modes
                                if (modePosition == -1) { // first one of these
                                    modePosition = i;
                                }
                                // don't terminate immediately
                            }
                        }
                    }
                    else {
                        assert Utils.unexpected();
                    }
                }
            }
            else {
                assert Utils.unexpected();
            }
            
            // Chooses the argument to highlight: for metaPosition=1 and an indicator of arity 2,
            // the culprit is indicatorTerm.getArg(1). When no position differed (-1) or the offset
            // is out of range, the whole indicator is used.
            int nonSequenceOffset = (metaPosition > -1)
                ? metaPosition
                : modePosition;
            Term culpritTerm = (indicatorTerm != null && nonSequenceOffset >= 0 && nonSequenceOffset < indicatorTerm.getArity()) 
                ? indicatorTerm.getArg(nonSequenceOffset) 
                : indicatorTerm
                ;
            if (metaPosition > -1) {
                assert otherArgIndicators != null && argIndicators != null;
                result = true;
                // For mode directives (isMeta false), a meta conflict and a mode conflict both map
                // to E_CONFLICTING_MODE_INDICATOR.
                IError errorType = isMeta
                    ? IProblemRequestor.E_CONFLICTING_META_PREDICATE_INDICATOR
                    : IProblemRequestor.E_CONFLICTING_MODE_INDICATOR
                    ;
                // The position is reported 1-based, together with the two conflicting indicators
                // at that position.
                reportEarlyError(new ErrorWithFormatArgs(errorType, ref, indicatorTerm, metaPosition+1, otherArgIndicators[metaPosition], argIndicators[metaPosition]), culpritTerm, term, problemRequestor);
            }
            else if (modePosition > -1) {
                assert otherArgIndicators != null && argIndicators != null;
                result = true;
                IError errorType = isMeta
                    ? IProblemRequestor.E_CONFLICTING_META_PREDICATE_MODE_INDICATOR
                    : IProblemRequestor.E_CONFLICTING_MODE_INDICATOR
                    ;
                reportEarlyError(new ErrorWithFormatArgs(errorType, ref, indicatorTerm, modePosition+1, otherArgIndicators[modePosition], argIndicators[modePosition]), culpritTerm, term, problemRequestor);
            }
            else {
                // No differing position was found, so the directive repeats an earlier one.
                result = true;
                IError errorType = isMeta
                    ? IProblemRequestor.E_DUPLICATE_META_PREDICATE_INDICATOR
                    : IProblemRequestor.E_DUPLICATE_MODE_INDICATOR
                    ;
                reportEarlyError(new ErrorWithFormatArgs(errorType, ref, indicatorTerm), culpritTerm, term, problemRequestor);
            }
        }
        return result;
    }
    
    private void addGenericDirective(Term term, IName modContext) {
        // Records the directive as a model element of this load unit under the given module
        // context, passing on the term's isRecovered flag.
        PrologModelGenericDirective gd = new PrologModelGenericDirective(term, modContext, this);
        addModelElement(gd, true, term.isRecovered());
    }
    
    /**
     * Returns the modules defined in this load unit.
     * 
     * @return never null, might be zero-length array
     */
    public IModuleInfo[] getDefinedModules() {
        IModuleInfo[] ret;
        // The array is copied while the lock is held, so callers can use it later without taking
        // the lock.
        synchronized(getBigLock()) {
            Collection<PrologModelModule> modules = getModulesMap().values();
            ret = modules.toArray(new IModuleInfo[modules.size()]);
        }
        return ret;
    }
    
    /**
     * Caller must hold the big lock.
     */
    private Set<IName> getImplicitlyDefinedModulesSet() {
        // Checked only when assertions are enabled; callers must already hold the lock.
        assert Thread.holdsLock(getBigLock());
        return implicitlyDefinedModulesSet;
    }
    
    private boolean isImplicitlyDefinedModule(IName modName) {
        // Takes the lock itself. Java monitors are reentrant, so this works whether or not the
        // caller already holds it.
        synchronized(getBigLock()) {
            return getImplicitlyDefinedModulesSet().contains(modName);
        }
    }
    
    /**
     * Resolves a symbolic path such as alias(file) into its possible expansions.
     * Returns null if the term cannot be resolved.
     */
    private IName[] resolveSymbolicPath(ITerm symbolicPathTerm) {
        // Peels unary wrappers from the outside in, resolves each functor as an alias, and
        // combines the results as a cross product. Example: a(b(c)) with a -> [/x,/y] and b -> [p]
        // gives [/x,/y], then [/x/p,/y/p], then [/x/p/c,/y/p/c]. An alias or $VARIABLE that cannot
        // be expanded returns an empty array; any other shape returns null.
        List<IName> ret = null;
        boolean expandSystemProperties = true;
        while (Term.isCompound(symbolicPathTerm, 1)) {
            IName [] tmp = resolveSymbolicPath(symbolicPathTerm.getName(), expandSystemProperties);
            if (tmp == null || tmp.length == 0) {
                return IName.EMPTY_ARRAY; // can't expand this => can't expand parent
            }
            ret = concatExpansions(ret, tmp);
            symbolicPathTerm = symbolicPathTerm.getArg(0);
        }
        // A compound of arity other than 1 gets null even when outer aliases were already
        // expanded.
        if (Term.isCompound(symbolicPathTerm)) {
            // e.g. '/'(user,'user_profile.pl')
            assert Utils.happens(Term.isCompound(symbolicPathTerm, Name.SLASH, 2) || Term.isCompound(symbolicPathTerm, Name.COLON, 2));
            return null; // no expansion
        }
        
        IName name = Term.getAtomName(symbolicPathTerm);
        if (name == null) {
            return null;
        }
        
        // The final atom also gets $VARIABLE expansion. A zero-length result means its variable
        // has no value, which makes the whole path unexpandable.
        IName [] tmp = expandSystemProperties(new IName[] {name});
        if (tmp.length == 0) {
            return IName.EMPTY_ARRAY;
        }
        else {
            assert tmp.length == 1;
            ret = concatExpansions(ret, tmp);
            assert ret != null;
            return ret.toArray(IName.EMPTY_ARRAY);
        }
    }
    
    /**
     * @param name The file search path alias.
     */
    public IName[] resolveSymbolicPath(IName name, boolean expandSystemProperties) {
        // Returns null for an unknown alias. With expandSystemProperties, values whose variable is
        // undefined are dropped, so the result may be empty even when the alias exists.
        IName [] ret = resolveFileSearchPathAlias(name);
        if (expandSystemProperties && ret != null) {
            ret = expandSystemProperties(ret);
        }
        if (ret != null && ret.length > 1) {
            // remove duplicates, keeping order
            ret = new LinkedHashSet<IName>(Arrays.asList(ret)).toArray(IName.EMPTY_ARRAY);
        }
        return ret;
    }
    
    /**
     * Replaces each collected prefix in place with one entry per suffix, giving |ret| * |names|
     * entries. ListIterator.add inserts before the cursor, so the inserted names are not visited
     * again. Example: [/x,/y] with [p,q] gives [/x/p,/x/q,/y/p,/y/q]. The first call (ret null)
     * just copies names.
     */
    private List<IName> concatExpansions(List<IName> ret, IName [] names) {
        if (ret != null) {
            ListIterator<IName> it = ret.listIterator();
            while (it.hasNext()) {
                IName next = it.next();
                it.remove();
                for (IName n : names) {
                    IName newName = concatExpansion(next, n);
                    it.add(newName);
                }
            }
        }
        else {
            ret = new ArrayList<IName>(Arrays.asList(names));
        }
        return ret;
    }

    /**
     * Adds '/' unless the name already ends in '/' or '\\': lib + x.pl gives lib/x.pl, and lib/ +
     * x.pl also gives lib/x.pl. An empty name takes the suffix without a separator.
     */
    private IName concatExpansion(IName name, IName suffix) {
        IName ret;
        if (name == null) {
            ret = suffix;
        }
        else {
            if (!name.isEmpty()) {
                int last = name.codePointAt(name.codePointCount()-1);
                if (!(last == '/' || last == '\\')) {
                    name = name.concat(Name.SLASH);
                }
            }
            ret = name.concat(suffix);
        }
        return ret;
    }

    private IName[] resolveFileSearchPathAlias(IName name) {
        String[] expansions = null;
        // A name with no string form yields null, the same as an undefined alias.
        String nameStr = name.getString();
        if (nameStr != null) {
            expansions = getFileSearchPathVariableManager().getValues(nameStr);
        }
        
        if (expansions != null) {
            List<IName> ret2 = new ArrayList<IName>(expansions.length);
            for (String e : expansions) {
                ret2.add(Name.makeName(e));
            }
            IName [] ret = ret2.toArray(new IName[ret2.size()]);
            return ret;
        }
        return null;
    }

    private FileSearchPathVariableManager getFileSearchPathVariableManager() {
        // The manager is fetched from PrologModelManager on every call rather than kept in a
        // field.
        PrologModelManager pmm = PrologModelManager.getPrologModelManager();
        FileSearchPathVariableManager fspvm = pmm.getFileSearchPathVariableManager();
        return fspvm;
    }
    
    public Map<String,String[]> getPathVariables(boolean includeBuiltins) {
        FileSearchPathVariableManager fspvm = getFileSearchPathVariableManager();
        // includeBuiltins is passed through unchanged; the map comes straight from the manager.
        return fspvm.getPathVariables(includeBuiltins);
    }
    
    /**
     * Paths that cannot be expanded are left out of the result.
     */
    private IName[] expandSystemProperties(IName [] paths) {
        // Keeps only the paths that expand, in their original order, and trims the array: [a,
        // $X/b, c] with X undefined gives [a, c].
        assert paths != null;
        IName[] ret = new IName[paths.length];
        
        int retIndex = 0;
        for (IName p : paths) {
            IName newPath = expandSystemProperties(p);
            if (newPath != null) {
                ret[retIndex++] = newPath;
            }
        }
        if (retIndex < ret.length) {
            ret = Arrays.copyOf(ret, retIndex);
        }
        return ret;
    }
    
    /**
     * Expands a leading $VARIABLE using the path variables and normalizes
     * separators to '/'. Returns null if the variable has no value.
     */
    private IName expandSystemProperties(IName name) {
        // Splits the code points at '/' or '\\'. Because the separator case takes the whole
        // following segment literally, only a '$' at index 0 is treated as a variable. parts stays
        // null until such a variable expands, so a name without a leading '$' is returned
        // unchanged, separators included. Example: $HOME\src with HOME -> /u reads HOME up to
        // index 5 and gives [prefix, /u, /, src], that is /u/src.
        assert name != null;
        if (name.isEmpty()) {
            return name;
        }
        int[] codes = name.getCodes();
        List<IName> parts = null;
        for (int i = 0; i < codes.length; ) {
            switch (codes[i]) {
                case '$': {
                    int variableStart = i+1;
                    int variableEnd = slashIndex(codes, variableStart, codes.length);
                    int variableLength = variableEnd - variableStart;
                    assert variableLength >= 0;
                    IName variableName = Name.makeName(codes, variableStart, variableLength);
                    
                    IName expansion = expandSystemProperty(variableName);
                    if (expansion != null) {
                        if (parts == null) {
                            parts = new ArrayList<IName>();
                            // The prefix before the '$' is added once, when the first expansion
                            // creates the list.
                            parts.add(Name.makeName(codes, 0, i));
                        }
                        parts.add(expansion);
                    }
                    else {
                        // One undefined variable makes the whole path unexpandable.
                        return null;
                    }
                    i = variableEnd;
                    break;
                }
                case '/':
                case '\\': {
                    int sectionStart = i+1;
                    int sectionEnd = slashIndex(codes, sectionStart, codes.length);
                    assert sectionEnd >= sectionStart;
                    if (parts != null) {
                        // After an expansion, every separator is written as '/', so backslashes
                        // are normalized.
                        parts.add(Name.SLASH);
                        parts.add(Name.makeName(codes, sectionStart, sectionEnd - sectionStart));
                    }
                    i = sectionEnd;
                    break;
                }
                default: {
                    int sectionStart = i;
                    int sectionEnd = slashIndex(codes, sectionStart, codes.length);
                    assert sectionEnd >= sectionStart;
                    if (parts != null) {
                        parts.add(Name.SLASH);
                        parts.add(Name.makeName(codes, sectionStart, sectionEnd - sectionStart));
                    }
                    i = sectionEnd;
                    break;
                }
            }
        }
        if (parts == null) {
            return name;
        }
        else {
            // Joins the parts by concatenating their code points; Name.makeName builds the result
            // from the boxed list.
            List<Integer> intParts = new ArrayList<>();
            for (IName part : parts) {
                for (int c : part.getCodes()) {
                    intParts.add(c);
                }
            }
            return Name.makeName(intParts);
        }
    }

    /**
     * Return index of first occurrence of '/' or '\\', or defaultValue.
     */
    private int slashIndex(int[] codes, int start, int defaultValue) {
        // Returns whichever separator comes first. Callers pass codes.length as defaultValue, so a
        // segment with no further separator runs to the end.
        int i1 = indexOf(codes, start, '/');
        int i2 = indexOf(codes, start, '\\');
        if (i1 != -1) {
            if (i2 != -1) {
                return Math.min(i1, i2);
            }
            else {
                return i1;
            }
        }
        else {
            if (i2 != -1) {
                return i2;
            }
            else {
                return defaultValue;
            }
        }
    }

    /**
     * Only the first value of a multi-valued variable is used: X -> [/a, /b] expands to /a. The
     * result is null when the variable is unset or has no values.
     */
    private IName expandSystemProperty(IName property) {
        String name = property.getString();
        String [] expansions = null;
        if (name != null) {
            expansions = getFileSearchPathVariableManager().getValues(name);
        }
        if (expansions != null && expansions.length > 0) {
            return Name.makeName(expansions[0]);
        } else {
            return null;
        }
    }

    private int indexOf(int[] codes, int start, int c) {
        // A start at or beyond the array length yields -1 without scanning.
        for (int i = start; i < codes.length; i++) {
            if (codes[i] == c) {
                return i;
            }
        }
        return -1;
    }

    public void dispose() {
    }

    /**
     * @param pm progress monitor, may be null
     */
    public void ensureUpToDate(LoadContext inheritedLoadContext, IProgressMonitor pm) throws PrologModelException {
        // Enforced only under assertions. SubMonitor.convert accepts a null monitor, and update
        // receives 90 of the 100 work units.
        assert getInitializationState() == UNINITIALIZED;
        SubMonitor sm = SubMonitor.convert(pm, 100);
        
        boolean hadAncestors = inheritedLoadContext != null && inheritedLoadContext.hasAncestors();

        update(inheritedLoadContext, sm.newChild(90));

        // Checks that update did not change whether the inherited context has ancestors.
        assert Utils.expect(hadAncestors == (inheritedLoadContext != null && inheritedLoadContext.hasAncestors()));
    }

    private void handleTemplateDeclarations(IProgressMonitor pm) {
        // The unit must already be initialized.
        assert Utils.invariant(isInitialized());
        
        // The check and the set happen together under the lock, so exactly one caller claims the
        // work. The work itself runs outside the lock, so later callers return at once, even while
        // the first caller is still running.
        synchronized(getBigLock()) {
            if (iTemplateDeclarationHandlingStarted) {
                return;
            }
            else {
                iTemplateDeclarationHandlingStarted = true;
            }
        }
        handleTemplateDeclarations1(pm);
    }
}
