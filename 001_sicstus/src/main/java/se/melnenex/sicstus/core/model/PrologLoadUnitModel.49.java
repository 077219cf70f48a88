/*
 * Nested helpers for a Prolog load-unit model. Warning and error subclasses build quick-fix
 * completion proposals: a rewrite to table/2, a determinacy or volatile declaration, or path
 * replacements. Each one first builds its own refactoring proposals and then appends whatever the
 * base class offers. The file also has identifier objects for directives and clauses, a pre-built
 * non-local-exit exception, and expression descriptions that answer float/integer/number questions
 * with a three-valued Boolean. The identifiers compare their terms with TermUtils.equivalent, and
 * their hashCode is kept consistent with that by hashing only whether a term is present.
 */
package se.melnenex.sicstus.core.model;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import org.eclipse.jface.text.contentassist.ICompletionProposal;

import se.melnenex.sicstus.core.AbstractWarningPredRef;
import se.melnenex.sicstus.core.CreateDeterminacyRefactoring;
import se.melnenex.sicstus.core.CreateVolatileRefactoring;
import se.melnenex.sicstus.core.ErrorWithFormatArgs;
import se.melnenex.sicstus.core.IError;
import se.melnenex.sicstus.core.IPrologLoadUnitHandle;
import se.melnenex.sicstus.core.ISourceCharsProvider;
import se.melnenex.sicstus.core.ITerm;
import se.melnenex.sicstus.core.TermUtils;
import se.melnenex.sicstus.editor.PrologSourceViewerConfiguration;
import se.melnenex.sicstus.editor.RefactoringCorrectionProposal;
import se.melnenex.sicstus.editor.RewriteTermRefactoring;
import se.melnenex.sicstus.scanner.IQualifiedFunctorReference;
import se.melnenex.sicstus.scanner.Term;
import se.melnenex.sicstus.utils.Utils;

public final class PrologLoadUnitModel implements ISourceCharsProvider {

    /**
     * Immutable pairing of a scanned term with the load unit it came from; the path errors below
     * read it from a one-slot holder array when proposals are requested.
     */
    private static class TermAndUnit {

        public final Term iTerm;

        public final IPrologLoadUnitHandle iUnit;

        private TermAndUnit(final Term term, final IPrologLoadUnitHandle unit) {
            iTerm = term;
            iUnit = unit;
        }

        /**
         * Static factory; it is the only way to build the pair from outside, since the constructor
         * is private.
         */
        static TermAndUnit create(final Term term, final IPrologLoadUnitHandle unit) {
            final TermAndUnit create = new TermAndUnit(term, unit);
            return create;
        }
    }

    /**
     * Marker type with no methods, implemented by DirectiveIdentifier and ClauseIdentifier so
     * either can be handled through one reference type.
     */
    public interface IModelElementIdentifier {

    }

    private enum ArithmeticType {
        INTEGER, FLOAT, NUMBER
    }

    /**
     * Each query returns Boolean.TRUE, Boolean.FALSE or null, with null meaning the answer is not
     * known; ArithmeticTypeDescription shows this, returning null from isFloat for NUMBER.
     */
    private interface IExpressionDescription {
        Boolean isFloat(ITerm arg);

        Boolean isInteger(ITerm arg);

        Boolean isNumber(ITerm arg);
    }

