/*
 * Locates a sub-term inside a top-level Prolog term as a path of argument indices, and builds new
 * terms by rewriting the node at the end of such a path. RewriteTerm.create finds the enclosing
 * model term by text offset, derives the path by descending into arguments whose text range
 * contains the sub-term, and pairs that path with a RootTerm. Each rewrite (delete an argument,
 * replace, rename) takes the trail of terms from root to leaf and produces a new leaf. It then
 * rebuilds every ancestor upward, putting the rebuilt child at the selected argument and reusing
 * the other original arguments. A sequence of rename operations is applied in order, each to the
 * previous result.
 */
package se.melnenex.sicstus.core.rewrite;

import java.util.Arrays;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;

import se.melnenex.sicstus.core.CallableTerm;
import se.melnenex.sicstus.core.ITerm;
import se.melnenex.sicstus.core.PrologModelException;
import se.melnenex.sicstus.core.PrologModelStatus;
import se.melnenex.sicstus.core.TermUtils;
import se.melnenex.sicstus.core.VariableTerm;
import se.melnenex.sicstus.core.model.PrologLoadUnitModel;
import se.melnenex.sicstus.core.model.PrologModelElement;
import se.melnenex.sicstus.core.model.PrologModelTerm;
import se.melnenex.sicstus.core.model.PrologModelTextElement;
import se.melnenex.sicstus.scanner.IName;
import se.melnenex.sicstus.scanner.Term;
import se.melnenex.sicstus.utils.Utils;

/**
 * Represents a root/toplevel term that may contain another term that we want to rewrite
 * ({@link RewriteTerm}). This can be e.g. a query term, a clause term, a fact term.
 */
public final class RootTerm {
    
    /**
     * Argument indices leading from the root to a sub-term, outermost first; an empty path denotes
     * the root itself, and the depth is the number of indices.
     */
    public static final class TermPath {
        
        /**
         * The array is stored and returned as given, so neither the creator nor callers of
         * getSelectors may modify it afterwards.
         */
        private final int[] iPath;
        
        private TermPath(final int[] path) {
            assert path != null;
            iPath = path;
        }

        public String toString() {
            return "TermPath [iPath=" + Arrays.toString(getSelectors()) + "]";
        }

        public int[] getSelectors() {
            return iPath;
        }

        /**
         * Returns depth + 1 terms, from the given root down to the addressed sub-term.
         */
        public ITerm[] getTrail(final ITerm root) {
            return RootTerm.getTrail(root, getSelectors());
        }

        public int getDepth() {
            return getSelectors().length;
        }

    }
    
    public static final class RewriteTerm {
        
        /**
         * Throws PrologModelException when no term element is found at the sub-term's offset, when
         * it has no text element, or when no path leads to the very same sub-term object.
         */
        public static RewriteTerm create(final Term subTerm, final PrologLoadUnitModel model) throws CoreException {
            assert Utils.invariant(subTerm != null && model != null);
            final int offset = subTerm.getOffset();
            final int length = subTerm.getLength();

            final PrologModelElement.Kind kind = PrologModelTerm.KIND;            
            final PrologModelElement found = model.getElement(offset, kind);
            if (found != null) {
                final PrologModelTextElement textElement = found.getTextElement();
                if (textElement != null) {
                    // The element found at the offset must enclose the whole text range of the
                    // sub-term.
                    assert Utils.invariant(textElement.getOffset() <= offset && (offset + length) <= (textElement.getOffset() + textElement.getLength()));
                    final PrologModelTerm modelTermRoot = textElement.getTerm();
                    final Term termRoot = modelTermRoot.getTerm();
                    // The path is computed relative to the parsed term of the enclosing model
                    // element, which then becomes the RootTerm.
                    final TermPath termPath = pathTo(subTerm, termRoot);
                    assert Utils.expect(termPath != null);
                    if (termPath != null) {
                        final RootTerm rootTerm = RootTerm.create(termRoot);
                        return create(termPath, rootTerm);
                    }
                }
            }            
            assert Utils.unexpected();
            throw new PrologModelException(new PrologModelStatus(IStatus.ERROR, "Term was not found in model"));
        }
        
        private static RewriteTerm create(final TermPath termPath, final RootTerm rootTerm) {
            return new RewriteTerm(rootTerm, termPath);
        }

