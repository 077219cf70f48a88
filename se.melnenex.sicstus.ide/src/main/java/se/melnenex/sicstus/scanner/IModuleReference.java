/*
 * A Prolog element naming a module together with the handle of its load unit.
 */
package se.melnenex.sicstus.scanner;

import se.melnenex.sicstus.core.IPrologElement;
import se.melnenex.sicstus.core.IPrologLoadUnitHandle;

public interface IModuleReference extends IPrologElement {
    IName getName();

    IPrologLoadUnitHandle getUnit();

}
