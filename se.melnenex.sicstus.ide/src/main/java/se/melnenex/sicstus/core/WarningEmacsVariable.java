/*
 * Warning about an Emacs local variable setting, offering up to two delete fixes chosen by the
 * options given at construction. One deletes the culprit variable's text and the other deletes the
 * whole header or variable list the variable came from. collectProposals asks
 * getDeleteVariableRegion for the culprit's text; that method returns null here, so the fix
 * appears only in subclasses that override it. The region to delete for the whole-delete fix comes
 * from getEmacsHeaderRegion, using the origin info, and superclass proposals are appended last.
 */
package se.melnenex.sicstus.core;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IRegion;
import org.eclipse.jface.text.Region;
import org.eclipse.jface.text.contentassist.ICompletionProposal;

import se.melnenex.sicstus.core.model.PrologLoadUnitModel;
import se.melnenex.sicstus.editor.PrologSourceViewerConfiguration;
import se.melnenex.sicstus.editor.RefactoringCorrectionProposal;
import se.melnenex.sicstus.ide.plugin.PluginLog;
import se.melnenex.sicstus.ui.utils.RegionUtils;
import se.melnenex.sicstus.utils.Utils;

public class WarningEmacsVariable extends ErrorWithFormatArgs {

    /**
     * Holds which fixes to offer; copied into a fresh EnumSet, so later changes to the caller's
     * set have no effect here.
     */
    private final Set<Option> iOptions;
    private final EmacsLocalVariables iEmacsLocalVariables;
    private final EmacsLocalVariables.EmacsLocalVariableInfo iCulpritInfo;
    /**
     * Selects which origin info supplies the enclosing region, and how the whole-delete fix is
     * worded.
     */
    private final EmacsLocalVariables.Origin iOrigin;

    public enum Option {
        /**
         * Offer deleting the whole header or variable list; read by getOfferDelete.
         */
        OFFER_DELETE_VARIABLES,
        /**
         * Offer deleting only the culprit variable; read by getOfferDeleteCulprit.
         */
        OFFER_DELETE_VARIABLE
    }

    public WarningEmacsVariable(IError parent,
                                 EmacsLocalVariables.EmacsLocalVariableInfo culpritInfo,
                                 EmacsLocalVariables.Origin origin,
                                 EmacsLocalVariables emacsLocalVariables,
                                 Set<Option> options,
                                 Object[] formatArgs) {
        super(parent, formatArgs);
        iCulpritInfo = culpritInfo;
        iOrigin = origin;
        iEmacsLocalVariables = emacsLocalVariables;
        // An empty options set is accepted and disables both fixes.
        final EnumSet<Option> tmp = EnumSet.noneOf(Option.class);
        tmp.addAll(options);
        iOptions = tmp;
    }

    @Override
    public boolean isQuickFixable() {
        return true;
    }

    @Override
    public ICompletionProposal[] collectProposals(PrologSourceViewerConfiguration.PrologAssistContext prologAssistContext) {
        final List<ICompletionProposal> proposals = new ArrayList<ICompletionProposal>();
        final PrologLoadUnitModel model = prologAssistContext.getModel();
        if (model != null) {
            final IDocument document = prologAssistContext.getDocument();
            assert(Utils.expect(document != null));
            if (document != null) {
                if (getOfferDeleteCulprit()) {
                    // A BadLocationException while computing the region is logged and skips only
                    // this fix; the whole-delete fix below is still tried.
                    try {
                        final IRegion variableRegion = getDeleteVariableRegion(document);
                        if (variableRegion != null) {
                            final String name = "Delete variable '" + getCulpritInfo().getVariableName() + "' from list";
                            final DeleteTextRefactoring refactoring 
                                = new DeleteTextRefactoring(name,
                                                            variableRegion,
                                                            model,
                                                            prologAssistContext.getEditor(), 
                                                            document);
                            proposals.add(new RefactoringCorrectionProposal(name,
                                                                            refactoring));
                        }
                    } catch (BadLocationException e) {
                        PluginLog.logError(e);
                    }
                }
                if (getOfferDelete()) {
                    final IRegion headerRegion = getEmacsHeaderRegion();
                    // Only the PROP_LIST and VAR_LIST origins have wording; any other origin gives
                    // null and suppresses the whole-delete fix.
                    final String what
                        = (EmacsLocalVariables.Origin.PROP_LIST == getOrigin()
                           ? "Emacs header"
                           : EmacsLocalVariables.Origin.VAR_LIST == getOrigin()
                           ? "list of local variables"
                           : null);
                    if (headerRegion != null && what != null) {
                        final String name = "Delete the entire " + what;
                        final DeleteTextRefactoring refactoring 
                            = new DeleteTextRefactoring(name,
                                                        headerRegion,
                                                        model,
                                                        prologAssistContext.getEditor(), 
                                                        document);
                        proposals.add(new RefactoringCorrectionProposal(name,
                                                                        refactoring));
                    }
                }
            }
        }
        final ICompletionProposal[] superProposals = super.collectProposals(prologAssistContext);
        assert(Utils.expect(superProposals != null && superProposals.length == 0));
        Collections.addAll(proposals, superProposals);
        return proposals.toArray(NO_PROPOSALS);
    }

    public IRegion getEmacsHeaderRegion() {
        final EmacsLocalVariables localVariables = getEmacsLocalVariables();
        // Missing origin info, or an offset and length that RegionUtils rejects, both yield null,
        // and the caller then skips the fix.
        final EmacsLocalVariables.OriginInfo headerInfo = localVariables.getOriginInfo(getOrigin());
        if (headerInfo != null) {
            final int offset = headerInfo.getOffset();
            final int length = headerInfo.getLength();
            if (RegionUtils.isValid(offset, length)) {
                return new Region(offset, length);
            }
        }
        return null;
    }

    public EmacsLocalVariables getEmacsLocalVariables() {
        return iEmacsLocalVariables;
    }

    public boolean getOfferDelete() {
        return iOptions.contains(Option.OFFER_DELETE_VARIABLES);
    }

    public boolean getOfferDeleteCulprit() {
        return iOptions.contains(Option.OFFER_DELETE_VARIABLE);
    }

    public EmacsLocalVariables.EmacsLocalVariableInfo getCulpritInfo() {
        return iCulpritInfo;
    }

    public EmacsLocalVariables.Origin getOrigin() {
        return iOrigin;
    }

    /**
     * Hook for subclasses; null means no per-variable delete is offered.
     */
    protected IRegion getDeleteVariableRegion(IDocument document) throws BadLocationException {
        return null;
    }

}
