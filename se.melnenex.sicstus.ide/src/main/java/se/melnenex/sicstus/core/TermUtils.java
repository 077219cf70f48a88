/*
 * Static helpers that compare, match, copy and rebuild terms. Most of them walk two terms side by
 * side using an explicit stack of subterm pairs instead of recursion. Structural comparisons can
 * check variables by name, by the number each variable gets in a numbervars table, or up to a
 * consistent renaming. The renaming check is built on differences, which records how the variables
 * of each term line up with the other term. The numbervars table is shared state passed in by the
 * caller: numberVar, the table-based equivalent and termHashCode all extend it as they meet new
 * variables. Matching returns variable-to-term bindings or null, and bind and substitute build new
 * terms from them. TermSelector helpers find argument-index paths to pointer-identical subterms
 * and follow them back down.
 */
package se.melnenex.sicstus.core;

import com.github.krukow.clj_lang.PersistentHashMap;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import se.melnenex.sicstus.scanner.IName;
import se.melnenex.sicstus.scanner.Term;
import se.melnenex.sicstus.utils.Pair;
import se.melnenex.sicstus.utils.PersistentUtils;
import se.melnenex.sicstus.utils.Utils;

/**
 * Utilities for finding and working with subterms in classes that properly implement <code>ITerm</code>.
 * 
 */
public class TermUtils {

    private TermUtils() {
        // Not instantiable.
    }

    /**
     * Return true if and only if two terms are structurally identical, with variables compared by name.
     * 
     * @see #equivalent(ITerm, ITerm, boolean)
     */
    public static boolean equivalent(ITerm term1, ITerm term2) {
        // Passing false means that two distinct variable objects with the same anonymous name
        // still count as equal.
        return equivalent(term1, term2, false);
    }

    /**
     * Return true if and only if two terms are structurally identical, with variables compared by name.
     * 
     * @param term1
     * @param term2
     * @param requireIdenticalAnonymous
     *            Result will be false if there are different variables with the same anonymous name.
     * @return
     */
    public static boolean equivalent(ITerm term1, ITerm term2, boolean requireIdenticalAnonymous) {
        // Each pass pops one pair. The first mismatch returns false at once, and true is returned
        // only after the stack drains with every pair accepted.
        LinkedList<Pair<ITerm, ITerm>> todo = new LinkedList<Pair<ITerm, ITerm>>();
        push(todo, term1, term2);

        doTodo: do {
            final Pair<ITerm, ITerm> pair = pop(todo);
            final ITerm a = pair.getA();
            final ITerm b = pair.getB();

            // The branch is chosen by the kind of the first term alone, and each branch then
            // checks that the second term has the same kind.
            if (Term.isCallable(a)) {
                if (!Term.isCallable(b))
                    return false;

                final int arity = a.getArity();
                // Arities are compared before any arguments are pushed, so that b.getArg(i) is
                // only called with positions that exist in b.
                if (arity != b.getArity()) // Assert: correct invocation of getArg(int)
                    return false;

                // A callable term without a name is treated as a mismatch rather than being
                // compared.
                final IName atomA = a.getName();
                if (atomA == null)
                    return false;

                if (!atomA.equals(b.getName()))
                    return false;

                // Push children
                for (int i = 0; i < arity; i++) {
                    final ITerm argA = a.getArg(i);
                    final ITerm argB = b.getArg(i);
                    push(todo, argA, argB);
                }
            } else if (Term.isVariable(a)) {
                // A null here means b is not a variable, so a variable on the left never matches a
                // non-variable on the right.
                final IVariableTerm varB = Term.asVariable(b);
                if (varB == null)
                    return false;
                final IVariableTerm varA = Term.asVariable(a);

                final IName atomA = a.getName();
                if (atomA == null)
                    return false;
                if (!atomA.equals(b.getName()))
                    return false;

                // With the flag set, a variable with an anonymous name matches only the very same
                // object. Sharing the name is not enough, because many distinct anonymous
                // variables can carry one name.
                if (requireIdenticalAnonymous && varA.hasAnonymousName()) {
                    assert Utils.invariant(varB.hasAnonymousName()); // Consequence of the name comparison above.
                    if (varA != varB)
                        return false;
                }
            } else if (Term.isInteger(a)) {
                if (!isIntegerEquivalent(a, b))
                    return false;
            } else if (Term.isFloat(a)) {
                if (!isFloatEquivalent(a, b))
                    return false;
            } else {
                // Only a term of none of the four known kinds reaches this branch. The assertions
                // record that this is expected only for null input, and the comparison fails
                // instead of throwing.
                assert Utils.expect(a == null);
                assert Utils.expect(term1 == null);
                return false; // something is not right
            }

        } while (!todo.isEmpty());

        return true;
    }

