/*
 * Hyperlink for an element whose defining region in the referring unit is already known, so
 * opening it just places the caret there. The public constructors take either a referring unit or
 * a referring model, and both route to the private one.
 */
package se.melnenex.sicstus.editor;

import org.eclipse.jface.text.IRegion;
import org.eclipse.jface.text.Region;

import se.melnenex.sicstus.core.IPrologElement;
import se.melnenex.sicstus.core.IPrologLoadUnitHandle;
import se.melnenex.sicstus.core.model.PrologLoadUnitModel;
import se.melnenex.sicstus.utils.Utils;

public
class ElementRegionHyperlink<E extends IPrologElement>
extends ElementReferenceHyperlink<E>
{
    private final IRegion iDefiningRegion;

    private
    ElementRegionHyperlink(IRegion linkRegion, 
                           E       elementRef,
                           IRegion definingRegion,
                           IPrologLoadUnitHandle referringUnit,
                           PrologLoadUnitModel   referringModel) {
        super(linkRegion, elementRef, referringUnit, referringModel);
        // A defining region is required, since getOpenRegion dereferences it without a check.
        assert Utils.invariant(definingRegion != null);
        iDefiningRegion = definingRegion;
    }
    
    public
    ElementRegionHyperlink(IRegion linkRegion, 
                           E       elementRef,
                           IRegion definingRegion,
                           IPrologLoadUnitHandle referringUnit) {
        this(linkRegion, elementRef, definingRegion, referringUnit, null);
    }
    public
    ElementRegionHyperlink(IRegion linkRegion, 
                           E       elementRef,
                           IRegion definingRegion,
                           PrologLoadUnitModel   referringModel) {
        this(linkRegion, elementRef, definingRegion, null, referringModel);
    }

    public void
    open() {
        PrologLoadUnitModel model = getReferringModel();
        // Opening goes through the referring model's unit. When getReferringModel returns null,
        // nothing is opened.
        if (model != null) {
            PrologEditor.openUnitInEditor(model.getUnit(), getOpenRegion(), true);
        }
    }
    
    public Region
    getOpenRegion() {
        // Zero length puts the caret at the start of the definition instead of selecting it. For
        // example, a definition at (120,30) opens at (120,0).
        return new Region(getDefiningRegion().getOffset(), 0);
    }

    public IRegion
    getDefiningRegion() {
        return iDefiningRegion;
    }

}
