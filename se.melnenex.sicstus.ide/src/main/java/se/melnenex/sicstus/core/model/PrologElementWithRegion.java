/*
 * Wraps a Prolog element through WrappedPrologElement and attaches one region, fixed at
 * construction and returned by getRegion.
 */
package se.melnenex.sicstus.core.model;

import org.eclipse.jface.text.IRegion;

import se.melnenex.sicstus.core.IPrologElement;

public class PrologElementWithRegion
extends
	WrappedPrologElement
implements
	IPrologElementWithRegion
{
	private final IRegion iRegion;

	public PrologElementWithRegion(
			IPrologElement aElement,
			IRegion aRegion)
	{
		super(aElement);
		iRegion = aRegion;
	}
	
	@Override
	public IRegion getRegion() {
		return iRegion;
	}

}
