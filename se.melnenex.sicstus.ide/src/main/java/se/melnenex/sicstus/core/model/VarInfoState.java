/*
 * Holds immutable analysis state for named variables: a map from each variable name to a domain
 * carrying a may-alias set and occurrence counts, plus a separate map of nested counts keyed by
 * variable term. The unify methods walk terms, register each named variable through extend, which
 * creates a domain with createDomain or extends the existing one, and gather the names a
 * unification links. They then pass those names to addAliases, which merges them by transitive
 * closure over the may-alias sets. Both fields are final persistent maps, so every operation
 * returns a state built by the subclass-supplied withDomain, withDomains or withNestedCounts
 * instead of changing this one. The recursive type parameters let each method return the concrete
 * subclass through thisState.
 */
package se.melnenex.sicstus.core.model;

import com.github.krukow.clj_lang.IPersistentCollection;
import com.github.krukow.clj_lang.PersistentHashMap;
import com.github.krukow.clj_lang.PersistentHashSet;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import se.melnenex.sicstus.core.ITerm;
import se.melnenex.sicstus.core.IVariableTerm;
import se.melnenex.sicstus.scanner.IName;
import se.melnenex.sicstus.scanner.Name;
import se.melnenex.sicstus.scanner.Term;
import se.melnenex.sicstus.utils.PersistentUtils;
import se.melnenex.sicstus.utils.Utils;

/**
 * @param <TVarInfoState> recursive TVarInfoState type
 * @param <TVarDomain> recursive VarDomain type
 */
public abstract class VarInfoState<TVarInfoState extends VarInfoState<TVarInfoState,TVarDomain>, TVarDomain extends VarDomain<TVarDomain>> {
  /**
   * Always true, so the isDefinitelyGround checks in unify and unifyWithUnknown are always active
   * and a ground term leaves the state untouched.
   */
  private static final boolean OPTIMIZE_GROUND_TERMS = true;
  /**
   * Passed by addAliases when it registers alias names through withNames, whatever flag the caller
   * used.
   */
  private static final boolean ALLOW_DUPLICATES = true;
  
  /**
   * Builds a fresh, count-free domain for a name; extend, withMergedDisjointTermCounts and
   * withIncreasedCounts call it whenever a name has no domain yet.
   */
  protected abstract TVarDomain createDomain(IName name);

  /**
   * Per-name domains; validVarDomains checks that each name's may-alias set contains the name and
   * that every alias maps to a domain holding the very same set instance.
   */
  private final PersistentHashMap<IName, TVarDomain> iVarDomains;
  /**
   * Counts keyed by variable term rather than by name; extend expects a variable it registers
   * never to be a key here.
   */
  private final PersistentHashMap<IVariableTerm, VarTermDomain> iNestedCounts;


  public VarInfoState() {
    this(PersistentHashMap.emptyMap(), PersistentHashMap.emptyMap());
  }

  protected VarInfoState(PersistentHashMap<IName, TVarDomain> varDomains, PersistentHashMap<IVariableTerm, VarTermDomain> nestedCounts) {
    assert varDomains != null;
    this.iVarDomains = varDomains;
    assert nestedCounts != null;
    this.iNestedCounts = nestedCounts;
  }
  
  /**
   * Starts with the shared empty nested-count map from PrePostTermVarInfo.
   */
  protected VarInfoState(PersistentHashMap<IName, TVarDomain> varDomains) {
    this(varDomains, PrePostTermVarInfo.EMPTY_NESTED_COUNTS);
  }
  
  @SuppressWarnings("unchecked")
  protected TVarInfoState thisState()
  {
    // Correct only if each subclass passes its own type as TVarInfoState.
    return (TVarInfoState)this;
  }
  
