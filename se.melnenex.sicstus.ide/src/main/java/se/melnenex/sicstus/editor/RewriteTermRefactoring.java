package se.melnenex.sicstus.editor;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IRegion;
import org.eclipse.jface.text.Region;
import org.eclipse.ltk.core.refactoring.RefactoringStatus;
import org.eclipse.text.edits.TextEdit;

import se.melnenex.sicstus.core.IError;
import se.melnenex.sicstus.core.ITerm;
import se.melnenex.sicstus.core.PrologCore;
import se.melnenex.sicstus.core.TermSelector;
import se.melnenex.sicstus.core.TermUtils;
import se.melnenex.sicstus.core.TextEditRefactoring;
import se.melnenex.sicstus.core.model.PrologLoadUnitModel;
import se.melnenex.sicstus.ide.plugin.PluginLog;
import se.melnenex.sicstus.scanner.CSTNodeList;
import se.melnenex.sicstus.scanner.ITextLocated;
import se.melnenex.sicstus.scanner.Name;
import se.melnenex.sicstus.scanner.PrologTextItem;
import se.melnenex.sicstus.scanner.Term;
import se.melnenex.sicstus.scanner.Writer;
import se.melnenex.sicstus.ui.utils.RegionUtils;
import se.melnenex.sicstus.utils.Pair;
import se.melnenex.sicstus.utils.Utils;

/**
 * Refactoring that reparses the clause text, rewrites one subterm chosen by subclasses through
 * createSubstitutions, and replaces the clause text from the start of the parse region up to the
 * end of the rewritten term.
 */
public abstract class RewriteTermRefactoring extends TextEditRefactoring {

    private final Term iFromTerm;
    private final Term iTextElementTerm;

    /**
     * Creates a refactoring that rewrites the portrayed term {@code textElementTerm} into a new
     * portrayed term.
     * The place in {@code textElementTerm} that is refactored is (the result of projecting
     * {@code textElementTerm} onto) {@code fromTerm}.
     * 
     * @param name name of refactoring
     * @param textElementTerm a non-transient term
     * @param fromTerm a  non-transient term
     */
    public RewriteTermRefactoring(String name,
                                  Term textElementTerm, Term fromTerm, 
                                  PrologLoadUnitModel model, IDocument document) {
        super(name, model, document);
        iTextElementTerm = textElementTerm;
        iFromTerm = fromTerm;
        // fromTerm must lie within textElementTerm, because the path computed here is replayed
        // later on a fresh parse of the source text.
        assert Utils.invariant(TermUtils.pathTo(textElementTerm, fromTerm) != null);
    }

    @Override
    protected RefactoringStatus addEdits(List<TextEdit> edits,
                                         IProgressMonitor pm) {
        final SubMonitor subMonitor = SubMonitor.convert(pm, 1);
        RefactoringStatus status = new RefactoringStatus();
        try {
            // A null pair means createReplacement has already recorded a fatal error, or the parse
            // region or rewrite could not be obtained. Either way the outcome is reported as a
            // fatal error.
            Pair<IRegion, String> pair = createReplacement(iFromTerm, iTextElementTerm, iDocument, getModel(), status);
            if (pair != null) {
                IRegion region = pair.getA();
                String newText = pair.getB();

                String oldText;
                try {
                    oldText = iDocument.get(region.getOffset(), region.getLength());
                } catch(BadLocationException e) {
                    // unexpected, report and proceed as best we can
                    PluginLog.logError(e);
                    // If the old text cannot be read, null is passed on and the replace edit is
                    // still attempted.
                    oldText = null;
                }
                status = RefactoringCommandUtil.addReplaceEdit(region, oldText, newText, edits, status, subMonitor);
            } else {
                assert Utils.invariant(status.hasFatalError());
                status.addFatalError("Internal error");  
            }
        } catch (CoreException | BadLocationException e) {
            PluginLog.logError(e);
            status.addFatalError(e.getMessage());
            return status;
        } finally {
            if (pm != null) {
                pm.done();
            }
        }
        return status;
    }

