/*
 * Captures a load unit model's text items and comments once, at construction, and drives a visitor
 * over them. Traversal asks the visitor for a CST visitor bound to the model. It then walks every
 * node of every item in order, followed by each comment's node. An abort result from any node ends
 * the whole walk at once.
 */
package se.melnenex.sicstus.core;

import org.eclipse.core.runtime.IProgressMonitor;

import se.melnenex.sicstus.core.model.PrologLoadUnitModel;
import se.melnenex.sicstus.core.model.PrologModelComment;
import se.melnenex.sicstus.scanner.CSTNode;
import se.melnenex.sicstus.scanner.NewCSTVisitor;
import se.melnenex.sicstus.scanner.PrologTextItem;
import se.melnenex.sicstus.utils.Utils;

/**
 * Encapsulates a list of {@link PrologTextItem}:s.
 */
public class LoadUnitAST extends AbstractLoadUnitAST {

    private static final PrologModelComment[] NO_COMMENTS = new PrologModelComment[0];
    
    /*
     * Guaranteed non null.
     */
    private final PrologTextItem[] items;
    /**
     * Guaranteed non {@code null}.
     */
    private final PrologLoadUnitModel model;
    /**
     * Guaranteed non {@code null}.
     */
    private final PrologModelComment[] comments;
    
    /**
     * This is read in the constructor after the field initializer has run, so its initial value
     * alone decides whether real comments or the empty array are stored.
     */
    private boolean visitComments = true;

    public LoadUnitAST(PrologLoadUnitModel model, IProgressMonitor monitor) {
	// The next lines call methods on the model at once, so a null model fails here even when
	// assertions are disabled.
	assert(model != null);
	this.model = model;
	this.items = model.getItems();
	if (visitComments) {
	    this.comments = model.getComments();
	} else {
	    this.comments = NO_COMMENTS;
	}
    }

    @Override
    void accept0(LoadUnitASTVisitor visitor) {
	final NewCSTVisitor cstVisitor = visitor.getNewCSTVisitor(this.model);
	if (cstVisitor == null) {
	    // Visit no nodes. However visitor may still inspect this
	    // (LoadUnitAST) for (implementation specific) information.
	    return;
	}
	for (PrologTextItem item : this.getItems()) {
	    for (CSTNode cstNode : item.getNodes()) {
		final NewCSTVisitor.Result returnCode = cstNode.accept(cstVisitor);
		// The assertion expects an abort only after a stack overflow. Returning here also skips
		// the rest of the items and all comments.
		if (returnCode == NewCSTVisitor.PROCESS_ABORT) {
		    assert(Utils.expect(cstVisitor.isStackOverflow()));
		    return;
		}
	    }
	}
	// Comments are visited only after all items, so a visitor sees every item node first.
	if (this.visitComments) {
	    for (PrologModelComment comment : this.getComments()) {
		CSTNode cstNode = comment.getNode();
		final NewCSTVisitor.Result returnCode = cstNode.accept(cstVisitor);
		if (returnCode == NewCSTVisitor.PROCESS_ABORT) {
		    assert(Utils.unexpected());
		    return;
		}
	    }
	}
    }

    public PrologTextItem[] getItems() {
	return this.items;
    }

    public PrologLoadUnitModel getModel() {
	return this.model;
    }

    public PrologModelComment[] getComments() {
	return this.comments;
    }

    @Override
    public String toString() {
	final StringBuilder builder = new StringBuilder();
	builder.append("LoadUnitAST [");
	if (this.model != null) {
	    builder.append("model=").append(this.model);
	}
	builder.append("]");
	return builder.toString();
    }

}
