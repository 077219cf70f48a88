package se.melnenex.sicstus.editor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IRegion;
import org.eclipse.jface.text.ITextSelection;
import org.eclipse.jface.text.Region;
import org.eclipse.ui.texteditor.ITextEditor;

import se.melnenex.sicstus.core.model.PrologLoadUnitModel;
import se.melnenex.sicstus.core.model.PrologLoadUnitModelManager;
import se.melnenex.sicstus.core.model.PrologModelElement;
import se.melnenex.sicstus.ide.plugin.PluginLog;
import se.melnenex.sicstus.scanner.CSTNode;
import se.melnenex.sicstus.scanner.CSTNodeAtom;
import se.melnenex.sicstus.scanner.CSTNodeBracketed;
import se.melnenex.sicstus.scanner.CSTNodeCurly;
import se.melnenex.sicstus.scanner.CSTNodeList;
import se.melnenex.sicstus.scanner.CSTNodeSimpleCompound;
import se.melnenex.sicstus.scanner.CSTNodeTerm;
import se.melnenex.sicstus.scanner.GenericCSTVisitor;
import se.melnenex.sicstus.scanner.NewCSTVisitor;
import se.melnenex.sicstus.scanner.Scanner;
import se.melnenex.sicstus.scanner.Token;
import se.melnenex.sicstus.ui.utils.RegionUtils;
import se.melnenex.sicstus.utils.Pair;
import se.melnenex.sicstus.utils.Utils;

/**
 * Base for the adjacent-element commands; a subclass answers isForward to pick the direction and
 * isMoving to say whether the fallback should look for regions reaching past the selection, and
 * inherits the whole expansion algorithm.
 */
public abstract class SelectAdjacentElementHandler extends AbstractTextEditorHandler 
{
    /* Whether enclosing regions must be strictly enclosing -- in which case
     * expanding the selection will always have an effect. */
    private static final boolean STRICTLY_ENCLOSING = true;
    
    /* Whether we are expanding the selection or moving it in a direction. */
    protected static final boolean SELECTING = true;

    private static final boolean BLESS_LISTS = true;
    
    /**
     * Returns null on every path; the early returns leave the editor untouched when there is no
     * text editor, no text selection, or the handler is disabled.
     */
    public Object execute(ExecutionEvent event) throws ExecutionException
    {
        ITextEditor editor = getTextEditor(event, true);
        if (editor == null) { return null; }

        ITextSelection selection = getTextSelection(event, true);
        if (selection == null) { return null; }
        
        if (!isEnabled()) { return null; }

        try 
        {
            PrologLoadUnitModel model = HandlerUtil.getActiveTextModel(event);
            // The model passed here is not the one the algorithm ends up using: expandedSelection
            // replaces it either with the model from the clause information or with the cached
            // model for the document.
            run(editor, selection, model);
        } 
        catch (BadLocationException | CoreException e) 
        {
            // Failures while reading the document or model are logged rather than rethrown, so the
            // selection simply stays as it was.
            PluginLog.logError(e);
        }
        return null;
    }
    
    /**
     * Applies the computed region through selectAndReveal, which both changes the selection and
     * scrolls it into view.
     */
    protected void run(final ITextEditor editor, ITextSelection selection, 
            final PrologLoadUnitModel model) 
        throws BadLocationException, CoreException
    {
        // Determine the new selection...
        final IRegion newSelection = expandedSelection(selection, editor, model);
        // The fallback smallestEnclosing yields null when no candidate region qualifies, and then
        // nothing is changed.
        if (newSelection == null) { return; }        // can happen.
        // The guard below drops any result that RegionUtils.covers does not accept as containing
        // the current selection and skips results equal to it, so through run the selection can
        // only grow.
        final IRegion selectionRegion = selectionRegion(selection);
        // sanity check -- new selection must cover current selection
        if (RegionUtils.covers(newSelection, selectionRegion))
        {
            /* select only if something changed */ 
            boolean change = !RegionUtils.equal(newSelection,selectionRegion);
            if (change)
            {
                editor.selectAndReveal(newSelection.getOffset(),newSelection.getLength());
            }
        }
    }
    
    
    /**
     * Overridable entry point used by run; the direction comes from the subclass through isForward
     * and the mode is always SELECTING.
     */
    protected IRegion expandedSelection(ITextSelection selection, ITextEditor editor,
                                         PrologLoadUnitModel model) 
        throws BadLocationException, CoreException
    {
        return expandedSelection(selection, editor, model, isForward());
    }
    
    /**
     * true steps toward the end of the document, false toward its start; read here to choose the
     * direction and again in smallestEnclosing.
     */
    protected abstract boolean isForward();
    
    /**
     * Consulted only in smallestEnclosing, where it limits fallback regions to those that extend
     * past the selection in the current direction.
     */
    protected abstract boolean isMoving();
    

    /**
     * Bundles the ancestor whose elements are stepped through, the ordered list of those elements
     * and the selection they were computed for, so callers can ask for the nearest elements around
     * any region.
     */
    public static class SelectableDescendantsInfo {
        
        private final CSTNodeTerm iBlessedAncestor;
        private final List<CSTNodeTerm> iSelectableDescendants;
        private final IRegion iSelectionRegion;

        /**
         * Keeps the given list reference as is; the list built by selectableDescendants can be a
         * fixed-size view from Arrays.asList, so holders must not add to it.
         */
        public SelectableDescendantsInfo(CSTNodeTerm blessedAncestor,
                List<CSTNodeTerm> selectableDescendants,
                IRegion selectionRegion) {
            super();
            this.iBlessedAncestor = blessedAncestor;
            this.iSelectableDescendants = selectableDescendants;
            this.iSelectionRegion = selectionRegion;
        }
        
        public CSTNodeTerm getBlessedAncestor() {
        	return iBlessedAncestor;
        }
        
        public List<CSTNodeTerm> getSelectableDescendants() {
        	return iSelectableDescendants;
        }
        
        /**
         * Returns the four-slot array from closestSiblings: nearest element left of the region,
         * first and last overlapping elements, and nearest element right of it, each null when
         * absent.
         */
        public CSTNodeTerm[] getClosestSiblings(IRegion selectionRegion) {
        	final List<CSTNodeTerm> selectableDescendants = getSelectableDescendants();
        	return closestSiblings(overlappingElementsRange(selectionRegion, 
        			selectableDescendants), selectableDescendants);
        }
        
        /**
         * Convenience form that uses the selection the info was built for.
         */
        public CSTNodeTerm[] getClosestSiblings() {
        	return getClosestSiblings(getSelectionRegion());
        }
        
        public IRegion getSelectionRegion() {
            return iSelectionRegion;
        }        
    }    
    
