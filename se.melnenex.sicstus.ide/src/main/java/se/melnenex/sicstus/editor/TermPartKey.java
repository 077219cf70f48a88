package se.melnenex.sicstus.editor;

import se.melnenex.sicstus.scanner.Term;

/**
 * Names one part of a term, such as the token of its functor or of one of its separators, by the
 * term and the index of the part, as a key for the layout recorded at the end of that part.
 */
public final class TermPartKey
{
    private final Term iTerm;
    private final int iPartIndex;

    private TermPartKey(Term term, int partIndex)
    {
        iTerm = term;
        iPartIndex = partIndex;
    }

    public static TermPartKey valueOf(Term term, int partIndex)
    {
        return new TermPartKey(term, partIndex);
    }

    public Term getTerm()
    {
        return iTerm;
    }

    public int getPartIndex()
    {
        return iPartIndex;
    }

    @Override
    public int hashCode()
    {
        return 31 * System.identityHashCode(iTerm) + iPartIndex;
    }

    @Override
    public boolean equals(Object obj)
    {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof TermPartKey)) {
            return false;
        }
        final TermPartKey other = (TermPartKey) obj;
        return iTerm == other.iTerm && iPartIndex == other.iPartIndex;
    }

    @Override
    public String toString()
    {
        return "TermPartKey [" + iTerm + ", " + iPartIndex + "]";
    }
}