    /**
     * Warning about a predicate reference that offers to rewrite the clause body into an
     * equivalent table/2 form.
     */
    static final class ErrorFDLegacyCompilerIndexical extends
            AbstractWarningPredRef {

        private final Term iClauseTerm;

        private final ITerm iBody;

        private ErrorFDLegacyCompilerIndexical(
                final IError parent,
                final IQualifiedFunctorReference predRef,
                final Object[] formatArgs, final PrologModelClause clause,
                final ITerm body) {
            super(parent, predRef, formatArgs);
            // The clause's raw term is captured now, so the rewrite offered later targets the
            // clause as it was when the warning was created.
            iClauseTerm = clause.getTerm().getTerm();
            iBody = body;
        }

        @Override
        public ICompletionProposal[] collectProposals(
                final PrologSourceViewerConfiguration.PrologAssistContext prologAssistContext) {
            final List<ICompletionProposal> proposals = new ArrayList<ICompletionProposal>();
            // The rewrite is offered only when the body is a concrete Term, an editor model is
            // available and the warning carries a predicate reference; otherwise only the base
            // proposals are returned.
            if (iBody instanceof Term) {
                final PrologLoadUnitModel model = prologAssistContext.getModel();
                if (null != model) {
                    final IQualifiedFunctorReference predRef = getPredRef();
                    if (null != predRef) {
                        // Anonymous subclass with an empty body, so it behaves exactly like
                        // RewriteTermRefactoring, given the clause term and the body subterm to
                        // replace.
                        final RewriteTermRefactoring refactoring = new RewriteTermRefactoring(
                                "Rewrite to table/2", iClauseTerm, (Term) iBody, model,
                                prologAssistContext.getDocument()) {
                        };

                        proposals
                                .add(new RefactoringCorrectionProposal(
                                        "Replace with equivalent table/2", refactoring));
                    }
                }
            }

            final ICompletionProposal[] superProposals = super
                    .collectProposals(prologAssistContext);

            // The base class is expected to contribute nothing, but its proposals are still
            // appended after ours, so any it does return are kept and shown last.
            assert Utils.expect(null != superProposals && 0 == superProposals.length);

            Collections.addAll(proposals, superProposals);

            return proposals.toArray(NO_PROPOSALS);
        }
    }

    /**
     * Warning for an exported predicate that has no determinacy declaration; it offers to create
     * one.
     */
    private final static class ErrorExportedPredicateMissingDeterminacyDeclaration
            extends AbstractWarningPredRef {

        /**
         * Reference handed to the refactoring; it is distinct from getPredRef(), which only gates
         * whether the proposal is offered.
         */
        private final IQualifiedFunctorReference iPredPredRef;

        private ErrorExportedPredicateMissingDeterminacyDeclaration(
                final IError parent,
                final IQualifiedFunctorReference predRef,
                final Object[] formatArgs,
                final IQualifiedFunctorReference predPredRef) {
            super(parent, predRef, formatArgs);
            iPredPredRef = predPredRef;
        }

        @Override
        public ICompletionProposal[] collectProposals(
                final PrologSourceViewerConfiguration.PrologAssistContext prologAssistContext) {

            final List<ICompletionProposal> proposals = new ArrayList<ICompletionProposal>();
            final PrologLoadUnitModel model = prologAssistContext.getModel();
            if (null != model) {
                final IQualifiedFunctorReference predRef = getPredRef();
                if (null != predRef) {
                    // The proposal needs the editor and the document as well as the model, and it
                    // is built only when both the model and the base predicate reference are
                    // non-null.
                    final CreateDeterminacyRefactoring createDeterminacyRefactoring = new CreateDeterminacyRefactoring(
                            iPredPredRef, model, prologAssistContext.getEditor(),
                            prologAssistContext.getDocument());
                    proposals.add(new RefactoringCorrectionProposal(
                            "Declare its determinacy", createDeterminacyRefactoring));
                }
            }

            final ICompletionProposal[] superProposals = super
                    .collectProposals(prologAssistContext);

            assert Utils.expect(null != superProposals && 0 == superProposals.length);

            Collections.addAll(proposals, superProposals);

            return proposals.toArray(NO_PROPOSALS);

        }

    }

