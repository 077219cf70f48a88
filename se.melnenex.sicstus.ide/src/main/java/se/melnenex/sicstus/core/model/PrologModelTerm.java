/*
 * Wraps a parsed Prolog term as a node of the editor's model tree and creates child model terms
 * for the term's arguments on first request, not at construction. Positions come from the term
 * itself, but lookups by offset use the bracketed syntax tree. For the term kind, the search walks
 * down through child model terms to the innermost one covering the offset. For any other kind, it
 * walks the syntax tree and wraps the innermost covering node. The lazily built args array is the
 * only mutable state, and the instance lock guards it.
 */
package se.melnenex.sicstus.core.model;

import org.eclipse.jface.text.IRegion;

import se.melnenex.sicstus.editor.CSTVisitorDefaultImplementation;
import se.melnenex.sicstus.scanner.CSTNode;
import se.melnenex.sicstus.scanner.CSTNodeTerm;
import se.melnenex.sicstus.scanner.INamedTextLocated;
import se.melnenex.sicstus.scanner.Term;
import se.melnenex.sicstus.utils.Utils;

public final class PrologModelTerm extends PrologModelElement implements INamedTextLocated
{
    /**
     * If true, we only search for the existence of child models when the
     * {@link PrologModelTerm#getChildren()} method is called.
     */
    private static final boolean LAZY_CHILDREN = true;

    /**
     * The kind of PrologModelTerm elements.
     */
    public final static Kind KIND = new Kind("term");

    private final Term term;

    /**
     * Shared empty result, so leaf terms do not each allocate a zero-length array.
     */
    private static final PrologModelTerm[] NO_CHILD_MODELS = new PrologModelTerm[0];

    /** The parent. Either a {@link PrologModelElement} or a {@link PrologLoadUnitModel}. */
    private final Object parent;

    /**
     * The children of this model term. We defer computing this, so for now this is
     * initially {@code null}.
     */
    private PrologModelTerm[] args;

    /**
     * Used by buildChildModels, where the enclosing term becomes the parent; the load-unit form
     * below is why the parent field is typed Object.
     */
    PrologModelTerm( Term term, PrologModelElement parent )
    {
        this( term, parent, LAZY_CHILDREN );
    }

    PrologModelTerm( Term term, PrologLoadUnitModel parent )
    {
        this( term, parent, LAZY_CHILDREN );
    }

    private PrologModelTerm( Term term, Object parent, boolean lazyChildren )
    {
        assert term != null;
        this.term = term;
        this.parent = parent;

        // The child array is read and asserted non-null even in lazy mode, where it is not
        // otherwise used yet.
        Term[] children = term.getChildren();
        assert children != null;

        if( lazyChildren )
            this.args = null;
        else
            this.args = buildChildModels( children );
    }

    /**
     * @param children the not {@code null} children of this model term.
     * @return an array of model elements representing the given {@code children}.
     */
    private PrologModelTerm[] buildChildModels( Term[] children )
    {
        if( children.length == 0 )
            return NO_CHILD_MODELS;

        PrologModelTerm[] childModels = new PrologModelTerm[children.length];
        for( int i = 0; i < children.length; i++ )
        {
            // Each child model gets this term as parent; with lazy children nothing deeper is
            // built, so one call creates only one level.
            childModels[i] = new PrologModelTerm( children[i], this );
        }
        return childModels;
    }

    @Override
    public Object[] getChildren()
    {
        return getArgs();
    }

    /**
     * Checks args under the lock and builds child models outside it, so the build does not hold
     * the monitor. It then publishes under the lock only if no array is set yet. The first
     * published array is kept, so every later caller gets the same child instances.
     */
    public PrologModelTerm[] getArgs()
    {
        boolean needsChildModels;
        synchronized( this )
        {
            needsChildModels = this.args == null;
        }
        if( needsChildModels )
        {
            // any concurrent calls will do a spurious build which is fine.
            PrologModelTerm[] tmpArgs = buildChildModels( term.getChildren() );
            synchronized( this )
            {
                if( this.args == null )
                    this.args = tmpArgs;
                else
                    // another thread has done the assignment in the meantime.
                    assert Utils.unexpected();
            }
        }
        assert this.args != null;
        return this.args;
    }

