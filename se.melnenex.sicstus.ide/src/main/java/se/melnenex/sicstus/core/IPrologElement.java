package se.melnenex.sicstus.core;

/**
 * Represents an element of a Prolog program.
 * 
 */
public interface IPrologElement {
}
