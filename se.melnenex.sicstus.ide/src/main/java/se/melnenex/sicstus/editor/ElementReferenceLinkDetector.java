/*
 * Finds the Prolog element under the pointer and turns it into at most one editor hyperlink. It
 * looks up the cached load-unit model for the document and asks it for the reference at the
 * hovered offset under a five-second timeout monitor. It then peels wrapper elements to collect
 * the region to underline, the region where the element is defined, and the innermost element. The
 * innermost element's type picks the hyperlink class, and the result is either a one-element array
 * or null.
 */
package se.melnenex.sicstus.editor;

import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IRegion;
import org.eclipse.jface.text.ITextViewer;
import org.eclipse.jface.text.hyperlink.AbstractHyperlinkDetector;
import org.eclipse.jface.text.hyperlink.IHyperlink;

import se.melnenex.sicstus.core.IPrologElement;
import se.melnenex.sicstus.core.IPrologLoadUnitHandle;
import se.melnenex.sicstus.core.model.IPrologElementWithDefiningRegion;
import se.melnenex.sicstus.core.model.IPrologElementWithRegion;
import se.melnenex.sicstus.core.model.IWrappedPrologElement;
import se.melnenex.sicstus.core.model.PrologLoadUnitModel;
import se.melnenex.sicstus.core.model.PrologLoadUnitModelManager;
import se.melnenex.sicstus.scanner.DirectiveReference;
import se.melnenex.sicstus.scanner.IExternalSymbolReference;
import se.melnenex.sicstus.scanner.IModuleReference;
import se.melnenex.sicstus.scanner.IQualifiedFunctorReference;
import se.melnenex.sicstus.scanner.IQualifiedFunctorReferenceHaver;
import se.melnenex.sicstus.scanner.IVariableReference;
import se.melnenex.sicstus.utils.Utils;

