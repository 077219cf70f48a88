/*
 * Exposes a text region together with its offset, length and exclusive end.
 */
package se.melnenex.sicstus.scanner;

import org.eclipse.jface.text.IRegion;

public interface ITextLocated {

	IRegion getRegion();

	int getOffset();

	int getLength();

	int getExclusiveEnd();
	
}
