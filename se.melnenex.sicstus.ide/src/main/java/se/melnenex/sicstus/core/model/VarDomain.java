package se.melnenex.sicstus.core.model;

import com.github.krukow.clj_lang.PersistentHashMap;
import com.github.krukow.clj_lang.PersistentHashSet;

import java.util.Map;

import se.melnenex.sicstus.core.IVariableTerm;
import se.melnenex.sicstus.scanner.IName;
import se.melnenex.sicstus.utils.PersistentUtils;
import se.melnenex.sicstus.utils.Utils;

/**
 * Immutable per-variable domain. iCount is the number of variable occurrences seen so far, and
 * iCounts maps each tracked variable to its VarTermDomain. Every change goes through newDomain or
 * returns this same instance.
 */
public abstract class VarDomain<TVarDomain extends VarDomain<TVarDomain>> {

    final int iCount;
    final PersistentHashMap<IVariableTerm,VarTermDomain> iCounts;
    
    /**
     * Whether the "may-alias" status of variables is collected.
     */
    public final static boolean TRACK_MAY_ALIAS = true;

    /**
     * Variables that may alias another variable (view variables as atoms).
     */
    private final PersistentHashSet<IName> iMayAlias;

    public VarDomain() {
        this(0, PrePostTermVarInfo.EMPTY_NESTED_COUNTS);
    }
    
    public VarDomain(
            int count,
            PersistentHashMap<IVariableTerm,VarTermDomain> counts,
            PersistentHashSet<IName> mayAlias) {
        assert count >= 0 && counts != null;
        iCount  = count;
        iCounts = counts;
        assert Utils.invariant(mayAlias != null);
        iMayAlias = mayAlias;
    }
    private VarDomain(int count, PersistentHashMap<IVariableTerm,VarTermDomain> counts) {
        // May-alias starts as the names of all counted variables, which is empty for the default
        // constructor.
        this(count, counts, mayAliasSet(counts.keySet()));
    }
    
    private static  PersistentHashSet<IName> mayAliasSet(Iterable<IVariableTerm> variables) {
        PersistentHashSet<IName> mayAlias = PersistentHashSet.emptySet();
        for (IVariableTerm vt : variables) {
            // N.B. Anonymous variables are not expected here.
            assert Utils.invariant(! vt.hasAnonymousName());
            // TRACK_MAY_ALIAS is a constant; when false, every may-alias set stays empty.
            if (TRACK_MAY_ALIAS)
                mayAlias = PersistentUtils.cons(mayAlias, vt.getName());
        }
        return mayAlias;
    }
    
    /**
     * Extend the domain with a new variable (-- default behavior is to extend after --).
     * @param variableTerm the variable to be added
     * @param allowDuplicates if true, an already known variable leaves the domain unchanged
     * @return a new instance of VariableDomain
     */
    public TVarDomain extend(IVariableTerm variableTerm, boolean allowDuplicates) {
        assert variableTerm != null && variableTerm.isVariable();
        // Without allowDuplicates, passing an already known variable breaks the invariant asserted
        // below.
        if (allowDuplicates && iCounts.containsKey(variableTerm))
            // Variable already known, and duplicates allowed, do not allocate new VariableDomain:
            return thisDomain();
        
        /* varTermDomain = (first appearence) */
        int count = iCount + 1;
        // The map is rebuilt from empty, so every existing entry gets its extended value.
        PersistentHashMap<IVariableTerm,VarTermDomain> counts = PrePostTermVarInfo.EMPTY_NESTED_COUNTS;
        // Extend all current VarTermDomains.
        int delta = 1;
        assert Utils.invariant(! iCounts.containsKey(variableTerm));
        // Each existing variable gets one more occurrence after it: the new one.
        for (Map.Entry<IVariableTerm, VarTermDomain> e : iCounts.entrySet())
            counts = PersistentUtils.assoc(counts, e.getKey(), e.getValue().extend(delta));

        /* variableTerm -> (first appearence state) */
        counts = PersistentUtils.assoc(counts, variableTerm, VarTermDomain.valueOf(iCount));

        // Do not change may-alias set:
        PersistentHashSet<IName> mayAlias = getMayAlias();

        return newDomain(count, counts, mayAlias);
    }

    public abstract TVarDomain newDomain(
            int count,
            PersistentHashMap<IVariableTerm, VarTermDomain> counts,
            PersistentHashSet<IName> mayAlias);

