/*
 * Marker type for compound terms; it adds no members to ITerm.
 */
package se.melnenex.sicstus.core;

public interface ICompoundTerm extends ITerm {

}
