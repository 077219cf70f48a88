/*
 * Adds one new element to a Prolog list inside a clause, as a text-edit refactoring of the editor
 * document. addEdits asks createReplacement for a region and its new text, then turns that pair
 * into a single replace edit. createReplacement reads the clause source from the document and
 * calls addBeforeListTail, which reparses it and inserts the element in front of the list subterm.
 * It then writes the new term using the layout info gathered while parsing, and reparses the
 * written text as a round-trip check. The path to the list is computed on the model's term and
 * replayed on the freshly parsed term, so both must have the same shape.
 */
package se.melnenex.sicstus.editor;

import java.util.Arrays;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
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
import se.melnenex.sicstus.scanner.PrologTextItem;
import se.melnenex.sicstus.scanner.Term;
import se.melnenex.sicstus.scanner.Writer;
import se.melnenex.sicstus.ui.utils.RegionUtils;
import se.melnenex.sicstus.utils.Pair;
import se.melnenex.sicstus.utils.Utils;

public class AddListElementRefactoring extends TextEditRefactoring {
  /**
   * Clause element whose text region and term locate the list being edited.
   */
  private PrologModelTextElement iTextElement;
  /**
   * List subterm of the element's term; the new element goes in front of it.
   */
  private Term iList;
  private ITerm iNewListElement;

  public AddListElementRefactoring(String name, PrologModelTextElement textElement, Term list, ITerm term, PrologLoadUnitModel model, IDocument document) {
    super(name, model, document);
    this.iTextElement = textElement;
    this.iList = list;
    this.iNewListElement = term;
    
    assert Utils.invariant(textElement != null);
    assert Utils.invariant(textElement.getModel() == model);
    // The list must be reachable from the element's term, because createReplacement replays this
    // path on a reparsed copy of the source.
    assert Utils.invariant(TermUtils.pathTo(textElement.getTerm().getTerm(), list) != null);
  }
    
  @Override
  protected RefactoringStatus addEdits(List<TextEdit> edits,
                                       IProgressMonitor pm)
  {
    // One unit of work, handed on to addReplaceEdit when the edit is created.
    SubMonitor sm = SubMonitor.convert(pm, 1);
    RefactoringStatus status = new RefactoringStatus();
    try {
      // The given list is used directly as the tail position, so the new element is spliced in
      // before that subterm.
      Term tail = iList;
      Pair<IRegion,String> pair
        = createReplacement(iNewListElement, tail, iTextElement,
                            this.iDocument, getModel(), status);
      if (pair != null) {
        IRegion region = pair.getA();
        String newText = pair.getB();
        String oldText;
        try {
          // The current text of the region is passed along with the new text; if the region cannot
          // be read, null is passed instead.
          oldText = this.iDocument.get(region.getOffset(), region.getLength());
        } catch (BadLocationException e) {
          PluginLog.logError(e);
          oldText = null;
        }
        status = RefactoringCommandUtil.addReplaceEdit(region, oldText, newText, 
                                                       edits, status, sm);
      }
      else { 
        // A null pair is expected only after createReplacement has already reported a fatal error;
        // the generic message is added on top of it.
        assert Utils.invariant(status.hasFatalError());
        status.addFatalError("Internal error");
      }
    } catch (CoreException e) {
      PluginLog.logError(e);
      status.addFatalError(e.getMessage());
    } catch (BadLocationException e) {
      PluginLog.logError(e);
      status.addFatalError(e.getMessage());
    } finally {
      // Runs on success and on every failure path, so the monitor is always closed.
      if (pm != null) {
        pm.done();
      }
    }
    return status;
  }
  
 