  /**
   * Registers var and every named variable inside term, then makes them all mutual aliases. For
   * example, X = f(Y, Z) registers X, Y and Z and adds the alias set {X, Y, Z}.
   */
  public TVarInfoState unifyNonAnonymousVariableWithTerm(IVariableTerm var, ITerm term,
      boolean allowDuplicates)
  {
    TVarInfoState cs = thisState();
    final IVariableTerm v = var;
    assert !v.hasAnonymousName();
    cs = cs.extend(v, allowDuplicates);
    // Fetched only for the assertion below, which confirms that extend stored a domain for var.
    TVarDomain varDomain = cs.getVarDomains().valAt(v.getName());
    assert varDomain != null;
    PersistentHashSet<IName> aliases = PersistentUtils.setOf(v.getName());
    for (IVariableTerm v2 : Term.namedVariables(term)) {
      cs = cs.extend(v2, allowDuplicates);
      aliases = PersistentUtils.cons(aliases, v2.getName());
    }
    cs = addAliases(cs, aliases);
    return cs;
  }

  /**
   * Every named variable of a non-ground term becomes an alias of every other; a term with one
   * variable yields a one-name set, and addAliases then leaves that name's set unchanged.
   */
  public TVarInfoState unifyWithUnknown(ITerm term, boolean allowDuplicates) {
    TVarInfoState cs = thisState();
    if (OPTIMIZE_GROUND_TERMS) {
      if (term.isDefinitelyGround()) {
        return cs;
      }
    }
    PersistentHashSet<IName> aliases = PersistentHashSet.emptySet(); 
    for (IVariableTerm v : Term.namedVariables(term)) {
      cs = cs.extend(v, allowDuplicates);
      aliases = PersistentUtils.cons(aliases, v.getName());
    }
    cs = addAliases(cs, aliases);
    return cs;
  }
  
  /**
   * Has no ground shortcut, and all variables across all the terms share one alias set; for
   * example, p(X) and q(Y) give {X, Y}.
   */
  public TVarInfoState unifyWithUnknown(Iterable<ITerm> terms, boolean allowDuplicates) {
    TVarInfoState cs = thisState();
    PersistentHashSet<IName> aliases = PersistentHashSet.emptySet();
    for (ITerm a : terms) {
      for (IVariableTerm v : Term.namedVariables(a)) {
        cs = cs.extend(v, allowDuplicates);
        aliases = PersistentUtils.cons(aliases, v.getName());
      }
    }
    cs = addAliases(cs, aliases);
    return cs;
  }
  

  /**
   * Registers each name on its own without linking any of them, in contrast to
   * unifyNamesWithUnknown.
   */
  public TVarInfoState unifyEachNameWithUnknown(Iterable<IName> names, boolean allowDuplicates) {
    TVarInfoState cs = thisState();
    for (IName name : names) {
      cs = cs.unifyWithUnknown(name, allowDuplicates);
    }
    return cs;
  }

  /**
   * Links all the names into one alias group first; addAliases registers them through withNames as
   * part of that step.
   */
  public TVarInfoState unifyNamesWithUnknown(Iterable<IName> names, boolean allowDuplicates) {
    TVarInfoState cs = thisState();
    PersistentHashSet<IName> aliases = PersistentUtils.asSet(names);
    cs = addAliases(cs, aliases);
    for (IName name : names) {
      cs = cs.unifyWithUnknown(name, allowDuplicates);
    }
    return cs;
  }
  
