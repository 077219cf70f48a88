package se.melnenex.sicstus.core.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import se.melnenex.sicstus.core.ITerm;
import se.melnenex.sicstus.core.PrologCore;
import se.melnenex.sicstus.scanner.IName;
import se.melnenex.sicstus.scanner.IQualifiedFunctorReference;
import se.melnenex.sicstus.scanner.Name;
import se.melnenex.sicstus.scanner.PrePostOrderPrologTextTermVisitor.TermExpansion;
import se.melnenex.sicstus.scanner.Term;
import se.melnenex.sicstus.utils.Utils;

/**
 * Infers how many times the predicates of a load unit may succeed: never, once, or more than
 * once, and any set of these. Clause bodies are followed through their control constructs and
 * cuts; calls to predicates of the unit take the values of the fixpoint being computed, other
 * calls their declared determinacy. Clauses are grouped by first argument indexing, so a call
 * is taken to select the clauses of one index key.
 */
public class DeterminismAnalyzer
{
    private static final int Z = 1; // no solution
    private static final int O = 2; // exactly one solution
    private static final int M = 4; // more than one solution
    private static final int ALL_BITS = Z | O | M;
    private static final IName SOFTCUT = Name.makeName("*->");
    private static final IName FINDALL = Name.makeName("findall");

    /**
     * Sets of possible numbers of solutions. TOP stands for no knowledge, and is the same set as
     * ZERO_OR_MORE.
     */
    public static enum NumberOfSolutionsDomain {
        ZERO(Z),
        ONE(O),
        MORE_THAN_ONE(M),
        ZERO_OR_ONE(Z | O),
        ONE_OR_MORE(O | M),
        ZERO_OR_MORE(ALL_BITS),
        TOP(ALL_BITS);

        private final int iBits;

        private NumberOfSolutionsDomain(int bits) {
            iBits = bits;
        }

        int bits() {
            return iBits;
        }

        /** Never succeeds. */
        public boolean isUnsuccessful() {
            return iBits == Z;
        }

        /** May succeed more than once. */
        public boolean isNondeterminate() {
            return (iBits & M) != 0;
        }

        public boolean mayFail() {
            return (iBits & Z) != 0;
        }

        /**
         * The domain of a set of counts; the empty set (never returns) counts as never
         * succeeding.
         */
        static NumberOfSolutionsDomain valueOf(int bits) {
            switch (bits) {
            case 0:
            case Z:
                return ZERO;
            case O:
                return ONE;
            case M:
                return MORE_THAN_ONE;
            case Z | O:
                return ZERO_OR_ONE;
            case O | M:
                return ONE_OR_MORE;
            default:
                return ZERO_OR_MORE;
            }
        }
    }

    private static enum Cut {
        /** No success path passes a cut of the clause. */
        NONE,
        /** Some success paths pass a cut. */
        SOME,
        /** Every success path passes a cut. */
        ALL;

        static Cut sequence(Cut a, Cut b) {
            if (a == ALL || b == ALL) {
                return ALL;
            }
            return (a == SOME || b == SOME) ? SOME : NONE;
        }
    }

    /**
     * The domain of a goal or clause body: its possible numbers of solutions and whether its
     * success paths pass a cut of the clause.
     */
    public static final class GoalDomainEnum {
        private static final GoalDomainEnum TRUE = new GoalDomainEnum(O, Cut.NONE);
        private static final GoalDomainEnum FAIL = new GoalDomainEnum(Z, Cut.NONE);
        private static final GoalDomainEnum UNKNOWN = new GoalDomainEnum(ALL_BITS, Cut.NONE);
        private static final GoalDomainEnum CUT = new GoalDomainEnum(O, Cut.ALL);

        private final int iBits;
        private final Cut iCut;

        private GoalDomainEnum(int bits, Cut cut) {
            iBits = bits;
            iCut = (bits & (O | M)) != 0 ? cut : Cut.NONE;
        }

        public NumberOfSolutionsDomain getSolutions() {
            return NumberOfSolutionsDomain.valueOf(iBits);
        }

        /**
         * @return the solutions of the domain, TOP when the domain is unknown (null)
         */
        public static NumberOfSolutionsDomain getSolutions(GoalDomainEnum domain) {
            return domain == null ? NumberOfSolutionsDomain.TOP : domain.getSolutions();
        }

