/*
 * Turns Prolog terms from profiling and coverage runs into ProfileData and CoverageData, and
 * writes both back out as Prolog text. Profile input may be sp42(Items, Files), sp41(Counts,
 * Files) or a bare item list. The 4.2 path parses each Pred-counter entry twice: first for the
 * predicate's own counts, then again to attach callees, adding items for callees that lack an
 * entry. Caller arrays are then inverted from the callees, followed by strongly connected
 * components (over all calls and over nondet calls only) and the expected-nondeterministic set.
 * Coverage entries become CoverageItems grouped by canonical file and by line.
 */
package se.melnenex.sicstus.launching;

import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.filesystem.URIUtil;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.IPath;

import se.melnenex.sicstus.core.CallableTerm;
import se.melnenex.sicstus.core.IIntegerTerm;
import se.melnenex.sicstus.core.IPrologLoadUnitHandle;
import se.melnenex.sicstus.core.ITerm;
import se.melnenex.sicstus.core.IntegerTerm;
import se.melnenex.sicstus.core.PrologCore;
import se.melnenex.sicstus.core.coverage.CoverageData;
import se.melnenex.sicstus.core.coverage.CoverageItem;
import se.melnenex.sicstus.core.coverage.ProfileData;
import se.melnenex.sicstus.core.coverage.ProfileItem;
import se.melnenex.sicstus.core.model.IPredicateInfo;
import se.melnenex.sicstus.core.model.PrologLoadUnitModel;
import se.melnenex.sicstus.core.model.PrologModelPredicate;
import se.melnenex.sicstus.ide.plugin.PluginLog;
import se.melnenex.sicstus.scanner.IName;
import se.melnenex.sicstus.scanner.IQualifiedFunctorReference;
import se.melnenex.sicstus.scanner.Name;
import se.melnenex.sicstus.scanner.PredicateReference;
import se.melnenex.sicstus.scanner.Term;
import se.melnenex.sicstus.scanner.Writer;
import se.melnenex.sicstus.utils.Pair;
import se.melnenex.sicstus.utils.StronglyConnectedComponentsAlgorithm;
import se.melnenex.sicstus.utils.Utils;

public class PrologProfileUtils {

    private static final boolean NONDET_SCCS = true;

    /**
     * Bounds used by parseLong, so integers outside the signed 64-bit range are rejected instead
     * of being truncated by BigInteger.longValue.
     */
    private static final BigInteger BIG_INTEGER_LONG_MAX_VALUE = BigInteger.valueOf(Long.MAX_VALUE);
    private static final BigInteger BIG_INTEGER_LONG_MIN_VALUE = BigInteger.valueOf(Long.MIN_VALUE);

    /**
     * Zero-length array passed to toArray in computeCallers so the caller list is copied into a
     * correctly typed array.
     */
    private static final ProfileItem.CountedCall[] NO_COUNTED_CALLS = new ProfileItem.CountedCall[0];
    /**
     * Shared empty file list. parseAtomSet returns it when no usable file list exists, and it is
     * used for profile and coverage input given as a bare list.
     */
    private static final IName[] NO_FILES;
    static {
	NO_FILES = new IName[0];
    }

    /**
     * Dispatches on the outer shape. sp42(Items, Files) and sp41(Counts, Files) go to their own
     * parsers, and any other term that is a proper list is read as 4.2 items with no file list.
     * Anything else, or a wrapper with a missing argument, yields null.
     */
    public static ProfileData parseProfile(ITerm t, Object dataSource) {
        if (Term.isCompound(t, Name.SP42, 2)) {
            ITerm a = t.getArg(0);
            ITerm b = t.getArg(1);
            if (a != null && b != null) {
                return parseProfile42(a, b, dataSource);
            }
        } else if (Term.isCompound(t, Name.SP41, 2)) {
            ITerm a = t.getArg(0);
            ITerm b = t.getArg(1);
            if (a != null && b != null) {
                return parseProfile41(a, b, dataSource);
            }
        } else {
            List<ITerm> l = Term.asList(t);
            if (l != null) {
                return parseProfile42(l, dataSource);
            }
        }
        assert Utils.tellme();
        return null;
    }

    /**
     * Both arguments are expected to be lists. parseAtomSet falls back to NO_FILES instead of
     * null, so only an item term that is not a list yields null here.
     */
    static ProfileData parseProfile42(ITerm t, ITerm fileTerm, Object dataSource) {
        final List<ITerm> l = Term.asList(t);
        final IName[] files = parseAtomSet(fileTerm);
        // Load-unit models are resolved once and passed down so each counter can look up its
        // predicate's declared determinism.
        final Map<IName, PrologLoadUnitModel> fileModels = fileModels(files);
        if (l != null) {
            if (files != null) {
                return parseProfile42(l, files, fileModels, dataSource);
            }
        }
        assert Utils.unexpected();
        return null;
    }

    /**
     * Without files the model map is empty, so parseCounter takes determinism flags only from the
     * development system's built-in information.
     */
    public static ProfileData parseProfile42(List<ITerm> l, Object dataSource) {
        return parseProfile42(l, NO_FILES, new HashMap<IName, PrologLoadUnitModel>(), dataSource);
    }