  /**
   * With a pattern, only arguments outside output positions add their variables to the alias set,
   * while output arguments are handed to unifyWithOutputVariable. A null pattern or a non-compound
   * term falls back to treating the whole term as unknown.
   */
  public TVarInfoState unifyWithUnknown(ITerm term, GoalDomain pattern, boolean allowDuplicates) {
    if (OPTIMIZE_GROUND_TERMS) {
      if (term.isDefinitelyGround()) {
        return thisState();
      }
    }
    TVarInfoState cs = thisState();
    if (pattern == null || !Term.isCompound(term)) {
      // treat as unknown
      return unifyWithUnknown(term, allowDuplicates);
    } else {
      // The pattern must cover at least as many arguments as the term, because getArg and
      // isOutputArgumentPosition are queried for every index below the term's arity.
      assert Utils.invariant(term.isCompound() && pattern != null && pattern.getArity() >= term.getArity()) && pattern != null;
      int n = term.getArity();
      PersistentHashSet<IName> aliases = PersistentHashSet.emptySet(); 
      for (int i = 0 ;i < n; ++i) {
       final ITerm arg = term.getArg(i);
       if (!pattern.isOutputArgumentPosition(i)) {
         for (IVariableTerm v : Term.namedVariables(arg)) {
           cs = cs.extend(v, allowDuplicates);
           aliases = PersistentUtils.cons(aliases, v.getName());
         }
       } else {
         // we use a simplification for output arguments: we treat all of them
         // as output variables, also when they actually contain 
         //   * global variables (should stay global)
         //   * non-individuation expressions
         cs = cs.unifyWithOutputVariable(arg, allowDuplicates);
       }
      }
      // Variables from all non-output arguments become a single alias group, so f(X, Y) with
      // neither position marked as output links X and Y.
      cs = addAliases(cs, aliases);
      return cs;
    }
  }

  /**
   * Registers only the variable, with no aliasing; anonymous variables leave the state unchanged.
   */
  public TVarInfoState unifyWithUnknown(IVariableTerm var, boolean allowDuplicates) {
    return extend(var, allowDuplicates);
  }

  /**
   * Registers only the name, which needs no aliasing since a single name has no partner.
   */
  public TVarInfoState unifyWithUnknown(IName name, boolean allowDuplicates) {
    return extend(name, allowDuplicates);
  }


  public TVarInfoState addAliases(PersistentHashSet<IName> aliases)
  {
    return addAliases(thisState(), aliases);
  }
  
  /**
   * Merges an alias group into the state. If the groups already know of every given name, the
   * state is returned as is. Otherwise the names are registered, the closure over their existing
   * groups is computed, and every member gets the merged set. Example: X has {X, Y}, Z has {Z};
   * adding {Y, Z} closes to {X, Y, Z}, and X, Y and Z all get that set.
   */
  private TVarInfoState addAliases(final TVarInfoState csInput,
      PersistentHashSet<IName> aliases) {
    TVarInfoState cs = csInput;
    if (!aliases.isEmpty()) {
      /*
       * If all elements in aliases are already present in the mayAlias set,
       * don't extend nor compute the transitive closure of aliases
       */

      // all elements share the same mayAlias set, so checking one element
      // is enough
      TVarDomain d = cs.getVarDomains().valAt(aliases.iterator().next());
      // A null d means the looked-up name is not registered yet, so the names must be added before
      // the closure can look them up.
      if(d == null || !d.getMayAlias().containsAll(aliases)){ 
        cs = cs.withNames(aliases, ALLOW_DUPLICATES);
        PersistentHashSet<IName> ma = aliases;
        // The closure reads every name's domain, so it must run after withNames has created any
        // missing domains.
        ma = transitiveClosure(ma, cs.getVarDomains());
        PersistentHashMap<IName, TVarDomain> domains = updatedMayAlias(ma, cs.getVarDomains());
        cs = cs.withDomains(domains);
      }
    }
    return cs;
  }

  /**
   * Hands the one mayAlias instance to each member whose set is smaller. mayAlias must already be
   * closed, so it is a superset of each member's set, and an equal size therefore means equal
   * contents, in which case the domain is kept as it is.
   */
  protected PersistentHashMap<IName, TVarDomain> updatedMayAlias(
      PersistentHashSet<IName> mayAlias,
      PersistentHashMap<IName, TVarDomain> domains) {
    PersistentHashMap<IName, TVarDomain> out = domains;
    for (IName nn : mayAlias ) {
      final TVarDomain existingDomain = out.valAt(nn);
      final PersistentHashSet<IName> existingMayAlias = existingDomain.getMayAlias();
      // Fails if mayAlias is not closed under the members' existing aliases.
      assert (mayAlias.containsAll(existingMayAlias));
      if (existingMayAlias.size() != mayAlias.size()) {
        assert (existingMayAlias.size() < mayAlias.size());
        out = PersistentUtils.<IName, TVarDomain>assoc(out, nn, existingDomain.withMayAlias(mayAlias));
      }
    }
    return out;
  }