    /**
     *  Expands the selection, adding regions to it.
     *  @param selection -- initial selection request.
     */
    protected final IRegion expandedSelection(ITextSelection selection,
                                              ITextEditor editor,
                                              PrologLoadUnitModel model, 
                                              boolean forward)
        throws BadLocationException, CoreException
    {
        // Always passes SELECTING, so the result only adds elements to the selection.
        return expandedSelection(selection, editor, model, forward, SELECTING);
    }
        
    
    /**
     *  @param selection -- initial selection request.
     *  @param selecting -- if true, we add regions to the selection, else
     *                       directionally move selection. 
     *   returns smallest enclosing region, possibly null. 
     */
    protected final IRegion expandedSelection(ITextSelection selection,
                                              ITextEditor editor,
                                              PrologLoadUnitModel model, 
                                              boolean forward,
                                              final boolean selecting)
        throws BadLocationException, CoreException
    {      
        // The algorithm first tries stepping between siblings in the syntax tree and falls back to
        // the smallest qualifying region in enclosingRegions; both stages share the candidate list
        // and the parents map filled below.
        IDocument document = getDocument(editor);
        final IRegion selectionRegion = selectionRegion(selection);
        final int selectionStart = selectionRegion.getOffset();
        final int selectionExlusiveEnd = RegionUtils.exclusiveEnd(selectionRegion);
        
        // Clause information around the selection; when present its four regions become fallback
        // candidates, and any of them may be null, which smallestEnclosing skips.
        RegionInfo infoOrNull = SelectElementHandler.getRegionInfo(document, model, selectionRegion);
        List<IRegion> enclosingRegions = new ArrayList<>();
        if (infoOrNull != null)
        {
            assert Utils.expect(model == infoOrNull.getModelOrNull());
            // Both branches overwrite the model argument: here with the model from the clause
            // information, below with the cached model for the document, so the argument itself is
            // only passed on to getRegionInfo.
            model = infoOrNull.getModelOrNull();
            enclosingRegions.add(infoOrNull.getClauseAndHeadingRegionOrNull());
            enclosingRegions.add(infoOrNull.getClauseProperRegionOrNull());
            enclosingRegions.add(infoOrNull.getClauseFullRegionOrNull());
            enclosingRegions.add(infoOrNull.getHeadingRegionOrNull());
        }
        else
        {
            model = PrologLoadUnitModelManager.tryGetCachedModel(document);
        }
                
        /* Add other things as regions to consider... */
        if (infoOrNull == null || !RegionUtils.coversProperly(
                infoOrNull.getClauseAndHeadingRegionOrNull(), selectionRegion))
        {
            // Extra selection regions are skipped only when clause information exists and its
            // clause-plus-heading region properly covers the selection.
            SelectElementHandler.addSelectionRegions(selectionRegion, enclosingRegions, infoOrNull, document, model);
        }
       
        /* If we did not have a predicate clause + head it means that we were
         * not in a predicate clause.  For this case also add the tokens which
         * intersect the selection. */ 
        if (infoOrNull != null && infoOrNull.getClauseAndHeadingRegionOrNull() == null)
        {
            // Token regions are added only when clause information exists but has no
            // clause-plus-heading region.
            SelectElementHandler.addTokensRegions(selectionRegion, infoOrNull, enclosingRegions, document);
        }
        
        // map children to parents
        Map<CSTNodeTerm,CSTNodeTerm> parents = new HashMap<>();
    
        
        // Without a model there is no syntax tree walk, parents stays empty, innermostAncestor
        // comes back null and only the fallback stage runs.
        if (model != null) 
        {
            /* Add regions derived from the syntax, such as terms.  This also
             * fills the parents map. */
            addCSTNodeInfo(selectionRegion, enclosingRegions, parents, model);          
        }    

        // strategy is to expand from the innermost properly covering ancestor
        CSTNodeTerm innermostAncestor = innermostProperlyCoveringAncestor(selectionRegion, parents);
        assert Utils.noop();
        
        // Null when no parent node surrounds the selection; the whole sibling stage is then
        // skipped and smallestEnclosing decides.
        if (innermostAncestor != null)
        {               
            /* Find the selectable descendants of the parent...*/
            
            ArrayList<Pair<IRegion,IRegion>> packagingRegions = new ArrayList<Pair<IRegion,IRegion>>();
            
            // The blessed ancestor can sit above innermostAncestor, for instance the outermost
            // comma of a,b,c when the innermost one is ','(b,c), so that a, b and c all become
            // siblings.
            SelectableDescendantsInfo selectableDescendantsInfo = getSelectableDescendantsInfo(
                    selectionRegion, forward, selecting, parents, innermostAncestor);
            CSTNodeTerm blessedAncestor = selectableDescendantsInfo.getBlessedAncestor();
            final CSTNodeTerm[] closestSiblings = selectableDescendantsInfo.getClosestSiblings(selectionRegion);
            final List<CSTNodeTerm> selectableDescendants = selectableDescendantsInfo.getSelectableDescendants();
    
            CSTNodeTerm expandToLeftSibling = null;
            // The new selection is the union of the regions of expandToLeftSibling and
            // expandToRightSibling; leaving either one null at the end sends control to the
            // fallback.
            CSTNodeTerm expandToRightSibling = null;        
            
            /* closest children to the left/right if they exist. */
            final CSTNodeTerm firstChildToTheLeftOfSelection = closestSiblings[0];
            // Slots 0 and 3 are the neighbours outside the selection, slots 1 and 2 the outermost
            // elements that overlap it.
            final CSTNodeTerm firstChildToTheRightOfSelection = closestSiblings[3];
                
            // firstOverlappingChild to lastOverlappingChild.
            final CSTNodeTerm firstOverlappingChild;
            final CSTNodeTerm lastOverlappingChild;
        
            
            // In selecting mode every overlapping element reported by overlappingElementsRange
            // counts as is.
            if (selecting)
            {
                // We are requested to expand the selection.
                firstOverlappingChild = closestSiblings[1];
                lastOverlappingChild = closestSiblings[2];
            }
            else
            {
                // Ensure that firstOverlappingChild!=null overlaps the 
                // selection
                CSTNodeTerm _firstOverlappingChild = closestSiblings[1];
                CSTNodeTerm _lastOverlappingChild = closestSiblings[2];
                // When moving, the first overlapping element is kept only if it really intersects
                // the selection measured with inclusive ends; otherwise it becomes null and the
                // move goes to a neighbour instead.
                firstOverlappingChild = 
                      _firstOverlappingChild != null
                      // We must select a token that intersects the selection
                      &&  (_firstOverlappingChild.getOffset() < RegionUtils.inclusiveEnd(selectionRegion)
                          && selectionStart <= RegionUtils.inclusiveEnd(_firstOverlappingChild.getRegion()))
                        ? _firstOverlappingChild 
                        : null;
                // The last overlapping element is kept only if it starts before the selection's
                // exclusive end, so an element that merely begins where the selection ends is not
                // treated as overlapping.
                lastOverlappingChild = 
                        _lastOverlappingChild != null
                        && _lastOverlappingChild.getOffset() < selectionExlusiveEnd 
                        ? _lastOverlappingChild 
                        : null;
            }
            if (firstOverlappingChild != null)
            {
                // When moving, a range is fixed here only if the first overlapping element starts
                // before the selection, that is, the selection begins inside it; the collapse step
                // near the end then reduces the range to one element.
                assert Utils.invariant(lastOverlappingChild != null);
                
                /* Set the current expanded selection -- this will be used if we
                 * do not handle the point of the request (moving) */
                if (!selecting)
                {
                    // We are not selecting, we are moving the selection...
                    if (firstOverlappingChild.getOffset() < selectionStart )
                    {
                        // but only if the selection is not entirely overlapping...
                        expandToLeftSibling = firstOverlappingChild;
                        expandToRightSibling = lastOverlappingChild;    
                    }
                }
                else if (firstOverlappingChild.getOffset() < selectionStart ||
                         selectionExlusiveEnd < lastOverlappingChild.getExclusiveEnd()) 
                {
                    // When selecting and an overlapping element sticks out of the selection on
                    // either side, this step only completes those elements; no neighbour is added
                    // yet.
                    expandToLeftSibling = firstOverlappingChild;
                    expandToRightSibling = lastOverlappingChild;                        
                }
            }
            
            // Runs only while no range is settled; it records packaging pairs of a marker region
            // and a term region, so that a new selection overlapping a functor, bracket or
            // operator name later grows to the whole term.
            argumentPairing:
            {
                if (expandToLeftSibling == null || expandToRightSibling == null) 
                {
                    assert Utils.noop();
                    // Handles a non-infix innermost ancestor that is its own blessed ancestor,
                    // such as a compound, list, curly or bracketed term whose arguments are the
                    // siblings.
                    if (innermostAncestor == blessedAncestor 
                            && (!isInfix(innermostAncestor)))
                    {
                        /* Example foo(a1,..,aN) or [a1,..,aN], blessedAncestor
                         * is the innermostAncestor.  Select one of the arguments 
                         * using arrow key. */                    
                        if (innermostAncestor instanceof CSTNodeSimpleCompound)
                        {
                            CSTNodeSimpleCompound simpleCompound = (CSTNodeSimpleCompound) innermostAncestor;
                            CSTNodeAtom functor = simpleCompound.getFunctor();
                            Token[] functorTokens = functor != null ?  functor.getTokens() : null; 
                            // If the functor's last token is a CT token, the
                            // character after the functor and the closing token
                            // are packaging of the term.
                            boolean isCT = functorTokens != null && functorTokens[functorTokens.length-1].isCT();
                            // With functor tokens spanning Region(10,3), the pair uses
                            // Region(10,4), so the character right after the functor also triggers
                            // growth to the whole term.
                            if (isCT)
                            {
                                Region tokensRegion = tokensRegion(functorTokens);
                                assert Utils.expect(tokensRegion != null);
                                if (tokensRegion != null)
                                {
                                    packagingRegions.add(Pair.<IRegion,IRegion>create(new Region(tokensRegion.getOffset(), tokensRegion.getLength()+1), 
                                            innermostAncestor.getTermRegion()));
                                }
                                
                                // treat the closing token (TokenIDClose) as part of the term...
                                Token lastToken = simpleCompound.lastToken();
                                // Only a last token of kind TokenIDClose is treated as packaging. It is
                                // expected to be exactly one character long.
                                assert Utils.expect(lastToken.getTokenId() == Scanner.TokenIDClose);
                                // If the last token has another kind, no closing packaging is
                                // recorded and only the functor pair remains.
                                if (lastToken.getTokenId() == Scanner.TokenIDClose)
                                {
                                    int offset = lastToken.getOffset();
                                    int length = lastToken.getLength();
                                    assert Utils.expect(RegionUtils.isValid(offset, length));
                                    assert Utils.expect(length == 1);
                                    if (RegionUtils.isValid(offset, length)) 
                                    {
                                        packagingRegions.add(Pair.<IRegion,IRegion>create(new Region(offset, length), 
                                                innermostAncestor.getTermRegion()));
                                    }
                                }
                            }
                            else
                            {
                                // For other functors only the functor tokens themselves act as
                                // packaging; a missing functor gives null tokens, tokensRegion
                                // returns null and nothing is added.
                                Region tokensRegion = tokensRegion(functorTokens);
                                assert Utils.expect(tokensRegion != null);
                                if (tokensRegion != null)
                                {
                                    packagingRegions.add(Pair.<IRegion,IRegion>create(tokensRegion, 
                                            innermostAncestor.getTermRegion()));
                                }
                            }
                        }
                        else if (innermostAncestor instanceof CSTNodeList)
                        {
                            // treat enclosing brackets as part of the term...
                            CSTNodeList list = (CSTNodeList) innermostAncestor;
                            // Open and close tokens are added separately and only when valid, so a
                            // term missing one bracket still packages the other; the curly and
                            // bracketed cases below follow the same rule.
                            IRegion openTokenRegion = list.getOpenToken();
                            IRegion closeTokenRegion = list.getCloseToken();
                            if (RegionUtils.isValid(openTokenRegion)) 
                            {
                                packagingRegions.add(Pair.<IRegion,IRegion>create(openTokenRegion, 
                                        innermostAncestor.getTermRegion()));
                            }
                            if (RegionUtils.isValid(closeTokenRegion)) 
                            {
                                packagingRegions.add(Pair.<IRegion,IRegion>create(closeTokenRegion, 
                                        innermostAncestor.getTermRegion()));
                            }                            
                        }
                        else if (innermostAncestor instanceof CSTNodeCurly)
                        {
                            // treat enclosing brackets as part of the term...
                            CSTNodeCurly curly = (CSTNodeCurly) innermostAncestor;
                            IRegion openTokenRegion = curly.getOpenToken();
                            IRegion closeTokenRegion = curly.getCloseToken();
                            if (RegionUtils.isValid(openTokenRegion)) 
                            {
                                packagingRegions.add(Pair.<IRegion,IRegion>create(openTokenRegion, 
                                        innermostAncestor.getTermRegion()));
                            }
                            if (RegionUtils.isValid(closeTokenRegion)) 
                            {
                                packagingRegions.add(Pair.<IRegion,IRegion>create(closeTokenRegion, 
                                        innermostAncestor.getTermRegion()));
                            }                            
                        }
                        else if (innermostAncestor instanceof CSTNodeBracketed)
                        {
                            // treat brackets as part of the term...
                            CSTNodeBracketed bracketed = (CSTNodeBracketed) innermostAncestor;
                            IRegion openTokenRegion = bracketed.getOpenToken();
                            IRegion closeTokenRegion = bracketed.getCloseToken();
                            if (RegionUtils.isValid(openTokenRegion)) 
                            {
                                packagingRegions.add(Pair.<IRegion,IRegion>create(openTokenRegion, 
                                        innermostAncestor.getTermRegion()));
                            }
                            if (RegionUtils.isValid(closeTokenRegion)) 
                            {
                                packagingRegions.add(Pair.<IRegion,IRegion>create(closeTokenRegion, 
                                        innermostAncestor.getTermRegion()));
                            }
                        }
                        else
                        {
                            assert Utils.tellme();
                        }
                        assert Utils.noop();
                    }
                    else
                    {
                        /* Example (a1,..,aN) or (a1;..;aN) or a1,..,aN, ..., when
                         * expanding the selection to an overlapping prefix or 
                         * suffix.  We wish to select all arguments by using the 
                         * arrow key, i.e. blessedAncestor is the parent of 
                         * innermostAncestor.*/
                        if (isInfix(blessedAncestor))
                        {
                            /* Pair each infix operator with its left and right
                             * selectable arguments; the operator name then
                             * packages the union of both arguments. */
    
                            assert Utils.noop();
    
                            // collect the infix ancestors of the selectable descendants
                            Set<CSTNodeTerm> infixAncestors = new HashSet<>();
                            
                            // Walks up from each argument through directly nested infix parents;
                            // the loop stops at the first non-infix parent, at the root, or at an
                            // operator already collected, so shared operators are visited once.
                            for (CSTNodeTerm e : selectableDescendants)
                            {
                                CSTNodeTerm tmp = e;
                                
                                do
                                {
                                    tmp = parents.get(tmp);
                                }
                                while(tmp != null && isInfix(tmp) && infixAncestors.add(tmp));
                            }
                            
                            // Arguments and operators go into one list, ordered so that each
                            // operator sits between its left and right argument.
                            List<CSTNodeTerm> sorted = new ArrayList<CSTNodeTerm>(infixAncestors); 
                            sorted.addAll(selectableDescendants);
                            // infix operators are ordered by the position of their name
                            sorted.sort(new Comparator<CSTNodeTerm>() {
    
                                // For a,b,c with a at 0, the first comma at 1, b at 2, the second
                                // comma at 3 and c at 4, the order becomes a, comma@1, b, comma@3,
                                // c.
                                @Override
                                /** tells if n1 comes before (negative) or after (positive) n2 */
                                public int compare(CSTNodeTerm n1, CSTNodeTerm n2) {
                                	return Integer.compare(getSortOffset(n1), getSortOffset(n2));
                                }
                                
                                // Infix nodes sort by their name offset so they fall between their
                                // arguments; plain arguments sort by their start.
                                public int getSortOffset(CSTNodeTerm n) {
                                	if (isInfix(n)) {
                                		assert Utils.invariant(n.getNameRegion() != null);
                                		return n.getNameRegion().getOffset();
                                	}
                                	return n.getOffset();
                                }
                            });
                            assert Utils.noop();
                            Map<CSTNodeTerm, CSTNodeTerm> leftArgument = new HashMap<>();
                            Map<CSTNodeTerm, CSTNodeTerm> rightArgument = new HashMap<>();
                            CSTNodeTerm previousSelectable = null;
                            CSTNodeTerm previousInfix = null;            
                            // Single pass over the sorted list: an operator takes the argument
                            // just before it as its left side, and each argument becomes the right
                            // side of the operator just before it. For a,b,c this pairs comma@1
                            // with a and b, and comma@3 with b and c.
                            for (CSTNodeTerm e : sorted)
                            {
                                if (infixAncestors.contains(e))
                                {
                                    assert Utils.invariant(!selectableDescendants.contains(e));
                                    assert Utils.expect(previousInfix == null);
                                    assert Utils.expect(previousSelectable != null);
                                    // previousSelectable is reset so that the next argument is
                                    // recorded only as this operator's right side.
                                    leftArgument.put(e, previousSelectable);
                                    previousSelectable = null;
                                    previousInfix = e;                    
                                }
                                else
                                {
                                    assert Utils.invariant(!infixAncestors.contains(e));
                                    assert Utils.expect(previousSelectable == null);
                                    if (previousInfix != null)
                                    {
                                        rightArgument.put(previousInfix, e);
                                    }                
                                    previousInfix = null;
                                    previousSelectable = e;
                                }
                                assert Utils.noop();
                            }
                            assert Utils.noop();   
    
                            // finally, pair operator arguments...
                            for (Map.Entry<CSTNodeTerm, CSTNodeTerm> e : leftArgument.entrySet())
                            {
                                // Every operator with a left side is expected to have a right side
                                // as well, since operators never end the sorted list.
                                CSTNodeTerm infix = e.getKey();
                                CSTNodeTerm left = e.getValue();
                                final CSTNodeTerm right = rightArgument.get(infix);
                                assert Utils.expect(right != null);
                                IRegion leftTermRegion = left.getTermRegion();
                                IRegion rightTermRegion = right.getTermRegion();
                                if (RegionUtils.isValid(leftTermRegion) 
                                        && RegionUtils.isValid(rightTermRegion))
                                {
                                    // Touching an operator name then pulls both of its arguments
                                    // into the selection.
                                    packagingRegions.add(Pair.<IRegion,IRegion>create(
                                            infix.getNameRegion(), 
                                           RegionUtils.union(leftTermRegion, rightTermRegion)));
                                }
                                else
                                {
                                    assert Utils.tellme();
                                }
                            }
                            // Leaves the labelled block; the list-type case below only asserts and
                            // records no packaging.
                            break argumentPairing;                           
                        }
                        else
                            assert Utils.invariant(blessedAncestor.unbracket().getRealTermType() == CSTNodeTerm.TERM_REAL_TYPE_LIST);                        
                    }
                }
            } /* end argumentPairing: */
        
            // Second stage: start the range at an overlapping element on the side opposite the
            // direction, or, when nothing overlaps, take the single neighbour in the direction of
            // travel.
            if (expandToLeftSibling == null || expandToRightSibling == null) 
            {
                if (forward)
                {
                    if (firstOverlappingChild != null)
                    {
                        // Handles case of requesting to add regions to the selection
                        //     a(|bc)d
                        expandToLeftSibling = firstOverlappingChild;
                    }
                    else
                    {
                        assert Utils.invariant(firstOverlappingChild == null
                                              && lastOverlappingChild == null);
    
                        if (firstChildToTheRightOfSelection != null)
                        {
                            // With nothing overlapping, the neighbour after the selection becomes
                            // both ends, selecting that one element.
                            expandToLeftSibling=firstChildToTheRightOfSelection;
                            expandToRightSibling=expandToLeftSibling;
                        }
                    }
                }
                else
                {
                    if (lastOverlappingChild != null)
                    {
                        // Handles case of requesting to add regions to the selection.
                        //     a(cb|d)e
                        expandToRightSibling = lastOverlappingChild;
                    }
                    else
                    {
                        assert Utils.invariant(firstOverlappingChild == null
                                               && lastOverlappingChild == null);
                        
                        if (firstChildToTheLeftOfSelection != null)
                        {
                            // Mirror of the forward case: the neighbour before the selection
                            // becomes the whole range.
                            expandToRightSibling=firstChildToTheLeftOfSelection;
                            expandToLeftSibling=expandToRightSibling;
                        }
                    }                    
                }
            }
            
            if (expandToLeftSibling != null && expandToRightSibling != null)
            {
                assert Utils.noop();
            }
            else
            {
                /* Expand to [one of] the immediate left/right siblings, if 
                 * possible, so that the selection grows in the requested 
                 * direction. */
                
                if (lastOverlappingChild != null)
                {
                    // sanity...
                    assert Utils.invariant(firstOverlappingChild != null
                                           && lastOverlappingChild != null);
                   
                    // Third stage, reached only when elements overlap: the end facing the
                    // direction is chosen by comparing the outermost overlapping element with the
                    // selection boundary on that side.
                    if (forward)
                    {
                        /* Did we already set the left sibling? */
                        if (expandToLeftSibling == null)
                        {
                            assert Utils.expect(expandToLeftSibling == null);
                            expandToLeftSibling = firstOverlappingChild;
                        }
                        
                        // The selection end lies past the last overlapping element, so the next
                        // element is added when there is one; without one, expandToRightSibling
                        // stays null and the fallback runs.
                        if (lastOverlappingChild.getExclusiveEnd() < selectionExlusiveEnd)
                        {                            
                            // selection beyond right-most lastOverlappingChild
                            if (firstChildToTheRightOfSelection != null)
                            {
                                // add the subsequent element
                                expandToRightSibling = firstChildToTheRightOfSelection;
                            }
                        }
                        else if (selectionExlusiveEnd < lastOverlappingChild.getExclusiveEnd())
                        {
                            // lastOverlappingChild extends beyond the selection
                            expandToRightSibling = lastOverlappingChild;                             
                        }
                        else
                        {
                            // overlapping: [_a_|a_]
                            assert Utils.invariant(lastOverlappingChild.getExclusiveEnd() == selectionExlusiveEnd);
                            // The ends line up; when the selection also starts at or before the
                            // first overlapping element it already spans the whole range, so the
                            // right neighbour is taken instead to make progress.
                            expandToRightSibling = lastOverlappingChild;
                            /* If the selection already covers the overlapping
                             * elements, add the next element instead. */
                            if (selectionStart <= expandToLeftSibling.getOffset())
                            {
                                if (firstChildToTheRightOfSelection != null)
                                {
                                    expandToRightSibling = firstChildToTheRightOfSelection;                                
                                }
                            }           
                        }                                        
                    }
                    else
                    {    
                        /* Backward, either we add or move an element. */
                        if (expandToRightSibling == null)
                        {
                            expandToRightSibling = lastOverlappingChild;
                        }
                        
                        // Mirror of the forward case, comparing the selection start with the start
                        // of the first overlapping element.
                        if (selectionStart < firstOverlappingChild.getOffset())
                        {
                            // selection before left-most firstOverlappingChild                    
                            // Try to add additional previous sibling
                            if (firstChildToTheLeftOfSelection != null)
                            {
                                expandToLeftSibling = firstChildToTheLeftOfSelection;
                            }
                        }
                        else if (firstOverlappingChild.getOffset() < selectionStart)
                        {
                            // overlapping: [b|_a_]
                            expandToLeftSibling = firstOverlappingChild;
                        }
                        else
                        {
                            // overlapping: [|a_]
                            assert Utils.invariant(firstOverlappingChild.getOffset() == selectionStart);
                            // When the selection already reaches the end of the range, the left
                            // neighbour replaces the first overlapping element so the selection
                            // still grows.
                            expandToLeftSibling = firstOverlappingChild;
                            /* If the selection already covers the overlapping
                             * elements, add the previous element instead. */
                            if (expandToRightSibling.getExclusiveEnd() <= selectionExlusiveEnd)
                            {
                                if (firstChildToTheLeftOfSelection != null)
                                {
                                    expandToLeftSibling = firstChildToTheLeftOfSelection;
                                }
                            }                
                        } 
                    }                                  
                }
                else
                {
                    // The selection region does not overlap anything... 
                    assert Utils.happens(firstChildToTheLeftOfSelection == null);
                }
            }

            if (expandToLeftSibling != null && expandToRightSibling != null) 
            {
                // In moving mode the range collapses to one element: its right end when going
                // forward, its left end when going backward.
                if (!selecting) 
                {
                    if (forward) 
                    {
                        expandToLeftSibling = expandToRightSibling;
                    }
                    else 
                    {
                        expandToRightSibling = expandToLeftSibling;
                    }
                }

                // combine the left and right side to form the new selection.
                if (RegionUtils.isValid(expandToLeftSibling.getRegion()) && RegionUtils.isValid(expandToRightSibling.getRegion()))
                {
                    // The union must reach beyond the current selection; if the selection already
                    // covers it, control drops to the fallback.
                    IRegion siblingsRegion = RegionUtils.union(
                            expandToLeftSibling.getRegion(), expandToRightSibling.getRegion());
                    // require that we will not just select the exact same thing
                    if (!RegionUtils.covers(selectionRegion,siblingsRegion)) 
                    {
                        IRegion expandedSelection = siblingsRegion;
                        
                        /* When selecting, also include the whole term of any
                         * packaging region (functor, brackets, operator name)
                         * that the expanded selection overlaps. */                    
                        if (selecting)
                        {
                            // When selecting, the old selection stays inside the result, and then
                            // each packaging pair whose marker overlaps the growing region adds
                            // its term region; pairs are checked once each, in the order they were
                            // recorded.
                            expandedSelection = RegionUtils.union(selectionRegion, siblingsRegion);
                            for (Pair<IRegion,IRegion> p : packagingRegions)
                            {
                                IRegion r = p.getA();
                                IRegion packagingRegion = p.getB();
                                if (RegionUtils.overlaps(expandedSelection, r) && RegionUtils.isValid(packagingRegion)) 
                                {
                                    expandedSelection = RegionUtils.union(expandedSelection, packagingRegion);
                                }
                            }
                            return expandedSelection;
                        }
                        else 
                        {
                            // Moving returns just the element's region, without the old selection
                            // or any packaging.
                            return expandedSelection;
                        }
                    }
                    else
                    {
                        assert Utils.happens();
                    }
                }
            }            
        }
      
        // if the above algorithm failed, use the smallest enclosing region
        return smallestEnclosing(selectionRegion, enclosingRegions, STRICTLY_ENCLOSING);
    } /* end expandedSelection() */


