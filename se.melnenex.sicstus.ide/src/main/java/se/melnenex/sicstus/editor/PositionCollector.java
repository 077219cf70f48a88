/*
 * Supplies CST visitors for semantic highlighting of one load unit AST. The constructor builds a
 * single SemanticToken from the AST and the progress monitor. Every visitor from getNewCSTVisitor
 * shares that token and the reconciler, and the model passed in is expected to be the token's
 * model.
 */
package se.melnenex.sicstus.editor;

import org.eclipse.core.runtime.IProgressMonitor;

import se.melnenex.sicstus.core.GenericVisitor;
import se.melnenex.sicstus.core.LoadUnitAST;
import se.melnenex.sicstus.core.model.PrologLoadUnitModel;
import se.melnenex.sicstus.scanner.NewCSTVisitor;
import se.melnenex.sicstus.utils.Utils;

class PositionCollector extends GenericVisitor {
    private final SemanticHighlightingReconciler iSemanticHighlightingReconciler;
    private final SemanticToken semanticToken;

    public PositionCollector(SemanticHighlightingReconciler semanticHighlightingReconciler,
			     LoadUnitAST ast, IProgressMonitor progressMonitor) {
	iSemanticHighlightingReconciler = semanticHighlightingReconciler;
	semanticToken = new SemanticToken(ast, progressMonitor);
    }
	
    public NewCSTVisitor getNewCSTVisitor(PrologLoadUnitModel model) {
	assert Utils.expect(model == semanticToken.getModel());
	return new SemanticCSTVisitor(iSemanticHighlightingReconciler, semanticToken, model);
    }
};
