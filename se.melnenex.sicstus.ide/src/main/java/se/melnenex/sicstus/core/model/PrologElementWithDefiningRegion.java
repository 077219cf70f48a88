/*
 * Wraps a Prolog element through WrappedPrologElement and adds a defining region, fixed at
 * construction and returned unchanged by getDefiningRegion.
 */
package se.melnenex.sicstus.core.model;

import org.eclipse.jface.text.IRegion;

import se.melnenex.sicstus.core.IPrologElement;

public class PrologElementWithDefiningRegion
extends
	WrappedPrologElement
implements
	IPrologElementWithDefiningRegion
{

	private final IRegion iDefiningRegion;

	public PrologElementWithDefiningRegion(
			final IPrologElement aElement,
			final IRegion aDefiningRegion)
	{
		super(aElement);
		iDefiningRegion = aDefiningRegion;
	}
	@Override
	public IRegion getDefiningRegion() {
		return iDefiningRegion;
	}
}
