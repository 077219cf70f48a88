/*
 * Stores four layout arrays (pre, post, term end-of-line and functor end-of-line) plus a map of
 * end-of-line layouts keyed by term part. The constructor turns null or empty arrays into the
 * shared NO_LAYOUT, so the getters never return null. Each with method builds a new instance that
 * replaces one array and carries the others and the part map across unchanged.
 */
package se.melnenex.sicstus.scanner;

import java.util.Arrays;
import java.util.Map;

import se.melnenex.sicstus.editor.TermPartKey;

public class PortrayInfo
{
    public static final LayoutWrapper[] NO_LAYOUT = LayoutWrapper.EMPTY_ARRAY;

    private final LayoutWrapper[] iPreLayout;
    private final LayoutWrapper[] iPostLayout;
    private final LayoutWrapper[] iTermEOLLayout;
    private final LayoutWrapper[] iFunctorEOLLayout;

    /**
     * May be null, as create() passes; it is stored without copying.
     */
    private final Map<TermPartKey, LayoutWrapper[]> iPartEOLLayouts;

    public PortrayInfo(LayoutWrapper[] preWrappers, LayoutWrapper[] postWrappers, LayoutWrapper[] termEOLLayout, LayoutWrapper[] functorEOLLayout, Map<TermPartKey, LayoutWrapper[]> partEOLLayouts)
    {
	super();
	// Non-empty arrays are kept by reference, not copied, so later changes to a caller's array
	// show through this object.
	this.iPreLayout = isNonEmpty(preWrappers)
		? preWrappers
		: NO_LAYOUT;
	this.iPostLayout = isNonEmpty(postWrappers)
		? postWrappers
		: NO_LAYOUT;
	this.iTermEOLLayout = isNonEmpty(termEOLLayout)
		? termEOLLayout
		: NO_LAYOUT;
	this.iFunctorEOLLayout = isNonEmpty(functorEOLLayout)
		? functorEOLLayout
		: NO_LAYOUT;
	this.iPartEOLLayouts = partEOLLayouts;
    }

    public static PortrayInfo create()
    {
	return new PortrayInfo(NO_LAYOUT, NO_LAYOUT, NO_LAYOUT, NO_LAYOUT, null);
    }

    /**
     * Treats null and zero length alike.
     */
    private static boolean isNonEmpty(LayoutWrapper[] arrayOrNull)
    {
	if ((arrayOrNull==null) || (arrayOrNull.length<=0))
	    return false;
	return true;
    }

    public LayoutWrapper[] getPreLayout()
    {
	return iPreLayout;
    }

    public LayoutWrapper[] getPostLayout()
    {
	return iPostLayout;
    }

    public LayoutWrapper[] getTermEOLLayout()
    {
	return iTermEOLLayout;
    }

    public LayoutWrapper[] getFunctorEOLLayout()
    {
	return iFunctorEOLLayout;
    }

    /**
     * Leaves out the part map. The four arrays are never null after construction, so every label
     * is always printed.
     */
    @Override
    public String toString()
    {
	StringBuilder builder = new StringBuilder();
	builder.append("PortrayInfo [");
	if (iPreLayout != null)
	{
	    builder.append("iPreLayout=");
	    builder.append(Arrays.toString(iPreLayout));
	    builder.append(", ");
	}
	if (iPostLayout != null)
	{
	    builder.append("iPostLayout=");
	    builder.append(Arrays.toString(iPostLayout));
	    builder.append(", ");
	}
	if (iTermEOLLayout != null)
	{
	    builder.append("iTermEOLLayout=");
	    builder.append(Arrays.toString(iTermEOLLayout));
	    builder.append(", ");
	}
	if (iFunctorEOLLayout != null)
	{
	    builder.append("iFunctorEOLLayout=");
	    builder.append(Arrays.toString(iFunctorEOLLayout));
	}
	builder.append("]");
	return builder.toString();
    }

    /**
     * Calling with no arguments passes an empty varargs array, which the constructor turns into
     * NO_LAYOUT.
     */
    public PortrayInfo withPreLayout(LayoutWrapper...preWrappers)
    {
	return new PortrayInfo(preWrappers, this.getPostLayout(), this.getTermEOLLayout(), this.getFunctorEOLLayout(), this.iPartEOLLayouts);
    }

    public PortrayInfo withPostLayout(LayoutWrapper...postWrappers)
    {
	return new PortrayInfo(this.getPreLayout(), postWrappers, this.getTermEOLLayout(), this.getFunctorEOLLayout(), this.iPartEOLLayouts);
    }

    public PortrayInfo withTermEOLLayout(LayoutWrapper...layout)
    {
	return new PortrayInfo(this.getPreLayout(), this.getPostLayout(), layout, this.getFunctorEOLLayout(), this.iPartEOLLayouts);
    }

    public PortrayInfo withFunctorEOLLayout(LayoutWrapper...functorEOLLayout)
    {
	return new PortrayInfo(this.getPreLayout(), this.getPostLayout(), this.getTermEOLLayout(), functorEOLLayout, this.iPartEOLLayouts);
    }
}