    public static ProfileData parseProfile42(List<ITerm> l,
            IName[] files,
            Map<IName, PrologLoadUnitModel> fileModels,
            Object dataSource) {
        if (l == null) {
            return null;
        }
        // Keyed by predicate reference. The first pass fills it with one item per entry, and the
        // second pass also adds items for callees that have no entry of their own.
        Map<IQualifiedFunctorReference, ProfileItem> items = new HashMap<>();
        for (ITerm t : l) {
            if (!Term.isCompound(t, Name.MINUS, 2)) {
                assert Utils.unexpected();
                return null;
            }
            ITerm f = t.getArg(0);
            ITerm c = t.getArg(1);
            IQualifiedFunctorReference predRef = parseQualifiedFunctorReference(f);
            ProfileItem item;
            // Passing null for items makes parseCounter read the predicate's own counts. A
            // malformed reference or counter aborts the whole parse with null.
            if (predRef == null
                    || (item = parseCounter(c, predRef, files, fileModels, null)) == null) {
                Utils.unexpected();
                return null;
            }
            // A repeated predicate replaces the earlier item. This is reported, but parsing
            // continues with the later one.
            ProfileItem oldItem = items.put(predRef, item);
            if (oldItem != null) {
                Utils.unexpected();
                // Fall through
            }
        }
        for (ITerm t : l) {
            // Second pass: fill in the callees of the items created above
            if (!Term.isCompound(t, Name.MINUS, 2)) {
                // The first pass already rejected entries of this shape, so this branch only
                // guards the invariant.
                assert Utils.invariant(false);
                return null;
            }
            ITerm f = t.getArg(0);
            ITerm c = t.getArg(1);
            IQualifiedFunctorReference predRef = parseQualifiedFunctorReference(f);
            ProfileItem oldItem;
            if (predRef == null || (oldItem = items.get(predRef)) == null) {
                assert Utils.invariant(false);
                return null;
            }
            // With items non-null, parseCounter attaches callees to the item stored in the first
            // pass and reuses that item's predRef. Callees are resolved only now because an entry
            // may call a predicate whose own entry comes later in the list.
            ProfileItem item = parseCounter(c, oldItem.getPredRef(), files, fileModels, items);
            assert item != null && items.get(predRef) == item;
        }
        // Callers are derived from the callees just set, so this must run after the second pass.
        // It also relies on every callee being present in items, which parseCounter ensures.
        computeCallers(items);
        // Items whose isDummy is true are left out of the components, the expected-nondet set and
        // the stored item array.
        Collection<ProfileItem> nonDummyItems = nonDummyItems(items);
        // There are two component maps: one over every call edge and one that follows only calls
        // recorded as nondeterministic.
        Map<ProfileItem, Set<ProfileItem>> sccs      = computeSCCS(nonDummyItems, false);
        Map<ProfileItem, Set<ProfileItem>> nondetSCCS = computeSCCS(nonDummyItems, true);
        return new ProfileData(nonDummyItems.toArray(new ProfileItem[0]), files, dataSource,
                sccs, nondetSCCS,
                computeExpectedNondet(nonDummyItems, sccs, nondetSCCS));
    }

    private static Map<ProfileItem, Set<ProfileItem>> computeSCCS(Collection<ProfileItem> items, boolean nondet) {
        final boolean useSccs = true;
        Map<ProfileItem, Set<ProfileItem>> sccs;
        if (useSccs) {
            // Successor function for the component algorithm. It returns the targets of an item's
            // counted calls, keeping only non-det calls when nondet is set. A target can be an
            // item that is not in the input collection.
            sccs = StronglyConnectedComponentsAlgorithm.apply(items, (ProfileItem item) -> {
                ProfileItem.CountedCall[] calls = getCallees(item);
                List<ProfileItem> succ = new ArrayList<ProfileItem>(calls.length);
                for (ProfileItem.CountedCall cc : calls) {
                    if (!nondet || !cc.isDet()) {
                        succ.add(cc.getItem());
                    }
                }
                return succ;
            });
        } else {
            sccs = Collections.emptyMap();
        }
        return sccs;
    }


    /*
     * Compute the set of predicates which cannot be considered declared
     * deterministic (even if they seem semidet).
     */
    public static Set<ProfileItem> computeExpectedNondet(
            Collection<ProfileItem> items,
            Map<ProfileItem, Set<ProfileItem>> sccs,
            Map<ProfileItem, Set<ProfileItem>> nondetSCCS) {
        // Predicates declared nondeterministic seed the search. When there are none, the empty
        // roots set is returned at once.
        Set<ProfileItem> roots = new HashSet<>();
        for (ProfileItem item : items) {
            if (item.isDeclaredNonDeterminate()) {
                roots.add(item);
            }
        }
        if (roots.isEmpty()) {
            return roots;
        }
        // Forward closure runs breadth-first from the roots along nondeterministic call edges
        // only, skipping dummy items. addAll returns false once a step adds nothing new, which
        // ends the loop.
        Set<ProfileItem> forward = new HashSet<>();
        Set<ProfileItem> nextStep = roots;
        while (forward.addAll(nextStep)) {
            Set<ProfileItem> frontier = nextStep;
            nextStep = new HashSet<>();
            for (ProfileItem oldItem : frontier) {
                assert Utils.noop();
                for (ProfileItem.CountedCall call : getCallees(oldItem)) {
                    if (call.isDet()) {
                        continue;
                    }
                    ProfileItem item = call.getItem();
                    if (!forward.contains(item) && !item.isDummy()) {
                        nextStep.add(item);
                    }
                }
            }
        }
        // The backward set starts from every item the forward closure did not reach. It follows
        // nondeterministic calls from them but never enters a root, collecting items that are also
        // reached nondeterministically from outside the roots' region.
        Set<ProfileItem> backward = new HashSet<>();
        nextStep = new HashSet<>(items);
        nextStep.removeAll(forward);
        while(backward.addAll(nextStep)) {
            Set<ProfileItem> frontier = nextStep;
            nextStep = new HashSet<>();
            for (ProfileItem oldItem : frontier) {
                assert Utils.noop();
                for (ProfileItem.CountedCall call : getCallees(oldItem)) {
                    ProfileItem item = call.getItem();
                    if (roots.contains(item)) {
                        continue;
                    }
                    if (!call.isDet() && !backward.contains(item) && !item.isDummy()) {
                        nextStep.add(item);
                    }
                }
            }
        }
        // The result is forward minus backward, reusing the forward set. Example: root A calls B
        // nondet. If only A calls B, the result is {A, B}. If some unreached C also calls B
        // nondet, B lands in backward and the result is {A}.
        Set<ProfileItem> ret = forward;
        ret.removeAll(backward);
        return ret;
    }

