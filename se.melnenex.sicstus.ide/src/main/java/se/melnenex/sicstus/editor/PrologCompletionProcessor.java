/*
 * Supplies Eclipse content-assist proposals for Prolog source from the load-unit model cached for
 * the edited document. The public entry point turns any failure into an empty result, and the main
 * overload asks the model for the parse stack at the cursor. A comment position goes to a
 * word-completion processor that is created only when first needed. An atom being typed, with or
 * without a Module: qualifier or a following slash, yields predicate proposals built by
 * newProposal and ordered by sortProposals. A variable yields names from the surrounding region,
 * ordered by their distance to the cursor. Bit flags passed to newProposal decide whether a
 * predicate is inserted as a call, an operator form, a braced call inside a DCG body, or a
 * Name/Arity indicator.
 */
package se.melnenex.sicstus.editor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.function.Supplier;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.ITextViewer;
import org.eclipse.jface.text.Region;
import org.eclipse.jface.text.contentassist.CompletionProposal;
import org.eclipse.jface.text.contentassist.ContextInformationValidator;
import org.eclipse.jface.text.contentassist.ICompletionProposal;
import org.eclipse.jface.text.contentassist.IContentAssistProcessor;
import org.eclipse.jface.text.contentassist.IContextInformation;
import org.eclipse.jface.text.contentassist.IContextInformationValidator;
import org.eclipse.swt.graphics.Image;
import org.eclipse.ui.texteditor.HippieProposalProcessor;

import se.melnenex.sicstus.core.CallableTerm;
import se.melnenex.sicstus.core.ITerm;
import se.melnenex.sicstus.core.NumberTerm;
import se.melnenex.sicstus.core.PrologModelException;
import se.melnenex.sicstus.core.model.IModuleInfo;
import se.melnenex.sicstus.core.model.PrologLoadUnitModel;
import se.melnenex.sicstus.core.model.PrologLoadUnitModelManager;
import se.melnenex.sicstus.core.model.PrologModelModule;
import se.melnenex.sicstus.core.model.PrologModelPredicate;
import se.melnenex.sicstus.ide.plugin.PluginLog;
import se.melnenex.sicstus.scanner.CSTNodeTerm;
import se.melnenex.sicstus.scanner.IName;
import se.melnenex.sicstus.scanner.IQualifiedFunctorReference;
import se.melnenex.sicstus.scanner.Name;
import se.melnenex.sicstus.scanner.Operator;
import se.melnenex.sicstus.scanner.Operators;
import se.melnenex.sicstus.scanner.Parser.Element;
import se.melnenex.sicstus.scanner.Scanner;
import se.melnenex.sicstus.scanner.Token;
import se.melnenex.sicstus.scanner.Writer;
import se.melnenex.sicstus.utils.Utils;

/**
 * Prolog code completion
 */
public class PrologCompletionProcessor implements IContentAssistProcessor {

  // Bitmasks
  private static final int TO_UNKNOWN = 1;
  /**
   * Flags combined with | into the bits argument of newProposal: TO_DCG marks a predicate defined
   * by DCG rules, FROM_DCG a cursor inside a DCG body, PRESENT_MODULE a module-qualified display
   * string, NEED_IMPORT an export not found among the imported references, and INDICATOR a
   * completion typed before a slash.
   */
  private static final int TO_DCG = 2;
  private static final int FROM_DCG = 4;
  private static final int PRESENT_MODULE = 8;
  private static final int NEED_IMPORT = 16;
  private static final int INDICATOR = 32;

  private static final long GET_DESCRIPTION_TIMEOUT = 5000L;
  /**
   * Each model query below (parse stack, predicate lookup, description) gets its own monitor built
   * from this value, so the limit applies per call and not to the whole proposal computation.
   */
  private static final long COMPUTE_PROPOSALS_TIMEOUT = 5000L; 

  /**
   * Created on first use by getCommentProcessor and then reused for every later comment
   * completion.
   */
  private IContentAssistProcessor commentProcessor = null;
  
  /**
   * A null array means content assist never opens automatically on typed characters, only when it
   * is requested.
   */
  private static final char[] PROPOSAL_ACTIVATION_CHARS = null;

  /**
   * Shared empty result, also used as the type template for List.toArray in the variable branch.
   */
  protected static final ICompletionProposal[] NO_COMPLETIONS = new ICompletionProposal[0];

  /**
   * Built over this processor, although computeContextInformation produces no context information.
   */
  private final IContextInformationValidator contextInformationValidator = new ContextInformationValidator(this);

  public PrologCompletionProcessor() {
    // EMPTY
  }