    /**
     * Like {@link #equivalent(ITerm, ITerm, boolean)}, but also records each pair of visited subterms of
     * <code>term1</code> and <code>term2</code> in <code>matches</code>.
     * 
     * @param term1
     * @param term2
     * @param matches
     *            [out] Receives the visited subterm pairs, including the roots.
     * @param requireIdenticalAnonymous
     *            Result will be false if there are different variables with the same anonymous name.
     * @return
     */
    public static boolean equivalences(ITerm term1, ITerm term2, Map<ITerm, ITerm> matches,
            boolean requireIdenticalAnonymous) {
        // The algorithm is the same as equivalent, but matches is filled as pairs are pushed
        // rather than after success. When false is returned, matches may already hold pairs
        // visited before the mismatch was found.
        LinkedList<Pair<ITerm, ITerm>> todo = new LinkedList<Pair<ITerm, ITerm>>();
        push(todo, term1, term2);
        // The root pair is recorded here because the loop only records argument pairs. A later
        // pair whose first term equals an existing key replaces that key's entry.
        matches.put(term1, term2);

        do {
            final Pair<ITerm, ITerm> pair = pop(todo);
            final ITerm a = pair.getA();
            final ITerm b = pair.getB();

            if (Term.isCallable(a)) {
                if (!Term.isCallable(b))
                    return false;

                final int arity = a.getArity();
                if (arity != b.getArity()) // Assert: correct invocation of getArg(int)
                    return false;

                final IName atomA = a.getName();
                if (atomA == null)
                    return false;

                if (!atomA.equals(b.getName()))
                    return false;

                // Push children and remember them as matching
                for (int i = 0; i < arity; i++) {
                    final ITerm subTerm1 = a.getArg(i);
                    final ITerm subTerm2 = b.getArg(i);
                    push(todo, subTerm1, subTerm2);
                    matches.put(subTerm1, subTerm2);
                }
            } else if (Term.isVariable(a)) {
                final IVariableTerm varB = Term.asVariable(b);
                if (varB == null)
                    return false;
                final IVariableTerm varA = Term.asVariable(a);

                final IName atomA = a.getName();
                if (atomA == null)
                    return false;
                if (!atomA.equals(b.getName()))
                    return false;

                if (requireIdenticalAnonymous && varA.hasAnonymousName()) {
                    assert Utils.invariant(varB.hasAnonymousName()); // Consequence of the name comparison above.
                    if (varA != varB)
                        return false;
                }
            } else if (Term.isInteger(a)) {
                if (!isIntegerEquivalent(a, b))
                    return false;
            } else if (Term.isFloat(a)) {
                if (!isFloatEquivalent(a, b))
                    return false;
            } else {
                assert Utils.expect(a == null);
                assert Utils.expect(term1 == null);
                return false; // something is not right
            }

        } while (!todo.isEmpty());

        return true;
    }

    /**
     * A specific case of {@link #equivalent(ITerm, ITerm)} where variables are compared by the number they are given
     * in the respective numbervars table rather than by name. This has the side effect of populating the tables.
     * 
     * @param term1
     * @param numberVars1
     *            [in,out] Numbering of the variables of term1.
     * @param term2
     * @param numberVars2
     *            [in,out] Numbering of the variables of term2.
     * @return
     */
    public static boolean equivalent(ITerm term1, Map<Object, Integer> numberVars1, ITerm term2,
            Map<Object, Integer> numberVars2) {
        // Variables are numbered in the order they are popped, which is the last argument first.
        // Example with empty tables: f(X,X) against f(A,B) pops the second pair first, giving X->0
        // and B->0. The first pair then gives X->0 but A->1, so the result is false.
        LinkedList<Pair<ITerm, ITerm>> todo = new LinkedList<Pair<ITerm, ITerm>>();
        push(todo, term1, term2);

        do {
            final Pair<ITerm, ITerm> pair = pop(todo);
            final ITerm a = pair.getA();
            final ITerm b = pair.getB();

            if (Term.isCallable(a)) {
                if (!Term.isCallable(b))
                    return false;

                final int arity = a.getArity();
                if (arity != b.getArity()) // Assert: correct invocation of getArg(int)
                    return false;

                final IName atomA = a.getName();
                if (atomA == null)
                    return false;

                if (!atomA.equals(b.getName()))
                    return false;

                // Push children
                for (int i = 0; i < arity; i++) {
                    final ITerm argA = a.getArg(i);
                    final ITerm argB = b.getArg(i);
                    push(todo, argA, argB);
                }
            } else if (Term.isVariable(a)) {
                final IVariableTerm varB = Term.asVariable(b);
                if (varB == null)
                    return false;
                final IVariableTerm varA = Term.asVariable(a);
                // Both tables are extended even when the numbers differ. A failed comparison can
                // still leave new entries behind, and a caller that reuses the tables keeps them.
                if (numberVar(varA, numberVars1) != numberVar(varB, numberVars2))
                    return false;
            } else if (Term.isInteger(a)) {
                if (!isIntegerEquivalent(a, b))
                    return false;
            } else if (Term.isFloat(a)) {
                if (!isFloatEquivalent(a, b))
                    return false;
            } else {
                assert Utils.expect(a == null);
                assert Utils.expect(term1 == null);
                return false; // something is not right
            }

        } while (!todo.isEmpty());

        return true;
    }

    /**
     * Hash code of a term where variables contribute their number in the numbervars table.
     * 
     * @param term
     * @param numberVars
     *            [in,out] Numbering of the variables of term.
     * @return A 64bit hash value.
     */
    public static long termHashCode(ITerm term, Map<Object, Integer> numberVars) {
        // The hash is a base-31 polynomial over the nodes in visiting order, and long overflow
        // simply wraps. For an atom with name hash h the result is (0*31 + h)*31 + 0 = 31h.
        long hash = 0;

        // Appending arguments 0..n-1 and removing from the end visits the last argument first.
        // This is the same order as the table-based equivalent, so with fresh tables both assign
        // equal numbers to matching variables.
        ArrayList<ITerm> todo = new ArrayList<ITerm>();
        todo.add(term);
        do {
            final ITerm t = todo.remove(todo.size() - 1);

            if (Term.isCallable(t)) {
                final IName name = t.getName();
                final int arity = t.getArity();

                assert Utils.invariant(null != name);
                hash = (hash * 31) + name.hashCode();
                hash = (hash * 31) + arity;

                for (int i = 0; i < arity; i++) {
                    todo.add(t.getArg(i));
                }

            } else if (Term.isVariable(t)) {
                // Using the variable's number instead of its name gives terms that differ only in
                // variable naming the same hash when their tables are built the same way.
                hash = (hash * 31) + numberVar(Term.asVariable(t), numberVars);

            } else if (Term.isInteger(t)) {
                hash = (hash * 31) + Term.asIntegerTerm(t).getBigInteger().hashCode();

            } else if (Term.isFloat(t)) {
                final BigDecimal bigDecimal = Term.asFloatTerm(t).getBigDecimal();
                // The float is hashed through its double value, so 1.0 and 1.00 hash alike. This
                // agrees with isFloatEquivalent, which ignores scale.
                hash = (hash * 31) + Double.doubleToLongBits(bigDecimal.doubleValue());
            } else {
                assert Utils.expect(t == null);
                assert Utils.expect(term == null);
                // Any unknown node makes the whole hash 0, whatever was accumulated before it.
                return 0;
            }
        } while (!todo.isEmpty());

        return hash;
    }