    /**
     * The blessed ancestor is picked first because the list of selectable elements is derived from
     * it alone.
     */
    private static SelectableDescendantsInfo getSelectableDescendantsInfo(
            final IRegion selectionRegion, boolean forward, final boolean selecting, 
            final Map<CSTNodeTerm, CSTNodeTerm> parents, CSTNodeTerm innermostAncestor) 
    {
        CSTNodeTerm blessedAncestor = getBlessedAncestor(selectionRegion, forward,
                selecting, innermostAncestor, parents);
        List<CSTNodeTerm> selectableDescendants = selectableDescendants(blessedAncestor);
        return new SelectableDescendantsInfo(blessedAncestor, selectableDescendants, selectionRegion);
    }


    /**
     * Chooses the node whose elements the selection steps through: the outermost operator of an
     * infix chain, the unbracketed list-type parent, or innermostAncestor itself.
     */
    private static CSTNodeTerm getBlessedAncestor(final IRegion selectionRegion,
            boolean forward, boolean selecting, CSTNodeTerm innermostAncestor, Map<CSTNodeTerm,CSTNodeTerm> parents) 
    {
        if (isInfix(innermostAncestor))
        {
            // climb to the outermost of the directly nested infix ancestors
            CSTNodeTerm tmp = innermostAncestor;
            CSTNodeTerm outermostInfix;
            // Climbs while the parent is infix; outermostInfix ends as the last infix node reached
            // before a non-infix parent or the root.
            do
            {
                assert Utils.invariant(isInfix(tmp));
                outermostInfix = tmp;
                tmp = parents.get(tmp);
            }
            while (tmp != null && isInfix(tmp));

            // When innermostAncestor is nested in a larger chain, the outer operator always wins,
            // regardless of mode or direction.
            if (innermostAncestor != outermostInfix)
            {
                return outermostInfix;
            }
            // A lone infix node is kept unless the selection already equals its region
            // (selecting), starts at its exclusive end (moving forward) or starts at its offset
            // (moving backward); in those cases the parent check below may pick a higher node.
            if (selecting)
            {
                // selection is somewhere within the infix expression
                if (!RegionUtils.equal(selectionRegion, innermostAncestor.getRegion())) 
                {
                    return innermostAncestor;
                }
            }
            else if (forward)
            {
                if (selectionRegion.getOffset() != innermostAncestor.getExclusiveEnd()) 
                {
                    return innermostAncestor;
                }
            }
            else if (selectionRegion.getOffset() != innermostAncestor.getOffset()) 
            {
                return innermostAncestor;
            }
        }
        // bless the unbracketed parent if its real term type is TERM_REAL_TYPE_LIST
        CSTNodeTerm parent = parents.get(innermostAncestor);
        // A parent whose unbracketed form has real type TERM_REAL_TYPE_LIST is returned
        // unbracketed, so that term's elements become the siblings instead of innermostAncestor's
        // children.
        if (parent != null && parent.unbracket().getRealTermType() == CSTNodeTerm.TERM_REAL_TYPE_LIST)
        {
            return parent.unbracket();
        }
        return innermostAncestor;
    }