    /**
     * Warning for a dynamic predicate not declared volatile; it offers a refactoring that adds the
     * declaration for getPredRef().
     */
    private final static class ErrorDynamicPedicateNotVolatile
            extends AbstractWarningPredRef {

        private ErrorDynamicPedicateNotVolatile(
                final IError parent,
                final IQualifiedFunctorReference predRef,
                final Object[] formatArgs) {
            super(parent, predRef, formatArgs);
        }

        @Override
        public ICompletionProposal[] collectProposals(
                final PrologSourceViewerConfiguration.PrologAssistContext prologAssistContext) {

            final List<ICompletionProposal> proposals = new ArrayList<ICompletionProposal>();
            final PrologLoadUnitModel model = prologAssistContext.getModel();
            if (null != model) {
                final IQualifiedFunctorReference predRef = getPredRef();
                if (null != predRef) {
                    // Unlike the determinacy fix, this refactoring gets the editor but not the
                    // document.
                    final CreateVolatileRefactoring createVolatileRefactoring = new CreateVolatileRefactoring(
                            predRef, model, prologAssistContext.getEditor());
                    proposals.add(new RefactoringCorrectionProposal(
                            "Declare it volatile", createVolatileRefactoring));
                }
            }

            final ICompletionProposal[] superProposals = super
                    .collectProposals(prologAssistContext);

            assert Utils.expect(null != superProposals && 0 == superProposals.length);

            Collections.addAll(proposals, superProposals);

            return proposals.toArray(NO_PROPOSALS);
        }
    }

    /**
     * Path-resolution error that carries heuristic guesses for the intended load unit and turns
     * each into a replacement proposal.
     */
    private final static class ErrorCannotResolvePathManyGuesses
            extends ErrorWithFormatArgs {

        private final List<IPrologLoadUnitHandle> iHeuristicElements;

        /**
         * One-element holder read at index 0 only when proposals are collected, so whatever term
         * and unit were stored there by then are used; this field is not final.
         */
        TermAndUnit[] iTermAndUnitHolder;

        private final Term iSymbolicPathTerm;

        private ErrorCannotResolvePathManyGuesses(
                final IError parent,
                final Object[] formatArgs,
                final List<IPrologLoadUnitHandle> heuristicElements,
                final TermAndUnit[] termAndUnitHolder,
                final Term symbolicPathTerm) {
            super(parent, formatArgs);
            iHeuristicElements = heuristicElements;
            iTermAndUnitHolder = termAndUnitHolder;
            iSymbolicPathTerm = symbolicPathTerm;
        }

        @Override
        public boolean isQuickFixable() {
            // Quick-fixable as soon as at least one guess exists; with an empty list the decision
            // falls back to the base class.
            return !iHeuristicElements.isEmpty() || super.isQuickFixable();
        }

        @Override
        public ICompletionProposal[] collectProposals(
                final PrologSourceViewerConfiguration.PrologAssistContext prologAssistContext) {
            // Delegates to the model's shared path-replacement builder and then appends the base
            // proposals. The mutable list it returns is what lets those proposals be appended.
            final List<ICompletionProposal> proposals = PrologLoadUnitModel.pathReplacementProposals(
                    iTermAndUnitHolder[0], iSymbolicPathTerm, iHeuristicElements,
                    prologAssistContext);

            final ICompletionProposal[] superProposals = super
                    .collectProposals(prologAssistContext);

            assert Utils.expect(null != superProposals && 0 == superProposals.length);

            Collections.addAll(proposals, superProposals);

            return proposals.toArray(NO_PROPOSALS);
        }
    }