  /**
   * Repeatedly unions the growing set with each member's may-alias set and restarts the pass
   * whenever it grows. It stops after a pass that adds nothing, which must happen because the set
   * only grows and every name in it is a key of domains.
   */
  private PersistentHashSet<IName> transitiveClosure(
      PersistentHashSet<IName> mayAlias,
      PersistentHashMap<IName, TVarDomain> domains) {
    assert mayAlias != null;
    PersistentHashSet<IName> transitiveClosure = mayAlias;
    PersistentHashSet<IName> previousTransitiveClosure = null;
    PersistentHashSet<IName> previousExistingMayAlias = null;
    PersistentHashSet<IName> previousUnion = null;
    // repeat until no new aliases are added
    while (true) {
      boolean changed = false;
      assert Utils.invariant(domains.keySet().containsAll(transitiveClosure));
      for (IName nn : transitiveClosure) {
        final TVarDomain nnDomain = domains.valAt(nn);
        assert Utils.invariant(nnDomain != null) && nnDomain != null;
        final PersistentHashSet<IName> existingMayAlias = nnDomain.getMayAlias();
        PersistentHashSet<IName> tmp = null;
        boolean foo = true;
        // foo is always true, so the union is recomputed unless both the closure and the member's
        // set are the same instances as on the previous step; members sharing one set instance
        // then reuse the cached union. For example, after X's set S is merged, Y, which also holds
        // S, takes previousUnion.
        if (!foo || !(transitiveClosure == previousTransitiveClosure && existingMayAlias == previousExistingMayAlias)) {
          tmp = PersistentUtils.union(transitiveClosure, existingMayAlias);
          previousTransitiveClosure = transitiveClosure;
          previousExistingMayAlias = existingMayAlias;
          previousUnion = tmp;
        } else {
          tmp = previousUnion;
        }
        // A union can only grow, so a larger size is enough to show that new names arrived.
        if (tmp.size() != transitiveClosure.size()) {
          assert (tmp.size() > transitiveClosure.size());
          changed = true;
          assert Utils.invariant(domains.keySet().containsAll(tmp));
          transitiveClosure = tmp;
        }
      }
      if (!changed) {
        break;
      }
      
    }
    return transitiveClosure;
  }
  
  /**
   * Called by the pattern-based unifyWithUnknown for each output argument; here the argument is
   * ignored.
   */
  public TVarInfoState unifyWithOutputVariable(ITerm term, boolean allowDuplicates) {
    // output variables leave the state unchanged
    return thisState();
  }



