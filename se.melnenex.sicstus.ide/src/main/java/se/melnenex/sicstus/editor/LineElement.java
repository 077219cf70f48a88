package se.melnenex.sicstus.editor;

import org.eclipse.jface.text.IRegion;

import se.melnenex.sicstus.core.IPrologLoadUnitHandle;

/**
 * The line of a search match: the unit it is in, the region of the match and the text of its
 * line.
 */
public class LineElement {

    private final IPrologLoadUnitHandle fParent;
    private final IRegion fRegion;
    private final String fLineContents;

    public LineElement(IPrologLoadUnitHandle parent, IRegion region, String lineContents) {
        fParent = parent;
        fRegion = region;
        fLineContents = lineContents;
    }

    public IPrologLoadUnitHandle getParent() {
        return fParent;
    }

    public IRegion getRegion() {
        return fRegion;
    }

    public String getContents() {
        return fLineContents;
    }

    @Override
    public String toString() {
        return fLineContents;
    }
}
