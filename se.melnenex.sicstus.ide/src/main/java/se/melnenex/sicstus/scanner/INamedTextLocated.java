/*
 * A text-located element that also reports the offset and length of its name as a text region.
 */
package se.melnenex.sicstus.scanner;

import org.eclipse.jface.text.IRegion;

public interface INamedTextLocated extends ITextLocated {

    IRegion getNameRegion();

}