    /**
     * Returns the variable's number, assigning the next one if it is new. A non-variable term
     * yields -1 after the assertion.
     */
    public static int varNumber(ITerm term, Map<Object, Integer> numberVars) {
        IVariableTerm variable = Term.asVariable(term);
        if (variable != null) {
            return numberVar(variable, numberVars);
        } else {
            assert Utils.unexpected();
            return -1;
        }
    }

    /**
     * The key is either an IName or the variable object itself, so a single table holds both kinds
     * of key side by side.
     */
    private static Object numberVarsKey(IVariableTerm t) {
        final Object key;
        if (t.hasAnonymousName()) {
            // Pointer equality for variables with an anonymous name.
            key = t;
        } else {
            // Variables with assigned names are identified by their name.
            key = t.getName();
        }
        return key;
    }

    /**
     * Number the variables of a term in order of occurrence, reusing any number already assigned in the table.
     * 
     * @param term
     * @param numberVars
     *            [in,out] The numbering table.
     * @return the numbervars table
     */
    public static Map<Object, Integer> numberVars(ITerm term, Map<Object, Integer> numberVars) {
        // numberVar assigns a number only to unseen keys, so a repeated variable keeps the number
        // from its first visit and numbers already in the table are left as they are.
        for (IVariableTerm v : Term.variables(term)) {
            numberVar(v, numberVars);
        }
        return numberVars;
    }

    /**
     * Return the number of a variable, assigning the next free number if it has none yet.
     * 
     * @param variable
     * @param numberVars
     * @return
     */
    public static int numberVar(IVariableTerm variable, Map<Object, Integer> numberVars) {
        final Object key = numberVarsKey(variable);
        Integer i = numberVars.get(key);
        if (null == i) {
            // The next number is the current table size. For example, a table with entries 0 and 1
            // assigns 2. Numbers stay dense from 0 only while the table is filled through this
            // method alone.
            i = numberVars.size();
            numberVars.put(key, i); // Sequentially numbers are stored based on this stable order.
        }
        return i;
    }

    /**
     * Return a table from variables to distinct numbers, in order of occurrence.
     * 
     * @return the numbervars table
     */
    public static Map<Object, Integer> numberVars(ITerm term) {
        // Starts from an empty table, so numbering begins at 0.
        return numberVars(term, new HashMap<Object, Integer>());
    }

    /**
     * Determine if template subsumes term.
     * 
     * @param template
     * @param term
     * @return
     */
    public static Map<IName, ITerm> subsumes(ITerm template, ITerm term) {
        // Returns the bindings of the template's named variables when it subsumes term, or null
        // when it does not. An empty map means success with nothing to bind, for example when both
        // terms are the same atom.
        if (term == null) {
            return null;
        }

        final ITerm.Type termType = term.getType();
        final ITerm.Type templateType = template.getType();

        // A variable template can stand for any kind of term. Any other template must have the
        // same type as the term.
        if (termType != templateType && templateType != ITerm.Type.VAR) {
            return null;
        }

        // These are cheap root-level rejections tried before the full walk: a callable template
        // needs a callable term with the same name and arity, and a ground template cannot cover a
        // non-ground term.
        if (template.isCallable() && !Term.isCallable(term, template.getName(), template.getArity())) {
            return null;
        } else if (//
        template.isDefinitelyGround() && //
                term.isDefinitelyNonGround()) {
            return null;
        } else {
            return subsumesSlowPath(template, term);
        }

    }

    /**
     * This walk pairs template and term depth-first, like equivalent. A template variable accepts
     * whatever subterm faces it, without checking the kind of that subterm.
     */
    protected static Map<IName, ITerm> subsumesSlowPath(ITerm template, ITerm term) {

        final Map<IName, ITerm> bindings = new HashMap<IName, ITerm>();
        final LinkedList<Pair<ITerm, ITerm>> todo = new LinkedList<Pair<ITerm, ITerm>>();
        push(todo, template, term);

        doTodo: do {
            final Pair<ITerm, ITerm> pair = pop(todo);
            final ITerm a = pair.getA();
            final ITerm b = pair.getB();

            // The ground versus non-ground test is repeated for every pair, not only the roots.
            // This rejects a ground template subterm facing a non-ground term subterm before the
            // kinds are inspected.
            if (a.isDefinitelyGround() && b.isDefinitelyNonGround()) {
                // A ground term cannot subsume a non-ground term
                return null;

            } else if (Term.isCallable(a)) {
                if (!Term.isCallable(b)) {
                    return null;
                }

                final int arity = a.getArity();
                if (arity != b.getArity()) // Assert: correct invocation of getArg(int)
                    return null;

                final IName atomA = a.getName();
                if (atomA == null) {
                    assert Utils.tellme();
                    return null;
                } else if (!atomA.equals(b.getName())) {
                    return null;
                }

                for (int i = 0; i < arity; i++) {
                    push(todo, a.getArg(i), b.getArg(i));
                }
            } else {

                final IVariableTerm aVariable;
                if ((aVariable = Term.asVariable(a)) != null) {

                    if (!aVariable.hasAnonymousName()) {
                        // put returns the earlier binding and replaces it with the new one.
                        // Example: f(X,X) against f(a,b) binds X to b first, since the last
                        // argument is popped first. The first argument then finds b already bound,
                        // which is not equivalent to a, so the result is null.
                        ITerm binding = bindings.put(a.getName(), b);
                        // The repeated binding is checked with requireIdenticalAnonymous set, so
                        // two distinct anonymous variables sharing a name do not count as the same
                        // binding.
                        if (binding != null && !equivalent(binding, b, true)) {
                            // Same variable bound to different terms.
                            return null;
                        }
                    }
                    // Anonymous variables are not bound.

                } else if (Term.isInteger(a)) {
                    if (!isIntegerEquivalent(a, b)) {
                        return null;
                    }
                } else if (Term.isFloat(a)) {
                    if (!isFloatEquivalent(a, b)) {
                        return null;
                    }
                } else {
                    // Any template node of unknown kind makes the subsumption fail.
                    assert Utils.invariant(false);
                    return null;
                }
            }

        } while (!todo.isEmpty());

        return bindings;
    }

