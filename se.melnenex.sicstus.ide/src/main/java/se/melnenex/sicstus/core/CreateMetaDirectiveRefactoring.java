/*
 * Builds a meta_predicate directive for one predicate from per-argument MetaInfo. getModeHead
 * turns each argument into either its count of suppressed arguments (for closures) or a mode atom,
 * and getDirectiveTerm wraps that head in :- meta_predicate. getAdditionalProposalInfo previews
 * the directive as HTML-quoted preformatted text. getOperators reads the operators in force at the
 * insertion offset so the term prints with the right syntax.
 */
package se.melnenex.sicstus.core;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.jface.text.IDocument;

import se.melnenex.sicstus.core.model.MetaInfo;
import se.melnenex.sicstus.core.model.PrologLoadUnitModel;
import se.melnenex.sicstus.editor.PortrayedTermUtils;
import se.melnenex.sicstus.editor.PrologEditor;
import se.melnenex.sicstus.editor.RefactoringCommandUtil;
import se.melnenex.sicstus.ide.plugin.PluginLog;
import se.melnenex.sicstus.scanner.AbstractCreatePredRefDeclaratonDirectiveRefactoring;
import se.melnenex.sicstus.scanner.IQualifiedFunctorReference;
import se.melnenex.sicstus.scanner.Name;
import se.melnenex.sicstus.scanner.Operators;
import se.melnenex.sicstus.utils.Utils;

@SuppressWarnings("restriction")
public class CreateMetaDirectiveRefactoring extends AbstractCreatePredRefDeclaratonDirectiveRefactoring {

    /**
     * One entry per predicate argument; a null entry counts as MetaInfo.NON_META.
     */
    private final MetaInfo[] iArgs;
    private final IDocument iDocument;

    public CreateMetaDirectiveRefactoring(IQualifiedFunctorReference predRef,
                                          MetaInfo[] args,
                                          PrologLoadUnitModel model,
                                          IDocument document,
                                          PrologEditor editor)
    {
        super(predRef, model, editor);
        this.iArgs = args;
        // getModeHead indexes iArgs up to the arity, so a shorter array would fail there.
        assert Utils.invariant(args != null && args.length == predRef.getArity());
        this.iDocument = document;
    }

    @Override
    public String getName() {
        return "Create meta_predicate directive";
    }


    @Override
    public String getAdditionalProposalInfo(IProgressMonitor monitor) throws CoreException {
        RefactoringCommandUtil.PortrayOptions.PortrayedTerm portrayedTerm = getPortrayedTerm();
        // One unit goes to portraying the term; the other is passed to the superclass fallback if
        // portraying fails.
        SubMonitor sm = SubMonitor.convert(monitor, 2);
        String text;
        final boolean OUTPUT_FULL_STOP = true;
        ITerm term = portrayedTerm.getTerm();
        PrologLoadUnitModel model = getModel();
        try {
            final boolean implicitEOL = true;
            // Renders the term against the model's contents document, with a trailing full stop,
            // as it would appear once inserted.
            text = PortrayedTermUtils.portrayElement(
                                                     term,
                                                     model.getContentsDocument(),
                                                     model,
                                                     implicitEOL,
                                                     Integer.MAX_VALUE,
                                                     OUTPUT_FULL_STOP,
                                                     sm.newChild(1)
                                                     );
        } catch (CoreException e) {
            // A portraying failure is logged and the preview degrades to the superclass text
            // rather than failing the proposal.
            PluginLog.logError(e);
            return super.getAdditionalProposalInfo(sm.newChild(1));
        }
        // The text is HTML-quoted inside pre, so operators such as < or & survive and the layout
        // keeps its line breaks.
        return new StringBuilder()
            .append("<pre>")
            .append(PrologCore.htmlQuote(text, false))
            .append("</pre>")
            .toString()
            ;
    }

    @Override
    public ITerm getDirectiveTerm() {
        return CallableTerm.create(Name.COLON_MINUS, CallableTerm.create(Name.META_PREDICATE, getModeHead()));
    }

    protected ITerm getModeHead() {
        // For example, foo of arity 2 whose first argument is a closure with 2 suppressed
        // arguments gives foo(2, M), where M is the second argument's mode atom.
        ITerm[] args = new ITerm[getArity()];
        for (int i = 0; i < args.length; i++) {
            MetaInfo argInfo = this.iArgs[i];
            if (argInfo == null) {
                argInfo = MetaInfo.NON_META;
            }
            ITerm argMode;
            if (argInfo.isClosure()) {
                argMode = NumberTerm.create(argInfo.getSuppressedArguments());
            }
            else {
                argMode = CallableTerm.create(argInfo.getMode());
            }
            args[i] = argMode;
        }
        return CallableTerm.create(getPredRef().getName(), args);
    }

    @Override
    protected Operators getOperators() {
        try {
            int insertionOffset = getInsertionOffset();
            // A negative insertion offset means no position is known, so the operators at the
            // largest offset are used instead.
            return getModel().getOperatorsAt(insertionOffset<0?Integer.MAX_VALUE:insertionOffset);
        } catch (CoreException e) {
            // If the model cannot supply operators, the error is logged and the superclass
            // operators are used.
            PluginLog.logError(e);
            return super.getOperators();
        }
    }

    private int getArity() {
        return getPredRef().getArity();
    }

    @Override
    public RefactoringCommandUtil.DirectiveGroup getDirectiveGroup() {
        return RefactoringCommandUtil.DirectiveGroup.META_PREDICATE;
    }

    @Override
    public IDocument getDocument() {
        return iDocument;
    }

}