    /**
     * Treats a missing callee array as empty so callers can iterate without a null check.
     */
    private static ProfileItem.CountedCall[] getCallees(ProfileItem item) {
        ProfileItem.CountedCall[] callees = item.getCallees();
        return callees != null ? callees : NO_CALLERS;
    }

    private static ProfileItem.CountedCall[] getCallers(ProfileItem item) {
        ProfileItem.CountedCall[] callers = item.getCallers();
        return callers != null ? callers : NO_CALLERS;
    }

    /**
     * Shared empty result for both accessors above.
     */
    private static final ProfileItem.CountedCall[] NO_CALLERS = new ProfileItem.CountedCall[0];

    /**
     * Drops items whose isDummy is true. The order follows the HashMap's iteration, not the input
     * order.
     */
    private static Collection<ProfileItem> nonDummyItems(Map<IQualifiedFunctorReference, ProfileItem> items) {
        ArrayList<ProfileItem> tmp = new ArrayList<ProfileItem>(items.size());
        for (ProfileItem item : items.values()) {
            if (!item.isDummy()) {
                tmp.add(item);
            } else {
                assert Utils.noop();
            }
        }
        return tmp;
    }

    /**
     * Builds the file-to-model map used for determinism lookups. The user pseudo-file is skipped.
     * Only a model returned by getCachedModel is taken; a unit without one, or a name that
     * resolves to no unit, contributes nothing.
     */
    private static Map<IName, PrologLoadUnitModel> fileModels(IName[] files) {
        Map<IName, PrologLoadUnitModel> tmp = new LinkedHashMap<>(); // preserve order
        for (IName f : files) {
            if (Name.USER.equals(f)) {
                continue;
            }
            IPrologLoadUnitHandle unit = PrologCore.createFromSourcePath(f.getString());
            if (unit == null) {
                assert Utils.noop(); // how can this be?
                continue;
            }
            PrologLoadUnitModel model = unit.getCachedModel();
            if (model != null) {
                // The first model for a file name is kept. Order matters because parseCounter uses
                // the first model that knows the predicate.
                tmp.putIfAbsent(f, model);
            } else {
                assert Utils.noop(); // why?
            }
        }
        return Collections.unmodifiableMap(tmp);
    }

    /**
     * Inverts the callee arrays into caller arrays. Each callee reference collects one CountedCall
     * per calling item, carrying the edge's count and determinism plus the caller's own total
     * calls. Dummy items are skipped as callers since they carry no counts.
     */
    private static void computeCallers(Map<IQualifiedFunctorReference, ProfileItem> items)
    {
        Map<IQualifiedFunctorReference, List<ProfileItem.CountedCall>> callerItemsMap
            = new HashMap<>();

        // Note: computeCallers is executed before computeSCCS, thus need to account for loops
        // TODO: Fix computeSCCS for loops (also_clause loop relation)?
        {
            for (ProfileItem callerItem : nonDummyItems(items)) {
                // Ignore dummy entries since they do not contribute counts nor knows the callers
                for (ProfileItem.CountedCall callee : getCallees(callerItem)) {
                    // Grouped by the callee's reference, with the caller as the item of the new
                    // CountedCall. For example, if p calls q 3 times det, q's list gets (p, 3,
                    // det, calls of p).
                    callerItemsMap.computeIfAbsent(callee.getPredRef(), (key) -> {
                            return new ArrayList<>();
                        }).add(new ProfileItem.CountedCall(callerItem,
                                                           callee.getCount(),
                                                           callee.isDet(),
                                                           callerItem.getCalls()));
                    // TODO: have recusion?
                }
            }
        }

        for (Map.Entry<IQualifiedFunctorReference, List<ProfileItem.CountedCall>> e : callerItemsMap.entrySet()) {
            IQualifiedFunctorReference calleePredRef = e.getKey();
            List<ProfileItem.CountedCall>callerCounts = e.getValue();
            // Every callee reference is in items because parseCounter inserts an item for callees
            // without their own entry. Callers may be set only once, so this must run once per
            // parse.
            ProfileItem calleeItem = items.get(calleePredRef);
            assert Utils.invariant(calleeItem.getCallers() == null);
            calleeItem.setCallers(callerCounts.toArray(NO_COUNTED_CALLS));
        }


    }