    /**
     * Paired with push, this uses the front of the list, so the list behaves as a last-in
     * first-out stack and pairs are visited depth-first.
     */
    private static Pair<ITerm, ITerm> pop(LinkedList<Pair<ITerm, ITerm>> todo) {
        return todo.removeFirst();
    }

    private static void push(LinkedList<Pair<ITerm, ITerm>> todo, ITerm term1, ITerm term2) {
        todo.addFirst(new Pair<ITerm, ITerm>(term1, term2));
    }

    /**
     * Builds new term objects for every node of the term. Compound terms are copied with an
     * explicit work stack, so deep nesting does not use up the call stack.
     */
    public static ITerm deepCopyITerm(final ITerm term) {
        if (Term.isCompound(term)) {
            return deepCopyCompound(term);
        } else {
            return deepCopySimple(term);
        }
    }

    /**
     * Copies an atom or variable by creating a new term from its name, and copies a number from
     * its value. A term of any other kind yields null after the assertion.
     */
    private static ITerm deepCopySimple(final ITerm term) {
        assert !Term.isCompound(term);
        if (Term.isAtom(term)) {
            return CallableTerm.create(term.getName());
        } else if (Term.isVariable(term)) {
            return VariableTerm.create(term.getName());
        } else if (Term.isInteger(term)) {
            final IIntegerTerm integerTerm = term.asIntegerTerm();
            assert (integerTerm != null);
            return NumberTerm.create(integerTerm.getBigInteger());
        } else if (Term.isFloat(term)) {
            return NumberTerm.create(term.asFloatTerm());
        } else {
            assert Utils.invariant(false);
            return null;
        }
    }

    /**
     * Each pending compound has a Work entry holding its copied arguments so far. When all of them
     * are filled, the new compound is written into the slot named by iResult and iResultIndex.
     * That slot is the parent's argument array, or the one-element result array for the root.
     */
    private static ITerm deepCopyCompound(final ITerm term) {
        assert (Term.isCompound(term));

        // One pending compound term: its copied arguments so far and where to store the copy when done.
        final class Work {
            private final ITerm iOrigin;
            private int iNextArgPos;
            private final ITerm[] iArgs;
            private final ITerm[] iResult;
            private final int iResultIndex;

            public Work(final ITerm origin, final ITerm[] result, final int resultIndex) {
                this.iOrigin = origin;
                this.iNextArgPos = 0;
                this.iArgs = new ITerm[origin.getArity()];
                this.iResult = result;
                this.iResultIndex = resultIndex;
            }

            /**
             * Each call advances the position by one. Only the call after the last argument has
             * been handled builds the compound. For arity 2: call 1 handles argument 0, call 2
             * handles argument 1, and call 3 reaches 3 == 2 + 1 and builds. A Work with arity 0
             * builds on its first call.
             */
            public boolean bump() {
                assert Utils.invariant(this.iNextArgPos <= this.iArgs.length);
                this.iNextArgPos++;
                if (this.iNextArgPos == this.iArgs.length + 1) {
                    this.iResult[this.iResultIndex] = CallableTerm.create(this.iOrigin.getName(), this.iArgs);
                    return true;
                } else {
                    assert Utils.invariant(this.iNextArgPos <= this.iArgs.length);
                    return false;
                }
            }

        }

        final LinkedList<Work> todo = new LinkedList<Work>();
        // A one-element array lets the root Work store its result exactly like a child storing
        // into its parent's arguments.
        final ITerm[] result = new ITerm[1];
        todo.addFirst(new Work(term, result, 0));

        outer: while (true) {
            final Work work = todo.getFirst();
            // The position is read before bump advances it, so it is the index of the argument to
            // handle on this pass.
            final int nextArgPos = work.iNextArgPos;

            if (work.bump()) {
                final Work tmp = todo.removeFirst();
                assert tmp == work;
            } else {
                final ITerm origin = work.iOrigin;
                final ITerm[] args = work.iArgs;

                final ITerm originArg = origin.getArg(nextArgPos);

                if (Term.isCompound(originArg)) {
                    // A compound argument gets its own Work on top of the stack. The parent is
                    // resumed only after the child has written its copy into args[nextArgPos].
                    todo.addFirst(new Work(originArg, args, nextArgPos));
                } else {
                    args[nextArgPos] = deepCopySimple(originArg);
                }
            }
            // The loop ends once the root Work has built its copy and been removed, which leaves
            // result[0] set.
            if (todo.isEmpty()) {
                break outer;
            }
        }
        assert result[0] != null;
        return result[0];
    }

