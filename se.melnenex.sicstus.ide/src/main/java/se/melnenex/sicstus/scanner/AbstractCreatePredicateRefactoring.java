/*
 * Builds an Eclipse refactoring that inserts a stub clause for a missing Prolog predicate into the
 * load unit's file and, when the predicate is a meta predicate, also a meta_predicate directive.
 * createChange asks the subclass for an insertion offset, gets the clause term from
 * generateElementTerm, which names the head arguments from call templates and meta information,
 * and portrays it with the syntax in effect at that offset. Both insertions go into one
 * TextFileChange, which is wrapped in a synthetic CompositeChange. Subclasses supply the offset,
 * the call templates, the meta arguments and whether the predicate is a DCG rule or a meta
 * predicate.
 */
package se.melnenex.sicstus.scanner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.core.runtime.Assert;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.ltk.core.refactoring.Change;
import org.eclipse.ltk.core.refactoring.CompositeChange;
import org.eclipse.ltk.core.refactoring.RefactoringStatus;
import org.eclipse.ltk.core.refactoring.TextFileChange;
import org.eclipse.text.edits.InsertEdit;
import org.eclipse.text.edits.MultiTextEdit;

import se.melnenex.sicstus.core.CallableTerm;
import se.melnenex.sicstus.core.ITerm;
import se.melnenex.sicstus.core.PrologModelManager;
import se.melnenex.sicstus.core.model.MetaInfo;
import se.melnenex.sicstus.core.model.PrologLoadUnitModel;
import se.melnenex.sicstus.editor.PortraySyntax;
import se.melnenex.sicstus.editor.PortrayedTermUtils;
import se.melnenex.sicstus.editor.PrologEditor;
import se.melnenex.sicstus.editor.PrologModelModificationRefactoring;
import se.melnenex.sicstus.editor.RefactoringCommandUtil;
import se.melnenex.sicstus.utils.Utils;