    /**
     * Same proposal logic as the path-resolution error, reported when a file cannot be found but
     * guesses were made.
     */
    private final static class ErrorCannotFindFileManyGuesses
            extends ErrorWithFormatArgs {

        private final TermAndUnit[] iTermAndUnitHolder;

        private final Term iSymbolicPathTerm;

        private final List<IPrologLoadUnitHandle> iHeuristicElements;

        private ErrorCannotFindFileManyGuesses(
                final IError parent,
                final Object[] formatArgs,
                final TermAndUnit[] termAndUnitHolder,
                final Term symbolicPathTerm,
                final List<IPrologLoadUnitHandle> heuristicElements) {
            super(parent, formatArgs);
            iTermAndUnitHolder = termAndUnitHolder;
            iSymbolicPathTerm = symbolicPathTerm;
            iHeuristicElements = heuristicElements;
        }

        @Override
        public boolean isQuickFixable() {
            return !iHeuristicElements.isEmpty() || super.isQuickFixable();
        }

        @Override
        public ICompletionProposal[] collectProposals(
                final PrologSourceViewerConfiguration.PrologAssistContext prologAssistContext) {
            final List<ICompletionProposal> proposals = PrologLoadUnitModel.pathReplacementProposals(
                    iTermAndUnitHolder[0], iSymbolicPathTerm, iHeuristicElements,
                    prologAssistContext);

            final ICompletionProposal[] superProposals = super
                    .collectProposals(prologAssistContext);

            assert Utils.expect(null != superProposals && 0 == superProposals.length);

            Collections.addAll(proposals, superProposals);

            return proposals.toArray(NO_PROPOSALS);
        }
    }

    /**
     * File-not-found error with the same quick-fix behaviour. The guess list may be empty, in
     * which case isQuickFixable defers to the base class.
     */
    private final static class ErrorCannotFindFile
            extends ErrorWithFormatArgs {

        private final Term iSymbolicPathTerm;

        private final TermAndUnit[] iTermAndUnitHolder;

        private final List<IPrologLoadUnitHandle> iHeuristicElements;

        private ErrorCannotFindFile(
                final IError parent,
                final Object[] formatArgs,
                final Term symbolicPathTerm,
                final TermAndUnit[] termAndUnitHolder,
                final List<IPrologLoadUnitHandle> heuristicElements) {
            super(parent, formatArgs);
            iSymbolicPathTerm = symbolicPathTerm;
            iTermAndUnitHolder = termAndUnitHolder;
            iHeuristicElements = heuristicElements;
        }

        @Override
        public boolean isQuickFixable() {
            // The heuristic list must be non-null, since isEmpty is called on it directly.
            return !iHeuristicElements.isEmpty() || super.isQuickFixable();
        }

        @Override
        public ICompletionProposal[] collectProposals(
                final PrologSourceViewerConfiguration.PrologAssistContext prologAssistContext) {
            final List<ICompletionProposal> proposals = PrologLoadUnitModel.pathReplacementProposals(
                    iTermAndUnitHolder[0], iSymbolicPathTerm, iHeuristicElements,
                    prologAssistContext);

            final ICompletionProposal[] superProposals = super
                    .collectProposals(prologAssistContext);

            assert Utils.expect(null != superProposals && 0 == superProposals.length);

            Collections.addAll(proposals, superProposals);

            return proposals.toArray(NO_PROPOSALS);
        }
    }

    /**
     * Identifies a directive by its load unit, its numeric ID within the model and its term, so it
     * can be matched again.
     */
    public static class DirectiveIdentifier implements IModelElementIdentifier {

        private final IPrologLoadUnitHandle iUnit;

        private final int iID;

        private final ITerm iTerm;

        /**
         * Everything is read eagerly from the directive and its model. The ID comes from
         * model.getDirectiveID, so the directive must belong to that model when the identifier is
         * created.
         */
        private DirectiveIdentifier(final PrologModelDirective directive) {
            final PrologLoadUnitModel model = directive.getModel();
            final int id = model.getDirectiveID(directive);
            iID = id;
            iTerm = directive.getTerm().getTerm();
            iUnit = model.getUnit();
        }

        public static DirectiveIdentifier create(final PrologModelDirective directive) {
            final DirectiveIdentifier create = new DirectiveIdentifier(directive);
            return create;
        }

        /**
         * @return the unit
         */
        public IPrologLoadUnitHandle getUnit() {
            return iUnit;
        }