  /**
   * Any Throwable, including a cancellation raised by a timed-out monitor, is logged and turned
   * into an empty array, so the content-assist framework never sees an exception from this
   * processor.
   */
  public ICompletionProposal[] computeCompletionProposals(ITextViewer viewer, int documentOffset) {
    try {
      return computeCompletionProposalsImplementation(viewer, documentOffset);
    }
    catch (OperationCanceledException e) {
      assert Utils.tellme();
      PluginLog.logError(e);
    }
    catch (Throwable e) {
      PluginLog.logError(e);
    }
    return NO_COMPLETIONS;
  }

  /**
   * Uses only a model that is already cached; when the document has none yet, no proposals are
   * offered and no model is built here.
   */
  protected ICompletionProposal[] computeCompletionProposalsImplementation(ITextViewer viewer, int documentOffset) throws PrologModelException, BadLocationException {
    IDocument document = viewer.getDocument();
    PrologLoadUnitModel model = PrologLoadUnitModelManager.tryGetCachedModel(document);
    if (model == null) {
      return NO_COMPLETIONS;
    }
    return computeCompletionProposals(viewer, document, documentOffset, model);
  }

  private static final boolean FAKE_CONTEXT_INFORMATION = false;

  /**
   * In editor use the document, source and model offsets are all the same, so every offset delta
   * in the general overload is zero. codePointAfter is the character right after the cursor, or -1
   * at the end of the text, and lets newProposal leave out arguments when a '(' already follows.
   */
  private ICompletionProposal[] computeCompletionProposals(ITextViewer viewer, IDocument document,
                                                           int documentOffset, PrologLoadUnitModel model) {
    final int modelOffset = documentOffset;
    final String source = document.get();
    final int sourceOffset = documentOffset;
    final int codePointAfter = (sourceOffset < 0 || sourceOffset >= source.length()
                                ? -1 
                                : Character.codePointAt(source, sourceOffset));
    // The comment completer is passed as a Supplier so the word-completion processor is created
    // only when the cursor actually sits in a comment.
    return computeCompletionProposals(() -> getCommentProcessor().computeCompletionProposals(viewer, documentOffset), documentOffset,
                                      sourceOffset, modelOffset, model, source, document,
                                      codePointAfter);
  }