        /**
         * Takes the first argument whose range encloses the sub-term at each level. For example,
         * f(a, g(b)) with sub-term b descends into argument 1 and then argument 0, giving the
         * trail 0,1 innermost first and the selectors [1, 0].
         */
        private static TermPath pathTo(final Term subTerm, Term term) {
            /*
             * Locate the sub-term by repeatedly descending into the argument whose text range
             * contains the text range of the sub-term.
             */
            LispList<Integer> trail = LispList.empty(); // steps taken so far, innermost first
            LOOP:
                while (Term.isCompound(term)) {
                    for (int i = 0; i < term.getArity(); i++) {
                        Term arg = term.getArg(i);
                        if (containedInTextRange(subTerm, arg)) {
                            // update path and continue
                            term = arg;
                            trail = trail.cons(i);
                            continue LOOP;
                        }
                    }
                    // No argument encloses the sub-term, so the descent stops at the current term.
                    break;
                }
            // Reference equality: a different term object that covers the same text range still
            // yields null.
            if (term == subTerm) {
                final int len = trail.slowLength();
                int[] selectors = new int[len];
                LispList<Integer> tmp = trail;
                // Reverses the innermost-first trail into the outermost-first order that TermPath
                // expects.
                for (int i = 0; i < len ; i++) {
                    selectors[len - i - 1] = tmp.getHead();
                    tmp = tmp.getTail();
                }
                return new TermPath(selectors);
            } else {
                assert Utils.noop();
                return null;
            }
        }

        /**
         * Equal ranges count as contained. For example, a sub-term at offset 5 with length 3
         * (5..8) lies inside an argument at offset 4 with length 6 (4..10).
         */
        private static boolean containedInTextRange(final Term subTerm, final Term term) {
            final int subStartInclusive = subTerm.getOffset();
            final int subEndExclusive = subStartInclusive + subTerm.getLength();
            final int startInclusive = term.getOffset();
            final int endExclusive = startInclusive + term.getLength();
            if (startInclusive <= subStartInclusive) {
                if (subEndExclusive <= endExclusive) {
                    return true;
                }
            }
            return false;
        }

        private final RootTerm iRootTerm;
        private final TermPath iPath;
        
        private RewriteTerm(final RootTerm rootTerm, final TermPath path) {
            assert rootTerm != null && path != null;
            iRootTerm = rootTerm;
            iPath = path;
        }

        public RootTerm getRootTerm() {
            return iRootTerm;
        }

        public TermPath getPath() {
            return iPath;
        }

        @Override
        public String toString() {
            return "RewriteTerm [iRootTerm=" + iRootTerm + ", iPath=" + iPath + "]";
        }

        /**
         * Deep-copies only the addressed sub-term, not the whole root term.
         */
        public ITerm instantiate() {
            return getRootTerm().instantiate(getPath());
        }

        public IName getName() {
            return getSubTerm().getName();
        }

        public Term getSubTerm() {
            return getRootTerm().getSubTerm(getPath());
        }
        
    }

    /**
     * trail[i] is argument selectors[i-1] of trail[i-1]. For example, selectors [1, 0] on f(a,
     * g(b)) give [f(a, g(b)), g(b), b].
     */
    private static ITerm[] getTrail(final ITerm root, int[] selectors) {
        final ITerm[] trail = new ITerm[selectors.length + 1];
        trail[0] = root;
        for (int i = 1; i < trail.length; i++) {
            trail[i] = trail[i-1].getArg(selectors[i-1]);
        }
        return trail;
    }

    public static RootTerm create(final Term term) {
        return new RootTerm(term);
    }
    
    /**
     * The top-level term that every path is resolved against; it is never modified by the
     * rewrites.
     */
    private final Term iTerm;
    
    private RootTerm(final Term term) {
        assert term != null;
        iTerm = term;
    }

    public Term getTerm() {
        return iTerm;
    }