        /**
         * @return the iD
         */
        public int getID() {
            return iID;
        }

        /**
         * @return the term
         */
        public ITerm getTerm() {
            return iTerm;
        }

        @Override
        public String toString() {
            final StringBuilder builder = new StringBuilder();
            builder.append("DirectiveIdentity [");
            if (null != iUnit) {
                builder.append("iUnit=").append(iUnit).append(", "); //$NON-NLS-1$ //$NON-NLS-2$
            }
            builder.append("iID=").append(iID).append(", "); //$NON-NLS-1$ //$NON-NLS-2$
            if (null != iTerm) {
                builder.append("iTerm=").append(iTerm); //$NON-NLS-1$
            }
            builder.append("]"); //$NON-NLS-1$
            return builder.toString();
        }

        @Override
        public int hashCode() {
            // Only the presence of the term is hashed, not the term itself. Equal identifiers then
            // always hash alike even though equals compares terms with TermUtils.equivalent rather
            // than their own equality.
            final int hash = Objects.hash(iID, iTerm == null ? 0 : 1, iUnit);
            return hash;
        }

        @Override
        public boolean equals(final Object obj) {
            if (this == obj) {
                return true;
            }
            if (obj == null) {
                return false;
            }
            // The exact class is compared, so an instance of a subclass is never equal to a
            // DirectiveIdentifier.
            if (getClass() != obj.getClass()) {
                return false;
            }
            final DirectiveIdentifier other = (DirectiveIdentifier) obj;
            if (iID != other.iID) {
                return false;
            }
            if (!Objects.equals(iUnit, other.iUnit)) {
                return false;
            }
            final ITerm term = iTerm;
            final ITerm otherTerm = other.iTerm;
            // Two identifiers match when both terms are null or TermUtils.equivalent says they
            // correspond. This runs only after the cheaper ID and unit checks pass.
            if (!((term == null && otherTerm == null) || TermUtils.equivalent(
                    term, otherTerm))) {
                return false;
            }
            return true;
        }
    }

    /*
     * Shared instance thrown as a non-local exit.
     */
    private static final class Done extends RuntimeException {

        /**
         * The one pre-built instance is reused for every throw, so throwing it allocates nothing.
         * Its stack trace is the one captured when the class is initialised.
         */
        static final Done DONE = new Done();
    }

    /**
     * Answers type questions about one specific term e by asking argType about firstArg instead,
     * so e takes on firstArg's type.
     */
    private static final class DeferringExpressionDescription implements IExpressionDescription {
        private final ITerm firstArg;
        private final ITerm e;
        private final IExpressionDescription argType;

        private DeferringExpressionDescription(final ITerm firstArg,
                final ITerm e, final IExpressionDescription argType) {
            this.firstArg = firstArg;
            this.e = e;
            this.argType = argType;
        }

        @Override
        public Boolean isFloat(final ITerm arg) {
            // The match is by reference identity, not term equality. Any other argument trips the
            // assertion and yields null, meaning unknown.
            if (arg == e) {
                return argType.isFloat(firstArg);
            }
            assert Utils.unexpected();
            return null;
        }

        @Override
        public Boolean isInteger(final ITerm arg) {
            if (arg == e) {
                return argType.isInteger(firstArg);
            }
            assert Utils.unexpected();
            return null;
        }

        @Override
        public Boolean isNumber(final ITerm arg) {
            if (arg == e) {
                return argType.isNumber(firstArg);
            }
            assert Utils.unexpected();
            return null;
        }
    }

    /**
     * Immutable snapshot of conditional-compilation state tied to the directive term that opened
     * it. All fields are final, so any change needs a new instance. As an inner, non-static class,
     * each instance also holds a reference to its enclosing model.
     */
    private final class ConditionalState {
        final boolean skipping;

        final boolean seenTrue;

        private final Term matchingDirective;

        private final boolean seenElse;