  /**
   * documentOffset is where proposals are applied, sourceOffset is the cursor within sourceText,
   * and modelOffset is the matching model position. A modelOffset of Integer.MAX_VALUE is passed
   * on unchanged instead of being shifted, which avoids int overflow.
   */
  public final ICompletionProposal[] computeCompletionProposals(Supplier<ICompletionProposal[]> commentCompleter,
                                                                final int documentOffset, final int modelOffset, final int sourceOffset,
                                                                PrologLoadUnitModel model,
                                                                CharSequence sourceText, IDocument sourceDocument, int codePointAfter) {

    // Added to replacement offsets computed in source coordinates to map them into the document.
    // For example, documentOffset 120 and sourceOffset 20 give a delta of 100, so an atom starting
    // at source offset 15 gets replacement offset 115.
    final int documentOffsetDelta = documentOffset - sourceOffset;
    final int modelOffsetDelta = (modelOffset == Integer.MAX_VALUE 
                                  ? Integer.MAX_VALUE 
                                  : modelOffset - sourceOffset);

    @SuppressWarnings("deprecation")
      IProgressMonitor monitor = Utils.createTimeoutProgressMonitor(COMPUTE_PROPOSALS_TIMEOUT);
    // A null stack falls through to the empty result at the end of the method.
    Element stack = model.getParseStackAt(sourceOffset, sourceText, false, monitor);

    if (stack != null) {
      // Inside a comment, Prolog completion is skipped entirely and the supplied completer
      // decides; with no completer, nothing is proposed.
      if (stack.isComment()) {
        if (commentCompleter != null) {
          return commentCompleter.get();
        } else {
          return NO_COMPLETIONS;
        }
      }

      // 1. If prefix is an atom after module name etc, propose a predicate 
      // 2. elsif prefix is a variable, propose a variable in range.
      // 3. else propose nothing

      final IName completionReplaceFunctor;
      final boolean completeVariableNames;
      final boolean completePredicateNames;
      Element eSlash;
      IName completeFromModule = null;
      // Both offsets stay -1 until a variable or atom prefix is found under the cursor.
      int completionReplaceStartOffset = -1;
      int completionReplaceEndOffset = -1;
      {
        IName tmpPrefix = null;
        boolean tmpCompleteVariableNames = false;

        boolean tmpCompletePredicateNames = false;
        Element e;
        Element eColon;
        Element eModule;

        {
          // When the top element is the '/' atom, the user is typing a Name/Arity indicator.
          // eSlash records this for the INDICATOR flag, and the analysis continues with the
          // element below the slash.
          Element z = stack;
          Element tmpeSlash = z;
          CSTNodeTerm t = tmpeSlash.getTerm();
          if (t != null && t.isAtom() && Name.SLASH.equals(t.getName())) {
            eSlash = tmpeSlash;
            z = tmpeSlash.getDown(false);
          } else {
            eSlash = null;
          }
          e = z;
        }

        CSTNodeTerm tmpT = (e != null
                            ? e.getTerm()
                            : null);
        if (tmpT != null) {
          final int tmpTT = tmpT.getTermType();
          // For a variable, the replacement runs from the start of the variable to the cursor. For
          // example, "Fo" starting at 10 with the cursor at 12 gives the range 10..12, of length
          // 2.
          if (tmpTT == 4) { // variable term
            tmpPrefix= tmpT.getName();
            completionReplaceStartOffset = tmpT.getOffset();
            completionReplaceEndOffset = sourceOffset;
            tmpCompleteVariableNames = true;
          }
          else if (tmpT.isAtom()) {
            completionReplaceEndOffset = sourceOffset;
            IName termName = tmpT.getName();
            // Cursor right after "Module:": the prefix is empty, so every candidate matches, and
            // the start offset is set only once the module atom is found below.
            if (Name.COLON.equals(termName)) {
              // std:
              eColon = e;
              tmpPrefix = Name.EMPTY;
              completionReplaceStartOffset = -1;
            }
            else {
              // Otherwise the atom itself is the prefix being typed, and the element below it may
              // be a module colon.
              eColon = e.getDown(false);
              tmpPrefix = termName;
              completionReplaceStartOffset = tmpT.getOffset();
            }
            tmpCompletePredicateNames = true;
            if (eColon != null) {
              tmpT = eColon.getTerm();
              // With a colon, the replacement start moves back to the module atom, so the whole
              // "Module:Name" text is replaced. For example, "lists:app" starting at 40 with the
              // cursor at 49 gives replaceStart 40 and length 9.
              if (tmpT != null && tmpT.isAtom() && Name.COLON.equals(tmpT.getName())) {
                eModule = eColon.getDown(false);
                if (eModule != null) {
                  tmpT = eModule.getTerm();
                  if (tmpT != null && tmpT.isAtom()) {
                    completeFromModule = tmpT.getName();
                    completionReplaceStartOffset = tmpT.getOffset();

                  }
                }
                // A colon whose qualifier is a variable or compound gives no module to search, so
                // nothing is proposed.
                if (completeFromModule == null) {
                  // Module qualifier is not an atom, nothing to complete
                  return NO_COMPLETIONS;
                }
              }

            }

          }
        }

        completeVariableNames = tmpCompleteVariableNames;
        completePredicateNames = tmpCompletePredicateNames;
        completionReplaceFunctor = tmpPrefix;
      }

      if (completePredicateNames) {
        assert completionReplaceEndOffset >= 0;
        // Computed once from the whole stack, so every predicate proposal in this call shares the
        // same DCG-body context.
        final boolean dcgContext = looksLikeDCG(stack);

        // Insert all matching functors into a map, then sort it into an ICompletionProposal[]
        Map<IQualifiedFunctorReference,Object> collector = new HashMap<IQualifiedFunctorReference,Object>();

        {
          final IName modulePrefixString;

          {
            // std:abc
            if (completeFromModule == null) {
              modulePrefixString = null;
            } else {
              modulePrefixString = completeFromModule;
            }
          }

          int replaceStart = completionReplaceStartOffset;
          int replaceEnd = completionReplaceEndOffset;

          // In the module case this length covers the module qualifier as well, because the
          // inserted text carries no qualifier of its own.
          int replaceLength = replaceEnd - replaceStart;

          // Used to decide NEED_IMPORT for a known module's exports, and as the only source of
          // candidates when the module itself is not in the model.
          Set<IQualifiedFunctorReference> presentPredicateRefs = model.getImportedPredicatesRefs();

          Operators operators;
          try {
            // Operators are looked up at the replacement start, mapped into model coordinates, so
            // operator declarations in effect at that point decide prefix, infix or postfix forms.
            operators = model.getOperatorsAt(modelOffset == Integer.MAX_VALUE ? Integer.MAX_VALUE : modelOffset + replaceStart - sourceOffset);
          } catch (CoreException e1) {
            // TODO: Better handling
            PluginLog.log(e1);
            // A failure is logged and a fallback table is used, so proposals are still produced
            // rather than aborting.
            operators = new Operators(1); // Subset
          }

          if (modulePrefixString != null) {
            // Proposals with module prefix, e.g.
            // std:ab
            // std: -


            {
              IName moduleName = modulePrefixString;
              // Proposals within module moduleName

              PrologModelModule module = model.getModule(moduleName);
              // For a module known to the model, its exports are proposed, and any export missing
              // from the imported references gets NEED_IMPORT.
              if (module != null) {
                // Unqualified
                for (IQualifiedFunctorReference predRef : module.getExports()) {

                  IName name = predRef.getName();
                  if (name.startsWith(completionReplaceFunctor)) {

                    // Each matching export costs a predicate lookup and a description lookup, each
                    // with its own timeout, so a long candidate list can take several timeouts in
                    // total.
                    PrologModelPredicate predicate = model.getPredicate(predRef, Utils.createTimeoutProgressMonitor(COMPUTE_PROPOSALS_TIMEOUT));
                    boolean isDCG = predicate != null && predicate.isDCG();
                    boolean isTransparent = !presentPredicateRefs.contains(predRef);

                    String doc = busyGetDescription(model, predRef);
                    collector.put(predRef, 
                                  newProposal(predRef, 
                                              replaceStart + documentOffsetDelta, 
                                              replaceLength, 
                                              operators, codePointAfter,
                                              PRESENT_MODULE | (eSlash != null ? INDICATOR : 0) | (isTransparent ? NEED_IMPORT : 0) | (isDCG ? TO_DCG : 0) | (dcgContext ? FROM_DCG : 0),
                                              doc));
                  }
                }
              }
              else {
                // Qualified
                for (IQualifiedFunctorReference predRef : presentPredicateRefs) {
                  // The module is unknown to the model, so only imported references qualified with
                  // exactly this module name are considered.
                  if (!moduleName.equals(predRef.getModule())) {
                    continue;
                  }
                  if (predRef.getName().startsWith(completionReplaceFunctor)) {
                    boolean isDCG = false; // TODO: Handle module's DCG:s
                    String doc = busyGetDescription(model, predRef); 
                    // TO_DCG is not set here, so DCG predicates from such modules are shown and
                    // inserted with their full arity.
                    collector.put(predRef, newProposal(predRef, replaceStart + documentOffsetDelta, replaceLength, operators, codePointAfter, PRESENT_MODULE | (eSlash != null ? INDICATOR : 0) | (dcgContext ? FROM_DCG : 0), doc));
                  }
                }
              }
            }
          }
          else {
            // Unqualified (in current module) OR builtin

            for (IQualifiedFunctorReference predRef : model.getPredicateReferences(true)) {
              IName name = predRef.getName();
              if (name.startsWith(completionReplaceFunctor)) {
                String doc = busyGetDescription(model, predRef);        

                PrologModelPredicate predicate = model.getPredicate(predRef, Utils.createTimeoutProgressMonitor(COMPUTE_PROPOSALS_TIMEOUT));
                boolean isDCG = predicate != null && predicate.isDCG();

                collector.put(predRef, newProposal(predRef, replaceStart + documentOffsetDelta, replaceLength, operators, codePointAfter, (eSlash != null ? INDICATOR : 0) | (isDCG ? TO_DCG : 0) | (dcgContext ? FROM_DCG : 0), doc));
              }
            }

            final boolean alreadyLookedForImported = true;
            final boolean alreadyLookedForBuiltins = true;
            assert Utils.noop();

            // Exports of all modules in the visible load units
            for (PrologLoadUnitModel model1 : model.getModels()) {
              // A LinkedHashSet drops a module info listed twice while keeping first-seen order.
              LinkedHashSet<IModuleInfo> modulesWithExports = new LinkedHashSet<IModuleInfo>();
              Collections.addAll(modulesWithExports, model1.getModuleInfos());
              for (IModuleInfo moduleInfo : modulesWithExports) {
                for (IQualifiedFunctorReference export : moduleInfo.getExports()) {
                  IName pred = export.getName();
                  if (pred.startsWith(completionReplaceFunctor) && !collector.containsKey(export)) {
                    // A predicate already collected from the current module is kept as it is.
                    // Otherwise the flags given in this call, without TO_DCG, decide its form.
                    addProposal(export, 
                                replaceStart + documentOffsetDelta, 
                                replaceLength, 
                                (eSlash != null ? INDICATOR : 0) | (dcgContext ? FROM_DCG : 0),
                                collector, operators, 
                                busyGetDescription(model, export),
                                codePointAfter);
                  }
                }
              }
            } // for local visible model
          }

        }

        // The map keys are unique references, so each predicate appears once; the order comes from
        // sortProposals.
        return sortProposals(collector);
      } else if (completeVariableNames && sourceDocument != null) {

        // Walks down the stack with getDown(true) to its last element, whose offset anchors the
        // region that variable names are collected from.
        Element e1 = stack;
        Element e0;
        
        do {
          e0 = e1;
          e1 = e1.getDown(true);
        } while (e1 != null);

        assert Utils.expect(e0 != null);
        
        final int offset;

        if (e0 != null) {
          assert Utils.noop();
          if (e0.isTerm()) {
            offset = e0.getTerm().getOffset();
          }
          else {
            offset = e0.getToken().getOffset();
          }

          // A negative anchor offset gives no region, so the method falls through to the empty
          // result.
          if (offset >= 0) {

            RegionInfo regionInfo = null;
            try {
              Region region = new Region(sourceOffset, 0);
              // The region around the anchor supplies the tokens to scan; if it cannot be
              // computed, the error is logged and nothing is proposed.
              regionInfo = SelectElementHandler.getRegionInfo(sourceDocument, model, region, offset); 
            }
            catch (BadLocationException|CoreException e) {
              PluginLog.logError(e);
              return NO_COMPLETIONS;
            }

            // Maps each variable name to its signed distance from the cursor: negative when the
            // occurrence ends before the cursor, positive when it starts after it.
            Map<IName,Integer> distances = new HashMap<>();

            try {
              for (Token t : regionInfo.getAllTokens()) {
                int tPos = t.getOffset();
                // Anonymous variables are skipped, and so is a variable spelled exactly like the
                // prefix being typed, so a name is not proposed as its own completion.
                if (t.getTokenId() == Scanner.TokenIDVar) {
                  IName varName = t.getName();
                  if (Name.isAnonymousName(varName)) {
                    assert Utils.noop();

                    continue;
                  }
                  if (varName.equals(completionReplaceFunctor)) {
                    assert Utils.noop();
                    continue;
                  }
                  Integer iVarDistance = distances.get(varName);
                  int varDistance;
                  // For example, with the cursor at 50, "X" ending at 45 gives -5, and "Y"
                  // starting at 60 gives 10.
                  if (t.getExclusiveEnd() < sourceOffset) {
                    // Before sourceOffset: negative distance
                    varDistance = t.getExclusiveEnd() - sourceOffset;
                  }
                  else {
                    // After; positive distance
                    assert Utils.expect(tPos > sourceOffset);
                    varDistance = tPos - sourceOffset;
                  }
                  if (iVarDistance == null) {
                    distances.put(varName, Integer.valueOf(varDistance));
                  }
                  else {
                    // We have already seen this variable!
                    int oldVarDistance = iVarDistance.intValue();
                    // Only the closest occurrence is kept. Before the cursor the larger negative
                    // number wins, so -5 replaces -20. An occurrence after the cursor never
                    // replaces a distance recorded before it, so a variable used earlier keeps its
                    // earlier position.
                    if (oldVarDistance < 0) {
                      // before cursor; closer is better
                      if (varDistance < 0 && oldVarDistance < varDistance) {
                        distances.put(varName, Integer.valueOf(varDistance));
                      }
                      else {
                        // does not replace earlier
                      }
                    }
                    else if (oldVarDistance > 0) {
                      // after cursor; closer is better; if varDistance is after it must be smaller
                      if (varDistance < oldVarDistance) {
                        assert Utils.expect(varDistance > 0);
                        distances.put(varName, Integer.valueOf(varDistance));
                      }
                      else {
                        // cannot be closer
                      }
                    }
                    else {
                      assert Utils.unexpected();
                    }
                  }
                }
                else {
                  // Stop at the first token starting a line after the cursor
                  if (sourceOffset < tPos && tPos == sourceDocument.getLineInformationOfOffset(tPos).getOffset()) {
                    assert Utils.noop();
                    break;
                  }
                }
              }
            } catch (BadLocationException e) {
              // On a line lookup failure, the distances gathered so far are still used.
              PluginLog.logError(e);
            }

            List<Entry<IName,Integer>> sorted = new ArrayList<>(distances.entrySet());

            // Variables before the cursor first (closest first), then those after it (closest first)
            Collections.<Entry<IName,Integer>>sort(sorted, (Entry<IName,Integer> e1_,Entry<IName,Integer> e2) -> {
                // For example, distances -3, -10, 4 and 1 sort to -3, -10, 1, 4.
                final int E1_IS_BETTER = -1;
                final int E2_IS_BETTER = 1;
                final int EQUAL = 0;
                int d1 = e1_.getValue().intValue();
                int d2 = e2.getValue().intValue();
                if (d1 == d2) {
                  return EQUAL;
                }
                if (d1 < 0) {
                  if (d2 < 0) {
                    if (d1 > d2) {
                      // closer to cursor
                      return E1_IS_BETTER;
                    } else {
                      return E2_IS_BETTER;
                    }
                  } else {
                    return E1_IS_BETTER;
                  }
                } else {
                  if (d2 < 0) {
                    return E2_IS_BETTER;
                  }
                  // then both are positive: closer to head better
                  if (d2 < d1) {
                    return E2_IS_BETTER;
                  } else {
                    return E1_IS_BETTER;
                  }
                }
              });

            assert Utils.noop();

            List<ICompletionProposal> collector = new ArrayList<>();

            for (Entry<IName,Integer> entry : sorted) {
              // The prefix filter is applied after sorting, so the distance order is kept among
              // the matches.
              if (entry.getKey().startsWith(completionReplaceFunctor)) {
                String varName = entry.getKey().toString();
                if (varName != null) { // varName may be null
                  // The replacement runs from the variable start to the cursor, and the cursor
                  // ends up right after the inserted name.
                  int displayStartOffset = completionReplaceStartOffset + documentOffsetDelta;
                  int displayEndOffset = completionReplaceEndOffset;
                  int displayLength = displayEndOffset - displayStartOffset;

                  Image image = null;
                  ICompletionProposal completion = new CompletionProposal(varName, // replacement
                                                                          displayStartOffset, // replacementOffset,   
                                                                          displayLength,      // replacementLength,
                                                                          varName.length(),   // cursorPosition,
                                                                          image,              // image,
                                                                          varName,            // displayString, 
                                                                          null,               // contextInformation,
                                                                          null);              // additionalProposalInfo );
                  collector.add(completion);
                }
              }
            }
            return collector.toArray(NO_COMPLETIONS);

          }
        }
      }
    }
	
    // Reached for a null stack, for a term that is neither a variable nor an atom, and for a
    // variable with no document or no usable anchor.
    return NO_COMPLETIONS;
  }

