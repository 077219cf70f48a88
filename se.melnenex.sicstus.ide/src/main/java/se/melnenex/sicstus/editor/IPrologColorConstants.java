/*
 * Empty interface that declares no constants and no methods.
 */
package se.melnenex.sicstus.editor;

public interface IPrologColorConstants {
}
