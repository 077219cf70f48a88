/*
 * A refactoring that deletes one element from a list inside a clause and rewrites the clause text.
 * addEdits asks createReplacement for a region and new text. createReplacement locates the clause
 * and its heading through SelectElementHandler.getRegionInfo and re-reads that source. It then
 * finds the element by its path from the text element's term and removes it using
 * RewriteTermUtils.deleteListElement and TermUtils.substitute. The layout information
 * (PortrayInfos) is carried from old terms to their replacements, so the Writer keeps the original
 * formatting. The new text is parsed again and compared with the intended term, and any mismatch
 * becomes a fatal status error with no edit added.
 */
package se.melnenex.sicstus.editor;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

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
import se.melnenex.sicstus.core.model.PrologModelTextElement;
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

public class RemoveListElementRefactoring extends TextEditRefactoring {

    private final Term iList;
    /**
     * The element to remove. Its path is computed from iTextElementTerm, not from iList.
     */
    private final Term iListElement_;
    private final IRegion iTextElementRegion;
    private final Term iTextElementTerm;
    
    public RemoveListElementRefactoring(String name,
                                        PrologModelTextElement textElement,
                                        Term list,
                                        Term listElement,
                                        PrologLoadUnitModel model,
                                        IDocument document) {
        // Delegates with the element's region and its underlying term, then asserts that the
        // element belongs to the given model.
        this(name, textElement.getRegion(), textElement.getTerm().getTerm(), list, listElement, model, document);
        assert Utils.invariant(textElement.getModel() == model);
    }
    
    public RemoveListElementRefactoring(String name,
            IRegion textElementRegion,
            Term textElementTerm,
            Term list,
            Term listElement,
            PrologLoadUnitModel model,
            IDocument document) {
        super(name, model, document);
        assert Utils.invariant(textElementRegion != null);
        assert Utils.invariant(textElementTerm != null);
        // Preconditions: the element is reachable from the list, and the list is reachable from
        // the text element's term, so the element is reachable from that term too.
        assert Utils.invariant(TermUtils.pathTo(list, listElement) != null);
        assert Utils.invariant(TermUtils.pathTo(textElementTerm, list) != null);
        this.iTextElementRegion = textElementRegion;
        this.iTextElementTerm = textElementTerm;
        this.iList = list;
        this.iListElement_ = listElement;
    }

