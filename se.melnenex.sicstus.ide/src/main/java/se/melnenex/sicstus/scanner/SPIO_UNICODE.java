package se.melnenex.sicstus.scanner;

import java.util.concurrent.ConcurrentHashMap;

import com.ibm.icu.lang.UCharacter;
import com.ibm.icu.lang.UCharacterCategory;

/**
 * Unicode character classification for the scanner, fixed to one major version of the Unicode
 * standard. A code point is a non-private abstract character when it was assigned in that version
 * or earlier and is neither private use, a surrogate nor unassigned (which includes the
 * noncharacters).
 */
public final class SPIO_UNICODE
{
    private static final ConcurrentHashMap<Integer, SPIO_UNICODE> INSTANCES = new ConcurrentHashMap<Integer, SPIO_UNICODE>();

    private final int iMajorVersion;

    private SPIO_UNICODE(int majorVersion)
    {
        iMajorVersion = majorVersion;
    }

    /**
     * @param majorVersion the Unicode major version whose assignments count, e.g. 5 or 15
     */
    public static SPIO_UNICODE getInstance(int majorVersion)
    {
        return INSTANCES.computeIfAbsent(majorVersion, SPIO_UNICODE::new);
    }

    public int getMajorVersion()
    {
        return iMajorVersion;
    }

    public boolean spio_unicode_non_private_abstract_char(int codePoint)
    {
        if (codePoint < 0 || codePoint > UCharacter.MAX_VALUE) {
            return false;
        }
        switch (UCharacter.getType(codePoint)) {
        case UCharacterCategory.PRIVATE_USE:
        case UCharacterCategory.SURROGATE:
        case UCharacterCategory.UNASSIGNED:
            return false;
        default:
            return UCharacter.getAge(codePoint).getMajor() <= iMajorVersion;
        }
    }
}