    /**
     * 
     * @param op
     * @param path to terms to be replaced in OLD term
     * @param arg
     * @return a term with sub-terms replaced or null if the operation cannot be applied
     */
    public ITerm instantiate(final RewriteOperator.Op op, final TermPath path, final RewriteTerm arg) {
        final ITerm root = getTerm();
        final int[] selectors = path.getSelectors();
        final ITerm[] trail = path.getTrail(root);
        int leafIndex;
        ITerm leaf;
        switch (op) {
        case DELETE:
            assert Utils.invariant(arg == null);
            // An empty path has no parent, so leafIndex becomes -1 and the method returns null.
            leafIndex = trail.length - 1 - 1; // the rebuilt leaf is the parent of the deleted argument
            if (leafIndex >= 0) {
                final ITerm orig = trail[leafIndex];
                assert Utils.invariant(Term.isCompound(orig));
                // The deleted position is the last selector, that is, the parent's argument that
                // leads to the addressed term.
                leaf = instantiateDeleteArg(orig, selectors[selectors.length - 1]);
            } else {
                assert Utils.invariant(false);
                return null;
            }
            break;
        case REPLACE:
            assert Utils.invariant(arg != null);
            leafIndex = trail.length - 1;
            assert leafIndex >= 0;
            // The replacement is a deep copy of the argument's sub-term, taken from that
            // argument's own root.
            leaf = arg.instantiate();
            break;
        case RENAME:
            assert Utils.invariant(arg != null);
            leafIndex = trail.length - 1;
            assert leafIndex >= 0;
            final ITerm orig = trail[leafIndex];
            leaf = instantiateRename(orig, arg);
            break;
        default:
                assert Utils.invariant(false);
                return null;
        }
        assert Utils.invariant(leafIndex >= 0);
        // Every branch that reaches this point has set leaf and leafIndex.
        return rebuild(selectors, trail, leafIndex, leaf);
    }
    
    public ITerm instantiateRename(final TermPath path, final String newNameString, final IName newName) {
        return instantiateRename(getTerm(), path, newNameString, newName);
    }

    /**
     * The root passed in may be the result of an earlier rewrite; the path must still be valid in
     * that term.
     */
    private ITerm instantiateRename(final ITerm root, final RootTerm.TermPath path, final String newNameString, final IName newName) {
        final ITerm[] trail = path.getTrail(root);
        final int leafIndex = trail.length - 1;
        ITerm leaf = instantiateRename(trail[leafIndex], newNameString, newName);
        return rebuild(path.getSelectors(), trail, leafIndex, leaf);
    }
    
    /**
     * Keeps all arguments and changes only the functor to newName; a non-callable term is returned
     * unchanged.
     */
    private ITerm instantiateRename(final ITerm term, final String newNameString, final IName newName) {
        if (Term.isCallable(term)) {
            final ITerm[] args = new ITerm[term.getArity()];
            for (int i = 0; i < args.length ; i++) {
                args[i] = term.getArg(i);
            }
            return CallableTerm.create(newName, args);
        } else {
            // cannot happen.. but if it can
            assert Utils.unexpected();
            return term;
        }
    }
    
    /**
     * Walks from leafIndex - 1 up to 0, recreating each ancestor with the rebuilt child at
     * selectors[depth]. For example, with trail [f(a, g(b)), g(b), b], leafIndex 2 and leaf c, it
     * builds g(c) and then f(a, g(c)). When leafIndex is 0, the leaf itself is returned.
     */
    private ITerm rebuild(final int[] selectors, final ITerm[] trail, final int leafIndex, final ITerm leaf) {
        ITerm rebuilt = leaf;
        int leafParentIndex = leafIndex - 1;
        for (int depth = leafParentIndex; depth >= 0; depth--) {
            final ITerm original = trail[depth];
            final int arity = original.getArity();
            final ITerm args[] = new ITerm[arity];
            final int selector = selectors[depth];
            assert Utils.invariant(selector >= 0 && selector < arity);
            for (int i = 0; i < arity ; i++) {
                if (i == selector) {
                    assert Utils.invariant(rebuilt != null);
                    args[i] = rebuilt;
                } else {
                    // use original arg!
                    final ITerm originalArg = original.getArg(i);
                    args[i] = originalArg;
                }
            }
            // Ancestors keep their original name and arity; only the selected argument differs.
            rebuilt = CallableTerm.create(original.getName(), args);
        }
        return rebuilt;
    }

    /**
     * A callable keeps its arguments under the new name; a variable becomes a fresh variable with
     * that name; anything else yields null.
     */
    private ITerm instantiateRename(final ITerm orig, final RewriteTerm arg) {        
        if (Term.isCallable(orig)) {
            final int origArity = orig.getArity();
            final ITerm[] newArgs = new ITerm[origArity];
            for (int i = 0; i < origArity ; i++) {
                newArgs[i] = orig.getArg(i);
            }
            return CallableTerm.create(arg.getName(), newArgs);
        } else if (Term.isVariable(orig)) {
            return VariableTerm.create(arg.getName());
        } else {
            assert Utils.invariant(false) : "Renamed term must be a callable or a variable";
            return null;
        }
    }

