/*
 * Plans the creation of a referenced predicate that is not a meta predicate and has no call
 * templates, and chooses where its text goes. The constructor passes every argument to the
 * superclass, and the getters used here read them back from it. getInsertOffset places the new
 * text after the last local clause of the load unit model. It falls back to the superclass's
 * fallback offset when the reference sits in a directive body, when there is no caller, when the
 * model has no local clauses, or when no safe line start is found.
 */
package se.melnenex.sicstus.scanner;

import java.util.Collections;
import java.util.List;

import org.eclipse.core.runtime.CoreException;

import se.melnenex.sicstus.core.ITerm;
import se.melnenex.sicstus.core.model.MetaInfo;
import se.melnenex.sicstus.core.model.PrologLoadUnitModel;
import se.melnenex.sicstus.core.model.PrologModelClause;
import se.melnenex.sicstus.editor.PrologEditor;
import se.melnenex.sicstus.utils.Utils;

public class CreateReferencedPredicateRefactoring extends
        AbstractCreateCalledPredicateRefactoring {
    public CreateReferencedPredicateRefactoring(
            final IQualifiedFunctorReference calleePredRef,
            final long contextBits, final IQualifiedFunctorReference callerPredRef,
            final Term callerTextElementTerm,
            final PrologLoadUnitModel model, final PrologEditor editor) {
        super(calleePredRef,
                model, editor,
                callerPredRef, callerTextElementTerm, contextBits);
    }

    @Override
    protected boolean isMeta() {
        return false;
    }

    @Override
    public MetaInfo[] getMetaArguments() {
        return null;
    }

    @Override
    protected List<ITerm> getCallTemplates() {
        return Collections.emptyList();
    }

    @Override
    protected int getInsertOffset(final boolean preferBefore)
            throws CoreException {
        // Read first because it serves both as the fallback result and as the upper bound the
        // closing assertion expects the result to stay within.
        final int fallbackInsertOffset = getFallbackInsertOffset();

        int insertAfter = -1;

        final IQualifiedFunctorReference callerPredRef = getCallerPredRef();
        // The context is a bit set; a non-zero AND with the directive-body flag means the
        // reference was found inside a directive.
        final boolean callFromDirective = (getContextBits() & AbstractPrologTextTermVisitor.Context.CONTEXT_DIRECTIVE_BODY) != 0L;

        if ((callFromDirective) || callerPredRef == null) {
        } else {
            PrologModelClause firstCallerClause = null;
            PrologModelClause lastCallerClause = null;

            // Walks every local clause of the model, and the last one seen decides the position:
            // for clauses ending at 120 and 300, insertAfter becomes 300.
            for (final PrologModelClause clause : getModel().getLocalClauses()) {
                if (firstCallerClause == null) {
                    firstCallerClause = clause;
                }
                lastCallerClause = clause;
            }
            if (lastCallerClause != null) {
                insertAfter = lastCallerClause.getExclusiveEnd();
            }
        }

        final int insertOffset;
        if (insertAfter >= 0) {
            // The model maps the clause end to a safe line start; a negative answer means none was
            // found, so the fallback is used instead.
            final int bol = getModel().getFirstSafeLineOffset(insertAfter);
            if (bol < 0) {
                insertOffset = fallbackInsertOffset;
            } else {
                insertOffset = bol;
            }
        } else {
            insertOffset = fallbackInsertOffset;
        }

        // Both branches yield either the fallback or a safe line offset, so the result is expected
        // to be non-negative and not past the fallback.
        assert Utils.invariant(insertOffset >= 0);
        assert Utils.expect(insertOffset <= fallbackInsertOffset);
        return insertOffset;
    }
}