  private static Pair<IRegion,String> createReplacement(ITerm newListItem, ITerm tail,
                                              PrologModelTextElement textElement,
                                              IDocument document,
                                              PrologLoadUnitModel model, 
                                              RefactoringStatus status)
    throws BadLocationException, CoreException
  {
    assert Utils.invariant(model != null);

    // The element's region is used to find the clause region, and its term is the root for the
    // path to the list.
    IRegion documentRegion = textElement.getRegion();
    Term elementTerm = textElement.getTerm().getTerm();
    TermSelector tailPath = TermUtils.pathTo(elementTerm, tail);
    RegionInfo regionInfo
      = SelectElementHandler.getRegionInfo(document, model, documentRegion);
    // The parsed region covers the clause and any heading text; without region info the method
    // returns null without touching status.
    IRegion parseRegion
      = regionInfo != null ? regionInfo.getClauseAndHeadingRegionOrNull() : null;

    if (parseRegion != null) {
      String source = document.get(parseRegion.getOffset(),parseRegion.getLength());
      // The line delimiter is chosen from the model, the document and the source, so the written
      // text matches the surrounding lines.
      String lineDelimiter = PrologCore.getDefaultLineDelimiter(model, document, source);

      // Uses the syntax (for example operator settings) in force at the clause start, plus an
      // indenter for laying out the rewritten term.
      PortraySyntax syntax
        = new PortraySyntax(model.getSyntaxAt(parseRegion.getOffset()),
                            new PrologIndenter(document, model),
                            lineDelimiter);

      // The source must read back to a term equivalent to the model's term; otherwise the path to
      // the list could select a different subterm.
      assert Utils.expect(TermUtils.equivalent(PrologCore.readFromString(source, syntax), elementTerm));

      assert Utils.invariant(tailPath != null);
      PortrayedTermInfo portrayedTermInfo = addBeforeListTail(newListItem, tailPath, 
                                                              source, syntax);

      if (portrayedTermInfo != null) {
        ITerm termAfter = portrayedTermInfo.getTermAfter();
        // The portray infos carry the original layout into the writer, so untouched parts keep
        // their formatting.
        String newText = new Writer(syntax,portrayedTermInfo.getPortrayInfos()).writeq(termAfter, true);
        
        // Check for syntax error, check rewrite.
        {
          // Round-trip check: the written text is parsed again and must give a term equivalent to
          // termAfter, or a fatal error is added.
          PrologTextItem reParsedItem = RewriteTermUtils.parse(newText, syntax);
          if (reParsedItem == null) {
            assert Utils.unexpected();
            status.addFatalError("Result of refactoring would have syntax error");
          } else {
            Term reParsedTerm = reParsedItem.getTerm(false);
            if (reParsedTerm == null) {
              IError syntaxError = reParsedItem.getSyntaxError();
              assert Utils.unexpected();
              status.addFatalError("Result of refactoring would have syntax error (" + syntaxError + ")");
            } else if (!TermUtils.equivalent(termAfter, reParsedTerm)) {
              assert Utils.unexpected();
              status.addFatalError("Result of refactoring was incorrect");
            }
          }
        }
          
        // Any fatal error from the check is logged together with the rejected text, and no
        // replacement is produced.
        if (status.hasFatalError()) {
          String statusMsg = status.getMessageMatchingSeverity(IStatus.ERROR);
          PluginLog.logError(statusMsg + ": " + newText);
          return null;
        }
        
        if (!status.hasFatalError()) {
          // Compute region.
          ITerm termBefore = portrayedTermInfo.getTermBefore();
          if (termBefore instanceof ITextLocated) {
            // The region comes from the reparsed term, which was read from source and not from the
            // whole document.
            IRegion termBeforeSourceRegion = Utils.expectNonNull(((ITextLocated)termBefore).getRegion());
            if (termBeforeSourceRegion != null) {
              assert Utils.invariant(termBeforeSourceRegion != null);
              // The reparsed term's region is taken relative to source, so its exclusive end
              // serves as the length from the clause start. For example, with parseRegion at 100
              // and a term ending at 40, Region(100,40) is replaced and any text after the term
              // stays.
              IRegion replaceRegion
                = new Region(parseRegion.getOffset(), RegionUtils.exclusiveEnd(termBeforeSourceRegion));
              assert Utils.invariant(RegionUtils.isValid(replaceRegion));
              return Pair.create(replaceRegion,newText);
            } else {
              status.addFatalError("Internal error");
              String statusMsg = status.getMessageMatchingSeverity(IStatus.ERROR);
              PluginLog.logError(statusMsg + ": " + newText);
            }
          } else {
            status.addFatalError("Internal error");
            String statusMsg = status.getMessageMatchingSeverity(IStatus.ERROR);
            PluginLog.logError(statusMsg + ": " + newText);
          }
        }
      }
    }
    return null;
  }
  

