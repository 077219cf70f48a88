/*
 * Collects the regions of concrete syntax tree nodes that touch or overlap the current selection.
 * Given a model, it takes the element at the selection start, gets its bracketed syntax tree and
 * walks it with a visitor. Each overlapping node adds its region to the caller's enclosingRegions
 * list and lets the walk continue, while a node outside the selection returns PROCESS_SKIP. Term
 * nodes add both their term region and their full node region; plain and bracketed nodes add one
 * region built from offset and length.
 */
package se.melnenex.sicstus.editor;

import java.util.List;

import org.eclipse.jface.text.IRegion;
import org.eclipse.jface.text.Region;

import se.melnenex.sicstus.core.model.PrologLoadUnitModel;
import se.melnenex.sicstus.core.model.PrologModelElement;
import se.melnenex.sicstus.scanner.CSTNode;
import se.melnenex.sicstus.scanner.CSTNodeBracketed;
import se.melnenex.sicstus.scanner.CSTNodeTerm;
import se.melnenex.sicstus.scanner.GenericCSTVisitor;
import se.melnenex.sicstus.scanner.NewCSTVisitor;
import se.melnenex.sicstus.ui.utils.RegionUtils;
import se.melnenex.sicstus.utils.Utils;

public class SelectEnclosingElementHandler extends SelectElementHandler {

    @Override
    protected void addEnclosingRegions(
            IRegion selectionRegion,
            List<IRegion> enclosingRegions,
            PrologLoadUnitModel model ) {
        // With no model, or no element at the selection start, the list is left unchanged.
        if (model == null) { return; }
        PrologModelElement element = model.getElementAt(selectionRegion.getOffset());
        if (element == null ) { return; }
        CSTNodeTerm elementCST = element.getTextElement().getTerm().getTerm().getBracketedCST();
        addEnclosingRegions(elementCST, selectionRegion, enclosingRegions);
    }

    private static void addEnclosingRegions(CSTNodeTerm elementCST,
            final IRegion selectionRegion,
            final List<IRegion> enclosingRegions)
    {
        final int selectionStart = selectionRegion.getOffset();
        // Both ends are exclusive ends, so the overlap tests below compare like with like.
        int selectionExlusiveEnd = RegionUtils.exclusiveEnd( selectionRegion );

        GenericCSTVisitor cstVisitor = new GenericCSTVisitor() {
            @Override
            public NewCSTVisitor.Result visit(CSTNodeTerm node) {
                int nodeStart = node.getOffset();
                int nodeExlusiveEnd = RegionUtils.exclusiveEnd(node.getOffset(), node.getLength());

                if (nodeExlusiveEnd >= 0) {
                    // The test includes both ends, so touching counts: a caret at 10 (selection
                    // 10,0) encloses a node spanning 5 to 10 and one spanning 10 to 14.
                    if ( nodeExlusiveEnd >= selectionStart &&
                         selectionExlusiveEnd >= nodeStart )
                    {
                        // enclosing - store both the term region and the node region
                        enclosingRegions.add(node.getTermRegion());
                        enclosingRegions.add(node.getRegion());
                        return NewCSTVisitor.PROCESS_CONTINUE;
                    } else {
                        return NewCSTVisitor.PROCESS_SKIP;
                    }
                } else {
                    // Something is wrong
                    assert Utils.unexpected();
                }
                // A negative end trips the assertion, and the walk still continues into the node.
                return NewCSTVisitor.PROCESS_CONTINUE;
            }

            @Override
            public NewCSTVisitor.Result visit(CSTNode node) {
                // Plain and bracketed nodes share the same overlap handling.
                return visitNode(node);
            }

            @Override
            public NewCSTVisitor.Result visit(CSTNodeBracketed node) {
                return visitNode(node);
            }


            public NewCSTVisitor.Result visitNode(CSTNode node) {
                int nodeStart = node.getOffset();
                int nodeExlusiveEnd = RegionUtils.exclusiveEnd(node.getOffset(), node.getLength());

                if (nodeExlusiveEnd >= 0) {
                    if ( nodeExlusiveEnd >= selectionStart &&
                         selectionExlusiveEnd >= nodeStart )
                    {
                        // enclosing - store
                        enclosingRegions.add(new Region(nodeStart, nodeExlusiveEnd - nodeStart));
                        return NewCSTVisitor.PROCESS_CONTINUE;
                    } else {
                        return NewCSTVisitor.PROCESS_SKIP;
                    }
                } else {
                    // Something is wrong
                    assert Utils.unexpected();
                }
                return NewCSTVisitor.PROCESS_CONTINUE;
            }
        };

        // Regions are appended to the caller's list, which is not cleared first.
        elementCST.accept(cstVisitor);

    }

}