    /**
     * Matches a pattern against a term and returns a persistent map from each named pattern
     * variable to the subterm it faces, or null on any mismatch. Pattern variables match any
     * subterm, anonymous ones without being recorded. A named variable that appears twice makes
     * the match fail rather than being checked for consistency.
     */
    public static PersistentHashMap<IName, ITerm> match(ITerm pattern, ITerm term) {
        PersistentHashMap<IName, ITerm> bindings = PersistentHashMap.emptyMap();
        LinkedList<Pair<ITerm, ITerm>> todo = new LinkedList<Pair<ITerm, ITerm>>();
        push(todo, pattern, term);

        do {
            final Pair<ITerm, ITerm> pair = pop(todo);
            final ITerm p = pair.getA();
            final ITerm t = pair.getB();

            if (Term.isCallable(p)) {
                if (!Term.isCallable(t)) {
                    return null;
                }

                final int arity = p.getArity();
                if (arity != t.getArity()) {
                    return null;
                }

                final IName atomA = p.getName();
                if (atomA == null) {
                    // A callable term always has a name.
                    assert Utils.unexpected();
                    return null;
                }
                if (!atomA.equals(t.getName())) {
                    return null;
                }

                for (int i = 0; i < arity; i++) {
                    push(todo, p.getArg(i), t.getArg(i));
                }
            } else if (Term.isVariable(p)) {
                final IVariableTerm pv = Term.asVariable(p);
                if (pv == null) {
                    assert Utils.unexpected();
                    return null;
                }

                if (pv.hasAnonymousName()) {
                    // No bindings to collect
                } else {
                    final IName pName = pv.getName();
                    if (pName == null) {
                        // A named variable always has a name.
                        assert Utils.unexpected();
                        return null;
                    }
                    if (bindings.containsKey(pName)) {
                        // A pattern variable may occur only once.
                        assert Utils.unexpected();
                        return null;
                    } else {
                        // The persistent map is not changed in place; assoc returns a new map,
                        // which must be stored back into bindings.
                        bindings = PersistentUtils.assoc(bindings, pName, t);
                    }
                }
            } else if (Term.isInteger(p)) {
                if (!isIntegerEquivalent(p, t)) {
                    return null;
                }
            } else if (Term.isFloat(p)) {
                if (!isFloatEquivalent(p, t)) {
                    return null;
                }
            } else {
                assert Utils.unexpected();
                return null;
            }

        } while (!todo.isEmpty());

        return bindings;
    }

    /**
     * Walks both terms together and records, in each direction, what each variable faces on the
     * other side wherever the two sides are not the same kind of non-variable term. It returns
     * null when callable heads, integers or floats disagree, or when two non-variables of
     * different kinds meet.
     */
    public static Pair<PersistentHashMap<IVariableTerm, ITerm>, PersistentHashMap<IVariableTerm, ITerm>> differences(
            ITerm term1, ITerm term2) {
        PersistentHashMap<IVariableTerm, ITerm> binding1to2 = PersistentHashMap.emptyMap();
        PersistentHashMap<IVariableTerm, ITerm> binding2to1 = PersistentHashMap.emptyMap();
        LinkedList<Pair<ITerm, ITerm>> todo = new LinkedList<Pair<ITerm, ITerm>>();
        push(todo, term1, term2);

        doTodo: while (true) {
            final Pair<ITerm, ITerm> pair = pop(todo);
            final ITerm a = pair.getA();
            final ITerm b = pair.getB();

            // This stays true unless both sides are callable, both integers or both floats. So any
            // pair with a variable on either side, or two differing kinds, goes on to the binding
            // step.
            boolean needsBinding = true;

            if (Term.isCallable(a)) {
                if (Term.isCallable(b)) {
                    needsBinding = false;
                    final int arity = a.getArity();
                    if (arity != b.getArity()) {
                        return null;
                    }

                    final IName atomA = a.getName();
                    if (atomA == null) {
                        assert Utils.unexpected();
                        return null;
                    }

                    if (!atomA.equals(b.getName())) {
                        return null;
                    }

                    // Arguments are only pushed after arity and name agree, so mismatched compound
                    // terms never reach getArg with bad positions.
                    for (int i = 0; i < arity; i++) {
                        push(todo, a.getArg(i), b.getArg(i));
                    }
                }
            } else if (Term.isInteger(a)) {
                if (Term.isInteger(b)) {
                    needsBinding = false;
                    if (!isIntegerEquivalent(a, b)) {
                        return null;
                    }
                }

            } else if (Term.isFloat(a)) {
                if (Term.isFloat(b)) {
                    needsBinding = false;
                    if (!isFloatEquivalent(a, b)) {
                        return null;
                    }
                }
            }

            if (needsBinding) {
                boolean couldBind = false;

                // When both sides are variables, both maps get an entry, even for the same
                // variable on both sides. Example: f(X,a) against f(Y,Z) gives Z->a in the second
                // map and both X->Y and Y->X.
                if (Term.isVariable(a)) {
                    final IVariableTerm pv = Term.asVariable(a);
                    if (pv == null) {
                        assert Utils.unexpected();
                        return null;
                    }
                    binding1to2 = PersistentUtils.assoc(binding1to2, pv, b);
                    couldBind = true;
                }

                if (Term.isVariable(b)) {
                    final IVariableTerm tv = Term.asVariable(b);
                    if (tv == null) {
                        assert Utils.unexpected();
                        return null;
                    }
                    binding2to1 = PersistentUtils.assoc(binding2to1, tv, a);
                    couldBind = true;
                }

                // A pair where neither side is a variable and no matching branch applied, such as
                // an integer facing an atom, cannot be bridged by a binding.
                if (!couldBind) {
                    return null;
                }
            }

            if (todo.isEmpty()) {
                break doTodo;
            }
        }

        return Pair.create(binding1to2, binding2to1);
    }