  /**
   * Ground-ground pairs go to unifyGround. Otherwise both subterm sequences are walked in step.
   * Compound pairs with the same name and arity need no action, since their arguments follow in
   * the walk. Each mismatching pair is dispatched by kind: variable with variable, variable with
   * non-variable, two atomics, or any other mismatch.
   */
  public TVarInfoState unify(ITerm term1, ITerm term2, boolean allowDuplicates) {
    TVarInfoState cs = thisState();
    if (OPTIMIZE_GROUND_TERMS) {
      if (term1.isDefinitelyGround() && term2.isDefinitelyGround()) {
        return cs.unifyGround(term1, term2, allowDuplicates);
      }
    }
    Iterator<ITerm> it1 = Term.subTerms(term1);
    Iterator<ITerm> it2 = Term.subTerms(term2);
    while (it1.hasNext() && it2.hasNext()) {
      ITerm t1 = it1.next();
      ITerm t2 = it2.next();
      // Matching functor and arity means the arguments will be paired next, so this pair changes
      // nothing.
      if (Term.isCompound(t1) && Term.isCompound(t2)
          & (t1.getArity() == t2.getArity()) &&
          t1.getName() != null && t1.getName().equals(t2.getName())) {
        // proceed to sub args
        // nothing to be done
        assert Utils.noop();
      } else {
        // asVariable yields null for non-variables, which drives the dispatch below.
        IVariableTerm v1 = Term.asVariable(t1); 
        IVariableTerm v2 = Term.asVariable(t2);
        if (v1 != null) {
          // The variable side is matched as a whole, and remove is called on the other side's
          // iterator before the pair is handled.
          it2.remove();
          if (v2 != null) {
            cs = cs.unifyVariableVariable(v1, v2, allowDuplicates);
          } else {
            cs = cs.unifyVariableNonVariable(v1, t2, allowDuplicates);
          }
        } else if (v2 != null) {
          it1.remove();
          cs = cs.unifyVariableNonVariable(v2, t1, allowDuplicates);
        } else if (Term.isAtomic(t1) && Term.isAtomic(t2)) {
          // Atomic pairs reach unifyWithNonUnifiable without calling remove on either iterator.
          cs = cs.unifyWithNonUnifiable(t1, t2, allowDuplicates);
        } else {
          // not unify of: atoms, different atoms, different names, different arity
          it1.remove();
          it2.remove();
          cs = cs.unifyWithNonUnifiable(t1, t2, allowDuplicates);
        }
      }
    }
    return cs;
  }

  /**
   * In this class a ground-ground unification adds no variable information.
   */
  public TVarInfoState unifyGround(ITerm term1, ITerm term2, boolean allowDuplicates) {
    return thisState();
  }

  /**
   * An anonymous v1 binds nothing, so v2 is only registered; otherwise v1 and v2 become aliases.
   */
  public TVarInfoState unifyVariableVariable(IVariableTerm v1, IVariableTerm v2, boolean allowDuplicates) {
    assert Term.asVariable(v1) != null;
    assert Term.asVariable(v2) != null;
    if (v1.hasAnonymousName()) {
      return unifyWithSingleton(v2, allowDuplicates);
    } else {
      return unifyNonAnonymousVariableWithTerm(v1, v2, allowDuplicates);
    }
  }


  /**
   * An anonymous variable only registers the term's variables; a named one is aliased with every
   * named variable of the term.
   */
  public TVarInfoState unifyVariableNonVariable(IVariableTerm var, ITerm term, boolean allowDuplicates) {
    TVarInfoState cs = thisState();
    final IVariableTerm v1 = var;
    final ITerm v2 = term ;
    assert Term.asVariable(v1) != null;      
    assert Term.asVariable(v2) == null;
    if (Term.asVariable(v1).hasAnonymousName()) {
      return cs.unifyWithSingleton(v2, allowDuplicates);
    } else {
      return cs.unifyNonAnonymousVariableWithTerm(v1, v2, allowDuplicates);
    }
  }

  /**
   * Registers every variable of the term without any aliasing; anonymous ones are dropped inside
   * extend.
   */
  public TVarInfoState unifyWithSingleton(ITerm term, boolean allowDuplicates) {
    TVarInfoState cs = thisState();
    for (IVariableTerm v : Term.variables(term)) {
      cs = cs.unifyWithSingleton(v, allowDuplicates);
    }
    return cs;
  }

  public TVarInfoState unifyWithSingleton(IVariableTerm var, boolean allowDuplicates) {
    return extend(var, allowDuplicates);
  }
  /**
   * Both sides' variables are registered but none are aliased, because the pair does not unify.
   */
  public TVarInfoState unifyWithNonUnifiable(ITerm term1, ITerm term2, boolean allowDuplicates) {
    TVarInfoState cs = thisState();
    for (IVariableTerm v : Term.variables(term1)) {
      cs = cs.extend(v, allowDuplicates);
    }
    for (IVariableTerm v : Term.variables(term2)) {
      cs = cs.extend(v, allowDuplicates);
    }
    return cs;
  }