  /**
   * Parses source into a term and its portray infos, rewrites the term, and pairs the before and
   * after terms with those infos. Returns null and logs the parser error if either cannot be
   * obtained.
   */
  private static PortrayedTermInfo addBeforeListTail(ITerm newListItem, 
                                                     TermSelector pathToTail,
                                                     String source, PortraySyntax syntax) {
    PrologTextItem readItem = RewriteTermUtils.parse(source, syntax);
    assert Utils.expect(readItem != null);
    
    assert Utils.expect(pathToTail != null);
    
    if (readItem != null) {
      Term readTerm = readItem.getTerm(false);
      // Portray infos are only gathered when the parse produced a term.
      PortrayInfos portrayInfos = readTerm != null ? PortrayedTermUtils.getPortrayInfos(readItem) : null;
      if (readTerm != null && portrayInfos != null) {
        ITerm newTerm = addBeforeListTail(newListItem, pathToTail, readTerm, portrayInfos, syntax);
        assert Utils.invariant(newTerm != null);
        return new PortrayedTermInfo(readTerm,newTerm,portrayInfos);
      }
    }
    assert Utils.unexpected();
    if (readItem != null) {
      String statusStr = readItem.getSyntaxError() + "";
      PluginLog.logError("Parser error: " + statusStr);
    }
    return null;
  }
  

  /**
   * Builds the new term by substitution and copies layout info from each original term to its
   * replacement, so the writer can reproduce the old formatting.
   */
  private static ITerm addBeforeListTail(ITerm newListItem, 
                                         TermSelector pathToTail,
                                         Term readTerm,
                                         PortrayInfos portrayInfos,
                                         PortraySyntax syntax) 
  {
    // The substitute call fills replacements and rebuiltTerms, keyed by the original subterms.
    Map<ITerm, ITerm> replacements = new HashMap<>();
    Map<ITerm, ITerm> rebuiltTerms = new HashMap<>();
    // Filled by insertBeforeList with the rewrites needed at the tail.
    Map<ITerm, ITerm> substitutions = new HashMap<>();

    Term tail = TermUtils.select(readTerm, pathToTail);
    assert Utils.invariant(tail != null);
    // A one-element list, because insertBeforeList takes a list of items to insert.
    List<ITerm> newListItems = Arrays.asList(new ITerm[] {newListItem});
    RewriteTermUtils.insertBeforeList(newListItems, tail, substitutions, null);
    ITerm newTerm = TermUtils.substitute(readTerm, substitutions, replacements, rebuiltTerms);
     
    // The root's replacement is looked up in replacements, and its layout is copied while ignoring
    // brackets.
    portrayInfos.propagatePortrayInfo(readTerm, replacements.get(readTerm), EnumSet.of(PortrayInfos.PortrayOptions.IGNORE_BRACKETS));
    
    // Preserve portray info for positions of rebuild terms
    for (Map.Entry<ITerm, ITerm> e : rebuiltTerms.entrySet()) {
      portrayInfos.propagatePortrayInfo(e.getKey(), e.getValue(), PortrayInfos.PortrayOptions.DEFAULT_OPTIONS);
    }

    // List-to-list replacements get their layout copied through RefactoringCommandUtil. When that
    // returns false, a list term whose replacement shares the same list CST node is handled
    // directly.
    for (Map.Entry<ITerm,ITerm> e : replacements.entrySet())
    {
      ITerm from = e.getKey();
      ITerm to = e.getValue();
      if (!RefactoringCommandUtil.listToListReplacementPropagatePortrayInfos(from,to, portrayInfos, replacements)) {
        if (from instanceof Term) {
          Term fromTerm = (Term)from;
          if (fromTerm.getCST() instanceof CSTNodeList) {
            CSTNodeList fromCSTList = (CSTNodeList) fromTerm.getCST();
            if (fromCSTList.getTerm() == fromTerm && to instanceof Term) {
              Term toTerm = (Term)to;
              if (toTerm.getCST() == fromCSTList && toTerm != fromTerm) {
                assert Utils.unexpected(); // has just been handled previously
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
