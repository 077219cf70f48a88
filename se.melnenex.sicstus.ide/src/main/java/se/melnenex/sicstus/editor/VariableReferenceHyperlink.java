package se.melnenex.sicstus.editor;

import org.eclipse.jface.text.IRegion;

import se.melnenex.sicstus.core.model.PrologLoadUnitModel;
import se.melnenex.sicstus.scanner.IVariableReference;

/**
 * Hyperlink from a variable to its defining occurrence in the referring model's unit.
 */
public class VariableReferenceHyperlink
    extends ElementRegionHyperlink<IVariableReference>
{
    public VariableReferenceHyperlink(IRegion linkRegion, IVariableReference varRef, IRegion definingRegion,
                                      PrologLoadUnitModel referringModel)
    {
        super(linkRegion, varRef, definingRegion, referringModel);
    }
}