abstract class AbstractCreatePredicateRefactoring
    extends PrologModelModificationRefactoring
{

    //
    // Data members
    //

    protected final IQualifiedFunctorReference iPredRef;

    /**
     * Passed as the atEnd flag by getInsertOffset(); since it is final and false, the no-argument
     * form always requests the non-end position from the subclass.
     */
    protected final boolean iInsertAfterInitialization = false;

    //
    // Methods
    //

    public AbstractCreatePredicateRefactoring(final IQualifiedFunctorReference predRef,
                                              final PrologLoadUnitModel model,
                                              final PrologEditor editor)
    {
        super(model, editor);
        // These assertions only run when assertions are enabled; checkInitialConditions repeats
        // the name and arity checks as fatal statuses, so bad references are reported either way.
        assert predRef.getName() != null;
        assert model != null;
        assert predRef != null;
        assert predRef.getArity() >= 0;
        iPredRef = predRef;
    }

    /**
     * Renders the term in quoted form into a fresh StringBuilder, using the operator table from
     * getOperators; getName uses it to build the refactoring's label.
     */
    protected String writeq(final ITerm term, final boolean outputFullStop)
    {
        return
            new Writer(true)
            .writeq(term, outputFullStop, getOperators(), new StringBuilder())
            .toString();
    }

    protected Operators getOperators()
    {
        return new Operators(1);
    }

    /**
     * Builds a predicate indicator: Name//N with the two hidden DCG arguments removed, or Name/N
     * otherwise, prefixed with Module: when a module is given. For example, DCG foo with arity 3
     * in module m gives m:foo//1.
     */
    protected ITerm getQualifiedHeadRef(final IName predModule,
                                        final IName name, final int arity)
    {
        ITerm headRef;

        if (isDCG()) {
            headRef =
                CallableTerm.create(Name.SLASHSLASH,
                                    CallableTerm.create(name),
                                    se.melnenex.sicstus.core.NumberTerm.create(arity - 2));
        } else {
            headRef =
                CallableTerm.create(Name.SLASH,
                                    CallableTerm.create(name),
                                    se.melnenex.sicstus.core.NumberTerm.create(arity));
        }

        if (predModule != null) {
            headRef = CallableTerm.create(Name.COLON,
                                          CallableTerm.create(predModule),
                                          headRef);
        }

        return headRef;
    }

    /**
     * Selects DCG handling: head arity is reduced by two, the indicator uses //, and the stub is
     * written as a --> rule.
     */
    public abstract boolean isDCG();

    @Override
    public RefactoringStatus checkInitialConditions(final IProgressMonitor pm)
        throws CoreException,
               OperationCanceledException
    {
        final RefactoringStatus status = new RefactoringStatus();

        Assert.isNotNull(getModel().getUnit(), "Internal error");
        // Each failed check merges another fatal status instead of returning early, so all
        // problems found are reported together.
        if (iPredRef.getArity() < 0) {
            status.merge(RefactoringStatus.createFatalErrorStatus("Internal error"));
        }
        if (iPredRef.getName() == null) {
            status.merge(RefactoringStatus.createFatalErrorStatus("Internal error"));
        }
        if (getModel().getUnit().getFile() == null) {
            status.merge(RefactoringStatus.createFatalErrorStatus("Can only modify project files"));
        }
        // Clauses in a reference project may only be edited when
        // getPerformChangeInReferenceProject allows it.
        if (PrologModelManager.getPrologModelManager().isInReferenceProject(getModel().getUnit())
            && !getPerformChangeInReferenceProject())
        {
            status.merge(RefactoringStatus.createFatalErrorStatus("Not allowed to change reference project"));
        }

        return status;
    }

    @Override
    public RefactoringStatus checkFinalConditions(final IProgressMonitor pm)
        throws CoreException,
               OperationCanceledException
    {
        // All checks are done in checkInitialConditions, so the final check always returns an
        // empty (OK) status.
        final RefactoringStatus status = new RefactoringStatus();

        return status;
    }

    /**
     * Maps one argument's meta information to its meta_predicate spec. Null or non-meta gives ?, a
     * closure gives the count of suppressed arguments (2 suppressed gives 2), and any other meta
     * argument gives :.
     */
    protected ITerm
        metaArgIndicator(final se.melnenex.sicstus.core.model.MetaInfo metaInfo)
    {
        ITerm result;

        if (metaInfo == null || !metaInfo.isMeta()) {
            result = CallableTerm.create(Name.QUESTIONMARK);
        } else if (metaInfo.isClosure()) {
            result = se.melnenex.sicstus.core.NumberTerm.create(metaInfo.getSuppressedArguments());
        } else {
            result = CallableTerm.create(Name.COLON);
        }

        return result;
    }

    protected abstract boolean isMeta();

    /**
     * The module context is taken at Integer.MAX_VALUE, that is, at the end of the unit. A
     * reference module is kept only when it differs from that context, so a reference to m:foo
     * inside module m yields null and the head is written unqualified.
     */
    protected IName getPredModule()
    {
        final IName modelModule = getModel().getModuleContextAt(Integer.MAX_VALUE);
        final IName refModule = iPredRef.getModule();
        final IName predModule;

        if (refModule != null && !refModule.equals(modelModule)) {
            predModule = refModule;
            assert Utils.invariant(predModule != null);
        } else {
            predModule = null;
        }

        return predModule;
    }

    @Override
    public Change createChange(final IProgressMonitor pm)
        throws CoreException,
               OperationCanceledException
    {
        // Collects argument variable names while the head is generated; it is created fresh for
        // each change, so names are only unique within the one clause.
        final HashSet<IName> usedNames = new HashSet<IName>();
        final int clauseInsertOffset = getInsertOffset();
        final int clauseSyntaxOffset = clauseInsertOffset;
        PortraySyntax portraySyntax = getPortraySyntaxAt(clauseSyntaxOffset);
        final RefactoringCommandUtil.PortrayOptions.PortrayedTerm pTerm = generateElementTerm(usedNames);
        ITerm term = pTerm.getTerm();
        final boolean implicitEOL = true;
        String clauseText =
            PortrayedTermUtils.portrayElement(term, getModel(), portraySyntax,
                                              implicitEOL,
                                              pTerm.getOptions().getPreComments(),
                                              new NullProgressMonitor());
        final int declarationInsertOffset;
        String declarationText;

        if (isMeta()) {
            // Looks for the insertion point of the meta_predicate directive group near the clause,
            // then moves it to the first safe line; a negative result falls back to the clause
            // offset.
            final int firstSafeOffset =
                getModel()
                .getFirstSafeLineOffset(RefactoringCommandUtil
                                        .getDirectiveInsertionPoint
                                        (RefactoringCommandUtil.DirectiveGroup.META_PREDICATE,
                                         clauseInsertOffset, getModel()));
            declarationInsertOffset =
                firstSafeOffset >= 0 ? firstSafeOffset : clauseInsertOffset;
            assert Utils.invariant(declarationInsertOffset >= 0);
            final int directiveSyntaxOffset = declarationInsertOffset;
            final MetaInfo[] metaArguments = getMetaArguments();
            assert Utils.invariant(metaArguments != null
                                   && metaArguments.length >= iPredRef.getArity());
            // One spec per argument of the reference's arity; the assertion above requires
            // getMetaArguments to cover at least that many entries.
            final ITerm[] metaArgIndicators = new ITerm[iPredRef.getArity()];
            for (int i = 0; i < metaArgIndicators.length; i++) {
                metaArgIndicators[i] = metaArgIndicator(metaArguments[i]);
            }
            final IName metaModule = getPredModule();
            final ITerm unqualifiedMetaHead =
                CallableTerm.create(iPredRef.getName(), metaArgIndicators);
            final ITerm metaHead =
                metaModule != null
                ? CallableTerm.create(Name.COLON,
                                      CallableTerm.create(metaModule),
                                      unqualifiedMetaHead)
                : unqualifiedMetaHead;
            // Builds a directive such as :- meta_predicate m:foo(:,?), qualified by the same
            // module rule as the clause head.
            final ITerm metaDirectiveTerm =
                CallableTerm.create(Name.COLON_MINUS,
                                    CallableTerm.create(Name.META_PREDICATE, metaHead));
            // The directive is portrayed with the syntax in effect at its own offset, which may
            // differ from the clause offset.
            final PortraySyntax directivePortraySyntax = getPortraySyntaxAt(directiveSyntaxOffset);
            final boolean implicitEOLDirective = true;
            declarationText =
                PortrayedTermUtils.portrayElement(metaDirectiveTerm, getModel(),
                                                  directivePortraySyntax,
                                                  implicitEOLDirective,
                                                  Collections.emptyMap(),
                                                  new NullProgressMonitor());
        } else {
            declarationText = null;
            declarationInsertOffset = -1;
        }

        final String changeName = getName();
        final CompositeChange compositeChange = new CompositeChange(changeName);
        // Marks the wrapper as synthetic so only the text change beneath it carries the edit.
        compositeChange.markAsSynthetic();
        final TextFileChange change = new TextFileChange(changeName, getModel().getUnit().getFile());
        // A MultiTextEdit root lets both insertions share one TextFileChange, and all offsets
        // refer to the unmodified document.
        change.setEdit(new MultiTextEdit());
        // The directive edit is added before the clause edit, and only for meta predicates.
        if (declarationText != null) {
            declarationText =
                ensureSurroundingLineBreaks(declarationInsertOffset, 0,
                                            declarationText, 1);
            change.addEdit(new InsertEdit(declarationInsertOffset, declarationText));
        }
        clauseText =
            ensureSurroundingLineBreaks(clauseInsertOffset, 1, clauseText, 1);
        change.addEdit(new InsertEdit(clauseInsertOffset, clauseText));
        compositeChange.add(change);

        return compositeChange;
    }

    protected int getInsertOffset() throws CoreException
    {
        return getInsertOffset(iInsertAfterInitialization);
    }

    protected abstract int getInsertOffset(final boolean atEnd) throws CoreException;

    /**
     * Falls back to the start of the end_of_file term's bracketed syntax when the model has one,
     * otherwise to the source length, which is the end of the text.
     */
    protected int getFallbackInsertOffset() throws CoreException
    {
        final Term eof = getModel().getEndOfFile();
        final int sourceLength = getModel().getSourceLength();
        int fallbackInsertOffset;

        if (eof != null) {
            fallbackInsertOffset = eof.getBracketedCST().getOffset();
        } else {
            fallbackInsertOffset = sourceLength;
        }

        return fallbackInsertOffset;
    }

    /**
     * Builds Head :- true or Head --> [] with one variable per head argument. Each argument name
     * is chosen in order from: a variable found in a call template, a closure name from the meta
     * information, a name based on the shape of a template value, and finally A. Clashes with
     * names already used get numeric suffixes.
     */
    protected RefactoringCommandUtil.PortrayOptions.PortrayedTerm generateElementTerm(final Set<IName> usedNames)
    {
        final se.melnenex.sicstus.core.model.MetaInfo[] metaArguments = getMetaArguments();
        final int arity = iPredRef.getArity();
        final IName predModule = getPredModule();
        // DCG heads omit the two hidden arguments, so a DCG reference of arity 3 yields a
        // one-argument head.
        final int headArity = isDCG() ? arity - 2 : arity;
        final ArrayList<ITerm> argTerms = new ArrayList<ITerm>(headArity);
        final List<ITerm> callTemplates = getCallTemplates();

        for (int i = 0; i < headArity; i++) {
            final MetaInfo metaInfo =
                metaArguments != null ? metaArguments[i] : null;
            IName templateName = null;

            // Templates are scanned in order, and the first one whose argument at this position
            // gives a variable name wins.
            for (final ITerm template : callTemplates) {
                if (i < template.getArity()) {
                    ITerm templateArg = template.getArg(i);

                    // Skip to the tail of a list argument
                    while (Term.isCompound(templateArg, Name.FULL_STOP, 2)) {
                        templateArg = templateArg.getArg(1);
                    }
                    // For a template argument [X|Tail], the loop above walks to Tail; if Tail is a
                    // variable, its stripped name is used.
                    if (Term.isVariable(templateArg)) {
                        templateName =
                            RefactoringCommandUtil
                            .stripVariableName(templateArg.getName());
                    }

                    if (templateName != null) {
                        break;
                    }
                }
            }

            // Closure arguments get a name such as G_2 when that name is free. Otherwise they get
            // Goal when no arguments are suppressed, or Closure otherwise; these names can still
            // receive a suffix below.
            if (templateName == null && metaInfo != null && metaInfo.isClosure()) {
                final int suppressed = metaInfo.getSuppressedArguments();
                final IName closureName = Name.makeName("G_" + Integer.toString(suppressed));
                if (!usedNames.contains(closureName)) {
                    templateName = closureName;
                } else if (suppressed == 0) {
                    templateName = Name.Goal;
                } else {
                    assert Utils.invariant(suppressed > 0);
                    templateName = Name.Closure;
                }
            }

            // A second pass names the argument after the shape of a template's value: a list gives
            // List, or String when its source is a single token of kind TokenIDDoubleQuotedList; [] gives List and an
            // integer gives I.
            if (templateName == null) {
                for (final ITerm template : callTemplates) {
                    if (i < template.getArity()) {
                        final ITerm templateArg = template.getArg(i);
                        if (Term.isCompound(templateArg, Name.FULL_STOP, 2)) {
                            if (templateArg instanceof Term) {
                                final Term term = (Term)templateArg;
                                final Token[] tokens =
                                    term.getCST().getTokens();
                                if (tokens.length == 1
                                    && tokens[0].getTokenId() == Scanner.TokenIDDoubleQuotedList)
                                {
                                    templateName = Name.String;
                                }
                            }
                            if (templateName == null) {
                                templateName = Name.List;
                            }
                        } else if (Term.isAtom(templateArg, Name.EMPTY_LIST)) {
                            templateName = Name.List;
                        } else if (Term.isInteger(templateArg)) {
                            templateName = Name.I;
                        }

                        if (templateName != null) {
                            break;
                        }
                    }
                }
            }

            // A is the default when neither the templates nor the meta information suggest a name.
            if (templateName == null) {
                templateName = Name.A;
            }

            // Adds suffixes starting at 1 until the name is unused. For example, with X and X1
            // already taken, template name X becomes X2.
            IName argName = templateName;
            int j = 1;
            while (usedNames.contains(argName)) {
                argName = templateName.concat(Name.makeName(Integer.toString(j)));
                j++;
            }

            // The chosen name is recorded so that later arguments of the same head cannot reuse
            // it.
            usedNames.add(argName);
            argTerms.add(se.melnenex.sicstus.core.VariableTerm.create(argName));
        }

        final CallableTerm unqualifiedHead =
            CallableTerm.create(iPredRef.getName(),
                                argTerms.toArray(new ITerm[0]));
        final ITerm headTerm;
        if (predModule != null) {
            headTerm =
                CallableTerm.create(Name.COLON,
                                    CallableTerm.create(predModule),
                                    unqualifiedHead);
        } else {
            headTerm = unqualifiedHead;
        }
        final ITerm bodyTerm;
        final IName clauseNeck;
        // DCG stubs get the body [] with neck -->; other stubs get the body true with neck :-.
        if (isDCG()) {
            bodyTerm = CallableTerm.create(Name.EMPTY_LIST);
            clauseNeck = Name.MINUS_MINUS_GT;
        } else {
            bodyTerm = CallableTerm.create(Name.TRUE);
            clauseNeck = Name.COLON_MINUS;
        }
        final ITerm clauseTerm =
            CallableTerm.create(clauseNeck, headTerm, bodyTerm);

        return new RefactoringCommandUtil.PortrayOptions.PortrayedTerm(clauseTerm,
                                 new RefactoringCommandUtil.PortrayOptions(bodyTerm != null ?
                                                    Collections.singletonMap(bodyTerm,
                                                                             new RefactoringCommandUtil.PortrayOptions.PortrayData("\n% TODO Auto-generated predicate stub\n")) :
                                                    Collections.emptyMap()));
    }

    /**
     * Gives a label such as Create predicate m:foo/2, with a full stop requested from writeq; it
     * uses the plain label when the name is missing or the arity is negative.
     */
    @Override
    public String getName()
    {
        final IName name = iPredRef.getName();
        final int arity = iPredRef.getArity();
        if (name != null && arity >= 0) {
            final ITerm qualifiedHeadRef =
                getQualifiedHeadRef(getPredModule(), name, arity);
            return "Create predicate " + writeq(qualifiedHeadRef, true);
        } else {
            return "Create predicate";
        }
    }

    /**
     * Call terms whose arguments at matching positions supply variable names or value shapes for
     * the new head's arguments.
     */
    protected abstract List<ITerm> getCallTemplates();

    /**
     * Per-argument meta information for the new predicate; createChange's meta path requires a
     * non-null array with at least one entry per argument.
     */
    public abstract MetaInfo[] getMetaArguments();

}