    /**
     * Spans all tokens from the smallest offset to the largest exclusive end; tokens at offsets 10
     * and 13 with exclusive ends 13 and 14 give Region(10,4).
     */
    public Region tokensRegion(Token[] tokens) {
        Region region = null;
        if (tokens != null) {
            int offset = Integer.MAX_VALUE;
            int exclusiveEnd = Integer.MIN_VALUE;
            for (Token t: tokens) {
                offset = Math.min(offset,t.getOffset());
                exclusiveEnd = Math.max(exclusiveEnd, t.getExclusiveEnd());
            }
            // Null tokens, an empty array (offset stays at Integer.MAX_VALUE), a negative offset
            // or an empty span all yield null.
            if (0 <= offset && offset < exclusiveEnd) {
                final int regionLength = exclusiveEnd - offset;
                region = new Region(offset,regionLength);
            }
        }
        return region;
    }

    /** Find closest siblings to a given region */
    protected static CSTNodeTerm[] closestSiblings(int[] overlappingElementsRange, 
            List<CSTNodeTerm> elements) {
    
        /* array = {firstChildToTheLeftOfSelection,
         *          firstOverlappingChild,
         *          lastOverlappingChild,
         *          firstChildToTheRightOfSelection}
         */    
        CSTNodeTerm[] closestSiblings = new CSTNodeTerm[4];
    
        /* Verify that overlappingElementRange really returns intervals within the array. */
        assert Utils.invariant(overlappingElementsRange.length == closestSiblings.length);
        
        // Each of the four indices maps to the element at that position, or leaves the slot null
        // for -1; slot order follows the index array.
        for (int i=0; i<overlappingElementsRange.length; i++)
        {
            final int idx = overlappingElementsRange[i];
            // Not -1 means an index points to an element...
            if (idx != -1)
            {
                assert Utils.invariant(idx >= 0 && idx <= elements.size());
                assert Utils.invariant(RegionUtils.isValid(elements.get(idx).getRegion()));
                closestSiblings[i] = elements.get(idx);    
            }
        }
        return closestSiblings;
    }
    
    
    /**
     * @param region the current selectionRegion.
     * @param elements -- a list of elements to choose from, in order.
     * @return rightmostToTheLeftOfRegion, leftmostOverlappingRegion, rightmostOverlappingRegion,
     *  leftmostToTheRightOfRegion. -1 indicates that no such element exists.
     */
    protected static int[] overlappingElementsRange(IRegion region, List<CSTNodeTerm> elements)
    {
        // One left-to-right scan; with elements in document order, the first overlap seen is the
        // leftmost, the last overlap the rightmost, the first element starting at or after the
        // selection end the nearest right neighbour, and the last one ending at or before the
        // selection start the nearest left neighbour.
        int rightmostToTheLeftOfRegion = -1;
        int leftmostOverlappingRegion = -1;
        int rightmostOverlappingRegion = -1;
        int leftmostToTheRightOfRegion = -1;            
        
        for (int i = 0; i < elements.size(); i++)
        {
            CSTNodeTerm c = elements.get(i);
            // Elements whose region is not valid are skipped entirely and never reported in any
            // slot.
            if (RegionUtils.isValid(c.getRegion()))
            {
                if (RegionUtils.overlapsInclusive(region, c.getRegion())) 
                {
                    // set left-most if unset -- i.e. -1
                    if (leftmostOverlappingRegion==-1)
                    {
                        leftmostOverlappingRegion = i;
                    }
                    rightmostOverlappingRegion = i; 
                }
                /* Find the leftmost to the right... */
                if (RegionUtils.exclusiveEnd(region) <= c.getOffset())
                {
                    // set if unset...
                    if (leftmostToTheRightOfRegion == -1)
                        leftmostToTheRightOfRegion=i; 
                }
                /* Find the rightmost to the left... */
                if (RegionUtils.exclusiveEnd(c.getRegion()) <= region.getOffset())
                {
                    rightmostToTheLeftOfRegion = i;                        
                }                    
            }
        }
        // Example: elements spanning 0-2, 4-6 and 8-10 with a selection at offset 4, length 2 give
        // {0, 1, 1, 2}.
        return new int[]{rightmostToTheLeftOfRegion, 
                leftmostOverlappingRegion,rightmostOverlappingRegion, 
                leftmostToTheRightOfRegion};
    }
    

    
    /**
     * @param ancestor
     * @return the flattened infix arguments of ancestor, or else its children.
     *   The elements can have empty regions.
     */
    protected static List<CSTNodeTerm> selectableDescendants(CSTNodeTerm ancestor)
    {
        // Infix nodes yield their flattened arguments; anything else yields its direct children,
        // with a bracketed node contributing only its inner term.
        final List<CSTNodeTerm> operatorArgs = flattenInfixArguments(ancestor);
        if (!operatorArgs.isEmpty()) 
        {
            return operatorArgs;
        }
        else
        {
            final CSTNodeTerm[] elements;
            if (ancestor instanceof CSTNodeBracketed)
            {
                elements = new CSTNodeTerm[]{((CSTNodeBracketed) ancestor).getCSTTerm()};
            }
            else
            {
                elements = ancestor.getChildren();
            }
            // Arrays.asList returns a fixed-size view of the array.
            return Arrays.asList(elements);
        }
    }
    
    
    /**
     * @param region a selection or requested expansion
     * @return the innermost parent that properly covers region, or null
     */
    protected CSTNodeTerm innermostProperlyCoveringAncestor(IRegion region, Map<CSTNodeTerm, CSTNodeTerm> parents)
    {
        // Only nodes that occur as some child's parent are candidates, each once; a candidate
        // replaces the current one only when the current region properly covers it, so among equal
        // regions the first in HashSet order is kept.
        CSTNodeTerm innermostAncestor = null;
        IRegion innermostAncestorRegion=null;
        
        for (CSTNodeTerm p : new HashSet<CSTNodeTerm>(parents.values()))
        {
            if (null == p) 
            {
                continue;
            }
            
            if (RegionUtils.surrounds(p.getRegion(), region))
            {
                if ((innermostAncestorRegion == null)
                        || RegionUtils.coversProperly(innermostAncestorRegion, p.getRegion()))
                {
                    innermostAncestor = p;
                    innermostAncestorRegion = innermostAncestor.getRegion();
                }
            }
            else
            {
                /* For infix expressions use the region spanned by the 
                 * flattened arguments. */
                if (isInfix(p))
                {
                    // An infix node that does not surround the selection still qualifies if the
                    // span from its first to its last flattened argument covers it; that span, not
                    // the node's own region, is stored as the current region.
                    List<CSTNodeTerm> operatorArgs = flattenInfixArguments(p);
                    final int offset = operatorArgs.get(0).getOffset();
                    final int exclusiveEnd = operatorArgs.get(operatorArgs.size()-1).getExclusiveEnd();
                    assert Utils.expect(offset >= 0 && offset < exclusiveEnd);
                    if (offset >= 0 && offset < exclusiveEnd)
                    {
                        IRegion precedenceRegion = new Region(offset, exclusiveEnd-offset);
                        if (RegionUtils.covers(precedenceRegion, region))
                        {
                            if ((innermostAncestorRegion == null)
                                    || RegionUtils.coversProperly(innermostAncestorRegion, p.getRegion()))
                            {
                                innermostAncestor = p;
                                innermostAncestorRegion = precedenceRegion;
                            }                                        
                        }
                    }
                    assert Utils.noop();
                }
                
            }
        }
        return innermostAncestor;
    }
    
    

