/*
 * Holds variable analysis state as an immutable value: a persistent map from variable names to
 * SimpleVarDomain, plus a map of nested counts, both passed up to VarInfoState. Each with...
 * method builds a new state that replaces one part and shares the rest. restrictTo keeps a chosen
 * set of names and trims may-alias sets so that every kept domain names only kept variables.
 */
package se.melnenex.sicstus.core.model;

import com.github.krukow.clj_lang.PersistentHashMap;
import com.github.krukow.clj_lang.PersistentHashSet;

import java.util.HashSet;

import se.melnenex.sicstus.core.IVariableTerm;
import se.melnenex.sicstus.scanner.IName;
import se.melnenex.sicstus.utils.PersistentUtils;
import se.melnenex.sicstus.utils.Utils;

public class SimpleVarInfoState extends VarInfoState<SimpleVarInfoState,SimpleVarDomain> {
    protected SimpleVarInfoState(PersistentHashMap<IName,SimpleVarDomain> varDomains,
                                 PersistentHashMap<IVariableTerm,VarTermDomain> nestedCounts) {
        super(varDomains, nestedCounts);
    }
    protected SimpleVarInfoState(PersistentHashMap<IName,SimpleVarDomain> restrictedDomains) {
        super(restrictedDomains);
    }

    public SimpleVarInfoState() {
        super();
    }

    @Override
    protected final SimpleVarInfoState withNestedCounts(PersistentHashMap<IVariableTerm, VarTermDomain> nestedCounts) {
        // The check compares identity, not equality, so only the very same map object returns this
        // state without allocating.
        if (nestedCounts == this.getNestedCounts()) {
            assert Utils.happens();
            return thisState();
        }
        return new SimpleVarInfoState(this.getVarDomains(), nestedCounts);
    }

    @Override
    public final SimpleVarInfoState withDomains(PersistentHashMap<IName, SimpleVarDomain> domains) {
        assert domains != null;
        if (domains == this.getVarDomains()) {
            assert Utils.happens();
            return thisState();
        }
        return new SimpleVarInfoState(domains, this.getNestedCounts());
    }

    @Override
    public final SimpleVarInfoState restrictTo(HashSet<IName> varNames) {
        SimpleVarInfoState state = thisState();
        PersistentHashMap<IName,SimpleVarDomain> stateDomains = state.getVarDomains(); // N.B. Before restriction !
        PersistentHashMap<IName,SimpleVarDomain> restrictedDomains = PersistentHashMap.emptyMap();
        for (IName n : varNames) {
            // A name placed earlier, directly or as a member of an earlier name's trimmed group,
            // keeps the domain it got then.
            if (restrictedDomains.containsKey(n)) {
                assert Utils.noop();
                continue;
            }
            SimpleVarDomain varDomain = stateDomains.valAt(n);
            // Names with no domain in this state are left out of the result.
            if (varDomain == null) {
                assert Utils.unexpected();
                continue;
            }
            assert Utils.invariant(varDomain != null);
            PersistentHashSet<IName> nMayAlias = varDomain.getMayAlias();
            if (varNames.containsAll(nMayAlias)) {
                restrictedDomains = PersistentUtils.assoc(restrictedDomains, n, varDomain);
                continue;
            }

            /* We are going to (maybe) adjust the may-alias sets of several variables ! */
            PersistentHashSet<IName> restrictedMayAlias = intersection(nMayAlias, varNames);
            // Every surviving group member gets the trimmed set, not just n. For example, keeping
            // {A,B} when A may alias {A,B,C} gives both A and B the set {A,B}, and B is skipped at
            // its own turn.
            for (IName nn : restrictedMayAlias) {
                assert Utils.invariant(stateDomains.valAt(nn) != null);
                SimpleVarDomain restrictedDomain = stateDomains.valAt(nn).withMayAlias(restrictedMayAlias);
                restrictedDomains = PersistentUtils.assoc(restrictedDomains, nn, restrictedDomain);
            }
        }
        // Only the restricted domains are passed on, and this state's nested counts are not handed
        // to the new state.
        return new SimpleVarInfoState(restrictedDomains);
    }

    @Override
    public final SimpleVarInfoState withDomain(IName name, SimpleVarDomain domain) {
        // Unlike withDomains, this always allocates a new state, even if name already maps to
        // domain.
        PersistentHashMap<IName, SimpleVarDomain> varDomains = PersistentUtils.assoc(this.getVarDomains(), name, domain);
        return new SimpleVarInfoState(varDomains, this.getNestedCounts());
    }
    
    @Override
    protected SimpleVarDomain createDomain(IName name) {
        return SimpleVarDomain.createDomain(name);
    }
    
    
}
