/*
 * A Prolog element naming an external symbol together with a language name.
 */
package se.melnenex.sicstus.scanner;

import se.melnenex.sicstus.core.IPrologElement;

public interface IExternalSymbolReference extends IPrologElement {
    IName getName();

    IName getLanguage();
}
