/*
 * Keeps a table of Prolog operator definitions keyed by name. Each table starts from a fixed ISO
 * 1995 list, which can be extended with div and + for the 2012 set and then with further entries
 * for the SICStus dialect. Every change goes through the static mergedOperator. It splits a spec
 * into prefix, infix and postfix bits and folds each part that is present into any existing entry;
 * a null result removes the name from the map. deltaOperator and makeOperator reuse that same
 * routine, to compute only the changed parts or a fresh entry. Tables built read-only reject
 * clear, mergeOperators and any non-null mergeOperator with IllegalStateException.
 */
package se.melnenex.sicstus.scanner;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import se.melnenex.sicstus.core.IProblemRequestor;
import se.melnenex.sicstus.utils.Utils;

public class Operators {
    
    /**
     * Each entry is put into the map under its own getName(), so a later entry with the same name
     * would replace an earlier one. These 37 entries are the base that every dialect map starts
     * from.
     */
    private static final Operator[] STANDARD_OPERATORS_1995 = new Operator[] {
        new Operator(1200, 17, ":-"), // Control
        new Operator(1200, 1, "-->"), // Control
        new Operator(1200, 16, "?-"), // Control
        new Operator(1100, 2, ";"), // Control
        new Operator(1050, 2, "->"), // Control
        new Operator(1000, 2, ","), // Control
        new Operator(900, 32, "\\+"), // Control
        new Operator(700, 1, "="),
        new Operator(700, 1, "\\="),
        new Operator(700, 1, "=="),
        new Operator(700, 1, "\\=="),
        new Operator(700, 1, "@<"),
        new Operator(700, 1, "@=<"),
        new Operator(700, 1, "@>"),
        new Operator(700, 1, "@>="),
        new Operator(700, 1, "=.."),
        new Operator(700, 1, "is"), // Arithmetic
        new Operator(700, 1, "=:="), // Arithmetic
        new Operator(700, 1, "=\\="), // Arithmetic
        new Operator(700, 1, "<"), // Arithmetic
        new Operator(700, 1, "=<"), // Arithmetic
        new Operator(700, 1, ">"), // Arithmetic
        new Operator(700, 1, ">="), // Arithmetic
        new Operator(500, 4, "+"), // Arithmetic
        new Operator("-", 200, 500, 0, 36), // Arithmetic
        new Operator(500, 4, "/\\"), // Arithmetic
        new Operator(500, 4, "\\/"), // Arithmetic
        new Operator(400, 4, "*"), // Arithmetic
        new Operator(400, 4, "/"), // Arithmetic
        new Operator(400, 4, "//"), // Arithmetic
        new Operator(400, 4, "rem"), // Arithmetic
        new Operator(400, 4, "mod"), // Arithmetic
        new Operator(400, 4, "<<"), // Arithmetic
        new Operator(400, 4, ">>"), // Arithmetic
        new Operator(200, 1, "**"), // Arithmetic
        new Operator(200, 2, "^"), // Arithmetic
        new Operator(200, 32, "\\") // Arithmetic
    };
    
    /**
     * Dialect codes for the int constructors; getOperatorMap accepts only SICSTUS and ISO_1995.
     */
    public static final int SICSTUS 	= 1;
    public static final int ISO_1995 	= 2;
    public static final int ISO_2012 	= 3;
    
    /**
     * Every mutator writes into this map. With the Map constructors it is the caller's own map,
     * not a copy.
     */
    private final Map<IName, Operator> operators;
    private final boolean readOnly;
    
    protected Operators(Map<IName, Operator> operators, boolean readOnly) {
        assert operators!=null;
        this.operators = operators;
        this.readOnly = readOnly;
    }
    
    public Operators(int dialect) {
        this(dialect, false);
    }

    public Operators(int dialect, boolean readOnly) {
        this(getOperatorMap(dialect), readOnly);
    }

    /**
     * Uses the given map itself as backing store, so merges through this table also change the
     * caller's map.
     */
    public Operators(Map<IName, Operator> operators) {
        this(operators, false);
    }
    
    /**
     * Creates a new, shallow copy.
     * @param template The Operators instance to copy.
     * @param readOnly Whether the new set should be read-only.
     * Alternatively, use the combination new Operators(int dialect, boolean readOnly).
     */
    public Operators(Operators template, boolean readOnly) {
        // Copies the map, so later merges on either table leave the other alone; the Operator
        // values themselves are shared between the two.
        this(new HashMap<IName, Operator>(template.operators), readOnly);
    }
    