    @Override
    protected RefactoringStatus addEdits(List<TextEdit> edits,
                                      IProgressMonitor pm) {
        // One unit of work, which is consumed by addReplaceEdit.
        SubMonitor sm = SubMonitor.convert(pm, 1);

        RefactoringStatus status = new RefactoringStatus();
        try {

            Pair<IRegion, String> pair;
            pair = createReplacement(iListElement_, iTextElementRegion, iTextElementTerm, iDocument, getModel(), status);
            if (pair != null) {
                IRegion region = pair.getA();
                String newText = pair.getB();
                String oldText;
                try {
                    // Reads the text being replaced. If the region is invalid, the error is logged
                    // and null is passed on as oldText.
                    oldText = iDocument.get(region.getOffset(), region.getLength());
                } catch (BadLocationException e) {
                    PluginLog.logError(e);
                    oldText = null;
                }
                status = RefactoringCommandUtil.addReplaceEdit(region,
                                                               oldText,
                                                               newText,
                                                               edits,
                                                               status,
                                                               sm);
                
            } else {
                // A null pair means there is no replacement. The assertion expects a fatal error
                // to be recorded already, and another one is added so the refactoring cannot
                // proceed.
                assert(Utils.invariant(status.hasFatalError()));
                status.addFatalError("Internal error");
            }
        } catch (CoreException | BadLocationException e) {
            PluginLog.logError(e);
            // Exceptions from reading or analysing the document become a fatal error carrying the
            // exception message.
            status.addFatalError(e.getMessage());
            return status;
        } finally {
            // Runs whether the method succeeds or fails, so the monitor is always closed.
            if (pm != null) {
                pm.done();
            }
        }
        return status;
    }
    /**
     * Returns the document region to replace and its new text, or null. It returns null without
     * touching status when no clause-and-heading region is found or when removal produced nothing.
     * In every other failure it adds a fatal error to status.
     */
    private static Pair<IRegion, String> createReplacement(ITerm item,
                                                           IRegion elementRegion,
                                                           Term elementParent,
                                                           IDocument document,
                                                           PrologLoadUnitModel model,
                                                           RefactoringStatus status) 
                                                   throws BadLocationException, CoreException {
        assert Utils.invariant(model != null);
        RegionInfo regionInfo = SelectElementHandler.getRegionInfo(document, model, elementRegion);
        // The whole clause together with its heading is re-read, so the rewritten text replaces
        // the heading as well.
        IRegion parseRegion = regionInfo != null ? regionInfo.getClauseAndHeadingRegionOrNull() : null;
        if (parseRegion != null) {
            String source = document.get(parseRegion.getOffset(), parseRegion.getLength());
            String lineDelimiter = PrologCore.getDefaultLineDelimiter(model, document, source);
            // Uses the syntax in effect at the clause start, plus an indenter and the file's line
            // delimiter, so reading and writing match the surrounding code.
            PortraySyntax syntax = new PortraySyntax(model.getSyntaxAt(parseRegion.getOffset()),
                                                     new PrologIndenter(document, model), lineDelimiter);

            // Expects the freshly read text to be equivalent to the stored term, since the path
            // below is computed on the stored term but applied to the re-read one.
            assert(Utils.expect(TermUtils.equivalent(PrologCore.readFromString(source, syntax), elementParent)));
            TermSelector pathToItem = TermUtils.pathTo(elementParent, item);
            assert(Utils.invariant(pathToItem != null));
            // Reads the source again, so the new term is built from a term whose text positions
            // refer to the source string.
            PortrayedTermInfo portrayedTermInfo = removeListElement(pathToItem, source, syntax);
            if (portrayedTermInfo != null) {
                ITerm termAfter = portrayedTermInfo.getTermAfter();
                String newText = new Writer(syntax, portrayedTermInfo.getPortrayInfos())
                                             .writeq(termAfter, true);
                PrologTextItem reParsedItem;
                // Round-trip check: the printed text must parse without error and be equivalent to
                // termAfter. Otherwise the edit is refused.
                reParsedItem = RewriteTermUtils.parse(newText, syntax);
                
                if (reParsedItem == null) {
                    assert(Utils.unexpected());
                    status.addFatalError("Result of refactoring would have syntax error");
                } else {
                    Term reParsedTerm = reParsedItem.getTerm(false);
                    if (reParsedTerm == null) {
                        IError syntaxError = reParsedItem.getSyntaxError();
                        assert(Utils.unexpected());
                        status.addFatalError("Result of refactoring would have syntax error (" + syntaxError + ")");
                    } else if (!TermUtils.equivalent(termAfter, reParsedTerm)) {
                        assert(Utils.unexpected());
                        status.addFatalError("Result of refactoring was incorrect");
                    }
                }
                // Logs the fatal message together with the text that was produced, and gives no
                // replacement.
                if (status.hasFatalError()) {
                    PluginLog.logError(status.getMessageMatchingSeverity(RefactoringStatus.FATAL) + ": " + newText);
                    return null;
                } else {
                    if (!status.hasFatalError()) {
                        ITerm termBefore = portrayedTermInfo.getTermBefore();
                        if (termBefore instanceof ITextLocated) {
                            IRegion termBeforeSourceRegion = Utils.expectNonNull(((ITextLocated) termBefore).getRegion());
                            if (termBeforeSourceRegion != null) {
                                assert(Utils.invariant(termBeforeSourceRegion != null));
                                // termBefore was parsed from source, so its exclusive end is used
                                // as a length measured from the start of the parse region. For
                                // example, with a parse region at offset 100 and termBefore ending
                                // at 42, the replaced region is (100, 42), covering document
                                // offsets 100 to 142.
                                IRegion replaceRegion = new Region(parseRegion.getOffset(), RegionUtils.exclusiveEnd(termBeforeSourceRegion));
                                assert(Utils.invariant(RegionUtils.isValid(replaceRegion)));
                                return Pair.create(replaceRegion, newText);
                            } else {
                                status.addFatalError("Internal error");
                                PluginLog.logError(status.getMessageMatchingSeverity(RefactoringStatus.FATAL) + ": " + newText);
                            }
                        } else {
                            status.addFatalError("Internal error");
                            PluginLog.logError(status.getMessageMatchingSeverity(RefactoringStatus.FATAL) + ": " + newText);
                        }
                    }
                }
            }
        }
        return null;
    }
    /**
     * Parses the source, collects its PortrayInfos, and removes the element. It returns the old
     * term, the new term and the updated PortrayInfos together, or null if parsing or collecting
     * layout failed.
     */
    private static PortrayedTermInfo removeListElement(TermSelector pathToItem, 
                                                       String source,
                                                       PortraySyntax syntax) {
        
        // read term
        PrologTextItem readItem = RewriteTermUtils.parse(source, syntax);
        assert(Utils.expect(readItem != null));
        if (readItem != null) {
            Term readTerm = readItem.getTerm(false);
            if (readTerm != null) {
                PortrayInfos portrayInfos = PortrayedTermUtils.getPortrayInfos(readItem);
                if (portrayInfos != null) {
                    // The path must select a subterm of the re-read term, not of some other copy.
                    assert (Utils.expect(pathToItem == null ||
                                         Term.subTermsSet(readTerm).contains(TermUtils.select(readTerm, pathToItem))));
                    ITerm newTerm = removeListElement(pathToItem, readTerm, portrayInfos, syntax);
                    assert (Utils.invariant(newTerm != null));
                    return new PortrayedTermInfo(readTerm, newTerm, portrayInfos);
                } else {
                    assert(Utils.unexpected());
                }
            }
            // Reached when the source gave no term or no PortrayInfos. The parser's syntax error
            // is logged.
            assert(Utils.unexpected());
            PluginLog.logError("Parser error: " + readItem.getSyntaxError());
        }
        assert(Utils.unexpected());
        return null;
    }
    private static ITerm removeListElement(TermSelector pathToItem,
                                           Term readTerm,
                                           PortrayInfos portrayInfos,
                                           PortraySyntax syntax) {
        
        Map<ITerm, ITerm> replacements = new HashMap<>();           // Obsolete term -> new term                      
        Map<ITerm, ITerm> rebuiltTerms = new HashMap<>();           // New term      -> new term
        Map<ITerm, ITerm> substitutions = new HashMap<>();          // Obsolete term -> new term, that will be replaced/handled
                                                                    //                            later by rewriter
        Term readItem = TermUtils.select(readTerm, pathToItem);
        assert(Utils.invariant(readItem != null));
        // Records in substitutions the terms that become obsolete once the element is gone.
        RewriteTermUtils.deleteListElement(readItem, readTerm, substitutions);
        // Builds the new term. It fills replacements with each changed old term and its new
        // counterpart, and rebuiltTerms with the new terms that were reconstructed.
        ITerm newTerm = TermUtils.substitute(readTerm, substitutions, replacements, rebuiltTerms);
        // The root's layout is copied to its replacement while ignoring brackets. The rebuilt
        // subterms then get their layout with the default options.
        portrayInfos.propagatePortrayInfo(readTerm, replacements.get(readTerm), EnumSet.of(PortrayInfos.PortrayOptions.IGNORE_BRACKETS));
        for (Map.Entry<ITerm, ITerm> e : rebuiltTerms.entrySet()) {
            portrayInfos.propagatePortrayInfo(e.getKey(), e.getValue(), PortrayInfos.PortrayOptions.DEFAULT_OPTIONS);
        }

        /* Copy the portrayInfos of '.'/2 terms that head a CST list node
         * to their replacements that share that same CST list node.
         */
        for (Map.Entry<ITerm, ITerm> e : replacements.entrySet()) {
            ITerm from = e.getKey();
            if (from.isCompound(Name.FULL_STOP, 2) &&
                from instanceof Term) {
                Term fromTerm = (Term)from;
                if (fromTerm.getCST() instanceof CSTNodeList) {
                    CSTNodeList fromCSTList = (CSTNodeList)fromTerm.getCST();
                    // Only the '.'/2 term that the CST list node was built for qualifies. The
                    // replacement must share that node and be a different object.
                    if (fromCSTList.getTerm() == fromTerm) {
                        ITerm to = e.getValue();
                        if (to instanceof Term) {
                            Term toTerm = (Term)to;
                            if (toTerm.getCST() == fromCSTList &&
                                toTerm != fromTerm) {
                                portrayInfos.propagatePortrayInfo(from, to, PortrayInfos.PortrayOptions.DEFAULT_OPTIONS);
                            }
                        }
                    }
                }
            }
        }
        return newTerm;
    }
}
