package se.melnenex.sicstus.core.model;

import com.github.krukow.clj_lang.PersistentHashMap;
import com.github.krukow.clj_lang.PersistentHashSet;

import se.melnenex.sicstus.core.IVariableTerm;
import se.melnenex.sicstus.scanner.IName;

/**
 * Variable domain of the mode analysis: besides the counts and may-alias set, whether the
 * variable may have been bound so far, and the output domain it carries from the clause head.
 * Immutable; the copies made by the base class keep both.
 */
public final class StateVarDomain extends VarDomain<StateVarDomain> {

    private final boolean iMayBeBound;
    private final ArgumentDomain iArgumentDomain;

    private StateVarDomain(int count,
                           PersistentHashMap<IVariableTerm, VarTermDomain> counts,
                           PersistentHashSet<IName> mayAlias,
                           boolean mayBeBound,
                           ArgumentDomain argumentDomain) {
        super(count, counts, mayAlias);
        iMayBeBound = mayBeBound;
        iArgumentDomain = argumentDomain;
    }

    @Override
    public StateVarDomain newDomain(final int count,
                                    final PersistentHashMap<IVariableTerm, VarTermDomain> counts,
                                    final PersistentHashSet<IName> mayAlias) {
        return new StateVarDomain(count, counts, mayAlias, iMayBeBound, iArgumentDomain);
    }

    /**
     * A fresh, unbound variable with no head output domain.
     */
    public static StateVarDomain createDomain(IName name) {
        return new StateVarDomain(0,
                                  PersistentHashMap.<IVariableTerm, VarTermDomain>emptyMap(),
                                  PersistentHashSet.<IName>emptySet().cons(name),
                                  false, null);
    }

    public boolean mayBeBound() {
        return iMayBeBound;
    }

    /**
     * @return the output domain of the head argument the variable stands for, or null
     */
    public ArgumentDomain getArgumentDomain() {
        return iArgumentDomain;
    }

    public StateVarDomain withMayBeBound(boolean mayBeBound) {
        if (mayBeBound == iMayBeBound) {
            return this;
        }
        return new StateVarDomain(iCount, iCounts, getMayAlias(), mayBeBound, iArgumentDomain);
    }

    public StateVarDomain withArgumentDomain(ArgumentDomain argumentDomain) {
        return new StateVarDomain(iCount, iCounts, getMayAlias(), iMayBeBound, argumentDomain);
    }
}
