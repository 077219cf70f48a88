/*
 * Declares an empty class with no members or behavior.
 */
package se.melnenex.sicstus.core;

public class IProject {
}
