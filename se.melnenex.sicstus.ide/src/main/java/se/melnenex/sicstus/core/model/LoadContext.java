/*
 * Tracks the state built up while Prolog load units are read: the operator table that reading
 * applies, the changes made to it, and which units have been loaded or are ancestors. Every
 * operator passed to mergeOperator is recorded in two deltas and then merged into the live table.
 * resetOperatorDelta and resetRecentOperatorDelta hand back and clear those deltas on separate
 * schedules, while resetOperators rebuilds the live table from a read-only snapshot of the
 * starting operators. Loaded units go into a full map and, optionally, a recent map, which the
 * reset methods drain as copies. The copy constructor gives a new context whose maps, deltas and
 * operator tables are new instances, so additions to one context's maps do not reach the other's.
 */
package se.melnenex.sicstus.core.model;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import se.melnenex.sicstus.core.IProblemRequestor;
import se.melnenex.sicstus.core.IPrologLoadUnitHandle;
import se.melnenex.sicstus.core.IPrologModelParent;
import se.melnenex.sicstus.scanner.IName;
import se.melnenex.sicstus.scanner.Operator;
import se.melnenex.sicstus.scanner.Operators;
import se.melnenex.sicstus.utils.Utils;

public final class LoadContext {
    /**
     * Upper bound on the number of operators the accumulated delta may hold after each
     * mergeOperator, checked through Utils.expect inside an assertion.
     */
    private static int OPERATOR_DELTA_TRACE_LIMIT = 200;

    /**
     * Since handling of operators is done with side effects on the associated
     * context - operatorContext, we can not simply clone or create
     * copy-on-write semantics.
     *
     * We keep track of the difference of operators in operatorDelta, which
     * enables some operations like removing the delta.
     */
    private final Operators operatorContext;
    /**
     * Read-only snapshot of the starting operators. resetOperators clears operatorContext and
     * merges this back in, and the constructor asserts it is a separate object from
     * operatorContext, so the reset never merges a table into itself.
     */
    private final Operators operatorContextOriginal;
    /**
     * Operators merged since the last resetOperatorDelta or resetOperators.
     */
    private final OperatorDelta operatorDelta;
    /**
     * Operators merged since the last resetRecentOperatorDelta. resetOperators leaves it
     * untouched, so the two deltas can differ.
     */
    private final OperatorDelta recentOperatorDelta;

    /**
     * Every unit recorded through addLoaded, mapped to its model; a later entry for the same unit
     * replaces the earlier model.
     */
    private final Map<IPrologLoadUnitHandle, PrologLoadUnitModel> loaded;
    /**
     * Entries added with addToRecent true since the last resetRecentlyLoaded; resetLoaded does not
     * touch it.
     */
    private final Map<IPrologLoadUnitHandle, PrologLoadUnitModel> loadedRecent;
    /**
     * Ancestor units with their models, queried by isAncestor and getAncestor; the constructor
     * asserts it is a different map object from loaded.
     */
    private final Map<IPrologLoadUnitHandle, PrologLoadUnitModel> iAncestors;
    /**
     * Size of the ancestors map when this context was built; addAncestor and resetAncestors do not
     * update it.
     */
    private final int iAncestorsSize;

    /**
     * Holds a set of operators in its own Operators instance. Each constructor builds a new one
     * from the source table, so a delta taken from a template is a distinct object from the
     * template's.
     */
    private static class OperatorDelta {
        private static final Map<IName, Operator> EMPTY_OPERATOR_MAP = Collections
                .emptyMap();
        /**
         * Shared empty table from which the no-argument constructor builds each new delta.
         */
        private static final Operators EMPTY_OPERATORS = new Operators(
                EMPTY_OPERATOR_MAP);
        private final Operators deltaContext;

        public OperatorDelta(OperatorDelta operatorDelta) {
            this(operatorDelta.deltaContext);
        }

        public OperatorDelta() {
            this(EMPTY_OPERATORS);

        }

        public OperatorDelta(Operators deltaContext) {
            this.deltaContext = new Operators(deltaContext, false);
        }

        public void clear() {
            deltaContext.clear();
        }

        public void add(Operator operator) {
            deltaContext.mergeOperator(operator, true, null);
        }

        public int size() {
            return deltaContext.size();
        }

        @Override
        public String toString() {
            return deltaContext.toString();
        }
    }

    private IPrologModelParent parent;
    private PrologLoadUnitModel parentModel;

    /**
     * Starts a top-level context with no parent and with empty deltas and maps. A read-only
     * Operators built from the given table becomes the restore point for resetOperators, and the
     * given table itself becomes the live one that merges change.
     */
    public LoadContext(Operators operatorContext) {
        this(null, null, operatorContext, new Operators(operatorContext, true),
                null, null, null, null, null);
    }

