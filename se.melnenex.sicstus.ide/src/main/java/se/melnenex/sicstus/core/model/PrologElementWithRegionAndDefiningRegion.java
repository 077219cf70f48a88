/*
 * Adds a defining region to PrologElementWithRegion, so one wrapped element exposes both its
 * region and its defining region.
 */
package se.melnenex.sicstus.core.model;

import org.eclipse.jface.text.IRegion;

import se.melnenex.sicstus.core.IPrologElement;

public class PrologElementWithRegionAndDefiningRegion
extends
	PrologElementWithRegion
implements
	IPrologElementWithDefiningRegion
{

	private final IRegion iDefiningRegion;

	public PrologElementWithRegionAndDefiningRegion(
			IRegion aRegion,
			IRegion aDefiningRegion,
			IPrologElement aElement)
	{
		// The constructor takes the regions first and the element last, the reverse of the
		// superclass order, so callers must not swap them.
		super(aElement, aRegion);
		iDefiningRegion = aDefiningRegion;
	}
	@Override
	public IRegion getDefiningRegion() {
		return iDefiningRegion;
	}
}