    /**
     * Parses counter(Callees, Instructions, ChoicePoints, Calls) in two modes. With items null, it
     * builds a new ProfileItem from the three counts and the declared determinism, ignoring
     * Callees. With items given, it parses Callees, merges repeats, stores them on the existing
     * item and adds items for unknown callees.
     */
    private static ProfileItem parseCounter(ITerm c,
            final IQualifiedFunctorReference predRef,
            final IName[] files,
            Map<IName, PrologLoadUnitModel> models,
            Map<IQualifiedFunctorReference, ProfileItem> items) {
        if (Term.isCompound(c, Name.COUNTER, 4)) {
            if (items != null) {
                ProfileItem item = items.get(predRef);
                assert item != null;
                final boolean merge = true;
                List<Pair<IQualifiedFunctorReference, Long>> calleeTerms;
                {
                    // Turns one Pred-det(N) or Pred-nondet(N) callee entry into a pair of the
                    // reference and a signed count. Anything else yields null, which parseList
                    // drops.
                    ITermTransformer<Pair<IQualifiedFunctorReference, Long>> transform = new ITermTransformer<Pair<IQualifiedFunctorReference, Long>>() {
                        @Override
                        public Pair<IQualifiedFunctorReference, Long> transform(ITerm t) {
                            // direct call
                            if (Term.isCompound(t, Name.MINUS, 2)) {
                                IQualifiedFunctorReference predRef = parseQualifiedFunctorReference(t.getArg(0));
                                final ITerm countTerm = t.getArg(1);
                                if (countTerm == null) {
                                    assert Utils.unexpected();
                                    return null;
                                } else {
                                    boolean nonDet;
                                    boolean det;
                                    nonDet = countTerm.isCompound(Name.NONDET, 1);
                                    det = countTerm.isCompound(Name.DET, 1);
                                    // Prolog uses -1 as sentinel so we use that here too, just in case
                                    long count = !det && !nonDet ? -1L : parseLong(countTerm.getArg(0), -1L);
                                    // A count of -1 marks a missing wrapper or an argument that is
                                    // not a 64-bit integer, and such an entry is dropped.
                                    if (predRef != null && count != -1L) {
                                        // We fold in determinants in the sign instead of separate field since it saves space:
                                        // Adding another field to Pair<...> would probably result in one extra word
                                        // (4th word) compared to folding the sign into the long, given that we store the
                                        // derefrenced long in-place (i.e., not a pointer)
                                        return new Pair<>(predRef, nonDet ? -count : count);
                                    }
                                }
                            }
                            assert Utils.unexpected();
                            return null;

                        }
                    };
                    calleeTerms = parseList(c.getArg(0), transform, null);
                }
                if (calleeTerms != null) {
                    if (merge) {
                        // Repeated calls to the same predicate are merged: counts add up, and the
                        // merged call is nondet if either part is. Example: det(2) then nondet(3)
                        // give raw 2 and -3, so the count is 5, nondet, stored as -5. Because this
                        // is a HashMap, callee order no longer follows the input list.
                        Map<IQualifiedFunctorReference, Long> map = new HashMap<>();
                        for (Pair<IQualifiedFunctorReference, Long> e : calleeTerms) {
                            Long oldRawCount = map.get(e.getA());
                            long newRawCount = e.getB();
                            // TODO: test cases where calls immediately repeat each other
                            // A merged call counts as non-det if any of the merged calls is non-det
                            long updatedRawCount;
                            if (oldRawCount != null) {
                                boolean isNonDet = oldRawCount < 0L || newRawCount < 0L;
                                long count = Math.abs(newRawCount) + Math.abs(oldRawCount);
                                updatedRawCount = isNonDet ? -count : count;
                            } else {
                                updatedRawCount = newRawCount;
                            }
                            map.put(e.getA(), updatedRawCount);
                        }
                        List<Pair<IQualifiedFunctorReference, Long>> uniqueList = new ArrayList<>(map.size());
                        for (Map.Entry<IQualifiedFunctorReference, Long> e :map.entrySet()) {
                            uniqueList.add(new Pair<>(e.getKey(), e.getValue()));
                        }
                        calleeTerms = uniqueList;
                    }
                    // Each signed count is decoded back into a count and a det flag. A callee with
                    // its own item gets that item's total calls. Otherwise total stays -1, and a
                    // new item built from the reference and the caller's files is put into items
                    // so computeCallers can find it.
                    ProfileItem.CountedCall[] callees = new ProfileItem.CountedCall[calleeTerms.size()];
                    int i = 0;
                    for (Pair<IQualifiedFunctorReference, Long> e : calleeTerms) {
                        IQualifiedFunctorReference calleePredRef = e.getA();
                        long rawCount = e.getB();
                        long count = Math.abs(rawCount);
                        boolean det = rawCount >= 0L;
                        long total = -1L;
                        ProfileItem calleeItem = items.get(calleePredRef);
                        if (calleeItem != null) {
                            total = calleeItem.getCalls();
                        } else {
                            calleeItem = new ProfileItem(calleePredRef, item.getFiles());
                            items.put(calleePredRef, calleeItem);
                        }
                        callees[i++] = new ProfileItem.CountedCall(calleeItem, count, det, total);
                    }
                    assert i == callees.length;
                    // Precondition: callees have not yet been set on this item.
                    assert item.getCallees()== null;
                    item.setCallees(callees);
                    return item;
                } else {
                    // When Callees is not a list, the item is returned unchanged with no callees
                    // set.
                    Utils.tellme();
                }
                return item;
            }

            // First pass: all three counts must be non-negative 64-bit integers. Otherwise null is
            // returned and parseProfile42 abandons the whole profile.
            long instructions = parseLong(c.getArg(1), -1);
            long choicePoints = parseLong(c.getArg(2), -1);
            final ITerm callsTerm = c.getArg(3);
            long calls;
            boolean nonDet;
            // Any one-argument wrapper is accepted for the calls count. Only the nondet name marks
            // the predicate nondeterministic, so det(N) or any other name counts as det.
            if (Term.isCompound(callsTerm, 1)) {
                // The number of calls, wrapped in det/1 or nondet/1
                calls = parseLong(callsTerm.getArg(0), -1);
                nonDet = Name.NONDET.equals(callsTerm.getName());
            } else {
                calls = -1;
                nonDet = false;
            }
            if (instructions < 0 || choicePoints < 0 || calls < 0) {
                return null;
            }
            // Searches the loaded models in file order and takes the first model that defines the
            // predicate.
            PrologModelPredicate pred = null;
            for (Map.Entry<IName, PrologLoadUnitModel> e : models.entrySet()) {
                PrologLoadUnitModel model = e.getValue();
                pred = model.getPredicate(predRef, null);
                if (pred != null) {
                    break;
                }
            }
            boolean isDeclaredDeterminate = false;
            boolean isDeclaredNonDeterminate = false;
            if (pred != null) {
                assert Utils.noop();
                isDeclaredDeterminate = pred.isDeclaredDeterminate();
                isDeclaredNonDeterminate = pred.isDeclaredNonDeterminate();
            } else {
                // When no model defines the predicate, falls back to the development system's
                // determinism table. It looks up the reference itself first, then the reference of
                // the matching built-in.
                PrologCore.DevSysInfo devsysInfo = PrologCore.getDevSysInfo();
                IPredicateInfo bipsInfo = devsysInfo.getBipsInfo(predRef);
                // Try looking up determinism information of the BIP
                PrologCore.ModeDet[] determinismInfos = devsysInfo.getDeterminismInfos().get(predRef);
                if (determinismInfos == null && bipsInfo != null) {
                    IQualifiedFunctorReference bipsRef = bipsInfo.getRef();
                    determinismInfos = devsysInfo.getDeterminismInfos().get(bipsRef);
                    if (determinismInfos != null) {
                        assert Utils.noop();
                    }
                } else {
                    assert Utils.noop();
                }
                if (determinismInfos != null) {
                    // True nondet if at least parts of the predicate is nondet
                    for (PrologCore.ModeDet determinismInfo : determinismInfos) {
                        assert Utils.noop();
                        IName detName = determinismInfo.getDeterminismInfo();
                        if (detName == Name.DET || detName == Name.SEMIDET) {
                            isDeclaredDeterminate = true;
                        } else if (detName == Name.NONDET || detName == Name.MULTI) {
                            isDeclaredNonDeterminate = true;
                        } else if(detName == Name.THROWING || detName == Name.FAILING) {
                           isDeclaredDeterminate = true;
                        } else {
                            assert Utils.noop();
                        }
                    }
                    assert Utils.noop();
                }
                assert Utils.noop(); // TODO: not in model?
            }
            // The item's det flag comes from the Calls wrapper, while the declared flags come from
            // the model or the built-in tables.
            return new ProfileItem(predRef, pred, !nonDet, calls, choicePoints, instructions, files, models, null, null, isDeclaredDeterminate, isDeclaredNonDeterminate);
        } else {
            return null;
        }
    }