    /**
     * Builds a context from a template. The parent and parent model are shared, and the live and
     * original operator tables are new Operators built from the template's. The deltas are
     * rewrapped by the protected constructor, and the three maps are new HashMaps holding the
     * template's entries, so later additions to either context stay out of the other's maps.
     */
    public LoadContext(LoadContext template) {
        this(//
                template.parent,//
                template.parentModel, //
                new Operators(template.operatorContext, false),//
                new Operators(template.operatorContextOriginal, true), //
                template.operatorDelta, //
                template.recentOperatorDelta, //
                new HashMap<IPrologLoadUnitHandle, PrologLoadUnitModel>(
                        template.loaded),//
                new HashMap<IPrologLoadUnitHandle, PrologLoadUnitModel>(
                        template.loadedRecent),
                new HashMap<IPrologLoadUnitHandle, PrologLoadUnitModel>(
                        template.iAncestors));
    }

    /**
     * Null deltas or maps become empty ones. The assertions require a parent whenever a parent
     * model is given, matching units when both are present, and a non-null live table. They also
     * require an original table that is non-null, read-only and a separate object.
     */
    protected LoadContext(IPrologModelParent parent,
            PrologLoadUnitModel parentModel, Operators operatorContext,
            Operators operatorContextOriginal, OperatorDelta operatorDelta,
            OperatorDelta recentOperatorDelta,
            Map<IPrologLoadUnitHandle, PrologLoadUnitModel> loaded,
            Map<IPrologLoadUnitHandle, PrologLoadUnitModel> loadedRecent,
            Map<IPrologLoadUnitHandle, PrologLoadUnitModel> ancestors) {
        this.parent = parent;
        this.parentModel = parentModel;
        assert (parentModel == null || parent != null);
        assert (parent == null || parentModel == null || parentModel.getUnit()
                .equals(parent.getUnit()));
        assert operatorContext != null;
        this.operatorContext = operatorContext;
        assert operatorContextOriginal != operatorContext;
        assert operatorContextOriginal != null;
        assert operatorContextOriginal.getReadOnly();
        this.operatorContextOriginal = operatorContextOriginal;
        this.operatorDelta = operatorDelta != null ? new OperatorDelta(
                operatorDelta) : new OperatorDelta();
        this.recentOperatorDelta = recentOperatorDelta != null ? new OperatorDelta(
                recentOperatorDelta) : new OperatorDelta();
        this.loaded = loaded != null ? loaded : new HashMap<>();
        this.loadedRecent = loadedRecent != null ? loadedRecent : new HashMap<>();
        this.iAncestors = ancestors != null ? ancestors : new HashMap<>();
        // loaded must be its own map, since resetLoaded clears it and that must not wipe the
        // ancestors or the recent set.
        assert Utils.invariant(iAncestors != this.loaded);
        assert Utils.invariant(this.loadedRecent != this.loaded);
        iAncestorsSize = iAncestors.size();
    }

    public boolean hasAncestors() {
        return !iAncestors.isEmpty();
    }

    public Operators getOperatorContext(boolean readOnly) {
        return operatorContext;
    }

    public Operator[] getOperatorDelta() {
        return operatorDelta.deltaContext.getOperators();
    }

    private Operator[] getRecentOperatorDelta() {
        return recentOperatorDelta.deltaContext.getOperators();
    }

    /**
     * The array is taken before the clear, so the caller receives everything merged since the
     * previous reset; afterwards the recent delta starts empty.
     */
    public Operator[] resetRecentOperatorDelta() {
        Operator[] recent = getRecentOperatorDelta();
        recentOperatorDelta.clear();
        return recent;
    }

    public Operator[] resetOperatorDelta() {
        Operator[] recent = getOperatorDelta();
        operatorDelta.clear();
        return recent;
    }

    /**
     * Restores the live table to its starting operators: the accumulated delta is cleared, the
     * table is emptied, then the read-only original is merged back. The recent delta is left as it
     * is.
     */
    public void resetOperators() {
        resetOperatorDelta();
        operatorContext.clear();
        operatorContext.mergeOperators(operatorContextOriginal);
    }

    public void addLoaded(IPrologLoadUnitHandle unit, PrologLoadUnitModel model) {
        addLoaded(unit, model, true);
    }

    /**
     * Records each entry as both loaded and recently loaded.
     */
    public void addLoaded(
            Map<IPrologLoadUnitHandle, PrologLoadUnitModel> entries) {
        for (Map.Entry<IPrologLoadUnitHandle, PrologLoadUnitModel> e : entries
                .entrySet()) {
            addLoaded(e.getKey(), e.getValue(), true);
        }
    }

