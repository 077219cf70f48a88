package se.melnenex.sicstus.editor;

import org.eclipse.jface.text.IRegion;

import se.melnenex.sicstus.core.IPrologLoadUnitHandle;
import se.melnenex.sicstus.core.model.PrologLoadUnitModel;

/**
 * Hyperlink to a load unit (e.g. the file of a load directive); opening it opens the unit.
 */
public class UnitReferenceHyperlink
    extends ElementReferenceHyperlink<IPrologLoadUnitHandle>
{
    public UnitReferenceHyperlink(IRegion linkRegion, IPrologLoadUnitHandle unit, PrologLoadUnitModel referringModel)
    {
        super(linkRegion, unit, null, referringModel);
    }

    @Override
    public void open()
    {
        PrologEditor.openUnitInEditor(getElementRef(), true /*activate*/);
    }
}