  /**
   * An empty map returns this state unchanged; otherwise the keys are expected not to overlap the
   * current nested counts.
   */
  public TVarInfoState withMergedDisjointNestedCounts(PersistentHashMap<IVariableTerm, VarTermDomain> nestedCounts) {
    assert nestedCounts != null;
    if (nestedCounts.isEmpty()) {
      return thisState();
    } else {
      return withNestedCounts(PersistentUtils.<IVariableTerm, VarTermDomain>disjointUnion(getNestedCounts(), nestedCounts));
    }
  }
  
  /**
   * For each name, the given domain's counts are merged into the current domain, or into a fresh
   * one when the name is new, and the result is stored.
   */
  public TVarInfoState withMergedDisjointTermCounts(PersistentHashMap<IName, TVarDomain> termCounts) {
    assert termCounts != null;
    if (termCounts.isEmpty()) {
      return thisState();
    } else {
      PersistentHashMap<IName, TVarDomain> tmp = getVarDomains();
      for (Map.Entry<IName, TVarDomain> e : termCounts.entrySet()) {
        final IName name = e.getKey();
        final PersistentHashMap<IVariableTerm, VarTermDomain> addedCounts = e.getValue().iCounts;
        TVarDomain existingDomain = tmp.valAt(name);
        if (existingDomain == null) {
          existingDomain = createDomain(name);
        }
        final TVarDomain bumpedDomain = existingDomain.withMergedDisjointCounts(addedCounts);
        tmp = PersistentUtils.<IName, TVarDomain>assoc(tmp, name, bumpedDomain);
      }
      return withDomains(tmp);
    }
  }


  /**
   * Nested counts are merged first, then the per-name counts.
   */
  public TVarInfoState withMergedDisjointTermCounts(PersistentHashMap<IName, TVarDomain> termCounts,
      PersistentHashMap<IVariableTerm, VarTermDomain> nestedCounts) {
    TVarInfoState cs = thisState();
    cs = cs.withMergedDisjointNestedCounts(nestedCounts);
    cs = cs.withMergedDisjointTermCounts(termCounts);
    return cs;
  }



  /**
   * Keys of deltaAfterCounts must include every key of deltaBeforeCounts, and a missing before
   * delta counts as zero. Example: before {X:1} and after {X:2, Y:0} extend X's domain by (1, 2)
   * and store Y's domain unchanged, creating it first if absent.
   */
  public TVarInfoState withIncreasedCounts(Map<IName, Integer> deltaBeforeCounts, Map<IName, Integer> deltaAfterCounts) {
    assert deltaBeforeCounts != null && deltaAfterCounts != null;
    assert Utils.invariant(deltaAfterCounts.keySet().containsAll(deltaBeforeCounts.keySet()));
    if (deltaBeforeCounts.isEmpty() && deltaAfterCounts.isEmpty()) {
      assert Utils.happens();
      return thisState();
    } else {
      PersistentHashMap<IName, TVarDomain> bumpedDomains = getVarDomains();
      // iterate over after counts, as their keys include all before keys
      for (Map.Entry<IName, Integer> e : deltaAfterCounts.entrySet()) {
        final IName varName = e.getKey();
        final int deltaAfter = e.getValue();
        final Integer deltaBeforeValue = deltaBeforeCounts.get(varName);
        final int deltaBefore = deltaBeforeValue != null ? deltaBeforeValue : 0;
        assert Utils.invariant(deltaBefore >= 0 && deltaAfter >= 0);
          TVarDomain existingDomain = bumpedDomains.valAt(varName);
          if (existingDomain == null) {
            existingDomain = createDomain(varName);
          }
          final TVarDomain bumpedDomain;
          // Zero deltas keep the existing domain rather than calling extend.
          if ((deltaAfter > 0 || deltaBefore > 0)) {
            bumpedDomain = existingDomain.extend(deltaBefore, deltaAfter);
          } else {
            bumpedDomain = existingDomain;
          }
          bumpedDomains = PersistentUtils.assoc(bumpedDomains, varName, bumpedDomain);
      }
      return withDomains(bumpedDomains);
      
    }
  }
  
  
  /**
   * Every delta is treated as an after increment.
   */
  public TVarInfoState withIncreasedCounts(Map<IName, Integer> deltaAfterCounts) {
    // similar to above, except that all count increments are after (additive)
    Map<IName, Integer> deltaBeforeCounts = PersistentHashMap.emptyMap();
    return withIncreasedCounts(deltaBeforeCounts, deltaAfterCounts);
  }