        /** Whether some success path does not pass a cut, and so leaves the later clauses open. */
        public boolean maySucceedWithoutCut() {
            return (iBits & (O | M)) != 0 && iCut != Cut.ALL;
        }

        @Override
        public String toString() {
            return "GoalDomain [" + getSolutions() + ", cut=" + iCut + "]";
        }
    }

    /**
     * The result for one load unit.
     */
    public static final class DeterminismAnalysisResult {
        private final Map<PrologModelPredicate, NumberOfSolutionsDomain> iPredDomains;
        private final Map<PrologModelPredicate, NumberOfSolutionsDomain> iDeclaredDomains;
        private final Map<PrologModelPredicate, GoalDomainEnum[]> iPredClauseDomains;
        private final Map<PrologModelPredicate, List<int[]>> iIndexBuckets;

        private DeterminismAnalysisResult(Map<PrologModelPredicate, NumberOfSolutionsDomain> predDomains,
                                          Map<PrologModelPredicate, NumberOfSolutionsDomain> declaredDomains,
                                          Map<PrologModelPredicate, GoalDomainEnum[]> predClauseDomains,
                                          Map<PrologModelPredicate, List<int[]>> indexBuckets) {
            iPredDomains = predDomains;
            iDeclaredDomains = declaredDomains;
            iPredClauseDomains = predClauseDomains;
            iIndexBuckets = indexBuckets;
        }

        /** The declared domain if there is one, else the inferred one. */
        public NumberOfSolutionsDomain getPredDomain(PrologModelPredicate pred) {
            final NumberOfSolutionsDomain declared = iDeclaredDomains.get(pred);
            return declared != null ? declared : iPredDomains.get(pred);
        }

        public boolean hasDeclaredDomain(PrologModelPredicate pred) {
            return iDeclaredDomains.containsKey(pred);
        }

        /** The domains of the clauses of each predicate, in clause order. */
        public Map<PrologModelPredicate, GoalDomainEnum[]> getPredClauseDomains() {
            return iPredClauseDomains;
        }

        /**
         * Groups of clause numbers, in increasing order, that a call with one first argument may
         * all select.
         */
        public List<int[]> getIndexBuckets(PrologModelPredicate pred) {
            final List<int[]> buckets = iIndexBuckets.get(pred);
            return buckets != null ? buckets : Collections.<int[]>emptyList();
        }
    }

    private static final Map<PrologModelPredicate, NumberOfSolutionsDomain> cCachedPredDomains =
        Collections.synchronizedMap(new WeakHashMap<PrologModelPredicate, NumberOfSolutionsDomain>());

    /** Working values of the fixpoint, by predicate. */
    private Map<PrologModelPredicate, Integer> iCurrent;
    private PrologLoadUnitModel iModel;
    private Map<PrologModelPredicate, NumberOfSolutionsDomain> iDeclared;

