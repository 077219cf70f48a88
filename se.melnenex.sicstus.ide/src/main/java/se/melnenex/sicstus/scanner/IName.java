/*
 * A comparable name exposed as code points, with substring, prefix, last-index and concatenation
 * operations. equals and hashCode are redeclared so implementations supply value equality.
 * EMPTY_ARRAY is a shared zero-length array.
 */
package se.melnenex.sicstus.scanner;

public interface IName extends INamed, Comparable<IName> {
    IName[] EMPTY_ARRAY = new IName[0];

    String getString();

    int[] getCodes();

    int codePointAt(int index);

    int codePointCount();

    int lastIndexOf(int codePoint);

    IName subname(int i);

    IName subname(int i, int length);

    boolean startsWith(IName prefix);

    boolean isEmpty();

    IName concat(IName suffix);

    @Override
    boolean equals(Object object);

    @Override
    int hashCode();

    boolean isStatic();
}