    /**
     * @param child
     * @param parent
     * @return the child following child among the children of parent, or null
     *  if there is none.
     */
    protected CSTNodeTerm nextSibling(CSTNodeTerm child, CSTNodeTerm parent)
    {
        // Identity search through the parent's children; the last child and a child that is not
        // found both give null.
        final CSTNodeTerm[] children = parent.getChildren();
        for (int i=0; i<children.length-1; i++)
        {
            if (child == children[i]) 
            {
                return children[i+1];
            }
        }
        return null;
    }


    /**
     * @param selectionRegion
     * @param parents
     * @return the child whose region equals the selection, or null if there
     *  is none.
     */
    protected CSTNodeTerm findSelectedCST(
            IRegion selectionRegion, Map<CSTNodeTerm,CSTNodeTerm> parents)
    {
        // Scans every child in the parents map; an earlier match is replaced only by a later one
        // whose region it properly covers.
        CSTNodeTerm cst=null;
        for (Map.Entry<CSTNodeTerm, CSTNodeTerm> p : parents.entrySet())
        {
            CSTNodeTerm child = p.getKey();
            if (RegionUtils.equal(child.getRegion(),selectionRegion)
                    && (cst==null 
                        || RegionUtils.coversProperly(cst.getRegion(),child.getRegion())))
            {
                cst= child;
            }
        }
        
        return cst;
    }




