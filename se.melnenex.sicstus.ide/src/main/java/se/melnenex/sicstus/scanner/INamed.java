/*
 * Anything that can report its name.
 */
package se.melnenex.sicstus.scanner;

public interface INamed {

    IName getName();

}