    // For use when a new Operators is needed, where changes will not
    // be bidirectionally reflected to this Operators
    public Map<IName, Operator> getOperatorMap() {
        return new HashMap<IName, Operator>(operators);
    }
    
    public Operator get(IName name) {
        return operators.get(name);
    }
    
    public boolean getReadOnly() {
        return this.readOnly;
    }

    /**
     * Builds a fresh mutable map on each call. Any other code, ISO_2012 included, falls to the
     * default and throws IllegalArgumentException.
     */
    private static Map<IName, Operator> getOperatorMap(int dialect) {
        switch (dialect) {
        case SICSTUS:
            return getSICStusOperators();
        case ISO_1995:
            return getStandardOperators1995();
        default:
            throw new IllegalArgumentException();
        }
    }

    private static Map<IName, Operator> getStandardOperators1995() {
        return getStandardOperators1995(0);
    }
    
    private static Map<IName, Operator> getStandardOperators1995(int extraCapacity) {
        // Capacity is twice the expected entry count, which keeps the map under HashMap's default
        // 0.75 load factor without rehashing. For SICStus this is (37 + 14 + 2) * 2 = 106.
        Map<IName, Operator> map = new HashMap<IName, Operator>((STANDARD_OPERATORS_1995.length + extraCapacity)*2);
        for (int i=0; i < STANDARD_OPERATORS_1995.length; i++) {
            map.put(STANDARD_OPERATORS_1995[i].getName(), STANDARD_OPERATORS_1995[i]);
        }
        return map;
    }

    private static Map<IName, Operator> getStandardOperators2012(int extraCapacity) {
        extraCapacity += 2; // 'div', '+'
        Map<IName, Operator> map = getStandardOperators1995(extraCapacity);
        // The existing entry is passed as oldOp, so it is folded in rather than replaced. For +,
        // spec 32 falls in the prefix mask and adds a prefix part at 200 to the infix entry from
        // the 1995 list.
        mergeOperator(map,  Name.DIV, 400, 4);
        mergeOperator(map,  Name.PLUS, 200, 32);
        return map;
    }
    
    private static Map<IName, Operator> getSICStusOperators() {
        // Fixed to true, so the SICStus table always starts from the 2012 set.
        boolean base2012 = true;
        // Room for the 14 names merged below.
        final int extraCapacity = 14;
        Map<IName, Operator> map = base2012 ? getStandardOperators2012(extraCapacity) : getStandardOperators1995(extraCapacity);
        int prio, spec;
        // Each group sets one spec and one priority shared by all its names. By the masks in
        // mergedOperator, 16 and 32 are prefix bits and 2 and 4 are infix bits.
        spec = 16;
        prio = 1150;
        for (String nameString :
            new String[] {
                "mode",
                "public",
                "dynamic",
                "multifile",
                "volatile",
                "block",
                "meta_predicate",
                "discontiguous",
                "initialization"
        }) {
            IName name = Name.makeName(nameString);
            mergeOperator(map, name, prio, spec);
        }
        spec = 2;
        prio = 1100;
        for (String nameString :
            new String[] {
                "do"
        }) {
            IName name = Name.makeName(nameString);
            mergeOperator(map, name, prio, spec);
        }
        spec = 32;
        prio = 900;
        for (String nameString :
            new String[] {
                "spy",
                "nospy"
        }) {
            IName name = Name.makeName(nameString);
            mergeOperator(map, name, prio, spec);
        }
        spec = 2;
        prio = 550;
        for (String nameString :
            new String[] {
                ":"
        }) {
            IName name = Name.makeName(nameString);
            mergeOperator(map, name, prio, spec);
        }
        // The backslash already has a prefix entry at 200 from the 1995 list; this folds an infix
        // part at 500 into it.
        spec = 4;
        prio = 500;
        for (String nameString : 
            new String[] {
                "\\"
        }) {
            IName name = Name.makeName(nameString);
            mergeOperator(map, name, prio, spec);
        }
        return map;
    }
    