  /**
   * An open curly bracket anywhere on the stack rules out a DCG body. Otherwise, the answer
   * is true only when the second-to-last element is the "-->" operator.
   */
  private boolean looksLikeDCG(Element stack) {
    Element e = stack;
    Element eLast = null;
    Element eLast2 = null;
    // Tracks the last two elements reached through getDown(true), so eLast2 ends as the
    // second-to-last one; a '{' seen on the way stops the walk at once.
    while (e != null) {
      if (e.isSeparatorToken() && e.getToken().getTokenId() == Scanner.TokenIDOpenCurly) {
        return false;
      }
      eLast2 = eLast;
      eLast = e;
      e = e.getDown(true);
    }
    if (eLast2 != null && eLast2.isOP() && Name.MINUS_MINUS_GT.equals(eLast2.getToken().getName())) {
      return true;
    }
    return false; // TODO: Handle DCG predicates reasonably
  }

  /**
   * put replaces any proposal already stored for the same reference, so callers check containsKey
   * first when an earlier entry must win.
   */
  private void addProposal(IQualifiedFunctorReference predRef, 
                           final int replacementOffset,
                           final int replacementLength,
                           int bits,
                           Map<IQualifiedFunctorReference,Object> collector,
                           Operators operators,
                           String doc,
                           final int codePointAfter) {
        
    Object p = newProposal(predRef, replacementOffset, replacementLength, operators, codePointAfter, bits, doc);

    collector.put(predRef, p);
  }

