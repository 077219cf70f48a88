/*
 * Search match for a file or Prolog load unit that also carries the LineElement it was found on
 * and remembers its first location. The first setOffset or setLength call snapshots the location,
 * so getOriginalOffset and getOriginalLength keep reporting it after later moves.
 */
package se.melnenex.sicstus.editor;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.Assert;
import org.eclipse.jface.text.IRegion;
import org.eclipse.jface.text.Region;
import org.eclipse.search.ui.text.Match;

import se.melnenex.sicstus.core.IPrologLoadUnitHandle;
import se.melnenex.sicstus.utils.Utils;

public class FileMatch extends Match {

	private final LineElement fLineElement;

	private Region fOriginalLocation= null;

	public FileMatch(IFile element, IRegion region, LineElement lineElement) {
		super(element, region.getOffset(), region.getLength());
		Assert.isLegal(lineElement!= null);
		fLineElement= lineElement;
	}

	public FileMatch(IPrologLoadUnitHandle unit, IRegion region, LineElement lineElement) {
		// Unlike the IFile constructor, this one does not check lineElement. With null,
		// isFileSearch_ returns true.
		super(unit, region.getOffset(), region.getLength());
		fLineElement= lineElement;
	}
	
	@Override
	public void setOffset(int offset) {
	    assert Utils.tellme();
		// The snapshot is taken only before the first change. For example, a match at (10,5) moved
		// by setOffset(14) and then setLength(3) still reports an original of (10,5).
		if (fOriginalLocation == null)
			fOriginalLocation= new Region(getOffset(), getLength());

		super.setOffset(offset);
	}

	@Override
	public void setLength(int length) {
	    assert Utils.tellme();
		if (fOriginalLocation == null)
			fOriginalLocation= new Region(getOffset(), getLength());

		super.setLength(length);
	}

	/**
	 * @return the original offset
	 */
	public int getOriginalOffset() {
	    assert Utils.tellme();
		if (fOriginalLocation != null)
			return fOriginalLocation.getOffset();
		return getOffset();
	}

	/**
	 * @return the original length
	 */
	public int getOriginalLength() {
	    assert Utils.tellme();
		if (fOriginalLocation != null)
			return fOriginalLocation.getLength();
		return getLength();
	}

	public LineElement getLineElement() {
	       assert Utils.invariant(fLineElement != null);
		return fLineElement;
	}

	public IPrologLoadUnitHandle getUnit() {

		// The cast assumes the element is a load-unit handle, as set by the second constructor.
		return (IPrologLoadUnitHandle) getElement();
	}

	public boolean isFileSearch_() {
		if (fLineElement == null)
			return true;
		return false;
	}

}
