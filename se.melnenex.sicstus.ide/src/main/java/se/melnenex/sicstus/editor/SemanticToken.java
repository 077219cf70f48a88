package se.melnenex.sicstus.editor;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.jface.text.IRegion;

import se.melnenex.sicstus.core.LoadUnitAST;
import se.melnenex.sicstus.core.model.PrologLoadUnitModel;
import se.melnenex.sicstus.scanner.CSTNode;
import se.melnenex.sicstus.scanner.CSTNodeTerm;
import se.melnenex.sicstus.scanner.IName;
import se.melnenex.sicstus.scanner.Term;

/**
 * The token that the semantic highlightings look at: the CST node being highlighted, the token
 * region within it, and the outermost (clause level) term that holds it. Values computed for the
 * outermost term are kept in {@link #getCache()} until the outermost term changes.
 */
public final class SemanticToken {

    private final LoadUnitAST iAST;
    private final IProgressMonitor iProgressMonitor;

    private CSTNodeTerm iOutermostTerm;
    private IName iModule;
    private final Map<String, Object> iCache = new HashMap<>();

    private CSTNode iNode;
    private IRegion iRegion;
    private IRegion[] iRegions;

    public SemanticToken(LoadUnitAST ast, IProgressMonitor progressMonitor) {
        assert ast != null;
        iAST = ast;
        iProgressMonitor = progressMonitor != null ? progressMonitor : new NullProgressMonitor();
    }

    public LoadUnitAST getAST() {
        return iAST;
    }

    public PrologLoadUnitModel getModel() {
        return iAST.getModel();
    }

    public IProgressMonitor getProgressMonitor() {
        return iProgressMonitor;
    }

    /**
     * Sets the clause level term the following nodes belong to, null when leaving it. A new term
     * empties the cache.
     */
    public void setOutermostTerm(CSTNodeTerm outermostTerm) {
        if (outermostTerm != iOutermostTerm) {
            iCache.clear();
            iModule = null;
        }
        iOutermostTerm = outermostTerm;
    }

    public CSTNodeTerm getOutermostTerm() {
        return iOutermostTerm;
    }

    /**
     * Terms are skipped once the work is cancelled (e.g. by a newer edit or a timeout).
     */
    public boolean isSkipped() {
        return iProgressMonitor.isCanceled();
    }

    /** Module context of the outermost term. */
    public IName getModule() {
        if (iModule == null) {
            final int offset = iOutermostTerm != null ? iOutermostTerm.getOffset() : 0;
            iModule = getModel().getModuleContextAt(offset);
        }
        return iModule;
    }

    /** Values computed for the current outermost term, keyed by the highlighting that needs them. */
    public Map<String, Object> getCache() {
        return iCache;
    }

    /** Makes node the current node. */
    public void update(CSTNode node) {
        iNode = node;
        iRegion = null;
        iRegions = null;
    }

    public CSTNode getNode() {
        return iNode;
    }

    /** The current node when it is a term, otherwise null. */
    public CSTNodeTerm getTermNode() {
        return iNode instanceof CSTNodeTerm ? (CSTNodeTerm)iNode : null;
    }

    /** The term of the current node, or null. */
    public Term getTerm() {
        final CSTNodeTerm node = getTermNode();
        return node != null ? node.getTerm() : null;
    }

    /** Sets the token of the current node that is to be highlighted; clears explicit regions. */
    public void setRegion(IRegion region) {
        iRegion = region;
        iRegions = null;
    }

    public IRegion getRegion() {
        return iRegion;
    }

    /** Explicit regions to highlight instead of {@link #getRegion()}. */
    public void setRegions(IRegion[] regions) {
        iRegions = regions;
    }

    public IRegion[] getRegions() {
        return iRegions;
    }

    /** Forgets the current node and its regions; the outermost term and its cache stay. */
    public void clear() {
        iNode = null;
        iRegion = null;
        iRegions = null;
    }

    @Override
    public String toString() {
        return "SemanticToken [node=" + iNode + ", region=" + iRegion + "]";
    }
}