    /**
     * @return long-sized interpretation of t or defaultValue
     */
    static long parseLong(ITerm t, long defaultValue) {
        // Only integer terms whose value fits in a long are accepted. For example, 2^63 is one
        // past Long.MAX_VALUE and gives defaultValue, as does a null big integer.
        IIntegerTerm it = Term.asIntegerTerm(t);
        if (it != null) {
            BigInteger bi = it.getBigInteger();
            if (bi != null
                    && bi.compareTo(BIG_INTEGER_LONG_MIN_VALUE) >= 0
                    && bi.compareTo(BIG_INTEGER_LONG_MAX_VALUE) <= 0) {
                return bi.longValue();
            }
        }
        return defaultValue;
    }

    /**
     * Returns the name of an atom term; null or a non-atom gives null.
     */
    static IName parseAtomName(ITerm t) {
        if (t == null || !t.isAtom()) {
            assert Utils.unexpected();
            return null;
        }
        return t.getName();
    }

    /**
     * Reads Module:Name/Arity; for example, user:foo/2 becomes a reference to foo with arity 2 in
     * module user. A non-atom module or name, or an arity below 0 or above Integer.MAX_VALUE,
     * gives null.
     */
    private static IQualifiedFunctorReference parseQualifiedFunctorReference(ITerm f) {
        if (f != null && f.isCompound(Name.COLON, 2)) {
            IName moduleName = parseAtomName(f.getArg(0));
            ITerm p = f.getArg(1);
            if (moduleName != null
                    && p != null
                    && p.isCompound(Name.SLASH, 2)) {
                IName predName = parseAtomName(p.getArg(0));
                long arity0 = parseLong(p.getArg(1), -1);
                if (moduleName != null
                        && predName != null
                        && 0 <= arity0
                        && arity0 <= Integer.MAX_VALUE) {
                    return new PredicateReference(predName, (int) arity0, moduleName);
                }
            }
        }
        assert Utils.unexpected();
        return null;
    }

    /**
     * Reads a list of Key-Value pairs into ret, or into a new HashMap when ret is null. Entries of
     * another shape, or whose key transforms to null, are skipped, and a repeated key keeps the
     * last value. Returns null only if t is not a list.
     */
    private static <K> Map<K, ITerm> parseMap(ITerm t, ITermTransformer<K> transform, Map<K, ITerm> ret) {
        List<ITerm> l = Term.asList(t);
        if (l == null) {
            return null;
        }
        if (ret == null) {
            ret = new HashMap<>();
        }
        for (ITerm e : l) {
            if (e.isCompound(Name.MINUS, 2)) {
                ITerm key = e.getArg(0);
                if (key != null) {
                    K transformedKey = transform.transform(key);
                    if (transformedKey != null) {
                        ret.put(transformedKey, e.getArg(1));
                    }
                }
            }
        }
        return ret;
    }


    /**
     * Maps each list element through transform, skips null results, and appends to ret or to a new
     * list sized for the input. Returns null only if t is not a list.
     */
    private static <K> List<K> parseList(ITerm t, ITermTransformer<K> transform, List<K> ret) {
        List<ITerm> l = Term.asList(t);
        if (l == null) {
            return null;
        }
        if (ret == null) {
            ret = new ArrayList<>(l.size());
        }
        for (ITerm e : l) {
            K transformedKey = transform.transform(e);
            if (transformedKey != null) {
                ret.add(transformedKey);
            }
        }
        return ret;
    }