    /**
     * @return false if there is no model element at the selection start, else true
     */
    protected boolean addCSTNodeInfo(IRegion selectionRegion,
                                     final List<IRegion> enclosingRegions, 
                                     final Map<CSTNodeTerm, CSTNodeTerm> parents,
                                     PrologLoadUnitModel model)
    {
        // Walks only the syntax tree of the model element at the selection start, adding the
        // regions of visited nodes to enclosingRegions and recording each child's parent; the
        // result is true exactly when such an element exists.
        final int selectionStart = selectionRegion.getOffset();

        // find out the model element at this offset
        PrologModelElement elementAt = model.getElementAt(selectionStart);
        if (elementAt != null) 
        {
            
            CSTNodeTerm elementCST = elementAt.getTextElement().getTerm().getTerm().getBracketedCST();
    
            GenericCSTVisitor cstVisitor = new GenericCSTVisitor()
            {
                
                @Override
                public NewCSTVisitor.Result visit(CSTNodeTerm node)
                {
                    return visitNodeWithChildren(node);
                }                

                private NewCSTVisitor.Result visitNodeWithChildren(CSTNodeTerm node)
                {
                    int nodeExlusiveEnd = RegionUtils.exclusiveEnd(node.getOffset(), node.getLength());
                    // A node whose computed exclusive end is negative adds no regions and records
                    // no parent links for its children.
                    if (nodeExlusiveEnd >= 0)
                    {
                        // Both the term region and the node region are added, so both can serve as
                        // fallback candidates.
                        enclosingRegions.add(node.getTermRegion());
                        enclosingRegions.add(node.getRegion());
                    }
                    else
                    {
                        assert Utils.unexpected();
                        return NewCSTVisitor.PROCESS_CONTINUE;
                    }
                    // Each child maps to this node; a child put again under another parent keeps
                    // the last one.
                    for (CSTNodeTerm element : node.getChildren())
                    {
                        parents.put(element, node);
                    }                    
                    return NewCSTVisitor.PROCESS_CONTINUE;
                }
        
                @Override
                public NewCSTVisitor.Result visit(CSTNode node)
                {
                    return visitNode(node);
                }
                
                @Override
                public NewCSTVisitor.Result visit(CSTNodeBracketed node)
                {
                    // Bracketed nodes link only their inner term to themselves and then go through
                    // visitNode, which adds one region and no further parent links.
                    parents.put(node.getCSTTerm(), node);
                    return visitNode(node);
                }
        
                // Adds the span from the node's offset to its exclusive end as a single candidate
                // region.
                public NewCSTVisitor.Result visitNode(final CSTNode node)
                {
                    final int nodeStart = node.getOffset();
                    final int nodeExlusiveEnd = RegionUtils.exclusiveEnd(node.getOffset(), node.getLength());

                    if (nodeExlusiveEnd >= 0)
                    {
                        enclosingRegions.add(new Region(nodeStart, nodeExlusiveEnd - nodeStart));
                    }
                    else
                    {
                        assert Utils.unexpected();
                        return NewCSTVisitor.PROCESS_CONTINUE;
                    }
                    return NewCSTVisitor.PROCESS_CONTINUE;
                }              
            };
            // fills parents and enclosingRegions
            elementCST.accept(cstVisitor);
            // Reports that the walk ran; parents and enclosingRegions have been filled as a side
            // effect.
            return true;
        }
        else
        {
            return false;
        }
    }

     
    
    
    /**
     * Returns the operands of a chain of infix operators in left-to-right order; a non-infix term
     * gives an empty list.
     */
    private static List<CSTNodeTerm> flattenInfixArguments(CSTNodeTerm cst)    
    {
        // e.g. a,b,c results in [a,b,c]; empty if cst is not infix
        List<CSTNodeTerm> args = new ArrayList<>();
        if (isInfix(cst))
        {
            flattenInfixArguments(cst, args);            
        }
        return args;
    }