    public DeterminismAnalysisResult analyze(PrologLoadUnitModel model) {
        iModel = model;
        iCurrent = new HashMap<PrologModelPredicate, Integer>();
        try {
            final PrologModelPredicate[] preds = model.getLocalPredicates();
            final Map<PrologModelPredicate, NumberOfSolutionsDomain> declared = new HashMap<PrologModelPredicate, NumberOfSolutionsDomain>();
            iDeclared = declared;
            final Map<PrologModelPredicate, List<int[]>> buckets = new HashMap<PrologModelPredicate, List<int[]>>();
            for (PrologModelPredicate pred : preds) {
                final NumberOfSolutionsDomain d = getDeclaredDomain(pred);
                if (d != null) {
                    declared.put(pred, d);
                }
                buckets.put(pred, indexBuckets(pred.getClauses()));
                iCurrent.put(pred, 0);
            }
            Map<PrologModelPredicate, GoalDomainEnum[]> clauseDomains = new HashMap<PrologModelPredicate, GoalDomainEnum[]>();
            boolean changed = true;
            // Values only grow, by at most three bits each, so this bound is never reached.
            final int maxIterations = 3 * preds.length + 2;
            for (int iteration = 0; changed && iteration < maxIterations; iteration++) {
                changed = false;
                clauseDomains = new HashMap<PrologModelPredicate, GoalDomainEnum[]>();
                for (PrologModelPredicate pred : preds) {
                    final PrologModelClause[] clauses = pred.getClauses();
                    final GoalDomainEnum[] domains = new GoalDomainEnum[clauses.length];
                    for (int i = 0; i < clauses.length; i++) {
                        domains[i] = clauseDomain(clauses[i]);
                    }
                    clauseDomains.put(pred, domains);
                    final int bits = predicateBits(pred, domains, buckets.get(pred));
                    final int old = iCurrent.get(pred);
                    if ((old | bits) != old) {
                        iCurrent.put(pred, old | bits);
                        changed = true;
                    }
                }
            }
            final Map<PrologModelPredicate, NumberOfSolutionsDomain> inferred = new LinkedHashMap<PrologModelPredicate, NumberOfSolutionsDomain>();
            for (PrologModelPredicate pred : preds) {
                final NumberOfSolutionsDomain d = changed ? NumberOfSolutionsDomain.TOP
                    : isOpen(pred) ? NumberOfSolutionsDomain.TOP
                    : NumberOfSolutionsDomain.valueOf(iCurrent.get(pred));
                inferred.put(pred, d);
            }
            cCachedPredDomains.putAll(inferred);
            return new DeterminismAnalysisResult(inferred, declared, clauseDomains, buckets);
        } finally {
            iCurrent = null;
            iDeclared = null;
            iModel = null;
        }
    }

    /**
     * The inferred domain of the predicate from the last analysis of its unit, or null.
     */
    public static NumberOfSolutionsDomain getPredicateDomain(PrologModelPredicate pred) {
        return pred == null ? null : cCachedPredDomains.get(pred);
    }

    /**
     * The domain that the determinacy declarations of the predicate give (foo/1 is semidet), or
     * that the development system declares for it; null if none.
     */
    public static NumberOfSolutionsDomain getDeclaredDomain(PrologModelPredicate pred) {
        if (pred == null) {
            return null;
        }
        int bits = 0;
        for (PrologModelPredicateDeterminacyDirective directive : pred.getDeterminacyDirectives()) {
            bits |= declaredBits(Term.getAtomName(directive.getAttribute()));
        }
        if (bits != 0) {
            return NumberOfSolutionsDomain.valueOf(bits);
        }
        return getDeclaredDomain(pred.getPredRef());
    }

    /**
     * The determinacy that the development system declares for the predicate, or null.
     */
    public static NumberOfSolutionsDomain getDeclaredDomain(IQualifiedFunctorReference predRef) {
        if (predRef == null) {
            return null;
        }
        final PrologCore.DevSysInfo devSysInfo = PrologCore.getDevSysInfo();
        if (devSysInfo == null) {
            return null;
        }
        PrologCore.ModeDet[] infos = devSysInfo.getDeterminismInfos().get(predRef);
        if (infos == null) {
            final IPredicateInfo bipsInfo = devSysInfo.getBipsInfo(predRef);
            if (bipsInfo != null) {
                infos = devSysInfo.getDeterminismInfos().get(bipsInfo.getRef());
            }
        }
        int bits = 0;
        if (infos != null) {
            for (PrologCore.ModeDet info : infos) {
                bits |= declaredBits(info.getDeterminismInfo());
            }
        }
        return bits != 0 ? NumberOfSolutionsDomain.valueOf(bits) : null;
    }

    private static int declaredBits(IName detName) {
        if (detName == null) {
            return 0;
        }
        if (Name.DET.equals(detName)) {
            return O;
        }
        if (Name.SEMIDET.equals(detName)) {
            return Z | O;
        }
        if (Name.MULTI.equals(detName)) {
            return O | M;
        }
        if (Name.NONDET.equals(detName)) {
            return ALL_BITS;
        }
        if (Name.FAILING.equals(detName) || Name.THROWING.equals(detName)) {
            return Z;
        }
        return 0;
    }

    /** Dynamic and multifile predicates can get clauses that are not seen here. */
    private static boolean isOpen(PrologModelPredicate pred) {
        return pred.isDeclaredDynamic() || pred.isDeclaredMultifile();
    }