    /**
     * Reads the 4.1 format: a list of CounterName-List pairs, each inner list mapping
     * Module:Name/Arity to a number. Items are built from the calls table, taking instructions and
     * choice points for the same predicate, or -1 when absent. The constructor used here takes no
     * callee data.
     */
    static ProfileData parseProfile41(ITerm t, ITerm filesTerm, Object dataSource) {
        final IName[] files = parseAtomSet(filesTerm);
        final Map<IName,ITerm> m = parseMap(t, new ITermTransformer<IName>() {
            public IName transform(ITerm t) {
                if (t.isAtom()) {
                    return t.getName();
                } else {
                    return null;
                }
            }
        }, null);

        if (m == null) {
            return null;
        }

        // Maps each counter name to its predicate table. Inner values that are not lists are
        // dropped.
        Map<IName,Map<IQualifiedFunctorReference,ITerm>> counts
            = new HashMap<>();
        for (Map.Entry<IName,ITerm> e : m.entrySet()) {
            final IName key = e.getKey();
            Map<IQualifiedFunctorReference,ITerm> em = parseMap(e.getValue(), new ITermTransformer<IQualifiedFunctorReference>() {
                public IQualifiedFunctorReference transform(ITerm t) {
                    IQualifiedFunctorReference predRef = parseQualifiedFunctorReference(t);
                    if (predRef != null) {
                        return predRef;
                    } else { // no error handling
                        return null;
                    }
                }
            }, null);
            if (em != null) {
                counts.put(key, em);
            }
        }
        Map<IQualifiedFunctorReference,ITerm> callsMap        = counts.get(Name.CALLS);
        Map<IQualifiedFunctorReference,ITerm> instructionsMap = counts.get(Name.INSTRUCTIONS);
        Map<IQualifiedFunctorReference,ITerm> choicePointsMap = counts.get(Name.CHOICE_POINTS);
        // All three tables must be present; otherwise the format is not recognised and null is
        // returned.
        if (callsMap == null || instructionsMap == null || choicePointsMap == null) {
            Utils.unexpected(); // unforeseen format
            return null;
        }

        Map<IQualifiedFunctorReference, ProfileItem> profileItemMap = new HashMap<>();
        for (Map.Entry<IQualifiedFunctorReference,ITerm> e : callsMap.entrySet()) {
            IQualifiedFunctorReference predRef = e.getKey();
            long calls        = parseLong(e.getValue(),                            -1);
            long instructions = parseLong(instructionsMap.get(predRef), -1);
            long choicePoints = parseLong(choicePointsMap.get(predRef), -1);
            ProfileItem old = profileItemMap.put(predRef, new ProfileItem(predRef, calls, choicePoints, instructions, files));
            if (old != null) {
                Utils.noop(); // expected?
            }
        }
        // sanity check, every predRef in instructionsMap and choicePointsMap
        // should also occur in profileItemMap
        for (IQualifiedFunctorReference k : instructionsMap.keySet()) {
            if (!profileItemMap.containsKey(k)) {
                Utils.noop();
            }
        }
        for (IQualifiedFunctorReference k : choicePointsMap.keySet()) {
            if (!profileItemMap.containsKey(k)) {
                Utils.noop();
            }
        }

        // The same component and expected-nondet steps as the 4.2 path follow here.
        Collection<ProfileItem> nonDummyItems = nonDummyItems(profileItemMap);
        Map<ProfileItem, Set<ProfileItem>> sccs      = computeSCCS(nonDummyItems, false);
        Map<ProfileItem, Set<ProfileItem>> nondetSCCS = computeSCCS(nonDummyItems, true);
        return new ProfileData(nonDummyItems.toArray(new ProfileItem[0]), files, dataSource,
                sccs,
                nondetSCCS,
                computeExpectedNondet(nonDummyItems, sccs, nondetSCCS));
    }

    /**
     * Never returns null: a missing or non-list term gives NO_FILES, and elements that are not
     * named atoms are skipped.
     */
    private static IName[] parseAtomSet(ITerm filesTerm) {
        if (filesTerm != null) {
            List<ITerm> filesTermList = Term.asList(filesTerm);
            if (filesTermList != null) {
                // A set drops duplicate file names. The order of the returned array follows the
                // input list.
                Set<IName> files = new LinkedHashSet<>();
                for (ITerm x : filesTermList) {
                    if (x == null || !x.isAtom() || x.getName() == null) {
                        Utils.noop(); // unexpected
                        continue;
                    }
                    if (!files.add(x.getName())) {
                        Utils.noop();
                    }
                }
                return files.toArray(NO_FILES);
            }
        }
        return NO_FILES;
    }

    /**
     * Builds a coverage item from counter(File, Module:Name/Arity, ClauseNo, LineNo) with the
     * given hit count and det flag. Clause and line must be at least 1 and hits non-negative. The
     * file name is replaced by its canonical local form through the cache.
     */
    private static CoverageItem parseCounter(ITerm c, long hits, boolean det, IName[] files, HashMap<IName, IName> canonicalFileCache) {
        if (Term.isCompound(c, Name.COUNTER, 4)) {
            IName fileName = parseAtomName(c.getArg(0));
            IQualifiedFunctorReference predRef = parseQualifiedFunctorReference(c.getArg(1));
            long clauseNo = parseLong(c.getArg(2), -1);
            long lineNo   = parseLong(c.getArg(3), -1);
            if (fileName != null && predRef != null && clauseNo > 0 && lineNo > 0 && hits >= 0) {
                return new CoverageItem(canonicalLocalFile(fileName, canonicalFileCache), predRef, clauseNo, lineNo, hits, det, files);
            }
            // Only a line number of 0 is expected to be the cause of a rejection here.
            assert Utils.expect(lineNo == 0); // 0 is "unknown"
        } else {
            assert Utils.unexpected();
        }
        return null;
    }

    /**
     * Memoises PrologCore.canonicalLocalFile per parse, so each distinct file name is resolved
     * once however many counters mention it.
     */
    private static IName canonicalLocalFile(IName prologFile, HashMap<IName, IName> canonicalFileCache) {
        return canonicalFileCache.computeIfAbsent(prologFile, (file) -> {
                return PrologCore.canonicalLocalFile(file);
            });
    }


    /**
     * Converts one term to a key or element. A null result tells parseList and parseMap to skip
     * that term.
     */
    public interface ITermTransformer<K> {
        K transform(ITerm t);
    }