    /**
     * Computes the region to replace and the new text, which is the result of rewriting
     * the text element containing {@code fromTerm}.
     * 
     * @return non-{@code null} if no error occurred
     */
    private Pair<IRegion, String> createReplacement(ITerm fromTerm,
                                                    Term textElementTerm,  
                                                    IDocument document,
                                                    PrologLoadUnitModel model,
                                                    RefactoringStatus status)
            throws BadLocationException, CoreException {
        assert Utils.invariant(model != null);

        IRegion textElementTermRegion = textElementTerm.getRegion();
        RegionInfo regionInfo = SelectElementHandler.getRegionInfo(document, model, textElementTermRegion);
        // Rewriting works on the clause together with its heading text, so that the reparse sees
        // the same syntax context as the editor model.
        IRegion parseRegion = regionInfo != null ? regionInfo.getClauseAndHeadingRegionOrNull() : null;
        if (parseRegion == null) {
            return null;
        }
        
        String source = document.get(parseRegion.getOffset(), parseRegion.getLength());

        String lineDelimiter = PrologCore.getDefaultLineDelimiter(model, document, source);
        
        final PortraySyntax syntax = new PortraySyntax(model.getSyntaxAt(parseRegion.getOffset()),
                                                       new PrologIndenter(document, model),
                                                       lineDelimiter);

        // The fresh parse must match the model's term. Otherwise the path from line 528 could
        // select a different subterm.
        assert Utils.expect(TermUtils.equivalent(PrologCore.readFromString(source, syntax), textElementTerm));

        TermSelector pathToItem = TermUtils.pathTo(textElementTerm, fromTerm);
        assert Utils.invariant(pathToItem != null);
        PortrayedTermInfo portrayedTermInfo = rewriteItem(pathToItem, source, syntax);
        if (portrayedTermInfo != null) {
            // generate new code
            ITerm termAfter = portrayedTermInfo.getTermAfter();
            // The new text is written with the original layout information, so any part not
            // rewritten keeps its brackets and formatting where possible.
            String newText = new Writer(syntax, portrayedTermInfo.getPortrayInfos()).writeq(termAfter, true);
            // check that newtext is syntactically  plausible, and that it parses as expected
            PrologTextItem reParsedItem = RewriteTermUtils.parse(newText, syntax);
            if (reParsedItem == null) {
                assert Utils.unexpected();
                status.addFatalError("Result of refactoring would have syntax error");
            } else {
                Term reParsedTerm = reParsedItem.getTerm(false);
                if (reParsedTerm == null) {
                    // should not happen
                    IError syntaxError = reParsedItem.getSyntaxError();
                    assert Utils.unexpected();
                    status.addFatalError("Result of refactoring would have syntax error ("+syntaxError+")");
                } else if (!TermUtils.equivalent(termAfter, reParsedTerm)) {
                    // should not happen
                    assert Utils.unexpected();
                    status.addFatalError("Result of refactoring was incorrect");
                }
            }
            if (status.hasFatalError()) {
                PluginLog.logError(status.getMessageMatchingSeverity(RefactoringStatus.FATAL)+": "+newText);
                return null;
            }

            // calculate the source region to replace
            if (!status.hasFatalError()) {
                // Obtain an original source location/region for this term.
                // It will be replaced by newText.
                
                ITerm termBefore = portrayedTermInfo.getTermBefore();
                if (!(termBefore instanceof ITextLocated)) {
                    status.addFatalError("Internal error");
                    PluginLog.logError(status.getMessageMatchingSeverity(RefactoringStatus.FATAL)+": "+newText);
                } else {
                    IRegion termBeforeSourceRegion = Utils.expectNonNull(
                            ((ITextLocated)termBefore).getRegion());
                    if (termBeforeSourceRegion == null) {
                        status.addFatalError("Internal error");
                        PluginLog.logError(status.getMessageMatchingSeverity(RefactoringStatus.FATAL)+": "+newText);
                    } else {
                        assert Utils.invariant(termBeforeSourceRegion != null);
                        // The region starts at the parse region offset and runs to the end of
                        // termBefore. Its length is taken as an exclusive end, which matches only
                        // when that offset is 0, as with source from line 518.
                        IRegion replaceRegion = new Region(parseRegion.getOffset(), RegionUtils.exclusiveEnd(termBeforeSourceRegion));
                        assert Utils.invariant(RegionUtils.isValid(replaceRegion));
                        return Pair.create(replaceRegion, newText);
                    }
                }
            }
        }
        return null;
    }

