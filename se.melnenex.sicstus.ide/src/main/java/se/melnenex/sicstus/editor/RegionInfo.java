/*
 * An immutable record of how a region of a Prolog document was analysed. It holds the token lists,
 * the regions of a clause and its heading, a count of orphan comment tokens, and the document and
 * model the analysis came from. The single-argument constructor builds a stray record that carries
 * only stray tokens, and isStray recognises it by its null all-tokens list. The two getRegionInfo
 * methods call SelectElementHandler.getRegionInfo again with this record's document and model, so
 * callers can move from one analysed region to another in the same document.
 */
package se.melnenex.sicstus.editor;

import java.util.Arrays;
import java.util.List;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IRegion;
import org.eclipse.jface.text.Region;

import se.melnenex.sicstus.core.model.PrologLoadUnitModel;
import se.melnenex.sicstus.scanner.Token;
import se.melnenex.sicstus.ui.utils.RegionUtils;
import se.melnenex.sicstus.utils.Utils;

public final class RegionInfo {

    private final int iNumberOfOrphanCommentTokens;
    private final IRegion iClauseProperRegionOrNull;
    private final IRegion iHeadingRegionOrNull;
    private final IRegion iClauseAndHeadingRegionOrNull;
    private final List<Token> iStrayTokens;
    private final List<Token> iAllTokens;
    private final List<Token> iTokens;
    private final IRegion iClauseFullRegionOrNull;
    private final PrologLoadUnitModel iModelOrNull;
    private final Token iClauseProperFirstTokenOrNull;
    private final IDocument iDocument;
    
    /**
     * Builds a stray record: every argument except strayTokens is null or zero. The null allTokens
     * is what makes isStray return true. The document and model are also null, and the assertion
     * runs only after delegation.
     */
    RegionInfo(List<Token> strayTokens) {
        this(null, null, strayTokens, null, null, null, 0, null, null, null, null);
        assert Utils.invariant(strayTokens != null);
    }
    RegionInfo(List<Token> allTokens,
               List<Token> tokens,
               List<Token> strayTokens,
               IRegion clauseProperRegionOrNull,
               IRegion headingRegionOrNull,
               IRegion clauseFullRegionOrNull,
               int numberOfOrphanCommentTokens,
               IRegion clauseAndHeadingRegionOrNull,
               Token clauseProperFirstTokenOrNull,
               IDocument document,
               PrologLoadUnitModel modelOrNull) {
        
        // When assertions are enabled, each non-null region among clause proper, heading and
        // clause-and-heading must lie between the first token's offset and the last token's
        // exclusive end. For example, with tokens spanning 10 to 40, a heading region (12, 5)
        // ending at 17 passes, while a region (5, 10) fails because 5 < 10. The check is skipped
        // when allTokens is null or empty.
        assert Utils.expect(allTokens == null || allTokens.isEmpty() ||
                			Arrays.asList(clauseProperRegionOrNull,
                                          headingRegionOrNull,
                                          clauseAndHeadingRegionOrNull)
                			      .stream()
                			      .allMatch(r -> {
                			          if (r != null) {
                			              int start = allTokens.get(0).getOffset();
                			              int end = allTokens.get(allTokens.size() - 1).getExclusiveEnd();
                			              int rOffset = r.getOffset();
                                          int rEnd = RegionUtils.exclusiveEnd(r);
                                          if (rOffset < start) return false;
                                          if (rEnd > end) return false;
                			          }
                			          return true;
                			      }));
        
        
        iDocument = document;
        iModelOrNull = modelOrNull;
        iClauseProperRegionOrNull = clauseProperRegionOrNull;
        iHeadingRegionOrNull = headingRegionOrNull;
        iClauseAndHeadingRegionOrNull = clauseAndHeadingRegionOrNull;
        iAllTokens = allTokens;
        iStrayTokens = strayTokens;
        iTokens = tokens;
        iClauseFullRegionOrNull = clauseFullRegionOrNull;
        iClauseProperFirstTokenOrNull = clauseProperFirstTokenOrNull;
        iNumberOfOrphanCommentTokens = numberOfOrphanCommentTokens;
        return;
    }
    /**
     * True exactly when allTokens is null. That is always the case for the stray constructor, and
     * also happens if the full constructor is given null.
     */
    public boolean isStray() {
        if (iAllTokens == null) {
            return true;
        }
        return false;
    }
    public IRegion getClauseProperRegionOrNull() {
        return iClauseProperRegionOrNull;
    }
    public IRegion getHeadingRegionOrNull() {
        return iHeadingRegionOrNull;
    }
    public IRegion getClauseAndHeadingRegionOrNull() {
        return iClauseAndHeadingRegionOrNull;
    }
    public List<Token> getTokens() {
        return iTokens;
    }
    public IRegion getClauseFullRegionOrNull() {
        return iClauseFullRegionOrNull;
    }
    public PrologLoadUnitModel getModelOrNull() {
        return iModelOrNull;
    }
    public Token getClauseProperFirstTokenOrNull() {
        return iClauseProperFirstTokenOrNull;
    }
    public IDocument getDocument() {
        return iDocument;
    }
    public RegionInfo getRegionInfo(IRegion selection) 
                    throws BadLocationException, CoreException {
        return SelectElementHandler.getRegionInfo(getDocument(),
                                                  getModelOrNull(),
                                                  selection);
    }
    /**
     * Analyses a zero-length selection at the offset, going through the same SelectElementHandler
     * lookup as the region overload.
     */
    public RegionInfo getRegionInfo(int offset) 
                    throws BadLocationException, CoreException {
        return getRegionInfo(new Region(offset, 0));
    }
    public int getNumberOfOrphanCommentTokens() {
        return iNumberOfOrphanCommentTokens;
    }
    public List<Token> getAllTokens() {
        return iAllTokens;
    }
    public List<Token> getStrayTokens() {
        return iStrayTokens;
    }
}