    public static CoverageData parseCoverageData(ITerm t, Object dataSource) {
        if (t == null) {
            return null;
        }
        CoverageItem[] items = parseCoverage(t);
        if (items == null) {
            return null;
        }
        Map<IName, List<CoverageItem>> fileMap = new HashMap<>();
        for (CoverageItem item : items) {
            IName key = item.getFile();
            assert key != null;
            List<CoverageItem> tmp = fileMap.get(key);
            if (tmp == null) {
                tmp = new ArrayList<>();
                fileMap.put(key, tmp);
            }
            tmp.add(item);
        }
        Map<IName,Map<Long, CoverageItem[]>> byFileMap = new HashMap<>();
        for (Map.Entry<IName, List<CoverageItem>> e : fileMap.entrySet()) {
            Map<Long, CoverageItem[]> byLineMap = new HashMap<>();
            IName file = e.getKey();
            List<CoverageItem> fileItems = e.getValue();
            for (CoverageItem item : fileItems) {
                Long line = item.getLineNo();
                CoverageItem[] oldItems = byLineMap.get(line);
                CoverageItem[] lineItems;
                if (oldItems == null) {
                    lineItems = new CoverageItem[]{item};
                } else {
                    lineItems = Utils.append(oldItems, item);
                }
                byLineMap.put(line, lineItems);
            }
            // Key by the canonical local file path when the load unit can be resolved
            IName byFileMapKey = file;
            // Replaces the key with the canonical path of the resolved load unit, using the
            // workspace file's location when there is one and the unit's URI otherwise. If
            // canonicalisation throws, the error is logged and the parsed name is kept.
            IPrologLoadUnitHandle unit = PrologCore.createFromSourcePath(file.getString());
            if (unit != null) {
                IFile f = unit.getFile();
                IPath path;
                if (f != null) {
                    path = f.getLocation();
                } else {
                    path = URIUtil.toPath(unit.getURI());
                }
                if (path != null) {
                    String canonicalNameString = null;
                    try {
                        canonicalNameString = (new File(path.toString())).getCanonicalPath();
                    } catch (IOException e2) {
                        PluginLog.logError(e2);
                    }
                    if (canonicalNameString != null) {
                        IName canononicalName = Name.makeName(canonicalNameString);
                        if (canononicalName != file) {
                            Utils.noop();
                        }
                        byFileMapKey = canononicalName;
                    }
                }
            }
            byFileMap.put(byFileMapKey, byLineMap);
        }
        return new CoverageData(byFileMap, items, dataSource);
    }

    /**
     * Accepts sp42(Items, Files) or a bare item list, and one canonical-file cache serves every
     * entry of the parse. Other shapes give null.
     */
    private static CoverageItem[] parseCoverage(ITerm t) {
        final HashMap<IName, IName> canonicalFileCache = new HashMap<>();
        if (Term.isCompound(t, Name.SP42, 2)) {
            ITerm a = t.getArg(0);
            ITerm b = t.getArg(1);
            if (a != null && b != null) {
                return parseCoverage42(a,b, canonicalFileCache);
            }
        } else {
            List<ITerm> l = Term.asList(t);
            if (l != null) {
                return parseCoverage42(l, NO_FILES, canonicalFileCache);
            }
        }
        return null;
    }

    /**
     * As in parseProfile42, parseAtomSet never returns null, so only an item term that is not a
     * list gives null here.
     */
    private static CoverageItem[] parseCoverage42(ITerm t, ITerm filesTerm, HashMap<IName, IName> canonicalFileCache) {
        final List<ITerm> l = Term.asList(t);
        final IName[] files = parseAtomSet(filesTerm);
        if (l != null) {
            if (files != null) {
                return parseCoverage42(l, files, canonicalFileCache);
            }
        }
        assert Utils.unexpected();
        return null;
    }

    /**
     * Each entry must be Counter-Count; any other shape aborts with null. Count may be det(N),
     * nondet(N) or a bare integer, which is treated as det.
     */
    private static CoverageItem[] parseCoverage42(List<ITerm> l, IName[] files, HashMap<IName, IName> cannonicalFileCache) {
        if (l == null) {
            return null;
        }
        List<CoverageItem> items = new ArrayList<>(l.size());
        for (ITerm t : l) {
            if (!Term.isCompound(t, Name.MINUS, 2)) {
                assert Utils.unexpected();
                return null;
            }
            ITerm c = t.getArg(0);
            ITerm countTerm = t.getArg(1);
            boolean valid = false;
            boolean nonDet = Term.isCompound(countTerm, Name.NONDET, 1);
            boolean det = Term.isCompound(countTerm, Name.DET, 1);
            // For a bare integer the count is the term itself, otherwise the wrapper's argument. A
            // non-integer or out-of-range value gives -1 and the entry is skipped.
            long count = !det && !nonDet ? parseLong(countTerm, -1) : parseLong(countTerm.getArg(0), -1);
            if (count >= 0) {
                CoverageItem item = parseCounter(c, count, !nonDet, files, cannonicalFileCache);
                if (item != null) {
                    items.add(item);
                    valid = true;
                }
            }
            if (!valid) {
                // Invalid entries are skipped
                final boolean skipInvalid = true;
                if (!skipInvalid) {
                    assert Utils.unexpected();
                    return null;
                }
            }
        }
        return items.toArray(new CoverageItem[0]);
    }

    /**
     * Writes sp42(Items, Files). as Prolog text with one list element per line, in the shape
     * parseProfile reads back. Each item is Module:Name/Arity-counter(Callees, Instructions,
     * ChoicePoints, det(N) or nondet(N)).
     */
    public static String serializeToString(ProfileData data) {
        final StringBuilder sb = new StringBuilder();
        final String eol = "\n";
        final Writer writer = new Writer(true);
        IName[] files = data.getFiles();
        ProfileItem[] items = data.getItems();
        sb.append("sp42(");
        serializeItemsList(items, writer, eol, sb);
        sb.append(eol); // TODO: not needed
        sb.append(",");
        sb.append(eol);
        sb.append("[");
        {
            String prefix = eol;
            for (IName file : files) {
                sb.append(prefix);
                writer.writeqListElement(CallableTerm.create(file), sb);
                prefix = "," + eol;
            }
        }
        sb.append(eol);
        sb.append("]");
        sb.append(eol); // TODO: not needed
        sb.append(")"); // End functor
        sb.append("."); // End clause "."
        sb.append(eol); // Handy for debugging
        return sb.toString();
    }