public
class ElementReferenceLinkDetector
extends AbstractHyperlinkDetector
{

    /**
     * Timeout in milliseconds for the model lookup in detectHyperlinks.
     */
    private static final long TIMEOUT = 5 * 1000; // 5s

    public
    ElementReferenceLinkDetector() {
        assert Utils.noop();
    }

    /**
     * @post result == null || result.length == 1
     * @see org.eclipse.jface.text.hyperlink.IHyperlinkDetector#detectHyperlinks(org.eclipse.jface.text.ITextViewer, org.eclipse.jface.text.IRegion, boolean)
     */
    public IHyperlink[]
    detectHyperlinks(ITextViewer textViewer, IRegion region,
                     boolean canShowMultipleHyperlinks) {
        if (region == null || textViewer == null) {
            return null;
        }
        IDocument document = textViewer.getDocument();
        if(document == null) {
            return null;
        }
        PrologLoadUnitModel model;
        PrologEditor adapter;
        // The editor's own cached model is used when editor models are enabled and this detector
        // adapts to a PrologEditor; otherwise the manager's cache for the document is tried. If
        // the editor path is taken and its cached model is null, the manager is not consulted, and
        // no link results.
        if (PrologEditor.useEditorModels()
                && (adapter = getAdapter(PrologEditor.class)) != null) {
            model = adapter.getCachedModel();
        }else {
            model = PrologLoadUnitModelManager.tryGetCachedModel(document);
        }
        
        if (model == null) {
            return null;
        }

        // Only the start of the hovered region is used; its length is ignored.
        int offset = region.getOffset();
        IRegion hoverRegion = null;
        IPrologElement element = model.getReferenceAt(offset,
                                                      Utils.createTimeoutProgressMonitor(TIMEOUT));
        IRegion definingRegion = null;
        boolean newWay = false;

        if (newWay) {
            while (element instanceof IPrologElementWithRegion) {
                IPrologElementWithRegion tmpEl = (IPrologElementWithRegion)element;
                hoverRegion = tmpEl.getRegion();
                assert element != tmpEl.getElement();
                element = tmpEl.getElement();
            }
        } else {
            {
                // Walks the wrapper chain from the outside in and keeps the region of the first
                // wrapper that carries one, so an outer region wins over inner ones. For example,
                // a wrapper with region (10,4) around one with (12,2) gives hoverRegion (10,4).
                // The innermost, unwrapped element is never inspected for a region.
                IPrologElement tmp = element;
                while (hoverRegion == null && tmp instanceof IWrappedPrologElement) {
                    if (tmp instanceof IPrologElementWithRegion) {
                        hoverRegion = ((IPrologElementWithRegion)tmp).getRegion();    
                    }
                    tmp = ((IWrappedPrologElement)tmp).getElement();
                }
            }

            {
                // Same walk for the defining region, done separately because the hover region and
                // the defining region can come from different wrappers.
                IPrologElement tmp = element;
                while (definingRegion == null && tmp instanceof IWrappedPrologElement) {
                    if (tmp instanceof IPrologElementWithDefiningRegion) {
                        definingRegion = ((IPrologElementWithDefiningRegion)tmp).getDefiningRegion();
                    }
                    tmp = ((IWrappedPrologElement)tmp).getElement();
                }
            }
            
            // Unwrap down to the innermost element
            while (element instanceof IWrappedPrologElement) {
                IPrologElement tmp = ((IWrappedPrologElement)element).getElement();
                element = tmp;
            }
            
        }//else !newWay

        if (element != null) {
            // An element without a hover region gets no link, since there is nothing to underline.
            if (hoverRegion == null) {
                return null;
            }
            IHyperlink hyperLink = null;

            IQualifiedFunctorReference predRef = null;
            // Branch order matters: an element implementing several of these interfaces is handled
            // by the first matching branch, so a qualified functor reference is always treated as
            // a predicate link.
            if (element instanceof IQualifiedFunctorReference) {                
                predRef = (IQualifiedFunctorReference)element;
            }

            if (predRef != null) {
                // With a known definition the link jumps straight to that region; otherwise the
                // predicate-specific hyperlink is used.
                if (definingRegion != null) {
                    hyperLink = new ElementRegionHyperlink<IQualifiedFunctorReference>(hoverRegion, predRef, definingRegion, model);
                }else {
                    hyperLink = new PredicateReferenceHyperlink(hoverRegion, predRef, model);
                }
            }else if (element instanceof IPrologLoadUnitHandle) {
                IPrologLoadUnitHandle unit = (IPrologLoadUnitHandle)element;                            
                hyperLink = new UnitReferenceHyperlink(hoverRegion, unit, model);

            }else if (element instanceof IVariableReference) {
                IVariableReference varRef = (IVariableReference)element;
                // Variables and directives get a link only when a defining region was found.
                // Otherwise hyperLink stays null and null is returned.
                if (definingRegion != null) {
                    hyperLink = new VariableReferenceHyperlink(hoverRegion, varRef, definingRegion, model);
                }
            }else if (element instanceof IModuleReference) {
                    
                IModuleReference modRef = (IModuleReference)element;

                hyperLink = new ModuleReferenceHyperlink(hoverRegion, modRef, model);               


            }else if (element instanceof DirectiveReference) {
                DirectiveReference directiveReference = (DirectiveReference)element;
                if (definingRegion != null) {
                    hyperLink = new ElementRegionHyperlink<DirectiveReference>(hoverRegion, directiveReference, definingRegion, model);
                }
                assert Utils.noop();
            }else if (element instanceof IExternalSymbolReference) {
                IExternalSymbolReference symRef = (IExternalSymbolReference)element;
                hyperLink = new ExternalReferenceHyperlink(hoverRegion, symRef, model);
            }else if (element instanceof IQualifiedFunctorReferenceHaver) {
                if (definingRegion != null) {
                    hyperLink = new ElementRegionHyperlink<IQualifiedFunctorReference>(hoverRegion, ((IQualifiedFunctorReferenceHaver)element).getPredRef(), definingRegion, model);
                } else {
                    hyperLink = new PredicateReferenceHyperlink(hoverRegion, ((IQualifiedFunctorReferenceHaver)element).getPredRef(), model);
                }
            }else {
                assert Utils.happens();
            }//elementClass
            
            // The result is a single-element array regardless of canShowMultipleHyperlinks.
            if (hyperLink != null) {
                return new IHyperlink[]{ hyperLink };
            }
            
        } //element != null

        return null;
    }//detectHyperlinks

}//ElementReferenceLinkDetector