  /**
   * Blocks until the model returns the description or its monitor times out; the description is
   * shown as the proposal's extra information.
   */
  private String busyGetDescription(PrologLoadUnitModel model,
                                    IQualifiedFunctorReference predRef) {
    String doc;
    
    doc = model.getDescription(predRef, Utils.createTimeoutProgressMonitor(COMPUTE_PROPOSALS_TIMEOUT));
    return doc;
  }

  /**
   * Orders proposals by module, with unqualified references (null module) first and then module
   * names in order, then by name, then by arity. For example, lists:append/3, foo/1 and
   * lists:append/2 come out as foo/1, lists:append/2, lists:append/3.
   */
  private ICompletionProposal[] sortProposals(Map<IQualifiedFunctorReference,Object> collector) {
    @SuppressWarnings("unchecked")
    Map.Entry<IQualifiedFunctorReference, Object>[] entries = (new ArrayList<Map.Entry<IQualifiedFunctorReference,Object>>(collector.entrySet())).<Map.Entry<IQualifiedFunctorReference, Object>>toArray(new Map.Entry[collector.size()]);
    Arrays.sort(entries, new Comparator<Map.Entry<IQualifiedFunctorReference, Object>>() {
        public int compare(Map.Entry<IQualifiedFunctorReference, Object> o1, Map.Entry<IQualifiedFunctorReference, Object> o2) {

          IQualifiedFunctorReference p1 = o1.getKey();
          IQualifiedFunctorReference p2 = o2.getKey();

          IName m1 = p1.getModule();
          IName m2 = p2.getModule();
          int comp;
          // When both modules are null, neither early return fires and the comparison falls
          // through to the names.
          if (m1 == null || m2 == null) {
            if (m2 != null) {
              // m1 == null && m2 != null
              return -1;
            }
            if (m1 != null) {
              // m1 != null && m2 == null
              return 1;
            }
          } else {
            comp = m1.compareTo(m2);
            if (comp != 0) {
              return comp;
            }
          }

          // TODO: Strip leading ' for comparison
          comp = p1.getName().compareTo(p2.getName());

          if (comp != 0) {
            return comp;
          }

          // Arities are small non-negative counts, so the subtraction cannot overflow, and signum
          // keeps the result to -1, 0 or 1.
          return Integer.signum(p1.getArity() - p2.getArity());
        }
      });
    // Every map value was produced by newProposal, which is why the cast to ICompletionProposal
    // holds.
    ICompletionProposal[] completions = new ICompletionProposal[collector.size()];
    for (int i=0; i<entries.length; i++) {
      Object p = entries[i].getValue();
      completions[i] = (ICompletionProposal)p;
    }
    return completions;
  }