    private static StringBuilder serializeItemsList(ProfileItem[] items, Writer writer, final String eol, final StringBuilder sb) {
        sb.append("[");
        String prefix = eol;
        for (ProfileItem item : items) {
            assert Utils.expect(!item.isDummy());

            // Only callees are written, not callers; parseProfile42 rebuilds the callers from
            // them.
            ITerm predRefTerm = serializeQualifiedFunctorReference(item.getPredRef());
            ITerm counterTerm = serializeCounterToTerm(item);
            ITerm itemTerm = CallableTerm.create(Name.MINUS, predRefTerm, counterTerm);
            sb.append(prefix);
            writer.writeqListElement(itemTerm, sb);
            prefix = "," + eol;
        }
        sb.append(eol);
        sb.append("]");
        return sb;
    }

    /**
     * Each item becomes counter(File, Module:Name/Arity, ClauseNo, LineNo)-det(Hits) or
     * -nondet(Hits), the shape parseCoverage42 reads.
     */
    private static StringBuilder serializeItemsList(CoverageItem[] items, Writer writer, final String eol, final StringBuilder sb) {
        String prefix;
        sb.append("[");
        prefix = eol;
        for (CoverageItem item : items) {
            ITerm fileTerm = CallableTerm.create(item.getFile());
            ITerm predRefTerm = serializeQualifiedFunctorReference(item.getPredRef());
            ITerm clauseNoTerm = IntegerTerm.create(item.getClauseNo());
            ITerm lineNoTerm = IntegerTerm.create(item.getLineNo());
            ITerm counterTerm = CallableTerm.create(Name.COUNTER, fileTerm, predRefTerm, clauseNoTerm, lineNoTerm);
            ITerm countTerm = serializeCallCount(item.getHits(), item.isDet());
            ITerm itemTerm = CallableTerm.create(Name.MINUS, counterTerm, countTerm);
            sb.append(prefix);
            writer.writeqListElement(itemTerm, sb);
            prefix = "," + eol;
        }
        sb.append("]");
        return sb;
    }

    /**
     * Instruction and choice-point counts are written as plain integers; only the calls count
     * carries the det or nondet wrapper.
     */
    private static ITerm serializeCounterToTerm(ProfileItem item) {
        ITerm calleeTerm = serializeToTerm(getCallees(item));
        ITerm instructionsTerm = IntegerTerm.create(item.getInstructions());
        ITerm choicePointsTerm = IntegerTerm.create(item.getChoicePoints());
        ITerm callsTerm = serializeCallCount(item.getCalls(), item.isDet());
        ITerm counterTerm = CallableTerm.create(Name.COUNTER, calleeTerm, instructionsTerm, choicePointsTerm, callsTerm);
        return counterTerm;
    }

    private static ITerm serializeCallCount(long calls, boolean isDet) {
        return CallableTerm.create(isDet ? Name.DET : Name.NONDET, IntegerTerm.create(calls));
    }

    /**
     * Builds the list from the last element backwards, pairing each element with the tail under
     * FULL_STOP and ending in EMPTY_LIST, so input order is kept. Example: calls a, b give
     * FULL_STOP(a, FULL_STOP(b, EMPTY_LIST)).
     */
    private static ITerm serializeToTerm(ProfileItem.CountedCall[] calls) {
        ITerm tailTerm = CallableTerm.create(Name.EMPTY_LIST);
        for (int i = calls.length; i > 0; i--) {
            ProfileItem.CountedCall call = calls[i-1];
            tailTerm = CallableTerm.create(Name.FULL_STOP, serializeToTerm(call), tailTerm);
        }
        return tailTerm;
    }

    /**
     * The det flag becomes a det or nondet wrapper here, rather than the sign used while parsing.
     */
    private static ITerm serializeToTerm(ProfileItem.CountedCall call) {
        ITerm predRefTerm = serializeQualifiedFunctorReference(call.getPredRef());
        ITerm countTerm   = serializeCallCount(call.getCount(), call.isDet());
        return CallableTerm.create(Name.MINUS, predRefTerm, countTerm);
    }

    /**
     * Inverse of parseQualifiedFunctorReference: module, name and arity become Module:Name/Arity.
     */
    private static ITerm serializeQualifiedFunctorReference(IQualifiedFunctorReference predRef) {
        return CallableTerm.create(Name.COLON,
                                   CallableTerm.create(predRef.getModule()),
                                   CallableTerm.create(Name.SLASH,
                                                       CallableTerm.create(predRef.getName()),
                                                       IntegerTerm.create(predRef.getArity())));
    }

    /**
     * Writes the bare item list ended by a full stop, with no file list, so reading it back takes
     * the list branch of parseCoverage with NO_FILES.
     */
    public static String serializeToString(CoverageData data) {
        final StringBuilder sb = new StringBuilder();
        final String eol = "\n";
        final Writer writer = new Writer(true);
        CoverageItem[] items = data.getItems();
        serializeItemsList(items, writer, eol, sb);
        sb.append("."); // End clause "."
        sb.append(eol); // Handy for debugging
        return sb.toString();
    }

    /**
     * User(-visible) predicate?
     * @return true iff item represents a system predicate
     */
    public static boolean isInternal(ProfileItem item) {
        // Only predicates in the prolog module can count as internal, and the module names are
        // compared by reference.
        if (Name.PROLOG !=  item.getModule()) {
            return false;
        }
        // Returns true when the development system has no entry for the predicate or its entry is
        // not marked builtin, and false for listed built-ins.
        IPredicateInfo info = PrologCore.getDevSysInfo().getBipsInfo(item.getName(), item.getArity(), item.getModule());
        return info == null || !info.isBuiltin();
    }
}