    /**
     * Clause numbers grouped by the first argument key: each key with the clauses of unindexed
     * first arguments; one group of all clauses when no clause has a key.
     */
    private static List<int[]> indexBuckets(PrologModelClause[] clauses) {
        final Map<ClauseIndexInfo.IndexKey, List<Integer>> byKey = new LinkedHashMap<ClauseIndexInfo.IndexKey, List<Integer>>();
        final List<Integer> unkeyed = new ArrayList<Integer>();
        final ClauseIndexInfo.IndexKey[] keys = new ClauseIndexInfo.IndexKey[clauses.length];
        for (int i = 0; i < clauses.length; i++) {
            final ClauseIndexInfo info = clauses[i].getIndexInfo();
            final ClauseIndexInfo.IndexKey key = info == null ? null : info.getIndexKey();
            if (key == null || key == ClauseIndexInfo.IndexKey.NO_INDEX_KEY) {
                unkeyed.add(i);
            } else {
                keys[i] = key;
                if (!byKey.containsKey(key)) {
                    byKey.put(key, new ArrayList<Integer>());
                }
            }
        }
        final List<int[]> buckets = new ArrayList<int[]>();
        if (byKey.isEmpty()) {
            if (!unkeyed.isEmpty()) {
                buckets.add(toArray(unkeyed));
            }
            return buckets;
        }
        for (Map.Entry<ClauseIndexInfo.IndexKey, List<Integer>> e : byKey.entrySet()) {
            final List<Integer> bucket = e.getValue();
            for (int i = 0; i < clauses.length; i++) {
                if (keys[i] == null || e.getKey().equals(keys[i])) {
                    bucket.add(i);
                }
            }
            buckets.add(toArray(bucket));
        }
        return buckets;
    }

    private static int[] toArray(List<Integer> list) {
        final int[] a = new int[list.size()];
        for (int i = 0; i < a.length; i++) {
            a[i] = list.get(i);
        }
        return a;
    }

    /**
     * A call selects the clauses of one bucket and tries them in order; a clause that succeeds
     * through a cut commits. Calls with a key no clause has fail.
     */
    private static int predicateBits(PrologModelPredicate pred, GoalDomainEnum[] domains, List<int[]> buckets) {
        if (isOpen(pred)) {
            return ALL_BITS;
        }
        if (buckets.isEmpty()) {
            return Z;
        }
        int bits = 0;
        boolean hasWildcardBucket = false;
        for (int[] bucket : buckets) {
            int rest = Z;
            for (int j = bucket.length - 1; j >= 0; j--) {
                final GoalDomainEnum d = domains[bucket[j]];
                if (d.iCut == Cut.ALL) {
                    rest = (d.iBits & ~Z) | ((d.iBits & Z) != 0 ? rest : 0);
                } else {
                    rest = sum(d.iBits, rest);
                }
            }
            bits |= rest;
        }
        int wildcardRest = Z;
        for (int i = domains.length - 1; i >= 0; i--) {
            final ClauseIndexInfo info = pred.getClauses()[i].getIndexInfo();
            if (info == null || info.getIndexKey() == ClauseIndexInfo.IndexKey.NO_INDEX_KEY) {
                hasWildcardBucket = true;
                final GoalDomainEnum d = domains[i];
                if (d.iCut == Cut.ALL) {
                    wildcardRest = (d.iBits & ~Z) | ((d.iBits & Z) != 0 ? wildcardRest : 0);
                } else {
                    wildcardRest = sum(d.iBits, wildcardRest);
                }
            }
        }
        if (!hasWildcardBucket) {
            bits |= Z;
        } else {
            bits |= wildcardRest;
        }
        return bits;
    }

    private GoalDomainEnum clauseDomain(PrologModelClause clause) {
        Term head = clause.getHead();
        ITerm body = clause.getBody();
        if (clause.isDCG()) {
            final TermExpansion expansion = PrologCore.expandDCG(clause.getTerm().getTerm(), iModel, clause.getModule());
            final ITerm expanded = expansion == null ? null : expansion.getExpansion();
            if (expanded != null && expanded.isCompound(Name.COLON_MINUS, 2)) {
                body = expanded.getArg(1);
                return sequence(headMayFail(expanded.getArg(0)), goal(body, clause.getBodyModule()));
            }
            return GoalDomainEnum.UNKNOWN;
        }
        final GoalDomainEnum bodyDomain = body == null ? GoalDomainEnum.TRUE : goal(body, clause.getBodyModule());
        return sequence(headMayFail(head), bodyDomain);
    }