  protected abstract TVarInfoState withNestedCounts(
      PersistentHashMap<IVariableTerm, VarTermDomain> nestedCounts);
  
  public TVarInfoState withOutNestedCounts() {
    return withNestedCounts(PrePostTermVarInfo.EMPTY_NESTED_COUNTS);
  }
  
  /**
   * Drops all nested counts and strips counts from every domain, keeping the same names and their
   * domains otherwise.
   */
  public TVarInfoState withOutTermCounts()
  {
    TVarInfoState cs = withOutNestedCounts();
    PersistentHashMap<IName, TVarDomain> newDomains = PersistentHashMap.emptyMap();
    for (Map.Entry<IName, TVarDomain> e : getVarDomains().entrySet()) {
      final IName varName = e.getKey();
      final TVarDomain varDomain = e.getValue();
      final TVarDomain newDomain = varDomain.withoutCounts();
      newDomains = PersistentUtils.assoc(newDomains, varName, newDomain);
    }
    return cs.withDomains(newDomains);
  }

  public abstract TVarInfoState withDomains(
      PersistentHashMap<IName, TVarDomain> varDomains);

  /**
   * Anonymous variables are ignored. A new name gets a domain recording this occurrence, and an
   * existing domain is extended. An unchanged instance signals a duplicate, which the invariant
   * permits only when allowDuplicates is set.
   */
  protected TVarInfoState extend(IVariableTerm v, boolean allowDuplicates) {
    if (v.hasAnonymousName()) {
      return thisState();
    } else {
      final IName name = v.getName();
      assert Utils.expect(!getNestedCounts().containsKey(v));
      final TVarDomain oldDomain = getVarDomains().get(name);
      if (oldDomain == null) {
        final TVarDomain newDomain = createDomain(v);
        return withDomain(name, newDomain);
      } else {
        final TVarDomain newDomain = oldDomain.extend(v, allowDuplicates);
        assert Utils.invariant(oldDomain != newDomain || allowDuplicates);
        if (oldDomain == newDomain) {
          // varDomain already exists: nothing to be done
          return thisState();
        } else {
          // varDomain has changed, let's store the update
          return withDomain(name, newDomain);
        }
      }
    }
  }

  /**
   * Only ensures the name has a domain; no occurrence is recorded, and a name that is already
   * present leaves the state as it is.
   */
  protected TVarInfoState extend(IName name, boolean allowDuplicates) {
    if (Name.isAnonymousName(name)) {
      return thisState();
    } else {
      if (!getVarDomains().containsKey(name)) {
        final TVarDomain newDomain = createDomain(name);
        return withDomain(name, newDomain);
      } else {
        // nothing to be done
        return thisState();
      }
    }
  }
  
  
  /**
   * Registers each name by name only, so no counts change.
   */
  public TVarInfoState withNames(PersistentHashSet<IName> names, boolean allowDuplicates) {
    TVarInfoState cs = thisState();
    for (IName t : names) {
      cs = cs.extend(t, allowDuplicates);
    }
    return cs;
  }


  protected TVarInfoState extend(PersistentHashSet<ITerm> terms, boolean allowDuplicates) {
    TVarInfoState cs = thisState();
    for (ITerm t : terms) {
      cs = cs.extend(t, allowDuplicates);
    }
    return cs;
  }
  