        public ConditionalState(final boolean skip, final boolean seenTrue,
                final boolean seenElse, final Term rawTerm) {
            skipping = skip;
            this.seenTrue = seenTrue;
            this.seenElse = seenElse;
            matchingDirective = rawTerm;
        }

        public boolean isSkipping() {
            return skipping;
        }

        public boolean isSeenTrue() {
            return seenTrue;
        }

        public Term getMatchingDirective() {
            return matchingDirective;
        }

        public boolean isSeenElse() {
            return seenElse;
        }

    }

    /**
     * Identifies a clause by unit, predicate reference, term and its position among that
     * predicate's clauses from the same model.
     */
    public static class ClauseIdentifier implements IModelElementIdentifier {

        private final IPrologLoadUnitHandle iUnit;

        private final IQualifiedFunctorReference iPredRef;

        private int iClauseNumberInModel;

        private final ITerm iTerm;

        private ClauseIdentifier(final PrologModelClause clause) {
            final PrologLoadUnitModel model = clause.getModel();
            iUnit = model.getUnit();
            iPredRef = clause.getPredRef();
            iTerm = clause.getTerm().getTerm();
            // The position is computed once, from the predicate's clause list as it stands at
            // construction.
            setClauseNumberInModel(getClauseNumberInModel(clause));
        }

        /*
         * Position of the clause among the predicate's clauses that belong to the same model.
         */
        private int getClauseNumberInModel(final PrologModelClause clause) {
            // Clauses from other models are skipped and do not advance the index. For clauses [A
            // in m1, B in m2, C in m1], asking for C counts A as 0, skips B, and returns 1.
            int index = 0;
            for (final PrologModelClause c : clause.getPredicate().getClauses()) {
                if (c.getModel() == clause.getModel()) {
                    if (c == clause) {
                        return index;
                    }
                    index++;
                }
            }
            // Reached only if the clause is missing from its own predicate's list; it then returns
            // the count of same-model clauses seen.
            assert Utils.unexpected();
            return index;
        }

        public static ClauseIdentifier create(final PrologModelClause directive) {
            final ClauseIdentifier create = new ClauseIdentifier(directive);
            return create;
        }

        /**
         * @return the unit
         */
        public IPrologLoadUnitHandle getUnit() {
            return iUnit;
        }

        /**
         * @return the term
         */
        public ITerm getTerm() {
            return iTerm;
        }

        /**
         * @return the predicate reference
         */
        public IQualifiedFunctorReference getPredRef() {
            return iPredRef;
        }

        public int getClauseNumberInModel() {
            return iClauseNumberInModel;
        }

        /**
         * The number takes part in equals and hashCode, so it should be set only before the
         * identifier is used as a key in a hash-based collection.
         */
        public void setClauseNumberInModel(final int clauseNumberInModel) {
            iClauseNumberInModel = clauseNumberInModel;
        }

        @Override
        public String toString() {
            final StringBuilder builder = new StringBuilder();
            builder.append("ClauseIdentifier [");
            if (null != iUnit) {
                builder.append("iUnit=").append(iUnit).append(", "); //$NON-NLS-1$ //$NON-NLS-2$
            }
            if (null != iPredRef) {
                builder.append("iPredRef=").append(iPredRef).append(", "); //$NON-NLS-1$ //$NON-NLS-2$
            }
            builder.append("iClauseNumberInModel=").append(iClauseNumberInModel).append(", "); //$NON-NLS-1$ //$NON-NLS-2$
            if (null != iTerm) {
                builder.append("iTerm=").append(iTerm); //$NON-NLS-1$
            }
            builder.append("]"); //$NON-NLS-1$
            return builder.toString();
        }

        @Override
        public int hashCode() {
            // As with directives, only the term's presence is hashed, keeping the hash consistent
            // with the equivalence-based term check in equals.
            final int hash = Objects.hash(iClauseNumberInModel, iPredRef, iTerm == null ? 0 : 1, iUnit);
            return hash;
        }