    @Override
    public String getLabel()
    {
        return term.toString();
    }

    @Override
    public final int getLength()
    {
        return this.term.getLength();
    }

    @Override
    public final int getOffset()
    {
        return this.term.getOffset();
    }

    @Override
    public final Object getParent()
    {
        return this.parent;
    }

    @Override
    public final boolean hasChildren()
    {
        // Asks the raw term while args is still null, so this check does not force the child
        // models to be built.
        return args != null ? args.length > 0 : term.getChildren().length > 0;
    }

    @Override
    public Kind getKind()
    {
        return KIND;
    }

    /**
     * Starting at modelTerm, repeatedly steps into the first argument whose bracketed span covers
     * offset and returns the last term reached. Returns null if modelTerm itself does not cover
     * it. Example: root spans 0 to 20 and its args span 0 to 5 and 6 to 20; offset 8 moves into
     * the second arg and the search continues from there.
     */
    static PrologModelTerm findTerm2( final PrologModelTerm modelTerm, int offset )
    {
        PrologModelTerm closestCandidate = null;
        PrologModelTerm candidate = modelTerm;
        if( contains( candidate, offset ) )
        {
            do
            {
                closestCandidate = candidate;
                candidate = null;
                for( PrologModelTerm arg : closestCandidate.getArgs() )
                {
                    if( contains( arg, offset ) )
                    {
                        candidate = arg;
                        break;
                    }
                }
            }
            while( candidate != null );
        }
        assert closestCandidate == null || contains( closestCandidate, offset );
        return closestCandidate;
    }

    private static boolean contains( PrologModelTerm modelTerm, int offset )
    {
        return contains( modelTerm.getTerm().getBracketedCST(), offset );
    }

    /**
     * Spans are half-open: with offset 10 and length 5 the term covers 10 to 14, so 15 is outside.
     */
    private static boolean contains( CSTNodeTerm cst, int offset )
    {
        int termOffset = cst.getOffset();
        int termEnd = termOffset + cst.getLength();
        if( termOffset <= offset && offset < termEnd )
            return true;
        return false;
    }

    @Override
    public PrologModelElement getElement( final int targetOffset, final Kind kind )
    {
        CSTNodeTerm cst = term.getBracketedCST();
        final int termOffset = cst.getOffset();
        final int termLength = cst.getLength();

        // An offset outside this term's bracketed span yields null for every kind.
        if( !( termOffset <= targetOffset && targetOffset < termOffset + termLength ) )
            return null;

        if( KIND == kind )
        {
            PrologModelElement found = findTerm2( this, targetOffset );
            if( found != null )
                return found;
            assert Utils.invariant( false );
            return getElementDefault( targetOffset, kind );
        }
        // A one-element array lets the anonymous visitor hand its result back, since it can only
        // capture effectively final locals.
        final CSTNode[] found = new CSTNode[1];
        term.getBracketedCST().accept( new CSTVisitorDefaultImplementation()
        {
            @Override
            public void postVisit( CSTNode node )
            {
                // Post-visits reach covering descendants before the covering node itself, so the
                // first match is the innermost. Clearing descend stops enclosing nodes, which also
                // cover the offset, from overwriting it.
                if( !descend )
                    return;
                if( node.getOffset() <= targetOffset && targetOffset < node.getOffset() + node.getLength() )
                {
                    found[0] = node;
                    descend = false;
                }
                else
                    super.postVisit( node );
            }
        } );
        CSTNode node = found[0];
        // The found syntax node is wrapped with this term as its parent; the result is null when
        // no node covers the offset.
        if( node != null )
            return new PrologModelCSTNode( node, this );
        return null;
    }

    @Override
    public String toString()
    {
        if( term != null )
            return new StringBuilder( "<modelTerm " ).append( term.toString() ).append( ">" ).toString();
        return super.toString();
    }

    public final Term getTerm()
    {
        return this.term;
    }

    @Override
    public IRegion getRegion()
    {
        return this.getTerm().getRegion();
    }

    @Override
    public IRegion getNameRegion()
    {
        return this.getTerm().getNameRegion();
    }
}
