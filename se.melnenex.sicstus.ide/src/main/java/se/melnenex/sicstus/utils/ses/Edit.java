package se.melnenex.sicstus.utils.ses;

import se.melnenex.sicstus.utils.Utils;

/** A diff edit operation.  A diff edit operation always
 * affects a span [a,a+n[ of elements of a and/or span [b,b+n[ of elements of b.
 *
 * ses = shortest edit script
 *
 */
public class Edit {

    Op iOp;
    int iOffset;
    int iLength;

    public Edit(final Op op, final int offset, final int length) {
        iOp = op;
        iOffset = offset;
        iLength = length;
    }

    /* (non-Javadoc)
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        if (iOp != null) {
            return "Edit "
                + "[op=" 
                + iOp
                + ", off=" 
                + iOffset
                + ", len=" 
                + iLength
                + " " 
                + ( iOp == Op.INSERT
                    ? "in b[]"
                    : "in a[]" )
                + "]";
        } else {
            // An edit with no op prints without offsets.
            return "Edit [op=null]";
        }
    }

    /** Show as SES operation
     *
     * @param a sequence a which op applies to
     * @param b sequence b which op applies to (unused if iOp==DELETE)
     * @return
     */
    public String toString (final CharSequence a,
                            final CharSequence b) {
        try {
            if (iOp != null) {
                // INSERT takes its offset in b; EQUAL and DELETE take it in a.
                final CharSequence s = (iOp == Op.INSERT 
                            ? b.subSequence(iOffset, iOffset + iLength)
                            : a.subSequence(iOffset, iOffset + iLength));
                switch(iOp) {
                case EQUAL: return ("= \"" + s + "\"");
                case DELETE: return ("- \"" + s + "\"");
                case INSERT: return ("+ \"" + s + "\"");
                }
                assert(false);
            }
        } catch(final IndexOutOfBoundsException e) {
            // A span outside the sequences falls through to the short form below.
            assert(Utils.unexpected());
        }
        return "diff_edit [op=" + iOp + "]";
    }

    /** Semantics of inverting an edit operation.
     *
     *  That is, returns a new edit operation that would invert the change.
     *  E.g. if applying the input operation gives field[off .. off+len[ = yyy
     *   ( previous value was xxx )
     *  then the returned operation  gives     field[off .. off+len[ = xxx
     *    ( previous value would be yyy )
     *
     * @param aOffset offset where this op_edit in sequence a
     * @param bOffset offset where this op_edit in sequence b
     * @return new operation that inverts the change of the original operation
     */
    public Edit inverted(final int aOffset, 
                         final int bOffset) {
        // For EQUAL and DELETE the offset must be aOffset, and for INSERT it must be bOffset. The
        // result is meant for the swapped roles of a and b.
        switch (iOp) {
        case EQUAL:
            assert(iOffset == aOffset);
            // Swapping roles turns kept a text into kept b text at bOffset.
            return new Edit(Op.EQUAL, bOffset, iLength);
        case DELETE:
            assert(iOffset == aOffset);
            return new Edit(Op.INSERT, iOffset, iLength);
        case INSERT:
            assert(iOffset == bOffset);
            return new Edit(Op.DELETE, iOffset, iLength);
        }
        assert(false);
        return this;
    }



    /**
     * @return the op
     */
    public Op getOp() {
        return iOp;
    }
    /**
     * @return the offset
     */
    public int getOffset() {
        return iOffset;
    }
    /**
     * @param offset the offset to set
     */
    void setOffset(final int offset) {
        iOffset = offset;
    }

    /**
     * @return the length
     */
    public int getLength() {
        return iLength;
    }

    /**
     * @param length the length to set
     */
    void setLength(final int length) {
        iLength = length;
    }

}
