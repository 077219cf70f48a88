/*
 * A leaf model element for a plain text span, given by offset and length, under a parent element.
 * It never has children, and position lookups go through the inherited default search.
 */
package se.melnenex.sicstus.core.model;

public class PrologModelWord extends PrologModelElement
{
    /**
     * The kind of PrologModelWord elements.
     */
    public final static Kind KIND = new Kind( "word" );

    private final PrologModelElement parent;
    private final int offset;
    private final int length;

    /**
     * Offset and length are stored as given, without any range check against the parent.
     */
    public PrologModelWord( int offset, int length, PrologModelElement parent )
    {
        this.offset = offset;
        this.length = length;
        this.parent = parent;
    }

    @Override
    public Object[] getChildren()
    {
        return NO_CHILDREN;
    }

    @Override
    public Kind getKind()
    {
        return KIND;
    }

    @Override
    public String getLabel()
    {
        return this.toString();
    }

    @Override
    public int getLength()
    {
        return this.length;
    }

    @Override
    public int getOffset()
    {
        return this.offset;
    }

    @Override
    public Object getParent()
    {
        return this.parent;
    }

    @Override
    public boolean hasChildren()
    {
        return false;
    }

    @Override
    public PrologModelElement getElement( final int offset, final Kind kind )
    {
        // Delegates to the inherited default lookup, since a word has no children to search.
        return getElementDefault( offset, kind );
    }

}