    /**
     * This construct should be regarded as a cast to TVarDomain:
     * The declared return type is a TVarDomain.
     * @return this
     */
    public TVarDomain thisDomain() {
        // unchecked cast: because some unknown class extends VariableDomain<TVariableDomain>,
        // it is safe to assume thisDomain() is of type TVariableDomain: 
        return (TVarDomain) this; 
    }
    
    /**
     * Extend all varDomains with the given number of variable instances after.
     * @param deltaAfter number of variable instances after
     * @return the new varDomain instance
     */
    public TVarDomain extend(int deltaAfter) {
        // Instances only after, none before.
        return extend(0, deltaAfter);
    }

    /**
     * Extend all varDomains with the given numbers of variable instances.
     * @param deltaBefore number of variable instances before
     * @param deltaAfter number of variable instances after
     * @return a (possibly) new VariableDomain instance
     */
    public TVarDomain extend(int deltaBefore, int deltaAfter) {
        assert Utils.invariant(deltaBefore >= 0 && deltaAfter >= 0);
        // A zero extension is a no-op; it is treated as a broken invariant but still returns this.
        if (deltaBefore == 0 && deltaAfter == 0) {
            assert Utils.invariant(false);
            return thisDomain();
        }
        // Instances added only before change neither iCount nor an empty map, so this is returned.
        if (deltaAfter == 0 && iCounts.isEmpty()) {
            assert Utils.tellme();
            return thisDomain();
        }

        PersistentHashMap<IVariableTerm,VarTermDomain> counts = PrePostTermVarInfo.EMPTY_NESTED_COUNTS;
        // iCount grows by deltaAfter only: iCount 5 with extend(2, 3) gives 8.
        for (Map.Entry<IVariableTerm, VarTermDomain> e : iCounts.entrySet())
            counts = PersistentUtils.assoc(counts, e.getKey(), e.getValue().extend(deltaBefore, deltaAfter));

        // Do not change may-alias set:
        return newDomain(iCount + deltaAfter, counts, getMayAlias());
    }

    public TVarDomain withTermDomain(IVariableTerm variableTerm, VarTermDomain termDomain) {
        assert variableTerm != null && termDomain != null;
        PersistentHashMap<IVariableTerm, VarTermDomain> newCounts = PersistentUtils.assoc(iCounts, variableTerm, termDomain);
        // If assoc gives back the same map, the entry was already present, and no new domain is
        // made.
        if (newCounts == iCounts) {
            assert Utils.unexpected(); // Do not create new VariableDomain instance
            return thisDomain();
        }
        return newDomain(iCount, newCounts, getMayAlias());
    }

    public TVarDomain withMayAlias(PersistentHashSet<IName> mayAlias) {
        // Same set instance: nothing to change.
        if (mayAlias == this.getMayAlias()) {
            assert Utils.tellme();
            return thisDomain();
        }
        return newDomain(iCount, iCounts, mayAlias);
    }
    
    /**
     * Create a new VariableDomain with no maintained counts.
     * @return a new VariableDomain instance of same iCount, with iCounts empty.
     */
    public TVarDomain withoutCounts() {
        // The occurrence count and may-alias set are kept; only the per-variable counts are
        // dropped.
        PersistentHashMap<IVariableTerm, VarTermDomain> empty = PersistentHashMap.emptyMap();
        // Do not change may-alias set:
        return newDomain(iCount, empty, getMayAlias());
    }

    public TVarDomain withMergedDisjointCounts(PersistentHashMap<IVariableTerm, VarTermDomain> addedCounts) {
        // Callers pass keys not already in iCounts, as the method name requires; an empty map
        // returns this.
        if (addedCounts.isEmpty())
            return thisDomain();
        // Do not change may-alias set:
        return newDomain(iCount, PersistentUtils.disjointUnion(iCounts, addedCounts), getMayAlias());
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("VarDomain [iCount=");
        builder.append(iCount);
        builder.append(", ");
        if (iCounts != null) {
            builder.append("|iCounts|=");
            builder.append(iCounts.size());
        }
        if (getMayAlias() != null) {
            builder.append(", mayAlias=");
            builder.append(getMayAlias().toString());
        }
        builder.append("]");
        return builder.toString();
    }

    /**
     * @return the names of the variables that may alias.
     */
    public PersistentHashSet<IName> getMayAlias() {
        return iMayAlias;
    }
}