  /**
   * Passes every variable of the term, anonymous ones included, to extend, which skips the
   * anonymous ones.
   */
  protected TVarInfoState extend(ITerm term, boolean allowDuplicates) {
    TVarInfoState cs = thisState();
    for (IVariableTerm v : Term.variables(term)) {
      cs = cs.extend(v, allowDuplicates);
    }
    return cs;
  }


  public abstract TVarInfoState restrictTo(HashSet<IName> newDomain);

  
  /**
   * Returns s1 itself when s1 is empty or lies entirely inside s2, and builds a new set only for a
   * partial overlap; for example, {A, B, C} with {B, D} gives {B}.
   */
  @SuppressWarnings("unchecked") 
  protected <T> PersistentHashSet<T> intersection(PersistentHashSet<T> s1, Set<T> s2) {
    if (s1.isEmpty()) {
      return s1;
    } else if (s2.isEmpty()) {
      return (PersistentHashSet<T>)s1.empty();
    } else if (s2.containsAll(s1)) {
      return s1;
    } else {
      Object out = s1.empty();
      for (T e : s1) {
        if (s2.contains(e)) {
          out = ((IPersistentCollection)out).cons(e);
        }
      }
      return (PersistentHashSet<T>)out;
    }
  }

  /**
   * allowDuplicates is false here, so the fresh domain records v as its first occurrence.
   */
  private TVarDomain createDomain(IVariableTerm v) {
    boolean allowDuplicates = !true;
    assert Utils.expect(!getNestedCounts().containsKey(v));
    return createDomain(v.getName()).extend(v, allowDuplicates);
  }
  public abstract TVarInfoState withDomain(final IName name, final TVarDomain newDomain); 
  
  /**
   * With assertions on, every call re-checks the full alias invariant, at a cost that grows with
   * the number of domains.
   */
  public PersistentHashMap<IName, TVarDomain> getVarDomains()
  {
    assert Utils.invariant(validVarDomains(iVarDomains));
    return iVarDomains;
  }

  /**
   * Each group is checked once: after a name's aliases are verified to map to domains holding the
   * identical set instance, all of them go into checkedAliases and are skipped later. For example,
   * X and Y sharing one set are both verified while X is visited.
   */
  private boolean validVarDomains(
      PersistentHashMap<IName, TVarDomain> varDomains) {
    if (varDomains == null) {
      return false;
    } else {
      final HashSet<IName> checkedAliases = new HashSet<IName>();
      for (Map.Entry<IName, TVarDomain> e : varDomains.entrySet()) {
        final IName name = e.getKey();
        final TVarDomain domain = e.getValue();
        if (name == null || domain == null) {
          return false;
        }
        if (!checkedAliases.contains(name)) {
          final PersistentHashSet<IName> aliases = domain.getMayAlias();
          if (aliases == null) {
            return false;
          }
          if (!aliases.contains(name)) {
            return false;
          }
          for (IName alias : aliases) {
            TVarDomain d = varDomains.valAt(alias);
            if (d == null) {
              return false;
            }
            PersistentHashSet<IName> dAliases = d.getMayAlias();
            if (dAliases == null) {
              return false;
            }
            if (!dAliases.equals(aliases)) {
              return false;
            }
            // aliases must share the very same set instance
            if (aliases != dAliases) {
              return false;
            }
            checkedAliases.add(alias);
          }
          checkedAliases.add(name);
        }
      }
      return true;
    }
  }

  public PersistentHashMap<IVariableTerm, VarTermDomain> getNestedCounts()
  {
    return iNestedCounts;
  }


  @Override
  public String toString() {
    final StringBuilder builder = new StringBuilder();
    builder.append("TVarInfoState [");
    if (iVarDomains != null) {
      builder.append("iVarDomains=");
      builder.append(iVarDomains);
      builder.append(", ");
    }
    if (iNestedCounts != null) {
      builder.append("iNestedCounts=");
      builder.append(iNestedCounts);
    }
    builder.append("]");
    return builder.toString();
  }




}