  /**
   * The replacementOffset and replacementLength are already in document coordinates. The cursor
   * position given to CompletionProposal counts from the start of the replacement text.
   */
  private ICompletionProposal newProposal(IQualifiedFunctorReference predRef, int replacementOffset, int replacementLength, Operators operators, final int codePointAfter, int bits, String additionalProposalInfo) {

    // Builds the replacement text with "_" argument placeholders; arguments are
    // left out when the text after the cursor already starts with '('.
    IName name = predRef.getName();
    boolean indicator = (bits & INDICATOR) != 0;
    boolean presentModule = (bits & PRESENT_MODULE) != 0;
    // INDICATOR overrides both DCG flags, so an indicator always uses the real arity.
    boolean fromDCG = (bits & FROM_DCG) != 0 && !indicator;
    boolean toDCG = (bits & TO_DCG) != 0 && !indicator;
    boolean unknown = (bits & TO_UNKNOWN) != 0;
    // With TO_UNKNOWN, a predicate of arity below 2 is taken as a plain predicate, since a DCG
    // rule needs two hidden arguments.
    boolean nondcg = unknown 
      ? predRef.getArity() < 2
      : !toDCG;
    // A plain predicate called from a DCG body is wrapped in braces. For example, foo/2 becomes "{
    // foo(_, _) }".
    boolean clean = fromDCG && nondcg && !indicator;
    int arity = predRef.getArity();
    int tweaked_arity;
    // Calling a DCG predicate from a DCG body hides its two list arguments. For example, bar with
    // arity 3 is written "bar(_)".
    if (fromDCG && !clean && !indicator) {
      assert arity >= 2;
      tweaked_arity = arity - 2;
    } else {
      tweaked_arity = arity;
    }
    assert tweaked_arity >= 0;
    Operator prefix = null;
    Operator postfix = null;
    Operator infix = null;
    StringBuilder buf = new StringBuilder();
    Writer writer;
    int cursorPos;
    if (indicator) {
      ITerm indicatorTerm = CallableTerm.create(Name.SLASH, CallableTerm.create(name),
                                                NumberTerm.create(tweaked_arity));
      writer = new Writer(true);
      writer.writeq(indicatorTerm, false/*no braces*/, operators, buf);
      cursorPos = buf.length();
    }
    else {
      if (clean && !indicator) {
        buf.append("{ ");
      }
      // When '(' already follows the cursor, argument placeholders are left out and only the name
      // is inserted.
      boolean noparens = (codePointAfter == '(');
      if (tweaked_arity > 0) {
        // Only arities 1 and 2 can take operator form. Arity 1 uses a prefix operator, otherwise a
        // postfix one or a postfix alternative; arity 2 uses an infix operator.
        if (tweaked_arity == 1 || tweaked_arity == 2) {
          Operator operator;
          operator = operators.get(name);
          if (operator != null) {
            if (tweaked_arity == 1) {
              if (operator.isPrefix()) {
                prefix = operator;
              } else if (operator.isPostfix()) {
                postfix = operator;
              } else if (operator.getAlternative() != null
                         && operator.getAlternative().isPostfix()) {
                postfix = operator.getAlternative();
              } else {
                // ignore
              }
            } else {
              if (operator.isInfix()) {
                infix = operator;
              }
            }
          }
        }
        // Inside braces the arguments are always written, because the '(' after the cursor then
        // lies outside the braces.
        final boolean writeargs = clean || !noparens;
        if (prefix != null) {
          writer = new Writer();
          writer.writeq(name, buf);
          buf.append(" ");
          // For a prefix operator "-", the text is "- _" and the cursor sits at 2, before the
          // placeholder.
          cursorPos = buf.length();
          if (writeargs) {
            buf.append("_");
          }
        }
        else if (postfix != null) {
          // A postfix form is "_ name", with the cursor right after the underscore.
          buf.append("_");
          cursorPos = buf.length();
          buf.append(" ");
          writer = new Writer();
          writer.writeq(name, buf);
        }
        else if (infix != null) {
          // An infix form is, for example, "_ is _", with the cursor right after the first
          // underscore, at 1.
          buf.append("_");
          cursorPos = buf.length();
          buf.append(" ");
          writer = new Writer();
          writer.writeq(name, buf);
          buf.append(" ");
          if (writeargs) {
            buf.append("_");
          }
        }
        else {
          writer = new Writer();
          writer.writeq(name, buf);
          // For foo with arity 2 the text is "foo(_, _)" and the cursor sits at 4, just inside the
          // parenthesis; when '(' follows, only "foo" is inserted and the cursor goes to its end.
          cursorPos = buf.length();
          String comma = "(";
          if (writeargs) {
            cursorPos += comma.length();
            for (int i=0; i<tweaked_arity; i++) {
              buf.append(comma);
              buf.append("_");
              comma = ", ";
            }
            buf.append(")");
          }
        }
      }
      else {
        writer = new Writer();
        writer.writeq(name, buf);
        cursorPos = buf.length();
      }
      if (clean) {
        buf.append(" }");
      }
    }
    String replacementString = buf.toString();

    Image image = null;

    {
      // The display text is Name//N for DCG predicates, using the arity less two, and Name/Arity
      // otherwise. Since toDCG is false with INDICATOR, indicators always display with a single
      // slash.
      ITerm indicatorTerm = CallableTerm.create((toDCG
                                                 ? Name.SLASHSLASH
                                                 : Name.SLASH), 
                                                CallableTerm.create(name),
                                                NumberTerm.create(predRef.getArity() + (toDCG
                                                                                        ? -2
                                                                                        : 0)));
      // A Module: qualifier is shown only with PRESENT_MODULE and a module name that has a string,
      // as in lists:append/3.
      ITerm displayTerm = (presentModule && predRef.getModule() != null && predRef.getModule().getString() != null && presentModule
                           ? CallableTerm.create(Name.COLON, CallableTerm.create(predRef.getModule()), indicatorTerm)
                           : indicatorTerm);
      writer = new Writer();
      String displayString = writer.writeq(displayTerm);

      IContextInformation contextInformation = null;
        
      return new CompletionProposal(replacementString, replacementOffset, replacementLength, cursorPos, image, displayString, contextInformation, additionalProposalInfo);
    }
  }