    /**
     * Applies the prefix, then the infix, then the postfix part to oldOp through
     * Operator.mergedOperator, each call working on the previous result. Parts whose spec bits are
     * zero are skipped. problemRequestor is passed only to those calls.
     */
    public static Operator mergedOperator(Operator oldOp, IName name, int newPrePrio, int newInPrio, int newPostPrio, int newSpec, boolean representRemovals, IProblemRequestor problemRequestor) {
        // spec bits: 0x30 prefix, 0x7 infix, 0x500 postfix
        final int newPreSpec = newSpec & 0x30;
        final int newInSpec = newSpec & 7;
        final int newPostSpec = newSpec & 0x500;
        // A priority may be non-zero only for a part whose spec bits are set; makeOperator and the
        // map-level helper zero the others before calling.
        assert newPreSpec != 0 || newPrePrio == 0;
        assert newInSpec != 0  || newInPrio == 0;
        assert newPostSpec != 0  || newPostPrio == 0;
        Operator newOp;
        if (oldOp != null) {
            newOp = oldOp;
            if (newPreSpec != 0) {
                newOp = newOp.mergedOperator(newPrePrio, newPreSpec, representRemovals, problemRequestor);
            }
            if (newInSpec != 0) {
                newOp = newOp.mergedOperator(newInPrio, newInSpec, representRemovals, problemRequestor);
            }
            if (newPostSpec != 0) {
                newOp = newOp.mergedOperator(newPostPrio, newPostSpec, representRemovals, problemRequestor);
            }
        } else {
            // 0x537 is the union of the three masks, so a spec with no operator bits yields null
            // and the map-level mergeOperator drops the name.
            if ((newSpec & 0x537) == 0) {
                return null;
            }
            // When all priorities are zero, an Operator is built only if representRemovals is
            // true; otherwise null means no entry.
            if (newPrePrio == 0 && newInPrio == 0 && newPostPrio == 0 && !representRemovals) {
                newOp = null;
            } else {
                newOp = new Operator(name, newPrePrio, newInPrio, newPostPrio, newSpec);
            }
        }
        if (newOp != null && newOp.equals(oldOp)) {
            assert Utils.noop();
        } else {
            assert Utils.noop();
        }
        return newOp;
    }
    
    /**
     * Unpacks newOp's fields into the main merge with no problem reporter; newOp must not be null.
     */
    public static Operator mergedOperator(Operator oldOp, Operator newOp, boolean representRemovals) {
        return mergedOperator(oldOp,
            newOp.getName(), 
            newOp.getPrepri(), 
            newOp.getInpri(), 
            newOp.getPostpri(),
            newOp.getSpec(), 
            representRemovals, 
            null);
    }
    
    /**
     * Returns an Operator holding only those parts of newOp that would change oldOp, or null when
     * nothing changes.
     */
    public static Operator deltaOperator(Operator oldOp, Operator newOp, boolean representRemovals) {
        assert newOp != null;
        if (newOp.equals(oldOp)) {
            return null;
        }
        Operator mergedOp = mergedOperator(oldOp, newOp, representRemovals);
        if (oldOp == null) {
            // With no old entry, the whole merged operator is the delta.
            return mergedOp;
        }
        if (mergedOp == null) {
            assert false;
            return null;
        }
        int oldSpec = oldOp.getSpec();
        int oldPreSpec = oldSpec & 0x30;
        int oldInSpec = oldSpec & 7;
        int oldPostSpec = oldSpec & 0x500;
        // Priorities of parts whose spec bits are absent are forced to zero, so a stale getter
        // value cannot make two absent parts look different.
        int oldPrePri = oldPreSpec != 0 ? oldOp.getPrepri() : 0;
        int oldInPri = oldInSpec != 0 ? oldOp.getInpri() : 0;
        int oldPostPri = oldPostSpec != 0 ? oldOp.getPostpri() : 0;
        int mergedSpec = mergedOp.getSpec();
        int mergedPreSpec = mergedSpec & 0x30;
        int mergedInSpec = mergedSpec & 7;
        int mergedPostSpec = mergedSpec & 0x500;
        int mergedPrePri = mergedPreSpec != 0 ? mergedOp.getPrepri() : 0;
        int mergedInPri = mergedInSpec != 0 ? mergedOp.getInpri() : 0;
        int mergedPostPri = mergedPostSpec != 0 ? mergedOp.getPostpri() : 0;
        // A part drops out when both its bits and its priority match the old ones. Example: old
        // prefix 0x20 at 200 and infix 4 at 500, against merged prefix 0x20 at 200 and infix 4 at
        // 400, gives deltaSpec 4 with infix priority 400 and prefix priority 0.
        int deltaPreSpec = (mergedPreSpec == oldPreSpec && mergedPrePri == oldPrePri ? 0 : mergedPreSpec);
        int deltaInSpec = (mergedInSpec == oldInSpec && mergedInPri == oldInPri ? 0 : mergedInSpec);
        int deltaPostSpec = (mergedPostSpec == oldPostSpec && mergedPostPri == oldPostPri ? 0 : mergedPostSpec);
        int deltaPrePri = deltaPreSpec != 0 ? mergedPrePri : 0;
        int deltaInPri = deltaInSpec != 0 ? mergedInPri : 0;
        int deltaPostPri = deltaPostSpec != 0 ? mergedPostPri : 0;
        int deltaSpec = deltaPreSpec | deltaInSpec | deltaPostSpec;
        // If every part matched, deltaSpec is 0 and this call returns null through the 0x537
        // check.
        return mergedOperator(null,
            newOp.getName(), 
            deltaPrePri, 
            deltaInPri, 
            deltaPostPri,
            deltaSpec, 
            representRemovals, 
            null);
    }
    
