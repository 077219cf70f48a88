/*
 * Decides what a double-click selects in the Prolog editor, using the cached load-unit model. A
 * click on a comment's start or end delimiter selects the whole comment. Otherwise the word
 * element at the click is looked up, and the narrowest matching part of its syntax node is
 * selected: the functor name, the end token, a number's sign or digits, or a bracketed term, with
 * the whole element as the fallback. Without a model, or when nothing applies, the platform's
 * DefaultTextDoubleClickStrategy handles the click.
 */
package se.melnenex.sicstus.editor;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.jface.text.DefaultTextDoubleClickStrategy;
import org.eclipse.jface.text.IRegion;
import org.eclipse.jface.text.ITextDoubleClickStrategy;
import org.eclipse.jface.text.ITextViewer;

import se.melnenex.sicstus.core.model.PrologLoadUnitModel;
import se.melnenex.sicstus.core.model.PrologLoadUnitModelManager;
import se.melnenex.sicstus.core.model.PrologModelCSTNode;
import se.melnenex.sicstus.core.model.PrologModelComment;
import se.melnenex.sicstus.core.model.PrologModelElement;
import se.melnenex.sicstus.core.model.PrologModelWord;
import se.melnenex.sicstus.ide.plugin.PluginLog;
import se.melnenex.sicstus.scanner.CSTNode;
import se.melnenex.sicstus.scanner.CSTNodeBracketed;
import se.melnenex.sicstus.scanner.CSTNodeNumber;
import se.melnenex.sicstus.scanner.CSTNodeTerm;
import se.melnenex.sicstus.scanner.CSTNodeTokenComment;
import se.melnenex.sicstus.scanner.CSTNodeTokenEnd;
import se.melnenex.sicstus.scanner.Token;
import se.melnenex.sicstus.utils.Utils;

public class PrologDoubleClickStrategy implements ITextDoubleClickStrategy {
    
    
    /**
     * Created on the first fallback and reused afterwards.
     */
    private DefaultTextDoubleClickStrategy defaultStrategy;
    
    private final PrologEditor iEditor;
    
    public PrologDoubleClickStrategy(PrologEditor editor)
    {
        assert editor != null;
        iEditor = editor;
    }
    
    private void defaultDoubleClick(ITextViewer part)
    {
        if (defaultStrategy == null)
        {
            defaultStrategy = new DefaultTextDoubleClickStrategy();
        }
        defaultStrategy.doubleClicked(part);
    }