    /**
     * Recurses into the left side and iterates down the right side, so a,b,c parsed as
     * ','(a,','(b,c)) gives [a,b,c]. Operators need not match: a+b,c parsed as ','(+(a,b),c) also
     * flattens to [a,b,c].
     */
    private static void flattenInfixArguments(CSTNodeTerm cst, List<CSTNodeTerm> args)
    {
        CSTNodeTerm tmp = cst;
        for (;isInfix(tmp);)        
        {
            CSTNodeTerm[] children = tmp.getChildren();
            assert Utils.expect(children.length == 2);
            // A node without exactly two children stops the walk and is itself added as the last
            // argument.
            if (children.length != 2) { break; } // defend...
            // add the first child...
            flattenInfixArguments(children[0], args);
            // continue with the right hand side
            tmp = children[1];
        }
        // The final non-infix right operand, or the node where the walk stopped, closes the list.
        args.add(tmp);
    }
    
    
    public static boolean isInfix(CSTNodeTerm p)
    {
        // Infix means binary with a name region starting after the first argument: in a+b the '+'
        // at offset 1 follows a at 0, while +(a,b) has its name at 0, before a at 2.
        return p.getTerm().getArity() == 2
                && p.getNameRegion() != null
                && p.getTerm().getArg(0).getOffset() < p.getNameRegion().getOffset();
    }

 
    /**
     * @param selectionRegion the region that must be covered.
     * @param enclosingRegions candidate regions, may contain null.
     * @return the smallest enclosing region w.r.t. selectionRegion, or null if there
     *   is none
     */
    protected IRegion smallestEnclosing(IRegion selectionRegion, List<IRegion> enclosingRegions, boolean strictlyIncreasing)
    {
        // Keeps the smallest candidate that covers the selection and ends after its inclusive end;
        // a later candidate replaces the current one only when the current properly covers it, so
        // among equal candidates the first wins.
        IRegion candidate = null;
        for (IRegion r : enclosingRegions)
        {
            if (r != null 
                    && RegionUtils.covers(r, selectionRegion)
                    && RegionUtils.inclusiveEnd(selectionRegion) < RegionUtils.exclusiveEnd(r))
            {
                final boolean interesting;
                // In moving mode a candidate must reach past the selection in the direction of
                // travel: beyond its end going forward, before its start going backward.
                if (isMoving())
                {
                    if (isForward())
                    {
                        interesting = RegionUtils.exclusiveEnd(selectionRegion) < RegionUtils.exclusiveEnd(r);
                    }
                    else
                    {
                        interesting = r.getOffset() < selectionRegion.getOffset();                           
                    }
                }
                else
                {
                    interesting = true;
                }
                if (interesting && (candidate == null || RegionUtils.coversProperly(candidate, r)))
                {
                    // With strictlyIncreasing, a candidate must also properly cover the selection,
                    // so a region equal to the selection is never returned.
                    if (!strictlyIncreasing 
                            || RegionUtils.coversProperly(r, selectionRegion))
                    {
                        candidate = r;
                    }
                }                        
            }
        }
        return candidate;
    }

    
}
