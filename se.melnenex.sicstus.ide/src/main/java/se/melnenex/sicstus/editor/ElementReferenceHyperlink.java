/*
 * Base class for editor hyperlinks that point from a spot in a Prolog source unit to a Prolog
 * element. The constructor stores the clickable region, the element and the link's origin. The
 * referring model is held only through a PrologLoadUnitModelSoftReference, and the referring unit
 * falls back to that model's unit when it is not passed directly. Subclasses implement open() and
 * read the element, unit and model back through the getters.
 */
package se.melnenex.sicstus.editor;

import org.eclipse.jface.text.IRegion;
import org.eclipse.jface.text.hyperlink.IHyperlink;

import se.melnenex.sicstus.core.IPrologElement;
import se.melnenex.sicstus.core.IPrologLoadUnitHandle;
import se.melnenex.sicstus.core.IPrologLoadUnitModelReference;
import se.melnenex.sicstus.core.PrologLoadUnitModelSoftReference;
import se.melnenex.sicstus.core.model.PrologLoadUnitModel;
import se.melnenex.sicstus.scanner.PredicateReference;
import se.melnenex.sicstus.utils.Utils;

public abstract
class ElementReferenceHyperlink<E extends IPrologElement>
implements IHyperlink {
    
    protected final IRegion linkRegion;
    private final E elementRef;
    protected final PredicateReference predRef;

    private final IPrologLoadUnitHandle referringUnit;
    private final IPrologLoadUnitModelReference referringModelReference;


    protected
    ElementReferenceHyperlink(IRegion linkRegion, 
                              E      elementRef,
                              IPrologLoadUnitHandle referringUnit,
                              PrologLoadUnitModel   referringModel) {
        assert linkRegion != null;
        assert elementRef != null;
        this.linkRegion = linkRegion;
        // predRef is set only when the element is a PredicateReference. For every other element
        // type it stays null, so subclasses must check it before use.
        if (elementRef instanceof PredicateReference) {
            this.predRef = (PredicateReference)elementRef;
        }else {
            this.predRef = null;
        }
        this.elementRef = elementRef;
        // The model is reached later only through this reference. Without a model no reference is
        // kept, and getReferringModel then returns null.
        if (referringModel != null) {
            referringModelReference = new PrologLoadUnitModelSoftReference(referringModel); 
        }else {
            referringModelReference = null;
        }
        // A unit passed in explicitly takes precedence, and the model's unit is only a fallback.
        // When neither a unit nor a model is given, referringUnit ends up null.
        if (referringUnit == null && referringModel != null) {
            referringUnit = referringModel.getUnit();
        }
        this.referringUnit = referringUnit;
    }

    /**
     * @see org.eclipse.jface.text.hyperlink.IHyperlink#getHyperlinkRegion()
     */
    public final IRegion
    getHyperlinkRegion() {
        return linkRegion;
    }

    /**
     * @see org.eclipse.jface.text.hyperlink.IHyperlink#open()
     */
    public abstract void
    open();

    /**
     * @see org.eclipse.jface.text.hyperlink.IHyperlink#getHyperlinkText()
     */
    public String
    getHyperlinkText() {
        // No text by default. ExternalReferenceHyperlink overrides this.
        return null;
    }

    /**
     * @see org.eclipse.jface.text.hyperlink.IHyperlink#getTypeLabel()
     */
    public final String
    getTypeLabel() {
        /* 
         * Not expected to be called.
         */
        assert Utils.unexpected();
        return null;
    }

    public E
    getElementRef() {
        return elementRef;
    }

    protected IPrologLoadUnitModelReference
    getReferringModelReference() {
        return referringModelReference;
    }

    /**
     * @return null if the model is not available.
     */
    public PrologLoadUnitModel
    getReferringModel() {
        IPrologLoadUnitModelReference ref = getReferringModelReference();
        if (ref != null) {
            // Whatever the reference's get returns is passed through unchanged.
            return ref.get();
        }else {
            return null;
        }
    }

    /**
     * @return may be null.
     */
    public IPrologLoadUnitHandle
    getReferringUnit() {
        return referringUnit;
    }
}