    /**
     * Compares integer values through BigInteger.equals. The result is false when a is not an
     * integer; when only b is not, equals receives null and also yields false.
     */
    public static boolean isIntegerEquivalent(ITerm a, ITerm b) {
        IIntegerTerm aInteger = Term.asIntegerTerm(a);
        IIntegerTerm bInteger = Term.asIntegerTerm(b);

        BigInteger aBigInteger = (aInteger != null) ? aInteger.getBigInteger() : null;
        BigInteger bBigInteger = (bInteger != null) ? bInteger.getBigInteger() : null;

        if (aBigInteger != null) {
            return aBigInteger.equals(bBigInteger);
        } else {
            return false;
        }
    }

    /**
     * compareTo ignores scale, so 1.0 and 1.00 are equivalent even though BigDecimal.equals would
     * say they are not. A non-float on either side gives false.
     */
    public static boolean isFloatEquivalent(ITerm a, ITerm b) {
        IFloatTerm aFloat = Term.asFloatTerm(a);
        IFloatTerm bFloat = Term.asFloatTerm(b);

        final BigDecimal aBigDecimal = (aFloat != null) ? aFloat.getBigDecimal() : null;
        final BigDecimal bBigDecimal = (bFloat != null) ? bFloat.getBigDecimal() : null;

        if (aBigDecimal != null && bBigDecimal != null) {
            // Equal in value, regardless of scale
            if (aBigDecimal.compareTo(bBigDecimal) == 0)
                return true;
            else
                return false;

        } else {
            return false;
        }
    }

    /**
     * Recursively replaces named variables that have a binding. An unchanged subterm is returned
     * as the same object, so callers can detect change by identity and unchanged parts stay
     * shared. Recursion depth follows the depth of the term.
     */
    public static ITerm bind(final ITerm template, final Map<IName, ITerm> bindings) {
        // Ground subterms are returned as they are without visiting their arguments, since they
        // contain no variables to replace.
        if (template.isDefinitelyGround()) {
            return template;
        }

        final IVariableTerm var = Term.asVariable(template);
        if (var != null) {
            if (!var.hasAnonymousName()) {
                final ITerm binding = bindings.get(var.getName());
                if (binding != null) {
                    return binding;
                }
            }
        } else if (template.isCompound()) {
            final IName name = template.getName();
            final int arity = template.getArity();
            final ITerm[] boundArgs = new ITerm[arity];
            boolean changed = false;
            for (int i = 0; i < arity; ++i) {
                final ITerm arg = template.getArg(i);
                final ITerm bound = bind(arg, bindings);
                boundArgs[i] = bound;
                // A new compound is built only when some argument came back as a different object.
                changed |= (bound != arg);
            }

            if (changed) {
                return (CallableTerm.create(name, boundArgs));
            } else {
                return template;
            }
        }
        // Unbound variables and other non-compound terms are returned as they are
        return template;
    }

    /**
     * Binds a single variable name through an immutable one-entry map.
     */
    public static ITerm bind(final ITerm template, final IName v, final ITerm t) {
        return bind(template, Collections.singletonMap(v, t));
    }

    /**
     * A subterm found as a key in substitutions is replaced as a whole, and its own arguments are
     * not visited. replacements receives each replaced subterm and each rebuilt ancestor mapped to
     * its new version; rebuiltTerms receives only the rebuilt compounds. Example: f(X, g(Y)) with
     * X->Z records X->Z and f(X,g(Y))->f(Z,g(Y)) in replacements. Only f goes into rebuiltTerms,
     * and g(Y) is reused as the same object.
     */
    public static ITerm substitute(ITerm term, Map<ITerm, ITerm> substitutions,
            Map<ITerm, ITerm> replacements, Map<ITerm, ITerm> rebuiltTerms) {
        ITerm substitution = substitutions.get(term);
        if (substitution != null) {
            // A term that maps to itself is returned without being recorded as a replacement.
            if (substitution != term) {
                replacements.put(term, substitution);
            }
            return substitution;

        } else if (Term.isCompound(term)) {
            final IName name = term.getName();
            final int arity = term.getArity();
            final ITerm[] newArgs = new ITerm[arity];
            boolean substituted = false;
            for (int i = 0; i < arity; ++i) {
                final ITerm arg = term.getArg(i);
                final ITerm newArg = substitute(arg, substitutions, replacements, rebuiltTerms);
                if (newArg != arg) {
                    substituted = true;
                }

                newArgs[i] = newArg;
            }

            if (substituted) {
                CallableTerm newTerm = CallableTerm.create(name, newArgs);
                replacements.put(term, newTerm); // Replace old self
                rebuiltTerms.put(term, newTerm);
                return newTerm;
            } else {
                return term; // No substitutions has been made of subterms
            }

        } else {
            return term;
        }
    }

    /**
     * Builds a substitution from each variable returned by Term.namedVariables whose name has an
     * entry in renamings to CreateTermUtils.v of the new name, then applies it through substitute.
     * The caller's two maps receive the replacement records.
     */
    public static ITerm renameVariables(ITerm term, Map<IName, IName> renamings, Map<ITerm, ITerm> replacements,
            Map<ITerm, ITerm> rebuiltTerms) {
        Map<ITerm, ITerm> substitutions = new HashMap<ITerm, ITerm>();
        for (IVariableTerm v : Term.namedVariables(term)) {
            IName newName = renamings.get(v.getName());
            if (newName != null) {
                substitutions.put(v, CreateTermUtils.v(newName));
            }
        }
        return substitute(term, substitutions, replacements, rebuiltTerms);
    }