  /**
   * The HippieProposalProcessor is created on first use and reused afterwards.
   */
  protected IContentAssistProcessor getCommentProcessor() {
    if (commentProcessor == null) {
      commentProcessor = new HippieProposalProcessor();
    }
    return commentProcessor;

  }

  /**
   * Scans back from offset while characters are Java identifier parts and returns that run. If
   * every character back to the start of the document qualifies, or on BadLocationException, it
   * returns an empty string.
   */
  private String lastWord(IDocument doc, int offset) {
    try {
      for (int n = offset -1; n >= 0; n--) {
        if (!Character.isJavaIdentifierPart(doc.getChar(n))) {
          return doc.get(n+1, offset - n - 1);
        }
      }
      return "";
    } catch (BadLocationException e) {
      PluginLog.logError(e);
    }
    return "";
  }

  /**
   * Looks back from offset to the previous newline and then steps over space characters from that
   * point; any BadLocationException yields an empty string.
   */
  private String lastIndent(IDocument doc, int offset) {
    try {
      int i0 = offset - 1;
      while (i0 >= 0 && doc.getChar(i0) != '\n') {
        i0--;
      }
      int i1 = i0;
      while (i1 < offset && Character.isSpaceChar(doc.getChar(i1))) {
        i1++;
      }
      return doc.get(i0 + 1, i1 - i0 - 1);
    } catch (BadLocationException e) {
      return "";
    }
  }
  /**
   * Returns null, so no context information is ever offered.
   */
  public IContextInformation[] computeContextInformation(ITextViewer viewer,
                                                         int offset) {
    return null;
  }

  public char[] getCompletionProposalAutoActivationCharacters() {
    return PROPOSAL_ACTIVATION_CHARS;
  }

  public char[] getContextInformationAutoActivationCharacters() {
    return null;
  }

  public IContextInformationValidator getContextInformationValidator() {
    return contextInformationValidator;
  }

  /**
   * Null tells the framework that there is no error message to show.
   */
  public String getErrorMessage() {
    return null;
  }

}