        @Override
        public boolean equals(final Object obj) {
            if (this == obj) {
                return true;
            }
            if (obj == null) {
                return false;
            }
            if (getClass() != obj.getClass()) {
                return false;
            }
            final ClauseIdentifier other = (ClauseIdentifier) obj;
            // Cheap field checks come first. The term equivalence test at the end runs only when
            // position, predicate and unit all agree.
            if (iClauseNumberInModel != other.iClauseNumberInModel) {
                return false;
            }
            if (!Objects.equals(iPredRef, other.iPredRef)) {
                return false;
            }
            if (!Objects.equals(iUnit, other.iUnit)) {
                return false;
            }
            final ITerm term = iTerm;
            final ITerm otherTerm = other.iTerm;
            if (!((term == null && otherTerm == null) || TermUtils.equivalent(
                    term, otherTerm))) {
                return false;
            }
            return true;
        }
    }

    /**
     * Fixed description of an arithmetic result type that ignores its argument. One shared
     * instance exists per ArithmeticType, handed out by create.
     */
    private static final class ArithmeticTypeDescription implements IExpressionDescription {

        private static final ArithmeticTypeDescription FLOAT_DESCRIPTION = new ArithmeticTypeDescription(
                ArithmeticType.FLOAT);

        private static final ArithmeticTypeDescription INTEGER_DESCRIPTION = new ArithmeticTypeDescription(
                ArithmeticType.INTEGER);

        private static final ArithmeticTypeDescription NUMBER_DESCRIPTION = new ArithmeticTypeDescription(
                ArithmeticType.NUMBER);

        private final ArithmeticType rv;

        public static ArithmeticTypeDescription create(final ArithmeticType rv) {
            // Maps each type to its pre-built instance, so two descriptions of the same type are
            // always the same object. The default branch cannot be reached with the three current
            // constants.
            switch (rv) {
            case INTEGER:
                return INTEGER_DESCRIPTION;
            case FLOAT:
                return FLOAT_DESCRIPTION;
            case NUMBER:
                return NUMBER_DESCRIPTION;
            default:
                assert Utils.invariant(false);
                return null;
            }
        }

        private ArithmeticTypeDescription(final ArithmeticType rv) {
            this.rv = rv;
        }

        @Override
        public Boolean isFloat(final ITerm arg) {
            // FLOAT answers TRUE and INTEGER answers FALSE. NUMBER gives null, because a general
            // number may or may not be a float.
            if (rv == ArithmeticType.FLOAT) {
                return Boolean.TRUE;
            }
            if (rv == ArithmeticType.INTEGER) {
                return Boolean.FALSE;
            }
            return null;
        }

        @Override
        public Boolean isInteger(final ITerm arg) {
            // Mirror of isFloat: INTEGER answers TRUE, FLOAT answers FALSE and NUMBER is undecided
            // (null).
            if (rv == ArithmeticType.INTEGER) {
                return Boolean.TRUE;
            }
            if (rv == ArithmeticType.FLOAT) {
                return Boolean.FALSE;
            }
            return null;
        }

        @Override
        public Boolean isNumber(final ITerm arg) {
            // Every current type is numeric, so this returns TRUE for each; the assertion and null
            // are reached only with a value outside the three constants.
            if (rv == ArithmeticType.INTEGER) {
                return Boolean.TRUE;
            }
            if (rv == ArithmeticType.FLOAT) {
                return Boolean.TRUE;
            }
            if (rv == ArithmeticType.NUMBER) {
                return Boolean.TRUE;
            }
            assert Utils.unexpected();
            return null;
        }

        @Override
        public String toString() {
            final StringBuilder builder = new StringBuilder();
            builder.append("ArithmeticTypeDescription [rv=").append(rv).append("]"); //$NON-NLS-1$ //$NON-NLS-2$
            return builder.toString();
        }
    }
}
