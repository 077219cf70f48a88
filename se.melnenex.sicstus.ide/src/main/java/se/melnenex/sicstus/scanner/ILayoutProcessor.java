/*
 * A callback handed a layout token node, which answers with a boolean.
 */
package se.melnenex.sicstus.scanner;

public interface ILayoutProcessor {
    boolean processLayout(CSTNodeTokenLayout node);
}