    /**
     * Same renaming as the four-argument overload, but the replacement records go into fresh maps
     * that are discarded.
     */
    public static ITerm renameVariables(ITerm term, Map<IName, IName> renamings) {
        Map<ITerm, ITerm> substitutions = new HashMap<ITerm, ITerm>();
        for (IVariableTerm v : Term.namedVariables(term)) {
            IName newName = renamings.get(v.getName());
            if (newName != null) {
                substitutions.put(v, CreateTermUtils.v(newName));
            }
        }
        return substitute(term, substitutions, new HashMap<ITerm, ITerm>(), new HashMap<ITerm, ITerm>());
    }

    /**
     * Return the selector leading from term to the given (pointer-identical) subterm, or null if it does not occur.
     * 
     * @param term
     * @param subTerm
     * @return
     */
    public static TermSelector pathTo(ITerm term, ITerm subTerm) {
        List<Integer> pathFromLeafToRoot = new ArrayList<Integer>();
        boolean found = pathTo(term, subTerm, pathFromLeafToRoot);
        if (found) {
            return new TermSelector(TermSelector.toSelector(pathFromLeafToRoot));
        } else {
            return null;
        }
    }

    /**
     * Returns the selectors in the same order as subTerms, or null as soon as one of them does not
     * occur in term. The assertion states that every one is expected to occur.
     */
    public static List<TermSelector> pathTo(ITerm term, List<? extends ITerm> subTerms) {

        List<TermSelector> result = new ArrayList<TermSelector>(subTerms.size());
        for (int i = 0; i < subTerms.size(); i++) {
            ITerm subTerm = subTerms.get(i);
            TermSelector pathTo = pathTo(term, subTerm);
            assert Utils.invariant(pathTo != null);

            if (pathTo == null) {
                return null;
            }
            // i always equals the current size here, so this insert appends.
            result.add(i, pathTo);
        }
        return result;

    }

    /**
     * Returns the selector of the first subterm, in the collection's iteration order, that occurs
     * in term, or null if none of them does.
     */
    public static TermSelector pathToAny(ITerm term, Collection<? extends ITerm> subTerms) {

        for (ITerm subTerm : subTerms) {
            TermSelector pathTo = pathTo(term, subTerm);
            if (pathTo != null) {
                return pathTo;
            }
        }

        return null;

    }

    /**
     * Searches depth-first with lower argument positions first, so the leftmost occurrence wins.
     * Each index is appended after the recursive call returns, so the deepest index comes first.
     * Example: finding b in f(a, g(b)) gives [0, 1].
     */
    private static boolean pathTo(ITerm term, ITerm subTerm, List<Integer> pathFromLeafToRoot) {

        if (term == subTerm) {
            return true;
        } else if (Term.isCompound(term)) {
            int n = term.getArity();
            for (int i = 0; i < n; i++) {
                boolean found = pathTo(term.getArg(i), subTerm, pathFromLeafToRoot);
                if (found) {
                    pathFromLeafToRoot.add(i);
                    return true;
                }
            }
            return false;
        }
        return false;

    }

    /**
     * See {@link #select(ITerm, TermSelector)} when the client happens to know that that the target of the selector is a
     * subtype of Term.
     * 
     * @param term
     * @param selector
     * @return
     */
    public static Term select(Term term, TermSelector selector) {
        // Each index must be a valid argument position of the term reached so far. Only the
        // assertion checks this; isValid performs the same check without failing.
        Term t = term;
        for (int argNo : selector.getSelector()) {
            assert Utils.expect(Term.isCompound(t) && argNo < t.getArity());
            t = t.getArg(argNo);
        }
        return t;
    }

    public static ITerm select(ITerm term, TermSelector selector) {
        ITerm t = term;
        for (int argNo : selector.getSelector()) {
            assert Utils.expect(Term.isCompound(t) && argNo < t.getArity());
            t = t.getArg(argNo);
        }
        return t;
    }

    public static List<ITerm> selectedPath(ITerm term, TermSelector selector) {
        // The result runs from the root down to the selected subterm, so it holds one more element
        // than the selector has indices.
        final List<ITerm> descendents = new ArrayList<ITerm>();
        descendents.add(term);
        ITerm t = term;

        for (int argNo : selector.getSelector()) {
            assert Utils.invariant(Term.isCompound(t) && argNo < t.getArity());
            t = t.getArg(argNo);
            descendents.add(t);
        }

        return descendents;
    }

    /**
     * Return a list of subterms corresponding to the know selectors relative to a given root node.
     * 
     * @param term
     * @param selectors
     * @return
     */
    public static List<Term> select(Term term, List<TermSelector> selectors) {
        List<Term> selectedTerms = new ArrayList<Term>(selectors.size());

        for (TermSelector selector : selectors) {
            Term t = select(term, selector);
            assert Utils.invariant(t != null);
            selectedTerms.add(t);
        }
        return selectedTerms;
    }

    public static List<ITerm> select(ITerm term, List<TermSelector> selectors) {
        List<ITerm> selectedTerms = new ArrayList<ITerm>(selectors.size());

        for (TermSelector selector : selectors) {
            ITerm t = select(term, selector);
            assert Utils.invariant(t != null);
            selectedTerms.add(t);
        }
        return selectedTerms;
    }

