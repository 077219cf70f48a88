/*
 * Defines immutable Prolog compound terms. makeTerm is the factory: ','/2 and '.'/2 get compact
 * two-field subclasses, and every other name and arity gets FullCompoundTerm. Lists are built from
 * the last element back to the first as chains of '.'/2 cells ending in a supplied tail. The
 * shared base class supplies traversal with abort and skip handling, iterative flattening of comma
 * conjunctions and lists, and a groundness check. That check follows a single path of compound
 * arguments. The private constructor limits subclasses to the nested classes.
 */
package se.melnenex.sicstus.scanner;

import java.util.ArrayList;
import java.util.List;

import se.melnenex.sicstus.core.ICompoundTerm;
import se.melnenex.sicstus.core.ITerm;
import se.melnenex.sicstus.utils.Utils;

/**
 * Immutable representation of a compound term
 *
 */
public abstract class CompoundTerm extends Term
    implements IFunctorReference,
               ICompoundTerm
{
    /**
     * Stores the name and the children array it was given. getChildren hands back that same array.
     */
    final static class FullCompoundTerm extends CompoundTerm {
        private final IName name;
        private final Term[] children;
        private final int arity;
        private FullCompoundTerm(IName name, Term[] children, CSTNodeTerm cstNode) {
            super(cstNode);
            assert(CompoundTerm.validChildren(children));
            assert(Utils.invariant(name != null));
            this.name = name;
            this.children = children;
            this.arity = children.length;
            // These checks expect ','/2 and '.'/2 to be built as the binary subclasses through
            // makeTerm, not as full terms.
            assert(Utils.expect(!Name.COMMA.equals(name) || this.arity != 2));
            assert(Utils.expect(!Name.FULL_STOP.equals(name) || this.arity != 2));
        }
        @Override
        public Term getArg(int i) {
            // Only the assertion checks the index. With assertions off, a bad index fails on the
            // array access.
            assert(Utils.invariant(i >= 0 && i < this.children.length));
            return children[i];
        }
        @Override
        public int getArity() {
            return arity;
        }
        @Override
        public Term[] getChildren() {
            return children;
        }
        @Override
        public IName getName() {
            return name;
        }
    }
    /**
     * Two fields replace the children array. Arity is fixed at 2, and getChildren allocates a new
     * two-element array on each call.
     */
    private static abstract class BinaryCompoundTerm extends CompoundTerm {
        private final Term arg0;
        private final Term arg1;
        private BinaryCompoundTerm(Term arg0, Term arg1, CSTNodeTerm cstNode) {
            super(cstNode);
            assert(CompoundTerm.validChildren(new Term[]{arg0, arg1}));
            this.arg0 = arg0;
            this.arg1 = arg1;
        }
        /**
         * Only the first two elements of the array are kept. The assertion checks that none are
         * null, but not the length.
         */
        private BinaryCompoundTerm(Term[] children, CSTNodeTerm cstNode) {
            super(cstNode);
            assert(CompoundTerm.validChildren(children));
            this.arg0 = children[0];
            this.arg1 = children[1];
        }
        @Override
        public Term getArg(int i) {
            // Any index other than 0 or 1 throws IndexOutOfBoundsException.
            if (i == 0) return arg0;
            else if (i == 1) return arg1;
            else throw new IndexOutOfBoundsException();
        }
        @Override
        public int getArity() {
            return 2;
        }
        @Override
        public Term[] getChildren() {
            return new Term[] { arg0, arg1 };
        }
    }

    /**
     * Each code becomes an IntegerTerm that shares the same cstNode, and the result ends in the
     * empty list. For example, {1, 2} gives '.'(1, '.'(2, [])).
     */
    static Term makeCodeList(int[] codes, CSTNodeTerm cstNode) {
        Term[] children = new Term[codes.length];
        for (int i = 0; i < children.length; i++) {
            children[i] = new IntegerTerm(codes[i], cstNode);
        }
        return makeList(children, cstNode);
    }
    static Term makeList(Term[] children, CSTNodeTerm cstNode) {
        return makeList(children, 0, children.length, AtomTerm.makeEmptyList(cstNode), cstNode);
    }
    /**
     * len is used as an exclusive end index, not as a count from offset. The loop wraps from the
     * end backwards. With children [a, b], offset 0, len 2 and tail T, it first builds '.'(b, T)
     * and then '.'(a, '.'(b, T)). If len <= offset, lastTail is returned unchanged.
     */
    static Term makeList(Term[] children, int offset, int len, Term lastTail, CSTNodeTerm cstNode) {
        Term tail = lastTail;
        assert(len <= children.length);
        for(int i = len; i > offset; i--) {
            tail = new ListCompoundTerm(children[i-1], tail, cstNode);
        }
        return tail;
    }
    public static Term makeTerm(IName name, Term[] children, CSTNodeTerm cstNode) {
        // Only arity 2 is specialised. A ',' or '.' term with another arity goes to
        // FullCompoundTerm.
        if (children.length == 2) {
            if (Name.COMMA.equals(name)) {
                return new CommaCompoundTerm(children, cstNode);
            } else if (Name.FULL_STOP.equals(name)) {
                return new ListCompoundTerm(children, cstNode);
            }
        }
        return new FullCompoundTerm(name, children, cstNode);
    }
    private static final class CommaCompoundTerm extends BinaryCompoundTerm {
        private CommaCompoundTerm(Term[] children, CSTNodeTerm cstNode) {
            super(children, cstNode);
        }
        @Override public IName getName() { return Name.COMMA; }

    }
    private static final class ListCompoundTerm extends BinaryCompoundTerm {
        private ListCompoundTerm(Term[] children, CSTNodeTerm cstNode) {
            super(children, cstNode);
        }
        private ListCompoundTerm(Term car, Term cdr, CSTNodeTerm cstNode) {
            super(car, cdr, cstNode);
        }
        @Override public IName getName() { return Name.FULL_STOP; }
    }

    /**
     * Returns false for a null array or any null element. An empty array is valid.
     */
    private static boolean validChildren(Term[] children) {
        if (children == null) return false;
        for (int i = 0; i < children.length; i++) {
            if (children[i] == null) return false;
        }
        return true;
    }

    /**
     * Because this is private, only the nested classes can extend CompoundTerm.
     */
    private CompoundTerm(CSTNodeTerm cstNode) {
        super(cstNode);
    }

    /**
     * Visits this term, then its children unless skipped, then leaves it.
     * Returns true if the traversal was aborted.
     */
    @Override
    <P> boolean accept0(AbstractTermVisitor<P> visitor, P parameter) {
        // Children are visited in getChildren order. If a child aborts, true is returned at once
        // without calling leave. leave is still called after PROCESS_SKIP_CHILDREN.
        AbstractTermVisitor.Result res = visitor.visit(this, parameter);

        if (res == AbstractTermVisitor.Result.PROCESS_ABORT) return true;

        if (res != AbstractTermVisitor.Result.PROCESS_SKIP_CHILDREN) {
            for (Term c : this.getChildren()) {
                if (c.accept(visitor, parameter)) return true;
            }
        }

        res = visitor.leave(this, parameter);
        if (res == AbstractTermVisitor.Result.PROCESS_ABORT) return true;
        return false;
    }

    @Override
    public List<Term> commaListElements(List<Term> l, boolean flatten) {
        // The loop walks the right spine of nested ','/2 terms, so a long conjunction does not
        // recurse. For (a, (b, c)), it appends a and b and then passes c to c's own
        // commaListElements with the same list.
        if (isCompound(Name.COMMA, 2))
        {
            Term tmp = this;
            do {
                Term car = tmp.getArg(0);
                if (flatten) {
                    // With flatten set, a left argument that is itself a conjunction, as in ((a,
                    // b), c), is expanded into the list recursively.
                    car.commaListElements(l, true);
                } else {
                    l.add(car);
                }
                tmp = tmp.getArg(1);
            } while (tmp.isCompound(Name.COMMA, 2));
            return tmp.commaListElements(l, flatten);
        }
        else
        {
            return super.commaListElements(l, flatten);
        }
    }

    @Override
    public List<Term> commaListElements(boolean flatten) {
        if (isCompound(Name.COMMA, 2))
        {
            // A new list is created only for a comma term. Other terms use the base-class
            // behaviour.
            return commaListElements(new ArrayList<Term>(), flatten);
        }
        else
        {
            return super.commaListElements(flatten);
        }
    }

    @Override
    final public boolean isCompound()
    {
        return true;
    }

    @Override
    protected List<Term> listElements() {
        // The loop collects list heads along the '.'/2 chain and then asks the final tail for its
        // own elements.
        if (isCompound(Name.FULL_STOP, 2)) {
            List<Term> l = new ArrayList<Term>();
            Term tmp = this;
            do {
                Term car = tmp.getArg(0);
                l.add(car);
                tmp = tmp.getArg(1);
            } while (tmp.isCompound(Name.FULL_STOP, 2));
            List<Term> tail = tmp.listElements();
            // If the tail yields null, the whole result is null, even though heads were already
            // collected.
            if (tail == null) {
                return null;
            }
            // A proper list is expected to end in the empty-list atom, which contributes no
            // elements.
            assert(Utils.expect(tail.size() == 0 && tmp.isAtom(Name.EMPTY_LIST)));
            l.addAll(tail);
            return l;
        } else {
            return super.listElements();
        }
    }

    @Override
    final protected boolean isGroundImpl() {
        // The answer comes from a single-path walk, not a full recursive scan.
        return isCompoundGroundHeuristically(this);
    }

    /**
     * At each level, every non-compound argument must be ground, and at most one argument may be
     * compound. The walk then descends into that one. For f(a, g(b, c)), a is ground, it descends
     * into g, b and c are ground, and the result is true. For f(g(a), h(b)), a second compound
     * argument means false, even though the term has no variables.
     */
    private static boolean isCompoundGroundHeuristically(Term todo) {
        Term compoundArg;
        assert(todo != null);
        assert(todo.isCompound());
        do {
            compoundArg = null;
            for (int i = 0, n = todo.getArity(); i < n; i++) {
                Term arg = todo.getArg(i);
                // A null argument is treated as not ground.
                if (arg == null) return false;
                if (arg.isCompound()) {
                    if (compoundArg != null) {
                        return false;
                    } else {
                        compoundArg = arg;
                    }
                } else {
                    if (!arg.isGround()) {
                        assert(Utils.expect(arg.isVariable()));
                        return false;
                    }
                }
            }
            todo = compoundArg;
        } while (todo != null && todo.isCompound());
        if (todo != null) {
            assert(Utils.unexpected());
            if (!todo.isGround()) {
                assert(Utils.unexpected());
                return false;
            }
        }
        return true;
    }

    @Override
    public ITerm.Type getType()
    {
        return ITerm.Type.COMPOUND;
    }

    @Override
    final public boolean isDefinitelyGround() {
        // Definite groundness is read from the syntax node's flags, not from walking the term.
        return getCST().isGround();
    }

    @Override
    final public boolean isDefinitelyNonGround() {
        return getCST().isNonGround();
    }
    @Override
    public abstract IName getName();
    @Override
    public abstract int getArity();
    @Override
    public abstract Term getArg(int n);
    @Override
    public abstract Term[] getChildren();

}