    /**
     * Parses {@code source} and rewrites the parsed term at {@code pathToItem}.
     * 
     * @return the term before and after rewriting, or {@code null} on parse errors
     */
    private PortrayedTermInfo rewriteItem(TermSelector pathToItem,
                                        String source,
                                        PortraySyntax syntax) {
        PrologTextItem readItem = RewriteTermUtils.parse(source, syntax);
        assert Utils.expect(readItem != null);
        if (readItem != null) {
            Term readTerm = readItem.getTerm(false);
            if (readTerm != null) {
                PortrayInfos portrayInfos = PortrayedTermUtils.getPortrayInfos(readItem);
                if (portrayInfos != null) {
                    // A null path selects the whole term.
                    assert Utils.expect(pathToItem == null 
                                        || Term.subTermsSet(readTerm).contains(TermUtils.select(readTerm, pathToItem)));
                    ITerm newTerm = rewriteItem(pathToItem, readTerm, portrayInfos, syntax);
                    assert Utils.invariant(newTerm != null);
                    return new PortrayedTermInfo(readTerm, newTerm, portrayInfos);
                } else {
                    assert Utils.unexpected();
                }
            }
            assert Utils.unexpected();
            PluginLog.logError("Parser error: "+readItem.getSyntaxError());
        }
        assert Utils.unexpected();
        return null;
    }

    /**
     * Applies the substitutions from {@link #createSubstitutions(ITerm, ITerm)} to {@code readTerm}.
     * 
     * @return the rewritten term, or {@code readTerm} if there are no substitutions
     */
    private ITerm rewriteItem(TermSelector pathToItem, Term readTerm, PortrayInfos portrayInfos, PortraySyntax syntax) {
        ITerm newTerm;
        Term readItem = TermUtils.select(readTerm, pathToItem);
        assert Utils.invariant(readItem != null);
        List<Map<ITerm, ITerm>> substitutionSequence = createSubstitutions(
                readItem, readTerm);
        if (substitutionSequence != null) {
            // The output maps are passed as null, so only the rewritten term is kept here.
            newTerm = rewriteTerm(substitutionSequence, readTerm, portrayInfos, null, null);
        } else {
            // A null substitution sequence leaves the term unchanged, which leads to replacing the
            // region with equivalent text.
            newTerm = readTerm;
        }
        return newTerm;
    }

    /**
     * Creates the substitution sequence that when applied to {@code readTerm} creates the new term.        
     *  
     * @param readItem the fragment of {@code readTerm} to be rewritten
     * @param readTerm the term to be rewritten
     * @return the substitution sequence, or {@code null} if nothing should be rewritten
     */
    protected abstract List<Map<ITerm, ITerm>> createSubstitutions(ITerm readItem, ITerm readTerm);
    
    /** 
     * Rewrites a portrayed term according to a substitution sequence.
     * 
     * @param substitutionSequence the substitution(s) to do
     * @param oldTerm the term to rewrite
     */
    public static ITerm rewriteTerm(List<Map<ITerm, ITerm>> substitutionSequence, ITerm oldTerm, PortrayInfos portrayInfos) {
        Map<ITerm, ITerm> replacements = new HashMap<ITerm, ITerm>();
        Map<ITerm, ITerm> rebuiltTerms = new HashMap<ITerm, ITerm>();
        return rewriteTerm(substitutionSequence, oldTerm, portrayInfos, replacements, rebuiltTerms);
    }
    