    /**
     * A null term or selector is invalid. An empty selector is valid and selects the root itself.
     */
    public static boolean isValid(ITerm term, TermSelector selector) {
        if (selector == null || term == null) {
            return false;
        } else {
            ITerm t = term;

            for (int argNo : selector.getSelector()) {
                assert Utils.invariant(argNo >= 0);
                if (!Term.isCompound(t) || argNo < 0 || argNo >= t.getArity()) {
                    return false;
                }

                t = t.getArg(argNo);
            }

            return true;
        }
    }

    /**
     * Return true if two terms are equivalent modulo renaming, ie either structurally identical or identical up to
     * alphabetic renaming.
     * 
     * @param term1
     * @param term2
     * @return
     */
    public static boolean equivalentModuloRenaming(ITerm term1, ITerm term2) {
        // A term for which Term.isRecovered holds is never equivalent to anything, even to itself.
        if (Term.isRecovered(term1) || Term.isRecovered(term2)) {
            return false;
        }
        // With forceSlowPath set, the answer always comes from the slow path. The assertion then
        // checks that terms equal by name are also accepted by it.
        final boolean forceSlowPath = true;
        if (!forceSlowPath && equivalent(term1, term2, false)) {
            return true;
        } else {
            final boolean slowResult = equivalentModuloRenamingSlowPath(term1, term2);
            assert Utils.invariant(equivalent(term1, term2, false) ? slowResult : true);
            return slowResult;
        }
    }

    /**
     * Return true if the variable differences between the two terms form a consistent one-to-one renaming.
     * 
     * @see #differences(ITerm, ITerm)
     * @param term1
     * @param term2
     * @return
     */
    private static boolean equivalentModuloRenamingSlowPath(ITerm term1, ITerm term2) {
        //                   A                   , B
        Pair<PersistentHashMap<IVariableTerm, ITerm>, PersistentHashMap<IVariableTerm, ITerm>> differences =
                differences(term1, term2);

        // null means the terms differ in a non-variable position, so no renaming can make them
        // equal.
        if (differences == null) {
            return false;
        } else {
            final PersistentHashMap<IVariableTerm, ITerm> aDifferences = differences.getA();
            final PersistentHashMap<IVariableTerm, ITerm> bDifferences = differences.getB();

            // Eagerly terminate on a cardinality violation
            if (aDifferences.size() != bDifferences.size()) {
                return false;
            }

            // Number the variables on each side in order of first occurrence; a renaming requires equal numbers.
            int aCount = 0;
            int bCount = 0;
            Map<Object, Integer> aRenaming = new HashMap<Object, Integer>();
            Map<Object, Integer> bRenaming = new HashMap<Object, Integer>();
            // Numbers are assigned in the iteration order of the persistent map. Each key and its
            // image must receive the same number on their own side, so one variable facing two
            // different variables, or two variables facing one, makes the numbers diverge and the
            // check fail.
            for (Map.Entry<IVariableTerm, ITerm> ae : aDifferences.entrySet()) {
                final ITerm a = ae.getKey();
                final ITerm b = ae.getValue();
                // A variable facing a non-variable, such as X against a, means the terms differ by
                // more than a renaming.
                if (!b.isVariable()) {
                    return false;
                } else {

                    Object aKey = substitutionKey(a);
                    Integer aVarNum = aRenaming.get(aKey);
                    if (aVarNum == null) {
                        aVarNum = aCount++;
                        aRenaming.put(aKey, aVarNum);
                    }

                    Object bKey = substitutionKey(b);
                    Integer bVarNum = bRenaming.get(bKey);
                    if (bVarNum == null) {
                        bVarNum = bCount++;
                        bRenaming.put(bKey, bVarNum);
                    }

                    if (!aVarNum.equals(bVarNum)) {
                        return false;
                    }
                }
            }
            // All variables have been numbered; check the reverse mapping against the same numbering.
            for (Map.Entry<IVariableTerm, ITerm> be : bDifferences.entrySet()) {
                final ITerm b = be.getKey();
                final ITerm a = be.getValue();
                if (!a.isVariable()) {
                    assert Utils.invariant(false);
                    return false;
                } else {
                    Object bKey = substitutionKey(b);
                    Integer bVarNum = bRenaming.get(bKey);
                    if (bVarNum == null) {
                        assert Utils.invariant(false);
                        // Every variable was numbered by the first loop.
                        return false;
                    } else {

                        Object aKey = substitutionKey(a);
                        Integer aVarNum = aRenaming.get(aKey);
                        if (aVarNum == null) {
                            assert Utils.invariant(false);
                            // Every variable was numbered by the first loop.
                            return false;
                        } else if (!aVarNum.equals(bVarNum)) {
                            assert Utils.invariant(false);
                            return false;
                        }
                    }
                }
            }

            return true;
        }
    }

    /**
     * Determines the key identifying a variable for the purpose of finding equivalences modulo renaming.
     * 
     * <p>
     * Two variables get the same key if and only if they are
     * </p>
     * <ul>
     * <li>non-anonymous; and,</li>
     * <li>sharing the same name</li>
     * </ul>
     * <p>
     * or if
     * </p>
     * <ul>
     * <li>anonymous; and,</li>
     * <li>refer to the same variable (<em>pointer equality</em>).</li>
     * </ul>
     * 
     * @param variable
     * @return
     * @see #equivalentModuloRenaming(ITerm, ITerm)
     * @see #differences(ITerm, ITerm)
     */
    private static Object substitutionKey(final ITerm variable) {
        // Any term that is not a non-anonymous variable is keyed by the object itself. The
        // assertion expects only anonymous variables to reach that branch.
        if (Term.isNonAnonymousVariable(variable)) {
            return variable.getName();

        } else {
            assert Utils.invariant(Term.isAnonymousVariable(variable));
            return variable;
        }
    }

}