    /**
     * With addToRecent false the unit counts as loaded but does not appear in the next
     * resetRecentlyLoaded result.
     */
    public void addLoaded(IPrologLoadUnitHandle unit,
            PrologLoadUnitModel model, boolean addToRecent) {
        if (addToRecent) {
            loadedRecent.put(unit, model);
        }
        loaded.put(unit, model);
    }

    public void addAncestor(IPrologLoadUnitHandle unit,
            PrologLoadUnitModel model) {
        iAncestors.put(unit, model);
    }

    public boolean isAncestor(IPrologLoadUnitHandle unit) {
        return iAncestors.keySet().contains(unit);
    }

    public boolean isLoaded(IPrologLoadUnitHandle unit) {
        return loaded.keySet().contains(unit);
    }

    /**
     * Copies the recent entries into a new map before clearing, so the result stays intact after
     * the internal map is emptied.
     */
    public Map<IPrologLoadUnitHandle, PrologLoadUnitModel> resetRecentlyLoaded() {
        Map<IPrologLoadUnitHandle, PrologLoadUnitModel> recent = new HashMap<>(
                loadedRecent);
        loadedRecent.clear();
        return recent;
    }

    /**
     * Same drain pattern for loaded; the recent and ancestor maps are not touched.
     */
    public Map<IPrologLoadUnitHandle, PrologLoadUnitModel> resetLoaded() {
        Map<IPrologLoadUnitHandle, PrologLoadUnitModel> tmp = new HashMap<>(
                loaded);
        loaded.clear();
        return tmp;
    }

    /**
     * Returns a new HashMap, so changes made by the caller do not reach the loaded map.
     */
    public Map<IPrologLoadUnitHandle, PrologLoadUnitModel> getLoaded() {
        return new HashMap<>(loaded);
    }
    /**
     * Records the operator in the accumulated delta and the recent delta, then merges it into the
     * live table, passing along the problem requestor. With assertions enabled, the accumulated
     * delta is expected to stay within OPERATOR_DELTA_TRACE_LIMIT entries.
     */
    public void mergeOperator(Operator operator,
            IProblemRequestor problemRequestor) {
        operatorDelta.add(operator);
        assert Utils.expect(operatorDelta.size() <= OPERATOR_DELTA_TRACE_LIMIT);
        recentOperatorDelta.add(operator);
        operatorContext.mergeOperator(operator, problemRequestor);
    }

    /**
     * Returns a new Operators built from the live table, rather than the live table itself as
     * getOperatorContext does.
     */
    public Operators getOperators() {
        return new Operators(operatorContext, false);
    }

    public void setParent(IPrologModelParent parent) {
        this.parent = parent;
    }

    public IPrologModelParent getParent() {
        return parent;
    }

    public PrologLoadUnitModel getAncestor(IPrologLoadUnitHandle unit) {
        return iAncestors.get(unit);
    }

    /**
     * Drains the ancestors the same way; iAncestorsSize keeps its construction-time value.
     */
    public Map<IPrologLoadUnitHandle, PrologLoadUnitModel> resetAncestors() {
        Map<IPrologLoadUnitHandle, PrologLoadUnitModel> tmp = new HashMap<>(
                iAncestors);
        iAncestors.clear();
        return tmp;
    }

    public PrologLoadUnitModel getLoaded(IPrologLoadUnitHandle unit) {
        return loaded.get(unit);
    }

    public void setParentModel(PrologLoadUnitModel parentModel) {
        this.parentModel = parentModel;
    }

    public PrologLoadUnitModel getParentModel() {
        return parentModel;
    }

    /**
     * Lists at most ten entries each of loaded and ancestors; the recent map, the recent delta and
     * the parent model are not shown.
     */
    @Override
    public String toString() {
        final int maxLen = 10;
        StringBuilder builder = new StringBuilder();
        builder.append("LoadContext [");
        if (operatorDelta != null)
            builder.append("operatorDelta=").append(operatorDelta)
                    .append(", ");
        if (loaded != null)
            builder.append("loaded=")
                    .append(toString(loaded.entrySet(), maxLen)).append(", ");
        if (iAncestors != null)
            builder.append("ancestors=")
                    .append(toString(iAncestors.entrySet(), maxLen))
                    .append(", ");
        if (parent != null)
            builder.append("parent=").append(parent);
        builder.append("]");
        return builder.toString();
    }

    /**
     * Joins up to maxLen elements in iteration order. For example, with 12 entries and maxLen 10
     * it prints the first ten and drops the other two without any marker.
     */
    private String toString(Collection<?> collection, int maxLen) {
        StringBuilder builder = new StringBuilder();
        builder.append("[");
        int i = 0;
        for (Iterator<?> iterator = collection.iterator(); iterator.hasNext()
                && i < maxLen; i++) {
            if (i > 0)
                builder.append(", ");
            builder.append(iterator.next());
        }
        builder.append("]");
        return builder.toString();
    }
}