    /**
     * {@inheritDoc}
     * <p>
     * If the click was in a comment: select comment.
     * <p>
     * Otherwise: select the closest atom, string, number or variable.
     */
    @Override
    public void doubleClicked(ITextViewer part)
    {
        // The start of the current selection is taken as the clicked offset.
        final int pos = part.getSelectedRange().x;
        
        final PrologLoadUnitModel model;
        // The model comes from the editor when editor models are enabled, else from the manager
        // cache; with no cached model the default word selection is used.
        if (PrologEditor.useEditorModels())
        {
            model = iEditor.getCachedModel();
        }
        else
        {
            model = PrologLoadUnitModelManager.tryGetCachedModel(part.getDocument());
        }
        if (model == null)
        {
            defaultDoubleClick(part);
            return;
        }
        
        PrologModelElement commentElement;
        // Comments are checked first, so a click in a comment never reaches the word lookup below.
        // A comment element that is not a PrologModelComment, or a click in the comment body
        // rather than on a delimiter, gets the default selection.
        if ((commentElement = model.getComment(pos)) != null)
        {
            if (commentElement instanceof PrologModelComment)
            {
                // Make sure click (not dc) was in comment start or end
                final CSTNodeTokenComment commentNode = ((PrologModelComment) commentElement).getNode();
                if (Utils.contains(commentNode.getCommentStartRegion(), pos) || 
                    Utils.contains(commentNode.getCommentEndRegion(), pos))
                {
                    final int offset = commentElement.getOffset();
                    final int length = commentElement.getLength();
                    // A negative offset or zero length is not selected and falls through to the
                    // default strategy.
                    if (offset >= 0 && length > 0)
                    {
                        part.setSelectedRange(offset, length);
                        return;
                    }
                    else
                    {
                        assert Utils.unexpected();
                    }
                }
            }
            defaultDoubleClick(part);
            return;
        }
        
        PrologModelElement element;
        try
        {
            // A CoreException is logged and treated as if no word were found.
            element = model.getElement(pos, PrologModelWord.KIND);
        }
        catch (CoreException e)
        {
            PluginLog.logError(e);
            element = null;
        }
        if (element != null)
        {
            assert Utils.expect(element.getModel() == model);
            
            CSTNode cst = null;
            
            if (element instanceof PrologModelCSTNode)
            {
                assert Utils.happens();
                PrologModelCSTNode modelCSTNode = (PrologModelCSTNode) element;
                cst = modelCSTNode.getNode();
            }
            
            // An offset of -1 means no candidate yet, and each check below runs only while it is
            // still -1, giving the order name, end token, number, bracketed term. Each test is
            // half-open: for a name at offset 10 with length 3, clicks at 10 to 12 match and 13
            // does not.
            int offset = -1, length = 0;
            
            if (cst instanceof CSTNodeTerm)
            {
                CSTNodeTerm cstTerm = (CSTNodeTerm) cst;
                IRegion region;
                
                // Start with atom
                if ((region = cstTerm.getNameRegion()) != null)
                {
                    if (region.getOffset() <= pos && pos < region.getOffset() + region.getLength())
                    {
                        offset = region.getOffset();
                        length = region.getLength();
                    }
                }
                // Then functional end
                if (offset == -1)
                {
                    CSTNodeTokenEnd endNode = cstTerm.getEndNode();
                    if (endNode != null)
                    {
                        if (endNode.getOffset() <= pos && pos < endNode.getOffset() + endNode.getLength())
                        {
                            offset = endNode.getOffset();
                            length = endNode.getLength();
                        }
                    }
                }
                // Then numbers
                if (offset == -1)
                {
                    // The sign and the digits of a number are separate targets: for -42 with the
                    // sign at offset 5 and the digits at 6 with length 2, a click at 5 selects
                    // only the sign, and a click at 6 or 7 selects 42.
                    if (cstTerm instanceof CSTNodeNumber)
                    {
                        CSTNodeNumber cstNumber = (CSTNodeNumber) cstTerm;
                        final Token negToken = cstNumber.getNegationToken();
                        final Token numberToken = cstNumber.getNumberToken();
                        if (negToken != null && negToken.getOffset() <= pos && pos < negToken.getOffset() + negToken.getLength())
                        {
                            offset = negToken.getOffset();
                            length = negToken.getLength();
                        }
                        else if (numberToken != null && numberToken.getOffset() <= pos && pos < numberToken.getOffset() + numberToken.getLength())
                        {
                            offset = numberToken.getOffset();
                            length = numberToken.getLength();
                        }
                    }
                }
                if (offset == -1)
                {
                    // A bracketed term is selected whole when the click falls anywhere inside it
                    // and no name, end or number token has matched first.
                    if (cstTerm instanceof CSTNodeBracketed)
                    {
                        CSTNodeBracketed bracketed = (CSTNodeBracketed) cstTerm;
                        if (bracketed != null && bracketed.getOffset() <= pos && pos < bracketed.getOffset() + bracketed.getLength())
                        {
                            offset = bracketed.getOffset();
                            length = bracketed.getLength();
                        }
                    }
                }
            }
            // Falls back to the whole model element; if that element also reports offset -1, the
            // default strategy runs instead.
            if (offset == -1)
            {
                offset = element.getOffset();
                length = element.getLength();
            }
            if (offset == -1)
            {
                defaultDoubleClick(part);
            }
            else
            {
                part.setSelectedRange(offset, length);
            }
        }
        else
        {
            defaultDoubleClick(part);
            return;
        }

    }
}