    /**
     * Gives prec to each part whose spec bits are set. With spec 36 (0x24), the prefix bits 0x20
     * and infix bits 4 are set, so prePrio and inPrio equal prec and postPrio is 0.
     */
    public static Operator makeOperator(IName name, int prec, int spec, boolean representRemovals) {
        int prePrio = (spec & 0x30) != 0 ? prec : 0;
        int inPrio = (spec & 7) != 0 ? prec : 0;
        int postPrio = (spec & 0x500) != 0 ? prec : 0;
        return mergedOperator(null,
            name,
            prePrio, 
            inPrio, 
            postPrio,
            spec, 
            representRemovals, 
            null);
        
    }
    
    public void mergeOperator(Operator op, IProblemRequestor problemRequestor) {
        mergeOperator(op, false, problemRequestor);
    }
    
    public void mergeOperator(Operator op, boolean representRemovals, IProblemRequestor problemRequestor) {
        // A null op is ignored before the read-only check, so it never throws.
        if (op != null) {
            if (readOnly) {
                throw new IllegalStateException("read-only opererator table");
            }
            mergeOperator(operators, op.getName(), op.getPrepri(), op.getInpri(), op.getPostpri(), op.getSpec(), representRemovals, problemRequestor);
            // Alternatives form a chain merged recursively, one call per link, with the same
            // flags.
            if (op.getAlternative() != null) {
                mergeOperator(op.getAlternative(), representRemovals, problemRequestor);
            }
        }
    }
    
    private static void mergeOperator(Map<IName, Operator> operators, IName name, int prePrio, int inPrio, int postPrio, int spec, boolean representRemovals, IProblemRequestor problemRequestor) {
        // A null merge result deletes the key, so the map never holds a null value.
        Operator newOp = mergedOperator(operators.get(name), name, prePrio, inPrio, postPrio, spec, representRemovals, problemRequestor);
        if (newOp == null) {
            operators.remove(name);
        } else {
            operators.put(name, newOp);
        }
    }
    
    /**
     * Spreads one priority over each part present in spec; a spec with no operator bits trips the
     * invariant.
     */
    private static void mergeOperator(Map<IName, Operator> operators, IName name, int prio, int spec) {
        int prePrio = (spec & 0x30) != 0 ? prio : 0;
        int inPrio = (spec & 7) != 0 ? prio : 0;
        int postPrio = (spec & 0x500) != 0 ? prio : 0;
        assert Utils.invariant(prePrio != 0 || inPrio != 0 || postPrio != 0);
        mergeOperator(operators, name, prePrio, inPrio, postPrio, spec, false, null);
    }
    
    public void clear() {
        if (readOnly) {
            throw new IllegalStateException("read-only opererator table");
        }
        operators.clear();
    }
    
    public void mergeOperators(Operators ops) {
        if (readOnly) {
            throw new IllegalStateException("read-only opererator table");
        }
        // Each incoming entry is folded into any existing one, with representRemovals false and no
        // problem reporter.
        if (!operators.isEmpty()) {
            for (Operator op : ops.operators.values()) {
                mergeOperator(op, null);
            }
            return;
        }
        // Shortcut when this table is empty
        operators.putAll(ops.operators);
    }
    
    public int size() {
        return operators.size();
    }
    
    /**
     * Returns a new array snapshot in HashMap iteration order, which is not sorted by name or
     * priority.
     */
    public Operator[] getOperators() {
        Collection<Operator> values = operators.values();
        return values.toArray(new Operator[values.size()]);
    }
    
    @Override
    public String toString() {
        return operators.values().toString();
    }

}