    /** 
     * Returns the result of applying the substitutions in {@code substitutionSequence} to {@code oldTerm}.
     * 
     * @param substitutionSequence the substitution(s) to do
     * @param oldTerm the term to rewrite
     * @param replacements a map in which all replacements performed during rewriting will be added, or {@code null}
     * @param rebuiltTerms a map in which all rebuilt terms will be added, or {@code null}
     */
    public static ITerm rewriteTerm(List<Map<ITerm, ITerm>> substitutionSequence, ITerm oldTerm,
                                    PortrayInfos portrayInfos,
                                    /*out*/ Map<ITerm, ITerm> replacements,
                                    /*out*/ Map<ITerm, ITerm> rebuiltTerms) {
        ITerm newTerm = oldTerm;
        // The substitutions are applied in sequence order, and each step works on the previous
        // step's result. Portray info is propagated after each step so that later steps can find
        // it on the new terms.
        for (Map<ITerm, ITerm> substitutions : substitutionSequence) {
            Map<ITerm, ITerm> stepReplacements = new HashMap<ITerm, ITerm>();
            Map<ITerm, ITerm> stepRebuiltTerms = new HashMap<ITerm, ITerm>();
            ITerm stepOldTerm = newTerm;
            newTerm = TermUtils.substitute(newTerm, substitutions, stepReplacements, stepRebuiltTerms);
            assert Utils.invariant(stepReplacements.keySet().containsAll(stepRebuiltTerms.keySet()));
            
            Set<ITerm> hasPropagated = new HashSet<>();
            /*
             * propagate the portray info of the whole term, ignoring brackets
             */
            portrayInfos.propagatePortrayInfo(stepOldTerm, stepReplacements.get(stepOldTerm), EnumSet.of(PortrayInfos.PortrayOptions.IGNORE_BRACKETS));
            hasPropagated.add(stepOldTerm);
            // Rebuilt terms are structurally updated copies, so they keep their brackets.
            // hasPropagated makes sure each key is propagated only once per step.
            for (Map.Entry<ITerm, ITerm> e : stepRebuiltTerms.entrySet()) {
                // rebuilt terms keep their brackets
                if (hasPropagated.add(e.getKey())) {
                    portrayInfos.propagatePortrayInfo(e.getKey(), e.getValue(), PortrayInfos.PortrayOptions.DEFAULT_OPTIONS);    
                }
            }
            /*
             * move brackets from a replaced term to its replacement when the replacement is a comma term
             */
            for (Map.Entry<ITerm, ITerm> e : stepReplacements.entrySet()) {
                ITerm key = e.getKey();
                if (!hasPropagated.contains(key)) {
                    ITerm value = e.getValue();
                    // A comma term written without brackets as an argument would parse
                    // differently. So brackets move from a bracketed key that is itself a comma
                    // term or a non-operator term.
                    if (Term.isCompound(value, Name.COMMA, 2)) {
                        PortrayedBracket preBracket = portrayInfos.getPreBracket(key);
                        PortrayedBracket postBracket = portrayInfos.getPostBracket(key);
                        if (preBracket != null && postBracket != null) {
                            boolean keyIsNotOperator = portrayInfos.isNotOperator(key);
                            boolean keyIsComma2 = Term.isCompound(key, Name.COMMA, 2);
                            if (keyIsNotOperator || keyIsComma2) {
                                portrayInfos.moveBrackets(key, value);
                            }
                        }
                    }                
                }
            }
    
            /*
             * a replaced list term that keeps its list CST node gets all portray info,
             * other replacements get it without brackets
             */ 
            for (Map.Entry<ITerm, ITerm> e : stepReplacements.entrySet()) {
                ITerm from = e.getKey();
                ITerm to = e.getValue();
                // A list cell counts only when it is the head term of its list CST node and its
                // replacement shares that node, which means the list is edited in place, so it
                // keeps all portray info.
                if (from.isCompound(Name.FULL_STOP, 2) && from instanceof Term) {
                    Term fromTerm = (Term)from;
                    if (fromTerm.getCST() instanceof CSTNodeList) {
                        CSTNodeList fromCSTList = (CSTNodeList)fromTerm.getCST();
                        if (fromCSTList.getTerm() == fromTerm && to instanceof Term) {
                            Term toTerm = (Term)to;
                            if (toTerm.getCST() == fromCSTList && toTerm != fromTerm) {
                                portrayInfos.propagatePortrayInfo(from, to, PortrayInfos.PortrayOptions.DEFAULT_OPTIONS);
                                hasPropagated.add(from);
                            }
                        }
                    }
                } else {
                    // just propagate syntax
                    if (hasPropagated.add(from)) {
                        portrayInfos.propagatePortrayInfo(from, to, EnumSet.of(PortrayInfos.PortrayOptions.IGNORE_BRACKETS));
                    }
                }
            }
            if (replacements != null) {
                // Later steps overwrite earlier entries that have the same key.
                replacements.putAll(stepReplacements);
            }
            if (rebuiltTerms != null) {
                rebuiltTerms.putAll(stepRebuiltTerms);
            }
        }
        return newTerm;
    }
    
}
