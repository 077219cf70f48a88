/*
 * A variable term that can report whether its name is anonymous.
 */
package se.melnenex.sicstus.core;

/**
 * A Variable
 */
public interface IVariableTerm extends ITerm {

    boolean hasAnonymousName();

}