    /**
     * Shifts the later arguments down by one; for example, deleting position 1 of f(a, b, c)
     * yields f(a, c).
     */
    private ITerm instantiateDeleteArg(final ITerm orig, final int deletedArgPos) {
        assert Utils.invariant(Term.isCompound(orig) && orig.getArity() > deletedArgPos);
        final int origArity = orig.getArity();
        final ITerm[] newArgs = new ITerm[origArity - 1];
        int j = 0;
        for (int i = 0; i < origArity ; i++) {
            if (i != deletedArgPos) {
                newArgs[j++] = orig.getArg(i);
            }
        }
        return CallableTerm.create(orig.getName(), newArgs);
    }

    public ITerm instantiate(final TermPath path) {
        final Term subTerm = getSubTerm(path);
        return instantiate(subTerm);
    }

    /**
     * Follows the same selectors as getTrail, but returns only the final term, typed as Term.
     */
    Term getSubTerm(final TermPath path) {
        final int[] selectors = path.getSelectors();
        Term orig = getTerm();
        for (int i = 0; i < selectors.length; i++) {
            orig = orig.getArg(selectors[i]);
        }
        return orig;
    }

    /**
     * Instantiates the whole root term.
     * @return a deep copy of the root term
     */
    public ITerm instantiate() {
        return instantiate(getTerm());
    }

    private ITerm instantiate(final ITerm term) {
        return TermUtils.deepCopyITerm(term);
    }


    /**
     * Rebinds the given rewrite's path to this root; the assertion requires both to wrap the very
     * same Term object.
     */
    public RewriteTerm create(final RewriteTerm rewriteTerm) {
        assert Utils.invariant(getTerm() == rewriteTerm.getRootTerm().getTerm());
        return RewriteTerm.create(rewriteTerm.getPath(), this);
    }

    /**
     * Operations run in iteration order, each receiving the previous result; with no operations
     * the stored term itself is returned, not a copy.
     */
    public ITerm instantiate(final Iterable<RewriteOperation> operations) {
        ITerm t = getTerm();
        for (RewriteOperation op : operations) {
            t = op.instantiate(this, t);
        }
        return t;
    }

    /**
     * A rewrite step addressed by a path, which the step applies to whatever term it is handed.
     */
    public static abstract class RewriteOperation {
        private final TermPath iPath;
        public static RenameRewriteOperation createRename(final String newNameString, final IName newName, final TermPath path) {
            return RenameRewriteOperation.create(newNameString, newName, path);
        }
        public abstract ITerm instantiate(final RootTerm rootTerm, final ITerm t);
        protected RewriteOperation(final TermPath path) {
            iPath = path;
        }
        public TermPath getPath() {
            return iPath;
        }
        
    }
    
    /**
     * Renames the functor at its path while keeping the arguments.
     */
    public static final class RenameRewriteOperation extends RewriteOperation {
        public static RenameRewriteOperation create(final String newNameString, final IName newName, final TermPath path) {
            return new RenameRewriteOperation(newNameString, newName, path);
        }
        private RenameRewriteOperation(final String newNameString, final IName newName, final TermPath path) {
            super(path);
            iNewNameString = newNameString;
            iNewName = newName;
        }
        private final String iNewNameString;
        private final IName iNewName;

        public String getNewNameString() {
            return iNewNameString;
        }

        public IName getNewName() {
            return iNewName;
        }
        
        /**
         * Applies the rename to the given term t rather than to rootTerm's stored term, which
         * allows chaining.
         */
        public ITerm instantiate(final RootTerm rootTerm, final ITerm t) {
            return rootTerm.instantiateRename(t, getPath(), getNewNameString(), getNewName());
        }
    }

    
    /**
     * Op selects the branch in instantiate: DELETE drops an argument, REPLACE substitutes a copied
     * sub-term, and RENAME changes the name.
     */
    public static abstract class RewriteOperator {
        public enum Op {
            DELETE,
            REPLACE,
            RENAME
        }
    }
    
}