    private static GoalDomainEnum sequence(boolean mayFail, GoalDomainEnum body) {
        return mayFail ? new GoalDomainEnum(body.iBits | Z, body.iCut) : body;
    }

    /**
     * Whether unifying the head with a call that selected the clause by its first argument key
     * may fail: some argument is not a fresh variable, beyond the key of the first argument.
     */
    private static boolean headMayFail(ITerm head) {
        if (head == null || !head.isCompound()) {
            return false;
        }
        final java.util.Set<IName> seen = new java.util.HashSet<IName>();
        for (int i = 0; i < head.getArity(); i++) {
            final ITerm arg = head.getArg(i);
            if (i == 0 && arg.isAtomic() && !arg.isVariable()) {
                continue; // decided by the index key
            }
            if (i == 0 && arg.isCompound()) {
                for (int j = 0; j < arg.getArity(); j++) {
                    if (!freshVariable(arg.getArg(j), seen)) {
                        return true;
                    }
                }
            } else if (!freshVariable(arg, seen)) {
                return true;
            }
        }
        return false;
    }

    private static boolean freshVariable(ITerm term, java.util.Set<IName> seen) {
        if (!term.isVariable()) {
            return false;
        }
        return Term.isAnonymousVariable(term) || seen.add(term.getName());
    }

    private GoalDomainEnum goal(ITerm goal, IName module) {
        if (goal == null || goal.isVariable()) {
            return GoalDomainEnum.UNKNOWN;
        }
        if (!goal.isCallable()) {
            return GoalDomainEnum.UNKNOWN;
        }
        final IName name = goal.getName();
        final int arity = goal.getArity();
        if (arity == 0) {
            if (Name.CUT.equals(name)) {
                return GoalDomainEnum.CUT;
            }
            if (Name.TRUE.equals(name) || Name.OTHERWISE.equals(name)) {
                return GoalDomainEnum.TRUE;
            }
            if (Name.FAIL.equals(name) || Name.FALSE.equals(name)) {
                return GoalDomainEnum.FAIL;
            }
        } else if (arity == 2) {
            final ITerm a = goal.getArg(0);
            final ITerm b = goal.getArg(1);
            if (Name.COMMA.equals(name)) {
                return conjunction(goal(a, module), goal(b, module));
            }
            if (Name.SEMICOLON.equals(name) || Name.HTSEP.equals(name)) {
                if (a.isCompound(Name.MINUS_GT, 2)) {
                    return ifThenElse(goal(a.getArg(0), module), goal(a.getArg(1), module), goal(b, module), false);
                }
                if (a.isCompound(SOFTCUT, 2)) {
                    return ifThenElse(goal(a.getArg(0), module), goal(a.getArg(1), module), goal(b, module), true);
                }
                return disjunction(goal(a, module), goal(b, module));
            }
            if (Name.MINUS_GT.equals(name)) {
                return ifThenElse(goal(a, module), goal(b, module), GoalDomainEnum.FAIL, false);
            }
            if (SOFTCUT.equals(name)) {
                return ifThenElse(goal(a, module), goal(b, module), GoalDomainEnum.FAIL, true);
            }
            if (Name.COLON.equals(name)) {
                final IName qualifier = Term.getAtomName(a);
                return opaque(goal(b, qualifier != null ? qualifier : module));
            }
        } else if (arity == 1) {
            if (Name.BACKSLASH_PLUS.equals(name)) {
                final int g = goal(goal.getArg(0), module).iBits;
                return new GoalDomainEnum(((g & (O | M)) != 0 ? Z : 0) | ((g & Z) != 0 ? O : 0), Cut.NONE);
            }
            if (Name.CALL.equals(name)) {
                return opaque(goal(goal.getArg(0), module));
            }
        }
        return call(name, arity, module);
    }

    /** A goal whose cuts are local to it. */
    private static GoalDomainEnum opaque(GoalDomainEnum d) {
        return d.iCut == Cut.NONE ? d : new GoalDomainEnum(d.iBits, Cut.NONE);
    }

    private static GoalDomainEnum conjunction(GoalDomainEnum a, GoalDomainEnum b) {
        // A cut in the second goal prunes the alternatives of the first.
        final int first = b.iCut == Cut.ALL ? truncate(a.iBits) : a.iBits;
        return new GoalDomainEnum(product(first, b.iBits), Cut.sequence(a.iCut, b.iCut));
    }

    private static GoalDomainEnum disjunction(GoalDomainEnum a, GoalDomainEnum b) {
        final int bits;
        if (a.iCut == Cut.ALL) {
            bits = (a.iBits & ~Z) | ((a.iBits & Z) != 0 ? b.iBits : 0);
        } else {
            bits = sum(a.iBits, b.iBits);
        }
        return new GoalDomainEnum(bits, joinCut(a, b));
    }

    private static GoalDomainEnum ifThenElse(GoalDomainEnum cond, GoalDomainEnum then, GoalDomainEnum otherwise, boolean soft) {
        int bits = 0;
        final int condSuccess = cond.iBits & (O | M);
        if (condSuccess != 0) {
            bits |= soft ? product(condSuccess, then.iBits) : then.iBits;
        }
        if ((cond.iBits & Z) != 0) {
            bits |= otherwise.iBits;
        }
        final GoalDomainEnum thenPart = condSuccess != 0 ? then : GoalDomainEnum.FAIL;
        final GoalDomainEnum elsePart = (cond.iBits & Z) != 0 ? otherwise : GoalDomainEnum.FAIL;
        return new GoalDomainEnum(bits, joinCut(thenPart, elsePart));
    }

    /** The cut status of two alternatives, of those that may succeed. */
    private static Cut joinCut(GoalDomainEnum a, GoalDomainEnum b) {
        final boolean aSucceeds = (a.iBits & (O | M)) != 0;
        final boolean bSucceeds = (b.iBits & (O | M)) != 0;
        if (!aSucceeds) {
            return b.iCut;
        }
        if (!bSucceeds) {
            return a.iCut;
        }
        return a.iCut == b.iCut ? a.iCut : Cut.SOME;
    }

    private GoalDomainEnum call(IName name, int arity, IName module) {
        final IQualifiedFunctorReference predRef = PrologLoadUnitModelManager.makePredicateKey(name, arity, module);
        final PrologModelPredicate local = iModel.getLocalPredicate(predRef);
        if (local != null && iCurrent.containsKey(local)) {
            final NumberOfSolutionsDomain declared = iDeclared.get(local);
            if (declared != null) {
                return new GoalDomainEnum(declared.bits(), Cut.NONE);
            }
            return new GoalDomainEnum(isOpen(local) ? ALL_BITS : iCurrent.get(local), Cut.NONE);
        }
        NumberOfSolutionsDomain declared = getDeclaredDomain(predRef);
        if (declared == null) {
            final IQualifiedFunctorReference resolved = iModel.resolveReference(predRef, null);
            if (resolved != null) {
                declared = getDeclaredDomain(resolved);
            }
        }
        if (declared != null) {
            return new GoalDomainEnum(declared.bits(), Cut.NONE);
        }
        if (FINDALL.equals(name) && (arity == 3 || arity == 4)) {
            return GoalDomainEnum.TRUE;
        }
        assert Utils.noop();
        return GoalDomainEnum.UNKNOWN;
    }

    /** The counts of a goal and then another. */
    private static int product(int a, int b) {
        int bits = 0;
        if ((a & Z) != 0) {
            bits |= Z; // the second goal is not reached
        }
        if ((a & O) != 0) {
            bits |= b;
        }
        if ((a & M) != 0) {
            bits |= (b & Z) | ((b & (O | M)) != 0 ? M : 0);
        }
        return bits;
    }

    /** The counts of one goal's solutions followed by another's. */
    private static int sum(int a, int b) {
        int bits = 0;
        if ((a & Z) != 0) {
            bits |= b;
        }
        if ((a & O) != 0) {
            bits |= (b & Z) != 0 ? O : 0;
            bits |= (b & (O | M)) != 0 ? M : 0;
        }
        if ((a & M) != 0 && b != 0) {
            bits |= M;
        }
        return bits;
    }

    /** At most one solution is kept. */
    private static int truncate(int a) {
        return (a & M) != 0 ? (a & ~M) | O : a;
    }
}
